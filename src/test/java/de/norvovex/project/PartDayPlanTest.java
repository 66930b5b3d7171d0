package de.norvovex.project;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The project planning view's forward calculation, applied, keeps a job's part-day start and end
 * (BeginTime and EndTime, shares of the day), by which the capacity chart splits the job's hours.
 */
public class PartDayPlanTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void theAppliedPlanKeepsAJobsPartDayEnd() throws Exception {
    // 30 hours from Monday 3 June 2024 at 8 hours a day: Monday to Wednesday, and 6 on Thursday
    program.perform( "set Employee/admin MaxCapability=100",
      "new Project Project=WEB Description=Website ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024",
      "new Job Project=Project/WEB Description=Build Employee=Employee/admin EstimatedTime=30",
      "show Project/WEB", "press ProjectPlanning", "fill Begin=03.06.2024", "press CalculateForward", "press Apply" );
    String job = program.perform( "list Job" );
    assertTrue( job, job.contains( "BeginDatePlanning=03.06.2024  EndDatePlanning=06.06.2024" )
      && job.contains( "  BeginTime=0  EndTime=0.75  " ) );
  }

}
