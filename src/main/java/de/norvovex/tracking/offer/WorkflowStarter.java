/*
 * View action run on an offer document that, depending on the offer's status, approves it
 * directly, starts the offer confirmation workflow, moves an approved offer to included, or only
 * reports the state. It acts only on saved OfferHeader documents whose responsible employees,
 * where both fields exist, are both set. Approval and inclusion share one sequence: set the
 * status, save, refresh the rights of the offer and each offer line, and reopen any open view of
 * the offer. Inclusion may also set the linked project's Active value to OPEN and report the
 * change against a freshly reloaded copy of the stored project.
 */
package de.norvovex.tracking.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewAction;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.workflows.OfferConfirmation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WorkflowStarter extends ViewAction {

    public WorkflowStarter() {
    }


    /**
     * Performs the action: clears the offer or starts the confirmation workflow.
     */
    public void perform() {

        // view comes from ViewAction and is the view the action was triggered from.
        Application application = view.getApplication();
        Document offerDoc = view.getDocument();
        // Filled only with the offer link and used only when the confirmation workflow is started.
        Map args = new HashMap();

        // Documents of any other type are ignored without a message.
        if ( offerDoc.getType().equals( "OfferHeader" ) ) {

            // Any state other than 1 gets the save prompt, so the action needs a saved document.
            if ( offerDoc.getState() != 1 ) {

                view.showDialog( new ViewDialog( (byte)1,
                    application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                    null ) );
                return;

            }

            // The check runs only when both fields exist on the document; if either field is
            // absent the offer passes unchecked.
            if ( offerDoc.hasValue( "ResponsibleEmployee1" ) &&
                 offerDoc.hasValue( "ResponsibleEmployee2" ) &&
                 ( offerDoc.getValue( "ResponsibleEmployee1" ).isNull() ||
                  offerDoc.getValue( "ResponsibleEmployee2" ).isNull() ) ) {
                      
                view.showDialog(
                    new ViewDialog( (byte)1,
                        application.getCaption( "System",
                        "Both responsible employees have to be set" ), 
                        null ) );
                        
                return;
                      
            }

            // Prepare arguments and copy to workflow values
            args.put( "offer", offerDoc.createDocumentLink() );

            // NO_OFFER is kept when the status is empty or forName throws, so an unknown status
            // name falls into the approve-or-start-workflow branch.
            OfferStatus offerStatus = OfferStatus.NO_OFFER;

            if ( !offerDoc.getValue( "OfferStatus" ).isNull() ) {
                try {
                    offerStatus = OfferStatus.forName( offerDoc.stringValue( "OfferStatus" ) );
                } catch ( ClassNotFoundException ex ) {
                }
            }

            // Start confirmation workflow
            if ( offerStatus == OfferStatus.APPLIED_FOR ) {

                // APPLIED_FOR means a clearance is already under way, so only an info message is
                // shown.
                view.showInfo( application.getCaption( "Workflow", "Offer is in the process of being cleared" ) );

            } else if ( offerStatus != OfferStatus.APPROVED && offerStatus != OfferStatus.INCLUDED ) {

                // Every status other than APPLIED_FOR, APPROVED and INCLUDED, including NO_OFFER,
                // reaches here; uncritical offers skip the workflow and are approved at once.
                if ( OfferConfirmation.offerUncritical( offerDoc ) ) {

                    // Offer uncritical
                    offerDoc.setValue( "OfferStatus", OfferStatus.APPROVED.getName() );
                    
                    // informBDM sits inside the try, so it runs only if saving and the rights
                    // refresh succeeded.
                    try {

                        // Save offer - forcing rights update
                        offerDoc.save( true );
                        offerDoc.rightsChanged();
                        
                        // Update Rights of offer lines
                        ValueList offerLines = offerDoc.collectionValue( "OfferLines" );

                        // Offer lines that cannot be loaded (null) are skipped; the others get
                        // their rights refreshed after access control is turned off on the link.
                        for ( int d = 0; d < offerLines.size(); d++ ) {

                            DocumentLink linkLine = offerLines.get( d ).documentLinkValue();
                            // We must set access to false because we have to call rightsChanged()
                            linkLine.setAccessControl( false );
                            Document lineDoc = application.getDocument( linkLine );

                            if ( lineDoc != null ) {
                                lineDoc.rightsChanged();
                            }
                            
                        }

                        // Close old registered view settings
                        
                        View offerView = application.getViewManager().getViewForDocument(
                            new DocumentLink( offerDoc ) );
    
                        // Only an already open view is closed and reopened so it picks up the new
                        // status and rights; if none is open, nothing is shown.
                        if ( offerView != null ) {
                            application.close( offerView );
                            application.show( offerDoc );
                        }

                        
                        // Inform BDM
                        OfferConfirmation.informBDM( offerDoc, true );

                    } catch ( DatastoreException ex ) {
                        // Save and rights failures are only logged, so the user gets no message
                        // even though the status was already set on the in-memory document.
                        application.log( ex );
                    } catch ( ApplicationException ex ) {
                        application.log( ex );
                    } catch ( AccessException ex ) {
                        // Makes no trouble in this case
                    }

                } else {

                    // The workflow configuration is looked up by the OFFER_CONFIRMATION name and
                    // started with args, whose "offer" entry links to this offer.
                    WorkflowStarting workflowStarting = (WorkflowStarting)application.getComponentOfType( WorkflowStarting.class );
                    WorkflowConfigRealm workflowConfigRealm = (WorkflowConfigRealm)application.getComponentOfType( WorkflowConfigRealm.class );
                    WorkflowConfig workflowConfig = (WorkflowConfig)workflowConfigRealm.find( WorkflowConfigRealmType.WORKFLOW_CONFIG,
                        ProjectileWorkflow.OFFER_CONFIRMATION.getName() );
                    workflowStarting.startWorkflow( (ServletApplication)application, workflowConfig, args );
                }

            } else if ( offerStatus == OfferStatus.APPROVED ) {

                // Offer has already been approved and not included
                offerDoc.setValue( "OfferStatus", OfferStatus.INCLUDED.getName() );
                
                // Same save, rights and view sequence as the approval branch above, but without
                // informing the BDM.
                try {

                    // Save offer - forcing rights update
                    offerDoc.save( true );
                    offerDoc.rightsChanged();
                    
                    // Update Rights of offer lines
                    ValueList offerLines = offerDoc.collectionValue( "OfferLines" );

                    for ( int d = 0; d < offerLines.size(); d++ ) {

                        DocumentLink linkLine = offerLines.get( d ).documentLinkValue() ;
                        // We must set access to false because we have to call rightsChanged()
                        linkLine.setAccessControl( false );
                        Document lineDoc = application.getDocument( linkLine );

                        if ( lineDoc != null ) {
                            lineDoc.rightsChanged();
                        }
                        
                    }
                    
                    // Close old registered view settings
                    
                    View offerView = application.getViewManager().getViewForDocument(
                        new DocumentLink( offerDoc ) );

                    if ( offerView != null ) {
                        application.close( offerView );
                        application.show( offerDoc );
                    }

                } catch ( DatastoreException ex ) {
                    application.log( ex );
                } catch ( ApplicationException ex ) {
                    application.log( ex );
                } catch ( AccessException ex ) {
                    // Makes no trouble in this case
                }

                // The project step runs even when the save block above failed, since those
                // exceptions are caught and only logged.
                Document project = null;
                
                try {

	                if ( ! offerDoc.get( "Project" ).isNull() ) {
	                
                        DocumentLink link = offerDoc.documentLinkValue( "Project" );
                        // Access control is turned off on the link before loading the project.
                        link.setAccessControl( false );
                        project = application.getDocument( link, true );
                        
	                }
	                
	            } catch ( AccessException ex ) {
	                // Access and not-found errors go to the application's handler; project then
	                // stays null and the project step is skipped.
	                application.handleException( ex );
	            } catch ( DataNotFoundException ex ) {
	                application.handleException( ex );
	            }
	            
                 if ( project != null ) {
                     
                     ProjectWorkflowConfig projectWorkflowConfig = 
                         (ProjectWorkflowConfig)application.getComponentOfType( ProjectWorkflowConfig.class );
                     
                     // Despite the variable name, these are the passive states; the project is set
                     // to OPEN only when its current Active value is not among them.
                     Collection activeStates = projectWorkflowConfig.getPassiveStates();
                     Value active = project.getValue( "Active" );

                     if ( ! activeStates.contains( active ) ) {
                     
                        project.setValue( "Active", 
                                ProjectActivity.OPEN.toString() );
                        
                        // A copy reloaded from the datastore, with notification off, serves as the
                        // old state for stateChange while project holds the new Active value; if
                        // the reload fails, the error is logged and stateChange is skipped.
                        Document oldProject = new DocumentImpl( project, true, false );
                        oldProject.setNotifyOn( false );
                        try {
                            oldProject.reload();
                        } catch ( DatastoreException ex ) {
                            application.log( ex );
                            return;
                        }
                        
                        ProjectUtils.stateChange( oldProject, project, view );
                    
                     }
                     
                 }

            } else {
            
	            // Reached for INCLUDED, the only status not handled by an earlier branch.
	            view.showInfo( application.getCaption( "Workflow", "Offer has already been cleared" ) );
                        
            }

        }

    }


}
