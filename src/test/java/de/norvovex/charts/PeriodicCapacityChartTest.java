package de.norvovex.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

/**
 * The capacity chart's planned project time (PeriodicCapacityChart), in a program of its own: the
 * licence allows one top project, and only time planned from today on counts. A job of 24 hours
 * is planned over its dates as the forward plan starts it: 8 hours on each of Thursday 30 and
 * Friday 31 March and Monday 3 April 2090.
 */
public class PeriodicCapacityChartTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.03.2090 ProjectEndDatePlanning=30.04.2090",
                     "new Job Project=Project/WEB Description=Build Employee=Employee/admin EstimatedTime=24 BeginDatePlanning=30.03.2090 EndDatePlanning=03.04.2090" );
    Job job = (Job) new DocumentEntityFactory( program.session.getDefaultDatastore() ).find( new EntityAddress( EntityType.JOB, "1" ) );
    job.setPlannedTime( job.getEstimatedTime() );
    job.save();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static String administrator( String parameters ) throws Exception {
    String printed = program.perform( "chart CapacityChart PerformPeriodicCapacityChart Inputdata=Employee/admin " + parameters );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    return ChartsTest.row( ChartsTest.rows( new File( file.group( 1 ) ) ), "Administrator" );
  }

  @Test
  public void eachPeriodCountsThePlannedTimeOfItsLastDay() throws Exception {
    // March 16 hours of 23 working days, April 8 hours of 20
    assertEquals( "Administrator|2|23|8.7|-8.7|1|20|5|-5", administrator( "Start=01.03.2090 End=30.04.2090 Period=Monthly" ) );
    // the daily columns from 1 March: the last, 31 March, one person day planned of one
    String daily = administrator( "Start=01.03.2090 End=01.04.2090 Period=Daily" );
    assertTrue( daily, daily.endsWith( "|1|1|100|-100" ) );
  }

  @Test
  public void aRangeAfterTodaySplitIntoPastAndFutureIsChartedAsTheFuture() throws Exception {
    // the future report alone, with the planned time of the undivided chart
    assertEquals( "Administrator|2|23|8.7|-8.7|1|20|5|-5", administrator( "Start=01.03.2090 End=30.04.2090 Period=Monthly SeparatePastFuture=true" ) );
  }

  @Test
  public void todaysDailyColumnCountsTheTimePlannedForToday() throws Exception {
    DateTimeFormatter format = DateTimeFormatter.ofPattern( "dd.MM.yyyy" );
    String today = LocalDate.now().format( format );
    program.perform( "set Project/WEB ProjectBeginDatePlanning=" + today, "new Job Project=Project/WEB Description=Call"
                     + " Employee=Employee/admin EstimatedTime=8 BeginDatePlanning=" + today + " EndDatePlanning=" + today );
    // a daily chart begins at the 1st of Start's month; the last column, today's, one person day planned
    String[] daily = administrator( "Start=" + today + " End=" + LocalDate.now().plusDays( 1 ).format( format ) + " Period=Daily" ).split( "\\|" );
    assertEquals( "1", daily[ daily.length - 4 ] );
  }

  @Test
  public void theDetailedCapacityChartsShowTheImageTheyDrew() throws Exception {
    for ( String chart : new String[] { "Project", "Employee Inputdata=Employee/admin" } ) {
    String printed = program.perform( "chart CapacityChart PerformDetailedCapacityChart_" + chart + " Start=01.03.2090 End=30.04.2090 Period=Monthly WithImage=true" );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    String html = new String( Files.readAllBytes( new File( file.group( 1 ) ).toPath() ), StandardCharsets.UTF_8 );
    Matcher image = Pattern.compile( "<img src=\"([^\"]*\\.jpg)\">" ).matcher( html );
    assertTrue( html, image.find() );
    // the image the page names is the chart's drawn one, shown beside the page
    Matcher shown = Pattern.compile( "\n  file (.*/" + Pattern.quote( image.group( 1 ) ) + ")\n" ).matcher( printed );
    assertTrue( printed, shown.find() && new File( shown.group( 1 ) ).length() > 0 );
    }
  }

}
