/*
 * Handles events of a per-diem document. AfterCreate links the logged-in user as employee and
 * stamps the current time as the date. ValidityChecking merges the framework validator's result
 * with the document's validity and adds an error when the chosen job is not among the employee's
 * jobs.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 *
 * The listener for all events
 *
 */

public class ActionListener_PerDiem implements ExtendedActionListener {

	/**
	 * Invoked when an action occurs.
	 */

	public void actionPerformed(ActionEvent e) throws Exception {

		Document dc = (Document) e.getSource();

		// ---------------------------------------- AfterCreate

		if (e.getActionCommand().equals("AfterCreate")) {

			Application application = dc.getApplication();
			// When getUser returns null, no employee is linked.
			Projectile projectile = (Projectile) application.getData("Projectile");

			// logged user as employee

			Document employeeDoc = projectile.getUser();
			if (employeeDoc != null) {
				employeeDoc.getValue("Employee");
				dc.setValue("Employee", new DocumentLink(employeeDoc));
			}

			// for accounting and statistics

			dc.setValue("Date", application.now());

		}

		// ---------------------------------------- ValidityChecking

		else if (e.getActionCommand().equals("ValidityChecking")) {

			valid(dc);

		}

		// ---------------------------------------- BeforeDelete

		else if (e.getActionCommand().equals("BeforeDelete")) {

		}

	}

	// ------------------------------------ validity

	protected boolean valid(Document dc) {

		// Application etc.

		Application application = dc.getApplication();

		// get the validator

		DocumentValidator validator = new DocumentValidator();
		// The validator's result and the document's validity are merged before the job rule runs,
		// which affects whether the job error can be added.
		DocumentValidity validity = validator.validate(dc);

		// ---------------

		acceptChange(dc);

		if (validity == null) {
			validity = dc.getValidity();
		} else {
			validity.add(dc.getValidity());
		}

		// ---------------

		if (dc.getValue("Employee").documentLinkValue() != null &&
			dc.getValue("Job").documentLinkValue() != null) {
			
			// Employee
			Projectile projectile = (Projectile) application.getData("Projectile");
			// The employee is loaded only when both Employee and Job are linked. A failed load is
			// handled and leaves employeeDoc null.
			Document employeeDoc = null;

			try {
				employeeDoc = application.getDocument(dc.getValue("Employee")
						.documentLinkValue());
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}

			// job must be one of the employee's jobs
			
			Employee employee = new Employee(employeeDoc);
			CollectionDocument jobs = employee.getJobs(false);
			Collection col = jobs.getCollection();
			
			
			// The job mismatch is reported only when no validity exists yet. If the validator or
			// the document already reported something, this error is not added.
			if (col.contains(new Value(dc.getValue("Job").documentLinkValue())) == false && 
				validity == null) {
				validity = new DocumentValidity(application,
						(byte) 2, null);
				validity.invalidateField("Job", (byte) 2, "Job is not a job of this Employee");
			}
			
		}

		// ---------------

		if (validity != null) {
			// Any non-null validity makes the check fail.
			dc.setValidity(validity);
			return false;
		}
		return true;

	}

	// ------------------------------------ accepting values

	protected boolean acceptChange(Document dc) {

		// The local validity is always null, so this method always returns true.
		DocumentValidity validity = null;
		if (validity != null) {
			dc.setValidity(validity);
			return false;
		}
		return true;
	}

}
