/*
 * Sends a notification mail to the confirmation user group named in the time tracker
 * configuration, with a localized subject that carries the given employee's display name. The
 * configuration supplies both the group link and the mail body. The mail is addressed to the group
 * by its name, passed to the server's "Mailer" module, and any send errors collected in a Log are
 * written to the logger. A missing group link, a group that cannot be loaded or a missing mailer
 * each end the call without sending and without throwing.
 */
package de.norvovex.workflow.base.function;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.Mail;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.workflow.WorkflowUser;

import de.norvovex.tracking_2.TTConfig;

import org.apache.log4j.Logger;

public class NotifyTimeTrackingOk {

    // ----- Constants -----

	private static Logger logger = Logger.getLogger( "bsm.workflow" );


	// ----- Static functions -----

	public static void notifyTimeTrackingOk(
		Application					application,
		WorkflowUser				employee,
		DirectoryService			directoryService,
		TTConfig					ttConfig
	) {

        // Without a group link there is no recipient, so the method only logs a warning and
        // returns.
        DocumentLink notifyGroupLink = ttConfig.getConfirmationUserGroup();
        if ( notifyGroupLink == null ) {
            logger.warn( "No confirmation user group specified in time " +
                    "tracker configuration" );
        } else {

			//Email text
			String text = ttConfig.getConfirmationText();
			// A missing text does not stop the notification; a placeholder body is sent instead.
			if ( text == null ) {
				text = "<No text specified in time tracker configuration>";
			}

            //fetch access controle group
            notifyGroupLink.setAccessControl( false );
            try {
				//
				//	Notification
				//
                Document notifyGroup
                    = application.getDocument( notifyGroupLink );

                // Check if mailer is available
                Mailer mailer
                    = (Mailer) Server.getServer().getModule( "Mailer" );
                // If no module is registered under "Mailer", nothing is sent and nothing is
                // logged.
                if ( mailer != null ) {
                    Mail m = Mail.createNew( application, (byte) 1,
                    "DRAFTS" );
                    // Recipients are given as the group's Name value rather than as individual
                    // addresses.
                    m.collectionValue( "RecipientGroups" ).add(
                        notifyGroup.getValue( "Name" ) );
					User u          = (User) employee.getRealUser();
					// The employee's directory document supplies the display name that fills $0 in
					// the subject, e.g. "Monthly times tracked: " followed by that name.
					Document employeeDoc  = (Document) directoryService.remapUser( u );
					String msg = employeeDoc.getDisplayName(false);
					LocalizedString ls = new LocalizedString(
						"TimeTracker", "Monthly times tracked: $0", msg );
					m.setValue( "Subject", ls.toString( application ) );
                    m.setText( text );
                    Log log = new Log();
                    mailer.send( m, log );
                    // Only entries of level 2 count as errors here, but if any exist the whole log
                    // is written, not just those entries.
                    Log errors = log.getAll( (byte) 2 );
                    if ( errors.size() > 0 ) {
                        logger.error( log.toString( application ) );
                    }
                }
            } catch ( DataNotFoundException dnfe ) {
                // A link to a missing group document is logged without a stack trace, while other
                // platform failures below also log the exception.
                logger.error( "Cannot load user group '"
                    + notifyGroupLink.getKey( 0 ) + "' which is specified in "
                    + "time tracker configuration" );
            } catch ( BaseException ie ) {
                logger.error( "Cannot load user group '"
                    + notifyGroupLink.getKey( 0 ) + "' which is specified in "
                    + "time tracker configuration", ie );
            }
        }
	}

}
