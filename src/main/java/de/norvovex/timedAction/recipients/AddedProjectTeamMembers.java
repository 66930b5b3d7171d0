/*
 * Turns the employees linked in the source document's Employees collection into mail recipients:
 * an internal and/or an external recipient per link, depending on the two flags. It does not start
 * from the recipients defined on the action, and it does not check the document type. A null
 * source yields an empty array.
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

import java.util.ArrayList;
import java.util.List;

public class AddedProjectTeamMembers implements ActionRecipients {

  public MailRecipient[] getRecipients( Application application,
                                        PlannedAction action,
                                        Document source,
                                        boolean internalMail,
                                        boolean externalMail ) {

    List<MailRecipient> recipients =
      new ArrayList<MailRecipient>();

    if( source != null ) {

      DirectoryService directoryService =
        (DirectoryService)application.getComponentOfType( DirectoryService.class );

      ValueList employees =
        source.collectionValue( "Employees" );
      // There is no duplicate check, so a link listed twice gives two recipients of each enabled
      // kind.
      for( int i = 0; i < employees.size(); i++ ) {
        DocumentLink employeeLink =
          employees.get( i ).documentLinkValue();
        employeeLink.setAccessControl( false );  // Document links are always secured. Document links can disturb!
        if( internalMail ) {
          // The internal recipient uses the source document's client id, while the external one
          // below uses the application's client id.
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

    return recipients.toArray( new MailRecipient[ recipients.size() ] );
  }
}
