package de.norvovex.timedAction;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.timedaction.TimedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Mit diesem Plugin bedient eine Zeitgesteuerte Aktion alle
 * aktiven Mitarbeiter.
 * Ist für einen Mitarbeiter an einem Arbeitstag (zwischen Eintritt und gestern)
 * keine Zeit erfaßt worden, so wird eine Mail an den Mitarbeiter sowie
 * an die hinterlegten Empfänger geschickt.
 */
public class Plugin_ReminderTimeEntry2 extends AbstractPlugin {


  /**
   * Konstruktor nimmt Referenz auf die Instanz von TimedActionPlugins auf, an die
   * dieses Plugin gebunden ist.
   */
  public Plugin_ReminderTimeEntry2(TimedActionPlugins timedActions) {
    // Registered as RECIPIENTS_AS_DEFINED. Only the MailRecipient[] overload below does any work;
    // the User overload is empty.
    super(timedActions, "Reminder TimeEntry Employee", RECIPIENTS_AS_DEFINED);
  }


  /**
   * Führt die Zeitgesteuerte Aktion aus. Sammelt jeweils eine Mail an die
   * definierten Empfänger und an den Mitarbeiter.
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
    DirectoryService directoryService = (DirectoryService)application.getComponentOfType(DirectoryService.class);

    // By default the window starts at the action's first occurrence. The additional information
    // and DateHired below can move it.
    DateTime startDate = new DateTime(((TimedAction)action).getFirstOccurrence());
    DateTime endDate = new Value(new DateTime()).dateValue(); // heute
    // The loop runs while actualDay is at most endDate, so the end day is included in the check.
    endDate.add(java.util.Calendar.DAY_OF_YEAR, -1); // gestern

    DocumentLink addInfoLink = action.getAdditionalInformation();
    Document addInfo = null;
    if (addInfoLink != null) {
      addInfoLink.setAccessControl(false);
      try {
        // If the link cannot be resolved, addInfo stays null and the default window remains in
        // force.
        addInfo = application.getDocument(addInfoLink);
      }
      catch (Exception ex) {
        // addInfoLink does not reference an actual document -> ignore it
      }
    }
    if (addInfo != null) {
        // Text01 takes precedence: a period string replaces both bounds. DateTime01 and DateTime02
        // are read only when Text01 is null, and each one only when it is set.
        String period = addInfo.stringValue("Text01");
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

    if (source.dateTimeValue("DateHired") != null) {
      // Wurde ggf. nach geplantem Start des Iterators eingestellt -> Start später
      if (startDate.compare (source.dateTimeValue("DateHired")) < 0) {
        startDate = source.dateTimeValue("DateHired");
      }
    }

    Query jobQuery = new Query();
    jobQuery.setAccessControl(false);
    jobQuery.setDocumentType("Job");
    jobQuery.addQueryExpression(new QueryExpression ("Employee", (byte) 0, new Value(new DocumentLink(source))));
    CollectionDocument allJobs = application.performQuery(jobQuery);
    // This stays null when the employee has no jobs. No TimeTracking query can then be built, so
    // every working day without WorkingTime is reported.
    QueryExpression timeTrackingsExpression = null;
    if (allJobs.getDocumentCount() == 1) {
      timeTrackingsExpression = new QueryExpression("Job", (byte) 0, allJobs.getDocument(0).getValue("Job"));
    }
    else if (allJobs.getDocumentCount() > 1) {
      QueryExpression[] subArray = new QueryExpression[allJobs.getDocumentCount()];
      for (int i = 0; i < allJobs.getDocumentCount(); i++) {
        subArray[i] = new QueryExpression("Job", (byte) 0, allJobs.getDocument(i).getValue("Job"));
      }
      // With several jobs, one expression per job is combined into a single expression, so each
      // day needs only one TimeTracking query.
      timeTrackingsExpression = new QueryExpression(false, subArray);
    }

    // Without a calendar for the employee's Filiale, no day is counted and no mail is sent.
    Calendar calendar = projectile.getCalendar(source.stringValue("Filiale"));

    List<DateTime> emptyDays = new ArrayList<>();

    // The loop works on a separate DateTime so that advancing the day does not alter startDate,
    // which may be the employee's own DateHired value.
    DateTime actualDay = new DateTime(startDate);

    // The loop does not run when startDate lies after endDate, and then nothing is sent.
    while (actualDay.compare(endDate) <= 0) {
      if (calendar != null) {
        // Days for which the calendar returns 2 are skipped.
        if (calendar.isWorkingDay(actualDay) != 2) {
          // Arbeitstag

          // Gibt es zu diesem Tag Working Time?
          Query workingTimes = new Query();
          workingTimes.setAccessControl(false);
          workingTimes.setDocumentType("WorkingTime");
          workingTimes.addQueryExpression(new QueryExpression ("Employee", (byte) 0, new Value(new DocumentLink(source))));
          workingTimes.addQueryExpression(new QueryExpression ("Date", (byte) 0, new Value(actualDay)));
          // Any WorkingTime record for the day counts as tracked. TimeTracking is queried only
          // when no such record exists.
          if (application.performQuery(workingTimes).getDocumentCount() == 0) {
            // nein
            // Gibt es zu diesem Tag Time Tracking?
            if (timeTrackingsExpression != null) {
              Query timeTrackings = new Query();
              timeTrackings.setAccessControl(false);
              timeTrackings.setDocumentType("TimeTracking");
              timeTrackings.addQueryExpression(timeTrackingsExpression);
              timeTrackings.addQueryExpression(new QueryExpression ("Date", (byte) 0, new Value(actualDay)));
              // Only TimeTracking records whose Time passes this comparison with 0 count as
              // tracked time.
              timeTrackings.addQueryExpression(new QueryExpression ("Time", (byte) 4, new Value((double)0)));
              if (application.performQuery(timeTrackings).getDocumentCount() != 0) {
                // ja, Time Tracking vorhanden
              } else {
                // nein
                emptyDays.add(new DateTime(actualDay));
              }
            } else {
              // A new DateTime is stored because actualDay is advanced in place. Without jobs the
              // day always counts as empty.
              emptyDays.add(new DateTime(actualDay));
            }
          }
        }

      }
      actualDay.add (java.util.Calendar.DAY_OF_YEAR, 1);
    }

    // Mails go out only if at least one day is empty: one per defined recipient, plus one to the
    // employee.
    if (emptyDays.size() != 0) {

      // Informationen für die Mail zusammenstellen
      String message = source.getDisplayName() + " " + application.getCaption ("TimedActions", "has tracked no time on the following days:") + "<br><br>";
      for (int i = 0; i < emptyDays.size(); i++) {
        // The body is HTML: the name and caption, a blank line, then one "date<br>" per empty day.
        message = message + emptyDays.get(i).getDateString() + "<br>";
      }

      // Tatsächliche Mail an die Mitteilungsberechtigten
      boolean internalMail = true;
      for (int i = 0; i < recipients.length; i++) {
        MailRecipient recipient = recipients[i];
        mails.add (recipient, application.getCaption ("TimedActions", "Reminder TimeEntry"),
          source.getDisplayName(), message);
        // Only the first recipient decides whether the employee is addressed internally or
        // externally. With no recipients the flag stays true.
        if (i == 0) internalMail = recipient.isInternal();
      }

      // Tatsächliche Mail an den Mitarbeiter
      DocumentLink employeeLink = source.createDocumentLink();
      employeeLink.setAccessControl (false);

      MailRecipient recipient = null;
      // The employee always receives the mail, even when no recipients are defined.
      if (internalMail) {
        recipient = new EmployeeInternalMailRecipient (source.getClientId(), directoryService, application.getAccessManager(), employeeLink);
      }
      else {
        recipient = new EmployeeExternalMailRecipient (directoryService,
          application.getClientId(), employeeLink);
      }

      mails.add( recipient, application.getCaption( "TimedActions", "Reminder TimeEntry" ),
          source.getDisplayName(), message );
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
    q.setAccessControl(false);
    q.setDocumentType("Employee");
    // Only employees with Active set to true are returned as sources.
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.addQueryExpression(new QueryExpression("Active", (byte) 0, new Value(true)));
    return application.performQuery(q).toList();
  }

}
