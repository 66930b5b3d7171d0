/*
 * Builds a per-employee effort report and renders it to files for a chart result. evaluate turns
 * the filter document into project, unit, employee, job and time-tracking sets via
 * CostCenterChart, stores the Start/End dates in the begin and end fields, and calls
 * fillReportDocuments. That method totals tracked time per job, year and month and turns it into
 * one row per employee, month and job, priced through Job. evaluate then sorts the rows, renders
 * them with Report and attaches the generated files. The constructor runs createTemplate first, so
 * the EffortEmployeesChart row type exists before application.create builds rows from it.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Diagramm Aufwand pro Mitarbeiter
 */
public class Report_EffortEmployees extends AbstractReportBasedChart {

    /**
     * Document type name used for the row template, for creating rows, as the key of the report
     * definition lookup and as the template name.
     */
    private static final String chartDocumentType = "EffortEmployeesChart";

    /**
     * Set only by the one-argument constructor; evaluate, createTemplate, fillReportDocuments and
     * createReportSamples all dereference it, so instances built with the no-argument constructor
     * must not call them.
     */
    private Application application;

    /**
     * Written by evaluate from the "Start" parameter and read by fillReportDocuments as the first
     * month to report, so evaluate has to set it before the rows are built.
     */
    private DateTime begin;

    /**
     * Written by evaluate from the "End" parameter; fillReportDocuments keeps adding months while
     * the current month start is not after this value.
     */
    private DateTime end;

    public Report_EffortEmployees() {
    }

    /**
     * Registers the row template here, so every later application.create(chartDocumentType) finds
     * a definition.
     */
    public Report_EffortEmployees(Application application) {
        super(application, "Report_EffortEmployees");
        this.application = application;
        createTemplate();
    }

    /**
     * Auswertung des Diagramms
     * @param parameters Filterparameter
     * @param result Ergebnis des Diagramms
     * @return immer true
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // The cache is handed through to Job.getDetailedHourlyPriceExternal for every row, so
        // pricing lookups within one evaluation share it.
        Projectile projectile = (Projectile) application.getData("Projectile");
        ComputationCache recalculateCache = projectile.getRecalculateCache();

        // Get filter values
        CollectionDocument projects = CostCenterChart.getProjects(application, parameters, false);
        // A project filter is normalised through getTopProjects and addSubProjects before jobs are
        // selected; without a filter every Project document is queried instead.
        if (projects != null) {
            projects = projectile.getTopProjects(projects);
            projects = projectile.addSubProjects(projects);
        } else {
            Query q = new Query();
            q.setDocumentType("Project");
            projects = application.performQuery(q);
        }
        // Units narrow the employees and employees narrow the jobs, so the order of these calls
        // matters.
        CollectionDocument units = CostCenterChart.getUnits(application, parameters);
        CollectionDocument employees = CostCenterChart
                .getEmployees(application, parameters, units, true);
        CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects,
                employees);
        // Runs after the jobs were already chosen, so falling back to all active employees only
        // decides who gets rows, not which time trackings are counted.
        if (employees == null) {
            Query q = new Query();
            q.setDocumentType("Employee");
            q.add(Query.exp("Active", "=", new Value(true)));
            employees = application.performQuery(q);
        }

        // Only time trackings of the selected jobs reach the aggregation, so jobs outside the
        // filter never produce rows even for listed employees.
        CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application, parameters,
                jobs);

        // These must be set before fillReportDocuments, which reads the fields instead of taking
        // parameters.
        begin = parameters.dateValue("Start");
        end = parameters.dateValue("End");

        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            projects = application.performQuery(q);
        }

        // second step: fill report with values
        CollectionDocument reportData = fillReportDocuments(timeTrackings, employees,
                recalculateCache);

        // third step: output the values
        Document reportDefinitionDocument = null;
        try {
            DocumentLink defiLink = new DocumentLink(".", "Reports", "Report",
                    new Value(chartDocumentType));
            defiLink.setAccessControl(false);
            reportDefinitionDocument = application.getDocument(defiLink);
        } catch (DataNotFoundException ex) {
            application.log(ex.toString());
        } catch (AccessException ex) {
        }

        // The definition is looked up by the template name, which is the same string as the row
        // document type.
        ReportDefinition reportDefinition = getReportDefinition(getTemplateName());

        // With no rows the definition keeps no row template and sorting is skipped; the report is
        // still generated.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);
            reportDefinition.setTemplate(line);

            // sort report data
            sort(parameters, reportData);
        }
        reportDefinition.setShowAutoringInformation(false);

        // The "Display" parameter picks the output format passed to Report.createReport.
        byte format = Report.outputFormat(parameters.stringValue("Display"));

        // Element 0 is the directory the files are written to via report.generate.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        // Base URL for links in the report; outside a servlet the system property is used, and a
        // null property becomes the literal text "null" through the string concatenation.
        String urlBase = null;
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            // not running as servlet: try the system property.
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            Report report = Report.createReport(reportDefinition, reportData, format, urlBase);

            // The default parameter description is written first and any existing footer is
            // evaluated and appended to the same stream, which then replaces the footer, so the
            // filter summary precedes the original footer text.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo(Report_EffortEmployees.this).format(application,
                    parameterInfo);

            Block reportFooter = report.getReportFooter();
            if (reportFooter != null) {
                reportFooter.evaluate(null).flush(parameterInfo);
            }
            report.setReportFooter(parameterInfo);

            // Generated file names are added to the result only when rendering succeeded.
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
     * Erstellt eine EffortEmployeesChart-Vorlage im DocumentStore
     */
    public void createTemplate() {
        // The definition is built only when no template of this type exists yet, so repeated
        // construction does not replace it.
        Document template = application.getTemplate(Report_EffortEmployees.chartDocumentType);
        if (template == null) {
            try {
                // Each string defines one field; Name is the only key field, defaulting to
                // "Default", and the other fields are the ones fillReportDocuments fills per row.
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + Report_EffortEmployees.chartDocumentType);
                dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
                dh.put("FieldName=Year IsKey=0 Type=INTEGER Size=0 Descriptive=0");
                dh.put("FieldName=Month IsKey=0 Type=INTEGER Size=0 Descriptive=0");
                dh.put("FieldName=MonthName IsKey=0 Type=STRING Size=0 Descriptive=20");
                dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK"
                        + " AllowedDocumentType=Employee Size=50 Descriptive=0");
                dh.put("FieldName=TopProject IsKey=0 Type="
                        + "DOCUMENT_LINK AllowedDocumentType="
                        + "Project Size=50 Descriptive=0");
                dh.put("FieldName=Project IsKey=0 Type="
                        + "DOCUMENT_LINK AllowedDocumentType="
                        + "Project Size=50 Descriptive=0");
                dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK"
                        + " AllowedDocumentType=Job Size=50 Descriptive=0");
                dh.put("FieldName=WorkType IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=WorkPrice IsKey=0 Type=FLOAT Size=0 SubType="
                        + "MONEY Descriptive=0");
                dh.put("FieldName=HoursMan IsKey=0 Type=FLOAT"
                        + " Size=0 SubType=DURATION Descriptive=0");
                dh.put("FieldName=ResPrice IsKey=0 Type=FLOAT Size=0 SubType="
                        + "MONEY Descriptive=0");
                dh.put("FieldName=HoursRes IsKey=0 Type=FLOAT"
                        + " Size=0 SubType=DURATION Descriptive=0");
                dh.put("FieldName=Effort IsKey=0 Type=FLOAT Size=0 SubType="
                        + "MONEY Descriptive=0");
                dh.put("FieldName=EffortRes IsKey=0 Type=FLOAT Size=0 SubType="
                        + "MONEY Descriptive=0");
                dh.put("FieldName=EffortSum IsKey=0 Type=FLOAT Size=0 SubType="
                        + "MONEY Descriptive=0");
                // The built template is bound to the template datastore and then stored there
                // under the chart type name, which makes it available to application.create.
                template = dh.getDocument(application);
                template.setDatastore(application.getCurrentDatastore().getTemplateDatastore()
                        .getDatastore());
                application.getCurrentDatastore().getTemplateDatastore()
                        .put(Report_EffortEmployees.chartDocumentType, template);
            } catch (DuplicateValueException ex) {
                application.log(ex);
            }
        }
    }

    /**
     * Verdichtet die Zeiterfassungen pro Job, Jahr und Monat und erstellt
     * daraus die Zeilen des Reports pro Mitarbeiter, Monat und Job.
     * 
     * @param timeTrackings Liste von Zeiterfassungen
     * @param employees Liste aller Mitarbeiter
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument timeTrackings,
            CollectionDocument employees, ComputationCache recalculateCache) {
        // Nested tables: job value → year string → month string → double[2] holding total Time and
        // total assessable time. For example, two trackings of one job in the same March with Time
        // 2.0 and 3.5 end under month key "2" with times[0] = 5.5.
        Hashtable jobTimesSorted = new Hashtable();
        CollectionDocument result = new CollectionDocumentImpl(application);

        // Zeiterfassung verdichten
        for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
            Document timeTracking = timeTrackings.getDocument(ttIndex);
            Hashtable jobTable = (Hashtable) jobTimesSorted.get(timeTracking
                    .stringValue("Job"));
            if (jobTable == null) {
                jobTable = new Hashtable();
                jobTimesSorted.put(timeTracking.stringValue("Job"), jobTable);
            }
            // Calendar.MONTH is zero-based; keys here and in the lookup further down must use the
            // same convention or no tracking would match.
            String year = "" + timeTracking.dateTimeValue("Date").get(Calendar.YEAR);
            String month = "" + timeTracking.dateTimeValue("Date").get(Calendar.MONTH);
            Hashtable yearTable = (Hashtable) jobTable.get(year);
            if (yearTable == null) {
                yearTable = new Hashtable();
                jobTable.put(year, yearTable);
            }
            // daten eintragen
            TimeTracking ttUtil = new TimeTracking(timeTracking);
            // The first tracking of a job and month creates the array; later ones add to both
            // totals in place.
            double[] times = (double[]) yearTable.get(month);
            if (times == null) {
                times = new double[2];
                times[0] = timeTracking.doubleValue("Time");
                times[1] = ttUtil.getAssessableTime();
                yearTable.put(month, times);
            } else {
                times[0] += timeTracking.doubleValue("Time");
                times[1] += ttUtil.getAssessableTime();
            }
        }

        // für jeden mitarbeiter:
        for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {
            Document employee = employees.getDocument(empIndex);

            // All jobs linked to the employee are queried, regardless of the job filter; only jobs
            // with aggregated tracking in the current month yield rows.
            Query q = new Query();
            q.setDocumentType("Job");
            q.add(Query.exp("Employee", "->", new Value(new DocumentLink(employee))));
            CollectionDocument jobs = application.performQuery(q);

            // ... für jeden monat des betr. zeitraumes:
            DateTime currentDate = new DateTime(begin);
            // Starting on the first of the month keeps every later add of one month on the first,
            // so no month is skipped by day clamping.
            currentDate.set(Calendar.DAY_OF_MONTH, 1);
            // Steps month by month from the first day of begin's month to end, both months
            // inclusive. If begin's month lies after end, the employee gets no rows.
            while (currentDate.compare(end) <= 0) {

                double unproductiveTime = 0;
                double unproductiveResTime = 0;

                // ... für jeden job:
                for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
                    Document job = jobs.getDocument(jobIndex);

                    // The job's "Job" value is the key matched against the trackings' "Job" value;
                    // a job, year or month without tracking is skipped, so no zero rows are
                    // written.
                    Hashtable jobTimes = (Hashtable) jobTimesSorted.get(job.stringValue("Job"));
                    if (jobTimes == null) {
                        continue;
                    }
                    String year = "" + currentDate.get(Calendar.YEAR);
                    String month = "" + currentDate.get(Calendar.MONTH);
                    Hashtable yearTable = (Hashtable) jobTimes.get(year);
                    if (yearTable == null) {
                        continue;
                    }

                    double values[] = (double[]) yearTable.get(month);
                    if (values == null) {
                        continue;
                    }

                    double time = values[0];
                    double assessableTime = values[1];

                    unproductiveTime += time - assessableTime;

                    // Ressourcen komponente bestimmen
                    DocumentLink resourceItemLink = null;
                    // A missing or null ResourceItem leaves the link null, which is passed to the
                    // pricing call as no resource.
                    if (job.hasValue("ResourceItem")
                            && !(job.getValue("ResourceItem").isNull())) {
                        resourceItemLink = job.documentLinkValue("ResourceItem");
                    }

                    new Job(job);

                    // detaillierte Preisinformation holen
                    try {
                        // One pricing lookup per row; a DatastoreException from it or from
                        // creating the row drops only this row and is logged.
                        Job.PricingInformation detailedPricing = Job.getDetailedHourlyPriceExternal(
                                application, job.documentLinkValue("Project"), job
                                        .documentLinkValue("Occupation"), job
                                        .documentLinkValue("Employee"), resourceItemLink, null,
                                recalculateCache);

                        Document line = application.create(Report_EffortEmployees.chartDocumentType);

                        // Month is stored 1-based while Calendar.MONTH is 0-based: MONTH 0 gives
                        // Month 1 and MonthName "January".
                        line.setValue("Year", currentDate.get(Calendar.YEAR));
                        line.setValue("Month", (currentDate.get(Calendar.MONTH) + 1));
                        switch (currentDate.get(Calendar.MONTH)) {
                        case Calendar.JANUARY:
                            line.setValue("MonthName", "January");
                            break;
                        case Calendar.FEBRUARY:
                            line.setValue("MonthName", "February");
                            break;
                        case Calendar.MARCH:
                            line.setValue("MonthName", "March");
                            break;
                        case Calendar.APRIL:
                            line.setValue("MonthName", "April");
                            break;
                        case Calendar.MAY:
                            line.setValue("MonthName", "May");
                            break;
                        case Calendar.JUNE:
                            line.setValue("MonthName", "June");
                            break;
                        case Calendar.JULY:
                            line.setValue("MonthName", "July");
                            break;
                        case Calendar.AUGUST:
                            line.setValue("MonthName", "August");
                            break;
                        case Calendar.SEPTEMBER:
                            line.setValue("MonthName", "September");
                            break;
                        case Calendar.OCTOBER:
                            line.setValue("MonthName", "October");
                            break;
                        case Calendar.NOVEMBER:
                            line.setValue("MonthName", "November");
                            break;
                        case Calendar.DECEMBER:
                            line.setValue("MonthName", "December");
                            break;
                        default:
                            line.setValue("MonthName", "???");
                        }

                        // Captions are set so the report shows display names rather than bare
                        // links.
                        DocumentLink empLink = new DocumentLink(employee);
                        empLink.setCaption(employee.getDisplayName(false));
                        line.setValue("Employee", empLink);

                        DocumentLink jobLink = new DocumentLink(job);
                        jobLink.setCaption(job.getDisplayName(false));
                        line.setValue("Job", jobLink);

                        if(job.documentLinkValue("Project") != null) {
                            DocumentLink projectLink = job.documentLinkValue("Project");
                            if (projectLink != null) {
                                // The caption is cleared before application.getCaption computes a
                                // fresh one for the same link.
                                projectLink.setCaption(null);
                                projectLink.setCaption(application.getCaption(projectLink, false));
                                line.setValue("Project", projectLink);
                            }

                            // If the project cannot be loaded the row keeps no TopProject; a
                            // not-found error is logged, an access error is ignored.
                            Document project = null;
                            try {
                                project = application.getDocument(projectLink);
                            } catch (DataNotFoundException ex) {
                                application.log(ex);
                            } catch (AccessException ex) {
                            }
                            if (project != null) {
                                Project projectUtil = new Project(project);
                                Document topProject = projectUtil.getTopProject();
                                DocumentLink topProjectLink = new DocumentLink(topProject);
                                topProjectLink.setCaption(topProject.getDisplayName(false));
                                line.setValue("TopProject", topProjectLink);
                            }
                        }

                        // Tatsächlich geleistete Zeit (Mitarbeiter)
                        line.setValue("HoursMan", time);
                        // Man-Kosten Ist
                        double manEffort = time * detailedPricing.workPrice;
                        // Man effort is actual hours times the work price, e.g. 8 hours at 90 per
                        // hour give 720.
                        line.setValue("Effort", manEffort);

                        double resEffort = 0;
                        if (job.hasValue("ResourceItem")
                                && !(job.getValue("ResourceItem").isNull())) {
                            // Month bounds run from the first to the last day of currentDate's
                            // month: first day, plus one month, minus one day, e.g. the 31st for a
                            // 31-day month.
                            DateTime monthBegin = new DateTime(currentDate);
                            monthBegin.set(Calendar.DAY_OF_MONTH, 1);
                            DateTime monthEnd = new DateTime(monthBegin);
                            monthEnd.add(Calendar.MONTH, 1);
                            monthEnd.add(Calendar.DAY_OF_MONTH, -1);

                            // HoursRes and EffortRes are set only for jobs with a resource item;
                            // other rows leave them unset and EffortSum equals the man effort.
                            double trackedResourceTime = Job.getTrackedResourceTime(job,
                                    monthBegin, monthEnd);
                            // geleistete Zeit (Ressourcen)
                            line.setValue("HoursRes", trackedResourceTime);

                            // Res-Kosten IST
                            resEffort = trackedResourceTime * detailedPricing.resourcePrice;
                            line.setValue("EffortRes", resEffort);
                        }

                        // Sum of man and resource cost, e.g. 720 + 150 = 870.
                        line.setValue("EffortSum", manEffort + resEffort);
                        line.setValue("WorkPrice", detailedPricing.workPrice);
                        line.setValue("ResPrice", detailedPricing.resourcePrice);
                        line.setValue("WorkType", "manHW");
                        result.addDocument(line);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }
                } // pro job

                // Moves to the first of the next month; the loop ends once this passes end.
                currentDate.add(Calendar.MONTH, 1);
            }
        }

        return result;
    }

    public void registerChart() {
        // Registers this class with ChartRegistry under the "OrderChart" group and the
        // "PerformReport_EffortEmployees" name.
        ChartRegistry.registerChart("OrderChart", "PerformReport_EffortEmployees",
                getClass());
    }

    public byte getType() {
        return 2;
    }

    public String getTemplateName() {
        return Report_EffortEmployees.chartDocumentType;
    }

    /**
     * Returns one empty row built from the template, with no values filled in.
     */
    public Document[] createReportSamples() {
        Document[] samples = new Document[1];
        samples[0] = application.create(Report_EffortEmployees.chartDocumentType);
        return samples;
    }
}
