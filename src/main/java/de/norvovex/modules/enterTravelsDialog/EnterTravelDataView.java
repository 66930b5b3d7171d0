/*
 * Provides a form for entering several travel rows at once and turns each included, non-empty row
 * into a saved Travel document plus a linked Drive document. Each row lives as an in-memory part
 * document in the parts list. install mirrors every part into indexed fields such as "Employee_3"
 * on the view's own document and lays out two grid lines per part. Actions first copy those fields
 * back into the parts (setValues or registerItem) and then read them. "More" and "AutoFill" grow
 * or replace the parts list and call install again, and AutoFill copies the first row onto every
 * qualifying day up to an end date.
 */
package de.norvovex.modules.enterTravelsDialog;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnterTravelDataView extends BasicView implements ExtendedActionListener
{

	/**
	 * One Value per row, each holding a DocumentLink to that row's part document; position i here
	 * matches suffix i of the view fields that install creates.
	 */
	private ValueList parts;
	/**
	 * Set by autoFill from the "Holiday" and "Weekend" options and read by getAutofillDates; both
	 * take effect only when a calendar was found.
	 */
	private boolean exceptHoliday;
	private boolean exceptWeekend;
	/**
	 * Rows created by the constructor; addLines is the number added per "More" action. Both can be
	 * overridden by the module config.
	 */
	private int initialLines = 5;
	private int addLines = 3;
	/**
	 * When null, the Confirm action writes a fixed default account value instead;
	 * counterAccountDrive works the same way for drives.
	 */
	private Value counterAccountTravel = null;
	private Value counterAccountDrive = null;
	/**
	 * When true, each row's employee field is disabled, so rows keep the current user that addPart
	 * puts in.
	 */
	private boolean singleEmployee = false;
	/**
	 * When false, install lays out no TravelType column and addPart gives parts no TravelType
	 * value, which setValues, registerItem and autoFill test with hasValue.
	 */
	private boolean addTravelType = true;

	public EnterTravelDataView( Application application, boolean singleEmployee )
	{
		super( application );
		this.singleEmployee = singleEmployee;
		// parts must exist before addPart runs below.
		parts = new ValueListImpl( application );
		getDocument( true );

		// If the module is not registered, all settings keep their field defaults.
		EnterTravelsDialog module = (EnterTravelsDialog) Server.getServer().getModule( "EnterTravels" );
		if( module != null ) {
			Document config = ((DocumentBasedEnterTravelsConfig) module.getConfig()).getDocument();
			if( config != null ) {
				// Each setting is taken only when it is present and not null, so a missing entry
				// keeps the default; AddTravelType is read whenever it is present, without a null
				// check.
				if( config.hasValue( "InitialLines" ) && !config.getValue( "InitialLines" ).isNull() ) {
					initialLines = config.intValue( "InitialLines" );
				}
				if( config.hasValue( "AddLines" ) && !config.getValue( "AddLines" ).isNull() ) {
					addLines = config.intValue( "AddLines" );
				}
				if( config.hasValue( "CounterAccountDrive" ) && !config.getValue( "CounterAccountDrive" ).isNull() ) {
					counterAccountDrive = config.getValue( "CounterAccountDrive" );
				}
				if( config.hasValue( "CounterAccountTravel" ) && !config.getValue( "CounterAccountTravel" ).isNull() ) {
					counterAccountTravel = config.getValue( "CounterAccountTravel" );
				}
				if( config.hasValue( "AddTravelType" ) ) {
					addTravelType = config.booleanValue( "AddTravelType" );
				}
			}
		}

		// Parts are created before install, because install lays out one pair of grid lines per
		// existing part.
		for( int i = 0; i < initialLines; i++ ) {
			addPart();
		}
		install();
		// This view receives its own Cancel, AutoFill, Confirm and More commands.
		setActionListener( this );
	}

	/**
	 * Rebuilds the whole form, so any values typed on screen must be copied into the parts
	 * beforehand, or they are lost when the view document is cleared.
	 */
	private void install()
	{
		clear();
		document.clear();

		removeLog();
		RapidView rapidView = null;
		try {
			// A missing or unreadable layout file aborts construction with an unchecked exception.
			rapidView = new RapidView( application, this, "EnterTravelData.rav" );
		}
		catch( IOException ex ) {
			application.log( ex );
			throw new RuntimeException( "Cannot load rav file: EnterTravelData.rav. Reason: " + ex.getMessage() );
		}
		rapidView.install( this );

		// These options are recreated on every install, so Holiday and Weekend return to true and
		// DateUntil resets each time rows are added or auto-filled.
		try {
			// A name that already exists is skipped silently.
			document.addValue( "Holiday", new Value( true ), false );
			document.addValue( "Weekend", new Value( true ), false );
			document.addValue( "AssignEmployeeToTravel", new Value( false ), false );
			document.addValue( "DateUntil", new Value( (byte) 4 ), false );
		}
		catch( DuplicateValueException ex ) {
		}
		// Header labels fill grid rows 0 and 1 in the same column order as the fields laid out per
		// part below; the blank labels sit over spacer columns.
		int listHeaderColor = application.getSystemProperty( "ListHeader" ).intValue();
		int col = 0;
		addLabel( new Geometry( 1, 2, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );

		addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), "Employee", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), "TimeBegin", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), "TimeEnd", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
		addLabel( new Geometry( 1, 1, col++, 0 ), "Destination", "TravelList" ).setBackgroundColor( listHeaderColor );
		if( addTravelType ) {
			addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
			addLabel( new Geometry( 1, 1, col++, 0 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
		}

		// The second header row names the fields on each part's second grid line.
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
		if( addTravelType ) {
			addLabel( new Geometry( 1, 1, col++, 1 ), " ", "TravelList" ).setBackgroundColor( listHeaderColor );
			addLabel( new Geometry( 1, 1, col++, 1 ), "TravelType", "TravelList" ).setBackgroundColor( listHeaderColor );
		}

		// Toggled before use, so the first part gets Shaded1, the second Shaded2, and so on
		// alternately.
		boolean colored = true;
		int line = 2;
		DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
		String projectsQuery = "Projects";
		// The project picker uses the Travel template's own Project query when one is set,
		// otherwise "Projects".
		Value queryProp = travelTemplate.getField( "Project" ).getProperty( "Query" );
		if( queryProp != null ) {
			projectsQuery = queryProp.stringValue();
		}

		for( int i = 0; i < parts.size(); i++ ) {
			// A DuplicateValueException abandons only the remaining fields of the current part;
			// the loop goes on with the next part.
			try {
				colored = !colored;
				int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
				if( colored ) {
					bgColor = application.getSystemProperty( "Shaded2" ).intValue();
				}
				int column = 1;
				Document part = parts.get( i ).documentLinkValue().getDocument();
				document.addValue( "DoInclude_" + i, part.get( "DoInclude" ), false );
				addField( new Geometry( 1, 2, column++, line ), "DoInclude_" + i, "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "Employee_" + i, part.getValue( "Employee" ), false );
				document.setProperty( "Employee_" + i, "Query", new Value( "Employees" ) );
				document.setProperty( "Employee_" + i, "ShowRemove", new Value( "0" ) );
				// In single-employee mode the employee field is disabled through its Enabled
				// property.
				if( singleEmployee ) {
					document.setProperty( "Employee_" + i, "Enabled", new Value( "0" ) );
				}
				addField( new Geometry( 1, 1, column++, line ), "Employee_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "Begin_" + i, new Value( part.getValue( "TimeBegin" ) ), false );
				addField( new Geometry( 1, 1, column++, line ), "Begin_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "End_" + i, new Value( part.getValue( "TimeEnd" ) ), false );
				addField( new Geometry( 1, 1, column++, line ), "End_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "Destination_" + i, new Value( part.getValue( "Destination" ) ), false );
				addField( new Geometry( 1, 1, column++, line ), "Destination_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				// The second line starts at column 2, under the Employee field, since DoInclude at
				// column 1 spans the first line.
				column = 2;
				line++;
				document.addValue( "Project_" + i, new Value( part.getValue( "Project" ) ), false );
				document.setProperty( "Project_" + i, "Query", new Value( projectsQuery ) );
				document.setProperty( "Project_" + i, "ShowRemove", new Value( "0" ) );
				addField( new Geometry( 1, 1, column++, line ), "Project_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "Purpose_" + i, new Value( part.getValue( "Purpose" ) ), false );
				addField( new Geometry( 1, 1, column++, line ), "Purpose_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "Distance_" + i, new Value( part.getValue( "Distance" ) ), false );
				// Distance is shown with two decimals in a five-column text field.
				document.setProperty( "Distance_" + i, "Precision", new Value( "2" ) );
				document.setProperty( "Distance_" + i, "TextColumns", new Value( "5" ) );
				addField( new Geometry( 1, 1, column++, line ), "Distance_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				document.addValue( "Vehicle_" + i, new Value( part.getValue( "Vehicle" ) ), false );
				document.setProperty( "Vehicle_" + i, "Query", new Value( "Vehicles" ) );
				document.setProperty( "Vehicle_" + i, "ShowRemove", new Value( "0" ) );
				addField( new Geometry( 1, 1, column++, line ), "Vehicle_" + i, "TravelList" ).setBackgroundColor( bgColor );
				addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );

				if( addTravelType ) {
					document.addValue( "TravelType_" + i, new Value( part.getValue( "TravelType" ) ), false );
					// TravelType choices come from the "TravelType" collection.
					document.setProperty( "TravelType_" + i, "Collection", new Value( "TravelType" ) );
					document.setProperty( "TravelType_" + i, "TextColumns", new Value( "7" ) );
					addField( new Geometry( 1, 1, column++, line ), "TravelType_" + i, "TravelList" ).setBackgroundColor( bgColor );
					addSpace( new Geometry( 1, 1, column++, line ), "TravelList" ).setBackgroundColor( bgColor );
				}

				line++;
				line++;
			}
			catch( DuplicateValueException ex ) {
			}

		}
		// Redisplays once after all widgets are added.
		redisplay();
	}

	/**
	 * Dispatches on the command string; any other command does nothing.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception
	{
		if( e.getActionCommand().equals( "Cancel" ) ) {
			application.close( this );
		}
		else if( e.getActionCommand().equals( "AutoFill" ) ) {
			autoFill( e, (View) e.getSource() );
		}
		else if( e.getActionCommand().equals( "Confirm" ) ) {
			// Pulls the on-screen values into the parts before they are read.
			setValues();
			List travelList = new ArrayList(); // used, because travels have to have a reference to their drive-siblings
			// Kept parallel to travelList: index i of both lists belongs to the same row, and the
			// save loop relies on this to link each drive to its travel.
			List driveList = new ArrayList();
			Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
			Document config = projectile.getConfig();
			// Collects validation errors over all rows; any entry keeps every row from being
			// saved.
			Log currentLog = new Log();

			for( int i = 0; i < parts.size(); i++ ) {
				Document part = parts.get( i ).documentLinkValue().getDocument();
				// A row counts only if its DoInclude box is ticked and checkEmpty does not report
				// it as empty.
				if( part.get( "DoInclude" ).booleanValue() && checkEmpty( part ) == false ) {
					// create travel document
					Document travelDoc = application.createDocument( "Travel" );
					travelDoc.setValue( "TimeBegin", part.getValue( "TimeBegin" ) );
					travelDoc.setValue( "TimeEnd", part.getValue( "TimeEnd" ) );
					travelDoc.setValue( "Project", part.getValue( "Project" ) );
					travelDoc.setValue( "Purpose", part.getValue( "Purpose" ) );
					travelDoc.setValue( "Destination", part.getValue( "Destination" ) );
					// The travel gets the employee only when AssignEmployeeToTravel is set,
					// whereas the drive below always does.
					if( document.get( "AssignEmployeeToTravel" ).booleanValue() ) {
						travelDoc.setValue( "Employee", part.getValue( "Employee" ) );
					}
					// Optional fields are filled only when the Travel template defines them, as
					// checked with hasValue.
					if( travelDoc.hasValue( "CounterAccount" ) ) {
						if( counterAccountTravel != null ) {
							travelDoc.setValue( "CounterAccount", counterAccountTravel );
						}
						else {
							travelDoc.setValue( "CounterAccount", new Value( "^.|Default|Account|1|1743" ) );
						}
					}
					// The standard cost is used only if the config exists and holds a non-null
					// StandardTravelCost.
					if( travelDoc.hasValue( "Cost" ) && config != null && config.hasValue( "StandardTravelCost" ) && !config.getValue( "StandardTravelCost" ).isNull() ) {
						travelDoc.setValue( "Cost", config.getValue( "StandardTravelCost" ) );
					}

					if( travelDoc.hasValue( "BillingType" ) ) {
						// Rechnungstyp ?
					}

					// New travels start uncashed, with today's receipt date, status "Not Included"
					// and unchecked travel status.
					travelDoc.setValue( "CashUp", new Value( false ) );
					if( travelDoc.hasValue( "ReceiptDate" ) ) {
						travelDoc.setValue( "ReceiptDate", new Value( new DateTime(), (byte) 5 ) );
					}
					if( travelDoc.hasValue( "Status" ) ) {
						travelDoc.setValue( "Status", new Value( "Not Included" ) );
					}
					if( travelDoc.hasValue( "TravelChecked" ) ) {
						travelDoc.setValue( "TravelChecked", new Value( TravelStatus.UNCHECKED.getName() ) );
					}

					if( part.hasValue( "TravelType" ) ) {
						travelDoc.setValue( "TravelType", part.getValue( "TravelType" ) );
					}

					// The validity-checking action runs before validate, and the resulting
					// validity may be null, which the code below handles.
					application.performDocumentAction( travelDoc, "actionEvent:ValidityChecking" );
					travelDoc.validate();
					DocumentValidity validity = travelDoc.getValidity();

					// create drive document
					Document driveDoc = application.createDocument( "Drive" );
					driveDoc.setValue( "DriveBegin", part.getValue( "TimeBegin" ) );
					driveDoc.setValue( "DriveEnd", part.getValue( "TimeEnd" ) );
					driveDoc.setValue( "Employee", part.getValue( "Employee" ) );
					driveDoc.setValue( "Project", part.getValue( "Project" ) );
					driveDoc.setValue( "Distance", part.getValue( "Distance" ) );
					driveDoc.setValue( "Purpose", part.getValue( "Purpose" ) );
					driveDoc.setValue( "CarCharacteristic", part.getValue( "Vehicle" ) );
					if( driveDoc.hasValue( "CounterAccount" ) ) {
						if( counterAccountDrive != null ) {
							driveDoc.setValue( "CounterAccount", counterAccountDrive );
						}
						else {
							driveDoc.setValue( "CounterAccount", new Value( "^.|Default|Account|1|1743" ) );
						}
					}
					driveDoc.setValue( "CashUp", new Value( false ) );
					if( driveDoc.hasValue( "ReceiptDate" ) ) {
						driveDoc.setValue( "ReceiptDate", new Value( new DateTime(), (byte) 5 ) );
					}
					if( driveDoc.hasValue( "Status" ) ) {
						driveDoc.setValue( "Status", new Value( "Not Included" ) );
					}
					if( driveDoc.hasValue( "Cost" ) && config != null && config.hasValue( "StandardDriveCost" ) && !config.getValue( "StandardDriveCost" ).isNull() ) {
						driveDoc.setValue( "Cost", config.getValue( "StandardDriveCost" ) );
					}

					// The drive document is not validated here; missing Vehicle and Distance are
					// instead added as errors to the travel's validity, creating one on the view
					// document at level 2 if none exists yet.
					if( part.getValue( "Vehicle" ).isNull() ) {
						String message = application.getCaption( "Error", "Vehicle has to be set" );
						if( validity == null ) {
							validity = new DocumentValidity( document, (byte) 2, null );
						}
						else {
							validity.add( document.getValidity() );
						}
						validity.invalidateField( "Vehicle", (byte) 2, message );
					}
					if( part.getValue( "Distance" ).isNull() ) {
						String message = application.getCaption( "Error", "Distance has to be set" );
						if( validity == null ) {
							validity = new DocumentValidity( document, (byte) 2, null );
						}
						else {
							validity.add( document.getValidity() );
						}
						validity.invalidateField( "Distance", (byte) 2, message );
					}
					// A row with errors is logged against its part and left out of the save lists.
					if( validity != null && validity.getValidity() != 0 ) {
						currentLog.logAll( validity.createLog( part ) );
					}
					else {
						// no error found, so put the new travel in the list, for later saving
						travelList.add( travelDoc );
						driveList.add( driveDoc );
					}
				}
			}

			// With any error the log is shown and the view stays open, so nothing is saved and the
			// user can correct the rows.
			if( currentLog != null && currentLog.size() > 0 ) {
				showLog( currentLog, false );
			}
			else {

				// The view is closed before the new documents are saved.
				application.close( this );

				CollectionDocument savedTravels = new CollectionDocumentImpl( application, application.getCaption( "Application", "Newly created travels" ) );
				for( int i = 0; i < travelList.size(); i++ ) {
					Document travel = (Document) travelList.get( i );
					// Each travel is numbered and saved first; the drive from the same index then
					// gets a link to it and is saved.
					travel.autoNumber( "Travel" );

					travel.save( true );
					savedTravels.addDocument( travel );

					Document drive = (Document) driveList.get( i );
					drive.autoNumber( "Drive" );
					drive.setValue( "Travel", new DocumentLink( travel ) );
					drive.save( true );
				}
				// Shown only when at least one travel was saved; if every row was empty or
				// excluded, nothing appears.
				if( savedTravels.getDocumentCount() > 0 ) {
					application.show( savedTravels );
				}
			}
		}
		else if( e.getActionCommand().equals( "More" ) ) {
			// Copies the screen into the parts before install clears it, then appends rows; for
			// example, 5 rows plus addLines 3 gives 8.
			setValues();
			for( int i = 0; i < addLines; i++ ) {
				addPart();
			}
			install();
		}
	}

	/**
	 * Builds one default row as an in-memory document and appends its link to parts. The employee
	 * defaults to the current user, and the vehicle defaults to that user's first Vehicle document
	 * found; the local variable document hides the view's document field here.
	 */
	private void addPart()
	{
		Document document = new DocumentImpl( application );
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		Document user = projectile.getUser();
		Document vehicleDoc = null;

		Query query = new Query();
		// With access control off, the query finds the user's vehicles regardless of access
		// rights.
		query.setAccessControl( false );
		query.setDocumentType( "Vehicle" );
		query.addQueryExpression( new QueryExpression( "Employee", (byte) 0, new Value( new DocumentLink( user ) ) ) );
		CollectionDocument vehicles = application.performQuery( query );
		// With several vehicles the first one returned is used; with none, the Vehicle value is
		// created empty.
		if( vehicles.getDocumentCount() > 0 ) {
			vehicleDoc = vehicles.getDocument( 0 );
		}

		try {
			document.addValue( "DoInclude", new Value( true ), true );
			document.addValue( "Employee", new Value( new DocumentLink( user ) ), true );
			document.addValue( "Project", new Value( (byte) 8 ), true );
			document.addValue( "TimeBegin", new Value( (byte) 5 ), false );
			document.addValue( "TimeEnd", new Value( (byte) 5 ), false );
			document.addValue( "Purpose", new Value( (byte) 0 ), false );
			document.addValue( "Destination", new Value( "" ), false );
			document.addValue( "Distance", new Value( (byte) 2 ), false );
			if( vehicleDoc != null ) {
				document.addValue( "Vehicle", new Value( new DocumentLink( vehicleDoc ) ), true );
			}
			else {
				document.addValue( "Vehicle", new Value( (byte) 8 ), true );
			}
			document.addValue( "Cost", new Value( (byte) 8 ), false );
			DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
			if( travelTemplate.hasValue( "BillingType" ) ) {
			}

			// The TravelType value exists only when the column is enabled, so later hasValue
			// checks follow this setting.
			if( addTravelType )
				document.addValue( "TravelType", new Value( (byte) 0 ), false );

		}
		catch( DuplicateValueException ex ) {
		}
		// Appending keeps the indices of existing rows unchanged, so their field suffixes stay
		// valid.
		parts.add( new Value( new DocumentLink( document ) ) );
	}

	/**
	 * copies the values entered in the view's fields into the part documents
	 */
	private void setValues()
	{
		// Row i reads the fields with suffix i, so install must have laid out fields for every
		// part; each path that calls addPart calls install before setValues runs again.
		for( int i = 0; i < parts.size(); i++ ) {
			Document part = parts.get( i ).documentLinkValue().getDocument();

			DocumentLink employeeLink = this.document.documentLinkValue( "Employee_" + i );
			part.setValue( "DoInclude", this.document.getValue( "DoInclude_" + i ) );
			part.setValue( "Employee", employeeLink );
			part.setValue( "TimeBegin", this.document.getValue( "Begin_" + i ) );
			part.setValue( "TimeEnd", this.document.getValue( "End_" + i ) );
			part.setValue( "Project", this.document.getValue( "Project_" + i ) );
			part.setValue( "Purpose", this.document.getValue( "Purpose_" + i ) );
			part.setValue( "Distance", this.document.getValue( "Distance_" + i ) );
			part.setValue( "Destination", this.document.getValue( "Destination_" + i ) );
			part.setValue( "Vehicle", this.document.getValue( "Vehicle_" + i ) );
			if( part.hasValue( "TravelType" ) ) {
				part.setValue( "TravelType", this.document.getValue( "TravelType_" + i ) );
			}
		}
	}

	/**
	 * checks, whether the given travel part is empty
	 * 
	 * @param part
	 *          the travel document
	 * @return true, if none of the travel's fields is filled in
	 */
	private boolean checkEmpty( Document part )
	{
		// The result is true only when every listed field is empty and the Travel template's
		// Destination field has a true "Null" property; if that property is missing or false, no
		// row counts as empty.
		boolean isEmpty = false;
		boolean setDestination = false;

		DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
		if( travelTemplate.getField( "Destination" ).getProperty( "Null" ) != null ) {
			setDestination = travelTemplate.getField( "Destination" ).getProperty( "Null" ).booleanValue();
		}

		// DoInclude and Employee are ignored here. A Distance of 0 or less counts as empty, so a
		// row with only a zero distance and nothing else filled in is still empty.
		if( part.getValue( "TimeBegin" ).isNull() && part.getValue( "TimeEnd" ).isNull() && part.getValue( "Project" ).isNull() && part.getValue( "Purpose" ).isNull() && (part.getValue( "Distance" ).isNull() || part.doubleValue( "Distance" ) <= 0.00)
				&& part.getValue( "Vehicle" ).isNull() && setDestination == true && part.getValue( "Destination" ).isNull() ) {
			isEmpty = true;
		}
		return isEmpty;
	}

	/**
	 * Validates the first row as a travel and a drive. If that passes, it computes the days after
	 * the row's begin date up to the DateUntil option, skipping days per the calendar, and
	 * replaces parts with the first row followed by one copy per day.
	 */
	public void autoFill( ActionEvent e, View view )
	{
		Log currentLog = new Log();
		// Only row 0 is copied from the screen; edits in other rows are not copied into their
		// parts, and install later rebuilds the fields from the parts.
		registerItem( 0 );
		exceptHoliday = document.get( "Holiday" ).booleanValue();
		exceptWeekend = document.get( "Weekend" ).booleanValue();

		DateTime until = document.get( "DateUntil" ).dateValue();
		DateTime begin = null;
		DateTime end = null;

		// The warning makes the log non-empty, so the date computation below is skipped when no
		// end date is given.
		if( until == null ) {
			currentLog.log( Log.WARNING, new LocalizedString( "EnterTravelsData", "Please enter end date" ) );
		}

		Document part = parts.get( 0 ).documentLinkValue().getDocument();
		if( checkEmpty( part ) == true ) {
			currentLog.log( Log.WARNING, new LocalizedString( "EnterTravelsData", "Please fill out the first travel" ) );
		}
		else {
			// These travel and drive documents only serve to validate the first row; they are not
			// saved here.
			Document travelDoc = application.createDocument( "Travel" );
			travelDoc.setValue( "TimeBegin", part.get( "TimeBegin" ) );
			travelDoc.setValue( "TimeEnd", part.get( "TimeEnd" ) );
			travelDoc.setValue( "Employee", part.get( "Employee" ) );
			travelDoc.setValue( "Project", part.get( "Project" ) );
			travelDoc.setValue( "Purpose", part.get( "Purpose" ) );
			travelDoc.setValue( "Destination", part.get( "Destination" ) );
			if( travelDoc.hasValue( "BillingType" ) ) {
				// Rechnungstyp ?
			}

			if( part.hasValue( "TravelType" ) ) {
				travelDoc.setValue( "TravelType", part.get( "TravelType" ) );
			}

			travelDoc.validate();
			DocumentValidity validity = travelDoc.getValidity();
			if( validity != null && validity.getValidity() != 0 ) {
				currentLog.logAll( validity.createLog( part ) );
			}

			// create drive document
			Document driveDoc = application.createDocument( "Drive" );
			driveDoc.setValue( "DriveBegin", part.get( "TimeBegin" ) );
			driveDoc.setValue( "DriveEnd", part.get( "TimeEnd" ) );
			driveDoc.setValue( "Employee", part.get( "Employee" ) );
			driveDoc.setValue( "Project", part.get( "Project" ) );
			driveDoc.setValue( "Distance", part.get( "Distance" ) );
			driveDoc.setValue( "Purpose", part.get( "Purpose" ) );
			driveDoc.setValue( "CarCharacteristic", part.get( "Vehicle" ) );
			driveDoc.validate();
			validity = driveDoc.getValidity();

			// A missing distance is reported even if the drive's own validation passed.
			if( part.getValue( "Distance" ).isNull() ) {
				String message = application.getCaption( "Error", "Distance has to be set" );
				if( validity == null ) {
					validity = new DocumentValidity( document, (byte) 2, null );
				}
				else {
					validity.add( document.getValidity() );
				}
				validity.invalidateField( "Distance", (byte) 2, message );
			}
			if( validity != null && validity.getValidity() != 0 ) {
				currentLog.logAll( validity.createLog( driveDoc ) );
			}

			if( !part.getValue( "TimeBegin" ).isNull() && !part.getValue( "TimeEnd" ).isNull() ) { // care about the time from fields TimeBegin and TimeEnd, not the date
				begin = part.get( "TimeBegin" ).dateTimeValue();
				end = part.get( "TimeEnd" ).dateTimeValue();
				// A compare result of -1 means the end date lies before the first row's begin.
				if( until != null && until.compare( begin ) == -1 ) {
					currentLog.log( Log.WARNING, new LocalizedString( "EnterTravelsData", "End date must not be before first date" ) );
				}
			}

			if( currentLog != null && currentLog.size() > 0 ) {
				showLog( currentLog, false );
				// Set to null so the final check does not show the same log a second time.
				currentLog = null;
			}
			else {
				Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
				Document config = projectile.getConfig();
				// The calendar comes from the config's branch and is replaced by the employee's
				// branch calendar when that is set; with neither it stays null and no day is
				// skipped.
				Calendar calendar = null;
				if( !config.getValue( "Filiale" ).isNull() ) {
					String branch = config.stringValue( "Filiale" );
					calendar = projectile.getCalendar( branch );
				}

				DocumentLink employeeLink = part.documentLinkValue( "Employee" );
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument( employeeLink );
				}
				catch( AccessException ex ) {
				}
				catch( DatastoreException ex ) {
					application.log( ex );
				}

				if( employeeDoc != null && !employeeDoc.getValue( "Filiale" ).isNull() ) {
					String branch = employeeDoc.stringValue( "Filiale" );
					calendar = projectile.getCalendar( branch );
				}

				List dates = getAutofillDates( begin, until, calendar );

				// Rows needed are one per date plus the first row. For example, 7 dates and 5
				// parts give 7 - 5 + 1 = 3 new parts, 8 in all; 4 dates and 5 parts give 0.
				int addNumber = dates.size() - parts.size() + 1;

				if( addNumber > 0 ) {
					while( addNumber-- > 0 ) {
						addPart();
					}
				}

				// The new list holds row 0 and one reused part per date; surplus parts are
				// dropped, so 2 dates with 5 parts leave 3 rows.
				ValueList newPartsList = new ValueListImpl();
				newPartsList.add( new Value( new DocumentLink( part ) ) );

				Iterator d = dates.iterator();
				int i = 1;
				while( d.hasNext() ) {
					// Existing part documents from index 1 onward are overwritten and not
					// recreated; their DoInclude value is left as it was.
					Document newPart = parts.get( i++ ).documentLinkValue().getDocument();

					newPart.setValue( "Employee", employeeLink );
					newPart.setValue( "Project", part.get( "Project" ) );
					newPart.setValue( "Vehicle", part.get( "Vehicle" ) );
					newPart.setValue( "Purpose", part.get( "Purpose" ) );
					newPart.setValue( "Distance", part.get( "Distance" ) );
					newPart.setValue( "Destination", part.get( "Destination" ) );
					if( part.hasValue( "TravelType" ) ) {
						newPart.setValue( "TravelType", part.get( "TravelType" ) );
					}

					DateTime thisDay = (DateTime) d.next();
					DateTime newPartStart = new DateTime();
					DateTime newPartEnd = new DateTime();

					// If parsing fails, the stack trace is printed and the value keeps the time it
					// was constructed with.
					try {
						newPartStart.setTimeFromDateTimeString( begin.toString(), false );
						newPartEnd.setTimeFromDateTimeString( end.toString(), false );
					}
					catch( Exception e1 ) {
						e1.printStackTrace();
					}

					// take the time of day from the first travel and the date from the computed day
					newPartStart.set( java.util.Calendar.YEAR, thisDay.get( java.util.Calendar.YEAR ) );
					newPartStart.set( java.util.Calendar.MONTH, thisDay.get( java.util.Calendar.MONTH ) );
					newPartStart.set( java.util.Calendar.DATE, thisDay.get( java.util.Calendar.DATE ) );

					newPartEnd.set( java.util.Calendar.YEAR, thisDay.get( java.util.Calendar.YEAR ) );
					newPartEnd.set( java.util.Calendar.MONTH, thisDay.get( java.util.Calendar.MONTH ) );
					newPartEnd.set( java.util.Calendar.DATE, thisDay.get( java.util.Calendar.DATE ) );

					newPart.setValue( "TimeBegin", newPartStart );
					newPart.setValue( "TimeEnd", newPartEnd );
					newPartsList.add( new Value( new DocumentLink( newPart ) ) );
				}

				// The replaced list becomes the rows, and install rebuilds the form from it.
				parts = new ValueListImpl( newPartsList );
				install();
			}
		}

		// Shows warnings that were not already shown in the validation step.
		if( currentLog != null && currentLog.size() > 0 ) {
			showLog( currentLog, false );
		}
	}

	/**
	 * Returns copies of each day after start's day up to the end date, subject to the skip
	 * options. It changes both arguments, advancing start and setting end's hour and minute fields
	 * to 23 and 59, and these are the caller's begin and until objects. For example, a start on
	 * Monday at 08:00 with an end on Thursday yields Tuesday, Wednesday and Thursday at 08:00 when
	 * none is skipped.
	 */
	private List getAutofillDates( DateTime start, DateTime end, Calendar calendar )
	{
		end.set( java.util.Calendar.HOUR, 23 );
		end.set( java.util.Calendar.MINUTE, 59 );
		List dates = new ArrayList();
		boolean skipDate = false;
		// The start day itself is skipped because row 0 already covers it.
		start.add( java.util.Calendar.DATE, 1 );
		while( start.compare( end ) == -1 ) {
			skipDate = false;
			// Without a calendar no day is skipped.
			if( exceptWeekend && calendar != null && !calendar.isWorkDay( start ) ) {
				skipDate = true;
			}
			// A non-zero isHoliday result marks a holiday.
			if( exceptHoliday && calendar != null && calendar.isHoliday( start ) != 0 ) {
				skipDate = true;
			}
			if( !skipDate ) {
				// A copy is stored because start keeps advancing in place.
				dates.add( new DateTime( start ) );
			}
			start.add( java.util.Calendar.DATE, 1 );
		}
		return dates;
	}

	/**
	 * Copies the on-screen fields with suffix i into part i, in the same way setValues does for
	 * all rows; autoFill uses it for row 0 only.
	 */
	private void registerItem( int i )
	{
		Document part = parts.get( i ).documentLinkValue().getDocument();
		DocumentLink employeeLink = this.document.documentLinkValue( "Employee_" + i );

		part.setValue( "Employee", employeeLink );
		part.setValue( "Project", this.document.get( "Project_" + i ) );
		part.setValue( "Vehicle", this.document.get( "Vehicle_" + i ) );
		part.setValue( "TimeBegin", this.document.get( "Begin_" + i ) );
		part.setValue( "TimeEnd", this.document.get( "End_" + i ) );
		part.setValue( "Destination", this.document.get( "Destination_" + i ) );
		part.setValue( "Purpose", this.document.get( "Purpose_" + i ) );
		part.setValue( "Distance", this.document.get( "Distance_" + i ) );

		part.setValue( "DoInclude", this.document.get( "DoInclude_" + i ) );
		if( part.hasValue( "TravelType" ) ) {
			part.setValue( "TravelType", this.document.get( "TravelType_" + i ) );
		}
	}
}
