/*
 * Keeps a module's "Type" equal to its depth in the ParentModule chain, capped at the last index
 * of the "Module_Type" collection. It also assigns the current user on creation. getLevel walks up
 * the parents recursively, and getMaxLevel supplies the cap. Validation merges the generic
 * DocumentValidator result with the document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Module implements ExtendedActionListener
{

	/**
	 * Default Constructor
	 */
	public ActionListener_Module()
	{
		super();
	}
	
	public void actionPerformed(ActionEvent e)  throws Exception
	{
		Document document = (Document) e.getSource();
		Application application= document.getApplication();

		if (e.getActionCommand().equals("AfterCreate"))
		{
			// A root module is level 0, its child is level 1, and so on. For example, a grandchild
			// gets 2, but if Module_Type holds two entries the cap is 1 and Type becomes 1.
			int level = getLevel(document);
			// test if this level is possible
			int maxLevel = getMaxLevel(application);
			// maxLevel is -1 only for an empty Module_Type collection, in which case no cap
			// applies.
			if (maxLevel != -1 && level > maxLevel) 
				level = maxLevel;
			
			document.setValue("Type", level);
			document.setValue("Employee", new DocumentLink(((Projectile)application.getData("Projectile")).getUser()));
		}
		else if (e.getActionCommand().equals("BeforeDelete"))
		{
			// nothing to do on delete
		}
		else if (e.getActionCommand().equals("ValidityChecking"))
		{		
			valid(document);
		}
		else if (e.getActionCommand().equals("AcceptChange"))
		{		
			acceptChange(document);
		}
		else if (e.getActionCommand().equals("OnChange_ParentModule"))
		{
			// Type is recomputed only while getState() is 0. After that, a parent change leaves
			// Type as it is.
			if (document.getState() == 0)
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
	
	private int getMaxLevel(Application application)
	{
		// Returns the highest valid index, so an empty collection gives -1.
		return application.getCollectionManager().getCollection("Module_Type").size()-1;
	}
	
	private int getLevel(Document module)
	{
		int level = 0;
		// Recurses once per ancestor. A parent that cannot be read for datastore reasons counts as
		// one level without climbing further and is logged. An access failure yields 0 for this
		// module.
		if (module.documentLinkValue("ParentModule") != null)
		{
			 DocumentLink parentModuleID = module.documentLinkValue("ParentModule");
			 parentModuleID.setAccessControl(false);
			 Document parentModule;
			try {
				parentModule = module.getApplication().getDocument(parentModuleID);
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
	
	
	/**
	 * Checks the validity of the data in the document.
	 * 
	 *@return <code>true</code> if the document is valid false otherwise.
	 */
	protected boolean valid(Document document) {
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		// check if the data fields are valid
		DocumentValidator validator = new DocumentValidator();
		// A null result is replaced by, or merged with, the document's own validity below.
		DocumentValidity validity = validator.validate(document);
		
		acceptChange(document);
	
		if (validity == null)
			validity = document.getValidity();
		else 
			validity.add(document.getValidity());
		
		// change the validity object
		if (validity != null)
		{
			document.setValidity(validity);
			
			// Any non-null validity, even one only from getValidity, makes the result false.
			return false;
		}
		
		return true;
	}

	protected boolean acceptChange(Document document)
	{
		// validity is never assigned, so this method always returns true and never touches the
		// document.
		DocumentValidity validity = null;
		
		if (validity != null)
		{
			document.setValidity(validity);	
			
			return false;
		}
		
		return true;
	}
	
}
