/*
 * A timed-action plugin chosen when an action's "Option" is "BookEmployeeTimeAccounts". Its
 * sources are all Employee documents with Active true, queried without access control. Recipients
 * come from TimedAction2.getEmployees. For a source employee, performAction gets an Employee
 * helper from the Projectile object in application data and recalculates that employee's times
 * from the first day of the previous month. Calculation errors go to application.handleException
 * instead of propagating.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.util.Calendar;
import java.util.Hashtable;

class Plugin_BookEmployeeTimeAccounts implements TimedActionPlugin {

	protected TimedActionManager manager;

	protected TimedAction2 timedActions;

	public Plugin_BookEmployeeTimeAccounts(Application application,
			TimedAction2 timedActions) {
		// The manager is taken from the server singleton; the application argument is not used for
		// it.
		this.manager = Server.getServer().getTimedActionManager();
		this.timedActions = timedActions;

	}

	public boolean doesHandle(Document action) {

		// Both checks are needed before equals, so a missing or null Option simply yields false.
		if ((action.hasValue("Option"))
				&& (action.stringValue("Option") != null)) {
			if (action.stringValue("Option")
					.equals("BookEmployeeTimeAccounts")) {
				return true;
			}
		}
		return false;
	}

	public boolean isActionSplittedByUsers(Document action) {
		return false;
	}

	public CollectionDocument getRecipients(Application application,
			Document action, Document source) {

		return timedActions.getEmployees(application, action);
	}

	@SuppressWarnings("unchecked")
	public void performAction(Application application, Document action,
			Document source, CollectionDocument recipients, Hashtable mailTable) {

		// Expects a Projectile object to be stored in application data under "Projectile".
		Projectile projectile = (Projectile) application
				.getData("Projectile");

		Document employee = source;

		DateTime bookingDate = new DateTime();
		Collection presence = new Collection(application);
		presence = application.getCollectionManager().getCollection("Presence");

		// Calculate and set the employee's times
		Employee employeeUtil = projectile.createEmployee(employee);

		// first day of the previous month
		DateTime date = new DateTime();
		date.set(Calendar.DAY_OF_MONTH, 1);
		// Traced for a run on 15 March: setting day 1 gives 1 March, month -1 gives 1 February,
		// day -1 gives 31 January, and the day-of-year +1 below gives 1 February. A January run
		// rolls back into December of the previous year.
		date.add(Calendar.MONTH, -1);
		date.add(Calendar.DAY_OF_MONTH, -1);

		try {
			// This adds back the day removed above, so the date passed on is the first day of the
			// previous month.
			date.add(Calendar.DAY_OF_YEAR, 1);
			employeeUtil.calculateAndSetTimes(date);
		} catch (InvalidDateException e) {
			application.handleException(e);
		} catch (DatastoreException e) {
			application.handleException(e);
		} catch (ApplicationException e) {
			application.handleException(e);
		}

	}

	/**
	 * The per-recipient variant does nothing; all the work happens in the collection overload
	 * above.
	 */
	public void performAction(Application application, Document action,
			Document source, DocumentLink recipient, Hashtable mailTable) {
	}

	/**
	 * Selects every Employee whose Active field matches true, ignoring access control, so inactive
	 * employees are never booked.
	 */
	@SuppressWarnings("unchecked")
	public CollectionDocument getSources(Application application,
			Document action) {
		Query q = new Query();
		q.setDocumentType("Employee");
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Active",
				(byte) 0, new Value(true)));
		return application.performQuery(q);
	}
}
