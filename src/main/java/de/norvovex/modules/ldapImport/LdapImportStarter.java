/*
 * Action that runs the whole LDAP import synchronously through runSaperion and reports the outcome
 * to the user as a localized message.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Aktion zum Starten des LDAP-Imports.
 */
public class LdapImportStarter extends GeneralAction {

    
    public void perform( Object source ) {
        LdapImport ldapImport = (LdapImport)application.getComponentOfType( LdapImport.class );
        
        String message = null;
        try {
            ldapImport.runSaperion();
            message = "Der LDAP-Import wurde gestartet. Bitte schauen Sie in das Log-File \'ldapimport.log\'.";
            
        } catch(LdapImportException e) {
            // Only LdapImportException leads to this message, including the one thrown when
            // another import is already running; other exceptions propagate out of perform.
            message = "Beim Ausführen des LDAP-Import wurden Fehler gemeldet. " 
                       + "Bitte schauen Sie in das Log-File \'ldapimport.log\'";
        }
        
        application.showMessage( new LocalizedString( LdapImport.CAPTION_CATEGORY, message  ) );
        
    }
}
