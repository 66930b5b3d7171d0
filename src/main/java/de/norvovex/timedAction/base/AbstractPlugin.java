package de.norvovex.timedAction.base;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.timedaction.TimedActionPlugin;
import com.infodesire.v20.util.TimedActionPlugins;

import de.norvovex.timedAction.ActionRecipients;
import de.norvovex.timedAction.recipients.Recipients;

import java.util.Collection;
import java.util.Iterator;

/**
 * Base of the timed action plug-ins. A plug-in is registered under its name; it performs a planned
 * action once for each document getSources returns (once without a source if it returns null),
 * mailing the recipients its ActionRecipients strategy finds for that source.
 */
public abstract class AbstractPlugin implements TimedActionPlugin, Recipients {

  /** The plug-in container this plug-in belongs to */
  protected final TimedActionPlugins timedActions;

  private final String name;

  private final ActionRecipients recipients;

  public AbstractPlugin( TimedActionPlugins timedActions, String name, ActionRecipients recipients ) {
    this.timedActions = timedActions;
    this.name = name;
    this.recipients = recipients;
  }

  public String getOption() {
    return name;
  }

  /**
   * The plug-ins find their documents themselves; none is a document action of a document type.
   */
  public boolean handles( String documentType ) {
    return false;
  }

  public void perform( Application application, PlannedAction action, CollectedMails mails ) {
    Collection sources = getSources( application, action );
    if( sources == null ) {
      perform( application, action, null, mails );
    }
    else {
      for( Iterator i = sources.iterator(); i.hasNext(); ) {
        perform( application, action, (Document) i.next(), mails );
      }
    }
  }

  /**
   * Performs the action for one source (null for an action without sources), e.g. the document an
   * event happened to. Timed action mails go to the recipients' internal mailboxes.
   */
  public void perform( Application application, PlannedAction action, Document source, CollectedMails mails ) {
    performAction( application, action, source,
                   recipients.getRecipients( application, action, source, true, false ), mails );
  }

  /**
   * Performs the action for all recipients together.
   */
  public abstract void performAction( Application application, PlannedAction action, Document source,
                                      MailRecipient[] recipients, CollectedMails mails );

  /**
   * Performs the action for one recipient.
   */
  public abstract void performAction( Application application, PlannedAction action, Document source,
                                      User recipient, CollectedMails mails );

  /**
   * The documents the action is performed for, or null if it has none.
   */
  public Collection getSources( Application application, PlannedAction action ) {
    return null;
  }

}
