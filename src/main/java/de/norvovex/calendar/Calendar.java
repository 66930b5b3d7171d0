package de.norvovex.calendar;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Wraps a calendar document and answers working-day questions from the holidays loaded for its
 * Filiale.
 */
public class Calendar {

    protected Document calendar;

    /**
     * Holiday mode (Byte) per date string
     */
    protected TreeMap holidays;

    /**
     * Ring buffer of { period string, Double working days }
     */
    private Vector workdaysInInterval = new Vector();

    /**
     * Points at the ring slot written last; it starts at -1 so the first store goes to slot 0.
     */
    private int workdaysInIntervalIndex = -1;

    private static final int WORKDAYS_IN_INTERVAL_CACHE_SIZE = 100;

    public static final byte NO_HOLIDAY = 0;

    public static final byte HALF_HOLIDAY = 1;

    public static final byte FULL_HOLIDAY = 2;

    /**
     * Holidays are read once, here. Later changes to holiday documents reach findHoliday, which
     * queries each time, but not isHoliday or getWorkingDays.
     */
    public Calendar( Document calendar ) {

        //set calendar
        this.calendar = calendar;

        //load holidays
        Query q = new Query(  );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.setDocumentType( "Holyday" );
        q.addQueryExpression( new QueryExpression( "Filiale", ( byte )0, calendar.getValue( "Filiale" ) ) );

        //initialize TreeMap
        holidays = calculateHolidays( calendar.getApplication(  ).performQuery( q ) );

    }

    /**
     * Expands each holiday entry into one map entry per covered date string. An entry for a date
     * already present replaces its mode, so the last entry read for a date wins.
     */
    protected TreeMap calculateHolidays( CollectionDocument c ) {

        //initialize
        TreeMap days = new TreeMap(  );

        //loop for all query results
        for( int i = 0; i < c.getDocumentCount(  ); i++ ) {

            //get document
            Document entry = c.getDocument( i );

            //calculate half or full day
            byte fullOrHalf = FULL_HOLIDAY;
            if( entry.hasValue( "HalfDay" ) && 
                !entry.getValue( "HalfDay" ).isNull(  ) && 
                entry.booleanValue( "HalfDay" ) ) fullOrHalf = HALF_HOLIDAY;

            //calculate days
            DateTime eBegin = entry.dateTimeValue( "DateBegin" );
            // Without a usable DateEnd, the holiday covers only its begin day.
            DateTime eEnd = entry.dateTimeValue( "DateBegin" );
            if( entry.getValue( "DateEnd" ) != null && !entry.getValue( "DateEnd" ).isNull(  ) ) eEnd = entry.dateTimeValue( "DateEnd" );
            DateTime actual = new DateTime( eBegin );
            // The end day is included. actual is advanced in place, which is what ends the loop.
            while( actual.compare( eEnd ) != 1 ) {
                days.put( actual.getDateString(  ), new Byte( fullOrHalf ) );
                actual.add( java.util.Calendar.DAY_OF_YEAR, 1 );
            }

        }

        //return
        return days;

    }

    /** 
     * returns whether the calendar says the given day is a 
     * NO_HOLIDAY, HALF_HOLIDAY or FULL_HOLIDAY
     *
     * @param day the given day
     */
    public byte isHoliday( DateTime day ) {

        //initialize
        byte holidayMode = NO_HOLIDAY;

        //calc state
        if( holidays.containsKey( day.getDateString(  ) ) ) holidayMode = ( ( Byte )holidays.get( day.getDateString(  ) ) ).byteValue(  );

        //return
        return holidayMode;

    }


    /**
     * Returns the holiday document for the given day, or null if the day is no holiday.
     *
     * @param date the date to search for
     */
    public Document findHoliday(DateTime date) {
	// Only entries whose DateBegin equals the date match, so a holiday spanning several days is
	// found only for its first day.
	Document holidayDoc = null;

	Application application = calendar.getApplication();

	Query query = new Query();
	// Access control is off, so holidays are found whatever the current user may read.
	query.setAccessControl(false);
	query.setDocumentType("Holyday");
	query.add(Query.exp("DateBegin", "=", new Value(date)));
	query.add(Query.exp("Filiale", "=", calendar.getValue("Filiale")));
	CollectionDocument result = application.performQuery(query);

	if (result.getDocumentCount() > 0) {
	    // When more than one holidays found, simply take the first one.
	    holidayDoc = result.getDocument( 0 );
	}

	return holidayDoc;
    }

    /** 
     * Calculates a Vector of DateTime-Objects with holidays in that period
     *
     * @param start startstamp
     * @param end endstamp
     */
    public Vector getHolidays( DateTime start, DateTime end ) {

        //initialize
        Vector days = new Vector(  );

        //start with first day of period
        DateTime day = new DateTime( start );

        //loop period
        while( day.compare( end ) <= 0 ) {
            
            //check day
            if( isHoliday( day ) != NO_HOLIDAY ) days.addElement( new DateTime( day ) );
            
            //next day
            day.add( java.util.Calendar.DATE, 1 );
            
        }
        
        //return
        return days;

    }

    /** 
     * Returns number of working hours per day
     */
    public double getWorkingHoursDay( ) {

        return calendar.doubleValue( "WorkingHoursDay" );

    }

    /** 
     * Returns number of working days per week
     */
    public double getWorkingDaysWeek( ) {

        return calendar.doubleValue( "WorkingDaysWeek" );

    }

    /** 
     * Returns number of working hours per week
     */
    public double getWorkingHoursWeek( ) {

        return calendar.doubleValue( "WorkingHoursWeek" );

    }

    /** 
     * Returns the work begin, or null if not set
     */
    public DateTime getWorkBegin( ) {

        if( calendar.hasValue( "WorkBegin" ) ) return calendar.dateTimeValue( "WorkBegin" );
        else return null;
        
    }

    /** 
     * Calculates number of effective working days from begin to end
     *
     * @param begin startstamp for interval
     * @param end endstamp for interval
     */
    public double getWorkingDays( DateTime begin, DateTime end ) {

        //forward call
        return getWorkingDays( begin, end, null );

    }
	
    /** 
     * Calculates number of effective working days from begin to end
     *
     * @param begin startstamp for interval
     * @param end endstamp for interval
     * @param cache a cache Hashtable of Strings(Key) with double(Value)
     */
    public double getWorkingDays( DateTime begin, DateTime end, Hashtable cache ) {

        //build caching key
        String periodString = begin.getDateString(  ) + "-" + end.getDateString(  );
        if( cache != null ) {

            //cache
            Double days = ( Double )cache.get( periodString );

            //check cache
            if( days != null ) return days.doubleValue(  );

        }

        //initialize
        double days = 0;
        // The ring buffer is searched linearly over at most WORKDAYS_IN_INTERVAL_CACHE_SIZE
        // entries.
        boolean foundInCache = false;

        //check cache
        int i;
        for( i = 0; i < WORKDAYS_IN_INTERVAL_CACHE_SIZE && i < workdaysInInterval.size(  ); i++ ) {

            //get cache element
            Object[] cacheElement = ( Object[] )workdaysInInterval.elementAt( i ); 

            //if found, get
            if( ( (String)cacheElement[0] ).equals( periodString ) ) {
                foundInCache = true;
                days = ( (Double)cacheElement[1] ).doubleValue(  ); 
                break;
            }

        }

        //not in cache? calculate directly
        if( !foundInCache ) {

            //initialize
            DateTime actual = new DateTime( begin );
            
            //loop all days but last
            while( actual.compare( end ) < 0 ) {
            
                //get status for this day
                byte holidayMode = isWorkingDay( actual );
                
                //handle status
                if( holidayMode == NO_HOLIDAY ) days++;
                else if( holidayMode == HALF_HOLIDAY ) days += 0.5;
                
                //next day
                actual.add( java.util.Calendar.DAY_OF_YEAR, 1 );
                
            }

            //store to ring buffer cache
            Object[] cacheElement = new Object[2];
            cacheElement[0] = periodString;
            cacheElement[1] = new Double( days );
            // The buffer grows by addElement until it holds 100 entries. After that the index
            // wraps to 0 and overwrites the oldest entry.
            workdaysInIntervalIndex++;
            if( workdaysInIntervalIndex == WORKDAYS_IN_INTERVAL_CACHE_SIZE ) workdaysInIntervalIndex = 0;
            if( workdaysInInterval.size(  ) <= workdaysInIntervalIndex ) workdaysInInterval.addElement( cacheElement );
            else workdaysInInterval.set( workdaysInIntervalIndex, cacheElement ); 

        }

        //store to cache
        if( cache != null ) cache.put( begin.getDateString(  ) + "-" + end.getDateString(  ), new Double( days ) );

        //return
        return days;

    }

    /**
     * As getWorkingDays(begin, end, cache); with includeEnd the end day counts as well.
     */
    public double getWorkingDays( DateTime begin, DateTime end, Hashtable cache, boolean includeEnd ) {

        if( !includeEnd ) return getWorkingDays( begin, end, cache );
        DateTime afterEnd = new DateTime( end );
        afterEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
        return getWorkingDays( begin, afterEnd, cache );

    }

    /** 
     * returns whether a specific day will be a free day or not
     *
     * @param day date
     */
    public byte isWorkingDay( DateTime day ) {

        //check day for day of week is non free
        if( !isWorkDay( day ) ) return FULL_HOLIDAY;

        //get day and return
        byte dayMode = isHoliday( day );
        return dayMode;

    }

    /** 
     * returns whether a specific day will be a work day
     *
     * @param day date
     */
    public boolean isWorkDay( DateTime day ) {

        //get week day
        int weekDay = day.get( java.util.Calendar.DAY_OF_WEEK );
                
        //handle freeing of sundays and saturdays
                
        //shift so that monday becomes the first day
        weekDay -= 2;
                
        //handle negative index effect
        weekDay += 7;
                
        //get modulo
        weekDay %= 7;
                
        //examine
        if( weekDay < getWorkingDaysWeek(  ) ) {

            //true
            return true;

        }

        //false
        return false;

    }

    /** 
     * Returns the calendar document
     */
    public Document getDocument( ) {
        return calendar;
    }

}
