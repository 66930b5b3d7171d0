/*
 * Triggers the KHK booking import and then mails a notice to the action's employees. getSources
 * returns the action itself, so the import runs once per action. The mail subject and text are
 * read from the source document passed to performAction.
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

class Plugin_KHK_ImportDirectCosts implements TimedActionPlugin {
	
	protected TimedActionManager manager;
	protected TimedAction2 timedActions;

	public Plugin_KHK_ImportDirectCosts(Application application, TimedAction2 timedActions) {
		manager = Server.getServer().getTimedActionManager();
		this.timedActions = timedActions;
	}

	public boolean doesHandle(Document action) {
		if ( 	action.hasValue("Option") && 
				action.stringValue("Option")!=null && 
				action.stringValue("Option").equals("Import KHK Buchungen"))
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
	 * The import runs before the mails are queued, so recipients are notified after
	 * importBuchungen returns; an exception from it stops the method before any mail is added.
	 */
	public void performAction(Application app, Document action, Document doc, CollectionDocument receipients, Hashtable mailHash) {
		Projectile projectile = (Projectile)app.getData("Projectile");
		
		KHK khk = (KHK)app.getData("KHK");
		khk.importBuchungen();

		for (int i=0;i<receipients.getDocumentCount();i++) {
			try {
				// MailSubject fills both the subject and the following addMail argument; Text is
				// the body. A failing recipient is handled and the loop goes on.
				manager.addMail(	mailHash, 
									receipients.getDocumentLink(i),
									doc.stringValue("MailSubject"),
									doc.stringValue("MailSubject"),
									doc.stringValue("Text")
								);
			} catch (EMailException e) {
				ExceptionHandler.handle(e);
			}
		}
		
	}
	
	public void performAction(Application f, Document action, Document doc, DocumentLink receipient, Hashtable mailHash) {
		// unneeded here
	}
	
	/**
	 * Returning the action as the only source makes doc in performAction that same action, so its
	 * MailSubject and Text are the ones used.
	 */
	public CollectionDocument getSources(Application application, Document action) {
		CollectionDocument result = new CollectionDocumentImpl(application, "");
		result.addDocument(action);
		return result;
	}
	
	
	
}
