package de.norvovex.pmkernel;

import java.util.Map;

/**
 * An entity that can stand at either end of a ProjectTiming dependency (a job, process or
 * milestone).
 */
public interface Linkable extends Entity {

	/**
	 * How many milestones wait on this entity, directly or through its successors, the longest
	 * chain counted. Results are kept in the cache.
	 */
	public int findNumberOfWaitingMilestones(Map cache);

	/**
	 * The dependencies that end at this entity (this entity is their target).
	 */
	public EntityList<ProjectTiming> getIncomingTimings();

	/**
	 * The dependencies that start at this entity (this entity is their source).
	 */
	public EntityList<ProjectTiming> getOutgoingTimings();

}
