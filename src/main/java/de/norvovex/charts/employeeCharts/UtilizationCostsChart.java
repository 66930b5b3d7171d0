package de.norvovex.charts.employeeCharts;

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
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class UtilizationCostsChart extends AbstractReportBasedChart
{

    /**
     * The one name used for the line document type, its registered template and the report
     * template.
     */
    private static final String chartDocumentType = "UtilizationCostsChart";

    /**
     * Set by evaluate only when the matching parameter is non-null, and read by getEmployees and
     * fillLine as the report period.
     */
    private DateTime chartBegin;
    private DateTime chartEnd;

    /**
     * Job key string to top project Document, filled by evaluate; the first top project stored for
     * a key is kept.
     */
    protected Hashtable projectForJob = new Hashtable();
    /**
     * Employee DocumentLink to a CollectionDocument of the jobs that carry that employee and have
     * time tracked in the period. fillLine looks employees up here by a link built from their
     * document.
     */
    protected Hashtable jobsForEmployee = new Hashtable();

    /**
     * Does no setup and does not call createTemplate.
     */
    public UtilizationCostsChart()
    {
    }

    /**
     * Registers this chart under its document type and makes sure the line template exists before
     * any evaluation.
     */
    public UtilizationCostsChart( Application application )
    {
        super( application, UtilizationCostsChart.chartDocumentType );
        createTemplate();
    }

    /**
     * Always returns true; failures during report generation are reported only through
     * result.setValid(false) and an error message.
     */
    public boolean evaluate( Document parameters, ChartResult result )
    {
        if ( !parameters.getValue( "Start" ).isNull() )
        {
            chartBegin = parameters.dateValue( "Start" );
        }
        if ( !parameters.getValue( "End" ).isNull() )
        {
            chartEnd = parameters.dateValue( "End" );
            chartEnd.setMidnight( true );
        }

        // employees passes through getEmployees' date filter, which needs chartBegin and chartEnd,
        // so the two date reads above must come first.
        CollectionDocument units
            = CostCenterChart.getUnits( application, parameters );
        CollectionDocument employees
            = getEmployees( application, parameters, units, false );

        // Only the links of Inputdata entries of type Employee are kept here, without loading
        // them. fillReportDocuments uses them to find further units.
        CollectionDocument selectedEmployees
            = new CollectionDocumentImpl( application, "" );
        ValueList parameterDocs = parameters.collectionValue( "Inputdata" );
        for ( int i = 0; i < parameterDocs.size(); i++ )
        {
            DocumentLink link = parameterDocs.get( i ).documentLinkValue();
            if ( link.getType().equals( "Employee" ) )
            { //employee selected
                selectedEmployees.addDocumentLink( link );
            }

        }
        // The query is limited by the period and a positive time, so jobs from every employee's
        // trackings in the period are collected here.
        CollectionDocument timeTrackings
            = getTimeTrackings( application, parameters, employees );
        CollectionDocument jobs = new CollectionDocumentImpl( application );
        if ( timeTrackings != null )
        {
            // collect jobs
            for ( int ttID = 0; ttID < timeTrackings.getDocumentCount(); ttID++ )
            {
                Document timeTracking = timeTrackings.getDocument( ttID );
                Document job = null;
                // Each tracking is resolved to its job. A job with no Employee value still goes
                // into jobs for the project lookup, but it is not indexed under any employee.
                TimeTracking ttUtil = new TimeTracking( timeTracking );
                job = ttUtil.getJob();
                if ( job != null )
                {
                    DocumentLink employeeLink = null;
                    if ( !job.getValue( "Employee" ).isNull() )
                    {
                        employeeLink = job.documentLinkValue( "Employee" );
                    }
                    if ( employeeLink != null )
                    {
                        // The first job for an employee creates that employee's collection; later
                        // jobs are added to the same collection, so one job can be added once per
                        // tracking.
                        if ( !jobsForEmployee.containsKey( employeeLink ) )
                        {
                            CollectionDocument jobsColl
                                = new CollectionDocumentImpl( application );
                            jobsColl.addDocument( job, (byte) 1 );
                            jobsForEmployee.put( employeeLink, jobsColl );
                        }
                        else
                        {
                            CollectionDocument jobsColl
                                = (CollectionDocument)jobsForEmployee.get( employeeLink );
                            jobsColl.addDocument( job, (byte) 1 );
                            jobsForEmployee.put( employeeLink, jobsColl );
                        }
                    }
                    jobs.addDocument( job, (byte) 1 );
                }
            }  
        }
        if ( jobs != null )
        {
            // collect projects
            for ( int jobID = 0; jobID < jobs.getDocumentCount(); jobID++ )
            {
                Document job = jobs.getDocument( jobID );
                String jobKey = job.stringValue( "Job" );
                // Jobs without a Project link get no entry in projectForJob, so fillLine adds no
                // project amount for them.
                if ( !job.getValue( "Project" ).isNull() )
                {
                    try
                    {
                        // The stored value is the top project, not the job's own project. Category
                        // and commission type are therefore read from the root of the project
                        // tree.
                        Document project = application.getDocument( job.documentLinkValue( "Project" ) );
                        Project projectUtil = new Project( project );
                        Document topProject = projectUtil.getTopProject( false );
                        if ( !projectForJob.containsKey( jobKey ) )
                        {
                            projectForJob.put( jobKey, topProject );
                        }
                    }
                    catch ( AccessException ex )
                    {
                    }
                    catch ( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }
                }
            }
        }
        ReportDefinition reportDefinition
            = getReportDefinition( getTemplateName(), parameters );

        // The linked selectedEmployees, not the loaded employees, decide which extra units are
        // added to the report.
        CollectionDocument reportData
            = fillReportDocuments( units, selectedEmployees,
            chartBegin, chartEnd );
        // The report template comes from the first line. If that line has none, a chart template
        // is built from it; with no lines, the definition keeps its own template.
        if ( reportData.getDocumentCount() > 0 )
        {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if ( template == null )
            {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
        }

        byte format
            = Report.outputFormat( parameters.stringValue( "Display" ) );

        // Files are written to the first directory returned.
        String[] fileNames
            = application.getDownloadableDirectories( "./charts", "$charts", true );
        String outputDirectory = fileNames[0];

        String urlBase = null;

        if ( application instanceof ServletApplication )
        {
            urlBase = ( ( ServletApplication ) application ).getServletURL();
        }
        else
        {
            // Outside a servlet the base URL comes from the ApplicationURL property. String
            // concatenation turns a missing property into the text "null".
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );

        }

        try
        {
            Report report = Report.createReport( reportDefinition,
                reportData, format, urlBase, parameters );
            // The footer is rebuilt: the default parameter info is written first, then the
            // evaluated content of any existing footer is appended, and the combined stream
            // becomes the footer.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo( this ).format( application,
                parameterInfo );
            Block reportFooter = report.getReportFooter();
            if ( reportFooter != null )
            {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }
            report.setReportFooter( parameterInfo );
            result.addFiles( report.generate( outputDirectory ) );
        }
        catch ( ParseException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }
        catch ( ApplicationException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }
        catch ( IOException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

        }
        catch ( BaseException ex )
        {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
        }

        return true;
    }

    /**
     * Builds and stores the line template only when none is registered under the chart type yet,
     * so repeated construction does not add it again.
     */
    public void createTemplate()
    {
        if ( application.getTemplate( UtilizationCostsChart.chartDocumentType ) == null )
        {
            try
            {
                DocumentHelper dh = new DocumentHelper();

                dh.put( "DocumentType=" + chartDocumentType );

                dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK" +
                    " Descriptive=0" );
                // Employee is the only key field; every other field is a value column of one
                // report line.
                dh.put( "FieldName=Employee IsKey=1 Type=DOCUMENT_LINK" +
                    " Descriptive=0" );
                dh.put( "FieldName=HourlyPriceInternal IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=TargetHours IsKey=0 Type=FLOAT" +
                    " SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=BillingCosts IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=PProjectsAmount IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=IProjectsAmount IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=VProjectsAmount IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=AllProjectsAmount IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=ProfitMarginTotal IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );
                dh.put( "FieldName=ProfitMarginPerc IsKey=0 Type=FLOAT" +
                    " SubType=MONEY Descriptive=0" );

                // The built template is passed through createChartTemplate before being added, so
                // the stored template is the chart form, not the raw helper document.
                Document template = dh.getDocument( application );
                application.getCurrentDatastore().getTemplateContainer().add(
                    createChartTemplate( template ) );
            }
            catch ( DuplicateValueException ex )
            {
                application.log( ex );
            }
        }
    }

    /**
     * Returns a CollectionDocument of report lines, one for every employee
     * of the top units (and their sub units) that are given or that the given
     * employees belong to. Each employee is listed only once.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument units,
        CollectionDocument employees,
        DateTime chartBegin, DateTime chartEnd )
    {
        // One computation cache is shared by every fillLine call of this run, for the salary and
        // external price lookups.
        CollectionDocument result = new CollectionDocumentImpl( application );
        ComputationCache recalculateCache = projectile.getComputationCache();

        if ( employees != null )
        {
            // find all units that are associated with the employees
            // that were entered into the "Inputdata" field of the chart
            // parameters                                
            for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ )
            {
                // A null units collection is replaced only when at least one employee is given;
                // otherwise it stays null and the report comes back empty.
                if ( units == null )
                {
                    units = new CollectionDocumentImpl( application );
                }

                Document empDoc = employees.getDocument( empIndex );
                ValueList employeeUnits = empDoc.collectionValue( "Unit" );
                for ( int unitIndex = 0; unitIndex < employeeUnits.size(); unitIndex++ )
                {
                    Document unitDoc = null;
                    DocumentLink link
                        = employeeUnits.get( unitIndex ).documentLinkValue();
                    // Access control is turned off on the link, so an employee's units are loaded
                    // even where the user could not open them directly.
                    link.setAccessControl( false );
                    try
                    {
                        unitDoc = application.getDocument( link );
                    }
                    catch ( DatastoreException ex )
                    {
                        application.log( ex );
                    }
                    catch ( AccessException ex )
                    {
                    }
                    // one possible reason for the unitDoc to remain "null"
                    // is an AccessException

                    if ( unitDoc != null )
                    {
                        // Units are added to the caller's units collection itself, the one
                        // evaluate got from CostCenterChart.
                        units.addDocument( unitDoc, (byte) 1 );
                    }

                }
            }
        }

        // Caches the total tracked plus remaining hours per fixed-price project key for all lines
        // of this run, so each project's jobs are summed once.
        Map projectTimesMap = new HashMap();

        if ( units != null )
        { // without any units, nothing will end up in the report
            CollectionDocument topUnits = Unit.getTopUnits( units, application );
            // The set is shared across all top units and their sub units. An employee who appears
            // in several units gets a line only in the first unit visited.
            Set employeeSet = new HashSet();
            for ( int topUnitIndex = 0;
                    topUnitIndex < topUnits.getDocumentCount(); topUnitIndex++ )
            {
                Document unit = topUnits.getDocument( topUnitIndex );
                DocumentLink unitLink = topUnits.getDocumentLink( topUnitIndex );
                Unit unitUtil = new Unit( unit );
                CollectionDocument unitMembers
                    = unitUtil.getMembers( false, false );
                // The line counter restarts per unit and grows only when a line is produced.
                // fillLine writes the Unit column only for index 0, so each unit name shows once
                // above its first line.
                int lineIndex = 0;
                for ( int index = 0; index < unitMembers.getDocumentCount(); index++ )
                {
                    Document employeeDoc = unitMembers.getDocument( index );
                    Document lineDocument
                        = fillLine( employeeDoc, lineIndex, unitLink, employeeSet,
                        recalculateCache, projectTimesMap );
                    if ( lineDocument != null )
                    {
                        result.addDocument( lineDocument );
                        lineIndex++;
                    }
                }
                CollectionDocument subUnits = unitUtil.getSubUnits( true );
                // Sub units are visited from the last one returned by getSubUnits(true) back to
                // the first.
                for ( int subUnitIndex = subUnits.getDocumentCount() - 1;
                        subUnitIndex >= 0; subUnitIndex = subUnitIndex - 1 )
                {
                    Document subUnit = subUnits.getDocument( subUnitIndex );
                    DocumentLink subUnitLink = subUnits.getDocumentLink( subUnitIndex );
                    Unit subUnitUtil = new Unit( subUnit );
                    CollectionDocument subUnitMembers
                        = subUnitUtil.getMembers( false, false );
                    int subLineIndex = 0;
                    for ( int index = 0; index < subUnitMembers.getDocumentCount(); index++ )
                    {
                        Document employeeDoc = subUnitMembers.getDocument( index );
                        Document lineDocument
                            = fillLine( employeeDoc, subLineIndex, subUnitLink, employeeSet,
                            recalculateCache, projectTimesMap );
                        if ( lineDocument != null )
                        {
                            result.addDocument( lineDocument );
                            subLineIndex++;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for an employee already seen, one rejected by checkEmployeeDates, or one with
     * zero target hours; otherwise it returns a new filled line document.
     */
    private Document fillLine( Document employeeDoc, int index, DocumentLink unitLink,
        Set employeeSet, ComputationCache recalculateCache, Map projectTimesMap )
    {
        DocumentLink employeeLink = new DocumentLink( employeeDoc );
        Employee employeeUtil = new Employee( employeeDoc );
        String employeeKey = employeeDoc.stringValue( "Employee" );
        // The employee key is recorded before the date check, so an employee rejected here is not
        // tried again in a later unit either.
        if ( employeeSet.contains( employeeKey ) )
        {
            return null; // person was found already earlier in list, skip.                                              
        }
        employeeSet.add( employeeKey );

        if ( !Employee.checkEmployeeDates( employeeDoc, chartBegin, chartEnd ) )
        {
            return null;
        }

        double workingTime = 0.0;
        double internalPrice = 0.0;

        double pProjectsAmount = 0.0;
        double iProjectsAmount = 0.0;
        double vProjectsAmount = 0.0;

        /* The planned period is the chart period; for employees without
         * contracts it is limited by the hire and leaving dates.
         */
        DateTime plannedTimeBegin
            = new DateTime( chartBegin );
        DateTime plannedTimeEnd
            = new DateTime( chartEnd );

        ValueList contracts = employeeDoc.collectionValue( "Contracts" );
        // Hire and leaving dates narrow the period only for employees without contracts. Example:
        // with a period from January 1 to December 31, hired March 1 and left September 30, the
        // planned period becomes March 1 to September 30.
        if ( contracts.size() < 1 )
        {
            DateTime entryDate = null;
            if ( !employeeDoc.getValue( "DateHired" ).isNull() )
            {
                entryDate = employeeDoc.dateTimeValue( "DateHired" );
                if ( plannedTimeBegin.compare( entryDate ) < 0 )
                { // if hired after plannedTimeBegin                                    
                    plannedTimeBegin = new DateTime( entryDate );
                }
            }
            DateTime leavingDate = null;
            if ( !employeeDoc.getValue( "Extradate" ).isNull() )
            {
                leavingDate = employeeDoc.dateTimeValue( "Extradate" );
                if ( leavingDate.compare( plannedTimeEnd ) < 0 )
                { // if date left before plannedTimeEnd                                    
                    plannedTimeEnd = new DateTime( leavingDate );
                }
            }
        }
        try
        {
            // If this lookup fails, workingTime stays 0 and no line is produced for the employee.
            workingTime = employeeUtil.getEstimatedWorkingTime(
                plannedTimeBegin, plannedTimeEnd, null );
        }
        catch ( DatastoreException ex )
        {
            application.log( ex );
        }

        DateTime today = application.now();
        today.setMidnight( false );

        CollectionDocument employeeJobs = new CollectionDocumentImpl( application );

        // An employee with no tracked jobs keeps the empty collection, so all project amounts stay
        // 0 but a line is still produced when target hours are non-zero.
        if ( jobsForEmployee.containsKey( employeeLink ) )
        {
            employeeJobs
                = ( CollectionDocument ) jobsForEmployee.get( employeeLink );
        }
        for ( int jobID = 0; jobID < employeeJobs.getDocumentCount(); jobID++ )
        {
            Document job = employeeJobs.getDocument( jobID );
            Job jobUtil = new Job( job );
            Document topProject = null;

            double actualTime = 0.0;
            // This is already the time for a given employee.                
            actualTime = jobUtil.getWorkingTime( chartBegin, true,
                chartEnd, true, new Hashtable(), false );

            try
            {
                // internalPrice is replaced for every job. After the loop it holds the value from
                // the last job, which the line uses for HourlyPriceInternal and BillingCosts; it
                // is 0 when the employee has no jobs.
                internalPrice
                    = JobPricing.getHourlySalary( application, job, new DateTime(), recalculateCache, false ).doubleValue();
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
            }

            double externalPrice = 0.0;
            try
            {
                externalPrice = jobUtil.getHourlyPriceExternal( recalculateCache );
            }
            catch ( DatastoreException ex )
            {
                application.log( ex );
            }
            double remainingHours = 0.0;
            // Remaining hours describe the whole job and are not limited to the chart period.
            remainingHours = getRemainingHours( job );

            if ( job != null )
            {
                String jobKey = job.stringValue( "Job" );
                if ( projectForJob.containsKey( jobKey ) )
                {
                    topProject = ( Document ) projectForJob.get( jobKey );
                }
            }

            String projectCategory = null;
            String projectKey = "";
            
            // Only jobs whose top project has a Category5 value add to an amount; other jobs are
            // read but add nothing.
            if ( topProject != null && !topProject.getValue( "Category5" ).isNull() )
            {
                projectKey = topProject.stringValue( "Project" );
                projectCategory = topProject.stringValue( "Category5" );
                // When TypeCommision is empty, "Aufwand" is assumed, which leads to pricing by
                // external hourly rate.
                String typeCommission = "Aufwand";
                if ( !topProject.getValue( "TypeCommision" ).isNull() )
                {
                    typeCommission = topProject.stringValue( "TypeCommision" );
                }

                if ( projectCategory.equals( "P" ) )
                {
                    if ( typeCommission.equals( "Aufwand" ) )
                    {
                        // Example: 10 tracked hours at an external price of 90 add 900.
                        pProjectsAmount += actualTime * externalPrice;
                    }
                    else
                    {
                        // For other commission types the budget is spread evenly over every hour
                        // tracked and still open on the top project's jobs. Example: budget 50000
                        // over 300 tracked and 200 remaining hours gives 100 per hour, so 10 hours
                        // add 1000.
                        double projectFixedPrice = topProject.doubleValue( "Budget" );
                        double allTrackedAndRest = 0;
                        if ( projectTimesMap.containsKey( projectKey ) )
                        {
                            allTrackedAndRest = ((Double)projectTimesMap.get( projectKey )).doubleValue();
                        }
                        else
                        {   // calculate times
                            double allTrackedTime = 0;
                            double allRestTime = 0;
                            ProjectDocument projectEntity = new ProjectDocument( topProject );
                            EntityList jobList = projectEntity.getJobs();
                            for ( int j = 0; j < jobList.size(); j++ )
                            {
                                JobDocument jobEntity = ( JobDocument ) jobList.getEntity( j );
                                allTrackedTime += jobEntity.getActualTime();
                                allRestTime += jobEntity.getDocument().doubleValue( "TimeToCompletion" );
                            }
                            allTrackedAndRest = allTrackedTime + allRestTime;
                            projectTimesMap.put( projectKey, new Double(allTrackedAndRest) );
                        }
                        double averagePrice = 0.0;
                        // A project with no tracked or remaining hours gets an average price of 0
                        // instead of a division by zero.
                        if ( allTrackedAndRest > 0 )
                        {
                            averagePrice = projectFixedPrice / allTrackedAndRest;
                        }
                        pProjectsAmount += actualTime * averagePrice;
                    }
                }
                else if ( projectCategory.equals( "I" ) )
                {
                    iProjectsAmount += ( actualTime + remainingHours ) * internalPrice;
                }
                else if ( projectCategory.equals( "V" ) )
                {
                    vProjectsAmount += ( actualTime + remainingHours ) * internalPrice;
                }
            }
        }
        Document lineDocument = null;
        // Zero target hours means no line at all, even if project amounts were found.
        if ( workingTime != 0 )
        {
            lineDocument = application.create( UtilizationCostsChart.chartDocumentType );
            if ( index == 0 )
            {
                lineDocument.setValue( "Unit", unitLink );
            }

            lineDocument.setValue( "Employee", employeeLink );
            lineDocument.setValue( "HourlyPriceInternal", internalPrice );
            lineDocument.setValue( "TargetHours", workingTime );

            // Example: 160 target hours × 40 internal price = 6400 billing costs.
            double billingCosts = workingTime * internalPrice;
            lineDocument.setValue( "BillingCosts", billingCosts );

            lineDocument.setValue( "PProjectsAmount",
                pProjectsAmount );
            lineDocument.setValue( "IProjectsAmount",
                iProjectsAmount );
            lineDocument.setValue( "VProjectsAmount",
                vProjectsAmount );
            double allProjectsAmount = pProjectsAmount + iProjectsAmount + vProjectsAmount;
            lineDocument.setValue( "AllProjectsAmount", allProjectsAmount );
            // Example: P 5000 + I 600 + V 0 = 5600; 5600 − 6400 gives a margin of −800.
            double profitMarginTotal = allProjectsAmount - billingCosts;
            lineDocument.setValue( "ProfitMarginTotal", profitMarginTotal );
            double profitMarginPerc = 0.0;
            // The percentage is taken against the P amount alone and stays 0 when there is none.
            // Example: a margin of 1000 on P 5000 gives 20.
            if ( pProjectsAmount != 0 )
            {
                profitMarginPerc = ( profitMarginTotal / pProjectsAmount ) * 100;
            }

            // Negative percentages are reported as 0, while ProfitMarginTotal keeps its negative
            // value.
            if ( profitMarginPerc < 0 )
            {
                profitMarginPerc = 0;
            }

            lineDocument.setValue( "ProfitMarginPerc", profitMarginPerc );

        }

        return lineDocument;
    }

    /**
     * Queries TimeTracking documents with a positive Time, with access control off and SQL_LoadAll
     * set. Date is bounded by Start and End only when these are set, so with neither set every
     * tracking with time is returned.
     */
    public static CollectionDocument getTimeTrackings( Application application,
        Document parameters, CollectionDocument inputEmployees )
    {
        Query q = new Query();
        q.setDocumentType( "TimeTracking" );
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        if ( parameters.dateTimeValue( "Start" ) != null )
        {
            q.add( "Date", ">=", parameters.getValue( "Start" ) );
        }
        if ( parameters.dateTimeValue( "End" ) != null )
        {
            q.add( "Date", "<=", parameters.getValue( "End" ) );
        }
        q.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );

        return application.perform( q );
    }

    /**
     * For State 0, returns estimated minus actual time for an open job and never less than 0.
     * Example: 40 estimated and 25 actual give 15; 40 and 55 give 0; a Closed job gives 0. For any
     * other State, it uses index 2 of the array that Job.getOverallStateAndTimeLeft stores under
     * the job link's string, or 0 if that entry is absent.
     */
    public static double getRemainingHours( Document job )
    {
        double remainingHours = 0.0;
        if ( job.doubleValue( "State" ) == 0.0 )
        {
            if ( job.getValue( "Closed" ).isNull() )
            {
                double totalEstimatedTime = job.doubleValue( "EstimatedTime" );
                double totalActualTime = job.doubleValue( "ActualTime" );
                remainingHours = totalEstimatedTime - totalActualTime;
                if ( remainingHours < 0 )
                {
                    remainingHours = 0;
                }
            }
        }
        else
        {
            Vector vector = new Vector();
            vector.addElement( job );
            Hashtable result = Job.getOverallStateAndTimeLeft( vector );
            String key = new DocumentLink( job ).toString();
            if ( result.containsKey( key ) )
            {
                Double[] array = ( Double[] ) result.get( key );
                if ( array[2] != null )
                {
                    remainingHours = array[2].doubleValue();
                }
            }
        }

        return remainingHours;
    }

    /**
     * Relies on chartBegin and chartEnd for its final date filter, so evaluate sets them before
     * calling it.
     */
    private CollectionDocument getEmployees( Application application,
        Document parameters,
        CollectionDocument units,
        boolean filterCostCenter )
    {
        CollectionDocument employees
            = new CollectionDocumentImpl( application, "" );
        ValueList parameterDocs = parameters.collectionValue( "Inputdata" );
        for ( int i = 0; i < parameterDocs.size(); i++ )
        {
            DocumentLink link = parameterDocs.get( i ).documentLinkValue();
            if ( link.getType().equals( "Employee" ) )
            { //employee selected                    
                try
                {
                    // Employees named in Inputdata are taken whatever their Status; an
                    // AccessException skips one silently, while a datastore error is logged.
                    employees.addDocument( application.getDocument( link ) );

                }
                catch ( DatastoreException ex )
                {
                    application.log( ex );
                }
                catch ( AccessException ex )
                {
                }
            }
        }

        if ( units != null )
        { // daraus leute
            for ( int unitID = 0; unitID < units.getDocumentCount(); unitID++ )
            {
                Document unit = units.getDocument( unitID );

                Unit unitUtil = new Unit( unit );
                // From the given units only members with Status "Fixed" are added, using the
                // (byte) 1 form of addDocument that is also used where the same document may be
                // added twice.
                CollectionDocument unitMembers
                    = unitUtil.getMembers( true, false );
                for ( int e = 0; e < unitMembers.getDocumentCount(); e++ )
                {
                    Document employeeDoc = unitMembers.getDocument( e );
                    if ( employeeDoc.stringValue( "Status" ).equals( "Fixed" ) )
                    {
                        employees.addDocument( employeeDoc, (byte) 1 );
                    }
                }
            }
        }
        CollectionDocument relevantEmployees = new CollectionDocumentImpl( application, "" );
        for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ )
        {

            Document employeeDoc = employees.getDocument( empIndex );

            // Only employees that pass Employee.checkEmployeeDates for the chart period are
            // returned.
            if ( Employee.checkEmployeeDates( employeeDoc, chartBegin, chartEnd ) )
            {
                relevantEmployees.addDocument( employeeDoc );
            }

        }
        return relevantEmployees;
    }

    @Override
    public void registerChart()
    {
        // Registers this class under the "EmployeeChart" group with the name
        // "PerformUtilizationCostsChart".
        ChartRegistry.registerChart( "EmployeeChart",
            "PerformUtilizationCostsChart",
            this.getClass() );
    }

    public String getTemplateName()
    {
        return UtilizationCostsChart.chartDocumentType;
    }

    public byte getType()
    {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples()
    {
        // The single sample is the template that createTemplate registers, or null if none was
        // registered.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( UtilizationCostsChart.chartDocumentType );
        return samples;
    }

    @Override
    public boolean isDesigneableReport()
    {
        return true;
    }
}
