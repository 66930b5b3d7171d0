package de.norvovex.util.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notes of a document: the note view (Projectile.showNewNoteView) saves what the user writes as a
 * Note of the document; the notes view (Projectile.createNotesView) shows the document's notes
 * under its form.
 */
public class NotesViewTest {

  private static RunningProgram program;
  private static Projectile projectile;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    projectile = program.session.getComponentOfType( Projectile.class );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void aNoteIsWrittenSavedAndShownUnderItsDocument() throws Exception {
    Document customer = program.session.getDocument( new DocumentLink(
        RunningProgram.created( program.perform( "new Customer Customer1=Acme" ) ) ) );

    projectile.showNewNoteView( customer, null, "Call" );
    String printed = program.perform( "fill Note=\"Wants an offer by Friday\"", "press Save", "list Note" );
    assertTrue( printed, printed.contains( "Description=Call" ) );
    assertTrue( printed, printed.contains( "Note1=Wants an offer by Friday" ) );
    assertTrue( printed, printed.contains( "Document=" + new DocumentLink( customer ) ) );

    Document note = program.session.performQuery( com.infodesire.v20.datastore.Query.create( false, "Note" ) ).getDocument( 0 );
    Collection notes = new Collection( program.session );
    notes.add( new Value( new DocumentLink( note ) ) );
    customer.setValue( "Notes", new Value( notes ) );
    customer.save( true );

    program.session.show( customer );
    projectile.createNotesView( program.session.getCurrentView() );
    printed = program.perform( "view" );
    assertTrue( printed, printed.contains( "Call" ) );
    assertTrue( printed, printed.contains( "Wants an offer by Friday" ) );
  }

  /** An apt document's Generate (the notes' apt conversion, with the document's Flyer folder) writes its text as HTML. */
  @Test
  public void anAptDocumentIsGeneratedAsHtml() throws Exception {
    String printed = program.perform( "new AptDocument Name=readme Text=Overview", "show AptDocument/1", "press Generate" );
    int at = printed.indexOf( "  file " );
    assertTrue( printed, at >= 0 && printed.endsWith( "/readme.html\n" ) );
    String html = new String( java.nio.file.Files.readAllBytes( new java.io.File( printed.substring( at + 7, printed.length() - 1 ) ).toPath() ), "UTF-8" );
    assertTrue( html, html.contains( "Overview" ) );
  }

}
