package de.norvovex.tracking.progress;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The progress tracker (the menu action Starter) asks for the projects,
 * then lists their processes with planned and tracked time; a state of completion entered there is
 * saved to the job.
 */
public class ProgressTrackerTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027",
      "set Project/WEB Active=Active",
      "new Occupation Occupation=Development HourlyPrice=100",
      "new Job Description=Coding Project=Project/WEB Occupation=Occupation/Development Employee=Employee/admin"
        + " BeginDatePlanning=01.03.2027 EndDatePlanning=30.04.2027 EstimatedTime=40",
      "set Project/WEB Jobs=[Job/1]" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void theProgressTrackerListsTheProjectsProcessesAndSavesAState() throws Exception {
    String dialog = program.perform( "action de.norvovex.tracking.progress.Starter" );
    assertTrue( dialog, dialog.contains( "field Projects = " ) && dialog.contains( "button OK \"OK\"" ) );
    String tracker = program.perform( "fill Projects=[Project/WEB]", "press OK" );
    assertTrue( tracker, tracker.contains( "label \"State of completion\"" ) );
    assertTrue( tracker, tracker.contains( "field PlannedTime_0 = 40" ) );
    assertTrue( tracker, tracker.contains( "field TrackedTime_0 = 0" ) );

    program.perform( "fill State_0=50", "press Save" );
    assertTrue( program.perform( "list Job" ).contains( "State=50" ) );
    // a second estimate of the day replaces the day's first
    program.perform( "fill State_0=20", "press Save" );
    assertTrue( program.perform( "list Job" ).contains( "State=20" ) );
    assertTrue( program.perform( "list TimeTracking" ).contains( "State=20  TimeToCompletion=40  Id=1\n1 TimeTracking document(s)" ) );
  }

}
