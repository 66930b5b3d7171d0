/*
 * Runs the actions of an employee contract view: deleting it after a yes/no prompt, editing its
 * begin and end dates (and total vacation, when set) in a small generated view, and copying it
 * into a new contract. "Delete" shows a dialog whose yes option sends "NowRemove" back into this
 * listener, which does the actual deletion. The date editor stores a link to the contract in its
 * own view document, and its separate listener saves the values back on "OK". After a deletion or
 * a successful date change, the linked employee's time accounts are rebuilt, but only if the
 * employee already has a DateEntryFlexibleTime.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Employee;

import java.awt.event.ActionEvent;

//################################################################################
//class ActionListener_EmployeeContract
//################################################################################

// Aktionsverwaltung

public class ActionListener_EmployeeContract implements ExtendedActionListener
{
	public void actionPerformed(ActionEvent e) throws Exception
	{
		View view=(View)e.getSource();
		Application application=view.getApplication();

		if (e.getActionCommand().equals("NowRemove"))
		{
			Document employeeContract=view.getDocument(true);
			employeeContract.delete(true,true);
			// The Employee link is read after the delete call, so the time accounts are rebuilt
			// once this contract has been removed.
			DocumentLink employeeLink=employeeContract.documentLinkValue("Employee");
			updateEmployeeTimeAccounts(employeeLink,application);
			application.close(view);
		}
		else if (e.getActionCommand().equals("Delete"))
		{
			// These strings become the action commands of the dialog buttons: the first routes
			// "NowRemove" back to this listener, while "DontRemove" matches no branch here and so
			// changes nothing.
			String[] options=new String[2];
			options[0]="actionEvent:NowRemove";
			options[1]="actionEvent:DontRemove";

			view.showDialog(
					new ViewDialog(
							(byte)4,
							application.getCaption("Question","REALLY_DELETE"),
							null,
							options,
							ViewDialog.yesNoCaptions(application)
					)
			);
		}
		else if (e.getActionCommand().equals("SetTime"))
		{
			Document employeeContract=view.getDocument(true);

			//*** create contract duration view

			View timeEntryView=application.getViewManager().createView();
			timeEntryView.setProperty("Caption",new Value(application.getCaption("ContractDuration")));
			Document timeEntryViewDocument=timeEntryView.getDocument(true);

			// add timeentry field
			timeEntryViewDocument.addValue("Document",new Value(new DocumentLink(employeeContract)),false);

			timeEntryViewDocument.addValue("BeginDate",new Value((byte)4),false);
			// Each date field is first added with a type and then filled from the contract, so the
			// dialog opens showing the stored contract period.
			timeEntryViewDocument.setValue("BeginDate",employeeContract.getValue("ContractBegin"));

			timeEntryViewDocument.addValue("EndDate",new Value((byte)4),false);
			timeEntryViewDocument.setValue("EndDate",employeeContract.getValue("ContractEnd"));

			boolean hasTotalVacation=false;
			// The field is added only when the contract has a non-null TotalVacation; the OK
			// handler later uses the field's presence in the dialog document to decide whether to
			// write it back.
			if (employeeContract.hasValue("TotalVacation") && (!employeeContract.getValue("TotalVacation").isNull()))
			{
				timeEntryViewDocument.addValue("TotalVacation",new Value((byte)2),false);
				timeEntryViewDocument.setValue("TotalVacation",employeeContract.getValue("TotalVacation"));
				timeEntryViewDocument.setProperty("TotalVacation","Unit",new Value("d"));
				hasTotalVacation=true;
			}

			// create datefields
			int row=0;

			ViewComponent component=
					timeEntryView.createViewComponent(
							(byte)1,
							"label",
							0,row,
							1,1
					);
			component.setCaption(application.getCaption("Please insert Contract Duration"));
			row++;

			timeEntryView.addLabel(
					new Geometry(1,1,0,row),
					application.getCaption("Begin"),
					null
			);
			component=
					timeEntryView.createViewComponent(
							(byte)3,
							"BeginDate",
							1,row,
							1,1
					);
			row++;

			timeEntryView.addLabel(
					new Geometry(1,1,0,row),
					application.getCaption("End"),
					null
			);
			component=
					timeEntryView.createViewComponent(
							(byte)3,
							"EndDate",
							1,row,
							1,1
					);
			row+=2;// leave some space

			if (hasTotalVacation)
			{
				component=
						timeEntryView.createViewComponent(
								(byte)1,
								"label",
								0,row,
								1,1
						);
				component.setCaption(application.getCaption("Document","TotalVacation"));

				component=
						timeEntryView.createViewComponent(
								(byte)3,
								"TotalVacation",
								1,row,
								1,1
						);
				row+=2;// leave some space
			}

			// save & close button
			component=
					timeEntryView.createViewComponent(
							(byte)2,
							"Button_OK",
							1,row,
							1,1
					);
			component.setCaption(application.getCaption("OK"));
			component.setOnAction("actionEvent:OK");
			// This listener receives the dialog view's events, not the contract view's, so it
			// reaches the contract only through the "Document" link stored in the dialog document.
			timeEntryView.setActionListener(new ExtendedActionListener()
			{
				public void actionPerformed(ActionEvent e) throws Exception
				{
					View view=(View)e.getSource();
					Application application=view.getApplication();

					if (e.getActionCommand().equals("OK"))
					{
						Document timeEntryViewDocument=view.getDocument();
						Document employeeContract=
								timeEntryViewDocument.documentLinkValue("Document").getDocument();

						employeeContract.setValue(
								"ContractEnd",
								timeEntryViewDocument.dateTimeValue("EndDate"));
								
						employeeContract.setValue(
								"ContractBegin",
								timeEntryViewDocument.dateTimeValue("BeginDate"));
						// Only present when the dialog was built with a TotalVacation field, so
						// contracts without a vacation value keep it untouched.
						if (timeEntryViewDocument.hasValue("TotalVacation"))
						{
							employeeContract.setValue(
									"TotalVacation",
									timeEntryViewDocument.getValue("TotalVacation"));
						}
								

						// On success the time accounts are rebuilt and the dialog closes. On
						// failure the dialog stays open with an error, and reload() drops the
						// rejected values from the in-memory contract.
						if (employeeContract.save(false))
						{
							DocumentLink employeeLink=employeeContract.documentLinkValue("Employee");
							updateEmployeeTimeAccounts(employeeLink,application);
						
							application.close(view);
						}
						else
						{
							view.showDialog(
									new ViewDialog(
											(byte)2,
											application.getCaption("Error","date not allowed"),
											null
									)
							); 

							employeeContract.reload();
						}
					}
				}
			});

			// show view
			application.showView(timeEntryView);
		}
		else if (e.getActionCommand().equals("NewContractCopy"))
		{
			Document employeeContract=view.getDocument(true);

			// Only a contract whose state is 1 may be copied; in any other state the save prompt
			// is shown and nothing is created.
			if (employeeContract.getState() != 1) {
				view.showDialog(
						new ViewDialog(
						(byte)1,
						application.getCaption("System","Please save the Document before performing Actions with it"),
						null
				));
				return;
			}
			
			Document newContract = application.createDocument("EmployeeContract");
			String fieldName= "";
			for (int fieldIndex = 0; fieldIndex< employeeContract.size(); fieldIndex++) {
				// Every field is copied by name except EmployeeContract, ContractBegin and
				// ContractEnd, so the new contract starts without a period and without that
				// field's value.
				fieldName = employeeContract.getName(fieldIndex);
				// Copy all Fields except EmployeeContract, ContractBegin and ContractEnd
				if (    (!employeeContract.getName(fieldIndex).equals("EmployeeContract")) &&
					(!employeeContract.getName(fieldIndex).equals("ContractBegin")) &&
					(!employeeContract.getName(fieldIndex).equals("ContractEnd"))) {
					newContract.setValue(fieldName,employeeContract.getValue(fieldName));
				}
			}
			
			// After saving, actions are activated on the "Default" datastore and on its template
			// datastore. A DataNotFoundException is ignored and a DatastoreException is passed to
			// the application, and in either case the new contract is still shown.
			try {
				newContract.save(false);
				// activate actions on the default datastore and its template datastore
				application.getDatastore("Default").activateActions(true); 
				application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
			} catch (DataNotFoundException notfoundex) {
				
			} catch (DatastoreException datastoreex) {
				application.handleException(datastoreex);
			}
			application.showDocument(newContract);
			
		}
		
	}


//--------------------------------------------------------------------------------
//Hilfsroutinen
//--------------------------------------------------------------------------------

	private void updateEmployeeTimeAccounts(DocumentLink employeeLink, Application application) throws
																	   Exception
	{
		// The employee is fetched with access control switched off on the link.
		employeeLink.setAccessControl(false);
		Document employee=application.getDocument(employeeLink);
		DateTime lastBookingDate=employee.dateValue("DateEntryFlexibleTime");

		// With no DateEntryFlexibleTime there is nothing booked yet, so the accounts are left as
		// they are.
		if (lastBookingDate!=null)
		{
			// The accounts are reset first, then recalculated with a date built from the last
			// booking date and shifted by date.add(5,1).
			new Employee(employee).resetTimeAccounts();
			DateTime date=new DateTime(lastBookingDate);
			date.add(5,1);
			new Employee(employee).calculateAndSetTimes(date);
		}
	}
}
