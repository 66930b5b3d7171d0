/*
 * Builds a yearly absence spreadsheet with one worksheet per employee. The public evaluate groups
 * the input links by type and picks the employees from those links, from a unit query or from
 * both. The private evaluate then writes each employee's sheet: balances first, then one row per
 * working-time record in date order, a subtotal block for each year and a grand total per absence
 * type. All rows go through the inherited spreadSheet and setFieldValue. format afterwards prints
 * the filled worksheets in name order.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;
import de.norvovex.util.InvalidDateException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A chart that generates an absence overview for employees (per year).
 *
 *
 */
public class EmployeeChart_AbsenceOverview_Yearly
        extends
            AbstractProjectileChart {

    // ~ Constructors
    // ---------------------------------------------------------------

    /**
     * Constructor
     */
    public EmployeeChart_AbsenceOverview_Yearly() {
    }


    /**
     * Constructor
     */
    public EmployeeChart_AbsenceOverview_Yearly( Application a ) {
        super( a, "EmployeeChart_AbsenceOverview_Yearly" );
    }


    // ~ Methods
    // ------------------------------------------------------------------

    protected void addColumns( String sheet ) {
        // Columns take indices 0 to 4 in this order, and the string names here are the keys that
        // every later setFieldValue call must use exactly.
        int x = 0;
        addColumn( sheet, x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( sheet, x++, "Date", new TemplateBasedValueFormat() );
        addColumn( sheet, x++, "Absence", new TemplateBasedValueFormat() );
        addColumn( sheet, x++, "Time", new DurationFormat( application ) );
        addColumn( sheet, x++, "Time[Pd]", new DoubleFormat() );
    }


    /**
     * Reads the Start/End range and the input links, resolves the employee set through one of the
     * branches below, and always returns true, even when no rows were produced.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        DateTime begin = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );

        Collection inputData = parameters.collectionValue( "Inputdata" );

        // First: sort document links
        Hashtable documents = new Hashtable();
        // Groups every input link by its document type, so that "Employee" and "Unit" links end up
        // in separate collections keyed by type name.
        for ( int i = 0; i < inputData.size(); i++ ) {
            DocumentLink link = inputData.get( i ).documentLinkValue();
            CollectionDocument typeCollection = ( CollectionDocument ) documents
                    .get( link.getType() );
            // The first link of a type creates that type's collection; later links of the same
            // type are appended to it.
            if ( typeCollection == null ) {
                typeCollection = new CollectionDocumentImpl( application, "" );
                documents.put( link.getType(), typeCollection );
            }
            typeCollection.addDocumentLink( link );
        }

        // Second: Load all documents for each type
        CollectionDocument employees = ( CollectionDocument ) documents
                .get( "Employee" );
        // Only the Employee and Unit groups are read; links of any other type are grouped but
        // never used.
        CollectionDocument units = ( CollectionDocument ) documents.get( "Unit" );

        // Passed through to the per-employee pass, where an empty collection disables cost-center
        // filtering.
        Collection costCenters = parameters.collectionValue( "CostCenter" );

        // Five possibilities
        // 1. no Units and no Employees -> all employees
        // 2. no Units, but Employees -> use employees
        // 3. one Unit and no Employees -> all employees in unit
        // 4. > one Unit and no Employees -> all employees in any of the units
        // 5. Units and Employees -> intersection is used

        if ( employees == null ) {
            // Unlike the unit-based queries below, this query leaves access control at its default
            // instead of switching it off.
            if ( units == null ) {
                // 1. no Units and no Employees -> all employees
                Query q = new Query();
                q.setDocumentType( "Employee" );
                evaluate( application.performQuery( q ), begin, end, costCenters );
            }
            else {
                if ( units.getDocumentCount() == 1 ) {
                    // 3. one Unit and no Employees -> all employees in unit
                    Query q = new Query();
                    q.setDocumentType( "Employee" );
                    q.setAccessControl( false );
                    // Selects employees whose Unit field matches the single unit link, using
                    // operator code 8 as given.
                    q.add( new QueryExpression( "Unit", ( byte ) 8,
                            new Value( units.getDocumentLink( 0 ) ) ) );
                    evaluate( application.performQuery( q ), begin, end, costCenters );
                }
                else {
                    // 4. > one Unit and no Employees -> all employees in any of the units
                    QueryExpression[] expressions = new QueryExpression[ units
                            .getDocumentCount() ];
                    // Builds one Unit expression per unit link with the same operator code as the
                    // single-unit case, so the array length equals the unit count.
                    for ( int i = 0; i < units.getDocumentCount(); i++ )
                        expressions[i] = new QueryExpression( "Unit",
                                ( byte ) 8,
                                new Value( units.getDocumentLink( i ) ) );

                    Query q = new Query();
                    q.setDocumentType( "Employee" );
                    q.setAccessControl( false );
                    // The per-unit expressions are passed together into one composite expression
                    // with the flag false and added as a single condition.
                    q.add( new QueryExpression( false, expressions ) );
                    evaluate( application.performQuery( q ), begin, end, costCenters );
                }
            }
        }
        else {
            if ( units == null ) {
                // 2. no Units, but Employees -> use employees
                evaluate( employees, begin, end, costCenters );
            }
            else {
                if ( units.getDocumentCount() == 1 ) {
                    // 5. Units and Employees -> intersection is used
                    Query q = new Query();
                    q.setDocumentType( "Employee" );
                    q.setAccessControl( false );
                    q.add( new QueryExpression( "Unit", ( byte ) 8,
                            new Value( units.getDocumentLink( 0 ) ) ) );
                    // Shrinks the explicitly chosen employees to those returned by the unit query,
                    // so only employees present in both sets get a sheet.
                    employees.shrinkTo( application.performQuery( q ) );
                    evaluate( employees, begin, end, costCenters );
                }
                else {
                    // 5. Units and Employees -> intersection is used
                    QueryExpression[] expressions = new QueryExpression[ units
                            .getDocumentCount() ];
                    for ( int i = 0; i < units.getDocumentCount(); i++ )
                        expressions[i] = new QueryExpression( "Unit",
                                ( byte ) 8,
                                new Value( units.getDocumentLink( i ) ) );

                    Query q = new Query();
                    q.setDocumentType( "Employee" );
                    q.setAccessControl( false );
                    q.add( new QueryExpression( false, expressions ) );
                    // Same narrowing as the single-unit branch, but against the combined query
                    // over all units.
                    employees.shrinkTo( application.performQuery( q ) );
                    evaluate( employees, begin, end, costCenters );
                }
            }
        }

        return true;
    }


    private void evaluate( CollectionDocument employees, DateTime begin,
            DateTime end, Collection costCenters ) {
        // Sorting fixes the order in which employees are processed and worksheets are created.
        employees.sort( application.getDescriptiveSorting() );

        // Check cost center
        for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
            DocumentLink employeeLink = employees.getDocumentLink( i );
            // Access control is switched off on the link before loading, and the access check
            // below then decides which employees are reported.
            employeeLink.setAccessControl( false );

            Document employee = null;
            Employee empUtil = null;
            try {
                employee = application.getDocument( employeeLink );
                // Employees whose document reports an access level below 2 are skipped without
                // producing any sheet.
                if ( employee.getAccess() < 2 ) {
                    continue;
                }
                empUtil = new Employee( employee );
            }
            catch ( Exception ex ) {
                // Any failure while loading the employee or building the Employee helper is
                // reported and only that employee is skipped; the loop continues with the next
                // one.
                application.handleException( ex );
                continue;
            }

            // Filtering applies only when at least one cost center was given, and keeps an
            // employee only if the employee's CostCenter value is contained in that collection.
            if ( employee != null && costCenters.size() > 0 ) {
                if ( !costCenters.contains( employee.getValue( "CostCenter" ) ) ) {
                    continue;
                }
            }

            // Rows restart for every employee because each employee is written to a separate
            // worksheet.
            int row = 1;

            // calculate current overtime
            DateTime endInclusive = new DateTime( end );
            // Moves the balance date one day past End, so that bookings on the last day are
            // included. For example, End 31 December gives balances as of 1 January of the
            // following year.
            endInclusive.add( java.util.Calendar.DATE, 1 );

            // The three balances are computed before it is known whether the employee has any
            // records, so they are also computed for employees that end up with no worksheet.
            double overTime = calculateOverTime( endInclusive, employee );
            double flexTime = calculateFlexTime( endInclusive, employee );
            double remainingVacation = calculateHoliday( endInclusive, employee );

            // Load working times
            Query wtQuery = new Query();

            wtQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            wtQuery.setDocumentType( "WorkingTime" );
            wtQuery.setAccessControl( false );
            // Ascending date order is required: a year's subtotals are flushed when a record's
            // year differs from the previous record's, so unsorted records would split one year
            // into several subtotal blocks.
            wtQuery.sort( "Date", true );

            // Restricts records by comparing Presence with the value "Present" using operator code
            // 1 as given.
            wtQuery.addQueryExpression( new QueryExpression( "Presence",
                    ( byte ) 1, new Value( "Present" ) ) );

            // A null Start or End leaves that side of the date range open.
            if ( begin != null )
                wtQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            if ( end != null )
                wtQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
            wtQuery.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );

            CollectionDocument wts = application.performQuery( wtQuery );
            DateTime currentDate = null;
            // Four accumulators keyed by absence name hold yearly hours, all-time hours, yearly
            // person-days and all-time person-days; only the yearly pair is reset when the year
            // changes.
            Map absencesYearlyMap = new HashMap();
            Map absencesTotalMap = new HashMap();
            Map absencesYearlyPdMap = new HashMap();
            Map absencesTotalPdMap = new HashMap();

            Calendar calendar = empUtil.getCalendar();
            for ( int j = 0; j < wts.getDocumentCount(); j++ ) {
                // The worksheet and its header block are created only when the first record
                // arrives, so an employee with no matching records gets no worksheet and no rows.
                if ( j == 0 ) {
                    String sheetName = employee.getDisplayName( false );
                    SpreadSheet sheet = spreadSheet;

                    sheet.setWorksheetProperty( "BORDER", "1" );
                    // Selecting the sheet by the employee's display name makes every following
                    // setFieldValue write into that worksheet.
                    sheet.selectWorksheet( sheetName );

                    addColumns( sheetName );

                    generateColumnHeaders();

                    setFieldValue( "Employee", row, application
                            .getCaption( employeeLink, false ) );
                    // Traced layout: the name goes in row 1, overtime in row 3, flexible time in
                    // row 4 and vacation in row 5, and the first record row is row 7.
                    row += 2;

                    setFieldValue( "Employee", row, application.getCaption( "Chart",
                            "Total Overtime" ) );
                    setFieldValue( "Time", row, overTime );
                    row += 1;

                    setFieldValue( "Employee", row, application.getCaption( "Chart",
                            "Total FlexibleTime" ) );
                    setFieldValue( "Time", row, flexTime );
                    row += 1;

                    setFieldValue( "Employee", row, application.getCaption( "Chart",
                            "Remaining vacation" ) );
                    // Vacation is written to the person-days column, while overtime and flexible
                    // time are written to the Time column.
                    setFieldValue( "Time[Pd]", row, remainingVacation );
                    row += 2;
                }

                // calculate time units
                double plannedHours = 8;
                Document wt = wts.getDocument( j );
                DateTime date = wt.dateTimeValue( "Date" );
                try {
                    plannedHours = empUtil.getEstimatedWorkingTime( date );
                }
                catch ( DatastoreException ex ) {
                    application.handleException( ex );
                }

                // A non-positive estimate falls back first to the calendar's hours per day and
                // then to 8. This keeps the person-day divisor positive, so an estimate of 0 with
                // no calendar gives 8, and 4 hours recorded gives 0.5 days.
                if ( plannedHours <= 0 && calendar != null )
                    plannedHours = calendar.getWorkingHoursDay();
                if ( plannedHours <= 0 )
                    plannedHours = 8;

                String mode = "";
                String halfDayCaption = "";

                // A Mode of "1" marks the record as a half day, and only the caption prefix
                // changes; the planned hours stay the same.
                if ( !wt.getValue( "Mode" ).isNull() ) {
                    mode = wt.stringValue( "Mode" );
                    if ( mode.equals( "1" ) ) {
                        halfDayCaption = application.getCaption( "Document", "HalfDay" )
                                + " ";
                    }
                }

                // Halber Feiertag
                if ( calendar != null && calendar.isWorkingDay( date ) == 1 ) {
                    // When isWorkingDay returns 1, the planned hours double. For example, 4
                    // planned hours become 8, so 4 recorded hours count as 0.5 days, and the
                    // half-day prefix is forced regardless of Mode.
                    plannedHours *= 2.0D;
                    halfDayCaption = application.getCaption( "Document", "HalfDay" )
                            + " ";
                }

                // print new total if this is a new year
                if ( currentDate != null && currentDate.get( java.util.Calendar.YEAR ) != date
                        .get( java.util.Calendar.YEAR ) ) {
                    // Triggered on the first record of a new year, this block writes one subtotal
                    // row per absence type for the previous year before the current record is
                    // written, then leaves a blank row.
                    for ( Iterator iterator = absencesYearlyMap.keySet().iterator(); iterator
                            .hasNext(); ) {
                        String absenceName = ( String ) iterator.next();

                        double sumTime = ( ( Double ) absencesYearlyMap
                                .get( absenceName ) ).doubleValue();
                        double sumTimePd = ( ( Double ) absencesYearlyPdMap
                                .get( absenceName ) ).doubleValue();

                        setFieldValue( "Employee", row, application.getCaption(
                                employeeLink, false ) );
                        setFieldValue( "Date", row, application.getCaption( "Chart",
                                "Total" )
                                + " " + currentDate.get( java.util.Calendar.YEAR ) );
                        setFieldValue( "Absence", row, application.getCaption(
                                "Value.Presence", absenceName ) );
                        setFieldValue( "Time", row, sumTime );
                        setFieldValue( "Time[Pd]", row, sumTimePd );

                        row++;
                    }
                    row++;

                    // Only the yearly maps are replaced; the all-time maps keep accumulating
                    // across year boundaries.
                    absencesYearlyMap = new HashMap();
                    absencesYearlyPdMap = new HashMap();

                    currentDate = date;
                }
                else {
                    // Both branches set currentDate, so it always holds the year of the last
                    // record written and labels the next subtotal.
                    currentDate = date;
                }

                double time = wt.doubleValue( "Duration" );
                // Person-days are hours divided by the planned hours of that day. For example, 6
                // hours over a planned 8 gives 0.75.
                double timePd = time / plannedHours;

                setFieldValue( "Employee", row, application.getCaption( employeeLink,
                        false ) );
                setFieldValue( "Date", row, wt.dateTimeValue( "Date" ).getDateString() );
                // The row caption uses the raw Presence value, while the aggregation key below is
                // normalised.
                setFieldValue( "Absence", row, halfDayCaption
                        + application.getCaption( "Value.Presence", wt
                                .stringValue( "Presence" ) ) );
                setFieldValue( "Time", row, time );
                setFieldValue( "Time[Pd]", row, timePd );

                String absenceName = wt.stringValue( "Presence" );
                // "Krankheit" and "Sickness" records are aggregated under one key, so both end up
                // in the same subtotal and total rows.
                if ( absenceName.equals( "Krankheit" ) )
                    absenceName = "Sickness";

                double absenceSumYearly = 0.0D;
                double absenceSumYearlyPd = 0.0D;
                double absenceSumTotal = 0.0D;
                double absenceSumTotalPd = 0.0D;

                // Each sum is read back from its map, with 0 when the key is absent, then
                // incremented and stored again as a Double.
                if ( absencesYearlyMap.containsKey( absenceName ) )
                    absenceSumYearly = ( ( Double ) absencesYearlyMap.get( absenceName ) )
                            .doubleValue();
                if ( absencesYearlyPdMap.containsKey( absenceName ) )
                    absenceSumYearlyPd = ( ( Double ) absencesYearlyPdMap
                            .get( absenceName ) ).doubleValue();
                if ( absencesTotalMap.containsKey( absenceName ) )
                    absenceSumTotal = ( ( Double ) absencesTotalMap.get( absenceName ) )
                            .doubleValue();
                if ( absencesTotalPdMap.containsKey( absenceName ) )
                    absenceSumTotalPd = ( ( Double ) absencesTotalPdMap
                            .get( absenceName ) ).doubleValue();

                absenceSumYearly += time;
                absenceSumYearlyPd += timePd;
                absenceSumTotal += time;
                absenceSumTotalPd += timePd;

                absencesYearlyMap.put( absenceName, new Double( absenceSumYearly ) );
                absencesYearlyPdMap
                        .put( absenceName, new Double( absenceSumYearlyPd ) );
                absencesTotalMap.put( absenceName, new Double( absenceSumTotal ) );
                absencesTotalPdMap.put( absenceName, new Double( absenceSumTotalPd ) );

                row++;
            }

            // Flushes the last year's subtotals after the loop. currentDate is non-null whenever
            // this map has entries, because both are set by the same record. HashMap iteration
            // leaves the order of absence rows unspecified.
            for ( Iterator iterator = absencesYearlyMap.keySet().iterator(); iterator
                    .hasNext(); ) {
                String absenceName = ( String ) iterator.next();

                double sumTime = ( ( Double ) absencesYearlyMap.get( absenceName ) )
                        .doubleValue();
                double sumTimePd = ( ( Double ) absencesYearlyPdMap.get( absenceName ) )
                        .doubleValue();

                setFieldValue( "Employee", row, application.getCaption( employeeLink,
                        false ) );
                setFieldValue( "Date", row, application.getCaption( "Chart", "Total" )
                        + " " + currentDate.get( java.util.Calendar.YEAR ) );
                setFieldValue( "Absence", row, application.getCaption(
                        "Value.Presence", absenceName ) );
                setFieldValue( "Time", row, sumTime );
                setFieldValue( "Time[Pd]", row, sumTimePd );

                row++;
            }

            // Calculate total
            for ( Iterator iterator = absencesTotalMap.keySet().iterator(); iterator
                    .hasNext(); ) {
                // The grand-total block lists each absence type's hours and person-days summed
                // over the whole range, and its Date cell is a bold "Total" caption instead of a
                // year label.
                String absenceName = ( String ) iterator.next();

                double sumTime = ( ( Double ) absencesTotalMap.get( absenceName ) )
                        .doubleValue();
                double sumTimePd = ( ( Double ) absencesTotalPdMap.get( absenceName ) )
                        .doubleValue();

                setFieldValue( "Employee", row, application.getCaption( employeeLink,
                        false ) );

                Cell c = new Cell( application.getCaption( "Chart", "Total" ) );
                c.setProperty( "FONT.STYLE", "BOLD" );
                setFieldValue( "Date", row, c );
                setFieldValue( "Absence", row, application.getCaption(
                        "Value.Presence", absenceName ) );
                setFieldValue( "Time", row, sumTime );
                setFieldValue( "Time[Pd]", row, sumTimePd );

                row++;
            }
        }
    }


    /**
     * Calculates the over time.
     */
    protected double calculateOverTime( DateTime date, Document employee ) {
        // The stored OvertimeTopical value is kept only if a union contract held at its entry date
        // (or at the balance date when no entry date exists) and that entry is older than the
        // balance date. Then, if a union contract holds at the balance date, the Amount of every
        // change returned by calculateOvertime is added; otherwise the result is 0.
        double time = 0.0;

        try {
            Employee employeeUtil = new Employee( employee );
            // Include last topical over time
            time = employee.doubleValue( "OvertimeTopical" );
            if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
                if ( !employeeUtil.isUnionContract( employee
                        .dateTimeValue( "DateEntryOvertime" ) ) )
                    time = 0.0;
            }
            else {
                if ( !employeeUtil.isUnionContract( date ) )
                    time = 0.0;
            }

            // Check current state for already booked last over time
            if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
                DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
                // A non-negative compare result against the balance date discards the stored
                // value, so that it is not counted together with the recalculated changes.
                if ( lastBooking.compare( date ) >= 0 )
                    time = 0.0; // last booking is more recent
            }

            if ( !employeeUtil.isUnionContract( date ) )
                time = 0.0;
            else {
                try {
                    // An InvalidDateException from this calculation is swallowed, which leaves
                    // only the stored value, possibly already zeroed.
                    Vector taChanges = employeeUtil.calculateOvertime( date, true );
                    for ( int i = 0; i < taChanges.size(); i++ ) {
                        time += ( ( Document ) taChanges.elementAt( i ) )
                                .doubleValue( "Amount" );
                    }
                }
                catch ( InvalidDateException ex ) {
                }
            }
        }
        catch ( DatastoreException ex ) {
            // A datastore error is only logged, and the method returns whatever had been
            // accumulated up to that point.
            application.log( ex );
        }

        return time;
    }


    /**
     * Calculates the flex time.
     */
    protected double calculateFlexTime( DateTime date, Document employee ) {
        // Follows the same steps as the overtime calculation, but for FlexibleTime and its entry
        // date. A null balance date returns the stored value without any contract or booking
        // checks.
        double time = employee.doubleValue( "FlexibleTime" );

        if ( date == null || employee == null )
            return time;

        try {
            Employee employeeUtil = new Employee( employee );
            // Include last topical flex time
            if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
                if ( !employeeUtil.isUnionContract( employee
                        .dateTimeValue( "DateEntryFlexibleTime" ) ) )
                    time = 0.0;
            }
            else {
                if ( !employeeUtil.isUnionContract( date ) )
                    time = 0.0;
            }

            // Check current state for already booked last flex time
            if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
                DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );
                if ( lastBooking.compare( date ) >= 0 )
                    time = 0.0;
            }

            if ( !employeeUtil.isUnionContract( date ) )
                time = 0.0;
            else {
                try {
                    // Each change document contributes its Amount field; an InvalidDateException
                    // leaves the sum at its current value.
                    Vector taChanges = employeeUtil.calculateFlexibleTime( date, true );
                    for ( int i = 0; i < taChanges.size(); i++ ) {
                        time += ( ( Document ) taChanges.elementAt( i ) )
                                .doubleValue( "Amount" );
                    }
                }
                catch ( InvalidDateException ex ) {
                }
            }
        }
        catch ( DatastoreException ex ) {
            application.log( ex );
        }
        return time;
    }


    /**
     * Calculates the remaining holiday.
     */
    protected double calculateHoliday( DateTime date, Document employee ) {
        // Remaining vacation is the sum of Amount over the changes from calculateHoliday, with no
        // stored starting value. Either exception leaves the partial sum, 0 when it fails at once.
        double time = 0.0;

        try {
            Employee employeeUtil = new Employee( employee );
            time = 0;

            try {
                Vector taChanges = employeeUtil.calculateHoliday( date, true );
                for ( int i = 0; i < taChanges.size(); i++ ) {
                    time += ( ( Document ) taChanges.elementAt( i ) )
                            .doubleValue( "Amount" );
                }
            }
            catch ( InvalidDateException ex ) {
            }
        }
        catch ( DatastoreException ex ) {
            application.log( ex );
        }

        return time;
    }


    /**
     * Writes a bold title and a spacer, then each data worksheet sorted by name, then the
     * parameter summary.
     */
    public void format( DocumentWriter output ) {
        SpreadSheet sheet = spreadSheet;

        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        Collection sortedList = new Collection( application );
        for ( int i = 0; i < sheet.getWorksheetCount(); i++ ) {
            String name = sheet.getWorksheetName( i );
            // The worksheets named "default" and "message" are excluded, so only the per-employee
            // sheets are printed.
            if ( !name.equals( "default" ) && !name.equals( "message" ) ) {
                sortedList.add( new Value( name ) );
            }
        }

        Sorting s = new Sorting( application );
        sortedList.sort( s );

        for ( int i = 0; i < sortedList.size(); i++ ) {
            String name = sortedList.get( i ).stringValue();

            ChartUtils.addWorksheet( this, output, null, name );

            // Page breaks go only between worksheets, so three sheets get two breaks and nothing
            // follows the last one.
            if ( i < sortedList.size() - 1 )
                output.add( new DocumentWriter.PageBreak() );
        }

        ChartUtils.addDefaultParameterInfo( this, output );
    }


    public void registerChart() {
        // Registers this class under the "EmployeeChart" group with the key
        // "PerformAbsenceOverviewYearly".
        ChartRegistry
                .registerChart( "EmployeeChart", "PerformAbsenceOverviewYearly",
                        getClass() );
    }
}
