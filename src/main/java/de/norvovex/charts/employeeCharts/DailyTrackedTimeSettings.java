/*
 * Declares read-only accessors for chart settings as a ServerComponent.
 * DefaultDailyTrackedTimeSettings fills them from a stored config document and adds setters that
 * this interface does not expose. All accessors return boolean flags except getEndDateSetting,
 * which returns a String.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.components.ServerComponent;

public interface DailyTrackedTimeSettings extends ServerComponent {


    boolean getShowTimeAccountPart();

    boolean getShowManualTimeAccountChanges();

    boolean getUseAccessRights();

    boolean getPaidOffTimeFromETAC();

    boolean getShowVacationTaken();

    boolean getShowSickness();

    boolean getShowFlexTime();

    boolean getShowOldState();

    boolean getShowNewState();

    String getEndDateSetting();

    boolean getConsiderCreationDateETAC();

    boolean getUseTrackingRestriction();

    boolean getShowWeekdays();

    boolean getShowPersonellNumberHeader();

    boolean getShowJobTotalsTable();

    boolean getShowOvertimeLine();

    boolean getShowSignatureLine();

    boolean getShowProjectSelectionViewInTT();

    boolean getUseDateFrameForPaidOffTime();


}
