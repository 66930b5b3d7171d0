package de.norvovex.project;

/**
 * Marks a project dependant whose Project link may be empty: getProject then gives null instead
 * of reporting a broken link.
 */
public interface MaybeProjectIndependent {

}
