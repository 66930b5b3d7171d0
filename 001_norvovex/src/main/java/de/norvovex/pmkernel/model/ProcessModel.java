package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.GanttRelevantEntities;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.data.ProcessData;
import de.norvovex.pmkernel.info.ProgressImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * Abstract base for a process whose times, trackings and plannings are all derived from its jobs,
 * as returned by getJobs(), and whose scheduling depends on its incoming and outgoing timings.
 */
public abstract class ProcessModel extends ProcessData implements Container {

    public void notifyAdd( EntityList list, int index, Entity entityToBeAdded ) {
    }    


    public void notifyRemove( EntityList list, int index, Entity entityToBeRemoved ) {
    }

    
    /** The estimated time of all jobs */
    public double getEstimatedTime() {
        // With no jobs the sum stays 0.
        double estimatedTime = 0;

        for ( int i = 0; i < getJobs().size(); i++ ) {
            estimatedTime += ( (Job) getJobs().get( i ) ).getEstimatedTime();
        }

        return estimatedTime;
    }

    /** The sum of the actual times of all jobs */
    public double getActualTime() {
        double actualTime = 0;

        for ( int i = 0; i < getJobs().size(); i++ ) {
            actualTime += ( (Job) getJobs().get( i ) ).getActualTime();
        }

        return actualTime;
    }



    /**
     *  @throws CircleException in case projects contain circles.
     */
    public int getGanttDepth( Map cache, GanttRelevantEntities relevantEntities ) throws CircleException {
        GanttModel gantt = new GanttModel();
        return gantt.getDepth( this, cache, relevantEntities );
    }



    public DocumentValidity checkValid() {
        return null;
    }



    /**
     *  Calculates when this process could possibly start and when this
     *  process could possibly finish, not earlier than the given date.<br>
     *  If this process is already closed, its first tracking and its closing date
     *  are taken. If this process has a fixed planning, the planning period is taken.<br>
     *  Otherwise the incoming timings are regarded: the start is not earlier than
     *  the predecessors relevant for the start, the end not earlier than the
     *  predecessors relevant for the end, and the end is never before the start.
     *  Results are stored in the given cache.
     */
    public TimePeriod findEarliest( Date date, Map cache, boolean ignoreEmployeeRestrictions, boolean ignoreBuffers ) {
        Date start = date;
        Date end = date;
        // A cached result short-circuits everything below, so one map passed down the recursion
        // computes each predecessor only once, however many paths reach it.
        TimePeriod tp = (TimePeriod) cache.get( this );

        if ( tp != null ) {
            return tp;
        }

        // A closed process ignores its predecessors and uses its real dates.
        if ( getIsClosed() ) {
            Date s = findFirstTracking();
            Date e = getClosed();

            // This makes a zero-length period at the closing date.
            if ( s == null ) {   // nothing tracked: use the closing date
                s = e;
            }

            tp = new TimePeriod( new DateTime( s ), new DateTime( e ) );
            cache.put( this, tp );
            return tp;
        }

        // A fixed process also ignores its predecessors and keeps its planned period.
        if ( getFixed() ) {
            tp = new TimePeriod( new DateTime( getBeginDatePlanning() ), new DateTime( getEndDatePlanning() ) );
            cache.put( this, tp );
            return tp;
        }

        // Without incoming timings, start and end both stay at the given date.
        EntityList incomingTimings = getIncomingTimings();

        for ( int i = 0; i < incomingTimings.size(); i++ ) {
            ProjectTiming link = (ProjectTiming) incomingTimings.get( i );
            Entity pre = link.getSource();
            String projectOrder = link.getProjectOrder();
            Date d = null;

            if ( pre.getEntityType() == EntityType.MILESTONE ) {
                d = ( (Milestone) pre ).findEarliest( date, cache, ignoreEmployeeRestrictions, ignoreBuffers );
            } else if ( pre.getEntityType() == EntityType.PROCESS ) {
                de.norvovex.pmkernel.Process p = (de.norvovex.pmkernel.Process) pre;
                TimePeriod t = p.findEarliest( date, cache, ignoreEmployeeRestrictions, ignoreBuffers );

                // Start-based orders depend on the predecessor's start, end-based orders on its
                // end.
                if ( projectOrder.equals( "StartStart" ) || projectOrder.equals( "StartEnd" ) ) {
                    d = t.getStart().getTime();
                } else {
                    d = t.getEnd().getTime();
                }
            }

            // The minimum buffer is added to milestone and process dates alike.
            if ( ! ignoreBuffers ) {
                d = link.applyMinBufferTime( d, true );
            }

            // StartStart and EndStart push the start; StartEnd and EndEnd push the end.
            if ( projectOrder.equals( "StartStart" ) || projectOrder.equals( "EndStart" ) ) {
                start = DateUtils.getMax( start, d );
            } else {
                end = DateUtils.getMax( end, d );
            }
        }

        // An end pushed only by start constraints is raised to the start, so the period never runs
        // backwards.
        end = DateUtils.getMax( start, end );
        tp = new TimePeriod( start, end );
        cache.put( this, tp );
        return tp;
    }


    /**
     *  Returns all registered TimeTrackings for all jobs.
     *  @return a list of all {@link TimeTracking TimeTrackings}
     */
    public EntityList findTimeTrackings() {
        EntityList result = new EntityListImpl( this );

        for ( int i = 0; i < getJobs().size(); i++ ) {
            result.addAll( ( (Job) getJobs().get( i ) ).findTimeTrackings() );
        }

        return result;
    }



    /**
     *  Returns the registered TimeTrackings for all jobs within the given time span.
     *  @return a list of all {@link TimeTracking TimeTrackings} of the jobs in the time span
     */
    public EntityList findTimeTrackings( Date start, Date end ) {
        EntityList result = new EntityListImpl( this );

        for ( int i = 0; i < getJobs().size(); i++ ) {
            result.addAll( ( (Job) getJobs().get( i ) ).findTimeTrackings( start, end ) );
        }

        return result;
    }



    /**
     * Returns the earliest time tracking of all jobs
     * @return first Date a tracking entry has been made or null if there is nothing tracked so far
     */
    public Date findFirstTracking() {
        Date result = null;

        for ( int i = 0; i < getJobs().size(); i++ ) {
            Date tmp = ( (Job) getJobs().get( i ) ).findFirstTracking();

            // A job without tracking never replaces a date already found; the earliest non-null
            // date wins.
            if ( result == null || result != null && tmp != null && tmp.before( result ) ) {
                result = tmp;
            }
        }

        return result;
    }



    /**
     * Returns the latest time tracking of all jobs
     * @return last Date a tracking entry has been made or null if there is nothing tracked so far
     */
    public Date findLastTracking() {
        Date result = null;

        for ( int i = 0; i < getJobs().size(); i++ ) {
            Date tmp = ( (Job) getJobs().get( i ) ).findLastTracking();

            // Same rule as findFirstTracking, keeping the latest non-null date.
            if ( result == null || result != null && tmp != null && tmp.after( result ) ) {
                result = tmp;
            }
        }

        return result;
    }


    public double getPlannedTime() {
        double result = 0;
        EntityList children = getJobs();

        for ( int i = 0; i < children.size(); i++ ) {
            Job p = (Job) children.get( i );
            result += p.getPlannedTime();
        }

        return result;
    }


    /**
     *  Sets planned time to this process. The time is divided evenly among all jobs.
     */
    public void setPlannedTime( double plannedTime ) {
        EntityList children = getJobs();
        // Example: 10 hours over 4 jobs gives 2.5 each. With no jobs the loop does nothing.
        double timeEach = plannedTime / children.size();

        for ( int i = 0; i < children.size(); i++ ) {
            Job p = (Job) children.get( i );
            p.setPlannedTime( timeEach );
        }
    }



    /**
     *  Gets the planned time within the given time span.
     *  @return the summed planned times of all jobs
     */
    public double getPlannedTime( Date start, Date end, ComputationCache computationCache ) {
        double result = 0;
        EntityList children = getJobs();

        for ( int i = 0; i < children.size(); i++ ) {
            Job p = (Job) children.get( i );
            result += p.getPlannedTime( start, end, computationCache );
        }

        return result;
    }


    /**
     *  Sets planned time within the given time span to this process. The time
     *  is divided evenly among all jobs.
     */
    public void setPlannedTime( Date start, Date end, double plannedTime, ComputationCache computationCache ) {
        EntityList children = getJobs();
        // Each job gets the same share within the span, as in setPlannedTime(double).
        double timeEach = plannedTime / children.size();

        for ( int i = 0; i < children.size(); i++ ) {
            Job p = (Job) children.get( i );
            p.setPlannedTime( start, end, timeEach, computationCache );
        }
    }


    /**
     *  Returns the breaks, that is, the time periods not covered by any planning
     *  of the jobs, each planning widened by one day on either side.
     *  Without plannings the planning period of this process is used; it is
     *  returned as it is if there is no estimated time.
     */
    public TimePeriods getBreaks() {
        TimePeriods result = new TimePeriods();
        EntityList children = getJobs();

        for ( int j = 0; j < children.size(); j++ ) {
            Job p = (Job) children.get( j );
            // Each planning is widened by one day on either side before inversion, so a gap of
            // only a day between plannings yields no break. Example: a planning from the 3rd to
            // the 5th counts as the 2nd to the 6th.
            SortedSet plannings = p.getProjectPlannings().getPlannings();
            Iterator i = plannings.iterator();

            while ( i.hasNext() ) {
                ProjectPlanning pp = (ProjectPlanning) i.next();
                DateTime start = new DateTime( pp.getStart() );
                start.add( Calendar.DATE, -1 );
                DateTime end = new DateTime( pp.getEnd() );
                end.add( Calendar.DATE, +1 );
                result.add( start, end );
            }
        }

        // With no job plannings the process planning period stands in for them.
        if ( result.size() == 0 ) {
            result.add( getBeginDatePlanning(), getEndDatePlanning() );

            // With no estimated time that period itself is returned, not inverted.
            if ( getEstimatedTime() == 0.0 ) {
                return result;
            }
        }

        return result.invert();
    }



    /** {@inheritDoc} */
    public int findNumberOfWaitingMilestones( Map cache ) {
        // The cache is keyed by this process, so each process is computed once per map.
        Integer result = ( Integer ) cache.get( this );

        if ( result == null ) {
            int subResult = 0;
            EntityList outgoingTimings = getOutgoingTimings();

            // The result is the maximum over all successors; without outgoing timings it is 0.
            for ( int i = 0; i < outgoingTimings.size(); i++ ) {
                ProjectTiming p = (ProjectTiming) outgoingTimings.get( i );
                Linkable l = (Linkable) p.getTarget();
                subResult = Math.max( subResult, l.findNumberOfWaitingMilestones( cache ) );
            }

            result = new Integer( subResult );
            cache.put( this, result );
        }

        return result.intValue();
    }


    /**
     *  Allowed to start? This is the case when for all timing entries of the type
     *  <code>StartStart</code> or <code>EndStart</code> that point to this process
     *  a source milestone is reached, and a source process is closed
     *  if the timing entry is of the type <code>EndStart</code>,
     *  or has got one logging at least otherwise.
     */
    public boolean findStartAllowed()
        throws CircleException {
        return findAllowedImpl( true );
    }



    /**
     *  Allowed to complete? This is the case when starting is allowed and for all
     *  timing entries of the type <code>StartEnd</code> or <code>EndEnd</code> that
     *  point to this process a source milestone is reached, and a source process
     *  is closed if the timing entry is of the type <code>EndEnd</code>,
     *  or has got one logging at least otherwise.
     */
    public boolean findEndAllowed()
        throws CircleException {
        // The start check runs first and short-circuits, so end constraints are only evaluated
        // once starting is allowed.
        return findStartAllowed() && findAllowedImpl( false );
    }



    /** Common code for {@link #findEndAllowed()} and {@link #findStartAllowed()}. */
    private boolean findAllowedImpl( boolean start )
        throws CircleException {
        // Without matching incoming timings every check passes and the result is true.
        EntityList incomingTimings = getIncomingTimings();

        for ( int i = 0; i < incomingTimings.size(); i++ ) {
            ProjectTiming link = (ProjectTiming) incomingTimings.get( i );
            String order = link.getProjectOrder();

            // && binds tighter than ||, so this reads as start orders when start is true, end
            // orders otherwise.
            if ( start && ( order.equals( "StartStart" ) || order.equals( "EndStart" ) ) || ! start && ( order.equals( "StartEnd" ) || order.equals( "EndEnd" ) ) ) {
                Linkable source = (Linkable) link.getSource();

                if ( source.getEntityType() == EntityType.MILESTONE ) {
                    Milestone pre = (Milestone) source;

                    if ( ! pre.findMilestoneReached() ) {
                        return false;
                    }
                } else if ( source.getEntityType() == EntityType.PROCESS ) {
                    de.norvovex.pmkernel.Process pre = (de.norvovex.pmkernel.Process) source;

                    // A Start order only needs the predecessor to have at least one tracking; an
                    // End order needs it closed.
                    if ( order.equals( "StartStart" ) || order.equals( "StartEnd" ) ) {
                        if ( pre.findFirstTracking() == null ) {
                            return false;
                        }
                    } else {
                        if ( ! pre.getIsClosed() ) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }



    /**
     *  Finds the last estimation. May be <code>null</code> in case of yet no estimation was done.
     *  @return the latest estimation of all jobs
     */
    public TimeTracking findLastEstimation( Date start, TimeTrackingCache cache ) {
        TimeTracking result = null;

        for ( int i = 0; i < getJobs().size(); i++ ) {
            Job p = (Job) getJobs().get( i );
            TimeTracking t = p.findLastEstimation( start, cache );

            // Jobs without an estimation are skipped; on equal dates the earlier job's estimation
            // stays.
            if ( ( t != null ) && ( ( result == null ) || ( t.getDate().after( result.getDate() ) ) ) ) {
                result = t;
            }
        }

        return result;
    }




    /**
     *  Finds the progress, weighting each job by its share of the estimated time.
     *  @param date the date to calculate the progress for
     */
    public Progress findProgress( Date date, TimeTrackingCache timeTrackingCache ) {
        Progress total = new ProgressImpl( null, null );
        // Example: estimates of 30 and 10 give weights 0.75 and 0.25.
        double totalEstimatedTime = getEstimatedTime();

        for ( int i = 0; i < getJobs().size(); i++ ) {
            Job p = (Job) getJobs().get( i );
            double weight = 0.0;

            // With no total estimated time every job is weighted 0, which also avoids dividing by
            // zero.
            if ( totalEstimatedTime > 0.0 ) {
                weight = p.getEstimatedTime() / totalEstimatedTime;
            }

            total.accumulate( p.findProgress( date, timeTrackingCache ), weight );
        }

        return total;
    }

}
