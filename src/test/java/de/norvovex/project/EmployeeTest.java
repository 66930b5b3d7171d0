package de.norvovex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

/**
 * An employee's capacity, time accounts and holidays: the user works full time under a contract
 * from 1 January 2024 with 30 days of vacation a year (branch Main: 8 hours, 5 days a week); the
 * capacity chart, the recalculation of the time accounts from the employee's view and the
 * remaining holiday of the time accounting system.
 */
public class EmployeeTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    program.perform( "set Employee/admin DateHired=01.01.2024",
                     "new EmployeeContract Employee=Employee/admin ContractBegin=01.01.2024 WorkTime=100 MaxCapability=100 YearlyVacation=30" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static Document employee() {
    return session.getDocument( new DocumentLink( "//.:Default/Employee/admin" ) );
  }

  /** Runs "RecalculateTimes" of the employee's view up to the day (inclusive). */
  private static String recalculate( String day ) throws Exception {
    return program.perform( "show Employee/admin", "press RecalculateTimes", "fill Date=" + day, "press Recalculate" );
  }

  /** The rows of the chart file the view shows, one a line, cells between bars. */
  private static String chart( String printed ) throws Exception {
    int at = printed.indexOf( "  file " );
    assertTrue( printed, at >= 0 );
    File file = new File( printed.substring( at + "  file ".length(), printed.indexOf( '\n', at ) ) );
    String html = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    return html.replace( "</tr>", "\n" ).replaceAll( "<[^>]*>", "|" ).replaceAll( "[ |]*\\|[ |]*", "|" );
  }

  private static String list( String type ) throws Exception {
    return program.perform( "list " + type );
  }

  @Test
  public void theCapacityChartGivesTheShareOfEachWeekThePlannedJobsTake() throws Exception {
    program.perform( "new Occupation Occupation=Development",
                     "new Project Project=SHOP Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Design EstimatedTime=40 BeginDatePlanning=03.06.2024 EndDatePlanning=07.06.2024",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Build EstimatedTime=20 BeginDatePlanning=10.06.2024 EndDatePlanning=14.06.2024" );

    String chart = chart( program.perform( "chart CapacityChart PerformDetailedCapacityChart Inputdata=[Employee/admin] Start=03.06.2024 End=23.06.2024 Period=Weekly" ) );

    // 40 hours in the first week are the whole week, 20 in the second half of it
    assertTrue( chart, chart.contains( "|Employee|Project|KW23|KW24|KW25|\n" ) );
    assertTrue( chart, chart.contains( "|Shop|100.00|50.00|0.00|\n" ) );
    assertTrue( chart, chart.contains( "|Summe|100.00|50.00|0.00|\n" ) );
  }

  @Test
  public void theTimeAccountsBookThePlannedTimeOwedAndTheVacationTaken() throws Exception {
    // up to Sunday 28 April: no time tracked on 85 working days, the contract's vacation at its begin
    recalculate( "28.04.2024" );
    Document employee = employee();
    assertEquals( -680.0, employee.doubleValue( "FlexibleTime" ), 1e-9 );
    assertEquals( 30.0, employee.doubleValue( "HolidayTopical" ), 1e-9 );
    assertEquals( "28.04.2024", employee.getValue( "DateEntryFlexibleTime" ).stringValue() );
    assertTrue( list( "EmployeeTimeAccountChange" ).contains( "BookingDate=01.01.2024  Amount=30  EmployeeTimeAccountChangeType=Vacation  Description=Contract Vacation Startup" ) );

    // two days of holiday in May leave 28 days
    program.perform( "new WorkingTime Employee=Employee/admin Date=06.05.2024 Presence=Holyday",
                     "new WorkingTime Employee=Employee/admin Date=07.05.2024 Presence=Holyday" );
    de.norvovex.pmkernel.Employee entity = (de.norvovex.pmkernel.Employee) new DocumentEntityFactory( session.getDefaultDatastore() )
        .find( new EntityAddress( EntityType.EMPLOYEE, "admin" ) );
    assertEquals( 28.0, new LegacyTimeAccountingSystem().getRemainingHolidayUntil( entity, new DateTime( "01.06.2024" ).getTime() ), 1e-9 );

    recalculate( "02.06.2024" );
    assertEquals( 28.0, employee().doubleValue( "HolidayTopical" ), 1e-9 );
    assertTrue( list( "EmployeeTimeAccountChange" ).contains( "BookingDate=02.06.2024  Amount=-2  EmployeeTimeAccountChangeType=Vacation  Description=Vacation taken till 02.06.2024" ) );
  }

  @Test
  public void aHolidayLongerThanThePlannedDayIsNotStored() throws Exception {
    String printed = program.perform( "new WorkingTime Employee=Employee/admin Date=08.05.2024 Presence=Holyday Duration=9" );

    assertTrue( printed, printed.contains( "error: DatastoreException: Document WorkingTime is not valid: Validity 2; Duration (2): Duration may not exceed planned time for the day" ) );
  }

  @Test
  public void aFullTimeContractsFlexibleTimeIsBookedUpToASundayOnly() throws Exception {
    String printed = recalculate( "07.06.2024" );

    assertTrue( printed, printed.contains( "message: Error: InvalidDateException<br>Cannot calculate Employee FlexibleTime for other days than Sunday since Employee uses weekly FlexibleTime Calculation" ) );
  }

}
