/*
 * Shows the entries of an import session as a table and lets the user choose, per entry, whether
 * to insert, update, add or delete it. updateView rebuilds the whole view from
 * importSession.getItems(). For each entry it uses the processing code and status to decide which
 * of the four action cells is a pre-checked box and which is a red or shaded label. The boxes are
 * document values named by action letter and row index, such as I_0 or D_12. check and save first
 * copy the ticked boxes back into the entries with readFormData, run the session, then rebuild the
 * view, so the table reflects the entries after the last action.
 */
package de.norvovex.modules.timesheet.view;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.timesheet.ImportSession;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.TimeTrackerMessages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ImportView
			extends BasicView
			implements ExtendedActionListener, TimeTrackerConstants, TimesheetConstants {
	

	private ActionListenerHelper actionListenerHelper;
	

	private ImportSession importSession;


	/**
	 * Per-cell states computed in updateView and rendered by addCheckBox: WANTNOT gives a shaded
	 * empty cell, CANNOT a red one, YES a green pre-checked box and ALTERNATIVELY an orange
	 * pre-checked box. addCheckBox relies on this order, treating every value above CANNOT as a
	 * box.
	 */
	private static final byte WANTNOT = 1;

	private static final byte CANNOT = 2;

	private static final byte YES = 3;

	private static final byte ALTERNATIVELY = 4;

	

	/**
	 * Row numbers are zero-padded to four digits, so the first entry (i = 0) shows as 0001.
	 */
	private static final NumberFormat indexFormat = new DecimalFormat( "0000" );

	/**
	 * Durations get two decimals and digit grouping using the default locale's symbols, e.g.
	 * 1234.5 shows as 1,234.50.
	 */
	private static final NumberFormat durationFormat = new DecimalFormat( "#,##0.00" );


	private static final Color shaded1
			= Server.getServer().getSystemProperty( "Shaded1" ).colorValue();

	private static final Color shaded2
			= Server.getServer().getSystemProperty( "Shaded2" ).colorValue();

	private static final Color listHeader
			= Server.getServer().getSystemProperty( "ListHeader" ).colorValue();


	public ImportView( Application application, ImportSession importSession ) {
		
		super( application );
		
		this.importSession = importSession;

		actionListenerHelper = new ActionListenerHelper( this );
		setActionListener( this );

		// The document must exist before updateView, which clears it and stores the check box
		// values in it.
		getDocument( true );
		updateView();
		redisplay();
	}

	

	private void loadRav() {
		
		try {
			RapidView rapidView = new RapidView(
					application, this, "ImportView.rav" );
			rapidView.install( this );
		} catch ( IOException ex ) {
			application.log( ex );
		}
	}
	

	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		actionListenerHelper.handle( actionEvent );
	}

	private void updateView() {

		// Removes all components and all form values, so values from a previous render do not
		// survive; loadRav then reinstalls the layout from ImportView.rav before the table is
		// added.
		clear();

		document.clear();

		loadRav();

		Geometry geometry = new Geometry( 1, 1, 0, 0 );
		
		// Header row: five narrow columns (row number and the four action letters), then the
		// captioned data columns, each cell placed by advancing the geometry with next().
		ViewComponent viewComponent = addLabel( geometry, "#", "List" );
		viewComponent.setWidth( "20" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel( geometry, "I", "List" );
		viewComponent.setWidth( "20" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel( geometry, "U", "List" );
		viewComponent.setWidth( "20" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel( geometry, "A", "List" );
		viewComponent.setWidth( "20" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel( geometry, "D", "List" );
		viewComponent.setWidth( "20" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel(
				geometry, application.getCaption( "Document", "Date" ), "List" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel(
				geometry, application.getCaption( "Document", "Time" ), "List" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel(
				geometry, application.getCaption( "Document", "Name" ), "List" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel(
				geometry, application.getCaption( "Document", "Employee" ), "List" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel(
				geometry, application.getCaption( "Document", "Note" ), "List" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		viewComponent = addLabel(
				geometry, application.getCaption( "Document", "Status" ), "List" );
		viewComponent.setBackgroundColor( listHeader );

		geometry = geometry.next();
		geometry = geometry.newLine();

		TimesheetEntry[] entries = importSession.getItems();

		for ( int i = 0; i < entries.length; i++ ) {
			
			TimesheetEntry entry = entries[ i ];
			
			// Every cell starts as WANTNOT; only the cell matching the entry's processing code,
			// plus at most one alternative, is changed below. An entry with any other processing
			// code, including the 5 that readFormData sets when nothing is ticked, gets four
			// shaded cells and no box.
			byte isUpdate = WANTNOT;
			byte isInsert = WANTNOT;
			byte isAdd = WANTNOT;
			byte isDelete = WANTNOT;
			
			// Processing codes: 1 insert, 2 update, 3 add, 4 delete
			if ( entry.getProcessing() == 1 ) {
				// For an insert, status 32 blocks it but offers update instead: insert turns red
				// and update becomes an orange pre-checked box. Status 0 means the requested
				// action is possible; any other status only marks it red.
				if ( entry.getStatus() == 32 ) {
					isInsert = CANNOT;
					isUpdate = ALTERNATIVELY;
				} else if ( entry.getStatus() == 0 ) {
					isInsert = YES;
				} else {
					isInsert = CANNOT;
				}
			} else if ( entry.getProcessing() == 2 ) {
				// For update and add, status 33 switches the offer to insert instead.
				if ( entry.getStatus() == 33 ) {
					isUpdate = CANNOT;
					isInsert = ALTERNATIVELY;
				} else if ( entry.getStatus() == 0 ) {
					isUpdate = YES;
				} else {
					isUpdate = CANNOT;
				}
			} else if ( entry.getProcessing() == 3 ) {
				if ( entry.getStatus() == 33 ) {
					isAdd = CANNOT;
					isInsert = ALTERNATIVELY;
				} else if ( entry.getStatus() == 0 ) {
					isAdd = YES;
				} else {
					isAdd = CANNOT;
				}
			} else if ( entry.getProcessing() == 4 ) {
				// Delete has no alternative action, only possible or red.
				if ( entry.getStatus() == 0 ) {
					isDelete = YES;
				} else {
					isDelete = CANNOT;
				}
			}

			addLabel( geometry, indexFormat.format( i + 1 ), "List" );
			geometry = geometry.next();

			// Field names join the action letter and the row index; readFormData rebuilds the same
			// names to read the choice back.
			addCheckBox( "I_" + i, isInsert, geometry );
			geometry = geometry.next();

			addCheckBox( "U_" + i, isUpdate, geometry );
			geometry = geometry.next();

			addCheckBox( "A_" + i, isAdd, geometry );
			geometry = geometry.next();

			addCheckBox( "D_" + i, isDelete, geometry );
			geometry = geometry.next();

			DateTime date = entry.getDate();
			addLabel( geometry, date == null ? "" : date.getDateString(), "List" );
			geometry = geometry.next();

			addLabel( geometry, durationFormat.format( entry.getDuration() ), "List" );
			geometry = geometry.next();

			final String name = entry.getCaption();
			// Falls back to the entry key when the entry has no caption.
			addLabel( geometry, name == null ? entry.getKey() : name, "List" );
			geometry = geometry.next();

			Document employee = entry.getEmployee();
			addLabel( geometry, employee == null ? "" : employee.getDisplayName( false ), "List" );
			geometry = geometry.next();

			addLabel( geometry, entry.getNote(), "List" );
			geometry = geometry.next();

			// The status column shows the message text for the entry's status code.
			addLabel( geometry, TimeTrackerMessages.get( entry.getStatus() )
					.toString( application ), "List" );
			geometry = geometry.next();

			geometry = geometry.newLine();


		}

		redisplay();
	}

	/**
	 * Copies the ticked boxes into the entries, lets the session check them and rebuilds the table
	 * so new statuses and cells appear; an exception is shown to the user, but the view is still
	 * rebuilt.
	 */
	public void check( ActionEvent actionEvent, View view ) {
		readFormData();
		try {
			importSession.check();
		} catch ( Exception ex ) {
			application.show( ex );
		}
		updateView();
	}

	/**
	 * Like check, but saves after checking; if check throws, save is skipped and the error is
	 * shown.
	 */
	public void save( ActionEvent actionEvent, View view ) {
		readFormData();
		try {
			importSession.check();
			importSession.save();
		} catch ( Exception ex ) {
			application.show( ex );
		}
		updateView();
	}

	/**
	 * Renders one action cell from its state. For YES and ALTERNATIVELY it first stores true under
	 * fieldName so the box appears ticked; if the value already exists, the exception is ignored
	 * and the stored value stays. Example: ALTERNATIVELY for U_3 gives a ticked orange box bound
	 * to U_3.
	 */
	private void addCheckBox( String fieldName, byte status, Geometry geometry ) {

		if ( status == CANNOT ) {
			ViewComponent viewComponent = addLabel( geometry, "", "List" );
			viewComponent.setBackgroundColor( Color.red );
		} else if ( status > CANNOT ) {
			try {
				document.addValue( fieldName, new Value( true ), false );
			} catch ( DuplicateValueException ex ) {
			}
			ViewComponent viewComponent = addField( geometry, fieldName, "List" );
			viewComponent.setBackgroundColor( status == ALTERNATIVELY
					? Color.orange : Color.green );
		} else {
			ViewComponent viewComponent = addLabel( geometry, "", "List" );
			viewComponent.setBackgroundColor( shaded2 );
		}
	}

	/**
	 * Writes the user's choices back into the session entries by row index, so it relies on
	 * getItems returning entries in the same order as when the table was built. Cells rendered as
	 * labels have no document value and count as unticked.
	 */
	private void readFormData() {
		TimesheetEntry[] intems = importSession.getItems();
		for ( int i = 0; i < intems.length; i++ ) {
			TimesheetEntry entry = intems[ i ];
			// Resets processing to 5, which no box maps to, so an entry with nothing ticked keeps
			// 5 and its previous status.
			entry.setProcessing( ( byte ) 5 );
			// Boxes are tested in the order I, U, A, D, and each ticked one overwrites the
			// previous, so the last one wins: with I_0 and D_0 both ticked, entry 0 ends with
			// processing 4 and status 0.
			if ( document.hasValue( "I_" + i ) && document.booleanValue( "I_" + i ) ) {
				entry.setStatus( ( byte ) 0 );
				entry.setProcessing( ( byte ) 1 );
			}
			if ( document.hasValue( "U_" + i ) && document.booleanValue( "U_" + i ) ) {
				entry.setStatus( ( byte ) 0 );
				entry.setProcessing( ( byte ) 2 );
			}
			if ( document.hasValue( "A_" + i ) && document.booleanValue( "A_" + i ) ) {
				entry.setStatus( ( byte ) 0 );
				entry.setProcessing( ( byte ) 3 );
			}
			if ( document.hasValue( "D_" + i ) && document.booleanValue( "D_" + i ) ) {
				entry.setStatus( ( byte ) 0 );
				entry.setProcessing( ( byte ) 4 );
			}
		}
	}
}
