package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * One actionPerformed serves all capacity charts and picks the branch by action command. Every
 * chart branch passes CapacityChart to doChart. A command that matches no branch does nothing
 * beyond the base handling.
 */
public class ActionListener_CapacityChart extends ActionListener_ChartBase {
	
	
	/**
	 * Unlike the assessment handlers, exceptions from doChart are not caught here; they propagate
	 * to the caller.
	 */
	public void actionPerformed( ActionEvent e )
			throws Exception {
		// The base handling runs first for every command, before any branch below.
		super.actionPerformed( e );
		
		View view = ( View ) e.getSource();
		Application application = view.getApplication();
		
		/** beim Init Document bearbeiten */
		if ( e.getActionCommand().equals( "OnInit" ) ) {
			
			Document document = view.getDocument();
			
			/** CollectionPeriodNew wird nur mit Period befüllt, und Daily ausgelassen */
			if ( document.hasValue( "Period" ) ) {
				Collection collectionperiodNew = null;
				Collection collectionperiod = application.getCollectionManager().getCollection( "Period" );
				
				// A new collection is built on each OnInit and registered as PeriodNew, which
				// replaces any earlier one. Registration happens before the document's Period
				// field is pointed at that name.
				collectionperiodNew = new Collection( application );
				for ( int i = 0; i < collectionperiod.size(); i++ ) {
					Value entryv = collectionperiod.get( i );
					// Null entries are skipped before stringValue is called on them.
					if ( entryv == null || entryv.isNull() )
						continue;
					
					if ( !entryv.stringValue().equals( "Daily" ) )
						collectionperiodNew.add( entryv );
				}
				/** CollectionPeriodNew erzeugen für Combobox */
				application.getCollectionManager().setCollection( "PeriodNew", collectionperiodNew );
				/** Setze Regeln für Collection in Document */
				document.setProperty( "Period", "Collection", new Value( "PeriodNew" ) );
			}
		}
		
		/** Start Chart Capacity Calculation */
		else if ( e.getActionCommand().equals( "PerformCapacityChart" ) ) {
			
			Document document = view.getDocument();
			
			/** Start and End Date müssen gesetzt sein.
			 * Start <present day, End<present day, End>Start*/
			
			String strMsg = application.getCaption( "Chart", "Start day must be present day or future, End day must be future, End > Start" );
			
			// Rejects missing dates, a Start before the date derived from application.now(), and a
			// Start after End. Start equal to End passes. End is bounded only through Start; for
			// example, Start today and End today is accepted.
			if ( ( document.getValue( "End" ).isNull() ) || ( document.getValue( "Start" ).isNull() )
			|| ( document.dateTimeValue( "Start" ).compare( new Value( application.now(), ( byte ) 4 ).dateValue() ) == -1 )
					/** Start<present day*/
				|| ( document.dateTimeValue( "Start" ).compare( document.dateTimeValue( "End" ) ) == 1 )) {
							/**End>Start */
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				
				return;
			}
			
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** Start Chart Producing Calculation */
		else if ( e.getActionCommand().equals( "PerformProducingChart" ) ) {
			
			Document document = view.getDocument();
			
			/** End Date muss gesetzt und in der Zukunft liegen.
			 * Start Date hat hier keine Relevanz, da immer "Now" benutzt wird */
			
			String strMsg = application.getCaption( "Chart", "Producing_EndFieldMustBeFuture" );
			// Start is overwritten with the current time before End is checked, so it changes even
			// when the check then fails.
			document.setValue( "Start", application.now() );
			
			DateTime temp2 = application.now();
			
			Value temp = document.getValue( "End" );
			DateTime testD = temp.dateTimeValue();
			
			// End must not lie before now. End equal to now passes.
			if ( ( temp == null ) || ( temp.isNull() ) || testD.compare( temp2 ) == -1 ) {
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				
				return;
			}
			
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** Start Chart PerformProducingChartWithTimes */
		else if ( e.getActionCommand().equals( "PerformProducingChartWithTimes" ) ) {
			
			Document document = view.getDocument();
			
			/** End Date muss gesetzt und in der Zukunft liegen.
			 * Start Date hat hier keine Relevanz, da immer "Now" benutzt wird */
			
			String strMsg = application.getCaption( "Chart", "Producing_EndFieldMustBeFuture" );
			document.setValue( "Start", application.now() );
			
			DateTime temp2 = application.now();
			Value temp = document.getValue( "End" );
			DateTime testD = temp.dateTimeValue();
			
			if ( ( temp == null ) || ( temp.isNull() ) || testD.compare( temp2 ) == -1 ) {
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				
				return;
			}
			
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** Start Chart Calendar: Start Date and End Date must be set !!! */
		else if ( e.getActionCommand().equals( "PerformCalendarOverviewChart" ) ) {
			
			Document document = view.getDocument();
			
			// Dates may lie in the past here; only presence and order are checked.
			String strMsg = application.getCaption( "Chart", "Start and End must be set" );
			
			// Start- und EndDate gesetzt
			if ( ( document.getValue( "End" ).isNull() ) || ( document.getValue( "Start" ).isNull() ) ) {
				
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				return;
			}
			
			// Startdatum darf nicht größer als Enddatum sein
			strMsg = application.getCaption( "Error", "Dates of start and end in wrong order" );
			
			DateTime start = null;
			DateTime end = null;
			
			// Dates are read with dateValue here, unlike the dateTimeValue used by the other
			// branches.
			if ( document.getValue( "Start" ) != null && !document.getValue( "Start" ).isNull() )
				start = document.dateValue( "Start" );
			
			if ( document.getValue( "End" ) != null && !document.getValue( "End" ).isNull() )
				end = document.dateValue( "End" );
			
			// Start after End is rejected; equal dates pass. The order dialog is built with a
			// different first argument than the presence dialog.
			if ( start != null && end != null && start.compare( end ) > 0 ) {
				view.showDialog( new ViewDialog( ( byte ) 2, strMsg, ( String ) null ) );
				
				return;
			}
			
			// Start Chart
			
			doChart( "CapacityChart", e );
		}

		/** PerformCalendarOverviewChart_CombinedAbsences: Start Date and End Date must be set !!! */
		else if ( e.getActionCommand().equals( "PerformCalendarOverviewChart_CombinedAbsences" ) ) {
			
			Document document = view.getDocument();
			
			String strMsg = application.getCaption( "Chart", "Start and End must be set" );
			
			// Start- und EndDate gesetzt
			if ( ( document.getValue( "End" ).isNull() ) || ( document.getValue( "Start" ).isNull() ) ) {
				
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				return;
			}
			
			// Startdatum darf nicht größer als Enddatum sein
			strMsg = application.getCaption( "Error", "Dates of start and end in wrong order" );
			
			DateTime start = null;
			DateTime end = null;
			
			if ( document.getValue( "Start" ) != null && !document.getValue( "Start" ).isNull() )
				start = document.dateValue( "Start" );
			
			if ( document.getValue( "End" ) != null && !document.getValue( "End" ).isNull() )
				end = document.dateValue( "End" );
			
			if ( start != null && end != null && start.compare( end ) > 0 ) {
				view.showDialog( new ViewDialog( ( byte ) 2, strMsg, ( String ) null ) );
				
				return;
			}
			
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** DetailedCapacityChart Calculation */
		else if ( e.getActionCommand().equals( "PerformDetailedCapacityChart" ) ) {
			
			Document document = view.getDocument();
			
			// Unlike the other capacity checks, Start may lie in the past. Only presence and Start
			// not after End are required.
			if ( ( document.getValue( "End" ).isNull() ) || ( document.getValue( "Start" ).isNull() )
				|| ( document.dateTimeValue( "Start" ).compare( document.dateTimeValue( "End" ) ) == 1 ) ) {
				
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, application.getCaption( "Chart", "Start and End must be set and End > Start" ),
						( String ) null );
				view.showDialog( viewDialog );
				return;
			}
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** DetailedCapacityChart_Project: Calculation */
		else if ( e.getActionCommand().equals( "PerformDetailedCapacityChart_Project" ) ) {
			
			Document document = view.getDocument();
			
			String strMsg = application.getCaption( "Chart", "Start day must be present day or future, End day must be future, End > Start" );
			/** Start and End Date müssen gesetzt sein.
			 * Start <present day, End<present day, End>Start*/
			
			if ( ( document.getValue( "End" ).isNull() ) || ( document.getValue( "Start" ).isNull() )
				|| ( document.dateTimeValue( "Start" ).compare( new Value( application.now(), ( byte ) 4 ).dateValue() ) == -1 )
						/** Start<present day*/
					|| ( document.dateTimeValue( "Start" ).compare( document.dateTimeValue( "End" ) ) == 1 )) {
								/**End>Start */
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				
				return;
			}
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** DetailedCapacityChart_Employee: Calculation */
		else if ( e.getActionCommand().equals( "PerformDetailedCapacityChart_Employee" ) ) {
			
			Document document = view.getDocument();
			
			String strMsg = application.getCaption( "Chart", "Start day must be present day or future, End day must be future, End > Start" );
			/** Start and End Date müssen gesetzt sein.
			 * Start <present day, End<present day, End>Start*/
			
			if ( ( document.getValue( "End" ).isNull() ) || ( document.getValue( "Start" ).isNull() )
				|| ( document.dateTimeValue( "Start" ).compare( new Value( application.now(), ( byte ) 4 ).dateValue() ) == -1 )
						/** Start<present day*/
					|| ( document.dateTimeValue( "Start" ).compare( document.dateTimeValue( "End" ) ) == 1 )) {
								/**End>Start */
				ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
				view.showDialog( viewDialog );
				
				return;
			}
			// Start Chart
			doChart( "CapacityChart", e );
		}

		/** StartChart_Utilization */
		else if ( e.getActionCommand().equals( "PerformUtilizationChart" ) ) {
			
			Document document = view.getDocument();
			// As in the producing branches, Start is set to now before End is checked. A failure
			// is reported through showWarning instead of a dialog.
			document.setValue( "Start", application.now() );

			/** End Date muss gesetzt und in der Zukunft liegen.
			 * Start Date hat hier keine Relevanz, da immer "Now" benutzt wird */

			DateTime temp2 = application.now();
			Value temp = document.getValue( "End" );
			DateTime testD = temp.dateTimeValue();
			
			if ( ( temp == null ) || ( temp.isNull() ) || testD.compare( temp2 ) == -1 ) {
				view.showWarning( application.getCaption( "Chart", "Producing_EndFieldMustBeFuture" ) );
				return;
			}
			
			// Start Chart
			doChart( "CapacityChart", e );
		}
	}
}
