package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

/**
 * The daily allowances (per diems) of a travel, by the rates of its flat rate document
 * (DailyAllowance24Internal, DailyAllowance14Internal, DailyAllowance08Internal): a whole day
 * earns the 24-hour rate, a partial first or last day the 14-hour rate from 14 hours on and the
 * 8-hour rate from 8 hours on; less than 8 hours earn nothing.
 */
public class DailyAllowances {

	private Double allowance24;
	private Double allowance14;
	private Double allowance08;
	private int hoursFirstDay;
	private int hoursLastDay;
	private int fullDays;
	private int hours;


	/**
	 * The allowances of the whole travel, by its FlatRate and its hours (Travel.getHoursAndFullDays).
	 */
	public DailyAllowances( Document travel ) {
		readRates( loadFlatRate( travel ) );
		int[] hoursAndDays = Travel.getHoursAndFullDays( travel );
		hoursFirstDay = hoursAndDays[ 0 ];
		hoursLastDay = hoursAndDays[ 1 ];
		fullDays = hoursAndDays[ 2 ];
	}


	/**
	 * The allowance of one day of the travel, on which the given hours were travelled from the
	 * given time on.
	 */
	public DailyAllowances( Document travel, Document flatRate, int hours, DateTime begin ) {
		readRates( flatRate );
		this.hours = hours;
	}


	public double getAllowanceFullDays() {
		return fullDays * rate( allowance24 );
	}

	public double getAllowanceHoursFirstDay() {
		return allowanceFor( hoursFirstDay );
	}

	public double getAllowanceHoursLastDay() {
		return allowanceFor( hoursLastDay );
	}

	/**
	 * The allowance of the single day this object was made for.
	 */
	public double getRelevantAllowance() {
		return allowanceFor( hours );
	}

	/**
	 * The 8-hour rate; null when the flat rate sets none.
	 */
	public Double getAllowances08Hours() {
		return allowance08;
	}

	public Double getAllowances14Hours() {
		return allowance14;
	}

	public Double getAllowances24Hours() {
		return allowance24;
	}


	private double allowanceFor( int dayHours ) {
		if( dayHours >= 24 ) return rate( allowance24 );
		if( dayHours >= 14 ) return rate( allowance14 );
		if( dayHours >= 8 ) return rate( allowance08 );
		return 0.0;
	}

	private static double rate( Double allowance ) {
		return allowance == null ? 0.0 : allowance.doubleValue();
	}

	private void readRates( Document flatRate ) {
		if( flatRate == null ) {
			return;
		}
		allowance24 = valueOf( flatRate, "DailyAllowance24Internal" );
		allowance14 = valueOf( flatRate, "DailyAllowance14Internal" );
		allowance08 = valueOf( flatRate, "DailyAllowance08Internal" );
	}

	private static Double valueOf( Document flatRate, String field ) {
		if( !flatRate.hasValue( field ) || flatRate.getValue( field ).isNull() ) {
			return null;
		}
		return new Double( flatRate.doubleValue( field ) );
	}

	/**
	 * The travel's flat rate document; null when it has none or it cannot be read.
	 */
	private static Document loadFlatRate( Document travel ) {
		if( !travel.hasValue( "FlatRate" ) || travel.getValue( "FlatRate" ).isNull() ) {
			return null;
		}
		DocumentLink link = travel.documentLinkValue( "FlatRate" );
		Application application = travel.getApplication();
		link.setAccessControl( false );
		try {
			return application.getDocument( link );
		} catch( AccessException ex ) {
			application.handleException( ex );
		} catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}
		return null;
	}

}
