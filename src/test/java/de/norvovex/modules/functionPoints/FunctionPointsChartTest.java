/*
 * Builds one project with two function points and three jobs, then drives the project and FP views
 * through the console. Checks come from the printed output or from the HTML file the output names.
 * Setup runs once for the class, so every test sees the same project P1 and its jobs. Tests that
 * add time trackings or jobs delete them again, so the counts and sums the other tests expect stay
 * as set up.
 */
package de.norvovex.modules.functionPoints;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Function points: the FPs listener computes each function's Mark II value from its counts; the
 * project view's command calculateFunctionPoints sums them per project (FunctionPointUtils): all,
 * those of closed jobs, and the open jobs' share by their state.
 */
public class FunctionPointsChartTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // F1's job is closed, F2's job is open at state 50, and Support has no FP. The chart and
    // search tests rely on exactly this mix.
    String printed = program.perform(
      "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=60",
      "set Employee/admin WorkTime=100 Status=Fixed",
      "new Project Project=P1 Description=\"Project One\" Active=Active ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-03-31",
      // 2 FTRs, 5 incoming and 3 outgoing elements: 5.07; 1 FTR and 10 incoming: 5.40
      "new FPs FP=F1 Description=Orders Category=T NumberFTRs=2 InDETs=5 OutDETs=3",
      "new FPs FP=F2 Description=Invoices Category=T NumberFTRs=1 InDETs=10",
      "new Job Description=Orders Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting "
        + "BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=40 FP=FPs/F1 Closed=2024-02-01",
      "new Job Description=Invoices Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting "
        + "BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=40 FP=FPs/F2 State=50",
      "new Job Description=Support Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting "
        + "BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=10" );
    // The console reports a failed command as printed text, so setup stops here rather than in a
    // later assertion.
    assertFalse( printed, printed.contains( "error:" ) );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void theProjectRowSumsTheMarkIIValuesOfItsJobs() throws Exception {
    String printed = program.perform(
      "show Project/P1",
      "press calculateFunctionPoints" );
    assertFalse( printed, printed.contains( "error:" ) );
    Matcher file = Pattern.compile( "\n  file (.*FunctionPointSum\\.html)" ).matcher( printed );
    assertTrue( printed, file.find() );
    // Removing tags and collapsing whitespace turns the table row into one line of space-separated
    // cells. The sums: 10.47 is 5.07 plus 5.40, 2.7 is half of 5.40 by State 50, and 7.77 is 5.07
    // plus 2.7.
    String html = new String( Files.readAllBytes( new File( file.group( 1 ) ).toPath() ), StandardCharsets.UTF_8 )
      .replaceAll( "<[^>]+>", " " ).replaceAll( "\\s+", " " );
    // MKII, completed (the closed job), estimated (half of the open one), total
    assertTrue( html, html.contains( "Project One 10.47 5.07 2.7 7.77" ) );
  }

  @Test
  public void theJobSearchListsTheJobsMeetingAnyTickedCriterion() throws Exception {
    // Only WithoutFP and Closed stay ticked. Orders qualifies as closed and Support as having no
    // FP, while Invoices has an FP and is open, so it meets neither criterion.
    String printed = program.perform( "show Project/P1", "press findJobsFP",
      "fill Visible=false Invisible=false Started=false NotStarted=false NotClosed=false NotObsolete=false WithSupportFP=false "
        + "WithFP=false WithoutFP=true Closed=true",
      "press Start" );
    assertFalse( printed, printed.contains( "error:" ) );
    // Cutting at the last printed View restricts the checks to the result list shown after Start.
    String found = printed.substring( printed.lastIndexOf( "view View" ) );
    assertTrue( found, found.contains( "Description=Orders" ) );
    assertTrue( found, found.contains( "Description=Support" ) );
    assertFalse( found, found.contains( "Description=Invoices" ) );
  }

  @Test
  public void theJobSearchSinceADateListsTheJobsTrackedOnOrAfterIt() throws Exception {
    // Job 1 is tracked on 2024-01-10, before the cut-off 2024-02-01, and Job 3 on 2024-03-01,
    // after it. The assertions expect Support listed and Orders not.
    String before = RunningProgram.created( program.perform( "new TimeTracking Job=1 Date=2024-01-10 Time=2" ) );
    String after = RunningProgram.created( program.perform( "new TimeTracking Job=3 Date=2024-03-01 Time=2" ) );
    // The trackings are removed even when an assertion fails, because the class's tests share one
    // program.
    try {
      String printed = program.perform( "show Project/P1", "press findJobsFP",
        "fill Visible=false Invisible=false Started=false NotStarted=false NotClosed=false NotObsolete=false WithSupportFP=false "
          + "WithFP=false WithoutFP=false InProgressSince=2024-02-01",
        "press Start" );
      String found = printed.substring( printed.lastIndexOf( "view View" ) );
      assertTrue( found, found.contains( "Description=Support" ) );
      assertFalse( found, found.contains( "Description=Orders" ) );
    }
    finally {
      // the chart test sums the jobs' times
      program.perform( "delete " + before, "delete " + after );
    }
  }

  @Test
  public void onlyARootFPSynchronizesTheJobsOfItsSubFPs() throws Exception {
    // S is a sub FP of R, and R names P1 as a needed project. Pressing SynchronizeJobs on S is
    // refused, while pressing it on R creates the job for S.
    String printed = program.perform( "set Project/P1 DefaultOccupation=Occupation/Consulting JobPrefix=FP- HoursPerFP=2.5",
      "new FPs FP=R Description=Shop Category=N NeededProjects=[Project/P1]",
      "new FPs FP=S Description=Cart Category=T ParentFP=FPs/R NumberFTRs=1 InDETs=10",
      "show FPs/S", "press SynchronizeJobs", "show FPs/R", "press SynchronizeJobs", "close", "close", "list Job" );
    assertTrue( printed, printed.contains( "dialog: Action may only be performed in root document" ) );
    assertFalse( printed, printed.contains( "error:" ) );
    // the sub FP's job on the needed project: the prefix and its description, HoursPerFP (2.5) times its Mark II value (5.40253)
    Matcher job = Pattern.compile( "\n(\\S+)  Description=FP-Cart  .*  EstimatedTime=13.506325  " ).matcher( printed );
    // The first group captures the new job's link so it can be deleted afterwards.
    assertTrue( printed, job.find() );
    // the other tests count the project's jobs
    program.perform( "delete " + job.group( 1 ) );
  }

}
