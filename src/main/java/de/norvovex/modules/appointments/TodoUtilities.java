package de.norvovex.modules.appointments;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.StringUtils;

public class TodoUtilities {

	public static void updateTodoStateOfJob( Document todo ) throws AccessException, DatastoreException, ApplicationException {
		
		Application application = todo.getApplication();
		
		// If every Todo is completed then the job status is Finished
        TodoState state = TodoState.FINISHED;
		Document job = getJob( todo );
		if ( job != null ) {
        
		    String oldState = job.stringValue( "TodoState" );
		    
            ValueList todos = job.collectionValue( "Todos" );
            for ( int i = 0; i < todos.size(); i++ ) {
                try {
                    DocumentLink link2todo = new DocumentLink( todos.get( i ).documentLinkValue() );
					link2todo.setAccessControl( false );
					Document todo1 = application.getDocument( link2todo );
                    TodoState currentState = TodoState.forName( todo1.stringValue( "State" ) );
                    // FINISHED plus PROCESSING gives PROCESSING; adding CANCELLED keeps
                    // PROCESSING.
                    state = TodoState.add( state, currentState );
                }
                catch ( Exception ex ) {
                    // The state of this todo is unknown, so keep the stored job state
                    return;
                }
            }
            
            // Update the TodoState field only if it is different to the old value
            if ( !StringUtils.equal( oldState, state.getName(), true, true, false ) ) {
            	// The job is saved only when the computed state differs from the stored one.
            	job.setValue( "TodoState", state.getName() );
            	job.save( true );
            }
        }
		
	}
  
	public static Document getJob( Document todo ) throws DataNotFoundException, AccessException {
	   		
		Document document = null;
		
		if (!todo.getValue( "Job" ).isNull() ) {
			
			DocumentLink link2Job = new DocumentLink( todo.documentLinkValue( "Job" ) );
			link2Job.setAccessControl( false );
			document = todo.getApplication().getDocument( link2Job );
		}
		return document;
	}
}
