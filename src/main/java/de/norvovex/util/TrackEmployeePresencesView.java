/*
 * Builds an editable grid of daily presences for one or more employees over a date range and
 * writes the edits back into one TimeTrackerBase per employee. The constructor takes employees
 * from the input document's Employees, Employee or Units entries, with Units expanded recursively
 * into subunits, and reads Begin and End. It then calls install, which rebuilds the whole grid
 * from each tracker's current state into a fresh document holding one "Data_x_y" value per
 * employee and day. The buttons drive the flow: Preview and Save run applyData, which reads the
 * cells back and turns them into added presences or clears through setAbsence and setClear, and
 * then rebuild the grid. Save also stores the trackers and deletes queued planned shifts, while
 * Reset drops the tracker cache. Trackers are cached in timeTracker, and planned-shift documents
 * to delete wait in pendingShiftRemovals until Save; getShifts hides them meanwhile.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.entity.base.SimpleNamedDataSupport;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.Log;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.projectile.impl.TimeTrackerImpl;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class TrackEmployeePresencesView extends BasicView implements TimeTrackerConstants
{
    /**
     * Day modes returned by getTypeOfAbsence; applyData passes mode 1 to setAbsence for any cell
     * value starting with HALF_DAY and mode 2 otherwise.
     */
    protected final String FULL_DAY = "Full";
    protected final String HALF_DAY = "Half";
    /**
     * Marks a day whose tracked data cannot be shown as one presence type; install then shows a
     * read-only label instead of an input.
     */
    protected final String BLOCKED = "Blocked";
    /**
     * Cell values bounding a run of days that applyData clears; CLEAR alone clears only its own
     * day unless isNext finds a matching CLEAR_END later.
     */
    protected final String CLEAR = "Clear";
    protected final String CLEAR_END = "Clear End";
    protected final String EMPTY = "";
    /**
     * Appended to a presence value to mark the last day of a run, e.g. value V on a first day and
     * V + END on a later day.
     */
    protected final String END = " End";

    /**
     * Employee DocumentLinks in display order; the index in this list is the x of every "Data_x_y"
     * key and sets the column order of the grid.
     */
    protected ValueList employees;
    /**
     * Date range shown; end is replaced in the constructor by the last day covered by the first
     * employee's tracker.
     */
    protected DateTime begin;
    protected DateTime end;

    /**
     * Cache of TimeTrackerBase objects keyed by employee DocumentLink, filled lazily by
     * getTimeTracker and replaced by an empty table on Reload so that trackers are read anew.
     */
    private Hashtable timeTracker;

    /**
     * Set from the ShowRepresentative customization; adds a representative select box per employee
     * in row 2 and makes applyData store the chosen representative.
     */
    private boolean withRepresentative = false;

    /**
     * WorkingTime documents of planned shifts cleared by setClear; they are deleted only on Save,
     * dropped on Reload, and filtered out of getShifts results until then.
     */
    private List pendingShiftRemovals = new ArrayList();

    /**
     * Number of employee columns after which the two date columns repeat; 6 unless the Projectile
     * customization sets TrackEmployeePresences_EmployeesBetweenDateColumns.
     */
    private int employeesBetweenDateColumns;

    /**
     * When no employee remains after reading the document and expanding units, it only shows a
     * message and returns, so no grid and no action listener get installed.
     */
    public TrackEmployeePresencesView( Document document ) throws Exception
    {
        super( document.getApplication() );

        setName( application.getCaption( "TrackEmployeePresencesView", "TrackEmployeePresencesView"));
        setCaption( application.getCaption( "TrackEmployeePresencesView", "TrackEmployeePresencesView" ));

        redisplay();

        this.timeTracker = new Hashtable();
        final Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        Document config = projectile.getCustomization( "Projectile" );
        Document configRepresentative = projectile.getCustomization( "TrackEmployeePresenceView" );

        this.employeesBetweenDateColumns = 6;
        if ( config != null  &&  config.hasValue( "TrackEmployeePresences_EmployeesBetweenDateColumns" ))
        {
            this.employeesBetweenDateColumns = config.intValue( "TrackEmployeePresences_EmployeesBetweenDateColumns" );
        }

        if ( configRepresentative != null  &&  configRepresentative.hasValue( "ShowRepresentative" )
             &&  configRepresentative.booleanValue( "ShowRepresentative" ))
        {
            withRepresentative = true;
        }


        // Starts as an empty list so that the single Employee value or addUnit can append to it
        // when the document has no Employees collection.
        this.employees = new ValueListImpl( application );

        if ( document.hasValue( "Employees" ))
        {
            this.employees = document.collectionValue( "Employees" );
        }
        else if ( document.hasValue( "Employee" ))
        {
            this.employees.add( document.getValue( "Employee" ));
        }

        // install loops from begin while the day is not after end, so an End before Begin yields
        // no day rows.
        this.begin = document.dateTimeValue( "Begin" );
        this.end = document.dateTimeValue( "End" );

        ValueList units = new ValueListImpl( application );
        if ( document.hasValue( "Units" ))
        {
            units = document.collectionValue( "Units" );
            for (int i = 0; i < units.size(); i++)
            {
                // Managers, members and subunit members with sufficient access are appended after
                // any employees listed directly.
                addUnit( units.get( i ).documentLinkValue() );
            }
        }

        // Checked after units are expanded, so a document naming only units can still yield
        // employees.
        if ( this.employees.size() < 1 )
        {
            application.getCurrentView().showMessage( application.getCaption( "System", "No data found" ));
            return;
        }

        // adjust end of time shown
        TimeTrackerBase tt = getTimeTracker( this.employees.get( 0 ).documentLinkValue() );

        // Without the first employee's tracker the document's End is kept.
        if ( tt != null )
        {
            // End becomes the tracker's start day plus its day count minus one, e.g. a start on
            // the 1st with 31 days ends on the 31st; this first tracker was already created and
            // cached using the End read from the document.
            this.end = new DateTime(tt.getStartDay());
            this.end.add( Calendar.DAY_OF_MONTH, tt.getDayCount()-1 );
        }


        // Builds the grid with the adjusted range; the earlier redisplay shows only name and
        // caption.
        install();
        redisplay();
    }

    /**
     * Classifies one tracker day into {presence type, FULL_DAY or HALF_DAY, subtype}; the type is
     * BLOCKED for jobs, job time, several presences or a plain PRESENT period, a planned-shift
     * type when only a shift exists, and empty when nothing is found.
     */
    private String[] getTypeOfAbsence( TimeTrackerBase tt, int day, double workingTimeDay )
    {
        String absenceType = "";// halt absence type und An/Abwesend
        String dayMode = FULL_DAY;
        String subType = null;

        TimePeriods jobs = tt.getPeriods( day, TTType.JOB );
        double jobTime = tt.getUnfixedTime( day, TTType.JOB );

        // The day's periods from getPeriods( false, true, true ) are counted as presences here and
        // cast to DependentTimePeriod below.
        List presences = tt.getDay( day ).getPeriods( false, true, true );
        CollectionDocument shifts = getShifts( tt, day );

        if ( jobs.periodCount() == 0  &&  jobTime == 0.0 )
        {
            if ( presences.size() > 1 ) absenceType = BLOCKED; // multiple presences present
            else if ( presences.size() == 1 ) //exactly one presence
            {
                DependentTimePeriod period = (DependentTimePeriod) presences.get( 0 );
                if ( period.getName().equals( WorkingTimeType.PRESENT.toString() )) absenceType = BLOCKED; // not halt absence type
                else
                {
                    absenceType = period.getName();
                    byte mode = period.getMode();
                    // Mode 1 periods are half days; setAbsence maps the half-day types back to
                    // HOLIDAY and SICKNESS when the cell is applied again.
                    if ( mode == 1 )
                    {
                        dayMode = HALF_DAY;
                        // map to the half-day presence types
                        if ( absenceType.equals( WorkingTimeType.HOLIDAY.toString() )) absenceType = WorkingTimeType.HALF_VACATION.toString();
                        if ( absenceType.equals( WorkingTimeType.SICKNESS.toString() )) absenceType = WorkingTimeType.HALF_SICKNESS.toString();
                    }
                    else if ( mode == 0 )
                    {
                        // A mode 0 period counts as half a day when half its hours are below the
                        // working time, e.g. 6 hours on an 8-hour day gives 3 < 8, so HALF_DAY,
                        // while 16 hours gives 8, not below 8, so FULL_DAY.
                        if (( period.getHours() / 2.0 ) < workingTimeDay )
                            dayMode = HALF_DAY;
                    }
                    subType = period.getSubType();
                }
            }
            else // no presence at all on this day
            {
                if ( shifts.getDocumentCount() > 0 ) // planned presence
                {
                    absenceType = WorkingTimeType.PRESENT_PLANNED.toString();
                    dayMode = FULL_DAY;

                    // Only the first planned shift supplies the subtype.
                    Document shiftDoc = shifts.getDocument( 0 );
                    if ( !shiftDoc.getValue( "SubType" ).isNull() ) subType = shiftDoc.stringValue( "SubType" );
                }
            }
        }
        else absenceType = BLOCKED; // contains jobs

        // install uses elements 0 and 2, joining type and subtype into the cell value, and isNext
        // compares element 0.
        return new String[]{absenceType, dayMode, subType};
    }

    /**
     * True only when the day has no job or presence periods, no unfixed job or presence time, and
     * no planned shift left after pendingShiftRemovals; install then offers an input for a new
     * entry.
     */
    private boolean isDayEmpty( TimeTrackerBase tt, int day )
    {
        TimePeriods presences = tt.getPeriods( day, TTType.PRESENCE );
        double presenceTime = tt.getUnfixedTime( day, TTType.PRESENCE );

        TimePeriods jobs = tt.getPeriods( day, TTType.JOB );
        double jobTime = tt.getUnfixedTime( day, TTType.JOB );

        if ( jobs.periodCount() == 0  &&  presences.periodCount() == 0  &&  presenceTime == 0.0  &&  jobTime == 0.0 )
        {
            CollectionDocument shifts = getShifts( tt, day );
            if ( shifts.getDocumentCount() > 0 ) // planned presence
            {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Finds WorkingTime documents of the tracker's employee on the date of the given day index
     * whose Presence matches PRESENT_PLANNED, with access control switched off on the query.
     */
    private CollectionDocument getShifts( TimeTrackerBase tt, int day )
    {
        // check for planned presences
        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.setAccessControl( false );
        query.add( Query.exp( "Employee", "=", new Value( tt.getEmployee().createDocumentLink())));
        query.add( Query.exp( "Date", "=", new Value( tt.getDate( day ))));
        query.add( Query.exp( "Presence", "~*", new Value( WorkingTimeType.PRESENT_PLANNED.toString())));
        CollectionDocument shifts = application.performQuery( query );
        // shifts cleared by a preview are removed on save only, so they are not shown meanwhile
        for ( int i = 0; i < pendingShiftRemovals.size(); i++ ) shifts.removeDocument( (Document) pendingShiftRemovals.get( i ));

        return shifts;
    }

    /**
     * Rebuilds the whole view from tracker state into a new DocumentImpl, so any cell edit not yet
     * passed through applyData is lost; Preview and Save therefore call applyData before it.
     */
    protected void install()
    {
        ViewComponent c;

        setDocument( new DocumentImpl( application ));

        clear();

        setName( application.getCaption( "TrackEmployeePresencesView", "TrackEmployeePresencesView"));
        setCaption( application.getCaption( "TrackEmployeePresencesView", "TrackEmployeePresencesView" ));

        redisplay();

        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        // TrackShifts is registered as a collection holding only the TrackPresence entries whose
        // string starts with PRESENT_PLANNED, and it is offered in cells that may only get planned
        // presences.
        String plannedPresences = "TrackShifts";

        ValueList presenceTypes = application.getCollectionManager().getCollection( "TrackPresence" );
        ValueList shifts = new ValueListImpl( application );
        for (int i = 0;  i < presenceTypes.size(); i++)
        {
            Value value = presenceTypes.get( i );
            if ( value.stringValue().startsWith( WorkingTimeType.PRESENT_PLANNED.toString() ) ) shifts.add( value );
        }

        application.getCollectionManager().put( plannedPresences, shifts );

        // Bedienelemente oben links
        c = createViewComponent((byte) 2, "Button_Preview", 0 , 0, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Preview" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Preview" );

        c = createViewComponent((byte) 2, "Button_Reset", 2 , 0, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Reset" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Reload" );
                
        c = createViewComponent((byte) 2, "Button_Save", 4 , 0, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Save" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Save" );

        c = createViewComponent((byte) 2, "Button_Cancel", 6 , 0, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Close" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Cancel" );

        // eimploye title
        c = createViewComponent( (byte) 1, "Employee_Name", 0 , 1, 2, 1);
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Employee" ));
        
        if ( withRepresentative )
        {
            // representative title
            c = createViewComponent( (byte) 1, "Employee_Representative", 0 , 2, 2, 1);
            ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Representative" ));
        }


        // date labels in front of each group of employees
        int absX = 0;
        // Columns run left to right: a weekday column, a date column and a spacer before every
        // employeesBetweenDateColumns-th employee, plus a spacer between employees; with 6,
        // employee 0 sits in column 3, employee 1 in 5, employee 5 in 13, and employee 6 in 18
        // after new date columns 15 and 16.
        for ( int i = 0; i < this.employees.size(); i++ )
        {
            // column between employees
            if ( i != 0 ) absX++;

            // first column of employees
            if ( i % this.employeesBetweenDateColumns == 0 )
            {
                // y starts at 2 as in the Data keys and the grid row is y + 1, so the first date
                // sits in row 3, below the name and representative rows.
                int y = 2;
                DateTime day = new DateTime( this.begin );
                while ( day.compare( this.end ) <= 0 )
                {
                    int absY = y + 1;
                    boolean weekend = false;

                    // mark weekend in red
                    if ( day.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY ) weekend = true;
                    if ( day.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY ) weekend = true;

                    // The label shows the first two characters of the localized weekday caption.
                    c = createViewComponent( (byte) 1, "Day_Label_"+absX+"_"+absY, absX, absY, 1, 1);
                    ((LabelComponent) c).setCaption(
                          ( application.getCaption( "Document", projectile.getWeekDay( day )).substring(0, 2 )) +" ");
                    if ( weekend )
                    {
                        c.setForegroundColor( 0xFF0000 );
                        c.setBackgroundColor( 0xDEDEDE );
                    }


                    c = createViewComponent( (byte) 1, "Date_Label1_"+( absX + 1 )+"_"+absY, absX + 1, absY, 1, 1);
                    ((LabelComponent) c).setCaption( day.getDateString());
                    if ( weekend )
                    {
                        c.setForegroundColor( 0xFF0000 );
                        c.setBackgroundColor( 0xDEDEDE );
                    }


                    day.add( Calendar.DAY_OF_MONTH, 1 );
                    y++;
                }

                // two columns for date, one column for empty (separation from next employee)
                absX = absX + 3;
            }

            // x is the employee index used in Data keys, unlike absX, which is the grid column.
            int x = i;

            DocumentLink employee = (DocumentLink)employees.get(i).documentLinkValue();

            // representative select box
            if ( withRepresentative )
            {
                // If reading the representative fails, the exception is logged and the box starts
                // empty.
                Document employeeDoc = null;
                DocumentLink representative = null;
                try
                {
                    employeeDoc = application.getDocument( employee );
                    representative = employeeDoc.documentLinkValue("Representative");
                }
                catch ( AccessException ex )
                {
                    application.log( ex );
                }
                catch ( DataNotFoundException ex )
                {
                    application.log( ex );
                }

                try
                {
                    document.addValue( "Representative_" + i + 1, new Value( (byte) 8 ), false );
                }
                catch ( DuplicateValueException ex )
                {
                }
                document.setProperty( "Representative_" + i + 1, "Query", new Value( "Employees" ) );
                document.setProperty( "Representative_" + i + 1, "DefaultType", new Value( "DOCUMENT_LINK" ) );
                document.setProperty( "Representative_" + i + 1, "IsSelectBox", new Value( true ) );
                document.setProperty( "Representative_" + i + 1, "AllowDuplicates", new Value( false ) );
                document.setProperty( "Representative_" + i + 1, "ShowNavigator", new Value( false ) );
                document.setProperty( "Representative_" + i + 1, "ShowNew", new Value( false ) );
                document.setProperty( "Representative_" + i + 1, "ShowPaste", new Value( false ) );
                document.setProperty( "Representative_" + i + 1, "ShowRemove", new Value( false ) );
                document.setProperty( "Representative_" + i + 1, "AutoTranslate", new Value( false ) );
                document.setProperty( "Representative_" + i + 1, "AllowedDocumentType", new Value( "Employee" ) );

                document.setValue( "Representative_" + i + 1, representative );

                // The select box sits in row 2 of the employee's column.
                c = createViewComponent( (byte) 3, "Representative_"+i + 1, absX , 2, 1, 1);
            }

            // employee title: take absX behind the date-inputs
            c = createViewComponent( (byte) 1, "Employee_Label1_"+i, absX - 1 , 1, 1, 1);
            ((LabelComponent) c).setCaption( " ");
            c = createViewComponent( (byte) 1, "Employee_Label_"+i, absX , 1, 1, 1);
            ((LabelComponent) c).setCaption( application.getCaption( employee, false ));
            c = createViewComponent( (byte) 1, "Employee_Label1_"+i+1, absX - 1 , 2, 1, 1);
            ((LabelComponent) c).setCaption( " ");

            // A missing tracker leaves the column with only its name, but it still uses up a
            // column so later employees keep their layout.
            TimeTrackerBase tt = getTimeTracker( employee );
            if ( tt == null )
            {
                application.log( 1, "could not open timetracker for "+ employee );
                absX++;
            }
            else
            {
                int y = 2;
                DateTime day = new DateTime( this.begin );
                while ( day.compare( this.end ) <= 0 )
                {
                    // workTimeOnDay decides which presence list a cell offers and whether a shown
                    // absence is limited to planned shifts.
                    int absY = y + 1;
                    double workTimeOnDay = 0.0;

                    try
                    {
                        // Access control is switched off on the link before loading; a
                        // DatastoreException is logged, an AccessException is ignored, and either
                        // one leaves the working time at 0.0.
                        employee.setAccessControl( false );
                        workTimeOnDay = new Employee(application.getDocument( employee )).getEstimatedWorkingTime( day );
                    }
                    catch ( DatastoreException ex )
                    {
                        application.log( ex );
                    }
                    catch ( AccessException ex )
                    {
                    }

                    if ( isDayEmpty( tt, y - 2 ) ) // day index: rows start at 2
                    {
                        boolean allowAddAllPresences = false;
                        // if work on day
                        if ( workTimeOnDay > 0.0 )
                        {
                            // check for blocking times
                            DependentTimePeriod period = new DependentTimePeriod(day,
                                                                                 null, //name
                                                                                 null, //caption
                                                                                 new Double( workTimeOnDay ), // hours
                                                                                 TTType.PRESENCE, //type
                                                                                 WorkingTimeType.HOLIDAY.toString(), // presence
                                                                                 null, //subtype
                                                                                 null, // color
                                                                                 null, // description
                                                                                 null, // ttmaxaddtimeset
                                                                                 null, //TTListener
                                                                                 null, //start
                                                                                 null, //end
                                                                                 null, //tag
                                                                                 null, //ProjectTimeTrackingPeriod
                                                                                 (byte) 2, //mode
                                                                                 null ); //script
                            
                            // A full-day HOLIDAY period with the day's hours is built only as a
                            // probe and never added; restrictHoursPeriod may cut its hours, and
                            // only if isAddAble returns 0 with hours left does the cell offer
                            // every TrackPresence type.
                            tt.restrictHoursPeriod( period );
                            if ( tt.isAddAble( period ) == 0 && period.getHours() > 0 )
                            {
                                allowAddAllPresences = true;
                            }
                        }

                        
                        // Both branches build the same input and differ only in the list offered,
                        // either all of TrackPresence or only TrackShifts; a day without working
                        // time can therefore only get a planned shift.
                        if ( allowAddAllPresences )
                        {
                            try
                            {
                                document.addValue( "Data_" + x + "_" + y, new Value((byte)0), false ); // orientate value not caption
                            }
                            catch ( DuplicateValueException ex )
                            {
                            }
                            document.setProperty( "Data_" + x + "_" + y, "Collection", new Value( "TrackPresence" ));
                            document.setProperty( "Data_" + x + "_" + y, "CaptionsCategory", new Value( "TrackEmployeePresencesView" ));
                            c = createViewComponent( (byte) 3, "Data_" + x + "_" + y, absX , absY, 1, 1);
                        }
                        else
                        {
                            try
                            {
                                document.addValue( "Data_" + x + "_" + y, new Value((byte)0), false ); // orientate value not caption
                            }
                            catch ( DuplicateValueException ex )
                            {
                            }
                            
                            document.setProperty( "Data_" + x + "_" + y, "Collection", new Value( plannedPresences ));
                            document.setProperty( "Data_" + x + "_" + y, "CaptionsCategory", new Value( "TrackEmployeePresencesView" ));
                            c = createViewComponent( (byte) 3, "Data_" + x + "_" + y, absX , absY, 1, 1);
                        }
                    }
                    else // planned presences or absence or something else tracked
                    {
                        // The cell value is the type plus any subtype, e.g. the PRESENT_PLANNED
                        // string followed by the shift subtype, which setAbsence splits again by
                        // that prefix.
                        String[] absenceType = getTypeOfAbsence( tt, y - 2, workTimeOnDay ); // day index: rows start at 2
                        String absence = new String( EMPTY );
                        absence = absence + absenceType[0];
                        String subType = absenceType[2];
                        if ( subType != null ) absence = absence + subType;

                        if ( !absence.equals( BLOCKED ))
                        {
                            try
                            {
                                document.addValue( "Data_" + x + "_" + y, new Value( absence ), false );
                            }
                            catch ( DuplicateValueException ex )
                            {
                            }
                            
                            document.setProperty( "Data_" + x + "_" + y, "Collection", new Value( "TrackPresence" ));

                            // On days without estimated working time an existing entry can only be
                            // switched among planned shifts.
                            if ( workTimeOnDay <= 0 ) 
                                document.setProperty( "Data_" + x + "_" + y, "Collection", new Value( plannedPresences ));

                            document.setProperty( "Data_" + x + "_" + y, "CaptionsCategory", new Value( "TrackEmployeePresencesView" ));
                            c = createViewComponent( (byte) 3, "Data_" + x + "_" + y, absX ,absY, 1, 1);

                            // Entries for which isDeleteAble on the first period returns non-zero
                            // are disabled and greyed; planned shifts stay editable, and setClear
                            // removes those through pendingShiftRemovals instead of the tracker.
                            if ( !absence.startsWith( WorkingTimeType.PRESENT_PLANNED.toString())
                                 &&tt.isDeleteAble( tt.getPeriod( y - 2, 0, -2, true, true )) != 0 ) // day index: rows start at 2
                            {
                                document.setProperty( "Data_" + x + "_" + y, "Enabled", new Value( false ));
                                c.setBackgroundColor( 0xDEDEDE );
                            }
                        }
                        else
                        {
                            // No document value is added here for this key.
                            c = createViewComponent( (byte) 1, "Data_" + x + "_" + y, absX , absY, 1, 1);
                            ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "On this day something else was tracked" ));
                            c.setBackgroundColor( 0xDEDEDE );
                        }
                    }

                    day.add( Calendar.DAY_OF_MONTH, 1 );
                    y++;

                }

                // one column for each employee
                absX++;
            }
        }


        // buttons below the table
        int maxRow = (int)this.begin.daysTill( this.end );

        // Bottom buttons sit at maxRow + 4, one row below the last day row when maxRow is the day
        // span, since days run from row 3 to row 3 + maxRow.
        c = createViewComponent((byte) 2, "Button_Preview1", 0 , maxRow + 4, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Preview" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Preview" );

        c = createViewComponent((byte) 2, "Button_Reset1", 2 , maxRow + 4, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Reset" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Reload" );

        c = createViewComponent((byte) 2, "Button_Save1", 4 , maxRow + 4, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Save" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Save" );

        c = createViewComponent((byte) 2, "Button_Cancel1", 6 , maxRow + 4, 2, 1 );
        ((LabelComponent) c).setCaption( application.getCaption( "TrackEmployeePresencesView", "Close" ));
        ((ButtonComponent)c).setOnAction( "actionEvent:Cancel" );


        // Commands come from the buttons' actionEvent settings; every call of install sets a new
        // listener.
        setActionListener(new ExtendedActionListener()
        {
            public void actionPerformed( ActionEvent e ) throws Exception
            {
                if ( e.getActionCommand().equals( "Preview" )) // show all changes of each dataObjekt = each date from each employee
                {
                    // Edits go only into the cached trackers, and the rebuilt grid shows how they
                    // were applied; only the representatives, which applyData saves to the
                    // employee documents, are stored.
                    applyData(); 
                    install();
                    redisplay();
                }
                else if ( e.getActionCommand().equals( "Save" ))
                {
                    // Removes a log view left over from an earlier run, such as the warning that
                    // setAbsence shows for planned presences in the past.
                    if ( getLogView() != null ) removeLog();
                    
                    // save changes to employees
                    applyData();
                    // Queued shift documents are deleted before the trackers are saved; a failed
                    // removal is ignored, and the list is emptied anyway.
                    for ( int i = 0; i < pendingShiftRemovals.size(); i++ )
                    {
                        try
                        {
                            ((Document) pendingShiftRemovals.get( i )).remove( true, true, "Shredder" );
                        }
                        catch ( Exception ex )
                        {
                        }
                    }
                    pendingShiftRemovals.clear();
                    for ( int i = 0; i < employees.size(); i++ )
                    {
                        DocumentLink employee = (DocumentLink) employees.get( i ).documentLinkValue();
                        TimeTrackerBase tt = getTimeTracker( employee );

                        if ( tt != null )
                        {
                            // Each cached tracker is saved and then reloaded, so the rebuilt grid
                            // shows what was stored.
                            tt.save( false );
                            tt.reload( false, true );
                        }
                    }

                    install();
                    redisplay();
                }
                else if ( e.getActionCommand().equals( "Reload" ))
                {
                    // With the cache empty, getTimeTracker rebuilds every tracker from the
                    // datastore, which discards applied but unsaved edits; queued shift deletions
                    // are forgotten as well.
                    timeTracker = new Hashtable(); // because of reload
                    pendingShiftRemovals.clear();
                    install();
                    redisplay();
                }
                else if ( e.getActionCommand().equals( "Cancel" ))
                {
                    // Closes the view that raised the event.
                    application.close((View)e.getSource());
                }
            }
        });
    }

    /**
     * Looks ahead from the day after the given one and tells whether searchValue appears before
     * the run breaks. It stops with false at a cell ending in End, at a cell equal to startValue,
     * at the end of the range, or, for a start other than CLEAR, at a day whose tracker type
     * differs from startValue; cells without a value or with a null string are skipped.
     */
    private boolean isNext( String startValue, String searchValue, int x, int y, DateTime day, TimeTrackerBase tt )
    {
        // Works on a copy, so moving day forward leaves the caller's loop date alone.
        day = new DateTime( day );
        day.add( Calendar.DAY_OF_MONTH, 1 );
        y++;

        DocumentLink employee = (DocumentLink) employees.get( x ).documentLinkValue();
        // Working time is computed once, for the day after the start, and reused for every scanned
        // day.
        double workTimeOnDay = 0.0;

        try
        {
            employee.setAccessControl( false );
            workTimeOnDay = new Employee(application.getDocument( employee )).getEstimatedWorkingTime( day );
        }
        catch ( DatastoreException ex )
        {
            application.log( ex );
        }
        catch ( AccessException ex )
        {
        }

        while ( day.compare( this.end ) <= 0 )
        {
            if ( document.hasValue( "Data_" + x + "_" + y ))
            {
                String value = document.stringValue( "Data_" + x + "_" + y );

                if ( value != null )
                {
                    if ( value.equals( searchValue )) return true; // end value is found

                    if ( !startValue.equals( CLEAR )) // not clear means another absence type
                    {
                        // split this absence on several days
                        String[] absenceType = getTypeOfAbsence( tt, y-2, workTimeOnDay );

                        if ( !startValue.equals( absenceType[0] )) return false; // next value exist but it is contain another absence type
                    }

                    if ( value.endsWith( "End" )) return false; // next value exist but already finished (another section of absence)

                    if ( startValue.equals( value ) ) return false; // next value exist but it's the same
                }
            }

            y++;
            day.add( Calendar.DAY_OF_MONTH, 1 );
        }
        return false;
    }

    /**
     * Replays each employee's cells in date order into the tracker. CLEAR starts a clear run when
     * isNext finds a CLEAR_END later; a presence value is applied and opens a run when isNext
     * finds value + END; null cells take the open run's value or are cleared.
     */
    private void applyData()
    {
        for ( int i = 0; i < this.employees.size(); i++ )
        {
            int x = i;
            DocumentLink employee = (DocumentLink) this.employees.get( i ).documentLinkValue();

            TimeTrackerBase tt = getTimeTracker( employee );
            if ( tt != null )
            {
                boolean clearRun = false; // active from "Clear" until "Clear End"
                String currentAbsence = new String(EMPTY); // runs after several days with one value

                if ( withRepresentative )
                {
                    Document employeeDoc = null;
                    DocumentLink setRepresentative = null;

                    try
                    {
                        employeeDoc = application.getDocument( employee );

                        // The chosen representative is written to the employee document and saved
                        // at once, on Preview as well as on Save.
                        setRepresentative = document.documentLinkValue( "Representative_" + i+1 );

                        employeeDoc.setValue( "Representative", new Value( setRepresentative ));
                        employeeDoc.save( true );
                    }
                    catch ( AccessException ex )
                    {
                        application.log( ex );
                    }
                    catch ( ApplicationException ex )
                    {
                        application.log( ex );
                    }
                    catch ( DataNotFoundException ex )
                    {
                        application.log( ex );
                    }
                    catch ( DatastoreException ex )
                    {
                        application.log( ex );
                    }
                }

                int y = 2; // start of rows by date-table
                DateTime day = new DateTime( this.begin );

                while ( day.compare( this.end ) <= 0 )
                {
                    if ( document.hasValue( "Data_" + x + "_" + y ))
                    {
                        String value = document.stringValue( "Data_" + x + "_" + y );

                        if ( value != null )
                        {
                            // Example: cells Clear, V, null and Clear End on four days clear all
                            // four days; isNext returns true on the first, clearRun covers the two
                            // middle days, and the last is handled in the CLEAR_END branch.
                            if ( clearRun && !value.equals( CLEAR_END ))
                            {
                                setClear( tt, day );
                            }
                            else if ( value.equals( CLEAR ))
                            {
                                if ( isNext( CLEAR, CLEAR_END, x, y, day, tt )) clearRun = true;
                                setClear( tt, day );
                            }
                            else if ( value.equals( CLEAR_END )) 
                            {
                                setClear( tt, day );
                                clearRun = false;
                            }
                            else
                            {
                                // With no open run, currentAbsence is EMPTY, so startsWith always
                                // holds and a stray value ending in END is ignored; with an open
                                // run V, a cell V + END applies V one last time and closes the
                                // run.
                                boolean currentAbsenceEnds = value.startsWith( currentAbsence ) && value.endsWith( END );
                                
                                if ( currentAbsenceEnds )
                                {
                                    if ( !currentAbsence.equals( EMPTY ))
                                    {
                                        if ( currentAbsence.startsWith( HALF_DAY )) setAbsence( tt, day, currentAbsence, (byte) 1 );
                                        else setAbsence( tt, day, currentAbsence, (byte) 2 );
                                    }
                                    currentAbsence = EMPTY;
                                }
                                else if ( !value.equals( EMPTY ))
                                {
                                    // The presence is applied to this day before its end marker is
                                    // looked for, so a value without a later end marker affects
                                    // only its own day.
                                    if ( value.startsWith( HALF_DAY )) setAbsence( tt, day, value, (byte) 1 );
                                    else setAbsence( tt, day, value, (byte) 2 );

                                    // Example: V on day 1, null cells on days 2 and 3 and V + END
                                    // on day 4 apply V to all four days, as long as isNext reaches
                                    // day 4 without stopping.
                                    if ( isNext( value, value + END, x, y, day, tt )) currentAbsence = value; // next day will end absence value
                                }
                            }
                        }
                        else
                        {
                            // A null cell inside a clear run is cleared first, then either gets
                            // the open run's value or is cleared again.
                            if ( clearRun ) setClear( tt, day );

                            if ( !currentAbsence.equals( EMPTY ))
                            {
                                if ( currentAbsence.startsWith( HALF_DAY )) setAbsence( tt, day, currentAbsence, (byte) 1 );
                                else setAbsence( tt, day, currentAbsence, (byte) 2 );
                            }
                            else setClear( tt, day ); // empty value erases saved value
                        }
                    }

                    day.add( Calendar.DAY_OF_MONTH, 1 );
                    y++;
                }
            }
        }
    }

    /**
     * Clears one day: when periodCount for the day is above zero, only the first period is
     * removed; otherwise the first planned shift still visible is queued for deletion on Save.
     */
    private void setClear( TimeTrackerBase tt, DateTime day )
    {
        // The day index counts from the tracker's own start day, not from begin.
        int dayIndex = (int)tt.getStartDay().daysTill( day );

        // delete presences
        if ( tt.periodCount( dayIndex, -2, true, true ) > 0 ) tt.removePeriod( dayIndex, 0 );

        else // delete shifts
        {
            CollectionDocument shifts = getShifts( tt, dayIndex );
            if ( shifts.getDocumentCount() > 0 )
            {
                pendingShiftRemovals.add( shifts.getDocument( 0 ));
            }
        }
    }

    /**
     * Adds one presence of the given type on a day after clearing what was there. Half-day display
     * types are mapped back, planned-shift values are split into type and subtype, and whether an
     * existing entry is replaced depends on how much time of that type the day already holds.
     */
    private void setAbsence( TimeTrackerBase tt, DateTime day, String absence, byte mode )
    {
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        String subType = null;
        
        DateTime periodBegin = null;
        DateTime periodEnd = null;

        String plannedPresenceType = WorkingTimeType.PRESENT_PLANNED.toString();

        // getTypeOfAbsence shows mode 1 HOLIDAY and SICKNESS as HALF_VACATION and HALF_SICKNESS;
        // here they are mapped back, and the half day has to come from mode.
        if ( absence.equals( WorkingTimeType.HALF_VACATION.toString() ))
        {
            absence = WorkingTimeType.HOLIDAY.toString();
        }
        else if ( absence.equals( WorkingTimeType.HALF_SICKNESS.toString() ))
        {
            absence = WorkingTimeType.SICKNESS.toString();
        }
        else if ( absence.startsWith( plannedPresenceType ))
        {
            // Reverses the joining done by install: the text after the PRESENT_PLANNED prefix is
            // the subtype, and it is empty when the cell held the bare type.
            subType = absence.substring( plannedPresenceType.length() );
            absence = WorkingTimeType.PRESENT_PLANNED.toString();

            //set planned presence in past
            DateTime now = application.getLocalTime().now();
            now.setMidnight( false );

            // Only days before now, after setMidnight( false ), show the warning; the planned
            // presence is still added below.
            if ( day.compare( now ) < 0 )
            {
                String wtCaption = application.getCaption( "Document", "WorkingTime" ) +" "+
                        application.getCaption( "Value.Presence", absence ) +" "+
                        application.getCaption( "Value.SubType", subType ) +" "+
                        day.getDateString();

                // warn that planned presences in the past get removed
                LocalizedString message = new LocalizedString( "System", "Planned presences in the past will automatically be removed: $0", wtCaption );
                MemoryLog log = new SimpleMemoryLog( application );
                log.log( Log.WARNING, message );

                showLog( log, false, false );
            }
        }

        

        int dayIndex = (int)tt.getStartDay().daysTill( day );

        try
        {
            // full day
            if ( mode == 2 )
            {
                double estTime = new Employee(tt.getEmployee()).getEstimatedWorkingTime( day );

                // planned presence dont use /2
                // planned presence in past without shift will be saved with own working hours
                if ( estTime <= 0 && absence.startsWith( WorkingTimeType.PRESENT_PLANNED.toString()) ) estTime = new Employee(tt.getEmployee()).getCalendar().getWorkingHoursDay();


                // Planned presences always replace the day's first entry or queued shift and are
                // added as a full day.
                if ( absence.startsWith( WorkingTimeType.PRESENT_PLANNED.toString() ))
                {
                    setClear( tt, day );
                    tt.addPresence( dayIndex, absence, (byte) 2, subType );
                }
                else if ( !(( tt.getPeriods( dayIndex, TTType.PRESENCE, absence ).periodCount() == 1 )
                           ^ ( tt.getUnfixedTime( dayIndex, TTType.PRESENCE, absence ) > 0 )) // both or neither
                        || tt.getUnfixedTime( dayIndex, TTType.PRESENCE, absence ) <= estTime / 2.0 )
                {
                    // Example with 8 estimated hours: two periods of this type holding 3 unfixed
                    // hours fail the both-or-neither test, but 3 <= 4 still replaces them; with 5
                    // hours the day stays unchanged.
                    setClear( tt, day ); // delete existing presence or shift
                    tt.addPresence( dayIndex, absence, (byte) 2, subType );
                }
            }

            // half day
            else
            {
                if ( !(( tt.getPeriods( dayIndex, TTType.PRESENCE, absence ).periodCount() == 1 )
                        ^ ( tt.getUnfixedTime( dayIndex, TTType.PRESENCE, absence ) > 0 )) // both or neither
                        || tt.getUnfixedTime( dayIndex, TTType.PRESENCE, absence ) > new Employee(tt.getEmployee()).getEstimatedWorkingTime( day ) / 2.0 )
                {
                    // The half-day case uses the opposite bound: with 8 estimated hours and two
                    // periods holding 5 unfixed hours, 5 > 4 replaces them with one half-day
                    // presence, while 3 hours leave the day unchanged.
                    setClear( tt, day );
                    tt.addPresence( dayIndex, absence, (byte) 1, subType );
                    DependentTimePeriod period = tt.getPeriod( dayIndex, 0, -2, true, true );
                    period.setStart( periodBegin );
                    period.setEnd( periodEnd );
                }
            }

        }
        catch ( Exception ex )
        {
            // Any failure is logged and the day is cleared, so it ends up empty rather than half
            // changed.
            application.log( ex );
            setClear( tt, day );
        }
    }

    /**
     * Returns the cached tracker for the link or builds one over begin to end; on failure it logs
     * and returns null without caching, so the next call tries again, and every caller checks for
     * null.
     */
    private TimeTrackerBase getTimeTracker( DocumentLink employeeLink )
    {
        TimeTrackerBase tt = (TimeTrackerBase)this.timeTracker.get( employeeLink );

        // not created yet
        if ( tt == null )
        {
            Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
            TimeTracker standardConfig = ((TTConfigAdapter)application.getComponentOfType( TTConfigAdapter.class )).getConfig();
            TTScriptConfig ttScriptConfig = (TTScriptConfig)application.getComponentOfType( TTScriptConfig.class );
            TimeTracker modifiedConfig = new TimeTrackerImpl( standardConfig, new TimeTrackerImpl(standardConfig.getRealm(), new SimpleNamedDataSupport()));

            // Access control is switched off on the link before the employee document is loaded
            // for the tracker.
            employeeLink.setAccessControl( false );
            try
            {
                Document employee = application.getDocument( employeeLink );

                tt = new TimeTrackerBase(application, employee, this.begin, this.end, false, modifiedConfig, projectile, ttScriptConfig);

                tt.setTrackEmployeePresencesView();
                tt.setTime( this.begin, this.end );

                // The tracker is cached only after construction, setTrackEmployeePresencesView and
                // setTime have all succeeded.
                this.timeTracker.put( employeeLink, tt );
            }
            catch ( Exception ex )
            {
                application.log( ex );
            }
        }

        return tt;
    }


    /**
     * Appends the unit's managers and then its members to employees, each only when the employee
     * document loads and getAccess() is at least 2, and recurses into Subunits. An AccessException
     * on the unit skips it and its subunits, while other exceptions reach the constructor.
     */
    private void addUnit( DocumentLink unitLink  ) throws Exception
    {
        try
        {
            Document unit = application.getDocument( unitLink );
            ValueList unitManagers = unit.collectionValue( "UnitManagers" );
            ValueList unitMembers = unit.collectionValue( "UnitMembers" );

            for ( int i = 0; i < unitManagers.size(); i++ )
            {
                DocumentLink link = unitManagers.get( i ).documentLinkValue();

                Document employeeDoc = null;
                try
                {
                    // A DatastoreException is logged and an AccessException ignored; both leave
                    // this employee out.
                    employeeDoc = application.getDocument( link );
                }
                catch ( DatastoreException ex )
                {
                    application.log( ex );
                }
                catch ( AccessException ex )
                {
                }

                if ( employeeDoc != null && employeeDoc.getAccess() >= 2 )
                    employees.add( new Value( link ), (byte) 1 );
            }

            for ( int i = 0; i < unitMembers.size(); i++ )
            {
                DocumentLink link = unitMembers.get( i ).documentLinkValue();
                
                Document employeeDoc = null;
                try
                {
                    employeeDoc = application.getDocument( link );
                }
                catch ( DatastoreException ex )
                {
                    application.log( ex );
                }
                catch ( AccessException ex )
                {
                }

                if ( employeeDoc != null && employeeDoc.getAccess() >= 2 )
                    employees.add( new Value( link ), (byte) 1 );
            }


            ValueList subUnits = unit.collectionValue( "Subunits" );

            for ( int i = 0; i < subUnits.size(); i++ )
            {
                addUnit( subUnits.get( i ).documentLinkValue() );
            }
        }
        catch ( AccessException ex )
        {
            // unit not accessible
        }
    }
}
