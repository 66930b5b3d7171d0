/*
 * Selects invoice headers still in status "No Invoice" and queues one reminder mail per configured
 * employee for each of them. The plugin applies when an action's Option is "Reminder
 * InvoiceHeader". getSources runs the query, getRecipients takes the employees from
 * TimedAction2.getEmployees, and the collection overload of performAction adds the mails to
 * mailTable through the TimedActionManager. isActionSplittedByUsers returns false, and the
 * single-recipient performAction overload does nothing.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.EMailException;

import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

/**
 * Reminds the configured employees about invoice headers still in status "No Invoice".
 */
class Plugin_ReminderInvoiceHeader implements TimedActionPlugin {

	/**
	 * Obtained from the server once, when each plugin instance is created.
	 */
	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	protected TimedAction2 timedActions;


	public Plugin_ReminderInvoiceHeader( Application application, TimedAction2 timedActions ) {

		this.timedActions = timedActions;
	}


	public boolean doesHandle( Document action ) {
		// Checking for null before equals avoids a NullPointerException when Option exists but is
		// empty; the match is exact and case-sensitive.
		if ( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null &&
			action.stringValue( "Option" ).equals( "Reminder InvoiceHeader" ) ) {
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

		// An action-level MailSubject wins; only when it is absent is the "Reminder InvoiceHeader"
		// caption used as the subject.
		String subject = action.stringValue( "MailSubject" );

		if ( subject == null )
			subject = application.getCaption( "Action", "Reminder InvoiceHeader" );

		// With no recipients the loop body never runs and no mail is queued for this invoice
		// header.
		for ( int i = 0; i < recipients.getDocumentCount(); i++ ) {
			try {
				// The body uses "\n" line breaks rather than the "<br>" used by the other
				// reminders. The caption keys are passed without a section, unlike elsewhere.
				manager.addMail( mailTable, recipients.getDocumentLink( i ), subject, source.getDisplayName(),
								source.getDisplayName() + "\n" + application.getCaption( "mit Rechnungsdatum" ) + "  " + ( source.dateValue( "InvoiceDate" ) != null ? source.dateValue( "InvoiceDate" ).getDateString() : "" ) + "\n" + application.getCaption( "wurde bisher noch nicht übernommen." ) );

			} catch ( EMailException ex ) {
				// A failed mail for one recipient is handed to the exception handler, and the loop
				// goes on with the remaining recipients.
				ExceptionHandler.handle( ex );
			}
		}
	}

	public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {
	}

	/**
	 * Access control is off, so every such invoice header is reported regardless of who runs the
	 * action.
	 */
	public CollectionDocument getSources( Application application, Document action ) {
		Query q = new Query();
		q.setDocumentType( "InvoiceHeader" );
		q.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "No Invoice" ) ) );
		q.setAccessControl( false );

		return application.performQuery( q );
	}
}
