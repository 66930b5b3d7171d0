/*
 * Holds travel-cost settings and fills them from the config document fetched with
 * "MonthlyTravelCostSettings" and "Default", running reload once from the constructor. When a
 * document is found, reload sets the four date-frame and receipt-date flags on every call and
 * falls back to false for a missing key. Display and DateReceiptLikeTravelBegin change only when
 * their key is present. With no document, every field keeps its current value.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Document;

public class DefaultMonthlyTravelCostSettings implements MonthlyTravelCostSettings {

    private Document document;
    private ConfigDatastore configDatastore;

    public DefaultMonthlyTravelCostSettings(ConfigDatastore configDatastore) {
        this.configDatastore = configDatastore;
        reload();
    }

    private boolean useReceiptDate;

    public boolean getUseReceiptDate() {
        return useReceiptDate;
    }

    public void setUseReceiptDate(boolean useReceiptDate) {
        this.useReceiptDate = useReceiptDate;
    }


    private boolean cutTravelsToDateFrame;

    public boolean getCutTravelsToDateFrame() {
        return cutTravelsToDateFrame;
    }

    public void setCutTravelsToDateFrame(boolean cutTravelDatesToDateFrame) {
        this.cutTravelsToDateFrame = cutTravelDatesToDateFrame;
    }


    private boolean cutReceiptsToDateFrame;

    public boolean getCutReceiptsToDateFrame() {
        return cutReceiptsToDateFrame;
    }

    public void setCutReceiptsToDateFrame(boolean cutReceiptDatesToDateFrame) {
        this.cutReceiptsToDateFrame = cutReceiptDatesToDateFrame;
    }


    private boolean showAllDatesInInterval;

    public boolean getShowAllDatesInInterval() {
        return showAllDatesInInterval;
    }

    public void setShowAllDatesInInterval(boolean showAllDatesInInterval) {
        this.showAllDatesInInterval = showAllDatesInInterval;
    }


    /**
     * Defaults to "RTF"; reload replaces it only with a present, non-null string, so a missing or
     * null Display key keeps the previous value.
     */
    private String display = "RTF";

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }



    private boolean dateReceiptLikeTravelBegin = false;

    public boolean getDateReceiptLikeTravelBegin() {
        return dateReceiptLikeTravelBegin;
    }
    public void setDateReceiptLikeTravelBegin(boolean dateReceiptLikeTravelBegin) {
        this.dateReceiptLikeTravelBegin = dateReceiptLikeTravelBegin;
    }




    public void reload() {

        document = configDatastore.getConfigDocument("MonthlyTravelCostSettings", "Default");

        if ( document != null ) {
            // The key is singular (CutTravelToDateFrame) while the field and setter say Travels.
            // An absent key resets the flag to false, so a key removed between reloads takes
            // effect.
            if ( document.hasValue("CutTravelToDateFrame") ) {
                this.setCutTravelsToDateFrame(
                        document.booleanValue("CutTravelToDateFrame")
                );
            } else {
                this.setCutTravelsToDateFrame(false);
            }
            if ( document.hasValue("CutReceiptToDateFrame") ) {
                this.setCutReceiptsToDateFrame(
                        document.booleanValue("CutReceiptToDateFrame")
                );
            } else {
                this.setCutReceiptsToDateFrame(false);
            }
            if ( document.hasValue("UseReceiptDate") ) {
                this.setUseReceiptDate(
                        document.booleanValue("UseReceiptDate")
                );
            } else {
                this.setUseReceiptDate(false);
            }
            if ( document.hasValue("ShowAllDatesInInterval") ) {
                this.setShowAllDatesInInterval(
                        document.booleanValue("ShowAllDatesInInterval")
                );
            } else {
                this.setShowAllDatesInInterval(false);
            }
            // Unlike EndDateSetting in the daily settings, a null Display value gets no
            // replacement text; the field simply keeps its current value.
            if ( document.hasValue("Display") && !document.getValue("Display").isNull() ) {
                this.setDisplay(document.stringValue("Display"));
            }

            // No else branch here: when the key is absent the flag keeps its current value, which
            // is false on the first load.
            if (document.hasValue("DateReceiptLikeTravelBegin")) {
                this.setDateReceiptLikeTravelBegin(document.booleanValue("DateReceiptLikeTravelBegin"));
            }

        }

    }

}
