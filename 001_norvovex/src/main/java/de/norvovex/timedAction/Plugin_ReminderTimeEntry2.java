/*
 * Sends each employee a reminder listing the days in a period on which no time was recorded.
 * getSources supplies the Employee documents filtered on Active being true. For each such
 * employee, performAction narrows the period to the hire date and gathers the employee's Job
 * links. It then walks the days, checking the branch calendar, WorkingTime and TimeTracking
 * records, and queues one mail per recipient from timedActions.getEmployees plus one to the
 * employee. The overload taking a single DocumentLink does nothing, so all work happens in the
 * collection overload.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;

import java.util.Hashtable;
import java.util.Vector;

class Plugin_ReminderTimeEntry2
    implements TimedActionPlugin
{

    /**
     * The application argument is not stored; only timedActions is kept, and getRecipients needs
     * it.
     */
    public Plugin_ReminderTimeEntry2
        (Application application, TimedAction2 xTimedActions )
    {
        timedActions = xTimedActions;
    }


    public boolean doesHandle
        ( Document xAction )
    {
        // Both the hasValue and the null check come before equals, so an action without an Option,
        // or with a null one, yields false instead of failing.
        if ( xAction.hasValue("Option")
             &&
             xAction.stringValue("Option") != null
             &&
             xAction.stringValue("Option").equals("Reminder TimeEntry Employee") )
        {
            return true;
        }

        return false;
    }


    public boolean isActionSplittedByUsers
        ( Document xAction )
    {
        return false;
    }


    public CollectionDocument getSources
        ( Application xApplication, Document xAction )
    {
        // performQuery auf Employees

        Query q = new Query();
        // Access control is switched off here and on every later query in this class, so the
        // running user's rights do not narrow the results.
        q.setAccessControl(false);
        q.setDocumentType("Employee");
        q.setSpecialProperty("SQL_LoadAll", new Value(true) );

        q.addQueryExpression
            ( new QueryExpression( "Active", (byte) 0, new Value( true ) ) );

        return xApplication.performQuery( q );
    }


    public CollectionDocument getRecipients
        ( Application xApplication,
          Document xAction,
          Document xSource )
    {
        // xSource is ignored, so every employee's reminder goes to the same recipient list
        // configured on the action.
        return timedActions.getEmployees( xApplication, xAction );
    }


    public void performAction
        ( Application xApplication,
          Document xAction,
          Document xSource,
          DocumentLink xRecipient,
          Hashtable xMailTable )
    {
    }


    public void performAction
        ( Application xApplication,
          Document xAction,
          Document xSource,
          CollectionDocument xRecipients,
          Hashtable xMailTable )
    {
        Projectile projectile
            = (Projectile) xApplication.getData( "Projectile" );

        // Zeitraumgrenzen ermitteln

        DateTime firstDay = xAction.dateValue( "FirstOccurrence" );

        // lastDay starts at the current date and is moved by -1 on DateTime field 6. The loop
        // below moves currentDay by +1 on the same field and includes lastDay itself.
        DateTime lastDay
            = new Value( new DateTime()).dateValue();
        lastDay.add( 6, -1);

        // When present, the additional information overrides each end separately: DateTime01
        // replaces firstDay and DateTime02 replaces lastDay, each only if it is set.
        Document ai = xAction.getAdditionalInformation(false);

        if ( ai != null )
        {
            if ( ai.dateTimeValue("DateTime01") != null )
                firstDay = ai.dateTimeValue("DateTime01");
            if ( ai.dateTimeValue("DateTime02") != null )
                lastDay = ai.dateTimeValue("DateTime02");
        }

        if ( xSource.dateTimeValue( "DateHired" ) != null )
        {
            // When firstDay.compare(DateHired) is negative, the start moves to the hire date, so
            // days before employment are not reported.
            if (    firstDay.compare( xSource.dateTimeValue( "DateHired" ) )
                    <
                    0 )
            {
                firstDay = xSource.dateTimeValue( "DateHired" );
            }
        }

        // Ermittle Job-Link

        Query q = new Query();
        q.setAccessControl(false);

        q.setDocumentType("Job");
        q.addQueryExpression
            ( new QueryExpression( "Employee",
                                   (byte) 0,
                                   new Value
                                   ( new DocumentLink( xSource ) ) ) );

        CollectionDocument jobLinks
            = xApplication.performQuery( q );

        QueryExpression ss_job = null;

        // With one link, ss_job is a single expression. With several, they are combined by the
        // QueryExpression(boolean, array) constructor with false. With none, ss_job stays null and
        // TimeTracking is not checked at all.
        if ( jobLinks.getDocumentCount() == 1 )
        {
            ss_job
                = new QueryExpression
                ( "Job",
                  (byte) 0,
                  jobLinks.getDocument(0).getValue( "Job" ) );
        }
        else if ( jobLinks.getDocumentCount() > 1 )
        {
            QueryExpression jobExpressions[]
                = new QueryExpression[ jobLinks.getDocumentCount() ];

            for ( int i = 0; i < jobLinks.getDocumentCount(); i++ )
            {
                jobExpressions[ i ]
                     = new QueryExpression
                     ( "Job",
                       (byte) 0,
                       jobLinks.getDocument( i ).getValue( "Job" ) );
            }

            ss_job
                = new QueryExpression( false,
                                       jobExpressions );
        }

        // Zu prüfende Arbeitstage für den Mitarbeiter ermitteln

        Calendar calendar
            = projectile.getCalendar( xSource.stringValue( "Filiale" ) );

        // Holds a separate DateTime for each day to report, in ascending order.
        Vector days  = new Vector();

        // A copy is needed because add changes the object in place, and firstDay may be the very
        // value held by the action or the employee document.
        DateTime currentDay = new DateTime( firstDay );

        while ( currentDay.compare( lastDay ) <= 0 )
        {
            // If no calendar exists for the employee's Filiale, no day passes this test, so
            // nothing is collected and no mail is sent. Days for which isWorkingDay returns 2 are
            // skipped.
            if ( calendar != null
                 &&
                 calendar.isWorkingDay( currentDay ) != 2 )
            {
                // Nur Tage ohne hinterlegte Arbeitszeit werden geprüft

                q = new Query();
                q.setAccessControl(false);

                q.setDocumentType("WorkingTime");
                q.addQueryExpression
                    ( new QueryExpression( "Employee", (byte) 0, new Value
                                           ( new DocumentLink( xSource ) ) ) );
                q.addQueryExpression
                    ( new QueryExpression( "Date", (byte) 0, new Value
                                           ( currentDay ) ) );

                // Any WorkingTime record for this employee and date excludes the day.
                if ( xApplication.performQuery( q ).getDocumentCount() == 0 )
                {
                    if ( ss_job != null )
                    {
                        // Es muss ein Timetracking mit einer Zeit > 0
                        // vorhanden sein

                        q = new Query();
                        q.setAccessControl(false);

                        q.setDocumentType("TimeTracking");
                        q.addQueryExpression(ss_job);
                        q.addQueryExpression
                            ( new QueryExpression( "Date", (byte) 0, new Value
                                                   ( currentDay ) ) );
                        q.addQueryExpression
                            ( new QueryExpression( "Time", (byte) 4, new Value
                                                   ( 0.0d ) ) );

                        // The day is reported only when no TimeTracking on the employee's jobs for
                        // that date matches the Time condition.
                        if ( xApplication.performQuery( q ).getDocumentCount()
                             == 0 )
                        {
                            // A copy is stored because currentDay keeps being changed by the add
                            // at the end of the loop. Storing currentDay itself would leave every
                            // element showing the final date.
                            days.addElement( new DateTime( currentDay ) );
                        }
                    }
                    else
                    {
                        // Without Job links, a missing WorkingTime record alone is enough to
                        // report the day.
                        days.addElement( new DateTime( currentDay ) );
                    }
                }
            }

            currentDay.add( 6, 1 );
        }

        // An empty list sends nothing to anyone.
        if ( days.size() != 0 )
        {
            // Mail senden

            String mailContent
                = xSource.getDisplayName()
                  + " "
                  + xApplication.getCaption
                     ( "TimedActions",
                       "has tracked no time on the following days:" )
                  + "<br><br>";

            // Each date adds its date string plus a <br>. Two days give the name, the caption,
            // <br><br>, then date1<br>date2<br>.
            for ( int i = 0; i < days.size(); i++ )
            {
                mailContent
                    =   mailContent
                      + ( (DateTime) days.elementAt( i )).getDateString()
                      + "<br>";
            }

            // Each recipient gets its own addMail call into xMailTable. An EMailException for one
            // recipient goes to ExceptionHandler and the loop continues with the next.
            for ( int i = 0; i < xRecipients.getDocumentCount(); i++ )
            {
                try
                {
                    manager.addMail
                        ( xMailTable,
                          xRecipients.getDocumentLink( i ),
                          xApplication.getCaption("TimedActions",
                                                  "Reminder TimeEntry"),
                          xSource.getDisplayName(),
                          mailContent );
                }
                catch ( EMailException ex )
                {
                    ExceptionHandler.handle( ex );
                }
            }

            // The employee's own copy is queued last, in its own try, so a failure there cannot
            // stop the mails to the recipients, and theirs cannot stop this one.
            try
            {
                manager.addMail
                    ( xMailTable,
                      new DocumentLink( xSource ),
                      xApplication.getCaption("TimedActions",
                                              "Reminder TimeEntry"),
                      xSource.getDisplayName(),
                      mailContent );
            }
            catch ( EMailException ex )
            {
                ExceptionHandler.handle( ex );
            }
        }
    }



// ---
// Protected
// ---

    protected TimedActionManager manager = Server.getServer().getTimedActionManager();

    /**
     * Set once by the constructor and used only to resolve recipients.
     */
    protected TimedAction2 timedActions;
}
