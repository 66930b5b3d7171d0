/*
 * Workflow function that collects the project manager groups for the employee named by the
 * "employee" argument. It stores them as a set of per-project groups in the transient variable
 * named by the "variable" argument.
 */
package de.norvovex.workflow.osworkflow.function;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ProjectManagersByProject extends AbstractFunction {

    public void execute( Map transientVars, Map args, PropertySet ps )
        throws WorkflowException
    {
        BsmActionContext ctx
            = (BsmActionContext) transientVars.get( "context" );
        Application app = ctx.getApplication();
        WorkflowUser employee = getWorkflowUser(
            "employee", ctx, args, transientVars );
        Set projectStates = null;
        // Without a "project_states" argument the set stays null, which the base function treats
        // as no filter. Otherwise the value is split on commas and whitespace, so "a, b" gives the
        // strings "a" and "b", which are then matched against each project's getActive() value.
        if ( args.containsKey( "project_states" ) ) {
            projectStates   = new HashSet();
            StringTokenizer tokens = new StringTokenizer(
                (String) args.get( "project_states" ), ", \t\r\n" );
            CollectionUtils.addAll( projectStates, tokens );
        }


        Map pms = de.norvovex.workflow.base.function.ProjectManagersByProject
            .getProjectManagersByProject(
                app, employee, app.getDirectories(), projectStates );
        // Only the groups are kept and the project keys are dropped; the same manager can appear
        // in several groups.
        Set result = new HashSet( pms.values() );

        String variable = OsWorkflowUtils.getArg( this, args, "variable" );
        transientVars.put( variable, result );
    }

}
