/*
 * Shows a note editor for a document and writes the edited text back into the note. One
 * constructor creates and links a new note, the other takes over a view already holding a note;
 * both swap in a working document with Note and Description fields, register this object as the
 * action listener and call install. install copies the note into the working document and lays out
 * the form. actionPerformed splits the edited text across the note's four stored parts, saves it,
 * and either fires the insert event and closes the view or rebuilds the form.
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

import java.awt.event.ActionEvent;

/**
 * A view to edit notes
 *
 */
public class NoteView implements ExtendedActionListener {

	/**
	 * Prefix of the action sent to the source document once a new note is saved; the note ID is
	 * appended to it.
	 */
	private String onInsert_actionEvent;
	private Document source;
	private Document note;
	private View view;
	private Application application;

	// Vier Felder zu je 255 Zeichen
	public static final int MAX_NOTE_LENGTH = 255 * 4;

	/**
	 * Constructor for a new note.
	 *
	 * @param source the containing document
	 * @param onInsert_actionEvent
	 *            the actionEvent to trigger, when inserting has been finished
	 * @param description the description to set
	 */
	public NoteView(Document source, String onInsert_actionEvent,
					String description) {
		this.onInsert_actionEvent = onInsert_actionEvent;
		this.source = source;
		application = source.getApplication();

		// The new note is linked to its source document and given its description before the view
		// is shown.
		note = application.createDocument("Note");
		note.setValue("Document", new DocumentLink(source));
		note.setValue("Description", description);

		//Begin dynamic views
		view = application.getViewManager().createView();
		try {
			// The view edits its own document, not the note, so nothing is written to the note
			// until Save is handled.
			view.getDocument(true).addValue("Note", new Value(""), false);
			view.getDocument(true).addValue("Description", new Value(""), false);
		} catch (Exception ex) {}

		view.setActionListener(this);
		install();

		try {
			application.show(view);
		} catch (Exception ex) {
			application.log(ex);
		}
	}

	/**
	 * Constructor for editing an existing note.
	 *
	 * @param view the view holding the note to edit
	 */
	public NoteView(View view) {
		this.view = view;
		application = view.getApplication();
		view.setActionListener(this);

		// The note must be taken from the view before setDocument below replaces the view's
		// document with the working copy.
		note = view.getDocument();
		DocumentLink sourceLink = note.documentLinkValue("Document");
		sourceLink.setAccessControl(false);
		try {
			// If loading fails, source stays null and install shows an error caption in place of
			// the document name.
			source = application.getDocument(sourceLink);
		} catch (Exception ex) {
			application.log(ex);
		}

		// Begin dynamic views
		view.setDocument(new DocumentImpl(application));
		try {
			view.getDocument(true).addValue("Note", new Value(""), false);
			view.getDocument(true).addValue("Description", new Value(""), false);
		} catch (Exception ex) {}

		install();
	}

	/** Installs the ui */
	public void install() {
		view.clear();

		view.setProperty("Caption", new Value(note.getDisplayName()));

		// The four stored parts are joined into one text, with any missing part read as an empty
		// string.
		view.getDocument().setValue(
				"Note",
				((note.stringValue("Note1") == null) ? "" : note.stringValue("Note1"))
				+ ((note.stringValue("Note2") == null) ? "" : note.stringValue("Note2"))
				+ ((note.stringValue("Note3") == null) ? "" : note.stringValue("Note3"))
				+ ((note.stringValue("Note4") == null) ? "" : note.stringValue("Note4")));
		view.getDocument().setValue("Description",
				(note.stringValue("Description") == null) ? "" : note.stringValue("Description"));

		// Layout starts at grid row 2 and moves one row per line of the form.
		int row = 2;

		view.createViewComponent((byte) 1, "Description_Label", 0, row, 1, 1).setCaption("Description");
		view.createViewComponent((byte) 3, "Description", 2, row, 1, 1);
		row++;

		view.createViewComponent((byte) 1, "Document_Label", 0, row, 1, 1).setCaption("Document");
		view.createViewComponent((byte) 1, "Document", 2, row, 1, 1)
		.setCaption((source == null) ? application.getCaption("Error", "Could not load Document")
				: source.getDisplayName());
		row++;

		ViewComponent component = view.createViewComponent((byte) 3, "Note", 0, row, 3, 1);
		component.setTextColumns(100);
		component.setTextRows(30);
		row++;


		view.createViewComponent((byte) 1, "Length_Label", 0, row, 1, 1).setCaption("Max.Chars=" + MAX_NOTE_LENGTH);

		component = view.createViewComponent((byte) 2, "Button_Save", 2, row, 1, 1);
		component.setCaption("Save");
		// The commands Save and Cancel set here are the ones actionPerformed compares against.
		component.setOnAction("actionEvent:Save");
		component = view.createViewComponent((byte) 2, "Button_Cancel", 3, row, 1, 1);
		component.setCaption("Cancel");
		component.setOnAction("actionEvent:Cancel");

		view.redisplay();
	}

	/**
	 * Interface for working with the note
	 */
	public void actionPerformed(ActionEvent e) throws Exception {

		if (e.getActionCommand().equals("Save")) {

		  	String noteString =
		      view.getDocument().stringValue("Note");

		  	// A null Note value stops the save with a dialog before any field of the note is
		  	// changed.
		  	if (noteString == null) {
				((View) e.getSource()).showDialog(
					new ViewDialog(
						  (byte) 2,
						  application.getCaption("Leere Notizen k\u00f6nnen nicht gespeichert werden"),
						  null));
					return;
		  	}
		  	// Text is cut to 1020 characters and then spread over four parts of at most 255. For
		  	// 600 characters, Note1 holds 0 to 254, Note2 holds 255 to 509, Note3 holds 510 to 599
		  	// and Note4 stays empty.
		  	if (noteString.length() > MAX_NOTE_LENGTH) {
	  			noteString = noteString.substring(0, MAX_NOTE_LENGTH);
		  	}

		  	String note1 = "";
		  	String note2 = "";
		  	String note3 = "";
		  	String note4 = "";

		  	note1 = noteString;
		  	if (noteString.length() > 255){
		  		note2 = noteString.substring(255);
		  	}
		  	if (noteString.length() > 510){
		  		note3 = noteString.substring(510);
		  	}
		  	if (noteString.length() > 765){
		  		note4 = noteString.substring(765);
		  	}

		  	if (note1.length() > 255)
		  		note1 = note1.substring(0, 255);

		  	if (note2.length() > 255)
		  		note2 = note2.substring(0, 255);

		  	if (note3.length() > 255)
		  		note3 = note3.substring(0, 255);

		  	if (note4.length() > 255)
		  		note4 = note4.substring(0, 255);

		  	this.note.setValue("Note1", note1);
		  	this.note.setValue("Note2", note2);
		  	this.note.setValue("Note3", note3);
		  	this.note.setValue("Note4", note4);


		  	this.note.setValue("Description",
		  			view.getDocument().stringValue("Description"));

		    // A note in state 0 fires the insert action on the source and closes the view only
		    // when an insert event was given; otherwise the view stays open. Any other state saves
		    // and rebuilds the form with the stored values.
		    if(	this.note.getState() == 0){
		    	this.note.save(false);
		    	if(onInsert_actionEvent != null){
		    		application.performDocumentAction(source, onInsert_actionEvent + this.note.stringValue("ID"));
		    		application.close(view);
		    	}
		    }
		    else{
		      	this.note.save(false);
		    	install();
			}

		} else if (e.getActionCommand().equals("Cancel")) {
			application.close(view);
		}
	}

}
