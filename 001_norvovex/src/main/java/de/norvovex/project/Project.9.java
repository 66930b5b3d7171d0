package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Wraps a project document. The flat-access flag is cached per instance, so each new Project
 * object reads the setting afresh.
 */
public class Project extends BusinessObjectImpl {
    protected Document document;
    /**
     * Null until getFlatProjectAccess first runs; after that it is kept for the life of this
     * object.
     */
    private Boolean flatProjectAccess;

    /**
     * Copies a project below a parent project chosen in a dialog.
     * All referenced jobs, milestones and subprojects of the project will be duplicated also and
     * are assigned to the new project. The relations subproject/parentProject will also
     * be retained. Project timings between copied jobs are recreated for the new top project.
     */
    public void duplicateProject(final View paView) {
        // Only builds and shows the dialog; all copying happens later in the OK handler, after
        // showView returns.
        final Application currentApplication = document.getApplication();
        Document lDoc = new DocumentImpl(currentApplication);
        try {
            // The dialog document holds the chosen parent and a link back to the source project,
            // which the OK handler reads back instead of using this object's document.
            lDoc.addValue("ParentProject", new Value((byte) 8), false);
            lDoc.setProperty("ParentProject", "Query", new Value("Projects"));
            lDoc.setProperty("ParentProject", "Hierarchy2", new Value("Project.ParentProject"));
            lDoc.addValue("Project", new Value(new DocumentLink(document)), false);
        } catch (DuplicateValueException e) {
        }
        View lView = currentApplication.getViewManager().createView();
        lView.setDocument(lDoc);
        lView.setProperty("Caption", new Value(currentApplication.getCaption("Application", "Duplicate project hierarchy")));
        ViewComponent lC = new ViewComponent(paView, (byte) 1, "Label_ParentProject", 0, 2, 1, 1);
        lC.setCaption(currentApplication.getCaption("Document", "ParentProject") + ": ");
        lView.install(lC);
        lC = new ViewComponent(paView, (byte) 3, "ParentProject", 1, 2, 1, 1);
        lView.install(lC);
        lC = new ViewComponent(paView, (byte) 2, "OK", 1, 5, 1, 1);
        lC.setCaption("OK");
        lC.setOnAction("actionEvent:OK");
        lView.install(lC);
        lView.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                if (e.getActionCommand().equals("OK")) {
                    View vw = (View) e.getSource();
                    Application app = vw.getApplication();
                    Document lDoc = vw.getDocument();
                    Document project = lDoc.documentLinkValue("Project").getDocument();
                    // The copy starts from the source project's values. Its child collections are
                    // emptied below so it holds no links to the source's children;
                    // copyReferencingDocuments adds copies of them afterwards.
                    Document topProject = new DocumentImpl(project);

                    // With no parent chosen, ParentProject is reset so the copy does not keep the
                    // source's parent.
                    if (!lDoc.getValue("ParentProject").isNull())
                        topProject.setValue("ParentProject", lDoc.getValue("ParentProject"));
                    else
                        topProject.setValue("ParentProject", new Value(new Value((byte) 8)));
                    topProject.collectionValue("Subprojects").clear();
                    topProject.collectionValue("Jobs").clear();
                    topProject.collectionValue("Budgets").clear();
                    topProject.collectionValue("States").clear();
                    topProject.collectionValue("Milestones").clear();
                    // These collections are cleared only when the source project has the field,
                    // since not every project document carries them.
                    if (project.hasValue("InvoiceRecipients"))
                        topProject.collectionValue("InvoiceRecipients").clear();
                    if (project.hasValue("ModuleHeads"))
                        topProject.collectionValue("ModuleHeads").clear();
                    if (project.hasValue("Tickets"))
                        topProject.collectionValue("Tickets").clear();
                    if (project.hasValue("ReleaseHeads"))
                        topProject.collectionValue("ReleaseHeads").clear();
                    if (project.hasValue("ReleaseVersions"))
                        topProject.collectionValue("ReleaseVersions").clear();
                    if (project.hasValue("ProjectInvoicePlan"))
                        topProject.collectionValue("ProjectInvoicePlan").clear();
                    // The copy has no bookings or invoices yet, so derived amounts and times start
                    // at 0; only the planned dates are carried over.
                    topProject.setValue("CurrentOfferAmountNetto", new Value(0.d));
                    topProject.setValue("CurrentOfferAmountBrutto", new Value(0.d));
                    topProject.setValue("CurrentInvoiceAmountNetto", new Value(0.d));
                    topProject.setValue("CurrentInvoiceAmountBrutto", new Value(0.d));
                    topProject.setValue("ActualTime", new Value(0.d));
                    topProject.setValue("BilledTime", new Value(0.d));
                    topProject.setValue("TimeToCompletion", new Value(0.d));
                    topProject.setValue("ProjectBeginDatePlanning", project.getValue("ProjectBeginDatePlanning"));
                    topProject.setValue("ProjectEndDatePlanning", project.getValue("ProjectEndDatePlanning"));
                    /* --- Access rights --- */

                    app.getDatastore("Default").activateActions(false);
                    app.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                    try {
                        Project projectUtil = new Project(topProject);
                        // Access groups are built against the new parent before the first save.
                        projectUtil.generateAccessGroups(null, topProject.documentLinkValue("ParentProject"), false);
                        // Saved before the new top link and the child copies below are built,
                        // which link to this document.
                        topProject.save(true);
                    } catch (DatastoreException dex) {
                        app.log(dex);
                    } catch (ApplicationException aex) {
                        app.log(aex);
                    }
                    app.getDatastore("Default").activateActions(true);
                    app.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
                    /* --- This points to the new top project later on --- */
                    DocumentLink lNewTopLink = new DocumentLink(topProject);
                    /* --- If a new parent was chosen, the top project of that parent
                           is used, if it has one --- */
                    if (!lDoc.getValue("ParentProject").isNull()) {
                        // Access control is off so the parent can be read without the user's
                        // rights. On AccessException parentProject stays null and timings stay on
                        // the copy.
                        DocumentLink l_Link = lDoc.documentLinkValue("ParentProject");
                        l_Link.setAccessControl(false);
                        Document parentProject = null;
                        try {
                            parentProject = app.getDocument(l_Link);
                        } catch (AccessException aex) {
                        } catch (DatastoreException dex) {
                            app.log(dex);
                        }
                        /* --- parentProject can only be null under strange conditions, but they
                               might have occured and are catched by this --- */
                        if (parentProject != null)
                            if (!parentProject.getValue("TopProject").isNull())
                                lNewTopLink = parentProject.documentLinkValue("TopProject");
                    }
                    /* --- Documents that are related to the project: ---
                           Jobs, Milestones, Subprojects, ProjectTimings ---
                         Create new documents and copy their values ---
                         The subdocuments need to be copied recursively ---
                     */
                    Hashtable lOldNewLinks = new Hashtable();
                    // Fills lOldNewLinks with old job or milestone link mapped to its new
                    // document, across all subproject levels. Timings below use this map.
                    copyReferencingDocuments(project, topProject, topProject, lOldNewLinks);
                    /* --- The project timings should now use the new project ---
                         Project timings need JobA -> newer JobA, JobB -> newer JobB ---
                     */
                    CollectionDocument timings = loadTimings(project);
                    // Timings are loaded from the source project and recreated for the copies.
                    for (int i = 0; i < timings.getDocumentCount(); i++) {
                        Document timing = timings.getDocument(i);
                        DocumentLink oldJobA = null, oldJobB = null;
                        if (!timing.getValue("JobA").isNull())
                            oldJobA = timing.documentLinkValue("JobA");
                        if (!timing.getValue("JobB").isNull())
                            oldJobB = timing.documentLinkValue("JobB");
                        Document lNewJobA = null, lNewJobB = null;
                        if (lOldNewLinks.containsKey(oldJobA))
                            lNewJobA = (Document) lOldNewLinks.get(oldJobA);
                        if (lOldNewLinks.containsKey(oldJobB))
                            lNewJobB = (Document) lOldNewLinks.get(oldJobB);
                        // A timing is recreated only when both of its jobs were copied and found
                        // in the map. Other timings are dropped.
                        if ((lNewJobA != null) && (lNewJobB != null)) {
                            Document ptiming = app.createDocument("ProjectTiming");
                            ptiming.setValue("JobA", new Value(new DocumentLink(lNewJobA)));
                            ptiming.setValue("JobB", new Value(new DocumentLink(lNewJobB)));
                            ptiming.setValue("ProjectOrder", timing.getValue("ProjectOrder"));
                            // Timings belong to the chosen parent's top project when it has one,
                            // otherwise to the copy.
                            ptiming.setValue("Project", lNewTopLink);
                            try {
                                ptiming.save(true);
                            } catch (DatastoreException dex) {
                                app.log(dex);
                            } catch (ApplicationException aex) {
                                app.log(aex);
                            }
                        }
                    } /* for */
                    /* Close view, show new document */
                    app.close(vw);
                    app.showDocument(topProject);
                } /* if */
            } /* actionPerformed */
        }); /* AL for OK button */
        try {
            currentApplication.showView(lView);
        } catch (ApplicationException ex) {
            currentApplication.log(ex);
        }
    }

    /**
     * Called within duplicateProject(...). Copies referencing jobs, milestones
     * and such of a project and sets them to the new project.
     */
    protected void copyReferencingDocuments(Document project, Document aNewTopProject, Document paTopProject, Hashtable paOldNewLinks) {
        // Recursive step. paTopProject is the copy at the current level, aNewTopProject is the
        // copy at the root, and paOldNewLinks is shared by all levels. Recursion depth equals the
        // depth of the subproject tree.
        Application currentApplication = project.getApplication();
        /* --- Work on all jobs ---
               Create a Vector of all Jobs with the same ProcessId. Use this to later
               reset the ProcessId values. */
        Project projectUtil = new Project(project);

        CollectionDocument jobs = projectUtil.getJobs(false, false);
        Hashtable processIds = new Hashtable();
        for (int i = 0; i < jobs.getDocumentCount(); i++) {
            Document job = jobs.getDocument(i);
            // Job copies belong to the copy at the current level, not to the root. Times are
            // zeroed, Closed is emptied and Successors are cleared.
            Document newJob = new DocumentImpl(job);
            newJob.setValue("Project", new Value(new DocumentLink(paTopProject)));
            newJob.setValue("ActualTime", new Value(0.d));
            newJob.setValue("BilledTime", new Value(0.d));
            newJob.setValue("TimeToCompletion", new Value(0.d));
            newJob.setValue("Closed", new Value(""));
            if (newJob.hasValue("Successors"))
                newJob.collectionValue("Successors").clear();

            /* --- Access rights --- */

            currentApplication.getDatastore("Default").activateActions(false);
            currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

            try {
                // Rights are created before the first save, with actions off as for projects.
                Job jobUtil = new Job(newJob);
                jobUtil.createRights();
                newJob.save(true);
            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }
            currentApplication.getDatastore("Default").activateActions(true);
            currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);

            // The old link is the key, so ProcessId groups and timings can find the copy of a job.
            paOldNewLinks.put(new DocumentLink(job), newJob);
            String processId = "";
            // Only jobs with a ProcessId are grouped. Each group keeps the old jobs in the order
            // they were read.
            if (!job.getValue("ProcessId").isNull()) {
                processId = job.stringValue("ProcessId");
                if (!processIds.containsKey(processId)) {
                    Vector v = new Vector();
                    v.addElement(job);
                    processIds.put(processId, v);
                } else {
                    Vector v = (Vector) processIds.get(processId);
                    v.addElement(job);
                    processIds.put(processId, v);
                }
            }
            paTopProject.collectionValue("Jobs").add(new Value(new DocumentLink(newJob)));
        } /* for */
        /* --- Process Ids --- */
        for (Enumeration e = processIds.keys(); e.hasMoreElements(); ) {
            String pid = (String) e.nextElement();
            Vector jobs4pid = (Vector) processIds.get(pid);
            // Groups of one need nothing. Otherwise the copies of the later jobs take the copy of
            // the first job's ProcessId, so copies stay grouped the way the source jobs were.
            // Example: old A, B, C share "p"; B' and C' get A''s ProcessId, or "" if A' has none.
            if (jobs4pid.size() > 1) {
                Document oldJob = (Document) jobs4pid.elementAt(0);
                DocumentLink oldJobLink = new DocumentLink(oldJob);
                Document newJob = null;
                if (paOldNewLinks.containsKey(oldJobLink))
                    newJob = (Document) paOldNewLinks.get(oldJobLink);
                String l_ProcessId = "";
                if (newJob != null)
                    if (!newJob.getValue("ProcessId").isNull())
                        l_ProcessId = newJob.stringValue("ProcessId");
                for (int i = 1; i < jobs4pid.size(); i++) {
                    oldJob = (Document) jobs4pid.elementAt(i);
                    oldJobLink = new DocumentLink(oldJob);
                    Document newJob2 = null;
                    if (paOldNewLinks.containsKey(oldJobLink))
                        newJob2 = (Document) paOldNewLinks.get(oldJobLink);
                    if (newJob2 != null) {
                        /* --- Access rights --- */
                        currentApplication.getDatastore("Default").activateActions(false);
                        currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                        try {
                            Job jobUtil = new Job(newJob);
                            jobUtil.createRights();
                            newJob2.setValue("ProcessId", new Value(l_ProcessId));
                            newJob2.save(true);
                        } catch (DatastoreException dex) {
                            currentApplication.log(dex);
                        } catch (ApplicationException aex) {
                            currentApplication.log(aex);
                        }
                        currentApplication.getDatastore("Default").activateActions(true);
                        currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
                    }
                } /* for */
            }
        }

        /* --- Work on all milestones ---
           */
        CollectionDocument milestones = projectUtil.getMilestones(false, false);
        for (int i = 0; i < milestones.getDocumentCount(); i++) {
            Document milestone = milestones.getDocument(i);
            // Milestone copies belong to the copy at the current level. Deadlines and Predecessors
            // are cleared, and each copy is mapped only after its save.
            Document newTypeMs = new DocumentImpl(milestone);
            newTypeMs.setValue("Project", new Value(new DocumentLink(paTopProject)));
            newTypeMs.collectionValue("Deadlines").clear();
            if (newTypeMs.hasValue("Predecessors"))
                newTypeMs.collectionValue("Predecessors").clear();
            try {
                newTypeMs.save(true);
            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }
            paTopProject.collectionValue("Milestones").add(new Value(new DocumentLink(newTypeMs)));
            paOldNewLinks.put(new DocumentLink(milestone), newTypeMs);
        }

        /* --- Work on all subprojects ---
           Create new subpojects and copy their values
           The subprojects need to be copied recursively */
        CollectionDocument subprojects = projectUtil.getSubprojects(false, false);
        for (int i = 0; i < subprojects.getDocumentCount(); i++) {
            Document subproject = subprojects.getDocument(i);
            /* --- Use the simple copy mechanism here also, as with the
                   upper projects --- */
            Document lD = new DocumentImpl(subproject);
            // The subproject copy is emptied the same way as the top copy.
            lD.collectionValue("Subprojects").clear();
            lD.collectionValue("Jobs").clear();
            lD.collectionValue("Budgets").clear();
            lD.collectionValue("States").clear();
            lD.collectionValue("Milestones").clear();
            if (project.hasValue("InvoiceRecipients"))
                lD.collectionValue("InvoiceRecipients").clear();
            if (project.hasValue("ModuleHeads"))
                lD.collectionValue("ModuleHeads").clear();
            if (project.hasValue("Tickets"))
                lD.collectionValue("Tickets").clear();
            if (project.hasValue("ReleaseHeads"))
                lD.collectionValue("ReleaseHeads").clear();
            if (project.hasValue("ReleaseVersions"))
                lD.collectionValue("ReleaseVersions").clear();
            if (project.hasValue("ProjectInvoicePlan"))
                lD.collectionValue("ProjectInvoicePlan").clear();
            // ParentProject points to the copy one level up; TopProject always points to the root
            // copy.
            lD.setValue("ParentProject", new Value(new Value(new DocumentLink(paTopProject))));
            lD.setValue("TopProject", new Value(new DocumentLink(aNewTopProject)));
            lD.setValue("CurrentOfferAmountNetto", new Value(0.d));
            lD.setValue("CurrentOfferAmountBrutto", new Value(0.d));
            lD.setValue("CurrentInvoiceAmountNetto", new Value(0.d));
            lD.setValue("CurrentInvoiceAmountBrutto", new Value(0.d));
            lD.setValue("ActualTime", new Value(0.d));
            lD.setValue("BilledTime", new Value(0.d));
            lD.setValue("TimeToCompletion", new Value(0.d));
            lD.setValue("ProjectBeginDatePlanning", subproject.getValue("ProjectBeginDatePlanning"));
            lD.setValue("ProjectEndDatePlanning", subproject.getValue("ProjectEndDatePlanning"));

            /* --- Access rights --- */
            try {
                // Here actions are switched on again inside the try, right after the save.
                currentApplication.getDatastore("Default").activateActions(false);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                Project l_ProjectUtil = new Project(lD);
                l_ProjectUtil.generateAccessGroups(null, lD.documentLinkValue("ParentProject"), false);
                lD.save(true);

                currentApplication.getDatastore("Default").activateActions(true);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);

            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }

            // Recursion runs after the subproject copy is saved, so its children link to a stored
            // document.
            copyReferencingDocuments(subproject, aNewTopProject, lD, paOldNewLinks);
            // The parent copy is saved after each subproject so its Subprojects list grows step by
            // step.
            paTopProject.collectionValue("Subprojects").add(new Value(new DocumentLink(lD)));
            try {
                currentApplication.getDatastore("Default").activateActions(false);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                paTopProject.save(true);

                currentApplication.getDatastore("Default").activateActions(true);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }
        } /* for */
    }

    /**
     * Recursively collects this and all subprojects into a single list and
     * returns it.
     */
    public List getFlatProjectList() {
        // Pre-order: this project comes first, then each subproject's subtree in collection order.
        List l = new ArrayList();
        getFlatProjectList(l);
        return l;
    }

    private void getFlatProjectList(List list) {
        list.add(document);

        Collection subprojects = document.collectionValue("Subprojects");
        for (int i = 0; i < subprojects.size(); i++) {
            DocumentLink link = subprojects.get(i).documentLinkValue();
            // Access control is off so the list does not depend on the user's rights. A subproject
            // that raises AccessException or DataNotFoundException is skipped together with its
            // whole subtree.
            link.setAccessControl(false);

            try {
                Document d = application.getDocument(link);
                new Project(d).getFlatProjectList(list);
            } catch (AccessException ex) {
            } catch (DataNotFoundException ex) {
            }
        }
    }

    /**
     * Returns whether flat project access applies, taken from the global setting
     * or else from the top project. The result is cached.
     */
    public boolean getFlatProjectAccess() {
        if (flatProjectAccess == null) {
            Application app = document.getApplication();
            Projectile projectile = (Projectile) app.getData("Projectile");
            // 1 forces true and 0 forces false for all projects. Any other value defers to
            // FlatProjectAccess on the top project.
            byte value = projectile.getFlatProjectAccess();
            if (value == 1) {
                flatProjectAccess = new Boolean(true);
            } else if (value == 0) {
                flatProjectAccess = new Boolean(false);
            } else {
                flatProjectAccess = new Boolean(getTopProject(false).booleanValue("FlatProjectAccess"));
            }
        }
        return flatProjectAccess.booleanValue();
    }

    /**
     * Activates or deactivates flat project access and recreates the rights
     * of this project and all its subprojects.
     */
    public void setFlatProjectAccess(boolean b) throws ApplicationException, DatastoreException {
        // Saved before rights are recreated. Each project gets a fresh Project wrapper, so no flag
        // cached before the change is used.
        document.setValue("FlatProjectAccess", b);
        document.save(true);

        List allProjects = new ArrayList();
        // The list includes this project itself.
        getFlatProjectList(allProjects);
        Iterator i = allProjects.iterator();
        while (i.hasNext()) {
            Document project = (Document) i.next();
            new Project(project).createRights();
        }
    }

    /**
     * Returns the project-wise occupation document for this project and the given occupation.
     * If none is found, the parent project is asked.
     * If none exist, null is returned.
     */
    public Document getProjectWiseOccupation(String occupationId, RecalculateCache paCache) {
        Application application = document.getApplication();

        // The value of the "Project" field is the cache key, together with the occupation id.
        String projectId = document.stringValue("Project");

        Document result = null;
        if (paCache.hasProjectwiseOccupationDocument(projectId, occupationId)) {
            result = paCache.getProjectwiseOccupationDocument(projectId, occupationId);
        } else {
            Query q = new Query();
            // Loads all matches without access control. Only the first result is used if several
            // exist.
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setAccessControl(false);
            q.setDocumentType("ProjectwiseOccupation");
            q.add(Query.exp("Project", "=", new Value(document.createDocumentLink())));
            q.add(Query.exp("Occupation", "=", new Value(new DocumentLink(".", application.getCurrentDatastore().getName(), "Occupation", new Value(occupationId)))));
            CollectionDocument documents = application.performQuery(q);

            if (documents.getDocumentCount() > 0)
                result = documents.getDocument(0);
            // With no match here, the parent chain is searched. Each level caches its own answer,
            // so a later lookup from a child hits the cache.
            if (result == null) {
                Document parent = getParent(false);
                if (parent != null) {
                    result = new Project(parent).getProjectWiseOccupation(occupationId, paCache);
                }
            }

            // The result is stored even when it is null. Example: if neither the subproject nor
            // its parent has a document, both cache null for that occupation. If only the parent
            // has document D, both cache D.
            paCache.putProjectwiseOccupationDocument(projectId, occupationId, result);
        }

        return result;
    }
}
