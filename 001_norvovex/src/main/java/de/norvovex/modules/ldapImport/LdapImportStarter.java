/*
 * Server action that runs the full LDAP synchronization in the calling thread, then shows the user
 * either a hint to read the log file or an error note if runSaperion throws.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Startpoint for ServerActions
 */
public class LdapImportStarter extends GeneralAction {

  public void perform( Object source ) {
    LdapImport ldapImport = (LdapImport)application.getComponentOfType( LdapImport.class );
    String message = null;
    try {
      ldapImport.runSaperion();
      // Set only after runSaperion returns, so the import has already finished.
      message = "Der LDAP-Import wurde gestartet. " +
                 "Bitte schauen Sie in das Log-File 'ldapimport.log'.";
    } catch( LdapImportException ex ) {
      message = "Beim Ausführen des LDAP-Import wurden Fehler gemeldet. Bitte schauen Sie in das Log-File 'ldapimport.log'";
    }
    application.showMessage( new LocalizedString( "LdapImport", message ));
  }

}
