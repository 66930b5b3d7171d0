package de.norvovex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Host;
import com.infodesire.v20.application.HostConsole;
import com.infodesire.v20.document.Value;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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

  @Test
  public void aProjectWhoseCustomerTheUserMayNotReadKeepsItsContacts() throws Exception {
    RunningProgram other = new RunningProgram();
    try {
      // customers closed to others, as projects are
      other.server.getDatastore( "Default" ).getTemplateDatastore().getTemplate( "Customer" )
        .setProperty( "AccessRights", Value.create( "0:0:0:5 5 2 0" ) );
      other.perform( "new Employee Employee=jdoe Name=Doe Login=jdoe Active=false", "new Customer Customer1=Acme",
                     "new Contact ContactFirstName=Ann ContactName=Smith Customer=Customer/1", "set Customer/1 Contacts=[Contact/1]",
                     "new Project Project=P1 Description=One ProjectBeginDatePlanning=2026-01-01 ProjectEndDatePlanning=2026-12-31"
                     + " ProjectManagers=[Employee/jdoe] Customer=Customer/1 Contact=Contact/1",
                     "set Employee/admin Active=false", "set Employee/jdoe Active=true" );
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream out = new PrintStream( printed, true, "UTF-8" );
      HostConsole jdoe = new HostConsole( Host.login( other.server, "jdoe", out ), out );
      jdoe.perform( "show Project/P1" );
      jdoe.perform( "press Save" );
      String saved = printed.toString( "UTF-8" );
      assertTrue( saved, saved.contains( "saved //.:Default/Project/P1" ) );
      String project = other.perform( "list Project" );
      assertTrue( project, project.contains( "Contact=//.:Default/Contact/1" ) );
    }
    finally {
      other.stop();
    }
  }

}
