package de.norvovex.tracking_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;

/**
 * Time booked on a job in the time tracker's day list is saved as the day's TimeTracking of that
 * job and summed into the job's actual time.
 */
public class TimeBookingTest {

  private static RunningProgram program;

  /** The jobs' occupation. */
  private static String occupation;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    DateTime begin = new DateTime();
    begin.add( Calendar.MONTH, -1 );
    DateTime end = new DateTime();
    end.add( Calendar.MONTH, 1 );
    String project = RunningProgram.created( program.perform( "new Project Description=Website ProjectBeginDatePlanning="
      + begin.getDateString() + " ProjectEndDatePlanning=" + end.getDateString() ) );
    program.perform( "set " + project + " Active=Active" );
    occupation = RunningProgram.created( program.perform( "new Occupation Description=Development HourlyPrice=100" ) );
    program.perform( "new Job Description=Coding Project=" + project + " Occupation=" + occupation + " Employee=Employee/admin BeginDatePlanning="
      + begin.getDateString() + " EndDatePlanning=" + end.getDateString() + " EstimatedTime=40" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /** Books the time on the job the day list offers under its description. */
  private String book( String from, String to, String job ) throws Exception {
    String choices = program.perform( "action de.norvovex.tracking_2.TimeTrackerAction", "choices Field_NewWhat_0_0" );
    int at = choices.lastIndexOf( job );
    String choice = choices.substring( choices.lastIndexOf( '"', at ), choices.indexOf( '"', at ) + 1 );
    return program.perform( "fill Field_NewFrom_0_0=" + from + " Field_NewTo_0_0=" + to + " Field_NewWhat_0_0=" + choice,
      "press Save", "view" );
  }

  @Test
  public void bookingsOnAJobAreSavedAndSummed() throws Exception {
    book( "08:00", "10:30", "Coding" );
    String view = book( "13:00", "14:00", "Coding" );
    // the day list shows both periods (once: the jobs/breaks rule's table is hidden), the job list the job's sum
    assertEquals( view, view.indexOf( "Field_Time_0_JOBS,1,08_00,10_30 = 2:30" ), view.lastIndexOf( "Field_Time_0_JOBS,1,08_00,10_30 = 2:30" ) );
    assertTrue( view, view.contains( "Field_Time_0_JOBS,1,08_00,10_30 = 2:30" ) );
    assertTrue( view, view.contains( "Field_Time_0_JOBS,1,13_00,14_00 = 1:00" ) );
    assertTrue( view, view.contains( "label \"3.50 h\"" ) );

    String saved = program.perform( "list TimeTracking" );
    assertTrue( saved, saved.contains( "TimeTracking/" + new DateTime().getDateString()
      + "/1  Time=3.5  Times=08:00-10:30,13:00-14:00" ) );
    String job = program.perform( "list Job" );
    assertTrue( job, job.contains( "EstimatedTime=40  ActualTime=3.5" ) );
  }

  /** A job's time tracking is of a day: one without its Date is refused, and the job's actual time stays. */
  @Test
  public void aTimeTrackingWithoutItsDateIsRefused() throws Exception {
    String jobs = program.perform( "list Job" );
    String printed = program.perform( "new TimeTracking Job=1 Time=2" );
    assertTrue( printed, printed.contains( "error: DatastoreException: Document TimeTracking is not valid: Validity 2; Date (2): Value required" ) );
    assertEquals( jobs, program.perform( "list Job" ) );
  }

  /** The day's Previous and Next buttons sit in the tracker's toolbar subview. */
  @Test
  public void previousShowsTheDayBefore() throws Exception {
    DateTime yesterday = new DateTime();
    yesterday.add( Calendar.DAY_OF_MONTH, -1 );
    String view = program.perform( "action de.norvovex.tracking_2.TimeTrackerAction", "press Previous", "view", "press Next", "close" );
    assertTrue( view, view.contains( "field Begin = " + yesterday.getDateString() ) );
  }

  /** The configuration's MostRecent of 0 shows as 1. */
  @Test
  public void aMostRecentCountOfZeroShowsAsOne() throws Exception {
    String view = program.perform( "action de.norvovex.tracking_2.TimeTrackerAction", "view", "close" );
    assertTrue( view, view.contains( "field MostRecent = 1\n" ) );
  }

  /** Jobs do not overlap (the configuration script's rule): a booking keeps only its free part. */
  @Test
  public void aBookingOverBookedTimeKeepsOnlyItsFreePart() throws Exception {
    program.perform( "new Job Description=Review Project=Project/1 Occupation=" + occupation + " Employee=Employee/admin",
      "new Job Description=Testing Project=Project/1 Occupation=" + occupation + " Employee=Employee/admin" );
    book( "16:00", "17:00", "Review" );
    String view = book( "16:30", "18:00", "Testing" );
    assertTrue( view, view.contains( ",16_00,17_00 = 1:00" ) );
    assertTrue( view, view.contains( ",17_00,18_00 = 1:00" ) );
    assertTrue( view, !view.contains( ",16_30,18_00" ) );
    String saved = program.perform( "list TimeTracking" );
    assertTrue( saved, saved.contains( "TimeTracking/" + new DateTime().getDateString() + "/3  Time=1  Times=17:00-18:00" ) );
  }

  /** A time to completion typed in the job list is kept when a column header sorts the list. */
  @Test
  public void anEditedTimeToCompletionOutlivesASortClick() throws Exception {
    String view = program.perform( "action de.norvovex.tracking_2.TimeTrackerAction", "fill JobList_TimeToCompletion_Job_0=5",
      "press ASC_Sort_JobName", "view", "close" );
    assertTrue( view, view.matches( "(?s).*field JobList_TimeToCompletion_Job_\\d+ = 5\n.*" ) );
  }

  @Test
  public void theUsersRoleChoosesTheTimeTrackerConfigurationOfThatRole() throws Exception {
    ConfigDatastore configs = program.server.getComponentOfType( ConfigDatastore.class );
    Document config = configs.createDocument( "TimeTracker" );
    config.setValue( "Name", "Employees" );
    config.setValue( "Role", "//.:Rights/Group/1" );
    config.save( true );
    String shown = program.perform( "action de.norvovex.tracking_2.config.ShowMyRoleBasedConfig" );
    assertTrue( shown, shown.contains( "view TimeTracker of //.:Config/TimeTracker/Employees" ) );
  }

}
