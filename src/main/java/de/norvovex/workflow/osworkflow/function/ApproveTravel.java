package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * A workflow function that marks a travel document as approved. It fetches the document through
 * TravelUtil using the "travel" key, sets its TravelChecked field, and saves it. The error message
 * is fetched as an application caption before the try block, so all three failure types share it.
 */
public class ApproveTravel extends AbstractProjectileFunction {

	/* (non-Javadoc)
	 * @see com.opensymphony.workflow.FunctionProvider#execute( java.util.Map, java.util.Map, com.opensymphony.module.propertyset.PropertySet)
	 */
	public void execute( Map transientVars, Map args, PropertySet ps )
	throws WorkflowException {
		BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
		
		Application application = context.getApplication();
		
		// The caption is looked up under "Workflow" with the given default text before any work
		// starts, so it is ready to be used by each catch block.
		String exceptionMessage =
            application.getCaption( "Workflow", "Cannot approve travel document" );

		try {
			// Get travel document from context
			Document travelDoc =
				TravelUtil.getTravel( this, "travel", context, args, transientVars );

            // Set check
            travelDoc.setValue( "TravelChecked", "checked and confirmed" );
			// Stores the changed field; without the save, the TravelChecked value would only be
			// set on this in-memory document.
			travelDoc.save( true );

		}
		catch ( DataNotFoundException e ) {
			// A missing travel document, a datastore error and an application error are each
			// wrapped with the same message and keep their own cause.
			throw new WorkflowException( exceptionMessage, e );
		}
		catch ( DatastoreException e ) {
			throw new WorkflowException( exceptionMessage, e );
		}
		catch ( ApplicationException e ) {
			throw new WorkflowException( exceptionMessage, e );
		}
	}

	/**
	 * Does nothing; approval only happens through the map-based execute.
	 */
	public void execute( ContextData contextData ) throws WorkflowException {}

}
