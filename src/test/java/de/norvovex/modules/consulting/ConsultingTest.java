package de.norvovex.modules.consulting;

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

import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;

/**
 * The Consulting module: where a firm runs it, the work of a job is costed by the assessable time of
 * its time trackings instead of the tracked time (JobPricing, read here through the project's billed
 * time report). The shipped folder runs without it, so the test adds it to the server as the host
 * adds a configured module.
 */
public class ConsultingTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    String printed = program.perform(
      "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=60",
      "set Employee/admin WorkTime=100 Status=Fixed",
      "new Project Project=P1 Description=\"Project One\" Active=Active ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-03-31",
      "new Job Description=Design Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting "
        + "BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=40",
      "new TimeTracking Job=1 Date=2024-01-10 Time=8 AssessableTime=6 Note=Workshop" );
    assertFalse( printed, printed.contains( "error:" ) );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** The project's row of the billed time report. */
  private static String projectRow() throws Exception {
    String printed = program.perform( "chart AssessmentChart PerformProjectBilledTime Inputdata=Project/P1 Start=2024-01-01 End=2024-12-31" );
    Matcher file = Pattern.compile( "\n  file (.*\\.html)" ).matcher( printed );
    assertTrue( printed, file.find() );
    String html = new String( Files.readAllBytes( new File( file.group( 1 ) ).toPath() ), StandardCharsets.UTF_8 )
      .replaceAll( "<[^>]+>", " " ).replaceAll( "\\s+", " " );
    Matcher row = Pattern.compile( "Project One [^A-Z]*" ).matcher( html );
    assertTrue( html, row.find() );
    return row.group().trim();
  }

  @Test
  public void withTheModuleTheWorkIsCostedByItsAssessableTime() throws Exception {
    // estimated, tracked and assessable hours; the cost of the 8 tracked hours at 60
    assertTrue( projectRow(), projectRow().matches( "Project One 40 8 6 .* 480 .*" ) );

    DocumentImpl config = new DocumentImpl( program.server, "Module" );
    config.addValue( "UseAssessableTime", new Value( true ), false );
    ConsultingModule module = new ConsultingModule( program.server, new DocumentBasedConsultingConfig( config ) );
    program.server.addModule( "Consulting", module );
    program.server.registerComponentInstance( module );

    // the 6 assessable hours at 60
    assertTrue( projectRow(), projectRow().matches( "Project One 40 8 6 .* 360 .*" ) );
  }

}
