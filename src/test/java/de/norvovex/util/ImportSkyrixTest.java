/*
 * Runs the Skyrix import actions end to end. Each test writes exported text files into a copied
 * application folder, runs the actions there through RunningProgram, and searches the printed
 * console output. The copy made before all tests is used by the two tests that call write, and
 * each of them writes a different file. Tests that need their own calendar, employees, a deleted
 * customization or an exact document count make their own copy with newFolder. Assertions match
 * fixed lines of the printed listing, so the listing's field order and its two-space separators
 * are part of what is checked.
 */
package de.norvovex.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.norvovex.RunningProgram;

/**
 * Skyrix imports (menu actions) of the files Skyrix exported into data/import/skyrix: firms become
 * customers and their persons contacts of them (enterprise.txt, contact.txt), appointments become
 * working times (appointments.txt), translated by the customization SkyrixImport. The imports read
 * these files relative to the working folder: the program is started as java -jar starts it, which
 * runs it in its application folder.
 */
public class ImportSkyrixTest {

  /**
   * As a class rule the temporary folder exists before copy() runs and is removed after the last
   * test, together with every folder the tests make with newFolder.
   */
  @ClassRule
  public static TemporaryFolder temporary = new TemporaryFolder();

  /**
   * Set once by copy() and used by write and by the tests that don't make a copy of their own.
   */
  private static File folder;

  @BeforeClass
  public static void copy() throws Exception {
    folder = RunningProgram.copy( temporary.newFolder( "app" ) );
  }

  /**
   * Creates data/import/skyrix under the shared copy first, because mkdirs is needed when the
   * folder is missing. A false result when it already exists is ignored. Files.write with no
   * options truncates an existing file, so a second write of the same name replaces the first.
   */
  private static void write( String name, String text ) throws Exception {
    File file = new File( folder, "data/import/skyrix/" + name );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), text.getBytes( StandardCharsets.ISO_8859_1 ) );
  }

  /**
   * Returns the first listing line that begins with start, up to but not including its newline.
   * The match must be followed by a newline, as every listing line is. If start is missing, the
   * assertion fails with the whole output as its message.
   */
  private static String line( String printed, String start ) {
    int at = printed.indexOf( start );
    assertTrue( printed, at >= 0 );
    return printed.substring( at, printed.indexOf( '\n', at ) );
  }

  /**
   * Each part is checked on its own, in any order, with the line as the failure message.
   */
  private static void assertHas( String line, String... parts ) {
    for( String part : parts ) {
      assertTrue( line, line.contains( part ) );
    }
  }

  @Test
  public void firmsBecomeCustomersAndTheirPersonsContacts() throws Exception {
    // the firm's Skyrix id (the new customer's ContactNumber) is what its persons are found by, not the
    // key of the customer Globex (1)
    write( "enterprise.txt", "1;Acme GmbH;;;Kunde;Hafenstr. 1;20095;Hamburg;Deutschland;040 123;040 124;;;Good customer\n" );
    // The second field, 1, matches the first field of the enterprise line, which is the firm's
    // Skyrix id. The first field, 7, is expected back as the contact's Number.
    write( "contact.txt", "7;1;Acme GmbH;Miller;Anna;;amiller;Dr.;f;;;Buyer;anna@acme.test;040 125;\n" );

    // The commands run in this order, so Globex takes Customer/1 and the imported firm must become
    // Customer/2. The two list commands come after the action, so they show the imported
    // documents.
    String printed = RunningProgram.run( folder, "new Customer Customer1=Globex", "action de.norvovex.util.ImportSkyrixCustomer", "list Customer", "list Contact" );

    assertTrue( printed, printed.contains( "shown: Kunden und Ansprechpartner erfolgreich importiert" ) );
    // The trailing space stops the key from matching a longer one that begins the same way, such
    // as Customer/20.
    String customer = line( printed, "//.:Default/Customer/2 " );
    // Contacts=[...] shows that the new contact was also linked back to its customer.
    assertHas( customer, "Customer1=Acme GmbH", "Category=Kunde", "City=Hamburg", "Country=Deutschland", "ContactNumber=1",
      "Address=Hafenstr. 1", "PostalCode=20095", "Contacts=[//.:Default/Contact/1]" );
    // the person's first names are joined with a space
    String contact = line( printed, "//.:Default/Contact/1 " );
    assertHas( contact, "Number=7", "Customer=//.:Default/Customer/2", "Title=Dr.", "ContactFirstName=Anna  ", "ContactName=Miller",
      "Email=anna@acme.test" );
  }

  @Test
  public void aHolidayAppointmentBecomesAWorkingTimeADay() throws Exception {
    // The appointment runs from 04.03 to 06.03 with the employee in the last field. Only 04.03 and
    // 05.03 are expected, and the count of 2 confirms that the end day itself gets no entry.
    write( "appointments.txt", "1;2024-03-04 00:00;2024-03-06 00:00;x;Urlaub;y;admin\n" );

    String printed = RunningProgram.run( folder, "action de.norvovex.util.ImportSkyrixPresence", "list WorkingTime" );

    assertTrue( printed, printed.contains( "shown: Arbeitszeiten erfolgreich importiert" ) );
    // Urlaub is HolyDay: a working day each (the calendar's 8 hours), up to the end
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/admin  Date=04.03.2024  Presence=HolyDay  Duration=8\n" ) );
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/admin  Date=05.03.2024  Presence=HolyDay  Duration=8\n" ) );
    // The count covers every WorkingTime in the shared copy, so it also shows that nothing else
    // there was booked.
    assertTrue( printed, printed.contains( "2 WorkingTime document(s)" ) );
  }

  @Test
  public void aHolidayOverAWeekendGoesOnAfterTheWeekend() throws Exception {
    // A copy of its own keeps this test's count of 2 apart from the WorkingTime documents of the
    // test that uses the shared folder.
    File other = RunningProgram.copy( temporary.newFolder( "overAWeekend" ) );
    File file = new File( other, "data/import/skyrix/appointments.txt" );
    file.getParentFile().mkdirs();
    // Friday to Tuesday: the calendar of the branch Main skips Saturday and Sunday, not Monday
    Files.write( file.toPath(), "1;2024-03-08 00:00;2024-03-12 00:00;x;Urlaub;y;admin\n".getBytes( StandardCharsets.ISO_8859_1 ) );

    String printed = RunningProgram.run( other, "action de.norvovex.util.ImportSkyrixPresence", "list WorkingTime" );

    // 08.03.2024 is a Friday and 11.03.2024 the Monday after. The weekend between gets nothing and
    // the end day 12.03 is left out, which gives 2.
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/admin  Date=08.03.2024  Presence=HolyDay  Duration=8\n" ) );
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/admin  Date=11.03.2024  Presence=HolyDay  Duration=8\n" ) );
    assertTrue( printed, printed.contains( "2 WorkingTime document(s)" ) );
  }

  @Test
  public void aBlankLineIsSkippedAndTheAppointmentsAfterItAreBooked() throws Exception {
    // An own copy, so that only the two appointments below are counted.
    File other = RunningProgram.copy( temporary.newFolder( "blankLine" ) );
    File file = new File( other, "data/import/skyrix/appointments.txt" );
    file.getParentFile().mkdirs();
    // Two one-day appointments, each followed by an empty line. The second is preceded by an empty
    // line, and the file ends with one, so the empty line sits both between entries and at the
    // end.
    Files.write( file.toPath(), "1;2024-03-04 00:00;2024-03-05 00:00;x;Urlaub;y;admin\n\n2;2024-03-06 00:00;2024-03-07 00:00;x;Urlaub;y;admin\n\n"
      .getBytes( StandardCharsets.ISO_8859_1 ) );

    String printed = RunningProgram.run( other, "action de.norvovex.util.ImportSkyrixPresence", "list WorkingTime" );

    assertTrue( printed, printed.contains( "shown: Arbeitszeiten erfolgreich importiert" ) );
    // The 06.03 entry comes from the appointment after the empty line. Together with the count of
    // 2 this shows that the empty lines booked nothing and did not stop the import.
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/admin  Date=06.03.2024  Presence=HolyDay  Duration=8\n" ) );
    assertTrue( printed, printed.contains( "2 WorkingTime document(s)" ) );
  }

  @Test
  public void anEmployeeWithoutBranchIsNotBookedWithTheCalendarOfTheOneBeforeHim() throws Exception {
    File other = RunningProgram.copy( temporary.newFolder( "withoutBranch" ) );
    File file = new File( other, "data/import/skyrix/appointments.txt" );
    file.getParentFile().mkdirs();
    // Both employees are named, comma-separated, in the last field, so the one appointment is
    // booked for each of them in turn, admin first.
    Files.write( file.toPath(), "1;2024-03-04 00:00;2024-03-05 00:00;x;Urlaub;y;admin,jdoe\n".getBytes( StandardCharsets.ISO_8859_1 ) );
    // admin works half days in the branch Nord of 6 hours a day; jdoe full days in no branch
    RunningProgram.run( other, "new Calendar Filiale=Nord WorkingHoursDay=6 WorkingDaysWeek=5", "set Employee/admin Filiale=Nord WorkTime=50",
      "new Employee Employee=jdoe Name=Doe Active=false WorkTime=100", "set Employee/jdoe Filiale=\"\"" );

    String printed = RunningProgram.run( other, "action de.norvovex.util.ImportSkyrixPresence", "list WorkingTime" );

    // 3 hours is admin's WorkTime of 50 % of Nord's 6-hour day. jdoe's 8 hours, not 6 or 3, shows
    // that his booking did not use Nord, the calendar looked up for admin just before him.
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/admin  Date=04.03.2024  Presence=HolyDay  Duration=3\n" ) );
    assertTrue( printed, printed.contains( "Employee=//.:Default/Employee/jdoe  Date=04.03.2024  Presence=HolyDay  Duration=8\n" ) );
  }

  @Test
  public void withoutTheCustomizationTheCustomerImportSaysSoInsteadOfSucceeding() throws Exception {
    File other = RunningProgram.copy( temporary.newFolder( "withoutCustomization" ) );
    // delete() returns true only if the file existed and was removed. This keeps the test from
    // passing because it pointed at a wrong path.
    assertTrue( new File( other, "config/SkyrixImport/Default.xml" ).delete() );
    File file = new File( other, "data/import/skyrix/enterprise.txt" );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), "1;Acme GmbH;;;Kunde;;;Hamburg;Deutschland;;;;;\n".getBytes( StandardCharsets.ISO_8859_1 ) );

    // Only enterprise.txt is present, and no contact.txt is written for this run.
    String printed = RunningProgram.run( other, "action de.norvovex.util.ImportSkyrixCustomer" );

    assertTrue( printed, printed.contains( "shown: Anpassung SkyrixImport fehlt, nichts importiert" ) );
    // The message must replace both a NullPointerException and the usual success message.
    assertTrue( printed, !printed.contains( "NullPointerException" ) && !printed.contains( "erfolgreich importiert" ) );
  }

}
