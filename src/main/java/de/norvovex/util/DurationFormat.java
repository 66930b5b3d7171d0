/*
 * Formats duration values according to the DurationDisplayStyle setting of the Projectile
 * customization, which is read once when the format is created.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.DurationFormatInterface;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

public class DurationFormat extends TemplateBasedValueFormat
				implements DurationFormatInterface {
    
    
    /**
     * Stays null when the customization, the setting or its value is missing.
     */
    String durationDisplayStyle;

    
    public DurationFormat(Application application) {
        Projectile projectile = (Projectile) application.getData("Projectile");
        Document config = projectile.getCustomization("Projectile");
        if (config != null) {
            if (config.hasValue("DurationDisplayStyle")) {
                if (!config.getValue("DurationDisplayStyle").isNull()) {
                    durationDisplayStyle = config.stringValue(
                            "DurationDisplayStyle");
                }
            }
        }
    }
    
    
    /**
     * @see  com.infodesire.v20.document.TemplateBasedValueFormat#format(Value) 
     */
    public String format(Value value) {
        if (value.isNull()) {
            return "";
        } else if (value.getType() == 0 && !value.equals(new Value(value.doubleValue()))) {
            // Type 0 values that differ from their double form are printed as text, without
            // rounding.
            return value.toString();
        } else {
            // Only HOUR_MINUTE changes the output: a null style, HOUR_DECIMAL and any other style
            // all round to two decimals and print with two.
            if (durationDisplayStyle == null) {
                value.round(2);
                return StringUtils.printPrecision(value.doubleValue(), 2);
            } else if (durationDisplayStyle.equals(StringUtils.HOUR_DECIMAL)) {
                value.round(2);
                return StringUtils.printPrecision(value.doubleValue(), 2);
            } else if (durationDisplayStyle.equals(StringUtils.HOUR_MINUTE)) {
                // formatDuration receives the style itself, along with precision 2.
                return StringUtils.formatDuration(value.doubleValue(), 2, durationDisplayStyle);
            } else {
                value.round(2);
                return StringUtils.printPrecision(value.doubleValue(), 2);
            }
        }
    }

}
