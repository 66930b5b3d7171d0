/*
 * Builds a downloadable report that lists each selected employee's working time day by day, with
 * one WorkingTimeChart data set per report line. evaluate copies the request parameters into the
 * begin, end, includePreviousMonth and includeAllWorkingTimes fields, selects units and employees,
 * and may filter the employees by team membership and by joining and leaving dates. It then calls
 * fillReportDocuments to build the lines and generates the report into a download directory. A
 * footer table lists holiday and sickness days per employee, computed by calculateAbsentDays.
 * fillReportDocuments and calculateAbsentDays read begin and end from the fields, so they depend
 * on evaluate having set those first. The constructor stores the WorkingTimeChart template in the
 * datastore when none exists yet.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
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
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * WorkingTimeChart report. It is necessary to specify at least a Report
 * template for displaying the data sets read from the datastore.
 * The generated report is sent to a data processing obj for formatting
 * and returned as a download link.
 */

public class Report_WorkingTimeChart extends AbstractReportBasedChart {
    /**
     * Document type of the template that the constructor creates and of every line document that
     * fillReportDocuments creates; getTemplateName returns it.
     */
    private static final String chartDocumentType = "WorkingTimeChart";

    /**
     * the application object
     */
    private Application application;

    /**
     * start date of the measurement, used for filtering the data
     */
    private DateTime begin;

    /**
     * end date of measurement, used for filtering the data
     */
    private DateTime end;

    /**
     * also evaluate the month before the beginning of the measurement?
     */
    private boolean includePreviousMonth = false;

    /**
     * When true, the running month difference of each employee starts from the flexible time
     * balance computed up to the first evaluated day. evaluate then forces includePreviousMonth to
     * false.
     */
    private boolean includeAllWorkingTimes = false;

    /**
     * Read once in the constructor from the settings. When true, presence comes from the time
     * trackings of the employee's jobs, and WorkingTime documents supply only non-present entries.
     * When false, WorkingTime documents alone are used.
     */
    private boolean projectTimeIsWorkingTime = false;

    /**
     * Leaves application null and every flag at its default; no template is created and the
     * settings flag is not read.
     */
    public Report_WorkingTimeChart() {
    }

    /**
     * Constructor
     */
    public Report_WorkingTimeChart( Application app ) {
        // The name passed here identifies this chart to the base class; application is stored
        // right after because createTemplate below reads it.
        super( app, "Report_WorkingTimeChart" );
        application = app;

        // Taken from the settings at construction time, so a later change of this setting only
        // affects instances created afterwards.
        projectTimeIsWorkingTime =
            projectile.getSettings()
                      .getProjectTimeIsWorkingTime();

        // Must run after application is assigned, since it looks up and stores the template
        // through it.
        createTemplate();
    }

    /**
     * Generate the report.
     * @param parameters
     *            A Document containing Start, End (both dates),
     *            IncludePreviousMonth (Boolean), includeAllWorkingTimes
     *            (Boolean) and Display (String).
     * @param result
     *            The ChartResult object to which the result shall be added.
     * @return always true; errors are reported through the result.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        // Looked up from the application on every call; this local is what the filtering below and
        // the settings checks use.
        Projectile projectile =
            (Projectile) application.getComponentOfType( Projectile.class );

        // Stored in fields rather than locals because fillReportDocuments and calculateAbsentDays
        // read begin and end without receiving them as arguments.
        begin = parameters.dateValue( "Start" );
        end = parameters.dateValue( "End" );
        includePreviousMonth = parameters.booleanValue( "IncludePreviousMonth" );
        includeAllWorkingTimes = parameters.booleanValue( "includeAllWorkingTimes" );
        // With the full flexible time account as the starting balance, the month before is not
        // evaluated in addition. Otherwise its daily differences would also be added to the
        // balance that already covers the time up to the start month.
        if( includeAllWorkingTimes )
            includePreviousMonth = false;

        // Get a list of relevant units ------------------------------------------------------

        CollectionDocument units =
            CostCenterChart.getUnits( application, parameters );


        // Get the employees ------------------------------------------------------

        CollectionDocument employees = CostCenterChart.getEmployees( application,
            parameters, units, true );


        // Filter employees as requested by policy ------------------------------------------------------

        ValueList unitMembers = null;

        // All filtering below, including the joining and leaving date filter, runs only when this
        // customization exists. Without it, every employee returned by getEmployees is reported.
        Document chartConfig =
            projectile.getCustomization( "Chart_Occupation" );

        // Inside this block unitMembers stays null unless the team restriction applies and a user
        // is logged in. A null unitMembers disables the membership check in the loop.
        if ( chartConfig != null ) {

            // Should unit members be restricted to the ones
            // the user is responsible for?
            // ------------------------------------------------------

            if ( chartConfig.hasValue( "AccessTeamMembers" ) &&
                chartConfig.booleanValue( "AccessTeamMembers" ) ) {

                // With no current user the restriction is skipped and unitMembers stays null, so
                // no employee is discarded for team reasons.
                Document user = projectile.getUser();

                if ( user != null ) {

                    // Get units the current user is responsible for

                    Query query = new Query();
                    // Access control is switched off so that every unit naming the user as manager
                    // is found, whether or not the user may read that unit.
                    query.setDocumentType( "Unit" );
                    query.setAccessControl( false );

                    // user is in the "UnitManagers" list of the unit
                    query.add( "UnitManagers", "contains",
                        new Value( new DocumentLink( user ) ) );
                    CollectionDocument empUnits =
                        application.performQuery( query );

                    // Starts empty. If the user manages no unit, the list stays empty and every
                    // employee with an access level below 2 is discarded below.
                    unitMembers = new ValueListImpl( application );

                    for ( int unitIndex = 0; unitIndex < empUnits.getDocumentCount(); unitIndex++ ) {

                        ValueList members = empUnits.getDocument( unitIndex )
                                                    .collectionValue( "UnitMembers" );
                        // Members of all managed units are merged into one list; an employee in
                        // several of these units may be added more than once, which does not
                        // affect the contains check below.
                        unitMembers.add( members, false, (byte) 1 );
                    }
                }
            }

            CollectionDocument filteredEmployees =
                new CollectionDocumentImpl( application );

            // Loop over all employees
            // ------------------------------------------------------

            for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
                // Each employee is checked against both filters independently; discardEmployee
                // collects the outcome so that failing either filter removes the employee.
                Document employee = employees.getDocument( employeeIndex );
                boolean discardEmployee = false;

                // if there exists a list of team members, employee
                // must be in it
                // ------------------------------------------------------

                if ( unitMembers != null &&
                    employee.getAccess() < 2 ) {
                    // Only employees whose access level is below 2 are checked against the team
                    // list; those at 2 or above are kept regardless of unit membership.
                    if ( !unitMembers.contains( new Value(
                            new DocumentLink( employee ) ) ) ) {
                        discardEmployee = true;
                    }
                }

                // filter by joining and leaving date
                // ------------------------------------------------------

                if ( projectile.getSettings()
                               .getFilterJoiningLeavingDate() ) {
                    // The check uses the report's begin and end, so an employee who joined after
                    // end or left before begin is dropped when this setting is on.
                    if ( !Employee.checkEmployeeDates( employee, begin, end ) ) {
                        discardEmployee = true;
                    }
                }

                if ( !discardEmployee ) {
                    // The kept employees stay in their original order, which is also the order of
                    // their blocks in the report and of the rows in the footer table.
                    filteredEmployees.addDocument( employee, (byte) 1 );
                }
            }

            // The filtered collection replaces the original, so fillReportDocuments and the footer
            // loop both see only the kept employees.
            employees = new CollectionDocumentImpl( filteredEmployees );
        }

        // fill the data sets of the report
        CollectionDocument reportData = fillReportDocuments( employees );

        // create report
        // a share of the data should be evaluated by the report (this is default)
        ReportDefinition reportDefinition =
            getReportDefinition( getTemplateName(), parameters );

        // With no lines the report definition keeps whatever template getReportDefinition gave it;
        // otherwise the template is taken from the first line, as all lines share one type.
        if ( reportData.getDocumentCount() > 0 ) {

            // Add template to report
            Document line = reportData.getDocument( 0 );

            // Access template of the data set to avoid create the
            // template in DataProcessObject again
            DocumentTemplate template = line.getTemplate();

            // A line without a template gets a chart template built from the line itself.
            if ( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
        }

        // DEFAULT is used when Display is null, when it names the CHART format, or when its name
        // cannot be resolved and forName throws ClassNotFoundException, which is logged.
        OutputFormat format = OutputFormat.DEFAULT;
        try {
            // define format
            if ( !parameters.getValue( "Display" ).isNull() ) {
                format =
                    OutputFormat.forName( parameters.stringValue( "Display" ) );

                // there is no CHART format for reports, we choose the default format instead
                if ( format == OutputFormat.CHART ) {
                    // The report output has no chart rendering, so a chart request falls back to
                    // the default format instead of failing.
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch (ClassNotFoundException ex1) {
            application.log(ex1);
            format = OutputFormat.DEFAULT;
        }

        // Only the first returned directory is used as the output directory for the generated
        // files.
        String[] fileNames =
            application.getDownloadableDirectories( "./charts",
                "$charts", true );

        String outputDirectory = fileNames[0];

        // URL based on the servlet, if servlet application
        String urlBase = null;

        // A servlet application supplies its own URL. Otherwise the ApplicationURL system property
        // is used, turned into a string by the concatenation with the empty string.
        if ( application instanceof ServletApplication ) {
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase =
                "" + application.getSystemProperty( "ApplicationURL" );
        }

        try {
            // Any ParseException, ApplicationException, IOException or BaseException from here to
            // the end of the block is caught below, logged, and marks the result as invalid.
            Report report =
                Report.createReport( reportDefinition,
                    reportData, format, urlBase, parameters );

            // Add the parameter information as a footer in the
            // generated report
            // ------------------------------------------------------

            TokenStream paramaterInfo = new TokenStream();

            // Declared outside the loop but reassigned for each employee, so a row never carries
            // over values from the previous employee.
            double holidays = 0;
            double sicknesses = 0;

            // The table has three columns and cells fill it row by row: a row of three blanks, a
            // header row, one row of name, holidays and sickness days per employee, and a trailing
            // blank row.
            Table daysTable = new Table( 3 );

            // add header
            paramaterInfo.write( daysTable );
            paramaterInfo.write( new SimpleCell( " " ) );
            paramaterInfo.write( new SimpleCell( " " ) );
            paramaterInfo.write( new SimpleCell( " " ) );
            paramaterInfo.write( new SimpleCell( application.getCaption( "Chart",
                "Employee" ) ) );
            paramaterInfo.write( new SimpleCell( application.getCaption( "Chart",
                "Holydays" ) ) );
            paramaterInfo.write( new SimpleCell( application.getCaption( "Chart",
                "Sickness Days" ) ) );

            // add a line for every employee
            for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
                Document employeeDoc = employees.getDocument( employeeIndex );

                // Counts days from 1 January of the year of begin up to end, so the footer shows
                // year-to-date figures even when the report covers a shorter period.
                holidays =
                    calculateAbsentDays(
                        WorkingTimeType.HOLIDAY.toString(), employeeDoc, begin );
                sicknesses =
                    calculateAbsentDays(
                        WorkingTimeType.SICKNESS.toString(), employeeDoc, begin );
                // Half sickness days are added to the sickness figure rather than shown in a
                // column of their own.
                sicknesses +=
                    calculateAbsentDays(
                        WorkingTimeType.HALF_SICKNESS.toString(), employeeDoc, begin );

                String employeeFirstName = "";

                // A first name is followed by a space, so the cell shows "First Last"; with no
                // first name it shows only the last name, and with neither it is empty.
                if ( !employeeDoc.getValue( "FirstName" ).isNull() ) {
                    employeeFirstName = employeeDoc.stringValue( "FirstName" ) + " ";
                }

                String employeeLastName = "";

                if ( !employeeDoc.getValue( "Name" ).isNull() ) {
                    employeeLastName = employeeDoc.stringValue( "Name" );
                }

                paramaterInfo.write( new SimpleCell(
                    employeeFirstName + employeeLastName ) );
                // Both figures are printed with two decimals, e.g. 2.5 days as a value with two
                // decimal places.
                paramaterInfo.write( new SimpleCell( StringUtils.printPrecision( holidays, 2 ) ) );
                paramaterInfo.write( new SimpleCell( StringUtils.printPrecision( sicknesses, 2 ) ) );
            }

            paramaterInfo.write( new SimpleCell( " " ) );
            paramaterInfo.write( new SimpleCell( " " ) );
            paramaterInfo.write( new SimpleCell( " " ) );

            // The table must be closed before the parameter info is appended, so the parameter
            // info appears after it.
            paramaterInfo.close( daysTable );

            // The default parameter info describing this chart is written into the same token
            // stream after the days table.
            ChartUtils.createDefaultParameterInfo( this )
                      .format( application, paramaterInfo );


            // Add documentation to report

            Block reportFooter = report.getReportFooter();
            // An existing footer from the report template is evaluated and flushed into the token
            // stream, so it appears after the days table and parameter info instead of being lost
            // when the footer is replaced.
            if ( reportFooter != null ) {
                reportFooter.evaluate( null )
                            .flush( paramaterInfo );
            }

            // The combined stream becomes the new footer and is written out by the generate call
            // below.
            report.setReportFooter( paramaterInfo );

            // Generate the report
            // ------------------------------------------------------

            result.addFiles( report.generate( outputDirectory ) );

        } catch (ParseException ex) {
            // Each handler below does the same thing: log the exception, mark the result invalid,
            // and pass its message as a LocalizedString without a key.
            application.log(ex);
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                (String) null, ex.getMessage() ) );
        } catch (ApplicationException ex) {
            application.log(ex);
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                (String) null, ex.getMessage() ) );
        } catch (IOException ex) {
            application.log(ex);
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                (String) null, ex.getMessage() ) );
        } catch (BaseException ex) {
            application.log(ex);
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(
                (String) null, ex.getMessage() ) );
        }

        // The return value does not signal failure; callers have to check the result's validity
        // instead.
        return true;
    }

    /**
     * Has an effect only when no template of this name exists yet; an existing template is left
     * unchanged.
     */
    public void createTemplate() {

        // create a sample template for the data processing object and saves it into datastore
        if ( application.getTemplate( getTemplateName() ) == null ) {
            try {
                // Each put adds one field description. Date is the only descriptive field, the
                // times Begin and End are strings, and hour figures are floats of subtype
                // DURATION.
                DocumentHelper dh = new DocumentHelper();
                dh.put( "DocumentType=" + getTemplateName() );
                dh.put( "FieldName=Date IsKey=0 Type=DATE Descriptive=1" );
                dh.put( "FieldName=Day IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=Status IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=Begin IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=End IsKey=0 Type=STRING Descriptive=0" );
                dh.put( "FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=Breaks IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=NetHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=DebitHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=DiffDay IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
                dh.put( "FieldName=DiffMonth IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

                // The helper document is turned into a chart template before it is added to the
                // current datastore's template container.
                Document template = dh.getDocument( application );

                application.getCurrentDatastore()
                           .getTemplateContainer()
                           .add( createChartTemplate( template ) );
            } catch (DuplicateValueException ex) {
                // An attempt to add a template that is already present is only logged; the
                // existing template stays in use.
                application.log(ex);
            }
        }
    }


    /**
     * Collects the WorkingTimeChart lines that are relevant for the report and returns them in a CollectionDocument.
     * @param employees employees from the calling evaluate() -method
     * @return a collection document of type WorkingTimeChart
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument employees ) {

        // prepare the collection document with data sets we want to return
        CollectionDocument result = new CollectionDocumentImpl( application );

        // Upper bound of the day loop below; the same bound is used for the holiday query.
        DateTime endDateTime = new DateTime( end );


        // Search for holidays
        // ------------------------------------------------------

        Query queryHolydays = new Query();
        // Holidays are loaded once for all employees, restricted to those whose DateBegin lies
        // between begin and endDateTime inclusive.
        queryHolydays.setDocumentType( "Holyday" );
        queryHolydays.add( Query.exp( "DateBegin", ">=", new Value( begin ) ) );
        queryHolydays.add( Query.exp( "DateBegin", "<=",
            new Value( endDateTime ) ) );
        CollectionDocument resultQueryHolydays =
            application.performQuery( queryHolydays );


        // fill a hash table with holiday data
        // ------------------------------------------------------

        Hashtable<String, Document> resultHolydays =
            new Hashtable<String, Document>(
                resultQueryHolydays.getDocumentCount() );

        for ( int resultQueryHolydayIndex = 0; resultQueryHolydayIndex < resultQueryHolydays.getDocumentCount(); resultQueryHolydayIndex++ ) {
            Document resultHolyday =
                resultQueryHolydays.getDocument( resultQueryHolydayIndex );
            // Holidays are keyed by the string form of DateBegin. Two holidays on the same date
            // keep only the one read last, and the day loop looks them up by the current day's
            // date string.
            String resultHolydayKey =
                resultHolyday.getValue( "DateBegin" ).toString();
            resultHolydays.put( resultHolydayKey, resultHolyday );
        }

        // loop over all employees
        // ------------------------------------------------------

        for ( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
            Document employee = employees.getDocument( employeeIndex );

            // Helper wrapping the employee, used for the jobs, target hours, union contract and
            // flexible time lookups below.
            Employee employeeUtil = new Employee( employee );

            // The evaluated period of an employee starts at begin, or at DateHired when the
            // employee was hired later. Example: begin 1 March and DateHired 10 March give 10
            // March.
            DateTime beginDateTime = begin;

            if ( !employee.getValue( "DateHired" ).isNull() &&
                begin.compare( employee.dateTimeValue( "DateHired" ) ) < 0 ) {
                beginDateTime = employee.dateTimeValue( "DateHired" );
            }

            double diffMonthValue = 0;

            // Define from which month we need to begin

            int beginMonth = beginDateTime.get( Calendar.MONTH );
            int beginYear = beginDateTime.get( Calendar.YEAR );

            if ( includePreviousMonth ) {
                // Moves the start one month back, so the previous month's daily differences are
                // added to the running difference before the report period begins.
                beginMonth--;
            }

            // Days from startDate up to the day before beginDateTime are not printed; they only
            // feed diffMonthValue. Example: beginDateTime 10 March gives startDate 1 March, and 1
            // to 9 March only contribute to the carried difference.
            DateTime startDate = new DateTime( beginYear, beginMonth, 1, 0, 0, 0, 0 );


            // Search for working days, query depends on the 'ProjectTimeIsWorkingTime' flag
            // ------------------------------------------------------

            CollectionDocument resultQueryWorkingTime =
                new CollectionDocumentImpl( application );

            // use time trackings and working time instead of working time only
            if ( projectTimeIsWorkingTime ) {

                // search for time trackings of employee


                CollectionDocument jobs = employeeUtil.getJobs( true );

                // Collects the time trackings of every job of the employee into one collection
                // before they are filtered by date.
                CollectionDocument timeTrackings = new CollectionDocumentImpl(
                    application );

                // Try to find working days over all projects of Employee
                // ------------------------------------------------------

                for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
                    Job jobUtil = new Job( jobs.getDocument( jobIndex ) );
                    // Each job's time trackings are appended to the shared collection, so the date
                    // filter below runs once over all jobs.
                    timeTrackings.add( jobUtil.getTimeTrackings( true ), true );
                }

                // Search for working days
                // ------------------------------------------------------

                Query query = new Query();
                // The filter runs in memory on the collected time trackings, keeping those dated
                // from startDate to end inclusive.
                query.add( Query.exp( "Date", ">=", new Value( startDate ) ) );
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );

                // Replaces the empty collection created above; the absences found below are
                // appended to this result.
                resultQueryWorkingTime = timeTrackings.filterDocuments( query );

                // Search for absences
                // ------------------------------------------------------

                query = new Query();
                // In this mode the time trackings stand for presence. From WorkingTime only
                // entries that are neither present nor planned present are taken, and preliminary
                // types are excluded as well.
                query.setDocumentType( "WorkingTime" );
                query.add( Query.exp( "Employee", "->",
                    new Value( new DocumentLink( employee ) ) ) );
                query.add( Query.exp( "Date", ">=", new Value( startDate ) ) );
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
                query.add( Query.exp( "Presence", "!=",
                    new Value( WorkingTimeType.PRESENT.toString() ) ) );
                query.add( Query.exp( "Presence", "!=",
                    new Value( WorkingTimeType.PRESENT_PLANNED.toString() ) ) );

                // Every preliminary working time type adds one more inequality, so such entries
                // never appear in the report in either mode.
                List preliminaryAbsences = WorkingTimeType.getAllPreliminary();

                for ( Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
                    WorkingTimeType type = (WorkingTimeType) iterator.next();

                    query.add( Query.exp( "Presence", "!=",
                        new Value( type.toString() ) ) );
                }

                CollectionDocument absences =
                    application.performQuery( query );

                // Absences are appended to the time trackings, so one day can hold documents of
                // both types; later code distinguishes them by getType.
                resultQueryWorkingTime.add( absences, false,
                    (byte) 1 );
            } else {
                // working times only
                // ------------------------------------------------------

                Query query = new Query();
                // In this mode every presence status except the preliminary types is read from
                // WorkingTime, including present days.
                query.setDocumentType( "WorkingTime" );
                query.add( Query.exp( "Employee", "->",
                    new Value( new DocumentLink( employee ) ) ) );
                query.add( Query.exp( "Date", ">=", new Value( startDate ) ) );
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );

                List preliminaryAbsences = WorkingTimeType.getAllPreliminary();

                for ( Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
                    WorkingTimeType type = (WorkingTimeType) iterator.next();

                    query.add( Query.exp( "Presence", "!=",
                        new Value( type.toString() ) ) );
                }

                resultQueryWorkingTime = application.performQuery( query );
            }

            // Counted once and used both as the capacity of the map and as the loop bound.
            int resultQueryWorkingTimeCount =
                resultQueryWorkingTime.getDocumentCount();


            // fill a hash table with all working days
            // ------------------------------------------------------

            Hashtable<String, CollectionDocument> resultWorkingTimeDays =
                new Hashtable<String, CollectionDocument>(
                    resultQueryWorkingTimeCount );

            for ( int resultWorkingTimeIndex = 0; resultWorkingTimeIndex < resultQueryWorkingTimeCount; resultWorkingTimeIndex++ ) {
                Document workingTimeDocument =
                    resultQueryWorkingTime.getDocument( resultWorkingTimeIndex );
                // Entries are grouped by their date string, the same key format the day loop uses
                // for lookups.
                String workingTimeDate =
                    workingTimeDocument.dateValue( "Date" )
                                       .getDateString();

                CollectionDocument workingTime =
                    new CollectionDocumentImpl( application );

                // get working day collection document from hashtable and expand it
                // by the daily working time

                if ( resultWorkingTimeDays.containsKey( workingTimeDate ) ) {
                    // An existing group for this date replaces the new empty collection, so all
                    // entries of one day end up in the same collection in query order.
                    workingTime = resultWorkingTimeDays.get( workingTimeDate );
                }
                workingTime.addDocument( workingTimeDocument );

                // Re-storing the same object for an existing date is harmless; for a new date this
                // inserts the fresh group.
                resultWorkingTimeDays.put( workingTimeDate, workingTime );
            }

            // ------------------------------------------------------
            // add the changes of the flexible Time account

            if ( includeAllWorkingTimes ) {

                // start value of the flexible time account

                DateTime endCalculateDate = startDate;

                // Starting balance of the flexible time account as stored on the employee.
                double time = employee.doubleValue( "FlexibleTime" );

                // A stored balance entered on or after the first evaluated day is ignored, and
                // only the changes computed below count toward the starting value.
                if ( !employee.getValue( "DateEntryFlexibleTime" ).isNull() ) {
                    DateTime lastBooking =
                        employee.dateTimeValue( "DateEntryFlexibleTime" );
                    if ( lastBooking.compare( endCalculateDate ) >= 0 ) {
                        time = 0;
                    }
                }

                try {

                    // if the employee has no union contract, calculation
                    // is not performed
                    // ------------------------------------------------------

                    if ( !employeeUtil.isUnionContract( endCalculateDate ) ) {
                        time = 0;
                    }

                    else {

                        // calculate the actual flexible time account

                        Vector balanceCalculation =
                            employeeUtil.calculateFlexibleTime(
                                endCalculateDate, true );

                        // The starting balance is the stored value plus the Amount of every change
                        // the calculation returns up to startDate. Example: 5.0 stored and changes
                        // of -1.5 and 2.0 give 5.5.
                        for ( int i = 0; i < balanceCalculation.size(); i++ ) {
                            Document changement =
                                (Document) balanceCalculation.elementAt( i );
                            time += changement.doubleValue( "Amount" );
                        }
                    }
                } catch (InvalidDateException ex) {
                    // On either exception the handled error leaves time at whatever was
                    // accumulated so far, and the day loop continues with that value.
                    application.handleException(ex);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                }

                // The running month difference of this employee starts from the flexible time
                // balance instead of zero.
                diffMonthValue += time;
            }


            // loop over the relevant days (from startDate to end)
            // ------------------------------------------------------

            DateTime currentDate = startDate;

            // currentDate and startDate are the same object, so advancing currentDate at the end
            // of each pass also moves startDate; startDate is not read after this point.
            while ( currentDate.compare( endDateTime ) <= 0 ) {
                double breaksValue = 0;
                double netHoursValue = 0;
                // Key for both the working time groups and the holiday lookup of this day.
                String workingTimeKey = currentDate.getDateString();

                CollectionDocument resultWorkingTime =
                    new CollectionDocumentImpl( application );

                // search current date in the list of working times

                if ( resultWorkingTimeDays.containsKey( workingTimeKey ) ) {
                    CollectionDocument resultWorkingTimeDay =
                        resultWorkingTimeDays.get( workingTimeKey );

                    // Several entries on one day are ordered by the start of their first period.
                    // Entries without a start are keyed 24 hours after the day begins, so they
                    // sort last. Entries with the same start keep their order.
                    if ( resultWorkingTimeDay.getDocumentCount() > 1 ) {
                        // The map holds a list for each start time, so several entries starting at
                        // the same moment are all kept.
                        TreeMap<DateTime, Vector<Document>> sortedResultWorkingTimeDay =
                            new TreeMap<DateTime, Vector<Document>>();

                        for ( int resultWorkingTimeDayIndex = 0; resultWorkingTimeDayIndex < resultWorkingTimeDay.getDocumentCount(); resultWorkingTimeDayIndex++ ) {
                            Document workingTime =
                                resultWorkingTimeDay.getDocument( resultWorkingTimeDayIndex );

                            // Start date of every working time -------------------------------------------------------
                            DateTime workingTimeStartDate = new DateTime();

                            if ( workingTime.getType()
                                            .equals( "TimeTracking" ) ) {
                                TimeTracking workingTimeUtil =
                                    new TimeTracking( workingTime );
                                workingTimeStartDate =
                                    workingTimeUtil.getDependentPeriod( 0 )
                                                   .getStart();
                            } else {
                                WorkingTime workingTimeUtil =
                                    new WorkingTime( workingTime );
                                workingTimeStartDate =
                                    workingTimeUtil.getDependentPeriod( 0 )
                                                   .getStart();
                            }

                            if ( workingTimeStartDate != null ) {
                                putSorted( sortedResultWorkingTimeDay,
                                    workingTimeStartDate, workingTime );
                            } else {
                                // without a start, sort the entry to the end of the day
                                workingTimeStartDate =
                                    new DateTime( currentDate );
                                // A copy of currentDate is shifted, so the day being iterated is
                                // not changed.
                                workingTimeStartDate.add(
                                    Calendar.HOUR_OF_DAY, 24 );
                                putSorted( sortedResultWorkingTimeDay,
                                    workingTimeStartDate, workingTime );
                            }
                        }

                        // Iterating the TreeMap's values yields the entries in ascending start
                        // order, and within one start in insertion order.
                        for ( Vector<Document> sameStart : sortedResultWorkingTimeDay.values() ) {
                            for ( Document workingTimeDocument : sameStart ) {
                                resultWorkingTime.addDocument( workingTimeDocument );
                            }
                        }
                    }

                    // A single entry needs no sorting and is taken over directly; a day with
                    // several entries was filled by the sorting above.
                    if ( resultWorkingTimeDay.getDocumentCount() == 1 ) {
                        resultWorkingTime.addDocument(
                            resultWorkingTimeDay.getDocument( 0 ) );
                    }
                }

                // current date is before beginning of report
                // -----------------------------------------

                if ( currentDate.compare( beginDateTime ) < 0 ) {


                    // Target hours of this day before the report period; if the lookup fails, the
                    // error is handled and 0 is used.
                    double debitHours = 0;
                    try {
                        debitHours =
                            employeeUtil.getEstimatedWorkingTime( currentDate );
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    }

                    // values of this day
                    // -----------------------------------------

                    double netHours = 0;

                    // Net hours of an earlier day are the sum of the entries' values, not of clock
                    // times.
                    if ( resultWorkingTime.getDocumentCount() > 0 ) {
                        for ( int workingTimeIndex = 0; workingTimeIndex < resultWorkingTime.getDocumentCount(); workingTimeIndex++ ) {
                            Document workingTime =
                                resultWorkingTime.getDocument( workingTimeIndex );

                            if ( workingTime.getType()
                                            .equals( "TimeTracking" ) ) {
                                // For pre-period days, time trackings contribute Time and other
                                // entries contribute Duration, or nothing when it is not set.
                                netHours = workingTime.doubleValue( "Time" );
                            }

                            // could be not-presence
                            else if ( !workingTime.getValue( "Duration" )
                                                  .isNull() ) {
                                netHours =
                                    workingTime.doubleValue( "Duration" );
                            } else {
                                netHours = 0;
                            }

                            netHoursValue += netHours;
                        }
                    }

                    // calculate the difference of this day and update the value of
                    // the current difference

                    double diffDay = netHoursValue - debitHours;
                    // Only the running difference is updated; no line is written for days before
                    // the period. Example: tracking Time 3.5 plus absence Duration 4 against 8
                    // target hours gives diffDay -0.5.
                    diffMonthValue += diffDay;
                }

                // current date is in the time frame of the report
                // -----------------------------------------

                else {
                    // Weekday name shown in the Day column of the day's first line, or of the
                    // single line on a day without work.
                    String dayValue =
                        DateUtils.getWeekDayName( currentDate, true,
                            application );

                    // header
                    // ------------------------------------------------------

                    if ( employees.getDocumentCount() > 1 &&
                        currentDate.compare( beginDateTime ) == 0 ) {
                        Document employeeLine =
                            application.create( getTemplateName() );

                        String employeeFirstName = "";

                        if ( !employee.getValue( "FirstName" ).isNull() ) {
                            employeeFirstName =
                                employee.stringValue( "FirstName" ) + " ";
                        }

                        String employeeLastName = "";

                        if ( !employee.getValue( "Name" ).isNull() ) {
                            employeeLastName = employee.stringValue( "Name" );
                        }

                        String employeeName =
                            employeeFirstName + "" + employeeLastName + ":";

                        // The header line carries only the employee name with a trailing colon in
                        // the Status column; every other field stays empty.
                        employeeLine.setValue( "Status",
                            new Value( employeeName ) );
                        result.addDocument( employeeLine );
                    }

                    if ( resultWorkingTime.getDocumentCount() > 0 ) {
                        // Lines of one day are re-sorted by period start, so periods from
                        // different entries interleave chronologically in the output.
                        SortedMap<DateTime, Document> dayPeriodsMap =
                            new TreeMap<DateTime, Document>();

                        for ( int workingTimeIndex = 0; workingTimeIndex < resultWorkingTime.
                            getDocumentCount(); workingTimeIndex++ ) {

                            Document workingTime =
                                resultWorkingTime.getDocument( workingTimeIndex );

                            // Number of periods of the entry; each period becomes one report line,
                            // and an entry with no periods adds no line.
                            int periodCount = 0;

                            if ( projectTimeIsWorkingTime ) {
                                if ( workingTime.getType()
                                                .equals( "TimeTracking" ) ) {
                                    TimeTracking workingTimeUtil =
                                        new TimeTracking( workingTime );
                                    periodCount =
                                        workingTimeUtil.getPeriodCount();
                                } else {
                                    WorkingTime workingTimeUtil =
                                        new WorkingTime( workingTime );
                                    periodCount =
                                        workingTimeUtil.getPeriodCount();
                                }
                            } else {
                                WorkingTime workingTimeUtil =
                                    new WorkingTime( workingTime );
                                periodCount = workingTimeUtil.getPeriodCount();
                            }

                            for ( int periodIndex = 0; periodIndex < periodCount; periodIndex++ ) {
                                // create data set for one line of the report
                                Document line =
                                    application.create( getTemplateName() );

                                // Date and Day appear only on the first line created for the day,
                                // which is the first period of the first entry in sorted order.
                                if ( workingTimeIndex == 0 &&
                                    periodIndex == 0 ) {
                                    line.setValue( "Date", new Value(
                                        currentDate ) );
                                    line.setValue( "Day", new Value( dayValue ) );
                                }

                                // A time tracking always shows the caption for present. Other
                                // entries show the caption of their Presence value, or stay empty
                                // when Presence is null.
                                String statusValue = "";

                                if ( projectTimeIsWorkingTime ) {
                                    if ( workingTime.getType()
                                                    .equals( "TimeTracking" ) ) {
                                        statusValue =
                                            application.getCaption(
                                                "Value.Presence",
                                                WorkingTimeType.PRESENT.toString() );
                                    } else if ( !workingTime.getValue( "Presence" )
                                                            .isNull() ) {
                                        statusValue =
                                            application.getCaption(
                                                "Value.Presence",
                                                workingTime.stringValue( "Presence" ) );
                                    }
                                } else if ( !workingTime.getValue( "Presence" )
                                                        .isNull() ) {
                                    statusValue =
                                        application.getCaption(
                                            "Value.Presence", workingTime.stringValue( "Presence" ) );
                                }
                                line.setValue( "Status",
                                    new Value( statusValue ) );

                                // begin
                                // ------------------------------------------------------

                                DateTime beginDate = null;

                                int beginHours = 0;
                                int beginMinutes = 0;

                                String beginValue = "";

                                // The period belonging to periodIndex supplies the start time
                                // shown in the Begin column; it may be null.
                                if ( projectTimeIsWorkingTime ) {
                                    if ( workingTime.getType()
                                                    .equals( "TimeTracking" ) ) {
                                        TimeTracking workingTimeUtil = new TimeTracking( workingTime );
                                        beginDate = workingTimeUtil.getDependentPeriod( periodIndex )
                                                                   .getStart();
                                    } else {
                                        WorkingTime workingTimeUtil = new WorkingTime( workingTime );
                                        beginDate = workingTimeUtil.getDependentPeriod( periodIndex )
                                                                   .getStart();
                                    }
                                } else {
                                    WorkingTime workingTimeUtil = new WorkingTime( workingTime );
                                    beginDate = workingTimeUtil.getDependentPeriod( periodIndex )
                                                               .getStart();
                                }

                                // Hours and minutes are zero-padded to two digits. Example: 8:05
                                // becomes "08:05", 9:30 becomes "09:30", 13:07 becomes "13:07",
                                // and 14:45 stays "14:45".
                                if ( beginDate != null ) {
                                    beginHours =
                                        beginDate.get( Calendar.HOUR_OF_DAY );
                                    beginMinutes =
                                        beginDate.get( Calendar.MINUTE );
                                    if ( beginHours < 10 &&
                                        beginMinutes < 10 ) {
                                        beginValue =
                                            "0" + beginHours + ":0" +
                                                beginMinutes;
                                    } else if ( beginHours < 10 ) {
                                        beginValue =
                                            "0" + beginHours + ":" +
                                                beginMinutes;
                                    } else if ( beginMinutes < 10 ) {
                                        beginValue =
                                            beginHours + ":0" + beginMinutes;
                                    } else {
                                        // The leading unary plus keeps the int, so the
                                        // concatenation still produces text such as "14:45".
                                        beginValue =
                                            +beginHours + ":" + beginMinutes;
                                    }
                                }

                                // Begin stays null when the period has no start, which the break
                                // calculation below relies on to skip this line.
                                if ( beginDate != null ) {
                                    line.setValue( "Begin", new Value(
                                        beginValue ) );
                                }


                                // end
                                // ------------------------------------------------------

                                DateTime endDate = null;

                                int endHours = 0;
                                int endMinutes = 0;

                                String endValue = "";

                                // The end of the same period supplies the End column, chosen by
                                // the same type rules as the start.
                                if ( projectTimeIsWorkingTime ) {
                                    if ( workingTime.getType()
                                                    .equals( "TimeTracking" ) ) {
                                        TimeTracking workingTimeUtil =
                                            new TimeTracking( workingTime );
                                        endDate =
                                            workingTimeUtil.getDependentPeriod(
                                                periodIndex ).getEnd();
                                    } else {
                                        WorkingTime workingTimeUtil = new WorkingTime(
                                            workingTime );
                                        endDate =
                                            workingTimeUtil.getDependentPeriod(
                                                periodIndex ).getEnd();
                                    }
                                } else {
                                    WorkingTime workingTimeUtil =
                                        new WorkingTime( workingTime );
                                    endDate =
                                        workingTimeUtil.getDependentPeriod(
                                            periodIndex ).getEnd();
                                }

                                if ( endDate != null ) {
                                    endHours = endDate.get( Calendar.HOUR_OF_DAY );
                                    // An end at hour 0 that lies after the start is treated as
                                    // midnight at the end of the day. Example: 22:00 to 00:00 next
                                    // day shows "24:00" and yields 2 hours.
                                    if ( endHours == 0 && endDate.compare(
                                        beginDate ) > 0 ) {
                                        endHours = 24;
                                    }
                                    endMinutes = endDate.get( Calendar.MINUTE );
                                    if ( endHours < 10 && endMinutes < 10 ) {
                                        endValue =
                                            "0" + endHours + ":0" +
                                                endMinutes;
                                    } else if ( endHours < 10 ) {
                                        endValue =
                                            "0" + endHours + ":" + endMinutes;
                                    } else if ( endMinutes < 10 ) {
                                        endValue =
                                            endHours + ":0" + endMinutes;
                                    } else {
                                        endValue = +endHours + ":" + endMinutes;
                                    }
                                    // End is set only when the period has an end; the break
                                    // calculation checks for that before using it.
                                    line.setValue( "End", new Value( endValue ) );
                                }

                                // Hours
                                // ------------------------------------------------------

                                double hoursValue = 0;

                                // Duration is computed from clock hours and minutes, not from the
                                // full timestamps. Example: 08:45 to 12:30 gives hours 4 and
                                // minutes -15, corrected to 3 hours 45 minutes = 3.75.
                                if ( beginDate != null && endDate != null ) {
                                    int hours = endHours - beginHours;
                                    int minutes = endMinutes - beginMinutes;
                                    if ( minutes < 0 ) {
                                        minutes += 60;
                                        hours--;
                                    }
                                    hoursValue = hours + (minutes / 60.0);
                                } else {
                                    // Without both times, WorkingTime entries fall back to
                                    // Duration and time trackings to Time.
                                    if ( workingTime.getType()
                                                    .equals( "WorkingTime" ) ) {
                                        hoursValue =
                                            workingTime.doubleValue( "Duration" );
                                    } else {
                                        hoursValue = workingTime.doubleValue( "Time" );
                                    }
                                }

                                // A spare time compensation shows its hours as a negative value.
                                // hoursValue is then set to 0, so it does not raise the day's net
                                // hours while the day's target hours still count. Example: 8 hours
                                // shown as -8 with 0 added.
                                if ( projectTimeIsWorkingTime ) {
                                    if ( endDate != null &&
                                        beginDate != null ) {
                                        if ( workingTime.getType()
                                                        .equals( "WorkingTime" ) ) {
                                            if ( workingTime.stringValue( "Presence" )
                                                            .equals( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) {
                                                line.setValue( "Hours",
                                                    new Value(
                                                        -hoursValue ) );
                                                hoursValue = 0;
                                            } else {
                                                line.setValue( "Hours",
                                                    new Value(
                                                        hoursValue ) );
                                            }
                                        } else {
                                            line.setValue( "Hours", new Value(
                                                hoursValue ) );
                                        }
                                    } else {
                                        // A time tracking with a missing start or end uses its
                                        // Time value as the hours shown and counted.
                                        if ( workingTime.getType()
                                                        .equals( "TimeTracking" ) ) {
                                            hoursValue =
                                                workingTime.doubleValue( "Time" );
                                            line.setValue( "Hours",
                                                new Value(
                                                    hoursValue ) );
                                        } else {
                                            if ( workingTime.stringValue( "Presence" )
                                                            .equals( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) {
                                                line.setValue( "Hours",
                                                    new Value(
                                                        -hoursValue ) );
                                                hoursValue = 0;
                                            } else {
                                                line.setValue( "Hours",
                                                    new Value(
                                                        hoursValue ) );
                                            }
                                        }
                                    }
                                } else {
                                    // Working-times-only mode: a period missing a start or end
                                    // takes the entry's Duration instead of the clock difference.
                                    if ( endDate == null ||
                                        beginDate == null ) {
                                        hoursValue =
                                            workingTime.doubleValue( "Duration" );
                                    }

                                    if ( workingTime.stringValue( "Presence" )
                                                    .equals( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() ) ) {
                                        line.setValue( "Hours", new Value(
                                            -hoursValue ) );
                                        hoursValue = 0;
                                    } else {
                                        line.setValue( "Hours",
                                            new Value(
                                                hoursValue ) );
                                    }
                                }

                                DateTime[] periodsBegin =
                                    new DateTime[periodCount];
                                periodsBegin[0] = null;

                                DateTime[] periodsEnd =
                                    new DateTime[periodCount];
                                periodsEnd[0] = null;

                                // add value to net hour value that holds all
                                // hours of the current day
                                netHoursValue += hoursValue;

                                // to sort all lines of one day, we put the line
                                // with an key containing the time of the day into
                                // a sorted map, the key contains the time the booking begins

                                DateTime sortDate = new DateTime();



                                // Lines with a start are keyed by a copy of it, so the millisecond
                                // shifting below never alters beginDate; lines without a start get
                                // a key from a fresh DateTime set to midnight.
                                if ( beginDate == null ) {
                                    sortDate.setMidnight( true );
                                } else {
                                    sortDate = new DateTime( beginDate );
                                }

                                // A line with the same key as an earlier one goes right after it.
                                while ( dayPeriodsMap.containsKey( sortDate ) ) {
                                    // Shifting by one millisecond makes the key unique and places
                                    // the later line directly after the earlier one, so equal
                                    // starts keep creation order.
                                    sortDate.add( Calendar.MILLISECOND, 1 );
                                }

                                // Storing the line under its key means the map, not the creation
                                // order, decides the output order of the day's lines.
                                dayPeriodsMap.put( sortDate, line );
                            }
                        }

                        // the values of a working day are spread over several
                        // lines, but some values must be set one time only,
                        // that is: NetHours, DebitHours, DiffDay and DiffMonth

                        Document lastLineOfDay =
                            dayPeriodsMap.get( dayPeriodsMap.lastKey() );

                        // breaksValue is still 0 here, because the breaks are summed in the loop
                        // below; NetHours and DiffDay therefore hold the summed period hours. Only
                        // the chronologically last line carries these totals.
                        lastLineOfDay.setValue( "NetHours",
                            new Value( netHoursValue - breaksValue ) ); // net hour is the sum of the working times minus the breaks

                        double debitHoursValue = 0;

                        try {
                            // If the target hours cannot be read, the error is handled and 0 is
                            // used, so the whole day counts as a surplus.
                            debitHoursValue =
                                employeeUtil.getEstimatedWorkingTime( currentDate );
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        }

                        lastLineOfDay.setValue( "DebitHours",
                            new Value( debitHoursValue ) );

                        // Difference of this day. Example: 7.5 net hours against 8 target hours
                        // gives -0.5.
                        double diffDayValue =
                            netHoursValue - debitHoursValue - breaksValue;

                        lastLineOfDay.setValue( "DiffDay",
                            new Value( diffDayValue ) );

                        // The running difference accumulates over all evaluated days of this
                        // employee, including days before the period and the starting balance, and
                        // is printed on the last line of each day.
                        diffMonthValue += diffDayValue;
                        lastLineOfDay.setValue( "DiffMonth",
                            new Value( diffMonthValue ) );

                        // calculate the sum of all breaks of this day
                        // ------------------------------------------------------

                        Document previousLineDoc = null;

                        // Lines are visited in time order. Each break is the gap from the previous
                        // line's End to this line's Begin, counted only when both are set.
                        for ( Iterator it = dayPeriodsMap.keySet()
                                                         .iterator(); it.hasNext(); ) {
                            Object key = it.next();
                            Document lineDoc = dayPeriodsMap.get( key );

                            if ( previousLineDoc != null &&
                                !previousLineDoc.getValue( "End" )
                                                .isNull() &&
                                !lineDoc.getValue( "Begin" )
                                        .isNull() ) {

                                // calculate time between the end of the last booking
                                // and the begin of the current booking in msecs

                                long breakInMsecs =
                                    lineDoc.dateTimeValue( "Begin" )
                                           .getTime()
                                           .getTime() -
                                        previousLineDoc.dateTimeValue(
                                            "End" )
                                                       .getTime()
                                                       .getTime();

                                // convert to hours
                                double breakInHours =
                                    breakInMsecs / 1000.0 / 3600.0;

                                // Overlapping periods would give a negative gap; it is clamped to
                                // 0 so overlaps do not reduce the break sum.
                                if ( breakInHours < 0 ) {
                                    breakInHours = 0;
                                }

                                breaksValue += breakInHours;
                            }

                            // all breaks of this day written to line
                            lastLineOfDay.setValue( "Breaks", breaksValue );

                            // add data set to documents
                            result.addDocument( lineDoc );
                            // The lines are added to the result in time order; previousLineDoc is
                            // what the next gap is measured from.
                            previousLineDoc = lineDoc;
                        }
                    } else {
                        // no work on this day
                        // ------------------------------------------------------

                        Document line = application.create( getTemplateName() );

                        // A day without entries still gets its target hours; if the lookup fails,
                        // the error is handled and 0 is used, which marks the day as free below.
                        double debitHoursValue = 0;

                        try {
                            debitHoursValue =
                                employeeUtil.getEstimatedWorkingTime( currentDate );
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        }

                        line.setValue( "DebitHours",
                            new Value( debitHoursValue ) );

                        // is debit hour value equals to zero at this day, day
                        // is a free day

                        if ( debitHoursValue > 0 ) {

                            // netHoursValue is 0 on such a day, so the whole target is a
                            // shortfall. Example: 8 target hours give DiffDay -8, which is
                            // subtracted from the running difference.
                            double diffDayValue = netHoursValue - debitHoursValue;

                            diffMonthValue += diffDayValue;

                            line.setValue( "NetHours",
                                new Value( netHoursValue ) );
                            line.setValue( "DiffDay", new Value( diffDayValue ) );
                            line.setValue( "DiffMonth",
                                new Value( diffMonthValue ) );
                        }

                        String statusValue = "";

                        // the day is a holiday, show holiday name in the status column

                        if ( resultHolydays.containsKey(
                            currentDate.getDateString() ) ) {
                            // Status precedence on a day without entries: a holiday's Description
                            // first, then "Away" if hours were due, otherwise "Free".
                            Document resultHolyday =
                                resultHolydays.get( currentDate.getDateString() );
                            statusValue = resultHolyday.stringValue( "Description" );
                        } else if ( debitHoursValue > 0 ) {

                            // the employee is away that day

                            statusValue = application.getCaption( "Chart",
                                "Away" );
                        } else {

                            // the day is a free day

                            statusValue = application.getCaption( "Chart",
                                "Free" );
                        }

                        line.setValue( "Status", new Value( statusValue ) );
                        // Unlike days with entries, this single line always carries Date and Day.
                        line.setValue( "Date", new Value( currentDate ) );
                        line.setValue( "Day", new Value( dayValue ) );

                        result.addDocument( line );
                    }
                }
                // Advances the shared date object by one calendar day; the loop ends once it
                // passes endDateTime.
                currentDate.add( Calendar.DAY_OF_MONTH, 1 );
            }
            // add an empty line at the end of the employee's block
            Document line = application.create( getTemplateName() );
            // An empty line closes each employee's block, including the last employee's.
            result.addDocument( line );
        }
        return result;
    }

    /**
     * Appends the document to the list stored under the key, creating the list on first use, so
     * several documents with the same key keep their insertion order.
     */
    private static void putSorted( TreeMap<DateTime, Vector<Document>> map, DateTime key,
        Document document ) {
        Vector<Document> documents = map.get( key );
        if ( documents == null ) {
            documents = new Vector<Document>();
            map.put( key, documents );
        }
        documents.addElement( document );
    }

    /**
     * Count the absent days for one employee and a specified type of absence
     * between the beginning of the year of the specified date and the end
     * of the measurement
     * @param type type of the absence
     * @param employee
     * @param beginDate date whose year defines the beginning of the period
     * @return number of absent days defined by type, i.e. the absent hours
     * divided by the average debit hours of these days
     */
    public double calculateAbsentDays( String type, Document employee,
        DateTime beginDate ) {

        // Starts on 1 January of beginDate's year at 00:00. The end comes from the end field set
        // by evaluate.
        DateTime beginYear =
            new DateTime( beginDate.get( Calendar.YEAR ), 0, 1,
                0, 0, 0, 0 );

        // Search in presence days
        Query q = new Query();
        // WorkingTime entries of this employee with the given Presence type, dated from 1 January
        // of beginDate's year to end; access control is off, so entries are found regardless of
        // read rights.
        q.setDocumentType( "WorkingTime" );
        q.setAccessControl( false );
        q.add( Query.exp( "Employee", "->",
            new Value( new DocumentLink( employee ) ) ) );
        q.add( Query.exp( "Date", ">=", new Value( beginYear ) ) );
        q.add( Query.exp( "Date", "<=", new Value( end ) ) );
        q.add( Query.exp( "Presence", "==", new Value( type ) ) );

        CollectionDocument days = application.performQuery( q );

        // Supplies the target hours of each absence date.
        Employee employeeUtil = new Employee( employee );

        double amount = 0;
        double debitHours = 0;

        // Sums the absent hours and the target hours of the absence dates. A day whose target
        // lookup fails has its error handled and its Duration skipped, yet it still counts in the
        // divisor below.
        for ( int dayIndex = 0; dayIndex < days.getDocumentCount(); dayIndex++ ) {
            Document day = days.getDocument( dayIndex );

            try {
                debitHours +=
                    employeeUtil.getEstimatedWorkingTime( day.dateTimeValue( "Date" ) );
                amount += day.doubleValue( "Duration" );
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }
        }

        // If the employee works no hours during the period
        if ( debitHours == 0 || days.getDocumentCount() == 0 ) {
            // Returning 0 here avoids dividing by zero when no absences exist or none of their
            // dates had target hours.
            return 0;
        }

        debitHours = debitHours / days.getDocumentCount();
        // Absent hours divided by the average target hours of the absence dates. Example:
        // durations 8, 8 and 4 with 8 target hours each give an average of 8 and 20 / 8 = 2.5
        // days.
        return amount / debitHours;
    }

    /**
     * Add this chart to the chart registry.
     */
    @Override
    public void registerChart() {
        // Registers this class in the chart registry under the group "EmployeeChart" and the name
        // "PerformReport_WorkingTimeChart".
        ChartRegistry.registerChart( "EmployeeChart",
            "PerformReport_WorkingTimeChart", getClass() );
    }

    public byte getType() {
        return 2;
    }

    /**
     * Get working time chart name
     * @return name of the working time chart
     */
    public String getTemplateName() {
        // Same name as the document type of every line and of the template that createTemplate
        // stores.
        return chartDocumentType;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The only sample is the template looked up by the chart's document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( getTemplateName() );
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        // Always true, so the report layout of this chart is reported as designable.
        return true;
    }
}
