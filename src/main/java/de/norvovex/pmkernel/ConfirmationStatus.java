package de.norvovex.pmkernel;

/**
 * Typesafe enum of the states of an order confirmation, as stored in its ConfirmationStatus field.
 */
public class ConfirmationStatus {

	private final String name;

	private ConfirmationStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final ConfirmationStatus NO_CONFIRMATION = new ConfirmationStatus("No Confirmation");
	public static final ConfirmationStatus NO_CONFIRMATION_BLOCKED = new ConfirmationStatus("No Confirmation Blocked");
	public static final ConfirmationStatus BILLED = new ConfirmationStatus("Billed");
	public static final ConfirmationStatus CANCELLED = new ConfirmationStatus("Cancelled");


}
