/*
 * Sends birthday reminders: getSources queries active employees with a condition on Birthdate, and
 * performAction is then called with each employee as the source. It compares that employee's
 * birthday, moved into the current year, with today shifted by a configured number of days, and on
 * a match queues a localized message for every recipient. Number01 holds the offset: positive
 * means days before the birthday, negative days after, zero the day itself. Recipients are the
 * employees configured on the action via TimedAction2.getEmployees.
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
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Hashtable;

class Plugin_ReminderBirthday implements TimedActionPlugin {

	protected TimedActionManager manager = Server.getServer()
			.getTimedActionManager();
	protected TimedAction2 timedActions;

	public Plugin_ReminderBirthday(Application application, TimedAction2 timedActions) {
		this.timedActions = timedActions;
	}

	/*
	 * The plug-in manager checks for the particular option whether the plug-in
	 * implementation is responsible for a particular timed action instance.
	 */
	public boolean doesHandle(Document action) {

		// Matches only when Option is present, non-null and exactly "ReminderBirthday".
		if (action.hasValue("Option") && action.stringValue("Option") != null
				&& action.stringValue("Option").equals("ReminderBirthday")) {
			return true;
		} else {
			return false;
		}

	}

	public boolean isActionSplittedByUsers(Document action) {

		return false;

	}

	public CollectionDocument getRecipients( Application application, Document action,  Document source) {
		return timedActions.getEmployees(application, action);
	}

	/*
	 * This method has to check the actions source(s) for a particular
	 * condition. If the condition is true the mailing should be performed.
	 * Source(s) means that sometimes are they conditions for a set of data
	 * like in case of the "Birthday Reminder" or "Total Project Time
	 * Exceeded".
	 */
	public void performAction( Application application,  Document action,  Document source,  CollectionDocument recipients, Hashtable mailTable) {

		Projectile projectile = (Projectile) application.getData("Projectile");

		String subject = application.getCaption("TimedActions", "Reminder Birthday");
		
		Document addInfo = action.getAdditionalInformation(false);
		
		// Without additional information the offset stays 0, so only birthdays falling today
		// match.
		int dayMod = 0;
		
		if (addInfo != null)
			dayMod = addInfo.intValue("Number01");
		
		
		// The check day is today set to midnight plus dayMod days; with dayMod 3, an employee
		// whose birthday is three days ahead matches and gets a "3 days till" message.
		DateTime checkDay = new DateTime();
		checkDay.setMidnight(false);
		checkDay.add(Calendar.DATE,dayMod);
		
		// The birth year is replaced by the check day's year so only day and month count, and
		// setting midnight makes compare line up at day precision.
		DateTime birthday = source.dateValue("Birthdate");
		birthday.set(Calendar.YEAR, checkDay.get(Calendar.YEAR));
		birthday.setMidnight(false);
		
		if (birthday.compare(checkDay) == 0 ) {
			
			LocalizedString message = null;
			
			// Without a first name, only Name is passed and the placeholder numbers shift down by
			// one; a negative offset is negated for display, so -2 reads "2 days since".
			if  ( source.stringValue("FirstName") == null   ) {
				if (dayMod == 0)
					message = new LocalizedString ("TimedActions", "Today is $0's Birthday!", source.stringValue ( "Name" ));
				else if (dayMod < 0)
					message = new LocalizedString ("TimedActions", "$1 days since $0's Birthday", source.stringValue ( "Name" ), dayMod * -1 + "");
				else
					message = new LocalizedString ("TimedActions", "$1 days till $0's Birthday", source.stringValue ( "Name" ), dayMod + "");
			}
			else {
				if (dayMod == 0)
					message = new LocalizedString ("TimedActions", "Today is $0 $1's Birthday!", source.stringValue ( "FirstName" ), source.stringValue ( "Name" ));
				else if (dayMod < 0)
					message = new LocalizedString ("TimedActions", "$2 days since $0 $1's Birthday", source.stringValue ( "FirstName" ), source.stringValue ( "Name" ), dayMod * -1 + "");
				else
					message = new LocalizedString ("TimedActions", "$2 days till $0 $1's Birthday", source.stringValue ( "FirstName" ), source.stringValue ( "Name" ), dayMod + "");
						
			}
			
		

			// Each recipient gets the subject caption, the employee's display name and the message
			// rendered for this application; an EMailException is handed to ExceptionHandler and
			// the loop continues.
			for (int i = 0; i < recipients.getDocumentCount(); i++) {
				
				try {
					
					manager.addMail(mailTable, recipients.getDocumentLink(i), subject, source.getDisplayName(true), message.toString(application));

				} catch (EMailException ex2) {
					ExceptionHandler.handle(ex2);
				}

			}
			
		}

	}

	public void performAction (Application application, 
				     Document action, 
				     Document source, 
				     DocumentLink recipient,
				     Hashtable mailTable) {

	}
	

	
	public CollectionDocument getSources(Application application,
			Document action) {
		
		// Loads active employees without access control, filtered on Birthdate; each result
		// becomes one source for performAction.
		Query q = new Query();
		q.setDocumentType("Employee");
		q.setAccessControl(false);
		
		q.add(Query.exp("Active", "=", new Value(true)));
		q.add(Query.exp("Birthdate", "!=",new Value((byte) 4)));
		return application.perform(q);

	}

}
