/*
 * Employee address book that produces external recipients, listed under the name Employee Email.
 */
package de.norvovex.mail;

import com.infodesire.v20.access.DirectoryService;

public class EmployeeExternalAddressbook extends EmployeeAddressbook {

	public EmployeeExternalAddressbook( DirectoryService directoryService ) {

		super( EXTERNAL, directoryService );

	}

}
