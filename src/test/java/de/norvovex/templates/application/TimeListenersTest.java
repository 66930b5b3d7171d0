/*
 * Drives one shared RunningProgram through console lines and checks what the listeners of working
 * times and appointments print or store. Each test passes lines to perform and then searches the
 * returned output for field values and for messages tagged with a field name. The program starts
 * once before all tests and stops after them, so documents created in one test stay visible to the
 * later ones. The last test switches a Notes export setting on around its changes and reads the
 * exported file afterwards.
 */
package de.norvovex.templates.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;
import de.norvovex.config.SnapshotProjectileConfig;
import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;

/**
 * Working times and appointments (time entries) made and changed on the console reach the listeners
 * of their types: a working time of the user (branch Main: 8 hours a day, Monday to Friday) and an
 * appointment's reminder mail.
 */
public class TimeListenersTest {

  /**
   * Shared by every test in the class; created in start and stopped in stop, so data made by one
   * test carries into the next.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Hands each line to the program as one console command, in order, and returns everything
   * printed, which the tests search with contains.
   */
  private static String perform( String... lines ) throws Exception {
    return program.perform( lines );
  }

  @Test
  public void aWorkingTimeIsTheUsersDayAndAbsencesAreCheckedAgainstTheCalendar() throws Exception {
    // 03.06.2024 is a Monday, so the Duration of 8 comes from the user's branch day rather than
    // from the line.
    String printed = perform( "new WorkingTime Presence=Sickness Date=03.06.2024" );
    // AfterCreate: the user, the working hours of the branch's day
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n  Date: 03.06.2024\n  Presence: Sickness\n  Duration: 8\n" ) );

    // 01.06.2024 is a Saturday, hence the weekend message; the second line adds 20 hours to the 8
    // already booked for admin on 03.06.2024, 28 in all, over the 24-hour limit per head and day.
    printed = perform( "new WorkingTime Presence=Sickness Date=01.06.2024",
                       "new WorkingTime Presence=Holyday Date=03.06.2024 Duration=20" );
    assertTrue( printed, printed.contains( "Date (2): Day of this date is on a weekend or on a bank holiday, not necessary to book absent time" ) );
    assertTrue( printed, printed.contains( "Duration (2): Sum of duration in entries per head and day must not exceed 24 hours" ) );
  }

  @Test
  public void aWorkingTimeOfAnEmployeeWithoutBranchIsCheckedAgainstTheDefaultCalendar() throws Exception {
    // Filiale is set empty so the employee has no branch, yet the weekend message for 01.06.2024
    // must still appear.
    perform( "new Employee Employee=nobranch Login=nobranch Active=false Filiale=\"\"" );
    String printed = perform( "new WorkingTime Employee=Employee/nobranch Presence=Sickness Date=01.06.2024" );
    assertTrue( printed, printed.contains( "Date (2): Day of this date is on a weekend or on a bank holiday, not necessary to book absent time" ) );
  }

  @Test
  public void anAppointmentNeedsAUserInOrderAndSchedulesTheirReminder() throws Exception {
    // The first line ends before it begins and the second names no Users; each must be rejected
    // with its own message.
    String printed = perform( "new TimeEntry Date=\"03.06.2099 10:00\" DateEnd=\"03.06.2099 09:00\" Users=Employee/admin",
                              "new TimeEntry Date=\"03.06.2099 10:00\" DateEnd=\"03.06.2099 11:00\"" );
    assertTrue( printed, printed.contains( "DateEnd (2): Dates of begin and end of time entry in wrong order" ) );
    assertTrue( printed, printed.contains( "Users (2): Time entry must at least have one user allocated to it" ) );

    // created takes the new entry's link from the printed output; dates in 2099 lie in the future
    // of any run.
    String entry = RunningProgram.created( perform( "new TimeEntry Date=\"03.06.2099 10:00\" DateEnd=\"03.06.2099 11:00\" Users=Employee/admin Text1=Review" ) );

    Mailer mailer = (Mailer) program.server.getModule( "Mailer" );
    // Asks the Mailer module for the mails scheduled for this entry: exactly one reminder, its
    // text Text1 followed by a space, scheduled at the entry's start.
    List<PersistentMail> mails = mailer.findScheduledMails( new DocumentLink( entry ) );
    assertEquals( 1, mails.size() );
    assertEquals( "Review ", mails.get( 0 ).stringValue( "Text" ) );
    assertEquals( "03.06.2099 10:00", mails.get( 0 ).getScheduled().toString() );

    // a new date moves the reminder
    perform( "set " + entry + " DateEnd=\"03.06.2099 15:00\" Date=\"03.06.2099 14:00\"" );
    mails = mailer.findScheduledMails( new DocumentLink( entry ) );
    // DateEnd is moved too so that begin stays before end, which the check shown above would
    // otherwise reject; still one mail, so the reminder is moved rather than a second one added.
    assertEquals( 1, mails.size() );
    assertEquals( "03.06.2099 14:00", mails.get( 0 ).getScheduled().toString() );
  }

  @Test
  public void aWorkingTimesNewPresenceReplacesItsNotesEventsOnUpdate() throws Exception {
    // The setting belongs to the shared program's Projectile component, so the finally block turns
    // it off again; otherwise later tests would also feed the Notes export.
    SnapshotProjectileConfig settings = (SnapshotProjectileConfig) program.session.getComponentOfType( Projectile.class ).getSettings();
    settings.setUseNotesExport( true );
    try {
      // Gives admin a Notes user name, which appears quoted as "admin" in each exported event.
      perform( "set Employee/admin NotesUser=admin" );
      String entry = RunningProgram.created( perform( "new WorkingTime Presence=Sickness Date=04.06.2024" ) );
      perform( "set " + entry + " Presence=Holyday" );
    }
    finally {
      settings.setUseNotesExport( false );
    }
    File file = program.temporary.newFile( "notes_time.csv" );
    // Writes the Notes events gathered while the export was on into the temporary file, which is
    // then read back line by line.
    NotesExport.appendFile( false, file.getPath() );
    List<String> events = Files.readAllLines( file.toPath() );
    // the old presence's event is removed, the new one's added
    assertTrue( events.toString(), events.contains( "2;\"admin\";\"04.06.2024\";8.0;\"Sickness\"" ) );
    assertTrue( events.toString(), events.contains( "1;\"admin\";\"04.06.2024\";8.0;\"Holyday\"" ) );
  }

}
