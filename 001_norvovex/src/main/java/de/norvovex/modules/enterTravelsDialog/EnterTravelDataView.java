/*
 * Builds a tabular entry form in which each row is an in-memory part document, and on Confirm
 * turns each included, non-empty part into a Travel document plus a linked Drive document. The
 * view's own document mirrors the parts through indexed value names such as Begin_3. install
 * writes those names from the parts, and setValues or registerItem copy them back. Because install
 * clears the view document, edits must be copied into the parts before any reinstall. The More
 * command appends rows, AutoFill copies the first row onto later days up to an end date, and
 * Cancel closes the view.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a customized view for the start of the travel enter process.
 *
 */
public class EnterTravelDataView extends BasicView implements ExtendedActionListener {

    /**
     * Holds one Value per row, each a DocumentLink to a part built by addPart; the list position i
     * is the suffix used in every widget name for that row, so order and size must stay in step
     * with the last install.
     */
    private Collection parts;

    /**
     * Filled from the view's Holiday and Weekend checkboxes at the start of autoFill, and read
     * only by getAutofillList, which has no parameters for them.
     */
    private boolean exceptHoliday;
    private boolean exceptWeekend;
    /**
     * Defaults used when the EnterTravels config has no non-null InitialLines or AddLines value;
     * each added row runs one vehicle query in addPart.
     */
    private int initialLines = 5;
    private int addLines = 3;
    /**
     * Stay null unless configured; a null here makes Confirm write its built-in account value into
     * the CounterAccount field instead.
     */
    private Value counterAccountTravel = null;
    private Value counterAccountDrive = null;

    // If singleEmployee is true, employee can't be selected but is set automatically to the current user
    private boolean singleEmployee = false;

    /**
     * Constructor.
     */
    public EnterTravelDataView( Application application, boolean singleEmployee ) {
        // singleEmployee is stored before install runs, because install reads it to disable the
        // Employee field of each row.
        super( application );
        this.singleEmployee = singleEmployee;

        parts = new Collection( application );

        getDocument( true );

        // get the current config to determine number of initial lines and counter accounts
        EnterTravelsDialog etd = (EnterTravelsDialog) Server.getServer().getModule( "EnterTravels" );
        // The config is read before the first rows are created, so a configured InitialLines takes
        // effect for the loop below. Without the module or its config document, the field defaults
        // stay.
        if ( etd != null ) {
            DocumentBasedEnterTravelsConfig config = ( (DocumentBasedEnterTravelsConfig) etd.getConfig() );
            Document configDoc = config.getDocument();
            if ( configDoc != null ) {
                // A value overrides a default only when it exists and is non-null, so a blank
                // config entry keeps 5, 3 or null.
                if ( configDoc.hasValue( "InitialLines" ) && !configDoc.getValue( "InitialLines" ).isNull() ) {
                    initialLines = configDoc.intValue( "InitialLines" );
                }
                if ( configDoc.hasValue( "AddLines" ) && !configDoc.getValue( "AddLines" ).isNull() ) {
                    addLines = configDoc.intValue( "AddLines" );
                }
                if ( configDoc.hasValue( "CounterAccountDrive" ) && !configDoc.getValue( "CounterAccountDrive" ).isNull() ) {
                    counterAccountDrive = configDoc.getValue( "CounterAccountDrive" );
                }
                if ( configDoc.hasValue( "CounterAccountTravel" ) && !configDoc.getValue( "CounterAccountTravel" ).isNull() ) {
                    counterAccountTravel = configDoc.getValue( "CounterAccountTravel" );
                }
            }
        }

        // Creates the starting rows; parts must be filled before install, which builds one widget
        // row per part.
        for ( int i = 0; i < initialLines; ++i ) {
            addPart();
        }

        // Registering this object as the listener routes the Cancel, AutoFill, Confirm and More
        // commands to actionPerformed.
        install();
        setActionListener( this );
    }

    /**
     * Rebuilds the whole form from the parts list; every call discards all widgets and view
     * values, so callers first copy edits back with setValues or registerItem, or replace parts.
     */
    private void install() {

        clear();

        // Clearing the view document lets each addValue below succeed on a rebuild. It also resets
        // Holiday, Weekend and DateUntil to the values added here, so after More or AutoFill those
        // controls show their initial values again.
        document.clear();

        removeLog();
        RapidView view = null;
        try {
            view = new RapidView( application, this, "EnterTravelData.rav" );
        } catch ( IOException e ) {
            application.log( e );
            throw new RuntimeException( "Cannot load rav file: EnterTravelData.rav. Reason: " + e.getMessage() );
        }
        view.install( this );

        try {
            // A DuplicateValueException would skip all three, but the document was just cleared,
            // so the names are free.
            document.addValue( "Holiday", new Value( true ), false );
            document.addValue( "Weekend", new Value( true ), false );
            document.addValue( "DateUntil", new Value( (byte) 4 ), false );
        } catch ( DuplicateValueException e ) {}

        // header rows holding all captions
        int col = 0;
        int listHeaderColor = application.getSystemProperty( "ListHeader" ).intValue();
        addLabel( new Geometry( 1, 2, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), "Employee", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), "TimeBegin", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), "TimeEnd", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 0 ), "Destination", "TravelList" ).setBackgroundColor( listHeaderColor );
        col = 0;
        addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), "Project", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), "Purpose", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), "Distance", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, 1 ), "Vehicle", "TravelList" ).setBackgroundColor( listHeaderColor );

        // rows corresponding to travel parts
        boolean shadedColor = true;
        int line = 2;
        for ( int i = 0; i < parts.size(); ++i ) {
            try {
                // Toggled before use, so part 0 gets Shaded1, part 1 gets Shaded2, and so on,
                // alternating.
                shadedColor = !shadedColor;
                int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
                if ( shadedColor ) {
                    bgColor = application.getSystemProperty( "Shaded2" ).intValue();
                }
                int column = 1;
                // The try covers the whole row. If an addValue name already exists, the rest of
                // that part's widgets and its line increments are skipped.
                Document doc = parts.get( i ).documentLinkValue().getDocument();

                // create, setup and install the components
                // DoInclude
                document.addValue( "DoInclude_" + i, doc.get( "DoInclude" ), false );
                addField( new Geometry( 1, 2, column++, line ), "DoInclude_" + i, "TravelList" ).setBackgroundColor( bgColor );

                // Employee
                document.addValue( "Employee_" + i, doc.getValue( "Employee" ), false );
                document.setProperty( "Employee_" + i, "Query", new Value( "Employees" ) );
                document.setProperty( "Employee_" + i, "ShowRemove", new Value( "0" ) );
                // With singleEmployee set, the field still shows the part's Employee, which
                // addPart set to the current user, but cannot be changed.
                if ( singleEmployee ) document.setProperty( "Employee_" + i, "Enabled", new Value( "0" ) );
                addField( new Geometry( 1, 1, column++, line ), "Employee_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // TimeBegin
                document.addValue( "Begin_" + i, new Value( doc.getValue( "TimeBegin" ) ), false );
                addField( new Geometry( 1, 1, column++, line ), "Begin_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // TimeEnd
                document.addValue( "End_" + i, new Value( doc.getValue( "TimeEnd" ) ), false );
                addField( new Geometry( 1, 1, column++, line ), "End_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // Destination
                document.addValue( "Destination_" + i, new Value( doc.getValue( "Destination" ) ), false );
                addField( new Geometry( 1, 1, column++, line ), "Destination_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // goto next line
                column = 1;
                line++;

                // Project
                document.addValue( "Project_" + i, new Value( doc.getValue( "Project" ) ), false );
                document.setProperty( "Project_" + i, "Query", new Value( "Projects" ) );
                document.setProperty( "Project_" + i, "ShowRemove", new Value( "0" ) );
                addField( new Geometry( 1, 1, column++, line ), "Project_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // Purpose
                document.addValue( "Purpose_" + i, new Value( doc.getValue( "Purpose" ) ), false );
                addField( new Geometry( 1, 1, column++, line ), "Purpose_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // Distance
                document.addValue( "Distance_" + i, new Value( doc.getValue( "Distance" ) ), false );
                // Precision and TextColumns are display properties for the Distance input; they do
                // not change the value stored in the part.
                document.setProperty( "Distance_" + i, "Precision", new Value( "2" ) );
                document.setProperty( "Distance_" + i, "TextColumns", new Value( "5" ) );
                addField( new Geometry( 1, 1, column++, line ), "Distance_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                // Vehicle
                document.addValue( "Vehicle_" + i, new Value( doc.getValue( "Vehicle" ) ), false );
                document.setProperty( "Vehicle_" + i, "Query", new Value( "Vehicles" ) );
                document.setProperty( "Vehicle_" + i, "ShowRemove", new Value( "0" ) );
                addField( new Geometry( 1, 1, column++, line ), "Vehicle_" + i, "TravelList" ).setBackgroundColor( bgColor );

                addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

                line++;     // provide free line

                // increase line
                line++;
            } catch ( DuplicateValueException ex ) {}
        }

        // Called once after all rows are added, so the whole rebuilt grid is shown at once.
        redisplay();
    }


    /**
     * Action handler.
     */
    public void actionPerformed( ActionEvent e ) throws Exception{

        // Cancel closes the view without saving anything; the parts live only in memory.
        if ( e.getActionCommand().equals( "Cancel" ) ) {
            application.close( this );
        }
        else if( e.getActionCommand().equals( "AutoFill" ) ) {
            autoFill( e, (View) e.getSource() );
        }
        else if ( e.getActionCommand().equals( "Confirm" ) ) {
            // Copies every row's widget values into its part document, because the loop below
            // reads only parts.
            setValues();

            // create list for valid travels and drives
            List validTravels = new ArrayList();
            List validDrives = new ArrayList();

            // create log for all not validated travels and drives (bad travels and drives)
            Projectile projectile = (Projectile) application.getData( "Projectile" );
            Document config = projectile.getConfig();
            Log log = new Log();
            // Rows are handled one at a time, and errors from all rows are gathered into one log.
            // A single bad row therefore blocks saving for every row.
            for ( int i = 0; i < parts.size(); ++i ) {
                Document doc = parts.get( i ).documentLinkValue().getDocument();

                // skip empty and excluded entries
                if ( checkEmpty( doc ) ) continue;
                if ( !doc.get( "DoInclude" ).booleanValue() ) continue;

                // copy travel and drive
                Document travel = application.createDocument( "Travel" );
                travel.setValue( "TimeBegin", doc.getValue( "TimeBegin" ) );
                travel.setValue( "TimeEnd", doc.getValue( "TimeEnd" ) );
                travel.setValue( "Employee", doc.getValue( "Employee" ) );
                travel.setValue( "Project", doc.getValue( "Project" ) );
                travel.setValue( "Purpose", doc.getValue( "Purpose" ) );
                travel.setValue( "Destination", doc.getValue( "Destination" ) );

                // Optional fields are set only when the Travel type defines them, so the same code
                // works for document types with or without CounterAccount, Cost, ReceiptDate,
                // Status or TravelChecked.
                if ( travel.hasValue( "CounterAccount" ) ) {
                    if ( counterAccountTravel != null ) {
                        travel.setValue( "CounterAccount", counterAccountTravel );
                    }
                    else {
                        travel.setValue( "CounterAccount", new Value( "^.|Default|Account|1|1743" ) );
                    }
                }
                if ( travel.hasValue( "Cost" ) && config != null && config.hasValue( "StandardTravelCost" ) && !config.getValue( "StandardTravelCost" ).isNull() ) {
                    travel.setValue( "Cost", config.getValue( "StandardTravelCost" ) );
                }
                travel.setValue( "CashUp", new Value( false ) );
                if ( travel.hasValue( "ReceiptDate" ) ) {
                    travel.setValue( "ReceiptDate", new Value( new DateTime(), (byte) 5 ) );
                }
                if ( travel.hasValue( "Status" ) ) {
                    travel.setValue( "Status", new Value( "Not Included" ) );
                }
                if ( travel.hasValue( "TravelChecked" ) ) {
                    travel.setValue( "TravelChecked", new Value( "unchecked" ) );
                }
                // The travel's validity is the only result taken from the framework checks. The
                // Drive built below is never validated here, so only the two null checks further
                // down catch drive problems.
                application.performDocumentAction( travel, "actionEvent:ValidityChecking" );
                travel.validate();

                DocumentValidity validity = travel.getValidity();

                // copy drive
                Document drive = application.createDocument( "Drive" );
                drive.setValue( "DriveBegin", doc.getValue( "TimeBegin" ) );
                drive.setValue( "DriveEnd", doc.getValue( "TimeEnd" ) );
                drive.setValue( "Employee", doc.getValue( "Employee" ) );
                drive.setValue( "Project", doc.getValue( "Project" ) );
                drive.setValue( "Distance", doc.getValue( "Distance" ) );
                drive.setValue( "Purpose", doc.getValue( "Purpose" ) );
                drive.setValue( "CarCharacteristic", doc.getValue( "Vehicle" ) );
                if ( drive.hasValue( "CounterAccount" ) ) {
                    if ( counterAccountDrive != null ) {
                        drive.setValue( "CounterAccount", counterAccountDrive );
                    }
                    else {
                        drive.setValue( "CounterAccount", new Value( "^.|Default|Account|1|1743" ) );
                    }
                }
                drive.setValue( "CashUp", new Value( false ) );
                if ( drive.hasValue( "ReceiptDate" ) ) {
                    drive.setValue( "ReceiptDate", new Value( new DateTime(), (byte) 5 ) );
                }
                if ( drive.hasValue( "Status" ) ) {
                    drive.setValue( "Status", new Value( "Not Included" ) );
                }
                if ( drive.hasValue( "Cost" ) && config != null && config.hasValue( "StandardDriveCost" ) && !config.getValue( "StandardDriveCost" ).isNull() ) {
                    drive.setValue( "Cost", config.getValue( "StandardDriveCost" ) );
                }

                // check if document valid
                // if at least one required field is missing, log it and continue
                if ( doc.getValue( "Vehicle" ).isNull() ) {
                    // A missing Vehicle or Distance makes the row invalid, even when the travel
                    // itself passed validation. When the travel returned no validity object, a new
                    // one is created so the field error can be recorded.
                    String s = application.getCaption( "Error", "Vehicle has to be set" );
                    if ( validity == null ) {
                        validity = new DocumentValidity( application, (byte) 2, null );
                    }
                    else {
                        validity.add( document.getValidity() );
                    }

                    validity.invalidateField( "Vehicle", (byte) 2, s );
                }
                if ( doc.getValue( "Distance" ).isNull() ) {
                    String s = application.getCaption( "Error", "Distance has to be set" );
                    if ( validity == null ) {
                        validity = new DocumentValidity( application, (byte) 2, null );
                    }
                    else {
                        validity.add( document.getValidity() );
                    }

                    validity.invalidateField( "Distance", (byte) 2, s );
                }

                // append the document or drive data to the error log
                if ( ( validity != null ) && ( validity.getValidity() != 0 ) ) {
                    log.logAll( validity.createLog( doc ) );
                }
                else {
                    // add for saving
                    validTravels.add( travel );
                    validDrives.add( drive );
                }
            }

            // if error log exist, show it, otherwise close the tab and save it
            if ( ( log != null ) && ( log.size() > 0 ) ) {
                createLogView( log, false );
            }
            else {
                // The view is closed before saving; the parts stay reachable through the local
                // lists.
                application.close( this );

                // show new created travels if someone is created
                CollectionDocument workCollection = new CollectionDocumentImpl( application, application.getCaption( "Application", "Newly created travels" ) );

                for ( int i = 0; i < validTravels.size(); ++i ) {
                    Document travel = (Document) validTravels.get( i );
                    // Each travel is numbered and saved before its drive, so the DocumentLink set
                    // on the drive refers to a stored travel.
                    travel.autoNumber( "Travel" );
                    travel.save( true );
                    workCollection.addDocument( travel );
                    Document drive = (Document) validDrives.get( i );

                    // save Drive document
                    drive.autoNumber( "Drive" );
                    drive.setValue( "Travel", new DocumentLink( travel ) );
                    drive.save( true );
                }
                // Nothing is shown when no row was both non-empty and included, such as when every
                // row was left blank.
                if ( workCollection.getDocumentCount() > 0 ) {
                    application.show( workCollection );
                }
            }
        }
        else if ( e.getActionCommand().equals( "More" ) ) {
            // Edits are copied back first because install clears the view document. New rows get
            // indices after the existing ones, so each old row keeps its index. With AddLines 3,
            // five rows become eight.
            setValues();
            for ( int i = 0; i < addLines; ++i ) {
                addPart();
            }
            install();
        }
    }

    /**
     * Creates one blank row document. The Employee is the current Projectile user, and the Vehicle
     * is that user's first vehicle found by a query run with access control turned off, so every
     * call performs one datastore query.
     */
    private void addPart() {

        // create a new part document
        Document part = new DocumentImpl( application );
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        Document user = projectile.getUser();

        // Get first vehicle of the user
        Document vehicle = null;
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "Vehicle" );
        q.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( user ) ) ) );
        CollectionDocument results = application.performQuery( q );
        // With no matching vehicle, Vehicle gets an empty typed value, which counts as null for
        // checkEmpty and the Confirm vehicle check.
        if ( results.getDocumentCount() > 0 ) vehicle = results.getDocument( 0 );

        try {
            part.addValue( "DoInclude", new Value( true ), true );
            part.addValue( "Employee", new Value( new DocumentLink( user ) ), true );
            part.addValue( "Project", new Value( (byte) 8 ), true );
            part.addValue( "TimeBegin", new Value( (byte) 5 ), false );
            part.addValue( "TimeEnd", new Value( (byte) 5 ), false );
            part.addValue( "Purpose", new Value( (byte) 0 ), false );
            // Destination is not one of the fields checkEmpty looks at, so this default does not
            // affect the empty test.
            part.addValue( "Destination", new Value( "" ), false );
            part.addValue( "Distance", new Value( (byte) 2 ), false );
            if ( vehicle != null ) part.addValue( "Vehicle", new Value( new DocumentLink( vehicle ) ), true );
            else part.addValue( "Vehicle", new Value( (byte) 8 ), true );
        } catch ( DuplicateValueException e ) {}

        // The part is only linked into the list and is never saved; Confirm copies its values into
        // new Travel and Drive documents.
        parts.add( new Value( new DocumentLink( part ) ) );
    }


    /**
     * Requires that the view document holds widget values for every index below parts.size(),
     * which holds whenever install ran after the last change to parts.
     */
    private void setValues() {
        for ( int i = 0; i < parts.size(); ++i ) {
            Document part = parts.get( i ).documentLinkValue().getDocument();
            DocumentLink employee = document.documentLinkValue( "Employee_" + i );
            part.setValue( "Employee", employee );
            part.setValue( "TimeBegin", document.getValue( "Begin_" + i ) );
            part.setValue( "TimeEnd", document.getValue( "End_" + i ) );
            part.setValue( "Project", document.getValue( "Project_" + i ) );
            part.setValue( "Purpose", document.getValue( "Purpose_" + i ) );
            part.setValue( "Distance", document.getValue( "Distance_" + i ) );
            part.setValue( "Destination", document.getValue( "Destination_" + i ) );
            part.setValue( "Vehicle", document.getValue( "Vehicle_" + i ) );
            part.setValue( "DoInclude", document.get( "DoInclude_" + i ) );
        }
    }

    /**
     * Employee, Destination and DoInclude are ignored, because addPart always fills Employee and
     * DoInclude. A row with only a Destination typed in is therefore treated as empty and skipped.
     */
    private boolean checkEmpty( Document doc ) {
        boolean empty = false;
        if ( doc.getValue( "TimeBegin" ).isNull() && doc.getValue( "TimeEnd" ).isNull() &&
             doc.getValue( "Project" ).isNull() && doc.getValue( "Purpose" ).isNull() &&
             doc.getValue( "Distance" ).isNull() && doc.getValue( "Vehicle" ).isNull() ) {
            empty = true;
        }
        return empty;
    }

    /**
     * Takes the first row as a template and makes one further row for each qualifying day after
     * its start date, up to and including DateUntil. Problems are collected in a log, and the rows
     * are rebuilt only when that log stays empty.
     */
    public void autoFill( ActionEvent e, View target ) {

        Log log = new Log();

        // Only row 0 is copied back into its part, since autofill reads only the first part. Rows
        // 1 onward are rewritten from the parts list anyway.
        registerItem( 0 );

        exceptHoliday = document.get( "Holiday" ).booleanValue();
        exceptWeekend = document.get( "Weekend" ).booleanValue();

        DateTime dateUntil = document.get( "DateUntil" ).dateValue();
        DateTime dateBegin = null;
        DateTime dateEnd = null;
        // A missing end date is logged but validation continues, so the user sees all problems at
        // once; the non-empty log then prevents filling.
        if (dateUntil == null) {
            log.log((byte) 1, new LocalizedString("EnterTravelsData", "Please enter end date"));
        }
        Document part1 = parts.get( 0 ).documentLinkValue().getDocument();
        // When the first row is empty, everything else is skipped, and the log is shown only by
        // the check at the end of the method.
        if ( checkEmpty( part1 ) ) {
            log.log((byte) 1, new LocalizedString("EnterTravelsData", "Please fill out the first travel"));
        }
        else {
            // validate the fields
            // Travel
            Document travel = application.createDocument( "Travel" );
            travel.setValue( "TimeBegin", part1.get( "TimeBegin" ) );
            travel.setValue( "TimeEnd", part1.get( "TimeEnd" ) );
            travel.setValue( "Employee", part1.get( "Employee" ) );
            travel.setValue( "Project", part1.get( "Project" ) );
            travel.setValue( "Purpose", part1.get( "Purpose" ) );

            // Only the fields that get copied to the new rows are checked here. The travel is
            // validated directly, without the ValidityChecking document action that Confirm runs.
            travel.validate();
            DocumentValidity validity = travel.getValidity();
            if ( ( validity != null ) && ( validity.getValidity() != 0 ) ) {
                log.logAll( validity.createLog( part1 ) );
            }

            // Drive
            Document drive = application.createDocument( "Drive" );
            drive.setValue( "DriveBegin", part1.get( "TimeBegin" ) );
            drive.setValue( "DriveEnd", part1.get( "TimeEnd" ) );
            drive.setValue( "Employee", part1.get( "Employee" ) );
            drive.setValue( "Project", part1.get( "Project" ) );
            drive.setValue( "Distance", part1.get( "Distance" ) );
            drive.setValue( "Purpose", part1.get( "Purpose" ) );
            drive.setValue( "CarCharacteristic", part1.get( "Vehicle" ) );

            drive.validate();
            validity = drive.getValidity();

            // check distance
            if ( part1.getValue( "Distance" ).isNull() ) {
                String s = application.getCaption( "Error", "Distance has to be set" );
                if ( validity == null ) {
                    validity = new DocumentValidity( application, (byte) 2, null );
                }
                else {
                    validity.add( document.getValidity() );
                }

                validity.invalidateField( "Distance", (byte) 2, s );
            }
            if ( ( validity != null ) && ( validity.getValidity() != 0 ) ) {
                log.logAll( validity.createLog( drive ) );
            }

            // The dates are read only when both times are set; otherwise dateBegin stays null, and
            // the travel or drive validation is expected to have logged an error first.
            if ( !part1.getValue( "TimeBegin" ).isNull() && !part1.getValue( "TimeEnd" ).isNull() ) {
                dateBegin = part1.get( "TimeBegin" ).dateTimeValue();
                dateEnd = part1.get( "TimeEnd" ).dateTimeValue();
                if ( dateUntil != null ) {
                    // A result of -1 means dateUntil is earlier than the first travel's begin,
                    // which would leave no days to fill.
                    if ( dateUntil.compare( dateBegin ) == -1 ) {
                        log.log( (byte) 1, new LocalizedString( "EnterTravelsData", "End date must not be before first date" ) );
                    }
                }
            }

            // if error log exist, show it, otherwise autofill
            if ( ( log != null ) && ( log.size() > 0 ) ) {
                createLogView( log, false );
            }
            else {

                // autofill
                // Determine calendar for employee
                Projectile projectile = (Projectile) application.getData( "Projectile" );
                Document config = projectile.getConfig();
                Calendar calendar = null;
                // The calendar comes from the branch in the Projectile config, and the employee's
                // own branch overrides it below. With neither set, the calendar stays null and
                // getAutofillList skips no days.
                if ( !config.getValue( "Filiale" ).isNull() ) {
                    String branch = config.stringValue( "Filiale" );
                    calendar = projectile.getCalendar( branch );
                }

                DocumentLink empLink = part1.documentLinkValue( "Employee" );
                Document docEmployee = null;
                // An AccessException is ignored and a DatastoreException is only logged; either
                // way docEmployee stays null and the config branch calendar is kept.
                try {
                     docEmployee = application.getDocument( empLink );
                } catch ( AccessException e2 ) {
                } catch ( DatastoreException e3 ) {
                     application.log( e3 );
                }
                if ( docEmployee != null && !docEmployee.getValue( "Filiale" ).isNull() ) {
                    String branch = docEmployee.stringValue( "Filiale" );
                    calendar = projectile.getCalendar( branch );
                }

                List days = getAutofillList( dateBegin, dateUntil, calendar );
                // Adds enough parts for the first row plus one row per day. For example, with 10
                // days and 5 parts, count is 6 and parts grows to 11. With 2 days and 5 parts,
                // count is -2 and nothing is added.
                int count = days.size() - parts.size() + 1;
                while ( count-- > 0 ) {
                    addPart();
                }

                // The rebuilt list holds the first part and then exactly one part per day, so any
                // parts beyond that are dropped along with their contents.
                Collection newList = new Collection();
                newList.add( new Value( new DocumentLink( part1 ) ) );
                Iterator iter = days.iterator();
                int i = 1;
                while ( iter.hasNext() ) {
                    // Destination and DoInclude are not copied, so each filled row keeps whatever
                    // its part already held for those fields.
                    Document doc = parts.get( i++ ).documentLinkValue().getDocument();
                    doc.setValue( "Employee", empLink );
                    doc.setValue( "Project", part1.get( "Project" ) );
                    doc.setValue( "Vehicle", part1.get( "Vehicle" ) );
                    doc.setValue( "Purpose", part1.get( "Purpose" ) );
                    doc.setValue( "Distance", part1.get( "Distance" ) );
                    DateTime day = (DateTime) iter.next();
                    DateTime begin = new DateTime();
                    DateTime end = new DateTime();
                    // If parsing fails, the stack trace is printed, and begin or end keep the
                    // value the DateTime constructor gave them before the date fields are set.
                    try {
                        begin.setTimeFromDateTimeString( dateBegin.toString() );
                        end.setTimeFromDateTimeString( dateEnd.toString() );
                    } catch ( Exception e1 ) {
                        e1.printStackTrace();
                    }
                    // keep the time of the first travel, take year, month and day of the current date
                    begin.set( 1, day.get( 1 ) );
                    begin.set( 2, day.get( 2 ) );
                    begin.set( 5, day.get( 5 ) );
                    end.set( 1, day.get( 1 ) );
                    end.set( 2, day.get( 2 ) );
                    end.set( 5, day.get( 5 ) );
                    doc.setValue( "TimeBegin", begin );
                    doc.setValue( "TimeEnd", end );
                    newList.add( new Value( new DocumentLink( doc ) ) );
                }

                // Replacing parts before install makes the rebuilt grid match the new list one to
                // one.
                parts = new Collection( newList );
                install();
            }
        }
        // This also shows the log when the first row was empty, a case that skips the earlier
        // display inside the else branch.
        if ( ( log != null ) && ( log.size() > 0 ) ) {
            createLogView( log, false );
        }
    }

    /**
     * Collects the days after start, moving one day at a time, up to the end of the until day. For
     * example, a Monday start and a Friday until with no skipping gives Tuesday through Friday.
     * The passed start and until objects are changed in place.
     */
    private List getAutofillList( DateTime start, DateTime until, Calendar calendar ) {
        // include the whole last day
        until.set( 10, 23 );
        until.set( 12, 59 );

        List result = new ArrayList();
        // Starting one day later leaves out the first travel's own date, which row 0 already
        // covers.
        start.add( 5, 1 );
        boolean skip = false;
        // The comparison is strict, but until was pushed to late in its day, so a start time
        // earlier than that on the same date still counts. A start time later than that excludes
        // the last day.
        while ( start.compare( until ) == -1 ) {
            skip = false;
            // Both skip rules act only when a calendar exists. A day is skipped if it is not a
            // work day (with exceptWeekend) or if isHoliday returns non-zero (with exceptHoliday).
            if ( exceptWeekend && calendar != null ) {
                if ( !calendar.isWorkDay( start ) ) skip = true;
            }
            if ( exceptHoliday && calendar != null ) {
                if ( calendar.isHoliday( start ) != 0 ) skip = true;
            }
            // A copy is stored because start keeps changing in later passes.
            if ( !skip ) result.add( new DateTime( start ) );
            start.add( 5, 1 );
        }
        return result;
    }

    /**
     * Same copying as setValues but for a single index, and it reads with get rather than
     * getValue. The index must have widgets from the last install.
     */
    private void registerItem( int i ){

        Document part = parts.get( i ).documentLinkValue().getDocument();
        DocumentLink employee = document.documentLinkValue( "Employee_" + i );
        part.setValue( "Employee", employee );
        part.setValue( "Project", document.get( "Project_" + i ) );
        part.setValue( "Vehicle", document.get( "Vehicle_" + i ) );

        part.setValue( "TimeBegin", document.get( "Begin_" + i ) );
        part.setValue( "TimeEnd", document.get( "End_" + i ) );
        part.setValue( "Destination", document.get( "Destination_" + i ) );
        part.setValue( "Purpose", document.get( "Purpose_" + i ) );
        part.setValue( "Distance", document.get( "Distance_" + i ) );
        part.setValue( "DoInclude", document.get( "DoInclude_" + i ) );
    }

}
