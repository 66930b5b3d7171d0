/*
 * Builds the day-by-day lines of a travel cost sheet for one employee over a date interval,
 * optionally limited to projects and to costs billed externally. calculate queries the employee's
 * travels, their drives, meals and receipts, then receipts and drives not reached through a
 * travel, and hands each item to an evaluate or add method. Every one of these gets its target
 * line from getDayLine, which keeps the shared dayMap of line lists keyed by day and decides
 * whether a line is reused or a new one is appended. Travels and drives are split at day
 * boundaries, so each day receives its own allowance, overnight bonus, hours and distance price.
 * At the end the lines are copied in day order into the result list read by get and size, so
 * calculate must run before those are used.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.employeeCharts.MonthlyTravelCostSettings;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.DailyAllowances;
import de.norvovex.project.Drive;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class really does the calculation of the results.
 */
public class MonthlyTravelCostSheetModelImpl implements MonthlyTravelCostSheetModel {

	/**
	 * Lines per day, keyed by the date that getDayLine derives with setMidnight(false); each value
	 * is a List of line documents in creation order. It stays null until calculate runs, so the
	 * public evaluate methods depend on a prior calculate call.
	 */
	private SortedMap dayMap;

	/**
	 * Interval bounds. calculate reads them through the getters, while fillDateInterval reads the
	 * fields directly.
	 */
	private DateTime startDate;
	private DateTime endDate;
	private Document employee;
	
	/**
	 * Optional project filter; null means travels, receipts and drives of every project are taken.
	 * calculate replaces it with the collection that includes sub-projects.
	 */
	private CollectionDocument projects;
	
	/**
	 * Taken from the employee in the constructor and used for templates, queries, document
	 * loading, logging and creating line documents.
	 */
	private Application application;
	
	/** The travel cost sheet documents. */
	private List resultDocuments;
	
	/**
	 * Document type of every sheet line created by getDayLine.
	 */
	private String chartDocumentType = "MonthlyTravelCostSheet";
	
	/**
	 * employee must not be null, because its application is read at once. projects may be null,
	 * which turns off the project filter. The result list starts empty, so size() is 0 until
	 * calculate has run.
	 */
	public MonthlyTravelCostSheetModelImpl ( 
			Document employee, CollectionDocument projects,
			DateTime startDate, DateTime endDate ) {
		
		this.employee = employee;
		this.projects = projects;
		this.startDate = startDate;
		this.endDate = endDate;
		
		this.application = employee.getApplication();
		
		resultDocuments = new ArrayList();
				
	}
	
	/**
	 * Returns the start date.
	 * @return The start date.
	 */
	public DateTime getStartDate() {
		return startDate;
	}

	/**
	 * Sets the start date.
	 * @param startDate The start date.
	 */
	public void setStartDate(DateTime startDate) {
		// Takes effect on the next calculate call; lines already calculated are not changed.
		this.startDate = startDate;
	}

	/**
	 * Returns the end date.
	 * @return The end date.
	 */
	public DateTime getEndDate() {
		
		// Works on a copy, so setMidnight here and the second that calculate subtracts from the
		// result leave the endDate field unchanged.
		DateTime end = new DateTime ( endDate );
		end.setMidnight ( true );
		
		return end;
		
	}

	/**
	 * Sets the end date.
	 * @param endDate The end date.
	 */
	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}

	/**
	 * Returns the related employee.
	 * @return The related employee.
	 */
	public Document getEmployee() {
		return employee;		
	}

	/**
	 * Sets the related employee.
	 * @param employee The related employee.
	 */
	public void setEmployee(Document employee) {
		this.employee = employee;
	}
	
	/**
	 * Returns the calculated document for a given index.
	 * @param resultIndex The index.
	 * @return The document.
	 */
	public Document get ( int resultIndex ) {
		// Valid indices run from 0 to size()-1 and follow ascending day order; an index out of
		// that range makes the list throw.
		return (Document)resultDocuments.get( resultIndex );
	}
	
	/**
	 * Return the number of documents/sheets.
	 * @return The number of documents.
	 */
	public int size() {
		// Counts the lines of the last calculate call.
		return resultDocuments.size();
	}
	
	/**
	 * Performs the calculation.
	 * @param external Whether only costs billed externally are evaluated.
	 */
	public void calculate( boolean external ) {
		
		// Settings are read once per call; their flags choose receipt dating, cutting to the
		// interval and whether every day of the interval is shown.
		MonthlyTravelCostSettings settings = 
			(MonthlyTravelCostSettings)application.getComponentOfType( 
					MonthlyTravelCostSettings.class );
		
		// The ReceiptDate choice only affects receipts queried outside the travel loop; receipts
		// of a travel are always dated by Date.
		boolean useReceiptDate = settings.getUseReceiptDate();

		DocumentTemplate driveTemplate = application.getTemplate("Drive" );
		DocumentTemplate receiptTemplate = application.getTemplate( "Receipt" );
		DocumentTemplate travelTemplate = application.getTemplate( "Travel" );
        // Without a ReceiptDate field in the Receipt template, both receipt queries and
        // evaluateReceipt fall back to the Date field.
        if ( !receiptTemplate.hasValue( "ReceiptDate" ) ) {
            useReceiptDate = false;
        }
        
        // cutTravelsToDateFrame clips travels, drives and the meals of travels, while
        // cutReceiptsToDateFrame only filters the receipts reached through a travel.
        boolean cutTravelsToDateFrame = settings.getCutTravelsToDateFrame();
        boolean cutReceiptsToDateFrame = settings.getCutReceiptsToDateFrame();
        boolean showAllDatesInInterval = settings.getShowAllDatesInInterval();
        
		// dayMap is rebuilt on each call and resultDocuments cleared, so lines from an earlier
		// calculation are not reused.
		dayMap = new TreeMap();
		resultDocuments.clear();
		
		// Pre-creates one line per day, so days without costs still appear. Later lines without a
		// travel reuse the first line of the day, and travel lines claim a line that has no Travel
		// value yet.
		if ( showAllDatesInInterval ) {
			fillDateInterval();
		} 
		
		Query query = new Query();
		query.setDocumentType( "Travel" );
		// Access control is turned off for this and all later queries, so results do not depend on
		// the caller's rights.
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", 
				new Value ( new DocumentLink ( employee ) ) ) );
		
		// Date related queries
		DateTime start = getStartDate();
		// getStartDate returns the field itself, so the copy keeps the added second away from
		// start and from the startDate field.
		DateTime startQuery = new DateTime ( start );
		startQuery.add( java.util.Calendar.SECOND, 1 );
		
		// end lies one second before the day-end value that getEndDate produces. This same value
		// bounds every later query, the meal and receipt filters and the clipping in
		// evaluateTravel and evaluateDrive.
		DateTime end = getEndDate();
		end.add( java.util.Calendar.SECOND, -1 );

		if ( start != null && end != null ) {
			// The three clauses match travels that span start, that span end, or that lie within
			// the interval. The first clause compares TimeEnd with startQuery, so a travel whose
			// TimeEnd equals start exactly is not matched by that clause.
			QueryExpression qes [] = new QueryExpression[ 3 ];
			qes[ 0 ] = Query.and(
					Query.exp( "TimeEnd", ">=", new Value ( startQuery ) ),
					Query.exp( "TimeBegin", "<=", new Value ( start ) ) );
			qes[ 1 ] = Query.and(
						Query.exp( "TimeEnd", ">=", new Value ( end ) ),
						Query.exp( "TimeBegin", "<=", new Value ( end ) ) );
			qes[ 2 ] = Query.and(
					Query.exp( "TimeEnd", "<=", new Value ( end ) ),
					Query.exp( "TimeBegin", ">=", new Value ( start ) ) );
			// Any one of the sub-expressions is enough for a travel to match, as with the project
			// and billing-type lists below.
			query.add( new QueryExpression ( false, qes ) );
			
		} else if ( start != null ) {
			// With only one bound known, the other side of the interval stays open.
			query.add( Query.exp( "TimeEnd", ">=", new Value ( startQuery ) ) );
		} else if ( end != null ) {
			query.add( Query.exp( "TimeBegin", "<=", new Value ( end ) ) );
		}
			
		int projectsSize = 0;
		if ( projects != null ) {
		
			// Add sub-projects if present
			Projectile projectile = 
				(Projectile)application.getComponentOfType( Projectile.class );
			
			// The expanded collection replaces the projects field. The three later queries of this
			// call, and any later call, therefore start from the set with sub-projects already
			// added.
			projects = projectile.addSubProjects( projects );
			
			projectsSize = projects.getDocumentCount();
			if ( projectsSize > 0 ) {
			
				// One Project equality clause per project, so a travel of any listed project
				// matches. An empty collection adds no project clause at all.
				QueryExpression exp [] = new QueryExpression[ projectsSize ];
				for ( int i = 0; i < projectsSize; i++ ) {
					exp[ i ] = Query.exp( "Project", "=", 
							new Value( projects.getDocument( i ).createDocumentLink() ) );
				}
				query.add( new QueryExpression ( false, exp ) );

			}
			
		}

		if ( external ) {
			
			// In external mode only travels with one of these three billing types are loaded;
			// travels with any other or no billing type are left out entirely.
			QueryExpression exp [] = new QueryExpression[ 3 ];
			exp[ 0 ] = Query.exp( "BillingType", "=", new Value( TravelUtils.BILLING_ACCORDING_EFFORT ) );
			exp[ 1 ] = Query.exp( "BillingType", "=", new Value( TravelUtils.BILLING_FLAT ) );
			exp[ 2 ] = Query.exp( "BillingType", "=", new Value( TravelUtils.BILLING_DAILY_FLAT ) );
			query.add( new QueryExpression ( false, exp ) );

		}
		
		CollectionDocument relevantTravels = application.performQuery( query );
		
		// Holds the Receipt values of receipts loaded through a travel. A value is recorded before
		// the date and billing checks, so a receipt skipped here is still kept out of the merge of
		// travel-linked receipts below.
		Set processedReceipts = new HashSet();
		
		for ( int travelIndex=0; travelIndex<relevantTravels.getDocumentCount(); travelIndex++ ) {
			
			Document travelDoc = relevantTravels.getDocument( travelIndex );
			
			// Runs for every travel, flat-billed ones included. For them getDailyAllowance books
			// the daily flat amount or zero instead of computed allowances.
			evaluateTravel( travelDoc, start, end, cutTravelsToDateFrame, external );

			boolean travelAbroad = false;
			
			// Determine whether the travel goes abroad
			try {
				// travelAbroad stays false when the travel has no FlatRate or loading fails. An
				// AccessException is dropped silently, and a DatastoreException is only logged.
				Document flatRate = travelDoc.followLink("FlatRate", false );
				if ( flatRate != null ) {

					travelAbroad = Travel.travelAbroad( flatRate );
					
				}
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.log( ex );
			}
			
			boolean flatTravelCost = false;
			
			// Only in external mode do BILLING_FLAT and BILLING_DAILY_FLAT travels skip their
			// drives, meals and receipts. In internal mode these are always evaluated.
			if ( external ) {
				
				if ( travelDoc.hasValue( "BillingType" ) && 
						!travelDoc.getValue( "BillingType" ).isNull() ) {

					// If "Pauschale" then do not calculate
					if ( travelDoc.stringValue( "BillingType" ).equals( TravelUtils.BILLING_FLAT ) ) {
						
						flatTravelCost = true;
						
					}
					
					if ( travelDoc.stringValue( "BillingType" ).equals( TravelUtils.BILLING_DAILY_FLAT ) ) {
						
						flatTravelCost = true;
						
					}
					
				}

			}

			if ( !flatTravelCost ) {
				
				// Drives reached here are evaluated with their travel, so their lines carry its
				// Travel link and share lines with it.
				ValueList drives = travelDoc.collectionValue( "Drives" );
				for ( int driveIndex=0; driveIndex<drives.size(); driveIndex++ ) {
					
					DocumentLink driveLink = drives.get( driveIndex ).documentLinkValue();
					
					evaluateDrive( travelDoc, driveLink, start, end, cutTravelsToDateFrame, external );
					
				}

			}
			
			if ( !flatTravelCost ) {
				
				// Meals dated outside start to end are skipped by continue only when
				// cutTravelsToDateFrame is set. Meals without a date or that fail to load still
				// reach evaluateMeal, which then adds nothing.
				ValueList meals = travelDoc.collectionValue( "Foods" );
				for ( int mealIndex=0; mealIndex<meals.size(); mealIndex++ ) {
					
					DocumentLink mealLink = meals.get( mealIndex ).documentLinkValue();
					
					Document mealDoc = null;
					// Access control is turned off on each link before loading, as for every
					// document load in this class except the FlatRate load in evaluateMeal.
					mealLink.setAccessControl( false );
					try {
						mealDoc = application.getDocument( mealLink );
					} catch (AccessException ex) {
					} catch (DataNotFoundException ex) {
						application.log( ex );
					}
					
					if ( mealDoc != null ) {
						
						if ( !mealDoc.getValue( "Date" ).isNull() ) {

							DateTime date = mealDoc.dateTimeValue( "Date" );
							
							if ( cutTravelsToDateFrame ) {
								// If only travel costs/receipts of the corresponding date should be shown.
								if ( date.compare( start ) < 0 ||
										end.compare( date ) < 0 ) continue;
							}

						}
						
					}
					
					// evaluateMeal loads the meal again from the link and does its own null and
					// date checks.
					evaluateMeal( mealLink, travelDoc, travelAbroad );
					
				}

				// Receipts of the travel follow the same pattern as meals, but the date cut
				// depends on cutReceiptsToDateFrame.
				ValueList receipts = travelDoc.collectionValue( "Receipts" );
				for ( int receiptIndex=0; receiptIndex<receipts.size(); receiptIndex++ ) {

					DocumentLink receiptLink = receipts.get( receiptIndex ).documentLinkValue();
					
					Document receiptDoc = null;
					receiptLink.setAccessControl( false );
					try {
						receiptDoc = application.getDocument( receiptLink );
					} catch (AccessException ex) {
					} catch (DataNotFoundException ex) {
						application.log( ex );
					}

					if ( receiptDoc != null ) {
						
						processedReceipts.add( receiptDoc.stringValue( "Receipt" ) );
						
						if ( !receiptDoc.getValue( "Date" ).isNull() ) {
							
							DateTime date = receiptDoc.dateTimeValue( "Date" );
							
							if ( cutReceiptsToDateFrame ) {
								// If only travel costs/receipts of the corresponding date should be shown.
								if ( date.compare( start ) < 0 ||
										end.compare( date ) < 0 ) continue;
							}

						}

					}
					
					// In external mode a receipt whose ToBeBilled is false is skipped. A receipt
					// without that field is kept.
					boolean skipReceipt = false;
					if ( external ) {
						
						// Only external bills
						if ( receiptDoc.hasValue( "ToBeBilled" ) &&
								receiptDoc.booleanValue( "ToBeBilled" ) == false ) {
							skipReceipt = true;
						}
						
					}
					
					if ( !skipReceipt ) {
						// Receipts of a travel always use the Date field here, and evaluateReceipt
						// then moves the date into the travel's begin-to-end range.
						evaluateReceipt( receiptLink, travelDoc, false );
					}
				}

			}
		}

		// process receipts, that are not part of a travel
		
		query = new Query();
		// The first receipt query compares Travel with the byte value 8. The second uses != on the
		// same value, so together the two split receipts by it.
		query.setDocumentType( "Receipt" );
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", 
				new Value ( new DocumentLink ( employee ) ) ) );
		query.add( Query.exp( "Travel", "=", new Value( (byte)8 ) ) );

		// Receipts are matched on one date field against start and end; useReceiptDate picks
		// ReceiptDate or Date. Unlike travels, there is no overlap test.
		if ( start != null ) {
			if ( useReceiptDate ) {
				query.add( Query.exp( "ReceiptDate", ">=", new Value( start ) ) );
			} else {
				query.add( Query.exp( "Date", ">=", new Value( start ) ) );
			}
		}
		
		if ( end != null ) {
			if ( useReceiptDate ) {
				query.add( Query.exp( "ReceiptDate", "<=", new Value( end ) ) );				
			} else {
				query.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}
		}
		
		if ( projects != null ) {
			
			projectsSize = projects.getDocumentCount();
			if ( projectsSize > 0 ) {
			
				QueryExpression exp [] = new QueryExpression[ projectsSize ];
				for ( int i = 0; i < projectsSize; i++ ) {
					exp[ i ] = Query.exp( "Project", "=", 
							new Value( projects.getDocument( i ).createDocumentLink() ) );
				}
				query.add( new QueryExpression ( false, exp ) );

			}

		}

		// The second query's results are appended to this collection before any receipt is
		// evaluated.
		CollectionDocument relevantReceipts = application.performQuery( query );
		
		// Process receipts, that belong to a travel 
		// Process travels in dates from ... to ..., but ignore date values from the dates
		// add this to the relevant receipts

		query = new Query();
		query.setDocumentType( "Receipt" );
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", 
				new Value ( new DocumentLink ( employee ) ) ) );
		// has travel
		query.add( Query.exp( "Travel", "!=", new Value( (byte)8 ) ) );
		
		// Applied only when the Travel template has BillingType. The expression joins
		// Receipt.Travel to Travel and keeps receipts of travels billed according to effort.
		if ( external && travelTemplate.hasValue( "BillingType" ) ) {

			// Only receipts of travels billed according to effort
			query.add( Query.exp( "Receipt.Travel", "->", "Travel" ) );
			query.add( Query.exp( "Travel.BillingType", "=", 
					new Value( TravelUtils.BILLING_ACCORDING_EFFORT ) ) );

		}

		if ( start != null ) {

			if ( useReceiptDate ) {
				query.add( Query.exp( "ReceiptDate", ">=", new Value( start ) ) );
				
			} else {
				query.add( Query.exp( "Date", ">=", new Value( start ) ) );
			}

		}

		if ( end != null ) {
			if ( useReceiptDate ) {
				query.add( Query.exp( "ReceiptDate", "<=", new Value( end ) ) );
			} else {
				query.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}
		}

		// The ToBeBilled condition is added only when the Receipt template has that field, so a
		// query is not built on a missing field.
		if ( external && receiptTemplate.hasValue( "ToBeBilled" ) ) {
			query.add( Query.exp( "ToBeBilled", "=", new Value ( true ) ) );
		}

		if ( projects != null ) {
			
			projectsSize = projects.getDocumentCount();
			if ( projectsSize > 0 ) {
			
				QueryExpression exp [] = new QueryExpression[ projectsSize ];
				for ( int i = 0; i < projectsSize; i++ ) {
					exp[ i ] = Query.exp( "Project", "=", 
							new Value( projects.getDocument( i ).createDocumentLink() ) );
				}
				query.add( new QueryExpression ( false, exp ) );

			}

		}

		// Receipts whose Receipt value is already in processedReceipts were handled, or skipped on
		// purpose, in the travel loop and are not added a second time.
		CollectionDocument addReceipts = application.performQuery( query );
		for ( int i=0; i<addReceipts.getDocumentCount(); i++ ) {
			Document addReceipt = addReceipts.getDocument( i );
			if ( !processedReceipts.contains( addReceipt.stringValue( "Receipt" ) ) ) {
				// Add to DocumentCollection only if not processed as part of the travel
				relevantReceipts.addDocument( addReceipt );
			}
		}
		
		// Every receipt here is evaluated without a travel document. evaluateReceipt therefore
		// gives each its own new line and dates it by the selected field.
		for ( int receiptIndex=0; receiptIndex<relevantReceipts.getDocumentCount(); receiptIndex++ ) {
			
			Document receiptDoc = relevantReceipts.getDocument( receiptIndex );

			evaluateReceipt( new DocumentLink ( receiptDoc ), null, useReceiptDate );

		}


		// Add drives that are not part of a travel
		
		query = new Query();

		// Same three-clause overlap as for travels, but the first clause compares DriveEnd with
		// start itself, so a drive ending exactly at start is included.
		if ( start != null && end != null ) {

			QueryExpression qes [] = new QueryExpression[ 3 ];
			qes[ 0 ] = Query.and(
					Query.exp( "DriveEnd", ">=", new Value ( start ) ),
					Query.exp( "DriveBegin", "<=", new Value ( start ) ) );
			qes[ 1 ] = Query.and(
						Query.exp( "DriveEnd", ">=", new Value ( end ) ),
						Query.exp( "DriveBegin", "<=", new Value ( end ) ) );
			qes[ 2 ] = Query.and(
					Query.exp( "DriveEnd", "<=", new Value ( end ) ),
					Query.exp( "DriveBegin", ">=", new Value ( start ) ) );
			
			query.add( new QueryExpression ( false, qes ) );
			
			
		} else if ( start != null ) {
			query.add( Query.exp( "DriveEnd", ">=", new Value( start ) ) );
		} else if ( end != null ) {
			query.add( Query.exp( "DriveBegin", "<=", new Value( end ) ) );
		}

		query.setDocumentType( "Drive" );
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "=", 
				new Value ( new DocumentLink ( employee ) ) ) );

		// Only drives whose Travel equals the byte value 8 are loaded, the same condition as the
		// first receipt query. Drives reached through a travel were evaluated in the travel loop.
		query.add( Query.exp( "Travel", "=", new Value( (byte)8 ) ) );
		
		// In external mode drives must be marked ToBeBilled, but only when the Drive template has
		// that field.
		if ( external && driveTemplate.hasValue( "ToBeBilled" ) ) {
			query.add( Query.exp( "ToBeBilled", "=", new Value ( true ) ) );
		}
		
		if ( projects != null ) {
			
			projectsSize = projects.getDocumentCount();
			if ( projectsSize > 0 ) {
			
				QueryExpression exp [] = new QueryExpression[ projectsSize ];
				for ( int i = 0; i < projectsSize; i++ ) {
					exp[ i ] = Query.exp( "Project", "=", 
							new Value( projects.getDocument( i ).createDocumentLink() ) );
				}
				query.add( new QueryExpression ( false, exp ) );

			}

		}
		
		CollectionDocument relevantDrives = application.performQuery( query );

		for ( int driveIndex=0; driveIndex<relevantDrives.getDocumentCount(); driveIndex++ ) {
			
			Document driveDoc = relevantDrives.getDocument( driveIndex );

			// With a null travel the lines for these drives carry no Travel link, and getDayLine
			// reuses the day's first line for them.
			evaluateDrive( null, new DocumentLink ( driveDoc ), start, end, cutTravelsToDateFrame, external );

		}
		
		// Add new documents to list
		
		Iterator iterator = dayMap.keySet().iterator();
		
		// The TreeMap yields the days in ascending key order, and each day's lines keep their
		// creation order. resultDocuments is therefore sorted by day, with lines of one day in the
		// order they were created.
		while ( iterator.hasNext() ) {

			DateTime date = (DateTime)iterator.next();
			
			List dayLines = (List)dayMap.get( date );
			
			for ( int i=0; i<dayLines.size(); i++ ) {

				Document dayLineDoc = (Document)dayLines.get( i );

				resultDocuments.add( dayLineDoc );
			
			}

		}

	}
	
	/**
	 * Creates one line per day from startDate to endDate, stepping one day at a time. The bounds
	 * come from the fields, not from getEndDate.
	 */
	private void fillDateInterval() {
		
		// The employee's "Filiale" value selects the branch calendar, which may be null.
		String branch = employee.stringValue( "Filiale" );
		
		Projectile projectile = 
			(Projectile)application.getComponentOfType( Projectile.class );
		
		Calendar calendar = projectile.getCalendar( branch );
		
		DateTime rangeDate = new DateTime ( startDate );
		
		while ( rangeDate.compare( endDate ) <= 0 ) { 
			
			if ( calendar != null ) {
				
				// When isWorkingDay returns 2 the line is created without a Date value. Any other
				// result, and every day when no calendar exists, gets a dated line.
				int day = calendar.isWorkingDay( rangeDate );
				
				if ( day != 2 ) {
					
					getDayLine( null, rangeDate, true, false );
					
				} else {
				
					// Line without a date
					getDayLine( null, rangeDate, false, false );
					
				}
				
			} else {
			
				getDayLine( null, rangeDate, true, false );
				
			}
			
			// rangeDate is changed in place each step. getDayLine copies it for the key, so keys
			// already stored are not affected.
			rangeDate.add( java.util.Calendar.DATE, 1 );
			
		}
		
	}

	/**
	 * Evaluates one travel.
	 * @param travelDoc The travel document.
	 * @param start Start date.
	 * @param end End date.
	 * @param cutTravelsToDateFrame Whether the travel is cut to the date frame.
	 * @param external Whether only costs billed externally are evaluated.
	 */
	public void evaluateTravel( Document travelDoc, 
			DateTime start, DateTime end,
			boolean cutTravelsToDateFrame,
			boolean external ) {
					
		// When FlatRate is missing or fails to load, flatRate stays null and the travel adds
		// nothing here: no day lines and no flat amount.
		Document flatRate = null;
		try {
			DocumentLink rateLink = travelDoc.documentLinkValue( "FlatRate" );
			rateLink.setAccessControl( false );
			flatRate = application.getDocument( rateLink );
		} catch (AccessException ex) {
		} catch (DataNotFoundException ex) {
			application.log( ex );
		}
		
		if ( flatRate != null ) {
			
			// It stays false throughout this method, so every addTravelData call below books
			// allowances and overnight bonuses.
			boolean ignoreAllowancesAndMeals = false;

			DateTime travelBegin = travelDoc.dateTimeValue( "TimeBegin" );
			DateTime travelEnd = travelDoc.dateTimeValue( "TimeEnd" );

			// If travels are cut to the date frame, change begin and end-dateTime
			if ( cutTravelsToDateFrame ) {
				
				// Clipping moves the begin up to start and the end down to the day end of end. The
				// allowance hours and the lines then cover only the part inside the interval.
				if ( travelBegin.compare( start ) < 0 ) {
					travelBegin = new DateTime ( start );
				}
				
				if ( end.compare( travelEnd ) < 0 ) {
					travelEnd = new DateTime ( end );
					travelEnd.setMidnight( true );
				}
				
			}

			// The same-day test compares DAY_OF_YEAR and the year, so the same day number in
			// different years still counts as different days.
			int dayBegin = travelBegin.get( java.util.Calendar.DAY_OF_YEAR );
			int dayEnd = travelEnd.get( java.util.Calendar.DAY_OF_YEAR );
			
			// NumberOvernightStay only counts when FlatRateOvernightStay is true; otherwise no day
			// of the travel gets an overnight bonus.
			int overnightStays = travelDoc.intValue( "NumberOvernightStay" );
			if ( travelDoc.booleanValue( "FlatRateOvernightStay" ) == false ) {
				overnightStays = 0;
			}
			
			// OvernightStayInternal is the bonus for each qualifying day, in external mode as
			// well.
			double overnightFlatAmount = flatRate.doubleValue( "OvernightStayInternal" );
			
			// When begin and end fall on the same calendar day, one line covers the whole
			// interval with at most one overnight bonus.
			if ( dayBegin == dayEnd
					&& travelBegin.get( java.util.Calendar.YEAR ) == travelEnd.get( java.util.Calendar.YEAR ) ) {
				
				// equal
				double overnightBonus = 0.0;
				if ( overnightStays > 0 ) {
					overnightBonus = overnightFlatAmount;
				}
				
				double allowance = 0.0;
				allowance = getDailyAllowance( travelBegin, travelEnd, flatRate, travelDoc, external );
				addTravelData( travelBegin, travelEnd, travelDoc, allowance, overnightBonus, ignoreAllowancesAndMeals );
						
			} else {
				
				// second day ...
				
				DateTime rangeDate = new DateTime ( travelBegin );
				
				DateTime travelEndMorning = new DateTime ( travelEnd );
				travelEndMorning.setMidnight( false );
				
				int dayIndex = 0;
				// rangeDate advances only through setMidnight(true), and the loop stops once it
				// reaches travelEndMorning, the start of the last day. dayIndex counts the days
				// booked so far.
				while ( rangeDate.compare( travelEndMorning ) < 0 ) {

					DateTime rangeDateNight = new DateTime ( rangeDate );
					rangeDateNight.setMidnight( true );
					
					double allowance = 0.0;
					allowance = getDailyAllowance( rangeDate, rangeDateNight, flatRate, travelDoc, external );
					
					double overnightBonus = 0.0;
					// Example: with NumberOvernightStay 2 on a three-day travel, the days with
					// dayIndex 0 and 1 get overnightFlatAmount, and the last day, dayIndex 2, gets
					// none.
					if ( overnightStays > dayIndex ) {
						overnightBonus = overnightFlatAmount;
					}
					
					addTravelData( rangeDate, rangeDateNight, travelDoc, allowance, overnightBonus, ignoreAllowancesAndMeals );
					
					rangeDate.setMidnight( true );
	
					dayIndex++;
				}
				
				// last day
				
				double allowance = 0.0;
				// The last day runs from its start to the travel end. If the travel ends exactly
				// at that start, addTravelData skips the empty interval.
				allowance = getDailyAllowance( travelEndMorning, travelEnd, flatRate, travelDoc, external );
				
				double overnightBonus = 0.0;
				if ( overnightStays > dayIndex ) {
					overnightBonus = overnightFlatAmount;
				}
				
				addTravelData( travelEndMorning, travelEnd, travelDoc, allowance, overnightBonus, ignoreAllowancesAndMeals );
				
			}

			// BillingFlatAmount is booked once, on the line of the possibly clipped travel begin.
			// In external mode it is added only for BILLING_FLAT; internally it is always added.
			if ( travelDoc.hasValue( "BillingFlatAmount" ) ) {
				
				Document lineDoc = getDayLine( travelDoc.createDocumentLink(), travelBegin, true, false );

				if ( external ) {
				
					if ( !travelDoc.getValue( "BillingType" ).isNull() && 
							travelDoc.stringValue( "BillingType" ).equals( TravelUtils.BILLING_FLAT ) ) {

						lineDoc.setValue( "TravelFlatAmount", 
								lineDoc.doubleValue( "TravelFlatAmount" ) +
								travelDoc.doubleValue( "BillingFlatAmount" ) );

					}
					
				} else {

					// internal version
					lineDoc.setValue( "TravelFlatAmount", 
							lineDoc.doubleValue( "TravelFlatAmount" ) +
							travelDoc.doubleValue( "BillingFlatAmount" ) );
					
				}
									
			}
			
		}
		
	}	
	
	/**
	 * Adds one drive.
	 * @param travelDoc The travel document.
	 * @param driveLink The drive link.
	 * @param start Start date
	 * @param end End date
	 * @param cutTravelsToDateFrame Whether the drive is cut to the date frame.
	 * @param external Whether the external distance rate is used.
	 */
	public void evaluateDrive( Document travelDoc, 
			DocumentLink driveLink,
			DateTime start, 
			DateTime end,
			boolean cutTravelsToDateFrame,
			boolean external
			) {

		// A drive that cannot be loaded adds nothing; an AccessException is ignored and a missing
		// document is logged.
		Document driveDoc = null;
		
		driveLink.setAccessControl( false );
		try {
			
			driveDoc = application.getDocument( driveLink );
			
		} catch (AccessException ex) {
		} catch (DataNotFoundException ex) {
			application.log( ex );
		}
		
		if ( driveDoc != null ) {
			
			DateTime driveBegin = driveDoc.dateTimeValue( "DriveBegin" );
			DateTime driveEnd = driveDoc.dateTimeValue( "DriveEnd" );
		
			// If drives are cut to the date frame, change begin and end-dateTime
			if ( cutTravelsToDateFrame ) {
				
				// Clipping works as in evaluateTravel: the begin is raised to start, and the end
				// is lowered to the day end of end.
				if ( driveBegin.compare( start ) < 0 ) {
					driveBegin = new DateTime ( start );
				}
				
				if ( end.compare( driveEnd ) < 0 ) {
					driveEnd = new DateTime ( end );
					driveEnd.setMidnight( true );
				}
				
			}

		    // The same-day decision compares the DAY_OF_MONTH values of begin and end.
		    int dayBegin = driveBegin.get( java.util.Calendar.DAY_OF_MONTH );
		    int dayEnd = driveEnd.get( java.util.Calendar.DAY_OF_MONTH );

			if ( dayBegin == dayEnd ) {
				
				// equal - add distance
				addDriveData( driveBegin, travelDoc, driveDoc, true, external );
				
			} else {
				
				// second day ...
				
				DateTime rangeDate = new DateTime ( driveBegin );
				
				DateTime driveEndMorning = new DateTime ( driveEnd );
				driveEndMorning.setMidnight( false );

				int loopIndex = 0;
				// Each day before the last gets a line. Only the first iteration, loopIndex 0,
				// books the distance, so a drive over several days is priced once.
				while ( rangeDate.compare( driveEndMorning ) < 0 ) {

					DateTime rangeDateNight = new DateTime ( rangeDate );
					rangeDateNight.setMidnight( true );
					
					// on the first day - add distance
					addDriveData( rangeDate, travelDoc, driveDoc, loopIndex == 0, external );
					
					rangeDate.setMidnight( true );
					
					loopIndex++;
				}
				
				// last day
				if ( !cutTravelsToDateFrame || ( driveEndMorning.compare( end ) <= 0 ) )
					addDriveData( driveEndMorning, travelDoc, driveDoc, false, external );

			}
			
		}
		
	}
	
	/**
	 * Adds one meal.
	 * @param mealLink The meal link.
	 * @param travelDoc The travel document
	 * @param travelAbroad Whether the travel goes abroad.
	 */
	public void evaluateMeal ( DocumentLink mealLink, Document travelDoc, boolean travelAbroad ) {
		
		// A meal that cannot be loaded, or that has no Date, changes no line.
		Document mealDoc = null;
		
		mealLink.setAccessControl( false );
		try {
			
			mealDoc = application.getDocument( mealLink );

		} catch (AccessException ex) {
		} catch (DataNotFoundException ex) {
			application.log( ex );
		}
		
		if ( mealDoc != null ) {

			if ( !mealDoc.getValue( "Date" ).isNull() ) {
				
				DateTime mealDate = mealDoc.dateTimeValue( "Date" );
		
				// The meal date is moved into the travel's TimeBegin to TimeEnd range, which needs
				// a non-null travelDoc. Example: a meal dated before TimeBegin is booked on the
				// line of TimeBegin.
				mealDate = getMatchingDate( travelDoc, mealDate );
		
				DocumentLink link = null;
				if ( travelDoc != null ) {
					link = travelDoc.createDocumentLink();
				}
				
				Document lineDoc = getDayLine( link, mealDate, true, false );
					
				// FoodCost values other than Breakfast, Lunch and Dinner set no flag, but their
				// amount is still subtracted for domestic travels.
				String mealType = mealDoc.stringValue( "FoodCost" );
				
				if ( mealType.equals("Breakfast") ) {
					lineDoc.setValue( "Breakfast", true );
	
				} else if ( mealType.equals("Lunch") ) {
					lineDoc.setValue( "Lunch", true );
					
				} else if ( mealType.equals("Dinner") ) {
					lineDoc.setValue( "Dinner", true );
					
				}

				// The limits apply only when the FlatRate has both limit fields filled. Errors
				// while loading it go to handleException and leave the limits off.
				boolean limitMealCost = false;
				double limitMealsBilleable = 0.0; 
				double limitMealsNotBilleable = 0.0;
				if ( travelDoc.getValue( "FlatRate" ).documentLinkValue() != null ) {
					try {
						Document flatRate = application.getDocument( travelDoc.getValue( "FlatRate" ).documentLinkValue() );
						if ( flatRate.hasValue( "LimitMealCostBilleable" ) &&
							flatRate.hasValue( "LimitMealCostNotBilleable" ) && 							
							!flatRate.getValue( "LimitMealCostBilleable" ).isNull() && 
							!flatRate.getValue( "LimitMealCostNotBilleable" ).isNull() ) {
							limitMealCost = true;
							limitMealsBilleable = flatRate.doubleValue( "LimitMealCostBilleable" );
							limitMealsNotBilleable = flatRate.doubleValue( "LimitMealCostNotBilleable" );
						}
					} catch (DatastoreException ex) {
						application.handleException( ex );
					} catch (AccessException ex) {
						application.handleException( ex );
					} 
				}
				
				// if travel does not take place abroad
				if ( !travelAbroad ) {
					
					// Subtract Meal-Expenses
					lineDoc.setValue( "MealExpenses", lineDoc.doubleValue( "MealExpenses" ) - mealDoc.doubleValue( "Amount" ) );
					String travelType = "";
					if ( travelDoc.getValue( "TravelType" ).isNull() == false ) {
						travelType = travelDoc.stringValue( "TravelType" );
						if ( travelType.equals("Typ 1") ) {
							lineDoc.setValue( "ExpensesType1", lineDoc.doubleValue( "ExpensesType1" ) - mealDoc.doubleValue( "Amount" ) );
						} else if ( travelType.equals("Typ 2") ) {
							lineDoc.setValue( "ExpensesType2", lineDoc.doubleValue( "ExpensesType2" ) - mealDoc.doubleValue( "Amount" ) );
						}
					}
					
				}

				double mealSum = lineDoc.doubleValue( "MealExpenses" );
				// When both limits are set, the negated sum is capped by the limit for the billing
				// type and stored with its sign again, so a further meal of the line subtracts from
				// it. Example: MealExpenses -12.0 with a limit of 10.0 is stored as -10.0.
				if ( limitMealCost ) {
					
					mealSum = 0.0 - mealSum;
					
					// A missing BillingType counts as effort billing. BILLING_NONE uses the
					// not-billable limit and every other type the billable one. A positive
					// MealExpenses, for example 6.0, becomes -6.0 here, is never above a limit and
					// is stored unchanged as 6.0.
					String billingType = TravelUtils.BILLING_ACCORDING_EFFORT;
					if ( !travelDoc.getValue( "BillingType" ).isNull() ) {
						billingType = travelDoc.stringValue( "BillingType" );
					}
					
					if ( billingType.equals( TravelUtils.BILLING_NONE ) ) {
						if ( mealSum > limitMealsNotBilleable ) {
							mealSum = limitMealsNotBilleable;
						}		
					} else {
						if ( mealSum > limitMealsBilleable ) {
							mealSum = limitMealsBilleable;
						}		
					}
					lineDoc.setValue( "MealExpenses", 0.0 - mealSum );
					
				}

			}
			
		}
		
	}

	/**
	 * Adds one receipt.
	 * @param receiptLink The receipt link.
	 * @param travelDoc The travel document.
	 * @param useReceiptDate Whether the receipt date is used instead of the date.
	 */
	public void evaluateReceipt ( DocumentLink receiptLink, Document travelDoc, boolean useReceiptDate ) {
		
		// The settings are read again for each receipt; only the travel-begin dating flag is used.
		MonthlyTravelCostSettings settings = 
			(MonthlyTravelCostSettings)application.getComponentOfType( 
					MonthlyTravelCostSettings.class );

		Document receiptDoc = null;
		
		receiptLink.setAccessControl( false );
		try {
			
			receiptDoc = application.getDocument( receiptLink );

		} catch (AccessException ex) {
		} catch (DataNotFoundException ex) {
			application.log( ex );
		}
		
		// ReceiptDate is used only when the caller passes true, which calculate does only for
		// receipts evaluated without a travel.
		String dateField = "Date";
		if ( useReceiptDate ) dateField = "ReceiptDate";
		
		if ( receiptDoc != null ) {
			
			if ( !receiptDoc.getValue( dateField ).isNull() ) {

				DateTime receiptDate = receiptDoc.dateTimeValue( dateField );
				
				// Adjust receiptDate to travel date, if travel exists
				boolean forceNewLine = false;
				// With a travel, the date becomes the travel's TimeBegin or is moved into its
				// range, and the line is shared with that travel's lines. Without a travel,
				// forceNewLine gives every receipt a line of its own.
				if ( travelDoc != null ) {
					
					if ( settings.getDateReceiptLikeTravelBegin() == true ) {
						
						receiptDate = travelDoc.dateValue( "TimeBegin" );
						
					} else {
						
						receiptDate = getMatchingDate( travelDoc, receiptDate );

					}
					
				} else {
					forceNewLine = true;
				}
				
				DocumentLink link = null;
				if ( travelDoc != null ) {
					link = travelDoc.createDocumentLink();
				}
				
				Document lineDoc = getDayLine( link, receiptDate, true, forceNewLine );
		
				lineDoc.setValue( "Employee", receiptDoc.getValue( "Employee" ) );
				
				// Search project in receipt
				Document projectDoc = null;
				
				// The project is loaded for every receipt. Its data is copied below only for
				// receipts without a travel, but TopProject is set in every case.
				if ( !receiptDoc.getValue( "Project" ).isNull() ) {
					
					try {
						DocumentLink projectLink = receiptDoc.documentLinkValue( "Project" );
						projectLink.setAccessControl( false );
						projectDoc = application.getDocument( projectLink );
					} catch (AccessException ex) {
					} catch (DataNotFoundException ex) {
						application.log( ex );
					}			
					
				} 
				
				// Standalone receipts fill ProjectNumber and CostCenter only when the line lacks
				// them. CanBeBilled comes from ToBeBilled when that field exists; otherwise it is
				// set to true only for External projects.
				if ( travelDoc == null ) {
					
					// if there is no travel, then take project properties from receipt
					if ( projectDoc != null ) {
						
						String projectNumber = projectDoc.stringValue( "Project" );
						if ( projectDoc.getValue( "Number" ).isNull() == false ) {
							projectNumber = projectDoc.stringValue( "Number" );
						}
						if ( lineDoc.getValue( "ProjectNumber" ).isNull() ) {
							lineDoc.setValue( "ProjectNumber", new Value ( projectNumber ) );
						}
						if ( lineDoc.getValue( "CostCenter" ).isNull() ) {
							if ( !projectDoc.getValue( "CostCenter" ).isNull() ) {
								lineDoc.setValue( "CostCenter", projectDoc.getValue( "CostCenter" ) );
							}
						}
					
					} 

					if ( receiptDoc.hasValue( "ToBeBilled" ) ) {
						lineDoc.setValue( "CanBeBilled", receiptDoc.getValue( "ToBeBilled" ) );
					} else {
						if ( projectDoc != null && projectDoc.booleanValue( "External" ) ) {
							lineDoc.setValue( "CanBeBilled", true );
						}
					}
				}
				
				if ( projectDoc != null ) {
					lineDoc.setValue( "Project", projectDoc.getValue( "TopProject" ) );
				}
			
				String costKey = "";
				// A receipt without Cost adds no amount, name or number, but its line has already
				// been created, with Employee set.
				if ( !receiptDoc.getValue( "Cost" ).isNull() ) {

					DocumentLink costLink = receiptDoc.documentLinkValue( "Cost" );
					// The first key of the Cost link chooses the bucket: "Fahrtkosten" goes to
					// TicketCosts, "Reisekosten" to AccommodationExpenses, and every other key to
					// ReceiptCosts.
					costKey = costLink.getKey( 0 );

					if ( costKey.equals( "Fahrtkosten" ) ) {
						lineDoc.setValue( "TicketCosts", lineDoc.doubleValue( "TicketCosts" ) + 
								receiptDoc.doubleValue( "AmountTotal" ) );

					} else if ( costKey.equals( "Reisekosten" ) ) {
						lineDoc.setValue( "AccommodationExpenses", lineDoc.doubleValue( "AccommodationExpenses" ) + 
								receiptDoc.doubleValue( "AmountTotal" ) );
						
					} else {
						lineDoc.setValue( "ReceiptCosts", lineDoc.doubleValue( "ReceiptCosts" ) + 
								receiptDoc.doubleValue( "AmountTotal" ) );
					}
					
					// Several receipts on one line are joined: names with ", " and numbers with
					// "+". Example: receipts with numbers A and then B give "A+B". Description2 is
					// used only when Description is null.
					String receiptNames = "";
					if ( !lineDoc.getValue( "ReceiptName" ).isNull() ) {
						receiptNames = lineDoc.stringValue( "ReceiptName" );
					}

					String receiptDescription = "";
					if ( !receiptDoc.getValue( "Description" ).isNull() ) {
						receiptDescription = receiptDoc.stringValue( "Description" );
						
					} else if ( receiptDoc.hasValue( "Description2" ) &&
							!receiptDoc.getValue( "Description2" ).isNull() ) {
						receiptDescription = receiptDoc.stringValue( "Description2" );
					}
					
					if ( receiptNames.equals( "" ) ) {
						lineDoc.setValue( "ReceiptName", receiptDescription );

					} else {
						lineDoc.setValue( "ReceiptName", receiptNames + ", " + receiptDescription );
					}
				
					String receiptNumbers = "";
					if ( !lineDoc.getValue( "ReceiptNumbers" ).isNull() ) {
						receiptNumbers = lineDoc.stringValue( "ReceiptNumbers" );
					}
	
					if ( receiptNumbers.equals("") ) {
						lineDoc.setValue( "ReceiptNumbers", receiptDoc.stringValue( "Receipt" ) );
					} else {
						lineDoc.setValue( "ReceiptNumbers", receiptNumbers + "+" + receiptDoc.stringValue("Receipt") );
					}

				} 
				
			}
			
		}
		
		
	}

	/**
	 * Returns the allowance for one day slice. In external mode, BILLING_DAILY_FLAT gives
	 * DailyFlatAmount for every slice whatever its length, and BILLING_FLAT gives 0. Everything
	 * else is computed by DailyAllowances.
	 */
	private double getDailyAllowance(DateTime date1, DateTime date2, Document flatRate, Document travelDoc, boolean external) {
		
		double relevantAllowance = 0.0;

		// Floating-point division keeps the minutes
		double hours = (date2.getTime().getTime() - date1.getTime().getTime()) / 3600000.0; 

		boolean calculateDailyAllowance = true;
		
		if ( external ) {
			
			// if flat rate per day (Tagespauschale)
			if ( travelDoc.hasValue( "BillingType" ) && 
					travelDoc.hasValue( "DailyFlatAmount" ) &&
					!travelDoc.getValue( "BillingType" ).isNull() &&
					travelDoc.stringValue( "BillingType" ).equals( TravelUtils.BILLING_DAILY_FLAT ) ) {

				relevantAllowance = travelDoc.doubleValue( "DailyFlatAmount" );
				calculateDailyAllowance = false;
							
			}

			// if flat rate ("Pauschale")
			if ( travelDoc.hasValue( "BillingType" ) && 
					!travelDoc.getValue( "BillingType" ).isNull() &&
					travelDoc.stringValue( "BillingType" ).equals( TravelUtils.BILLING_FLAT ) ) {

				relevantAllowance = 0.0;
				calculateDailyAllowance = false;
							
			}

		}
		
		if ( calculateDailyAllowance ) {

			// DailyAllowances receives the start of the slice's day and the hours converted
			// through Value.intValue.
			DateTime beginNight = new DateTime ( date1 );
			beginNight.setMidnight( false );
			
			DailyAllowances das = 
				new DailyAllowances( travelDoc, flatRate, new Value( hours ).intValue(), beginNight );

			relevantAllowance = das.getRelevantAllowance();
			
		}

		return relevantAllowance;
		
	}
	
	/**
	 * Books one day slice of a travel onto its day line. Project data, hours and flags are set,
	 * and allowance and bonus are added to the running totals.
	 */
	private void addTravelData ( DateTime date, DateTime date2, Document travelDoc, double allowance, double overnightBonus, boolean ignoreAllowancesAndMeals ) {
		
		// Skip empty intervals
		if ( date.compare( date2 ) == 0 ) 
			return;
		
		DocumentLink link = null;
		if ( travelDoc != null ) {
			link = travelDoc.createDocumentLink();
		}

		Document lineDoc = getDayLine( link, date, true, false ); 
			
		// The Travel link is set even when getDayLine returned a line that already had it.
		lineDoc.setValue( "Travel", new Value ( travelDoc.createDocumentLink() ) );
				
		lineDoc.setValue( "Employee", travelDoc.getValue( "Employee" ) ); 

		// Set project, employee etc.
		
		Document projectDoc = null;
		
		// Project fields from the travel are always written here. Drives and standalone receipts,
		// by contrast, only fill fields that are empty.
		if ( !travelDoc.getValue( "Project" ).isNull() ) {
				
			try {
				DocumentLink projectLink = travelDoc.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				projectDoc = application.getDocument( projectLink );
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				application.log( ex );
			}			
			
		} 

		if ( projectDoc != null ) {
			
			String projectNumber = projectDoc.stringValue( "Project" );
			if ( projectDoc.getValue( "Number" ).isNull() == false ) {
				projectNumber = projectDoc.stringValue( "Number" );
			}
			
			lineDoc.setValue( "ProjectNumber", new Value ( projectNumber ) );
			
			if ( !projectDoc.getValue( "CostCenter" ).isNull() ) {
				lineDoc.setValue( "CostCenter", projectDoc.getValue( "CostCenter" ) );
			} 
			if ( !projectDoc.getValue( "Customer" ).isNull() ) {
				lineDoc.setValue( "Customer", projectDoc.getValue( "Customer" ) );
			}
			
			lineDoc.setValue( "Project", projectDoc.getValue( "TopProject" ) );
			
		} 
		
		// CanBeBilled follows the travel's ToBeBilled when the field exists; otherwise it is true
		// only for External projects and is left unset otherwise.
		if ( travelDoc.hasValue( "ToBeBilled" ) ) {
			lineDoc.setValue( "CanBeBilled", travelDoc.getValue( "ToBeBilled" ) );
		} else {
			if ( projectDoc != null && projectDoc.booleanValue( "External" ) ) {
				lineDoc.setValue( "CanBeBilled", true );
			}
		}

		lineDoc.setValue( "StartHour", formatHours( date ) );
		lineDoc.setValue( "EndHour", formatHours( date2 ) );

		// DayHours is overwritten, not added, so a reused line shows the hours of the last slice
		// booked on it.
		double hours = (date2.getTime().getTime() - date.getTime().getTime()) / 3600000.0;
		lineDoc.setValue( "DayHours", hours );

		if ( !ignoreAllowancesAndMeals ) {
	
			// The allowance is added to DailyAllowances and MealExpenses, which meals later
			// reduce. It is also added to the type buckets for "Typ 1" and "Typ 2"; other travel
			// types update only the general totals.
			lineDoc.setValue( "DailyAllowances", lineDoc.doubleValue( "DailyAllowances" ) + allowance );
			if ( StringUtils.equal( travelDoc.stringValue("TravelType"), "Typ 1", true, true, false ) ) {
				lineDoc.setValue( "DailyAllowancesType1", lineDoc.doubleValue( "DailyAllowancesType1" ) + allowance );
			} else if ( StringUtils.equal( travelDoc.stringValue("TravelType"), "Typ 2", true, true, false ) ) {
				lineDoc.setValue( "DailyAllowancesType2", lineDoc.doubleValue( "DailyAllowancesType2" ) + allowance );
			}
			lineDoc.setValue( "MealExpenses", lineDoc.doubleValue( "MealExpenses" ) + allowance );
	
			// Only a positive bonus raises AccommodationExpenses and sets OvernightAllowance, so
			// days without a bonus leave that flag as it was.
			if ( overnightBonus > 0.0 ) {
				lineDoc.setValue( "AccommodationExpenses", lineDoc.doubleValue( "AccommodationExpenses" ) + overnightBonus );
				lineDoc.setValue( "OvernightAllowance", true );
			}

			String travelType = "";
			if ( travelDoc.getValue( "TravelType" ).isNull() == false ) {
				travelType = travelDoc.stringValue( "TravelType" );
				if ( travelType.equals("Typ 1") ) {
					lineDoc.setValue( "ExpensesType1", lineDoc.doubleValue( "ExpensesType1" ) + allowance );
				} else if ( travelType.equals("Typ 2") ) {
					lineDoc.setValue( "ExpensesType2", lineDoc.doubleValue( "ExpensesType2" ) + allowance );
				}
			}
			
		}
		
		// Destination is used only when EndLocation is empty. addDriveData writes Route whenever a
		// drive has one.
		if ( lineDoc.getValue( "EndLocation" ).isNull() ) {
			lineDoc.setValue( "EndLocation", travelDoc.getValue( "Destination" ) );
		}
		
		// "Abroad"
		Document flatRateDoc = null;
		// The FlatRate is loaded again to copy CountryCode into Abroad, and only when the FlatRate
		// has that field.
		if ( !travelDoc.getValue( "FlatRate" ).isNull() ) {
			try {
				DocumentLink flLink = travelDoc.documentLinkValue( "FlatRate" );
				flLink.setAccessControl( false );
				flatRateDoc = application.getDocument( flLink );
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				application.log( ex );
			}
		} 
		if ( flatRateDoc != null && flatRateDoc.hasValue( "CountryCode" ) ) {
			lineDoc.setValue( "Abroad", flatRateDoc.getValue( "CountryCode" ) );
		}
		
		if ( travelDoc.hasValue( "TravelType" ) ) {

			lineDoc.setValue( "TravelTypeShort", travelDoc.getValue( "TravelType" ) );

		}	

	}
	
	/**
	 * Books one day of a drive. When setDistance is true the distance is priced; project data is
	 * filled only when the line has none.
	 */
	private void addDriveData ( DateTime date, Document travelDoc, Document driveDoc, boolean setDistance, boolean external ) {
		
		DocumentLink link = null;
		if ( travelDoc != null ) {
			link = travelDoc.createDocumentLink();
		}

		Document lineDoc = getDayLine( link, date, true, false ); 

		lineDoc.setValue( "Employee", driveDoc.getValue( "Employee" ) ); 
		
		// If the line already has a Distance, a second drive on the same day gets a forced new
		// line instead of overwriting it. The first line still receives the Employee set just
		// above.
		if ( !lineDoc.getValue( "Distance" ).isNull() ) {
			// if a drive is set for the day already, then create a new line 
			lineDoc = getDayLine( link, date, true, true );
		}
		
		// Set end location of the non-overnight travel
		if ( !driveDoc.getValue( "Route" ).isNull() ) {
			// Lines day could be changed because of midnight splitting the travel.
			lineDoc.setValue( "EndLocation", driveDoc.getValue( "Route" ) ); 
		}

		// Drive distance only in first day line or splitting the first travel day. 
		if ( setDistance ) {

			Projectile projectile = 
				(Projectile)application.getComponentOfType( Projectile.class );
			
			Document config = projectile.getConfig();
			// The configured flat rates are the defaults, and the vehicle's Price and
			// PriceExternal replace them when filled. Example: Distance 120 at an internal rate of
			// 0.30 gives 36.0, plus the passenger expenses.
			double rateInt = config.doubleValue( "DistanceFlatRateInternal" );
			double rateExt = config.doubleValue( "DistanceFlatRate" );
			
			Drive driveUtil = new Drive( driveDoc );
			
			Document vehicleDoc = driveUtil.getVehicle();
			
			if ( vehicleDoc != null ) {
				
				double rateIntVehicle = 0.0;
				double rateExtVehicle = 0.0;
				
				if ( !vehicleDoc.getValue( "Price" ).isNull() ) {
					rateIntVehicle = vehicleDoc.doubleValue( "Price" );
					rateInt = rateIntVehicle;
				} 
		
				if ( !vehicleDoc.getValue( "PriceExternal" ).isNull() ) {
					rateExtVehicle = vehicleDoc.doubleValue( "PriceExternal" );
					rateExt = rateExtVehicle;		
				}
				
			}
			
			// Distance and DistancePrice are set, not added; the forced new line above keeps two
			// drives from sharing these fields.
			lineDoc.setValue( "Distance", driveDoc.getValue( "Distance" ) );
			double distancePrice = driveDoc.doubleValue( "Distance" ) * rateInt;

			if ( external ) {
				distancePrice = driveDoc.doubleValue( "Distance" ) * rateExt;
				
			} 
			
			// Include passenger expenses
			distancePrice += Drive.getPassengerExpenses( driveDoc );
			
			lineDoc.setValue( "DistancePrice", distancePrice );
			
		}
		
		// Project data comes from the drive only when the line has no ProjectNumber yet, so values
		// already set by a travel are kept. Customer and Project are overwritten inside this
		// branch.
		if ( lineDoc.getValue( "ProjectNumber" ).isNull() ) {
			
			// Search project in drive
			Document projectDoc = null;
			
			if ( !driveDoc.getValue( "Project" ).isNull() ) {
					
				try {
					DocumentLink projectLink = driveDoc.documentLinkValue( "Project" );
					projectLink.setAccessControl( false );
					projectDoc = application.getDocument( projectLink );
				} catch (AccessException ex) {
				} catch (DataNotFoundException ex) {
					application.log( ex );
				}			
				
			} 

			if ( projectDoc != null ) {
				
				String projectNumber = projectDoc.stringValue( "Project" );
				if ( projectDoc.getValue( "Number" ).isNull() == false ) {
					projectNumber = projectDoc.stringValue( "Number" );
				}

				if ( lineDoc.getValue( "ProjectNumber" ).isNull() ) {
					lineDoc.setValue( "ProjectNumber", new Value ( projectNumber ) );
				}

				if ( lineDoc.getValue( "CostCenter" ).isNull() ) {
					if ( !projectDoc.getValue( "CostCenter" ).isNull() ) {
						lineDoc.setValue( "CostCenter", projectDoc.getValue( "CostCenter" ) );
					} 
				} 

				if ( !projectDoc.getValue( "Customer" ).isNull() ) {
					lineDoc.setValue( "Customer", projectDoc.getValue( "Customer" ) );
				}
				lineDoc.setValue( "Project", projectDoc.getValue( "TopProject" ) );
					
			}
		}
		
	}
	
	/**
	 * Returns the line a caller should write to for the given day, creating and registering a new
	 * one when needed. Every caller goes through this method, which is the only writer of dayMap.
	 */
	private Document getDayLine ( DocumentLink travelLink, DateTime date, boolean setDate, boolean forceNewLine ) {

		// The key is a copy with setMidnight(false), so all times within one day share a key. The
		// TreeMap orders these keys by DateTime's natural ordering.
		DateTime keyDate = new DateTime ( date );
		keyDate.setMidnight( false );

		// A new document is created on every call and is simply dropped when an existing line is
		// returned.
		Document lineDoc = application.createDocument( chartDocumentType );
		if ( travelLink != null ) {
			lineDoc.setValue( "Travel", travelLink );
		}

		// The first line of a day always opens a new list, whatever forceNewLine says.
		if ( !dayMap.containsKey( keyDate ) ) { 
			
			List linesPerDayList = new ArrayList();
			
			linesPerDayList.add( lineDoc );
			
			dayMap.put( keyDate, linesPerDayList );
							
		} else {
			
			List linesPerDayList = (List)dayMap.get( keyDate );
			
			if ( linesPerDayList.size() < 1 ) {
				
				linesPerDayList.add( lineDoc );
				
			} 
			
			else if ( forceNewLine ) {
				
				// force a new line
				linesPerDayList.add( lineDoc );
				
			}
			
			else {
				
				// Without a travel link, the day's first line is always returned unless
				// forceNewLine is set. Standalone meals and drives, and the pre-filled interval
				// lines, therefore share it.
				if ( travelLink == null ) { 
					
					// If line for the day already exist, use it
					lineDoc = (Document)linesPerDayList.get( 0 );
					
				} else {
					
					// If line for travel already used, create a new line
					// search if travel already used

					boolean travelMatched = false;
					// The loop does not stop at a match. Each line without a Travel that it passes
					// gets this travel link, and the last qualifying line is returned. When no
					// line qualifies, the new line is appended.
					for ( int i=0; i<linesPerDayList.size(); i++ ) {
						
						Document temp = (Document)linesPerDayList.get( i );
						
						if ( !temp.getValue( "Travel" ).isNull() ) {

							if ( temp.documentLinkValue( "Travel" ).equals( travelLink ) ) {

								// If so, use the corresponding line.
								lineDoc = temp;
								travelMatched = true;
								
							}
							
							
						} else {
							
							// If a line for same day, not used for
							// a travel exist than use this line
							// for the travel.
							lineDoc = temp;
							lineDoc.setValue( "Travel", travelLink );
							travelMatched = true;

						}
					
					}

					if ( !travelMatched ) {
					
						// if no line for the day and the travel exist
						// which is not used, create one
						linesPerDayList.add( lineDoc );

					}

				}
				
			}
			
		}
		
		// Only fillDateInterval passes false. A reused line then keeps its existing Date, and a
		// new line stays undated.
		if ( setDate ) {
			lineDoc.setValue( "Date", date );
		}

		// Weekday is rewritten on every call from the given date.
		String dayString = DateUtils.getWeekDayName( date, false, application );
		lineDoc.setValue( "Weekday", dayString );
		
		return lineDoc;
		
	}
	
	/**
	 * Zero-pads hour and minute to two digits. Example: 9:05 gives "09:05", and 14:30 gives
	 * "14:30".
	 */
	private String formatHours ( DateTime date ) {
		
		String hour = "" + date.get( java.util.Calendar.HOUR_OF_DAY );
		if ( hour.length() < 2 ) {
			hour = "0" + hour;
		}
		
		String minute = "" + date.get( java.util.Calendar.MINUTE );
		if ( minute.length() < 2 ) {
			minute = "0" + minute;
		}
		
		String format = hour + ":" + minute;
		
		return format;
		
	}
	
	/**
	 * Moves a date into the travel's TimeBegin to TimeEnd range. A date before the range returns
	 * TimeBegin, a date after it returns TimeEnd, and any other date is returned unchanged.
	 */
	private DateTime getMatchingDate ( Document travelDoc, DateTime date ) {

		DateTime travelBegin = travelDoc.dateTimeValue( "TimeBegin" );
		DateTime travelEnd = travelDoc.dateTimeValue( "TimeEnd" );
		
		if ( date.compare( travelBegin ) < 0 ) {
			return travelBegin;
		}
		
		if ( date.compare( travelEnd ) > 0 ) {
			return travelEnd;
		} 
		
		return date;
		
	}
	

}
