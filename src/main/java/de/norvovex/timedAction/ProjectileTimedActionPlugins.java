/*
 * Registers the Projectile timed-action plug-ins on a server and routes each planned action or
 * document event to one of them, or else to the older plug-ins held in timedAction2. An action
 * whose option names a registered plug-in goes to the superclass, and any other action is wrapped
 * as a document for timedAction2. Events are mapped from their runtime class to a plug-in name
 * through the static EVENTS table. Whatever the older plug-ins produce comes back as a table of
 * mails per employee, which performOld turns into CollectedMails entries, using directoryService
 * to build the recipients.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedSorting;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.timedaction.TimedAction;
import com.infodesire.v20.timedaction.TimedActionPlugin;
import com.infodesire.v20.timedaction.impl.DocumentBasedPlannedAction;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.event.JobActivatedEvent;
import de.norvovex.timedAction.event.NewProjectTeamMemberEvent;
import de.norvovex.timedAction.event.ProjectClosedEvent;
import de.norvovex.timedAction.recipients.AddedProjectTeamMembers;
import de.norvovex.timedAction.recipients.JobEmployeeAndProjectTeam;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The timed actions of Projectile, installed once per server. The plug-ins are registered by
 * name; an action whose option names none of them goes to the older plug-ins of TimedAction2
 * (e.g. "Reminder Contract expires", "Job Activated"). Events on documents are performed by the
 * plug-in named after the event, on the document of the event.
 */
public class ProjectileTimedActionPlugins extends TimedActionPlugins {

  /** Plug-in names of the events */
  private static final Map<Class, String> EVENTS = new HashMap<Class, String>();
  static {
    // The lookup in performEvent uses event.getClass(), so only these exact classes match. A
    // subclass of one of these events finds no name and gets an empty result.
    EVENTS.put( JobActivatedEvent.class, TimedAction2.JOB_ACTIVATED );
    EVENTS.put( NewProjectTeamMemberEvent.class, "New Project Team Member" );
    EVENTS.put( ProjectClosedEvent.class, "Project Closed" );
  }

  /**
   * Used only in performOld, to build the internal recipient for each employee link that the older
   * plug-ins return.
   */
  private final DirectoryService directoryService;

  /** The older plug-ins */
  private final TimedAction2 timedAction2;

  public ProjectileTimedActionPlugins( Server server, DirectoryService directoryService ) {
    super( server );
    this.directoryService = directoryService;
    timedAction2 = new TimedAction2( server );

    addPlugin( new Plugin_ProjectState( this ) );
    addPlugin( new Plugin_ProjectsDelta( this ) );
    addPlugin( new Plugin_ReminderBirthday( this ) );
    addPlugin( new Plugin_ReminderMilestone( this ) );
    addPlugin( new Plugin_ReminderNewInvoiceForContract( this ) );
    addPlugin( new Plugin_ReminderPayment( this ) );
    addPlugin( new Plugin_ReminderRunningJobs( this ) );
    addPlugin( new Plugin_ReminderTimeEntry( this ) );
    addPlugin( new Plugin_ReminderTimeEntry2( this ) );
    addPlugin( new Plugin_ReminderTimeEntry_UnitManager( this ) );
    addPlugin( new Plugin_SetEmployeeTrackingRestriction( this ) );
    // These names must stay equal to the EVENTS values, because performEvent finds the plug-in by
    // that name. $0 is the slot that performAction fills with the project's display name.
    addPlugin( new EventPlugin( this, "New Project Team Member", new AddedProjectTeamMembers(),
                                "You have been added to the team of project $0" ) );
    addPlugin( new EventPlugin( this, "Project Closed", new JobEmployeeAndProjectTeam(),
                                "Project $0 has been closed" ) );
  }

  /**
   * Performs the action with the plug-in its option names, else with the older plug-in that handles
   * its document.
   */
  @Override
  public CollectedMails perform( Application application, PlannedAction action ) {
    // Only an option that names a registered plug-in reaches the superclass. Every other option is
    // handled by timedAction2 below.
    if( getPlugin( action.getOption() ) != null ) {
      return super.perform( application, action );
    }
    Document actionDocument;
    if( action instanceof DocumentBasedPlannedAction ) {
      actionDocument = ( (DocumentBasedPlannedAction) action ).getDocument();
    }
    else {
      // An action without a document gets a blank document that carries only its Option, which is
      // the value the older plug-ins and the error text in performOld read.
      actionDocument = new DocumentImpl( application );
      actionDocument.addValue( "Option", new Value( action.getOption() ), false );
    }
    CollectedMails mails = new CollectedMails();
    // A planned action has no event document, so the source passed on is null.
    performOld( application, actionDocument, null, mails );
    return mails;
  }

  /**
   * Performs the plug-in of the event on the document the event happened to; returns the mails.
   */
  public CollectedMails performEvent( Application application, Document document, Object event ) {
    CollectedMails mails = new CollectedMails();
    String name = EVENTS.get( event.getClass() );
    // An event class missing from EVENTS returns an empty mail collection and throws nothing.
    if( name == null ) {
      return mails;
    }
    TimedActionPlugin plugin = getPlugin( name );
    // When the plug-in under that name is not an AbstractPlugin, the event goes to the older
    // plug-ins as a blank document with an "Event" value, and the event's document is passed as
    // the source.
    if( plugin instanceof AbstractPlugin ) {
      ( (AbstractPlugin) plugin ).perform( application, new TimedAction( name, name, document.getType() ), document, mails );
    }
    else {
      Document actionDocument = new DocumentImpl( application );
      actionDocument.addValue( "Event", new Value( name ), false );
      performOld( application, actionDocument, document, mails );
    }
    return mails;
  }

  /**
   * Runs an older plug-in and takes its mail table (employee link to its mails) into the mails.
   */
  private void performOld( Application application, Document action, Document source, CollectedMails mails ) {
    Hashtable mailTable = new Hashtable();
    // A false result means no older plug-in took the action. The ApplicationException then reaches
    // the caller of perform or performEvent.
    if( !timedAction2.perform( application, action, source, mailTable ) ) {
      throw new ApplicationException( "No timed action plug-in for '" + action.stringValue( "Option" ) + "'" );
    }
    for( Iterator i = mailTable.keySet().iterator(); i.hasNext(); ) {
      DocumentLink employee = (DocumentLink) i.next();
      // One recipient is built per employee link and shared by all of that employee's mails.
      MailRecipient recipient = new EntityBasedInternalRecipient(
          application.getClientId(), directoryService, application.getAccessManager(), employee );
      for( Iterator m = ( (List) mailTable.get( employee ) ).iterator(); m.hasNext(); ) {
        // Each mail is an Object array: elements 0 and 1 are cast to String, while element 2 goes
        // through String.valueOf, so it may be of any type.
        Object[] mail = (Object[]) m.next();
        mails.add( recipient, (String) mail[ 0 ], (String) mail[ 1 ], String.valueOf( mail[ 2 ] ) );
      }
    }
  }

  public void createCollections( Application application ) {
    timedAction2.createCollections( application );
  }

  /**
   * The actions of the older plug-ins, and without a document type also these plug-ins and the
   * events.
   */
  public void setAvailableActions( Application application, String documentType ) {
    timedAction2.setAvailableActions( application, documentType );
    // With a document type, or on the Server itself, only the older plug-ins' actions are set.
    if( documentType != null || application instanceof Server ) {
      return;
    }
    Collection actions = application.getCollectionManager().getCollection( "TimedAction" );
    List<String> options = getOptions( null );
    // The event names are listed along with the plug-in options, so events can be chosen as
    // actions too.
    options.addAll( EVENTS.values() );
    for( String option : options ) {
      // The contains test keeps a name that is already in the collection from being added twice.
      if( !actions.contains( new Value( option ) ) ) {
        actions.add( new Value( option ), (byte) 1 );
      }
    }
    actions.sort( new LocalizedSorting( application, "Action" ) );
  }

  public Document createConfigurationDocument( Application application, String documentType, String option ) {
    return timedAction2.createConfigurationDocument( application, documentType, option );
  }

  /**
   * Plug-in of an event on a project: mails the recipients of the source that the project (the
   * source, or the project it links) is named in the message.
   */
  private static class EventPlugin extends AbstractPlugin {

    private final String message;

    EventPlugin( TimedActionPlugins timedActions, String name, ActionRecipients recipients, String message ) {
      super( timedActions, name, recipients );
      this.message = message;
    }

    public void performAction( Application application, PlannedAction action, Document source,
                               MailRecipient[] recipients, CollectedMails mails ) {
      Document project = source;
      // A source that is not a Project must carry a Project link, which is loaded with access
      // control off.
      if( !"Project".equals( source.getType() ) ) {
        DocumentLink projectLink = source.documentLinkValue( "Project" );
        projectLink.setAccessControl( false );
        project = application.getDocument( projectLink );
      }
      String subject = application.getCaption( "TimedActions", action.getName() );
      String text = new LocalizedString( "TimedActions", message, project.getDisplayName() ).toString( application );
      for( int i = 0; i < recipients.length; i++ ) {
        // Every recipient gets the same subject, project name and text.
        mails.add( recipients[ i ], subject, project.getDisplayName(), text );
      }
    }

    /**
     * This overload does nothing, so an EventPlugin mails only through the overload that takes a
     * recipient array.
     */
    public void performAction( Application application, PlannedAction action, Document source,
                               User recipient, CollectedMails mails ) {
    }
  }

}
