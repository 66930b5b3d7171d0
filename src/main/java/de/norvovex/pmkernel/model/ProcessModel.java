package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRange;
import com.infodesire.v20.util.range.SimpleRanges;
import com.infodesire.v20.util.time.PersonDayTime;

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
import de.norvovex.projectPlanning.util.ProjectPlanningUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

public abstract class ProcessModel extends ProcessData implements Container {

  public void notifyAdd( EntityList list, int n, Entity entity ) {
  }

  public void notifyRemove( EntityList list, int n, Entity entity ) {
  }



  /**
   * Summiert die in Unterprozessen veranschlagte Zeit.
   */
  public double getEstimatedTime() {
    // Returns 0 when there are no jobs; the same holds for the other sums.
    double estimatedTime = 0;
    for( int i = 0; i < getJobs().size(); i++ ) {
      estimatedTime += getJobs().getEntity( i ).getEstimatedTime();
    }
    return estimatedTime;
  }



  /**
   * Summiert die erwarteten Bearbeitungszeiten der Unterprozesse.
   */
  public double getTargetTime() {
    double estimatedTime = 0;
    for( int i = 0; i < getJobs().size(); i++ ) {
      estimatedTime += getJobs().getEntity( i ).getTargetTime();
    }
    return estimatedTime;
  }



  /**
   * Summiert die in Unterprozessen tats?chlich aufgewendete Bearbeitungszeit.
   */
  public double getActualTime() {
    double actualTime = 0;
    for( int i = 0; i < getJobs().size(); i++ ) {
      actualTime += getJobs().getEntity( i ).getActualTime();
    }
    return actualTime;
  }


  /**
   * Berechnet die Tiefe des Abhängigkeitsgraphen, an dem dieser Prozess h?ngt.
   */
  public int getGanttDepth( Map cache, GanttRelevantEntities relevantEntities )
    throws CircleException {

    GanttModel gantt = new GanttModel();
    return gantt.getDepth( this, cache, relevantEntities );
  }

  public com.infodesire.v20.document.DocumentValidity checkValid() {
    return null;
  }

  /**
   * Finds the earliest planning date for this process given the specified earliest start date.
   *
   * @param earliestStart the earliest start
   * @param ignoreBuffers wether buffers are to be ignored or not
   *
   * @returns the earliest planning
   */
  public TimePeriod findEarliest( Date earliestStart, Map<Entity,TimePeriod> cache,
    boolean ignoreEmployeeRestrictions, boolean ignoreBuffers ) {

    Date earliestStartDate = earliestStart;
    Date earliestEndDate = earliestStart;

    // The cache is keyed only by entity, so a hit is returned whatever earliestStart and flags
    // this call got. Use one cache per combination of arguments.
    TimePeriod result = cache.get( this );
    if( result != null ) {
      return result;
    }

    // if there is a final tracking, prefer it over any planning
    // or fix
    if( getIsClosed() ) {

      // use earliest tracking
      Date start = findFirstTracking();
      Date end = getClosed();
      if( start == null )
        start = end;

      result = new TimePeriod(
          new DateTime( start ),
          new DateTime( end )
          );

      cache.put( this, result );
      return result;
    }

    // ... else prefer process's fix
    else if( getFixed() ) {

      result = new TimePeriod(
          new DateTime( getBeginDatePlanning() ),
          new DateTime( getEndDatePlanning() )
          );
      cache.put( this, result );
      return result;
    }

    // ... else find all incoming timings ...
    EntityList incomingTimings = getIncomingTimings();
    for( int i = 0; i < incomingTimings.size(); i++ ) {

      ProjectTiming incomingTiming = (ProjectTiming) incomingTimings.getEntity( i );
      Entity source = incomingTiming.getSource();
      String timing = incomingTiming.getProjectOrder();

      Date date = null;
      if( source.getEntityType() == EntityType.MILESTONE ) {
        // predecessor is milestone. Find its date and use this as basis
        Milestone sourceMilestone = (Milestone) source;
        date = sourceMilestone.findEarliest(
          earliestStart, cache, ignoreEmployeeRestrictions, ignoreBuffers );
      }
      else if( source.getEntityType() == EntityType.PROCESS ) {
        // predecessor is process. Find its start or end date and use this as basis
        de.norvovex.pmkernel.Process sourceProcess = (de.norvovex.pmkernel.Process) source;
        TimePeriod period = sourceProcess.findEarliest(
            earliestStart, cache, ignoreEmployeeRestrictions, ignoreBuffers );

        // StartStart and StartEnd depend on the predecessor's start; EndStart and EndEnd depend on
        // its end.
        if( timing.equals( "StartStart" ) || timing.equals( "StartEnd" ) ) {
          date = period.getStart().getTime();
        }
        else {
          date = period.getEnd().getTime();
        }
      }

      if( !ignoreBuffers ) {
        date = incomingTiming.applyMinBufferTime( date, true );
      }

      // The first word of the order names the predecessor's side, the second word names ours.
      // StartStart and EndStart constrain our start; the others constrain our end.
      if( timing.equals( "StartStart" ) || timing.equals( "EndStart" ) ) {

        // start date planning
        earliestStartDate = DateUtils.getMax( earliestStartDate, date );
      }
      else {
        // end date planning
        earliestEndDate = DateUtils.getMax( earliestEndDate, date );
      }
    }
    // The end may not precede the start. If an EndStart predecessor pushes the start to day 5 but
    // end constraints only reach day 3, the end also becomes day 5.
    earliestEndDate = DateUtils.getMax( earliestStartDate, earliestEndDate );

    result = new TimePeriod( earliestStartDate, earliestEndDate );
    cache.put( this, result );
    return result;
  }

  public EntityList<TimeTracking> findTimeTrackings() {
    EntityList<TimeTracking> result = new EntityListImpl<TimeTracking>();
    for( int i = 0; i < getJobs().size(); i++ ) {
      // The jobs' trackings are concatenated in job order.
      result.addAll( getJobs().getEntity( i ).findTimeTrackings() );
    }

    return result;
  }


  public EntityList<TimeTracking> findTimeTrackings( Date start, Date end ) {
    EntityList<TimeTracking> result = new EntityListImpl<TimeTracking>();
    for( Job job : getJobs() ) {
      result.addAll( job.findTimeTrackings( start, end ) );
    }

    return result;
  }


  /**
   * Finds the time of the first tracking of a subprocess or null.
   */
  public Date findFirstTracking() {

    Date result = null;
    for( int i = 0; i < getJobs().size(); i++ ) {

      Date d = getJobs().getEntity( i ).findFirstTracking();
      // Jobs without trackings (null) never replace a found date. The result is null only if no
      // job has a tracking.
      if( result == null
         || ( result != null && d != null && d.before( result ) ) ) {

        result = d;
      }
    }
    return result;
  }



  /**
   * Finds the time of the last tracking of a subprocess or null.
   */
  public Date findLastTracking() {

    Date result = null;
    for( int i = 0; i < getJobs().size(); i++ ) {

      Date d = getJobs().getEntity( i ).findLastTracking();
      // Mirrors findFirstTracking: null dates are skipped, and the latest date is kept.
      if( result == null
         || ( result != null && d != null && d.after( result ) ) ) {

        result = d;
      }
    }
    return result;
  }



  /**
   * Sums up planned time per day for each subjob.
   */
  public double getPlannedTime() {

    double result = 0.0;

    EntityList jobs = getJobs();
    for( int i = 0; i < jobs.size(); i++ ) {
      Job job = (Job) jobs.getEntity( i );
      result += job.getPlannedTime();
    }

    return result;
  }



  /**
   * Sets planned time for each subjob.
   */
  public void setPlannedTime( double time ) {

    EntityList jobs = getJobs();
    // The time is split evenly, so 6.0 over three jobs sets 2.0 on each. With no jobs the loop
    // never runs and nothing changes.
    double timeEach = time / jobs.size();

    for( int i = 0; i < jobs.size(); i++ ) {
      Job job = (Job) jobs.getEntity( i );
      job.setPlannedTime( timeEach );
    }
  }



  /**
   * Sums up planned time per day for each subjob.
   */
  public double getPlannedTime( PersonDayTime start, PersonDayTime end,
      ComputationCache computationCache, boolean considerAbsences ) {

    double result = 0.0;

    EntityList jobs = getJobs();
    for( int i = 0; i < jobs.size(); i++ ) {

      Job job = (Job) jobs.getEntity( i );
      result += job.getPlannedTime( start, end, computationCache, considerAbsences );
    }

    return result;
  }



  /**
   * Sums up planned time per day for each subjob.
   */
  public double getPlannedTime( Date start, Date end,
      ComputationCache computationCache, boolean considerAbsences ) {

    // The start is paired with 0.0 and the end with 1.0, so both boundary days are taken in full.
    return getPlannedTime( new PersonDayTime( start, 0.0 ), new PersonDayTime( end, 1.0 ),
        computationCache, considerAbsences );
  }



  /**
   * Sets planned time for each subjob.
   *
   * @param time the time per person day ( 1.0 is for one person ) to distribute
   */
  public void setPlannedTime( PersonDayTime start, PersonDayTime end,
    double time, ComputationCache computationCache, boolean considerAbsences ) {

    EntityList jobs = getJobs();
    // Same even split as setPlannedTime(double), applied to the given period.
    double timeEach = time / jobs.size();

    for( int i = 0; i < jobs.size(); i++ ) {
      Job job = (Job) jobs.getEntity( i );
      job.setPlannedTime( start, end, timeEach, computationCache, considerAbsences );
    }
  }


  /**
   * Computes planning breaks, that is, when there are no plannings for this
   * process.
   */
  public Ranges<PersonDayTime> getBreaks() {

    Ranges<PersonDayTime> breaks =
        new SimpleRanges();

    EntityList jobs = getJobs();
    for( int j = 0; j < jobs.size(); j++ ) {
      Job job = (Job) jobs.getEntity( j );
      SortedSet plannings = job.getProjectPlannings().getPlannings();
      for( Iterator i = plannings.iterator(); i.hasNext(); ) {
        ProjectPlanning planning = (ProjectPlanning) i.next();

        breaks.add( new SimpleRange( planning.getStart(), true, planning.getEnd(), true ) );
      }
    }

    // With no plannings at all, the whole process span is used. If nothing is estimated, that span
    // is returned uninverted, so the entire process counts as a break.
    if( breaks.size() == 0 ) {
      breaks.add( new SimpleRange( getStartTimepoint(), true, getEndTimepoint(), true ) );

      // no planning?
      if( getEstimatedTime() == 0.0 )
        return breaks;
    }

    // Inverting the union of planned ranges yields the unplanned gaps. Their ends are then
    // normalized via ProjectPlanningUtils.
    breaks = breaks.invert();

    Ranges<PersonDayTime> result =
        new SimpleRanges();

    for( Iterator iterator = breaks.iterator(); iterator.hasNext(); ) {
      Range<PersonDayTime> range = (Range<PersonDayTime>) iterator.next();
      PersonDayTime breakStart = (PersonDayTime) range.getLowValue();
      breakStart = ProjectPlanningUtils.normalizeStart( breakStart );
      PersonDayTime breakEnd = (PersonDayTime) range.getHighValue();
      breakEnd = ProjectPlanningUtils.normalizeEnd( breakEnd );
      result.add( new SimpleRange( breakStart, true, breakEnd, true ) );
    }

    return result;
  }

  /**
   * Finds the number of milestones between this process and the most successors.
   *
   * @return the number of milestones
   */
  public int findNumberOfWaitingMilestones( Map cache ) {

    // The cache is shared across the successor graph, so each entity is evaluated once. This
    // process adds nothing itself; with no outgoing timings the result is 0.
    Integer result = (Integer) cache.get( this );
    if( result == null ) {
      int subResult = 0;
      EntityList outgoingTimings = getOutgoingTimings();
      for( int i = 0; i < outgoingTimings.size(); i++ ) {
        Linkable successor = ( (ProjectTiming) outgoingTimings.getEntity( i ) ).getTarget();
        subResult = Math.max( subResult, successor.findNumberOfWaitingMilestones( cache ) );
      }
      result = new Integer( subResult );
      cache.put( this, result );
    }

    return result;
  }

  /**
   * Checks whether a start of this process is allowed.
   *
   * @return true if allowed
   */
  public boolean findStartAllowed() throws CircleException {

    return findAllowedImpl( true );
  }

  /**
   * Checks whether an end of this process is allowed.
   *
   * @return true if an end is allowed
   */
  public boolean findEndAllowed() throws CircleException {
    // An end is only allowed once a start is allowed as well.
    return findStartAllowed() && findAllowedImpl( false );
  }


    /**
     * Checks whether this process is allowed to start or end.
     */
  private boolean findAllowedImpl( boolean start ) throws CircleException {
    EntityList incomingTimings = getIncomingTimings();
    for( int i = 0; i < incomingTimings.size(); i++ ) {
      ProjectTiming link = (ProjectTiming) incomingTimings.getEntity( i );
      String order = link.getProjectOrder();
      // Only links that constrain the requested side are checked. Predecessors that are neither
      // milestone nor process never block.
      if( ( start && ( order.equals( "StartStart" ) || order.equals( "EndStart" ) ) )
         || ( !start && ( order.equals( "StartEnd" ) || order.equals( "EndEnd" ) ) ) ) {
        // predecessor is relevant
        Linkable predecessor = link.getSource();
        if( predecessor.getEntityType() == EntityType.MILESTONE ) {
          // predecessor is milestone.
          Milestone sourceMilestone = (Milestone) predecessor;
          if( !sourceMilestone.findMilestoneReached() )
            return false;
        }
        else
        if( predecessor.getEntityType() == EntityType.PROCESS ) {
          // predecessor is process.
          de.norvovex.pmkernel.Process sourceProcess = (de.norvovex.pmkernel.Process) predecessor;
          // A start-based dependency is satisfied by any tracking on the predecessor; an end-based
          // one needs the predecessor closed.
          if( order.equals( "StartStart" ) || order.equals( "StartEnd" ) ) {
            if( sourceProcess.findFirstTracking() == null )
              return false;
          }
          else {
            if( !sourceProcess.getIsClosed() )
              return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Finds the last time tracking by time before the given date.
   *
   * @param limit the date before which to search for tracking
   *
   * @return the last estimation or null
   */
  public TimeTracking findLastEstimation( Date limit, TimeTrackingCache cache ) {
    TimeTracking result = null;
    for( int i = 0; i < getJobs().size(); i++ ) {
      TimeTracking p = getJobs().getEntity( i ).findLastEstimation( limit, cache );
      if( p != null ) {
        // Only a strictly later date replaces the current result, so on equal dates the earlier
        // job in the list wins.
        if( result == null || p.getDate().after( result.getDate() ) )
          result = p;
      }
    }
    return result;
  }


  public Progress findProgress( Date date, TimeTrackingCache timeTrackingCache ) {

    Progress total = new ProgressImpl( null, null );
    double totalEstimatedTime = getEstimatedTime();

    for( int i = 0; i < getJobs().size(); i++ ) {

      Job job = getJobs().getEntity( i );

      double weight = 0.0;
      // Each job is weighted by its share of the estimated time. With 2h and 6h estimated, the
      // weights are 0.25 and 0.75. If nothing is estimated, every weight is 0.
      if( totalEstimatedTime > 0.0 ) {
        weight = job.getEstimatedTime() / totalEstimatedTime;
      }

      total.accumulate( job.findProgress( date, timeTrackingCache ), weight );
    }

    return total;
  }
}
