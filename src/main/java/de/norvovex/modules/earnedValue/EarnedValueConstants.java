package de.norvovex.modules.earnedValue;

/**
 * The choices of the earned value analysis (the entries of its collections): the intervals the
 * period is split into, how the progress is calculated and how the jobs are grouped.
 */
public interface EarnedValueConstants {

    // EarnedValue_Intervals
    String WEEKLY = "WEEKLY";
    String MONTHLY = "MONTHLY";
    String QUARTERLY = "QUARTERLY";

    // EarnedValue_ProgressCalculation
    String PROGRESS_FROM_PROJECT = "PROGRESS_FROM_PROJECT";
    String PROGRESS_FROM_JOB = "PROGRESS_FROM_JOB";
    String PROGRESS_FROM_PLAN = "PROGRESS_FROM_PLAN";
    String PROGRESS_0_100 = "PROGRESS_0_100";

    // EarnedValue_Grouping
    String GROUP_SUB_PROJECTS = "GROUP_SUB_PROJECTS";
    String GROUP_JOB_PHASE = "GROUP_JOB_PHASE";
    String GROUP_JOB_OCCUPATION = "GROUP_JOB_OCCUPATION";
    String GROUP_JOB_EMPLOYEE = "GROUP_JOB_EMPLOYEE";

}
