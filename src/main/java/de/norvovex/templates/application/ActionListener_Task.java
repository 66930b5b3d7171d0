/*
 * Sends notification mails about a ticket document when it is created, reassigned, completed,
 * reopened or tested, and fills default fields when it is created. There are three recipient
 * lookups. Entitled employees and testers are read from the ticket itself, or from its linked
 * modules when the ticket's list is empty. Note readers always come from the modules. Before an
 * update, a reloaded copy of the stored ticket is compared with the edited one, so only people
 * added or removed are mailed. Commands with a numeric suffix flip Completed or Tested, record the
 * note ID, save, and then notify.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.Mail;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.util.Log;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Liefert die Nachrichten, bei der die Anwender informiert werden, wenn neue Tickets angelegt, fertiggestellt und getestet wurden. 
 */
public class ActionListener_Task implements ExtendedActionListener {

	/**
	 * Exact commands are matched first. The four prefix commands end in a note ID, which is parsed
	 * from just after the prefix.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {

		Document document = (Document)e.getSource();
		Application application = document.getApplication();

		if (e.getActionCommand().equals("AfterInsert")) {
			
			// Two mails go out: one to the people who must work on the ticket and one to the
			// module note readers. Someone on both lists gets both.
			sendMail( document, getEntitled( document), new LocalizedString("BugBook", "Ein neues Ticket wurde für Sie angelegt: $0", document.stringValue("Name")));
			sendMail( document, getInfo(document), 		new LocalizedString("BugBook", "Ein neues Ticket ist angelegt worden: $0", document.stringValue("Name")));
		}
		else if (e.getActionCommand().equals("AfterCreate")) {

			// Defaults set at creation: the current user as finder and the application's current
			// time as task date.
			document.setValue( "FoundBy", new DocumentLink( ((Projectile)application.getData("Projectile")).getUser()));
			document.setValue( "TaskDate", application.now());
		}
		else if (e.getActionCommand().equals("BeforeDelete")) {

		}
		else if (e.getActionCommand().equals("BeforeUpdate")) {

			// The copy is reloaded so it holds the stored values, while document keeps the unsaved
			// edits. The two are compared below.
			Document orig = new DocumentImpl(document, true, false);
			orig.reload();
			
			// The list compared depends on the edited flags. Open tickets compare entitled
			// employees, completed but untested tickets compare testers, and tested tickets send
			// nothing.
			if (!(document.booleanValue("Completed"))) {

				Collection entitledBefore = getEntitled(orig);
				Collection entitledAfter = getEntitled(document);

				// getNew(before, after) yields the people newly assigned, and swapping the
				// arguments yields those removed. Example: before {A, B} and after {B, C} give {C}
				// for the first mail and {A} for the second.
				sendMail( document, getNew(entitledBefore, entitledAfter, application), 	new LocalizedString("BugBook", "Sie wurden zur Bearbeitung eines Tickets zugeteilt: $0", document.stringValue("Name")));
				sendMail( document, getNew(entitledAfter, entitledBefore, application), 	new LocalizedString("BugBook", "Sie sollen ein Ticket nicht mehr bearbeiten: $0", document.stringValue("Name")));
			}
			else if (!(document.booleanValue("Tested"))) {

				Collection testerBefore = getTester(orig);
				Collection testerAfter 	= getTester(document);

				sendMail( document, getNew(testerBefore, testerAfter, application), 	new LocalizedString("BugBook", "Sie wurden zum Testen eines Tickets zugeteilt: $0", document.stringValue("Name")));
				sendMail( document, getNew(testerAfter, testerBefore, application), 	new LocalizedString("BugBook", "Sie sollen ein Ticket nicht mehr testen: $0", document.stringValue("Name")));
			}
		}
		else if (e.getActionCommand().equals("AfterDelete")) {

		}
		else if (e.getActionCommand().equals("ValidityChecking")) {

			valid(document);
		}
		else if (e.getActionCommand().equals("AcceptChange")) {

			acceptChange(document);
		}
		else if (e.getActionCommand().startsWith("SetCompletedNote_")) {

			// Reloading first means the check uses the stored flag, so repeating the command on an
			// already completed ticket sends no second mail.
			document.reload();
			if (!(document.booleanValue( "Completed"))) {

				// 17 is the length of "SetCompletedNote_", so "SetCompletedNote_42" gives note ID
				// 42. A non-numeric suffix throws NumberFormatException.
				int noteID = new Integer(e.getActionCommand().substring(17)).intValue();
				document.setValue( "Completed",  true);
				document.setValue( "CompletedNote", noteID);
				// Saving comes before the mails, so if save throws, no notification is sent.
				document.save(true);
				
				sendMail( document, getInfo( document), 		new LocalizedString("BugBook", "Ein Ticket wurde fertiggestellt: $0", document.stringValue("Name")));
				sendMail( document, getTester( document), 		new LocalizedString("BugBook", "Ein Ticket ist zum Testen freigegeben: $0", document.stringValue("Name")));
			}
		}
		else if (e.getActionCommand().startsWith("SetUncompletedNote_")) {

			document.reload();
			if (document.booleanValue( "Completed")) {

				// 19 is the length of "SetUncompletedNote_".
				int noteID = new Integer(e.getActionCommand().substring(19)).intValue();
				document.setValue( "Completed",  false);
				document.setValue( "CompletedNote", noteID);
				document.save(true);
				
				// Reopening notifies all three groups, because work, reading and testing are all
				// affected.
				sendMail( document, getEntitled( document), 	new LocalizedString("BugBook", "Bei einem Ticket wurde die Fertigstellung zurückgenommen: $0", document.stringValue("Name")));
				sendMail( document, getInfo( document), 		new LocalizedString("BugBook", "Bei einem Ticket wurde die Fertigstellung zurückgenommen: $0", document.stringValue("Name")));
				sendMail( document, getTester( document), 		new LocalizedString("BugBook", "Bei einem Ticket welches Sie testen sollten, wurde die Fertigstellung zurückgenommen: $0", document.stringValue("Name")));
			}
		}
		else if (e.getActionCommand().startsWith("SetTestedNote_")) {

			document.reload();
			if (!(document.booleanValue( "Tested"))) {

				// 14 is the length of "SetTestedNote_".
				int noteID = new Integer(e.getActionCommand().substring(14)).intValue();
				document.setValue( "Tested",  true);
				document.setValue( "TestedNote", noteID);
				document.save(true);
				
				sendMail( document, getInfo( document), 		new LocalizedString("BugBook", "Ein Ticket wurde als getestet gemeldet: $0", document.stringValue("Name")));
			}
		}
		else if (e.getActionCommand().startsWith("SetUntestedNote_")) {

			document.reload();
			if (document.booleanValue( "Tested")) {

				// 16 is the length of "SetUntestedNote_".
				int noteID = new Integer(e.getActionCommand().substring(16)).intValue();
				document.setValue( "Tested",  false);
				document.setValue( "TestedNote", noteID);
				document.save(true);
				
				sendMail( document, getInfo( document), 		new LocalizedString("BugBook", "Bei einem Ticket wurde der \"Getestet\"-Status zurückgenommen: $0", document.stringValue("Name")));
				sendMail( document, getTester( document), 		new LocalizedString("BugBook", "Ein Ticket muß nochmals getestet werden: $0", document.stringValue("Name")));
			}
		}
	}
	
	/**
	 * Returns the entries of after that before does not contain, in after's order. An empty after
	 * gives an empty result.
	 */
	private Collection getNew( Collection before, Collection after, Application application) {
		
		Collection result = new Collection(application);
		
		for (int i=0 ; i<after.size() ; i++) {
			
			if (!(before.contains( after.get(i)))) result.add( after.get(i));
		}
		
		return result;
	}
	
	/**
	 * The ticket's own EmployeesEntitled list wins. Only when it is empty are the
	 * EntitledEmployees lists of all linked modules merged. An AccessException discards everything
	 * collected and returns an empty collection, so no mail is sent.
	 */
	private Collection getEntitled( Document document) throws DatastoreException {
		
		Application application = document.getApplication();
		
		try {
		
			Collection users = document.collectionValue( "EmployeesEntitled");
			
			if (users.size()==0) {
				
				users = new Collection( application);
				Collection modules = document.collectionValue("Modules");
				for (int i=0 ; i<modules.size() ; i++) {
					
					DocumentLink moduleLink = modules.get(i).documentLinkValue();
					// Access control is switched off on each module link, so modules the current
					// user cannot read still contribute recipients.
					moduleLink.setAccessControl( false);
					Document module = application.getDocument( moduleLink);
					users.add( module.collectionValue( "EntitledEmployees"), true, (byte)1);
				}	
			}
			
			return users;
		}
		catch (AccessException e) {
			
			return new Collection( application);	
		}
	}

	/**
	 * Uses the same fallback as getEntitled, with EmployeesEntitledTest on the ticket and
	 * EmployeesForTest on the modules.
	 */
	private Collection getTester( Document document) throws DatastoreException {
		
		Application application = document.getApplication();
		
		try {
		
			Collection users = document.collectionValue( "EmployeesEntitledTest");
			if (users.size()==0) {
				
				users = new Collection( application);
				Collection modules = document.collectionValue("Modules");
				for (int i=0 ; i<modules.size() ; i++) {
					
					DocumentLink moduleLink = modules.get(i).documentLinkValue();
					moduleLink.setAccessControl( false);
					Document module = application.getDocument( moduleLink);
					users.add( module.collectionValue( "EmployeesForTest"), true, (byte)1);
				}	
			}
			
			return users;
		}
		catch (AccessException e) {
			
			return new Collection( application);	
		}
	}

	/**
	 * Unlike the other two lookups, this one always reads the modules' EmployeesReadNotes lists,
	 * so a ticket without modules yields no readers.
	 */
	private Collection getInfo( Document document) throws DatastoreException {
		
		Application application = document.getApplication();
		
		try {
		
			Collection users = new Collection( application); 
			Collection modules = document.collectionValue("Modules");
			for (int i=0 ; i<modules.size() ; i++) {
				
				DocumentLink moduleLink = modules.get(i).documentLinkValue();
				moduleLink.setAccessControl( false);
				Document module = application.getDocument( moduleLink);
				users.add( module.collectionValue( "EmployeesReadNotes"), true, (byte)1);
			}	
			
			return users;
		}
		catch (AccessException e) {
			
			return new Collection( application);	
		}
	}
	
	/**
	 * Sends nothing when the server has no Mailer module or the recipient list is empty.
	 */
	private void sendMail( Document document, Collection users, LocalizedString messageLS) {
		
		Application application = document.getApplication();
		Mailer mailer = (Mailer)Server.getServer().getModule("Mailer");
		if (mailer!=null) {

			Mail mail = Mail.createNew( application, (byte)1, "DRAFTS");
			if (users.size() > 0) {

				for (int i=0 ; i<users.size() ; i++) mail.collectionValue( "Recipients").add( users.get(i));

				// The mail references the ticket, its subject is the ticket's display name, and
				// the localized message, built with the ticket name as argument, becomes the body.
				mail.collectionValue( "References").add( new Value( new DocumentLink(document)));
				mail.setValue( "Subject", document.getDisplayName());
				mail.setText( messageLS.toString( application));

				Log log = new Log();
				mailer.send( mail, log);
				
				// Only the entries returned for flag 2 decide whether to log, but when any exist,
				// the whole log is written to the application log.
				Log errors = log.getAll( (byte)2);
				if (errors.size() > 0) {

					application.log( log.toString( application));
				}
			}
		}
	}
	
	/**
	 * Merges the validator's result with the document's own validity after acceptChange. If either
	 * reported something, it stores the result and returns false.
	 */
	protected boolean valid(Document document) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		DocumentValidity validity = null;

		DocumentValidator validator = new DocumentValidator();
		validity = validator.validate(document);
		acceptChange(document);

		if (validity==null) validity = document.getValidity();
		else validity.add( document.getValidity());

		if (validity!=null) {

			document.setValidity( validity);
			return false;
		}
		else {

			return true;
		}
	}

	/**
	 * As written, it leaves the document's validity untouched and returns true.
	 */
	protected boolean acceptChange(Document document) {
		DocumentValidity validity=null;

		if (validity!=null) {

			document.setValidity( validity);
			return false;
		}
		else {

			return true;
		}
	}

}
