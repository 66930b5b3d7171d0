package de.norvovex.projectWorkflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.infodesire.v20.workflow.eventlog.EventLog;

import de.norvovex.RunningProgram;

/**
 * A project's state change goes through the transitions of the project workflow configuration
 * (ProjectWorkflowManagerImpl with StandardProjectWorkflowConfig): the shipped transition
 * Activation lets a project become active and logs it; SampleClosing refuses to close a project
 * for which its condition (de.norvovex.conditions.SampleCondition: a "Sample..." project) holds.
 * A job estimated beyond its cleared estimate starts the workflow ResourceClearingConfirmation;
 * its approval clears the job's estimate and planning dates.
 * Each case runs in a program of its own: the licence allows one top project.
 */
public class ProjectWorkflowTest {

  private static String project( RunningProgram program, String description ) throws Exception {
    return RunningProgram.created( program.perform( "new Project Description=" + description
      + " ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027" ) );
  }

  @Test
  public void aProjectMovesThroughItsTransitions() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      String project = project( program, "Shop" );
      assertTrue( program.perform( "list Project" ).contains( "Active=Passive" ) );

      program.perform( "show " + project, "press ActivateAll" );
      assertTrue( program.perform( "list Project" ).contains( "Active=Active" ) );
      List<EventLog.Entry> log = program.server.getComponentOfType( EventLog.class ).getEntries();
      assertEquals( 1, log.size() );
      assertEquals( "Passive -> Active", log.get( 0 ).description );
      assertEquals( project, log.get( 0 ).link.toString() );

      // SampleClosing's condition does not hold for this project: closing is let through
      program.perform( "press Close" );
      assertTrue( program.perform( "list Project" ).contains( "Active=ClosedLive" ) );
    }
    finally {
      program.stop();
    }
  }

  @Test
  public void aTransitionWhoseConditionHoldsRefusesTheChange() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      String project = project( program, "SampleShop" );
      program.perform( "show " + project, "press ActivateAll", "press Close" );
      assertTrue( program.perform( "view" ).contains( "dialog: Cannot change project state, reason: Sample projects are not closed" ) );
      assertTrue( program.perform( "list Project" ).contains( "Active=Active" ) );
    }
    finally {
      program.stop();
    }
  }

  /** A job estimated beyond its cleared estimate asks for the clearing of its resources (the workflow ResourceClearingConfirmation). */
  @Test
  public void aJobsResourceClearingStartsItsWorkflow() throws Exception {
    RunningProgram program = new RunningProgram();
    try {
      String project = project( program, "Shop" );
      program.perform( "new Occupation Occupation=Development" );
      String job = RunningProgram.created( program.perform( "new Job Project=" + project + " Description=Design EstimatedTime=16 "
        + "Employee=Employee/admin Occupation=Occupation/Development BeginDatePlanning=01.03.2027 EndDatePlanning=31.03.2027" ) );
      String printed = program.perform( "show " + job, "press ResourceClearingWorkflowJob", "vote 1 yes" );
      assertTrue( printed, printed.contains( "workflow 1 ResourceClearingConfirmation: approved" ) );
      printed = program.perform( "list Job" );
      assertTrue( printed, printed.contains( "ClearedEstimatedTime=16" ) && printed.contains( "ClearedBeginDatePlanning=01.03.2027 00:00" )
        && printed.contains( "ClearedEndDatePlanning=31.03.2027 00:00" ) );
    }
    finally {
      program.stop();
    }
  }

}
