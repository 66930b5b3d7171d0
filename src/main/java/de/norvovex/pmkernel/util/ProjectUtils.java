/*
 * Static helpers for project documents: finding the earliest or latest dated document of a type,
 * prorating a budget over a period, working out which workflow transitions apply, applying a
 * project activity change, and filling a view's job list. The three public date lookups all
 * delegate to getFirstOrLastDocumentOfType, which uses isValid to drop invoice, offer and
 * confirmation headers in the wrong status. getAllowedTransitions and getRelevantTransitions both
 * expand the meta statuses PASSIVE, DESIGN, ACTIVE and CLOSED into concrete states through
 * ProjectWorkflowConfig, the first from the configured transitions and the second from
 * ProjectTransition documents it queries itself. stateChange checks the change with
 * ProjectWorkflowManager.allowStateChange, applies it to the project and its subprojects by
 * calling itself for each one, and ends with confirmTransition. No state is kept between calls;
 * every component is looked up from the Application on each call.
 */
package de.norvovex.pmkernel.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectTransition;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.ProjectWorkflowManager;
import de.norvovex.projectWorkflow.access.ProjectStatusKey;
import de.norvovex.projectWorkflow.constants.ProjectMetaStatus;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/******
 * This util manages or optimizes some common tasks, which occur in the operation with projects
 *
 */
public class ProjectUtils {





    /**
     * ******
     * This function returns the date of the first document of a given type in the project
     * including all subprojects
     */
    public static DateTime getFirstDocumentOfType(Project projectUtil, String type){
        // The two-argument form always searches subprojects too.
        return getFirstDocumentOfType(projectUtil, type, true);
    }

    /**
     * ******
     * This function returns the date of the first document of a given type in the project
     * @param recursive if true, all subprojects are searched as well
     *                  else only this project is processed
     */
    public static DateTime getFirstDocumentOfType(Project project, String type, boolean recursive){
        // Passing first = true makes the shared search keep the smallest date found.
        return getFirstOrLastDocumentOfType(project, type, recursive, true);
    }


    /**
     * ******
     * This function returns the date of the last document of a given type in the project
     * @param recursive if true, all subprojects are searched as well
     *                  else only this project is processed
     */
    public static DateTime getLastDocumentOfType(Project project, String type, boolean recursive){
        // Passing first = false makes the shared search keep the largest date found.
        return getFirstOrLastDocumentOfType(project, type, recursive, false);
    }

    /**
     * ******
     * This function returns the date of the first or last document of a given type in the project
     *
     * @param recursive if true, all subprojects are searched as well
     *                  else only this project is processed
     * @param first    if true, the first date is returned, else the last
     */
    public static DateTime getFirstOrLastDocumentOfType(Project project, String type, boolean recursive, boolean first){

        // Stays null when no document passes the filters, so callers must handle a null result.
        DateTime date = null;
        Vector projectExpressions = new Vector();
        // For every type except Travel this stays null, so no extra query expressions are passed
        // to getActualOfType.
        Vector queryExpressions = null;

        if (type.equals("Travel")) {
            // Travel documents get the expression list from
            // TravelUtils.getExcludeClearanceStatesList as additional query expressions.
            queryExpressions = TravelUtils.getExcludeClearanceStatesList();
        }

        CollectionDocument documents = project.getActualOfType(recursive, false, type, projectExpressions, queryExpressions);
        // Each type keeps its date in a different field. Any type not named below falls back to
        // "Date".
        String beginField = "Date";

        if(type.equals("Travel")){
            beginField = "TimeBegin";
        }
        else if(type.equals("Drive")){
            beginField = "DriveBegin";
        }
        else if(type.equals("InvoiceHeader")){
            beginField = "InvoiceDate";
        }
        else if(type.equals("OfferHeader")){
            beginField = "OfferDate";
        }
        else if(type.equals("ConfirmationHeader")){
            beginField = "ConfirmationDate";


        }


        // Linear scan that keeps the running minimum or maximum. Example with first = true and
        // dates 5 Mar, 2 Mar, 9 Mar: date becomes 5 Mar, then 2 Mar, and 9 Mar is not smaller, so
        // the result is 2 Mar. With first = false the result is 9 Mar.
        for(int i = 0; i < documents.getDocumentCount(); i++){

            Document document = documents.getDocument(i);

            // Headers whose status does not qualify are skipped before their date is read.
            if(!isValid(document))
                continue;

            // Documents without the date field are ignored rather than read as an empty date.
            if(!document.hasValue(beginField))
                continue;



            DateTime docDate = document.dateTimeValue(beginField);

            // The first qualifying document seeds the result. Later documents replace it only on a
            // strict comparison, so on equal dates the first one found is kept.
            if(date == null)
                date = docDate;
            else {
                if(first && docDate.compare(date) < 0){
                    date = docDate;
                }
                else if(!first && docDate.compare(date) > 0){
                    date = docDate;
                }
            }


        }

        return date;
    }



    /**
     * Returns false, if the document is an invoice, offer or confirmation whose status
     * is not billed (invoice, confirmation) or included (offer)
     * @param document the document, tested on its validity
     * @return true, if the document is taken into account
     */
    private static  boolean isValid(Document document){

        // Each header type is compared by name against one status from its enum. A document of any
        // other type passes unchanged.
        if(document.getType().equals("InvoiceHeader")){
            return StringUtils.equal(InvoiceStatus.BILLED.getName(),document.stringValue("InvoiceStatus"), true, true, false);
        }

        else if(document.getType().equals("OfferHeader")){
            return StringUtils.equal(OfferStatus.INCLUDED.getName(),document.stringValue("OfferStatus"), true, true, false);
        }

        else if(document.getType().equals("ConfirmationHeader")){
            return StringUtils.equal(ConfirmationStatus.BILLED.getName(),document.stringValue("ConfirmationStatus"), true, true, false);
        }

        return true;
    }




    /**
     * calculates the relative budget cost based on date (relative to the budget beginning and end)
     *
     * @param budget   the budget
     * @param internal determines, if intern or extern budget is calculated
     * @param begin    the beginning of the period
     * @param end      the end of the period
     */
    public static double getBudgetCost(Document budget, boolean internal, DateTime begin, DateTime end){

        // The end is copied before setMidnight is applied, so the caller's DateTime is left
        // untouched.
        DateTime endInclusive = new DateTime(end);
        endInclusive.setMidnight(true);

        double budgetTotal = 0.0D;
        double factor = 1.0D;




        // Clamps the budget's DateBegin to DateEnd span to the requested period, giving the
        // overlap from latestBegin to earliestEnd.
        if(begin != null || endInclusive != null){
            DateTime latestBegin = budget.dateTimeValue("DateBegin");
            // A budget that starts before the period is counted from the period start.
            if(begin != null && latestBegin.compare(begin) < 0)
                latestBegin = begin;

            DateTime earliestEnd = budget.dateTimeValue("DateEnd");
            // A budget that ends after the period is counted only up to the adjusted period end.
            if(endInclusive != null && earliestEnd.compare(endInclusive) > 0)
                earliestEnd = endInclusive;

          // If the clamped begin lies after the clamped end, budget and period do not overlap and
          // nothing is counted.
          if(latestBegin.compare(earliestEnd) > 0) {
              factor = 0.0D;
          }
          else {
              // budgetDays is a double, so the division below is floating point. Example: if
              // daysTill gives 30 for the whole budget and 10 for the overlap, the factor is
              // 10/30, and a BudgetIntern of 3000 yields 1000.
              double budgetDays = budget.dateTimeValue("DateBegin").daysTill(budget.dateTimeValue("DateEnd"));
              // A budget whose begin and end give zero days counts in full whenever it overlaps
              // the period.
              factor = budgetDays == 0 ? 1.0D : latestBegin.daysTill(earliestEnd) / budgetDays;
          }
        }


        // Only one of the two budget fields is read, chosen by the internal flag, and scaled by
        // the factor.
        if(internal)
        { budgetTotal = budgetTotal + factor * budget.doubleValue("BudgetIntern");
        }


        else
        { budgetTotal = budgetTotal + factor * budget.doubleValue("BudgetExtern");}
        return budgetTotal;
    }

    /**
     * returns a Collection with possible Transisions
     * @param originalActivityValue the original activity value of the project
     * @param projectInProcess is any sub project in process
     * @param preventActivate should we prevent the activate action
     * @param preventAdvance should we prevent the advance action
     * @param projectDocument the project document
     */
    public static Collection getAllowedTransitions(Application application, Value originalActivityValue , boolean projectInProcess, boolean preventActivate,  boolean preventAdvance, Document projectDocument){
        // allowedTransitions collects target states across all transitions and is never reset
        // inside the loop. allowedTransitionsResult holds the states that passed isApplicable.
        Collection< Value> allowedTransitions = new ArrayList< Value>();
        Collection< Value> allowedTransitionsResult = new ArrayList< Value>();
        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)application.getComponentOfType(ProjectWorkflowConfig.class);
        ProjectWorkflowManager projectWorkflowManager = (ProjectWorkflowManager)application.getComponentOfType(ProjectWorkflowManager.class);

        // Transitions are processed in the order this collection returns them, and that order
        // matters. Example: if one transition allows the ACTIVE states and a later one with
        // getTransitionAllowed false targets them, the later one removes them again.
        Collection foundTransactions = projectWorkflowConfig.getTransitions();

        for (Iterator iteratorAllTransitions = foundTransactions.iterator(); iteratorAllTransitions.hasNext();) {
            ProjectTransition transition = (ProjectTransition) iteratorAllTransitions.next();

            boolean transitionAllowed = transition.getTransitionAllowed();
            Collection transitionSourceMetaStates = transition.getSourceMetaStates();
            Collection transitionSourceStates = transition.getSourceStates();
            // A transition counts for the current activity if that activity appears in an expanded
            // source meta status or directly in its source states.
            boolean transitionRelevant = false;
            Collection transitionTargetMetaStates = transition.getTargetMetaStates();
            Collection transitionTargetStates = transition.getTargetStates();

            // Check, if the current activity is contained in the source meta status list
            for (Iterator iteratorMetaStates = transitionSourceMetaStates.iterator(); iteratorMetaStates.hasNext(); ) {
                Value metaStatusValue = (Value) iteratorMetaStates.next();
                try {
                    // A meta status name that forName cannot resolve is logged and adds no states.
                    // A resolved status outside the four handled ones leaves metaStates as the
                    // empty list.
                    ProjectMetaStatus metaStatus = ProjectMetaStatus.forName(metaStatusValue.stringValue());
                    Collection metaStates = new ArrayList();
                    if (metaStatus == ProjectMetaStatus.PASSIVE) {
                        metaStates = projectWorkflowConfig.getPassiveStates();
                    } else if (metaStatus == ProjectMetaStatus.DESIGN) {
                        metaStates = projectWorkflowConfig.getDesignStates();
                    } else if (metaStatus == ProjectMetaStatus.ACTIVE) {
                        metaStates = projectWorkflowConfig.getActiveStates();
                    } else if (metaStatus == ProjectMetaStatus.CLOSED) {
                        metaStates = projectWorkflowConfig.getClosedStates();
                    }
                    if (metaStates.contains(originalActivityValue)) {
                        transitionRelevant = true;
                    }
                } catch (ClassNotFoundException ex) {
                    application.log(ex);
                }
            }

            // Check, if the current activity is contained in the source status list
            for (Iterator iteratorStates = transitionSourceStates.iterator(); iteratorStates.hasNext(); ) {
                Value statusValue = (Value) iteratorStates.next();
                // Each listed source state is compared with the current activity using comparison
                // mode 0.
                if (statusValue.compareTo((byte) 0, originalActivityValue)) {
                    transitionRelevant = true;
                }
            }

            // If the transition is relevant, check the current target
            if (transitionRelevant) {
                // Add or remove the states of the target meta status list
                for (Iterator iteratorMetaStates1 = transitionTargetMetaStates.iterator(); iteratorMetaStates1.hasNext(); ) {
                    Value metaStatusValue = (Value) iteratorMetaStates1.next();
                    try {
                        ProjectMetaStatus metaStatus = ProjectMetaStatus.forName(metaStatusValue.stringValue());
                        Collection< Value> metaStates = new ArrayList< Value>();
                        if (metaStatus == ProjectMetaStatus.PASSIVE) {
                            metaStates = projectWorkflowConfig.getPassiveStates();
                        } else if (metaStatus == ProjectMetaStatus.DESIGN) {
                            metaStates = projectWorkflowConfig.getDesignStates();
                        } else if (metaStatus == ProjectMetaStatus.ACTIVE) {
                            metaStates = projectWorkflowConfig.getActiveStates();
                        } else if (metaStatus == ProjectMetaStatus.CLOSED) {
                            metaStates = projectWorkflowConfig.getClosedStates();
                        }
                        // Add or remove the allowed transitions
                        if (transitionAllowed) {
                            allowedTransitions.addAll(metaStates);
                        } else {
                            allowedTransitions.removeAll(metaStates);
                        }
                    } catch (ClassNotFoundException ex) {
                        application.log(ex);
                    }
                }

                // Add or remove the states of the target status list
                for (Iterator iteratorStates1 = transitionTargetStates.iterator(); iteratorStates1.hasNext(); ) {
                    Value statusValue = (Value) iteratorStates1.next();
                    if (transitionAllowed) {
                        allowedTransitions.add(statusValue);
                    } else {
                        allowedTransitions.remove(statusValue);
                    }
                }

            }
            // From here, test the remaining allowed transitions, if they are applicable to the business logic
            for (Iterator<Value> iterator = allowedTransitions.iterator(); iterator.hasNext(); ) {
                Value newState = iterator.next();
                if (projectWorkflowManager.isApplicable(transition, originalActivityValue.stringValue(), newState.stringValue(), projectDocument)) {
                    allowedTransitionsResult.add(newState);
                }
            }


        }


        if (projectInProcess) {
            // These removals rely on Value equality with a freshly built Value of the activity
            // name. PASSIVE is dropped while any subproject is in process.
            allowedTransitionsResult.remove(new Value(ProjectActivity.PASSIVE.toString()));
        }

        if (preventActivate) {
            allowedTransitionsResult.remove(new Value(ProjectActivity.ACTIVE.toString()));
        }

        if (preventAdvance) {
            allowedTransitionsResult.remove(new Value(ProjectActivity.ADVANCE.toString()));
        }

        // Remove the current status
        allowedTransitionsResult.remove(originalActivityValue);


        return allowedTransitionsResult;

    }

    /**
     * Returns all relevant ProjectTransition documents specified by the transition (from a source state to a target state)
     *
     * @param application The application
     * @param source      Start state of the transition
     * @param target      End state of the transition
     * @return A collection of ProjectTransition documents
     */
    public static CollectionDocument getRelevantTransitions(Application application, Value source, Value target) {
        CollectionDocument relevantTransitions = new CollectionDocumentImpl(application);

        Query query = new Query();
        // Reads ProjectTransition documents straight from the WorkflowConfig datastore with access
        // control off, independent of ProjectWorkflowConfig.getTransitions.
        query.setDatastore("WorkflowConfig");
        query.setDocumentType("ProjectTransition");
        query.setAccessControl(false);

        CollectionDocument trans = application.performQuery(query);

        if (trans.getDocumentCount() > 0) {
            ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)application.getComponentOfType(ProjectWorkflowConfig.class);


            for (int transitionIndex = 0; transitionIndex < trans.getDocumentCount(); transitionIndex++) {
                boolean sourceRelevant = false;
                boolean targetRelevant = false;
                Document transitionDoc = trans.getDocument(transitionIndex);
                ValueList sourceMetaStates = transitionDoc.collectionValue("SourceMetaStates");
                ValueList sourceStates = transitionDoc.collectionValue("SourceStates");
                ValueList targetMetaStates = transitionDoc.collectionValue("TargetMetaStates");
                ValueList targetStates = transitionDoc.collectionValue("TargetStates");

                // A transition with no source meta states and no source states matches any source.
                // Otherwise the source must be listed directly or belong to one of the expanded
                // meta statuses.
                if (sourceMetaStates.size() < 1 && sourceStates.size() < 1) {
                    sourceRelevant = true;
                } else if (sourceStates.contains(source)) {
                    sourceRelevant = true;
                } else {
                    // Unlike getAllowedTransitions, the meta statuses are merged into one list
                    // before the single contains check.
                    Collection<Value> metaStates = new ArrayList<Value>();
                    for (int metaIndex = 0; metaIndex < sourceMetaStates.size(); metaIndex++) {
                        Value metaStatusValue = sourceMetaStates.get(metaIndex);
                        try {
                            ProjectMetaStatus metaStatus = ProjectMetaStatus.forName(metaStatusValue.stringValue());
                            if (metaStatus == ProjectMetaStatus.PASSIVE) {
                                metaStates.addAll(projectWorkflowConfig.getPassiveStates());
                            } else if (metaStatus == ProjectMetaStatus.DESIGN) {
                                metaStates.addAll(projectWorkflowConfig.getDesignStates());
                            } else if (metaStatus == ProjectMetaStatus.ACTIVE) {
                                metaStates.addAll(projectWorkflowConfig.getActiveStates());
                            } else if (metaStatus == ProjectMetaStatus.CLOSED) {
                                metaStates.addAll(projectWorkflowConfig.getClosedStates());
                            }
                        } catch (ClassNotFoundException ex) {
                            application.log(ex);
                        }
                    }
                    if (metaStates.contains(source)) {
                        sourceRelevant = true;
                    }
                }

                // The target side follows the same rules as the source: empty lists match any
                // target, otherwise a direct or meta status match is needed.
                if (targetMetaStates.size() < 1 && targetStates.size() < 1) {
                    targetRelevant = true;
                } else if (targetStates.contains(target)) {
                    targetRelevant = true;
                } else {
                    Collection<Value> metaStates = new ArrayList< Value>();
                    for (int metaIndex = 0; metaIndex < targetMetaStates.size(); metaIndex++) {
                        Value metaStatusValue = targetMetaStates.get(metaIndex);
                        try {
                            ProjectMetaStatus metaStatus = ProjectMetaStatus.forName(metaStatusValue.stringValue());
                            if (metaStatus == ProjectMetaStatus.PASSIVE) {
                                metaStates.addAll(projectWorkflowConfig.getPassiveStates());
                            } else if (metaStatus == ProjectMetaStatus.DESIGN) {
                                metaStates.addAll(projectWorkflowConfig.getDesignStates());
                            } else if (metaStatus == ProjectMetaStatus.ACTIVE) {
                                metaStates.addAll(projectWorkflowConfig.getActiveStates());
                            } else if (metaStatus == ProjectMetaStatus.CLOSED) {
                                metaStates.addAll(projectWorkflowConfig.getClosedStates());
                            }
                        } catch (ClassNotFoundException ex) {
                            application.log(ex);
                        }
                    }
                    if (metaStates.contains(target)) {
                        targetRelevant = true;
                    }
                }

                // A transition is returned only when both source and target match.
                if (sourceRelevant && targetRelevant) {
                    relevantTransitions.addDocument(transitionDoc, (byte) 1);
                }

            } }

        return relevantTransitions;
    }


    /**
     * Performs a state change for the given project from its original status/activity to the new one (from document)
     *
     * @param original The original project document
     * @param document The project document with the new status
     */
    public static void stateChange(Document original, Document document, View view){
        //NullGuard
        if(original == null){
            return;
        }


        Application application = original.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
        //Get internal activity state
        ProjectActivity newActivity = ProjectActivity.forName(document.stringValue("Active"));
        String newActivityString = document.stringValue("Active");
        ProjectActivity oldActivity = ProjectActivity.forName(original.stringValue("Active"));
        String oldActivityString = original.stringValue("Active");

        ProjectWorkflowManager projectWorkflowManager = (ProjectWorkflowManager) application.getComponentOfType(ProjectWorkflowManager.class);
        try{
            // A refused change is reported through the view if there is one, and the method
            // returns before anything is written and before confirmTransition.
            projectWorkflowManager.allowStateChange(original, oldActivity.getName(), newActivity.getName());
        }
        catch(ApplicationException ex){

            if(view != null) {
                String reason = ex.getMessageObject().toString(application);
                String message = new LocalizedString("Application", "Cannot change project state, reason: $0", reason).toString(application);

                view.showDialog(new ViewDialog((byte) 1, message, null));
            }
            return;
        }
        // With no Active value on the new document nothing more happens here, and
        // confirmTransition is not called.
        if(newActivityString != null){
            // The CLOSED_LIVE path only closes subprojects through Project.closeAllSubs and then
            // goes on to confirmTransition; it does not set Active on original in this method.
            if(newActivity == ProjectActivity.CLOSED_LIVE){
                Project projectUtil = new Project(document);
                try{
                    // A false result is shown as a warning about missing rights, while exceptions
                    // are shown as errors and logged.
                    if(!projectUtil.closeAllSubs()){
                        if(view != null) {
                            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Warning", "Insufficent rights to close all neccessary projects"), null));
                        }
                    }
                }
                catch(DatastoreException ex){
                    if(view != null) {
                        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Error", "Failure while closing projects: Database error"), null));
                    }
                    application.log(ex);
                }
                catch(ApplicationException ex){
                    if(view != null) {
                        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Error", "Failure while activating projects: Database error"), null));
                    }
                    application.log(ex);
                }
            }
            else{
                AareonSapCo2Module aareonSapCoModule = null;
                // The module is looked up by name on the server and may be null, in which case the
                // SAP order number checks below are skipped.
                aareonSapCoModule = (AareonSapCo2Module) (Object) Server.getServer().getModule("AareonSapCo2");



                if(newActivity == ProjectActivity.ACTIVE){
                    AccessControlList acl = application.getAcl();
                    // If the ACL denies the ACTIVE status key, Active on the new document is set
                    // back to the old value and the method returns without confirmTransition.
                    if(!acl.enabledOrNull(new ProjectStatusKey(ProjectActivity.ACTIVE.toString()), true)){

                        document.setValue("Active", oldActivity.toString());

                        String reason = new ProjectStatusKey(ProjectActivity.ACTIVE.toString()).toString();
                        String message = new LocalizedString("Application", "Cannot activate project, reason: access rights to ACL $0 are denied", reason).toString(application);

                        // The message goes to the view showing original, found through the view
                        // manager, rather than to the view parameter.
                        View docView = application.getViewManager().getViewForDocument(new DocumentLink(original.createDocumentLink()));

                        if(docView != null) {
                            docView.showDialog(new ViewDialog((byte) 1, message, null));
                        }


                        return;
                    }


                    try{
                        Project projectUtil = new Project(document);
                        // Subprojects are activated here, before the SAP order number check
                        // further down.
                        if(!projectUtil.activateAllSubs()){
                            if(view != null) {
                                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Warning", "Insufficent rights to activate all neccessary projects"), null));
                            }
                        }
                    }
                    catch (Exception ex){
                        if(view != null) {
                            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Error", "Failure while activating projects: Database error"), null));
                        }
                        application.log(ex);
                    }
                }

                // The SAP rules apply only when the module is present, the project has a Category,
                // and that Category is not in the configured non-exportable list.
                if (aareonSapCoModule != null && !original.getValue("Category").isNull()) {

                            AareonSapCo2Config sapCoConfig = aareonSapCoModule.getAareonSapCo2Config();
                            ValueList nonExportableProjectCategories = sapCoConfig.getNonExportableProjectCategories();

                            if (!nonExportableProjectCategories.contains(original.getValue("Category"))) {
                                boolean orderNumber10Filled = true;
                                // A field counts as filled unless it exists and is null. Example:
                                // a project without a SAP_OrderNo0010 field has
                                // orderNumber10Filled true, so activation is not blocked by that
                                // field.
                                if (original.hasValue("SAP_OrderNo0010") && original.getValue("SAP_OrderNo0010").isNull()) {
                                    orderNumber10Filled = false;
                                }

                                boolean orderNumber50Filled = true;
                                if(original.hasValue("SAP_OrderNo0050") && original.getValue("SAP_OrderNo0050").isNull()){
                                    orderNumber50Filled = false;
                                }

                                // Activation is refused only when both order numbers are empty.
                                // The method then returns without saving and without
                                // confirmTransition.
                                if (newActivity == ProjectActivity.ACTIVE && !orderNumber10Filled && !orderNumber50Filled) {
                                    //Stop further processing, since projects without any SAP order number can't be activated
                                    if(view != null) {
                                        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Warning", "Before activating this project at least one order number field must be filled"), null));
                                    }
                                    return; //We're done here
                                } else {
                                    //The SAP order number fields are only editable while the project is passive
                                    if (original.hasValue("SAP_OrderNo0010") && original.hasValue("SAP_OrderNo0050")) {
                                        if (newActivity != ProjectActivity.PASSIVE) {
                                            // Disable the order number fields
                                            original.setProperty("SAP_OrderNo0010", "Enabled", new Value(0));
                                            original.setProperty("SAP_OrderNo0050", "Enabled", new Value(0));
                                        } else {
                                            // Enable the order number fields
                                            original.setProperty("SAP_OrderNo0010", "Enabled", new Value(1));
                                            original.setProperty("SAP_OrderNo0050", "Enabled", new Value(1));
                                        }
                                    }
                                }


                            }
                }

                // Every state except ACTIVE is written to original, saved, and passed on to the
                // subprojects. For ACTIVE the subprojects were already handled by activateAllSubs
                // above.
                if(newActivity != ProjectActivity.ACTIVE){  //Set the activity value on the original document and pass it on to the subprojects

                    // An activity name that forName maps to UNKNOWN is stored as the raw string,
                    // so custom workflow states survive.
                    if(newActivity != ProjectActivity.UNKNOWN){
                        original.setValue("Active", newActivity.toString());
                    }
                    else{
                        original.setValue("Active", newActivityString);
                    }

                    // In this branch a COMMISSIONED project gets Probability 100 on original
                    // before the save.
                    if (newActivity == ProjectActivity.ACTIVE ||  newActivity == ProjectActivity.COMMISSIONED) {
                        original.setValue("Probability", 100.);
                    }
                    // The zero probability on entering PREPARATION is set on document, not on
                    // original, so the save below does not write it.
                    if (newActivity == ProjectActivity.PREPARATION && oldActivity != ProjectActivity.PREPARATION) {
                        document.setValue("Probability", 0.);
                    }

                    // Save failures are logged and the method carries on with the subprojects.
                    try{
                        original.save(true);
                    }
                    catch(DatastoreException ex){
                        application.log(ex);
                    }
                    catch(ApplicationException ex){
                        application.log(ex);
                    }

                    Document config = projectile.getCustomization("Projectile");
                    // Without a CheckInheritProjectActivity entry in the Projectile customization,
                    // every subproject inherits the new state.
                    boolean checkInheritProjectActivity = false;
                    if(config.hasValue("CheckInheritProjectActivity")){
                        checkInheritProjectActivity = config.booleanValue("CheckInheritProjectActivity");
                    }

                    CollectionDocument allSubs = new Project(original).getSubprojects(true, false);
                    for(int i = 0; i < allSubs.getDocumentCount(); i++){
                        Document subProject = allSubs.getDocument(i);
                        boolean skipProject = false;
                        if(checkInheritProjectActivity){
                            ProjectActivity oldSubActivity = ProjectActivity.forName(subProject.stringValue("Active"));
                            // With the check on, CLOSED_HOLD leaves subprojects that are already
                            // closed as they are.
                            if(newActivity == ProjectActivity.CLOSED_HOLD){
                               if(oldSubActivity.isClosed()){
                                    skipProject = true;
                                }
                           }
                           // With the check on, subprojects that are CLOSED_CANCEL or CLOSED_LIVE
                           // are skipped for this state.
                           if(newActivity == ProjectActivity.ACTIVE){
                               if(oldSubActivity == ProjectActivity.CLOSED_CANCEL || oldSubActivity == ProjectActivity.CLOSED_LIVE){
                                    skipProject = true;
                                }
                           }
                        }
                        if(!skipProject){
                            if(newActivity != ProjectActivity.UNKNOWN){
                                subProject.setValue("Active", newActivity.toString());
                           }
                           else{
                               subProject.setValue("Active", newActivityString);
                           }

                            if (newActivity == ProjectActivity.ACTIVE || newActivity == ProjectActivity.COMMISSIONED) {
                                subProject.setValue("Probability", 100.);
                            }

                            //Recursive state change in order to update the status of the subproject
                            Document oldProject = new DocumentImpl(subProject, true, false);
                            oldProject.setNotifyOn(false);
                            try {
                                oldProject.reload();
                            } catch (DatastoreException ex) {
                                application.log(ex);
                                // A reload failure ends the whole method, which skips the
                                // remaining subprojects and confirmTransition.
                                return;
                            }
                            // The recursive call gets a null view, so no dialogs appear for
                            // subprojects. It applies the workflow check and the same propagation
                            // to each subproject's own subprojects.
                            ProjectUtils.stateChange(oldProject, subProject, null);

                            try {
                                subProject.save(true);
                            }  catch (DatastoreException ex) {
                                application.log(ex);

                            } catch (ApplicationException ex) {
                                application.log(ex);
                           }
                        }
                    }
                }


                //Realtech only:
                //If the project is lost or in offer calculation, all included offers get cancelled
                //and all offers without status get rejected
                if((newActivity == ProjectActivity.LOST || newActivity == ProjectActivity.OFFER_CALCULATION) && projectile.getSettings().getIsRealtechVersion()){
                    Query query = new Query();
                    query.setAccessControl(false);
                    query.setDocumentType("OfferHeader");
                    // Offers are found by their Project link, with access control off so all of
                    // them are included.
                    query.add(Query.exp("Project", "=", new Value(document.createDocumentLink())));
                    CollectionDocument offers = application.performQuery(query);

                    for(int i = 0; i < offers.getDocumentCount(); i++){
                        Document offerDoc = offers.getDocument(i);

                        // An offer with no status is treated as NO_OFFER and therefore rejected.
                        // Example: INCLUDED becomes CANCELLED, an empty status becomes REJECTED,
                        // and any other status stays as it is but is still saved.
                        String offerStatus = OfferStatus.NO_OFFER.toString();
                        if(!offerDoc.getValue("OfferStatus").isNull()){
                            offerStatus = offerDoc.stringValue("OfferStatus");
                        }

                        if(offerStatus.equals(OfferStatus.INCLUDED.toString())){
                            offerDoc.setValue("OfferStatus", OfferStatus.CANCELLED.toString());
                        }
                        else if(offerStatus.equals(OfferStatus.NO_OFFER.toString())){
                            offerDoc.setValue("OfferStatus",OfferStatus.REJECTED.toString());
                        }

                        try{
                            offerDoc.save(true);
                            // After saving, rights are refreshed on the offer and on each of its
                            // lines, which are loaded with access control off. Lines that cannot
                            // be loaded are skipped.
                            offerDoc.rightsChanged();

                            ValueList offerLines = offerDoc.collectionValue("OfferLines");
                            for(int d = 0; d < offerLines.size(); d++){
                                DocumentLink linkLine = offerLines.get(d).documentLinkValue();
                                linkLine.setAccessControl(false);
                                Document lineDoc = application.getDocument(linkLine);
                                if(lineDoc != null) {
                                    lineDoc.rightsChanged();
                                }
                            }

                            // An offer that is open is closed and shown again so the view reflects
                            // the new status.
                            View offerView = application.getViewManager().getViewForDocument(new DocumentLink(offerDoc));
                            if(offerView != null){
                                application.close(offerView);
                                application.show(offerDoc);
                            }
                        }
                        catch (DatastoreException ex){
                            application.log(ex);
                        }
                        catch(ApplicationException ex){
                            application.log(ex);
                        }
                        catch(AccessException ex){
                            //Ignore
                        }

                    }
                }
            }
            // Reached on every path that did not return early, including CLOSED_LIVE and ACTIVE,
            // and receives the raw activity strings.
            projectWorkflowManager.confirmTransition(original, oldActivityString, newActivityString);
        }
    }

    /**
     * Fills the choices of the view's Job field with the linked project's jobs sorted by caption,
     * and resets Job when it no longer fits.
     */
    public static void loadFilterJobs(View view){
        Application application = view.getApplication();

        Document document = view.getDocument();
        Document project = null;


        // With no Project link, Job is reset below and the field's collection is left unchanged.
        if (!document.getValue("Project").isNull()) {
            try {
                DocumentLink projectLink = document.getValue("Project").documentLinkValue();
                if (projectLink != null)
                    project = application.getDocument(projectLink);
            }
            catch(DatastoreException ex) {
                // A datastore error is logged and an AccessException is ignored. Either way
                // project stays null and the Empty collection branch runs.
                application.log(ex);
            }
            catch(AccessException ex) {

            }
            // Without a Job component on the view, the Job value and its choices are left
            // unchanged.
            if (view.get("Job") != null)
            {


                if (project == null) {
                    CollectionManager collectionManager = application.getCollectionManager();
                    // The shared "Empty" collection is cleared and assigned, so the field offers
                    // no choices, and Job is reset.
                    ValueList coll = collectionManager.getCollection("Empty");
                    coll.clear();
                    ((FieldComponent) view.get("Job")).setQuery(null);
                    ((FieldComponent) view.get("Job")).setCollection("Empty");
                    document.setValue("Job", new Value((byte) 8));

                }
                else
                {

                    // The collection name is built from the project document's string form, so
                    // each project gets its own named collection.
                    String collectionName = "Jobs_Of_" + project;

                    ((FieldComponent) view.get("Job")).setQuery(null);
                    ((FieldComponent) view.get("Job")).setCollection(collectionName);
                    ValueList jobsSorted = new ValueListImpl();
                    // The TreeMap orders the jobs by caption. Jobs with the same caption keep only
                    // the last one put. Example: captions Design, Audit, Design give a list of
                    // two, Audit then Design, holding the second Design's link.
                    TreeMap<String, Value> map = new TreeMap < String,Value>();

                    Project projectUtil = new Project(project);
                    CollectionDocument jobs = projectUtil.getJobs(true, false);
                    for (int k = 0; k < jobs.getDocumentCount(); k++) {
                        Document jobDoc = jobs.getDocument(k);
                        DocumentLink link = jobDoc.createDocumentLink();
                        map.put(application.getCaption(link), new Value(link));
                    }


                    // Iterate over the TreeMap and put it in the Value List
                    for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();){
                        String caption = (String) iterator.next();
                        Value v = map.get(caption);
                        jobsSorted.add(v);

                    }

                    // The sorted list is registered under the name the Job field was just pointed
                    // at.
                    application.getCollectionManager().setCollection(collectionName, jobsSorted);
                    // The check runs against all jobs of the project, not the caption-deduplicated
                    // list, and resets Job when its value is not among them.
                    if (!jobs.getCollection().contains(document.getValue("Job")))
                        document.setValue("Job", new Value((byte) 8));
                }
            }
        }
        else {
            document.setValue("Job", new Value((byte) 8));
        }
        // Always redisplays, so the view shows any new collection or reset Job value.
        view.redisplay();
    }


}
