/*
 * Builds a grouped assessment report with one line per top-level project, showing the latest
 * completion estimate and its effort, revenue and travel-cost figures. evaluate selects projects
 * through the chart filter, or through a fallback query, and reads the branch's hours per man day
 * into a field. It then calls fillReportDocuments, which calls getLine for each top project, and
 * renders the lines into downloadable files. Because getLine reads workingHoursDay, evaluate must
 * set that field before building any lines. createTemplate registers the document type that every
 * line is created from.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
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
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ResultChartFilter;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ProjectCompletionAndBudget_Grouped extends AbstractReportBasedChart {

    /**
     * Name of the line document type; the same string is repeated as a literal where lines and the
     * report definition are created, so the two must change together.
     */
    private static final String    chartDocumentType               = "Report_ProjectCompletionAndBudget_Grouped";
    /*
     * todo: preferably take number of hours for a man day from the branch
     * configuration
     */
    private double                 workingHoursDay = 8;

    /**
     * Empty Constructor
     */
    public ProjectCompletionAndBudget_Grouped() {
    }

    /**
     * Registers the chart under its name and makes sure the line template exists before any
     * evaluation creates line documents.
     */
    public ProjectCompletionAndBudget_Grouped( final Application application ) {
        super(application, "ProjectCompletionAndBudget_Grouped");
        createTemplate();
    }

    /**
     * Adds the line template to the datastore only when the application has none yet, so repeated
     * construction registers it once; a DuplicateValueException while building it is logged, not
     * thrown.
     */
    public void createTemplate() {
        if( application.getTemplate(chartDocumentType) == null ) {
            try {
                final DocumentHelper documentHelper = new DocumentHelper();
                documentHelper.put("DocumentType=" + chartDocumentType);
                documentHelper.put("FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project");
                documentHelper.put("FieldName=DateName Type=STRING");
                documentHelper.put("FieldName=EstimationDate Type=DATE");
                // Effort fields hold hours or man days with two decimals, while the MONEY fields
                // below hold currency amounts.
                documentHelper.put("FieldName=TargetEffortContractual Type=FLOAT Precision=2");
                documentHelper.put("FieldName=SpentEffortSinceLastEstimation Type=FLOAT Precision=2");
                documentHelper.put("FieldName=SpentEffortCumulated Type=FLOAT Precision=2");
                documentHelper.put("FieldName=RemainingEffortEstimated Type=FLOAT Precision=2");
                documentHelper.put("FieldName=TotalEffortSpentAndRest Type=FLOAT Precision=2");
                documentHelper.put("FieldName=OverrunFactor Type=FLOAT Precision=2");
                documentHelper.put("FieldName=CompletionPercent Type=FLOAT Precision=2");
                documentHelper.put("FieldName=CompletionProgress Type=FLOAT Precision=2");
                documentHelper.put("FieldName=RevenueSinceLastEstimation Type=FLOAT SubType=MONEY");
                documentHelper.put("FieldName=RevenueCumulated Type=FLOAT SubType=MONEY");
                documentHelper.put("FieldName=TravelExpensesSinceLastEstimation Type=FLOAT SubType=MONEY");
                documentHelper.put("FieldName=TravelExpensesCumulated Type=FLOAT SubType=MONEY");
                documentHelper.put("FieldName=RemainingTravelBudget Type=FLOAT SubType=MONEY");
                documentHelper.put("FieldName=TravelExpensesSpent Type=FLOAT Precision=2");
                documentHelper.put("FieldName=TravelExpensesOverrunFactor Type=FLOAT Precision=2");
                documentHelper.put("FieldName=LastEstimationOnTime Type=BOOLEAN");
                final Document template = documentHelper.getDocument(application);
                application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
            } catch( final DuplicateValueException ex ) {
                application.log(ex);
            }
        }
    }

    /**
     * Always returns true; failures while rendering are reported only through result being marked
     * invalid with the exception message.
     */
    public boolean evaluate( final Document parameters, final ChartResult result ) {
        final Projectile projectile =
                (Projectile) application.getComponentOfType(Projectile.class);
        // 1.) get the project documents through the default filtering process
        final ChartInputDataFilter filter =
                new ChartInputDataFilter(application,
                    new ResultChartFilter(application),
                    application.fullname("./config/charts/AssessmentChart.xml"));
        // The filter returns its results keyed by document type; only the "Project" entry is used
        // here, and it is null when the filter produced no project selection.
        final Hashtable data = filter.getSourceData(parameters);
        // the project documents after the filter hierarchy
        CollectionDocument projects = (CollectionDocument) data.get("Project");

        // Fallback when nothing was filtered: query top-level projects, meaning those with an
        // empty ParentProject, that have the commission type "Festpreis" and an Active value
        // matching one of the configured active states.
        if( projects == null ) {
            final ProjectWorkflowConfig projectWorkflowConfig =
                    (ProjectWorkflowConfig) application.getComponentOfType(ProjectWorkflowConfig.class);
            final Collection activeStates = projectWorkflowConfig.getActiveStates();

            final Query query = new Query();
            query.setDocumentType("Project");
            query.add(Query.exp("ParentProject", "=", new Value("")));
            query.add(Query.exp("TypeCommision", "=", new Value("Festpreis")));
            // One equality expression per active state; they are grouped into a single
            // sub-expression and added to the query, next to the two conditions above.
            final com.infodesire.v20.datastore.QueryExpression activeExp[] =
                    new com.infodesire.v20.datastore.QueryExpression[activeStates.size()];
            int expIndex = 0;
            for( final Iterator iterator = activeStates.iterator(); iterator.hasNext(); ) {
                activeExp[expIndex] =
                        new com.infodesire.v20.datastore.QueryExpression(Query.exp(
                            "Active", "=", (Value) iterator.next()));
                expIndex++;
            } // loop for states
            query.add(new com.infodesire.v20.datastore.QueryExpression(false,
                activeExp));
            projects = application.performQuery(query);
        }
        // Sorts the input projects; the report's final order is set later by EstimationDate in
        // fillReportDocuments.
        projects.sort(new DescriptiveSorting(application));

        // 2.) get the start and end dates
        DateTime begin = null;
        // Start and End are optional, and a null parameter leaves the matching bound null.
        if( !parameters.getValue("Start").isNull() ) {
            begin = parameters.dateValue("Start");
        }
        DateTime end = null;
        if( !parameters.getValue("End").isNull() ) {
            end = parameters.dateValue("End");
        }

        // 3.) get the branch calendar
        final Document config = projectile.getConfig();
        final Value branch = config.getValue("Filiale");
        final Calendar calendar =
                    projectile.getCalendar(branch.stringValue());
        // Reset to the default on each call so a value from an earlier evaluation or another
        // branch does not carry over; a missing calendar or a non-positive value also falls back
        // to 8.
        workingHoursDay = 8;
        if( calendar != null ) {
            workingHoursDay = calendar.getWorkingHoursDay();
        }
        if( workingHoursDay <= 0 ) {
            workingHoursDay = 8;
        }
        // 4.) call the report definition to create the report according to it
        final CollectionDocument reportData = fillReportDocuments(projects,
            begin, end);

        final ReportDefinition reportDefinition =
                getReportDefinition("Report_ProjectCompletionAndBudget_Grouped", chartParameters);

        // set the template of the report data on the report definition
        if( reportData.getDocumentCount() > 0 ) {
            final Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);
        }

        OutputFormat format = OutputFormat.DEFAULT;
        try {
            // A CHART display request is turned into the default format because this chart renders
            // a report; an unknown format name throws ClassNotFoundException and also falls back
            // to the default.
            if( !parameters.getValue("Display").isNull() ) {
                format = OutputFormat.forName(parameters.stringValue("Display"));
                if( format == OutputFormat.CHART ) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch( final ClassNotFoundException ex ) {
            application.log(ex);
            format = OutputFormat.DEFAULT;
        }
        // get the download dir to generate the output to
        final String fileNames[] =
                application.getDownloadableDirectories("./charts", "$charts",
                    true);
        // Only the first returned download directory is used as the output target.
        final String outputDirectory = fileNames[0];
        String urlBase = null;
        // The URL base comes from the servlet when running as a servlet application, otherwise
        // from the ApplicationURL system property.
        if( application instanceof ServletApplication ) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }
        try {
            final Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
            // The new footer starts with the default parameter description; any footer the report
            // already has is evaluated and appended after it, then the combined stream replaces
            // the footer.
            final TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo(this).format(application,
                parameterInfo);
            final Block reportFooter = report.getReportFooter();
            if( reportFooter != null ) {
                reportFooter.evaluate(null).flush(parameterInfo);
            }
            report.setReportFooter(parameterInfo);
            // Generated files are attached to the result only when creating and generating the
            // report raise none of the caught exceptions.
            result.addFiles(report.generate(outputDirectory));
        } catch( final ParseException ex ) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));

        } catch( final ApplicationException ex ) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch( final IOException ex ) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch( final BaseException ex ) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }
        return true;
    }

    /**
     * Reduces the selection to top projects, builds one summary line for each, and returns them
     * sorted ascending by EstimationDate, the opposite direction to the descending ReportDate sort
     * in getLine.
     */
    protected CollectionDocument fillReportDocuments( final CollectionDocument projects,
                                                      final DateTime begin,
                                                      final DateTime end ) {
        final CollectionDocument topProjects = projectile.getTopProjects(projects);
        final CollectionDocument result = new CollectionDocumentImpl(application);

        // create a document for every top project
        for( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
            final Document topProjectDoc = topProjects.getDocument(p);

            // create the important numbers document for this project
            final Document lineDoc = getLine(topProjectDoc, end);
            result.addDocument(lineDoc);
        } // loop for all documents
        final Sorting sorting = new Sorting(application);
        sorting.sort("EstimationDate", true);
        result.sort(sorting);

        return result;
    }

    /**
     * Create a document representing a single line in the report. The document
     * contains the numbers that have been calculated for the latest state of
     * the project
     * 
     * @param projectDoc
     *            the project document that contains all the states of the
     *            evaluation
     * @param end
     *            the selected end date
     * @return the document that contains all the important information about
     *         the project calculated for that single state
     */
    private Document getLine( final Document projectDoc, final DateTime end ) {
        // get a collection document containing all states of the project
        final ValueList states = projectDoc.collectionValue("States");
        // Loads every state linked from the project with access control switched off on the link;
        // states that still raise AccessException are skipped silently, datastore failures are
        // logged and skipped, and links that resolve to null are left out.
        final CollectionDocument statesCollection = new CollectionDocumentImpl(application);
        for( int i = 0; i < states.size(); i++ ) {
            final DocumentLink link = states.get(i).documentLinkValue();
            link.setAccessControl(false);
            try {
                final Document stateDoc = application.getDocument(link);
                if( stateDoc != null ) {
                    statesCollection.addDocument(stateDoc);
                }
            } catch( final AccessException ex ) {
                // no access on a state, skip it
            } catch( final DatastoreException ex ) {
                application.log(ex);
            }
        } // loop to gather all states of the project

        // sort the document descending to get the last state on top
        final Sorting sorting = new Sorting(application);
        // Descending by ReportDate, so index 0 is the latest estimation and index 1, when present,
        // is the one before it.
        sorting.sort("ReportDate", false);
        statesCollection.sort(sorting);

        Document previousLine = null;
        Document currentLine =
                application
                        .create("Report_ProjectCompletionAndBudget_Grouped");

        if( statesCollection.getDocumentCount() > 0 ) {
            final Document lastStateDoc = statesCollection.getDocument(0);

            final DateTime estimationDate = lastStateDoc.dateValue("ReportDate");
            final int stateCount = statesCollection.getDocumentCount();
            currentLine.setValue("Project", new Value(projectDoc
                    .createDocumentLink()));
            // The caption is prefixed with the number of loaded states, so a project with three
            // states gets "3. " followed by the localized Estimation caption.
            currentLine.setValue("DateName", "" + stateCount + ". "
                    + application.getCaption("Chart", "Estimation"));
            currentLine.setValue("EstimationDate", estimationDate);

            currentLine.setValue("CompletionPercent", lastStateDoc
                    .getValue("State"));
            // was this estimation maybe late?
            final DateTime endOfLastMonth = new DateTime(estimationDate);
            endOfLastMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
            endOfLastMonth.add(java.util.Calendar.DAY_OF_MONTH, -1);
            final DateTime endOfPreviousMonth = new DateTime();
            endOfPreviousMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
            endOfPreviousMonth.add(java.util.Calendar.DAY_OF_MONTH, -1);
            // An estimation dated before the end of the month preceding the current one is marked
            // as late; otherwise it counts as on time.
            if( estimationDate.compare(endOfPreviousMonth) < 0 ) {
                currentLine.setValue("LastEstimationOnTime", false);
            } else {
                currentLine.setValue("LastEstimationOnTime", true);
            }

            // create the comparison value by taking the end of the month
            // before the estimation date and, for estimations that are not
            // in the future, shifting it back one more month
            final DateTime today = new DateTime();
            final DateTime endOfMonthBeforeLastMonth =
                    new DateTime(endOfLastMonth);
            // Example: an estimation in June gives a date at the end of May; if that June date is
            // not after today, the date moves one month earlier, into April. An estimation dated
            // in the future keeps the end-of-May date.
            if( estimationDate.compare(today) <= 0 ) {
                endOfMonthBeforeLastMonth.add(java.util.Calendar.MONTH, -1);
            }

            // was there a last estimation within the last month?
            DateTime lastButOneEstimationDate =
                    new DateTime(endOfMonthBeforeLastMonth);
            Document lastButOneStateDoc = null;
            // With only one state, the date stays equal to the comparison date, so the strict
            // comparison below fails and the else branch is taken.
            if( statesCollection.getDocumentCount() > 1 ) {
                lastButOneStateDoc = statesCollection.getDocument(1);
                lastButOneEstimationDate =
                        lastButOneStateDoc.dateValue("ReportDate");
            }
            // The previous line uses the second-latest estimation only when that estimation is
            // strictly after the comparison date; it then also takes that estimation's completion
            // state.
            if( endOfMonthBeforeLastMonth.compare(lastButOneEstimationDate) < 0 ) {
                previousLine =
                        application
                                .create("Report_ProjectCompletionAndBudget_Grouped");
                previousLine.setValue("Project", new Value(projectDoc
                        .createDocumentLink()));
                previousLine.setValue("EstimationDate",
                    lastButOneEstimationDate);
                if( lastButOneStateDoc != null ) {
                    previousLine.setValue("CompletionPercent", lastButOneStateDoc
                            .getValue("State"));
                }
            } else {
                // Otherwise the previous line is a placeholder at the comparison date, with
                // project and date set but no completion value.
                previousLine =
                        application
                                .create("Report_ProjectCompletionAndBudget_Grouped");
                previousLine.setValue("Project", new Value(projectDoc
                        .createDocumentLink()));
                previousLine.setValue("EstimationDate",
                    endOfMonthBeforeLastMonth);
            }
        } else {
            // this project did not have ANY estimations until now
            // so only create information for the project begin
            final DateTime projectBegin =
                    projectDoc.dateValue("ProjectBeginDatePlanning");
            currentLine.setValue("Project", new Value(projectDoc
                    .createDocumentLink()));
            currentLine.setValue("DateName", application.getCaption("Chart",
                "Project Begins"));
            currentLine.setValue("EstimationDate", projectBegin);
            currentLine.setValue("CompletionPercent", 0.0);
            currentLine.setValue("LastEstimationOnTime", false);
        }

        final TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
        final Set countedTravels = new HashSet();
        // project relevant information, does not change in the history of
        // the estimations
        double effort = 0;
        final double revenue;
        double totalTravelCost;

        // These locals shadow the field and inherited members of the same names, so the
        // application and Projectile used below are the ones reached through the project document.
        final Application application = projectDoc.getApplication();
        // calculate the effort
        final Projectile projectile =
                (Projectile) application.getComponentOfType(Projectile.class);

        try {
            final Project projectUtil = new Project(projectDoc);
            // If the job cost lookup throws a DatastoreException, the error is logged and effort
            // stays 0 for both lines.
            effort =
                    projectUtil.getJobCost(true, null, null, projectile.getComputationCache());
        } catch( final DatastoreException ex ) {
            application.log(ex);
        }
        revenue = ProjectCompletionAndBudget_Periodic.getOfferAmount(projectDoc);
        // Total travel cost is computed with a separate new set, not with countedTravels, which is
        // handed to the figure calculations below.
        totalTravelCost =
                ProjectCompletionAndBudget_Periodic.getTravelExpenses(projectDoc,
                    null, null, new HashSet());

        // finalize information for the previous state
        if( previousLine != null ) {
            // The previous line is calculated first with no predecessor; the same cache and set
            // objects are then passed to the current line's calculation, which also receives the
            // finished previous line.
            previousLine = ProjectCompletionAndBudget_Periodic.calculateFigures(null, previousLine, workingHoursDay,
                effort, revenue, totalTravelCost, timeTrackingCache,
                countedTravels);
        }
        // and the same again for the current line
        currentLine = ProjectCompletionAndBudget_Periodic.calculateFigures(previousLine, currentLine, workingHoursDay,
            effort, revenue, totalTravelCost, timeTrackingCache,
            countedTravels);

        return currentLine;
    }

    @Override
    public void registerChart() {
        // Registers the chart under the AssessmentChart group so it can be looked up by this name.
        ChartRegistry.registerChart("AssessmentChart",
            "ProjectCompletionAndBudget_Grouped", getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is the template registered by createTemplate; the entry is null if
        // that template is not registered.
        final DocumentTemplate result[] = new DocumentTemplate[1];
        result[0] =
                application.getTemplate("Report_ProjectCompletionAndBudget_Grouped");
        return result;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

}
