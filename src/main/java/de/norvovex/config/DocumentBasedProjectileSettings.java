/*
 * Settings whose values come from a settings document: setDocument keeps the document and copies
 * each field it finds into the matching inherited setter. A field absent from the document leaves
 * that setting at its current value, so a second call only overrides what the new document holds.
 * Boolean fields are read whenever present, while the access, vacation-basis and shift-time fields
 * also need a non-null value. Subclasses can use the protected constructor and call setDocument
 * once they have loaded a document.
 */
package de.norvovex.config;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.DurationDisplayStyle;

public class DocumentBasedProjectileSettings extends SnapshotProjectileConfig{

	/**
	 * The document last passed to setDocument; it is null until then, as after the protected
	 * constructor.
	 */
	private Document document;
	
	public DocumentBasedProjectileSettings( Document document ){
		setDocument( document );
	}

	/**
	 * Leaves document unset so a subclass can obtain it first; getDocument returns null until
	 * setDocument runs.
	 */
	protected DocumentBasedProjectileSettings(){
	}

	/**
	 * The document must not be null, since its hasValue is called right away; it is stored before
	 * any field is read.
	 */
	protected void setDocument( Document document ){
		this.document = document;
		// Each block follows the same pattern: test presence with hasValue, then read with the
		// accessor matching the field's type.
		if( document.hasValue( "ProjectTimeIsWorkingTime" ) ){
			setProjectTimeIsWorkingTime( document.booleanValue( "ProjectTimeIsWorkingTime" ) );
		}
		if( document.hasValue( "UseNotesExport" ) ){
			setUseNotesExport( document.booleanValue( "UseNotesExport" ) );
		}
		if( document.hasValue( "SpecialVacation" ) ){
			setSpecialVacation( document.stringValue( "SpecialVacation" ) );
		}
		if( document.hasValue( "UnpaidLeave" ) ){
			setUnpaidLeave( document.stringValue( "UnpaidLeave" ) );
		}
		// DurationDisplayStyle.forName throws ClassNotFoundException for a name it does not know,
		// and such a name falls back to DurationDisplayStyle.DEFAULT instead of aborting the whole
		// load.
		if( document.hasValue( "DurationDisplayStyle" ) ){
			try {
				setDurationDisplayStyle( DurationDisplayStyle.forName( document
						.stringValue( "DurationDisplayStyle" ) ) );
			} catch( ClassNotFoundException ex ) {
				setDurationDisplayStyle( DurationDisplayStyle.DEFAULT );
			}
		}
		if( document.hasValue( "AlterMSProjectDocuments" ) ){
			setAlterMSProjectDocuments( document
					.booleanValue( "AlterMSProjectDocuments" ) );
		}
		if( document.hasValue( "OneJobForProjectTeamMember" ) ){
			setOneJobForProjectTeamMember( document
					.booleanValue( "OneJobForProjectTeamMember" ) );			
		}
		if( document.hasValue( "ProjectJobCreation_DefaultOccupation" ) ){
			setProjectJobCreation_DefaultOccupation( document
					.booleanValue( "ProjectJobCreation_DefaultOccupation" ) );
		}
		
		if( document.hasValue( "ShowWarningEstimatedTimeExceeded" ) ){
			setShowWarningEstimatedTimeExceeded( document.booleanValue( "ShowWarningEstimatedTimeExceeded" ) );
		}
		if( document.hasValue( "AllowSeveralOffers" ) ){
			setAllowSeveralOffers( document.booleanValue( "AllowSeveralOffers" ) );
		}
		if( document.hasValue( "FilterJoiningLeavingDate" ) ){
			setFilterJoiningLeavingDate( document.booleanValue( "FilterJoiningLeavingDate" ) );
		}
		if(document.hasValue("DefaultRole")){
			setDefaultRole(document.documentLinkValue("DefaultRole"));
		}
		if( document.hasValue( "AllowInternalOffers" ) ){
			setAllowInternalOffers( document.booleanValue( "AllowInternalOffers" ) );
		}
		if( document.hasValue( "RequiredDatesForExpenseInvoices" ) ){
			setRequiredDatesForExpenseInvoices( document.booleanValue( "RequiredDatesForExpenseInvoices" ) );
		}
		if( document.hasValue( "MailDeleteAppliedHoliday" ) ){
			setMailDeleteAppliedHoliday( document.booleanValue( "MailDeleteAppliedHoliday" ) );
		}
		if( document.hasValue( "VacationRoundToHalfDay" ) ){
			setVacationRoundToHalfDay( document.booleanValue( "VacationRoundToHalfDay" ) );
		}
		if( document.hasValue( "UpdateOrderDataIntoProject" ) ){
			setUpdateOrderDataIntoProject( document.booleanValue( "UpdateOrderDataIntoProject" ) );
		}
		if( document.hasValue( "BlockAssessableTimesInsideInvoices" ) ){
			setBlockAssessableTimesInsideInvoices( document.booleanValue( "BlockAssessableTimesInsideInvoices" ) );
		}
		if( document.hasValue( "IncludeBudgetsIntoInvoice" ) ){
			setIncludeBudgetsIntoInvoice( document.booleanValue( "IncludeBudgetsIntoInvoice" ) );
		}
		// Document keys differ from setter names here: IncludeFixPriceProjects and
		// IncludeResources feed the setters ending in IntoInvoice.
		if( document.hasValue( "IncludeFixPriceProjects" ) ){
			setIncludeFixPriceProjectsIntoInvoice( document.booleanValue( "IncludeFixPriceProjects" ) );
		}
		if( document.hasValue( "IncludeResources" ) ){
			setIncludeResourcesIntoInvoice( document.booleanValue( "IncludeResources" ) );
		}
		if( document.hasValue( "IncludeOnlyExpenseProjectJobs" ) ){
			setIncludeOnlyExpenseProjectJobs( document.booleanValue( "IncludeOnlyExpenseProjectJobs" ) );
		}
		if( document.hasValue( "IncludeJobsAsPlannedIntoInvoice" ) ){
			setIncludeJobsAsPlannedIntoInvoice( document.booleanValue( "IncludeJobsAsPlannedIntoInvoice" ) );
		}
		// These string fields also check isNull, so a field that exists but holds null keeps the
		// previous value instead of being copied. The boolean fields carry no such check.
		if( document.hasValue( "UnitManagerAccess" ) && document.getValue("UnitManagerAccess").isNull() == false  ){
			setUnitManagerAccess( document.stringValue( "UnitManagerAccess" ) );
		}
		if( document.hasValue( "ProjectManagerAccess" ) && document.getValue("ProjectManagerAccess").isNull() == false ){
			setProjectManagerAccess( document.stringValue( "ProjectManagerAccess" ) );
		}
		if( document.hasValue( "SaveNewFixedPriceOffers" ) ){
			setSaveNewFixedPriceOffers( document.booleanValue( "SaveNewFixedPriceOffers" ) );
		}
		if( document.hasValue( "PresetTargetTimeOfNewJobs" ) ){
			setPresetTargetTimeOfNewJobs( document.booleanValue( "PresetTargetTimeOfNewJobs" ) );
		}
		if( document.hasValue( "AllowPartiallyOverlappingInvoices" ) ){
			setAllowPartiallyOverlappingInvoices( document.booleanValue( "AllowPartiallyOverlappingInvoices" ) );
		}
		if( document.hasValue( "AllowOverBilling" ) ){
			setAllowOverBilling( document.booleanValue( "AllowOverBilling" ) );
		}
		if( document.hasValue( "ProjectTimeToCompletionNegative" ) ){
			setProjectTimeToCompletionNegative( document.booleanValue( "ProjectTimeToCompletionNegative" ) );
		}
		if( document.hasValue( "PreventZeroAmountPositions" ) ){
			setPreventZeroAmountPositions( document.booleanValue( "PreventZeroAmountPositions" ) );
		}
		if( document.hasValue( "VacationCalculationTimeBasis" )  && document.getValue("VacationCalculationTimeBasis").isNull() == false ){
			setVacationCalculationTimeBasis( document.stringValue( "VacationCalculationTimeBasis") );
		}
		if( document.hasValue( "PresetExternalPriceInJob" ) ){
			setPresetExternalPriceInJob( document.booleanValue( "PresetExternalPriceInJob" ) );
		}
		if( document.hasValue( "VacationEntitlementOnlyFullMonths" ) ){
			setVacationEntitlementOnlyFullMonths( document.booleanValue( "VacationEntitlementOnlyFullMonths" ) );
		}
		// The RealtechVersion key sets the IsRealtechVersion flag.
		if( document.hasValue( "RealtechVersion" ) ){
			setIsRealtechVersion( document.booleanValue( "RealtechVersion" ) );
		}
		// Each of the eight shift begin and end times is copied only when present and non-null, so
		// a document may set some shifts and leave the others at their previous values.
		if( document.hasValue( "TimeFrame_EarlyShiftBegin" )  && document.getValue("TimeFrame_EarlyShiftBegin").isNull() == false){
			setBeginEarlyShift( document.dateTimeValue( "TimeFrame_EarlyShiftBegin") );
		}
		if( document.hasValue( "TimeFrame_DayShiftBegin" ) && document.getValue("TimeFrame_DayShiftBegin").isNull() == false ){
			setBeginDayShift( document.dateTimeValue( "TimeFrame_DayShiftBegin") );
		}
		if( document.hasValue( "TimeFrame_LateShiftBegin" ) && document.getValue("TimeFrame_LateShiftBegin").isNull() == false ){
			setBeginLateShift( document.dateTimeValue( "TimeFrame_LateShiftBegin") );
		}
		if( document.hasValue( "TimeFrame_NightShiftBegin" ) && document.getValue("TimeFrame_NightShiftBegin").isNull() == false ){
			setBeginNightShift( document.dateTimeValue( "TimeFrame_NightShiftBegin") );
		}
		if( document.hasValue( "TimeFrame_EarlyShiftEnd" ) && document.getValue("TimeFrame_EarlyShiftEnd").isNull() == false ){
			setEndEarlyShift( document.dateTimeValue( "TimeFrame_EarlyShiftEnd") );
		}
		if( document.hasValue( "TimeFrame_DayShiftEnd" ) && document.getValue("TimeFrame_DayShiftEnd").isNull() == false ){
			setEndDayShift( document.dateTimeValue( "TimeFrame_DayShiftEnd") );
		}
		if( document.hasValue( "TimeFrame_LateShiftEnd" ) && document.getValue("TimeFrame_LateShiftEnd").isNull() == false ){
			setEndLateShift( document.dateTimeValue( "TimeFrame_LateShiftEnd") );
		}
		if( document.hasValue( "TimeFrame_NightShiftEnd" ) && document.getValue("TimeFrame_NightShiftEnd").isNull() == false ){
			setEndNightShift( document.dateTimeValue( "TimeFrame_NightShiftEnd") );
		}
		// Last field copied; adding a setting needs a presence check here plus a matching
		// inherited setter.
		if( document.hasValue( "ResultChartUseGrosAmount" ) ){
			setResultChartUseGrosAmount( document.booleanValue( "ResultChartUseGrosAmount") );
		}
	}

	/**
	 * Returns the stored document itself, or null if setDocument never ran.
	 */
	public Document getDocument(){
		return document;
	}
}
