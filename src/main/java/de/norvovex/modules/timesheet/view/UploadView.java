/*
 * Lets the user pick xls files and starts their import. upload reads the selected files through a
 * SimpleXlsProvider with a fixed column layout and lets a new import session read them. It then
 * replaces this view with an ImportView for that session. The constructor needs the Timesheet
 * module and prepares the Files upload field in the form document.
 */
package de.norvovex.modules.timesheet.view;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;

import de.norvovex.modules.timesheet.ImportSession;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetModule;
import de.norvovex.modules.timesheet.provider.SimpleXlsProvider;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadView
			extends BasicView
			implements ExtendedActionListener, TimeTrackerConstants, TimesheetConstants {
	

	private ActionListenerHelper actionListenerHelper;
	private TimesheetModule module;
	

	public UploadView( Application application ) {

		super( application );

		// Fails at construction when the module is missing, since upload needs it for the entry
		// factory and the import session.
		module = ( TimesheetModule ) application.getModule( "Timesheet" );
		if ( module == null ) {
			throw new RuntimeException( "Module 'Timesheet' is not installed or not activated" );
		}

		getDocument( true );

		try {
			// Files is an upload field with a load button, restricted to the xls extension; a
			// duplicate value is ignored.
			document.addValue( "Files", new Value( ( byte ) 7 ), false );
			document.setProperty( "Files", "ShowLoadButton", new Value( "1" ) );
			document.setProperty( "Files", "AllowedExtensions", new Value( "xls" ) );
			document.setProperty( "Files", "DefaultType", new Value( "STRING" ) );
			document.setProperty( "Multipart", new Value( "1" ) );
			document.setProperty( "Files", "ShowCopy", new Value( "0" ) );
			document.setProperty( "Files", "ShowCut", new Value( "0" ) );
		} catch ( DuplicateValueException ex ) {
		}

		actionListenerHelper = new ActionListenerHelper( this );
		setActionListener( this );

		loadRav();

		
	}


	private void loadRav() {

		try {

			RapidView rapidView = new RapidView(
					application, this, "UploadView.rav" );

			rapidView.install( this );
			
			redisplay();

		} catch ( IOException ex ) {
			
			application.log( ex );
			
		}

	}

	

	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		actionListenerHelper.handle( actionEvent );
	}


	public void upload( ActionEvent actionEvent, View view ) {
		
		// Reads the file list from the view passed in; this local variable shadows the inherited
		// document field.
		Document document = view.getDocument();
		Collection files = document.collectionValue( "Files" );

		// With no file chosen, only an error is shown and nothing is opened.
		if ( files.size() == 0 ) {
			
			view.showError( "Error", "Please select at least one file." );
			
		} else {
			// Tracks every stream opened so far, so the failure path can close them.
			List<FileInputStream> opened = new ArrayList<FileInputStream>();
			
			try {
				
				Server server = Server.getServer();

				SimpleXlsProvider simpleXlsProvider = new SimpleXlsProvider(
						application, module.createTimesheetEntryFactory() );

				// Fixed spreadsheet layout: data starts at row 1, with the processing code in
				// column 1, date in 2, duration in 3, name in 7 and note in 8.
				simpleXlsProvider.setFirstRow( 1 );
				simpleXlsProvider.defineProcessing( 1 );
				simpleXlsProvider.defineDate( 2 );
				simpleXlsProvider.defineDuration( 3 );
				simpleXlsProvider.defineName( 7 );
				simpleXlsProvider.defineNote( 8 );
				simpleXlsProvider.setConfig(module);

				for ( int i = 0; i < files.size(); i++ ) {
					// Each entry of Files is a name resolved through the server file manager; all
					// files feed the same provider, so their entries end up in one session.
					File file = server.getFileManager().getFile( files.get( i ).stringValue() );
					FileInputStream in = new FileInputStream( file );
					opened.add( in );
					simpleXlsProvider.addInputStream( in );
				}

				// Import session read phase

				ImportSession importSession = module.createImportSession( simpleXlsProvider );

				// The session reads all entries before the ImportView is built, because that
				// view's constructor renders importSession.getItems() right away.
				importSession.read();

				application.show( new ImportView( application, importSession ) );
				// This view is closed only after the import view has been shown.
				application.close( this );

			} catch ( Exception ex ) {
				// On any failure, the streams opened so far are closed with closing errors
				// ignored, and the cause is logged and shown wrapped in a BaseException.
				for ( FileInputStream in : opened ) {
					try {
						in.close();
					} catch ( IOException closeEx ) {
					}
				}
				application.log( ex );
				this.show( new BaseException( ex ) );
			}
		}
	}

}
