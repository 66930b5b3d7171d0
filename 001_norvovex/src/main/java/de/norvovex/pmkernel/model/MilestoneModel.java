/*
 * Milestone scheduling over ProjectTimings: the earliest date is computed recursively from
 * incoming predecessors, and the number of waiting milestones from outgoing successors. The
 * reached check walks predecessors with loop detection. The maps passed to findEarliest and
 * findNumberOfWaitingMilestones are memo tables keyed by entity. They hold Dates and Integers
 * respectively, so one map must not serve both. Gantt depth is delegated to GanttModel.
 */
package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.GanttRelevantEntities;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.data.MilestoneData;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Milestones in the project plan, linked to their predecessors
 * by inbound ProjectTimings.
 * <br/>
 * To find out whether the predecessors are reached in the actual project plan,
 * there is a method below, evaluating the start or end of each 
 * predecessor.
 * 
 */
public abstract class MilestoneModel extends MilestoneData implements Container {

    // event notification ///////////////////////////////////////////////////////

    public void notifyAdd(EntityList list, int pos, Entity entity) {
        // processing when other entities are added to this entity
    }

    public void notifyRemove(EntityList list, int pos, Entity entity) {
        // processing when the entity has been removed from this container
    }
    
    /**
     * Determines the depth in a Gantt graph.
     */
    
    public int getGanttDepth( Map cache, GanttRelevantEntities ganttRelevantEntities ) throws CircleException {
        // The depth computation and its memo map are entirely GanttModel's. Circular links surface
        // as CircleException.
        GanttModel gm = new GanttModel();
        return( gm.getDepth( this, cache, ganttRelevantEntities ) );
    }
    
    /**
     * Performs domain logic validation.
     */
    public DocumentValidity checkValid() {
        return null;
    }

    public Date findEarliest( 
        Date earliest, Map cache, 
        boolean ignoreEmployees,
        boolean ignoreBuffers
    )
    {
        // The given date acts as a lower bound. The result is the latest of it and all predecessor
        // dates. For example, predecessors ending on the 5th and the 9th with a bound of the 7th
        // give the 9th.
        Date result = earliest;
        // A memoized date is returned at once, which also keeps shared predecessors from being
        // recomputed.
        Date date = (Date)cache.get( this );
        if( date != null )
            return date;
        // A fixed milestone ignores its predecessors and the lower bound and always yields its own
        // date.
        if( getFixed() ) {
            result = getDate();
            cache.put( this, result );
            return result;
        }
        EntityList l = getIncomingTimings();
        for( int i = 0; i < l.size(); i++ ) {
            ProjectTiming pt = (ProjectTiming)l.get( i );
            Entity ept1 = pt.getSource();

            Date fromDate = null;
            if( ept1.getEntityType() == EntityType.MILESTONE ) {
                Milestone ms = (Milestone)ept1;
                fromDate = ms.findEarliest( earliest, cache, ignoreEmployees, ignoreBuffers );
            }
            else {
                // Process
                de.norvovex.pmkernel.Process p = (de.norvovex.pmkernel.Process)ept1;
                TimePeriod plannedTimes = p.findEarliest( earliest, cache, ignoreEmployees, ignoreBuffers );
                // For a process predecessor, StartStart and StartEnd orders take the process's
                // earliest start, and every other order takes its earliest end.
                String projectOrder = pt.getProjectOrder();
                if( 
                    projectOrder.equals( "StartStart" ) ||
                    projectOrder.equals( "StartEnd" ) 
                ) {
                    fromDate = plannedTimes.getStart().getTime();
                }
                else {
                    fromDate = plannedTimes.getEnd().getTime();
                }
            }
            // Unless buffers are ignored, the timing's minimum buffer is applied to the
            // predecessor date before comparison.
            if( !ignoreBuffers ) 
                fromDate = pt.applyMinBufferTime( fromDate, true );
            if( fromDate.after( result ) )
                result = fromDate;
        }
        cache.put( this, result );
        return result;
    }
    
    public int findNumberOfWaitingMilestones( Map cache ) {
        // The count is the length of the longest chain of outgoing successors, including this
        // milestone. A milestone without successors counts 1, and A→B→C gives 3 for A.
        Integer result = (Integer)cache.get( this );
        if( result == null ) {
            int subResult = 0;
            EntityList outs = this.getOutgoingTimings();
            for( int i = 0; i < outs.size(); i++ ) {
                ProjectTiming pt = (ProjectTiming)outs.get( i );
                Linkable l = (Linkable)pt.getTarget();
                subResult = Math.max( subResult, l.findNumberOfWaitingMilestones( cache ) );
            }
            result = new Integer( 1 + subResult );
            cache.put( this, result );
        }
        return( result.intValue() );
    }
    
    public boolean findMilestoneReached() throws CircleException {
        // Each top-level call starts with an empty path set, so earlier calls leave no trace.
        return( findMilestoneReachedImpl( new HashSet() ) );
    }
    
    private boolean findMilestoneReachedImpl( Set recently )
      throws CircleException {
        // The set holds the milestones on the current path. Meeting one again means the timings
        // form a cycle.
        if( recently.contains( this ) )
            throw( new CircleException( "Loop detected: " + getCaption( true ) ) );
        recently.add( this );
        EntityList l = getIncomingTimings();
        for( int i = 0; i < l.size(); i++ ) {
            ProjectTiming pt = (ProjectTiming)l.get( i );
            String projectOrder = pt.getProjectOrder();
            Linkable ept1 = (Linkable)pt.getSource();
            if( ept1.getEntityType() == EntityType.MILESTONE ) {
                MilestoneModel mm = (MilestoneModel)ept1;
                // Each branch receives its own copy of the path. A predecessor reached along two
                // separate branches is therefore not mistaken for a loop.
                if( !mm.findMilestoneReachedImpl( new HashSet( recently ) ) )
                    return false;
            }
            else
            if( ept1.getEntityType() == EntityType.PROCESS ) {
                de.norvovex.pmkernel.Process np = (de.norvovex.pmkernel.Process)ept1;
                // Start-based orders require only that the process has any tracking. Other orders
                // require the process to be closed. Predecessors of any other entity type do not
                // block.
                if( projectOrder.equals( "StartStart" ) || projectOrder.equals( "StartEnd" ) ) {
                    if( np.findFirstTracking() == null )
                        return false;
                }
                else {
                    if( !np.getIsClosed() ) 
                        return false;
                }
            }
        }
        // Reached when no predecessor blocks, including when there are no incoming timings.
        return( true );
    }

}
