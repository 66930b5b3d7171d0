/*
 * Extends the recipients defined on a planned action with the managers of every unit that an
 * Employee document belongs to. For each link in the employee's Unit collection, it loads the unit
 * document. Each link in that unit's UnitManagers collection then becomes an internal and/or an
 * external recipient, as the flags ask. Other source types and a null source get only the defined
 * recipients.
 */
package de.norvovex.timedAction.recipients;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.timedaction.PlannedAction;

import de.norvovex.projectile.EmployeeExternalMailRecipient;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.timedAction.ActionRecipients;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddUnitManagersOfEmployees implements ActionRecipients {

  public MailRecipient[] getRecipients( Application application,
                                        PlannedAction action,
                                        Document source,
                                        boolean internalMail, boolean externalMail ) {

    // A growable copy is needed because Arrays.asList returns a fixed-size list.
    List<MailRecipient> recipients =
      new ArrayList<MailRecipient>(
        Arrays.asList(
          AbstractPlugin.RECIPIENTS_AS_DEFINED.getRecipients( application, action, source, internalMail, externalMail ) ) );

    if( source != null && source.getType().equals( "Employee" ) ) {

      DirectoryService directoryService =
        (DirectoryService)application.getComponentOfType( DirectoryService.class );

      ValueList units =
        source.collectionValue( "Unit" );
      for( int i = 0; i < units.size(); i++ ) {
        // The try covers one unit at a time. If loading a unit or reading its managers throws, the
        // error is logged and the loop goes on with the next unit. Managers already added from the
        // failing unit stay in the list.
        try {
          DocumentLink unitLink =
            units.get( i ).documentLinkValue();
          // Access control is switched off on the unit link before the unit document is loaded
          // through it, just as it is for the manager links.
          unitLink.setAccessControl( false );
          Document unit =
            application.getDocument( unitLink );
          ValueList unitManagers =
            unit.collectionValue( "UnitManagers" );
          for( int j = 0; j < unitManagers.size(); j++ ) {
            DocumentLink managerLink =
              unitManagers.get( j ).documentLinkValue();
            managerLink.setAccessControl( false );  // Document links are always secured. Document links can disturb!
            if( internalMail ) {
              MailRecipient mailRecipient =
                new EmployeeInternalMailRecipient( source.getClientId(), directoryService, application.getAccessManager(), managerLink );
              recipients.add( mailRecipient );
            }
            if( externalMail ) {
              MailRecipient mailRecipient =
                new EmployeeExternalMailRecipient( directoryService, application.getClientId(), managerLink );
              recipients.add( mailRecipient );
            }
          }
        }
        catch( Exception ex ) {
          application.log( ex );
        }
      }
    }

    return recipients.toArray( new MailRecipient[ recipients.size() ] );
  }
}
