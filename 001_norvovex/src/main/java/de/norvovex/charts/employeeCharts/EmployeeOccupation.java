/*
 * Builds an employee occupation chart as a compound report: summary rows that add up tracked hours
 * per job or per process, plus detail rows for single time-tracking entries or their periods. The
 * constructors read customization flags and then register three row templates whose fields depend
 * on those flags. evaluate takes one of two paths. If the input holds any selection or a date
 * bound, it loads consolidated project and process data, narrows projects and jobs with queries
 * built from the selections, and streams matching time trackings through TTIterator into
 * ResultData's sorted maps. Otherwise fillReportDocumentsSumOnly folds job documents straight into
 * summary rows.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.consolidation.employeeCaptions.ConsolidatorEMPCAP;
import de.norvovex.pmkernel.consolidation.jobCaptions.ConsolidatorJOBCAP;
import de.norvovex.pmkernel.consolidation.processes.ConsolidatorPROC;
import de.norvovex.pmkernel.consolidation.processes.ResultPROC;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.IOException;
import java.sql.SQLException;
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
 * State is per instance: the constructors and setPerformingSource set the flags below, and every
 * query builder and row filler in the class reads them, so they must be settled before evaluate
 * runs.
 */
public class EmployeeOccupation extends AbstractReportBasedChart {
    /**
     * True only when the Projectile customization exists and has its Unit flag set; it decides
     * whether the two summary templates get a Unit link field.
     */
    protected boolean useUnit;
    /**
     * Starts false and is turned on only by setPerformingSource. When true, the job, project and
     * time-tracking queries built here run with access control off, and the sum-only path drops
     * jobs whose employee has an access value below 2.
     */
    private boolean accessByEmployee = false;

    private boolean showInternalNoteField = false;
    private boolean showLocation = false;

    /**
     * Set to true only by the protected constructor. TTIterator then writes one detail row per
     * time period of an entry instead of one row per entry.
     */
    protected boolean showTimePeriods = false;
    /**
     * The cap on how many project expressions createProcessList puts into one job query, taken
     * from the Projectile setting for the maximum number of query expressions.
     */
    protected int maxPackageSize;
    /**
     * Prefix for the three row document types, giving "EmployeeOccupationSumJob",
     * "EmployeeOccupationSumProcess" and "EmployeeOccupationSingle"; the same string is the key
     * removed from application data after a sum-only run.
     */
    private static final String chartDocumentType = "EmployeeOccupation";
    /**
     * When true, each link field in the templates gets a matching string caption field, and the
     * row fillers write captions read with access control switched off.
     */
    protected boolean showCaptionFields = false;

    /**
     * Static cache for the consolidator Manager class, shared by all instances; evaluate fills it
     * through loadClass on first use and reuses it on later runs.
     */
    static Class managerClass;

    /**
     * Leaves every flag at its default and reads no customization; no templates are registered by
     * this constructor.
     */
    public EmployeeOccupation() {
    }

    /**
     * The flags must be read before createTemplate runs, because the template fields depend on
     * useUnit, showCaptionFields, showLocation and showInternalNoteField.
     */
    public EmployeeOccupation(Application application) {
        super(application, chartDocumentType);

        // The Projectile object is kept in application data under the key "Projectile"; it
        // supplies the query-size limit and the named customization documents.
        Projectile projectile = (Projectile)application.getData("Projectile");
        maxPackageSize = projectile.getMaxQueryExpressions();

        Document doc = projectile.getCustomization("Projectile");
        // Both branches assign, so a missing customization document or a missing Unit value gives
        // false.
        if (doc != null && doc.hasValue("Unit") && doc.booleanValue("Unit"))
            useUnit = true;
        else
            useUnit = false;


        // This flag can only be switched on here; when the value is absent or false it keeps its
        // default of false.
        if (doc != null && doc.hasValue("ShowCaptionFieldsInReportCharts") && doc.booleanValue("ShowCaptionFieldsInReportCharts"))
            showCaptionFields = true;

        Document customization = projectile.getCustomization("TimeTracker");

        // The two TimeTracker flags change only when their values are present, so absent entries
        // keep the false defaults and their detail fields stay out of the Single template.
        if (customization.hasValue("ShowInternalNoteField"))
            showInternalNoteField = customization.booleanValue("ShowInternalNoteField");

        if (customization.hasValue("LocationOnTimeEntries"))
            showLocation = customization.booleanValue("LocationOnTimeEntries");

        // Runs last because every field list below reads the flags set above.
        createTemplate();

    }

    /**
     * Used by subclasses with another chart name. It matches the public constructor except that
     * showCaptionFields is not read (so it stays false) and showTimePeriods is forced on.
     */
    protected EmployeeOccupation(Application application, String chartName) {
        super(application, chartName);
        Projectile projectile = (Projectile)application.getData("Projectile");
        maxPackageSize = projectile.getMaxQueryExpressions();
        Document doc = projectile.getCustomization("Projectile");
        if (doc != null && doc.hasValue("Unit") && doc.booleanValue("Unit"))
            useUnit = true;
        else
            useUnit = false;

        Document customization = projectile.getCustomization("TimeTracker");

        if (customization.hasValue("ShowInternalNoteField"))
            showInternalNoteField = customization.booleanValue("ShowInternalNoteField");

        if (customization.hasValue("LocationOnTimeEntries"))
            showLocation = customization.booleanValue("LocationOnTimeEntries");

        // With this set, TTIterator writes detail rows per period of a time tracking, each with
        // its own hours, note and optional location.
        showTimePeriods = true;
        createTemplate();
    }

    /**
     * Builds the three row templates from DocumentHelper field specs, binds each one to the
     * template datastore and stores it under its document type name. These names match the types
     * evaluate, fillReportDocumentsSumOnly, ResultData and createReportSamples pass to
     * application.create. Each template has its own try block, so a duplicate field in one is
     * logged and the others are still built.
     */
    private void createTemplate() {
        Document template = application.getTemplate("EmployeeOccupationSumJob");
        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=EmployeeOccupationSumJob");

            // TopProject and Project are plain links; the row fillers set TopProject to the root
            // of the project's parent chain.
            dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0");

            // Job is the only field marked Descriptive=1 in the summary templates. In process mode
            // the same field holds a link to the process rather than to a job.
            dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=1");
            if (showCaptionFields)
                dh.put("FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=OccupationCaption IsKey=0 Type=STRING Descriptive=0");

            // Time, Time[Pd] and PlannedTime are running sums. The Planned* and Actual* dates are
            // widened to a minimum begin and a maximum end as rows are merged, and JobClosed keeps
            // the latest closing date.
            dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=PlannedBegin IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            // Time[Pd] holds Time divided by the employee's calendar working hours per day,
            // rounded for display to two decimals by Precision=2.
            dh.put("FieldName=Time[Pd] IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=ActualBegin IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=ActualEnd IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=JobClosed IsKey=0 Type=DATE Descriptive=0");

            // The row fillers check hasValue("Unit") before writing it, so rows built without this
            // field are never touched.
            if (useUnit)
                dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0");

            // The built template replaces the one read above; registering it in the template
            // datastore makes later create calls use these fields.
            template = dh.getDocument(application);
            template.setDatastore(application.getCurrentDatastore()
            .getTemplateDatastore().getDatastore());
            application.getCurrentDatastore().getTemplateDatastore().put(
                "EmployeeOccupationSumJob", template);
        }
        catch (DuplicateValueException dve) {
            // A duplicate field definition is only logged. The template for this type is then not
            // replaced, and processing moves on to the next template.
            application.log(dve);
        }

        // Same layout as the job template, except that employees are a collection (Employees)
        // because one process row gathers several jobs and their employees.
        template = application.getTemplate("EmployeeOccupationSumProcess");
        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=EmployeeOccupationSumProcess");

            dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=1");
            if (showCaptionFields)
                dh.put("FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0");

            // Filled with one employee link per job of the process. EmployeeCaption then holds all
            // their captions joined into one string.
            dh.put("FieldName=Employees IsKey=0 Type=COLLECTION Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=OccupationCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=PlannedBegin IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=Time[Pd] IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=ActualBegin IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=ActualEnd IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=PlannedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=JobClosed IsKey=0 Type=DATE Descriptive=0");

            if (useUnit)
                dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0");

            template = dh.getDocument(application);
            template.setDatastore(application.getCurrentDatastore()
            .getTemplateDatastore().getDatastore());
            application.getCurrentDatastore().getTemplateDatastore().put(
                "EmployeeOccupationSumProcess", template);
        }
        catch (DuplicateValueException dve) {
            application.log(dve);
        }

        // One row per time-tracking entry or per period of an entry: Date and Time come first,
        // then the same project, job, occupation and employee links as the summary rows.
        template = application.getTemplate("EmployeeOccupationSingle");
        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType=EmployeeOccupationSingle");

            dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0");
            dh.put("FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=OccupationCaption IsKey=0 Type=STRING Descriptive=0");

            dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
            if (showCaptionFields)
                dh.put("FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0");

            // TTLocation and TTInternalComment exist only under the same flags TTIterator checks
            // before writing them, so the writes and the fields stay in step.
            dh.put("FieldName=TTComment IsKey=0 Type=STRING Descriptive=0");
            if (showLocation)
                dh.put("FieldName=TTLocation IsKey=0 Type=STRING Descriptive=0");
            if (showInternalNoteField)
                dh.put("FieldName=TTInternalComment IsKey=0 Type=STRING Descriptive=0");

            template = dh.getDocument(application);
            template.setDatastore(application.getCurrentDatastore()
            .getTemplateDatastore().getDatastore());
            application.getCurrentDatastore().getTemplateDatastore().put(
                "EmployeeOccupationSingle", template);
        }
        catch (DuplicateValueException dve) {
            application.log(dve);
        }
    }


    /**
     * Runs the chart for one input document and adds the generated files to result. Errors from
     * parsing, the application or I/O during report generation are logged and mark result invalid
     * with the exception's message. Errors from the queries and consolidation propagate as
     * BaseException. Every path that returns gives true.
     */
    public boolean evaluate(Document inputdata, ChartResult result)
    throws BaseException {
        Projectile projectile = (Projectile)application.getData("Projectile");
        // Inputdata is the user's selection: document links of mixed types (projects, units,
        // customers, occupations, employees, jobs) that getProjects and createProcessList look up
        // by type.
        Collection detailData = inputdata.collectionValue("Inputdata");

        CollectionDocument reportDataSum = new CollectionDocumentImpl(
        application);
        CollectionDocument reportDataSingle = new CollectionDocumentImpl(
        application);

        // JobDetail picks the row grain: true gives one summary row per job, false gives one per
        // process.
        boolean jobDetail = inputdata.booleanValue("JobDetail");

        // Decides the path: the filtered path gives summary plus detail rows, the sum-only path
        // gives summary rows only.
        boolean doesFilter = doesFilter(inputdata);

        if (doesFilter) {

            // split the input data by the document type
            Hashtable detailDataMap = new Hashtable();
            // Groups the links by document type. For example, two Employee links and one Project
            // link give the map entries "Employee" with two links and "Project" with one; later
            // steps read fixed keys such as "Unit", "Customer", "Occupation", "Employee" and
            // "Job".
            for (int i = 0; i < detailData.size(); ++i) {
                DocumentLink link = detailData.get(i).documentLinkValue();
                CollectionDocument collDoc = (CollectionDocument)detailDataMap.get(link.getType());
                if (collDoc == null){
                    collDoc = new CollectionDocumentImpl(application, "");
                    detailDataMap.put(link.getType(), collDoc);
                }
                collDoc.addDocumentLink(link);
            }

            // collect the master data that is needed to filter
            Manager manager = (Manager)application.getComponentOfType(managerClass==null?managerClass=loadClass("com.infodesire.v20.consolidator.Manager"):managerClass);
            // Each waitForResult below blocks for at most this long, so the four consolidations
            // together can wait up to four hours.
            long timeout = 3600000; // = 1 hour
            long t = System.currentTimeMillis();
            System.out.println("start consolidate 0");
            Set preloadAttributes = new HashSet();
            preloadAttributes.add("CostCenter");
            preloadAttributes.add("Unit");
            // The project hierarchy and process consolidations are kept; getProjects, ProcessList
            // and TTIterator read parent/child projects, top projects and the jobs of each process
            // from them.
            ConsolidatorPROHIR consolidatorPH = new ConsolidatorPROHIR(application.getDefaultDatastore(), null);
            SimpleRequest request = new SimpleRequest(consolidatorPH);
            ResultPROHIR consolidatedProjects = (ResultPROHIR)manager.waitForResult(request, 0L, timeout);

            ConsolidatorPROC consolidatorPROC = new ConsolidatorPROC(application.getDefaultDatastore(), null);
            request = new SimpleRequest(consolidatorPROC);
            ResultPROC consolidatedProcesses = (ResultPROC)manager.waitForResult(request, 0L, timeout);

            // The employee and job caption consolidations are run to completion, but their results
            // are not kept by this method.
            ConsolidatorEMPCAP consolidatorEMP = new ConsolidatorEMPCAP(application.getDefaultDatastore());
            request = new SimpleRequest(consolidatorEMP);
            manager.waitForResult(request, 0L, timeout);

            ConsolidatorJOBCAP consolidatorJOB = new ConsolidatorJOBCAP(application.getDefaultDatastore());
            request = new SimpleRequest(consolidatorJOB);
            manager.waitForResult(request, 0L, timeout);

            // Each printed figure is the duration in milliseconds of the phase just finished; t is
            // then reset to time the next one.
            t = System.currentTimeMillis()-t;
            System.out.println("start getProjects " + t);
            t = System.currentTimeMillis();
            // A null result means no project restriction; createProcessList then queries jobs
            // without a project condition.
            CollectionDocument projects = getProjects(inputdata, detailDataMap, consolidatedProjects);

            t = System.currentTimeMillis()-t;
            System.out.println("start getJobs " + t);
            t = System.currentTimeMillis();

            ProcessList processList = createProcessList(inputdata, detailDataMap, projects, consolidatedProjects, consolidatedProcesses);

            t = System.currentTimeMillis()-t;
            System.out.println("start getTimeTrackings " + t);
            t = System.currentTimeMillis();

            // For example, with JobDetail true the summary type is "EmployeeOccupationSumJob";
            // with false it is "EmployeeOccupationSumProcess". Both must match the template names
            // registered in createTemplate.
            String sumRowDocumentType = chartDocumentType + (jobDetail?"SumJob":"SumProcess");
            String detailRowDocumentType = chartDocumentType + "Single";
            ResultData resultData = new ResultData(sumRowDocumentType, detailRowDocumentType, processList, jobDetail);

            // Either bound may be null, which leaves that side of the date range open in
            // createTTQuery.
            DateTime startDate = inputdata.dateTimeValue("Start");
            DateTime endDate = inputdata.dateTimeValue("End");
            Query ttQuery = createTTQuery(startDate, endDate);

            // The iterator holds the process list, the result collector and the consolidated
            // projects; it fills resultData while the query streams entries to it.
            TTIterator ttIterator = new TTIterator(application, ttQuery, processList, resultData, consolidatedProjects, jobDetail);
            // use a second datastore connection for the iterator
            Datastore iteratorDatastore = null;
            try {
                // The time-tracking scan runs on a clone of the default datastore. A failure to
                // open it is rethrown as a BaseException and stops the chart before any rows
                // exist.
                iteratorDatastore = application.getDatastores().clone(application.getDefaultDatastore());
            }
            catch(java.sql.SQLException sqle) {
                throw new BaseException(sqle, new LocalizedString("System", "Cannot open second datastore connection for iterator"));
            }
            // Calls ttIterator.iterateImpl once per matching time tracking, in ascending date
            // order as set by createTTQuery.
            iteratorDatastore.query(ttQuery, ttIterator);

            t = System.currentTimeMillis()-t;
            System.out.println("start fill report " + t);
            t = System.currentTimeMillis();

            // Rows leave the sorted maps in key order, so the report lists them by top project,
            // project, process and job, and the detail rows by date.
            resultData.fillReport(reportDataSum, reportDataSingle);
            t = System.currentTimeMillis()-t;
            System.out.println("finish " + t);

        } else
            reportDataSum = fillReportDocumentsSumOnly(jobDetail);

        // Starts with the job definition and switches to the process one when JobDetail is false;
        // the chosen definition must match the rows built above.
        ReportDefinition reportSumDef = getReportDefinition(chartDocumentType + "SumJob");
        if (!jobDetail)
            reportSumDef = getReportDefinition(chartDocumentType + "SumProcess");

        // The first row becomes the definition's template so the report sees the fields built
        // here, including the optional caption, unit and location fields. An empty collection
        // leaves the definition's own template in place.
        if (reportDataSum.getDocumentCount() > 0) {
            Document template = reportDataSum.getDocument(0);
            reportSumDef.setTemplate(template);
        }
        ReportDefinition reportSingleDef = getReportDefinition(chartDocumentType + "Single");
        if (reportDataSingle.getDocumentCount() > 0) {
            Document template = reportDataSingle.getDocument(0);
            reportSingleDef.setTemplate(template);
        }

        // The Display value of the input picks the output format shared by both sub-reports.
        byte fileType = Report.outputFormat(inputdata.stringValue("Display"));

        // The first returned entry is the directory the report files are written to.
        String[] dirs = application.getDownloadableDirectories("./charts",
            "$charts", true);
        String outDir = dirs[0];
        String downloadDir = dirs[1];

        String servletPart = null;

        // Links in the report are built on the servlet URL when running as a servlet application,
        // otherwise on the ApplicationURL system property.
        if (application instanceof ServletApplication)
            servletPart = ((ServletApplication)application).getServletURL();
        else
            servletPart = ""
            + application.getSystemProperty("ApplicationURL");

        try {

            // The compound report is captioned with the document caption of this chart's name.
            CompoundReport report = new CompoundReport(
                application.getCaption("Document", getName()));

            // The summary sub-report is always added. The detail one is added only on the filtered
            // path, because only that path fills reportDataSingle.
            FormatingReport subRepSum = (FormatingReport)Report.createReport(
                reportSumDef, reportDataSum, fileType, servletPart);
            report.add(subRepSum, false);

            if (doesFilter) {
                FormatingReport subRepSingle = (FormatingReport)Report.createReport(
                    reportSingleDef, reportDataSingle, fileType, servletPart);
                report.add(subRepSingle, false);
            }

            // Set report footer
            try {

                // The footer starts with the default parameter info for this chart; any footer
                // already defined on the report is evaluated and appended after it. A failure here
                // is only logged, and the report is still generated.
                TokenStream query = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(
                application, query);

                Block footer = (Block)report.getReportFooter();
                if (footer != null) {
                    footer.evaluate(null).flush(query);
                }

                report.setReportFooter(query);
            }
            catch (BaseException be) {
                application.log(be);
            }

            // Every file written for the compound report is handed to the chart result.
            result.addFiles(report.generate(outDir));

        }
        catch (ParseException pe) {
            // The three handlers do the same work: log, mark the result invalid, and pass on the
            // exception message without a caption category.
            application.log(pe);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString((String)null, pe.getMessage()));
        }
        catch (ApplicationException appe) {
            application.log(appe);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString((String)null, appe.getMessage()));
        }
        catch (IOException eio) {
            application.log(eio);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString((String)null, eio.getMessage()));
        }

        return true;
    }


    /**
     * Builds summary rows with no filter and no date range, in three passes. First, every time
     * tracking with positive Time gives each job its earliest and latest entry date. Second, in
     * process mode, those job ranges are merged per process. Third, each job either starts a row
     * under its job key or process id, or is added to an existing one. Jobs without any positive
     * time tracking get no row, because their date range is missing.
     */
    private CollectionDocument fillReportDocumentsSumOnly(boolean jobDetail) {
        CollectionDocument reportData = new CollectionDocumentImpl(application);

        // Keyed by job key in job mode and by ProcessId in process mode; the TreeMap keeps the
        // keys ordered before the final sort.
        TreeMap procHash = new TreeMap();

        // Maps a job key to a two-element array {earliest date, latest date} of its time
        // trackings.
        Map jobMinMax = new HashMap();

        // calculate the time span of all jobs
        Query query = new Query();
        query.setDocumentType("TimeTracking");
        // Entries with zero or negative time do not widen a job's date range.
        query.add(Query.exp("Time", ">", new Value(0.)));
        if (accessByEmployee)
            query.setAccessControl(false);

        QueryResultIterator timeTrackingIterator
        = new QueryResultIterator(application, query) {
            // For a job with entries dated the 3rd, 1st and 5th, in any order, the range becomes
            // [3rd,3rd], then [1st,3rd], then [1st,5th]. The callback returns true so that
            // iteration goes on.
            public boolean iterateImpl(Document timeTracking) {
                String jobName = timeTracking.stringValue("Job");
                DateTime date = timeTracking.dateTimeValue("Date");
                DateTime[] dateLimits = (DateTime[])jobMinMax.get(jobName);
                if (dateLimits == null){
                    dateLimits = new DateTime[2];
                    dateLimits[0] = date;
                    dateLimits[1] = date;
                    jobMinMax.put(jobName, dateLimits);
                } else {
                    if (dateLimits[0].compare(date)>0)
                        dateLimits[0] = date;
                    if (dateLimits[1].compare(date)<0)
                        dateLimits[1] = date;
                }

                return true;
            }
        };
        // The anonymous iterator fills jobMinMax as a side effect; nothing else is read from this
        // query.
        application.getCurrentDatastore().query(query, timeTrackingIterator);

        // load all jobs
        query = new Query();
        query.setDocumentType("Job");
        if (accessByEmployee)
            query.setAccessControl(false);
        Document jobTempl = application.getTemplate("Job");
        // Every non-collection field of the Job template is requested by index through an
        // SQL_FieldRequired_<i> special property, so the loaded jobs carry the values read below.
        for (int i=0; i < jobTempl.size(); i++) {
            Value v = jobTempl.getValue(i);
            // 7: collection fields are not required
            if (v.getType() != 7)
                query.setSpecialProperty("SQL_FieldRequired_" + i, new Value(jobTempl.getName(i)));
        }
        // With the descriptive sorting, the first job met for a key in that order creates the row
        // and its single-valued fields; later jobs of the same key only add to it.
        query.setSorting(application.getDescriptiveSorting());
        CollectionDocument jobs = application.performQuery(query);
        Hashtable procMinMax = new Hashtable();
        // Process ranges are needed only in process mode. For example, jobs A [1st,4th] and B
        // [3rd,9th] of the same process give that process [1st,9th]. Jobs missing from jobMinMax
        // add nothing.
        if (!jobDetail) {
            for (int i=0; i < jobs.getDocumentCount(); i++) {
                Document job = jobs.getDocument(i);
                String jobKey = job.stringValue("Job");
                String procKey = job.stringValue("ProcessId");
                DateTime[] jobDates = (DateTime[])jobMinMax.get(jobKey);
                if (jobDates == null)
                    continue;
                DateTime begin = jobDates[0];
                DateTime end = jobDates[1];
                DateTime[] dateLimits = (DateTime[])procMinMax.get(procKey);
                if (dateLimits == null){
                    dateLimits = new DateTime[2];
                    dateLimits[0] = begin;
                    dateLimits[1] = end;
                    procMinMax.put(procKey, dateLimits);
                } else {
                    if (dateLimits[0].compare(begin)>0)
                        dateLimits[0] = begin;
                    if (dateLimits[1].compare(end)<0)
                        dateLimits[1] = end;
                }
            }
        }

        for (int i=0; i < jobs.getDocumentCount(); i++) {
            Document job = jobs.getDocument(i);

            String jobKey = null;
            if (jobDetail)
                jobKey = job.stringValue("Job");
            else
                jobKey = job.stringValue("ProcessId");

            Document doc = null;

            // A key met for the first time creates a new row here; the else branch below merges
            // later jobs of the same key into it.
            if (!procHash.containsKey(jobKey)) {
                if (jobDetail)
                    doc = application.create(chartDocumentType + "SumJob");
                else
                    doc = application.create(chartDocumentType + "SumProcess");

                Document emp = null;
                // The employee is read with access control switched off. An AccessException leaves
                // emp null, so the job is skipped by the emp != null check and no row is stored. A
                // DatastoreException is logged and skips the job.
                DocumentLink employeeLink = job.documentLinkValue("Employee");
                employeeLink.setAccessControl(false);
                try {

                    emp = application.getDocument(employeeLink);
                    // In employee mode, jobs whose employee has an access value below 2 are
                    // skipped before any row is stored.
                    if (accessByEmployee) {
                        if (emp.getAccess() < 2)
                            continue;
                    }
                }
                catch (AccessException e) {
                }
                catch (DatastoreException e) {
                    application.log(e);
                    continue;
                }

                if (emp != null) {
                    DateTime[] dateLimits = null;
                    if (jobDetail)
                        dateLimits = (DateTime[])jobMinMax.get(job.stringValue("Job"));
                    else
                        dateLimits = (DateTime[])procMinMax.get(job.stringValue("ProcessId"));
                    // No date range means no positive time tracking for this job, or for any job
                    // of its process; the row is dropped.
                    if (dateLimits == null)
                        continue;
                    // Hours here come from the job's ActualTime value, not from adding up its time
                    // trackings.
                    double time = job.doubleValue("ActualTime");
                    if (jobDetail) {
                        DocumentLink jobLink = new DocumentLink(job);
                        doc.setValue("Job", jobLink);
                        if (showCaptionFields) {
                            jobLink.setAccessControl(false);
                            doc.setValue("JobCaption", application.getCaption(jobLink, false));
                        }
                    }
                    else {
                        // In process mode the Job field holds the job's Process link, and its
                        // caption comes from that process when the link is not null.
                        doc.setValue("Job", job.getValue("Process"));
                        if (showCaptionFields){
                            if (!job.getValue("Process").isNull()) {
                                DocumentLink proc = job.documentLinkValue("Process");
                                proc.setAccessControl(false);
                                doc.setValue("JobCaption", application.getCaption(proc, false));
                            }
                        }
                    }
                    if (jobDetail) {
                        DocumentLink empLink = new DocumentLink(emp);
                        doc.setValue("Employee", empLink);
                        if (showCaptionFields) {
                            empLink.setAccessControl(false);
                            doc.setValue("EmployeeCaption", application.getCaption(empLink, false));
                        }
                    }
                    else {
                        // Starts the Employees collection of the process row with this job's
                        // employee; later jobs of the same process add theirs in the else branch.
                        doc.collectionValue("Employees").add(new Value(new DocumentLink(emp)), (byte) 1);
                    }
                    doc.setValue("Occupation", job.getValue("Occupation"));
                    if (showCaptionFields)
                        if (!job.getValue("Occupation").isNull()) {
                            DocumentLink occ = job.documentLinkValue("Occupation");
                            occ.setAccessControl(false);
                            doc.setValue("OccupationCaption", application.getCaption(occ, false));
                        }
                    doc.setValue("Time", new Value(time));
                    // The default of 8 hours is always replaced by the employee's calendar here.
                    // If the calendar gives zero or less, Time[Pd] equals the hours. For example,
                    // 20 hours with an 8-hour calendar gives 2.5.
                    double hoursPerDay = 8.d;
                    if (emp != null) {
                        Employee empUtility = new Employee(emp);
                        Calendar calendar = empUtility.getCalendar();
                        hoursPerDay = calendar.getWorkingHoursDay();
                    }
                    double timePD = time;
                    if (hoursPerDay>0)
                        timePD = time / hoursPerDay;
                    doc.setValue("Time[Pd]", new Value(timePD));
                    if (dateLimits != null) {
                        doc.setValue("ActualBegin", new Value(dateLimits[0]));
                        doc.setValue("ActualEnd", new Value(dateLimits[1]));
                    }
                    // Planned dates come from the first job of the key and are stored as date
                    // strings.
                    if (job.dateTimeValue("BeginDatePlanning") != null)
                        doc.setValue("PlannedBegin", new Value(job.dateTimeValue("BeginDatePlanning").getDateString()));
                    if (job.dateTimeValue("EndDatePlanning") != null)
                        doc.setValue("PlannedEnd", new Value(job.dateTimeValue("EndDatePlanning").getDateString()));
                    // PlannedTime starts with this job's EstimatedTime; later jobs of the same key
                    // add theirs.
                    doc.setValue("PlannedTime", job.getValue("EstimatedTime"));
                    Document proj = null;
                    // Any failure loading the project is ignored: proj stays null and the row
                    // keeps no cost center, project, top project or unit.
                    if (job.documentLinkValue("Project") != null) {
                        try {
                            DocumentLink project = job.documentLinkValue("Project");
                            if (accessByEmployee)
                                project.setAccessControl(false);
                            proj = application.getDocument(project);
                        }
                        catch (Exception ignore) {
                        }

                        if (proj!=null) {
                            doc.setValue("CostCenter", new Value(proj.stringValue("CostCenter")));
                            doc.setValue("Project", job.getValue("Project"));
                            if (showCaptionFields)
                                if (!job.getValue("Project").isNull()) {
                                    DocumentLink proj2 = job.documentLinkValue("Project");
                                    proj2.setAccessControl(false);
                                    doc.setValue("ProjectCaption", application.getCaption(proj2, false));
                                }


                            // walk up the parent projects to the top project
                            Document topProj = null;
                            // For a chain P3 → P2 → P1 where P1 has no parent, the loop ends with
                            // topProj = P1. If any parent fails to load, the exception is handled
                            // and topProj is reset to null, which makes the project itself the top
                            // project below.
                            DocumentLink parentRef = proj.documentLinkValue("ParentProject");
                            while (parentRef != null) {
                                parentRef.setAccessControl(false);
                                try {
                                    topProj = application.getDocument(parentRef);
                                    parentRef = topProj.documentLinkValue("ParentProject");
                                }
                                catch (Exception e) {
                                    application.handleException(e);
                                    topProj = null;
                                    break;
                                }
                            }

                            // A project without a parent also ends up here with topProj null, so
                            // it is reported as its own top project.
                            if (topProj != null){
                                DocumentLink topProjLink = new DocumentLink(topProj);
                                doc.setValue("TopProject", topProjLink);
                                if (showCaptionFields) {
                                    topProjLink.setAccessControl(false);
                                    doc.setValue("TopProjectCaption", application.getCaption(topProjLink, false));
                                }
                            }
                            else {
                                DocumentLink projLink = new DocumentLink(proj);
                                doc.setValue("TopProject", projLink);
                                if (showCaptionFields) {
                                    projLink.setAccessControl(false);
                                    doc.setValue("TopProjectCaption", application.getCaption(projLink, false));
                                }
                            }
                            // The Unit field exists only when useUnit built it into the template.
                            if (doc.hasValue("Unit"))
                                doc.setValue("Unit", proj.getValue("Unit"));
                        }
                    }
                    // Only the first job's closing date is set here; the else branch below merges
                    // the closing dates of later jobs.
                    if (job.dateTimeValue("Closed") != null)
                        doc.setValue("JobClosed", new Value(job.dateTimeValue("Closed").getDateString()));

                    // Rows that were never stored (unreadable employee, no date range) leave the
                    // key free, so a later job with the same key can still create the row.
                    procHash.put(jobKey, doc);
                }
            } else {
                // Merges a later job into the row stored for its key. The employee is read and
                // filtered the same way as above before anything is added.
                doc = (Document)procHash.get(jobKey);

                Document emp = null;
                DocumentLink employeeLink = job.documentLinkValue("Employee");
                employeeLink.setAccessControl(false);
                try {

                    emp = application.getDocument(employeeLink);
                    if (accessByEmployee) {
                        if (emp.getAccess() < 2)
                            continue;
                    }
                }
                catch (AccessException e) {
                }
                catch (DatastoreException e) {
                    application.log(e);
                    continue;
                }
                // Time is added even when the employee could not be read. Time[Pd], PlannedTime,
                // Employees and JobClosed are updated only when emp is not null.
                double sumTimePD = doc.doubleValue("Time");
                String name = job.stringValue("Job");
                // For example, a row with Time 10 and a job with ActualTime 6 gives 16; with this
                // job's employee on an 8-hour calendar Time[Pd] becomes 2.0. The whole sum is
                // divided by the hours of the latest merged employee.
                doc.setValue("Time", doc.doubleValue("Time") + job.doubleValue("ActualTime"));
                double hoursPerDay = 8.d;
                if (emp != null) {
                    Employee empUtility = new Employee(emp);
                    Calendar calendar = empUtility.getCalendar();
                    hoursPerDay = calendar.getWorkingHoursDay();
                    sumTimePD = doc.doubleValue("Time");
                    if (hoursPerDay>0)
                        sumTimePD = doc.doubleValue("Time") / hoursPerDay;
                    doc.setValue("Time[Pd]", new Value(sumTimePD));
                    doc.setValue("PlannedTime", doc.doubleValue("PlannedTime") + job.doubleValue("EstimatedTime"));

                    // In job mode there is no Employees field in the template, so this adds to the
                    // collection of a process row only.
                    doc.collectionValue("Employees").add(new Value(new DocumentLink(emp)), (byte) 1);

                    // If either this job or the row has no closing date, JobClosed is set to
                    // Value((byte) 4). Otherwise the later of the two dates is kept.
                    if (job.getValue("Closed").isNull() || doc.getValue("JobClosed").isNull()) {
                        doc.setValue("JobClosed", new Value((byte) 4));
                    } else {
                        DateTime dt2 = doc.dateValue("JobClosed");
                        DateTime dt1 = job.dateTimeValue("Closed");

                        if (dt1.compare(dt2)>0)
                            doc.setValue("JobClosed", dt1);
                    }
                }
            }
        }

        // Walks the rows in key order. In caption mode, rows that have an Employees field (process
        // rows) get their employee captions joined with ", ", for example "A, B, C".
        Iterator iterator = procHash.values().iterator();
        while (iterator.hasNext()) {
            Document doc = (Document)iterator.next();
            if (showCaptionFields)
                if (doc.hasValue("Employees")) {
                    Collection employeesCol = doc.collectionValue("Employees");
                    String employeeCaption = "";
                    for (int j=0; j< employeesCol.size(); ++j) {
                        DocumentLink employeeLink = employeesCol.get(j).documentLinkValue();
                        employeeLink.setAccessControl(false);
                        employeeCaption += application.getCaption(employeeLink, false);
                        if (j<employeesCol.size()-1)
                            employeeCaption += ", ";
                    }
                    doc.setValue("EmployeeCaption", employeeCaption);
                }

            reportData.addDocument(doc);
        }

        // Clears the application data kept under the chart document type before the rows are
        // returned.
        application.removeData(chartDocumentType);

        // The final order is by Job, then TopProject, then Project, all ascending; it replaces the
        // key order of procHash.
        Sorting colSort = new Sorting(application);

        colSort.sort("Job", true);
        colSort.sort("TopProject", true);
        colSort.sort("Project", true);
        reportData.sort(colSort);

        return reportData;
    }

    /**
     * Returns true when any collection field other than Results holds at least one value, or when
     * Start or End is set. For example, an input with one selected employee, or only a Start date,
     * takes the filtered path; an empty selection without dates takes the sum-only path.
     */
    private boolean doesFilter(Document data) {
        for (int i=0; i< data.size(); ++i) {
            // 7: collection value
            if (data.getValue(i).getType() == 7)
                if (data.collectionValue(i).size()>0)
                    if (!data.getName(i).equals("Results"))
                        return true;
        }
        if (data.dateTimeValue("Start") != null)
            return true;
        if (data.dateTimeValue("End") != null)
            return true;

        return false;
    }


    private CollectionDocument getProjects(Document inputdata, Hashtable detailDataMap, ResultPROHIR consolidatedProjects) {
        // Projects the user picked directly; when present they are filtered by the query built
        // below instead of being loaded again.
        CollectionDocument colProj = (CollectionDocument)detailDataMap.get("Project");

        // Each selection category adds one condition to this query. A category with several values
        // adds one grouped QueryExpression built from one equality per value.
        Query query = new Query();
        query.setDocumentType("Project");
        // SQL_LoadAll asks the datastore to load every field of each matching project.
        query.setSpecialProperty("SQL_LoadAll", new Value(true));
        if (accessByEmployee)
            query.setAccessControl(false);

        // Stays true only while no project condition has been added. With no projects picked
        // either, the method returns null, which means "every project".
        boolean all = true;
        boolean takeEmployeeUnit = false;

        if (inputdata.hasValue("TakeEmployeeUnit"))
            takeEmployeeUnit = inputdata.booleanValue("TakeEmployeeUnit");

        CollectionDocument colUnit = (CollectionDocument)detailDataMap.get("Unit");


        // With TakeEmployeeUnit set, units select employees (their members) in createProcessList
        // instead of selecting projects here.
        if (!takeEmployeeUnit) {
            if (colUnit != null && colUnit.getDocumentCount() != 0) {
                all = false;
                QueryExpression qe = null;
                if (colUnit.getDocumentCount() == 1)
                    qe = Query.exp("Project.Unit", "=", new Value(colUnit.getDocumentLink(0)));
                else {
                    QueryExpression[] expressions = new QueryExpression[colUnit.getDocumentCount()];
                    for (int i=0; i<colUnit.getDocumentCount(); ++i) {
                        expressions[i] = Query.exp("Project.Unit", "=", new Value(colUnit.getDocumentLink(i)));
                    }
                    qe = new QueryExpression(false, expressions);
                }
                query.add(qe);
            }
        }

        // Customers are matched on the unqualified Customer field, while the other conditions use
        // Project.-qualified names.
        if (detailDataMap.get("Customer") != null) {
            all = false;

            CollectionDocument customers = (CollectionDocument)detailDataMap.get("Customer");
            if (customers.getDocumentCount() == 1)
                query.add(Query.exp("Customer", "=", new Value(customers.getDocumentLink(0))));
            else {
                QueryExpression[] expressions = new QueryExpression[customers.getDocumentCount()];
                for (int i=0; i<customers.getDocumentCount(); ++i) {
                    expressions[i] = Query.exp("Customer", "=", new Value(customers.getDocumentLink(i)));
                }
                query.add(new QueryExpression(false, expressions));
            }
        }

        // The cost center, category, priority, external and activity selections are plain value
        // collections read straight from the input, not links from detailDataMap; empty
        // collections add no condition.
        Collection subCategory = inputdata.hasValue("CostCenter") ? inputdata.collectionValue("CostCenter") : null;
        if (subCategory != null && subCategory.size() > 0) {
            all = false;
            QueryExpression qe = null;
            if (subCategory.size() == 1)
                qe = Query.exp("Project.CostCenter", "=", subCategory.get(0));
            else {
                QueryExpression[] expressions = new QueryExpression[subCategory.size()];
                for (int i=0; i<subCategory.size(); ++i) {
                    expressions[i] = Query.exp("Project.CostCenter", "=", subCategory.get(i));
                }
                qe = new QueryExpression(false, expressions);
            }
            query.add(qe);
        }

        subCategory = inputdata.hasValue("CategoryProject") ? inputdata.collectionValue("CategoryProject") : null;
        if (subCategory != null && subCategory.size() > 0) {
            all = false;
            QueryExpression qe = null;
            if (subCategory.size() == 1)
                qe = Query.exp("Project.Category", "=", subCategory.get(0));
            else {
                QueryExpression[] expressions = new QueryExpression[subCategory.size()];
                for (int i=0; i<subCategory.size(); ++i) {
                    expressions[i] = Query.exp("Project.Category", "=", subCategory.get(i));
                }
                qe = new QueryExpression(false, expressions);
            }
            query.add(qe);
        }

        subCategory = inputdata.hasValue("Priority") ? inputdata.collectionValue("Priority") : null;
        if (subCategory != null && subCategory.size() > 0) {
            all = false;
            QueryExpression qe = null;
            if (subCategory.size() == 1)
                qe = Query.exp("Project.Priority", "=", subCategory.get(0));
            else {
                QueryExpression[] expressions = new QueryExpression[subCategory.size()];
                for (int i=0; i<subCategory.size(); ++i) {
                    expressions[i] = Query.exp("Project.Priority", "=", subCategory.get(i));
                }
                qe = new QueryExpression(false, expressions);
            }
            query.add(qe);
        }

        subCategory = inputdata.hasValue("External") ? inputdata.collectionValue("External") : null;
        if (subCategory != null && subCategory.size() > 0) {
            all = false;
            QueryExpression qe = null;
            if (subCategory.size() == 1)
                qe = Query.exp("Project.External", "=", subCategory.get(0));
            else {
                QueryExpression[] expressions = new QueryExpression[subCategory.size()];
                for (int i=0; i<subCategory.size(); ++i) {
                    expressions[i] = Query.exp("Project.External", "=", subCategory.get(i));
                }
                qe = new QueryExpression(false, expressions);
            }
            query.add(qe);
        }

        subCategory = inputdata.hasValue("Activity") ? inputdata.collectionValue("Activity") : null;
        if (subCategory != null && subCategory.size() > 0) {
            all = false;
            QueryExpression qe = null;
            if (subCategory.size() == 1)
                qe = Query.exp("Project.Active", "=", subCategory.get(0));
            else {
                QueryExpression[] expressions = new QueryExpression[subCategory.size()];
                for (int i=0; i<subCategory.size(); ++i) {
                    expressions[i] = Query.exp("Project.Active", "=", subCategory.get(i));
                }
                qe = new QueryExpression(false, expressions);
            }
            query.add(qe);
        }
        if (colProj != null) {
            // Picked projects are narrowed by the query in memory. This branch runs even when no
            // condition was added, in which case the whole selection passes.
            colProj = colProj.filterDocuments(query);
        }
        else {
            if (all)
                return null;
            colProj = application.performQuery(query);
        }

        Projectile projectile = (Projectile)application.getData("Projectile");
        // The selection is first reduced to top-level projects, then expanded through the
        // consolidated hierarchy to include their sub projects. The last argument asks for access
        // checks only when not in employee mode.
        colProj = projectile.getTopProjects(colProj);

        return consolidatedProjects.getSubProjects(colProj, true, !accessByEmployee);
    }

    /**
     * Collects the jobs whose time trackings may appear in the report. queryJob uses unqualified
     * field names, and is used to filter picked jobs or to query all jobs. queryJobJoin uses
     * Job.-qualified names, and is merged into each project-block query. Occupation and employee
     * selections go into both.
     */
    private ProcessList createProcessList(Document inputdata, Hashtable detailDataMap, CollectionDocument projects,
            ResultPROHIR consolidatedProjects, ResultPROC consolidatedProcesses)  {
        Query queryJob = new Query();

        boolean takeEmployeeUnit = false;
        if (inputdata.hasValue("TakeEmployeeUnit"))
            takeEmployeeUnit = inputdata.booleanValue("TakeEmployeeUnit");

        queryJob.setDocumentType("Job");
        queryJob.setSpecialProperty("SQL_LoadAll", new Value(true));
        if (accessByEmployee)
            queryJob.setAccessControl(false);


        // Carries the same occupation and employee conditions as queryJob, written with the Job.
        // prefix for the project-block queries.
        Query queryJobJoin = new Query();
        queryJobJoin.setDocumentType("Job");
        queryJobJoin.setSpecialProperty("SQL_LoadAll", new Value(true));
        if (accessByEmployee)
            queryJobJoin.setAccessControl(false);

        CollectionDocument colOccupation = (CollectionDocument)detailDataMap.get("Occupation");
        if (colOccupation != null && colOccupation.getDocumentCount() != 0) {
            QueryExpression qe = null;
            QueryExpression qeJoin = null;
            if (colOccupation.getDocumentCount() == 1) {
                qe = Query.exp("Occupation", "=", new Value(colOccupation.getDocumentLink(0)));
                qeJoin = Query.exp("Job.Occupation", "=", new Value(colOccupation.getDocumentLink(0)));
            }
            else {
                QueryExpression[] expressions = new QueryExpression[colOccupation.getDocumentCount()];
                QueryExpression[] expressionsJoin = new QueryExpression[colOccupation.getDocumentCount()];
                for (int i=0; i<colOccupation.getDocumentCount(); ++i) {
                    expressions[i] = Query.exp("Occupation", "=", new Value(colOccupation.getDocumentLink(i)));
                    expressionsJoin[i] = Query.exp("Job.Occupation", "=", new Value(colOccupation.getDocumentLink(i)));
                }
                qe = new QueryExpression(false, expressions);
                qeJoin = new QueryExpression(false, expressionsJoin);
            }

            queryJob.add(qe);
            queryJobJoin.add(qeJoin);
        }

        // With TakeEmployeeUnit set, the members of each picked unit are gathered here and merged
        // into the Employee entry of detailDataMap. This changes the map shared with evaluate.
        CollectionDocument addEmployee = new CollectionDocumentImpl(application);
        if (takeEmployeeUnit && detailDataMap.get("Unit") != null) {
            CollectionDocument colUnit = (CollectionDocument)detailDataMap.get("Unit");
            for (int i=0; i<colUnit.getDocumentCount(); ++i) {
                Document unit = colUnit.getDocument(i);
                Unit util = new Unit(unit);
                CollectionDocument unitMembers = util.getMembers(true, true);
                addEmployee.add(unitMembers, false, (byte) 1);
            }
            // With no employees picked, the unit members become the employee selection; otherwise
            // they are added to the picked employees under the same key.
            if (detailDataMap.get("Employee") == null)
                detailDataMap.put("Employee", addEmployee);
            else {
                CollectionDocument colEmployee = (CollectionDocument)detailDataMap.get("Employee");
                colEmployee.add(addEmployee, false, (byte) 1);
                detailDataMap.put("Employee", colEmployee);
            }
        }

        // Read after the unit merge, so unit members count as picked employees in both job
        // queries.
        CollectionDocument colEmployee = (CollectionDocument)detailDataMap.get("Employee");
        if (colEmployee != null && colEmployee.getDocumentCount() != 0) {
            QueryExpression qe = null;
            QueryExpression qeJoin = null;
            if (colEmployee.getDocumentCount() == 1) {
                qe = Query.exp("Employee", "=", new Value(colEmployee.getDocumentLink(0)));
                qeJoin = Query.exp("Job.Employee", "=", new Value(colEmployee.getDocumentLink(0)));
            }
            else {
                QueryExpression[] expressions = new QueryExpression[colEmployee.getDocumentCount()];
                QueryExpression[] expressionsJoin = new QueryExpression[colEmployee.getDocumentCount()];
                for (int i=0; i<colEmployee.getDocumentCount(); ++i) {
                    expressions[i] = Query.exp("Employee", "=", new Value(colEmployee.getDocumentLink(i)));
                    expressionsJoin[i] = Query.exp("Job.Employee", "=", new Value(colEmployee.getDocumentLink(i)));
                }
                qe = new QueryExpression(false, expressions);
                qeJoin = new QueryExpression(false, expressionsJoin);
            }


            queryJob.add(qe);
            queryJobJoin.add(qeJoin);
        }

        // There are three cases. With jobs picked, they are filtered by queryJob and kept only if
        // their project is in the project set, or kept outright when that set is null. With only
        // projects, jobs are queried in project blocks. With neither, one query over all jobs uses
        // queryJob.
        CollectionDocument colJob = (CollectionDocument)detailDataMap.get("Job");

        ProcessList processList = new ProcessList(consolidatedProjects, consolidatedProcesses);
        if (colJob != null) {
            colJob = colJob.filterDocuments(queryJob);
            for (int i=0; i<colJob.getDocumentCount(); ++i) {
                Document job = colJob.getDocument(i);
                // The job's Project value must appear in the collection of the expanded project
                // set.
                if (projects == null || projects.getCollection().contains(job.getValue("Project")))
                    processList.addJob(job);
            }
        } else {
            if (projects != null) {
                // query the jobs of the projects in blocks of at most maxPackageSize expressions
                Vector vector = new Vector();
                // For example, with maxPackageSize 100 and 250 projects this gives blocks of 100,
                // 100 and a final 50. A final block of one is added as that single expression
                // rather than grouped.
                Vector blockVector = new Vector();
                for (int i=0; i<projects.getDocumentCount(); ++i) {
                    DocumentLink projectLink = projects.getDocumentLink(i);
                    blockVector.addElement(Query.exp("Job.Project", "=", new Value(projectLink)));
                    if (blockVector.size() == maxPackageSize) {
                        QueryExpression[] arElements = new QueryExpression[maxPackageSize];
                        for (int j=0; j<maxPackageSize; ++j)
                            arElements[j] = (QueryExpression)blockVector.elementAt(j);
                        vector.addElement(new QueryExpression(false, arElements));
                        blockVector = new Vector();
                    }
                }
                if (blockVector.size() != 0) {
                    if (blockVector.size() == 1) {
                        vector.addElement(blockVector.elementAt(0));
                    }
                    else {
                        QueryExpression[] qeArray = new QueryExpression[blockVector.size()];
                        for (int i=0; i<blockVector.size(); ++i) {
                            qeArray[i] = (QueryExpression)blockVector.elementAt(i);
                        }
                        vector.addElement(new QueryExpression(false, qeArray));
                    }
                }

                // One query per block: it copies every occupation and employee condition from
                // queryJobJoin, then adds the block, so each query applies all of them.
                for (int i=0; i<vector.size(); ++i) {
                    Query query = new Query();
                    query.setDocumentType("Job");
                    query.setSpecialProperty("SQL_LoadAll", new Value(true));
                    if (accessByEmployee)
                        query.setAccessControl(false);
                    for (int j=0; j<queryJobJoin.size(); ++j)
                        query.add(queryJobJoin.get(j));
                    query.add((QueryExpression)vector.elementAt(i));

                    // Jobs returned by more than one query keep one entry, because addJob keys
                    // them by job key and the last one stored wins.
                    colJob = application.performQuery(query);
                    for (int j=0; j<colJob.getDocumentCount(); ++j) {
                        processList.addJob(colJob.getDocument(j));
                    }
                }
            } else {
                // Without a project or job selection, every job that matches the occupation and
                // employee conditions is loaded.
                colJob = application.performQuery(queryJob);
                for (int i=0; i<colJob.getDocumentCount(); ++i) {
                    processList.addJob(colJob.getDocument(i));
                }
            }
        }

        return processList;
    }

    private Query createTTQuery(DateTime startDate, DateTime endDate) {
        // The first argument is the inverse of accessByEmployee, matching the
        // setAccessControl(false) used by the other queries in employee mode.
        Query queryTT = Query.create(!accessByEmployee, "TimeTracking");

        // load all fields of the time trackings
        queryTT.setSpecialProperty("SQL_LoadAll", new Value(true));

        // Both bounds are inclusive on TimeTracking.Date, and a null bound leaves that side open.
        if (startDate != null)
            queryTT.add(Query.exp("TimeTracking.Date", ">=", new Value(startDate)));
        if (endDate != null)
            queryTT.add(Query.exp("TimeTracking.Date", "<=", new Value(endDate)));

        // only time trackings with some time
        queryTT.add(Query.exp("Time", ">", new Value(0.)));
        // Sorting by Date makes TTIterator see entries in date order, so the first entry met for a
        // summary row is the earliest one.
        queryTT.sort("Date", true);
        return queryTT;
    }

    private String getComment(Document timeTracking) {
        Value val = timeTracking.getValue("Time");
        if (val != null && val.doubleValue() != 0.)
            return "";
        else
            return application.getCaption("Chart", "JobTimeWasEstimated");
    }

    /**
     * Only the exact source "EmployeeChart" turns employee mode on. Null or any other value leaves
     * the flag unchanged, and nothing here turns it off again. The call must come before evaluate
     * to affect the queries.
     */
    public void setPerformingSource(String source) {
        if (source != null && source.equals("EmployeeChart"))
            accessByEmployee = true;
    }

    /**
     * The same class is registered twice: under the employee chart and under the project chart,
     * each with its own action name.
     */
    public void registerChart() {
        ChartRegistry.registerChart("EmployeeChart", "PerformEmployeeOccupation",
            getClass());
        ChartRegistry.registerChart("ProjectChart", "PerformEmployeeOccupationChart2",
            getClass());
    }

    public byte getType() {
        return 2;
    }

    /**
     * One empty row of each registered template, in the order SumJob, SumProcess, Single.
     */
    public Document[] createReportSamples() {
        Document[] samples = new Document[3];
        samples[0] = application.create(chartDocumentType + "SumJob");
        samples[1] = application.create(chartDocumentType + "SumProcess");
        samples[2] = application.create(chartDocumentType + "Single");
        return samples;
    }

    private void copyProjectDataIntoResult(Document job, Document sumRow, Set projectFields, ResultPROHIR consolidatedProjects) {
        DocumentLink jobLink = job.documentLinkValue("Project");
        if (jobLink != null) {
            String currentProjectKey = jobLink.getKey(0);
            Document project = (Document)((ProjectDocument)consolidatedProjects
                    .getProject(currentProjectKey)).getDocument();

            String topProject = project.documentLinkValue("TopProject").getKey(0);
            DocumentLink topProjectLink = (((ProjectDocument)consolidatedProjects.getTopProject(topProject)).getDocument()).createDocumentLink();
            sumRow.setValue("Project", jobLink);
            sumRow.setValue("TopProject", topProjectLink);

            if (projectFields!= null) {
                Iterator I = projectFields.iterator();
                while (I.hasNext()) {
                    String projectField = (String)I.next();
                    if (sumRow.hasValue(projectField))
                        sumRow.setValue(projectField, project.getValue(projectField));
                }
            }

            if (showCaptionFields) {
                sumRow.setValue("ProjectCaption", application.getCaption(jobLink, false));
                sumRow.setValue("TopProjectCaption", application.getCaption(topProjectLink, false));
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy loading in
     * evaluate needs no try block.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    /**
     * Collects report rows during the time-tracking scan. Both maps are keyed by compound keys, so
     * rows are created on first lookup and come out in sorted order, not in the order entries
     * arrive.
     */
    private class ResultData {
        /**
         * Summary rows are keyed by top project, project and process captions and keys; in job
         * mode the job caption and key are added.
         */
        private SortedMap sumRows = new TreeMap();
        /**
         * Detail rows are keyed by entry time, period index and then the full job-level summary
         * key.
         */
        private SortedMap detailRows = new TreeMap();

        private String sumRowDocumentType;
        private String detailRowDocumentType;
        private ProcessList processList;
        private boolean jobDetail;


        public ResultData(String sumRowDocumentType, String detailRowDocumentType, ProcessList processList,
                boolean jobDetail) {
            this.sumRowDocumentType = sumRowDocumentType;
            this.detailRowDocumentType = detailRowDocumentType;
            this.processList = processList;
            this.jobDetail = jobDetail;
        }

        /**
         * Appends every row to the target collections in key order; the same row documents are
         * handed over, not new ones.
         */
        public void fillReport(CollectionDocument sumReportData, CollectionDocument detailReportData) {
            Iterator I = sumRows.values().iterator();
            while (I.hasNext())
                sumReportData.addDocument((Document)I.next());
            Iterator J = detailRows.values().iterator();
            while (J.hasNext())
                detailReportData.addDocument((Document)J.next());
        }

        /**
         * In process mode every job of a process gets the same key, so all their time trackings
         * add to one shared row.
         */
        public Document getSumRow(String jobKey) {
            Comparable key = createSumRowKey(jobKey, false);
            Document sumRow = (Document)sumRows.get(key);
            if (sumRow == null) {
                sumRow = application.create(sumRowDocumentType);
                sumRows.put(key, sumRow);
            }
            return sumRow;
        }

        /**
         * Two calls with the same job, date and sequence return the same row. For example, two
         * entries of one job on the same date, both with sequence 0, fill a single detail row, and
         * the later entry's values overwrite the earlier ones.
         */
        public Document getDetailRow(String jobKey, DateTime ttDate, int ttSequence) {
            Comparable key = createDetailRowKey(jobKey, ttDate, ttSequence);
            Document detailRow = (Document)detailRows.get(key);
            if (detailRow == null) {
                detailRow = application.create(detailRowDocumentType);
                detailRows.put(key, detailRow);
            }
            return detailRow;
        }

        /**
         * The job must be in the process list (iterateImpl checks containsJob first). In each
         * caption/key pair the caption comes first, so rows order by name, with the key deciding
         * between equal names. With forceJobKey the job is always part of the key, even in process
         * mode.
         */
        private Comparable createSumRowKey(String jobKey, boolean forceJobKey) {
            Document job = processList.getJob(jobKey);
            String jobName = null;
            // The job caption is read only in job mode; in process mode a forced job key carries a
            // null job name.
            if (jobDetail)
                jobName = application.getCaption(job.createDocumentLink(), false);
            String processKey = job.stringValue("ProcessId");
            // The process link is built from the job's ProcessId the same way as in TTIterator, so
            // the caption read here matches the one written into the row.
            DocumentLink processLink = new DocumentLink(".", "Default", "Process", new Value(processKey));
            String processName = application.getCaption(processLink, false);
            Document project = processList.getProject(job);
            String projectName = "";
            String projectKey = "";
            String topProjectName = "";
            String topProjectKey = "";
            // A job without a project keeps empty strings for the project and top-project parts of
            // the key.
            if (project != null) {
                projectName = application.getCaption(project.createDocumentLink());
                projectKey = project.stringValue("Project");
                DocumentLink topProjectLink = project.documentLinkValue("TopProject");
                topProjectName = application.getCaption(topProjectLink);
                topProjectKey = topProjectLink.getKey(0);
            }
            Comparable key = null;
            if (!jobDetail && !forceJobKey)
                key = new SimpleCompoundComparable(topProjectName, topProjectKey, projectName, projectKey, processName, processKey);
            else
                key = new SimpleCompoundComparable(topProjectName, topProjectKey, projectName, projectKey, processName, processKey,
                        jobName, jobKey);
            return key;
        }

        /**
         * The key starts with the entry's time value, so detail rows order by date first, then by
         * period index, then by job.
         */
        private Comparable createDetailRowKey(String jobKey, DateTime ttDate, int ttSequence) {
            return new SimpleCompoundComparable(ttDate.getTime(), new Integer(ttSequence), createSumRowKey(jobKey, true));
        }
    }

    /**
     * Holds the chosen jobs and resolves their projects and processes through the consolidated
     * results, giving ResultData and TTIterator one lookup point.
     */
    private class ProcessList {
        private ResultPROHIR consolidatedProjects;
        private ResultPROC consolidateProcesses;

        /**
         * Maps a job key to its job document; it is the set TTIterator checks before using a time
         * tracking.
         */
        private Map jobs = new HashMap();

        public ProcessList(ResultPROHIR consolidatedProjects, ResultPROC consolidatedProcesses) {
            this.consolidatedProjects = consolidatedProjects;
            this.consolidateProcesses = consolidatedProcesses;
        }

        /**
         * A second job with the same key replaces the first.
         */
        public void addJob(Document job) {
            jobs.put(job.stringValue("Job"), job);
        }

        public boolean containsJob(String jobKey) {
            return jobs.containsKey(jobKey);
        }

        public Document getJob(String jobKey) {
            return (Document)jobs.get(jobKey);
        }

        public de.norvovex.pmkernel.Process getProcess(String processKey) {
            return consolidateProcesses.getProcess(processKey);
        }

        /**
         * Returns null when the job has no project link; otherwise the project document from the
         * consolidated hierarchy, which also carries the TopProject link read by the callers.
         */
        public Document getProject(Document job) {
            DocumentLink projectLink = (DocumentLink)job.documentLinkValue("Project");
            if (projectLink != null) {
                String projectKey = projectLink.getKey(0);
                return (Document)((ProjectDocument)consolidatedProjects
                        .getProject(projectKey)).getDocument();
            }
            return null;
        }
    }

    /**
     * Receives each time tracking of the date range in date order. It ignores entries whose job is
     * not in the process list. The first entry for a summary row fills that row's links and
     * captions; every entry adds hours, widens dates and writes detail rows.
     */
    private class TTIterator extends QueryResultIterator {
        private ProcessList processList;
        private ResultData result;
        private ResultPROHIR consolidatedProjects;
        /**
         * Caches working hours per employee key, so each employee's calendar is read at most once
         * per run.
         */
        private Map hoursPerDayByEmployee;
        /**
         * Job keys whose EstimatedTime is already in PlannedTime, so planned time is counted once
         * per job however many entries it has.
         */
        private Set plannedJobs = new HashSet();
        private boolean jobDetail;

        public TTIterator(Application application, Query query, ProcessList processList, ResultData result,
                ResultPROHIR consolidatedProjects, boolean jobDetail) {
            super(application, query);
            hoursPerDayByEmployee = new HashMap();
            this.processList = processList;
            this.result = result;
            this.consolidatedProjects = consolidatedProjects;
            this.jobDetail = jobDetail;
        }

        /**
         * Returns the employee's calendar hours per day. It falls back to 8 when that value is
         * zero or less, or when loading the employee or calendar fails. For example, 6 gives 6 and
         * 0 gives 8. The result, including a fallback, is cached under the employee key.
         */
        private double getHoursPerDay(DocumentLink employeeLink) {
            String employeeKey = employeeLink.getKey(0);
            Double hoursPerDay = (Double)hoursPerDayByEmployee.get(employeeKey);
            if (hoursPerDay == null) {
                try {
                    Document employee = application.getDocument(employeeLink);
                    Employee employeeUtility = new Employee(employee);
                    Calendar calendar = employeeUtility.getCalendar();
                    double hours = calendar.getWorkingHoursDay();

                    hoursPerDay = new Double((hours <= 0.)?8:hours);
                }
                catch(Exception e) {
                    hoursPerDay = new Double(8.);
                }
                hoursPerDayByEmployee.put(employeeKey, hoursPerDay);
            }
            return hoursPerDay.doubleValue();
        }

        public boolean iterateImpl(Document timeTracking) {
            String jobKey = timeTracking.stringValue("Job");
            DateTime ttDate = timeTracking.dateValue("Date");
            // Only entries whose job was chosen by createProcessList count; all others are skipped
            // but iteration goes on.
            if (processList.containsJob(jobKey)) {
                Document sumRow = result.getSumRow(jobKey);
                // A summary row is new while its Job field is still null. When the template has
                // JobCaption, that field must also still be null.
                boolean newRow = sumRow.getValue("Job").isNull();
                if (sumRow.hasValue("JobCaption"))
                    newRow = sumRow.getValue("Job").isNull() && sumRow.getValue("JobCaption").isNull();

                Document job = processList.getJob(jobKey);
                DocumentLink jobLink = job.createDocumentLink();
                DocumentLink occupationLink = job.documentLinkValue("Occupation");
                DocumentLink employeeLink = job.documentLinkValue("Employee");

                Document project = processList.getProject(job);
                DocumentLink projectLink = null;
                DocumentLink topProjectLink = null;
                if (project != null) {
                    projectLink = project.createDocumentLink();
                    topProjectLink = project.documentLinkValue("TopProject");
                }

                // Identity fields are written once per row, by the first (earliest) entry; later
                // entries only add to sums and widen dates.
                if (newRow) {
                    String processKey = job.stringValue("ProcessId");
                    DocumentLink processLink = new DocumentLink(".", "Default", "Process", new Value(processKey));

                    if (project!=null) {
                        sumRow.setValue("TopProject", topProjectLink);
                        sumRow.setValue("Project", projectLink);
                    }

                    if (jobDetail)
                        sumRow.setValue("Job", jobLink);
                    else
                        sumRow.setValue("Job", processLink);
                    sumRow.setValue("Occupation", occupationLink);

                    // CostCenter and Unit are copied only if the row's template has those fields.
                    if (project != null) {
                        copyValue(project, sumRow, "CostCenter", "CostCenter");
                        copyValue(project, sumRow, "Unit", "Unit");
                    }

                    if (showCaptionFields) {
                        if (project!=null) {
                            sumRow.setValue("ProjectCaption", application.getCaption(projectLink, false));
                            sumRow.setValue("TopProjectCaption", application.getCaption(topProjectLink, false));
                        }
                        if (jobDetail)
                            sumRow.setValue("JobCaption", application.getCaption(jobLink, false));
                        else
                            sumRow.setValue("JobCaption", application.getCaption(processLink, false));
                        sumRow.setValue("OccupationCaption", application.getCaption(occupationLink, false));
                    }

                    // In process mode the Employees collection lists the employee of every job of
                    // the consolidated process, not only the jobs chosen here; in caption mode
                    // their captions are joined by newlines.
                    if (!jobDetail) {
                        de.norvovex.pmkernel.Process process = processList.getProcess(processKey);
                        EntityList jobs = process.getJobs();
                        String employeeCaption = "";
                        for (int i = 0; i < jobs.size(); i++) {
                            JobDocument jobDocumentUtility = (JobDocument)jobs.get(i);
                            DocumentLink employee = jobDocumentUtility.getDocument().documentLinkValue("Employee");
                            sumRow.collectionValue("Employees").add(new Value(employee));
                            if (showCaptionFields) {
                                if (i>0)
                                    employeeCaption += "\n";
                                employeeCaption += application.getCaption(employee, false);
                            }
                        }
                        if (showCaptionFields)
                            sumRow.setValue("EmployeeCaption", employeeCaption);
                    }
                    else {
                        sumRow.setValue("Employee", employeeLink);
                        if (showCaptionFields)
                            sumRow.setValue("EmployeeCaption", application.getCaption(employeeLink, false));
                    }
                }

                // Over all chosen jobs that feed this row, PlannedBegin keeps the earliest planned
                // begin and PlannedEnd the latest planned end.
                copyMinDate(job, sumRow, "BeginDatePlanning", "PlannedBegin");
                copyMaxDate(job, sumRow, "EndDatePlanning", "PlannedEnd");

                double timeHours = timeTracking.doubleValue("Time");
                // Hours are converted with the job employee's working day. For example, 4 hours on
                // an 8-hour calendar adds 0.5 to Time[Pd].
                double timePd = timeHours/getHoursPerDay(employeeLink);
                addValue(sumRow, "Time", timeHours);
                addValue(sumRow, "Time[Pd]", timePd);

                // ActualBegin and ActualEnd follow the earliest and latest entry dates seen for
                // the row.
                copyMinDate(timeTracking, sumRow, "Date", "ActualBegin");
                copyMaxDate(timeTracking, sumRow, "Date", "ActualEnd");

                double plannedTime = job.doubleValue("EstimatedTime");
                // Set.add returns true only the first time a job key is seen, so the second entry
                // of the same job adds no planned time.
                if (plannedJobs.add(jobKey))
                    addValue(sumRow, "PlannedTime", plannedTime);

                // JobClosed keeps the latest closing date among the row's jobs; a job without one
                // leaves the field as it is.
                copyMaxDate(job, sumRow, "Closed", "JobClosed");

                TimeTracking timeTrackingUtility = new TimeTracking(timeTracking);
                // In period mode every period of the entry gets its own detail row, keyed by its
                // index, with its own hours, note, and optional internal note and location.
                if (showTimePeriods) {
                    // use the detail of the time tracking, add the data to the detail rows
                    int count = timeTrackingUtility.getPeriodCount();
                    for(int i = 0; i < count; i++) {
                        DependentTimePeriod period = timeTrackingUtility.getDependentPeriod(i);
                        Document detailRow = result.getDetailRow(jobKey, ttDate, i);

                        fillTimeTrackingData(detailRow, project, projectLink,
                                topProjectLink, ttDate, jobLink, employeeLink,
                                occupationLink);

                        detailRow.setValue("Time", period.getHours());
                        detailRow.setValue("TTComment", period.getNote());
                        if (showInternalNoteField)
                            detailRow.setValue("TTInternalComment", period.getInternalNote());
                        if (showLocation)
                            detailRow.setValue("TTLocation", period.getLocation());
                    }
                }
                else {
                    // Without period mode the entry gives one detail row with sequence 0, holding
                    // the whole entry's hours and its overall notes.
                    Document detailRow = result.getDetailRow(jobKey, ttDate, 0);

                    fillTimeTrackingData(detailRow, project, projectLink,
                            topProjectLink, ttDate, jobLink, employeeLink,
                            occupationLink);

                    detailRow.setValue("Time", timeHours);
                    String note = timeTrackingUtility.getNote();
                    if (note != null)
                        detailRow.setValue("TTComment", note);
                    if (showInternalNoteField) {
                        String iNote = timeTrackingUtility.getInternalNote();
                        if (iNote != null)
                            detailRow.setValue("TTInternalComment", iNote);
                    }
                    if (showLocation) {
                        // Joins the locations of all periods with newlines, writing an empty
                        // string for a missing one. For example, "A", null, "B" gives "A\n\nB".
                        StringBuffer locBuf = new StringBuffer();
                        for (int i=0; i<timeTrackingUtility.getPeriodCount(); ++i) {
                            String tempLoc = timeTrackingUtility.getLocation(i);
                            if (i > 0)
                                locBuf.append("\n");
                            locBuf.append(tempLoc==null?"":tempLoc);
                        }
                        detailRow.setValue("TTLocation", new Value(locBuf.toString()));
                    }
                }
            }
            return true;
        }

        /**
         * Writes the link fields shared by every detail row of an entry. When the project is null
         * the project links and captions are left empty.
         */
        private void fillTimeTrackingData(Document detailRow, Document project, DocumentLink projectLink,
                DocumentLink topProjectLink, DateTime ttDate, DocumentLink jobLink, DocumentLink employeeLink,
                DocumentLink occupationLink) {
            if (project!=null) {
                detailRow.setValue("TopProject", topProjectLink);
                detailRow.setValue("Project", projectLink);
            }

            detailRow.setValue("Date", ttDate);
            detailRow.setValue("Job", jobLink);
            detailRow.setValue("Employee", employeeLink);
            detailRow.setValue("Occupation", occupationLink);

            copyValue(project, detailRow, "Unit", "Unit");

            if (showCaptionFields) {
                if (project!=null) {
                    detailRow.setValue("ProjectCaption", application.getCaption(projectLink, false));
                    detailRow.setValue("TopProjectCaption", application.getCaption(topProjectLink, false));
                }
                detailRow.setValue("JobCaption", application.getCaption(jobLink, false));
                detailRow.setValue("EmployeeCaption", application.getCaption(employeeLink, false));
                detailRow.setValue("OccupationCaption", application.getCaption(occupationLink, false));
            }
        }

        /**
         * Adds value to a numeric field only when the row's template defines it; otherwise the
         * call does nothing.
         */
        private void addValue(Document sumRow, String field, double value) {
            if (sumRow.hasValue(field))
                sumRow.setValue(field, sumRow.doubleValue(field) + value);
        }

        /**
         * Copies a field only when the destination's template defines it; the source value is
         * copied as is, including null values.
         */
        private void copyValue(Document source, Document destination, String sourceField, String destinationField) {
            if (destination.hasValue(destinationField))
                destination.setValue(destinationField, source.getValue(sourceField));
        }

        /**
         * Writes the source date when the destination field exists, the source date is not null,
         * and the destination is empty or later. For example, a destination of the 5th and a
         * source of the 3rd gives the 3rd.
         */
        private void copyMinDate(Document source, Document destination, String sourceField, String destinationField) {
            if (destination.hasValue(destinationField)) {
                DateTime date = source.dateTimeValue(sourceField);
                if (date != null) {
                    DateTime destinationDate = destination.dateTimeValue(destinationField);
                    if (destinationDate == null || date.compare(destinationDate) < 0)
                        destination.setValue(destinationField, date);
                }
            }
        }

        /**
         * Mirror of copyMinDate that keeps the later date. For example, a destination of the 5th
         * and a source of the 9th gives the 9th, while a null source leaves the 5th.
         */
        private void copyMaxDate(Document source, Document destination, String sourceField, String destinationField) {
            if (destination.hasValue(destinationField)) {
                DateTime date = source.dateTimeValue(sourceField);
                if (date != null) {
                    DateTime destinationDate = destination.dateTimeValue(destinationField);
                    if (destinationDate == null || date.compare(destinationDate) > 0)
                        destination.setValue(destinationField, date);
                }
            }
        }

    }

}
