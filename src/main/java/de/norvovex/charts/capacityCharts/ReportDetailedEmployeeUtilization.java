package de.norvovex.charts.capacityCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Hashtable;

/**
 * visualizes the periodical pricing of multiple projects or employees including
 * details on jobs of particular employees
 * 
 * 
 */
public class ReportDetailedEmployeeUtilization extends AbstractReportBasedChart {

    /**
     * streams used as prototypes for the report to be built (input and output)
     * in RENDER operations
     */
    private static final String partDocumentType = "ReportDetailedUtilization";
    /**
     * Document type of the expanded line stream given to StandardReport; partDocumentType holds
     * the per-period fields whose format the user designs.
     */
    private static final String chartDocumentType = "ReportDetailedUtilizationLine";

    /**
     * default constructor
     */
    public ReportDetailedEmployeeUtilization() {
	super();
    }

    /**
     * creates a new detailed employee utilization report bound to an
     * application
     * 
     * @param application
     *            the application this chart is bound to
     */
    public ReportDetailedEmployeeUtilization(Application application) {
	super(application, partDocumentType);
	createTemplate();
    }

    /**
     * Adds the part template only when the application has none yet. PeriodName must stay the
     * first field, because createReportDocument writes the period caption into field 0 of each
     * period block.
     */
    public void createTemplate() {

	if (application.getTemplate(partDocumentType) == null) {

	    DocumentHelper dh = new DocumentHelper();

	    dh.put("DocumentType=" + partDocumentType);
	    dh.put("FieldName=PeriodName IsKey=0 Type=STRING Descriptive=0 Visible=0");

	    dh.put("FieldName=Hours1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
	    dh.put("FieldName=Salary IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	    dh.put("FieldName=ExternalPrice IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	    dh.put("FieldName=InternalWorkCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
	    dh.put("FieldName=ExternalWorkCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

	    Document template = dh.getDocument(application);
	    application.getCurrentDatastore().getTemplateContainer()
		    .add(createChartTemplate(template));
	}
    }

    /**
     * Builds the line stream and generates the report. Returns false only when no line was
     * produced; generation errors are recorded on the result with valid set to false, and the
     * method still returns true.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

	ComputationCache computationCache = ComputationCache
		.getInstance(application);

	// process parameters
	String period = parameters.stringValue("Period");
	DateTime begin = null;
	// Start and End stay null when unset and are passed through unchanged to
	// PeriodicEmployeeCapacity.
	if (!parameters.getValue("Start").isNull())
	    begin = parameters.dateValue("Start");
	DateTime end = null;
	if (!parameters.getValue("End").isNull())
	    end = parameters.dateValue("End");

	boolean topProjectsOnly = false;
	if (parameters.hasValue("TopProjectsOnly"))
	    topProjectsOnly = parameters.booleanValue("TopProjectsOnly");

	ValueList inputData = parameters.collectionValue("Inputdata");

	ValueList relevantProjectActivities = null;
	if (parameters.hasValue("RelevantProjectActivities"))
	    relevantProjectActivities = parameters
		    .collectionValue("RelevantProjectActivities");

	// The default states are the same seven that fillReportDocuments accepts per project, so the
	// two lists must be changed together.
	if (relevantProjectActivities == null
		|| relevantProjectActivities.size() == 0) {

	    relevantProjectActivities = new ValueListImpl(application);
	    relevantProjectActivities.add(new Value(ProjectActivity.PASSIVE
		    .toString()));
	    relevantProjectActivities.add(new Value(
		    ProjectActivity.BEING_PLANNED.toString()));
	    relevantProjectActivities.add(new Value(
		    ProjectActivity.RESOURCE_CLEARANCE.toString()));
	    relevantProjectActivities.add(new Value(ProjectActivity.ACTIVE
		    .toString()));
	    relevantProjectActivities.add(new Value(ProjectActivity.OPEN
		    .toString()));
	    relevantProjectActivities.add(new Value(ProjectActivity.ADVANCE
		    .toString()));
	    relevantProjectActivities.add(new Value(
		    ProjectActivity.COMMISSIONED.toString()));
	}

	// separate units and employees
	ValueList units = null;
	// Only values of type 8 are read as links, and only Unit links are kept. Units narrow only the
	// fallback query; they are ignored once employees were selected explicitly.
	if (inputData != null) {
	    for (int i = 0; i < inputData.size(); i++) {
		Value value = inputData.get(i);
		if (value.getType() == 8
			&& value.documentLinkValue().getType()
				.equals("Unit")) {
		    if (units == null)
			units = new ValueListImpl(application);
		    units.add(value, (byte) 1);
		}
	    }
	}

	CollectionDocument employees = null;
	// Selected employees are loaded without access control. Inactive, unreadable or missing ones
	// are skipped silently. If all of them are skipped, employees is non-null but empty, so the
	// fallback query is not run and the result is "No data found".
	if (inputData != null) {
	    for (int i = 0; i < inputData.size(); i++) {
		Value value = inputData.get(i);
		if (value.getType() == 8
			&& value.documentLinkValue().getType()
				.equals("Employee")) {
		    if (employees == null) {
			employees = new CollectionDocumentImpl(application);
			employees.sort(new DescriptiveSorting(application));
		    }
		    try {
			DocumentLink link = value.documentLinkValue();
			link.setAccessControl(false);
			Document employeeDoc = application.getDocument(link);
			if (employeeDoc.booleanValue("Active"))
			    employees.addDocument(employeeDoc, (byte) 1);
		    } catch (AccessException e) {
			// user not allowed to see this particular employee, so
			// simply ignore
		    } catch (DatastoreException e) {
			// employee not found or any exception, so simply ignore
		    }
		}
	    }
	}

	// Runs only when the input held no Employee link at all.
	if (employees == null) {

	    // if there has not been selected a collection of employees
	    // simply get all active ones

	    Query q = new Query();
	    q.setDocumentType("Employee");
	    q.add(Query.exp("Active", "=", new Value(true)));

	    if (units != null) {
		if (units.size() == 1)
		    q.add(Query.exp("Unit", "contains", units.get(0)));
		else {
		    int unitCount = units.size();
		    QueryExpression[] exp = new QueryExpression[unitCount];
		    for (int i = 0; i < unitCount; i++)
			exp[i] = Query.exp("Unit", "contains", units.get(i));

		    q.add(new QueryExpression(false, exp));
		}
	    }

	    q.setSpecialProperty("SQL_LoadAll", new Value(true));
	    q.setSorting(new DescriptiveSorting(application));
	    employees = new CollectionDocumentImpl(application);
	    CollectionDocument temp = application.performQuery(q);
	    for (int i = 0; i < temp.getDocumentCount(); i++)
		employees.addDocument(temp.getDocument(i), (byte) 1);
	}

	CollectionDocument reportData = fillReportDocuments(employees, period,
		begin, end, topProjectsOnly, relevantProjectActivities,
		computationCache);

	// number of fixed head columns (Employee, Project, Job) preceding the
	// period columns
	int offset = 3;

	// copy format from the 'view part' stream of the user
	ReportDefinition reportPartDefinition = getReportDefinition(
		partDocumentType, parameters);

	int reportPartSize = reportPartDefinition.size();
	BasicReportDefinition reportDefinition = null;

	// Must precede getDocument(0) below, which needs at least one line.
	if (reportData.getDocumentCount() == 0) {
	    result.setErrorMessage(new LocalizedString("System", "No data found"));
	    return false;
	}

	// adapt template and basic report definition
	Document line = reportData.getDocument(0);

	// use template of line stream or create one
	DocumentTemplate template = line.getTemplate();
	// The first line's template is used for every line. All lines come from createReportDocument
	// with the same period count, so they share one field layout.
	if (template == null) {
	    template = createChartTemplate(line);
	}

	// create new report definition giving the template of the line stream
	reportDefinition = new StandardReport(application, chartDocumentType,
		template);
	reportDefinition.setTemplate(template);

	// now copy user input parameter from part stream
	String lastPeriodName = "";
	// Each period block starts with its PeriodName field, so lastPeriodName holds the caption of
	// the period whose columns follow. For example, PeriodName_0, Hours1_0, Salary_0 gives
	// captions like "<period 0 name> Hours1".
	for (int fieldIndex = 0; fieldIndex < template.size(); fieldIndex++) {
	    String fieldName = template.getName(fieldIndex);
	    if (fieldName.startsWith("PeriodName"))
		lastPeriodName = line.stringValue(fieldIndex);

	    // The first offset fields (Employee, Project, Job) keep default formatting. Every later
	    // field is hidden unless a part column's field name is a prefix of it.
	    if (fieldIndex >= offset) {
		ReportColumn rcLine = reportDefinition.get(fieldIndex);
		rcLine.setVisible(false);
		for (int columnIndex = 0; columnIndex < reportPartSize; columnIndex++) {
		    ReportColumn rcPart = reportPartDefinition.get(columnIndex);
		    String rcField = rcPart.fieldName(false);
		    // This is a prefix match, so several part columns can match one field; the last match
		    // wins.
		    if (fieldName.startsWith(rcField)) {

			// copy relevant properties of field definition into
			// rc
			rcLine.setVisible(rcPart.isVisible());
			rcLine.setAggreagate(rcPart.getAggregate());
			rcLine.setColumnWidth(rcPart.getColumnWidth());
			rcLine.setNumberFormat(rcPart.getNumberFormat());
			rcLine.setValueBasedFormats(rcPart
				.getValueBasedFormats());

			// strip the "_<period index>" suffix
			String fieldCaption = fieldName.substring(0,
				fieldName.lastIndexOf('_'));
			String rcCaption = rcPart.getCaption();
			if (rcCaption != null) {
			    rcLine.setCaption(lastPeriodName + " " + rcCaption);
			} else {
			    rcLine.setCaption(lastPeriodName + " "
				    + application.getCaption("Document",
					    fieldCaption));
			}
		    }
		}
	    }
	}

	OutputFormat format = OutputFormat.DEFAULT;

	// output format may explicitly be requested

	try {
	    // An unknown Display name is logged, and DEFAULT is used.
	    if (!parameters.getValue("Display").isNull())
		format = OutputFormat.forName(parameters.stringValue("Display"));
	} catch (ClassNotFoundException ex) {
	    application.log(ex);
	    format = OutputFormat.DEFAULT;
	}

	String[] fileNames = application.getDownloadableDirectories(
		"./charts", "$charts", true);
	String outputDirectory = fileNames[0];
	String urlBase = null;
	if (application instanceof ServletApplication)
	    urlBase = (((ServletApplication) application).getServletURL());
	else
	    urlBase = "" + application.getSystemProperty("ApplicationURL");

	try {
	    Report report = Report.createReport(reportDefinition, reportData,
		    format, urlBase, parameters);

	    TokenStream parameterInfo = new TokenStream();
	    ChartUtils.createDefaultParameterInfo(this).format(application,
		    parameterInfo);

	    // The designed footer is flushed after the default parameter info, so the final footer
	    // shows the parameter info first and the designed footer below it.
	    Block reportFooter = report.getReportFooter();
	    if (reportFooter != null) {
		reportFooter.evaluate(null).flush(parameterInfo);
	    }

	    report.setReportFooter(parameterInfo);
	    result.addFiles(report.generate(outputDirectory));

	} catch (ParseException ex) {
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

	return true;
    }

    /**
     * fills the different lines of the line stream. Each line reflects one
     * particular employee working on one particular job of a project, or the
     * absences of one employee
     * 
     * @param employees
     *            list of the particular EMPLOYEE documents to be analyzed
     * @param period
     *            the requested period (@see CapacityChart )
     * @param begin
     *            point of time
     * @param end
     *            point of time
     * @param topProjectsOnly
     *            only top projects are considered
     * @param relevantProjectActivities
     *            states of the projects to be considered
     * @param computationCache
     *            the cached results of all computations within the application
     *            scope
     * @return the filled line stream
     */
    protected CollectionDocument fillReportDocuments(
	    CollectionDocument employees, String period, DateTime begin,
	    DateTime end, boolean topProjectsOnly,
	    ValueList relevantProjectActivities, ComputationCache computationCache) {

	CollectionDocument reportDocuments = new CollectionDocumentImpl(
		application);

	// Produces one line per job with capacity for each relevant project, plus one absence line
	// when any period has absence. An employee whose capacity data is not found is passed to
	// handleException and yields no further lines.
	int periodConstant = CapacityChart.periodString2Constant(period);
	int periodFactor = CapacityChart.periodString2Factor(period);
	for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {

	    // get document of Employee
	    Document employeeDoc = employees.getDocument(empIndex);

	    // get resulting list of capacities along project and jobs
	    PeriodicEmployeeCapacity result = null;
	    try {
		result = new PeriodicEmployeeCapacity(employeeDoc, begin, end,
			periodConstant, periodFactor, relevantProjectActivities,
			computationCache);

		// get relevant projects
		ValueList projects = result.getProjects(!topProjectsOnly);

		// for all projects
		for (int projectIndex = 0; projectIndex < projects.size(); projectIndex++) {
		    DocumentLink projectLink = projects.get(projectIndex)
			    .documentLinkValue();
		    // Projects are loaded without access control. Unreadable or missing ones are passed to
		    // handleException and skipped.
		    projectLink.setAccessControl(false);
		    Document projectDoc = null;
		    try {
			projectDoc = application.getDocument(projectLink);
		    } catch (AccessException ex) {
			application.handleException(ex);
		    } catch (DataNotFoundException ex) {
			application.handleException(ex);
		    }

		    if (projectDoc != null
			    && !projectDoc.getValue("Active").isNull()) {

			// project has ok status?
			String active = projectDoc.stringValue("Active");
			// Must accept the same states as the default list in evaluate.
			if (active.equals(ProjectActivity.ACTIVE.toString())
				|| active.equals(ProjectActivity.PASSIVE
					.toString())
				|| active.equals(ProjectActivity.OPEN.toString())
				|| active.equals(ProjectActivity.BEING_PLANNED
					.toString())
				|| active.equals(ProjectActivity.RESOURCE_CLEARANCE
					.toString())
				|| active.equals(ProjectActivity.ADVANCE
					.toString())
				|| active.equals(ProjectActivity.COMMISSIONED
					.toString())) {

			    CollectionDocument joblines = fillJobLines(
				    employeeDoc, projectDoc, result, period,
				    topProjectsOnly);
			    if (joblines != null)
				reportDocuments.add(joblines, true);
			}
		    }
		}

		// handle absences
		double[] absenceCapacities = result.getAbsenceCapacity(false);
		boolean absenceFound = false;
		// The absence line is added only when at least one period has a nonzero absence value.
		for (int capaIndex = 0; capaIndex < absenceCapacities.length; capaIndex++) {
		    double factor = absenceCapacities[capaIndex];
		    if (factor != 0)
			absenceFound = true;
		}
		if (absenceFound) {
		    reportDocuments.addDocument(fillAbsenceLine(employeeDoc,
			    result, period));
		}
	    } catch (DataNotFoundException e) {
		application.handleException(e);
	    }
	}

	return reportDocuments;
    }

    /**
     * fills all lines for the given employee and project and each splits
     * details over different Jobs
     * 
     * @param employeeDoc
     *            the EMPLOYEE currently considered
     * @param projectDoc
     *            the PROJECT currently considered
     * @param result
     *            the current resulting list of capacities
     * @param period
     *            the periodicity currently used
     * @param topProjectsOnly
     *            only top projects are considered
     * @return the current stream of line documents filled with data given for
     *         the current project / employee pair
     */
    protected CollectionDocument fillJobLines(Document employeeDoc,
	    Document projectDoc, PeriodicEmployeeCapacity result, String period,
	    boolean topProjectsOnly) {

	// get capacities for the employee and the given project
	DocumentLink projectLink = projectDoc.createDocumentLink();
	// An all-zero project returns an empty collection, never null.
	double[] projectCapacities = result.getCapacity(projectLink,
		topProjectsOnly, false);

	// create empty collection of job lines

	CollectionDocument jobLines = new CollectionDocumentImpl(application);

	// having no data?
	boolean capacityUsed = false;
	for (int capaIndex = 0; capaIndex < projectCapacities.length; capaIndex++) {
	    double factor = projectCapacities[capaIndex];
	    if (factor != 0)
		capacityUsed = true;
	}

	Document lineDoc = createReportDocument(result, period);
	if (!capacityUsed) {
	    return jobLines;
	}

	int periodCount = result.periodCount();

	// fill sub document for jobs
	ComputationCache recalculateCache = projectile.getComputationCache();
	Project projectUtil = new Project(projectDoc);
	CollectionDocument jobs = projectUtil.getJobs(topProjectsOnly, false);
	// Job capacities are keyed by job link. A job with no entry gets no line.
	Hashtable capacities = result.getJobCapacities();

	double[] capacity = new double[periodCount];

	for (int i = 0; i < jobs.getDocumentCount(); i++) {
	    DocumentLink jobLink = jobs.getDocumentLink(i);

	    double hourlyPriceExternal = 0;
	    jobLink.setAccessControl(false);
	    Document jobDoc = null;
	    Job jobUtil = null;
	    try {
		jobDoc = application.getDocument(jobLink);
		if (jobDoc != null) {
		    jobUtil = new Job(jobDoc);
		    // The external price is taken once per job, while the internal salary is taken per
		    // period at its start date, so salary changes inside a period are not reflected.
		    hourlyPriceExternal = jobUtil.getHourlyPriceExternal(
			    recalculateCache, false);
		}
	    } catch (AccessException ex) {
		// ignore
	    } catch (DatastoreException ex) {
		// ignore
	    }

	    // capacities of this job per period
	    double[] jobCapacity = (double[]) capacities.get(jobLink);

	    lineDoc = createReportDocument(result, period);
	    lineDoc.setValue("Employee", employeeDoc.createDocumentLink());
	    lineDoc.setValue("Project", projectDoc.createDocumentLink());
	    lineDoc.setValue("Job", jobLink);

	    if (jobCapacity != null) {

		for (int p = 0; p < periodCount; p++) {

		    TimePeriod timePeriod = result.getPeriodInterval(p);
		    DateTime periodBegin = timePeriod.getStart();

		    double hourlyPriceInternal = 0;
		    if (jobUtil != null) {

			// get hourly salary at begin of period
			try {
			    hourlyPriceInternal = JobPricing
				    .getHourlySalary(application, jobDoc,
					    periodBegin, recalculateCache, true)
				    .doubleValue();
			} catch (DatastoreException e) {
			    // A failed salary lookup is logged and leaves the salary at 0 for that period
			    // only.
			    application.log(e);
			}
		    }

		    double hours = jobCapacity[p];

		    // output into line document
		    lineDoc.setValue("Hours1_" + p, hours);
		    lineDoc.setValue("Salary_" + p, hourlyPriceInternal);
		    // Costs are hours times the hourly rate. For example, 8 hours at 50 gives 400.
		    lineDoc.setValue("InternalWorkCost_" + p, hours
			    * hourlyPriceInternal);
		    lineDoc.setValue("ExternalPrice_" + p, hourlyPriceExternal);
		    lineDoc.setValue("ExternalWorkCost_" + p, hours
			    * hourlyPriceExternal);
		}
		jobLines.addDocument(lineDoc);
	    }
	}

	return jobLines;
    }

    /**
     * Absence line: only Employee and Hours1_<index> are filled. Project and Job stay empty. The
     * link caption gets ": " plus the Absences caption so the line can be told apart from job
     * lines.
     */
    protected Document fillAbsenceLine(Document employeeDoc,
	    PeriodicEmployeeCapacity result, String period) {

	Document lineDoc = createReportDocument(result, period);
	int periodCount = result.periodCount();
	projectile.getComputationCache();
	double[] capacity = result.getAbsenceCapacity(false);
	lineDoc = createReportDocument(result, period);
	DocumentLink link = employeeDoc.createDocumentLink();
	String caption = application.getCaption(link, false);
	link.setCaption(caption + ": "
		+ application.getCaption("Chart", "Absences"));

	lineDoc.setValue("Employee", link);

	for (int p = 0; p < periodCount; p++) {

	    double hours = capacity[p];
	    lineDoc.setValue("Hours1_" + p, hours);
	}
	return lineDoc;
    }

    /**
     * create line doc data structure used for this report
     * 
     * @param result
     *            the given result for which the document is built
     * @return the constructed line document
     */
    protected Document createReportDocument(PeriodicEmployeeCapacity result,
	    String period) {

	// copy format from the 'view part' stream of the user
	Document linePart = application.create(partDocumentType);

	ReportDefinition reportDefinition = getReportDefinition(partDocumentType,
		parameters());

	int periodCount = result.periodCount();

	// use template of line stream or create one
	DocumentTemplate template = linePart.getTemplate();
	if (template == null) {
	    template = createChartTemplate(linePart);
	}
	reportDefinition.setTemplate(template);

	Document lineDoc = new DocumentImpl(application);
	lineDoc.setDatastore(linePart.getDatastore());

	// copy head fields
	lineDoc.addValue("Employee", new Value((byte) 8),
		false);
	lineDoc.setProperty("Employee", "AllowedDocumentType", new Value(
		"Employee"));
	lineDoc.addValue("Project", new Value((byte) 8), false);
	lineDoc.setProperty("Project", "AllowedDocumentType", new Value(
		"Project"));
	lineDoc.addValue("Job", new Value((byte) 8), false);
	lineDoc.setProperty("Job", "AllowedDocumentType", new Value("Job"));

	// copy format of stream lines
	for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {

	    // get period statement
	    String periodName = "";
	    TimePeriod interval = result.getPeriodInterval(periodIndex);
	    DateTime start = interval.getStart();
	    DateTime endd = interval.getEnd();
	    periodName = CapacityChart.getPeriodStatement(period, start, endd);

	    // one column per part field and period
	    for (int docIndex = 0; docIndex < linePart.size(); docIndex++) {
		String name = linePart.getName(docIndex);
		String columnName = name + "_" + periodIndex;
		byte type = linePart.getType(docIndex);
		lineDoc.addValue(columnName, new Value(type), false);

		if (docIndex == 0)
		    lineDoc.setValue(columnName, periodName);

		// Copies SubType so DURATION and MONEY formatting carries over to each period column.
		Value subType = linePart.getProperty(name, "SubType");
		if (subType != null)
		    lineDoc.setProperty(columnName, "SubType", subType);
	    }
	}

	return lineDoc;
    }

    @Override
    public void registerChart() {
	ChartRegistry.registerChart("CapacityChart",
		"PerformReportDetailedUtilization",
		((Object) this).getClass());
    }

    public byte getType() {
	return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {

	// Only the part template is offered as a sample, so users design the per-period columns, not
	// the expanded line layout.
	DocumentTemplate[] samples = new DocumentTemplate[1];
	samples[0] = application
		.getTemplate(partDocumentType);
	return samples;
    }

    @Override
    public boolean isDesigneableReport() {
	return true;
    }
}
