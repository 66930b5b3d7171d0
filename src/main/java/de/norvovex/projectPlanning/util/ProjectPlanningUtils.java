package de.norvovex.projectPlanning.util;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Job;

import java.util.TimeZone;

/**
 * Plannings are stored relative to their job, so they move and stretch with it: a time point as
 * its share of the job's period (0 at the job's start, 1 at its end), the hours as their share of
 * the job's estimated time. A time point is a day and the share of that day already passed.
 */
public class ProjectPlanningUtils {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The time point at the given share of the job's period. A point on a day boundary is the
     * start of the next day when it starts something, else the end of the day before.
     */
    public static PersonDayTime absoluteTimepoint( Job job, double relative, boolean start ) {
        double from = position( job.getStartTimepoint() );
        double to = position( job.getEndTimepoint() );
        PersonDayTime result = timepoint( from + relative * ( to - from ) );
        return start ? normalizeStart( result ) : normalizeEnd( result );
    }

    /**
     * The share of the job's period at which the time point lies; 0 for a job without duration.
     */
    public static double relativeTimepoint( Job job, PersonDayTime time ) {
        double from = position( job.getStartTimepoint() );
        double to = position( job.getEndTimepoint() );
        if ( to <= from ) {
            return 0.0;
        }
        return ( position( time ) - from ) / ( to - from );
    }

    /**
     * The hours that are the given share of the job's estimated time; without an estimate the
     * stored value is the hours themselves.
     */
    public static double absoluteTime( Job job, double relativeTime ) {
        double estimated = job.getEstimatedTime();
        return estimated > 0.0 ? relativeTime * estimated : relativeTime;
    }

    /**
     * The inverse of absoluteTime.
     */
    public static double relativeTime( Job job, double time ) {
        double estimated = job.getEstimatedTime();
        return estimated > 0.0 ? time / estimated : time;
    }

    /**
     * A start at the very end of a day becomes the start of the next day.
     */
    public static PersonDayTime normalizeStart( PersonDayTime time ) {
        if ( time.getPersonTime() >= 1.0 ) {
            DateTime next = new DateTime( time.getDay() );
            next.add( java.util.Calendar.DAY_OF_MONTH, 1 );
            return new PersonDayTime( next.getTime(), 0.0 );
        }
        return time;
    }

    /**
     * An end at the very start of a day becomes the end of the day before.
     */
    public static PersonDayTime normalizeEnd( PersonDayTime time ) {
        if ( time.getPersonTime() <= 0.0 ) {
            DateTime previous = new DateTime( time.getDay() );
            previous.add( java.util.Calendar.DAY_OF_MONTH, -1 );
            return new PersonDayTime( previous.getTime(), 1.0 );
        }
        return time;
    }

    /**
     * Days since the epoch (local time) plus the share of the day passed.
     */
    private static double position( PersonDayTime time ) {
        DateTime day = new DateTime( time.getDay() );
        day.setMidnight( false );
        long millis = day.getTime().getTime();
        long local = millis + TimeZone.getDefault().getOffset( millis );
        return Math.floor( (double) local / DAY ) + time.getPersonTime();
    }

    private static PersonDayTime timepoint( double position ) {
        double days = Math.floor( position );
        long local = (long) days * DAY;
        long millis = local - TimeZone.getDefault().getOffset( local );
        DateTime day = new DateTime( new java.util.Date( millis ) );
        day.setMidnight( false );
        return new PersonDayTime( day.getTime(), position - days );
    }

}
