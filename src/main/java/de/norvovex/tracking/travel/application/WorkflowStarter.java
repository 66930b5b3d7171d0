/*
 * Starts the travel-application workflow for the travel document open in the current view.
 * perform() returns silently for any other document type, and shows an error dialog when the
 * document state is not 1. It reads the travel status from TravelChecked and shows an info message
 * instead of starting when that status is applied-for or cleared. Otherwise it looks up the
 * workflow starter and configuration components and hands them a link to the document.
 */
package de.norvovex.tracking.travel.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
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

    @Override
    public void perform() {
        Application application = view.getApplication();
        Document travelDoc = view.getDocument();
        // Raw map handed to the workflow as its arguments; its only entry is the document link
        // under "travel".
        Map args = new HashMap();

        // finish if this document is not a travel document
        if (!travelDoc.getType().equals("Travel")) {
            return;
        }

        // Show error dialog if the travel document in focus is not saved yet.
        if (travelDoc.getState() != 1) {
            view.showDialog(
                new ViewDialog(
                    (byte) 1,
                    application.getCaption(
                        "System",
                        "Please save the Document before performing Actions with it"),
                    null
                    )
                );
            return;
        }

        args.put("travel", travelDoc.createDocumentLink());

        // Stays NO_CLEARANCE when TravelChecked is null or when forName throws for an unknown
        // name, so both cases still start the workflow.
        TravelStatus travelStatus = TravelStatus.NO_CLEARANCE;
        if (!travelDoc.getValue("TravelChecked").isNull()) {
            try {
                travelStatus = TravelStatus.forName(travelDoc.stringValue("TravelChecked"));
            } catch (ClassNotFoundException ex) {
            }
        }

        if (travelStatus == TravelStatus.APPLIED_FOR_CLEARANCE) {
            view.showInfo(application.getCaption("Workflow", "Travel is in the process of being cleared"));
        } else if (travelStatus == TravelStatus.CLEARED) {
            view.showInfo(application.getCaption("Workflow", "Travel has already been cleared"));
        } else {
            // The configuration is looked up by the name of the TRAVEL_APPLICATION workflow; the
            // cast to ServletApplication throws if the application is of another kind.
            WorkflowStarting workflowStarting = (WorkflowStarting) application.getComponentOfType(WorkflowStarting.class);
            WorkflowConfigRealm workflowConfigRealm = (WorkflowConfigRealm) application.getComponentOfType(WorkflowConfigRealm.class);
            WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(WorkflowConfigRealmType.WORKFLOW_CONFIG, ProjectileWorkflow.TRAVEL_APPLICATION.getName());

            workflowStarting.startWorkflow(
                (ServletApplication) application,
                workflowConfig,
                args);
        }
    }
}
