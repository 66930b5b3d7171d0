/*
 * Handles the actions of a time-account change: deletion, guarded by the employee's last booking
 * date and a confirmation, and editing of its BookingDate in a small generated view. "Delete"
 * either refuses or shows a dialog whose yes option sends "NowRemove" back here; that branch also
 * deletes any document linked through LinkedDocument. "SetBookingDate" builds a view document that
 * holds a link to the change and a Date field, and its own listener checks the entered date
 * against the employee's DateEntryFlexibleTime before saving. Both checks fetch the employee with
 * access control switched off on the link.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;

//################################################################################
//class ActionListener_EmployeeTimeAccountChange
//################################################################################

// Aktionsverwaltung

public class ActionListener_EmployeeTimeAccountChange implements ExtendedActionListener
{
	public void actionPerformed(ActionEvent e) throws Exception
	{
		View view=(View)e.getSource();
		Application application=view.getApplication();

		if (e.getActionCommand().equals("NowRemove"))
		{
			Document employeeTimeAccountChange=view.getDocument(true);
			// Before deleting, both documents have their LinkedDocument replaced by a new
			// Value((byte)8).
			if (!employeeTimeAccountChange.getValue("LinkedDocument").isNull())
			{
				Document linkedDoc=null;
				DocumentLink link=
						employeeTimeAccountChange.documentLinkValue("LinkedDocument");
				link.setAccessControl(false);

				// If the linked document cannot be fetched, an AccessException is ignored and a
				// DatastoreException is logged; linkedDoc then stays null, and only this change is
				// deleted.
				try
				{
					linkedDoc=application.getDocument(link);
				}
				catch (AccessException ex)
				{
				}
				catch (DatastoreException ex)
				{
					application.log(ex);
				}

				if (linkedDoc!=null)
				{
					linkedDoc.setValue("LinkedDocument",new Value((byte)8));
					linkedDoc.delete(true,true);
				}

				employeeTimeAccountChange.setValue("LinkedDocument",new Value((byte)8));
			}

			employeeTimeAccountChange.delete(true,true);
			application.close(view);
		}
		else if (e.getActionCommand().equals("Delete"))
		{
			// Deletion is refused if the employee's time account has already been
			// booked up to or past the BookingDate of this TimeAccountChange.

			Document employeeTimeAccountChange=view.getDocument(true);
			DateTime bookingDate=employeeTimeAccountChange.dateValue("BookingDate");
			DocumentLink employeeLink=employeeTimeAccountChange.documentLinkValue("Employee");
			employeeLink.setAccessControl(false);
			Document employee=application.getDocument(employeeLink);
			
			// Skipped when the employee has no DateEntryFlexibleTime. compare >= 0 also refuses
			// when both dates are equal, so deletion is only allowed while the booking date lies
			// strictly after the last booking.
			if (!(employee.getValue("DateEntryFlexibleTime").isNull()) && (employee.dateValue("DateEntryFlexibleTime").compare(bookingDate) >= 0)) {
				view.showMessage(application.getCaption(
									"Error",
									"Can't delete TimeAccountChange: Employee Timeaccount is booked later than BookingDate"
								));
				return;
			}
							

			// The first option routes "NowRemove" back to this listener; "DontRemove" matches no
			// branch and does nothing.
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
		else if (e.getActionCommand().equals("SetBookingDate"))
		{
			//create end date view
			View timeEntryView=application.getViewManager().createView();
			Document timeEntryViewDocument=timeEntryView.getDocument(true);
			Document employeeTimeAccountChange=view.getDocument(true);
			// Find out last Employee Booking DateEntryFlexibleTime
			DocumentLink employeeLink=
					employeeTimeAccountChange.documentLinkValue("Employee");
			employeeLink.setAccessControl(false);
			Document employee=application.getDocument(employeeLink);
			DateTime lastEmployeeBookingDate=null;
			if (!(employee.getValue("DateEntryFlexibleTime").isNull())) 
			{
				lastEmployeeBookingDate=employee.dateValue("DateEntryFlexibleTime");
			}
			// a BookingDate before the last booking is shown but cannot be changed
			DateTime previousDate=employeeTimeAccountChange.dateValue("BookingDate");
			timeEntryViewDocument.addValue(
					"Document",
					new Value(new DocumentLink(employeeTimeAccountChange)),
					false
			);
			timeEntryViewDocument.addValue("Date",new Value((byte)4),false);
			
			// When a last booking exists and the current BookingDate lies before it, the date is
			// shown but the field is disabled. In every other case, including no bookings yet, the
			// field is prefilled with a new DateTime().
			if (lastEmployeeBookingDate != null && previousDate.compare(lastEmployeeBookingDate) < 0) 
			{
				timeEntryViewDocument.setValue("Date",new Value(previousDate));
				timeEntryViewDocument.setProperty("Date","Enabled",new Value("0"));
			}
			else 
			{
				timeEntryViewDocument.setValue("Date",new Value(new DateTime()));
			}
			// All three components sit on row 0: the label in column 0, the date in column 2 and
			// OK in column 4.
			ViewComponent component=
				timeEntryView.createViewComponent(
						(byte)1,
						"label",
						0,0,
						1,1
				);
				
			component.setCaption(application.getCaption("Please insert End Date"));

			component=
					timeEntryView.createViewComponent(
							(byte)3,
							"Date",
							2,0,
							1,1
					);

//				add OK-button
			component=
					timeEntryView.createViewComponent(
							(byte)2,
							"Button_OK",
							4,0,
							1,1
					);
			component.setCaption(application.getCaption("OK"));
			component.setOnAction("actionEvent:OK");

			timeEntryView.setActionListener(new ExtendedActionListener()
			{
				public void actionPerformed(ActionEvent e) throws Exception
				{
					View view=(View)e.getSource();
					Application application=view.getApplication();

					if (e.getActionCommand().equals("OK"))
					{
						Document timeEntryViewDocument=view.getDocument();
						DateTime enteredDate=timeEntryViewDocument.dateTimeValue("Date");
						Document employeeTimeAccountChange=
								timeEntryViewDocument.documentLinkValue("Document").getDocument();

						// Find out last Employee Booking DateEntryFlexibleTime
						DocumentLink employeeLink=
								employeeTimeAccountChange.documentLinkValue("Employee");
						employeeLink.setAccessControl(false);
						// The employee is read again when OK is pressed, so the check uses the
						// last booking date as it stands at that moment, not when the dialog
						// opened.
						Document employee=application.getDocument(employeeLink);
						DateTime lastEmployeeBookingDate=null;
						if (!(employee.getValue("DateEntryFlexibleTime").isNull()))
						{
						   lastEmployeeBookingDate=employee.dateValue("DateEntryFlexibleTime");
						}

						// the entered date must lie after the last booking
						if (lastEmployeeBookingDate != null && enteredDate.compare(lastEmployeeBookingDate)<=0)
						{

						  view.showDialog(
							new ViewDialog(
							(byte)2,
							application.getCaption("Error","end date not allowed"),
							null
							)
							); 
						}
						else
						{
							// save document
							employeeTimeAccountChange.setValue("BookingDate",enteredDate);

							// If saving fails, the dialog stays open with the error so another
							// date can be entered.
							if (employeeTimeAccountChange.save(false))
							{
								application.close(view);  
							}
							else
							{
								view.showDialog(
										new ViewDialog(
												(byte)2,
												application.getCaption("Error","end date not allowed"),
												null
										)
								); 
							}
						}
					}
				}
			});

			// show view
			application.showView(timeEntryView);
		}
	}
}
