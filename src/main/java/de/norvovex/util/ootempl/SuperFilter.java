package de.norvovex.util.ootempl;

/**
 * Maps an input string to an output string; the variable syntax is up to the implementation.
 */
public interface SuperFilter {
	
	/**
	 * Replaces variables in a string
	 *  
	 * @param in the input string to be filtered
	 * @return the output string, containing the result
	 */
	public String filter(String in);
	
}
