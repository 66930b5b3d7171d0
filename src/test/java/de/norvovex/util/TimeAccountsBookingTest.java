/*
 * Drives the time account actions through one RunningProgram that all tests share, using console
 * commands. The test checks the dialog output, the listed documents and a generated chart. The
 * contract with 30 vacation days and the two 8-hour Holyday days in November are created once,
 * before all tests, and the bookings made in one test stay in the program for the next. The last
 * test makes jdoe the active user and disables a config action. It restores both in finally, so
 * the other tests still find admin active.
 */
package de.norvovex.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Host;
import com.infodesire.v20.application.HostConsole;

import de.norvovex.RunningProgram;

/**
 * The time account dialogs (menu actions EmployeeTimeAccounts_BookingViewStarter,
 * TimeTrackerRestriction_ViewStarter and the chart of EmployeeChart_TimeAccounts_Starter) on the
 * user's contract of 2024 (30 days of vacation) and two days of holiday in November: the accounts
 * are booked up to the end, tracking is closed up to it, the chart shows the accounts at the end.
 */
public class TimeAccountsBookingTest {

  /**
   * Started once in start() and stopped once in stop().
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The contract is created first and then attached through the employee's Contracts list. The
    // two Holyday entries of 8 hours each later count as 2 vacation days.
    program.perform( "new EmployeeContract Employee=Employee/admin ContractBegin=01.01.2024 WorkTime=100 MaxCapability=100 YearlyVacation=30",
                     "set Employee/admin Contracts=[EmployeeContract/1]",
                     "new WorkingTime Employee=Employee/admin Date=04.11.2024 Presence=Holyday Duration=8",
                     "new WorkingTime Employee=Employee/admin Date=05.11.2024 Presence=Holyday Duration=8" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Starts the named action from de.norvovex.util, fills the end date and admin, presses perform,
   * and returns what all four commands printed, including the resulting view.
   */
  private static String book( String action, String end ) throws Exception {
    return program.perform( "action de.norvovex.util." + action, "fill End=" + end + " Employees=[Employee/admin]", "press perform", "view" );
  }

  @Test
  public void theTimeAccountsAreBookedUpToTheEnd() throws Exception {
    // weekly flexible time is booked up to a Sunday only
    String printed = book( "EmployeeTimeAccounts_BookingViewStarter", "30.11.2024" );
    // 30.11.2024 is a Saturday, so the flexible time booking is refused.
    assertTrue( printed, printed.contains( "Failed Administrator: Cannot calculate Employee FlexibleTime for other days than Sunday" ) );

    // 01.12.2024 is the Sunday after, so the same booking succeeds.
    printed = book( "EmployeeTimeAccounts_BookingViewStarter", "01.12.2024" );
    assertTrue( printed, printed.contains( "label Message \"OK: Administrator\"" ) );
    String changes = program.perform( "list EmployeeTimeAccountChange" );
    // The startup change carries the contract's 30 days, and the booking on the end date deducts
    // the 2 Holyday days.
    assertTrue( changes, changes.contains( "Amount=30  EmployeeTimeAccountChangeType=Vacation  Description=Contract Vacation Startup" ) );
    assertTrue( changes, changes.contains( "Employee=//.:Default/Employee/admin  BookingDate=01.12.2024  Amount=-2  EmployeeTimeAccountChangeType=Vacation" ) );
    String employee = program.perform( "list Employee" );
    // 30 less 2 leaves 28.
    assertTrue( employee, employee.contains( "HolidayTopical=28  DateEntryHoliday=01.12.2024" ) );
  }

  @Test
  public void trackingIsRestrictedUpToTheEnd() throws Exception {
    book( "TimeTrackerRestriction_ViewStarter", "15.11.2024" );
    String employee = program.perform( "list Employee" );
    assertTrue( employee, employee.contains( "TrackingRestriction=15.11.2024 00:00" ) );
  }

  @Test
  public void theChartShowsTheVacationLeftAtTheEnd() throws Exception {
    String printed = book( "EmployeeChart_TimeAccounts_Starter", "01.12.2024" );
    // The output names the chart as a line "file <path>". The path starts 5 characters after "file
    // " begins and ends at that line's newline.
    int at = printed.indexOf( "file " );
    assertTrue( printed, at >= 0 );
    // Tags become spaces and whitespace runs shrink to one, so texts split over several HTML
    // elements can be matched as plain words.
    String chart = new String( Files.readAllBytes( Paths.get( printed.substring( at + 5, printed.indexOf( '\n', at ) ).trim() ) ),
                               StandardCharsets.UTF_8 ).replaceAll( "<[^>]*>", " " ).replaceAll( "\\s+", " " );
    assertTrue( chart, chart.contains( "Employee FlexibleTime Vacation Administrator " ) );
    // 28.00 is the 30 − 2 computed for the booking above.
    assertTrue( chart, chart.contains( " 28.00 " ) );
  }

  /** A unit member without the general booking right may not restrict his unit's subunit staff, whom he does not read. */
  @Test
  public void aMemberWithoutTheGeneralRightRestrictsNoneOfHisUnit() throws Exception {
    // one seat: jdoe works while admin is inactive; his session starts without the general right
    program.perform( "new Employee Employee=jdoe Name=Doe Login=jdoe Active=false", "new Employee Employee=kim Name=Kim Active=false",
                     "new Unit Unit=U2 UnitManagers=[Employee/admin] UnitMembers=[Employee/kim]",
                     "new Unit Unit=U1 UnitManagers=[Employee/admin] UnitMembers=[Employee/jdoe] Subunits=[Unit/U2]",
                     "set //.:Config/Action/AllowGeneralTimeAccountBooking Enabled=false",
                     "set Employee/admin Active=false", "set Employee/jdoe Active=true" );
    // jdoe's console prints to a stream of its own, so his output has to be collected here rather
    // than taken from program.perform. UTF-8 with autoflush.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = new PrintStream( printed, true, "UTF-8" );
    try {
      HostConsole jdoe = new HostConsole( Host.login( program.server, "jdoe", out ), out );
      for( String line : new String[] { "action de.norvovex.util.TimeTrackerRestriction_ViewStarter", "fill End=15.11.2024 Unit=Unit/U1",
                                        "press perform", "view" } ) {
        jdoe.perform( line );
      }
    }
    finally {
      // Restores the flag and the active employees even when the action throws, because the
      // following tests run on this same program as admin.
      program.perform( "set //.:Config/Action/AllowGeneralTimeAccountBooking Enabled=true",
                       "set Employee/jdoe Active=false", "set Employee/admin Active=true" );
    }
    String seen = printed.toString( "UTF-8" );
    assertTrue( seen, seen.contains( "dialog: Insufficient rights to perform booking on all selected Employees" ) );
  }

}
