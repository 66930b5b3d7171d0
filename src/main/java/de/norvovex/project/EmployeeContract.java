package de.norvovex.project;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;

import java.util.Calendar;

/**
 * Contracts of employees: their rights, which fields are open, and how many months of a period a
 * contract covers.
 */
public class EmployeeContract {

	private Document contract;

	public EmployeeContract( Document contract ) {
		this.contract = contract;
	}


	/**
	 * The days from ContractBegin to ContractEnd, both counted. An open contract counts to the end
	 * of the year it begins in.
	 */
	public int contractTimeSpanDays() {
		Calendar begin = Calendar.getInstance();
		begin.setTime( contract.dateTimeValue( "ContractBegin" ).getTime() );
		clearTime( begin );
		Calendar end = Calendar.getInstance();
		DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );
		if( contractEnd != null ) {
			end.setTime( contractEnd.getTime() );
		} else {
			end.setTime( begin.getTime() );
			end.set( Calendar.MONTH, Calendar.DECEMBER );
			end.set( Calendar.DAY_OF_MONTH, 31 );
		}
		clearTime( end );
		end.add( Calendar.DAY_OF_MONTH, 1 );
		return days( begin, end );
	}


	/**
	 * The planned hours per weekday (PlannedTimeMonday to PlannedTimeSunday), indexed by
	 * Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7); null when the contract plans none.
	 */
	public double[] plannedTimesForWeekDays() {
		String[] fields = { null, "PlannedTimeSunday", "PlannedTimeMonday", "PlannedTimeTuesday",
			"PlannedTimeWednesday", "PlannedTimeThursday", "PlannedTimeFriday", "PlannedTimeSaturday" };
		double[] result = new double[ fields.length ];
		boolean planned = false;
		for( int i = 1; i < fields.length; i++ ) {
			if( contract.hasValue( fields[ i ] ) && !contract.getValue( fields[ i ] ).isNull() ) {
				result[ i ] = contract.doubleValue( fields[ i ] );
				planned = true;
			}
		}
		return planned ? result : null;
	}


	/**
	 * The contract gets the rights of its employee, as working times do, and is saved.
	 */
	public static void createRights( Document contract ) throws DatastoreException, ApplicationException {
		WorkingTime.createRights( contract, true );
	}


	/**
	 * Of two alternative fields only one may be filled: the vacation per year or for the whole
	 * contract, the hourly salary or the yearly salary. A field is open while its alternative is
	 * empty.
	 */
	public static void setFieldEnabled( Document contract ) {
		enableAlternatives( contract, "YearlyVacation", "TotalVacation" );
		enableAlternatives( contract, "Salary", "YearlySalary" );
	}


	private static void enableAlternatives( Document contract, String first, String second ) {
		if( !contract.hasValue( first ) || !contract.hasValue( second ) ) {
			return;
		}
		contract.setProperty( first, "Enabled",
			new Value( contract.getValue( second ).isNull() ? "1" : "0" ) );
		contract.setProperty( second, "Enabled",
			new Value( contract.getValue( first ).isNull() ? "1" : "0" ) );
	}


	/**
	 * The months of the contract (contractBegin to contractEnd, both inclusive, an open end
	 * unbounded) that lie from periodBegin (inclusive) to periodEnd (exclusive); a null period
	 * bound does not limit. A month partly covered counts by its share of days, or, when the
	 * settings count only full months, not at all.
	 */
	public static double timeSpanInMonths( DateTime contractBegin, DateTime contractEnd,
		DateTime periodBegin, DateTime periodEnd, ProjectileSettings settings ) {

		Calendar from = Calendar.getInstance();
		from.setTime( contractBegin.getTime() );
		if( periodBegin != null && periodBegin.getTime().after( from.getTime() ) ) {
			from.setTime( periodBegin.getTime() );
		}
		// exclusive end of the span
		Calendar to = null;
		if( contractEnd != null ) {
			to = Calendar.getInstance();
			to.setTime( contractEnd.getTime() );
			to.add( Calendar.DAY_OF_MONTH, 1 );
		}
		if( periodEnd != null && ( to == null || periodEnd.getTime().before( to.getTime() ) ) ) {
			to = Calendar.getInstance();
			to.setTime( periodEnd.getTime() );
		}
		if( to == null ) {
			return 0.0;
		}
		clearTime( from );
		clearTime( to );
		boolean onlyFullMonths = settings != null && settings.getVacationEntitlementOnlyFullMonths();

		double months = 0.0;
		Calendar monthStart = (Calendar) from.clone();
		monthStart.set( Calendar.DAY_OF_MONTH, 1 );
		while( monthStart.before( to ) ) {
			Calendar nextMonth = (Calendar) monthStart.clone();
			nextMonth.add( Calendar.MONTH, 1 );
			Calendar spanFrom = from.after( monthStart ) ? from : monthStart;
			Calendar spanTo = to.before( nextMonth ) ? to : nextMonth;
			int daysInMonth = monthStart.getActualMaximum( Calendar.DAY_OF_MONTH );
			int covered = days( spanFrom, spanTo );
			if( covered >= daysInMonth ) {
				months += 1.0;
			} else if( covered > 0 && !onlyFullMonths ) {
				months += covered / (double) daysInMonth;
			}
			monthStart = nextMonth;
		}
		return months;
	}


	private static void clearTime( Calendar calendar ) {
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
	}


	private static int days( Calendar from, Calendar to ) {
		int result = 0;
		Calendar day = (Calendar) from.clone();
		while( day.before( to ) ) {
			result++;
			day.add( Calendar.DAY_OF_MONTH, 1 );
		}
		return result;
	}

}
