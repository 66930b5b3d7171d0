// Stand-in for the host framework's PlannedAction: a timed action as the plug-in that performs it
// sees it (its name, plug-in option, document type, texts, additional information and recipients).
package com.infodesire.v20.timedaction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.mail.mail2.MailRecipient;

public interface PlannedAction {

  String getName();

  /** Name of the plug-in that performs the action. */
  String getOption();

  /** Type of the documents the action runs on. */
  String getDocumentType();

  String getText();

  String getMailSubject();

  /** Link to the document with additional settings, or null. */
  DocumentLink getAdditionalInformation();

  /** The recipients configured on the action. */
  MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail );

}
