/*
 * Mails warnings about time-tracking entries picked by getSources, which filters TimeTracking
 * documents on Times and on Date against the current day and sorts them by Date. For each entry,
 * performAction looks up the Job documents matching the entry's Job value. With exactly one match,
 * the warning names that job and goes to every recipient and also to the job's Employee. Otherwise
 * only the recipients are told that no job was found, along with the raw Job text. All mails are
 * queued into mailTable through the server's TimedActionManager.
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
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

class Plugin_ReminderRunningJobs implements TimedActionPlugin
{
    protected TimedAction2 timedActions;
    protected TimedActionManager manager;

    public Plugin_ReminderRunningJobs( Application application, TimedAction2 timedActions )
    {
        manager = Server.getServer().getTimedActionManager();
        this.timedActions = timedActions;
    }

    public boolean doesHandle( Document action )
    {
        if( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null && action.stringValue( "Option" ).equals( "Reminder RunningJobs" ) )
        { return true; }

        return false;
    }

    public boolean isActionSplittedByUsers( Document action )
    { return false; }

    public CollectionDocument getRecipients( Application application, Document action, Document source )
    { return timedActions.getEmployees( application, action ); }


    public void performAction( Application application, Document action, Document source, CollectionDocument recipients, Hashtable mailTable )
    {
        Projectile projectile = (Projectile)application.getData( "Projectile" );

        Query jobQuery = new Query();
        jobQuery.setAccessControl( false );
        jobQuery.setDocumentType( "Job" );
        // Jobs are found by comparing their Job field with the entry's Job value, with access
        // control off.
        jobQuery.addQueryExpression( new QueryExpression( "Job", (byte)0, source.getValue( "Job" ) ) );
        CollectionDocument allJobs = application.performQuery( jobQuery );
        // Exactly one match is needed to name a job and its employee; zero matches or several
        // matches both fall through to the else branch.
        if( allJobs.getDocumentCount() == 1 )
        {
            DocumentLink employee = null;
            // employee is the Employee link of the single job. It is mailed after the recipient
            // loop, so an employee who is also a recipient gets addMail called twice for the same
            // entry.
            employee = allJobs.getDocument( 0 ).documentLinkValue( "Employee" );

            for( int i = 0; i < recipients.getDocumentCount(); i++ )
            {
                // The subject is the still-running caption. The body repeats it, followed by the
                // entry's Date string and the job's display name.
                try
                { manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder RunningJobs" ), application.getCaption( "TimedActions", "Warning: job still running" ), new StringBuffer().append( application.getCaption( "TimedActions", "Warning: job still running" ) ).append( ": " ).append( source.stringValue( "Date" ) ).append( ", " ).append( allJobs.getDocument( 0 ).getDisplayName() ).toString() ); }
                catch( EMailException ex )
                { ExceptionHandler.handle( ex ); }
            }

            try
            { manager.addMail( mailTable, employee, application.getCaption( "TimedActions", "Reminder RunningJobs" ), application.getCaption( "TimedActions", "Warning: job still running" ), new StringBuffer().append( application.getCaption( "TimedActions", "Warning: job still running" ) ).append( ": " ).append( source.stringValue( "Date" ) ).append( ", " ).append( allJobs.getDocument( 0 ).getDisplayName() ).toString() ); }
            catch( EMailException ex )
            { ExceptionHandler.handle( ex ); }
        }
        else
        {
            // The subject still uses the job-still-running caption, but the body uses the no-job
            // caption followed by the entry's Date and its Job read as a string.
            for( int i = 0; i < recipients.getDocumentCount(); i++ )
            {
                try
                { manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder RunningJobs" ), application.getCaption( "TimedActions", "Warning: job still running" ), new StringBuffer().append( application.getCaption( "TimedActions", "Warning: no job for still-running timetracking entry" ) ).append( ": " ).append( source.stringValue( "Date" ) ).append( ", " ).append( source.stringValue( "Job" ) ).toString() ); }
                catch( EMailException ex )
                { ExceptionHandler.handle( ex ); }
            }
        }
    }

    public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {}


    public CollectionDocument getSources( Application application, Document action )
    {
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "TimeTracking" );
        q.addQueryExpression( new QueryExpression( "Times", (byte)8, new Value( ">" ) ) );
        q.addQueryExpression( new QueryExpression( "Date", (byte)2, new Value( new DateTime(), (byte)4 ) ) );
        // Sorting on Date with true as the second argument orders the returned entries by their
        // Date.
        Sorting sorting = new Sorting( application );
        sorting.sort( "Date", true );
        q.setSorting( sorting );

        return application.performQuery( q );
    }
}
