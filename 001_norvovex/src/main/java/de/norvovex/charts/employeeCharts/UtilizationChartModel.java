/*
 * Computes, for each added employee, a daily load per job over a fixed start-to-end window, and
 * answers the per-job and total load queries that UtilizationChart writes into its worksheets.
 * addEmployee must be called for an employee before any getter, because each getter looks the
 * employee up in the employees map and fails on a missing entry.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateUtils;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UtilizationChartModel {
    
    /**
     * Maps each Employee to a Map from Job to a DateList of that job's daily forecast factor.
     */
    private Map employees = new HashMap();
    private Date start;
    private Date end;
    
    
    
    public UtilizationChartModel( Date start, Date end ) {
        this.start = start;
        this.end = end;
    }
    
    /**
     * The absences go into the shared cache before any forecast factor is computed with it. The
     * jobs map is stored before the loop, so an employee with no qualifying job gets an empty map
     * rather than no entry.
     */
    public void addEmployee( Employee employee, Set allJobs, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache ) {
        DateList plannedWorkingTimes = employee.findPlannedWorkingTimes( start, end, computationCache );
        DateList absences = employee.findAbsences( start, end );
        computationCache.putAbsences( employee, absences );

        Map jobs = new HashMap();
        employees.put( employee, jobs );
        
        Iterator j = allJobs.iterator();
        while( j.hasNext() ) {
            Job job = (Job)j.next();
            // Keeps jobs whose planned span overlaps the window, with both ends inclusive.
            if( ! job.getBeginDatePlanning().after( end )
                    && ! job.getEndDatePlanning().before( start ) ) {
                double trackingForecast = job.findTrackingForecastFactor( start,
                    timeAccountingSystem, computationCache, true, TimeTrackingCache.NO_CACHE );
                // The factor is taken once at start and used as the load for every counted day;
                // only days without absence and with positive planned working time get it, so a
                // day with planned time 0 stays empty.
                if(  trackingForecast > 0.0 ) {
                    DateList dayLoads = new DateList( start, end );
                    Date jobStart = DateUtils.getMax( start, job.getBeginDatePlanning() );
                    Date jobEnd = DateUtils.getMin( end, job.getEndDatePlanning() );
                    Iterator d = DateUtils.iterator( jobStart, jobEnd, Calendar.DATE, 1 );
                    while( d.hasNext() ) {
                        Date date = (Date)d.next();
                        Double plannedWorkingTime = (Double)plannedWorkingTimes.get( date );
                        if( absences.get( date ) == null
                            && plannedWorkingTime != null
                            && plannedWorkingTime > 0.0 ) {
                            dayLoads.put( date, new Double( trackingForecast ) );
                        }
                    }
                    // Jobs without any loaded day are left out, so getDisplayedJobs lists only
                    // jobs that have at least one load.
                    if( dayLoads.size() > 0 ) {
                        jobs.put( job, dayLoads );
                    }
                }
            }
        }
    }

    public Set getDisplayedJobs( Employee employee ) {
        return ((Map)employees.get( employee )).keySet();
    }

    /**
     * Returns null for a day without load; a job not among getDisplayedJobs causes a
     * NullPointerException.
     */
    public Double getLoad( Employee employee, Job job, Date date ) {
        return (Double)((DateList)((Map)employees.get( employee )).get( job )).get( date );
    }
    
    /**
     * Sums the factors of all jobs on that date and skips days without load, so a day with no load
     * gives 0.0.
     */
    public double getLoad( Employee employee, Date date ) {
        double result = 0.0;
        Iterator i = ((Map)employees.get( employee )).values().iterator();
        while( i.hasNext() ) {
            DateList dayLoads = (DateList)i.next();
            Double dayLoad = (Double)dayLoads.get( date );
            if (dayLoad != null) {
                result += dayLoad.doubleValue();
            }
        }
        return result;
    }

    public Date getStart() {
        return this.start;
    }

    /**
     * Affects only later addEmployee calls; employees already added keep the loads of the old
     * window.
     */
    public void setStart( Date start ) {
        this.start = start;
    }

    public Date getEnd() {
        return this.end;
    }

    public void setEnd( Date end ) {
        this.end = end;
    }
}
