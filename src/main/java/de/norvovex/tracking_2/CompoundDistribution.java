package de.norvovex.tracking_2;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Wrapper for sub-bucketing a bucket in a bucket distribution.
 * To access the single buckets, buckets of the compound bucket need to be identified by
 * some identifier.
 */

public class CompoundDistribution implements Distribution
{


    /**
     * Reverse order makes distribute() visit keys from highest to lowest. Keys must be mutually
     * Comparable, and a null key throws.
     */
    private SortedMap distributions = new TreeMap ( Collections.reverseOrder() );


    /**
     * Adds a sub-distribution for bucket identified by key.
     *
     * @param key Key and identifier
     * @param distribution Distribution for represented bucket
     */
    public void add ( Object key, Distribution distribution )
    {
        // A second add under an equal key replaces the earlier sub-distribution.
        distributions.put( key, distribution );
    }


    /**
     * Gets distribution for bucket.
     *
     * @param key Key identifying bucket
     * @return Distribution; null if not defined
     */
    public Distribution get ( Object key )
    {
        // Unknown keys yield null.
        return (Distribution) distributions.get( key );
    }


    /**
     * Distributes total amount to the sub-distributions in descending key order,
     * each receiving at most its own size.
     * @param total Amount
     */
    public void distribute ( double total )
    {

        double totalDistributionSize = 0;

        // Calculate total available distribution size
        Iterator i = distributions.values().iterator();
        while ( i.hasNext() )
        {
            Distribution distribution = (Distribution) i.next();
            totalDistributionSize += distribution.getSize();
        }

        // Fill each sub-distribution up to its size with what is left

        i = distributions.values().iterator();
        while ( i.hasNext() )
        {
            Distribution distribution = (Distribution) i.next();

            // Each sub-distribution takes as much of the remainder as its size allows. With sizes
            // 5 then 3 and a total of 6, the first gets 5 and the second 1. Any total beyond the
            // summed sizes is left undistributed.
            double distributed = Math.min( distribution.getSize(), total );

            distribution.distribute( distributed );

            total -= distributed;
        }
    }


    public void addBucket ( Object key )
    {
        throw new RuntimeException( "Not implemented" );
    }


    public void addBucket ( Object key, double size )
    {
        throw new RuntimeException( "Not implemented" );
    }


    public double getBucket ( Object key )
    {
        throw new RuntimeException( "Not implemented" );
    }


    public double getOverflow ()
    {
        throw new RuntimeException( "Not implemented" );
    }


    public double getSize ()
    {
        throw new RuntimeException( "Not implemented" );
    }


    public String toString()
    {
        return "CompoundDistribution " + hashCode() + ": " + distributions;
    }
}
