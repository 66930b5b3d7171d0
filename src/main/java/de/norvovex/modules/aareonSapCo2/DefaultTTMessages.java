/*
 * Persistent message queue with topic TimeTracking whose messages are stored in a datastore named
 * AareonSapCo2Messages. createDatastore reuses that datastore if the application already has it.
 * Otherwise it creates the data directory, registers a new XML datastore under that name and looks
 * it up again, so every later instance shares the same store.
 */
package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreContainer;
import com.infodesire.v20.datastore.XMLDatastore;
import com.infodesire.v20.document.template.TemplateMetaContainer;
import com.infodesire.v20.message.MessageTemplatesAdapter;
import com.infodesire.v20.message.PersistentMessageQueue;

import java.io.File;

public class DefaultTTMessages extends PersistentMessageQueue implements TTMessages, ServerComponent {

	public DefaultTTMessages( Application application, MessageTemplatesAdapter messageTemplatesAdapter, TemplateMetaContainer rootTemplates ) {
		
		// createDatastore is static because it has to run before the superclass constructor.
		super( createDatastore( application ), "TimeTracking", messageTemplatesAdapter, rootTemplates );
		
	}

	private static Datastore createDatastore( Application application ) {
		
		Datastore messageDatastore = application.getDatastore( "AareonSapCo2Messages" );
		if( messageDatastore == null ) {
			
			DatastoreContainer datastores = application.getDatastores();
			String dataDir = Fullname.fullname( "data/messages/aareonSapCo2" );
			new File( dataDir ).mkdirs();
			datastores.add( new XMLDatastore( "AareonSapCo2Messages", application, dataDir, false ) );
			// Looked up again after adding, so the returned object is the one the application
			// holds under this name.
			messageDatastore = application.getDatastore( "AareonSapCo2Messages" );
			
		}
		return messageDatastore;
		
	}

	/**
	 * The queue keeps no state here that needs reloading.
	 */
	public void reload() {
		
	}
	
}
