package de.norvovex.tracking_2;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.infodesire.v20.util.DateTime;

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

  /**
   * The preferred period (last week) shows several days; copying a day's sickness to its Saturday,
   * which a sickness may not be booked on, is refused, and the user is told so.
   */
  @Test
  public void aCopiedDayThatCannotBeSavedIsReported() throws Exception {
    File folder = RunningProgram.copy( temporary.newFolder( "app" ) );
    File preferences = new File( folder, "data/UserPreferences/UserPreferences/admin.xml" );
    preferences.getParentFile().mkdirs();
    Files.write( preferences.toPath(), ( "<document type=\"UserPreferences\"><field key=\"true\" name=\"UserPreferences\" type=\"0\">"
      + "<value>admin</value></field><field name=\"projectile.timeTracker.start.period\" type=\"0\"><value>LASTWEEK</value></field>"
      + "</document>" ).getBytes( StandardCharsets.UTF_8 ) );
    DateTime friday = new DateTime();
    friday.add( Calendar.DAY_OF_MONTH, -7 );
    friday.set( Calendar.DAY_OF_WEEK, Calendar.FRIDAY );

    String printed = RunningProgram.run( folder, "set //.:Config/TimeTracker/Default ShowCopyButton=true",
      "new WorkingTime Employee=Employee/admin Date=" + friday.getDateString() + " Presence=Sickness Duration=8 Times=08:00-16:00 Mode=0",
      "action timetracker", "press CopyDay_4", "fill Entry_0=true Day_0=false Day_1=false Day_2=false Day_3=false Day_4=true Day_5=false",
      "press Save" );

    assertTrue( printed, printed.contains( "error: DatastoreException: Document WorkingTime is not valid" ) );
  }

}
