package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowStandards;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.functions.AbstractFunction;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.opensymphony.workflow.FunctionProvider;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.workflows.ProjectileWorkflowStandards;

import java.util.Map;

/**
 * A base class for workflow functions that adds helpers for turning a workflow user into an
 * Employee entity and for fetching the ProjectWorkflowConfig component. The employee lookup runs
 * in three steps: take the DirectoryService from the application, remap the real user to a
 * document, and wrap that document with DocumentEntityFactory. Subclasses use the instance
 * overload together with the "context" entry of the transient variables.
 */
abstract public class AbstractProjectileFunction
	extends AbstractFunction
	implements
		WorkflowStandards,
		ProjectileWorkflowStandards,
		FunctionProvider {

	/**
	 * A static variant for callers that have ContextData instead of an action context; it follows
	 * the same steps as the instance overload below.
	 */
	public static Employee getEmployee( WorkflowUser user, ContextData contextData ) {
		Application application = contextData.getApplication();
		DirectoryService directoryService =
			(DirectoryService) application.getComponentOfType( DirectoryService.class );
		// The remapped document gets the application set on it before it is wrapped, so the entity
		// created from it is bound to the same application.
		Document employeeDocument = directoryService.remapUser( (User) user.getRealUser() );
		employeeDocument.setApplication( application );
		return (Employee) DocumentEntityFactory.create( employeeDocument );
	}

    public static ProjectWorkflowConfig getProjectWorkflowConfig( Map transientVars ) {
        // Expects the transient variables to hold a BsmActionContext under "context"; any other
        // type there throws ClassCastException.
        BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
        Application application = context.getApplication();
        return (ProjectWorkflowConfig) application.getComponentOfType( ProjectWorkflowConfig.class );
    }


	/**
	 * Get the employee of the user
	 * @param user User
	 * @param context Context
	 * @return Employee
	 */
	public Employee getEmployee( WorkflowUser user, BsmActionContext context ) {
		// Used by the execute methods of the subclasses once they have resolved the workflow user
		// from their arguments.
		Application application = context.getApplication();
		DirectoryService directoryService =
			(DirectoryService) application.getComponentOfType( DirectoryService.class );
		Document employeeDocument = directoryService.remapUser( (User) user.getRealUser() );
		employeeDocument.setApplication( application );
		return (Employee) DocumentEntityFactory.create( employeeDocument );
	}

}
