package de.norvovex.timedAction;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Vector;

/**
 * Mit diesem Plugin bedient eine Zeitgesteuerte Aktion alle
 * aktiven Mitarbeiter.
 * Ist für einen Mitarbeiter an einem Arbeitstag (zwischen Eintritt und gestern)
 * keine Zeit erfaßt worden, so wird eine Mail an diejenigen hinterlegten
 * Empfänger geschickt, denen der Mitarbeiter in ihrer Unit unterstellt ist.
 */
public class Plugin_ReminderTimeEntry_UnitManager extends AbstractPlugin {


  /**
   * Konstruktor nimmt Referenz auf die Instanz von TimedActionPlugins auf, an die
   * dieses Plugin gebunden ist.
   */
  public Plugin_ReminderTimeEntry_UnitManager (TimedActionPlugins timedActions) {
    // Registered as RECIPIENTS_AS_DEFINED. Only the MailRecipient[] overload below does any work.
    super (timedActions, "Reminder TimeEntry UnitManager", RECIPIENTS_AS_DEFINED);
  }


  /**
   * Führt die Zeitgesteuerte Aktion aus. Sammelt jeweils eine Mail an die
   * UnitManager des Mitarbeiters unter den definierten Empfängern.
   *
   * @param application Die Instanz der Applikation, für die das Plugin das Scheduling durchführt
   * @param action Die geplante Aktion, für die das Plugin die Aktion ausführt
   * @param source Das Objekt-Dokument, über das der Iterator gestoßen wird.
   * @param recipients Liste von {@link MailRecipient} mit Empfängern, die als solche definiert
   *                   worden sind.
   * @param mails Mails, die nach Beendigung der Aktion verschickt werden.
   */
  public void performAction (Application application, PlannedAction action, Document source,
                             MailRecipient[] recipients, CollectedMails mails) {

    Projectile projectile = (Projectile)application.getComponentOfType (Projectile.class);

    DateTime startDate = new Value(new DateTime()).dateValue();
    // The default start is today adjusted by set(5, 1). It applies only when the additional
    // information supplies neither Text01 nor DateTime01.
    startDate.set (java.util.Calendar.DATE, 1);
    DateTime endDate = new Value(new DateTime()).dateValue(); // heute
    endDate.add (java.util.Calendar.DAY_OF_YEAR, -1); // gestern

    DocumentLink addInfoLink = action.getAdditionalInformation();
    // Without an additional information link nothing is checked or sent. A link that fails to load
    // still runs with the default window.
    if (addInfoLink == null) return;
    addInfoLink.setAccessControl (false);
    Document addInfo = null;
    try {
      addInfo = application.getDocument (addInfoLink);
    } catch (Exception ex) {
    }
    if (addInfo != null) {
      // Text01 takes precedence over DateTime01 and DateTime02. Each date field replaces its bound
      // only when it is set.
      String period = addInfo.stringValue ("Text01");
      if (period == null) {
        if (addInfo.dateTimeValue ("DateTime01") != null) {
          startDate = addInfo.dateTimeValue ("DateTime01");
        }
        if (addInfo.dateTimeValue ("DateTime02") != null) {
          endDate = addInfo.dateTimeValue ("DateTime02");
        }
      }
      else {
        TimePeriod timePeriod = DateUtils.createPeriod (period);
        startDate = timePeriod.getStart();
        endDate = timePeriod.getEnd();
      }
    }

    if (source.dateTimeValue ("DateHired") != null) {
      // Wurde ggf. nach geplantem Start des Iterators eingestellt -> Start später
      if (startDate.compare (source.dateTimeValue ("DateHired")) < 0) {
        startDate = source.dateTimeValue ("DateHired");
      }
    }

    Query jobQuery = new Query();
    jobQuery.setAccessControl (false);
    jobQuery.setDocumentType ("Job");
    jobQuery.addQueryExpression (new QueryExpression ("Employee", (byte) 0, new Value (new DocumentLink (source))));
    CollectionDocument allJobs = application.performQuery (jobQuery);
    // This stays null when the employee has no jobs. Every working day without WorkingTime then
    // counts as empty.
    QueryExpression timeTrackingsExpression = null;
    if (allJobs.getDocumentCount() == 1) {
      timeTrackingsExpression = new QueryExpression ("Job", (byte) 0, allJobs.getDocument (0).getValue ("Job"));
    }
    else
    if (allJobs.getDocumentCount() > 1) {
      QueryExpression[] subArray = new QueryExpression[allJobs.getDocumentCount()];
      for (int i = 0; i < allJobs.getDocumentCount(); i++) {
        subArray[i] = new QueryExpression ("Job", (byte) 0, allJobs.getDocument (i).getValue ("Job"));
      }
      // Several jobs are combined into one expression, so each day needs only one TimeTracking
      // query.
      timeTrackingsExpression = new QueryExpression (false, subArray);
    }

    // Without a calendar for the Filiale, no day is counted and no mail is sent.
    Calendar calendar = projectile.getCalendar (source.stringValue ("Filiale"));

    Vector emptyDays = new Vector();

    // The loop uses a separate DateTime so that advancing it leaves startDate, possibly the
    // DateHired value, untouched.
    DateTime actualDay = new DateTime(startDate);

    while (actualDay.compare (endDate) <= 0) {
      if (calendar != null) {
        // Days for which the calendar returns 2 are skipped.
        if (calendar.isWorkingDay (actualDay) != 2) {
          // Arbeitstag

          // Gibt es zu diesem Tag Working Time?
          Query workingTimes = new Query();
          workingTimes.setAccessControl (false);
          workingTimes.setDocumentType ("WorkingTime");
          workingTimes.addQueryExpression (new QueryExpression ("Employee", (byte) 0, new Value (new DocumentLink (source))));
          workingTimes.addQueryExpression (new QueryExpression ("Date", (byte) 0, new Value (actualDay)));
          // A WorkingTime record for the day counts as tracked. TimeTracking is checked only when
          // none exists.
          if (application.performQuery (workingTimes).getDocumentCount() == 0) {
            // nein
            // Gibt es zu diesem Tag Time Tracking?
            if (timeTrackingsExpression != null) {
              Query timeTrackings = new Query();
              timeTrackings.setAccessControl (false);
              timeTrackings.setDocumentType ("TimeTracking");
              timeTrackings.addQueryExpression (timeTrackingsExpression);
              timeTrackings.addQueryExpression (new QueryExpression ("Date", (byte) 0, new Value (actualDay)));
              // Only TimeTracking records whose Time passes this comparison with 0 count as
              // tracked.
              timeTrackings.addQueryExpression (new QueryExpression ("Time", (byte) 4, new Value ((double)0)));
              if (application.performQuery (timeTrackings).getDocumentCount() != 0) {
                // ja, Time Tracking vorhanden
              } else {
                // nein
                emptyDays.addElement (new DateTime (actualDay));
              }
            } else {
              // A new DateTime is stored because actualDay is advanced in place.
              emptyDays.addElement (new DateTime (actualDay));
            }
          }
        }

      }
      actualDay.add (java.util.Calendar.DAY_OF_YEAR, 1);
    }

    // Unlike Plugin_ReminderTimeEntry2, the employee receives no mail here. Each qualifying
    // manager gets one mail per subordinate with empty days.
    if (emptyDays.size() != 0) {

      // Informationen für die Mail zusammenstellen
      String message = source.getDisplayName() + " " + application.getCaption ("TimedActions", "has tracked no time on the following days:") + "<br><br>";
      for (int i = 0; i < emptyDays.size(); i++) {
        message = message + ((DateTime)emptyDays.elementAt(i)).getDateString() + "<br>";
      }

      // Tatsächliche Mail an die Mitteilungsberechtigten - nur an UnitManager des Mitarbeiters
      for (int i = 0; i < recipients.length; i++) {
        MailRecipient recipient = recipients[i];
        // Recipients without a user never receive this mail.
        User user = recipient.getUser();
        if (user != null) {
          Document employeeForUser = ((EmployeeDocument)projectile.getEmployeeForUser (user)).getDocument();
          if (employeeForUser != null) {
            // A recipient is mailed only when the source employee is among the unit subordinates
            // of the employee linked to the recipient's user.
            ValueList subordinates = Employee.getUnitSubordinates (employeeForUser, application);
            if (subordinates.contains (new Value (source.createDocumentLink()))) {
              mails.add (recipient, application.getCaption ("TimedActions", "Reminder TimeEntry UnitManager"),
                         source.getDisplayName(), message);
            }
          }
        }
      }
    }
  }


  /**
   * Diese Methode wird nicht verwendet.
   * Dieses Plugin unterstützt nur Aktionen mit Empfänger "wie angegeben"
   * (recipients as defined).
   */
  public void performAction (Application application, PlannedAction action, Document source,
                             User recipient, CollectedMails mails) {
    // Not implemented
  }


  /**
   * Liefert eine Auflistung aller aktiven Mitarbeiter-Dokumente.
   */
  @Override
  public Collection getSources (Application application, PlannedAction action) {
    Query q = new Query();
    q.setAccessControl (false);
    q.setDocumentType ("Employee");
    // Only employees with Active set to true are returned as sources.
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.addQueryExpression (new QueryExpression ("Active", (byte) 0, new Value (true)));
    return application.performQuery (q).toList();
  }

}
