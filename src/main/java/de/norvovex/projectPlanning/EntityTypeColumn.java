package de.norvovex.projectPlanning;

/**
 * Entity Type Column
 */
public interface EntityTypeColumn
extends PlanViewColumn {


}
