/*
 * Wraps one employee Document and computes, from its Job, WorkingTime, TimeTracking, contract and
 * EmployeeTimeAccountChange records, the employee's load, available hours and time-account
 * balances. Capacity methods prorate each job's EstimatedTime by calendar working days and divide
 * the load by available hours. EmployeeCapacity and PeriodCapacityResult run their queries once
 * and reuse the results across many intervals or periods. The calculate* methods walk day by day
 * from a start date to an exclusive end and return unsaved account changes; calculateAndSetTimes
 * saves them, and recalculateTimes then sums them into the employee's fields. Static helpers keep
 * access groups, the login user and project pick lists in step with the employee.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueComparator;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.util.InvalidDateException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 * Utility class to access employee Documents
 *
 */
public class Employee {

    /**
     * The wrapped employee record. Every method reaches the Application, the Projectile object and
     * the datastore through it. Several methods (getYearlyVacation, calculateAndSetTimes,
     * recalculateTimes, resetTimeAccounts) reload, modify and save this same instance, so unsaved
     * edits a caller made on it can be lost or written out as a side effect.
     */
    protected Document employee;

    public Employee( final Document employee ) {
        this.employee = employee;
    }

    /**
     *
     * @return the current workbegin of the employee
     *
     */

    public DateTime getWorkBegin() {
        // A non-null WorkBegin stored on the employee wins over the calendar. The hasValue check
        // comes first so employees whose template has no WorkBegin field go straight to the
        // calendar.
        if ( employee.hasValue( "WorkBegin" ) )
            if ( employee.dateTimeValue( "WorkBegin" ) != null )
                return employee.dateTimeValue( "WorkBegin" );
        // Any exception while resolving the calendar, including a failing getCalendar lookup, is
        // handed to the application's handler. The method then falls through to the fixed value
        // below instead of propagating it.
        try {
            DateTime time = getCalendar().getWorkBegin();
            if ( time != null ) return time;
        } catch ( Exception ex ) {
            employee.getApplication().handleException( ex );
        }
        // Final fallback when neither the employee nor its calendar yields a begin time: a Value
        // built from the string "08:00" with type byte 6, read back through dateTimeValue().
        return new Value( "08:00", ( byte ) 6 ).dateTimeValue();
    }


    /**
     *
     * @return the calendar of the employee's filial
     *
     */

    public Calendar getCalendar() {
        // The Projectile object is shared application data stored under the key "Projectile". The
        // calendar is chosen by the employee's Filiale string. Nothing is cached here, so every
        // method that needs the calendar repeats this lookup, and a changed Filiale takes effect
        // on the next call.
        Application application = employee.getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        return projectile.getCalendar( employee.stringValue( "Filiale" ) );
    }

    /**
     *
     * @return the name of the employee
     *
     */

    public String getName() {
        return employee.getDisplayName( false );
    }

    /**
     *
     * @return the capacity of this employee from begin to end including
     *      holiday and spare time compensation
     *
     */

    public double getCapacity( final DateTime begin, final DateTime end ) {
        // Delegates with projectTimeOnly false, so WorkingTime absence entries are added to the
        // job load, and with no job excluded.
        return getCapacity( begin, end, false );
    }

    /**
     *
     * @return the capacity of this employee from begin to end
     *
     */

    public double getCapacity( final DateTime begin, final DateTime end, final boolean projectTimeOnly ) {
        return getCapacity( begin, end, projectTimeOnly, null );
    }

    /**
     *
     * @return the capacity of this employee from begin to end with a Job ignored.
     *
     */

    public double getCapacity( final DateTime begin, final DateTime end, final boolean projectTimeOnly, final Document excludeJob ) {
        // Runs two queries per call, one for jobs and one for absences. For many intervals,
        // getCapacity() with EmployeeCapacity avoids repeating them.
        Application application = employee.getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );

        // The configured spare time compensation Presence value, or null when none is set. Entries
        // with this Presence are kept out of the absence sum both in the query and in
        // getWorkingTimeExceptPresence.
        String spareTimeCompensation = projectile.getSpareTimeCompensation();

        Query q;

        // First query: every Job linked to this employee through its Employee field. Access
        // control is off, so the result does not depend on the rights of the user running the
        // calculation.
        q = new Query();
        q.setDocumentType( "Job" );
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.addQueryExpression( new QueryExpression(
                                  "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        // When excludeJob is given, an expression with operator code 1 on the Job field, holding
        // that job's Job value, is added to the query. This is how a single job is left out of the
        // sum.
        if ( excludeJob != null )
            q.addQueryExpression( new QueryExpression(
                                      "Job", ( byte ) 1, excludeJob.getValue( "Job" ) ) );
        CollectionDocument jobs = application.performQuery( q );
        double jobTime = 0;
        // Each job adds the part of its EstimatedTime that falls into begin..end, prorated by
        // working days in getWorkingTimeJob. Jobs without both planning dates add 0.
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            jobTime += getWorkingTimeJob( job, begin, end );
        }

        double plannedTime = 0;
        // With projectTimeOnly set, the WorkingTime query is skipped entirely and plannedTime
        // stays 0, so the result reflects job load alone.
        if ( !projectTimeOnly ) {
            q = new Query();
            q.setDocumentType( "WorkingTime" );
            q.setAccessControl( false );
            q.addQueryExpression( new QueryExpression(
                                      "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
            // Present entries and, if configured, spare time compensation entries are filtered out
            // in the query. getWorkingTimeExceptPresence applies the same two filters again per
            // document, so the sum is the same even if the query kept such entries.
            q.add( Query.exp( "Presence", "!=", new Value( "Present" ) ) );
            if ( spareTimeCompensation != null )
                q.add( Query.exp( "Presence", "!=", new Value( spareTimeCompensation ) ) );
            CollectionDocument workingTimes = application.performQuery( q );
            for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
                Document workingTime = workingTimes.getDocument( i );
                // Only entries whose Date lies within begin..end, both ends included, add their
                // Duration.
                plannedTime += getWorkingTimeExceptPresence( workingTime, begin, end );
            }
        }

        double availableTime = getAvailableTime( begin, end );
        // No available hours (an interval outside the DateHired..Extradate span, or without
        // working days) reports the employee as fully loaded at 100 instead of dividing by zero.
        if ( availableTime == 0 ) return 100.0;

        // Load as a percentage of available hours, rounded to two decimals through Value.round(2).
        // Example: 30 h of jobs plus 8 h of absences against 160 available hours gives 38 / 160 *
        // 100 = 23.75.
        Value temp = new Value( ( jobTime + plannedTime ) / availableTime * 100.0 );
        temp.round( 2 );
        return temp.doubleValue();
    }

    /**
     *
     * @return the estimated capacity of this employee from begin to end
     *
     */

    public double getEstimatedCapacity( final DateTime begin, final DateTime end ) {
        return getEstimatedCapacity( begin, end, null );
    }

    /**
     *
     * @return the estimated capacity of this employee from begin to end with a Job ignored.
     *
     */

    public double getEstimatedCapacity( final DateTime begin, final DateTime end, final Document excludeJob ) {
        // Same structure as getCapacity, except that each job's share is weighted by its project's
        // Probability and absences are always counted, since there is no projectTimeOnly flag.
        Application application = employee.getApplication();

        Query q = new Query();
        q.setDocumentType( "Job" );
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.addQueryExpression( new QueryExpression(
                                  "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        if ( excludeJob != null )
            q.addQueryExpression( new QueryExpression(
                                      "Job", ( byte ) 1, excludeJob.getValue( "Job" ) ) );
        CollectionDocument jobs = application.performQuery( q );
        double jobTime = 0;
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            double localJobTime = getWorkingTimeJob( job, begin, end );

            // Probability is a percentage, and 100 is the default. A job without Project, a
            // project without a Probability field or with a null Probability, or a project that
            // cannot be read all count at full weight.
            double probability = 100.0;
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            if ( projectLink != null ) {
                // Access control is switched off on the link before reading the project. An
                // AccessException is swallowed and leaves the probability at 100.
                projectLink.setAccessControl( false );
                try {
                    Document project = application.getDocument( projectLink );
                    if ( project.hasValue( "Probability" ) ) if ( !project.getValue( "Probability" ).isNull() )
                            probability = project.doubleValue( "Probability" );
                } catch ( DatastoreException ex ) {
                    // A datastore error while reading the project is reported but does not stop
                    // the loop; that job then counts at 100 percent.
                    application.handleException( ex );
                } catch ( AccessException ex ) {}
            }

            // Example: 20 h of job time inside the interval on a project with Probability 40 adds
            // 20 * 40 / 100 = 8 h.
            jobTime += localJobTime * probability / 100.0;
        }

        q = new Query();
        q.setDocumentType( "WorkingTime" );
        q.setAccessControl( false );
        q.addQueryExpression( new QueryExpression(
                                  "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        // Unlike getCapacity, only Present is filtered in this query. Spare time compensation
        // entries are removed afterwards, per document, by getWorkingTimeExceptPresence, so both
        // methods count the same absences.
        q.add( Query.exp( "Presence", "!=", new Value( "Present" ) ) );
        CollectionDocument workingTimes = application.performQuery( q );
        double plannedTime = 0;
        for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
            Document workingTime = workingTimes.getDocument( i );
            plannedTime += getWorkingTimeExceptPresence( workingTime, begin, end );
        }

        double availableTime = getAvailableTime( begin, end );
        // Same 100 fallback and two-decimal rounding as getCapacity.
        if ( availableTime == 0 ) return 100.0;

        Value temp = new Value( ( jobTime + plannedTime ) / availableTime * 100.0 );
        temp.round( 2 );
        return temp.doubleValue();
    }

    /**
     *
     * @return the total time in hours that this employee is available from begin to end.
     *
     */

    public double getAvailableTime( DateTime begin, DateTime end ) {
        // Returns hours, not a percentage. It is the denominator of every capacity figure in this
        // class and in the nested classes.
        Calendar calendar = getCalendar();

        double days = 0.0;

        getWorkingDaysWeek();

        // DateHired and Extradate clip the interval to the employment span. Either field may be
        // missing or null, and then that side is left open.
        DateTime employeeHired = null;
        if ( employee.hasValue( "DateHired" ) )
            if ( !employee.getValue( "DateHired" ).isNull() )
                employeeHired = employee.dateValue( "DateHired" );

        if ( employeeHired != null ) {
            // Hired after the interval ends: nothing is available, and 0 makes the capacity
            // methods return 100.
            if ( employeeHired.compare( end ) > 0 ) return 0;
            // A hire date after begin moves the start forward to the hire date. Only the local
            // begin changes; the caller's object is not touched.
            if ( begin.compare( employeeHired ) < 0 )
                begin = new DateTime( employeeHired );
        }

        DateTime employeeQuit = null;
        if ( employee.hasValue( "Extradate" ) )
            if ( !employee.getValue( "Extradate" ).isNull() )
                employeeQuit = employee.dateValue( "Extradate" );

        if ( employeeQuit != null ) {
            // Left before the interval starts: 0 hours.
            if ( employeeQuit.compare( begin ) < 0 ) return 0;
            // An Extradate before end moves the end back to that date.
            if ( end.compare( employeeQuit ) > 0 ) end = new DateTime( employeeQuit );
        }

        // Copies of the clipped dates go to the calendar. The count is fractional-capable (double)
        // and is multiplied by the daily hours below.
        days = calendar.getWorkingDays( new DateTime( begin ), new DateTime( end ) );
        // The daily rate is taken for the clipped begin day only, so one contract's WorkTime
        // applies to the whole interval. Example: 20 working days, 8 calendar hours and WorkTime
        // 50 give 20 * 4 = 80 h.
        return days * getWorkingTimeDay( begin );
    }


    /**
     *
     * @return the time in hours that this employee is available from begin to end.
     *      Subtracted are holiday times.
     */

    public double getWorkTime( DateTime begin, DateTime end ) {
        // Available hours minus booked holiday hours over the same interval.
        Application application = employee.getApplication();

        // Holyday WorkingTime entries of this employee, with Date compared against begin (operator
        // code 5) and end (operator code 2). Access control is off.
        Query vacationQuery = new Query();
        vacationQuery.setAccessControl( false );
        vacationQuery.setDocumentType( "WorkingTime" );
        vacationQuery.addQueryExpression( new QueryExpression(
                                              "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        vacationQuery.addQueryExpression( new QueryExpression(
                                              "Presence", ( byte ) 0, new Value( "Holyday" ) ) );
        vacationQuery.addQueryExpression( new QueryExpression(
                                              "Date", ( byte ) 5, new Value( begin ) ) );
        vacationQuery.addQueryExpression( new QueryExpression(
                                              "Date", ( byte ) 2, new Value( end ) ) );

        double allVacations = 0.0;
        // The Duration values of all matching entries are summed as hours.
        CollectionDocument vacations = application.performQuery( vacationQuery );
        for ( int i = 0; i < vacations.getDocumentCount(); i++ ) {
            allVacations += vacations.getDocument( i ).doubleValue( "Duration" );
        }

        // Example: 80 available hours and two 8 h holiday entries give 64 h.
        double time = getAvailableTime( begin, end ) - allVacations;
        // More booked holiday than available time is clamped to 0 rather than returning a negative
        // figure.
        if ( time < 0.0 ) return 0.0;

        return time;
    }

    /**
     *
     * @return the time in hours the job needs from begin to end
     *
     */

    public double getWorkingTimeJob( final Document job,
                                     final DateTime begin, final DateTime end ) {
        return getWorkingTimeJob( job, begin, end, null );
    }

    /**
     *
     * @return the time in hours the job needs from begin to end. Uses the
     *      cache for performance optimization.
     *
     */

    public double getWorkingTimeJob( final Document job,
                                     final DateTime begin, final DateTime end,
                                     final Hashtable cache ) {
        // percent is the fraction of the job's planning span (BeginDatePlanning..EndDatePlanning)
        // that lies inside begin..end, counted in calendar working days. Missing planning dates
        // make it 0.
        double percent = getOverlappingPercentage( begin, end,
                         job.dateTimeValue( "BeginDatePlanning" ),
                         job.dateTimeValue( "EndDatePlanning" ), cache );

        double estimatedTime = job.doubleValue( "EstimatedTime" );
        // A negative EstimatedTime is treated as 0, so a job can never lower the load. Example: 40
        // h estimated, a 10-working-day job with 4 of those days in the interval: 0.4 * 40 = 16 h.
        if ( estimatedTime < 0.0 ) estimatedTime = 0.0;
        return percent * estimatedTime;
    }

    protected double getOverlappingPercentage( final DateTime timeBegin, final DateTime timeEnd,
            final DateTime jobBegin, final DateTime jobEnd ) {
        // Variant without a cache table.
        return getOverlappingPercentage( timeBegin, timeEnd, jobBegin, jobEnd, null );
    }

    protected double getOverlappingPercentage( final DateTime timeBegin, final DateTime timeEnd,
            final DateTime jobBegin, final DateTime jobEnd,
            final Hashtable cache ) {
        // Any null date on either side makes the overlap 0, so jobs with incomplete planning
        // contribute nothing.
        if ( timeBegin == null || timeEnd == null ) return 0;
        if ( jobBegin == null || jobEnd == null ) return 0;

        // Disjoint cases: the interval starts after the job ends, or ends before the job begins.
        // The compare results are tested for exactly 1 and -1.
        if ( timeBegin.compare( jobEnd ) == 1 ) return 0.0;
        if ( timeEnd.compare( jobBegin ) == -1 ) return 0.0;

        // The interval covers the whole job, so the full job counts (1.0) without consulting the
        // calendar.
        if ( timeBegin.compare( jobBegin ) != 1 && timeEnd.compare( jobEnd ) != -1 )
            return 1.0;

        // Partial overlap: clip to the intersection, taking the later of the two begins and the
        // earlier of the two ends.
        DateTime startTime = timeBegin;
        if ( startTime.compare( jobBegin ) == -1 ) startTime = jobBegin;
        DateTime endTime = timeEnd;
        if ( endTime.compare( jobEnd ) == 1 ) endTime = jobEnd;

        // Working days in the intersection divided by working days in the whole job. The cache
        // table, possibly null, is passed on to the calendar.
        int workingDays = getWorkingDays( startTime, endTime, cache );
        // An intersection without working days (for example a weekend-only overlap) gives 0, and
        // the second calendar call is not made.
        if ( workingDays == 0 ) return 0.0;
        int jobDays = getWorkingDays( jobBegin, jobEnd, cache );
        // A job span with no working days yields 0 instead of a division by zero.
        if ( jobDays == 0 ) return 0;

        // Example: a job with 10 working days, 3 of which fall inside the interval, gives 3 / 10 =
        // 0.3.
        double percentage = ( ( double ) workingDays ) / ( ( double ) jobDays );

        return percentage;
    }

    public int getWorkingDays( final DateTime begin, final DateTime end ) {
        // Variant without a cache table.
        return getWorkingDays( begin, end, null );
    }

    public int getWorkingDays( final DateTime begin, final DateTime end, final Hashtable cache ) {
        getWorkingDaysWeek();

        int totalDays = 0;

        Calendar calendar = getCalendar();
        new DateTime( begin );

        // The calendar's result is truncated to int. The cache table, possibly null, is passed
        // through unchanged, which is how EmployeeCapacity shares one table across many calls.
        totalDays = ( int ) calendar.getWorkingDays( begin, end, cache );

        return totalDays;
    }

    protected double getWorkingTimeExceptPresence( final Document workingTime,
            final DateTime begin, final DateTime end ) {
        // Hours of one absence entry if its date lies in begin..end. Present and spare time
        // compensation entries give 0 here, so the method can also be used on collections that
        // were not filtered by the query.
        if ( workingTime.stringValue( "Presence" ).equals( "Present" ) ) return 0.0;

        // Read from Projectile on every call; with EmployeeCapacity this runs once per absence
        // entry per interval.
        String spareTimeCompensation =
            ( ( Projectile ) employee.getApplication().getData( "Projectile" ) )
            .getSpareTimeCompensation();

        // A null setting means there is no compensation value to exclude.
        if ( spareTimeCompensation != null )
            if ( workingTime.stringValue( "Presence" ).equals( spareTimeCompensation ) ) return 0.0;

        DateTime day = workingTime.dateTimeValue( "Date" );
        // begin and end are inclusive: a Date equal to either still counts. The compare results
        // are checked for exactly 1 and -1.
        if ( begin.compare( day ) == 1 || end.compare( day ) == -1 ) return 0.0;

        // The full Duration counts; a single entry is not split across intervals.
        return workingTime.doubleValue( "Duration" );
    }

    /**
     *
     * @return the time in hours the employee works on a day
     *
     */

    public double getWorkingTimeDay( final DateTime day ) {
        // With contracts in use and a day given, the WorkTime percentage of the contract valid on
        // that day scales the calendar's daily hours. No contract, or a contract whose WorkTime is
        // null, falls back to the employee's own WorkTime.
        if ( day != null && useContracts() ) {
            Document contract = getContract( day );
            if ( contract != null ) if ( !contract.getValue( "WorkTime" ).isNull() ) {
                    return getCalendar().getWorkingHoursDay() *
                           contract.doubleValue( "WorkTime" ) / 100.0;
                }
        }

        // Example: 8 calendar hours per day and WorkTime 75 give 8 * 75 / 100 = 6 h.
        return getCalendar().getWorkingHoursDay() * employee.doubleValue( "WorkTime" ) / 100.0;
    }

    public double getWorkingDaysWeek() {
        // Number of working days per week as given by the employee's calendar.
        return getCalendar().getWorkingDaysWeek();
    }


    /**
     * Same lookup order as getWorkingTimeDay: the MaxCapability of the contract valid on day if it
     * is set, otherwise the employee's own MaxCapability value.
     */
    public double getMaxCapacity( final DateTime day ) {
        if ( day != null && useContracts() ) {
            Document contract = getContract( day );
            if ( contract != null ) if ( !contract.getValue( "MaxCapability" ).isNull() ) {
                    return contract.doubleValue( "MaxCapability" );
                }
        }

        return employee.doubleValue( "MaxCapability" );
    }

    public double employeeHolidays( final DateTime begin, final DateTime end ) {
        // Counts matching documents rather than summing Duration, so the result is a number of
        // Holyday entries, not hours.
        double holidays = 0;
        Application application = employee.getApplication();

        // No access control setting is made here, so the Query default applies, unlike the
        // capacity queries above. Date is compared against begin with operator code 5 and against
        // end with operator code 3.
        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.addQueryExpression( new QueryExpression(
                                      "Presence", ( byte ) 0, new Value( "Holyday" ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Date", ( byte ) 5, new Value( begin ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Date", ( byte ) 3, new Value( end ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        CollectionDocument holidaysColl = application.performQuery( query );
        // The entry count is returned as a double.
        holidays = holidaysColl.getDocumentCount();
        return holidays;
    }

    public double workTime( final DateTime begin, final DateTime end ) {
        // Sums Duration of the employee's WorkingTime entries between begin and end of any
        // Presence, including Present.
        double workTime = 0;
        Application application = employee.getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        // When set, entries with this Presence value are excluded in the query.
        String spareTimeCompensation = projectile.getSpareTimeCompensation();

        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.addQueryExpression( new QueryExpression(
                                      "Date", ( byte ) 5, new Value( begin ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Date", ( byte ) 3, new Value( end ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        if ( spareTimeCompensation != null ) {
            query.add( Query.exp(
                           "Presence", "!=", new Value( spareTimeCompensation ) ) );
        }
        // The loop bound is the size of the underlying collection, while documents are read by
        // index from the CollectionDocument.
        CollectionDocument workingTimeColl = application.performQuery( query );
        for ( int i = 0; i < workingTimeColl.getCollection().size(); i++ ) {
            workTime += workingTimeColl.getDocument( i ).doubleValue( "Duration" );
        }
        return workTime;
    }

    public double workTimeExceptOverTime( final DateTime begin, final DateTime end ) {
        // Same sum as workTime, with one more expression on Presence, operator code 1 and the
        // value OverTime.
        double workTime = 0;
        Application application = employee.getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        String spareTimeCompensation = projectile.getSpareTimeCompensation();

        Query query = new Query();
        query.setDocumentType( "WorkingTime" );
        query.addQueryExpression( new QueryExpression(
                                      "Date", ( byte ) 5, new Value( begin ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Date", ( byte ) 3, new Value( end ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        query.addQueryExpression( new QueryExpression(
                                      "Presence", ( byte ) 1, new Value( "OverTime" ) ) );
        if ( spareTimeCompensation != null ) {
            query.add( Query.exp(
                           "Presence", "!=", new Value( spareTimeCompensation ) ) );
        }
        CollectionDocument workingTimeColl = application.performQuery( query );
        for ( int i = 0; i < workingTimeColl.getCollection().size(); i++ ) {
            workTime += workingTimeColl.getDocument( i ).doubleValue( "Duration" );
        }
        return workTime;
    }

    public boolean trackJobStates() {
        // A constant false for this class; callers that branch on it take their non-tracking path.
        return false;
    }

    public CollectionDocument getJobs( final boolean useAccessControl ) {
        // All jobs linked to this employee. The caller chooses whether the current user's access
        // rights filter the result, and getTimesForPeriod passes its own flag through here.
        Query q = new Query();
        q.setAccessControl( useAccessControl );
        q.setDocumentType( "Job" );
        q.addQueryExpression( new QueryExpression(
                                  "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        CollectionDocument jobs = employee.getApplication().performQuery( q );
        return jobs;
    }

    public double[] getTimesForPeriod( final DateTime start, final DateTime end,
                                       final boolean useAccessControl,
                                       CollectionDocument jobs ) {
        // Returns {working time, job time} in hours for the period, both computed by getTimes.
        Application application = employee.getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        // The customization document named Projectile; its ProjectTimeIsWorkingTime flag decides
        // which Presence values are fetched below.
        Document config = projectile.getCustomization( "Projectile" );

        double workingTime = 0.0;
        double jobTime = 0.0;

        // A caller that already holds the job list can pass it in to skip this query; null loads
        // all of the employee's jobs.
        if ( jobs == null ) {
            jobs = getJobs( useAccessControl );
        }

        // Collects the TimeTracking entries of every job into one collection, one query per job. A
        // null start or end leaves that side of the Date range open.
        CollectionDocument timeTrackings = new CollectionDocumentImpl( application, "" );
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        
            Query q = new Query();
            q.setAccessControl( useAccessControl );
            q.setDocumentType( "TimeTracking" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            if ( start != null ) {
                q.addQueryExpression( new QueryExpression(
                        "Date", ( byte ) 5, new Value( start ) ) );
            }
            if ( end != null ) {
                q.addQueryExpression( new QueryExpression(
                        "Date", ( byte ) 3, new Value( end ) ) );
            }
            // Entries are matched to the job through its Job value.
            q.addQueryExpression( new QueryExpression(
                    "Job", ( byte ) 0, jobs.getDocument( i ).getValue( "Job" ) ) );
            // Each job's results are appended to the combined collection with the flag false.
            timeTrackings.add( application.performQuery( q ), false );
        }
        
        // One query for the employee's WorkingTime entries in the same Date range, restricted to
        // the Presence values getTimes reads.
        Query q = new Query();
        q.setAccessControl( useAccessControl );
        q.setDocumentType( "WorkingTime" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        if ( start != null ) {
            q.addQueryExpression( new QueryExpression(
                "Date", ( byte ) 5, new Value( start ) ) );
        }
        if ( end != null ) {
            q.addQueryExpression( new QueryExpression(
                "Date", ( byte ) 3, new Value( end ) ) );
        }
        q.addQueryExpression( new QueryExpression(
            "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
            
        // When project time counts as working time, only Holyday and Sickness entries are fetched,
        // because tracked job time is added by getTimes in place of Present hours. Otherwise
        // Present entries are fetched as well.
        if ( config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) 
            && config.booleanValue( "ProjectTimeIsWorkingTime" ) ) {
            q.addQueryExpression( new QueryExpression( false, 
                new QueryExpression( "Presence", ( byte ) 0, new Value( "Holyday" ) ),
                new QueryExpression( "Presence", ( byte ) 0, new Value( "Sickness" ) ) ) );
        } else {
            // The three Presence alternatives are combined into one expression, built with the
            // flag false, and added to the query.
            QueryExpression[] subExp = new QueryExpression[ 3 ];
            subExp[ 0 ] = new QueryExpression( "Presence", ( byte ) 0, new Value( "Holyday" ) );
            subExp[ 1 ] = new QueryExpression( "Presence", ( byte ) 0, new Value( "Sickness" ) );
            subExp[ 2 ] = new QueryExpression( "Presence", ( byte ) 0, new Value( "Present" ) );
            q.addQueryExpression( new QueryExpression( false, subExp ) );
        }
    
        CollectionDocument workingTimes = application.performQuery( q );

        // getTimes also reads the customization, so the flag is evaluated twice per call.
        return getTimes( timeTrackings, workingTimes, application );
    }

    public static double[] getTimes( final CollectionDocument timeTrackings,
            final CollectionDocument workingTimes, final Application application ) {
        
        // Static: it uses only the two collections and the Projectile customization, never an
        // Employee instance, so callers with preloaded collections can use it directly.
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        Document config = projectile.getCustomization( "Projectile" );
        
        // Defaults to false when there is no customization or it lacks ProjectTimeIsWorkingTime.
        boolean projectTimeIsWorkingTime = false;
        if ( config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) 
            && config.booleanValue( "ProjectTimeIsWorkingTime" ) ) {
            
            projectTimeIsWorkingTime = true;
        }
        
        double workingTime = 0.0;
        double jobTime = 0.0;
    
        // jobTime is the plain sum of Time over every tracking entry passed in.
        for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
            jobTime += timeTrackings.getDocument( j ).doubleValue( "Time" );
        }

        // Entries of any other Presence are read but not added.
        for ( int j = 0; j < workingTimes.getDocumentCount(); j++ ) {
            Document document = workingTimes.getDocument( j );
            String presence = document.stringValue( "Presence" );
            // Holyday, SpecialVacation and Sickness always count as working time. Present counts
            // only while ProjectTimeIsWorkingTime is off, because with the flag on the tracked job
            // time is added in its place below.
            if ( presence.equals( "Holyday" ) ||
                    presence.equals( "SpecialVacation" ) ||
                    presence.equals( "Sickness" ) ||
                    ( !projectTimeIsWorkingTime && presence.equals( "Present" ) ) ) {

                workingTime += document.doubleValue( "Duration" );
            }
        }
        
        // With the flag on, tracked project hours become part of the working time.
        if ( projectTimeIsWorkingTime ) {
            workingTime += jobTime;
        }

        // Example with the flag on: 16 h Holyday and 30 h tracked give {46, 30}. With the flag
        // off, 16 h Holyday plus 24 h Present give {40, 30}.
        double[] times = new double[ 2 ];
        times[ 0 ] = workingTime;
        times[ 1 ] = jobTime;
        return times;
    }



    public EmployeeCapacity getCapacity() {
        // Each call runs the two queries of the EmployeeCapacity constructor; keep the returned
        // object and reuse it for many intervals.
        return new EmployeeCapacity();
    }

    /**
     *
     * This nested class supports efficient calculation of different employee's capacities.
     *
     * The jobs and working times are queried once when the object is created, so
     * capacities for many intervals can be calculated without querying anew. It is used to
     *
     * a) cache database operations
     * b) cache getWorkingTimeJob() calls
     * c) enable a granularity of more or less than calendar days
     *
     * To calculate various a range of capacity values, go like this
     *
     * Employee emp = ...
     *
     * EmployeeCapacity capacities = emp.getCapacity()
     * for ( each interval [ b, e ] within the range ( begin, end ) ) {
     *      double capacityValue = capacities.getEstimatedCapacity( b, e, false, null, null )
     *      ...
     * }
     *
     */

    public class EmployeeCapacity {

        /**
         * All jobs of the employee, loaded once. removeJob removes entries from this collection,
         * which affects every later call on this object.
         */
        protected CollectionDocument jobs;
        /**
         * Absence entries loaded once: Present and the configured spare time compensation value
         * are filtered out, and there is no date limit.
         */
        protected CollectionDocument workingTimes;
        /**
         * What-if items added by plan(), keyed by label. A later plan() with the same label
         * replaces the earlier item.
         */
        protected Hashtable planned;
        /**
         * Shared by every getWorkingTimeJob call of this object and passed on to the calendar's
         * getWorkingDays; it lives as long as this object.
         */
        protected Hashtable cache;

        /**
         * Runs the job and absence queries of Employee.getCapacity once, without an excluded job
         * or a date range, so any interval can later be evaluated in memory.
         */
        public EmployeeCapacity() {
            // init
            Application application = employee.getApplication();
            Projectile projectile = ( Projectile ) application.getData( "Projectile" );

            // Read once here; later per-document checks in getWorkingTimeExceptPresence read it
            // again.
            String spareTimeCompensation = projectile.getSpareTimeCompensation();

            Query q;

            // Query jobs
            q = new Query();
            q.setDocumentType( "Job" );
            q.setAccessControl( false );
            q.addQueryExpression( new QueryExpression(
                                      "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            // Jobs are loaded without access control, matching the outer capacity methods.
            jobs = application.performQuery( q );

            // Query non-planned
            q = new Query();
            q.setDocumentType( "WorkingTime" );
            q.setAccessControl( false );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.addQueryExpression( new QueryExpression(
                                      "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
            q.add( Query.exp( "Presence", "!=", new Value( "Present" ) ) );
            if ( spareTimeCompensation != null )
                q.add( Query.exp( "Presence", "!=", new Value( spareTimeCompensation ) ) );
            // Absence entries with SQL_LoadAll set.
            workingTimes = application.performQuery( q );

            // Both tables start empty; plan() fills planned and the working-day lookups use cache.
            planned = new Hashtable();
            cache = new Hashtable();
        }

        /**
         *
         * @param job a Document in table Job reference an employee. The Job will be
         * ignored in all calculations.
         *
         */

        public void removeJob( DocumentLink job ) {
            // Unlike the per-call excludeJob argument, this removal is permanent for this object:
            // the job is left out of every later getCapacity and getEstimatedCapacity call.
            jobs.removeDocument( job );
        }

        /**
         *
         * Unlike the getCapacity outside of this class, getCapacity here does not
         * perform queries but uses the cached jobs and working times.
         *
         */

        public double getCapacity( final DateTime begin, final DateTime end,
                                   final boolean projectTimeOnly, final DocumentLink excludeJob,
                                   final String excludeLabel ) {
            // Accumulates the hours of jobs, absences and planned items, then converts them to a
            // percentage of available hours.
            double time = 0.0;

            // Planned Jobs
            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                // A job is skipped when a new link built from it equals excludeJob; a null
                // excludeJob skips nothing.
                if ( excludeJob == null || !new DocumentLink( job ).equals( excludeJob ) ) {
                    // The shared cache is passed here, unlike in the outer getCapacity.
                    time += getWorkingTimeJob( job, begin, end, cache );
                }
            }

            // Non-Planned
            if ( !projectTimeOnly ) {
                // Absences count unless projectTimeOnly is set; each entry is filtered by date and
                // Presence in getWorkingTimeExceptPresence.
                for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
                    Document workingTime = workingTimes.getDocument( i );
                    time += getWorkingTimeExceptPresence( workingTime, begin, end );
                }
            }

            // Planned (aka "favourites")
            Enumeration plannedList = planned.keys();
            // Each planned item adds its time scaled by how much of its span overlaps begin..end.
            // Iteration order over the Hashtable does not affect the sum.
            while ( plannedList.hasMoreElements() ) {
                String itemName = ( String ) plannedList.nextElement();
                // excludeLabel leaves out exactly one planned item by its label; null leaves out
                // nothing.
                if ( excludeLabel != null )
                    if ( itemName.equals( excludeLabel ) ) continue;
                PlannedItem item = ( PlannedItem ) planned.get( itemName );
                // Example: a 10 h item over 5 working days, 2 of which fall in the interval, adds
                // 0.4 * 10 = 4 h. This call uses the variant without the cache table.
                time += getOverlappingPercentage( begin, end, item.begin, item.end ) * item.time;
            }

            // Calculate Capacity
            double availableTime = getAvailableTime( begin, end );
            // Same 100 fallback and two-decimal rounding as the outer method. getAvailableTime
            // still reads the calendar and contracts on every call.
            if ( availableTime == 0 ) return 100.0;
            Value temp = new Value( time / availableTime * 100.0 );
            temp.round( 2 );
            return temp.doubleValue();
        }

        /**
         *
         * Unlike the getEstimatedCapacity outside of this class, getEstimatedCapacity here
         * does not perform queries but uses the cached jobs and working times.
         *
         */

        public double getEstimatedCapacity( final DateTime begin, final DateTime end,
                                            final boolean projectTimeOnly, final DocumentLink excludeJob,
                                            final String excludeLabel ) {
            // Only jobs and absences are cached; project documents are read again for every job on
            // every call.
            Application application = employee.getApplication();

            double time = 0.0;

            // Planned Jobs
            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                // Same exclusion rule by link as in getCapacity.
                if ( excludeJob == null || !new DocumentLink( job ).equals( excludeJob ) ) {

                    // Probability in percent, defaulting to 100 when the job has no project, the
                    // project cannot be read, or Probability is null.
                    double probability = 100.0;
                    DocumentLink projectLink = job.documentLinkValue( "Project" );
                    if ( projectLink != null ) {
                        // Access control is switched off on the link; an AccessException keeps the
                        // default of 100.
                        projectLink.setAccessControl( false );
                        try {
                            // The Probability field is read here without a hasValue check.
                            Document project = application.getDocument( projectLink );
                            if ( !project.getValue( "Probability" ).isNull() )
                                probability = project.doubleValue( "Probability" );
                        } catch ( DatastoreException ex ) {
                            application.handleException( ex );
                        } catch ( AccessException ex ) {}
                    }
                    // Example: 12 h in the interval on a project with Probability 25 adds 3 h.
                    time += getWorkingTimeJob( job, begin, end, cache ) * probability / 100.0;
                }
            }

            // Non-Planned
            if ( !projectTimeOnly ) {
                // Absences count unless projectTimeOnly is set; they are not weighted by any
                // probability.
                for ( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
                    Document workingTime = workingTimes.getDocument( i );
                    time += getWorkingTimeExceptPresence( workingTime, begin, end );
                }
            }

            // Planned (aka "favourites")
            Enumeration plannedList = planned.keys();
            // Planned items are processed like in getCapacity, honouring excludeLabel.
            while ( plannedList.hasMoreElements() ) {
                String itemName = ( String ) plannedList.nextElement();
                if ( excludeLabel != null )
                    if ( itemName.equals( excludeLabel ) ) continue;
                PlannedItem item = ( PlannedItem ) planned.get( itemName );
                // Planned items use their own probability. Example: overlap 0.5, time 20 h and
                // probability 50 give 0.5 * 20 * 50 / 100 = 5 h.
                time += ( getOverlappingPercentage( begin, end, item.begin, item.end ) * item.time ) *
                        item.probability / 100.0;
            }

            // Calculate Capacity
            double availableTime = getAvailableTime( begin, end );
            // Same 100 fallback and rounding as getCapacity.
            if ( availableTime == 0 ) return 100.0;
            Value temp = new Value( time / availableTime * 100.0 );
            temp.round( 2 );
            return temp.doubleValue();
        }

        public void clearPlanned() {
            // Drops every what-if item, so later calls reflect only the stored jobs and absences.
            planned.clear();
        }

        public void plan( final String label, final double estimatedTime,
                          final double probability, final DateTime begin, final DateTime end ) {
            // A fresh holder is made for each call, so earlier items are never altered in place.
            PlannedItem item = new PlannedItem();
            item.time = estimatedTime;
            item.probability = probability;
            // begin and end are copied, so the caller may reuse or change its DateTime objects
            // after planning.
            item.begin = new DateTime( begin );
            item.end = new DateTime( end );
            // A later plan() with the same label overwrites this one.
            planned.put( label, item );
        }


        private class PlannedItem {
            /**
             * Estimated hours spread over begin..end.
             */
            protected double time;
            /**
             * Percentage applied only by getEstimatedCapacity.
             */
            protected double probability;
            /**
             * Span over which the hours are prorated by working days.
             */
            protected DateTime begin, end;
        }



    }


    // periodCapacityResult with relevants Projects
    public PeriodCapacityResult getDetailedCapacity( final DateTime start, final DateTime end,
                                             final int period, final int factor,
                                             final Collection relevantProjectActivities )
            throws DataNotFoundException
    {
        // All work happens in the constructor: it loads jobs, period intervals, available hours
        // per period and per-job capacities.
        PeriodCapacityResult result =
            new PeriodCapacityResult( start, end, period, factor, relevantProjectActivities );

        return result;
    }

    // Klasse fuer DetailedEmployeeCapacity-Params
    public class PeriodCapacityResult {

        /**
         * Projects of the loaded jobs that pass the Active filter; every project passes when
         * relevantProjectActivities is null or empty.
         */
        protected CollectionDocument relevantProjects;
        /**
         * Filled once in the constructor from Job.getCapacity(periodIntervals); every array is
         * indexed like periodIntervals.
         */
        protected Hashtable          capacities; // maps <DocumentLink>->double[Period]
        /**
         * The employee's jobs whose planning dates pass the range conditions, or all of the
         * employee's jobs when begin or end is null.
         */
        protected CollectionDocument allJobs;
        protected Application        application;
        protected Projectile         projectile;
        /**
         * TimePeriod entries from Projectile.createPeriodIntervals; their position is the period
         * index used by every array in this class.
         */
        protected Vector             periodIntervals;
        /**
         * Available hours per period from getAvailableTime, with the same index as
         * periodIntervals.
         */
        protected Vector             workTimes;   // double-Objects
        /**
         * Active values that decide which projects are relevant, kept for getTotalCapacity.
         */
        private Collection           relevantProjectActivities;

        protected PeriodCapacityResult( final DateTime begin, final DateTime end,
                                 final int period, final int factor,
                                 final Collection relevantProjectActivities ) throws DataNotFoundException
        {
            // Application and Projectile are resolved once and used by all methods of this object.
            application = employee.getApplication();
            projectile = (Projectile) application.getData( "Projectile" );

            this.relevantProjectActivities = relevantProjectActivities;

            // Jobs of this employee, read without access control.
            Query jobQuery = new Query();
            jobQuery.setAccessControl( false );
            jobQuery.setDocumentType( "Job" );
            jobQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            jobQuery.addQueryExpression( new QueryExpression(
                                              "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );
            // With both bounds given, three pairs of conditions compare the planning dates with
            // begin alone, with end alone, and with begin and end together. They are combined with
            // the flag false into one expression that the job must match.
            if ( begin != null && end != null )
            {
                QueryExpression [] qes1 = new QueryExpression[2];
                QueryExpression [] qes2 = new QueryExpression[2];
                QueryExpression [] qes3 = new QueryExpression[2];

                QueryExpression [] qesCompound = new QueryExpression[3];
                // Operator codes 5 and 3 are used on EndDatePlanning and BeginDatePlanning against
                // begin.
                qes1[0] = new QueryExpression( "EndDatePlanning", ( byte ) 5, new Value( begin ) );
                qes1[1] = new QueryExpression( "BeginDatePlanning", ( byte ) 3, new Value( begin ) );
                qesCompound[0] = new QueryExpression( true, qes1 );
                qes2[0] = new QueryExpression( "EndDatePlanning", ( byte ) 5, new Value( end ) );
                qes2[1] = new QueryExpression( "BeginDatePlanning", ( byte ) 3, new Value( end ) );
                qesCompound[1] = new QueryExpression( true, qes2 );
                qes3[0] = new QueryExpression( "EndDatePlanning", ( byte ) 3, new Value( end ) );
                qes3[1] = new QueryExpression( "BeginDatePlanning", ( byte ) 5, new Value( begin ) );
                qesCompound[2] = new QueryExpression( true, qes3 );

                jobQuery.addQueryExpression( new QueryExpression( false, qesCompound ) );
            }

            // Only jobs matching the range conditions are stored and later feed capacities.
            allJobs = application.performQuery( jobQuery );


            // Collections are created before createWorkTimes and the job loops fill them.
            relevantProjects = new CollectionDocumentImpl( application, "" );
            capacities = new Hashtable();

            // The period intervals must exist before createWorkTimes and the per-job capacities,
            // which both index by period.
            periodIntervals = Projectile.createPeriodIntervals( begin, end, period, factor );
            // Precomputes available hours per period so getCapacity and getTotalCapacity can
            // divide without calling the calendar again.
            createWorkTimes();

            // First pass: collect the relevant projects for getProjects.
            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                Document job = allJobs.getDocument( i );
                DocumentLink projectLink = job.documentLinkValue( "Project" );

                // Jobs without a project are not added to relevantProjects, but they still get
                // capacities in the second pass.
                if ( projectLink == null ) continue;

                // Projects are read without access control. Read errors are reported, access
                // errors swallowed, and the job is then not listed.
                projectLink.setAccessControl( false );
                try {
                    Document project = application.getDocument( projectLink );
                    // A project is kept when no activity filter is given (null or empty), or when
                    // the filter contains the project's Active value.
                    if ( relevantProjectActivities == null ||
                         relevantProjectActivities.size() == 0 ||
                         relevantProjectActivities.contains(
                             project.getValue( "Active" ) ) )
                             relevantProjects.addDocument( application.getDocument( projectLink ), ( byte ) 1 );
                } catch ( DatastoreException ex ) {
                    application.handleException( ex );
                } catch ( AccessException ex ) {}
            }

            // Second pass: every loaded job gets its per-period values, whatever its project's
            // Active value; getTotalCapacity applies the filter again.
            for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
                Document job = allJobs.getDocument( i );
                Job jobUtil = new Job( job );

                // Keyed by a new DocumentLink, which getCapacity looks up again through
                // jobs.getDocumentLink(i).
                capacities.put(
                    new DocumentLink( job ), jobUtil.getCapacity( periodIntervals ) );
            }
        }

        public TimePeriod getPeriodInterval( final int periodIndex ) {
            // Returns a copy, so callers can change the period without altering the stored
            // intervals.
            return new TimePeriod( ( TimePeriod ) periodIntervals.elementAt( periodIndex ) );
        }

        public int periodCount() {
            // Number of periods, and the length of every array returned by this class.
            return periodIntervals.size();
        }

        private void createWorkTimes() {
            // Rebuilt from scratch; it is called once from the constructor.
            workTimes = new Vector();

            // One entry per period, in the same order as periodIntervals.
            for ( int i = 0; i < periodCount(); i++ ) {
                TimePeriod period = getPeriodInterval( i );
                // The end is copied before moving it, so the stored interval stays unchanged.
                DateTime dayAfterEnd = new DateTime( period.getEnd() );
                dayAfterEnd.add( 5, 1 );

                // Available hours from the period start to dayAfterEnd, the copy of the period end
                // moved with add( 5, 1 ).
                workTimes.addElement( new Double( getAvailableTime( period.getStart(), dayAfterEnd ) ) );
            }
        }

        public double getWorkTime( final int periodIndex ) {
            // Available hours of one period; periodIndex must be below periodCount().
            return ( ( Double ) workTimes.elementAt( periodIndex ) ).doubleValue();
        }

        public Collection getProjects( final boolean deep ) {
            // deep returns every relevant project; otherwise the result is what
            // Projectile.getTopProjects derives from them.
            if ( deep )
                return relevantProjects.getCollection();
            else
                return projectile.getTopProjects( relevantProjects ).getCollection();
        }

        public double[] getCapacity( final DocumentLink projectLink, final boolean deep )
        {
            // Per-period capacity for one project's jobs, or for the employee's jobs without
            // project when projectLink is null.
            CollectionDocument jobs = null;

            // The null branch runs a new query for the employee's jobs whose Project matches the
            // Value of byte 8. This query has no date range, but only jobs present in capacities
            // add anything.
            if ( projectLink == null ) {
                Query jobQuery = new Query();
                jobQuery.setAccessControl( false );
                jobQuery.setDocumentType( "Job" );
                jobQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                jobQuery.addQueryExpression( new QueryExpression(
                                                  "Employee", ( byte ) 0, new Value( new DocumentLink( employee ) ) ) );

                // jobs without project
                jobQuery.add( Query.exp( "Project", "=", new Value( ( byte ) 8 ) ) );

                jobs = application.performQuery( jobQuery );

            } else {
                // Access control is switched off before reading the project.
                projectLink.setAccessControl( false );

                Document project = null;
                try {
                    projectLink.setAccessControl( false );
                    project = application.getDocument( projectLink );
                } catch ( Exception ex ) {
                    application.handleException( ex );
                    // A project that cannot be read is reported and null is returned instead of an
                    // array, so callers must check for null.
                    return null;
                }

                // Projectile creates the Project helper for the document.
                Project projectUtil = projectile.createProject( project );

                // The jobs come from the Project helper with deep passed through; they may include
                // jobs of other employees.
                jobs = projectUtil.getJobs( deep, false );
            }

            // Starts at 0 for every period.
            double[] capacity = new double[ periodCount() ];
            for ( int i = 0; i < periodCount(); i++ ) {
                capacity[ i ] = 0.0;
            }

            // Jobs not loaded by the constructor, such as jobs of other employees or jobs outside
            // the date range, have no entry in capacities and are skipped.
            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                double[] jobCapacity = null;

                // Looked up by link, so the key equality of DocumentLink decides the match.
                jobCapacity = ( double[] ) capacities.get( jobs.getDocumentLink( i ) );
                if ( jobCapacity != null ) {
                    for ( int p = 0; p < periodCount(); p++ ) {
                        capacity[ p ] += jobCapacity[ p ];
                    }
                }
            }

            // Planned load divided by available hours gives a fraction, not a percent: 32 planned
            // hours in a 160 h period give 0.2. Periods without available hours report 0.
            for ( int i = 0; i < periodCount(); i++ ) {
                double estimated = getWorkTime( i );
                // Avoids a division by zero for periods outside the employment span or without
                // working days.
                if ( estimated == 0 ) {
                    capacity[ i ] = 0.0;
                } else {
                    capacity[ i ] /= estimated;
                }
            }

            return capacity;
        }

        public double[] getTotalCapacity() {

            // Sum over all stored jobs, filtered again by the Active value of each job's project.
            double[] capacity = new double[ periodCount() ];

            for ( int i = 0; i < periodCount(); i++ ) {
                capacity[ i ] = 0.0;
            }

            // Iterates the keys of capacities, that is, every job loaded by the constructor.
            Enumeration jobs = capacities.keys();
            while ( jobs.hasMoreElements() ) {

                Object o = jobs.nextElement();
                DocumentLink jobLink = ( DocumentLink ) o;
                // The job document is taken from the link itself.
                Document job = jobLink.getDocument();
                DocumentLink projectLink = job.documentLinkValue( "Project" );
                if ( projectLink != null ) {
                    projectLink.setAccessControl( false );
                    try {
                        Document project = application.getDocument( projectLink );
                        // A job is skipped only when a non-empty activity filter does not contain
                        // its project's Active value. Jobs without project are always included.
                        if ( relevantProjectActivities != null &&
                             relevantProjectActivities.size() != 0 &&
                             !relevantProjectActivities.contains(
                                 project.getValue( "Active" ) ) ) {

                            // skip this job
                            continue;
                        }
                    } catch ( Exception ex ) {
                        // An unreadable project is logged and its job is still counted.
                        application.log( ex );
                    }
                }

                // The array stored for this key by the constructor.
                double[] jobCapacity = ( double[] ) capacities.get( o );
                for ( int p = 0; p < periodCount(); p++ ) {
                    capacity[ p ] += jobCapacity[ p ];
                }
            }

            // Same conversion to a fraction of available hours as in getCapacity.
            for ( int i = 0; i < periodCount(); i++ ) {
                double estimated = getWorkTime( i );
                if ( estimated == 0 ) {
                    capacity[ i ] = 0.0;
                } else {
                    capacity[ i ] /= estimated;
                }
            }

            return capacity;
        }
    }

    public static void createRights( final Document employee ) throws DatastoreException {
        // Rebuilds the employee's two access groups from its Unit collection and saves the
        // employee; see updateGroups.
        updateGroups( employee.getApplication(), employee.collectionValue( "Unit" ), employee );
    }

    public static void updateGroups( final Application application, final Collection units, final Document employee ) throws DatastoreException {
        // Names of the manager groups and member groups of every unit, gathered before any group
        // is updated.
        Collection unitManagerGroups = new Collection( application );
        Collection unitMemberGroups = new Collection( application );

        // Unit provides the group names per unit link. An empty units collection leaves both lists
        // empty.
        for ( int i = 0; i < units.size(); i++ ) {
            unitManagerGroups.add( new Value( Unit.getManagerGroupName(
                                                  ( ( Value ) units.get( i ) ).documentLinkValue() ) ) );
            unitMemberGroups.add( new Value( Unit.getMemberGroupName(
                                                 ( ( Value ) units.get( i ) ).documentLinkValue() ) ) );
        }

        // Projectile performs the actual group updates and provides the access ids.
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );

        // The employee's own manager and member groups are updated, each with an empty collection
        // and the unit group names gathered above.
        projectile.updateAccessGroup(
            getUnitManagersGroupName( new DocumentLink( employee ) ), new Collection( application ), unitManagerGroups );
        projectile.updateAccessGroup(
            getUnitMembersGroupName( new DocumentLink( employee ) ), new Collection( application ), unitMemberGroups );

        // getAccessIDs must return at least two ids: element 0 becomes relatives and element 1
        // friends in the employee's access rights.
        int [] access = projectile.getAccessIDs( employee );

        AccessManager accessManager = application.getAccessManager();
        // The current rights of the employee are read, changed and written back, so other rights
        // fields stay as they were.
        AccessFormat accessFormat = accessManager.getRights( employee, true );
        accessFormat.relatives = access[0];
        accessFormat.friends = access[1];
        // The changed rights take effect on the employee only through the save below.
        employee.setAccess( accessFormat );
        // An ApplicationException from the save is logged, not thrown.
        try {
            employee.save( true );
        } catch ( ApplicationException ex ) {
            application.log( ex );
        }
    }

    public static void removeRightsGroups( final Document unit ) throws DatastoreException {
        // Deletes the two groups whose names are built from the passed document's first key, with
        // the same helpers used for employees.
        Application application = unit.getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        // Both removals use the same name pattern as updateGroups.
        projectile.removeGroup( getUnitManagersGroupName( new DocumentLink( unit ) ) );
        projectile.removeGroup( getUnitMembersGroupName( new DocumentLink( unit ) ) );
    }

    public static String getUnitManagersGroupName( final DocumentLink employee ) {
        // Group name is the link's first key followed by _Employee_UnitManagers; updateGroups and
        // removeRightsGroups depend on the same pattern.
        return new StringBuffer().append( employee.getKey( 0 ) ).
            append( "_Employee_UnitManagers" ).toString();
    }

    public static String getUnitMembersGroupName( final DocumentLink employee ) {
        // Same pattern with _Employee_UnitMembers.
        return new StringBuffer().append( employee.getKey( 0 ) ).
            append( "_Employee_UnitMembers" ).toString();
    }


    public static void updateRightsUser( final Document employee, final boolean force ) {
        // Keeps the login user of the employee in step with it, then makes sure the user's chart
        // directory exists. Errors from the access manager are logged and do not stop the method.
        Application application = employee.getApplication();

        // assign the group to employee
        if ( employee.getValue( "Usergroup" ).isNull() ||
             employee.stringValue( "Usergroup" ).trim().length() == 0 ) {
            // An empty or blank Usergroup is replaced by Employee before anything else, so the
            // group assignment below always has a target.
            employee.setValue( "Usergroup", "Employee" );                  // default user group
        }

        // --------------------------------------------------------------------
        // Create User if he does not exist
        // --------------------------------------------------------------------

        Document oldUser = null;
        // For an employee whose getState() is not 0, a second instance is made and reloaded from
        // the store so the stored Usergroup can be compared with the edited one. Reload errors are
        // ignored.
        if ( employee.getState() != 0 ) {
            oldUser = new DocumentImpl( employee, true, false );
            try { oldUser.reload(); } catch ( Exception ex ) {}
        }

        // The employee's Employee field doubles as the user name.
        String userName = employee.stringValue( "Employee" );
        AccessManager accessManager = application.getAccessManager();
        User rightsUser = null;

        try {
            // A lookup error is logged and treated like a missing user, which is then created.
            rightsUser = accessManager.getUserByName( userName );
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }

        boolean userCreated = false;
        boolean userChanged = false;

        // A missing user is created and read back; userCreated makes sure it is saved below.
        if ( rightsUser == null ) {
            try {
                accessManager.createUser( application, userName );
                userCreated = true;
                rightsUser = accessManager.getUserByName( userName );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }

        // If the user still cannot be found, nothing else happens, including the group update and
        // the chart directory.
        if ( rightsUser == null ) return;

        try {
            // The user's active flag follows the employee's Active value and is changed only when
            // they differ.
            boolean userActive = accessManager.isUserActive( userName );
            boolean employeeActive = employee.booleanValue( "Active" );
            if ( userActive != employeeActive ) {
                accessManager.setUserActive( userName, employeeActive );
                userChanged = true;
            }
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }

        // always update Login from employee to synchronize
        Document userDocument = rightsUser.getDocument();
        // Login, Description (the employee's display name), Email and Language are copied only
        // when they differ; userChanged records whether a save is needed.
        if ( !userDocument.getValue( "Login" ).
                equals( employee.getValue( "Login" ) ) ) {

            userDocument.setValue( "Login", employee.getValue( "Login" ) );
            userChanged = true;
        }

        // User Description is the display name of the employee
        String description = employee.getDisplayName( false );
        // Description is compared through StringUtils.equal with three extra flags rather than
        // with equals.
        if ( !StringUtils.equal( userDocument.stringValue( "Description" ), description,
               true, true, true ) ) {

            userDocument.setValue( "Description" , description );
            userChanged = true;
        }

        // Email is copied as a Value, so a null value on the employee is copied too.
        if ( !userDocument.getValue( "Email" ).
                equals( employee.getValue( "Email" ) ) ) {

            userDocument.setValue( "Email", employee.getValue( "Email" ) );
            userChanged = true;
        }

        if ( !userDocument.getValue( "Language" ).
                equals( employee.getValue( "Language" ) ) ) {

            userDocument.setValue( "Language", employee.getValue( "Language" ) );
            userChanged = true;
        }

        // A newly created user gets a fixed initial Password and the employee's Active value.
        if ( userCreated ) {
            userDocument.setValue( "Password", "d40afa0d1c6d69fde58fd31b7f884" );
            userDocument.setValue( "Active", employee.getValue( "Active" ) );
        }

        // One save covers all field changes, and a save error is logged.
        if ( userChanged || userCreated ) {
            try {
                accessManager.save( rightsUser );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }

        // --------------------------------------------------------------------
        // Update UserGroups association
        // --------------------------------------------------------------------
        userName = employee.stringValue( "Employee" );
        // The user is removed from the stored Usergroup when force is set for an existing
        // employee, or when a stored employee's Usergroup differs from the edited one.
        if ( ( force && oldUser != null ) ||
             ( employee.getState() != 0 &&
                 !oldUser.getValue( "Usergroup" ).equals(
                    employee.getValue( "Usergroup" ) ) ) ) {

            try {
                accessManager.removeUserFromGroup(
                userName, oldUser.stringValue( "Usergroup" ) );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }

        // The user is added to the current Usergroup when force is set, when the employee is new
        // (state 0), or after a change of Usergroup.
        if ( force ||
            employee.getState() == 0 ||
           !oldUser.getValue( "Usergroup" ).equals(
               employee.getValue( "Usergroup" ) ) ) {

            try {
                accessManager.addUserToGroup(
                    userName, employee.stringValue( "Usergroup" ) );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }
        }

        // create the chart directory of the user
        userName = userName.replace( ' ', '_' );
        // Spaces become underscores and purifyFileName cleans the rest before the name is used as
        // a directory under charts/. mkdirs also creates charts/ itself when it is missing and
        // does nothing if the directory exists.
        userName = StringUtils.purifyFileName( userName );
        String filename =
            application.fullname( new StringBuffer().append( "charts/" ).append( userName ).toString() );

        ( new File( filename ) ).mkdirs();
    }


    /**
     *
     * This method does not save the new EmployeeTimeAccountChange Docs but creates them!
     * Caller must save.
     *
     */

    public Vector calculateOvertime
        ( final DateTime tillExclusive, boolean calculateOnly )
        throws InvalidDateException
    {
        // Existing manual account changes and new system entries are collected in this vector in
        // the order they are found.
        Vector timeAccountChanges = new Vector();
        Application application = employee.getApplication();

        // A null end is rejected with a localized message before anything is queried.
        if ( tillExclusive == null ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation missing" ) );
        }

        // A booking run (calculateOnly false) may not end after the server's current date; both
        // sides are compared as dates via Value.dateValue().
        if ( !calculateOnly )
            if ( (
                    ( new Value( tillExclusive ) ).dateValue()
                  ).compare(
                    ( new Value( Server.getServer().now() ) ).dateValue()
                  ) > 0
            ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation later than yesterday" ) );
        }

        // Filled step by step below; its lower Date bound depends on the start date computed next.
        Query overtimeQuery = new Query();
        // If the last booking (DateEntryOvertime) lies before tillExclusive, a preview is turned
        // into a booking run. The method then starts after that booking and adds the stored
        // Overtime balance.
        if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
            DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );
            if ( lastBooking.compare( tillExclusive ) < 0 ) {
                calculateOnly = false;
            }
        }

        // getCalculationBegin returns the day after the last booking for a booking run. Otherwise
        // it returns the earliest ContractBegin or DateHired.
        DateTime calculationBegin = getCalculationBegin( "DateEntryOvertime", calculateOnly );
        // Without any start date, a single zero-amount Overtime entry dated the day before
        // tillExclusive records that earlier tracked overtime is ignored, and nothing else is
        // computed.
        if ( calculationBegin == null ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.add( createTimeAccountChange(
                yesterday, 0.0, "Overtime",
                application.getCaption( "Tracked Overtime Startup" ),
                new StringBuffer().
                    append( application.getCaption( "All Tracked Overtime before" ) ).
                    append( " " ).
                    append( yesterday.getDateString() ).
                    append( " " ).
                    append( application.getCaption( "is ignored" ) ).
                    toString(), true ) );
            return timeAccountChanges;
        }

        // A booking run may not end before its start date.
        if ( !calculateOnly )
            if ( calculationBegin.compare( tillExclusive ) > 0 ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation before last DateEntry" ) );
        }

        // Lower Date bound for the overtime entries.
        overtimeQuery.add( Query.exp(
            "Date", ">=", new Value( calculationBegin ) ) );
        // Starting balance: the employee's stored Overtime value for a booking run, 0 for a
        // preview.
        double time = 0.0;
        if ( !calculateOnly )
            if ( employee.hasValue( "Overtime" ) )
                if ( !employee.getValue( "Overtime" ).isNull() ) {
                    time = employee.doubleValue( "Overtime" );
                }
        // Overtime entries of this employee with Date from calculationBegin to before
        // tillExclusive, read without access control.
        overtimeQuery.setAccessControl( false );
        overtimeQuery.setDocumentType( "WorkingTime" );
        overtimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        overtimeQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        overtimeQuery.add( Query.exp( "Presence", "=", new Value( "OverTime" ) ) );
        overtimeQuery.add(
            Query.exp( "Date", "<", new Value( tillExclusive ) ) );
        // The Duration values of these entries are summed into time further down.
        CollectionDocument overtimes = application.performQuery( overtimeQuery );

        // Manual overtime changes. A booking run takes those booked after DateEntryOvertime; a
        // preview takes those with SystemGenerated "0". All are booked before tillExclusive and
        // sorted by BookingDate.
        Query overTimeChangesQuery = new Query();
        overTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
        overTimeChangesQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        // A booking run without DateEntryOvertime has no lower BookingDate bound.
        if ( !calculateOnly ) {
            if ( employee.dateTimeValue( "DateEntryOvertime" ) != null )
                overTimeChangesQuery.add( Query.exp(
                    "BookingDate", ">", employee.getValue( "DateEntryOvertime" ) ) );
        } else {
            overTimeChangesQuery.add( Query.exp(
                "SystemGenerated", "=", new Value( "0" ) ) );
        }
        overTimeChangesQuery.add( Query.exp(
            "BookingDate", "<", new Value( tillExclusive ) ) );
        overTimeChangesQuery.add( Query.exp(
            "EmployeeTimeAccountChangeType", "=", new Value( "Overtime" ) ) );
        // Sorted ascending by BookingDate, so the returned vector lists them in booking order.
        Sorting s = new Sorting( application );
        s.sort( "BookingDate", true );
        overTimeChangesQuery.setSorting( s );
        CollectionDocument overTimeChanges = application.perform( overTimeChangesQuery );
        // These entries are returned with the result, but their Amount is not added to time.
        for ( int i = 0; i < overTimeChanges.getDocumentCount(); i++ ) {
            timeAccountChanges.add( overTimeChanges.getDocument( i ) );
        }

        // time is the start balance plus the Duration of every OverTime entry in the range.
        for ( int i = 0; i < overtimes.getDocumentCount(); i++ ) {
            time += overtimes.getDocument( i ).doubleValue( "Duration" );
        }

        // A zero total adds no summary entry; only the manual changes are returned.
        if ( time == 0.0 ) return timeAccountChanges;

        // One system entry dated the day before tillExclusive carries the total. Example: a stored
        // 5 h plus entries of 2 h and 1.5 h give an entry of 8.5 h.
        DateTime yesterday = new DateTime( tillExclusive );
        yesterday.add( 6, -1 );
        timeAccountChanges.add( createTimeAccountChange( yesterday, time, "Overtime",
            application.getCaption( "Tracked Overtime till" ) + " " + yesterday.getDateString(), null, true ) );

        return timeAccountChanges;
    }

    public boolean isUnionContract( final DateTime day ) throws DatastoreException {
        // The contract valid on day decides, or else the contract that ended last before it. Only
        // a set NoUnionContract flag on that contract gives false; no contract at all gives true.
        Document contract = getContract( day );
        if ( contract == null ) {
            contract = getContractBefore( day );
        }
        if ( contract != null  ) {
            if ( contract.hasValue( "NoUnionContract" ) ) {
                if ( contract.booleanValue( "NoUnionContract" ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    public Vector calculateFlexibleTime
        ( final DateTime tillExclusive, boolean calculateOnly )
        throws InvalidDateException, DatastoreException
    {

        // Flexible time is accumulated in hours. Presence hours minus planned hours are added day
        // by day, or week by week in weekly mode.
        Application application = employee.getApplication();

        // Update/Create Cache for all Contracts
        SortedMap contractsCache = new TreeMap();

        // Contracts are indexed by ContractBegin in a sorted map, which getContractFromCache
        // searches in key order for every day of the loop below. Contracts without ContractBegin
        // are left out of the map.
        CollectionDocument contracts = getContracts();
        for ( int contractIndex = 0; contractIndex < contracts.getDocumentCount(); contractIndex++ ) {
            Document contractDoc = contracts.getDocument( contractIndex );
            DateTime dateBegin = null;
            if ( !contractDoc.getValue( "ContractBegin" ).isNull() ) {
                dateBegin = contractDoc.dateValue( "ContractBegin" );
            }
            // The key is a copy of the begin date.
            if ( dateBegin != null ) {
                contractsCache.put( new DateTime( dateBegin ), contractDoc );
            }
        }

        // Same end-date checks as calculateOvertime, made after the contracts have been read.
        if ( tillExclusive == null ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation missing" ) );
        }

        if ( !calculateOnly )
            if ( (
                    ( new Value( tillExclusive ) ).dateValue()
                  ).compare(
                    ( new Value( Server.getServer().now() ) ).dateValue()
                  ) > 0
            ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation later than yesterday" ) );
        }

        // Manual changes and new system entries are collected here.
        Vector timeAccountChanges = new Vector();

        // Read once; it decides in daily mode whether periods and contract limits apply.
        boolean useContracts = useContracts();

        // ------------------------------------------------------------------------
        //        Use dateTimeEntryFlexibleTime to check last run date time
        // ------------------------------------------------------------------------
        QueryExpression dateStart = null;
        // Same promotion of a preview to a booking run as in calculateOvertime, based on
        // DateEntryFlexibleTime.
        if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
            DateTime lastBooking = employee.dateTimeValue( "DateEntryFlexibleTime" );
            if ( lastBooking.compare( tillExclusive ) < 0 ) {
                calculateOnly = false;
            }
        }

        // Day after the last flexible time booking, or for a preview the earliest contract begin
        // or DateHired.
        DateTime calculationBegin = getCalculationBegin( "DateEntryFlexibleTime", calculateOnly );
        // Without a start date, only a zero-amount startup entry is returned.
        if ( calculationBegin == null ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.addElement( createTimeAccountChange(
                yesterday, 0.0, "Flexible Time",
                application.getCaption( "Tracked FlexibleTime Startup" ),
                new StringBuffer().
                    append( application.getCaption( "All Tracked FlexibleTime before" ) ).
                    append( " " ).
                    append( yesterday.getDateString() ).
                    append( " " ).
                    append( application.getCaption( "is ignored" ) ).
                    toString(), true ) );

            return timeAccountChanges;
        }

        // A booking run may not end before its start date.
        if ( !calculateOnly )
            if ( calculationBegin.compare( tillExclusive ) > 0 ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation before last DateEntry" ) );
        }

        // Lower Date bound shared by the WorkingTime and TimeTracking queries below.
        dateStart =
            Query.exp( "Date", ">=", new Value( calculationBegin ) );
        // Starting balance: the stored FlexibleTime for a booking run, 0 for a preview.
        double time = 0.0;
        if ( !calculateOnly )
            if ( employee.hasValue( "FlexibleTime" ) )
                if ( !employee.getValue( "FlexibleTime" ).isNull() ) {
                    time = employee.doubleValue( "FlexibleTime" );
                }
        // The customization decides below whether tracked project time counts as presence.
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        Document config = projectile.getCustomization( "Projectile" );

        // ------------------------------------------------------------------------
        //    Use all EmployeeTimeAccountChange-Entries to get user input
        // ------------------------------------------------------------------------
        Query query = new Query();
        // Manual Flexible Time changes, selected like the overtime ones. Sorting by BookingDate
        // matters because the day and week loops consume them in order with a single index.
        query.setDocumentType( "EmployeeTimeAccountChange" );
        // A booking run without DateEntryFlexibleTime has no lower BookingDate bound.
        if ( !calculateOnly ) {
            if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null )
                query.add( Query.exp(
                    "BookingDate", ">", employee.getValue( "DateEntryFlexibleTime" ) ) );
        } else {
            query.add( Query.exp(
                "SystemGenerated", "=", new Value( "0" ) ) );
        }
        query.add( Query.exp(
            "BookingDate", "<", new Value( tillExclusive ) ) );
        query.add( Query.exp(
            "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
        query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        // Ascending BookingDate order is required by the single-index loops below.
        Sorting s = new Sorting( application );
        s.sort( "BookingDate", true );
        query.setSorting( s );
        CollectionDocument flexibleTimeChanges = new CollectionDocumentImpl( application );
        flexibleTimeChanges = application.perform( query );
        // Returned along with the new system entries; their Amount also enters the running balance
        // as the loops reach their BookingDate.
        for ( int i = 0; i < flexibleTimeChanges.getDocumentCount(); i++ ) {
            timeAccountChanges.add( flexibleTimeChanges.getDocument( i ) );
        }

        // ------------------------------------------------------------------------
        //    BEGIN Use all workingTimes and TimeTrackings to get user input
        // ------------------------------------------------------------------------
        // Use all units from workingTime
        Query flexibletimeQuery = new Query();
        // WorkingTime entries that count as presence: every Presence except SpecialTime, OverTime
        // and the spare time compensation value, from the start date to before tillExclusive.
        flexibletimeQuery.setAccessControl( false );
        flexibletimeQuery.setDocumentType( "WorkingTime" );
        flexibletimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        flexibletimeQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        // SpecialTime and OverTime are excluded here and subtracted later through notOverlapQuery.
        flexibletimeQuery.add( Query.exp( "Presence", "!=", new Value( "SpecialTime" ) ) );
        flexibletimeQuery.add( Query.exp( "Presence", "!=", new Value( "OverTime" ) ) );
        // The spare time compensation value is excluded only when one is configured.
        if ( projectile.getSpareTimeCompensation() != null )
            flexibletimeQuery.add( Query.exp( "Presence", "!=", new Value( projectile.getSpareTimeCompensation() ) ) );

        // Upper bound is exclusive: entries dated tillExclusive belong to the next run.
        flexibletimeQuery.add( Query.exp( "Date", "<", new Value( tillExclusive ) ) );
        if ( dateStart != null ) {
            flexibletimeQuery.add( dateStart );
        }

        // if projectTime should be used
        if ( config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) 
            && config.booleanValue( "ProjectTimeIsWorkingTime" ) ) {
            flexibletimeQuery.add( Query.exp( "Presence", "!=", new Value( "Present" ) ) );
        }

        // select all workingtimes which can not overlap with projecttime  ( SpecialTime, OverTime )
        Query notOverlapQuery = new Query();
        // SpecialTime and OverTime entries of the employee, loaded with no date limit; their
        // periods are later freed from each day's presence.
        notOverlapQuery.setAccessControl( false );
        notOverlapQuery.setDocumentType( "WorkingTime" );
        notOverlapQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        notOverlapQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        // Query.or combines the two Presence values.
        notOverlapQuery.add( Query.or( Query.exp( "Presence", "=", new Value( "SpecialTime" ) ),
                                        Query.exp( "Presence", "=", new Value( "OverTime" ) ) ) );

        // Both queries run now; each result is processed per day below.
        CollectionDocument flexibletimes = application.performQuery( flexibletimeQuery );
        CollectionDocument notOverlapDocuments = application.performQuery( notOverlapQuery );

        // Maps the Date string of a day to the TimePeriods of that day.
        Hashtable dayTimes = new Hashtable();
        // Maps the Date string of a day to the summed hours of hours-only tracking periods.
        Hashtable hoursOnlyTimes = new Hashtable();

        // The periods of every presence entry are collected into one TimePeriods object per Date
        // string, created on first use.
        for ( int i = 0; i < flexibletimes.getDocumentCount(); i++ ) {
            String day = flexibletimes.getDocument( i ).stringValue( "Date" );
            TimePeriods times = ( TimePeriods ) dayTimes.get( day );
            if ( times == null ) {
                times = new TimePeriods();
                dayTimes.put( day, times );
            }
            // The WorkingTime helper splits one entry into its dependent periods.
            WorkingTime wt = new WorkingTime( flexibletimes.getDocument( i ) );
            for ( int j = 0; j < wt.getPeriodCount(); j++ ){
                times.add( wt.getDependentPeriod( j ) );
            }
        }

        // if projectTime should be used
        if ( config != null && config.hasValue( "ProjectTimeIsWorkingTime" ) 
            && config.booleanValue( "ProjectTimeIsWorkingTime" ) ) {
            
            // add the TimeTrackings which belong to the actual employee
            Query timetrackingQuery = new Query();
            // With project time as working time, the employee's TimeTracking entries with Time
            // above 0 are loaded, matched to this employee through their Job.
            timetrackingQuery.setAccessControl( false );
            timetrackingQuery.setDocumentType( "TimeTracking" );
            timetrackingQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            timetrackingQuery.add( Query.exp( "Job.Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            // Joins TimeTracking to Job so the Job.Employee condition applies.
            timetrackingQuery.add( Query.exp( "TimeTracking.Job", "=", "Job.Job" ) );
            timetrackingQuery.add( Query.exp( "TimeTracking.Time", ">", new Value( 0.0 ) ) );
            timetrackingQuery.add( Query.exp( "Date", "<", new Value( tillExclusive ) ) );
            if ( dateStart != null ) {
                timetrackingQuery.add( dateStart );
            }
            CollectionDocument timetrackings = application.performQuery( timetrackingQuery );

            // Each tracking entry is split into its dependent periods by the TimeTracking helper.
            for ( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
                String day = timetrackings.getDocument( i ).stringValue( "Date" );
                TimePeriods times = ( TimePeriods ) dayTimes.get( day );
                if ( times == null ) {
                    times = new TimePeriods();
                    dayTimes.put( day, times );
                }
                TimeTracking tt = new TimeTracking( timetrackings.getDocument( i ) );
                for ( int j = 0; j < tt.getPeriodCount(); j++ ) {
                    DependentTimePeriod dtPeriod = tt.getDependentPeriod( j );
                    // Periods with clock times join the day's TimePeriods. Hours-only periods are
                    // summed per day in hoursOnlyTimes instead.
                    if ( !dtPeriod.isHoursOnly() ) {
                        times.add( dtPeriod );
                    } else {
                        // Example: two hours-only periods of 1.5 h and 2 h on one day store 3.5
                        // for that day.
                        double hoursOnlyTime = 0.0;
                        if ( hoursOnlyTimes.containsKey( day ) ) {
                            hoursOnlyTime = ( ( Double ) hoursOnlyTimes.get( day ) ).doubleValue();
                        }
                        hoursOnlyTime += dtPeriod.getHours();
                        hoursOnlyTimes.put( day, new Double( hoursOnlyTime ) );
                    }
                }
            }
        }
        
        // SpecialTime and OverTime periods are passed to free on the day's TimePeriods. Days with
        // no presence periods are left alone, and hours-only sums are not reduced.
        for ( int i = 0; i < notOverlapDocuments.getDocumentCount(); i++ ) {
            String day = notOverlapDocuments.getDocument( i ).stringValue( "Date" );
            TimePeriods times = ( TimePeriods ) dayTimes.get( day );
            if ( times != null ) {
                WorkingTime wt = new WorkingTime( notOverlapDocuments.getDocument( i ) );
                for ( int j = 0; j < wt.getPeriodCount(); j++ ){
                    times.free( wt.getDependentPeriod( j ) );
                }
            }
        }


        // ------------------------------------------------------------------------
        //       Now sort out the whole mess within the time scale
        // ------------------------------------------------------------------------
        DateTime currentPeriodBegin = new DateTime( calculationBegin );
        // First boundary of a settlement period from calculationBegin on; null without contracts.
        DateTime nextPeriodBegin = getNextPeriodBegin( calculationBegin );
        // Sum of this period's differences, booked when the period closes.
        double actualPeriod = 0.0;
        // Used by the weekly mode for holiday checks.
        Calendar calendar = getCalendar();

        // Two modes: day by day with contract periods, or weekly sums when useTimeCheating is
        // true.
        if ( !useTimeCheating() ) {   
            // If the EmployeeContract template has MaxFlexibleTimeGrowth and the contract valid on
            // the day before tillExclusive sets it, a booking run must end exactly at a period
            // boundary. The growth limit is applied only when a period closes.
            if ( application.getTemplate( "EmployeeContract" ) != null &&
                 application.getTemplate( "EmployeeContract" ).hasValue( "MaxFlexibleTimeGrowth" ) ) {
                // The day before tillExclusive, made by add( 5, -1 ) on a copy.
                DateTime tillInclusive = new DateTime( tillExclusive );
                tillInclusive.add( 5, -1 );

                // The contract is taken from the sorted cache.
                Document contract = getContractFromCache( contractsCache, tillInclusive );
                if ( contract != null ) {
                    if ( !contract.getValue( "MaxFlexibleTimeGrowth" ).isNull() ) {
                        // limit set
                        if ( !calculateOnly ) {
                            // test only if its really not calculateOnly ( like in month report ),
                            if ( tillExclusive.compare( getNextPeriodBegin( tillExclusive ) ) != 0 ) {
                                throw new InvalidDateException( application.getCaption( "Error",
                                    "Cannot calculate Employee FlexibleTime for other days than period end," +
                                    " since employee contract has maximum flexible time growth" ) );
                            }
                        }

                    }
                }
            }

            // The index walks the sorted manual changes once across the whole run.
            int flexibleTimeChangeIndex = 0;
            DateTime actualDay = new DateTime( calculationBegin );

            // One step per day until tillExclusive, which itself is excluded.
            while ( actualDay.compare( tillExclusive ) < 0 ) {
    
                Document contract = null;
    
                // Each day's contract comes from the cache, not from getContract.
                contract = getContractFromCache( contractsCache, actualDay );
    
                // ignore flexible time calculation if it is explicitly stated ( at beginning of contract )
                // that no union contract is needed
                if ( useContracts && contract != null && contract.hasValue("NoUnionContract") 
                    && contract.booleanValue("NoUnionContract") ) {
    
                    // Under a contract with NoUnionContract set, manual changes booked up to that
                    // day are still applied. Any resulting balance is then cancelled by a system
                    // entry of -time, so the balance stays at 0 throughout such a contract and no
                    // planned hours are subtracted.
                    while ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() &&
                        flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare( actualDay ) <= 0 ) {
    
                        Document flexibleTimeChange =
                            flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
                        flexibleTimeChangeIndex++;
    
                        time += flexibleTimeChange.doubleValue( "Amount" );
                    }
    
                    // Example: a balance of 3.5 h produces an entry of -3.5 h and resets time to
                    // 0.
                    if ( time != 0.0 ) {
                        timeAccountChanges.addElement( createTimeAccountChange( actualDay, -1.0 * time, "Flexible Time",
                            application.getCaption( "No Union Contract" ) + " " + actualDay.getDateString(), null, true ) );
                        time = 0.0;
                    }
    
                } else {
                    // On the first day of a new period, the next boundary is searched from
                    // tomorrow. A balance above the contract's MaxFlexibleWorkingHours is cut:
                    // with a limit of 40 and a balance of 46, an entry of -6 is added and the
                    // balance becomes 40.
                    if ( useContracts && actualDay.compare( nextPeriodBegin ) == 0 ) {
    
                        currentPeriodBegin = new DateTime( actualDay );
    
                        DateTime tomorrow = new DateTime( actualDay );
                        tomorrow.add( 6, 1 );
                        // Searching from tomorrow keeps the current day from being found again as
                        // the next boundary.
                        nextPeriodBegin = getNextPeriodBegin( tomorrow );
    
                        // Without a contract on that day, no cap applies.
                        if ( contract != null ) {
                            if ( !contract.getValue( "MaxFlexibleWorkingHours" ).isNull() ) {
                                double maxFlexibleTime = contract.doubleValue( "MaxFlexibleWorkingHours" );
                                if ( time > maxFlexibleTime ) {
                                    double surplusModificator = maxFlexibleTime - time;
                                    time = maxFlexibleTime;
                                    timeAccountChanges.addElement( createTimeAccountChange( actualDay, surplusModificator, "Flexible Time",
                                        application.getCaption( "FlexibleTime Period Surplus" ) + " " + actualDay.getDateString(), null, true ) );
                                }
                            }
                        }
                    }
    
                    // Each day the planned hours, read through the contract cache, are subtracted
                    // and the presence hours added. actualPeriod tracks the same difference for
                    // the current period only. Example: 8 h planned and 9.5 h present raise both
                    // by 1.5.
                    double estimatedWorkingTime = getEstimatedWorkingTime( actualDay, contractsCache );
                    time -= estimatedWorkingTime;
                    actualPeriod -= estimatedWorkingTime;
    
                    // Presence of the day as the total hours of its merged periods.
                    TimePeriods dayTime = ( TimePeriods ) dayTimes.get( actualDay.getDateString() );
                    if ( dayTime != null ) {
                        double dayTimeDouble = dayTime.getTimeInHours();
                        actualPeriod += dayTimeDouble;
                        time += dayTimeDouble;
                    }
                    
                    // Hours-only tracking of the day is added on top of the periods.
                    if ( hoursOnlyTimes.containsKey( actualDay.getDateString() ) ) {
                        double hoursOnly = ( ( Double ) hoursOnlyTimes.get( actualDay.getDateString() ) ).doubleValue();
                        actualPeriod += hoursOnly;
                        time += hoursOnly;
                    }
    
                    // Period closing applies only with contracts; without them, the final entry
                    // after the loop covers the whole run.
                    if ( useContracts ) {
    
                        DateTime tomorrow = new DateTime( actualDay );
                        tomorrow.add( 6, 1 );
    
                        // On a period's last day (tomorrow is the next boundary), growth above
                        // MaxFlexibleTimeGrowth is taken off the balance with its own entry.
                        // Example: a limit of 10 and growth of 14 give an entry of -4.
                        if ( tomorrow.compare( nextPeriodBegin ) == 0 ) {
    
                            // The growth limit needs a contract with a non-null
                            // MaxFlexibleTimeGrowth.
                            if ( contract != null ) {
                                if ( contract.hasValue( "MaxFlexibleTimeGrowth" ) ) {
                                    if ( !contract.getValue( "MaxFlexibleTimeGrowth" ).isNull() ) {
                                        double maxFlexibleTimeGrowth = contract.doubleValue( "MaxFlexibleTimeGrowth" );
                                        if ( actualPeriod > maxFlexibleTimeGrowth ) {
                                            double growthModificator = maxFlexibleTimeGrowth - actualPeriod;
                                            time += growthModificator;
                                            timeAccountChanges.addElement( createTimeAccountChange( actualDay, growthModificator, "Flexible Time",
                                                application.getCaption( "FlexibleTime Period Growth Limit" ) + " " + actualDay.getDateString(), null, true ) );
                                        }
                                    }
                                }
                            }
    
                            // Records the period's full growth, and then actualPeriod restarts at
                            // 0. With the growth example, the two entries together add 14 - 4 =
                            // 10.
                            timeAccountChanges.addElement( createTimeAccountChange( actualDay, actualPeriod, "Flexible Time",
                                application.getCaption( "Tracked FlexibleTime till" ) + " " + actualDay.getDateString(), null, true ) );
                            actualPeriod = 0.0;
                        }
                    }
    
                    // Manual changes booked on or before this day enter only the running balance
                    // time, never actualPeriod, so they are outside the growth limit.
                    while ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() &&
                        flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare( actualDay ) <= 0 ) {
    
                        Document flexibleTimeChange =
                            flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
                        flexibleTimeChangeIndex++;
    
                        time += flexibleTimeChange.doubleValue( "Amount" );
                    }
                }
    
                // Moves to the next day with add( 6, 1 ).
                actualDay.add( 6, 1 );
            }
        } else {
            
            // In weekly mode a booking run must end on the day for which tillExclusive.get( 7 )
            // returns 2; otherwise it stops with the message below.
            if ( !calculateOnly ) {
                // DateEntryFlexibleTime must be a Sunday for useTimeCheating
                if ( tillExclusive.get( 7 ) != 2 ) {
                    throw new InvalidDateException( application.getCaption( "Error",
                        "Cannot calculate Employee FlexibleTime for other days than Sunday since Employee uses weekly FlexibleTime Calculation" ) );
                }
            }

            // Three sorted maps keyed by a year_week string: presence hours, planned hours, and
            // the holiday types in each week. With a four-digit year and a two-digit week,
            // ascending string order is also chronological.
            TreeMap weeklyTimes = new TreeMap();
            TreeMap weeklyPlannedTimes = new TreeMap();
            TreeMap holidaysInWeek = new TreeMap();

            // loop over all days to get the sum for every week
            DateTime actualDay = new DateTime( calculationBegin );
            // First pass: sum per week; no account entries are created here.
            while ( actualDay.compare( tillExclusive ) < 0 ) {
                getContract( actualDay );

                // get workingTime of that day
                double estimatedWorkingTime = getEstimatedWorkingTime( actualDay );

                // In weekly mode only the merged periods count as presence; hoursOnlyTimes is not
                // read.
                TimePeriods dayTime = ( TimePeriods ) dayTimes.get( actualDay.getDateString() );
                double presentHoursDay = 0.0;
                if ( dayTime != null ) {
                    presentHoursDay = dayTime.getTimeInHours();
                }

                // weekDate is a copy of the day moved with set( 7, 2 ); its fields build the week
                // key.
                DateTime weekDate = new DateTime( actualDay );
                weekDate.set( 7, 2 );

                // The year part is get( 1 ) of weekDate, raised by one when get( 3 ) is 1 and get(
                // 2 ) is 11.
                int weekYear = weekDate.get( 1 );
                if ( weekDate.get( 3 ) == 1 && weekDate.get( 2 ) == 11 ) weekYear++;
                String year = ( new Value( weekYear ) ).stringValue();
                ( new Value( weekDate.get( 3 ) ) ).stringValue();
                // Key such as the year, an underscore and get( 3 ) written as two digits, so each
                // week sorts in order.
                String yearWeek = year + "_" + StringUtils.writeDigits( weekDate.get( 3 ), 2 );

                // The first day of a week starts both sums; later days add to them. New Value
                // objects replace the old ones.
                if ( !weeklyTimes.containsKey( yearWeek ) ) {
                    weeklyTimes.put( yearWeek, new Value( presentHoursDay ) );
                    weeklyPlannedTimes.put( yearWeek, new Value( estimatedWorkingTime ) );
                } else {
                    Value v = ( Value ) weeklyTimes.get( yearWeek );
                    double d = v.doubleValue() + presentHoursDay;
                    weeklyTimes.put( yearWeek, new Value( d ) );
                    Value vP = ( Value ) weeklyPlannedTimes.get( yearWeek );
                    double dP = vP.doubleValue() + estimatedWorkingTime;
                    weeklyPlannedTimes.put( yearWeek, new Value( dP ) );
                }

                // Any non-zero holiday type from the calendar is remembered for the week; the type
                // decides later how much of the weekly requirement is waived.
                byte holidayType = calendar.isHoliday( actualDay );
                if ( holidayType != 0 ) {

                    new DateTime( actualDay );

                    // A Vector per week holds one Byte per holiday day.
                    if ( !holidaysInWeek.containsKey( yearWeek ) ) {
                        Vector holidays = new Vector();
                        holidays.addElement( new Byte( holidayType ) );
                        holidaysInWeek.put( yearWeek, holidays );
                    } else {
                        Vector holidays = ( Vector ) holidaysInWeek.get( yearWeek );
                        holidays.addElement( new Byte( holidayType ) );
                        holidaysInWeek.put( yearWeek, holidays );
                    }
                }
                actualDay.add( 6, 1 );
            }

            // Calendar document fields that drive the weekly rules.
            Document calendarDoc = calendar.getDocument();

            // FlexibleTimeRequirement defaults to 0 when the calendar has no such field.
            double flexibleTimeWeekly = 0.0;
            if ( calendarDoc.hasValue( "FlexibleTimeRequirement" ) ) {
                flexibleTimeWeekly = calendarDoc.doubleValue( "FlexibleTimeRequirement" );
            }

            // WorkingHoursWeek defaults to 0 likewise.
            double workingHoursWeek = 0.0;
            if ( calendarDoc.hasValue( "WorkingHoursWeek" ) ) {
                workingHoursWeek = calendarDoc.doubleValue( "WorkingHoursWeek" );
            }

            // loop over all weeks and chage flexibleTime if necessary
            int flexibleTimeChangeIndex = 0;
            // Second pass over the weeks in key order, which is chronological.
            Iterator iterator = weeklyTimes.keySet().iterator();
            while ( iterator.hasNext() ) {
                String yearWeek = ( String ) iterator.next();

                // Presence hours of the week.
                double weekTime = ( ( Value ) weeklyTimes.get( yearWeek ) ).doubleValue();

                double weekTimePlanned = ( ( Value ) weeklyPlannedTimes.get( yearWeek ) ).doubleValue();

                // reduce full flexibleTime requirement when holiday is in range
                if ( !holidaysInWeek.containsKey( yearWeek ) ) {

                    // In a week without holidays, presence above plan counts only beyond the
                    // requirement, and only when the requirement exceeds WorkingHoursWeek. With 40
                    // planned, WorkingHoursWeek 40, requirement 42 and 45 present, weekTime
                    // becomes 45 + 40 - 42 = 43, a gain of 3 instead of 5. With 41 present it
                    // becomes 40, no gain.
                    if ( weekTime > weekTimePlanned && flexibleTimeWeekly > workingHoursWeek ) {
                        if ( weekTime > flexibleTimeWeekly ) {
                            weekTime = ( weekTime + weekTimePlanned ) - flexibleTimeWeekly;
                        } else weekTime = weekTimePlanned;
                    }

                } else {
                    // With holidays, one day's share is WorkingHoursWeek / 5. A holiday of type 2
                    // lowers the requirement by that share, and any other type by half of it.
                    Vector holidays = ( Vector ) holidaysInWeek.get( yearWeek );
                    double reduceFlexibleWeekly = 0.0;
                    // Example: 40 h per week gives 8 h per day, so one type-2 holiday turns a
                    // requirement of 42 into 34.
                    double workTimeDay = workingHoursWeek / 5.0;
                    for ( int holidayIndex = 0; holidayIndex < holidays.size(); holidayIndex++ ) {
                        byte holidayType = ( ( Byte ) holidays.elementAt( holidayIndex ) ).byteValue();
                        // fullholiday - all time can be reduced from flexible time
                        if ( holidayType == 2 ) {
                            reduceFlexibleWeekly += workTimeDay;
                        } else {
                            // for halfholiday half time can be reduced.
                            reduceFlexibleWeekly += workTimeDay / 2.0;
                        }
                    }

                    // Unlike the week without holidays, the reduced requirement applies here
                    // without comparing it to WorkingHoursWeek.
                    double flexibleTimeWeeklyHoliday = flexibleTimeWeekly - reduceFlexibleWeekly;

                    // Same adjustment rule, using the reduced requirement.
                    if ( weekTime > weekTimePlanned ) {
                        if ( weekTime > flexibleTimeWeeklyHoliday ) {
                            weekTime = ( weekTime + weekTimePlanned ) - flexibleTimeWeeklyHoliday;
                        } else weekTime = weekTimePlanned;
                    }
                }

                // Sum week to overall sum
                time += ( weekTime - weekTimePlanned );
                // Only the week's difference from plan enters the balance and the running period
                // sum.
                actualPeriod += ( weekTime - weekTimePlanned );

                // the following function use to add modificator when calculation is running...
                DateTime insertDate = new DateTime();
                // insertDate is rebuilt from the key: a new DateTime with setMidnight( false ),
                // set( 7, 2 ), the key's year and week number, then add( 5, 6 ). It marks the
                // booking boundary of the week.
                insertDate.setMidnight( false );
                insertDate.set( 7, 2 );
                insertDate.set( 1,
                    ( ( new Value( yearWeek.substring( 0, 4 ) ) ).intValue() ) );
                insertDate.set( 3,
                    ( ( new Value( yearWeek.substring( 5 ) ) ).intValue() ) );
                insertDate.add( 5, 6 );

                // evaluate actualPeriod RUNNING
                while ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() &&
                    flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare( insertDate ) < 0 ) {

                    // Manual changes booked strictly before insertDate enter the balance before
                    // this week's period check.
                    Document flexibleTimeChange =
                        flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
                    flexibleTimeChangeIndex++;

                    time += flexibleTimeChange.doubleValue( "Amount" );
                }

                // When insertDate reaches the next boundary the period closes. Unlike in daily
                // mode, the entries are dated at the new period begin, and the contract is looked
                // up for insertDate.
                if ( insertDate.compare( nextPeriodBegin ) >= 0 ) {

                    currentPeriodBegin = new DateTime( nextPeriodBegin );

                    // The following boundary is searched from the day after the new period begin.
                    DateTime tomorrow = new DateTime( nextPeriodBegin );
                    tomorrow.add( 6, 1 );
                    nextPeriodBegin = getNextPeriodBegin( tomorrow );

                    // getContract is used here instead of the contract cache.
                    Document contract = getContract( insertDate );

                    // NoUnionContract cancels the balance with one entry and skips the period
                    // limits. continue also skips the changes booked on insertDate for this week
                    // and leaves actualPeriod unreset.
                    if ( contract != null && ( contract.hasValue( "NoUnionContract" ) &&
                         contract.booleanValue( "NoUnionContract" ) ) ) {

                        if ( time != 0.0 ) {
                            timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin, -1.0 * time, "Flexible Time",
                            application.getCaption( "No Union Contract" ) + " " + currentPeriodBegin.getDateString(), null, true ) );

                            time = 0.0;
                        }
                        // Goes straight to the next week.
                        continue;
                    } else {


                        // The growth limit comes first, then the MaxFlexibleWorkingHours cap, so
                        // the cap sees the balance after the growth cut. Example: growth 14, limit
                        // 10, balance 50, cap 40: -4 brings it to 46, then -6 to 40.
                        if ( contract != null ) {
                            if ( contract.hasValue( "MaxFlexibleTimeGrowth" ) ) {
                                if ( !contract.getValue( "MaxFlexibleTimeGrowth" ).isNull() ) {
                                    double maxFlexibleTimeGrowth = contract.doubleValue( "MaxFlexibleTimeGrowth" );
                                    if ( actualPeriod > maxFlexibleTimeGrowth ) {
                                        double growthModificator = maxFlexibleTimeGrowth - actualPeriod;
                                        time += growthModificator;
                                        timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin, growthModificator, "Flexible Time",
                                            application.getCaption( "FlexibleTime Period Growth Limit" ) + " " + currentPeriodBegin.getDateString(), null, true ) );
                                    }
                                }
                            }
                        }

                        // The cap applies to the whole balance, not to the period's growth.
                        if ( contract != null ) {
                            if ( !contract.getValue( "MaxFlexibleWorkingHours" ).isNull() ) {
                                double maxFlexibleTime = contract.doubleValue( "MaxFlexibleWorkingHours" );
                                if ( time > maxFlexibleTime ) {
                                    double surplusModificator = maxFlexibleTime - time;
                                    time = maxFlexibleTime;
                                    timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin, surplusModificator, "Flexible Time",
                                    application.getCaption( "FlexibleTime Period Surplus" ) + " " + currentPeriodBegin.getDateString(), null, true ) );
                                }
                            }
                        }
                        // Records the period's growth before the cuts, then resets actualPeriod
                        // for the next period.
                        timeAccountChanges.addElement( createTimeAccountChange( currentPeriodBegin, actualPeriod, "Flexible Time",
                            application.getCaption( "Tracked FlexibleTime till" ) + " " + currentPeriodBegin.getDateString(), null, true ) );
                        actualPeriod = 0.0;
                    }
                }

                // evaluate actualPeriod RUNNING
                while ( flexibleTimeChangeIndex < flexibleTimeChanges.getDocumentCount() &&
                                        flexibleTimeChanges.getDocument( flexibleTimeChangeIndex ).dateValue( "BookingDate" ).compare( insertDate ) == 0 ) {

                    // Changes booked exactly on insertDate are added only after the period check
                    // and its entries.
                    Document flexibleTimeChange =
                        flexibleTimeChanges.getDocument( flexibleTimeChangeIndex );
                    flexibleTimeChangeIndex++;

                    time += flexibleTimeChange.doubleValue( "Amount" );
                }
            }


            // Weekly mode always ends with one entry for the remaining actualPeriod, even when it
            // is 0, and resets it so the common tail below adds nothing.
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.addElement( createTimeAccountChange( yesterday, actualPeriod, "Flexible Time",
                application.getCaption( "Tracked FlexibleTime till" ) + " " + yesterday.getDateString(), null, true ) );
            actualPeriod = 0.0;
        }

        // Daily mode: an open period with a non-zero sum gets a final entry dated the day before
        // tillExclusive.
        if ( actualPeriod != 0.0 ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.addElement( createTimeAccountChange( yesterday, actualPeriod, "Flexible Time",
                application.getCaption( "Tracked FlexibleTime till" ) + " " + yesterday.getDateString(), null, true ) );
        }

        // The vector mixes the manual changes found by the query with the new, unsaved system
        // entries.
        return timeAccountChanges;
    }


    public Vector calculateSpecialTime
        ( final DateTime tillExclusive, boolean calculateOnly )
        throws InvalidDateException, DatastoreException
    {
        // SpecialTime is accumulated in hours from SpecialTime WorkingTime entries, with an
        // optional per-period cap from the contract.
        Application application = employee.getApplication();

        // Same end-date checks as calculateOvertime.
        if ( tillExclusive == null ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation missing" ) );
        }

        if ( !calculateOnly )
            if ( (
                    ( new Value( tillExclusive ) ).dateValue()
                  ).compare(
                    ( new Value( Server.getServer().now() ) ).dateValue()
                  ) > 0
            ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation later than yesterday" ) );
        }

        // Same preview promotion as calculateOvertime, based on DateEntrySpecialTime.
        if ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) {
            DateTime lastBooking = employee.dateTimeValue( "DateEntrySpecialTime" );
            if ( lastBooking.compare( tillExclusive ) < 0 ) {
                calculateOnly = false;
            }
        }

        // Manual changes and new entries are collected here.
        Vector timeAccountChanges = new Vector();
        // Start is the day after the last SpecialTime booking, or for a preview the earliest
        // contract begin or DateHired.
        DateTime calculationBegin = getCalculationBegin( "DateEntrySpecialTime", calculateOnly );
        if ( calculationBegin == null ) {
        DateTime yesterday = new DateTime( tillExclusive );
        yesterday.add( 6, -1 );
        timeAccountChanges.addElement( createTimeAccountChange(
            yesterday, 0.0, "SpecialTime",
            application.getCaption( "Tracked SpecialTime Startup" ),
            new StringBuffer().
                append( application.getCaption( "All Tracked SpecialTime before" ) ).
                append( " " ).
                append( yesterday.getDateString() ).
                append( " " ).
                append( application.getCaption( "is ignored" ) ).
                toString(), true ) );
            return timeAccountChanges;
        }

        // A booking run may not end before its start.
        if ( !calculateOnly )
            if ( calculationBegin.compare( tillExclusive ) > 0 ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation before last DateEntry" ) );
        }

        // Manual SpecialTime changes, selected and sorted like the overtime ones. Unlike in
        // calculateOvertime, they are applied to the balance day by day.
        Query specialTimeChangesQuery = new Query();
        specialTimeChangesQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );

        specialTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
        if ( !calculateOnly ) {
            if ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null )
                specialTimeChangesQuery.add( Query.exp(
                    "BookingDate", ">", employee.getValue( "DateEntrySpecialTime" ) ) );
        } else {
            specialTimeChangesQuery.add( Query.exp(
                "SystemGenerated", "=", new Value( "0" ) ) );
        }
        specialTimeChangesQuery.add( Query.exp(
            "BookingDate", "<", new Value( tillExclusive ) ) );
        specialTimeChangesQuery.add( Query.exp(
            "EmployeeTimeAccountChangeType", "=", new Value( "SpecialTime" ) ) );
        // Ascending BookingDate order is required by the single-index loop below.
        Sorting s = new Sorting( application );
        s.sort( "BookingDate", true );
        specialTimeChangesQuery.setSorting( s );
        CollectionDocument specialTimeChanges = application.perform( specialTimeChangesQuery );
        // Returned along with the new entries.
        for ( int i = 0; i < specialTimeChanges.getDocumentCount(); i++ ) {
            timeAccountChanges.add( specialTimeChanges.getDocument( i ) );
        }

        // SpecialTime entries of the employee from calculationBegin to before tillExclusive.
        Query specialtimeQuery = new Query();
        specialtimeQuery.add( Query.exp(
            "Date", ">=", new Value( calculationBegin ) ) );
        // Starting balance: the stored SpecialTime for a booking run, 0 for a preview.
        double time = 0.0;
        if ( !calculateOnly )
            if ( employee.hasValue( "SpecialTime" ) )
                if ( !employee.getValue( "SpecialTime" ).isNull() ) {
                    time = employee.doubleValue( "SpecialTime" );
                }
        specialtimeQuery.setAccessControl( false );
        specialtimeQuery.setDocumentType( "WorkingTime" );
        specialtimeQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        specialtimeQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        specialtimeQuery.add( Query.exp( "Presence", "=", new Value( "SpecialTime" ) ) );
        specialtimeQuery.add(
            Query.exp( "Date", "<", new Value( tillExclusive ) ) );
        CollectionDocument specialtimes = application.performQuery( specialtimeQuery );

        // Maps the Date string of a day to its summed Duration.
        Hashtable dayTimes = new Hashtable();
        for ( int i = 0; i < specialtimes.getDocumentCount(); i++ ) {

            String day = specialtimes.getDocument( i ).stringValue( "Date" );
            double timeAmount = specialtimes.getDocument( i ).doubleValue( "Duration" );
            Value amount = ( Value ) dayTimes.get( day );
            if ( amount == null ) {
                amount = new Value( 0.0 );
                dayTimes.put( day, amount );
            }
            // The Value held in the map is updated in place, so no second put is needed.
            amount.setValue( amount.doubleValue() + timeAmount );
        }

        // Period bookkeeping as in the daily flexible time mode.
        DateTime currentPeriodBegin = new DateTime( calculationBegin );
        DateTime nextPeriodBegin = getNextPeriodBegin( calculationBegin );
        double actualPeriod = 0.0;

        int specialTimeChangesIndex = 0;

        DateTime actualDay = new DateTime( calculationBegin );
        while ( actualDay.compare( tillExclusive ) < 0 ) {

            // At each period begin (with contracts only), a balance above the contract's
            // MaxSpecialTime is cut to it with a surplus entry. Example: 12 h with a limit of 10
            // gives an entry of -2.
            if ( useContracts() && actualDay.compare( nextPeriodBegin ) == 0 ) {
                currentPeriodBegin = new DateTime( actualDay );
                DateTime tomorrow = new DateTime( actualDay );
                tomorrow.add( 6, 1 );
                // Searching from tomorrow keeps the current day from being found again.
                nextPeriodBegin = getNextPeriodBegin( tomorrow );

                // getContract is used here; there is no contract cache in this method.
                Document contract = getContract( actualDay );
                if ( contract != null ) {
                    if ( contract.hasValue( "MaxSpecialTime" ) ) {
                        if ( !contract.getValue( "MaxSpecialTime" ).isNull() ) {
                            double maxSpecialTime = contract.doubleValue( "MaxSpecialTime" );
                            if ( time > maxSpecialTime ) {
                                double surplusModificator = maxSpecialTime - time;
                                time = maxSpecialTime;
                                timeAccountChanges.addElement( createTimeAccountChange( actualDay, surplusModificator, "SpecialTime",
                                application.getCaption( "SpecialTime Period Surplus" ) + " " + actualDay.getDateString(), null, true ) );
                            }
                        }
                    }
                }
            }
            // The day's SpecialTime hours raise both the balance and the period sum.
            Value dayTime = ( Value ) dayTimes.get( actualDay.getDateString() );
            if ( dayTime != null ) {
                actualPeriod += dayTime.doubleValue();
                time += dayTime.doubleValue();
            }
            // On a period's last day the period sum is booked and reset. Without contracts,
            // nextPeriodBegin is null and only the closing entry after the loop is written.
            if ( useContracts() ) {
                DateTime tomorrow = new DateTime( actualDay );
                tomorrow.add( 6, 1 );
                if ( tomorrow.compare( nextPeriodBegin ) == 0 ) {
                    timeAccountChanges.addElement( createTimeAccountChange( actualDay, actualPeriod, "SpecialTime",
                        application.getCaption( "Tracked SpecialTime till" ) + " " + actualDay.getDateString(), null, true ) );
                    actualPeriod = 0.0;
                }
            }
            // Manual changes up to and including the day enter only the balance, as in the
            // flexible time calculation.
            while ( specialTimeChangesIndex < specialTimeChanges.getDocumentCount() &&
                specialTimeChanges.getDocument( specialTimeChangesIndex ).dateValue( "BookingDate" ).compare( actualDay ) <= 0 ) {

                Document specialTimeChange =
                    specialTimeChanges.getDocument( specialTimeChangesIndex );
                specialTimeChangesIndex++;

                time += specialTimeChange.doubleValue( "Amount" );
            }

            // Moves to the next day with add( 6, 1 ).
            actualDay.add( 6, 1 );
        }

        // Any open period sum gets a final entry dated the day before tillExclusive.
        if ( actualPeriod != 0.0 ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.addElement( createTimeAccountChange( yesterday, actualPeriod, "SpecialTime",
                application.getCaption( "Tracked SpecialTime till" ) + " " + yesterday.getDateString(), null, true ) );
        }

        return timeAccountChanges;
    }

    public Vector calculateHoliday
        ( final DateTime tillExclusive, boolean calculateOnly )
        throws InvalidDateException, DatastoreException
    {

        // Vacation is counted in days: the yearly grant is added, and taken days are deducted as
        // whole or partial days.
        Application application = employee.getApplication();

        // Same end-date checks as calculateOvertime.
        if ( tillExclusive == null ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation missing" ) );
        }

        if ( !calculateOnly )
            if ( (
                    ( new Value( tillExclusive ) ).dateValue()
                  ).compare(
                    ( new Value( Server.getServer().now() ) ).dateValue()
                  ) > 0
            ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation later than yesterday" ) );
        }

        // Manual changes and new entries are collected here.
        Vector timeAccountChanges = new Vector();
        // Set when a startup grant is booked, so the grant in the loop is not repeated on that
        // same day.
        DateTime firstBookingDate = null;

        double time = 0.0;
        double actualPeriod = 0.0;
        // A last booking before tillExclusive promotes a preview to a booking run; in that case
        // the stored HolidayTopical is also added to actualPeriod.
        if ( employee.dateTimeValue( "DateEntryHoliday" ) != null ) {
            DateTime lastBooking = employee.dateTimeValue( "DateEntryHoliday" );
            if ( lastBooking.compare( tillExclusive ) < 0 ) {
                if ( calculateOnly )
                    actualPeriod += employee.doubleValue( "HolidayTopical" );
                calculateOnly = false;
            }
        }

        // Filled below once calculationBegin is known.
        Query vacationQuery = new Query();
        // Start is the day after the last holiday booking, or for a preview the earliest contract
        // begin or DateHired.
        DateTime calculationBegin = getCalculationBegin( "DateEntryHoliday", calculateOnly );
        // Without a start date, only a zero-amount startup entry is returned.
        if ( calculationBegin == null ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.addElement( createTimeAccountChange(
                yesterday, 0.0, "Vacation",
                application.getCaption( "Tracked Vacation Startup" ),
                new StringBuffer().
                    append( application.getCaption( "All Tracked Vacation before" ) ).
                    append( " " ).
                    append( yesterday.getDateString() ).
                    append( " " ).
                    append( application.getCaption( "is ignored" ) ).
                    toString(), true ) );
            return timeAccountChanges;
        }

        // Without a previous booking, or in a preview, the run opens with a Contract Vacation
        // Startup entry holding the yearly vacation for calculationBegin.
        if ( employee.dateTimeValue( "DateEntryHoliday" ) == null || calculateOnly ) {
            double timeBegin =
                getYearlyVacation( calculationBegin );
            timeAccountChanges.addElement( createTimeAccountChange(
                calculationBegin, timeBegin, "Vacation",
                application.getCaption( "Contract Vacation Startup" ),
                null, true ) );
            // Marks the day of the startup grant.
            firstBookingDate = new DateTime( calculationBegin );
            time += timeBegin;
        }

        // A booking run may not end before its start.
        if ( !calculateOnly )
            if ( calculationBegin.compare( tillExclusive ) > 0 ) {
            throw new InvalidDateException(
                application.getCaption( "End time for Calculation before last DateEntry" ) );
        }


        vacationQuery.add( Query.exp(
            "Date", ">=", new Value( calculationBegin ) ) );
        // A booking run starts from the stored HolidayTopical balance, provided the employee has
        // that field.
        if ( employee.hasValue( "HolidayTopical" ) )
            if ( !calculateOnly )
                time += employee.doubleValue( "HolidayTopical" );
        vacationQuery.setAccessControl( false );
        vacationQuery.setDocumentType( "WorkingTime" );
        vacationQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        vacationQuery.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        // Holyday entries of the employee in the range, sorted by Date, so the day loop can
        // consume them with a single index.
        vacationQuery.add( Query.exp( "Presence", "=", new Value( "Holyday" ) ) );
        vacationQuery.add(
            Query.exp( "Date", "<", new Value( tillExclusive ) ) );
        Sorting sorting = new Sorting( application );
        sorting.sort( "Date", true );
        vacationQuery.setSorting( sorting );
        CollectionDocument vacations = application.performQuery( vacationQuery );

        // Manual Vacation changes, selected like the overtime ones and sorted by BookingDate.
        Query vacationChangesQuery = new Query();
        vacationChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
        vacationChangesQuery.add(
            Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        vacationChangesQuery.add(
            Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
        vacationChangesQuery.add(
            Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );
        if ( !calculateOnly ) {
            if ( employee.dateTimeValue( "DateEntryHoliday" ) != null )
                vacationChangesQuery.add(
                    Query.exp( "BookingDate", ">", employee.getValue( "DateEntryHoliday" ) ) );
        } else {
            vacationChangesQuery.add( Query.exp(
                "SystemGenerated", "=", new Value( "0" ) ) );
        }
        Sorting s = new Sorting( application );
        s.sort( "BookingDate", true );
        vacationChangesQuery.setSorting( s );
        // Returned along with the new entries and applied to the balance day by day.
        CollectionDocument vacationChanges = application.perform( vacationChangesQuery );
        for ( int i = 0; i < vacationChanges.getDocumentCount(); i++ ) {
            timeAccountChanges.add( vacationChanges.getDocument( i ) );
        }

        // Indexes into the two sorted collections, advanced as the loop passes their dates.
        int vacationIndex = 0;
        int vacationChangesIndex = 0;
        // VacationExpiresDate from the calendar document; it may be null, and then nothing
        // expires.
        DateTime expiresDate =
            getCalendar().getDocument().dateTimeValue( "VacationExpiresDate" );
        DateTime actualDay = new DateTime( calculationBegin );

        // One step per day until tillExclusive, which is excluded.
        while ( actualDay.compare( tillExclusive ) < 0 ) {

            // On a day where get( 6 ) is 1, after the startup day, the vacation taken so far is
            // booked as one entry and the period restarts at 0.
            if ( actualDay.get( 6 ) == 1 &&
            ( firstBookingDate == null || actualDay.compare( firstBookingDate ) > 0 ) ) {
                timeAccountChanges.addElement( createTimeAccountChange( actualDay, actualPeriod, "Vacation",
                    application.getCaption( "Vacation taken till" ) + " " + actualDay.getDateString(), null, true ) );
                actualPeriod = 0.0;
            }

            // At most one vacation entry is consumed per day, and only when its Date equals the
            // current day.
            if ( vacationIndex < vacations.getDocumentCount() ) {
                Document vacation = vacations.getDocument( vacationIndex );
                if ( vacation.dateTimeValue( "Date" ).compare( actualDay ) == 0 ) {

                    vacationIndex++;
                    // Mode defaults to 0 when the entry has no Mode or a null Mode.
                    int mode = 0;
                    if ( vacation.hasValue( "Mode" ) ) {
                        if ( !vacation.getValue( "Mode" ).isNull() ) {
                            mode = vacation.intValue( "Mode" );
                        }
                    }

                    double workingTimeDay = getEstimatedWorkingTime( actualDay );
                    double hoursTaken = 0.0;
                    // Mode 0 deducts Duration as a fraction of the day's planned hours, capped at
                    // one day: 4 h on an 8 h day deducts 0.5. A day with 0 planned hours deducts
                    // nothing.
                    if ( mode == 0 ) {
                        hoursTaken = vacation.doubleValue( "Duration" );

                        if ( workingTimeDay != 0.0 ) {
                            double div = hoursTaken / workingTimeDay;
                            if ( div > 1.0 ) {
                                div = 1.0;
                            }
                            time -= div;
                            actualPeriod -= div;
                        }
                    } else if ( mode == 1 ) {
                        // Mode 1 deducts half a day regardless of hours.
                        time -= 0.5;
                        actualPeriod -= 0.5;
                    } else if ( mode == 2 ) {
                        // Mode 2 deducts a full day regardless of hours.
                        time -= 1.0;
                        actualPeriod -= 1.0;
                    }
                }
            }

            // On the same kind of day, the yearly vacation for that day is granted with its own
            // entry, after that day's vacation has been deducted.
            if ( actualDay.get( 6 ) == 1 &&
                ( firstBookingDate == null || actualDay.compare( firstBookingDate ) > 0 ) ) {
                double vacationPerYear =
                    getYearlyVacation( actualDay );
                time += vacationPerYear;
                timeAccountChanges.addElement( createTimeAccountChange( actualDay, vacationPerYear, "Vacation",
                    application.getCaption( "Vacation added for" ) + " " + actualDay.get( 1 ), null, true ) );
            }

            // expiresDate is changed in place: set( 1, ... ) copies actualDay.get( 1 ) onto it
            // before each comparison.
            if ( expiresDate != null ) {
                expiresDate.set( 1, actualDay.get( 1 ) );
                // On the expiry day a balance above one year's vacation is cut back to it: 33 days
                // left with 30 per year give an entry of -3. Any open period sum is booked first.
                if ( actualDay.compare( expiresDate ) == 0 ) {

                    double maxVacation =
                        getYearlyVacation( actualDay );
                    if ( time > maxVacation ) {
                        double surplusModificator = maxVacation - time;
                        time = maxVacation;
                        if ( actualPeriod != 0.0 ) {
                            timeAccountChanges.addElement( createTimeAccountChange( actualDay, actualPeriod, "Vacation",
                                application.getCaption( "Vacation taken till" ) + " " + actualDay.getDateString(), null, true ) );
                            actualPeriod = 0.0;
                        }
                        timeAccountChanges.addElement( createTimeAccountChange( actualDay, surplusModificator, "Vacation",
                            application.getCaption( "Vacation Expired on" ) + " " + actualDay.getDateString(), null, true ) );
                    }
                }
            }

                // Manual vacation changes booked up to and including the day enter the balance.
                while ( vacationChangesIndex < vacationChanges.getDocumentCount() &&
                    vacationChanges.getDocument( vacationChangesIndex ).dateValue( "BookingDate" ).compare( actualDay ) <= 0 ) {

                    Document vacationChange =
                        vacationChanges.getDocument( vacationChangesIndex );
                    vacationChangesIndex++;

                    time += vacationChange.doubleValue( "Amount" );
                }

            // Moves to the next day with add( 6, 1 ).
            actualDay.add( 6, 1 );
        }


        // Any open period sum gets a final entry dated the day before tillExclusive.
        if ( actualPeriod != 0.0 ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.addElement( createTimeAccountChange( yesterday, actualPeriod, "Vacation",
                application.getCaption( "Vacation taken till" ) + " " + yesterday.getDateString(), null, true ) );
        }

        return timeAccountChanges;
    }

    public double calculateRemaningHoliday( final DateTime tillExclusive )
        throws InvalidDateException, DatastoreException
    {

        // Remaining vacation in days.
        double daysOff = 0.0;
        // Runs calculateHoliday with calculateOnly true. The result is not saved, but the run may
        // still be promoted to a booking run inside calculateHoliday.
        Vector taChanges = calculateHoliday( tillExclusive, true );
        // Sums Amount over every returned document, both the manual changes and the new entries.
        for ( int i = 0; i < taChanges.size(); i++ ) {
            daysOff += ( ( Document ) taChanges.elementAt( i ) ).doubleValue( "Amount" );
        }
        return daysOff;
    }


    public Vector calculateTimeStorage( final DateTime tillExclusive, boolean calculateOnly ) throws InvalidDateException {

        // TimeStorage has no day loop: the result is the stored balance booked as one entry, plus
        // the manual TimeStorage changes.
        Vector timeAccountChanges = new Vector();
        Application application = employee.getApplication();

        // Only a booking run rejects a null end.
        if ( !calculateOnly ) if ( tillExclusive == null ) throw new InvalidDateException(
                application.getCaption( "End time for Calculation missing" ) );

        // Start and preview promotion use DateEntryOvertime, as calculateOvertime does.
        if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {
            DateTime lastBooking = employee.dateTimeValue( "DateEntryOvertime" );

            if ( lastBooking.compare( tillExclusive ) < 0 ) {
                calculateOnly = false;
            }
        }

        // Start is the day after DateEntryOvertime, or for a preview the earliest contract begin
        // or DateHired.
        DateTime calculationBegin = getCalculationBegin( "DateEntryOvertime", calculateOnly );
        // Without a start date, only a startup entry is returned.
        if ( calculationBegin == null ) {
            DateTime yesterday = new DateTime( tillExclusive );
            yesterday.add( 6, -1 );
            timeAccountChanges.add( createTimeAccountChange(
                yesterday, 0.0, "Overtime",
                application.getCaption( "TimeStorage Startup" ),
                new StringBuffer().
                append( application.getCaption( "All TimeStorage before" ) ).
                append( " " ).
                append( yesterday.getDateString() ).
                append( " " ).
                append( application.getCaption( "is ignored" ) ).
                toString(), true ) );

            return timeAccountChanges;
        }

        // A booking run may not end before its start.
        if ( !calculateOnly ) {
            if ( calculationBegin.compare( tillExclusive ) > 0 ) throw new InvalidDateException(
                    application.getCaption( "End time for Calculation before last DateEntry" ) );
        }

        // Stored TimeStorage balance for a booking run, 0 for a preview.
        double time = 0.0;
        if ( !calculateOnly ) {
            if ( employee.hasValue( "TimeStorage" ) ) {
                if ( !employee.getValue( "TimeStorage" ).isNull() ) time = employee.doubleValue( "TimeStorage" );
            }
        }

        // Get all TimeStorages
        Query query = new Query();
        query.setDocumentType( "EmployeeTimeAccountChange" );
        query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        if ( !calculateOnly ) {
            if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) query.add(
                    Query.exp( "BookingDate", ">", employee.getValue( "DateEntryOvertime" ) ) );
        } else {
            query.add( Query.exp( "SystemGenerated", "=", new Value( "0" ) ) );
        }
        query.add( Query.exp( "BookingDate", "<", new Value( tillExclusive ) ) );
        query.add( Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "TimeStorage" ) ) );
        Sorting s = new Sorting( application );
        s.sort( "BookingDate", true );

        query.setSorting( s );

        // Sorted by BookingDate, so the returned list is in booking order.
        CollectionDocument timeStorageChanges = application.perform( query );
        for ( int i = 0; i < timeStorageChanges.getDocumentCount(); i++ ) {
            timeAccountChanges.add( timeStorageChanges.getDocument( i ) );
        }

        // A zero balance adds no summary entry.
        if ( time == 0.0 ) return timeAccountChanges;
        DateTime yesterday = new DateTime( tillExclusive );
        yesterday.add( 6, -1 );
        // One system entry dated the day before tillExclusive carries the stored balance.
        timeAccountChanges.add( createTimeAccountChange(
            yesterday, time, "TimeStorage",
            application.getCaption( "TimeStorage till" ) + " " + yesterday.getDateString(), null, true ) );

        return timeAccountChanges;
    }

    public double getYearlyVacation( final DateTime year ) throws DatastoreException {
        // Without a Contracts field the yearly vacation is 0.
        if ( !employee.hasValue( "Contracts" ) ) return 0.0;

        // The employee is reloaded from the store before its contracts are read.
        employee.reload();

        // yearBegin is a copy of the given date with set( 6, 1 ) and the fields 11 to 14 set to 0.
        DateTime yearBegin = new DateTime( year );
        yearBegin.set( 6, 1 );

        yearBegin.set( 11, 0 );
        yearBegin.set( 12, 0 );
        yearBegin.set( 13, 0 );
        yearBegin.set( 14, 0 );

        // nextYearBegin is yearBegin moved with add( 1, 1 ).
        DateTime nextYearBegin = new DateTime( yearBegin );
        nextYearBegin.add( 1, 1 );

        Collection contracts = employee.collectionValue( "Contracts" );

        Application application = employee.getApplication();
        double totalVacation = 0;
        // daysOfYear is 366 when the year number is divisible by 4, otherwise 365.
        int daysOfYear = 365;

        int yearInt = year.get( 1 );
        if ( yearInt % 4 == 0 ) daysOfYear = 366;

        // Each readable contract adds its share; an AccessException skips that contract.
        for ( int i = 0; i < contracts.size(); i++ ) {

            // Access control is off for every contract link.
            DocumentLink contractLink = ( ( Value ) contracts.get( i ) ).documentLinkValue();
            contractLink.setAccessControl( false );
            contractLink.setDocument( null );
            Document contract;

            try {
                contract  = application.getDocument( contractLink );

                DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
                DateTime contractEnd   = contract.dateTimeValue( "ContractEnd" );

                // daysWithinContract is the contract's own length from EmployeeContract, used when
                // TotalVacation replaces YearlyVacation.
                EmployeeContract util = new EmployeeContract( contract );
                int daysWithinContract = util.contractTimeSpanDays();

                // first year
                if ( contractBegin.get( 1 ) == year.get( 1 ) ) {
                    // A contract starting in this year prorates YearlyVacation over the days from
                    // its begin to year end, or to its end if it ends within the year. With
                    // contractBegin.get( 6 ) equal to 91 and 30 days per year: 30 * (365 - 90) /
                    // 365 = 22.6. Without YearlyVacation, TotalVacation is prorated over the
                    // contract's own length.
                    int startDay = contractBegin.get( 6 );
                    startDay--;                     // the contract starts on the day+1 of vacation, compare:
                    // case a) contract begins 1. Jan
                    // case b) contract begins 2. Jan
                    if ( contractEnd != null ) {
                        // A contract running past nextYearBegin counts from its start day to year
                        // end.
                        if ( contractEnd.compare( nextYearBegin ) >= 0 ) {
                            int contractDaysInYear = daysOfYear - startDay;
                            if ( !contract.getValue( "YearlyVacation" ).isNull() )
                                totalVacation +=
                                    ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear;
                            else totalVacation +=
                                    ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) / daysWithinContract;
                        } else {
                            // A contract ending inside the same year counts the days between its
                            // start day and its end day.
                            int endDay = contractEnd.get( 6 );
                            int contractDaysInYear = endDay - startDay;
                            if ( !contract.getValue( "YearlyVacation" ).isNull() )
                                totalVacation +=
                                    ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear;
                            else totalVacation +=
                                    ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) / daysWithinContract;
                        }
                    } else {
                        // An open-ended contract counts from its start day to year end.
                        int contractDaysInYear = daysOfYear - startDay;
                        if ( !contract.getValue( "YearlyVacation" ).isNull() )
                            totalVacation +=
                                ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear;
                        else totalVacation +=
                                ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) / daysWithinContract;
                    }
                }

                // later years
                if ( contractBegin.compare( yearBegin ) < 0 ) {
                    // A contract begun before yearBegin that is still running at nextYearBegin, or
                    // is open-ended, returns its YearlyVacation at once: no proration, no rounding
                    // and no other contracts.
                    if ( contractEnd != null ) {
                        // A contract that ended before yearBegin adds nothing for this year.
                        if ( contractEnd.compare( yearBegin ) >= 0 ) {    // ( sic! we dont care about time )
                            if ( contractEnd.compare( nextYearBegin ) >= 0 ) {
                                if ( !contract.getValue( "YearlyVacation" ).isNull() )
                                    return contract.doubleValue( "YearlyVacation" );
                                else totalVacation +=
                                        contract.doubleValue( "TotalVacation" ) * ( ( double ) daysOfYear / daysWithinContract );
                            } else {
                                // A contract ending within the year prorates by contractEnd.get( 6
                                // ). Example: 30 days a year and an end value of 73 give 30 * 73 /
                                // 365 = 6.
                                int contractDaysInYear = contractEnd.get( 6 );
                                if ( !contract.getValue( "YearlyVacation" ).isNull() )
                                    totalVacation +=
                                        ( contract.doubleValue( "YearlyVacation" ) * contractDaysInYear ) / daysOfYear;
                                else totalVacation +=
                                        ( contract.doubleValue( "TotalVacation" ) * contractDaysInYear ) / daysWithinContract;
                            }
                        }
                    } else {
                        return contract.doubleValue( "YearlyVacation" );
                    }   // this was the last contract /end/
                }
            } catch ( AccessException ex ) {}
        }

        // The sum is rounded to half days: the rest after whole days is rounded to one decimal,
        // then 22.6 becomes 22.5, 22.1 becomes 22, and 22.8 becomes 23.
        int fullDays = ( new Value( totalVacation ) ).intValue();
        Value temp = new Value( totalVacation - fullDays );   // should be 0 <= x < 1
        temp.round( 1 );
        double rest = temp.doubleValue();

        if ( rest < 0.25 )
            totalVacation = fullDays;
        else
        if ( rest > 0.25 && rest < 0.75 )
            totalVacation = fullDays + 0.5;
        else
        if ( rest > 0.75 ) totalVacation = fullDays + 1.0;

        return totalVacation;
    }

    public double getEstimatedWorkingTime( final DateTime day ) throws DatastoreException {
        // Planned hours for a single day, without a contract cache.
        return getEstimatedWorkingTime( day, null );
    }

    public double getEstimatedWorkingTime( final DateTime day, final SortedMap contractsCache ) throws DatastoreException {
        // The single day runs from day to a copy moved with add( 6, 1 ), end excluded.
        DateTime day2 = new DateTime( day );
        day2.add( 6, 1 );
        return getEstimatedWorkingTime( day, day2, contractsCache );
    }

    public double getEstimatedWorkingTime( final DateTime begin, final DateTime end, final SortedMap contractsCache ) throws DatastoreException {

        // Planned hours from begin to end (exclusive), summed across all contracts that cover
        // parts of the range.
        Calendar calendar = getCalendar();

        DateTime actualDay = new DateTime( begin );
        // Without contracts: working days times daily hours times the employee's WorkTime percent.
        // Example: 5 days * 8 h * 80 / 100 = 32 h.
        if ( !useContracts() ) {
            return calendar.getWorkingDays( actualDay, end ) * calendar.getWorkingHoursDay() * employee.doubleValue( "WorkTime" ) / 100.0;
        }

        double workTime = 0.0;

        Document contract = null;

        // The contract valid at begin comes from the sorted cache when one is given, otherwise
        // from getContract.
        if ( contractsCache == null ) {
            contract = getContract( begin );
        } else {
            contract = getContractFromCache( contractsCache, begin );
        }

        // Without a contract at begin, counting starts at the begin of the next contract; without
        // any later contract the result is 0.
        if ( contract == null ) {
            contract = getContractAfter( actualDay );
            if ( contract == null ) return 0.0;
            actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
        }

        // Walks from contract to contract until end; gaps between contracts count 0.
        while ( actualDay.compare( end ) < 0 ) {

            // An open-ended contract covers the rest of the range and ends the loop.
            if ( contract.dateTimeValue( "ContractEnd" ) == null ) {

                EmployeeContract employeeContractUtil = new EmployeeContract( contract );
                double[] weekdayTimes = employeeContractUtil.plannedTimesForWeekDays();
                // Daily hours under this contract, passed to processWeekDayPlannedTimes.
                double plannedTimeSingleDay = calendar.getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100.0;

                // without week day planned times use the working days of the calendar
                if ( weekdayTimes == null ) {
                    double workingDays = calendar.getWorkingDays( actualDay, end );
                    workTime += workingDays * calendar.getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100.0;
                } else {
                    workTime += processWeekDayPlannedTimes( actualDay, end, weekdayTimes, plannedTimeSingleDay );
                }

                break;
            }

            // A dated contract counts up to the day after its ContractEnd or up to end, whichever
            // is earlier.
            DateTime localEnd = contract.dateTimeValue( "ContractEnd" );
            localEnd.add( 6, 1 );

            if ( localEnd.compare( end ) > 0 ) localEnd = new DateTime( end );

            EmployeeContract employeeContractUtil = new EmployeeContract( contract );
            double[] weekdayTimes = employeeContractUtil.plannedTimesForWeekDays();
            double plannedTimeSingleDay = calendar.getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100.0;

            // without week day planned times use the working days of the calendar
            if ( weekdayTimes == null ) {
                double workingDays = calendar.getWorkingDays( actualDay, localEnd );
                workTime += workingDays * calendar.getWorkingHoursDay() * contract.doubleValue( "WorkTime" ) / 100.0;
            } else {
                workTime += processWeekDayPlannedTimes( actualDay, localEnd, weekdayTimes, plannedTimeSingleDay );
            }

            // The next contract beginning after actualDay continues the sum; none left ends the
            // loop.
            contract = getContractAfter( actualDay );
            if ( contract == null ) break;
            actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
        }

        return workTime;
    }

    public Document getContract( DateTime day ) {

        // Null when the employee has no Contracts field or the EmployeeContract template is
        // missing.
        if ( !employee.hasValue( "Contracts" ) ) return null;
        if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) return null;

        // day is converted with Value.dateValue() before comparing, as in the end-date checks of
        // the calculate methods.
        day = new Value( day ).dateValue();

        Collection contracts = employee.collectionValue( "Contracts" );

        Application application = employee.getApplication();

        // Returns the first contract in list order whose ContractBegin..ContractEnd contains day,
        // both ends inclusive, or an open-ended contract begun on or before day. Unreadable or
        // missing contracts are skipped.
        for ( int i = 0; i < contracts.size(); i++ ) {

            DocumentLink contractLink = ( ( Value ) contracts.get( i ) ).documentLinkValue();
            contractLink.setAccessControl( false );

            try {
                Document contract = application.getDocument( contractLink );

                if ( contract.dateTimeValue( "ContractEnd" ) != null ) {
                    if ( day.compare( contract.dateTimeValue( "ContractBegin" ) ) >= 0 && day.compare( contract.dateTimeValue( "ContractEnd" ) ) <= 0 ) {
                        return contract;
                    }
                } else {
                    if ( day.compare( contract.dateTimeValue( "ContractBegin" ) ) < 0 ) continue;
                    return contract;
                }
            } catch ( AccessException ex ) {}
            catch ( DataNotFoundException ex ) {}
        }
        return null;
    }

    public CollectionDocument getContracts() throws DatastoreException {
        Application application = employee.getApplication();
        // Starts empty and is returned empty, not null, when there are no contracts or no
        // template.
        CollectionDocument contracts = new CollectionDocumentImpl( application );

        if ( !employee.hasValue( "Contracts" ) ) return contracts;
        if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) return contracts;

        Collection cc = employee.collectionValue( "Contracts" );
        // Readable contracts are added in list order; access errors skip a contract.
        for ( int i = 0; i < cc.size(); i++ ) {
            DocumentLink contractLink = ( ( Value ) cc.get( i ) ).documentLinkValue();
            contractLink.setAccessControl( false );

            try
            {   Document contract = null;
                contract = application.getDocument( contractLink );
                if ( contract != null ) contracts.addDocument( contract );
            } catch ( AccessException ex ) {}
        }

        return contracts;
    }

    public boolean useContracts() {
        // True only when the EmployeeContract template exists and the employee has at least one
        // contract link. Many methods use it to choose between the contract path and the
        // employee's own WorkTime.
        if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) return false;
        if ( employee.hasValue( "Contracts" ) ) if ( employee.collectionValue( "Contracts" ).size() != 0 ) return true;
        return false;
    }

    public Document getContractAfter( final DateTime day ) throws DatastoreException {
        // Among the contracts beginning strictly after day, returns the one with the earliest
        // ContractBegin, or null.
        if ( !employee.hasValue( "Contracts" ) ) return null;
        if ( employee.getApplication().getTemplate( "EmployeeContract" ) == null ) return null;

        Collection contracts = employee.collectionValue( "Contracts" );

        Application application = employee.getApplication();
        Document firstContract = null;

        for ( int i = 0; i < contracts.size(); i++ ) {
            DocumentLink contractLink = ( ( Value ) contracts.get( i ) ).documentLinkValue();
            contractLink.setAccessControl( false );

            try {
                Document contract = application.getDocument( contractLink );
                // if contract starts after the searched day
                if ( contract.dateTimeValue( "ContractBegin" ).compare( day ) > 0 ) {
                    // The first match is kept until a contract with an earlier ContractBegin
                    // replaces it, so list order does not matter.
                    if ( firstContract == null ) firstContract = contract; else {
                        // if this contract starts before the first found contract
                        if ( firstContract.dateTimeValue( "ContractBegin" ).compare(
                                    contract.dateTimeValue( "ContractBegin" ) ) > 0 ) {

                            firstContract = contract;
                        }
                    }
                }
            } catch ( AccessException ex ) {}
        }

        return firstContract;
    }


    public Document getContractBefore( final DateTime day ) throws DatastoreException {
        // Among contracts with a ContractEnd strictly before day, returns the one ending last.
        // Open-ended contracts never qualify, and the EmployeeContract template is not checked
        // here.
        if ( !employee.hasValue( "Contracts" ) ) return null;

        Collection contracts = employee.collectionValue( "Contracts" );

        Application application = employee.getApplication();
        Document lastContract = null;

        for ( int i = 0; i < contracts.size(); i++ ) {
            DocumentLink contractLink = ( ( Value ) contracts.get( i ) ).documentLinkValue();
            contractLink.setAccessControl( false );

            try {
                Document contract = application.getDocument( contractLink );
                // if contract ends before the searched day
                if ( contract.dateTimeValue( "ContractEnd" ) != null ) {
                    if ( contract.dateTimeValue( "ContractEnd" ).compare( day ) < 0 ) {
                        // A later ContractEnd replaces the current candidate, so list order does
                        // not matter.
                        if ( lastContract == null ) lastContract = contract; else {
                            // if this contract ends after the last found contract
                            if ( lastContract.dateTimeValue( "ContractEnd" ).compare(
                                        contract.dateTimeValue( "ContractEnd" ) ) < 0 ) {

                                lastContract = contract;
                            }
                        }
                    }
                }
            } catch ( AccessException ex ) {}
        }

        return lastContract;
    }

    /**
     *
     * @param day the day after the last day to be booked
     *
     */

    public void calculateAndSetTimes( final DateTime day ) throws
    InvalidDateException, DatastoreException, ApplicationException
    {

        // All four calculations run as booking runs before anything is saved; each starts after
        // its own DateEntry field.
        Vector overtime = calculateOvertime( day, false );
        Vector specialTime = calculateSpecialTime( day, false );
        Vector flexibleTime = calculateFlexibleTime( day, false );
        Vector vacation = calculateHoliday( day, false );

        // The false flag skips recalculation per entry; one recalculateTimes runs after the
        // DateEntry fields have moved.
        for ( int i = 0; i < overtime.size(); i++ )
            saveTimeAccountChange( ( ( Document ) overtime.elementAt( i ) ), false );
        for ( int i = 0; i < vacation.size(); i++ )
            saveTimeAccountChange( ( ( Document ) vacation.elementAt( i ) ), false );
        for ( int i = 0; i < specialTime.size(); i++ )
            saveTimeAccountChange( ( ( Document ) specialTime.elementAt( i ) ), false );
        for ( int i = 0; i < flexibleTime.size(); i++ )
            saveTimeAccountChange( ( ( Document ) flexibleTime.elementAt( i ) ), false );

        // endDate, the day before day, becomes the last booked date in all four DateEntry fields.
        DateTime endDate = new DateTime( day );
        endDate.add( 6, -1 );
        employee.reload();
        employee.setValue( "DateEntryFlexibleTime", endDate );
        employee.setValue( "DateEntryHoliday", endDate );
        employee.setValue( "DateEntrySpecialTime", endDate );
        employee.setValue( "DateEntryOvertime", endDate );

        employee.save( true );
        // recalculateTimes sums the saved entries up to the new DateEntry dates into the balance
        // fields and saves again.
        recalculateTimes();
        // if no union contract, overwrite flexible time calculation
        employee.reload();
        // When the contract on endDate has NoUnionContract set, FlexibleTime is overwritten with
        // the Value of byte 2 and saved.
        if ( !isUnionContract( endDate ) ) {
            employee.setValue( "FlexibleTime", new Value( ( byte ) 2 ) );
            employee.save( true );
        }

    }

    protected DateTime getCalculationBegin( final String field, final boolean skipLastBooking ) {
        // For a booking run with a stored date in field, the start is the day after it. Otherwise
        // the earliest ContractBegin among the readable contracts is used, then DateHired, which
        // may be null and then triggers the callers' startup entry.
        if ( !skipLastBooking )
            if ( employee.hasValue( field ) )
                if ( employee.dateTimeValue( field ) != null ) {
                        DateTime begin = new DateTime( employee.dateTimeValue( field ) );
                        begin.add( 6, 1 );
                        return begin;
                    }

        if ( employee.hasValue( "Contracts" ) ) {
            Application application = employee.getApplication();
            Collection contracts = employee.collectionValue( "Contracts" );
            DateTime begin = null;

            for ( int i = 0; i < contracts.size(); i++ ) {
                DocumentLink contractLink = ( ( Value ) contracts.get( i ) ).documentLinkValue();
                contractLink.setAccessControl( false );
                try {
                    Document contract = application.getDocument( contractLink );
                    DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
                    // The earliest begin wins, whatever the list order.
                    if ( begin == null )
                        begin = contractBegin;
                    else
                    if ( contractBegin.compare( begin ) < 0 ) begin = contractBegin;
                } catch ( Exception ex ) {
                    // Unreadable contracts are reported and skipped.
                    application.handleException( ex );
                }
            }

            if ( begin != null ) return new DateTime( begin );
        }

        return employee.dateTimeValue( "DateHired" );
    }

    /**
     *
     * @return begin of next FlexibleTime periode - day  on a specific date, null if its not defined
     *
     */

    protected DateTime getNextPeriodBegin( final DateTime day ) throws DatastoreException {
        // Returns null without contracts, so callers in contract-free mode never see a period
        // boundary.
        if ( !useContracts() ) return null;

        DateTime actualDay = new DateTime( day );

        Document contract = getContract( actualDay );

        // If no contract covers day, the search starts at the begin of the next contract.
        if ( contract == null ) {
            contract = getContractAfter( actualDay );
            if ( contract == null ) return null;
            actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
        }

        // Steps forward day by day with add( 6, 1 ) until the day fits the contract's Period.
        while ( true ) {
            // Passing the end of a dated contract switches to the next contract; with none left
            // the answer is null.
            if ( contract.dateTimeValue( "ContractEnd" ) != null ) {
                if ( actualDay.compare( contract.dateTimeValue( "ContractEnd" ) ) > 0 ) {
                    contract = getContractAfter( actualDay );
                    if ( contract == null ) return null;
                    actualDay = new DateTime( contract.dateTimeValue( "ContractBegin" ) );
                }
            }

            // A null Period, or Daily, matches at once. Weekly, Monthly, Quartal, Halfyearly and
            // Yearly match when get( 7 ), get( 5 ), get( 2 ) and get( 6 ) have the values listed.
            String periodType = contract.stringValue( "Period" );
            if ( periodType == null ) return actualDay;

            if ( periodType.equals( "Daily" ) ) return actualDay;
            if ( periodType.equals( "Weekly" ) && actualDay.get( 7 ) == 2 ) return actualDay;
            if ( periodType.equals( "Monthly" ) && actualDay.get( 5 ) == 1 ) return actualDay;
            if ( periodType.equals( "Quartal" ) && actualDay.get( 5 ) == 1 &&
                ( actualDay.get( 2 ) == 0 ||
                    actualDay.get( 2 ) == 3 ||
                    actualDay.get( 2 ) == 6 ||
                    actualDay.get( 2 ) == 9 ) ) return actualDay;

            if ( periodType.equals( "Halfyearly" ) && actualDay.get( 5 ) == 1 &&
                ( actualDay.get( 2 ) == 0 ||
                    actualDay.get( 2 ) == 6 ) ) return actualDay;

            if ( periodType.equals( "Yearly" ) && actualDay.get( 6 ) == 1 ) return actualDay;

            actualDay.add( 6, 1 );
        }
    }

    public Document createTimeAccountChange(
        final DateTime date,
        final double amount,
        final String type,
        final String description,
        final String note,
        final boolean systemGenerated
    ) {
        // Builds a new, unsaved EmployeeTimeAccountChange from the arguments. Employee and Date
        // are filled in later by saveTimeAccountChange.
        Application application = employee.getApplication();
        Document timeAccountChange = application.createDocument( "EmployeeTimeAccountChange" );
        timeAccountChange.setValue( "BookingDate",                  date );
        timeAccountChange.setValue( "Amount",                       amount );
        timeAccountChange.setValue( "EmployeeTimeAccountChangeType", type );
        timeAccountChange.setValue( "Description",                  description );
        timeAccountChange.setValue( "Note",                         note );
        // SystemGenerated is written only if the document has that field.
        if ( timeAccountChange.hasValue( "SystemGenerated" ) )
        timeAccountChange.setValue( "SystemGenerated",              systemGenerated );
        return timeAccountChange;
    }

    public void saveTimeAccountChange( final Document timeAccountChange, final boolean recalculateTimes )
    throws DatastoreException, ApplicationException {

        // A document whose getState() is 1 is returned untouched.
        if ( timeAccountChange.getState() == 1 ) return;
        // Links the change to this employee and stamps it with the current DateTime before
        // createRights runs.
        timeAccountChange.setValue( "Employee", new DocumentLink( employee ) );
        timeAccountChange.setValue( "Date" ,    new DateTime() );
        EmployeeTimeAccountChange.createRights( timeAccountChange );
        // With recalculateTimes set, the balance fields are refreshed after each entry.
        if ( recalculateTimes ) recalculateTimes();
    }


    private double getMinTimeForFlexibleBuffer( final DateTime day ) throws DatastoreException {
        // In weekly mode, the FlexibleTimeRequirement of the contract valid on day; otherwise, or
        // without a contract, 0.
        if ( !useTimeCheating() ) return 0.0;
        Document contract = getContract( day );
        if ( contract == null ) return 0.0;
        return contract.doubleValue( "FlexibleTimeRequirement" );
    }

    public boolean useTimeCheating() throws DatastoreException {
        // is time cheating used

        if ( !useContracts() ) return false; // no contracts used
        // Weekly mode also requires the EmployeeContract template to have FlexibleTimeRequirement.
        if ( !employee.getApplication().getTemplate( "EmployeeContract" ).hasValue( "FlexibleTimeRequirement" ) ) return false;

        Collection contracts = employee.collectionValue( "Contracts" );

        Application application = employee.getApplication();

        Document lastContract = null;

        // Only the first contract in the list decides: weekly mode is on when its WorkTime is at
        // least 100.
        DocumentLink contractLink = ( ( Value ) contracts.get( 0 ) ).documentLinkValue();
        contractLink.setAccessControl( false );

        try {
            Document contract = application.getDocument( contractLink );
            if ( contract != null ) {
                if ( contract.doubleValue( "WorkTime" ) < 100 ) return false; // work time must be at least 100
                return true;
            } else return false;
        } catch ( DatastoreException ex ) {
            throw ex;
        }
        catch ( Exception ex ) {
            // Other errors are logged and the method answers false.
            application.log( ex );
        }

        return false;
    }

    protected double processWeekDayPlannedTimes(
        final DateTime begin, final DateTime end, final double[] weekDayTimes, final double contractTime ) {
        // Sums the contract's planned hours per weekday over begin..end, end excluded.
        Calendar calendar = getCalendar();
        double sumTime = 0.0;
        DateTime actualDay = new DateTime( begin );
        while ( actualDay.compare( end ) < 0 ) {
            // weekDayTimes is indexed directly by get( 7 ), so it must be long enough for every
            // value that get( 7 ) returns.
            int weekDay = actualDay.get( 7 );
            double weekDayTime = weekDayTimes[ weekDay ];
            calendar.isWorkDay( actualDay );
            byte holidayType = calendar.isHoliday( actualDay );
            // Days with positive planned time add it fully when isHoliday gives 0, half when it
            // gives 1, and nothing for other types. Example: 8 h on a day of type 1 adds 4.
            if ( weekDayTime > 0.0 ) {
                if ( holidayType == 0 ) {
                    sumTime += weekDayTime;
                } else
                if ( holidayType == 1 ) {
                    sumTime += weekDayTime / 2.0;
                }
            }
            actualDay.add( 6, 1 );
        }
        return sumTime;
    }

    public boolean isFullTimeEmployee() {
        // Starts from the employee's WorkTime: below 100 means not full time, and a null WorkTime
        // counts as full time.
        boolean isFullTimeEmployee = true;
        if ( !employee.getValue( "WorkTime" ).isNull() ) {
            double workTime = employee.doubleValue( "WorkTime" );
            if ( workTime < 100 ) isFullTimeEmployee = false;
        }

        // With contracts, the contract valid now, or else the next one, overrides the employee
        // value when its WorkTime is set.
        if ( !useContracts() ) return isFullTimeEmployee;

        Document contract = null;
        try {
            contract = getContract( new DateTime() );

            if ( contract == null ) {
                contract = getContractAfter( new DateTime() );
                if ( contract == null ) return isFullTimeEmployee;
                if ( !contract.getValue( "WorkTime" ).isNull() ) {
                    double workTime = contract.doubleValue( "WorkTime" );
                    if ( workTime < 100 ) isFullTimeEmployee = false; else isFullTimeEmployee = true;
                }
            } else {
                if ( !contract.getValue( "WorkTime" ).isNull() ) {
                    double workTime = contract.doubleValue( "WorkTime" );
                    if ( workTime < 100 ) isFullTimeEmployee = false; else isFullTimeEmployee = true;
                }
            }
        } catch ( DatastoreException ex ) {
            // Datastore errors are reported and the value found so far is returned.
            employee.getApplication().handleException( ex );
        }

        return isFullTimeEmployee;
    }

    public static String getCustomerEmployeeNumber( final Application application, final DocumentLink employeeLink, final DocumentLink customerLink ) {
        // Empty string when the Employee template lacks CustomerMappings, when no mapping exists,
        // or when its EmployeeNumber is null.
        String customerNumber = "";
        Document employeeTemplate = application.getTemplate( "Employee" );
        if ( employeeTemplate.hasValue( "CustomerMappings" ) ) {
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "EmployeeCustomerMapping" );
            query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
            query.add( Query.exp( "Customer", "=", new Value( customerLink ) ) );

            CollectionDocument result = application.performQuery( query );
            // Only the first mapping found for the employee and customer pair is used.
            if ( result.getDocumentCount() > 0 ) {
                Document mapping = null;
                mapping = result.getDocument( 0 );
                if ( mapping != null ) if ( !mapping.getValue( "EmployeeNumber" ).isNull() )
                        customerNumber = mapping.stringValue( "EmployeeNumber" );
            }
        }

        return customerNumber;
    }

    /**
     *
     * Recalculates Flexible Time, Special Time, Topical Overtime, Topical Holidays, Payed Off Time
     * and Time Storage based on the relevant tacs and the dateEntry fields of the Employee.
     *
     */

    public void recalculateTimes()
        throws DatastoreException, ApplicationException
    {
        // Each balance field becomes the sum of Amount over all of the employee's account changes
        // of one type booked on or before the matching DateEntry field. A missing date sets the
        // field to the Value of byte 2.
        Application application = employee.getApplication();

        // Calculate the FlexibleTime-Value
        if ( employee.hasValue( "DateEntryFlexibleTime" ) )
            if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {

            // FlexibleTime: Flexible Time changes up to DateEntryFlexibleTime, read without access
            // control.
            Query tacQuery = new Query();
            tacQuery.setAccessControl( false );
            tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
            tacQuery.add( Query.exp(
                "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            tacQuery.add( Query.exp(
                "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
            tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            tacQuery.add( Query.exp(
                "BookingDate", "<=", employee.getValue( "DateEntryFlexibleTime" ) ) );

            CollectionDocument tacs = application.perform( tacQuery );

            double amount = 0.0;
            for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
                amount += tacs.getDocument( i ).doubleValue( "Amount" );
            }

            employee.setValue( "FlexibleTime", amount );

        } else {
            employee.setValue( "FlexibleTime", new Value( ( byte ) 2 ) );
        }

        // Calculate the SpecialTime-Value
        if ( employee.hasValue( "DateEntrySpecialTime" ) )
            if ( employee.dateTimeValue( "DateEntrySpecialTime" ) != null ) {

            // SpecialTime: SpecialTime changes up to DateEntrySpecialTime.
            Query tacQuery = new Query();
            tacQuery.setAccessControl( false );
            tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
            tacQuery.add( Query.exp(
                "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            tacQuery.add( Query.exp(
                "EmployeeTimeAccountChangeType", "=", new Value( "SpecialTime" ) ) );
            tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            tacQuery.add( Query.exp(
                "BookingDate", "<=", employee.getValue( "DateEntrySpecialTime" ) ) );

            CollectionDocument tacs = application.perform( tacQuery );

            double amount = 0.0;
            for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
                amount += tacs.getDocument( i ).doubleValue( "Amount" );
            }

            employee.setValue( "SpecialTime", amount );
        } else {
            employee.setValue( "SpecialTime", new Value( ( byte ) 2 ) );
        }

        // Calculate the OvertimeTopical-Value
        if ( employee.hasValue( "DateEntryOvertime" ) )
            if ( employee.dateTimeValue( "DateEntryOvertime" ) != null ) {

            // OvertimeTopical: Overtime changes up to DateEntryOvertime.
            Query tacQuery = new Query();
            tacQuery.setAccessControl( false );
            tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
            tacQuery.add( Query.exp(
                "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            tacQuery.add( Query.exp(
                "EmployeeTimeAccountChangeType", "=", new Value( "Overtime" ) ) );
            tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            tacQuery.add( Query.exp(
                "BookingDate", "<=", employee.getValue( "DateEntryOvertime" ) ) );

            CollectionDocument tacs = application.perform( tacQuery );

            double amount = 0.0;
            for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
                amount += tacs.getDocument( i ).doubleValue( "Amount" );
            }

            employee.setValue( "OvertimeTopical", amount );
        } else {
            employee.setValue( "OvertimeTopical", new Value( ( byte ) 2 ) );
        }

        // Calculate the HolidayTopical-Value
        if ( employee.hasValue( "DateEntryHoliday" ) )
            if ( employee.dateTimeValue( "DateEntryHoliday" ) != null ) {

            // HolidayTopical: Vacation changes up to DateEntryHoliday, in days.
            Query tacQuery = new Query();
            tacQuery.setAccessControl( false );
            tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
            tacQuery.add( Query.exp(
                "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            tacQuery.add( Query.exp(
                "EmployeeTimeAccountChangeType", "=", new Value( "Vacation" ) ) );
            tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            tacQuery.add( Query.exp(
                "BookingDate", "<=", employee.getValue( "DateEntryHoliday" ) ) );

            CollectionDocument tacs = application.perform( tacQuery );

            double amount = 0.0;
            for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
                amount += tacs.getDocument( i ).doubleValue( "Amount" );
            }

            employee.setValue( "HolidayTopical", amount );
        } else {
            employee.setValue( "HolidayTopical", new Value( ( byte ) 2 ) );
        }

        // Calculate the PayedOffTime-Value
        if ( employee.hasValue( "DateEntryFlexibleTime" ) )
            if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {

            // PayedOffTime is bounded by DateEntryFlexibleTime.
            Query tacQuery = new Query();
            tacQuery.setAccessControl( false );
            tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
            tacQuery.add( Query.exp(
                "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            tacQuery.add( Query.exp(
                "EmployeeTimeAccountChangeType", "=", new Value( "PayedOffTime" ) ) );
            tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            tacQuery.add( Query.exp(
                "BookingDate", "<=", employee.getValue( "DateEntryFlexibleTime" ) ) );

            CollectionDocument tacs = application.perform( tacQuery );

            double amount = 0.0;
            for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
                amount += tacs.getDocument( i ).doubleValue( "Amount" );
            }

            employee.setValue( "PayedOffTime", amount );

        } else {
            employee.setValue( "PayedOffTime", new Value( ( byte ) 2 ) );
        }

        // Calculate the TimeStorage-Value
        if ( employee.hasValue( "DateEntryFlexibleTime" ) )
            if ( employee.dateTimeValue( "DateEntryFlexibleTime" ) != null ) {
            // TimeStorage is also bounded by DateEntryFlexibleTime.
            Query tacQuery = new Query();
            tacQuery.setAccessControl( false );
            tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
            tacQuery.add( Query.exp(
                "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
            tacQuery.add( Query.exp(
                "EmployeeTimeAccountChangeType", "=", new Value( "TimeStorage" ) ) );
            tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            tacQuery.add( Query.exp(
                "BookingDate", "<=", employee.getValue( "DateEntryFlexibleTime" ) ) );

            CollectionDocument tacs = application.perform( tacQuery );

            double amount = 0.0;
            for ( int i = 0; i < tacs.getDocumentCount(); i++ ) {
                amount += tacs.getDocument( i ).doubleValue( "Amount" );
            }

            employee.setValue( "TimeStorage", amount );
        } else {
            employee.setValue( "TimeStorage", new Value( ( byte ) 2 ) );
        }

        // One save at the end writes all recalculated fields.
        employee.save( true );
    }

    /**
     *
     * Deletes all system generated time account changes of the employee and
     * resets the time account fields.
     *
     */

    public void resetTimeAccounts() throws DatastoreException, AccessException, ApplicationException {

        Application application = employee.getApplication();

        // Reloaded first, so the changed fields are written on top of the stored state.
        employee.reload();

        // Delete System Generated Entries
        Query tacQuery = new Query();
        // All system-generated account changes of the employee; manual ones are kept.
        tacQuery.setAccessControl( false );
        tacQuery.setDocumentType( "EmployeeTimeAccountChange" );
        tacQuery.add( Query.exp(
            "Employee", "=", new Value( new DocumentLink( employee ) ) ) );
        tacQuery.add( Query.exp(
            "SystemGenerated", "=", new Value( true ) ) );
        tacQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        // Datastore actions are switched off while deleting and switched back on in finally, even
        // when a delete fails.
        application.getCurrentDatastore().activateActions( false );
        try {
            CollectionDocument timeAccountChanges = application.performQuery( tacQuery );
            for ( int i = 0; i < timeAccountChanges.getDocumentCount(); i++ ) {
                Document timeAccountChange = timeAccountChanges.getDocument( i );
                timeAccountChange.delete( true, true );
            }
        } finally {
            application.getCurrentDatastore().activateActions( true );
        }

        // All four DateEntry fields get the Value of byte 4 and the balances the Value of byte 2;
        // TimeStorage is reset only if the employee has that field.
        employee.setValue( "DateEntryOvertime", new Value( ( byte ) 4 ) );
        employee.setValue( "DateEntryHoliday", new Value( ( byte ) 4 ) );
        employee.setValue( "DateEntryFlexibleTime", new Value( ( byte ) 4 ) );
        employee.setValue( "DateEntrySpecialTime", new Value( ( byte ) 4 ) );
        employee.setValue( "OvertimeTopical", new Value( ( byte ) 2 ) );
        employee.setValue( "HolidayTopical", new Value( ( byte ) 2 ) );
        employee.setValue( "FlexibleTime", new Value( ( byte ) 2 ) );
        employee.setValue( "SpecialTime", new Value( ( byte ) 2 ) );
        if ( employee.hasValue( "TimeStorage" ) ) employee.setValue( "TimeStorage", new Value( ( byte ) 2 ) );

        // Saved once after all fields are reset.
        employee.save( true );
    }

    public static Document getContractFromCache( final SortedMap contractsCache, final DateTime actualDay ) {
        Document contract = null;
        // A null map or a null day returns null.
        if ( contractsCache != null && actualDay != null ) {
            // Walks the contracts in ascending ContractBegin order. It returns the first one that
            // begins on actualDay, has no ContractEnd, or has a ContractEnd on or after actualDay.
            Iterator iterator = contractsCache.keySet().iterator();
            while ( iterator.hasNext() ) {
                DateTime dateKey = ( DateTime ) iterator.next();
                contract = ( Document ) contractsCache.get( dateKey );
                if ( actualDay.compare( dateKey ) == 0 || contract.getValue( "ContractEnd" ).isNull() ) {
                    return contract;
                } else {
                    DateTime contractEnd = new DateTime( contract.dateValue( "ContractEnd" ) );
                    if ( actualDay.compare( contractEnd ) > 0 ) continue;
                    return contract;
                }
            }
        }
        return contract;
    }

    public static void loadProjects( final View view ) {
        Application application = view.getApplication();
        Document document = view.getDocument();

        // update project collection if employee changes
        Document employee = null;
        DocumentLink employeeLink = null;
        // The Employee link of the view's document selects whose projects the Project field may
        // offer. Read errors leave employee null, which empties the list.
        try {
            employeeLink =
                document.getValue( "Employee" ).documentLinkValue();
            if ( employeeLink != null ) {
                employee = application.getDocument( employeeLink );
            }
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }
        catch ( AccessException ex ) {}

        // Only views with a Project field are changed.
        if ( view.get( "Project" ) != null ) {
            // No employee: the shared EmptyProject collection is cleared and bound to the field,
            // and Project is set to the Value of byte 8.
            if ( employee == null ) {
                // Makes sure new collection is cleared
                CollectionManager collectionManager =
                    application.getCollectionManager();
                Collection coll = collectionManager.getCollection( "EmptyProject" );
                coll.clear();

                view.get( "Project" ).setQuery( null );
                view.get( "Project" ).setCollection( "EmptyProject" );
                document.setValue( "Project", new Value( ( byte ) 8 ) );
            } else {
                // The collection name is Projects_Of_ followed by the employee document appended
                // to a StringBuffer; the field's query is dropped so this named collection is
                // used.
                String collectionName = new StringBuffer().
                    append( "Projects_Of_" ).append( employee ).toString();
                view.get( "Project" ).setQuery( null );
                view.get( "Project" ).setCollection( collectionName );
                document.removeProperty( document.getIndex( "Project" ), "Query" );
                document.setProperty( "Project", "Collection", new Value( collectionName ) );

                // The projects from loadProjects() replace the named collection in the collection
                // manager.
                CollectionDocument projects = new Employee( employee ).loadProjects();

                application.getCollectionManager().setCollection(
                    collectionName, projects.getCollection() );

                if ( !( projects.getCollection().contains( document.getValue( "Project" ) ) ) ) {
                }
            }
        }

        // Redisplay so the view shows the new choice list.
        view.redisplay();
    }

    public static void loadTopProjects( final View view ) {
        // Same steps as loadProjects(View), with the list taken from loadTopProjects().
        Application application = view.getApplication();
        Document document = view.getDocument();

        // update project collection if employee changes
        Document employee = null;
        DocumentLink employeeLink = null;
        try {
            employeeLink =
                document.getValue( "Employee" ).documentLinkValue();
            if ( employeeLink != null ) {
                employee = application.getDocument( employeeLink );
            }
        } catch ( DatastoreException ex ) {
            application.log( ex );
        }
        catch ( AccessException ex ) {}

        if ( view.get( "Project" ) != null ) {
            if ( employee == null ) {
                // Makes sure new collection is cleared
                CollectionManager collectionManager =
                    application.getCollectionManager();
                Collection coll = collectionManager.getCollection( "EmptyProject" );
                coll.clear();

                view.get( "Project" ).setQuery( null );
                view.get( "Project" ).setCollection( "EmptyProject" );
                document.setValue( "Project", new Value( ( byte ) 8 ) );
            } else {
                String collectionName = new StringBuffer().
                    append( "Projects_Of_" ).append( employee ).toString();
                view.get( "Project" ).setQuery( null );
                view.get( "Project" ).setCollection( collectionName );
                document.removeProperty( document.getIndex( "Project" ), "Query" );
                document.setProperty( "Project", "Collection", new Value( collectionName ) );

                CollectionDocument projects = new Employee( employee ).loadTopProjects();

                application.getCollectionManager().setCollection(
                    collectionName, projects.getCollection() );

                // A current Project that is not among the offered projects is reset to the Value
                // of byte 8.
                if ( !( projects.getCollection().contains( document.getValue( "Project" ) ) ) ) {
                    document.setValue( "Project", new Value( ( byte ) 8 ) );
                }
            }
        }

        // Redisplay so the view shows the new choice list and value.
        view.redisplay();
    }

    public CollectionDocument loadProjects() {
            Application application = employee.getApplication();
            // Projects with the employee in ProjectManagers, queried with access control on.
            Value employeeValue = new Value( employee.createDocumentLink() );
            Query query = new Query();
            query.setType( "Project" );
            query.setAccessControl( true );
            query.add(
                Query.exp( "ProjectManagers", "contains", employeeValue ) );
            CollectionDocument result = application.performQuery( query );

            // add also projects, where person is assigned to the ProjectTeam
            query = new Query();
            query.setDocumentType( "Project" );
            query.setAccessControl( true );
            query.add(
                Query.exp( "ProjectTeam", "contains", employeeValue ) );
            // Projects with the employee in ProjectTeam are appended with the flags false and byte
            // 1.
            result.add(
                application.performQuery( query ), false, ( byte ) 1 );

            // sort the ProjectIDs
            ValueComparator comparator =
                new ValueComparator( application );
            // The combined list is sorted with a ValueComparator.
            result.sort( comparator );

            return result;
    }

    public CollectionDocument loadTopProjects() {
        Application application = employee.getApplication();
        // Same two queries as loadProjects(), each also requiring ParentProject to match the Value
        // of byte 8.
        Value employeeValue = new Value( employee.createDocumentLink() );
        Query query = new Query();
        query.setType( "Project" );
        query.setAccessControl( true );
        query.add(
                Query.exp( "ParentProject", "=", new Value( ( byte ) 8 ) ) );
        query.add(
                Query.exp( "ProjectManagers", "contains", employeeValue ) );
        CollectionDocument result = application.performQuery( query );

        // add also projects, where person is assigned to the ProjectTeam
        query = new Query();
        query.setDocumentType( "Project" );
        query.setAccessControl( true );
        query.add(
                Query.exp( "ParentProject", "=", new Value( ( byte ) 8 ) ) );
        query.add(
                Query.exp( "ProjectTeam", "contains", employeeValue ) );
        result.add(
                application.performQuery( query ), false, ( byte ) 1 );

        // sort the ProjectIDs
        ValueComparator comparator =
                new ValueComparator( application );
        // The combined list is sorted with a ValueComparator.
        result.sort( comparator );

        return result;
    }


}
