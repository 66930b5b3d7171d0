/*
 * Warns the configured recipients about jobs whose planned end date falls before a cutoff. The
 * cutoff is the current date plus Number01 days from the action's additional information.
 * getSources merges two Job queries that share the same Closed and EndDatePlanning filters but
 * differ in how they filter Project. For each resulting job, performAction queues one mail per
 * recipient from timedActions.getEmployees, naming the job and its planned end date.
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

import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Hashtable;

class Plugin_WarningJobEndDate
    implements TimedActionPlugin
{

    public Plugin_WarningJobEndDate
        (Application application, TimedAction2 xTimedActions )
    {
        timedActions = xTimedActions;
    }


    public boolean doesHandle
        ( Document xAction )
    {
        // Matches only actions whose Option is exactly "Warning Job End Date"; a missing or null
        // Option returns false.
        if ( xAction.hasValue("Option")
             &&
             xAction.stringValue("Option") != null
             &&
             xAction.stringValue("Option").equals("Warning Job End Date") )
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
        // Jobs, deren geplantes Ende vor dem Stichtag liegt

        DateTime endDate
            = new Value( new DateTime()).dateValue();

        // Without additional information, the cutoff is the current date. Otherwise Number01 days
        // are added through java.util.Calendar.DATE, so 14 gives two weeks ahead and a negative
        // value moves the cutoff into the past.
        Document ai = xAction.getAdditionalInformation(false);

        if ( ai != null )
        {
            endDate.add( Calendar.DATE, ai.intValue("Number01") );
        }


        // The first query keeps jobs whose Project equals the byte value 8.
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Job");
        q.add("Closed", "=", new Value((byte)4) );
        q.add("EndDatePlanning", "<", new Value( endDate ) );
        q.add("Project", "=", new Value((byte)8));
        CollectionDocument jobs = xApplication.performQuery(q);

        // The second query follows the Project link through "->" and keeps jobs whose project's
        // Active field is either "Active" or "Advance".
        q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Job");
        q.add("Closed", "=", new Value((byte)4) );
        q.add("EndDatePlanning", "<", new Value( endDate ) );
        q.add("Project", "->", "Project" );
        q.add( Query.or( Query.exp("Project.Active", "=", new Value("Active") ),
                         Query.exp("Project.Active", "=", new Value("Advance") ) ) );

        // The second result is appended to the first collection, which is then returned as the
        // full source list.
        jobs.add( xApplication.perform(q), false );

        return jobs;
    }


    public CollectionDocument getRecipients
        ( Application xApplication,
          Document xAction,
          Document xSource )
    {
        // The same recipient list applies to every job, whatever xSource is.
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

        // The body is the caption, a space, the planned end date string, ": " and the job's
        // display name. An EMailException for one recipient is handled and the loop continues.
        for ( int i = 0; i < xRecipients.getDocumentCount(); i++ )
        {
            try
            {
                manager.addMail
                    ( xMailTable,
                      xRecipients.getDocumentLink( i ),
                      xApplication.getCaption("TimedActions",
                                              "Warning Job End Date"),
                      xSource.getDisplayName(),
                      xApplication.getCaption("TimedActions",
                                              "Job should have ended on")
                      + " "
                      + xSource.dateTimeValue("EndDatePlanning").getDateString()
                      + ": "
                      + xSource.getDisplayName() );
            }
            catch ( EMailException ex2 )
            {
                ExceptionHandler.handle( ex2 );
            }
        }
    }


// ---
// Protected
// ---

    protected TimedActionManager manager = Server.getServer().getTimedActionManager();

    /**
     * Set once by the constructor; getRecipients needs it.
     */
    protected TimedAction2 timedActions;
}
