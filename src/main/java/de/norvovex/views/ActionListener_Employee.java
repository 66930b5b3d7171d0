/*
 * Handles the command buttons of an employee form: setting a password, adding a contract,
 * recalculating times, booking time between accounts, listing bookings and making an XLS report.
 * Each command is tested by its own if on the action command, so only the matching branch runs.
 * RecalculateTimes and CreateBooking build a temporary document, show it in a new view and attach
 * an anonymous listener that reads that document when the view's buttons fire. SetPassword opens a
 * dialog whose NewPassword action comes back into this same method, where the entered value is
 * handed to Projectile.setPassword.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.password.PasswordManager;
import com.infodesire.v20.access.password.PasswordQuality;
import com.infodesire.v20.access.password.util.PasswordUtils;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.ReportMaker;
import com.infodesire.v20.report.ReportManager;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.report.selection.ReportResult;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.HtmlUtils;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActionListener_Employee implements ExtendedActionListener
{

  public void actionPerformed (ActionEvent e) throws Exception  {
    View view = (View)e.getSource ();
    Document doc = view.getDocument (true);
    Application app = view.getApplication ();

    if (e.getActionCommand ().equals ("SetPassword"))
    {
      // When the document state is 0, the user is asked to save the employee first and no password
      // dialog opens.
      if (doc.getState () == 0)
      {
        view.showDialog (new ViewDialog ((byte) 1,
            app.getCaption ("System", "Please save Employee before changing password"),
            null));
        return;
      }
      // A random password from the PasswordManager is shown as a proposal and preset as the dialog
      // value. It is HTML-filtered because it is placed inside the dialog message text.
      PasswordManager pwdManager = (PasswordManager)app.getComponentOfType(PasswordManager.class);
      String proposal = pwdManager.newRandomPassword();
      view.showDialog (new ViewDialog(
          app.getCaption("Please enter new Password") + ", " +
          app.getCaption("Document", "Proposal") + ": " +  HtmlUtils.filterHtml(proposal),
        "actionEvent:NewPassword",
        new Value(proposal), true));
    }
    if (e.getActionCommand ().equals("AddContract"))
    {
      // The contract is created with its Employee link preset and shown for editing; it is not
      // saved here.
      Document doc_contract = app.createDocument("EmployeeContract");
      DocumentLink link = new DocumentLink(doc);
      doc_contract.setValue("Employee",link);
      app.showDocument(doc_contract);
    }
    if (e.getActionCommand ().equals ("RecalculateTimes"))
    {
      Document doclast = new DocumentImpl(app);
      try
      {
        // last day of the previous month
        DateTime lastDate = new DateTime();
        // Moving to day 1 and stepping back one day gives the last day of the previous month for
        // any current date.
        lastDate.set(Calendar.DATE, 1);
        lastDate.add(Calendar.DATE, -1);
        doclast.addValue("Date",new Value(lastDate, (byte) 4), false);
        doclast.addValue("Employee", new Value(new DocumentLink(doc)), false);
        // The employee link travels hidden in the document so the inner listener can find the
        // employee.
        doclast.setProperty( "Employee", "Visible", new Value(false));
      } catch (Exception x) {}

      View recalcview = app.getViewManager().createView();
      recalcview.setDocument(doclast);
      recalcview.install ((byte) 0, false);
      ViewComponent comp = recalcview.createViewComponent ((byte) 2,
          "Perform", 0, 7, 1, 1);
      ((LabelComponent)comp).setCaption (app.getCaption ("Perform"));
      ((ButtonComponent)comp).setOnAction ("actionEvent:Recalculate");
      recalcview.setCaption (app.getCaption ("RecalculateTimes"));
      app.showView (recalcview);
      // The listener does not test the action command, so any action from this view starts the
      // recalculation.
      recalcview.setActionListener(new ExtendedActionListener () {
        public void actionPerformed (ActionEvent e) throws Exception
        {
            View view = (View)e.getSource ();
            Document d = view.getDocument ();
            Application app = d.getApplication ();

            Document doc_employee = app.getDocument(d.documentLinkValue("Employee"));
            // An empty date keeps the view open with an error.
            if (d.dateTimeValue("Date") == null)
            {
              view.showDialog (new ViewDialog ((byte) 2, "Date must not be null", null));
              return;
            }
            Employee employee = new Employee(doc_employee);
            DateTime date = d.dateTimeValue("Date");
            try
            {
              // The date handed to calculateAndSetTimes is one day after the date entered. On
              // success the view closes; an InvalidDateException keeps it open and shows its
              // message.
              date.add(Calendar.DAY_OF_YEAR, 1);
              employee.calculateAndSetTimes(date);
              app.close(view);
            }
            catch (InvalidDateException e1)
            {
              view.showError(app.getCaption("Error", "InvalidDateException") + "<br>" + e1.getMessage());
            }
        }});
    }
    if (e.getActionCommand ().equals ("CreateBooking"))
    {
      ValueList presence = new ValueListImpl(app);
      // The Presence collection turns on the special time and overtime accounts for this form; if
      // it is missing, both stay off.
      presence = app.getCollectionManager().getCollection("Presence");
      boolean overtime = false;
      boolean specialtime = false;


      if (presence != null && presence.contains(new Value("OverTime")))
      {
        overtime = true;
      }

      if (presence != null && presence.contains(new Value("SpecialTime")))
      {
        specialtime = true;
      }

      ValueList times = app.getCollectionManager().getCollection("EmployeeTimes");
      ValueList timesNew = new ValueListImpl(app);

      // TimeStorage is offered only when the employee document has that field and its Visible
      // property is true; a missing property counts as false.
      boolean timeStorage = doc.hasValue("TimeStorage") && doc.getProperty("TimeStorage", "Visible") != null && doc.getProperty("TimeStorage", "Visible").booleanValue();

      // Copies EmployeeTimes into EmployeeTimesNew, dropping null entries and the SpecialTime,
      // Overtime and TimeStorage entries whose flag is off. Both account fields of the booking
      // form take their choices from that collection.
      for (int i=0;i<times.size();i++)
      {
        Value v = times.get(i);
        if (v != null && !v.isNull() &&
            (!v.stringValue().equals("SpecialTime") || specialtime) &&
            (!v.stringValue().equals("Overtime") || overtime) &&
            (!v.stringValue().equals("TimeStorage") || timeStorage))
          timesNew.add(v);
      }
      app.getCollectionManager().setCollection("EmployeeTimesNew", timesNew);

      Document d = new DocumentImpl(app);
      try
      {
        d.addValue("BookingDate", new Value((byte) 4), false);
        // BookingDate starts empty and is preset to now only when the employee has no
        // DateEntryFlexibleTime.
        if (doc.dateTimeValue("DateEntryFlexibleTime") == null) d.setValue("BookingDate", new DateTime());
        d.addValue("AmountTime", new Value(0.0), false);
        d.setProperty("AmountTime", "Type", new Value("FLOAT"));
        d.setProperty("AmountTime", "Unit", new Value("h"));
        d.addValue("AmountTimeDays", new Value(0.0), false);
        d.setProperty("AmountTimeDays", "Type", new Value("FLOAT"));
        d.setProperty("AmountTimeDays", "Unit", new Value("d"));
        d.addValue("From-Account", new Value(""), false);
        d.setProperty("From-Account", "Collection", new Value("EmployeeTimesNew"));
        // From-Account starts empty, which the booking listener treats as External, and To-Account
        // starts as Flexible Time.
        d.addValue("To-Account", new Value("Flexible Time"), false);
        d.setProperty("To-Account", "Collection", new Value("EmployeeTimesNew"));
        d.addValue("Employee", new Value(new DocumentLink(doc)), false);
        // The employee is shown in the form but cannot be changed.
        d.setProperty("Employee", "Enabled", new Value(false));
        d.addValue("Note", new Value(""), false);
        d.setProperty("Note", "Size", new Value(255));
      } catch (Exception x) {}

      // The count passed to install grows by one for each optional account; for example, special
      // time and overtime on with time storage off gives 3 + 1 + 1 = 5.
      int winEntries = 3;
      if (specialtime) winEntries += 1;
      if (overtime) winEntries += 1;
      if (timeStorage) winEntries += 1;

      View bookingview = app.getViewManager().createView();
      bookingview.setDocument(d);
      bookingview.install ((byte) 0, false, winEntries);
      bookingview.setCaption(app.getCaption ("EmployeeTimeAccountChange"));
      // Perform and Cancel sit on row 13 in columns 0 and 2, below all balance rows.
      ViewComponent comp = bookingview.createViewComponent ((byte) 2,
          "Perform", 0, 13, 1, 1);
      ((LabelComponent)comp).setCaption (app.getCaption ("Perform"));
      ((ButtonComponent)comp).setOnAction ("actionEvent:Booking");
      comp = bookingview.createViewComponent ((byte) 2,
        "Cancel", 2, 13, 1, 1);
      ((LabelComponent)comp).setCaption (app.getCaption ("Cancel"));
      ((ButtonComponent)comp).setOnAction ("actionEvent:Cancel");

      // Balance rows start at row 1, and each shown account takes the next row. With special time
      // off, flexible time lands on row 1, and vacation always comes last. Hour accounts are
      // labelled in h and vacation in d.
      int winTimes = 1;
      if (specialtime) {
        comp = bookingview.createViewComponent((byte) 1, "Label_SpecialTime", 0, winTimes, 1, 1);
        ((LabelComponent)comp).setCaption(app.getCaption("Value.EmployeeTimeAccountChangeType", "SpecialTime"));
        comp = bookingview.createViewComponent((byte) 1,
            "SpecialTime", 2, winTimes, 1, 1);
        ((LabelComponent)comp).setCaption("" + doc.doubleValue("SpecialTime") + " h");
        winTimes++;
      }
      comp = bookingview.createViewComponent((byte) 1, "Label_FlexibleTime", 0, winTimes, 1, 1);
      ((LabelComponent)comp).setCaption(app.getCaption("Value.EmployeeTimeAccountChangeType", "Flexible Time"));
      comp = bookingview.createViewComponent((byte) 1,
          "FlexibleTime", 2, winTimes, 1, 1);
      ((LabelComponent)comp).setCaption("" + doc.doubleValue("FlexibleTime") + " h");
      winTimes++;
      if (overtime) {
        comp = bookingview.createViewComponent((byte) 1, "Label_OverTime", 0, winTimes, 1, 1);
        ((LabelComponent)comp).setCaption(app.getCaption("Value.EmployeeTimeAccountChangeType", "Overtime"));
        comp = bookingview.createViewComponent((byte) 1,
            "OverTime", 2, winTimes, 1, 1);
        ((LabelComponent)comp).setCaption("" + doc.doubleValue("OvertimeTopical") + " h");
        winTimes++;
      }
      if (timeStorage) {
        comp = bookingview.createViewComponent((byte) 1, "Label_TimeStorage", 0, winTimes, 1, 1);
        ((LabelComponent)comp).setCaption(app.getCaption("Value.EmployeeTimeAccountChangeType", "TimeStorage"));
        comp = bookingview.createViewComponent((byte) 1,
            "TimeStorage", 2, winTimes, 1, 1);
        ((LabelComponent)comp).setCaption("" + doc.doubleValue("TimeStorage") + " h");
        winTimes++;
      }
      comp = bookingview.createViewComponent((byte) 1, "Label_Vacation", 0, winTimes, 1, 1);
      ((LabelComponent)comp).setCaption(app.getCaption("Value.EmployeeTimeAccountChangeType", "Vacation"));
      comp = bookingview.createViewComponent((byte) 1,
          "Vacation", 2, winTimes, 1, 1);
      ((LabelComponent)comp).setCaption("" + doc.doubleValue("HolidayTopical") + " d");
      app.showView (bookingview);
      bookingview.setActionListener (new ExtendedActionListener () {
        public void actionPerformed (ActionEvent e) throws Exception
        {
          View view = (View)e.getSource ();
          Application app = view.getApplication ();

          // Cancel closes the form without booking; every other command from this view is treated
          // as a booking.
          if (e.getActionCommand().equals("Cancel"))
          {
            app.close(view);
          }
          else
          {
            Document d = view.getDocument ();
            Document dEmployee = app.getDocument(d.documentLinkValue("Employee"));
            String from = d.stringValue("From-Account");
            String to = d.stringValue("To-Account");
            // A null account counts as External, meaning no account on that side is changed.
            if (from == null ) from = "External";
            if (to == null ) to = "External";
            boolean vacation = false;
            // Vacation is kept in days and every other account in hours, so which amount field
            // must be positive depends on whether Vacation is on either side.
            if (from.equals("Vacation") || to.equals("Vacation")) vacation = true;

            if (!vacation && d.doubleValue("AmountTime") <= 0)
            {
              String error = app.getCaption("Error", "Amount of hours must be > 0");
              view.showDialog (new ViewDialog ((byte) 2, error, null));
              return;
            }
            if (vacation && d.doubleValue("AmountTimeDays") <= 0)
            {
              String error = app.getCaption("Error", "Amount of days must be > 0");
              view.showDialog (new ViewDialog ((byte) 2, error, null));
              return;
            }
            // With Vacation on one side, the other side must be External, because days and hours
            // cannot be moved into each other.
            if (vacation && !to.equals("External") && !from.equals("External"))
            {
              String error = app.getCaption("Error", "Time may not be booked between tome accounts in days and time accounts in hours");
              view.showDialog (new ViewDialog ((byte) 2, error, null));
              return;
            }
            if (d.dateValue("BookingDate") == null)
            {
              view.showDialog(new ViewDialog ((byte) 2, app.getCaption("Error", "Booking date may not be null"), null));
              return;
            }
            // No account touched may get a booking before the employee's entry date for that
            // account. TimeStorage is checked against the flexible time entry date.
            if (!checkBookingDate("Vacation","DateEntryHoliday", d, dEmployee, view)) return;
            if (!checkBookingDate("SpecialTime","DateEntrySpectialTime", d, dEmployee, view)) return;
            if (!checkBookingDate("Flexible Time","DateEntryFlexibleTime", d, dEmployee, view)) return;
            if (!checkBookingDate("Overtime","DateEntryOvertime", d, dEmployee, view)) return;
            if (!checkBookingDate("TimeStorage","DateEntryFlexibleTime", d, dEmployee, view)) return;

            double days = d.doubleValue("AmountTimeDays");
            int full_days = new Value(days).intValue();
            // fractional part of the booked days; below one day it is the whole amount
            double half_day = Value.round(full_days == 0 ? days : days % full_days, 4);

            String note = d.stringValue("Note");

            // For 2.5 days, full_days is 2 and 2.5 % 2 = 0.5, which passes. For 1.25 days,
            // half_day is 0.25, which is rejected. For 0.5 days, full_days is 0, so half_day is
            // 0.5.
            if ((from.equals("Vacation") || to.equals("Vacation")) &&
                half_day != 0 && half_day != 0.5)
            {
              String error = app.getCaption("Error",
                  "Only full or half days may be booked to or from vacation time account");
              view.showDialog (new ViewDialog ((byte) 2, error, null));
              return;
            }
            else
            {
              // This also rejects both sides being External, including both account fields left
              // empty.
              if (from.equals(to))
              {
                String error = app.getCaption("Error", "From-Account may not equal To-Account");
                view.showDialog (new ViewDialog ((byte) 2, error, null));
                return;
              }
              Employee employee = new Employee(dEmployee);
              Document dChange_from = null;
              // The source gets a negative change and the target a positive one of the same
              // amount, in days for Vacation and in hours otherwise. For example, moving 4 h from
              // Overtime to Flexible Time writes -4 and +4 with the same booking text.
              if (!from.equals("External"))
              {
                double value = -1 * d.doubleValue("AmountTime");
                if (from.equals("Vacation"))
                  value = -1 * d.doubleValue("AmountTimeDays");
                dChange_from = employee.createTimeAccountChange(d.dateValue("BookingDate"), value, from,
                    app.getCaption("Booking") + " " +
                    app.getCaption("Value.EmployeeTimeAccountChangeType",from) + " - " +
                    app.getCaption("Value.EmployeeTimeAccountChangeType",to) + " " +
                    d.dateValue("BookingDate").getDateString(),
                    note, false);
                employee.saveTimeAccountChange(dChange_from, true);
              }

              Document dChange_to = null;
              if (!to.equals("External"))
              {
                double value = d.doubleValue("AmountTime");
                if (to.equals("Vacation"))
                  value = d.doubleValue("AmountTimeDays");
                dChange_to = employee.createTimeAccountChange(d.dateValue("BookingDate"), value, to,
                    app.getCaption("Booking") + " " +
                    app.getCaption("Value.EmployeeTimeAccountChangeType",from) + " - " +
                    app.getCaption("Value.EmployeeTimeAccountChangeType",to) + " " +
                    d.dateValue("BookingDate").getDateString(),
                    note, false);
                employee.saveTimeAccountChange(dChange_to, true);
              }
              // When both sides are real accounts, each change gets a link to the other and is
              // saved again, so the pair can be reached from either side.
              if (dChange_from != null && dChange_to != null)
              {
                dChange_from.setValue("LinkedDocument", new DocumentLink(dChange_to));
                dChange_to.setValue("LinkedDocument", new DocumentLink(dChange_from));
                dChange_from.save(true);
                dChange_to.save(true);
              }
              app.close(view);
            }
          }
        }
      });
    }
    // Reached from the SetPassword dialog; the document's Employee field value is passed as the
    // first argument together with the entered password.
    if (e.getActionCommand ().equals ("NewPassword"))
    {
      List<PasswordQuality> problems = new ArrayList<PasswordQuality>();
      if (! ((Projectile)app.getComponentOfType(Projectile.class)).setPassword (doc.stringValue ("Employee"),
          view.getDialog ().getValue ().stringValue (), problems))
      {
        PasswordManager pwdManager = (PasswordManager)app.getComponentOfType(PasswordManager.class);
        view.showLog(PasswordUtils.createLog(problems, pwdManager.getConfig(), app), true, true);
      }
    }
    if (e.getActionCommand().equals("ShowBookings"))
    {
      // Lists every EmployeeTimeAccountChange linked to this employee, sorted by BookingDate, with
      // access control switched off for this query.
      Query query = new Query();
      query.setDocumentType("EmployeeTimeAccountChange");
      query.setAccessControl(false);
      query.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(new DocumentLink(doc))));
      query.sort("BookingDate", true);
      CollectionDocument result = app.performQuery(query);
      result.setValue("Name", app.getCaption("EmployeeTimeAccountChanges for") +
          " " + doc);
      app.showDocument(result);
      return;
    }
    if (e.getActionCommand().equals("GenerateReportData"))
    {
      // This branch requires state 1, whereas SetPassword only rejects state 0.
      if (doc.getState() != 1)
      {
        view.showDialog(new ViewDialog((byte) 1,
            app.getCaption ("System", "Please save the Document before performing Actions with it"),
            null));
        return;
      }
      String definitionName = "EmployeeXLS";
      List<Document> docs = new ArrayList<Document>();
      docs.add(doc);

      ReportManager manager = (ReportManager)app.getComponentOfType(ReportManager.class);
      // A standard report from the document type's template is the fallback. If loading
      // EmployeeXLS throws an access or datastore error, the error is logged and the fallback is
      // used.
      ReportDefinition definition = new StandardReport (app,
          app.getCaption("Document", doc.getDocumentType() ),
         app.getTemplate(doc.getType()));
      try
      {
        definition = manager.load(definitionName, false);
      }
      catch (AccessException ae)
      {
        app.log(ae);
      }
      catch (DatastoreException de)
      {
        app.log(de);
      }

      ReportResult result = ReportMaker.createReportResult(app,
        definition,
        docs, OutputFormat.XLS);
      app.show(result.getView());
    }
  }

  /**
   * Returns false and shows an error only when the booking names bookingName on either side, the
   * employee has a date in field, and BookingDate lies before that date. An empty entry date
   * returns true. Null accounts count as External, as in the caller, and BookingDate was already
   * checked for null before any call.
   */
  private boolean checkBookingDate(String bookingName, String field, Document change, Document employee, View view)
  {
    String from = change.stringValue("From-Account");
    String to = change.stringValue("To-Account");
    if (from == null ) from = "External";
    if (to == null ) to = "External";
    if (from.equals(bookingName) || to.equals(bookingName))
    {
      DateTime dateEntry = employee.dateTimeValue(field);
      if (dateEntry != null)
      {
        if (change.dateValue("BookingDate").compare(dateEntry) < 0)
        {
          Application app = change.getApplication();
          view.showDialog(new ViewDialog ((byte) 2, app.getCaption("Error", "can't insert booking before account booking date"), null));
          return false;
        }
      }
    }
    return true;
  }
}
