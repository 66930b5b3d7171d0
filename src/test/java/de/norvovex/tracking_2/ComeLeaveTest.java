/*
 * Books presence with the come and leave commands while the session clock is shifted. It then
 * reads the WorkingTime documents and the time tracker's day list. A separate run on a copied
 * application checks that a break rule cuts a break into the presence. The shared program's clock
 * offset is reset after use, and the employee's tracking restriction is cleared in a finally
 * block.
 */
package de.norvovex.tracking_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
    // Come is an hour before now and leave at now; at hour 0 the shift is 0 and leave lands at 1
    // a.m., so both stay on today's date.
    program.session.setTimeDifference( shift );
    String come = program.session.now().getTimeString();
    assertTrue( program.perform( "command come" ).contains( "'Come Now' has been tracked for you" ) );
    program.session.setTimeDifference( shift + 1 );
    String leave = program.session.now().getTimeString();
    assertTrue( program.perform( "command leave" ).contains( "'Leave Now' has been tracked for you" ) );
    // Restores real time for the checks below and for later tests.
    program.session.setTimeDifference( 0 );

    String presence = program.perform( "list WorkingTime" );
    // One hour present, with the times recorded at come and at leave.
    assertTrue( presence, presence.contains( "Presence=Present  Duration=1  Times=" + come + "-" + leave ) );
    assertTrue( presence, presence.contains( "1 WorkingTime document(s)" ) );

    String dayList = program.perform( "action de.norvovex.tracking_2.TimeTrackerAction" );
    assertTrue( dayList, dayList.contains( "view DayListView" ) );
    // The day list's field name joins the presence type with both times, colons replaced by
    // underscores; its value is the come time.
    assertTrue( dayList, dayList.contains( "Present," + come.replace( ':', '_' ) + "," + leave.replace( ':', '_' ) + " = " + come ) );
  }

  /** The weekday's break rule cuts a break into the day's one presence on saving; the job booked before it stays. */
  @Test
  public void aBreakCutIntoThePresenceKeepsTheJobBookedBeforeIt() throws Exception {
    // The break rules and bookings go into a fresh copy of the application in a temporary folder,
    // leaving the shared program untouched; the folder is removed in finally.
    TemporaryFolder temporary = new TemporaryFolder();
    temporary.create();
    try {
      // The same rule is set for every weekday, so the test holds on whatever day it runs.
      String rule = "=\"MaxTime=10;Interval=6:0.5\"";
      String today = new DateTime().getDateString();
      String printed = RunningProgram.run( RunningProgram.copy( temporary.newFolder( "app" ) ),
        "set //.:Config/TimeTracker/Default BreaksMonday" + rule + " BreaksTuesday" + rule + " BreaksWednesday" + rule
          + " BreaksThursday" + rule + " BreaksFriday" + rule + " BreaksSaturday" + rule + " BreaksSunday" + rule,
        "new Project Description=Website ProjectBeginDatePlanning=" + today + " ProjectEndDatePlanning=" + today,
        "set Project/1 Active=Active", "new Job Description=Coding Project=Project/1 Employee=Employee/admin",
        "action de.norvovex.tracking_2.TimeTrackerAction",
        "fill Field_NewFrom_0_0=07:00 Field_NewTo_0_0=07:30 Field_NewWhat_0_0=\" Coding -  Website\"", "press Save", "close",
        "new WorkingTime Employee=Employee/admin Date=" + today + " Presence=Present Duration=8 Times=08:00-16:00 Note=Office Mode=0",
        "action de.norvovex.tracking_2.TimeTrackerAction", "press Save", "list WorkingTime", "list TimeTracking" );
      assertTrue( printed, printed.contains( "A break of 30 minutes was inserted" ) );
      // The expected result cuts 08:00-16:00 with a 30-minute break after six hours, at 14:00.
      assertTrue( printed, printed.contains( "Times=08:00-14:00, 14:30-16:00" ) );
      // The job booked from 07:00 to 07:30, saved before the presence existed, stays as it was.
      assertTrue( printed, printed.contains( "Times=07:00-07:30" ) );
    }
    finally {
      temporary.delete();
    }
  }

  /** The employee's tracking restriction (up to and including that day) refuses the presence. */
  @Test
  public void comeOnARestrictedDayBooksNothing() throws Exception {
    String before = program.perform( "list WorkingTime" );
    // A restriction of today covers today, so come is refused.
    program.perform( "set Employee/admin TrackingRestriction=" + new DateTime().getDateString() );
    try {
      program.perform( "command come" );
      // An unchanged listing shows nothing was booked.
      assertEquals( before, program.perform( "list WorkingTime" ) );
    }
    finally {
      // Cleared even when the check fails, so later tests can book.
      program.perform( "set Employee/admin TrackingRestriction=" );
    }
  }

}
