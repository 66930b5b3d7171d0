package de.norvovex.util.aareon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

/**
 * The project status report (StatusReportViewStarter, then the ProjectReportDialog's PrintReport):
 * the dialog is prefilled from the project (its planned end, the remaining own effort at the
 * configured production price), the report is written as RTF to the folder the AareonReports
 * customization names, with the project's earned value chart as a JPEG image.
 */
public class StatusReportTest {

  private static RunningProgram program;
  private static File reports;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    reports = new File( program.folder, "reports" );
    Projectile projectile = program.session.getComponentOfType( Projectile.class );
    projectile.getCustomization( "AareonReports" ).setValue( "PfadReport", reports.getPath() );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void theReportAndItsEarnedValueImageAreWritten() throws Exception {
    String printed = program.perform(
      "set Config/1 HourlyPriceProduction=800",
      "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=60",
      "set Employee/admin WorkTime=100 Status=Fixed",
      "new Project Project=P1 Description=\"Project One\" Active=Active ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-03-31",
      "new Job Description=Design Project=Project/P1 Employee=Employee/admin Occupation=Occupation/Consulting "
        + "BeginDatePlanning=2024-01-01 EndDatePlanning=2024-03-31 EstimatedTime=40",
      "set Project/P1 Jobs=Job/1",
      "new TimeTracking Job=1 Date=2024-01-10 Time=8 Note=Workshop",
      "action de.norvovex.util.aareon.StatusReportViewStarter",
      "fill Project=Project/P1",
      "press OK" );
    assertFalse( printed, printed.contains( "error:" ) );
    // the hours left of the job (40 less the 8 tracked) at 800 / 8
    assertTrue( printed, printed.contains( "field OwnEffort = 3200" ) );
    assertTrue( printed, printed.contains( "field EstimatedProjectEnd = 31.03.2024" ) );

    printed = program.perform( "fill DeadlineState=2 CostState=3 QualityState=3 RemarkPositive=\"On track\"", "press PrintReport" );
    assertFalse( printed, printed.contains( "error:" ) );
    File report = new File( reports, "Statusbericht_P1.rtf" );
    assertTrue( printed, report.length() > 0 );
    // the view's link is the file written; the image in the user's folder, made for it
    assertTrue( printed, printed.contains( "file " + report.getPath() ) );
    String rtf = new String( Files.readAllBytes( report.toPath() ), StandardCharsets.ISO_8859_1 );
    assertTrue( rtf.contains( "Project One" ) );
    assertTrue( rtf.contains( "On track" ) );
    BufferedImage image = ImageIO.read( new File( reports, "admin/StatusReport_P1.jpg" ) );
    assertEquals( 800, image.getWidth() );
    assertEquals( 600, image.getHeight() );
  }

}
