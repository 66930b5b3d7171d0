/*
 * Checks a day's entries against break rules; the result says whether saving may proceed.
 */
package de.norvovex.tracking_2.breaks;

import com.infodesire.v20.util.DateTime;

public interface BreaksManager {


    public boolean validate(DateTime date, DayManager dayManager, boolean validate_presence) ;


}
