package de.norvovex.pmkernel.exceptions;

import com.infodesire.v20.document.Document;

/**
 * A field of a document holds a value the kernel cannot parse. Unchecked.
 */
public class DataFormatException extends RuntimeException {

	public DataFormatException(Document document, String field, String message) {
		super(message + " (field '" + field + "' of " + document + ")");
	}

}
