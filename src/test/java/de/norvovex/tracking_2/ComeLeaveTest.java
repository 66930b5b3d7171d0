package de.norvovex.tracking_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;

/**
 * Come and leave (the external commands) book the day's presence, and the time tracker's day list
 * shows it.
 */
public class ComeLeaveTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void comeAndLeaveBookThePresenceTheDayListShows() throws Exception {
    // come an hour before leave, both today
    int shift = new DateTime().get( Calendar.HOUR_OF_DAY ) >= 1 ? -1 : 0;
    program.session.setTimeDifference( shift );
    String come = program.session.now().getTimeString();
    assertTrue( program.perform( "command come" ).contains( "'Come Now' has been tracked for you" ) );
    program.session.setTimeDifference( shift + 1 );
    String leave = program.session.now().getTimeString();
    assertTrue( program.perform( "command leave" ).contains( "'Leave Now' has been tracked for you" ) );
    program.session.setTimeDifference( 0 );

    String presence = program.perform( "list WorkingTime" );
    assertTrue( presence, presence.contains( "Presence=Present  Duration=1  Times=" + come + "-" + leave ) );
    assertTrue( presence, presence.contains( "1 WorkingTime document(s)" ) );

    String dayList = program.perform( "action de.norvovex.tracking_2.TimeTrackerAction" );
    assertTrue( dayList, dayList.contains( "view DayListView" ) );
    assertTrue( dayList, dayList.contains( "Present," + come.replace( ':', '_' ) + "," + leave.replace( ':', '_' ) + " = " + come ) );
  }

  /** The employee's tracking restriction (up to and including that day) refuses the presence. */
  @Test
  public void comeOnARestrictedDayBooksNothing() throws Exception {
    String before = program.perform( "list WorkingTime" );
    program.perform( "set Employee/admin TrackingRestriction=" + new DateTime().getDateString() );
    try {
      program.perform( "command come" );
      assertEquals( before, program.perform( "list WorkingTime" ) );
    }
    finally {
      program.perform( "set Employee/admin TrackingRestriction=" );
    }
  }

}
