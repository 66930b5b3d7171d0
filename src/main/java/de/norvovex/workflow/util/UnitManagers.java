/*
 * Collects the managers of a user's unit as workflow voters. The user is remapped to a directory
 * document, and its link yields, through Employee.getUnitManagersGroupName, the name of an access
 * group looked up in the user's client. That group's users are wrapped as BsmWorkflowUser objects
 * in a HashSet. Both methods follow the same steps and differ only in how the user is passed in
 * and in the set's declared element type.
 */
package de.norvovex.workflow.util;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.project.Employee;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UnitManagers {

    /**
     * With resolveDeep the access manager is asked for the group's users with its second argument
     * true. Otherwise only direct users are taken, and if there are none, the direct users of each
     * direct subgroup one level down. A group with no direct users and two subgroups of three
     * users each yields up to six voters.
     */
    public static Set<Voter> getUnitManagers(User unitMember, boolean resolveDeep, DirectoryService directoryService,
            AccessManager accessManager) {
        Document unitMemberDocument = directoryService.remapUser(unitMember);
        String groupName = Employee.getUnitManagersGroupName(unitMemberDocument.createDocumentLink());
        Group group = accessManager.getGroupByName(unitMember.getClientId(), groupName);
        Set<Voter> voters = new HashSet<Voter>();
        if (resolveDeep) {
            Iterator usersIt = accessManager.getUsers(group, true).iterator();
            while (usersIt.hasNext()) {
                User u = (User) usersIt.next();
                voters.add(new BsmWorkflowUser(u));
            }
        } else {//try resolve 1 level
            Iterator usersIt = accessManager.getUsers(group, false).iterator();
            while (usersIt.hasNext()) {
                User u = (User) usersIt.next();
                voters.add(new BsmWorkflowUser(u));
            }
            // Subgroups are read only when the group has no direct users, so a group with even one
            // direct user ignores its subgroups.
            if (voters.size() < 1) {
                Iterator it = accessManager.getGroups(group, false).iterator();
                while (it.hasNext()) {
                    Group subGroup = (Group) it.next();
                    usersIt = accessManager.getUsers(subGroup, false).iterator();
                    while (usersIt.hasNext()) {
                        User u = (User) usersIt.next();
                        voters.add(new BsmWorkflowUser(u));
                    }
                }
            }
        }
        return voters;
    }

    /**
     * The WorkflowUser's real user must be a User or the cast fails. The result is a raw Set
     * holding BsmWorkflowUser objects.
     */
    public static Set getUnitManagers(WorkflowUser callerWorkflowUser, AccessManager accessManager, DirectoryService directoryService, boolean resolveDeep) {
        User callerUser = (User) callerWorkflowUser.getRealUser();
        Document unitMemberDocument = directoryService.remapUser(callerUser);
        String groupName = Employee.getUnitManagersGroupName(unitMemberDocument.createDocumentLink());
        Group group = accessManager.getGroupByName(callerUser.getClientId(), groupName);
        Set<WorkflowUser> voters = new HashSet<WorkflowUser>();

        // The branching is the same as in the other overload.
        if (resolveDeep) {
            Iterator usersIt = accessManager.getUsers(group, true).iterator();
            while (usersIt.hasNext()) {
                User u = (User) usersIt.next();
                voters.add(new BsmWorkflowUser(u));
            }
        } else {//try resolve 1 level
            Iterator usersIt = accessManager.getUsers(group, false).iterator();
            while (usersIt.hasNext()) {
                User u = (User) usersIt.next();
                voters.add(new BsmWorkflowUser(u));
            }
            if (voters.size() < 1) {
                Iterator it = accessManager.getGroups(group, false).iterator();
                while (it.hasNext()) {
                    Group subGroup = (Group) it.next();
                    usersIt = accessManager.getUsers(subGroup, false).iterator();
                    while (usersIt.hasNext()) {
                        User u = (User) usersIt.next();
                        voters.add(new BsmWorkflowUser(u));
                    }
                }
            }
        }
        return voters;
    }

}
