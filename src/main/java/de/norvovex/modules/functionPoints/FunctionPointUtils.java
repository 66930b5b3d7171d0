/*
 * Two project tools are here: a job search dialog and a chart of function point sums. findJobs
 * builds an in-memory dialog document and a grid view for it, then attaches a listener whose Start
 * action queries the project's jobs and shows those that pass at least one of the checked
 * criteria. showFunctionPointsChart first ensures the FunctionPointSum template exists. It then
 * has calculateFunctionPoints walk the project and its subprojects recursively, adding one summary
 * row per project. Finally it renders those rows with a stored or default report definition.
 */
package de.norvovex.modules.functionPoints;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Vector;

public class FunctionPointUtils {

	/**
	 * One name serves as the document type of the summary rows, the key of the template created on
	 * demand, and the name of the stored report definition, so changing it changes all three
	 * together.
	 */
	private final static String chartDocumentType = "FunctionPointSum";

	/**
	 * Returns without showing anything when no project is given; the actual search runs later in
	 * the Start handler, not during this call.
	 */
	public static void findJobs(Document projectDoc) {

		if (projectDoc == null)
			return;

		final Application application = projectDoc.getApplication();

		// create a document to hold the search parameters
		Document dialogDoc = new DocumentImpl(application);

		// The Project field starts linked to the passed project, so the dialog opens with it
		// preselected; the Query property attached next names the query "Projects" for that field.
		dialogDoc.addValue("Project",
				new Value(new DocumentLink(projectDoc), (byte) 8), false);
		dialogDoc.setProperty("Project", "Query", new Value("Projects"));
		dialogDoc.addValue("Employee", new Value("", (byte) 8),
				false);
		dialogDoc.setProperty("Employee", "Query",
				new Value("AllEmployees"));
		// Every inclusion flag defaults to true except Closed and Obsolete; since each checked
		// flag a job matches adds that job, these defaults decide what an unchanged search
		// returns.
		dialogDoc.addValue("Visible", new Value(true, (byte) 3), false);
		dialogDoc.addValue("Invisible", new Value(true, (byte) 3), false);
		dialogDoc.addValue("Started", new Value(true, (byte) 3), false);
		dialogDoc.addValue("NotStarted", new Value(true, (byte) 3),
				false);
		dialogDoc.addValue("Closed", new Value(false, (byte) 3), false);
		dialogDoc
				.addValue("NotClosed", new Value(true, (byte) 3), false);
		dialogDoc.addValue("Obsolete", new Value(false, (byte) 3), false);
		dialogDoc.addValue("NotObsolete",
				new Value(true, (byte) 3), false);
		dialogDoc.addValue("Completion Min", new Value(0.0, (byte) 2), false);
		dialogDoc.addValue("Completion Max", new Value(100.0, (byte) 2),
				false);
		dialogDoc.addValue("WithFP", new Value(true, (byte) 3), false);
		dialogDoc
				.addValue("WithoutFP", new Value(true, (byte) 3), false);
		dialogDoc.addValue("WithSupportFP", new Value(true, (byte) 3),
				false);
		dialogDoc.addValue("Description", new Value("", (byte) 0), false);
		// InProgressSince starts empty; only when the user fills it does the handler run a time
		// tracking query for every candidate job.
		dialogDoc.addValue("InProgressSince", new Value((byte) 4), false);
		dialogDoc.addValue("Prerequisite", new Value((byte) 8),
				false);
		dialogDoc.setProperty("Prerequisite", "Query",
				new Value("Projects"));

		View view = application.getViewManager().createView();
		view.setDocument(dialogDoc);
		view.setProperty("Name", new Value(application.getCaption(
				"FunctionPoints", "Search for jobs within project")));
		view.setProperty("Caption", new Value(application.getCaption(
				"FunctionPoints", "Search for jobs within project")));

		// The title row uses the Shaded2 system colour as its background.
		Color tableLabelsColor = application.getSystemProperty("Shaded2")
				.colorValue();
		// Each field row puts a label at column 0 and its input at column 2; row is advanced twice
		// after the title and after the last field to leave blank rows.
		int row = 0;
		ViewComponent c;
		// The title spans three columns so it stretches over both the label and input columns.
		c = view.createViewComponent((byte) 1, "Title", 0,
				row, 3, 1);
		c
				.setCaption(application.getCaption("FunctionPoints",
						"Please enter project name"));
		c.setBackgroundColor(tableLabelsColor);

		row++;
		row++;

		c = view.createViewComponent((byte) 1,
				"Project_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("Document", "Project"));
		c = view.createViewComponent((byte) 3,
				"Project", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Employee_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("Document", "Employee"));
		c = view.createViewComponent((byte) 3,
				"Employee", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Visible_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "Visible"));
		c = view.createViewComponent((byte) 3,
				"Visible", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Invisible_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "Invisible"));
		c = view.createViewComponent((byte) 3,
				"Invisible", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Started_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "Started"));
		c = view.createViewComponent((byte) 3,
				"Started", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"NotStarted_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "NotStarted"));
		c = view.createViewComponent((byte) 3,
				"NotStarted", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Closed_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "Closed"));
		c = view.createViewComponent((byte) 3,
				"Closed", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"NotClosed_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "NotClosed"));
		c = view.createViewComponent((byte) 3,
				"NotClosed", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Obsolete_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "Obsolete"));
		c = view.createViewComponent((byte) 3,
				"Obsolete", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"NotObsolete_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "NotObsolete"));
		c = view.createViewComponent((byte) 3,
				"NotObsolete", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"CompletionMin_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "CompletionMin"));
		// Input components reuse the exact value names added to dialogDoc, here including the
		// space in "Completion Min", while label component names follow their own spelling.
		c = view.createViewComponent((byte) 3,
				"Completion Min", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Completion Max_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "CompletionMax"));
		c = view.createViewComponent((byte) 3,
				"Completion Max", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"WithFP_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "WithFP"));
		c = view.createViewComponent((byte) 3,
				"WithFP", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"WithoutFP_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "WithoutFP"));
		c = view.createViewComponent((byte) 3,
				"WithoutFP", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"WithSupportFP_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "WithSupportFP"));
		c = view.createViewComponent((byte) 3,
				"WithSupportFP", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Description_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("Document", "Description"));
		c = view.createViewComponent((byte) 3,
				"Description", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"InProgressSince_Label", 0, row, 1, 1);
		c.setCaption(application.getCaption("FunctionPoints", "InProgressSince"));
		c = view.createViewComponent((byte) 3,
				"InProgressSince", 2, row, 1, 1);
		row++;

		c = view.createViewComponent((byte) 1,
				"Prerequisite_Label", 0, row, 1, 1);
		c.setCaption(application
				.getCaption("FunctionPoints", "Prerequisite"));
		c = view.createViewComponent((byte) 3,
				"Prerequisite", 2, row, 1, 1);
		row++;
		row++;

		// Both buttons sit on the same row; their actions end in Start and Cancel, the two
		// commands the listener compares against.
		c = view.createViewComponent(
				(byte) 2, "Button_Start", 0, row, 1, 3);
		c.setCaption(application.getCaption("Application", "Start"));
		c.setOnAction("actionEvent:Start");
		c.setImage("ok_b1_green_22.gif");
		
		c = view.createViewComponent(
				(byte) 2, "Button_Cancel", 2, row, 1, 3);
		c.setCaption(application.getCaption("Application", "Cancel"));
		c.setOnAction("actionEvent:Cancel");
		c.setImage("cancel_b1_red_22.gif");

		// A failure to show the view is only logged; the method still goes on to attach the
		// listener.
		try {
			application.show(view);
		} catch (ApplicationException ex) {
			application.log(ex);
		}

		// The listener reads all criteria from the view's document at click time, so it sees the
		// values the user edited rather than anything captured from findJobs.
		view.setActionListener(new ExtendedActionListener() {

			public void actionPerformed(ActionEvent e) throws Exception {

				// The view and application are taken from the event source, not from the enclosing
				// method.
				View view = (View) e.getSource();
				Application application = view.getApplication();

				if (e.getActionCommand().equals("Cancel")) {
					application.close(view);
				} else if (e.getActionCommand().equals("Start")) {

					Document dialogDoc = view.getDocument();

					Document projectDoc = null;

					// With no project chosen, a warning dialog is shown and the search view stays
					// open.
					if (dialogDoc.getValue("Project").isNull()) {
						LocalizedString message = new LocalizedString("Warning",
								"Please select a project");
						view.showDialog(new ViewDialog((byte) 1,
								message.toString(application), null));
						return;
					}

					DocumentLink projectLink = dialogDoc
							.documentLinkValue("Project");
					// An AccessException leaves projectDoc null without logging, while a
					// DatastoreException is logged; both end in the same warning below.
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (AccessException ex) {
					} catch (DatastoreException ex) {
						application.log(ex);
					}

					if (projectDoc == null) {
						LocalizedString message = new LocalizedString("Warning",
								"Please select a project");
						view.showDialog(new ViewDialog((byte) 1,
								message.toString(application), null));
						return;
					}

					Project projectUtil = new Project(projectDoc);

					// Employee and Description, when set, become query expressions that narrow the
					// candidate jobs before any checkbox filtering.
					Vector queryExpressions = new Vector();

					Query query = new Query();
					query.setDocumentType("Job");

					if (!dialogDoc.getValue("Employee").isNull()) {
						QueryExpression qe = new QueryExpression("Employee",
								(byte) 0, dialogDoc
										.getValue("Employee"));
						queryExpressions.addElement(qe);
					}

					if (!dialogDoc.getValue("Description").isNull()) {
						QueryExpression qe = new QueryExpression(
								"Description", (byte) 8,
								dialogDoc.getValue("Description"));
						queryExpressions.addElement(qe);
					}

					CollectionDocument jobsFound = projectUtil.getActualOfType(
							true, true, "Job", new Vector(), queryExpressions);

					CollectionDocument relevantJobs = new CollectionDocumentImpl(
							application);

					// Each criterion is a separate test that adds the job on a match, so checked
					// criteria combine as alternatives: with Visible and NotClosed checked, a
					// closed job still appears if AutomatedReleaseForTimeTracker is true.
					for (int jobIndex = 0; jobIndex < jobsFound
							.getDocumentCount(); jobIndex++) {
						Document jobDoc = jobsFound.getDocument(jobIndex);

						if (dialogDoc.booleanValue("Visible")) {
							if (jobDoc.booleanValue("AutomatedReleaseForTimeTracker")) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						if (dialogDoc.booleanValue("Invisible")) {
							if (!jobDoc
									.booleanValue("AutomatedReleaseForTimeTracker")) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						if (dialogDoc.booleanValue("Started")) {
							// Started means ActualTime greater than 0 and NotStarted means exactly
							// 0, so a negative ActualTime satisfies neither.
							if (jobDoc.doubleValue("ActualTime") > 0) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						if (dialogDoc.booleanValue("NotStarted")) {
							if (jobDoc.doubleValue("ActualTime") == 0) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						if (dialogDoc.booleanValue("Closed")) {
							// A job counts as closed when its Closed value is set at all; the
							// content of that value is not examined.
							if (!jobDoc.getValue("Closed").isNull()) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						if (dialogDoc.booleanValue("NotClosed")) {
							if (jobDoc.getValue("Closed").isNull()) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						DocumentLink functionPointLink = null;
						Document functionPointDoc = null;
						// Access control is switched off on the FP link before loading it; a
						// missing link or a failed load leaves functionPointDoc null, which makes
						// the job match WithoutFP.
						if (jobDoc.hasValue("FP")
								&& !jobDoc.getValue("FP").isNull()) {
							// load the linked function points document
							functionPointLink = jobDoc
									.documentLinkValue("FP");
							functionPointLink.setAccessControl(false);
							try {
								functionPointDoc = application
										.getDocument(functionPointLink);
							} catch (AccessException ex) {
							} catch (DatastoreException ex) {
								application.log(ex);
							}
						}

						if (dialogDoc.booleanValue("WithFP")) {
							if (functionPointDoc != null) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						if (dialogDoc.booleanValue("WithoutFP")) {
							if (functionPointDoc == null) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}

						// Obsolete and NotObsolete are only tested when an FP document was loaded,
						// so a job without one cannot match either of them here.
						if (dialogDoc.booleanValue("Obsolete")) {
							if (functionPointDoc != null) {
								if (functionPointDoc
										.booleanValue("IsObsolete")) {
									relevantJobs.addDocument(jobDoc,
											(byte) 1);
								}
							}
						}

						if (dialogDoc.booleanValue("NotObsolete")) {
							if (functionPointDoc != null) {
								if (!functionPointDoc
										.booleanValue("IsObsolete")) {
									relevantJobs.addDocument(jobDoc,
											(byte) 1);
								}
							}
						}

						// The support function points link is loaded the same way, with access
						// control off and failures leaving the document null.
						DocumentLink supportFunctionPointLink = null;
						Document supportFunctionPointDoc = null;
						if (jobDoc.hasValue("SupportFunctionPoints")
								&& !jobDoc.getValue("SupportFunctionPoints")
										.isNull()) {
							supportFunctionPointLink = jobDoc
									.documentLinkValue("SupportFunctionPoints");
							supportFunctionPointLink.setAccessControl(false);
							try {
								supportFunctionPointDoc = application
										.getDocument(supportFunctionPointLink);
							} catch (AccessException ex) {
							} catch (DatastoreException ex) {
								application.log(ex);
							}
						}
						
						if (dialogDoc.booleanValue("WithSupportFP")) {
							if (supportFunctionPointDoc != null) {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}
						
						// The obsolete checks repeat for the support document, so a job can
						// qualify through either its FP or its support FP document.
						if (dialogDoc.booleanValue("Obsolete")) {
							if (supportFunctionPointDoc != null) {
								if (supportFunctionPointDoc
										.booleanValue("IsObsolete")) {
									relevantJobs.addDocument(jobDoc,
											(byte) 1);
								}
							}
						}

						if (dialogDoc.booleanValue("NotObsolete")) {
							if (supportFunctionPointDoc != null) {
								if (!supportFunctionPointDoc.booleanValue("IsObsolete")) {
									relevantJobs.addDocument(jobDoc,
											(byte) 1);
								}
							}
						}
						
						// Jobs are checked for recent activity only when a since date was entered;
						// otherwise this whole block is skipped.
						if (!dialogDoc.getValue("InProgressSince").isNull()) {
							
							Query ttQuery = new Query();
							// The time tracking query runs without access control, matches entries
							// whose Job equals the job's Job value, and requests the Date field
							// that the loop below compares.
							ttQuery.setAccessControl(false);
							ttQuery.setDocumentType("TimeTracking");
							ttQuery.add(Query.exp("Job", "=", jobDoc
									.getValue("Job")));
							ttQuery.setSpecialProperty("SQL_FieldRequired_1", new Value("Date"));
							
							CollectionDocument tts = application
									.performQuery(ttQuery);

							// A time tracking entry dated on or after the given date makes the job relevant.
							DateTime sinceDate = dialogDoc.dateValue("InProgressSince");
							boolean isRelevant = false;
							for (int ttIndex=0; ttIndex<tts.getDocumentCount(); ttIndex++) {
								Document ttDoc = tts.getDocument(ttIndex);
								ttDoc.dateValue("Date");
								// compare returning 0 or more means an entry dated on the chosen
								// day itself already makes the job relevant; the loop keeps
								// scanning after the first hit, but the result stays true.
								if (ttDoc.getValue("Date").dateValue().compare(sinceDate)>=0) {
									isRelevant = true;
								}
							}
							
							if (isRelevant)  {
								relevantJobs.addDocument(jobDoc,
										(byte) 1);
							}
						}
					}

					// The collection shown keeps the order in which jobs were added, which follows
					// jobsFound and the order of the criteria above.
					application.show(relevantJobs);
				}
			}
		});
	}

	/**
	 * The steps run in a fixed order: the template is ensured first, the rows are calculated next,
	 * and only then is the report definition loaded and the report rendered.
	 */
	public static void showFunctionPointsChart(Document projectDoc) {

		if (projectDoc == null)
			return;

		Application application = projectDoc.getApplication();

		CollectionDocument results = new CollectionDocumentImpl(application);

		// Create template document
		createTemplate(application, chartDocumentType);
		
		// Execute calculations of FP data
		calculateFunctionPoints(projectDoc, results);

		// Load ReportDefinition

		Document reportDefinitionDocument = null;

		try {
			// The lookup searches Reports for a Report entry named after the chart type; a
			// DataNotFoundException is logged, an AccessException is ignored, and in both cases
			// the default definition below is used.
			DocumentLink defiLink = new DocumentLink(".", "Reports", "Report",
					new Value(chartDocumentType));
			defiLink.setAccessControl(false);
			reportDefinitionDocument = application.getDocument(defiLink);
		} catch (DataNotFoundException ex) {
			application.log(ex.toString());
		} catch (AccessException ex) {
		}

		// Take standard definition if no stored one is available
		ReportDefinition reportDefinition = new ReportDefinition(
				chartDocumentType);
		if (reportDefinitionDocument != null) {
			reportDefinition = new ReportDefinition(reportDefinitionDocument);
		}

		// The first row, which is always the top project's row, serves as the report template.
		if (results.getDocumentCount() > 0) {
			Document example = results.getDocument(0);
			reportDefinition.setTemplate(example);
		}

		// Find directories for storing the chart files
		String[] fileNames = application.getDownloadableDirectories("./charts",
				"$charts", true);
		// The code expects index 0 to hold the directory for writing chart files and index 1 the
		// directory they are downloaded from.
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];

		// When any of the three exceptions occurs, it goes to handleException and no report view
		// is shown.
		try {

			// Display report
			View view = Report.perform(reportDefinition, results,
					(byte) 5, outputDirectory,
					downloadDirectory);
			application.showView(view);

		} catch (ParseException ex) {
			application.handleException(ex);
		} catch (ApplicationException ex) {
			application.handleException(ex);
		} catch (IOException ex) {
			application.handleException(ex);
		}
	}

	/**
	 * Adds rows depth first, each project before its subprojects: for project A with subprojects B
	 * and C, the rows are A, then B's subtree, then C's subtree. Each row sums only that project's
	 * direct jobs.
	 */
	private static void calculateFunctionPoints(Document projectDoc, CollectionDocument results) {

		if (projectDoc==null) return;
		
		Application application = projectDoc.getApplication();
		
		Project projectUtil = new Project(projectDoc);
		
		CollectionDocument directJobs = projectUtil.getJobs(false, false);

		// Add a project row
		Document resultDoc = application.createDocument(chartDocumentType);

		// Holds the summary of the direct jobs
		resultDoc.setValue("Project", new DocumentLink(projectDoc));

		for (int jobIndex = 0; jobIndex < directJobs.getDocumentCount(); jobIndex++) {
			Document jobDoc = directJobs.getDocument(jobIndex);

			// A job with no FP link, or whose FP document cannot be loaded, adds nothing to the
			// sums.
			if (jobDoc.hasValue("FP") && !jobDoc.getValue("FP").isNull()) {

				DocumentLink fpLink = jobDoc.documentLinkValue("FP");
				Document fpDoc = null;
				fpLink.setAccessControl(false);
				try {
					fpDoc = application.getDocument(fpLink);
				} catch (AccessException ex) {
				} catch (DatastoreException ex) {
					application.log(ex);
				}

				if (fpDoc != null) {
					// Example: a closed job with MKII 10, a job with MKII 20 at State 50, and a
					// job with MKII 5 and neither value set give MKII 35, MKIICompleted 10,
					// MKIIEstimated 10 and MKIITotal 20.
					double mkii = fpDoc.doubleValue("MKII");
					resultDoc.setValue("MKII", resultDoc.doubleValue("MKII") + mkii);

					// Closed takes precedence over State, so a closed job counts fully as
					// completed whatever its State says.
					if (!jobDoc.getValue("Closed").isNull()) {
						// Function points already completed
						resultDoc.setValue("MKIICompleted", resultDoc.doubleValue("MKIICompleted") + mkii);
					} else if (!jobDoc.getValue("State").isNull()) {
						// Estimate the completion of the function point
						// based on its state (in %)
						double state = jobDoc.doubleValue("State");
						resultDoc.setValue("MKIIEstimated", resultDoc.doubleValue("MKIIEstimated") + mkii * state
								/ 100.0);
					}
					// The total is recomputed after every loaded FP document, so at the end it
					// equals completed plus estimated for all of the project's direct jobs.
					resultDoc.setValue("MKIITotal", resultDoc.doubleValue("MKIICompleted")
							+ resultDoc.doubleValue("MKIIEstimated"));
				}
			}
		}
		// The row is added even when no job contributed; its sums then stay at the template's
		// field values, which are 0.0 when createTemplate built the template.
		results.addDocument(resultDoc);

		// The recursion stops at projects that have no subprojects; each nested call appends its
		// own rows to the same results collection.
		CollectionDocument subprojects = projectUtil.getSubprojects(false, false);

		for (int subprojectIndex = 0; subprojectIndex < subprojects
				.getDocumentCount(); subprojectIndex++) {
			Document subprojectDoc = subprojects
					.getDocument(subprojectIndex);
			calculateFunctionPoints(subprojectDoc, results);
		}
	}

	/**
	 * Builds and registers the template only when none exists for outputType. Project is the key
	 * link field, and four float fields default to 0.0, so later calls reuse the registered
	 * template.
	 */
	private static void createTemplate(Application application,
			String outputType) {

		// Create template document if necessary
		Document template = application.getTemplate(outputType);
		if (template == null) {

			try {

				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=" + outputType);

				// Summary
				dh.put("FieldName=Project IsKey=1"
						+ " Type=DOCUMENT_LINK");
				dh.put("FieldName=MKII IsKey=0"
						+ " Type=FLOAT Precision=2 Unit=% FieldValue=0.0");
				dh.put("FieldName=MKIICompleted IsKey=0"
						+ " Type=FLOAT Precision=2 Unit=% FieldValue=0.0");
				dh.put("FieldName=MKIIEstimated IsKey=0"
						+ " Type=FLOAT Precision=2 Unit=% FieldValue=0.0");
				dh.put("FieldName=MKIITotal IsKey=0"
						+ " Type=FLOAT Precision=2 Unit=% FieldValue=0.0");

				template = dh.getDocument(application);
				template.setDatastore(application.getCurrentDatastore()
						.getTemplateDatastore().getDatastore());
				application.getCurrentDatastore().getTemplateDatastore().put(
						outputType, template);

			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

}
