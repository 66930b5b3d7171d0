/*
 * Builds a form for choosing an end date, employees and an organisational unit, and on its Perform
 * button shows the time-accounts chart for the resulting set of people. perform lays out the form,
 * refills the shared unit list behind the Unit choice, shows the view and attaches a listener. The
 * listener resolves the employees from explicit picks, from a unit tree walked by addUnit, or from
 * all active employees. It then captions and sorts their links, copies Start and End into a chart
 * document, and shows the chart, its error or a validity log. The unit list uses the same
 * collection name as the booking starter in this package, so opening either form replaces its
 * contents.
 */
package de.norvovex.util;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.chart.ChartResult;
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

import de.norvovex.charts.EmployeeChart_TimeAccounts;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class EmployeeChart_TimeAccounts_Starter extends GeneralAction {

	/**
	 * The source argument is not used; each call builds a new view and document, so every opening
	 * of the form has its own input.
	 */
	public void perform( Object source ) {

		View view = application.getViewManager().createView();
		view.setProperty("Caption", new Value(application.getCaption("Application", "Show time accounts")));
		
		try {
			Document doc = view.getDocument(true);
			DateTime date = new DateTime();
			// End defaults to one calendar day before now: opened on 10 May it shows 9 May. Start
			// keeps the current moment and has no input component, so the chart receives that
			// value.
			date.add(Calendar.DATE, -1);
			doc.addValue("Start", new Value(new DateTime(), (byte) 4), false);
			doc.addValue("End", new Value(date, (byte) 4), false);
			doc.addValue("Employees", new Value(new Collection(application)), false);
			doc.addValue("Unit", new Value((byte) 8), false);
			// Employees becomes a select box of document links, filled by the "Employees" query,
			// limited to Employee documents and refusing duplicate picks.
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
		Query q = new Query();
		q.setType("Unit");
		// The named collection is cleared before the query result is added, so reopening the form
		// does not stack a second copy of every unit.
		Collection units = application.getCollectionManager().getCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
		units.clear();
		units.add(application.performQuery(q).getCollection(), false);
		c = view.createViewComponent((byte) 2, "Perform", 4, 0, 1, 1);
		c.setCaption(application.getCaption("Perform"));
		// Routes the button press to the action listener attached below, which does all the work.
		c.setOnAction("actionEvent:perform");
		try {
			application.showView(view);
		} catch(ApplicationException e) {
		}
		view.setActionListener(new ExtendedActionListener() {
			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View)e.getSource();
				Document document = view.getDocument();
				// End is the only required field; an empty employee list or unit widens the
				// selection instead of being an error.
				if(document.dateTimeValue("End")==null) {
					view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "End date must be set"), null));
					return;
				}
				EmployeeChart_TimeAccounts chart = new EmployeeChart_TimeAccounts(application);
				chart.setRequireReadAccess(true);
				CollectionDocument employees = null;
				// Three cases: picked employees plus any unit's members, the unit's members alone,
				// or every active employee when nothing is chosen.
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
					employees = new CollectionDocumentImpl(application, "");
					addUnit(employees, document.documentLinkValue("Unit"));
				} else {
					Query q = new Query();
					q.setAccessControl(false);
					q.setDocumentType("Employee");
					q.add(Query.exp("Active", "=", new Value(true)));
					// The query ignores access control and loads every matching document, so the
					// fallback list is not narrowed by the user's rights.
					q.setSpecialProperty("SQL_LoadAll", new Value(true));
					employees = application.performQuery(q);
				}
				Collection employeeCollection = employees.getCollection();
				for(int i=0; i<employeeCollection.size(); i++) {
					DocumentLink employeeLink = employeeCollection.get(i).documentLinkValue();
					employeeLink.setCaption(application.getCaption(employeeLink, false));
					// The link is removed and re-added at the same index, so the size stays fixed
					// and index i keeps pointing at the next unprocessed entry.
					employeeCollection.remove(i);
					employeeCollection.add(i, new Value(employeeLink));
				}
				// Sorting happens after every link carries its caption, so the order follows the
				// captioned entries.
				employeeCollection.sort();
				Document chartDocument = application.createDocument("EmployeeChart");
				chartDocument.setValue("Start", document.getValue("Start"));
				chartDocument.setValue("End", document.getValue("End"));
				// The chart reads its people from Inputdata, which receives the entries of the
				// captioned and sorted collection.
				chartDocument.collectionValue("Inputdata").add(employees.getCollection(), false);
				chartDocument.setValue("ChartAction", "dummy");
				// A null result means the chart did not run; the listener then shows the chart
				// document's validity log instead of a result view.
				ChartResult result = chart.execute(chartDocument, true);
				if(result!=null) {
					if(result.getValid()) {
						application.show(result.getView());
					} else {
						((View)e.getSource()).showError(result.getErrorMessage());
					}
				} else {
					try {
						((View)e.getSource()).createLogView(chartDocument.getValidity().createLog(chartDocument));
					} catch(Exception ex) {
						application.log(ex);
					}
				}
			}
		});
	}
	/**
	 * Adds the unit's members and managers, then recurses into each subunit, so a unit brings in
	 * its whole subtree. Links are followed with access control off. One failing employee is
	 * reported and skipped. A failure loading the unit itself skips that unit and everything below
	 * it.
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
