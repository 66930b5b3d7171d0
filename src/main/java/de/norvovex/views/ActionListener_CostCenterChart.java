/*
 * Dispatches the cost center view's chart commands. Every command runs through the base class
 * first and ends in doChart with the "CostCenterChart" definition. The employee accounting charts
 * first require both Start and End. "PerformProjectDetailByUnits" also requires a "Project"
 * collection in the chart source data, and shows a dialog and returns when a check fails.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

/**
 * Klasse fuer die View-ActionListener der Kostenstellen 
 * 
 * Die Klasse verteilt die Chart-Aktionen des Views auf die
 * entsprechenden Charts.
 */
public class ActionListener_CostCenterChart extends ActionListener_ChartBase {

	/**
	 * Verarbeitet die Chart-Aktionen des Views.
	 * @param e {@link java.awt.event.ActionEvent} das auslösende Ereignis
	 * @throws Exception
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {
		
		// The base class handles the event before any command-specific check.
		super.actionPerformed( e );
		View view = ( View )e.getSource();
		Application application = view.getApplication();
		
		if ( e.getActionCommand().equals( "PerformProjectAccountingChart" ) ) {
			doChart( "CostCenterChart", e );
		}
		else if ( e.getActionCommand().equals( "PerformEmployeeAccountingChart" ) ) {
			Document document = view.getDocument();
			
			
			// The caption is looked up before the check but shown only when Start or End is null.
			String s = application.getCaption( "Chart",
                    "Start and End must be set" );
			
			//Keine gueltige Daten gewaehlt
			if (  document.getValue( "End" ).isNull()
				  || document.getValue( "Start" ).isNull() ) {
				view.showDialog( new ViewDialog( (byte) 1, s, (String)null ) );
				return;
			}			
						
			doChart( "CostCenterChart", e );
		}
		else if ( e.getActionCommand().equals( "PerformEmployeeAccountingChartSum" ) ) {
			Document document = view.getDocument();
			
			
			String s = application.getCaption( "Chart",
                    "Start and End must be set" );
			
			//Keine gueltige Daten gewaehlt			
			if (  document.getValue( "End" ).isNull()
			   || document.getValue( "Start" ).isNull() ) {
				view.showDialog( new ViewDialog( (byte) 1, s, (String)null ) );
				return;
			}
			
			doChart( "CostCenterChart", e );
		}
		else if ( e.getActionCommand().equals( "PerformProjectSumAccountingChart" ) ) {
			doChart( "CostCenterChart", e );
		}
		else if ( e.getActionCommand().equals( "PerformTransferedHours" ) ) {
			doChart( "CostCenterChart", e );
		}
		else if ( e.getActionCommand().equals( "PerformOpenJobsChart" ) ) {
			doChart( "CostCenterChart", e );
		}
		else if ( e.getActionCommand().equals( "PerformCostCentreMatrix" ) ) {
			doChart( "CostCenterChart", e );
		}
		else if( e.getActionCommand().equals( "PerformProjectDetailByUnits" ) ) {
			Document document = view.getDocument();
			boolean correct = true;
			
			// The filter reads the view document's source data against the Empty.xml chart
			// configuration, only to find out whether projects were selected.
			ChartInputDataFilter filter = new ChartInputDataFilter( application,
					new Filter(application),
					application.getServerConfig().fullname( "./config/charts/Empty.xml" ) );
			Hashtable collections = filter.getSourceData( document );
			// A missing "Project" entry in the returned table means no project is selected.
			CollectionDocument projects = (CollectionDocument) collections.get( "Project" );
			
			String errorString = "";
			
			//Fehler meldung
			if (  document.getValue( "End" ).isNull()
				  || document.getValue( "Start" ).isNull() ) {
				errorString = application.getCaption( "Chart", "Start and End must be set" );
				correct = false;
			}
			
			//Es muss mindestens ein Projekt ausgewählt werden
			if( correct && projects == null ) {	
				errorString = application.getCaption( "Error",
                		"At least one project must be selected" );
				correct =false;
			}
			
			if( !correct ) {
					view.showDialog( new ViewDialog( (byte) 1,
							errorString, (String)null ) );
						
				return;
			}
			
			doChart( "CostCenterChart", e );
		}
	}
}
