// Stand-in for the host framework's Addressbook: a named list of mail recipients.
package com.infodesire.v20.mail.mail2;

import com.infodesire.v20.application.Application;

import java.util.List;

public interface Addressbook {

  String getName();

  List<MailRecipient> getEntries( Application application );

  boolean getInternalRecipients();

}
