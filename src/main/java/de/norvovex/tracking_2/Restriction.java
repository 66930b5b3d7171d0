/*
 * Keeps allowed and denied time windows per DayType plus a list of special rule names, and trims
 * requested periods for one day against them. allow, deny and setSpecial build the rules. restrict
 * then keeps only what the day's matching allow windows cover, removes what the matching deny
 * windows cover, and passes the rest to specialRestrict, in that order. When messages are on, each
 * step can log an error or warning on the time tracker for what it removed. The stored windows are
 * moved onto the evaluated day in place on each call.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.WorkingTimeUtils;
import de.norvovex.project.Employee;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class Restriction implements TimeTrackerConstants {
    
    /**
     * Several windows added for the same DayType accumulate in one TimePeriods.
     */
    private Map allow = new HashMap();          // DayType --> TimePeriods
    private Map deny = new HashMap();           // DayType --> TimePeriods
    
    /**
     * Rule names in the order they were added; specialRestrict applies them in that order.
     */
    private List special = new ArrayList();   // Special
    
    private TimeTrackerBase timeTracker;
    
    public Restriction( TimeTrackerBase timeTracker ) {
        this.timeTracker = timeTracker;
    }
    
    /**
     * Stores a new TimePeriod built from the given start and end instead of the caller's object,
     * and creates the DayType's list on first use.
     */
    public void allow( DayType dayType, TimePeriod period ) {
        
        DateTime start = period.getStart();
        DateTime end = period.getEnd();
        
        period = new TimePeriod(start, end);
        
        TimePeriods p = (TimePeriods) allow.get( dayType );
        if ( p == null ) {
            p = new TimePeriods();
            allow.put( dayType, p );
        }
        p.add( period );
    }
    
    public void deny( DayType dayType, TimePeriod period ) {
        
        DateTime start = period.getStart();
        DateTime end = period.getEnd();
        
        period = new TimePeriod(start, end);
        
        TimePeriods p = (TimePeriods) deny.get( dayType );
        if ( p == null ) {
            p = new TimePeriods();
            deny.put( dayType, p );
        }
        p.add( period );
    }
    
    /**
     * Cut allowed regions out of the given time period and return the
     * new, restricted time period. The given day is used to evaluate the day
     * type (e.g. saturday, working day) and to change the day of the time
     * period in order to match the requested day.
     *
     * Error messages will be generated if denied periods exist, i.e. the
     * restriction evaluates to zero.
     *
     * @param periods the periods which shall be restricted
     * @param dependent the day for which the restriction shall be evaluated
     * @return the cut off time periods
     */
    public TimePeriods restrict( TimePeriods periods, Day dependent, TTType type, String name) {
        
        // Same as the five-argument form, with messages turned on.
        return restrict( periods, dependent, type, name, true );
        
    }
    
    /**
     * Cut allowed regions out of the given time period and return the
     * new, restricted time period. The given day is used to evaluate the day
     * type (e.g. saturday, working day) and to change the day of the time
     * period in order to match the requested day.
     *
     * Error messages will be generated if denied periods exist, i.e. the
     * restriction evaluates to zero.
     *
     * @param periods the periods which shall be restricted
     * @param dependent the day for which the restriction shall be evaluated
     * @param showMessages Generate error messages only if true.
     * @return the cut off time periods
     */
    public TimePeriods restrict( TimePeriods periods, Day dependent, TTType type, String name, boolean showMessages) {
        
        Application application = timeTracker.getApplication();
        
        DateTime date = dependent.getDay();
        // Year and day of year let setDay move each stored window onto this date; the window
        // objects held in the maps are changed in place.
        int year = date.get( Calendar.YEAR );
        int day = date.get( Calendar.DAY_OF_YEAR );
        
        TimePeriods temp = new TimePeriods();
        boolean useTemp = false;
        
        Iterator allowTypes = allow.keySet().iterator();
        String vacationExceededMessage = "";
        while ( allowTypes.hasNext() ) {
            
            // Set for every allow entry, matching or not. Once any allow rule exists, a day whose
            // types match none of them ends up with no periods at all.
            useTemp = true;
            DayType dayType = (DayType) allowTypes.next();
            
            if ( ! dependent.isDayType( dayType ) ) {
                continue;
            }
            
            // The vacation limit is checked against the requested hours. When it is exceeded, this
            // type's window adds nothing to temp, and the message is appended to the error
            // reported below.
            Employee employee = new Employee(timeTracker.getEmployee());
            de.norvovex.pmkernel.Employee employeeEnt = new EmployeeDocument(employee.getDocument());
            if (WorkingTimeUtils.vacationLimitExceeded(employeeEnt, name, date.getTime(), periods.getTimeInHours())) {
                
                String presence = application.getCaption("Value.Presence", name);
                vacationExceededMessage = new LocalizedString("TimeTracker", "Vacation entitlement for $0 has been exceeded", presence).toString(application);
                
            } else {
                
                TimePeriods p = (TimePeriods) allow.get( dayType );
                p.setDay( year, day );
                // The part of the requested periods inside the allowed window is collected in
                // temp, which becomes the result below.
                TimePeriods cut = periods.cut( p );
                
                if ( cut != null ) {
                    temp.add( cut );
                }
                
            }
            
        }
        
        if ( useTemp == true ) {
            
            TimePeriods restricted = periods.cutOut( temp );
            // What lies outside every collected window is reported only if it has a non-zero
            // length and messages are on. JOB entries are named by their raw name, all others by
            // their Value.Presence caption.
            if ((restricted != null) && (restricted.getTimeInHours() != 0) && (showMessages)) {
                
                String periodCaption = application.getCaption("Value.Presence", name);
                if (type == TTType.JOB) {
                    periodCaption = name;
                }
                
                timeTracker.addMessage(date, LogLevel.ERROR, new LocalizedString(null, application.getCaption("TimeTracker", "Unable to add period") + " " + periodCaption + " " + application.getCaption("TimeTracker", "during period") + " " + restricted + ": " + application.getCaption("TimeTracker", "Not Allowed") + " <br>" + vacationExceededMessage));
                
            }
            
            periods = temp;
            
        }
        
        // Each matching deny rule removes its windows from what the allow step kept.
        Iterator denyTypes = deny.keySet().iterator();
        while ( denyTypes.hasNext() ) {
            
            DayType dayType = (DayType) denyTypes.next();
            
            if ( ! dependent.isDayType( dayType ) ) {
                continue;
            }
            
            TimePeriods p = (TimePeriods) deny.get( dayType );
            p.setDay( year, day );
            
            // A copy taken before the removal; subtracting the remainder from it leaves only the
            // denied part, which is what the message reports. For example, 8:00–12:00 checked
            // against a denied 11:00–13:00 keeps 8:00–11:00 and reports 11:00–12:00.
            TimePeriods cut = new TimePeriods();
            cut.add( periods );
            
            periods = periods.cutOut( p );
            
            // Show cut elements if there is something left
            cut = cut.cutOut( periods );
            if ( cut.getTimeInHours() != 0 && (showMessages)) {
                
                String periodCaption = application.getCaption("Value.Presence", name);
                if (type == TTType.JOB) {
                    periodCaption = name;
                }
                
                timeTracker.addMessage(date, LogLevel.ERROR, new LocalizedString(null, application.getCaption("TimeTracker", "Unable to add period") + " " + periodCaption + " " + application.getCaption("TimeTracker", "during period") + " " + cut + ": " + application.getCaption("TimeTracker", "Denied")));
                
            }
            
        }
        
        // Special rules see only what survived the allow and deny steps.
        periods = specialRestrict( periods, type, name, dependent, showMessages );
        return periods;
        
    }
    
    /**
     * Appends without checking, so a rule added twice is applied twice.
     */
    public void setSpecial( String s ) {
        special.add( s );
    }
    
    /**
     * Applies each special rule in turn; null and NONE entries are skipped, and names it does not
     * recognise change nothing. The month rule can empty the result and returns at once, skipping
     * any later rules.
     */
    private TimePeriods specialRestrict( TimePeriods periods, TTType type, String name, Day dependent, boolean showMessages ) {
        
        Application application = timeTracker.getApplication();
        
        for ( int i = 0; i < special.size(); i++ ) {
            
            String spec = (String) special.get( i );
            
            if ( spec == null ) {
                continue;
            }
            
            if ( spec.equals( "NONE" ) ) {
                continue;
            }
            
            // PD is measured in minutes per day
            if ( spec.equals( "Duration_Max_PD" ) ) {
                
                // Check performed time of this special kind
                TimePeriods current = dependent.getTimePeriodsFor( type, name );
                // The daily cap in minutes is working hours per day times 60. The time already
                // used is the tracked minutes for this type and name plus the unfixed hours
                // converted to minutes.
                double maxTime = timeTracker.workingHoursDay() * 60;
                double actualTime = current.getTimeInMinutes() + dependent.getUnfixedTime( type, name ) * 60;
                TimePeriod addPeriod = null;
                int j = 0;
                // Walks the periods in their stored order, adding each one while the total stays
                // within the cap. Example: with a cap of 480, 420 used and periods of 45 and 30
                // minutes, the first brings the total to 465 and the second would reach 495. So
                // addPeriod keeps the second period's first 15 minutes and j stops at 1.
                for ( ; j < periods.periodCount(); j++ ) {
                    TimePeriod period = periods.getPeriod( j );
                    if ( actualTime + period.getMinutes() > maxTime ) {
                        if ( maxTime > actualTime ) {
                            addPeriod = new TimePeriod( period );
                            DateTime end = new DateTime( addPeriod.getStart() );
                            // The int cast truncates the remaining time to whole minutes.
                            end.add(Calendar.MINUTE, (int) (maxTime - actualTime));
                            addPeriod.setEnd( end );
                        }
                        break;
                    } else {
                        actualTime += period.getMinutes();
                    }
                }
                
                // Delete any periods that are too much
                while ( periods.periodCount() > j ) {
                    // Removes every period from index j on, including the one that was split. For
                    // the split period the warning shows only the dropped part, because the kept
                    // start is cut out of it.
                    TimePeriod tempPeriod = periods.getPeriod( j );
                    TimePeriods cut = new TimePeriods();
                    cut.add( tempPeriod );
                    if ( addPeriod != null ) {
                        cut = tempPeriod.cutOut( addPeriod );
                    }
                    if (showMessages) {
                        
                        String periodCaption = application.getCaption("Value.Presence", name);
                        if (type == TTType.JOB) {
                            periodCaption = name;
                        }
                        
                        timeTracker.addMessage(dependent.getDay(), LogLevel.WARNING, new LocalizedString(null, application.getCaption("TimeTracker", "Removing period") + " " + periodCaption + " " + application.getCaption("TimeTracker", "from") + " " + cut + ": " + application.getCaption("TimeTracker", "Period exceeds PD")));
                    }
                    periods.remove( j );
                }
                if ( addPeriod != null ) {
                    // The trimmed start of the split period is added back after the removals.
                    periods.add( addPeriod );
                }
                
            } else if ( spec.equals( "WorkTime_Month_FulFilled" ) ) {
                
                Employee employee = new Employee(timeTracker.getEmployee());
                
                // Start becomes the first of the month and end the day before the evaluated day.
                // The check below skips workTimeExceptOverTime when start compares as later than
                // end, as on the first of the month.
                DateTime startTime = new DateTime(dependent.getDay());
                DateTime endTime = new DateTime(dependent.getDay());
                
                startTime.set(Calendar.DAY_OF_MONTH, 1);
                endTime.add(Calendar.DAY_OF_MONTH, -1);
                
                // Get worked time up to the previous day
                double workingTime = 0;
                if ( startTime.compare( endTime ) != 1 ) {
                    workingTime = employee.workTimeExceptOverTime(startTime, endTime);
                }
                
                // Add work time of current day
                Hashtable times = dependent.getTimes();
                // Adds today's presence periods under every key except OverTime, so overtime
                // entries do not count toward the month.
                Hashtable presences = (Hashtable) times.get( TTType.PRESENCE );
                TimePeriods actualDay = new TimePeriods();
                if (presences != null) {
                    for ( Enumeration e = presences.keys(); e.hasMoreElements(); ) {
                        String key = (String) e.nextElement();
                        if ( key.equals( "OverTime" ) ) continue;
                        Vector entries = (Vector) presences.get( key );
                        for ( int j = 0; j < entries.size(); j++ ) {
                            actualDay.add( (TimePeriod) entries.elementAt( j ) );
                        }
                    }
                }
                
                workingTime += actualDay.getTimeInHours();
                
                // Going from the first of the month one month forward and one day back gives the
                // month's last day, so the requirement covers the whole month.
                endTime = new DateTime(startTime);
                endTime.add(Calendar.MONTH, 1);
                endTime.add(Calendar.DAY_OF_MONTH, -1);
                
                // Calculate required work time this month
                double required = timeTracker.getCalendar().getWorkingHoursDay() *
                                  timeTracker.getCalendar().getWorkingDays( startTime, endTime );
                
                // Until the time tracked up to today reaches the whole month's requirement, every
                // requested period is dropped. Example: 8 hours on 20 working days requires 160,
                // so with 150 worked the result is empty.
                if ( required > workingTime ) {
                    if (showMessages) {
                        
                        String periodCaption = application.getCaption("Value.Presence", name);
                        if (type == TTType.JOB) {
                            periodCaption = name;
                        }
                        
                        timeTracker.addMessage(dependent.getDay(), LogLevel.WARNING, new LocalizedString(null,application.getCaption("TimeTracker", "Removing period") + " " + periodCaption + ": " + application.getCaption("TimeTracker", "WorkTime for month was not fulfilled")));
                    }
                    return new TimePeriods();
                }
                
            }
            
        }
        
        return periods;
        
    }
    
    /**
     * Debug dump of the allow and deny maps; the special rules are not included.
     */
    public String toString() {
        StringList str = new StringList( "\n" );
        str.add( "" );
        str.add( "---------------------------------------------------" );
        str.add( "Restriction:" );
        str.add( "" );
        str.add( "allow = " + allow );
        str.add( "" );
        str.add( "deny = " + deny );
        str.add( "---------------------------------------------------" );
        return str.toString();
    }
    
}
