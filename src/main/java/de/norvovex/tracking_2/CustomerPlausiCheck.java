package de.norvovex.tracking_2;

import com.infodesire.v20.log.Log;

/**
 * Customer-specified plausibility checker.
 */

public interface CustomerPlausiCheck
{

    /**
     * Checks value for entry field and reports errors to log.
     * @param field Field name
     * @param value Input value
     * @param log Logger to receive error messages
     */
    public void check( String field, String value, Log log );
}
