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
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import de.norvovex.RunningProgram;
import de.norvovex.project.pricing.Turnover;

/**
 * Job pricing: a job's external hourly price and its salary and full cost per hour, as the job's
 * view shows them (ShowPricing), and the project's budget, work cost and profitability the
 * project computes from its jobs. The external price comes from the job, else its projects, else
 * the occupation; the salary from the employee's contract, else the occupation.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class JobPricingTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    program.perform( "new Occupation Occupation=Development HourlyPrice=100 HourlyPriceInternal=40 HourlyPriceProduction=60",
                     "new Project Project=SHOP Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Design EstimatedTime=16 BeginDatePlanning=03.06.2024 EndDatePlanning=07.06.2024",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Build EstimatedTime=4 BeginDatePlanning=10.06.2024 EndDatePlanning=14.06.2024" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** What ShowPricing of the job's view shows: the external price line and the rows of its chart. */
  private static String pricing( String job ) throws Exception {
    String printed = program.perform( "show " + job, "press ShowPricing" );
    int at = printed.indexOf( "  file " );
    assertTrue( printed, at >= 0 );
    File file = new File( printed.substring( at + "  file ".length(), printed.indexOf( '\n', at ) ) );
    String html = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    return printed.substring( 0, at ) + html.replace( "</tr>", "\n" ).replaceAll( "<[^>]*>", "|" ).replaceAll( "[ |]*\\|[ |]*", "|" );
  }

  @Test
  public void aProjectsBudgetAndWorkCostAreItsJobsHoursAtTheirPrices() throws Exception {
    // a revised estimate makes the project compute its figures again
    program.perform( "set Job/2 EstimatedTime=8" );

    Document project = session.getDocument( new DocumentLink( "//.:Default/Project/SHOP" ) );
    // 24 hours at 100 external, at a salary of 40
    assertEquals( 24.0, project.doubleValue( "ProjectTimePlanning" ), 1e-9 );
    assertEquals( 2400.0, project.doubleValue( "ProjectBudget" ), 1e-9 );
    assertEquals( 960.0, project.doubleValue( "ProjectWorkCost" ), 1e-9 );
    assertEquals( 60.0, project.doubleValue( "Profitability" ), 1e-9 );
  }

  @Test
  public void jobPricingShowsTheJobsPricesAndWhereTheyComeFrom() throws Exception {
    String pricing = pricing( "Job/1" );

    assertTrue( pricing, pricing.contains( "label \"Job HourlyPrice External = 100.00 as stated in Occupation Development" ) );
    // salary (net) and full cost (gross) per hour over the job's period
    assertTrue( pricing, pricing.contains( "|Date|Netto Cost|Netto Source|Brutto Cost|Brutto Source|" ) );
    assertTrue( pricing, pricing.contains( "|03.06.2024 - 07.06.2024|40.00|Occupation Development|60.00|Occupation Development|" ) );
  }

  @Test
  public void theExternalPriceIsTheJobsElseTheProjectsElseTheOccupationsAndTheSalaryTheContracts() throws Exception {
    program.perform( "set Project/SHOP HourlyPrice=120" );
    assertTrue( pricing( "Job/1" ).contains( "External = 120.00 as stated in Project" ) );

    program.perform( "set Job/1 ExternalPrice=150" );
    assertTrue( pricing( "Job/1" ).contains( "External = 150.00 as stated in Job" ) );

    program.perform( "new EmployeeContract Employee=Employee/admin ContractBegin=01.01.2024 WorkTime=100 MaxCapability=100 YearlyVacation=30 Salary=50" );
    String pricing = pricing( "Job/1" );
    assertTrue( pricing, pricing.contains( "|03.06.2024 - 07.06.2024|50.00|EmployeeContract" ) );
  }

  /** The project's billed amount of an interval, not broken down to it: a billed invoice whose service period reaches into the interval counts in full. */
  @Test
  public void theProjectsBilledAmountOfAnIntervalHoldsTheInvoicesOfItsServicePeriod() throws Exception {
    program.perform( "new InvoiceHeader Project=Project/SHOP DateBegin=03.06.2024 DateEnd=28.06.2024 InvoiceDate=28.06.2024 InvoiceStatus=Billed InvoiceAmount=1000" );

    Document project = session.getDocument( new DocumentLink( "//.:Default/Project/SHOP" ) );
    assertEquals( 1000.0, Turnover.getBilledAmountsProject( session, project, new DateTime( "10.06.2024" ), new DateTime( "30.06.2024" ), false, false ), 1e-9 );
  }

  /** The assessable hours entered for a time tracking (TrackAssessableTimeView, last month) become the job's. */
  @Test
  public void trackedHoursEnteredAsAssessableSumIntoTheJob() throws Exception {
    String day = java.time.LocalDate.now().withDayOfMonth( 1 ).minusMonths( 1 ).plusDays( 9 )
      .format( java.time.format.DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
    String tracking = RunningProgram.created( program.perform( "new TimeTracking Job=2 Date=" + day + " Time=8" ) );
    String view = program.perform( "action de.norvovex.util.TrackAssessableTimeViewStarter",
                                   "fill Projekte=[Project/SHOP] Employees=[Employee/admin]", "press OK" );
    assertTrue( view, view.contains( "field JobAssessableTime_0_0 = 8" ) );

    program.perform( "fill JobAssessableTime_0_0=6", "press Save" );

    // the tracking keeps its total and its periods' hours as text; the job sums the totals
    assertTrue( program.perform( "list TimeTracking" ).contains( tracking + "  Time=8  AssessableTime=6:6" ) );
    String jobs = program.perform( "list Job" );
    String build = jobs.substring( jobs.indexOf( "//.:Default/Job/2  " ), jobs.indexOf( '\n', jobs.indexOf( "//.:Default/Job/2  " ) ) );
    assertTrue( build, build.contains( "Description=Build" ) && build.contains( "  AssessableTime=6  " ) );
  }

}
