/*
 * Sends a reminder when a contract reaches its notice point. getSources loads every Contract
 * document. For each contract, performAction moves DateEnd back by the span named in its Period
 * field. It queues a mail for every recipient only when today's date equals that shifted date.
 * Recipients come from the TimedAction2 helper and do not depend on the contract.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import java.util.Calendar;
import java.util.Hashtable;

class Plugin_ReminderContractExpires implements TimedActionPlugin {

	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	protected TimedAction2 timedActions;


	public Plugin_ReminderContractExpires( Application application, TimedAction2 timedActions ) {

		this.timedActions = timedActions;
	}


	public boolean doesHandle( Document action ) {
		if ( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null &&
			action.stringValue( "Option" ).equals( "Reminder Contract expires" ) ) {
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
		DateTime contractEnd = source.dateValue( "DateEnd" );
		String period = source.stringValue( "Period" );
		// A missing Period becomes an empty string, so the comparisons below never run on null. An
		// empty or unknown period leaves DateEnd unshifted, making the reminder fall on the end
		// day itself.
		if ( period == null ) period = "";

		// field codes: 6 = day of year, 2 = month, 1 = year
		if ( period.equals( "Daily" ) ) {
			contractEnd.add( Calendar.DAY_OF_YEAR, -1 );
		} else if ( period.equals( "Weekly" ) ) {
			contractEnd.add( Calendar.DAY_OF_YEAR, -7 );
		} else if ( period.equals( "Monthly" ) ) {
			contractEnd.add( Calendar.MONTH, -1 );
		} else if ( period.equals( "Quartal" ) ) {
			contractEnd.add( Calendar.MONTH, -3 );
		} else if ( period.equals( "Halfyearly" ) ) {
			contractEnd.add( Calendar.MONTH, -6 );
		} else if ( period.equals( "Yearly" ) ) {
			contractEnd.add( Calendar.YEAR, -1 );
		}

		// This is an exact day match, so the reminder fires only on a run that falls on the
		// shifted day. For example, a Weekly contract is reported exactly seven days before
		// DateEnd, and a Quartal contract three months before.
		if ( new Value( new DateTime() ).dateValue().compare( contractEnd ) == 0 ) {

			// For a period outside the listed ones, no span text is appended, so the message ends
			// after the "will expire in" caption.
			String message = source.getDisplayName() + " " + application.getCaption( "TimedActions", "will expire in" ) + " ";

			if ( period.equals( "Daily" ) ) {
				message += application.getCaption( "TimedActions", "one day" );
			} else if ( period.equals( "Weekly" ) ) {
				message += application.getCaption( "TimedActions", "one week" );
			} else if ( period.equals( "Monthly" ) ) {
				message += application.getCaption( "TimedActions", "one month" );
			} else if ( period.equals( "Quartal" ) ) {
				message += application.getCaption( "TimedActions", "three months" );
			} else if ( period.equals( "Halfyearly" ) ) {
				message += application.getCaption( "TimedActions", "half a year" );
			} else if ( period.equals( "Yearly" ) ) {
				message += application.getCaption( "TimedActions", "one year" );
			}

			for ( int i = 0; i < recipients.getDocumentCount(); i++ ) {
				try {
					// Every recipient gets the same subject and message; a failing address is
					// handled and the loop goes on.
					manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder Contract expires" ), source.getDisplayName(), message );
				} catch ( EMailException ex ) {
					ExceptionHandler.handle( ex );
				}
			}
		}
	}

	public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {
	}

	/**
	 * All contracts are loaded with access control off; the date check happens per contract in
	 * performAction.
	 */
	public CollectionDocument getSources( Application application, Document action ) {
		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "Contract" );
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

		return application.performQuery( q );
	}
}
