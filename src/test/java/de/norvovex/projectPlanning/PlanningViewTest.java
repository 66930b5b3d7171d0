/*
 * Checks the project planning view on one program shared by all tests. The setup creates project
 * WEB, an occupation and one job, and links the job into the project, so the view's first row is
 * that job. Each test opens the view afresh from the project's view. The tests change the same job
 * and JUnit fixes no order among them, so the refused-save test compares the job list before and
 * after rather than expecting fixed dates.
 */
package de.norvovex.projectPlanning;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The project planning view (the project view's action ProjectPlanning: MainView with the
 * container's PlanningColumns) opens on a project, lists its job and changes the job's dates.
 */
public class PlanningViewTest {

  /**
   * Created once in start and stopped once in stop.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.03.2027 ProjectEndDatePlanning=30.04.2027" );
    // The value returned by RunningProgram.created is passed on as the job's Occupation, so it is
    // the new occupation's link.
    String occupation = RunningProgram.created( program.perform( "new Occupation Description=Development HourlyPrice=100" ) );
    String job = RunningProgram.created( program.perform( "new Job Description=Coding Project=Project/WEB Occupation=" + occupation
      + " Employee=Employee/admin BeginDatePlanning=01.03.2027 EndDatePlanning=10.03.2027 EstimatedTime=40" ) );
    // Puts the job into the project's Jobs list as well, beside the job's own Project field.
    program.perform( "set Project/WEB Jobs=[" + job + "]" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Shows WEB, presses ProjectPlanning and returns the printed planning view.
   */
  private String openPlanning() throws Exception {
    return program.perform( "show Project/WEB", "press ProjectPlanning" );
  }

  @Test
  public void thePlanningViewChangesAJobsDates() throws Exception {
    String planning = openPlanning();
    assertTrue( planning, planning.contains( "view MainView \"ProjectPlanning Website\"" ) );
    assertTrue( planning, planning.contains( "field Row_0_Description = Coding" ) );
    assertTrue( planning, planning.contains( "field Row_0_BeginDatePlanning = 01.03.2027" ) );

    // Save writes the row's changed dates to the job document, which list Job then shows.
    program.perform( "fill Row_0_BeginDatePlanning=03.03.2027 Row_0_EndDatePlanning=17.03.2027", "press Save" );
    String job = program.perform( "list Job" );
    assertTrue( job, job.contains( "BeginDatePlanning=03.03.2027  EndDatePlanning=17.03.2027" ) );
    assertTrue( program.perform( "view" ).contains( "field Row_0_EndDatePlanning = 17.03.2027" ) );
  }

  @Test
  public void aJobEndingBeforeItBeginsIsNotSaved() throws Exception {
    openPlanning();
    String before = program.perform( "list Job" );
    // An end before the begin is refused at save: the log names EndDatePlanning and the job list
    // stays as it was before.
    program.perform( "fill Row_0_BeginDatePlanning=20.03.2027 Row_0_EndDatePlanning=05.03.2027", "press Save" );
    assertTrue( program.perform( "view" ).contains( "log: ERROR: EndDatePlanning: Dates of begin and end of job in wrong order" ) );
    assertTrue( before.equals( program.perform( "list Job" ) ) );
  }

  @Test
  public void aConfigurationShowingTheResourceColumnOffersTheResourceItems() throws Exception {
    program.perform( "new ResourceItem Resource=Senior", "new ResourceItem Resource=Junior" );
    openPlanning();
    // Creates a planning configuration named Resources with Column14 visible, saves it and closes
    // two views, back to the project, then reopens the planning view with that configuration.
    program.perform( "press NewConfiguration", "fill Name=Resources Column14_Visible=true", "press Save", "close", "close" );
    String choices = program.perform( "press ProjectPlanning", "press Maximize", "choices Row_0_ResourceItem" );
    // The ResourceItems are listed Junior before Senior, the reverse of their creation order.
    assertTrue( choices, choices.contains( "//.:Default/ResourceItem/Junior  Junior\n  //.:Default/ResourceItem/Senior  Senior" ) );
  }

}
