/*
 * Records one working-time entry for an employee, with a chosen presence, on each work day of a
 * date range. The constructor builds the dialog document. It fixes the employee for users whose
 * default role is project manager or employee. It filters the Presence collection down to the
 * presences allowed here, lays out the fields, and installs a listener. OK validates and asks for
 * confirmation. The RecordYes command then calls insertHolidays. That method steps one day at a
 * time from Begin to End and asks isWorkDay whether each day should get an entry.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;

import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.access.defaults.ProjectmanagerRole;
import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.access.DialogPresenceKey;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.awt.event.ActionEvent;

/**
 * Dialog that records working times with a presence for an employee
 * on each work day of a period.
 *
 */

public class EnterWorkingTimes_Dialog extends BasicView {


    /**
     * Builds the dialog document, the presence choice list, the layout and the action listener.
     */
    public EnterWorkingTimes_Dialog(Application application) {
        super(application);

        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class);
        
        Document dialogData = new DocumentImpl(application);
        try {
            // Time is given hours as its unit and is hidden. Begin and End both start at the
            // application's current time.
            dialogData.addValue("Employee", new Value((byte) 8), false);
            dialogData.setProperty("Employee", "Query", new Value("Employees"));
            dialogData.addValue("Presence", new Value((byte) 0), false);
            dialogData.addValue("Time", new Value((byte) 2), false);
            dialogData.setProperty("Time", "Unit", new Value("h"));
            dialogData.setProperty("Time", "Visible", new Value("0"));
            dialogData.addValue("Begin", new Value((byte) 4), false);
            dialogData.setValue("Begin", new Value(this.application.now()));
            dialogData.addValue("End", new Value((byte) 4), false);
            dialogData.setValue("End", new Value(this.application.now()));
        } catch (DuplicateValueException dve) {

        }

        // Project managers and employees may only record for themselves
        dialogData.setProperty("Employee", "Query", new Value("Employees"));
        // When a user is known, Employee is preset to that user. If the user's default role
        // matches the project manager role or the employee role link for the user's client, the
        // field is also disabled, so the user can record only for themselves.
        Document user = projectile.getUser ();
        if (user != null) {
        	DocumentLink role = user.documentLinkValue ("DefaultRole");
        	if (role != null) {
                ProjectmanagerRole projectmanagerGroupAdapter 
                    = (ProjectmanagerRole)application.getComponentOfType(ProjectmanagerRole.class);
            	EmployeeRole employeeGroupAdapter 
            		= (EmployeeRole)application.getComponentOfType(EmployeeRole.class);
            	if (
            		(role.equals (projectmanagerGroupAdapter.getRoleLink (user.getClientId ()).getDocumentLink ())) ||
            		(role.equals (employeeGroupAdapter.getRoleLink (user.getClientId ()).getDocumentLink ()))
            	) {
            		dialogData.setProperty("Employee", "Enabled", new Value (false));
            	}
        	}
            dialogData.setValue("Employee", new DocumentLink (user));
        }
       
		// The choices start as the Presence collection plus a HalfVacation entry. HalfVacation is
		// not a stored presence; insertHolidays turns it into a half-day holiday.
		ValueList presences = new ValueListImpl(application.getCollectionManager().getCollection("Presence"));
        presences.add(new Value("HalfVacation"));

		ValueList presencesNew = new ValueListImpl (application);
		boolean isPreliminary;
		WorkingTimeType wt;
        for (int i= 0; i < presences.size(); i++) {
			Value entry = (Value) presences.get(i);
			// Null entries are dropped. An entry is kept only if it passes every test below.
			if (entry != null && !entry.isNull()) {
                // If WorkingTimeType.forName fails, the error is logged and the entry counts as
                // not preliminary, so the remaining tests still decide it.
                isPreliminary = false;
                try {
                    wt = WorkingTimeType.forName(entry.stringValue());
                    if (wt.isPreliminary() || wt.isScheduled()) isPreliminary = true;
                } catch (ClassNotFoundException cnfEx) {
                    application.log(cnfEx);
                }
				// An entry is excluded if it is OverTime, SpecialTime, present or planned-present.
				// It is also excluded if its type is preliminary or scheduled, if TimeTrackerBase
				// does not allow tracking it, or if the ACL does not enable its DialogPresenceKey.
				if (!entry.stringValue ().equals ("OverTime") && !entry.stringValue ().equals ("SpecialTime") && !entry.stringValue().equals (WorkingTimeType.PRESENT.toString()) 
					&& !entry.stringValue().equals (WorkingTimeType.PRESENT_PLANNED.toString()) && !isPreliminary && TimeTrackerBase.checkAllowTrackingOfPresence (entry.stringValue(), application)
					&& application.getAcl().enabledOrNull (new DialogPresenceKey (entry.stringValue()), true)) 
					presencesNew.add(entry);
			}
		}
		// The filtered list is registered under the name PresenceNew, and the Presence field
		// refers to it by that name.
		application.getCollectionManager().setCollection("PresenceNew", presencesNew);

		dialogData.setProperty("Presence", "Collection", new Value("PresenceNew"));

        setDocument (dialogData);

        setProperty("Caption", new Value(application.getCaption("Presence recording")));

        ViewComponent viewComponent;

        // fieldIndex is the grid row. Labels sit in column 0 and fields in column 1, starting at
        // row 1.
        int fieldIndex = 1;

        viewComponent  = createViewComponent((byte) 1, "Label_Employee", 0, fieldIndex, 1, 1);
        ((LabelComponent) viewComponent).setCaption(application.getCaption("Document", "Employee"));
        install(viewComponent);

        viewComponent  = createViewComponent((byte) 3, "Employee", 1, fieldIndex, 1, 1);
        install(viewComponent);

        fieldIndex++;

        viewComponent  = createViewComponent((byte) 1, "Label_Presence", 0, fieldIndex, 1, 1);
        ((LabelComponent) viewComponent).setCaption(application.getCaption("Document", "Presence"));
        install(viewComponent);

        viewComponent  = createViewComponent((byte) 3, "Presence", 1, fieldIndex, 1, 1);
        install(viewComponent);

        fieldIndex++;

        viewComponent  = createViewComponent((byte) 1, "Label_Begin", 0, fieldIndex, 1, 1);
        ((LabelComponent) viewComponent).setCaption(application.getCaption("Document", "Begin"));
        install(viewComponent);

        viewComponent  = createViewComponent((byte) 3, "Begin", 1, fieldIndex, 1, 1);
        install(viewComponent);

        fieldIndex++;

        viewComponent  = createViewComponent((byte) 1, "Label_End", 0, fieldIndex, 1, 1);
        ((LabelComponent) viewComponent).setCaption(application.getCaption("Document", "End"));
        install(viewComponent);

        viewComponent  = createViewComponent((byte) 3, "End", 1, fieldIndex, 1, 1);
        install(viewComponent);
        fieldIndex++;

        // A second increment leaves one empty row above the OK button.
        fieldIndex++;

        viewComponent = createViewComponent((byte) 2, "OK", 1, fieldIndex, 1,1);
        ((LabelComponent) viewComponent).setCaption("OK");
        ((ButtonComponent) viewComponent).setOnAction("actionEvent:" + "OK");
        install(viewComponent);


        setActionListener(new ExtendedActionListener(){

            public void actionPerformed(ActionEvent e) throws Exception {

                if (e.getActionCommand().equals("OK")){
					// The view, application and document are taken from the event source, not from
					// this instance.
					View holidayView = (View)e.getSource();
					Application application = holidayView.getApplication();
					Document dialogDocument = holidayView.getDocument();

					DateTime begin = null;
					DateTime end = null;

					begin = dialogDocument.dateValue("Begin");
					end = dialogDocument.dateValue("End");

					String presence = null;
					presence = dialogDocument.stringValue("Presence");
					// A blank presence is treated as none, which stops the checks below.
					if (presence != null && presence.trim().equals("")) presence = null;

					DocumentLink link = dialogDocument.documentLinkValue("Employee");
					Document employee = null;
					// If loading the employee fails, the error is reported and employee stays
					// null, so nothing further happens.
					try {
						employee = application.getDocument(link);
					} catch (DatastoreException dex) {
						application.handleException(dex);
					} catch (AccessException aex) {
						application.handleException(aex);
					}

                    // The checks run only when employee, presence, begin and end are all set.
                    // Otherwise OK does nothing.
                    if (employee != null && presence != null && begin != null && end != null) {
						boolean startRecord = true;

						DateTime lastBookingDate = null;
						// DateEntryHoliday is the employee's last booking date. When it is empty,
						// the check against it is skipped.
						if(!employee.getValue ("DateEntryHoliday").isNull ()){
								lastBookingDate = employee.dateValue ( "DateEntryHoliday");
						}

						// Both checks can fail on one click, each showing its own dialog, and
						// either one blocks recording.
						if (begin.compare(end) > 0) {
							// bookings error
							String message = application.getCaption("Error","Statement of start or end of period is in wrong order");
							holidayView.showDialog(new ViewDialog((byte) 2, message, null));
							startRecord = false;
						}

						if (lastBookingDate != null) {
							if (begin != null && begin.compare(lastBookingDate) < 0) {
								// bookings error
								String message = application.getCaption("Error","There must not be any new entries before the date of last booking of employee time accounts");
								holidayView.showDialog(new ViewDialog((byte) 2, message, null));
								startRecord = false;
							}
						}

                        // The yes/no dialog sends its answer through "actionEvent:Record". The
                        // RecordYes branch below does the recording.
                        if (startRecord) {
                            // if no more errors. then we ask again if this is what we want
                            // with some information
                            String period = begin.getDateString() + " - " + end.getDateString() + " - ";

                            holidayView.showDialog(new ViewDialog((byte) 4,
                                    period
                                    + application.getCaption("Application", "Really record working times between these dates"),
                                    "actionEvent:Record", ViewDialog.yesNoOptions(),
                                    ViewDialog.yesNoCaptions(application))
                                    );
                        }

					}

                }

               // Reads begin, end, employee and presence again from the dialog document, then
               // records.
               if (e.getActionCommand().equals("RecordYes")){
               		View holidayView = (View)e.getSource();
					Application application = holidayView.getApplication();
					Document dialogDocument = holidayView.getDocument();

					DateTime begin = null;
					DateTime end = null;

					begin = dialogDocument.dateValue("Begin");
					end = dialogDocument.dateValue("End");

					DocumentLink link = dialogDocument.documentLinkValue("Employee");
					Document employee = null;
					try {
						employee = application.getDocument(link);
					} catch (DatastoreException dex) {
						application.handleException(dex);
					} catch (AccessException aex) {
						application.handleException(aex);
					}

					// A failed employee load leaves the dialog open without recording anything.
					if (employee == null) return;
					String presence = null;
					presence = dialogDocument.stringValue("Presence");
					if (presence != null && presence.trim().equals("")) {
						presence = null;
					}

					// After recording, the dialog is closed.
					if (begin != null && end != null) {
						insertHolidays(begin, end, employee, presence);
						application.close(holidayView);
					} else {
						// bookings error
						String message = "Statement of start or end of period is not correct";
						holidayView.showDialog(new ViewDialog((byte) 1, message, null));
					}

               }
            }
        });
    }

    /**
     * Walks from begin to end, both included, one day at a time. Each day that gets through the
     * filter is saved as a WorkingTime document. The loop is a do-while, so the first day is
     * processed before end is compared. begin itself is advanced in place.
     */
    protected void insertHolidays(DateTime begin, DateTime end, Document employee, String presence) {
    	boolean doInsert = true;
    	
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class);
        String branch = employee.stringValue ("Filiale");
        // The calendar comes from the employee's branch (Filiale). Without a calendar, doInsert
        // stays true and every day in the range gets an entry.
        Calendar calendar = projectile.getCalendar(branch);
        
        do {
		    if (calendar != null) doInsert = isWorkDay (employee, begin, presence);
		    if (doInsert){
				// Errors are reported, and the loop continues with the next day.
				try {
					Document workingTime = application.createDocument("WorkingTime");
					workingTime.setValue("Employee", new Value (new DocumentLink (employee)));
                    double time = 0D;
                    Employee employeeUtil = new Employee (employee);
                    // The duration is the employee's estimated working time for that day.
                    time = employeeUtil.getEstimatedWorkingTime (begin);
                    int mode = 2;
                    String setPresence = presence;
                    // half vacation is stored as holiday in mode 1
                    if(presence.equals ("HalfVacation")){
                        setPresence = "Holyday";
                        if (calendar == null || calendar.isWorkingDay(begin) != 1) {
                            time /= 2D;
                        }
				        mode = 1;
                    }
					workingTime.setValue("Presence", new Value (setPresence));
					workingTime.setValue("Date", new Value (begin));
					workingTime.setValue("Duration", new Value (time));
					workingTime.setValue("Mode", new Value (mode));
                    // Days with no positive duration are not saved. The only exception is
                    // spare-time compensation, which is saved even with zero time.
                    if(time > 0D){
					    WorkingTime.createRights (workingTime, false);
					    workingTime.save (true);
                    }
                    else{
                        if(presence.equals (WorkingTimeType.SPARE_TIME_COMPENSATION.toString())){
					        WorkingTime.createRights (workingTime, false);
					        workingTime.save (true);
                        }
                    }
				} catch (DataNotFoundException dex) {
					application.handleException(dex);
				} catch (DatastoreException dex) {
		    		application.handleException(dex);
				} catch (ApplicationException aex) {
					application.handleException(aex);
				}

		    }

			// next day
			begin.add (java.util.Calendar.DAY_OF_YEAR, 1);
        } while (begin.compare (end) <= 0);
    }

    /**
     * Returns false for a day the branch calendar marks as non-working (code 2). It also returns
     * false when the employee already has a WorkingTime with this presence on that date, so
     * recording the same range twice does not create duplicates. It uses the calendar without a
     * null check; insertHolidays calls it only when a calendar exists.
     */
    protected boolean isWorkDay(Document employee, DateTime date, String presence) {
        boolean isWorkDay = true;

        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class);
        String branch = employee.stringValue ("Filiale");
        Calendar calendar = projectile.getCalendar(branch);

        if (calendar.isWorkingDay(date) == 2) isWorkDay = false;
        if (!isWorkDay) return isWorkDay;

        // a day that already has this presence for the employee is skipped
        Query query = new Query ();
		query.setDocumentType ("WorkingTime");
		// HalfVacation is looked up as "Holyday", the same value insertHolidays stores, so earlier
		// half days are found.
		query.addQueryExpression (new QueryExpression ("Presence", (byte) 0, new Value ("HalfVacation".equals (presence) ? "Holyday" : presence)));
		query.addQueryExpression (new QueryExpression ("Employee", (byte) 0, new Value (new DocumentLink (employee))));
		query.addQueryExpression (new QueryExpression ("Date", (byte) 0, new Value (date)));

		CollectionDocument result = (CollectionDocument) application.performQuery (query);

		// Any matching entry, whatever its duration, marks the day as already recorded.
		if (result.getDocumentCount () > 0) isWorkDay = false;

        return isWorkDay;
    }
}
