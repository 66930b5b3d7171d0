/*
 * Handles the action commands of an appointment chart and of the dialog for recording repeated
 * time entries. "NEW" opens an unsaved time entry for one date and employee. "Refresh" closes a
 * chart view and evaluates a fresh AppointmentChart from that view's data. "MultipleEntries"
 * builds and shows the dialog. "OK" validates the dialog and saves one time entry for each
 * matching weekday in the interval. The "NEW" and "MultipleEntries" branches store the calling
 * view in application data under "TeamCalendar_" plus the user's employee name, and "OK" removes
 * that entry and asks the application to run "Refresh" on the stored view.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AppointmentChart;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.GregorianCalendar;

/**
 * Keeps no per-dialog state of its own; dialog input lives in the dialog document and the view to
 * refresh lives in application data, keyed per user.
 */
public class ActionListener_AppointmentChartCalendar implements ExtendedActionListener {

  /** The application.
   */
  protected Application application;

  /** Constructor.
   */
  public ActionListener_AppointmentChartCalendar(Application application) {
    this.application = application;
  }

  /** Handling an ActionEvent.
   */
  public void actionPerformed(ActionEvent e) throws Exception {
    // "NEW", "Refresh" and "MultipleEntries" are matched by prefix, so commands with suffixes
    // still match, while "OK" and "Cancel" must match exactly; the first matching branch wins.
    if (e.getActionCommand().startsWith("NEW")) {

      View view = application.getCurrentView();

      // Command format: "NEW <date>&<employee>"
      String command = e.getActionCommand();
      // Drops the four characters "NEW " so that, for example, "NEW d&e" becomes "d&e", giving
      // date "d" and employee "e"; without an "&" the substring call below throws
      // StringIndexOutOfBoundsException.
      command = command.substring(4);

      String date = command.substring(0, command.indexOf("&"));
      // Everything after the first "&" is the employee, so any further "&" characters stay part of
      // that value.
      String employee = command.substring(command.indexOf("&") + 1);

      DocumentLink link = new DocumentLink(".", "Default", "Employee",
          new Value(employee));
      Document newEntry = application.createDocument("TimeEntry");
      newEntry.setValue("Date", new Value(date));
      // End equals begin, so the new entry starts out as a single-day entry.
      newEntry.setValue("DateEnd", new Value(date));
      // Clearing first leaves exactly one user, the employee from the command, whatever the
      // created document already held.
      newEntry.collectionValue("Users").clear();
      newEntry.collectionValue("Users").add(new Value(link));
      // The entry is only shown here; saving is left to the document view.
      application.showDocument(newEntry);

      Projectile projectile = (Projectile) application.getData("Projectile");
      Document user = projectile.getUser();
      String userName = "";
      if (user != null) {
        new Employee(user);
        userName =  user.stringValue("Employee");
      }
      // Remembers the chart view so the "OK" branch, run for the same user, can find and refresh
      // it; a later store for the same user replaces it.
      application.putData("TeamCalendar_" + userName, view);

    } else if (e.getActionCommand().startsWith("Refresh")) {

      // The chart view carries the document it was built from as its data; without data nothing
      // happens and the view stays open.
      View view = (View) e.getSource();
      Document chartIntroDocument = null;
      if (view.getData() != null) {
        chartIntroDocument = (Document)view.getData();

        String filename = application.getSystemProperty("ApplicationPath")
            .stringValue() + "/config/charts/AppointmentChart.xml";
        AppointmentChart chart = new AppointmentChart(application, filename);
        // The old view is closed before the chart is evaluated again from the same intro document.
        application.close(view);
        chart.evaluate(chartIntroDocument, ChartResult.create(chartIntroDocument));
      }

    } else if (e.getActionCommand().startsWith("MultipleEntries")) {

      View view = (View) e.getSource();
      Projectile projectile = (Projectile) application.getData("Projectile");

      Document dialogData = new DocumentImpl(application);
      // Default start is eight o'clock today, used only when there is no logged-in user; otherwise
      // the employee's own work begin replaces it.
      DateTime workBegin = new DateTime();
      workBegin.set(GregorianCalendar.HOUR_OF_DAY, 8);
      workBegin.set(GregorianCalendar.MINUTE, 0);
      workBegin.set(GregorianCalendar.SECOND, 0);
      workBegin.set(GregorianCalendar.MILLISECOND, 0);

      Document user = projectile.getUser();
      String userName = "";
      if (user != null) {
        Employee employee = new Employee(user);
        workBegin = employee.getWorkBegin();
        userName =  user.stringValue("Employee");
      }
      application.putData("TeamCalendar_" + userName, view);

      // Each field is added with a type code and then configured; a DuplicateValueException from
      // any call skips the rest of this setup.
      try {
        dialogData.addValue("Weekday", new Value((byte) 0), false);
        dialogData.setProperty("Weekday", "Collection", new Value("Weekdays"));
        dialogData.addValue("EntryBegin", new Value((byte) 6),
            false);
        // Begin and end both start at the work begin, so the user must move the end time.
        dialogData.setValue("EntryBegin", new Value(workBegin));
        dialogData.addValue("EntryEnd", new Value((byte) 6),
            false);
        dialogData.setValue("EntryEnd", new Value(workBegin));
        dialogData.addValue("Employees", new Value((byte) 7),
            false);
        dialogData.setProperty("Employees", "DefaultType",
            new Value("DOCUMENT_LINK"));
        // Employees is a select box filled by the "Employees" query that holds document links and
        // disallows picking the same employee twice.
        dialogData.setProperty("Employees", "Query", new Value("Employees"));
        dialogData.setProperty("Employees", "IsSelectBox", new Value("1"));
        dialogData.setProperty("Employees", "AllowDuplicates", new Value("0"));
        dialogData.addValue("Name", new Value((byte) 0), false);
        dialogData.setProperty("Name", "Size", new Value("100"));
        dialogData.setProperty("Name", "TextColumns", new Value("100"));
        dialogData.addValue("Category", new Value((byte) 0), false);
        dialogData.setProperty("Category", "Collection",
            new Value("TimeEntryCategory"));
        dialogData.setValue("Category", new Value("Intern"));
        dialogData.addValue("OnBankHolidays", new Value(
            (byte) 3), false);
        dialogData.addValue("IntervalBegin", new Value((byte) 4), false);
        // IntervalBegin defaults to the current moment, while IntervalEnd stays empty so the
        // required-field check forces the user to set it.
        dialogData.setValue("IntervalBegin", new Value(new DateTime()));
        dialogData.addValue("IntervalEnd", new Value((byte) 4), false);
      } catch (DuplicateValueException ex) {
        // ignore
      }

      View dialogView = application.getViewManager().createView();
      dialogView.setDocument(dialogData);
      // Installs the "RecordTimeEntries.rav" layout into the new dialog view, with this listener
      // passed along.
      RapidView rapidView = new RapidView(application, this,
          "RecordTimeEntries.rav");
      rapidView.install(dialogView);

      // Routes the dialog's "OK" and "Cancel" commands back into this method.
      dialogView.setActionListener(this);

      application.show(dialogView);

    } else if (e.getActionCommand().equals("OK")) {

      View view = (View) e.getSource();

      Document dialogData = view.getDocument();

      // Check data:

      boolean dataComplete = true;

      // The required-field checks form an else-if chain, so only the first missing field is
      // reported per click.
      if (dialogData.getValue("Weekday").isNull()) {
        String message = application.getCaption("Error",
            "Weekday of time entry must be set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }
      else if (dialogData.getValue("EntryBegin").isNull()) {
        String message = application.getCaption("Error",
            "Time of time entry begin must be set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }
      else if (dialogData.getValue("EntryEnd").isNull()) {
        String message = application.getCaption("Error",
            "Time of time entry end must be set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }
      else if (dialogData.collectionValue("Employees").size() < 1) {
        String message = application.getCaption("Error",
            "At least one employee must be selected");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }
      else if (dialogData.getValue("Name").isNull()) {
        String message = application.getCaption("Error",
            "Name of time entry must be set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }
      else if (dialogData.getValue("Category").isNull()) {
        String message = application.getCaption("Error",
            "Category of time entry must be set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }
      else if (dialogData.getValue("IntervalEnd").isNull()) {
        String message = application.getCaption("Error",
            "End of recording interval must be set");
        view.showDialog(new ViewDialog((byte) 2, message, null));
        dataComplete = false;
      }

      // IntervalBegin is optional, but when set it must not lie before midnight today; this check
      // runs apart from the chain above, so a second error dialog can appear.
      if (!dialogData.getValue("IntervalBegin").isNull()) {
        String message = application.getCaption("Error",
            "Begin of recording interval must not be set in the past");
        DateTime intervalBegin = dialogData.dateValue("IntervalBegin");
        DateTime todayMorning = new DateTime();
        todayMorning.set(GregorianCalendar.HOUR_OF_DAY, 0);
        todayMorning.set(GregorianCalendar.MINUTE, 0);
        todayMorning.set(GregorianCalendar.SECOND, 0);
        todayMorning.set(GregorianCalendar.MILLISECOND, 0);
        if (intervalBegin.compare(todayMorning) < 0) {
          view.showDialog(new ViewDialog((byte) 2, message, null));
          dataComplete = false;
        }
      }

      if (dataComplete) {
        boolean dataIsPlausible = true;
        // With no IntervalBegin, the interval starts at the current moment.
        DateTime intervalBegin = new DateTime();
        if (!dialogData.getValue("IntervalBegin").isNull()) {
          intervalBegin = dialogData.dateValue("IntervalBegin");
        }
        DateTime intervalEnd = dialogData.dateValue("IntervalEnd");
        // The three plausibility checks are not chained, so every failing one shows its own
        // message and all must pass.
        if (intervalEnd.compare(intervalBegin) < 0) {
          String message = application.getCaption("Error",
              "Wrong order of begin and end of interval");
          view.showDialog(new ViewDialog((byte) 2, message, null));
          dataIsPlausible = false;
        }
        // Begin plus one calendar year is the upper bound: an end exactly one year after begin
        // passes, one millisecond later fails.
        DateTime beginPlusYear = new DateTime(intervalBegin);
        beginPlusYear.add(java.util.Calendar.YEAR, 1);
        if (intervalEnd.compare(beginPlusYear) > 0) {
          String message = application.getCaption("Error",
              "Time span of interval must not exceed one year");
          view.showDialog(new ViewDialog((byte) 2, message, null));
          dataIsPlausible = false;
        }
        DateTime hourBegin = dialogData.dateTimeValue("EntryBegin");
        DateTime hourEnd = dialogData.dateTimeValue("EntryEnd");
        // This compares the full values of both time fields, while the entries below take only
        // their time-of-day parts.
        if (hourEnd.compare(hourBegin) < 0) {
          String message = application.getCaption("Error",
              "Wrong order of begin and end of time entry");
          view.showDialog(new ViewDialog((byte) 2, message, null));
          dataIsPlausible = false;
        }

        if (dataIsPlausible) {
          // Check ok, so create multiple time entries:

          Projectile projectile = (Projectile) application.getData(
              "Projectile");
          Document user = projectile.getUser();

          String userName = "";
          if (user != null) {
            new Employee(user);
            userName =  user.stringValue("Employee");
          }

          // Reads and removes the view stored by "MultipleEntries"; it is null if none was stored
          // for this user, and then no refresh is requested.
          View teamCalendarView = (View) application.getData("TeamCalendar_" +
              userName);
          application.removeData("TeamCalendar_" + userName);

          String weekdayString = dialogData.stringValue("Weekday");
          // An unrecognised weekday string falls back to Monday.
          int timeEntryWeekday = getWeekdayConstant(weekdayString);

          // Starting at midnight of the begin day includes that day even when begin lies later in
          // the day; the loop then runs day by day up to and including the day of intervalEnd.
          DateTime rangeDate = new DateTime(intervalBegin);
          rangeDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
          rangeDate.set(GregorianCalendar.MINUTE, 0);
          rangeDate.set(GregorianCalendar.SECOND, 0);
          rangeDate.set(GregorianCalendar.MILLISECOND, 0);

          Calendar calendar = null;
          if (user != null) {
            // The holiday calendar comes from the user's "Filiale" value; without a user the
            // calendar stays null and no day is skipped as a holiday.
            String branch = user.stringValue("Filiale");
            calendar = projectile.getCalendar(branch);
          }

          while (rangeDate.compare(intervalEnd) <= 0) {
            int rangeWeekday = rangeDate.get(java.util.Calendar.DAY_OF_WEEK);
            if (rangeWeekday == timeEntryWeekday) {
              boolean isHoliday = false;
              // When OnBankHolidays is set or there is no calendar, the calendar is not asked.
              // Otherwise a result of 2 from isWorkingDay skips the day.
              if (dialogData.booleanValue("OnBankHolidays")) {
                // don't check holiday
                isHoliday = false;
              }
              else {
                // Only a result of 2 marks the day as a holiday to skip.
                if (calendar != null && calendar.isWorkingDay(rangeDate) == 2) {
                  isHoliday = true;
                }
              }
              if (!isHoliday) {
                // Found day and no holiday => create time entry.

                Document timeEntryDoc = null;
                timeEntryDoc = application.createDocument("TimeEntry");

                timeEntryDoc.setValue("Name", dialogData.getValue("Name"));
                timeEntryDoc.setValue("Category", dialogData.getValue(
                    "Category"));
                // All selected employees go into one entry's Users, so each matching day yields
                // one entry, not one per employee.
                timeEntryDoc.setValue("Users", dialogData.getValue("Employees"));

                // Takes the day from rangeDate and the time of day from hourBegin: a Tuesday at
                // midnight with hourBegin at 08:30 gives that Tuesday at 08:30.
                DateTime timeEntryBeginDate = new DateTime(rangeDate);
                timeEntryBeginDate.set(java.util.Calendar.HOUR_OF_DAY, hourBegin.get(
                    java.util.Calendar.HOUR_OF_DAY));
                timeEntryBeginDate.set(java.util.Calendar.MINUTE,
                    hourBegin.get(java.util.Calendar.MINUTE));
                timeEntryBeginDate.set(java.util.Calendar.SECOND,
                    hourBegin.get(java.util.Calendar.SECOND));
                timeEntryBeginDate.set(java.util.Calendar.MILLISECOND,
                    hourBegin.get(java.util.Calendar.MILLISECOND));

                timeEntryDoc.setValue("Date", new Value(timeEntryBeginDate));

                // The end is built the same way from hourEnd on the same day, so an entry never
                // spans midnight.
                DateTime timeEntryEndDate = new DateTime(rangeDate);
                timeEntryEndDate.set(java.util.Calendar.HOUR_OF_DAY, hourEnd.get(
                    java.util.Calendar.HOUR_OF_DAY));
                timeEntryEndDate.set(java.util.Calendar.MINUTE,
                    hourEnd.get(java.util.Calendar.MINUTE));
                timeEntryEndDate.set(java.util.Calendar.SECOND,
                    hourEnd.get(java.util.Calendar.SECOND));
                timeEntryEndDate.set(java.util.Calendar.MILLISECOND,
                    hourEnd.get(java.util.Calendar.MILLISECOND));

                timeEntryDoc.setValue("DateEnd", new Value(timeEntryEndDate));

                try {
                  // A failed save is passed to the application's exception handling and the loop
                  // goes on with the next day, so entries already saved stay in the datastore.
                  timeEntryDoc.save(true);
                }
                catch (DatastoreException ex) {
                  application.handleException(ex);
                }
              }
            }

            // Moves to the next calendar day; the hours, minutes and seconds stay at midnight, so
            // the comparison with intervalEnd works day by day.
            rangeDate.add(java.util.Calendar.DAY_OF_YEAR, 1);
          }

          // Close Employee selection dialog:

          application.close(view);

          // Refresh calendar view:

          if (teamCalendarView != null) {
            // Asks the application to perform the "Refresh" action on the remembered calendar view
            // so the new entries show up.
            application.performViewAction(teamCalendarView, "actionEvent:Refresh");
          }
        }
      }
    } else if (e.getActionCommand().equals("Cancel")) {
      View view = (View) e.getSource();
      // Cancel closes the dialog without creating entries; the view stored for the user stays in
      // application data until a later "OK" or a new store replaces it.
      application.close(view);
    }
  }

  /**
   * Maps the dialog's weekday strings, "0-Monday" through "6-Sunday", to java.util.Calendar
   * DAY_OF_WEEK constants, matching each string exactly and returning MONDAY for any other value.
   */
  protected int getWeekdayConstant(String weekday) {

    int code = java.util.Calendar.MONDAY;
    if (weekday.equals("0-Monday")) {
      code = java.util.Calendar.MONDAY;
    }
    else if (weekday.equals("1-Tuesday")) {
      code = java.util.Calendar.TUESDAY;
    }
    else if (weekday.equals("2-Wednesday")) {
      code = java.util.Calendar.WEDNESDAY;
    }
    else if (weekday.equals("3-Thursday")) {
      code = java.util.Calendar.THURSDAY;
    }
    else if (weekday.equals("4-Friday")) {
      code = java.util.Calendar.FRIDAY;
    }
    else if (weekday.equals("5-Saturday")) {
      code = java.util.Calendar.SATURDAY;
    }
    else if (weekday.equals("6-Sunday")) {
      code = java.util.Calendar.SUNDAY;
    }

    return code;
  }
}
