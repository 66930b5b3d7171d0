package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Project: Project (Project management object)
 *
 */
public class Project extends BusinessObjectImpl {

    protected Document document;
    private Boolean flatProjectAccess;

    /**
     * Opens a dialog to pick a parent, then copies this project's whole hierarchy below it. Times,
     * amounts and closing marks are reset, and the planning dates are kept.
     */
    public void duplicateProject(View view) {
        // show a dialog to select the parent of the copy
        Application application = document.getApplication();
        Document dialogData = new DocumentImpl(application);
        try {
            // The dialog document declares an empty ParentProject, limited to the "Projects" query
            // and shown along the Project.ParentProject hierarchy. It also holds a link to the
            // source project so the listener needs nothing but the dialog document.
            dialogData.addValue("ParentProject", new Value((byte) 8), false);
            dialogData.setProperty("ParentProject", "Query", new Value("Projects"));
            dialogData.setProperty("ParentProject", "Hierarchy2", new Value("Project.ParentProject"));
            dialogData.addValue("Project", new Value(new DocumentLink(document)), false);
        } catch (DuplicateValueException dve) {
        }
        // create the dialog view for choosing the parent project
        View newProjectView = application.getViewManager().createView();
        newProjectView.setDocument(dialogData);
        newProjectView.setCaption(application.getCaption("Application",
                "Duplicate project hierarchy"));
        ViewComponent component = newProjectView.createViewComponent(
                (byte) 1, "Label_ParentProject", 0, 2, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "ParentProject") + ": ");
        newProjectView.install(component);
        component = newProjectView.createViewComponent(
                (byte) 3, "ParentProject", 1, 2, 1, 1);
        newProjectView.install(component);
        component = newProjectView.createViewComponent(
                (byte) 2, "OK", 1, 5, 1, 1);
        ((LabelComponent) component).setCaption("OK");
        ((ButtonComponent) component).setOnAction("actionEvent:OK");
        newProjectView.install(component);
        newProjectView.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                if (e.getActionCommand().equals("OK")) {
                    // Everything is read from the view that fired the event, not from the
                    // enclosing method.
                    View dialogView = (View) e.getSource();
                    Application application = dialogView.getApplication();
                    ComputationCache computationCache = ComputationCache
                            .getInstance(application);
                    Document dialogData = dialogView.getDocument();

                    Document project = dialogData.documentLinkValue("Project")
                            .getDocument();
                    // The copy starts from all values of the source. Child collections are cleared
                    // below so the copy does not share documents with the source, and
                    // copyReferencingDocuments recreates them as new documents.
                    Document newProject = new DocumentImpl(project);

                    // With no parent chosen, the copy gets a fresh empty value of the kind the
                    // dialog declared, not a link.
                    if (!dialogData.getValue("ParentProject").isNull()) {
                        newProject.setValue("ParentProject", dialogData
                                .getValue("ParentProject"));
                    } else {
                        newProject.setValue("ParentProject", new Value(
                                new Value((byte) 8)));
                    }
                    // remove subprojects from project copy
                    newProject.collectionValue("Subprojects").clear();
                    // remove jobs from project copy
                    newProject.collectionValue("Jobs").clear();
                    // remove budgets from project copy
                    newProject.collectionValue("Budgets").clear();
                    // remove process from project copy
                    newProject.collectionValue("States").clear();
                    // remove milestones from project copy
                    newProject.collectionValue("Milestones").clear();
                    // remove invoice recipients
                    if (project.hasValue("InvoiceRecipients"))
                        newProject.collectionValue("InvoiceRecipients").clear();
                    // remove module heads
                    if (project.hasValue("ModuleHeads"))
                        newProject.collectionValue("ModuleHeads").clear();
                    // remove tickets
                    if (project.hasValue("Tickets"))
                        newProject.collectionValue("Tickets").clear();
                    // remove release heads
                    if (project.hasValue("ReleaseHeads"))
                        newProject.collectionValue("ReleaseHeads").clear();
                    if (project.hasValue("ReleaseVersions"))
                        newProject.collectionValue("ReleaseVersions").clear();
                    // remove project invoice plans
                    if (project.hasValue("ProjectInvoicePlan"))
                        newProject.collectionValue("ProjectInvoicePlan").clear();

                    // initialize other values
                    newProject.setValue("CurrentOfferAmountNetto", new Value(
                            0.0));
                    newProject.setValue("CurrentOfferAmountBrutto", new Value(
                            0.0));
                    newProject.setValue("CurrentInvoiceAmountNetto", new Value(
                            0.0));
                    newProject.setValue("CurrentInvoiceAmountBrutto",
                            new Value(0.0));
                    newProject.setValue("ActualTime", new Value(0.0));
                    newProject.setValue("BilledTime", new Value(0.0));
                    newProject.setValue("TimeToCompletion", new Value(0.0));

                    // initialize planning dates
                    newProject.setValue("ProjectBeginDatePlanning", project
                            .getValue("ProjectBeginDatePlanning"));
                    newProject.setValue("ProjectEndDatePlanning", project
                            .getValue("ProjectEndDatePlanning"));
                    // save new project hierarchy without computing fields
                    // with queries
                    application.getDatastore("Default").activateActions(false);
                    try {
                        // Access groups are generated from the chosen parent before the first
                        // save, so the stored copy already has them.
                        new Project(newProject).generateAccessGroups(null,
                                newProject.documentLinkValue("ParentProject"),
                                false);
                        newProject.save(true);
                    } catch (DatastoreException dse) {
                        application.log(dse);
                    } catch (ApplicationException ae) {
                        application.log(ae);
                    }
                    application.getDatastore("Default").activateActions(true);

                    // determine the top project of the copy from the chosen
                    // parent project
                    DocumentLink topProjectLink = new DocumentLink(newProject);
                    Document parentDoc = null;
                    if (!dialogData.getValue("ParentProject").isNull()) {
                        DocumentLink parentDocLink = dialogData
                                .documentLinkValue("ParentProject");
                        // The parent is read without access control. An AccessException just
                        // leaves parentDoc null, so the copy is treated as having no readable
                        // parent.
                        parentDocLink.setAccessControl(false);
                        try {
                            parentDoc = application
                                    .getDocument(parentDocLink);
                        } catch (AccessException e1) {
                        } catch (DatastoreException e2) {
                            application.log(e2);
                        }
                        if (parentDoc != null) {
                            if (!parentDoc.getValue("TopProject").isNull())
                                topProjectLink = parentDoc
                                        .documentLinkValue("TopProject");
                        }
                    }
                    // Maps a link to each original job and milestone to its copy.
                    // copyReferencingDocuments fills it across all levels of the hierarchy, and
                    // the timing loop below reads it. Lookups build fresh links, so a hit depends
                    // on two links to the same document comparing equal.
                    Hashtable oldJobNewJob = new Hashtable();
                    Set newlyCreatedProjects = new HashSet();
                    // copyReferencingDocuments skips every subproject whose Project id is in this
                    // set. A copy that turns up among the subprojects being walked, for example
                    // when the chosen parent lies inside the copied tree, is therefore not copied
                    // again. Without the set the walk could keep copying its own copies.
                    newlyCreatedProjects.add(newProject.stringValue("Project"));
                    Project.this.copyReferencingDocuments(project,
                            newProject, newProject, oldJobNewJob,
                            newlyCreatedProjects, computationCache);
                    // copy project timings for the new project
                    CollectionDocument projectTimings = Project
                            .loadTimings(project);
                    for (int pTIndex = 0; pTIndex < projectTimings
                            .getDocumentCount(); pTIndex++) {
                        Document projectTimingDoc = projectTimings
                                .getDocument(pTIndex);
                        DocumentLink oldJobALink = null, oldJobBLink = null;
                        if (!projectTimingDoc.getValue("JobA").isNull()) {
                            oldJobALink = projectTimingDoc
                                    .documentLinkValue("JobA");
                        }
                        if (!projectTimingDoc.getValue("JobB").isNull()) {
                            oldJobBLink = projectTimingDoc
                                    .documentLinkValue("JobB");
                        }

                        Document newerJobA = null, newerJobB = null;
                        if (oldJobNewJob.containsKey(oldJobALink)) {
                            newerJobA = (Document) oldJobNewJob.get(oldJobALink);
                        }
                        if (oldJobNewJob.containsKey(oldJobBLink)) {
                            newerJobB = (Document) oldJobNewJob.get(oldJobBLink);
                        }
                        // A timing is recreated only when both of its ends were copied. Timings
                        // that reach outside the copied hierarchy are dropped.
                        if (newerJobA != null && newerJobB != null) {
                            // a project timing has to be added to the new
                            // project
                            Document newProjectTiming = application
                                    .createDocument("ProjectTiming");
                            newProjectTiming.setValue("JobA", new Value(
                                    new DocumentLink(newerJobA)));
                            newProjectTiming.setValue("JobB", new Value(
                                    new DocumentLink(newerJobB)));
                            newProjectTiming.setValue("ProjectOrder",
                                    projectTimingDoc.getValue("ProjectOrder"));
                            // Every recreated timing hangs on the top project of the copy, not on
                            // the new project itself. With no chosen parent, or a parent without a
                            // TopProject, that is the new project.
                            newProjectTiming.setValue("Project", topProjectLink);
                            try {
                                newProjectTiming.save(true);
                            } catch (DatastoreException dse) {
                                application.log(dse);
                            } catch (ApplicationException ae) {
                                application.log(ae);
                            }
                        }
                    }

                    // has changed for changed parent projects
                    if (parentDoc != null) {
                        Projectile projectile = (Projectile) (application.getComponentOfType(Projectile.class));
                        // The parent's computed values are refreshed because it has gained a
                        // subproject.
                        Project projectUtil = new Project(parentDoc);
                        projectUtil.hasChanged(true, computationCache, true,
                                true);
                    }
                    // The dialog is closed before the copy is shown.
                    application.close(dialogView);
                    application.showDocument(newProject);
                }
            }
        });
        try {
            application.showView(newProjectView);
        } catch (ApplicationException ae) {
            application.log(ae);
        }
    }

    /**
     * Copies the jobs, milestones, budgets and subprojects of project and attaches them to copy.
     * It then recurses into each subproject. topProject is the top of the new hierarchy, and
     * oldJobNewJob and newlyCreatedProjects are shared by every level of the recursion.
     */
    protected void copyReferencingDocuments(Document project,
            Document topProject, Document copy, Hashtable oldJobNewJob,
            Set newlyCreatedProjects, ComputationCache computationCache) {
        // make copies of tasks
        Application application = project.getApplication();
        Project projectUtil = new Project(project);
        CollectionDocument jobs = projectUtil.getJobs(false, false);
        Hashtable jobsOfProcess = new Hashtable();
        for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
            Document job = jobs.getDocument(jobIndex);
            // The job copy gets the new project, zeroed times and an empty Closed mark. Successors
            // are dropped because they still point at the original jobs.
            Document newJob = new DocumentImpl(job);
            // set project of new job
            newJob.setValue("Project", new Value(new DocumentLink(copy)));
            // reset times of new job
            newJob.setValue("ActualTime", new Value(0.0));
            newJob.setValue("BilledTime", new Value(0.0));
            newJob.setValue("TimeToCompletion", new Value(0.0));
            // remove closing mark of new job
            newJob.setValue("Closed", new Value(""));
            // remove successors for the new task
            if (newJob.hasValue("Successors")) {
                newJob.collectionValue("Successors").clear();
            }
            // save new job and set access control groups
            application.getDatastore("Default").activateActions(false);
            try {
                // Rights are created before the save, with datastore actions switched off, so the
                // stored job already carries its access groups.
                new Job(newJob).createRights(true);
                newJob.save(true);
            } catch (DatastoreException dse) {
                application.log(dse);
            } catch (ApplicationException ae) {
                application.log(ae);
            }
            application.getDatastore("Default").activateActions(true);
            // store the relationship
            oldJobNewJob.put(new DocumentLink(job), newJob);

            // save the process of the new job
            String processId = "";
            if (!job.getValue("ProcessId").isNull()) {
                processId = job.stringValue("ProcessId");
                if (!jobsOfProcess.containsKey(processId)) {
                    Vector vector = new Vector();
                    vector.addElement(job);
                    jobsOfProcess.put(processId, vector);
                } else {
                    Vector vector = (Vector) jobsOfProcess.get(processId);
                    vector.addElement(job);
                    jobsOfProcess.put(processId, vector);
                }
            }
            copy.collectionValue("Jobs").add(new Value(new DocumentLink(newJob)));
        }
        Enumeration enumeration = jobsOfProcess.keys();
        while (enumeration.hasMoreElements()) {
            String processKey = (String) enumeration.nextElement();
            Vector vector = (Vector) jobsOfProcess.get(processKey);
            // Process groups of a single job are left as they are. In larger groups, every copy
            // after the first gets the ProcessId of the first copy, so the copies share one
            // process as the originals did. If the first copy has no ProcessId, the others get an
            // empty string.
            if (vector.size() > 1) {
                // take the process id of the new job of the first job
                // in the vector
                Document oldJob = (Document) vector.elementAt(0);
                DocumentLink oldJobLink = new DocumentLink(oldJob);
                Document newerJob = null;
                if (oldJobNewJob.containsKey(oldJobLink)) {
                    newerJob = (Document) oldJobNewJob.get(oldJobLink);
                }
                String newProcessId = "";
                if (newerJob != null) {
                    if (!newerJob.getValue("ProcessId").isNull()) {
                        newProcessId = newerJob.stringValue("ProcessId");
                    }
                }
                for (int i = 1; i < vector.size(); i++) {
                    Document oldJob2 = (Document) vector.elementAt(i);
                    DocumentLink oldJobLink2 = new DocumentLink(oldJob2);
                    Document newerJob2 = null;
                    if (oldJobNewJob.containsKey(oldJobLink2)) {
                        newerJob2 = (Document) oldJobNewJob.get(oldJobLink2);
                    }
                    if (newerJob2 != null) {
                        application.getDatastore("Default").activateActions(
                                false);
                        try {
                            new Job(newerJob).createRights(true);
                            newerJob2.setValue("ProcessId", new Value(
                                    newProcessId));
                            newerJob2.save(true);
                        } catch (DatastoreException dae) {
                            application.log(dae);
                        } catch (ApplicationException ae) {
                            application.log(ae);
                        }
                        application.getDatastore("Default").activateActions(
                                true);
                    }
                }
            }
        }
        // make copies of milestones
        CollectionDocument milestones = projectUtil.getMilestones(false, false);
        for (int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++) {
            Document milestone = milestones.getDocument(msIndex);
            Document newMilestone = new DocumentImpl(milestone);
            newMilestone.setValue("Project", new Value(new DocumentLink(copy)));
            // remove deadlines of new milestone
            newMilestone.collectionValue("Deadlines").clear();
            // remove predecessors of new milestone
            if (newMilestone.hasValue("Predecessors")) {
                newMilestone.collectionValue("Predecessors").clear();
            }
            // save new milestone
            try {
                newMilestone.save(true);
            } catch (DatastoreException dse) {
                application.log(dse);
            } catch (ApplicationException ae) {
                application.log(ae);
            }
            // add new milestone to the new project
            copy.collectionValue("Milestones").add(
                    new Value(new DocumentLink(newMilestone)));
            // store the relationship
            oldJobNewJob.put(new DocumentLink(milestone), newMilestone);
        }
        // make copies of budgets
        CollectionDocument budgets = projectUtil.getBudgets(false, false);
        for (int msIndex = 0; msIndex < budgets.getDocumentCount(); msIndex++) {
            Document budget = budgets.getDocument(msIndex);
            Document newBudget = new DocumentImpl(budget);
            newBudget.setValue("Project", new Value(new DocumentLink(copy)));
            // save new budget
            try {
                newBudget.save(true);
            } catch (DatastoreException dse) {
                application.log(dse);
            } catch (ApplicationException ae) {
                application.log(ae);
            }
            // add new budget to the new project
            copy.collectionValue("Budgets").add(
                    new Value(new DocumentLink(newBudget)));
        }
        // recursively copy sub projects
        CollectionDocument subProjects = projectUtil
                .getSubprojects(false, false);
        for (int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++) {
            Document subProject = subProjects.getDocument(subIndex);
            if (!newlyCreatedProjects.contains(subProject.stringValue("Project"))) {
                Document newSubProject = new DocumentImpl(subProject);
                // remove subprojects from project copy
                newSubProject.collectionValue("Subprojects").clear();
                // remove jobs from project copy
                newSubProject.collectionValue("Jobs").clear();
                // remove budgets from project copy
                newSubProject.collectionValue("Budgets").clear();
                // remove process from project copy
                newSubProject.collectionValue("States").clear();
                // remove milestones from project copy
                newSubProject.collectionValue("Milestones").clear();
                // remove invoice recipients
                if (project.hasValue("InvoiceRecipients"))
                    newSubProject.collectionValue("InvoiceRecipients").clear();
                // remove module heads
                if (project.hasValue("ModuleHeads"))
                    newSubProject.collectionValue("ModuleHeads").clear();
                // remove tickets
                if (project.hasValue("Tickets"))
                    newSubProject.collectionValue("Tickets").clear();
                // remove release heads
                if (project.hasValue("ReleaseHeads"))
                    newSubProject.collectionValue("ReleaseHeads").clear();
                if (project.hasValue("ReleaseVersions"))
                    newSubProject.collectionValue("ReleaseVersions").clear();
                // remove project invoice plans
                if (project.hasValue("ProjectInvoicePlan"))
                    newSubProject.collectionValue("ProjectInvoicePlan").clear();

                // Each copied subproject points at the copy of its parent. It also points at the
                // single top copy that is passed down unchanged through the recursion.
                newSubProject.setValue("ParentProject",
                        new Value(new Value(new DocumentLink(copy))));
                // set top project
                newSubProject.setValue("TopProject", new Value(
                        new DocumentLink(topProject)));
                // set other values
                newSubProject.setValue("CurrentOfferAmountNetto", new Value(
                        0.0d));
                newSubProject.setValue("CurrentOfferAmountBrutto", new Value(
                        0.0d));
                newSubProject.setValue("CurrentInvoiceAmountNetto", new Value(
                        0.0d));
                newSubProject.setValue("CurrentInvoiceAmountBrutto", new Value(
                        0.0d));
                newSubProject.setValue("ActualTime", new Value(0.0d));
                newSubProject.setValue("BilledTime", new Value(0.0d));
                newSubProject.setValue("TimeToCompletion", new Value(0.0d));
                // initialize planning dates
                newSubProject.setValue("ProjectBeginDatePlanning", subProject
                        .getValue("ProjectBeginDatePlanning"));
                newSubProject.setValue("ProjectEndDatePlanning", subProject
                        .getValue("ProjectEndDatePlanning"));
                try {
                    application.getDatastore("Default")
                            .activateActions(false);
                    new Project(newSubProject).generateAccessGroups(null,
                            newSubProject.documentLinkValue("ParentProject"),
                            false);
                    newSubProject.save(true);
                    // The id is recorded only after a successful save. When save throws, this
                    // subproject is not marked as created.
                    newlyCreatedProjects.add(newSubProject
                            .stringValue("Project"));
                    application.getDatastore("Default").activateActions(true);
                } catch (DatastoreException dse) {
                    application.log(dse);
                } catch (ApplicationException ae) {
                    application.log(ae);
                }
                // copy the documents of the sub project
                copyReferencingDocuments(subProject, topProject, newSubProject,
                        oldJobNewJob, newlyCreatedProjects, computationCache);
                // add sub project to the new project
                copy.collectionValue("Subprojects").add(
                        new Value(new DocumentLink(newSubProject)));
                try {
                    application.getDatastore("Default")
                            .activateActions(false);
                    // The copy is saved again after each subproject so that its Subprojects
                    // collection is stored, and hasChanged then recomputes it with the new child
                    // in place.
                    copy.save(true);
                    Project projectUtilCopy = new Project(copy);
                    projectUtilCopy.hasChanged(true, computationCache, true,
                            true);
                    application.getDatastore("Default").activateActions(true);
                } catch (DatastoreException dse) {
                    application.log(dse);
                } catch (ApplicationException ae) {
                    application.log(ae);
                }

            }
        }
    }
    /**
     * return a flat list of this project and all its subprojects
     * @return List of project documents
     */
    public List getFlatProjectList() {
        List list = new ArrayList();
        getFlatProjectList(list);
        return list;
    }
    /**
     * Pre-order walk, so this project comes first and each project precedes its subprojects.
     * Subprojects are read without access control, and one that cannot be read or found is skipped
     * together with everything below it.
     */
    private void getFlatProjectList(List list) {
        list.add(document);
        ValueList subProjects = document.collectionValue("Subprojects");
        for (int i=0; i<subProjects.size(); i++) {
            DocumentLink link = subProjects.get(i).documentLinkValue();
            link.setAccessControl(false);
            try {
                Document subProject = application.getDocument(link);
                new Project(subProject).getFlatProjectList(list);
            } catch (AccessException e) {
            } catch (DataNotFoundException e) {
            }    
        }
    }
    public boolean getFlatProjectAccess() {
        // Computed once per Project object and kept afterwards. A global setting of 1 forces true,
        // 0 forces false, and any other value defers to the top project's FlatProjectAccess.
        if (flatProjectAccess==null) {
            Application application = document.getApplication();
            Projectile projectile=(Projectile)application.getComponentOfType(Projectile.class);
            byte globalFlatProjectAccess=projectile.getFlatProjectAccess();
            if (globalFlatProjectAccess==1) {
                flatProjectAccess=new Boolean(true);
            } else if (globalFlatProjectAccess==0) {
                flatProjectAccess=new Boolean(false);
            } else {
                flatProjectAccess=new Boolean(getTopProject(false).booleanValue("FlatProjectAccess"));
            }
        }
        return flatProjectAccess.booleanValue();
    }
    
    /**
     * set projectwise setting for flat project
     */
    public void setFlatProjectAccess(boolean flatProjectAccess) throws ApplicationException, DatastoreException {
        // The flag is stored on this document, but getFlatProjectAccess reads it from the top
        // project when the global setting defers.
        document.setValue("FlatProjectAccess",flatProjectAccess);
        document.save(true);
        // Rights are rebuilt for this project and every reachable subproject, since their access
        // depends on this setting.
        List allProjects=new ArrayList();
        getFlatProjectList(allProjects);
        Iterator i=allProjects.iterator();
        while (i.hasNext()) {
            Document project=(Document)i.next();
            new Project(project).createRights();
        }
    }
    
    /**
     * Find the projectwise occupation document for the given occupation in this project or,
     * if there is none, in its parent projects. Results are kept in the given cache.
     * @param occupationId id of the occupation
     * @param recalculateCache global recalculate cache
     * @return the projectwise occupation document or null
     */
    public Document getProjectWiseOccupation(String occupationId,ComputationCache recalculateCache) {
        Application application=document.getApplication();
        String projectId=document.stringValue("Project");
        Document result=null;
        // Misses are cached as null too, so a project without a match is not queried again with
        // the same cache.
        if (recalculateCache.hasProjectwiseOccupationDocument(projectId,occupationId)) {
            result=recalculateCache.getProjectwiseOccupationDocument(projectId,occupationId);
        } else {
            Query q = new Query();
            // The query ignores access control. When several documents match, the first one
            // returned is used.
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.setAccessControl(false);
            q.setDocumentType("ProjectwiseOccupation");
            q.add(Query.exp("Project", "=", new Value(
                    document.createDocumentLink())));
            q.add(Query.exp("Occupation","=", new Value(new DocumentLink(".",application.getCurrentDatastore().getName(),"Occupation",new Value(occupationId)))));
            CollectionDocument documents = application.performQuery(q);
            if (documents.getDocumentCount()>0) {
                result=documents.getDocument(0);
            }
            if (result==null) {
                // Falls back up the parent chain. The inherited result is also cached under this
                // project's id.
                Document parent=getParent(false);
                if (parent!=null) {
                    result=new Project(parent).getProjectWiseOccupation(occupationId,recalculateCache);
                }
            }
            recalculateCache.putProjectwiseOccupationDocument(projectId,occupationId,result);
        }
        return result;
    }

    /**
     * Find the projectwise external price document for the given employee in this project or,
     * if there is none, in its parent projects. Results are kept in the given cache.
     * @param employeeId id of the employee
     * @param recalculateCache global recalculate cache
     * @return the projectwise external price document or null
     */
    public Document getProjectWiseExternalPrice(String employeeId,ComputationCache recalculateCache) {
        Application application=document.getApplication();
        String projectId=document.stringValue("Project");
        Document result=null;
        // Misses are cached as null too, so a project without a match is not queried again with
        // the same cache.
        if (recalculateCache.hasProjectwiseExternalPriceDocument(projectId,employeeId)) {
            result=recalculateCache.getProjectwiseExternalPriceDocument(projectId,employeeId);
        } else {
            Query q = new Query();
            // The query ignores access control. When several documents match, the first one
            // returned is used.
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.setAccessControl(false);
            q.setDocumentType("ProjectwiseExternalPrice");
            q.add(Query.exp("Project", "=", new Value(
                    document.createDocumentLink())));
            q.add(Query.exp("Employee","=", new Value(new DocumentLink(".",application.getCurrentDatastore().getName(),"Employee",new Value(employeeId)))));
            CollectionDocument documents = application.performQuery(q);
            if (documents.getDocumentCount()>0) {
                result=documents.getDocument(0);
            }
            if (result==null) {
                // Falls back up the parent chain. The inherited result is also cached under this
                // project's id.
                Document parent=getParent(false);
                if (parent!=null) {
                    result=new Project(parent).getProjectWiseExternalPrice(employeeId,recalculateCache);
                }
            }
            recalculateCache.putProjectwiseExternalPriceDocument(projectId,employeeId,result);
        }
        return result;
    }

}
