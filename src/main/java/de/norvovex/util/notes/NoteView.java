/*
 * A form for writing or editing a note attached to a document. The note text is stored in four
 * fields, Note1 to Note4, of the note document. The view itself works on a separate document that
 * holds only Note and Description: install fills it by joining the four parts, and Save writes it
 * back by splitting the text again. The first constructor builds a new, unsaved note and opens its
 * own view, while the second takes over an existing view that shows a note. In both cases this
 * object becomes the view's action listener, so the Save and Cancel buttons arrive at
 * actionPerformed.
 */
package de.norvovex.util.notes;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;

/**
 * The view to create a note or change an existing note of a document.
 */
public class NoteView implements ExtendedActionListener {
  /**
   * Action prefix run on the source document after a new note is saved; the note's ID is appended
   * to it.
   */
  private String onInsert_actionEvent;
  /**
   * The document the note belongs to; it stays null if it cannot be loaded in the second
   * constructor.
   */
  private Document source;
  /**
   * The note document that is read and written, kept apart from the editing document the view
   * holds.
   */
  private Document note;
  private View view;
  private Application application;

  /**
   * Defines the maximum number of characters which could be stored with one note.
   */
  public static final int MAX_NOTE_LENGTH = 4 * 255; // maximum number of characters within one note-view.

  /**
   * Creates a new NoteView.
   *
   * @param source the document for which a note should be written.
   * @param onInsert_actionEvent the action which should be performed after the new note was saved.
   * @param description a description of the new note.
   */
  public NoteView( Document source, String onInsert_actionEvent, String description ) {
    this.onInsert_actionEvent = onInsert_actionEvent;
    this.source = source;
    this.application = source.getApplication();
    note = application.createDocument( "Note" );
    note.setValue( "Document", new DocumentLink( source ) );
    note.setValue( "Description", description );
    view = application.getViewManager().createView();
    try {
      // Empty editing fields are added to the view's own document, and any error while adding them
      // is ignored.
      view.getDocument( true ).addValue( "Note", new Value( "" ), false );
      view.getDocument( true ).addValue( "Description", new Value( "" ), false );
    } catch( Exception ex ) { }
    // This object receives the Save and Cancel actions raised by the buttons built in install.
    view.setActionListener( this );
    install();
    try {
      application.show( view );
    } catch( Exception ex ) {
      application.log( ex );
    }
  }

  /**
   * Creates a new NoteView for an existing note. This note will be updated.
   * @param view the view.
   */
  public NoteView( View view ) {
    this.view = view;
    this.application = view.getApplication();
    view.setActionListener( this );
    note = view.getDocument();
    DocumentLink sourceLink = note.documentLinkValue( "Document" );
    // Access control is turned off on the link before the source is loaded; a load failure is
    // logged and leaves source null, which install reports in the Document row.
    sourceLink.setAccessControl( false );
    try {
      source = application.getDocument( sourceLink );
    } catch( Exception ex ) {
      application.log( ex );
    }
    // The note stays in its field and the view gets a fresh document holding only the editing
    // fields, so edits do not reach the note until Save copies them over.
    view.setDocument( new DocumentImpl( application ) );
    try {
      view.getDocument( true ).addValue( "Note", new Value( "" ), false );
      view.getDocument( true ).addValue( "Description", new Value( "" ), false );
    } catch( Exception ex ) { }
    install();
  }

  /**
   * Installs the components of the form
   */
  public void install() {
    // Clears and rebuilds the whole form, so it can be called again after a save to show the
    // stored text.
    view.clear();
    view.setCaption( note.getDisplayName() );
    // Missing parts count as empty, so a note with only Note1 and Note2 set shows just their
    // joined text.
    view.getDocument().setValue("Note",
    		(note.stringValue("Note1")==null?"":note.stringValue("Note1"))+
    		(note.stringValue("Note2")==null?"":note.stringValue("Note2"))+
    		(note.stringValue("Note3")==null?"":note.stringValue("Note3"))+
    		(note.stringValue("Note4")==null?"":note.stringValue("Note4")));
    view.getDocument().setValue("Description", (note.stringValue("Description")==null?"":note.stringValue("Description")));
    // Layout puts the description on row 2, the source document on row 3, the note text across
    // three columns on row 4, and the limit label with the Save and Cancel buttons on row 5.
    int row = 2;
    ( (LabelComponent) view.createViewComponent( (byte) 1, "Description_Label", 0, row, 1, 1 )).setCaption( "Description" );
    view.createViewComponent( (byte) 3, "Description", 2, row, 1, 1 );
    row++;
    ( (LabelComponent) view.createViewComponent( (byte) 1, "Document_Label", 0, row, 1, 1 )).setCaption( "Document" );
    ( (LabelComponent) view.createViewComponent( (byte) 1, "Document", 2, row, 1, 1 )).setCaption( source == null ? application.getCaption( "Error", "Could not load Document" ) : source.getDisplayName() );
    row++;
    ViewComponent component = view.createViewComponent( (byte) 3, "Note", 0, row, 3, 1 );
    ( (FieldComponent) component ).setTextColumns( 100 );
    ( (FieldComponent) component ).setTextRows( 30 );
    row++;
    ( (LabelComponent) view.createViewComponent( (byte) 1, "Length_Label", 0, row, 1, 1 )).setCaption( "Max.Chars=" + MAX_NOTE_LENGTH );
    component = view.createViewComponent( (byte) 2, "Button_Save", 2, row, 1, 1 );
    ( (LabelComponent) component ).setCaption( "Save" );
    ( (ButtonComponent) component ).setOnAction( "actionEvent:Save" );
    component = view.createViewComponent( (byte) 2, "Button_Cancel", 3, row, 1, 1 );
    ( (LabelComponent) component ).setCaption( "Cancel" );
    ( (ButtonComponent) component ).setOnAction( "actionEvent:Cancel" );
    view.redisplay();
  }

  /**
   * Called when an action was performed within the view.
   * @param e the event.
   */
  public void actionPerformed( ActionEvent e ) throws Exception {
    // Save copies the editing fields into the note, while Cancel only closes the view.
    if( e.getActionCommand().equals( "Save" ) ) {
      String noteString = view.getDocument().stringValue("Note");
      // A null Note field shows a dialog, and nothing is saved.
      if(noteString == null ) {
         ( (View) e.getSource() ).showDialog( new ViewDialog( (byte) 2, application.getCaption( "Leere Notizen können nicht gespeichert werden" ), null ) );
         return;
      }
      // Text longer than MAX_NOTE_LENGTH is cut without warning, so that it fits the four
      // 255-character parts.
      if(noteString.length()>MAX_NOTE_LENGTH) noteString = noteString.substring( 0, MAX_NOTE_LENGTH ); 
      
      String note1="";
      String note2="";
      String note3="";
      String note4="";
      note1 = noteString;
      // Splitting works like this: a 600-character text gives note1 = characters 0 to 254, note2 =
      // 255 to 509, note3 = 510 to 599 (90 characters) and an empty note4; each tail is cut to 255
      // below.
      if(noteString.length() > 255) note2 = noteString.substring(255);
      if(noteString.length() > 510) note3 = noteString.substring(510);
      if(noteString.length() > 765) note4 = noteString.substring(765);
      if(note1.length() > 255) note1 = note1.substring(0,255);
      if(note2.length() > 255) note2 = note2.substring(0,255);
      if(note3.length() > 255) note3 = note3.substring(0,255);
      if(note4.length() > 255) note4 = note4.substring(0,255);
      // All four parts are written on every save, so a shorter text clears parts left over from a
      // longer earlier one.
      note.setValue("Note1",note1);
      note.setValue("Note2",note2);
      note.setValue("Note3",note3);
      note.setValue("Note4",note4);
      note.setValue("Description",view.getDocument().stringValue("Description"));
      // State 0 is treated as a new note: after saving, the insert action runs on the source and
      // the view closes, both only when an insert action was given; an existing note is saved and
      // the form is rebuilt.
      if( note.getState() == 0 ) {
    	  note.save( false );
    	  if( onInsert_actionEvent != null ) {
    		  application.performDocumentAction( source, onInsert_actionEvent + note.stringValue("ID") );
          application.close( view );
        }
      } else {
    	  note.save( false );
        install();
      }
    } else if( e.getActionCommand().equals( "Cancel" ) ) {
      application.close( view );
    }
  }




}
