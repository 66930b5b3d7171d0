/*
 * Checks event mails by driving one shared program, occupation and project through console
 * commands and reading the outbox after each step. Outbox.take returns the mails sent since its
 * last call. The mails helper filters that result by subject, so each call sees only mails raised
 * since the previous one. Both tests change the same project's team and state, so the team test
 * first resets the team and empties the outbox to begin from a known point.
 */
package de.norvovex.timedAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.Outbox;
import de.norvovex.RunningProgram;

/**
 * The reminders the program raises as events on projects and jobs (ProjectileTimedActionPlugins:
 * job activated by TimedAction2's plug-in, a new team member by its own): the recipients get a mail
 * when a project made on the console becomes active, gets a job or a new team member.
 */
public class ProjectEventReminderTest {

  private static RunningProgram program;
  private static String occupation;
  private static String project;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    occupation = RunningProgram.created( program.perform( "new Occupation Description=Development HourlyPrice=100" ) );
    // The project starts Open with an empty team, so creating it raises neither a job nor a
    // team-member mail.
    project = RunningProgram.created( program.perform( "new Project Description=Alpha Active=Open ProjectTeam=[]"
      + " ProjectBeginDatePlanning=01.12.2026 ProjectEndDatePlanning=31.12.2026" ) );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** The mails with that subject sent since the last call. */
  private static List<String> mails( String subject ) throws Exception {
    List<String> found = new ArrayList<String>();
    for( String mail : Outbox.take( program ) ) {
      if( mail.startsWith( subject + " | " ) ) {
        found.add( mail );
      }
    }
    return found;
  }

  @Test
  public void theTeamIsMailedTheirJobsWhenTheProjectIsActivatedAndAJobAddedLater() throws Exception {
    String job = RunningProgram.created( program.perform(
      "new Job Project=" + project + " Description=Design EstimatedTime=16 Employee=Employee/admin Occupation=" + occupation ) );
    program.perform( "set " + project + " ProjectTeam=[Employee/admin] Jobs=[" + job + "]" );
    // While the project is still Open, adding the job and the team sends no "Job Activated" mail.
    assertEquals( 0, mails( "Job Activated" ).size() );

    // Activation mails admin about the job already on the project; the subject is "project: job",
    // and the pattern's (?s) lets .* run across the body's line breaks.
    program.perform( "set " + project + " Active=Active" );
    List<String> mails = mails( "Job Activated" );
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).matches( "(?s)Job Activated \\| \\[admin@localhost\\] \\| Alpha: Design\n"
      + "Since the following Project was activated.*<li>Design: 16 Hours From 01.12.2026 Till 31.12.2026.*" ) );

    // A job added to a project that is already active raises its own mail, with the job alone as
    // subject and only that job in the body.
    program.perform( "new Job Project=" + project + " Description=Build EstimatedTime=8 Employee=Employee/admin Occupation=" + occupation );
    mails = mails( "Job Activated" );
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).matches( "(?s)Job Activated \\| \\[admin@localhost\\] \\| Build\n"
      + "The following job has been added to your schedule:.*Build: 8 Hours.*" ) );
  }

  @Test
  public void aNewTeamMemberIsMailedAndNoOneWhenTheTeamOnlyShrinks() throws Exception {
    // Empties the team and discards the resulting mails, so adding admin back counts as a new
    // member whatever the other test left behind.
    program.perform( "set " + project + " ProjectTeam=[]" );
    Outbox.take( program );
    program.perform( "set " + project + " ProjectTeam=[Employee/admin]" );
    List<String> mails = mails( "New Project Team Member" );
    assertEquals( mails.toString(), 1, mails.size() );
    assertEquals( "New Project Team Member | [admin@localhost] | Alpha\nYou have been added to the team of project Alpha", mails.get( 0 ) );

    // Removing the only member just shrinks the team, so no "New Project Team Member" mail
    // follows.
    program.perform( "set " + project + " ProjectTeam=[]" );
    assertEquals( 0, mails( "New Project Team Member" ).size() );
  }

}
