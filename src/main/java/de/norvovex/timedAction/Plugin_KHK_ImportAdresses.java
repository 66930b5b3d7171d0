/*
 * Actions whose Option is "Import KHK Adresses" are handled here: the import runs on the KHK
 * object kept in the application data, then mails are queued through the timed action manager into
 * mailHash. Recipients are the employees that TimedAction2 gives for the action. The action is not
 * split by users, so only the collection form of performAction does any work.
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

import de.norvovex.modules.KHK.KHK;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

/**
 * Runs the address import once per action and mails the configured employees.
 */
class Plugin_KHK_ImportAdresses implements TimedActionPlugin {
	
	/**
	 * Fetched from the server in the constructor and used only to queue mails.
	 */
	protected TimedActionManager manager;
	protected TimedAction2 timedActions;

	public Plugin_KHK_ImportAdresses(Application application, TimedAction2 timedActions) {
		manager = Server.getServer().getTimedActionManager();
		this.timedActions = timedActions;
	}

	/**
	 * hasValue and the null check come first, so equals is never called on null.
	 */
	public boolean doesHandle(Document action) {
		if ( 	action.hasValue("Option") && 
				action.stringValue("Option")!=null && 
				action.stringValue("Option").equals("Import KHK Adresses"))
			return true;
		else
			return false;
	}
	
	public boolean isActionSplittedByUsers(Document action) {
		// No.
		return false;
	}
	
	public CollectionDocument getRecipients(Application app, Document action, Document doc) {
		return timedActions.getEmployees(app, action);
	}

	/**
	 * With an empty recipient collection the import still runs but no mail is queued.
	 */
	public void performAction(Application app, Document action, Document doc, CollectionDocument receipients, Hashtable mailHash) {
		Projectile projectile = (Projectile)app.getData("Projectile");
		
		try {
			KHK khk = (KHK)app.getData("KHK");
			// Any exception here, including a missing or wrongly typed "KHK" entry, goes to the
			// catch below.
			khk.importAdresses();
		} catch (Exception e) {
			// On failure each recipient gets an error notice here.
			app.handleException(e);
			for (int i=0;i<receipients.getDocumentCount();i++) {
				try {
					// The body here is two translated captions joined by a newline, not the Text
					// field of doc.
					manager.addMail(	mailHash, 
										receipients.getDocumentLink(i),
										doc.stringValue("MailSubject"),
										doc.stringValue("MailSubject"),
										app.getCaption("An Error has occurred during the import of the KHK adresses") + "\n" + app.getCaption("Please check the log for further informations")
									);
				} catch (EMailException e2) {
					// A failed mail is reported and the loop goes on to the next recipient, so one
					// bad address does not stop the rest.
					ExceptionHandler.handle(e2);
				}
			}
			return;
		}
		
		// Runs only when the import succeeded.
		for (int i=0;i<receipients.getDocumentCount();i++) {
			try {
				// Subject, summary and body come from doc. getSources makes the action itself the
				// only source.
				manager.addMail(	mailHash, 
									receipients.getDocumentLink(i),
									doc.stringValue("MailSubject"),
									doc.stringValue("MailSubject"),
									doc.stringValue("Text")
								);
			} catch (EMailException e2) {
				// Same handling as in the error branch: report and continue.
				ExceptionHandler.handle(e2);
			}
		}
	}
	
	public void performAction(Application f, Document action, Document doc, DocumentLink receipient, Hashtable mailHash) {
		// unneeded here
	}
	
	public CollectionDocument getSources(Application application, Document action) {
		// A new collection is built on each call, holding only the action.
		CollectionDocument result = new CollectionDocumentImpl(application, "");
		result.addDocument(action);
		return result;
	}
	
	
	
}
