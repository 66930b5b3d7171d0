/*
 * Sends a one-week milestone reminder by mail. getSources picks Milestone documents whose Date
 * matches a point seven days from now. For each one, performAction loads the linked project and
 * stops unless the project is marked Active. It then adds the same reminder text to the shared
 * mail table for every configured recipient and for every member of the top project's team.
 * Recipients come from the TimedAction2 helper and do not depend on the milestone.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMailException;

import de.norvovex.projectile.Projectile;

import java.util.Hashtable;

class Plugin_ReminderMilestone implements TimedActionPlugin {

	/**
	 * Taken from the server when the plugin is built; every mail goes through its addMail into the
	 * mail table the caller passes in.
	 */
	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	protected TimedAction2 timedActions;


	public Plugin_ReminderMilestone( Application application, TimedAction2 timedActions ) {

		this.timedActions = timedActions;
	}


	public boolean doesHandle( Document action ) {
		if ( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null &&
			action.stringValue( "Option" ).equals( "Reminder Milestone" ) ) {
			return true;
		}
		return false;
	}

	public boolean isActionSplittedByUsers( Document action ) {
		return false;
	}

	public CollectionDocument getRecipients( Application application, Document action, Document source ) {
		// The recipient list depends only on the action, so every milestone of one run reaches the
		// same employees.
		return timedActions.getEmployees( application, action );
	}

	public void performAction( Application application, Document action, Document source, CollectionDocument recipients, Hashtable mailTable ) {
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		DocumentLink projectLink = source.documentLinkValue( "Project" );
		// Access control is switched off on the link so the project loads regardless of the
		// running user's rights. If loading still throws, the error is handled and this milestone
		// sends nothing.
		projectLink.setAccessControl( false );
		Document project = null;
		try {
			project = application.getDocument( projectLink );
		} catch ( Exception ex ) {
			ExceptionHandler.handle( ex );
			return;
		}

		// Only projects whose Active field reads exactly "Active" get reminders; any other value
		// ends the call before any mail is queued.
		if ( !project.stringValue( "Active" ).equals( "Active" ) )
			return;

		// The team is taken from the top of the project hierarchy, so a milestone on a subproject
		// notifies the whole top project's team.
		Document topProject = projectile.createProject( project ).getTopProject( false );
		Collection team = topProject.collectionValue( "ProjectTeam" );

		for ( int i = 0; i < recipients.getDocumentCount(); i++ ) {
			try {
				manager.addMail( mailTable, recipients.getDocumentLink( i ), application.getCaption( "TimedActions", "Reminder Milestone" ), source.getDisplayName(),
								application.getCaption( "TimedActions", "Milestone is due in one week:" ) + " " + source.getDisplayName() + "<br>" );
			} catch ( EMailException ex ) {
				ExceptionHandler.handle( ex );
			}
		}

		for ( int i = 0; i < team.size(); i++ ) {
			try {
				// Team members get the same subject and body as the configured recipients. A
				// failure for one address is handled and the loop carries on with the next.
				manager.addMail( mailTable, team.get( i ).documentLinkValue(), application.getCaption( "TimedActions", "Reminder Milestone" ), source.getDisplayName(),
								application.getCaption( "TimedActions", "Milestone is due in one week:" ) + " " + source.getDisplayName() + "<br>" );
			} catch ( EMailException ex ) {
				ExceptionHandler.handle( ex );
			}
		}
	}


	/**
	 * Left empty; all the work happens in the overload that receives the whole recipient
	 * collection.
	 */
	public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {
	}


	public CollectionDocument getSources( Application application, Document action ) {
		Query q = new Query();
		q.setDocumentType( "Milestone" );
		q.setAccessControl( false );
		// The value starts at the current moment and is moved one week ahead before it becomes the
		// Date operand of the query.
		Value time = new Value( new DateTime(), (byte) 4 );
		DateTime week = time.dateTimeValue();
		// move seven days ahead (field 6 = day of year)
		week.add( 6, 7 );
		time.setValue( week );

		q.addQueryExpression( new QueryExpression( "Date", (byte) 0, time ) );
		return application.performQuery( q );
	}
}
