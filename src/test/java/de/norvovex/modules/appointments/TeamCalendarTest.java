/*
 * These tests check the team calendar and its entry dialogs through the running program. start()
 * gives admin three absences (16.03, 27.03 and 02.04.2026) and one appointment on 20.03.2026. The
 * chart test then shows March 2026 and counts its entries. The other tests create appointments in
 * 2091 and 2094, far from those dates, so in any test order they do not change the March count.
 */
package de.norvovex.modules.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The team calendar (menu action appointments.GeneralAction): the user's appointments and absences
 * of the period, one column an employee.
 */
public class TeamCalendarTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The 02.04 absence lies outside the March period shown later, so it checks that the end date
    // limits the chart.
    program.perform( "new WorkingTime Employee=Employee/admin Date=16.03.2026 Presence=Holyday Duration=8",
                     "new WorkingTime Employee=Employee/admin Date=27.03.2026 Presence=Sickness Duration=8",
                     "new WorkingTime Employee=Employee/admin Date=02.04.2026 Presence=Sickness Duration=8",
                     "new TimeEntry Name=Review Date=\"20.03.2026 10:00\" DateEnd=\"20.03.2026 11:30\" Users=[Employee/admin]" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void theAppointmentsAndAbsencesOfThePeriodAreShown() throws Exception {
    String printed = program.perform( "action de.norvovex.modules.appointments.GeneralAction" );
    // The view offers exactly these five entry types.
    assertTrue( printed, printed.contains( "field EntryTypes = [TimeEntry, Absence, Action, Holiday, Milestone]" ) );
    // the chart's entries: column, start, end, name (and the document)
    String chart = program.perform( "fill Start=01.03.2026 End=31.03.2026", "press Refresh", "view" );
    assertTrue( chart, chart.contains( "    entry Administrator  20.03.2026 10:00 - 20.03.2026 11:30  Review  //.:Default/TimeEntry/1\n" ) );
    assertTrue( chart, chart.contains( "    entry Administrator  16.03.2026 00:00 - 16.03.2026 00:00  Holyday" ) );
    assertTrue( chart, chart.contains( "    entry Administrator  27.03.2026 00:00 - 27.03.2026 00:00  Sickness" ) );
    // Splitting on the entry marker gives one piece more than there are entries: 3 entries
    // (appointment, holiday, sickness on 27.03) make 4 pieces.
    assertEquals( chart, 4, chart.split( "    entry " ).length );
  }

  @Test
  public void aCalendarOfMoreThanFourYearsIsShownOnlyWhenConfirmed() throws Exception {
    program.perform( "action de.norvovex.modules.appointments.GeneralAction" );
    // The period from 2020 to the end of 2026 exceeds four years, so Refresh asks for confirmation
    // instead of drawing the chart.
    String printed = program.perform( "fill Start=01.01.2020 End=31.12.2026", "press Refresh", "view" );
    assertTrue( printed, printed.contains( "Do you really want to show a calendar view for 6 years?" ) );
  }

  @Test
  public void theAppointmentCalendarRecordsAnEntryOnEachWeekdayOfTheInterval() throws Exception {
    String chart = RunningProgram.created( program.perform( "new AppointmentChart Employees=[Employee/admin]" ) );
    // The view needs OnInit and PerformChart before MultipleEntries. Between 01.01 and 17.01.2094
    // the Thursdays are the 7th and 14th; the 21st lies past IntervalEnd.
    program.perform( "show " + chart, "press OnInit", "press PerformChart", "press MultipleEntries",
      "fill Weekday=3-Thursday EntryBegin=09:00 EntryEnd=09:30 Employees=[Employee/admin] Name=Standup IntervalBegin=01.01.2094 IntervalEnd=17.01.2094", "press OK" );
    String entries = program.perform( "list TimeEntry" );
    assertTrue( entries, entries.contains( "Date=07.01.2094 09:00  DateEnd=07.01.2094 09:30  Users=[//.:Default/Employee/admin]  Name=Standup" ) );
    assertTrue( entries, entries.contains( "Date=14.01.2094 09:00" ) && !entries.contains( "Date=21.01.2094" ) );
  }

  @Test
  public void aMonthlyRepetitionFromThe31stKeepsItsDayAfterAShortMonth() throws Exception {
    // The repetition starts on 31 January and runs monthly until 30.04.2091 inclusive.
    program.perform( "action de.norvovex.modules.appointments.GeneralAction", "press RepeatingEntries",
      "fill Name=Report Date=\"31.01.2091 10:00\" DateEnd=\"31.01.2091 11:00\" Repetition=Monthly Until=30.04.2091 Users=[Employee/admin]", "press OK" );
    String entries = program.perform( "list TimeEntry" );
    // February's last day, then the 31st of March again and April's last day
    assertTrue( entries, entries.contains( "Date=28.02.2091 10:00  DateEnd=28.02.2091 11:00" ) );
    // March gets the 31st back after February was cut to the 28th, so each date is taken from the
    // starting day and not from the previous occurrence.
    assertTrue( entries, entries.contains( "Date=31.03.2091 10:00" ) && entries.contains( "Date=30.04.2091 10:00" ) );
  }

}
