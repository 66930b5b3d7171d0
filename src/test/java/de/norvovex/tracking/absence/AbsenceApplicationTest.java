/*
 * Runs absence applications through the intro's holiday starter on one shared program. It then
 * reads the WorkingTime bookings and the workflow registry to check each outcome. Each test picks
 * its own week, a different number of weeks ahead or back, so their bookings fall on different
 * days. The workflow to vote on is the one with the highest id, read right after the action that
 * started it. Votes and extra actions go through the console's "vote" command. One test also
 * switches the past-application setting and removes a right on the session, which stay changed for
 * later tests.
 */
package de.norvovex.tracking.absence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;

import de.norvovex.RunningProgram;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.access.ProjectileWorkflowAcl;

/**
 * An absence application made in the absence application view (opened by the intro's
 * HolidayApplicationStarter) starts its workflow, which books the days as applied for; the vote
 * decides. The voter sees the applied-for holidays through the ballot's extra action.
 */
public class AbsenceApplicationTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // a full-time employee: 8 hours on each working day of the calendar
    program.perform( "set Employee/admin WorkTime=100" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** Monday to Friday of a week at least the given weeks ahead. */
  private static DateTime[] week( int weeksAhead ) {
    DateTime monday = new DateTime();
    monday.setMidnight( false );
    monday.add( Calendar.DAY_OF_MONTH, 7 * weeksAhead );
    while( monday.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) {
      monday.add( Calendar.DAY_OF_MONTH, 1 );
    }
    DateTime friday = new DateTime( monday );
    friday.add( Calendar.DAY_OF_MONTH, 4 );
    return new DateTime[] { monday, friday };
  }

  /**
   * Opens the view, fills the dates and a comment, applies, prints the view and confirms with Yes.
   * It returns all printed output, including the confirmation dialog.
   */
  private String apply( DateTime[] week ) throws Exception {
    return program.perform( "action de.norvovex.util.intro.HolidayApplicationStarter",
      "fill ApplyFrom=" + week[0].getDateString() + " ApplyTo=" + week[1].getDateString() + " Comment=Holiday",
      "press ApplyForAbsence", "view", "press Yes" );
  }

  /** The number of the workflow started last (the console's log names it). */
  private static long lastWorkflow() {
    // Starting at zero, it returns 0 when no workflow exists; otherwise it returns the largest id
    // in the registry.
    long id = 0;
    for( WorkflowRegistry.Instance instance : program.session.getComponentOfType( WorkflowRegistry.class ).getInstances() ) {
      id = Math.max( id, instance.getId() );
    }
    return id;
  }

  @Test
  public void anApplicationGoesToItsWorkflowAndIsApprovedByTheVote() throws Exception {
    DateTime[] week = week( 3 );
    String applied = apply( week );
    assertTrue( applied, applied.contains( "dialog: Please confirm application for Holyday: "
      + week[0].getDateString() + " - " + week[1].getDateString() ) );
    String booked = program.perform( "list WorkingTime" );
    DateTime day = new DateTime( week[0] );
    // Each of the five days from Monday to Friday is booked as AppliedForHoliday with 8 hours.
    for( int i = 0; i < 5; i++, day.add( Calendar.DAY_OF_MONTH, 1 ) ) {
      assertTrue( booked, booked.contains( "Date=" + day.getDateString() + "  Presence=AppliedForHoliday  Duration=8" ) );
    }

    long workflow = lastWorkflow();
    // A yes vote approves, and the days turn into Holyday; the first and last day are checked.
    String vote = program.perform( "vote " + workflow + " yes" );
    assertTrue( vote, vote.contains( "workflow " + workflow + " AbsenceApplication: approved" ) );
    String approved = program.perform( "list WorkingTime" );
    assertTrue( approved, approved.contains( "Date=" + week[0].getDateString() + "  Presence=Holyday  Duration=8" ) );
    assertTrue( approved, approved.contains( "Date=" + week[1].getDateString() + "  Presence=Holyday  Duration=8" ) );
  }

  @Test
  public void aRejectedApplicationLeavesTheDaysDenied() throws Exception {
    DateTime[] week = week( 6 );
    apply( week );
    long workflow = lastWorkflow();
    String vote = program.perform( "vote " + workflow + " no" );
    // A no vote rejects; the week is left DeniedHoliday and never Holyday.
    assertTrue( vote, vote.contains( "workflow " + workflow + " AbsenceApplication: rejected" ) );
    String denied = program.perform( "list WorkingTime" );
    assertTrue( denied, denied.contains( "Date=" + week[0].getDateString() + "  Presence=DeniedHoliday" ) );
    assertTrue( denied, !denied.contains( "Date=" + week[0].getDateString() + "  Presence=Holyday" ) );
  }

  @Test
  public void theVoterSeesTheAppliedForHolidaysThroughTheBallotsExtraAction() throws Exception {
    apply( week( 12 ) );
    long workflow = lastWorkflow();
    // Without a choice, the vote command lists the ballot's extra actions.
    String actions = program.perform( "vote " + workflow );
    assertTrue( actions, actions.contains( "  action RemainingHoliday \"Rest Holidays\"\n1 extra action(s) of workflow " + workflow ) );
    String shown = program.perform( "vote " + workflow + " \"Rest Holidays\"" );
    assertTrue( shown, shown.contains( "shown: Rest Holidays: 0.00 DAYS\n\nApplied-for Holidays: 5.00 DAYS" ) );
  }

  @Test
  public void anApplicationInThePastAndARemovalGoToTheirOwnWorkflows() throws Exception {
    // the project workflow configuration's AbsenceApplicationInPast on; the user may not remove directly
    program.session.getComponentOfType( ProjectWorkflowConfig.class ).setAbsenceApplicationInPast( true );
    program.session.getAcl().set( ProjectileWorkflowAcl.REMOVE_HOLIDAY, (byte) 0 );
    // Ten weeks back puts the whole week in the past, so with the setting on, the application goes
    // to AbsenceApplicationPast.
    DateTime[] week = week( -10 );
    apply( week );
    String vote = program.perform( "vote " + lastWorkflow() + " yes" );
    assertTrue( vote, vote.contains( " AbsenceApplicationPast: approved" ) );

    program.perform( "action de.norvovex.util.intro.HolidayApplicationStarter",
      "fill RemoveFrom=" + week[0].getDateString() + " RemoveTo=" + week[1].getDateString(), "press RemoveAbsence", "press Yes" );
    // The removal starts its own workflow; only after it is approved do the week's bookings
    // disappear.
    vote = program.perform( "vote " + lastWorkflow() + " yes" );
    assertTrue( vote, vote.contains( " AbsenceRemovalApplication: approved" ) );
    assertTrue( !program.perform( "list WorkingTime" ).contains( "Date=" + week[0].getDateString() ) );
  }

  @Test
  public void anApplicationForAnotherEmployeeRunsAsHisUserAndIsNotBookedOnTheCaller() throws Exception {
    // a second (inactive) employee with a login: the licence's one seat is admin's
    program.perform( "new Employee Employee=jdoe Login=jdoe Name=Doe WorkTime=100" );
    DateTime[] week = week( 15 );
    program.perform( "action de.norvovex.util.intro.HolidayApplicationStarter",
      "fill Employee=Employee/jdoe ApplyFrom=" + week[0].getDateString() + " ApplyTo=" + week[1].getDateString(),
      "press ApplyForAbsence", "press Yes" );
    WorkflowRegistry registry = program.session.getComponentOfType( WorkflowRegistry.class );
    // The workflow's initiator is jdoe, not admin, who ran the commands.
    assertEquals( "jdoe", registry.getInstance( lastWorkflow() ).getInitiator().toString() );
    assertTrue( !program.perform( "list WorkingTime" ).contains( "Date=" + week[0].getDateString() ) );
  }

  @Test
  public void anApplicationEndingBeforeItStartsIsRefused() throws Exception {
    DateTime[] week = week( 9 );
    long before = lastWorkflow();
    // Friday is passed as the start and Monday as the end.
    String refused = apply( new DateTime[] { week[1], week[0] } );
    assertTrue( refused, refused.contains( "Start date is after end date" ) );
    // An unchanged highest id shows that no workflow was started.
    assertEquals( before, lastWorkflow() );
    assertTrue( !program.perform( "list WorkingTime" ).contains( "Date=" + week[0].getDateString() ) );
  }

}
