package de.norvovex.calendar;

import static org.junit.Assert.assertEquals;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The working days of a branch's calendar: weekdays up to the working days per week, less the
 * branch's holidays (half days count half). The holidays are entered on the console; the calendar
 * is the shipped one of the branch Main (8 hours, 5 days a week).
 */
public class CalendarTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    // Wednesday 1 May is a holiday of the branch, Friday 3 May half a day;
    // Thursday 2 May is a holiday of another branch only
    program.perform( "new Holyday Filiale=Main DateBegin=01.05.2024",
                     "new Holyday Filiale=Main DateBegin=03.05.2024 HalfDay=true",
                     "new Holyday Filiale=Branch DateBegin=02.05.2024" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static Calendar main() {
    return new Calendar( session.getDocument( new DocumentLink( "//.:Default/Calendar/1" ) ) );
  }

  @Test
  public void workingDaysLeaveOutWeekendsAndTheBranchesHolidays() throws Exception {
    Calendar calendar = main();

    assertEquals( Calendar.FULL_HOLIDAY, calendar.isWorkingDay( new DateTime( "01.05.2024" ) ) );
    assertEquals( Calendar.HALF_HOLIDAY, calendar.isWorkingDay( new DateTime( "03.05.2024" ) ) );
    assertEquals( Calendar.NO_HOLIDAY, calendar.isWorkingDay( new DateTime( "02.05.2024" ) ) );
    // Saturday
    assertEquals( Calendar.FULL_HOLIDAY, calendar.isWorkingDay( new DateTime( "04.05.2024" ) ) );
    // Monday 29 April up to (not including) Monday 6 May: Mon, Tue, Thu and half of Friday
    assertEquals( 3.5, calendar.getWorkingDays( new DateTime( "29.04.2024" ), new DateTime( "06.05.2024" ) ), 1e-9 );
  }

  @Test
  public void aHolidayOverSeveralDaysAndAShorterWeek() throws Exception {
    program.perform( "new Holyday Filiale=Main DateBegin=13.05.2024 DateEnd=15.05.2024" );
    // Monday 13 to Wednesday 15 May are free: Thursday and Friday are left of that week
    assertEquals( 2.0, main().getWorkingDays( new DateTime( "13.05.2024" ), new DateTime( "20.05.2024" ) ), 1e-9 );

    // a four-day week makes Friday free as well
    program.perform( "set Calendar/1 WorkingDaysWeek=4" );
    try {
      assertEquals( 3.0, main().getWorkingDays( new DateTime( "29.04.2024" ), new DateTime( "06.05.2024" ) ), 1e-9 );
    }
    finally {
      program.perform( "set Calendar/1 WorkingDaysWeek=5" );
    }
  }

}
