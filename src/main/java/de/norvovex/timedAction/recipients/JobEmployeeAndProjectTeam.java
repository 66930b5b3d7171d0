/*
 * Chooses recipients by the source document's type. For a Project it takes every link in the
 * ProjectTeam collection; for a Job it takes the single employee in the Employee field. Each
 * employee becomes an internal and/or an external recipient according to the flags. Recipients
 * defined on the action are not included, so a null source or any other document type returns an
 * empty array.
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

public class JobEmployeeAndProjectTeam implements ActionRecipients {

  public MailRecipient[] getRecipients( Application application,
                                        PlannedAction action,
                                        Document source,
                                        boolean internalMail,
                                        boolean externalMail ) {

    List<MailRecipient> recipients =
      new ArrayList<MailRecipient>();

    if( source != null ) {

      // The directory service is looked up once and shared by every recipient created below.
      DirectoryService directoryService =
        (DirectoryService)application.getComponentOfType( DirectoryService.class );

      // The type is compared as an exact, case-sensitive string. A type that matches neither
      // branch adds nobody.
      if( source.getType().equals( "Project" ) ) {

        // Add all assigned employees
        ValueList employees =
          source.collectionValue( "ProjectTeam" );
        // With both flags set, a team of three yields six recipients, with the internal and
        // external recipient of each member following one another.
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
      else if( source.getType().equals( "Job" ) ) {

        // Add the assigned employee
        DocumentLink employeeLink =
          source.documentLinkValue( "Employee" );
        // A Job supplies exactly one employee, so this branch adds at most two recipients.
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

    // The array is sized exactly to the list, so toArray fills it and returns it.
    return recipients.toArray( new MailRecipient[ recipients.size() ] );
  }
}
