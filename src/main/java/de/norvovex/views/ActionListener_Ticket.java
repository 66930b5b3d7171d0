/*
 * Reacts to the action commands of a ticket view. It keeps named version collections for the
 * ticket's version fields, opens comment dialogs for state changes, offers a new module version,
 * and creates or navigates to jobs for the ticket's project. buildVersionsCollection fills the
 * version lists from the ticket's ModuleHead and its Parent chain on init, creation and toolbar
 * actions, and OnExit removes the same named collections again, so both must build names the same
 * way. Tickets in state 0, which the save prompts treat as unsaved, use shared collection names,
 * while saved ones use names containing the ticket Id.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.util.NavigatorMenuModule;
import com.infodesire.v20.document.util.NavigatorMenuPlugin;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.BaseException;

import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.comments.CommentView;
import de.norvovex.views.comments.CommentsView;

import java.awt.event.ActionEvent;

public class ActionListener_Ticket implements ExtendedActionListener
{
	public void actionPerformed( ActionEvent e ) throws Exception 
	{				
		final View view = (View) e.getSource();
		final Application application = view.getApplication();
		final Projectile projectile = (Projectile) application.getData( "Projectile" );
		
		final Document document = view.getDocument();
		
		if( e.getActionCommand().equals( "AfterCreate" )
			|| e.getActionCommand().equals( "OnInit" ) 
			|| e.getActionCommand().equals( "AfterToolbarAction" ) )
		{
			// Rebuilt on each of these three commands, so the lists are refilled from the current
			// ModuleHead each time.
			this.buildVersionsCollection( document );
		}
		
		// the ticket's view lists its comments (once: the comments view hands OnInit on to this listener)
		if( e.getActionCommand().equals( "OnInit" ) && !( view.getActionListener() instanceof CommentsView ) )
		{
			new CommentsView( application, view );
		}
		
		if( e.getActionCommand().equals( "OnExit" ) )
		{
			// Names removed here must match those built in buildVersionsCollection; for example,
			// Id "42" gives Ticket_42_Versions and Ticket_42_VersionsNoFinished.
			if(document.getState() == 0)
			{
				// clean up collections
				if(document.hasValue("FixedVersionColl"))
				{
					application.getCollectionManager().remove( "Ticket_VersionsNoFinished" );
				}
				application.getCollectionManager().remove( "Ticket_Versions" );
			}
			else
			{
				// clean up collections
				final String key = document.stringValue( "Id" );
				if(document.hasValue("FixedVersionColl"))
				{
					String collName = "Ticket_" + key + "_VersionsNoFinished";
					application.getCollectionManager().remove( collName );
				}
				String collName = "Ticket_" + key + "_Versions";
				application.getCollectionManager().remove( collName );
			}
		}
		
		// Checked after the OnExit cleanup and before the command branches; SetState and
		// NewVersion stop here on an unsaved ticket, while SetStateICD is not part of this check.
		if( document.getState() == 0
			&& (e.getActionCommand().equals( "SetState" )
			|| e.getActionCommand().equals( "NewVersion" ) ) )
		{
			view.showDialog( new ViewDialog( (byte) 2,
	          		application.getCaption( "Error",
					    "Please save the document first" ),
					null ) );
			return;
		}
		
		if( e.getActionCommand().equals( "SetState" ) )
		{
			Collection types = application.getCollectionManager().getCollection( "ProductManagement_Ticket_State" );
			Collection state = application.getCollectionManager().getCollection( "ProductManagement_Ticket_State_Comment" );
			// The comment collection is cleared and refilled from the state collection on each
			// call, so entries from an earlier call do not accumulate.
			state.clear();
			state.add( types, true );
			
			// look for allocation to fixed version
			String answer = null;
			// Validation runs first so the FixedVersion validity is current; a positive validity
			// level passes its comment to the comment view as the preset answer, otherwise the
			// answer stays null.
			document.validate();
			DocumentValidity v = document.getValidity();
			if( v != null 
				&& v.hasValidity( "FixedVersion" )
				&& v.getValidity( "FixedVersion" ) > 0 )
			{
				answer = v.getComment( "FixedVersion" );
			}
			
			new CommentView( document, "SetState", "ProductManagement_Ticket_State_Comment", answer );
			
		}

		if( e.getActionCommand().equals( "SetStateICD" ) )
		{
			final ServerCollectionManager serverCollectManager = Server.getServerCollectionManager();
			// The server collection is the fallback list; a Successors entry in the
			// product-management config document for the ticket's current Status replaces it.
			Collection successorStates = new Collection();
			successorStates = serverCollectManager.getCollection( "ProductManagement_Ticket_StateICD" );
			final ProductManagementModule pModule = (ProductManagementModule)(Object) application.getModule( "ProductManagement" );
			final DocumentBasedProductManagementConfig pConfig = (DocumentBasedProductManagementConfig)pModule.getConfig();
			final Document configDocument = pConfig.getDocument(); 
			// A null Status counts as "01", so for example Status "03" reads Successors03 and a
			// ticket without Status reads Successors01.
			final String direction = document.getValue( "Status" ).isNull() ? "01" : document.stringValue( "Status" );
			if(	configDocument != null 
				&& configDocument.hasValue( "Successors" + direction ) )
			{
				successorStates = configDocument.collectionValue( "Successors" + direction );
			} 
			
			Collection state = application.getCollectionManager().getCollection( "ProductManagement_Ticket_State_CommentICD" );
			state.clear();
			state.add( successorStates, true );
			// Both state commands hand "SetState" to the comment view; they differ only in the
			// collection of offered states and the preset answer.
			new CommentView( document, "SetState", "ProductManagement_Ticket_State_CommentICD", null );
		}
		else if( e.getActionCommand().equals( "NewVersion" ) )
		{
			// The answers come back as action events NewVersion_Yes and NewVersion_No; only the
			// Yes command has a branch here, so No does nothing.
			String[] answers = new String[ 2 ];
			answers[ 0 ] = "actionEvent:NewVersion_Yes";
			answers[ 1 ] = "actionEvent:NewVersion_No";
			
			view.showDialog( new ViewDialog( (byte) 4,
					application.getCaption( "Question",
        	  	"Create new version" ),
        		null,
        		answers,
        		ViewDialog.yesNoCaptions( application ) ) );
		}
		else if( e.getActionCommand().equals( "NewVersion_Yes" ) )
		{
			final Document moduleVersion = application.createDocument( "ModuleVersion" );
			// The new version belongs to the same ModuleHead and is dated with the server's
			// current time.
			moduleVersion.setValue( "ModuleHead", document.getValue( "ModuleHead" ) );
			moduleVersion.setValue( "VersionDate", Server.getServer().now() );
			application.show( moduleVersion ); // pops up the view for the new document
			application.close( (View) e.getSource() ); // destroys document of this view
		}
		else if( e.getActionCommand().equals( "NavigateJobs" ) )
		{
			navigateJobs( e, view );
		}
		else if( e.getActionCommand().equals( "CreateJob" ) )
		{
			// Any state other than 1 is refused here, which is a stricter test than the state-0
			// checks above.
			if( document.getState() != 1 )
			{
				view.showDialog( new ViewDialog( (byte) 1,
			          	application.getCaption( "System",
						"Please save the Document before performing Actions with it" ),
					null ) );
				return;
			}
			
			// Only the first linked project and the first developer are used; with no developer,
			// no default occupation or a project that cannot be loaded, nothing is created and no
			// message is shown.
			if( document.collectionValue( "Projects" ).size() > 0 )
			{
				Document project = null;
				final DocumentLink proLink = document.collectionValue( "Projects" ).get( 0 ).documentLinkValue();
				proLink.setAccessControl( false );
				
				try
				{
					project = application.getDocument( proLink );
				}
				catch( AccessException ex )
				{}
				catch( DatastoreException ex )
				{
					application.log( ex );
				}
			
				final DocumentLink defaultOccupation = projectile.getDefaultOccupation();
				
				if( project != null && defaultOccupation != null
						&& document.collectionValue( "Developers" ).size() > 0 )
				{
					final Document jobDoc = application.createDocument( "Job" );
					jobDoc.setValue( "Project", proLink );
					jobDoc.setValue( "Description", document.getValue( "Description" ) );
					jobDoc.setValue( "Employee", document.collectionValue( "Developers" ).get( 0 ) );	
					jobDoc.setValue( "Occupation", defaultOccupation );
					// EstimatedTime defaults to 0.0 when the ticket has no EstimatedEffort.
					double effort = 0.0;
					
					if( !document.getValue( "EstimatedEffort" ).isNull() )
					{
						effort = document.doubleValue( "EstimatedEffort" );
					}
					
					jobDoc.setValue( "EstimatedTime", effort );
					// The job is saved before it is linked, so the entry added to Jobs points to a
					// stored document; the ticket is then saved with the new entry.
					jobDoc.save( true );
				
					document.collectionValue( "Jobs" ).add( new Value( new DocumentLink( jobDoc ) ) );
					document.save( true );
				}
			}
		}
	}

	/**
	 * Fills the version lists for the ModuleHead and its Parent chain. versions gets the versions
	 * of every head in the chain. versionsNoFinished, kept only when the ticket has
	 * FixedVersionColl, gets just the direct head's versions and then loses those found finished;
	 * without FixedVersionColl it is a local collection that is discarded.
	 */
	private void buildVersionsCollection( final Document document ) throws DatastoreException, AccessException
	{
		final Application application = document.getApplication();
		
		if( document.getState() == 0 )
		{
			final Collection versions = application.getCollectionManager().getCollection( "Ticket_Versions" );
			versions.clear();
			Collection versionsNoFinished = new Collection( application );
			if(document.hasValue("FixedVersionColl")) 
			{
				versionsNoFinished = application.getCollectionManager().getCollection( "Ticket_VersionsNoFinished" );
				versionsNoFinished.clear();
			}
			
			final DocumentLink moduleHeadLink = document.documentLinkValue( "ModuleHead" );
			
			if( moduleHeadLink != null )
			{
				moduleHeadLink.setAccessControl( false );
				final Document moduleHead = application.getDocument( moduleHeadLink );
				addVersions( moduleHead, versions );
				if( document.hasValue( "FixedVersionColl" ) ) versionsNoFinished.add( moduleHead.collectionValue( "Versions" ), true );
			}
			
			// now remove finished versions
			if( document.hasValue( "FixedVersionColl" ) ) removeFinishedVersions(application, versions, versionsNoFinished);
		}
		else
		{
			// Saved tickets get per-Id collections and their version fields are pointed at them;
			// the unsaved branch above only fills the shared collections and sets no field
			// properties.
			final String key = document.stringValue( "Id" );
			String collName = "Ticket_" + key + "_Versions";
			final Collection versions = application.getCollectionManager().getCollection( collName );
			versions.clear();
			Collection versionsNoFinished = new Collection( application );
			String collNameNoFinished = "";
			if(document.hasValue("FixedVersionColl")) 
			{
				collNameNoFinished = "Ticket_" + key + "_VersionsNoFinished";
				versionsNoFinished = application.getCollectionManager().getCollection( collNameNoFinished );
				versionsNoFinished.clear();
			}
			
			final DocumentLink moduleHeadLink = document.documentLinkValue( "ModuleHead" );
			
			if( moduleHeadLink != null )
			{
				moduleHeadLink.setAccessControl( false );
				final Document moduleHead = application.getDocument( moduleHeadLink );
				addVersions( moduleHead, versions );
				if( document.hasValue( "FixedVersionColl" ) ) versionsNoFinished.add( moduleHead.collectionValue( "Versions" ), true );
			}
			
			// FixedVersionColl is pointed at the unfinished-only list, while without it
			// FixedVersion uses the full list; FoundVersion and FirstOccurrenceVersion are set to
			// the full list in both cases.
			if( document.hasValue( "FixedVersionColl" ) ) {
				// now remove finished versions
				removeFinishedVersions(application, versions, versionsNoFinished);
				// set collection 'FixedVersionColl'
				document.setProperty( "FixedVersionColl", "Collection", new Value( collNameNoFinished ) );
			}
			else
			{
				// set collection 'FixedVersion'
				document.setProperty( "FixedVersion", "Collection", new Value( collName ) );
			}
			
			// set collection 'FoundVersion'
			document.setProperty( "FoundVersion", "Collection", new Value( collName ) );
			// set collection 'FirstOccurrenceVersion'
			document.setProperty( "FirstOccurrenceVersion", "Collection", new Value( collName ) );
		}
	}

	public void navigateJobs( final ActionEvent e, final View view )
	{
		final Document document = view.getDocument();
		final Application application = document.getApplication();
		final Collection projects = document.collectionValue( "Projects" );
		
		// With no linked projects, the candidates come from the query named in the Projects
		// field's Query property, and a null query result shows nothing.
		if( projects.size() == 0 )
		{
			final String queryName = document.getProperty( "Projects", "Query" ).stringValue();
			
			final CollectionDocument collectionDocument = application.getQueryManager().getQueryResult(
					application, queryName, true );
			
			if( collectionDocument != null )
			{
				navigate( view, collectionDocument.getCollection() );
			}
		}
		else
		{
			navigate( view, projects );
		}
	}

	private void navigate( final View view, final Collection collection )
	{
		final Application application = view.getApplication();
		final Document document = view.getDocument();
		final NavigatorMenuModule navigatorMenuModule =
			(NavigatorMenuModule) (Object) application.getModule( "NavigatorMenu" );
		
		// Nothing is shown when the NavigatorMenu module or its plugin is null.
		if( navigatorMenuModule != null )
		{
			final NavigatorMenuPlugin navigatorMenuPlugin = navigatorMenuModule
				.getNavigatorMenuPlugin();
			
			if( navigatorMenuPlugin != null )
			{
				navigatorMenuPlugin.showCollection(
						view, document.getCaption( "Jobs" ), 
						new PastableFromNavigator( view, "Jobs" ), collection );
			}
		}
	}
	
	private void removeFinishedVersions(final Application application, final Collection versions, final Collection versionsNoFinished)
	{
		// A version that cannot be loaded is kept: access errors are skipped silently and
		// datastore errors are logged.
		for( int i = 0; i < versions.size(); ++i )
		{
			final DocumentLink versionLink = versions.get( i ).documentLinkValue();
			
			Document versionDoc = null;
			
			try
			{
				versionDoc = application.getDocument( versionLink );
			}
			catch( AccessException ex )
			{
				// no access => version is skipped
			}
			catch( DatastoreException ex )
			{
				application.log( ex );
			}
			
			// Only an exact VersionState of "abgeschlossen" removes a version; a null or any other
			// state keeps it.
			if( versionDoc != null && !versionDoc.getValue( "VersionState" ).isNull() )
			{
				if( versionDoc.stringValue( "VersionState" ).equals( "abgeschlossen" ) )
				{
					versionsNoFinished.remove( new Value( versionLink ) );
				}
			}
		}
	}
		
	private void addVersions( final Document moduleHead, final Collection versions )
	{
		// Recurses up the Parent chain, adding each head's Versions; a BaseException while
		// following a Parent ends the walk there and keeps what was already added.
		versions.add( moduleHead.collectionValue( "Versions" ), true );
		
		if( !moduleHead.getValue( "Parent" ).isNull() )
		{
			try
			{
				final Document parent = moduleHead.followLink( "Parent", false );
				addVersions( parent, versions );
			}
			catch( BaseException ex )
			{
				// ignore
			}
		}
	}

}
