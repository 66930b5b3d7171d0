package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.BaseException;
import de.norvovex.projectile.Projectile;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Business object for a project document: budgets, customer and contact, activating and
 * closing projects with their jobs and milestones, project managers, team members and
 * access groups.
 */
public class Project extends BusinessObjectImpl {

    /** The project document. */
    protected Document document;

    /** Gets the depth of this project in the project tree (top project is level 1). */
    public int getProjectLevel() {
        Application application = document.getApplication();
        // A top project is level 1. Each parent found adds 1, so a child of a child of the top is
        // level 3.
        int level = 1;
        Document parent = document;
        Projectile projectile = (Projectile) application.getData("Projectile");
        Project parentUtil = new Project(parent);
        while (parentUtil.getParent(false) != null) {
            parent = parentUtil.getParent(false);
            parentUtil = new Project(parent);
            level++;
        }
        return level;
    }

    public boolean setPriority() {
        if (document == null) {
            return false;
        }
        Application application = document.getApplication();
        Value parentValue = document.getValue("ParentProject");
        // Only a top project, one without ParentProject, pushes its Priority down. A sub-project
        // returns false and nothing changes.
        if ((parentValue == null) || parentValue.isNull()) {
            Value priority = document.getValue("Priority");
            Value costUnit = document.getValue("CostUnit");
            // Uses the same flags getBudget uses for all sub-projects, without access checks.
            // Without subprojects the method returns true having changed nothing.
            CollectionDocument allSubs = getSubprojects(true, false);
            if (allSubs == null) {
                return true;
            }
            for (int i = 0; i < allSubs.getDocumentCount(); i++) {
                Document sub = allSubs.getDocument(i);
                sub.getValue("Priority").setValue(priority);
                // Copy the cost unit only if the template's CostUnit has no collection:
                Document template = application.getTemplate("Project");
                // CostUnit is copied only when the template's CostUnit has no "Collection"
                // property. Priority is always copied.
                if (template.getProperty(template.getIndex("CostUnit"), "Collection") == null) {
                    sub.getValue("CostUnit").setValue(costUnit);
                }
                // A failed save is logged and the loop goes on, so some subprojects may be updated
                // and others not.
                try {
                    sub.save(true);
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (ApplicationException ex) {
                    application.log(ex);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Gets the budget of this project only.
     * @return the budget.
     */
    public double getBudget() {
        return document.doubleValue("Budget");
    }

    /**
     * Gets the budget (restricted or unrestricted).
     * @param deep use all sub-projects or only this one?
     * @param useAccessRights take care of access levels?
     * @return the budget of this project (and its sub-projects if user's rights suffice).
     */
    public double getBudget(boolean deep, boolean useAccessRights) {
        double budget = 0;
        // A project without a document has a budget of 0.
        if (document == null) {
            return 0d;
        }
        budget = document.doubleValue("Budget");
        Application application = document.getApplication();
        if (deep) {
            CollectionDocument subProjects = getSubprojects(true, useAccessRights);
            // Unreadable or missing subprojects are skipped silently. Example: own budget 1000,
            // readable subs 500 and 200, one unreadable sub 300 gives 1700.
            for (int i = 0; i < subProjects.getDocumentCount(); i++) {
                DocumentLink projectLink = subProjects.getDocumentLink(i);
                projectLink.setAccessControl(useAccessRights);
                Document subProject = null;
                try {
                    subProject = application.getDocument(projectLink);
                    budget += subProject.doubleValue("Budget");
                } catch (AccessException ex) {
                } catch (DataNotFoundException ex) { }
            }
        }
        return budget;
    }

    /**
     * Gets the customer of this project.
     */
    public Document getCustomer() {
        if (document == null) {
            return null;
        }
        Value temp = document.getValue("Customer");
        if ((temp != null) && (!temp.isNull())) {
            Application application = document.getApplication();
            DocumentLink parentLink = temp.documentLinkValue();
            Document parent = null;
            try {
                // If the lookup fails, the error is logged and null is returned, the same as for
                // an unset customer.
                parent = application.getDocument(parentLink);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            return parent;
        } else {
            return null;
        }
    }

    /**
     * Gets the contact for this project.
     */
    public Document getContact() {
        if (document == null) {
            return null;
        }
        Value temp = document.getValue("Contact");
        if ((temp != null) && (!temp.isNull())) {
            Application application = document.getApplication();
            DocumentLink parentLink = temp.documentLinkValue();
            Document parent = null;
            try {
                // If the lookup fails, the error is logged and null is returned, the same as for
                // an unset contact.
                parent = application.getDocument(parentLink);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            return parent;
        } else {
            return null;
        }
    }

    /**
     * Activates this project and all upper projects. Unless parameter 'force' is true,
     * permissions of this and all upper projects are checked first.
     * @return false, if permission is missing; true otherwise.
     */
    public boolean activate(boolean force) throws DatastoreException, ApplicationException {
        // Without force the whole parent chain must pass before any project is activated. Each
        // recursive parent call checks its own chain again.
        if (!force) {
            if (!checkActivateUp()) {
                return false;
            }
        }
        // Activate this one:
        if (activateThis()) {
            // activateThis always returns false, so this early return is never taken and
            // activation always continues with the parent project.
            return true;
        }
        // Go on with parent project, if any:
        Document parent = getParent(false);
        if (parent != null) {
            Project parentUtil = new Project(parent);
            if (parentUtil.activate(force)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Activate all subprojects.
     * @throws DatastoreException when touching the datastore fails.
     */
    protected void activateAllSubsInternal() throws DatastoreException, ApplicationException {
        // Depth-first: every subproject tree is activated before this project.
        CollectionDocument sub = getSubprojects(false, false);
        for (int i = 0; i < sub.getDocumentCount(); i++) {
            Project subProjectUtil = new Project((Document) sub.getDocument(i));
            subProjectUtil.activateAllSubsInternal();
        }
        activateThis();
    }

    /**
     * Really performs internal activation.
     * @return always false.
     */
    protected boolean activateThis() throws DatastoreException, ApplicationException {
        // The reload avoids saving stale values. Notifications are off only while the fields
        // change and are restored before the save.
        document.reload();
        boolean notifyState = document.isNotifyOn();
        document.setNotifyOn(false);
        document.getValue("Active").setValue("Active");
        // Probability is set to 100 only where the document has a value for it.
        if (document.hasValue("Probability")) {
            document.getValue("Probability").setValue(100);
        }
        document.setNotifyOn(notifyState);
        document.save(true);
        return false;
    }

    /**
     * Activate this and all subprojects and all upper projects.
     * If permission is missing to activate a project, no activation is performed.
     * @throws DatastoreException when touching the datastore fails.
     */
    public boolean activateAllSubs() throws DatastoreException, ApplicationException {
        // Permissions are checked up and down before anything changes, so a missing right means
        // nothing is activated.
        if (!checkActivate()) {
            return false;
        }
        activateAllSubsInternal();
        // Activate upper projects:
        activate(true);
        return true;
    }

    /**
     * Checks if permission is sufficient to activate this project and all parents and subs.
     * @return true, iff all necessary permissions are present.
     */
    protected boolean checkActivate() {
        if (checkActivateUp() && checkActivateSubs()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if permission is sufficient to activate this project and all parents.
     * @return true, iff all necessary permissions are present.
     */
    protected boolean checkActivateUp() {
        // Before activating, check permission:
        byte access = document.getAccess();
        // Access of this project and of every ancestor must be at least 3. The check stops at the
        // first project below that.
        if (access < 3) {
            return false;
        }
        Document parent = getParent(false);
        if (parent != null) {
            Project parentUtil = new Project(parent);
            if (!parentUtil.checkActivateUp()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if permission is sufficient to activate all subprojects of this project.
     * @return true, iff all necessary permissions are present.
     */
    protected boolean checkActivateSubs() {
        // Before activating, check permission:
        byte access = document.getAccess();
        // Same rule downwards: every project in the subtree needs access of at least 3.
        if (access < 3) {
            return false;
        }
        CollectionDocument sub = getSubprojects(false, false);
        for (int i = 0; i < sub.getDocumentCount(); i++) {
            Project subUtil = new Project((Document) sub.getDocument(i));
            if (!subUtil.checkActivateSubs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Really closes all sub-projects by setting their states to "closed live" (live so we can reactivate
     * them!)
     */
    protected void closeAllSubsInternal() throws DatastoreException, ApplicationException {
        // Close all sub-projects:
        CollectionDocument sub = getSubprojects(false, false);
        // Depth-first: subprojects are closed before this project. closeAllSubs therefore closes
        // this project as well.
        for (int i = 0; i < sub.getDocumentCount(); i++) {
            Project subUtil = new Project((Document) sub.getDocument(i));
            subUtil.closeAllSubsInternal();
        }
        // Close this project:
        closeThis();
    }

    /**
     * Really closes this project with its jobs and milestones by setting its state to "closed live"
     * (live so we can reactivate them!)
     */
    protected void closeThis() throws DatastoreException, ApplicationException {
        // The datastore's action state is saved here so that it can be restored on every exit
        // path, including the failure paths below.
        boolean actionsActivated = document.getDatastore().actionsActivated();
        try {
            // Stop triggering actions:
            document.getDatastore().activateActions(false);
            CollectionDocument jobs = getJobs(false, false);
            for (int i = 0; i < jobs.getDocumentCount(); i++) {
                Document job = jobs.getDocument(i);
                // Each job is reloaded before closing, so changes saved elsewhere are not
                // overwritten by a stale copy.
                job.reload();
                new Job(job).close();
                job.save(true);
            }
            CollectionDocument milestones = getMilestones(false, false);
            Iterator i = milestones.toList().iterator();
            while (i.hasNext()) {
                Document ms = (Document) i.next();
                ms.reload();
                new Milestone(ms).close();
                ms.save(true);
            }
            boolean notifyState = document.isNotifyOn();
            document.setNotifyOn(false);
            // The state is "ClosedLive", not a final state, so the project can be activated again
            // later.
            document.getValue("Active").setValue("ClosedLive");
            document.setNotifyOn(notifyState);
            document.save(true);
        } catch (DatastoreException ex) {
            // Re-activate actions:
            document.getDatastore().activateActions(actionsActivated);
            throw(ex);
        } catch (ApplicationException ex) {
            // Re-activate actions:
            document.getDatastore().activateActions(actionsActivated);
            throw(ex);
        } catch (Exception ex) {
            // Re-activate actions:
            document.getDatastore().activateActions(actionsActivated);
            // Any other exception is wrapped so that callers only see DatastoreException or
            // ApplicationException.
            throw(new ApplicationException(ex));
        }
        // Reset actions:
        document.getDatastore().activateActions(actionsActivated);
    }

    /**
     * Closes all subprojects of this project or none at all.
     * @return true, if sub-projects were closed.
     */
    public boolean closeAllSubs() throws DatastoreException, ApplicationException {
        // Permission is checked over the whole subtree first, so either all projects are closed or
        // none.
        if (checkActivateSubs()) {
            closeAllSubsInternal();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores all employees who can manage this project in a collection.
     * Sources:
     *   (1) information in the Unit of this project, and in all its parent units;
     *   (2) information contained in the project document
     * @return a collection containing all project managers.
     */
    public Collection getProjectManagers() {
        Application application = document.getApplication();
        // (2) ProjectManagers property of the project:
        Value projectManagerValue = document.getValue("ProjectManagers");
        if (projectManagerValue == null) {
            projectManagerValue = new Value((byte) 7);
        }
        // A null value is given an empty collection so that the copy below always has a collection
        // to start from.
        if (projectManagerValue.isNull()) {
            // Collection value has to be created.
            projectManagerValue.setValue(new Collection(document.getApplication()));
        }
        Collection projectTeam = new Collection(projectManagerValue.collectionValue());
        Collection temp = new Collection(projectTeam);
        // Combined value won't be written back to document.
        projectTeam.clear();
        // Unit managers come first, leading ones first, and then the project's own ProjectManagers
        // list.
        projectTeam.add(projectManagersFromUnit(), false, (byte) 1);
        // Now add ProjectManagers from Project:
        projectTeam.add(temp, false, (byte) 1);
        // Add Function of Employees:
        for (int i = 0; i < projectTeam.size(); i++) {
            DocumentLink employeeLink = projectTeam.get(i).documentLinkValue();
            Document employee = null;
            // Access control is off so every manager gets labelled, even one the current user
            // cannot read.
            employeeLink.setAccessControl(false);
            try {
                employee = application.getDocument(employeeLink);
            } catch (AccessException ex) {

            } catch (DatastoreException e) {
                // After a datastore error the entry stays in the result with its original caption.
                application.log(e);
                // We do not want those results with invalid Employee links
                continue;
            }
            // Caption example: an employee "Smith" with function "PM" shows as "Smith (" plus the
            // caption of Value.Function for "PM" plus ")".
            employeeLink.setCaption(employee.stringValue("Employee") + " (" + application.getCaption("Value.Function", employee.stringValue("Function")) + ")");
            projectTeam.get(i).setValue((DocumentLink) null);
            projectTeam.get(i).setValue(employeeLink);
        }
        return projectTeam;
    }

    /**
     * Gets all unit managers (cascade upward) for this Project's Unit.
     * @return the collection with all unit managers, leading managers first.
     */
    protected Collection projectManagersFromUnit() {
        Application application = document.getApplication();
        Collection team = new Collection(application);
        // We change the order of this team, because we want leading managers to be first:
        Vector tempTeam = new Vector();
        Unit unitUtil;
        // The walk goes from the project's unit up through its parent units. Units without a
        // UnitManager add nothing.
        for (Document unit = getUnit(); unit != null; unit = unitUtil.getParent()) {
            unitUtil = new Unit(unit);
            if (unit.hasValue("UnitManager")) {
                tempTeam.addElement(new Value(unit.documentLinkValue("UnitManager")));
            }
        }
        // Reverses the walk so the topmost unit's manager comes first. Example: unit A (M1) under
        // B (M2) under C (M3) gives M3, M2, M1.
        for (int i = tempTeam.size(); i > 0; i--) {
            team.add((Value) tempTeam.elementAt(i - 1), (byte) 1);
        }
        return team;
    }

    /**
     * Gets the unit this project is connected to. If it is not set explicitly, null is returned.
     * @return the unit.
     */
    public Document getUnit() {
        if (this.document == null) {
            return null;
        }
        Value value = this.document.getValue("Unit");
        if ((value != null) && !value.isNull()) {
            DocumentLink documentLink = value.documentLinkValue();
            if (documentLink == null) {
                return null;
            }
            // Access control is off so the unit is resolved whatever the user's rights. A failed
            // lookup is logged and null is returned.
            documentLink.setAccessControl(false);
            Document document = null;
            Application application = this.document.getApplication();
            try {
                document = application.getDocument(documentLink);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            return document;
        } else {
            return null;
        }
    }

    /**
     * Adds employee to team of this and all upper projects.
     * @param employee DocumentLink to the new Employee of the team.
     * @param save true, if new team should be stored into datastore.
     * @throws DatastoreException when the document could not be saved to database.
     */
    public void addTeamMember(DocumentLink employee, boolean save) throws DatastoreException, ApplicationException {
        if (document == null) {
            return;
        }
        Collection team = document.collectionValue("ProjectTeam");
        // If the employee is already in the team, the method returns before touching the parent
        // chain.
        if (team.contains(new Value(employee))) {
            // Bereits enthalten
            return;
        }
        team.add(new Value(employee), (byte) 1);
        DocumentLink parentLink = document.documentLinkValue("ParentProject");
        // Update access groups of this project; the parent stays the same:
        generateAccessGroups(parentLink, parentLink, false);
        if (save) {
            // Save new team to datastore:
            document.getDatastore().activateActions(false);
            document.setNotifyOn(false);
            document.save(true);
            document.getDatastore().activateActions(true);
            document.setNotifyOn(true);
        }
        // Parent in all cases, always saved
        if (parentLink != null) {
            parentLink.setAccessControl(false);
            try {
                Projectile projectile = (Projectile) application.getData("Projectile");
                Document parent = application.getDocument(parentLink);
                Project parentUtil = new Project(parent);
                parentUtil.addTeamMember(employee, true);
            } catch (AccessException ex) {}
        }
    }

    /**
     * Generates all groups, creates and updates access rights.
     * @throws DatastoreException when touching the datastore fails.
     */
    public void createRights() throws DatastoreException {
        AccessManager accessManager = application.getAccessManager();
        Projectile projectile = (Projectile) application.getData("Projectile");
        DocumentLink link2document = new DocumentLink(document);
        boolean isTopProject = (document.documentLinkValue("ParentProject") == null);

        // Create general parent project groups:
        if (((!getFlatProjectAccess()) || (getFlatProjectAccess() && isTopProject)) && (!isTopProject)) {
            Project parentProject = new Project(getParent(false));
            projectile.assureGroup(parentProject.getProjectManagerGroupName());
            projectile.assureGroup(parentProject.getProjectTeamGroupName());
        }

        if (!getFlatProjectAccess()) {
            // Create the groups of all sub-projects and of the unit:
            Collection subProjects = document.collectionValue("Subprojects");
            // Groups of direct subprojects are assured so that they exist for the includes built
            // in generateAccessGroups. Failures are logged and skipped.
            for (int i = 0; i < subProjects.size(); i++) {
                DocumentLink subProjectLink = subProjects.get(i).documentLinkValue();
                subProjectLink.setAccessControl(false);
                try {
                    Project subProject = new Project(application.getDocument(subProjectLink));
                    projectile.assureGroup(subProject.getProjectManagerGroupName());
                    projectile.assureGroup(subProject.getProjectTeamGroupName());
                } catch (BaseException ex) {
                    application.log(ex);
                }
            }

            if (document.documentLinkValue("Unit") != null) {
                projectile.assureGroup(Unit.getManagerGroupName(document.documentLinkValue("Unit")));
                projectile.assureGroup(Unit.getMemberGroupName(document.documentLinkValue("Unit")));
            }
        }

        // With flat access every project of a tree uses the top project's groups, so a
        // sub-project's own groups (named by its first key plus "_ProjectManagers" or
        // "_ProjectTeam") are deleted.
        if (getFlatProjectAccess() && (!isTopProject)) {
            // Delete this sub-project's own groups, if any:
            String groupName = link2document.getKey(0) + "_ProjectManagers";
            if (accessManager.getGroupByName(groupName) != null) {
                accessManager.deleteGroup(groupName);
            }
            groupName = link2document.getKey(0) + "_ProjectTeam";
            if (accessManager.getGroupByName(groupName) != null) {
                accessManager.deleteGroup(groupName);
            }
        }

        // Passing null as the old parent means a flat-access project with a parent first has its
        // rights groups removed and later passes its groups on to dependent documents.
        generateAccessGroups(null, document.documentLinkValue("ParentProject"), false);
    }

    /**
     * Generates all groups, overwrites old rights.
     * @param oldParent the parent the project DID have before last change.
     * @param newParent the new parent to assign.
     * @param deep true if sub-projects must be updated automatically.
     * @throws DatastoreException when touching the datastore fails.
     */
    public void generateAccessGroups(DocumentLink oldParent,
                                     DocumentLink newParent, boolean deep) throws DatastoreException {
        if (document == null) {
            return;
        }
        Projectile projectile = (Projectile) application.getData("Projectile");
        // Flat access with a new parent and no old one means the project joins a tree, so its own
        // rights groups are removed first.
        if (getFlatProjectAccess() && (oldParent == null) && (newParent != null)) {
            removeRightsGroups(document);
        }
        DocumentLink parentLink = document.documentLinkValue("ParentProject");
        Document parent = getParent(false);
        Collection managers = new Collection(application);
        Collection team = new Collection(application);
        Collection includeManagerGroups = new Collection(application);
        Collection includeTeamGroups = new Collection(application);
        Project topProject = null;

        // With flat access, the managers and team of every project in the top project's flat list
        // are merged, and written to the top project's groups below.
        if (getFlatProjectAccess()) {
            topProject = new Project(getTopProject(false));
            List flatList = topProject.getFlatProjectList();
            for (int i = 0; i < flatList.size(); i++) {
                Document iProject = (Document) flatList.get(i);
                Collection collection = iProject.collectionValue("ProjectManagers");
                for (int j = 0; j < collection.size(); j++) {
                    managers.add(Value.create(collection.get(j).documentLinkValue().getKey(0)));
                }
                collection = iProject.collectionValue("ProjectTeam");
                for (int j = 0; j < collection.size(); j++) {
                    team.add(Value.create(collection.get(j).documentLinkValue().getKey(0)));
                }
            }
        } else {
            // Add properties of project to sum up:
            Collection projectManagers = document.collectionValue("ProjectManagers");
            for (int i = 0; i < projectManagers.size(); i++) {
                managers.add(new Value(projectManagers.get(i).documentLinkValue().getKey(0)));
            }
            Collection projectTeam = document.collectionValue("ProjectTeam");
            for (int i = 0; i < projectTeam.size(); i++) {
                team.add(new Value(projectTeam.get(i).documentLinkValue().getKey(0)));
            }
        }

        // The parent's manager group is included only without flat access; with flat access the
        // parent shares the top project's groups.
        if (!getFlatProjectAccess()) {
            if (parentLink != null) {
                // Parent's managers are included in this project's managers:
                Project parentProject = new Project(parent);
                includeManagerGroups.add(new Value(parentProject.getProjectManagerGroupName()));
            }
        }

        if (document.hasValue("Unit") && (document.documentLinkValue("Unit") != null)) {
            includeManagerGroups.add(new Value(Unit.getManagerGroupName(document.documentLinkValue("Unit"))));
        }

        // Now the manager can overwrite team rights:
        includeTeamGroups.add(new Value(getProjectManagerGroupName()));

        if (!getFlatProjectAccess()) {
            // The managers of every sub-project may overwrite this project's team rights:
            Collection subProjects = document.collectionValue("Subprojects");
            for (int i = 0; i < subProjects.size(); i++) {
                DocumentLink subProjectLink = subProjects.get(i).documentLinkValue();
                subProjectLink.setAccessControl(false);
                try {
                    Project subProject = new Project(application.getDocument(subProjectLink));
                    includeTeamGroups.add(new Value(subProject.getProjectManagerGroupName()));
                } catch (BaseException ex) {
                    application.log(ex);
                }
            }
        }

        // Each branch of this setting adds a different include: mode 1 feeds the team group, mode
        // 2 the manager group, and any other value adds neither.
        if (projectile.unitManagersProjectAccess() == 1) {
            // Every units manager of an employee of the team may overwrite this project's team rights:
            Collection projectTeam = document.collectionValue("ProjectTeam");
            for (int i = 0; i < projectTeam.size(); i++) {
                DocumentLink employeeLink = projectTeam.get(i).documentLinkValue();
                includeTeamGroups.add(new Value(Employee.getUnitManagersGroupName(employeeLink)));
            }
        }
        if (projectile.unitManagersProjectAccess() == 2) {
            // Every units manager of an employee of the project managers list may overwrite this project's manager rights:
            Collection projectManagers = document.collectionValue("ProjectManagers");
            for (int i = 0; i < projectManagers.size(); i++) {
                DocumentLink employeeLink = projectManagers.get(i).documentLinkValue();
                includeManagerGroups.add(new Value(Employee.getUnitManagersGroupName(employeeLink)));
            }
        }

        // Generate all groups from sum from above:
        if (getFlatProjectAccess()) {
            projectile.updateAccessGroup(topProject.getProjectManagerGroupName(), managers, includeManagerGroups);
            projectile.updateAccessGroup(topProject.getProjectTeamGroupName(), team, includeTeamGroups);
        } else {
            projectile.updateAccessGroup(getProjectManagerGroupName(), managers, includeManagerGroups);
            projectile.updateAccessGroup(getProjectTeamGroupName(), team, includeTeamGroups);
        }

        int[] access = projectile.getAccessIDs(document);
        AccessManager accessManager = application.getAccessManager();
        AccessFormat accessFormat = accessManager.getRights(document, true);

        accessFormat.relatives = access[0];
        accessFormat.friends = access[1];

        // Owner, relatives, friends and others access is copied from the parent only for an
        // unsaved project. Relatives and friends IDs are always taken from getAccessIDs.
        if (document.getState() == 0) {
            // No saved object (i.e. it's a new one),
            // set same access rights as parent object:
            if (parent != null) {
                AccessFormat parentAccess = accessManager.getRights(parent, true);
                accessFormat.ownerAccess = parentAccess.ownerAccess;
                accessFormat.relativesAccess = parentAccess.relativesAccess;
                accessFormat.friendsAccess = parentAccess.friendsAccess;
                accessFormat.othersAccess = parentAccess.othersAccess;
            }
        }

        document.setAccess(accessFormat);
        // A failed save of the rights is only logged. A DatastoreException still propagates.
        try {
            document.save(true);
        } catch (ApplicationException ex) {
            application.log(ex);
        }

        // Remove old parent project's group rights:
        Project oldParentUtil = null;
        if (oldParent != null) {
            try {
                oldParent.setAccessControl(false);
                oldParentUtil = new Project(application.getDocument(oldParent));
            } catch (BaseException ex) {
                application.handle(ex);
            }
        }
        // The manager group is unlinked from the old parent's team group only when the parent
        // really changed. Passing the same link twice leaves the group links unchanged.
        if ((oldParent != null) && (!oldParent.equals(newParent))) {
            try {
                projectile.removeGroupFromGroup(getProjectManagerGroupName(),
                                                oldParentUtil.getProjectTeamGroupName());
            } catch (BaseException ex) {
                application.handle(ex);
            }
        }

        // Add new parent project's group rights:
        Project newParentUtil = null;
        if (newParent != null) {
            try {
                newParent.setAccessControl(false);
                newParentUtil = new Project(application.getDocument(newParent));
            } catch (BaseException ex) {
                application.handle(ex);
            }
        }
        // Without flat access, this project's managers become part of the new parent's team group.
        // The group is assured first so that it exists before linking.
        if ((!getFlatProjectAccess()) && (newParent != null) && (!newParent.equals(oldParent))) {
            projectile.assureGroup(newParentUtil.getProjectTeamGroupName());
            projectile.addGroupToGroup(getProjectManagerGroupName(),
                                       newParentUtil.getProjectTeamGroupName());
        }

        // With flat access, pass the groups on to dependent documents when the parent's groups changed:
        if (getFlatProjectAccess()) {
            // Dependent documents are updated when a parent is gained or lost, or when the two
            // parents' manager group names differ. Otherwise their groups are unchanged.
            boolean setDepenendAccess = false;
            if (oldParent == null) {
                if (newParent != null) {
                    setDepenendAccess = true;
                }
            } else if (newParent == null) {
                setDepenendAccess = true;
            } else if (!oldParentUtil.getProjectManagerGroupName().equals(
                    newParentUtil.getProjectManagerGroupName())) {
                setDepenendAccess = true;
            }
            if (setDepenendAccess) {
                try {
                    setDependendAccess(getProjectManagerGroupName(), getProjectTeamGroupName(), deep);
                } catch (ApplicationException ex) {
                    application.log(ex);
                }
            }
        }
    }
}
