/*
 * Dispatches the action commands of an employee view, picking a branch by the event's command
 * string and reading the employee document from the view that fired it. Most branches act at once:
 * a password prompt, a new linked contract, a reset of the time accounts, or a query of the
 * employee's bookings. Two branches build a throwaway document and view with their own anonymous
 * listener, one to recalculate times up to a chosen date and one to book hours or days between
 * time accounts. Those inner listeners read the employee back through the document's "Employee"
 * link and close their view only after a successful run.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Employee implements ExtendedActionListener {


    /**
     * The command branches are separate ifs rather than else-ifs; the command strings differ, so
     * at most one runs, and only SetPassword and ShowBookings return early. The command must not
     * be null, since each branch calls equals on it.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        View view = (View) e.getSource();
        Document employee = view.getDocument( true );
        Application application = view.getApplication();

        if( e.getActionCommand().equals( "SetPassword" ) ) {

            // The password prompt is offered only when the document state is non-zero; in state 0
            // a system caption asking to save the employee first is shown instead.
            if( employee.getState() == 0 ) {
                view.showDialog( new ViewDialog( (byte) 1,
                        application.getCaption( "System", "Please save Employee before changing password" ),
                        null ) );
            }
            else {
                // The dialog starts with an empty string and fires "NewPassword" back to this
                // listener, whose branch below reads the entered value from view.getDialog().
                view.showDialog( new ViewDialog( application.getCaption( "Please enter new Password" ),
                        "actionEvent:NewPassword", new Value( "" ), true ) );
            }

            return;

        }


        if( e.getActionCommand().equals( "AddContract" ) ) {

            // The contract's "Employee" field links back to this employee before the application
            // shows it.
            Document contract = application.createDocument( "EmployeeContract" );
            contract.setValue( "Employee", new DocumentLink( employee ) );
            application.showDocument( contract );
        }


        if( e.getActionCommand().equals( "ResetTimes" ) ) {
            Employee employeeUtil = new Employee( employee );
            employeeUtil.resetTimeAccounts();
            // Redisplay is needed so the view shows the account values that resetTimeAccounts
            // changed.
            view.redisplay();
        }


        if( e.getActionCommand().equals( "RecalculateTimes" ) ) {

            Collection presence = new Collection( application );
            presence = application.getCollectionManager().getCollection( "Presence" );
            boolean hasOverTime = false;
            boolean hasSpecialTime = false;

            if( presence != null ) {
                if( presence.contains( new Value( "OverTime" ) ) ) hasOverTime = true;
                if( presence.contains( new Value( "SpecialTime" ) ) ) hasSpecialTime = true;
            }


            Document recalculateTimes = new DocumentImpl( application );
            try {
                // Setting day 1 and then subtracting one day gives the last day of the previous
                // month, for example 14 March becomes 1 March, then 28 or 29 February.
                DateTime endOfLastMonth = new DateTime();
                endOfLastMonth.set( Calendar.DAY_OF_MONTH, 1 );
                endOfLastMonth.add( Calendar.DAY_OF_MONTH, -1 );
                recalculateTimes.addValue( "Date", new Value( endOfLastMonth, (byte) 4 ), false );
                recalculateTimes.addValue( "Employee", new Value( new DocumentLink( employee ) ), false );
                // The employee link is hidden, so the user only edits the date, but the inner
                // listener still needs the link to find the employee.
                recalculateTimes.setProperty( "Employee", "Visible", new Value( false ) );
            }
            catch( Exception ex ) {
            }


            View _view = application.getViewManager().createView();
            _view.setDocument( recalculateTimes );
            _view.install( (byte) 0, false );

            // The button fires "Recalculate", but the listener below never checks the command, so
            // any action from this view runs the recalculation.
            ViewComponent vc =_view.createViewComponent( (byte) 2, "Perform", 0, 7, 1, 1 );
            vc.setCaption( application.getCaption( "Perform" ) );
            vc.setOnAction( "actionEvent:Recalculate" );

            _view.setProperty( "Caption", new Value( application.getCaption( "RecalculateTimes" ) ) );
            application.showView( _view );

            _view.setActionListener( new ExtendedActionListener() {

                int timesClicked = 0;

                public void actionPerformed( ActionEvent e ) throws Exception {
                    View _view = (View) e.getSource();
                    Document document = _view.getDocument();

                    // The employee is read from the document link rather than the outer variable,
                    // so the listener depends only on its own view's document.
                    Document employee = document.documentLinkValue( "Employee" ).getDocument();

                    // An empty date is rejected here, because the date is advanced and passed on
                    // below.
                    if(document.dateTimeValue( "Date" ) == null) {
                        _view.showDialog( new ViewDialog( (byte) 2, "Date must not be null", null ) );
                        return;
                    }

                    Application application = employee.getApplication();
                    Projectile projectile = (Projectile) application.getData( "Projectile" );
                    Employee employeeUtil = projectile.createEmployee( employee );

                    // The chosen date is moved forward one day before calculating, so the default
                    // end of February is passed on as 1 March.
                    DateTime runDate = document.dateTimeValue( "Date" );
                    try {
                        runDate.add( Calendar.DAY_OF_YEAR, 1 );
                        employeeUtil.calculateAndSetTimes( runDate );
                        // The view closes only when the calculation succeeds; an
                        // InvalidDateException leaves it open with the error caption and the
                        // exception message.
                        application.close( _view );
                    }
                    catch(InvalidDateException ex) {
                        _view.showError(application.getCaption("Error", "InvalidDateException" )
                                + "<br>" + ex.getMessage());
                    }
                }

            });
        }


        if( e.getActionCommand().equals( "CreateBooking" ) ) {

            // The Presence lookup may return null, which leaves both flags false and hides the
            // special time and overtime accounts below.
            Collection presence = new Collection( application );
            presence = application.getCollectionManager().getCollection( "Presence" );
            boolean hasOverTime = false;
            boolean hasSpecialTime = false;

            if( presence != null ) {
                if( presence.contains( new Value( "OverTime" ) ) ) hasOverTime = true;
                if( presence.contains( new Value( "SpecialTime" ) ) ) hasSpecialTime = true;
            }

            Collection employeeTimes = application.getCollectionManager().getCollection( "EmployeeTimes" );
            Collection employeeTimesNew = new Collection( application );

            // Time storage counts only when the employee has a value for it and its "Visible"
            // property is present and true.
            boolean hasTimeStorage = employee.hasValue( "TimeStorage" ) &&
                    employee.getProperty( "TimeStorage", "Visible" ) != null &&
                    employee.getProperty( "TimeStorage", "Visible" ).booleanValue();

            // Copies the EmployeeTimes entries into a new list, skipping null entries and dropping
            // "SpecialTime", "Overtime" and "TimeStorage" unless their flag is set. For example,
            // with no flags, [Vacation, SpecialTime, Flexible Time] becomes [Vacation, Flexible
            // Time].
            for( int i = 0; i < employeeTimes.size(); i++ ) {
                Value entry = employeeTimes.get( i );

                if( entry != null ) {
                    if( !entry.isNull() ) {
                        if( !entry.stringValue().equals( "SpecialTime" ) || hasSpecialTime ) {
                            if( !entry.stringValue().equals( "Overtime" ) || hasOverTime ) {
                                if( !entry.stringValue().equals( "TimeStorage" ) || hasTimeStorage ) {
                                    employeeTimesNew.add( entry );
                                }
                            }
                        }
                    }
                }
            }
            // The filtered list is registered under "EmployeeTimesNew", replacing any earlier one,
            // because both account fields below take their choices from that name.
            application.getCollectionManager().setCollection( "EmployeeTimesNew", employeeTimesNew );

            Document payOffDocument = new DocumentImpl( application );
            try {
                // BookingDate starts empty and is pre-filled with the current time only when the
                // employee has no DateEntryFlexibleTime; otherwise the user must enter it, as the
                // listener rejects a null date.
                payOffDocument.addValue( "BookingDate", new Value( (byte) 4 ), false );
                if(employee.dateTimeValue( "DateEntryFlexibleTime" ) == null) {
                    payOffDocument.setValue( "BookingDate", new DateTime());
                }
                payOffDocument.addValue( "AmountTime", new Value( 0D ), false );
                payOffDocument.setProperty( "AmountTime", "Type", new Value( "FLOAT" ) );
                payOffDocument.setProperty( "AmountTime", "Unit", new Value( "h" ) );
                payOffDocument.addValue( "AmountTimeDays", new Value( 0D ), false );
                payOffDocument.setProperty( "AmountTimeDays", "Type", new Value( "FLOAT" ) );
                payOffDocument.setProperty( "AmountTimeDays", "Unit", new Value( "d" ) );
                // From-Account starts empty and To-Account starts at "Flexible Time"; the listener
                // treats either as "External" when its value is null.
                payOffDocument.addValue( "From-Account", new Value( "" ), false );
                payOffDocument.setProperty( "From-Account", "Collection", new Value( "EmployeeTimesNew" ) );
                payOffDocument.addValue( "To-Account", new Value( "Flexible Time" ), false );
                payOffDocument.setProperty( "To-Account", "Collection", new Value( "EmployeeTimesNew" ) );
                payOffDocument.addValue( "Employee", new Value( new DocumentLink( employee ) ), false );
                // The employee link is shown but disabled, since the listener uses it to find
                // whose accounts to book.
                payOffDocument.setProperty( "Employee", "Enabled", new Value( false ) );
                payOffDocument.addValue( "Note", new Value( "" ), false );
                payOffDocument.setProperty( "Note", "Size", new Value( 255 ) );
            }
            catch( Exception ex ) {
            }

            // The row count passed to install starts at 3 and adds one per optional account shown,
            // for example 6 when all three flags are set.
            int row = 3;

            if( hasSpecialTime ) row++;
            if( hasOverTime ) row++;
            if( hasTimeStorage ) row++;

            View _view = application.getViewManager().createView();
            _view.setDocument( payOffDocument );
            _view.install( (byte) 0, false, row );
            _view.setProperty( "Caption", new Value( application.getCaption( "EmployeeTimeAccountChange" ) ) );

            // Both buttons sit on row 13, at columns 0 and 2, below the read-only balance rows.
            ViewComponent vc = _view.createViewComponent( (byte) 2, "Perform", 0, 13, 1, 1 );
            vc.setCaption(  application.getCaption( "Perform" ) );
            vc.setOnAction( "actionEvent:Booking" );

            vc = _view.createViewComponent( (byte) 2, "Cancel", 2, 13, 1, 1 );
            vc.setCaption( application.getCaption( "Cancel" ) );
            vc.setOnAction( "actionEvent:Cancel" );

            // Balance rows restart at row 1, in the fixed order special time, flexible time,
            // overtime, time storage and vacation. With only overtime present, flexible time is
            // row 1, overtime row 2 and vacation row 3.
            row = 1;

            if( hasSpecialTime ) {

                vc = _view.createViewComponent( (byte) 1, "Label_SpecialTime", 0, row, 1, 1 );
                vc.setCaption( application.getCaption( "Value.EmployeeTimeAccountChangeType", "SpecialTime" ) );
                vc = _view.createViewComponent( (byte) 1, "SpecialTime", 2, row, 1, 1 );
                vc.setCaption( employee.doubleValue( "SpecialTime" ) + " h" );
                row++;
            }

            vc = _view.createViewComponent( (byte) 1, "Label_FlexibleTime", 0, row, 1, 1 );
            vc.setCaption( application.getCaption( "Value.EmployeeTimeAccountChangeType", "Flexible Time" ) );
            vc = _view.createViewComponent( (byte) 1, "FlexibleTime", 2, row, 1, 1 );
            vc.setCaption( employee.doubleValue( "FlexibleTime" ) + " h" );
            row++;

            if( hasOverTime ) {

                vc = _view.createViewComponent( (byte) 1, "Label_OverTime", 0, row, 1, 1 );
                vc.setCaption( application.getCaption( "Value.EmployeeTimeAccountChangeType", "Overtime" ) );
                vc = _view.createViewComponent( (byte) 1, "OverTime", 2, row, 1, 1 );
                // The overtime row shows the employee's "OvertimeTopical" value, not a field named
                // after the account.
                vc.setCaption( employee.doubleValue( "OvertimeTopical" ) + " h" );
                row++;
            }

            if( hasTimeStorage ) {

                vc = _view.createViewComponent( (byte) 1, "Label_TimeStorage", 0, row, 1, 1 );
                vc.setCaption( application.getCaption( "Value.EmployeeTimeAccountChangeType", "TimeStorage" ) );
                vc = _view.createViewComponent( (byte) 1, "TimeStorage", 2, row, 1, 1 );
                vc.setCaption( employee.doubleValue( "TimeStorage" ) + " h" );
                row++;
            }

            vc = _view.createViewComponent( (byte) 1, "Label_Vacation", 0, row,  1, 1 );
            vc.setCaption( application.getCaption( "Value.EmployeeTimeAccountChangeType", "Vacation" ) );
            vc = _view.createViewComponent( (byte) 1, "Vacation", 2, row,  1, 1 );
            // Vacation is shown in days from "HolidayTopical", unlike the hour-based accounts
            // above.
            vc.setCaption( employee.doubleValue( "HolidayTopical" ) + " d" );

            application.showView( _view );

            _view.setActionListener( new ExtendedActionListener() {

                public void actionPerformed( ActionEvent e ) throws Exception {
                    View _view = (View) e.getSource();
                    Application application = _view.getApplication();

                    // Cancel closes without any checks; every other command is treated as a
                    // booking request.
                    if( e.getActionCommand().equals( "Cancel" ) ) {
                        application.close( _view );
                        return;
                    }

                    Document document = _view.getDocument();
                    Document employee = document.documentLinkValue( "Employee" ).getDocument();
                    String from = document.stringValue( "From-Account" );
                    String to = document.stringValue( "To-Account" );

                    // A missing account means "External", so only the other side gets a time
                    // account change.
                    if( from == null ) from = "External";
                    if( to == null ) to = "External";

                    boolean vacationBooking = false;

                    // A booking is a vacation booking when either side is Vacation, which decides
                    // whether hours or days are checked and booked.
                    if( from.equals( "Vacation" ) || to.equals( "Vacation" ) ) vacationBooking = true;

                    if( !vacationBooking && document.doubleValue( "AmountTime" ) <= 0D ) {
                        String message = application.getCaption( "Error", "Amount of hours must be > 0" );
                        _view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        return;
                    }

                    if( vacationBooking && document.doubleValue( "AmountTimeDays" ) <= 0D ) {
                        String message = application.getCaption( "Error", "Amount of days must be > 0" );
                        _view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        return;
                    }

                    // Vacation is kept in days and the other accounts in hours, so vacation may
                    // only be booked against External.
                    if( vacationBooking && !to.equals( "External" ) && !from.equals( "External" ) ) {
                        String message = application.getCaption( "Error", "Time may not be booked between " +
                                "tome accounts in days and time accounts in hours" );
                        _view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        return;
                    }

                    // The date must be present before checkBookingDate, which compares it without
                    // a null check.
                    if( document.dateValue( "BookingDate" ) == null ) {
                        String message = application.getCaption( "Error", "Booking date may not be null" );
                        _view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        return;
                    }

                    // Each account is checked against the employee's own entry date field; time
                    // storage shares DateEntryFlexibleTime with flexible time.
                    if( !checkBookingDate( "Vacation", "DateEntryHoliday", document, employee, _view ) ) return;
                    if( !checkBookingDate( "SpecialTime", "DateEntrySpectialTime", document, employee, _view ) ) return;
                    if( !checkBookingDate( "Flexible Time", "DateEntryFlexibleTime", document, employee, _view ) ) return;
                    if( !checkBookingDate( "Overtime", "DateEntryOvertime", document, employee, _view ) ) return;
                    if( !checkBookingDate( "TimeStorage", "DateEntryFlexibleTime",document, employee, _view ) ) return;

                    // Splits the day amount into whole days and a fraction rounded to four places,
                    // so a value like 0.50000001 counts as a half day. For example 2.5 gives 2 and
                    // 0.5, which passes, while 1.25 leaves 0.25, which is rejected.
                    double days = document.doubleValue( "AmountTimeDays" );
                    int fullDays = new Value( days ).intValue();
                    Value temp = new Value( days - fullDays );
                    temp.round( 4 );
                    double rest = temp.doubleValue();

                    String note = document.stringValue( "Note" );

                    if( (from.equals( "Vacation" ) || to.equals( "Vacation" )) && !(rest == 0D || rest == .5D) ) {
                        String message = application.getCaption( "Error", "Only full or half days may be booked " +
                                "to or from vacation time account" );
                        _view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        return;
                    }

                    // Equal accounts are rejected, including the case where both sides are
                    // "External".
                    if( from.equals( to ) ) {
                        String message = application.getCaption( "Error", "From-Account may not equal " +
                                "To-Account" );
                        _view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        return;
                    }

                    Projectile projectile = (Projectile) application.getData( "Projectile" );
                    Employee employeeUtil = projectile.createEmployee( employee );

                    Document fromDocument = null;

                    if( !from.equals( "External" ) ) {

                        // The source side gets the negated amount, for example 3 hours from
                        // Flexible Time to Overtime books -3 on Flexible Time and +3 on Overtime.
                        double amount = -1D * document.doubleValue( "AmountTime" );

                        if( from.equals( "Vacation" ) )
                            amount = -1D * document.doubleValue( "AmountTimeDays" );

                        // Both sides get the same text: the Booking caption, the from and to
                        // account captions, and the booking date string.
                        fromDocument = employeeUtil.createTimeAccountChange(
                                document.dateValue( "BookingDate" ), amount, from,
                                application.getCaption( "Booking" )
                                        + " " + application.getCaption( "Value.EmployeeTimeAccountChangeType", from )
                                        + " - " + application.getCaption( "Value.EmployeeTimeAccountChangeType", to )
                                        + " " + document.dateValue( "BookingDate" ).getDateString(),
                                note, false );
                        employeeUtil.saveTimeAccountChange( fromDocument, true );

                    }

                    Document toDocument = null;

                    if( !to.equals( "External" ) ) {

                        double amount = document.doubleValue( "AmountTime" );

                        if( to.equals( "Vacation" ) )
                            amount = document.doubleValue( "AmountTimeDays" );


                        toDocument = employeeUtil.createTimeAccountChange(
                                document.dateValue( "BookingDate" ), amount, to,
                                application.getCaption( "Booking" )
                                        + " " + application.getCaption( "Value.EmployeeTimeAccountChangeType", from )
                                        + " - " + application.getCaption( "Value.EmployeeTimeAccountChangeType", to )
                                        + " " + document.dateValue( "BookingDate" ).getDateString(),
                                note, false );
                        employeeUtil.saveTimeAccountChange( toDocument, true );
                    }

                    // Cross-linking can only happen once both changes exist, so each is saved once
                    // on creation and saved again after the links are set; one-sided bookings stay
                    // unlinked.
                    if( fromDocument != null && toDocument != null ) {
                        fromDocument.setValue( "LinkedDocument", new DocumentLink( toDocument ) );
                        toDocument.setValue( "LinkedDocument", new DocumentLink( fromDocument ) );
                        fromDocument.save( true );
                        toDocument.save( true );
                    }

                    // The dialog closes only after every check passed and the changes were
                    // written.
                    application.close( _view );
                }

            });

        }


        if( e.getActionCommand().equals( "NewPassword" ) ) {
            Projectile projectile = (Projectile) application.getData( "Projectile" );
            // The employee's "Employee" field value is passed as the account whose password is
            // set, together with the text entered in the dialog.
            projectile.setPassword( employee.stringValue( "Employee" ), view.getDialog().getValue().stringValue(), true );
        }

        if( e.getActionCommand().equals( "ShowBookings" ) ) {

            // Fetches every EmployeeTimeAccountChange linked to this employee, with access control
            // off, sorted by BookingDate, and shows it as a collection whose name is the caption
            // plus the employee's string form.
            Query query = new Query();
            query.setDocumentType( "EmployeeTimeAccountChange" );
            query.setAccessControl( false );
            query.addQueryExpression( new QueryExpression( "Employee", (byte) 0,
                    new Value( new DocumentLink( employee ) ) ) );
            query.sort( "BookingDate", true );
            CollectionDocument bookings = application.performQuery( query );
            bookings.setValue( "Name", application.getCaption( "EmployeeTimeAccountChanges for" ) + " " + employee );
            application.showDocument( bookings );
            return;

        }


    }


    /**
     * Returns true unless the booking touches bookingName on either side, the employee has a date
     * in the given field, and the booking date is earlier than it; in that case it shows an error
     * dialog and returns false. For example, with DateEntryHoliday on 1 April, a 15 March vacation
     * booking fails, while a booking on 1 April itself passes.
     */
    private boolean checkBookingDate( String bookingName, String field, Document change, Document employee, View view ) {

        String from = change.stringValue( "From-Account" );
        String to = change.stringValue( "To-Account" );
        if( from == null ) from = "External";
        if( to == null ) to = "External";

        if( !from.equals( bookingName ) && !to.equals( bookingName ) ) return true;

        DateTime dateEntry = employee.dateTimeValue( field );

        if( dateEntry == null ) return true;

        if( change.dateValue( "BookingDate" ).compare( dateEntry ) < 0 ) {
            Application application = change.getApplication();
            String message = application.getCaption( "Error", "can't insert booking before account booking date" );
            view.showDialog( new ViewDialog( (byte) 2, message, null ) );
            return false;
        }

        return true;
    }


}
