package de.norvovex.calendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

/**
 * The working days of a branch's calendar: weekdays up to the working days per week, less the
 * branch's holidays (half days count half).
 */
public class CalendarTest {

  private static void holiday( Application application, String branch, String day, boolean halfDay ) throws Exception {
    Document holiday = application.createDocument( "Holyday" );
    holiday.setValue( "Filiale", branch );
    holiday.setValue( "DateBegin", new DateTime( day ) );
    holiday.setValue( "HalfDay", halfDay );
    holiday.save( true );
  }

  @Test
  public void workingDaysLeaveOutWeekendsAndTheBranchesHolidays() throws Exception {
    Application application = new Application( null );
    // Wednesday 1 May is a holiday of the branch, Friday 3 May half a day;
    // Thursday 2 May is a holiday of another branch only
    holiday( application, "Main", "01.05.2024", false );
    holiday( application, "Main", "03.05.2024", true );
    holiday( application, "Branch", "02.05.2024", false );

    Document document = application.createDocument( "Calendar" );
    document.setValue( "Filiale", "Main" );
    document.setValue( "WorkingDaysWeek", 5.0 );
    document.setValue( "WorkingHoursDay", 8.0 );
    Calendar calendar = new Calendar( document );

    assertEquals( Calendar.FULL_HOLIDAY, calendar.isWorkingDay( new DateTime( "01.05.2024" ) ) );
    assertEquals( Calendar.HALF_HOLIDAY, calendar.isWorkingDay( new DateTime( "03.05.2024" ) ) );
    assertEquals( Calendar.NO_HOLIDAY, calendar.isWorkingDay( new DateTime( "02.05.2024" ) ) );
    // Saturday
    assertEquals( Calendar.FULL_HOLIDAY, calendar.isWorkingDay( new DateTime( "04.05.2024" ) ) );

    // Monday 29 April up to (not including) Monday 6 May: Mon, Tue, Thu and half of Friday
    assertEquals( 3.5, calendar.getWorkingDays( new DateTime( "29.04.2024" ), new DateTime( "06.05.2024" ) ), 1e-9 );
    // a four-day week makes Friday free as well
    document.setValue( "WorkingDaysWeek", 4.0 );
    assertEquals( 3.0, new Calendar( document ).getWorkingDays( new DateTime( "29.04.2024" ), new DateTime( "06.05.2024" ) ), 1e-9 );
  }

}
