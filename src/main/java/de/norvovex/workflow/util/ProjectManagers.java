/*
 * Thin entry points that ask ProjectMembers for managers only. Both pass getManagers true and
 * getTeam false, and return a map from each project the member works on to a workflow group that
 * holds that project's managers.
 */
package de.norvovex.workflow.util;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.workflow.Voter;

import de.norvovex.pmkernel.Project;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * A set of methods to get the project managers
 */
public class ProjectManagers {

    /**
     * Every job of the member whose project passes the activity-state filter counts, and a null
     * filter accepts all projects.
     */
    public static Map<Project, Voter> getManagersByProject(DirectoryService directoryService, Application application, User projectMember,
            Collection projectActivityStates, boolean resolveDeep) {
        return ProjectMembers.getMembersByProject(
                projectMember, projectActivityStates, true, false, resolveDeep, directoryService, application);
    }

    /**
     * Only jobs whose activity interval meets the start/end window count, and with both dates null
     * every job counts.
     */
    public static Map<Project, Voter> getManagersByProjectActiveJobs(DirectoryService directoryService, Application application, User projectMember,
            Collection projectActivityStates, boolean resolveDeep, Date start, Date end) {
        return ProjectMembers.getMembersByProjectActiveJobs(
                projectMember, projectActivityStates, true, false, resolveDeep, start, end, directoryService, application);
    }

}
