/*
 * Copies each WorkingTime document in a collection into a new record of a CSV datastore looked up
 * by name, one record per document. Each record holds start and end times, presence, the
 * employee's login and the employee's name. Documents of any other type are skipped. formatDate
 * turns a date plus a duration in decimal hours into a "yyyy-MM-dd-THH:mm" string, carrying
 * overflowing minutes and hours into later days, months and years. A message is shown once at the
 * end whenever the collection was non-empty, even if every document was skipped or failed.
 */
package de.norvovex.modules.skyrix;

import java.util.Calendar;
import java.util.TimeZone;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

public class SkyrixWorkingTimeExport
{
    
    /**
     * Export of working times (including absences)
     * 
     * A DateTime value is exported as date with start time and end time in the form
     * 
     * 2008-06-22-T14:00
     * 
     * @param application
     * @param workingTimes - a collection document with WorkingTime documents
     */
    public static void exportWorkingTimes( Application application, CollectionDocument workingTimes )
    {
        
        // The datastore under this name must be a CSVDatastore; otherwise the cast throws before
        // any record is written.
        CSVDatastore skyrixDatastore = (CSVDatastore)application.getDatastore( "Skyrix" );
        
        for ( int i = 0; i < workingTimes.getDocumentCount(); i++ )
        {
            Document workingTime = workingTimes.getDocument( i );
            
            if ( workingTime.getType().equals( "WorkingTime" ))
            {
            
                String start = "";
                String end = "";
                double duration = 0d;

                // A missing duration stays 0, so the end time equals the start time.
                if ( workingTime.getValue( "Duration" ) != null && 
                        !workingTime.getValue( "Duration" ).isNull() )
                    duration = workingTime.doubleValue( "Duration" );

                // Start and end are built from the same Date, the start with no offset. A missing
                // Date leaves both as empty strings.
                if ( workingTime.getValue( "Date" ) != null && 
                        !workingTime.getValue( "Date" ).isNull() )
                {
                    start = formatDate( workingTime.dateValue( "Date" ), 0d );
                    end = formatDate( workingTime.dateValue( "Date" ), duration );
                }

                String extra = "";

                String presence = "";            
                if ( workingTime.getValue( "Presence" ) != null && 
                        !workingTime.getValue( "Presence" ).isNull() )
                    presence = workingTime.stringValue( "Presence" );

                // The employee name is the link's first key. Access control is switched off on the
                // link before that key is read and before the link is used to fetch the employee
                // document.
                DocumentLink link = null;
                String employeeName = "";            
                if ( workingTime.getValue( "Employee" ) != null && 
                        !workingTime.getValue( "Employee" ).isNull() )
                {
                    link = workingTime.documentLinkValue( "Employee" );
                    link.setAccessControl( false );
                    employeeName = link.getKey( 0 );
                }

                String login = "";

                if ( link != null )
                {
                    Document employeeDoc = null;
                    // Lookup failures go to handleException and leave employeeDoc null, so the
                    // login stays empty but the record is still written.
                    try
                    { 
                        employeeDoc = application.getDocument( link );
                    }        
                    catch ( DataNotFoundException ex )
                    {
                        application.handleException( ex );
                    }
                    catch ( AccessException ex )
                    {
                        application.handleException( ex );
                    }

                    if ( employeeDoc != null && employeeDoc.getValue( "Login" ) != null && 
                            !employeeDoc.getValue( "Login" ).isNull() )
                        login = employeeDoc.stringValue( "Login" );
                }

                // A fresh record is created for every working time. Save failures go to
                // handleException, and the loop continues with the next document.
                Document skyrixExportDoc = application.createDocument( skyrixDatastore,
                        "Skyrix_WorkingTime" );

                skyrixExportDoc.setValue( "Start", new Value( start ));
                skyrixExportDoc.setValue( "End", new Value( end ));
                skyrixExportDoc.setValue( "Presence", new Value( presence ));
                skyrixExportDoc.setValue( "Extra", new Value( " " ));
                skyrixExportDoc.setValue( "Login", new Value( login ));
                skyrixExportDoc.setValue( "EmployeeName", new Value( employeeName ));

                try
                {
                    skyrixExportDoc.save( true );
                }
                catch ( DataNotFoundException ex )
                {
                    application.handleException( ex );
                }
                catch ( DatastoreException ex )
                {
                    application.handleException( ex );
                }
                catch ( ApplicationException ex )
                {
                    application.handleException( ex );
                }
            }
       }
        
       if ( workingTimes.getDocumentCount() > 0 )
       {
           String message = application.getCaption( "System", "Working times and absences have been exported" );
           application.showMessage( message );
       }
    }

    
    /**
     * Formats the date for the export
     * 
     * @param date - projectile date value
     * @param duration - hours added to the time of the date
     * @return The correct formatted date
     */
    protected static String formatDate( DateTime date, double duration )
    {
        // The whole hours go to addHours. The fractional part is scaled to hundredths of an hour,
        // and times 0.6 turns it into minutes; the added 0.05 lifts values such as 29.99999 over
        // the integer boundary. For duration 1.5 with addHours 1: 150 - 100 = 50, then 50 * 0.6 +
        // 0.05 = 30.05, giving 30 minutes.
        int addHours = ( new Value( duration )).intValue();
        double temp = duration * 100d - ( addHours * 100 );
        temp = temp * 0.6 + 0.05;
        int addMinutes = ( new Value( temp )).intValue();
        String minute  = "";
        String hour    = "";
        String day     = "";
        String month   = "";
        String year    = "";
        
        // These sums can exceed 59 minutes or 23 hours and are normalised below.
        int minuteInt = date.get( Calendar.MINUTE ) + addMinutes;
        int hourInt   = date.get( Calendar.HOUR_OF_DAY ) + addHours;
        int dayInt    = date.get( Calendar.DATE );
        int monthInt  = date.get( Calendar.MONTH ) + 1;
        int yearInt   = date.get( Calendar.YEAR );
        
        // Minutes above 59 and hours above 23 carry into the next hour and day.
        Calendar carry = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ));
        // clear() drops the current time's seconds and milliseconds. A lenient Calendar in UTC has
        // no daylight-saving gaps, so set() rolls any overflow over exactly. Example: 23:45 plus
        // 0.5 hours gives minute 75 at hour 23, which becomes 00:15 on the next day; on December
        // 31 the month and year roll over too.
        carry.clear();
        carry.set( yearInt, monthInt - 1, dayInt, hourInt, minuteInt );
        minuteInt = carry.get( Calendar.MINUTE );
        hourInt   = carry.get( Calendar.HOUR_OF_DAY );
        dayInt    = carry.get( Calendar.DATE );
        monthInt  = carry.get( Calendar.MONTH ) + 1;
        yearInt   = carry.get( Calendar.YEAR );
        
        // Minute, hour, day and month are zero-padded to two digits, so 5 becomes "05".
        if ( minuteInt < 10 )            
            minute = "0" + ( new Value( minuteInt )).stringValue();
        else
            minute = ( new Value( minuteInt )).stringValue();
        
        if ( hourInt < 10 )   
            hour = "0" + ( new Value( hourInt )).stringValue();
        else
            hour = ( new Value( hourInt )).stringValue();
        
        if ( dayInt < 10 )   
            day = "0" + ( new Value( dayInt )).stringValue();
        else
            day = ( new Value( dayInt )).stringValue();
        
        if ( monthInt < 10 )   
            month = "0" + ( new Value( monthInt )).stringValue();
        else
            month = ( new Value( monthInt )).stringValue();
        
        // The year is not padded.
        year = ( new Value( yearInt )).stringValue();
        String result = "";
        
        // Builds, for example, "2008-06-22-T14:00", with a dash before the "T".
        result =  year + "-" + month + "-" + day + "-" + "T" + hour + ":" + minute;
        
        return result;
    }   
}
