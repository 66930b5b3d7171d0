/*
 * Fills child distributions in descending key order, so the highest key is served first. Each
 * child gets the lesser of its size and the hours still left, and hours beyond the sum of the
 * sizes are passed to none of them.
 */
package de.norvovex.tracking_2;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 Distribution composed of other distributions, which are filled
 in descending key order.
*/
public class CompoundDistribution implements Distribution {
  
  
  /** The distributions
  */
  private SortedMap distributions = new TreeMap( Collections.reverseOrder() );
  

  
  /** Constructor.
  */
  public CompoundDistribution() {
  }
  
  
  /** Adds distribution.
  */
  public void add( Object key, Distribution distribution ) { 
    // Keys must be mutually comparable for the TreeMap, and an existing key's distribution is
    // replaced.
    distributions.put( key, distribution );
  }
  
  
  public Distribution get( Object key ) {
    return (Distribution)distributions.get( key );
  }
  
  
  /** distributes the given hours to the added distributions.
  */
  public void distribute( double hours ) {

    double totalDistributionSize = 0.0;
    
    Iterator i = distributions.values().iterator();
    while( i.hasNext() ) {
      Distribution distribution = (Distribution)i.next();
      totalDistributionSize += distribution.getSize();
    }

    i = distributions.values().iterator();
    while( i.hasNext() ) {
      Distribution distribution = (Distribution)i.next();
      // Example: sizes 5 under key 2 and 3 under key 1 with 6 hours give 5 to key 2 and 1 to key
      // 1.
      double distributed = Math.min( distribution.getSize(), hours );
      distribution.distribute( distributed );
      hours -= distributed;
    }

  }
  
  
  
  public void addBucket( Object key ) {
    throw new RuntimeException( "Not implemented" );
  }
  
  
  public void addBucket( Object key, double size  ) {
    throw new RuntimeException( "Not implemented" );
  }
  
  
  public double getBucket( Object key ) {
    throw new RuntimeException( "Not implemented" );
  }
  
  
  public double getOverflow() {
    throw new RuntimeException( "Not implemented" );
  }
  
  
  public double getSize() {
    throw new RuntimeException( "Not implemented" );
  }
  
  
  public String toString() {
      return "CompoundDistribution "+hashCode()+": "+distributions;
  }
 
  
}
