/*
 * Builds the job delta chart, which compares planned effort with tracked effort for the jobs
 * picked by the chart parameters and renders the result as a report, optionally with an image
 * chart in the footer. evaluate reads the parameters and waits for three consolidator results:
 * time-tracking totals, project hierarchy and processes. getData then queries projects and jobs,
 * and also time trackings when a period applies, handing jobs to evaluateJob. evaluateJob files
 * one row per job into a ProcessList grouped by project and process. createList either emits those
 * rows or sums them per process, and setEmployeeTimePercentages adds each row's share of its
 * employee's actual time. Constructor flags decide the template's fields, so the template fields
 * and the row values must stay in step.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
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
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.PeriodicColumnMode;
import com.infodesire.v20.report.chart.ChartReport;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.TimeoutException;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.JobEndDeviationStatus;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.consolidation.processes.ConsolidatorPROC;
import de.norvovex.pmkernel.consolidation.processes.ResultPROC;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.TimeTrackingTotals;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.pmkernel.util.ChartAccessLevel;
import de.norvovex.pmkernel.util.ChartUtils;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.project.Unit;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Job delta chart, JobDelta document type
 */
public class JobDelta extends AbstractReportBasedChart {

	public static final String unableToGetDifference = "n/a";

	/**
	 * Set only when the ShowTopProjectInChart customization is present and true; adds TopProject,
	 * and TopProjectCaption when captions are on, to the template and to each job row.
	 */
	private boolean showTopProject;
	/**
	 * True when the time-tracking configuration normalises times or the AssessmentChart template
	 * has ShowNormTime; controls the NormalizedTime field in the template, the rows, the process
	 * sums and the image columns.
	 */
	private boolean showNormalisation;
	/**
	 * Largest number of alternative expressions grouped into one query package in getData. If it
	 * is zero or negative, the equality test that closes a package never fires, so every
	 * expression ends up in the single trailing package.
	 */
	private int maxPackageSize;
	/**
	 * Serves as the document type of every row, the name of the generated template, and the key
	 * for the report definition.
	 */
	private final static String chartDocumentType = "JobDelta";
	/**
	 * True only when the Projectile customization has an AheadThreshold value; switches on the six
	 * deviation fields in the template, in evaluateJob and in the per-process aggregation of
	 * createList.
	 */
	private boolean showDeviationState;

	/**
	 * Set from ShowCaptionFieldsInReportCharts; adds the string fields ending in Caption, which
	 * evaluateJob fills with captions read with access control switched off.
	 */
	protected boolean showCaptionFields= false;

	/**
	 * Counts the jobs whose caption fields were filled
	 */
	int cJob;

	/**
	 * Constructs a new JobDelta.
	 */
	public JobDelta() {
	}

	/**
	 * Constructs a new JobDelta.
	 * @param app The application
	 */
	public JobDelta(Application app) {
		// application and projectile are used right after this call without being declared here,
		// so the base constructor must have set them before the flags below are read.
		super(app, chartDocumentType);


		// Caps how many alternatives getData puts into one query; the value comes from projectile.
		maxPackageSize = projectile.getMaxQueryExpressions();

		// The customization document may be absent, so every read of config below is guarded
		// against null.
		Document config = projectile.getCustomization("Projectile");
		if(config != null) {
			// Both hasValue and booleanValue must hold, so a missing key leaves the flag false.
			if(config.hasValue("ShowTopProjectInChart")
				&& config.booleanValue("ShowTopProjectInChart")) {
					showTopProject=true;
				}
		}


		// Normalisation first follows the time-tracking configuration fetched from the
		// application's component registry.
		TTConfigAdapter configAdapter = (TTConfigAdapter) app.getComponentOfType(
			TTConfigAdapter.class);
		TimeTracker ttConfig = configAdapter.getConfig();
		showNormalisation = ttConfig.getNormalizeTimes();

		// Fallback: hasValue alone is tested, so the presence of ShowNormTime in the
		// AssessmentChart template switches normalisation on whatever its value is.
		if (! showNormalisation) {
			DocumentTemplate assTemplate = app.getTemplate("AssessmentChart");
			if (assTemplate.hasValue("ShowNormTime"))
				showNormalisation = true;
		}

		// Only the presence of AheadThreshold matters here; its value is not read.
		showDeviationState=false;
		if(config != null && config.hasValue("AheadThreshold")) {
			showDeviationState=true;
		}
		// Caption fields need both the key and a true value, just as the top project flag does.
		if (config!=null) {
			if(config.hasValue("ShowCaptionFieldsInReportCharts")
				&& config.booleanValue("ShowCaptionFieldsInReportCharts"))
				showCaptionFields= true;
		}

		// Must run after every flag above is set, because createTemplate reads them to choose the
		// fields. It builds a template only when none exists yet, so a flag changed later does not
		// alter an existing template.
		createTemplate();

	}

	/**
	 * @see AbstractChart#evaluate(Document, ChartResult)
	 */
	public boolean evaluate(Document parameters, ChartResult result)
		throws TimeoutException {



		// Reference moment passed to evaluateJob and createList, where job status is computed
		// against today.getTime().
		DateTime today = new DateTime();
		today.setMidnight(false);

		// get the chart parameters

		boolean showJobsWithoutTrackedTime =
			parameters.booleanValue("ShowDocumentsWithoutTrackedTime");

		// True gives one report row per job; false gives one summed row per process in createList
		// and switches the image label column to the process number.
		boolean jobDetail = parameters.booleanValue("JobDetail");

		// Becomes true as soon as a Start, an End or a milestone date bounds the period. When
		// true, getData queries time trackings and evaluates jobs itself; when false, evaluate
		// does it below with all-time actuals.
		boolean getTimeTrackings = false;
		DateTime start = null;
		DateTime end = null;
		// dateTimeValue is only the null test; the bound kept is dateValue of the same field.
		if (parameters.dateTimeValue("Start") != null) {
			getTimeTrackings = true;
			start = parameters.dateValue("Start");
		}
		if (parameters.dateTimeValue("End") != null) {
			getTimeTrackings = true;
			end = parameters.dateValue("End");
		}

		// Holds document links of mixed types, such as Milestone, Unit, Customer, Project,
		// Employee and Job; getData reads the same list again and groups it by type.
		ValueList inputData = parameters.collectionValue("Inputdata");

		// Get all selected milestones
		CollectionDocument selectedMilestones = new CollectionDocumentImpl(application);
		// Only Milestone links are loaded here, and only to find a fallback end date.
		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink link = inputData.get(i).documentLinkValue();

			if (link.getType().equals("Milestone")) {
				// Access control is turned off so the milestone can be read even if the user could
				// not open it. An AccessException is ignored and a DatastoreException is logged;
				// both leave msDoc null, so that milestone is skipped.
				link.setAccessControl(false);
				Document msDoc = null;
				try {
					msDoc = application.getDocument(link);
				}
				catch (AccessException ex) {
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
				if (msDoc != null)
					selectedMilestones.addDocument(msDoc);
			}
		}

		// If no end is set, use the latest milestone's date
		if (end == null) {

			// Latest milestone date. For milestones dated day 10 and day 25 of a month, the loop
			// keeps day 25, which then becomes the end of the period.
			DateTime lastMSDate = null;

			for (int msi = 0; msi < selectedMilestones.getDocumentCount(); msi++) {

				Document msDoc = selectedMilestones.getDocument(msi);

				if (!msDoc.getValue("Date").isNull()) {
					DateTime msDate = msDoc.dateValue("Date");

					// A new DateTime is built from the milestone value, so the end bound does not
					// share the object read from the milestone document.
					if (lastMSDate == null)
						lastMSDate = new DateTime(msDate);
					else {
						if (lastMSDate.compare(msDate) < 0)
							lastMSDate = new DateTime(msDate);
					}
				}

			}

			// If no selected milestone carries a date, end stays null and the period has no upper
			// bound.
			if (lastMSDate != null) {
				getTimeTrackings = true;
				end = new DateTime(lastMSDate);
			}

		}


		// All for performance important consolidators

		Manager manager = (Manager)application.getComponentOfType(Manager.class);

		// 60 × 60 × 1000 = 3,600,000 milliseconds, the wait limit applied to each of the three
		// consolidator requests below.
		long timeout = 60 * 60 * 1000;     // Wait at most  one hour

		// A null DateTime becomes a null Date, which leaves that side of the consolidator's period
		// open.
		Date startDate = start != null ? start.getTime() : null;
		Date endDate = end != null ? end.getTime() : null;

		// Time-tracking totals for the period; evaluateJob looks them up by job id to compute the
		// remaining effort.
		ConsolidatorTTT consolidatorTTT =
			new ConsolidatorTTT(application.getDefaultDatastore(), startDate, endDate);
		SimpleRequest request = new SimpleRequest(consolidatorTTT);
		// waitForResult blocks up to the timeout, and the three requests are waited for one after
		// another.
		ResultTTT consolidatedTimes =
			(ResultTTT) manager.waitForResult(request, 0, timeout);

		// The project hierarchy result resolves projects, top projects and sub-projects by key in
		// getData and evaluateJob.
		ConsolidatorPROHIR consolidatorPH =
			new ConsolidatorPROHIR(
				application.getDefaultDatastore(),
				application.getLanguage(), null);
		request = new SimpleRequest(consolidatorPH);
		ResultPROHIR consolidatedProjects =
			(ResultPROHIR) manager.waitForResult(request, 0, timeout);

		// An empty field set is passed to the process consolidator; evaluateJob looks up its
		// processes by ProcessId.
		Set fields = new HashSet();
		ConsolidatorPROC consolidatorPROC =
			new ConsolidatorPROC(application.getDefaultDatastore(),
				application.getLanguage(), fields);
		request = new SimpleRequest(consolidatorPROC);

		// All three results are shared by reference through getData and evaluateJob.
		ResultPROC consolidatedProcesses =
			(ResultPROC) manager.waitForResult(request, 0, timeout);


		// Process all jobs and add rows to the process list

		Set evaluatedJobs = new HashSet();
		// evaluatedJobs keeps each job id to one row, processList gathers the rows, and
		// documentCache maps job links to job documents as evaluateJob fills it.
		ProcessList processList = new ProcessList();
		Map documentCache = new HashMap();
		// Returns the visible jobs in descriptive sort order. With a period, it has already
		// evaluated them against their tracked times.
		Vector jobs =
			getData(
				parameters,
				getTimeTrackings,
				start,
				end,
				evaluatedJobs,
				showJobsWithoutTrackedTime,
				processList,
				documentCache,
				consolidatedProjects,
				consolidatedProcesses,
				today,
				consolidatedTimes);

		// Stays empty: this path calls evaluateJob with getTimeTrackings false, so the map is
		// never read.
		Hashtable timetrackings = new Hashtable();
		// Access is checked again here with the same rules getData applied; a job is evaluated
		// only if the current user may see it given their subordinates and the chart access level.
		ChartAccessLevel chartAccessLevel = ChartUtils.getChartAccessLevels(
			application);
		Document userEmployeeDoc = projectile.getUser();
		ValueList subordinates = Employee.getUnitSubordinates(userEmployeeDoc,
				application);
		// Without a period, getData only collects jobs, so each one is evaluated here with its
		// full actual time.
		if(!getTimeTrackings) {
			for(int i=0;i<jobs.size();i++) {
				Document jobDoc = (Document) jobs.elementAt(i);
				if (ChartUtils.isJobToBeAdded(userEmployeeDoc, jobDoc, subordinates,
						chartAccessLevel)) {
					evaluateJob(jobDoc, timetrackings, getTimeTrackings, start, end,
						evaluatedJobs, processList, documentCache,
						consolidatedProjects, consolidatedProcesses,
						today, consolidatedTimes);
				}
			}
		}

		// Get the complete rows ...

		CollectionDocument reportData =
			createList(processList, documentCache, jobDetail, today);

		// Calculate the percentage for each employee

		setEmployeeTimePercentages(reportData);

		// get the report definition

		ReportDefinition reportDefinition =
			getReportDefinition(chartDocumentType, parameters);

		// The template is taken from the first report row, and createChartTemplate builds one when
		// the row has none. With no rows, the definition keeps whatever template it already had.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();

			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);
		}

		// create report definition for an image

		BasicReportDefinition imageDefinition =
			new BasicReportDefinition("JobDeltaImage", application);

		// The image definition is filled only when WithImage is present and true; the same test
		// later decides whether the image is rendered.
		if (parameters.hasValue("WithImage")
			&& parameters.booleanValue("WithImage")) {

			// Width has no default, while height falls back to 600 when the parameter is missing
			// or null.
			int width = parameters.intValue("Width");
			int height = 600;
			if (parameters.hasValue("Height")
				&& ! parameters.getValue("Height").isNull())
				height = parameters.intValue("Height");

			// The chart type defaults to 2 and otherwise is parsed from the ChartType string
			// through Value, then narrowed to a byte.
			int chartType = 2;

			if (parameters.hasValue("ChartType")
				&& !parameters.getValue("ChartType").isNull())
				chartType = new Value(parameters.stringValue("ChartType")).intValue();

			// The columns are added in a fixed order: first the label column, then the estimated,
			// actual, optional normalised and difference values.
			imageDefinition.setDocumentType(chartDocumentType);
			imageDefinition.setChartType((byte) chartType);
			imageDefinition.setChartFileFormat((byte) 0);
			imageDefinition.setChartHeight(height);
			imageDefinition.setChartWidth(width);

			// The label column follows the row kind built by createList: the job number for job
			// rows, the process number for process sums.
			if (jobDetail)
				imageDefinition.add(
					application.getCaption("Document", "JobNumber"),
					true,
					(byte) 0,
					false,
					null,
					application.getCaption("Document", "Job"),
					1,
					-1,
					-1,
					-1,
					false,
					PeriodicColumnMode.DEFAULT,
					false);
			else
				imageDefinition.add(
					application.getCaption("Document", "ProcessNumber"),
					true,
					(byte) 0,
					false,
					null,
					application.getCaption("Document", "Process"),
					1,
					-1,
					-1,
					-1,
					false,
					PeriodicColumnMode.DEFAULT,
					false);
			// Estimated time here is the planned time within the period, not the job's total
			// estimate.
			imageDefinition.add(
				application.getCaption("Document", "EstimatedTime"),
				true,
				(byte) 0,
				false,
				null,
				application.getCaption("Document", "EstimatedTime"),
				-1,
				1,
				-1,
				-1,
				false,
				PeriodicColumnMode.DEFAULT,
				false);
			imageDefinition.add(
				application.getCaption("Document", "ActualTime"),
				true,
				(byte) 0,
				false,
				null,
				application.getCaption("Document", "ActualTime"),
				-1,
				1,
				-1,
				-1,
				false,
				PeriodicColumnMode.DEFAULT,
				false);
			// Added only when the template has a NormalizedTime field, which is controlled by the
			// same flag.
			if (showNormalisation)
				imageDefinition.add(
					application.getCaption("Document", "NormalizedTime"),
					true,
					(byte) 0,
					false,
					null,
					application.getCaption("Document", "NormalizedTime"),
					-1,
					1,
					-1,
					-1,
					false,
					PeriodicColumnMode.DEFAULT,
					false);
			// Difference is the planned time minus the actual time, as computed in evaluateJob and
			// summed in createList.
			imageDefinition.add(
				application.getCaption("Document", "Difference"),
				true,
				(byte) 0,
				false,
				null,
				application.getCaption("Document", "Difference"),
				-1,
				1,
				-1,
				-1,
				false,
				PeriodicColumnMode.DEFAULT,
				false);

			// The image uses the same template lookup as the main report definition.
			if (reportData.getDocumentCount() > 0) {
				Document line = reportData.getDocument(0);
				DocumentTemplate template = line.getTemplate();

				if (template == null) {
					template = createChartTemplate(line);
				}
				imageDefinition.setTemplate(template);
			}

		}


		// compute output format

		byte format = Report.outputFormat(parameters.stringValue("Display"));


		// get directory for output

		String[] fileNames =
			application.getDownloadableDirectories("./charts", "$charts", true);
		// The first downloadable directory receives both the report files and the image file.
		String outputDirectory = fileNames[0];

		// compute url base

		String urlBase = null;
		// Servlet applications supply their own URL; otherwise the ApplicationURL system property
		// is turned into text by string concatenation.
		if (application instanceof ServletApplication)
			urlBase = ((ServletApplication) application).getServletURL();
		else
			urlBase = "" + application.getSystemProperty("ApplicationURL");

		// do the report(s)
		try {

			// The main report is created first but generated last, so its footer can be replaced
			// before output.
			Report report =
				Report.createReport(
					reportDefinition,
					reportData,
					format,
					urlBase,
					parameters);

			// Collects the new footer: the optional image framed by single-cell blank tables, then
			// the default parameter summary, then any footer the report already had.
			TokenStream parameterInfo = new TokenStream();

			File imageFile = null;
			if (parameters.hasValue("WithImage")
				&& parameters.booleanValue("WithImage")) {
				// The image chart is rendered from the same rows; the first file of the returned
				// Fileset is taken as the image.
				Report imageReport = new ChartReport(application, reportData, imageDefinition);
				Fileset imageReportFiles = imageReport.generate(outputDirectory);
				imageFile = imageReportFiles.get(0);
				Image image = new Image(imageFile.getAbsolutePath());
				Table emptyLine = new Table(1);
				parameterInfo.write(emptyLine);
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.close(emptyLine);
				parameterInfo.write(image);
				parameterInfo.write(emptyLine);
				parameterInfo.write(new SimpleCell(" "));
				parameterInfo.close(emptyLine);
			}

			// The standard parameter summary of this chart is appended after the image.
			com.infodesire.v20.chart.ChartUtils.createDefaultParameterInfo(this)
				.format(application, parameterInfo);
			// An existing footer is evaluated and flushed into parameterInfo before being
			// replaced, so its content ends up after the parameter summary.
			Block reportFooter = report.getReportFooter();
			if (reportFooter != null)
				reportFooter.evaluate(null).flush(parameterInfo);
			report.setReportFooter(parameterInfo);

			// Generated only now, so the footer set above is part of the output.
			result.addFiles(report.generate(outputDirectory));

			// The boolean passed with the image file is true only for output formats 0 and 5.
			if (imageFile != null)
				result.addFile(
					imageFile,
					format == 0
						|| format == 5);

		} catch (ParseException ex) {
			// Every caught failure is handled the same way: it is logged, the result is marked
			// invalid, and the exception message becomes the error text.
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (ApplicationException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (IOException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (BaseException ex) {
			application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		}

		// Returns true even when the result was marked invalid, so callers must check the result
		// itself.
		return true;
	}

	/**
	 * Create a template for the chart document.
	 */
	private void createTemplate() {

			// A template is built only when none is registered under the chart type; an existing
			// one is used as it is, even if the flags now call for other fields.
			DocumentTemplate template = application.getTemplate(chartDocumentType);

			if (template == null) {
				try {
					// Each put adds one field definition, and the order of the puts gives the
					// field order of the template.
					DocumentHelper dh = new DocumentHelper();
					dh.put("DocumentType=" + chartDocumentType);

					// The top project fields exist only with the top project flag, matching the
					// values evaluateJob sets.
					if(showTopProject) {
						dh.put(
							"FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
						if(showCaptionFields)
							dh.put( "FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0");
					}

					dh.put(
						"FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
					if(showCaptionFields)
						dh.put( "FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0");
					dh.put(
						"FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process");
					if(showCaptionFields)
						dh.put( "FieldName=ProcessCaption IsKey=0 Type=STRING Descriptive=0");
					dh.put("FieldName=ProcessNumber IsKey=0 Type=STRING");
					dh.put(
						"FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");
					if(showCaptionFields)
						dh.put( "FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0");
					dh.put("FieldName=JobNumber IsKey=0 Type=STRING");
					dh.put(
						"FieldName=Jobs IsKey=0 Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Job");
					dh.put(
						"FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
					if(showCaptionFields)
						dh.put( "FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0");
					dh.put(
						"FieldName=Employees IsKey=0 Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Employee Caption=EmployeeLinks");
					// EstimatedTime defaults to 0, so rows and sums start from zero when no
					// planned time is set.
					dh.put(
						"FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0");
					// TotalEstimatedTime holds the job's whole estimate, while EstimatedTime holds
					// only the planned part within the period.
					dh.put(
							"FieldName=TotalEstimatedTime IsKey=0 Type=FLOAT SubType=DURATION"
						);
					dh.put("FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION");
					if (showNormalisation)
						dh.put("FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION");
					dh.put("FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION");
					dh.put("FieldName=Begin IsKey=0 Type=DATE");
					dh.put("FieldName=End IsKey=0 Type=DATE");
					dh.put("FieldName=Active IsKey=0 Type=STRING");
					dh.put("FieldName=ProjectClosed IsKey=0 Type=DATE");
					dh.put("FieldName=PercentCompleted IsKey=0 Type=FLOAT");
					dh.put(
							"FieldName=EstimatedRemainingEffort IsKey=0 Type=FLOAT SubType=DURATION"
						);
					// State receives the job's day difference in evaluateJob and a weighted sum
					// per process in createList, shown with two decimals.
					dh.put("FieldName=State IsKey=0 Type=FLOAT Precision=2");
					// These six fields are written by evaluateJob and aggregated by createList
					// only while the same flag is set.
					if(showDeviationState) {
						dh.put(
							"FieldName=TimeDeviationState1 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING");
						dh.put(
							"FieldName=TimeDeviationState2 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING");
						dh.put(
									"FieldName=PrognosedEarliestEnd IsKey=0 Type=DATE"
							);
						dh.put(
									"FieldName=PrognosedPlannedEnd IsKey=0 Type=DATE"
							);
						dh.put(
							"FieldName=TimeDeviationPercent1 IsKey=0 Type=FLOAT Precision=2");
						dh.put(
							"FieldName=TimeDeviationPercent2 IsKey=0 Type=FLOAT Precision=2");
					}

					// Filled afterwards by setEmployeeTimePercentages on every row that has an
					// employee.
					dh.put("FieldName=PercentTimeEmployee IsKey=0 Type=FLOAT Precision=2");

					// The built template is registered in the current datastore's template
					// container, so the next getTemplate call finds it instead of building a new
					// one.
					template = createChartTemplate(dh.getDocument(application));
					application.getCurrentDatastore().getTemplateContainer().add(template);
				} catch (DuplicateValueException ex) {
					application.log(ex);
				}
			}
	}

	/**
	 *  Evaluates a job and adds the data to the processList.
	 *
	 * @param jobDocument The job to evaluate
	 * @param timeTrackings  Time trackings per job id, used if <code>getTimeTrackings</code> is set
	 * @param getTimeTrackings True to get tracked times for a time period
	 * @param begin Beginning of the measured time period. Relevant if <code>getTimeTrackings</code> is set.
	 * @param end End of the measured time period. Relevant if <code>getTimeTrackings</code> is set.
	 */
	private void evaluateJob(
		Document jobDocument,
		Map timeTrackings,
		boolean getTimeTrackings,
		DateTime begin,
		DateTime end,
		Set evaluatedJobs,
		ProcessList processList,
		Map documentCache,
		ResultPROHIR consolidatedProjects,
		ResultPROC consolidatedProcesses,
		DateTime today,
		ResultTTT consolidatedTimes) {

		// A null job is ignored; the else branches of getData can pass a null job document when a
		// job id has no entry in their maps.
		if (jobDocument == null)
			return;

		// The same job can be reached by more than one branch or pass of getData; keying on the
		// job id keeps it to one row.
		if (evaluatedJobs.contains(jobDocument.stringValue("Job")))
			return;

		evaluatedJobs.add(jobDocument.stringValue("Job"));

		// Each job gets a fresh document of the chart type, shaped by the template from
		// createTemplate.
		Document jobRow = application.create(chartDocumentType);

		// Goal: compute the time tracked for this job in the time period

		Document project = null;
		// The project is resolved through the consolidated hierarchy by the link's first key. It
		// stays null when the job has no project or the hierarchy lacks it, and then the row gets
		// no Project and the top project step is skipped.
		DocumentLink projectLink =
			jobDocument.documentLinkValue("Project");

		if (projectLink != null) {

			ProjectDocument projectDocument =
				consolidatedProjects.getProject(projectLink.getKey(0));

			if (projectDocument != null)
				project = projectDocument.getDocument();
		}


		DocumentLink jobLink = jobDocument.createDocumentLink();
		// documentCache is filled with each evaluated job, keyed by its link.
		documentCache.put(jobLink, jobDocument);

		Document topProject = null;
		// The top project lookup uses the same project key and runs only when the project itself
		// resolved.
		if (showTopProject && project != null) {
			ProjectDocument topProjectDocument = consolidatedProjects.getTopProject(projectLink.getKey(0));
			if (topProjectDocument != null)
				topProject = topProjectDocument.getDocument();
		}

		Job jobUtil = new Job(jobDocument);

		Status state = null;

		// With a period, the actual time comes from this job's tracking collection in the map. A
		// missing or null entry is replaced by an empty collection, so the job counts zero tracked
		// time. Without a period, getActualTime(true) is used.
		if (getTimeTrackings) {
			if (timeTrackings.get(jobDocument.stringValue("Job")) == null)
				state = jobUtil.getActualTime(new CollectionDocumentImpl(application, ""));
			else
				state = jobUtil.getActualTime((CollectionDocument) timeTrackings.get(jobDocument.stringValue("Job")));
		}
		else {
			state = jobUtil.getActualTime(true);
		}

		// When the hierarchy gives no top project, the job's own project fills TopProject, so the
		// column stays filled for top-level projects.
		if(showTopProject) {
			if(topProject!= null) {
				jobRow.setValue("TopProject", Value.create(topProject.createDocumentLink()));
				if(showCaptionFields) {
					DocumentLink topLink = topProject.createDocumentLink();
					topLink.setAccessControl(false);
					jobRow.setValue("TopProjectCaption", application.getCaption(topLink, false));
				}}
			else if (project != null) {
					jobRow.setValue("TopProject", Value.create(project.createDocumentLink()));
					if(showCaptionFields){
						DocumentLink proLink = project.createDocumentLink();
						proLink.setAccessControl(false);
						jobRow.setValue("TopProjectCaption", application.getCaption(proLink, false));
				}
			}
		}

		jobRow.setValue(
			"Process",
			Value.create(jobDocument.documentLinkValue("Process")));
		jobRow.setValue(
			"ProcessNumber",
			jobDocument.getValue("ProcessNumber"));
		jobRow.setValue(
			"Job",
			Value.create(jobDocument.createDocumentLink()));
		jobRow.setValue("JobNumber", jobDocument.getValue("Number"));

		// Captions are read with access control off so they show even for documents the user
		// cannot open; each is set only when its source field is filled.
		if(showCaptionFields){
			if (!jobDocument.getValue("Process").isNull()) {
				DocumentLink link = jobDocument.documentLinkValue("Process");
				link.setAccessControl(false);
				jobRow.setValue("ProcessCaption", application.getCaption(link, false));
			}
			if (!jobDocument.getValue("Project").isNull()) {
				DocumentLink link = jobDocument.documentLinkValue("Project");
				link.setAccessControl(false);
				jobRow.setValue("ProjectCaption", application.getCaption(link, false));
			}
			if (!jobDocument.getValue("Employee").isNull()) {
				DocumentLink link = jobDocument.documentLinkValue("Employee");
				link.setAccessControl(false);
				jobRow.setValue("EmployeeCaption", application.getCaption(link, false));
			}
			jobLink.setAccessControl(false);
			jobRow.setValue("JobCaption", application.getCaption(jobLink, false));
			// cJob counts the jobs whose caption fields were filled on this instance.
			cJob++;		}

		if (project != null) {
			jobRow.setValue(
				"Project",
				Value.create(project.createDocumentLink()));
		}

		// The planned working time within the period. A DatastoreException is logged and leaves it
		// at 0, which then makes Difference equal to minus the actual time.
		double plannedTime = 0;
		try {
			plannedTime =
				jobUtil.getEstimatedWorkingTime(begin, end);
		} catch (DatastoreException ex) {
			application.log(ex);
		}

		jobRow.setValue(
			"Employee",
			Value.create(jobDocument.documentLinkValue("Employee")));
		jobRow.setValue("EstimatedTime", plannedTime);
		jobRow.setValue("TotalEstimatedTime", jobDocument.getValue("EstimatedTime"));
		jobRow.setValue("ActualTime", state.getTime());
		// The normalised time for the period is computed only when the template has the field.
		if (showNormalisation) {
			double normalizedTime = 0;
			normalizedTime = jobUtil.getNormalizedTime(begin, end);
			jobRow.setValue("NormalizedTime", normalizedTime);
		}
		// Example: 8 planned hours against 10 tracked hours gives a Difference of −2 hours; a
		// positive value means time left within plan.
		jobRow.setValue("Difference", plannedTime - state.getTime().doubleValue());

		// Plan dates and the closing date are copied only when set, so unset dates stay empty in
		// the row.
		if (jobDocument.dateTimeValue("BeginDatePlanning") != null)
			jobRow.setValue(
				"Begin",
				jobDocument.getValue("BeginDatePlanning"));

		if (jobDocument.dateTimeValue("EndDatePlanning") != null)
			jobRow.setValue("End", jobDocument.getValue("EndDatePlanning"));

		if (jobDocument.dateTimeValue("Closed") != null)
			jobRow.setValue("ProjectClosed", jobDocument.getValue("Closed"));

		// PercentCompleted is taken from the state of the same Status object that gave the actual
		// time.
		jobRow.setValue(
			"PercentCompleted",
			new Value(state.getState().doubleValue()));

		// If TimeToCompletion is 0, an open job's remaining effort is its estimate minus its
		// actual time, floored at 0; for example 40 − 25 = 15 hours. A closed job gets 0.
		// Otherwise the effort comes from the last estimate.
		double remainingHours = 0;
		if (jobDocument.doubleValue("TimeToCompletion") == 0) {
			if (jobDocument.getValue("Closed").isNull()) {
				double totalEstimatedTime = jobDocument.doubleValue("EstimatedTime");
				double totalActualTime = jobDocument.doubleValue("ActualTime");
				remainingHours = totalEstimatedTime - totalActualTime;
				if (remainingHours < 0)
					remainingHours = 0;
			}
		} else {
			String jobId = jobDocument.stringValue("Job");
			Double estimatedTimeToCompletion = null;
			Double estimatedState = null;
			double trackedUptoLastEstimation = 0;
			double trackedAfterLastEstimation = 0;
			double estimatedJobTime = jobDocument.doubleValue("EstimatedTime");
			double totalTrackedTime = 0;
			// Consolidated totals for the whole job. Without them, the estimate and state stay
			// null and both tracked sums stay 0.
			TimeTrackingTotals totalsForJob = consolidatedTimes.getResult(jobId);
			if(totalsForJob != null) {
				estimatedTimeToCompletion = totalsForJob.getTimeToCompletion();
				estimatedState = totalsForJob.getState();
				totalTrackedTime = totalsForJob.getTime();
				trackedAfterLastEstimation = totalsForJob.getTimeAfterLastEstimation();
				trackedUptoLastEstimation = totalTrackedTime - trackedAfterLastEstimation;
			} else {
				trackedUptoLastEstimation = totalTrackedTime;
			}
			// The remaining effort at the last estimate; time tracked since then is subtracted
			// next. Example: 12 hours from the calculation and 5 hours tracked since give 7, and
			// any negative result is clipped to 0.
			remainingHours =
				JobUtils.calculateTimeToCompletion(estimatedTimeToCompletion, estimatedState, 
					trackedUptoLastEstimation, estimatedJobTime, totalTrackedTime);
			// subtract the time tracked after the last estimate
			remainingHours -= trackedAfterLastEstimation;
			if (remainingHours < 0)
				remainingHours = 0;
		}
		jobRow.setValue( "EstimatedRemainingEffort", new Value(remainingHours));
		// State is the job's day difference from Job.getDayDifference.
		jobRow.setValue("State", new Value(jobUtil.getDayDifference()));

		// Deviations are computed at the current time without the time-tracking cache. The two
		// percentages are stored as they are and also turned into statuses through projectile,
		// along with the prognosed earliest and planned ends.
		if(showDeviationState) {
			JobDocument jobEntity = new JobDocument(jobDocument);
			JobEndDeviations deviations = jobEntity.findJobEndDeviations(new Date(), TimeTrackingCache.NO_CACHE);
			double dev1=deviations.getEarliestDeviation();
			double dev2 = deviations.getPlannedDeviation();
			JobEndDeviationStatus timeDeviationState1 = JobEndDeviationStatus.getStatusForPercent(dev1, projectile);
			JobEndDeviationStatus timeDeviationState2 = JobEndDeviationStatus.getStatusForPercent(dev2, projectile);
			jobRow.setValue("TimeDeviationState1", new Value(timeDeviationState1.toString()));
			jobRow.setValue("TimeDeviationState2", new Value(timeDeviationState2.toString()));
			DateTime earliestJobEnd = new DateTime(deviations.getEarliestEnd());
			DateTime plannedEnd = new DateTime(deviations.getPlannedEnd());
			double deviationPercentage1 = dev1;
			double deviationPercentage2 = dev2;
			jobRow.setValue("PrognosedEarliestEnd", earliestJobEnd);
			jobRow.setValue("PrognosedPlannedEnd", plannedEnd);
			jobRow.setValue("TimeDeviationPercent1", deviationPercentage1);
			jobRow.setValue("TimeDeviationPercent2", deviationPercentage2);
		}

		// The process is looked up in the consolidated result by ProcessId and may be null;
		// ProcessList then groups the row under an empty process caption and id.
		String processId = jobDocument.stringValue("ProcessId");
		de.norvovex.pmkernel.Process process = consolidatedProcesses.getProcess(processId);

		de.norvovex.pmkernel.Job job = new JobDocument(jobDocument);

		// Active holds the job's status at today, localised through the application.
		jobRow.setValue(
			"Active",
			job.getStatus(today.getTime()).toString(application));

		// The row is filed under its project and process; createList reads it from there.
		processList.addJob(project, process, job, jobRow);
	}

	/**
	 *  Returns a vector with all job documents for this chart.
	 *  The vector contains the job documents the current user may see in charts.
	 *
	 * @return the sorted job documents
	 */
	private Vector getData(
		Document parameters,
		boolean getTimeTrackings,
		DateTime start,
		DateTime end,
		Set evaluatedJobs,
		boolean showJobsWithoutTrackedTime,
		ProcessList processList,
		Map documentCache,
		ResultPROHIR consolidatedProjects,
		ResultPROC consolidatedProcesses,
		DateTime today,
		ResultTTT consolidatedTimes) {

		// The same Inputdata as in evaluate, now grouped into documents: each document type maps
		// to a collection of its links.
		ValueList inputData = parameters.collectionValue("Inputdata");

		// extract documents from inputData

		Hashtable documents = new Hashtable();
		// When true, Unit inputs select the employees of those units, filtering jobs by employee,
		// instead of filtering projects by unit.
		boolean takeEmployeeUnit = false;

		if(parameters.hasValue("TakeEmployeeUnit"))
			takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");

		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink link = inputData.get(i).documentLinkValue();
			CollectionDocument typeCollection =
				(CollectionDocument) documents.get(link.getType());
			if (typeCollection == null) {
				typeCollection = new CollectionDocumentImpl(application, "");
				documents.put(link.getType(), typeCollection);
			}
			typeCollection.addDocumentLink(link);
		}

		// make a query expression for all project attributes

		Query projectQuery = new Query();

		projectQuery.setDocumentType("Project");

		// Each project field except those of type code 7 is requested through a numbered
		// SQL_FieldRequired_ property, indexed by its position in the template.
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		for (int i = 0; i < projectTemplate.size(); i++) {
			DocumentField field = projectTemplate.getField(i);
			if (field.getType() != 7) {
				projectQuery.setSpecialProperty(
					"SQL_FieldRequired_" + i,
					new Value(projectTemplate.getName(i)));
			}
		}

		// The same pattern is used for every filter below: one value adds a single equality,
		// several values are grouped into one QueryExpression of alternatives, and each add is a
		// further condition on the query.
		if (!takeEmployeeUnit && documents.get("Unit") != null) {
			CollectionDocument allUnits =
				(CollectionDocument) documents.get("Unit");

			if (allUnits.getDocumentCount() == 1) {
				projectQuery.add(
					Query.exp("Unit", "=", new Value(allUnits.getDocumentLink(0))));
			} else {
				QueryExpression[] units = new QueryExpression[allUnits.getDocumentCount()];
				for (int i = 0; i < allUnits.getDocumentCount(); i++) {
					units[i] =
						Query.exp(
							"Unit",
							"=",
							new Value(allUnits.getDocumentLink(i)));
				}
				projectQuery.add(new QueryExpression(false, units));
			}
		}

		// Customer inputs restrict the projects to those customers.
		if (documents.get("Customer") != null) {
			CollectionDocument allCustomers =
				(CollectionDocument) documents.get("Customer");

			if (allCustomers.getDocumentCount() == 1) {
				projectQuery.add(
					Query.exp("Customer","=",new Value(allCustomers.getDocumentLink(0))));
			} else {
				QueryExpression[] customers = new QueryExpression[allCustomers.getDocumentCount()];
				for (int i = 0; i < allCustomers.getDocumentCount(); i++) {
					customers[i] =
						Query.exp(
							"Customer",
							"=",
							new Value(allCustomers.getDocumentLink(i)));
				}
				projectQuery.add(new QueryExpression(false, customers));
			}
		}

		// Milestones filter by the project they belong to; each milestone is read with access
		// control off, and unreadable milestones add nothing.
		if (documents.get("Milestone") != null) {
			CollectionDocument allMilestones =
				(CollectionDocument) documents.get("Milestone");

			if (allMilestones.getDocumentCount() == 1) {
				DocumentLink msLink = allMilestones.getDocumentLink(0);
				msLink.setAccessControl(false);
				Document msDoc = null;
				try {
					msDoc = application.getDocument(msLink);
				}
				catch (AccessException ex) {
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}

				if (msDoc != null) {
					if (!msDoc.getValue("Project").isNull()) {
						String projectKey = msDoc.documentLinkValue("Project").getKey(0);
						projectQuery.add(Query.exp("Project", "=", new Value(projectKey)));
					}
				}
			} else {
				// Milestones that cannot be read or have no project add no condition.
				QueryExpression[] milestones = new QueryExpression[allMilestones.getDocumentCount()];
				// Only milestones that could be read and have a project fill the array, so it is
				// copied to its used length. Example: 3 milestones where one has no project give a
				// 2-entry group. With 0 entries no condition is added, and the milestones do not
				// restrict the projects.
				int milestoneCount = 0;
				for (int i = 0; i < allMilestones.getDocumentCount(); i++) {
					DocumentLink msLink = allMilestones.getDocumentLink(i);
					msLink.setAccessControl(false);
					Document msDoc = null;
					try {
						msDoc = application.getDocument(msLink);
					}
					catch (AccessException ex) {
					}
					catch (DatastoreException ex) {
						application.log(ex);
					}

					if (msDoc != null) {
						if (!msDoc.getValue("Project").isNull()) {
							String projectKey = msDoc.documentLinkValue("Project").getKey(0);
							milestones[milestoneCount++] = Query.exp("Project", "=", new Value(projectKey));
						}
					}
				}
				if (milestoneCount > 0) {
					QueryExpression[] foundMilestones = new QueryExpression[milestoneCount];
					System.arraycopy(milestones, 0, foundMilestones, 0, milestoneCount);
					projectQuery.add(new QueryExpression(false, foundMilestones));
				}
			}
		}

		// An empty CostCenter collection means no filter; the same holds for every parameter
		// collection below.
		if (parameters.collectionValue("CostCenter").size() != 0) {
			if (parameters.collectionValue("CostCenter").size() == 1) {
				projectQuery.add(
					Query.exp(
						"CostCenter",
						"=",
						parameters.collectionValue("CostCenter").get(0)));
			} else {
				QueryExpression[] expressions =new QueryExpression[parameters.collectionValue("CostCenter").size()];

				for (int i = 0;i < parameters.collectionValue("CostCenter").size();i++) {
					expressions[i] = Query.exp("CostCenter", "=", parameters.collectionValue("CostCenter").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		// The parameter name differs from the field name: CategoryProject values filter the
		// project's Category field.
		if (parameters.collectionValue("CategoryProject").size() != 0) {
			if (parameters.collectionValue("CategoryProject").size() == 1) {
				projectQuery.add(
					Query.exp(
						"Category",
						"=",
						parameters.collectionValue("CategoryProject").get(0)));
			} else {
				QueryExpression[] expressions =new QueryExpression[parameters.collectionValue("CategoryProject").size()];
				for (int i = 0; i < parameters.collectionValue("CategoryProject").size();i++) {
					expressions[i] =
						Query.exp(
							"Category",
							"=",
							parameters.collectionValue("CategoryProject").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		// Activity values filter the project's Active field.
		if (parameters.collectionValue("Activity").size() != 0) {
			if(parameters.collectionValue("Activity").size() == 1) {
				projectQuery.add(Query.exp( "Active", "=", parameters.collectionValue("Activity").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters.collectionValue("Activity").size()];
				for(int i=0;i< parameters.collectionValue("Activity").size();i++) {
					expressions[i] = Query.exp( "Active", "=", parameters.collectionValue("Activity").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		if (parameters.collectionValue("External").size() != 0) {
			if (parameters.collectionValue("External").size() == 1) {
				projectQuery.add(
					Query.exp(
						"External",
						"=",
						parameters.collectionValue("External").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters.collectionValue("External").size()];
				for (int i = 0; i < parameters.collectionValue("External").size(); i++) {
					expressions[i] =
						Query.exp( "External","=",parameters.collectionValue("External").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		if (parameters.collectionValue("Category2").size() != 0) {
			if (parameters.collectionValue("Category2").size() == 1) {
				projectQuery.add(
					Query.exp(
						"Category2",
						"=",
						parameters.collectionValue("Category2").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters.collectionValue("Category2").size()];
				for (int i = 0; i < parameters.collectionValue("Category2").size(); i++) {
					expressions[i] = Query.exp("Category2", "=", parameters.collectionValue("Category2").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		if (parameters.collectionValue("Category3").size() != 0) {
			if (parameters.collectionValue("Category3").size() == 1) {
				projectQuery.add(
					Query.exp(
						"Category3",
						"=",
						parameters.collectionValue("Category3").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters.collectionValue("Category3").size()];
				for (int i = 0; i < parameters.collectionValue("Category3").size(); i++) {
					expressions[i] =
						Query.exp(
							"Category3",
							"=",
							parameters.collectionValue("Category3").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		if (parameters.collectionValue("Category4").size() != 0) {
			if (parameters.collectionValue("Category4").size() == 1) {
				projectQuery.add(Query.exp("Category4", "=", parameters.collectionValue("Category4").get(0)));
			}
			else
				{
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("Category4").size()];

				for (int i = 0;
					i < parameters.collectionValue("Category4").size();
					i++) {
					expressions[i] =
						Query.exp(
							"Category4",
							"=",
							parameters.collectionValue("Category4").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		if (parameters.collectionValue("Category5").size() != 0) {
			if (parameters.collectionValue("Category5").size() == 1) {
				projectQuery.add(
					Query.exp(
						"Category5",
						"=",
						parameters.collectionValue("Category5").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters.collectionValue("Category5").size()];
				for (int i = 0; i < parameters.collectionValue("Category5").size(); i++) {
					expressions[i] =
						Query.exp(
							"Category5",
							"=",
							parameters.collectionValue("Category5").get(i));
				}
				projectQuery.add(new QueryExpression(false, expressions));
			}
		}

		// Explicit Project inputs are filtered by the query. If there are none, the query runs
		// against all projects, but only when it has a condition. With no inputs and no
		// conditions, projectDocuments stays null, and jobs are not restricted by project.
		CollectionDocument projectDocuments = (CollectionDocument) documents.get("Project");

		if (projectQuery.size() > 0) {
			if(projectDocuments != null) {
				projectDocuments = projectDocuments.filterDocuments(projectQuery);

			} else {
				projectDocuments = application.performQuery(projectQuery);
			}
		}

		// The collection is first narrowed to top projects and then expanded through the
		// consolidated hierarchy, so jobs of sub-projects of the matched projects are included.
		if (projectDocuments != null) {
			// We have to reduce the project collection only to top projects
			projectDocuments = projectile.getTopProjects(projectDocuments);
			// Then get the result from the consolidator
			projectDocuments =
				consolidatedProjects.getSubProjects(projectDocuments, true, false);
		}

		// make a query expression for all job attributes

		Query jobQuery = new Query();

		jobQuery.setDocumentType("Job");

		DocumentTemplate jobTemplate = application.getTemplate("Job");
		// Jobs are limited by the standby expression only when the Job template has a StandbyMode
		// field.
		if (jobTemplate.hasValue("StandbyMode"))
			jobQuery.add(Job.getStandbyExpression());

		// The job fields are requested the same way as the project fields above.
		for (int i = 0; i < jobTemplate.size(); i++) {
			DocumentField field = jobTemplate.getField(i);
			if (field.getType() != 7) {
				jobQuery.setSpecialProperty(
					"SQL_FieldRequired_" + i,
					new Value(jobTemplate.getName(i)));
			}
		}

		// The Priority filter is applied here to jobs and again to time trackings through
		// Job.Priority.
		if (parameters.collectionValue("Priority").size() != 0) {
			if (parameters.collectionValue("Priority").size() == 1) {
				jobQuery.add(
					Query.exp(
						"Priority",
						"=",
						parameters.collectionValue("Priority").get(0)));
			} else {
				QueryExpression[] expressions = new QueryExpression[parameters.collectionValue("Priority").size()];
				for (int i = 0; i < parameters.collectionValue("Priority").size(); i++) {
					expressions[i] =
						Query.exp("Priority", "=", parameters.collectionValue("Priority").get(i));
				}
				jobQuery.add(new QueryExpression(false, expressions));
			}
		}

		CollectionDocument unitEmployees = new CollectionDocumentImpl(application);

		// Each unit that can be read adds its members; a DatastoreException is logged, and an
		// AccessException skips the unit without a log.
		if (takeEmployeeUnit && documents.get("Unit") != null) {

			CollectionDocument allUnits = (CollectionDocument) documents.get("Unit");

			for (int unitIndex = 0;
					unitIndex < allUnits.getDocumentCount();
					unitIndex++) {

				Document unitDoc = null;
				try {
					unitDoc = application.getDocument(allUnits.getDocumentLink(unitIndex));
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
				catch (AccessException ex) {
				}

				if (unitDoc != null) {

					Unit unitUtil = new Unit(unitDoc);
					CollectionDocument unitMembers =
						unitUtil.getMembers(true, true);

					if (unitEmployees != null)
						unitEmployees.add(unitMembers, false, (byte)1);
				}
			}

			// Unit members either become the Employee list or are merged into the explicit
			// Employee links, so both restrict the jobs.
			if (documents.get("Employee") == null) {
				documents.put("Employee",unitEmployees);
			} else {

				CollectionDocument allEmployees = (CollectionDocument) documents.get("Employee");
				allEmployees.add(unitEmployees, false, (byte)1);
				documents.put("Employee", allEmployees);
			}
		}

		// Jobs are restricted to the collected employees, whether given directly or through units.
		if (documents.get("Employee") != null) {
			CollectionDocument allEmployees = (CollectionDocument) documents.get("Employee");

			if (allEmployees.getDocumentCount() == 1) {
				jobQuery.add(Query.exp("Employee", "=", new Value(allEmployees.getDocumentLink(0))));
			}
			else {
				QueryExpression[] employees = new QueryExpression[allEmployees.getDocumentCount()];
				for (int i = 0; i < allEmployees.getDocumentCount(); i++) {
					employees[i] = Query.exp("Employee", "=", new Value(allEmployees.getDocumentLink(i)));
				}
				jobQuery.add(new QueryExpression(false, employees));
			}
		}

		// Get the jobs

		ChartAccessLevel chartAccessLevel = ChartUtils.getChartAccessLevels(application);
		// Every job below must pass isJobToBeAdded for this user, their subordinates and the chart
		// access level.
		Document userEmployeeDoc = projectile.getUser();
		ValueList subordinates = Employee.getUnitSubordinates(userEmployeeDoc, application);
		CollectionDocument jobs =(CollectionDocument) documents.get("Job");
		Vector allJobs = new Vector();

		// Explicit Job inputs take priority: they are filtered by jobQuery and, when projects are
		// known, kept only if their project link is in that collection.
		if (jobs != null) {
			jobs = jobs.filterDocuments(jobQuery);
			for (int i = 0; i < jobs.getDocumentCount(); i++) {

				Document job = jobs.getDocument(i);
				if (ChartUtils.isJobToBeAdded(userEmployeeDoc, job, subordinates,
						chartAccessLevel) &&
						(projectDocuments == null ||
						projectDocuments.getCollection().contains(new Value(job.documentLinkValue("Project"))))) {
					allJobs.addElement(job);
				}
			}
		} else if (projectDocuments != null) {
			// Without explicit jobs, one Job.Project equality per project is built and the
			// equalities are split into packages. Example: with a maximum of 3 and 7 projects, the
			// packages hold 3, 3 and 1; a single leftover is added as a bare expression.
			Vector queryPackages = new Vector();
			Vector actualQueryPackage = new Vector();

			for (int projectID = 0;
					projectID < projectDocuments.getDocumentCount();
					projectID++) {

				DocumentLink project = projectDocuments.getDocumentLink(projectID);

				// Add expression for job to "actualQueryPackage". If >maxPackageSize create new package
				actualQueryPackage.addElement(
					Query.exp("Job.Project", "=", new Value(project)));

				if (actualQueryPackage.size() == maxPackageSize) {
					QueryExpression[] expressions = new QueryExpression[maxPackageSize];

					for (int i = 0; i < maxPackageSize; i++) {
						expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
					}

					queryPackages.addElement(new QueryExpression(false, expressions));
					actualQueryPackage = new Vector();
				}
			}

			if (actualQueryPackage.size() != 0) {
				if (actualQueryPackage.size() == 1) {
					queryPackages.addElement(actualQueryPackage.elementAt(0));
				} else {
					QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

					for (int i = 0; i < actualQueryPackage.size(); i++) {
						expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
					}

					queryPackages.addElement(new QueryExpression(false, expressions));
				}
			}

			for (int i = 0; i < queryPackages.size(); i++) {
				Query q = new Query();
				q.setDocumentType("Job");

				// Each package query copies the special properties and conditions of jobQuery and
				// then adds its own group of projects.
				Iterator specialProperties = java.util.Collections.list(jobQuery.getSpecialPropertyNames()).iterator();
				while (specialProperties.hasNext()) {
					String name = (String) specialProperties.next();
					q.setSpecialProperty(name, jobQuery.getSpecialProperty(name));
				}
				for(int j=0;j<jobQuery.size();j++)
					q.add(jobQuery.get(j));
				q.add((QueryExpression)queryPackages.elementAt(i));

				jobs = application.performQuery(q);

				for (int j = 0; j < jobs.getDocumentCount(); j++) {
					Document job = jobs.getDocument(j);
					if (ChartUtils.isJobToBeAdded(userEmployeeDoc, job, subordinates,
							chartAccessLevel)) {
							allJobs.addElement(job);
					}
				}
			}


		} else {
			// With neither explicit jobs nor projects, jobQuery alone picks the jobs.
			jobs = application.performQuery(jobQuery);
			for (int i = 0; i < jobs.getDocumentCount(); i++) {
				Document job = jobs.getDocument(i);
				if (ChartUtils.isJobToBeAdded(userEmployeeDoc, job, subordinates,
						chartAccessLevel)) {
					allJobs.addElement(job);
				}
			}
		}

		// Now we have to sort the allJobs collection
		CollectionDocument sort =
			new CollectionDocumentImpl(application, "");

		// The jobs go through a CollectionDocument so the application's descriptive sorting orders
		// them, and allJobs is then refilled in that order.
		for (int i = 0; i < allJobs.size(); i++) {
			sort.addDocument((Document) allJobs.elementAt(i));
		}

		sort.sort(application.getDescriptiveSorting());

		allJobs.clear();

		for (int i = 0; i < sort.getDocumentCount(); i++) {
			allJobs.addElement(sort.getDocument(i));
		}


		// With a period, time trackings are fetched and grouped per job, and each job is evaluated
		// here; only trackings with a positive Time count.
		if (getTimeTrackings) {
			Query timeTrackingQuery = new Query();
			timeTrackingQuery.setDocumentType("TimeTracking");
			timeTrackingQuery.setSpecialProperty(
				"SQL_LoadAll",
				new Value(true));
			timeTrackingQuery.add(Query.exp("Time", ">", new Value(0.0)));

			if (parameters.collectionValue("Priority").size() != 0) {
				if (parameters.collectionValue("Priority").size() == 1) {
					timeTrackingQuery.add(
						Query.exp(
							"Job.Priority",
							"=",
							parameters.collectionValue("Priority").get(0)));
				} else {
					QueryExpression[] expressions =
						new QueryExpression[parameters.collectionValue("Priority").size()];
					for (int i = 0; i < parameters.collectionValue("Priority").size(); i++) {
						expressions[i] =
							Query.exp(
								"Job.Priority",
								"=",
								parameters.collectionValue("Priority").get(i));
					}
					timeTrackingQuery.add(new QueryExpression(false, expressions));
				}
			}

			if (documents.get("Employee") != null) {

				CollectionDocument allEmployees =
					(CollectionDocument) documents.get("Employee");

				if (allEmployees.getDocumentCount() == 1) {
					timeTrackingQuery.add(Query.exp("Job.Employee", "=", new Value(allEmployees.getDocumentLink(0))));
				}
				else {
					QueryExpression[] employees =
						new QueryExpression[allEmployees.getDocumentCount()];
					for (int i = 0; i < allEmployees.getDocumentCount(); i++) {
						employees[i] =
							Query.exp(
								"Job.Employee",
								"=",
								new Value(allEmployees.getDocumentLink(i)));
					}
					timeTrackingQuery.add(new QueryExpression(false, employees));
				}

				// The join ties each time tracking to its job, because the filters above refer to
				// Job fields.
				timeTrackingQuery.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
			} else if (parameters.collectionValue("Priority").size() != 0) {
				timeTrackingQuery.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
			}

			// The period ends at the End parameter or, without it, at the milestone-derived end.
			if (parameters.dateTimeValue("Start") != null) {
				timeTrackingQuery.add(Query.exp("TimeTracking.Date", ">=", parameters.getValue("Start")));
			}
			// The upper bound is the End parameter when given, otherwise the end derived from the
			// latest milestone.
			if (end != null) {
				timeTrackingQuery.add(Query.exp("TimeTracking.Date", "<=",
					parameters.dateTimeValue("End") != null ? parameters.getValue("End") : new Value(end)));
			}

            // Now get the tracked times by querying only for the necessary jobs

			Map timeTrackings =
				new HashMap();

			CollectionDocument parameterJobs =(CollectionDocument) documents.get("Job");

			Hashtable jobRows = new Hashtable();
			Hashtable jobDocuments = new Hashtable();

			// jobRows maps each job id to its 1-based position in the sorted list, and
			// jobDocuments maps it to the job document. Only jobs that passed all filters and the
			// access check are in them.
			for (int i = 0; i < allJobs.size(); i++) {
				Document job = (Document) allJobs.elementAt(i);
				jobRows.put(job.stringValue("Job"),new Integer(i + 1));
				jobDocuments.put(job.stringValue("Job"), job);
			}

			// We have a collection of jobs
			if(parameterJobs != null) {

				// Each explicit job that survived the filters gets its own tracking query with its
				// id added.
				for (int i = 0; i < parameterJobs.getDocumentCount(); i++) {

					String jobId = parameterJobs.getDocumentLink(i).getKey(0);

					Integer jobRow = (Integer) jobRows.get(jobId);
					if (jobRow != null) {
						Query q = new Query();
						q.setDocumentType("TimeTracking");
						q.setSpecialProperty(
							"SQL_LoadAll",
							new Value(true));
						q.add(Query.exp("Time", ">", new Value(0.0)));
						for(int j=0;j<timeTrackingQuery.size();j++){
							q.add(timeTrackingQuery.get(j));
						}
						q.add(Query.exp("TimeTracking.Job", "=",new Value(jobId)));

						CollectionDocument timeTrackingsCollection =
							application.performQuery(q);
						// Groups the found trackings by job id into timeTrackings.
						sortTimeTrackings(timeTrackings, timeTrackingsCollection);

						// Jobs with no trackings get a null entry; evaluateJob turns a null entry
						// into an empty collection, so such a job shows zero actual time.
						if (showJobsWithoutTrackedTime) {
								for (int jobIndex = 0;
										jobIndex < allJobs.size();
										jobIndex++) {
									Document jobDoc = (Document) allJobs.elementAt(jobIndex);
									String jobKey = jobDoc.stringValue("Job");
									if (! timeTrackings.containsKey(jobKey))
										timeTrackings.put(jobKey, null); // Our way to identify jobs without tracked time
								}
						}
						Document jobDoc = (Document) jobDocuments.get(jobId);
						if (ChartUtils.isJobToBeAdded(userEmployeeDoc, jobDoc, subordinates,
								chartAccessLevel)) {
									evaluateJob(jobDoc, timeTrackings, true, start, end,
												evaluatedJobs, processList, documentCache,
												consolidatedProjects, consolidatedProcesses,
												today, consolidatedTimes);
									// The map is cleared after each evaluated job, so the next job
									// starts without entries from earlier queries.
									timeTrackings = new HashMap();
						}
					}
				}
			} else if(projectDocuments != null) {
				// For known projects, trackings are joined to their jobs and fetched in packages
				// of Job.Project equalities built as in the job query above.
				timeTrackingQuery.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
				Vector queryPackages = new Vector();
				Vector actualQueryPackage = new Vector();

				for (int projectID = 0;
						projectID < projectDocuments.getDocumentCount();
						projectID++) {

					DocumentLink project = projectDocuments.getDocumentLink(projectID);

					// Add expression for job to "actualQueryPackage". If >maxPackageSize create new package
					actualQueryPackage.addElement(Query.exp("Job.Project", "=", new Value(project)));

					if (actualQueryPackage.size() == maxPackageSize) {
						QueryExpression[] expressions = new QueryExpression[maxPackageSize];

						for (int i = 0; i < maxPackageSize; i++) {
							expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
						}

						queryPackages.addElement(new QueryExpression(false, expressions));
						actualQueryPackage = new Vector();
					}
				}

				if (actualQueryPackage.size() != 0) {
					if (actualQueryPackage.size() == 1) {
						queryPackages.addElement(actualQueryPackage.elementAt(0));
					} else {
						QueryExpression[] expressions =
							new QueryExpression[actualQueryPackage.size()];

						for (int i = 0; i < actualQueryPackage.size(); i++) {
							expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
						}

						queryPackages.addElement(new QueryExpression(false, expressions));
					}
				}
				// Remembers the jobs evaluated from trackings, so the pass for jobs without
				// tracked time handles only the rest.
				Set jobWithTrackedTime = new HashSet();
				for (int i = 0; i < queryPackages.size(); i++) {
					Query q = new Query();
					q.setDocumentType("TimeTracking");
					q.setSpecialProperty(
						"SQL_LoadAll",
						new Value(true));
					q.add(Query.exp("Time", ">", new Value(0.0)));
					for(int j=0;j<timeTrackingQuery.size();j++) {
						q.add(timeTrackingQuery.get(j));
					}
					q.add((QueryExpression)queryPackages.elementAt(i));

					CollectionDocument timeTrackingsCollection =
						application.performQuery(q);
					sortTimeTrackings(timeTrackings, timeTrackingsCollection);

					// Every job id with trackings in this package is evaluated against its grouped
					// trackings.
					Iterator jobList = timeTrackings.keySet().iterator();
					while (jobList.hasNext()) {
						String jobKey = (String) jobList.next();

						Document jobDoc = (Document) jobDocuments.get(jobKey);
						if (ChartUtils.isJobToBeAdded(userEmployeeDoc, jobDoc, subordinates,
								chartAccessLevel)) {
							evaluateJob(jobDoc, timeTrackings, true, start, end,
										evaluatedJobs, processList,
										documentCache, consolidatedProjects,
										consolidatedProcesses,
										today, consolidatedTimes);
							jobWithTrackedTime.add(jobKey);
						}
					}
					// A fresh map per package keeps each package's trackings apart.
					timeTrackings = new Hashtable();
				}
				// Jobs without trackings are evaluated against an empty collection, giving them
				// zero actual time.
				if (showJobsWithoutTrackedTime) {
					// Now check for jobs without tracked time
					for(int jobIndex=0; jobIndex<allJobs.size(); jobIndex++) {
						Document jobDoc = (Document) allJobs.elementAt(jobIndex);
						String jobKey= jobDoc.stringValue("Job");
						if(! jobWithTrackedTime.contains(jobKey)) {
							timeTrackings.put(jobKey, new CollectionDocumentImpl(application));
							Document jobDoc2 = (Document)jobDocuments.get(jobKey);
							if (ChartUtils.isJobToBeAdded(userEmployeeDoc, jobDoc,
									subordinates, chartAccessLevel)) {
								evaluateJob(jobDoc2, timeTrackings, true, start, end,
										evaluatedJobs, processList, documentCache,
										consolidatedProjects, consolidatedProcesses,
										today, consolidatedTimes);
							}
						}
					}
				}
			} else {
				// Without explicit jobs or projects, the trackings are fetched in packages of Job
				// equalities, one per sorted job.
				Vector queryPackages = new Vector();
				Vector actualQueryPackage = new Vector();

				for (int jobID = 0;jobID < allJobs.size();jobID++) {

					Document job = (Document) allJobs.elementAt(jobID);

					// Add expression to "actualQueryPackage". If >maxPackageSize create new package
					actualQueryPackage.addElement(Query.exp("Job", "=", job.getValue("Job")));

					if (actualQueryPackage.size() == maxPackageSize) {
						QueryExpression[] expressions = new QueryExpression[maxPackageSize];

						for (int i = 0; i < maxPackageSize; i++) {
							expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
						}

						queryPackages.addElement(new QueryExpression(false, expressions));
						actualQueryPackage = new Vector();
					}

				}

				if (actualQueryPackage.size() != 0) {
					if (actualQueryPackage.size() == 1) {
						queryPackages.addElement(actualQueryPackage.elementAt(0));
					} else {
						QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

						for (int i = 0; i < actualQueryPackage.size(); i++) {
							expressions[i] = (QueryExpression)actualQueryPackage.elementAt(i);
						}

						queryPackages.addElement(new QueryExpression(false, expressions));
					}
				}

				Set jobWithTrackedTime = new HashSet();
				for (int i = 0; i < queryPackages.size(); i++) {
					Query q = new Query();
					q.setDocumentType("TimeTracking");
					q.setSpecialProperty(
						"SQL_LoadAll",
						new Value(true));
					q.add(Query.exp( "Time", ">", new Value(0.0)));
					// These queries skip timeTrackingQuery, so the date bounds are added directly
					// on Date.
					if (parameters.dateTimeValue("Start") != null) {
						q.add(Query.exp( "Date", ">=", parameters.getValue("Start")));
					}
					if (end != null) {
						q.add(Query.exp( "Date", "<=",
							parameters.dateTimeValue("End") != null ? parameters.getValue("End") : new Value(end)));
					}
					q.add((QueryExpression)queryPackages.elementAt(i));

					CollectionDocument timeTrackingsCollection =
						application.performQuery(q);
					sortTimeTrackings(timeTrackings, timeTrackingsCollection);

					// Jobs found in this package are ordered by their sorted position before
					// evaluation. Example: positions 4 and 2 are evaluated as 2 and then 4, so
					// rows follow the sorted job list.
					SortedMap sortedList = new TreeMap();
					Iterator jobList = timeTrackings.keySet().iterator();
					while (jobList.hasNext()) {
						String jobKey = (String) jobList.next();
						sortedList.put(jobRows.get(jobKey),jobDocuments.get(jobKey));
					}
					Collection values = sortedList.values();
					Iterator iterator = values.iterator();
					while (iterator.hasNext()) {
						Document job = (Document)  iterator.next();
						if (ChartUtils.isJobToBeAdded(userEmployeeDoc, job, subordinates,
								chartAccessLevel)) {
							evaluateJob(job, timeTrackings, true, start, end,
									evaluatedJobs, processList, documentCache,
									consolidatedProjects, consolidatedProcesses,
									today, consolidatedTimes);
						}
					}
					timeTrackings = new Hashtable();
				}
				// Jobs already evaluated from trackings are skipped by the evaluatedJobs check in
				// evaluateJob, so this pass adds only jobs that had no trackings.
				if (showJobsWithoutTrackedTime) {
					// Now check for jobs without tracked time
					for (int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++) {
						Document jobDoc = (Document) allJobs.elementAt(jobIndex);
						String jobKey = jobDoc.stringValue("Job");

						if(! jobWithTrackedTime.contains(jobKey)){
							Document jobDoc2 = (Document)jobDocuments.get(jobKey);
							if (ChartUtils.isJobToBeAdded(userEmployeeDoc, jobDoc,
									subordinates, chartAccessLevel)) {
								evaluateJob(jobDoc2, timeTrackings, true, start, end,
									evaluatedJobs, processList, documentCache,
									consolidatedProjects, consolidatedProcesses,
									today, consolidatedTimes);
							}
						}
					}
				}
			}
		}
		// Always the sorted, visible job list, whether or not the jobs were evaluated here.
		return allJobs;
	}

	/**
	 *  Sorts a collection of dereferenced time tracking documents.
	 *
	 * @param map Map to index by job documents
	 * @param tts Time trackings to be sorted
	 */
	private void sortTimeTrackings(Map map, CollectionDocument tts) {

		// Trackings are grouped by their Job value. Existing groups are extended, so calls on the
		// same map accumulate trackings.
		for(int i=0; i<tts.getDocumentCount() ; i++){
			Document tt = tts.getDocument(i);
			CollectionDocument ttsForJob = (CollectionDocument)map.get(tt.stringValue("Job"));
			if(ttsForJob == null) {
				ttsForJob = new CollectionDocumentImpl(application, "");
				map.put(tt.stringValue("Job"), ttsForJob);
			}
			ttsForJob.addDocument(tt);
		}
	}


	// ChartImplemetation

	@Override
	public void registerChart() {
		// Registers this class under the ProjectChart group with the PerformJobDelta key.
		ChartRegistry.registerChart(
			"ProjectChart",
			"PerformJobDelta",
			this.getClass());
	}


	/* (non-Javadoc)
	 * @see com.infodesire.v20.chart.Chart#getType()
	 */
	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		// The single sample is the template registered under the chart type; it is null if
		// createTemplate could not register one.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	// private implementations

	private CollectionDocument createList(
		ProcessList processList,
		Map documentCache,
		boolean jobDetail,
		DateTime today) {

		// The result holds either the job rows themselves or one new summed row per process.
		CollectionDocument result = new CollectionDocumentImpl(application);

		// Job rows come out in ProcessList order: by project and process, then by job caption and
		// insertion order.
		if (jobDetail) {

			// A row for each job

			Iterator p = processList.getRows().iterator();
			while (p.hasNext()) {
				ProcessData processData = (ProcessData)p.next();
				Iterator j = processData.getJobs().iterator();
				while (j.hasNext()) {

					JobData jobData = (JobData)j.next();
					Document jobRow = jobData.getRow();
					result.addDocument(jobRow);
				}
			}
		} else {

			// A row with complete sums for each process

			Iterator p = processList.getRows().iterator();
			while (p.hasNext()) {

				ProcessData processData = (ProcessData)p.next();

				Document sumRow = null;
				JobStatus processStatus = null;
				// The process's own estimate is the weighting base for PercentCompleted and State;
				// with no process it is 0, and both sums stay 0.
				double estimatedTimeForAllJobs = processData.getProcess() != null
					? processData.getProcess().getEstimatedTime() : 0;

				JobEndDeviationStatus processTimeDeviationState1 = null;
				JobEndDeviationStatus processTimeDeviationState2 = null;
				DateTime earliestJobEnd = null;
				DateTime plannedEnd = null;
				double deviationPercentage1 = 0;
				double deviationPercentage2 = 0;

				// Number of jobs merged after the first one; it drives the running averages of the
				// deviation percentages.
				int jobIndex = 0;

				Iterator j = processData.getJobs().iterator();
				while (j.hasNext()) {

					// Add the job data ...

					JobData jobData = (JobData)j.next();
					JobDocument job = (JobDocument)jobData.getJob();
					Document jobRow = jobData.getRow();

					// The first job's row is copied as the start. PercentCompleted and State are
					// reset because they are rebuilt as weighted sums, and Job is set to the job's
					// Process value.
					if (sumRow == null) {

						// Initialise row with first job

						sumRow = new DocumentImpl(jobRow);
						sumRow.setValue("PercentCompleted", 0.0);
						sumRow.setValue("State", 0.0);
						sumRow.setValue("Job", job.getDocument().getValue("Process"));
						jobIndex = 0;

					} else {

						// Add data from current job

						sumRow.setValue(
							"EstimatedTime",
							sumRow.doubleValue("EstimatedTime")
								+ jobRow.doubleValue("EstimatedTime"));

						// The summed fields are added job by job onto the copy of the first row.
						sumRow.setValue(
									"TotalEstimatedTime",
									sumRow.doubleValue("TotalEstimatedTime")
									+ jobRow.doubleValue("TotalEstimatedTime"));

						sumRow.setValue(
							"ActualTime",
							sumRow.doubleValue("ActualTime")
								+ jobRow.doubleValue("ActualTime"));

						if (showNormalisation)
							sumRow.setValue(
								"NormalizedTime",
								sumRow.doubleValue("NormalizedTime")
									+ jobRow.doubleValue("NormalizedTime"));

						sumRow.setValue(
							"Difference",
							sumRow.doubleValue("Difference")
								+ jobRow.doubleValue("Difference"));
						sumRow.setValue(
								"EstimatedRemainingEffort",
								sumRow.doubleValue("EstimatedRemainingEffort")
								+ jobRow.doubleValue("EstimatedRemainingEffort"));

						jobIndex++;
					}

					// Add  the employees ...

					de.norvovex.pmkernel.Process process = job.getProcess();

					// Jobs and Employees collect all jobs the process entity returns, not only the
					// jobs shown. A job already in the list by link is skipped, while the same
					// employee can appear more than once.
					EntityList jobList = process.getJobs();

					for (int partIndex = 0; partIndex < jobList.size(); partIndex++) {

						JobDocument partJob = (JobDocument) jobList.getEntity(partIndex);
						Document partJobDoc = partJob.getDocument();
						DocumentLink partJobLink = partJobDoc.createDocumentLink();

						ValueList partJobs = sumRow.collectionValue("Jobs");
						if (!partJobs.contains(Value.create(partJobLink))) {

							sumRow.collectionValue("Jobs").add(Value.create(partJobLink), (byte)1);
							sumRow.collectionValue("Employees").add(partJobDoc.getValue("Employee"));
						}
					}

					// Create new process status for this process

					if (processStatus == null)
						processStatus = job.getStatus(today.getTime());
					else
						processStatus =	JobStatus.add(processStatus, job.getStatus(today.getTime()));

					// Get deviation status of the job

					if(jobRow.hasValue("TimeDeviationState1")) {
						// The first job sets the deviation state, end date and percentage. Later
						// jobs are combined: states through add, end dates keeping the later one,
						// percentages as a running mean.
						if(processTimeDeviationState1 == null) {
							try {
								processTimeDeviationState1 = JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState1"));
								earliestJobEnd = jobRow.dateValue("PrognosedEarliestEnd");
								deviationPercentage1 = jobRow.doubleValue("TimeDeviationPercent1");
							} catch (ClassNotFoundException ex) {
								application.log(ex);
							}
						} else {
							try {
								processTimeDeviationState1 = JobEndDeviationStatus.add(processTimeDeviationState1, JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState1")) );
								DateTime earliestJobEndLocal = jobRow.dateValue("PrognosedEarliestEnd");
								if(earliestJobEnd.compare(earliestJobEndLocal) < 0) {
									earliestJobEnd = earliestJobEndLocal;
								}
								double dev1 =jobRow.doubleValue("TimeDeviationPercent1");

								// Running mean with jobIndex earlier jobs. Example: after two jobs
								// averaging 15, a third at 30 gives (15 × 2 + 30) / 3 = 25.
								deviationPercentage1 = deviationPercentage1 * jobIndex + dev1;
								deviationPercentage1 /= (jobIndex + 1);
							} catch (ClassNotFoundException ex) {
								application.log(ex);
							}
						}
						if(processTimeDeviationState2 == null) {
							try {
								processTimeDeviationState2 = JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState2"));
								plannedEnd = jobRow.dateValue("PrognosedPlannedEnd");
								deviationPercentage2 = jobRow.doubleValue("TimeDeviationPercent2");
							} catch (ClassNotFoundException ex) {
									application.log( ex);
							}
						} else {
							try {
								processTimeDeviationState2 = JobEndDeviationStatus.add(processTimeDeviationState2, JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState2")) );
								DateTime plannedJobEndLocal = jobRow.dateValue("PrognosedPlannedEnd");
								if(plannedEnd.compare(plannedJobEndLocal) < 0) {
									plannedEnd = plannedJobEndLocal;
								}
								double dev2 =jobRow.doubleValue("TimeDeviationPercent2");
								deviationPercentage2 = deviationPercentage2 * jobIndex + dev2;
								deviationPercentage2 /= (jobIndex + 1);
							} catch (ClassNotFoundException ex) {
									application.log( ex);
							}
						}
					}

					// Compute the percentages of the current job

					double estimatedTime = jobRow.doubleValue("EstimatedTime");
					// Each job counts by its share of the process estimate. Example: 10 hours of a
					// 40-hour process gives a weight of 0.25, so 80% complete adds 20 points.
					double weight = 0;
					if (estimatedTimeForAllJobs > 0)
						weight = estimatedTime / estimatedTimeForAllJobs;

					sumRow.setValue(
						"PercentCompleted",
						sumRow.doubleValue("PercentCompleted")
							+ weight * jobRow.doubleValue("PercentCompleted"));

					sumRow.setValue( "State",	sumRow.doubleValue("State")	+	 weight * jobRow.doubleValue("State"));
				}

				// Set the new status

				if (processStatus == null)
					processStatus = JobStatus.PLANNED;

				// If no job status was collected, the process is shown as planned.
				sumRow.setValue("Active", processStatus.toString(application));
				// Deviation values are written only when the copied row has the fields; a missing
				// state defaults to on time.
				if(sumRow.hasValue("TimeDeviationState1")) {
					if(processTimeDeviationState1==null){
						processTimeDeviationState1 = JobEndDeviationStatus.ON_TIME;
					}
					if(processTimeDeviationState2==null){
						processTimeDeviationState2 = JobEndDeviationStatus.ON_TIME;
					}
					sumRow.setValue("TimeDeviationState1", processTimeDeviationState1.toString(application));
					sumRow.setValue("TimeDeviationState2", processTimeDeviationState2.toString(application));
					sumRow.setValue("PrognosedEarliestEnd", earliestJobEnd);
					sumRow.setValue("PrognosedPlannedEnd", plannedEnd);
					sumRow.setValue("TimeDeviationPercent1", deviationPercentage1);
					sumRow.setValue("TimeDeviationPercent2", deviationPercentage2);
				}
				result.addDocument(sumRow);
			}
		}
		return result;
	}

	/**
	 * Calculates the percentage of progressed time for each employee
	 *
	 * @param reportData The report lines to which the percentage is to be added
	 */
	private void setEmployeeTimePercentages( CollectionDocument reportData) {

		// Calculate the complete progressed time for each employee

		Map employeeTrackedTimesMap = new HashMap();

		// First pass: ActualTime is summed per employee link over all rows. In process rows, the
		// employee is the one copied from the first job.
		for (int i = 0;
			i < reportData.getDocumentCount();
			i++) {

			Document lineDoc = reportData.getDocument(i);

			if (!lineDoc.getValue("Employee").isNull()) {

				DocumentLink empLink =
					lineDoc.documentLinkValue("Employee");

				double actualTime = lineDoc.doubleValue("ActualTime");

				Double sum = new Double(0);
				if (employeeTrackedTimesMap.containsKey(empLink))
					sum = (Double) employeeTrackedTimesMap.get(empLink);

				sum = new Double(sum.doubleValue() + actualTime);
				employeeTrackedTimesMap.put(empLink, sum);
			}
		}

		// Set percentage of progressed time to each line

		for (int i = 0;
			i < reportData.getDocumentCount();
			i++) {

			// Second pass: each row gets its actual time as a percentage of its employee's total.
			// Example: 6 of 24 hours gives 25. A total of 0 gives 0, and rows without an employee
			// get no value.
			Document lineDoc = reportData.getDocument(i);

			if (!lineDoc.getValue("Employee").isNull()) {

				DocumentLink empLink =
					lineDoc.documentLinkValue("Employee");

				double actualTime = lineDoc.doubleValue("ActualTime");

				Double sumDbl = new Double(0);
				if (employeeTrackedTimesMap.containsKey(empLink))
					sumDbl = (Double) employeeTrackedTimesMap.get(empLink);

				double sum = sumDbl.doubleValue();

				double percent = 0;
				if (sum != 0) {
					percent = actualTime / sum * 100;
				}
				lineDoc.setValue("PercentTimeEmployee", percent);
			}
		}
	}

	/**
	 *  All jobs of all processes of all projects in a list
	 *
	 */
	private class ProcessList {

		/**
		 * Sorted by project caption, project id, process caption and process id, so rows come out
		 * grouped by project and then process; the ids keep processes with the same caption apart.
		 */
		SortedMap rows = new TreeMap();

		public void addJob(
			Document project,
			de.norvovex.pmkernel.Process process,
			de.norvovex.pmkernel.Job job,
			Document row) {

			// A missing project or process contributes empty strings to the key, so its rows still
			// group together.
			String projectCaption = "";
			String projectId = "";

			if (project != null) {
				projectCaption = project.getCaption(false);
				projectId = project.stringValue("Project");
			}

			String processCaption = "";
			String processId = "";
			if (process != null) {
				processCaption = process.getCaption(false);
				processId = process.getId();
				if (processId == null)
					processId = "";
			}

			Comparable key = new SimpleCompoundComparable(
					projectCaption,
					projectId,
					processCaption,
					processId);

			// One ProcessData per key, created with the process of the first job filed under it.
			ProcessData processData = (ProcessData) rows.get(key);
			if (processData == null) {
				processData = new ProcessData(process);
				rows.put(key, processData);
			}

			processData.add(new JobData(job, row));
		}

		public Collection getRows() {

			return rows.values();
		}
	}

	/**
	 *  Job and its computed row data.
	 */
	private class JobData {

		private de.norvovex.pmkernel.Job job;

		private Document row;

		public JobData(de.norvovex.pmkernel.Job job, Document row) {

			this.job = job;
			this.row = row;
		}

		public Document getRow() {

			return row;
		}
		public de.norvovex.pmkernel.Job getJob() {

			return job;
		}
	}

	/**
	 *  Process and its jobs of a project in a list
	 */
	private class ProcessData {

		private de.norvovex.pmkernel.Process process;

		/**
		 * Keyed by job caption plus the count of jobs at insertion. Equal captions therefore never
		 * overwrite each other; for example two jobs with the same caption get counts 0 and 1 and
		 * keep their insertion order.
		 */
		private SortedMap jobs = new TreeMap();

		public ProcessData(de.norvovex.pmkernel.Process process) {

			this.process = process;
		}

		public void add(JobData jobData) {

			Comparable key = new SimpleCompoundComparable(
					jobData.getJob().getCaption(false),
					new Integer(jobs.size()));
			jobs.put(key, jobData);

		}

		public Collection getJobs() {

			return jobs.values();
		}

		public de.norvovex.pmkernel.Process getProcess() {

			return process;
		}
	}
	
	@Override
	public boolean isDesigneableReport(){
		return true;
	}
}
