package de.norvovex.tracking_2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * How assessable time is split over buckets (AssessableTimeRestrictions builds these).
 */
public class DistributionTest {

  @Test
  public void evenDistributionFillsSmallBucketsFirstAndKeepsTheOverflow() {
    EvenDistribution even = new EvenDistribution();
    even.addBucket( "a", 2 );
    even.addBucket( "b", 5 );
    even.addBucket( "c" );
    even.distribute( 10 );
    assertEquals( 2, even.getBucket( "a" ), 1e-9 );
    assertEquals( 4, even.getBucket( "b" ), 1e-9 );
    assertEquals( 4, even.getBucket( "c" ), 1e-9 );
    assertEquals( 0, even.getOverflow(), 1e-9 );

    EvenDistribution bounded = new EvenDistribution();
    bounded.addBucket( "a", 1 );
    bounded.addBucket( "b", 2 );
    bounded.distribute( 5 );
    assertEquals( 2, bounded.getOverflow(), 1e-9 );
    assertEquals( 3, bounded.getSize(), 1e-9 );
  }

  @Test
  public void proportionalDistributionSplitsBySize() {
    ProportionalDistribution proportional = new ProportionalDistribution();
    proportional.addBucket( "a", 1 );
    proportional.addBucket( "b", 3 );
    proportional.distribute( 8 );
    assertEquals( 2, proportional.getBucket( "a" ), 1e-9 );
    assertEquals( 6, proportional.getBucket( "b" ), 1e-9 );
    assertEquals( 4, proportional.getSize(), 1e-9 );
  }

  @Test
  public void compoundDistributionFillsTheHighestKeyFirst() {
    ProportionalDistribution low = new ProportionalDistribution();
    low.addBucket( "x", 3 );
    ProportionalDistribution high = new ProportionalDistribution();
    high.addBucket( "y", 5 );
    CompoundDistribution compound = new CompoundDistribution();
    compound.add( Integer.valueOf( 1 ), low );
    compound.add( Integer.valueOf( 2 ), high );
    compound.distribute( 6 );
    assertEquals( 5, high.getBucket( "y" ), 1e-9 );
    assertEquals( 1, low.getBucket( "x" ), 1e-9 );
  }

}
