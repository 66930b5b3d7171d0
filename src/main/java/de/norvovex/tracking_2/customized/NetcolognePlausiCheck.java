/*
 * Logs an error when exactly one of the internal note and the location is filled in, naming the
 * empty field. Null and empty strings both count as empty, so when both are empty or both are
 * filled, nothing is logged.
 */
package de.norvovex.tracking_2.customized;

import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.Log;

import de.norvovex.tracking_2.CustomerPlausiCheck;

public class NetcolognePlausiCheck implements CustomerPlausiCheck {
    public void check( String internalNote, String location, Log log) {
        if (internalNote != null && internalNote.length() > 0 && (location == null ||
                location.length() == 0)) {
            LocalizedString message = new LocalizedString("Error", "Field may not be null:");
            message.append(new LocalizedString("Document", "Location"));
            log.log(LogLevel.ERROR, message);
        }
        if (location != null && location.length() > 0 && (internalNote == null ||
                internalNote.length() == 0)) {
            LocalizedString message = new LocalizedString("Error", "Field may not be null:");
            message.append(new LocalizedString("Document", "InternalNote"));
            log.log(LogLevel.ERROR, message);
        }
    }
}
