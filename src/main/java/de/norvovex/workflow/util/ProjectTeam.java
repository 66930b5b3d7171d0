/*
 * Entry point that asks ProjectMembers for team members only (getManagers false, getTeam true),
 * returning each of the member's projects mapped to a group of its team.
 */
package de.norvovex.workflow.util;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.workflow.Voter;

import de.norvovex.pmkernel.Project;

import java.util.Collection;
import java.util.Map;

public class ProjectTeam {

    /**
     * A null projectActivityStates accepts every project.
     */
    public static Map<Project, Voter> getTeamByProject(DirectoryService directoryService, Application application, User projectMember,
            Collection projectActivityStates, boolean resolveDeep) {
        return ProjectMembers.getMembersByProject(
                projectMember, projectActivityStates, false, true, resolveDeep, directoryService, application);
    }

}
