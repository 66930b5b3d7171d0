package de.norvovex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Host;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.MilestoneDocument;

/**
 * Scheduling a project forward from its planned begin and backward from its planned end
 * (Project.forwardCalculation/backwardCalculation, as the critical path chart runs them) on a
 * project, jobs and timings made on the console; a circular dependency is refused. The project
 * planning view's forward calculation, applied, stores the planned dates and lays the jobs'
 * plannings on them.
 */
public class SchedulingTest {

  private static RunningProgram program;
  private static Application session;
  private static String project, a, b, c;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    String occupation = RunningProgram.created( program.perform( "new Occupation Occupation=Development HourlyPrice=100" ) );
    // Monday 3 June to Friday 28 June 2024; the employee works 8 hours a day, 5 days a week
    project = RunningProgram.created( program.perform( "new Project Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024" ) );
    a = job( "Design", 16, occupation );
    b = job( "Build", 8, occupation );
    c = job( "Test", 20, occupation );
    program.perform( "new ProjectTiming JobA=" + a + " JobB=" + b,
                     "new ProjectTiming JobA=" + b + " JobB=" + c );
  }

  private static String job( String description, int hours, String occupation ) throws Exception {
    return RunningProgram.created( program.perform( "new Job Project=" + project + " Description=" + description
        + " EstimatedTime=" + hours + " Occupation=" + occupation ) );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static Document document( String link ) {
    return session.getDocument( new DocumentLink( link ) );
  }

  private static CollectionDocument timings() {
    Query query = Query.create( false, "ProjectTiming" );
    query.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
    return session.performQuery( query );
  }

  private static String span( Hashtable times, String job ) {
    DateTime[] span = (DateTime[]) times.get( new DocumentLink( job ) );
    return span[0].getDateString() + "-" + span[1].getDateString();
  }

  @Test
  public void forwardAndBackwardSchedulingChainTheJobsOverWorkingDays() throws Exception {
    Hashtable forward = Project.forwardCalculation( document( project ), timings(), false );
    Hashtable backward = Project.backwardCalculation( document( project ), timings(), false );

    // forward from Monday 3 June: 16 hours take two days, the next job starts the day after
    // (end-start), 20 hours from Thursday run over the weekend to half of Monday
    assertEquals( "03.06.2024-04.06.2024", span( forward, a ) );
    assertEquals( "05.06.2024-05.06.2024", span( forward, b ) );
    assertEquals( "06.06.2024-10.06.2024", span( forward, c ) );
    // backward from Friday 28 June, the mirror image
    assertEquals( "26.06.2024-28.06.2024", span( backward, c ) );
    assertEquals( "25.06.2024-25.06.2024", span( backward, b ) );
    assertEquals( "21.06.2024-24.06.2024", span( backward, a ) );
  }

  @Test
  public void thePlanningViewsForwardCalculationAppliedStoresThePlannedDates() throws Exception {
    // the planner clears the jobs' dates first, then plans them after each other at 8 hours a day
    program.perform( "set Employee/admin MaxCapability=100" );
    String printed = program.perform( "show " + project, "press ProjectPlanning", "fill Begin=03.06.2024", "press CalculateForward", "press Apply" );
    assertTrue( printed, !printed.contains( "error:" ) );

    String jobs = program.perform( "list Job" );
    assertTrue( jobs, jobs.contains( "Description=Design  " ) && jobs.contains( "BeginDatePlanning=03.06.2024  EndDatePlanning=04.06.2024" ) );
    assertTrue( jobs, jobs.contains( "BeginDatePlanning=05.06.2024  EndDatePlanning=05.06.2024" ) );
    assertTrue( jobs, jobs.contains( "BeginDatePlanning=06.06.2024  EndDatePlanning=10.06.2024" ) );
    // each job keeps its start and end within the day (shares of the day): the 20 hours end half through Monday
    assertEquals( jobs, 2, jobs.split( "  BeginTime=0  EndTime=1  " ).length - 1 );
    assertTrue( jobs, jobs.contains( "  BeginTime=0  EndTime=0.5  " ) );
    // each job's planning (its estimated hours) moved with it: stored relative to the job, it
    // spans the planned days from their start (0) to their end (1)
    String plannings = program.perform( "list ProjectPlanning" );
    assertTrue( plannings, plannings.contains( "3 ProjectPlanning document(s)" ) );
    assertEquals( plannings, 3, plannings.split( "RelativeStart=0  RelativeEnd=1  RelativeTime=1\n" ).length - 1 );
  }

  @Test
  public void twoPlanningsOfAJobStartingTogetherAreBothLoaded() throws Exception {
    int before = new JobDocument( document( a ) ).getProjectPlannings().getPlannings().size();
    String first = RunningProgram.created( program.perform( "new ProjectPlanning Job=" + a + " Id=same-start-1 RelativeStart=0 RelativeEnd=0.5 RelativeTime=0.25" ) );
    String second = RunningProgram.created( program.perform( "new ProjectPlanning Job=" + a + " Id=same-start-2 RelativeStart=0 RelativeEnd=1 RelativeTime=0.75" ) );
    try {
      // both start at the job's begin, and neither hides the other
      assertEquals( before + 2, new JobDocument( document( a ) ).getProjectPlannings().getPlannings().size() );
    }
    finally {
      program.perform( "delete " + first, "delete " + second );
    }
  }

  @Test
  public void aTimingThatClosesACircleOrReversesAPairIsNotStored() throws Exception {
    String printed = program.perform( "new ProjectTiming JobA=" + c + " JobB=" + a,
                                      "new ProjectTiming JobA=" + b + " JobB=" + a );

    assertTrue( printed, printed.contains( "error: DatastoreException: Document ProjectTiming is not valid: Validity 2; ProjectOrder (2): ProjectOrder would cause Circular Reference: EndStart\n" ) );
    assertTrue( printed, printed.contains( "JobA (2): A ProjectTiming for this pair of jobs already exists" ) );
    assertEquals( 2, timings().getDocumentCount() );
  }

  @Test
  public void schedulingRefusesACircleOfStartStartTimings() throws Exception {
    // start-start timings are not checked for circles when stored
    String loop = RunningProgram.created( program.perform( "new ProjectTiming JobA=" + c + " JobB=" + a + " ProjectOrder=StartStart" ) );
    try {
      Project.forwardCalculation( document( project ), timings(), false );
      fail( "a circle was scheduled" );
    }
    catch( CircleException expected ) {
      assertTrue( expected.getMessage(), expected.getMessage().contains( "Circular reference!" ) );
    }
    finally {
      program.perform( "delete " + loop );
    }
  }

  /** A milestone that its user may read but not delete stays, and its removal says so. */
  @Test
  public void aMilestoneRemovedWithoutTheRightToDeleteIsRefused() throws Exception {
    // milestones that others only read
    program.server.getDatastore( "Default" ).getTemplateDatastore().getTemplate( "Milestone" )
      .setProperty( "AccessRights", Value.create( "0:0:0:5 5 2 2" ) );
    String milestone = RunningProgram.created( program.perform( "new Milestone Project=" + project + " Milestone=Release Date=28.06.2024" ) );
    program.perform( "new Employee Employee=jdoe Name=Doe Login=jdoe Active=false",
                     "set Employee/admin Active=false", "set Employee/jdoe Active=true" );
    try {
      Application jdoe = Host.login( program.server, "jdoe", new PrintStream( new ByteArrayOutputStream(), true, "UTF-8" ) );
      try {
        new MilestoneDocument( jdoe.getDocument( new DocumentLink( milestone ) ) ).remove();
        fail( "the milestone was removed" );
      }
      catch( AccessException expected ) {
      }
      assertTrue( program.perform( "list Milestone" ).contains( milestone ) );
    }
    finally {
      program.perform( "set Employee/jdoe Active=false", "set Employee/admin Active=true" );
    }
  }

}
