package de.norvovex.pmkernel;

/**
 * Typesafe enum of the invoice states of a position, as stored in its InvoiceStatus field.
 */
public class InvoiceStatus {

	private final String name;

	private InvoiceStatus(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public static final InvoiceStatus NO_INVOICE = new InvoiceStatus("No Invoice");
	public static final InvoiceStatus BILLED = new InvoiceStatus("Billed");
	public static final InvoiceStatus CANCELLED = new InvoiceStatus("Cancelled");
	public static final InvoiceStatus DELIVERY_NOTE = new InvoiceStatus("DeliveryNote");


}
