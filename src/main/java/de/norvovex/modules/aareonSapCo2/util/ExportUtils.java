/*
 * Formatting helpers for fixed-width SAP CO export records: shared date, time and duration
 * formats, plus a routine that pads or cuts a string to an exact length.
 */
package de.norvovex.modules.aareonSapCo2.util;

import com.infodesire.v20.util.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

/**
 * Utilities to support export in SAP CO
 */
public class ExportUtils {
    
    /**
     * Passed as the left argument of format. LEFT keeps the text at the start, padding after it
     * and cutting from its end; RIGHT does the opposite.
     */
    public final static boolean LEFT    = true;
    public final static boolean RIGHT   = false;
    
    private final static DateFormat dateFormat =
            new SimpleDateFormat( "yyyyMMdd" );
    
    private final static DateFormat timeFormat =
            new SimpleDateFormat( "HHmm" );
    
    private final static DecimalFormat durationFormat =
            new DecimalFormat( "00.00" );
    static {
        DecimalFormatSymbols symbols = durationFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator( '.' );
        durationFormat.setDecimalFormatSymbols( symbols );
    }
    
    /**
     * Returns the shared instance itself, so any change a caller makes to it affects every other
     * user of these getters.
     */
    public static DateFormat getDateFormat() {
        return dateFormat;
    }
    
    public static DateFormat getTimeFormat() {
        return timeFormat;
    }
    
    public static DecimalFormat getDurationFormat() {
        return durationFormat;
    }
    
    /**
     * A null text counts as empty, and a length of zero or less returns the text unchanged.
     * Example: format("42", RIGHT, 5, '0') adds 5 - 2 = 3 fillers in front, giving "00042".
     */
    public static String format(
            String text, boolean left, int length, char filler ) {
        
        if ( text == null ) {
            text = "";
        }
        
        if ( ( length > 0 ) && ( text.length() < length ) ) {
            if ( left ) {
                text = text + StringUtils.repeat( filler + "", length - text.length() );
            } else {
                text = StringUtils.repeat( filler + "", length - text.length() ) + text;
            }
            
        }

        if ( ( length > 0 ) && ( text.length() > length ) ) {
            // trim
            text = StringUtils.cutToFit( text, length, left ?
                    StringUtils.CUT_END : StringUtils.CUT_BEGIN, null );
        }
        
        return text;
        
    }

}
