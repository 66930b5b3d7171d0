package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Time account change documents dispatch their events by action command name; commands not listed
 * here are ignored.
 */
public class ActionListener_EmployeeTimeAccountChange implements ExtendedActionListener {


	public void actionPerformed (ActionEvent e) throws Exception {

		Document account = (Document) e.getSource ();
		
		Application application = account.getApplication ();
		
		Projectile projectile = (Projectile) application.getComponentOfType (Projectile.class);

		if (e.getActionCommand ().equals ("ValidityChecking"))
		{

			valid (account);

		}

		else if (e.getActionCommand ().equals ("AcceptChange"))
		{

			acceptChange (account);

		}

		else if (e.getActionCommand ().equals ("AfterCreate"))
		{

 			// A new entry is stamped with the current time.
 			account.setValue ("Date", application.now ());

		}
		
		else if (e.getActionCommand ().equals ("AfterUpdate")
				|| e.getActionCommand ().equals ("AfterDelete"))
		{
			
			// After a change or deletion the employee's times are recalculated. The link is read
			// without access control so this works whatever the user's rights.
			DocumentLink employeeLink = account.documentLinkValue ("Employee");			
			employeeLink.setAccessControl (false);
			Document d = application.getDocument (employeeLink);
			Employee employee = new Employee (d);
			employee.recalculateTimes ();
			
		}

	}

	/**
	 * Validates the document and stores the resulting validity in it.
	 * 
	 * @param d
	 *            the checked Document
	 * 
	 * @return boolean
	 */

	protected boolean valid (Document d) {

		Application app = d.getApplication ();

		DocumentValidator docVal = new DocumentValidator ();
		// A null validity means the validator found no error; the acceptChange result does not
		// affect the outcome.
		DocumentValidity dv = docVal.validate (d);

		acceptChange (d);

		// Validation Strategy:

		// Collect error/warning messages and create a DocumentValidity object
		// from the Document with all relevant error messages set.

		if (dv != null)
		{

			d.setValidity (dv);
			return false;

		}

		return true;

	}

	/**
	 * Checks whether the change to the document may be accepted.
	 * 
	 * @param d
	 *            the checked Document
	 * 
	 * @return boolean
	 */

	protected boolean acceptChange (Document d) {

		DocumentValidity dv = null;

		if (dv != null)
		{

			d.setValidity (dv);
			return false;

		}

		return true;

	}

}
