package de.norvovex.project;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;

/**
 * A booking on an employee's time account (holiday, overtime).
 */
public class EmployeeTimeAccountChange {

	/**
	 * The booking gets the rights of its employee, as working times do, and is saved.
	 */
	public static void createRights( Document timeAccountChange )
		throws DatastoreException, ApplicationException {
		WorkingTime.createRights( timeAccountChange, true );
	}

}
