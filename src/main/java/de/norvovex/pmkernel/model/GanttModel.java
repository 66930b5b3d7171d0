package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.CircleException;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.GanttRelevantEntities;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.ProjectTiming;

import java.util.Map;

/**
 * Depths in the dependency graph of processes and milestones, as a Gantt chart lays them out.
 */
public class GanttModel {

    /**
     * Marks an entity whose depth is being computed, so a dependency loop is noticed.
     */
    private static final Integer IN_PROGRESS = new Integer( -1 );

    /**
     * The depth of a process or milestone: 0 without predecessors, else one more than its deepest
     * predecessor. A job stands for its process. Predecessors that are not relevant are passed
     * over (a null filter takes all). Depths are kept in the cache, keyed by entity.
     *
     * @throws CircleException if the dependencies form a loop
     */
    public int getDepth( Entity entity, Map cache, GanttRelevantEntities relevantEntities )
        throws CircleException {

        if( entity.getEntityType() == EntityType.JOB ) {
            entity = ( (Job) entity ).getProcess();
        }
        Integer cached = (Integer) cache.get( entity );
        if( cached == IN_PROGRESS ) {
            throw new CircleException( "Loop detected: " + entity.getCaption( true ) );
        }
        if( cached != null ) {
            return cached.intValue();
        }
        cache.put( entity, IN_PROGRESS );

        EntityList timings = null;
        if( entity.getEntityType() == EntityType.PROCESS ) {
            timings = ( (Process) entity ).getIncomingTimings();
        }
        else if( entity.getEntityType() == EntityType.MILESTONE ) {
            timings = ( (Milestone) entity ).getIncomingTimings();
        }

        int depth = 0;
        for( int i = 0; timings != null && i < timings.size(); i++ ) {
            Linkable source = ( (ProjectTiming) timings.getEntity( i ) ).getSource();
            if( source == null
                || ( relevantEntities != null && !relevantEntities.isRelevant( source ) ) ) {
                continue;
            }
            depth = Math.max( depth, getDepth( source, cache, relevantEntities ) + 1 );
        }

        cache.put( entity, new Integer( depth ) );
        return depth;
    }

}
