/*
 * Tests run against one shared RunningProgram and check the CSV files the Skyrix exports write
 * under the program folder's data/skyrix. pressInList stands in for a list view: it builds a
 * Collection document holding the given links in Entries, sets it on a View, and calls
 * ActionListener_Collection with the command as the event's action command. Each export test
 * creates its documents through commands or the session and then reads the written file line by
 * line, header first. The import test works on a copied folder with its own program.
 */
package de.norvovex.modules.skyrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;
import de.norvovex.views.ActionListener_Collection;

/**
 * Skyrix exports from a list view (ActionListener_Collection): each customer becomes a
 * Skyrix_Customer row and each of its contacts a Skyrix_Contact row, each working time a
 * Skyrix_WorkingTime row, of the "Skyrix" CSV datastore (data/skyrix); missing fields are written
 * empty.
 */
public class SkyrixCustomerExportTest {

  private static RunningProgram program;
  /**
   * The program's session, used to build documents and views directly.
   */
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** The list view's listener gets the command for the listed documents. */
  private static void pressInList( String command, String... links ) throws Exception {
    // Each link becomes a Value in the Collection, in the order given.
    Collection entries = new Collection( session );
    for( String link : links ) {
      entries.add( new Value( new DocumentLink( link ) ) );
    }
    DocumentImpl list = new DocumentImpl( session, "Collection" );
    list.addValue( "Entries", new Value( entries ), false );
    View view = new View( session );
    view.setDocument( list );
    // The View is the event's source, which is how the listener finds the list document and its
    // entries.
    new ActionListener_Collection().actionPerformed( new ActionEvent( view, 0, command ) );
  }

  private static List<String> lines( String file ) throws Exception {
    // The exports' files, read with the default charset of Files.readAllLines, which is UTF-8.
    return Files.readAllLines( new File( program.folder, "data/skyrix/" + file ).toPath() );
  }

  @Test
  public void customersAndTheirContactsAreWrittenToTheSkyrixCsvFiles() throws Exception {
    String contact = RunningProgram.created( program.perform( "new Contact ContactName=Miller ContactFirstName=Anna Email=anna@acme.test" ) );
    String customer = RunningProgram.created( program.perform( "new Customer Customer1=\"Acme GmbH\" ContactNumber=K-1001 City=Hamburg" ) );
    Document stored = session.getDocument( new DocumentLink( customer ) );
    Collection contacts = new Collection( session );
    contacts.add( new Value( new DocumentLink( contact ) ) );
    stored.setValue( "Contacts", new Value( contacts ) );
    // The contact is linked to the customer through the session API and saved, so the export finds
    // it on the stored document.
    stored.save( true );

    // The employee link is listed along with the customer, yet the customer file still has only a
    // header and one row, so it yields no customer row.
    pressInList( "Skyrix_CustomerExport", customer, "//.:Default/Employee/admin" );

    List<String> customers = lines( "Skyrix_Customer_.csv" );
    assertEquals( customers.toString(), 2, customers.size() );
    assertTrue( customers.get( 0 ), customers.get( 0 ).contains( "Customer1" ) );
    // The customer number comes before the name in the row.
    assertTrue( customers.get( 1 ), customers.get( 1 ).contains( "\"K-1001\";\"Acme GmbH\"" ) );
    assertTrue( customers.get( 1 ), customers.get( 1 ).contains( "\"Hamburg\"" ) );
    List<String> rows = lines( "Skyrix_Contact_.csv" );
    assertEquals( rows.toString(), 2, rows.size() );
    // The contact row repeats its customer's number and name before its own fields.
    assertTrue( rows.get( 1 ), rows.get( 1 ).contains( "\"K-1001\";\"Acme GmbH\";\"Miller\";\"Anna\"" ) );
    assertTrue( rows.get( 1 ), rows.get( 1 ).contains( "\"anna@acme.test\"" ) );
  }

  /** A list view's commands go to ActionListener_Collection: DeleteSelected deletes the ticked entries, once confirmed. */
  @Test
  public void theTickedEntriesOfAListViewAreDeleted() throws Exception {
    String berg = RunningProgram.created( program.perform( "new Contact ContactName=Berg" ) );
    String lund = RunningProgram.created( program.perform( "new Contact ContactName=Lund" ) );
    // Only Berg is ticked, and OK confirms the deletion.
    program.perform( "action allcontacts", "fill Entries=[" + berg + "]", "press DeleteSelected", "press OK" );
    String contacts = program.perform( "list Contact" );
    // The two trailing spaces make each check match the whole link.
    assertTrue( contacts, !contacts.contains( berg + "  " ) && contacts.contains( lund + "  " ) );
  }

  @Test
  public void aWorkingTimeIsWrittenFromTheStartOfItsDayToItsDuration() throws Exception {
    String workingTime = RunningProgram.created( program.perform(
      "new WorkingTime Employee=Employee/admin Presence=Office Date=2024-03-05 Duration=1.5" ) );

    pressInList( "Skyrix_WorkingTimeExport", workingTime );

    List<String> rows = lines( "Skyrix_WorkingTime_.csv" );
    assertEquals( rows.toString(), 2, rows.size() );
    // A working time with only a date runs from 00:00 of that day, and 1.5 hours end at 01:30.
    assertTrue( rows.get( 1 ), rows.get( 1 ).contains( "\"2024-03-05-T00:00\";\"2024-03-05-T01:30\";\"Office\"" ) );
    assertTrue( rows.get( 1 ), rows.get( 1 ).contains( "\"admin\"" ) );
  }

  /**
   * Month 2 passed to DateTime is March, as the expected 2024-03-06 shows.
   */
  @Test
  public void anEndPastTheHourOrTheDayCarriesOver() throws Exception {
    // 5.3.2024 22:45 and 1.5 hours end at 00:15 of the next day
    assertEquals( "2024-03-06-T00:15", SkyrixWorkingTimeExport.formatDate( new DateTime( 2024, 2, 5, 22, 45, 0, 0 ), 1.5 ) );
  }

  /** The Skyrix import (util.ImportSkyrixCustomer): customers and their contacts, once. */
  @Test
  public void theImportAddsACustomerOnceWithItsContacts() throws Exception {
    // A copied folder, so the import's files and documents stay apart from the shared program.
    File folder = RunningProgram.copy( new File( program.temporary.getRoot(), "imported" ) );
    File files = new File( folder, "data/import/skyrix" );
    files.mkdirs();
    Files.write( new File( files, "enterprise.txt" ).toPath(), "11;Rheinwerk AG;;;Kunde;Main Street 1;10115;Bonn;Germany;;;admin;1;\n".getBytes( "UTF-8" ) );
    Files.write( new File( files, "contact.txt" ).toPath(), "501;11;Rheinwerk AG;Berg;Ute;;;;f;;;;ute@rheinwerk.test;;\n".getBytes( "UTF-8" ) );
    // the import reads the files relative to the working folder: started as java -jar starts it, in the application folder
    String printed = RunningProgram.run( folder, "action de.norvovex.util.ImportSkyrixCustomer", "action de.norvovex.util.ImportSkyrixCustomer",
      "list Customer", "list Contact" );
    assertTrue( printed, !printed.contains( "error" ) && printed.contains( "1 Customer document(s)" ) );
    // The imported contact and customer are linked to each other in both directions.
    assertTrue( printed, printed.contains( "Contacts=[//.:Default/Contact/1]" ) && printed.contains( "Customer=//.:Default/Customer/1" ) );
  }

}
