/*
 * Memoizes intermediate results of a calculation in plain HashMaps: calendars by filiale, planned
 * working time per employee and date, work-load info per employee and date range, absences per
 * employee, and a daily holiday value per time interval. Each get/put pair reads and writes only
 * its own map. A get returns null on a miss, so the caller computes the value, puts it, and reads
 * it back later. Nothing is ever removed, so an instance only fits inputs that stay unchanged for
 * its lifetime.
 */
package de.norvovex.pmkernel.cache;

import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.info.WorkLoadInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Ausreichend flacher Cache.
 * 
 * Wir gehen davon aus, dass eine Berechnung nicht voraussetzt,
 * daß zwischendurch wieder Items aus dem Cache entfernt werden.
 */	
public class ComputationCache {
	
	/**
	 * Keyed by the calendar's own getFiliale value, so putting a second calendar with the same
	 * filiale replaces the first.
	 */
	private Map calendarCache = new HashMap();
	
	public Calendar getCalendar (String filiale) {
		return (Calendar)calendarCache.get(filiale);
	}
	
	public void putCalendar (Calendar calendar) {
		calendarCache.put(calendar.getFiliale(), calendar);
	}
	
	
	private Map plannedWorkingTimeCache = new HashMap();
	
	/**
	 * Builds a fresh SimpleCompoundKey for each lookup, so a hit depends on that key's
	 * equals/hashCode over employee and date. A null result means not yet computed, which keeps it
	 * apart from a stored 0.0.
	 */
	public Double getPlannedWorkingTime (Employee employee, Date date) {
		return (Double)plannedWorkingTimeCache.get( 
				new SimpleCompoundKey(employee, date) );
	}
	
	public void putPlannedWorkingTime (Employee employee, Date date, double time) {
		plannedWorkingTimeCache.put(
				new SimpleCompoundKey(employee, date),
				new Double(time) );
	}
	
	
	private Map workLoadCache = new HashMap();
	
	/**
	 * Start and end are both part of the key, so each distinct range is its own entry and
	 * overlapping ranges share nothing.
	 */
	public WorkLoadInfo getWorkLoad (Employee employee, Date start, Date end) {
		return (WorkLoadInfo)workLoadCache.get( 
				new SimpleCompoundKey(employee, start, end) );
	}
	
	public void putWorkLoad (Employee employee, Date start, Date end, WorkLoadInfo workLoad) {
		workLoadCache.put(
				new SimpleCompoundKey(employee, start, end),
				workLoad );
	}
	
	
	private Map waitingMilestonesCache = new HashMap();

	/**
	 * Hands out the live map: callers read and fill it directly, and the setter swaps the whole
	 * map rather than merging.
	 */
	public Map getWaitingMilestonesCache() {
		return waitingMilestonesCache;
	}
	
	public void setWaitingMilestonesCache(Map waitingMilestonesCache) {
		this.waitingMilestonesCache = waitingMilestonesCache;
	}
	
	
	private Map absencesCache = new HashMap();
	
	public DateList getAbsences (Employee employee) {
		return (DateList)absencesCache.get(employee);
	}
	
	public void putAbsences (Employee employee, DateList absences) {
		absencesCache.put(employee, absences);
	}
	
	
	/**
	 * Keys are TimePeriod intervals and values are the daily holiday as Double; getHolidayInterval
	 * searches the keys, getDailyHoliday reads the value.
	 */
	private Map holidayIntervals = new HashMap();

	/**
	 * Scans every key in turn and returns the first interval whose isInside accepts the date;
	 * returns null if none does or the map is empty. With overlapping intervals, which one wins
	 * follows HashMap iteration order, which is not defined.
	 */
	public TimePeriod getHolidayInterval (Date date) {
		DateTime dateTime = new DateTime(date);
		Iterator i = holidayIntervals.keySet().iterator();
		while ( i.hasNext() ) {
			TimePeriod interval = (TimePeriod)i.next();
			if ( interval.isInside(dateTime) ) {
				return interval;
			}
		}
		return null;
	}
	
	/**
	 * Registering the interval here is what makes it findable by getHolidayInterval; callers then
	 * pass that interval to getDailyHoliday.
	 */
	public void putDailyHoliday (TimePeriod interval, Double dailyHoliday) {
		holidayIntervals.put(interval, dailyHoliday);
	}
	
	public Double getDailyHoliday (TimePeriod interval) {
		return (Double)holidayIntervals.get(interval);
	}
	
	
	
}
