/*
 * Reminds recipients about active employees who have days with neither a WorkingTime document nor
 * tracked time on their jobs. getSources returns every active Employee. performAction first builds
 * a date range from the action, its additional information and the hire date, and gathers the
 * employee's Job values into one query expression. It then walks that range day by day against the
 * calendar Projectile returns for the employee's Filiale value. If any days are found, one HTML
 * mail listing them is queued into mailTable for each recipient.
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

class Plugin_ReminderTimeEntry implements TimedActionPlugin
{
    protected TimedAction2 timedActions;
    protected TimedActionManager manager;

    public Plugin_ReminderTimeEntry( Application application, TimedAction2 timedActions )
    {
        manager = Server.getServer().getTimedActionManager();
        this.timedActions = timedActions;
    }

    public boolean doesHandle( Document action )
    {
        if( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null && action.stringValue( "Option" ).equals( "Reminder TimeEntry" ) )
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

        // By default the range runs from the action's FirstOccurrence up to the current date,
        // which is then moved back as the line below states.
        DateTime startDate = action.dateValue( "FirstOccurrence" );
        DateTime endDate = new Value( new DateTime() ).dateValue();
        // step back one day
        endDate.add( 6, -1 );

        // When set, DateTime01 and DateTime02 in the action's additional information replace the
        // start and the end. A null result from getAdditionalInformation(false) leaves the
        // defaults in place.
        Document additionalInformation = action.getAdditionalInformation( false );
        if( additionalInformation != null )
        {
            if( additionalInformation.dateTimeValue( "DateTime01" ) != null )
            { startDate = additionalInformation.dateTimeValue( "DateTime01" ); }

            if( additionalInformation.dateTimeValue( "DateTime02" ) != null )
            { endDate = additionalInformation.dateTimeValue( "DateTime02" ); }
        }

        // The start is never earlier than DateHired: with FirstOccurrence on the 1st and DateHired
        // on the 10th, checking begins on the 10th. The end is not adjusted.
        if( source.dateTimeValue( "DateHired" ) != null && startDate.compare( source.dateTimeValue( "DateHired" ) ) < 0 )
        { startDate = source.dateTimeValue( "DateHired" ); }

        Query jobQuery = new Query();
        jobQuery.setAccessControl( false );
        jobQuery.setDocumentType( "Job" );
        jobQuery.addQueryExpression( new QueryExpression( "Employee", (byte)0, new Value( new DocumentLink( source ) ) ) );
        CollectionDocument allJobs = application.performQuery( jobQuery );
        QueryExpression timeTrackingsExpression = null;
        // One job gives a single Job expression, and several jobs give a combined expression built
        // from one expression per job. With no jobs the expression stays null, and the
        // time-tracking lookup is skipped below.
        if( allJobs.getDocumentCount() == 1 )
        { timeTrackingsExpression = new QueryExpression( "Job", (byte)0, allJobs.getDocument( 0 ).getValue( "Job" ) ); }
        else if( allJobs.getDocumentCount() > 1 )
        {
            QueryExpression[] subArray = new QueryExpression[ allJobs.getDocumentCount() ];
            for( int i = 0; i < allJobs.getDocumentCount(); i++ )
            { subArray[ i ] = new QueryExpression( "Job", (byte)0, allJobs.getDocument( i ).getValue( "Job" ) ); }

            timeTrackingsExpression = new QueryExpression( false, subArray );
        }

        // If no calendar is returned, the loop still walks the range but no day passes the test
        // below, so no mail is sent.
        Calendar calendar = projectile.getCalendar( source.stringValue( "Filiale" ) );

        Vector emptyDays = new Vector();
        // The loop bound is inclusive, so a range from Monday to Wednesday visits three days.
        DateTime actualDay = new DateTime( startDate );
        while( actualDay.compare( endDate ) <= 0 )
        {
            if( calendar != null && calendar.isWorkingDay( actualDay ) != 2 )
            {
                Query workingTimes = new Query();
                workingTimes.setAccessControl( false );
                workingTimes.setDocumentType( "WorkingTime" );
                workingTimes.addQueryExpression( new QueryExpression( "Employee", (byte)0, new Value( new DocumentLink( source ) ) ) );
                workingTimes.addQueryExpression( new QueryExpression( "Date", (byte)0, new Value( actualDay ) ) );
                // A WorkingTime document for this employee on this day clears the day; only
                // without one are time-tracking entries consulted.
                if( application.performQuery( workingTimes ).getDocumentCount() == 0 )
                {
                    // An employee without jobs has nothing to search, so each checked day without
                    // WorkingTime is listed as empty.
                    if( timeTrackingsExpression != null )
                    {
                        Query timeTrackings = new Query();
                        timeTrackings.setAccessControl( false );
                        timeTrackings.setDocumentType( "TimeTracking" );
                        timeTrackings.addQueryExpression( timeTrackingsExpression );
                        timeTrackings.addQueryExpression( new QueryExpression( "Date", (byte)0, new Value( actualDay ) ) );
                        // The day is cleared only if some entry on one of the employee's jobs,
                        // dated that day, also passes the Time comparison against 0.0.
                        timeTrackings.addQueryExpression( new QueryExpression( "Time", (byte)4, new Value( 0.0 ) ) );

                        if( application.performQuery( timeTrackings ).getDocumentCount() != 0 )
                        { /* no warning */ }
                        else
                        { emptyDays.addElement( new DateTime( actualDay ) ); }
                    }
                    else
                    { emptyDays.addElement( new DateTime( actualDay ) ); }
                }
            }

            // Advances by one unit on the same field that the default end date was stepped back
            // on.
            actualDay.add( 6, 1 );
        }

        // The message is HTML: the employee name and caption, then one date per line from
        // getDateString, all sent in a single mail per recipient.
        if( emptyDays.size() != 0 )
        {
            String message = new StringBuffer().append( source.getDisplayName() ).append( " " ).append( application.getCaption( "TimedActions", "has tracked no time on the following days:" ) ).append( "<br><br>" ).toString();
            for( int i = 0; i < emptyDays.size(); i++ )
            { message = new StringBuffer().append( message ).append( ((DateTime)emptyDays.elementAt( i )).getDateString() ).append( "<br>" ).toString(); }

            for( int i = 0; i < recipients.getDocumentCount(); i++ )
            {
                try
                { manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder TimeEntry" ), source.getDisplayName(), message ); }
                catch( EMailException ex )
                { ExceptionHandler.handle( ex ); }
            }
        }
    }

    public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {}


    /**
     * Every active Employee becomes a source, loaded with SQL_LoadAll and with access control off;
     * performAction checks each one separately.
     */
    public CollectionDocument getSources( Application application, Document action )
    {
        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "Employee" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.addQueryExpression( new QueryExpression( "Active", (byte)0, new Value( true ) ) );
        return application.performQuery( q );
    }
}
