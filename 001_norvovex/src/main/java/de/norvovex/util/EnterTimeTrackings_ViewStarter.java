/*
 * Lets the user pick employees, units and a date range, then opens the time tracking view for that
 * selection. The action builds a fresh ParameterView whenever it runs. The view's constructor
 * fills an in-memory document with the parameter values, lays out labels and inputs on a grid, and
 * installs a listener. When Start is pressed, the listener checks the input and either shows the
 * problems in a dialog or passes the same document to EnterTimeTrackings_View.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Shows the parameter view for entering time trackings.
 * 
 */
@SuppressWarnings("serial")
public class EnterTimeTrackings_ViewStarter extends GeneralAction {

	/**
	 * Opens the parameter view. Any exception while building or showing it is handed to the
	 * application, which reports it to the user.
	 */
	@Override
	public void perform( Object source ){
		try{
			application.showView( new ParameterView( this, application ) );
		} catch( Exception ex ){
			application.handleException( ex );
		}
	}
	
	/**
	 * Parameter form whose document becomes the input of EnterTimeTrackings_View. Labels sit in
	 * column 0 and inputs in column 2.
	 */
	static public class ParameterView extends BasicView {

		private final EnterTimeTrackings_ViewStarter starter;

		public ParameterView( EnterTimeTrackings_ViewStarter starter, Application application ){
			super( application );
			this.starter = starter;
			// Must come after super(application), because it uses the inherited application field
			// and view methods.
			installParameters();
		}

		protected void installParameters(){

			try{

				// Each new view starts from an empty document, so values chosen when the view was
				// last opened are not carried over.
				setDocument( new DocumentImpl( application ) );
				setProperty( "Name", new Value( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings Parameter" ) ) );
				setProperty( "Caption", new Value( application.getCaption( "EnterTimeTrackingsView", "Enter Time Trackings Parameter" ) ) );
				redisplay();
				clear();

				// default values: first to last day of the current month
				DateTime defaultBegin = new DateTime();
				defaultBegin.setMidnight( false );
				defaultBegin.set( Calendar.DAY_OF_MONTH, 1 );

				// The end is derived from the first of the month: 1 March plus one month is 1
				// April, minus one day is 31 March; 1 February gives 28 or 29 February.
				DateTime defaultEnd = new DateTime( defaultBegin );
				defaultEnd.add( Calendar.MONTH, 1 );
				defaultEnd.add( Calendar.DAY_OF_MONTH, -1 );

				try{
					document.addValue( "Employees", new Value( new Collection( application ) ), false );
					String employeesQuery = "Employees";
					Projectile projectile = (Projectile)application.getData( "Projectile" );
					Document projectileConfig = projectile.getCustomization( "Projectile" );
					// The configured query replaces "Employees" only when the customization exists
					// and holds a non-null IntroTimeTrackerEmployees value. Otherwise the default
					// query name stays.
					if( projectileConfig != null && projectileConfig.hasValue( "IntroTimeTrackerEmployees" ) && !projectileConfig.getValue( "IntroTimeTrackerEmployees" ).isNull() ){
						employeesQuery = projectileConfig.stringValue( "IntroTimeTrackerEmployees" );
					}
					// Both collections are single-choice select boxes with no duplicates and no
					// "new" entry, limited to links to Employee or Unit documents.
					document.setProperty( "Employees", "Query", new Value( employeesQuery ) );
					document.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
					document.setProperty( "Employees", "IsSelectBox", new Value( true ) );
					document.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
					document.setProperty( "Employees", "ShowNew", new Value( false ) );
					document.setProperty( "Employees", "AutoTranslate", new Value( false ) );
					document.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );

					document.addValue( "Units", new Value( new Collection( application ) ), false );
					document.setProperty( "Units", "Query", new Value( "Units" ) );
					document.setProperty( "Units", "DefaultType", new Value( "DOCUMENT_LINK" ) );
					document.setProperty( "Units", "IsSelectBox", new Value( true ) );
					document.setProperty( "Units", "AllowDuplicates", new Value( false ) );
					document.setProperty( "Units", "ShowNew", new Value( false ) );
					document.setProperty( "Units", "AutoTranslate", new Value( false ) );
					document.setProperty( "Units", "AllowedDocumentType", new Value( "Unit" ) );

					document.addValue( "Begin", new Value( defaultBegin, (byte)4 ), false );
					document.addValue( "End", new Value( defaultEnd, (byte)4 ), false );
				} catch( DuplicateValueException ex ){
					//this cannot happen
				}

				Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
				ViewComponent c;
				int row = 0;
				// The header spans three columns in row 0. The second row++ leaves row 1 empty, so
				// Employees lands on row 2, Units on 3, Begin on 4, End on 5 and Start on 6.
				c = createViewComponent( (byte)1, "HeaderLabel", 0, row, 3, 1 );
				c.setCaption( application.getCaption( "EnterTimeTrackingsView", "<b>EnterTimeTrackingsView header text</b>" ) );
				c.setBackgroundColor( shaded2 );
				row++;
								
				row++;

				c = createViewComponent( (byte)1, "Employees_Label", 0, row, 1, 1 );
				c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Employees" ) );
				c = createViewComponent( (byte)3, "Employees", 2, row, 1, 1 );
				row++;

				c = createViewComponent( (byte)1, "Units_Label", 0, row, 1, 1 );
				c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Units" ) );
				c = createViewComponent( (byte)3, "Units", 2, row, 1, 1 );
				row++;

				c = createViewComponent( (byte)1, "Begin_Label", 0, row, 1, 1 );
				c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Begin" ) );
				c = createViewComponent( (byte)3, "Begin", 2, row, 1, 1 );
				row++;

				c = createViewComponent( (byte)1, "End_Label", 0, row, 1, 1 );
				c.setCaption( application.getCaption( "TrackEmployeePresencesView", "End" ) );
				c = createViewComponent( (byte)3, "End", 2, row, 1, 1 );
				row++;

				c = createViewComponent( (byte)2, "Button_Start", 0, row, 1, 3 );
				c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Start" ) );
				// This delivers the command "Start" to the listener below. The listener ignores
				// every other command.
				c.setOnAction( "actionEvent:Start" );


				setActionListener( new ExtendedActionListener(){

					@Override
					public void actionPerformed( ActionEvent e ) throws Exception{
						if( e.getActionCommand().equals( "Start" ) ){
							// Messages are joined with newlines. An empty result means the input
							// passed every check.
							ItemString message = new ItemString( "\n" );
							if( document.dateTimeValue( "Begin" ) == null ){
								message.add( application.getCaption( "TrackEmployeePresencesView", "Begin must be set" ) );
							}
							if( document.dateTimeValue( "End" ) == null ){
								message.add( application.getCaption( "TrackEmployeePresencesView", "End must be set" ) );
							}

							// Either an employee or a unit is enough; the error appears only when
							// both collections are empty.
							if( (document.collectionValue( "Employees" ).size() == 0) &&
								(document.collectionValue( "Units" ).size() == 0) ){
								message.add( application.getCaption( "TrackEmployeePresencesView", "At least one Employee or Unit must be selected" ) );
							}

							// The null checks stop a missing date from being compared; the earlier
							// checks already reported it. Equal dates pass, because only a
							// negative comparison is flagged.
							if( document.dateTimeValue( "End" ) != null && document.dateTimeValue( "Begin" ) != null &&
								document.dateTimeValue( "End" ).compare( document.dateTimeValue( "Begin" ) ) < 0 ){
								message.add( application.getCaption( "TrackEmployeePresencesView", "End must be after Begin" ) );
							}

							if( message.toString().length() > 0 ){
								// On any problem the user sees all messages at once, and no view
								// is opened.
								showDialog( new ViewDialog( (byte)2, message.toString(), null ) );
								return;
							}

							// The next view gets this same document, so it reads the selected
							// employees, units, Begin and End directly.
							application.showView( new EnterTimeTrackings_View( getDocument() ) );
							redisplay();

						}
					}

				} );

			} catch( Throwable ex ){
				// Passes checked exceptions out of the constructor without declaring them, so they
				// reach the catch in perform.
				throw rethrow( ex );
			}
		}

		// rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T{
			// At the call site T is inferred as RuntimeException, so the unchecked cast never
			// fails and the original throwable is thrown unchanged. The method never returns
			// normally.
			throw (T)thrown;
		}

	}


}
