/*
 * Shows a confirmation dialog that lists the KHK export files and deletes those files if the user
 * confirms. The constructor reads the file list once, stores it in a field and shows the dialog
 * with this object as the ActionListenerHelper target. oK and cancel are the two handlers; each
 * closes the dialog view, and only oK deletes files.
 */
package de.norvovex.modules.KHK;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.CollectionUtils;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayIterator;

public class ClearExportFile implements ApplicationComponent, InstantiatingComponent {

	private ActionListenerHelper actionListenerHelper;

	private KHK khk;

	/**
	 * Shared between the constructor, which lists these files in the dialog text, and oK, which
	 * deletes them.
	 */
	private File[] files;

	public ClearExportFile( Application application, Projectile pm ) {

		super();

		actionListenerHelper = new ActionListenerHelper( this );

		khk = pm.getKHK();

		files = khk.getExportFiles();
		// The names are joined with line breaks, so the question shows one file per line beneath
		// the caption.
		String fileNames = CollectionUtils.toString(
				new ArrayIterator( files ), "\n" );

		SimpleInputDialog dialog = new SimpleInputDialog(
				application.getCaption( "Question", "Delete files" )
						+ ":\n"
						+ fileNames, new DocumentImpl( application ), actionListenerHelper );
		// oK deletes this same array, so it deletes the list shown, not whatever is
		// present at confirm time.
		dialog.putData( "files", files );

		try {
			// A failure to show the dialog is reported to the user through the application instead
			// of being thrown from the constructor.
			application.show( dialog );
		}
		catch( ApplicationException ex ) {
			application.show( ex );
		}

	}

	public void oK( ActionEvent e, View view ) {

		Iterator iterator = new ArrayIterator( files );

		while( iterator.hasNext() ) {
			File file = (File)iterator.next();
			// The result of delete is not checked; the loop goes on to the next file and the view
			// closes afterwards in either case.
			file.delete();
		}

		view.getApplication().close( view );

	}

	public void cancel( ActionEvent e, View view ) {

		// Closes the dialog without touching any file.
		view.getApplication().close( view );

	}


}
