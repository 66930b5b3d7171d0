/*
 * Warns about time-tracking entries that are still running from earlier days. getSources selects
 * TimeTracking documents by their Times value and by a Date compared against today, sorted on
 * Date. For one entry, performAction looks up the Job documents whose Job value equals the entry's
 * Job. If exactly one matches, a warning naming that job is queued for each configured recipient
 * and for the job's Employee. The Employee's recipient kind follows the first configured
 * recipient's isInternal flag. With zero or several matches, only the configured recipients get a
 * different warning that quotes the raw Job value.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_ReminderRunningJobs extends AbstractPlugin {

  public Plugin_ReminderRunningJobs( TimedActionPlugins timedActions ) {
    super( timedActions, "Reminder RunningJobs", AbstractPlugin.RECIPIENTS_AS_DEFINED );
  }

  public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

    DirectoryService directoryService = (DirectoryService)application.getComponentOfType( DirectoryService.class );

    Query jobQuery = new Query();
    jobQuery.setAccessControl( false );
    jobQuery.setDocumentType( "Job" );
    // Jobs are matched by their Job value against the entry's Job value, with access control off.
    jobQuery.addQueryExpression( new QueryExpression( "Job", (byte) 0, source.getValue( "Job" ) ) );
    CollectionDocument allJobs = application.performQuery( jobQuery );

    // Exactly one match is required; several matches are handled like none, falling into the
    // no-job warning.
    if ( allJobs.getDocumentCount() == 1 ) {
      // Stays true for an empty recipients array, so the employee then gets an internal recipient.
      boolean internalMail = true;
      for( int i = 0; i < recipients.length; i++ ) {
        MailRecipient recipient = recipients[ i ];
        mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder RunningJobs" ),
                   application.getCaption( "TimedActions", "Warning: job still running" ),
                   application.getCaption( "TimedActions", "Warning: job still running" ) + ": " + source.stringValue( "Date" ) + ", " + allJobs.getDocument( 0 ).getDisplayName() );
        if ( i == 0 ) // Only the first recipient decides whether the employee gets an internal or external mail
          internalMail = recipient.isInternal();
      }
      // The employee is taken from the matched job's Employee link, loaded with access control
      // disabled.
      DocumentLink employeeLink = allJobs.getDocument( 0 ).documentLinkValue( "Employee" );
      employeeLink.setAccessControl( false );
      MailRecipient jobEmployeeRecipient = null;
      if ( internalMail )
        jobEmployeeRecipient = new EmployeeInternalMailRecipient( source.getClientId(), directoryService, application.getAccessManager(), employeeLink );
      else
        jobEmployeeRecipient = new EmployeeExternalMailRecipient( directoryService, application.getClientId(), employeeLink );

      // The job's employee gets the same subject, title and body as the configured recipients.
      mails.add( jobEmployeeRecipient, application.getCaption( "TimedActions", "Reminder RunningJobs" ),
                 application.getCaption( "TimedActions", "Warning: job still running" ),
                 application.getCaption( "TimedActions", "Warning: job still running" ) + ": " + source.stringValue( "Date" ) + ", " + allJobs.getDocument( 0 ).getDisplayName() );

    } else {
      // The subject and title stay the same as in the one-job case, but the body uses the no-job
      // caption and shows the entry's Job string, since there is no job document to name.
      for( int i = 0; i < recipients.length; i++ ) {
        mails.add( recipients[ i ], application.getCaption( "TimedActions", "Reminder RunningJobs" ),
                 application.getCaption( "TimedActions", "Warning: job still running" ),
                 application.getCaption( "TimedActions", "Warning: no job for still-running timetracking entry" ) + ": " + source.stringValue( "Date" ) + ", " + source.stringValue( "Job" ) );
      }
    }

  }


  public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
  }


  @Override
  public Collection getSources( Application application, PlannedAction action ) {

    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "TimeTracking" );

    // Time trackings dated before today whose Times match ">"
    q.addQueryExpression( new QueryExpression( "Times", (byte) 8, new Value( ">" ) ) );
    q.addQueryExpression( new QueryExpression( "Date", (byte) 2, new Value( new DateTime(), (byte) 4 ) ) );

    // Results are sorted on Date through a Sorting bound to the application.
    Sorting sorting = new Sorting( application );
    sorting.sort( "Date", true );
    q.setSorting( sorting );

    return application.performQuery( q ).toList();
  }

}
