/*
 * Starts the travel confirmation workflow for a saved "Travel" document and marks the travel as
 * being checked. The status is read from the TravelChecked field; an empty field or an unknown
 * name falls back to UNCHECKED. Clearance-related statuses and an already confirmed travel only
 * produce an info message. For any other status the workflow is started with the travel link under
 * the key "travel". The document is then set to CHECKING, saved, and its rights are refreshed
 * together with those of every linked document in Foods, Receipts and Drives. Documents of any
 * other type are left untouched.
 */
package de.norvovex.tracking.travel;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.ViewAction;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.HashMap;
import java.util.Map;

public class WorkflowStarter extends ViewAction {

    /**
     * view is the field inherited from ViewAction and supplies both the application and the
     * document.
     */
    public void perform() {
        Application app = view.getApplication();
        Document document = view.getDocument();
        // The only argument passed to the workflow is the travel link under "travel".
        Map args = new HashMap();
        if (document.getType().equals("Travel")) {
            // Any document state other than 1 shows the save prompt and aborts before anything is
            // started or changed.
            if (document.getState() != 1) {
                //I18N
                view.showDialog(new ViewDialog((byte) 1,
                        app.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }
            args.put("travel", document.createDocumentLink());
            //wir suchen uns gleich mal den Status von TravelChecked raus
            TravelStatus status = TravelStatus.UNCHECKED;
            // An empty TravelChecked field keeps the UNCHECKED default.
            if (!document.getValue("TravelChecked").isNull()) {
                try {
                    // An unknown status name throws ClassNotFoundException, which is swallowed, so
                    // the status stays UNCHECKED.
                    status = TravelStatus.forName(document.stringValue("TravelChecked"));
                } catch (ClassNotFoundException e) {
                    //ignorieren wir mal und nehmen den default
                }
            }

            // Any status not checked here, including UNCHECKED, reaches the branch that starts the
            // workflow.
            if ((status == TravelStatus.NO_CLEARANCE) || (status == TravelStatus.APPLIED_FOR_CLEARANCE) || (status == TravelStatus.CLEARANCE_DENIED)) {
                view.showInfo(app.getCaption("Workflow", "Travel has to be cleared first"));
            } else if (status == TravelStatus.CHECKED_AND_CONFIRMED) {
                //Die Reise wurde schon abgesegnet!
                view.showInfo(app.getCaption("Workflow", "Travel has already been approved"));
            } else {
                // The workflow is started before the status is set to CHECKING, and failures while
                // saving the status are logged and reported to the user.
                WorkflowStarting ws = (WorkflowStarting) app.getComponentOfType(WorkflowStarting.class);
                WorkflowConfigRealm wacrealm = (WorkflowConfigRealm) app.getComponentOfType(WorkflowConfigRealm.class);
                // The workflow configuration is looked up by the TRAVEL_CONFIRMATION workflow
                // name.
                WorkflowConfig config = (WorkflowConfig) wacrealm.find(WorkflowConfigRealmType.WORKFLOW_CONFIG,
                        ProjectileWorkflow.TRAVEL_CONFIRMATION.getName());
                // The application must be a ServletApplication, or this cast fails before any
                // status is written.
                ws.startWorkflow((ServletApplication) app, config, args);

                /*
                 * zu guter Letzt ran an die Berechtigung....
                 */
                try {
                    // Stored as the status name, which is the form forName reads back at the start
                    // of this method.
                    document.setValue("TravelChecked", TravelStatus.CHECKING.getName());
                    // A save failure throws before the rights of the travel or of any linked
                    // document are refreshed.
                    document.save(true);
                    //und nun noch die Berechtigungen der Reise und der Dokumente aktualisieren, die
                    document.rightsChanged();
                    //Bezug haben: Essen, Quittungen und Fahrten
                    Collection cc = document.collectionValue("Foods");
                    // Each linked document is loaded with access control switched off on its link.
                    // A document that cannot be found is skipped, a DatastoreException is logged
                    // and the loop moves on, and an AccessException is ignored, so one bad entry
                    // does not stop the others.
                    for (int i = 0; i < cc.size(); i++) {
                        try {
                            DocumentLink dl = cc.get(i).documentLinkValue();
                            dl.setAccessControl(false);//Zugriff holen wir uns sonst nie
                            Document doc = app.getDocument(dl);
                            if (doc != null) {
                                doc.rightsChanged();
                            }
                        } catch (DatastoreException e) {
                            app.log(e);
                        } catch (AccessException e) {
                            //fehlender Zugriff wird ignoriert
                        }
                    }
                    // Same per-entry handling as for Foods.
                    cc = document.collectionValue("Receipts");
                    for (int i = 0; i < cc.size(); i++) {
                        try {
                            DocumentLink dl = cc.get(i).documentLinkValue();
                            dl.setAccessControl(false);//Zugriff holen wir uns sonst nie
                            Document doc = app.getDocument(dl);
                            if (doc != null) {
                                doc.rightsChanged();
                            }
                        } catch (DatastoreException e) {
                            app.log(e);
                        } catch (AccessException e) {
                            //fehlender Zugriff wird ignoriert
                        }
                    }
                    // Same per-entry handling as for Foods.
                    cc = document.collectionValue("Drives");
                    for (int i = 0; i < cc.size(); i++) {
                        try {
                            DocumentLink dl = cc.get(i).documentLinkValue();
                            dl.setAccessControl(false);//Zugriff holen wir uns sonst nie
                            Document doc = app.getDocument(dl);
                            if (doc != null) {
                                doc.rightsChanged();
                            }
                        } catch (DatastoreException e) {
                            app.log(e);
                        } catch (AccessException e) {
                            //fehlender Zugriff wird ignoriert
                        }
                    }

                } catch (DatastoreException e) {
                    // By this point the workflow has already been started; only the status update
                    // and the rights refresh are reported as failed.
                    app.log(e);
                    view.showInfo(app.getCaption("Workflow", "Travel could not be updated"));
                } catch (ApplicationException e) {
                    app.log(e);
                    view.showInfo(app.getCaption("Workflow", "Travel could not be updated"));
                }


            }
        }
    }
}
