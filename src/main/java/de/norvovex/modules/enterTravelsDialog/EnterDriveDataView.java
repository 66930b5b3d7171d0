/*
 * Builds a form for entering several vehicle drives at once, then turns the accepted rows into
 * saved "Drive" documents. Each row is its own small document, linked from driveItems. The view's
 * shared form document holds one copy of every row field under a key with the row index appended,
 * such as "Route_2". makeView clears that form and rebuilds it from the row documents, and
 * registerItem copies form input back into a row, so any handler that changes the row list must
 * read the form first or typed input is lost. actionPerformed resets the validation log before
 * each event; autoFill copies the first row onto computed dates, and confirm validates the
 * included rows and saves them together.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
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
import com.infodesire.v20.util.ActionListenerHelper;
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
 * Extends the framework's BasicView and listens to its own actions; the inherited document and
 * application members serve throughout as the form store and as platform access.
 */
public final class EnterDriveDataView extends BasicView
    implements ExtendedActionListener {

    // Container for drive items
    private Collection driveItems;

    // Initial number of drive items to be shown
    private int itemCount = 5;

    // Number of empty drive items added by the "more" action
    private int addLines = 3;

    // Where to perform the delegation
    private ActionListenerHelper actionDelegator;

    // For validation logging
    protected Log validationLogger;

    // Set of valid drive items
    private List correctDriveItems;


    // Main application
    protected Projectile projectile;

    // Configuration document
    private Document config;

    // For autofill function
    private boolean exceptHoliday;
    /**
     * exceptHoliday and exceptWeekend are set from the form's Holiday and Weekend boxes by
     * autoFill, just before getAutofillDates reads them. They have no effect when no branch
     * calendar is found.
     */
    private boolean exceptWeekend;
    
    /**
     * Read once in the constructor from the Drive template's PaymentMethod Visible property; a
     * missing property counts as visible. Both makeView and addTableHeader branch on it, so row
     * cells and header labels keep the same column count.
     */
    boolean showPaymentMethod;
    
    /**
     * When true, makeView disables every row's Employee field, so each row keeps the employee that
     * addDriveItem put there (the current user) or that autoFill copied.
     */
    boolean singleEmployee = false;


    /**
     * Create view
     * 
     * @param application The main module of this application
     */
    public EnterDriveDataView( Application application,boolean singleEmployee ) {
        super( application);
        this.singleEmployee = singleEmployee;
        // The field config comes from the Projectile data object and is used later by
        // getAutofillDates and addExtraFields. The config declared further down inside the module
        // check is a different, local document.
        projectile=(Projectile) this.application.getData("Projectile");
        config=projectile.getConfig();

        // Init main members
        actionDelegator = new ActionListenerHelper( this );
        // driveItems must exist before addDriveItem runs below, since each call appends a link to
        // it.
        driveItems = new Collection( application );

        // ensure that document is created
        getDocument( true );

        // Get configuration document;
        EnterTravelsDialog module =
            (EnterTravelsDialog)Server.getServer().getModule(
                "EnterTravels");
        Value paymentMethodVisible=application.getTemplate("Drive").getProperty("PaymentMethod","Visible");
        showPaymentMethod = paymentMethodVisible==null || (boolean)paymentMethodVisible.booleanValue();
        
        // If the EnterTravels module is not loaded, the defaults stay in place: 5 initial rows, 3
        // added rows and no counter account.
        if ( module != null ) {
            Document config = ((DocumentBasedEnterTravelsConfig)module.
                getConfig()).getDocument();

            if ( config != null ) {
                // Each setting overrides its default only when the module's configuration holds a
                // non-null value. Otherwise counterAccountDrive, declared further down, stays null
                // and addExtraFields falls back to a fixed account value.
                if ( !config.get( "InitialLines" ).isNull() ) {
                    itemCount = config.intValue( "InitialLines" );
                }
                if ( !config.get( "AddLines" ).isNull() ) {
                    addLines = config.intValue( "AddLines" );
                }
                if ( !config.get( "CounterAccountDrive" ).isNull() ) {
                    counterAccountDrive = config.get( "CounterAccountDrive" );
                }
            }
        }

        // Initial drive items
        for ( int i = 0; i < itemCount; i++ ) {
            // Rows are created before makeView because makeView draws one block per entry in
            // driveItems; with itemCount 0 the form would show only the header.
            addDriveItem();
        }

        // Create the view
        makeView();

        // register for events
        setActionListener( this );
    }


    /**
     * Create view
     */
    private void makeView() {
        // Clearing the widgets and the form document first lets makeView run again after rows are
        // added or replaced. It also drops any input not yet copied into the row documents by
        // registerItem.
        clear();
        document.clear();
        removeLog();

        RapidView rapidView = null;
        try {
            rapidView = new RapidView( application, this,
                "EnterDriveData.rav" );
        }
        catch ( IOException ex ) {
            application.log( ex );
            // A missing or unreadable layout file is fatal: the IOException is logged and rethrown
            // unchecked, so the constructor or handler that called makeView fails too.
            throw new RuntimeException( "Cannot load rav file: "
                + "EnterDriveData.rav. Reason: " + ex.getMessage() );
        }

        rapidView.install( this );

        // Add the interface objects
        int column = 1;
        int line = 3;

        try {
            // Header errors are swallowed, so a failure there can leave absent the Holiday,
            // Weekend and DateUntil fields that autoFill reads.
            addTableHeader();
        }
        catch ( Exception e ) {
            /* ignore */
        }

        // shaded starts true and is flipped before use, so row 0 gets Shaded1, row 1 Shaded2, row
        // 2 Shaded1 and so on.
        boolean shaded = true;
        for ( int i = 0; i < driveItems.size(); i++ ) {
            try {
                shaded = !shaded;
                int bgColor = shaded ? application.getSystemProperty(
                    "Shaded2" ).intValue() : application.getSystemProperty(
                    "Shaded1" ).intValue();
                // Get next drive item
                column = 1;
                // Each row document is the one that addDriveItem or autoFill linked into
                // driveItems; its values seed the form fields named after the row index i.
                Document part = driveItems.get( i ).documentLinkValue().
                    getDocument();

                // Form keys are the field name, an underscore and the row index, for example
                // "DoInclude_0". registerItem reads the same keys back, so both places must agree
                // on the names.
                document.addValue( "DoInclude" + '_' +i, part.get( "DoInclude" ),
                    false );
                addField( new Geometry( 1, 3, column++, line ),
                    "DoInclude" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );

                // Employee
                document.addValue( "Employee" + '_' + i, part.get( "Employee" ),
                    false );
                // These properties are set again on every rebuild because the form document was
                // cleared above.
                document.setProperty( "Employee" + '_' + i,
                    "Query", new Value( "Employees" ) );
                document.setProperty( "Employee" + '_' + i,
                    "ShowRemove", new Value( "0" ) );
                // On a single-employee form the row's employee cannot be edited.
                if ( this.singleEmployee ){
                    document.setProperty( "Employee" + '_' + i,
                        "Enabled", new Value( "0" ) );
                }
                                                
                addField( new Geometry( 1, 1, column++, line ),
                    "Employee" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Project
                document.addValue( "Project" + '_' + i,
                    new Value( part.get( "Project" ) ), false );
                document.setProperty( "Project" + '_' + i,
                    "Query", new Value( "Projects" ) );
                document.setProperty( "Project" + '_' + i,
                    "ShowRemove", new Value( "0" ) );
                addField( new Geometry( 1, 1, column++, line ),
                    "Project" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Purpose
                document.addValue( "Purpose" + '_' + i,
                    new Value( part.get( "Purpose" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "Purpose" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Payment Method

                document.addValue( "PaymentMethod" + '_' + i,
                    new Value( part.get( "PaymentMethod" ) ), false );
                // When the column is hidden, the value is still kept in the form, invisible, so
                // registerItem copies it back unchanged. The blank cell takes its column so later
                // cells stay aligned with the header.
                if ( showPaymentMethod ){
                	document.setProperty("PaymentMethod" + '_' + i,"Collection",new Value("PaymentMethods"));
                	addField( new Geometry( 1, 1, column++, line ),
                		"PaymentMethod" + '_' + i, "DriveList" ).setBackgroundColor(
                		bgColor );
                } else {
                	document.setProperty("PaymentMethod" + '_' + i,"Visible",new Value(false));
                	addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );
                }
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // New line
                column = 1;
                line++;

                // Route
                document.addValue( "Route" + '_' + i,
                    new Value( part.get( "Route" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "Route" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Drive begin
                document.addValue( "DriveBegin" + '_' + i,
                    new Value( part.get( "DriveBegin" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "DriveBegin" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Drive end
                document.addValue( "DriveEnd" + '_' + i, new Value(
                        part.get( "DriveEnd" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "DriveEnd" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Add spaces in empty fields at the end of line
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // New line
                column = 1;
                line++;

                // Vehicle
                document.addValue( "Vehicle" + '_' + i,
                    new Value( part.get( "Vehicle" ) ), false );
                document.setProperty( "Vehicle" + '_' + i,
                    "Query", new Value( "Vehicles" ) );
                document.setProperty( "Vehicle" + '_' + i,
                    "ShowRemove", new Value( false ) );
                addField( new Geometry( 1, 1, column++, line ),
                    "Vehicle" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Level old
                document.addValue( "LevelOld" + '_' + i,
                    new Value( part.get( "LevelOld" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "LevelOld" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Level new
                document.addValue( "LevelNew" + '_' + i,
                    new Value( part.get( "LevelNew" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "LevelNew" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // Distance
                document.addValue( "Distance" + '_' + i,
                    new Value( part.get( "Distance" ) ), false );
                addField( new Geometry( 1, 1, column++, line ),
                    "Distance" + '_' + i, "DriveList" ).setBackgroundColor(
                    bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DriveList" ).
                    setBackgroundColor( bgColor );

                // New line
                line += 2;
            }
            catch ( DuplicateValueException ex ) {
                /* CANT HAPPEN */
            }
        }

        // Show the view
        redisplay();
    }


    /**
     * Add table header
     */
    private void addTableHeader() throws Exception {
        int listHeaderColor = application.getSystemProperty( "ListHeader" ).
            intValue();

        Geometry geo = new Geometry( 1, 1, 0, 0 );

        // These form-wide inputs for autoFill are created anew on every rebuild. After makeView,
        // the Holiday and Weekend boxes are back to true and any date entered in DateUntil is
        // gone.
        document.addValue( "Holiday", new Value( true ), false );
        document.addValue( "Weekend", new Value( true ), false );
        document.addValue( "DateUntil", new Value( (byte) 4 ),
            false );

        // First line
        int col = 0;
        int line = 0;
        addSpace( new Geometry( 1, 3, col++, line ), "DriveList" ).
            setBackgroundColor( listHeaderColor );

        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "Employee", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "Project", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "Purpose", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        // Placing a label or a blank cell depending on showPaymentMethod keeps the header the same
        // width as the rows.
        if ( showPaymentMethod ) {
            addLabel( new Geometry( 1, 1, col++, line ), "PaymentMethod",
                "DriveList" ).setBackgroundColor( listHeaderColor );
        } else {
            addSpace( new Geometry( 1, 1, col++, line ), "DriveList" ).
                setBackgroundColor( listHeaderColor );
        }

        // Second line
        col = 0;
        line++;
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "Route", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "DriveBegin", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "DriveEnd", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );

        // Third line
        col = 0;
        line++;
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "Vehicle", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "LevelOld", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "LevelNew", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), " ", "DriveList" ).
            setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, col++, line ), "Distance", "DriveList" ).
            setBackgroundColor( listHeaderColor );
    }


    /**
     * Fire action (called from the listener helper)
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        // Reset validation log
        validationLogger = new Log();

        // validationLogger is assigned only in this method, so autoFill and confirm, which log
        // into it, depend on being reached through here. A new Log per event keeps messages from
        // earlier clicks out of the report.
        actionDelegator.handle( e );
    }


    /**
     * Did someone click more button?
     */
    public void more( ActionEvent e, View view ) {
        // get current data
        registerFormData();

        // registerFormData has to run before new rows are added, because it reads keys only for
        // indexes that makeView has already placed on the form. Example: with 5 rows and addLines
        // 3, rows 0 to 4 are saved from the form, rows 5 to 7 are appended with defaults, and
        // makeView redraws all 8.
        for ( int i = 0; i < addLines; i++ ) {
            addDriveItem();
        }

        makeView();
    }


    /**
     * Did someone click cancel button?
     */
    public void cancel( ActionEvent e, View view ) {
        // just close the view
        application.close( this );
    }


    /**
     * Did someone click auto fill button?
     */
    public void autoFill( ActionEvent e, View view ) {

        // Only row 0 is read back from the form. Edits typed into other rows are not registered,
        // and the row list is rebuilt below from row 0 and the computed dates.
        registerItem( 0 );

        // The flags are kept in fields so that getAutofillDates can read them.
        exceptHoliday = document.get( "Holiday" ).booleanValue();
        exceptWeekend = document.get( "Weekend" ).booleanValue();

        DateTime until = document.get( "DateUntil" ).dateValue();
        DateTime beginn = null;
        DateTime end = null;

        // A missing end date is logged rather than returned on, so the checks on row 0 still run
        // and all problems appear together. The log is then non-empty and no dates are computed.
        if ( until == null ) {
            validationLogger.log( (byte) 1,
                    new LocalizedString("EnterTravelsData",
                        "Please enter end date") );
        }

        Document refItem = driveItems.get( 0 ).documentLinkValue().getDocument();

        // A row counts as empty only when itemLeftEmpty finds no begin, end, project or purpose.
        if ( itemLeftEmpty( refItem ) ) {
            validationLogger.log( (byte) 1,
                new LocalizedString("EnterTravelsData",
                        "Please fill out the form") );
        } else {
        	    // Row 0 is checked through a temporary Drive document, as confirm does, with the
        	    // row's Vehicle going to CarCharacteristic. A distance that validateItem derives
        	    // from the levels stays on this temporary document, so the rows filled below copy
        	    // row 0's Distance as it stands.
        	    Document driveDoc = application.createDocument( "Drive" );
                driveDoc.setValue( "DriveBegin", refItem.get( "DriveBegin" ) );
                driveDoc.setValue( "DriveEnd", refItem.get( "DriveEnd" ) );
                driveDoc.setValue( "Employee", refItem.get( "Employee" ) );
                driveDoc.setValue( "Project", refItem.get( "Project" ) );
                driveDoc.setValue( "Distance", refItem.get( "Distance" ) );
                driveDoc.setValue( "Purpose", refItem.get( "Purpose" ) );
                driveDoc.setValue( "CarCharacteristic", refItem.get( "Vehicle" ) );
                driveDoc.setValue( "Route", refItem.get( "Route" ) );
                driveDoc.setValue( "LevelOld", refItem.get( "LevelOld" ) );
                driveDoc.setValue( "LevelNew", refItem.get( "LevelNew" ) );
                driveDoc.setValue( "PaymentMethod", refItem.get( "PaymentMethod" ) );
                DocumentValidity validity = validateItem( driveDoc );

                boolean itemIsValid = ( validity.getValidity() == 0 );
            if ( !itemIsValid ) {
                validationLogger.logAll( validity.createLog( refItem ) );
            }
            else {
                // beginn and end are assigned only on this path, which is the only one that can
                // leave the log empty, so the date loop below always has them.
                beginn = refItem.get( "DriveBegin" ).dateTimeValue();
                end = refItem.get( "DriveEnd" ).dateTimeValue();
                // A compare result of -1 is taken as "until lies before beginn"; equal or later
                // dates pass.
                if ( until != null && until.compare( beginn ) == -1 ) {
                    validationLogger.log( (byte) 1,
                        new LocalizedString("EnterTravelsData",
                            "End date must not be before first date") );
                }
            }
        }

        // Any logged problem shows the log and leaves the rows unchanged; exceptions while showing
        // it are dropped.
        if ( validationLogger.size() > 0 ) {
            try {
                onValidationFailure();
            }
            catch ( Exception e1 ) {
            }
        }
        else {

        // until is non-null here, because a null until was logged above. getAutofillDates changes
        // both beginn and until in place.
        List dates = getAutofillDates( beginn, until );

        // Row 0 stays the template and rows 1 to dates.size() receive one date each, so
        // dates.size() + 1 rows are needed. Example: 5 rows and 7 dates give 7 - 5 + 1 = 3 new
        // rows, 8 in total; with 2 dates the result is -2 and nothing is added.
        int addNumber = dates.size() - driveItems.size() + 1;

        if ( addNumber > 0 ) {
            while ( addNumber-- > 0 ) {
                addDriveItem();
            }
        }

        // The new list holds row 0 plus one row per date. Rows beyond that are dropped when
        // driveItems is replaced, so with 2 dates a 5-row form shrinks to 3 rows.
        Collection newItemList = new Collection();

        newItemList.add( new Value( new DocumentLink( refItem ) ) );

        // Every filled row gets the same employee link as row 0.
        DocumentLink employeeLink = refItem.documentLinkValue( "Employee" );

        Iterator d = dates.iterator();
        int i = 1;
        while ( d.hasNext() ) {
            // Existing rows are reused in order and overwritten field by field, replacing whatever
            // they held.
            Document item = driveItems.get( i++ ).documentLinkValue().
                getDocument();
            item.setValue( "Employee", employeeLink );
            item.setValue( "Project", refItem.get( "Project" ) );
            item.setValue( "Vehicle", refItem.get( "Vehicle" ) );
            item.setValue( "Route", refItem.get( "Route" ) );
            item.setValue( "Purpose", refItem.get( "Purpose" ) );
            item.setValue( "LevelOld", refItem.get( "LevelOld" ) );
            item.setValue( "LevelNew", refItem.get( "LevelNew" ) );
            item.setValue( "Distance", refItem.get( "Distance" ) );
            item.setValue( "PaymentMethod", refItem.get( "PaymentMethod" ) );

            // calculate begin and end of drive
            DateTime thisDay = (DateTime)d.next();
            // The times come from row 0's begin and end through their string form, and then year,
            // month and day are overwritten from thisDay. This also discards the day by which
            // getAutofillDates advanced beginn. Example: begin 08:00, end 17:30 and thisDay the
            // 5th give a drive from 08:00 to 17:30 on the 5th. A parse failure is only printed.
            DateTime itemStart = new DateTime();
            DateTime itemEnd = new DateTime();

            try {
                itemStart.setTimeFromDateTimeString( beginn.toString() );
                itemEnd.setTimeFromDateTimeString( end.toString() );
            }
            catch ( Exception e1 ) {
                e1.printStackTrace();
            }

            itemStart.set( java.util.Calendar.YEAR, thisDay.get( java.util.Calendar.YEAR ) );
            itemStart.set( java.util.Calendar.MONTH, thisDay.get( java.util.Calendar.MONTH ) );
            itemStart.set( java.util.Calendar.DAY_OF_MONTH, thisDay.get(
                java.util.Calendar.DAY_OF_MONTH ) );

            itemEnd.set( java.util.Calendar.YEAR, thisDay.get( java.util.Calendar.YEAR ) );
            itemEnd.set( java.util.Calendar.MONTH, thisDay.get( java.util.Calendar.MONTH ) );
            itemEnd.set( java.util.Calendar.DAY_OF_MONTH, thisDay.get(
                java.util.Calendar.DAY_OF_MONTH ) );

            item.setValue( "DriveBegin", itemStart );
            item.setValue( "DriveEnd", itemEnd );

            newItemList.add( new Value( new DocumentLink( item ) ) );
        }

        // Replacing driveItems before makeView makes the redraw show exactly the reference row and
        // the filled rows.
        driveItems = new Collection( newItemList );

        makeView();
        }
    }


    /**
     * Get List of dates to be filled out
     * 
     * @param start First day
     * @param end Last day
     * @return List of DateTime
     */
    private List getAutofillDates( DateTime start, DateTime end ) {
        // The branch calendar comes from the "Filiale" value of the Projectile configuration.
        // Without it, calendar stays null and neither the weekend option nor the holiday option
        // removes any day.
        Calendar calendar = null;
        if (!config.get("Filiale").isNull()) {
        	String branch=config.stringValue("Filiale");
        	calendar = projectile.getCalendar(branch);
        }
        // end is changed in place, with its time moved late in the day, so that candidate days on
        // the until day can still compare as earlier than end.
        end.set(java.util.Calendar.HOUR, 23);
        end.set(java.util.Calendar.MINUTE, 59);

        List dates = new ArrayList();
        // start is also advanced in place, beginning one day after row 0's date so that day is not
        // repeated. Example: a begin on the 3rd makes the 4th the first candidate, and each pass
        // adds one day.
        start.add( java.util.Calendar.DAY_OF_MONTH, 1 );
        while ( start.compare( end ) == -1 ) {

            boolean skipDate = false;

            // Either check alone skips a day: a day that isWorkDay rejects is skipped when
            // weekends are excluded, and a non-zero isHoliday result is skipped when holidays are
            // excluded.
            if ( exceptWeekend && calendar != null ) {
                if (!calendar.isWorkDay(start) ) {
                    skipDate = true;
                }
            }

            if ( exceptHoliday && calendar != null ) {
                if ( calendar.isHoliday(start)!=0 ) {
                    skipDate = true;
                }
            }

            if ( !skipDate ) {
                // A new DateTime is stored because start itself keeps being advanced.
                dates.add( new DateTime(start) );
            }

            start.add( java.util.Calendar.DAY_OF_MONTH, 1 );
        }
        return dates;
    }


    /**
     * Did someone click confirm button?
     */
    public void confirm( ActionEvent e, View view ) {
        // All rows are read back first so validation sees the latest input.
        registerFormData();

        // Validate document
        correctDriveItems = new ArrayList();

        // Rows that itemLeftEmpty reports as empty, or whose DoInclude box is unticked, are
        // skipped without any message.
        for ( int i = 0; i < driveItems.size(); i++ ) {

            Document part = driveItems.get( i ).documentLinkValue().getDocument();

            if ( !itemLeftEmpty( part ) && part.get( "DoInclude" ).booleanValue() ) {

                // create a temporary new Drive object for validation
                Document driveDoc = application.createDocument( "Drive" );
                // The row's Vehicle is stored as CarCharacteristic on the Drive document; the
                // other field names match one to one.
                driveDoc.setValue( "DriveBegin", part.get( "DriveBegin" ) );
                driveDoc.setValue( "DriveEnd", part.get( "DriveEnd" ) );
                driveDoc.setValue( "Employee", part.get( "Employee" ) );
                driveDoc.setValue( "Project", part.get( "Project" ) );
                driveDoc.setValue( "Distance", part.get( "Distance" ) );
                driveDoc.setValue( "Purpose", part.get( "Purpose" ) );
                driveDoc.setValue( "CarCharacteristic", part.get( "Vehicle" ) );
                driveDoc.setValue( "Route", part.get( "Route" ) );
                driveDoc.setValue( "LevelOld", part.get( "LevelOld" ) );
                driveDoc.setValue( "LevelNew", part.get( "LevelNew" ) );
                driveDoc.setValue( "PaymentMethod", part.get( "PaymentMethod" ) );
                DocumentValidity validity = validateItem( driveDoc );

                boolean itemIsValid = ( validity.getValidity() == 0 );
                if ( itemIsValid ) {
                    // Valid drives are completed and kept in correctDriveItems for
                    // onValidationSuccess. Nothing is saved yet, so a single invalid row stops
                    // every row from being saved.
                    addExtraFields( driveDoc );
                    correctDriveItems.add( driveDoc );
                }
                else {
                    validationLogger.logAll( validity.createLog( driveDoc ) );
                }
            }
        }

        // If every row is empty or excluded, the log stays empty and success runs with an empty
        // list, which closes the form without showing anything.
        boolean formIsValid = ( validationLogger.size() == 0 );

        try {
            if ( formIsValid ) {
                onValidationSuccess();
            }
            else {
                onValidationFailure();
            }
        }
        catch ( Exception e1 ) {
            // Exceptions from saving or from showing the log go to the application's handler.
            application.handleException( e1 );
        }
    }


    /**
     * Standardize document validation
     * 
     * @param driveDoc The document to be tested
     * @return Validity of the document
     */
    private DocumentValidity validateItem( Document driveDoc ) {
        /* Validate */
        driveDoc.validate();
        // The document's own validation runs first. A null result is replaced by a level-0
        // validity so callers can always call getValidity.
        DocumentValidity validity = driveDoc.getValidity();
        if ( validity == null ) {
            validity = new DocumentValidity( application,
                (byte) 0, null );
        }

        // Check manually entered fields
        if ( validity.getValidity() == 0 ) {
            // The extra checks run only when the platform found no problem, so a document with its
            // own errors gets no Vehicle or Distance messages.
            String message;

            if ( driveDoc.get( "CarCharacteristic" ).isNull() ) {
                message = application.getCaption( "Error",
                    "Vehicle has to be set" );
                // The form document's validity is merged in before the field is marked, at level 2
                // and under the form name Vehicle rather than CarCharacteristic.
                validity.add( document.getValidity() );
                validity.invalidateField( "Vehicle",
                    (byte) 2, message );
            }

            // Test if distance has been calculated
            if ( driveDoc.get( "Distance" ).isNull() ) {

                // Distance may be left blank when both LevelOld and LevelNew are given.
                message = null;

                if ( !driveDoc.get( "LevelOld" ).isNull() &&
                        !driveDoc.get( "LevelNew" ).isNull() ) {

                    // Example: LevelOld 12000 and LevelNew 12085 give 85, which is written into
                    // driveDoc so the saved drive carries it. A LevelNew below LevelOld gives a
                    // negative result and the "Levels are invalid" message.
                    int calcDistance = driveDoc.get( "LevelNew" ).intValue() -
                        driveDoc.get( "LevelOld" ).intValue();

                    if ( calcDistance < 0 ) {
                        message = application.getCaption( "Error",
                            "Levels are invalid" );
                    }
                    else {
                        driveDoc.setValue( "Distance", calcDistance );
                    }
                }
                else {
                    message = application.getCaption( "Error",
                        "Distance must be set" );
                }

                // Distance is marked only when a problem was found here; a successful calculation
                // leaves validity unchanged.
                if ( message != null ) {
                    validity.add( document.getValidity() );
                    validity.invalidateField( "Distance",
                        (byte) 2, message );
                }
            }
        }

        return validity;
    }
    /**
     * Set in the constructor from the module's CounterAccountDrive setting; while null,
     * addExtraFields uses its fixed fallback value.
     */
    private Value counterAccountDrive = null;

    /**
     * Add some additional non-user fields to a new drive document
     * 
     * @param driveDoc New drive document
     */
    private void addExtraFields( Document driveDoc ) {
        // Each field is written only where driveDoc reports having it through hasValue, so these
        // defaults follow whatever fields the Drive type defines.
        if ( driveDoc.hasValue( "CounterAccount" ) ) {
            if ( counterAccountDrive != null ) {
                driveDoc.setValue( "CounterAccount", counterAccountDrive );
            } else {
                driveDoc.setValue( "CounterAccount", new Value(
                        "^.|Default|Account|1|1743" ) );
            }
        }

        // CashUp is always set to false on new drives.
        driveDoc.setValue( "CashUp", false );

        // If a Datev customization exists
        if ( projectile.getCustomization( "Datev" ) != null ) {
            // When a Datev customization is present, ReceiptDate is set to the current time and
            // Status to "Not Included".
            if ( driveDoc.hasValue( "ReceiptDate" ) ) {
                driveDoc.setValue( "ReceiptDate", new Value(
                    new DateTime(), (byte) 5 ) );
            }

            if ( driveDoc.hasValue( "Status" ) ) {
                driveDoc.setValue( "Status", new Value( "Not Included" ) );
            }
        }

        // A configured StandardDriveCost replaces Cost. config here is the Projectile
        // configuration, not the module document read in the constructor.
        if ( driveDoc.hasValue( "Cost" ) && config != null &&
                config.hasValue("StandardDriveCost") &&
                !config.get("StandardDriveCost").isNull() ) {
            driveDoc.setValue( "Cost", config.get("StandardDriveCost") );
        }
    }


    /**
     * On validation success
     */
    protected Object onValidationSuccess() throws Exception {
        // The view is closed before saving. A failing save reaches confirm's catch block, which
        // shows it, after the form is already gone.
        application.close( this );

        // The saved drives are gathered under one caption so they can be shown together.
        CollectionDocument savedDrives = new CollectionDocumentImpl( application,
            application.getCaption( "Application", "Newly created drives" ) );

        for ( int i = 0; i < correctDriveItems.size(); i++ ) {
            Document drive = (Document)correctDriveItems.get( i );
            // Each drive gets its number from autoNumber before it is saved. A failure part way
            // leaves the earlier drives saved and the rest unsaved, with the exception passed up
            // to confirm's catch block.
            drive.autoNumber("Drive");
            drive.save(true);
            savedDrives.addDocument( drive );
        }
        // Nothing is shown when no row was included.
        if ( savedDrives.getDocumentCount() > 0 ) {
            application.show( savedDrives );
        }

        return null;
    }


    /**
     * On validation failure
     */
    protected Object onValidationFailure() throws Exception {
        // The log view lists every collected message, and the form stays open with its input for
        // correction.
        createLogView( validationLogger, false );

        return null;
    }


    /**
     * Add a new drive item
     */
    private void addDriveItem() {
        // This local document is the new row, not the view's form document of the same name.
        Document document = new DocumentImpl( application );

        // projectile is fetched again for each new row and replaces the field.
        projectile = (Projectile)application.getData( "Projectile" );

        Document user = projectile.getUser();

        Document vehicleDoc = null;

        // Check if user has vehicle, if so fill in the first one
        Query query = new Query();
        // Vehicles are looked up without access control and filtered to those linked to the
        // current user. The query runs once per added row, for example five times for the default
        // initial rows.
        query.setAccessControl( false );
        query.setDocumentType("Vehicle");
        query.addQueryExpression( new QueryExpression( "Employee",
            (byte) 0,
                new Value( new DocumentLink( user ) ) ) );

        CollectionDocument vehicles = application.performQuery( query );

        // The first vehicle returned becomes the row's default; with none, Vehicle starts as a
        // plain typed value instead of a link.
        if ( vehicles.getDocumentCount() > 0 ) {
            vehicleDoc = vehicles.getDocument( 0 );
        }

        try {
            // Every new row starts with the current user as employee and DoInclude ticked. These
            // defaults do not make the row count as filled, because itemLeftEmpty ignores them.
            document.addValue( "Employee",
                new Value( new DocumentLink( user ) ), true );

            document.addValue( "Project", new Value( (byte) 8 ), true );

            document.addValue( "DriveBegin",
                new Value( (byte) 5 ), false );

            document.addValue( "DriveEnd", new Value( (byte) 5 ),
                false );

            document.addValue( "Route", new Value( (byte) 0 ), false );

            document.addValue( "Purpose", new Value( (byte) 0 ), false );

            document.addValue( "LevelOld", new Value( (byte) 2 ),
                false );

            document.addValue( "LevelNew", new Value( (byte) 2 ),
                false );

            document.addValue( "Distance", new Value( (byte) 2 ),
                false );

            document.addValue( "PaymentMethod", new Value( (byte) 0 ),
                false );

            document.addValue( "DoInclude", new Value( true ), false );

            if ( vehicleDoc != null ) {
                document.addValue( "Vehicle",
                    new Value( new DocumentLink( vehicleDoc ) ), true );
            }
            else {
                document.addValue( "Vehicle", new Value( (byte) 8 ),
                    true );
            }
        }
        catch ( DuplicateValueException e ) {
            /* IGNORE */
        }

        // Only the link is kept in driveItems; makeView and registerItem reach the row document
        // through it.
        driveItems.add( new Value( new DocumentLink( document ) ) );
    }


    /**
     * Get all data from gui elements
     */
    private void registerFormData() {
        // Copies every row in index order. It must run while the form still holds keys for all
        // rows, that is, before rows are added and before makeView clears the form.
        for ( int i = 0; i < driveItems.size(); i++ ) {
            registerItem( i );
        }
    }


    /**
     * Set one item (fill with data from gui)
     */
    private void registerItem( int i ) {
        // i must be an index that makeView has drawn. The row document is overwritten field by
        // field from the form keys ending in _i.
        Document part = driveItems.get( i ).documentLinkValue().getDocument();

        // Employee is copied as a document link; the other fields are copied as plain values.
        DocumentLink employeeLink = document.documentLinkValue( "Employee" +
            '_' + i );

        part.setValue( "Employee", employeeLink );

        part.setValue( "Project", document.get( "Project" + '_' + i ) );

        part.setValue( "Vehicle", document.get( "Vehicle" + '_' + i ) );

        part.setValue( "DriveBegin", document.get( "DriveBegin" +
            '_' + i ) );

        part.setValue( "DriveEnd", document.get( "DriveEnd" +
            '_' + i ) );

        part.setValue( "Route", document.get( "Route" + '_' + i ) );

        part.setValue( "Purpose", document.get( "Purpose" + '_' + i ) );

        part.setValue( "LevelOld", document.get( "LevelOld" + '_' + i ) );

        part.setValue( "LevelNew", document.get( "LevelNew" + '_' + i ) );

        part.setValue( "Distance", document.get( "Distance" + '_' + i ) );

        part.setValue( "PaymentMethod", document.get( "PaymentMethod" +
            '_' + i ) );

        part.setValue( "DoInclude", document.get( "DoInclude" + '_' + i ) );
    }


    /**
     * Test if an item has been left empty
     * 
     * @param part The item to be tested
     * @return True if left empty
     */
    private boolean itemLeftEmpty( Document part ) {
        // Only the four fields a user has to type are checked. Employee, Vehicle and DoInclude are
        // prefilled by addDriveItem, and Route, the levels, Distance or the payment method alone
        // do not make a row count as filled. Example: a row with only a Route is treated as empty
        // and skipped.
        return part.get( "DriveBegin" ).isNull() &&
            part.get( "DriveEnd" ).isNull() && part.get( "Project" ).isNull() &&
            part.get( "Purpose" ).isNull();
    }
}
