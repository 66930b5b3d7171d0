/*
 * Declares a settings record for time tracking as a flat list of properties. Each property has a
 * DEFAULT_ constant, a getter, a setter, a boolean getNull_ query and a no-argument setNull_
 * method. The interface holds no state and no logic; every value lives in the implementing class,
 * which also decides how the getters relate to the defaults and to the null methods. Property
 * types are String, boolean, int, double or raw Collection. The interface imposes no order of
 * calls between members.
 */
package de.norvovex.projectile;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;

/**
 * Every member is abstract, so each property added here makes every implementing class add its
 * four methods, or that class stops compiling. The interface adds no methods outside the property
 * groups, and whatever Entity contributes comes from that type.
 */
public interface TimeTracker extends Entity {

	/**
	 * Interface fields are implicitly public static final, so these modifiers only restate the
	 * default. A null initializer is not a constant expression, so classes read it at run time.
	 * String and primitive literal defaults elsewhere in this interface are inlined into the
	 * classes that use them, and those classes must be recompiled when such a literal changes.
	 */
	public static final String DEFAULT_Name = null;
	String getName();
	void setName(String value);
	/**
	 * The interface fixes only signatures, so whether getName returns null, DEFAULT_Name or
	 * something else after setNull_Name is decided by the implementing class.
	 */
	boolean getNull_Name();
	void setNull_Name();
	
	public static final String DEFAULT_Role = null;
	String getRole();
	void setRole(String value);
	boolean getNull_Role();
	void setNull_Role();
	
	/**
	 * This is one of the few boolean defaults that is true; most boolean properties here default
	 * to false. Copying the false pattern when adding a neighbour would silently flip this
	 * meaning.
	 */
	public static final boolean DEFAULT_UseFeature = true;
	boolean getUseFeature();
	void setUseFeature(boolean value);
	/**
	 * getUseFeature returns a primitive and can never yield null. Alongside it, getNull_UseFeature
	 * is the only separate flag the interface offers for this property, and the same holds for
	 * every boolean, int and double property below.
	 */
	boolean getNull_UseFeature();
	void setNull_UseFeature();
	
	/**
	 * The default is a relative path string with a .js suffix. Nothing here says which base
	 * directory it is resolved against or whether the file must exist.
	 */
	public static final String DEFAULT_ConfigurationScript = "scripts/TimeTrackerConfiguration.js";
	String getConfigurationScript();
	void setConfigurationScript(String value);
	boolean getNull_ConfigurationScript();
	void setNull_ConfigurationScript();
	
	/**
	 * The default is a single comma-separated String, not a Collection like
	 * GeneralGroupTrackingAccess further down. Any splitting into parts happens outside this
	 * interface.
	 */
	public static final String DEFAULT_ProjectManagerTrackingAccess = "8,7,4";
	String getProjectManagerTrackingAccess();
	void setProjectManagerTrackingAccess(String value);
	boolean getNull_ProjectManagerTrackingAccess();
	void setNull_ProjectManagerTrackingAccess();
	
	/**
	 * This carries the same literal as DEFAULT_ProjectManagerTrackingAccess, but as a separate
	 * constant. Changing one default leaves the other unchanged.
	 */
	public static final String DEFAULT_UnitManagerTrackingAccess = "8,7,4";
	String getUnitManagerTrackingAccess();
	void setUnitManagerTrackingAccess(String value);
	boolean getNull_UnitManagerTrackingAccess();
	void setNull_UnitManagerTrackingAccess();
	
	/**
	 * The raw Collection type fixes no element type, so callers must cast elements themselves. The
	 * compiler cannot check what is passed to setGeneralGroupTrackingAccess. The default is null
	 * rather than an empty collection, so code that starts from DEFAULT_ must test for null before
	 * iterating.
	 */
	public static final Collection DEFAULT_GeneralGroupTrackingAccess = null;
	Collection getGeneralGroupTrackingAccess();
	void setGeneralGroupTrackingAccess(Collection value);
	boolean getNull_GeneralGroupTrackingAccess();
	void setNull_GeneralGroupTrackingAccess();
	
	/**
	 * This has the same raw type and null default as GeneralGroupTrackingAccess. The two are
	 * independent properties, and nothing here keeps their contents consistent.
	 */
	public static final Collection DEFAULT_GroupTrackingAccess = null;
	Collection getGroupTrackingAccess();
	void setGroupTrackingAccess(Collection value);
	boolean getNull_GroupTrackingAccess();
	void setNull_GroupTrackingAccess();
	
	/**
	 * Overlapping and OverlappingStandby are separate flags, both false by default. Any
	 * combination of the two values can be stored.
	 */
	public static final boolean DEFAULT_Overlapping = false;
	boolean getOverlapping();
	void setOverlapping(boolean value);
	boolean getNull_Overlapping();
	void setNull_Overlapping();
	
	public static final boolean DEFAULT_OverlappingStandby = false;
	boolean getOverlappingStandby();
	void setOverlappingStandby(boolean value);
	boolean getNull_OverlappingStandby();
	void setNull_OverlappingStandby();
	
	/**
	 * This is typed as String despite the Use prefix shared with the boolean UseFeature. Callers
	 * compare text here instead of testing a flag, and the default is null.
	 */
	public static final String DEFAULT_UseAssessableTime = null;
	String getUseAssessableTime();
	void setUseAssessableTime(String value);
	boolean getNull_UseAssessableTime();
	void setNull_UseAssessableTime();
	
	public static final String DEFAULT_AssessableTimeMode = null;
	String getAssessableTimeMode();
	void setAssessableTimeMode(String value);
	boolean getNull_AssessableTimeMode();
	void setNull_AssessableTimeMode();
	
	/**
	 * Button_ flags are plain booleans. ShowAll, Close, ShowFreeJobs and DuplicateFreeJob default
	 * to false, while Button_NewChart and Button_Create further down default to true.
	 */
	public static final boolean DEFAULT_Button_ShowAll = false;
	boolean getButton_ShowAll();
	void setButton_ShowAll(boolean value);
	boolean getNull_Button_ShowAll();
	void setNull_Button_ShowAll();
	
	public static final boolean DEFAULT_Button_Close = false;
	boolean getButton_Close();
	void setButton_Close(boolean value);
	boolean getNull_Button_Close();
	void setNull_Button_Close();
	
	public static final boolean DEFAULT_Button_ShowFreeJobs = false;
	boolean getButton_ShowFreeJobs();
	void setButton_ShowFreeJobs(boolean value);
	boolean getNull_Button_ShowFreeJobs();
	void setNull_Button_ShowFreeJobs();
	
	public static final boolean DEFAULT_Button_DuplicateFreeJob = false;
	boolean getButton_DuplicateFreeJob();
	void setButton_DuplicateFreeJob(boolean value);
	boolean getNull_Button_DuplicateFreeJob();
	void setNull_Button_DuplicateFreeJob();
	
	/**
	 * The four Hide flags default to false. Each is stored and read on its own, with no combined
	 * setter.
	 */
	public static final boolean DEFAULT_HideFilter = false;
	boolean getHideFilter();
	void setHideFilter(boolean value);
	boolean getNull_HideFilter();
	void setNull_HideFilter();
	
	public static final boolean DEFAULT_HideDaySelection = false;
	boolean getHideDaySelection();
	void setHideDaySelection(boolean value);
	boolean getNull_HideDaySelection();
	void setNull_HideDaySelection();
	
	public static final boolean DEFAULT_HideDayList = false;
	boolean getHideDayList();
	void setHideDayList(boolean value);
	boolean getNull_HideDayList();
	void setNull_HideDayList();
	
	public static final boolean DEFAULT_HideJobList = false;
	boolean getHideJobList();
	void setHideJobList(boolean value);
	boolean getNull_HideJobList();
	void setNull_HideJobList();
	
	/**
	 * The customer, occupation, location, contract and cost-unit settings each follow the same
	 * shape: an enabling boolean, a Startup...Expanded boolean and a Show...If String. All of them
	 * default to false or null, and the occupation group adds AllSubOccupations. A change to one
	 * group's handling usually has a counterpart in the other four.
	 */
	public static final boolean DEFAULT_CustomerwiseTimeEntries = false;
	boolean getCustomerwiseTimeEntries();
	void setCustomerwiseTimeEntries(boolean value);
	boolean getNull_CustomerwiseTimeEntries();
	void setNull_CustomerwiseTimeEntries();
	
	public static final boolean DEFAULT_StartupCustomerExpanded = false;
	boolean getStartupCustomerExpanded();
	void setStartupCustomerExpanded(boolean value);
	boolean getNull_StartupCustomerExpanded();
	void setNull_StartupCustomerExpanded();
	
	/**
	 * The Show...If properties are free-form Strings with null defaults. Their syntax is not
	 * defined or checked by this interface.
	 */
	public static final String DEFAULT_ShowCustomerIf = null;
	String getShowCustomerIf();
	void setShowCustomerIf(String value);
	boolean getNull_ShowCustomerIf();
	void setNull_ShowCustomerIf();
	
	public static final boolean DEFAULT_Occupations = false;
	boolean getOccupations();
	void setOccupations(boolean value);
	boolean getNull_Occupations();
	void setNull_Occupations();
	
	public static final boolean DEFAULT_AllSubOccupations = false;
	boolean getAllSubOccupations();
	void setAllSubOccupations(boolean value);
	boolean getNull_AllSubOccupations();
	void setNull_AllSubOccupations();
	
	public static final boolean DEFAULT_StartupOccupationExpanded = false;
	boolean getStartupOccupationExpanded();
	void setStartupOccupationExpanded(boolean value);
	boolean getNull_StartupOccupationExpanded();
	void setNull_StartupOccupationExpanded();
	
	public static final String DEFAULT_ShowOccupationIf = null;
	String getShowOccupationIf();
	void setShowOccupationIf(String value);
	boolean getNull_ShowOccupationIf();
	void setNull_ShowOccupationIf();
	
	public static final boolean DEFAULT_LocationOnTimeEntries = false;
	boolean getLocationOnTimeEntries();
	void setLocationOnTimeEntries(boolean value);
	boolean getNull_LocationOnTimeEntries();
	void setNull_LocationOnTimeEntries();
	
	public static final boolean DEFAULT_StartupLocationExpanded = false;
	boolean getStartupLocationExpanded();
	void setStartupLocationExpanded(boolean value);
	boolean getNull_StartupLocationExpanded();
	void setNull_StartupLocationExpanded();
	
	public static final String DEFAULT_ShowLocationIf = null;
	String getShowLocationIf();
	void setShowLocationIf(String value);
	boolean getNull_ShowLocationIf();
	void setNull_ShowLocationIf();
	
	public static final boolean DEFAULT_ExtraContract = false;
	boolean getExtraContract();
	void setExtraContract(boolean value);
	boolean getNull_ExtraContract();
	void setNull_ExtraContract();
	
	public static final boolean DEFAULT_StartupContractExpanded = false;
	boolean getStartupContractExpanded();
	void setStartupContractExpanded(boolean value);
	boolean getNull_StartupContractExpanded();
	void setNull_StartupContractExpanded();
	
	public static final String DEFAULT_ShowContractIf = null;
	String getShowContractIf();
	void setShowContractIf(String value);
	boolean getNull_ShowContractIf();
	void setNull_ShowContractIf();
	
	public static final boolean DEFAULT_CostUnits = false;
	boolean getCostUnits();
	void setCostUnits(boolean value);
	boolean getNull_CostUnits();
	void setNull_CostUnits();
	
	public static final boolean DEFAULT_StartupCostUnitExpanded = false;
	boolean getStartupCostUnitExpanded();
	void setStartupCostUnitExpanded(boolean value);
	boolean getNull_StartupCostUnitExpanded();
	void setNull_StartupCostUnitExpanded();
	
	public static final String DEFAULT_ShowCostUnitIf = null;
	String getShowCostUnitIf();
	void setShowCostUnitIf(String value);
	boolean getNull_ShowCostUnitIf();
	void setNull_ShowCostUnitIf();
	
	public static final boolean DEFAULT_ShowInternalNoteField = false;
	boolean getShowInternalNoteField();
	void setShowInternalNoteField(boolean value);
	boolean getNull_ShowInternalNoteField();
	void setNull_ShowInternalNoteField();
	
	/**
	 * The note format is a String with a null default. No pattern or validation is attached here.
	 */
	public static final String DEFAULT_InternalNoteFormat = null;
	String getInternalNoteFormat();
	void setInternalNoteFormat(String value);
	boolean getNull_InternalNoteFormat();
	void setNull_InternalNoteFormat();
	
	/**
	 * InternalNoteMin and InternalNoteMax are Strings, not numbers, so any numeric comparison
	 * needs parsing first. Nothing here enforces that Min is not above Max.
	 */
	public static final String DEFAULT_InternalNoteMin = null;
	String getInternalNoteMin();
	void setInternalNoteMin(String value);
	boolean getNull_InternalNoteMin();
	void setNull_InternalNoteMin();
	
	public static final String DEFAULT_InternalNoteMax = null;
	String getInternalNoteMax();
	void setInternalNoteMax(String value);
	boolean getNull_InternalNoteMax();
	void setNull_InternalNoteMax();
	
	public static final String DEFAULT_InternalNoteCollection = null;
	String getInternalNoteCollection();
	void setInternalNoteCollection(String value);
	boolean getNull_InternalNoteCollection();
	void setNull_InternalNoteCollection();
	
	/**
	 * This is an ordinary boolean property whose name contains Null. Its own null query is
	 * getNull_InternalNoteNull, which is a different method from the getInternalNoteNull value
	 * getter.
	 */
	public static final boolean DEFAULT_InternalNoteNull = false;
	boolean getInternalNoteNull();
	void setInternalNoteNull(boolean value);
	boolean getNull_InternalNoteNull();
	void setNull_InternalNoteNull();
	
	public static final boolean DEFAULT_IndependentStateAndTimeToCompletion = false;
	boolean getIndependentStateAndTimeToCompletion();
	void setIndependentStateAndTimeToCompletion(boolean value);
	boolean getNull_IndependentStateAndTimeToCompletion();
	void setNull_IndependentStateAndTimeToCompletion();
	
	public static final boolean DEFAULT_ShowCopyButton = false;
	boolean getShowCopyButton();
	void setShowCopyButton(boolean value);
	boolean getNull_ShowCopyButton();
	void setNull_ShowCopyButton();
	
	/**
	 * This defaults to true, like Button_Create, unlike the earlier Button_ flags.
	 */
	public static final boolean DEFAULT_Button_NewChart = true;
	boolean getButton_NewChart();
	void setButton_NewChart(boolean value);
	boolean getNull_Button_NewChart();
	void setNull_Button_NewChart();
	
	/**
	 * Charts is a raw Collection and Chart a single String, both null by default. Nothing here
	 * requires Chart to be one of the elements of Charts.
	 */
	public static final Collection DEFAULT_Charts = null;
	Collection getCharts();
	void setCharts(Collection value);
	boolean getNull_Charts();
	void setNull_Charts();
	
	public static final String DEFAULT_Chart = null;
	String getChart();
	void setChart(String value);
	boolean getNull_Chart();
	void setNull_Chart();
	
	public static final boolean DEFAULT_ShowYesterday_ChartsEnd = false;
	boolean getShowYesterday_ChartsEnd();
	void setShowYesterday_ChartsEnd(boolean value);
	boolean getNull_ShowYesterday_ChartsEnd();
	void setNull_ShowYesterday_ChartsEnd();
	
	/**
	 * JobListOrder is a raw Collection with a null default. It is separate from the String sort
	 * key below.
	 */
	public static final Collection DEFAULT_JobListOrder = null;
	Collection getJobListOrder();
	void setJobListOrder(Collection value);
	boolean getNull_JobListOrder();
	void setNull_JobListOrder();
	
	/**
	 * The sort key is a String literal, not an enum. A misspelt value passed to
	 * setDefaultSortingJobListView compiles and is stored as given.
	 */
	public static final String DEFAULT_DefaultSortingJobListView = "DueTime_ASC";
	String getDefaultSortingJobListView();
	void setDefaultSortingJobListView(String value);
	boolean getNull_DefaultSortingJobListView();
	void setNull_DefaultSortingJobListView();
	
	public static final boolean DEFAULT_ProjectNamesFirst = false;
	boolean getProjectNamesFirst();
	void setProjectNamesFirst(boolean value);
	boolean getNull_ProjectNamesFirst();
	void setNull_ProjectNamesFirst();
	
	/**
	 * WithProjectNames defaults to true and ProjectNamesFirst to false. The two are independent
	 * booleans.
	 */
	public static final boolean DEFAULT_WithProjectNames = true;
	boolean getWithProjectNames();
	void setWithProjectNames(boolean value);
	boolean getNull_WithProjectNames();
	void setNull_WithProjectNames();
	
	public static final boolean DEFAULT_UseNameOfTopProject = false;
	boolean getUseNameOfTopProject();
	void setUseNameOfTopProject(boolean value);
	boolean getNull_UseNameOfTopProject();
	void setNull_UseNameOfTopProject();
	
	public static final boolean DEFAULT_JobDescriptionWithoutEmployee = true;
	boolean getJobDescriptionWithoutEmployee();
	void setJobDescriptionWithoutEmployee(boolean value);
	boolean getNull_JobDescriptionWithoutEmployee();
	void setNull_JobDescriptionWithoutEmployee();
	
	public static final boolean DEFAULT_JobDescriptionWithoutNumbers = false;
	boolean getJobDescriptionWithoutNumbers();
	void setJobDescriptionWithoutNumbers(boolean value);
	boolean getNull_JobDescriptionWithoutNumbers();
	void setNull_JobDescriptionWithoutNumbers();
	
	/**
	 * This is an int with default 150. The interface does not reject zero or negative values
	 * passed to setMaxDescriptionLength.
	 */
	public static final int DEFAULT_MaxDescriptionLength = 150;
	int getMaxDescriptionLength();
	void setMaxDescriptionLength(int value);
	boolean getNull_MaxDescriptionLength();
	void setNull_MaxDescriptionLength();
	
	public static final boolean DEFAULT_Filter_WithSubProjects = false;
	boolean getFilter_WithSubProjects();
	void setFilter_WithSubProjects(boolean value);
	boolean getNull_Filter_WithSubProjects();
	void setNull_Filter_WithSubProjects();
	
	public static final boolean DEFAULT_Filter_FilterCustomers = true;
	boolean getFilter_FilterCustomers();
	void setFilter_FilterCustomers(boolean value);
	boolean getNull_Filter_FilterCustomers();
	void setNull_Filter_FilterCustomers();
	
	/**
	 * Filter_Project_Hierarchy2 is a boolean while Filter_Project_Hierarchy1 is a String. The two
	 * related names carry different types, so their setters are not interchangeable.
	 */
	public static final boolean DEFAULT_Filter_Project_Hierarchy2 = false;
	boolean getFilter_Project_Hierarchy2();
	void setFilter_Project_Hierarchy2(boolean value);
	boolean getNull_Filter_Project_Hierarchy2();
	void setNull_Filter_Project_Hierarchy2();
	
	public static final String DEFAULT_Filter_Project_Hierarchy1 = null;
	String getFilter_Project_Hierarchy1();
	void setFilter_Project_Hierarchy1(String value);
	boolean getNull_Filter_Project_Hierarchy1();
	void setNull_Filter_Project_Hierarchy1();
	
	public static final boolean DEFAULT_ShowNoteFirst = false;
	boolean getShowNoteFirst();
	void setShowNoteFirst(boolean value);
	boolean getNull_ShowNoteFirst();
	void setNull_ShowNoteFirst();
	
	public static final boolean DEFAULT_ShowInternalNoteFirst = false;
	boolean getShowInternalNoteFirst();
	void setShowInternalNoteFirst(boolean value);
	boolean getNull_ShowInternalNoteFirst();
	void setNull_ShowInternalNoteFirst();
	
	/**
	 * NewFieldCount and AddNewFieldCount both default to 5 as separate constants. Editing one
	 * leaves the other unchanged.
	 */
	public static final int DEFAULT_NewFieldCount = 5;
	int getNewFieldCount();
	void setNewFieldCount(int value);
	boolean getNull_NewFieldCount();
	void setNull_NewFieldCount();
	
	public static final int DEFAULT_AddNewFieldCount = 5;
	int getAddNewFieldCount();
	void setAddNewFieldCount(int value);
	boolean getNull_AddNewFieldCount();
	void setNull_AddNewFieldCount();
	
	/**
	 * This is a bare int code with no named values declared here. The default is 0, the same as
	 * DurationFormatTimeToCompletion, and the two can diverge once set.
	 */
	public static final int DEFAULT_DurationFormat = 0;
	int getDurationFormat();
	void setDurationFormat(int value);
	boolean getNull_DurationFormat();
	void setNull_DurationFormat();
	
	public static final int DEFAULT_DurationFormatTimeToCompletion = 0;
	int getDurationFormatTimeToCompletion();
	void setDurationFormatTimeToCompletion(int value);
	boolean getNull_DurationFormatTimeToCompletion();
	void setNull_DurationFormatTimeToCompletion();
	
	/**
	 * The default is the text SELECTED_DAYS. Like the sort key, it is a String compared by
	 * content, so an unknown value is not caught by the compiler.
	 */
	public static final String DEFAULT_DefaultTimeTrackerPeriod = "SELECTED_DAYS";
	String getDefaultTimeTrackerPeriod();
	void setDefaultTimeTrackerPeriod(String value);
	boolean getNull_DefaultTimeTrackerPeriod();
	void setNull_DefaultTimeTrackerPeriod();
	
	public static final boolean DEFAULT_WarnOnOverwrite = false;
	boolean getWarnOnOverwrite();
	void setWarnOnOverwrite(boolean value);
	boolean getNull_WarnOnOverwrite();
	void setNull_WarnOnOverwrite();
	
	public static final boolean DEFAULT_IgnoreProjectTimings = false;
	boolean getIgnoreProjectTimings();
	void setIgnoreProjectTimings(boolean value);
	boolean getNull_IgnoreProjectTimings();
	void setNull_IgnoreProjectTimings();
	
	/**
	 * AllowChangeJobs and StopRunningJobsOnLeave default to true, while AllowFutureTracking and
	 * SuppressBreaks default to false.
	 */
	public static final boolean DEFAULT_AllowChangeJobs = true;
	boolean getAllowChangeJobs();
	void setAllowChangeJobs(boolean value);
	boolean getNull_AllowChangeJobs();
	void setNull_AllowChangeJobs();
	
	public static final boolean DEFAULT_AllowFutureTracking = false;
	boolean getAllowFutureTracking();
	void setAllowFutureTracking(boolean value);
	boolean getNull_AllowFutureTracking();
	void setNull_AllowFutureTracking();
	
	public static final boolean DEFAULT_StopRunningJobsOnLeave = true;
	boolean getStopRunningJobsOnLeave();
	void setStopRunningJobsOnLeave(boolean value);
	boolean getNull_StopRunningJobsOnLeave();
	void setNull_StopRunningJobsOnLeave();
	
	public static final boolean DEFAULT_SuppressBreaks = false;
	boolean getSuppressBreaks();
	void setSuppressBreaks(boolean value);
	boolean getNull_SuppressBreaks();
	void setNull_SuppressBreaks();
	
	public static final boolean DEFAULT_NoWarningProjectTimes = false;
	boolean getNoWarningProjectTimes();
	void setNoWarningProjectTimes(boolean value);
	boolean getNull_NoWarningProjectTimes();
	void setNull_NoWarningProjectTimes();
	
	/**
	 * The int literal 24 is widened to the double 24.0 at compile time. The three MaximumAdvised
	 * limits share that value but are independent, and nothing here enforces any ordering between
	 * them.
	 */
	public static final double DEFAULT_MaximumAdvisedDailyWorktime = 24;
	double getMaximumAdvisedDailyWorktime();
	void setMaximumAdvisedDailyWorktime(double value);
	boolean getNull_MaximumAdvisedDailyWorktime();
	void setNull_MaximumAdvisedDailyWorktime();
	
	public static final double DEFAULT_MaximumAdvisedDailyProjecttime = 24;
	double getMaximumAdvisedDailyProjecttime();
	void setMaximumAdvisedDailyProjecttime(double value);
	boolean getNull_MaximumAdvisedDailyProjecttime();
	void setNull_MaximumAdvisedDailyProjecttime();
	
	public static final double DEFAULT_MaximumAdvisedDailyTotaltime = 24;
	double getMaximumAdvisedDailyTotaltime();
	void setMaximumAdvisedDailyTotaltime(double value);
	boolean getNull_MaximumAdvisedDailyTotaltime();
	void setNull_MaximumAdvisedDailyTotaltime();
	
	/**
	 * This has the same raw Collection type and null default as the tracking-access collections,
	 * with the same need to cast and to check for null.
	 */
	public static final Collection DEFAULT_ExcludePresenceFromTracking = null;
	Collection getExcludePresenceFromTracking();
	void setExcludePresenceFromTracking(Collection value);
	boolean getNull_ExcludePresenceFromTracking();
	void setNull_ExcludePresenceFromTracking();
	
	public static final String DEFAULT_CustomerPlausiCheck = null;
	String getCustomerPlausiCheck();
	void setCustomerPlausiCheck(String value);
	boolean getNull_CustomerPlausiCheck();
	void setNull_CustomerPlausiCheck();
	
	/**
	 * There are seven separate String break properties, Monday through Sunday, all null by
	 * default, with no format defined here. Code that applies one value to every day has to call
	 * all seven setters.
	 */
	public static final String DEFAULT_BreaksMonday = null;
	String getBreaksMonday();
	void setBreaksMonday(String value);
	boolean getNull_BreaksMonday();
	void setNull_BreaksMonday();
	
	public static final String DEFAULT_BreaksTuesday = null;
	String getBreaksTuesday();
	void setBreaksTuesday(String value);
	boolean getNull_BreaksTuesday();
	void setNull_BreaksTuesday();
	
	public static final String DEFAULT_BreaksWednesday = null;
	String getBreaksWednesday();
	void setBreaksWednesday(String value);
	boolean getNull_BreaksWednesday();
	void setNull_BreaksWednesday();
	
	public static final String DEFAULT_BreaksThursday = null;
	String getBreaksThursday();
	void setBreaksThursday(String value);
	boolean getNull_BreaksThursday();
	void setNull_BreaksThursday();
	
	public static final String DEFAULT_BreaksFriday = null;
	String getBreaksFriday();
	void setBreaksFriday(String value);
	boolean getNull_BreaksFriday();
	void setNull_BreaksFriday();
	
	public static final String DEFAULT_BreaksSaturday = null;
	String getBreaksSaturday();
	void setBreaksSaturday(String value);
	boolean getNull_BreaksSaturday();
	void setNull_BreaksSaturday();
	
	public static final String DEFAULT_BreaksSunday = null;
	String getBreaksSunday();
	void setBreaksSunday(String value);
	boolean getNull_BreaksSunday();
	void setNull_BreaksSunday();
	
	/**
	 * This is a free-form String with a null default. Its content is not interpreted by this
	 * interface.
	 */
	public static final String DEFAULT_JobTimeConfig = null;
	String getJobTimeConfig();
	void setJobTimeConfig(String value);
	boolean getNull_JobTimeConfig();
	void setNull_JobTimeConfig();
	
	public static final boolean DEFAULT_Button_Create = true;
	boolean getButton_Create();
	void setButton_Create(boolean value);
	boolean getNull_Button_Create();
	void setNull_Button_Create();
	
	/**
	 * The CreateJob_ flags are independent booleans. ProjectRestriction, DefaultOccupation,
	 * OnlyOneJob and OnlyOneJobPerStructure default to true and the rest to false, and any
	 * combination can be stored.
	 */
	public static final boolean DEFAULT_CreateJob_ProjectRestriction = true;
	boolean getCreateJob_ProjectRestriction();
	void setCreateJob_ProjectRestriction(boolean value);
	boolean getNull_CreateJob_ProjectRestriction();
	void setNull_CreateJob_ProjectRestriction();
	
	public static final boolean DEFAULT_CreateJob_DefaultOccupation = true;
	boolean getCreateJob_DefaultOccupation();
	void setCreateJob_DefaultOccupation(boolean value);
	boolean getNull_CreateJob_DefaultOccupation();
	void setNull_CreateJob_DefaultOccupation();
	
	public static final boolean DEFAULT_CreateJob_HideOccupation = false;
	boolean getCreateJob_HideOccupation();
	void setCreateJob_HideOccupation(boolean value);
	boolean getNull_CreateJob_HideOccupation();
	void setNull_CreateJob_HideOccupation();
	
	/**
	 * OnlyOneJob and OnlyOneJobPerStructure are both true by default. Setting one does not change
	 * the other.
	 */
	public static final boolean DEFAULT_CreateJob_OnlyOneJob = true;
	boolean getCreateJob_OnlyOneJob();
	void setCreateJob_OnlyOneJob(boolean value);
	boolean getNull_CreateJob_OnlyOneJob();
	void setNull_CreateJob_OnlyOneJob();
	
	public static final boolean DEFAULT_CreateJob_OnlyOneJobPerStructure = true;
	boolean getCreateJob_OnlyOneJobPerStructure();
	void setCreateJob_OnlyOneJobPerStructure(boolean value);
	boolean getNull_CreateJob_OnlyOneJobPerStructure();
	void setNull_CreateJob_OnlyOneJobPerStructure();
	
	public static final boolean DEFAULT_CreateJob_ShowAllFields = false;
	boolean getCreateJob_ShowAllFields();
	void setCreateJob_ShowAllFields(boolean value);
	boolean getNull_CreateJob_ShowAllFields();
	void setNull_CreateJob_ShowAllFields();
	
	public static final boolean DEFAULT_CreateJob_SubProjectsOnly = false;
	boolean getCreateJob_SubProjectsOnly();
	void setCreateJob_SubProjectsOnly(boolean value);
	boolean getNull_CreateJob_SubProjectsOnly();
	void setNull_CreateJob_SubProjectsOnly();
	
	public static final boolean DEFAULT_CreateJob_ProjectCaptionIncludeTopProject = false;
	boolean getCreateJob_ProjectCaptionIncludeTopProject();
	void setCreateJob_ProjectCaptionIncludeTopProject(boolean value);
	boolean getNull_CreateJob_ProjectCaptionIncludeTopProject();
	void setNull_CreateJob_ProjectCaptionIncludeTopProject();
	
	public static final boolean DEFAULT_CreateJob_JobDescriptionIncludesSkill = false;
	boolean getCreateJob_JobDescriptionIncludesSkill();
	void setCreateJob_JobDescriptionIncludesSkill(boolean value);
	boolean getNull_CreateJob_JobDescriptionIncludesSkill();
	void setNull_CreateJob_JobDescriptionIncludesSkill();
	
	public static final boolean DEFAULT_CreateJob_JobPriority0 = false;
	boolean getCreateJob_JobPriority0();
	void setCreateJob_JobPriority0(boolean value);
	boolean getNull_CreateJob_JobPriority0();
	void setNull_CreateJob_JobPriority0();
	
	public static final boolean DEFAULT_CreateJob_OnlyActiveProjects = false;
	boolean getCreateJob_OnlyActiveProjects();
	void setCreateJob_OnlyActiveProjects(boolean value);
	boolean getNull_CreateJob_OnlyActiveProjects();
	void setNull_CreateJob_OnlyActiveProjects();
	
	public static final boolean DEFAULT_CreateJob_EmployeeOccupations = false;
	boolean getCreateJob_EmployeeOccupations();
	void setCreateJob_EmployeeOccupations(boolean value);
	boolean getNull_CreateJob_EmployeeOccupations();
	void setNull_CreateJob_EmployeeOccupations();
	
	public static final boolean DEFAULT_NormalizeTimes = false;
	boolean getNormalizeTimes();
	void setNormalizeTimes(boolean value);
	boolean getNull_NormalizeTimes();
	void setNull_NormalizeTimes();
	
	public static final boolean DEFAULT_RestrictPresenceCollection = false;
	boolean getRestrictPresenceCollection();
	void setRestrictPresenceCollection(boolean value);
	boolean getNull_RestrictPresenceCollection();
	void setNull_RestrictPresenceCollection();
	
	/**
	 * This is the only negative default in the interface. Callers that use the value as a count or
	 * index must handle -1 before doing so.
	 */
	public static final int DEFAULT_MostRecent = -1;
	int getMostRecent();
	void setMostRecent(int value);
	boolean getNull_MostRecent();
	void setNull_MostRecent();
	
	public static final boolean DEFAULT_Filter_Responsible = false;
	boolean getFilter_Responsible();
	void setFilter_Responsible(boolean value);
	boolean getNull_Filter_Responsible();
	void setNull_Filter_Responsible();
	
	public static final boolean DEFAULT_CheckJobBreakTimes = false;
	boolean getCheckJobBreakTimes();
	void setCheckJobBreakTimes(boolean value);
	boolean getNull_CheckJobBreakTimes();
	void setNull_CheckJobBreakTimes();
	
	public static final boolean DEFAULT_ExcludedPresenceDeleteable = false;
	boolean getExcludedPresenceDeleteable();
	void setExcludedPresenceDeleteable(boolean value);
	boolean getNull_ExcludedPresenceDeleteable();
	void setNull_ExcludedPresenceDeleteable();
	
	public static final boolean DEFAULT_CheckFullDayAbsences = false;
	boolean getCheckFullDayAbsences();
	void setCheckFullDayAbsences(boolean value);
	boolean getNull_CheckFullDayAbsences();
	void setNull_CheckFullDayAbsences();
	
	public static final boolean DEFAULT_SkipDeniedAbsences = false;
	boolean getSkipDeniedAbsences();
	void setSkipDeniedAbsences(boolean value);
	boolean getNull_SkipDeniedAbsences();
	void setNull_SkipDeniedAbsences();
	
	/**
	 * This is an int defaulting to 0. It is paired by name with the String
	 * AddMinutesToStopWatchGroup below, but the two are stored separately.
	 */
	public static final int DEFAULT_AddMinutesToStopWatch = 0;
	int getAddMinutesToStopWatch();
	void setAddMinutesToStopWatch(int value);
	boolean getNull_AddMinutesToStopWatch();
	void setNull_AddMinutesToStopWatch();
	
	/**
	 * The default is the four-character text null, not a null reference. For example,
	 * "null".equals(DEFAULT_AddMinutesToStopWatchGroup) is true, while
	 * DEFAULT_AddMinutesToStopWatchGroup == null is false, unlike DEFAULT_Role. As a literal, this
	 * default is also inlined into calling classes.
	 */
	public static final String DEFAULT_AddMinutesToStopWatchGroup = "null";
	String getAddMinutesToStopWatchGroup();
	void setAddMinutesToStopWatchGroup(String value);
	boolean getNull_AddMinutesToStopWatchGroup();
	void setNull_AddMinutesToStopWatchGroup();
	
	/**
	 * This is also the literal text null rather than a null reference. Code testing for an absent
	 * value must therefore check for both forms, or use getNull_RestrictAssessableTime as defined
	 * by the implementing class.
	 */
	public static final String DEFAULT_RestrictAssessableTime = "null";
	String getRestrictAssessableTime();
	void setRestrictAssessableTime(String value);
	boolean getNull_RestrictAssessableTime();
	void setNull_RestrictAssessableTime();
	
	/**
	 * A new property follows the same five-member shape as this one: a constant, getter, setter,
	 * getNull_ query and setNull_ method.
	 */
	public static final boolean DEFAULT_PresetOccupation = false;
	boolean getPresetOccupation();
	void setPresetOccupation(boolean value);
	boolean getNull_PresetOccupation();
	void setNull_PresetOccupation();
	
}
