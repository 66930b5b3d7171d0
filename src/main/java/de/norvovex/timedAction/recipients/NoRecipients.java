/*
 * Supplies an ActionRecipients choice that ignores all its arguments and returns a new empty array
 * on every call, so an action using it gets no recipients.
 */
package de.norvovex.timedAction.recipients;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.PlannedAction;

import de.norvovex.timedAction.ActionRecipients;

public class NoRecipients implements ActionRecipients {

  public MailRecipient[] getRecipients( Application application,
                                        PlannedAction action,
                                        Document source,
                                        boolean internalMail,
                                        boolean externalMail ) {

    // Each call gets a fresh zero-length array, never null.
    return new MailRecipient[ 0 ];
  }
}
