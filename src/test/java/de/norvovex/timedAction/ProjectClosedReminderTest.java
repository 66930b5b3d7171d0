/*
 * Drives the running program through console commands. It creates an active project with admin on
 * its team, empties the outbox, and closes the project through its view. It then checks the stored
 * state and the one mail that follows. One program serves the class: it is started before the test
 * and stopped after it.
 */
package de.norvovex.timedAction;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.Outbox;
import de.norvovex.RunningProgram;

/**
 * A project closed in its view (the listener's close) raises the event "Project Closed"; its team
 * gets a mail (ProjectileTimedActionPlugins).
 */
public class ProjectClosedReminderTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  @Test
  public void theTeamIsMailedWhenTheProjectIsClosed() throws Exception {
    String project = RunningProgram.created( program.perform( "new Project Description=Alpha Active=Active ProjectTeam=[Employee/admin]"
      + " ProjectBeginDatePlanning=01.12.2026 ProjectEndDatePlanning=31.12.2026" ) );
    // Drops the mails raised while the project was made, so the next take holds only mails caused
    // by the close.
    Outbox.take( program );
    program.perform( "show " + project, "press close" );
    assertEquals( true, program.perform( "show " + project ).contains( "Active = ClosedLive" ) );
    List<String> mails = Outbox.take( program );
    // Comparing the whole list's text also proves there is exactly one mail; subject, recipients
    // and body are joined by " | ".
    assertEquals( "[Project Closed | [admin@localhost] | Alpha\nProject Alpha has been closed]", mails.toString() );
  }

}
