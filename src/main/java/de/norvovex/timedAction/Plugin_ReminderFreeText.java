/*
 * Sends a free-text reminder whose content is stored on the timed action itself. getSources
 * returns a collection holding only the action, so performAction receives that action as its
 * source. It then mails the action's Text field to every recipient supplied by the TimedAction2
 * helper.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.EMailException;

import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

class Plugin_ReminderFreeText implements TimedActionPlugin {

	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	protected TimedAction2 timedActions;


	public Plugin_ReminderFreeText( Application application, TimedAction2 timedActions ) {

		this.timedActions = timedActions;
	}


	public boolean doesHandle( Document action ) {
		if ( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null &&
			action.stringValue( "Option" ).equals( "Reminder" ) ) {
			return true;
		}
		return false;
	}

	public boolean isActionSplittedByUsers( Document action ) {
		return false;
	}

	public CollectionDocument getRecipients( Application application, Document action, Document source ) {
		return timedActions.getEmployees( application, action );
	}

	public void performAction( Application application, Document action, Document source, CollectionDocument recipients, Hashtable mailTable ) {
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// The subject falls back to a "No Subject" caption when MailSubject is null.
		String subject = source.stringValue( "MailSubject" );

		if ( subject == null )
			subject = application.getCaption( "TimedActions", "No Subject" );

		for ( int i = 0; i < recipients.getDocumentCount(); i++ ) {
			try {
				// The subject is passed both as the mail subject and in the slot the other plugins
				// fill with the source's display name. A failing address is handled, and the loop
				// continues with the next recipient.
				manager.addMail( mailTable, recipients.getDocumentLink( i ), subject, subject, source.stringValue( "Text" ) );
			} catch ( EMailException ex ) {
				ExceptionHandler.handle( ex );
			}
		}
	}

	public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {
	}

	public CollectionDocument getSources( Application application, Document action ) {
		// The action is its own only source, so each run produces one reminder per recipient.
		CollectionDocument sources = new CollectionDocumentImpl( application, "" );
		sources.addDocument( action );

		return sources;
	}
}
