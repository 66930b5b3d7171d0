package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.KHK.KHK;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import java.util.Vector;

public class Project extends BusinessObjectImpl {

	/** The project document. */
	protected Document document;

	/**
	 * Changes the structure of a subproject
	 * 
	 * @param project
	 *            The project to change the hierarchy of
	 */
	public void changeHierarchy(Document project) {
		
		
		Document topProject = getTopProject();

		// Temporarily switch off all changed notifications!
		document.getDatastore().activateActions(false);

		Project projectUtil = new Project(project);

		if (topProject != null) {
			project.setValue("TopProject", new Value(new DocumentLink(topProject)));
			// The project level is written only when the document already has that field.
			if (project.hasValue("ProjectLevel")) { // only Projects have such an level attribute
				int level = projectUtil.getProjectLevel();
				project.setValue("ProjectLevel", level);
			}
		}

		// Project
		try {
			// A failure to number or save is only logged. The remaining documents are still
			// processed.
			project.autoNumber("Number");
			project.save(true);
		} catch (NumberExceededException ex) {
			application.log(ex);
		} catch (AutoNumberException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (ApplicationException ex) {
			application.log(ex);
		}

		// Jobs
		ValueList jobs = project.collectionValue("Jobs");

		for (int i = 0; i < jobs.size(); i++) {
			DocumentLink jobLink = jobs.get(i).documentLinkValue();
			jobLink.setAccessControl(false);
			Document jobDoc = null;

			// An AccessException leaves the document null, so the null check below skips it just
			// as a missing document is skipped.
			try {
				jobDoc = application.getDocument(jobLink);
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {
				continue;
			}

			if (jobDoc != null) {
				try {
					// ProcessNumber is numbered before Number for each job.
					jobDoc.autoNumber("ProcessNumber");
					jobDoc.autoNumber("Number");
					jobDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Milestones
		ValueList milestones = project.collectionValue("Milestones");

		for (int i = 0; i < milestones.size(); i++) {
			DocumentLink milestoneLink = milestones.get(i).documentLinkValue();
			milestoneLink.setAccessControl(false);
			Document milestoneDoc = null;

			try {
				milestoneDoc = application.getDocument(milestoneLink);
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {
				continue;
			}

			if (milestoneDoc != null) {
				try {
					milestoneDoc.autoNumber("Number");
					milestoneDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Budgets
		ValueList budgets = project.collectionValue("Budgets");

		for (int i = 0; i < budgets.size(); i++) {
			DocumentLink budgetLink = budgets.get(i).documentLinkValue();
			budgetLink.setAccessControl(false);
			Document budgetDoc = null;

			try {
				budgetDoc = application.getDocument(budgetLink);
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {
				continue;
			}

			if (budgetDoc != null) {
				try {
					budgetDoc.autoNumber("Number");
					budgetDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// States
		ValueList states = project.collectionValue("States");

		for (int i = 0; i < states.size(); i++) {
			DocumentLink stateLink = states.get(i).documentLinkValue();
			stateLink.setAccessControl(false);
			Document stateDoc = null;

			try {
				stateDoc = application.getDocument(stateLink);
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {
				continue;
			}

			if (stateDoc != null) {
				try {
					stateDoc.autoNumber("Number");
					stateDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Subprojects
		CollectionDocument localSubs = projectUtil.getSubprojects(false, false);

		for (int i = 0; i < localSubs.getDocumentCount(); i++) {
			Document subProject = localSubs.getDocument(i);
			// The recursive call runs on this instance, so every nested subproject gets this
			// project's top project. The parent view reloaded at the end is also this project's
			// parent.
			changeHierarchy(subProject);
		}

		document.getDatastore().activateActions(true);
		
		Document parentProject = null;
		parentProject = getParent(false);

		// Once actions are back on, reload the parent's view so it shows the changed structure.
		// This happens only if that view is open, and a failed reload is only logged.
		if (parentProject != null) {
			View parentProjectView = application.getViewManager().getViewForDocument(new DocumentLink(parentProject));

			if (parentProjectView != null) {
				// view exists
				try {
					application.performViewAction(parentProjectView, "actionEvent:ForceReload");
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
	}

	/**
	 * Sets a new CostUnit for the given Project, if there isn't already one
	 * 
	 * @throws Exception
	 *             When there is an error
	 */
	public void setNewCostUnit() throws Exception {

		// check if we even need to set a new one
		if (!document.getValue("CostUnit").isNull() && !document.stringValue("CostUnit").equals(""))
			throw new DuplicateValueException("Document has already a CostUnit");

		// check if there is a KHK module and if it allows "Kostenstelle" creation
		Projectile projectile = (Projectile) document.getApplication().getComponentOfType(Projectile.class);
		KHK khk = projectile.getKHK();
		if (khk == null)
			throw new Exception("Cannot create new CostUnit: no KHK version!");
		if (!khk.createCostUnit())
			throw new Exception("Cannot create new CostUnit: not allowed in KHK settings!");

		String costUnit = null;
		DocumentLink projectLeader = null;

		// check for ProjectLeader
		ValueList projectLeaders = document.collectionValue("ProjectManagers");
		if (projectLeaders.size() < 1)
			throw new Exception("Document Invalid: no Project Manager!");
		else {
			// ProjectManager is the first Employee in PMList
			projectLeader = projectLeaders.get(0).documentLinkValue();
			projectLeader.setAccessControl(false);

			Document leader = null;

			leader = application.getDocument(projectLeader);

			// A leader that cannot be loaded aborts the method before KHK is contacted.
			if (leader == null)
				throw new Exception("Document Invalid: Project Manager not in database!");
			else {
				String leaderName = leader.stringValue("Name");
				String leaderPhone = leader.stringValue("WorkPhone");
				String leaderMail = leader.stringValue("Email");

				// check that KHK works
				if (!khk.testKHKConnection())
					return;

				// try get a unique AutoNumber and check against KHK
				try {
					// The loop has no retry limit. It ends only when KHK accepts a number or when
					// numbering or KHK throws something other than DuplicateKeyException.
					while (true) {
						costUnit = document.stringValue("CostUnit");
						if (costUnit == null) {
							// AutoNumber if not already Set
							document.autoNumber("CostUnit");
						} else {
							// A value is already present here, for instance a number KHK just
							// rejected, so numbering is called with the extra flag set.
							document.autoNumber("CostUnit", true);
						}
						costUnit = document.stringValue("CostUnit");

						// CostUnit is still null after numbering, so the loop stops here instead
						// of sending null to KHK.
						if (costUnit == null)
							throw new NullPointerException("AutoNumber not configured for CostUnit");

						// try to create CostUnit
						try {
							if (!khk.createNewCostUnit(costUnit, "R", document.getDisplayName(),
									document.stringValue("Note"), leaderName, leaderPhone, leaderMail))
								throw new DatastoreException(new LocalizedString("Error", "Unable to save CostUnit"));
						} catch (DuplicateKeyException ex) {
							// KHK already holds this cost unit, so draw another number and try
							// again.
							continue;
						}
						break;
					}
				} catch (Exception ex) {
					throw ex;
				}

				// save to document and check for other problems
				try {
					// The cost unit is only saved once KHK has accepted it, so the document never
					// stores a number KHK refused.
					document.setValue("CostUnit", costUnit);
					document.save(true);
				} catch (Exception ex) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Returns the earliest actual begin and the latest actual end date.
	 * 
	 * @return DateTime - Date with actual begin and actual end date
	 */
	public DateTime[] getActualStartAndEnd() {
		// Both entries stay null when no job reports an actual begin.
		DateTime[] result = new DateTime[2];
		result[0] = null;
		result[1] = null;

		// The job documents are loaded again one by one. A job that cannot be accessed or found is
		// logged and skipped.
		CollectionDocument jobs = getJobs(true, true);

		DocumentLink jobLink;
		Document job = null;

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			jobLink = jobs.getDocumentLink(i);
			try {
				job = application.getDocument(jobLink);
			} catch (AccessException ex) {
				application.log(ex);
				continue;
			} catch (DataNotFoundException ex) {
				application.log(ex);
				continue;
			}
			Job jobUtil = new Job(job);
			DateTime[] temp = jobUtil.getActualStartAndEnd();

			// A job's end is only considered when it also has a begin. With begins 3 May and 1 May
			// and ends 10 May and 20 May, the result is [1 May, 20 May].
			if (temp[0] != null) {

				if (result[0] == null) {
					// first Job containing this info
					result[0] = new DateTime(temp[0]);
				} else {
					// check for even earlier begin
					if (result[0].compare(temp[0]) > 0)
						result[0] = new DateTime(temp[0]);
				}

				if (result[1] == null) {
					// first Job containing this info
					result[1] = new DateTime(temp[1]);
				} else {
					// check for even later end
					if (result[1].compare(temp[1]) < 0)
						result[1] = new DateTime(temp[1]);
				}
			}
		}
		return result;
	}

	/**
	 * Checks the budget of the document
	 * 
	 * @return true, if budget is okay, also true, when no budget is set, false, if
	 *         too high
	 */
	public boolean checkBudget() {
		// A project without a budget always passes.
		if (document.getValue("Budget").isNull())
			return true;

		double subBudget = getSubProjectBudget();
		// A sum equal to the budget still passes. A budget of 100 with subprojects of 60 and 40
		// gives true.
		if (subBudget <= document.doubleValue("Budget"))
			return true;
		else
			return false;
	}

	/**
	 * Gets the Sum of the budgets of the subprojects
	 * 
	 * @return Sum of Budget of subProjects
	 */
	public double getSubProjectBudget() {
		double subBudget = 0;
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			subBudget += subProjects.getDocument(i).doubleValue("Budget");
		}
		return subBudget;
	}

	/**
	 * Moves the structure of a project according to the new begin and end date
	 * 
	 * @param type
	 *            the DateTime field by which to move
	 * @param amount
	 *            how much time has to be moved
	 * @param moveBeginOnly
	 *            whether only the begin date should be moved
	 * @param moveEndOnly
	 *            whether only the end date should be moved
	 * @param topLevel
	 *            whether the method was called from outside (true) or from
	 *            recursion (false)
	 * @param recalculateCache
	 *            a ComputationCache used for the recalculation
	 * @throws DatastoreException
	 *             when there is an error in the datastore
	 * @throws ApplicationException
	 *             when an exception occurs in the application
	 * 
	 * @see com.infodesire.v20.util.DateTime
	 */
	public void moveStructure(int type, int amount, boolean moveBeginOnly, boolean moveEndOnly, boolean topLevel,
			ComputationCache recalculateCache) throws DatastoreException, ApplicationException {

		// Move the actual project
		DateTime begin = document.dateTimeValue("ProjectBeginDatePlanning");
		if (!moveEndOnly) {
			// begin is shifted in place and then written back. The same applies to end below.
			begin.add(type, amount);
			document.setValue("ProjectBeginDatePlanning", begin);
		}
		DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
		if (!moveBeginOnly) {
			end.add(type, amount);
			document.setValue("ProjectEndDatePlanning", end);
		}
		// save without triggering actions
		try {
			// The finally block turns actions back on even if the save fails.
			document.getDatastore().activateActions(false);
			document.save(true);
		} finally {
			document.getDatastore().activateActions(true);
		}

		// move the subprojects
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			Project subProject = new Project(subProjects.getDocument(i));
			// Recursion passes topLevel false, so hasChanged runs only once, for the outermost
			// project.
			subProject.moveStructure(type, amount, moveBeginOnly, moveEndOnly, false, recalculateCache);
		}

		// move the jobs
		CollectionDocument jobs = getJobs(false, false);
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Job job = new Job(jobs.getDocument(i));
			job.move(type, amount, moveBeginOnly, moveEndOnly);
		}

		// Milestones and budgets are moved only when the whole range shifts. Begin-only or
		// end-only moves leave them in place.
		if (!moveBeginOnly && !moveEndOnly) {
			// move the milestones
			CollectionDocument milestones = getMilestones(false, false);
			for (int i = 0; i < milestones.getDocumentCount(); i++) {
				Milestone milestone = new Milestone(milestones.getDocument(i));
				milestone.move(type, amount);
			}

			// move the budgets
			CollectionDocument budgets = getBudgets(false, false);
			for (int i = 0; i < budgets.getDocumentCount(); i++) {
				Budget budget = new Budget(budgets.getDocument(i));
				budget.move(type, amount);
			}
		}

		if (topLevel) {
			hasChanged(true, true, recalculateCache, true, false);
		}

	}

	/**
	 * Returns the last stored completion, regardless of the time when it was booked
	 * 
	 * @return double - the completion
	 */
	public double getCompletion() {
		return getCompletion(null);
	}

	/**
	 * Returns the last stored completion (for a given date)
	 * 
	 * @param date
	 *            - Date or null for last stored completion
	 * @return double - the completion
	 */
	public double getCompletion(DateTime date) {
		ValueList states = document.collectionValue("States");

		double completion = 0;
		DateTime highestDate = null;

		for (int i = 0; i < states.size(); i++) {
			try {
				DocumentLink link = states.get(i).documentLinkValue();
				link.setAccessControl(false);
				Document state = application.getDocument(link);
				DateTime currentDate = state.dateTimeValue("ReportDate");

				if (date == null) {
					// The comparison uses >=, so among states with the same report date the later
					// one in the list wins.
					if (highestDate == null || currentDate.compare(highestDate) >= 0) {
						highestDate = new DateTime(currentDate);
						// The float state value is widened to double.
						completion = state.floatValue("State");
					}
				} else {
					// only states reported up to the given date
					if (currentDate.compare(date) <= 0) {
						// highest yet found?
						if (highestDate == null || currentDate.compare(highestDate) >= 0) {
							highestDate = new DateTime(currentDate);
							completion = state.floatValue("State");
						}
					}
				}
			} catch (AccessException ex) {

			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}

		return completion;
	}

	/**
	 * Recursively gathers the vector containing all sorted subprojects
	 * 
	 * @param sorted
	 *            - vector with sorted projects
	 * @return Vector - vector with sorted subprojects
	 */
	public Vector getProjectsSortedByStructure(Vector sorted) {
		// A vector passed in is appended to and returned. It is not copied.
		if (sorted == null) {
			sorted = new Vector<Document>();
		}

		// Depth-first pre-order: a project comes before its subprojects. P with subprojects A
		// (containing A1) and B gives [P, A, A1, B].
		sorted.addElement(document);
		CollectionDocument subproject = getSubprojects(false, false);
		for (int i = 0; i < subproject.getDocumentCount(); i++) {
			new Project(subproject.getDocument(i)).getProjectsSortedByStructure(sorted);
		}
		return sorted;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Returns the date when tracking was started for the first time (related to the
	 * time bookings)
	 * 
	 * @param deep
	 *            - true if sub projects should be considered
	 * @return Date variable of the begin date tracking
	 */
	public DateTime getBeginDateTracking(boolean deep) {

		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		if (deep) {
			// form a Query for the jobs of this structure
			CollectionDocument jobs = getJobs(true, false, false, false);

			Vector jobStrings = new Vector<String>();

			for (int i = 0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			q.setSorting(sorting);
			// Each query package is limited to one result, so the merged set can hold one booking
			// per package. Re-sorting picks the overall earliest.
			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));
			// sort the loaded result as well
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");

		} else {
			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			q.setSpecialProperty("MaxResultSize", new Value(1));
			q.add(Query.exp("Job", "=", "Job.Job"));
			q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
			CollectionDocument tts = application.perform(q);
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
		}
		// no time bookings found
		return null;
	}

	// can return null!
	/**
	 * Returns the date when tracking was stopped for the last time (related to the
	 * time bookings)
	 * 
	 * @param deep
	 *            - true if sub projects should be considered
	 * @return Date variable of the end date tracking - Null if there are no time
	 *         bookings
	 */
	public DateTime getEndDateTracking(boolean deep) {

		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		if (deep) {
			// form a Query for the jobs of this structure
			CollectionDocument jobs = getJobs(true, false, false, false);

			Vector jobStrings = new Vector<String>();

			for (int i = 0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", false);
			q.setSorting(sorting);
			// As for the begin date, but sorted descending so that the first entry is the latest
			// booking.
			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));
			// sort the loaded result as well
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
		} else {
			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			q.setSpecialProperty("MaxResultSize", new Value(1));
			q.add(Query.exp("Job", "=", "Job.Job"));
			q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
			CollectionDocument tts = application.perform(q);
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", false);
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
		}
		return null;
	}

	/**
	 * Sorts the Jobs of this project alphabetically by Caption
	 * 
	 * @throws DatastoreException
	 *             when there is an error in the datastore
	 * @throws ApplicationException
	 *             when there is an error in the application
	 */
	public void sortJobsByCaption() throws DatastoreException, ApplicationException {
		CollectionDocument jobs = getJobs(false, false);
		CollectionDocument jobsWithCaptions = new CollectionDocumentImpl(application, "");
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			DocumentLink link = jobs.getDocumentLink(i);
			// Each link gets its caption so the collection sort can order by it.
			link.setCaption(application.getCaption(link, false));
			jobsWithCaptions.addDocumentLink(link);
		}
		jobsWithCaptions.getCollection().sort(application);
		// The sorted list replaces the Jobs value and is saved straight away.
		document.setValue("Jobs", jobsWithCaptions.getCollection());
		document.save(true);
	}

}
