/*
 * Read-only view of the application's settings: boolean toggles, a duration display style, several
 * strings, a default role link and the begin and end times of four shifts. Every member is a
 * getter except setDefaultRole, which lets callers replace the default role after the settings
 * exist.
 */
package de.norvovex.config;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DurationDisplayStyle;

public interface ProjectileSettings {

	public boolean getProjectTimeIsWorkingTime();

	public boolean getUseNotesExport();

	public DurationDisplayStyle getDurationDisplayStyle();

	public String getSpecialVacation();

	public String getUnpaidLeave();

	public boolean getAlterMSProjectDocuments();

	public boolean getOneJobForProjectTeamMember();

	public boolean getProjectJobCreation_DefaultOccupation();

	public boolean getShowWarningEstimatedTimeExceeded();

	public boolean getAllowSeveralOffers();

	public boolean getFilterJoiningLeavingDate();

	public DocumentLink getDefaultRole();

	/**
	 * The only mutator in the interface, so implementations must allow the default role to change
	 * after construction.
	 */
	public void setDefaultRole(DocumentLink link);

	public boolean getAllowInternalOffers();

	public boolean getRequiredDatesForExpenseInvoices();

	public boolean getMailDeleteAppliedHoliday();

	public boolean getVacationRoundToHalfDay();

	public boolean getUpdateOrderDataIntoProject();
	
	public boolean getBlockAssessableTimesInsideInvoices();

	public boolean getIncludeBudgetsIntoInvoice();

	public boolean getIncludeFixPriceProjectsIntoInvoice();
	
	public boolean getIncludeResourcesIntoInvoice();

	public boolean getIncludeOnlyExpenseProjectJobs();
	
	public boolean getIncludeJobsAsPlannedIntoInvoice();

	public String getUnitManagerAccess();

	public String getProjectManagerAccess();

	public boolean getSaveNewFixedPriceOffers();

	public boolean getPresetTargetTimeOfNewJobs();
	
	public boolean getAllowPartiallyOverlappingInvoices();
	
	public boolean getAllowOverBilling();
	
	public boolean getProjectTimeToCompletionNegative();
	
	public boolean getPreventZeroAmountPositions();
	
	public String getVacationCalculationTimeBasis();
	
	public boolean getPresetExternalPriceInJob();
	
	public boolean getVacationEntitlementOnlyFullMonths();
	
	public boolean getIsRealtechVersion();
	
	/**
	 * Shift boundaries come as DateTime values; the early, day, late and night shifts each have a
	 * begin getter and an end getter.
	 */
	public DateTime getBeginEarlyShift();
	
	public DateTime getEndEarlyShift();
	
	public DateTime getBeginDayShift();
	
	public DateTime getEndDayShift();
	
	public DateTime getBeginLateShift();
	
	public DateTime getEndLateShift();
	
	public DateTime getBeginNightShift();
	
	public DateTime getEndNightShift();

	public boolean getResultChartUseGrosAmount();
}
