/*
 * Builds a per-project report that compares estimated, tracked, assessable and billed working time
 * with tracked and billed costs, and registers it as an assessment chart. evaluate reads the
 * parameter document, picks the projects and, when both dates are set, runs a time-tracking
 * consolidation for that range. It then passes the projects to fillReportDocuments, which builds
 * one report line per project by summing job figures, calling getBilledTimeJob per job when a date
 * bound is set and getBilledCosts per project. The fields begin, end and topProjectsOnly are set
 * by evaluate and read by the helpers, so evaluate must run before them on each use. The line
 * collection is rendered through a report definition into files that are added to the ChartResult.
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
import com.infodesire.v20.consolidator.Manager;
import com.infodesire.v20.consolidator.base.SimpleRequest;
import com.infodesire.v20.consolidator.optimizer.OptimizedIterator;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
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
import com.infodesire.v20.util.TimeoutException;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRange;
import com.infodesire.v20.util.range.SimpleRanges;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Report-based chart whose report lines use the document type Report_ProjectBilledTime, with one
 * line per project.
 */
public class ProjectBilledTime extends AbstractReportBasedChart
{


    /**
     * Set by evaluate only when the parameter is present, so it keeps the value of an earlier call
     * when a later call omits it. It controls which jobs are read and how billed invoices are
     * collected.
     */
    private boolean topProjectsOnly = false;
    /**
     * Lower and upper bounds of the evaluated period, taken from the Start and End parameters.
     * Either one may be null, and a null bound leaves that side open in the helper methods.
     */
    private DateTime begin = null;
    private DateTime end = null;

    /**
     * The same type name also appears as a literal in createTemplate, fillReportDocuments,
     * evaluate and createReportSamples, so a rename must change all of them together.
     */
    private static final String chartDocumentType = "Report_ProjectBilledTime";

// --- constructor
    public ProjectBilledTime()
    {
    }


    /**
     * Creates the report template at construction, so evaluate and createReportSamples can rely on
     * it being in the template container.
     */
    public ProjectBilledTime( Application app )
    {
        super( app, "ProjectBilledTime" );

        createTemplate();
    }


    // --- chart implementation -----------------------------------------


    public void createTemplate()
    {
        // The Job template is read so the report can copy the optional ModifiedTime field only
        // when jobs actually carry it.
        DocumentTemplate jobTemplate = application.getTemplate("Job");

        // The template is built only once per datastore. A later construction finds it and leaves
        // the existing definition unchanged.
        if (application.getTemplate( chartDocumentType ) == null)
        {


            try
            {
                DocumentHelper dh = new DocumentHelper();
                dh.put(  "DocumentType=Report_ProjectBilledTime" );
                dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=BilledTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                // Because of this check, report lines may lack ModifiedTime, which is why
                // fillReportDocuments tests line.hasValue before it writes that field.
                if (jobTemplate.hasValue( "ModifiedTime"))
                {
                    dh.put("FieldName=ModifiedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                }
                dh.put( "FieldName=DeltaTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=ActualCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=BilledCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=ConfirmationTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                // The helper document is turned into a chart template and stored in the current
                // datastore's template container, where application.create and getTemplate look it
                // up by type name.
                Document template = dh.getDocument( application );
                application.getCurrentDatastore().getTemplateContainer().add
                    (
                        createChartTemplate
                            (
                                template
                            )
                    );
            }
            catch ( DuplicateValueException ex )
            {
                // A duplicate definition is only logged, so construction continues and the chart
                // still works with whatever template is registered.
                application.log( ex );
            }
        }

    }


    /**
     * Evaluate this chart and add the generated report files to the
     * ChartResult.
     */

    public boolean evaluate( Document parameters, ChartResult result )
    {
        // The Projectile component provides the top-project reduction used below when
        // TopProjectsOnly is set.
        Projectile projectile = (Projectile) application.getComponentOfType(
             Projectile.class );
        ChartInputDataFilter filter = new ChartInputDataFilter(
            application, new ProjectChart_SkillMatrix_Filter( application ),
            Fullname.fullname( "./config/charts/ProjectChart.xml" ));
        // The filter returns the source data keyed by document type. Only the "Project" entry is
        // used here.
        Hashtable data = filter.getSourceData( parameters );
        if (parameters.hasValue( "TopProjectsOnly" ))
        {
            topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
        }

        begin = parameters.dateValue( "Start" );
        end = parameters.dateValue( "End" );
        // When the filter supplies no project collection, all projects with an empty ParentProject
        // are queried instead.
        CollectionDocument projects = (CollectionDocument) data.get( "Project" );
        if (projects == null)
        {
            Query q = new Query();
            q.setDocumentType( "Project" );
            q.add( Query.exp( "ParentProject", "=", new Value( "" )));
            projects = application.performQuery( q );
        }

        if (topProjectsOnly)
        {
            projects = projectile.getTopProjects( projects );
        }

        // Sorting happens before the lines are built, so the report rows appear in descriptive
        // order of the projects.
        projects.sort( application.getDescriptiveSorting());

        ResultTTT consolidatedTimes = null;
        // The consolidation runs only when both bounds are set. With one bound or none,
        // consolidatedTimes stays null and fillReportDocuments computes times job by job.
        if (begin != null && end != null)
        {
            try
            {
                Manager manager = (Manager) application.getComponentOfType(Manager.class);

                long timeout = 3600000;
                Date startDate = begin.getTime();
                Date endDate = end.getTime();
                OptimizedIterator optimization = new OptimizedIterator();
                // A single date range, closed at both ends, limits the consolidation's iteration
                // over the Date field.
                Ranges<Value> dateRanges = new SimpleRanges();
                dateRanges.add( new SimpleRange( begin == null ? null : new Value( begin ), true,
                                                 end == null ? null : new Value( end ), true ));
                optimization.addRanges( "Date", dateRanges );
                ConsolidatorTTT consolidatorTTT = new ConsolidatorTTT(
                    application.getDefaultDatastore(), startDate, endDate );
                SimpleRequest request = new SimpleRequest( consolidatorTTT );
                request.setOptimization( optimization );
                // Blocks until the manager returns the result or the timeout passes.
                consolidatedTimes =
                    (ResultTTT) manager.waitForResult( request, 0, timeout );
            }
            catch ( TimeoutException ex )
            {
                // On timeout the error is only logged, and the report is still produced with the
                // slower per-job computation.
                application.log( ex );
            }
        }

        CollectionDocument reportData =
            fillReportDocuments( projects, consolidatedTimes );
        ReportDefinition reportDefinition =
            getReportDefinition( "Report_ProjectBilledTime",
                parameters );

        // The report definition takes its template from the first line, and a chart template is
        // built from that line if it has none. With no projects the definition keeps its own
        // template.
        if (reportData.getDocumentCount() > 0)
        {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if (template == null)
            {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
        }

        OutputFormat format = OutputFormat.DEFAULT;
        try
        {
            // An explicit CHART display is mapped to DEFAULT because this chart is always rendered
            // as a report. An unknown format name also falls back to DEFAULT.
            if (!parameters.getValue( "Display" ).isNull())
            {
                format = OutputFormat.forName( parameters.
                    stringValue( "Display" ));
                if (format == OutputFormat.CHART)
                {
                    format = OutputFormat.DEFAULT;
                }
            }
        }
        catch ( ClassNotFoundException ex )
        {
            application.log( ex );
            format = OutputFormat.DEFAULT;
        }

        String[] fileNames =
            application.getDownloadableDirectories( "./charts",
            "$charts", true );

        // The first downloadable directory under ./charts receives the generated report files.
        String outputDirectory = fileNames[ 0 ];
        String urlBase = null;
        // In a servlet deployment the servlet URL is the link base. Otherwise the ApplicationURL
        // system property is used, and the concatenation turns it into a String.
        if (application instanceof ServletApplication)
        {
            urlBase = ((ServletApplication) application).getServletURL();
        }
        else
        {
            urlBase = "" +
                application.getSystemProperty( "ApplicationURL" );
        }

        try
        {
            Report report = Report.createReport(
                reportDefinition, reportData, format,
                urlBase, parameters );

            // The footer is rebuilt so that the chart's default parameter description comes first,
            // followed by the output of any footer the report definition already has.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo( this ).format(
                application, parameterInfo );
            Block reportFooter = report.getReportFooter();
            if (reportFooter != null)
            {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }

            report.setReportFooter( parameterInfo );
            result.addFiles( report.generate( outputDirectory ));
        }
        catch ( ParseException ex )
        {
            // Each failure is logged and marks the result invalid with the exception message, and
            // the four handlers are identical.
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                null, ex.getMessage()) );
        }
        catch ( ApplicationException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                null, ex.getMessage()) );
        }
        catch ( IOException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                null, ex.getMessage()) );
        }
        catch ( BaseException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                null, ex.getMessage()));
        }

        // Returns true even when generation failed, so callers must check the result's validity
        // instead of this return value.
        return true;
    }


    /**
     * Builds the report lines from the begin, end and topProjectsOnly fields set by evaluate. Each
     * project's jobs are summed into one line, and with no bound set the stored job totals are
     * used instead of computed ones.
     */
    protected CollectionDocument fillReportDocuments
        (
            CollectionDocument projects,
            ResultTTT consolidatedTimes
        )
    {
        CollectionDocument result = new CollectionDocumentImpl(
            application);
        // A new line is created after each addDocument, so every project gets its own document and
        // later projects do not overwrite earlier rows.
        Document line = application.create( "Report_ProjectBilledTime" );

        for (int projectIndex = 0; projectIndex < projects.getDocumentCount();
            projectIndex++)
        {
            ComputationCache computationCache = projectile.getComputationCache();
            Document project = projects.getDocument( projectIndex );
            Project projectUtil = new Project( project );
            double estimatedTime = 0.0;
            double actualTime = 0.0;
            double assessableTime = 0.0;
            double billedTime = 0.0;
            double modifiedTime = 0.0;
            double actualCosts = 0.0;
            double billedCosts = 0.0;
            double confirmationTime = 0.0;
            // With topProjectsOnly true, the Project helper is asked for jobs under that setting,
            // matching the top-level reduction done in evaluate.
            CollectionDocument jobs =
                projectUtil.getJobs( topProjectsOnly, false );

            for (int jobIndex = 0; jobIndex < jobs.getDocumentCount();
                jobIndex++)
            {
                Document job = jobs.getDocument( jobIndex );
                Job jobUtil = new Job( job );

                // With neither bound set, the job's stored totals are summed directly. For
                // example, jobs with ActualTime 3 and 5 give 8 for the project.
                if (begin == null && end == null)
                {
                    estimatedTime += job.doubleValue( "EstimatedTime" );
                    actualTime += job.doubleValue( "ActualTime" );
                    billedTime += job.doubleValue( "BilledTime" );
                    assessableTime += job.doubleValue( "AssessableTime" );
                }
                else
                {

                    try
                    {
                        // A DatastoreException here is handed to the application, and that job
                        // adds nothing to the estimate.
                        double jobEstimatedTime =
                            jobUtil.getEstimatedWorkingTime( begin, end );
                        estimatedTime += jobEstimatedTime;
                    }
                    catch ( DatastoreException ex )
                    {
                        application.handleException( ex );
                    }
                    // The consolidated result is keyed by the job's "Job" string value. When it is
                    // missing, because one bound is null or the wait timed out, times come from
                    // the Job helper for the same range.
                    if (consolidatedTimes != null)
                    {
                        actualTime +=
                            consolidatedTimes.getTime( job.
                            stringValue( "Job" ));
                        assessableTime +=
                            consolidatedTimes.getAssessableTime( job.
                            stringValue( "Job" ));
                    }
                    else
                    {
                        actualTime +=
                            jobUtil.getWorkingTime( begin, true, end, true,
                            new Hashtable(), false );
                        assessableTime +=
                            jobUtil.getAssessableTime( begin, end );
                    }
                    // Billed time always goes through invoice lines here, since the stored
                    // BilledTime field covers no date range.
                    double jobBilledTime = getBilledTimeJob( job, begin, end );
                    billedTime += jobBilledTime;
                }
                // ModifiedTime is added for every job that has a non-null value, whether or not a
                // date range is set.
                if (job.hasValue( "ModifiedTime" ) && !job.getValue(
                    "ModifiedTime" ).isNull())
                {
                    modifiedTime += job.doubleValue( "ModifiedTime" );
                }

                // Called even when both bounds are null, so the Job helper decides how an open
                // range is treated.
                double jobConfirmationTime =
                    jobUtil.getConfirmationTime( begin, end );
                confirmationTime += jobConfirmationTime;
            }

            try
            {
                // Tracked cost follows the same topProjectsOnly and range settings as the jobs. On
                // a DatastoreException, actualCosts stays 0.0 for this project.
                Cost trackedCost = projectUtil.getTrackedCost(
                    topProjectsOnly, true, begin, end, computationCache,
                    new Hashtable() );
                actualCosts = trackedCost.getInternalActual().doubleValue();
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
            billedCosts = getBilledCosts( project, begin, end );
            // The display name is rendered with false as the argument, and it becomes the row
            // label.
            line.setValue( "Project", new Value( project.getDisplayName( false )));
            line.setValue( "EstimatedTime[h]", new Value( estimatedTime ));
            line.setValue( "ActualTime[h]", new Value( actualTime ));
            line.setValue( "AssessableTime", new Value( assessableTime ));
            line.setValue( "BilledTime", new Value( billedTime ));
            // The field is written only when the report line has ModifiedTime. The report template
            // has it only when the Job template does.
            if ( line.hasValue( "ModifiedTime" ))
            {
                line.setValue( "ModifiedTime", new Value( modifiedTime ));
            }
            // DeltaTime is billed minus assessable time. For example, billed 10 and assessable 8
            // give 2, and a negative value means less was billed than was assessable.
            line.setValue( "DeltaTime", new Value( billedTime-assessableTime ));
            line.setValue( "ActualCost", new Value( actualCosts ));
            line.setValue( "BilledCost", new Value( billedCosts ));
            line.setValue( "ConfirmationTime", new Value( confirmationTime ));
            result.addDocument( line );
            line = application.create( "Report_ProjectBilledTime" );
        }

        return result;
    }


    /**
     * Sums the Hours of billed invoice lines whose Source is this job. An invoice counts when its
     * period, or else its invoice date, falls within the bounds, and any open bound is treated as
     * unlimited.
     */
    public double getBilledTimeJob( Document job, DateTime begin, DateTime end )
    {
        double billedTime = 0.0;
        Query query = new Query();
        // Access control is off for the query and for the invoice loads below, so the total
        // includes invoices the current user could not open.
        query.setAccessControl( false );
        query.setDocumentType( "InvoiceLine" );
        query.addQueryExpression( new QueryExpression( "Source",
            (byte) 0, new Value( new DocumentLink(job))));
        // Joins each line to its InvoiceHeader so that only lines on invoices with status BILLED
        // are returned.
        query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ));
        query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=",
            new Value(InvoiceStatus.BILLED.toString())));
        CollectionDocument jobLines = application.performQuery( query );

        for ( int lineIndex = 0; lineIndex < jobLines.getDocumentCount();
            lineIndex++)
        {
            Document lineDoc = jobLines.getDocument( lineIndex );
            Document invoice = null;
            double hours = 0.0;
            // A line without Hours adds 0 but is still processed.
            if (!lineDoc.getValue( "Hours" ).isNull())
            {
                hours = lineDoc.doubleValue( "Hours" );
            }
            try
            {
                if (!lineDoc.getValue( "Invoice" ).isNull())
                {
                    DocumentLink invoiceLink =
                        lineDoc.documentLinkValue( "Invoice" );
                    invoiceLink.setAccessControl( false );
                    invoice = application.getDocument( invoiceLink );
                }
            }
            catch ( AccessException ex )
            {
              // ignore
            }
            catch ( DatastoreException ex )
            {
                application.handleException( ex );
            }
            if (invoice != null)
            {

                // With no bounds, every line on a billed invoice counts, whatever its dates.
                if (begin == null && end == null)
                {
                    billedTime += hours;
                }
                else
                {
                    // When the invoice has a full period, the period is tested. Otherwise the
                    // single InvoiceDate is tested, and an invoice with neither adds nothing.
                    if (!invoice.getValue( "DateBegin" ).isNull() &&
                        !invoice.getValue( "DateEnd" ).isNull())
                    {
                        DateTime invoiceBegin = invoice.dateValue( "DateBegin" );
                        DateTime invoiceEnd = invoice.dateValue( "DateEnd" );

                        // For begin not after end, the three tests together accept any period that
                        // overlaps begin..end inclusively: one spanning begin, one spanning end,
                        // or one lying inside. For example, with a range of days 10 to 20, a
                        // period of days 1 to 15 passes the first test and days 12 to 18 pass the
                        // third.
                        if (begin != null && end != null)
                        {
                            if (invoiceEnd.compareTo( begin ) >= 0 &&
                                invoiceBegin.compareTo( begin ) <= 0)
                            {
                                billedTime += hours;
                            }
                            else
                            {
                                if ( invoiceEnd.compareTo( end ) >= 0 &&
                                     invoiceBegin.compareTo( end ) <= 0 )
                                {
                                    billedTime += hours;
                                }
                                else
                                {
                                    if ( invoiceEnd.compareTo( end ) <= 0 &&
                                         invoiceBegin.compareTo( begin ) >= 0 )
                                    {
                                        billedTime += hours;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With only begin set, any period ending on or after begin counts.
                            // With only end set, any period starting on or before end counts.
                            if (begin != null)
                            {
                                if (invoiceEnd.compareTo( begin ) >= 0)
                                {
                                    billedTime += hours;
                                }
                            }
                            else
                            {
                                if (end != null)
                                {
                                    if ( invoiceBegin.compareTo( end ) <= 0 )
                                    {
                                        billedTime += hours;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        DateTime invoiceDate = null;
                        if (!invoice.getValue( "InvoiceDate" ).isNull())
                        {
                            invoiceDate = invoice.dateValue( "InvoiceDate" );
                            // Here the invoice date must lie inside the range, and both ends are
                            // inclusive.
                            if (begin != null && end != null )
                            {
                                if ( begin.compareTo( invoiceDate ) <= 0 &&
                                     invoiceDate.compareTo( end ) <= 0 )
                                {
                                    billedTime += hours;
                                }
                            }
                            else
                            {
                                // With only one bound set, the invoice date only has to be on the
                                // correct side of that bound.
                                if (begin != null)
                                {
                                    if (begin.compareTo( invoiceDate ) <= 0)
                                    {
                                        billedTime += hours;
                                    }
                                }
                                else
                                {
                                    if (end != null)
                                    {
                                        if ( invoiceDate.compareTo( end ) <= 0 )
                                        {
                                            billedTime += hours;
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return billedTime;
    }


    /**
     * Selects all invoices with InvoiceStatus BILLED and with the billables
     * belongs to the Project project
     */
    protected double getBilledCosts(Document project, DateTime begin, DateTime end)
    {
        double billedCosts = 0.0;
        CollectionDocument billedInvoices = new CollectionDocumentImpl(application);
        // The date limit comes from InvoiceHeader for the given bounds. When it yields null, no
        // date condition is added and all billed invoices count.
        QueryExpression dateExpression  =
            InvoiceHeader.dateLimitExpressionInvoice( begin, end );

        // Without the top-project option, invoices are queried directly by their Project link.
        // With it, the Project helper collects the invoices using the same status and date
        // conditions.
        if (!topProjectsOnly)
        {
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "InvoiceHeader" );
            query.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));
            query.add( Query.exp(
                "InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
            // These special properties name the fields the SQL layer has to load, and InvoiceTotal
            // is among them because the loop below reads it.
            query.setSpecialProperty("SQL_FieldRequired_1", new Value("Invoice"));
            query.setSpecialProperty("SQL_FieldRequired_2", new Value("InvoiceStatus"));
            query.setSpecialProperty("SQL_FieldRequired_3", new Value("InvoiceTotal"));
            
            if (dateExpression != null)
            {
                query.add( dateExpression );
            }
            billedInvoices = application.performQuery( query );
        }
        else
        {
            Project projectUtil = new Project( project );
            Vector<QueryExpression> queryExpressions =
                new Vector<QueryExpression>();
            // Holds the BILLED status condition for the Project helper. The date limit is added to
            // the same list when present.
            QueryExpression queryExpression1 = new QueryExpression( "InvoiceStatus",
                (byte) 0, new Value( InvoiceStatus.BILLED.toString()));
            queryExpressions.addElement( queryExpression1 );
            if (dateExpression != null)
            {
                queryExpressions.add( dateExpression );
            }
            Vector queryProjectExpressions = new Vector();
            // The project-expression list passed here is empty, so only the invoice conditions
            // restrict the result.
            billedInvoices = projectUtil.getActualOfType( true, true,
                "InvoiceHeader", queryProjectExpressions,
                queryExpressions );
        }

        for (int invoiceIndex = 0; invoiceIndex < billedInvoices.getDocumentCount();
            invoiceIndex ++)
        {
            Document invoice = billedInvoices.getDocument( invoiceIndex );

            // An invoice without a total adds nothing. For example, totals of 100.0 and 250.5 with
            // one null total give 350.5.
            if (!invoice.getValue( "InvoiceTotal" ).isNull())
            {
                billedCosts += invoice.doubleValue( "InvoiceTotal" );
            }
        }

        return billedCosts;
    }


    @Override
    public void registerChart()
    {
        // Registers this class under the AssessmentChart group with the key
        // PerformProjectBilledTime.
        ChartRegistry.registerChart( "AssessmentChart", "PerformProjectBilledTime", this.getClass() );
    }


    public byte getType()
    {
        return 2;
    }


    @Override
    public DocumentTemplate[] createReportSamples()
    {
        // The only sample is the Report_ProjectBilledTime template created by createTemplate.
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
        samples[ 0 ] = application.getTemplate( "Report_ProjectBilledTime" );

        return samples;
    }


    @Override
    public boolean isDesigneableReport()
    {
        // Returns true, which marks this chart's report as one that can be designed, and that is
        // why createReportSamples supplies a template.
        return true;
    }
}
