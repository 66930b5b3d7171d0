/*
 * Builds a map for the caller's employee record, from each project the employee holds a job in to
 * a workflow user group of that project's managers and the managers of every project above it.
 * First the projects are collected as map keys with null values, optionally filtered by activity
 * state. Then each key gets a new group, filled by the recursive fetchProjectManagers.
 */
package de.norvovex.workflow.base.function;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;
import com.infodesire.v20.workflow.user.SimpleWorkflowUserGroup;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectManagersByProject {

    public static Map getProjectManagersByProject(
        Application application,
        WorkflowUser caller,
        DirectoryService    directories,
        Set projectActivityStates
    ) {

        //fetch employee and jobs
        User user = (User) caller.getRealUser();
        Document userDoc = (Document) directories.remapUser( user );
        userDoc.setApplication( application );
        // The directory document is bound to the application before the entity factory wraps it as
        // an Employee.
        Employee employee = (Employee) DocumentEntityFactory.create( userDoc );
        Set jobs = employee.getJobs();

        //create map of projects
        Map result = new HashMap();
        Iterator iJobs = jobs.iterator();
        while ( iJobs.hasNext() ) {
            Job job = (Job) iJobs.next();
            // Jobs without a project are skipped. A null state set means no filter; otherwise a
            // project is kept only if its getActive() value is in the set.
            if ( job.getProject() != null
                && (projectActivityStates == null
                    || projectActivityStates.contains(
                    job.getProject().getActive() ) ) )
            {
                // Several jobs in the same project put the same key again, so such a project ends
                // up as one entry.
                result.put( job.getProject(), null );
            }
        }

        //fill map with project managers
        Iterator iProjects = result.keySet().iterator();
        while ( iProjects.hasNext() ) {
            Project project = (Project) iProjects.next();
            SimpleWorkflowUserGroup projectManagers
                = (SimpleWorkflowUserGroup) result.get( project );
            // Every value is still null after the first loop, so each project gets a new group
            // named by its id. Replacing the value of an existing key does not change the map's
            // structure, so the keySet iterator stays valid.
            if ( projectManagers == null ) {
                projectManagers
                    = new SimpleWorkflowUserGroup( project.getId() );
                result.put( project, projectManagers );
            }
            fetchProjectManagers( project, projectManagers, directories );
        }

        return result;
    }


    /**
     * Adds a BsmWorkflowUser for each manager of the project and then recurses into the parent
     * project, so the group holds the managers of the whole chain of ancestors. Example: a
     * sub-project managed by A under a parent managed by B gives the group {A, B}.
     */
    private static void fetchProjectManagers(
        Project project, SimpleWorkflowUserGroup projectManagers,
        DirectoryService directories )
    {
        //fetch all project managers
        EntityList managers = project.getProjectManagers();
        for ( int i = 0; i < managers.size(); i++ ) {
            EmployeeDocument pm = (EmployeeDocument) managers.get( i );
            //User
            User u = directories.getUser( pm );
            //WorkflowUser
            BsmWorkflowUser wu = new BsmWorkflowUser( u );
            //add
            projectManagers.add( wu );
        }

        //fetch parent project managers
        Project parent = project.getParentProject();
        // The recursion ends at the first project without a parent.
        if ( parent != null ) {
            fetchProjectManagers( parent, projectManagers, directories );
        }
    }

}
