/*
 * Handles the user actions of the team calendar view. Action events are passed to an
 * ActionListenerHelper built on this controller. Most handlers copy the form fields of the view
 * document into the model's TeamCalendarConfig with storeParameters, then reload the model and
 * redisplay calendarView; that order lets the redisplay show the reloaded data. The quick period
 * and year fields are kept in step with the configured range: findQuickPeriod fills them in, and
 * changeQuickPeriod scrolls the range through them. When entries are created or opened, this
 * controller registers as a callback on the shown view, so that inserts, updates and deletes
 * refresh the calendar.
 */
package de.norvovex.calendar;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.calendar.CalendarEntry;
import com.infodesire.v20.chart.calendar.CalendarListener;
import com.infodesire.v20.chart.calendar.impl.StandardCalendarController;
import com.infodesire.v20.common.constants.NamedPeriod;
import com.infodesire.v20.common.constants.QuickPeriod;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewCallback;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.constants.ViewCallbackType;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.NumberUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.modules.appointments.CalendarHourMode;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Controller for team calendar view.
 */
public class TeamCalendarController extends StandardCalendarController
    implements ViewCallback, CalendarListener, ExtendedActionListener {

    private TeamCalendarModel model;

    private Projectile projectile;

    /**
     * Built with this controller, so it can route each action event to a handler of this class.
     */
    private ActionListenerHelper actionHelper
        = new ActionListenerHelper( this );

    private TeamCalendarView calendarView;

    public TeamCalendarController(
            Projectile projectile, TeamCalendarModel model,
            TeamCalendarView calendarView ) {
        super( (ServletApplication) projectile.getApplication() );
        this.projectile = projectile;
        this.model = model;
        this.calendarView = calendarView;
    }


    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        actionHelper.actionPerformed( actionEvent );
    }


    /**
     * The Yes answer to the large-range dialog stores the form again and refreshes without
     * repeating the year check.
     */
    public void refreshYes( ActionEvent actionEvent, View view ) {
        storeParameters( view );
        refresh();
    }


    public void refreshNo( ActionEvent actionEvent, View view ) {
    }


    /**
     * Keeps the previous range so it can be restored if the user is asked to confirm a very large
     * range.
     */
    public void refresh( ActionEvent actionEvent, View view ) {
        TeamCalendarConfig config = model.getConfig();
        DateTime startBefore = config.getStart();
        DateTime endBefore = config.getEnd();
        
        storeParameters( view );
        
        DateTime start = config.getStart();
        DateTime end = config.getEnd();
        
        // Empty Start or End fields make the range be derived from the stored period instead.
        int years = 0;
        if ( start == null || end == null ) {
            model.getConfig().calculateStartEnd();
            
            start = config.getStart();
            end = config.getEnd();
        }
        
        // The count is a difference of calendar years, not elapsed time: December 2020 to January
        // 2025 gives 5 and asks first, while January 2020 to December 2024 gives 4 and is shown
        // directly.
        if ( start != null && end != null ) {
            // Sehr grosse Zeitraeume nur nach Rueckfrage anzeigen
            years = end.get( Calendar.YEAR ) - start.get( Calendar.YEAR );
        }
        if ( years > 4 ) {
            // Restores the previous range so the config does not keep the range the user has not
            // yet confirmed.
            config.setStart( startBefore );
            config.setEnd( endBefore );
            
            String message = new LocalizedString( "System",
                    "A very large calendar may lead to memory problems. " +
                    "Do you really want to show a calendar view for $0 years?",
                    "" + years ).toString( application );
            view.showDialog( new ViewDialog( ( byte ) 4,
                    message, "actionEvent:Refresh",
                    ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions( application ) ) );
        }
        else {
            findQuickPeriod(view);
            refresh();
        }
    }


    public void showSelection( ActionEvent actionEvent, View view ) {
        ViewComponent selectorTable = view.get( "SelectorTable" );
        selectorTable.setVisible( ! selectorTable.getVisible() );
        view.redisplay();
    }

    /**
     * Reloads the model and redisplays the calendar.
     */
     public void refresh() {
         model.reload();
         calendarView.redisplayCalendar();
         calendarView.redisplay();
     }


    public void repeatingEntries( ActionEvent actionEvent, View view )
            throws Exception {
        application.show( new RepeatingEntries( projectile, this ) );
    }


    /**
     * Inserts, updates and deletes refresh the calendar; the source view is closed for every
     * callback type except AFTER_DELETE.
     */
    public void callBack( ViewCallbackType type, View source ) {
        if ( type == ViewCallbackType.AFTER_INSERT
                || type == ViewCallbackType.AFTER_UPDATE
                || type == ViewCallbackType.AFTER_DELETE ) {
            refresh();
        }
        if ( type != ViewCallbackType.AFTER_DELETE ) {
            application.close( source );
        }
    }


    /**
     * Assumes the opened document is now the current view, and registers there for updates and
     * deletes.
     */
    public void documentOpened( DocumentLink documentLink ) {
        View view = application.getCurrentView();
        view.addCallback( ViewCallbackType.AFTER_DELETE, this );
        view.addCallback( ViewCallbackType.AFTER_UPDATE, this );
    }


    /**
     * A view mode change only redisplays the calendar without reloading the model. An unknown name
     * makes forName throw, and the handler passes that on.
     */
    public void onChange_ViewMode( ActionEvent actionEvent, View view )
            throws Exception {
        String viewModeName
                = view.getDocument().stringValue( "ViewMode" );
        if ( viewModeName != null ) {
            CalendarViewMode viewMode = CalendarViewMode.forName( viewModeName );
            model.getConfig().setViewMode( viewMode );
            calendarView.redisplayCalendar();
            calendarView.redisplay();
        }
    }


    public void onChange_HourMode( ActionEvent actionEvent, View view )
            throws Exception {
        String hourModeName
                = view.getDocument().stringValue( "HourMode" );
        if ( hourModeName != null ) {
            CalendarHourMode hourMode = CalendarHourMode.forName( hourModeName );
            model.getConfig().setHourMode( hourMode );
            calendarView.redisplayCalendar();
            calendarView.redisplay();
        }
    }


    /**
     * storeParameters copies Start and End from the form, but calculateStartEnd then overwrites
     * them from the newly chosen period; findQuickPeriod then updates the quick period fields to
     * match.
     */
    public void onChange_Period( ActionEvent actionEvent, View view )
            throws Exception {
        storeParameters( view );

        model.getConfig().calculateStartEnd();
    
        findQuickPeriod(view);
        
        model.reload();
        calendarView.redisplayCalendar();
        calendarView.redisplay();
    }


    /**
     * Passes a copy of the configured start to DateUtils.findQuickPeriod and writes the year read
     * from that copy afterwards. When no quick period matches the range, QuickPeriod is set to an
     * empty string.
     */
    public void findQuickPeriod(View view) {
        Document document = view.getDocument();
        
        TeamCalendarConfig config = model.getConfig();
        TimePeriod currentPeriod = new TimePeriod( config.getStart(),
                config.getEnd() );
        DateTime yearFound = new DateTime( config.getStart() );
        QuickPeriod quickPeriod = DateUtils.findQuickPeriod( currentPeriod, yearFound );
        document.setValue( "QuickPeriod",
                new Value( quickPeriod != null ? quickPeriod.getName() : "" ) );
        document.setValue( "Year", yearFound.get( Calendar.YEAR ) );
    }
    
    
    /**
     * A scroll amount of 0 applies the chosen quick period to the current year without moving it.
     */
    public void onChange_QuickPeriod( ActionEvent actionEvent, View view )
            throws Exception {
        changeQuickPeriod(view, 0);
    }
    
    
    public void onChange_Employee( ActionEvent actionEvent, View view )
            throws Exception {
        storeParameters( view );
        model.reload();
        calendarView.redisplayCalendar();
        calendarView.redisplay();
    }


    /**
     * Each setter here also writes its preference, so the form values become the user's saved
     * settings. A period name that cannot be resolved is ignored, and the previous period stays.
     */
    private void storeParameters( View view ) {
        TeamCalendarConfig config = model.getConfig();
        Document document = view.getDocument();

        String periodName = document.stringValue( "Period" );
        if ( periodName != null ) {
            try {
                NamedPeriod period = NamedPeriod.forName( periodName );
                config.setPeriod( period );
            } catch ( ClassNotFoundException ex ) { }
        }

        ValueList employees = document.collectionValue( "Employees" );
        config.setEmployees( employees );

        ValueList units = document.collectionValue( "Units" );
        config.setUnits( units );

        ValueList entryTypes
            = document.collectionValue( "EntryTypes" );
        config.setEntryTypes( entryTypes );

        Value employee = document.getValue( "Employee" );
        // An empty Employee field clears the field only; see setEmployee for what it returns
        // afterwards.
        config.setEmployee( employee.isNull() ? null :
                employee.documentLinkValue() );

        config.setAddInvited( document.booleanValue( "AddInvited" ) );
        
        // Start and End are copied last and may be null; refresh then derives them from the
        // period.
        config.setStart( document.dateValue( "Start" ) );
        config.setEnd( document.dateValue( "End" ) );
    }


    /**
     * The column key identifies the employee whose column was clicked, and becomes the key of an
     * Employee link.
     */
    public void createNew( int columnIndex, DateTime date ) {
        DocumentLink link = new DocumentLink( "Default", "Employee",
            new Value( model.getColumnKey( columnIndex ) ) );

        // Create new time entry for the employee of the column
        Document newEntry = application.createDocument( "TimeEntry" );
        newEntry.setValue( "Date", new Value( date ) );
        
        // End-Zeit setzen
        DateTime end = new DateTime( date );
        // The end is 30 minutes after the start only when the date has a time of day; for example
        // 09:00 gives 09:30, while a date at midnight keeps end equal to start.
        if ( end.getTimeOnly().getMilliSinceMidnight() > 0 ) {
            end.add( Calendar.MINUTE, 30 );
        }
        newEntry.setValue( "DateEnd", new Value( end ) );
        
        // Any default users on the new entry are cleared, so the column's employee is the only
        // user.
        newEntry.collectionValue( "Users" ).clear();
        newEntry.collectionValue( "Users" ).add( new Value( link ) );

        try {
            application.show( newEntry );
            // Registers on the view that application.show has just made current.
            application.getCurrentView().addCallback(
                    ViewCallbackType.AFTER_INSERT, this );
            application.getCurrentView().addCallback(
                    ViewCallbackType.AFTER_DELETE, this );
        } catch ( ApplicationException ex ) {
            application.show( ex );
        }
    }


    public void prevQuickPeriod( ActionEvent actionEvent, View view )
        throws Exception {
        changeQuickPeriod( view, -1 );
    }


    public void nextQuickPeriod( ActionEvent actionEvent, View view )
        throws Exception {
        changeQuickPeriod( view, 1 );
    }


    /**
     * Starts from the Year field and the QuickPeriod field, using YEAR when no quick period is
     * set. DateUtils.scroll moves the period by scrollAmount and may change yearScroll, so the
     * year is read again afterwards. The new range goes into the config, the calendar is reloaded
     * and redrawn, and then the form fields are updated. A name that cannot be resolved is only
     * logged, and nothing changes.
     */
    private void changeQuickPeriod( View view, int scrollAmount ) {
        Document document = view.getDocument();
        String quickPeriodName = document.stringValue( "QuickPeriod" );
        try {
            int year = Value.toInt( document.stringValue( "Year" ) );
            QuickPeriod quickPeriod = QuickPeriod.YEAR;
            if ( quickPeriodName != null ) {
                quickPeriod = QuickPeriod.forName(quickPeriodName);
            }
            DateTime yearScroll = new DateTime( year, 0, 1 );
            quickPeriod = DateUtils.scroll( quickPeriod, yearScroll, scrollAmount );
            year = yearScroll.get( Calendar.YEAR );
            TimePeriod period = DateUtils.createPeriod( quickPeriod, year );
            model.getConfig().setStart( period.getStart() );
            model.getConfig().setEnd( period.getEnd() );
            model.reload();
            calendarView.redisplayCalendar();
            calendarView.redisplay();

            document.setValue( "QuickPeriod", quickPeriod.getName() );
            document.setValue( "Year", NumberUtils.formatInt( year ) );
        } catch ( ClassNotFoundException ex ) {
            application.log( ex );
        }
    }


    /**
     * Same callback registration as in createNew, for the view that the entry opens.
     */
    public void open( CalendarEntry entry ) {
        entry.open( application );
        application.getCurrentView().addCallback(
                ViewCallbackType.AFTER_UPDATE, this );
        application.getCurrentView().addCallback(
                ViewCallbackType.AFTER_DELETE, this );
    }
}
