package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * The part of a note that does not fit into a document's Note field. It is kept in a note
 * document of its own, linked from the document's link field (FurtherNote or
 * FurtherInternalNote), with the text in a field of that same name.
 */
public class ExtendedNote {

	private static final String[] LINK_FIELDS = { "FurtherNote", "FurtherInternalNote" };


	/**
	 * Writes the text into the note document the existing link points to, or into a new note
	 * document of the given type, which the source document then links in its link field.
	 */
	public static void createNote( Application application, DocumentLink source,
		DocumentLink existingNote, String text, String noteType, String linkField )
		throws DatastoreException, ApplicationException {

		Document note = null;
		if( existingNote != null ) {
			existingNote.setAccessControl( false );
			try {
				note = application.getDocument( existingNote );
			} catch( DataNotFoundException ex ) {
				note = null;
			}
		}
		boolean created = note == null;
		if( created ) {
			note = application.create( noteType );
		}
		note.setValue( linkField, text );
		note.save( true );

		if( created ) {
			source.setAccessControl( false );
			Document sourceDocument = application.getDocument( source );
			sourceDocument.setValue( linkField, note.createDocumentLink() );
			sourceDocument.save( true );
		}
	}


	/**
	 * The text of the linked note document; empty when there is none.
	 */
	public static String getNote( Application application, DocumentLink note, String linkField ) {
		if( note == null ) {
			return "";
		}
		note.setAccessControl( false );
		try {
			Document noteDocument = application.getDocument( note );
			String text = noteDocument.stringValue( linkField );
			return text == null ? "" : text;
		} catch( DataNotFoundException ex ) {
			application.log( ex );
			return "";
		}
	}


	/**
	 * Deletes the note documents the document links.
	 */
	public static void removeNote( Document document ) throws DatastoreException, ApplicationException {
		Application application = document.getApplication();
		for( int i = 0; i < LINK_FIELDS.length; i++ ) {
			if( !document.hasValue( LINK_FIELDS[ i ] ) ) {
				continue;
			}
			DocumentLink link = document.documentLinkValue( LINK_FIELDS[ i ] );
			if( link == null ) {
				continue;
			}
			link.setAccessControl( false );
			try {
				application.getDocument( link ).delete( true, true, ArchiveManagerContainer.DEFAULT );
			} catch( DataNotFoundException ex ) {
				// already gone
			} catch( AccessException ex ) {
				application.log( ex );
			}
		}
	}

}
