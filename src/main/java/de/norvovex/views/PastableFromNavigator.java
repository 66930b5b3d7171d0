package de.norvovex.views;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

/**
 * Target handed to the navigator with a collection shown there: a document picked in the
 * navigator is pasted into the list field of the view's document (e.g. "Jobs").
 */
public class PastableFromNavigator {

	private View view;

	private String field;

	public PastableFromNavigator( View view, String field ) {
		this.view = view;
		this.field = field;
	}

	/** Adds the link to the field's list unless it is there already, and shows the view again. */
	public void paste( DocumentLink link ) {
		view.getDocument().collectionValue( field ).add( new Value( link ), (byte) 0 );
		view.redisplay();
	}

}
