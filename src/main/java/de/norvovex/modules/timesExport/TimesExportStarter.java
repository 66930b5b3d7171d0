/*
 * Builds the input form for the times export and hands the user's choices to TimesExporter.
 * perform fills a new document with a date range that defaults to the previous month, selection
 * boxes for projects and employees, and an action choice, then shows it in a SimpleInputDialog.
 * The dialog's listener reads the form back and constructs a TimesExporter, whose constructor runs
 * the chosen action at once.
 */
package de.norvovex.modules.timesExport;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TimesExportStarter extends GeneralAction {
	
	/**
	 * These strings are both the values offered in the action choice and the values TimesExporter
	 * compares the chosen action against, so changing one here changes both sides.
	 */
	public static String EXPORT = "Create export file";
	public static String CANCEL = "Cancel bookings";
	
	public void perform( Object source ) {
		
		Document data = new DocumentImpl( application );
		DateTime start = null;
		DateTime end = null;
		
		// last day of the previous month
		end = new DateTime();
		end.set( Calendar.DAY_OF_MONTH, 1 );
		// Example: run on 15 March, the day is set to 1 March, then one day back gives the last
		// day of February, 28 or 29 as the calendar decides; the time of day is kept as it is.
		end.add( Calendar.DAY_OF_MONTH, -1 );
		
		// first day of the previous month
		start = new DateTime();
		start.set( Calendar.DAY_OF_MONTH, 1 );
		// Example: 15 March becomes 1 March, then 1 February.
		start.add( Calendar.MONTH, -1 );
		
		// A DuplicateValueException from any add ends the rest of this block and is ignored, so
		// the dialog is still shown with whatever fields were added before it.
		try {
			data.addValue( "Start", new Value( start, ( byte ) 4 ), false );
			data.addValue( "End", new Value( end, ( byte ) 4 ), false );
			data.addValue( "Projects", new Value( new Collection( application ) ), false );
			data.setProperty( "Projects", "Query", new Value( "TopProjects" ) );
			data.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
			data.addValue( "Employees", new Value( new Collection( application ) ), false );
			data.setProperty( "Employees", "Query", new Value( "Employees" ) );
			data.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			data.setProperty( "Employees", "IsSelectBox", new Value( "1" ) );
			
			// The named action collection is shared application state; it is cleared before
			// refilling so repeated runs do not add the two choices again.
			Collection actions = application.getCollectionManager().getCollection( "TimesExportActions" );
			actions.clear();
			actions.add( new Value( EXPORT ) );
			actions.add( new Value( CANCEL ) );
			data.addValue( "Action", new Value( EXPORT ), false );
			data.setProperty( "Action", "Collection", new Value( "TimesExportActions" ) );
			data.setProperty( "Action", "CaptionsCategory", new Value( "TimesExporter" ) );
		}
		catch ( DuplicateValueException ex ) {
		}
		
		String topic = application.getCaption( "TimesExporter", "Export times" );
		String subTopic = application.getCaption( "TimesExporter", "Please select begin and end date and select projects be exported." );
		
		SimpleInputDialog dialog = new SimpleInputDialog( 
			"<STRONG>" + topic + "</STRONG>" + "<BR>" + subTopic, data, new ExtendedActionListener() {
			
			public void actionPerformed( ActionEvent e )
				throws Exception {
				
				View view = ( View ) e.getSource();
				Document data = view.getDocument();
				Application application = data.getApplication();
				
				DateTime begin = null;
				// An empty date field leaves the bound null, and TimesExporter then leaves that
				// side of the date filter out.
				if ( ! data.getValue( "Start" ).isNull() ) {
					begin = data.dateValue( "Start" );
				}
				
				DateTime end = null;
				if ( ! data.getValue( "End" ).isNull() ) {
					end = data.dateValue( "End" );
				}
				
				CollectionDocument projects = new CollectionDocumentImpl( application, "", 
					data.collectionValue( "Projects" ) );
				
				CollectionDocument employees = new CollectionDocumentImpl( application, "", 
					data.collectionValue( "Employees" ) );
				
				// EXPORT is the fallback when no action was chosen.
				String action = EXPORT;
				if ( ! data.getValue( "Action" ).isNull() ) {
					action = data.stringValue( "Action" );
				}
				
				// The constructor does all the work, including its own dialogs and messages; the
				// instance is not kept.
				new TimesExporter( application, begin, end, 
					projects, employees, action );
			}
		} );
		
		try {
			application.show( dialog );
		}
		catch ( ApplicationException ex ) {
			application.handleException( ex );
		}
	}
	
}
