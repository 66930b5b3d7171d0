/*
 * Holds the key strings for job attributes, one constant for each attribute. As interface fields
 * they are implicitly public, static and final. The string values, not the constant names, are the
 * keys, so changing a value changes which stored entry is read or written.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface JobFields {
    

    public final static String FIELD_JOB = "Job";
    public final static String FIELD_PROCESS_ID = "ProcessId";
    public final static String FIELD_PROCESS = "Process";
    public final static String FIELD_NUMBER = "Number";
    public final static String FIELD_PROCESS_NUMBER = "ProcessNumber";
    /**
     * FIELD_DESCRIPTION and FIELD_NOTE repeat names declared in ItemFields. A class that
     * implements both interfaces must qualify them, because an unqualified reference is ambiguous
     * and does not compile.
     */
    public final static String FIELD_DESCRIPTION = "Description";
    public final static String FIELD_OCCUPATION = "Occupation";
    public final static String FIELD_PROJECT = "Project";
    public final static String FIELD_EXTERNAL = "External";
    public final static String FIELD_EMPLOYEE = "Employee";
    public final static String FIELD_BEGIN_DATE_PLANNING = "BeginDatePlanning";
    public final static String FIELD_END_DATE_PLANNING = "EndDatePlanning";
    public final static String FIELD_PROCESS_ESTIMATED_TIME = "ProcessEstimatedTime";
    public final static String FIELD_ESTIMATED_TIME = "EstimatedTime";
    public final static String FIELD_ACTUAL_TIME = "ActualTime";
    public final static String FIELD_TIME_TO_COMPLETION = "TimeToCompletion";
    public final static String FIELD_ASSESSABLE_TIME = "AssessableTime";
    public final static String FIELD_BILLED_TIME = "BilledTime";
    public final static String FIELD_STATE = "State";
    public final static String FIELD_PRIORITY = "Priority";
    public final static String FIELD_CLOSED = "Closed";
    public final static String FIELD_LINK = "Link";
    public final static String FIELD_FIXED = "Fixed";
    public final static String FIELD_FREE = "Free";
    public final static String FIELD_NOTE = "Note";
    public final static String FIELD_MSPROJECT_ID = "MSProjectId";
    public final static String FIELD_MSPROJECT_RESSOURCE_ID = "MSProjectRessourceId";
    public final static String FIELD_MSPROJECT_DURATION = "MSProjectDuration";
    public final static String FIELD_MSPROJECT_SHARE = "MSProjectShare";
    public final static String FIELD_SORT_INDEX = "SortIndex";
    public final static String FIELD_AUTOMATED_RELEASE_FOR_TIME_TRACKER = "AutomatedReleaseForTimeTracker";
    public final static String FIELD_LAST_TIME_TRACKING = "LastTimeTracking";
    public final static String FIELD_STANDBY_MODE = "StandbyMode";
    /**
     * The three Cleared keys put "Cleared" in front of the values of FIELD_ESTIMATED_TIME,
     * FIELD_BEGIN_DATE_PLANNING and FIELD_END_DATE_PLANNING.
     */
    public final static String FIELD_CLEARED_ESTIMATED_TIME = "ClearedEstimatedTime";
    public final static String FIELD_CLEARED_BEGIN_DATE_PLANNING = "ClearedBeginDatePlanning";
    public final static String FIELD_CLEARED_END_DATE_PLANNING = "ClearedEndDatePlanning";

}
