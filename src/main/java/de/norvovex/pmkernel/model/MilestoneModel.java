/*
 * Adds milestone scheduling logic to the stored milestone data. findEarliest and
 * findNumberOfWaitingMilestones memoize their results in a caller-supplied map keyed by the
 * milestone. findEarliest walks backwards over incoming timings to the latest predecessor date.
 * findNumberOfWaitingMilestones walks forwards over outgoing timings to the longest milestone
 * chain. findMilestoneReached recursively checks every predecessor and throws CircleException when
 * a milestone reappears on its own path. Gantt depth is computed by a new GanttModel.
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

public abstract class MilestoneModel extends MilestoneData implements Container {

    @Override
    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    @Override
    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    @Override
    public int getGanttDepth( Map cache, GanttRelevantEntities relevantEntities ) throws CircleException {
        // A new GanttModel is created for each call, and the caller's cache and relevance filter
        // are passed through to it.
        GanttModel gantt = new GanttModel();
        return gantt.getDepth( this, cache, relevantEntities );
    }
    
    /**
     * Überprüft ein bereits existierendes Milestone-Projekt auf Gültigkeit. 
     * 
     * @return <code>null</code> wenn gültig, sonst Fehlerbeschreibung
     */
    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    /** 
     * Ermittelt den frühestmöglichen Zeitpunkt, zu dem dieser Milestone erreicht
     * werden kann. So kann dieser Zeitpunkt spaeter als der im Milestone gespeicherte
     * Zeitpunkt liegen, wenn Prozesse nicht rechtzeitig geschlossen sind.
     * 
     * @return Spätester Zeitpunkt der Vorbedingungen oder Objektzeitpunkt, wenn fixed
     */
    @Override
    public Date findEarliest( Date limit, Map cache, boolean ignoreEmployeeRestrictions, boolean ignoreBuffers ) {
        
        // The answer starts at the limit and only moves later as predecessors are processed.
        Date dateNotEarlierThan = limit;
        
        // Whatever the map already holds for this milestone is returned as is, regardless of the
        // limit and flags passed now.
        Date result = (Date)cache.get( this );
        if( result != null )
            return result;

        // A fixed milestone returns its stored date and ignores both the limit and all
        // predecessors, so the result can be earlier than the limit.
        if( getFixed() ) {
            dateNotEarlierThan = getDate();
            cache.put( this, dateNotEarlierThan );
            return dateNotEarlierThan;
        }
        
        EntityList incoming = getIncomingTimings();
        
        for( int i = 0; i < incoming.size(); i++ ) {
            ProjectTiming timing = (ProjectTiming)incoming.getEntity( i );
            Entity predecessor = timing.getSource();
            Date date = null;
            
            // A milestone predecessor supplies its own earliest date. Any other predecessor is
            // treated as a Process, whose earliest period is used.
            if( predecessor.getEntityType() == EntityType.MILESTONE )
                date = ((Milestone)predecessor).findEarliest( limit, cache, ignoreEmployeeRestrictions, ignoreBuffers );
            else {
                TimePeriod predecessorPeriod = ((de.norvovex.pmkernel.Process)predecessor).findEarliest( limit, cache, ignoreEmployeeRestrictions, ignoreBuffers );
                String projectOrder = timing.getProjectOrder();
                // Start-based orders take the predecessor's start, and any other order takes its
                // end. For example, a period from the 3rd to the 10th gives the 3rd for StartEnd
                // and the 10th for EndStart.
                if( projectOrder.equals( "StartStart" ) || projectOrder.equals( "StartEnd" ) )
                    date = predecessorPeriod.getStart().getTime();
                else
                    date = predecessorPeriod.getEnd().getTime();
            }
            
            // The timing's minimum buffer shifts the predecessor date before it is compared.
            if( !ignoreBuffers )
                date = timing.applyMinBufferTime( date, true );
            
            // Only a later date replaces the current one, so the milestone waits for its slowest
            // predecessor.
            if( date.after( dateNotEarlierThan ) )
                dateNotEarlierThan = date;
        }
        
        cache.put( this, dateNotEarlierThan );
        return dateNotEarlierThan;
    }

    @Override
    public int findNumberOfWaitingMilestones( Map cache ) {
        // The result counts this milestone plus the largest count among its successors. For
        // example, successors returning 2 and 0 give 1 + 2 = 3, and a milestone with no successors
        // gives 1.
        Integer result = (Integer)cache.get( this );
        if( result == null ) {
            int subResult = 0;
            EntityList outgoingTimings = getOutgoingTimings();
            for( int i = 0; i < outgoingTimings.size(); i++ ) {
                ProjectTiming timing = (ProjectTiming)outgoingTimings.getEntity( i );
                Linkable successor = timing.getTarget();
                subResult = Math.max( subResult, successor.findNumberOfWaitingMilestones( cache ) );
            }
            result = new Integer( 1 + subResult );
            cache.put( this, result );
        }
        return result;
    }

    @Override
    public boolean findMilestoneReached() throws CircleException {
        // Each top-level check starts with an empty path set.
        return findMilestoneReachedImpl( new HashSet() );
    }

    /**
     * loopCheck holds the milestones already visited on the current path back from the starting
     * milestone.
     */
    private boolean findMilestoneReachedImpl( Set loopCheck ) throws CircleException {
        if( loopCheck.contains( this ) )
            throw new CircleException( "Loop detected: " + getCaption( true ) );
        
        loopCheck.add( this );
        
        EntityList incomingTimings = getIncomingTimings();
        for( int i = 0; i < incomingTimings.size(); i++ ) {
            ProjectTiming link = (ProjectTiming)incomingTimings.getEntity( i );
            String order = link.getProjectOrder();
            Linkable predecessor = link.getSource();
            if( predecessor.getEntityType() == EntityType.MILESTONE ) {
                // A copy of the set goes down each branch. Only a milestone that repeats on one
                // path throws, and a predecessor shared by two branches does not.
                if( !((MilestoneModel)predecessor).findMilestoneReachedImpl( new HashSet( loopCheck ) ) )
                    return false;
            } else if( predecessor.getEntityType() == EntityType.PROCESS ) {
                de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process)predecessor;
                // Start-based links need only some tracking on the process, while other orders
                // require the process to be closed.
                if( order.equals( "StartStart" ) || order.equals( "StartEnd" ) ) {
                    if( process.findFirstTracking() == null )
                        return false;
                } else {
                    if( !process.getIsClosed() )
                        return false;
                }
            }
        }
        
        // This is also reached when there are no incoming timings, so a milestone without
        // predecessors counts as reached.
        return true;
    }

}
