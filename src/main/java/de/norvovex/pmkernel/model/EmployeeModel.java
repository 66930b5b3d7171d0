/*
 * Gives an employee entity its working-time calculations and its absence workflows.
 * findPlannedWorkingTime works out the planned hours for one day from the calendar's day mode, the
 * contract valid on that day (or the employee's own work time) and, on request, that day's
 * absence, and stores each result in a shared ComputationCache. The list, working-day, work-load
 * and daily-holiday methods all build on that single-day value. The workflow methods move one
 * WorkingTime entry per day through applied, approved, denied and scheduled states: an apply call
 * creates applied entries, approve or deny replace them with new entries in the final state, and
 * removal is first flagged and then carried out when approved. Remaining holiday is the sum of the
 * time-accounting changes built from the employee's document, less any holiday still applied for.
 */
package de.norvovex.pmkernel.model;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.data.EmployeeData;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.pmkernel.util.EntityUtils;
import de.norvovex.util.InvalidDateException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
   Provides some basic model methods for employees.

    @see de.norvovex.project.Employee
*/
public abstract class EmployeeModel extends EmployeeData implements Container
{

    /**
        Returns the contract valid for the specified date.

        @return the contract valid for the specified date
    */
    public EmployeeContract getContract( Date date )
    {
        // Contracts are scanned in list order, and the first one whose begin is not after the date
        // and whose end is open or not before it is returned. Both bounds are therefore inclusive,
        // and when contracts overlap the earlier list entry wins. Example: a contract from 1
        // January to 30 June matches a date on 30 June at the same time of day.
        EntityList contracts = getContracts();

        for( int i = 0; i < contracts.size(); i++ )
        {
            EmployeeContract contract =
                (EmployeeContract) contracts.getEntity( i );
            if( ! contract.getBegin().after( date )
                && ( contract.getEnd() == null
                || ! contract.getEnd().before( date ) ) )
            {
                return contract;
            }
        }

        // Reached when no contract covers the date, including when the list is empty.
        // findPlannedWorkingTime then counts the day as zero hours, and findWorkLoad falls back to
        // the employee's own max capability.
        return null;
    }


    /**
     * Both Container callbacks have empty bodies, so adding a list member to this model or
     * removing one triggers nothing here.
     */
    public void notifyAdd( EntityList list, int i, Entity entity ) {}
    public void notifyRemove( EntityList list, int i, Entity entity ) {}


    /**
     * Returns null instead of a DocumentValidity, so this model reports no validation result of
     * its own.
     */
    public DocumentValidity checkValid() { return null; }


    /**
       Caution: Uses a ComputationCache!
    */
    public DateList<Double> findPlannedWorkingTimes( Date start, Date end,
        ComputationCache computationCache )
    {
        // Uses defaults for both flags. An inactive employee gets a list of zeros, and absences
        // are not subtracted, so each day shows its full contractual hours.
        return findPlannedWorkingTimes( start, end, computationCache, false,
            false );
    }


    /**
       Caution: Uses a ComputationCache!
       @param start defines the start boundary (excl.)
       @param end defines the end boundary (incl.)
    */
    public DateList<Double> findPlannedWorkingTimes( PersonDayTime start,
        PersonDayTime end, ComputationCache computationCache )
    {
        // Same defaults as the Date variant: passive employees give zeros, and absences are not
        // subtracted.
        return findPlannedWorkingTimes( start, end, computationCache, false,
            false );
    }


    /**
       Caution: Uses a ComputationCache!
    */
    public DateList<Double> findPlannedWorkingTimes( PersonDayTime start,
        PersonDayTime end, ComputationCache computationCache,
        boolean usePassiveEmployees, boolean considerAbsences )
    {
        // Both bounds are reduced to their day. A null bound stays null, and the Date overload
        // below then throws a RuntimeException.
        Date startDate = ( start != null ) ? start.getDay() : null;
        Date endDate = ( end != null ) ? end.getDay() : null;

        DateList<Double> result = findPlannedWorkingTimes( startDate, endDate,
            computationCache, usePassiveEmployees, considerAbsences );
        // The per-day list covers whole days, so CollectionUtils.getAll narrows it to the entries
        // that lie between the two PersonDayTime bounds.
        result = CollectionUtils.getAll( result, start, end );

        return result;
    }


    /**
       Caution: Uses a ComputationCache!
       @param start defines the start boundary (incl.)
       @param end defines the end boundary (incl.)
    */
    public DateList<Double> findPlannedWorkingTimes( Date start, Date end,
        ComputationCache computationCache, boolean usePassiveEmployees,
        boolean considerAbsences )
    {
        // Both bounds are required because DateList and DateUtils.dates need a concrete range. No
        // open-ended variant exists in this class.
        if( start == null || end == null )
        {
            throw new RuntimeException( "Start and end must not be null in "
                + "findPlannedWorkingTimes(Date, Date). Start=" + start
                + ", end=" + end );
        }

        // Every day from start to end gets an entry, zero days included. For example, a range from
        // Monday to Wednesday holds three values.
        DateList<Double> result = new DateList( start, end );

        for( Date date : DateUtils.dates( start, end ) )
        {
            // Each day goes through the single-day calculation. That calculation consults the
            // cache, so overlapping ranges reuse day values computed earlier.
            Double plannedWorkingTime = new Double(
                findPlannedWorkingTime(
                    date, computationCache, usePassiveEmployees,
                    considerAbsences ) );
            result.put( date, plannedWorkingTime );
        }

        return result;
    }


    /**
       Caution: Uses a ComputationCache!
    */
    public double findPlannedWorkingTime( Date date,
        ComputationCache computationCache )
    {
        // Shortcut with usePassiveEmployees and considerAbsences both false.
        return findPlannedWorkingTime( date, computationCache, false, false );
    }


    /**
       Caution: Uses a ComputationCache!
    */
    public double findPlannedWorkingTime( Date date,
        ComputationCache computationCache,
        boolean usePassiveEmployees, boolean considerAbsences )
    {
        // check if employee is active
        if( !getActive() && !usePassiveEmployees )
        {
            // Returns before the cache is consulted, so no entry is ever stored for an inactive
            // employee unless usePassiveEmployees is set.
            return 0.0;
        }

        // result stays 0.0 on every path that finds no working time: a non-working day mode, a
        // full-day absence, or contracts of which none is valid on the date.
        double result = 0.0;
        Double cachedResult = null;

        if( computationCache != null )
        {
            // The cache key is the employee, the date and considerAbsences, so the same day can be
            // held twice, once with absences and once without.
            cachedResult = computationCache.getPlannedWorkingTime(
                this, date, considerAbsences );
        }

        if( cachedResult != null )
        {
            result = cachedResult.doubleValue();
        }
        else
        {
            Calendar calendar = null;
            if( computationCache != null )
            {
                // Calendars are shared through the cache, keyed by getFiliale(). On a miss the
                // employee's own calendar is loaded and put into the cache, so the following days
                // of a range reuse it.
                calendar = computationCache.getCalendar( getFiliale() );
            }
            if( calendar == null )
            {
                calendar = getCalendar();
                if( computationCache != null )
                {
                    computationCache.putCalendar( calendar );
                }
            }

            // DayMode.getWorkingTime gives the share of a normal working day as a percentage. A
            // value of 0 marks a non-working day, which skips everything below and leaves 0 hours.
            DayMode dayMode = calendar.getDayMode( date );
            double dayModePercentage = DayMode.getWorkingTime( dayMode );

            if( dayModePercentage > 0 )
            {
                WorkingTime absence = null;

                if( considerAbsences )
                {
                    // The absence lookup gets a window of ten days on each side of the date,
                    // passed as start and end hints to EmployeeUtils.getAbsence.
                    DateTime startHint = new DateTime( date );
                    startHint.add( java.util.Calendar.DAY_OF_MONTH, -10 );
                    DateTime endHint = new DateTime( date );
                    endHint.add( java.util.Calendar.DAY_OF_MONTH, 10 );
                    absence = EmployeeUtils.getAbsence(
                        date, this, startHint.getTime(), endHint.getTime(),
                        computationCache );
                }

                // A full-day absence leaves the result at 0. With no absence, a half-day absence
                // or an hours absence, the code falls through to the contractual calculation, and
                // the absence is deducted afterwards.
                if( ( absence == null
                    || absence.getMode() != WorkingTimeMode.FULL_DAY ) )
                {
                    // Once any contract exists, the employee's own work time is ignored. Only the
                    // contract valid on the date counts, and a day outside every contract stays at
                    // 0.
                    if( getHasContracts() )
                    {
                        EmployeeContract contract = getContract( date );
                        if( contract != null )
                        {
                            double workingHoursDay = calendar
                                .getWorkingHoursDay();

                            // Weekday capacities replace the calendar's hours per day. They are
                            // indexed by java.util.Calendar.DAY_OF_WEEK, where Sunday is 1 and
                            // Saturday is 7.
                            if( contract.getHasWeekdayCapacities() )
                            {
                                workingHoursDay = contract
                                    .getWeekdayCapacity(
                                        new DateTime( date )
                                            .get( java.util.Calendar.DAY_OF_WEEK ) );
                            }

                            // Worked example: day mode 100, 8 hours per day and contract work time
                            // 50 give 100 / 100 * 8 * 0.5 = 4.0 hours. A half holiday at 50
                            // percent would give 2.0 hours.
                            result = dayModePercentage / 100.0
                                * workingHoursDay
                                * ( contract.getWorkTime() / 100.0 );
                        }
                    }
                    else
                    {
                        // Without contracts, the employee's own work-time percentage scales the
                        // calendar hours. Example: 100 / 100 * 8 * 0.8 = 6.4 hours.
                        result = dayModePercentage / 100.0
                            * calendar.getWorkingHoursDay()
                            * ( getWorkTime() / 100.0 );
                    }

                    if( absence != null )
                    {
                        // A half-day absence halves the planned time computed above, so 4.0 hours
                        // become 2.0.
                        if( absence.getMode() == WorkingTimeMode.HALF_DAY )
                        {
                            result /= 2.0;
                        }
                        if( absence.getMode() == WorkingTimeMode.HOURS )
                        {
                            // An hours absence is subtracted and clipped at zero. With 4.0 hours
                            // planned, a 3-hour absence leaves 1.0 and a 5-hour absence leaves
                            // 0.0.
                            result = result - absence.getDuration();
                            if( result < 0.0 )
                            {
                                result = 0.0;
                            }
                        }
                    }
                }
            }

            if( computationCache != null )
            {
                // Zero results are cached as well, so non-working days are not recomputed while
                // this cache instance lives.
                computationCache.putPlannedWorkingTime( this, date, result,
                    considerAbsences );
            }
        }

        return result;
    }


    public boolean getHasContracts()
    {
        // Any contract at all, whether or not it is valid on a given day, switches the other
        // methods to contract-based calculation.
        return getContracts().size() > 0;
    }


    public boolean isWorkingAfter( Date date )
    {
        // True when some contract that begins, runs or stays open after the date has positive
        // capacity. getContractsBeforeOrAfter makes the selection.
        return isWorkingBeforeOrAfter( date, true );
    }


    public boolean isWorkingBefore( Date date )
    {
        // Same check, for contracts that begin or end before the date.
        return isWorkingBeforeOrAfter( date, false );
    }


    private boolean isWorkingBeforeOrAfter( Date date, boolean after )
    {
        // An inactive employee counts as not working in either direction, whatever the contracts
        // say.
        if (!getActive()) {
            return false;
        }
        Calendar calendar = getCalendar();
        if( getHasContracts() )
        {
            List<EmployeeContract> contracts = getContractsBeforeOrAfter(
                date, after );
            for( EmployeeContract contract : contracts )
            {
                // Positive capacity needs all three factors above zero. A contract with work time
                // 0 or max capability 0 is passed over; for example 8 * 0.5 * 0 = 0.
                if( calendar.getWorkingHoursDay()
                    * ( contract.getWorkTime() / 100.0 )
                    * ( contract.getMaxCapability() / 100.0 ) > 0.0 )
                {
                    return true;
                }
            }
            // Reached when contracts exist but none of the selected ones has capacity, or when
            // none is selected at all.
            return false;
        }

        // Without contracts the date plays no part. The answer depends only on the employee's own
        // work time and max capability.
        return calendar.getWorkingHoursDay()
            * (getWorkTime() / 100.0)
            * (getMaxCapability() / 100.0) > 0.0;
    }


    protected List<EmployeeContract> getContractsBeforeOrAfter( Date date,
        boolean after )
    {
        List<EmployeeContract> result = new ArrayList<EmployeeContract>();
        EntityList contracts = getContracts();
        for( int i = 0; i < contracts.size(); i++ )
        {
            EmployeeContract contract =
                (EmployeeContract) contracts.getEntity( i );
            // For after, a contract qualifies if it begins after the date, ends after it, or has
            // begun and has no end. For before, it qualifies if it begins or ends before the date.
            // Example: a contract from 1 January to 31 March, checked against 15 February, lands
            // in both lists, because it began before the date and ends after it.
            if( ( after && ( contract.getBegin().after( date )
                || ( contract.getEnd() != null
                && contract.getEnd().after( date ) )
                || ( !contract.getBegin().after( date )
                && contract.getEnd() == null ) ) )
                || ( !after && ( contract.getBegin().before( date )
                || ( contract.getEnd() != null
                && contract.getEnd().before( date ) ) ) ) )
            {
                result.add( contract );
            }
        }
        return result;
    }


    /**
        Caution: Uses a ComputationCache!
    */
    public double findWorkingDays( Date start, Date end,
        ComputationCache computationCache )
    {
        // Person time 0.0 on the first day and 1.0 on the last make both boundary days count in
        // full.
        return findWorkingDays( new PersonDayTime( start, 0.0 ),
            new PersonDayTime( end, 1.0 ), computationCache );
    }


    /**
        @param start defines the start of the period (excl.)
        @param end defines the end of the period (incl.)
    */
    public double findWorkingDays( PersonDayTime start, PersonDayTime end,
        ComputationCache computationCache )
    {
        // Sums fractions of working days. Each day with planned hours counts as 1, reduced by
        // approved vacations and by any part of a boundary day that lies outside the PersonDayTime
        // bounds.
        double result = 0.0;

        Date startDate = ( start != null ) ? start.getDay() : null;
        Date endDate = ( end != null ) ? end.getDay() : null;

        // Uses the default planned times, which cover active employees only and ignore absences.
        // Vacations are therefore applied only once, by the adjustment below.
        DateList<Double> plannedWorkingTimes = findPlannedWorkingTimes(
            startDate, endDate, computationCache );
        // Only approved vacations reduce the count. Applied-for and denied vacations leave a day
        // at 1.
        DateList<WorkingTime> vacations = findVacations( startDate, endDate );
        Iterator<Date> i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = i.next();
            Double plannedWorkingTimeDouble =
                (Double) plannedWorkingTimes.get( date );
            double plannedWorkingTime =
                ( plannedWorkingTimeDouble == null )
                    ? 0.0 : plannedWorkingTimeDouble.doubleValue();

            // Days without planned hours, such as weekends or days outside every contract, add
            // nothing even when they carry a vacation entry.
            if( plannedWorkingTime > 0.0 )
            {
                WorkingTime workingTime = (WorkingTime) vacations.get( date );

                if( workingTime != null )
                {
                    if( workingTime.getMode() == WorkingTimeMode.FULL_DAY )
                    {
                        plannedWorkingTime = 0.0; // no working day
                    }
                    else if( workingTime.getMode() == WorkingTimeMode.HALF_DAY )
                    {
                        plannedWorkingTime = 0.5; // 0.5 working days
                    }
                    else // workingTime.getMode() == WorkingTimeMode.HOURS
                    {
                        // An hours vacation removes its share of the day. With 8 planned hours and
                        // 2 vacation hours, the day counts (8 - 2) / 8 = 0.75 working days.
                        plannedWorkingTime =
                            ( plannedWorkingTime - workingTime.getDuration() )
                            / plannedWorkingTime;
                    }
                }
                else
                {
                    plannedWorkingTime = 1.0; // 1 working day
                }

                // Boundary days are scaled by the person time of the bounds. A start of 0.25 keeps
                // 1 - 0.25 = 0.75 of the first day, and an end of 0.5 keeps 0.5 of the last day. A
                // single-day range keeps end minus start, floored at 0.
                if ( startDate != null  && date.equals( startDate ) )
                {
                    if ( endDate != null && date.equals( endDate ) )
                    {
                        plannedWorkingTime *=
                            ( end.getPersonTime() - start.getPersonTime() );
                        if ( plannedWorkingTime < 0.0 )
                        {
                            plannedWorkingTime = 0.0;
                        }
                    }
                    else
                    {
                        plannedWorkingTime *=
                            ( 1.0 - start.getPersonTime() );
                    }
                }
                else if ( endDate != null && date.equals( endDate ) )
                {
                    plannedWorkingTime *= end.getPersonTime();
                }

                result += plannedWorkingTime;
            }
        }

        return result;
    }


    /**
       Caution: Uses a ComputationCache!
    */
    public WorkLoadInfo findWorkLoad( Date start, Date end,
        ComputationCache computationCache )
    {
        // Results are cached per employee, start and end. A repeated call with the same range
        // skips the loops over jobs and absences.
        WorkLoadInfo result = null;

        if( computationCache != null )
        {
            result = computationCache.getWorkLoad( this, start, end );
        }

        if( result == null )
        {
            double load = 0.0;
            double estimatedLoad = 0.0;
            // Every job of the employee adds its planned time within the range to the load.
            Set jobs = getJobs();
            for( Iterator i = jobs.iterator(); i.hasNext(); )
            {
                Job job = (Job) i.next();
                double plannedTime = job.getPlannedTime(
                    start, end, computationCache, false );
                load += plannedTime;
                Project project = job.getProject();
                if( project == null )
                {
                    estimatedLoad += plannedTime;
                }
                else
                {
                    // Estimated load weighs each job by its project's probability percentage,
                    // while a job without a project counts in full. Example: 20 hours on a 50
                    // percent project add 10.
                    estimatedLoad += plannedTime
                        * ( project.getProbability() / 100.0 );
                }
            }

            double absenceTime = 0.0;
            // Absence durations in the range are added, unweighted, to both the load and the
            // estimated load.
            DateList<WorkingTime> absences = findAbsences( start, end );
            for( Iterator i = absences.values().iterator(); i.hasNext(); )
            {
                WorkingTime absence = (WorkingTime) i.next();
                absenceTime += absence.getDuration();
            }
            load += absenceTime;
            estimatedLoad += absenceTime;

            DateList<Double> plannedTimes =
                findPlannedWorkingTimes( start, end, computationCache );
            // The divisor is the employee's total planned hours in the range. Worked example: 20
            // hours on a 50 percent project, 10 hours on a job without a project and 8 absence
            // hours, against 80 planned hours, give a load of 38 / 80 = 0.475 and an estimated
            // load of 28 / 80 = 0.35.
            double plannedTime = CollectionUtils.sumDouble( plannedTimes
                .values() );

            result = new WorkLoadInfo();
            // A range without planned hours, such as one for an inactive employee or a weekend,
            // reports zero loads instead of dividing by zero.
            if( plannedTime > 0.0 )
            {
                result.setLoad( load / plannedTime );
                result.setEstimatedLoad( estimatedLoad / plannedTime );
            }
            else
            {
                result.setLoad( 0.0 );
                result.setEstimatedLoad( 0.0 );
            }

            EmployeeContract contract = null;

            // The max load comes from the contract valid at the range start, or else from the
            // employee. The percentage becomes a fraction, so 80 becomes 0.8.
            if( getHasContracts() )
            {
                contract = getContract( start );
            }

            if( contract != null )
            {
                result.setMaxLoad( contract.getMaxCapability() / 100.0 );
            }
            else
            {
                result.setMaxLoad( getMaxCapability() / 100.0 );
            }

            if( computationCache != null )
            {
                computationCache.putWorkLoad( this, start, end, result );
            }
        }

        return result;
    }


    /**
       Returns the holiday that the employee has earned on the specified day.
       Caution: Uses a ComputationCache!
    */
    public double findDailyHoliday( Date date,
        TimeAccountingSystem timeAccountingSystem,
        ComputationCache computationCache )
    {
        // employee has no contracts
        if( !getHasContracts() )
        {
            // Without contracts nothing is earned, and the cache is not touched on this path.
            return 0.0;
        }

        DateTime dateTime = new DateTime( date );
        // From here on, the cache is used without a null check, so callers must pass one. The
        // cache is asked for an interval for this date; on a hit, the daily value stored under
        // that interval is returned without any recomputation.
        TimePeriod interval = computationCache.getHolidayInterval( date );
        Double dailyHoliday = null;

        if( interval == null )
        {
            // Computing a new interval depends on the contract valid on the date. Every branch
            // below sets both interval and dailyHoliday, so that the two can be stored together.
            EmployeeContract currentContract = getContract( date );

            // There is no contract valid on specified date
            if( currentContract == null )
            {
                // Between contracts, the gap itself becomes the interval. It runs from the latest
                // end among contracts that have begun to the earliest begin among those still to
                // come. Contracts that have begun but have no end add no bound.
                EntityList contracts = getContracts();
                Date nextBegin = null;
                Date previousEnd = null;

                // Find the nearest next and previous contract begin and end
                for( int i = 0; i < contracts.size(); i++ )
                {
                    EmployeeContract contract =
                        (EmployeeContract) contracts.getEntity( i );
                    if( contract.getBegin().after( date ) )
                    {
                        if( nextBegin == null
                            || contract.getBegin().before( nextBegin ) )
                        {
                            nextBegin = contract.getBegin();
                        }
                    }
                    else
                    {
                        if( contract.getEnd() != null
                            && ( previousEnd == null
                            || contract.getEnd().after( previousEnd ) ) )
                        {
                            previousEnd = contract.getEnd();
                        }
                    }
                }

                // A missing neighbour widens the gap to the epoch or to Long.MAX_VALUE. Example:
                // contracts ending 30 June and beginning 1 September make the interval 30 June to
                // 1 September for a date in July, with 0 daily holiday.
                if( previousEnd == null )
                {
                    previousEnd = new Date( 0 );
                }
                if( nextBegin == null )
                {
                    nextBegin = new Date( Long.MAX_VALUE );
                }
                interval = new TimePeriod( previousEnd, nextBegin );
                dailyHoliday = new Double( 0.0 );
            }
            else
            {
                // There is total vacation
                if( currentContract.getHasTotalVacation() )
                {
                    // contract without end: no daily holiday
                    if( currentContract.getEnd() == null )
                    {
                        // An open-ended contract with total vacation earns 0 per day, over an
                        // interval that runs from its begin to Long.MAX_VALUE.
                        interval = new TimePeriod( currentContract.getBegin(),
                            new Date( Long.MAX_VALUE ) );
                        dailyHoliday = new Double( 0.0 );
                    }
                    else
                    {
                        // A bounded contract with total vacation spreads that total over its whole
                        // span through calculateDailyHoliday.
                        interval = new TimePeriod( currentContract.getBegin(),
                            currentContract.getEnd() );
                        dailyHoliday = new Double(
                            calculateDailyHoliday(
                                interval,
                                currentContract.getTotalVacation(),
                                computationCache ) );
                    }
                }
                else
                {
                    // holiday contract in the current year
                    if( dateTime.get( java.util.Calendar.YEAR )
                        == new DateTime().get( java.util.Calendar.YEAR ) )
                    {
                        // This branch handles dates in the year of the current system clock (new
                        // DateTime()). The same date can therefore take a different branch when it
                        // is computed in a later year.
                        Calendar calendar = computationCache
                            .getCalendar( getFiliale() );
                        if( calendar == null )
                        {
                            calendar = getCalendar();
                            computationCache.putCalendar( calendar );
                        }

                        // If the calendar's holiday expiry date lies after the date, the holiday
                        // remaining until that expiry is spread from the date to the expiry.
                        // Otherwise the holiday remaining until 31 December is spread from the
                        // date to the end of the year.
                        Date expiryDate = calendar
                            .findHolidayExpiryDate( date );

                        // if expire date is befor the end of year
                        if( expiryDate != null && date.before( expiryDate ) )
                        {
                            double holidayUntilExpiry =
                                timeAccountingSystem.getRemainingHolidayUntil(
                                    this, expiryDate );
                            interval = new TimePeriod( date, expiryDate );

                            dailyHoliday = new Double(
                                calculateDailyHoliday( interval,
                                holidayUntilExpiry,
                                computationCache ) );
                        }
                        // the expire date is at the end of year
                        else
                        {
                            // The end of holiday the year
                            DateTime yearEnd = new DateTime( date );
                            yearEnd.setMidnight( false );
                            yearEnd.set( java.util.Calendar.MONTH,
                                java.util.Calendar.DECEMBER );
                            yearEnd.set( java.util.Calendar.DAY_OF_MONTH, 31 );

                            // timeAccountingSystem.getRemainingHolidayUntil supplies the amount to
                            // spread. The interval starts at the date itself, not at the start of
                            // the year.
                            double holidayUntilEndOfYear =
                                timeAccountingSystem.getRemainingHolidayUntil(
                                    this, yearEnd.getTime() );
                            interval =
                                new TimePeriod( date, yearEnd.getTime() );
                            dailyHoliday = new Double(
                                calculateDailyHoliday( interval,
                                holidayUntilEndOfYear,
                                computationCache ) );
                        }

                    }
                    // holiday contract in past years
                    else
                    {
                        // The beging of holiday year
                        DateTime yearStart = new DateTime( date );
                        yearStart.setMidnight( false );
                        // Any year other than the current one spreads the contract's yearly
                        // vacation over 1 January to 31 December of the date's year.
                        yearStart.set( java.util.Calendar.MONTH,
                            java.util.Calendar.JANUARY );
                        yearStart.set( java.util.Calendar.DAY_OF_MONTH, 1 );

                        // The end of holiday the year
                        DateTime yearEnd = new DateTime( date );
                        yearEnd.setMidnight( false );
                        yearEnd.set( java.util.Calendar.MONTH,
                            java.util.Calendar.DECEMBER );
                        yearEnd.set( java.util.Calendar.DAY_OF_MONTH, 31 );

                        interval =
                            new TimePeriod( yearStart, yearEnd );
                        dailyHoliday = new Double(
                            calculateDailyHoliday( interval,
                            currentContract.getYearlyVacation(),
                            computationCache ) );
                    }

                }
            }

            // Storing the interval lets later dates that the cache maps to it reuse this value
            // through the lookup above.
            computationCache.putDailyHoliday( interval, dailyHoliday );
        }
        else
        {
            dailyHoliday = computationCache.getDailyHoliday( interval );
        }

        return dailyHoliday;
    }


    private double calculateDailyHoliday( TimePeriod interval, double holiday,
        ComputationCache computationCache )
    {
        // Planned hours use the default flags, so an inactive employee has none in the interval
        // and earns 0.
        DateList<Double> plannedWorkingTimes = findPlannedWorkingTimes(
            interval.getStart().getTime(),
            interval.getEnd().getTime(), computationCache );

        Calendar calendar = computationCache.getCalendar( getFiliale() );
        if( calendar == null )
        {
            calendar = getCalendar();
            computationCache.putCalendar( calendar );
        }

        double workingHoursDay = calendar.getWorkingHoursDay();

        // Vacation in days * working hours per day = vacation hours
        holiday *= workingHoursDay;

        // Vacation days become hours through the calendar's hours per day and are then divided by
        // the planned hours of the interval. Worked example: 30 days at 8 hours give 240 hours;
        // against 1920 planned hours the result is 8 * (240 / 1920) = 1.0.
        double workingTime =
            CollectionUtils.sumDouble( plannedWorkingTimes.values() );

        // An interval without planned hours returns 0 instead of dividing by zero.
        if( workingTime == 0.0 )
        {
            return 0.0;
        }
        else
        {
            return workingHoursDay * ( holiday / workingTime );
        }
    }


    public void restrictTimeTracking( Date date )
    {
        // The restriction only moves later. A first date is always taken, and a date that is
        // earlier or equal is ignored. The old value goes into the previous slot before the new
        // one is set.
        if( getTrackingRestriction() == null ||
            date.after( getTrackingRestriction() ) )
        {
            setTrackingRestrictionPrev( getTrackingRestriction() );
            setTrackingRestriction( date );
        }
    }


    public void unrestrictTimeTracking()
    {
        // Restores one step only. After restricting to 31 March and then to 30 April, this returns
        // to 31 March; calling it again keeps 31 March, because the previous slot does not change
        // here.
        setTrackingRestriction( getTrackingRestrictionPrev() );
    }


    /**
       PRE apply for holiday, holidays have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void applyForHoliday( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        // Existing entries of every kind in the range, keyed by date, decide for each day whether
        // a new application may be created.
        DateList<WorkingTime> allWorkingTimes = findAllWorkingTimes( startDate,
            endDate );
        Date loopDate = new Date( startDate.getTime() );
        Date endInclusive = new Date( endDate.getTime() );
        // The exclusive end lies one day after endDate, so the loop below includes endDate.
        // Date.setDate rolls over at month ends, so 31 January plus one becomes 1 February.
        endInclusive.setDate( endInclusive.getDate() + 1 );

        // ForAll days from start to end
        Calendar calendar = getCalendar();
        // The application-wide cache from ComputationCache.getInstance is used, so planned hours
        // match other calculations made for the same application.
        ComputationCache computationCache = ComputationCache
            .getInstance( EntityUtils.getApplication( this ) );
        while( loopDate.before( endInclusive ) )
        {
            // Planned hours ignore absences here, so a day that already has an absence still
            // counts as a working day. Only days with positive hours get an application.
            double estimatedWorkTime = findPlannedWorkingTime( loopDate,
                computationCache );
            if( estimatedWorkTime > 0.0 )
            {
                WorkingTime otherWorkingTime = (WorkingTime)
                    allWorkingTimes.get( loopDate );

                if( otherWorkingTime != null )
                {
                    String presence = otherWorkingTime.getPresence();
                    // A denied holiday or a scheduled vacation on the day is replaced by the new
                    // application. Any other entry, including an approved holiday, leaves the day
                    // unchanged.
                    if( presence.equals(
                        WorkingTimeType.DENIED_HOLIDAY.toString() )
                        || presence.equals(
                        WorkingTimeType.SCHEDULED_VACATION.toString() ) )
                    {
                        otherWorkingTime.remove();
                        otherWorkingTime = null;
                    }
                }

                if( otherWorkingTime == null )
                {
                    WorkingTime workingTime = (WorkingTime) entityFactory
                        .create( EntityType.WORKING_TIME );

                    workingTime.setDate( new Date( loopDate.getTime() ) );
                    workingTime.setEmployee( this );
                    workingTime.setPresence(
                        WorkingTimeType.APPLIED_FOR_HOLIDAY.toString() );

                    // The application stores the full planned hours of the day as its duration.
                    workingTime.setDuration( estimatedWorkTime );

                    DayMode mode = calendar.getDayMode( loopDate );

                    // A half holiday in the calendar makes the application a half day; every other
                    // working day becomes a full day.
                    if( mode == DayMode.HALF_HOLIDAY )
                    {
                        workingTime.setMode( WorkingTimeMode.HALF_DAY );
                    }
                    else
                    {
                        workingTime.setMode( WorkingTimeMode.FULL_DAY );
                    }
                    workingTime.save();

                }
            }
            // Advances loopDate by one calendar day in place. Copying startDate above keeps the
            // caller's Date unchanged.
            loopDate.setDate( loopDate.getDate() + 1 );
        }
    }


    /**
        PRE apply for holiday, holiday have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void applyForAbsence( Date startDate, Date endDate,
        EntityFactory entityFactory, WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        // Maps the requested type to its applied-for and denied counterparts. A type that has
        // both, or SCHEDULED_VACATION, is accepted; any other type raises ApplicationException at
        // the end without touching any entry.
        WorkingTimeType appliedForType =
            WorkingTimeType.getAppliedForType( absenceType );
        WorkingTimeType deniedType =
            WorkingTimeType.getDeniedType( absenceType );

        if( ( appliedForType != null && deniedType != null )
            || absenceType == WorkingTimeType.SCHEDULED_VACATION )
        {
            DateList<WorkingTime> allWorkingTimes = findAllWorkingTimes(
                startDate, endDate );
            Date loopDate = new Date( startDate.getTime() );
            Date endInclusive = new Date( endDate.getTime() );
            endInclusive.setDate( endInclusive.getDate() + 1 );

            // ForAll days from start to end
            Calendar calendar = getCalendar();
            ComputationCache computationCache = ComputationCache
                .getInstance( EntityUtils.getApplication( this ) );
            while( loopDate.before( endInclusive ) )
            {
                double estimatedWorkTime = findPlannedWorkingTime( loopDate,
                    computationCache );
                if( estimatedWorkTime > 0.0 )
                {
                    WorkingTime otherWorkingTime = (WorkingTime)
                        allWorkingTimes.get( loopDate );

                    if( otherWorkingTime != null )
                    {
                        String presence = otherWorkingTime.getPresence();
                        WorkingTimeType wtType = null;

                        try
                        {
                            // A presence string that cannot be parsed leaves wtType null, so only
                            // the comparison with the denied name below can still match.
                            wtType = WorkingTimeType.forName( presence );
                        }
                        catch( Exception ex ){}
                        // An existing entry of this type, applied or approved, that is pending
                        // removal has its removal request withdrawn. The entry stays in place and
                        // blocks a new application for that day.
                        if( wtType != null
                            && ( wtType.equals( appliedForType )
                            || wtType.equals( absenceType ) )
                            && otherWorkingTime.getAppliedForRemoval() )
                        // Approved Holiday(ene) are applied for removal
                        {
                            otherWorkingTime.setAppliedForRemoval( false );
                            otherWorkingTime.save();
                        }
                        // Denied and scheduled entries are dropped and replaced by a new
                        // application for the day.
                        if( presence.equals( deniedType.getName() ) // absenceType is denied absence
                            || ( wtType != null && wtType.isDenied() )
                            || ( wtType != null && wtType.isScheduled() ) )
                        {
                            otherWorkingTime.remove();
                            otherWorkingTime = null;
                        }
                    }

                    if( otherWorkingTime == null )
                    {
                        WorkingTime workingTime = (WorkingTime) entityFactory
                            .create( EntityType.WORKING_TIME );

                        workingTime.setDate( new Date( loopDate.getTime() ) );
                        workingTime.setEmployee( this );
                        // New entries always carry the applied-for state of the requested type.
                        workingTime.setPresence( appliedForType.getName() );
                        workingTime.setDuration( estimatedWorkTime );

                        if( absenceType == WorkingTimeType.HOLIDAY )
                        {
                            DayMode mode = calendar.getDayMode( loopDate );

                            if( mode == DayMode.HALF_HOLIDAY )
                            {
                                workingTime
                                    .setMode( WorkingTimeMode.HALF_DAY );
                            }
                            else
                            {
                                workingTime
                                    .setMode( WorkingTimeMode.FULL_DAY );
                            }
                        }
                        else if( absenceType == WorkingTimeType.HALF_VACATION )
                        {
                            // A half vacation is always a half day. Its duration is halved on
                            // normal days, so 8 planned hours become 4, but it is kept on half
                            // holidays, whose planned hours already come from the reduced day
                            // mode.
                            workingTime.setMode( WorkingTimeMode.HALF_DAY );
                            DayMode mode = calendar.getDayMode( loopDate );
                            if( mode != DayMode.HALF_HOLIDAY )
                            {
                                workingTime
                                    .setDuration( estimatedWorkTime / 2d );
                            }
                        }
                        else
                        {
                            // All other absence types are recorded as full days.
                            workingTime.setMode( WorkingTimeMode.FULL_DAY );
                        }
                        workingTime.save();
                    }
                }
                loopDate.setDate( loopDate.getDate() + 1 );
            }
        }
        else
        {
            throw new ApplicationException(
                "Absence type '" + absenceType.getName()
                    + "' is not supported" );
        }
    }


    /**
        PRE apply for holiday removal, holidays have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void applyForAbsenceRemoval( Date startDate, Date endDate,
        EntityFactory entityFactory, WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        WorkingTimeType appliedForType =
            WorkingTimeType.getAppliedForType( absenceType );
        WorkingTimeType deniedType =
            WorkingTimeType.getDeniedType( absenceType );

        // A removal application needs both counterpart types; otherwise ApplicationException is
        // raised before any entry changes.
        if( appliedForType == null || deniedType == null )
        {
            throw new ApplicationException( "Absence type '"
                + absenceType.getName() + "' is not supported" );
        }

        // The three lists are loaded once for the whole range and then looked up day by day.
        DateList<WorkingTime> appliedForAbsences =
            findAppliedForAbsences( startDate, endDate, absenceType );
        DateList<WorkingTime> absences = findAbsences( startDate, endDate,
            absenceType );
        DateList<WorkingTime> deniedAbsences =
            findDeniedAbsences( startDate, endDate, absenceType );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime absence = (WorkingTime) appliedForAbsences.get( date );
            if( absence != null )
            {
                // Applied and approved entries are only flagged. approveAbsenceRemoval deletes
                // flagged entries, and denyAbsenceRemoval clears the flag again.
                absence.setAppliedForRemoval( true );
                absence.save();
            }
            absence = (WorkingTime) absences.get( date );
            if( absence != null )
            {
                absence.setAppliedForRemoval( true );
                absence.save();
            }
            absence = (WorkingTime) deniedAbsences.get( date );
            if( absence != null )
            {
                // Denied entries are deleted at once, without a flag.
                absence.remove();
            }
        }
    }


    /**
        PRE apply for holiday, holiday have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void applyForHolidayRemoval( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        // Holiday counterpart of applyForAbsenceRemoval, without the type check: applied and
        // approved holidays are flagged, and denied ones are deleted.
        DateList<WorkingTime> appliedForVacations =
            findAppliedForVacations( startDate, endDate );
        DateList<WorkingTime> approvedVacations =
            findVacations( startDate, endDate );
        DateList<WorkingTime> deniedVacations =
            findDeniedVacations( startDate, endDate );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedHoliday = (WorkingTime)
                appliedForVacations.get( date );
            if( appliedHoliday != null )
            {
                appliedHoliday.setAppliedForRemoval( true );
                appliedHoliday.save();
            }
            WorkingTime approvedHoliday = (WorkingTime)
                approvedVacations.get( date );
            if( approvedHoliday != null )
            {
                approvedHoliday.setAppliedForRemoval( true );
                approvedHoliday.save();
            }
            WorkingTime deniedHoliday = (WorkingTime)
                deniedVacations.get( date );
            if( deniedHoliday != null )
            {
                deniedHoliday.remove();
            }
        }
    }


    /**
        PRE apply absence removal

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void approveAbsenceRemoval( Date startDate, Date endDate,
        EntityFactory entityFactory, WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(
            startDate, endDate, absenceType );
        DateList<WorkingTime> absences = findAbsences( startDate, endDate,
            absenceType );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime absence = (WorkingTime) appliedForAbsences.get( date );
            // Only entries flagged by a removal application are deleted; unflagged entries on the
            // same day stay.
            if( absence != null && absence.getAppliedForRemoval() )
            {
                absence.remove();
            }

            absence = (WorkingTime) absences.get( date );
            if( absence != null && absence.getAppliedForRemoval() )
            {
                absence.remove();
            }
        }
    }


    /**
        PRE apply holiday removal

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void approveHolidayRemoval( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        // Deletes applied and approved holidays that carry the removal flag, and leaves unflagged
        // ones alone.
        DateList<WorkingTime> appliedForVacations =
            findAppliedForVacations( startDate, endDate );
        DateList<WorkingTime> approvedVacations =
            findVacations( startDate, endDate );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedHoliday = (WorkingTime)
                appliedForVacations.get( date );
            if( appliedHoliday != null && appliedHoliday.getAppliedForRemoval() )
            {
                appliedHoliday.remove();
            }
            WorkingTime approvedHoliday = (WorkingTime)
                approvedVacations.get( date );
            if( approvedHoliday != null && approvedHoliday.getAppliedForRemoval() )
            {
                approvedHoliday.remove();
            }
        }
    }


    /**
        PRE deny absence removal

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void denyAbsenceRemoval( Date startDate, Date endDate,
        EntityFactory entityFactory, WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(
            startDate, endDate, absenceType );
        DateList<WorkingTime> absences = findAbsences( startDate, endDate,
            absenceType );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime absence = (WorkingTime) appliedForAbsences.get( date );
            if( absence != null )
            {
                // Clearing the flag keeps the entry in its current state; nothing is deleted on a
                // denied removal.
                absence.setAppliedForRemoval( false );
                absence.save();
            }

            absence = (WorkingTime) absences.get( date );
            if( absence != null )
            {
                absence.setAppliedForRemoval( false );
                absence.save();
            }
        }
    }


    /**
        PRE deny holiday removal

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void denyHolidayRemoval( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        DateList<WorkingTime> appliedForVacations =
            findAppliedForVacations( startDate, endDate );
        DateList<WorkingTime> approvedVacations =
            findVacations( startDate, endDate );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedHoliday = (WorkingTime)
                appliedForVacations.get( date );
            if( appliedHoliday != null )
            {
                // Holiday variant: applied and approved holidays lose their removal flag and stay.
                appliedHoliday.setAppliedForRemoval( false );
                appliedHoliday.save();
            }
            WorkingTime approvedHoliday = (WorkingTime)
                approvedVacations.get( date );
            if( approvedHoliday != null )
            {
                approvedHoliday.setAppliedForRemoval( false );
                approvedHoliday.save();
            }
        }
    }


    /**
        PRE apply for holiday, holidays have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void approveAbsence( Date startDate, Date endDate,
        EntityFactory entityFactory, WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        // Approval replaces each applied entry with a new entry of the final type, copying its
        // mode and duration.
        DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(
            startDate, endDate, absenceType );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedAbsence = (WorkingTime)
                appliedForAbsences.get( date );
            // Entries flagged for removal are not approved and stay in the applied state.
            if( appliedAbsence != null && !appliedAbsence.getAppliedForRemoval() )
            {
                WorkingTime approvedAbsence = (WorkingTime) entityFactory
                    .create( EntityType.WORKING_TIME );
                approvedAbsence.setEmployee( this );
                approvedAbsence.setDate( date );
                approvedAbsence.setPresence( absenceType.getName() );
                // A half vacation is stored as an approved holiday. Its half-day mode and halved
                // duration carry over from the applied entry.
                if( absenceType == WorkingTimeType.HALF_VACATION )
                {
                    approvedAbsence.setPresence(
                        WorkingTimeType.HOLIDAY.getName() );
                }
                approvedAbsence.setMode( appliedAbsence.getMode() );
                approvedAbsence.setDuration( appliedAbsence.getDuration() );
                // The approved entry is saved before the applied one is removed, so a failing save
                // leaves the application in place.
                approvedAbsence.save();
                appliedAbsence.remove();
            }
        }
    }


    /**
        PRE apply for holiday, holidays have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void approveHoliday( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        DateList<WorkingTime> appliedForVacations =
            findAppliedForVacations( startDate, endDate );
        // Scheduled vacations in the range are loaded as well, because approving holidays removes
        // them.
        DateList<WorkingTime> scheduledVacations = findAbsences( startDate, endDate,
            WorkingTimeType.SCHEDULED_VACATION );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedHoliday = (WorkingTime)
                appliedForVacations.get( date );
            // Unlike approveAbsence, this does not check the removal flag: every applied holiday
            // is approved.
            if( appliedHoliday != null )
            {
                WorkingTime approvedHoliday = (WorkingTime) entityFactory
                    .create( EntityType.WORKING_TIME );
                approvedHoliday.setEmployee( this );
                approvedHoliday.setDate( date );
                approvedHoliday.setPresence(
                    WorkingTimeType.HOLIDAY.toString() );
                approvedHoliday.setMode( appliedHoliday.getMode() );
                approvedHoliday.setDuration( appliedHoliday.getDuration() );
                approvedHoliday.save();
                appliedHoliday.remove();
            }
            WorkingTime scheduledHoliday = (WorkingTime)
                scheduledVacations.get( date );
            // Scheduled vacation entries are removed on every day of the range, whether or not
            // that day had an applied holiday.
            if( scheduledHoliday != null )
            {
                scheduledHoliday.remove();
            }
        }
    }


    /**
        PRE apply absence

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void denyAbsence( Date startDate, Date endDate,
        EntityFactory entityFactory, WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        WorkingTimeType deniedType =
            WorkingTimeType.getDeniedType( absenceType );
        // Types without a denied counterpart are rejected before any entry changes.
        if( deniedType == null )
        {
            throw new ApplicationException( "Absence type '"
                + absenceType.getName() + "' is not supported" );
        }

        DateList<WorkingTime> appliedForAbsences =
            findAppliedForAbsences( startDate, endDate, absenceType );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedAbsence = (WorkingTime)
                appliedForAbsences.get( date );
            if( appliedAbsence != null )
            {
                WorkingTime deniedAbsence = (WorkingTime) entityFactory
                    .create( EntityType.WORKING_TIME );

                deniedAbsence.setEmployee( this );
                deniedAbsence.setDate( date );
                // The denied entry keeps the mode and duration of the application it replaces.
                // Saving before removing again keeps the application if the save fails.
                deniedAbsence.setPresence( deniedType.getName() );
                deniedAbsence.setMode( appliedAbsence.getMode() );
                deniedAbsence.setDuration( appliedAbsence.getDuration() );
                deniedAbsence.save();
                appliedAbsence.remove();
            }
        }
    }


    /**
        PRE apply for holiday, holiday have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void denyHoliday( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        DateList<WorkingTime> appliedForHolidays = findAppliedForVacations(
            startDate, endDate );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedHoliday = (WorkingTime)
                appliedForHolidays.get( date );
            if( appliedHoliday != null )
            {
                WorkingTime deniedHoliday = (WorkingTime) entityFactory
                    .create( EntityType.WORKING_TIME );

                deniedHoliday.setEmployee( this );
                deniedHoliday.setDate( date );
                // The application becomes DENIED_HOLIDAY, which a later applyForHoliday on the
                // same day replaces with a new application.
                deniedHoliday.setPresence(
                    WorkingTimeType.DENIED_HOLIDAY.toString() );
                deniedHoliday.setMode( appliedHoliday.getMode() );
                deniedHoliday.setDuration( appliedHoliday.getDuration() );
                deniedHoliday.save();
                appliedHoliday.remove();
            }
        }
    }


    /**
        removes applied, approved and denied holidays

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void removeHoliday( Date startDate, Date endDate )
        throws ApplicationException, DatastoreException
    {
        // fetch applied, approved and denied holidays
        DateList<WorkingTime> appliedForVacations =
            findAppliedForVacations( startDate, endDate );
        // All three holiday states are deleted on each day, with no removal flag and no approval
        // step.
        DateList<WorkingTime> approvedVacations =
            findVacations( startDate, endDate );
        DateList<WorkingTime> deniedVacations =
            findDeniedVacations( startDate, endDate );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedHoliday =
                (WorkingTime) appliedForVacations.get( date );
            if( appliedHoliday != null )
            {
                appliedHoliday.remove();
            }
            WorkingTime approvedHoliday =
                (WorkingTime) approvedVacations.get( date );
            if( approvedHoliday != null )
            {
                approvedHoliday.remove();
            }
            WorkingTime deniedHoliday =
                (WorkingTime) deniedVacations.get( date );
            if( deniedHoliday != null )
            {
                deniedHoliday.remove();
            }
        }
    }


    /**
        removes applied, approved, denied and scheduled absences

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void removeAbsence( Date startDate, Date endDate,
        WorkingTimeType absenceType )
        throws ApplicationException, DatastoreException
    {
        WorkingTimeType appliedForType =
            WorkingTimeType.getAppliedForType( absenceType );
        WorkingTimeType deniedType =
            WorkingTimeType.getDeniedType( absenceType );
        WorkingTimeType scheduledType =
            WorkingTimeType.getScheduledType( absenceType );

        DateList<WorkingTime> appliedForAbsences = new DateList<WorkingTime>();
        // A counterpart type that does not exist leaves its list empty. Only the states this
        // absence type supports are looked up and deleted.
        if( appliedForType != null )
        {
            appliedForAbsences =
                findAppliedForAbsences( startDate, endDate, absenceType );
        }
        // Approved entries of the given type are always looked up and deleted.
        DateList<WorkingTime> absences =
            findAbsences( startDate, endDate, absenceType );
        DateList<WorkingTime> deniedAbsences = new DateList<WorkingTime>();
        if( deniedType != null )
        {
            deniedAbsences =
                findDeniedAbsences( startDate, endDate, absenceType );
        }
        DateList<WorkingTime> scheduledAbsences = new DateList<WorkingTime>();
        if( scheduledType != null )
        {
            // Scheduled entries are found through findAbsences with the scheduled type.
            scheduledAbsences =
                findAbsences( startDate, endDate, scheduledType );
        }

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime absence =
                (WorkingTime) appliedForAbsences.get( date );
            if( absence != null )
            {
                absence.remove();
            }
            absence =
                (WorkingTime) absences.get( date );
            if( absence != null )
            {
                absence.remove();
            }
            absence =
                (WorkingTime) deniedAbsences.get( date );
            if( absence != null )
            {
                absence.remove();
            }
            absence =
                (WorkingTime) scheduledAbsences.get( date );
            if( absence != null )
            {
                absence.remove();
            }

        }
    }


    /**
         Creates absences of the specified type, if there's no different
         absence already.
    */
    public void createAbsences( Date startDate, Date endDate,
        WorkingTimeType absenceType, EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        // Entries are created with absenceType itself, while its approved type decides which
        // existing entries block a day.
        WorkingTimeType approvedType =
            WorkingTimeType.getApprovedType( absenceType );

        // Existing entries of absenceType make the method repeatable: a second run over the same
        // range creates nothing new.
        DateList<WorkingTime> priorAbsences = findAbsences( startDate, endDate,
            absenceType );
        DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(
            startDate, endDate, approvedType );
        DateList<WorkingTime> absences = findAbsences( startDate, endDate,
            approvedType );
        ComputationCache computationCache = ComputationCache
            .getInstance( EntityUtils.getApplication( this ) );

        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            boolean skipDay = false;
            double estimatedWorkTime = findPlannedWorkingTime( date,
                computationCache );

            // A day is skipped when it has no planned hours, an applied entry or an approved entry
            // of the approved type. Examples are a weekend or a day with an approved holiday.
            if( estimatedWorkTime <= 0.0 )
            {
                skipDay = true;
            }

            WorkingTime absence =
                (WorkingTime) appliedForAbsences.get( date );
            if( absence != null )
            {
                skipDay = true;
            }

            absence = (WorkingTime) absences.get( date );
            if( absence != null )
            {
                skipDay = true;
            }

            if( !skipDay )
            {
                WorkingTime priorCreated =
                    (WorkingTime) priorAbsences.get( date );

                if( priorCreated == null )
                {
                    WorkingTime workingTime = (WorkingTime) entityFactory
                        .create( EntityType.WORKING_TIME );
                    workingTime.setDate( new Date( date.getTime() ) );
                    workingTime.setEmployee( this );
                    workingTime.setPresence( absenceType.getName() );
                    workingTime.setDuration( estimatedWorkTime );

                    // When the approved type is HOLIDAY, half holidays in the calendar become
                    // half-day entries; in every other case the entry is a full day.
                    if( approvedType == WorkingTimeType.HOLIDAY )
                    {
                        DayMode mode = calendar.getDayMode( date );

                        if( mode == DayMode.HALF_HOLIDAY )
                        {
                            workingTime.setMode( WorkingTimeMode.HALF_DAY );
                        }
                        else
                        {
                            workingTime.setMode( WorkingTimeMode.FULL_DAY );
                        }
                    }
                    else
                    {
                        workingTime.setMode( WorkingTimeMode.FULL_DAY );
                    }
                    workingTime.save();
                }
            }
        }
    }


    /**
        PRE apply for Sparetimecompensation, SparetimeCompensations have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void applyForSparetimeCompensation( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        // Same flow as applyForHoliday, except that only a denied compensation on the day is
        // replaced; every other existing entry blocks the day.
        DateList<WorkingTime> allWorkingTimes = findAllWorkingTimes( startDate,
            endDate );
        Date loopDate = new Date( startDate.getTime() );
        Date endInclusive = new Date( endDate.getTime() );
        endInclusive.setDate( endInclusive.getDate() + 1 );

        // ForAll days from start to end
        ComputationCache computationCache = ComputationCache
            .getInstance( EntityUtils.getApplication( this ) );
        while( loopDate.before( endInclusive ) )
        {
            double estimatedWorkTime = findPlannedWorkingTime( loopDate,
                computationCache );
            if( estimatedWorkTime > 0.0 )
            {
                WorkingTime otherWorkingTime =
                    (WorkingTime) allWorkingTimes.get( loopDate );

                if( otherWorkingTime != null )
                {
                    String presence = otherWorkingTime.getPresence();
                    if( presence.equals(
                        WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString() ) )
                    {
                        otherWorkingTime.remove();
                        otherWorkingTime = null;
                    }
                }

                if( otherWorkingTime == null )
                {
                    WorkingTime workingTime = (WorkingTime)
                        entityFactory.create( EntityType.WORKING_TIME );

                    workingTime.setDate( new Date( loopDate.getTime() ) );
                    workingTime.setEmployee( this );
                    workingTime.setPresence(
                        WorkingTimeType.APPLIED_FOR_SPARE_TIME_COMPENSATION.toString() );

                    workingTime.setDuration( estimatedWorkTime );
                    // Compensations are always whole days that carry the full planned hours.
                    workingTime.setMode( WorkingTimeMode.FULL_DAY );

                    workingTime.save();
                }
            }
            loopDate.setDate( loopDate.getDate() + 1 );
        }
    }


    /**
        PRE apply for Sparetimecompensation, SparetimeCompensations have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void approveSparetimeCompensation( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        // Each applied compensation becomes an approved SPARE_TIME_COMPENSATION entry with the
        // same mode and duration. The new entry is saved before the application is removed.
        DateList<WorkingTime> appliedForSparetimeCompensations =
            findAppliedForSparetimeCompensations( startDate, endDate );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedSparetimeCompensation = (WorkingTime)
                appliedForSparetimeCompensations.get( date );
            if( appliedSparetimeCompensation != null )
            {
                WorkingTime approvedSparetimeCompensation = (WorkingTime)
                    entityFactory.create( EntityType.WORKING_TIME );
                approvedSparetimeCompensation.setEmployee( this );
                approvedSparetimeCompensation.setDate( date );
                approvedSparetimeCompensation.setPresence(
                    WorkingTimeType.SPARE_TIME_COMPENSATION.toString() );
                approvedSparetimeCompensation.setMode(
                    appliedSparetimeCompensation.getMode() );
                approvedSparetimeCompensation.setDuration(
                    appliedSparetimeCompensation.getDuration() );
                approvedSparetimeCompensation.save();
                appliedSparetimeCompensation.remove();
            }
        }
    }


    /**
        PRE apply for Sparetimecompensation, SparetimeCompensations have state: applied

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void denySparetimeCompensation( Date startDate, Date endDate,
        EntityFactory entityFactory )
        throws ApplicationException, DatastoreException
    {
        DateList<WorkingTime> appliedForSparetimeCompensations =
            findAppliedForSparetimeCompensations( startDate, endDate );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedSparetimeCompensation = (WorkingTime)
                appliedForSparetimeCompensations.get( date );
            if( appliedSparetimeCompensation != null )
            {
                // Denial mirrors approval but writes DENIED_SPARE_TIME_COMPENSATION, which a later
                // application on that day replaces.
                WorkingTime deniedSparetimeCompensation = (WorkingTime)
                    entityFactory.create( EntityType.WORKING_TIME );

                deniedSparetimeCompensation.setEmployee( this );
                deniedSparetimeCompensation.setDate( date );
                deniedSparetimeCompensation.setPresence(
                    WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString() );
                deniedSparetimeCompensation.setMode(
                    appliedSparetimeCompensation.getMode() );
                deniedSparetimeCompensation.setDuration(
                    appliedSparetimeCompensation.getDuration() );
                deniedSparetimeCompensation.save();
                appliedSparetimeCompensation.remove();
            }
        }
    }


    /**
        removes applied, approved and denied sparetimecompensations

        @param startDate defines the start boundary (incl.)
        @param endDate defines the end boundary (incl.)
    */
    public void removeSparetimeCompensation( Date startDate, Date endDate )
        throws ApplicationException, DatastoreException
    {
        // fetch applied, approved and denied Sparetimecompensations
        DateList<WorkingTime> appliedForSparetimeCompensations =
            findAppliedForSparetimeCompensations( startDate, endDate );
        // Applied, approved and denied compensations are all deleted outright.
        DateList<WorkingTime> approvedSparetimeCompensations =
            findSparetimeCompensations( startDate, endDate );
        DateList<WorkingTime> deniedSparetimeCompensations =
            findDeniedSparetimeCompensations( startDate, endDate );

        // ForAll days from start to end
        Iterator i = DateUtils.iterator( startDate, endDate,
            java.util.Calendar.DAY_OF_MONTH, 1 );
        while( i.hasNext() )
        {
            Date date = (Date) i.next();
            WorkingTime appliedSparetimeCompensation =
                (WorkingTime) appliedForSparetimeCompensations.get( date );
            if( appliedSparetimeCompensation != null )
            {
                appliedSparetimeCompensation.remove();
            }
            WorkingTime approvedSparetimeCompensation =
                (WorkingTime) approvedSparetimeCompensations.get( date );
            if( approvedSparetimeCompensation != null )
            {
                approvedSparetimeCompensation.remove();
            }
            WorkingTime deniedSparetimeCompensation =
                (WorkingTime) deniedSparetimeCompensations.get( date );
            if( deniedSparetimeCompensation != null )
            {
                deniedSparetimeCompensation.remove();
            }
        }
    }


    /**
       Calculates the remaining holiday until the specified date.

       @param calculationDate the date until you want to know the remaining holiday
       @param includingAppliedForHoliday determins if applied holiday should calculated
       @return the remaining holiday until the specified date
    */
    public double calculateRemainingHoliday( DateTime calculationDate,
        boolean includingAppliedForHoliday, boolean forCurrentYearOnly )
    {
        // The result is in days: the entitled holiday from the time-accounting changes, minus
        // applied holiday when requested.
        double days = 0.0;

        // Calculate entitled but unconsumed holiday
        EmployeeDocument empDocEntity = (EmployeeDocument)this;
        // The cast above needs the runtime object to be an EmployeeDocument, or a
        // ClassCastException is thrown. Its Document feeds the Employee helper that performs the
        // holiday calculation.
        Document empDoc = empDocEntity.getDocument();
        de.norvovex.project.Employee employeeUtil =
            new de.norvovex.project.Employee( empDoc );

        // With forCurrentYearOnly set, the reference point is the application's local current
        // time; otherwise it is calculationDate.
        DateTime yesterDay =
            empDoc.getApplication().getLocalTime().now();
        // Calculate up to today or up to the specified date
        if ( !forCurrentYearOnly )
        {
            yesterDay = new DateTime( calculationDate );
        }

        // make calculation until the day before the specified date
        yesterDay.add( java.util.Calendar.DAY_OF_MONTH, -1 );
        // One day is subtracted above, so the day of the reference date itself is not counted.
        yesterDay.setMidnight( true );

        try
        {
            // The Amount fields of the returned change documents are summed. Example: amounts of
            // 30 and -12.5 give 17.5.
            Vector taChanges =
                employeeUtil.calculateHoliday( yesterDay, true );

            for( int i = 0; i < taChanges.size(); i++ )
            {
                days += ( (Document) taChanges.elementAt( i ) )
                    .doubleValue( "Amount" );
            }
        }
        catch ( InvalidDateException ex )
        {
        }
        catch ( DatastoreException ex )
        {
            // A datastore failure is logged and the amount summed so far is returned. An
            // InvalidDateException is dropped the same way, silently.
            BsmLogger.logger.error(
                "Error while calculating remaining holiday", ex );
        }

        // Remainig holiday included the applied for holiday
        if ( includingAppliedForHoliday )
        {
            // Applied holidays are counted from calculationDate to 31 December of its year,
            // whatever forCurrentYearOnly says.
            DateTime start = new DateTime( calculationDate );
            start.setMidnight( false );
            DateTime endOfYear = new DateTime( calculationDate );
            endOfYear.set( java.util.Calendar.MONTH,
                java.util.Calendar.DECEMBER );
            endOfYear.set( java.util.Calendar.DAY_OF_MONTH, 31 );
            endOfYear.setMidnight( true );

            // Fetch applied for abscences
            DateList<WorkingTime> dateList = findAppliedForAbsences( start.getTime(),
                endOfYear.getTime(), WorkingTimeType.HOLIDAY );

            // Subtract the applied for holiday
            Iterator i = DateUtils.iterator( start.getTime(),
                endOfYear.getTime(), java.util.Calendar.DAY_OF_MONTH, 1 );
            while( i.hasNext() )
            {
                Date date = (Date)i.next();

                WorkingTime appliedAbsence = (WorkingTime)dateList.get(date);
                if (appliedAbsence != null)
                {
                    // A half-day application costs 0.5 days and any other mode costs a full day.
                    // Example: 17.5 days, with two full days and one half day applied, leave 15.0.
                    if (appliedAbsence.getMode() == WorkingTimeMode.HALF_DAY)
                    {
                        days = days - 0.5;
                    }
                    else
                    {
                        days = days - 1;
                    }
                }
            }

        }

        return days;
    }


    /**
        Returns periods of absences of the specified type.
        Caution: Uses a ComputationCache!

        @return List of TimePeriod objects
    */
    public List<TimePeriod> findAbsencePeriods( WorkingTimeType type,
        ComputationCache computationCache )
    {
        // Loads every absence of this type through findAbsences, called with null bounds. The
        // cache is only passed on to IncludeWorkingTimes.
        DateList<WorkingTime> absences = findAbsences( null, null, type );
        // DateUtils.findPeriods groups the absence dates into TimePeriod objects.
        // IncludeWorkingTimes, built from this employee, the same absences and the cache, decides
        // which dates may join a period.
        List<TimePeriod> periods = DateUtils.findPeriods(
            absences, new IncludeWorkingTimes( this, absences,
            computationCache ) );
        return periods;
    }

}
