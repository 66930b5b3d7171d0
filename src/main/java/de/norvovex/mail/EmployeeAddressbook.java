/*
 * Address book over Employee documents whose internal or external mode is chosen by its
 * subclasses; the two modes differ only in display name.
 */
package de.norvovex.mail;

import com.infodesire.v20.access.DirectoryService;

public abstract class EmployeeAddressbook extends AbstractEntityAddressbook {

	private final static String DOCUMENT_TYPE = "Employee";
	
	public EmployeeAddressbook( boolean internal, DirectoryService directoryService ) {

		super( internal, directoryService );

	}

	public String getName() {

		// Internal mode shows the bare type name, external mode a separate label, so both books
		// can be told apart.
		if( getInternalRecipients() ) {
			return DOCUMENT_TYPE;
		}
		else {
			return "Employee Email";
		}

	}

	public String getDocumentType() {

		return DOCUMENT_TYPE;

	}

}
