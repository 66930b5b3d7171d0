/*
 * Builds a yearly absence sheet for each active employee the user may access, grouped under
 * department header rows. evaluate fixes the calendar year from the Start parameter, or from now
 * if Start is missing, and loads the employees sorted by department. For each employee, the
 * per-employee evaluate appends one row per holiday, sickness or spare-time-compensation
 * WorkingTime entry, converted to days. On the employee's first row it puts the vacation balance
 * and the sickness and spare-time sums. Each call returns the employee's department, and the next
 * call compares against it to decide whether a new header row is needed.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;

/**
 * Abwesenheitsuebersicht
 *
 * Überblick über Abwesenheitsgründe im Berichtsjahr,
 * zuzüglich Urlaubsanspruch für das Gesamtjahr.
 */
public class EmployeeChart_Oew_Abwesenheitsuebersicht extends AbstractProjectileChart {

    public EmployeeChart_Oew_Abwesenheitsuebersicht() {
    }

    /**
     * Passes the chart name to the base class.
     */
    public EmployeeChart_Oew_Abwesenheitsuebersicht( Application application ) {
        super( application, "EmployeeChart_Oew_Abwesenheitsuebersicht" );
    }

    /**
     * Fourteen columns in all. The department header cell in evaluate uses COLSPAN 14 to span
     * them, so adding or removing a column means changing that number too.
     */
    protected void addColumns() {
        int x = 0;

        addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Hours", new DurationFormat( application ) );
        addColumn( "default", x++, "Days", new DoubleFormat() );
        addColumn( "default", x++, "Reason", new TemplateBasedValueFormat() );

        addColumn( "default", x++, "Space_1", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Remainder last year", new DoubleFormat() );
        addColumn( "default", x++, "Assigned", new DoubleFormat() );
        addColumn( "default", x++, "Total", new DoubleFormat() );
        addColumn( "default", x++, "Used", new DoubleFormat() );
        addColumn( "default", x++, "Remainder current year", new DoubleFormat() );

        addColumn( "default", x++, "Space_2", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Sickness", new DoubleFormat() );
        addColumn( "default", x++, "SpareTime", new DoubleFormat() );
    }

    @Override
    public boolean evaluate( Document parameters, ChartResult result ) {
        addColumns();

        SpreadSheet s = spreadSheet;
        generateColumnHeaders();

        Query q = new Query();
        q.setDocumentType( "Employee" );
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        // Only active employees, sorted by Department ascending, so each department's employees
        // are adjacent and get a single header.
        q.add( "Active", "=", new Value( true ) );
        Sorting sort = new Sorting( application );
        sort.sort( "Department", true );
        q.setSorting( sort );

        DateTime date = parameters.dateTimeValue( "Start" );
        DateTime begin = null;
        // Without a Start parameter the current year is reported.
        if( date == null ) {
            begin = application.now();
            begin.setMidnight( false );
        } else {
            begin = new DateTime( date );
        }

        // Day-of-year 1 moves begin to the first day of its year. Adding one year and subtracting
        // one day then puts end on that year's last day. For example, a Start in mid-June covers
        // the whole year, from the first of January to the thirty-first of December.
        begin.set( Calendar.DAY_OF_YEAR, 1 );

        DateTime end = new DateTime( begin );
        end.add( Calendar.YEAR, +1 );
        end.add( Calendar.DAY_OF_MONTH, -1 );

        CollectionDocument employees = application.performQuery( q );
        String lastCostCenter = null;
        for( int i = 0; i < employees.getDocumentCount(); i++ ) {
            Document employee = employees.getDocument( i );
            // Employees with access below 2 are skipped entirely and leave lastCostCenter
            // unchanged.
            if( employee.getAccess() >= 2 ) {
                lastCostCenter = evaluate( s, employee, lastCostCenter, begin, end );
            }
        }

        return true;
    }

    /**
     * Appends this employee's block below the current last row and returns the employee's
     * department for the next call.
     */
    protected String evaluate( SpreadSheet sheet, Document employee, String lastCostCenter, DateTime begin,
                               DateTime end ) {
        // Trace with getMaxY() = 0: row is 1, so the header goes on row 1 with no gap and the
        // employee starts on row 2. When the department changes later, the extra row++ leaves one
        // empty row before the new header.
        int row = sheet.getMaxY() + 1;
        String costCenter = employee.stringValue( "Department" );
        // A missing department counts as "", so employees without one share a single group and
        // equals() never sees null.
        if( costCenter == null ) costCenter = "";

        if( lastCostCenter == null || !lastCostCenter.equals( costCenter ) ) {
            if( row != 1 ) row++;
            Cell c = new Cell( costCenter );
            c.setProperty( "COLSPAN", "14" );
            setFieldValue( "Employee", row, c );
        }

        // Also separates consecutive employees of the same department by one empty row.
        row++;

        int employeeStartRow = row;
        setFieldValue( "Employee", row, employee.getDisplayName( false ) );

        Query q = new Query();
        // Loads the employee's WorkingTime entries within [begin, end] whose Presence is Holyday
        // or Sickness. If the installation defines a spare-time-compensation value, entries with
        // that value are included too.
        q.setType( "WorkingTime" );
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.add( "Employee", "=", new Value( new DocumentLink( employee ) ) );
        q.add( "Date", ">=", new Value( begin ) );
        q.add( "Date", "<=", new Value( end ) );

        Projectile projectile = (Projectile) application.getData( "Projectile" );
        if( projectile.getSpareTimeCompensation() != null ) {
            q.add( Query.or(
                    Query.or(
                            Query.exp( "Presence", "=", new Value( "Holyday" ) ),
                            Query.exp( "Presence", "=", new Value( "Sickness" ) )
                    ),
                    Query.exp( "Presence", "=", new Value( projectile.getSpareTimeCompensation() ) )
            ) );
        } else {
            q.add( Query.or(
                    Query.exp( "Presence", "=", new Value( "Holyday" ) ),
                    Query.exp( "Presence", "=", new Value( "Sickness" ) )
            ) );
        }

        // Entries are listed in ascending date order.
        q.sort( "Date", true );

        // Urlaubsuebertrag Vorjahr
        double remainderLastYear = 0;

        // Urlaubsanspruch
        double assignedVacationCurrentYear = 0;
        try {
            // On failure the yearly vacation stays 0 and the error goes to handleException.
            assignedVacationCurrentYear = new Employee( employee ).getYearlyVacation( begin );
        } catch( DatastoreException ex ) {
            application.handleException( ex );
        }

        double vacationTaken = 0;
        double sickness = 0;
        double flexibleTime = 0;

        CollectionDocument wts = application.performQuery( q );
        for( int i = 0; i < wts.getDocumentCount(); i++ ) {
            Document wt = wts.getDocument( i );

            // The first entry shares employeeStartRow with the employee name; each later entry
            // takes the next row.
            DateTime day = wt.dateTimeValue( "Date" );
            setFieldValue( "Date", row, day.getDateString() );

            double hours = wt.doubleValue( "Duration" );
            setFieldValue( "Hours", row, hours );

            String presence = wt.stringValue( "Presence" );
            setFieldValue( "Reason", row, application.getCaption( "Value.Presence", presence ) );

            // A missing Mode counts as 0.
            int mode = 0;
            if( wt.hasValue( "Mode" ) ) {
                mode = wt.intValue( "Mode" );
            }

            double estimatedTime = 0;
            try {
                // If the expected working time can't be read, it stays 0, which makes this entry
                // count as 0 days.
                estimatedTime = new Employee( employee ).getEstimatedWorkingTime( day );
            } catch( DatastoreException ex ) {
                application.handleException( ex );
            }

            // Days are counted only for workdays with expected time. Mode 0 is proportional: 4
            // hours against 8 expected gives 0.5. Mode 1 is always 0.5, and any other mode is 1.
            double days = 0;
            if( estimatedTime > 0 ) {
                if( mode == 0 ) {
                    days = hours / estimatedTime;
                } else if( mode == 1 ) {
                    days = 0.5;
                } else {
                    days = 1;
                }
            }

            setFieldValue( "Days", row, days );

            // Anything that is neither Holyday nor Sickness is counted as spare time; given the
            // query, that can only be the compensation value.
            if( presence.equals( "Holyday" ) ) {
                vacationTaken += days;
            } else if( presence.equals( "Sickness" ) ) {
                sickness += days;
            } else {
                flexibleTime += days;
            }

            row++;
        }

        // Balance figures go on the employee's first row. For example, 30 assigned, 0 carried over
        // and 12.5 used gives Total 30 and Remainder current year 17.5.
        setFieldValue( "Remainder last year", employeeStartRow, remainderLastYear );
        setFieldValue( "Assigned", employeeStartRow, assignedVacationCurrentYear );
        setFieldValue( "Total", employeeStartRow, assignedVacationCurrentYear + remainderLastYear );
        setFieldValue( "Remainder current year", employeeStartRow,
                assignedVacationCurrentYear + remainderLastYear - vacationTaken );

        setFieldValue( "Sickness", employeeStartRow, sickness );
        setFieldValue( "SpareTime", employeeStartRow, flexibleTime );

        setFieldValue( "Used", employeeStartRow, vacationTaken );

        return costCenter;
    }

    /**
     * Writes the title at format level 3, then the default worksheet with borders, with column 0
     * and row 0 styled at levels 2 and 1.
     */
    public void format( DocumentWriter output ) {
        spreadSheet.selectWorksheet( "default" );
        Text title = new Text( getTitle() );
        format( title, (byte) 3 );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        spreadSheet.setWorksheetProperty( "BORDER", "1" );

        format( spreadSheet.selectColumn( 0 ), (byte) 2 );
        format( spreadSheet.selectRow( 0 ), (byte) 1 );

        output.add( spreadSheet );

        output.add( new DocumentWriter.Space() );
    }

    /**
     * Registers this class under the "EmployeeChart" group as "PerformOew_Abwesenheitsuebersicht".
     */
    public void registerChart() {
        ChartRegistry.registerChart( "EmployeeChart", "PerformOew_Abwesenheitsuebersicht", getClass() );
    }
}
