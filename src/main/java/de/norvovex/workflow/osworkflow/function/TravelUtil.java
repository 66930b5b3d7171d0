package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.Map;

/**
 * Helpers for workflow functions on travels.
 */
public class TravelUtil {

	/**
	 * The travel document of the workflow. The argument var names the workflow variable that holds
	 * the travel link, e.g. travel="travel". The variable is read from the transient variables,
	 * else from the variables the workflow persisted (a later step only sees those). The link is
	 * followed without access control.
	 */
	public static Document getTravel( FunctionProvider function, String var, BsmActionContext context,
		Map args, Map transientVars ) throws WorkflowException {

		String travelVar = OsWorkflowUtils.getArg( function, args, var );
		Object travel = transientVars.get( travelVar );
		if ( travel == null ) {
			WorkflowStore store = (WorkflowStore) transientVars.get( "store" );
			WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
			if ( store != null && entry != null ) {
				PropertySet ps = store.getPropertySet( entry.getId() );
				if ( ps.exists( travelVar ) ) travel = ps.getObject( travelVar );
			}
		}
		DocumentLink link = travel instanceof Value ? ( (Value) travel ).documentLinkValue() : (DocumentLink) travel;
		if ( link == null ) {
			throw new WorkflowException( "No travel in workflow variable '" + travelVar + "'" );
		}
		link.setAccessControl( false );
		return context.getApplication().getDocument( link );
	}

}
