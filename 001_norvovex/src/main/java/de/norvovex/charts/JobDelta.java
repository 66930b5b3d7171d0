/*
 * Builds a chart that compares each job's planned working time with the time actually booked on
 * it, as a table report and optionally with a chart image. evaluate reads the menu parameters,
 * runs the consolidators, and hands everything to getData. getData narrows projects, employees and
 * jobs into queries, loads time bookings in packages and feeds each job to evaluateJob.
 * evaluateJob turns a job into one report row and files it in a ProcessList, grouped by project
 * and process. createList then emits either every job row or one summed row per process, and
 * evaluate renders that list with the parameter summary as footer.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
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
import com.infodesire.v20.report.chart.ChartReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.TimeoutException;

import de.norvovex.pmkernel.JobEndDeviationStatus;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.consolidation.employeeCaptions.ConsolidatorEMPCAP;
import de.norvovex.pmkernel.consolidation.jobCaptions.ConsolidatorJOBCAP;
import de.norvovex.pmkernel.consolidation.processes.ConsolidatorPROC;
import de.norvovex.pmkernel.consolidation.processes.ResultPROC;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ConsolidatorPROHIR;
import de.norvovex.pmkernel.consolidation.projectHierarchy.ResultPROHIR;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.info.JobEndDeviations;
import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.project.Unit;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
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
 * Chart plugin with a reflection constructor and an application-bound constructor. Only the second
 * reads the customization and builds the row template, so the flags below are set only on
 * instances created with an application.
 */
public class JobDelta extends AbstractReportBasedChart {

    public final static String unableToGetDifference = "n/a";
    /**
     * Set from the "ShowTopProjectInChart" customization; it adds the TopProject column and makes
     * evaluateJob resolve the top of each job's project hierarchy.
     */
    private boolean showTopProject;
    /**
     * Set from the "TimeTracker" customization "NormalizeTimes"; it adds the NormalizedTime
     * column, the normalized value per job and a normalized series in the chart image.
     */
    private boolean showNormalisation;
    /**
     * Largest number of equality expressions combined into one query package in getData, taken
     * from projectile when the chart is constructed.
     */
    private int maxPackageSize;

    private final static String chartDocumentType = "JobDelta";

    /**
     * True only when the "Projectile" customization has an "AheadThreshold" value; it enables the
     * deviation columns in the template, in evaluateJob and in createList.
     */
    private boolean showDeviationState;
    /**
     * When true, the template gets the caption string fields and evaluateJob fills them with
     * captions fetched without access control.
     */
    protected boolean showCaptionFields = false;
    /**
     * Incremented once for each job row whose caption fields are filled in evaluateJob.
     */
    int cJob;

    /**
     * Default Konstruktor für Reflection
     */
    public JobDelta() {
    }

    /**
     * Realer Konstruktor zum Instanziieren eines Charts
     * 
     * @param application
     *            Applikation
     */
    public JobDelta(Application application) {
        // The chart document type passed up here is also the template name that createTemplate
        // looks up and that evaluateJob creates rows from.
        super(application, chartDocumentType);

        // Read once here; a change in the limit reaches only charts constructed afterwards.
        this.maxPackageSize = projectile.getMaxQueryExpressions();

        // Every flag below defaults to false and is set only when its customization document
        // exists, holds the field and the field is true, so a missing customization leaves all
        // optional columns off.
        Document config = projectile.getCustomization("Projectile");
        showTopProject = false;

        if (config != null && config.hasValue("ShowTopProjectInChart") && config.booleanValue("ShowTopProjectInChart")) {

            showTopProject = true;
        }

        // Normalization is taken from a separate customization document, so it is switched on
        // independently of the "Projectile" settings.
        Document normConfig = projectile.getCustomization("TimeTracker");
        showNormalisation = false;

        if (normConfig != null && normConfig.hasValue("NormalizeTimes") && normConfig.booleanValue("NormalizeTimes")) {

            showNormalisation = true;
        }

        // Wenn Abweichungseinstellungen bekannt sind, dann Wert darstellen
        showDeviationState = false;

        // Only the presence of the threshold is tested, not its value, so any stored
        // AheadThreshold turns the deviation columns on.
        if (config != null && config.hasValue("AheadThreshold")) {
            showDeviationState = true;
        }

        // if set, the caption fields of top project, project, process, job and employee are filled
        if (config != null && config.hasValue("ShowCaptionFieldsInReportCharts")
                && config.booleanValue("ShowCaptionFieldsInReportCharts")) {
            this.showCaptionFields = true;
        }

        // Must run after all flags are set, because the field list of the template depends on
        // them.
        createTemplate();
    }

    /**
     * Evaluiere das Chart
     * 
     * @param parameters
     *            Parameter
     * @param evaluationResult
     *            Auswertung
     * @return OK
     */
    @Override
    public boolean evaluate(Document parameters, ChartResult evaluationResult) throws TimeoutException {

        // Reference moment passed to evaluateJob and createList, where each job's status is taken
        // at today.getTime().
        DateTime today = new DateTime();
        today.setMidnight(false);

        // Both flags come straight from the parameters; JobDetail chooses between one row per job
        // and one summed row per process in createList.
        boolean showJobsWithoutTrackedTime = parameters.booleanValue("ShowDocumentsWithoutTrackedTime");
        boolean jobDetail = parameters.booleanValue("JobDetail");

        boolean useTimeTrackings = false;
        DateTime start = null;
        DateTime end = null;

        // The test uses the date-time value but the stored bound is the date value; any given
        // bound switches getData into the time-booking mode.
        if (parameters.dateTimeValue("Start") != null) // Es wurde ein Anfangsdatum angegeben
        {

            useTimeTrackings = true;
            start = parameters.dateValue("Start");
        }

        if (parameters.dateTimeValue("End") != null) // Es wurde ein Enddatum angegeben
        {

            useTimeTrackings = true;
            end = parameters.dateValue("End");
        }

        // Only milestone links are loaded here; they serve solely to derive a period end when the
        // parameters give none.
        Collection inputData = parameters.collectionValue("Inputdata");
        CollectionDocument selectedMilestones = new CollectionDocumentImpl(application);

        for (int i = 0; i < inputData.size(); i++) {

            DocumentLink link = inputData.get(i).documentLinkValue();

            if (link.getType().equals("Milestone")) {
                // Access control is switched off on the link so the milestone can be read for its
                // date even when the user may not open it.
                link.setAccessControl(false);

                Document msDoc = null;
                try {

                    // A milestone the user may not read is skipped silently, while datastore
                    // errors are logged; in both cases it is left out of the list.
                    msDoc = application.getDocument(link);
                } catch (AccessException ex) {
                } catch (DatastoreException ex) {

                    application.log(ex);
                }

                if (msDoc != null) {
                    selectedMilestones.addDocument(msDoc);
                }
            }
        }

        // Without an explicit end the latest dated milestone becomes the end: for two milestones,
        // the later of the two dates wins, and milestones without a date are ignored. If none has
        // a date, end stays null and time bookings are only used when a start was given.
        if (end == null) // es wurde kein Ende angegeben -> versuchen Ende aus
        {
            // ausgewählten MSen zu entnehmen
            DateTime lastMSDate = null;

            for (int msi = 0; msi < selectedMilestones.getDocumentCount(); msi++) {

                Document msDoc = selectedMilestones.getDocument(msi);

                if (!msDoc.getValue("Date").isNull()) {
                    DateTime msDate = msDoc.dateValue("Date");

                    // The first dated milestone seeds the maximum; later ones replace it only when
                    // they compare greater, and each stored value is a new DateTime built from the
                    // milestone date.
                    if (lastMSDate == null) {
                        lastMSDate = new DateTime(msDate);
                    } else if (lastMSDate.compare(msDate) < 0) // jetzige
                    // ist
                    // größer
                    {
                        lastMSDate = new DateTime(msDate);
                    }
                }
            }

            // Finding a milestone date alone is enough to switch on the time-booking mode, even
            // without any Start parameter.
            if (lastMSDate != null) // es wurde ein maximales Datum von MS gefunden
            {
                useTimeTrackings = true;
                end = new DateTime(lastMSDate);
            }
        }

        // The consolidation Manager runs each request; every waitForResult call blocks until that
        // consolidator delivers or the timeout passes, and the four requests run one after
        // another.
        Manager manager = (Manager) (application.getComponentOfType(Manager.class));

        // Timeout in milliseconds, 3600000 being one hour, used for each of the four consolidator
        // requests.
        long timeout = 3600000;

        ConsolidatorEMPCAP consolidatorEMP = new ConsolidatorEMPCAP(application.getDefaultDatastore());
        SimpleRequest request = new SimpleRequest(consolidatorEMP);
        manager.waitForResult(request, 0, timeout);

        ConsolidatorJOBCAP consolidatorJOB = new ConsolidatorJOBCAP(application.getDefaultDatastore());
        request = new SimpleRequest(consolidatorJOB);
        manager.waitForResult(request, 0, timeout);

        // Its project hierarchy result is used by evaluateJob to resolve projects and top projects
        // and by getData to expand projects to their subprojects.
        ConsolidatorPROHIR consolidatorPH = new ConsolidatorPROHIR(application.getDefaultDatastore(), null);
        request = new SimpleRequest(consolidatorPH);
        ResultPROHIR consolidatedProjects = (ResultPROHIR) manager.waitForResult(request, 0, timeout);

        // An empty field set is passed to the process consolidator; its result supplies the
        // Process objects looked up by ProcessId in evaluateJob.
        Set fields = new HashSet();

        ConsolidatorPROC consolidatorPROC = new ConsolidatorPROC(application.getDefaultDatastore(), fields);
        request = new SimpleRequest(consolidatorPROC);
        ResultPROC consolidatedProcesses = (ResultPROC) manager.waitForResult(request, 0, timeout);

        // Shared across all evaluateJob calls of this run; it holds the "Job" key of every
        // evaluated job so a job reached through several paths yields only one row.
        Set evaluatedJobs = new HashSet();

        // Collects the rows built by evaluateJob grouped by project and process; documentCache
        // maps each job link to its job document.
        ProcessList processList = new ProcessList();
        Map documentCache = new HashMap();
        // In time-booking mode getData already evaluates the jobs itself; otherwise it only
        // returns the filtered, sorted job documents.
        Vector jobs = getData(parameters, useTimeTrackings, start, end, evaluatedJobs, showJobsWithoutTrackedTime, processList,
                documentCache, consolidatedProjects, consolidatedProcesses, today);

        Hashtable timetrackings = new Hashtable();

        // Here the empty timetrackings table is passed with useTimeTrackings false, so evaluateJob
        // takes each job's actual time from getActualTime(true) instead of from bookings.
        if (!useTimeTrackings) // ohne Auswertungszeitraum wurden die Jobs in getData nicht ausgewertet
        { // -> hier auswerten
            for (int i = 0; i < jobs.size(); i++) {
                evaluateJob((Document) jobs.elementAt(i), timetrackings, useTimeTrackings, start, end, evaluatedJobs,
                        processList, documentCache, consolidatedProjects, consolidatedProcesses, today);
            }
        }

        // createList flattens the ProcessList into report rows, either job rows or per-process
        // sums, depending on jobDetail.
        CollectionDocument reportData = createList(processList, documentCache, jobDetail, today); // Zuordnen zu
        // Prozess und
        // evtl.
        // Aggregation
        // je Prozess

        ReportDefinition reportDefinition = getReportDefinition("JobDelta");

        // The first row serves as report template; with no rows the report definition keeps its
        // own template.
        if (reportData.getDocumentCount() > 0) {

            Document line = reportData.getDocument(0);
            reportDefinition.setTemplate(line);
        }

        // The image definition is always created but only configured and rendered when "WithImage"
        // is set.
        ReportDefinition imageDefinition = new ReportDefinition("JobDeltaImage");

        if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage")) {

            // Width is read without a fallback, while Height falls back to 600 when the parameter
            // is absent or null.
            int Width = parameters.intValue("Width");
            int Height = 600;

            if (parameters.hasValue("Height") && !parameters.getValue("Height").isNull()) {
                Height = parameters.intValue("Height");
            }

            // Chart type defaults to 2 and is otherwise parsed from the parameter's string value
            // into an int, then narrowed to a byte.
            int chartType = 2;

            if (parameters.hasValue("ChartType") && !parameters.getValue("ChartType").isNull()) {
                chartType = new Value(parameters.stringValue("ChartType")).intValue();
            }

            imageDefinition.setDocumentType(chartDocumentType);
            imageDefinition.setChartType((byte) chartType);
            imageDefinition.setChartFileFormat((byte) 0);
            imageDefinition.setChartHeight(Height);
            imageDefinition.setChartWidth(Width);

            // Einträge hinzufügen
            if (jobDetail) {

                // The first series is the category label: the job number with JobDetail, otherwise
                // the process number, matching the kind of rows createList produces.
                imageDefinition.add(application.getCaption("Document", "JobNumber"), true, (byte) 0, false, null,
                        application.getCaption("Document", "Job"), 1, -1, -1, -1, false);

            } else {

                imageDefinition.add(application.getCaption("Document", "ProcessNumber"), true, (byte) 0, false, null,
                        application.getCaption("Document", "Process"), 1, -1, -1, -1, false);
            }

            // Estimated and actual time are always drawn; the argument pattern differs from the
            // label series in its first two numeric arguments.
            imageDefinition.add(application.getCaption("Document", "EstimatedTime"), true, (byte) 0, false, null,
                    application.getCaption("Document", "EstimatedTime"), -1, 1, -1, -1, false);

            imageDefinition.add(application.getCaption("Document", "ActualTime"), true, (byte) 0, false, null,
                    application.getCaption("Document", "ActualTime"), -1, 1, -1, -1, false);

            // The normalized series is added only when normalization is on, because only then does
            // the template contain NormalizedTime.
            if (showNormalisation) {

                imageDefinition.add(application.getCaption("Document", "NormalizedTime"), true, (byte) 0, false, null,
                        application.getCaption("Document", "NormalizedTime"), -1, 1, -1, -1, false);
            }

            imageDefinition.add(application.getCaption("Document", "Difference"), true, (byte) 0, false, null,
                    application.getCaption("Document", "Difference"), -1, 1, -1, -1, false);

            // As for the table report, the image uses the first data row as template when there is
            // one.
            if (reportData.getDocumentCount() > 0) {

                Document line = reportData.getDocument(0);
                imageDefinition.setTemplate(line);
            }
        }

        // The output format is derived from the "Display" parameter string by Report.outputFormat.
        byte format = Report.outputFormat(parameters.stringValue("Display"));
        // Index 0 of the returned pair is the directory the report files are written into.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        String urlBase = null;

        // Under a servlet the link base is the servlet URL; otherwise it is the "ApplicationURL"
        // system property turned into a String by concatenation.
        if (application instanceof ServletApplication) {

            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = application.getSystemProperty("ApplicationURL") + "";
        }

        try {

            // Created before the footer is assembled, because the footer is read from and then
            // replaced on this report.
            Report report = Report.createReport(reportDefinition, reportData, format, urlBase);

            // Menü-Parameter ausgeben, um diese in der Übersicht mit anzuzeigen
            TokenStream parameterInfo = new TokenStream();

            if (parameters.hasValue("WithImage") && parameters.booleanValue("WithImage")) {

                // The chart image report runs on the same rows as the table report, so both show
                // identical values.
                Report imageReport = new ChartReport(application, reportData, imageDefinition);

                // Only the first generated file of the image report is embedded.
                Fileset imageReportFiles = imageReport.generate(outputDirectory);

                File imageFile = imageReportFiles.get(0);

                // Erzeuge Bild
                Image image = new Image(imageFile.getAbsolutePath());

                // A one-cell table with a single space is written before and after the image as
                // spacing around it in the footer.
                Table emptyLine = new Table(1);
                parameterInfo.write(emptyLine);
                parameterInfo.write(new SimpleCell(" "));
                parameterInfo.close(emptyLine);

                parameterInfo.write(image);

                parameterInfo.write(emptyLine);
                parameterInfo.write(new SimpleCell(" "));
                parameterInfo.close(emptyLine);
            }

            // Parameter info follows the image, so the footer order is image, menu parameters,
            // then any footer the report definition already had.
            ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

            Block reportFooter = report.getReportFooter();

            // The original footer is evaluated with a null argument and flushed into the same
            // stream, so it is kept below the parameter info rather than lost.
            if (reportFooter != null) {
                reportFooter.evaluate(null).flush(parameterInfo);
            }

            // The combined stream replaces the report's footer before generation, so the generated
            // files contain it.
            report.setReportFooter(parameterInfo);

            // The generated table report files are handed to the result; the image file reaches
            // the output only through the footer.
            evaluationResult.addFiles(report.generate(outputDirectory));
        } catch (ParseException ex) {

            // All four catch blocks do the same: log, mark the result invalid and report the
            // exception message as an unlocalized string.
            application.log(ex);
            evaluationResult.setValid(false);
            evaluationResult.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (ApplicationException ex) {

            application.log(ex);
            evaluationResult.setValid(false);
            evaluationResult.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (IOException ex) {

            application.log(ex);
            evaluationResult.setValid(false);
            evaluationResult.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (BaseException ex) {

            application.log(ex);
            evaluationResult.setValid(false);
            evaluationResult.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }

        // The return value is true even after a failure; callers must check the validity flag on
        // evaluationResult instead.
        return true;
    }

    /**
     * Builds and registers the row template under the chart document type unless one already
     * exists. Because an existing template is reused as is, the flags of the first constructed
     * chart fix the column set for later instances.
     */
    private void createTemplate() {

        // An existing template short-circuits the build, so a customization change does not alter
        // columns until that cached template is gone.
        Document template = application.getTemplate(chartDocumentType);

        if (template == null) {

            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + chartDocumentType);

                // TopProject and its caption appear only with showTopProject; the other caption
                // fields follow showCaptionFields alone.
                if (showTopProject) {

                    dh.put("FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");

                    if (this.showCaptionFields) {
                        dh.put("FieldName=TopProjectCaption IsKey=0 Type=STRING Descriptive=0");
                    }
                }

                dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");

                if (this.showCaptionFields) {
                    dh.put("FieldName=ProjectCaption IsKey=0 Type=STRING Descriptive=0");
                }

                dh.put("FieldName=Process IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Process");

                if (this.showCaptionFields) {
                    dh.put("FieldName=ProcessCaption IsKey=0 Type=STRING Descriptive=0");
                }
                dh.put("FieldName=ProcessNumber IsKey=0 Type=STRING");

                dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job");

                if (this.showCaptionFields) {
                    dh.put("FieldName=JobCaption IsKey=0 Type=STRING Descriptive=0");
                }

                dh.put("FieldName=JobNumber IsKey=0 Type=STRING");

                // Collection of job links; createList fills it in each per-process sum row with
                // every job in that process.
                dh.put("FieldName=Jobs IsKey=0 Type=COLLECTION DefaultType=DOCUMENT_LINK AllowedDocumentType=Job");

                dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");

                if (this.showCaptionFields) {
                    dh.put("FieldName=EmployeeCaption IsKey=0 Type=STRING Descriptive=0");
                }

                // Only EstimatedTime gets a default field value of 0; the other duration fields
                // have none.
                dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION FieldValue=0");
                dh.put("FieldName=TotalEstimatedTime IsKey=0 Type=FLOAT SubType=DURATION");
                dh.put("FieldName=ActualTime IsKey=0 Type=FLOAT SubType=DURATION");
                if (showNormalisation) {
                    dh.put("FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION");
                }

                dh.put("FieldName=Difference IsKey=0 Type=FLOAT SubType=DURATION");

                dh.put("FieldName=Begin IsKey=0 Type=DATE");
                dh.put("FieldName=End IsKey=0 Type=DATE");
                dh.put("FieldName=Active IsKey=0 Type=STRING");
                dh.put("FieldName=ProjectClosed IsKey=0 Type=DATE");
                dh.put("FieldName=PercentCompleted IsKey=0 Type=FLOAT");
                dh.put("FieldName=EstimatedRemainingEffort IsKey=0 Type=FLOAT SubType=DURATION");
                dh.put("FieldName=State IsKey=0 Type=FLOAT Precision=2");

                // The deviation states use the JobEndDeviation captions category; together with
                // the prognosed ends and percentages they exist only when showDeviationState is
                // on.
                if (showDeviationState) {
                    dh.put("FieldName=TimeDeviationState1 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING");
                    dh.put("FieldName=TimeDeviationState2 CaptionsCategory=JobEndDeviation IsKey=0 Type=STRING");

                    dh.put("FieldName=PrognosedEarliestEnd IsKey=0 Type=DATE");
                    dh.put("FieldName=PrognosedPlannedEnd IsKey=0 Type=DATE");

                    dh.put("FieldName=TimeDeviationPercent1 IsKey=0 Type=FLOAT Precision=2");
                    dh.put("FieldName=TimeDeviationPercent2 IsKey=0 Type=FLOAT Precision=2");
                }

                template = dh.getDocument(application);
                // The template is bound to the template datastore before being stored, so
                // documents created from it belong to that store.
                template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());

                // Put this new template in the template cache, later
                // retrievals will succeed
                application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
            } catch (DuplicateValueException ex) {

                // On a duplicate field definition the error is only logged and nothing is
                // registered, so application.create for this type depends on a template from
                // elsewhere.
                application.log(ex);
            }
        }
    }

    /**
     * Turns one job document into a report row and files it with its project and process in
     * processList. With useTimeTrackings the actual time comes from the booking collection under
     * the job key in timeTrackings, an empty collection standing in when the key is absent;
     * without it the job computes its own actual time. Planned time is limited to begin and end.
     */
    private void evaluateJob(Document jobDocument, Hashtable timeTrackings, boolean useTimeTrackings, DateTime begin,
            DateTime end, Set evaluatedJobs, ProcessList processList, Map documentCache, ResultPROHIR consolidatedProjects,
            ResultPROC consolidatedProcesses, DateTime today) {

        // evtl. ist ein Job in mehreren durchzuführenden Projekten enthalten ->
        // keine doppelte Auswertung der JobDaten
        if (evaluatedJobs.contains(jobDocument.stringValue("Job"))) {
            return;
        }

        // The key is recorded before any work, so a job reaching this method a second time in the
        // same run returns at once.
        evaluatedJobs.add(jobDocument.stringValue("Job"));

        // The row is created from the template registered by createTemplate, so only fields
        // present there can be filled.
        Document jobRow = application.create(chartDocumentType);
        Document project = null;
        
        DocumentLink projectLink = jobDocument.documentLinkValue("Project");

        if (projectLink != null) {

            // The project is resolved through the consolidated hierarchy by the first key of the
            // job's project link; when it is not found there the row has no Project and no top
            // project.
            ProjectDocument projectDocument = (ProjectDocument) consolidatedProjects.getProject(projectLink.getKey(0));

            if (projectDocument != null) {
                project = projectDocument.getDocument();
            }
        }

        // The job's own link is cached with the document and reused further down as the link for
        // the job caption.
        DocumentLink jobLink = jobDocument.createDocumentLink();
        documentCache.put(jobLink, jobDocument);

        Document topProject = null;
        if (showTopProject && project != null) {
            // Top project lookup uses the same project key; it runs only when the project itself
            // was resolved.
            topProject = ((ProjectDocument) consolidatedProjects.getTopProject(projectLink.getKey(0))).getDocument();
        }
        Job jobUtil = new Job(jobDocument);

        Status state = null;

        // In time-booking mode the job's actual time is restricted to the supplied bookings;
        // otherwise getActualTime(true) is used without a period.
        if (useTimeTrackings) { // Wenn Anfang und/oder Ende des Auswertungszeitraums geliefert ist, übergebene TT verwenden

            if (timeTrackings.get(jobDocument.stringValue("Job")) == null) { // wenn es keine TT für diesen Job gibt
                // A job without an entry in the table is evaluated against an empty collection, so
                // such a job still gets a row.
                state = jobUtil.getActualTime(new CollectionDocumentImpl(application, ""));

            } else {

                state = jobUtil.getActualTime((CollectionDocument) timeTrackings.get(jobDocument.stringValue("Job")));
            }

        } else {

            // This is the path taken when evaluate calls here after getData without a start or
            // end.
            state = jobUtil.getActualTime(true);
        }

        if (showTopProject) {

            // When the hierarchy gives a top project it fills TopProject; otherwise the job's own
            // project is used, so the column is filled whenever a project was resolved.
            if (topProject != null) { // obergeordnetes Projekt ist bereits enthalten

                jobRow.setValue("TopProject", Value.create(topProject.createDocumentLink()));

                if (this.showCaptionFields) {
                    DocumentLink topLink = topProject.createDocumentLink();
                    topLink.setAccessControl(false);
                    jobRow.setValue("TopProjectCaption", application.getCaption(topLink, false));
                }

            } else if (project != null) { // keine obergeordnetes Projekt ist enthalten -> enthaltenen
                // Projektdaten verwenden

                jobRow.setValue("TopProject", Value.create(project.createDocumentLink()));

                // Caption links have access control switched off, so captions appear even for
                // documents the user cannot open.
                if (this.showCaptionFields) {
                    DocumentLink proLink = project.createDocumentLink();
                    proLink.setAccessControl(false);
                    jobRow.setValue("TopProjectCaption", application.getCaption(proLink, false));
                }
            }
        }

        // Process, process number, job link and job number are copied for every row; the Number
        // field of the job feeds JobNumber.
        jobRow.setValue("Process", Value.create(jobDocument.documentLinkValue("Process")));
        jobRow.setValue("ProcessNumber", jobDocument.getValue("ProcessNumber"));
        jobRow.setValue("Job", Value.create(jobDocument.createDocumentLink()));
        jobRow.setValue("JobNumber", jobDocument.getValue("Number"));

        // Each caption is looked up only when the source link field is not null; the job caption
        // is always set because the job link exists.
        if (this.showCaptionFields) {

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
            cJob++;
        }

        if (project != null) {

            jobRow.setValue("Project", Value.create(project.createDocumentLink()));
        }

        // Planned time stays 0 when the estimate cannot be read from the datastore; the failure is
        // only logged.
        double plannedTime = 0;
        try {

            // getEstimatedWorkingTime receives the evaluation bounds, either of which may be null.
            plannedTime = jobUtil.getEstimatedWorkingTime(begin, end);
        } catch (DatastoreException ex) {
            application.log(ex);
        }

        jobRow.setValue("Employee", Value.create(jobDocument.documentLinkValue("Employee")));
        jobRow.setValue("EstimatedTime", plannedTime);
        jobRow.setValue("TotalEstimatedTime", jobDocument.getValue("EstimatedTime"));
        // ActualTime is the time from the state, so it follows the booking rules chosen above.
        jobRow.setValue("ActualTime", state.getTime());

        if (showNormalisation) {
            double normalizedTime = 0;

            normalizedTime = jobUtil.getNormalizedTime(begin, end);

            jobRow.setValue("NormalizedTime", normalizedTime);
        }

        // Difference is planned minus actual: 8 hours planned and 10 booked give -2, so negative
        // values mean more time was booked than planned.
        jobRow.setValue("Difference", plannedTime - state.getTime().doubleValue());

        if (jobDocument.dateTimeValue("BeginDatePlanning") != null) {

            jobRow.setValue("Begin", jobDocument.getValue("BeginDatePlanning"));
        }

        if (jobDocument.dateTimeValue("EndDatePlanning") != null) {

            jobRow.setValue("End", jobDocument.getValue("EndDatePlanning"));
        }

        // The job's closing date is written to the ProjectClosed column.
        if (jobDocument.dateTimeValue("Closed") != null) // Job ist geschlossen worden
        {
            jobRow.setValue("ProjectClosed", jobDocument.getValue("Closed"));
        }

        // Fortschritt-Wert des Jobs
        double estimatedTime = 0;

        if (state.getEstimatedTime() != null && !state.getEstimatedTime().isNull()) {

            estimatedTime = state.getEstimatedTime().doubleValue();
        }

        // PercentCompleted comes from the state object, not from the job's stored State field.
        jobRow.setValue("PercentCompleted", new Value(state.getState().doubleValue()));

        double remainingHours = 0;

        // With a stored State of 0, an open job's remaining effort is its estimate minus its
        // booked time, floored at 0; a closed job keeps 0. A non-zero State uses the overall
        // remaining time computed for the job.
        if (jobDocument.doubleValue("State") == 0) {
            if (jobDocument.getValue("Closed").isNull()) {

                double totalEstimatedTime = jobDocument.doubleValue("EstimatedTime");
                double totalActualTime = jobDocument.doubleValue("ActualTime");
                // For example 40 hours estimated and 25 booked leave 15; 20 estimated and 30
                // booked would give -10 and are set to 0.
                remainingHours = totalEstimatedTime - totalActualTime;

                if (remainingHours < 0) {
                    remainingHours = 0;
                }
            }

        } else {

            // getOverallStateAndTimeLeft works on a vector, so the single job is wrapped in one.
            Vector vector = new Vector();
            vector.addElement(jobDocument);

            Hashtable result = Job.getOverallStateAndTimeLeft(vector);

            // The result is keyed by the job's link rendered as a string, so the same form is
            // built here to look the job up.
            String key = new DocumentLink(jobDocument).toString();

            if (result.containsKey(key)) {
                Double[] array = (Double[]) result.get(key);

                // Element 2 of the returned array is taken as remaining hours; when it is null the
                // value stays 0.
                if (array[2] != null) {

                    remainingHours = (array[2]).doubleValue();
                }
            }
        }

        jobRow.setValue("EstimatedRemainingEffort", new Value(remainingHours));
        // State holds the job's day difference, not its completion, and createList weights it like
        // PercentCompleted.
        jobRow.setValue("State", new Value(jobUtil.getDayDifference()));

        state.getTime().doubleValue();

        // prüfe je Job den Grad der Abweichung
        if (showDeviationState) {

            // Prüfe auf Überschreitung des Plan-Endes
            JobDocument jobEntity = new JobDocument(jobDocument);

            // Hole von der Generischen Logik die Abweichungsgrade
            JobEndDeviations deviations = jobEntity.findJobEndDeviations(new Date(), TimeTrackingCache.NO_CACHE);

            // Both deviations are computed against the current moment with time tracking caching
            // turned off, one for the earliest end and one for the planned end.
            double dev1 = deviations.getEarliestDeviation();
            double dev2 = deviations.getPlannedDeviation();

            // Hole das Status Objekt
            JobEndDeviationStatus timeDeviationState1 = JobEndDeviationStatus.getStatusForPercent(dev1, projectile);
            // Each percentage is mapped to a status using the projectile settings; its string form
            // is stored so createList can read the status back with forName.
            JobEndDeviationStatus timeDeviationState2 = JobEndDeviationStatus.getStatusForPercent(dev2, projectile);

            // Setze den Status von Plan und frühestem Ende
            jobRow.setValue("TimeDeviationState1", new Value(timeDeviationState1.toString()));
            jobRow.setValue("TimeDeviationState2", new Value(timeDeviationState2.toString()));

            // The prognosed end dates and raw percentages are stored so createList can take the
            // latest end and average the percentages per process.
            DateTime earliestJobEnd = new DateTime(deviations.getEarliestEnd());
            DateTime plannedEnd = new DateTime(deviations.getPlannedEnd());

            double deviationPercentage1 = dev1;
            double deviationPercentage2 = dev2;

            jobRow.setValue("PrognosedEarliestEnd", earliestJobEnd);
            jobRow.setValue("PrognosedPlannedEnd", plannedEnd);

            jobRow.setValue("TimeDeviationPercent1", deviationPercentage1);
            jobRow.setValue("TimeDeviationPercent2", deviationPercentage2);
        }

        // The process is looked up in the consolidated processes by the job's ProcessId.
        String processId = jobDocument.stringValue("ProcessId");

        de.norvovex.pmkernel.Process process = consolidatedProcesses.getProcess(processId);
        de.norvovex.pmkernel.Job job = new JobDocument(jobDocument);

        // The job's status at today is written as a localized string; createList combines these
        // statuses per process.
        jobRow.setValue("Active", job.getStatus(today.getTime()).toString(application));

        // Filing the row is the last step, so a row is grouped only after all its values are set.
        processList.addJob(project, process, job, jobRow);
    }

    /**
     * Collects the job documents that match the menu selection, sorted by the application's
     * descriptive sorting. Input links are grouped by type first; units, customers, milestones and
     * parameter lists narrow the projects, employees and priorities narrow the jobs. In
     * time-booking mode it also loads the bookings in the period and calls evaluateJob for each
     * matched job, so its return value is only used by the caller otherwise.
     */
    private Vector getData(Document parameters, boolean getTimeTrackings, DateTime start, DateTime end, Set evaluatedJobs,
            boolean showJobsWithoutTrackedTime, ProcessList processList, Map documentCache,
            ResultPROHIR consolidatedProjectHierarchy, ResultPROC consolidatedProcesses, DateTime today) {
        // In den Hashtables werden alle Dokumente zu ihrem Typ (Employee, Project, ...) sortiert abgelegt

        Collection inputData = parameters.collectionValue("Inputdata");

        // Maps each document type name to a collection of the selected links of that type.
        Hashtable documents = new Hashtable();

        // With TakeEmployeeUnit, selected units expand into their employees for the job filter
        // instead of filtering projects by unit.
        boolean takeEmployeeUnit = false; // wenn true, werden alle Mitarbeiter der ausgesuchen Bereiche gesucht,
        // ansonsten nur explizit ausgewählte

        if (parameters.hasValue("TakeEmployeeUnit")) {
            takeEmployeeUnit = parameters.booleanValue("TakeEmployeeUnit");
        }

        // The first link of a type creates that type's collection, so a type without selected
        // links has no entry and later null checks mean "not selected".
        for (int i = 0; i < inputData.size(); i++) {

            DocumentLink link = inputData.get(i).documentLinkValue();
            CollectionDocument typeCollection = (CollectionDocument) documents.get(link.getType());

            if (typeCollection == null) {

                typeCollection = new CollectionDocumentImpl(application, "");
                documents.put(link.getType(), typeCollection);
            }
            typeCollection.addDocumentLink(link);
        }

        // The project query starts without conditions; only if at least one condition is added
        // further down are projects filtered or queried at all.
        Query projectQuery = new Query();
        projectQuery.setDocumentType("Project");

        Document projectTemplate = application.getTemplate("Project");

        // Every project template field whose value type is not 7 is listed as a required SQL
        // field, numbered by its template index.
        for (int i = 0; i < projectTemplate.size(); i++) {
            Value v = projectTemplate.getValue(i);

            if (v.getType() != 7) {
                projectQuery.setSpecialProperty("SQL_FieldRequired_" + i, new Value(projectTemplate.getName(i)));
            }
        }

        // Unit filtering of projects applies only when units are not expanded into employees, so
        // the two uses of the unit selection exclude each other.
        if (!takeEmployeeUnit && documents.get("Unit") != null) {
            CollectionDocument allUnits = (CollectionDocument) documents.get("Unit");
            // A single selection becomes a plain equality; several become one expression of
            // equalities built with the false flag; this pattern repeats for every filter below.
            if (allUnits.getDocumentCount() == 1) {

                projectQuery.add(Query.exp("Unit", "=", new Value(allUnits.getDocumentLink(0))));
            } else {
                QueryExpression[] units = new QueryExpression[allUnits.getDocumentCount()];
                for (int i = 0; i < allUnits.getDocumentCount(); i++) {
                    units[i] = Query.exp("Unit", "=", new Value(allUnits.getDocumentLink(i)));
                }
                projectQuery.add(new QueryExpression(false, units));
            }
        }

        // Selected customers filter projects by their Customer field.
        if (documents.get("Customer") != null) {
            CollectionDocument allCustomers = (CollectionDocument) documents.get("Customer");
            if (allCustomers.getDocumentCount() == 1) {

                projectQuery.add(Query.exp("Customer", "=", new Value(allCustomers.getDocumentLink(0))));
            } else {
                QueryExpression[] customers = new QueryExpression[allCustomers.getDocumentCount()];
                for (int i = 0; i < allCustomers.getDocumentCount(); i++) {
                    customers[i] = Query.exp("Customer", "=", new Value(allCustomers.getDocumentLink(i)));
                }
                projectQuery.add(new QueryExpression(false, customers));
            }
        }

        // Milestones filter projects by the project their milestone document belongs to.
        if (documents.get("Milestone") != null) {
            CollectionDocument allMilestones = (CollectionDocument) documents.get("Milestone");

            // For one milestone, a milestone that cannot be read or has no project adds no
            // condition at all.
            if (allMilestones.getDocumentCount() == 1) {

                DocumentLink msLink = allMilestones.getDocumentLink(0);
                msLink.setAccessControl(false);

                Document msDoc = null;

                try {
                    msDoc = application.getDocument(msLink);
                } catch (AccessException ex) {

                } catch (DatastoreException ex) {

                    application.log(ex);
                }

                // The project condition compares Project against the first key of the milestone's
                // project link, not against the link itself.
                if (msDoc != null && !msDoc.getValue("Project").isNull()) {

                    String projectKey = msDoc.documentLinkValue("Project").getKey(0);
                    projectQuery.add(Query.exp("Project", "=", new Value(projectKey)));
                }
            } else {
                // The array is sized for every milestone but filled only for those with a project,
                // then trimmed: from three milestones of which two have projects, two expressions
                // are kept.
                QueryExpression[] milestones = new QueryExpression[allMilestones.getDocumentCount()];
                int milestoneCount = 0;

                for (int i = 0; i < allMilestones.getDocumentCount(); i++) {

                    DocumentLink msLink = allMilestones.getDocumentLink(i);
                    msLink.setAccessControl(false);

                    Document msDoc = null;

                    try {

                        msDoc = application.getDocument(msLink);
                    } catch (AccessException ex) {

                    } catch (DatastoreException ex) {

                        application.log(ex);
                    }

                    if (msDoc != null && !msDoc.getValue("Project").isNull()) {
                        String projectKey = msDoc.documentLinkValue("Project").getKey(0);
                        milestones[milestoneCount++] = Query.exp("Project", "=", new Value(projectKey));
                    }
                }
                // If no milestone yields a project, no milestone condition is added.
                if (milestoneCount > 0) {
                    QueryExpression[] foundMilestones = new QueryExpression[milestoneCount];
                    System.arraycopy(milestones, 0, foundMilestones, 0, milestoneCount);
                    projectQuery.add(new QueryExpression(false, foundMilestones));
                }
            }
        }

        // Parameter lists are read repeatedly and each non-empty list adds one condition on its
        // project field, the same single-or-grouped way as the selections above.
        if (parameters.collectionValue("CostCenter").size() != 0) {
            if (parameters.collectionValue("CostCenter").size() == 1) {
                projectQuery.add(Query.exp("CostCenter", "=", parameters.collectionValue("CostCenter").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("CostCenter").size()];
                for (int i = 0; i < parameters.collectionValue("CostCenter").size(); i++) {
                    Expressions[i] = Query.exp("CostCenter", "=", parameters.collectionValue("CostCenter").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        // The CategoryProject parameter filters the project field named Category.
        if (parameters.collectionValue("CategoryProject").size() != 0) {
            if (parameters.collectionValue("CategoryProject").size() == 1) {
                projectQuery.add(Query.exp("Category", "=", parameters.collectionValue("CategoryProject").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("CategoryProject").size()];
                for (int i = 0; i < parameters.collectionValue("CategoryProject").size(); i++) {
                    Expressions[i] = Query.exp("Category", "=", parameters.collectionValue("CategoryProject").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        // The Activity parameter filters the project field named Active.
        if (parameters.collectionValue("Activity").size() != 0) {
            if (parameters.collectionValue("Activity").size() == 1) {

                projectQuery.add(Query.exp("Active", "=", parameters.collectionValue("Activity").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Activity").size()];

                for (int i = 0; i < parameters.collectionValue("Activity").size(); i++) {
                    Expressions[i] = Query.exp("Active", "=", parameters.collectionValue("Activity").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        // The External parameter filters the External project field.
        if (parameters.collectionValue("External").size() != 0) {
            if (parameters.collectionValue("External").size() == 1) {

                projectQuery.add(Query.exp("External", "=", parameters.collectionValue("External").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("External").size()];

                for (int i = 0; i < parameters.collectionValue("External").size(); i++) {
                    Expressions[i] = Query.exp("External", "=", parameters.collectionValue("External").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        // Category2 to Category5 map to project fields of the same name.
        if (parameters.collectionValue("Category2").size() != 0) {
            if (parameters.collectionValue("Category2").size() == 1) {
                projectQuery.add(Query.exp("Category2", "=", parameters.collectionValue("Category2").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Category2").size()];
                for (int i = 0; i < parameters.collectionValue("Category2").size(); i++) {
                    Expressions[i] = Query.exp("Category2", "=", parameters.collectionValue("Category2").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        if (parameters.collectionValue("Category3").size() != 0) {
            if (parameters.collectionValue("Category3").size() == 1) {
                projectQuery.add(Query.exp("Category3", "=", parameters.collectionValue("Category3").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Category3").size()];
                for (int i = 0; i < parameters.collectionValue("Category3").size(); i++) {
                    Expressions[i] = Query.exp("Category3", "=", parameters.collectionValue("Category3").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        if (parameters.collectionValue("Category4").size() != 0) {
            if (parameters.collectionValue("Category4").size() == 1) {
                projectQuery.add(Query.exp("Category4", "=", parameters.collectionValue("Category4").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Category4").size()];
                for (int i = 0; i < parameters.collectionValue("Category4").size(); i++) {
                    Expressions[i] = Query.exp("Category4", "=", parameters.collectionValue("Category4").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        if (parameters.collectionValue("Category5").size() != 0) {
            if (parameters.collectionValue("Category5").size() == 1) {
                projectQuery.add(Query.exp("Category5", "=", parameters.collectionValue("Category5").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Category5").size()];
                for (int i = 0; i < parameters.collectionValue("Category5").size(); i++) {
                    Expressions[i] = Query.exp("Category5", "=", parameters.collectionValue("Category5").get(i));
                }
                projectQuery.add(new QueryExpression(false, Expressions));
            }
        }

        // Selected projects are the starting set; without project selection or conditions this
        // stays null and projects do not restrict the jobs.
        CollectionDocument projectDocuments = (CollectionDocument) documents.get("Project");

        // With conditions, selected projects are filtered by them; with no selected projects the
        // conditions are run as a query over all projects.
        if (projectQuery.size() > 0) {
            if (projectDocuments != null) {
                projectDocuments = projectDocuments.filterDocuments(projectQuery);
            } else {
                projectDocuments = application.performQuery(projectQuery);
            }
        }

        if (projectDocuments != null) {
            // The found projects are reduced to their top projects and then expanded through the
            // consolidated hierarchy, so jobs in subprojects of a match are included.
            projectDocuments = projectile.getTopProjects(projectDocuments);

            projectDocuments = consolidatedProjectHierarchy.getSubProjects(projectDocuments, true, false);
        }

        // only jobs part of these projects
        Query jobQuery = new Query();
        // The job query gets its required SQL fields from the job template the same way as the
        // project query.
        jobQuery.setDocumentType("Job");

        Document jobTemplate = application.getTemplate("Job");

        for (int i = 0; i < jobTemplate.size(); i++) {
            Value v = jobTemplate.getValue(i);

            if (v.getType() != 7) {
                jobQuery.setSpecialProperty("SQL_FieldRequired_" + i, new Value(jobTemplate.getName(i)));
            }
        }

        // Priority is the only parameter list that filters jobs directly.
        if (parameters.collectionValue("Priority").size() != 0) {
            if (parameters.collectionValue("Priority").size() == 1) {
                jobQuery.add(Query.exp("Priority", "=", parameters.collectionValue("Priority").get(0)));
            } else {
                QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Priority").size()];
                for (int i = 0; i < parameters.collectionValue("Priority").size(); i++) {
                    Expressions[i] = Query.exp("Priority", "=", parameters.collectionValue("Priority").get(i));
                }
                jobQuery.add(new QueryExpression(false, Expressions));
            }
        }

        CollectionDocument unitEmployees = new CollectionDocumentImpl(application);

        // In unit mode the members of each selected unit are gathered and merged into the employee
        // selection, added to any explicitly selected employees.
        if (takeEmployeeUnit && documents.get("Unit") != null) {
            CollectionDocument allUnits = (CollectionDocument) documents.get("Unit");
            for (int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++) { // alle ausgewählten Units
                // durchgehen
                Document unitDoc = allUnits.getDocument(unitIndex);
                Unit unitUtil = new Unit(unitDoc);
                // Members are fetched with getMembers(true, true) and appended with add(…, false,
                // 1); the flags are passed as they stand.
                CollectionDocument unitMembers = unitUtil.getMembers(true, true);

                unitEmployees.add(unitMembers, false, (byte) 1);
            }

            if (documents.get("Employee") == null) {
                documents.put("Employee", unitEmployees);
            } else {
                CollectionDocument allEmployees = (CollectionDocument) documents.get("Employee");
                allEmployees.add(unitEmployees, false, (byte) 1);
                documents.put("Employee", allEmployees);
            }
        }

        // Any employee selection, explicit or from units, restricts jobs to those assigned to one
        // of the employees.
        if (documents.get("Employee") != null) {

            CollectionDocument allEmployees = (CollectionDocument) documents.get("Employee");
            if (allEmployees.getDocumentCount() == 1) {

                jobQuery.add(Query.exp("Employee", "=", new Value(allEmployees.getDocumentLink(0))));
            } else {
                QueryExpression[] employees = new QueryExpression[allEmployees.getDocumentCount()];
                for (int i = 0; i < allEmployees.getDocumentCount(); i++) {
                    employees[i] = Query.exp("Employee", "=", new Value(allEmployees.getDocumentLink(i)));
                }
                jobQuery.add(new QueryExpression(false, employees));
            }
        }

        // Three sources of jobs, in priority order: explicitly selected jobs, jobs of the found
        // projects, or all jobs matching the job query.
        CollectionDocument jobs = (CollectionDocument) documents.get("Job");
        Vector allJobs = new Vector();

        if (jobs != null) { // Wenn bereits Jobs ausgewählt wurden, dann über diese iterieren

            // Selected jobs are still filtered by the job query, so a selected job with another
            // priority or employee is dropped.
            jobs = jobs.filterDocuments(jobQuery);

            for (int i = 0; i < jobs.getDocumentCount(); i++) {
                Document job = jobs.getDocument(i);

                // A selected job is kept only if the project set is null or contains its project
                // link.
                if (projectDocuments == null
                        || projectDocuments.getCollection().contains(new Value(job.documentLinkValue("Project")))) {
                    allJobs.addElement(job);
                }
            }
        } else if (projectDocuments != null) { // ansonsten über alle Projekte

            // Project conditions are cut into packages of at most maxPackageSize so no query
            // exceeds the expression limit. With a limit of 3 and 7 projects this yields two full
            // groups of three and one lone expression.
            Vector queryPackages = new Vector();
            Vector actualQueryPackage = new Vector();

            for (int projectID = 0; projectID < projectDocuments.getDocumentCount(); projectID++) {
                DocumentLink project = projectDocuments.getDocumentLink(projectID);

                actualQueryPackage.addElement(Query.exp("Job.Project", "=", new Value(project)));

                // A package is flushed as soon as it reaches the limit, and a new vector is
                // started for the next projects.
                if (actualQueryPackage.size() == maxPackageSize) { // Wenn Paket voll ist, abspeichern

                    QueryExpression[] Expressions = new QueryExpression[maxPackageSize];
                    for (int i = 0; i < maxPackageSize; i++) {
                        Expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                    }
                    queryPackages.addElement(new QueryExpression(false, Expressions));
                    actualQueryPackage = new Vector();
                }
            }

            // A remainder of one expression is added bare rather than as a group of one.
            if (actualQueryPackage.size() != 0) {
                if (actualQueryPackage.size() == 1) {
                    queryPackages.addElement(actualQueryPackage.elementAt(0));
                } else {
                    QueryExpression[] Expressions = new QueryExpression[actualQueryPackage.size()];

                    for (int i = 0; i < actualQueryPackage.size(); i++) {
                        Expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                    }
                    queryPackages.addElement(new QueryExpression(false, Expressions));
                }
            }

            // Each package gets its own query carrying the job query's special properties and
            // conditions plus that package's project alternatives; results of all packages are
            // appended in turn.
            for (int i = 0; i < queryPackages.size(); i++) { // Über alle Queries iterieren

                Query q = new Query();
                q.setDocumentType("Job");

                Enumeration specialProperties = jobQuery.getSpecialPropertyNames();

                while (specialProperties.hasMoreElements()) {

                    String name = (String) specialProperties.nextElement();
                    q.setSpecialProperty(name, jobQuery.getSpecialProperty(name));
                }

                for (int j = 0; j < jobQuery.size(); j++) { // Bedingungen übertragen

                    q.add(jobQuery.get(j));
                }
                q.add((QueryExpression) queryPackages.elementAt(i));
                jobs = application.performQuery(q);

                for (int j = 0; j < jobs.getDocumentCount(); j++) {
                    Document job = jobs.getDocument(j);
                    allJobs.addElement(job);
                }
            }
        } else { // ansonsten wurde weder Job noch Projekt ausgewählt -> über alle Jobs iterieren

            // Without selected jobs or projects, every job matching the job conditions is loaded
            // in one query.
            jobs = application.performQuery(jobQuery);
            for (int i = 0; i < jobs.getDocumentCount(); i++) {

                Document job = jobs.getDocument(i);
                allJobs.addElement(job);
            }
        }

        // Jobs are copied into a temporary collection to sort them by the application's
        // descriptive sorting, then copied back so allJobs keeps that order.
        CollectionDocument sort = new CollectionDocumentImpl(application, "");

        for (int i = 0; i < allJobs.size(); i++) {
            sort.addDocument((Document) allJobs.elementAt(i));
        }
        sort.sort(application.getDescriptiveSorting());
        allJobs.clear();

        for (int i = 0; i < sort.getDocumentCount(); i++) {

            allJobs.addElement(sort.getDocument(i));
        }

        // Time-booking mode: bookings in the period are loaded and every job is evaluated here
        // rather than in evaluate.
        if (getTimeTrackings) {
            Query timeTrackingQuery = new Query();
            timeTrackingQuery.setDocumentType("TimeTracking");
            // Only bookings with a Time greater than 0.0 are loaded, with all fields.
            timeTrackingQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
            timeTrackingQuery.add(Query.exp("Time", ">", new Value(0.0)));

            if (parameters.collectionValue("Priority").size() != 0) {
                if (parameters.collectionValue("Priority").size() == 1) {
                    timeTrackingQuery.add(Query.exp("Job.Priority", "=", parameters.collectionValue("Priority").get(0)));
                } else {
                    QueryExpression[] Expressions = new QueryExpression[parameters.collectionValue("Priority").size()];
                    for (int i = 0; i < parameters.collectionValue("Priority").size(); i++) {
                        Expressions[i] = Query.exp("Job.Priority", "=", parameters.collectionValue("Priority").get(i));
                    }
                    timeTrackingQuery.add(new QueryExpression(false, Expressions));
                }
            }

            // Filters on job fields need the join from booking to job, which is added whenever an
            // employee or priority filter is present.
            if (documents.get("Employee") != null) {

                CollectionDocument allEmployees = (CollectionDocument) documents.get("Employee");
                if (allEmployees.getDocumentCount() == 1) {

                    timeTrackingQuery.add(Query.exp("Job.Employee", "=", new Value(allEmployees.getDocumentLink(0))));
                } else {
                    QueryExpression[] employees = new QueryExpression[allEmployees.getDocumentCount()];
                    for (int i = 0; i < allEmployees.getDocumentCount(); i++) {
                        employees[i] = Query.exp("Job.Employee", "=", new Value(allEmployees.getDocumentLink(i)));
                    }
                    timeTrackingQuery.add(new QueryExpression(false, employees));
                }

                timeTrackingQuery.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
            } else if (parameters.collectionValue("Priority").size() != 0) {
                timeTrackingQuery.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
            }

            // The start bound uses the raw Start parameter value; the end bound uses the End
            // parameter, or the end derived from milestones when End is absent.
            if (parameters.dateTimeValue("Start") != null) {
                timeTrackingQuery.add(Query.exp("TimeTracking.Date", ">=", parameters.getValue("Start")));
            }

            if (end != null) {
                timeTrackingQuery.add(Query.exp("TimeTracking.Date", "<=",
                        parameters.dateTimeValue("End") != null ? parameters.getValue("End") : new Value(end)));
            }

            // Per-job booking collections keyed by the "Job" key, filled by sortTimeTrackings and
            // replaced after each query.
            Hashtable timeTrackings = new Hashtable();
            CollectionDocument parameterJobs = (CollectionDocument) documents.get("Job");

            Hashtable jobRows = new Hashtable();
            Hashtable jobDocuments = new Hashtable();

            // Records each job's 1-based position in sorted order and its document under its key,
            // for ordering and lookup while evaluating.
            for (int i = 0; i < allJobs.size(); i++) {
                Document job = (Document) allJobs.elementAt(i);

                jobRows.put(job.stringValue("Job"), new Integer(i + 1));
                jobDocuments.put(job.stringValue("Job"), job);
            }

            // With selected jobs, bookings are queried and evaluated one job at a time, only for
            // selected jobs that survived the filters.
            if (parameterJobs != null) // wurden Aufträge ausgewählt -> auch nur diese auswerten
            {
                for (int i = 0; i < parameterJobs.getDocumentCount(); i++) {
                    Integer jobRow = (Integer) jobRows.get(parameterJobs.getDocument(i).stringValue("Job"));

                    // A selected job is skipped when it was filtered out above and so has no
                    // recorded position.
                    if (jobRow != null) {
                        Query q = new Query();
                        q.setDocumentType("TimeTracking");
                        q.setSpecialProperty("SQL_LoadAll", new Value(true));
                        q.add(Query.exp("Time", ">", new Value(0.0)));
                        for (int j = 0; j < timeTrackingQuery.size(); j++) { // Bedingungen übertragen
                            q.add(timeTrackingQuery.get(j));
                        }
                        // The per-job query repeats the base conditions and adds this job's key,
                        // so each query returns only that job's bookings.
                        q.add(Query.exp("TimeTracking.Job", "=", parameterJobs.getDocument(i).getValue("Job")));

                        CollectionDocument jobTimeTrackings = application.performQuery(q);

                        sortTimeTrackings(timeTrackings, jobTimeTrackings);

                        // This fills empty entries for every job in allJobs, but only the current
                        // selected job is evaluated below.
                        if (showJobsWithoutTrackedTime) { // Jobs ohne erfasste Zeit ergänzen

                            for (int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++) {
                                Document jobDoc = (Document) allJobs.elementAt(jobIndex);
                                String jobKey = jobDoc.stringValue("Job");

                                if (!timeTrackings.containsKey(jobKey)) {
                                    timeTrackings.put(jobKey, new CollectionDocumentImpl(application));
                                }
                            }
                        }

                        // The selected job is evaluated even without bookings, because evaluateJob
                        // falls back to an empty collection.
                        evaluateJob((Document) jobDocuments.get(parameterJobs.getDocument(i).stringValue("Job")),
                                timeTrackings, true, start, end, evaluatedJobs, processList, documentCache,
                                consolidatedProjectHierarchy, consolidatedProcesses, today);
                        // A fresh table per job keeps one job's bookings from being seen when the
                        // next job is evaluated.
                        timeTrackings = new Hashtable();
                    }
                }

            } else if (projectDocuments != null) {
                // In project mode the booking query always joins to the job, because packages
                // filter on Job.Project.
                timeTrackingQuery.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));

                Vector queryPackages = new Vector();
                Vector actualQueryPackage = new Vector();

                for (int projectID = 0; projectID < projectDocuments.getDocumentCount(); projectID++) {
                    DocumentLink project = projectDocuments.getDocumentLink(projectID);

                    actualQueryPackage.addElement(Query.exp("Job.Project", "=", new Value(project)));

                    if (actualQueryPackage.size() == maxPackageSize) { // Wenn Paket voll ist, abspeichern

                        QueryExpression[] Expressions = new QueryExpression[maxPackageSize];
                        for (int i = 0; i < maxPackageSize; i++) {
                            Expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                        }
                        queryPackages.addElement(new QueryExpression(false, Expressions));

                        actualQueryPackage = new Vector();
                    }
                }

                if (actualQueryPackage.size() != 0) {
                    if (actualQueryPackage.size() == 1) {
                        queryPackages.addElement(actualQueryPackage.elementAt(0));
                    } else {
                        QueryExpression[] Expressions = new QueryExpression[actualQueryPackage.size()];
                        for (int i = 0; i < actualQueryPackage.size(); i++) {
                            Expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                        }
                        queryPackages.addElement(new QueryExpression(false, Expressions));
                    }
                }

                // Collects the keys of jobs that had bookings in any package, so the jobs without
                // bookings can be found afterwards.
                Set jobWithTrackedTime = new HashSet();

                for (int i = 0; i < queryPackages.size(); i++) { // Über alle Queries iterieren

                    Query q = new Query();
                    q.setDocumentType("TimeTracking");
                    q.setSpecialProperty("SQL_LoadAll", new Value(true));
                    q.add(Query.exp("Time", ">", new Value(0.0)));
                    for (int j = 0; j < timeTrackingQuery.size(); j++) { // Bedingungen übertragen
                        q.add(timeTrackingQuery.get(j));
                    }
                    q.add((QueryExpression) queryPackages.elementAt(i));

                    CollectionDocument jobTimeTrackings = application.performQuery(q);

                    // After one package's bookings are grouped by job, every job that has bookings
                    // is evaluated and marked as tracked.
                    sortTimeTrackings(timeTrackings, jobTimeTrackings);
                    // Evaluate the derived Time Trackings
                    Enumeration jobList = timeTrackings.keys();

                    while (jobList.hasMoreElements()) {
                        String jobKey = (String) jobList.nextElement();
                        evaluateJob((Document) jobDocuments.get(jobKey), timeTrackings, true, start, end, evaluatedJobs,
                                processList, documentCache, consolidatedProjectHierarchy, consolidatedProcesses, today);
                        jobWithTrackedTime.add(jobKey);
                    }

                    // The table is reset after each package, so evaluations never see bookings of
                    // another package.
                    timeTrackings = new Hashtable();
                }

                // Jobs with no bookings in the period get an empty collection and are evaluated
                // only when ShowDocumentsWithoutTrackedTime is set; otherwise they produce no row.
                if (showJobsWithoutTrackedTime) { // Jobs ohne erfasste Zeit auswerten

                    for (int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++) {
                        Document jobDoc = (Document) allJobs.elementAt(jobIndex);
                        String jobKey = jobDoc.stringValue("Job");

                        if (!jobWithTrackedTime.contains(jobKey)) {
                            timeTrackings.put(jobKey, new CollectionDocumentImpl(application));

                            evaluateJob((Document) jobDocuments.get(jobKey), timeTrackings, true, start, end, evaluatedJobs,
                                    processList, documentCache, consolidatedProjectHierarchy, consolidatedProcesses, today);
                        }
                    }
                }
            } else { // weder Jobs noch Projekte ausgewählt -> über alle gefundenen Jobs

                // In the remaining case bookings are packaged by job key instead of by project.
                Vector queryPackages = new Vector();
                Vector actualQueryPackage = new Vector();

                for (int jobID = 0; jobID < allJobs.size(); jobID++) {
                    Document job = (Document) allJobs.elementAt(jobID);

                    // The package condition is on the booking's Job field and holds each job's
                    // key.
                    actualQueryPackage.addElement(Query.exp("Job", "=", job.getValue("Job")));

                    if (actualQueryPackage.size() == maxPackageSize) { // Wenn Paket voll ist, abspeichern

                        QueryExpression[] Expressions = new QueryExpression[maxPackageSize];
                        for (int i = 0; i < maxPackageSize; i++) {
                            Expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                        }
                        queryPackages.addElement(new QueryExpression(false, Expressions));

                        actualQueryPackage = new Vector();
                    }
                }

                if (actualQueryPackage.size() != 0) {
                    if (actualQueryPackage.size() == 1) {
                        queryPackages.addElement(actualQueryPackage.elementAt(0));
                    } else {
                        QueryExpression[] Expressions = new QueryExpression[actualQueryPackage.size()];
                        for (int i = 0; i < actualQueryPackage.size(); i++) {
                            Expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
                        }
                        queryPackages.addElement(new QueryExpression(false, Expressions));
                    }
                }

                // No job is added to this set in this branch, so every job goes to the final loop;
                // evaluatedJobs then skips those already evaluated.
                Set jobWithTrackedTime = new HashSet();

                for (int i = 0; i < queryPackages.size(); i++) { // Über alle Queries iterieren

                    Query q = new Query();
                    q.setDocumentType("TimeTracking");
                    q.setSpecialProperty("SQL_LoadAll", new Value(true));
                    q.add(Query.exp("Time", ">", new Value(0.0)));

                    // Here the date conditions are added per package on the booking's own Date
                    // field, and no employee or priority condition is repeated because the job
                    // list is already filtered.
                    if (parameters.dateTimeValue("Start") != null) {
                        q.add(Query.exp("Date", ">=", parameters.getValue("Start")));
                    }

                    if (end != null) {
                        q.add(Query.exp("Date", "<=",
                                parameters.dateTimeValue("End") != null ? parameters.getValue("End") : new Value(end)));
                    }

                    q.add((QueryExpression) queryPackages.elementAt(i));

                    CollectionDocument jobTimeTrackings = application.performQuery(q);

                    sortTimeTrackings(timeTrackings, jobTimeTrackings);

                    // Jobs with bookings are evaluated in their sorted position, keyed by the
                    // numbers recorded earlier, instead of in hash table order; this fixes the
                    // order in which rows reach processList.
                    SortedMap sortedList = new TreeMap();

                    // Evaluate the derived Time Trackings
                    Enumeration jobList = timeTrackings.keys();

                    while (jobList.hasMoreElements()) {
                        String jobKey = (String) jobList.nextElement();
                        sortedList.put(jobRows.get(jobKey), jobDocuments.get(jobKey));
                    }

                    // The TreeMap values come out in ascending position: jobs at positions 5, 2
                    // and 9 are evaluated as 2, 5, 9.
                    java.util.Collection values = sortedList.values();

                    Iterator iterator = values.iterator();

                    while (iterator.hasNext()) {
                        Document job = (Document) iterator.next();
                        evaluateJob(job, timeTrackings, true, start, end, evaluatedJobs, processList, documentCache,
                                consolidatedProjectHierarchy, consolidatedProcesses, today);
                    }

                    timeTrackings = new Hashtable();
                }

                // As in project mode, jobs without bookings get an empty collection and are
                // evaluated only when requested.
                if (showJobsWithoutTrackedTime) { // Jobs ohne erfasste Zeit auswerten

                    for (int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++) {
                        Document jobDoc = (Document) allJobs.elementAt(jobIndex);
                        String jobKey = jobDoc.stringValue("Job");

                        if (!jobWithTrackedTime.contains(jobKey)) {
                            timeTrackings.put(jobKey, new CollectionDocumentImpl(application));

                            evaluateJob((Document) jobDocuments.get(jobKey), timeTrackings, true, start, end, evaluatedJobs,
                                    processList, documentCache, consolidatedProjectHierarchy, consolidatedProcesses, today);
                        }
                    }
                }
            }
        }
        // The sorted job documents are returned in every mode; in time-booking mode the rows
        // already exist in processList.
        return allJobs;
    }

    /**
     * Groups bookings by the value of their "Job" field, appending to a job's existing collection
     * or creating it on first sight.
     */
    private void sortTimeTrackings(Hashtable map, CollectionDocument tts) {

        for (int i = 0; i < tts.getDocumentCount(); i++) {

            Document tt = tts.getDocument(i);
            CollectionDocument ttsForJob = (CollectionDocument) map.get(tt.stringValue("Job"));

            if (ttsForJob == null) {

                ttsForJob = new CollectionDocumentImpl(application, "");
                map.put(tt.stringValue("Job"), ttsForJob);
            }

            ttsForJob.addDocument(tt);
        }
    }

    @Override
    public void registerChart() {

        // Registers this class under the "ProjectChart" group with the key "PerformJobDelta".
        ChartRegistry.registerChart("ProjectChart", "PerformJobDelta", getClass());
    }

    @Override
    public byte getType() {

        // Returns the fixed chart type 2.
        return 2;
    }

    @Override
    public Document[] createReportSamples() {
        // The single sample is an empty row from the chart template, showing the available report
        // fields.
        Document[] samples = new Document[1];
        samples[0] = application.create(chartDocumentType);

        return samples;
    }

    /**
     * Flattens the collected rows into the report list. Processes come in the ProcessList key
     * order and jobs within a process in ProcessData order. Without jobDetail each process yields
     * one row summing the durations, weighting completion and state by estimated time, combining
     * statuses and averaging deviations.
     */
    private CollectionDocument createList(ProcessList processList, Map documentCache, boolean jobDetail, DateTime today) {

        CollectionDocument result = new CollectionDocumentImpl(application);

        // With jobDetail the stored job rows are added unchanged.
        if (jobDetail) { // alle Job darstellen -> keine Zusammenfassung nötig

            for (Iterator p = processList.getRows().iterator(); p.hasNext();) {
                ProcessData processData = (ProcessData) p.next();

                for (Iterator j = processData.getJobs().iterator(); j.hasNext();) {
                    JobData jobData = (JobData) j.next();

                    Document jobRow = jobData.getRow();

                    result.addDocument(jobRow);
                }
            }
        } else { // Zusammenfassung auf Prozess-Ebene

            // ProcessData objects are created only together with a first job, so each process
            // contributes exactly one sum row.
            for (Iterator p = processList.getRows().iterator(); p.hasNext();) {
                ProcessData processData = (ProcessData) p.next();
                Document sumRow = null;

                JobStatus processStatus = null;

                double estimatedTimeForAllJobs = 0;

                // Summe der Schätzzeiten als Basis für die Gewichtung
                for (Iterator j = processData.getJobs().iterator(); j.hasNext();) {
                    // The process's total planned time is summed first, as the base for the
                    // per-job weights in the second pass.
                    estimatedTimeForAllJobs += ((JobData) j.next()).getRow().doubleValue("EstimatedTime");
                }

                JobEndDeviationStatus processTimeDeviationState1 = null;
                JobEndDeviationStatus processTimeDeviationState2 = null;

                DateTime earliestJobEnd = null;
                DateTime plannedEnd = null;

                double deviationPercentage1 = 0;
                double deviationPercentage2 = 0;

                // Counts the jobs of the process in the second pass; it also drives the running
                // deviation averages.
                int jobIndex = 0;

                for (Iterator j = processData.getJobs().iterator(); j.hasNext(); jobIndex++) {

                    JobData jobData = (JobData) j.next();

                    JobDocument job = (JobDocument) jobData.getJob();
                    Document jobRow = jobData.getRow();

                    // The first job's row seeds the sum row, so its durations count without being
                    // added and later jobs are summed onto it.
                    if (sumRow == null) {

                        // PercentCompleted and State are zeroed because they are rebuilt as
                        // weighted sums, including the first job's share.
                        sumRow = new DocumentImpl(jobRow);
                        sumRow.setValue("PercentCompleted", 0.0);
                        sumRow.setValue("State", 0.0);

                        // In a sum row the Job field holds the process value taken from the first
                        // job's document.
                        sumRow.setValue("Job", job.getDocument().getValue("Process"));

                        jobIndex = 0;
                    } else {
                        // EstimatedTime, TotalEstimatedTime, ActualTime, NormalizedTime,
                        // Difference and EstimatedRemainingEffort are plain sums over the
                        // process's jobs.
                        sumRow.setValue("EstimatedTime",
                                sumRow.doubleValue("EstimatedTime") + jobRow.doubleValue("EstimatedTime"));
                        sumRow.setValue("TotalEstimatedTime",
                                sumRow.doubleValue("TotalEstimatedTime") + jobRow.doubleValue("TotalEstimatedTime"));
                        sumRow.setValue("ActualTime",
                                sumRow.doubleValue("ActualTime") + jobRow.doubleValue("ActualTime"));

                        if (showNormalisation) {
                            sumRow.setValue("NormalizedTime",
                                    sumRow.doubleValue("NormalizedTime") + jobRow.doubleValue("NormalizedTime"));
                        }

                        sumRow.setValue("Difference",
                                sumRow.doubleValue("Difference") + jobRow.doubleValue("Difference"));
                        sumRow.setValue("EstimatedRemainingEffort",
                                sumRow.doubleValue("EstimatedRemainingEffort") + jobRow.doubleValue("EstimatedRemainingEffort"));
                    }

                    // Every job of the process, the first included, is appended to the sum row's
                    // Jobs collection.
                    sumRow.collectionValue("Jobs").add(Value.create(job.getDocument().createDocumentLink()));

                    if (processStatus == null) {

                        processStatus = job.getStatus(today.getTime());
                    } else {

                        // Job statuses at today are merged with JobStatus.add, starting from the
                        // first job's status.
                        processStatus = JobStatus.add(processStatus, job.getStatus(today.getTime()));
                    }

                    // Errechne Status von Prozessen
                    if (jobRow.hasValue("TimeDeviationState1")) {

                        // The first job with deviation values sets the starting status, end date
                        // and percentage; later jobs are merged into them.
                        if (processTimeDeviationState1 == null) {
                            try {

                                processTimeDeviationState1 = JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState1"));

                                // Rows store the status as a string, so it is turned back into a
                                // JobEndDeviationStatus with forName; a failure is logged and
                                // leaves this job's values out.
                                earliestJobEnd = jobRow.dateValue("PrognosedEarliestEnd");

                                deviationPercentage1 = jobRow.doubleValue("TimeDeviationPercent1");
                            } catch (ClassNotFoundException ex) {
                                application.log(ex);
                            }
                        } else {

                            try {

                                processTimeDeviationState1 = JobEndDeviationStatus.add(processTimeDeviationState1,
                                        JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState1")));

                                DateTime earliestJobEndLocal = jobRow.dateValue("PrognosedEarliestEnd");

                                // The later of the stored and current prognosed earliest ends is
                                // kept, so the process shows its latest job end.
                                if (earliestJobEnd.compare(earliestJobEndLocal) < 0) {

                                    // Setze das neue Datum, wenn es später kommt
                                    earliestJobEnd = earliestJobEndLocal;
                                }

                                // The stored average is weighted by jobIndex, gets this job's value
                                // added and is then divided by jobIndex + 1. jobIndex is the position
                                // of the current job within the process, starting at 0.
                                double dev1 = jobRow.doubleValue("TimeDeviationPercent1");

                                // Addiere die Abweichungsgrade
                                deviationPercentage1 = deviationPercentage1 * jobIndex + dev1;

                                // durchschnittlicher Abweichungsgrad

                                deviationPercentage1 /= (jobIndex + 1);
                            } catch (ClassNotFoundException ex) {
                                application.log(ex);
                            }
                        }

                        // The planned-end status, date and percentage follow the same rules as the
                        // earliest-end values above.
                        if (processTimeDeviationState2 == null) {

                            try {

                                processTimeDeviationState2 = JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState2"));

                                plannedEnd = jobRow.dateValue("PrognosedPlannedEnd");

                                deviationPercentage2 = jobRow.doubleValue("TimeDeviationPercent2");
                            } catch (ClassNotFoundException ex) {
                                application.log(ex);
                            }
                        } else {

                            try {

                                processTimeDeviationState2 = JobEndDeviationStatus.add(processTimeDeviationState2,
                                        JobEndDeviationStatus.forName(jobRow.stringValue("TimeDeviationState2")));

                                DateTime plannedJobEndLocal = jobRow.dateValue("PrognosedPlannedEnd");

                                // Again the later of the two prognosed planned ends is kept.
                                if (plannedEnd.compare(plannedJobEndLocal) < 0) {

                                    // Setze das neue Datum, wenn es später kommt
                                    plannedEnd = plannedJobEndLocal;
                                }

                                // With percentages 10, 20 and 30 for jobs at index 0, 1 and 2 the
                                // average becomes 10, then (10·1+20)/2 = 15, then (15·2+30)/3 =
                                // 20.
                                double dev2 = jobRow.doubleValue("TimeDeviationPercent2");

                                // Addiere die Abweichungsgrade
                                deviationPercentage2 = deviationPercentage2 * jobIndex + dev2;
                                // This follows the same running-average rule as
                                // TimeDeviationPercent1.
                                deviationPercentage2 /= (jobIndex + 1);

                            } catch (ClassNotFoundException ex) {
                                application.log(ex);
                            }
                        }
                    }

                    // normierte Werte anhand zugehöriger Schätzzeit bestimmen
                    double estimatedTime = jobRow.doubleValue("EstimatedTime");
                    // Each job's weight is its share of the summed planned time, and 0 when the
                    // total is 0.
                    double weight = estimatedTimeForAllJobs != 0 ? estimatedTime / estimatedTimeForAllJobs : 0;

                    // With planned times 10 and 30 and completions 50 and 100, the weights are
                    // 0.25 and 0.75 and PercentCompleted becomes 12.5 + 75 = 87.5; State is
                    // weighted the same way.
                    sumRow.setValue("PercentCompleted", sumRow.doubleValue("PercentCompleted")
                            + weight * jobRow.doubleValue("PercentCompleted"));
                    sumRow.setValue("State", sumRow.doubleValue("State") + weight * jobRow.doubleValue("State"));
                }

                // Falls back to PLANNED when no job status was collected.
                if (processStatus == null) {

                    processStatus = JobStatus.PLANNED;
                }

                sumRow.setValue("Active", processStatus.toString(application));

                // Deviation columns are written only when the row has the deviation field; missing
                // statuses become ON_TIME.
                if (sumRow.hasValue("TimeDeviationState1")) {

                    // Sollte Bedingung nicht zutreffen, so gibt es keine Jobs innerhalb der
                    // errechneten Daten
                    if (processTimeDeviationState1 == null) {
                        processTimeDeviationState1 = JobEndDeviationStatus.ON_TIME;
                    }

                    if (processTimeDeviationState2 == null) {
                        processTimeDeviationState2 = JobEndDeviationStatus.ON_TIME;
                    }

                    // Here the status strings are written with toString(application), whereas
                    // evaluateJob stores toString(), so sum rows and job rows may hold differently
                    // formatted values.
                    sumRow.setValue("TimeDeviationState1", processTimeDeviationState1.toString(application));
                    sumRow.setValue("TimeDeviationState2", processTimeDeviationState2.toString(application));

                    // Werte einfügen
                    sumRow.setValue("PrognosedEarliestEnd", earliestJobEnd);
                    // The collected latest end dates and averaged percentages are written once per
                    // process, after all its jobs.
                    sumRow.setValue("PrognosedPlannedEnd", plannedEnd);

                    // Abweichungsgrade setzen
                    sumRow.setValue("TimeDeviationPercent1", deviationPercentage1);
                    sumRow.setValue("TimeDeviationPercent2", deviationPercentage2);

                }

                // Exactly one sum row per process is added, in ProcessList order.
                result.addDocument(sumRow);
            }
        }
        return result;
    }

    /**
     * Groups job rows by project and process, keeping the groups sorted by project caption,
     * project id, process caption and process id in that order.
     */
    private class ProcessList {

        /**
         * Sorted map from the compound project and process key to its ProcessData.
         */
        SortedMap rows;

        public ProcessList() {

            rows = new TreeMap();
        }

        public void addJob(Document project, de.norvovex.pmkernel.Process process, de.norvovex.pmkernel.Job job,
                Document row) {

            // Jobs without a resolved project share the empty caption and id, so they group per
            // process under a common blank project and sort first.
            String projectCaption = "";
            String projectId = "";

            if (project != null) {
                projectCaption = project.getCaption(false);
                projectId = project.stringValue("Project");
            }

            // combine project information and project id to avoid problem of equal project caption for
            // different (customer) projects
            Comparable key = new SimpleCompoundComparable(projectCaption, projectId, process.getCaption(false),
                    process.getId());
            // The first job of a project and process pair creates its group; later jobs of the
            // same pair join it.
            ProcessData processData = (ProcessData) rows.get(key);

            if (processData == null) {
                processData = new ProcessData(process);
                rows.put(key, processData);
            }

            // The row is stored together with its job so createList can read job document, status
            // and row values.
            processData.add(new JobData(job, row));
        }

        /**
         * Values come back in key order, so createList emits processes sorted by project and
         * process captions.
         */
        public java.util.Collection getRows() {

            return rows.values();
        }
    }

    /**
     * Holds the job rows of one project and process pair, sorted by job caption.
     */
    private class ProcessData {

        private de.norvovex.pmkernel.Process process;
        /**
         * Sorted map from a compound of job caption and insertion count to JobData.
         */
        private SortedMap jobs;

        public ProcessData(de.norvovex.pmkernel.Process process) {

            this.process = process;
            this.jobs = new TreeMap();
        }

        public void add(JobData jobData) {

            // The insertion count makes every key unique, so jobs with the same caption are all
            // kept: two jobs captioned alike, added as the 0th and 2nd, both stay and sort in that
            // order.
            Comparable key = new SimpleCompoundComparable(jobData.getJob().getCaption(false), new Integer(jobs.size()));
            jobs.put(key, jobData);
        }

        public java.util.Collection getJobs() {

            // Values come back sorted by caption, then by insertion order.
            return jobs.values();
        }

        public de.norvovex.pmkernel.Process getProcess() {

            return process;
        }
    }

    /**
     * Pairs a job with the report row built for it in evaluateJob.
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
}
