/*
 * Writes "Comment" documents when a document's parent link is set or removed. addComment adds one
 * comment under the document's current "Parent" and, when an old parent value is passed, one more
 * under that old parent with a localized "Sub module head removed:" title. Each comment stores the
 * document's display name, the server time and a link to the current Projectile user. After each
 * comment, any open view of that parent is asked to run its after-toolbar action.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

public class Comments {

	/**
	 * The two branches run independently, so one call can write zero, one or two comments. A null
	 * doc returns at once and writes none.
	 */
	public static void addComment( Document doc, String commentTitle , Value oldParent ) {
		if( doc==null ) return;

		Application a = doc.getApplication();
		Projectile p = (Projectile) a.getComponentOfType( Projectile.class );

		if( !doc.getValue( "Parent" ).isNull() ) {
			Document parent = null;
			DocumentLink parentLink = doc.documentLinkValue( "Parent" );
			parentLink.setAccessControl( false );

			// A failed lookup is only logged. It leaves parent null, which skips the comment for
			// the new parent but not the old-parent branch below.
			try {
				parent = a.getDocument( parentLink );
			}
			catch( DatastoreException ex ) {
				a.log( ex );
			}
			catch( AccessException ex ) {
				a.log( ex );
			}

			if( parent != null ) {


				Document comment = a.createDocument( "Comment" );

				comment.setValue( "Document", new DocumentLink( parent ) );

				String title = commentTitle;
				String text = doc.getDisplayName();

				comment.setValue( "Title", title );
				comment.setValue( "Text1", text );
				comment.setValue( "CreationDate", Server.getServer().now() );
				comment.setValue( "CreatedBy", new DocumentLink( p.getUser() ) );

				// A failed save is only logged, and the parent's view is still asked to run its
				// action below.
				try {
					comment.save( true );
				}
				catch( DatastoreException ex ) {
					a.log( ex );
				}
				catch( ApplicationException ex ) {
					a.log( ex );
				}

				View v = a.getViewManager().getViewForDocument( parentLink );
				if( v != null ) {
					try {
						a.performViewAction( v, "actionEvent:AfterToolbarAction" );
					}
					catch( Exception ex ) {
						a.log( ex );
					}
				}
			}
		}

		if( oldParent!=null && !oldParent.isNull() ) {

			Document comment = a.createDocument( "Comment" );

			// oldParent is stored as the link value unchanged. The view lookup below reads the
			// same value through documentLinkValue().
			comment.setValue( "Document", oldParent );
			String title = a.getCaption( "CommentView", "Sub module head removed:" );
			String text = doc.getDisplayName();

			comment.setValue( "Title", title );
			comment.setValue( "Text1", text );
			comment.setValue( "CreationDate", Server.getServer().now() );
			comment.setValue( "CreatedBy", new DocumentLink( p.getUser() ) );

			try {
				comment.save( true );
			}
			catch( DatastoreException ex ) {
				a.log( ex );
			}
			catch( ApplicationException ex ) {
				a.log( ex );
			}

			View v = a.getViewManager().getViewForDocument( oldParent.documentLinkValue() );
			if( v != null ) {
				try {
					a.performViewAction( v, "actionEvent:AfterToolbarAction" );
				}
				catch( Exception ex ) {
					a.log( ex );
				}
			}
		}
	}
}
