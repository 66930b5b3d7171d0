package de.norvovex.project;

import com.infodesire.v20.document.Document;

/**
 * A business object: project logic around one document (its "bob data").
 */
public interface BusinessObject {

	/**
	 * The document this business object works on.
	 */
	public Document getBobData();

}
