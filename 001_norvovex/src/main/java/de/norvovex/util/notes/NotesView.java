/*
 * Adds a list of a document's notes beneath the fields of an existing document view and keeps it
 * in place as the view is used. The constructor takes over the view's action listener, keeps the
 * previous one, and builds the layout through install. install rebuilds the view, counts the
 * visible field rows overall or per tab to find where the notes begin, and calls installNotes once
 * for a view without tabs or once per tab. Every action event rebuilds the view before being
 * handed to the previous listener.
 */
package de.norvovex.util.notes;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.Tabs;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Logic for displaying notes (embedded comments)
 * for the DocumentView
 *
 */
public class NotesView implements ExtendedActionListener {

	private	Application		application;
	private	Projectile 		projectile;
	private	View			view;
	/**
	 * The listener the view had before this object replaced it; every event is forwarded to it.
	 */
	private ExtendedActionListener			actionListener;


	/**
	 * Start editing notes.
	 * @param application the active application
	 * @param view the view, that shall be edited
	 */
	public NotesView(Application application, View view)
	throws ApplicationException {
		this.application = application;
		this.view = view;
		this.projectile = (Projectile) application.getData("Projectile");

		// The existing listener is looked up and stored before this object is set, so it is not
		// lost.
		view.findActionListener();
		actionListener = view.getActionListener();

		view.setActionListener(this);
		install();
	}


	protected void install() throws ApplicationException {
		// Clean
		view.clear();

		Tabs tabs = view.getTabs();

		if (tabs != null) {
			tabs.select(0);
		}

		Document document = view.getDocument();

		view.getDesignDocument().setValue("ComponentSpacing", 0);
		view.getDesignDocument().setValue("Name", document.getType());

		view.getDesignDocument().setValue(
		  "OnInit",
		  "actionEvent:OnInit");

		view.install((byte) 0, true);

		// Counts the number of visible fields
		int row = 0;
		// A field counts as a row when its Visible property is missing or true.
		for (int i = 0; i < document.size(); i++) {
			// Only the visible properties
			// and only properties, that
			// will really be visible
			if  (document.getProperty(i, "Visible") == null
			      || document.getProperty(i, "Visible").booleanValue()) {
				row++;
			}
		}

		Vector rowsForTabs = null;
		// Count rows for each tab
		if (tabs != null) {
			rowsForTabs = new Vector();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				String tabName = tabs.getTab(i);
				int rowsForTab = 0;
				for (int j = 0; j < document.size(); j++) {
					// A visible field counts for a tab when it has no Tab property or names that
					// tab. When the view has an all tab, every visible field counts for the last
					// tab.
					if (( document.getProperty(j, "Visible") == null
					    || document.getProperty(j, "Visible").booleanValue())
					    && ( document.getProperty(j, "Tab") == null
					       || document.getProperty(j, "Tab").stringValue().equals(tabName)
					       || tabs.getAllTab() != AllTab.NONE && i == tabs.getTabCount() - 1  ) ) {
						rowsForTab++;
					}
				}

				rowsForTabs.addElement(new Integer(rowsForTab));
			}
		}


		// Notes begin three rows below the counted fields, plus one more per tab. With 5 visible
		// fields and no tabs, the first note starts at row 8.
		int spaceBeforeNotes = 3;

		// Kommentare hinzufuegen
		if (document.hasValue("Notes")) {
		    if (document.collectionValue("Notes") != null) {
				if (rowsForTabs == null) {
					installNotes(null, row + spaceBeforeNotes);
				} else {
					// one extra row for each tab
					for (int i = 0; i < tabs.getTabCount(); i++) {
						installNotes(tabs.getTab(i), ((Integer) rowsForTabs.elementAt(i)).intValue() + spaceBeforeNotes + 1);
					}
				}
			}
		}

		//	 Display the view
		view.redisplay();

	}


	/** Builts a table of notes */
	private void installNotes(String tab, int row) {
		Document document = view.getDocument();
		boolean shaded = false;

		// Colors for the rows
		Value shaded1 = application.getSystemProperty("Shaded1");
		Value shaded2 = application.getSystemProperty("Shaded2");

		Collection notes = document.collectionValue("Notes");
		// Notes are shown from the last collection entry to the first.
		for (int i = notes.size() - 1; i >= 0; i--) {
			DocumentLink noteLink = notes.get(i).documentLinkValue();

			try {
				// Shading alternates per note, so the first note shown uses Shaded1. A note that
				// fails to load is skipped by the empty catch, but still toggles the shading.
				shaded = !shaded;
				int rowStart = row;
				Document note = application.getDocument(noteLink);

				ViewComponent component = view.createViewComponent(
				  (byte) 0,
				  "empty_" + row,
				  1,
				  row,
				  1,
				  1,
				  tab);
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}

				// Each note uses four rows in column 0, namely description, employee, created and
				// an edit button, each with a shaded filler in column 1.
				component = view.createViewComponent(
						(byte) 1, "header_" + row, 0, row++, 1, 1, tab);
				component.setCaption(note.stringValue("Description"));
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}

				component = view.createViewComponent(
						(byte) 0,
						"empty_" + row,
						1,
						row,
						1,
						1,
						tab);
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}
				component = view.createViewComponent(
						(byte) 1, "employee_" + row, 0, row++, 1, 1, tab);
				component.setCaption(application.getCaption(
						note.documentLinkValue("Employee"), false));
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}

				component = view.createViewComponent(
						(byte) 0,
						"empty_" + row,
						1,
						row,
						1,
						1,
						tab);
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}
				component = view.createViewComponent(
						(byte) 1, "created_" + row, 0, row++, 1, 1, tab);
				component.setCaption(note.stringValue("Created"));
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}

				component = view.createViewComponent(
						(byte) 0,
						"empty_" + row,
						1,
						row,
						1,
						1,
						tab);
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}
				component = view.createViewComponent(
						(byte) 2, "more_" + row, 0, row++, 1, 1, tab);
				component.setCaption(application.getCaption("NotesView", "Edit"));
				// The button runs a script that opens the note, rebuilt from the link's string
				// form.
				component.setOnAction(
						"application.showDocument( application.getDocument( "
						+ "factory.newDocumentLink( \""
						+ noteLink.toString()
						+ "\" ) ) );"
						) ;
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}

				int rowEnd = row;
				String msg = "";

				if (note.stringValue("Note1") != null) {
					msg += note.stringValue("Note1");
				}
				if (note.stringValue("Note2") != null) {
					msg += note.stringValue("Note2");
				}
				if (note.stringValue("Note3") != null) {
					msg += note.stringValue("Note3");
				}
				if (note.stringValue("Note4") != null) {
					msg += note.stringValue("Note4");
				}

				// The joined note text fills column 2 alongside the four rows; starting at row 8,
				// it spans rows 8 to 11.
				component = view.createViewComponent(
						(byte) 1, "note_" + rowStart, 2, rowStart, 1, rowEnd - rowStart, tab);

				component.setCaption(msg);
				if (shaded) {
					component.setBackgroundColor(shaded1);
				} else {
					component.setBackgroundColor(shaded2);
				}

				// One blank row follows each note, so the next note starts five rows lower, at 13
				// in that example.
				row++; // For spacing

			} catch (Exception ex) {}
		}
	}


	public void actionPerformed(ActionEvent e) throws Exception {
		// Rebuild the view, then pass the event on

        install();

		// The view is rebuilt first, so the previous listener handles the event on the rebuilt
		// layout.
		actionListener.actionPerformed(e);

	}

}
