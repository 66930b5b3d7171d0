/*
 * evaluate checks ChartBegin and ChartEnd and builds one column per day. It then fills one row per
 * employee from getEmployees with the text from getEntries, and hands over to show. show writes
 * the spreadsheet to a file, adds it to the result, and opens a view that gets the parameter
 * document and an ActionListener_AppointmentChartCalendar. The shown flag is cleared before show
 * and set only at its end, which is how evaluate reports whether displaying succeeded.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.views.ActionListener_AppointmentChartCalendar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The appointment (team) calendar: one row per chosen employee (Employees, and the active
 * employees of the chosen Units), one column per day from ChartBegin to ChartEnd. A day shows the
 * entries of the chosen EntryTypes (all when none are chosen): Holiday (the employee's branch
 * calendar), Absence (working times other than present), TimeEntry (appointments of the
 * employee's Users) and Action (the employee's actions). evaluate shows the calendar in a view
 * that keeps the chart document for a refresh.
 */
public class AppointmentChart extends AbstractProjectileChart {

    /**
     * The chart's configuration file (e.g. config/charts/AppointmentChart.xml).
     */
    protected String configuration;

    /**
     * Whether the last call of show wrote and showed the calendar.
     */
    private boolean shown;

    /**
     * This constructor leaves configuration null.
     */
    public AppointmentChart() {
    }

    public AppointmentChart( Application application, String configuration ) {
        super( application, "AppointmentChart" );
        this.configuration = configuration;
    }

    /**
     * Made by the appointment views with its configuration; not registered.
     */
    public void registerChart() {
    }

    public boolean evaluate( Document parameters, ChartResult result ) {
        this.parameters = parameters;
        DateTime begin = parameters.dateTimeValue( "ChartBegin" );
        DateTime end = parameters.dateTimeValue( "ChartEnd" );
        // A missing Start or End marks the result invalid and returns false before any column or
        // row is made.
        if ( begin == null || end == null ) {
            result.setErrorMessage( new LocalizedString( "Chart", "Start and End must be set" ) );
            result.setValid( false );
            return false;
        }
        // setMidnight works on a new DateTime built from ChartBegin, not on the value read from
        // the parameters.
        begin = new DateTime( begin );
        begin.setMidnight( false );

        List days = new ArrayList();
        // End is inclusive: ChartBegin on the 1st and ChartEnd on the 3rd give three day columns.
        // An End before Begin gives none, leaving only the Employee column.
        for ( DateTime day = new DateTime( begin ); day.compare( end ) <= 0; day.add( java.util.Calendar.DATE, 1 ) ) {
            days.add( new DateTime( day ) );
        }
        int x = 0;
        addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
        for ( int d = 0; d < days.size(); d++ ) {
            // Columns are named by date string, the same string setFieldValue uses below to
            // address a day's cell, so both names must come from getDateString.
            addColumn( "default", x++, ( (DateTime) days.get( d ) ).getDateString(), new TemplateBasedValueFormat() );
        }
        spreadSheet.selectWorksheet( "default" );
        generateColumnHeaders();

        List employees = getEmployees( parameters );
        for ( int e = 0; e < employees.size(); e++ ) {
            Document employee = (Document) employees.get( e );
            // Rows are numbered from 1. An employee with no entries on a day leaves that cell
            // unset.
            int row = e + 1;
            setFieldValue( "Employee", row, employee.getDisplayName( false ) );
            for ( int d = 0; d < days.size(); d++ ) {
                DateTime day = (DateTime) days.get( d );
                String entries = getEntries( parameters, employee, day );
                if ( entries.length() > 0 ) setFieldValue( day.getDateString(), row, entries );
            }
        }

        // Cleared first, so that a success from an earlier call cannot leak into this call's
        // return value.
        shown = false;
        show( parameters, result );
        return shown;
    }

    /**
     * The chosen employees, then the active employees of the chosen units (each once).
     */
    protected List getEmployees( Document parameters ) {
        // links runs parallel to result and holds one DocumentLink per employee; it is used only
        // to detect duplicates.
        List result = new ArrayList();
        List links = new ArrayList();
        if ( parameters.hasValue( "Employees" ) ) {
            Collection chosen = parameters.collectionValue( "Employees" );
            for ( int i = 0; i < chosen.size(); i++ ) {
                addEmployee( chosen.get( i ).documentLinkValue().getDocument(), result, links );
            }
        }
        // Employees chosen directly are taken whatever their Active value, but only active
        // employees come from units. Unit may be a single value or a collection, and the break
        // adds an employee at its first matching unit.
        if ( parameters.hasValue( "Units" ) && parameters.collectionValue( "Units" ).size() > 0 ) {
            Collection units = parameters.collectionValue( "Units" );
            Query q = new Query();
            q.setDocumentType( "Employee" );
            q.add( Query.exp( "Active", "=", new Value( true ) ) );
            q.sort( "Employee", true );
            CollectionDocument all = application.performQuery( q );
            for ( int i = 0; i < all.getDocumentCount(); i++ ) {
                Document employee = all.getDocument( i );
                Value unit = employee.getValue( "Unit" );
                if ( unit == null || unit.isNull() ) continue;
                for ( int u = 0; u < units.size(); u++ ) {
                    if ( unit.getType() == Value.COLLECTION ? unit.collectionValue().contains( units.get( u ) )
                                                            : unit.equals( units.get( u ) ) ) {
                        addEmployee( employee, result, links );
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Null documents are skipped. An employee whose DocumentLink equals one already in links is
     * not added again, so the first occurrence fixes the order.
     */
    private static void addEmployee( Document employee, List result, List links ) {
        if ( employee == null ) return;
        DocumentLink link = new DocumentLink( employee );
        if ( links.contains( link ) ) return;
        links.add( link );
        result.add( employee );
    }

    /**
     * The entries of the chosen types of the employee on the day, separated by commas.
     */
    protected String getEntries( Document parameters, Document employee, DateTime day ) {
        List entries = new ArrayList();
        DocumentLink employeeLink = new DocumentLink( employee );
        DateTime dayEnd = new DateTime( day );
        dayEnd.setMidnight( true );

        // isWorkingDay returns 2 (FULL_HOLIDAY) both for full holidays and for days at or beyond
        // WorkingDaysWeek counted from Monday, so half holidays are not listed. With
        // WorkingDaysWeek 5, a Saturday maps to (7-2+7)%7 = 5, which is not below 5, so it shows
        // Holiday.
        if ( isChosen( parameters, "Holiday" ) ) {
            Calendar calendar = projectile.getCalendar( employee.stringValue( "Filiale" ) );
            if ( calendar != null && calendar.isWorkingDay( day ) == 2 ) {
                entries.add( application.getCaption( "Chart", "Holiday" ) );
            }
        }
        if ( isChosen( parameters, "Absence" ) ) {
            Query q = new Query();
            q.setDocumentType( "WorkingTime" );
            // Access control is off, so absences are found whatever the current user may read.
            // Each distinct presence caption is listed once per day.
            q.setAccessControl( false );
            q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
            q.add( Query.exp( "Date", ">=", new Value( day ) ) );
            q.add( Query.exp( "Date", "<=", new Value( dayEnd ) ) );
            q.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ) );
            CollectionDocument absences = application.performQuery( q );
            for ( int i = 0; i < absences.getDocumentCount(); i++ ) {
                String presence = absences.getDocument( i ).stringValue( "Presence" );
                String caption = application.getCaption( "Value.Presence", presence );
                if ( !entries.contains( caption ) ) entries.add( caption );
            }
        }
        if ( isChosen( parameters, "TimeEntry" ) ) {
            Query q = new Query();
            q.setDocumentType( "TimeEntry" );
            // This query has only an upper bound and uses default access control. Entries that
            // ended before the day are dropped below, using DateEnd or, when DateEnd is missing,
            // Date. A multi-day appointment therefore appears on each day it spans.
            q.add( Query.exp( "Users", "contains", new Value( employeeLink ) ) );
            q.add( Query.exp( "Date", "<=", new Value( dayEnd ) ) );
            q.sort( "Date", true );
            CollectionDocument timeEntries = application.performQuery( q );
            for ( int i = 0; i < timeEntries.getDocumentCount(); i++ ) {
                Document timeEntry = timeEntries.getDocument( i );
                DateTime entryEnd = timeEntry.dateTimeValue( "DateEnd" );
                if ( entryEnd == null ) entryEnd = timeEntry.dateTimeValue( "Date" );
                if ( entryEnd != null && entryEnd.compare( day ) >= 0 ) entries.add( timeEntry.stringValue( "Name" ) );
            }
        }
        if ( isChosen( parameters, "Action" ) ) {
            Query q = new Query();
            q.setDocumentType( "Action" );
            q.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
            q.add( Query.exp( "Date", ">=", new Value( day ) ) );
            q.add( Query.exp( "Date", "<=", new Value( dayEnd ) ) );
            CollectionDocument actions = application.performQuery( q );
            for ( int i = 0; i < actions.getDocumentCount(); i++ ) {
                // Action names, like appointment names, may appear more than once.
                entries.add( actions.getDocument( i ).stringValue( "Name" ) );
            }
        }
        StringBuffer text = new StringBuffer();
        for ( int i = 0; i < entries.size(); i++ ) {
            // Null entries are skipped. An empty result string makes evaluate leave the cell
            // unset.
            if ( entries.get( i ) == null ) continue;
            if ( text.length() > 0 ) text.append( ", " );
            text.append( entries.get( i ) );
        }
        return text.toString();
    }

    /**
     * Whether entries of the type are shown: all are when no types are chosen.
     */
    private static boolean isChosen( Document parameters, String entryType ) {
        // A missing or empty EntryTypes selects all four types. Otherwise the type name is matched
        // as a Value in the collection.
        if ( !parameters.hasValue( "EntryTypes" ) || parameters.collectionValue( "EntryTypes" ).size() == 0 )
            return true;
        return parameters.collectionValue( "EntryTypes" ).contains( new Value( entryType ) );
    }

    /**
     * Writes the calendar and shows it in a view that keeps the chart document (for Refresh)
     * and takes the calendar's commands.
     */
    protected void show( Document parameters, ChartResult result ) {
        DocumentWriter writer = new DocumentWriter();
        format( writer );
        // The file is written and added to the result before the view is set up, so a failure
        // while opening the view still leaves the file in the result.
        try {
            File file = getOutputFile( getOutputDirectory(), (byte) 0 );
            writer.write( file );
            result.addFile( file, false );
            View view = result.getView();
            view.setData( parameters );
            view.setActionListener( new ActionListener_AppointmentChartCalendar( application ) );
            application.show( view );
            // Reached only when every step above succeeded.
            shown = true;
        }
        catch ( IOException ex ) {
            // Both failures are handled alike: logged and reported as invalid, with shown left
            // false so that evaluate returns false.
            application.log( ex );
            result.setErrorMessage( new LocalizedString( "Chart", "The calendar could not be shown" ) );
            result.setValid( false );
        }
        catch ( ApplicationException ex ) {
            application.log( ex );
            result.setErrorMessage( new LocalizedString( "Chart", "The calendar could not be shown" ) );
            result.setValid( false );
        }
    }

}
