package de.norvovex.projectPlanning.column;

/**
 * The planning columns known to the server, by field.
 */
public interface PlanningColumns {

    /**
     * The column of the field, or null.
     */
    PlanningColumn get( String field );

}
