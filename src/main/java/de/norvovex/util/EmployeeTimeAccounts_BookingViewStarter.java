/*
 * Builds a form for choosing an end date, employees and a unit, and on Perform recalculates and
 * stores the time accounts of the resulting employees. The listener first checks rights through
 * allowGeneralTimeAccountBooking. It then gathers employees the same way as the chart starter in
 * this package, with addUnit walking the unit tree, and checks rights again on the full list. Each
 * employee is passed to Employee.calculateAndSetTimes for the day after End, and one OK or Failed
 * line is collected per employee. Those lines are shown in a separate message view, and the input
 * form is closed. The unit list shares its collection name with the chart starter, so each opening
 * refills it.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class EmployeeTimeAccounts_BookingViewStarter extends GeneralAction {

	public void perform( Object source ) {

		View view = application.getViewManager().createView();
		view.setProperty("Caption", new Value(application.getCaption("Application", "Book time accounts")));
		DateTime date = new DateTime();
		// Moving to day 1 and back one day gives the last day of the previous month. Opened on 15
		// March, the default End is the last day of February.
		date.set(Calendar.DATE, 1);
		date.add(Calendar.DATE, -1);
		try {
			Document doc = view.getDocument(true);
			doc.addValue("End", new Value(date, (byte) 4), false);
			doc.addValue("Employees", new Value(new Collection(application)), false);
			doc.addValue("Unit", new Value((byte) 8), false);
			doc.setProperty("Employees", "Query", new Value("Employees"));
			doc.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
			doc.setProperty("Employees", "IsSelectBox", new Value(true));
			doc.setProperty("Employees", "AllowDuplicates", new Value(false));
			doc.setProperty("Employees", "ShowNew", new Value(false));
			doc.setProperty("Employees", "AutoTranslate", new Value(false));
			doc.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
			doc.setProperty("Unit", "ShowNew", new Value(false));
			doc.setProperty("Unit", "ShowPaste", new Value(false));
		} catch (DuplicateValueException e) {
		}
		ViewComponent c;
		c = view.createViewComponent((byte) 1, "EndLabel", 0, 0, 1, 1);
		c.setCaption(application.getCaption("End"));
		c = view.createViewComponent((byte) 3, "End", 2, 0, 1, 1);
		c = view.createViewComponent((byte) 1, "EmployeesLabel", 0, 1, 1, 1);
		c.setCaption(application.getCaption("Employees"));
		c = view.createViewComponent((byte) 3, "Employees", 2, 1, 1, 1);
		c = view.createViewComponent((byte) 1, "UnitLabel", 0, 2, 2, 1);
		c.setCaption(application.getCaption("Unit"));
		c = view.createViewComponent((byte) 3, "Unit", 2, 2, 1, 1);
		c.setCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
		Projectile projectile = (Projectile)application.getData("Projectile");
		Query q = new Query();
		q.setType("Unit");
		// The list is cleared before refilling so repeated openings do not duplicate units.
		Collection units = application.getCollectionManager().getCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
		units.clear();
		units.add(application.performQuery(q).getCollection(), false);
		c = view.createViewComponent((byte) 2, "Perform", 4, 0, 1, 1);
		c.setCaption(application.getCaption("Perform"));
		// The button press is handled by the action listener attached after the view is shown.
		c.setOnAction("actionEvent:perform");
		try {
			application.showView(view);
		} catch(ApplicationException e) {
		}
		view.setActionListener(new ExtendedActionListener() {
			int timesClicked = 0;
			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View)e.getSource();
				Document document = view.getDocument();
				Collection presence = new Collection(application);
				presence = application.getCollectionManager().getCollection( "Presence" );
				boolean hasOverTime = false;
				boolean hasSpecialTime = false;
				if( presence != null ) {
					if( presence.contains(new Value("OverTime"))) {
						hasOverTime = true;
					}
					if( presence.contains( new Value("SpecialTime"))) {
						hasSpecialTime = true;
					}
				}
				// The End date is the only field that must be set before any booking starts.
				if(document.dateTimeValue("End")==null) {
					view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "End date must be set"), null));
					return;
				}
				// With no unit and no employees, booking would cover every active employee, so it
				// is allowed only when the general booking switch is on.
				if( document.documentLinkValue("Unit")==null &&
					document.collectionValue("Employees").size()==0 &&
					!allowGeneralTimeAccountBooking()) {
					view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Insufficient rights to perform booking on all Employees"), null));
					return;
				}
				// Checks the explicitly picked employees before any unit is resolved, so a missing
				// document or an access level below 2 stops the run with nothing booked.
				if( document.collectionValue("Employees").size()>0 ) {
					if(!allowGeneralTimeAccountBooking()) {
						Collection employees = document.collectionValue("Employees");
						for(int i=0; i<employees.size(); i++) {
							Document employee = employees.get(i).documentLinkValue().getDocument();
							if(employee==null || employee.getAccess()<2) {
								view.showDialog(new ViewDialog((byte) 2,
									application.getCaption("Error", "Insufficient rights to perform booking on all selected Employees"), null));
								return;
							}
						}
					}
				}
				CollectionDocument employees = null;
				if(document.collectionValue("Employees").size()>0) {
					employees = new CollectionDocumentImpl(application, "");
					Collection employeesCollection = document.collectionValue("Employees");
					for(int i=0; i<employeesCollection.size(); i++) {
						Document employee = employeesCollection.get(i).documentLinkValue().getDocument();
						employees.addDocument(employee);
					}
					if(document.documentLinkValue("Unit")!=null) {
						addUnit(employees, document.documentLinkValue("Unit"));
					}
				} else if(document.documentLinkValue("Unit")!=null) {
					// Unit members and managers are loaded with access control off inside addUnit;
					// the check that follows this block still covers them.
					employees = new CollectionDocumentImpl(application, "");
					addUnit(employees, document.documentLinkValue("Unit"));
				} else {
					Query q = new Query();
					q.setAccessControl(false);
					q.setDocumentType("Employee");
					q.add(Query.exp("Active", "=", new Value(true)));
					q.setSpecialProperty("SQL_LoadAll", new Value(true));
					// This branch is reached only when the general switch is on, because the
					// earlier check returns otherwise; the rights loop that follows is then
					// skipped.
					employees = application.performQuery(q);
				}
				// Repeats the access check on every collected document, including those brought in
				// through the unit tree, before any booking is written.
				if(!allowGeneralTimeAccountBooking()) {
					for(int i=0; i<employees.getDocumentCount(); i++) {
						Document employee = employees.getDocument(i);
						if(employee==null || employee.getAccess()<2) {
							view.showDialog(new ViewDialog((byte) 2,
								application.getCaption("Error", "Insufficient rights to perform booking on all selected Employees"), null));
							return;
						}
					}
				}
				Projectile projectile = (Projectile)application.getData("Projectile");
				// Lines added to the ItemString are joined with newlines to form the summary
				// message.
				ItemString result = new ItemString("\n");
				application.log(1, "Start booking time accounts of " + employees.getDocumentCount() + " employees");
				for(int i=0; i<employees.getDocumentCount(); i++) {
					// The position is logged as i+1 so the log counts from 1, for example "3.
					// employee of 12".
					application.log(1, "Book time accounts of " + (i+1) + ". employee of " + employees.getDocumentCount());
					Document employee = employees.getDocument(i);
					Employee employeeUtil = projectile.createEmployee(employee);
					// The date passed to calculateAndSetTimes is End moved by add(Calendar.DATE, 1).
					DateTime date = document.dateValue("End");
					// With End on 31 January, the date passed on is 1 February.
					date.add(Calendar.DATE, 1);
					try {
						employeeUtil.calculateAndSetTimes(	date);
						result.add(application.getCaption("OK:") + " " + employee.getDisplayName() );
					} catch(InvalidDateException ex) {
						result.add(application.getCaption("Failed") + " " + employee.getDisplayName() + ": " + ex.getMessage() );
					} catch(DatastoreException ex) {
						application.handleException(ex);
						result.add(application.getCaption("Failed") + " " + employee.getDisplayName() + ": " + ex.getMessage() );
					} catch(ApplicationException ex) {
						application.handleException(ex);
						result.add(application.getCaption("Failed") + " " + employee.getDisplayName() + ": " + ex.getMessage() );
					}
				}
				application.log(1, "Completed booking time accounts of " + employees.getDocumentCount() + " employees");
				String message = result.toString();
				// The message view is created only when the joined text is non-empty.
				if( message.length() > 0 ) {
					View messageView = application.getViewManager().createView();
					ViewComponent c = messageView.createViewComponent((byte) 1, "Message", 0, 0, 1, 1);
					c.setCaption( message );
					try {
						application.showView(messageView);
					} catch(ApplicationException ex) {
					}
				}
				// The input form is closed after the run whether each booking succeeded or failed.
				application.close(view);
			}
		});
	}
	/**
	 * The permission is read from whether the action named AllowGeneralTimeAccountBooking is
	 * enabled, so enabling or disabling that action grants or removes booking on unrestricted or
	 * inaccessible employees.
	 */
	protected boolean allowGeneralTimeAccountBooking() {
		String name				= "AllowGeneralTimeAccountBooking";
		return application.getActionManager().getAction( name ).getEnabled();
	}
	/**
	 * Collects the unit's members and managers and recurses into each subunit, following links
	 * with access control off. A failing employee is reported and skipped; a unit that cannot be
	 * loaded is skipped together with its subunits.
	 */
	private void addUnit(CollectionDocument employees, DocumentLink unitLink) {
		unitLink.setAccessControl(false);
		try {
			Document unit = application.getDocument(unitLink);
			Collection c = unit.collectionValue("UnitMembers");
			for(int i=0; i<c.size(); i++) {
				DocumentLink employeeLink = c.get(i).documentLinkValue();
				employeeLink.setAccessControl(false);
				try {
					Document employee = application.getDocument(employeeLink);
					employees.addDocument(employee, (byte) 1);
				} catch(Exception e) {
					application.handleException(e);
				}
			}
			c = unit.collectionValue("UnitManagers");
			for(int i=0; i<c.size(); i++) {
				DocumentLink employeeLink = c.get(i).documentLinkValue();
				employeeLink.setAccessControl(false);
				try {
					Document employee = application.getDocument(employeeLink);
					employees.addDocument(employee, (byte) 1);
				} catch(Exception e) {
					application.handleException(e);
				}
			}
			c = unit.collectionValue("Subunits");
			for(int i=0; i<c.size(); i++) {
				DocumentLink subLink = c.get(i).documentLinkValue();
				addUnit(employees, subLink);
			}
		} catch(Exception e) {
			application.handleException(e);
		}
	}
}
