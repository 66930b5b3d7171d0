/*
 * Handles the events of a module head. Its Type comes from the ProductManagement module's static
 * component type when one is set, and otherwise from its depth in the Parent chain. Before an
 * update it reloads the stored version to compare against. A changed parent is logged in the
 * comment view, and if the count of projects or jobs changed, the new lists are copied into every
 * linked ticket. After insert it may create a first ModuleVersion. Validation adds a check that
 * the name is unique across all module heads.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.project.ModuleHead;

import java.awt.event.ActionEvent;

public class ActionListener_ModuleHead implements ExtendedActionListener
{

	/**
	 * Default Constructor
	 */
	public ActionListener_ModuleHead()
	{
		super();
	}

	public void actionPerformed(ActionEvent e) throws Exception
	{
		Document document = (Document) e.getSource();
		Application application = document.getApplication();
			
		if (e.getActionCommand().equals("AfterCreate"))
		{
			// A static component type, when present, overrides the depth-based Type completely.
			if(application.getModule("ProductManagement") != null && ((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType() != null)
			{
				document.setValue("Type", ((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType());
			}
			else
			{	
				// Same capping as in the module listener: depth in the Parent chain, limited to
				// the last Module_Type index.
				int level = getLevel(document); 
				// test if this level is possible
				int maxLevel = getMaxLevel(application);
				if (maxLevel != -1 && level > maxLevel) 
					level = maxLevel;

				document.setValue("Type", level);
			}
		}
		else if (e.getActionCommand().equals("OnChange_Parent"))
		{
			// Type is recomputed on a parent change only while getState() is 0.
			if (document.getState() == 0)
			{
				if(application.getModule("ProductManagement") != null && ((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType() != null)
				{
					document.setValue("Type", ((ProductManagementModule)application.getModule("ProductManagement")).getStaticComponentType());
				}
				else
				{	
					int level = getLevel(document); 
					// test if this level is possible
					int maxLevel = getMaxLevel(application);
					if (maxLevel != -1 && level > maxLevel) 
						level = maxLevel;

					document.setValue("Type", level);
				}
			}
		}
		else if (e.getActionCommand().equals("BeforeUpdate"))
		{
			// The fresh copy has notifications switched off and is reloaded, so it holds the
			// stored state to compare against. If the reload fails, the whole update handling
			// stops after the exception is reported.
			Document oldDocument = new DocumentImpl(document, true, false);
			oldDocument.setNotifyOn(false);
			try
			{
				oldDocument.reload();
			} 
			catch (DatastoreException ex)
			{
				application.handleException(ex);
				return;
			}
			// oldParent stays an empty-string Value when the stored document has no parent, so
			// compareTo always has a value to compare against.
			Value oldParent = new Value("");
			Value newParent = new Value("");
			if(!oldDocument.getValue("Parent").isNull())
			{	
				oldParent = oldDocument.getValue("Parent");
			}
			newParent = document.getValue("Parent");
			
			// A false result from compareTo counts as a parent change and is logged together with
			// the previous parent.
			if(!oldParent.compareTo((byte) 0,  newParent))
			{
				// a new parent was set. Save the change in the comment view!
				ModuleHead.addComment(document, application.getCaption("CommentView", "New sub module added:"),  oldParent);	
			}
			// Without a ProductManagement module, projects and jobs are always copied.
			boolean copyProjectsToTicket = true;
			// if the ProductManagement module is present, then we can ask it if we really want to copy the checked projects and jobs to the tickets.
			if(application.getModule("ProductManagement") != null)
			{
				ProductManagementModule module = (ProductManagementModule)application.getModule("ProductManagement");
				copyProjectsToTicket = module.copyProjectsToTicket();
			}
			

			// Skipped while getState() is 0, since there are no tickets to update then.
			if ((copyProjectsToTicket == true) && (document.getState() != 0))
			{
				// copy the projects and jobs into every ticket of the module
				Collection oldProjects = oldDocument.collectionValue("Projects");
				Collection newProjects = document.collectionValue("Projects");
				
				// Only a size change triggers copying. For example, going from 2 to 3 projects
				// copies them, but swapping one project for another keeps the size and copies
				// nothing.
				if(oldProjects.size() != newProjects.size()) // wenn sich die groesse der collections geaendert hat, dann muessen wir es auch in die tickets uebernehmen
				{
					Collection tickets = document.collectionValue("Tickets");
					for(int i=0; i < tickets.size(); i++)
					{
						Document ticket = null;
						try
						{
							DocumentLink ticketLink = tickets.get(i).documentLinkValue();
							// Tickets that cannot be loaded because of access or missing data are
							// logged and skipped, and the loop carries on.
							ticketLink.setAccessControl(false);
							ticket = application.getDocument(ticketLink);
						} 
						catch (AccessException ex)
						{
							application.log(ex); // ignore
						} 
						catch (DataNotFoundException ex)
						{
							application.log(ex); // ignore
						}
						if(ticket != null)
						{
							// Clearing before adding makes each ticket's Projects exactly the
							// module's list, so projects set only on the ticket are lost.
							ticket.collectionValue("Projects").clear();
							ticket.collectionValue("Projects").add(newProjects, false, (byte) 1);
							// Each ticket is saved on its own. A failing save is not caught here
							// and leaves actionPerformed.
							ticket.save(true);
						}
					}
				}
				// Jobs are checked independently of Projects, so either list, or both, may be
				// copied.
				Collection oldJobs = oldDocument.collectionValue("Jobs");
				Collection newJobs = document.collectionValue("Jobs");
				
				if(oldJobs.size() != newJobs.size()) // wenn sich die groesse der collections geaendert hat, dann muessen wir es auch in die tickets uebernehmen
				{
					Collection tickets = document.collectionValue("Tickets");
					for(int i=0; i < tickets.size(); i++)
					{
						Document ticket = null;
						try
						{
							DocumentLink ticketLink = tickets.get(i).documentLinkValue();
							ticketLink.setAccessControl(false);
							ticket = application.getDocument(ticketLink);
						} 
						catch (AccessException ex)
						{
							application.log(ex); // ignore
						} 
						catch (DataNotFoundException ex)
						{
							application.log(ex); // ignore
						}
						if(ticket != null)
						{
							ticket.collectionValue("Jobs").clear();
							ticket.collectionValue("Jobs").add(newJobs, false, (byte) 1);
							ticket.save(true);
						}
					}
				}

			}
		}
		else if (e.getActionCommand().equals("ValidityChecking"))
		{		
			valid(document);
		}
		else if (e.getActionCommand().equals("AfterInsert"))
		{
			if (application.getModule("ProductManagement") != null)
			{
				// The new version gets the Name and VersionNumber "1" and the server clock as its
				// date. The reload afterwards picks up stored changes made while saving it, such
				// as a CurrentVersionNumber the ModuleVersion listener's afterInsert may write.
				if (((ProductManagementModule) application.getModule("ProductManagement")).autoCreateVersion0())
				{
					// every new ModuleHead Document will automatically get a first ModuleVersion child document
	
					Document version = application.createDocument("ModuleVersion");
					version.setValue("ModuleHead", new DocumentLink(document));
					version.setValue("Name", "1");
					version.setValue("VersionNumber", "1");
					version.setValue("VersionDate", Server.getServer().now());
					version.save(true);
					document.reload();
				}
			}
			
			// add date note comment
			ModuleHead.addComment(document, application.getCaption("CommentView", "New sub module created:"), null);
		}
		else if (e.getActionCommand().equals("BeforeDelete"))
		{
			// add date note comment
			ModuleHead.addComment(document, application.getCaption("CommentView", "Sub module deleted:"), null);
		}
		else if (e.getActionCommand().equals("AcceptChange"))
		{		
			// The boolean result is not used.
			acceptChange(document);
		}
		
	}
	
	/**
	 * Checks the validity of the data in the document.
	 * 
	 *@return <code>true</code> if the document is valid false otherwise.
	 */
	protected boolean valid(Document document)
	{
		Application application= document.getApplication();
		// check if the data fields are valid
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);

		// acceptChange always returns true and sets nothing, so this call has no effect on
		// validity.
		acceptChange(document);
			
		if (validity == null)
			validity = document.getValidity();
		else 
			validity.add(document.getValidity());
			
		// The name check runs after the merge, so a duplicate name is added to whatever else was
		// already found.
		validity=validName(validity, document);
		
		if (validity != null)
		{
			document.setValidity(validity);	
			return false;
		}
		
		return true;
	}
	
	/**
	 * validity is never assigned, so this always returns true.
	 */
	protected boolean acceptChange(Document document)
	{
		DocumentValidity validity = null;
		
		if (validity != null)
		{
			document.setValidity(validity);	
			return false;
		}
		
		return true;
	}
	
	private int getMaxLevel(Application application)
	{
		return application.getCollectionManager().getCollection("Module_Type").size()-1;
	}
	
	/**
	 * Same recursion as in the module listener but over the "Parent" field. A datastore failure
	 * counts as one level, and an access failure gives 0.
	 */
	private int getLevel(Document module)
	{
		int level = 0;
		if (module.documentLinkValue("Parent") != null)
		{
			 DocumentLink parent = module.documentLinkValue("Parent");
			 parent.setAccessControl(false);
			 Document parentModule;
			try {
				parentModule = module.getApplication().getDocument(parent);
				level = 1+getLevel(parentModule);
			} catch (DatastoreException ex) {
				level = 1;
				module.getApplication().log(ex);
			} catch (AccessException ex) {
				level = 0;
			}
		}
		return level;
	}
	
	private DocumentValidity validName(DocumentValidity validity, Document moduleHead)
	{
		Application application = moduleHead.getApplication();
		// Searches every ModuleHead with access control off, so duplicates the user cannot see
		// still count. Excluding its own Id keeps a re-saved head from clashing with itself. For
		// example, a second head named "Core" is rejected.
		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ModuleHead");
		q.add(Query.exp("Name", "==", moduleHead.getValue("Name")));
		q.add(Query.exp("Id", "!=", moduleHead.getValue("Id")));
		if (application.perform(q).getDocumentCount() > 0)
		{
			return invalidate(validity, application, "Name", new LocalizedString("Validity", "not Unique"));
		}
		return validity;
	}
	
	private DocumentValidity invalidate(DocumentValidity validity, Application application, String field, LocalizedString message)
	{
		// Creates the validity object on first use, so callers may pass null.
		if (validity == null)
			validity = new DocumentValidity(application, (byte) 0, null);
		validity.invalidateField(field, (byte) 2, message);
		return validity;
	}
	
	/**
	 * Same as invalidate except for the severity byte passed to invalidateField.
	 */
	private DocumentValidity warn(DocumentValidity validity, Application application, String field, LocalizedString message)
	{
		if (validity == null)
			validity = new DocumentValidity(application, (byte) 0, null);
		validity.invalidateField(field, (byte) 1, message);
		return validity;
	}
	

}
