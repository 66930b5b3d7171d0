/*
 * Key names for the five stored values of an invoice recipient.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface InvoiceRecipientFields
{

	String FIELD_PROJECT = "Project";
	String FIELD_CUSTOMER = "Customer";
	String FIELD_CONTACT = "Contact";
	String FIELD_PERCENTAGE = "Percentage";
	String FIELD_NOTE = "Note";
	
}
