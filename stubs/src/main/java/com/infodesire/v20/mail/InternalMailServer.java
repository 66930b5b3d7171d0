// Stand-in for the host framework's InternalMailServer: sends a mail (mail2) to its recipients now,
// through MailTransport; problems go to the log.
package com.infodesire.v20.mail;

import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.mail.mail2.Mail;
import com.infodesire.v20.mail.mail2.MailPart;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;

import java.util.ArrayList;
import java.util.List;

public class InternalMailServer {

  public void send( Mail mail, MemoryLog log ) {
    try {
      if ( mail instanceof PersistentMail ) {
        Mailer.sendNow( (PersistentMail) mail, log );
        return;
      }
      List<String> to = new ArrayList<String>();
      for ( MailRecipient recipient : mail.getEnvelope().getRecipients() ) {
        if ( recipient.getAddress() != null )
          to.add( recipient.getAddress() );
      }
      StringBuilder text = new StringBuilder();
      for ( MailPart part : mail.getParts() ) {
        if ( text.length() > 0 )
          text.append( '\n' );
        text.append( part.getText() );
      }
      MailRecipient sender = mail.getEnvelope().getSender();
      MailTransport.send( sender == null ? null : sender.getAddress(), to, null, mail.getSubject(), text.toString(),
          null, null, null );
    } catch ( Exception ex ) {
      Mailer.error( log, "Cannot send mail '" + mail.getSubject() + "': " + ex.getMessage() );
    }
  }

}
