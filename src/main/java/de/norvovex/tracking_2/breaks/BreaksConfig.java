/*
 * Supplies the break rule string for a date, which the breaks manager parses.
 */
package de.norvovex.tracking_2.breaks;

import com.infodesire.v20.util.DateTime;

public interface BreaksConfig {


    public String getBreaks(DateTime date);


}
