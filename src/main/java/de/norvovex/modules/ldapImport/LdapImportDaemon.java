/*
 * Quartz job that runs one import method of the registered LdapImport component, chosen by the
 * Runner field of the config document in the job's data map; the field value is turned into a
 * method name and called by reflection.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.cron.base.AbstractCronJob;
import com.infodesire.v20.document.Document;

import java.lang.reflect.Method;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Daemon that imports documents from LDAP.
 */
public class LdapImportDaemon extends AbstractCronJob {
    
    /**
     * Constructor.
     */
    public LdapImportDaemon() {
    }
    

    public void execute( JobExecutionContext context )
    throws JobExecutionException {
        
        LdapImport ldapImport =
            (LdapImport)Server.getServer().getComponentOfType( LdapImport.class );

        // Runner-Methode aus Konfig holen
        JobDataMap map = context.getJobDetail().getJobDataMap();
        Document config = (Document) map.get( "configDocument" );
        String methodName = config.stringValue( "Runner" );
        // Example: Runner "saperion" becomes "runSaperion". Only the first letter is upper-cased,
        // and the value must be non-empty for substring to succeed.
        methodName = "run" + methodName.substring( 0, 1 ).toUpperCase()
            + methodName.substring( 1 );
            
        // Import starten
        try {
            // getMethod with no parameter types finds only public no-argument methods. Lookup and
            // invocation failures, including an LdapImportException wrapped by invoke, are
            // rethrown unchecked.
            Method runnerMethod = LdapImport.class.getMethod( methodName, (Class[])null );
            runnerMethod.invoke( ldapImport, (Object[])null );
        } catch( Exception e ) {
            throw new RuntimeException( e );
        }
        
    }

}
