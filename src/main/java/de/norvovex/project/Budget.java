package de.norvovex.project;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.cache.ComputationCache;

/**
 * A budget of a project: internal and external amounts (BudgetIntern, BudgetExtern) over a period
 * (DateBegin to DateEnd). Its rights follow the project.
 */
public class Budget extends DirectProjectDependant {

	public Budget( Document bobData ) {
		super( bobData );
	}


	/**
	 * The share of the budget that lies in the period from begin to end: 1 without a period or without budget dates,
	 * else the days of the budget inside the period over all its days (a budget from day 0 to day
	 * 30 and a period from day 10 to day 40 give 20/30); 0 when they do not overlap. A bound left
	 * null does not limit.
	 */
	public static double getOverlap( Document budget, DateTime begin, DateTime end ) {
		if( begin == null && end == null ) {
			return 1.0;
		}
		DateTime budgetBegin = budget.dateTimeValue( "DateBegin" );
		DateTime budgetEnd = budget.dateTimeValue( "DateEnd" );
		if( budgetBegin == null || budgetEnd == null ) {
			return 1.0;
		}

		DateTime latestBegin = budgetBegin;
		if( begin != null && latestBegin.compare( begin ) < 0 )
			latestBegin = begin;

		DateTime earliestEnd = budgetEnd;
		if( end != null && earliestEnd.compare( end ) > 0 )
			earliestEnd = end;

		if( latestBegin.compare( earliestEnd ) > 0 ) {
			return 0.0;
		}
		long budgetDays = budgetBegin.daysTill( budgetEnd );
		if( budgetDays == 0 ) {
			return 1.0;
		}
		return latestBegin.daysTill( earliestEnd ) / (double) budgetDays;
	}


	/**
	 * Moves the budget's period by the given amount of the calendar field and saves it.
	 */
	public void move( int dateField, int amount ) throws DatastoreException, ApplicationException {
		DateTime begin = bobData.dateTimeValue( "DateBegin" );
		DateTime end = bobData.dateTimeValue( "DateEnd" );
		if( begin != null ) {
			begin.add( dateField, amount );
			bobData.setValue( "DateBegin", begin );
		}
		if( end != null ) {
			end.add( dateField, amount );
			bobData.setValue( "DateEnd", end );
		}
		bobData.save( true );
	}


	/**
	 * The budget's project recalculates its costs (and those of its parents).
	 */
	public void hasChanged( ComputationCache recalculateCache ) throws DatastoreException {
		Project project = getProject();
		if( project != null ) {
			project.hasChanged( false, recalculateCache, true, false );
		}
	}

}
