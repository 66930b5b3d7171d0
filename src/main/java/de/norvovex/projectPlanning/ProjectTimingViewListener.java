package de.norvovex.projectPlanning;

/**
 * Told when a timing opened from the planning view was changed or deleted.
 */
public interface ProjectTimingViewListener {

    void projectTimingChanged();

    void projectTimingDeleted();

}
