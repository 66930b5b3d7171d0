package de.norvovex.tracking_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

/**
 * A tracked job entry on a day: cutting a break out of it and uniting it with a neighbour.
 */
public class DependentTimePeriodTest {

  private static DependentTimePeriod entry( String day, String start, String end ) {
    DateTime d = new DateTime( day );
    return new DependentTimePeriod( d, new DateTime( day + " " + start ), new DateTime( day + " " + end ), null,
        TTType.JOB, "Job-1", null, null, null, null, null, null, null, (byte) 0, null );
  }

  @Test
  public void breakIsCutOutAndNeighbourIsUnited() {
    // 29 February of a leap year
    DependentTimePeriod work = entry( "29.02.2024", "08:00", "12:00" );
    assertEquals( 4.0, work.getHours(), 1e-9 );

    TimePeriod lunch = new TimePeriod( new DateTime( "29.02.2024 10:00" ), new DateTime( "29.02.2024 10:30" ) );
    DependentTimePeriod[] parts = work.cutOutDependent( lunch );
    assertEquals( 2, parts.length );
    // the part after the cut comes first
    assertEquals( "10:30", parts[ 0 ].getStart().getTimeString() );
    assertEquals( 1.5, parts[ 0 ].getHours(), 1e-9 );
    assertEquals( "10:00", parts[ 1 ].getEnd().getTimeString() );
    assertEquals( 2.0, parts[ 1 ].getHours(), 1e-9 );

    // an entry that only touches (12:00-13:00) is united; one an hour later is not
    DependentTimePeriod next = entry( "29.02.2024", "12:00", "13:00" );
    assertTrue( work.uniteWith( next ) );
    assertEquals( "08:00", work.getStart().getTimeString() );
    assertEquals( 5.0, work.getHours(), 1e-9 );
    assertFalse( work.uniteWith( entry( "29.02.2024", "14:00", "15:00" ) ) );

    // a period running over midnight into 1 March
    DependentTimePeriod night = entry( "29.02.2024", "22:00", "23:00" );
    night.setEnd( new DateTime( "01.03.2024 02:00" ) );
    assertEquals( 4.0, night.getHours(), 1e-9 );
  }

}
