// Stand-in for the host framework's MailerDaemon: each run sends the scheduled mails whose time has
// come, through the server's "Mailer" module.
package com.infodesire.v20.mail;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.components.impl.BasicDaemon;
import com.infodesire.v20.log.base.SimpleMemoryLog;

import org.apache.log4j.Logger;

public class MailerDaemon extends BasicDaemon {

  private static final Logger logger = Logger.getLogger( "bsm.mail" );

  public void work() {
    Mailer mailer = (Mailer) Server.getServer().getModule( "Mailer" );
    if ( mailer == null )
      return;
    SimpleMemoryLog log = new SimpleMemoryLog( application );
    int sent = mailer.sendScheduledMails( log );
    logger.info( "MailerDaemon: " + sent + " scheduled mail(s) sent" );
    if ( log.hasErrors() )
      logger.error( log.toString() );
  }

}
