/*
 * Lists the data keys Milestone properties are stored under, one String constant per property,
 * matching the literal names MilestoneImpl passes to its data store.
 */
package de.norvovex.pmkernel2.entities.impl;

/**
 * Field constants for Milestone.
 */
public interface MilestoneFields {
  String
      FIELD_MILESTONE = "Milestone",
      FIELD_NUMBER = "Number",
      FIELD_DESCRIPTION = "Description",
      FIELD_PROJECT = "Project",
      FIELD_DATE = "Date",
      FIELD_EMPLOYEE = "Employee",
      FIELD_DEFINITION_DATE = "DefinitionDate",
      FIELD_NOTE = "Note",
      FIELD_DEADLINES = "Deadlines",
      FIELD_MSPROJECT_ID = "MSProjectId",
      FIELD_SORT_INDEX = "SortIndex",
      FIELD_FIXED = "Fixed";
}
