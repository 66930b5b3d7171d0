package de.norvovex.pmkernel;

/**
 * Decides which entities count in a Gantt view, e.g. when the depth of a dependency graph is
 * computed.
 */
public interface GanttRelevantEntities {

	public boolean isRelevant(Entity entity);

}
