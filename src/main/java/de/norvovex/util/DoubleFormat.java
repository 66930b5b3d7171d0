/*
 * Formats numeric values with a fixed number of decimal places, two unless the constructor is
 * given another precision.
 */
package de.norvovex.util;

import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.StringUtils;

public class DoubleFormat extends TemplateBasedValueFormat{

    private int precision;

    /**
     * Format using default precision.
     */
    public DoubleFormat() {
        precision = 2;
    }

    /**
     * Format using specific precision.
     *
     * @param precision
     */
    public DoubleFormat(int precision) {
        this.precision = precision;
    }

    /**
     * @see TemplateBasedValueFormat#format(Value)
     */
    public String format(Value value) {
        if (value.isNull()) {
            return "";
        } else if (value.getType() == 0
                && !value.equals(new Value(value.doubleValue()))) {
            // A value of type 0 whose double form does not equal it is printed through toString,
            // without rounding.
            return value.toString();
        } else {
            // Otherwise the value is rounded to precision and then printed with the same count of
            // decimals.
            value.round(precision);
            return StringUtils.printPrecision(value.doubleValue(), precision);
        }
    }
}
