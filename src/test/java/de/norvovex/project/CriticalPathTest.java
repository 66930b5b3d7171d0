package de.norvovex.project;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The critical path of a project as its planning view computes it (projectPlanning.MainView,
 * evaluation 2: CriticalPathPlanImpl over the project's entities, shown as a table): earliest and
 * latest begin and end of each job and its free and total buffer in working days.
 */
public class CriticalPathTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // the user works full days (8 hours, 5 days a week in the branch's calendar)
    program.perform( "set Employee/admin WorkTime=100 MaxCapability=100",
                     "new Occupation Occupation=Development HourlyPrice=100",
                     "new Project Project=SHOP Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024" );
    for( String job : new String[] { "Design EstimatedTime=16", "Build EstimatedTime=8", "Test EstimatedTime=24" } ) {
      program.perform( "new Job Project=Project/SHOP Occupation=Occupation/Development Description=" + job );
    }
    // Design, Build and Test one after the other
    program.perform( "new ProjectTiming JobA=Job/1 JobB=Job/2",
                     "new ProjectTiming JobA=Job/2 JobB=Job/3" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** The rows of the chart file the view shows, one a line, cells between bars. */
  private static String chart( String printed ) throws Exception {
    int at = printed.indexOf( "  file " );
    assertTrue( printed, at >= 0 );
    File file = new File( printed.substring( at + "  file ".length(), printed.indexOf( '\n', at ) ) );
    String html = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    return html.replace( "</tr>", "\n" ).replaceAll( "<[^>]*>", "|" ).replaceAll( "[ |]*\\|[ |]*", "|" );
  }

  /** Whether the job's row ends with the free and total buffer given. */
  private static boolean buffers( String chart, String job, String buffers ) {
    for( String row : chart.split( "\n" ) ) {
      if( row.startsWith( "|" + job + "|" ) ) {
        return row.endsWith( "|" + buffers + "|" );
      }
    }
    return false;
  }

  /** Opens the project's planning, asks for the critical path and runs it for the period (Start and End filled). */
  private static String criticalPath( String... period ) throws Exception {
    String printed = program.perform( "show Project/SHOP", "press ProjectPlanning", "fill ProjectPlanningEvaluationAction=2" );
    // the period asked for is the project's
    assertTrue( printed, printed.contains( "view ProjectChart \"Input\"\n" ) );
    assertTrue( printed, printed.contains( "  field Start = 03.06.2024" ) && printed.contains( "  field End = 28.06.2024" ) );
    for( String field : period ) {
      program.perform( "fill " + field );
    }
    return chart( program.perform( "press StartChart_2" ) );
  }

  @Test
  public void theCriticalPathGivesEachJobItsEarliestAndLatestDaysAndItsBuffer() throws Exception {
    String chart = criticalPath();

    // Job, Project, earliest begin and end, latest begin and end, (planned begin and end), free and total buffer
    assertTrue( chart, chart.contains( "|Design|Shop|03.06.2024|04.06.2024|21.06.2024|24.06.2024|" ) );
    assertTrue( chart, chart.contains( "|Build|Shop|05.06.2024|05.06.2024|25.06.2024|25.06.2024|" ) );
    assertTrue( chart, chart.contains( "|Test|Shop|06.06.2024|10.06.2024|26.06.2024|28.06.2024|" ) );
    // 20 working days for a chain of 6: each job may slip 14 days, none without moving the next
    assertTrue( chart, buffers( chart, "Design", "0|14" ) );
    assertTrue( chart, buffers( chart, "Test", "0|14" ) );
  }

  @Test
  public void withTheEndAtTheChainsEndEveryJobIsCritical() throws Exception {
    String chart = criticalPath( "End=10.06.2024" );

    assertTrue( chart, chart.contains( "|Design|Shop|03.06.2024|04.06.2024|03.06.2024|04.06.2024|" ) );
    assertTrue( chart, chart.contains( "|Test|Shop|06.06.2024|10.06.2024|06.06.2024|10.06.2024|" ) );
    assertTrue( chart, buffers( chart, "Build", "0|0" ) );
  }

  @Test
  public void aFixedJobMayBeginNeitherEarlierNorLater() throws Exception {
    // without hours and ending before the chain does, it leaves the other jobs' figures as they are
    program.perform( "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Review Fixed=true"
                     + " BeginDatePlanning=04.06.2024 EndDatePlanning=05.06.2024" );
    String chart = criticalPath();

    assertTrue( chart, chart.contains( "|Review|Shop|04.06.2024|05.06.2024|04.06.2024|05.06.2024|" ) );
  }

  @Test
  public void theCriticalPathNeedsBeginAndEnd() throws Exception {
    String printed = program.perform( "show Project/SHOP", "press ProjectPlanning", "fill ProjectPlanningEvaluationAction=2", "fill End=", "press StartChart_2", "view" );

    assertTrue( printed, printed.contains( "view ProjectChart \"Input\"\n" ) );
    assertTrue( printed, printed.contains( "  dialog: Begin and end have to be set for critical path analysis" ) );
  }

}
