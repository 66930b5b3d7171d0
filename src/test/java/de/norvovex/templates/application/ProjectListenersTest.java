/*
 * Drives one shared RunningProgram through console lines and checks what the listeners behind each
 * document type compute or refuse. The program is started once in start(), which creates the top
 * project TOP and an Occupation, and is stopped once in stop(). Every test sends lines through
 * perform and searches the returned text, either what a "new", "set" or "press" printed or a
 * "list" output, with line() cutting one document's row out of a listing. Documents made by one
 * test stay in the program for the others, so most tests make subprojects of TOP under keys of
 * their own and look rows up by full link.
 */
package de.norvovex.templates.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;

/**
 * Projects and what belongs to them made and changed on the console: projects, jobs, processes,
 * milestones, budgets, tickets, currencies and exchange rates reach the listeners of their types and
 * get what these compute. The licence allows one top project (TOP, 2024); the others are its
 * subprojects.
 */
public class ProjectListenersTest {

  /**
   * Held for the whole class, so state created in one test, such as TOP's defaults or the Euro
   * currency, is visible to every later test.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    // Only TOP and one Occupation are made here; tests that need a subproject give Project/TOP as
    // its ParentProject, because a second top project is refused by the licence.
    program = new RunningProgram();
    program.perform( "new Project Project=TOP Description=Top ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024",
                     "new Occupation Description=Development" );
  }

  @AfterClass
  public static void stop() {
    // Runs once after all tests of the class, so nothing created by a test is cleaned up before
    // then.
    program.stop();
  }

  /**
   * Passes any number of console lines to the one program and returns the text they printed, which
   * callers search with contains or matches.
   */
  private static String perform( String... lines ) throws Exception {
    return program.perform( lines );
  }

  /** The line "list <Type>" prints for the document. */
  private static String line( String type, String link ) throws Exception {
    // The leading "\n" lets the first row of the listing match the same "\n" + link + "  " pattern
    // as every later row.
    String list = "\n" + perform( "list " + type );
    // The two spaces after the link keep a link such as Project/SUB from matching a row of
    // Project/SUBX; the +1 moves past the newline, so a missing row gives -1 + 1 = 0.
    int at = list.indexOf( "\n" + link + "  " ) + 1;
    // A missing row fails here with the whole listing as the message, instead of a substring on
    // index 0.
    assertTrue( list, at > 0 );
    // The row runs from its link to the next newline, so callers can search its "Field=value"
    // pairs without matching fields of neighbouring documents.
    return list.substring( at, list.indexOf( '\n', at ) );
  }

  @Test
  public void aProjectTakesItsDefaultsAndTheLicenceAllowsOneTopProject() throws Exception {
    // AfterCreate of the top project: passive, priority 3, the user manages it, the Config's currency
    String top = line( "Project", "//.:Default/Project/TOP" );
    // TOP is passive from here on, which later lets the project state test use it as the passive
    // project that is refused.
    assertTrue( top, top.contains( "Active=Passive  Priority=Priority:3  TypeCommision=Aufwand  ProjectManagers=[//.:Default/Employee/admin]" ) );
    assertTrue( top, top.contains( "Currency=//.:Default/Currency/Euro" ) );

    // OTHER has no ParentProject and would be a second top project; the first SUB ends on 30.01
    // before its 01.02 begin; only the second SUB is well formed and is stored.
    String printed = perform( "new Project Project=OTHER Description=Other ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024",
                              "new Project Project=SUB Description=Sub ParentProject=Project/TOP ProjectBeginDatePlanning=01.02.2024 ProjectEndDatePlanning=30.01.2024",
                              "new Project Project=SUB Description=Sub ParentProject=Project/TOP ProjectBeginDatePlanning=01.02.2024 ProjectEndDatePlanning=30.06.2024" );

    // The licence check refuses OTHER with an ApplicationException while the later lines of the
    // same call still run.
    assertTrue( printed, printed.contains( "error: ApplicationException: Number of TopProjects exceeds maximum number as stated in product licence" ) );
    assertTrue( printed, printed.contains( "ProjectEndDatePlanning (2): Dates of begin and end of project in wrong order" ) );
    // The created SUB prints its fields below the "created" line, indented by two spaces, which
    // the next assertions rely on.
    assertTrue( printed, printed.contains( "created //.:Default/Project/SUB\n" ) );
    assertTrue( printed, printed.contains( "  ParentProject: //.:Default/Project/TOP\n  TopProject: //.:Default/Project/TOP\n" ) );
    // SUB is a direct child of the top project, so its level is 2.
    assertTrue( printed, printed.contains( "  ProjectLevel: 2\n" ) );
    // The refused top project leaves no document behind, not even one under its key.
    assertFalse( perform( "list Project" ).contains( "Project/OTHER" ) );
  }

  @Test
  public void aSubprojectWithAnAutomaticKeyHasItsTopProjectAndIsPlanned() throws Exception {
    // No Project key is given, so the program assigns one; created() recovers the resulting link
    // from the printed text for the next call.
    String printed = perform( "new Project Description=Auto ParentProject=Project/TOP ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
    assertTrue( printed, printed.contains( "  TopProject: //.:Default/Project/TOP\n" ) );
    // The ProjectPlanning button opens a view whose title carries the project's Description, here
    // "Auto".
    printed = perform( "show " + RunningProgram.created( printed ), "press ProjectPlanning" );
    assertTrue( printed, printed.contains( "view MainView \"ProjectPlanning Auto\"" ) );
  }

  /** A subproject made without dates (no view presets its begin) takes its parent's and is stored with its jobs. */
  @Test
  public void aSubprojectWithoutDatesTakesTheBeginOfItsParent() throws Exception {
    // No dates and no preset from a view: the expected dates are TOP's 01.01.2024 to 31.12.2024,
    // taken from the parent.
    perform( "new Project Project=LYRA Description=\"Lyra Core\" ParentProject=Project/TOP" );
    // The job is created after the project is stored, so the project's Jobs list below is filled
    // by the job's creation, not by the project.
    String job = RunningProgram.created( perform( "new Job Project=Project/LYRA Description=Core EstimatedTime=8" ) );
    String project = line( "Project", "//.:Default/Project/LYRA" );
    // The row must hold both the one new job and the parent's dates; a failure prints the whole
    // project row.
    assertTrue( project, project.contains( "Jobs=[" + job + "]" ) && project.contains( "ProjectBeginDatePlanning=01.01.2024  ProjectEndDatePlanning=31.12.2024" ) );
  }

  /** A member added to a subproject's team is stored in its parent's team too. */
  @Test
  public void aSubprojectsNewTeamMemberJoinsItsParentsTeam() throws Exception {
    // vera is only set on VEGA1's team; VEGA never has its team set, so her appearance there comes
    // from the listener of the grandchild's change.
    perform( "new Employee Employee=vera Login=vera Name=Vera", "new Project Project=VEGA Description=Vega ParentProject=Project/TOP",
             "new Project Project=VEGA1 Description=Vega1 ParentProject=Project/VEGA", "set Project/VEGA1 ProjectTeam=[Employee/vera]" );
    String project = line( "Project", "//.:Default/Project/VEGA" );
    // The closing bracket requires vera to be the last entry of a list in VEGA's row.
    assertTrue( project, project.contains( "//.:Default/Employee/vera]" ) );
  }

  /** Closing a job closes the running period of its day's time tracking and keeps the others. */
  @Test
  public void closingAJobKeepsTheOtherPeriodsOfItsDaysTimeTracking() throws Exception {
    // Occupation/1 is given so the job has an occupation; the full link is kept for the later set.
    String job = RunningProgram.created( perform( "new Job Project=Project/TOP Occupation=Occupation/1 Description=Close EstimatedTime=8" ) );
    // The key is everything after the last slash, which is how the TimeTracking link and its Job
    // field name the job.
    String key = job.substring( job.lastIndexOf( '/' ) + 1 );
    // Formatted like every date on the console, dd.MM.yyyy, so the tracking is filed under today
    // and the closing date matches it.
    String today = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
    // Time=0 with two periods, the second marked with a suffix; only the tracking under today's
    // date and this job key is affected by closing the job.
    perform( "new TimeTracking Date=" + today + " Job=" + key + " Time=0 Times=\"00:00-00:00,00:00-00:00>1\"" );

    // Closing the job with today's date is what reaches the tracking of the same day.
    perform( "set " + job + " Closed=" + today );
    // The TimeTracking link is built from the date and the job key, so the row is found without a
    // created() lookup.
    String tracking = line( "TimeTracking", "//.:Default/TimeTracking/" + today + "/" + key );
    // The check stops at the second period's start, so any end time written when the job is closed
    // passes, while the first period must stay as it was.
    assertTrue( tracking, tracking.contains( "  Times=00:00-00:00,00:00-" ) && tracking.contains( "  State=100" ) );
  }

  @Test
  public void aProjectIsWrittenAsAProjectTemplateAndItsPlanningKeptAsAHistory() throws Exception {
    // The Link list holds one file name, which the template later writes as its first link entry.
    perform( "new Project Project=HIS Description=History ParentProject=Project/TOP ProjectBeginDatePlanning=01.03.2024 ProjectEndDatePlanning=30.06.2024 Link=[spec.pdf]" );
    // The job is made after the project so it is part of what the history records.
    String job = RunningProgram.created( perform( "new Job Project=Project/HIS Description=Design EstimatedTime=40" ) );

    // The first CreateProjectTemplate is answered with an empty name, giving the "Invalid
    // Filename" dialog, which OK dismisses; the second attempt writes the template, then History
    // and SaveProjectHistory store the planning before both history types are listed.
    String printed = perform( "show Project/HIS", "press CreateProjectTemplate", "press \"\"", "press OK", "press CreateProjectTemplate", "press History",
                              "press SaveProjectHistory", "close", "list ProjectHistory", "list ProjectHistoryEntry" );
    assertTrue( printed, printed.contains( "dialog: Invalid Filename" ) );
    // The template file lands in the program's folder under projectTemplates, named after the
    // project's Description, and is read back as UTF-8.
    String template = new String( Files.readAllBytes( new File( program.folder, "projectTemplates/History.projectTemplate" ).toPath() ), StandardCharsets.UTF_8 );
    // The file begins with the project section and its Name line; the link entry is numbered from
    // 1.
    assertTrue( template, template.startsWith( "[Project]:00000\nName:History\n" ) && template.contains( "\n1.Link:spec.pdf\n" ) );
    // the history: the project's planning, then its job's
    assertTrue( printed, printed.contains( "  Project=//.:Default/Project/HIS  Date=" ) );
    // The project's entry carries its planned begin and end as the history source.
    assertTrue( printed, printed.contains( "  Source=//.:Default/Project/HIS  PlannedBeginDate=01.03.2024  PlannedEndDate=30.06.2024" ) );
    // The job's entry carries the project's dates, which the job took when created, and its
    // estimate of 40.
    assertTrue( printed, printed.contains( "  Source=" + job + "  PlannedBeginDate=01.03.2024  PlannedEndDate=30.06.2024  EstimatedTime=40" ) );
  }

  @Test
  public void aDocumentOfEachTypeIsSavedWithANameAndADescription() throws Exception {
    // The eight types share only Name and Description here, so each must be creatable from these
    // two fields alone; a failure prints the output of the type that failed.
    for( String type : new String[] { "Credit", "ForeignPayment", "PerDiem", "ProjectInfo", "ProjectTemplate", "ProjectwiseOccupation", "Resource", "State" } ) {
      String printed = perform( "new " + type + " Name=Plain Description=\"Name and description\"" );
      // The "created" prefix with the type's path proves the document was stored, whatever key it
      // got.
      assertTrue( printed, printed.contains( "created //.:Default/" + type + "/" ) );
    }
  }

  @Test
  public void aProjectInAnotherCurrencyTakesTheExchangeRate() throws Exception {
    // Euro to Euro is refused; Euro to Dollar at 1.1 dated 2020 is stored; the US project in
    // Dollar then takes a rate; deleting Euro, the Config's currency, is refused.
    String printed = perform( "new Currency Currency=Dollar PrintConstant=USD",
                              "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Euro Rate=1",
                              "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Dollar Rate=1.1 Date=01.01.2020",
                              "new Project Project=US Description=Us ParentProject=Project/TOP ProjectBeginDatePlanning=01.01.2024 "
                                + "ProjectEndDatePlanning=31.12.2024 Currency=Currency/Dollar",
                              "delete Currency/Euro" );

    // An exchange rate needs two different currencies, so the Euro to Euro line is refused on its
    // ToCurrency field.
    assertTrue( printed, printed.contains( "ToCurrency (2): Exchange rates only possible between different currencies" ) );
    // the rate stored after the insert reaches the project through the money exchange
    assertTrue( printed, printed.contains( "  Currency: //.:Default/Currency/Dollar\n" ) );
    // The 2020 rate of 1.1 is the latest one stored, and it is what the 2024 project receives.
    assertTrue( printed, printed.contains( "  Rate: 1.1\n" ) );
    // Euro is the primary currency, so the delete fails with an ApplicationException and the
    // currency stays.
    assertTrue( printed, printed.contains( "error: ApplicationException: Disallowed Deleting Primary Currency" ) );

    // Both currencies carry Euro=true, which is what makes the rate between them refused.
    printed = perform( "new Currency Currency=Gulden PrintConstant=NLG Euro=true",
                       "new Currency Currency=Schilling PrintConstant=ATS Euro=true",
                       "new ExchangeRate FromCurrency=Currency/Gulden ToCurrency=Currency/Schilling Rate=0.16" );
    assertTrue( printed, printed.contains( "ToCurrency (2): No exchange rates allowed between two currencies both belonging to the Euro exchange system" ) );
  }

  @Test
  public void aJobTakesThePlanningOfItsProjectAndMustLieWithinIt() throws Exception {
    // Design has no dates and must take TOP's; Build ends on 01.02 before its 01.03 begin; Test
    // begins in 2023, before TOP's 01.01.2024 begin.
    String printed = perform( "new Job Project=Project/TOP Occupation=Occupation/1 Description=Design EstimatedTime=10",
                              "new Job Project=Project/TOP Occupation=Occupation/1 Description=Build BeginDatePlanning=01.03.2024 EndDatePlanning=01.02.2024",
                              "new Job Project=Project/TOP Occupation=Occupation/1 Description=Test BeginDatePlanning=01.03.2023 EndDatePlanning=01.02.2024" );

    // the user's job with the project's dates and priority; the target time is the estimate
    assertTrue( printed, printed.contains( "  Description: Design\n  Employee: //.:Default/Employee/admin\n" ) );
    // Priority and dates come from TOP, and TargetTime equals the given EstimatedTime of 10.
    assertTrue( printed, printed.contains( "  Priority: Priority:3\n  BeginDatePlanning: 01.01.2024\n  EndDatePlanning: 31.12.2024\n  TargetTime: 10\n" ) );
    // Reported on the EndDatePlanning field of Build.
    assertTrue( printed, printed.contains( "EndDatePlanning (2): Dates of begin and end of job in wrong order" ) );
    // Reported on the BeginDatePlanning field of Test, since 01.03.2023 lies before the project's
    // begin.
    assertTrue( printed, printed.contains( "BeginDatePlanning (2): Date of job begin earlier than begin of its project" ) );
  }

  @Test
  public void aNewProcessGetsAJobOfTheUserAndThePlanningOfItsProject() throws Exception {
    // PROC runs from 01.03.2024 to 30.04.2024, dates the process and its job are expected to take.
    perform( "new Project Project=PROC Description=Proc ParentProject=Project/TOP ProjectBeginDatePlanning=01.03.2024 ProjectEndDatePlanning=30.04.2024",
             "new Process Project=Project/PROC Description=Rollout" );

    // BeforeInsert makes the job (stored with the process), OnChange_Project takes the dates
    String process = perform( "list Process" );
    // The process row keeps its Description and links PROC.
    assertTrue( process, process.contains( "Description=Rollout  Project=//.:Default/Project/PROC" ) );
    assertTrue( process, process.contains( "BeginDatePlanning=01.03.2024  EndDatePlanning=30.04.2024" ) );
    // The process must list its jobs; at is the start of that list in the row.
    int at = process.indexOf( "Jobs=[" );
    assertTrue( process, at >= 0 );
    // The link of the single job runs from after "Jobs=[" to the first closing bracket.
    String link = process.substring( at + "Jobs=[".length(), process.indexOf( ']', at ) );
    String job = line( "Job", link );
    // With no Occupation given, the job is made with the occupation named in this assertion.
    assertTrue( job, job.contains( "Employee=//.:Default/Employee/admin  Project=//.:Default/Project/PROC  Occupation=//.:Default/Occupation/Allgemeine Tätigkeit" ) );
    // the job is of the process: its ProcessId is the process's key, its Process link names the process
    String key = process.substring( "//.:Default/Process/".length(), process.indexOf( ' ' ) );
    assertTrue( job, job.contains( "Process=//.:Default/Process/" + key + "  ProcessId=" + key + "  " ) );
    // the user gives the job its occupation, which the pricing of the project's costs reads
    assertFalse( perform( "set " + link + " Occupation=Occupation/1" ).contains( "error" ) );

    // the job's split view lists the job and its employee, with rows for more
    String split = perform( "show " + link, "press EditProcess_NoCapacity" );
    // EditProcess_NoCapacity opens the SplitJob view for the job.
    assertTrue( split, split.contains( "view SplitJob" ) );
    // Row 0 holds the job's employee and row 1 is an empty row for a further job.
    assertTrue( split, split.contains( "field Employee_0 = //.:Default/Employee/admin" ) && split.contains( "field Employee_1 = \n" ) );
    // its employee fields offer the active employees (the stored query Employees)
    assertTrue( perform( "choices Employee_1" ).contains( "  //.:Default/Employee/admin  Administrator\n" ) );
    // so does its Find button, to select from
    assertTrue( perform( "press Find" ).contains( "label Entry_0 \"//.:Default/Employee/admin\"" ) );
    // Cancel leaves the Find selector without choosing, back to the split view for the next fills.
    perform( "press Cancel" );

    // an emptied description is refused
    assertTrue( perform( "fill Description=\"\"", "press Confirm" ).contains( "message: Empty description not allowed" ) );

    // confirmed, the job keeps 6 hours and a second job of the process takes 4, both in the project's planning
    perform( "fill GroupName=P1 Description=Rollout Duration_0=6 Employee_1=Employee/admin Duration_1=4", "press Confirm" );
    // The second job is found through the project's Jobs list, which after confirming holds the
    // first job followed by the new one.
    String jobs = line( "Project", "//.:Default/Project/PROC" );
    // The start adds the link length plus 8, the 6 characters of "Jobs=[" and the 2 of ", "; for
    // "Jobs=[A, B]" this yields B, ending at the list's first closing bracket.
    jobs = jobs.substring( jobs.indexOf( "Jobs=[" + link + ", " ) + link.length() + 8, jobs.indexOf( "]", jobs.indexOf( "Jobs=[" ) ) );
    // The first job takes the typed 6 hours and the group name P1 as ProcessNumber, and keeps
    // PROC's dates.
    assertTrue( line( "Job", link ).contains( "ProcessNumber=P1  Priority=Priority:3  BeginDatePlanning=01.03.2024  EndDatePlanning=30.04.2024  TargetTime=6" ) );
    // The second job takes the 4 hours of row 1 and the same P1 and dates; its row also shows
    // State=0.
    assertTrue( line( "Job", jobs ).contains( "ProcessNumber=P1  Priority=Priority:3  State=0  BeginDatePlanning=01.03.2024  EndDatePlanning=30.04.2024  TargetTime=4" ) );
    // the process holds both
    assertTrue( line( "Process", "//.:Default/Process/" + key ).contains( "Jobs=[" + link + ", " + jobs + "]" ) );
  }

  @Test
  public void jobsAddedToASplitKeepWhatWasTypedInIt() throws Exception {
    // SPL runs from 01.03.2024 to 30.04.2024; the process made on it brings its own job.
    perform( "new Project Project=SPL Description=Spl ParentProject=Project/TOP ProjectBeginDatePlanning=01.03.2024 ProjectEndDatePlanning=30.04.2024" );
    String process = line( "Process", RunningProgram.created( perform( "new Process Project=Project/SPL Description=Split" ) ) );
    // The process's job link is cut from its Jobs list, as in the process test.
    String job = process.substring( process.indexOf( "Jobs=[" ) + "Jobs=[".length(), process.indexOf( ']', process.indexOf( "Jobs=[" ) ) );
    // A second job of the same project with an estimate of 5, to be added to the split from the
    // selector.
    String other = RunningProgram.created( perform( "new Job Project=Project/SPL Occupation=Occupation/1 Description=Other EstimatedTime=5" ) );

    // typed into the split view, then a job added from the selector: its row follows the split
    // job's, the typed row comes after them, and what was typed stays
    perform( "show " + job, "press EditProcess_NoCapacity", "fill Description=Changed Duration_0=7 Employee_1=Employee/admin Duration_1=3",
             "press SelectJobs", "fill Entries=[" + other + "]" );
    // OK in the job selector returns to the split view, which is printed and checked below.
    String split = perform( "press OK" );
    // The typed Description survives adding the job.
    assertTrue( split, split.contains( "field Description = Changed\n" ) );
    // Row 0 keeps the typed 7; row 1 now holds the added job with its estimate of 5.
    assertTrue( split, split.contains( "field Duration_0 = 7\n" ) && split.contains( "field Duration_1 = 5\n" ) );
    // The typed row, employee admin and 3 hours, moves down to row 2.
    assertTrue( split, split.contains( "field Employee_2 = //.:Default/Employee/admin\n" ) && split.contains( "field Duration_2 = 3\n" ) );
    // CancelSplit closes the split view before the next test.
    perform( "press CancelSplit" );
  }

  @Test
  public void aJobMadeForATicketTakesThePlanningOfTheTicketsProject() throws Exception {
    // A module with Id 1 is made so that the tickets view, opened by the action class, offers
    // SelectModule_1; the ticket, saved with an effort of 8 and project TOP, then makes a job
    // through CreateJob.
    perform( "new ModuleHead Id=1 Name=Shop", "action de.norvovex.modules.productManagement.ViewTicketsViewStarter", "press SelectModule_1", "press CreateTicket",
             "fill NameLong=Export Description=Export EstimatedEffort=8 Developers=[Employee/admin] Testers=[Employee/admin] Projects=[Project/TOP]", "press Save", "press CreateJob" );
    String jobs = perform( "list Job" );
    // (?s) lets .* cross rows, while [^\n]* keeps the match inside the one job row; the job takes
    // TOP's dates and the ticket's effort of 8 as TargetTime.
    assertTrue( jobs, jobs.matches( "(?s).*Description=Export  Employee=//.:Default/Employee/admin  Project=//.:Default/Project/TOP  [^\\n]*"
                                    + "BeginDatePlanning=01.01.2024  EndDatePlanning=31.12.2024  TargetTime=8.*" ) );
  }

  @Test
  public void closingAMilestoneReportsItAndInvoicesItsShareOfTheBudget() throws Exception {
    // MS has a budget of 10000, the base of the milestone's invoice.
    perform( "new Project Project=MS Description=Ms ParentProject=Project/TOP ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024 Budget=10000" );
    // Alpha lies within the project and takes 30 percent; Beta's 01.06.2025 is after MS ends on
    // 31.12.2024.
    String printed = perform( "new Milestone Project=Project/MS Description=Alpha Date=01.06.2024 Percentage=30",
                              "new Milestone Project=Project/MS Description=Beta Date=01.06.2025" );
    assertTrue( printed, printed.contains( "Date (2): Date of milestone end later than end of its project" ) );
    // Only Alpha is created in this output, so created() yields Alpha's link.
    String milestone = RunningProgram.created( printed );
    // Beta never joins the project's Milestones, which hold Alpha alone.
    assertTrue( line( "Project", "//.:Default/Project/MS" ).contains( "Milestones=[" + milestone + "]" ) );

    // Closing the milestone is what makes the deadline and the invoice.
    printed = perform( "set " + milestone + " MilestoneClosed=true" );

    // The milestone's printed fields list a new Deadline link.
    assertTrue( printed, printed.contains( "  Deadlines: [//.:Default/Deadline/" ) );
    String deadlines = perform( "list Deadline" );
    // The deadline links back to the milestone it reports.
    assertTrue( deadlines, deadlines.contains( "Milestone=" + milestone ) );
    // a partial invoice of 30 percent of the budget 10000, with the tax of the Config's country
    String invoices = perform( "list InvoiceHeader" );
    assertTrue( invoices, invoices.contains( "Project=//.:Default/Project/MS" ) );
    assertTrue( invoices, invoices.contains( "BillingPeriod=Partial  InvoiceStatus=No Invoice  ValueAddedTax=//.:Default/ValueAddedTax/Full" ) );
    // 30 percent of 10000 is 3000, and 3000 with 19 percent tax is 3570.
    assertTrue( invoices, invoices.contains( "InvoiceAmount=3000  InvoiceTotal=3570  Percent=30" ) );
  }

  @Test
  public void aBudgetOfAnItemTakesItsPricesAndSumsIntoTheProject() throws Exception {
    // BUD gets no Budget field, so its ProjectBudget below comes only from the budget document.
    perform( "new Project Project=BUD Description=Bud ParentProject=Project/TOP ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
    // The budget without an Item is refused, so the only document created in this output is the
    // item.
    String printed = perform( "new Item Description=Server PurchasePrice=1500 SellingPrice=2000",
                              "new Budget Project=Project/BUD Amount=3" );
    assertTrue( printed, printed.contains( "Amount (2): Amount and Item have to be both set or both unset" ) );
    String item = RunningProgram.created( printed );

    // 3 units of the item: the budget takes its description, prices and the project's dates.
    printed = perform( "new Budget Project=Project/BUD Item=" + item + " Amount=3" );
    assertTrue( printed, printed.contains( "  Description: Server\n" ) );
    // 3 × 1500 purchase price gives BudgetIntern 4500, 3 × 2000 selling price gives BudgetExtern
    // 6000.
    assertTrue( printed, printed.contains( "  BudgetIntern: 4500\n  BudgetExtern: 6000\n  DateBegin: 01.01.2024\n  DateEnd: 31.12.2024\n" ) );

    // The amount becomes 4, so the budget is 4 × 2000 = 8000 extern and 4 × 1500 = 6000 intern.
    perform( "set " + RunningProgram.created( printed ) + " Amount=4" );
    String project = line( "Project", "//.:Default/Project/BUD" );
    // The project's budget is the budget's extern 8000, not the first 6000, so the change reaches
    // the project.
    assertTrue( project, project.contains( "ProjectBudget=8000" ) );
    // The project's misc cost is the intern 6000.
    assertTrue( project, project.contains( "ProjectMiscCost=6000" ) );
  }

  @Test
  public void aTicketNeedsDevelopersAndTestersAndChangesItsStateThroughACommentView() throws Exception {
    // The ticket lacks developers and testers and is refused, so the only link created in this
    // output is the customer.
    String printed = perform( "new Customer Customer1=Acme",
                              "new Project Project=TIC Description=Tic ParentProject=Project/TOP ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024",
                              "new Ticket NameLong=Crash" );
    assertTrue( printed, printed.contains( "Developers (2): At least one developer required; Testers (2): At least one tester required" ) );
    String customer = RunningProgram.created( printed );

    // TIC gets the customer before the ticket is made, so the ticket can take it from its first
    // project.
    printed = perform( "set Project/TIC Customer=" + customer,
                       "new Ticket NameLong=Crash Developers=Employee/admin Testers=Employee/admin Projects=Project/TIC" );
    // The new ticket's link, used for the view and the row lookups.
    String ticket = RunningProgram.created( printed );
    // AfterCreate: found and reported by the user, state new
    assertTrue( printed, printed.contains( "  Status: 00\n  FoundBy: //.:Default/Employee/admin\n" ) );

    // the view's SetState opens the comment view; saving its comment sets the state on the ticket
    assertTrue( perform( "show " + ticket, "press SetState", "choices Type" ).contains( "  \"00\"\n  \"01\"\n  \"02\"" ) );
    // saved, the comment view shows its type
    assertTrue( perform( "fill Type=02 Comment=started", "press Save", "view" ).contains( "label Type \"02\"" ) );

    String saved = line( "Ticket", ticket );
    // The ticket's Status follows the saved comment's Type.
    assertTrue( saved, saved.contains( "Status=02" ) );
    assertTrue( saved, saved.contains( "Developer=//.:Default/Employee/admin" ) );
    // BeforeUpdate: the customer of the ticket's first project
    assertTrue( saved, saved.contains( "Customer=" + customer ) );
    // The comment is stored linked to the ticket with its type and text.
    assertTrue( perform( "list Comment" ).contains( "Document=" + ticket + "  Type=02  Text1=started" ) );
  }

  @Test
  public void notesOfADocumentAreNumberedAndSigned() throws Exception {
    // Two notes on the same document: each is signed by the user with a creation time, and
    // numbered in the order made.
    String printed = perform( "new Note Document=//.:Default/Project/TOP Text=first",
                              "new Note Document=//.:Default/Project/TOP Text=second" );

    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n  Created: " ) );
    // The first note of TOP gets ID 0.
    assertTrue( printed, printed.contains( "  Document: //.:Default/Project/TOP\n  ID: 0\n  Text: first\n" ) );
    // The second gets ID 1.
    assertTrue( printed, printed.contains( "  Document: //.:Default/Project/TOP\n  ID: 1\n  Text: second\n" ) );
  }

  @Test
  public void anIssueIsTheUsersAndDueToday() throws Exception {
    // Only a Description is given; deadline and responsible are filled by the listener.
    String printed = perform( "new Issue Description=Bug" );

    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    // The deadline is the day the test runs, in the console's date format.
    assertTrue( printed, printed.contains( "  Deadline: " + today ) );
    assertTrue( printed, printed.contains( "  Responsible: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void aResourceItemTakesThePricesOfItsOccupationAndMustEndAfterItsStart() throws Exception {
    // The occupation prices the resource item: 100 external, 60 internal; the first item ends
    // before it starts.
    String printed = perform( "new Occupation Occupation=Rig HourlyPrice=100 HourlyPriceInternal=60",
                              "new ResourceItem Description=Beamer Occupation=//.:Default/Occupation/Rig Start=01.03.2024 End=01.02.2024",
                              "new ResourceItem Description=Beamer Occupation=//.:Default/Occupation/Rig Start=01.03.2024 End=01.04.2024" );

    // The first ResourceItem is refused on End.
    assertTrue( printed, printed.contains( "End (2): Dates of start and end of resource in wrong order" ) );
    assertTrue( printed, printed.contains( "  Responsible: //.:Default/Employee/admin\n" ) );
    // The second item copies the occupation's HourlyPrice and HourlyPriceInternal.
    assertTrue( printed, printed.contains( "  PriceExternal: 100\n  PriceInternal: 60\n" ) );
  }

  @Test
  public void aDeadlineOfAMilestoneIsReportedBeforeTheMilestonesDate() throws Exception {
    // Gamma is dated within TOP, so it is created and its link is kept.
    String milestone = RunningProgram.created( perform( "new Milestone Project=Project/TOP Description=Gamma Date=01.06.2024" ) );
    // The report date is today, so a milestone date of 2020 is refused and one of 2099 is
    // accepted.
    String printed = perform( "new Deadline Milestone=" + milestone + " MilestoneDate=01.01.2020",
                              "new Deadline Milestone=" + milestone + " MilestoneDate=01.01.2099" );

    assertTrue( printed, printed.contains( "ReportDate (2): Date of milestone must be later than report date" ) );
    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    // The accepted deadline gets today's report date and the user as employee.
    assertTrue( printed, printed.contains( "  MilestoneDate: 01.01.2099\n  ReportDate: " + today + "\n  Employee: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void aNewTaskOfTheBugBookIsTheUsersAndMailsItsEntitledEmployees() throws Exception {
    // The first take empties the outbox, so the second take below holds only what the new task
    // sent.
    de.norvovex.Outbox.take( program );
    String printed = perform( "new Task Name=Crash EmployeesEntitled=[Employee/admin]" );

    assertTrue( printed, printed.contains( "  FoundBy: //.:Default/Employee/admin\n" ) );
    String mails = de.norvovex.Outbox.take( program ).toString();
    // One mail, with the task's Name as subject, to the entitled employee's address.
    assertTrue( mails, mails.contains( "Crash | [admin@localhost] | Ein neues Ticket wurde f\u00fcr Sie angelegt: Crash" ) );
  }

  @Test
  public void aProjectStateIsReportedForActiveProjectsOnlyAndListedByTheProject() throws Exception {
    // TOP is passive, so a state for it is refused.
    String printed = perform( "new State Project=//.:Default/Project/TOP Text=Fine" );
    assertTrue( printed, printed.contains( "Project (2): Project states entries can only be created for non-passive projects" ) );

    perform( "new Project Project=STA Description=Sta ParentProject=Project/TOP ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024",
             "set Project/STA Active=Active" );
    printed = perform( "new State Project=//.:Default/Project/STA Text=Fine" );
    String state = RunningProgram.created( printed );
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n  ReportDate: " ) );
    // The state is listed in its project's States.
    assertTrue( line( "Project", "//.:Default/Project/STA" ).contains( "States=[" + state + "]" ) );
  }

  @Test
  public void aResourceIsBookedForAPeriodInOrder() throws Exception {
    // The first booking ends before it starts and is refused; the second is stored.
    String printed = perform( "new Resource Type=Beamer DateStart=01.03.2024 DateEnd=01.02.2024",
                              "new Resource Type=Beamer DateStart=01.03.2024 DateEnd=01.04.2024" );

    assertTrue( printed, printed.contains( "DateEnd (2): Dates of start and end of resource in wrong order" ) );
    assertTrue( printed, printed.contains( "created //.:Default/Resource/" ) );
  }

  @Test
  public void aModuleIsTheUsersAndTypedByItsDepth() throws Exception {
    String core = RunningProgram.created( perform( "new Module Name=Core" ) );
    String printed = perform( "new Module Name=Kernel ParentModule=" + core );

    // Kernel, one level below Core, gets Type 1 and the user as employee.
    assertTrue( printed, printed.contains( "  Type: 1\n  Employee: //.:Default/Employee/admin\n" ) );
    assertTrue( line( "Module", core ).contains( "Type=0" ) );
  }

  @Test
  public void aProjectIdeaOpensANewProjectWithWhatItHolds() throws Exception {
    // An empty idea, whose view is filled below.
    String idea = RunningProgram.created( perform( "new ProjectIdea" ) );

    // The fields are filled in the idea's view, then createProject opens a project view; the two
    // closes leave both views.
    String printed = perform( "show " + idea, "fill Name=Portal Description=relaunch Probability=70 ProjectEndDatePlanning=30.06.2024",
                              "press createProject", "close", "close" );
    // the idea's view offers its fields; the new project takes what they hold
    assertTrue( printed, printed.contains( "view ProjectIdea of " + idea + "\n  field Name = \n  field Description = \n" ) );
    // The new project's Description joins the idea's Name and Description; its Project key is left
    // empty.
    assertTrue( printed, printed.contains( "view Project\n  field Project = \n  field Description = Portal relaunch\n" ) );
    // Probability and the planned end pass from the idea to the project view.
    assertTrue( printed, printed.contains( "  field Probability = 70\n" ) && printed.contains( "  field ProjectEndDatePlanning = 30.06.2024\n" ) );
  }

  /** With the economic evaluation's customization a project chart's Period offers the sum of all periods, in a list of its own: the shared Period_NoDaily stays as it was. */
  @Test
  public void aProjectChartOffersTheTotalOfAllPeriodsWithoutChangingTheSharedPeriods() throws Exception {
    // A customization of type EconomicEvaluation named Default is stored in the server's
    // ConfigDatastore, which is what enables the total period.
    Document customization = program.server.getComponentOfType( ConfigDatastore.class ).createDocument( "EconomicEvaluation" );
    customization.addValue( "Name", new Value( "Default" ), true );
    customization.save( true );

    // The chart's Period field lists its choices while the chart is open.
    String printed = perform( "open ProjectChart Name=Totals", "choices Period", "close" );
    assertTrue( printed, printed.contains( "\"TotalPeriods\"" ) );
    // The shared collection of the session still lacks TotalPeriods, so the added choice lives
    // only in the chart's own list.
    assertFalse( program.session.getCollectionManager().getCollection( "Period_NoDaily" ).contains( new Value( "TotalPeriods" ) ) );
  }

}
