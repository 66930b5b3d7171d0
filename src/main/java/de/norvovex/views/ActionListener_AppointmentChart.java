/*
 * Drives the appointment chart after the base class has handled the event. On "OnInit" it loads
 * the chart definition from the application path and sets a default range of one month starting
 * today. For a document in state 0 it also pre-fills the current user, the user's units and four
 * entry types. "PerformChart" checks that both range ends are set and then evaluates the chart
 * into a ChartResult for the document, using the chart created by "OnInit".
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AppointmentChart;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * ActionListener for the Appointment Chart. Creates the needed objects and performs the
 * evaluation of the chart values.
 * 
 */
public class ActionListener_AppointmentChart extends ActionListener_ChartBase {

	/**
	 * Set only by "OnInit"; "PerformChart" uses it and so needs "OnInit" to have run first on this
	 * listener.
	 */
	protected AppointmentChart appointmentChart;

	public void actionPerformed( ActionEvent e ) throws Exception {

		super.actionPerformed( e );
		View view = (View)e.getSource( );
		Application application = view.getApplication( );

		if ( e.getActionCommand( ).equals( "OnInit" ) ) {
			Document document = view.getDocument( );

			String chartPath = application.getSystemProperty( "ApplicationPath" ).stringValue( ) + "/config/charts/AppointmentChart.xml";
			appointmentChart = new AppointmentChart( application, chartPath );

			DateTime sDateTime = new DateTime( );
			DateTime eDateTime = new DateTime( );
			// The range starts at midnight today and ends one month later minus one day. Example:
			// a start of 15 March gives an end of 14 April.
			sDateTime.set( Calendar.HOUR_OF_DAY, 0 );
			sDateTime.set( Calendar.MINUTE, 0 );
			sDateTime.set( Calendar.SECOND, 0 );
			eDateTime = new DateTime( sDateTime );
			eDateTime.add( Calendar.MONTH, 1 );
			eDateTime.add( Calendar.DATE, -1 );

			document.setValue( "ChartBegin", new Value( sDateTime ) );
			document.setValue( "ChartEnd", new Value( eDateTime ) );

			// Pre-filling only happens when getState returns 0.
			if ( document.getState( ) == 0 ) {
				Projectile projectile = (Projectile)application.getData( "Projectile" );
				Document userDocument = projectile.getUser( );
				if ( userDocument != null ) {
					Value currentEmployee = userDocument.getValue( "Employee" );
					// The link added to "Employees" points to the user document itself.
					document.collectionValue( "Employees" ).add( new Value( new DocumentLink( userDocument ) ), (byte)1 );
					Collection userUnits = null;
					// Units are copied only when the user's "Unit" value exists and is not null.
					if ( userDocument.getValue( "Unit" ) != null && !userDocument.getValue( "Unit" ).isNull( ) ) {
						userUnits = userDocument.collectionValue( "Unit" );
						for ( int ui = 0; ui < userUnits.size( ); ui++ ) {
							document.collectionValue( "Units" ).add( userUnits.get( ui ) );
						}
					}
				}
				// The four default entry types are added only when the chart document has an
				// "EntryTypes" field.
				if ( document.hasValue( "EntryTypes" ) ) {
					document.collectionValue( "EntryTypes" ).add( new Value( "Holiday" ) );
					document.collectionValue( "EntryTypes" ).add( new Value( "Absence" ) );
					document.collectionValue( "EntryTypes" ).add( new Value( "TimeEntry" ) );
					document.collectionValue( "EntryTypes" ).add( new Value( "Action" ) );
				}
			}

		} else if ( e.getActionCommand( ).equals( "PerformChart" ) ) {
			Document document = view.getDocument( );
			String S = application.getCaption( "Chart", "Start and End must be set" );
			// Both range ends must be set; otherwise a dialog shows the message and no evaluation
			// runs.
			if ( document.getValue( "ChartEnd" ).isNull( ) || document.getValue( "ChartBegin" ).isNull( ) ) {
				view.showDialog( new ViewDialog( (byte)1, S, (String)null ) );
				return;
			}

			appointmentChart.evaluate( document, ChartResult.create( document ) );
		}
	}

}
