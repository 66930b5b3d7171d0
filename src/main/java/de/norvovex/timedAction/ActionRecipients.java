package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.PlannedAction;

/**
 * Strategy that decides who gets the mails of a timed action for one source document.
 */
public interface ActionRecipients {

  /**
   * The recipients of the action for the source (null if the action has no sources); internalMail
   * and externalMail ask for internal mailboxes and e-mail addresses.
   */
  MailRecipient[] getRecipients( Application application,
                                 PlannedAction action,
                                 Document source,
                                 boolean internalMail,
                                 boolean externalMail );
}
