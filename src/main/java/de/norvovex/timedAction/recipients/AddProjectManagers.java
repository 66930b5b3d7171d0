/*
 * Builds the mail recipients for a planned action. It starts from the recipients defined on the
 * action. When the source document is a Project, it then appends an internal and/or an external
 * recipient for each link in the Project's ProjectManagers collection, as the two flags ask. A
 * null source or any other document type gets only the defined recipients.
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

public class AddProjectManagers implements ActionRecipients {

  public MailRecipient[] getRecipients( Application application,
                                        PlannedAction action,
                                        Document source,
                                        boolean internalMail,
                                        boolean externalMail ) {

    // The result is copied into an ArrayList because the list from Arrays.asList has a fixed size,
    // and the additions below would fail on it.
    List<MailRecipient> recipients =
      new ArrayList<MailRecipient>(
        Arrays.asList(
          AbstractPlugin.RECIPIENTS_AS_DEFINED.getRecipients( application, action, source, internalMail, externalMail ) ) );

    if( source != null ) {

      DirectoryService directoryService =
        (DirectoryService)application.getComponentOfType( DirectoryService.class );

      if( source.getType().equals( "Project" ) ) {

        // Add all project managers
        ValueList employees =
          source.collectionValue( "ProjectManagers" );
        // Entries are appended without checking for ones already present, so a manager who is
        // already a defined recipient, or is listed twice, is added again. With both flags set,
        // each manager yields two recipients.
        for( int i = 0; i < employees.size(); i++ ) {
          DocumentLink employeeLink =
            employees.get( i ).documentLinkValue();
          employeeLink.setAccessControl( false );  // Document links are always secured. Document links can disturb!
          if( internalMail ) {
            MailRecipient mailRecipient =
              new EmployeeInternalMailRecipient( source.getClientId(), directoryService, application.getAccessManager(), employeeLink );
            recipients.add( mailRecipient );
          }
          if( externalMail ) {
            MailRecipient mailRecipient =
              new EmployeeExternalMailRecipient( directoryService, application.getClientId(), employeeLink );
            recipients.add( mailRecipient );
          }
        }
      }
    }

    return recipients.toArray( new MailRecipient[ recipients.size() ] );
  }
}
