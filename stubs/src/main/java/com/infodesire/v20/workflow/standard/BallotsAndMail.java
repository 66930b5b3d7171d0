// Stand-in for the host framework's BallotsAndMail: tells voters and notified groups of a workflow by
// internal mail (InternalMailServer) and writes workflow entries to the event log.
package com.infodesire.v20.workflow.standard;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.InternalMailServer;
import com.infodesire.v20.mail.mail2.base.SimpleMail;
import com.infodesire.v20.mail.mail2.base.SimpleMailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMailPart;
import com.infodesire.v20.mail.mail2.recipient.InternalMailRecpient;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.ExecutionContext;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.VoterResolver;
import com.infodesire.v20.workflow.WorkflowGroup;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.eventlog.EventLog;
import com.infodesire.v20.workflow.user.BsmWorkflowUserGroup;
import com.infodesire.v20.workflow.user.SimpleWorkflowUserGroup;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BallotsAndMail {

  private static final Logger logger = Logger.getLogger( "bsm.workflow" );

  /**
   * Mails the message (and the long message and reference, if given) to every user of the groups, as
   * the resolver finds them for the initiator and context.
   */
  public static void sendNotifications( Application application, List<WorkflowGroup> groups, String message,
      String longMessage, DocumentLink reference, VoterResolver voterResolver, User initiator,
      ExecutionContext context ) throws ClassNotFoundException, WorkflowException {
    Set<WorkflowUser> users = new LinkedHashSet<WorkflowUser>();
    if ( groups != null ) {
      for ( WorkflowGroup group : groups ) {
        for ( Voter voter : voterResolver.getVoters( group, application, initiator, context ) )
          users.addAll( usersOf( voter ) );
      }
    }
    String text = message + ( longMessage == null ? "" : "\n\n" + longMessage )
        + ( reference == null ? "" : "\n\n" + reference );
    mail( application, users, firstLine( message ), text );
  }

  /** The approval or rejection notice of a running workflow to the groups. */
  public static void sendApprovalRejectionNotifications( ContextData contextData, List<WorkflowGroup> groups,
      String message ) throws ClassNotFoundException, WorkflowException {
    Application application = contextData.getApplication();
    sendNotifications( application, groups, message, null, null,
        application.getComponentOfType( VoterResolver.class ),
        (User) contextData.getInitiator().getRealUser(), contextData );
  }

  /** An event log entry of the running workflow, of the type location. */
  public static void workflowLogEntry( String location, String description, String logEntry, ContextData contextData ) {
    Application application = contextData.getApplication();
    EventLog eventLog = application.getComponentOfType( EventLog.class );
    User user = (User) contextData.getInitiator().getRealUser();
    eventLog.log( user, String.valueOf( user ), location, contextData.getWorkflowConfig().getWorkflowName(),
        description, logEntry, null, null, null );
  }

  /** Tells each voter that a ballot waits for him. */
  public static void sendBallots( Application application, List<Voter> voters, String message ) {
    Set<WorkflowUser> users = new LinkedHashSet<WorkflowUser>();
    for ( Voter voter : voters )
      users.addAll( usersOf( voter ) );
    mail( application, users, firstLine( message ), message );
  }

  private static Collection<WorkflowUser> usersOf( Voter voter ) {
    Set<WorkflowUser> users = new LinkedHashSet<WorkflowUser>();
    if ( voter instanceof WorkflowUser )
      users.add( (WorkflowUser) voter );
    else if ( voter instanceof SimpleWorkflowUserGroup )
      users.addAll( ( (SimpleWorkflowUserGroup) voter ).getUsers() );
    else if ( voter instanceof BsmWorkflowUserGroup )
      users.addAll( ( (BsmWorkflowUserGroup) voter ).getUsers() );
    return users;
  }

  private static void mail( Application application, Collection<WorkflowUser> users, String subject, String text ) {
    if ( users.isEmpty() )
      return;
    SimpleMailEnvelope envelope = new SimpleMailEnvelope( null );
    for ( WorkflowUser user : users )
      envelope.addRecipient( new InternalMailRecpient( (User) user.getRealUser() ) );
    SimpleMail mail = new SimpleMail( application, envelope, subject, (byte) 1 );
    mail.addPart( new SimpleMailPart( text ) );
    InternalMailServer server = application.getComponentOfType( InternalMailServer.class );
    SimpleMemoryLog log = new SimpleMemoryLog( application );
    ( server != null ? server : new InternalMailServer() ).send( mail, log );
    if ( log.hasErrors() )
      logger.error( log.toString() );
  }

  private static String firstLine( String message ) {
    if ( message == null )
      return "";
    int nl = message.indexOf( '\n' );
    return nl < 0 ? message : message.substring( 0, nl );
  }

}
