/*
 * Holds the daily tracked-time settings in plain fields and fills them from the config document
 * that the ConfigDatastore returns for the arguments "DailyTrackedTimeSettings" and "Default". The
 * constructor runs reload at once, so the values are ready as soon as the object exists, and
 * reload can be called again later to read the document anew. Each reload copies only the keys
 * present in the document, so every field starts from its initializer and a missing key keeps
 * whatever value the field already had. The setters only change a field in memory; no code here
 * writes anything back to the datastore.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Document;

public class DefaultDailyTrackedTimeSettings implements DailyTrackedTimeSettings {

    /**
     * Last document fetched by reload; it is read only inside reload and stays null if the
     * datastore returned none.
     */
    private Document document;
    private ConfigDatastore configDatastore;

    /**
     * Calls reload before returning, so the datastore must already answer lookups; a null
     * datastore fails here with a NullPointerException on the first lookup.
     */
    public DefaultDailyTrackedTimeSettings(ConfigDatastore configDatastore) {
        this.configDatastore = configDatastore;
        reload();
    }

    /**
     * The only flag initialized to true, so the time-account part shows unless the document holds
     * ShowTimeAccountPart set to false.
     */
    private boolean showTimeAccountPart = true;

    /**
     * Private, like the setters for ShowManualTimeAccountChanges, UseAccessRights and
     * PaidOffTimeFromETAC, so these four values change only through reload.
     */
    private void setShowTimeAccountPart(boolean showTimeAccountPart) {
        this.showTimeAccountPart = showTimeAccountPart;
    }


    @Override
    public boolean getShowTimeAccountPart() {
        return this.showTimeAccountPart;
    }

    private boolean showManualTimeAccountChanges = false;

    /**
     * Not initialized, so it is false until a document supplies ConsiderCreationDateETAC; the same
     * holds for the other boolean fields declared without an initializer.
     */
    private boolean considerCreationDateETAC;

    private void setShowManualTimeAccountChanges(boolean showManualTimeAccountChanges) {
        this.showManualTimeAccountChanges = showManualTimeAccountChanges;
    }

    @Override
    public boolean getShowManualTimeAccountChanges() {
        return this.showManualTimeAccountChanges;
    }


    public boolean getConsiderCreationDateETAC() {
        return considerCreationDateETAC;
    }

    public void setConsiderCreationDateETAC(boolean considerCreationDateETAC) {
        this.considerCreationDateETAC = considerCreationDateETAC;
    }

    private boolean useAccessRights = false;

    private void setUseAccessRights(boolean useAccessRights) {
        this.useAccessRights = useAccessRights;
    }

    @Override
    public boolean getUseAccessRights() {
        return this.useAccessRights;
    }

    private boolean paidOffTimeFromETAC = false;

    private void setPaidOffTimeFromETAC(boolean paidOffTimeFromETAC) {
        this.paidOffTimeFromETAC = paidOffTimeFromETAC;
    }


    @Override
    public boolean getPaidOffTimeFromETAC() {
        return this.paidOffTimeFromETAC;
    }


    private boolean showVacationTaken;


    public boolean getShowVacationTaken() {
        return showVacationTaken;
    }

    /**
     * This and the other public setters are not on the interface; a value set here lasts until a
     * later reload finds the matching key in the document.
     */
    public void setShowVacationTaken(boolean showVacationTaken) {
        this.showVacationTaken = showVacationTaken;
    }


    private boolean showSickness;

    public boolean getShowSickness() {
        return showSickness;
    }

    public void setShowSickness(boolean showSickness) {
        this.showSickness = showSickness;
    }


    private boolean showFlexTime;

    public boolean getShowFlexTime() {
        return showFlexTime;
    }

    public void setShowFlexTime(boolean showFlexTime) {
        this.showFlexTime = showFlexTime;
    }


    private boolean showOldState;

    public boolean getShowOldState() {
        return showOldState;
    }

    public void setShowOldState(boolean showOldState) {
        this.showOldState = showOldState;
    }

    private boolean showNewState;

    public boolean getShowNewState() {
        return showNewState;
    }

    public void setShowNewState(boolean showNewState) {
        this.showNewState = showNewState;
    }


    /**
     * The only non-boolean setting. It stays null until a document holds the EndDateSetting key,
     * and reload stores "yesterday" when that key is present with a null value.
     */
    private String endDateSetting;

    public String getEndDateSetting() {
        return endDateSetting;
    }

    public void setEndDateSetting(String endDateSetting) {
        this.endDateSetting = endDateSetting;
    }


    private boolean useTrackingRestriction;

    public boolean getUseTrackingRestriction() {
        return useTrackingRestriction;
    }

    public void setUseTrackingRestriction(boolean useTrackingRestriction) {
        this.useTrackingRestriction = useTrackingRestriction;
    }

    /**
     * Read from the key "ShowWeekdays"; the setter spells WeekDays with a capital D, while the
     * interface getter does not.
     */
    private boolean showWeekDays;

    public boolean getShowWeekdays() {
        return showWeekDays;
    }

    public void setShowWeekDays(boolean showWeekDays) {
        this.showWeekDays = showWeekDays;
    }


    private boolean showPersonellNumberHeader;

    public boolean getShowPersonellNumberHeader() {
        return showPersonellNumberHeader;
    }
    public void setShowPersonellNumberHeader(boolean getShowPersonellNumberHeader) {
        this.showPersonellNumberHeader = getShowPersonellNumberHeader;
    }


    private boolean showJobTotalsTable;

    public boolean getShowJobTotalsTable() {
        return showJobTotalsTable;
    }
    public void setShowJobTotalsTable(boolean showJobTotalsTable) {
        this.showJobTotalsTable = showJobTotalsTable;
    }


    private boolean showOvertimeLine;

    public boolean getShowOvertimeLine() {
        return showOvertimeLine;
    }
    public void setShowOvertimeLine(boolean showOvertimeLine) {
        this.showOvertimeLine = showOvertimeLine;
    }



    private boolean showSignatureLine;

    public boolean getShowSignatureLine() {
        return showSignatureLine;
    }
    public void setShowSignatureLine(boolean showSignatureLine) {
        this.showSignatureLine = showSignatureLine;
    }


    private boolean showProjectSelectionViewInTT = false;

    @Override
    public boolean getShowProjectSelectionViewInTT() {
        return this.showProjectSelectionViewInTT;
    }

    public void setShowProjectSelectionViewInTT(boolean show) {
        this.showProjectSelectionViewInTT = show;
    }


    private boolean useDateFrameForPaidOffTime;

    @Override
    public boolean getUseDateFrameForPaidOffTime() {
        return useDateFrameForPaidOffTime;
    }

    public void setUseDateFrameForPaidOffTime(boolean useDateFrameForPaidOffTime) {
        this.useDateFrameForPaidOffTime = useDateFrameForPaidOffTime;
    }


    /**
     * Reads the document again and applies each present key on top of the current fields; with no
     * document nothing changes. Example: if a first reload set ShowSickness to true and the key is
     * later removed, a second reload leaves it true rather than returning it to false.
     */
    public void reload() {

        // A null result is handled by the check below, which leaves every field as it was instead
        // of throwing.
        document = configDatastore.getConfigDocument("DailyTrackedTimeSettings", "Default");

        if ( document != null ) {

            // Each key is tested with hasValue first, so booleanValue is only asked for keys the
            // document holds. The checks are independent of each other, so their order does not
            // matter.
            if ( document.hasValue("ShowTimeAccountPart") ) {
                this.setShowTimeAccountPart( document.booleanValue("ShowTimeAccountPart") );
            }
            if ( document.hasValue("ShowManualTimeAccountChanges") ) {
                this.setShowManualTimeAccountChanges( document.booleanValue("ShowManualTimeAccountChanges") );
            }
            if ( document.hasValue("ConsiderCreationDateETAC") ) {
                this.setConsiderCreationDateETAC( document.booleanValue("ConsiderCreationDateETAC") );
            }
            if ( document.hasValue("ShowVacationTaken") ) {
                this.setShowVacationTaken( document.booleanValue("ShowVacationTaken") );
            }
            if ( document.hasValue("ShowSickness") ) {
                this.setShowSickness( document.booleanValue("ShowSickness") );
            }
            if ( document.hasValue("ShowFlexTime") ) {
                this.setShowFlexTime( document.booleanValue("ShowFlexTime") );
            }
            if ( document.hasValue("ShowOldState") ) {
                this.setShowOldState( document.booleanValue("ShowOldState") );
            }
            if ( document.hasValue("ShowNewState") ) {
                this.setShowNewState( document.booleanValue("ShowNewState") );
            }
            if ( document.hasValue("PaidOffTimeFromETAC") ) {
                this.setPaidOffTimeFromETAC(document.booleanValue("PaidOffTimeFromETAC"));
            }
            if (document.hasValue("UseAccessRights") ) {
                this.setUseAccessRights(document.booleanValue("UseAccessRights"));
            }
            // Three cases: an absent key keeps the current value (null on the first load), a
            // present key with a null value gives "yesterday", and otherwise the stored string is
            // used as given, without any check.
            if ( document.hasValue("EndDateSetting") ) {
                if ( !document.getValue("EndDateSetting").isNull() ) {
                    this.setEndDateSetting(document.stringValue("EndDateSetting"));
                } else {
                    this.setEndDateSetting("yesterday");
                }
            }
            if ( document.hasValue("UseTrackingRestriction") ) {
                this.setUseTrackingRestriction(document.booleanValue("UseTrackingRestriction"));
            }
            if ( document.hasValue("ShowWeekdays") ) {
                this.setShowWeekDays(document.booleanValue("ShowWeekdays"));
            }
            if ( document.hasValue("ShowPersonellNumberHeader") ) {
                this.setShowPersonellNumberHeader(document.booleanValue("ShowPersonellNumberHeader"));
            }
            if ( document.hasValue("ShowJobTotalsTable") ) {
                this.setShowJobTotalsTable(document.booleanValue("ShowJobTotalsTable"));
            }
            if ( document.hasValue("ShowOvertimeLine") ) {
                this.setShowOvertimeLine(document.booleanValue("ShowOvertimeLine"));
            }
            if ( document.hasValue("ShowSignatureLine") ) {
                this.setShowSignatureLine(document.booleanValue("ShowSignatureLine"));
            }

            if ( document.hasValue("ShowProjectSelectionViewInTT") ) {
                this.setShowProjectSelectionViewInTT(document.booleanValue("ShowProjectSelectionViewInTT"));
            }
            if ( document.hasValue("UseDateFrameForPaidOffTime")) {
                this.setUseDateFrameForPaidOffTime(document.booleanValue("UseDateFrameForPaidOffTime"));
            }

        }

    }

}
