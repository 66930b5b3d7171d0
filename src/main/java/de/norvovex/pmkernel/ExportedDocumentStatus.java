package de.norvovex.pmkernel;

/**
 * Typesafe enum of the states of a document handed on to an invoice or an export (drives, travels, receipts), as stored in its Status field.
 */
public class ExportedDocumentStatus {

	private final String name;

	private ExportedDocumentStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final ExportedDocumentStatus NOT_INCLUDED = new ExportedDocumentStatus("Not Included");
	public static final ExportedDocumentStatus INCLUDED = new ExportedDocumentStatus("Included");
	public static final ExportedDocumentStatus CANCELLED = new ExportedDocumentStatus("Cancelled");


}
