package de.norvovex.pmkernel;

/**
 * An entity that can stand at either end of a ProjectTiming dependency (a job or a milestone).
 */
public interface Linkable extends Entity {

}
