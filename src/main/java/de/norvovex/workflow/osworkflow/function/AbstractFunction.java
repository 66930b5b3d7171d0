/*
 * Base for the OSWorkflow function providers in this package, offering two lookups they share. The
 * first takes a workflow argument that names a transient variable holding a user id and resolves
 * that id through the context's user manager. The second maps a workflow user to its directory
 * document and wraps it as a pmkernel Employee. Subclasses chain the two in execute to turn
 * workflow input into a domain object.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.workflow.UserAndGroupId;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.AdapterWorkflowException;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.util.Map;

public abstract class AbstractFunction implements FunctionProvider {

    /**
     * Resolves the user in two steps. For example, if args maps variableName to "approver",
     * transientVars "approver" must hold the id string, which is then wrapped in UserAndGroupId.
     */
    public WorkflowUser getWorkflowUser(
        String variableName, BsmActionContext ctx, Map args,
        Map transientVars ) throws WorkflowException
    {
        try {
            // Get ID of workflow user from transient vars
            String userVar = OsWorkflowUtils.getArg( this, args, variableName );
            String id = (String) transientVars.get( userVar );

            // Return workflow user represented by the id
            return ctx.getUserManager().getUser( new UserAndGroupId( id ) );
        } catch ( com.infodesire.v20.workflow.WorkflowException ex ) {
            // The platform's WorkflowException is wrapped so it fits the OSWorkflow
            // WorkflowException this method declares.
            throw new AdapterWorkflowException( ex );
        }
    }


    public Employee getEmployee( WorkflowUser user, BsmActionContext ctx ) {
        // Get user document
        Application app = ctx.getApplication();
        Document userDoc = (Document) app.getDirectories().remapUser(
            (User) user.getRealUser() );
        // The document is bound to the application before DocumentEntityFactory creates the
        // entity, the same order the base ProjectManagersByProject uses.
        userDoc.setApplication( app );

        // Get employee from document
        Employee employee = (Employee) DocumentEntityFactory.create( userDoc );
        return employee;
    }

}
