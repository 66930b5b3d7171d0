/*
 * Holds one complete set of time-tracking settings in memory and answers every TimeTracker getter
 * from it. Each setting has four methods that share one SnapshotValue field. setX wraps the value
 * in a fresh holder, setNull_X drops the holder, getNull_X tests whether the holder is missing or
 * reports isNull, and getX checks getNull_X before reading. The copy constructor fills every
 * holder by pairing the original's getters with these setters, and has reports by field name which
 * holders exist. Identity goes through the name setting, while the persistence, view and
 * access-rights methods keep all state inside the object.
 */
package de.norvovex.projectile.impl;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.base.AbstractSnapshotEntity;
import com.infodesire.v20.entity.base.SnapshotValue;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.TimeTracker;

import java.util.Collection;

/**
 * Detached, in-memory copy of a TimeTracker configuration. Each setting sits in its own
 * SnapshotValue field. A null field means the setting is unset, and its getter then returns that
 * setting's default rather than null or zero. The entity methods at the end neither write nor load
 * anything, so changes made to a snapshot stay in this object.
 */
public class TimeTrackerSnapshot extends AbstractSnapshotEntity implements TimeTracker {

	/**
	 * Every field follows one pattern. A null field means unset, and the getter then falls back to
	 * a default. setX stores the value in a new SnapshotValue, and setNull_X makes the field null
	 * again. Only those methods assign these fields, and the copy constructor also goes through
	 * the setters.
	 */
	private SnapshotValue name;
	/**
	 * role holds a String; when unset, its getter falls back to the inherited DEFAULT_Role
	 * constant rather than a literal written in this class.
	 */
	private SnapshotValue role;
	/**
	 * A boolean holder whose getter treats a missing holder as true. Clearing it therefore reads
	 * as true, the opposite of the false that most flags in this class give.
	 */
	private SnapshotValue useFeature;
	/**
	 * A String holder whose fallback is a literal path written in the getter, not an inherited
	 * DEFAULT_ constant. Changing that default means editing getConfigurationScript itself.
	 */
	private SnapshotValue configurationScript;
	/**
	 * The two manager access settings are plain Strings with comma-separated literal defaults. The
	 * two group access settings further down hold Collections and read through collectionValue
	 * instead of stringValue.
	 */
	private SnapshotValue projectManagerTrackingAccess;
	private SnapshotValue unitManagerTrackingAccess;
	/**
	 * Both group access holders store Collections, and their getters fall back to inherited
	 * DEFAULT_ constants when unset.
	 */
	private SnapshotValue generalGroupTrackingAccess;
	private SnapshotValue groupTrackingAccess;
	/**
	 * Both overlap flags read as false when unset, so an unset flag and a stored false are told
	 * apart only through getNull_Overlapping or getNull_OverlappingStandby.
	 */
	private SnapshotValue overlapping;
	private SnapshotValue overlappingStandby;
	/**
	 * Holds a String, not a boolean, so it is set and compared as text. assessableTimeMode is a
	 * second String with its own inherited default, and neither holder reads the other.
	 */
	private SnapshotValue useAssessableTime;
	private SnapshotValue assessableTimeMode;
	/**
	 * These four button_ flags each read as false when unset. button_NewChart and button_Create,
	 * declared further down, read as true instead.
	 */
	private SnapshotValue button_ShowAll;
	private SnapshotValue button_Close;
	private SnapshotValue button_ShowFreeJobs;
	private SnapshotValue button_DuplicateFreeJob;
	/**
	 * Each of the four hide flags reads false until it is set, so a fresh snapshot reports none of
	 * them as true.
	 */
	private SnapshotValue hideFilter;
	private SnapshotValue hideDaySelection;
	private SnapshotValue hideDayList;
	private SnapshotValue hideJobList;
	/**
	 * The customer, occupation, location, contract and cost-unit groups share one shape: a boolean
	 * switch and a startup…Expanded flag, both false when unset, plus a show…If String backed by
	 * an inherited DEFAULT_ constant.
	 */
	private SnapshotValue customerwiseTimeEntries;
	private SnapshotValue startupCustomerExpanded;
	private SnapshotValue showCustomerIf;
	private SnapshotValue occupations;
	/**
	 * The occupation group has one flag the other groups lack, allSubOccupations, which also reads
	 * false when unset.
	 */
	private SnapshotValue allSubOccupations;
	private SnapshotValue startupOccupationExpanded;
	private SnapshotValue showOccupationIf;
	private SnapshotValue locationOnTimeEntries;
	private SnapshotValue startupLocationExpanded;
	private SnapshotValue showLocationIf;
	private SnapshotValue extraContract;
	private SnapshotValue startupContractExpanded;
	private SnapshotValue showContractIf;
	private SnapshotValue costUnits;
	private SnapshotValue startupCostUnitExpanded;
	private SnapshotValue showCostUnitIf;
	/**
	 * The internal-note settings mix types: one boolean switch, four Strings (format, min, max,
	 * collection), each with an inherited default, and the boolean internalNoteNull.
	 */
	private SnapshotValue showInternalNoteField;
	private SnapshotValue internalNoteFormat;
	private SnapshotValue internalNoteMin;
	private SnapshotValue internalNoteMax;
	private SnapshotValue internalNoteCollection;
	private SnapshotValue internalNoteNull;
	/**
	 * Reads false when unset, like most flags here.
	 */
	private SnapshotValue independentStateAndTimeToCompletion;
	private SnapshotValue showCopyButton;
	/**
	 * The chart settings are three unrelated holders: a boolean button flag, a Collection named
	 * charts and a single String named chart.
	 */
	private SnapshotValue button_NewChart;
	private SnapshotValue charts;
	private SnapshotValue chart;
	private SnapshotValue showYesterday_ChartsEnd;
	/**
	 * jobListOrder holds a Collection with an inherited default. The String sorting key next to it
	 * falls back to a literal written in its getter.
	 */
	private SnapshotValue jobListOrder;
	private SnapshotValue defaultSortingJobListView;
	/**
	 * Of the three project-name flags, only withProjectNames reads true when unset.
	 * projectNamesFirst and useNameOfTopProject read false.
	 */
	private SnapshotValue projectNamesFirst;
	private SnapshotValue withProjectNames;
	private SnapshotValue useNameOfTopProject;
	/**
	 * The two job-description flags have opposite defaults: the employee flag reads true when
	 * unset, the numbers flag false.
	 */
	private SnapshotValue jobDescriptionWithoutEmployee;
	private SnapshotValue jobDescriptionWithoutNumbers;
	/**
	 * Holds an int. intValue is read only after getNull_MaxDescriptionLength is false, so the
	 * holder is never dereferenced while it is null.
	 */
	private SnapshotValue maxDescriptionLength;
	/**
	 * Of the four filter settings, three are booleans and filter_Project_Hierarchy1 is a String.
	 * Among the booleans only filter_FilterCustomers reads true when unset.
	 */
	private SnapshotValue filter_WithSubProjects;
	private SnapshotValue filter_FilterCustomers;
	private SnapshotValue filter_Project_Hierarchy2;
	private SnapshotValue filter_Project_Hierarchy1;
	private SnapshotValue showNoteFirst;
	private SnapshotValue showInternalNoteFirst;
	/**
	 * Two independent int counts. Each getter holds its own literal default.
	 */
	private SnapshotValue newFieldCount;
	private SnapshotValue addNewFieldCount;
	/**
	 * Two int format codes. Each getter falls back to 0, so a stored 0 reads the same as unset.
	 */
	private SnapshotValue durationFormat;
	private SnapshotValue durationFormatTimeToCompletion;
	/**
	 * A String with a literal default in its getter rather than an inherited constant.
	 */
	private SnapshotValue defaultTimeTrackerPeriod;
	/**
	 * warnOnOverwrite, ignoreProjectTimings, allowFutureTracking, suppressBreaks and
	 * noWarningProjectTimes read false when unset. allowChangeJobs and stopRunningJobsOnLeave,
	 * declared among them, read true.
	 */
	private SnapshotValue warnOnOverwrite;
	private SnapshotValue ignoreProjectTimings;
	private SnapshotValue allowChangeJobs;
	private SnapshotValue allowFutureTracking;
	private SnapshotValue stopRunningJobsOnLeave;
	private SnapshotValue suppressBreaks;
	private SnapshotValue noWarningProjectTimes;
	/**
	 * Three double limits, each with its own literal 24.0 fallback. Each is read through
	 * doubleValue.
	 */
	private SnapshotValue maximumAdvisedDailyWorktime;
	private SnapshotValue maximumAdvisedDailyProjecttime;
	private SnapshotValue maximumAdvisedDailyTotaltime;
	/**
	 * A Collection with an inherited default. customerPlausiCheck below is a String, also with an
	 * inherited default.
	 */
	private SnapshotValue excludePresenceFromTracking;
	private SnapshotValue customerPlausiCheck;
	/**
	 * Seven separate String holders, one per weekday. Each has its own fallback constant, so no
	 * day borrows another day's value.
	 */
	private SnapshotValue breaksMonday;
	private SnapshotValue breaksTuesday;
	private SnapshotValue breaksWednesday;
	private SnapshotValue breaksThursday;
	private SnapshotValue breaksFriday;
	private SnapshotValue breaksSaturday;
	private SnapshotValue breaksSunday;
	/**
	 * A String with an inherited default, unrelated to the weekday break settings above it.
	 */
	private SnapshotValue jobTimeConfig;
	/**
	 * In this block, button_Create, ProjectRestriction, DefaultOccupation, OnlyOneJob and
	 * OnlyOneJobPerStructure read true when unset. Every other createJob_ flag reads false.
	 */
	private SnapshotValue button_Create;
	private SnapshotValue createJob_ProjectRestriction;
	private SnapshotValue createJob_DefaultOccupation;
	private SnapshotValue createJob_HideOccupation;
	private SnapshotValue createJob_OnlyOneJob;
	private SnapshotValue createJob_OnlyOneJobPerStructure;
	private SnapshotValue createJob_ShowAllFields;
	private SnapshotValue createJob_SubProjectsOnly;
	private SnapshotValue createJob_ProjectCaptionIncludeTopProject;
	private SnapshotValue createJob_JobDescriptionIncludesSkill;
	private SnapshotValue createJob_JobPriority0;
	private SnapshotValue createJob_OnlyActiveProjects;
	private SnapshotValue createJob_EmployeeOccupations;
	/**
	 * normalizeTimes and restrictPresenceCollection read false when unset.
	 */
	private SnapshotValue normalizeTimes;
	private SnapshotValue restrictPresenceCollection;
	/**
	 * Holds an int whose getter falls back to -1 rather than 0.
	 */
	private SnapshotValue mostRecent;
	/**
	 * These four flags read false when unset: filter_Responsible, checkJobBreakTimes,
	 * excludedPresenceDeleteable and checkFullDayAbsences. skipDeniedAbsences below reads false
	 * too.
	 */
	private SnapshotValue filter_Responsible;
	private SnapshotValue checkJobBreakTimes;
	private SnapshotValue excludedPresenceDeleteable;
	private SnapshotValue checkFullDayAbsences;
	private SnapshotValue skipDeniedAbsences;
	/**
	 * The int stopwatch minutes fall back to 0. The two Strings after it fall back to the literal
	 * text "null", not to a null reference.
	 */
	private SnapshotValue addMinutesToStopWatch;
	private SnapshotValue addMinutesToStopWatchGroup;
	private SnapshotValue restrictAssessableTime;
	/**
	 * The last setting in the declaration order. has tests it last too, so an unknown name is
	 * compared against all 112 names before has returns false.
	 */
	private SnapshotValue presetOccupation;

	/**
	 * All fields start null, so every getter returns its default until a setter has run.
	 */
	public TimeTrackerSnapshot() {
	}

	/**
	 * Copies every setting through the public getters and setters, so original must not be null.
	 * The getters hand back the default for any setting that is unset, so the copy stores those
	 * defaults as explicit values and none of its fields is left null. A default changed later
	 * therefore does not reach this copy. No setter reads another field, so the order of these
	 * calls carries no meaning.
	 */
	public TimeTrackerSnapshot( TimeTracker original ) {

		// Copies the name first. Because getId reads getName, this line also gives the copy the
		// original's id.
		setName( original.getName() );
		setRole( original.getRole() );
		setUseFeature( original.getUseFeature() );
		// When the original reports its fallback path, the copy stores that path as an explicit
		// value, and getNull_ConfigurationScript on the copy then reports whether that holder is
		// null.
		setConfigurationScript( original.getConfigurationScript() );
		// Each access String is copied as returned. Nothing here splits, checks or reorders the
		// comma-separated text.
		setProjectManagerTrackingAccess( original.getProjectManagerTrackingAccess() );
		setUnitManagerTrackingAccess( original.getUnitManagerTrackingAccess() );
		// The Collection reference the original returns is passed straight to the setter. This
		// constructor makes no copy of its own.
		setGeneralGroupTrackingAccess( original.getGeneralGroupTrackingAccess() );
		setGroupTrackingAccess( original.getGroupTrackingAccess() );
		setOverlapping( original.getOverlapping() );
		setOverlappingStandby( original.getOverlappingStandby() );
		// Copied as a String, matching the String type of this setting.
		setUseAssessableTime( original.getUseAssessableTime() );
		setAssessableTimeMode( original.getAssessableTimeMode() );
		setButton_ShowAll( original.getButton_ShowAll() );
		setButton_Close( original.getButton_Close() );
		setButton_ShowFreeJobs( original.getButton_ShowFreeJobs() );
		setButton_DuplicateFreeJob( original.getButton_DuplicateFreeJob() );
		setHideFilter( original.getHideFilter() );
		setHideDaySelection( original.getHideDaySelection() );
		setHideDayList( original.getHideDayList() );
		setHideJobList( original.getHideJobList() );
		setCustomerwiseTimeEntries( original.getCustomerwiseTimeEntries() );
		setStartupCustomerExpanded( original.getStartupCustomerExpanded() );
		setShowCustomerIf( original.getShowCustomerIf() );
		// A boolean getter can only return true or false, so whatever state the original had, the
		// copy stores a definite flag.
		setOccupations( original.getOccupations() );
		setAllSubOccupations( original.getAllSubOccupations() );
		setStartupOccupationExpanded( original.getStartupOccupationExpanded() );
		setShowOccupationIf( original.getShowOccupationIf() );
		setLocationOnTimeEntries( original.getLocationOnTimeEntries() );
		setStartupLocationExpanded( original.getStartupLocationExpanded() );
		setShowLocationIf( original.getShowLocationIf() );
		setExtraContract( original.getExtraContract() );
		setStartupContractExpanded( original.getStartupContractExpanded() );
		setShowContractIf( original.getShowContractIf() );
		setCostUnits( original.getCostUnits() );
		setStartupCostUnitExpanded( original.getStartupCostUnitExpanded() );
		setShowCostUnitIf( original.getShowCostUnitIf() );
		setShowInternalNoteField( original.getShowInternalNoteField() );
		setInternalNoteFormat( original.getInternalNoteFormat() );
		// The min and max limits travel as Strings, so no numeric conversion or range check
		// happens during the copy.
		setInternalNoteMin( original.getInternalNoteMin() );
		setInternalNoteMax( original.getInternalNoteMax() );
		setInternalNoteCollection( original.getInternalNoteCollection() );
		setInternalNoteNull( original.getInternalNoteNull() );
		setIndependentStateAndTimeToCompletion( original.getIndependentStateAndTimeToCompletion() );
		setShowCopyButton( original.getShowCopyButton() );
		setButton_NewChart( original.getButton_NewChart() );
		// charts and chart are copied by separate calls, so one of them being unset in the
		// original has no effect on the other.
		setCharts( original.getCharts() );
		setChart( original.getChart() );
		setShowYesterday_ChartsEnd( original.getShowYesterday_ChartsEnd() );
		// The order Collection is handed over as the same reference that the original's getter
		// returned.
		setJobListOrder( original.getJobListOrder() );
		setDefaultSortingJobListView( original.getDefaultSortingJobListView() );
		setProjectNamesFirst( original.getProjectNamesFirst() );
		setWithProjectNames( original.getWithProjectNames() );
		setUseNameOfTopProject( original.getUseNameOfTopProject() );
		setJobDescriptionWithoutEmployee( original.getJobDescriptionWithoutEmployee() );
		setJobDescriptionWithoutNumbers( original.getJobDescriptionWithoutNumbers() );
		// If the original reports 150 because it is unset, the copy stores 150 as a real value.
		// getNull_MaxDescriptionLength on the copy then reports whether that holder is null, not
		// whether the original was unset.
		setMaxDescriptionLength( original.getMaxDescriptionLength() );
		setFilter_WithSubProjects( original.getFilter_WithSubProjects() );
		setFilter_FilterCustomers( original.getFilter_FilterCustomers() );
		setFilter_Project_Hierarchy2( original.getFilter_Project_Hierarchy2() );
		setFilter_Project_Hierarchy1( original.getFilter_Project_Hierarchy1() );
		setShowNoteFirst( original.getShowNoteFirst() );
		setShowInternalNoteFirst( original.getShowInternalNoteFirst() );
		// The two field counts are copied independently, so an original with one set and one unset
		// still gives two stored values here.
		setNewFieldCount( original.getNewFieldCount() );
		setAddNewFieldCount( original.getAddNewFieldCount() );
		setDurationFormat( original.getDurationFormat() );
		setDurationFormatTimeToCompletion( original.getDurationFormatTimeToCompletion() );
		setDefaultTimeTrackerPeriod( original.getDefaultTimeTrackerPeriod() );
		setWarnOnOverwrite( original.getWarnOnOverwrite() );
		setIgnoreProjectTimings( original.getIgnoreProjectTimings() );
		setAllowChangeJobs( original.getAllowChangeJobs() );
		setAllowFutureTracking( original.getAllowFutureTracking() );
		setStopRunningJobsOnLeave( original.getStopRunningJobsOnLeave() );
		setSuppressBreaks( original.getSuppressBreaks() );
		setNoWarningProjectTimes( original.getNoWarningProjectTimes() );
		// Each double limit passes through unchanged. A fallback of 24.0 on the original becomes a
		// stored 24.0 on the copy.
		setMaximumAdvisedDailyWorktime( original.getMaximumAdvisedDailyWorktime() );
		setMaximumAdvisedDailyProjecttime( original.getMaximumAdvisedDailyProjecttime() );
		setMaximumAdvisedDailyTotaltime( original.getMaximumAdvisedDailyTotaltime() );
		setExcludePresenceFromTracking( original.getExcludePresenceFromTracking() );
		setCustomerPlausiCheck( original.getCustomerPlausiCheck() );
		// The seven weekday settings are copied one call each. A day left unset in the original
		// becomes that day's fallback value stored in the copy.
		setBreaksMonday( original.getBreaksMonday() );
		setBreaksTuesday( original.getBreaksTuesday() );
		setBreaksWednesday( original.getBreaksWednesday() );
		setBreaksThursday( original.getBreaksThursday() );
		setBreaksFriday( original.getBreaksFriday() );
		setBreaksSaturday( original.getBreaksSaturday() );
		setBreaksSunday( original.getBreaksSunday() );
		// Copied as a String with no parsing.
		setJobTimeConfig( original.getJobTimeConfig() );
		setButton_Create( original.getButton_Create() );
		setCreateJob_ProjectRestriction( original.getCreateJob_ProjectRestriction() );
		setCreateJob_DefaultOccupation( original.getCreateJob_DefaultOccupation() );
		setCreateJob_HideOccupation( original.getCreateJob_HideOccupation() );
		setCreateJob_OnlyOneJob( original.getCreateJob_OnlyOneJob() );
		setCreateJob_OnlyOneJobPerStructure( original.getCreateJob_OnlyOneJobPerStructure() );
		setCreateJob_ShowAllFields( original.getCreateJob_ShowAllFields() );
		setCreateJob_SubProjectsOnly( original.getCreateJob_SubProjectsOnly() );
		setCreateJob_ProjectCaptionIncludeTopProject( original.getCreateJob_ProjectCaptionIncludeTopProject() );
		setCreateJob_JobDescriptionIncludesSkill( original.getCreateJob_JobDescriptionIncludesSkill() );
		setCreateJob_JobPriority0( original.getCreateJob_JobPriority0() );
		setCreateJob_OnlyActiveProjects( original.getCreateJob_OnlyActiveProjects() );
		setCreateJob_EmployeeOccupations( original.getCreateJob_EmployeeOccupations() );
		setNormalizeTimes( original.getNormalizeTimes() );
		setRestrictPresenceCollection( original.getRestrictPresenceCollection() );
		// A -1 the original returns because it is unset is stored in the copy as an explicit -1,
		// so the copy's getter returns -1 from the stored value, not from the fallback branch.
		setMostRecent( original.getMostRecent() );
		setFilter_Responsible( original.getFilter_Responsible() );
		setCheckJobBreakTimes( original.getCheckJobBreakTimes() );
		setExcludedPresenceDeleteable( original.getExcludedPresenceDeleteable() );
		setCheckFullDayAbsences( original.getCheckFullDayAbsences() );
		setSkipDeniedAbsences( original.getSkipDeniedAbsences() );
		// A fallback 0 in the original becomes a stored 0 in the copy.
		setAddMinutesToStopWatch( original.getAddMinutesToStopWatch() );
		// If the original is a TimeTrackerSnapshot with this setting unset, its getter returns the
		// text "null", and the copy stores that four-character string as a real value.
		setAddMinutesToStopWatchGroup( original.getAddMinutesToStopWatchGroup() );
		// The same applies here: the text "null" from an unset original becomes stored text in the
		// copy.
		setRestrictAssessableTime( original.getRestrictAssessableTime() );
		// The last copy call. After it, every holder in the copy has been assigned by a setter, so
		// has returns true for every field name it knows.
		setPresetOccupation( original.getPresetOccupation() );
	}

	// =================================================================
	// Creating interface methods
	// =================================================================

	public String getName() {
		// An unset name yields the inherited constant DEFAULT_Name. getId delegates here, so a
		// snapshot without a name still reports that default as its id.
		if( getNull_Name() ) {
			return DEFAULT_Name;
		}
		// Reached only when getNull_Name is false, so this.name is non-null here. stringValue
		// reads the stored text.
		return this.name.stringValue();
	}

	/**
	 * Each call replaces the holder with a new SnapshotValue; the old one is dropped, not
	 * modified. A null argument is stored as given, and whether the getter then falls back depends
	 * on what isNull reports for it.
	 */
	public void setName( String value ) {
		this.name = new SnapshotValue( value );

	}

	/**
	 * Two states count as unset: the field is null (never assigned, or cleared by setNull_Name),
	 * or it holds a SnapshotValue whose isNull is true. Every getNull_X below uses the same
	 * two-part test.
	 */
	public boolean getNull_Name() {
		return this.name == null || this.name.isNull();
	}

	/**
	 * After this call getName, and therefore getId, returns DEFAULT_Name.
	 */
	public void setNull_Name() {
		this.name = null;
	}

	/**
	 * Follows the same pattern as getName but is not tied to the id.
	 */
	public String getRole() {
		if( getNull_Role() ) {
			// DEFAULT_Role comes from an implemented or inherited type, not from this class, so
			// changing it affects every snapshot with role unset.
			return DEFAULT_Role;
		}
		return this.role.stringValue();
	}

	public void setRole( String value ) {
		// setRole(null) still creates a holder, so has("role") becomes true even if getRole then
		// falls back because the holder reports isNull.
		this.role = new SnapshotValue( value );

	}

	public boolean getNull_Role() {
		return this.role == null || this.role.isNull();
	}

	public void setNull_Role() {
		// Dropping the holder makes has("role") false as well as making getNull_Role true.
		this.role = null;
	}

	/**
	 * Unlike most flags here, an unset useFeature reads as true.
	 */
	public boolean getUseFeature() {
		if( getNull_UseFeature() ) {
			return true;
		}
		// With the fallback above, a false from this getter can only come from a stored false.
		return this.useFeature.booleanValue();
	}

	public void setUseFeature( boolean value ) {
		// A stored true reads exactly like the unset state through getUseFeature.
		// getNull_UseFeature or has("useFeature") is needed to tell them apart.
		this.useFeature = new SnapshotValue( value );

	}

	public boolean getNull_UseFeature() {
		return this.useFeature == null || this.useFeature.isNull();
	}

	public void setNull_UseFeature() {
		// After this, getUseFeature reads true again, not false.
		this.useFeature = null;
	}

	public String getConfigurationScript() {
		if( getNull_ConfigurationScript() ) {
			// An unset script falls back to this fixed relative path, not to an inherited
			// constant.
			return "scripts/TimeTrackerConfiguration.js";
		}
		// Example: setConfigurationScript("custom.js") makes this return "custom.js"; a later
		// setNull_ConfigurationScript returns it to the literal path.
		return this.configurationScript.stringValue();
	}

	public void setConfigurationScript( String value ) {
		// The path is stored as given, with no check that a file exists or that the text is
		// non-empty.
		this.configurationScript = new SnapshotValue( value );

	}

	public boolean getNull_ConfigurationScript() {
		return this.configurationScript == null || this.configurationScript.isNull();
	}

	public void setNull_ConfigurationScript() {
		this.configurationScript = null;
	}

	public String getProjectManagerTrackingAccess() {
		if( getNull_ProjectManagerTrackingAccess() ) {
			// An unset value returns this literal string as it stands. unitManagerTrackingAccess
			// has its own copy of the same literal, so changing one default leaves the other
			// untouched.
			return "8,7,4";
		}
		// The stored text is returned as it is; nothing here parses the list.
		return this.projectManagerTrackingAccess.stringValue();
	}

	public void setProjectManagerTrackingAccess( String value ) {
		// A null argument is wrapped like any other value, so the result of
		// getProjectManagerTrackingAccess then depends on what the holder's isNull reports.
		this.projectManagerTrackingAccess = new SnapshotValue( value );

	}

	public boolean getNull_ProjectManagerTrackingAccess() {
		return this.projectManagerTrackingAccess == null || this.projectManagerTrackingAccess.isNull();
	}

	public void setNull_ProjectManagerTrackingAccess() {
		// Clearing this holder does not touch unitManagerTrackingAccess, even though both fall
		// back to the same literal.
		this.projectManagerTrackingAccess = null;
	}

	public String getUnitManagerTrackingAccess() {
		if( getNull_UnitManagerTrackingAccess() ) {
			// Independent of projectManagerTrackingAccess, although both defaults read the same.
			return "8,7,4";
		}
		// Returns the stored text unchanged, exactly as getProjectManagerTrackingAccess does for
		// its own field.
		return this.unitManagerTrackingAccess.stringValue();
	}

	public void setUnitManagerTrackingAccess( String value ) {
		this.unitManagerTrackingAccess = new SnapshotValue( value );

	}

	public boolean getNull_UnitManagerTrackingAccess() {
		return this.unitManagerTrackingAccess == null || this.unitManagerTrackingAccess.isNull();
	}

	public void setNull_UnitManagerTrackingAccess() {
		// Afterwards the getter returns its own literal copy of the default.
		this.unitManagerTrackingAccess = null;
	}

	/**
	 * Unset returns the inherited DEFAULT_GeneralGroupTrackingAccess. Once set, the getter returns
	 * the holder's collectionValue.
	 */
	public Collection getGeneralGroupTrackingAccess() {
		if( getNull_GeneralGroupTrackingAccess() ) {
			return DEFAULT_GeneralGroupTrackingAccess;
		}
		// Returns whatever collectionValue yields. This method adds no defensive copy of its own.
		return this.generalGroupTrackingAccess.collectionValue();
	}

	public void setGeneralGroupTrackingAccess( Collection value ) {
		// A null Collection is wrapped as given. has("generalGroupTrackingAccess") is then true
		// while getNull_GeneralGroupTrackingAccess depends on isNull.
		this.generalGroupTrackingAccess = new SnapshotValue( value );

	}

	public boolean getNull_GeneralGroupTrackingAccess() {
		return this.generalGroupTrackingAccess == null || this.generalGroupTrackingAccess.isNull();
	}

	public void setNull_GeneralGroupTrackingAccess() {
		this.generalGroupTrackingAccess = null;
	}

	/**
	 * Unset returns the inherited DEFAULT_GroupTrackingAccess. This is a separate setting from
	 * generalGroupTrackingAccess.
	 */
	public Collection getGroupTrackingAccess() {
		if( getNull_GroupTrackingAccess() ) {
			return DEFAULT_GroupTrackingAccess;
		}
		// Read through collectionValue, separately from the general group setting.
		return this.groupTrackingAccess.collectionValue();
	}

	public void setGroupTrackingAccess( Collection value ) {
		this.groupTrackingAccess = new SnapshotValue( value );

	}

	public boolean getNull_GroupTrackingAccess() {
		return this.groupTrackingAccess == null || this.groupTrackingAccess.isNull();
	}

	public void setNull_GroupTrackingAccess() {
		// Clears only this holder. generalGroupTrackingAccess keeps its value.
		this.groupTrackingAccess = null;
	}

	public boolean getOverlapping() {
		if( getNull_Overlapping() ) {
			return false;
		}
		// An unset flag and a stored false both yield false here. Only getNull_Overlapping shows
		// whether a value was chosen.
		return this.overlapping.booleanValue();
	}

	public void setOverlapping( boolean value ) {
		this.overlapping = new SnapshotValue( value );

	}

	public boolean getNull_Overlapping() {
		return this.overlapping == null || this.overlapping.isNull();
	}

	public void setNull_Overlapping() {
		this.overlapping = null;
	}

	public boolean getOverlappingStandby() {
		if( getNull_OverlappingStandby() ) {
			return false;
		}
		// Same rule as getOverlapping, applied to a separate holder.
		return this.overlappingStandby.booleanValue();
	}

	public void setOverlappingStandby( boolean value ) {
		this.overlappingStandby = new SnapshotValue( value );

	}

	public boolean getNull_OverlappingStandby() {
		return this.overlappingStandby == null || this.overlappingStandby.isNull();
	}

	public void setNull_OverlappingStandby() {
		this.overlappingStandby = null;
	}

	/**
	 * This setting is a String, not a flag. Unset returns the inherited DEFAULT_UseAssessableTime.
	 */
	public String getUseAssessableTime() {
		if( getNull_UseAssessableTime() ) {
			return DEFAULT_UseAssessableTime;
		}
		// Returned as text. Callers that need a yes/no answer must interpret the String
		// themselves.
		return this.useAssessableTime.stringValue();
	}

	public void setUseAssessableTime( String value ) {
		this.useAssessableTime = new SnapshotValue( value );

	}

	public boolean getNull_UseAssessableTime() {
		return this.useAssessableTime == null || this.useAssessableTime.isNull();
	}

	public void setNull_UseAssessableTime() {
		this.useAssessableTime = null;
	}

	public String getAssessableTimeMode() {
		if( getNull_AssessableTimeMode() ) {
			// Inherited constant, cleared and set independently of useAssessableTime.
			return DEFAULT_AssessableTimeMode;
		}
		return this.assessableTimeMode.stringValue();
	}

	public void setAssessableTimeMode( String value ) {
		this.assessableTimeMode = new SnapshotValue( value );

	}

	public boolean getNull_AssessableTimeMode() {
		return this.assessableTimeMode == null || this.assessableTimeMode.isNull();
	}

	public void setNull_AssessableTimeMode() {
		this.assessableTimeMode = null;
	}

	public boolean getButton_ShowAll() {
		if( getNull_Button_ShowAll() ) {
			return false;
		}
		// Returns the stored flag. When unset, the branch above has already returned false.
		return this.button_ShowAll.booleanValue();
	}

	public void setButton_ShowAll( boolean value ) {
		this.button_ShowAll = new SnapshotValue( value );

	}

	public boolean getNull_Button_ShowAll() {
		return this.button_ShowAll == null || this.button_ShowAll.isNull();
	}

	public void setNull_Button_ShowAll() {
		this.button_ShowAll = null;
	}

	public boolean getButton_Close() {
		if( getNull_Button_Close() ) {
			return false;
		}
		// The Close flag follows the same false-when-unset rule as the other three button flags in
		// its group.
		return this.button_Close.booleanValue();
	}

	public void setButton_Close( boolean value ) {
		this.button_Close = new SnapshotValue( value );

	}

	public boolean getNull_Button_Close() {
		return this.button_Close == null || this.button_Close.isNull();
	}

	public void setNull_Button_Close() {
		this.button_Close = null;
	}

	public boolean getButton_ShowFreeJobs() {
		if( getNull_Button_ShowFreeJobs() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.button_ShowFreeJobs.booleanValue();
	}

	public void setButton_ShowFreeJobs( boolean value ) {
		this.button_ShowFreeJobs = new SnapshotValue( value );

	}

	public boolean getNull_Button_ShowFreeJobs() {
		return this.button_ShowFreeJobs == null || this.button_ShowFreeJobs.isNull();
	}

	public void setNull_Button_ShowFreeJobs() {
		this.button_ShowFreeJobs = null;
	}

	public boolean getButton_DuplicateFreeJob() {
		if( getNull_Button_DuplicateFreeJob() ) {
			return false;
		}
		// Unset and a stored false read the same here.
		return this.button_DuplicateFreeJob.booleanValue();
	}

	public void setButton_DuplicateFreeJob( boolean value ) {
		this.button_DuplicateFreeJob = new SnapshotValue( value );

	}

	public boolean getNull_Button_DuplicateFreeJob() {
		return this.button_DuplicateFreeJob == null || this.button_DuplicateFreeJob.isNull();
	}

	public void setNull_Button_DuplicateFreeJob() {
		this.button_DuplicateFreeJob = null;
	}

	public boolean getHideFilter() {
		if( getNull_HideFilter() ) {
			return false;
		}
		// Returns the stored flag. Unset returns false in the branch above.
		return this.hideFilter.booleanValue();
	}

	public void setHideFilter( boolean value ) {
		this.hideFilter = new SnapshotValue( value );

	}

	public boolean getNull_HideFilter() {
		return this.hideFilter == null || this.hideFilter.isNull();
	}

	public void setNull_HideFilter() {
		this.hideFilter = null;
	}

	public boolean getHideDaySelection() {
		if( getNull_HideDaySelection() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.hideDaySelection.booleanValue();
	}

	public void setHideDaySelection( boolean value ) {
		this.hideDaySelection = new SnapshotValue( value );

	}

	public boolean getNull_HideDaySelection() {
		return this.hideDaySelection == null || this.hideDaySelection.isNull();
	}

	public void setNull_HideDaySelection() {
		this.hideDaySelection = null;
	}

	public boolean getHideDayList() {
		if( getNull_HideDayList() ) {
			return false;
		}
		// Returns the stored flag. The other hide flags are read from their own holders.
		return this.hideDayList.booleanValue();
	}

	public void setHideDayList( boolean value ) {
		this.hideDayList = new SnapshotValue( value );

	}

	public boolean getNull_HideDayList() {
		return this.hideDayList == null || this.hideDayList.isNull();
	}

	public void setNull_HideDayList() {
		this.hideDayList = null;
	}

	public boolean getHideJobList() {
		if( getNull_HideJobList() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.hideJobList.booleanValue();
	}

	public void setHideJobList( boolean value ) {
		this.hideJobList = new SnapshotValue( value );

	}

	public boolean getNull_HideJobList() {
		return this.hideJobList == null || this.hideJobList.isNull();
	}

	public void setNull_HideJobList() {
		this.hideJobList = null;
	}

	public boolean getCustomerwiseTimeEntries() {
		if( getNull_CustomerwiseTimeEntries() ) {
			return false;
		}
		// This is the switch of the customer group. startupCustomerExpanded and showCustomerIf are
		// stored apart from it.
		return this.customerwiseTimeEntries.booleanValue();
	}

	public void setCustomerwiseTimeEntries( boolean value ) {
		this.customerwiseTimeEntries = new SnapshotValue( value );

	}

	public boolean getNull_CustomerwiseTimeEntries() {
		return this.customerwiseTimeEntries == null || this.customerwiseTimeEntries.isNull();
	}

	public void setNull_CustomerwiseTimeEntries() {
		this.customerwiseTimeEntries = null;
	}

	public boolean getStartupCustomerExpanded() {
		if( getNull_StartupCustomerExpanded() ) {
			return false;
		}
		// Read independently of customerwiseTimeEntries; setting one never changes the other.
		return this.startupCustomerExpanded.booleanValue();
	}

	public void setStartupCustomerExpanded( boolean value ) {
		this.startupCustomerExpanded = new SnapshotValue( value );

	}

	public boolean getNull_StartupCustomerExpanded() {
		return this.startupCustomerExpanded == null || this.startupCustomerExpanded.isNull();
	}

	public void setNull_StartupCustomerExpanded() {
		this.startupCustomerExpanded = null;
	}

	public String getShowCustomerIf() {
		if( getNull_ShowCustomerIf() ) {
			// An inherited constant, like the other show…If fallbacks in the later groups.
			return DEFAULT_ShowCustomerIf;
		}
		return this.showCustomerIf.stringValue();
	}

	public void setShowCustomerIf( String value ) {
		this.showCustomerIf = new SnapshotValue( value );

	}

	public boolean getNull_ShowCustomerIf() {
		return this.showCustomerIf == null || this.showCustomerIf.isNull();
	}

	public void setNull_ShowCustomerIf() {
		this.showCustomerIf = null;
	}

	public boolean getOccupations() {
		if( getNull_Occupations() ) {
			return false;
		}
		// The occupation switch. Its two companion flags and showOccupationIf each have their own
		// holder.
		return this.occupations.booleanValue();
	}

	public void setOccupations( boolean value ) {
		this.occupations = new SnapshotValue( value );

	}

	public boolean getNull_Occupations() {
		return this.occupations == null || this.occupations.isNull();
	}

	public void setNull_Occupations() {
		this.occupations = null;
	}

	public boolean getAllSubOccupations() {
		if( getNull_AllSubOccupations() ) {
			return false;
		}
		// Only a stored true makes this return true; unset reads false.
		return this.allSubOccupations.booleanValue();
	}

	public void setAllSubOccupations( boolean value ) {
		this.allSubOccupations = new SnapshotValue( value );

	}

	public boolean getNull_AllSubOccupations() {
		return this.allSubOccupations == null || this.allSubOccupations.isNull();
	}

	public void setNull_AllSubOccupations() {
		this.allSubOccupations = null;
	}

	public boolean getStartupOccupationExpanded() {
		if( getNull_StartupOccupationExpanded() ) {
			return false;
		}
		return this.startupOccupationExpanded.booleanValue();
	}

	public void setStartupOccupationExpanded( boolean value ) {
		this.startupOccupationExpanded = new SnapshotValue( value );

	}

	public boolean getNull_StartupOccupationExpanded() {
		return this.startupOccupationExpanded == null || this.startupOccupationExpanded.isNull();
	}

	public void setNull_StartupOccupationExpanded() {
		this.startupOccupationExpanded = null;
	}

	public String getShowOccupationIf() {
		if( getNull_ShowOccupationIf() ) {
			// Falls back to the inherited occupation constant, which is separate from the customer
			// one.
			return DEFAULT_ShowOccupationIf;
		}
		return this.showOccupationIf.stringValue();
	}

	public void setShowOccupationIf( String value ) {
		this.showOccupationIf = new SnapshotValue( value );

	}

	public boolean getNull_ShowOccupationIf() {
		return this.showOccupationIf == null || this.showOccupationIf.isNull();
	}

	public void setNull_ShowOccupationIf() {
		this.showOccupationIf = null;
	}

	public boolean getLocationOnTimeEntries() {
		if( getNull_LocationOnTimeEntries() ) {
			return false;
		}
		// The location switch. Unset reads false.
		return this.locationOnTimeEntries.booleanValue();
	}

	public void setLocationOnTimeEntries( boolean value ) {
		this.locationOnTimeEntries = new SnapshotValue( value );

	}

	public boolean getNull_LocationOnTimeEntries() {
		return this.locationOnTimeEntries == null || this.locationOnTimeEntries.isNull();
	}

	public void setNull_LocationOnTimeEntries() {
		this.locationOnTimeEntries = null;
	}

	public boolean getStartupLocationExpanded() {
		if( getNull_StartupLocationExpanded() ) {
			return false;
		}
		return this.startupLocationExpanded.booleanValue();
	}

	public void setStartupLocationExpanded( boolean value ) {
		this.startupLocationExpanded = new SnapshotValue( value );

	}

	public boolean getNull_StartupLocationExpanded() {
		return this.startupLocationExpanded == null || this.startupLocationExpanded.isNull();
	}

	public void setNull_StartupLocationExpanded() {
		this.startupLocationExpanded = null;
	}

	public String getShowLocationIf() {
		if( getNull_ShowLocationIf() ) {
			// Falls back to the inherited location constant.
			return DEFAULT_ShowLocationIf;
		}
		return this.showLocationIf.stringValue();
	}

	public void setShowLocationIf( String value ) {
		this.showLocationIf = new SnapshotValue( value );

	}

	public boolean getNull_ShowLocationIf() {
		return this.showLocationIf == null || this.showLocationIf.isNull();
	}

	public void setNull_ShowLocationIf() {
		this.showLocationIf = null;
	}

	public boolean getExtraContract() {
		if( getNull_ExtraContract() ) {
			return false;
		}
		// The contract switch. Unset reads false.
		return this.extraContract.booleanValue();
	}

	public void setExtraContract( boolean value ) {
		this.extraContract = new SnapshotValue( value );

	}

	public boolean getNull_ExtraContract() {
		return this.extraContract == null || this.extraContract.isNull();
	}

	public void setNull_ExtraContract() {
		this.extraContract = null;
	}

	public boolean getStartupContractExpanded() {
		if( getNull_StartupContractExpanded() ) {
			return false;
		}
		return this.startupContractExpanded.booleanValue();
	}

	public void setStartupContractExpanded( boolean value ) {
		this.startupContractExpanded = new SnapshotValue( value );

	}

	public boolean getNull_StartupContractExpanded() {
		return this.startupContractExpanded == null || this.startupContractExpanded.isNull();
	}

	public void setNull_StartupContractExpanded() {
		this.startupContractExpanded = null;
	}

	public String getShowContractIf() {
		if( getNull_ShowContractIf() ) {
			// Falls back to the inherited contract constant.
			return DEFAULT_ShowContractIf;
		}
		return this.showContractIf.stringValue();
	}

	public void setShowContractIf( String value ) {
		this.showContractIf = new SnapshotValue( value );

	}

	public boolean getNull_ShowContractIf() {
		return this.showContractIf == null || this.showContractIf.isNull();
	}

	public void setNull_ShowContractIf() {
		this.showContractIf = null;
	}

	public boolean getCostUnits() {
		if( getNull_CostUnits() ) {
			return false;
		}
		// The cost-unit switch. Unset reads false.
		return this.costUnits.booleanValue();
	}

	public void setCostUnits( boolean value ) {
		this.costUnits = new SnapshotValue( value );

	}

	public boolean getNull_CostUnits() {
		return this.costUnits == null || this.costUnits.isNull();
	}

	public void setNull_CostUnits() {
		this.costUnits = null;
	}

	public boolean getStartupCostUnitExpanded() {
		if( getNull_StartupCostUnitExpanded() ) {
			return false;
		}
		return this.startupCostUnitExpanded.booleanValue();
	}

	public void setStartupCostUnitExpanded( boolean value ) {
		this.startupCostUnitExpanded = new SnapshotValue( value );

	}

	public boolean getNull_StartupCostUnitExpanded() {
		return this.startupCostUnitExpanded == null || this.startupCostUnitExpanded.isNull();
	}

	public void setNull_StartupCostUnitExpanded() {
		this.startupCostUnitExpanded = null;
	}

	public String getShowCostUnitIf() {
		if( getNull_ShowCostUnitIf() ) {
			// Falls back to the inherited cost-unit constant.
			return DEFAULT_ShowCostUnitIf;
		}
		return this.showCostUnitIf.stringValue();
	}

	public void setShowCostUnitIf( String value ) {
		this.showCostUnitIf = new SnapshotValue( value );

	}

	public boolean getNull_ShowCostUnitIf() {
		return this.showCostUnitIf == null || this.showCostUnitIf.isNull();
	}

	public void setNull_ShowCostUnitIf() {
		this.showCostUnitIf = null;
	}

	public boolean getShowInternalNoteField() {
		if( getNull_ShowInternalNoteField() ) {
			return false;
		}
		// The internal-note switch is stored apart from the four String note settings that follow.
		return this.showInternalNoteField.booleanValue();
	}

	public void setShowInternalNoteField( boolean value ) {
		this.showInternalNoteField = new SnapshotValue( value );

	}

	public boolean getNull_ShowInternalNoteField() {
		return this.showInternalNoteField == null || this.showInternalNoteField.isNull();
	}

	public void setNull_ShowInternalNoteField() {
		this.showInternalNoteField = null;
	}

	public String getInternalNoteFormat() {
		if( getNull_InternalNoteFormat() ) {
			// Returned as stored text, with no format validation here.
			return DEFAULT_InternalNoteFormat;
		}
		return this.internalNoteFormat.stringValue();
	}

	public void setInternalNoteFormat( String value ) {
		this.internalNoteFormat = new SnapshotValue( value );

	}

	public boolean getNull_InternalNoteFormat() {
		return this.internalNoteFormat == null || this.internalNoteFormat.isNull();
	}

	public void setNull_InternalNoteFormat() {
		this.internalNoteFormat = null;
	}

	/**
	 * Limits are held as Strings, not numbers. Unset returns the inherited
	 * DEFAULT_InternalNoteMin.
	 */
	public String getInternalNoteMin() {
		if( getNull_InternalNoteMin() ) {
			return DEFAULT_InternalNoteMin;
		}
		// The text is returned unconverted. Example: a stored "3" comes back as "3", not as the
		// int 3.
		return this.internalNoteMin.stringValue();
	}

	public void setInternalNoteMin( String value ) {
		// A non-numeric String is accepted here. Nothing checks it against internalNoteMax.
		this.internalNoteMin = new SnapshotValue( value );

	}

	public boolean getNull_InternalNoteMin() {
		return this.internalNoteMin == null || this.internalNoteMin.isNull();
	}

	public void setNull_InternalNoteMin() {
		this.internalNoteMin = null;
	}

	/**
	 * Held as a String. Unset returns the inherited DEFAULT_InternalNoteMax.
	 */
	public String getInternalNoteMax() {
		if( getNull_InternalNoteMax() ) {
			return DEFAULT_InternalNoteMax;
		}
		// Returned as text. Min and max are never compared with each other in this class.
		return this.internalNoteMax.stringValue();
	}

	public void setInternalNoteMax( String value ) {
		this.internalNoteMax = new SnapshotValue( value );

	}

	public boolean getNull_InternalNoteMax() {
		return this.internalNoteMax == null || this.internalNoteMax.isNull();
	}

	public void setNull_InternalNoteMax() {
		this.internalNoteMax = null;
	}

	public String getInternalNoteCollection() {
		if( getNull_InternalNoteCollection() ) {
			return DEFAULT_InternalNoteCollection;
		}
		// Despite the name, this returns a String, not a Collection, read through stringValue.
		return this.internalNoteCollection.stringValue();
	}

	public void setInternalNoteCollection( String value ) {
		this.internalNoteCollection = new SnapshotValue( value );

	}

	public boolean getNull_InternalNoteCollection() {
		return this.internalNoteCollection == null || this.internalNoteCollection.isNull();
	}

	public void setNull_InternalNoteCollection() {
		this.internalNoteCollection = null;
	}

	/**
	 * This is a stored flag like the others, despite its name. Unset reads as false, and
	 * getNull_InternalNoteNull reports whether the flag itself is set.
	 */
	public boolean getInternalNoteNull() {
		if( getNull_InternalNoteNull() ) {
			return false;
		}
		// Reached only when a holder exists and does not report isNull.
		return this.internalNoteNull.booleanValue();
	}

	public void setInternalNoteNull( boolean value ) {
		// setInternalNoteNull(false) makes getNull_InternalNoteNull false while
		// getInternalNoteNull also stays false.
		this.internalNoteNull = new SnapshotValue( value );

	}

	public boolean getNull_InternalNoteNull() {
		return this.internalNoteNull == null || this.internalNoteNull.isNull();
	}

	public void setNull_InternalNoteNull() {
		this.internalNoteNull = null;
	}

	public boolean getIndependentStateAndTimeToCompletion() {
		if( getNull_IndependentStateAndTimeToCompletion() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.independentStateAndTimeToCompletion.booleanValue();
	}

	public void setIndependentStateAndTimeToCompletion( boolean value ) {
		this.independentStateAndTimeToCompletion = new SnapshotValue( value );

	}

	public boolean getNull_IndependentStateAndTimeToCompletion() {
		return this.independentStateAndTimeToCompletion == null || this.independentStateAndTimeToCompletion.isNull();
	}

	public void setNull_IndependentStateAndTimeToCompletion() {
		this.independentStateAndTimeToCompletion = null;
	}

	public boolean getShowCopyButton() {
		if( getNull_ShowCopyButton() ) {
			return false;
		}
		// Returns the stored flag. Unset reads false.
		return this.showCopyButton.booleanValue();
	}

	public void setShowCopyButton( boolean value ) {
		this.showCopyButton = new SnapshotValue( value );

	}

	public boolean getNull_ShowCopyButton() {
		return this.showCopyButton == null || this.showCopyButton.isNull();
	}

	public void setNull_ShowCopyButton() {
		this.showCopyButton = null;
	}

	public boolean getButton_NewChart() {
		if( getNull_Button_NewChart() ) {
			// Unset reads as true, one of the few flags here with a true default.
			return true;
		}
		// A false from this getter can only come from a stored false.
		return this.button_NewChart.booleanValue();
	}

	public void setButton_NewChart( boolean value ) {
		this.button_NewChart = new SnapshotValue( value );

	}

	public boolean getNull_Button_NewChart() {
		return this.button_NewChart == null || this.button_NewChart.isNull();
	}

	public void setNull_Button_NewChart() {
		// After clearing, getButton_NewChart reads true again.
		this.button_NewChart = null;
	}

	/**
	 * Unset returns the inherited DEFAULT_Charts collection. The single chart setting below is
	 * stored separately.
	 */
	public Collection getCharts() {
		if( getNull_Charts() ) {
			return DEFAULT_Charts;
		}
		// Returns the stored Collection through collectionValue.
		return this.charts.collectionValue();
	}

	public void setCharts( Collection value ) {
		this.charts = new SnapshotValue( value );

	}

	public boolean getNull_Charts() {
		return this.charts == null || this.charts.isNull();
	}

	public void setNull_Charts() {
		this.charts = null;
	}

	/**
	 * Stored independently of charts. Setting one does not change the other.
	 */
	public String getChart() {
		if( getNull_Chart() ) {
			return DEFAULT_Chart;
		}
		// Returns the single stored chart text.
		return this.chart.stringValue();
	}

	public void setChart( String value ) {
		this.chart = new SnapshotValue( value );

	}

	public boolean getNull_Chart() {
		return this.chart == null || this.chart.isNull();
	}

	public void setNull_Chart() {
		this.chart = null;
	}

	public boolean getShowYesterday_ChartsEnd() {
		if( getNull_ShowYesterday_ChartsEnd() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.showYesterday_ChartsEnd.booleanValue();
	}

	public void setShowYesterday_ChartsEnd( boolean value ) {
		this.showYesterday_ChartsEnd = new SnapshotValue( value );

	}

	public boolean getNull_ShowYesterday_ChartsEnd() {
		return this.showYesterday_ChartsEnd == null || this.showYesterday_ChartsEnd.isNull();
	}

	public void setNull_ShowYesterday_ChartsEnd() {
		this.showYesterday_ChartsEnd = null;
	}

	/**
	 * Unset returns the inherited DEFAULT_JobListOrder collection. defaultSortingJobListView is a
	 * separate String setting.
	 */
	public Collection getJobListOrder() {
		if( getNull_JobListOrder() ) {
			return DEFAULT_JobListOrder;
		}
		// Returns the stored Collection through collectionValue.
		return this.jobListOrder.collectionValue();
	}

	public void setJobListOrder( Collection value ) {
		this.jobListOrder = new SnapshotValue( value );

	}

	public boolean getNull_JobListOrder() {
		return this.jobListOrder == null || this.jobListOrder.isNull();
	}

	public void setNull_JobListOrder() {
		this.jobListOrder = null;
	}

	public String getDefaultSortingJobListView() {
		if( getNull_DefaultSortingJobListView() ) {
			// Unset returns this literal sort key.
			return "DueTime_ASC";
		}
		// Returned as stored. Nothing checks it against the literal default's form.
		return this.defaultSortingJobListView.stringValue();
	}

	public void setDefaultSortingJobListView( String value ) {
		this.defaultSortingJobListView = new SnapshotValue( value );

	}

	public boolean getNull_DefaultSortingJobListView() {
		return this.defaultSortingJobListView == null || this.defaultSortingJobListView.isNull();
	}

	public void setNull_DefaultSortingJobListView() {
		this.defaultSortingJobListView = null;
	}

	public boolean getProjectNamesFirst() {
		if( getNull_ProjectNamesFirst() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.projectNamesFirst.booleanValue();
	}

	public void setProjectNamesFirst( boolean value ) {
		this.projectNamesFirst = new SnapshotValue( value );

	}

	public boolean getNull_ProjectNamesFirst() {
		return this.projectNamesFirst == null || this.projectNamesFirst.isNull();
	}

	public void setNull_ProjectNamesFirst() {
		this.projectNamesFirst = null;
	}

	public boolean getWithProjectNames() {
		if( getNull_WithProjectNames() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored value, because unset returns true above.
		return this.withProjectNames.booleanValue();
	}

	public void setWithProjectNames( boolean value ) {
		this.withProjectNames = new SnapshotValue( value );

	}

	public boolean getNull_WithProjectNames() {
		return this.withProjectNames == null || this.withProjectNames.isNull();
	}

	public void setNull_WithProjectNames() {
		// Afterwards getWithProjectNames reads true again.
		this.withProjectNames = null;
	}

	public boolean getUseNameOfTopProject() {
		if( getNull_UseNameOfTopProject() ) {
			return false;
		}
		// Read independently of the other two project-name flags.
		return this.useNameOfTopProject.booleanValue();
	}

	public void setUseNameOfTopProject( boolean value ) {
		this.useNameOfTopProject = new SnapshotValue( value );

	}

	public boolean getNull_UseNameOfTopProject() {
		return this.useNameOfTopProject == null || this.useNameOfTopProject.isNull();
	}

	public void setNull_UseNameOfTopProject() {
		this.useNameOfTopProject = null;
	}

	public boolean getJobDescriptionWithoutEmployee() {
		if( getNull_JobDescriptionWithoutEmployee() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.jobDescriptionWithoutEmployee.booleanValue();
	}

	public void setJobDescriptionWithoutEmployee( boolean value ) {
		this.jobDescriptionWithoutEmployee = new SnapshotValue( value );

	}

	public boolean getNull_JobDescriptionWithoutEmployee() {
		return this.jobDescriptionWithoutEmployee == null || this.jobDescriptionWithoutEmployee.isNull();
	}

	public void setNull_JobDescriptionWithoutEmployee() {
		this.jobDescriptionWithoutEmployee = null;
	}

	public boolean getJobDescriptionWithoutNumbers() {
		if( getNull_JobDescriptionWithoutNumbers() ) {
			return false;
		}
		// Unset reads false, the opposite of the employee flag above.
		return this.jobDescriptionWithoutNumbers.booleanValue();
	}

	public void setJobDescriptionWithoutNumbers( boolean value ) {
		this.jobDescriptionWithoutNumbers = new SnapshotValue( value );

	}

	public boolean getNull_JobDescriptionWithoutNumbers() {
		return this.jobDescriptionWithoutNumbers == null || this.jobDescriptionWithoutNumbers.isNull();
	}

	public void setNull_JobDescriptionWithoutNumbers() {
		this.jobDescriptionWithoutNumbers = null;
	}

	public int getMaxDescriptionLength() {
		if( getNull_MaxDescriptionLength() ) {
			// Unset returns 150. A stored 150 and an unset value read the same, and only
			// getNull_MaxDescriptionLength tells them apart.
			return 150;
		}
		// Returns the stored int as is. No minimum or maximum is applied here, so zero or a
		// negative value passes through.
		return this.maxDescriptionLength.intValue();
	}

	public void setMaxDescriptionLength( int value ) {
		// Example: setMaxDescriptionLength(80) makes the getter return 80; a later
		// setNull_MaxDescriptionLength brings back 150.
		this.maxDescriptionLength = new SnapshotValue( value );

	}

	public boolean getNull_MaxDescriptionLength() {
		return this.maxDescriptionLength == null || this.maxDescriptionLength.isNull();
	}

	public void setNull_MaxDescriptionLength() {
		this.maxDescriptionLength = null;
	}

	public boolean getFilter_WithSubProjects() {
		if( getNull_Filter_WithSubProjects() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.filter_WithSubProjects.booleanValue();
	}

	public void setFilter_WithSubProjects( boolean value ) {
		this.filter_WithSubProjects = new SnapshotValue( value );

	}

	public boolean getNull_Filter_WithSubProjects() {
		return this.filter_WithSubProjects == null || this.filter_WithSubProjects.isNull();
	}

	public void setNull_Filter_WithSubProjects() {
		this.filter_WithSubProjects = null;
	}

	public boolean getFilter_FilterCustomers() {
		if( getNull_Filter_FilterCustomers() ) {
			// Unset reads as true, unlike the other filter flags here.
			return true;
		}
		// A false from this getter can only come from a stored false.
		return this.filter_FilterCustomers.booleanValue();
	}

	public void setFilter_FilterCustomers( boolean value ) {
		this.filter_FilterCustomers = new SnapshotValue( value );

	}

	public boolean getNull_Filter_FilterCustomers() {
		return this.filter_FilterCustomers == null || this.filter_FilterCustomers.isNull();
	}

	public void setNull_Filter_FilterCustomers() {
		this.filter_FilterCustomers = null;
	}

	public boolean getFilter_Project_Hierarchy2() {
		if( getNull_Filter_Project_Hierarchy2() ) {
			return false;
		}
		// Returns the stored boolean. The String setting filter_Project_Hierarchy1 is not
		// consulted.
		return this.filter_Project_Hierarchy2.booleanValue();
	}

	public void setFilter_Project_Hierarchy2( boolean value ) {
		this.filter_Project_Hierarchy2 = new SnapshotValue( value );

	}

	public boolean getNull_Filter_Project_Hierarchy2() {
		return this.filter_Project_Hierarchy2 == null || this.filter_Project_Hierarchy2.isNull();
	}

	public void setNull_Filter_Project_Hierarchy2() {
		this.filter_Project_Hierarchy2 = null;
	}

	/**
	 * This is a String, while filter_Project_Hierarchy2 is a boolean. Unset returns the inherited
	 * DEFAULT_Filter_Project_Hierarchy1.
	 */
	public String getFilter_Project_Hierarchy1() {
		if( getNull_Filter_Project_Hierarchy1() ) {
			return DEFAULT_Filter_Project_Hierarchy1;
		}
		// Returned as text, independent of filter_Project_Hierarchy2.
		return this.filter_Project_Hierarchy1.stringValue();
	}

	public void setFilter_Project_Hierarchy1( String value ) {
		this.filter_Project_Hierarchy1 = new SnapshotValue( value );

	}

	public boolean getNull_Filter_Project_Hierarchy1() {
		return this.filter_Project_Hierarchy1 == null || this.filter_Project_Hierarchy1.isNull();
	}

	public void setNull_Filter_Project_Hierarchy1() {
		this.filter_Project_Hierarchy1 = null;
	}

	public boolean getShowNoteFirst() {
		if( getNull_ShowNoteFirst() ) {
			return false;
		}
		// Read independently of showInternalNoteFirst; both can be true at once.
		return this.showNoteFirst.booleanValue();
	}

	public void setShowNoteFirst( boolean value ) {
		this.showNoteFirst = new SnapshotValue( value );

	}

	public boolean getNull_ShowNoteFirst() {
		return this.showNoteFirst == null || this.showNoteFirst.isNull();
	}

	public void setNull_ShowNoteFirst() {
		this.showNoteFirst = null;
	}

	public boolean getShowInternalNoteFirst() {
		if( getNull_ShowInternalNoteFirst() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.showInternalNoteFirst.booleanValue();
	}

	public void setShowInternalNoteFirst( boolean value ) {
		this.showInternalNoteFirst = new SnapshotValue( value );

	}

	public boolean getNull_ShowInternalNoteFirst() {
		return this.showInternalNoteFirst == null || this.showInternalNoteFirst.isNull();
	}

	public void setNull_ShowInternalNoteFirst() {
		this.showInternalNoteFirst = null;
	}

	public int getNewFieldCount() {
		if( getNull_NewFieldCount() ) {
			// Unset returns 5. This setting is independent of addNewFieldCount, which also
			// defaults to 5.
			return 5;
		}
		// Returns the stored int with no range check.
		return this.newFieldCount.intValue();
	}

	public void setNewFieldCount( int value ) {
		this.newFieldCount = new SnapshotValue( value );

	}

	public boolean getNull_NewFieldCount() {
		return this.newFieldCount == null || this.newFieldCount.isNull();
	}

	public void setNull_NewFieldCount() {
		this.newFieldCount = null;
	}

	public int getAddNewFieldCount() {
		if( getNull_AddNewFieldCount() ) {
			// Unset returns 5, read separately from newFieldCount.
			return 5;
		}
		// Returns the stored int. newFieldCount is not read here.
		return this.addNewFieldCount.intValue();
	}

	public void setAddNewFieldCount( int value ) {
		this.addNewFieldCount = new SnapshotValue( value );

	}

	public boolean getNull_AddNewFieldCount() {
		return this.addNewFieldCount == null || this.addNewFieldCount.isNull();
	}

	public void setNull_AddNewFieldCount() {
		this.addNewFieldCount = null;
	}

	public int getDurationFormat() {
		if( getNull_DurationFormat() ) {
			// Unset returns 0. A stored 0 reads the same, so use getNull_DurationFormat to tell
			// them apart.
			return 0;
		}
		// Returns the stored code as is. No set of allowed codes is enforced here.
		return this.durationFormat.intValue();
	}

	public void setDurationFormat( int value ) {
		this.durationFormat = new SnapshotValue( value );

	}

	public boolean getNull_DurationFormat() {
		return this.durationFormat == null || this.durationFormat.isNull();
	}

	public void setNull_DurationFormat() {
		this.durationFormat = null;
	}

	public int getDurationFormatTimeToCompletion() {
		if( getNull_DurationFormatTimeToCompletion() ) {
			// Unset returns 0, independent of durationFormat.
			return 0;
		}
		// Returns the stored code, independent of durationFormat.
		return this.durationFormatTimeToCompletion.intValue();
	}

	public void setDurationFormatTimeToCompletion( int value ) {
		this.durationFormatTimeToCompletion = new SnapshotValue( value );

	}

	public boolean getNull_DurationFormatTimeToCompletion() {
		return this.durationFormatTimeToCompletion == null || this.durationFormatTimeToCompletion.isNull();
	}

	public void setNull_DurationFormatTimeToCompletion() {
		this.durationFormatTimeToCompletion = null;
	}

	public String getDefaultTimeTrackerPeriod() {
		if( getNull_DefaultTimeTrackerPeriod() ) {
			// Unset returns this literal period key.
			return "SELECTED_DAYS";
		}
		// Returned as stored, with no check against a list of known period keys.
		return this.defaultTimeTrackerPeriod.stringValue();
	}

	public void setDefaultTimeTrackerPeriod( String value ) {
		this.defaultTimeTrackerPeriod = new SnapshotValue( value );

	}

	public boolean getNull_DefaultTimeTrackerPeriod() {
		return this.defaultTimeTrackerPeriod == null || this.defaultTimeTrackerPeriod.isNull();
	}

	public void setNull_DefaultTimeTrackerPeriod() {
		this.defaultTimeTrackerPeriod = null;
	}

	public boolean getWarnOnOverwrite() {
		if( getNull_WarnOnOverwrite() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.warnOnOverwrite.booleanValue();
	}

	public void setWarnOnOverwrite( boolean value ) {
		this.warnOnOverwrite = new SnapshotValue( value );

	}

	public boolean getNull_WarnOnOverwrite() {
		return this.warnOnOverwrite == null || this.warnOnOverwrite.isNull();
	}

	public void setNull_WarnOnOverwrite() {
		this.warnOnOverwrite = null;
	}

	public boolean getIgnoreProjectTimings() {
		if( getNull_IgnoreProjectTimings() ) {
			return false;
		}
		// Unset and a stored false read the same.
		return this.ignoreProjectTimings.booleanValue();
	}

	public void setIgnoreProjectTimings( boolean value ) {
		this.ignoreProjectTimings = new SnapshotValue( value );

	}

	public boolean getNull_IgnoreProjectTimings() {
		return this.ignoreProjectTimings == null || this.ignoreProjectTimings.isNull();
	}

	public void setNull_IgnoreProjectTimings() {
		this.ignoreProjectTimings = null;
	}

	public boolean getAllowChangeJobs() {
		if( getNull_AllowChangeJobs() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.allowChangeJobs.booleanValue();
	}

	public void setAllowChangeJobs( boolean value ) {
		this.allowChangeJobs = new SnapshotValue( value );

	}

	public boolean getNull_AllowChangeJobs() {
		return this.allowChangeJobs == null || this.allowChangeJobs.isNull();
	}

	public void setNull_AllowChangeJobs() {
		this.allowChangeJobs = null;
	}

	public boolean getAllowFutureTracking() {
		if( getNull_AllowFutureTracking() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.allowFutureTracking.booleanValue();
	}

	public void setAllowFutureTracking( boolean value ) {
		this.allowFutureTracking = new SnapshotValue( value );

	}

	public boolean getNull_AllowFutureTracking() {
		return this.allowFutureTracking == null || this.allowFutureTracking.isNull();
	}

	public void setNull_AllowFutureTracking() {
		this.allowFutureTracking = null;
	}

	public boolean getStopRunningJobsOnLeave() {
		if( getNull_StopRunningJobsOnLeave() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.stopRunningJobsOnLeave.booleanValue();
	}

	public void setStopRunningJobsOnLeave( boolean value ) {
		this.stopRunningJobsOnLeave = new SnapshotValue( value );

	}

	public boolean getNull_StopRunningJobsOnLeave() {
		return this.stopRunningJobsOnLeave == null || this.stopRunningJobsOnLeave.isNull();
	}

	public void setNull_StopRunningJobsOnLeave() {
		this.stopRunningJobsOnLeave = null;
	}

	public boolean getSuppressBreaks() {
		if( getNull_SuppressBreaks() ) {
			return false;
		}
		// Returns the stored flag. Unset reads false.
		return this.suppressBreaks.booleanValue();
	}

	public void setSuppressBreaks( boolean value ) {
		this.suppressBreaks = new SnapshotValue( value );

	}

	public boolean getNull_SuppressBreaks() {
		return this.suppressBreaks == null || this.suppressBreaks.isNull();
	}

	public void setNull_SuppressBreaks() {
		this.suppressBreaks = null;
	}

	public boolean getNoWarningProjectTimes() {
		if( getNull_NoWarningProjectTimes() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.noWarningProjectTimes.booleanValue();
	}

	public void setNoWarningProjectTimes( boolean value ) {
		this.noWarningProjectTimes = new SnapshotValue( value );

	}

	public boolean getNull_NoWarningProjectTimes() {
		return this.noWarningProjectTimes == null || this.noWarningProjectTimes.isNull();
	}

	public void setNull_NoWarningProjectTimes() {
		this.noWarningProjectTimes = null;
	}

	public double getMaximumAdvisedDailyWorktime() {
		if( getNull_MaximumAdvisedDailyWorktime() ) {
			// Unset returns 24.0. The project-time and total-time limits below each default to
			// 24.0 on their own.
			return 24.0D;
		}
		// Returns the stored double. No bound is applied, so values above 24.0 or below zero pass
		// through unchanged.
		return this.maximumAdvisedDailyWorktime.doubleValue();
	}

	public void setMaximumAdvisedDailyWorktime( double value ) {
		this.maximumAdvisedDailyWorktime = new SnapshotValue( value );

	}

	public boolean getNull_MaximumAdvisedDailyWorktime() {
		return this.maximumAdvisedDailyWorktime == null || this.maximumAdvisedDailyWorktime.isNull();
	}

	public void setNull_MaximumAdvisedDailyWorktime() {
		this.maximumAdvisedDailyWorktime = null;
	}

	public double getMaximumAdvisedDailyProjecttime() {
		if( getNull_MaximumAdvisedDailyProjecttime() ) {
			// Unset returns 24.0, independent of the other two daily limits.
			return 24.0D;
		}
		// Returns the stored double with no bound and no link to the worktime limit.
		return this.maximumAdvisedDailyProjecttime.doubleValue();
	}

	public void setMaximumAdvisedDailyProjecttime( double value ) {
		this.maximumAdvisedDailyProjecttime = new SnapshotValue( value );

	}

	public boolean getNull_MaximumAdvisedDailyProjecttime() {
		return this.maximumAdvisedDailyProjecttime == null || this.maximumAdvisedDailyProjecttime.isNull();
	}

	public void setNull_MaximumAdvisedDailyProjecttime() {
		this.maximumAdvisedDailyProjecttime = null;
	}

	public double getMaximumAdvisedDailyTotaltime() {
		if( getNull_MaximumAdvisedDailyTotaltime() ) {
			// Unset returns 24.0, independent of the other two daily limits.
			return 24.0D;
		}
		// Returns the stored double. The total is not derived from the other two limits.
		return this.maximumAdvisedDailyTotaltime.doubleValue();
	}

	public void setMaximumAdvisedDailyTotaltime( double value ) {
		this.maximumAdvisedDailyTotaltime = new SnapshotValue( value );

	}

	public boolean getNull_MaximumAdvisedDailyTotaltime() {
		return this.maximumAdvisedDailyTotaltime == null || this.maximumAdvisedDailyTotaltime.isNull();
	}

	public void setNull_MaximumAdvisedDailyTotaltime() {
		this.maximumAdvisedDailyTotaltime = null;
	}

	/**
	 * Unset returns the inherited DEFAULT_ExcludePresenceFromTracking collection.
	 */
	public Collection getExcludePresenceFromTracking() {
		if( getNull_ExcludePresenceFromTracking() ) {
			return DEFAULT_ExcludePresenceFromTracking;
		}
		// Returns the stored Collection through collectionValue.
		return this.excludePresenceFromTracking.collectionValue();
	}

	public void setExcludePresenceFromTracking( Collection value ) {
		this.excludePresenceFromTracking = new SnapshotValue( value );

	}

	public boolean getNull_ExcludePresenceFromTracking() {
		return this.excludePresenceFromTracking == null || this.excludePresenceFromTracking.isNull();
	}

	public void setNull_ExcludePresenceFromTracking() {
		this.excludePresenceFromTracking = null;
	}

	public String getCustomerPlausiCheck() {
		if( getNull_CustomerPlausiCheck() ) {
			return DEFAULT_CustomerPlausiCheck;
		}
		// Returned as stored text.
		return this.customerPlausiCheck.stringValue();
	}

	public void setCustomerPlausiCheck( String value ) {
		this.customerPlausiCheck = new SnapshotValue( value );

	}

	public boolean getNull_CustomerPlausiCheck() {
		return this.customerPlausiCheck == null || this.customerPlausiCheck.isNull();
	}

	public void setNull_CustomerPlausiCheck() {
		this.customerPlausiCheck = null;
	}

	/**
	 * Each weekday has its own setting and its own inherited DEFAULT_Breaks constant. Clearing one
	 * day leaves the others as they are.
	 */
	public String getBreaksMonday() {
		if( getNull_BreaksMonday() ) {
			return DEFAULT_BreaksMonday;
		}
		// Returns the Monday text. No other weekday is consulted.
		return this.breaksMonday.stringValue();
	}

	public void setBreaksMonday( String value ) {
		this.breaksMonday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksMonday() {
		return this.breaksMonday == null || this.breaksMonday.isNull();
	}

	public void setNull_BreaksMonday() {
		this.breaksMonday = null;
	}

	public String getBreaksTuesday() {
		if( getNull_BreaksTuesday() ) {
			return DEFAULT_BreaksTuesday;
		}
		// Tuesday is read only from its own holder.
		return this.breaksTuesday.stringValue();
	}

	public void setBreaksTuesday( String value ) {
		this.breaksTuesday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksTuesday() {
		return this.breaksTuesday == null || this.breaksTuesday.isNull();
	}

	public void setNull_BreaksTuesday() {
		this.breaksTuesday = null;
	}

	public String getBreaksWednesday() {
		if( getNull_BreaksWednesday() ) {
			return DEFAULT_BreaksWednesday;
		}
		// Wednesday is read only from its own holder.
		return this.breaksWednesday.stringValue();
	}

	public void setBreaksWednesday( String value ) {
		this.breaksWednesday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksWednesday() {
		return this.breaksWednesday == null || this.breaksWednesday.isNull();
	}

	public void setNull_BreaksWednesday() {
		this.breaksWednesday = null;
	}

	public String getBreaksThursday() {
		if( getNull_BreaksThursday() ) {
			return DEFAULT_BreaksThursday;
		}
		// Thursday is read only from its own holder.
		return this.breaksThursday.stringValue();
	}

	public void setBreaksThursday( String value ) {
		this.breaksThursday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksThursday() {
		return this.breaksThursday == null || this.breaksThursday.isNull();
	}

	public void setNull_BreaksThursday() {
		this.breaksThursday = null;
	}

	public String getBreaksFriday() {
		if( getNull_BreaksFriday() ) {
			return DEFAULT_BreaksFriday;
		}
		// Friday is read only from its own holder.
		return this.breaksFriday.stringValue();
	}

	public void setBreaksFriday( String value ) {
		this.breaksFriday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksFriday() {
		return this.breaksFriday == null || this.breaksFriday.isNull();
	}

	public void setNull_BreaksFriday() {
		this.breaksFriday = null;
	}

	public String getBreaksSaturday() {
		if( getNull_BreaksSaturday() ) {
			return DEFAULT_BreaksSaturday;
		}
		// Saturday is read only from its own holder.
		return this.breaksSaturday.stringValue();
	}

	public void setBreaksSaturday( String value ) {
		this.breaksSaturday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksSaturday() {
		return this.breaksSaturday == null || this.breaksSaturday.isNull();
	}

	public void setNull_BreaksSaturday() {
		this.breaksSaturday = null;
	}

	public String getBreaksSunday() {
		if( getNull_BreaksSunday() ) {
			return DEFAULT_BreaksSunday;
		}
		// Sunday is read only from its own holder.
		return this.breaksSunday.stringValue();
	}

	public void setBreaksSunday( String value ) {
		this.breaksSunday = new SnapshotValue( value );

	}

	public boolean getNull_BreaksSunday() {
		return this.breaksSunday == null || this.breaksSunday.isNull();
	}

	public void setNull_BreaksSunday() {
		this.breaksSunday = null;
	}

	public String getJobTimeConfig() {
		if( getNull_JobTimeConfig() ) {
			return DEFAULT_JobTimeConfig;
		}
		// Returned as stored text, independent of the weekday break settings.
		return this.jobTimeConfig.stringValue();
	}

	public void setJobTimeConfig( String value ) {
		this.jobTimeConfig = new SnapshotValue( value );

	}

	public boolean getNull_JobTimeConfig() {
		return this.jobTimeConfig == null || this.jobTimeConfig.isNull();
	}

	public void setNull_JobTimeConfig() {
		this.jobTimeConfig = null;
	}

	public boolean getButton_Create() {
		if( getNull_Button_Create() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.button_Create.booleanValue();
	}

	public void setButton_Create( boolean value ) {
		this.button_Create = new SnapshotValue( value );

	}

	public boolean getNull_Button_Create() {
		return this.button_Create == null || this.button_Create.isNull();
	}

	public void setNull_Button_Create() {
		this.button_Create = null;
	}

	public boolean getCreateJob_ProjectRestriction() {
		if( getNull_CreateJob_ProjectRestriction() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.createJob_ProjectRestriction.booleanValue();
	}

	public void setCreateJob_ProjectRestriction( boolean value ) {
		this.createJob_ProjectRestriction = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_ProjectRestriction() {
		return this.createJob_ProjectRestriction == null || this.createJob_ProjectRestriction.isNull();
	}

	public void setNull_CreateJob_ProjectRestriction() {
		this.createJob_ProjectRestriction = null;
	}

	public boolean getCreateJob_DefaultOccupation() {
		if( getNull_CreateJob_DefaultOccupation() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.createJob_DefaultOccupation.booleanValue();
	}

	public void setCreateJob_DefaultOccupation( boolean value ) {
		this.createJob_DefaultOccupation = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_DefaultOccupation() {
		return this.createJob_DefaultOccupation == null || this.createJob_DefaultOccupation.isNull();
	}

	public void setNull_CreateJob_DefaultOccupation() {
		this.createJob_DefaultOccupation = null;
	}

	public boolean getCreateJob_HideOccupation() {
		if( getNull_CreateJob_HideOccupation() ) {
			return false;
		}
		// Unset reads false, unlike the default-occupation flag above it.
		return this.createJob_HideOccupation.booleanValue();
	}

	public void setCreateJob_HideOccupation( boolean value ) {
		this.createJob_HideOccupation = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_HideOccupation() {
		return this.createJob_HideOccupation == null || this.createJob_HideOccupation.isNull();
	}

	public void setNull_CreateJob_HideOccupation() {
		this.createJob_HideOccupation = null;
	}

	public boolean getCreateJob_OnlyOneJob() {
		if( getNull_CreateJob_OnlyOneJob() ) {
			// Unset reads as true.
			return true;
		}
		// A false here always comes from a stored false.
		return this.createJob_OnlyOneJob.booleanValue();
	}

	public void setCreateJob_OnlyOneJob( boolean value ) {
		this.createJob_OnlyOneJob = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_OnlyOneJob() {
		return this.createJob_OnlyOneJob == null || this.createJob_OnlyOneJob.isNull();
	}

	public void setNull_CreateJob_OnlyOneJob() {
		this.createJob_OnlyOneJob = null;
	}

	public boolean getCreateJob_OnlyOneJobPerStructure() {
		if( getNull_CreateJob_OnlyOneJobPerStructure() ) {
			// Unset reads as true. This flag is stored separately from createJob_OnlyOneJob.
			return true;
		}
		// Read independently of createJob_OnlyOneJob; both may differ.
		return this.createJob_OnlyOneJobPerStructure.booleanValue();
	}

	public void setCreateJob_OnlyOneJobPerStructure( boolean value ) {
		this.createJob_OnlyOneJobPerStructure = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_OnlyOneJobPerStructure() {
		return this.createJob_OnlyOneJobPerStructure == null || this.createJob_OnlyOneJobPerStructure.isNull();
	}

	public void setNull_CreateJob_OnlyOneJobPerStructure() {
		this.createJob_OnlyOneJobPerStructure = null;
	}

	public boolean getCreateJob_ShowAllFields() {
		if( getNull_CreateJob_ShowAllFields() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.createJob_ShowAllFields.booleanValue();
	}

	public void setCreateJob_ShowAllFields( boolean value ) {
		this.createJob_ShowAllFields = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_ShowAllFields() {
		return this.createJob_ShowAllFields == null || this.createJob_ShowAllFields.isNull();
	}

	public void setNull_CreateJob_ShowAllFields() {
		this.createJob_ShowAllFields = null;
	}

	public boolean getCreateJob_SubProjectsOnly() {
		if( getNull_CreateJob_SubProjectsOnly() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.createJob_SubProjectsOnly.booleanValue();
	}

	public void setCreateJob_SubProjectsOnly( boolean value ) {
		this.createJob_SubProjectsOnly = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_SubProjectsOnly() {
		return this.createJob_SubProjectsOnly == null || this.createJob_SubProjectsOnly.isNull();
	}

	public void setNull_CreateJob_SubProjectsOnly() {
		this.createJob_SubProjectsOnly = null;
	}

	public boolean getCreateJob_ProjectCaptionIncludeTopProject() {
		if( getNull_CreateJob_ProjectCaptionIncludeTopProject() ) {
			return false;
		}
		// Read independently of useNameOfTopProject, which has its own holder.
		return this.createJob_ProjectCaptionIncludeTopProject.booleanValue();
	}

	public void setCreateJob_ProjectCaptionIncludeTopProject( boolean value ) {
		this.createJob_ProjectCaptionIncludeTopProject = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_ProjectCaptionIncludeTopProject() {
		return this.createJob_ProjectCaptionIncludeTopProject == null || this.createJob_ProjectCaptionIncludeTopProject.isNull();
	}

	public void setNull_CreateJob_ProjectCaptionIncludeTopProject() {
		this.createJob_ProjectCaptionIncludeTopProject = null;
	}

	public boolean getCreateJob_JobDescriptionIncludesSkill() {
		if( getNull_CreateJob_JobDescriptionIncludesSkill() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.createJob_JobDescriptionIncludesSkill.booleanValue();
	}

	public void setCreateJob_JobDescriptionIncludesSkill( boolean value ) {
		this.createJob_JobDescriptionIncludesSkill = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_JobDescriptionIncludesSkill() {
		return this.createJob_JobDescriptionIncludesSkill == null || this.createJob_JobDescriptionIncludesSkill.isNull();
	}

	public void setNull_CreateJob_JobDescriptionIncludesSkill() {
		this.createJob_JobDescriptionIncludesSkill = null;
	}

	public boolean getCreateJob_JobPriority0() {
		if( getNull_CreateJob_JobPriority0() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.createJob_JobPriority0.booleanValue();
	}

	public void setCreateJob_JobPriority0( boolean value ) {
		this.createJob_JobPriority0 = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_JobPriority0() {
		return this.createJob_JobPriority0 == null || this.createJob_JobPriority0.isNull();
	}

	public void setNull_CreateJob_JobPriority0() {
		this.createJob_JobPriority0 = null;
	}

	public boolean getCreateJob_OnlyActiveProjects() {
		if( getNull_CreateJob_OnlyActiveProjects() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.createJob_OnlyActiveProjects.booleanValue();
	}

	public void setCreateJob_OnlyActiveProjects( boolean value ) {
		this.createJob_OnlyActiveProjects = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_OnlyActiveProjects() {
		return this.createJob_OnlyActiveProjects == null || this.createJob_OnlyActiveProjects.isNull();
	}

	public void setNull_CreateJob_OnlyActiveProjects() {
		this.createJob_OnlyActiveProjects = null;
	}

	public boolean getCreateJob_EmployeeOccupations() {
		if( getNull_CreateJob_EmployeeOccupations() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.createJob_EmployeeOccupations.booleanValue();
	}

	public void setCreateJob_EmployeeOccupations( boolean value ) {
		this.createJob_EmployeeOccupations = new SnapshotValue( value );

	}

	public boolean getNull_CreateJob_EmployeeOccupations() {
		return this.createJob_EmployeeOccupations == null || this.createJob_EmployeeOccupations.isNull();
	}

	public void setNull_CreateJob_EmployeeOccupations() {
		this.createJob_EmployeeOccupations = null;
	}

	public boolean getNormalizeTimes() {
		if( getNull_NormalizeTimes() ) {
			return false;
		}
		// Unset reads false.
		return this.normalizeTimes.booleanValue();
	}

	public void setNormalizeTimes( boolean value ) {
		this.normalizeTimes = new SnapshotValue( value );

	}

	public boolean getNull_NormalizeTimes() {
		return this.normalizeTimes == null || this.normalizeTimes.isNull();
	}

	public void setNull_NormalizeTimes() {
		this.normalizeTimes = null;
	}

	public boolean getRestrictPresenceCollection() {
		if( getNull_RestrictPresenceCollection() ) {
			return false;
		}
		// Unset reads false.
		return this.restrictPresenceCollection.booleanValue();
	}

	public void setRestrictPresenceCollection( boolean value ) {
		this.restrictPresenceCollection = new SnapshotValue( value );

	}

	public boolean getNull_RestrictPresenceCollection() {
		return this.restrictPresenceCollection == null || this.restrictPresenceCollection.isNull();
	}

	public void setNull_RestrictPresenceCollection() {
		this.restrictPresenceCollection = null;
	}

	public int getMostRecent() {
		if( getNull_MostRecent() ) {
			// Unset returns -1, the only negative default here, so an unset value differs from a
			// stored 0.
			return -1;
		}
		// Returns the stored int. A stored -1 reads exactly like unset, so getNull_MostRecent is
		// needed to tell them apart.
		return this.mostRecent.intValue();
	}

	public void setMostRecent( int value ) {
		// Example: setMostRecent(0) makes the getter return 0; setNull_MostRecent brings back -1.
		this.mostRecent = new SnapshotValue( value );

	}

	public boolean getNull_MostRecent() {
		return this.mostRecent == null || this.mostRecent.isNull();
	}

	public void setNull_MostRecent() {
		this.mostRecent = null;
	}

	public boolean getFilter_Responsible() {
		if( getNull_Filter_Responsible() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.filter_Responsible.booleanValue();
	}

	public void setFilter_Responsible( boolean value ) {
		this.filter_Responsible = new SnapshotValue( value );

	}

	public boolean getNull_Filter_Responsible() {
		return this.filter_Responsible == null || this.filter_Responsible.isNull();
	}

	public void setNull_Filter_Responsible() {
		this.filter_Responsible = null;
	}

	public boolean getCheckJobBreakTimes() {
		if( getNull_CheckJobBreakTimes() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.checkJobBreakTimes.booleanValue();
	}

	public void setCheckJobBreakTimes( boolean value ) {
		this.checkJobBreakTimes = new SnapshotValue( value );

	}

	public boolean getNull_CheckJobBreakTimes() {
		return this.checkJobBreakTimes == null || this.checkJobBreakTimes.isNull();
	}

	public void setNull_CheckJobBreakTimes() {
		this.checkJobBreakTimes = null;
	}

	public boolean getExcludedPresenceDeleteable() {
		if( getNull_ExcludedPresenceDeleteable() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.excludedPresenceDeleteable.booleanValue();
	}

	public void setExcludedPresenceDeleteable( boolean value ) {
		this.excludedPresenceDeleteable = new SnapshotValue( value );

	}

	public boolean getNull_ExcludedPresenceDeleteable() {
		return this.excludedPresenceDeleteable == null || this.excludedPresenceDeleteable.isNull();
	}

	public void setNull_ExcludedPresenceDeleteable() {
		this.excludedPresenceDeleteable = null;
	}

	public boolean getCheckFullDayAbsences() {
		if( getNull_CheckFullDayAbsences() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.checkFullDayAbsences.booleanValue();
	}

	public void setCheckFullDayAbsences( boolean value ) {
		this.checkFullDayAbsences = new SnapshotValue( value );

	}

	public boolean getNull_CheckFullDayAbsences() {
		return this.checkFullDayAbsences == null || this.checkFullDayAbsences.isNull();
	}

	public void setNull_CheckFullDayAbsences() {
		this.checkFullDayAbsences = null;
	}

	public boolean getSkipDeniedAbsences() {
		if( getNull_SkipDeniedAbsences() ) {
			return false;
		}
		// Only a stored true makes this return true.
		return this.skipDeniedAbsences.booleanValue();
	}

	public void setSkipDeniedAbsences( boolean value ) {
		this.skipDeniedAbsences = new SnapshotValue( value );

	}

	public boolean getNull_SkipDeniedAbsences() {
		return this.skipDeniedAbsences == null || this.skipDeniedAbsences.isNull();
	}

	public void setNull_SkipDeniedAbsences() {
		this.skipDeniedAbsences = null;
	}

	public int getAddMinutesToStopWatch() {
		if( getNull_AddMinutesToStopWatch() ) {
			// Unset returns 0, the same as a stored 0, and only getNull_AddMinutesToStopWatch
			// tells them apart.
			return 0;
		}
		// Returns the stored minutes with no range check, so negative values pass through.
		return this.addMinutesToStopWatch.intValue();
	}

	public void setAddMinutesToStopWatch( int value ) {
		this.addMinutesToStopWatch = new SnapshotValue( value );

	}

	public boolean getNull_AddMinutesToStopWatch() {
		return this.addMinutesToStopWatch == null || this.addMinutesToStopWatch.isNull();
	}

	public void setNull_AddMinutesToStopWatch() {
		this.addMinutesToStopWatch = null;
	}

	public String getAddMinutesToStopWatchGroup() {
		if( getNull_AddMinutesToStopWatchGroup() ) {
			// Returns the four-character string "null", not a null reference, so a null check on
			// the result does not detect the unset state. getNull_AddMinutesToStopWatchGroup does.
			return "null";
		}
		return this.addMinutesToStopWatchGroup.stringValue();
	}

	public void setAddMinutesToStopWatchGroup( String value ) {
		// Storing the text "null" reads back exactly like the unset fallback. Only
		// getNull_AddMinutesToStopWatchGroup and has tell them apart.
		this.addMinutesToStopWatchGroup = new SnapshotValue( value );

	}

	public boolean getNull_AddMinutesToStopWatchGroup() {
		return this.addMinutesToStopWatchGroup == null || this.addMinutesToStopWatchGroup.isNull();
	}

	public void setNull_AddMinutesToStopWatchGroup() {
		this.addMinutesToStopWatchGroup = null;
	}

	public String getRestrictAssessableTime() {
		if( getNull_RestrictAssessableTime() ) {
			// Also the four-character text "null", not a null reference. Use
			// getNull_RestrictAssessableTime to detect the unset state.
			return "null";
		}
		return this.restrictAssessableTime.stringValue();
	}

	public void setRestrictAssessableTime( String value ) {
		// A stored "null" string is indistinguishable through the getter from the unset state.
		this.restrictAssessableTime = new SnapshotValue( value );

	}

	public boolean getNull_RestrictAssessableTime() {
		return this.restrictAssessableTime == null || this.restrictAssessableTime.isNull();
	}

	public void setNull_RestrictAssessableTime() {
		this.restrictAssessableTime = null;
	}

	public boolean getPresetOccupation() {
		if( getNull_PresetOccupation() ) {
			return false;
		}
		// The last getter. Unset reads false.
		return this.presetOccupation.booleanValue();
	}

	public void setPresetOccupation( boolean value ) {
		this.presetOccupation = new SnapshotValue( value );

	}

	public boolean getNull_PresetOccupation() {
		return this.presetOccupation == null || this.presetOccupation.isNull();
	}

	public void setNull_PresetOccupation() {
		this.presetOccupation = null;
	}

	/**
	 * The name doubles as the id; there is no separate id field.
	 */
	public String getId() {
		// Example: setName("Team A") makes this return "Team A"; a later setId("B") makes getName
		// return "B" as well.
		return getName();
	}

	/**
	 * Setting the id overwrites the name, so renaming a snapshot also changes its id.
	 */
	public void setId( String id ) {
		// Goes through setName, so the id is wrapped in a new SnapshotValue like any other name,
		// and a null id is stored as given.
		setName( id );
	}

	/**
	 * Matches fieldName case-sensitively against the Java field names and tests only whether the
	 * holder object exists. It never calls isNull, so after setRole(null) has("role") is true even
	 * if getNull_Role also reports true. A null fieldName throws NullPointerException at the first
	 * equals call.
	 */
	public boolean has( String fieldName ) {
		// The branches are checked in declaration order, one string comparison each, so a name
		// near the end, such as "presetOccupation", is found only after every earlier name has
		// been compared.
		if( fieldName.equals( "name" ) ) {
			// Example: a fresh snapshot gives false; after setName("x") it gives true; after
			// setNull_Name it gives false again.
			return this.name != null;
		} 
		if( fieldName.equals( "role" ) ) {
			return this.role != null;
		} 
		if( fieldName.equals( "useFeature" ) ) {
			// Says nothing about the value. has("useFeature") is false on a fresh snapshot even
			// though getUseFeature already reads true.
			return this.useFeature != null;
		} 
		if( fieldName.equals( "configurationScript" ) ) {
			return this.configurationScript != null;
		} 
		if( fieldName.equals( "projectManagerTrackingAccess" ) ) {
			return this.projectManagerTrackingAccess != null;
		} 
		if( fieldName.equals( "unitManagerTrackingAccess" ) ) {
			return this.unitManagerTrackingAccess != null;
		} 
		if( fieldName.equals( "generalGroupTrackingAccess" ) ) {
			return this.generalGroupTrackingAccess != null;
		} 
		if( fieldName.equals( "groupTrackingAccess" ) ) {
			return this.groupTrackingAccess != null;
		} 
		if( fieldName.equals( "overlapping" ) ) {
			return this.overlapping != null;
		} 
		if( fieldName.equals( "overlappingStandby" ) ) {
			return this.overlappingStandby != null;
		} 
		if( fieldName.equals( "useAssessableTime" ) ) {
			return this.useAssessableTime != null;
		} 
		if( fieldName.equals( "assessableTimeMode" ) ) {
			return this.assessableTimeMode != null;
		} 
		// Underscored names must be passed exactly as the field is spelled, for example
		// "button_ShowAll", not "buttonShowAll".
		if( fieldName.equals( "button_ShowAll" ) ) {
			return this.button_ShowAll != null;
		} 
		if( fieldName.equals( "button_Close" ) ) {
			return this.button_Close != null;
		} 
		if( fieldName.equals( "button_ShowFreeJobs" ) ) {
			return this.button_ShowFreeJobs != null;
		} 
		if( fieldName.equals( "button_DuplicateFreeJob" ) ) {
			return this.button_DuplicateFreeJob != null;
		} 
		if( fieldName.equals( "hideFilter" ) ) {
			return this.hideFilter != null;
		} 
		if( fieldName.equals( "hideDaySelection" ) ) {
			return this.hideDaySelection != null;
		} 
		if( fieldName.equals( "hideDayList" ) ) {
			return this.hideDayList != null;
		} 
		if( fieldName.equals( "hideJobList" ) ) {
			return this.hideJobList != null;
		} 
		if( fieldName.equals( "customerwiseTimeEntries" ) ) {
			return this.customerwiseTimeEntries != null;
		} 
		if( fieldName.equals( "startupCustomerExpanded" ) ) {
			return this.startupCustomerExpanded != null;
		} 
		if( fieldName.equals( "showCustomerIf" ) ) {
			return this.showCustomerIf != null;
		} 
		if( fieldName.equals( "occupations" ) ) {
			return this.occupations != null;
		} 
		if( fieldName.equals( "allSubOccupations" ) ) {
			return this.allSubOccupations != null;
		} 
		if( fieldName.equals( "startupOccupationExpanded" ) ) {
			return this.startupOccupationExpanded != null;
		} 
		if( fieldName.equals( "showOccupationIf" ) ) {
			return this.showOccupationIf != null;
		} 
		if( fieldName.equals( "locationOnTimeEntries" ) ) {
			return this.locationOnTimeEntries != null;
		} 
		if( fieldName.equals( "startupLocationExpanded" ) ) {
			return this.startupLocationExpanded != null;
		} 
		if( fieldName.equals( "showLocationIf" ) ) {
			return this.showLocationIf != null;
		} 
		if( fieldName.equals( "extraContract" ) ) {
			return this.extraContract != null;
		} 
		if( fieldName.equals( "startupContractExpanded" ) ) {
			return this.startupContractExpanded != null;
		} 
		if( fieldName.equals( "showContractIf" ) ) {
			return this.showContractIf != null;
		} 
		if( fieldName.equals( "costUnits" ) ) {
			return this.costUnits != null;
		} 
		if( fieldName.equals( "startupCostUnitExpanded" ) ) {
			return this.startupCostUnitExpanded != null;
		} 
		if( fieldName.equals( "showCostUnitIf" ) ) {
			return this.showCostUnitIf != null;
		} 
		if( fieldName.equals( "showInternalNoteField" ) ) {
			return this.showInternalNoteField != null;
		} 
		if( fieldName.equals( "internalNoteFormat" ) ) {
			return this.internalNoteFormat != null;
		} 
		if( fieldName.equals( "internalNoteMin" ) ) {
			return this.internalNoteMin != null;
		} 
		if( fieldName.equals( "internalNoteMax" ) ) {
			return this.internalNoteMax != null;
		} 
		if( fieldName.equals( "internalNoteCollection" ) ) {
			return this.internalNoteCollection != null;
		} 
		// Looks up the flag whose field is named internalNoteNull. It does not test whether any
		// internal-note value is null.
		if( fieldName.equals( "internalNoteNull" ) ) {
			return this.internalNoteNull != null;
		} 
		if( fieldName.equals( "independentStateAndTimeToCompletion" ) ) {
			return this.independentStateAndTimeToCompletion != null;
		} 
		if( fieldName.equals( "showCopyButton" ) ) {
			return this.showCopyButton != null;
		} 
		if( fieldName.equals( "button_NewChart" ) ) {
			return this.button_NewChart != null;
		} 
		if( fieldName.equals( "charts" ) ) {
			return this.charts != null;
		} 
		if( fieldName.equals( "chart" ) ) {
			return this.chart != null;
		} 
		if( fieldName.equals( "showYesterday_ChartsEnd" ) ) {
			return this.showYesterday_ChartsEnd != null;
		} 
		if( fieldName.equals( "jobListOrder" ) ) {
			return this.jobListOrder != null;
		} 
		if( fieldName.equals( "defaultSortingJobListView" ) ) {
			return this.defaultSortingJobListView != null;
		} 
		if( fieldName.equals( "projectNamesFirst" ) ) {
			return this.projectNamesFirst != null;
		} 
		if( fieldName.equals( "withProjectNames" ) ) {
			return this.withProjectNames != null;
		} 
		if( fieldName.equals( "useNameOfTopProject" ) ) {
			return this.useNameOfTopProject != null;
		} 
		if( fieldName.equals( "jobDescriptionWithoutEmployee" ) ) {
			return this.jobDescriptionWithoutEmployee != null;
		} 
		if( fieldName.equals( "jobDescriptionWithoutNumbers" ) ) {
			return this.jobDescriptionWithoutNumbers != null;
		} 
		if( fieldName.equals( "maxDescriptionLength" ) ) {
			// False on a fresh snapshot even though getMaxDescriptionLength already returns 150.
			return this.maxDescriptionLength != null;
		} 
		if( fieldName.equals( "filter_WithSubProjects" ) ) {
			return this.filter_WithSubProjects != null;
		} 
		if( fieldName.equals( "filter_FilterCustomers" ) ) {
			return this.filter_FilterCustomers != null;
		} 
		if( fieldName.equals( "filter_Project_Hierarchy2" ) ) {
			return this.filter_Project_Hierarchy2 != null;
		} 
		if( fieldName.equals( "filter_Project_Hierarchy1" ) ) {
			return this.filter_Project_Hierarchy1 != null;
		} 
		if( fieldName.equals( "showNoteFirst" ) ) {
			return this.showNoteFirst != null;
		} 
		if( fieldName.equals( "showInternalNoteFirst" ) ) {
			return this.showInternalNoteFirst != null;
		} 
		if( fieldName.equals( "newFieldCount" ) ) {
			return this.newFieldCount != null;
		} 
		if( fieldName.equals( "addNewFieldCount" ) ) {
			return this.addNewFieldCount != null;
		} 
		if( fieldName.equals( "durationFormat" ) ) {
			return this.durationFormat != null;
		} 
		if( fieldName.equals( "durationFormatTimeToCompletion" ) ) {
			return this.durationFormatTimeToCompletion != null;
		} 
		if( fieldName.equals( "defaultTimeTrackerPeriod" ) ) {
			return this.defaultTimeTrackerPeriod != null;
		} 
		if( fieldName.equals( "warnOnOverwrite" ) ) {
			return this.warnOnOverwrite != null;
		} 
		if( fieldName.equals( "ignoreProjectTimings" ) ) {
			return this.ignoreProjectTimings != null;
		} 
		if( fieldName.equals( "allowChangeJobs" ) ) {
			return this.allowChangeJobs != null;
		} 
		if( fieldName.equals( "allowFutureTracking" ) ) {
			return this.allowFutureTracking != null;
		} 
		if( fieldName.equals( "stopRunningJobsOnLeave" ) ) {
			return this.stopRunningJobsOnLeave != null;
		} 
		if( fieldName.equals( "suppressBreaks" ) ) {
			return this.suppressBreaks != null;
		} 
		if( fieldName.equals( "noWarningProjectTimes" ) ) {
			return this.noWarningProjectTimes != null;
		} 
		if( fieldName.equals( "maximumAdvisedDailyWorktime" ) ) {
			return this.maximumAdvisedDailyWorktime != null;
		} 
		if( fieldName.equals( "maximumAdvisedDailyProjecttime" ) ) {
			return this.maximumAdvisedDailyProjecttime != null;
		} 
		if( fieldName.equals( "maximumAdvisedDailyTotaltime" ) ) {
			return this.maximumAdvisedDailyTotaltime != null;
		} 
		if( fieldName.equals( "excludePresenceFromTracking" ) ) {
			return this.excludePresenceFromTracking != null;
		} 
		if( fieldName.equals( "customerPlausiCheck" ) ) {
			return this.customerPlausiCheck != null;
		} 
		// Each weekday is matched by its full field name. No shared key such as "breaks" is
		// accepted.
		if( fieldName.equals( "breaksMonday" ) ) {
			return this.breaksMonday != null;
		} 
		if( fieldName.equals( "breaksTuesday" ) ) {
			return this.breaksTuesday != null;
		} 
		if( fieldName.equals( "breaksWednesday" ) ) {
			return this.breaksWednesday != null;
		} 
		if( fieldName.equals( "breaksThursday" ) ) {
			return this.breaksThursday != null;
		} 
		if( fieldName.equals( "breaksFriday" ) ) {
			return this.breaksFriday != null;
		} 
		if( fieldName.equals( "breaksSaturday" ) ) {
			return this.breaksSaturday != null;
		} 
		if( fieldName.equals( "breaksSunday" ) ) {
			return this.breaksSunday != null;
		} 
		if( fieldName.equals( "jobTimeConfig" ) ) {
			return this.jobTimeConfig != null;
		} 
		if( fieldName.equals( "button_Create" ) ) {
			return this.button_Create != null;
		} 
		if( fieldName.equals( "createJob_ProjectRestriction" ) ) {
			return this.createJob_ProjectRestriction != null;
		} 
		if( fieldName.equals( "createJob_DefaultOccupation" ) ) {
			return this.createJob_DefaultOccupation != null;
		} 
		if( fieldName.equals( "createJob_HideOccupation" ) ) {
			return this.createJob_HideOccupation != null;
		} 
		if( fieldName.equals( "createJob_OnlyOneJob" ) ) {
			return this.createJob_OnlyOneJob != null;
		} 
		if( fieldName.equals( "createJob_OnlyOneJobPerStructure" ) ) {
			return this.createJob_OnlyOneJobPerStructure != null;
		} 
		if( fieldName.equals( "createJob_ShowAllFields" ) ) {
			return this.createJob_ShowAllFields != null;
		} 
		if( fieldName.equals( "createJob_SubProjectsOnly" ) ) {
			return this.createJob_SubProjectsOnly != null;
		} 
		if( fieldName.equals( "createJob_ProjectCaptionIncludeTopProject" ) ) {
			return this.createJob_ProjectCaptionIncludeTopProject != null;
		} 
		if( fieldName.equals( "createJob_JobDescriptionIncludesSkill" ) ) {
			return this.createJob_JobDescriptionIncludesSkill != null;
		} 
		if( fieldName.equals( "createJob_JobPriority0" ) ) {
			return this.createJob_JobPriority0 != null;
		} 
		if( fieldName.equals( "createJob_OnlyActiveProjects" ) ) {
			return this.createJob_OnlyActiveProjects != null;
		} 
		if( fieldName.equals( "createJob_EmployeeOccupations" ) ) {
			return this.createJob_EmployeeOccupations != null;
		} 
		if( fieldName.equals( "normalizeTimes" ) ) {
			return this.normalizeTimes != null;
		} 
		if( fieldName.equals( "restrictPresenceCollection" ) ) {
			return this.restrictPresenceCollection != null;
		} 
		if( fieldName.equals( "mostRecent" ) ) {
			// After the copy constructor this is true even when the copied value was the -1
			// fallback.
			return this.mostRecent != null;
		} 
		if( fieldName.equals( "filter_Responsible" ) ) {
			return this.filter_Responsible != null;
		} 
		if( fieldName.equals( "checkJobBreakTimes" ) ) {
			return this.checkJobBreakTimes != null;
		} 
		if( fieldName.equals( "excludedPresenceDeleteable" ) ) {
			return this.excludedPresenceDeleteable != null;
		} 
		if( fieldName.equals( "checkFullDayAbsences" ) ) {
			return this.checkFullDayAbsences != null;
		} 
		if( fieldName.equals( "skipDeniedAbsences" ) ) {
			return this.skipDeniedAbsences != null;
		} 
		if( fieldName.equals( "addMinutesToStopWatch" ) ) {
			return this.addMinutesToStopWatch != null;
		} 
		if( fieldName.equals( "addMinutesToStopWatchGroup" ) ) {
			return this.addMinutesToStopWatchGroup != null;
		} 
		if( fieldName.equals( "restrictAssessableTime" ) ) {
			return this.restrictAssessableTime != null;
		} 
		if( fieldName.equals( "presetOccupation" ) ) {
			return this.presetOccupation != null;
		} 
		// Reached for any unknown name. "id" also lands here, because the id has no field of its
		// own, so has("id") is false even while getId returns the name.
		return false;
	}


	// =================================================================
	// Standard entity methods
	// =================================================================

	public EntityType getEntityType() {
		// A snapshot has no entity type, realm or validity result. These methods return null, so
		// callers must handle null.
		return null;
	}

	public EntityRealm getRealm() {
		// Always null.
		return null;
	}

	public DocumentValidity checkValid() {
		// Always null. No validation runs on a snapshot.
		return null;
	}

	/**
	 * Empty: nothing is written, which matches isPersistent returning false. The declared
	 * exceptions are never thrown here.
	 */
	public void save() throws ApplicationException, DatastoreException {
	}

	/**
	 * Empty, like save(). The update hints are ignored.
	 */
	public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
	}

	/**
	 * Empty. getRemoveAllowed reports false as well.
	 */
	public void remove() throws ApplicationException, DatastoreException {
	}

	/**
	 * Removal is refused, while getUpdateAllowed returns true because the setters only touch this
	 * in-memory copy.
	 */
	public boolean getRemoveAllowed() {
		// The result is fixed and does not depend on any setting or on access rights.
		return false;
	}

	public boolean getUpdateAllowed() {
		// Returned unconditionally, without consulting individual access rights, which this class
		// never stores.
		return true;
	}

	/**
	 * Returns null whatever includeType is.
	 */
	public String getCaption( boolean includeType ) {
		// No caption text is built here, so a caller that displays one must supply its own
		// fallback.
		return null;
	}

	/**
	 * There is nothing to reload from, so the values stay as last set.
	 */
	public void reload() throws DatastoreException{
	}

	public boolean equals( Entity other ) {
		// Returns false even when other is this same object. The parameter type is Entity, so this
		// overloads Object.equals(Object) rather than overriding it. A call whose argument has
		// static type Object does not reach this method.
		return false;
	}

	/**
	 * Always false, since save never stores anything.
	 */
	public boolean isPersistent() {
		// Calling save does not change this result.
		return false;
	}


	// =================================================================
	// Access and GUI related methods
	// =================================================================
	public boolean getReadAllowed() {
		// Reading is always allowed.
		return true;
	}

	/**
	 * No view is built for a snapshot. This returns null.
	 */
	public View createView( Application application ) {
		// The application argument is not read.
		return null;
	}

	/**
	 * No rights are ever stored, so this is always null.
	 */
	public IndividualAccessRights getIndividualAccessRights() {
		// The result does not depend on any setter of this class.
		return null;
	}

	/**
	 * The argument is discarded, so getIndividualAccessRights still returns null afterwards.
	 */
	public void setIndividualAccessRights( IndividualAccessRights accessRights ) {
	}

	/**
	 * Always false, because rights are never stored.
	 */
	public boolean rightsHaveChanged() {
		// Changes made through the setting setters do not count as rights changes here.
		return false;
	}
}
