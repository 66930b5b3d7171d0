/*
 * Starts one running program with a shared WF project. Each test creates its own document or uses
 * the admin employee, starts a workflow with a console action or button, finds its id with
 * lastWorkflow, and votes on it with the vote command. It then checks the document's status and
 * the mails from the outbox. The outbox keeps mails from earlier steps and tests, so tests empty
 * it before the step whose mails they count.
 */
package de.norvovex.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;

import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.Outbox;
import de.norvovex.RunningProgram;
import de.norvovex.tracking_2.util.LastCalendarMonth;

/**
 * The approval workflows as the start runs them: a time-tracking confirmation and a travel
 * application start, the voter (the initiator, the only seat) casts his ballot on the console, the
 * workflow ends; the mails it sends are read from the outbox.
 */
public class ApprovalWorkflowTest {

  /**
   * Static and shared: workflows, documents and the admin employee's fields carry over from one
   * test to the next.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The offer tests link their offers to this project, and the activity test opens it.
    program.perform( "new Project Project=WF Description=Workflows ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** The number of the running workflow of that name started last. */
  private static long lastWorkflow( String name ) {
    // Stays -1 when no instance of that name is running.
    long id = -1;
    // The registry comes from the program's server, not from the session the commands use.
    for( WorkflowRegistry.Instance instance : program.server.getComponentOfType( WorkflowRegistry.class ).getInstances() ) {
      // Keeps the highest id, so of two running TravelApplication instances numbered 4 and 7 it
      // returns 7.
      if( instance.getName().equals( name ) && instance.getId() > id ) {
        id = instance.getId();
      }
    }
    return id;
  }

  private static List<String> takeMails() throws Exception {
    // The tests call this first to drop earlier mails, so the lists they check afterwards hold
    // only mails from their own steps.
    return Outbox.take( program );
  }

  @Test
  public void aTimeTrackingConfirmationStartsMovesOnAVoteAndEnds() throws Exception {
    takeMails();
    // Runs the last-month confirmation action directly, with the session as its application and no
    // event.
    new LastCalendarMonth().perform( null, (ServletApplication) program.session );
    long id = lastWorkflow( "TimetrackingConfirmation" );
    String employee = program.perform( "show Employee/admin" );
    // The admin employee's TrackingRestriction must now be a date dd.mm.yyyy followed by a
    // non-digit.
    assertTrue( employee, employee.matches( "(?s).*TrackingRestriction = \\d\\d\\.\\d\\d\\.\\d{4}\\D.*" ) );
    List<String> mails = takeMails();
    assertEquals( mails.toString(), 1, mails.size() );
    // A mail starts with its subject, then " | ", then its list of recipients.
    assertTrue( mails.get( 0 ), mails.get( 0 ).startsWith( "TimetrackingConfirmation: Ballot | [admin@localhost]" ) );

    // The console answers a vote with the workflow's id, its name and its outcome on one line.
    assertEquals( "workflow " + id + " TimetrackingConfirmation: approved\n", program.perform( "vote " + id + " yes" ) );
    employee = program.perform( "show Employee/admin" );
    // Approval sets the employee's ConfirmationDate, which ends that line.
    assertTrue( employee, employee.matches( "(?s).*ConfirmationDate = \\d\\d\\.\\d\\d\\.\\d{4}\n.*" ) );
    mails = takeMails();
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).startsWith( "TimetrackingConfirmation: Approved | [admin@localhost]" ) );
  }

  @Test
  public void aTravelApplicationStartsMovesOnAVoteAndEnds() throws Exception {
    takeMails();
    String travel = RunningProgram.created( program.perform( "new Travel Purpose=Fair" ) );
    // The travel's TravelChecked moves from "no clearance" to "applied for clearance" to "cleared"
    // as the workflow runs.
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = no clearance" ) );
    // Acts on the travel view the previous show opened.
    program.perform( "press StartApplicationTravelWorkflow" );
    long id = lastWorkflow( "TravelApplication" );
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = applied for clearance" ) );
    assertTrue( takeMails().get( 0 ).startsWith( "TravelApplication: Ballot | [admin@localhost]" ) );

    assertEquals( "workflow " + id + " TravelApplication: approved\n", program.perform( "vote " + id + " yes" ) );
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = cleared" ) );
    List<String> mails = takeMails();
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).startsWith( "TravelApplication: Approved | [admin@localhost]" ) );
  }

  @Test
  public void aRejectedTravelIsDeniedAndTheInitiatorToldSo() throws Exception {
    String travel = RunningProgram.created( program.perform( "new Travel Purpose=Visit" ) );
    program.perform( "show " + travel, "press StartApplicationTravelWorkflow" );
    long id = lastWorkflow( "TravelApplication" );
    // Mails are dropped only after the start, so the ballot mail is gone and the next mail read is
    // the rejection.
    takeMails();
    assertEquals( "workflow " + id + " TravelApplication: rejected\n", program.perform( "vote " + id + " no" ) );
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = clearance denied" ) );
    assertTrue( takeMails().get( 0 ).startsWith( "TravelApplication: Rejected | [admin@localhost]" ) );
  }

  @Test
  public void aTravelAppliedForStartsNoSecondWorkflowAndAnEndedWorkflowTakesNoVote() throws Exception {
    String travel = RunningProgram.created( program.perform( "new Travel Purpose=Audit" ) );
    program.perform( "show " + travel, "press StartApplicationTravelWorkflow" );
    long id = lastWorkflow( "TravelApplication" );
    // The second press on the same travel is refused with this message, and the id check below
    // shows no new instance started.
    String again = program.perform( "press StartApplicationTravelWorkflow" );
    assertTrue( again, again.contains( "Workflow TravelApplication has already been started for {travel=" + travel + "}" ) );
    assertEquals( id, lastWorkflow( "TravelApplication" ) );

    program.perform( "vote " + id + " yes" );
    // After the approval the workflow has ended, so a second vote on its id answers with this
    // error instead of an outcome.
    assertEquals( "error: WorkflowException: No running workflow #" + id + "\n", program.perform( "vote " + id + " yes" ) );
  }

  @Test
  public void aCriticalOfferIsAppliedForThenApprovedAndItsManagerTold() throws Exception {
    String offer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-1 Project=Project/WF "
      + "ResponsibleEmployee1=Employee/admin ResponsibleEmployee2=Employee/admin" ) );
    assertTrue( program.perform( "show " + offer ).contains( "OfferStatus = No Offer" ) );
    takeMails();
    // Starting the workflow sets OfferStatus to "Offer Applied For" in the view the press prints.
    assertTrue( program.perform( "press StartOfferWorkflow" ).contains( "OfferStatus = Offer Applied For" ) );
    long id = lastWorkflow( "OfferConfirmation" );
    assertEquals( "workflow " + id + " OfferConfirmation: approved\n", program.perform( "vote " + id + " yes" ) );
    assertTrue( program.perform( "show " + offer ).contains( "OfferStatus = Offer Approved" ) );
    String mails = takeMails().toString();
    // A single approval produces three mails: the ballot, the approval confirmation and the
    // workflow's approved mail.
    assertTrue( mails, mails.contains( "OfferConfirmation: Ballot" ) && mails.contains( "Approved Offer confirmation" )
      && mails.contains( "OfferConfirmation: Approved" ) );
  }

  @Test
  public void anIncludedOfferIsNotClearedAgain() throws Exception {
    String offer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-2 Project=Project/WF "
      + "ResponsibleEmployee1=Employee/admin ResponsibleEmployee2=Employee/admin" ) );
    program.perform( "show " + offer, "press StartOfferWorkflow" );
    // After approval, pressing the start button again moves the offer to "Offer Included" instead
    // of starting a new clearance.
    program.perform( "vote " + lastWorkflow( "OfferConfirmation" ) + " yes", "show " + offer, "press StartOfferWorkflow" );
    assertTrue( program.perform( "show " + offer ).contains( "OfferStatus = Offer Included" ) );
    // A third press is refused, and the status stays "Offer Included".
    String again = program.perform( "press StartOfferWorkflow" );
    assertTrue( again, again.contains( "Offer has already been cleared" ) );
    assertTrue( program.perform( "show " + offer ).contains( "OfferStatus = Offer Included" ) );
  }

  @Test
  public void aClearedTravelIsConfirmedAndTravelsOfAPeriodTogether() throws Exception {
    String travel = RunningProgram.created( program.perform( "new Travel Purpose=Expo" ) );
    program.perform( "show " + travel, "press StartApplicationTravelWorkflow" );
    // The travel must first be cleared by an approved application before the confirmation workflow
    // can start on it.
    program.perform( "vote " + lastWorkflow( "TravelApplication" ) + " yes", "show " + travel, "press StartTravelWorkflow" );
    // While the confirmation is open the travel shows "checking".
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = checking" ) );
    program.perform( "vote " + lastWorkflow( "TravelConfirmation" ) + " yes" );
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = checked and confirmed" ) );

    travel = RunningProgram.created( program.perform( "new Travel Purpose=Fair Employee=Employee/admin TimeBegin=\"10.11.2026 08:00\" TimeEnd=\"11.11.2026 18:00\"" ) );
    // The travel is set to unchecked, then the travel confirmation searches a period that contains
    // its begin and end times and confirms all travels found in one CompoundTravelConfirmation
    // workflow.
    program.perform( "set " + travel + " TravelChecked=unchecked", "action travelconfirmation",
      "fill Start=01.11.2026 End=30.11.2026", "press searching", "press perform" );
    program.perform( "vote " + lastWorkflow( "CompoundTravelConfirmation" ) + " yes" );
    assertTrue( program.perform( "show " + travel ).contains( "TravelChecked = checked and confirmed" ) );
  }

  @Test
  public void theTimeTrackerOffersTheConfirmationOfAMonth() throws Exception {
    String choices = program.perform( "action timetracker", "choices TimeTrackerConfirmationAction" );
    // The choices print one per line in this order.
    assertTrue( choices, choices.contains( "  \"ActualMonth\"\n  \"LastCalendarMonth\"" ) );
    long before = lastWorkflow( "TimetrackingConfirmation" );
    program.perform( "fill TimeTrackerConfirmationAction=ActualMonth", "press Yes" );
    // Comparing with the id from before proves a new instance was started.
    assertTrue( lastWorkflow( "TimetrackingConfirmation" ) > before );
    // Ends the new workflow with an approval.
    program.perform( "vote " + lastWorkflow( "TimetrackingConfirmation" ) + " yes" );
  }

  /** The current month's confirmation asks up to the month's last day, also after a shorter month: a restriction up to the day before leaves it to start. */
  @Test
  public void theCurrentMonthsConfirmationEndsOnItsLastDay() throws Exception {
    DateTime dayBefore = new DateTime();
    // One day before the month's last day, e.g. day 29 of a 30-day month, so the restriction still
    // leaves the last day to confirm.
    dayBefore.set( Calendar.DAY_OF_MONTH, dayBefore.getActualMaximum( Calendar.DAY_OF_MONTH ) - 1 );
    long before = lastWorkflow( "TimetrackingConfirmation" );
    try {
      String started = program.perform( "set Employee/admin TrackingRestriction=" + dayBefore.getDateString(), "action timetracker",
        "fill TimeTrackerConfirmationAction=ActualMonth", "press Yes" );
      assertTrue( started, lastWorkflow( "TimetrackingConfirmation" ) > before );
      program.perform( "vote " + lastWorkflow( "TimetrackingConfirmation" ) + " yes" );
    }
    finally {
      // Clears the restriction even when an assertion fails, so the admin employee's later
      // confirmations are not blocked by it.
      program.perform( "set Employee/admin TrackingRestriction=" );
    }
  }

  @Test
  public void aProjectsActivityDialogStartsItsConfirmation() throws Exception {
    program.perform( "show Project/WF", "press SetActivity", "fill Active=Active", "press OK" );
    // The dialog only starts a confirmation; the project stays Passive until the vote below
    // approves it.
    assertTrue( program.perform( "list Project" ).contains( "Active=Passive" ) );
    program.perform( "vote " + lastWorkflow( "ProjectActivityConfirmation" ) + " yes" );
    // After the approval the project is Active.
    assertTrue( program.perform( "list Project" ).contains( "Active=Active" ) );
  }

}
