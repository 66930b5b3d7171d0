/*
 * Employee address book that produces internal recipients, listed under the name Employee.
 */
package de.norvovex.mail;

import com.infodesire.v20.access.DirectoryService;

public class EmployeeInternalAddressbook extends EmployeeAddressbook {

	public EmployeeInternalAddressbook( DirectoryService directoryService ) {

		super( INTERNAL, directoryService );

	}

}
