/*
 * Sends a one-week reminder for milestones. getSources finds Milestone documents whose Date is
 * compared against a point seven days from now, and performAction takes one such milestone as its
 * source. It loads the milestone's Project and stops unless that project's Active value is among
 * the workflow's active states. It then queues one reminder for each configured recipient and for
 * each member of the top-level project's team. The first configured recipient's isInternal flag
 * decides whether team members get internal or external employee recipients.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

public class Plugin_ReminderMilestone extends AbstractPlugin {

  public Plugin_ReminderMilestone( TimedActionPlugins timedActions ) {
    super( timedActions, "Reminder Milestone", AbstractPlugin.RECIPIENTS_AS_DEFINED );
  }

  public void performAction( Application application, PlannedAction action, Document source, MailRecipient[] recipients, CollectedMails mails ) {

    DirectoryService directoryService = (DirectoryService)application.getComponentOfType( DirectoryService.class );

    DocumentLink projectLink = source.documentLinkValue( "Project" );
    // Access control is switched off on the link before loading, so the project is read without
    // the current user's rights.
    projectLink.setAccessControl( false );
    Document project = null;
    try {
      project = application.getDocument( projectLink );
    } catch ( Exception ex ) {
      ExceptionHandler.handle( ex );
      return;
    }

    ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)application.getComponentOfType( ProjectWorkflowConfig.class );
    Collection activeStates = projectWorkflowConfig.getActiveStates();

    // The project's Active value must be one of the configured active states; for any other value
    // the method returns before queuing mail.
    if ( !activeStates.contains( project.getValue( "Active" ) ) )
      return;

    // The team comes from the top-level project rather than the milestone's own project, so a
    // milestone on a subproject notifies the team of its top project.
    Document topProject = new Project( project ).getTopProject( false );

    ValueList team = topProject.collectionValue( "ProjectTeam" );

    // Stays true when recipients is empty, so team members then get internal recipients.
    boolean internalMail = true;

    for ( int i = 0; i < recipients.length; i++ ) {
      MailRecipient recipient = recipients[ i ];
      mails.add( recipient,
                 application.getCaption( "TimedActions", "Reminder Milestone" ),
                 source.getDisplayName(), application.getCaption( "TimedActions", "Milestone is due in one week:" ) + " " + source.getDisplayName() + "<br>" );
      if ( i == 0 ) // Only the first recipient decides whether the team gets internal or external mails
        internalMail = recipient.isInternal();
    }

    for ( int i = 0; i < team.size(); i++ ) {
      DocumentLink employeeLink = new DocumentLink( team.get( i ).documentLinkValue() );
      employeeLink.setAccessControl( false );
      MailRecipient recipient = null;
      // internalMail picks the recipient class; the external variant takes the application's
      // client id, the internal one the source's client id plus the access manager.
      if ( internalMail )
        recipient = new EmployeeInternalMailRecipient( source.getClientId(), directoryService, application.getAccessManager(), employeeLink );
      else
        recipient = new EmployeeExternalMailRecipient( directoryService, application.getClientId(), employeeLink );

      // Team members get the same subject, title and body as the configured recipients.
      mails.add( recipient,
                 application.getCaption( "TimedActions", "Reminder Milestone" ),
                 source.getDisplayName(), application.getCaption( "TimedActions", "Milestone is due in one week:" ) + " " + source.getDisplayName() + "<br>" );
    }

  }


  /**
   * Empty: this plugin queues mail only through the MailRecipient[] overload.
   */
  public void performAction( Application application, PlannedAction action, Document source, User recipient, CollectedMails mails ) {
  }


  @Override
  public Collection getSources( Application application, PlannedAction action ) {

    Query q = new Query();
    q.setDocumentType( "Milestone" );
    q.setAccessControl( false );

    // Get all milestones due in one week.
    Value time = new Value( new DateTime(), (byte) 4 );
    // Target date is built by taking the current date-time from a Value, shifting it by seven days
    // and writing it back; a run on day 10 of a month compares milestone Dates against day 17.
    DateTime week = time.dateTimeValue();
    week.add( Calendar.DAY_OF_YEAR, 7 );
    time.setValue( week );
    q.addQueryExpression( new QueryExpression( "Date", (byte) 0, time ) );

    return application.performQuery( q ).toList();
  }

}
