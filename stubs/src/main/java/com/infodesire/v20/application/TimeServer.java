// Stand-in for the host framework's TimeServer: runs timed and background actions. This host runs
// an action when it is handed over (once, on demand) instead of waiting for its time, in the
// server's session, and then sends the mails the action collected (MailTransport).
package com.infodesire.v20.application;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.mail.MailTransport;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.timedaction.impl.DocumentBasedPlannedAction;
import com.infodesire.v20.util.TimedActionPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimeServer {

  protected final Server server;
  private TimedActionPlugins timedActions;
  private final List<CollectedMails> sentMails = new ArrayList<CollectedMails>();

  public TimeServer( Server server ) {
    this.server = server;
  }

  /** The installed timed actions, null until the program installs them. */
  public TimedActionPlugins getTimedActions() {
    return timedActions;
  }

  public void setTimedActions( TimedActionPlugins timedActions ) {
    this.timedActions = timedActions;
  }

  /** Performs the planned action now with its plug-in; returns the mails it collected. */
  public CollectedMails perform( PlannedAction action ) {
    if( timedActions == null ) {
      throw new ApplicationException( "No timed actions installed" );
    }
    CollectedMails mails = timedActions.perform( server, action );
    synchronized( sentMails ) {
      sentMails.add( mails );
    }
    server.log( 2, "Timed action '" + action.getName() + "' performed, " + mails.size() + " mail(s)" );
    send( mails );
    return mails;
  }

  /** Sends the collected mails: a recipient gets one mail a subject, with the title and text of each of its entries. */
  protected void send( CollectedMails mails ) {
    Map<List<String>, StringBuilder> texts = new LinkedHashMap<List<String>, StringBuilder>();
    for( CollectedMails.Mail mail : mails.getMails() ) {
      String address = mail.recipient == null ? null : mail.recipient.getAddress();
      if( address == null ) {
        server.log( 1, "Timed action mail '" + mail.subject + "': no address for " + mail.recipient );
        continue;
      }
      StringBuilder text = texts.computeIfAbsent( Arrays.asList( address, String.valueOf( mail.subject ) ), k -> new StringBuilder() );
      text.append( text.length() > 0 ? "\n\n" : "" ).append( mail.title == null ? "" : mail.title + "\n" ).append( mail.text );
    }
    for( Map.Entry<List<String>, StringBuilder> entry : texts.entrySet() ) {
      try {
        MailTransport.send( null, entry.getKey().subList( 0, 1 ), null, entry.getKey().get( 1 ), entry.getValue().toString(), null, null, null );
      }
      catch( Exception ex ) {
        server.log( ex, "Cannot send the timed action mail '" + entry.getKey().get( 1 ) + "'" );
      }
    }
  }

  /** The mails of the actions performed so far. */
  public List<CollectedMails> getSentMails() {
    synchronized( sentMails ) {
      return new ArrayList<CollectedMails>( sentMails );
    }
  }

  /** Performs the action of a TimedAction document now; updateTime tells whether to note the run. */
  public void performAction( Document timedAction, boolean updateTime ) {
    PlannedAction action = DocumentBasedPlannedAction.loadFrom( timedAction );
    perform( action );
    if( updateTime ) {
      ( (DocumentBasedPlannedAction) action ).setLastRun( new Date() );
    }
  }

  /** Notes that the TimedAction document ran; this host keeps no schedule. */
  public void updateTime( Document timedAction ) {
  }

  /** Runs a planned action now. */
  public void addTransientAction( PlannedAction action ) {
    perform( action );
  }

  /**
   * Runs a background action now: its timed action in the server's session, as performAction does,
   * then its action in the session its document was made in (the one that started it).
   */
  public void addTransientAction( BackgroundAction action ) {
    try {
      performAction( action.getDocument(), false );
      action.perform( action.getDocument().getApplication() );
    }
    catch( Exception ex ) {
      server.log( ex, "Background action failed" );
    }
  }

}
