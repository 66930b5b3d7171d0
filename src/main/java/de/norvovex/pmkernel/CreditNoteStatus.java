package de.norvovex.pmkernel;

/**
 * Typesafe enum of the states of a credit note, as stored in its Status field.
 */
public class CreditNoteStatus {

	private final String name;

	private CreditNoteStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final CreditNoteStatus NOT_INCLUDED = new CreditNoteStatus("Not Included");
	public static final CreditNoteStatus INCLUDED = new CreditNoteStatus("Included");
	public static final CreditNoteStatus CANCELLED = new CreditNoteStatus("Cancelled");


}
