/*
 * Provides a dialog view for dividing one job of a process into several jobs, one per employee,
 * and for pulling other jobs into that process. The constructor loads every job that shares the
 * start job's ProcessId into the ordered allJobs, builds one editable row per job, then adds blank
 * rows for new employees. Row i stands for allJobs document i for each i below the job count; any
 * rows after those are unsaved new parts. install() rebuilds all form fields from the rows and
 * header values, and setValues() copies the form back, so each action calls setValues() before
 * changing rows or calling install(). confirm() validates the input, writes existing jobs, creates
 * new ones copied from the start job, copies its project timings and shares the old target time
 * out again.
 */
package de.norvovex.views.job;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.figures.constants.FigureAgeMode;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.SimpleSelectorView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizeableChain;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.Log;
import com.infodesire.v20.log.base.SimpleLogMessage;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Class SplitJob.
 * This view aims to provide the user with the option to split a job into
 * more than one if necessary (i.e. if the job is being executed by several at the same time).
 * Afterwards, every employee has his own job.
 */
public class SplitJob extends BasicView {

	/** The job to split. */
	private Document job;
        
	/** collection of all jobs in the process. */
	private CollectionDocument allJobs;
        
	/** Contains the jobs during editing. */
	private ValueList rows = new ValueListImpl();

	/** Indicates if the capacity of the employees is shown. */
	private boolean useCapacity;

	/** Callback notified when the data has changed. */
	private SplitJobCaller splitJobCaller;

	/** Backup of process value. */
	private Value processEstimatedTime;

	/** Backup of job responsible value. */
	private Value jobResponsible;
	
	/** The method to display the jobs. */
	private boolean showJobNumberInsteadOfKey;
	
	/** Temporary value of the process number within this UI. */
	private String processNumber;
        
	/** The process ID. */
	private String processID;

	/** Default job description. */
	private String description;

	/** Default begin date. */
	private DateTime beginDatePlanning;

	/** Default end date. */
	private DateTime endDatePlanning;

	/** Default occupation. */
	private DocumentLink occupation;

        /** collect warnings while adding jobs. */
	private SimpleMemoryLog messages;

	/** Internal helper. */
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper(this);
	
	/** Used to check if the occupation has changed. */
	private DocumentLink lastOccupation;


	/**
	 * Without access to the Jobs field of the process, the view only gets a caption and an error
	 * text: no rows are built, no action listener is set and messages stays null. Otherwise the
	 * start job's header values are kept as defaults, the process jobs are gathered and sorted,
	 * rows are built with four blank rows added, and the form is installed.
	 */
	public SplitJob(  Application application, Document job, boolean useCapacity, SplitJobCaller splitJobCaller)
		throws DatastoreException {
		super(application);

		this.splitJobCaller = splitJobCaller;
		
		this.job = job;
		this.useCapacity = useCapacity;
		
		setIcon("process");
		if (!hasAccess(job)) {
			
			setCaption("Edit Process");
			showError(application.getCaption("System", "AccessDenied") + " " + application.getCaption(new DocumentLink(job)) );
		} else {
			// The warning log is created only on this path; addExistingJobs and
			// checkAndApaptAddedJobs write to it and show it.
			messages = new SimpleMemoryLog(application.getLocalTime());
			getDocument(true);

			// If the job lacks this value, processEstimatedTime stays null: install then shows a
			// disabled "N/A" field, and setValues keeps it null, so confirm writes null to every
			// job.
			if (job.hasValue("ProcessEstimatedTime")) {
				processEstimatedTime = job.getValue("ProcessEstimatedTime");
			}
			if (job.hasValue("JobResponsible")) {
				jobResponsible = job.getValue("JobResponsible");
			}
			description = job.stringValue("Description");
			beginDatePlanning = job.dateValue("BeginDatePlanning");
			endDatePlanning = job.dateValue("EndDatePlanning");
			occupation = job.documentLinkValue("Occupation");
			// lastOccupation starts equal to occupation, so the change check in install only fires
			// after the user has picked a different occupation.
			lastOccupation = occupation;

			// Gibt es andere Jobs, deren Prozess wir uebernehmen muessen
			CollectionDocument otherJobs = new CollectionDocumentImpl( application, "", false);
			// Access control is off, so every other job of the same process is found whatever the
			// user's rights; the start job is excluded by its key because it is added to the sort
			// map separately.
			Query q = new Query();
			q.setDocumentType("Job");
			q.setAccessControl(false);
			q.add(Query.exp("ProcessId", "=", job.getValue("ProcessId")));
			q.add(Query.exp("Job", "!=", job.getValue("Job")));
			otherJobs = application.perform(q);

			// alle Jobs in Collection aufbauen
			allJobs = new CollectionDocumentImpl( application, "", false);
                        
                        // wir muessen die Jobs ersteinmal sortieren
			// check if the job template has Number descriptive and visible
			DocumentTemplate jobTemplate = application.getTemplate("Job");
			// Number labels are used only when the Number field is visible; then either key-field
			// flag being false is enough, and with both true the Number field must also be
			// descriptive. Example: Number visible but not descriptive and both key flags true
			// leaves false, so rows show the job key.
			showJobNumberInsteadOfKey = false;
			DocumentField numberField = jobTemplate.getField( "Number");
			boolean numberIsDescriptive = numberField.isDescriptive();
			boolean numberIsVisible = numberField.isVisible();
			DocumentField keyField = jobTemplate.getField( "Job");
			boolean keyIsVisible = keyField.isDescriptive();
			boolean keyIsDescriptive = keyField.isVisible();
			if ( numberIsVisible) {
				if ( !keyIsVisible || !keyIsDescriptive) {
					showJobNumberInsteadOfKey = true;
				}
				if ( numberIsDescriptive) {
					if ( keyIsVisible && keyIsDescriptive) {
						showJobNumberInsteadOfKey = true;
					}
				}
			}
			// Each map key pairs the label text with the map size at insertion, 0 for the start
			// job, then 1, 2 and so on, so jobs with the same text still get separate entries.
			TreeMap<Comparable, Document> sortMap = new TreeMap<>();
			Document loopJob;
			String sortKey = "";
			if (showJobNumberInsteadOfKey && !job.getValue( "Number").isNull()) {
				sortKey = job.getDisplayName(false) + job.stringValue( "Number");
			} else {
				sortKey = job.getDisplayName(false) + job.stringValue( "Job"); 
			}
			// The start job is always entered first, with counter 0.
			sortMap.put(new SimpleCompoundComparable( sortKey, new Double(sortMap.size())), job);
			for (int i = 0; i < otherJobs.getDocumentCount(); i++) {
				loopJob = otherJobs.getDocument(i);
				if (showJobNumberInsteadOfKey && !loopJob.getValue( "Number").isNull()) {
					sortKey = loopJob.getDisplayName(false) + loopJob.stringValue( "Number");
				} else {
					sortKey = loopJob.getDisplayName(false) + loopJob.stringValue( "Job"); 
				}
				sortMap.put( new SimpleCompoundComparable( sortKey, new Double(sortMap.size())), loopJob);
			}
			// TreeMap values come out in ascending key order, so allJobs, and through addJobParts
			// the rows, follow the sorted labels.
			Iterator i = sortMap.values().iterator();
			while (i.hasNext()) {
				allJobs.addDocument( (Document) i.next(), (byte) 1);
			}

			// Ueberschrift
			processNumber = job.stringValue( "ProcessNumber");
			// processID is kept as text and written into every job, old and new, when confirm
			// saves.
			processID = job.stringValue( "ProcessId");

			// Job responsible
			if (job.hasValue( "JobResponsible")) {
				jobResponsible = job.getValue( "JobResponsible");
			}

			// wir beginnen damit, alle Jobs einzutragen
			addJobParts();

			// auf jeden Fall Zeilen fuer neue Jobs mit anbieten
			addRow();
			addRow();
			addRow();
			addRow();

			install();
			// The action strings set up in install, such as Delete_ and Open_ followed by a row
			// index, carry the row number that delete, deleteNow and open read from their suffix
			// argument.
			setActionListener(actionListenerHelper);

		}
	}

	/**
	 * Public and static, so access can be checked from a job document before any view is built;
	 * the constructor uses it as its first test.
	 */
	public static boolean hasAccess(Document jobDocument) {
		return hasAccessToJobsFieldInProcess(jobDocument);
	}

	/**
	 * Access means the Jobs field of the linked Process is enabled. A job without a process counts
	 * as accessible, while an AccessException when following the link counts as no access.
	 */
	private static boolean hasAccessToJobsFieldInProcess(Document jobDocument) {
		try {
			Document processDocument = jobDocument.followLink( "Process", false);
			return processDocument.isEnabled( processDocument.getIndex("Jobs"));
		} catch (DataNotFoundException ex) {
			return true; // when there is no process, we have access to (yet non-existing) process
		} catch (AccessException ex) {
			return false;
		}
	}
	
	/**
	 * widget with editable fields
	 */
	private void install() {

		// Rebuilds the whole form from scratch: refills the shared employee list, clears widgets,
		// form values and log, re-adds the header values, loads the layout and then adds one set
		// of indexed fields per row. Since the form document is cleared, edits not yet copied into
		// the rows by setValues are lost.
		ValueList employees = null;
		try {
			// The employee list is an application-wide collection looked up by name and emptied on
			// each call; employee fields refer to it by that name when capacity is shown.
			employees = application.getCollectionManager().getCollection( "SplitJob_Employees");
			employees.clear();

			// Falls usecapacity false ist, wurde dies vllt am Anfang initialisiert,
			// die Occupation hat sich aber dann geaendert. Dann muessen wir die
			// Collection einmalig ergaenzen 
			if (! useCapacity) {
				// This null-safe comparison detects a changed occupation. Example: occupation was
				// A and the user picked B, so capacity display is switched on once and
				// lastOccupation becomes B, which keeps it from firing again.
				if (lastOccupation != null ? !lastOccupation.equals( occupation) : occupation != null) {
					useCapacity = true;
					lastOccupation = occupation;
				}
			}

			if (useCapacity) {
				Job jobUtil = new Job( job);
				// Each suitable employee gets a caption with its capacity and estimated capacity
				// over the job's period, for example "Name: 40.0% | 25.0% ". An exception for one
				// employee goes to handleException and the loop goes on with the next.
				CollectionDocument suitableEmployees = Job.getSuitableEmployees( application, occupation);
				for (int i = 0; i < suitableEmployees.getDocumentCount(); i++) {
					try {
						Document actual = suitableEmployees.getDocument(i);
						Employee employeeUtil = new Employee( actual);
						DateTime begin = jobUtil.begin();
						DateTime end = jobUtil.end();
						double capacity = employeeUtil.getCapacity( begin, end, false, job);
						double estCapacity = employeeUtil.getEstimatedCapacity( begin, end, job);
						String caption = employeeUtil.getName() + ": " + capacity + "% ";
						caption += "| " + estCapacity + "% ";
						DocumentLink link = new DocumentLink( actual);
						link.setTempCaption( caption);
						employees.add(new Value(link));
					} catch (Exception ex) {
						application.handleException(ex);
					}
				}
			}
		} catch (DatastoreException ex) {
			// A DatastoreException from the collection or the employee query is only logged; the
			// form is still built, possibly with an empty employee list.
			application.log(ex);
		}

		// Widgets, form values and log are cleared first, so that calling install again does not
		// duplicate fields or labels.
		clear();

		document.clear();

		removeLog();

		try {
			// GroupName holds the process number in the form; setValues reads it back into
			// processNumber.
			document.addValue("GroupName", new Value(processNumber), false);
			document.addValue("Description", new Value(description), false);
			document.addValue("BeginDatePlanning", new Value(beginDatePlanning, ((byte) 4)), false);
			document.addValue("EndDatePlanning", new Value(endDatePlanning, ((byte) 4)), false);
			if (processEstimatedTime != null) {
				document.addValue("ProcessEstimatedTime", new Value(processEstimatedTime), false);
				document.setProperty("ProcessEstimatedTime", "SubType", new Value("DURATION"));
			} else {
				document.addValue("ProcessEstimatedTime", new Value("N/A"), false);
				document.setProperty("ProcessEstimatedTime", "Enabled", new Value(false));
			}
			// The occupation field offers choices through the "Occupations" query; a change here
			// is noticed by the next install through lastOccupation.
			document.addValue("Occupation", new Value(occupation, ((byte) 8)), false);
			document.setProperty("Occupation", "Query", "Occupations");
			document.setProperty("Occupation", "ShowPaste", "0");
			// The responsible field is offered only when the start job has a JobResponsible value,
			// and its value comes from the kept jobResponsible.
			if (job.hasValue("JobResponsible")) {
				document.addValue("JobResponsible", new Value(((byte) 8)), false);
				document.setProperty("JobResponsible", "Query", "Employees");
				document.setProperty("JobResponsible", "ShowNew", false);
				document.setProperty("JobResponsible", "AllowedDocumentType", "Employee");
				document.setValue("JobResponsible", jobResponsible);
			}
		} catch (DuplicateValueException ex) {
		}

		RapidView rapidView = null;
		try {
			// When the start job has JobResponsible, the second layout replaces the first. A
			// layout file that cannot be loaded is logged and then raised as a RuntimeException,
			// which stops the view.
			rapidView = new RapidView( application, this, "SplitJob.rav");
		} catch (IOException ex) {
			application.log(ex);
			throw new RuntimeException( "Cannot load rav file: SplitJob.rav. Reason: " + ex.getMessage());
		}
		if (job.hasValue("JobResponsible")) {
			try {
				rapidView = new RapidView( application, this, "SplitJobResponsible.rav");
			} catch (IOException ex) {
				application.log(ex);
				throw new RuntimeException( "Cannot load rav file: SplitJobResponsible.rav. Reason: " + ex.getMessage());
			}
		}
		rapidView.install( this);

		// Kopfzeile der Mitarbeiterliste, Hintergrundfarbe Bereich "Liste"
		int listHeaderColor = application.getSystemProperty("ListHeader").intValue();
		// The header sits in row 0 of the list area with titles in columns 1, 3, 5 and 7 and
		// spacers in between; each data row i is placed at row i + 1.
		addLabel(new Geometry(1, 1, 0, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 1, 0), "Job", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 2, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 3, 0), "Employee", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 4, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 5, 0), "Duration", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 6, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 7, 0), "Percentage", "EmployeeList").setBackgroundColor(listHeaderColor);
		addLabel(new Geometry(1, 1, 8, 0), " ", "EmployeeList").setBackgroundColor(listHeaderColor);

		// colored flips at the start of each pass, so row 0 gets Shaded1, row 1 Shaded2, and so on
		// in turn.
		boolean colored = true;
		for (int i = 0; i < rows.size(); i++) {
			try {
				colored = !colored;
				int bgColor = application.getSystemProperty("Shaded1").intValue();
				if (colored) {
					bgColor = application.getSystemProperty("Shaded2").intValue();
				}

				/** Employee */
				document.addValue("Employee_" + i, getRow(i).getValue( "Employee"), false);
				// With capacity shown the choices come from the shared collection with capacity
				// captions; otherwise from the Job template's Employee Query property, or from
				// "Employees" when that property is null.
				if ( useCapacity) {
					document.setProperty("Employee_" + i, "Collection", "SplitJob_Employees");
				} else {
					String query = "Employees";
					// if a query expression has been defined for the Employee field there in the template, use that.
					if (application.getTemplate("Job").getField("Employee").getProperty("Query") != null) {
						document.setProperty("Employee_" + i, "Query", application.getTemplate("Job").getField("Employee").getProperty("Query"));
					} else {
						document.setProperty("Employee_" + i, "Query", query);
					}
				}
				document.setProperty("Employee_" + i, "ShowFind", true);
				document.setProperty("Employee_" + i, "IsSelectBox", true);
				document.setProperty("Employee_" + i, "FindAction", "actionEvent:Find");
				document.setProperty("Employee_" + i, "ShowGoto", false);
				document.setProperty("Employee_" + i, "ShowPaste", false);
				document.setProperty("Employee_" + i, "ShowRemove", false);
				boolean employeeEnabled = true;
				// A saved job with booked ActualTime above zero shows its employee as a fixed
				// label instead of a field; its form value is still added above, so setValues
				// keeps the stored employee.
				if (i < allJobs.getDocumentCount()) {
					if (allJobs.getDocument(i).doubleValue( "ActualTime") > 0.0d) {
						employeeEnabled = false;
					}
				}
				String jobLabel = getRow(i).stringValue( "Job");
				// Only rows with a Job label get the delete and goto buttons; the other rows get
				// blank spaces in those columns.
				if (jobLabel != null) {

					// Button fuer Loeschung
					addButton(new Geometry(1, 1, 0, i + 1), "", "remove_b1_lightgray_22.gif", application.getCaption("ProjectPlanning", "Delete ProcessGroup" ), "actionEvent:Delete_" + i, "EmployeeList").setBackgroundColor(bgColor);

					// button Goto
					addButton(new Geometry(1, 1, 2, i + 1), "", "goto_b1_lightgray_22.gif", application.getCaption("Tooltip", "Go to this document"), "actionEvent:Open_" + i, "EmployeeList").setBackgroundColor(bgColor);
				} else {
					addSpace(new Geometry(1, 1, 0, i + 1), "EmployeeList").setBackgroundColor(bgColor);
					addSpace(new Geometry(1, 1, 2, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				}

				// Job
				addLabel(new Geometry(1, 1, 1, i + 1), jobLabel, "EmployeeList").setBackgroundColor(bgColor);

				// Employee
				if (employeeEnabled) {
					addField(new Geometry(1, 1, 3, i + 1), "Employee_" + i, "EmployeeList").setBackgroundColor(bgColor);
				} else {
					addLabel(new Geometry(1, 1, 3, i + 1), application.getCaption(getRow(i).documentLinkValue("Employee"), false), "EmployeeList").setBackgroundColor(bgColor);
				}

				// Duration
				addSpace(new Geometry(1, 1, 4, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				// The row's Duration goes into a duration field five columns wide, and its
				// Percentage into a field with two decimals.
				document.addValue("Duration_" + i, getRow(i).getValue( "Duration"), false);

				document.setProperty("Duration_" + i, "SubType", "DURATION");
				document.setProperty("Duration_" + i, "Columns", "5");
				addField(new Geometry(1, 1, 5, i + 1), "Duration_" + i, "EmployeeList").setBackgroundColor(bgColor);

				// Percentage
				addSpace(new Geometry(1, 1, 6, i + 1), "EmployeeList").setBackgroundColor(bgColor);
				document.addValue("Percentage_" + i, getRow(i).getValue("Percentage"), false);
				document.setProperty("Percentage_" + i, "Precision", "2");
				addField(new Geometry(1, 1, 7, i + 1), "Percentage_" + i, "EmployeeList").setBackgroundColor(bgColor);
				addLabel(new Geometry(1, 1, 8, i + 1), "%", "EmployeeList").setBackgroundColor(bgColor);
			} catch (DuplicateValueException ex) {
			}
		}
        
		redisplay();
	}

	/** Adds new row without employee. */
	private void addRow() {
		// Adds a blank row that the user can fill in; see addRow with a link for where it is
		// placed.
		addRow( null);
	}

	/** Adds new row with preset employee.
	 * @param employeeLink optional employee to preset for the new row. May be null.
	 */
	private void addRow(DocumentLink employeeLink) {
		// The row is an in-memory document that is never saved; Percentage starts at 100 so that
		// distribute treats a new row like the others, and Source stays empty because no saved job
		// exists yet.
		Document document = new DocumentImpl( application);
		try {
			document.addValue( "Job", new Value( (byte) 0), false);
			document.addValue( "Employee", new Value( (byte) 8), true);
			document.addValue( "Duration", new Value( 0.0d), false);
			document.addValue( "Percentage", new Value( 100.0d), false);
			document.addValue( "Source", new Value( (byte) 8), true);
			if ( employeeLink != null) {
				document.setValue( "Employee", employeeLink);
			}
		} catch (DuplicateValueException ex) {
		}
		// insert before the first row without employee
		int insert = -1;
		// Example: rows A, B with employees, then two blank rows, so a new row lands at index 2,
		// keeping filled rows ahead of blank ones.
		for (int i = 0; i < rows.size(); i++) {
			if (getRow(i).getValue( "Employee").isNull()) {
				insert = i;
				break;
			}
		}
		if (insert == -1) {
			rows.add(new Value(new DocumentLink( document)));
		} else {
			rows.add(insert, new Value(new DocumentLink( document)));
		}
	}

	/**
	 * Adds one synthetic row per actual job. Each synthetic row contains
	 * - the job key (or number)
	 * - the employee of the job
	 * - the estimated time of the job as duration
	 * - the link to the job as source
	 */
	private void addJobParts() {

		// Appends one row per allJobs document in the same order, so the caller must start with an
		// empty row list or with rows that already match the earlier jobs. Duration is taken from
		// EstimatedTime, and Source links back to the job for the delete and goto buttons.
		Document document = new DocumentImpl( application);

		for (int i = 0; i < allJobs.getDocumentCount(); i++) {
			Document otherJob = allJobs.getDocument(i);
			document = new DocumentImpl( application);
			if (showJobNumberInsteadOfKey && !otherJob.getValue( "Number").isNull()) {
				document.addValue( "Job", new Value( otherJob.stringValue( "Number")), false);
			} else {
				document.addValue( "Job", new Value( otherJob.stringValue( "Job")), false);
			}
			document.addValue( "Employee", new Value( otherJob.documentLinkValue( "Employee")), true);
			document.addValue( "Duration", new Value( otherJob.doubleValue( "EstimatedTime")), false);
			document.addValue( "Percentage", new Value( 100.0d), false);
			document.addValue( "Source", new Value( new DocumentLink( otherJob)), true);
			
			rows.add(new Value(new DocumentLink( document)));
		}
	}

	public void cancelSplit(ActionEvent actionEvent, View view) throws Exception {
		// Closes the dialog; nothing read or changed in the rows is saved.
		application.close(this);
	}

	public void confirm(ActionEvent actionEvent, View view) throws Exception {

		// Runs all checks, then a test pass over the times, then the saving pass; any failed check
		// shows a message and returns before a job is written.
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		// Form values are copied into the fields and rows first, so every check below sees what
		// the user typed.
		setValues();
		if (processNumber == null) {
			showMessage(application.getCaption("SplitJob", "ProcessNumber is required"));
			return;
		}
		// Only the first jobCount rows stand for saved jobs; clearing the employee of one of them
		// is refused because that job would otherwise stay as it was.
		for (int i = 0; i < rows.size() && i < allJobs.getDocumentCount(); i++) {
			Document part = getRow(i);
			if (part.documentLinkValue( "Employee") == null) {
				showMessage(application.getCaption("Error", "cannot remove employee from already saved job; job has to be deleted manually!"));
				return;
			}
		}

		// The uniqueness query runs only when the process number was changed, so the process's own
		// jobs do not count as a clash.
		if (!processNumber.equals(job.stringValue( "ProcessNumber"))) {
			Query q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("Job");
			q.add(Query.exp( "ProcessNumber", "=", new Value(processNumber)));
			if (application.performQuery(q).getDocumentCount() > 0) {
				showMessage(application.getCaption("SplitJob", "ProcessNumber already in use"));
				return;
			}
		}
		if (description == null) {
			showMessage(application.getCaption("SplitJob", "Empty description not allowed"));
			return;
		}

		// Both dates must be set and begin must not be after end; compare returns a value above
		// zero when begin is later.
		if (beginDatePlanning == null || endDatePlanning == null || beginDatePlanning.compare(endDatePlanning) > 0) {
			showMessage(application.getCaption("SplitJob", "Date values incorrect"));
			return;
		}
		DocumentLink projectLink = job.documentLinkValue("Project");
		Document project = null;
		// The project is loaded without access control, and its planned begin and end must enclose
		// the job dates.
		if (projectLink != null) {
			projectLink.setAccessControl(false);
			project = application.getDocument(projectLink);
			if (beginDatePlanning.compare(project.dateValue( "ProjectBeginDatePlanning")) < 0) {
				showMessage(application.getCaption("SplitJob", "Job begin before project begin"));
				return;
			}
			if (endDatePlanning.compare(project.dateValue( "ProjectEndDatePlanning")) > 0) {
				showMessage(application.getCaption("SplitJob", "Job end after project end"));
				return;
			}
		}

		// Vor dem Speichern pruefen wir die geschaetzten Zeiten aller Jobs
		int partCount = 0;
		double estimatedTimeBefore = 0.0d;
		double estimatedTimeAfter = 0.0d;
		double targetTimeBefore = 0.0d;
		CollectionDocument resultJobs = new CollectionDocumentImpl( application, false);
		// targetTimeBefore sums the target times of all process jobs before any change; it is
		// shared out again at the end.
		for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++) {
			Document processJob = allJobs.getDocument(jobIndex);
			estimatedTimeBefore += processJob.doubleValue("EstimatedTime");
			targetTimeBefore += processJob.doubleValue("TargetTime");
		}

		for (int i = 0; i < rows.size(); i++) {
			Document part = getRow(i);
			if (part.documentLinkValue( "Employee") != null) {
				partCount++;

				// When this setting returns true, a failed estimated-time check does not stop the
				// save.
				boolean ignoreError = projectile.getSettings().getShowWarningEstimatedTimeExceeded();
				if (i < allJobs.getDocumentCount()) {
					// The existing job is changed in memory only so that checkEstimatedTime sees
					// the new employee, time and dates; on failure the form is rebuilt and every
					// process job is reloaded before returning.
					Document oldJob = allJobs.getDocument(i);
					DocumentLink empLink = part.documentLinkValue( "Employee");
					empLink.setTempCaption(null);
					oldJob.setValue( "Employee", empLink);
					oldJob.setValue("EstimatedTime", part.doubleValue( "Duration"));

					oldJob.setValue("BeginDatePlanning", beginDatePlanning);
					oldJob.setValue("EndDatePlanning", endDatePlanning);
					LocalizeableChain description = LocalizedString.empty();
					if (!Job.checkEstimatedTime(oldJob, projectile, description) && !ignoreError) {
						install();
						String message = application.getCaption("Error", "Cannot save jobs: job");
						message += ": " + (i + 1) + ": ";
						message += description.toString(application);

						showMessage(message);
						// The saved jobs written above are reloaded, so their in-memory employee,
						// time and dates return to the stored state.
						for (int k = 0; k < allJobs.getDocumentCount(); k++) {
							allJobs.getDocument(k).reload();
						}
						return;
					}
				} else {
					// The new job is an unsaved copy of the start job used only for the check; on
					// failure all process jobs are reloaded, since earlier rows may already have
					// changed theirs in memory.
					Document newJob = new DocumentImpl(job);
					DocumentLink empLink = part.documentLinkValue("Employee");
					empLink.setTempCaption(null);
					newJob.setValue("Employee", empLink);
					newJob.setValue("EstimatedTime", part.doubleValue("Duration"));

					newJob.setValue( "AssessableTime", 0.0d);

					LocalizeableChain description = LocalizedString.empty();
					if (!Job.checkEstimatedTime(newJob, projectile, description) && !ignoreError) {

						for (int k = 0; k < allJobs.getDocumentCount(); k++) {
							Document changedJob = allJobs.getDocument(k);
							changedJob.reload();
						}

						install();

						String message = application.getCaption("Error", "Cannot save jobs: job ");
						message += ": " + (i + 1) + ": ";
						message += application.getCaption("Error", "time exceeds possible time in duration");

						showMessage(message);

						return;
					}
				}
			}
		}

		// This point is reached only when every row passed the checks; the saving pass starts with
		// the start job's header values.
		job.setValue( "ProcessNumber", processNumber);
		if (job.hasValue( "JobResponsible")) {
			job.setValue( "JobResponsible", jobResponsible);
		}
		// Which project timings lay between old jobs?
		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.add(Query.exp("JobA", "=", new Value(new DocumentLink(job))));
		CollectionDocument timingsA = application.perform(q);
		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.add(Query.exp("JobB", "=", new Value(new DocumentLink(job))));
		CollectionDocument timingsB = application.perform(q);

		for (int i = 0; i < rows.size(); i++) {
			Document part = getRow(i);
			if (part.documentLinkValue( "Employee") != null) {
				if (i < allJobs.getDocumentCount()) {
					Document oldJob = allJobs.getDocument(i);
					// A job that came from another process through selectJobs or pasteJobs first
					// gets this process's id and is then adapted and saved by
					// checkAndApaptAddedJobs; the lines below then overwrite it with the header
					// values.
					if (!oldJob.getValue( "ProcessId").compareTo((byte) 0, job.getValue( "ProcessId"))) {
						// Process-ID weicht ab: zuerst Prozess-ID setzen,
						// dann den Job an den Prozess anpassen
						oldJob.setValue( "ProcessId", job.getValue( "ProcessId"));

						checkAndApaptAddedJobs(oldJob, true);
					}
					// The temporary capacity caption is cleared before the link is stored in the
					// job.
					DocumentLink empLink = part.documentLinkValue( "Employee");
					empLink.setTempCaption(null);
					oldJob.setValue( "Employee", empLink);
					oldJob.setValue("EstimatedTime", part.doubleValue( "Duration"));
					estimatedTimeAfter += part.doubleValue( "Duration");
					// Every existing job receives the same process number, estimated process time,
					// responsible, process id, occupation and description.
					oldJob.setValue("ProcessNumber", job.getValue( "ProcessNumber"));
					oldJob.setValue( "ProcessEstimatedTime", processEstimatedTime);
					if (oldJob.hasValue( "JobResponsible")) {
						oldJob.setValue( "JobResponsible", job.getValue( "JobResponsible"));
					}
					oldJob.setValue("ProcessId", processID);
					oldJob.setValue( "Occupation", occupation);
					oldJob.setValue("Description", description);
					// resultJobs collects every saved job, old and new, for the target time share
					// at the end.
					oldJob.save(true);
					resultJobs.addDocument(oldJob);
				} else {
					// Part 1: add new job
					Document newJob = new DocumentImpl(job);
					DocumentLink empLink = part.documentLinkValue( "Employee");
					empLink.setTempCaption(null);
					newJob.setValue( "Employee", empLink);
					newJob.setValue("EstimatedTime", part.doubleValue( "Duration"));
					estimatedTimeAfter += part.doubleValue( "Duration");
					newJob.setValue("ProcessNumber", job.getValue( "ProcessNumber"));
					newJob.setValue( "ProcessEstimatedTime", processEstimatedTime);
					if (newJob.hasValue( "JobResponsible")) {
						newJob.setValue( "JobResponsible", job.getValue( "JobResponsible"));
					}
					newJob.setValue("ActualTime", 0.0d);
					newJob.setValue("State", 0.0d);
					newJob.setValue("TimeToCompletion", 0.0d);
					newJob.setValue("BilledTime", 0.0d);
					newJob.setValue("Closed", new Value((byte) 4));
					newJob.setValue("Description", description);
					newJob.setValue("BeginDatePlanning", beginDatePlanning);
					newJob.setValue("EndDatePlanning", endDatePlanning);
					newJob.setValue("ProcessId", processID);
					newJob.setValue("AssessableTime", 0.0d);
					newJob.setValue( "Occupation", occupation);

					// ExternalPrice is cleared when the job has the field, and then overwritten
					// with the start job's price when the preset setting is on.
					if (newJob.hasValue("ExternalPrice")) {
						newJob.setValue("ExternalPrice", new Value((byte) 2));
					}
					if (projectile.getSettings().getPresetExternalPriceInJob()) {
						newJob.setValue("ExternalPrice", job.getValue("ExternalPrice"));
					}

					newJob.save(true);
					// Figures are recalculated after the save so the new job shows its values at
					// once.
					newJob.recalculateFigures(new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY), true, true);
					resultJobs.addDocument(newJob);

					// Part 2: copy the project timings of the original job for the new job
					// timings where the original job is JobA
					for (int timingAID = 0; timingAID < timingsA.getDocumentCount(); timingAID++) {
						// Each timing is copied and points to the new job as JobA; datastore
						// actions are switched off only for this save and switched on again
						// afterwards, and a failed save is logged so the other timings are still
						// copied.
						Document timing = new DocumentImpl(timingsA.getDocument(timingAID), true, true);
						timing.setValue("JobA", new DocumentLink(newJob));
						timing.getDatastore().activateActions(false);
						try {
							timing.save(true);
						} catch (Exception ex) {
							application.log(ex);
						}
						timing.getDatastore().activateActions(true);
					}
					// timings where the original job is JobB
					for (int timingBID = 0; timingBID < timingsB.getDocumentCount(); timingBID++) {
						// Same copying as above for timings where the start job is JobB.
						Document timing = new DocumentImpl(timingsB.getDocument(timingBID), true, true);
						timing.setValue("JobB", new DocumentLink(newJob));
						timing.getDatastore().activateActions(false);
						try {
							timing.save(true);
						} catch (Exception ex) {
							application.log(ex);
						}
						timing.getDatastore().activateActions(true);
					}
				}
			}
		}

		// sort the jobs of the project
		if (projectLink != null) {
			// The project is loaded again without access control so its jobs are sorted with the
			// new job names included.
			projectLink.setAccessControl(false);

			new Project( application.getDocument(projectLink)).sortJobsByCaption();

			if (project != null) {
				// only recalculate target times for process if Project is active
				ProjectWorkflowConfig projectWorkflowConfig = ((ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class));
				Collection activeStates = projectWorkflowConfig.getActiveStates();
				Value active = project.getValue("Active");
				// Target time is shared out only when the project's Active value is one of the
				// active states. Example: targetTimeBefore 30 and saved jobs estimated 10 and 20
				// give shares 1/3 and 2/3, so 10 and 20; with a zero sum every job gets 0.
				if (activeStates.contains(active)) {
					double sumEstTime = 0.0;
					for (int j = 0; j < resultJobs.getDocumentCount(); j ++) {
						Document jobDoc = resultJobs.getDocument(j);
						sumEstTime += jobDoc.doubleValue("EstimatedTime");
					}
					// distribute the previous target time by the share of estimated time
					for (int j = 0; j < resultJobs.getDocumentCount(); j ++) {
						double targetTimeShare = 0.0d;
						Document jobDoc = resultJobs.getDocument(j);
						double estimatedTimeJob = jobDoc.doubleValue("EstimatedTime");
						if (sumEstTime != 0.0d) targetTimeShare = estimatedTimeJob/sumEstTime;
						jobDoc.setValue("TargetTime", targetTimeBefore * targetTimeShare);
						jobDoc.save(true);
					}					
				}
			}
		}

		// The caller is told about the change, this dialog closes, and any open view of the start
		// job is closed too.
		if (splitJobCaller != null) {
			splitJobCaller.dataHasChanged();
		}
		// and close everything
		application.close(this);
		
		if ( application.getViewManager().getViewForDocument(new DocumentLink(job)) != null ) {
			application.close(application.getViewManager().getViewForDocument(new DocumentLink(job)));
		}
		
	}

	public void more(ActionEvent actionEvent, View view) throws Exception {
		// Keeps the current edits, adds five blank rows and rebuilds the form.
		setValues();
		addRow();
		addRow();
		addRow();
		addRow();
		addRow();
		install();
	}

	public void distribute(ActionEvent actionEvent, View view) throws Exception {
		// Spreads the total duration of rows with employees by their percentages. Example:
		// durations 4 and 6 with percentages 100 and 50 give total 10 and sum 150, so durations
		// 6.67 and 3.33 and percentages 66.67 and 33.33. A row with percentage zero or less gets
		// duration and percentage 0, though its duration still counts in the total.
		setValues();
		double hoursSum = 0.0d;
		double percentageSum = 0.0d;
		for (int i = 0; i < rows.size(); i++) {
			Document part = getRow(i);
			if (part.documentLinkValue( "Employee") != null) {
				hoursSum += part.doubleValue( "Duration");
				percentageSum += part.doubleValue( "Percentage");
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			Document part = getRow(i);
			if (part.documentLinkValue( "Employee") != null) {
				if (percentageSum > 0.0d && part.doubleValue("Percentage") > 0.0d) {
					part.setValue("Duration", hoursSum * part.doubleValue( "Percentage") / percentageSum);
					part.setValue( "Percentage", (part.doubleValue("Percentage") / percentageSum) * 100.0d);

				} else {
					part.setValue("Duration", 0.0d);
					part.setValue( "Percentage", 0.0d);
				}
			}
		}
		if (splitJobCaller != null) {
			splitJobCaller.dataHasChanged();
		}
		install();
	}

	public void capacity(ActionEvent actionEvent, View view) throws Exception {
		// Switches the capacity display of the employee choices and rebuilds the form, keeping the
		// current edits.
		useCapacity = !useCapacity;
		setValues();
		install();
	}

	public void delete(ActionEvent actionEvent, View view, String suffix) throws Exception {
		// The yes option carries the row suffix on to deleteNow, for example DeleteNow_3 for row
		// 3.
		String[] options = new String[2];
		options[0] = "actionEvent:DeleteNow_" + suffix;
		options[1] = "actionEvent:DontRemove";
		showDialog( new ViewDialog((byte) 4, application.getCaption("Question", "REALLY_DELETE"), null, options, ViewDialog.yesNoCaptions(application)));
	}

	public void deleteNow(ActionEvent actionEvent, View view, String suffix) throws Exception {
		// Deletes the saved job linked as the row's Source, after first picking another job of the
		// process and closing any open view of the job. This view is then closed and, when a job
		// remains, reopened for it, so the rows are rebuilt from stored data and unsaved edits are
		// dropped.
		int index = new Value(suffix).intValue();
		Document listJob = getRow(index);
		Document nextExistingJob = null;
		// quellendokument dieses Jobs holen
		if (listJob.hasValue("Source") && !listJob.getValue("Source").isNull()) {
			Document deleteJob = null;
			DocumentLink link = listJob.documentLinkValue("Source");
			link.setAccessControl(false);
			try {
				// The job is loaded without access control; a load failure goes to handleException
				// and leaves deleteJob null, so nothing is deleted.
				deleteJob = application.getDocument(link);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (deleteJob != null) {
				nextExistingJob = getNextExistingJob( deleteJob);
				if ( application.getViewManager().getViewForDocument(new DocumentLink(deleteJob)) != null ) {
					application.close(application.getViewManager().getViewForDocument(new DocumentLink(deleteJob)));
				}
				deleteJob.delete( ArchiveManagerContainer.DEFAULT);
			}
		}
		application.close(this);

		// reopen the view for a remaining job of the process
		if (nextExistingJob != null) {
			// job is switched to the remaining job only to open the new view; this view is already
			// closed.
			job = nextExistingJob;
			application.showView(new SplitJob(application, job, useCapacity, splitJobCaller));
		}

		if (splitJobCaller != null) {
			splitJobCaller.dataHasChanged();
		}

	}
        
	public void find(ActionEvent actionEvent, View view) throws Exception {
		// The choices of row 0's employee field are used for every row, since install sets all
		// employee fields up the same way.
		ValueList collection = document.getField("Employee_0").getAvailableValues( application);
		SimpleSelectorView selectorView = new SimpleSelectorView( application, collection, application.getCaption("Please select"), actionListenerHelper, "OkFind", "CancelFind", null);
		application.show(selectorView);
	}
	
	public void okFind(ActionEvent actionEvent, View view) throws Exception {
		// Each selected employee that has no row yet gets a new row placed before the blank rows;
		// employees already listed are skipped, and the selector is closed before the form is
		// rebuilt.
		SimpleSelectorView selectorView = (SimpleSelectorView) view;
		ValueList selected = selectorView.getCollection().getSelected();

		Iterator i = selected.iterator();
		while (i.hasNext()) {
			DocumentLink employeeLink = ((Value) i.next()).documentLinkValue();
			
			/* don't add an employee who already has a row */
			if (!hasJobForEmployee(employeeLink)) {
				addRow(employeeLink);
			}
		}

		application.close(view);
		install();
	}
	
	private boolean hasJobForEmployee(DocumentLink employeeLink) {
		// Linear scan over all rows; rows without an employee never match.
		for (int i = 0; i < rows.size(); i++) {
			Document row = getRow(i);
			DocumentLink rowEmployee = row.documentLinkValue( "Employee");
			if (rowEmployee != null && rowEmployee.equals(employeeLink)) {
				return true;
			}
		}
		return false;
	}

	public void cancelFind(ActionEvent actionEvent, View view) throws Exception {
		application.close(view);
	}

	public void open(ActionEvent actionEvent, View view, String suffix) throws Exception {
		// Shows the saved job linked as the row's Source; a row without Source, or a job that
		// cannot be loaded, shows nothing.
		int index = new Value(suffix).intValue();
		Document listJob = getRow(index);

		// quellendokument dieses Jobs holen
		if (listJob.hasValue("Source") && !listJob.getValue("Source").isNull()) {
			Document openJob = null;
			DocumentLink link = listJob.documentLinkValue( "Source");
			link.setAccessControl(false);
			try {
				openJob = application.getDocument(link);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if (openJob != null) {
				application.show(openJob);
			}
		}
	}

	/** Job-Collection fuer die Vorauswahl zu deren Hinzufuegung holen
	 * @throws java.lang.Exception
	 */
	public void selectJobs(ActionEvent actionEvent, View view) throws Exception {
		// Without a project the query asks for jobs with another key, another process id and the
		// same empty project; with a project it lists the jobs of the top project. If the project
		// or top project cannot be loaded, the list stays empty.
		String caption = application.getCaption("SplitJob", "Select jobs to add to process");
               	ValueList foundJobs = new ValueListImpl( application );
		
		// hat dieser Job kein Projekt, dann waehle alle Jobs ohne Projekt,
		// die nicht im gleichen Prozess liegen;
		// sonst alle Jobs des UrProjekts
		Document projectDoc = null;
		if ( job.getValue( "Project" ).isNull() ) {
			Query jobQuery = new Query();
			jobQuery.setDocumentType("Job");
			jobQuery.add(Query.exp("Job", "!=", job.getValue("Job")));
			jobQuery.add(Query.exp("ProcessId", "!=", job.getValue("ProcessId")));
			jobQuery.add(Query.exp( "Project", "=", job.getValue("Project") ));
			foundJobs = application.performQuery( jobQuery ).getCollection();
		} else {
			DocumentLink projectLink = job.documentLinkValue( "Project" );
			projectLink.setAccessControl( false );
			try {
				projectDoc = application.getDocument( projectLink );
			} catch ( AccessException ex ) {
				// TODO Fehlerbehandlung
			} catch ( DatastoreException ex ) {
				application.log( ex );
			}
			if ( projectDoc != null ) {
				Project projectUtil = new Project( projectDoc );
				Document topProject = projectUtil.getTopProject( false );
				if ( topProject != null ) {
					projectUtil = new Project( topProject );
					foundJobs = projectUtil.getJobs( true, false ).getCollection();
				}
			}
		}

		application.show( new SimpleSelectorView( application, foundJobs, caption, actionListenerHelper ) );
		
	}
	
       /**
        * Only the selector closes; the selected jobs are then merged into this view's rows.
        */
       public void oK( ActionEvent actionEvent, View view ) throws Exception {
               // close only the selector view
               application.close( view );

               ValueList selectedJobs = ( ( SimpleSelectorView ) view ).getCollection().getSelected();
               addExistingJobs( selectedJobs );
       }
	
       public void cancel( ActionEvent actionEvent, View view ) throws Exception {
               application.close( view );
       }
       
       public void pasteJobs( ActionEvent actionEvent, View view ) throws Exception {
               // Only clipboard links of type Job are kept, with access control on so the later
               // load honours the user's rights.
               ValueList pasteCollection = application.getClipboard();
               ValueList pastedJobs = new ValueListImpl( application );
               for ( int i = 0; i < pasteCollection.size(); i ++ ) {
                       DocumentLink link = pasteCollection.get( i ).documentLinkValue();
                       link.setAccessControl( true );
                       if ( link.getType().equals( "Job" ) ) {
                               pastedJobs.add( new Value( link ), ( byte ) 1 );
                       }
               }
               addExistingJobs( pastedJobs );
       }
       
       /**
       * Adds existing jobs from the ValueList to the process list.
       * The rows not yet saved are kept and appended after the rows of the existing jobs.
       * @param jobsToAdd links to the jobs to add
       */
       private void addExistingJobs(ValueList jobsToAdd ) {
               // Saves the current edits, then keeps the unsaved rows, meaning every row after the
               // saved jobs, so they can be placed after the rows of the added jobs.
               setValues();
               int savedCount = allJobs.getDocumentCount();
               // keep the rows that are not yet saved
               ValueList unsavedParts = new ValueListImpl( application );
               for ( int i = allJobs.getDocumentCount(); i < rows.size(); i++ ) {
                       Value partValue = rows.get( i );
                       unsavedParts.add( partValue, ( byte ) 1);
               }
               
               // add the jobs and collect warnings about necessary adaptions
               Document addJobDoc = null;
               // Each job is loaded with access control; an AccessException is passed over
               // silently and a DatastoreException is logged, and in both cases the job is
               // skipped. Added jobs are only checked, so any adaptions are logged as warnings and
               // carried out later by confirm.
               for ( int i = 0; i < jobsToAdd.size(); i++ ) {
                       DocumentLink link = jobsToAdd.get( i ).documentLinkValue();
                       link.setAccessControl( true );
                       addJobDoc = null;
                       try {
                               addJobDoc = application.getDocument( link );
                       } catch ( AccessException ex ) {
                               // TODO Fehlerbehandlung
                       } catch ( DatastoreException ex ) {
                               application.log( ex );
                       }
                       if (addJobDoc != null) {
                               allJobs.addDocument( addJobDoc, ( byte ) 1);
                               checkAndApaptAddedJobs( addJobDoc, false);
                       }
               }

               // then add the job objects
               ValueList oldRows = rows;
               rows = new ValueListImpl(application);
               // The rows are rebuilt from allJobs so that row i matches job i again, the rows of
               // the jobs already listed keep their edited values, and the unsaved rows are then
               // appended after them.
               addJobParts();
               for ( int i = 0; i < savedCount; i++ ) {
                       // The fresh row at index i is replaced by the edited old row. Example: with
                       // two saved jobs A, B and job C added, rows become A, B (old edited), C
                       // (fresh), then the kept unsaved rows.
                       rows.remove( i );
                       rows.add( i, oldRows.get( i ) );
               }
               
               // append the unsaved rows again
                rows.add(unsavedParts, false, (byte) 1);

                // add empty rows
               addRow();
               addRow();
               addRow();

               install();
                // The log is shown only when warnings were collected.
                if (messages.size() > 0) {
                        showLog(messages, false);
                }
                
       }
        
	/**
	 * Checks a job that will be assigned to the actual process.
	 * Without performAdaption, differences in occupation, project, project timings and
	 * planning dates are only logged as warnings; with performAdaption, the job is
	 * adapted to the process and saved.
	 * 
	 * @param addJobDoc
	 */
	private void checkAndApaptAddedJobs(Document addJobDoc, boolean performAdaption) {

		// Each difference from the start job is either logged as a warning or, with
		// performAdaption, changed on the added job, which is saved at the end. A null job returns
		// at once.
		LocalizedString message = new LocalizedString("","");
		
		if ( addJobDoc==null ) return;
			
		// occupation ok?
		if (!job.getValue("Occupation").compareTo((byte) 0, addJobDoc.getValue("Occupation"))) {
			if (!performAdaption) {
				message = new LocalizedString("SplitJob", "Occupation of added job does not match that of process $0", addJobDoc.getDisplayName(true));
					messages.log(new SimpleLogMessage(Log.WARNING, message));
			} else {
				addJobDoc.setValue("Occupation", job.getValue("Occupation"));
			}
		}
			
		// project hierarchy?
			
		Document projectDoc = null;
		DocumentLink projectLink = null;
		// The start job's project is loaded without access control; a failure leaves projectDoc
		// null, which counts as different top projects below.
		if (!job.getValue( "Project").isNull()) {
			projectLink = job.documentLinkValue( "Project" );
			projectLink.setAccessControl(false);
			try {
				projectDoc = application.getDocument( projectLink );
			} catch ( AccessException ex ) {
				// TODO Fehlerbehandlung
			} catch ( DatastoreException ex ) {
				application.log( ex );
			}
		}

		if (!addJobDoc.getValue( "Project").isNull() ) {
			// We need to check if the added job is from a project that does not belong to
			// the same project top hierarchy.
			Value addedJobProject = addJobDoc.getValue( "Project");
			// Checks run only when the added job has a project different from the start job's. Its
			// timings are dropped when the top projects differ, and the job is moved to the start
			// job's project in any case.
			if (!addedJobProject.compareTo((byte) 0, job.getValue( "Project"))) {
				// check if the top projects differ
				Document addJobProjectDoc = null;
				DocumentLink addedJobProjectLink = addedJobProject.documentLinkValue();
				addedJobProjectLink.setAccessControl(false );
				try {
					addJobProjectDoc = application.getDocument( addedJobProjectLink );
				} catch ( AccessException ex ) {
					// TODO Fehlerbehandlung
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}
				if (addJobProjectDoc != null)	{
					if (projectDoc == null || !addJobProjectDoc.getValue("TopProject").compareTo((byte) 0, projectDoc.getValue("TopProject"))) {
						// project timings of the added job are removed
						Query timingQuery = new Query();
						// The timing query asks for timings that use the added job as JobA and as
						// JobB; with adaption each found timing is deleted, and each failure goes
						// to handleException.
						timingQuery.setDocumentType("ProjectTiming");
						timingQuery.setAccessControl(false);
						QueryExpression[] qes1 = new QueryExpression[2];
						qes1[0] = Query.exp("JobA", "=", new Value(new DocumentLink(addJobDoc)));
						qes1[1] = Query.exp("JobB", "=", new Value(new DocumentLink(addJobDoc)));
						timingQuery.addQueryExpression(new QueryExpression(false, qes1));
						CollectionDocument timings = application.performQuery(timingQuery);
						for (int timingIndex = 0; timingIndex < timings.getDocumentCount(); timingIndex++) {
							Document timingDoc = timings.getDocument(timingIndex);
							if (!performAdaption) {
								message = new LocalizedString("SplitJob", "Project timing will be removed because job came from a different project hierarchy $0", timingDoc.getDisplayName(true));
								messages.log(Log.WARNING, message);
							} else {
								try {
									timingDoc.delete( ArchiveManagerContainer.DEFAULT);
								} catch (DatastoreException ex) {
									application.handleException(ex);
								} catch (AccessException ex) {
									application.handleException(ex);
								} catch (ApplicationException ex) {
									application.handleException(ex);
								}
							}
						}
					}
				}
				// in any case, the added job is moved to the project of this job
				// - even if the top projects are equal.
				if (!performAdaption) {
					message = new LocalizedString("SplitJob", "Job will be moved to project of present job $0", addJobDoc.getDisplayName(true));
					messages.log(Log.WARNING, message);
				} else {
					addJobDoc.setValue("Project", job.getValue( "Project"));
				}
			}
		}
		
		// Dates come from the start job's stored values. Example: process 1 to 10 and added job 12
		// to 15: begin becomes 1, which is not after 15, then the end differs and becomes 10.
		DateTime processBegin = this.job.dateValue( "BeginDatePlanning" );
		DateTime processEnd = this.job.dateValue("EndDatePlanning");
		DateTime addJobBegin = addJobDoc.dateValue( "BeginDatePlanning");
		DateTime addJobEnd = addJobDoc.dateValue( "EndDatePlanning");
		// begin/end date
		if (addJobBegin.compare(processBegin) != 0) {
			if (!performAdaption) {
				message = new LocalizedString("SplitJob", "Begin of job will altered according to begin of process $0", addJobDoc.getDisplayName(true));
				messages.log(Log.WARNING, message);
			} else {
				addJobDoc.setValue("BeginDatePlanning", processBegin);
				// After moving the begin, an end that now lies before it is set to the process
				// end, so begin never stays after end.
				if (addJobDoc.dateValue( "BeginDatePlanning").compare(addJobDoc.dateValue("EndDatePlanning")) > 0) {
					addJobDoc.setValue("EndDatePlanning", processEnd);
				}
			}
		}
		if (processEnd.compare(addJobEnd) != 0) {
			if (!performAdaption) {
				message = new LocalizedString("SplitJob", "End of job will altered according to end of process $0", addJobDoc.getDisplayName(true));
				messages.log(Log.WARNING, message);
			} else {
				addJobDoc.setValue("EndDatePlanning", processEnd);
				if (addJobDoc.dateValue( "BeginDatePlanning").compare(addJobDoc.dateValue("EndDatePlanning")) > 0) {
					addJobDoc.setValue("BeginDatePlanning", processBegin);
				}
			}
		}
			
		// Only with adaption is the job saved; warnings alone change nothing stored.
		if (performAdaption) {
			try {
				addJobDoc.save(true);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}
		
	}

	/** Aktualisiert die ValueList Inhalte mit denen der Felder. */
	private void setValues() {
		// A null processEstimatedTime means the form shows the "N/A" placeholder, so the value is
		// not read back in that case.
		if (processEstimatedTime != null) {
			processEstimatedTime = document.getValue( "ProcessEstimatedTime" );
		}
		processNumber = document.stringValue("GroupName");
		occupation = document.documentLinkValue( "Occupation");
		if (document.hasValue( "JobResponsible")) {
			jobResponsible = document.getValue( "JobResponsible");
		}

		description = document.stringValue("Description");
		beginDatePlanning = document.dateValue("BeginDatePlanning");
		endDatePlanning = document.dateValue("EndDatePlanning");
		// Copies each indexed form field back into row i; the rows must still match the fields
		// made by the last install, so this runs before rows are added or moved. The capacity
		// caption is cleared from each employee link.
		for (int i = 0; i < rows.size(); i++) {
			Document part = getRow(i);
			DocumentLink employeeLink = document.documentLinkValue("Employee_" + i);
			if (employeeLink != null) {
				employeeLink.setTempCaption(null);
			}
			part.setValue( "Employee", employeeLink);
			part.setValue( "Duration", document.getValue("Duration_" + i));
			part.setValue( "Percentage", document.getValue("Percentage_" + i));
		}
	}

	/**
	 * Returns the first job in allJobs order whose key differs from the deleted job's key, or null
	 * when the process holds no other job.
	 */
	private Document getNextExistingJob( Document deleteJob ) {
		// den naechsten Job holen
		Document nextExistingJob = null;
		String deleteKey = deleteJob.stringValue( "Job" );
		String loopJobKey;
		Document loopJob;
		for ( int i = 0; i < allJobs.getDocumentCount(); i ++ ) {
			loopJob = allJobs.getDocument( i );
			loopJobKey = loopJob.stringValue( "Job" );
			if ( !loopJobKey.equals( deleteKey ) ) {
				nextExistingJob = loopJob;
				break;
			}
		}
		return nextExistingJob;
	}

	/** 
	 * Retrieves row document.
	 * @param index The index (row) to retrieve
	 * @return The document at the row
	 */
	private Document getRow(int index) {
		// Rows store links to in-memory row documents; this resolves the link for the given index.
		return rows.get(index).documentLinkValue().checkDocument();
	}
	
}
