package de.norvovex.pmkernel;

/**
 * Typesafe enum of the states of a delivery note, as stored in its DeliveryNoteStatus field.
 */
public class DeliveryNoteStatus {

	private final String name;

	private DeliveryNoteStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final DeliveryNoteStatus SIGNED = new DeliveryNoteStatus("Signed");
	public static final DeliveryNoteStatus BILLED = new DeliveryNoteStatus("Billed");


}
