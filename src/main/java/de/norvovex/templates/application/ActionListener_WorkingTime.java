/*
 * Handles document events of a working-time entry. On creation it fills defaults: a reduced list
 * of presence types, the current user as employee, today's date and a duration taken from the
 * branch calendar. Before insert, rights are created through WorkingTime.createRights. After
 * insert, update and delete, the entry is passed to NotesExport when Projectile reports that
 * export is on, with the employee loaded through a link whose access control is off. Validity
 * checking adds three checks in order, each only while no validity exists yet: absence on a full
 * holiday, more than 24 hours per employee and day, and more time than planned.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.notes.NotesExport;
import de.norvovex.project.Employee;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_WorkingTime implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {

    Document document = (Document) e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {

      Application application = document.getApplication();
      // Entries are copied from the Presence collection of the collection manager; OverTime,
      // SpecialTime, Present and null entries are left out of the copy.
      Collection presences = application.getCollectionManager().getCollection("Presence");
      Collection presencesNew = new Collection(application);
      Projectile projectile = (Projectile) application.getData("Projectile");
      Document projectileConfig = projectile.getCustomization("Projectile");
      boolean allowVacation = true;

      if (projectileConfig != null && projectileConfig.hasValue("HourlyVacations")) {
        allowVacation = projectileConfig.booleanValue("HourlyVacations");
      }

      for (int i = 0; i < presences.size(); i++) {
        Value entry = presences.get(i);

        if (entry != null && !entry.isNull()) {
          if (entry.stringValue().equals("OverTime") || entry.stringValue().equals("SpecialTime") || entry.stringValue().equals("Present")) {
            //excluded from the selectable presences
          } else {
            presencesNew.add(entry, (byte) 1);
          }
        }
      }

      // The filtered list is registered as PresenceNew, and the document's Presence field is
      // pointed at it through its Collection property.
      application.getCollectionManager().setCollection("PresenceNew", presencesNew);
      document.setProperty("Presence", "Collection", new Value("PresenceNew"));

      // Employee
      Document user = projectile.getUser();

      // Users in the groups Projectmanager or Employee get the Employee field disabled; for any
      // user that exists, the field is set to that user.
      if (user != null) {
        if (user.getValue("Usergroup") != null && !user.getValue("Usergroup").isNull()) {
          if (user.stringValue("Usergroup").equals("Projectmanager") || user.stringValue("Usergroup").equals("Employee")) {
            document.setProperty("Employee", "Enabled", new Value(false));
          }
        }
        document.setValue("Employee", new DocumentLink(user));
      }

      DateTime today = application.now();
      document.setValue("Date", new Value(today, (byte) 4));

      //Duration
      Query query = new Query();
      Document config = projectile.getConfig();

      // Duration defaults to the working hours per day of the calendar for the configured branch
      // Filiale; without config, branch value or calendar it stays unset.
      if (config != null) {
        Value branch = config.getValue("Filiale");
        Calendar calendar = branch != null ? projectile.getCalendar(branch.stringValue()) : null;

        if (calendar != null) {
          double workingHoursDay = calendar.getWorkingHoursDay();

          document.setValue("Duration", new Value(workingHoursDay));
        }
      }
    } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      acceptChange(document);
    } else if (e.getActionCommand().equals("BeforeInsert")) {
      WorkingTime.createRights(document, false);
    } else if (e.getActionCommand().equals("AfterInsert")) {
      Application application = document.getApplication();
      Projectile projectile = (Projectile) application.getData("Projectile");
      if (projectile.useNotesExport()) {
        DocumentLink employeeLink = document.getValue("Employee").documentLinkValue();
        employeeLink.setAccessControl(false);
        Document employee = application.getDocument(employeeLink);
        // Export happens only when the employee has a NotesUser value; the new entry goes out with
        // code 1.
        if (employee.hasValue("NotesUser") && employee.stringValue("NotesUser") != null) {
          NotesExport.appendWorkingTimeEvents(1, employee.stringValue("NotesUser"), document, application);
        }
      }
    } else if (e.getActionCommand().equals("AfterUpdate")) {
      Application application = document.getApplication();
      Projectile projectile = (Projectile) application.getData("Projectile");
      if (projectile.useNotesExport()) {
        // The copy takes the values stored before this update; if that fails, the error is only
        // logged and the copy keeps the values of document.
        Document original = new DocumentImpl(document, true, false);
        try {
          original.cloneFrom(document.getDocumentBeforeUpdate(), true, false); //read properties before the update
        } catch (DatastoreException ex) {
          application.log(ex);
        }
        Value presenceThen = original.getValue("Presence");
        Value presenceNow = document.getValue("Presence");
        // Only a change of Presence leads to export: the previous values go out with code 2, then
        // the current values with code 1. Changes to other fields alone, such as Date or Duration,
        // export nothing.
        if (!presenceThen.compareTo((byte) 0, presenceNow)) {
          DocumentLink employeeLink = document.getValue("Employee").documentLinkValue();
          employeeLink.setAccessControl(false);
          Document employee = application.getDocument(employeeLink);
          if (employee.stringValue("NotesUser") != null) {
            NotesExport.appendWorkingTimeEvents(2, employee.stringValue("NotesUser"), original, application);
            NotesExport.appendWorkingTimeEvents(1, employee.stringValue("NotesUser"), document, application);
          }
        }
      }
    } else if (e.getActionCommand().equals("AfterDelete")) {
      Application application = document.getApplication();
      Projectile projectile = (Projectile) application.getData("Projectile");
      if (projectile.useNotesExport()) {
        DocumentLink employeeLink = document.getValue("Employee").documentLinkValue();
        employeeLink.setAccessControl(false);
        Document employee = application.getDocument(employeeLink);
        if (employee.stringValue("NotesUser") != null) {
          // The deleted entry goes out with code 2, the same code used for the old values on
          // update.
          NotesExport.appendWorkingTimeEvents(2, employee.stringValue("NotesUser"), document, application);
        }
      }
    } else if (e.getActionCommand().equals("BeforeDelete")) {
    }
  }

  /**
   * Returns false and stores the validity on the document when the validator, the document or one
   * of the checks below reports a problem; true otherwise. Without an Employee value only the
   * merge is done.
   */
  protected boolean valid(Document document) {

    Application application = document.getApplication();
    Projectile projectile = (Projectile) application.getData("Projectile");
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);
    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }

    // checke Summe > 24h
    double timeSum = 0;
    timeSum += document.getValue("Duration").doubleValue();

    Value date = document.getValue("Date");
    Value presence = document.getValue("Presence");
    Value employee = null;

    if (document.getValue("Employee") != null && !document.getValue("Employee").isNull()) {
      employee = document.getValue("Employee");
    }

    if (employee != null) {
      // Selects the stored WorkingTime entries of the same employee and date whose Presence passes
      // the expression with operator code 1 against this entry's presence; their durations are
      // added to this entry's own.
      Query query = new Query();
      query.setDocumentType("WorkingTime");
      query.addQueryExpression(new QueryExpression("Employee", (byte) 0, employee));
      query.addQueryExpression(new QueryExpression("Date", (byte) 0, date));
      query.addQueryExpression(new QueryExpression("Presence", (byte) 1, presence));
      CollectionDocument collection = application.performQuery(query);
      int workTimeEntries = collection.getDocumentCount();

      for (int workIndex = 0; workIndex < workTimeEntries; workIndex++) {
        Document workingTime = collection.getDocument(workIndex);
        if (workingTime != null) {
          timeSum += workingTime.getValue("Duration").doubleValue();
        }
      }

      Calendar calendar = null;
      Document employeeDoc = null;
      Value branch = null;

      // If the employee cannot be found or read, the exception is handed to the application and
      // employeeDoc stays null, so no branch or calendar is used and the date counts as a working
      // day.
      try {
        DocumentLink empLink = new DocumentLink(employee.documentLinkValue());
        empLink.setAccessControl(false);
        employeeDoc = application.getDocument(empLink);
      } catch (DataNotFoundException ex) {
        application.handleException(ex);
      } catch (AccessException ex) {
        application.handleException(ex);
      }

      if (employeeDoc != null) {
        branch = employeeDoc.getValue("Filiale");
      }

      if (branch != null) {
        calendar = projectile.getCalendar(branch.stringValue());
      }

      boolean isWorkDay = true;

      // Only a FULL_HOLIDAY result from the branch calendar marks the date as non-working; any
      // other result keeps isWorkDay true.
      if (calendar != null && (calendar.isWorkingDay(date.dateValue()) == Calendar.FULL_HOLIDAY)) {
        isWorkDay = false;
      }

      // Booking Sickness or Holyday on a non-working day is rejected on the Date field.
      if (isWorkDay == false && (
              presence.compareTo((byte) 0, new Value("Sickness"))
                      || presence.compareTo((byte) 0, new Value("Holyday"))) && validity == null) {
        validity = new DocumentValidity(application, (byte) 2, null);
        validity.invalidateField("Date", (byte) 2,
                "Day of this date is on a weekend or " +
                        "on a bank holiday, not necessary to book absent time");
      }

      // Example: 8 hours here plus stored entries of 9 and 8 hours give 25, so Duration is
      // invalidated.
      if (timeSum > 24 && validity == null) {
        validity = new DocumentValidity(application, (byte) 2, null);
        validity.invalidateField("Duration", (byte) 2,
                "Sum of duration in entries per head and day must not exceed 24 hours");
      }

      // planned working hours for this date
      Employee empUtil = new Employee(employeeDoc);
      double timePlanned = 0.0;

      // If the planned time cannot be read, the exception goes to the application and timePlanned
      // stays 0.0, so any positive duration exceeds it.
      try {
        timePlanned = empUtil.getEstimatedWorkingTime(date.dateValue());
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }

      double timeEntered = document.doubleValue("Duration");

      // Compares this entry's own Duration, not the daily sum, with the planned time, and only
      // when the Presence comparison with code 1 against Present holds. Example: 9 hours entered
      // against 8 planned fails on Duration.
      if (timeEntered > timePlanned && presence.compareTo((byte) 1, new Value("Present"))
              && validity == null) {
        validity = new DocumentValidity(application, (byte) 2, null);
        validity.invalidateField("Duration", (byte) 2, "Duration may not exceed planned time for the day");
      }
    }

    if (validity != null) {
      document.setValidity(validity);
      return (false);
    } else {
      return (true);
    }
  }

  protected boolean acceptChange(Document document) {
    DocumentValidity validity = null;

    if (validity != null) {
      document.setValidity(validity);
      return (false);
    } else {
      return (true);
    }
  }

}
