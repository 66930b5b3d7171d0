/*
 * Runs the work behind scheduled action documents and mails the outcome to employees.
 * performAction either runs a named view action on a linked configuration document, attaching a
 * chart file when the document type is in "AvailableCharts", or hands the "Option" name to
 * performStandardAction. performStandardAction dispatches to built-in jobs: reminders, stock,
 * invoice and payment checks, project and job reports, imports and scripts. getEmployees gathers
 * recipients from the action's user groups and Recipient links, and the sendMail overloads mail
 * them, skipping inactive employees and those without an address. Errors are collected in Vectors,
 * joined with merge, and passed to the application's exception handling rather than thrown.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.TemplateContainer;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.scripting.Interpreter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.EMail;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.EMailPart;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class implements the functionality and documents of an action
 * for the timecontrolled actions.
 */
public class TimedAction {


   /**
    * Chart document types, fetched once when the object is built; performAction tests a document
    * type against it to decide whether ChartPeriod is applied and a chart file is attached.
    */
   protected Collection allCharts;


   /**
    * Constructor for performing actions
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    */
   public TimedAction ( Application application ) {
      // The lookup runs once per instance, so every performAction on this object tests against
      // this same collection object.
      allCharts = application.getCollectionManager ( ).getCollection ( "AvailableCharts" );
   }


   /**
    * Reads all usergroups, out of the two possible usergroup hierarchies,
    * to the collection "AllGroups".
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    */
   public static void createCollections ( Application application ) {
      // Each general user group is entered with the prefix "General:", which getAllUsers later
      // splits at the first colon to choose how the members are found.
      Collection groups = application.getCollectionManager ( ).getCollection ( "Usergroups" );
      Collection allGroups = application.getCollectionManager ( ).getCollection ( "AllGroups" );
      // Clearing first means repeated calls rebuild the list instead of appending the same groups
      // again.
      allGroups.clear ( );
      // Refreshes "AvailableDocumentTypesTimedAction" from the chart list before the group list is
      // written.
      setDocumentTypes ( application );
      for ( int i = 0; i < groups.size ( ); i++ )
         allGroups.add ( new Value ( "General:" + groups.get ( i ).stringValue ( ) ), (byte) 1 );
      // Groups held by the Projectile object get the prefix "User:"; getAllUsers resolves those
      // through the group membership lookup rather than an Employee query.
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      Collection userGroups = projectile.getUserGroups ( );
      for ( int i = 0; i < userGroups.size ( ); i++ )
         allGroups.add ( new Value ( "User:" + userGroups.get ( i ).stringValue ( ) ), (byte) 1 );
      // Passing null clears the "TimedAction" action list without reading any template, so no
      // actions remain from an earlier document type.
      setAvailableActions ( application, null );
   }


   /**
    * Updates the available actions for a documenttype, stored in the
    * collection "TimedAction". Here the available actions are read out of the template and is
    * later used to perform the action, where the name of the action is only used to get the
    * properties out of the template to use it with the required parameters.
    *
    * @param application  The application object needed to access the
    *                     functions of the v 2.0 infodesire API.
    * @param documentType The name of the documenttype.
    */
   public static void setAvailableActions ( Application application, String documentType ) {
      Collection actions = application.getCollectionManager ( ).getCollection ( "TimedAction" );
      // The list is cleared before the type check, so a null or empty document type leaves it
      // empty.
      actions.clear ( );
      if ( documentType != null && !documentType.equals ( "" ) ) {
         Datastore defaultDs = application.getDefaultDatastore ( );
         TemplateContainer templateDs = defaultDs.getTemplateDatastore ( );
         // Actions are template properties whose keys start with "Action_"; the value of such a
         // property is the view action that performAction later runs for that name.
         Document chartTemplate = templateDs.getTemplate ( documentType );
         Hashtable properties = chartTemplate.getProperties ( );
         // Hashtable enumeration order is unspecified, so the order in which actions land in the
         // collection can differ from the template's order.
         Enumeration keys = properties.keys ( );
         while ( keys.hasMoreElements ( ) ) {
            String chartAction = (String) keys.nextElement ( );
            if ( !chartAction.startsWith ( "Action_" ) ) continue;
            // Strips the seven characters of "Action_"; for example the key "Action_Print" yields
            // "Print", which performAction prefixes again to find the same property.
            char[] temp = new char[chartAction.length ( ) - 7];
            chartAction.getChars ( 7, chartAction.length ( ), temp, 0 );
            chartAction = new String ( temp );
            String action = chartAction;
            actions.add ( new Value ( action ), (byte) 1 );
         }
      }
   }


   /**
    * Creates a configuration document for the selected documenttype.
    *
    * @param application  The application object needed to access the
    *                     functions of the v 2.0 infodesire API.
    * @param documentType The name of the documenttype.
    * @param actionType   The name of the action for that documenttype.
    * @return The confiuration document.
    */
   public Document createConfigurationDocument ( Application application, String documentType, String actionType ) {
      Document action;
      // A null or empty type returns null; actionType is not consulted, so the new document
      // depends only on the type.
      if ( documentType == null || documentType.equals ( "" ) )
         return null;
      action = application.createDocument ( documentType );
      return action;
   }


   /**
    * This function performs the action in the timed action document.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param action      The timedaction document. This function reads out all the
    *                    properties from the action document.
    */
   public void performAction ( Application application, Document action ) {
      // Access control is switched off on the configuration link before it is resolved; a missing
      // link stays null here.
      DocumentLink link = action.documentLinkValue ( "Configuration" );
      if ( link != null )
         link.setAccessControl ( false );
      // Option names the action; a non-empty DocumentType selects the configured view-action path,
      // otherwise the built-in action named by Option runs.
      String actionType = action.stringValue ( "Option" );
      String documentType = action.stringValue ( "DocumentType" );
      if ( documentType != null && !documentType.equals ( "" ) ) {
         Document configuration = null;
         try {
            // An AccessException ends the action quietly with no mail, while a datastore failure
            // is reported before returning.
            configuration = application.getDocument ( link );
         } catch ( AccessException ex ) {
            return;
         } catch ( DatastoreException ex ) {
            application.handleException ( ex );
            return;
         }
         AccessManager accessManager = application.getAccessManager ( );
         application.getUserId ( );
         // The current user's name later forms one directory level of the chart file path.
         String username = application.getUser ( ).getName ( );
         int actionUser = -1;
         try {
            // The owner of the action document must resolve to a known user; if the lookup yields
            // null, the resulting NullPointerException ends the action without sending anything.
            actionUser = accessManager.getUserByName ( accessManager.getOwnerName ( action ) ).getId ( );
         } catch ( NullPointerException ex ) {
            return;
         } catch ( DatastoreException ex ) {
            application.handleException ( ex );
            return;
         }
         // For chart types whose configuration has a ChartPeriod, the named period is turned into
         // concrete Start and End values before the view runs, so the chart covers that period as
         // of this run.
         if ( allCharts.contains ( new Value ( documentType ) ) )
            if ( configuration.hasValue ( "ChartPeriod" ) ) {
               String periodName = configuration.stringValue ( "ChartPeriod" );
               TimePeriod period = DateUtils.createPeriod ( periodName );
               configuration.setValue ( "Start", period.getStart ( ) );
               configuration.setValue ( "End", period.getEnd ( ) );
            }
         try {
            // The configuration is placed in a fresh view of its own type, and the property
            // "Action_" plus Option supplies the view action; any failure here is only handled and
            // the mail is still sent.
            View view = application.getViewManager ( ).newView ( configuration.getType ( ) );
            view.setDocument ( configuration );
            application.performViewAction ( view, configuration.getProperty ( "Action_" + actionType ).stringValue ( ) );
         } catch ( Exception ex ) {
            ExceptionHandler.handle ( ex );
         }
         // Spaces become underscores before the name is purified for use in a path; for example a
         // user name "a b" becomes "a_b".
         if ( username.indexOf ( " " ) > -1 )
            username = username.replace ( ' ', '_' );
         username = StringUtils.purifyFileName ( username );
         String subject = action.stringValue ( "MailSubject" );
         // The message names the performed action through captions for the document type and the
         // Option, then the TimedAction value of the action document.
         String message = "Projectile: " + application.getCaption ( "Action performed" ) + ": " + application.getCaption ( "Value.Option", documentType ) + " "
                 + application.getCaption ( "Value.Option", actionType ) + "\n" + application.getCaption ( "Document", "TimedAction" ) + ": " + action.stringValue ( "TimedAction" ) + "\n";
         if ( configuration != null ) {
            // Adds the caption of the configuration's document type and the caption of the linked
            // document itself.
            message += application.getCaption ( "Document", link.getDocumentType ( ) ) + " " + application.getCaption ( link, false ) + "\n";
         }
         EMailPart mailPart = null;
         // Chart types attach a ".raw" file found under ApplicationPath, then "charts", the
         // purified user name, and a file name of the configuration's type, an underscore and its
         // purified Name; if the mail part cannot be created the action stops without mail.
         if ( allCharts.contains ( new Value ( documentType ) ) ) {
            String name = configuration.stringValue ( "Name" );
            if ( name.indexOf ( " " ) > -1 )
               name = name.replace ( ' ', '_' );
            name = StringUtils.purifyFileName ( name );
            try {
               String rawFilename = application.getSystemProperty ( "ApplicationPath" ) + File.separator + "charts" + File.separator
                       + username + File.separator + configuration.getType ( ) + "_" + name + ".raw";
               mailPart = EMailPart.createMailPart ( application, rawFilename );
            } catch ( Exception ex ) {
               application.handleException ( ex );
               return;
            }
         }
         // The action's own Text comes last; the mail goes to the action's user groups and
         // recipients, with the chart part attached when one was created.
         message += "\n" + action.stringValue ( "Text" );
         Vector errors = sendMail ( application, action, subject, message, mailPart );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else {
         // Without a document type, Option names one of the built-in actions.
         performStandardAction ( application, action, actionType );
      }
   }


   /**
    * This function performs, if it is required by the action, a default special action.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param action      The timedaction document. This function reads out all the
    *                    properties from the action document.
    * @param actionType  Needed information to know which action is going to be performed.
    */
   protected void performStandardAction ( Application application, Document action, String actionType ) {
      // Dispatches by exact string equality on actionType; a name that matches no branch does
      // nothing.
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      // Sends the action's subject and Text unchanged to the action's groups and recipients.
      if ( actionType.equals ( "Reminder" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         String message = action.stringValue ( "Text" );
         Vector errors = sendMail ( application, action, subject, message );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Reminder TimeEntry" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         // OptionWorkTime decides whether only WorkingTime entries count, or time trackings on the
         // employee's jobs are also accepted for a day.
         boolean workingTimes = projectile.getSystemDocument ( ).booleanValue ( "OptionWorkTime" );
         // The checked period runs from LastOccurrence, or FirstOccurrence when the action has not
         // run before, up to now; both ends are rebuilt through Value with the same byte argument
         // so they are treated alike.
         DateTime begin = action.dateTimeValue ( "LastOccurrence" );
         if ( begin == null )
            begin = action.dateTimeValue ( "FirstOccurrence" );
         DateTime end = new Value ( new DateTime ( ), (byte) 4 ).dateTimeValue ( );
         begin = new Value ( begin, (byte) 4 ).dateTimeValue ( );
         // Recipients are gathered once; each then gets an individual mail listing only their own
         // missing days, and employees with no missing day get none.
         CollectionDocument employees = new CollectionDocumentImpl ( application, "" );
         Vector errors = getEmployees ( application, action, employees );
         for ( int j = 0; j < errors.size ( ); j++ ) {
            Exception ex = (Exception) errors.elementAt ( j );
            application.handleException ( ex );
         }
         for ( int e = 0; e < employees.getDocumentCount ( ); e++ ) {
            Document employee = employees.getDocument ( e );
            String message = getReminderTimeEntryMessage ( application, employee, action.stringValue ( "Text" ), begin, end, workingTimes );
            if ( message != null ) {
               // A one-document collection lets the collection-based sendMail mail just this
               // employee while keeping its Active and Email checks.
               CollectionDocument thisEmployee = new CollectionDocumentImpl ( application, "" );
               thisEmployee.addDocument ( employee, (byte) 1 );
               errors = sendMail ( application, thisEmployee, subject, message );
               for ( int i = 0; i < errors.size ( ); i++ ) {
                  Exception ex = (Exception) errors.elementAt ( i );
                  application.handleException ( ex );
               }
            }
         }
      } else if ( actionType.equals ( "ProjectState" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         Hashtable messageTable = new Hashtable ( );
         // getProjectState fills messageTable with one report per project manager and returns the
         // combined report for all projects its query matches.
         String message = getProjectState ( application, messageTable );
         CollectionDocument allUsers = new CollectionDocumentImpl ( application, "" );
         Vector errors = getEmployees ( application, action, allUsers );
         // The individual mails skip anyone already in allUsers, so managers who are also action
         // recipients get only the combined report sent next; both error lists are appended to
         // errors.
         merge ( application, errors, sendMail ( application, messageTable, allUsers, subject ) );
         merge ( application, errors, sendMail ( application, allUsers, subject, message ) );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Reminder Milestone" ) )
         reminderMilestone ( application, action );
      else if ( actionType.equals ( "Reminder Stock" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         // Loads every Item with access control off; each item below its minimum stock produces
         // its own mail to the action's recipients.
         Query q = new Query ( );
         q.setDocumentType ( "Item" );
         q.setAccessControl ( false );
         CollectionDocument items = application.performQuery ( q );
         Vector errors = new Vector ( );
         for ( int i = 0; i < items.getDocumentCount ( ); i++ ) {
            Document item = items.getDocument ( i );
            // Strictly below triggers the mail: Stock 3 against MinStock 5 sends one, while Stock
            // 5 against MinStock 5 sends none.
            if ( item.intValue ( "Stock" ) < item.intValue ( "MinStock" ) ) {
               String message = "Projectile: " + application.getCaption ( "Action performed" ) + ": " + application.getCaption ( "Reminder Stock" ) + "\n\n";
               message += item.getDisplayName ( )
                       + "\n" + application.getCaption ( "Minimum Stock" ) + ": " + item.intValue ( "MinStock" ) + "\n" + application.getCaption ( "Actual Stock" ) + ": " + item.intValue ( "Stock" ) + "\n";
               errors = sendMail ( application, action, subject, message );
               for ( int j = 0; j < errors.size ( ); j++ ) {
                  Exception ex = (Exception) errors.elementAt ( j );
                  application.handleException ( ex );
               }
            }
         }
      } else if ( actionType.equals ( "Warning Job Times" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         Hashtable messageTable = new Hashtable ( );
         String message = getJobTimes ( application, messageTable );
         CollectionDocument allUsers = new CollectionDocumentImpl ( application, "" );
         Vector errors = getEmployees ( application, action, allUsers );
         merge ( application, errors, sendMail ( application, messageTable, allUsers, subject ) );
         merge ( application, errors, sendMail ( application, allUsers, subject, message ) );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Reminder RunningJobs" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         Hashtable messageTable = new Hashtable ( );
         String message = getRunningJobs ( application, messageTable );
         CollectionDocument allUsers = new CollectionDocumentImpl ( application, "" );
         Vector errors = getEmployees ( application, action, allUsers );
         merge ( application, errors, sendMail ( application, messageTable, allUsers, subject ) );
         merge ( application, errors, sendMail ( application, allUsers, subject, message ) );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Reminder Payment" ) ) {
         Vector errors = reminderPayment ( application, action );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Import KHK Adresses" ) ) {
         // On import failure the recipients get a fixed error caption instead of the action's Text
         // and the branch returns; only a successful import sends the configured text.
         String subject = action.stringValue ( "MailSubject" );
         String message = action.stringValue ( "Text" );
         try {
            ((KHK) application.getData ( "KHK" )).importAdresses ( );
         } catch ( Exception ex ) {
            application.handleException ( ex );
            Vector errors = sendMail ( application, action, subject, application.getCaption ( "An Error has occurred during the import of the KHK adresses\nPlease check the log for further informations" ) );
            for ( int i = 0; i < errors.size ( ); i++ ) {
               Exception e = (Exception) errors.elementAt ( i );
               application.handleException ( e );
            }
            return;
         }
         Vector errors = sendMail ( application, action, subject, message );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Import KHK Buchungen" ) ) {
         // The configured subject and Text are sent after the import call returns.
         String subject = action.stringValue ( "MailSubject" );
         String message = action.stringValue ( "Text" );
         ((KHK) application.getData ( "KHK" )).importBuchungen ( );
         Vector errors = sendMail ( application, action, subject, message );
         for ( int i = 0; i < errors.size ( ); i++ ) {
            Exception ex = (Exception) errors.elementAt ( i );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Reminder InvoiceHeader" ) ) {
         // Lists every invoice header whose InvoiceStatus matches "No Invoice" in a single mail;
         // with no matches the mail still goes out containing only the action text and the caption
         // line.
         String subject = action.stringValue ( "MailSubject" );
         Query q = new Query ( );
         q.setDocumentType ( "InvoiceHeader" );
         q.addQueryExpression ( new QueryExpression ( "InvoiceStatus", (byte) 0, new Value ( "No Invoice" ) ) );
         q.setAccessControl ( false );
         CollectionDocument invoices = application.performQuery ( q );
         Vector errors = new Vector ( );
         String message;
         // Collects the text parts of the one mail, built with a newline string; the action's Text
         // comes first, then the caption line, then one block per invoice.
         ItemString messageTotal = new ItemString ( "\n" );
         messageTotal.add ( action.stringValue ( "Text" ) );
         messageTotal.add ( "Projectile: " + application.getCaption ( "Ausgeführter Zeitdienst" ) + " : " + application.getCaption ( "Erinnerung Rechnungsübernahme" ) );
         for ( int i = 0; i < invoices.getDocumentCount ( ); i++ ) {
            Document invoice = invoices.getDocument ( i );
            // An invoice without InvoiceDate still gets a block, with an empty date.
            message = "\n" + invoice.getDisplayName ( ) + "\n"
                    + application.getCaption ( "mit Rechnungsdatum" ) + " "
                    + " " + ( invoice.dateValue ( "InvoiceDate" ) != null ? invoice.dateValue ( "InvoiceDate" ).getDateString ( ) : "" ) + "\n"
                    + application.getCaption ( "wurde bisher noch nicht übernommen." ) + "\n";
            messageTotal.add ( message );
         }
         errors = sendMail ( application, action, subject, messageTotal.toString ( ) );
         for ( int j = 0; j < errors.size ( ); j++ ) {
            Exception ex = (Exception) errors.elementAt ( j );
            application.handleException ( ex );
         }
      } else if ( actionType.equals ( "Javascript" ) )
         performJavaScriptAction ( application, action );
      else if ( actionType.equals ( "Reminder InvoiceHeaderDate" ) ) {
         String subject = action.stringValue ( "MailSubject" );
         Query q = new Query ( );
         q.setDocumentType ( "InvoiceHeader" );
         q.addQueryExpression ( new QueryExpression ( "InvoiceStatus", (byte) 0, new Value ( "No Invoice" ) ) );
         q.setAccessControl ( false );
         CollectionDocument invoices = application.performQuery ( q );
         Vector errors = new Vector ( );
         String message;
         for ( int i = 0; i < invoices.getDocumentCount ( ); i++ ) {
            Document invoice = invoices.getDocument ( i );
            DateTime now = new DateTime ( );
            // Time fields are zeroed so that compare matches whole calendar days; an invoice dated
            // yesterday afternoon therefore still equals yesterday at midnight.
            now.set ( java.util.Calendar.HOUR_OF_DAY, 0 );
            now.set ( java.util.Calendar.MINUTE, 0 );
            now.set ( java.util.Calendar.SECOND, 0 );
            now.set ( java.util.Calendar.MILLISECOND, 0 );
            // A separate copy is moved back one day so now keeps today's midnight for the second
            // comparison.
            DateTime yesterday = new DateTime ( now );
            yesterday.add ( java.util.Calendar.DAY_OF_YEAR, -1 );
            DateTime invoiceDate = invoice.dateValue ( "InvoiceDate" );
            // A missing date skips the invoice before any field is set on it.
            if ( invoiceDate == null ) continue;
            invoiceDate.set ( java.util.Calendar.HOUR_OF_DAY, 0 );
            invoiceDate.set ( java.util.Calendar.MINUTE, 0 );
            invoiceDate.set ( java.util.Calendar.SECOND, 0 );
            invoiceDate.set ( java.util.Calendar.MILLISECOND, 0 );
            // Only an exact match with one of the two midnights counts; older or future dates send
            // nothing.
            if ( yesterday.compare ( invoiceDate ) == 0 || now.compare ( invoiceDate ) == 0 ) {
               message = action.stringValue ( "Text" ) + "\n"
                       + "Projectile: " + application.getCaption ( "Ausgeführter Zeitdienst" ) + " : " + application.getCaption ( "Erinnerung Rechnungsübernahme" );
               message += "\n" + invoice.getDisplayName ( ) + "\n"
                       + application.getCaption ( "mit Rechnungsdatum" ) + " "
                       + " " + invoice.dateValue ( "InvoiceDate" ).getDateString ( ) + "\n"
                       + application.getCaption ( "wurde bisher noch nicht übernommen." ) + "\n";
               errors = sendMail ( application, action, subject, message );
               for ( int j = 0; j < errors.size ( ); j++ ) {
                  Exception ex = (Exception) errors.elementAt ( j );
                  application.handleException ( ex );
               }
            }
         }
      }
   }


   /**
    * Mails a reminder for each milestone whose Date matches the query built one week ahead, but
    * only when the milestone's project has Active set to "Active"; the mail goes to the action's
    * recipients plus the ProjectTeam of the document returned by getTopProject.
    */
   protected void reminderMilestone ( Application application, Document action ) {
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      Query q = new Query ( );
      q.setDocumentType ( "Milestone" );
      q.setAccessControl ( false );
      // The current time is wrapped in a Value, its DateTime moved seven days ahead and written
      // back, so the query compares against the day a week from now; a run on day N looks for
      // milestones on day N+7.
      Value time = new Value ( new DateTime ( ), (byte) 4 );
      DateTime week = time.dateTimeValue ( );
      week.add ( java.util.Calendar.DAY_OF_YEAR, 7 );
      time.setValue ( week );
      q.addQueryExpression ( new QueryExpression ( "Date", (byte) 0, time ) );
      CollectionDocument milestones = application.performQuery ( q );
      Vector errors = new Vector ( );
      for ( int i = 0; i < milestones.getDocumentCount ( ); i++ ) {
         Document milestone = milestones.getDocument ( i );
         DocumentLink projectLink = milestone.documentLinkValue ( "Project" );
         projectLink.setAccessControl ( false );
         Document project = null;
         try {
            // A failing project lookup is recorded and that milestone skipped, so one broken link
            // does not stop the others.
            project = application.getDocument ( projectLink );
         } catch ( Exception ex ) {
            errors.addElement ( ex );
            continue;
         }
         if ( project.stringValue ( "Active" ).equals ( "Active" ) ) {
            // The team is read from the document getTopProject returns, not from the milestone's
            // own project.
            Document topProject = projectile.createProject ( project ).getTopProject ( false );
            Collection team = topProject.collectionValue ( "ProjectTeam" );
            String subject = action.stringValue ( "MailSubject" );
            ItemString message = getProjectData ( application, project );
            message.add ( application.getCaption ( "Milestone is due in on week: " ) + milestone.getDisplayName ( ) );
            // Each milestone sends its own mail: the action's Text, a blank line, the project
            // summary and the milestone line.
            merge ( application, errors, sendMail ( application, action, team, subject, action.stringValue ( "Text" ) + "\n\n" + message.toString ( ) ) );
         }
      }
      for ( int i = 0; i < errors.size ( ); i++ ) {
         Exception ex = (Exception) errors.elementAt ( i );
         application.handleException ( ex );
      }
   }


   /**
    * Resolves a group entry in the "Type:Name" form written by createCollections into employee
    * documents; null yields an empty collection.
    */
   protected CollectionDocument getAllUsers ( Application application, String group ) {
      if ( group == null )
         return new CollectionDocumentImpl ( application, "" );
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      // The entry is split at the first colon, so "General:Sales" gives type "General" and name
      // "Sales", and "User:A:B" gives "User" and "A:B".
      int index = group.indexOf ( ":" );
      String groupType = group.substring ( 0, index );
      String groupName = group.substring ( index + 1 );
      // General groups are found by an Employee query on the Usergroup field with access control
      // off.
      if ( groupType.equals ( "General" ) ) {
         Query q = new Query ( );
         q.setDocumentType ( "Employee" );
         q.addQueryExpression ( new QueryExpression ( "Usergroup", (byte) 0, groupName ) );
         q.setAccessControl ( false );
         CollectionDocument users = application.performQuery ( q );
         return users;
      }
      // User filter
      Set allUsers = null;
      // Any prefix other than "General" is resolved through the Projectile object's member lookup,
      // and the members are loaded into this collection.
      CollectionDocument temp = new CollectionDocumentImpl ( application, "" );
      try {
         allUsers = projectile.getEmployeesOfUserGroup ( groupName );
      } catch ( DatastoreException ex ) {
         application.handleException ( ex );
      }
      // A failed or null lookup yields the empty collection, after the failure has been reported.
      if ( allUsers == null )
         return temp;
      // One link built from a fresh Employee document is reused for every member: its first key is
      // set to the user name and its cached document cleared, so each getDocument call loads the
      // employee with that name.
      Document employee = application.createDocument ( "Employee" );
      DocumentLink link = new DocumentLink ( employee );
      for ( Iterator i = allUsers.iterator ( ); i.hasNext ( ); ) {
         try {
            User rightsUser = (User) i.next ( );
            String userName = rightsUser.getName ( );
            link.setKey ( 0, userName, false );
            link.setDocument ( null );
            try {
               // Members the current context may not read are silently left out; other datastore
               // errors are reported and the loop continues with the next member.
               temp.addDocument ( application.getDocument ( link ), (byte) 1 );
            } catch ( AccessException ex ) {
            } catch ( DatastoreException ex ) {
               application.handleException ( ex );
            }
         } catch ( DatastoreException ex ) {
            ExceptionHandler.handle ( ex );
         }
      }
      return temp;
   }


   /**
    * Fills allUsers with the employees of every group in the action's Usergroup collection and the
    * documents linked in Recipient; only errors from loading recipients are returned, since group
    * lookups report their own.
    */
   protected Vector getEmployees ( Application application, Document action, CollectionDocument allUsers ) {
      Collection userGroups = action.collectionValue ( "Usergroup" );
      for ( int i = 0; i < userGroups.size ( ); i++ )
         allUsers.add ( getAllUsers ( application, userGroups.get ( i ).stringValue ( ) ), false, (byte) 1 );
      DocumentLink link;
      Document recipient;
      Vector errors = new Vector ( );
      Value recipientValue = action.getValue ( "Recipient" );
      // Recipient may be absent or null, in which case only the groups count.
      if ( recipientValue != null && !recipientValue.isNull ( ) ) {
         Collection recipients = recipientValue.collectionValue ( );
         for ( int i = 0; i < recipients.size ( ); i++ ) {
            try {
               link = recipients.get ( i ).documentLinkValue ( );
               // Recipient links are resolved with access control off; each failure is recorded
               // and the remaining recipients are still added.
               link.setAccessControl ( false );
               recipient = application.getDocument ( link );
               allUsers.addDocument ( recipient, (byte) 1 );
            } catch ( Exception ex ) {
               errors.addElement ( ex );
            }
         }
      }
      return errors;
   }


   /**
    * Mails the action's groups and recipients without an attachment.
    */
   protected Vector sendMail ( Application application, Document action, String subject, String message ) {
      return sendMail ( application, action, subject, message, null );
   }


   /**
    * Collects the action's groups and recipients, sends one mail to them, and returns lookup and
    * send errors in one Vector.
    */
   protected Vector sendMail ( Application application, Document action, String subject, String message, EMailPart mailPart ) {
      CollectionDocument allUsers = new CollectionDocumentImpl ( application, "" );
      Vector errors = getEmployees ( application, action, allUsers );
      merge ( application, errors, sendMail ( application, allUsers, subject, message, mailPart ) );
      return errors;
   }


   protected Vector sendMail ( Application application, Document action, CollectionDocument employees, String subject, String message ) {
      return sendMail ( application, action, employees, subject, message, null );
   }


   /**
    * The given employees are added after the action's own groups and recipients before the mail is
    * sent.
    */
   protected Vector sendMail ( Application application, Document action, CollectionDocument employees, String subject, String message, EMailPart mailPart ) {
      CollectionDocument allUsers = new CollectionDocumentImpl ( application, "" );
      Vector errors = getEmployees ( application, action, allUsers );
      allUsers.add ( employees, false, (byte) 1 );
      merge ( application, errors, sendMail ( application, allUsers, subject, message ) );
      return errors;
   }


   /**
    * Sends each employee link key of masterTable its own accumulated text, except those present in
    * allreadySent; a new mail is built per recipient because every text differs.
    */
   protected Vector sendMail ( Application application, Hashtable masterTable, CollectionDocument allreadySent, String subject ) {
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      String from = application.getSystemProperty ( "EMail" ).stringValue ( );
      String mailserver = application.getSystemProperty ( "MailServer" ).stringValue ( );
      Value mailServerPort = Server.getServer ( ).getServerProperty ( "MailServerPort", false );
      // The port falls back to 25 when the server has no MailServerPort property.
      int port = mailServerPort != null ? mailServerPort.intValue ( ) : 25;
      EMail mail = null;
      // A null subject is replaced by the TimedActionDefaultSubject customization, and if that is
      // null or cannot be read, by "Projectile".
      if ( subject == null )
         try {
            subject = projectile.getCustomization ( "Projectile" ).stringValue ( "TimedActionDefaultSubject" );
         } catch ( Exception ex ) {}
      if ( subject == null )
         subject = "Projectile";
      Vector errors = new Vector ( );
      // Exclusion compares each key link, wrapped in a Value, against the links in the collection
      // of allreadySent.
      Collection exceptions = allreadySent.getCollection ( );
      DocumentLink employeeLink;
      Document employee;
      Enumeration employees;
      employees = masterTable.keys ( );
      while ( employees.hasMoreElements ( ) ) {
         employeeLink = (DocumentLink) employees.nextElement ( );
         if ( exceptions.contains ( new Value ( employeeLink ) ) )
            continue;
         employeeLink.setAccessControl ( false );
         employee = null;
         try {
            employee = application.getDocument ( employeeLink );
         } catch ( Exception ex ) {
            errors.addElement ( ex );
            continue;
         }
         // Inactive employees and those without an Email are skipped without recording an error.
         if ( !employee.booleanValue ( "Active" ) )
            continue;
         String to = employee.stringValue ( "Email" );
         if ( to == null )
            continue;
         // The table value is the ItemString built by addText for this employee.
         String message = ((ItemString) masterTable.get ( employeeLink )).toString ( );
         try {
            // A failure for one recipient is recorded and the loop continues with the next key.
            mail = new EMail ( from, mailserver, new Integer ( port ), subject );
            mail.addText ( message );
            mail.sendTo ( to );
         } catch ( EMailException ex ) {
            errors.addElement ( ex );
         }
      }
      return errors;
   }


   /**
    * This function builds a new email object, sets all required properties,
    * and sends it to the emailaddresses of all active employees.
    * On problems the errorvector consists all exceptions during this action.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param employees   The employees who receive the email.
    * @param subject     The subject of the potential email.
    * @param message     The message text of the potential email.
    * @return The error vector with all problems during the sending.
    */
   public Vector sendMail ( Application application, CollectionDocument employees, String subject, String message ) {
      // Sends without attachment.
      return sendMail ( application, employees, subject, message, null );
   }


   /**
    * This function builds a new email object, sets all required properties,
    * and sends it to the emailaddresses of all active employees.
    * On problems the errorvector consists all exceptions during this action.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param employees   The employees who receive the email.
    * @param subject     The subject of the potential email.
    * @param message     The message text of the potential email.
    * @param mailPart    The attachement for the potential email.
    * @return The error vector with all problems during the sending.
    */
   public Vector sendMail ( Application application, CollectionDocument employees, String subject, String message, EMailPart mailPart ) {
      // Builds one mail and calls sendTo once per active employee with an Email; a failure while
      // building the mail stops all sending, while a failure for one address is recorded and the
      // rest still go out.
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      String from = application.getSystemProperty ( "EMail" ).stringValue ( );
      String mailserver = application.getSystemProperty ( "MailServer" ).stringValue ( );
      Value mailServerPort = Server.getServer ( ).getServerProperty ( "MailServerPort", false );
      int port = mailServerPort != null ? mailServerPort.intValue ( ) : 25;
      EMail mail = null;
      if ( subject == null )
         try {
            subject = projectile.getCustomization ( "Projectile" ).stringValue ( "TimedActionDefaultSubject" );
         } catch ( Exception ex ) {}
      if ( subject == null )
         subject = "Projectile";
      Vector errors = new Vector ( );
      Document employee;
      try {
         mail = new EMail ( from, mailserver, new Integer ( port ), subject );
         // A null message adds no text part, and a null mailPart adds no attachment.
         if ( message != null )
            mail.addText ( message );
         if ( mailPart != null )
            mail.add ( mailPart );
         for ( int i = 0; i < employees.getDocumentCount ( ); i++ ) {
            employee = employees.getDocument ( i );
            if ( !employee.booleanValue ( "Active" ) )
               continue;
            String to = employee.stringValue ( "Email" );
            if ( to == null )
               continue;
            try {
               mail.sendTo ( to );
            } catch ( EMailException ex ) {
               errors.addElement ( ex );
            }
         }
      } catch ( EMailException ex ) {
         errors.addElement ( ex );
      }
      return errors;
   }


   /**
    * This function builds a new email object, sets all required properties,
    * and sends it to the recipients of the action and to all employees given by link.
    * On problems the errorvector consists all exceptions during this action.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param action      The reminder action document to specify the default information for this action.
    * @param employees   Links to further employees who receive the email.
    * @param subject     The subject of the potential email.
    * @param message     The message text of the potential email.
    * @return The error vector with all problems during the sending.
    */
   protected Vector sendMail ( Application application, Document action, Collection employees, String subject, String message ) {
      // The action's recipients and the given links are merged into one collection, whose links
      // are then passed to the link-based sendMail and loaded again there.
      CollectionDocument allUsers = new CollectionDocumentImpl ( application, "" );
      Vector errors = getEmployees ( application, action, allUsers );
      for ( int i = 0; i < employees.size ( ); i++ )
         allUsers.addDocumentLink ( employees.get ( i ).documentLinkValue ( ), (byte) 1 );
      merge ( application, errors, sendMail ( application, allUsers.getCollection ( ), subject, message ) );
      return errors;
   }


   /**
    * This function builds a new email object, sets all required properties,
    * and sends it to the emailaddresses of all active employees given by link.
    * On problems the errorvector consists all exceptions during this action.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param employees   Links to the employees who receive the email.
    * @param subject     The subject of the potential email.
    * @param message     The message text of the potential email.
    * @return The error vector with all problems during the sending.
    */
   public Vector sendMail ( Application application, Collection employees, String subject, String message ) {
      // Each link is resolved with access control off; links that fail to load are recorded and
      // skipped, and the remaining employees are mailed.
      Vector errors = new Vector ( );
      CollectionDocument temp = new CollectionDocumentImpl ( application, "" );
      for ( int i = 0; i < employees.size ( ); i++ ) {
         DocumentLink link = employees.get ( i ).documentLinkValue ( );
         link.setAccessControl ( false );
         try {
            temp.addDocument ( application.getDocument ( link ), (byte) 1 );
         } catch ( Exception ex ) {
            errors.addElement ( ex );
         }
      }
      merge ( application, errors, sendMail ( application, temp, subject, message ) );
      return errors;
   }


   /**
    * This function solves the information out of a given project, organise and store
    * it in a string-type for later use. All informations collected in this way are
    * content out of the different systems but independent of an user or an action.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param project     The project you want to receive the informations for.
    * @return The organised itemstring with informations about the given project.
    */
   protected ItemString getProjectData ( Application application, Document project ) {
      // Builds a multi-line summary of one project: name, planned begin and end, actual and
      // estimated hours, actual and estimated internal cost, and a state line with the latest
      // report's State value and the computed percentage.
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      ComputationCache recalculateCache = projectile.getRecalculateCache ( );
      Project projectUtil = projectile.createProject ( project );
      ItemString projectState = new ItemString ( "\n" );
      projectState.add ( project.getDisplayName ( ) );
      Status times = projectUtil.getTime ( true, true, new Hashtable ( ), false );
      projectState.add ( application.getCaption ( "Project begin:" ) + project.stringValue ( "ProjectBeginDatePlanning" ) );
      projectState.add ( application.getCaption ( "Project end:" ) + project.stringValue ( "ProjectEndDatePlanning" ) );
      double percent = 0;
      // percent first holds the rounded actual hours; it becomes a percentage only once the
      // estimated time below is known.
      if ( times.getTime ( ) != null ) {
         Value time = times.getTime ( );
         time.round ( 2 );
         percent = time.doubleValue ( );
         projectState.add ( application.getCaption ( "Actual Project Time" ) + ": " + time.doubleValue ( ) + " h" );
      }
      if ( times.getEstimatedTime ( ) != null ) {
         Value time = times.getEstimatedTime ( );
         time.round ( 2 );
         // percent holds actual divided by estimated times 100, both rounded to two places. Example: 30 h
         // actual against 120 h estimated gives 25, which is appended followed by "%". An
         // estimate of 0 gives 100, and a missing estimate gives 0. With no actual time but an
         // estimate, the result is 0.
         if ( time.doubleValue ( ) != 0 )
            percent = percent * 100 / time.doubleValue ( );
         else
            percent = 100;
         projectState.add ( application.getCaption ( "Estimated Project Time" ) + ": " + time.doubleValue ( ) + " h" );
      } else percent = 0;
      try {
         // A cost failure is reported and the two cost lines are left out; the rest of the summary
         // is still built.
         Cost cost = projectUtil.getCost ( true, recalculateCache, null );
         String currency = cost.getCurrency ( );
         Value actual = cost.getInternalActual ( );
         Value estimated = cost.getInternalEstimated ( );
         projectState.add ( application.getCaption ( "Actual Project Cost" ) + ": " + actual.doubleValue ( ) + " " + currency );
         projectState.add ( application.getCaption ( "Estimated Project Cost" ) + ": " + estimated.doubleValue ( ) + " " + currency );
      } catch ( DatastoreException ex ) {
         application.handleException ( ex );
      }
      // Keeps the state document with the latest ReportDate: the candidate is replaced whenever it
      // compares earlier than the next one, so on equal dates the first one found stays;
      // unreadable states are reported and skipped.
      Collection states = project.collectionValue ( "States" );
      Document localState, state = null;
      DocumentLink localStateLink;
      for ( int i = 0; i < states.size ( ); i++ ) {
         localStateLink = states.get ( i ).documentLinkValue ( );
         localState = null;
         try {
            localState = application.getDocument ( localStateLink );
         } catch ( Exception ex ) {
            application.handleException ( ex );
            continue;
         }
         if ( state == null )
            state = localState;
         if ( state.dateTimeValue ( "ReportDate" ).compare ( localState.dateTimeValue ( "ReportDate" ) ) == -1 )
            state = localState;
      }
      String stateString = application.getCaption ( "Project State:" ) + " " + application.getCaption ( "Qualitativ" ) + " ";
      // Without any readable state the qualitative value shows as 0%.
      if ( state == null )
         stateString += "0%";
      else
         stateString += state.doubleValue ( "State" ) + "%";
      // The quantitative part is the percent computed above, printed as a double followed by "%".
      stateString += " " + application.getCaption ( "Quantitativ" ) + " " + percent + "%";
      projectState.add ( stateString );
      return projectState;
   }


   /**
    * Builds the combined report of every project matched by the Active and ParentProject
    * expressions, and adds each project's summary to the masterTable entry of each of its
    * ProjectManagers.
    */
   protected String getProjectState ( Application application, Hashtable masterTable ) {
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      CollectionDocument allProjects;
      Query q = new Query ( );
      q.setAccessControl ( false );
      q.setDocumentType ( "Project" );
      q.addQueryExpression ( new QueryExpression ( "Active", (byte) 0, new Value ( "Active" ) ) );
      q.addQueryExpression ( new QueryExpression ( "ParentProject", (byte) 0, new Value ( (byte) 8 ) ) );
      allProjects = application.performQuery ( q );
      // The combined report starts with a header naming the ProjectState action, and its parts are
      // separated by a dashed line.
      ItemString masterString = new ItemString ( "\n-----------------------------\n\n" );
      masterString.add ( "Projectile: "
              + application.getCaption ( "Action performed" ) + ": "
              + application.getCaption ( "ProjectState" ) + "\n" );
      for ( int i = 0; i < allProjects.getDocumentCount ( ); i++ ) {
         Document project = allProjects.getDocument ( i );
         Collection leaders = project.collectionValue ( "ProjectManagers" );
         // Projects with no ProjectManagers collection are left out of both the combined and the
         // individual reports.
         if ( leaders != null ) {
            ItemString projectState = getProjectData ( application, project );
            masterString.add ( projectState.toString ( ) );
            for ( int j = 0; j < leaders.size ( ); j++ )
               addText ( application, masterTable, leaders.get ( j ).documentLinkValue ( ), projectState, "ProjectState" );
         }
      }
      return masterString.toString ( );
   }


   /**
    * Reports every Job whose rounded actual hours exceed its rounded estimate; estimated 10.004
    * and actual 10.001 both round to 10.0 and are skipped, while 10.5 actual against 10.0
    * estimated is reported.
    */
   protected String getJobTimes ( Application application, Hashtable masterTable ) {
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      CollectionDocument allJobs;
      Query q = new Query ( );
      q.setAccessControl ( false );
      q.setDocumentType ( "Job" );
      allJobs = application.performQuery ( q );
      ItemString masterString = new ItemString ( "\n-----------------------------\n\n" );
      masterString.add ( "Projectile: "
              + application.getCaption ( "Action performed" ) + ": "
              + application.getCaption ( "Warning Job Times" ) + "\n" );
      for ( int i = 0; i < allJobs.getDocumentCount ( ); i++ ) {
         Document job = allJobs.getDocument ( i ), project = null;
         DocumentLink projectLink = job.documentLinkValue ( "Project" );
         // A failed project lookup is reported and the job is still checked, then treated as
         // having no project.
         if ( projectLink != null ) {
            projectLink.setAccessControl ( false );
            try {
               project = application.getDocument ( projectLink );
            } catch ( Exception ex ) {
               application.handleException ( ex );
            }
         }
         Job jobUtil = new Job ( job );
         try {
            // The estimate is evaluated as of now; a datastore failure for one job is reported and
            // that job skipped.
            double estimated = jobUtil.getEstimatedWorkingTime ( null, new DateTime ( ) ), actual = jobUtil.getActualTime ( ).getTime ( ).doubleValue ( );
            estimated = Value.round ( estimated, 2 );
            actual = Value.round ( actual, 2 );
            if ( actual <= estimated ) continue;
            ItemString jobState = new ItemString ( "\n" );
            jobState.add ( job.getDisplayName ( ) );
            jobState.add ( application.getCaption ( "Estimated Time" ) + ": " + estimated + " h " );
            jobState.add ( application.getCaption ( "Actual Time" ) + ": " + actual + " h " );
            // Only jobs with a loaded project get the project summary and go into the individual
            // reports; the managers are read from the job's own ProjectManagers field.
            if ( project != null ) {
               Collection leaders = job.collectionValue ( "ProjectManagers" );
               if ( leaders != null ) {
                  ItemString projectState = getProjectData ( application, project );
                  jobState.add ( projectState.toString ( ) );
                  for ( int j = 0; j < leaders.size ( ); j++ )
                     addText ( application, masterTable, leaders.get ( j ).documentLinkValue ( ), jobState, "JobTimes" );
               }
            } else
               jobState.add ( application.getCaption ( "No Project for this job" ) );
            masterString.add ( jobState.toString ( ) );
         } catch ( DatastoreException ex ) {
            application.handleException ( ex );
         }
      }
      return masterString.toString ( );
   }


   /**
    * Checks billed foreign invoices and invoice headers against the Receipt of the first linked
    * payment, and sends one combined list of those underpaid only if at least one is found.
    */
   protected Vector reminderPayment ( Application application, Document action ) {
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      Query q = new Query ( );
      q.setAccessControl ( false );
      // The same Query object is reused with another document type, since it carries no other
      // expressions.
      q.setDocumentType ( "ForeignInvoice" );
      CollectionDocument foreignInvoices = application.performQuery ( q );
      q.setDocumentType ( "InvoiceHeader" );
      CollectionDocument invoices = application.performQuery ( q );
      Vector errors = new Vector ( );
      String currency = projectile.getDefaultCurrency ( ).stringValue ( "PrintConstant" );
      String subject = action.stringValue ( "MailSubject" );
      ItemString message = new ItemString ( "\n-----------------------------\n\n" );
      message.add ( "Projectile: "
              + application.getCaption ( "Action performed" ) + ": "
              + application.getCaption ( "Reminder Payment" ) + "\n" );
      boolean send = false;
      for ( int i = 0; i < foreignInvoices.getDocumentCount ( ); i++ ) {
         Document foreignInvoice = foreignInvoices.getDocument ( i );
         Value paymentValue = foreignInvoice.getValue ( "ForeignPayments" );
         // Invoices with no status, a status other than "Billed", or an empty payment list are
         // skipped before any payment is loaded.
         if ( foreignInvoice.getValue ( "InvoiceStatus" ).isNull ( ) ) continue;
         if ( !foreignInvoice.stringValue ( "InvoiceStatus" ).equals ( "Billed" ) ) continue;
         Collection payments = paymentValue.collectionValue ( );
         if ( payments.size ( ) == 0 ) continue;
         double payed, amount = foreignInvoice.doubleValue ( "InvoiceTotal" );
         DocumentLink paymentLink = payments.get ( 0 ).documentLinkValue ( );
         paymentLink.setAccessControl ( false );
         Document payment = null;
         try {
            payment = application.getDocument ( paymentLink );
         } catch ( Exception ex ) {
            errors.addElement ( ex );
            continue;
         }
         payed = payment.doubleValue ( "Receipt" );
         // InvoiceTotal 1000 with Receipt 800 lists a difference of 200 in the default currency's
         // PrintConstant; a Receipt equal to or above the total is not listed.
         if ( payed < amount ) {
            send = true;
            message.add ( foreignInvoice.getDisplayName ( ) + "\n"
                    + application.getCaption ( "Document", "InvoiceTotal" ) + ": " + amount + " " + currency + "\n"
                    + application.getCaption ( "Received" ) + ": " + payed + " " + currency + "\n"
                    + application.getCaption ( "Difference" ) + ": " + (amount - payed) + " " + currency + "\n" );
         }
      }
      for ( int i = 0; i < invoices.getDocumentCount ( ); i++ ) {
         Document invoice = invoices.getDocument ( i );
         Value paymentValue = invoice.getValue ( "Payments" );
         if ( invoice.getValue ( "InvoiceStatus" ).isNull ( ) ) continue;
         if ( !invoice.stringValue ( "InvoiceStatus" ).equals ( "Billed" ) ) continue;
         Collection payments = paymentValue.collectionValue ( );
         if ( payments.size ( ) == 0 ) continue;
         double payed, amount = invoice.doubleValue ( "InvoiceTotal" );
         DocumentLink paymentLink = payments.get ( 0 ).documentLinkValue ( );
         paymentLink.setAccessControl ( false );
         Document payment = null;
         try {
            payment = application.getDocument ( paymentLink );
         } catch ( Exception ex ) {
            errors.addElement ( ex );
            continue;
         }
         payed = payment.doubleValue ( "Receipt" );
         if ( payed < amount ) {
            send = true;
            message.add ( invoice.getDisplayName ( ) + "\n"
                    + application.getCaption ( "Document", "InvoiceTotal" ) + ": " + amount + " " + currency + "\n"
                    + application.getCaption ( "Received" ) + ": " + payed + " " + currency + "\n"
                    + application.getCaption ( "Difference" ) + ": " + (amount - payed) + " " + currency + "\n" );
         }
      }
      // Without any underpaid invoice no mail is sent, though load errors are still returned.
      if ( send )
         merge ( application, errors, sendMail ( application, action, subject, message.toString ( ) ) );
      return errors;
   }


   /**
    * Appends every element of source to target in order, leaving source unchanged.
    */
   protected void merge ( Application application, Vector target, Vector source ) {
      for ( int i = 0; i < source.size ( ); i++ )
         target.addElement ( source.elementAt ( i ) );
   }


   /**
    * This function searches for the itemstring for the given employee and
    * adds the new text and updates the hashtable which is known by the
    * masterTable parameter.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    * @param masterTable The table with all individual texts for the employees.
    * @param employee    A direct link to an employee, needed to find the individual text.
    * @param message     The new text which has to be added to the individual text.
    * @param type        The type of the text which is describe the source of the text.
    */
   protected void addText ( Application application, Hashtable masterTable, DocumentLink employee, ItemString message, String type ) {
      // The first text for an employee opens the entry with a header naming the action by the
      // caption of type; later texts are appended to the same ItemString, so a manager of several
      // projects gets a single mail covering all of them.
      ItemString employeeMessage = (ItemString) masterTable.get ( employee );
      if ( employeeMessage == null ) {
         employeeMessage = new ItemString ( "\n-----------------------------\n\n" );
         employeeMessage.add ( "Projectile: "
                 + application.getCaption ( "Action performed" ) + ": "
                 + application.getCaption ( type ) + "\n" );
         masterTable.put ( employee, employeeMessage );
      }
      employeeMessage.add ( message.toString ( ) );
   }


   /**
    * This function update the collection "AvailableDocumentTypesTimedAction",
    * it's getting all charts and adds this list to the collection.
    *
    * @param application The application object needed to access the
    *                    functions of the v 2.0 infodesire API.
    */
   protected static void setDocumentTypes ( Application application ) {
      // Replaces the previous contents with the entries of the chart collection.
      Collection documentTypes = application.getCollectionManager ( ).getCollection ( "AvailableDocumentTypesTimedAction" );
      documentTypes.clear ( );
      documentTypes.add ( application.getCollectionManager ( ).getCollection ( "AvailableCharts" ), true, (byte) 3 );
   }


   /**
    * Returns the reminder text for one employee listing each working day from begin through end
    * that has no WorkingTime entry and, when trackings also count, no time tracking on one of the
    * employee's jobs; returns null when no day is missing.
    */
   protected String getReminderTimeEntryMessage ( Application application, Document employee, String message, DateTime begin, DateTime end, boolean useWorkingTimes ) {
      Projectile projectile = (Projectile) application.getData ( "Projectile" );
      // Working days are decided by the calendar of the employee's Filiale.
      Calendar calendar = projectile.getCalendar ( employee.stringValue ( "Filiale" ) );
      CollectionDocument workingTimes = null, timeTrackings = null, jobs = null;
      Query q = new Query ( );
      q.setAccessControl ( false );
      // The employee's WorkingTime entries in the period are loaded once and then filtered per day
      // in memory.
      q.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( begin ) ) );
      q.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
      q.addQueryExpression ( new QueryExpression ( "Employee", (byte) 0, new Value ( new DocumentLink ( employee ) ) ) );
      q.setDocumentType ( "WorkingTime" );
      workingTimes = application.performQuery ( q );
      // Time trackings in the period are loaded for all employees, together with the employee's
      // jobs; a tracking counts only if its Job matches one of those jobs.
      if ( !useWorkingTimes ) {
         q = new Query ( );
         q.setAccessControl ( false );
         q.addQueryExpression ( new QueryExpression ( "Date", (byte) 5, new Value ( begin ) ) );
         q.addQueryExpression ( new QueryExpression ( "Date", (byte) 3, new Value ( end ) ) );
         q.setDocumentType ( "TimeTracking" );
         timeTrackings = application.performQuery ( q );
         q = new Query ( );
         q.setAccessControl ( false );
         q.addQueryExpression ( new QueryExpression ( "Employee", (byte) 0, new Value ( new DocumentLink ( employee ) ) ) );
         q.setDocumentType ( "Job" );
         jobs = application.performQuery ( q );
      }
      Vector daysMissed = new Vector ( );
      DateTime actualDay = new DateTime ( begin );
      int i;
      while ( actualDay.compare ( end ) != 1 ) // actualDay <= end
      {
         // A non-zero isWorkingDay result counts as a working day; other days are never reported.
         if ( calendar.isWorkingDay ( actualDay ) != 0 ) {
            Query dayQuery = new Query ( );
            dayQuery.addQueryExpression ( new QueryExpression ( "Date", (byte) 0, new Value ( actualDay ) ) );
            CollectionDocument dayEntries = workingTimes.filterDocuments ( dayQuery );
            if ( dayEntries.getDocumentCount ( ) == 0 ) // no working time for this day
            {
               boolean ok = false;
               if ( !useWorkingTimes ) // check the time trackings on the employee's jobs
               {
                  // One tracking on any of the employee's jobs is enough to accept the day, so the
                  // loop stops at the first match.
                  dayEntries = timeTrackings.filterDocuments ( dayQuery );
                  for ( int i2 = 0; i2 < dayEntries.getDocumentCount ( ); i2++ ) // each timetracking on this day
                  {
                     Document tt = dayEntries.getDocument ( i2 );
                     // is the job one of the employee's jobs
                     Query jobQuery = new Query ( );
                     jobQuery.addQueryExpression ( new QueryExpression ( "Job", (byte) 0, tt.getValue ( "Job" ) ) );
                     if ( jobs.filterDocuments ( jobQuery ).getDocumentCount ( ) != 0 ) {
                        ok = true;
                        break;
                     }
                  }
               }
               if ( !ok )
                  daysMissed.addElement ( new DateTime ( actualDay ) );
            }
         }
         actualDay.add ( java.util.Calendar.DAY_OF_YEAR, 1 );
      }
      if ( daysMissed.size ( ) == 0 )
         return null;
      ItemString messageBody = new ItemString ( "\n" );
      // A Monday to Friday period with entries missing on Tuesday and Thursday produces two lines,
      // each the caption followed by that day's date string.
      for ( i = 0; i < daysMissed.size ( ); i++ )
         messageBody.add ( application.getCaption ( "Please Enter working time for" ) + " "
                 + ((DateTime) daysMissed.elementAt ( i )).getDateString ( ) );
      return message + "\n"
              + application.getCaption ( "Checked Period:" ) + " "
              + begin.getDateString ( ) + " - " + end.getDateString ( )
              + "\n\n" + messageBody.toString ( );
   }


   /**
    * Runs the script file named by the action's Text, taken relative to ApplicationPath, in the
    * application's interpreter.
    */
   protected void performJavaScriptAction ( Application application, Document action ) {
      Interpreter interpreter = application.getInterpreter ( );
      interpreter.start ( );
      String scriptFile = action.stringValue ( "Text" );
      CollectionDocument employees = new CollectionDocumentImpl ( application, "" );
      // Recipients are collected before the script runs and exposed as allEmployees; timedAction
      // hands the script this object, including its public sendMail methods.
      getEmployees ( application, action, employees );
      interpreter.exportObject ( "allEmployees", employees );
      interpreter.exportObject ( "timedAction", this );
      try {
         String applicationPath = application.getSystemProperty ( "ApplicationPath" ) + File.separator;
         File file = new File ( applicationPath + scriptFile );
         // A file whose canonical path is not below the application path is rejected with an
         // IOException, which is reported like any other script failure.
         if ( !isInsideDirectory ( new File ( applicationPath ), file ) )
            throw new IOException ( "Script file is not located below the application path: " + scriptFile );
         StringBuffer script = new StringBuffer ( );
         // Each byte read becomes one char of the script text, so bytes are not decoded through a
         // character set.
         RandomAccessFile data = new RandomAccessFile ( file, "r" );
         try {
            for ( int i = 0; i < data.length ( ); i++ )
               script.append ( (char) data.read ( ) );
         } finally {
            data.close ( );
         }
         interpreter.run ( "timedAction_script", script.toString ( ) );
      } catch ( Exception ex ) {
         application.handleException ( ex );
      }
      // stop runs after success and after handled failures alike, since the catch does not
      // rethrow.
      interpreter.stop ( );
   }


   /**
    * Compares canonical paths, which resolves ".." parts and symbolic links before the prefix
    * test.
    */
   private static boolean isInsideDirectory ( File directory, File file ) throws IOException {
      String directoryPath = directory.getCanonicalPath ( );
      // Appending a separator keeps a sibling such as "/app2/x" from matching the directory
      // "/app".
      if ( !directoryPath.endsWith ( File.separator ) )
         directoryPath += File.separator;
      return file.getCanonicalPath ( ).startsWith ( directoryPath );
   }


   /**
    * Lists time tracking entries matched by the Times and Date expressions, sorted by Date, and
    * adds each warning to the masterTable entry of the job's employee or of the single
    * Administrator employee.
    */
   protected String getRunningJobs ( Application application, Hashtable masterTable ) {
      Query q = new Query ( );
      q.setAccessControl ( false );
      q.setDocumentType ( "TimeTracking" );
      q.addQueryExpression ( new QueryExpression ( "Times", (byte) 8, new Value ( ">" ) ) );
      q.addQueryExpression ( new QueryExpression ( "Date", (byte) 2, new Value ( new DateTime ( ), (byte) 4 ) ) );
      Sorting sorting = new Sorting ( application );
      sorting.sort ( "Date", true );
      q.setSorting ( sorting );
      CollectionDocument allTracking = application.performQuery ( q );
      Query adminQuery = new Query ( );
      adminQuery.setAccessControl ( false );
      adminQuery.setDocumentType ( "Employee" );
      adminQuery.addQueryExpression ( new QueryExpression ( "Employee", (byte) 0, new Value ( "Administrator" ) ) );
      CollectionDocument allAdmins = application.performQuery ( adminQuery );
      DocumentLink admin = null;
      // An admin is used only when exactly one Employee matching "Administrator" is found;
      // otherwise entries without a unique job appear only in the combined report.
      if ( allAdmins.getDocumentCount ( ) == 1 )
         admin = allAdmins.getDocumentLink ( 0 );
      ItemString totalMessage = new ItemString ( "\n-----------------------------\n\n" );
      for ( int i = 0; i < allTracking.getDocumentCount ( ); i++ ) {
         Document tracking = allTracking.getDocument ( i );
         Query jobQuery = new Query ( );
         jobQuery.setAccessControl ( false );
         jobQuery.setDocumentType ( "Job" );
         jobQuery.addQueryExpression ( new QueryExpression ( "Job", (byte) 0, tracking.getValue ( "Job" ) ) );
         CollectionDocument allJobs = application.performQuery ( jobQuery );
         DocumentLink employee = admin;
         ItemString message = new ItemString ( "\n-----------------------------\n\n" );
         // A tracking whose Job matches exactly one Job document is attributed to that job's
         // Employee; zero or several matches give the no-job warning addressed to the admin.
         if ( allJobs.getDocumentCount ( ) == 1 ) {
            employee = allJobs.getDocument ( 0 ).documentLinkValue ( "Employee" );
            message.add ( application.getCaption ( "Warning: job still running" ) + ": "
                    + tracking.stringValue ( "Date" ) + ", "
                    + allJobs.getDocument ( 0 ).getDisplayName ( ) );
         } else {
            message.add ( application.getCaption ( "Warning: no job for still-running timetracking entry" ) + ": "
                    + tracking.stringValue ( "Date" ) + ", "
                    + tracking.stringValue ( "Job" ) );
         }
         // When no employee is known the warning still appears in the combined report but in
         // nobody's individual mail.
         if ( employee != null )
            addText ( application, masterTable, employee, message, "RunningJobs" );
         totalMessage.add ( message.toString ( ) );
      }
      return totalMessage.toString ( );
   }

}
