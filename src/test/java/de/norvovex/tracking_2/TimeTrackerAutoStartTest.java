package de.norvovex.tracking_2;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.norvovex.RunningProgram;

/**
 * The time tracker's AutoStart box is the user's preference, kept in the application folder: ticked
 * in one start, the next start opens the time tracker by itself.
 */
public class TimeTrackerAutoStartTest {

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  @Test
  public void aTickedAutoStartOpensTheTimeTrackerInTheNextStart() throws Exception {
    File folder = RunningProgram.copy( temporary.newFolder( "app" ) );
    RunningProgram.run( folder, "action timetracker", "fill AutoStart=true", "press Apply" );

    String printed = RunningProgram.run( folder, "view" );

    assertTrue( printed, printed.contains( "> view\nview TimeTrackerView \"TimeTracker Administrator\"\n" ) );
  }

}
