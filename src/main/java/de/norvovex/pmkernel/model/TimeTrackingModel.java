package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.data.TimeTrackingData;
import de.norvovex.pmkernel.util.TimeTrackingUtils;

/**
 * Time tracked on a job on one day, possibly with an estimation of the remaining time.
 */
public abstract class TimeTrackingModel extends TimeTrackingData implements Container {

	// remaining time ////////////////////////////////////////////////////////

	/**
	 * True when this tracking carries an estimation: a time to completion or a state.
	 */
	public boolean hasEstimatedRemainingTime() {
		return getHasTimeToCompletion() || getHasState();
	}

	/**
	 * The remaining time of the job as estimated by this tracking. A time to completion is taken
	 * as it stands. A state (percent done) is turned into hours from the time tracked on the job
	 * up to this tracking's date: at 40 % after 20 hours, 30 hours remain. Without a state above
	 * 0 the job's estimated time less the tracked time remains; at 100 % nothing remains.
	 */
	public double getEstimatedRemainingTime( TimeTrackingCache cache ) {
		if( getHasTimeToCompletion() ) {
			return getTimeToCompletion();
		}
		Job job = getJob();
		if( job == null ) {
			return 0.0;
		}
		double tracked = TimeTrackingUtils.sumTime( job.findTimeTrackings( null, getDate() ) );
		double state = getHasState() ? getState() : 0.0;
		if( state >= 100.0 ) {
			return 0.0;
		}
		if( state <= 0.0 ) {
			return Math.max( job.getEstimatedTime() - tracked, 0.0 );
		}
		return tracked * ( 100.0 - state ) / state;
	}

	// event notification ///////////////////////////////////////////////////////

	public void notifyAdd( EntityList list, int pos, Entity entity ) {
	// processing when other entities are added to this entity
	}

	public void notifyRemove( EntityList list, int pos, Entity entity ) {
	// processing when the entity has been removed from this container
	}

	/**
	 * Performs domain logic validation.
	 */
	public DocumentValidity checkValid() {
	// No domain rules are checked; callers get null rather than a validity object.
	return null;
	}

}
