package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This Plugin checks the flexible time, vacation and special time
 * of every active employee against the limits of the employee's contract
 * and sends a mail to the recipients for every violation found.
 */
class Plugin_CheckEmployeeTimes implements TimedActionPlugin {

    /** Backreference to 'owner' */
    protected TimedAction2 timedActions;

    /**
     * Create Instance of this Plugin
     *
     * @param summary Reference to TimedAction-Object
     */
    public Plugin_CheckEmployeeTimes (Application app, TimedAction2 summary) {
        timedActions = summary;
    }

    /** TimedActionManager */
    protected TimedActionManager manager = Server.getServer().getTimedActionManager();

   /**
     * Checks if the TimedAction doesHandle this Plugin-Type
     *
     * @param action The action ro check
     * @retval boolean True if it fits
     */
    public boolean doesHandle (Document action) {

        // Both guards must come before equals, which would otherwise throw on a missing or null
        // Option.
        if (!action.hasValue("Option")) return false;
        if (action.stringValue("Option") == null) return false;

        if (action.stringValue("Option").equals("CheckEmployeeTimes"))
            return true;
        return false;
    }

    /**
     * This action will not be splitted but the performAction(application, action, null)
     * of the plugin must handle everything.
     *
     * @return boolean TRUE if the action-object will be splitted into single
     *                  actions, one per user, FALSE if the single
     *                  performAction-method will be called directly.
     */
    public boolean isActionSplittedByUsers (Document action) {
        // False selects the performAction variant that receives the whole recipient collection;
        // the variant taking a single DocumentLink does nothing.
        return false;
    }

    /**
     * Performs the Action. This is only the single action.
     *
     * @param app Reference to application
     * @param action The Action
     * @param source The Source-Object the Action references, if set
     * @param recipients The Recipients from the Action-Object. If Option to let the document
     *                   recipient as only recipient, this will be set!
     * @param mailTable Mails will be inserted into this list for sending
     */
    public void performAction (Application application, Document action,
                                      Document source, CollectionDocument recipients,
                                       Hashtable mailTable) {
        Projectile projectile = (Projectile) application.getData("Projectile");

        // Source is one Employee document, as delivered by getSources.
        Employee employee = projectile.createEmployee(source);

        // Employees without contracts get one notice per recipient, and none of the three checks
        // run.
        if (!employee.useContracts()) {
            for (int i = 0 ;i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+application.getCaption("TimedActions", "does not use Contracts"));
            }catch (EMailException e) {ExceptionHandler.handle (e);}
            return;
        }

        DateTime today = new DateTime();

        // All limits below are read from the contract valid on today's date.
        Document contract = employee.getContract(today);

        if (contract == null)  {
            for (int i = 0 ;i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                application.getCaption("TimedActions", "Could not get Employee Contract for")+" "+
                source.getDisplayName());
            }catch (EMailException e) {ExceptionHandler.handle (e);}
            return;
        }
        if (contract == null) {
            for (int i = 0 ;i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+application.getCaption("TimedActions", "has no Contract on")+
                " "+today.getDateString());
            }catch (EMailException e) {ExceptionHandler.handle (e);}
            return;
        }

        // Flexible time, vacation and special time each have their own try block, so a failed
        // calculation for one still lets the other two run. InvalidDateException and
        // DatastoreException each become a mail to every recipient instead of a limit check.
        try {
            Vector flexibleTimeBooking = employee.calculateFlexibleTime (today, true);

            // The balance starts from the employee's stored FlexibleTime, unless
            // DateEntryFlexibleTime is today or later; then it starts at 0.0 and only the returned
            // bookings count. Example: stored 10.0 with bookings +3.0 and -5.0 gives 8.0; with an
            // entry date of today the same bookings give -2.0.
            double flexibleTime = 0.0;
            //take data from employee on DateEntryFlexibleTime
            if (source.hasValue("FlexibleTime"))
                flexibleTime = source.doubleValue ("FlexibleTime");
            if (source.dateTimeValue("DateEntryFlexibleTime") != null) {
               DateTime lastDate= source.dateTimeValue("DateEntryFlexibleTime");
               if (lastDate.compare(today) >= 0)
                   flexibleTime = 0.0;
                   // booked today means, yesterday nothing is right
            }

            // Both limits come from the contract valid today, and Max is checked first, so at most
            // one flexible time mail is sent per employee. Example: with MinFlexibleWorkingHours
            // 20.0, a balance of -25.0 gives 25.0 > 20.0 and reports a limit of -20.0. A balance
            // of exactly -20.0 sends nothing.
            for (int i= 0 ; i<flexibleTimeBooking.size(); i++) {
                Document bookedTime = (Document) flexibleTimeBooking.elementAt(i);
                flexibleTime += bookedTime.doubleValue("Amount");
            }

            // check against the limits of the contract
            if (flexibleTime > contract.doubleValue("MaxFlexibleWorkingHours")) {


                // Every recipient gets the same text. An EMailException for one recipient is
                // handled, and the loop continues with the next.
                for (int i= 0; i<recipients.getDocumentCount(); i++)
                try {
                    manager.addMail(mailTable, recipients.getDocumentLink(i),
                    application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                        source.getDisplayName()+" "+application.getCaption("TimedActions",
                        "FlexibleTime exceeds Buffer limit:")+" "+
                        application.getCaption("TimedActions", "actual")+" = "+flexibleTime+", "+
                        application.getCaption("TimedActions", "limit")+" = "+
                        contract.doubleValue("MaxFlexibleWorkingHours")
                        );
                }catch (EMailException e) {ExceptionHandler.handle (e);}
            }
            else if (-1.0*flexibleTime > contract.doubleValue("MinFlexibleWorkingHours")) {
                // MinFlexibleWorkingHours is compared as a positive amount below zero

                for (int i= 0; i<recipients.getDocumentCount(); i++)
                try {
                    manager.addMail(mailTable, recipients.getDocumentLink(i),
                    application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                        source.getDisplayName()+" "+application.getCaption("TimedActions",
                        "FlexibleTime below allowed amount:")+" "+
                        application.getCaption("TimedActions", "actual")+" = "+flexibleTime+", "+
                        application.getCaption("TimedActions", "limit")+" = "+
                        -1.0*contract.doubleValue("MinFlexibleWorkingHours")
                    );
                }catch (EMailException e) {ExceptionHandler.handle (e);}
            }
        } catch (InvalidDateException e) {

            for (int i= 0; i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+
                application.getCaption("TimedActions", "FlexibleTime was booked already"));
            }catch (EMailException me) {ExceptionHandler.handle(me);}
        } catch (DatastoreException e) {

            for (int i= 0; i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+
                application.getCaption("TimedActions", "FlexibleTime could not be calculated:")+
                e.getMessage()
                );
            }catch (EMailException me) {ExceptionHandler.handle (me);}
            // After mailing, the DatastoreException also goes to the central handler; an
            // InvalidDateException is only mailed.
            ExceptionHandler.handle(e);
        }

        try {
            // Vacation has no opening balance and no contract limit; only the booked amounts are
            // summed. Example: amounts 25.0 and -27.0 give -2.0 and trigger a mail, while a sum of
            // exactly 0.0 does not.
            Vector vacationBooking = employee.calculateHoliday (today, true);
            // calculating holiday is easy: just sum up all the holiday entrys!!
            double vacation = 0; // holiday = 0

            for (int i= 0 ; i<vacationBooking.size(); i++) {
                Document bookedTime = (Document) vacationBooking.elementAt(i);
                vacation += bookedTime.doubleValue("Amount");
            }

            // last step: Vacation may not go below 0
            if (vacation < 0.0) {

                for (int i= 0; i<recipients.getDocumentCount(); i++)
                try {
                    manager.addMail(mailTable, recipients.getDocumentLink(i),
                    application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                        source.getDisplayName()+" "+application.getCaption("TimedActions",
                            "Vacation for Employee depleted")+" "+
                        application.getCaption("TimedActions", "actual")+" = "+vacation
                    );
                }catch (EMailException e) {ExceptionHandler.handle (e);}
            }
        } catch (InvalidDateException e) {

            for (int i= 0; i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+
                application.getCaption("TimedActions", "Vacation was booked already"));
            }catch (EMailException me) {ExceptionHandler.handle(me);}
        } catch (DatastoreException e) {

            for (int i= 0; i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+
                application.getCaption("TimedActions", "Vacation could not be calculated:")+
                e.getMessage()
                );
            }catch (EMailException me) {ExceptionHandler.handle (me);}
            ExceptionHandler.handle(e);
        }

        try {
            Vector specialTimeBooking = employee.calculateSpecialTime(today, true);

            // Special time follows the flexible time scheme. The stored SpecialTime is the opening
            // balance, reset to 0.0 when DateEntrySpecialTime is today or later. The bookings are
            // then added and compared with MaxSpecialTime first, MinSpecialTime second.
            double specialTime = 0.0;
            //take data from employee on DateEntrySpecialTime
            if (source.hasValue("SpecialTime"))
                specialTime = source.doubleValue ("SpecialTime");

            if (source.dateTimeValue("DateEntrySpecialTime") != null) {
               DateTime lastDate= source.dateTimeValue("DateEntrySpecialTime");
               if (lastDate.compare(today) >= 0)
                   specialTime = 0.0;
                   // booked today means, yesterday nothing is right
            }

            for (int i= 0 ; i<specialTimeBooking.size(); i++) {
                Document bookedTime = (Document) specialTimeBooking.elementAt(i);
                specialTime += bookedTime.doubleValue("Amount");
            }

            // check against the limits of the contract
            if (specialTime > contract.doubleValue("MaxSpecialTime")) {


                for (int i= 0; i<recipients.getDocumentCount(); i++)
                try {
                    manager.addMail(mailTable, recipients.getDocumentLink(i),
                    application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                        source.getDisplayName()+" "+application.getCaption("TimedActions",
                        "SpecialTime exceeds Buffer limit:")+" "+
                        application.getCaption("TimedActions", "actual")+" = "+specialTime+", "+
                        application.getCaption("TimedActions", "limit")+" = "+
                        contract.doubleValue("MaxSpecialTime")
                        );
                }catch (EMailException e) {ExceptionHandler.handle (e);}
            }
            else if (-1.0*specialTime > contract.doubleValue("MinSpecialTime")) {
                // MinSpecialTime is compared as a positive amount below zero

                for (int i= 0; i<recipients.getDocumentCount(); i++)
                try {
                    manager.addMail(mailTable, recipients.getDocumentLink(i),
                    application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                        source.getDisplayName()+" "+application.getCaption("TimedActions",
                        "SpecialTime below allowed amount:")+" "+
                        application.getCaption("TimedActions", "actual")+" = "+specialTime+", "+
                        application.getCaption("TimedActions", "limit")+" = "+
                        -1.0*contract.doubleValue("MinSpecialTime")
                    );
                }catch (EMailException e) {ExceptionHandler.handle (e);}
            }
        } catch (InvalidDateException e) {

            for (int i= 0; i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+
                application.getCaption("TimedActions", "SpecialTime was booked already"));
            }catch (EMailException me) {ExceptionHandler.handle(me);}
        } catch (DatastoreException e) {

            for (int i= 0; i<recipients.getDocumentCount(); i++)
            try {
                manager.addMail(mailTable, recipients.getDocumentLink(i),
                application.getCaption("TimedActions", "CheckEmployeeTimes"), source.getDisplayName(),
                source.getDisplayName()+" "+
                application.getCaption("TimedActions", "SpecialTime could not be calculated:")+
                e.getMessage()
                );
            }catch (EMailException me) {ExceptionHandler.handle (me);}
            ExceptionHandler.handle(e);
        }
    }

  /**
     * Performs the Action. This is only the single action.
     * This is _NEVER_ used in this Plugin!
     *
     * @param app Reference to application
     * @param action The Action
     * @param source The Source-Object the Action references, if set
     * @param recipient The Recipient from the Action-Object
     * @param mailTable Mails will be inserted into this list for sending
     */
    public void performAction (Application application, Document action,
                                      Document source, DocumentLink recipient,
                                       Hashtable mailTable) {
          //DOES NOTHING!
    }

    /**
     * Delivers the sources of this Plugin: all active employees,
     * queried without access control.
     *
     * @param action The Action to select the sources from
     * @param app Reference to application
     * @retval CollectionDocument Sources
     */
    public CollectionDocument getSources (Application application, Document action) {
        // Access control is off, so every active employee is checked, whatever the rights of the
        // user running the action.
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Employee");
        q.addQueryExpression(new QueryExpression("Active", (byte)0 , new Value(true)));
        return application.performQuery(q);
    }

    /** This method will deliver the MailRecipients for the given action!
     * If splitUsers is TRUE, only this single user will be passed as source.
     * (also getRecipient could deliver more than one User!)
     * the entrys of Recipient are not checked!
     * @param app Reference to application
     * @param action The Action to process
     * @param source The Document to process
     * @retval CollectionDocument Recipients
     */
    public CollectionDocument getRecipients (Application application, Document action, Document source) {

        // Recipients are the employees configured on the action, plus the unit managers of every
        // unit the source employee belongs to.
        CollectionDocument employees = timedActions.getEmployees(application, action);

        // if the source is an employee and this Employee is a member of a Unit,
        // the given Unit(s) Unit-Managers will be added as Recipient.
        if (source != null && source.getType().equals("Employee")) {
            Collection units = source.collectionValue ("Unit");

            for (int i= 0; i<units.size(); i++) {
                // A failure while reading one unit or its managers is handled and the loop moves
                // on to the next unit. Managers added before the failure stay in the list.
                try {
                    DocumentLink unit = units.get(i).documentLinkValue();
                    unit.setAccessControl(false); // we do not want to have our managers restricted
                    Document unitDocument = application.getDocument(unit);
                    Collection unitManagers = unitDocument.collectionValue("UnitManagers");
                    for (int j=0; j<unitManagers.size(); j++) {
                        DocumentLink um = unitManagers.get(j).documentLinkValue();
                        um.setAccessControl(false);
                        employees.addDocument(application.getDocument(um));
                    } // and add every unitManager to the recipients
                } catch (Exception e) {
                    application.handleException(e);
                }
            }
            return employees;
        }

        return employees;
    }

 }
