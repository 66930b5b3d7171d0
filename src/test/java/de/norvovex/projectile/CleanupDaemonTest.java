/*
 * Runs the cleanup daemon once in each test on a shared program and checks what it leaves behind.
 * The first test covers ChartResult documents and folders under the charts folder, the second
 * planned WorkingTime entries. Each test prepares its data, starts the daemon with the console's
 * daemon command and reads the resulting list in the same perform call.
 */
package de.norvovex.projectile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The cleanup daemon (a cron job, console "daemon"): chart results older than a day whose chart is
 * gone are deleted, so are empty folders of the charts folder and result folders no chart result
 * names; planned presences up to today of active employees are deleted.
 */
public class CleanupDaemonTest {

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
  public void orphanChartResultsAndFoldersAreRemoved() throws Exception {
    File charts = new File( program.folder, "charts" );
    File empty = new File( charts, "Empty" );
    File orphan = new File( charts, "ProjectChart/orphan" );
    File kept = new File( charts, "ProjectChart/kept" );
    // Empty has no content, orphan holds a file no ChartResult names, and kept is R3's
    // FileDirectory.
    assertTrue( empty.mkdirs() && orphan.mkdirs() && kept.mkdirs() );
    assertTrue( new File( orphan, "chart.html" ).createNewFile() );
    // R1 is created long ago, R2 and R3 far ahead, so only R1 is older than a day; all three point
    // to projects never created in this program.
    program.perform( "new ChartResult Id=R1 Chart=//.:Default/Project/99 \"Created=01.01.2020 10:00\"",
                     "new ChartResult Id=R2 Chart=//.:Default/Project/98 \"Created=01.01.2099 10:00\"",
                     "new ChartResult Id=R3 Chart=//.:Default/Project/97 \"Created=01.01.2099 10:00\" FileDirectory="
                       + charts.getPath() + "/ProjectChart/kept" );

    String printed = program.perform( "daemon de.norvovex.projectile.CleanupDaemon", "list ChartResult" );

    assertFalse( printed, printed.contains( "//.:Default/ChartResult/R1" ) );
    assertTrue( printed, printed.contains( "//.:Default/ChartResult/R2" ) );
    // R2 and R3 remain, both too recent.
    assertTrue( printed, printed.contains( "2 ChartResult document(s)" ) );
    assertTrue( printed, printed.contains( "daemon CleanupDaemon done" ) );
    assertFalse( empty.exists() );
    assertFalse( orphan.exists() );
    // kept stays although it holds no file, because R3 names it.
    assertTrue( kept.isDirectory() );
  }

  @Test
  public void plannedPresencesUpToTodayAreRemoved() throws Exception {
    // A planned presence of admin dated before today.
    program.perform( "new WorkingTime Employee=Employee/admin Date=01.12.2020 Presence=PresentPlanned" );

    String printed = program.perform( "daemon de.norvovex.projectile.CleanupDaemon", "list WorkingTime" );

    assertTrue( printed, printed.contains( "daemon CleanupDaemon done" ) && printed.contains( "0 WorkingTime document(s)" ) );
  }

}
