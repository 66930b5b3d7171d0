/*
 * Quartz cron job that looks up the registered LdapImport component and calls one of its public
 * no-argument run methods, picked by name from the job's configuration document.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.cron.base.AbstractCronJob;
import com.infodesire.v20.document.Document;

import java.lang.reflect.Method;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Used as starting point for cron-jobs
 */
public class LdapImportDaemon extends AbstractCronJob {

  public void execute( JobExecutionContext context )
                                                 throws JobExecutionException {
    LdapImport ldapImport = (LdapImport)Server.getServer().getComponentOfType( LdapImport.class );
    Document config = (Document)context.getJobDetail().getJobDataMap().get( "configDocument" );
    String methodName = config.stringValue( "Runner" );
    // e.g. "saperion" -> "runSaperion"
    methodName = "run" + methodName.substring( 0, 1 ).toUpperCase() + methodName.substring( 1 );
    try {
      Method runnerMethod = LdapImport.class.getMethod( methodName, null );
      runnerMethod.invoke( ldapImport, null );
    } catch( Exception ex ) {
      // Any failure, such as an unknown method name or an LdapImportException thrown by the
      // runner, reaches the scheduler as an unchecked RuntimeException.
      throw new RuntimeException( ex );
    }
  }

}
