/*
 * Keeps a tree of FP documents, linked through SubFPs and ParentFP, in step with the jobs of their
 * needed projects. On view creation and after toolbar actions, the Category value switches a fixed
 * set of data fields: "N" disables them, any other value enables them. "SynchronizeJobs", allowed
 * only on a root FP, walks the tree. It recurses into category-"N" nodes and creates or updates
 * one job per needed project for every other node. A job gets its name from JobPrefix plus the
 * FP's Description and its EstimatedTime from HoursPerFP × MKII. JobPrefix, HoursPerFP and
 * DefaultOccupation are looked up through the project's ParentProject chain.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;

//################################################################################
//class ActionListener_FPs
//################################################################################

// Aktionsverwaltung

public class ActionListener_FPs implements ExtendedActionListener
{
	public void actionPerformed(ActionEvent e) throws Exception
	{
		View view=(View)e.getSource();

		Application application=view.getApplication();
		Document fpDocument=view.getDocument();

		String actionCommand=e.getActionCommand();

		if (
				(actionCommand.equals("BeforeViewCreation")) ||
				(actionCommand.equals("AfterToolbarAction"))

		   )
		{
			// When Category is empty, the Enabled properties are left as they are.
			if (! fpDocument.getValue("Category").isNull())
			{
				String category=fpDocument.stringValue("Category");
				String[] disEnableFields={
					           "OutDETs","OutTrivialDETs",
					           "OutSichtDETs","InDETs",
					           "DETs","SetOfDETs",
					           "FTRs","NumberFTRs"
					       };

				if (category.equals("N"))
				{
					// disable data fields
					for (int i=0;i<disEnableFields.length;i++)
					{
						   fpDocument.setProperty(disEnableFields[i],"Enabled",new Value("0"));
					}
				}
				else
				{
					// enable data fields
					for (int i=0;i<disEnableFields.length;i++)
					{
						   fpDocument.setProperty(disEnableFields[i],"Enabled",new Value("1"));
					}
				}
			}
		}

		if (actionCommand.equals("SynchronizeJobs"))
		{
			// A document with a ParentFP is not a root, so the synchronization is refused there.
			if (!fpDocument.getValue("ParentFP").isNull())
			{
				view.showDialog(
									new ViewDialog(
										   (byte)1,
										   application.getCaption("Error","Action may only be performed in root document"),
										   null
								   )
				   );
				return;
			}

			// The root's NeededProjects is the default list for every branch that does not name
			// its own.
			Collection topNeededProjects=fpDocument.collectionValue("NeededProjects");
			syncNeededJobs(application,fpDocument,topNeededProjects);
		}
	}

	/**
	 * Walks SubFPs depth first. A sub-FP with a non-empty NeededProjects replaces the list for
	 * itself and its subtree. Its siblings without their own keep topNeededProjects.
	 */
	private void syncNeededJobs(
									Application application,
									Document fpDocument,
									Collection topNeededProjects
							)
									throws AccessException,
									DatastoreException,
									ApplicationException
	{
		Collection neededProjects=topNeededProjects;

		Collection subFPs=fpDocument.collectionValue("SubFPs");

		for (int i=0;i<subFPs.size();i++)
		{
			// Each sub-FP is fetched with access control off. If fetching fails, an
			// AccessException is ignored and a DatastoreException is logged; the sub-FP and its
			// whole subtree are then skipped.
			DocumentLink subFPLink=subFPs.get(i).documentLinkValue();
			Document subFPDocument=null;
			subFPLink.setAccessControl(false);

			try
			{
				subFPDocument=application.getDocument(subFPLink);
			}
			catch (AccessException ex)
			{
			}
			catch (DatastoreException ex)
			{
				application.log(ex);
			}

			if (subFPDocument!=null)
			{
				Collection localNeededProjects=subFPDocument.collectionValue("NeededProjects");

				if (localNeededProjects.size()>0)
				{
					neededProjects=localNeededProjects;
				}
				else
				{
					neededProjects=topNeededProjects;
				}

				// A sub-FP without a Category gets no job and is not descended into. The root
				// document itself is never given jobs, because only entries of SubFPs reach
				// syncProjects.
				if (!subFPDocument.getValue("Category").isNull())
				{
					String category=subFPDocument.stringValue("Category");

					if (!category.equals("N"))
					{
						// hit document: create job(s)
						syncProjects(application,subFPDocument,neededProjects);
					}
					else
					{
						// dive recursively
						syncNeededJobs(application,subFPDocument,neededProjects);
					}
				}
			}
		}
	}


//--------------------------------------------------------------------------------
//Hilfsroutinen
//--------------------------------------------------------------------------------

	private void syncProjects(
								 Application application,
								 Document fpDocument,
								 Collection neededProjects
							 )
								 throws AccessException,
								 DatastoreException,
								 ApplicationException
	{
		Document template=application.getTemplate("Job");

		// The check runs before any project is touched, so a Job template without an FP field
		// fails the whole call up front.
		if (!template.hasValue("FP"))
		{
			throw new ApplicationException(
						  new LocalizedString(
							  "Error",
							  "Document of type $0 does not have field $1",
							  application.getCaption("Document","Job"),
							  application.getCaption("Document","FP")
						  )
				  );
		}

		for (int projectIndex=0;projectIndex<neededProjects.size();projectIndex++)
		{
			// Projects that cannot be fetched are skipped the same way as sub-FPs above.
			DocumentLink projectLink=neededProjects.get(projectIndex).documentLinkValue();
			Document projectDoc=null;
			projectLink.setAccessControl(false);

			try
			{
				projectDoc=application.getDocument(projectLink);
			}
			catch (AccessException ex)
			{
			}
			catch (DatastoreException ex)
			{
				application.log(ex);
			}

			if (projectDoc!=null)
			{
				Project projectUtil=new Project(projectDoc);
				CollectionDocument localJobs=projectUtil.getJobs(false,false);
				Document fpJob=null;

				// An existing job is found by comparing this FP's "FP" string with the first key
				// of the job's FP link; the first match wins, and further matches are ignored.
				for (int jobIndex=0;jobIndex<localJobs.getDocumentCount();jobIndex++)
				{
					Document jobDoc=localJobs.getDocument(jobIndex);

					if (!jobDoc.getValue("FP").isNull())
					{
						DocumentLink fpLink=jobDoc.documentLinkValue("FP");

						if (fpDocument.stringValue("FP").equals(fpLink.getKey(0)))
						{
							// job belongs to fp document
							fpJob=jobDoc;
							break;
						}
					}
				}

				boolean jobChanged=false;// set to true if job document must be saved

				if (fpJob==null)
				{
					// create required job
					fpJob=application.createDocument("Job");
					fpJob.setValue("Project",new DocumentLink(projectDoc));

					// mayBeEmpty is false, so if neither the project nor any ParentProject has a
					// DefaultOccupation, an ApplicationException stops the synchronization.
					Value occupation=getDocumentValueRecursive(
										 projectDoc,
										 "DefaultOccupation",
										 "ParentProject",
										 false
								 );
					fpJob.setValue("Occupation",occupation);
					fpJob.setValue("FP",new DocumentLink(fpDocument));

					jobChanged=true;
				}

				// set job description
				Value jobPrefix=
						getDocumentValueRecursive(projectDoc,"JobPrefix","ParentProject",true);
				StringBuffer jobName=new StringBuffer();

				if (jobPrefix!=null)
				{
					jobName.append(jobPrefix.stringValue());
				}

				jobName.append(fpDocument.stringValue("Description"));
				Value oldDescription=fpJob.getValue("Description");

				// The Description is only replaced when compareTo reports a difference, so an
				// unchanged name does not on its own cause a save.
				if (! oldDescription.compareTo(
							(byte)0,new Value(jobName.toString())
					))
				{
					fpJob.setValue("Description",jobName.toString());
					jobChanged=true;
				}

				// set estimated time
				double hoursPerFP=
						getDocumentValueRecursive(projectDoc,"HoursPerFP","ParentProject",false)
							 .doubleValue();
				double mkii=fpDocument.doubleValue("MKII");
				Value oldEstimatedTime=fpJob.getValue("EstimatedTime");

				if (!oldEstimatedTime.compareTo((byte)0,new Value(hoursPerFP*mkii)))
				{
					fpJob.setValue("EstimatedTime",hoursPerFP*mkii);
					jobChanged=true;
				}

				// save job document
				if (jobChanged)
				{
					fpJob.save(false);
				}
			}
		}
	}

	/**
	 * Liefert den Wert aus der Field-Property <I>fieldName</I> eines Dokuments.
	 * Sollte das Feld <I>fieldName</I> leer sein, wird nach diesem Feld eine Hierarchie abgesucht,
	 * die von Feld <I>topFieldName</I> angegeben wird.
	 */
	private Value getDocumentValueRecursive(
					  Document doc,
					  String fieldName,
					  String topFieldName,
					  boolean mayBeEmpty
				  ) throws DataNotFoundException, AccessException, ApplicationException
	{
		// The template of the document's own type must have the field, or an exception is thrown;
		// this check repeats at each level of the climb.
		Value value=null;
		Application application=doc.getApplication();
		String docType=doc.getType();
		String docTypeTrans=application.getCaption("Document",docType);
		String fieldNameTrans=application.getCaption("Document",fieldName);
		Document template=application.getTemplate(docType);

		if (!template.hasValue(fieldName))
		{
			throw new ApplicationException(
						  new LocalizedString(
							  "Error",
							  "Document of type $0 does not have field $1",
							  docTypeTrans,
							  fieldNameTrans
						  )
				  );
		}

		// Recursion stops at the first document with a non-null value. For example, if project P
		// and its parent Q are empty and Q's parent R holds 1.5, the call returns 1.5.
		if (!doc.getValue(fieldName).isNull())
		{
			value=doc.getValue(fieldName);
		}
		else
		{
			// evaluate parent document (stored in field topFieldName)
			DocumentLink parentDocLink=doc.getValue(topFieldName).documentLinkValue();

			if (parentDocLink!=null)
			{
				parentDocLink.setAccessControl(false);
				Document parentDoc=null;

				// An AccessException while fetching the parent is ignored, so that parent counts
				// as missing, the same as an empty link.
				try
				{
					parentDoc=application.getDocument(parentDocLink);
				}
				catch (AccessException ex)
				{
				}

				if (parentDoc!=null)
				{
					value=
						getDocumentValueRecursive(parentDoc,fieldName,topFieldName,mayBeEmpty);
				}
				else if (!mayBeEmpty)
				{
					throw new ApplicationException(
								  new LocalizedString(
									  "Error",
									  "No document of type $0 found where $1 was filled",
									  docTypeTrans,
									  fieldNameTrans
								  ));
				}
			}
			else if (!mayBeEmpty)
			{
				throw new ApplicationException(
							  new LocalizedString(
								  "Error",
								  "No document of type $0 found where $1 was filled",
								  docTypeTrans,
								  fieldNameTrans
							  ));
			}
		}

		// This is null only when the chain ended without a value and mayBeEmpty is true.
		return value;
	}
}
