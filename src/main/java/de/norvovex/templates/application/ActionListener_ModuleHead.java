/*
 * Reacts to lifecycle events of ModuleHead documents that the DefaultActionListener base
 * dispatches. On creation and on a parent change it sets Type, either to the ProductManagement
 * module's static component type or to the nesting depth. Before insert and update it runs
 * ProductAccessManagement.checkAccess. Updates also record parent changes as comments and push the
 * head's Projects and Jobs to its linked tickets. After insert it may create a first
 * ModuleVersion, and validation adds a name-uniqueness query to DocumentValidator.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.modules.productManagement.Comments;
import de.norvovex.modules.productManagement.ProductAccessManagement;
import de.norvovex.modules.productManagement.ProductManagementModule;

import java.awt.event.ActionEvent;

public class ActionListener_ModuleHead extends DefaultActionListener {
	
	/**
	 * When ProductManagement is present and returns a static component type, every new head gets
	 * that type whatever its depth; otherwise the depth rule below applies.
	 */
	public void afterCreate (ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();

		if (app.getModule("ProductManagement") != null && 
				((ProductManagementModule)app.getModule("ProductManagement")).getStaticComponentType() != null) {
			doc.setValue("Type", ((ProductManagementModule)app.getModule("ProductManagement")).getStaticComponentType()); 
		} else {
			// Type follows the nesting depth, capped at the highest Module_Type entry
			int level = getLevel(doc);
			int max = getMaxLevel(app);
			
			// max is -1 only when Module_Type is empty, and then no cap applies. Example: four
			// Module_Type entries give max 3, so a head at level 5 gets Type 3.
			if (max != -1 && level > max) {
				level = max;
			}
			doc.setValue("Type", level);
		}
		
	}
	
	/**
	 * Uses the same Type rule as afterCreate, but only while the document's state is 0; in other
	 * states a parent change leaves Type as it is.
	 */
	public void onChange_Parent(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();

		if (doc.getState() == 0) {
			if (app.getModule("ProductManagement") != null && 
					((ProductManagementModule)app.getModule("ProductManagement")).getStaticComponentType() != null) {
				doc.setValue("Type", ((ProductManagementModule)app.getModule("ProductManagement")).getStaticComponentType()); 
			} else {
				// Type follows the nesting depth, capped at the highest Module_Type entry
				int level = getLevel(doc);
				int max = getMaxLevel(app);
				
				if (max != -1 && level > max) {
					level = max;
				}
				doc.setValue("Type", level);
			}
		}
		
	}
		
	/**
	 * The permission decision is delegated to ProductAccessManagement; any exception it throws
	 * propagates and ends this handler.
	 */
	public void beforeInsert(ActionEvent e, Document doc) throws Exception {		
		Application app = doc.getApplication();
		
		ProductAccessManagement access = (ProductAccessManagement) app.getComponentOfType(ProductAccessManagement.class);  
		access.checkAccess(doc, false);
	}

	public void beforeUpdate(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();

		// oldDoc is a copy reloaded from the datastore, so it holds the stored values to compare
		// with the edited doc; notification is switched off on the copy first.
		Document oldDoc = new DocumentImpl(doc, true, false);
		oldDoc.setNotifyOn(false); 
		try {
			oldDoc.reload();
		} catch (DatastoreException e1) {
			app.handleException(e1);
			// On reload failure nothing below runs and the update is rejected.
			throw e1;
		}
		
		Value parent = new Value("");
		Value parentOld = new Value("");
				
		// A null stored parent leaves parentOld as the empty Value, so moving a top-level head
		// under a parent compares an empty value with the new link.
		if (!oldDoc.getValue("Parent").isNull()) {
			parentOld = oldDoc.getValue("Parent");
		}
		
		parent = doc.getValue("Parent");
		
		// A comment carrying the old parent is written whenever compareTo reports the stored and
		// edited parents as different.
		if (!parentOld.compareTo((byte) 0, parent)) {
			Comments.addComment(doc, app.getCaption("CommentView", "New sub module added:"), parentOld); 
		}
		
		// Without the ProductManagement module, copying to tickets stays enabled.
		boolean copp = true;
		if (app.getModule("ProductManagement") != null) {
			ProductManagementModule mod = (ProductManagementModule) app.getModule("ProductManagement");
			copp = mod.copyProjectsToTicket();
		}

		// Only counts are compared, so a change that leaves Projects (or Jobs below) the same size
		// is not copied to tickets.
		if (copp && doc.getState() != 0) {
			ValueList oldProjects = oldDoc.collectionValue("Projects");
			ValueList newProjects = doc.collectionValue("Projects");
			
			if (oldProjects.size() != newProjects.size()) {
				ValueList tickets = doc.collectionValue("Tickets");
				
				for (int i = 0; i < tickets.size(); i ++) {
					Document ticket = null;
					try {
						DocumentLink tiLink = tickets.get(i).documentLinkValue();
						// Access control is off for each ticket link; tickets that still fail to
						// load are logged and skipped, and the rest get their Projects replaced by
						// the head's list and are saved.
						tiLink.setAccessControl(false);
						ticket = app.getDocument(tiLink);
					} catch (AccessException ex) {
						app.log(ex);
					} catch (DataNotFoundException ex) {
						app.log(ex);
					}
					if (ticket != null) {
						ticket.collectionValue("Projects").clear();
						ticket.collectionValue("Projects").add(newProjects, false, (byte) 1);
						ticket.save(true);
					}
					
				}
				
			}
			
			// Jobs follow the same count rule and per-ticket replacement as Projects.
			ValueList oldJobs = oldDoc.collectionValue("Jobs");
			ValueList newJobs = doc.collectionValue("Jobs");
			
			if (oldJobs.size() != newJobs.size()) {
				ValueList tickets = doc.collectionValue("Tickets");
				
				for (int i = 0; i < tickets.size(); i ++) {
					Document ticket = null;
					try {
						DocumentLink tiLink = tickets.get(i).documentLinkValue();
						tiLink.setAccessControl(false);
						ticket = app.getDocument(tiLink);
					} catch (AccessException ex) {
						app.log(ex);
					} catch (DataNotFoundException ex) {
						app.log(ex);
					}
					if (ticket != null) {
						ticket.collectionValue("Jobs").clear();
						ticket.collectionValue("Jobs").add(newJobs, false, (byte) 1);
						ticket.save(true);
					}
					
				}
				
			}
		}
		
		// Runs after the ticket saves above, so those saves have already been made if this check
		// throws.
		ProductAccessManagement access = (ProductAccessManagement) app.getComponentOfType(ProductAccessManagement.class);  
		access.checkAccess(doc, false);
	}
	
	/**
	 * When enabled, a ModuleVersion named and numbered "1" and dated now is linked to the head and
	 * saved, and the head is reloaded before the creation comment is added.
	 */
	public void afterInsert(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();
		
		if (app.getModule("ProductManagement") != null && 
				((ProductManagementModule)app.getModule("ProductManagement")).autoCreateVersion0()) {
			
			Document v0 = app.createDocument("ModuleVersion");
			v0.setValue("ModuleHead", new DocumentLink(doc));
			v0.setValue("Name", "1");
			v0.setValue("VersionNumber", "1");
			v0.setValue("VersionDate", Server.getServer().now());
			v0.save(true);
			
			doc.reload();
		}
		
		Comments.addComment(doc, app.getCaption("CommentView", "New sub module created:"), null); 
	}
	
	public void beforeDelete(ActionEvent e, Document doc) throws Exception {
		Application app = doc.getApplication();

		Comments.addComment(doc, app.getCaption("CommentView", "Sub module deleted:"), null); 
	}
	
	/**
	 * Merges the DocumentValidator result with the document's own validity, then adds the name
	 * check; returns true only when no validity remains, otherwise stores it on doc.
	 */
	public boolean validityChecking(ActionEvent e, Document doc) {
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(doc);
		acceptChange(e, doc);
		if (validity == null) {
			validity = doc.getValidity();
		} else {
			validity.add(doc.getValidity());
		}
		validity = validName(validity, doc);
		if (validity != null) {
			doc.setValidity(validity);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gives the highest Type index: the Module_Type size minus one, or -1 when that collection is
	 * empty.
	 */
	private int getMaxLevel(Application app) {
		return app.getCollectionManager().getCollection("Module_Type").size() - 1;
	}

	/**
	 * Follows Parent links with access control off until a head has no parent, which is level 0. A
	 * datastore error on a parent is logged and makes the current head level 1; an access error
	 * makes it 0.
	 */
	private int getLevel(Document moduleHead) {
		if (moduleHead.documentLinkValue("Parent") != null) {
			DocumentLink link = (DocumentLink) moduleHead.documentLinkValue("Parent");
			link.setAccessControl(false);
			try {
				Document parent = moduleHead.getApplication().getDocument(link);
				return getLevel(parent) + 1;
			} catch (DatastoreException ex) {
				moduleHead.getApplication().log(ex);
				return 1;
			} catch (AccessException e) {
				return 0;
			}

		}
		return 0;
	}

	/**
	 * Looks for another ModuleHead with the same Name, ignoring access control; any match marks
	 * Name as not unique, otherwise the given validity, possibly null, is returned unchanged.
	 */
	private DocumentValidity validName(DocumentValidity validity, Document doc) {
		Application app = doc.getApplication();

		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ModuleHead");
		q.add(Query.exp("Name", "==", doc.getValue("Name")));
		q.add(Query.exp("Id", "!=", doc.getValue("Id")));
		if (app.perform(q).getDocumentCount() > 0) {
			return invalidate(doc, validity, "Name", new LocalizedString(
					"Validity", "not Unique"));
		} else {
			return validity;
		}
	}

}
