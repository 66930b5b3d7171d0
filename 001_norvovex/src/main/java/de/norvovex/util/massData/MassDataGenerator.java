/*
 * Builds a tree of test projects, each with jobs and daily time trackings, from the values in a
 * parameter document. generateData starts one recursive createProject chain per top project; each
 * call saves a project, fills it through createJobs, then recurses for its sub projects until
 * ProjectDepth is exceeded. createJobs saves the jobs of every process and calls
 * createTimeTracking once per tracking. Save failures are logged and generation carries on, so a
 * failed save does not stop the remaining objects from being built.
 */
package de.norvovex.util.massData;

import java.util.Calendar;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

/**
 * Generates test data for performance-tests,
 * according to parameters
 *
 */
public class MassDataGenerator {

	/** Creates the data */
	public static void generateData(Document parameters,
									Application application) {
		// Each iteration starts a new tree at level 1 with no top or parent project, which marks
		// the created project as a top project.
		int numberTopProjects = parameters.intValue("NumberTopProjects");
		for (int tp = 0; tp < numberTopProjects; tp++) {
			createProject(parameters, application, 1, null, null);
		}
	}

	private static void createProject(Document parameters,
									  Application application,
									  int level,
									  Document topProjectDoc,
									  Document parentProjectDoc) {
		// Depth and fan-out are re-read on every call. With ProjectDepth 2 and NumberSubProjects
		// 2, a top project gets 2 children at level 2, and their level 3 calls return here, giving
		// 3 projects per tree.
		int maxLevel = parameters.intValue("ProjectDepth");
		int numberSubProjects = parameters.intValue("NumberSubProjects");

		if (level > maxLevel) {
			return; // Maximale Tiefe erreicht
		}

		Projectile projectile = (Projectile) application.getData("Projectile");

		DateTime begin = parameters.dateValue("Begin");
		DateTime end = parameters.dateValue("End");
		Document user = projectile.getUser();
		DocumentLink userLink = new DocumentLink(user);

		// Projekt anlegen
		Document projectDoc = application.createDocument("Project");
		if (parentProjectDoc != null) {
			projectDoc.setValue(
					"ParentProject",
					new DocumentLink(parentProjectDoc));
		}
		projectDoc.setValue("Description", "AUTO Project ");
		projectDoc.setValue("ProjectBeginDatePlanning", begin);
		projectDoc.setValue("ProjectEndDatePlanning", end);
		projectDoc.collectionValue("ProjectManagers").add(
				new Value(userLink));

		if (topProjectDoc == null) {
			// Ein Top-Projekt ist dadurch charakterisiert, das
			// das top-projekt auf sich selber zeigt
			projectDoc.setValue(
					"TopProject",
					new DocumentLink(projectDoc));
		} else {
			projectDoc.setValue(
					"TopProject",
					new DocumentLink(topProjectDoc));
		}

		// A failed save is only logged, and createJobs still runs and links jobs to this project
		// document.
		try {
			// Projekt speichern.
			projectDoc.save(true);
		} catch (ApplicationException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		}

		createJobs(projectDoc, application, parameters);

		// From here on this project is the parent passed to every child created in the loop below.
		parentProjectDoc = projectDoc;

		// Projekte und Unterprojekte erzeugen.
		// Display only the top projects
		if (level == 1) {
			try { application.showDocument(projectDoc); }
			catch (ApplicationException ex) { application.log(ex); }
		}
		level++;
		for (int i = 0; i < numberSubProjects; i++) {
			// The top project passed down is the one this tree started with, or this project
			// itself when it is the top.
			createProject(parameters, application, level,
						  topProjectDoc == null ? projectDoc : topProjectDoc, parentProjectDoc);
		}
	}

	/** Create jobs and time trackings */
	protected static void createJobs(Document projectDoc,
									 Application application,
									 Document parameters) {
		// The End value is read but not used for jobs; trackings are dated forward from Begin
		// only.
		int numberProcesses = parameters.intValue("NumberProcessesInProject");
		int numberJobsForProcess = parameters.intValue("NumberJobsInProcess");
		int numberTTs = parameters.intValue("NumberTimeTrackings");
		Value standardOccupation = parameters.getValue("StandardOccupation");

		DateTime begin = parameters.dateValue("Begin");
		parameters.dateValue("End");

		for (int p = 0; p < numberProcesses; p++) {
			for (int i = 0; i < numberJobsForProcess; i++) {
				// Job erzeugen
				Document jobDoc = application.createDocument("Job");
				try {
					jobDoc.setValue(
							"Description",
							"AUTO Job");
					jobDoc.setValue(
							"Project",
							new DocumentLink(projectDoc));
					jobDoc.setValue(
							"Occupation",
							standardOccupation);
					jobDoc.setValue(
							"EstimatedTime",
							"50.0");
					// String concatenation appends the one-based process number to the project
					// number, so project number "P7" with p 0 gives "P71".
					jobDoc.setValue(
							"ProcessId",
							projectDoc.stringValue("Number")
							+ (p + 1));
					jobDoc.save(true);

					// Zeiterfassungen erzeugen
					application.getCurrentDatastore().activateActions(false);
					// The tracking date starts as a copy of Begin and is moved one day ahead
					// before each tracking, so tracking t is dated Begin plus t+1 days.
					DateTime ttDate = new DateTime(begin);
					for (int t = 0; t < numberTTs; t++) {
						ttDate.add(Calendar.DATE, 1);
						createTimeTracking(application, jobDoc, ttDate);
					}
					application.getCurrentDatastore().activateActions(true);
				} catch (ApplicationException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}
		}
	}

	/**
	 * Erzeugt und speichert eine Zeiterfassung fuer den Job.
	 */
	protected static void createTimeTracking(Application application,
											 Document jobDoc,
											 DateTime date) {
		try {
			Document ttDoc = application.createDocument("TimeTracking");
			// The tracking takes the value stored under Job in the job document rather than a new
			// link built from jobDoc.
			ttDoc.setValue(
					"Job",
					jobDoc.getValue("Job"));
			ttDoc.setValue(
					"Date",
					date);
			ttDoc.setValue(
					"Time",
					8.0);
			ttDoc.save(true);
		} catch (ApplicationException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		}
	}
}
