package de.norvovex.pmkernel;

/**
 * A contact person, as linked from a project.
 */
public interface Contact extends Entity {

}
