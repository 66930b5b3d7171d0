/*
 * Builds a periodic assessment report that sets tracked effort, remaining estimates, recognised
 * revenue and travel costs against each project's targets and budgets. evaluate picks the projects
 * and sets the hours-per-day divisor. It then builds two arrays with one entry per top project:
 * four header lines from fillHeaderData, and a date-ordered series of lines from
 * fillReportDocuments via getLines. getLines gathers the planned end date, the estimation dates
 * and the month ends, sorts them, and runs calculateFigures in order, so each line reads the
 * cumulative values stored on the line before it. The instance field workingHoursDay is shared
 * state and must be set before the lines are built.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ResultChartFilter;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * This Assessment report creates a report that lists the effort spent since
 * last estimation, the effort remaining and many figures about revenue and the project budget.
 * 
 *
 */
public class ProjectCompletionAndBudget_Periodic extends AbstractReportBasedChart {

    /**
     * Document type of the header lines: one offer, effort, travel and risk summary per top
     * project, stored in the Name, Baseline and Revenue fields.
     */
    private static final String infoDocumentType = "Report_ProjectCompletionAndBudget_Header";
    /**
     * Document type of the periodic lines. Its template is also the one whose existence decides
     * whether createTemplate builds both templates.
     */
    private static final String chartDocumentType = "Report_ProjectCompletionAndBudget_Periodic";

    /**
     * Divisor that turns tracked and estimated hours into days. evaluate resets it from the branch
     * calendar before getLines reads it, so it must be set before any lines are built.
     */
    private double workingHoursDay = 8.0D;

    /**
     * This constructor leaves the document templates uncreated, unlike the constructor that takes
     * an application.
     */
    public ProjectCompletionAndBudget_Periodic() {
        super();
    }

    /**
     * Creates the chart and the templates of its report documents.
     *
     */
    public ProjectCompletionAndBudget_Periodic(Application application) {
        // The string passed here is the chart's name, which evaluate later looks up as the caption
        // of the compound report.
        super(application, "ProjectCompletionAndBudget_Periodic");
        createTemplate();
    }

    /**
     * Registers the header and periodic line templates in the current datastore's template
     * container. Only the periodic line type is checked, and both templates are then created
     * together in one pass.
     */
    public void createTemplate() {
        if (application.getTemplate(chartDocumentType) == null) {
            try {
                // The DocumentHelper takes one declaration per put call: first the document type,
                // then each field with its type and options.
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + infoDocumentType);
                dh.put("FieldName=Name Type=STRING");
                dh.put("FieldName=Baseline Type=FLOAT Precison=2");
                dh.put("FieldName=Revenue Type=FLOAT SubType=MONEY");
                // The project link on header lines is declared invisible, so it does not appear as
                // a visible column.
                dh.put("FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project Visible=0");
                Document template = dh.getDocument(application);
                application.getCurrentDatastore().getTemplateContainer()
                        .add(createChartTemplate(template));

                // A fresh helper is needed for the second template, because the first one already
                // holds the header type's fields.
                dh = new DocumentHelper();
                dh.put("DocumentType=" + chartDocumentType);
                dh.put("FieldName=DateName Type=STRING");
                dh.put("FieldName=EstimationDate Type=DATE");
                dh.put("FieldName=TargetEffortContractual Type=FLOAT Precision=2");
                dh.put("FieldName=SpentEffortSinceLastEstimation Type=FLOAT Precision=2");
                dh.put("FieldName=SpentEffortCumulated Type=FLOAT Precision=2");
                dh.put("FieldName=RemainingEffortEstimated Type=FLOAT Precision=2");
                dh.put("FieldName=TotalEffortSpentAndRest Type=FLOAT Precision=2");
                dh.put("FieldName=OverrunFactor Type=FLOAT Precision=2");
                dh.put("FieldName=CompletionPercent Type=FLOAT Precision=2");
                dh.put("FieldName=CompletionProgress Type=FLOAT Precision=2");
                dh.put("FieldName=RevenueSinceLastEstimation Type=FLOAT SubType=MONEY");
                dh.put("FieldName=RevenueCumulated Type=FLOAT SubType=MONEY");
                dh.put("FieldName=TravelExpensesSinceLastEstimation Type=FLOAT SubType=MONEY");
                dh.put("FieldName=TravelExpensesCumulated Type=FLOAT SubType=MONEY");
                dh.put("FieldName=RemainingTravelBudget Type=FLOAT SubType=MONEY");
                dh.put("FieldName=TravelExpensesSpent Type=FLOAT Precision=2");
                dh.put("FieldName=TravelExpensesOverrunFactor Type=FLOAT Precision=2");
                // Every calculated figure from calculateFigures has a matching field here. A name
                // written in calculateFigures that is missing from this list would have nowhere to
                // be stored in the template.
                dh.put("FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project");
                template = dh.getDocument(application);
                application.getCurrentDatastore().getTemplateContainer()
                        .add(createChartTemplate(template));
            } catch (DuplicateValueException ex) {
                // A duplicate registration is logged and otherwise ignored, so a half-registered
                // state does not stop the chart from being built.
                application.log(ex);
            }
        }
    }

    /**
     *
     * @param parameters parameters for the report
     * @param result report result
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // Receives the parameter document and fills the chart result with the generated report
        // files. It returns true on every path; failures show up only through
        // result.setValid(false) and the error message.
        Projectile projectile = (Projectile) application
                .getComponentOfType(Projectile.class);

        // The input filter reads its data selection from the assessment chart configuration file
        // and returns the chosen source documents keyed by document type.
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new ResultChartFilter(application), Fullname
                        .fullname("./config/charts/AssessmentChart.xml"));
        Hashtable data = filter.getSourceData(parameters);
        CollectionDocument projects = (CollectionDocument) data.get("Project");

        // With no projects picked by the filter, a fallback query selects projects with an empty
        // ParentProject, TypeCommision equal to "Festpreis", and an Active value that matches one
        // of the configured active workflow states.
        if (projects == null) {
            ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application
                    .getComponentOfType(ProjectWorkflowConfig.class);
            Collection activeStates = projectWorkflowConfig.getActiveStates();
            Query query = new Query();
            query.setDocumentType("Project");
            query.add(Query.exp("ParentProject", "=", new Value("")));
            query.add(Query.exp("TypeCommision", "=", new Value("Festpreis")));

            // Builds one Active-equals expression per active state, then nests them together as a
            // single expression.
            QueryExpression[] activeExp = new QueryExpression[activeStates
                    .size()];
            int expIndex = 0;
            Iterator iterator = activeStates.iterator();
            while (iterator.hasNext()) {
                activeExp[expIndex] = new QueryExpression(Query.exp("Active",
                        "=", (Value) iterator.next()));
                expIndex++;
            }

            query.add(new QueryExpression(false, activeExp));
            projects = application.performQuery(query);
        }
        // Sorting here fixes the order of the top projects that fillHeaderData and
        // fillReportDocuments later draw from.
        projects.sort(new DescriptiveSorting(application));

        // Start and End are optional. A null begin makes getLines use the project's planned begin
        // date.
        DateTime begin = null;
        if (parameters.getValue("Start").isNull() == false) {
            begin = parameters.dateValue("Start");
        }
        DateTime end = null;
        if (parameters.getValue("End").isNull() == false) {
            end = parameters.dateValue("End");
        }

        // The branch configured under "Filiale" picks the calendar that gives the working hours
        // per day.
        Document config = projectile.getConfig();
        Value branch = config.getValue("Filiale");
        Calendar calendar = projectile
                .getCalendar(branch.stringValue());
        // Falls back to 8 hours when there is no calendar or the calendar gives zero or a negative
        // value, which keeps every later division by workingHoursDay finite. For example, 60
        // tracked hours at 7.5 hours per day come to 8 days.
        workingHoursDay = 8.0D;
        if (calendar != null) {
            workingHoursDay = calendar.getWorkingHoursDay();
        }
        if (workingHoursDay <= 0.0D) {
            workingHoursDay = 8.0D;
        }

        // Both arrays come from getTopProjects applied to the same collection, so index i is meant
        // to refer to the same project in each. The loop length is taken from reportData alone.
        CollectionDocument[] headerData = fillHeaderData(projects);
        CollectionDocument[] reportData = fillReportDocuments(projects, begin,
                end);
        int max = reportData.length;

        ReportDefinition[] reportDefinitionHeader = new ReportDefinition[max];
        ReportDefinition[] reportDefinition = new ReportDefinition[max];

        // Each top project gets its own pair of report definitions: a header and a periodic body,
        // with titles suffixed by the project caption.
        for (int i = 0; i < max; i++) {
            reportDefinition[i] = getReportDefinition(chartDocumentType,
                    chartParameters);

            String titleHeader = application.getCaption("Chart",
                    "Project Completion");

            String title = application.getCaption("Chart",
                    "Project Completion and Budgets");

            // A template and project title are only set when the collection has lines. With no
            // lines, the definition keeps the default template from getReportDefinition and a
            // title with no project name.
            if (reportData[i].getDocumentCount() > 0) {
                Document line = reportData[i].getDocument(0);
                String projectName = "";
                if (line.getValue("Project").isNull() == false) {
                    projectName = application.getCaption(line
                            .documentLinkValue("Project"));
                }
                titleHeader += ": " + projectName;
                title += ": " + projectName;

                // A line without an attached template gets one built from the line document
                // itself.
                DocumentTemplate template = line.getTemplate();
                if (template == null) {
                    template = createChartTemplate(line);
                }

                reportDefinition[i].setTemplate(template);
            }

            // setting titles
            reportDefinition[i].setTitle(title);

            reportDefinitionHeader[i] = getReportDefinition(infoDocumentType, chartParameters);
            if (headerData[i].getDocumentCount() > 0) {
                Document line = headerData[i].getDocument(0);
                DocumentTemplate template = line.getTemplate();
                if (template == null) {
                    template = createChartTemplate(line);
                }
                reportDefinitionHeader[i].setTemplate(template);
            }

            reportDefinitionHeader[i].setTitle(titleHeader);
        }

        // The CHART output format is swapped for DEFAULT, so this chart always produces a tabular
        // report. An unknown format name is logged and DEFAULT is used.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            if (parameters.getValue("Display").isNull() == false) {
                format = OutputFormat.forName(parameters.stringValue("Display"));
                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch (ClassNotFoundException ex) {
            application.log(ex);
            format = OutputFormat.DEFAULT;
        }

        // Reports are written to the first downloadable charts directory.
        String fileNames[] = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];
        String urlBase = null;
        // Servlet deployments build report links from the servlet URL. Other deployments use the
        // ApplicationURL system property, which becomes the text "null" when that property is
        // absent.
        if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            CompoundReport compoundReport = new CompoundReport(application
                    .getCaption("Document", this.getName()));
            // For each project, the header report is added to the compound report before its body
            // report, which keeps the pairs in project order. The true or false passed to add is
            // the only difference between the two calls.
            if (reportData.length > 0) {
                for (int reportIndex = 0; reportIndex < reportData.length; reportIndex++) {
                    FormatingReport reportHeader = (FormatingReport) Report
                            .createReport(reportDefinitionHeader[reportIndex],
                                    headerData[reportIndex], format, urlBase,
                                    parameters);
                    compoundReport.add(reportHeader, true);

                    FormatingReport report = (FormatingReport) Report
                            .createReport(reportDefinition[reportIndex],
                                    reportData[reportIndex], format, urlBase,
                                    parameters);
                    compoundReport.add(report, false);
                }

                // Adding the parameter info to the report footer
                try {
                    // The default parameter description is formatted first. Any existing footer
                    // content is then evaluated and flushed into the same token stream, so the new
                    // footer shows the parameter info followed by the old footer.
                    TokenStream parameterInfo = new TokenStream();
                    ChartUtils.createDefaultParameterInfo(this).format(
                            application, parameterInfo);

                    Block reportFooter = compoundReport.getReportFooter();
                    if (reportFooter != null) {
                        reportFooter.evaluate(null).flush(parameterInfo);
                    }
                    compoundReport.setReportFooter(parameterInfo);
                } catch (BaseException ex) {
                    application.log(ex);
                }

                // With no top projects, no files are generated and the result stays valid with
                // nothing added.
                result.addFiles(compoundReport.generate(outputDirectory));
            }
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
        }

        return true;
    }

    /**
     *
     * @param projects collection of projects to be filled into the report
     * @return header lines for each top project
     */
    protected CollectionDocument[] fillHeaderData(CollectionDocument projects) {
        // For each top project, builds a fixed set of four header lines in this order: offer
        // amount, effort cost with a baseline of 100, total travel expenses, and the risk
        // surcharge.
        CollectionDocument topProjects = projectile.getTopProjects(projects);

        int max = topProjects.getDocumentCount();
        CollectionDocument[] result = new CollectionDocument[max];

        for (int p = 0; p < topProjects.getDocumentCount(); p++) {
            Document topProjectDoc = topProjects.getDocument(p);

            Project projectUtil = new Project(topProjectDoc);

            CollectionDocument lines = new CollectionDocumentImpl(application, false);

            Document lineDoc = application.create(infoDocumentType);
            lineDoc.setValue("Name", application.getCaption("Chart", "Offer"));
            lineDoc.setValue("Revenue", getOfferAmount(topProjectDoc));

            Document effortLine = application.create(infoDocumentType);
            effortLine.setValue("Name", application.getCaption("Chart", "Effort"));
            effortLine.setValue("Baseline", 100.0);

            // Effort is the project's job cost from the shared computation cache. A datastore
            // failure is logged and leaves the effort line's revenue at 0.
            double effort = 0.0;
            try {
                effort = projectUtil.getJobCost(true, null, null, projectile.getComputationCache());
            } catch (DatastoreException ex) {
                application.log(ex);
            }

            effortLine.setValue("Revenue", effort);

            Document travelLine = application.create(infoDocumentType);
            travelLine.setValue("Name", application.getCaption("Chart", "Travel Expenses"));
            // Passing null for both dates and a fresh set asks for all of the project's travel
            // expenses, each travel counted once.
            travelLine.setValue("Revenue", getTravelExpenses(topProjectDoc, null, null, new HashSet()));

            Document riskLine = application.create(infoDocumentType);
            riskLine.setValue("Name", application.getCaption("Chart", "Risk Surcharge"));
            // Baseline holds the SurchargeRisk value and Revenue holds the absolute
            // SurchargeRiskAbs amount.
            riskLine.setValue("Baseline", topProjectDoc.doubleValue("SurchargeRisk"));
            riskLine.setValue("Revenue", topProjectDoc.doubleValue("SurchargeRiskAbs"));

            lines.addDocument(lineDoc);
            lines.addDocument(effortLine);
            lines.addDocument(travelLine);
            lines.addDocument(riskLine);

            result[p] = lines;
        }

        return result;
    }

    /**
     *
     * @param projects collection of projects to be filled into the report
     * @return report lines for each top project
     */
    protected CollectionDocument[] fillReportDocuments(
            CollectionDocument projects, DateTime begin, DateTime end) {
        // Returns one sorted, fully calculated line collection for each top project, in the same
        // order that fillHeaderData uses.
        CollectionDocument topProjects = projectile.getTopProjects(projects);

        int max = topProjects.getDocumentCount();
        CollectionDocument[] result = new CollectionDocument[max];

        for (int p = 0; p < topProjects.getDocumentCount(); p++) {
            Document topProjectDoc = topProjects.getDocument(p);

            CollectionDocument lines = getLines(topProjectDoc, begin, end);

            result[p] = lines;
        }

        return result;
    }

    /**
     * Builds one project's period lines in three steps: the planned end, the estimations, then the
     * month ends. usedDates holds date strings, so that at most one line exists per calendar day
     * and the first kind of line to claim a day wins.
     */
    private CollectionDocument getLines(Document projectDoc, DateTime begin,
            DateTime end) {
        Set<String> usedDates = new HashSet<String>();

        CollectionDocument lines = new CollectionDocumentImpl(application,
                false);

        // 0. project end
        Document lineDoc = application
                .create(chartDocumentType);

        // The planned end date is required here. Its date string is read right away to mark the
        // day as used.
        DateTime projectEnd = projectDoc.dateValue("ProjectEndDatePlanning");

        lineDoc.setValue("Project",
                new Value(projectDoc.createDocumentLink()));
        lineDoc.setValue("DateName", application.getCaption("Chart",
                "Project Ends"));
        lineDoc.setValue("EstimationDate", projectEnd);
        // The project-end line comes with completion set to 100, so calculateFigures keeps that
        // value and does not derive it from effort.
        lineDoc.setValue("CompletionPercent", 100.0);

        lines.addDocument(lineDoc);

        usedDates.add(projectEnd.getDateString());

        // 1. all estimations
        ValueList states = projectDoc.collectionValue("States");

        for (int i = 0; i < states.size(); i++) {
            DocumentLink link = states.get(i).documentLinkValue();
            link.setAccessControl(false);

            try {
                Document stateDoc = application.getDocument(link);
                if (stateDoc == null) {
                    continue;
                }

                DateTime estimationDate = stateDoc.dateValue("ReportDate");
                if (usedDates.contains(estimationDate.getDateString())) {
                    continue;
                }

                if (stateDoc != null)
                {
                    lineDoc = application
                            .create(chartDocumentType);
                    lineDoc.setValue("Project", new Value(projectDoc
                            .createDocumentLink()));
                    // The estimation number is the position in the States list plus one, so states
                    // that are skipped or share a date leave gaps in the numbering.
                    lineDoc.setValue("DateName", "" + (i + 1) + ". "
                            + application.getCaption("Chart", "Estimation"));
                    lineDoc.setValue("EstimationDate", estimationDate);
                    lineDoc.setValue("CompletionPercent", stateDoc
                            .getValue("State"));
                    lines.addDocument(lineDoc);
                }

                usedDates.add(estimationDate.getDateString());
            } catch (AccessException ex) {
                // discard
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }

        // 2. all months
        DateTime projectBegin = projectDoc.dateValue("ProjectBeginDatePlanning");
        // The month walk always runs up to the planned project end date.
        end = projectDoc.dateValue("ProjectEndDatePlanning");
        if (begin == null) {
            begin = projectBegin;
        }

        // When the requested begin is on or after the planned end, the walk restarts at the
        // planned project begin.
        if (end.compare(begin) <= 0) {
            begin = projectBegin;
        }

        // 2.1 follow the end of months
        DateTime rangeDate = new DateTime(begin);
        while (rangeDate.compare(end) < 0) {
            DateTime next = new DateTime(rangeDate);
            // The probe is one day ahead, so a month end is detected
            // when the next day is the 1st. For example, Jan 31 gives Feb 1, so Jan 31 becomes a
            // "Month End" line. The loop stops before end, so a month end falling on the planned
            // end date is not added.
            next.add(java.util.Calendar.DATE, 1);
            if (next.get(java.util.Calendar.DATE) == 1) {
                if (usedDates.contains(rangeDate.getDateString())) {
                    rangeDate.add(java.util.Calendar.DATE, 1);
                    continue;
                }

                lineDoc = application
                        .create(chartDocumentType);
                lineDoc.setValue("Project", new Value(projectDoc
                        .createDocumentLink()));
                lineDoc.setValue("DateName", application.getCaption("Chart",
                        "Month End"));
                // The line stores the live rangeDate object. rangeDate is then advanced in place,
                // so the stored value may follow it, depending on whether Value copies the
                // DateTime.
                lineDoc.setValue("EstimationDate", new Value(rangeDate));
                lines.addDocument(lineDoc);

                usedDates.add(rangeDate.getDateString());
            }
            rangeDate.add(java.util.Calendar.DATE, 1);
        }

        // sort
        Sorting sorting = new Sorting(application);
        // Lines are sorted ascending by date before calculation. calculateFigures needs this
        // order, because each line's cumulative totals build on the line before it.
        sorting.sort("EstimationDate", true);
        lines.sort(sorting);

        // calculate figures
        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
        Set countedTravels = new HashSet();

        //Get project attributes of current iteration
        double effort = 0.0;
        // The application and Projectile used here are taken from the project document and shadow
        // the chart's own fields.
        Application application = projectDoc.getApplication();
        Projectile projectile = (Projectile) application
                .getComponentOfType(Projectile.class);
        try {
            de.norvovex.project.Project projectUtil = new de.norvovex.project.Project(
                    projectDoc);
            effort = projectUtil.getJobCost(true, null, null, projectile
                    .getComputationCache());
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        // The offer amount and total travel cost are computed once per project and used as
        // constants in every line's revenue calculation.
        double offerAmount = getOfferAmount(projectDoc);
        double totalTravelCost = getTravelExpenses(projectDoc, null, null, new HashSet());

        // Lines must be processed in index order, because each call reads values that the previous
        // call wrote into the previous line.
        for (int i = 0; i < lines.getDocumentCount(); i++) {
            Document prevousLineDoc = null;
            if (i > 0) {
                prevousLineDoc = lines.getDocument(i - 1);
            }
            Document currentLineDoc = lines.getDocument(i);

            currentLineDoc = calculateFigures(prevousLineDoc, currentLineDoc, workingHoursDay, effort, offerAmount, totalTravelCost, timeTrackingCache, countedTravels);
        }

        return lines;
    }

    /**
     * Calculate the different chart attributes of a line, based on the previous line.
     *
     * @param previousLineDoc
     * @param lineDoc
     * @param workingHoursDay
     * @param effort
     * @param offerAmount
     * @param totalTravelCost
     * @param timeTrackingCache
     * @param countedTravels
     *
     * @return
     */
    public static Document calculateFigures(Document previousLineDoc,
            Document lineDoc, double workingHoursDay, double effort, double offerAmount, double totalTravelCost,
            TimeTrackingCache timeTrackingCache, Set countedTravels) {

        DateTime previousEstDateTime = null;
        if (previousLineDoc != null) {
            previousEstDateTime = previousLineDoc.dateValue("EstimationDate");
        }
        DateTime estDateTime = lineDoc.dateValue("EstimationDate");

        // The first line passes a null interval begin to the time-tracking lookup.
        Date intervalBegin = null;
        if (previousEstDateTime != null) {
            intervalBegin = previousEstDateTime.getTime();
        }

        Date intervalEnd = estDateTime.getTime();

        Document projectDoc = null;
        try {
            projectDoc = lineDoc.followLink("Project", false);
        } catch (AccessException ex) {
            //show nothing ... no access to project
        } catch (DatastoreException ex) {
            //no Database Connection
        }

        if (projectDoc == null) {
            return lineDoc;
        }

        // Target effort in days. For example, a TargetTime of 160 hours at 8 hours per day gives
        // 20.
        double targetEffort = projectDoc.doubleValue("TargetTime") / workingHoursDay;
        double spentEffortSinceLastEst = 0.0D;
        double spentEffortCumulated = 0.0D;
        double remainingEffortEstimated = 0.0D;
        double totalEffort = 0.0D;

        if (previousLineDoc != null) {
            spentEffortCumulated = previousLineDoc.doubleValue("SpentEffortCumulated");
        }

        de.norvovex.pmkernel.Project projectEntity = new ProjectDocument(projectDoc);
        EntityList jobs = projectEntity.findAllJobs();
        // Tracked time in the interval is added to both the period sum and the running total.
        // Remaining effort is the sum, over all jobs, of each job's time-to-completion from its
        // progress as of the interval end, converted to days.
        for (int j = 0; j < jobs.size(); j++) {
            Job jobEntity = (Job) jobs.getEntity(j);
            double trackedTime = jobEntity.findTrackedTime(intervalBegin,
                    intervalEnd, TimeTrackingCache.NO_CACHE);

            trackedTime /= workingHoursDay;

            spentEffortSinceLastEst += trackedTime;
            spentEffortCumulated += trackedTime;

            Progress progress = jobEntity.findProgress(intervalEnd,
                    TimeTrackingCache.NO_CACHE);
            if (progress != null) {
                double remainingTimeJob = 0.0D;
                Double temp = progress.getTimeToCompletion();
                if (temp != null) {
                    remainingTimeJob = temp / workingHoursDay;
                    remainingEffortEstimated += remainingTimeJob;
                }
            }
        }

        // properties
        totalEffort = spentEffortCumulated + remainingEffortEstimated;

        // The overrun factor is total effort over target effort. For example, 25 days spent plus
        // remaining against a target of 20 gives 1.25. Without a target it stays at 1.
        double overrun = 1.0D;
        if (targetEffort != 0.0D) {
            overrun = totalEffort / targetEffort;
        }

        double completion = 0.0D;
        // A completion already on the line, from the project end or an estimation, takes
        // precedence. Only month-end lines get a computed value.
        if (!lineDoc.getValue("CompletionPercent").isNull()) {
            completion = lineDoc.doubleValue("CompletionPercent");
        } else {
            double div = spentEffortCumulated + remainingEffortEstimated;
            if (div != 0D) {
                // Below target or without a target, completion is spent / (spent + remaining). At
                // or above a set target, it is spent / target. For example, 6 spent and 4 remaining with target 12 gives
                // 60%, while 6 spent and 9 remaining gives 50%. Zero total effort leaves
                // completion at 0.
                if (targetEffort == 0.0D || div < targetEffort) {
                    completion = spentEffortCumulated / div;
                } else {
                    completion = spentEffortCumulated / targetEffort;
                }

                completion *= 100.0D;
            }
        }

        // The progress in this period is the change in completion since the previous line. For
        // example, 60 after 45 gives 15, and a lower estimate gives a negative value.
        double completionSinceLastEstimation = completion;
        if (previousLineDoc != null) {
            completionSinceLastEstimation -= previousLineDoc.doubleValue("CompletionPercent");
        }

        double surchargeRisk = 0d;
        if (projectDoc.hasValue("SurchargeRiskAbs")) {
            surchargeRisk = projectDoc.doubleValue("SurchargeRiskAbs");
        }

        double travelExpenses = getTravelExpenses(projectDoc, previousEstDateTime, estDateTime, countedTravels);

        double revenueSinceLastEstimation = 0.0D;
        // With an offer, revenue for the period is the progress share of the offer minus the risk
        // surcharge and total travel. For example, 10% of (100000 − 5000 − 3000) gives 9200.
        // Without a positive offer, the progress share is applied to the job cost instead.
        if (offerAmount > 0.0D) {
            revenueSinceLastEstimation = (completionSinceLastEstimation / 100.0D) * (offerAmount - surchargeRisk - totalTravelCost);
        } else {
            revenueSinceLastEstimation = (completionSinceLastEstimation / 100.0D) * effort;
        }

        double revenueCumulated = revenueSinceLastEstimation;
        if (previousLineDoc != null) {
            revenueCumulated += previousLineDoc.doubleValue("RevenueCumulated");
        }

        double travelExpensesSinceLastEstimation = travelExpenses;
        double travelExpensesCumulated = travelExpenses;
        if (previousLineDoc != null) {
            travelExpensesCumulated += previousLineDoc.doubleValue("TravelExpensesCumulated");
        }

        // The travel budget starts at the summed budget on the first line and then carries over
        // from the previous line, with this period's travel expenses taken off each time.
        double budget = getBudget(projectDoc);
        double remainingTravelBudget = 0.0d;
        if (previousLineDoc == null) {
            remainingTravelBudget = budget;
        } else {
            remainingTravelBudget = previousLineDoc.doubleValue("RemainingTravelBudget");
        }

        remainingTravelBudget -= travelExpenses;

        double travelExpensesSpentPercent = 0.0D;
        if (travelExpensesCumulated + remainingTravelBudget != 0.0D) {
            // Stored as a fraction rather than a percentage. For example, 3000 spent with 7000
            // left gives 0.3.
            travelExpensesSpentPercent = travelExpensesCumulated / (travelExpensesCumulated + remainingTravelBudget);
        }

        double overrunTravel = 1.0D;
        if (budget != 0.0D) {
            // Spent plus remaining travel against the budget. For example, with a budget of 10000,
            // 3000 spent and 7000 left, the factor is 1.0. With no budget it stays at 1.
            overrunTravel = (travelExpensesCumulated + remainingTravelBudget) / budget;
        }

        //Store all calculations ...
        lineDoc.setValue("TargetEffortContractual", targetEffort);
        lineDoc.setValue("SpentEffortSinceLastEstimation", spentEffortSinceLastEst);
        lineDoc.setValue("SpentEffortCumulated", spentEffortCumulated);
        lineDoc.setValue("RemainingEffortEstimated", remainingEffortEstimated);
        lineDoc.setValue("TotalEffortSpentAndRest", totalEffort);
        lineDoc.setValue("OverrunFactor", overrun);
        lineDoc.setValue("CompletionPercent", completion);
        lineDoc.setValue("CompletionProgress", completionSinceLastEstimation);
        lineDoc.setValue("RevenueSinceLastEstimation", revenueSinceLastEstimation);
        lineDoc.setValue("RevenueCumulated", revenueCumulated);
        lineDoc.setValue("TravelExpensesSinceLastEstimation", travelExpensesSinceLastEstimation);
        lineDoc.setValue("TravelExpensesCumulated", travelExpensesCumulated);
        lineDoc.setValue("RemainingTravelBudget", remainingTravelBudget);
        lineDoc.setValue("TravelExpensesSpent", travelExpensesSpentPercent);
        lineDoc.setValue("TravelExpensesOverrunFactor", overrunTravel);

        return lineDoc;
    }

    /**
     * returns the sum of all travel expenses in the interval
     *
     * @param projectDoc
     * @param begin
     * @param end
     * @return
     */
    public static double getTravelExpenses(Document projectDoc, DateTime begin,
            DateTime end, Set countedTravels) {
        // Adds up the Sum of each Travel document linked to the project whose TimeBegin and
        // TimeEnd fall inside the interval, using the interval expression when Travel returns one.
        // The key is each travel's Travel field. A key already in countedTravels adds nothing, and
        // every key found is added to the caller's set.
        double travelExpenses = 0.0;

        Query query = new Query();
        query.setDocumentType("Travel");
        query.setAccessControl(false);
        query.add(Query.exp("Project", "=", new Value(projectDoc
                .createDocumentLink())));

        QueryExpression datesExp = Travel.getIntervalQuery(begin, end,
                "TimeBegin", "TimeEnd");
        if (datesExp != null) {
            query.add(datesExp);
        }

        CollectionDocument travels = projectDoc.getApplication().performQuery(
                query);
        // each travel is counted only once
        for (int i = 0; i < travels.getDocumentCount(); i++) {
            Document travelDoc = travels.getDocument(i);
            String key = travelDoc.stringValue("Travel");

            if (countedTravels.contains(key) == false) {
                travelExpenses += travelDoc.doubleValue("Sum");
            }
            countedTravels.add(key);
        }

        return travelExpenses;
    }

    /**
     * A closed project's offer is the sum of Amount over its OfferHeader documents with status
     * INCLUDED. Any other project, including one whose Active value is empty or cannot be resolved
     * to a ProjectActivity, uses its RevenueTotal field.
     */
    public static double getOfferAmount(Document projectDoc) {
        double offerAmount = 0.0D;
        boolean projectClosed = false;

        if (projectDoc.getValue("Active").isNull() == false) {
            String active = projectDoc.stringValue("Active");
            try {
                ProjectActivity pa = ProjectActivity
                        .forName(active);
                if (pa != null && pa.isClosed() == true) {
                    projectClosed = true;
                }
            } catch (Exception ex) {
            }
        }

        if (projectClosed == true) // sum offer values
        {
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("OfferHeader");
            query.add(Query.exp("OfferStatus", "=", new Value(
                    OfferStatus.INCLUDED.toString())));
            query.add(Query.exp("Project", "=", new Value(projectDoc
                    .createDocumentLink())));
            CollectionDocument offers = projectDoc.getApplication()
                    .performQuery(query);
            for (int i = 0; i < offers.getDocumentCount(); i++) {
                Document offerDoc = offers.getDocument(i);
                offerAmount += offerDoc.doubleValue("Amount");
            }
        } else {
            offerAmount = projectDoc.doubleValue("RevenueTotal");
        }

        return offerAmount;
    }

    /**
     * Sums BudgetIntern over every budget linked from the project. Access denials skip that budget
     * silently, and datastore failures are logged. A project with no budgets yields 0.
     */
    private static double getBudget(Document projectDoc) {
        double budgetAmount = 0.0d;

        ValueList budgets = projectDoc.collectionValue("Budgets");
        for (int i = 0; i < budgets.size(); i++) {
            DocumentLink budgetLink = budgets.get(i).documentLinkValue();
            budgetLink.setAccessControl(false);

            try {
                Document budgetDoc = projectDoc.getApplication().getDocument(
                        budgetLink);
                if (budgetDoc != null) {
                    budgetAmount += budgetDoc.doubleValue("BudgetIntern");
                }
            } catch (AccessException ex) {
                // nothing to see
            } catch (DatastoreException ex) {
                projectDoc.getApplication().log(ex);
            }
        }

        return budgetAmount;
    }

    /**
     * called on registration
     *
     */
    @Override
    public void registerChart() {
        // Registers this class under the assessment chart group with its chart name, so the
        // registry can create it.
        ChartRegistry.registerChart("AssessmentChart",
                "ProjectCompletionAndBudget_Periodic", this.getClass());
    }

    /**
     * returns type of chart
     *
     * @return chart type
     */
    public byte getType() {
        // Returns the fixed chart type code 2.
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // Returns the header template first and the periodic line template second. Either one is
        // null if createTemplate has not registered it.
        DocumentTemplate[] samples = new DocumentTemplate[2];
        samples[0] = application.getTemplate(infoDocumentType);
        samples[1] = application.getTemplate(this.chartDocumentType);

        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        // Always reports this chart as a designable report.
        return true;
    }
}
