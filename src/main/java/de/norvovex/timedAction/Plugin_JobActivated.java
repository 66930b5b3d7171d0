/*
 * Sends "Job Activated" notices to the people assigned to an activated project or job.
 * isActionSplittedByUsers returns true. getRecipients yields the project team or the job's
 * employee. The DocumentLink overload of performAction builds one mail per recipient, listing only
 * that person's jobs. The collection overload is empty, and getSources returns null.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

class Plugin_JobActivated implements TimedActionPlugin {
	
	/**
	 * Mail queue from the server singleton; addMail appends to the given mailHash.
	 */
	protected TimedActionManager manager;

	public Plugin_JobActivated(Application application) {
		manager = Server.getServer().getTimedActionManager();
	}

	/**
	 * Matches on the Event field equal to "Job Activated", not on Option; missing or null gives
	 * false.
	 */
	public boolean doesHandle(Document action) {
		if ( 	action.hasValue("Event") && 
				action.stringValue("Event")!=null && 
				action.stringValue("Event").equals("Job Activated"))
			return true;
		else
			return false;
	}
	
	public boolean isActionSplittedByUsers(Document action) {
		// Yes.
		return true;
	}
	
	/**
	 * For a Project every ProjectTeam member whose document loads is returned; for a Job only its
	 * Employee. Load failures are handled and leave that entry out.
	 */
	public CollectionDocument getRecipients(Application f, Document action, Document doc) {
		if (doc!=null) {
			if (doc.getType().equals("Project")) {
				Collection c = doc.collectionValue("ProjectTeam");
				CollectionDocument result = new CollectionDocumentImpl(f, "");
				Document d;
				for (int i=0; i<c.size(); i++) {
					try {
						d = f.getDocument(c.get(i).documentLinkValue());
						result.addDocument(d);
					} catch(Exception e) {
						f.handleException(e);
					}
				}
				return result;
			} else if (doc.getType().equals("Job")) {
				CollectionDocument result = new CollectionDocumentImpl(f, "");
				Document d = null;
				try {
					d = f.getDocument(doc.documentLinkValue("Employee"));
					result.addDocument(d);
				} catch (Exception e) {
					f.handleException(e);
				}
				return result;
			}
		}
		// A null source or any other document type yields an empty collection, not null.
		return new CollectionDocumentImpl(f, "");
	}

	public void performAction(Application f, Document action, Document doc, CollectionDocument receipients, Hashtable mailHash) {
		// unneeded here
	}
	
	/**
	 * Only the DocumentLink overload does work here; one call per recipient builds and queues that
	 * recipient's mail.
	 */
	public void performAction(Application f, Document action, Document doc, DocumentLink receipient, Hashtable mailHash) {
		Projectile projectile = (Projectile)f.getData("Projectile");
		if (doc.getType().equals("Project")) {
			Project p = projectile.createProject(doc);
			// ItemString i joins list items with "<li>" and j joins the job names used in the
			// subject line with ", ".
			CollectionDocument c = p.getJobs(false, false);
			ItemString i = new ItemString("<li>");
			ItemString j = new ItemString(", ");
			Document d;
			for (int k=0;k<c.getDocumentCount();k++) {
				d = c.getDocument(k);
				// Keeps only the jobs whose Employee link equals this recipient, so each mail
				// lists that person's own jobs.
				if (d.documentLinkValue("Employee").equals(receipient)) {
					i.add(	d.getDisplayName() + ": " +
							d.stringValue("EstimatedTime") + " " +
							f.getCaption("TimedActions", "Hours") + " " +
							f.getCaption("TimedActions", "From") + " " + 
							d.stringValue("BeginDatePlanning") + " " +
							f.getCaption("TimedActions", "Till") + " " +
							d.stringValue("EndDatePlanning")			);
					j.add(d.getDisplayName());
				}
			}
			String msg = i.toString();
			String subj = f.getCaption("TimedActions", "Job Activated");
			// An empty list means the recipient has no job in this project, and no mail is sent;
			// the leading "<li>" is added here because ItemString puts separators only between
			// items.
			if (msg.length()!=0) {
				msg =	f.getCaption("TimedActions", "Since the following Project was activated, the following jobs were added to your schedule:") + 
						"<br>\n" +
						doc.getDisplayName() + ":<br><ul><li>" +
						msg +
						"</ul><br>";
				try {
					manager.addMail(mailHash, receipient, subj, doc.getDisplayName() + ": " + j.toString(), msg);
				} catch (EMailException e) {
					ExceptionHandler.handle(e);
				}
			}
			return;
		}
		// A single Job gets one fixed line with its estimated hours and planned dates; the subject
		// is just the job name.
		if (doc.getType().equals("Job")) {
			String subj = f.getCaption("TimedActions", "Job Activated");
			try {
				manager.addMail(mailHash, receipient, subj, doc.getDisplayName(), 	
					f.getCaption("TimedActions", "The following job has been added to your schedule:") +
					"<br>\n" +
					doc.getDisplayName() + ": " +
					doc.stringValue("EstimatedTime") + " " +
					f.getCaption("TimedActions", "Hours") + " " +
					f.getCaption("TimedActions", "From") + " " + 
					doc.stringValue("BeginDatePlanning") + " " +
					f.getCaption("TimedActions", "Till") + " " +
					doc.stringValue("EndDatePlanning")
				);
			} catch (EMailException e) {
				ExceptionHandler.handle(e);
			}
			return;
		}
		// Anything other than Project or Job is reported to the exception handler and produces no
		// mail.
		ExceptionHandler.handle(new NullPointerException("Unknown source Document"));
	}
	
	public CollectionDocument getSources(Application application, Document action) {
		return null;
	}
	
}
