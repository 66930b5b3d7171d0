/*
 * Builds an economic evaluation report for a set of projects. evaluate resolves the top-level
 * projects, the date range and the period slicing, reads the report customization and passes all
 * of it to fillReportDocuments. That method returns one flat collection of rows per project:
 * earnings and costs in hours and money for planned, actual, assessable and billed values, then
 * travel, other, accumulated and result rows. Billed money comes from billed invoice lines through
 * getBilledAmountsDocument, which the getBilled* helpers share. createTemplate must register the
 * row type before rows are created.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.project.CapacityChart;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Report-based chart built on AbstractReportBasedChart. Construct it with an application so that
 * createTemplate runs before evaluate creates rows. isFestPreisProject is instance state that
 * fillReportDocuments rewrites for every project, so one instance should not evaluate two reports
 * at the same time.
 */
public class Report_EconomicEvaluation
        extends AbstractReportBasedChart
{

    /**
     * Set for each processed project to whether it is a fixed-price project; it decides how money
     * columns are filled.
     */
    protected boolean isFestPreisProject = false;

    /**
     * Document type of the row template. It is also the type of every row fillReportDocuments
     * creates and of the sample row, and the key under which createTemplate stores the template.
     * getTemplateName returns the same literal as a separate string, so renaming one without the
     * other splits the template from the report definition.
     */
    private static final String chartDocumentType = "EconomicEvaluation";


    /**
     * Does no setup of its own and, unlike the other constructor, never calls createTemplate.
     */
    public Report_EconomicEvaluation()
    {
    }


    /**
     * createTemplate runs only after the superclass constructor has received the application and
     * chart name, because createTemplate works through the application.
     */
    public Report_EconomicEvaluation( Application application )
    {
        super( application, "Report_EconomicEvaluation" );
        this.createTemplate();
    }


    /**
     * Produces the report into result and returns true whenever it completes. Report generation
     * errors are logged and set result to invalid with the exception message, so callers must
     * check result rather than the return value. Order matters: the projects must be resolved
     * first, because the missing dates are read from them. The intervals must be built before the
     * rows, because their count sets the length of every per-period array.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        // Helper stored in the application data under "Projectile". Here it resolves top projects
        // and reads the EconomicEvaluation customization. fillReportDocuments uses a field of the
        // same name for the recalculation cache.
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        // The filter combines the project-structure filter with the chart's XML configuration. It
        // turns the request parameters into source documents grouped by document type.
        ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectStructureChartFilter(application), application.fullname("./config/charts/ProjectChart.xml"));

        // Hashtable keyed by document type name. Its "Project" entry, if present, is the user's
        // project selection.
        Hashtable data = filter.getSourceData(parameters);
        // Start and End may be missing. Missing bounds are filled below from the first project's
        // planned dates.
        DateTime begin = parameters.dateValue( "Start" ); // Date Range;
        DateTime end = parameters.dateValue( "End" );// Date Range

        // These defaults remain when there is no EconomicEvaluation customization or it lacks the
        // matching entry.
        String occupationCheck = "";
        String travelCostCheck = "";
        Vector miscCosts = new Vector();

        // Filled either with one TimePeriod for the whole range or with the list built by
        // createPeriodIntervals.
        Vector periodIntervals = new Vector(); // Vector of type TimePeriod:

        /* With "TotalPeriods" the whole selected range is stored as a single
         * TimePeriod in "periodIntervals". In all other cases one time box
         * per selected period is created. */
        String period = parameters.stringValue("Period"); // Period chosen by User;
        // A missing Period parameter is handled like TotalPeriods, giving one interval over the
        // whole range. getPeriodStatement applies the same rule.
        if (period == null)
            period = "TotalPeriods"; // Total accounting period requested


        // Null when the user selected no project. Each branch below reassigns projects, so it is
        // set from the query or the selection afterwards.
        CollectionDocument projects = (CollectionDocument) data.get("Project");

        /*
         * If no parent project was given as selection, i.e. no parent project was selected,
         * all parent projects will be selected:
         */
        if (projects == null) {
            // Query over all Project documents filtered on ParentProject, so the report then
            // covers every project returned for that condition.
            Query q = new Query();
            q.setDocumentType("Project");
            q.add(Query.exp("ParentProject", "=", new Value("")));
            // The query result replaces the null selection directly.
            projects = application.performQuery(q);
        } else {
            /*
             * If one or more parent projects were selected, projects will be all
             * selected parent projects (in case Subprojects were selected, too)
             * or the topmost parent projects, if the selected projects were only
             * Subprojects.
             */
            projects = projectile.getTopProjects(projects);
        }

        // No period start or end specified by the user:
        // use the planned begin and end of the first project.
        if (projects.getDocumentCount() >= 1) {
            // Only the first project supplies fallback dates. With several projects, the others'
            // planned dates are ignored here. If the collection is empty, begin and end stay as
            // the parameters gave them.
            Document projectDoc = projects.getDocument(0);
            // A bound given by the user is kept; only a null bound is replaced by
            // ProjectBeginDatePlanning or ProjectEndDatePlanning.
            if (begin == null) {
                DateTime startWithOutEntry = projectDoc.dateTimeValue("ProjectBeginDatePlanning");
                begin = startWithOutEntry;
            }
            if (end == null) {
                DateTime endWithOutEntry = projectDoc.dateTimeValue("ProjectEndDatePlanning");
                end = endWithOutEntry;
            }
        }

        // Retrieve Customization
        // Customization EconomicEvaluation
        Document economicEvaluationReportConfig = projectile.getCustomization("EconomicEvaluation");
        // Each entry is read only when it is present and non-null, so a partial customization
        // overrides just the values it has.
        if (economicEvaluationReportConfig != null) {
            // Occupation Check
            if (economicEvaluationReportConfig.hasValue("OccupationName") && !economicEvaluationReportConfig.getValue("OccupationName").isNull()) {
                // The occupation name marks jobs whose hours are moved from the cost rows into the
                // separate travel sums in fillReportDocuments.
                occupationCheck = economicEvaluationReportConfig.stringValue("OccupationName");
            }
            // Misc Costs
            if (economicEvaluationReportConfig.hasValue("MiscCost") && !economicEvaluationReportConfig.getValue("MiscCost").isNull()) {
                // Each MiscCost entry is copied as a string. fillReportDocuments matches budget
                // Cost keys against this list with contains, so order and duplicates do not
                // matter.
                Collection miscTemp = economicEvaluationReportConfig.collectionValue("MiscCost");
                for (int miscIndex = 0; miscIndex < miscTemp.size(); miscIndex++) {
                    String temp = miscTemp.get(miscIndex).stringValue();
                    miscCosts.addElement(temp);
                }
            }
            // Travel Cost Check
            if (economicEvaluationReportConfig.hasValue("TravelCost") && !economicEvaluationReportConfig.getValue("TravelCost").isNull()) {
                // The travel cost key has two uses. It splits receipts into travel and other
                // receipts, and it selects the budgets that count as planned travel.
                travelCostCheck = economicEvaluationReportConfig.stringValue("TravelCost");
            }
        }




        // The entire Period was selected (start and end):
        if (period.equals("TotalPeriods")) {
            // A single TimePeriod from begin to end gives one earnings row and one cost row per
            // project.
            periodIntervals.add(new TimePeriod(new DateTime(begin), new DateTime(end)));
        } else {

            // One interval per selected period:
            int periodConstant = CapacityChart.periodString2Constant(period);
            // The period name is translated into the two numeric arguments createPeriodIntervals
            // takes, together with begin and end.
            int periodFactor = CapacityChart.periodString2Factor(period);

            // Replaces the empty vector. Its size becomes the number of per-period rows and the
            // length of every per-period array in fillReportDocuments.
            periodIntervals = Projectile.createPeriodIntervals(begin, end, periodConstant, periodFactor);


        }

        // Captions run parallel to periodIntervals: entry i names interval i. fillReportDocuments
        // prefixes it with the earnings or cost text.
        Vector periodIntervalNames = new Vector(); // Vector of String:

        int maxRow = periodIntervals.size();


        // One caption is built per interval, in the same order, so the two vectors always have the
        // same size.
        for (int intervalIndex = 0; intervalIndex < periodIntervals.size(); intervalIndex++) {
            String rowName = "";
            TimePeriod interval = (TimePeriod) periodIntervals.elementAt(intervalIndex);
            DateTime periodBegin = interval.getStart();
            DateTime periodEnd = interval.getEnd();

            // The caption depends on the selected period type:
            rowName = this.getPeriodStatement(period, periodBegin, periodEnd, application);
            // getPeriodStatement picks a calendar label such as a month name for a complete
            // period, and a plain date range otherwise.
            periodIntervalNames.addElement(rowName);
        }//end for

        // Fill all relevant documents, after getting all information in the section above:
        CollectionDocument reportData = fillReportDocuments(projects, periodIntervals, periodIntervalNames, occupationCheck, travelCostCheck, miscCosts);

        Document reportDefinitionDocument = null;
        // The definition is looked up by getTemplateName. Its totals are turned off because
        // fillReportDocuments writes its own accumulated rows; framework totals would add those
        // rows in again.
        ReportDefinition reportDefinition = this.getReportDefinition(this.getTemplateName());
        // We don't want to build totals.
        // Sub totals and totals are calculated in fillReportDocuments.
        reportDefinition.setShowTotals(false);

        // With no rows, the definition keeps its own template and nothing is sorted.
        if (reportData.getDocumentCount() > 0) {
            Document line = reportData.getDocument(0);

            // The first row becomes the definition's template, so the chart row type defines the
            // report columns.
            reportDefinition.setTemplate(line);

            // Sorting reorders the collected rows according to the request parameters before
            // rendering.
            this.sort(parameters, reportData);
        }

        // The Display parameter selects the output format byte passed to createReport.
        byte format = Report.outputFormat(parameters.stringValue("Display"));

        // Passing true asks for directories that can be downloaded.
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        // Element 0 is the directory into which report.generate writes the files.
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];
        String urlBase = null;
        // Servlet deployments use the servlet URL as the link base. Other applications use the
        // ApplicationURL system property, turned into a string by concatenation.
        if (application instanceof ServletApplication)
            urlBase = ((ServletApplication) application).getServletURL();
        else
            urlBase = "" + application.getSystemProperty("ApplicationURL");

        try {
            // Rendering happens only here. Row building above is not inside this try, so its
            // exceptions reach the caller.
            Report report = Report.createReport(reportDefinition, reportData, format, urlBase);

            // The header is built from all selected projects and the effective begin and end,
            // including dates filled from the first project.
            TokenStream headlineInfo = createHeader(projects, begin, end);

            TokenStream parameterInfo = new TokenStream();
            // The default parameter info is written first into the footer stream. Any footer block
            // from the definition is then evaluated and appended after it, so both end up in one
            // footer.
            ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

            Block reportFooter = report.getReportFooter();
            if (reportFooter != null) {
                // The footer block is evaluated without context, and its output is flushed into
                // parameterInfo.
                reportFooter.evaluate(null).flush(parameterInfo);
            }

            // Both streams replace the report's header and footer before generate, so generate
            // renders them.
            report.setReportHeader(headlineInfo);
            report.setReportFooter(parameterInfo);

            // generate writes the files into the output directory and returns them, and they are
            // attached to the chart result.
            result.addFiles(report.generate(outputDirectory));
        } catch (ParseException ex) {
            // All four exception types are handled the same way: logged, result marked invalid,
            // and the raw message attached without localization.
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch (ApplicationException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch (IOException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        } catch (BaseException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }

        // Reached after success and after a caught report error alike.
        return true;
    }

    /**
     * Registers the row type with the template datastore only when the application has no template
     * under that name. Field changes made here therefore do not reach a template that already
     * exists.
     */
    public void createTemplate() {
        Document template = application.getTemplate(chartDocumentType);
        // An existing template is used as it is, even if its fields differ from the list below.
        if (template == null) {
            // create
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + chartDocumentType);
                // Hidden key field. RowComment carries the caption of each row.
                dh.put("FieldName=FakeRow IsKey=1 Type=STRING Visible=FALSE");
                dh.put("FieldName=RowComment IsKey=0 Type=STRING");
                // Planned Values:
                dh.put("FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                // Each value column comes as an Hours and Money pair, typed FLOAT with subtypes
                // DURATION and MONEY and marked non-descriptive.
                dh.put("FieldName=PlannedMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                // Actual Values:
                dh.put("FieldName=ActualHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=ActualMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                // The assessable columns hold values not yet billed, computed as assessable minus
                // billed.
                dh.put("FieldName=AssessableHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=AssessableMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                // Billed Values:
                dh.put("FieldName=BilledHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=BilledMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                //Payment:
                dh.put("FieldName=PaymentAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                // Differences:
                // Planned and Actual Values:
                dh.put("FieldName=PlannedActualDiffHoursInvert IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                // The Invert columns receive planned minus actual multiplied by -1, which is
                // actual minus planned. The ActualBilledDiff columns are stored without inversion.
                dh.put("FieldName=PlannedActualDiffMoneyInvert IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                // Actual and Billed Values:
                dh.put("FieldName=ActualBilledDiffHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=ActualBilledDiffMoney IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

                // The document is built only if every field definition was accepted.
                template = dh.getDocument(application);
                // The template is bound to the template datastore before it is stored under
                // chartDocumentType, the name passed to application.create for every row.
                template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
                application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
            } catch (DuplicateValueException ex) {
                // A rejected definition is only logged. The put calls after it and the storing
                // steps are skipped, so no template is registered on this call.
                application.log(ex);
            }
        }

    }

    /**
     * Builds rows per project in this order: an earnings header, one earnings row per interval,
     * other earnings, accumulated earnings, a costs header, one cost row per interval, travel
     * times, travel costs, other costs, accumulated costs and a result row. That is 2N+9 rows for
     * N intervals, so three monthly intervals give 15 rows. periodIntervalNames must match
     * periodIntervals index by index.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument projects, Vector periodIntervals, Vector periodIntervalNames, String occupationCheck, String travelCostCheck, Vector miscCosts) {

        // Length of every per-period accumulator array of a project.
        int maxRow = periodIntervals.size();

        // Often used text elements:
        String earningText = application.getCaption("Chart", "Earnings");
        // Both captions are looked up once. They are reused for the header rows and as the prefix
        // of every per-period caption.
        String costText = application.getCaption("Chart", "Costs");



        // The rows of all projects go into this one collection. Only the header rows separate one
        // project's block from the next.
        CollectionDocument result = new CollectionDocumentImpl(application);

        // Shared cache to avoid duplicate operations during this recalculation
        ComputationCache recalculateCache = projectile.getRecalculateCache();


        // Each top project is evaluated on its own. All accumulators are declared inside this
        // loop, so no sum carries over between projects; only the isFestPreisProject field
        // persists and it is reset below.
        for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {

            Document project = projects.getDocument(projectIndex);
            // Project wrapper used for subprojects, jobs, actual costs, budgets and invoices of
            // this project.
            Project projectUtil = new Project(project);

            // paymentAmount holds one payment. paymentAmountTotal collects the net payments of all
            // billed invoices and only reaches the accumulated earnings row.
            double paymentAmount = 0.0;
            double paymentAmountTotal = 0.0;
            // Travel times of the jobs with the configured occupation:
            // Timespans
            double jobTravelPeriodDurationEstimatedTime = 0.0;
            // The variables without Sum hold the values of the current travel-occupation job and
            // interval. Only the Sum variables reach the rows.
            double jobTravelPeriodDurationActualTime = 0.0;
            double jobTravelPeriodDurationAssessableTime = 0.0;
            double jobTravelPeriodDurationBilledTime = 0.0;
            // Prices:
            double jobTravelPeriodDurationEstimatedPrice = 0.0;
            double jobTravelPeriodDurationActualPrice = 0.0;
            double jobTravelPeriodDurationAssessablePrice = 0.0;
            double jobTravelPeriodDurationBilledPrice = 0.0;

            // These are the totals from Period to period:
            double jobTravelPeriodDurationEstimatedTimeSum = 0.0;
            // Running totals over every travel-occupation job and interval. They feed the travel
            // times row, and as prices the travel costs row.
            double jobTravelPeriodDurationActualTimeSum = 0.0;
            double jobTravelPeriodDurationAssessableTimeSum = 0.0;
            double jobTravelPeriodDurationBilledTimeSum = 0.0;
            // Prices:
            double jobTravelPeriodDurationAssessablePriceSum = 0.0;
            double jobTravelPeriodDurationBilledPriceSum = 0.0;
            double jobTravelPeriodDurationActualPriceSum = 0.0;
            double jobTravelPeriodDurationPlannedPriceSum = 0.0;

            // Receipts
            /* Travel receipts are counted separately from the other receipts,
             * so that they are not counted twice. */
            double allReceiptsProjectDuration = 0.0; // Receipts that are not travel receipts
            // allReceiptsProjectDuration holds only the top project's non-travel receipts.
            // Subproject receipts go straight into allOtherCostsProjectDuration.
            double allOtherCostsProjectDuration = 0.0;

            double allTravelCostsProjectDuration = 0.0; // Travel costs
            // Billed counterparts of the actual cost and earning totals, taken from billed invoice
            // lines over the whole duration.
            double allBilledOtherCostsProjectDuration = 0.0;
            double allBilledTravelCostsProjectDuration = 0.0;


            double allBilledReceiptsSubProjectDuration = 0.0; // Billed receipts that are not travel receipts
            // Other Earnings:
            double allOtherEarningsProjectDuration = 0.0;
            double allBilledOtherEarningsProjectDuration = 0.0;

            // Costs and Earnings per period:

            double[] periodEarningsEstimatedEarningsSum = new double[maxRow];
            // Per-interval sums over all jobs of the project. Index i matches periodIntervals
            // index i.
            double[] periodEarningsEstimatedTimeSum = new double[maxRow];
            double[] periodEarningsActualEarningsSum = new double[maxRow];
            double[] periodEarningsActualTimeSum = new double[maxRow];
            double[] periodEarningsAssessableEarningsSum = new double[maxRow];
            double[] periodEarningsAssessableTimeSum = new double[maxRow];
            double[] periodEarningsBilledEarningsSum = new double[maxRow];
            double[] periodEarningsBilledTimeSum = new double[maxRow];
            // The difference arrays are overwritten, not added to, after each job from the current
            // sums. After the last job they hold the differences of the totals.
            double[] periodEarningsPlannedActualDiffEarningsSum = new double[maxRow];
            double[] periodEarningsPlannedActualDiffTimeSum = new double[maxRow];
            double[] periodEarningsActualBilledDiffEarningsSum = new double[maxRow];
            double[] periodEarningsActualBilledDiffTimeSum = new double[maxRow];

            //Costs:
            double[] periodCostsEstimatedEarningsSum = new double[maxRow];
            double[] periodCostsEstimatedTimeSum = new double[maxRow];
            double[] periodCostsActualEarningsSum = new double[maxRow];
            double[] periodCostsActualTimeSum = new double[maxRow];
            double[] periodCostsAssessableEarningsSum = new double[maxRow];
            double[] periodCostsAssessableTimeSum = new double[maxRow];
            double[] periodCostsBilledEarningsSum = new double[maxRow];
            double[] periodCostsBilledTimeSum = new double[maxRow];
            double[] periodCostsPlannedActualDiffTimeSum = new double[maxRow];
            double[] periodCostsPlannedActualDiffEarningsSum = new double[maxRow];
            double[] periodCostsActualBilledDiffTimeSum = new double[maxRow];
            double[] periodCostsActualBilledDiffEarningsSum = new double[maxRow];

            // Costs and Earnings of all periods:

            // Earnings:
            double periodEarningsAllEstimatedTimeSum = 0.0;
            // Totals over every interval and job. They feed the accumulated earnings and cost
            // rows.
            double periodEarningsAllActualTimeSum = 0.0;
            double periodEarningsAllAssessableTimeSum = 0.0;
            double periodEarningsAllBilledTimeSum = 0.0;
            double periodEarningsAllEstimatedEarningsSum = 0.0;
            double periodEarningsAllActualEarningsSum = 0.0;
            double periodEarningsAllAssessableEarningsSum = 0.0;
            double periodEarningsAllBilledEarningsSum = 0.0;
            // Like the per-period differences, these are reassigned from the running totals and
            // never accumulated.
            double periodEarningsAllPlannedActualDiffTimeSum = 0.0;
            double periodEarningsAllPlannedActualDiffEarningsSum = 0.0;
            double periodEarningsAllActualBilledDiffTimeSum = 0.0;
            double periodEarningsAllActualBilledDiffEarningsSum = 0.0;
            // Costs:
            double periodCostsAllEstimatedTimeSum = 0.0;
            // Cost totals use the cost hours, which exclude travel-occupation jobs, priced at each
            // job's internal rate.
            double periodCostsAllActualTimeSum = 0.0;
            double periodCostsAllAssessableTimeSum = 0.0;
            double periodCostsAllBilledTimeSum = 0.0;
            double periodCostsAllEstimatedEarningsSum = 0.0;
            double periodCostsAllActualEarningsSum = 0.0;
            double periodCostsAllAssessableEarningsSum = 0.0;
            double periodCostsAllBilledEarningsSum = 0.0;
            double periodCostsAllPlannedActualDiffTimeSum = 0.0;
            double periodCostsAllPlannedActualDiffEarningsSum = 0.0;
            double periodCostsAllActualBilledDiffTimeSum = 0.0;
            double periodCostsAllActualBilledDiffEarningsSum = 0.0;

            // Other Costs:
            double budgetCostPlannedOtherCosts = 0.0;
            // Planned values from the project budgets: BudgetIntern goes to costs and BudgetExtern
            // to earnings. They are split into MiscCost keys and the travel cost key.
            double budgetCostPlannedTravelCosts = 0.0;
            double budgetEarningPlannedOtherEarnings = 0.0;
            double budgetEarningPlannedTravelEarnings = 0.0;

            // All Budgets per fixed price project:
            double allProjectBudgets = 0.0;
            // allProjectBudgets sums the fixed-price budgets of the project and its fixed-price
            // subprojects. allProjectBudgetsPerInterval is that sum split evenly over the
            // intervals.
            double allProjectBudgetsPerInterval = 0.0;

            // Reset before each project, so a fixed-price project does not switch the money
            // columns of the next one.
            this.isFestPreisProject = false;
            // Only a TypeCommision of exactly "Festpreis" marks a fixed-price project. A
            // fixed-price subproject under a project of another type leaves the top project
            // unmarked.
            if (!project.getValue("TypeCommision").isNull() && project.stringValue("TypeCommision").equals("Festpreis")) {
                this.isFestPreisProject = true;
                // A fixed-price project without a Budget still switches the money columns; its own
                // share of the budget is then zero.
                if (!project.getValue("Budget").isNull()) // Add the budget of this project,
                // to all the subproject budgets:
                {
                    allProjectBudgets += project.doubleValue("Budget");
                }
            }
            // Subprojects are read for every project but are only used in the fixed-price branch
            // below.
            CollectionDocument subProjects = projectUtil.getSubprojects(true);

            if (isFestPreisProject) /* Fixed price: the budget of the complete
             * offer is summed up from the fixed price subprojects:
             */ {
                // Only subprojects that are themselves Festpreis and have a Budget add to the sum.
                // Other subprojects' budgets are ignored even under a fixed-price parent.
                for (int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++) {
                    Document subProject = subProjects.getDocument(subIndex);
                    if (!subProject.getValue("TypeCommision").isNull() && subProject.stringValue("TypeCommision").equals("Festpreis") && !subProject.getValue("Budget").isNull()) // Add the budget of this project,
                    // to all the subproject budgets:
                    {
                        // Example: a parent budget of 10000 plus two fixed-price subprojects of
                        // 1000 gives 12000, which over 4 intervals is 3000 per interval. With no
                        // intervals the division gives a non-finite value, but then no per-period
                        // row uses it.
                        allProjectBudgets += subProject.doubleValue("Budget");
                    }
                }
                // The budget per period:
                allProjectBudgetsPerInterval = allProjectBudgets / periodIntervals.size();
            }




            // Earnings and Job Durations:
            CollectionDocument jobs = projectUtil.getJobs(true, false);


            // Each job's values are first computed per interval. A second inner loop then folds
            // them into the project accumulators.
            for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
                Document job = jobs.getDocument(jobIndex);
                // Job wrapper that supplies prices and the planned, actual, assessable and billed
                // hours for a date range.
                Job jobUtil = new Job(job);

                // Values of this job per period:
                double[] jobPeriodDurationEstimatedTime = new double[periodIntervals.size()];
                // Each Costs array starts as a copy of the job hours and is zeroed for
                // travel-occupation jobs. Each Earnings array holds the hours priced at the
                // external rate.
                double[] jobPeriodDurationEstimatedTimeCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationEstimatedEarnings = new double[periodIntervals.size()];
                double[] jobPeriodDurationEstimatedEarningsCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationActualTime = new double[periodIntervals.size()];
                double[] jobPeriodDurationActualTimeCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationActualEarnings = new double[periodIntervals.size()];
                double[] jobPeriodDurationActualEarningsCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationAssessableTime = new double[periodIntervals.size()];
                double[] jobPeriodDurationAssessableTimeCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationAssessableEarnings = new double[periodIntervals.size()];
                double[] jobPeriodDurationAssessableEarningsCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationBilledTime = new double[periodIntervals.size()];
                double[] jobPeriodDurationBilledTimeCosts = new double[periodIntervals.size()];

                double[] jobPeriodDurationBilledEarnings = new double[periodIntervals.size()];
                // jobPeriodDurationBilledEarningsCosts receives the billed internal amounts from
                // invoice lines. It is zeroed for travel-occupation jobs once their amount is in
                // the travel sum.
                double[] jobPeriodDurationBilledEarningsCosts = new double[periodIntervals.size()];


                // Timespans
                double jobProjectDurationEstimatedTime = 0;
                double jobProjectDurationActualTime = 0;
                double jobProjectDurationAssessableTime = 0;
                double jobProjectDurationBilledTime = 0;
                // Earnings:
                double jobProjectDurationEstimatedEarnings = 0;
                double jobProjectDurationActualEarnings = 0;
                double jobProjectDurationAssessableEarnings = 0;
                double jobProjectDurationBilledEarnings = 0;
                // Costs:
                double jobProjectDurationEstimatedCosts = 0;
                double jobProjectDurationActualCosts = 0;
                double jobProjectDurationAssessableCosts = 0;
                double jobProjectDurationBilledEarningsCosts = 0;

                // Hourly prices of the job:
                double externalPrice = 0.0;
                // Both rates start at 0.0. If the lookup throws, the rate that failed and any rate
                // not yet fetched stay zero, so money priced with them comes out zero while hours
                // still count.
                double internalPrice = 0.0;

                try {
                    // Both lookups share the recalculation cache, so repeated work across jobs in
                    // this run can be reused.
                    externalPrice = jobUtil.getHourlyPriceExternal(recalculateCache);
                    // The internal rate is taken at the current moment, not at each interval's
                    // dates. It then prices every interval of this job.
                    internalPrice = jobUtil.getPricingInformationInternal(recalculateCache).getHourlyPriceInternalPartial(new DateTime(), recalculateCache).doubleValue(); // Now

                } catch (DatastoreException ex) {
                    application.log(ex);
                }

                // Every interval gets values for all four kinds. The travel split is then applied
                // to the same interval.
                for (int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++) {
                    TimePeriod period = (TimePeriod) periodIntervals.elementAt(periodIndex);

                    // A DatastoreException here is only logged. The later entries of this interval
                    // stay 0.0, and the loop continues with the next interval.
                    try {
                        // Planned:
                        jobPeriodDurationEstimatedTime[periodIndex] = jobUtil.getEstimatedWorkingTime(period.getStart(), period.getEnd());

                        // Example: 8 planned hours at an external rate of 100 give 800 planned
                        // earnings.
                        jobPeriodDurationEstimatedEarnings[periodIndex] = jobPeriodDurationEstimatedTime[periodIndex] * externalPrice;

                        // Cost hours start equal to the job hours. They are priced with
                        // internalPrice only when summed.
                        jobPeriodDurationEstimatedTimeCosts[periodIndex] = jobPeriodDurationEstimatedTime[periodIndex];

                        // Actual:
                        jobPeriodDurationActualTime[periodIndex] = jobUtil.getWorkingTime(period.getStart(), true, period.getEnd(), true, new Hashtable(), false);

                        // Earnings: WorkingTime * External Rate
                        jobPeriodDurationActualEarnings[periodIndex] = jobPeriodDurationActualTime[periodIndex] * externalPrice;

                        // Actual hours come from working time over the interval, including both
                        // ends.
                        jobPeriodDurationActualTimeCosts[periodIndex] = jobPeriodDurationActualTime[periodIndex];

                        // Assessable:
                        jobPeriodDurationAssessableTime[periodIndex] = jobUtil.getAssessableTime(period.getStart(), period.getEnd());

                        // Assessable earnings are assessable hours times the external rate. Billed
                        // money is subtracted later when summing.
                        jobPeriodDurationAssessableEarnings[periodIndex] = jobPeriodDurationAssessableTime[periodIndex] * externalPrice;


                        jobPeriodDurationAssessableTimeCosts[periodIndex] = jobPeriodDurationAssessableTime[periodIndex];


                        // Billed:
                        ProjectBilledTimeChart budgetTime = new ProjectBilledTimeChart( application );
                        // Billed hours come from the job. Billed money comes from invoice lines of
                        // billed invoices that fall into the interval.
                        jobPeriodDurationBilledTime[periodIndex] = jobUtil.getBilledTime(period.getStart(), period.getEnd());
                        // External invoice-line amounts form the billed earnings of this interval.
                        jobPeriodDurationBilledEarnings[periodIndex] = this.getBilledAmountsDocument(false, job, period.getStart(), period.getEnd());
                        jobPeriodDurationBilledTimeCosts[periodIndex] = jobPeriodDurationBilledTime[periodIndex];
                        // A second query for the same lines reads the internal amounts; these are
                        // the billed costs.
                        jobPeriodDurationBilledEarningsCosts[periodIndex] = this.getBilledAmountsDocument(true, job, period.getStart(), period.getEnd());

                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }


                    // A job without an Occupation link never counts as travel time.
                    if (!job.getValue("Occupation").isNull()) {
                        // Only the first key of the occupation link is compared with the
                        // configured occupation name.
                        String periodOccupationName = job.documentLinkValue("Occupation").getKey(0);
                        // Jobs with the configured occupation are taken out of the time costs
                        // and summed up separately as travel times:
                        if (periodOccupationName.equals(occupationCheck)) {
                            // Subtracting each value from itself zeroes the cost hours of this
                            // interval. Travel-occupation hours then appear only in the travel
                            // rows, while their earnings stay in the earnings rows.
                            jobPeriodDurationEstimatedTimeCosts[periodIndex] = jobPeriodDurationEstimatedTimeCosts[periodIndex] - jobPeriodDurationEstimatedTime[periodIndex];
                            jobPeriodDurationActualTimeCosts[periodIndex] = jobPeriodDurationActualTimeCosts[periodIndex] - jobPeriodDurationActualTime[periodIndex];
                            jobPeriodDurationAssessableTimeCosts[periodIndex] = jobPeriodDurationAssessableTimeCosts[periodIndex] - jobPeriodDurationAssessableTime[periodIndex];
                            jobPeriodDurationBilledTimeCosts[periodIndex] = jobPeriodDurationBilledTimeCosts[periodIndex] - jobPeriodDurationBilledTime[periodIndex];

                            // These take the current interval's values only. The Sum variables
                            // below carry the totals.
                            jobTravelPeriodDurationActualTime = jobPeriodDurationActualTime[periodIndex];
                            jobTravelPeriodDurationAssessableTime = jobPeriodDurationAssessableTime[periodIndex];
                            jobTravelPeriodDurationBilledTime = jobPeriodDurationBilledTime[periodIndex];
                            jobTravelPeriodDurationEstimatedTime = jobPeriodDurationEstimatedTime[periodIndex];

                            // Travel hours are priced at this job's internal rate. Example: 4
                            // actual travel hours at 60 give 240.
                            jobTravelPeriodDurationActualPrice = jobTravelPeriodDurationActualTime * internalPrice;
                            jobTravelPeriodDurationAssessablePrice = jobTravelPeriodDurationAssessableTime * internalPrice;
                            // Billed travel money is the billed internal amount from invoice
                            // lines, not hours times a rate.
                            jobTravelPeriodDurationBilledPrice = jobPeriodDurationBilledEarningsCosts[periodIndex];
                            jobTravelPeriodDurationEstimatedPrice = jobTravelPeriodDurationEstimatedTime * internalPrice;

                            // TIMESPANS:
                            jobTravelPeriodDurationActualTimeSum = jobTravelPeriodDurationActualTimeSum + jobTravelPeriodDurationActualTime;
                            // Assessable travel hours are added net of billed hours: 5 assessable
                            // and 2 billed hours add 3.
                            jobTravelPeriodDurationAssessableTimeSum = jobTravelPeriodDurationAssessableTimeSum + (jobTravelPeriodDurationAssessableTime - jobTravelPeriodDurationBilledTime);
                            jobTravelPeriodDurationBilledTimeSum = jobTravelPeriodDurationBilledTimeSum + jobTravelPeriodDurationBilledTime;
                            jobTravelPeriodDurationEstimatedTimeSum = jobTravelPeriodDurationEstimatedTimeSum + jobTravelPeriodDurationEstimatedTime;

                            // PRICES:
                            jobTravelPeriodDurationActualPriceSum = jobTravelPeriodDurationActualPriceSum + jobTravelPeriodDurationActualPrice;
                            // Assessable price without the billed values:
                            jobTravelPeriodDurationAssessablePriceSum = jobTravelPeriodDurationAssessablePriceSum + (jobTravelPeriodDurationAssessablePrice - jobTravelPeriodDurationBilledPrice);
                            // The billed sums add the billed values as they are; the assessable
                            // sum above subtracted them.
                            jobTravelPeriodDurationBilledPriceSum = jobTravelPeriodDurationBilledPriceSum + jobTravelPeriodDurationBilledPrice;
                            // Planned travel price is planned hours times the internal rate, and
                            // it feeds the planned travel costs.
                            jobTravelPeriodDurationPlannedPriceSum = jobTravelPeriodDurationPlannedPriceSum + jobTravelPeriodDurationEstimatedPrice;

                            // The billed costs of these jobs are counted in the travel sums instead:
                            jobPeriodDurationBilledEarningsCosts[periodIndex] = jobPeriodDurationBilledEarningsCosts[periodIndex] - jobPeriodDurationBilledEarningsCosts[periodIndex];
                        }
                    }
                } // end for


                // Sum up the values per period and over all periods:

                for (int intervalIndex = 0; intervalIndex < periodIntervals.size(); intervalIndex++) {

                    // EARNINGS per period:
                    // Planned:
                    periodEarningsEstimatedTimeSum[intervalIndex] += jobPeriodDurationEstimatedTime[intervalIndex];
                    // Earnings hours and money include travel-occupation jobs; only the cost side
                    // excludes them.
                    periodEarningsEstimatedEarningsSum[intervalIndex] += jobPeriodDurationEstimatedEarnings[intervalIndex];
                    // Actual:
                    periodEarningsActualTimeSum[intervalIndex] += jobPeriodDurationActualTime[intervalIndex];
                    // Actual earnings are actual hours times the external rate, added job by job.
                    periodEarningsActualEarningsSum[intervalIndex] += jobPeriodDurationActualEarnings[intervalIndex];
                    // Assessable:
                    periodEarningsAssessableTimeSum[intervalIndex] += (jobPeriodDurationAssessableTime[intervalIndex] - jobPeriodDurationBilledTime[intervalIndex]);
                    // Assessable money is externally priced assessable hours minus billed external
                    // amounts. Example: 10 hours at 100 minus 400 billed adds 600.
                    periodEarningsAssessableEarningsSum[intervalIndex] += (jobPeriodDurationAssessableEarnings[intervalIndex] - jobPeriodDurationBilledEarnings[intervalIndex]);
                    // Billed:
                    periodEarningsBilledTimeSum[intervalIndex] += jobPeriodDurationBilledTime[intervalIndex];
                    // Billed hours and billed money are summed separately, so billed money need
                    // not equal billed hours times a rate.
                    periodEarningsBilledEarningsSum[intervalIndex] += jobPeriodDurationBilledEarnings[intervalIndex];
                    // Differences:
                    // Planned minus Actual:
                    periodEarningsPlannedActualDiffTimeSum[intervalIndex] = periodEarningsEstimatedTimeSum[intervalIndex] - periodEarningsActualTimeSum[intervalIndex];
                    // Reassigned from the running sums rather than added, so the value is always
                    // the difference of the current totals.
                    periodEarningsPlannedActualDiffEarningsSum[intervalIndex] = periodEarningsEstimatedEarningsSum[intervalIndex] - periodEarningsActualEarningsSum[intervalIndex];
                    // Actual minus Billed:
                    periodEarningsActualBilledDiffTimeSum[intervalIndex] = periodEarningsActualTimeSum[intervalIndex] - periodEarningsBilledTimeSum[intervalIndex];
                    // Actual minus billed is stored as it is, so a positive value means more
                    // actual than billed.
                    periodEarningsActualBilledDiffEarningsSum[intervalIndex] = periodEarningsActualEarningsSum[intervalIndex] - periodEarningsBilledEarningsSum[intervalIndex];


                    // EARNINGS over all periods:

                    // TIMESPANS:
                    // Planned:
                    periodEarningsAllEstimatedTimeSum += jobPeriodDurationEstimatedTime[intervalIndex];

                    // Actual:
                    periodEarningsAllActualTimeSum += jobPeriodDurationActualTime[intervalIndex];

                    // Assessable:
                    periodEarningsAllAssessableTimeSum += (jobPeriodDurationAssessableTime[intervalIndex] - jobPeriodDurationBilledTime[intervalIndex]);

                    // Billed:
                    periodEarningsAllBilledTimeSum += jobPeriodDurationBilledTime[intervalIndex];


                    // MONEY:
                    // Planned:
                    periodEarningsAllEstimatedEarningsSum += jobPeriodDurationEstimatedEarnings[intervalIndex];

                    // Actual:
                    periodEarningsAllActualEarningsSum += jobPeriodDurationActualEarnings[intervalIndex];

                    // Assessable:
                    periodEarningsAllAssessableEarningsSum += jobPeriodDurationAssessableEarnings[intervalIndex] - jobPeriodDurationBilledEarnings[intervalIndex];

                    // Billed:
                    periodEarningsAllBilledEarningsSum += jobPeriodDurationBilledEarnings[intervalIndex];

                    // COSTS per period:
                    periodCostsEstimatedTimeSum[intervalIndex] += jobPeriodDurationEstimatedTimeCosts[intervalIndex];
                    // Cost money is cost hours times this job's own internal rate, so jobs with
                    // different rates are priced before summing. Example: 8 hours at 60 add 480.
                    periodCostsEstimatedEarningsSum[intervalIndex] += jobPeriodDurationEstimatedTimeCosts[intervalIndex] * internalPrice;
                    periodCostsActualTimeSum[intervalIndex] += jobPeriodDurationActualTimeCosts[intervalIndex];
                    // For a travel-occupation job the cost hours are zero, so nothing is added
                    // here.
                    periodCostsActualEarningsSum[intervalIndex] += jobPeriodDurationActualTimeCosts[intervalIndex] * internalPrice;
                    periodCostsAssessableTimeSum[intervalIndex] += jobPeriodDurationAssessableTimeCosts[intervalIndex] - jobPeriodDurationBilledTimeCosts[intervalIndex];
                    // Assessable cost money is priced assessable hours minus billed internal
                    // amounts. Both parts are zero for travel-occupation jobs.
                    periodCostsAssessableEarningsSum[intervalIndex] += jobPeriodDurationAssessableTimeCosts[intervalIndex] * internalPrice - jobPeriodDurationBilledEarningsCosts[intervalIndex];
                    periodCostsBilledTimeSum[intervalIndex] += jobPeriodDurationBilledTimeCosts[intervalIndex];
                    // Billed cost money holds the billed internal amounts that remain after the
                    // travel zeroing.
                    periodCostsBilledEarningsSum[intervalIndex] += jobPeriodDurationBilledEarningsCosts[intervalIndex];
                    // The cost differences are reassigned from the current sums, like the earnings
                    // differences.
                    periodCostsPlannedActualDiffTimeSum[intervalIndex] = periodCostsEstimatedTimeSum[intervalIndex] - periodCostsActualTimeSum[intervalIndex];
                    periodCostsPlannedActualDiffEarningsSum[intervalIndex] = periodCostsEstimatedEarningsSum[intervalIndex] - periodCostsActualEarningsSum[intervalIndex];
                    periodCostsActualBilledDiffTimeSum[intervalIndex] = periodCostsActualTimeSum[intervalIndex] - periodCostsBilledTimeSum[intervalIndex];
                    periodCostsActualBilledDiffEarningsSum[intervalIndex] = periodCostsActualEarningsSum[intervalIndex] - periodCostsBilledEarningsSum[intervalIndex];

                    // COSTS over all periods: TIME
                    // Planned:
                    periodCostsAllEstimatedTimeSum += jobPeriodDurationEstimatedTimeCosts[intervalIndex];

                    // Actual:
                    periodCostsAllActualTimeSum += jobPeriodDurationActualTimeCosts[intervalIndex];

                    // Assessable:
                    periodCostsAllAssessableTimeSum += jobPeriodDurationAssessableTimeCosts[intervalIndex] - jobPeriodDurationBilledTimeCosts[intervalIndex];

                    // Billed:
                    periodCostsAllBilledTimeSum += jobPeriodDurationBilledTimeCosts[intervalIndex];

                    // COSTS over all periods: Money
                    // Planned:
                    periodCostsAllEstimatedEarningsSum += jobPeriodDurationEstimatedTimeCosts[intervalIndex] * internalPrice;

                    // Actual:
                    periodCostsAllActualEarningsSum += jobPeriodDurationActualTimeCosts[intervalIndex] * internalPrice;

                    // Assessable:
                    periodCostsAllAssessableEarningsSum += jobPeriodDurationAssessableTimeCosts[intervalIndex] * internalPrice - jobPeriodDurationBilledEarningsCosts[intervalIndex];

                    // Billed:
                    periodCostsAllBilledEarningsSum += jobPeriodDurationBilledEarningsCosts[intervalIndex];
                } //End forloop to read/write the sum-array

                // Differences over all periods:

                periodEarningsAllPlannedActualDiffTimeSum = periodEarningsAllEstimatedTimeSum - periodEarningsAllActualTimeSum;

                // Runs after every job. Once the job loop ends, the differences match the final
                // totals; with no jobs they stay 0.0.
                periodEarningsAllPlannedActualDiffEarningsSum = periodEarningsAllEstimatedEarningsSum - periodEarningsAllActualEarningsSum;

                // Differences over the whole duration, used by the accumulated earnings and cost
                // rows.
                periodEarningsAllActualBilledDiffTimeSum = periodEarningsAllActualTimeSum - periodEarningsAllBilledTimeSum;

                periodEarningsAllActualBilledDiffEarningsSum = periodEarningsAllActualEarningsSum - periodEarningsAllBilledEarningsSum;

                periodCostsAllPlannedActualDiffTimeSum = periodCostsAllEstimatedTimeSum - periodCostsAllActualTimeSum;

                periodCostsAllPlannedActualDiffEarningsSum = periodCostsAllEstimatedEarningsSum - periodCostsAllActualEarningsSum;

                periodCostsAllActualBilledDiffTimeSum = periodCostsAllActualTimeSum - periodCostsAllBilledTimeSum;

                periodCostsAllActualBilledDiffEarningsSum = periodCostsAllActualEarningsSum - periodCostsAllBilledEarningsSum;



            } // End of project' jobs forloop

            // Other costs and earnings of the project over the whole duration,
            // not split into periods:
            double allTravelReceiptsCost = this.getTravelReceipts(projectUtil, travelCostCheck, 0); // Non Billed
            // The receipts on the configured travel cost are subtracted from the receipt costs and
            // added to the travel costs below, so each such receipt is counted once.
            double receiptCost = projectUtil.getActualReceiptCost(true);
            // Costs use the Project getters with true. The same getters with false give drive,
            // item and direct earnings.
            double driveCost = projectUtil.getActualDriveCost(true);
            double travelCost = projectUtil.getActualTravelCost(true);
            double itemCost = projectUtil.getActualItemCost(true);
            double foreignInvoiceCost = projectUtil.getActualForeignInvoiceCost(true);
            double directCost = projectUtil.getActualDirectCost(true);
            // Earnings:
            double receiptEarnings = this.getReceiptAmounts(false, true, projectUtil);
            // Drive earnings use the same getter as drive costs, with false.
            double driveEarnings = projectUtil.getActualDriveCost(false);
            double travelEarnings = this.getTravelAmounts(false, true, projectUtil);
            double itemEarnings = projectUtil.getActualItemCost(false);
            double directEarnings = projectUtil.getActualDirectCost(false);
            // Example: receipt costs of 500 of which 120 are travel receipts leave 380 as other
            // receipts, and the 120 move to the travel costs.
            allReceiptsProjectDuration += receiptCost - allTravelReceiptsCost;

            // Other costs are non-travel receipts plus item, foreign invoice and direct costs.
            allOtherCostsProjectDuration += allReceiptsProjectDuration
                    + itemCost + foreignInvoiceCost + directCost;
            // Travel costs are travel receipts plus drive and travel costs.
            allTravelCostsProjectDuration += allTravelReceiptsCost + driveCost
                    + travelCost;
            allOtherEarningsProjectDuration += receiptEarnings + driveEarnings
                    + travelEarnings + itemEarnings + directEarnings;

            // Now the costs for all subprojects:
            CollectionDocument allSubs = projectUtil.getSubprojects(true);
            // Each subproject adds the same split of costs and earnings straight into the project
            // totals. allReceiptsProjectDuration is not updated here.
            for (int subIndex = 0; subIndex < allSubs.getDocumentCount(); subIndex++) {
                Document subProject = allSubs.getDocument(subIndex);
                Project subUtil = new Project(subProject);
                // Reassigns the shared locals. The top project's values were already added, so
                // reusing the locals does not lose them.
                allTravelReceiptsCost = this.getTravelReceipts(subUtil, travelCostCheck, 0);

                receiptCost = subUtil.getActualReceiptCost(true);
                driveCost = subUtil.getActualDriveCost(true);
                travelCost = subUtil.getActualTravelCost(true);
                itemCost = subUtil.getActualItemCost(true);
                foreignInvoiceCost = subUtil.getActualForeignInvoiceCost(true);
                directCost = subUtil.getActualDirectCost(true);
                // Earnings:
                receiptEarnings = this.getReceiptAmounts(false, true, subUtil);
                driveEarnings = subUtil.getActualDriveCost(false);
                travelEarnings = this.getTravelAmounts(false, true, subUtil);
                itemEarnings = subUtil.getActualItemCost(false);
                directEarnings = subUtil.getActualDirectCost(false);

                // Same rule as for the top project: travel receipts leave the other costs and
                // enter the travel costs.
                allOtherCostsProjectDuration += receiptCost - allTravelReceiptsCost
                        + itemCost + foreignInvoiceCost + directCost;
                allTravelCostsProjectDuration += allTravelReceiptsCost + driveCost
                        + travelCost;
                // Earnings:
                allOtherEarningsProjectDuration += receiptEarnings
                        + driveEarnings + travelEarnings + itemEarnings
                        + directEarnings;
            }

            // Billed costs:
            double allBilledTravelReceiptsCost = this.getTravelReceipts(projectUtil, travelCostCheck, 1); // Billed
            // Billed values use the getBilled* helpers with CashUp true and read billed invoice
            // lines with no date limits. Internal amounts give the costs and external amounts the
            // earnings.
            double receiptBilledCost = this.getBilledReceiptAmounts(true, true, projectUtil);
            double driveBilledCost = this.getBilledDriveAmounts(true, true, projectUtil);
            double travelBilledCost = this.getBilledTravelAmounts(true, true, projectUtil);
            double itemBilledCost = this.getBilledItemAmounts(true, true, projectUtil);
            double foreignInvoiceBilledCost = this.getBilledForeignInvoiceAmounts(true, true, projectUtil);
            double directBilledCost = this.getBilledDirectAmounts(true, true, projectUtil);
            // Billed Earnings:
            double receiptBilledEarnings = this.getBilledReceiptAmounts(false, true, projectUtil);
            double driveBilledEarnings = this.getBilledDriveAmounts(false, true, projectUtil);
            double travelBilledEarnings = this.getBilledTravelAmounts(false, true, projectUtil);
            double itemBilledEarnings = this.getBilledItemAmounts(false, true, projectUtil);
            double directBilledEarnings = this.getBilledDirectAmounts(false, true, projectUtil);

            // Billed non-travel receipts of the top project alone.
            allBilledReceiptsSubProjectDuration += receiptBilledCost - allBilledTravelReceiptsCost;
            // Billed travel receipts move from the other costs to the travel costs, as in the
            // actual values.
            allBilledOtherCostsProjectDuration += receiptBilledCost - allBilledTravelReceiptsCost
                    + itemBilledCost + foreignInvoiceBilledCost + directBilledCost;
            // Billed travel costs are billed travel receipts plus billed drive and travel amounts.
            allBilledTravelCostsProjectDuration += allBilledTravelReceiptsCost + driveBilledCost
                    + travelBilledCost;
            // Billed Earnings:
            allBilledOtherEarningsProjectDuration += receiptBilledEarnings
                    + driveBilledEarnings + travelBilledEarnings
                    + itemBilledEarnings + directBilledEarnings;
            // Now the billed values for all subprojects:
            CollectionDocument allBilledSubs = projectUtil.getSubprojects(true);
            // Subprojects add their billed values straight into the billed totals.
            for (int subIndex = 0; subIndex < allBilledSubs.getDocumentCount(); subIndex++) {

                Document subBilledProject = allBilledSubs.getDocument(subIndex);
                Project subBilledUtil = new Project(subBilledProject);
                // Reassigns the shared locals for this subproject; the top project's billed values
                // are already added.
                allBilledTravelReceiptsCost = this.getTravelReceipts(subBilledUtil, travelCostCheck, 1);
                receiptBilledCost = this.getBilledReceiptAmounts(true, true, subBilledUtil);
                driveBilledCost = this.getBilledDriveAmounts(true, true, subBilledUtil);
                travelBilledCost = this.getBilledTravelAmounts(true, true, subBilledUtil);
                itemBilledCost = this.getBilledItemAmounts(true, true, subBilledUtil);
                foreignInvoiceBilledCost = this.getBilledForeignInvoiceAmounts(true, true, subBilledUtil);
                directBilledCost = this.getBilledDirectAmounts(true, true, subBilledUtil);
                // Billed Earnings:
                receiptBilledEarnings = this.getBilledReceiptAmounts(false, true, subBilledUtil);
                driveBilledEarnings = this.getBilledDriveAmounts(false, true, subBilledUtil);
                travelBilledEarnings = this.getBilledTravelAmounts(false, true, subBilledUtil);
                itemBilledEarnings = this.getBilledItemAmounts(false, true, subBilledUtil);
                directBilledEarnings = this.getBilledDirectAmounts(false, true, subBilledUtil);
                // Billed other costs exclude billed travel receipts, matching the actual split.
                allBilledOtherCostsProjectDuration += receiptBilledCost - allBilledTravelReceiptsCost
                        + itemBilledCost + foreignInvoiceBilledCost + directBilledCost;
                allBilledTravelCostsProjectDuration += allBilledTravelReceiptsCost + driveBilledCost + travelBilledCost;
                allBilledOtherEarningsProjectDuration += receiptBilledEarnings
                        + driveBilledEarnings + travelBilledEarnings
                        + itemBilledEarnings + directBilledEarnings;
            }

            // Planned misc and travel costs and earnings from the budgets:
            CollectionDocument budgets = projectUtil.getActualBudgets(true);
            // Each budget is matched by the first key of its Cost link. A key listed in MiscCost
            // counts as other, a key equal to the travel cost key counts as travel, and a key
            // matching both counts in both.
            for (int budgetIndex = 0; budgetIndex < budgets.getDocumentCount(); budgetIndex++) {
                Document budgetDoc = budgets.getDocument(budgetIndex);
                // Budgets without a Cost link contribute nothing.
                if (!budgetDoc.getValue("Cost").isNull()) {
                    DocumentLink costLink = budgetDoc.documentLinkValue("Cost");
                    // Only the first key of the link is compared.
                    String costKey = costLink.getKey(0);
                    // The list holds the MiscCost strings from the customization; without that
                    // entry it is empty and no budget counts as other.
                    if (miscCosts.contains(costKey)) {
                        if (!budgetDoc.getValue("BudgetIntern").isNull()) {
                            // Null BudgetIntern or BudgetExtern values are skipped rather than
                            // treated as errors.
                            budgetCostPlannedOtherCosts += budgetDoc.doubleValue("BudgetIntern");
                        }
                        if (!budgetDoc.getValue("BudgetExtern").isNull()) {
                            budgetEarningPlannedOtherEarnings += budgetDoc.doubleValue("BudgetExtern");
                        }
                    }

                    // The same budget can also count as travel when its key equals the travel cost
                    // key.
                    if (costKey.equals(travelCostCheck)) {
                        if (!budgetDoc.getValue("BudgetIntern").isNull()) {
                            budgetCostPlannedTravelCosts += budgetDoc.doubleValue("BudgetIntern");
                        }
                        if (!budgetDoc.getValue("BudgetExtern").isNull()) {
                            budgetEarningPlannedTravelEarnings += budgetDoc.doubleValue("BudgetExtern");
                        }
                    }

                }
            }

            // Payments of billed invoices, net of value added tax:
            Vector queryExpressions = new Vector();
            // Only invoice headers with InvoiceStatus "Billed" are read.
            QueryExpression queryExpressionPA = new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed"));
            queryExpressions.addElement(queryExpressionPA);
            // Invoice headers are fetched through the project without project-level expressions.
            CollectionDocument invoices = projectUtil.getActualOfType(true, false, "InvoiceHeader", new Vector(), queryExpressions);
            for (int invoiceIndex = 0; invoiceIndex < invoices.getDocumentCount(); invoiceIndex++) {
                Document invoiceDoc = invoices.getDocument(invoiceIndex);
                Document paymentDoc = null;
                // Payments are links that are resolved one by one below.
                Collection payments = invoiceDoc.collectionValue("Payments");

                DocumentLink valueAddedTaxLink;
                Document taxDoc;
                double currentTax;
                // If the tax document cannot be loaded, the exception skips every payment of this
                // invoice.
                try {
                    // The invoice's ValueAddedTax link leads to the document that holds TaxAmount.
                    valueAddedTaxLink = invoiceDoc.documentLinkValue("ValueAddedTax");
                    taxDoc = application.getDocument(valueAddedTaxLink);
                    currentTax = 0.0;
                    // A null TaxAmount counts as zero tax, so payments are taken in full.
                    if (!taxDoc.getValue("TaxAmount").isNull()) {
                        currentTax = taxDoc.doubleValue("TaxAmount");
                    }

                    // Every linked payment is added net of this invoice's tax.
                    for (int paymentIndex = 0; paymentIndex < payments.size(); paymentIndex++) {
                        DocumentLink paymentLink = payments.get(paymentIndex).documentLinkValue();
                        // Reset before each lookup, so a payment that cannot be loaded adds 0.0
                        // instead of the previous amount.
                        paymentAmount = 0.0;
                        try {
                            // Missing or inaccessible payments are logged and skipped.
                            paymentDoc = application.getDocument(paymentLink);
                            paymentAmount = paymentDoc.doubleValue("Receipt");
                        } catch (AccessException ex) {
                            application.log(ex);
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }

                        // Converts a gross payment to net with TaxAmount as a percentage: 119 with
                        // TaxAmount 19 gives 119 / 1.19 = 100.
                        paymentAmountTotal += paymentAmount / ((currentTax + 100) / 100);
                    }

                } catch (AccessException ex) {
                    application.log(ex);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }

            }

            // Earnings:
            Document lineHead = application.create(chartDocumentType);
            // Header row that carries only the earnings caption; all value columns stay empty.
            lineHead.setValue("RowComment", new Value(earningText));
            result.addDocument(lineHead);

            for (int intervalIndex = 0; intervalIndex < periodIntervals.size(); intervalIndex++) {
                // Caption is the earnings text, a space and the interval name, such as the
                // earnings text followed by "KW7".
                String lineNameEarnings = earningText + " " + (String) periodIntervalNames.elementAt(intervalIndex);

                Document linePeriod = application.create(chartDocumentType);
                linePeriod.setValue("RowComment", new Value(lineNameEarnings));
                // Hours always come from the job sums, even for a fixed-price project.
                linePeriod.setValue("PlannedHours", new Value(periodEarningsEstimatedTimeSum[intervalIndex]));
                // Fixed price: the budget is divided evenly among the periods.
                if (isFestPreisProject) {
                    // For a fixed-price project, planned and actual money both show the even
                    // budget share instead of priced hours.
                    linePeriod.setValue("PlannedMoney", new Value(allProjectBudgetsPerInterval));
                } else {
                    linePeriod.setValue("PlannedMoney", new Value(periodEarningsEstimatedEarningsSum[intervalIndex]));
                }
                linePeriod.setValue("ActualHours", new Value(periodEarningsActualTimeSum[intervalIndex]));
                // Billed and assessable money come from invoices and hours in both cases.
                if (isFestPreisProject) {
                    linePeriod.setValue("ActualMoney", new Value(allProjectBudgetsPerInterval));
                } else {
                    linePeriod.setValue("ActualMoney", new Value(periodEarningsActualEarningsSum[intervalIndex]));
                }
                // Assessable hours and money are already net of billed values.
                linePeriod.setValue("AssessableHours", new Value(periodEarningsAssessableTimeSum[intervalIndex]));
                linePeriod.setValue("AssessableMoney", new Value(periodEarningsAssessableEarningsSum[intervalIndex]));
                linePeriod.setValue("BilledHours", new Value(periodEarningsBilledTimeSum[intervalIndex]));
                linePeriod.setValue("BilledMoney", new Value(periodEarningsBilledEarningsSum[intervalIndex]));
                // Differences:

                linePeriod.setValue("PlannedActualDiffHoursInvert", new Value((periodEarningsPlannedActualDiffTimeSum[intervalIndex]) * -1));
                // Fixed-price rows show no planned/actual money difference, because both sides are
                // the same budget share.
                if (isFestPreisProject) {
                    linePeriod.setValue("PlannedActualDiffMoneyInvert", new Value(0.0));
                } else {
                    linePeriod.setValue("PlannedActualDiffMoneyInvert", new Value((periodEarningsPlannedActualDiffEarningsSum[intervalIndex]) * -1));
                }
                linePeriod.setValue("ActualBilledDiffHours", new Value((periodEarningsActualBilledDiffTimeSum[intervalIndex])));
                if (isFestPreisProject) {
                    // Equals billed minus the budget share: a share of 3000 with 2500 billed gives
                    // -500.
                    linePeriod.setValue("ActualBilledDiffMoney", new Value(((allProjectBudgetsPerInterval - periodEarningsBilledEarningsSum[intervalIndex]) * -1)));
                } else {
                    linePeriod.setValue("ActualBilledDiffMoney", new Value((periodEarningsActualBilledDiffEarningsSum[intervalIndex])));
                }

                result.addDocument(linePeriod);
            }


            // Other earnings over all periods:
            double completeProjectAllPlannedOtherEarnings = budgetEarningPlannedOtherEarnings + budgetEarningPlannedTravelEarnings;
            // Planned other earnings come from the BudgetExtern values. Actual and billed come
            // from the whole-duration sums, so this row has money columns only.
            double completeProjectAllActualOtherEarnings = allOtherEarningsProjectDuration;
            double completeProjectAllBilledOtherEarnings = allBilledOtherEarningsProjectDuration;
            // Assessable other earnings are actual minus billed over the whole duration.
            double completeProjectAllAssessableOtherEarnings = (allOtherEarningsProjectDuration - allBilledOtherEarningsProjectDuration);
            double completeProjectPlannedActualDiffOtherEarnings = completeProjectAllPlannedOtherEarnings - completeProjectAllActualOtherEarnings;
            double completeProjectActualBilledDiffOtherEarnings = completeProjectAllActualOtherEarnings - completeProjectAllBilledOtherEarnings;


            // This row has no hours because other earnings are amounts, not time.
            Document lineOtherEarnings = application.create(chartDocumentType);
            lineOtherEarnings.setValue("RowComment", new Value(application.getCaption("Chart", "OtherEarnings")));
            lineOtherEarnings.setValue("PlannedMoney", new Value(completeProjectAllPlannedOtherEarnings));
            lineOtherEarnings.setValue("ActualMoney", new Value(completeProjectAllActualOtherEarnings));
            lineOtherEarnings.setValue("AssessableMoney", new Value(completeProjectAllAssessableOtherEarnings));
            lineOtherEarnings.setValue("BilledMoney", new Value(completeProjectAllBilledOtherEarnings));
            // Differences:
            lineOtherEarnings.setValue("PlannedActualDiffMoneyInvert", new Value((completeProjectPlannedActualDiffOtherEarnings) * -1));
            lineOtherEarnings.setValue("ActualBilledDiffMoney", new Value(completeProjectActualBilledDiffOtherEarnings));
            // The other earnings row stands between the per-period earnings rows and the
            // accumulated earnings row.
            result.addDocument(lineOtherEarnings);

            // Earnings total:

            double periodEarningsEstimatedAndOtherEarningsSum = 0.0;
            // A fixed-price project takes allProjectBudgets plus planned other earnings instead of
            // priced hours.
            if (isFestPreisProject) {
                periodEarningsEstimatedAndOtherEarningsSum = allProjectBudgets + completeProjectAllPlannedOtherEarnings;
            } else {
                periodEarningsEstimatedAndOtherEarningsSum = periodEarningsAllEstimatedEarningsSum + completeProjectAllPlannedOtherEarnings;
            }
            double periodEarningsActualAndOtherEarningsSum = 0.0;
            if (isFestPreisProject) {
                periodEarningsActualAndOtherEarningsSum = allProjectBudgets + completeProjectAllActualOtherEarnings;
            } else {
                periodEarningsActualAndOtherEarningsSum = periodEarningsAllActualEarningsSum + completeProjectAllActualOtherEarnings;
            }
            // Assessable and billed totals add the job and other earnings in both cases.
            double periodEarningsAssessableAndOtherEarningsSum = periodEarningsAllAssessableEarningsSum + completeProjectAllAssessableOtherEarnings;
            double periodEarningsBilledAndOtherEarningsSum = periodEarningsAllBilledEarningsSum + completeProjectAllBilledOtherEarnings;
            Document linePeriodEarningsTotal = application.create(chartDocumentType);
            linePeriodEarningsTotal.setValue("RowComment", new Value(application.getCaption("Chart", "AccumulatedEarnings")));
            linePeriodEarningsTotal.setValue("PlannedHours", new Value(periodEarningsAllEstimatedTimeSum));
            linePeriodEarningsTotal.setValue("PlannedMoney", new Value(periodEarningsEstimatedAndOtherEarningsSum));
            linePeriodEarningsTotal.setValue("ActualHours", new Value(periodEarningsAllActualTimeSum));
            linePeriodEarningsTotal.setValue("ActualMoney", new Value(periodEarningsActualAndOtherEarningsSum));
            linePeriodEarningsTotal.setValue("AssessableHours", new Value(periodEarningsAllAssessableTimeSum));
            linePeriodEarningsTotal.setValue("AssessableMoney", new Value(periodEarningsAssessableAndOtherEarningsSum));
            linePeriodEarningsTotal.setValue("BilledHours", new Value(periodEarningsAllBilledTimeSum));
            linePeriodEarningsTotal.setValue("BilledMoney", new Value(periodEarningsBilledAndOtherEarningsSum));
            // Net payments appear only in this accumulated earnings row.
            linePeriodEarningsTotal.setValue("PaymentAmount", new Value(paymentAmountTotal));

            linePeriodEarningsTotal.setValue("PlannedActualDiffHoursInvert", new Value((periodEarningsAllPlannedActualDiffTimeSum) * -1));
            if (isFestPreisProject) {
                // For a fixed-price project only the other-earnings part remains, because the
                // budget appears on both the planned and actual side.
                linePeriodEarningsTotal.setValue("PlannedActualDiffMoneyInvert", new Value((completeProjectPlannedActualDiffOtherEarnings) * -1));
            } else {
                linePeriodEarningsTotal.setValue("PlannedActualDiffMoneyInvert", new Value((periodEarningsAllPlannedActualDiffEarningsSum + completeProjectPlannedActualDiffOtherEarnings) * -1));
            }
            linePeriodEarningsTotal.setValue("ActualBilledDiffHours", new Value((periodEarningsAllActualBilledDiffTimeSum)));
            if (isFestPreisProject) {
                // For a fixed-price project, actual minus billed is taken directly from the two
                // accumulated sums.
                linePeriodEarningsTotal.setValue("ActualBilledDiffMoney", new Value((periodEarningsActualAndOtherEarningsSum - periodEarningsBilledAndOtherEarningsSum)));
            } else {
                linePeriodEarningsTotal.setValue("ActualBilledDiffMoney", new Value((periodEarningsAllActualBilledDiffEarningsSum + completeProjectActualBilledDiffOtherEarnings)));
            }

            // Accumulated earnings row, the basis of the earnings side of the result row.
            result.addDocument(linePeriodEarningsTotal);

            // Costs:

            Document lineHead2 = application.create(chartDocumentType);
            // Costs header row, starting the second block of this project.
            lineHead2.setValue("RowComment", new Value(costText));
            result.addDocument(lineHead2);

            for (int intervalIndex = 0; intervalIndex < periodIntervals.size(); intervalIndex++) {
                String lineNameCosts = costText + " " + (String) periodIntervalNames.elementAt(intervalIndex);

                Document linePeriodCosts = application.create(chartDocumentType);
                linePeriodCosts.setValue("RowComment", new Value(lineNameCosts));
                // Cost hours exclude travel-occupation jobs, whose hours appear in the travel
                // times row instead.
                linePeriodCosts.setValue("PlannedHours", new Value(periodCostsEstimatedTimeSum[intervalIndex]));
                // Cost money per interval is already priced at each job's internal rate.
                linePeriodCosts.setValue("PlannedMoney", new Value(periodCostsEstimatedEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("ActualHours", new Value(periodCostsActualTimeSum[intervalIndex]));
                linePeriodCosts.setValue("ActualMoney", new Value(periodCostsActualEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("AssessableHours", new Value(periodCostsAssessableTimeSum[intervalIndex]));
                linePeriodCosts.setValue("AssessableMoney", new Value(periodCostsAssessableEarningsSum[intervalIndex]));
                linePeriodCosts.setValue("BilledHours", new Value(periodCostsBilledTimeSum[intervalIndex]));
                linePeriodCosts.setValue("BilledMoney", new Value(periodCostsBilledEarningsSum[intervalIndex]));
                // Differences:
                linePeriodCosts.setValue("PlannedActualDiffHoursInvert", new Value((periodCostsPlannedActualDiffTimeSum[intervalIndex]) * -1));
                linePeriodCosts.setValue("PlannedActualDiffMoneyInvert", new Value((periodCostsPlannedActualDiffEarningsSum[intervalIndex]) * -1));
                linePeriodCosts.setValue("ActualBilledDiffHours", new Value((periodCostsActualBilledDiffTimeSum[intervalIndex])));
                linePeriodCosts.setValue("ActualBilledDiffMoney", new Value((periodCostsActualBilledDiffEarningsSum[intervalIndex])));
                result.addDocument(linePeriodCosts);

            }


            // Travel times:
            Document lineTravel = application.create(chartDocumentType);
            // Travel times row. It has planned, actual and assessable hours and assessable money
            // from travel-occupation jobs; billed hours enter only the difference.
            lineTravel.setValue("RowComment", new Value(application.getCaption("Chart", "TravelTimesTimespan")));
            lineTravel.setValue("PlannedHours", new Value(jobTravelPeriodDurationEstimatedTimeSum));
            lineTravel.setValue("ActualHours", new Value(jobTravelPeriodDurationActualTimeSum));
            lineTravel.setValue("AssessableHours", new Value(jobTravelPeriodDurationAssessableTimeSum));
            lineTravel.setValue("AssessableMoney", new Value(jobTravelPeriodDurationAssessablePriceSum));
            // Example: 10 planned and 12 actual travel hours store (10 - 12) * -1 = 2.
            lineTravel.setValue("PlannedActualDiffHoursInvert", new Value((jobTravelPeriodDurationEstimatedTimeSum - jobTravelPeriodDurationActualTimeSum) * -1));
            // Actual minus billed travel hours, not inverted.
            lineTravel.setValue("ActualBilledDiffHours", new Value(jobTravelPeriodDurationActualTimeSum - jobTravelPeriodDurationBilledTimeSum));

            result.addDocument(lineTravel);


            // Travel costs:
            Document lineTravelCosts = application.create(chartDocumentType);
            // All Planned Values:
            double completeProjectAllPlannedTravelCosts = jobTravelPeriodDurationPlannedPriceSum + budgetCostPlannedTravelCosts;
            // All Actual Value:
            double completeProjectAllActualTravelCosts = jobTravelPeriodDurationActualPriceSum + allTravelCostsProjectDuration;
            // All Billed Value:
            double completeProjectAllBilledTravelCosts = jobTravelPeriodDurationBilledPriceSum + allBilledTravelCostsProjectDuration;
            // All Assessable :
            double completeProjectAllAssessableTravelCosts = jobTravelPeriodDurationAssessablePriceSum + (allTravelCostsProjectDuration - allBilledTravelCostsProjectDuration);
            // Travel costs combine travel-job hours priced at the internal rate with travel
            // receipts, drive and travel costs. Planned adds the budgets on the travel cost key.
            lineTravelCosts.setValue("RowComment", new Value(application.getCaption("Chart", "TravelCostsTimespan")));
            lineTravelCosts.setValue("PlannedMoney", new Value(completeProjectAllPlannedTravelCosts));
            lineTravelCosts.setValue("ActualMoney", new Value(completeProjectAllActualTravelCosts));
            // Assessable travel costs add the job part, already net of billed, to the unbilled
            // part of the other travel costs.
            lineTravelCosts.setValue("AssessableMoney", new Value(completeProjectAllAssessableTravelCosts));
            // Differences:
            lineTravelCosts.setValue("PlannedActualDiffMoneyInvert", new Value((completeProjectAllPlannedTravelCosts - completeProjectAllActualTravelCosts) * -1));
            // Actual minus billed, where billed includes the billed internal amounts of
            // travel-occupation jobs.
            lineTravelCosts.setValue("ActualBilledDiffMoney", new Value(completeProjectAllActualTravelCosts - completeProjectAllBilledTravelCosts));
            result.addDocument(lineTravelCosts);
            // Other costs:
            Document lineOtherCosts = application.create(chartDocumentType);
            // Planned Value:
            double completeProjectAllPlannedOtherCosts = budgetCostPlannedOtherCosts;
            // Actual Money
            double completeProjectAllActualOtherCosts = allOtherCostsProjectDuration;
            // Billed Value:
            double completeProjectAllBilledOtherCosts = allBilledOtherCostsProjectDuration;
            // Assessable Value:
            double completeProjectAllAssessableOtherCosts = allOtherCostsProjectDuration - allBilledOtherCostsProjectDuration;
            // Planned other costs come only from MiscCost budgets. Actual and billed come from
            // whole-duration receipts, item, foreign invoice and direct costs.
            lineOtherCosts.setValue("RowComment", new Value(application.getCaption("Chart", "OtherCosts")));
            // Only the money columns are filled; this row has no hours.
            lineOtherCosts.setValue("PlannedMoney", new Value(completeProjectAllPlannedOtherCosts));
            lineOtherCosts.setValue("ActualMoney", new Value(completeProjectAllActualOtherCosts));
            lineOtherCosts.setValue("AssessableMoney", new Value(completeProjectAllAssessableOtherCosts));
            // Differences:
            lineOtherCosts.setValue("PlannedActualDiffMoneyInvert", new Value((completeProjectAllPlannedOtherCosts - completeProjectAllActualOtherCosts) * -1));
            // Actual minus billed other costs, not inverted.
            lineOtherCosts.setValue("ActualBilledDiffMoney", new Value(completeProjectAllActualOtherCosts - completeProjectAllBilledOtherCosts));
            result.addDocument(lineOtherCosts);
            // All total costs: In units Hours and Money:
            Document lineTotalCosts = application.create(chartDocumentType);
            // Planned Values:
            double completePeriodAllPlannedTotalTime = periodCostsAllEstimatedTimeSum + jobTravelPeriodDurationEstimatedTimeSum;
            // Planned total money adds planned job costs, planned other costs from the budgets,
            // and the planned travel costs, which already include the travel budgets.
            double completePeriodAllPlannedTotalCosts = periodCostsAllEstimatedEarningsSum + budgetCostPlannedOtherCosts + completeProjectAllPlannedTravelCosts;
            // Actual Values:
            double completePeriodAllActualTotalTime = periodCostsAllActualTimeSum + jobTravelPeriodDurationActualTimeSum;
            // Actual total money adds job costs, other costs and travel costs. Travel costs
            // already contain the travel-job part, which the job costs exclude.
            double completePeriodAllActualTotalCosts = periodCostsAllActualEarningsSum + completeProjectAllActualOtherCosts + completeProjectAllActualTravelCosts;
            // Billed Values:
            double completePeriodAllBilledTotalTime = periodCostsAllBilledTimeSum + jobTravelPeriodDurationBilledTimeSum;
            // Billed total money adds the three billed parts the same way.
            double completePeriodAllBilledTotalCosts = periodCostsAllBilledEarningsSum + completeProjectAllBilledOtherCosts + completeProjectAllBilledTravelCosts;
            // Assessable Values:
            double completePeriodAllAssessableTotalTime = periodCostsAllAssessableTimeSum + jobTravelPeriodDurationAssessableTimeSum;
            // Each total hours column adds travel-occupation hours back to the job cost hours, so
            // total hours cover every job.
            double completePeriodAllAssessableTotalCosts = periodCostsAllAssessableEarningsSum + completeProjectAllAssessableOtherCosts + completeProjectAllAssessableTravelCosts;
            lineTotalCosts.setValue("RowComment", new Value(application.getCaption("Chart", "AccumulatedCosts")));
            lineTotalCosts.setValue("PlannedHours", new Value(completePeriodAllPlannedTotalTime));
            lineTotalCosts.setValue("PlannedMoney", new Value(completePeriodAllPlannedTotalCosts));
            lineTotalCosts.setValue("ActualHours", new Value(completePeriodAllActualTotalTime));
            lineTotalCosts.setValue("ActualMoney", new Value(completePeriodAllActualTotalCosts));
            lineTotalCosts.setValue("AssessableHours", new Value(completePeriodAllAssessableTotalTime));
            lineTotalCosts.setValue("AssessableMoney", new Value(completePeriodAllAssessableTotalCosts));
            lineTotalCosts.setValue("BilledHours", new Value(completePeriodAllBilledTotalTime));
            lineTotalCosts.setValue("BilledMoney", new Value(completePeriodAllBilledTotalCosts));
            // Differences:
            lineTotalCosts.setValue("PlannedActualDiffHoursInvert", new Value((completePeriodAllPlannedTotalTime - completePeriodAllActualTotalTime) * -1));
            lineTotalCosts.setValue("PlannedActualDiffMoneyInvert", new Value((completePeriodAllPlannedTotalCosts - completePeriodAllActualTotalCosts) * -1));
            lineTotalCosts.setValue("ActualBilledDiffHours", new Value(completePeriodAllActualTotalTime - completePeriodAllBilledTotalTime));
            lineTotalCosts.setValue("ActualBilledDiffMoney", new Value(completePeriodAllActualTotalCosts - completePeriodAllBilledTotalCosts));
            result.addDocument(lineTotalCosts);


            // Result row: earnings minus costs for the planned, actual, assessable and billed values:


            Document lineResultCostsPeriod = application.create(chartDocumentType);
            // Result row with money columns only. Each is the accumulated earnings minus the
            // accumulated costs of the same kind; for a fixed-price project the earnings side is
            // the budget.
            lineResultCostsPeriod.setValue("RowComment", new Value(application.getCaption("Chart", "Result AllPeriods")));
            // Planned Row:
            lineResultCostsPeriod.setValue("PlannedMoney", new Value(periodEarningsEstimatedAndOtherEarningsSum - completePeriodAllPlannedTotalCosts));
            // Actual Row:
            lineResultCostsPeriod.setValue("ActualMoney", new Value(periodEarningsActualAndOtherEarningsSum - completePeriodAllActualTotalCosts));
            // Assessable Row:
            lineResultCostsPeriod.setValue("AssessableMoney", new Value(periodEarningsAssessableAndOtherEarningsSum - completePeriodAllAssessableTotalCosts));
            // Billed Row:
            lineResultCostsPeriod.setValue("BilledMoney", new Value(periodEarningsBilledAndOtherEarningsSum - completePeriodAllBilledTotalCosts));
            // Last row of the project; the next project's earnings header follows.
            result.addDocument(lineResultCostsPeriod);


        } // End of project loop


        // Empty when no projects were given; evaluate then skips the template and sort step.
        return result;
    }


    /**
     * Sums the receipts of the project that match the Travel condition and the given ChargeReceipt
     * flag. Returns Amount when internal is true and AmountTotal otherwise.
     */
    public double getReceiptAmounts(boolean internal, boolean isChargeReceipt, Project projectUtil) {
        double cost = 0.0;
        Vector queryExpressions = new Vector();
        // The meaning of the byte operator and value is up to the QueryExpression and Value
        // classes; both helpers and getTravelReceipts reuse the same pair.
        QueryExpression queryExpression1 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
        queryExpressions.addElement(queryExpression1);
        queryExpressions.addElement(new QueryExpression("ChargeReceipt", (byte) 0, new Value(isChargeReceipt)));

        Vector queryProjectExpressions = new Vector();
        // Passes false and true to getActualOfType with an empty list of project-level
        // expressions.
        CollectionDocument allReceipt = projectUtil.getActualOfType(false, true, "Receipt", queryProjectExpressions, queryExpressions);

        for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
            Document receipt = allReceipt.getDocument(i);
            // Internal sums Amount; otherwise AmountTotal.
            if (internal) {
                cost += receipt.doubleValue("Amount");
            } else {
                cost += receipt.doubleValue("AmountTotal");
            }
        }
        return cost;
    }

    /**
     * Sums travel costs of the project's Travel documents with the given ChargeTravel flag. Index
     * 0 of travelCost() is used for internal amounts and index 1 for external ones.
     */
    public double getTravelAmounts(boolean internal, boolean isChargeTravel, Project projectUtil) {
        // The lookup is made with false for both deep and access control.
        CollectionDocument allDocuments = this.getActualTravels(false, false, isChargeTravel, projectUtil);

        double sum = 0.0;
        for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
            Document document = allDocuments.getDocument(i);
            Travel documentUtil = new Travel(document);
            // A new Travel wrapper is built for each document before its cost array is read.
            if (internal) {
                sum += documentUtil.travelCost()[0];
            } else {
                sum += documentUtil.travelCost()[1];
            }
        }
        return sum;
    }

    /**
     * Returns the project's Travel documents filtered by ChargeTravel. deep and useAccessControl
     * are passed through unchanged, and no project-level expressions are given.
     */
    public CollectionDocument getActualTravels(boolean deep, boolean useAccessControl, boolean isChargeTravel, Project projectUtil) {
        Vector queryExpressions = new Vector();
        queryExpressions.addElement(new QueryExpression("ChargeTravel", (byte) 0, new Value(isChargeTravel)));

        // Unlike the other helpers, this call passes null instead of an empty vector for the
        // project expressions.
        return projectUtil.getActualOfType(deep, useAccessControl, "Travel", null, queryExpressions);
    }

    /**
     * Sums travel receipts for the configured travel cost key. billed 0 sums Amount of actual
     * receipts; billed 1 sums billed internal invoice-line amounts; any other value returns 0.0.
     */
    public double getTravelReceipts(Project projectUtil, String travelCostCheck, int billed) {

        double sum = 0.0;

        // Start value, replaced in either branch.
        CollectionDocument receipts = new CollectionDocumentImpl(application);

        // Link to the Cost document keyed by travelCostCheck; only the billed branch uses it, as a
        // query value.
        DocumentLink costLink = new DocumentLink(".", "Default", "Cost", new Value(travelCostCheck));

        Vector queryExpressions = new Vector();
        // The two checks are separate ifs, but billed can match at most one of them.
        if (billed == 0) {
            // Actual:

            receipts = projectUtil.getActualReceipts(false);
            for (int receiptIndex = 0; receiptIndex < receipts.getDocumentCount(); receiptIndex++) {
                Document receiptDoc = receipts.getDocument(receiptIndex);
                // Receipts with a cost but without a travel:
                if (!receiptDoc.getValue("Cost").isNull() && receiptDoc.getValue("Travel").isNull()) {
                    // Receipts with a Travel link are excluded, so this sum covers only receipts
                    // booked directly on a Cost.
                    DocumentLink receiptLink = receiptDoc.documentLinkValue("Cost");
                    String receiptKey = receiptLink.getKey(0);
                    // Only the configured travel cost:
                    if (receiptKey.equals(travelCostCheck)) {
                        // A null Amount is skipped.
                        if (!receiptDoc.getValue("Amount").isNull()) {
                            sum += receiptDoc.doubleValue("Amount");
                        }
                    }
                }
            }
        }
        // Billed receipts are found by query rather than by scanning, and are filtered on the Cost
        // link.
        if (billed == 1) {
            // Billed:
            QueryExpression queryExpression1 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
            queryExpressions.addElement(queryExpression1);

            // CashUp true restricts the query to receipts marked as settled.
            QueryExpression queryExpression2 = new QueryExpression("CashUp", (byte) 0, new Value(true));
            queryExpressions.addElement(queryExpression2);


            // The Cost condition compares against the link built from travelCostCheck.
            QueryExpression queryExpression3 = new QueryExpression("Cost", (byte) 0, new Value(costLink));
            queryExpressions.addElement(queryExpression3);

            QueryExpression queryExpression4 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
            queryExpressions.addElement(queryExpression4);




            Vector queryProjectExpressions = new Vector();

            // Same getActualOfType arguments as the receipt helpers above.
            receipts = projectUtil.getActualOfType(false, true, "Receipt", queryProjectExpressions, queryExpressions);

            // Loop over the receipts and sum up their billed internal amounts:
            for (int receiptIndex = 0; receiptIndex < receipts.getDocumentCount(); receiptIndex++) {
                Document receiptDoc = receipts.getDocument(receiptIndex);
                // Without date limits, every billed invoice line of the receipt counts.
                sum += this.getBilledAmountsDocument(true, receiptDoc, null, null);
            }
        }

        // 0.0 when billed is neither 0 nor 1.
        return sum;
    }

    /**
     * Sums billed invoice-line amounts of the project's Drive documents matching the Travel
     * condition and CashUp equal to billedCheck. internal selects AmountInternal instead of
     * AmountExternal.
     */
    public double getBilledDriveAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        double sum = 0.0;

        Vector queryExpressions = new Vector();
        QueryExpression queryExpression1 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
        // billedCheck is the CashUp value to match, so false would select drives not marked as
        // settled.
        QueryExpression queryExpression2 = new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression1);
        queryExpressions.addElement(queryExpression2);

        Vector queryProjectExpressions = new Vector();
        // Drive documents are fetched through the same project query as receipts.
        CollectionDocument allDocuments = projectUtil.getActualOfType(false, true, "Drive", queryProjectExpressions, queryExpressions);

        for (int documentIndex = 0; documentIndex < allDocuments.getDocumentCount(); documentIndex++) {
            Document documentDoc = allDocuments.getDocument(documentIndex);
            if (internal) {
                // No date limits are passed, so every billed line of each drive counts.
                sum += this.getBilledAmountsDocument(true, documentDoc, null, null);
            } else {
                sum += this.getBilledAmountsDocument(false, documentDoc, null, null);
            }
        }
        return sum;
    }

    /**
     * Same pattern for Receipt documents: Travel condition, CashUp equal to billedCheck, and
     * amounts from billed invoice lines.
     */
    public double getBilledReceiptAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        double cost = 0.0;
        Vector queryExpressions = new Vector();
        QueryExpression queryExpression1 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
        QueryExpression queryExpression2 = new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression1);
        queryExpressions.addElement(queryExpression2);

        Vector queryProjectExpressions = new Vector();
        // Receipts are fetched with the same arguments as in getReceiptAmounts, but filtered on
        // CashUp instead of ChargeReceipt.
        CollectionDocument allReceipt = projectUtil.getActualOfType(false, true, "Receipt", queryProjectExpressions, queryExpressions);

        for (int receiptIndex = 0; receiptIndex < allReceipt.getDocumentCount(); receiptIndex++) {
            Document receiptDoc = allReceipt.getDocument(receiptIndex);
            if (internal) {
                cost += this.getBilledAmountsDocument(true, receiptDoc, null, null);
            } else {
                cost += this.getBilledAmountsDocument(false, receiptDoc, null, null);
            }
        }
        return cost;
    }

    /**
     * Same pattern for ItemSheet documents, filtered only on CashUp.
     */
    public double getBilledItemAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        double sum = 0.0;

        Vector queryExpressions = new Vector();
        // No Travel condition here, unlike the drive and receipt helpers.
        QueryExpression queryExpression = new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();
        CollectionDocument allItems = projectUtil.getActualOfType(false, true, "ItemSheet", queryProjectExpressions, queryExpressions);

        for (int itemIndex = 0; itemIndex < allItems.getDocumentCount(); itemIndex++) {
            Document itemDoc = allItems.getDocument(itemIndex);
            if (internal) {
                sum += this.getBilledAmountsDocument(true, itemDoc, null, null);
            } else {
                sum += this.getBilledAmountsDocument(false, itemDoc, null, null);
            }
        }
        return sum;

    }

    /**
     * Same pattern for Travel documents, filtered only on CashUp; amounts come from billed invoice
     * lines, not from travelCost().
     */
    public double getBilledTravelAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        double sum = 0.0;

        Vector queryExpressions = new Vector();
        // CashUp equal to billedCheck is the only filter.
        QueryExpression queryExpression = new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();
        CollectionDocument allTravels = projectUtil.getActualOfType(false, true, "Travel", queryProjectExpressions, queryExpressions);

        for (int travelIndex = 0; travelIndex < allTravels.getDocumentCount(); travelIndex++) {
            Document travelDoc = allTravels.getDocument(travelIndex);
            if (internal) {
                sum += this.getBilledAmountsDocument(true, travelDoc, null, null);
            } else {
                sum += this.getBilledAmountsDocument(false, travelDoc, null, null);
            }
        }
        return sum;
    }

    /**
     * Same pattern for ForeignInvoiceLine documents, filtered only on CashUp.
     */
    public double getBilledForeignInvoiceAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        double sum = 0.0;

        Vector queryExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();
        // Each foreign invoice line is itself a Source of invoice lines that are looked up below.
        CollectionDocument allForeignIvoices = projectUtil.getActualOfType(false, true, "ForeignInvoiceLine", queryProjectExpressions, queryExpressions);

        for (int foreignIndex = 0; foreignIndex < allForeignIvoices.getDocumentCount(); foreignIndex++) {
            Document foreignDoc = allForeignIvoices.getDocument(foreignIndex);
            if (internal) {
                sum += this.getBilledAmountsDocument(true, foreignDoc, null, null);
            } else {
                sum += this.getBilledAmountsDocument(false, foreignDoc, null, null);
            }
        }
        return sum;
    }

    /**
     * Same pattern for DirectCost documents, filtered only on CashUp.
     */
    public double getBilledDirectAmounts(boolean internal, boolean billedCheck, Project projectUtil) {
        double cost = 0.0;

        Vector queryExpressions = new Vector();
        QueryExpression queryExpression = new QueryExpression("CashUp", (byte) 0, new Value(billedCheck));
        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();
        // Direct costs are fetched through the project like the other document types.
        CollectionDocument allDirectCosts = projectUtil.getActualOfType(false, true, "DirectCost", queryProjectExpressions, queryExpressions);

        for (int directIndex = 0; directIndex < allDirectCosts.getDocumentCount(); directIndex++) {
            Document directDoc = allDirectCosts.getDocument(directIndex);
            if (internal) {
                cost += this.getBilledAmountsDocument(true, directDoc, null, null);
            } else {
                cost += this.getBilledAmountsDocument(false, directDoc, null, null);
            }
        }
        return cost;
    }

    /**
     * Sums internal or external amounts of InvoiceLine documents whose Source links to document
     * and whose invoice header has status Billed. A null begin and end counts every such line;
     * otherwise the invoice's billing range, or its invoice date, decides.
     */
    public double getBilledAmountsDocument(boolean internal, Document document, DateTime begin, DateTime end) {
        double billedAmounts = 0.0;

        Query query = new Query();
        // Access control is off for the query and later for the invoice lookup, so lines count no
        // matter who runs the report.
        query.setAccessControl(false);
        query.setDocumentType("InvoiceLine");

        // Source must link to the given document, so every caller gets only the lines billed for
        // that document.
        query.addQueryExpression(new QueryExpression("Source", (byte) 0, new Value(new DocumentLink(document))));
        // The status condition refers to InvoiceHeader fields reached from InvoiceLine.Invoice.
        query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
        query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value("Billed")));

        // May return no lines; the method then returns 0.0.
        CollectionDocument jobLines = application.performQuery( query );

        for (int lineIndex = 0; lineIndex < jobLines.getDocumentCount(); lineIndex++) {
            Document lineDoc = jobLines.getDocument(lineIndex);
            Document invoice = null;
            double internalExternalAmount = 0.0;
            // A null AmountInternal or AmountExternal counts as 0.0.
            if (internal) {
                if (!lineDoc.getValue("AmountInternal").isNull()) {
                    internalExternalAmount = lineDoc.doubleValue("AmountInternal");
                }
            } else {
                if (!lineDoc.getValue("AmountExternal").isNull()) {
                    internalExternalAmount = lineDoc.doubleValue("AmountExternal");
                }
            }
            DocumentLink invoiceLink;
            try {
                // A line without an Invoice leaves invoice null and is not counted.
                if (!lineDoc.getValue("Invoice").isNull()) {
                    invoiceLink = lineDoc.documentLinkValue("Invoice");
                    // Access control is switched off on the link before the invoice is loaded.
                    invoiceLink.setAccessControl(false);
                    invoice = application.getDocument(invoiceLink);
                }
            } catch (AccessException ex) {
                // A line whose invoice cannot be accessed is skipped entirely.
                continue;
            } catch (DatastoreException ex) {
                // Other datastore errors go to the application's handler. invoice stays null, so
                // the line adds nothing.
                application.handleException(ex);
            }

            // Only lines with a loaded invoice can contribute.
            if (invoice != null) {
                // With at least one bound, the line counts only if the invoice dates fit; with
                // none, it always counts.
                if (begin != null || end != null) {
                    DateTime invoiceDate = null;
                    // Invoices with neither DateBegin nor DateEnd fall back to InvoiceDate,
                    // inclusive at both ends.
                    if (invoice.getValue("DateBegin").isNull() && invoice.getValue("DateEnd").isNull()) {
                        // Without an InvoiceDate such a line is not counted when bounds are given.
                        if (!invoice.getValue("InvoiceDate").isNull()) {
                            invoiceDate = invoice.dateValue("InvoiceDate");
                            if (begin != null && end != null) {
                                // The invoice date must lie within begin and end, including both.
                                if (begin.compareTo(invoiceDate) <= 0 && invoiceDate.compareTo(end) <= 0) {
                                    billedAmounts += internalExternalAmount;
                                }
                            } else if (begin != null) {
                                if (begin.compareTo(invoiceDate) <= 0) {
                                    billedAmounts += internalExternalAmount;
                                }
                            } else if (end != null) {
                                if (invoiceDate.compareTo(end) <= 0) {
                                    billedAmounts += internalExternalAmount;
                                }
                            }
                        }
                    } else {
                        // An invoice with a billing range counts when that range overlaps the
                        // requested bounds in any way.
                        DateTime invoiceBegin = invoice.dateValue("DateBegin");
                        DateTime invoiceEnd = invoice.dateValue("DateEnd");
                        //Getting all invoices inside the period
                        if (begin != null && end != null) {
                            // First case: the range contains begin. This also covers an invoice
                            // that spans the whole period.
                            if (invoiceEnd.compareTo(begin) >= 0 && invoiceBegin.compareTo(begin) <= 0) {
                                billedAmounts += internalExternalAmount;
                            } else if (invoiceEnd.compareTo(end) >= 0 && invoiceBegin.compareTo(end) <= 0) {
                                // Second case: the range contains end.
                                billedAmounts += internalExternalAmount;
                            } else if (invoiceEnd.compareTo(end) <= 0 && invoiceBegin.compareTo(begin) >= 0) {
                                // Third case: the range lies inside the period. An invoice ending
                                // before begin or starting after end matches none of the three
                                // cases.
                                billedAmounts += internalExternalAmount;
                            }
                        } else if (begin != null) {
                            // With only begin, an invoice counts if it ends on or after begin.
                            if (invoiceEnd.compareTo(begin) >= 0) {
                                billedAmounts += internalExternalAmount;
                            }
                        } else if (end != null) {
                            // With only end, an invoice counts if it starts on or before end.
                            if (invoiceBegin.compareTo(end) <= 0) {
                                billedAmounts += internalExternalAmount;
                            }
                        }
                    }
                } else {
                    // No bounds: every line with a loaded invoice counts.
                    billedAmounts += internalExternalAmount;
                }
            }
        }
        return billedAmounts;
    }


    /**
     * Builds a three-column header table from all selected projects and the report range. Values
     * are first collected as strings and then written as cells.
     */
    public TokenStream createHeader(CollectionDocument projects, DateTime begin, DateTime end) {
        String projectName = "";
        String projectStatus = "";
        String projectCustomer = "";
        String allProjectManagers = "";
        String projectBegin = "";
        String projectEnd = "";

        Document projectDoc;
        // The project values are gathered first; the table is written after the loop.
        for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
            projectDoc = projects.getDocument(projectIndex);

            // Project Name
            if (!projectDoc.getValue("Number").isNull() && !projectDoc.getValue("Description").isNull()) {
                // Names of all projects that have both Number and Description accumulate, each
                // followed by "; ".
                projectName += projectDoc.stringValue("Number") + " " + projectDoc.stringValue("Description") + "; ";
            }
            // Project Status
            if (!projectDoc.getValue("Active").isNull()) {
                // Status, customer, begin and end are overwritten per project, so the last project
                // with a value wins.
                projectStatus = application.getCaption("Value.Active", projectDoc.stringValue("Active"));
            }
            // Project Customer
            if (!projectDoc.getValue("Customer").isNull()) {
                DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
                // The customer caption is taken from the link and followed by " ;".
                projectCustomer = application.getCaption(customerLink, false) + " ;";
            }
            // Leaders of Projects
            if (!projectDoc.getValue("ProjectManagers").isNull()) {
                // Managers of every project are appended to one string.
                Collection projectManagers = projectDoc.collectionValue("ProjectManagers");
                Document managerDoc = null;
                // Reset per manager, so a failed lookup yields blank placeholders instead of the
                // previous manager's name.
                String managerName = " ";
                String managerFirstName = " ";
                for (int managersIndex = 0; managersIndex < projectManagers.size(); managersIndex++) {
                    DocumentLink managersLink = projectManagers.get(managersIndex).documentLinkValue();
                    managerName = " ";
                    managerFirstName = " ";
                    try {
                        // Missing or inaccessible manager documents are only logged.
                        managerDoc = application.getDocument(managersLink);
                        if (!managerDoc.getValue("Name").isNull()) {
                            managerName = managerDoc.stringValue("Name");
                        }
                        if (!managerDoc.getValue("FirstName").isNull()) {
                            managerFirstName = managerDoc.stringValue("FirstName");
                        }
                    } catch (AccessException ex) {
                        application.log(ex);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                    // Each manager is added as first name, space, name and "; ".
                    allProjectManagers += managerFirstName + " " + managerName + "; ";
                }
            }
            // Project Begin
            if (!projectDoc.getValue("ProjectBeginDatePlanning").isNull()) {
                // The planned dates are shown as their string values, not reformatted.
                projectBegin = projectDoc.stringValue("ProjectBeginDatePlanning");
            }
            // Project End
            if (!projectDoc.getValue("ProjectEndDatePlanning").isNull()) {
                projectEnd = projectDoc.stringValue("ProjectEndDatePlanning");
            }
        }


        // Creating the title of the table:
        TokenStream headlineInfo = new TokenStream();
        // Cells are written row by row in threes: label, spacer cell, value. The 30 cells below
        // fill ten rows.
        Table projectInfo = new Table(3);

        try {
            // Writing the table opens it in the stream; close(projectInfo) ends it, and the cells
            // written in between belong to it.
            headlineInfo.write(projectInfo);

            // Periods
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ChartPeriod")));
            headlineInfo.write(new SimpleCell(" "));
            // Shows the effective begin and end from evaluate, formatted with getDateString.
            headlineInfo.write(new SimpleCell(begin.getDateString() + " - " + end.getDateString())); // Start and end

            // Blank row that separates the range from the project block.
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            // Caption row for the project block, with a spacer cell between the two captions.
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectDisplay")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectInfo")));
            // Project
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "Project")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectName));
            // Project Status
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "Status")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectStatus));
            // Customer
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "Customer")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectCustomer));
            // Leader
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectLeaders")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(allProjectManagers));
            // Project Begin
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectBegin")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectBegin));
            // Project End
            headlineInfo.write(new SimpleCell(application.getCaption("Chart", "ProjectEnd")));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(projectEnd));
            // Trailing blank row that closes the table layout.
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            headlineInfo.write(new SimpleCell(" "));
            // Closing ends the table that opened with projectInfo.
            headlineInfo.close(projectInfo);
        } catch (FormatterException ex) {
            // Formatter errors are only logged; the stream is returned as far as it was written.
            application.log(ex);
        }
        // Returned even after an error, so evaluate always gets a header stream.
        return headlineInfo;
    }

    public void registerChart() {
        // Registers this class under the ProjectChart group with the chart name used by the
        // constructor.
        ChartRegistry.registerChart("ProjectChart", "Report_EconomicEvaluation", this.getClass());
    }


    public byte getType() {
        return 2;
    }


    public String getTemplateName() {
        // Name under which evaluate looks up the report definition; it is the same literal as the
        // row document type.
        return "EconomicEvaluation";
    }

    /**
     * Returns a statement which interval is presented in the table or in the
     * summation of the values of the diagram's colums.
     *
     * @param period : The selected period type.
     * @param begin : Date of the first day of the start of the interval.
     * @param end : Date of the last day of the end of the interval.
     * @return String.
     */
    public static String getPeriodStatement(String period, DateTime begin, DateTime end, Application application) {
        String periodStatement = "";
        boolean periodComplete = false;
        // A null period is handled like TotalPeriods, which is never complete and so always gets a
        // date range.
        if (period == null) {
            period = "TotalPeriods";
        }
        // TotalPeriods skips the completeness check.
        if (period.equals("TotalPeriods")) {
            periodComplete = false;
        } else {
            // CapacityChart decides whether begin and end cover a whole period of the selected
            // kind.
            periodComplete = CapacityChart.periodIsComplete(period, begin, end);
        }

        // A complete period gets its name, otherwise the dates are shown:
        if (periodComplete) {
            // The period names compared here must match the strings the parameters deliver, or the
            // month branch is taken.
            if (period.equals("Weekly")) {
                // The week number comes from begin's calendar fields; week 7 gives "KW7".
                int weekNumber = begin.get(Calendar.WEEK_OF_YEAR);
                periodStatement = "KW" + weekNumber;
            } else if (period.equals("Yearly")) {
                int yearNumber = begin.get(Calendar.YEAR);
                // Yearly periods use begin's year after the fixed prefix "Jahr ".
                periodStatement = "Jahr " + yearNumber;
            } else if (period.equals("Quartal")) {
                int yearNumber = begin.get(Calendar.YEAR);
                // Calendar months are zero-based, hence + 1.
                int monthNumber = (begin.get(Calendar.MONTH) + 1);
                int quartalNumber = 1;
                // Months 1 to 3 keep quarter 1, 4 to 6 give 2, 7 to 9 give 3, and 10 to 12 give 4.
                // Month 5 yields "Q2/" plus the year.
                if (monthNumber > 3 && monthNumber < 7) {
                    quartalNumber = 2;
                } else if (monthNumber > 6 && monthNumber < 10) {
                    quartalNumber = 3;
                } else if (monthNumber > 9) {
                    quartalNumber = 4;
                }
                // Quarter and year are taken from begin only.
                periodStatement = "Q" + quartalNumber + "/" + yearNumber;

            } else {
                // Monthly:
                int yearNumber = begin.get(Calendar.YEAR);
                // Any other complete period type is labelled as a month: localized month name, a
                // hyphen and the year.
                int monthNumber = (begin.get(Calendar.MONTH) + 1);
                String monthName = "";
                // Each of the months 1 to 12 has a case that looks up its localized caption.
                switch (monthNumber) {
                    case 1:
                        monthName = application.getCaption("Value.MonthName", "January");
                        break;
                    case 2:
                        monthName = application.getCaption("Value.MonthName", "February");
                        break;
                    case 3:
                        monthName = application.getCaption("Value.MonthName", "March");
                        break;
                    case 4:
                        monthName = application.getCaption("Value.MonthName", "April");
                        break;
                    case 5:
                        monthName = application.getCaption("Value.MonthName", "May");
                        break;
                    case 6:
                        monthName = application.getCaption("Value.MonthName", "June");
                        break;
                    case 7:
                        monthName = application.getCaption("Value.MonthName", "July");
                        break;
                    case 8:
                        monthName = application.getCaption("Value.MonthName", "August");
                        break;
                    case 9:
                        monthName = application.getCaption("Value.MonthName", "September");
                        break;
                    case 10:
                        monthName = application.getCaption("Value.MonthName", "October");
                        break;
                    case 11:
                        monthName = application.getCaption("Value.MonthName", "November");
                        break;
                    case 12:
                        monthName = application.getCaption("Value.MonthName", "December");
                        break;
                }
                // Localized month name joined to the year with a hyphen.
                periodStatement = monthName + "-" + yearNumber;

            }
        } else {
            // For incomplete periods, both ends are shown as day.month.year, joined by " - ".
            int yearBegin = begin.get(Calendar.YEAR);
            int monthBegin = (begin.get(Calendar.MONTH) + 1);
            int dayBegin = begin.get(Calendar.DATE);
            int yearEnd = end.get(Calendar.YEAR);
            int monthEnd = (end.get(Calendar.MONTH) + 1);
            int dayEnd = end.get(Calendar.DATE);
            // Numbers are concatenated without zero padding, so single-digit days and months print
            // as one digit.
            periodStatement = "" + dayBegin + "." + monthBegin + "." + yearBegin;
            periodStatement += " - " + dayEnd + "." + monthEnd + "." + yearEnd;

        }

        return periodStatement;
    }


    public Document[] createReportSamples() {
        Document[] samples = new Document[1];

        // A single empty row of the chart type serves as the sample document.
        samples[0] = application.create(chartDocumentType);

        return samples;
    }
}
