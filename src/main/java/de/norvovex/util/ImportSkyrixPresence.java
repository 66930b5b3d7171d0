/*
 * Reads a semicolon-separated appointment export from ./data/import/skyrix/appointments.txt and
 * books the appointments as WorkingTime documents for the employees listed on them. perform first
 * fills the presence and employee translation tables from a Config document. For each line it then
 * parses start, end, presence and the comma-separated employee names, resolves each name to an
 * Employee document and calls insertHolidays. perform sets the fields workTime and calendar for
 * each employee just before that call, and insertHolidays and isWorkDay read them, so this order
 * must be kept. insertHolidays walks the appointment day by day and saves one document per day,
 * skipping the days that isWorkDay rejects when a calendar is set.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Importiert die aus Skyrix exportierte Terminliste als Arbeitszeiten
 * der Mitarbeiter.
 */
public class ImportSkyrixPresence extends GeneralAction {

      /**
       * Calendar of the current employee's branch, set by perform before each insertHolidays call;
       * when it is null, insertHolidays books every day and caps holiday hours at 8.
       */
      private Calendar calendar = null;
      /**
       * Maps export presence names to stored ones, filled from OccupationTranslationTable; a
       * presence without an entry is used as it stands.
       */
      private Hashtable presenceTranslation = null;
      /**
       * Maps export employee names to Employee keys, filled from EmployeeTranslationTable; a name
       * without an entry is used directly as the key.
       */
      private Hashtable employeeTranslation = null;
      /**
       * Part-time factor applied to holiday and sickness hours. WorkTime 80 gives 0.8, and 1.0
       * books full hours.
       */
      private double workTime = 1.0;

      public void perform(Object source) {
            Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
            getTranslations();
            String record = null;
            String fileName = "./data/import/skyrix/appointments.txt";
            File readfile = new File(fileName);
            try {
                  FileReader fr = new FileReader(readfile);
                  BufferedReader reader = new BufferedReader(fr);
                  while ((record = reader.readLine()) != null) {
                        // The char splitter keeps empty columns so column positions stay fixed.
                        // A line without ';' (a blank line) holds no appointment and is skipped.
                        // Any other line needs at least seven columns, or an unchecked index
                        // exception ends the run.
                        if (record.indexOf(';') < 0) continue;
                        // Columns used: 1 start, 2 end, 4 presence, 6 employee names; the other
                        // columns are ignored.
                        Vector fields = getFields(record, ';');
                        DateTime start = getDateTime((String) fields.elementAt(1));
                        DateTime end = getDateTime((String) fields.elementAt(2));
                        String presence = (String) fields.elementAt(4);
                        // A space after a comma stays part of the name, so "a, b" looks up " b",
                        // which will not match a key without that space.
                        Vector employees = getFields((String) fields.elementAt(6), ",");
                        for (int i = 0; i < employees.size(); i++) {
                              String employeeName = (String) employees.elementAt(i);
                              String translatedEmployee = (String) employeeTranslation.get(employeeName);
                              DocumentLink employeeLink = new DocumentLink();
                              employeeLink.setServer(".");
                              employeeLink.setDatastore("Default");
                              employeeLink.setDocumentType("Employee");
                              if (translatedEmployee != null) {
                                    // The translated name, or else the raw export name, becomes
                                    // key 0 of the link and its caption.
                                    employeeLink.setKey(0, translatedEmployee, false);
                                    employeeLink.setCaption(translatedEmployee);
                              } else {
                                    employeeLink.setKey(0, employeeName, false);
                                    employeeLink.setCaption(employeeName);
                              }
                              Document employee = null;
                              try {
                                    // A datastore or access failure is reported and leaves
                                    // employee null, so this employee gets no booking for this
                                    // appointment.
                                    employee = application.getDocument(employeeLink);
                              } catch (DatastoreException ex) {
                                    application.handleException(ex);
                              } catch (AccessException ex) {
                                    application.handleException(ex);
                              }
                              if (employee != null) {
                                    Value branch = employee.getValue("Filiale");
                                    // Each employee is booked with his own factor and calendar: full
                                    // hours without WorkTime, the default calendar without Filiale.
                                    workTime = 1.0;

                                    if (employee.getValue("WorkTime") != null && !employee.getValue("WorkTime").isNull()) {
                                          // WorkTime is held as a percentage; 50 gives a factor of
                                          // 0.5.
                                          workTime = employee.doubleValue("WorkTime") / 100.0;
                                    }
                                    calendar = projectile.getCalendar(branch != null && !branch.isNull() ? branch.stringValue() : null);
                                    insertHolidays(start, end, employeeLink, presence);
                              }
                        }
                  }
                  // Shown only after the whole file was read; a missing file or read error only
                  // prints to standard output, and an unchecked parse error ends perform before
                  // this line.
                  application.showMessage("Arbeitszeiten erfolgreich importiert");
            } catch (FileNotFoundException e) {
                  System.out.println("Request to open non-existant or inaccessible file " + fileName);
            } catch (IOException e) {
                  System.out.println(e);
            }
      }

      /**
       * Cuts the span from begin to end into day slices and saves one WorkingTime per slice: a
       * slice runs from begin to the next midnight, or to end on the last day. Returns at once
       * when daysTill reports end before begin.
       */
      private void insertHolidays(DateTime begin, DateTime end, DocumentLink employeeLink, String presence) {
            if (begin.daysTill(end) < 0)
                  return;
            boolean doInsert = true;
            double workingHoursDay = 0;
            String translatedPresence = (String) presenceTranslation.get(presence);
            if (translatedPresence != null) presence = translatedPresence;
            // end must be strictly after begin, so an appointment with equal start and end books
            // nothing.
            while ((end.getTime().getTime()) > (begin.getTime().getTime())) {
                  // Without a calendar doInsert stays true, so every day is booked with no day-off
                  // or duplicate check.
                  if (calendar != null)
                        doInsert = isWorkDay(begin, presence, employeeLink);
                  if (doInsert) {
                        // day keeps this pass's begin object; the branches below assign new
                        // objects to begin, so the identity test after the try shows whether the
                        // slice advanced.
                        DateTime day = begin;
                        try {
                              Document workingTime = application.createDocument("WorkingTime");
                              workingTime.setValue("Employee", new Value(employeeLink));
                              workingTime.setValue("Presence", new Value(presence));
                              workingTime.setValue("Date", new Value(begin));
                              // Holiday and sickness slices are capped at the daily working hours
                              // and scaled by workTime; other presences store the raw slice
                              // length.
                              if (presence.equalsIgnoreCase("HolyDay") || presence.equalsIgnoreCase("Sickness")) {
                                    double diff = 0;
                                    if (begin.daysTill(end) == 0) {
                                          long beginTime = begin.getTime().getTime();
                                          long endTime = end.getTime().getTime();
                                          // Milliseconds divided by 3,600,000 give hours; 09:00 to
                                          // 12:30 gives 3.5.
                                          diff = (endTime - beginTime) / 3600000.;

                                          begin = end;
                                    } else if (begin.daysTill(end) > 0) {
                                          // A slice that runs past this day ends at the next
                                          // midnight, which also becomes the next slice's begin; a
                                          // begin of 14:00 gives 10 hours.
                                          DateTime newDate = getMidnightDate(begin);
                                          long beginTime = begin.getTime().getTime();
                                          long endTime = newDate.getTime().getTime();
                                          diff = (endTime - beginTime) / 3600000.;
                                          begin = newDate;
                                    }
                                    workingHoursDay = 8;
                                    if (calendar != null) {
                                          workingHoursDay = calendar.getWorkingHoursDay();
                                    }
                                    // Example: a sickness slice from 08:00 to 17:30 gives diff
                                    // 9.5; with 8 working hours it is cut to 8, and with workTime
                                    // 0.8 Duration becomes 6.4.
                                    if (diff < workingHoursDay)
                                          workingHoursDay = diff;
                                    workingHoursDay = Value.round(workingHoursDay, 2);
                                    workingTime.setValue("Duration", new Value(workingHoursDay * workTime));
                                    workingTime.save(true);
                              } else {
                                    // Same slicing as above, uncapped, so a meeting starting at
                                    // 14:00 and running past midnight books 10 hours on its first
                                    // day and 24 on each whole day in between.
                                    if (begin.daysTill(end) == 0) {
                                          long beginTime = begin.getTime().getTime();
                                          long endTime = end.getTime().getTime();
                                          workingHoursDay = (endTime - beginTime) / 3600000.;
                                          begin = end;
                                    } else if (begin.daysTill(end) > 0) {
                                          DateTime newDate = getMidnightDate(begin);
                                          long beginTime = begin.getTime().getTime();
                                          long endTime = newDate.getTime().getTime();
                                          workingHoursDay = (endTime - beginTime) / 3600000.;
                                          begin = newDate;
                                    }

                                    workingHoursDay = Value.round(workingHoursDay, 2);
                                    workingTime.setValue("Duration", new Value(workingHoursDay));
                                    workingTime.save(true);
                              }
                        } catch (DataNotFoundException ex) {
                              application.handleException(ex);
                        } catch (DatastoreException ex) {
                              application.handleException(ex);
                        } catch (ApplicationException ex) {
                              application.handleException(ex);
                        } catch (Exception ex) {
                              application.handleException(ex);
                        }
                        // A day that failed before begin moved on is left, and the next one booked.
                        if (begin == day) begin = getMidnightDate(begin);
                  } else {
                        // A day off or a day already booked is skipped, and the next day of the
                        // appointment is checked.
                        begin = getMidnightDate(begin);
                  }
            }
      }

      /**
       * Returns false when calendar.isWorkingDay gives 2 for the date, or when a WorkingTime with
       * the same presence, employee and date already exists. The calendar test runs first, so no
       * query is made for those days.
       */
      private boolean isWorkDay(DateTime date, String presence, DocumentLink employee) {
            boolean isWorkDay = true;

            if (calendar.isWorkingDay(date) == 2) {
                  isWorkDay = false;
            }
            if (!isWorkDay) return isWorkDay;
            Query query = new Query();
            query.setDocumentType("WorkingTime");
            // Each expression uses operator code 0; the date passed is begin as it stands, time of
            // day included.
            query.addQueryExpression(new QueryExpression("Presence", (byte) 0, new Value(presence)));
            query.addQueryExpression(new QueryExpression("Employee", (byte) 0, new Value(employee)));
            query.addQueryExpression(new QueryExpression("Date", (byte) 0, new Value(date)));
            CollectionDocument result = application.performQuery(query);
            if (result.getDocumentCount() > 0)
                  isWorkDay = false;
            return isWorkDay;
      }

      /**
       * Generiert ein Vector mit den Elementen von record.
       */
      private Vector getFields(String record, String delimiter) {
            // StringTokenizer treats every character of delimiter as a separator and drops empty
            // tokens, so "a,,b" gives [a, b] and an empty string gives an empty Vector.
            Vector fields = new Vector();
            StringTokenizer st = new StringTokenizer(record, delimiter);

            while (st.hasMoreTokens()) {
                  String field = st.nextToken();
                  fields.addElement(field);
            }
            return fields;
      }

      /**
       * Splits at every delimiter and keeps empty fields: "a;;b" gives [a, "", b], and a trailing
       * ';' adds a final empty field. The record needs at least one delimiter, since with none
       * indexOf returns -1 and substring throws.
       */
      private Vector getFields(String record, char delimiter) {
            Vector fields = new Vector();
            int lastIndex = record.lastIndexOf(delimiter);
            int fromIndex = -1;
            int endIndex;
            String field;
            do {
                  endIndex = record.indexOf(delimiter, fromIndex + 1);
                  field = record.substring(fromIndex + 1, endIndex);
                  fields.addElement(field);
                  fromIndex = endIndex;
            } while (endIndex != lastIndex);

            field = record.substring(fromIndex + 1);
            fields.addElement(field);
            return fields;
      }

      /**
       * Reads fixed positions: year from characters 0-3, month 5-6, day 8-9, hour 11-12 and
       * minutes from 14 to the end, so any character may separate them. A non-numeric part throws
       * NumberFormatException.
       */
      private DateTime getDateTime(String dateString) {
            int year = Integer.valueOf(dateString.substring(0, 4)).intValue();
            int month = Integer.valueOf(dateString.substring(5, 7)).intValue();
            int date = Integer.valueOf(dateString.substring(8, 10)).intValue();
            int hour = Integer.valueOf(dateString.substring(11, 13)).intValue();
            int min = Integer.valueOf(dateString.substring(14)).intValue();
            // GregorianCalendar counts months from 0, hence month - 1; the time is taken in the
            // default time zone.
            GregorianCalendar gc = new GregorianCalendar(year, month - 1, date, hour, min);
            Date time = gc.getTime();
            DateTime dateTime = new DateTime(time);
            return dateTime;
      }

      /**
       * Rebuilds a DateTime from begin's date string and moves it one day ahead, giving the next
       * slice's start. On any exception the message is printed and null is returned.
       */
      private DateTime getMidnightDate(DateTime begin) {
            String dateString = begin.getDateString();
            DateTime dateTime = null;
            try {
                  dateTime = new DateTime(dateString, false);
                  dateTime.add(java.util.Calendar.DAY_OF_YEAR, 1);
            } catch (Exception e) {
                  System.out.println("Exception in getMidnightDate()" + e);
            }
            return dateTime;
      }

      /**
       * Rebuilds both tables on every run. If the Config document cannot be loaded, both tables
       * stay empty and all names and presences pass through untranslated.
       */
      private void getTranslations() {
            presenceTranslation = new Hashtable();
            employeeTranslation = new Hashtable();
            Document translationDocument = null;
            try {
                  DocumentLink translationDocumentLink = new DocumentLink("//.:Config/SkyrixImport/Default");
                  if (translationDocumentLink != null) {
                        translationDocument = application.getDocument(translationDocumentLink);
                  }
            } catch (Exception e) {
                  System.out.println("Exception in getTransalation()" + e);
            }
            if (translationDocument != null) {
                  String expression;
                  String key;
                  String value;
                  int index;
                  ValueList occupationTranslations = translationDocument.collectionValue("OccupationTranslationTable");
                  for (int i = 0; i < occupationTranslations.size(); i++) {
                        expression = ((Value) occupationTranslations.get(i)).stringValue();
                        // Each entry has the form key=value and is split at the first '='; an
                        // entry without '=' makes substring throw, and a later duplicate key
                        // replaces the earlier one.
                        index = expression.indexOf('=');
                        key = expression.substring(0, index);
                        value = expression.substring(index + 1);
                        presenceTranslation.put(key, value);
                  }
                  ValueList employeeTranslations = translationDocument.collectionValue("EmployeeTranslationTable");
                  for (int i = 0; i < employeeTranslations.size(); i++) {
                        expression = ((Value) employeeTranslations.get(i)).stringValue();
                        // Same key=value format as the presence table above.
                        index = expression.indexOf('=');
                        key = expression.substring(0, index);
                        value = expression.substring(index + 1);
                        employeeTranslation.put(key, value);
                  }
            }
      }
}
