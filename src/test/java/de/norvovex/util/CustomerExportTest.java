package de.norvovex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Customer CSV export (menu action CustomerExportViewStarter): the chosen customers, one line per
 * contact, go to a CSV file in the user's charts folder; nothing chosen exports every customer, a
 * choice that matches none writes no file.
 */
public class CustomerExportTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Customer Customer1=\"Acme Ltd\" City=Berlin Category=A Reference=R ContactType=T",
                     "new Contact ContactFirstName=Ann ContactName=Smith Customer=Customer/1",
                     "set Customer/1 Contacts=[Contact/1]" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static File[] files() {
    File[] files = new File( program.folder, "charts/admin" ).listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void theCustomersAndTheirContactsAreWrittenToACsvFile() throws Exception {
    int before = files().length;
    program.perform( "set Customer/1 Note=VIP" );
    String printed = program.perform( "action de.norvovex.util.CustomerExportViewStarter", "press OK" );
    assertTrue( printed, printed.contains( "label printable" ) );
    assertEquals( before + 1, files().length );
    File written = files()[files().length - 1];
    assertTrue( written.getName(), written.getName().matches( "Contact\\d+_\\d{3}\\.csv" ) );
    List<String> lines = Files.readAllLines( written.toPath(), StandardCharsets.ISO_8859_1 );
    assertEquals( 2, lines.size() );
    assertTrue( lines.get( 0 ), lines.get( 0 ).startsWith( "Customer1;" ) );
    // the customer part, then the contact with its customer's name
    assertTrue( lines.get( 1 ), lines.get( 1 ).startsWith( "\"Acme Ltd\";" ) );
    assertTrue( lines.get( 1 ), lines.get( 1 ).contains( "\"Smith\";\"Ann\";\"Acme Ltd\";" ) );
    // the header's columns are the row's: the note in the column of its caption
    assertEquals( "Note", lines.get( 0 ).split( ";" )[36] );
    assertEquals( "\"VIP\"", lines.get( 1 ).split( ";" )[36] );
  }

  @Test
  public void aChoiceMatchingNoCustomerWritesNoFile() throws Exception {
    int before = files().length;
    String printed = program.perform( "action de.norvovex.util.CustomerExportViewStarter",
                                      "fill Category=B Reference=R ContactType=T", "press OK", "view" );
    assertEquals( before, files().length );
    assertTrue( printed, printed.contains( "view CustomerExportView" ) );
  }

}
