/*
 * Defines the exact text keys for the settings, buttons and options of a time tracking
 * configuration, grouped by feature, as String constants with no methods. Interface fields are
 * implicitly public, static and final, so a class implementing the interface can use the names
 * unqualified, and other classes write TimeTrackerFields.FIELD_NAME. Most values are the constant
 * name rewritten in camel case, and several groups share a prefix joined by an underscore, such as
 * Button_, Filter_ and CreateJob_. Because these are constant expressions, Java copies their text
 * into each class that uses them, so those classes must be recompiled to pick up a changed value.
 */
package de.norvovex.projectile.impl;

public interface TimeTrackerFields {

	/**
	 * The string value, not the constant name, is the key text: renaming a constant leaves the key
	 * as it was, while editing the string changes it.
	 */
	String FIELD_NAME = "Name";
	String FIELD_ROLE = "Role";
	String FIELD_USE_FEATURE = "UseFeature";
	String FIELD_CONFIGURATION_SCRIPT = "ConfigurationScript";
	/**
	 * Four tracking access keys, one each for project manager, unit manager, general group and
	 * group.
	 */
	String FIELD_PROJECT_MANAGER_TRACKING_ACCESS = "ProjectManagerTrackingAccess";
	String FIELD_UNIT_MANAGER_TRACKING_ACCESS = "UnitManagerTrackingAccess";
	String FIELD_GENERAL_GROUP_TRACKING_ACCESS = "GeneralGroupTrackingAccess";
	String FIELD_GROUP_TRACKING_ACCESS = "GroupTrackingAccess";
	String FIELD_OVERLAPPING = "Overlapping";
	String FIELD_OVERLAPPING_STANDBY = "OverlappingStandby";
	String FIELD_USE_ASSESSABLE_TIME = "UseAssessableTime";
	String FIELD_ASSESSABLE_TIME_MODE = "AssessableTimeMode";
	/**
	 * Button_ keys; Button_NewChart and Button_Create further down use the same prefix.
	 */
	String FIELD_BUTTON_SHOW_ALL = "Button_ShowAll";
	String FIELD_BUTTON_CLOSE = "Button_Close";
	String FIELD_BUTTON_SHOW_FREE_JOBS = "Button_ShowFreeJobs";
	String FIELD_BUTTON_DUPLICATE_FREE_JOB = "Button_DuplicateFreeJob";
	/**
	 * Four Hide keys, one each for the filter, day selection, day list and job list.
	 */
	String FIELD_HIDE_FILTER = "HideFilter";
	String FIELD_HIDE_DAY_SELECTION = "HideDaySelection";
	String FIELD_HIDE_DAY_LIST = "HideDayList";
	String FIELD_HIDE_JOB_LIST = "HideJobList";
	/**
	 * From here to CostUnits, each of five items (customer, occupation, location, contract, cost
	 * unit) has a switch key, a Startup...Expanded key and a Show...If key; occupations also have
	 * AllSubOccupations.
	 */
	String FIELD_CUSTOMERWISE_TIME_ENTRIES = "CustomerwiseTimeEntries";
	String FIELD_STARTUP_CUSTOMER_EXPANDED = "StartupCustomerExpanded";
	String FIELD_SHOW_CUSTOMER_IF = "ShowCustomerIf";
	String FIELD_OCCUPATIONS = "Occupations";
	String FIELD_ALL_SUB_OCCUPATIONS = "AllSubOccupations";
	String FIELD_STARTUP_OCCUPATION_EXPANDED = "StartupOccupationExpanded";
	String FIELD_SHOW_OCCUPATION_IF = "ShowOccupationIf";
	String FIELD_LOCATION_ON_TIME_ENTRIES = "LocationOnTimeEntries";
	String FIELD_STARTUP_LOCATION_EXPANDED = "StartupLocationExpanded";
	String FIELD_SHOW_LOCATION_IF = "ShowLocationIf";
	String FIELD_EXTRA_CONTRACT = "ExtraContract";
	String FIELD_STARTUP_CONTRACT_EXPANDED = "StartupContractExpanded";
	String FIELD_SHOW_CONTRACT_IF = "ShowContractIf";
	String FIELD_COST_UNITS = "CostUnits";
	String FIELD_STARTUP_COST_UNIT_EXPANDED = "StartupCostUnitExpanded";
	String FIELD_SHOW_COST_UNIT_IF = "ShowCostUnitIf";
	/**
	 * Internal note keys: a show switch, then format, minimum, maximum, collection and null
	 * settings, each of these prefixed InternalNote.
	 */
	String FIELD_SHOW_INTERNAL_NOTE_FIELD = "ShowInternalNoteField";
	String FIELD_INTERNAL_NOTE_FORMAT = "InternalNoteFormat";
	String FIELD_INTERNAL_NOTE_MIN = "InternalNoteMin";
	String FIELD_INTERNAL_NOTE_MAX = "InternalNoteMax";
	String FIELD_INTERNAL_NOTE_COLLECTION = "InternalNoteCollection";
	String FIELD_INTERNAL_NOTE_NULL = "InternalNoteNull";
	String FIELD_INDEPENDENT_STATE_AND_TIME_TO_COMPLETION = "IndependentStateAndTimeToCompletion";
	String FIELD_SHOW_COPY_BUTTON = "ShowCopyButton";
	/**
	 * ShowYesterday_ChartsEnd uses its underscore inside a single name rather than as a group
	 * prefix.
	 */
	String FIELD_BUTTON_NEW_CHART = "Button_NewChart";
	String FIELD_CHARTS = "Charts";
	String FIELD_CHART = "Chart";
	String FIELD_SHOW_YESTERDAY_CHARTS_END = "ShowYesterday_ChartsEnd";
	String FIELD_JOB_LIST_ORDER = "JobListOrder";
	String FIELD_DEFAULT_SORTING_JOB_LIST_VIEW = "DefaultSortingJobListView";
	String FIELD_PROJECT_NAMES_FIRST = "ProjectNamesFirst";
	String FIELD_WITH_PROJECT_NAMES = "WithProjectNames";
	String FIELD_USE_NAME_OF_TOP_PROJECT = "UseNameOfTopProject";
	String FIELD_JOB_DESCRIPTION_WITHOUT_EMPLOYEE = "JobDescriptionWithoutEmployee";
	String FIELD_JOB_DESCRIPTION_WITHOUT_NUMBERS = "JobDescriptionWithoutNumbers";
	String FIELD_MAX_DESCRIPTION_LENGTH = "MaxDescriptionLength";
	/**
	 * Filter_ keys; Hierarchy2 is listed before Hierarchy1, and the order of fields in an
	 * interface has no effect on their values.
	 */
	String FIELD_FILTER_WITH_SUB_PROJECTS = "Filter_WithSubProjects";
	String FIELD_FILTER_FILTER_CUSTOMERS = "Filter_FilterCustomers";
	String FIELD_FILTER_PROJECT_HIERARCHY2 = "Filter_Project_Hierarchy2";
	String FIELD_FILTER_PROJECT_HIERARCHY1 = "Filter_Project_Hierarchy1";
	String FIELD_SHOW_NOTE_FIRST = "ShowNoteFirst";
	String FIELD_SHOW_INTERNAL_NOTE_FIRST = "ShowInternalNoteFirst";
	String FIELD_NEW_FIELD_COUNT = "NewFieldCount";
	String FIELD_ADD_NEW_FIELD_COUNT = "AddNewFieldCount";
	String FIELD_DURATION_FORMAT = "DurationFormat";
	String FIELD_DURATION_FORMAT_TIME_TO_COMPLETION = "DurationFormatTimeToCompletion";
	String FIELD_DEFAULT_TIME_TRACKER_PERIOD = "DefaultTimeTrackerPeriod";
	String FIELD_WARN_ON_OVERWRITE = "WarnOnOverwrite";
	String FIELD_IGNORE_PROJECT_TIMINGS = "IgnoreProjectTimings";
	String FIELD_ALLOW_CHANGE_JOBS = "AllowChangeJobs";
	String FIELD_ALLOW_FUTURE_TRACKING = "AllowFutureTracking";
	String FIELD_STOP_RUNNING_JOBS_ON_LEAVE = "StopRunningJobsOnLeave";
	String FIELD_SUPPRESS_BREAKS = "SuppressBreaks";
	String FIELD_NO_WARNING_PROJECT_TIMES = "NoWarningProjectTimes";
	/**
	 * Three advised daily maximums, for work time, project time and total time, each with a
	 * lowercase "time" in its value.
	 */
	String FIELD_MAXIMUM_ADVISED_DAILY_WORKTIME = "MaximumAdvisedDailyWorktime";
	String FIELD_MAXIMUM_ADVISED_DAILY_PROJECTTIME = "MaximumAdvisedDailyProjecttime";
	String FIELD_MAXIMUM_ADVISED_DAILY_TOTALTIME = "MaximumAdvisedDailyTotaltime";
	String FIELD_EXCLUDE_PRESENCE_FROM_TRACKING = "ExcludePresenceFromTracking";
	String FIELD_CUSTOMER_PLAUSI_CHECK = "CustomerPlausiCheck";
	/**
	 * Seven break keys, one per weekday from Monday through Sunday, each the word Breaks followed
	 * by the English day name.
	 */
	String FIELD_BREAKS_MONDAY = "BreaksMonday";
	String FIELD_BREAKS_TUESDAY = "BreaksTuesday";
	String FIELD_BREAKS_WEDNESDAY = "BreaksWednesday";
	String FIELD_BREAKS_THURSDAY = "BreaksThursday";
	String FIELD_BREAKS_FRIDAY = "BreaksFriday";
	String FIELD_BREAKS_SATURDAY = "BreaksSaturday";
	String FIELD_BREAKS_SUNDAY = "BreaksSunday";
	String FIELD_JOB_TIME_CONFIG = "JobTimeConfig";
	/**
	 * Button_Create comes just before the twelve CreateJob_ keys; in JobPriority0 the digit is
	 * part of the key text.
	 */
	String FIELD_BUTTON_CREATE = "Button_Create";
	String FIELD_CREATE_JOB_PROJECT_RESTRICTION = "CreateJob_ProjectRestriction";
	String FIELD_CREATE_JOB_DEFAULT_OCCUPATION = "CreateJob_DefaultOccupation";
	String FIELD_CREATE_JOB_HIDE_OCCUPATION = "CreateJob_HideOccupation";
	String FIELD_CREATE_JOB_ONLY_ONE_JOB = "CreateJob_OnlyOneJob";
	String FIELD_CREATE_JOB_ONLY_ONE_JOB_PER_STRUCTURE = "CreateJob_OnlyOneJobPerStructure";
	String FIELD_CREATE_JOB_SHOW_ALL_FIELDS = "CreateJob_ShowAllFields";
	String FIELD_CREATE_JOB_SUB_PROJECTS_ONLY = "CreateJob_SubProjectsOnly";
	String FIELD_CREATE_JOB_PROJECT_CAPTION_INCLUDE_TOP_PROJECT = "CreateJob_ProjectCaptionIncludeTopProject";
	String FIELD_CREATE_JOB_JOB_DESCRIPTION_INCLUDES_SKILL = "CreateJob_JobDescriptionIncludesSkill";
	String FIELD_CREATE_JOB_JOB_PRIORITY0 = "CreateJob_JobPriority0";
	String FIELD_CREATE_JOB_ONLY_ACTIVE_PROJECTS = "CreateJob_OnlyActiveProjects";
	String FIELD_CREATE_JOB_EMPLOYEE_OCCUPATIONS = "CreateJob_EmployeeOccupations";
	/**
	 * The remaining keys share no prefix, except Filter_Responsible, which matches the Filter_
	 * group by its text alone.
	 */
	String FIELD_NORMALIZE_TIMES = "NormalizeTimes";
	String FIELD_RESTRICT_PRESENCE_COLLECTION = "RestrictPresenceCollection";
	String FIELD_MOST_RECENT = "MostRecent";
	String FIELD_FILTER_RESPONSIBLE = "Filter_Responsible";
	String FIELD_CHECK_JOB_BREAK_TIMES = "CheckJobBreakTimes";
	String FIELD_EXCLUDED_PRESENCE_DELETEABLE = "ExcludedPresenceDeleteable";
	String FIELD_CHECK_FULL_DAY_ABSENCES = "CheckFullDayAbsences";
	String FIELD_SKIP_DENIED_ABSENCES = "SkipDeniedAbsences";
	String FIELD_ADD_MINUTES_TO_STOP_WATCH = "AddMinutesToStopWatch";
	String FIELD_ADD_MINUTES_TO_STOP_WATCH_GROUP = "AddMinutesToStopWatchGroup";
	String FIELD_RESTRICT_ASSESSABLE_TIME = "RestrictAssessableTime";
	String FIELD_PRESET_OCCUPATION = "PresetOccupation";

}
