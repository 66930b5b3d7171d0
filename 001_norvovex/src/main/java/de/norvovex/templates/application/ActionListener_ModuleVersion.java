/*
 * Handles module version events through the per-event methods DefaultActionListener calls. When a
 * version is linked to a module head, it proposes the next number from the head's
 * CurrentVersionNumber, and after insert it pushes a higher number back to the head. Validation
 * rejects a version number already used within the same module head. NumberOfFiles is kept equal
 * to the file count of the document's Flyer folder.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;

import java.awt.event.ActionEvent;

public class ActionListener_ModuleVersion extends DefaultActionListener
{

	public boolean validityChecking(ActionEvent actionEvent, Document document)
	{
		Application application = document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);
		
		// Calls the inherited acceptChange and ignores its result.
		acceptChange(actionEvent, document);
		
		if (validity == null)
			validity = document.getValidity();
		else
			validity.add(document.getValidity());

		validity = uniqueVersionNumber(validity, document);
		
		if (validity != null)
		{
			document.setValidity(validity);
			return false;
		}

		return true;
	}
	
	private DocumentValidity uniqueVersionNumber(DocumentValidity validity, Document moduleVersion)
	{
		Application application = moduleVersion.getApplication();
		// Matches the same VersionNumber, a different Id and the same ModuleHead, so different
		// heads may reuse numbers. For example, if head A already has version 2, a new version 2
		// for A fails, while version 2 for head B passes.
		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ModuleVersion");
		q.add(Query.exp("VersionNumber", "=", moduleVersion.getValue("VersionNumber")));
		q.add(Query.exp("Id", "!=", moduleVersion.getValue("Id")));
		q.add(Query.exp("ModuleHead", "=", moduleVersion.getValue("ModuleHead")));
		if (application.perform(q).getDocumentCount() > 0)
		{
			return invalidate(validity, application, "VersionNumber", new LocalizedString("Validity", "not Unique"));
		}
		return validity;
	}


	public void onChange_OnChange_ModuleHead(ActionEvent actionEvent, Document moduleVersion) throws Exception
	{
		Application application = moduleVersion.getApplication();
		// The number is proposed only while getState() is 0.
		if (moduleVersion.getState() == 0)
		{
			DocumentLink moduleHeadLink = moduleVersion.documentLinkValue("ModuleHead");
			
			if (moduleHeadLink != null)
			{
				moduleHeadLink.setAccessControl(false);
				Document moduleHead = application.getDocument(moduleHeadLink);
				
				if (moduleHead.hasValue("CurrentVersionNumber") && (!moduleHead.getValue("CurrentVersionNumber").isNull()))
				{
					// For example, a head whose CurrentVersionNumber is 3 proposes 4. A missing or
					// null value proposes 1.
					moduleVersion.setValue("VersionNumber", moduleHead.intValue("CurrentVersionNumber") + 1);
				}
				else
				{
					moduleVersion.setValue("VersionNumber", 1);
				}
			}
		}	
	}


	public void afterInsert(ActionEvent actionEvent, Document moduleVersion) throws Exception
	{
		Application application = moduleVersion.getApplication();
		// Versions numbered 0 or below never touch the head.
		if (moduleVersion.intValue("VersionNumber") > 0) 
		{
			DocumentLink moduleHeadLink = moduleVersion.documentLinkValue("ModuleHead");
			
			if (moduleHeadLink != null)
			{
				moduleHeadLink.setAccessControl(false);
				Document moduleHead = application.getDocument(moduleHeadLink);
				
				// The head's number only rises. Inserting version 2 when the head holds 5 leaves
				// 5, and a head without the field is left alone.
				if (moduleHead.hasValue("CurrentVersionNumber") && (moduleVersion.intValue("VersionNumber") > moduleHead.intValue("CurrentVersionNumber")))
				{
					moduleHead.setValue("CurrentVersionNumber", moduleVersion.intValue("VersionNumber"));
					moduleHead.save(true);
				}
			}
		}		
	}
	
	public void flyerFilesChanged(ActionEvent actionEvent, Document document) throws Exception
	{
		// Every change to the flyer files triggers a recount that is also saved.
		updateNumberOfFiles(document, true);
	}

	public void beforeUpdate(ActionEvent actionEvent, Document document) throws Exception
	{
		// Fills the count only when it is null, and does not save, since the update under way
		// stores it.
		if (document.getValue("NumberOfFiles").isNull())
		{
			updateNumberOfFiles(document, false);
		}
	}
	
	private void updateNumberOfFiles(Document document, boolean save)
	{
		Application application = document.getApplication();
		
		try
		{
			Flyer flyer = (Flyer)application.getModule("Flyer");
			Folder folder = flyer.getFolder(document);
			
			int flyerFilesCount = folder.getFiles().length;
			
			if (document.getValue("NumberOfFiles").isNull() || flyerFilesCount != document.intValue("NumberOfFiles"))
			{
				document.setValue("NumberOfFiles", flyerFilesCount);
				// Saves only when asked and when getState() is not 0. Save failures are logged,
				// not rethrown.
				if (save && document.getState() != 0)
				{
					try
					{
						document.save(true);
					}
					catch (BaseException ex)
					{
						application.log(ex);
					}
				}
			}
		}
		catch (BaseException e)
		{
			// Failures in getting the Flyer module or the folder are logged, leaving NumberOfFiles
			// unchanged.
			application.log(e);
		}
	}
	
}
