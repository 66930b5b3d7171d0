package de.norvovex.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.util.DateTime;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Periods of the capacity charts: the names "Daily", "Weekly", "Monthly", "Quartal" and "Yearly"
 * as calendar field and factor (for Projectile.createPeriodIntervals), and the caption of one
 * interval. A whole period is named (KW, month, Q, Jahr), any other interval shows its dates.
 */
public class CapacityChart {

    /**
     * The calendar field a period steps by; -1 for an unknown period.
     */
    public static int periodString2Constant( String period ) {
        if ( "Daily".equals( period ) ) return Calendar.DAY_OF_YEAR;
        if ( "Weekly".equals( period ) ) return Calendar.WEEK_OF_YEAR;
        if ( "Monthly".equals( period ) || "Quartal".equals( period ) ) return Calendar.MONTH;
        if ( "Yearly".equals( period ) ) return Calendar.YEAR;
        return -1;
    }

    /**
     * How many of its calendar field a period spans: a quarter is three months, the others one.
     */
    public static int periodString2Factor( String period ) {
        return "Quartal".equals( period ) ? 3 : 1;
    }

    /**
     * True when begin to end (both inclusive) is exactly one whole period: one day, Monday to
     * Sunday, a calendar month, quarter or year.
     */
    public static boolean periodIsComplete( String period, DateTime begin, DateTime end ) {
        if ( begin == null || end == null || period == null ) {
            return false;
        }
        Calendar first = Calendar.getInstance();
        first.setTime( begin.getTime() );
        Calendar last = Calendar.getInstance();
        last.setTime( end.getTime() );
        Calendar expectedLast = (Calendar) first.clone();
        if ( period.equals( "Daily" ) ) {
            // nothing to move
        } else if ( period.equals( "Weekly" ) ) {
            if ( first.get( Calendar.DAY_OF_WEEK ) != Calendar.MONDAY ) return false;
            expectedLast.add( Calendar.DAY_OF_MONTH, 6 );
        } else if ( period.equals( "Monthly" ) ) {
            if ( first.get( Calendar.DAY_OF_MONTH ) != 1 ) return false;
            expectedLast.add( Calendar.MONTH, 1 );
            expectedLast.add( Calendar.DAY_OF_MONTH, -1 );
        } else if ( period.equals( "Quartal" ) ) {
            if ( first.get( Calendar.DAY_OF_MONTH ) != 1 || first.get( Calendar.MONTH ) % 3 != 0 ) return false;
            expectedLast.add( Calendar.MONTH, 3 );
            expectedLast.add( Calendar.DAY_OF_MONTH, -1 );
        } else if ( period.equals( "Yearly" ) ) {
            if ( first.get( Calendar.DAY_OF_YEAR ) != 1 ) return false;
            expectedLast.add( Calendar.YEAR, 1 );
            expectedLast.add( Calendar.DAY_OF_MONTH, -1 );
        } else {
            return false;
        }
        return expectedLast.get( Calendar.YEAR ) == last.get( Calendar.YEAR )
            && expectedLast.get( Calendar.DAY_OF_YEAR ) == last.get( Calendar.DAY_OF_YEAR );
    }

    /**
     * The caption of the interval; month names in German.
     */
    public static String getPeriodStatement( String period, DateTime begin, DateTime end ) {
        return getPeriodStatement( period, begin, end, false );
    }

    /**
     * As getPeriodStatement(period, begin, end); with named the interval is named after the period
     * its begin falls in even when it does not cover all of it.
     */
    public static String getPeriodStatement( String period, DateTime begin, DateTime end, boolean named ) {
        return statement( period, begin, end, named, null );
    }

    /**
     * As getPeriodStatement(period, begin, end, named), with the month names from the
     * application's captions (Value.MonthName).
     */
    public static String getPeriodStatementString( String period, DateTime begin, DateTime end,
                                                   Application application, boolean named ) {
        return statement( period, begin, end, named, application );
    }

    private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December" };

    private static String statement( String period, DateTime begin, DateTime end, boolean named,
                                     Application application ) {
        if ( period == null ) {
            period = "TotalPeriods";
        }
        boolean complete = !period.equals( "TotalPeriods" )
            && ( named || periodIsComplete( period, begin, end ) );
        if ( complete ) {
            int year = begin.get( Calendar.YEAR );
            int month = begin.get( Calendar.MONTH );
            if ( period.equals( "Weekly" ) ) {
                return "KW" + begin.get( Calendar.WEEK_OF_YEAR );
            } else if ( period.equals( "Yearly" ) ) {
                return "Jahr " + year;
            } else if ( period.equals( "Quartal" ) ) {
                return "Q" + ( month / 3 + 1 ) + "/" + year;
            } else {
                // any other complete period (Monthly, Daily) is named by its month
                String monthName = application != null
                    ? application.getCaption( "Value.MonthName", MONTHS[ month ] )
                    : DateFormatSymbols.getInstance( Locale.GERMAN ).getMonths()[ month ];
                return monthName + "-" + year;
            }
        }
        // Dates are written day.month.year without zero padding.
        return begin.get( Calendar.DATE ) + "." + ( begin.get( Calendar.MONTH ) + 1 ) + "."
            + begin.get( Calendar.YEAR ) + " - " + end.get( Calendar.DATE ) + "."
            + ( end.get( Calendar.MONTH ) + 1 ) + "." + end.get( Calendar.YEAR );
    }

}
