/*
 * Handles lifecycle and field events of employee contract documents. Before each insert or update
 * it creates rights and recomputes yearly and monthly salary from six component fields. After
 * creation and after each insert, update, reload or delete it refreshes which fields are enabled.
 * Changing the Employee field fills defaults from that employee's newest contract or, if there is
 * none, from the calendar of the employee's Filiale. Validity checking combines the generic
 * document validator with an overlap query against the same employee's other contracts and with
 * rules on dates, vacation and bonus hours, collecting every error in one DocumentValidity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.project.EmployeeContract;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Behaviour of the document type EmployeeContract
 * 
 */

public class ActionListener_EmployeeContract extends DefaultActionListener {

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * 
	 * @throws Exception
	 */

	public void actionPerformed (ActionEvent e) throws Exception {

		super.actionPerformed (e);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @return boolean
	 */

	public boolean acceptChange (ActionEvent e, Document d) {

		return acceptChange (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void afterCreate (ActionEvent e, Document d) throws Exception {

 		// New documents get only EmployeeContract.setFieldEnabled, without the Enabled removal
 		// that enableFields adds after insert, update, reload and delete.
 		EmployeeContract.setFieldEnabled (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void afterInsert (ActionEvent e, Document d) throws Exception {

		enableFields (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void afterUpdate (ActionEvent e, Document d) throws Exception {

		enableFields (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void afterReload (ActionEvent e, Document d) throws Exception {

		enableFields (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void afterDelete (ActionEvent e, Document d) throws Exception {

		enableFields (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void beforeInsert (ActionEvent e, Document d) throws Exception {

		// Rights are created first, then the salary totals are recomputed, so on every insert and
		// update the stored YearlySalary and MonthlySalary follow the component fields at save
		// time.
		EmployeeContract.createRights (d);

		calculateSalaryData (d);

	}

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @throws Exception
	 */

	public void beforeUpdate (ActionEvent e, Document d) throws Exception {

		EmployeeContract.createRights (d);

		calculateSalaryData (d);

	}
	
	
	
	
	/** 
	 * Fill some values of d using values from the newest
	 * EmployeeContract of the employee in d or, if the employee
	 * has no contract yet, from the calendar of the employee's branch.
	 * 
	 * @param e
	 * @param d
	 * @throws Exception
	 */
	
	public void onChange_Employee (ActionEvent e, Document d) throws Exception
	{
		
		Document employee;
		Application application = d.getApplication ();
		Projectile projectile = (Projectile) application.getComponentOfType (Projectile.class);
		
		
		// Nothing happens while the Employee link is empty; otherwise the employee is loaded with
		// access control disabled on the link.
		if (d.documentLinkValue ("Employee") != null)
		{

			DocumentLink employeeLink = d.documentLinkValue ("Employee");
			employeeLink.setAccessControl (false);			
			
			// Any failure while loading the employee, calendar or contract goes to
			// ExceptionHandler.handle and is not rethrown, so d may be left partly filled.
			try
			{
			
				employee = application.getDocument (employeeLink);
				
				ValueList contracts = employee.collectionValue ("Contracts");
			
				// With no contracts, defaults come from the calendar that Projectile returns for
				// the employee's Filiale value.
				if (contracts.size () == 0)
				{

					Document calendar = projectile.getCalendar (employee.stringValue ("Filiale")).getDocument ();
				
					d.setValue ("MaxSpecialTime", calendar.getValue ("MaxSpecialTime"));
					d.setValue ("MinSpecialTime", calendar.getValue ("MinSpecialTime"));
					d.setValue ("MaxFlexibleWorkingHours", calendar.getValue ("MaxFlexibleWorkingHours"));
					d.setValue ("MinFlexibleWorkingHours", calendar.getValue ("MinFlexibleWorkingHours"));
					d.setValue ("Period", calendar.getValue ("Period"));
					
					// An empty or blank Period taken from the calendar falls back to Monthly.
					if (d.stringValue ("Period") == null || d.stringValue ("Period").trim ().equals (""))
					{
						d.setValue ("Period", "Monthly");
					}
					
					if (calendar.hasValue ("FlexibleTimeRequirement") && d.hasValue ("FlexibleTimeRequirement"))
					{
						
						// The calendar's FlexibleTimeRequirement is divided by the working days,
						// e.g. 10 with WorkingDaysWeek 5 gives 2. A missing WorkingDaysWeek counts
						// as 5, and 0 days leaves the value undivided.
						int days = 5;
						if (! calendar.getValue ("WorkingDaysWeek").isNull ())
						{
							days = calendar.intValue ("WorkingDaysWeek");
						}
						
						double flexTimeDay = calendar.doubleValue ("FlexibleTimeRequirement");
						if (days > 0)
						{
							flexTimeDay = flexTimeDay / days;
						}
								
						d.setValue ("FlexibleTimeRequirement", new Value (flexTimeDay));
					
					}
					
					if (employee != null)
					{
				
						d.setValue ("WorkTime", employee.getValue ("WorkTime"));
						double hours = calendar.doubleValue ("WorkingHoursDay");

						// Here a missing WorkingDaysWeek counts as 7, unlike the 5 used above.
						// Days fill from Monday onward: with 5, only the tests days > 4 down to
						// days > 0 hold, so Monday to Friday get WorkingHoursDay while Saturday
						// and Sunday keep their values.
						double days = 7;

						if (! calendar.getValue ("WorkingDaysWeek").isNull ())
						{
							days = calendar.doubleValue ("WorkingDaysWeek");
						}

						if (days > 6 && d.hasValue ("PlannedTimeSunday"))
						{
							d.setValue ("PlannedTimeSunday", new Value (hours));
						} 

						if (days > 5 && d.hasValue ("PlannedTimeSaturday"))
						{
							d.setValue ("PlannedTimeSaturday", new Value (hours));
						} 

						if (days > 4 && d.hasValue ("PlannedTimeFriday"))
						{
							d.setValue ("PlannedTimeFriday", new Value (hours));
						} 

						if (days > 3 && d.hasValue ("PlannedTimeThursday"))
						{
							d.setValue ("PlannedTimeThursday", new Value (hours));
						} 

						if (days > 2 && d.hasValue ("PlannedTimeWednesday"))
						{
							d.setValue ("PlannedTimeWednesday", new Value (hours));
						} 

						if (days > 1 && d.hasValue ("PlannedTimeTuesday"))
						{
							d.setValue ("PlannedTimeTuesday", new Value (hours));
						} 

						if (days > 0 && d.hasValue ("PlannedTimeMonday"))
						{
							d.setValue ("PlannedTimeMonday", new Value (hours));
						} 

					}	

				}				
			
				else
				{
			
					// The last entry of Contracts is taken as the newest contract, so this relies
					// on the collection's order; it is also loaded with access control disabled.
					DocumentLink last = contracts.get (contracts.size () - 1).documentLinkValue (); 
					last.setAccessControl (false);
					Document newestContract = application.getDocument (last);
				
					// These core fields are copied unconditionally, while the fields further down
					// are copied only when d has them.
					d.setValue ("MaxSpecialTime", newestContract.getValue ("MaxSpecialTime"));
					d.setValue ("MinSpecialTime", newestContract.getValue ("MinSpecialTime"));
					d.setValue ("MaxFlexibleWorkingHours", newestContract.getValue ("MaxFlexibleWorkingHours"));
					d.setValue ("MinFlexibleWorkingHours", newestContract.getValue ("MinFlexibleWorkingHours"));
					d.setValue ("Period", newestContract.getValue ("Period"));
					d.setValue ("Salary", newestContract.getValue ("Salary"));
					d.setValue ("InternalPrice", newestContract.getValue ("InternalPrice"));
					d.setValue ("ExternalPrice", newestContract.getValue ("ExternalPrice"));
					d.setValue ("YearlyVacation", newestContract.getValue ("YearlyVacation"));
					d.setValue ("MaxCapability", newestContract.getValue ("MaxCapability"));
					d.setValue ("WorkTime", newestContract.getValue ("WorkTime"));
					
					if (d.hasValue ("FlexibleTimeRequirement"))
					{
					
						d.setValue ("FlexibleTimeRequirement", newestContract.getValue ("FlexibleTimeRequirement"));
														
					}
					
					if (d.hasValue ("PlannedTimeSunday"))
					{
					
						d.setValue ("PlannedTimeSunday", newestContract.getValue ("PlannedTimeSunday"));
					
					}
					
					if (d.hasValue ("PlannedTimeSaturday"))
					{
					
						d.setValue ("PlannedTimeSaturday", newestContract.getValue ("PlannedTimeSaturday"));
					
					}
					
					if (d.hasValue ("PlannedTimeFriday"))
					{
					
						d.setValue ("PlannedTimeFriday", newestContract.getValue ("PlannedTimeFriday"));
					
					}
					
					if (d.hasValue ("PlannedTimeThursday"))
					{
					
						d.setValue ("PlannedTimeThursday", newestContract.getValue ("PlannedTimeThursday"));
					
					}
					
					if (d.hasValue ("PlannedTimeWednesday"))
					{
					
						d.setValue ("PlannedTimeWednesday", newestContract.getValue ("PlannedTimeWednesday"));
					
					}
					
					if (d.hasValue ("PlannedTimeTuesday"))
					{
					
						d.setValue ("PlannedTimeTuesday", newestContract.getValue ("PlannedTimeTuesday"));
					
					}
					
					if (d.hasValue ("PlannedTimeMonday"))
					{
					
						d.setValue ("PlannedTimeMonday", newestContract.getValue ("PlannedTimeMonday"));
					
					}
					
					if (d.hasValue ("Bonus25"))
					{
					
						d.setValue ("Bonus25", newestContract.getValue ("Bonus25"));
					
					}
					
					if (d.hasValue ("Bonus50"))
					{
					
						d.setValue ("Bonus50", newestContract.getValue ("Bonus50"));
					
					}
					
					if (d.hasValue ("Bonus75"))
					{
					
						d.setValue ("Bonus75", newestContract.getValue ("Bonus75"));
					
					}

				}
			
			} catch (Exception ex)
			{
			
				ExceptionHandler.handle (ex);
				
			}
			
		}
		
	}
	
	
	
	
	
	

	/**
	 * Standard method implementation of the superclass
	 * 
	 * @param e
	 *            the ActionEvent
	 * @param d
	 *            the Document
	 * 
	 * @return boolean
	 */

	public boolean validityChecking (ActionEvent e, Document d) {

		// First checks if the document has any validity errors
		// and then if the document overlaps with other Employee
		// contracts, i.e. if other Employee contracts exist for
		// the same Employee with overlapping time intervals.

		Application app = d.getApplication ();

		// The validator's result may be null. Each later check creates a DocumentValidity only on
		// its first error, and a non-null dv at the end makes the method reject the change.
		DocumentValidator docVal = new DocumentValidator ();
		DocumentValidity dv = docVal.validate (d);

		acceptChange (d);

		// The overlap query looks up EmployeeContract documents with the same Employee value, with
		// access control off on the query.
		Query q = new Query ();
		q.setAccessControl (false);
		q.setDocumentType ("EmployeeContract");

		q.addQueryExpression (new QueryExpression ("Employee",
				(byte) 0, d.getValue ("Employee")));

		// Only when the state of d is not 0 is a condition on the document's own EmployeeContract
		// value added to the query.
		if (d.getState () != 0)
		{

			q.addQueryExpression (new QueryExpression ("EmployeeContract",
					(byte) 1, d.getValue ("EmployeeContract")));

		}

		QueryExpression timeRestriction;

		QueryExpression q1, q2, q3, q4, q12, q34, q5;

		// The time condition has two shapes. Without ContractEnd it compares the stored contracts'
		// begin and end dates with ContractBegin of d. With ContractEnd it combines three
		// begin/end range tests with a test on stored begin and end dates.
		if (d.dateTimeValue ("ContractEnd") == null)
		{

			q1 = new QueryExpression ("ContractBegin",
					(byte) 5, d
							.getValue ("ContractBegin"));

			q2 = new QueryExpression ("ContractBegin",
					(byte) 3, d
							.getValue ("ContractBegin"));

			q3 = new QueryExpression ("ContractEnd",
					(byte) 0, new Value ((byte) 8));

			q12 = new QueryExpression (true, q2, q3);

			q4 = new QueryExpression ("ContractBegin",
					(byte) 5, d
							.getValue ("ContractBegin"));

			q5 = new QueryExpression ("ContractEnd",
					(byte) 5, d
							.getValue ("ContractBegin"));

			q34 = new QueryExpression (false, q4, q5);

			timeRestriction = new QueryExpression (false, q1, new QueryExpression (
					false, q12, q34));

			q.addQueryExpression (timeRestriction);

		}

		else
		{

			// q1 and q2 are reused as scratch variables after each pair is combined, so only q13,
			// q14 and q15 keep their pairs until they are grouped in q16.
			q1 = new QueryExpression ("ContractBegin",
					(byte) 5, d
							.getValue ("ContractBegin"));

			q2 = new QueryExpression ("ContractBegin",
					(byte) 3, d.getValue ("ContractEnd"));

			QueryExpression q13 = new QueryExpression (true, q1,
					q2);

			q1 = new QueryExpression ("ContractEnd",
					(byte) 5, d
							.getValue ("ContractBegin"));

			q2 = new QueryExpression ("ContractEnd",
					(byte) 3, d.getValue ("ContractEnd"));

			QueryExpression q14 = new QueryExpression (true, q1,
					q2);

			q1 = new QueryExpression ("ContractBegin",
					(byte) 3, d
							.getValue ("ContractBegin"));

			q2 = new QueryExpression ("ContractEnd",
					(byte) 5, d
							.getValue ("ContractEnd"));

			QueryExpression q15 = new QueryExpression (true, q1,
					q2);

			QueryExpression[] q16 = new QueryExpression[] { q13, q14, q15 };

			q1 = new QueryExpression ("ContractBegin",
					(byte) 3, d
							.getValue ("ContractBegin"));

			q2 = new QueryExpression ("ContractEnd",
					(byte) 0, new Value ((byte) 8));

			timeRestriction = new QueryExpression (false, new QueryExpression (true, q1,
					q2), new QueryExpression (false, q16));

			q.addQueryExpression (timeRestriction);

		}

		CollectionDocument all = app.performQuery (q);

		// Any document found counts as an overlap and is reported on ContractBegin.
		if (all.getDocumentCount () != 0)
		{

			if (dv == null)
				dv = new DocumentValidity (d, (byte) 0, "");
			dv.invalidateField ("ContractBegin", (byte) 2, app.getCaption (
					"Error",
					"Contract overlaps with other Contract(s) for this employee"));

		}

		// A begin later than the end is reported on ContractBegin; the test runs only when both
		// dates are set.
		if (!d.getValue ("ContractEnd").isNull ()
				&& !d.getValue ("ContractBegin").isNull ())
		{
			if (d.dateTimeValue ("ContractBegin").compare (
					d.dateTimeValue ("ContractEnd")) > 0)
			{

				if (dv == null)
					dv = new DocumentValidity (d, (byte) 0, "");
				dv.invalidateField ("ContractBegin", (byte) 2, app.getCaption (
						"Error",
						"Begin and End of Contract in wrong order"));
						

			}
		}
		
		
		if (d.hasValue ("TotalVacation"))
		{
		
			// The XOR is true when exactly one field is set, so the error fires when both are set
			// or both are null. For example, TotalVacation 20 with YearlyVacation null passes.
			if (! (d.getValue ("TotalVacation").isNull ()
					^ d.getValue ("YearlyVacation").isNull ()))
			{
				
				if (dv == null)
					dv = new DocumentValidity (d, (byte) 0, "");
				dv.invalidateField ("TotalVacation", (byte) 2, app.getCaption (
						"Error",
						"One and only one of the following fields must be set: TotalVacation, YearlyVacation"));
			
			}
			
			// A set TotalVacation requires a ContractEnd.
			if (! d.getValue ("TotalVacation").isNull () 
					&& d.getValue ("ContractEnd").isNull ())
			{
				
				if (dv == null)
					dv = new DocumentValidity (d, (byte) 0, "");
				dv.invalidateField ("ContractEnd", (byte) 2, app.getCaption (
						"Error",
						"If TotalVacation is used, ContractEnd may not be null"));
			
			}
		
		}
		
		if (d.hasValue ("YearlyVacation")
				&& ! d.getValue ("YearlyVacation").isNull ())
		{
		
			// Values above 365 are rejected; 365 itself passes.
			if (d.doubleValue ("YearlyVacation") > 365)
			{
				
				if (dv == null)
					dv = new DocumentValidity (d, (byte) 0, "");
				dv.invalidateField ("YearlyVacation", (byte) 2, app.getCaption (
						"Error",
						"No values greater then 365 are allowed for a year"));
									
			}
		
		}
		
		// The bonus rules apply only when all three bonus fields exist. When dv already exists,
		// the document's current validity is added to it before a field is flagged.
		if (d.hasValue ("Bonus25")
				&& d.hasValue ("Bonus50")
				&& d.hasValue ("Bonus75"))
		{
			
			// Bonus75 without Bonus50 flags Bonus50; Bonus50 or Bonus75 without Bonus25 flags
			// Bonus25 further down.
			if (d.getValue ("Bonus50").isNull () && ! d.getValue ("Bonus75").isNull ()) {
				
				String message = app.getCaption ("Validity", "Bonus hours must also be set for lower percentages");
				
				if (dv == null)
					dv = new DocumentValidity (d, (byte) 2, null);
				else
					dv.add (d.getValidity ());
				
				dv.invalidateField ("Bonus50",
						(byte) 2,
						message);
				
			}
			
			if (d.getValue ("Bonus25").isNull ()) {
				
				if (! d.getValue ("Bonus50").isNull ()) 
				{
					
					String message = app.getCaption ("Validity", "Bonus hours must also be set for lower percentages");
					
					if (dv == null)
						dv = new DocumentValidity (d, (byte) 2, null);
					else
						dv.add (d.getValidity ());
					
					dv.invalidateField ("Bonus25",
							(byte) 2,
							message);
					
				}
				
				if (! d.getValue ("Bonus75").isNull ()) 
				{
					
					String message = app.getCaption ("Validity", "Bonus hours must also be set for lower percentages");
								
					if (dv == null)
						dv = new DocumentValidity (d, (byte) 2, null);
					else
						dv.add (d.getValidity ());
					
					dv.invalidateField ("Bonus25",
							(byte) 2,
							message);
								
				}
				
			}
			
			// Set values must not decrease from 25 to 50 to 75, e.g. Bonus25 10 with Bonus50 8
			// flags Bonus25.
			if (! d.getValue ("Bonus25").isNull () && ! d.getValue ("Bonus50").isNull ()) {
				
				double bonus25 = d.doubleValue ("Bonus25");
				double bonus50 = d.doubleValue ("Bonus50");
				
				if (bonus25 > bonus50) {
				
					String message = app.getCaption ("Validity", "Bonus hours for higher percentages may not be lower than those for lower percentages");

					if (dv == null)
						dv = new DocumentValidity (d, (byte) 2, null);
					else
						dv.add (d.getValidity ());

					dv.invalidateField ("Bonus25",
							(byte) 2,
							message);

				}
				
			}
			
			if (! d.getValue ("Bonus50").isNull () && ! d.getValue ("Bonus75").isNull ()) {
				
				double bonus50 = d.doubleValue ("Bonus50");
				double bonus75 = d.doubleValue ("Bonus75");
				
				if (bonus50 > bonus75) {
				
					String message = app.getCaption ("Validity", "Bonus hours for higher percentages may not be lower than those for lower percentages");

					if (dv == null)
						dv = new DocumentValidity (d, (byte) 2, null);
					else
						dv.add (d.getValidity ());

					dv.invalidateField ("Bonus50",
							(byte) 2,
							message);

				}
				
			}
						
		}
		
		String m = null;
		// Only for state 0 does EmployeeUtils.checkContract run in "create" mode. A failed check
		// is reported on the EmployeeContract field as message:reason.
		if (d.getState () == 0)
		{
			
			EmployeeUtils.EmployeeContractCheck ecc = EmployeeUtils.checkContract (d, "create");
	
			if (! ecc.getOK ())
			{
				
				String msg = ecc.getMessage ();
				
				String reason = ecc.getReason ();
				
				m = msg + ":" + reason;
				
			}
			
		}
		
			
		if (m != null)
		{
			if (dv == null) dv = new DocumentValidity (d, (byte) 2, null);
			else
			{
				
				dv.add (d.getValidity ());
				
			}
			
			dv.invalidateField ("EmployeeContract", (byte) 2, m);
			
    	}

		// Storing dv on d and returning false rejects the change; returning true leaves the
		// document's validity as it was.
		if (dv != null)
		{

			d.setValidity (dv);
			return false;

		}

		return true;

	}

	/**
	 * Standard method implementation
	 * 
	 * @param d
	 *            the Document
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

	/**
	 * After EmployeeContract.setFieldEnabled, a document whose state is not 0 and that has
	 * ExternalPrice, SalaryMonth and SalaryMonthAdd loses the Enabled property on those three
	 * fields. The fields are found by scanning field names by index.
	 */
	private void enableFields (Document d) {

		EmployeeContract.setFieldEnabled (d);

		if (d.hasValue ("ExternalPrice")
				&& d.hasValue ("SalaryMonth")
				&& d.hasValue ("SalaryMonthAdd"))
		{

			if (d.getState () != 0)
			{

				for (int i = 0; i < d.size (); i++)
				{

					if (d.getName (i).equals ("ExternalPrice")
							|| d.getName (i).equals ("SalaryMonth")
							|| d.getName (i).equals ("SalaryMonthAdd"))
					{
					
						d.removeProperty (i, "Enabled");
					
					}

				}

			}

		}

	}

	private void calculateSalaryData (Document d) {

		// The totals are computed only when all six component fields exist.
		if (d.hasValue ("BaseSalary")
				&& d.hasValue ("Royalty")
				&& d.hasValue ("ExtraGrant")
				&& d.hasValue ("Insurances")
				&& d.hasValue ("CompanyCar")
				&& d.hasValue ("SocialSecurity"))
		{

			double baseSalary = d.doubleValue ("BaseSalary");
			double royalty = d.doubleValue ("Royalty");
			double extraGrant = d.doubleValue ("ExtraGrant");
			double insurances = d.doubleValue ("Insurances");
			double companyCar = d.doubleValue ("CompanyCar");
			double socialSecurity = d.doubleValue ("SocialSecurity");

			// Example: 40000 + 2000 + 1000 + 3000 + 4000 + 2000 = 52000, and with
			// NumberYearlySalaries 13 MonthlySalary becomes 4000.
			double yearlySalary = baseSalary + royalty + extraGrant
					+ insurances + companyCar + socialSecurity;

			d.setValue ("YearlySalary", yearlySalary);

			double numberPayments = d.doubleValue ("NumberYearlySalaries");

			// With zero payments MonthlySalary is set to an empty string instead of dividing,
			// which for doubles would give Infinity.
			if (numberPayments != 0.0)
			{

				double monthlySalary = yearlySalary / numberPayments;

				d.setValue ("MonthlySalary", monthlySalary);

			} else
			{

				d.setValue ("MonthlySalary", "");

			}

		}

	}

}
