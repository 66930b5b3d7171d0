/*
 * Reacts to the lifecycle and field-change events of a milestone document, choosing its work by
 * the event's action command string. The event source is the milestone Document, and the
 * application's shared "Projectile" object supplies the current user, customization settings and
 * project access IDs. Creation stamps the definition date and owner, and reload can lock
 * milestones that carry an MSProjectId. A project change can reset the date, while insert and
 * delete keep the project's "Milestones" collection in step. Update records a Deadline document
 * when the closed flag is switched on, and validation and change acceptance go to the Milestone
 * utility class.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Milestone;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Date;

/**
 * Has no fields, so one instance can serve any number of milestone events.
 */
public class ActionListener_Milestone implements ExtendedActionListener {

	/**
	 * Default Constructor
	 */

	public ActionListener_Milestone() {
		super();
	}
	
	public void actionPerformed(ActionEvent e) throws Exception
	{
		// The event source must be a Document, because the cast fails for any other source.
		Document milestone = (Document) e.getSource();
		Application application = milestone.getApplication();
		// It is looked up for every command, but only the AfterCreate, AfterReload and
		// BeforeInsert branches use it.
		Projectile projectile = (Projectile) application.getData("Projectile");
		
		// Commands are matched by string equality, and a command that matches no branch does
		// nothing.
		if (e.getActionCommand().equals("AfterCreate"))
		{
			// The definition date comes from the application's clock, not from the JVM's own time.
			DateTime today = application.now();
			milestone.setValue("DefinitionDate", new Value(today, (byte) 4));
			Document user = projectile.getUser();

			// With no current user, Employee keeps whatever value it already had.
			if (user != null) {
				Value employee = user.getValue("Employee");
				// Employee links to the user document itself.
				milestone.setValue("Employee", new DocumentLink(user));
			}
			
		}
		else if (e.getActionCommand().equals("AfterReload"))
		{
			Document config = projectile.getCustomization("Projectile");
			
			// Locking applies only when the milestone has a non-null MSProjectId and the
			// AlterMSProjectDocuments switch is not turned on. For example, a null config with
			// MSProjectId set locks the milestone, while a config with the switch set to true
			// leaves it editable.
			if ((config == null || !config.hasValue("AlterMSProjectDocuments") || !config.booleanValue("AlterMSProjectDocuments")) && (milestone.hasValue("MSProjectId") && !milestone.getValue("MSProjectId").isNull()))
			{
				// disable some fields
				milestone.setProperty("Description", "Enabled", new Value(false));
				milestone.setProperty("Date", "Enabled", new Value(false));
				
				// remove the write access right
				if (application.getAccessManager().getAccess(milestone) > 3)
				{
					// A current access above 3 is capped at 3 through the StaticAccessRight
					// property. rightsChanged is then called so the document is told its rights
					// changed.
					milestone.setProperty("StaticAccessRight", new Value(3));
					milestone.rightsChanged();
				}
			}
		}
		else if (e.getActionCommand().equals("OnChange_Project"))
		{
			// get the project end date and make it the default date if the date has not been set or is not between the start and the end date. 
			if (milestone.getState() == 0)
			{
				// projectEnd is used as the fallback date and is replaced by the project's planned
				// end when that end is set.
				DateTime projectEnd = new DateTime();
				Milestone msUtil = new Milestone(milestone);
				Document project = msUtil.getProjectDocument();
				if (!project.getValue("ProjectEndDatePlanning").isNull())
					projectEnd = project.dateValue("ProjectEndDatePlanning");
					
					if (milestone.getValue("Date").isNull())
						milestone.setValue("Date", projectEnd);
					else
					{
						boolean invalidDate = false;
						Date existingDate = milestone.getValue("Date").dateTimeValue().getTime(); 
						// A bound is checked only when the project has it. before and after are
						// strict, so a date equal to a bound stays valid. For example, with
						// planning from 1 Mar to 30 Jun, a date of 15 Jul is reset to projectEnd
						// and 10 Jun is kept.
						invalidDate |= !project.getValue("ProjectBeginDatePlanning").isNull() && existingDate.before(project.dateValue("ProjectBeginDatePlanning").getTime());
						invalidDate |= !project.getValue("ProjectEndDatePlanning").isNull() && existingDate.after(project.dateValue("ProjectEndDatePlanning").getTime());
						
						if (invalidDate)
							milestone.setValue("Date", projectEnd);
					}
				}
		}
		else if (e.getActionCommand().equals("BeforeInsert"))
		{
			// Only milestones linked to a project inherit that project's access.
			if (milestone.getValue("Project").documentLinkValue() != null)
			{
				try {
					Document project = application.getDocument(milestone.getValue("Project").documentLinkValue());
										
					// take over the access permissions of the project
					AccessManager accessManager = application.getAccessManager();
					// Starts from the milestone's current rights so that only the relatives and
					// friends entries below are replaced.
					AccessFormat accessFormat = accessManager.getRights(milestone, true);
					
					// get access permission of the project
					int[] access = projectile.getAccessIDs(project);
					// Index 0 of getAccessIDs feeds relatives and index 1 feeds friends.
					accessFormat.relatives = access[0];		
					accessFormat.friends = access[1];
					
					// set the access permission
					milestone.setAccess(accessFormat);
				} catch (DataNotFoundException e1) {
					// ignore this
				} catch (DatastoreException e1) {
					application.handleException(e1);
				} catch (AccessException e1) {
					application.handleException(e1);
				}
				
			}
			
		}
		else if (e.getActionCommand().equals("BeforeUpdate"))
		{
			// Milestones without a MilestoneClosed field skip the deadline logic entirely.
			if (milestone.hasValue("MilestoneClosed"))
			{
				boolean fieldModified = false;
				
				// Only for existing milestones
				if (milestone.getState() != 0)
				{
					Document original = null;
					
					original = new DocumentImpl(milestone);
					
					try
					{
						// The copy is filled from the milestone and then reloaded. original then
						// holds the stored values while milestone holds the edited ones, which is
						// what the closed-flag comparison needs.
						original.cloneFrom(milestone, true, false);
						original.reload();
						// check if the milestone closed field has been modified. 
						
						Value milestoneValue = null;
						Value originalValue = null;

							originalValue = original.getValue("MilestoneClosed");
							milestoneValue = milestone.getValue("MilestoneClosed");
						
						// A Deadline is created only when the stored value is false and the edited
						// value is true. Saving an already closed milestone, or reopening one,
						// creates none.
						if ((!originalValue.booleanValue()) && milestoneValue.booleanValue())
						{
							Document deadlineDoc = application.createDocument("Deadline");
							deadlineDoc.setValue("Milestone", new DocumentLink(milestone));
							// Both dates take the moment of closing, not the milestone's planned
							// Date.
							deadlineDoc.setValue("MilestoneDate", new DateTime());
							deadlineDoc.setValue("ReportDate", new DateTime());
							deadlineDoc.setValue("Employee", milestone.getValue("Employee"));
							
							// The deadline is saved before the milestone links to it.
							deadlineDoc.save(true);
							
							Collection deadLines = milestone.collectionValue("Deadlines");
							DocumentLink deadlineLink = new DocumentLink(deadlineDoc);
							// The link is added to the collection, and the collection is then
							// written back with setValue.
							deadLines.add(new Value(deadlineLink), (byte) 1);
							milestone.setValue("Deadlines", deadLines);
							
							milestone.save(true);
							
						}
					}
					catch (DatastoreException e2)
					{
						application.handleException(e2);
					}
					
				}
			}
			
		}
		else if (e.getActionCommand().equals("ValidityChecking"))
		{
			// The boolean result is discarded, so any effect comes through the Milestone utility.
			valid(milestone);
		}
		else if (e.getActionCommand().equals("AcceptChange"))
		{
			acceptChange(milestone);
		}
		else if (e.getActionCommand().equals("AfterInsert"))
		{
			if (milestone.getValue("Project").documentLinkValue() != null)
			{
				try
				{
					Document project = application.getDocument(milestone.getValue("Project").documentLinkValue(), true);
					
					// Appends this milestone's link to the project's Milestones and saves the
					// project, the reverse of the removal in BeforeDelete.
					project.getValue("Milestones").collectionValue().add(new Value(new DocumentLink(milestone)), (byte) 1);
					
					project.save(true);
					
				}
				catch (DatastoreException e1)
				{
					application.handleException(e1);
				} catch (AccessException e1) {
					application.handleException(e1);
				}
			}
		}
		else if (e.getActionCommand().equals("BeforeDelete"))
		{
			DocumentLink projectLink = milestone.getValue("Project").documentLinkValue();

			if (projectLink != null)
			{
				try
				{
					// Unlike AfterInsert, access control is switched off on the link before the
					// project is loaded.
					projectLink.setAccessControl(false);
					Document project = application.getDocument(projectLink, true);
					
					// find returns -1 when the link is absent. The project is saved whether or not
					// anything was removed.
					int index = project.getValue("Milestones").collectionValue().find(new Value(new DocumentLink(milestone)));
					if (index != -1)
					{						
						project.getValue("Milestones").collectionValue().remove(index);
					}
					
					project.save(true);
				}
				catch (DataNotFoundException e1)
				{
					// ignore this
				}
				catch (DatastoreException e1)
				{
					application.handleException(e1);
				} catch (AccessException e1) {
					application.handleException(e1);
				}
			}
		}
	}
	
	/**
	 * A new Milestone wrapper is built for every call.
	 */
	protected boolean valid(Document milestone) {
//		get an instance of the utility class
		Milestone milestoneUtil = new Milestone(milestone);

//		invoke the validation method, and return the result
		return milestoneUtil.valid();
	}	

	protected boolean acceptChange(Document milestone) {
//		get an instance of the utility class		
		Milestone milestoneUtil = new Milestone(milestone);

//		accept the changes and return the result
		return milestoneUtil.acceptChange();
	}	
}
