/*
 * Handles view events for a timed-action document. The lifecycle hooks refresh the actions the
 * timed-action plugins offer for the chosen "DocumentType". The button handlers open or create the
 * linked configuration, or hand the saved document to the timed-action manager. The plugins are
 * fetched from the server's timed-action manager on each call, so the listener keeps no state of
 * its own. After view creation the plugin collections are created first, and then the "Option"
 * field is pointed at a filtered copy of the "TimedAction" collection.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.parser.query.ParseException;
import com.infodesire.v20.report.Reporting;
import com.infodesire.v20.timedaction.TimedActionManager2;
import com.infodesire.v20.timedaction.impl.DocumentBasedPlannedAction;
import com.infodesire.v20.util.TimedActionPlugins;

import java.awt.event.ActionEvent;
import java.util.Map;

public class ActionListener_TimedAction 
	extends com.infodesire.v20.action.listener.DefaultViewActionListener
	implements Reporting {
	
	public void setConfiguration( ActionEvent actionEvent, View view )
			throws Exception {

		// Opens the linked configuration document; if none is linked yet,
		// the timed-action plugin creates a new one.
		
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		TimedActionPlugins plugins = Server.getServer().getTimedActionManager().getTimedActions();
		
		Value configLinkValue = document.getValue("Configuration");
		Document config = null;
		// A missing value and a null link both count as no configuration. The new document is
		// built from the current "DocumentType" and "Option" values.
		if ( configLinkValue == null || configLinkValue.isNull() ) {
			
			config = plugins.createConfigurationDocument( 
					application, document.stringValue("DocumentType"), document.stringValue("Option") );
		
		} else {
		
			DocumentLink configLink = configLinkValue.documentLinkValue();
			
			// If the linked document no longer exists, config stays null and the else branch below
			// overwrites the link; other load failures are passed on and leave the link in place.
			try {
				config = application.getDocument( configLink );
			} catch (DataNotFoundException ex) {
			}
		}
		
		// config is null here when the linked document was not found, or when the plugin returned
		// no document. In either case the link is overwritten instead of a view being opened.
		if ( config != null ) {
			
			// The configuration view is created only for its effect; the instance is not kept.
			new TimedActionConfigurationView( document, config );
			
		} else {

			// Overwrites the link that could not be loaded with a new Value built from the
			// constant 8.
			document.setValue( "Configuration", new Value( (byte) 8 ) );
			
		}
		
		view.redisplay();
		
	}
	
	
	/**
	 * The init and after-create hooks only refresh the offered actions through
	 * updateAvailableActions.
	 */
	public void onInit( ActionEvent actionEvent, View view )
			throws Exception {

		updateAvailableActions( view );
	}
	
	
	public void afterCreate( ActionEvent actionEvent, View view )
			throws Exception {
		
		updateAvailableActions( view );
		
	}
	
	
	public void afterViewCreation( ActionEvent actionEvent, View view )
			throws Exception {
		
		// Collections are created before loadOptions, which reads the "TimedAction" collection
		// from the collection manager.
		TimedActionPlugins timedActionUtil = Server.getServer().getTimedActionManager().getTimedActions();
		timedActionUtil.createCollections( view.getApplication() );
		
		updateAvailableActions( view );
		loadOptions( view );
		
	}
	
	
	private void updateAvailableActions( View view ) {

		// Let the plugins offer the actions available for the selected document type.
		
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		TimedActionPlugins plugins = Server.getServer().getTimedActionManager().getTimedActions();
		// Called from every lifecycle hook and from reDisplayOptions, so each of those refreshes
		// reads the current "DocumentType".
		plugins.setAvailableActions( application, document.stringValue("DocumentType") );
		
		view.redisplay();
	}
	
	
	public void performNow( ActionEvent actionEvent, View view )
			throws Exception {
		
		Document document = view.getDocument();
		Application application = document.getApplication();
		TimedActionManager2 timeServer = Server.getServer().getTimedActionManager();
		
		// State 0 is treated as not yet saved, as the dialog text says, and nothing is queued in
		// that case.
		if ( document.getState() == 0 ) {
			
			view.showDialog( new ViewDialog( 
					(byte) 1, 
					application.getCaption( "System", "Please save the Document before performing Actions with it" ), 
					null ) );
			return;
		}

		// Wraps the saved document as a planned action and adds it to the manager as transient;
		// the document itself is not changed here.
		timeServer.addTransientAction( DocumentBasedPlannedAction.loadFrom( document ) );
		
		view.redisplay();
	}
	
	
	public void reDisplayOptions( ActionEvent actionEvent, View view )
			throws Exception {

		Document document = view.getDocument();
		// Clears the chosen option before the actions are refreshed. The cast selects the Value
		// overload of setValue, and the document must already hold an "Option" value.
		document.getValue( "Option" ).setValue( (Value)null );
		updateAvailableActions( view );
	}

	
	/**
	 * Rebuilds "SelectableProfiQueries" from the IDQLQuery documents in the "Settings" datastore,
	 * in ascending Name order, skipping queries that fail to parse or need inputs the default map
	 * does not cover.
	 */
	public void beforeViewCreation( ActionEvent actionEvent, View view ) {

		Application application = view.getApplication();
		
		ValueList spq = application.getCollectionManager().getCollection("SelectableProfiQueries");

		Query query = new Query();
		query.setType("IDQLQuery");
		query.ascend("Name");
		CollectionDocument allQueries = application.getDatastore("Settings").query( query );

		// Cleared only after the datastore query has returned, so a failing query leaves the old
		// entries in place.
		spq.clear();
		
		Map<String,String> defaultInputs = application.createQueryDefaultInputs();
		
		for ( int i=0; i<allQueries.getDocumentCount(); i++ ) {
			
			Document queryDocument = allQueries.getDocument(i);
			
			String queryName = queryDocument.stringValue("Name");

			try {
				
				Query idqlQuery = Query.createFromIDQL( queryDocument );

				// A parsed query that asks for inputs beyond the application's defaults is left
				// out of the selectable list.
				if ( idqlQuery.hasUserInputs( defaultInputs ) ) continue;
				
			} catch (ParseException e ) {
				// A query whose IDQL does not parse is skipped rather than ending the rebuild.
				continue;
			}

			
			query.getUserInputs( defaultInputs );
			
			if ( ! query.hasUserInputs( defaultInputs ) ) {
			
				spq.add( new Value( queryName ) );
			}
		}
	}

	
	public void loadOptions( View view ) {

		// Copy the collection "TimedAction" into the collection "TimedActionNew", without
		// the actions "Job Activated", "Project Closed" and "New Project Team Member".
		
		Document document = view.getDocument();
		Application application = document.getApplication();
		
		ValueList plugins = application.getCollectionManager().getCollection( "TimedAction" );
		ValueList pluginsNew = new ValueListImpl( application );
		
		for ( int i=0; i<plugins.size(); i++ ) {
			
			Value entry = plugins.get( i );
			
			// Null entries are dropped before stringValue is read from them.
			if ( entry == null || entry.isNull() ) continue;
			
			String plugin = entry.stringValue();

			if ( plugin.equals("Job Activated") ) continue;
			if ( plugin.equals("Project Closed") ) continue;
			if ( plugin.equals("New Project Team Member") ) continue;
			
			// Kept entries are added in their source order.
			pluginsNew.add( entry, (byte) 1 );
		}
		
		String collectionName = "TimedActionNew";
		// Registering the copy under a separate name leaves "TimedAction" itself unchanged.
		application.getCollectionManager().setCollection( collectionName, pluginsNew );
		
		// Both the document property and the on-screen field are pointed at the new collection;
		// view.get("Option") must return a FieldComponent or the cast fails.
		document.setProperty( "Option", "Collection", new Value("TimedActionNew") );
		
		FieldComponent fieldComponent = (FieldComponent)view.get("Option");
		fieldComponent.setCollection( collectionName );
		
		// Only a saved document (state not 0) is reloaded. A reload failure is ignored and the
		// view is still redisplayed.
		if ( document.getState() != 0 ) {

			try {
				document.reload();
			} catch (DatastoreException ex) {
			}
			
		}
		
		view.redisplay();		
	}
}
