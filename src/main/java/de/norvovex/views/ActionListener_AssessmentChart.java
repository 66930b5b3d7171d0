/*
 * Checks a document's chart inputs and then asks the inherited doChart to build the
 * "AssessmentChart" for the triggering event. Every public handler takes the ActionEvent and the
 * View, reads the View's Document and that Document's Application, and catches any BaseException
 * from doChart so it goes to application.show instead of leaving the handler. Most handlers go
 * straight to doChart; the rest first test the "Start" and "End" fields, the link types in the
 * "Inputdata" collection, or the "DocumentType" string. A failed test opens a ViewDialog with a
 * captioned message and returns, so doChart is never reached for that request.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * Each handler passes the same chart name and the same event it received, so the handlers differ
 * only in the input checks they run before doChart.
 */
public class ActionListener_AssessmentChart extends ActionListener_ChartBase {

	private ActionListenerHelper actionHelper = new ActionListenerHelper(
	this);


	/**
	 * 
	 * Start Methoden für Charts  Assessment
	 */

	/***************************************************** performChart ******************************************************/
	public void performChart(ActionEvent e, View view){
		// The Document is read before the try block so its Application is in scope for the catch;
		// this handler does no input checks of its own.
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			// doChart receives the fixed name "AssessmentChart" and the unchanged event; any
			// BaseException it throws ends the chart attempt here.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			// Because the exception is reported through the Application, it stops at this handler
			// and the caller sees a normal return.
			application.show( ex );
		} 
	}
	/****************************************************end performChart*************************************************/

	/**************************************************** performCostChart**************************************************/
	public void performCostChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			// Same body as performChart: no document field is tested here, so any checking of the
			// inputs is left to doChart and whatever it throws.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/***************************************** end performCostChart********************************************************/

	/***************************************** performFakturaDetailChart **************************************************/
	public void performFakturaDetailChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/********************************** end performFakturaDetailChart  ****************************************************/

	/**************************************performChartCostDetailQMC***************************************************/
	public void performChartCostDetailQMC(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			// Another pass-through handler; the fixed chart name means nothing in this method sets
			// it apart from the handlers around it.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/**********************************end performChartCostDetailQMC ****************************************************/

	/**************************************performCostChartDetail *****************************************************/
	public void performCostChartDetail(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/*********************************************end performCostChartDetail ***********************************************/

	/************************************************** performBilledTimeChart ********************************************/
	public void performBilledTimeChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/********************************************* end performBilledTimeChart *****************************************/

	/************************************* performBonusChart  **************************************************************/
	public void performBonusChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/***************************************** end performBonusChart *********************************************************/

	/*************************************** performProjectDetailChart  *********************************************/
	public void performProjectDetailChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/********************************** end performProjectDetailChart  **************************************/

	/**********************************************performProjectDetailChart_Projectwise****************************/
	public void performProjectDetailChart_Projectwise(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			// Nothing in this method separates it from the Customerwise variant below; both
			// forward the same name and the same event.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/*********************************end performProjectDetailChart_Projectwise ***************************************/

	/***********************************************performProjectDetailChart_Customerwise****************************/
	public void performProjectDetailChart_Customerwise(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/****************************************** end performProjectDetailChart_Customerwise ****************************/

	/**************************************** performResultChart *****************************************/
	public void performResultChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		/** Start & End Date müssen gesetzt sein */
		String strMsg = application.getCaption( "Chart", "Start and End must be set, or at least one Project must be selected" );
		
		// The "Inputdata" collection is used without a null test, so the document is expected to
		// carry it; an empty collection just leaves the flag false.
		Collection coll = document.collectionValue( "Inputdata" );
		boolean boolProjectSelected=false;
		/** Im Collection muss mindestens ein Project eingetragen sein */
		for ( int i = 0; i < coll.size(); i++ )
			if ( coll.get( i ).documentLinkValue().getType().equals( "Project" ) ) {
				// documentLinkValue() is called on each entry, so every entry is expected to hold
				// a document link; the break stops the scan at the first link of type "Project".
				boolProjectSelected = true;
				break;
			}
		
		// A selected Project is enough on its own; without one, both dates must be set. Example:
		// no Project and End empty shows the dialog, while one Project with both dates empty still
		// reaches doChart.
		if ( (!boolProjectSelected) && ( (document.getValue( "End" ).isNull() ) || (document.getValue( "Start" ).isNull() ) )) {
			// The message was captioned above under the "Chart" group even though it is only shown
			// on this path.
			ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
			view.showDialog( viewDialog );
			// Returning here keeps doChart from running on incomplete input; the try block below
			// is only reached when the check passes.
			return;
			}
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
		
	}
	/**********************************performUsageStatement*******************************************/
	public void performUsageStatement(ActionEvent e, View view){
		
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		// Unlike performResultChart, no collection is consulted here; only the two date fields
		// decide.
		String strMsg = application.getCaption( "Chart", "Start and End must be set" );

		/** Start & End Date müssen gesetzt sein */
		if ( ( document.getValue( "End" ).isNull() ) || (document.getValue( "Start" ).isNull() ) ) {
			// Either date left empty lands here, for example Start set and End empty; the order of
			// Start and End is not compared in this handler.
			ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
			view.showDialog( viewDialog );
			return;
			}

		// Both dates are set by this point, so doChart always sees a filled date range from this
		// handler.
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 

	}
	/** Account Payment Chart anzeigen
	 * @param e
	 * @param view
	 */
	public void accountPaymentChart( ActionEvent e, View view) {

		Document document = view.getDocument();
		Application application = document.getApplication();

		/** Startdatum darf nicht größer als Enddatum sein */
		DateTime start = null;
		// getValue is tested for null before isNull, so a missing field and an empty field both
		// leave start as null instead of throwing.
		if ( document.getValue( "Start" ) != null && !document.getValue( "Start" ).isNull() )
			start = document.dateTimeValue( "Start" );

		DateTime end = null;
		if ( document.getValue( "End" ) != null && !document.getValue( "End" ).isNull() )
			end = document.dateTimeValue( "End" );

		// A positive compare result means Start lies after End; equal dates give 0 and pass. If
		// either date is missing the order test is skipped and the chart still runs, so only Start
		// set reaches doChart.
		if ( start != null && end != null && start.compare( end ) > 0 ) {
			// This caption is looked up with a single argument, without the "Chart" group used by
			// the other messages in this class.
			view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Input start and end date in wrong order" ), null ) );

			// Return before the try block so no chart is built for a reversed range.
			return;
		}
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/*********************************************End Methoden für Charts  Assessment*************************************************************/
	
		/**************************************** performBudgetChart***************************************/		
		public void performBudgetChart( ActionEvent e,View view ){
			Document document = view.getDocument();
			Application application = document.getApplication();
			try {
				doChart( "AssessmentChart", e );
			} catch ( BaseException ex ) {
				application.show( ex );
			} 		
		}	
		/***************************************performBudgetChart*************************************/
		
		
		
		/************************************************performCostCentreMatrix***********************************/
		public void performCostCentreMatrix(ActionEvent e,View view){
			Document document = view.getDocument();
			Application application = document.getApplication();
			try {
				// Pass-through like the handlers above: no field of the document is read before
				// doChart.
				doChart( "AssessmentChart", e );
			} catch ( BaseException ex ) {
				application.show( ex );
			} 					
			}
		/*******************************************performCostCentreMatrix********************************************/
		

	/********************************** performProjectFinishedChart **********************************************************/
	public void performProjectFinishedChart(ActionEvent e, View view){
			Document document = view.getDocument();
			Application application = document.getApplication();
			try {
				doChart( "AssessmentChart", e );
			} catch ( BaseException ex ) {
				application.show( ex );
			} 			
		}
	
	/********************************** performProjectUnfinishedChart **********************************************************/
		public void performProjectUnfinishedChart(ActionEvent e, View view){
			Document document = view.getDocument();
			Application application = document.getApplication();
			try {
				doChart( "AssessmentChart", e );
			} catch ( BaseException ex ) {
				application.show( ex );
			} 			
		}
		
	/********************************** performProjectInternalChart **********************************************************/
		public void performProjectInternalChart(ActionEvent e, View view){
				Document document = view.getDocument();
				Application application = document.getApplication();
				try {
					doChart( "AssessmentChart", e );
				} catch ( BaseException ex ) {
					application.show( ex );
				} 			
			}
	/**
	 * Invoice Charts(Overview,Detail,Amount)
	 * @param e
	 * @param view
	 * */
	public void aventisInvoiceChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();

		// DocumentType is read as a string that may be null; the test below checks for null before
		// calling equals.
		String type = document.stringValue( "DocumentType" );

		/** Im Collection muss mindestens ein Customer eingetragen sein */
		Collection coll = document.collectionValue( "Inputdata" );
		// Three ways to fail: no type, a type other than "Customer", or an empty Inputdata
		// collection. With short-circuit evaluation, coll.size() is only evaluated when the type
		// is "Customer". The collection's entries are counted but their link types are not
		// inspected.
		if ( (type == null) || !type.equals( "Customer" ) || coll.size()==0) {
			ViewDialog viewDialog = new ViewDialog( ( byte ) 1, application.getCaption( "Please select the Customers" ), ( String ) null );
			view.showDialog( viewDialog );

			return;
		}
		/** Startdatum darf nicht größer als Enddatum sein */
		DateTime start = null;
		if ( document.getValue( "Start" ) != null && !document.getValue( "Start" ).isNull() )
			start = document.dateTimeValue( "Start" );

		DateTime end = null;
		if ( document.getValue( "End" ) != null && !document.getValue( "End" ).isNull() )
			end = document.dateTimeValue( "End" );

		// Order is checked before presence, so a reversed range gets the order message; with one
		// date missing this test is skipped and the presence test below catches it.
		if ( start != null && end != null && start.compare( end ) > 0 ) {
			view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Input start and end date in wrong order" ), null ) );
			return;
		}

		/** wenn Datum Start oder End nicht gesetzt wurde meldung anzeigen */
		if ((start == null) || (end == null) ) {
			// Example: Start set and End empty passes the order test because end is null, then
			// stops here; only a Customer selection with both dates in order reaches doChart.
			view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Please enter the start and end date" ), null ) );
			return;
		}

		try {
			// All three checks have passed here: Customer type, a non-empty collection, and two
			// ordered dates.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	
	/**
	 * Vertrieb Rechnungsreport
	 * @param e
	 * @param view
	 */
	public void aventisRechnungsreport(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		try {
			// No checks, unlike aventisInvoiceChart; dates and selection go to doChart as the user
			// left them.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	/********************************* Start performPeriodCostChart *****************************************/
	public void performPeriodCostChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/***************************************End performPeriodCostChart **********************************/

	/******************************************performProjectBilledTimeChart**********************************/
	public void performProjectBilledTimeChart(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/**********************************************performProjectBilledTimeChart *****************************/
	
	/***********************************************performReport_BilledEfforts********************************/
	public void performReport_BilledEfforts(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/***********************************************performReport_BilledEfforts**********************************/
	
	/***********************************************performCost*******************************************/
	public void performCost(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/***********************************************performCost********************************************/
	
	/***********************************************  performFaktura  ********************************************/
	public void performFaktura(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/**********************************************end performFaktura ********************************************/
	
	/*********************************************performFakturaDetail **************************************/
	public void performFakturaDetail(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/*************************************performFakturaDetail **************************************************/
	
	/*****************************************performBilledTime***********************************************************/
	public void performBilledTime(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/*******************************************performBilledTime********************************************************/
	
	/*******************************************performProjectBilledTime***********************************************/
	public void performProjectBilledTime(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/*******************************************performProjectBilledTime*******************************************/

	/*******************************************performResult***********************************/
	public void performResult(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		/** Start & End Date müssen gesetzt sein */
		String strMsg = application.getCaption( "Chart", "Start and End must be set, or at least one Project must be selected" );
		Collection inputdata = document.collectionValue( "Inputdata" );
		boolean isThereAProject=false;
		/** Im Collection muss mindestens ein Project eingetragen sein */
		for ( int i = 0; i < inputdata.size(); i++ )
			if ( inputdata.get( i ).documentLinkValue().getType().equals( "Project" ) ) {
				// Same scan as in performResultChart: the first "Project" link sets the flag and
				// ends the loop.
				isThereAProject = true;
				break;
			}
		
		// Same rule as performResultChart: a Project alone suffices, otherwise both Start and End
		// must be non-empty.
		if ( (!isThereAProject) && (document.getValue( "End" ).isNull() || document.getValue( "Start" ).isNull() ) ) {
			ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
			view.showDialog( viewDialog );
			return;
			}
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
				
	}
	/*******************************************performResult *******************************************/

	/**************************************** performAccountPayment  ******************************************/
	public void performAccountPayment(ActionEvent e, View view){
		
		Document document = view.getDocument();
		Application application = document.getApplication();
		/** Startdatum darf nicht größer als Enddatum sein */
		DateTime start = null;
		if ( document.getValue( "Start" ) != null && !document.getValue( "Start" ).isNull() )
			start = document.dateTimeValue( "Start" );

		DateTime end = null;
		if ( document.getValue( "End" ) != null && !document.getValue( "End" ).isNull() )
			end = document.dateTimeValue( "End" );

		// Same order test as accountPaymentChart: missing dates are allowed, and only a Start
		// later than End is refused.
		if ( start != null && end != null && start.compare( end ) > 0 ) {
			view.showDialog( new ViewDialog( ( byte ) 1, application.getCaption( "Input start and end date in wrong order" ), null ) );
			return;
		}
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/*************************************** end performAccountPayment *************************************/
	
	/********************************************* performProjectDetail_Projectwise **************************/
	public void performProjectDetail_Projectwise(ActionEvent e, View view){
				
				Document document = view.getDocument();
				Application application = document.getApplication();
				try {
					// Projectwise pass-through: no selection or date check before doChart.
					doChart( "AssessmentChart", e );
				} catch ( BaseException ex ) {
					application.show( ex );
				} 			
	}
	/************************************************* performProjectDetail_Projectwise *****************************/
	
	/************************************************* performProjectDetail_Customerwise *******************************/
	public void performProjectDetail_Customerwise(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 		
	}
	/*****************************************performProjectDetail_Customerwise ************************************/
	
	/*********************************** performProjectFinished *****************************************************/
	public void performProjectFinished(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}
	/**************************************** performProjectFinished ***********************************/
	
	/*********************************************** performProjectUnfinished ***************************/
	public void performProjectUnfinished(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 			
	}	
	/****************************************** performProjectUnfinished  *******************************/
	
	/*********************************************** performProjectInternal  ***************************/
	public void performProjectInternal(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 				
	}
	/************************************************* performProjectInternal **********************************************/
	
public void performInvoicesOverview_Detail(ActionEvent e, View view){
		Document document = view.getDocument();
		Application application = document.getApplication();
		try {
			// No checks here; a BaseException from doChart is the only failure path, and it is
			// shown through the Application.
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 				
		
	}

/**
 * Forwards the request with no input checks; a BaseException from doChart is shown through the
 * Application.
 */
public void performTravelCosts(ActionEvent e, View view){
	Document document = view.getDocument();
	Application application = document.getApplication();
	try {
		doChart( "AssessmentChart", e );
	} catch ( BaseException ex ) {
		application.show( ex );
	} 				
	
}

/**
 * Runs the chart only when at least one "Employee" link is in Inputdata and both dates are set,
 * otherwise shows the captioned message. Example: an Employee selected but Start empty falls to
 * the dialog, as does a pair of set dates with no Employee.
 */
public void performEmployeeOccupation_Overview(ActionEvent e, View view){
	Document document = view.getDocument();
	Application application = document.getApplication();
	/** Start & End Date müssen gesetzt sein */
	String strMsg = application.getCaption( "Chart", "Start and End must be set, and one Employee must be selected" );
	Collection inputdata = document.collectionValue( "Inputdata" );
	boolean isEmployeeSelected=false;
	/** Im Collection muss mindestens ein Employee eingetragen sein */
	for ( int i = 0; i < inputdata.size(); i++ )
		if ( inputdata.get( i ).documentLinkValue().getType().equals( "Employee" ) ) {
			isEmployeeSelected = true;
			break;
		}
	// The test is written the other way round from the Project handlers: chart first, dialog in
	// the else branch. The negated date check here means both Start and End are non-empty.
	if ( (isEmployeeSelected) && !(document.getValue( "End" ).isNull() || document.getValue( "Start" ).isNull() ) ) {
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	else {
		// Reached when any part of the condition fails; the single message names both requirements
		// because the code does not tell the user which one failed.
		ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
		view.showDialog( viewDialog );	
	}
	
}	
/**
 * Same checks and flow as performEmployeeOccupation_Overview, including the requirement for an
 * Employee link and both dates.
 */
public void performEmployeeOccupation_Reduced(ActionEvent e, View view){
		Document document = view.getDocument();
	Application application = document.getApplication();
	/** Start & End Date müssen gesetzt sein */
	String strMsg = application.getCaption( "Chart", "Start and End must be set, and one Employee must be selected" );
	Collection inputdata = document.collectionValue( "Inputdata" );
	boolean isEmployeeSelected=false;
	/** Im Collection muss mindestens ein Employee eingetragen sein */
	for ( int i = 0; i < inputdata.size(); i++ )
		if ( inputdata.get( i ).documentLinkValue().getType().equals( "Employee" ) ) {
			// First matching entry sets the flag; later entries are not examined, so one Employee
			// among other link types is enough.
			isEmployeeSelected = true;
			break;
		}
	if ( (isEmployeeSelected) && !(document.getValue( "End" ).isNull() || document.getValue( "Start" ).isNull() ) ) {
		try {
			doChart( "AssessmentChart", e );
		} catch ( BaseException ex ) {
			application.show( ex );
		} 
	}
	else {
		ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
		view.showDialog( viewDialog );	
	}
}
/**
 * Requires both dates to be set, but does not compare their order or look at Inputdata.
 */
public void performInvoiceEmployeeAmountDistribution(ActionEvent e, View view){
	Document document = view.getDocument();
	Application application = document.getApplication();
	// isNull is called directly on the getValue result, without the null test used in
	// accountPaymentChart, so the document must define both fields.
	if (document.getValue( "Start" ).isNull() || document.getValue( "End" ).isNull() ) {
		// The caption is only looked up on this failing path, unlike the handlers that fetch it
		// before testing.
		String strMsg = application.getCaption( "Chart", "Start and End must be set" );
		ViewDialog viewDialog = new ViewDialog( ( byte ) 1, strMsg, ( String ) null );
		view.showDialog( viewDialog );
		return;
	}
	try {
		// Both dates are non-empty here; their order is left to doChart.
		doChart( "AssessmentChart", e );
	} catch ( BaseException ex ) {
		application.show( ex );
	} 				
	
}
}
