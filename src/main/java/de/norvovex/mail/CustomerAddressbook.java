/*
 * Address book of external recipients over documents of type Customer, a name that also serves as
 * its display name.
 */
package de.norvovex.mail;

import com.infodesire.v20.access.DirectoryService;

public class CustomerAddressbook extends AbstractEntityAddressbook {

	private final static String DOCUMENT_TYPE = "Customer";
	
	public CustomerAddressbook( DirectoryService directoryService ) {

		super( EXTERNAL, directoryService );

	}

	public String getName() {

		return DOCUMENT_TYPE;

	}

	public String getDocumentType() {

		return DOCUMENT_TYPE;

	}

}
