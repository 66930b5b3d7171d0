package de.norvovex.projectPlanning;

/**
 * Common name of the project planning view's classes; it declares no constants.
 */
public interface ProjectPlanningConstants {
}
