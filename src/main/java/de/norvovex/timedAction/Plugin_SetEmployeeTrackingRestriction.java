package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

/**
 * Setzt für die in der Zusatzinformation aufgeführten aktiven Mitarbeiter
 * die Erfassungsbeschränkung (TrackingRestriction) auf ein Datum, das die
 * angegebene Anzahl Tage vor heute liegt.
 */
public class Plugin_SetEmployeeTrackingRestriction extends AbstractPlugin {


  public Plugin_SetEmployeeTrackingRestriction (TimedActionPlugins timedActions) {
    // Registered as RECIPIENTS_AS_DEFINED, but recipients and mails are never used, so no mail is
    // sent.
    super (timedActions, "Set Employee Tracking Restriction", RECIPIENTS_AS_DEFINED);
  }


  /**
   * Führt die geplante Aktion durch: Liest aus der Zusatzinformation die
   * Mitarbeiterliste (Collection01) und die Anzahl Tage (Number01) und setzt
   * bei allen aktiven Mitarbeitern das Feld TrackingRestriction.
   * @param application Das <code>Application</code>-Objekt, in dessen Kontext das Scheduling
   *                    ausgeführt wird.
   * @param action Das <code>PlannedAction</code>, das gerade ausgeführt wird.
   * @param source Dokument, das als Quelle gerade durch den Iterator gereicht wird.
   * @param recipients Die Empfänger, die in der Planned Action definiert worden sind.
   * @param mails Der Verteiler für automatisch zu schickende Mails.
   */
  public void performAction (Application application, PlannedAction action, Document source,
                             MailRecipient[] recipients, CollectedMails mails) {
    DocumentLink addInfoLink = action.getAdditionalInformation();
    // Nothing changes without additional information, or when it cannot be loaded.
    if (addInfoLink == null) return;
    addInfoLink.setAccessControl (false);
    Document addInfo = null;
    try {
      addInfo = application.getDocument (addInfoLink);
    } catch (Exception ex) {
    }
    if (addInfo == null) return;

    ValueList employees = addInfo.collectionValue ("Collection01");
    int daysBack = addInfo.intValue ("Number01");
    // A value below 1 ends the run without touching any employee.
    if (daysBack < 1) return;
    // The date is derived from application.now(). With Number01 = 3 it is shifted by add(5, -3),
    // and the same restrictionDate is written to every employee in this run.
    DateTime today = application.now();
    DateTime restrictionDate = new DateTime (today);
    restrictionDate.add (Calendar.DATE, 0 - daysBack);

    for (int i = 0; i < employees.size(); i++) {
      DocumentLink link = (employees.get (i)).documentLinkValue();
      // falls Employee-Liste falsche Daten enthält, werden diese ignoriert
      if ( link.getType().equals ("Employee")) {
        link.setAccessControl(false);
        Document employeeDoc = null;
        try {
          employeeDoc = application.getDocument(link);
        }
        catch (DatastoreException ex) {
          // A DatastoreException is logged, while an AccessException leaves employeeDoc null
          // silently. In both cases the employee is skipped.
          application.log(ex);
        }
        catch (AccessException ex) {
          // just keep it null
        }
        if (employeeDoc != null) {
          // Inactive employees keep their current TrackingRestriction.
          if (employeeDoc.booleanValue ("Active")) {
            employeeDoc.setValue ("TrackingRestriction", restrictionDate);
            try {
              // A failed save is logged, and the loop continues with the next employee.
              employeeDoc.save (true);
            }
            catch (DatastoreException ex) {
              application.log(ex);
            }
            catch (ApplicationException ex) {
              application.log(ex);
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
   * Liefert immer <code>null</code>; das Plugin arbeitet ohne Quell-Dokumente.
   */
  @Override
  public Collection getSources (Application application, PlannedAction action) {
    // This plugin has no sources. performAction does not read source and takes its employees from
    // Collection01.
    return null;
  }

}
