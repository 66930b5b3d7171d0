/*
 * Builds, for one user, a map from each project reached through the user's jobs to a workflow user
 * group that holds that project's managers, team members or both. The user is remapped to a
 * directory document, bound to the application and turned into an Employee whose jobs are scanned.
 * Projects that pass the activity-state filter, and in the second method also the date window,
 * become keys with null values. A second pass replaces each null with a new group and fills it
 * through fetchMembers, which can climb the parent-project chain. The two public methods share
 * this two-pass shape and differ only in the job filter.
 */
package de.norvovex.workflow.util;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;
import com.infodesire.v20.workflow.user.SimpleWorkflowUserGroup;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProjectMembers {

    public static Map<Project, Voter> getMembersByProject(User projectMember, Collection projectActivityStates,
        boolean getManagers, boolean getTeam, boolean resolveDeep, DirectoryService directoryService, Application application) {

        Document projectMemberDocument = directoryService.remapUser(projectMember);
        projectMemberDocument.setApplication(application);
        // The cast expects the factory to yield an Employee for a user's document, and any other
        // entity type throws ClassCastException.
        Employee projectMemberEmployee = (Employee) DocumentEntityFactory.create(projectMemberDocument);
        Set jobs = projectMemberEmployee.getJobs();

        Map<Project, Voter> projects = new HashMap<Project, Voter>();

        Iterator jobIt = jobs.iterator();
        while (jobIt.hasNext()) {
            Job job = (Job) jobIt.next();
            // Jobs without a project are skipped.
            if (job.getProject() != null) {
                // A null filter accepts every project. Otherwise the active flag matches if the
                // collection holds it either raw or wrapped in a Value, so callers may pass either
                // form.
                if (projectActivityStates == null || projectActivityStates.contains(job.getProject().getActive()) ||
                    projectActivityStates.contains(new Value(job.getProject().getActive()))) {
                    // A null value marks the project as selected, and its group is created in the
                    // second pass.
                    projects.put(job.getProject(), null);
                }
            }
        }

        Iterator projectsIt = projects.keySet().iterator();
        while (projectsIt.hasNext()) {
            Project project = (Project) projectsIt.next();
            // After the first loop every value is null, so this branch creates a fresh group for
            // each project.
            SimpleWorkflowUserGroup managers = (SimpleWorkflowUserGroup) projects.get(project);
            if (managers == null) {
                // The caption is the localized text keyed 'ProjectTeam' under 'Document' followed
                // by the project caption. The group id is 'p' plus the project id, so project 42
                // gives 'p42'.
                LocalizedString ls = new LocalizedString("Document", "ProjectTeam");
                ls.append(new LocalizedString(null, project.getCaption(false)));
                // Replacing the value of a key already present is not a structural change to the
                // HashMap, so the keySet iterator stays valid.
                managers = new SimpleWorkflowUserGroup("p" + project.getId(), ls);
                ((Map) projects).put(project, managers);
            }

            // Members are looked up with the member's client id, so they are resolved in that
            // client's directory.
            fetchMembers(projectMember.getClientId(), project, managers, directoryService, getManagers, getTeam, resolveDeep);
        }

        return projects;
    }

    public static Map<Project, Voter> getMembersByProjectActiveJobs(User projectMember, Collection projectActivityStates,
        boolean getManagers, boolean getTeam, boolean resolveDeep, Date start, Date end, DirectoryService directoryService, Application application) {

        Document projectMemberDocument = directoryService.remapUser(projectMember);
        projectMemberDocument.setApplication(application);
        Employee projectMemberEmployee = (Employee) DocumentEntityFactory.create(projectMemberDocument);
        Set jobs = projectMemberEmployee.getJobs();

        Map<Project, Voter> projects = new HashMap<Project, Voter>();

        Iterator jobIt = jobs.iterator();
        while(jobIt.hasNext()) {
            Job job = (Job) jobIt.next();
            // Relevance starts false, and only the window checks below set it.
            boolean isRelevant = false;
            // Without any window every job counts.
            if(start == null && end == null) {
                isRelevant = true;
            } else {
                Date intervalStart = null;
                Date intervalEnd = null;
                Date closedAt;
                Date beginDate;
                Date endDate;
                Date lastTime;
                Date firstTime;
                closedAt =  job.getClosed();
                beginDate = job.getBeginDatePlanning();
                endDate = job.getEndDatePlanning();
                // The interval end is the closing date if the job is closed. Otherwise it is the
                // later of the planned end and the last time tracking, so a planned end of day 30
                // and last tracking on day 40 give day 40. With no tracking the planned end is
                // used.
                if(closedAt != null) {
                    intervalEnd = closedAt;
                } else {
                    lastTime = job.findLastTracking();
                    if(lastTime == null) {
                        intervalEnd = endDate;
                    } else {
                        if(endDate.compareTo(lastTime) < 0) {
                            intervalEnd = lastTime;
                        } else {
                            intervalEnd = endDate;
                        }
                    }
                }
                // The interval start is the earlier of the first time tracking and the planned
                // begin, or the planned begin if nothing was tracked. Tracking from day 5 with a
                // planned begin of day 8 gives day 5.
                firstTime = job.findFirstTracking();
                if(firstTime == null) {
                    intervalStart = beginDate;
                } else {
                    if(firstTime.compareTo(beginDate) < 0) {
                        intervalStart = firstTime;
                    } else {
                        intervalStart = beginDate;
                    }
                }
                // With an open start, the job counts if its interval begins strictly before end.
                if(start == null) {
                   if(intervalStart.compareTo(end)<0) {
                       isRelevant = true;
                   }
                } else {
                    // With an open end, the job counts if start lies strictly before the interval
                    // end.
                    if(end == null) {
                        if(start.compareTo(intervalEnd)<0) {
                            isRelevant = true;
                        }
                    } else {
                        // With both bounds set, relevance is whatever TimePeriod.overlaps reports
                        // for the window and the job interval.
                        TimePeriod period = new TimePeriod(start, end);
                        TimePeriod jobPeriod = new TimePeriod(intervalStart, intervalEnd);
                        if(period.overlaps(jobPeriod)) {
                            isRelevant = true;
                        }
                    }
                }
            }
            // The project and activity-state checks are the same as in getMembersByProject but
            // apply only to jobs inside the window.
            if (isRelevant) {
                if (job.getProject() != null) {
                    if (projectActivityStates == null ||
                        projectActivityStates.contains(job.getProject().getActive()) ||
                        projectActivityStates.contains(new Value(job.getProject().getActive()))) {
                        projects.put(job.getProject(), null);
                    }
                }
            }
        }

        Iterator projectsIt = projects.keySet().iterator();
        while (projectsIt.hasNext()) {
            Project project = (Project) projectsIt.next();
            SimpleWorkflowUserGroup managers = (SimpleWorkflowUserGroup) projects.get(project);
            if (managers == null) {
                LocalizedString ls = new LocalizedString("Document", "ProjectTeam");
                ls.append(new LocalizedString(null, project.getCaption(false)));
                managers = new SimpleWorkflowUserGroup("p" + project.getId(), ls);
                ((Map) projects).put(project, managers);
            }

            fetchMembers(projectMember.getClientId(), project, managers, directoryService, getManagers, getTeam, resolveDeep);
        }

        return projects;
    }

    /**
     * Adds users to the given group. Each manager or team EmployeeDocument is mapped to a
     * directory user of clientId and wrapped as a BsmWorkflowUser. With resolveDeep it recurses
     * into the parent project using the same group, so ancestors' members are merged in. Recursion
     * stops at the first project that has no parent.
     */
    private static void fetchMembers(String clientId, Project project, SimpleWorkflowUserGroup members,
            DirectoryService directoryService, boolean getManagers, boolean getTeam, boolean resolveDeep) {
        if(getManagers) {
            EntityList managers = project.getProjectManagers();
            for (int i = 0; i < managers.size(); i++) {
                EmployeeDocument manager = (EmployeeDocument) managers.getEntity(i);
                User managerUser = directoryService.getUser(clientId, manager);
                members.add(new BsmWorkflowUser(managerUser));
            }
        }

        // Managers and team are independent flags. With both false nothing is added, though
        // resolveDeep still walks up the parents.
        if(getTeam) {
	    	EntityList team = project.getProjectTeam();
	        for( int i = 0; i < team.size(); i++ ) {
	            EmployeeDocument teamMember = (EmployeeDocument) team.getEntity( i );
	            User teamMemberUser = directoryService.getUser( clientId, teamMember );
	            members.add(new BsmWorkflowUser(teamMemberUser));
	        }
	    }

        if (resolveDeep) {
            Project parent = project.getParentProject();
            if (parent != null) {
                fetchMembers(clientId, parent, members, directoryService, getManagers, getTeam, resolveDeep);
            }
        }
    }
}
