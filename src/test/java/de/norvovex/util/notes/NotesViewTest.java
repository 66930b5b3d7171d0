package de.norvovex.util.notes;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notes of a document: the note view (Projectile.showNewNoteView) saves what the user writes as a
 * Note of the document; a module's view is the notes view (Projectile.createNotesView), which shows its notes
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
  }

  /** A module's view lists its notes; its AddNote opens a Note's view, the note editor, whose save is listed there at once. */
  @Test
  public void aModulesNoteIsAddedAndListedInItsView() throws Exception {
    String module = RunningProgram.created( program.perform( "new Module Name=Core" ) );
    String printed = program.perform( "show " + module, "press AddNote", "fill Description=Review", "fill Note=\"Check the API first\"", "press Save", "close" );
    assertTrue( printed, printed.contains( "label header_13 \"Review\"" ) );
    assertTrue( printed, printed.contains( "label note_13 \"Check the API first\"" ) );
    String note = printed.substring( printed.indexOf( "Notes = [" ) + 9, printed.indexOf( "]", printed.indexOf( "Notes = [" ) ) );
    printed = program.perform( "show " + note );
    assertTrue( printed, printed.contains( "field Note = Check the API first" ) );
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
