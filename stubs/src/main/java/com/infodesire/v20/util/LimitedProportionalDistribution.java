// Stand-in for the host framework's LimitedProportionalDistribution: shares an amount among
// buckets in proportion to their weights, each bucket held between its minimum and maximum; only
// the first maxResultSize buckets (in the order added) take part.
package com.infodesire.v20.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LimitedProportionalDistribution {

  private static class Bucket {
    final double weight, max, min;
    double amount;

    Bucket( double weight, double max, double min ) {
      this.weight = weight;
      this.max = max;
      this.min = min;
    }
  }

  private final Map<Object, Bucket> buckets = new LinkedHashMap<Object, Bucket>();
  private int maxResultSize = Integer.MAX_VALUE;

  public void addBucket( Object key, double weight, double max, double min ) {
    buckets.put( key, new Bucket( weight, max, Math.min( min, max ) ) );
  }

  /** At most this many buckets receive a share (0 or less: no limit). */
  public void setMaxResultSize( int size ) {
    maxResultSize = size <= 0 ? Integer.MAX_VALUE : size;
  }

  /**
   * Shares the amount: proportionally to the weights, a bucket that would get more than its
   * maximum gets the maximum and one that would get less than its minimum gets the minimum (as
   * far as the amount lasts); the rest is shared again among the others.
   */
  public void distribute( double total ) {
    List<Bucket> open = new ArrayList<Bucket>();
    for( Bucket b : buckets.values() ) {
      b.amount = 0;
      if( open.size() < maxResultSize && b.max > 0 ) {
        open.add( b );
      }
    }
    double rest = total;
    while( !open.isEmpty() && rest > 1e-12 ) {
      double weights = 0;
      for( Bucket b : open ) {
        weights += b.weight;
      }
      boolean fixed = false;
      for( Bucket b : new ArrayList<Bucket>( open ) ) {
        double share = weights > 0 ? rest * b.weight / weights : rest / open.size();
        if( share >= b.max ) {
          b.amount = b.max;
        }
        else if( share < b.min ) {
          b.amount = Math.min( b.min, rest );
        }
        else {
          continue;
        }
        rest -= b.amount;
        open.remove( b );
        fixed = true;
        break;
      }
      if( !fixed ) {
        for( Bucket b : open ) {
          b.amount = weights > 0 ? rest * b.weight / weights : rest / open.size();
        }
        rest = 0;
        open.clear();
      }
    }
  }

  /** The share of the bucket (0 for an unknown key). */
  public double getBucket( Object key ) {
    Bucket b = buckets.get( key );
    return b == null ? 0.0 : b.amount;
  }

}
