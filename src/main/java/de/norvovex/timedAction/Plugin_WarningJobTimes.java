/*
 * Warns when a job's actual time has reached or passed its estimated time. getSources returns
 * every Job document. performAction returns early unless ActualTime is at least EstimatedTime, and
 * otherwise builds a body of the job name and both times. If the job's project can be loaded, the
 * mail goes to each of its ProjectManagers and to the action's recipients. Otherwise a "No Project
 * for this job" line is added and only the action's recipients get it.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.ItemString;

import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

class Plugin_WarningJobTimes
    implements TimedActionPlugin
{

    public Plugin_WarningJobTimes
        (Application application, TimedAction2 xTimedActions )
    {
        timedActions = xTimedActions;
    }


    public boolean doesHandle
        ( Document xAction )
    {
        // Matches only actions whose Option is exactly "Warning Job Times"; a missing or null
        // Option returns false.
        if ( xAction.hasValue("Option")
             &&
             xAction.stringValue("Option") != null
             &&
             xAction.stringValue("Option").equals("Warning Job Times") )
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
        // No filter is set, so every Job is a source and gets the time check on each run.
        Query q = new Query();
        q.setAccessControl(false);

        q.setDocumentType("Job");

        return xApplication.performQuery( q );
    }


    public CollectionDocument getRecipients
        ( Application xApplication,
          Document xAction,
          Document xSource )
    {
        // Recipients come from the action alone; the job's project managers are added inside
        // performAction.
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

        // Ist die tatsächliche Zeit >= der geplanten Zeit?

        double estimated
            = xSource.doubleValue( "EstimatedTime" );
        double actual
            = xSource.doubleValue( "ActualTime" );

        // Equal values still trigger a warning: estimated 10 with actual 10 continues, while
        // estimated 10.5 with actual 10 returns at once.
        if ( estimated > actual )
            return;

        DocumentLink projectLink
            = xSource.documentLinkValue( "Project" );

        Document project = null;

        if ( projectLink != null )
        {
            // Access control is switched off on the link before loading, so the user's rights do
            // not hide the project.
            projectLink.setAccessControl(false);

            try
            {
                // If loading throws, the exception goes to handleException and project stays null,
                // so the job is treated like one without a project.
                project = xApplication.getDocument( projectLink );
            }
            catch ( Exception ex )
            {
                xApplication.handleException( ex );
            }
        }

        // Rounding happens after the comparison, so the decision uses the raw values and only the
        // mail text shows the rounded ones.
        estimated = Value.round( estimated, 2 );
        actual = Value.round( actual, 2 );

        // Built with "\n" as its argument; each add below contributes one entry of the mail body.
        ItemString jobState
            = new ItemString("\n");

        jobState.add
            ( xSource.getDisplayName() );
        jobState.add
            ( xApplication.getCaption("EstimatedTime")
              +
              ": "
              +
              estimated
              +
              " h " );
        jobState.add
            ( xApplication.getCaption("ActualTime")
              +
              ": "
              +
              actual
              +
              " h " );

        if ( project != null )
        {
            Collection leaders
                = project.collectionValue( "ProjectManagers" );

            // A null ProjectManagers collection skips the manager mails, but the action's
            // recipients below are still mailed.
            if ( leaders != null )
            {
                for ( int j = 0; j < leaders.size(); j++ )
                {
                    try
                    {
                        // Each manager entry is turned into a recipient with documentLinkValue. A
                        // failing mail is handled and the loop moves on to the next manager.
                        manager.addMail
                            ( xMailTable,
                              leaders.get(j).documentLinkValue(),
                              xApplication.getCaption("TimedActions",
                                                      "Warning Job Times"),
                              xSource.getDisplayName(),
                              jobState.toString() );
                    }
                    catch ( EMailException ex2 )
                    {
                        ExceptionHandler.handle( ex2 );
                    }
                }
            }

            // The action's recipients get the same body after the managers. Each recipient is a
            // separate addMail call, whether or not they are also a manager.
            for ( int i = 0; i < xRecipients.getDocumentCount(); i++ )
            {
                try
                {
                    manager.addMail
                        ( xMailTable,
                          xRecipients.getDocumentLink( i ),
                          xApplication.getCaption("TimedActions",
                                                  "Warning Job Times"),
                          xSource.getDisplayName(),
                          jobState.toString() );
                }
                catch ( EMailException ex2 )
                {
                    ExceptionHandler.handle( ex2 );
                }
            }

        }
        else
        {
            // This extra line is added only on this branch, so mails about jobs with a project
            // never contain it.
            jobState.add(
                          xApplication.getCaption
                          (
                             "No Project for this job"));

            for ( int i = 0; i < xRecipients.getDocumentCount(); i++ )
            {
                try
                {
                    manager.addMail
                        ( xMailTable,
                          xRecipients.getDocumentLink( i ),
                          xApplication.getCaption("TimedActions",
                          "Warning Job Times"),
                          xSource.getDisplayName(),
                          jobState.toString() );
                }
                catch ( EMailException ex2 )
                {
                    ExceptionHandler.handle( ex2 );
                }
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
