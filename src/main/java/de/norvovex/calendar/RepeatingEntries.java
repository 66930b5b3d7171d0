/*
 * Sets up a form document with the appointment fields and lays out a label and an input for each.
 * The OK button's CreateEntries command goes through actionPerformed to the ActionListenerHelper.
 * createEntries then reads the form, derives the appointment length and the calendar step, and
 * saves one TimeEntry per step until the last date is passed. Finally it asks the
 * TeamCalendarController to refresh.
 */
package de.norvovex.calendar;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Dialog of the team calendar that enters an appointment (TimeEntry) again and again: from the
 * first date and time, every day, week or month (Repetition), up to the last date (Until). The
 * calendar is refreshed afterwards.
 */
public class RepeatingEntries extends BasicView implements ExtendedActionListener {

    private TeamCalendarController controller;
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );

    public RepeatingEntries( Projectile projectile, TeamCalendarController controller ) {
        super( projectile.getApplication() );
        this.controller = controller;
        setCaption( application.getCaption( "TeamCalendar", "Repeating entries" ) );

        // The form fields are added to this view's own document. Repetition starts as Weekly, and
        // Users carries a Query property of Employees.
        Document document = getDocument( true );
        document.addValue( "Name", new Value( (byte) 0 ), false );
        document.addValue( "Date", new Value( (byte) 5 ), false );
        document.addValue( "DateEnd", new Value( (byte) 5 ), false );
        document.addValue( "Repetition", new Value( "Weekly" ), false );
        document.addValue( "Until", new Value( (byte) 5 ), false );
        document.addValue( "Users", new Value( (byte) 7 ), false );
        document.setProperty( "Users", "Query", new Value( "Employees" ) );

        int line = 1;
        String[] fields = { "Name", "Date", "DateEnd", "Repetition", "Until", "Users" };
        for ( int i = 0; i < fields.length; i++ ) {
            addLabel( new Geometry( 1, 1, 1, line ), fields[ i ], null );
            addField( new Geometry( 3, 1, 2, line ), fields[ i ], null );
            line++;
        }
        addButton( new Geometry( 1, 1, 2, line ), "OK", null, null, "actionEvent:CreateEntries", null );
        setActionListener( this );
    }

    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        actionHelper.handle( actionEvent );
    }

    /**
     * Saves one appointment per repetition from Date up to Until (inclusive), each lasting as long
     * as the first, for the chosen users, and refreshes the calendar.
     */
    public void createEntries( ActionEvent actionEvent, View view ) throws ApplicationException {
        Document input = getDocument();
        // Without Date or Until, nothing is saved and the calendar is not refreshed.
        if ( input.getValue( "Date" ).isNull() || input.getValue( "Until" ).isNull() ) {
            return;
        }
        DateTime date = new DateTime( input.dateTimeValue( "Date" ) );
        // The duration is DateEnd minus Date in milliseconds; for example, 9:00 to 10:30 gives
        // 5,400,000. With no DateEnd it is 0, and each entry ends when it starts.
        long duration = input.getValue( "DateEnd" ).isNull() ? 0
            : input.dateTimeValue( "DateEnd" ).getTime().getTime() - date.getTime().getTime();
        DateTime until = new DateTime( input.dateTimeValue( "Until" ) );
        until.setMidnight( true );
        int step = stepField( input.stringValue( "Repetition" ) );
        ValueList users = input.collectionValue( "Users" );

        DateTime start = new DateTime( date );
        int count = 0;
        // Until counts inclusively. Each date is start plus count steps, not the previous date
        // plus one step, so every entry keeps its offset from the first: weekly from a Monday
        // yields start, start plus 1 week, then start plus 2 weeks.
        while ( date.compare( until ) <= 0 ) {
            Document entry = application.create( "TimeEntry" );
            entry.setValue( "Name", input.getValue( "Name" ) );
            entry.setValue( "Date", new Value( new DateTime( date ) ) );
            entry.setValue( "DateEnd", new Value( new DateTime( new java.util.Date( date.getTime().getTime() + duration ) ) ) );
            for ( int i = 0; i < users.size(); i++ ) {
                entry.collectionValue( "Users" ).add( users.get( i ) );
            }
            entry.save( true );
            count++;
            date = new DateTime( start );
            date.add( step, count );
        }
        // The refresh also runs when Date lies after Until and no entry was saved.
        controller.refresh();
    }

    private static int stepField( String repetition ) {
        // Any value other than Daily or Monthly, null included, repeats weekly.
        if ( "Daily".equals( repetition ) ) return Calendar.DAY_OF_MONTH;
        if ( "Monthly".equals( repetition ) ) return Calendar.MONTH;
        return Calendar.WEEK_OF_YEAR;
    }

}
