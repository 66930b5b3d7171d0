package de.norvovex.access;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Host;
import com.infodesire.v20.application.HostConsole;
import com.infodesire.v20.document.Value;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Access from the rights the program sets: admin (role Admin) makes a project and jobs (closed to
 * others by their templates); the second user jdoe (active while admin is not: the licence has one seat)
 * gets what the project's groups, the job owner rule and the refused console lines leave him.
 */
public class AccessTest {

  private static RunningProgram program;
  private static HostConsole jdoe;
  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // an installation whose jobs, like its projects, are closed to others
    program.server.getDatastore( "Default" ).getTemplateDatastore().getTemplate( "Job" )
      .setProperty( "AccessRights", Value.create( "0:0:0:5 5 2 0" ) );
    program.perform( "new Employee Employee=jdoe Name=Doe Login=jdoe Active=false",
      "set //.:Config/Projectile/Default JobOwnerAccess=3",
      "new Occupation Occupation=Consulting HourlyPrice=100",
      "new Project Project=P1 Description=One ProjectBeginDatePlanning=2026-01-01 ProjectEndDatePlanning=2026-12-31",
      "new Job Description=Mine Project=Project/P1 Employee=Employee/jdoe Occupation=Occupation/Consulting",
      "new Job Description=Other Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting",
      // one seat: jdoe works while admin is inactive
      "set Employee/admin Active=false", "set Employee/jdoe Active=true" );
    PrintStream out = new PrintStream( printed, true, "UTF-8" );
    jdoe = new HostConsole( Host.login( program.server, "jdoe", out ), out );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static String jdoe( String... lines ) throws Exception {
    printed.reset();
    for( String line : lines ) {
      jdoe.perform( line );
    }
    return printed.toString( "UTF-8" );
  }

  @Test
  public void theTeamReachesOnlyItsOwnJobAndReadsButNeitherChangesNorActivates() throws Exception {
    // jdoe's job puts him in P1's team
    String seen = jdoe( "list Project", "list Job", "set Job/1 Note=x", "set Job/2 Note=x", "set Project/P1 Description=Mine" );
    assertTrue( seen, seen.contains( "1 Project document(s)" ) && seen.contains( "1 Job document(s)" ) );
    assertTrue( seen, seen.contains( "changed //.:Default/Job/1" ) && seen.contains( "error: AccessException: No access to read Job" ) );
    assertTrue( seen, seen.contains( "error: AccessException: No access to change Project" ) );

    // the manager of a subproject may not activate it while he only reads its parent
    program.perform( "new Project Project=S1 Description=Sub ParentProject=Project/P1 ProjectBeginDatePlanning=2026-01-01 "
      + "ProjectEndDatePlanning=2026-12-31 ProjectManagers=[Employee/jdoe]" );
    seen = jdoe( "show Project/S1", "press ActivateAll", "view" );
    assertTrue( seen, seen.contains( "dialog: Insufficent rights to activate all neccessary projects" ) );
  }

  @Test
  public void anEmployeeChartListsJdoeAloneToHimAndEveryoneToAdmin() throws Exception {
    // jdoe reads his own Employee (its rights user), not admin's (no unit manager of admin's)
    String chart = "chart EmployeeChart PerformReportDeltaChart Inputdata=Employee/admin,Employee/jdoe Start=2026-01-01 End=2026-01-31";
    String mine = file( jdoe( chart ) ), all = file( program.perform( chart ) );
    assertTrue( mine + all, mine.contains( "<td>Doe</td>" ) && !mine.contains( "Administrator" ) && all.contains( "<td>Administrator</td>" ) );
  }

  private static String file( String printed ) throws Exception {
    return new String( Files.readAllBytes( Paths.get( printed.substring( printed.indexOf( "  file " ) + 7 ).trim() ) ), "UTF-8" );
  }

  @Test
  public void aRefusedTopProjectLeavesNoGroups() throws Exception {
    String refused = program.perform( "new Project Project=P2 Description=Two ProjectBeginDatePlanning=2026-01-01 ProjectEndDatePlanning=2026-12-31" );
    assertTrue( refused, refused.contains( "error: ApplicationException: Number of TopProjects" ) );
    assertNull( program.session.getAccessManager().getGroupByName( "P2_ProjectManagers" ) );
  }

}
