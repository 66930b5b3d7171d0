/*
 * Registers the earned-value pulldown collections and two in-memory datastores at construction,
 * then offers the calculations behind an earned-value chart. getTimes reads the jobs'
 * time-tracking records in date order. It keeps running spent and remaining hours per job, closes
 * each interval between consecutive timestamps as the records pass its end, then adds forecast
 * planned time to intervals that end today or later. createTimeStamps builds the interval
 * boundaries and their captions, and createJobGroups splits a project's jobs into sorted groups.
 * calculateProgresses and getStates give per-interval progress, from project completion and from
 * job working time or closing dates. Every interval except the last ends one day before the next
 * timestamp, and the last one includes its end date.
 */
package de.norvovex.modules.earnedValue;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Datastores;
import com.infodesire.v20.datastore.MemoryDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.TemplateDatastore;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class EarnedValueModule extends SimpleModule implements EarnedValueConstants {


    // --------------------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------------------

    public EarnedValueModule( Application application, DocumentBasedEarnedValueConfig config ) {
            // The base module setup runs first; the steps after it add a chart entry and two
            // datastores on every construction, while the three pulldown collections are created
            // only when missing.
            super( application, config );

            // create some collections required for pulldowns
            ServerCollectionManager collectionManager = Server.getServerCollectionManager();

            // store at least in which available chart page this might fit.
            Collection collection = collectionManager.getCollection( "AvailableCharts" );
            // AvailableCharts is fetched without a null check, unlike the collections below, so it
            // must already exist on the server when the module is built.
            collection.add( new Value( "EarnedValue" ), ( byte ) 1 );

            // Each pulldown collection is created and filled only when the server holds none under
            // that name, so an existing collection keeps its entries unchanged.
            collection = collectionManager.getCollection( "EarnedValue_Intervals" );
            // this is the first time the project manager is started, create some default collections
            if (collection == null) {

                // which splitting points
                collection = new Collection();
                collectionManager.setCollection( "EarnedValue_Intervals", collection );
                // These are the interval keys that createTimeStamps compares against; any other
                // string there falls through to weekly stepping.
                collection.add( new Value( "WEEKLY" ) );
                collection.add( new Value( "MONTHLY" ) );
                collection.add( new Value( "QUARTERLY" ) );
            }

            // how to calculate the progress
            collection = collectionManager.getCollection( "EarnedValue_ProgressCalculation" );
            if (collection == null) {
                collection = new Collection();
                collectionManager.setCollection( "EarnedValue_ProgressCalculation", collection );
                collection.add( new Value( "PROGRESS_FROM_PROJECT" ) );
                collection.add( new Value( "PROGRESS_FROM_JOB" ) );
                collection.add( new Value( "PROGRESS_FROM_PLAN" ) );
                collection.add( new Value( "PROGRESS_0_100" ) );

            }

            // how to group the jobs
            collection = collectionManager.getCollection( "EarnedValue_Grouping" );
            if (collection == null) {
                collection = new Collection();
                collectionManager.setCollection( "EarnedValue_Grouping", collection );
                // These keys match the branches in createJobGroups: GROUP_SUB_PROJECTS builds a
                // map keyed by project, and the other three group jobs by one of their fields.
                collection.add( new Value( "GROUP_SUB_PROJECTS" ) );
                collection.add( new Value( "GROUP_JOB_PHASE" ) );
                collection.add( new Value( "GROUP_JOB_OCCUPATION" ) );
                collection.add( new Value( "GROUP_JOB_EMPLOYEE" ) );

            }

            // create document templates
            Datastores datastores = application.getDatastores();
            // Both datastores must be added before the template one is looked up by name and
            // attached to the EarnedValue store just below.
            datastores.add( 
                new MemoryDatastore( "EarnedValue", application ) );
            datastores.add( 
                new MemoryDatastore( "EarnedValue Templates", application ) );
            application.getDatastore( "EarnedValue" ).setTemplateDatastore( 
                new TemplateDatastore( application.getDatastore( "EarnedValue Templates" ) ) );
    }
    
    
    // --------------------------------------------------------------------------
    //  Logic
    // --------------------------------------------------------------------------
    
    /**
     * Calculates the EVM progress for a certain number of jobs in a specific period of time.
     * 
     * @param jobs
     *      jobs from which the diagram is calculated
     * @param timestamps
     *      timestamps for changing the diagram
     */

    static public Status[] getTimes( List jobs, List timestamps, ComputationCache computationCache, TimeTrackingCache timeTrackingCache ) throws DatastoreException {
        // The first job supplies the Application, so the list must not be empty; two timestamps
        // form one interval, and the result has one Status per interval, i.e. timestamps.size() -
        // 1 entries.
        if( jobs.size() == 0 ) throw new IllegalArgumentException( "require at least one job" );
        if( timestamps.size() < 2 ) throw new IllegalArgumentException( "require at least two dates" );

        Application application = ( ( Document ) jobs.get( 0 ) ).getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );

        // today caps the tracking query and decides which intervals later get forecast time added.
        DateTime today = new DateTime();
        today.setMidnight( false );
        // group the jobs together
        Vector jobStringVector = new Vector();
        // All per-job tables are keyed by the job's Job string; remaining time starts at
        // EstimatedTime and spent time at zero, and both change as tracking records are consumed
        // in date order.
        Hashtable jobTable = new Hashtable();
        Hashtable remainingTimePerJob = new Hashtable();
        Hashtable currentTimePerJob = new Hashtable();
        // Maps an Employee link to its loaded document so each employee is fetched once; a failed
        // load leaves no entry, and later lookups then pass null as the employee to
        // getEstimatedWorkingTime.
        Hashtable employeeCache = new Hashtable();
        // Keys are JobDocument wrappers made in the loop below, not the Job strings used by the
        // other tables.
        Map trackingForecastsByJob = new HashMap(); // maps from Job to Double

        // use the legacy engine to find the tracking forecasts
        de.norvovex.pmkernel.TimeAccountingSystem timeAccountingSystem =
            new de.norvovex.project.LegacyTimeAccountingSystem();
        
        for( int i = 0 ; i < jobs.size() ; ++i ) {
            Document job = ( Document ) jobs.get( i );
            jobStringVector.addElement( job.stringValue( "Job" ) );
            jobTable.put( job.stringValue( "Job" ), job );
            remainingTimePerJob.put( job.stringValue( "Job" ), new Double( job.doubleValue( "EstimatedTime" ) ) );
            currentTimePerJob.put( job.stringValue( "Job" ), new Double( 0.0 ) );
            DocumentLink employeeLink = job.documentLinkValue( "Employee" );
            // Access control is switched off on the link before loading; a DatastoreException is
            // logged, an AccessException is ignored, and in both cases the loop goes on with the
            // next job.
            if( employeeCache.get( employeeLink ) == null ) {
                employeeLink.setAccessControl( false );
                try {
                    Document employee = application.getDocument( employeeLink );
                    employeeCache.put( employeeLink, employee );
                } catch( DatastoreException ex ) {
                    application.log( ex );
                } catch( AccessException ex ) {}
            }

            // The forecast factor is computed once per job against today and later scales planned
            // employee time in intervals that have not yet ended.
            Job j = new de.norvovex.pmkernel.document.JobDocument( job );
            trackingForecastsByJob.put( j, 
                new Double( j.findTrackingForecastFactor( 
                    today.getTime(), timeAccountingSystem, computationCache, false, timeTrackingCache ) ) );
            
        }
        DateTime begin = ( DateTime ) timestamps.get( 0 );
        DateTime end = ( DateTime ) timestamps.get( timestamps.size() - 1 );

        // search for tracked times up to the last date or today
        Query q = new Query();
        // Loads every TimeTracking record up to the earlier of end and today, with access control
        // off; records before the first timestamp are kept because they set the starting spent and
        // remaining times.
        q.setAccessControl( false );
        q.setType( "TimeTracking" );
        q.setSpecialProperty( "SQL_LoadAll", 
            new Value( true ) );


        if( end.getTime().before( today.getTime() ) ) {
            q.add( Query.exp( "Date", "<=", new Value( end ) ) );
        } else {
            q.add( Query.exp( "Date", "<=", new Value( today ) ) );
        }        
        // Date order is required because intervalIndex only moves forward; a record out of order
        // would land in a later interval than its date.
        Sorting s = new Sorting( application );
        s.sort( "Date", true );
        s.sort( "Job", true );
        q.setSorting( s );
        // search only for the jobs
        CollectionDocument timeTrackings = projectile.bulkLoad( q, 
            projectile.getQueryPackagesString( "Job", "=", jobStringVector ) );

        // create the table which divides a certain times into seperate timeStamp
        Hashtable currentTimeInInterval = new Hashtable();
        // create status array
        double lastOverallState = 0.0;
        // Index of the open interval; result[k] covers timestamps k up to k + 1.
        int intervalIndex = 0;
        Status[] result = new Status[ timestamps.size() - 1 ];
        // generate the possible chart points
        for( int i = 0 ; i < timeTrackings.getDocumentCount() ; i++ ) {
            Document timeTracking = timeTrackings.getDocument( i );

            // check which intervall is addressed
            DateTime date = timeTracking.dateValue( "Date" );
            boolean noAddingToInterval = false;
            // Records dated before the first timestamp only update the per-job totals and
            // lastOverallState; thanks to the sorting, no record after them can be earlier.
            if( intervalIndex == 0 && date.compare( ( DateTime ) timestamps.get( 0 ) ) < 0 ) {
                noAddingToInterval = true;
                
            } else {
                // Closes every interval whose end this record has passed, including empty ones.
                // For inner intervals a record on the next timestamp already belongs to the next
                // interval (>=), while the last interval also takes records on its end date (>).
                // With stamps on days 1, 8 and 15, a day-8 record closes interval 0 and joins
                // interval 1, and a day-15 record stays in interval 1.
                while( intervalIndex == timestamps.size() - 2 ?
                    date.compare( ( DateTime ) timestamps.get( intervalIndex + 1 ) ) > 0 :
                    date.compare( ( DateTime ) timestamps.get( intervalIndex + 1 ) ) >= 0 ) {

                    double totalTimeInInterval = 0;
                    Iterator c = currentTimeInInterval.values().iterator();
                    while( c.hasNext() ) totalTimeInInterval += ( ( Double ) c.next() ).doubleValue();

                    DateTime currentIntervallBegin = ( DateTime ) timestamps.get( intervalIndex );
                    DateTime currentIntervallEnd = new DateTime ( ( DateTime ) timestamps.get( intervalIndex + 1 ) );
                    // Inner intervals end the day before the next timestamp so the boundary day's
                    // planned time is not counted in two intervals.
                    if( intervalIndex != timestamps.size() - 2 ) currentIntervallEnd.add( Calendar.DAY_OF_MONTH, - 1 );

                    double totalEstimated = 0;
                    double currentTime = 0;
                    double estimatedTime = 0.0;
                    // The overall state is spent hours over spent plus remaining hours across all
                    // jobs, as a percentage; 30 spent and 70 remaining give 30 / 100 * 100 = 30.
                    for( int j = 0 ; j < jobStringVector.size() ; ++j ) {
                        totalEstimated += ( ( Double ) currentTimePerJob.get( jobStringVector.get( j ) ) ).doubleValue();
                        totalEstimated += ( ( Double ) remainingTimePerJob.get( jobStringVector.get( j ) ) ).doubleValue();
                        currentTime += ( ( Double ) currentTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();

                        Document job = ( Document ) jobTable.get( jobStringVector.elementAt( j ) );
                        // Adds each job's estimated working time for the inclusive interval dates,
                        // using the cached employee document.
                        estimatedTime += new de.norvovex.project.Job( job ).getEstimatedWorkingTime( 
                            currentIntervallBegin, currentIntervallEnd, false, false, 
                            null, ( Document ) employeeCache.get( job.documentLinkValue( "Employee" ) ) );
                    }
                    double state = 0.0;
                    if( totalEstimated > 0.0 ) state = currentTime / totalEstimated * 100.0;
                    // The interval's share of progress is the growth of the overall state since
                    // the previous close; the first close measures from the state before the first
                    // timestamp.
                    double intervalState = state - lastOverallState;
                    lastOverallState = state;
                    result[ intervalIndex ] = new Status( 
                            new Value( totalTimeInInterval ),
                            new Value( state ),
                            new Vector(),
                            new Value( estimatedTime ),
                            new Value( intervalState ) );
                    
                    intervalIndex++;
                    currentTimeInInterval = new Hashtable();
                }
            }

            // add the job
            String job = timeTracking.stringValue( "Job" );
            double time = timeTracking.doubleValue( "Time" );
            // A record counts as an estimation when its State is set; estimations replace the
            // job's remaining time, and other records only reduce it.
            boolean estimation = ! timeTracking.getValue( "State" ).isNull();

            // get the remaining time associated with this tracked time
            double remainingTime = 0.0;
            // Remaining time comes from TimeToCompletion when present; otherwise it is derived
            // from the reported percentage State or, with State not above zero, from the job's
            // EstimatedTime.
            if( timeTracking.hasValue( "TimeToCompletion" ) && ! timeTracking.getValue( "TimeToCompletion" ).isNull() ) {
                remainingTime = timeTracking.doubleValue( "TimeToCompletion" );
            } else {
                double currentState = timeTracking.doubleValue( "State" );
                if( currentState > 0.0 ) {
                    // The spent-time table is only updated further down, so this record's time is
                    // added here. With 10 hours earlier and 5 now at State 60, remaining is 15 /
                    // 60 * 100 - 15 = 10.
                    double currentTime = time;
                    currentTime += ( ( Double ) currentTimePerJob.get( job ) ).doubleValue();
                    remainingTime = currentTime / currentState * 100.0 - currentTime;
                } else {
                    remainingTime = ( ( Document ) jobTable.get( job ) ).doubleValue( "EstimatedTime" );
                }
            }
            // add this time to the overall time of the job
            currentTimePerJob.put( job, new Double( time + ( ( Double ) currentTimePerJob.get( job ) ).doubleValue() ) );
            // calculate the remaining time
            if( estimation ) {
                remainingTimePerJob.put( job, new Double( remainingTime ) );
            } else {
                // Without an estimate the tracked hours are taken off the remaining time, floored
                // at zero; 4 remaining minus 6 tracked gives 0, not -2.
                double newRemainingTime = ( ( Double ) remainingTimePerJob.get( job ) ).doubleValue();
                newRemainingTime -= time;
                if( newRemainingTime < 0.0 ) newRemainingTime = 0.0;
                remainingTimePerJob.put( job, new Double( newRemainingTime ) );
            }
            // Records inside the chart add to the open interval; earlier records instead refresh
            // lastOverallState, so the first intervalState excludes progress made before the chart
            // starts.
            if( ! noAddingToInterval ) {
                if( currentTimeInInterval.get( job ) != null ) {
                    currentTimeInInterval.put( job, new Double( time + ( ( Double ) currentTimeInInterval.get( job ) ).doubleValue() ) );
                } else {
                    currentTimeInInterval.put( job, new Double( time ) );
                }
            } else {
                // calculate the amount of state value from all jobs
                double totalEstimated = 0;
                double currentTime = 0;
                for( int j = 0 ; j < jobStringVector.size() ; ++j ) {
                    totalEstimated += ( ( Double ) currentTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();
                    totalEstimated += ( ( Double ) remainingTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();
                    currentTime += ( ( Double ) currentTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();
                }
                double state = 0.0;
                if( totalEstimated > 0.0 ) state = currentTime / totalEstimated * 100.0;
                lastOverallState = state;
            }
        }

        // fill in the remaining results
        while( intervalIndex < timestamps.size() - 1 ) {
            double totalTimeInInterval = 0;
            Iterator c = currentTimeInInterval.values().iterator();
            while( c.hasNext() ) totalTimeInInterval += ( ( Double ) c.next() ).doubleValue();

            DateTime currentIntervallBegin = ( DateTime ) timestamps.get( intervalIndex );
            DateTime currentIntervallEnd = new DateTime( ( DateTime ) timestamps.get( intervalIndex + 1 ) );
            if( intervalIndex != timestamps.size() - 2 ) currentIntervallEnd.add( Calendar.DAY_OF_MONTH, - 1 );

            double totalEstimated = 0;
            double currentTime = 0;
            double estimatedTime = 0.0;
            for( int j = 0 ; j < jobStringVector.size() ; ++j ) {
                totalEstimated += ( ( Double ) currentTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();
                totalEstimated += ( ( Double ) remainingTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();
                currentTime += ( ( Double ) currentTimePerJob.get( jobStringVector.elementAt( j ) ) ).doubleValue();

                Document job = ( Document ) jobTable.get( jobStringVector.elementAt( j ) );
                estimatedTime += new de.norvovex.project.Job( job ).getEstimatedWorkingTime( 
                    currentIntervallBegin, currentIntervallEnd, false, false,
                    null, ( Document ) employeeCache.get( job.documentLinkValue( "Employee" ) ) );
            }
            double state = 0.0;
            if( totalEstimated > 0.0 ) state = currentTime / totalEstimated * 100.0;
            double intervalState = state - lastOverallState;
            lastOverallState = state;
            result[ intervalIndex ] = new Status(
                    new Value( totalTimeInInterval ),
                    new Value( state ),
                    new Vector(),
                    new Value( estimatedTime ),
                    new Value( intervalState ) );

            intervalIndex++;
            currentTimeInInterval = new Hashtable();
        }

        // calculate planned available times for future
        for( int i = 0 ; i < timestamps.size() - 1 ; ++ i ) {
            DateTime intervalStart = ( DateTime ) timestamps.get( i );

            DateTime intervalEnd = new DateTime( ( DateTime ) timestamps.get( i + 1 ) );
            if( i != timestamps.size() - 2 ) intervalEnd.add( Calendar.DAY_OF_MONTH, - 1 );

            if( intervalEnd.compareTo( today ) >= 0 ) {

                // move beginning of this interval if it is before today
                intervalStart = new DateTime( DateUtils.getMax( intervalStart.getTime(), today.getTime() ) );

                Status status = result[ i ];
                double time = status.getTime().doubleValue();

                for( Iterator j = trackingForecastsByJob.keySet().iterator() ; j.hasNext() ; ) {
                    Job job = ( Job ) j.next();
                    Date jobEnd = job.getEndDatePlanning();
                    Date jobStart = job.getBeginDatePlanning();
                    // Skips jobs whose planned span ends before the interval start or begins after
                    // its end.
                    if( !( jobEnd.before( intervalStart.getTime() ) || jobStart.after( intervalEnd.getTime() ) ) ) {

                        // The overlap is the later start and the earlier end; an interval from the
                        // 1st to the 14th with today the 5th and a job planned from the 10th to
                        // the 20th gives the 10th to the 14th.
                        Date currentStart = DateUtils.getMax( intervalStart.getTime(), jobStart );
                        Date currentEnd = DateUtils.getMin( intervalEnd.getTime(), jobEnd );
                        double employeeTime = CollectionUtils.sumDouble(
                            job.getEmployee().findPlannedWorkingTimes( currentStart, currentEnd, computationCache ).values() );
                        double forecastFactor = ( ( Double ) trackingForecastsByJob.get( job ) ).doubleValue();

                        time += forecastFactor * employeeTime;
                    }
                }
                // The status keeps its tracked hours but its time is replaced by tracked plus
                // forecast hours.
                status.setTime( new Value( time ) );

            }
        }
               
        return result;

    }


    /**
     * Create a time stamps List between a start and an end date for the given intervals
     * and add a caption for each time stamp to the given captions list.
     * @param start
     *      add the start date here.
     * @param end
     *      add the end date here.
     * @param intervals
     *      define here in which intervalls the charts should be created
     * @param translator
     *      the translator for the week captions
     * @param captions
     *      list the captions are added to
     * @return
     *      the time stamps
     */
    public List createTimeStamps( DateTime start, DateTime end, String intervals, Translator translator, List captions ) {
        // add the first timestamp
        List result = new ArrayList();
        // creates a DateFormatter for calculation
        DateFormat dateFormat;
        // The format only shapes the captions; stepping below compares intervals separately, and
        // the monthly caption starts with a space.
        if( intervals.equals( "MONTHLY" ) ) {
            dateFormat = new SimpleDateFormat( " MM/yy" );
        } else if( intervals.equals( "QUARTERLY" ) ) {
            dateFormat = new DateFormat() {
                private Calendar calendar;

                { calendar = Calendar.getInstance(); }

                public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition ) {
                    calendar.setTime( date );
                    // Calendar months are zero-based, so month 4 gives 1 + 4 / 3 = 2, captioned as
                    // Q 02 followed by a slash and the four-digit year.
                    int quarter = 1 + calendar.get( Calendar.MONTH ) / 3;
                    toAppendTo.append( "Q 0" + quarter + "/" + calendar.get( Calendar.YEAR ) );
                    return toAppendTo;
                }

                public Date parse( String text, ParsePosition pos ) {
                    return null;
                }
            };
        } else {
            // Weekly captions start with the translated CW caption and a space, followed by week
            // number and two-digit year.
            final String cwCaption = translator.getCaption( "System", "CW" ) + " ";
            dateFormat = new DateFormat() {
                private Calendar calendar;

                { calendar = Calendar.getInstance(); }

                public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition ) {
                    calendar.setTime( date );
                    int week = calendar.get( Calendar.WEEK_OF_YEAR );
                    int month = calendar.get( Calendar.MONTH );
                    int year = calendar.get( Calendar.YEAR );


                    // Late-December days that Calendar already counts as week 1 are labelled with
                    // the following year, so they match the week's other days.
                    if( ( week == 1 ) && ( month == 11 ) ) {
                        year++;
                    }

                    String yearString = "" + year;
                    // Keeps only the last two digits of the year for the caption.
                    yearString = yearString.substring( yearString.length() - 2 );
                    toAppendTo.append( cwCaption + week + "/" + yearString );
                    return toAppendTo;
                }

                public Date parse( String text, ParsePosition pos ) {
                    return null;
                }
            };
        }
        // repeat as long end is reached
        DateTime i = new DateTime( start );
        // Runs while i is before end, and at least once even when start is not before end; with
        // end appended afterwards, the list always holds at least two stamps, as getTimes and
        // getStates require.
        while( i.compareTo( end ) < 0 || result.isEmpty() ) {
            // add the date as time stamp
            result.add( new DateTime( i ) );
            captions.add( dateFormat.format( i.getTime() ) );
            // create new stamp
            if( intervals.equals( "MONTHLY" ) ) {
                // increase month, avoid becaking at 28. febuary

                i.add( Calendar.MONTH, 1 );
                // After the first step the stamps fall on the 1st of each month; a start on the
                // 15th gives the 15th, then the 1st of each following month, with end added last.
                i.set( Calendar.DAY_OF_MONTH, 1 );




            } else if( intervals.equals( "QUARTERLY" ) ) {
                // increase months, avoid becaking at 28. febuary

                i.add( Calendar.MONTH, 3 );
                // Snaps to the first month of its calendar quarter (zero-based 0, 3, 6 or 9), so
                // stamps after the first are quarter starts; starting in month 1, adding 3 gives
                // month 4, which snaps to month 3.
                i.set( Calendar.DAY_OF_MONTH, 1 );
                while( true ) {
                    int month = i.get( Calendar.MONTH );
                    if( month == 1 || month == 2 ) {
                        i.set( Calendar.MONTH, 0 );
                        break;
                    } else if( month == 4 || month == 5 ) {
                        i.set( Calendar.MONTH, 3 );
                        break;
                    } else if( month == 7 || month == 8 ) {
                        i.set( Calendar.MONTH, 6 );
                        break;
                    } else if( month == 10 || month == 11 ) {
                        i.set( Calendar.MONTH, 9 );
                        break;
                    } else break;
                }





            } else {
                // increase week, avoid becaking at new year
                i.add( Calendar.WEEK_OF_YEAR, 1 );

                // Weekly stamps after the first are moved to the Monday of the week reached.
                i.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );




            }
        }
        // end is always appended with its caption, so when the last step passed end the final
        // interval is shorter than the others.
        result.add( new DateTime( end ) );
        captions.add( dateFormat.format( end.getTime() ) );
        // return result
        return result;
    }


    /**
     * Create groups from the jobs of the project.
     * @param project
     *      the project.
     * @param grouping
     *      the grouping type.
     * @param includeParentProject
     *      decide if also jobs on the parent project are counted
     */
    public SortedMap createJobGroups( Project project, String grouping, boolean includeParentProject ) {
        // Sub-project groups are keyed by project and ordered by display name; two projects with
        // the same display name share one key, and the later put replaces the earlier job list.
        TreeMap result = null;
        if( grouping.equals( "GROUP_SUB_PROJECTS" ) ) {
            // grouping on sub projects
            result = new TreeMap( new Comparator() {
                    public boolean equals( Object obj ) { return false; }

                    public int compare( Object o1, Object o2 ) {
                        String s1 = ( ( Project ) o1 ).getDocument().getDisplayName( false );
                        String s2 = ( ( Project ) o2 ).getDocument().getDisplayName( false );
                        return s1.compareTo( s2 );
                    }
            });
            // put the parents jobs on the treemap
            if( includeParentProject ) {
                // The parent's own jobs are keyed by the parent project itself and only added when
                // includeParentProject is set.
                List jobs = project.getJobs( false, false ).toList();
                result.put( project, jobs );
            }
            // put the childs jobs on the treemap
            CollectionDocument subProjects = project.getSubprojects( false, false );
            for( int i = 0 ; i < subProjects.getDocumentCount() ; ++i ) {
                Project subProject = new Project( subProjects.getDocument( i ) );
                List jobs = subProject.getJobs( true, false ).toList();
                result.put( subProject, jobs );
            }




        } else {
            // grouping on job attributes
            result = new TreeMap();
            List jobs = new ArrayList();
            // put the parents jobs on the list
            if( includeParentProject ) {
                jobs.addAll( project.getJobs( false, false ).toList() );
            }






            // put the childs jobs on the list
            CollectionDocument subProjects = project.getSubprojects( false, false, false );
            for( int i = 0 ; i < subProjects.getDocumentCount() ; ++i ) {
                Project subProject = new Project( subProjects.getDocument( i ) );
                jobs.addAll( subProject.getJobs( true, false ).toList() );
            }
            // stack the diagram
            for( int i = 0 ; i < jobs.size() ; ++i ) {
                Document job = ( Document ) jobs.get( i );
                String category = null;
                if( grouping.equals( "GROUP_JOB_PHASE" ) ) {
                    if( job.hasValue( "Phase" ) ) {
                        category = job.getLocalizedValue( "Phase" );
                    } else {
                        category = "";
                    }
                } else if( grouping.equals( "GROUP_JOB_OCCUPATION" ) ) {
                    category = job.getLocalizedValue( "Occupation" );
                } else if( grouping.equals( "GROUP_JOB_EMPLOYEE" ) ) {
                    category = job.getLocalizedValue( "Employee" );
                } else {
                    // An unknown grouping throws only when at least one job is found; with no jobs
                    // an empty map is returned.
                    throw new RuntimeException( "Grouping type '" + grouping + "' is not implemented." );
                }
                // Each category list is created on first use, and jobs keep their loading order
                // inside it.
                List jobCategory = ( List ) result.get( category );
                if( jobCategory == null ) {
                    jobCategory = new ArrayList();
                    result.put( category, jobCategory );
                }
                jobCategory.add( job );
            }
        }
        return result;
    }
    
    
    /**
     * Calculates the progresses for a specific project. For each interval between the
     * time stamps the progress is the difference of the project completion at the end
     * of the interval and at the end of the previous one. The results will be put into
     * an one-dimensional double array.
     * 
     * @return
     *    one-dimensional double-array with the progress information
     * @param project
     *    the project
     * @param timeStamps
     *    the time stamps that are used for SeperateDiagramEntryCalculation
     */
    public double[] calculateProgresses( Project project, List timeStamps ) {
        // array in which the progresses are calculated for the different entries
        double[] progresses = new double[ timeStamps.size() - 1 ];
        // generate the progresses for the time intervals
        DateTime d0 = new DateTime( ( DateTime ) timeStamps.get( 0 ) );
        // The baseline is the completion on the day before the first timestamp, so the first
        // interval includes any change on its own first day.
        d0.add( Calendar.DAY_OF_MONTH, - 1 );
        double lastProgress = project.getCompletion( d0 );
        for( int i = 0 ; i < timeStamps.size() - 1 ; ++i ) {
            DateTime d2 = new DateTime( ( DateTime ) timeStamps.get( i + 1 ) );
            // Inner intervals end the day before the next timestamp, and the last ends on the
            // final stamp; a completion of 20 followed by 35 gives a progress of 15.
            if (i < timeStamps.size() - 2 ) d2.add( Calendar.DAY_OF_MONTH, - 1 );
            double progress = project.getCompletion( d2 );
            progresses[ i ] = progress - lastProgress;
            lastProgress = progress;
        }
        return progresses;
    }
    
    
    /**
     * Returns per-interval progress in percent for a list of jobs, weighted by each job's
     * estimated time; the same guards as getTimes apply, and the result holds one value per
     * interval.
     */
    static public double[] getStates( 
        List jobs, List timestamps ) throws DatastoreException {

        if( jobs.size() == 0 ) throw new IllegalArgumentException( "require at least one job" );
        if( timestamps.size() < 2 ) throw new IllegalArgumentException( "require at least two dates" );
        // create status array
        double[] progresses = new double[ timestamps.size() - 1 ];
        
        // required to have direct references to Projectile
        Application application = ( ( Document ) jobs.get( 0 ) ).getApplication();
        Projectile projectile = ( Projectile ) application.getData( "Projectile" );
        
        // calculate the amount of state value from all jobs
        double overallEstimatedTime = 0;
        for( int i = 0 ; i < jobs.size() ; ++i ) {
            Document job = ( Document ) jobs.get( i );
            overallEstimatedTime += job.doubleValue( "EstimatedTime" );                
        }
        
        for( int tsi = 0; tsi < timestamps.size() - 1 ; ++ tsi ) {
            DateTime currentIntervallBegin = ( DateTime ) timestamps.get( tsi );
            DateTime currentIntervallEnd = new DateTime( ( DateTime ) timestamps.get( tsi + 1 ) );
            if( tsi < timestamps.size() - 2 ) currentIntervallEnd.add( Calendar.DAY_OF_MONTH, - 1 );

            double overallState = 0.0;
            double state = 0.0;
            for( int i = 0 ; i < jobs.size() ; ++i ) {
                Document job = ( Document ) jobs.get( i );
                state = 0.0;
                // Without a ProgressCalculation value, mode 1 applies: the job's working time in
                // the interval over its estimate; any other mode counts 100 when the job's Closed
                // date lies within the interval, both ends included.
                int progressCalculation = 1;
                if( job.hasValue( "ProgressCalculation" ) ) {
                    progressCalculation = job.intValue( "ProgressCalculation" );
                }

                if( progressCalculation == 1 ) {
                    de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( job );
                    double estimatedTime = job.doubleValue( "EstimatedTime" );
                    double currentTime = jobUtil.getWorkingTime( 
                        currentIntervallBegin, true, currentIntervallEnd, false, null, false );
                    if( estimatedTime > 0.0 ) state += currentTime / estimatedTime * 100.0;
                } else if( currentIntervallBegin != null && currentIntervallEnd != null && ! job.getValue( "Closed" ).isNull() ) {
                    DateTime closed = job.dateValue( "Closed" );
                    if( currentIntervallBegin.compare( closed ) <= 0 && closed.compare( currentIntervallEnd ) <= 0 ) {
                        state += 100.0;
                    }
                }

                // overall state over all jobs is weigthed based on their estimated effort
                double jobEstimatedTime = job.doubleValue( "EstimatedTime" );
                double weighting = 0.0;
                if( jobEstimatedTime > 0.0 ) {
                    // The weight is the job's share of the total estimate times the job count,
                    // which the division at the end cancels again. Jobs of 10 and 30 hours, each
                    // at 50, give 50 * 0.25 * 2 + 50 * 0.75 * 2 = 100, then 100 / 2 = 50. Jobs
                    // without a positive estimate add nothing.
                    weighting = jobEstimatedTime / overallEstimatedTime * jobs.size();
                }
                state *= weighting;
                overallState += state;
            }
            
            // Divides by the job count to undo the factor in the weights, leaving an
            // estimate-weighted average.
            progresses[ tsi ] = overallState / jobs.size();
        
        }
        return progresses;
    }




}
