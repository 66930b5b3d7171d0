/*
 * Gives access to one day's time entries: reading periods by type, looking up entries, removing
 * and adding them, and recording messages for a date. The breaks manager reads presence or job
 * periods, finds the entry to split, removes it, then adds the pieces and a warning message.
 */
package de.norvovex.tracking_2.breaks;

import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;

public interface DayManager {


    public void addMessage(DateTime date, LogLevel logLevel, LocalizedString localizedString) ;


    public TimePeriods getPeriods(TTType presence, String presence1) ;


    public TimePeriods getPeriods(TTType job) ;


    /**
     * The breaks manager walks index upward from zero until null, always passing mode -2 and true
     * for both flags.
     */
    public DependentTimePeriod getPeriod(int index, int mode, boolean fromHere, boolean toHere) ;


    public void remove(int index) ;


    /**
     * The caller treats a negative result as no match and then removes index 0.
     */
    public int getPeriodIndex(DependentTimePeriod itemToRemove) ;


    public byte add(
        TTType ttType, String name, String presenceType, String s, Value from, Value to,
        TimePeriod timePeriod, Double minutes, DocumentLink job, DocumentLink customer, String project,
        DocumentLink ticketNo, DocumentLink workingTimeModel, byte status, boolean changeTimes, String description

        ) ;


}
