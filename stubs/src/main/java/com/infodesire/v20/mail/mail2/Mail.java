// Stand-in for the host framework's mail (mail2): envelope, subject, priority and parts.
package com.infodesire.v20.mail.mail2;

import java.util.List;

public interface Mail {

  MailEnvelope getEnvelope();

  String getSubject();

  byte getPriority();

  void addPart( MailPart part );

  List<MailPart> getParts();

}
