/*
 * Holds a standalone set of Projectile settings as plain fields, each readable through a getter
 * declared by ProjectileSettings and writable through a public setter. The copying constructor
 * reads the source's getters once and stores each result through the matching setter, so boolean
 * and String values then no longer follow the source. The no-argument constructor keeps the field
 * initial values, which callers then change through the setters. No method validates or links
 * values: each field is read and written on its own, in any order.
 */
package de.norvovex.config;

import com.infodesire.v20.common.constants.TimeInterval;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DurationDisplayStyle;

/**
 * Kopie einer Projectile-Konfiguration.
 */
public class SnapshotProjectileConfig implements ProjectileSettings {

  /**
   * Leaves every field at its declared initial value: false for most flags, true for
   * alterMSProjectDocuments and presetExternalPriceInJob, the monthly text for the vacation time
   * basis, and null for the Strings, the display style, the default role and all shift times.
   */
  public SnapshotProjectileConfig() {

  }

  /**
   * Field initializers run before this body even though the fields are declared below it, so each
   * setter call here overwrites its field's initial value with the source's value. The source must
   * not be null, or the first getter call throws a NullPointerException. Object values such as the
   * display style and shift times are stored as the references the source returns, with no copy
   * made here. defaultRole is not among the values read, so it keeps its null initial value until
   * setDefaultRole is called.
   */
  public SnapshotProjectileConfig( ProjectileSettings settings ) {
    // The order of these calls has no effect, since each setter writes only its own field and none
    // reads another.
    this.setProjectTimeIsWorkingTime( settings.getProjectTimeIsWorkingTime() );
    this.setUseNotesExport( settings.getUseNotesExport() );
    this.setDurationDisplayStyle( settings.getDurationDisplayStyle() );
    this.setSpecialVacation( settings.getSpecialVacation() );
    this.setUnpaidLeave( settings.getUnpaidLeave() );
    this.setAlterMSProjectDocuments( settings.getAlterMSProjectDocuments() );
    this.setOneJobForProjectTeamMember( settings.getOneJobForProjectTeamMember() );
    this.setProjectJobCreation_DefaultOccupation( settings.getProjectJobCreation_DefaultOccupation());
    this.setShowWarningEstimatedTimeExceeded( settings.getShowWarningEstimatedTimeExceeded() );
    this.setAllowSeveralOffers( settings.getAllowSeveralOffers() );
    this.setFilterJoiningLeavingDate( settings.getFilterJoiningLeavingDate() );
    this.setAllowInternalOffers( settings.getAllowInternalOffers() );
    this.setUpdateOrderDataIntoProject( settings.getUpdateOrderDataIntoProject() );
    this.setRequiredDatesForExpenseInvoices( settings.getRequiredDatesForExpenseInvoices() );
    this.setMailDeleteAppliedHoliday( settings.getMailDeleteAppliedHoliday() );
    this.setVacationRoundToHalfDay( settings.getVacationRoundToHalfDay() );
    this.setBlockAssessableTimesInsideInvoices( settings.getBlockAssessableTimesInsideInvoices() );
    this.setIncludeBudgetsIntoInvoice( settings.getIncludeBudgetsIntoInvoice() );
    this.setIncludeFixPriceProjectsIntoInvoice( settings.getIncludeFixPriceProjectsIntoInvoice() );
    this.setIncludeResourcesIntoInvoice( settings.getIncludeResourcesIntoInvoice() );
    this.setIncludeOnlyExpenseProjectJobs( settings.getIncludeOnlyExpenseProjectJobs() );
    this.setIncludeJobsAsPlannedIntoInvoice( settings.getIncludeJobsAsPlannedIntoInvoice() );
    this.setUnitManagerAccess( settings.getUnitManagerAccess() );
    this.setProjectManagerAccess( settings.getProjectManagerAccess() );
    this.setSaveNewFixedPriceOffers( settings.getSaveNewFixedPriceOffers() );
    this.setPresetTargetTimeOfNewJobs( settings.getPresetTargetTimeOfNewJobs() );
    this.setAllowPartiallyOverlappingInvoices( settings.getAllowPartiallyOverlappingInvoices() );
    this.setAllowOverBilling( settings.getAllowOverBilling() );
    this.setProjectTimeToCompletionNegative( settings.getProjectTimeToCompletionNegative() );
    this.setPreventZeroAmountPositions( settings.getPreventZeroAmountPositions() );
    this.setVacationCalculationTimeBasis( settings.getVacationCalculationTimeBasis() );
    this.setPresetExternalPriceInJob( settings.getPresetExternalPriceInJob() );
    this.setVacationEntitlementOnlyFullMonths( settings.getVacationEntitlementOnlyFullMonths() );
    this.setIsRealtechVersion( settings.getIsRealtechVersion() );
    // The eight shift boundaries are taken over one by one, each as the source returns it, null
    // included.
    this.setBeginEarlyShift( settings.getBeginEarlyShift() );
    this.setBeginDayShift( settings.getBeginDayShift() );
    this.setBeginLateShift( settings.getBeginLateShift() );
    this.setBeginNightShift( settings.getBeginNightShift() );
    this.setEndEarlyShift( settings.getEndEarlyShift() );
    this.setEndDayShift( settings.getEndDayShift() );
    this.setEndLateShift( settings.getEndLateShift() );
    this.setEndNightShift( settings.getEndNightShift() );
    this.setResultChartUseGrosAmount( settings.getResultChartUseGrosAmount() );
  }

  /**
   * Like the other fields with an initializer, this value only survives when the no-argument
   * constructor is used, or when the copying constructor does not touch the field.
   */
  private boolean projectTimeIsWorkingTime = false;

  /**
   * Getters return the stored field directly with no fallback, so the value read from the source
   * at copy time is what every later call sees until a setter replaces it.
   */
  @Override
  public boolean getProjectTimeIsWorkingTime() {
    return projectTimeIsWorkingTime;
  }

  /**
   * Setters are public and unguarded, so a snapshot can be edited after it is built; they assign
   * only this object's field and do not write back to the settings the snapshot was made from.
   */
  public void setProjectTimeIsWorkingTime( boolean projectTimeIsWorkingTime ) {
    this.projectTimeIsWorkingTime = projectTimeIsWorkingTime;
  }

  private boolean useNotesExport = false;

  /**
   * Null unless set; the copying constructor passes on whatever the source returns, null included.
   */
  private DurationDisplayStyle durationDisplayStyle;

  /**
   * Held as plain text with no format check; null when never set, and null or empty text from a
   * source is kept unchanged.
   */
  private String specialVacation;

  private String unpaidLeave;

  @Override
  public boolean getUseNotesExport() {
    return useNotesExport;
  }

  public void setUseNotesExport( boolean useNotesExport ) {
    this.useNotesExport = useNotesExport;
  }

  @Override
  public DurationDisplayStyle getDurationDisplayStyle() {
    return durationDisplayStyle;
  }

  public void setDurationDisplayStyle( DurationDisplayStyle durationDisplayStyle ) {
    this.durationDisplayStyle = durationDisplayStyle;
  }

  @Override
  public String getSpecialVacation() {
    return specialVacation;
  }

  public void setSpecialVacation( String specialVacation ) {
    this.specialVacation = specialVacation;
  }

  @Override
  public String getUnpaidLeave() {
    return unpaidLeave;
  }

  public void setUnpaidLeave( String unpaidLeave ) {
    this.unpaidLeave = unpaidLeave;
  }

  /**
   * One of only two flags that start true, so a default-constructed snapshot has this setting
   * switched on.
   */
  private boolean alterMSProjectDocuments = true;

  @Override
  public boolean getAlterMSProjectDocuments() {
    return alterMSProjectDocuments;
  }

  public void setAlterMSProjectDocuments( boolean alterMSProjectDocuments ) {
    this.alterMSProjectDocuments = alterMSProjectDocuments;
  }

  private boolean oneJobForProjectTeamMember = false;
  /**
   * Without an initializer this starts false, the same value as the flags that state false
   * explicitly.
   */
  private boolean projectJobCreation_DefaultOccupation;

  @Override
  public boolean getOneJobForProjectTeamMember() {
    return oneJobForProjectTeamMember;
  }

  public void setOneJobForProjectTeamMember( boolean oneJobForProjectTeamMember ) {
    this.oneJobForProjectTeamMember = oneJobForProjectTeamMember;
  }

  @Override
  public boolean getProjectJobCreation_DefaultOccupation() {
    return projectJobCreation_DefaultOccupation;
  }

  public void setProjectJobCreation_DefaultOccupation( boolean projectJobCreation_DefaultOccupation ) {
    this.projectJobCreation_DefaultOccupation = projectJobCreation_DefaultOccupation;
  }

  private boolean showWarningEstimatedTimeExceeded = false;

  public void setShowWarningEstimatedTimeExceeded( boolean showWarningEstimatedTimeExceeded ) {
    this.showWarningEstimatedTimeExceeded = showWarningEstimatedTimeExceeded;
  }

  @Override
  public boolean getShowWarningEstimatedTimeExceeded() {
    return showWarningEstimatedTimeExceeded;
  }

  private boolean allowSeveralOffers = false;

  public void setAllowSeveralOffers( boolean allowSeveralOffers ) {
    this.allowSeveralOffers = allowSeveralOffers;
  }

  @Override
  public boolean getAllowSeveralOffers() {
    return allowSeveralOffers;
  }

  private boolean filterJoiningLeavingDate = false;

  /**
   * Only setDefaultRole assigns this field; the copying constructor does not read a role from the
   * source.
   */
  private DocumentLink defaultRole;

  public void setFilterJoiningLeavingDate( boolean filterJoiningLeavingDate ) {
    this.filterJoiningLeavingDate = filterJoiningLeavingDate;
  }

  @Override
  public boolean getFilterJoiningLeavingDate() {
    return filterJoiningLeavingDate;
  }

  @Override
  public DocumentLink getDefaultRole() {
    return defaultRole;
  }

  /**
   * Stores the given link reference itself; passing null clears the role.
   */
  public void setDefaultRole( DocumentLink defaultRole ) {
    this.defaultRole = defaultRole;
  }

  private boolean allowInternalOffers = false;

  @Override
  public boolean getAllowInternalOffers() {
    return allowInternalOffers;
  }

  public void setAllowInternalOffers( boolean allowInternalOffers ) {
    this.allowInternalOffers = allowInternalOffers;
  }

  private boolean requiredDatesForExpenseInvoices = false;

  @Override
  public boolean getRequiredDatesForExpenseInvoices() {
    return requiredDatesForExpenseInvoices;
  }

  public void setRequiredDatesForExpenseInvoices( boolean requiredDatesForExpenseInvoices ) {
    this.requiredDatesForExpenseInvoices = requiredDatesForExpenseInvoices;
  }

  private boolean mailDeleteAppliedHoliday = false;

  private boolean vacationRoundToHalfDay;

  @Override
  public boolean getMailDeleteAppliedHoliday() {
    return mailDeleteAppliedHoliday;
  }

  public void setMailDeleteAppliedHoliday( boolean mailDeleteAppliedHoliday ) {
    this.mailDeleteAppliedHoliday = mailDeleteAppliedHoliday;
  }

  @Override
  public boolean getVacationRoundToHalfDay() {
    return vacationRoundToHalfDay;
  }

  public void setVacationRoundToHalfDay( boolean vacationRoundToHalfDay ) {
    this.vacationRoundToHalfDay = vacationRoundToHalfDay;
  }

  private boolean updateOrderDataIntoProject = false;

  private boolean blockAssessableTimesInsideInvoices;

  @Override
  public boolean getUpdateOrderDataIntoProject() {
    return updateOrderDataIntoProject;
  }

  public void setUpdateOrderDataIntoProject( boolean updateOrderDataIntoProject ) {
    this.updateOrderDataIntoProject = updateOrderDataIntoProject;
  }

  @Override
  public boolean getBlockAssessableTimesInsideInvoices() {
    return blockAssessableTimesInsideInvoices;
  }

  public void setBlockAssessableTimesInsideInvoices( boolean blockAssessableTimesInsideInvoices ) {
    this.blockAssessableTimesInsideInvoices = blockAssessableTimesInsideInvoices;
  }

  private boolean includeBudgetsIntoInvoice = false;

  @Override
  public boolean getIncludeBudgetsIntoInvoice() {
    return includeBudgetsIntoInvoice;
  }

  public void setIncludeBudgetsIntoInvoice( boolean includeBudgetsIntoInvoice ) {
    this.includeBudgetsIntoInvoice = includeBudgetsIntoInvoice;
  }

  private boolean includeFixPriceProjectsIntoInvoice = false;

  @Override
  public boolean getIncludeFixPriceProjectsIntoInvoice() {
    return includeFixPriceProjectsIntoInvoice;
  }

  public void setIncludeFixPriceProjectsIntoInvoice( boolean includeFixPriceProjectsIntoInvoice ) {
    this.includeFixPriceProjectsIntoInvoice = includeFixPriceProjectsIntoInvoice;
  }

  private boolean includeResourcesIntoInvoice = false;

  @Override
  public boolean getIncludeResourcesIntoInvoice() {
    return includeResourcesIntoInvoice;
  }

  public void setIncludeResourcesIntoInvoice( boolean includeResourcesIntoInvoice ) {
    this.includeResourcesIntoInvoice = includeResourcesIntoInvoice;
  }

  private boolean includeOnlyExpenseProjectJobs = false;

  @Override
  public boolean getIncludeOnlyExpenseProjectJobs() {
    return includeOnlyExpenseProjectJobs;
  }

  public void setIncludeOnlyExpenseProjectJobs( boolean includeOnlyExpenseProjectJobs ) {
    this.includeOnlyExpenseProjectJobs = includeOnlyExpenseProjectJobs;
  }

  private boolean includeJobsAsPlannedIntoInvoice = false;

  @Override
  public boolean getIncludeJobsAsPlannedIntoInvoice() {
    return includeJobsAsPlannedIntoInvoice;
  }

  public void setIncludeJobsAsPlannedIntoInvoice( boolean includeJobsAsPlannedIntoInvoice ) {
    this.includeJobsAsPlannedIntoInvoice = includeJobsAsPlannedIntoInvoice;
  }

  /**
   * An explicit null, the same as the implicit initial value of the other String fields.
   */
  private String unitManagerAccess = null;

  @Override
  public String getUnitManagerAccess() {
    return unitManagerAccess;
  }

  public void setUnitManagerAccess( String unitManagerAccess ) {
    this.unitManagerAccess = unitManagerAccess;
  }

  private String projectManagerAccess = null;

  /**
   * These three flags have no initializer and start false until a setter or the copying
   * constructor assigns them.
   */
  private boolean saveNewFixedPriceOffers;

  private boolean presetTargetTimeOfNewJobs;

  private boolean allowPartiallyOverlappingInvoices;

  @Override
  public String getProjectManagerAccess() {
    return projectManagerAccess;
  }

  public void setProjectManagerAccess( String projectManagerAccess ) {
    this.projectManagerAccess = projectManagerAccess;
  }

  @Override
  public boolean getSaveNewFixedPriceOffers() {
    return saveNewFixedPriceOffers;
  }

  public void setSaveNewFixedPriceOffers( boolean saveNewFixedPriceOffers ) {
    this.saveNewFixedPriceOffers = saveNewFixedPriceOffers;
  }

  @Override
  public boolean getPresetTargetTimeOfNewJobs() {
    return presetTargetTimeOfNewJobs;
  }

  public void setPresetTargetTimeOfNewJobs( boolean presetTargetTimeOfNewJobs ) {
    this.presetTargetTimeOfNewJobs = presetTargetTimeOfNewJobs;
  }

  @Override
  public boolean getAllowPartiallyOverlappingInvoices() {
    return allowPartiallyOverlappingInvoices;
  }

  public void setAllowPartiallyOverlappingInvoices( boolean allowPartiallyOverlappingInvoices ) {
    this.allowPartiallyOverlappingInvoices = allowPartiallyOverlappingInvoices;
  }

  private boolean allowOverBilling = false;

  /**
   * Returns the stored flag; the copying constructor fills it from the source's
   * getAllowOverBilling.
   */
  public boolean getAllowOverBilling() {
    return allowOverBilling;
  }

  public void setAllowOverBilling( boolean allowOverBilling ) {
    this.allowOverBilling = allowOverBilling;
  }

  private boolean projectTimeToCompletionNegative = false;

  @Override
  public boolean getProjectTimeToCompletionNegative() {
    return projectTimeToCompletionNegative;
  }

  public void setProjectTimeToCompletionNegative( boolean projectTimeToCompletionNegative ) {
    this.projectTimeToCompletionNegative = projectTimeToCompletionNegative;
  }

  private boolean preventZeroAmountPositions = false;

  @Override
  public boolean getPreventZeroAmountPositions() {
    return preventZeroAmountPositions;
  }

  public void setPreventZeroAmountPositions( boolean preventZeroAmountPositions ) {
    this.preventZeroAmountPositions = preventZeroAmountPositions;
  }
  
  /**
   * Stored as the String form of a TimeInterval constant rather than the constant itself. For
   * example, a default-constructed snapshot returns the result of TimeInterval.MONTHLY.toString();
   * the setter accepts any text, including null, without checking it against TimeInterval.
   */
  private String vacationCalculationTimeBasis = TimeInterval.MONTHLY.toString();

  @Override
  public String getVacationCalculationTimeBasis() {
    return vacationCalculationTimeBasis;
  }

  public void setVacationCalculationTimeBasis( String vacationCalculationTimeBasis ) {
    this.vacationCalculationTimeBasis = vacationCalculationTimeBasis;
  }

  /**
   * The second of the two flags that start true; the copying constructor replaces it with the
   * source's value like any other.
   */
  private boolean presetExternalPriceInJob = true;

  @Override
  public boolean getPresetExternalPriceInJob() {
    return presetExternalPriceInJob;
  }

  public void setPresetExternalPriceInJob( boolean presetExternalPriceInJob ) {
    this.presetExternalPriceInJob = presetExternalPriceInJob;
  }
  
  private boolean vacationEntitlementOnlyFullMonths = false;

  @Override
  public boolean getVacationEntitlementOnlyFullMonths() {
    return vacationEntitlementOnlyFullMonths;
  }

  public void setVacationEntitlementOnlyFullMonths( boolean vacationEntitlementOnlyFullMonths ) {
    this.vacationEntitlementOnlyFullMonths = vacationEntitlementOnlyFullMonths;
  }

  private boolean isRealtechVersion = false;

  /**
   * All eight shift boundaries start null and are filled only by the copying constructor or their
   * setters; begin and end values are stored independently, so nothing here keeps a begin before
   * its matching end.
   */
  private DateTime beginEarlyShift;
  private DateTime beginDayShift;
  private DateTime beginLateShift;
  private DateTime beginNightShift;
  private DateTime endEarlyShift;
  private DateTime endDayShift;
  private DateTime endLateShift;
  private DateTime endNightShift;

  @Override
  public boolean getIsRealtechVersion() {
    return isRealtechVersion;
  }

  public void setIsRealtechVersion( boolean isRealtechVersion ) {
    this.isRealtechVersion = isRealtechVersion;
  }

  @Override
  public DateTime getBeginEarlyShift() {
    return beginEarlyShift;
  }

  /**
   * Keeps the given reference itself, so later changes to that DateTime object, if it can be
   * changed, also show through this snapshot's getter.
   */
  public void setBeginEarlyShift( DateTime beginEarlyShift ) {
    this.beginEarlyShift = beginEarlyShift;
  }

  @Override
  public DateTime getBeginDayShift() {
    return beginDayShift;
  }

  public void setBeginDayShift( DateTime beginDayShift ) {
    this.beginDayShift = beginDayShift;
  }

  @Override
  public DateTime getBeginLateShift() {
    return beginLateShift;
  }

  public void setBeginLateShift( DateTime beginLateShift ) {
    this.beginLateShift = beginLateShift;
  }

  @Override
  public DateTime getBeginNightShift() {
    return beginNightShift;
  }

  public void setBeginNightShift( DateTime beginNightShift ) {
    this.beginNightShift = beginNightShift;
  }

  @Override
  public DateTime getEndEarlyShift() {
    return endEarlyShift;
  }

  public void setEndEarlyShift( DateTime endEarlyShift ) {
    this.endEarlyShift = endEarlyShift;
  }

  @Override
  public DateTime getEndDayShift() {
    return endDayShift;
  }

  public void setEndDayShift( DateTime endDayShift ) {
    this.endDayShift = endDayShift;
  }

  @Override
  public DateTime getEndLateShift() {
    return endLateShift;
  }

  public void setEndLateShift( DateTime endLateShift ) {
    this.endLateShift = endLateShift;
  }

  @Override
  public DateTime getEndNightShift() {
    return endNightShift;
  }

  public void setEndNightShift( DateTime endNightShift ) {
    this.endNightShift = endNightShift;
  }

  /**
   * A setting added to this class is carried into snapshots only if the copying constructor also
   * gets a line for it; otherwise every copy keeps the field's initial value.
   */
  private boolean resultChartUseGrosAmount = false;

  @Override
  public boolean getResultChartUseGrosAmount() {
    return resultChartUseGrosAmount;
  }

  public void setResultChartUseGrosAmount( boolean resultChartUseGrosAmount ) {
    this.resultChartUseGrosAmount = resultChartUseGrosAmount;
  }
}
