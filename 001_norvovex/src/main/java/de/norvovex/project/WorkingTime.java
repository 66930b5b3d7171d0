/*
 * Reads a working-time document as a list of time entries with per-entry notes, and keeps its
 * access rights aligned with the linked employee. On first use the "Times" text is parsed into a
 * Periods holder, falling back to the "Duration" value. getDependentPeriod turns entry i into a
 * DependentTimePeriod carrying line i of the note and internal note fields. The notes and internal
 * notes are cached in their own lists in the same lazy way, so later changes to the document are
 * not seen once a cache is filled. The static createRights derives the document's owner and rights
 * from the employee linked in "Employee".
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.Tokenizer;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Representation of a WorkingTime document.
* The 'times' field may consist of periods or of plain numbers; if it yields nothing,
* the duration is used as a single number.
*/

public class WorkingTime implements TimeTrackerConstants {

    /**
     * Wrapped document; it is read directly except for the cached periods and notes.
     */
    protected Document document;

    public WorkingTime( Document document ) {
        this.document = document;
    }

    /**
     * Filled once by loadPeriods and never reset.
     */
    private Periods periods;

    /**
     * Always leaves at least one entry, because the "Duration" number is used when "Times" yields
     * nothing. Example: "1;2-3;8>2" gives 1.0, the period parsed from "2-3" and 8.0, and the text
     * after '>' ("2") is read as the running index.
     */
    private void loadPeriods() {
        if( periods == null ) {
            periods = new Periods();
            String times = document.stringValue( "Times" );
            periods.periods = parse( times, document.dateTimeValue( "Date" ) );
            if( periods.periods.size() == 0 )
                periods.periods.add( new Double( document.doubleValue( "Duration" ) ) );
            // set running period
            // may be formatted: "1;2-3;8> 3"
            if( times != null && times.indexOf( ">" ) != -1 ) {
                periods.running = new Value( times.substring( times.indexOf( ">" ) + 1 ) ).intValue();
                // should then be a number
            }
        }
    }

    /**
        parse times including period and return a vector of periods and times.
        This code can be used everywhere, where times should be read
    */

    public static Vector parse( String text, DateTime date ) {
        // Splits the text before any '>' on ';' or ','. Each token containing '-' becomes a
        // TimePeriod on the given date, so even a negative number like "-2" is tried as a period,
        // and every other token becomes a Double. A '-' token that TimePeriod cannot parse is
        // dropped. Any exception, such as from a non-numeric token like "abc", logs a warning and
        // discards the whole text by returning an empty Vector. Null text also gives an empty
        // Vector.
        Vector periods = new Vector();
        try {
            if( text != null ) {
                String body = text.indexOf( ">" ) != -1 ? text.substring( 0, text.indexOf( ">" ) ) : text;
                StringTokenizer tokenizer = new StringTokenizer( body.trim(), ";," );
                while( tokenizer.hasMoreTokens() ) {
                    String token = tokenizer.nextToken().trim();
                    // check whether this is period of hours or a number
                    if( token.indexOf( "-" ) != -1 ) {
                        // it may be a time period
                        TimePeriod period = TimePeriod.parse( token, date );
                        if( period != null )
                            periods.addElement( period );
                    }
                    else {
                        Double time = new Double( token );
                        periods.addElement( time );
                    }
                }
            }
            return periods;
        }
        catch( Exception ex ) {
            Server.getServer().log( new ApplicationException( ex,
                new LocalizedString( "Error", "Warning: could not parse \"" + text + "\": times ignored" ) ) );
            return new Vector();
        }
    }

    /**
     * Never below 1 because of the Duration fallback in loadPeriods.
     */
    public int getPeriodCount() {
        loadPeriods();
        return periods.periods.size();
    }

    /**
        get DependentTimePeriod from index.
        This method will never return 'null', if the time at this index is a number.
    */

    public DependentTimePeriod getDependentPeriod( int i ) {
        // A TimePeriod entry becomes a presence period with start and end. A number becomes a
        // presence period holding that amount, adjusted by "Mode". Both branches build a period,
        // so any valid index gives a non-null result, while an index from getPeriodCount upward
        // makes Vector.get throw.
        loadPeriods();
        Object time = periods.periods.get( i );
        DependentTimePeriod period = null;
        if( time instanceof TimePeriod )
            period = new DependentTimePeriod(
                document.dateTimeValue( "Date" ),
                ( (TimePeriod)time ).getStart(),
                ( (TimePeriod)time ).getEnd(), null, TTType.PRESENCE,
                document.stringValue( "Presence" ),
                getNote( i ), getInternalNote( i ), null, null, null, null, null, (byte)0, null );
        else {
            // A missing "Mode" counts as 0, which keeps the stored number.
            byte mode = (byte)( document.hasValue( "Mode" ) ? document.intValue( "Mode" ) : 0 );
            // check for mode
            double timeAmount = ( (Double)time ).doubleValue();
            // Any non-zero mode replaces the stored number with the employee's estimated working
            // time for the date. Mode 1 halves it unless the calendar reports a holiday. Example:
            // an estimate of 8.0 gives 4.0 with mode 1 on a non-holiday and 8.0 with mode 2. Any
            // failure is logged and the amount becomes 0.
            if( mode != 0 ) {
                Application app = document.getApplication();
                DocumentLink employeeLink = document.documentLinkValue( "Employee" );
                employeeLink.setAccessControl( false );
                try {
                    Document employee = app.getDocument( employeeLink );
                    timeAmount = new Employee( employee )
                                 . getEstimatedWorkingTime( document.dateTimeValue( "Date" ) );
                    if( mode == 1 &&
                        new Employee( employee ) . getCalendar() . isHoliday( document.dateTimeValue(
                        "Date" ) ) == 0 )
                        // only substract the time for half of it, if it is  no holiday
                        timeAmount /= 2;
                }
                catch( Exception ex ) {
                    app.log( ex );
                    timeAmount = 0;
                }
            }
            period = new DependentTimePeriod( document.dateTimeValue( "Date" ),
                null, null, new Double( timeAmount ), TTType.PRESENCE, document.stringValue( "Presence" ),
                getNote( i ), getInternalNote( i ),
                null, null, null, null, null, mode, null );
        }
        // Only the entry whose index matches the number after '>' is opened.
        if( i == periods.running )
            period.open();
        return period;
    }

    /**
     * Gives the document an owner plus relatives and friends rights derived from its employee. The
     * rights come from the access IDs computed for the employee document, and the owner is the
     * user named by the employee link's first key. The rights are always set on the document, but
     * saved only when one of the three values changed and save is true. Without an "Employee" link
     * nothing is set; load failures are logged.
     */
    public static void createRights( Document document, boolean save )
        throws DatastoreException {

        Application app = document.getApplication();
        AccessManager accessManager = app.getAccessManager();
        Projectile projectile = (Projectile)app.getData( "Projectile" );

        // make sure the groups of the employee exist
        DocumentLink employee = document.documentLinkValue( "Employee" );
        // The employee's groups are ensured before the employee is loaded, so they exist even if
        // loading fails below.
        if( employee != null ) {
            projectile.assureGroup( Employee.getUnitManagersGroupName( employee ) );
            projectile.assureGroup( Employee.getUnitMembersGroupName( employee ) );
        }
        if( employee == null )
            return;

        // load the employee
        try {
            // Access control is turned off so the employee can be read regardless of the current
            // user's rights.
            employee.setAccessControl( false );
            Document employeeDoc = app.getDocument( employee );

            int[] access = projectile.getAccessIDs( employeeDoc );
            AccessFormat accessFormat = accessManager.getRights( document, true );

            // compare the rights of the current document with the expected rights
            boolean changes = false;
            if( accessFormat.relatives != access[0] ) {
                changes = true;
                accessFormat.relatives = access[0];
            }
            if( accessFormat.friends != access[1] ) {
                changes = true;
                accessFormat.friends = access[1];
            }

            // check whether the employee document is the owner
            User user = accessManager.getUserByName( employee.getKey( 0 ) );
            if( accessFormat.owner != user.getId() ) {
                changes = true;
                accessFormat.owner = user.getId();
            }

            document.setAccess( accessFormat );
            if( changes && save )
                try {
                document.save( true );
            }
            catch( ApplicationException ex ) {
                app.log( ex );
            }
        }
        catch( AccessException ex ) {
            app.log( ex );
        }
        catch( DataNotFoundException ex ) {
            app.log( ex );
        }
    }

    /**
     * Joins the note of each entry with newlines and writes an empty line for an entry without a
     * note, so line k belongs to entry k. Example: two entries, with note "a" and none, give
     * "a\n".
     */
    public String getNote() {
        StringBuffer result = new StringBuffer();
        for( int i = 0; i < getPeriodCount(); i++ ) {
            if( i > 0 )
                result.append( '\n' );
            String note = getNote( i );
            if( note != null )
                result.append( note );
        }
        return result.toString();
    }

    private List notes;

    /**
     * Builds the note lines once. The further note linked in "FurtherNote" is appended to "Note",
     * each doubled backslash becomes one, and the text is split on newlines; a tokenizing failure
     * leaves an empty list. Returns null for an index beyond the lines or for an empty line.
     */
    public String getNote( int index ) {
        if( notes == null ) {
            String noteString = document.stringValue( "Note" );

            // load further note
            Value furtherNote = document.getValue( "FurtherNote" );
            if( !furtherNote.isNull() )
                noteString = ( noteString == null ? "" : noteString ) + ExtendedNote.getNote(
                    document.getApplication(),
                    furtherNote.documentLinkValue(), "FurtherNote" );

            // translate string
            if( noteString == null )
                noteString = "";
            noteString = StringUtils.change( "\\\\", "\\", noteString );
            try {
                notes = Tokenizer.tokenize( noteString, "\n", null, false, false );
            }
            catch( Exception ex ) {}
            if( notes == null )
                notes = new ArrayList();
        }
        if( notes.size() <= index )
            return null;
        String note = (String)notes.get( index );
        if( note != null && note.length() == 0 )
            return null;
        return note;
    }

    /**
     * Same layout as getNote(), built from the internal note lines.
     */
    public String getInternalNote() {
        StringBuffer result = new StringBuffer();
        for( int i = 0; i < getPeriodCount(); i++ ) {
            if( i > 0 )
                result.append( '\n' );
            String internalNote = getInternalNote( i );
            if( internalNote != null )
                result.append( internalNote );
        }
        return result.toString();
    }

    private List internalNotes;

    /**
     * Same rules as getNote(int), read from "InternalNote" and the link in "FurtherInternalNote".
     */
    public String getInternalNote( int index ) {
        if( internalNotes == null ) {
            String internalNoteString = document.stringValue( "InternalNote" );

            // load further note
            Value furtherNote = document.getValue( "FurtherInternalNote" );
            if( !furtherNote.isNull() )
                internalNoteString = ( internalNoteString == null ? "" : internalNoteString ) + ExtendedNote.getNote(
                    document.getApplication(),
                    furtherNote.documentLinkValue(), "FurtherInternalNote" );

            // translate string
            if( internalNoteString == null )
                internalNoteString = "";
            internalNoteString = StringUtils.change( "\\\\", "\\", internalNoteString );
            try {
                internalNotes = Tokenizer.tokenize( internalNoteString, "\n", null, false, false );
            }
            catch( Exception ex ) {}
            if( internalNotes == null )
                internalNotes = new ArrayList();
        }
        if( internalNotes.size() <= index )
            return null;
        String internalNote = (String)internalNotes.get( index );
        if( internalNote != null && internalNote.length() == 0 )
            return null;
        return internalNote;
    }

    /**
     * Holds the parsed entries, each a TimePeriod or a Double, and the index of the running entry,
     * which stays -1 when "Times" has no '>'.
     */
    private class Periods {

        protected Vector periods;
        protected int running = -1;
    }

}
