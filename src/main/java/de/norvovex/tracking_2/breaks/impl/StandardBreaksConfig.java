/*
 * Picks the break rule string for a date from the time tracker configuration's setting for that
 * weekday.
 */
package de.norvovex.tracking_2.breaks.impl;

import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.breaks.BreaksConfig;

import java.util.Calendar;

public class StandardBreaksConfig implements BreaksConfig {


    private TimeTracker timeTrackerConfig;



    public StandardBreaksConfig( TimeTracker aTimeTrackerConfig ) {
        timeTrackerConfig = aTimeTrackerConfig;
    }



    /**
     * Only the day of the week matters, not the month, whatever the parameter name says; the
     * manager caches parsed rules per weekday, so each manager instance asks this at most once per
     * weekday.
     */
    public String getBreaks( DateTime month ) {
        
        // get configuration
        int weekday= month.get( Calendar.DAY_OF_WEEK );
        
        if( weekday==Calendar.MONDAY ) {
            return timeTrackerConfig.getBreaksMonday() ;
        } else if( weekday==Calendar.TUESDAY ) {
            return timeTrackerConfig.getBreaksTuesday() ;
        } else if( weekday==Calendar.WEDNESDAY ) {
            return timeTrackerConfig.getBreaksWednesday() ;
        } else if( weekday==Calendar.THURSDAY ) {
            return timeTrackerConfig.getBreaksThursday() ;
        } else if( weekday==Calendar.FRIDAY ) {
            return timeTrackerConfig.getBreaksFriday() ;
        } else if( weekday==Calendar.SATURDAY ) {
            return timeTrackerConfig.getBreaksSaturday() ;
        } else {
            // Any day not matched above, which among the Calendar weekday constants leaves only
            // Sunday, falls through to this branch.
            return timeTrackerConfig.getBreaksSunday();
        }
        
    }


}
