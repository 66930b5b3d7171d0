package de.norvovex.pmkernel.exceptions;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * A link field of a document points to a record that no longer exists. Unchecked, so entity
 * accessors need no throws clause.
 */
public class BrokenLinkException extends RuntimeException {

	public BrokenLinkException(Document document, String field) {
		super("Broken link in field '" + field + "' of " + document);
	}

	public BrokenLinkException(Document document, String field, int index) {
		super("Broken link at index " + index + " of field '" + field + "' of " + document);
	}

	public BrokenLinkException(Document document, String field, DocumentLink link) {
		super("Broken link '" + link + "' in field '" + field + "' of " + document);
	}

	public BrokenLinkException(DocumentLink link) {
		super("Broken link '" + link + "'");
	}

}
