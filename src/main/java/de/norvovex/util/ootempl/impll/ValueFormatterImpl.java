package de.norvovex.util.ootempl.impll;

import de.norvovex.util.ootempl.ValueFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats the value of a placeholder "$name:format". A format made of the number pattern
 * characters (0 # , . and the like, e.g. "#,##0.00") formats a numeric value with German
 * separators; any other format, a missing one or a non-numeric value leaves the text as it is.
 * A null value gives the empty text.
 */
public class ValueFormatterImpl implements ValueFormatter {

	public String format( String value, String format ) {
		if ( value == null ) {
			return "";
		}
		if ( format == null || !format.matches( "[0#.,%\u2030\\-]+" ) ) {
			return value;
		}
		try {
			double number = Double.parseDouble( value.trim() );
			return new DecimalFormat( format, DecimalFormatSymbols.getInstance( Locale.GERMANY ) ).format( number );
		}
		catch ( NumberFormatException ex ) {
			return value;
		}
	}

}
