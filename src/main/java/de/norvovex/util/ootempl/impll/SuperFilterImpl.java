package de.norvovex.util.ootempl.impll;

import de.norvovex.util.ootempl.SuperFilter;

/**
 * Writes the sharp s (\u00df) as "ss"; everything else passes unchanged, null stays null.
 */
public class SuperFilterImpl implements SuperFilter {

	public String filter( String in ) {
		if ( in == null ) {
			return null;
		}
		return in.replace( "\u00df", "ss" );
	}

}
