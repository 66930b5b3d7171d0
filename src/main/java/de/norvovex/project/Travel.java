/*
 * Computes costs, allowances and booking positions for a travel, using the document held in
 * bobData or one passed in. Instance methods read the travel's times, drives and receipts, while
 * the static methods take the travel Document directly. Drives, receipts, foods and the country
 * flat rate are stored as document links and resolved through the application; if a load fails,
 * the error goes to handleException and the entry is skipped. getHoursAndFullDays feeds
 * getDailyExpenses. Together with getMealExpenses, getOvernightExpenses and getTravelDistanceCost,
 * it supplies the sums that splitTravelForDatev turns into derived documents placed ahead of the
 * travel's receipts.
 */
package de.norvovex.project;

import java.util.Calendar;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.locale.LocalizedString;
import de.norvovex.modules.datev.CostCenterException;
import de.norvovex.modules.datev.DatevUtils;
import java.util.Vector;

/**
 * Wraps one travel document, which the superclass keeps as bobData and every instance method
 * reads.
 */
public class Travel extends DirectProjectDependant {
	
	/**
	 * Values of the FoodCost field of linked food documents. getMealExpenses compares against the
	 * same text as BREAKFAST_HOTEL and subtracts those entries instead of adding them.
	 */
	public final static String BREAKFAST = "Breakfast";
	public final static String BREAKFAST_HOTEL = "BreakfastHotel";
	public final static String LUNCH = "Lunch";
	public final static String DINNER = "Dinner";

	public Travel( Document bobData ) {
		
		super( bobData );
		
	}
	
	
	/**
	 * Returns null when TimeBegin is absent, null or blank text, so callers can test for an unset
	 * time before computing with it. calculateOverNightStays and recalculateFlatRate depend on
	 * that null.
	 */
	public DateTime getTimeBegin() {
		DateTime begin = null;
		Value beginValue = bobData.getValue("TimeBegin");
		if(
				beginValue != null &&
				! beginValue.isNull() &&
				! beginValue.stringValue().trim().equals("") ) {
			begin = beginValue.dateTimeValue();
		}
		return begin;
	}
	
	
	/**
	 * Same rule as getTimeBegin, applied to TimeEnd: null for absent, null or blank.
	 */
	public DateTime getTimeEnd() {
		DateTime end = null;
		Value endValue = bobData.getValue("TimeEnd");
		if(
				endValue != null && 
				! endValue.isNull() &&
				! endValue.stringValue().trim().equals("") ) {
			end = endValue.dateTimeValue();
		}
		return end;
	}
	
	
	public double getCateringExpenses() {
		return bobData.doubleValue("CateringExpenses");
	}
	
	
	public double getTravelSum() {
		return  bobData.doubleValue( "Sum" );
	}
	
	
	/**
	 * A missing CashUp value counts as false.
	 */
	public boolean isCashUp() {
		boolean cashUp = false;
		Value cashUpSet = bobData.getValue( "CashUp" );
		if( cashUpSet != null ) {
			cashUp = cashUpSet.booleanValue();
		}
		return cashUp;
	}
	
	
	/**
	 * The collection holds links to drive documents, which calculateTravelExpenses and travelCost
	 * load one by one.
	 */
	public Collection getDrives() {
		Collection collection = bobData.getValue( "Drives" ).collectionValue();
		return collection;
	}
	
	
	/**
	 * The collection holds links to receipt documents, which are loaded the same way as drives.
	 */
	public Collection getReceipts() {
		Collection collection = bobData.getValue( "Receipts" ).collectionValue();
		return collection;
	}
	
	
	/**
	 * Calculate the number of nights that the traveler stays over night.
	 * Example for 12/01/2012 08:00 as TimeBegin and 15/01/2012 16:00 as TimeEnd,
	 * the result will be 3.
	 */
	public int calculateOverNightStays() {
	
		DateTime beginDateTime = getTimeBegin();        
		DateTime endDateTime = getTimeEnd();   
		
		// Stays 0 unless both times are set.
		int nights = 0;
		
		if( beginDateTime != null && endDateTime != null ) {
			
			long msecBegin = beginDateTime.getTime().getTime();
			
			long msecEnd = endDateTime.getTime().getTime();
			
			// Dividing by 86400000, the milliseconds in a day, gives a whole day number counted
			// from the time value's origin, so nights counts day boundaries crossed rather than
			// 24-hour spans. For example, day 100 at 23:00 to day 101 at 01:00 gives 1 night,
			// while 20 hours inside one day number give 0.
			int beginDay = (int) (msecBegin/86400000);
			
			int endDay = (int) (msecEnd/86400000);
			
			nights = endDay - beginDay;
			
		}
		
		return nights;
		
	}
	
	
	public double calculateTravelExpenses() {
		
		Application application = bobData.getApplication();
		
		double travelExpenses = 0;
		
		ValueList drives = getDrives();
		
		for( int i=0; i<drives.size(); i++ ) {
			
			Value driveKey = new Value( drives.get( i ).documentLinkValue() );
			
			DocumentLink link = driveKey.documentLinkValue();
			
			// Access control is switched off on each link before loading. A drive that fails to
			// load is passed to handleException and adds nothing.
			link.setAccessControl( false );
			
			Document drive = null;
			
			try {
				
				drive = application.getDocument( link );
				
			} catch( DatastoreException ex ) {
				
				application.handleException( ex );
				
			} catch( AccessException ex ) {
				
				application.handleException( ex );
				
			}
			
			if( drive != null ) {
				
				// Only the drive's Amount field is summed here, unlike travelCost, which prices
				// each drive through Drive.driveCost.
				travelExpenses += drive.doubleValue( "Amount" );
				
			}
			
		}
		
		return travelExpenses;
		
	}
	
	
	/**
	 * With net true each receipt adds getAmountNetto, otherwise getAmountBrutto. For example, a
	 * receipt of 100 net and 119 gross adds 100 or 119.
	 */
	public double calculateReceiptExpenses( boolean net ) {
		
		Application application = bobData.getApplication();
		
		double receiptExpenses = 0;
		
		ValueList receipts = getReceipts();
		
		for( int i=0; i<receipts.size(); i++ ) {
			
			Value receiptKey = new Value( receipts.get( i ).documentLinkValue() );
			
			DocumentLink link = receiptKey.documentLinkValue();
			
			link.setAccessControl( false );
			
			Document receipt = null;
			
			try {
				
				receipt = application.getDocument( link );
				
			} catch( DatastoreException ex ) {
				
				application.handleException( ex );
				
			} catch( AccessException ex ) {
				
				application.handleException( ex );
				
			}
			
			if( receipt != null ) {
				 
				Receipt receiptUtil = new Receipt( receipt );
				
				if( net ) {
					
					receiptExpenses += receiptUtil.getAmountNetto();
					
				} else {
					
					receiptExpenses += receiptUtil.getAmountBrutto();  
					
				}
				
			}
			
		}
		
		return receiptExpenses;
		
	}
	
	
	public double recalculateFlatRate( Document document, String travelType ) {
		
		double catExpenses = 0; 
		
		Application application = bobData.getApplication();
		
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		
		projectile.getConfig();
		
		// travelAbroad stays false unless the country flat rate loads, so meals are deducted below
		// whenever that document cannot be found.
		boolean travelAbroad = false;
		
		DateTime beginDateTime = getTimeBegin();        
		DateTime endDateTime = getTimeEnd();     
		
		double dailyFlatRates = 0;
									
		// calculate catering expenses
		
		if( beginDateTime != null && endDateTime != null ) {
			
			double catExpensesFullDays = 0;
			
			double catExpensesFirstDay = 0;
			
			double catExpensesLastDay = 0;
			
			double flatRateAmount = 0;
			
			// The flat-rate link, the night count and the foods come from the document argument,
			// while the times and the DailyAllowances come from bobData.
			DocumentLink countryFlatRateLink = document.documentLinkValue( "FlatRate" );
			
			Document countryFlatRate = null;
			 
			if( countryFlatRateLink != null ) {
				 
				try {
					
					countryFlatRate = application.getDocument( countryFlatRateLink );
					
				} catch( DatastoreException ex ) {
					
					application.handleException(ex);
					
				} catch( AccessException ex ) {
					
					application.handleException(ex);
					
				}
				
			}
			 
			if( countryFlatRate != null ) {
				
				travelAbroad = travelAbroad( countryFlatRate );
				
				DailyAllowances dailyAllowances = new DailyAllowances( bobData );
				
				catExpensesFullDays = dailyAllowances.getAllowanceFullDays();
				
				catExpensesFirstDay = dailyAllowances.getAllowanceHoursFirstDay();
				
				catExpensesLastDay = dailyAllowances.getAllowanceHoursLastDay();
				
				// The full-day, first-day and last-day allowances are summed. That sum is both the
				// starting value of catExpenses and the cap on the meal deduction further down.
				dailyFlatRates = catExpensesFullDays + catExpensesFirstDay + catExpensesLastDay;
						
				catExpenses = dailyFlatRates;
				
				flatRateAmount = countryFlatRate.doubleValue( "OvernightStayInternal" );
				
			}
			 
			boolean flatRateBox = document.booleanValue( "FlatRateOvernightStay" );
			 
			int nights = document.intValue( "NumberOvernightStay" );
			 
			double amount = 0;
			 
			// Nights times OvernightStayInternal is added only when FlatRateOvernightStay is
			// ticked; without a loaded flat rate the amount is 0. For example, 2 nights at 20 add
			// 40.
			amount = nights * flatRateAmount;
			 
			if( flatRateBox ) {
				
				catExpenses += amount;
				
			}
			 
		}
					
		ValueList foods = document.collectionValue( "Foods" );
		
		double minusMeals = 0;
		
		// Only foods that load and have both FoodCost and Amount set are counted, and only for a
		// travel not marked abroad.
		if( ! travelAbroad ) {
			
			for( int i=0; i<foods.size(); i++ ) { 
				
				Value foodValue = foods.get( i );
				
				DocumentLink link = foodValue.documentLinkValue();
				
				link.setAccessControl( false );
				
				Document food = null;
				
				try {
					
					food = application.getDocument( link );
					
				} catch( DatastoreException ex ) {
			
					application.handleException( ex );
					
				} catch( AccessException ex ) {
				
					application.handleException( ex );
					
				}
				
				if(
						food != null && 
						food.getValue("FoodCost") != null &&
						! food.getValue("FoodCost").isNull() ) {
					
					if(
							food.getValue("Amount") != null &&
							! food.getValue("Amount").isNull() ) {
						
						minusMeals += food.doubleValue("Amount");
						
					}
					
				}
				
			}
				
		}
			
		// Meals are deducted in full when the daily flat rates exceed their sum. Otherwise the
		// daily flat rates are deducted, so the daily part ends at 0. For example, rates of 24
		// and meals of 30 deduct 24.
		if( dailyFlatRates > minusMeals ) {
			
			catExpenses -= minusMeals;
			
		} else {
			
			catExpenses -= dailyFlatRates;
			
		}
			
		// Example: allowances of 30, two ticked nights at 20 and meals of 12 give 30 + 40 - 12 =
		// 58.
		return catExpenses;
		
	}
	
	
	/**
	 * The shorter overloads fill missing flags with false: gross receipt amounts in the external
	 * sum, passenger costs kept, and ToBeBilled ignored.
	 */
	public double[] travelCost() {
		return travelCost( false );
	}
	
	
	public double[] travelCost( boolean useNetto ) {
		return travelCost( useNetto, false);
	}
	
	
	public double[] travelCost( boolean useNetto, boolean ignorePassengerCosts ) {
		return travelCost( useNetto, ignorePassengerCosts, false );
	}
	
	
	/**
	 * Sum up all cost of the given travel including receipts, catering costs
	 * and drives.
	 * @param useNetto if net cost of the receipts should be used.
	 */
	public double[] travelCost( boolean useNetto, boolean ignorePassengerCosts, boolean checkToBeBilled ) {
		
		// result[0] holds the internal sum and result[1] the external sum. Catering expenses enter
		// both.
		double[] result = new double[2];
		
		result[0] = 0;
		 
		result[1] = 0;
		
		Application application = bobData.getApplication();
		
		double amountInternal = 0;
		
		double amountExternal = 0;
		
		double cateringExpenses = getCateringExpenses();
		
		amountInternal += cateringExpenses;
		amountExternal += cateringExpenses;
		
		ValueList drives = getDrives();
		
		ValueList receipts = getReceipts();
		
		double[] driveCost = new double[] {0, 0};
		
		for( int i=0; i<drives.size(); i++ ) {
			
			Value driveKey = new Value( drives.get( i ).documentLinkValue() );
			
			DocumentLink link = driveKey.documentLinkValue();
			
			link.setAccessControl( false );
			
			Document drive = null;
			
			try {
				
				drive = application.getDocument( link );
				
			} catch( DatastoreException ex ) {
			
				application.handleException( ex );
				
			} catch( AccessException ex ) {
			
				application.handleException( ex );
			
			}
			
			// With checkToBeBilled, a drive counts when it has no ToBeBilled value or that value
			// is true; without the flag every loaded drive counts. driveCost returns an internal
			// and an external part for the drive's alternative.
			if( drive != null && ( ! checkToBeBilled || ( ! drive.hasValue("ToBeBilled") || drive.booleanValue("ToBeBilled") ) ) ) {
				
				Drive driveUtil = new Drive( drive );
				
				driveCost = driveUtil.driveCost( driveUtil.getAlternative() );
				
				amountInternal += driveCost[0];
				
				amountExternal += driveCost[1];
				
				// Passenger expenses are taken off both sums, the opposite of
				// getTravelDistanceCost, which adds them.
				if( ignorePassengerCosts ) {
					
					amountInternal -= Drive.getPassengerExpenses( drive );
					
					amountExternal -= Drive.getPassengerExpenses( drive );
					
				}
				
			}
			
		}
		
		for( int i=0; i<receipts.size(); i++ ) {
			
			Value receiptKey = new Value( receipts.get( i ).documentLinkValue() );
			
			DocumentLink link = receiptKey.documentLinkValue();
			
			link.setAccessControl( false );
			
			Document receipt = null;
			
			try {
				
				receipt = application.getDocument( link );
				
			} catch( DatastoreException ex ) {
			
				application.handleException( ex );
				
			} catch( AccessException ex ) {
			
				application.handleException( ex );
				
			}
			
			if( receipt != null ) {
				
				// The same ToBeBilled rule as for drives decides whether a receipt counts.
				if( ! checkToBeBilled || ( ! receipt.hasValue("ToBeBilled") || receipt.booleanValue("ToBeBilled") ) ) {
			
					Receipt receiptUtil = new Receipt( receipt );
				
					// amountInternal always uses the net value of receipts.
					amountInternal += receiptUtil.getAmountNetto();
					
					// Example: catering of 20, one drive costing 30 internal and 40 external, and
					// one receipt of 100 net and 119 gross give {150, 179}, or {150, 160} with
					// useNetto.
					if( ! useNetto ) {
						
						amountExternal += receiptUtil.getAmountBrutto();
						
					} else {
						
						amountExternal += receiptUtil.getAmountNetto();
						
					}
					
				}
				
			}
			
		}
		
		result[0] = amountInternal;
		
		result[1] = amountExternal;
		
		return result;
		
	}
	
	
	public static double[] getTravelDistanceCost( Document travel ) {
		
		// Sums drives only, adds each drive's passenger expenses to both parts, and ignores
		// ToBeBilled. splitTravelForDatev books element 0 of the result.
		double[] result = new double[] { 0, 0 };
		 
		Application application = travel.getApplication();
		
		double amountInternal = 0;
		
		double amountExternal = 0;
		
		ValueList drives = travel.collectionValue( "Drives" );
		
		double[] driveCost = new double[] {0, 0};
		
		for( int i=0; i<drives.size(); i++ ) {
			
			Value driveKey = new Value( drives.get( i ).documentLinkValue() );
			
			DocumentLink link = driveKey.documentLinkValue();
			
			link.setAccessControl( false );
			
			Document drive = null;
			
			try {
			
				drive = application.getDocument( link );
				
			} catch( DatastoreException ex ) {
			
				application.handleException( ex );
				
			} catch( AccessException ex ) {
			
				application.handleException( ex );
			
			}
			
			if( drive != null ) {
				
				Drive driveUtil = new Drive( drive );
				
				driveCost = driveUtil.driveCost( driveUtil.getAlternative() );
				
				amountInternal += driveCost[0] + Drive.getPassengerExpenses( drive );
				
				amountExternal += driveCost[1] + Drive.getPassengerExpenses( drive );
				
			}
			
		}
		
		result[0] = amountInternal;

		result[1] = amountExternal;

		return result;
			
	}
	
	
	public static int[] getHoursAndFullDays( Document travel ) {
		
		// The result is {hoursFirstDay, hoursLastDay, wholeDays}, and stays all 0 when either time
		// is unset.
		int[] result = new int[3];
		
		int hoursFirstDay = 0;

		int hoursLastDay = 0;
		 
		int wholeDays = 0;
		
		DateTime beginDateTime = new DateTime();        
		
		DateTime endDateTime = new DateTime();     
		
		// An unset time counts no hours or days. getValue must not return null for either field.
		if( travel.getValue("TimeBegin").isNull() || travel.getValue("TimeEnd").isNull() ) {
			
			return result;
			
		}
		
		if( ! travel.getValue("TimeBegin").isNull() ) {
			
			beginDateTime = travel.dateTimeValue("TimeBegin");
			
		}
		
		if( ! travel.getValue("TimeEnd").isNull() ) {
			
			endDateTime = travel.dateTimeValue("TimeEnd");
			
		}
		
		// The copies fix the begin at hour 11 and the end at hour 12, so daysTill works on these
		// adjusted times and the real times of day do not affect it.
		DateTime tb = new DateTime( beginDateTime ); 
		tb.set( Calendar.HOUR_OF_DAY, 11 );
		
		DateTime te = new DateTime( endDateTime );
		te.set( Calendar.HOUR_OF_DAY, 12 );
			
		int daysTill = (int) tb.daysTill( te );
		
		int beginDay = beginDateTime.get( Calendar.DAY_OF_YEAR );
		
		int endDay = endDateTime.get( Calendar.DAY_OF_YEAR );
		
		long msecs = 0;
		
		// A matching DAY_OF_YEAR marks a one-day trip, in which only hoursFirstDay is filled, with
		// the whole duration.
		if( beginDay == endDay ) {
			
			msecs = endDateTime.getTime().getTime() - beginDateTime.getTime().getTime();
			
			// Long division truncates to whole hours, so 08:00 to 17:45 gives 9.
			hoursFirstDay = new Value( msecs / (1000*60*60) ).intValue();
			
		} else if( daysTill < 2 ) {
			
			// With daysTill under 2, the trip is split at hour 24 of the begin day with the
			// smaller fields zeroed. For example, 18:30 to 09:45 the next day gives 5 and 9 hours
			// and no whole day.
			DateTime midnight = null;
			
			midnight = new DateTime( beginDateTime.getTime().getTime() );
				
			midnight.set( Calendar.HOUR_OF_DAY, 24);
			
			midnight.set( Calendar.MINUTE, 0);
			
			midnight.set( Calendar.SECOND, 0);
			
			midnight.set( Calendar.MILLISECOND, 0);
			
			msecs = midnight.getTime().getTime() - beginDateTime.getTime().getTime();
			
			hoursFirstDay = new Value( msecs / (1000*60*60) ).intValue();
			
			msecs = endDateTime.getTime().getTime() - midnight.getTime().getTime();
			
			hoursLastDay = new Value( msecs / (1000*60*60) ).intValue();
			
		} else {
			
			// For longer trips the first day is counted up to hour 24 of its day and the last day
			// from 00:00 of its own day.
			DateTime midnightFirst = null;
			
			DateTime midnightLast = null;
			
			midnightFirst = new DateTime( beginDateTime );
			
			midnightLast = new DateTime( endDateTime );
			
			midnightFirst.set( Calendar.HOUR_OF_DAY, 24);
			
			midnightFirst.set( Calendar.MINUTE, 0);
			
			midnightFirst.set( Calendar.SECOND, 0);
			
			midnightFirst.set( Calendar.MILLISECOND, 0);
			
			midnightLast.set( Calendar.HOUR_OF_DAY, 0);
			
			midnightLast.set( Calendar.MINUTE, 0);
			
			midnightLast.set( Calendar.SECOND, 0);
			
			midnightLast.set( Calendar.MILLISECOND, 0);
			
			msecs = midnightFirst.getTime().getTime() - beginDateTime.getTime().getTime();
			
			hoursFirstDay = new Value( msecs / (1000*60*60) ).intValue();
			
			msecs = endDateTime.getTime().getTime() - midnightLast.getTime().getTime();
			
			hoursLastDay = new Value( msecs / (1000*60*60) ).intValue();
			
			// The days between the begin and the end day (daysTill counts from the one to the
			// other): the begin and end days are counted by hours.
			wholeDays = daysTill - 1;
			
		}	

		// Example: a begin at 18:00 and an end three calendar days later at 10:00, with daysTill
		// at 3, give {6, 10, 2}.
		result[0] = hoursFirstDay;
		
		result[1] = hoursLastDay;

		result[2] = wholeDays;

		return result;
		
	}
	
	
	public static double getOvernightExpenses( Document travel ) {
		
		Application application = travel.getApplication();
		
		double overNightFlatRateAmount = 0;
			 
		int nights = 0;
		
		DocumentLink flatRateLink = null;
		 
		Document flatRateDoc = null;
		 
		boolean useFlatRate = travel.booleanValue( "FlatRateOvernightStay" );
		
		// Nothing is reimbursed unless FlatRateOvernightStay is ticked.
		if( ! useFlatRate ) {
			
			return overNightFlatRateAmount;
			
		} 
		 
		if( ! travel.getValue( "NumberOvernightStay" ).isNull() ) {
			
			nights = travel.intValue( "NumberOvernightStay" );
			
		} 
		 
		if( ! travel.getValue( "FlatRate" ).isNull() ) {

			flatRateLink = travel.documentLinkValue( "FlatRate" );
			 
			if( flatRateLink != null ) {
	
				try {
					
					flatRateDoc = application.getDocument( flatRateLink );
				
				} catch( DatastoreException ex ) {
					
					application.handleException( ex );
					
				} catch( AccessException ex ) {
					
					application.handleException( ex );
					
				}
							
			} 
		 
			if( flatRateDoc != null ) {
				 
				if(
						! flatRateDoc.getValue("OvernightStayInternal").isNull() ) {
					
					overNightFlatRateAmount = flatRateDoc.doubleValue( "OvernightStayInternal" );
					
				}
				
			}
			
		}
		 
		// A missing night count or flat rate leaves its factor at 0, so the product is 0.
		// Otherwise, for example, 3 nights at 20 give 60.
		double overNightReimbursement = nights * overNightFlatRateAmount;
		
		return overNightReimbursement;
		
	}
	
	
	/**
	 * Returns a SQL constraint for a daterange,
	 * which will find all travels overlapping this daterange.
	 */
	public static QueryExpression getTravelIntervalQuery( DateTime start, DateTime end ) {
		
		return getIntervalQuery( start, end, "TimeBegin", "TimeEnd" );
		
	}
	
	
	/**
	 * Returns a SQL constraint for a timerange,
	 * which will find all objects overlapping this daterange.
	 * @param beginField usually TimeBegin
	 * @param endField usually TimeEnd
	 */
	public static QueryExpression getIntervalQuery( DateTime start, DateTime end, String beginField, String endField ) {

		QueryExpression expression = null;
		
		// With both ends given, three condition pairs are built: records running over start,
		// records running over end, and records lying inside the range. Any record overlapping the
		// range meets at least one of them.
		if( start != null && end != null ) {
		
			QueryExpression[] qes1 = new QueryExpression[2];
			QueryExpression[] qes2 = new QueryExpression[2];
			QueryExpression[] qes3 = new QueryExpression[2];
			
			QueryExpression[] qesCompound = new QueryExpression[3];
			
			// Bounds are inclusive, so a record ending exactly at start still matches.
			qes1[0] = Query.exp( endField, ">=", new Value( start ) );
			qes1[1] = Query.exp( beginField, "<=", new Value( start ) );
			qesCompound[0] = new QueryExpression( true, qes1 );
			
			qes2[0] = Query.exp( endField, ">=", new Value( end ) );
			qes2[1] = Query.exp( beginField, "<=", new Value( end ) );
			qesCompound[1] = new QueryExpression( true, qes2 );
			
			qes3[0] = Query.exp( endField, "<=", new Value( end ) );
			qes3[1] = Query.exp( beginField, ">=", new Value( start ) );
			qesCompound[2] = new QueryExpression( true, qes3 );
			
			expression = new QueryExpression( false, qesCompound );
			
		} else {
			
			// With one end open, only that end is tested. With neither end the result is null, so
			// callers must handle having no constraint.
			if( start != null ) {
				
				expression = Query.exp( endField, ">=", new Value( start ) );
				
			} else if( end != null ) {
				
				expression = Query.exp( beginField, "<=", new Value( end ) );
				
			}
			
		}
		
		return expression;
		
	}
	
	
	/**
	 * Returns true, if the given flat rate's country marks a travel abroad
	 * compared to the configured country.
	 * @param flatRate the country flat rate of the travel
	 */
	public static boolean travelAbroad( Document flatRate ) {
		
		boolean travelAbroad = false;

		Application application = flatRate.getApplication();
		
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		
		Document config = projectile.getConfig();
		
		// Without a configuration the travel counts as domestic. Otherwise the result rests on the
		// compareTo check between the configured Country and the flat rate's Country.
		if( config != null ) {
			
			Value country = config.getValue( "Country" );
			
			if( country.compareTo( (byte) 1, flatRate.getValue( "Country" ) ) ) {
				
				travelAbroad = true;
				
			}
			
		}
		
		return travelAbroad;
		
	}
	

    // Calculate reimbursement for daily expenses
    public static double getDailyExpenses(Document travel) {

        Application application = travel.getApplication();

        // get sums from Flat Rate doc
        double all24 = 0;
        double all14 = 0;
        double all8 = 0;

        // Each allowance amount stays 0 when FlatRate is unset, fails to load or lacks that field.
        if (travel.getValue("FlatRate").isNull() == false) {

            // fetch travel FlatRate
            DocumentLink flatRateLink = travel.documentLinkValue( "FlatRate");
            Document flatRateDoc = null;

            if (flatRateLink != null) {
                try {
                    flatRateDoc = application.getDocument( flatRateLink );
                }
                catch (DatastoreException ex) {
                    application.handleException( ex );
                }
                catch (AccessException ex) {
                    application.handleException( ex );
                }
                if (flatRateDoc != null ) {
                    if (flatRateDoc.getValue("DailyAllowance24Internal").isNull() == false) {
                        all24 = flatRateDoc.doubleValue("DailyAllowance24Internal");
                    }
                    if (flatRateDoc.getValue("DailyAllowance14Internal").isNull() == false) {
                        all14 = flatRateDoc.doubleValue("DailyAllowance14Internal");
                    }
                    if (flatRateDoc.getValue("DailyAllowance08Internal").isNull() == false) {
                        all8 = flatRateDoc.doubleValue("DailyAllowance08Internal");
                    }
                }
            }
        }

        // calculate daily expenses
        double catExpenses = 0;
        int hoursFirstDay = 0;
        int hoursLastDay = 0;
        int wholeDays = 0;

        int[] hoursAndDays = new int[3];
        hoursAndDays = getHoursAndFullDays(travel);
        hoursFirstDay = hoursAndDays[0];
        hoursLastDay  = hoursAndDays[1];
        wholeDays     = hoursAndDays[2];

        // The first and last day each earn one allowance based on their hours: exactly 24 gives
        // all24, 14 to 23 gives all14, 8 to 13 gives all8, and fewer gives nothing.
        if (hoursFirstDay == 24) {
            catExpenses += all24;
        }
        if (hoursFirstDay < 24 && hoursFirstDay >= 14) {
            catExpenses += all14;
        }
        else if (hoursFirstDay < 14 && hoursFirstDay >= 8) {
            catExpenses += all8;
        }

        if (hoursLastDay == 24) {
            catExpenses += all24;
        }
        if (hoursLastDay < 24 && hoursLastDay >= 14) {
            catExpenses += all14;
        }
        else if (hoursLastDay < 14 && hoursLastDay >= 8) {
            catExpenses += all8;
        }

        // Every whole day earns all24. Example with all24 at 24, all14 at 12 and all8 at 6: a
        // first day of 10 hours, a last day of 15 hours and 2 whole days give 6 + 12 + 48 = 66.
        catExpenses += (wholeDays * all24);

        return catExpenses;

    }

    // Calculate reimbursement for meals
    public static double getMealExpenses(Document travel) {

        Application application = travel.getApplication();

        double mealExpenses = 0.0;

        Collection foods = travel.collectionValue("Foods");
        for (int i = 0; i < foods.size(); i++) {
            Value foodValue = foods.get(i);

            DocumentLink link = foodValue.documentLinkValue();
            link.setAccessControl(false);

            Document food = null;

            try {
                food = application.getDocument(link);
            }
            catch (DatastoreException ex) {
                application.handleException(ex);
            }
            catch (AccessException ex) {
                application.handleException(ex);
            }
            // Foods that fail to load or lack FoodCost or Amount are skipped.
            if (food != null) {
                if (food.getValue("FoodCost") != null && !food.getValue("FoodCost").isNull()) {
                    // Hotel breakfasts are subtracted and every other food type is added, so the
                    // total can be negative. For example, a BreakfastHotel of 4.80 and a Lunch of
                    // 9.60 give 4.80.
                    if (food.stringValue("FoodCost").equals("BreakfastHotel")) {
                        if (food.getValue("Amount") != null && food.getValue("Amount").isNull() == false) {
                            mealExpenses -= food.doubleValue("Amount");
                        }
                    }
                    else {
                        if (food.getValue("Amount") != null && food.getValue("Amount").isNull() == false) {
                            mealExpenses += food.doubleValue("Amount");
                        }
                    }
                }
            }
        }
        return mealExpenses;
    }

    // Split original travel document into vector with several derived documents (TravelOvernight, TravelKilometer, TravelAdvance, TravelCatering) and its receipts
    public static Vector splitTravelForDatev(Document travel) throws CostCenterException {

        Application application = travel.getApplication();
        Vector splitPositions = new Vector();

        // The derived positions need this customization; without it only the receipts are
        // returned.
        Projectile projectile = (Projectile) application.getData("Projectile");
        Document datevConfig = projectile.getCustomization("Datev");
        // Each derived position is built only when its account field is set in the customization
        // and its amount is above 0. They come in the order overnight, kilometer, advance,
        // catering, followed by the receipts.
        if (datevConfig != null) {

            // ************************************************************
            // TravelOverNight
            // ************************************************************
            if (datevConfig.hasValue("UebernachtungsKonto") && !datevConfig.getValue("UebernachtungsKonto").isNull()) {

                String overnightAccount = datevConfig.stringValue("UebernachtungsKonto");

                // Uebernachtungskosten
                double amount = getOvernightExpenses(travel);

                // Summe > 0 => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelOvernightDoc;

                    try {
                        // Each derived document copies Travel, Employee, Purpose, ReceiptDate and
                        // CounterAccount from the travel and gets its own Account, Sum and
                        // BookingText. DatevUtils.kostenstellenHolen is called on it after Sum is
                        // set. If addValue throws DuplicateValueException, the position is not
                        // added.
                        travelOvernightDoc = new DocumentImpl(application);
                        travelOvernightDoc.setType("TravelOvernight");
                        travelOvernightDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelOvernightDoc.addValue("Account", new Value(overnightAccount), false);
                        travelOvernightDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelOvernightDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelOvernightDoc.addValue("Sum", new Value(amount), false);
                        DatevUtils.kostenstellenHolen(travelOvernightDoc);

                        String bookingText = "Uebernachtungskst. Reise " + travel.stringValue("Travel");
                        travelOvernightDoc.addValue("BookingText", new Value(bookingText), false);
                        travelOvernightDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelOvernightDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelOvernightDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

            // ************************************************************
            // TravelKilometer
            // ************************************************************
            if (datevConfig.hasValue("KilometerErstattung") && !datevConfig.getValue("KilometerErstattung").isNull()) {

                String kilometerAccount = datevConfig.stringValue("KilometerErstattung");

                // Kilometererstattungskosten
                double amount = getTravelDistanceCost(travel)[0];

                // Summe > 0 => zum Split hinzufuegen
                if (amount > 0) {

                    // The internal part from getTravelDistanceCost is booked, and it includes
                    // passenger expenses.
                    Document travelKilometerDoc;

                    try {
                        travelKilometerDoc = new DocumentImpl(application);
                        travelKilometerDoc.setType("TravelKilometer");
                        travelKilometerDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelKilometerDoc.addValue("Account", new Value(kilometerAccount), false);
                        travelKilometerDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelKilometerDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelKilometerDoc.addValue("Sum", new Value(amount), false);
                        DatevUtils.kostenstellenHolen(travelKilometerDoc);

                        String bookingText = "Kilometererst. Reise " + travel.stringValue("Travel");
                        travelKilometerDoc.addValue("BookingText", new Value(bookingText), false);
                        travelKilometerDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelKilometerDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelKilometerDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

            // ************************************************************
            // TravelAdvance
            // ************************************************************
            if (datevConfig.hasValue("Vorschuss") && !datevConfig.getValue("Vorschuss").isNull()) {

                String advanceAccount = datevConfig.stringValue("Vorschuss");

                // Vorschuss
                double amount = 0.0;
                // A missing or null Advance counts as 0 and creates no position.
                if (travel.hasValue("Advance") && !travel.getValue("Advance").isNull()) {
                    amount = travel.doubleValue("Advance");
                }

                // Summe > 0 (Vorschuss wird negativ verbucht) => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelAdvanceDoc;

                    try {
                        travelAdvanceDoc = new DocumentImpl(application);
                        travelAdvanceDoc.setType("TravelAdvance");
                        travelAdvanceDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelAdvanceDoc.addValue("Account", new Value(advanceAccount), false);
                        travelAdvanceDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelAdvanceDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelAdvanceDoc.addValue("Sum", new Value(0 - amount), false); // negativ verbuchen
                        DatevUtils.kostenstellenHolen(travelAdvanceDoc);

                        String bookingText = "Vorschuss. Reise " + travel.stringValue("Travel");
                        travelAdvanceDoc.addValue("BookingText", new Value(bookingText), false);
                        travelAdvanceDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelAdvanceDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelAdvanceDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

            // ************************************************************
            // TravelCatering
            // ************************************************************
            if (datevConfig.hasValue("Verpflegungsmehraufwand") && !datevConfig.getValue("Verpflegungsmehraufwand").isNull()) {

                String advanceAccount = datevConfig.stringValue("Verpflegungsmehraufwand");

                // Verpflegungsmehraufwand
                double amount = getDailyExpenses(travel);
                // The catering sum is daily allowances plus meal expenses, where hotel breakfasts
                // lower it. For example, allowances of 66 and meals of 4.80 book 70.80, and a
                // total of 0 or less creates no position.
                amount += getMealExpenses(travel);

                // Summe > 0 => zum Split hinzufuegen
                if (amount > 0) {

                    Document travelCateringDoc;

                    try {
                        travelCateringDoc = new DocumentImpl(application);
                        travelCateringDoc.setType("TravelCatering");
                        travelCateringDoc.addValue("Travel", travel.getValue("Travel"), false);
                        travelCateringDoc.addValue("Account", new Value(advanceAccount), false);
                        travelCateringDoc.addValue("Employee", travel.getValue("Employee"), false);
                        travelCateringDoc.addValue("Purpose", travel.getValue("Purpose"), false);
                        travelCateringDoc.addValue("Sum", new Value(amount), false);
                        DatevUtils.kostenstellenHolen(travelCateringDoc);

                        String bookingText = "VMA Reise " + travel.stringValue("Travel");
                        travelCateringDoc.addValue("BookingText", new Value(bookingText), false);
                        travelCateringDoc.addValue("ReceiptDate", travel.getValue("ReceiptDate"), false);
                        travelCateringDoc.addValue("CounterAccount", travel.getValue("CounterAccount"), false);

                        splitPositions.addElement(travelCateringDoc);

                    } catch (DuplicateValueException e) {
                    }

                }

            }

        }

        // ************************************************************
        // Receipts
        // ************************************************************
        Collection receipts = travel.collectionValue("Receipts");

        for (int i = 0; i < receipts.size(); i++) {

            // Each receipt that loads is added to the list as it is, after the derived positions.
            DocumentLink link = receipts.get(i).documentLinkValue();
            link.setAccessControl(false);
            Document receiptDoc = null;

            if (link != null) {
                try {
                    receiptDoc = application.getDocument(link);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if (receiptDoc != null) {

                    // A receipt without CostCenter or CounterAccount aborts the whole split with a
                    // CostCenterException, so the caller gets no partial list.
                    if (receiptDoc.getValue("CostCenter").isNull()) {
                        throw new CostCenterException (new LocalizedString("Error", "Receipt has no cost center: '$0'", receiptDoc.getDisplayName(false)));
                    }

                    if (receiptDoc.getValue("CounterAccount").isNull()) {
                        throw new CostCenterException (new LocalizedString("Error", "Receipt has no counter account: '$0'", receiptDoc.getDisplayName(false)));
                    }

                    // Add receiptDoc to split
                    splitPositions.addElement(receiptDoc);

                }
            }

        } // for all receipts

        return splitPositions;

    }

}
