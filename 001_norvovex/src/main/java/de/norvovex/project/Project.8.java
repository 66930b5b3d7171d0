package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;
import java.util.Vector;

/**
 *   This is the business object representation of the 'Project' document.
 *   Use this class to access project business object methods and functions.
 */
public class Project extends BusinessObjectImpl {

	/**
	 *  The document that this class encapsulates.
	 */
	protected Document document;

	/**
	 *  Die Methode ändert die Hierarchie der Projekte, hat dabei aber
	 *  auch den Seiteneffekt der doppelten Projektnummere. Der AutoNumber-Wert
	 *  wird für alle betroffenen Projekte und Jobs erhöht.
	 */
	public void changeHierarchy(Document project) {
		// The top project comes from this instance, not from the argument, so every project in the
		// recursion gets the same top project.
		Document topProject = getTopProject();
		// Actions stay off while this project and its whole subtree are renumbered and saved, and
		// are switched back on at the end of each call.
		document.getDatastore().activateActions(false);
		Project projectUtil = new Project(project);

		if (topProject != null) {
			project.setValue("TopProject",
					new Value(new DocumentLink(topProject)));

			// The level is only rewritten where the project already has one; an empty level stays
			// empty.
			if (project.hasValue("ProjectLevel")) {
				int level = projectUtil.getProjectLevel();
				project.setValue("ProjectLevel", level);
			}
		}

		// Nummer anpassen
		try {
			// A failed renumber or save is logged only, and the method goes on with jobs,
			// milestones, budgets and states.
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
		// Jobs anpassen
		Collection jobs = project.collectionValue("Jobs");
		for (int i = 0; i < jobs.size(); i++) {
			DocumentLink jobLink = jobs.get(i).documentLinkValue();
			// Access control is switched off on the link so that linked documents load whatever
			// the current user's rights.
			jobLink.setAccessControl(false);
			Document jobDoc = null;
			try {
				// On AccessException jobDoc stays null and the null check below skips it; a
				// missing document is skipped at once.
				jobDoc = application.getDocument(jobLink);
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				continue;
			}

			if (jobDoc != null) {
				try {
					// ProcessNumber is drawn before Number, and both are saved in one save.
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

		// Meilensteine anpassen
		Collection milestones = project.collectionValue("Milestones");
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

		// Projektbudgets anpassen
		Collection budgets = project.collectionValue("Budgets");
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

		// Projektstati anpassen
		Collection states = project.collectionValue("States");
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

		// Für alle Unterprojekte machen (Rekursion)
		CollectionDocument localSubs = projectUtil.getSubprojects(false, false); // Hier local,
																					// das sonst
																					// komplette
																					// Hierarchie neu
																					// durchgearbeitet
																					// wird.
		for (int i = 0; i < localSubs.getDocumentCount(); i++) {
			Document subProject = localSubs.getDocument(i);
			changeHierarchy(subProject);
		}
		document.getDatastore().activateActions(true);
		Document parentProject = null;
		// The parent's open view is reloaded only after actions are back on, so it shows the new
		// numbers; a failed reload is logged only.
		parentProject = getParent(false);
		if (parentProject != null) {
			View parentProjectView = application.getViewManager().getViewForDocument(
					new DocumentLink(parentProject));
			if (parentProjectView != null) {
				try {
					application.performViewAction(parentProjectView,
							"actionEvent:ForceReload");
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
	}

	/**
	 *  Sets a new cost unit on the document.
	 *
	 *  @throws DuplicateValueException When this document has already a cost unit (not empty).
	 *  @throws Exception or inheriting object, if something unexpected happened, like
	 *     there is no Project Manager available.
	 */
	public void setNewCostUnit() throws Exception {
		// This may not be allowed, no overriding !
		// First, check if this document has already a cost unit
		if (!document.getValue("CostUnit").isNull()
				&& !document.stringValue("CostUnit").equals("")) {
			throw new DuplicateValueException("Document has already a CostUnit");
		}

		// Now check the KHK interface
		Projectile projectile = (Projectile) document.getApplication().getData("Projectile");


		KHK khk = (KHK) application.getData("KHK");
		if (khk == null) {
			throw new Exception(
					"Cannot create new CostUnit: no KHK version!");
		}
		if (khk.createCostUnit() == false) {
			throw new Exception(
					"Cannot create new CostUnit: not allowed in KHK settings!");
		}

		// Override is allowed, get the data for a new CostUnit
		// - CostUnit itself
		// - Responsibility / The PM
		// - Text (the caption of the document)
		// - LeaderMail
		// - LeaderPhone
		// - Leader
		String costUnit = null;
		DocumentLink projectLeader = null;
		Collection projectLeaders = document.collectionValue("ProjectManagers");
		if (projectLeaders.size() < 1) {
			throw new Exception(
					"Document Invalid: no Project Manager!");
		}

		// Only the first project manager supplies the leader's name, phone and mail.
		projectLeader = projectLeaders.get(0).documentLinkValue();
		projectLeader.setAccessControl(false);
		Document leader = null;
		leader = application.getDocument(projectLeader);
		if (leader == null) {
			throw new Exception(
					"Document Invalid: Project Manager not in database!");
		}

		String leaderName = leader.stringValue("Name");
		String leaderPhone = leader.stringValue("WorkPhone");
		String leaderMail = leader.stringValue("Email");

		// AutoNumber of the project needs for the cost unit
		// an additional override (to count the AutoNumber up)
		while (true) {
			costUnit = document.stringValue("CostUnit");
			if (costUnit == null) {
				// The first draw takes a normal auto number; once CostUnit has a value, including
				// an empty one, the override flag forces a new one.
				document.autoNumber("CostUnit");
			} else {
				document.autoNumber("CostUnit", true);
			}
			costUnit = document.stringValue("CostUnit");

			// Sanity check, AutoNumber not configured?
			if (costUnit == null) {
				throw new NullPointerException(
						"AutoNumber not configured for CostUnit");
			}

			// Try to write the CostUnit to the KHK interfaces
			try {
				if (khk.createNewCostUnit(costUnit, "R",
						document.getDisplayName(),
						document.stringValue("Note"), leaderName, leaderPhone,
						leaderMail) == false) {
					// A false result is raised as DatastoreException, which the catch below does
					// not handle, so it leaves the method.
					throw new DatastoreException(
							new LocalizedString("Error",
									"Unable to save CostUnit"));
				}
			} catch (DuplicateKeyException ex) {
				// Duplicate cost unit, try again with a different one
				continue;
			}


			// No exception, we have a new CostUnit
			break;
		}
		// Save CostUnit to the document (no further auto number change)
		document.setValue("CostUnit", costUnit);
		document.save(true);
	}

	/**
	 *  Die Methode sammelt alle realen Anfangs- und Endzeiten der den
	 *  Projekt zugehörigen Jobs und liefert eine Feld mit Anfangs- und
	 *  Endzeitpunkt als DateTime Objekte zurück.
	 */
	public DateTime[] getActualStartAndEnd() {
		// Frühesten Anfang und spätestes Ende aller Projekt-Jobs ermitteln
		DateTime[] result = new DateTime[2];
		result[0] = null;
		result[1] = null;
		CollectionDocument jobs = getJobs(true);

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			DocumentLink jobLink = jobs.getDocumentLink(i);
			Document job = null;

			try {
				job = application.getDocument(jobLink);
			} catch (AccessException ex) {
				application.log(ex);
				continue;
			} catch (DataNotFoundException ex) {
				application.log(ex);
				continue;
			}

			// The result holds copies of the earliest start and the latest end over all readable
			// jobs. A job without an actual start is ignored, and the result stays {null, null} if
			// none has one. Example: jobs running day 3 to 10 and day 1 to 5 give day 1 to 10.
			Job jobUtil = new Job(job);
			DateTime[] temp = jobUtil.getActualStartAndEnd();
			if (temp[0] != null) {
				if (result[0] == null) {
					result[0] = new DateTime(temp[0]);
				} else if (result[0].compare(temp[0]) > 0) {
					result[0] = new DateTime(temp[0]);
				}
				if (result[1] == null) {
					result[1] = new DateTime(temp[1]);
				} else if (result[1].compare(temp[1]) < 0) {
					result[1] = new DateTime(temp[1]);
				}
			}
		}
		return result;
	}


	/**
	 *  This function checks a budget, if the overall budget on all children
	 *  is (still) ok.
	 *
	 *  @return true, if the budget is still ok, false if not.
	 */
	public boolean checkBudget() {
		if (document.getValue("Budget").isNull())
			return true;

		double subBudget = getSubProjectBudget();
		// A project with no budget always passes. Equal sums pass: budget 100 with subprojects 60
		// and 40 is fine, but 60 and 50 is not.
		if (subBudget <= document.doubleValue("Budget"))
			return true;
		return false;
	}
	/**
	 *  Returns the current budgets on all sub projects (for one level only,
	 *  no deep search).
	 */
    public double getSubProjectBudget() {
        // Sums only direct subprojects, matching checkBudget's one-level rule.
        double subBudget = 0;
        // Look through all subprojects (for the union budget)
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			subBudget += subProjects.getDocument(i).doubleValue("Budget");
		}
		return subBudget;
    }

	/**
	 * Schiebt diese Projektstruktur um eine Anzahl type Einheiten nach vorne
	 * oder hinten.
	 * 
	 * @param type
	 *            Einheit, Kalenderkonstante
	 * @param amount
	 *            Anzahl der Einheiten, ein beliebiges int darf hier
	 *            eingegeben werden, auch negative Werte sind möglich.
	 * @param moveBeginOnly
	 *            Nur Plananfang verschieben.
	 * @param moveEndOnly
	 *            Nur Planende verschieben.
	 *            Hat das Projekt Unterprojekte, werden die auch verschoben,
	 *            wenn BEGIN oder END gewählt wird.
	 */
	public void moveStructure(int type, int amount, boolean moveBeginOnly, boolean moveEndOnly, boolean topLevel, RecalculateCache recalculateCache)
			throws DatastoreException, ApplicationException {

		// erst die Plandaten dieses Projektes verschieben
		DateTime begin = document.dateTimeValue("ProjectBeginDatePlanning");
		// If both only-flags are true, neither date moves, but the project is still saved and the
		// subtree is still visited.
		if (!moveEndOnly) {
			begin.add(type, amount);
			document.setValue("ProjectBeginDatePlanning", begin);
		}
		DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
		if (!moveBeginOnly) {
			end.add(type, amount);
			document.setValue("ProjectEndDatePlanning", end);
		}
		try {
			// Actions are off only for this save; finally switches them back on even if the save
			// throws.
			document.getDatastore().activateActions(false);
		    document.save(true);
		} finally {
    		document.getDatastore().activateActions(true);
        }

		// Änderungen in Unterprojekten und alle dazugehörigen Jobs einlesen:
		CollectionDocument subProjects = getSubprojects(false, false);

		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
		    Project subProject = new Project(subProjects.getDocument(i));
			// Subprojects get topLevel false so that the recalculation below runs once, after the
			// whole tree has moved.
			subProject.moveStructure(type, amount, moveBeginOnly, moveEndOnly, false, recalculateCache);
		}

		CollectionDocument jobs = getJobs(false, false);
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
		    Job job = new Job(jobs.getDocument(i));
			job.move(type, amount, moveBeginOnly, moveEndOnly);
		}

		// Verbuchungen von Budgets und Meilenstein
        if (!moveBeginOnly && !moveEndOnly) {
            CollectionDocument milestones = getMilestones(false, false);
            for (int i = 0; i < milestones.getDocumentCount(); i++) {
                Milestone milestone = new Milestone(milestones.getDocument(i));
                milestone.move(type, amount);
            }
            CollectionDocument budgets = getBudgets(false, false);
            for (int i = 0; i < budgets.getDocumentCount(); i++) {
                Budget budget = new Budget(budgets.getDocument(i));
                budget.move(type, amount);
            }
        }

		// Only the outermost call triggers hasChanged with the shared recalculation cache.
		if (topLevel) {
    		hasChanged(true, true, recalculateCache, true, false);
		}
	}


	/**
	 *  Gibt den aktuellen Projektfortschritt auf aktuelle Daten bezogen
	 *  zurück. Dies fragt die Projektstati ab und liefert den letzten Status.
	 */
    public double getCompletion() {
		return getCompletion(null);
	}
	/**
	 *  Gibt den Projektfortschritt auf ein bestimmtes Datum bezogen zurück.
	 *  Dies fragt die Projektstati ab und liefert den letzten Status.
	 */
    public double getCompletion(DateTime date) {
		// Returns the State of the status with the latest ReportDate. With equal dates, the later
		// entry in the collection wins. With no usable status it returns 0.0.
		Collection states = document.collectionValue("States");
		double completion = 0.0;
		DateTime highestDate = null;

		for (int i = 0; i < states.size(); i++) {
			try {
				DocumentLink link = states.get(i).documentLinkValue();
				link.setAccessControl(false);
				Document state = application.getDocument(link);
				DateTime currentDate = state.dateTimeValue("ReportDate");

				if (date == null) {
					if (highestDate == null || currentDate.compare(highestDate) >= 0) {
						highestDate = new DateTime(currentDate);
						completion = state.floatValue("State");
					}
				} else {
					// With a date, only statuses reported on or before it count. Example: 20% on
					// day 1 and 50% on day 5, asked for day 3, gives 20%.
					if (currentDate.compare(date) <= 0 && (highestDate == null || currentDate.compare(highestDate) >= 0)) {
						highestDate = new DateTime(currentDate);
						completion = state.floatValue("State");
					}
				}
			}
			catch (AccessException ex) {
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		return completion;
	}


	/**
	 *  Returns all sub-sub-projects contained in this project in a recursive way.
	 *  It will also include this project itself in the first position.
	 */
	public Vector getProjectsSortedByStructure(Vector sorted) {
		// Depth-first preorder: each project comes before its subprojects. A given vector is
		// appended to and returned; null starts a new one.
		if (sorted == null)
			sorted = new Vector();

		sorted.addElement(document);
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			new Project(subProjects.getDocument(i)).getProjectsSortedByStructure(sorted);
		}
		return sorted;
	}



	/**
	 *  @return Returns the project document that this class wraps.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 *  Ermittelt das zu dieser Project zugrundeliegende Zeiterfassungsintervall
	 *  der dieser Projekt zugewiesenen Jobs beginnend
	 *
	 *  @param deep wenn dieser Wert true ist, werden auch Zeiterfassungen in Unterprojekten
	 *        mit berücksichtigt, sonst nur die dieses Projektes
	 *  @return Zeitpunkt des ersten der Erfassung, kann auch null sein
	 */
	public DateTime getBeginDateTracking(boolean deep) {

		Projectile projectile = (Projectile)application.getData("Projectile");

		if (deep) {
			// Sortierung: erst Jobs besorgen
			CollectionDocument jobs = getJobs(true, false, false);
			Vector jobStrings = new Vector();
			for (int i=0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			// Sorted ascending by Date with one row per query, so the first row is the earliest
			// entry.
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
            sorting.sort("Date", true);
			q.setSorting(sorting);
			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));

			// Results from bulkLoad are sorted again so the earliest of all returned entries ends
			// up first.
			tts.sort(sorting);
			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
			return null;
		}
		else {
			Query q = new Query();
	   		q.setAccessControl(false);
	   		q.setType("TimeTracking");
	   		q.setSpecialProperty("MaxResultSize", new Value(1));
	   		// Joins the time entry to its job document so the job's Project can be filtered on.
	   		q.add(Query.exp("Job", "=", "Job.Job"));
	   		q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));

	   		CollectionDocument tts = application.perform(q);

	   		Sorting sorting = new Sorting(application);
            sorting.sort("Date", true);
	   		tts.sort(sorting);

	   		if (tts.getDocumentCount() > 0)
	   			return tts.getDocument(0).dateValue("Date");

	   		return null;
		}
	}

	/**
	 *  Ermittelt das zu dieser Project zugrundeliegende Zeiterfassungsintervall
	 *  der dieser Projekt zugewiesenen Jobs endend
	 *
	 *  @param deep wenn dieser Wert true ist, werden auch Zeiterfassungen in Unterprojekten
	 *        mit berücksichtigt, sonst nur die dieses Projektes
	 *  @return Zeitpunkt des letzten der Erfassung, kann auch null sein
	 */
	public DateTime getEndDateTracking(boolean deep) {
		Projectile projectile = (Projectile)application.getData("Projectile");

		if (deep) {
			// Sortierung: erst Jobs besorgen
			CollectionDocument jobs = getJobs(true, false, false);
			Vector jobStrings = new Vector();
			for (int i=0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			// Same as the begin lookup, but sorted descending, so the first row is the latest
			// entry.
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
            sorting.sort("Date", false);
			q.setSorting(sorting);

			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));
			tts.sort(sorting);
			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
			return null;
		}
		else {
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

	   		return null;
		}
	}

    /**
     *  Sorts all jobs of this project ascending by the display name
     *  (caption) of the jobs and saves the sorted collection to the
     *  project document.
     */
    public void sortJobsByCaption() throws DatastoreException, ApplicationException {
        // first get all Jobs, and set the caption
        CollectionDocument jobs = getJobs(false, false);
        // Copies the links with captions set so that the collection sort below orders jobs by
        // caption.
        CollectionDocument jobsWithCaptions = new CollectionDocumentImpl(application, "");
        for (int i=0; i < jobs.getDocumentCount(); i++) {
        	DocumentLink link = jobs.getDocumentLink(i);
        	link.setCaption(application.getCaption(link, false));
        	jobsWithCaptions.addDocumentLink(link);
        }

        // Now sort them
        jobsWithCaptions.getCollection().sort(application);

        // Done, write the sorted collection to the document
        document.setValue("Jobs", jobsWithCaptions.getCollection());
        // The sorted collection replaces the project's Jobs and is saved right away.
        document.save(true);
    }
}
