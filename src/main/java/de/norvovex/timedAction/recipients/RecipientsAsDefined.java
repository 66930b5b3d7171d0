/*
 * Hands recipient selection straight to the planned action. The source document is ignored; only
 * the application and the internal and external flags are passed on.
 */
package de.norvovex.timedAction.recipients;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.PlannedAction;

import de.norvovex.timedAction.ActionRecipients;

public class RecipientsAsDefined implements ActionRecipients {

  public MailRecipient[] getRecipients( Application application,
                                        PlannedAction action,
                                        Document source,
                                        boolean internalMail,
                                        boolean externalMail ) {

    // The action's result is returned without copying or filtering.
    return action.getRecipients( application, internalMail, externalMail );
  }
}
