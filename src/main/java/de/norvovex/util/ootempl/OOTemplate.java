/*
 * Declares filling a template from context data into a target file.
 */
package de.norvovex.util.ootempl;

import java.io.File;

public interface OOTemplate {
	
	public void replace( ContextData context, File targetFile, ValueFormatter formatter ) throws Exception;

}
