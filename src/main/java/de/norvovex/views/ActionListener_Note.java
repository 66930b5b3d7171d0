package de.norvovex.views;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * The view of a Note is the note editor (NoteView), which takes the view's events from OnInit on.
 */
public class ActionListener_Note implements ExtendedActionListener {

	public void actionPerformed( ActionEvent event ) throws Exception {
		View view = (View) event.getSource();
		if ( event.getActionCommand().equals("OnInit") )
			((Projectile) view.getApplication().getData("Projectile")).createNoteView(view);
	}
}
