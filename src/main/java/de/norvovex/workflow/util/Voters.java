/*
 * Resolves the abstract voter groups of a workflow into concrete voters. getVoters reads the
 * MetaGroup named by the group's members setting and takes one branch. The branches cover managers
 * or team of the initiator's projects, the initiator's unit managers, members of named access
 * groups, unit managers of a job stored in the execution context, the initiator alone, users held
 * in a context field, and project managers limited to jobs active in a date window. All voters go
 * into one HashSet, from which the initiator can be removed at the end.
 */
package de.norvovex.workflow.util;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.workflow.ExecutionContext;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.VoterResolver;
import com.infodesire.v20.workflow.WorkflowGroup;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.user.BsmUserManager;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;
import com.infodesire.v20.workflow.user.BsmWorkflowUserGroup;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.workflow.base.function.UnitManagersJobByUnit;
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.workflows.ProjectileWorkflowStandards;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Voters implements ProjectileWorkflowStandards, VoterResolver, ServerComponent {

    public Set<Voter> getVoters(WorkflowGroup workflowGroup, Application application, User initiator, ExecutionContext context) throws ClassNotFoundException, WorkflowException {
        DirectoryService directoryService = (DirectoryService) application.getComponentOfType(DirectoryService.class);
        Set<Voter> voters = new HashSet<Voter>();
        // A MetaGroup that matches no branch adds nothing, so the returned set stays empty.
        MetaGroup metaGroup = MetaGroup.forName(workflowGroup.getMembers());
        if (metaGroup == MetaGroup.PROJECT_MANAGERS) {
            Collection relevantProjectStates = workflowGroup.getRelevantProjectStates();
            // Only the map's values become voters, so each per-project group stays one Voter
            // instead of being expanded into its users.
            voters.addAll(ProjectManagers.getManagersByProject(
                    directoryService, application,
                    initiator, relevantProjectStates, workflowGroup.getResolveDeep()).values());
        } else if (metaGroup == MetaGroup.PROJECT_TEAM) {
            Collection relevantProjectStates = workflowGroup.getRelevantProjectStates();
            voters.addAll(ProjectTeam.getTeamByProject(
                    directoryService, application,
                    initiator, relevantProjectStates, workflowGroup.getResolveDeep()).values());
        } else if (metaGroup == MetaGroup.UNIT_MANAGERS) {
            voters.addAll(UnitManagers.getUnitManagers(initiator, workflowGroup.getResolveDeep(), directoryService, application.getAccessManager()));
        } else if (metaGroup == MetaGroup.NAMED_GROUP) {
            // Each named group entry is a Value holding a document link, and entries without a
            // link are skipped.
            Iterator it = workflowGroup.getNamedGroups().iterator();
            while (it.hasNext()) {
                Value groupId = (Value) it.next();
                DocumentLink groupLink = groupId.documentLinkValue();
                if (groupLink != null) {
                    try {
                        // The group id is the link's first key converted to an int and looked up
                        // in the application's client.
                        Group group = application.getAccessManager().getGroupById(
                                application.getClientId(), new Integer(Value.toInt(groupLink.getKey(0))));
                        BsmUserManager um = (BsmUserManager) application.getComponentOfType(BsmUserManager.class);
                        BsmWorkflowUserGroup userGroup = new BsmWorkflowUserGroup(group,
                                application.getAccessManager(), um, workflowGroup.getResolveDeep());
                        boolean oneVotePerUser = true;
                        if (oneVotePerUser) {
                            // Each user of the group is added as a separate voter instead of the
                            // group counting as one voter.
                            Iterator<WorkflowUser> it2 = userGroup.getUsers().iterator();
                            while (it2.hasNext()) {
                                ((Set) voters).add(it2.next());
                            }
                        } else {
                            ((Set) voters).add(userGroup);
                        }
                    } catch (DatastoreException e) {
                        // A group that cannot be loaded is logged and skipped, and the remaining
                        // groups are still processed.
                        BsmLogger.logger.error("Cannot resolve named group '" + groupId + "'");
                    }
                }
            }

        } else if (metaGroup == MetaGroup.JOB_UNIT_MANAGERS) {
            // The job is found through the link stored under 'jobLink' in the context, using its
            // first key. When the realm finds no job, no voters are added.
            DocumentLink jobLink = context.unpersist("jobLink").documentLinkValue();
            PMEntityRealm rlm = (PMEntityRealm) application.getComponentOfType(PMEntityRealm.class);
            Job job = (Job) rlm.find(PMKernelEntityRealmType.JOB, jobLink.getKey(0));
            if (job!=null) {
                voters.addAll(UnitManagersJobByUnit.getUnitManagersJobByUnit(job,
                        directoryService, initiator).values());
            }
        } else if (metaGroup == MetaGroup.SELF) {
            voters.add(new BsmWorkflowUser(initiator));
        } else if (metaGroup == MetaGroup.CONTEXT_RELATED) {
            String fieldName = workflowGroup.getContextField();
            DataItem context_ = context.getContextItem();
            // Nothing is added when there is no context item or when it lacks the configured
            // field.
            if (context_ != null && context_.has(fieldName)) {
                Value userList = context_.get(fieldName);
                // 7: collection of user links, 8: single user link
                if (userList.getType() == 7) {
                    Iterator it = userList.collectionValue().iterator();
                    while (it.hasNext()) {
                        Value userDoc = (Value) it.next();
                        DocumentLink user = userDoc.documentLinkValue();
                        // Links that resolve to no directory user are dropped.
                        User user_ = directoryService.getUser(application.getClientId(), user);
                        if (user_ != null) {
                            voters.add(new BsmWorkflowUser(user_));
                        }
                    }
                } else if (userList.getType() == 8) {
                    // A single link that resolves to no user adds nothing.
                    User user_ = directoryService.getUser(application.getClientId(), userList.documentLinkValue());
                    if (user_ != null) {
                        voters.add(new BsmWorkflowUser(user_));
                    }
                }    
            }
        } else if (metaGroup == MetaGroup.PROJECT_MANAGERS_ACTIVE_JOBS) {
            // Both dates are optional, and a missing or null-valued entry leaves that bound open.
            Date start = null;
            Value dateValue = context.unpersist("startDate");
            if (dateValue != null && !dateValue.isNull()) {
                start = dateValue.dateTimeValue().getTime();
            }
            Date end = null;
            dateValue = context.unpersist("endDate");
            if (dateValue != null && !dateValue.isNull()) {
                end = dateValue.dateTimeValue().getTime();
            }
            // When 'endDate' gives nothing, the 'end' entry is tried as a fallback.
            if (end == null) {
                dateValue = context.unpersist("end");
                if (dateValue != null && !dateValue.isNull()) {
                    end = dateValue.dateTimeValue().getTime();
                }
            }
            Collection relevantProjectStates = workflowGroup.getRelevantProjectStates();
            voters.addAll(ProjectManagers.getManagersByProjectActiveJobs(directoryService, application,
                    initiator, relevantProjectStates, workflowGroup.getResolveDeep(), start, end).values());
        }
        // SELF is exempt because it adds only the initiator, and removing them would leave the set
        // empty.
        if (workflowGroup.getExcludeInitiator() && metaGroup != MetaGroup.SELF) {
            voters.remove(new BsmWorkflowUser(initiator));
        }
        return voters;
    }

    /**
     * The class keeps no state, so the reload hook has nothing to do.
     */
    public void reload() {
    }

}
