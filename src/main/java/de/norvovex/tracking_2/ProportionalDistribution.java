/*
 * Splits a total across named buckets in proportion to their sizes: addBucket records the weights,
 * distribute computes each share and getBucket reads one. Buckets added without a size are
 * rejected, and overflow is never assigned, so it is always 0.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.util.CollectionUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProportionalDistribution implements Distribution {
    
    private Map buckets = new HashMap();
    private Map result;
    
    private double overflow = 0;
    
    public ProportionalDistribution() {
    }
    
    public void addBucket( Object name ) {
        throw new RuntimeException( "ProportionalDistribution cannot handle unlimited buckets" );
    }
    
    /**
     * A second call with the same name replaces the earlier size.
     */
    public void addBucket( Object name, double size ) {
        buckets.put( name, new Double( size ) );
    }
    
    /**
     * Each share is the bucket's size divided by the sum of all sizes, times total; sizes 1 and 3
     * with a total of 8 give 2 and 6. If the sizes sum to zero, each share is a division by zero
     * and comes out as NaN or infinity.
     */
    public void distribute( double total ) {
        
        result = new HashMap();
        
        double sum = 0;
        Iterator i = buckets.values().iterator();
        while ( i.hasNext() ) {
            sum += ((Double) i.next()).doubleValue();
        }
        
        i = buckets.keySet().iterator();
        while ( i.hasNext() ) {
            Object key  = i.next();
            double size = ((Double) buckets.get( key )).doubleValue();
            result.put( key, new Double( size / sum * total ) );
        }
        
    }
    
    /**
     * Throws NullPointerException before distribute has run or for an unknown name, because the
     * map lookup yields null; toString relies on this.
     */
    public double getBucket( Object name ) {
        return ((Double) result.get( name )).doubleValue();
    }
    
    public double getOverflow() {
        return overflow;
    }
    
    public String toString() {
        
        StringBuffer result = new StringBuffer();
        
        String sep = "";
        
        Iterator i = buckets.keySet().iterator();
        while (i.hasNext()) {
            
            Object key = i.next();
            
            result.append(sep);
            result.append(key);
            result.append('=');
            
            try {
                result.append(getBucket(key));
            } catch (NullPointerException ex) {
                result.append("null");
            }
            
            sep = ", ";
            
        }
        
        return result.toString();
        
    }
    
    /**
     * The sum of the bucket sizes, not of the distributed total.
     */
    public double getSize() {
        return CollectionUtils.sumDouble( buckets.values() );
    }
    
}
