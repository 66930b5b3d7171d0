/*
 * Builds one project with a single 40-hour job from January to March 2024 and two time trackings,
 * then runs the earned value chart in two ways. One way uses text commands that press PerformNow
 * and print the paths of the HTML and JPEG files written. The other calls
 * ActionListener_EarnedValue directly on a document view and reads the messages it leaves. One
 * program is started before all tests and stopped after them, so every test shares the project and
 * its trackings.
 */
package de.norvovex.modules.earnedValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.RunningProgram;
import de.norvovex.views.ActionListener_EarnedValue;

/**
 * The earned value analysis (chart EarnedValue EVA, module EarnedValue): a project of one job
 * planned at 40 hours over three months, 8 hours tracked in January and 4 in February; the report
 * splits the plan by working days, earns value by the job's progress and draws the two JPEG charts.
 */
public class EarnedValueChartTest {

  /**
   * Shared by every test, so the project and trackings created in start are seen by all of them.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The output of all commands comes back as one string, so any error: fails the setup at once;
    // the job is also linked into the project's Jobs field, beside its own Project link.
    String printed = program.perform(
      "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=60",
      "new Project Project=P1 Description=\"Project One\" Active=Active ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-03-31",
      "new Job Description=Design Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=40",
      "set Project/P1 Jobs=Job/1",
      "new TimeTracking Job=1 Date=2024-01-10 Time=8 Note=Workshop",
      "new TimeTracking Job=1 Date=2024-02-05 Time=4 Note=Review" );
    assertFalse( printed, printed.contains( "error:" ) );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void plannedTrackedAndEarnedValuePerMonthWithTheirCharts() throws Exception {
    // the parameter view offers the module's choices, its defaults (monthly, by subprojects, from the jobs) run the chart
    String printed = program.perform( "new EarnedValue Inputdata=Project/P1 IncludeParentProject=true ChartAction=EVA", "show EarnedValue/1",
      "choices Intervals", "choices ChartAction", "press PerformNow" );
    // Each choices command prints its options quoted and indented on lines of their own; this
    // checks the Intervals options followed by the ChartAction one.
    assertTrue( printed, printed.contains( "  \"WEEKLY\"\n  \"MONTHLY\"\n  \"QUARTERLY\"\n  \"EVA\"\n" ) );
    // Each written file is printed as a line "  file <path>"; group 1 is the path and group 2 its
    // extension, which tells the charts from the report.
    Matcher files = Pattern.compile( "\n  file (.*\\.(html|jpg))" ).matcher( printed );
    String html = null;
    int images = 0;
    while( files.find() ) {
      File file = new File( files.group( 1 ) );
      assertTrue( file + " is empty", file.length() > 0 );
      if( files.group( 2 ).equals( "jpg" ) ) {
        images++;
      }
      else {
        // Tags become spaces and runs of whitespace collapse to one, so each table row reads as
        // one space-separated line.
        html = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ).replaceAll( "<[^>]+>", " " ).replaceAll( "\\s+", " " );
      }
    }
    assertTrue( printed, html != null && images == 2 );
    // Cumulative plan per month: 40 hours split over 65 weekdays (23, 21, 21), so January is 40 ×
    // 23 / 65 = 14.15 and February 40 × 44 / 65 = 27.08.
    assertTrue( html, html.contains( "Planned BCWS 14.15 27.08 40.00" ) );
    // Cumulative tracking: 8 in January, 8 + 4 = 12 in February, and still 12 in March with no
    // tracking.
    assertTrue( html, html.contains( "Tracked ACWP 8.00 12.00 12.00" ) );
    assertTrue( html, html.contains( "Earned Value BCWP 8.00 12.00 12.00" ) );
    // Earned minus planned: 8 − 14.15 = −6.15, 12 − 27.08 = −15.08, 12 − 40 = −28.
    assertTrue( html, html.contains( "BCWP - BCWS -6.15 -15.08 -28.00" ) );
  }

  /** An end on the first of a month ends February's interval there: no empty interval follows it. */
  @Test
  public void anEndOnTheFirstOfAMonthAddsNoEmptyInterval() throws Exception {
    String printed = program.perform( "open EarnedValue Inputdata=Project/P1 IncludeParentProject=true ChartAction=EVA Start=2024-01-01 End=2024-03-01",
      "press PerformNow" );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)" ).matcher( printed );
    assertTrue( printed, file.find() );
    String html = new String( Files.readAllBytes( new File( file.group( 1 ) ).toPath() ), StandardCharsets.UTF_8 ).replaceAll( "<[^>]+>", " " ).replaceAll( "\\s+", " " );
    // A non-digit right after February's 12.00 means no third monthly value follows.
    assertTrue( html, html.matches( ".*Tracked ACWP 8\\.00 12\\.00 [^\\d].*" ) );
  }

  /** The view's EVA command checks the parameters before the chart: what it refuses and why. */
  private static String refused( String intervals, String grouping, String showTarget ) throws Exception {
    // Builds the parameter document by hand, with Inputdata as a collection holding one link to
    // the project. It then runs the listener on a document view, so its refusals land in the
    // view's messages, joined here by semicolons.
    Document parameters = program.session.createDocument( "EarnedValue" );
    Collection projects = new Collection();
    projects.add( new Value( new DocumentLink( "//.:Default/Project/P1" ) ) );
    parameters.setValue( "Inputdata", new Value( projects ) );
    parameters.setValue( "Intervals", new Value( intervals ) );
    parameters.setValue( "Grouping", new Value( grouping ) );
    parameters.setValue( "ProgressCalculation", new Value( "PROGRESS_FROM_JOB" ) );
    parameters.setValue( "ShowTarget", new Value( showTarget ) );
    View view = View.createDocumentView( program.session, parameters );
    new ActionListener_EarnedValue().actionPerformed( new ActionEvent( view, 0, "EVA" ) );
    return String.join( "; ", view.getMessages() );
  }

  @Test
  public void theViewRefusesMissingChoicesAndATargetWithoutSubProjectGrouping() throws Exception {
    // A blank Intervals counts as no choice.
    assertEquals( "Error: Chart: Please select intervals", refused( " ", "GROUP_SUB_PROJECTS", null ) );
    assertEquals( "Error: Chart: When target times shall be displayed the grouping must be set to GROUP_SUB_PROJECTS",
      refused( "MONTHLY", "GROUP_JOB_EMPLOYEE", "first" ) );
  }

  /** No target series (an empty ShowTarget, as the chart reads it): any grouping is taken. */
  @Test
  public void withoutATargetAnyGroupingIsTaken() throws Exception {
    Document parameters = program.session.createDocument( "EarnedValue" );
    Collection projects = new Collection();
    projects.add( new Value( new DocumentLink( "//.:Default/Project/P1" ) ) );
    parameters.setValue( "Inputdata", new Value( projects ) );
    parameters.setValue( "ChartAction", new Value( "EVA" ) );
    parameters.setValue( "Grouping", new Value( "GROUP_JOB_EMPLOYEE" ) );
    // The test expects no message even though Intervals is left unset here.
    parameters.setValue( "ShowTarget", new Value( "" ) );
    View view = View.createDocumentView( program.session, parameters );
    new ActionListener_EarnedValue().actionPerformed( new ActionEvent( view, 0, "EVA" ) );
    assertEquals( "", String.join( "; ", view.getMessages() ) );
  }

}
