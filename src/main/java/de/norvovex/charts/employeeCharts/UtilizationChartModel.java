/*
 * Computes, for a date range, each employee's daily load per job as the job's planned time on that
 * day divided by the employee's planned working time, and sums those ratios per day on request.
 * addEmployee fills the shared employee-to-job-to-day map using the current start and end, so it
 * must run for an employee before getDisplayedJobs or getLoad is asked about them. getTimeEntries
 * is a separate static lookup that queries stored time entries for one employee and job.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.JobDocument;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UtilizationChartModel {

    /**
     * Employee to job to per-day load ratio; filled only by addEmployee, and adding the same
     * employee again replaces the earlier jobs.
     */
    private Map< Employee, Map< Job, DateList<Double> > > employees = new HashMap<>();
    private Date start;
    private Date end;

    public UtilizationChartModel( Date start, Date end ) {
        this.start = start;
        this.end = end;
    }

    public void addEmployee(Employee employee, Set<Job> allJobs, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache, boolean takeEmployeesWithoutJob ) {

        // Fetched once so that each job's daily time can be divided by the same day's planned
        // working time.
        DateList< Double > plannedWorkingTimes = employee.findPlannedWorkingTimes( start, end, computationCache );

        Map< Job, DateList<Double> > jobs = new HashMap<Job, DateList<Double>>();
        employees.put( employee, jobs );

        for ( Job job : allJobs ) {

            // Inclusive overlap test, so a job whose planning ends exactly on start, or begins
            // exactly on end, is still counted.
            if ( !job.getBeginDatePlanning().after( end ) && !job.getEndDatePlanning().before( start ) ) {
                DateList<Double> dayLoads = new DateList<>( start, end );
                // Clipping to the model range keeps the day loop inside both the job's planning
                // span and the chart.
                Date jobStart = DateUtils.getMax( start, job.getBeginDatePlanning() );
                Date jobEnd = DateUtils.getMin( end, job.getEndDatePlanning() );
                for ( Date date : DateUtils.dates( jobStart, jobEnd ) ) {

                    double time = job.getPlannedTime( new PersonDayTime( date, 0.0 ), new PersonDayTime( date, 1.0 ), computationCache, true );

                    Double plannedWorkingTime = plannedWorkingTimes.get( date );
                    // Days with no planned working time, or almost none, get no entry, which
                    // avoids dividing by zero; for example 4.0 planned job hours on an 8.0-hour
                    // day store 0.5.
                    if ( plannedWorkingTime != null && plannedWorkingTime > 0.0001 ) {
                        dayLoads.put( date, time / plannedWorkingTime );
                    }

                }
                // A job is kept only if at least one of its days produced a ratio.
                if ( dayLoads.size() > 0 ) {
                    jobs.put( job, dayLoads );
                }
            }
        }

        // Entered when no job kept any day; the cast requires the employee to be an
        // EmployeeDocument, or a ClassCastException is thrown.
        if ( takeEmployeesWithoutJob && ( allJobs.size() < 1 || jobs.size() < 1 ) ) {
            com.infodesire.v20.document.Document employeeDoc = ((EmployeeDocument) employee).getDocument();
            Application application = employeeDoc.getApplication();

            DateList<Double> dayLoads = new DateList<>( start, end );
            for ( Date date : DateUtils.dates( start, end ) ) {
                dayLoads.put( date, 0. );
            }

            // placeholder job so the employee still shows up with zero load
            Job dummyJob = new JobDocument( application.create("Job") );

            dummyJob.setId( "" );
            dummyJob.setNumber( "" );
            dummyJob.setProcessNumber( "" );
            dummyJob.setDescription( application.getCaption( "Chart", "No job found" ) );

            // The zero-filled placeholder gives the employee one displayed job covering every day
            // of the range.
            jobs.put( dummyJob, dayLoads );
        }

    }

    public Set< Job > getDisplayedJobs( Employee employee ) {
        // Throws NullPointerException for an employee never passed to addEmployee.
        return employees.get( employee ).keySet();
    }

    public Double getLoad( Employee employee, Job job, Date date ) {
        // Returns null for a day with no stored ratio, and throws if the job is not among the
        // displayed jobs.
        return employees.get( employee ).get( job ).get( date );
    }

    /**
     * Adds the ratios of all jobs on that day, skipping jobs without an entry; for example 0.5 and
     * 0.25 give 0.75, and no entries give 0.
     */
    public double getLoad( Employee employee, Date date ) {
        double result = 0;
        for ( DateList< Double> dayLoads : employees.get( employee ).values() ) {
            Double dayLoad = dayLoads.get( date );
            if ( dayLoad != null ) {
                result += dayLoad;
            }
        }
        return result;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Changing the range does not recompute loads already stored; only later addEmployee calls use
     * it.
     */
    public void setStart( Date start ) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd( Date end ) {
        this.end = end;
    }

    /**
     * Both date bounds are inclusive, and a null bound leaves that side open.
     */
    public static Map getTimeEntries( Employee employee, Job job, Date start, Date end ) {
        Map dateMap = new HashMap();
        Document empDoc = ((EmployeeDocument) employee).getDocument();
        Application application = empDoc.getApplication();
        CollectionDocument timeEntries = new CollectionDocumentImpl( application );
        Query query = Query.create( false, "TimeEntry" );
        query.add( Query.exp( "Users", "contains", new Value( empDoc.createDocumentLink() ) ) );
        Document jobDoc = ((JobDocument) job).getDocument();
        query.add( Query.exp( "Job", "=", new Value( jobDoc.createDocumentLink() ) ) );
        if ( start != null ) {
            query.add( Query.exp( "Date", ">=", new Value( new DateTime( start ) ) ) );
        }
        if ( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( new DateTime( end ) ) ) );
        }
        timeEntries = application.performQuery( query );
        // entries keyed by (date millis, job key)
        for ( int i = 0; i < timeEntries.getDocumentCount(); i++ ) {
            Document timeEntryDoc = timeEntries.getDocument( i );
            DocumentLink jobLink = timeEntryDoc.documentLinkValue( "Job" );
            // The key combines the entry's date in milliseconds with the job link's first key, so
            // a later entry with the same date and job overwrites an earlier one in the map.
            SimpleCompoundKey sck = new SimpleCompoundKey( timeEntryDoc.dateValue( "Date" ).getTime(), jobLink.getKey( 0 ) );
            dateMap.put( sck, timeEntryDoc );
        }

        return dateMap;
    }
}
