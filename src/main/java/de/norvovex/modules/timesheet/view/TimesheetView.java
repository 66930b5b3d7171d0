/*
 * Shows a timesheet grid with one column header per selected employee and one row per day between
 * a start and an end date. The filter fields Start, End and Employees live in the view's document.
 * reload compares them with the TimesheetModel, copies changed values into the model and rebuilds
 * the grid through updateSheet only when something changed. Grid components are tagged with the
 * category SHEET, so updateSheet can remove the previous grid before drawing the new one.
 */
package de.norvovex.modules.timesheet.view;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetModel;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TimesheetView
			extends BasicView
			implements ExtendedActionListener, TimesheetConstants {
	

	private TimesheetModel model;
	private ActionListenerHelper actionListenerHelper;
	

	public TimesheetView( Application application, TimesheetModel model ) {

		super( application );

		this.model = model;

		// Creates the form document; the three filter values are then added to it, with duplicates
		// ignored.
		getDocument( true );

		try {
			document.addValue( "Start", new Value( ( byte ) 4 ), false );
			document.addValue( "End", new Value( ( byte ) 4 ), false );
			document.addValue( "Employees", new Value( ( byte ) 7 ), false );
		} catch ( DuplicateValueException ex ) {
		}

		// Hide the standard document buttons
		document.setProperty( "ShowNew", new Value( false ) );
		document.setProperty( "ShowDelete", new Value( false ) );
		document.setProperty( "ShowNavigator", new Value( false ) );
		document.setProperty( "ShowToClipboard", new Value( false ) );
		document.setProperty( "ShowProperties", new Value( false ) );
		document.setProperty( "ShowValidate", new Value( false ) );

		// The employee picker is filled from the Employees query and keeps its own navigator,
		// while the document-wide navigator is hidden above.
		document.setProperty( "Employees", "Query", new Value( "Employees" ) );
		document.setProperty( "Employees", "ShowNavigator", new Value( true ) );

		actionListenerHelper = new ActionListenerHelper( this );
		setActionListener( this );

		loadRav();

		updateSheet();
		
	}


	private void loadRav() {

		try {

			RapidView rapidView = new RapidView(
					application, this, "TimesheetView.rav" );

			rapidView.install( this );
			
			redisplay();

		} catch ( IOException ex ) {
			
			application.log( ex );
			
		}

	}

	
	/**
	 * Rebuilds the grid from the model's employees and the document's Start and End dates.
	 * Employee names run across one line via next(), and dates run down via newLine(), all tagged
	 * SHEET so the next call can remove them.
	 */
	private void updateSheet() {

		// Remove all components (of any category) from the sheet
		List components = getAll( ( byte ) -1, "SHEET" );
		if ( components != null ) {
			Iterator c = components.iterator();
			while ( c.hasNext() ) {
				remove( ( ViewComponent ) c.next() );
			}
		}

		Set employees = model.getEmployees();

		Value listHeader = application.getSystemProperty( "ListHeader" );
		Value shaded1 = application.getSystemProperty( "Shaded1" );
		application.getSystemProperty( "Shaded2" );
		application.getSystemProperty( "Shaded3" );
		
		Geometry geometry = new Geometry( 1, 1, 1, 0 );
		
		Iterator i = employees.iterator();
		while ( i.hasNext() ) {
			
			Document employee = ( Document ) i.next();
			
			ViewComponent viewComponent = addLabel(
					geometry, employee.getDisplayName( false ), "SHEET" );

			viewComponent.setBackgroundColor( listHeader );

			geometry = geometry.next();
			
		}

		// Both dates are copied and rounded, and the loop includes the end day: Start on the 1st
		// and End on the 3rd give three rows, while an End before Start gives none.
		DateTime dateCursor = new DateTime( document.dateTimeValue( "Start" ) );
		dateCursor.round( 5, true );

		DateTime dateEnd = new DateTime( document.dateTimeValue( "End" ) );
		dateEnd.round( 5, true );
		
		geometry = new Geometry( 1, 1, 0, 1 );
		
		while ( dateCursor.compareTo( dateEnd ) <= 0 ) {

			ViewComponent viewComponent = addLabel(
				geometry, dateCursor.getDateString(), "SHEET" );

			viewComponent.setBackgroundColor( shaded1 );

			dateCursor.add( Calendar.DATE, 1 );

			geometry = geometry.newLine();
		}


	}
	
	
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
		actionListenerHelper.handle( actionEvent );
		
	}

	/**
	 * Toggles the FILTER panel and swaps the Expand button image to match its new visibility.
	 */
	public void expand( ActionEvent actionEvent, View view ) {
		
		ViewComponent viewComponent;
		
		viewComponent = get( "FILTER" );
		viewComponent.setVisible( ! viewComponent.getVisible() );
		get( "Expand" ).setImage( viewComponent.getVisible()
				? "reduce_b1_lightgray_22.gif" : "expand_b1_lightgray_22.gif" );
		redisplay();
		
	}

	/**
	 * Applies the filter fields to the model and redraws the grid only if the employees, start or
	 * end differ from what the model holds.
	 */
	public void reload( ActionEvent actionEvent, View view ) {

		boolean isEmployeesChanged= false;
		boolean isStartChanged= false;
		boolean isEndChanged= false;

		Set displayedEmployees = model.getEmployees();
		Collection selectedEmployees = document.collectionValue( "Employees" );
		
		// Employees count as changed when the sizes differ or when a displayed employee's link is
		// missing from the selection; the labelled break stops at the first missing one.
		isCheck: {
			if ( displayedEmployees.size() != selectedEmployees.size() ) {
				isEmployeesChanged = true;
			} else {
				Iterator i = displayedEmployees.iterator();
				while ( i.hasNext() ) {
					DocumentLink link = ( ( Document ) i.next() ).createDocumentLink();
					if ( ! selectedEmployees.contains( new Value( link ) ) ) {
						isEmployeesChanged = true;
						break isCheck;
					}
				}
			}
		}

		// An empty Start defaults to now and is written back to the form. It is rounded the same
		// way as in updateSheet before being compared with the model's start, and a null model
		// start always counts as a change.
		DateTime start = document.dateTimeValue( "Start" );
		if ( start == null ) {
			start = new DateTime();
			document.setValue( "Start", start );
		}
		start.round( 5, true );
		if ( model.getStart() == null || ! start.equals( model.getStart() ) ) {
			isStartChanged = true;
		}

		// End is handled the same way as Start.
		DateTime end = document.dateTimeValue( "End" );
		if ( end == null ) {
			end = new DateTime();
			document.setValue( "End", end );
		}
		end.round( 5, true );
		if ( model.getEnd() == null || ! end.equals( model.getEnd() ) ) {
			isEndChanged = true;
		}
		
		if ( isStartChanged ) {
			model.setStart( start );
		}

		if ( isEndChanged ) {
			model.setEnd( end );
		}

		if ( isEmployeesChanged ) {
			// The model's set is emptied and refilled from the selection; an employee whose
			// document cannot be loaded is skipped without notice.
			displayedEmployees.clear();
			for ( int i = 0; i < selectedEmployees.size(); i++ ) {
				try {
					displayedEmployees.add( application.getDocument( selectedEmployees.get( i ).documentLinkValue() ) );
				} catch ( Exception ex ) {
				}
			}
		}

		if ( isStartChanged || isEndChanged || isEmployeesChanged ) {

			updateSheet();
			redisplay();

		}

	}

}
