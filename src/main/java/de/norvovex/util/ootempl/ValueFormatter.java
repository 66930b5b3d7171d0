package de.norvovex.util.ootempl;

/**
 * Turns a raw value plus the format part of a placeholder into the text written to the document.
 */
public interface ValueFormatter {
	
	/**
	 * Called to format a value. is called externally for formatting.
	 * 
	 * @param value the value to be formated
	 * @param format a format string, the structure is user defined
	 * @return the new formated value
	 */
	public String format( String value, String format );

}
