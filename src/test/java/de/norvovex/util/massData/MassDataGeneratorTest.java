/*
 * Drives the mass data generator action through one RunningProgram shared by both tests. The
 * program starts with the occupation Dev, which the generator's StandardOccupation field refers
 * to.
 */
package de.norvovex.util.massData;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Mass data generator (menu action MassDataGeneratorStarter): a project tree with jobs and, for
 * each job, a time tracking a day from the begin on.
 */
public class MassDataGeneratorTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The occupation must exist before the fill below names //.:Default/Occupation/Dev.
    program.perform( "new Occupation Occupation=Dev" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void aProjectWithJobsAndTimeTrackingsIsGenerated() throws Exception {
    String printed = program.perform( "action de.norvovex.util.massData.MassDataGeneratorStarter",
        "fill Begin=01.11.2026 End=30.11.2026 NumberTopProjects=1 ProjectDepth=1 NumberSubProjects=1"
          + " NumberProcessesInProject=1 NumberJobsInProcess=2 NumberTimeTrackings=3 StandardOccupation=//.:Default/Occupation/Dev",
        "press OK", "list Project", "list Job", "list TimeTracking" );
    // 2 jobs with 3 time trackings each make the 6.
    assertTrue( printed, printed.contains( "shown: Number time trackings created: 6" ) );
    assertTrue( printed, printed.contains( "view Project of //.:Default/Project/1" ) );
    assertTrue( printed, printed.contains( "1 Project document(s)" ) );
    assertTrue( printed, printed.contains( "2 Job document(s)" ) );
    assertTrue( printed, printed.contains( "6 TimeTracking document(s)" ) );
    // 01.11.2026 is a Sunday, and the time tracking listed here is dated the Monday after.
    assertTrue( printed, printed.contains( "TimeTracking/02.11.2026/1  Time=8" ) );
  }

  @Test
  public void anEmptyParameterStopsTheGenerator() throws Exception {
    // Only NumberTopProjects is given and StandardOccupation is left empty, so the generator must
    // refuse and report the empty fields.
    String printed = program.perform( "action de.norvovex.util.massData.MassDataGeneratorStarter",
        "fill NumberTopProjects=1 StandardOccupation=", "press OK" );
    assertTrue( printed, printed.contains( "shown: Please fill out every field" ) );
  }

}
