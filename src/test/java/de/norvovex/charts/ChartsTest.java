package de.norvovex.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.figures.FigureId;
import com.infodesire.v20.figures.FigureParam;
import com.infodesire.v20.figures.FiguresManager;
import com.infodesire.v20.figures.base.BasicParam;
import com.infodesire.v20.figures.constants.FigureAgeMode;

import de.norvovex.RunningProgram;
import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetChart;
import de.norvovex.charts.monthlyTravelCostSheet.MonthlyTravelCostSheetChartExternal;
import de.norvovex.figures.job.CompletionCalculatedJob;
import de.norvovex.figures.job.CostPlannedJob;
import de.norvovex.figures.job.CostTrackedJob;
import de.norvovex.figures.job.EndTrackedJob;
import de.norvovex.figures.job.RemainingTimeEmployeeEstimatedJob;
import de.norvovex.figures.job.StartTrackedJob;
import de.norvovex.figures.job.TimeChargeableJob;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.controlling.drill.ProjectileDrillDimension;

/**
 * The report groups as the console runs them (chart DocType ChartAction Field=Value ...): the
 * chart registered by the session's scan is made through ChartRegistry, a report based chart runs
 * through doChart, and the file it wrote holds the cells computed from the data made on the
 * console for it (a project with a subproject and a job, tracked times, working times and
 * absences, an invoice, an offer, receipts).
 */
public class ChartsTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    String printed = program.perform(
      "new Customer Customer1=Acme",
      "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=60",
      "new Project Project=P1 Description=\"Project One\" Active=Active Customer=Customer/1 ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31",
      "new Project ParentProject=Project/P1 Project=P1-1 Description=Design ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31",
      "new Unit Unit=Dev Description=Development UnitManagers=Employee/admin",
      "set Employee/admin WorkTime=100 CostCenter=KST100 Status=Fixed Unit=Unit/Dev",
      "new EmployeeContract Employee=Employee/admin ContractBegin=2024-03-01 WorkTime=100 MaxCapability=100 YearlyVacation=30",
      "set Employee/admin Contracts=[EmployeeContract/1]",
      "new Employee Employee=bbrown FirstName=Berta Name=Brown Active=false Status=Fixed",
      "new Job Description=Design Project=Project/P1-1 Employee=Employee/admin Occupation=Occupation/Consulting BeginDatePlanning=2024-01-01 EndDatePlanning=2024-12-31 EstimatedTime=40",
      "show Project/P1",
      "press recalculate",
      "new TimeTracking Job=1 Date=2024-03-04 Time=3.5 Note=Workshop",
      "new TimeTracking Job=1 Date=2024-03-05 Time=2 Note=Review",
      "new WorkingTime Employee=Employee/admin Date=2024-03-04 Presence=Present Times=09:00-13:00,14:00-17:00 Duration=7",
      "new WorkingTime Employee=Employee/admin Date=2024-03-11 Presence=Holyday Duration=8",
      "new WorkingTime Employee=Employee/admin Date=2024-03-12 Presence=Sickness Duration=8",
      "new InvoiceHeader Description=\"March work\" Project=Project/P1 InvoiceStatus=Billed InvoiceDate=2024-03-31 DateBegin=2024-03-01 DateEnd=2024-03-31 InvoiceAmount=550 InvoiceTotal=654.5",
      "new InvoiceLine Invoice=InvoiceHeader/1 Description=Design Source=Job/1 Hours=5.5 AmountExternal=550",
      "set InvoiceHeader/1 InvoiceLines=InvoiceLine/1",
      "new OfferHeader Description=\"Design offer\" Project=Project/P1 OfferStatus=\"Offer Included\" OfferDate=2024-02-15 Probability=50",
      "new OfferLine Offer=OfferHeader/1 Description=Design Hours=40 AmountExternal=4000",
      "set OfferHeader/1 OfferLines=OfferLine/1",
      "new Cost Cost=Hotel Description=Hotel",
      "new Receipt Description=\"Hotel Berlin\" Employee=Employee/admin Project=Project/P1-1 Cost=Cost/Hotel Date=2024-03-06 Amount=100 AmountTotal=119",
      "new Cost Cost=Personnel Description=\"Funded personnel\" ParentCost=Cost/Projektkosten",
      "new Receipt Description=\"Fair stand\" Employee=Employee/admin Project=Project/P1-1 Cost=Cost/Personnel Date=2024-03-08 Amount=300 AmountTotal=357",
      "new Travel Project=Project/P1-1 Employee=Employee/admin Destination=Bremen Purpose=Audit TimeBegin=\"06.05.2024 08:00\" TimeEnd=\"06.05.2024 18:00\"" );
    assertFalse( printed, printed.contains( "error:" ) );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** Runs the chart on the console; the rows of the (first) file it wrote, cells a "|" apart. */
  private static List<String> chart( String type, String action, String parameters ) throws Exception {
    String printed = program.perform( "chart " + type + " " + action + " " + parameters );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    return rows( new File( file.group( 1 ) ) );
  }

  static List<String> rows( File file ) throws Exception {
    String html = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    List<String> rows = new ArrayList<String>();
    Matcher row = Pattern.compile( "<tr>(.*?)</tr>", Pattern.DOTALL ).matcher( html );
    while( row.find() ) {
      List<String> cells = new ArrayList<String>();
      Matcher cell = Pattern.compile( "<td[^>]*>(.*?)</td>", Pattern.DOTALL ).matcher( row.group( 1 ) );
      while( cell.find() ) {
        cells.add( cell.group( 1 ).replaceAll( "<[^>]+>", "" ).trim() );
      }
      rows.add( String.join( "|", cells ) );
    }
    return rows;
  }

  /** The first row that starts with the cells. */
  static String row( List<String> rows, String start ) {
    for( String row : rows ) {
      if( row.startsWith( start ) ) {
        return row;
      }
    }
    throw new AssertionError( "no row " + start + " in " + rows );
  }

  @Test
  public void employeeTimeAndAbsence() throws Exception {
    assertEquals( Report_WorkingTimeChart.class, ChartRegistry.getChartClass( "EmployeeChart", "PerformReport_WorkingTimeChart" ) );
    // the internal and the external monthly travel cost sheet each under their own action
    assertEquals( MonthlyTravelCostSheetChart.class, ChartRegistry.getChartClass( "AssessmentChart", "TravelCosts" ) );
    assertEquals( MonthlyTravelCostSheetChartExternal.class, ChartRegistry.getChartClass( "AssessmentChart", "TravelCostsExternal" ) );

    List<String> rows = chart( "EmployeeChart", "PerformReport_WorkingTimeChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );

    // the day's two periods (09:00-13:00, 14:00-17:00): 7 hours, 1 hour break, 8 due, one short
    assertTrue( rows.toString(), rows.contains( "04.03.2024|Mo|Present|09:00|13:00|4|||||" ) );
    assertTrue( rows.toString(), rows.contains( "||Present|14:00|17:00|3|1|7|8|-1|-9" ) );
    // the absences count as worked, and one holiday and one sickness day per employee
    assertEquals( "11.03.2024|Mo|Holyday|||8|0|8|8|0|-41", row( rows, "11.03.2024" ) );
    assertEquals( "12.03.2024|Tu|Sickness|||8|0|8|8|0|-41", row( rows, "12.03.2024" ) );
    assertEquals( "Administrator|1.00|1.00", row( rows, "Administrator" ) );
    // the absences of the employee picked within the unit picked: none of the unit's other employees
    rows = chart( "EmployeeChart", "PerformAbsenceOverview", "Inputdata=[Unit/Dev,Employee/bbrown] Start=2024-03-01 End=2024-03-31" );
    assertFalse( rows.toString(), rows.toString().contains( "Administrator" ) );
    // two absences of a day without times: each on its own line, the day's sums on the last
    program.perform( "new WorkingTime Employee=Employee/admin Date=2024-09-10 Presence=Holyday Duration=4",
      "new WorkingTime Employee=Employee/admin Date=2024-09-10 Presence=Sickness Duration=4" );
    rows = chart( "EmployeeChart", "PerformReport_WorkingTimeChart", "Inputdata=Employee/admin Start=2024-09-01 End=2024-09-30" );
    int day = rows.indexOf( "10.09.2024|Tu|Holyday|||4|||||" );
    assertTrue( rows.toString(), day > 0 && rows.get( day + 1 ).startsWith( "||Sickness|||4|0|8|8|0|" ) );

    // the daily tracked time of the month: 168 hours due, 7 present and the two absent days' 16; a job under its top project's number
    rows = chart( "EmployeeChart", "PerformReport_DailyTrackedTime", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "Total|||||168|23|-145|", row( rows, "Total" ) );
    assertEquals( "04.03.2024|04.03.2024||1 - Design|Design||||Workshop", row( rows, "04.03.2024" ) );
    // of two employees: each sheet under its own employee's name
    String printed = program.perform( "chart EmployeeChart PerformReport_DailyTrackedTime Inputdata=[Employee/admin,Employee/bbrown] Start=2024-03-01 End=2024-03-31" );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    String html = new String( Files.readAllBytes( new File( file.group( 1 ) ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( html, html.contains( ">Administrator</span>" ) && html.contains( ">Berta Brown</span>" ) );

    // the employee once in the delta of due and tracked time, and in the normalized times; the employee's jobs
    rows = chart( "EmployeeChart", "PerformReportDeltaChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "||||168|23|-145|3.21|5.5|2.29|3.27", rows.get( 2 ) );
    rows = chart( "EmployeeChart", "PerformNormalizedTimeChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31 Period=Monthly" );
    assertEquals( "Total sum|Administrator|5.5|3.21|5.5|2.29", row( rows, "Total sum" ) );
    rows = chart( "EmployeeChart", "PerformChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "|Design|Design||Consulting|KST100|01.01.2024|31.12.2024", rows.get( 2 ) );

    // the flexible time at the end of March, in the time accounts as in the monthly overtime: 168 due, 7 present and the two absent days' 16
    rows = chart( "EmployeeChart", "PerformEmployeeChartTimeAccounts", "Inputdata=Employee/admin End=2024-03-31" );
    assertEquals( "Administrator|-145|", row( rows, "Administrator" ).substring( 0, "Administrator|-145|".length() ) );
    rows = chart( "EmployeeChart", "PerformEmployeeOverTime", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertTrue( rows.toString(), row( rows, "March" ).endsWith( "|0|168|23|-145|0|0|0|0|-145" ) );
    // May's opening balance: up to and including 30 April (a Tuesday), -145 less April's 22 days of 8 hours
    rows = chart( "EmployeeChart", "PerformEmployeeOverTime", "Inputdata=Employee/admin Start=2024-05-01 End=2024-05-31" );
    assertTrue( rows.toString(), row( rows, "May" ).startsWith( "May 2024|-321|" ) );
  }

  @Test
  public void anAbsenceOfAnotherKindIsNotCountedAsVacation() throws Exception {
    program.perform( "new WorkingTime Employee=Employee/admin Date=2029-06-04 Presence=Holyday Duration=8",
                     "new WorkingTime Employee=Employee/admin Date=2029-06-05 Presence=FurtherEducation Duration=8" );
    List<String> rows = chart( "EmployeeChart", "PerformInternalExternalChart", "Inputdata=Employee/admin Start=2029-06-01 End=2029-06-30" );

    // the vacation hours and days: the holiday's 8 only, not the further education's
    List<String> header = Arrays.asList( rows.get( 0 ).split( "\\|" ) );
    String[] cells = row( rows, "Administrator" ).split( "\\|" );
    assertEquals( "8", cells[ header.indexOf( "ActualVacationHoursInterval" ) ] );
    assertEquals( "8", cells[ header.indexOf( "ActualVacationInterval" ) ] );
  }

  @Test
  public void theMonthlyHolidayReportWithoutAStartSaysSo() throws Exception {
    String printed = program.perform( "chart EmployeeChart PerformReportMonthlyHoliday Inputdata=Employee/admin" );
    assertTrue( printed, printed.contains( "message: Error: Parameter Start is missing" ) );
  }

  @Test
  public void capacityAndUtilization() throws Exception {
    // the employee's occupation: the absent days and their own Total line (no report total over both)
    List<String> rows = chart( "AssessmentChart", "PerformEmployeeOccupation_Overview", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "||||||Total|||||16|100||0|0|0", row( rows, "||||||Total" ) );
    assertFalse( rows.toString(), rows.toString().contains( "|32|200|" ) );
    // the occupation of a cost centre no one is in: no one's working times
    rows = chart( "EmployeeChart", "PerformOccupationChart", "CostCenter=[KST999] Start=2024-03-01 End=2024-03-31" );
    assertFalse( rows.toString(), rows.toString().contains( "04.03.2024" ) );

    rows = chart( "CapacityChart", "PerformPeriodicCapacityChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31 Period=Monthly" );

    // 5.5 hours tracked = 0.69 person days of 19 working days (21 less the two absent ones)
    assertEquals( "Administrator|0.69|19|3.62|-3.62", row( rows, "Administrator" ) );
    // the report total sums the person days, not the percentages (their columns without an aggregate)
    assertTrue( rows.toString(), rows.contains( "|0.69|19||" ) );

    // the jobs of the employees picked in Inputdata: March's share of the job's 34.5 hours left (40 less 5.5 tracked), of 145 free hours
    rows = chart( "CapacityChart", "PerformCapacityChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "Administrator|Design|Design|Acme|2.77||1.91|0.00|", row( rows, "Administrator" ) );
  }

  @Test
  public void projectControlling() throws Exception {
    List<String> rows = chart( "ProjectChart", "ProjectControlling", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31" );

    // planned: the job's 40 hours at 100; tracked: 5.5 hours at 100 in March
    assertTrue( rows.toString(), rows.contains( "Consulting|0|100|0|0|0|40|100|4000|0|0|40|4000|0" ) );
    assertTrue( rows.toString(), rows.contains( "Consulting|5.5|100|550|0|0|0|100|0|0|0|-5.5|-550|0" ) );
    // with the receipts' 400 and the travel's allowance of 6 (10 hours) as expense
    assertTrue( rows.toString(), rows.contains( "Total|5.5||550||406|40||4000||0|34.5|3450|0" ) );
    assertEquals( "Completion||13.75", row( rows, "Completion" ).substring( 0, "Completion||13.75".length() ) );

    // the overview also in the second currency (CHF at 0.95 per EUR): 2400 planned internal cost, 4000 external;
    // the job's total actual time is the 5.5 hours tracked
    rows = chart( "ProjectChart", "PerformProjectOverview", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31" );
    assertTrue( rows.toString(), rows.contains( "Design|40|5.5|34.5|40|5.5|2280|693.5|2280|693.5|0|3800|974.7|3800|974.7|0" ) );

    // from the project area's node, whose named Period only gives Start and End: one interval over them
    String printed = program.perform( "action Report_EconomicEvaluation", "fill Period=CurrentYear Start=2024-01-01 End=2024-12-31", "press OK" );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    assertEquals( "ChartPeriod||01.01.2024 - 31.12.2024", rows( new File( file.group( 1 ) ) ).get( 0 ) );

    // the employee's effort by project and month: the template's visible fields (its hours hidden), the
    // month's percentage and Total without a report total, as the chart sets them
    rows = chart( "ProjectChart", "PerformProjectEffortProject", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "Caption|Project|MAR  2024|Total", rows.get( 0 ) );
    assertEquals( "|||", rows.get( rows.indexOf( "misc|Project One|0|" ) + 1 ) );

    // the job delta up to a milestone's date (no End given): the plan and the 3.5 hours tracked up to it
    program.perform( "new Milestone Milestone=M1 Description=Review Project=Project/P1-1 Date=2024-03-04" );
    rows = chart( "ProjectChart", "PerformJobDelta", "Inputdata=Milestone/M1" );
    assertTrue( rows.toString(), row( rows, "Design|1|1|1||Design|" ).contains( "|40|3.5|" ) );

    // the multi matrix of employees by projects: the 5.5 hours tracked
    rows = chart( "MultiMatrixChart", "PerformMultiMatrix", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31 Axis_X=Projects Axis_Y=Employee ResultMode=\"Actual Time\"" );
    assertEquals( "Administrator||5.5", row( rows, "Administrator" ) );

    // the tickets of a developer (the ticket report of the product charts)
    program.perform( "new Ticket Id=T1 Description=Crash Developers=Employee/admin Testers=Employee/admin Status=Open" );
    rows = chart( "ProductChart", "Report_TicketChart", "Developers=Employee/admin" );
    assertTrue( rows.toString(), row( rows, "T1|" ).startsWith( "T1||Crash|||||Open|" ) );
  }

  /** The unit percentages of a day count that day's absences only, as its tracked times: none on the 4th of March. */
  @Test
  public void theUnitPercentagesCountTheAbsencesOfTheirPeriodOnly() throws Exception {
    List<String> rows = chart( "ProjectChart", "PerformPersonnelPercentageChart_Unit", "Inputdata=Project/P1 Start=2024-03-04 End=2024-03-04" );
    assertEquals( "Dev|||||3.5|100", row( rows, "Dev|" ) );
    assertEquals( "||||Consulting|3.5|100", row( rows, "||||Consulting|" ) );
  }

  /** A unit with only absences in the period: their shares are of the unit's hours, its row their sum. */
  @Test
  public void aUnitWithOnlyAbsencesInThePeriodHasTheirSharesAndSum() throws Exception {
    List<String> rows = chart( "ProjectChart", "PerformPersonnelPercentageChart_Unit", "Inputdata=Project/P1 Start=2024-03-11 End=2024-03-12" );
    assertEquals( "Dev|||||16|100", row( rows, "Dev|" ) );
    assertEquals( "|||Holyday|Holyday|8|50", row( rows, "|||Holyday|" ) );
  }

  @Test
  public void assessmentAndInvoice() throws Exception {
    List<String> invoices = chart( "AssessmentChart", "PerformFaktura", "Inputdata=Project/P1 Start=2024-03-01 End=2024-03-31" );
    // the billed invoice, net and gross
    assertEquals( "|External Netto|0|0|550|0|550|0|0|0|0|550|0", invoices.get( 2 ) );
    assertEquals( "|External Brutto|0|0|654.5|0|654.5|0|0|0|0|0|0", invoices.get( 3 ) );
    // the sum of both projects ends the table (no report total over the lines and sums)
    assertEquals( "|External Netto|0|4000|550|0|550|1026|0|0|0|-476|-1026", invoices.get( 8 ) );
    assertTrue( invoices.get( 10 ), invoices.get( 10 ).startsWith( "Project|CHF|" ) );

    // the offer and invoice lines with their cost type; the job (its process 1) billed
    List<String> detail = chart( "AssessmentChart", "PerformFakturaDetail", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31" );
    assertEquals( "Project One|Design offer|Administrator|15.02.2024|Full|Design|Projektkosten||4000|||3800|0", detail.get( 1 ) );
    List<String> billed = chart( "AssessmentChart", "PerformBilledTime", "Inputdata=Project/P1 Start=2024-03-01 End=2024-03-31" );
    assertEquals( "1|Design|Administrator|Administrator|Consulting||3.21|5.5|5.5|5.5|0|01.01.2024|31.12.2024", billed.get( 1 ) );

    List<String> assessment = chart( "AssessmentChart", "PerformProjectDetail_Projectwise", "Inputdata=Project/P1 Start=2024-03-01 End=2024-03-31" );
    // the tracked times of the subproject's job, assessable as tracked
    assertTrue( assessment.toString(), assessment.contains( "Design|Acme|Design|Administrator|Workshop|04.03.2024|3.21|3.5|3.5|" ) );

    // the invoice's time sheet (its amounts in both currencies): the job invoiced, none of its times billed to it
    List<String> sheet = chart( "AssessmentChart", "ReportTimeSheet", "Inputdata=InvoiceHeader/1" );
    assertTrue( sheet.toString(), sheet.contains( "Design|Design|0|Consulting|Administrator|Acme" ) );
    assertTrue( sheet.toString(), sheet.contains( "NetAmount:|550.00 EUR" ) );

    // the project's billed time with the modified time of its jobs (a subproject of its own, as the last charts here)
    String printed = program.perform( "new Project ParentProject=Project/P1 Project=P1-2 Description=Support",
      "new Job Description=Hotline Project=Project/P1-2 Employee=Employee/bbrown Occupation=Occupation/Consulting ModifiedTime=2" );
    assertFalse( printed, printed.contains( "error:" ) );
    List<String> projectBilled = chart( "AssessmentChart", "PerformProjectBilledTime", "Inputdata=Project/P1-2 Start=2024-03-01 End=2024-03-31" );
    assertEquals( "Support|0|0|0|0|2|0|0|0|0", projectBilled.get( 1 ) );
  }

  @Test
  public void thePaymentOfAForeignInvoiceOfSeveralLinesLeavesItsTotalLessTheReceipt() throws Exception {
    program.perform( "new ForeignInvoice Description=Supplies Project=Project/P1-1 InvoiceDate=2025-03-10",
                     "new ForeignInvoiceLine Invoice=ForeignInvoice/1 Description=Paper Project=Project/P1-1 AmountInternal=100 AmountExternal=119",
                     "new ForeignInvoiceLine Invoice=ForeignInvoice/1 Description=Ink Project=Project/P1-1 AmountInternal=200 AmountExternal=238",
                     "set ForeignInvoice/1 ForeignInvoiceLines=[ForeignInvoiceLine/1,ForeignInvoiceLine/2]",
                     "new ForeignPayment Invoice=ForeignInvoice/1 Description=First InvoiceTotals=357 Receipt=100" );
    List<String> rows = chart( "AssessmentChart", "PerformAccountPayment", "Inputdata=Project/P1 Start=2025-01-01 End=2025-12-31" );

    // on the invoice's last line: 119 + 238 less the 100 received
    assertTrue( rows.toString(), rows.toString().contains( "|200|238|100|257" ) );
  }

  @Test
  public void costCentre() throws Exception {
    List<String> rows = chart( "CostCenterChart", "PerformEmployeeAccountingChart", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );

    // 21 working days of 8 hours planned: 5.5 on projects, 8 sick, 8 on holiday, 146.5 unaccounted
    assertEquals( "Administrator|168.00|5.50|8.00|8.00|0.00|146.50|3.27%", row( rows, "Administrator|168" ) );

    // the projects (all: an employee chosen) by the unit of their employees
    rows = chart( "CostCenterChart", "PerformProjectDetailByUnits", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );
    assertEquals( "Sum Project|Project One|40|5.5|", row( rows, "Sum Project|Project One" ) );

    // hours on a project of the employee's own cost centre: its planned and actual hours in the own section's totals
    program.perform( "set Project/P1-1 CostCenter=KST100" );
    try {
      rows = chart( "CostCenterChart", "PerformTransferedHours", "Inputdata=Project/P1 Start=2024-03-01 End=2024-03-31" );
      assertEquals( "|Total Design||40.00|5.50|0.00", row( rows, "|Total Design" ) );
      assertEquals( "|Total Received (h)||40.00|5.50|0.00", row( rows, "|Total Received" ) );
    }
    finally {
      program.perform( "set Project/P1-1 CostCenter=\"\"" );
    }
  }

  @Test
  public void salesAndOrder() throws Exception {
    List<String> rows = chart( "OrderChart", "PerformAssumedOffers_Overview", "Start=2024-01-01 End=2024-12-31" );

    // the included offer of the active project: 4000 at a probability of 50 %
    assertEquals( "Acme|Administrator|Project One|31.12.2024|5|4000|50|2000|15.02.2024", rows.get( 1 ) );

    // the time entries of a customer without contacts: none, not the user's appointment
    String customer = RunningProgram.created( program.perform( "new Customer Customer1=Globex",
      "new TimeEntry Name=Review Date=\"04.03.2024 10:00\" DateEnd=\"04.03.2024 11:00\" Users=[Employee/admin]" ) );
    rows = chart( "SalesChart", "Report_TimeEntries", "Inputdata=" + customer + " Start=2024-03-01 End=2024-03-31" );
    assertFalse( rows.toString(), rows.toString().contains( "Review" ) );

    // the monthly efforts of a period from mid-February to 10 March: its last month with March's 5.5 hours
    rows = chart( "OrderChart", "PerformReport_EffortEmployees", "Inputdata=Employee/admin Start=2024-02-15 End=2024-03-10" );
    assertTrue( rows.toString(), row( rows, "Default|2024|3|March|Administrator|" ).contains( "|5.5|" ) );
    rows = chart( "OrderChart", "PerformReport_EmployeeMonthlyChart", "Inputdata=Employee/admin Start=2024-02-15 End=2024-03-10" );
    assertTrue( rows.toString(), row( rows, "Default|2024|3|March|Administrator|" ).contains( "|5.5|" ) );
  }

  @Test
  public void costsOfATypeAndThoseWithoutACostPooledUnderItsNameAreAdded() throws Exception {
    program.perform( "new Travel Project=Project/P1-1 Employee=Employee/admin Destination=Bremen Purpose=Audit TimeBegin=\"06.05.2025 08:00\" TimeEnd=\"06.05.2025 18:00\"",
                     "new Travel Project=Project/P1-1 Employee=Employee/admin Destination=Hamburg Purpose=Audit TimeBegin=\"07.05.2025 08:00\" TimeEnd=\"07.05.2025 18:00\" Cost=\"\"" );
    List<String> rows = chart( "AssessmentChart", "CostChart", "Inputdata=Project/P1 Start=2025-01-01 End=2025-12-31" );

    // the travel of the cost Reisekosten and the one without a cost (pooled as Reisekosten): 6 each
    assertEquals( "|Reisekosten||0|12|-12||0.00|11.40|-11.40", row( rows, "|Reisekosten|" ) );
  }

  @Test
  public void aPeriodicCostCountsInTheResultForTheChartsDaysWithinItsPeriodOnly() throws Exception {
    program.perform( "new Cost Cost=Rent", "new Account Account=1690",
                     "new PeriodCosts PeriodCost=Office Cost=Cost/Rent CounterAccount=Account/1690 DateBegin=2030-01-01 DateEnd=2030-12-31 Amount=1200" );
    List<String> rows = chart( "AssessmentChart", "PerformResult", "Inputdata=Employee/admin Start=2030-01-01 End=2031-12-31" );
    assertEquals( "- InternalCosts|1200", row( rows, "- InternalCosts|" ) );
    rows = chart( "AssessmentChart", "PerformResult", "Inputdata=Employee/admin Start=2031-01-01 End=2031-12-31" );
    assertEquals( "- InternalCosts|0", row( rows, "- InternalCosts|" ) );
  }

  @Test
  public void anInvoiceAndEachOfItsCreditNotesKeepTheirOwnRowInTheResult() throws Exception {
    String invoice = RunningProgram.created( program.perform( "new InvoiceHeader Description=Audit Project=Project/P1 InvoiceDate=2030-03-05" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + invoice + " Description=Audit AmountExternal=1000" ) );
    program.perform( "set " + invoice + " InvoiceLines=" + line, "set " + invoice + " InvoiceStatus=Billed",
                     "new CreditNote Invoice=" + invoice + " Date=2030-03-10 Description=Credit", "new CreditNoteLine CreditNote=CreditNote/1 AmountExternal=100" );
    // the result lists the project's billed invoices of any date
    List<String> rows = chart( "AssessmentChart", "PerformResult", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31" );
    assertTrue( rows.toString(), rows.contains( "Acme|" + invoice.substring( invoice.lastIndexOf( '/' ) + 1 ) + " : Audit|05.03.2030|Project One|1000|" ) );
    assertTrue( rows.toString(), rows.contains( "Acme|Credit|10.03.2030|Project One|-100|" ) );
  }

  @Test
  public void travelCostSheet() throws Exception {
    List<String> rows = chart( "AssessmentChart", "TravelCostsExternal", "Inputdata=Employee/admin Start=2024-03-01 End=2024-03-31" );

    // the receipts of the month, each on its day, with the subproject's number (2), under the top project
    assertTrue( rows.toString(), rows.contains( "||Project Description:|Project One" ) );
    String hotel = row( rows, "06.03.2024|Wednesday|" );
    assertTrue( hotel, hotel.startsWith( "06.03.2024|Wednesday||||2|" ) && hotel.contains( "|Hotel Berlin|119|1|" ) );
    String fair = row( rows, "08.03.2024|Friday|" );
    assertTrue( fair, fair.startsWith( "08.03.2024|Friday||||2|" ) && fair.contains( "|Fair stand|357|2|" ) );
    assertTrue( rows.toString(), rows.contains( "||||Total sum:|476.00|EUR||||" ) );

    // the internal sheet with no employee picked says so
    String printed = program.perform( "chart AssessmentChart TravelCosts Start=2024-03-01 End=2024-03-31" );
    assertTrue( printed, printed.contains( "message: Error: No employee selected" ) );
  }

  @Test
  public void theMealsOfADayUnderAMealLimitAreSubtractedFromItsAllowanceDownToTheLimit() throws Exception {
    program.perform( "new FlatRate FlatRate=Limited Country=Germany DailyAllowance24Internal=24 DailyAllowance14Internal=12 DailyAllowance08Internal=6 LimitMealCostBilleable=10 LimitMealCostNotBilleable=10" );
    String travel = RunningProgram.created( program.perform( "new Travel Employee=Employee/admin Destination=Bremen Purpose=Audit FlatRate=FlatRate/Limited TimeBegin=\"04.07.2023 08:00\" TimeEnd=\"04.07.2023 18:00\"" ) );
    program.perform( "new Food Travel=" + travel + " Date=2023-07-04 FoodCost=Breakfast Number=1",
                     "new Food Travel=" + travel + " Date=2023-07-04 FoodCost=Lunch Number=1" );
    List<String> rows = chart( "AssessmentChart", "TravelCosts", "Inputdata=Employee/admin Start=2023-07-01 End=2023-07-31" );

    // the allowance of 6 less the breakfast's 5.60 and the lunch's 11.20, no lower than the limit of 10
    assertTrue( rows.toString(), row( rows, "04.07.2023|" ).contains( "|6|true|true||-10|" ) );
    assertTrue( rows.toString(), rows.contains( "||||Total sum:|-10.00|EUR||Date||Employee" ) );
  }

  @Test
  public void gantt() throws Exception {
    List<String> rows = chart( "GanttChart", "GanttTable", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31 ShowProjects=true" );

    // the project's line: planned 40 hours (5 person days), 5.5 tracked, 34.5 left
    String project = row( rows, "0|1|P1" );
    assertTrue( project, project.contains( "|Project One|Project One|Administrator|Administrator|01.01.2024|31.12.2024|" ) );
    assertTrue( project, project.contains( "|5|40|0.69|5.5|4.31|34.5|" ) );
    // the subproject's own line
    assertTrue( rows.toString(), row( rows, "1|2|P1-1|2||Design|" ).contains( "|5|40|0.69|5.5|4.31|34.5|" ) );
    // no report total over the project's line and its subproject's
    assertFalse( rows.toString(), rows.toString().contains( "|10|80|" ) );
  }

  @Test
  public void funding() throws Exception {
    List<String> rows = chart( "FundingChart", "PerformUsageStatement", "Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31" );

    // the receipt of the funded cost (below the project costs), and the total
    assertEquals( "1|2|08.03.2024|Fair stand|300||300.00", row( rows, "1|2|" ) );
    assertEquals( "|||Total|300||300.00", row( rows, "|||Total" ) );
  }

  @Test
  public void customerDocuments() throws Exception {
    String printed = program.perform( "set System/1 InvoicePath=" + new File( program.folder, "invoices" ).getPath() );
    assertFalse( printed, printed.contains( "error:" ) );
    Document invoice = program.session.getDocument( new DocumentLink( ".", "Default", "InvoiceHeader", new Value( "1" ) ) );

    // the time sheet of the invoice, as its view's TimeSheet button makes it
    new Invoice_TimeSheet( program.session ).timeSheet( invoice, program.session.getComponentOfType( Projectile.class ), program.session );

    // the RTF's table cells: the job's hours invoiced, then the tracked times of the invoice's period
    String rtf = new String( Files.readAllBytes( new File( program.folder, "invoices/TimeSheet.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
    List<String> cells = new ArrayList<String>();
    Matcher cell = Pattern.compile( "\\\\cf0 ([^\\\\]*)\\\\cell" ).matcher( rtf );
    while( cell.find() ) {
      cells.add( cell.group( 1 ) );
    }
    String sheet = String.join( "|", cells );
    // the customer without a contact number: its name alone
    assertTrue( rtf, rtf.contains( "Acme" ) && !rtf.contains( "null Acme" ) );
    assertTrue( sheet, sheet.contains( "|Project One|1 Design|5.50|Consulting|Administrator|" ) );
    assertTrue( sheet, sheet.contains( "|04.03.2024|3.50|Project One|1 Design|Consulting|Administrator|Workshop|" ) );
    assertTrue( sheet, sheet.contains( "|05.03.2024|2.00|Project One|1 Design|Consulting|Administrator|Review|Total|5.50|" ) );
  }

  /** A job figure as the figures manager of the server computes it with the factories the program registered. */
  private static Value figure( FigureId id, FigureParam param ) {
    FiguresManager figures = program.server.getComponentOfType( FiguresManager.class );
    return figures.getFigure( program.session.getClientId(), id, param, new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ), false ).getValue().getValue();
  }

  @Test
  public void figuresAndDrillDown() throws Exception {
    Document job = program.session.getDocument( new DocumentLink( ".", "Default", "Job", new Value( "1" ) ) );
    FigureParam total = new BasicParam( job, "Job/1", null, null, true, false );
    Calendar day = Calendar.getInstance();
    day.clear();
    day.set( 2024, Calendar.MARCH, 1 );
    Date from = day.getTime();
    day.set( 2024, Calendar.MARCH, 31 );
    FigureParam march = new BasicParam( job, "Job/1", from, day.getTime(), false, false );

    // 40 hours planned at the internal price of 60; 5.5 tracked in March, from the 4th to the 5th
    assertEquals( 2400, figure( CostPlannedJob.ID, total ).doubleValue(), 0.001 );
    assertEquals( 5.5, figure( TimeChargeableJob.ID, total ).doubleValue(), 0.001 );
    assertEquals( 5.5 * 60, figure( CostTrackedJob.ID, march ).doubleValue(), 0.001 );
    assertEquals( "04.03.2024", figure( StartTrackedJob.ID, total ).dateValue().getDateString() );
    assertEquals( "05.03.2024", figure( EndTrackedJob.ID, total ).dateValue().getDateString() );
    assertEquals( 13.75, figure( CompletionCalculatedJob.ID, total ).doubleValue(), 0.001 );
    assertEquals( 34.5, figure( RemainingTimeEmployeeEstimatedJob.ID, total ).doubleValue(), 0.001 );
    // the console shows a registered figure of the job
    assertEquals( "CostTrackedJob (Cost/Tracked/Job) = 330\n", program.perform( "figure Job/1 CostTrackedJob 01.03.2024 31.03.2024" ) );

    // the drill-down's dimensions, as the server's component lists them for the views from the start
    assertEquals( "Customer, Employee, Project, Job, ProjectState",
                  program.server.getComponentOfType( ServerCollectionManager.class ).getCollection( ProjectileDrillDimension.COLLECTION_NAME ).toString() );
  }

  /** An older chart (ChartBase), found by its action: the employee chart's PrintFundingHoursChart prints the employee's hours of the month on the project. */
  @Test
  public void fundingHoursOfTheMonthFromTheEmployeeChartsView() throws Exception {
    File invoices = new File( program.folder, "invoices" );
    program.session.getComponentOfType( Projectile.class ).getSystemDocument().setValue( "InvoicePath", invoices.getPath() );
    String chart = RunningProgram.created( program.perform( "new EmployeeChart Name=Funding ChartAction=PrintFundingHoursChart Start=2024-03-01 End=2024-03-31 Inputdata=[Employee/admin,Project/P1-1]" ) );
    program.perform( "show " + chart, "press PrintFundingHoursChart" );
    String rtf = new String( Files.readAllBytes( new File( invoices, "adminnachweis.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
    assertTrue( rtf, rtf.contains( "ProjektName: Design" ) && rtf.contains( "Monat: 3/2024" ) );
    assertTrue( rtf, rtf.contains( "04 | 3.5 |" ) && rtf.contains( "05 | 2 |" ) );

    // a month of 30 days: the template's day 31 stays empty
    chart = RunningProgram.created( program.perform( "new EmployeeChart Name=Funding ChartAction=PrintFundingHoursChart Start=2024-04-01 End=2024-04-30 Inputdata=[Employee/admin,Project/P1-1]" ) );
    program.perform( "show " + chart, "press PrintFundingHoursChart" );
    rtf = new String( Files.readAllBytes( new File( invoices, "adminnachweis.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
    assertTrue( rtf, rtf.contains( "Monat: 4/2024" ) && rtf.contains( "\n31 |  |  |  | \\par" ) && !rtf.contains( "<<" ) );
  }

  /** The funding hours of a period within the month, as the console's chart runs the registered chart: each day's hours on its day of the period. */
  @Test
  public void fundingHoursOfAPeriodWithinTheMonth() throws Exception {
    File sheet = new File( program.folder, "invoices/adminnachweis.rtf" );
    sheet.delete();
    program.perform( "chart EmployeeChart PrintFundingHoursChart Inputdata=[Employee/admin,Project/P1-1] Start=2024-03-03 End=2024-03-05" );
    String rtf = new String( Files.readAllBytes( sheet.toPath() ), StandardCharsets.ISO_8859_1 );
    // 3 to 5 March: the 4th's 3.5 hours on the period's second day, the 5th's 2 on its third
    assertTrue( rtf, rtf.contains( "\n02 | 3.5 |" ) && rtf.contains( "\n03 | 2 |" ) );
  }

  /** The finished projects' report: two jobs of one occupation, each job's hours at its own external price (an external subproject of its own, its hours in 2032, deleted again). */
  @Test
  public void theFinishedProjectsJobsOfOneOccupationCountAtTheirOwnPrices() throws Exception {
    program.perform( "new Account Account=8400 Description=Erloese",
      "new Project ParentProject=Project/P1 Project=P1-F Description=Fixed External=true PaymentPeriod=30 EarningsAccount=Account/8400 ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    String check = RunningProgram.created( program.perform( "new Job Description=Check Project=Project/P1-F Employee=Employee/admin Occupation=Occupation/Consulting ExternalPrice=80" ) );
    String report = RunningProgram.created( program.perform( "new Job Description=Report Project=Project/P1-F Employee=Employee/admin Occupation=Occupation/Consulting ExternalPrice=100" ) );
    String first = RunningProgram.created( program.perform( "new TimeTracking Job=" + check.substring( check.lastIndexOf( '/' ) + 1 ) + " Date=2032-03-04 Time=10" ) );
    String second = RunningProgram.created( program.perform( "new TimeTracking Job=" + report.substring( report.lastIndexOf( '/' ) + 1 ) + " Date=2032-03-07 Time=5" ) );
    try {
      List<String> rows = chart( "AssessmentChart", "PerformProjectFinished", "Inputdata=Project/P1-F Start=2032-03-01 End=2032-03-31" );
      // 10 hours at 80 and 5 at 100
      assertEquals( "Total|0|15|1300", row( rows, "Total" ) );
    }
    finally {
      // the other charts here see P1 as it was
      program.perform( "close", "delete " + first, "delete " + second, "delete " + check, "delete " + report, "delete Project/P1-F" );
    }
  }

  /** An older chart (ChartBase) run in the background: its timed action writes the chart's file, then the chart and its first result are shown; without a chart action it is refused. */
  @Test
  public void anOlderChartRunInTheBackgroundWritesItsFileAndShowsTheChartAndItsResult() throws Exception {
    String chart = RunningProgram.created( program.perform( "new EmployeeChart Name=March ChartAction=PerformReport_WorkingTimeChart Start=2024-03-01 End=2024-03-31 Inputdata=[Employee/admin]" ) );
    String result = RunningProgram.created( program.perform( "new ChartResult Chart=" + chart ) );
    File charts = new File( program.folder, "charts/admin" );
    charts.mkdirs();
    List<String> before = Arrays.asList( charts.list() );
    program.perform( "show " + chart );
    String printed = program.perform( "press PerformBackground", "close" );
    assertTrue( printed, printed.startsWith( "view ChartResult of " + result + "\n" ) && printed.contains( "\nview EmployeeChart \"EmployeeChart\" of " + chart + "\n" ) );
    List<String> rows = new ArrayList<String>();
    for( File file : charts.listFiles() ) {
      if( !before.contains( file.getName() ) ) {
        rows = rows( file );
      }
    }
    assertTrue( rows.toString(), rows.contains( "04.03.2024|Mo|Present|09:00|13:00|4|||||" ) );
    program.perform( "close", "close" );

    chart = RunningProgram.created( program.perform( "new EmployeeChart Name=None Start=2024-03-01 End=2024-03-31 Inputdata=[Employee/admin]" ) );
    printed = program.perform( "show " + chart, "press PerformBackground", "close" );
    assertTrue( printed, printed.contains( "Please select a chart" ) );
  }

  /** A chart's free text search (ChartBase addDocuments) adds what it finds of the chosen type, or of each type it offers. */
  @Test
  public void aChartsFreeTextSearchAddsWhatItFindsOfTheChosenTypeOrOfEachType() throws Exception {
    String chart = RunningProgram.created( program.perform( "new ProjectChart Name=Search" ) );
    String printed = program.perform( "show " + chart, "fill Freetext=acme", "press addDocuments",
      "fill Freetext=design DocumentType=Project", "press addDocuments", "view", "close" );
    assertTrue( printed, printed.contains( "  field Inputdata = [//.:Default/Customer/1, //.:Default/Project/P1-1]\n" ) );
  }

}
