/*
 * Runs an approval workflow for an offer. The constructor registers the "offer data" ballot action
 * and a disabled offer-link field that appears in the ballot view and in both messages, and it
 * builds the message pattern. At step 1, initActions persists the offer link and sets the offer to
 * APPLIED_FOR. Approval and rejection later reload that persisted link, set APPROVED or REJECTED,
 * save, and mail the project's business development manager through informBDM. hasStarted tells
 * whether an offer already stands at APPLIED_FOR, and offerUncritical is a separate static test on
 * amount, profitability and risk.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.InternalMailServer;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

/**
 * Offer confirmation workflow.
 */
public class OfferConfirmation
	extends AbstractWorkflowClass
	implements ProjectileWorkflowStandards {

	/**
	 * Action name that is used both to build the extra action and to recognise it in
	 * performExtraAction, so the two uses must stay identical.
	 */
	private static final String OFFER_DATA = "offer data";

	public OfferConfirmation( Application application ) {
		super((Voters)application.getComponentOfType(Voters.class));
		// Registers the offer-data action in the inherited extraActions list, which getActions
		// returns.
		Action action1 = new Action(OFFER_DATA ,
				new LocalizedString("Workflow",
						"Offer data"),
						null,true,true,null,null,null,null,null,null,(byte) 5);
		extraActions.add(action1);
		// Copies the "Offer" field of the InvoiceHeader template and sets its Enabled property to
		// false, then shows it under OFFER_LINK_VAR in the ballot view and in both messages.
		SimpleDocumentField field = new SimpleDocumentField(application.getTemplate("Default","InvoiceHeader").getField("Offer"));
		field.getPropertiesMap().put("Enabled", new Value(false));
		SimpleWorkflowField offerField = new SimpleWorkflowField(OFFER_LINK_VAR, field);
		offerField.setShowInBallotView(true);
		offerField.setShowInShortMessage(true);
		offerField.setShowInLongMessage(true);
		workflowProperties.addField( offerField );
		// Builds the pattern from the localized "For" caption followed by "$offer", the
		// dollar-prefixed name of the offer variable.
		this.setMessagePattern(application.getCaption("Application","For") + " $" + OFFER_LINK_VAR);
	}

	public List getActions() {
		return extraActions;
	}

	/**
	 * Handles only the OFFER_DATA action and ignores any other name. It reads the offer link that
	 * initActions persisted, loads the offer and its project, and shows the number, description,
	 * commission type, amount, profitability and risk sum. Any Exception is logged and swallowed,
	 * so this method does not throw.
	 */
	public void performExtraAction(Action action, Ballot ballot,
			ContextData contextData) {
		Application application = contextData.getApplication();
		if(action.getName().equals(OFFER_DATA)){
			try{
				Value offerLinkValue = contextData.unpersist(OFFER_LINK_VAR);
				if (offerLinkValue != null && offerLinkValue.documentLinkValue() != null) {
					DocumentLink offerLink = offerLinkValue.documentLinkValue();
					// Turns off access control on the link before loading the offer, as every
					// loader in this file does.
					offerLink.setAccessControl(false);
					Document offerDocument = application.getDocument(offerLink);
					double offerAmount = offerDocument.doubleValue("Amount");
					// These zero defaults remain when the project link is empty, when the project
					// lacks the value, or when loading fails.
					double riskSum = 0.0;
					double profitability = 0.0;
					Document projectDocument = null;
					try {
						projectDocument = offerDocument.followLink("Project", false);
						if(projectDocument != null){
							if(projectDocument.hasValue("Profitability")){
								profitability = projectDocument.doubleValue("Profitability"); 
							}
							if(projectDocument.hasValue("RiskTotalSum")){
								riskSum = projectDocument.doubleValue("RiskTotalSum");
							}
						}
					} catch (DatastoreException e) {
						// Datastore errors are logged and access errors are dropped. In both cases
						// projectDocument stays null and no message is shown.
						application.log(e);
					} catch (AccessException e) {
						// access error, ignore
					}
					// Without a project document the whole message is skipped, even though the
					// offer amount is already known.
					if(projectDocument != null){
						String message = "";
						message += application.getCaption("Application","ProjectNumber") + ": "+ projectDocument.stringValue("Number") + "\n\n";
						message += application.getCaption("Document","Description")+ ": "+ projectDocument.stringValue("Description") + "\n\n";
						// The raw TypeCommision value is looked up as a caption key in the
						// Value.TypeCommision category, so the displayed text is localized.
						message += application.getCaption("Document","TypeCommision")+ ": "+ application.getCaption("Value.TypeCommision",projectDocument.stringValue("TypeCommision")) + "\n\n";
						// Amount is printed with precision 2 and a fixed EUR suffix, profitability
						// with precision 2 and a percent sign, and the risk sum with precision 0.
						message += application.getCaption("Workflow","Offer amount")+ ": "+ StringUtils.printPrecision(offerAmount,2) + " "+"EUR" +"\n\n";
						message += application.getCaption("Document","Profitability")+ ": "+ StringUtils.printPrecision(profitability,2) + " "+"%" +"\n\n";
						message += application.getCaption("Document","RiskTotalSum")+ ": "+ StringUtils.printPrecision(riskSum,0) + " "+"\n\n";
						application.showMessage(message);
					}
				}
			} catch (Exception e) {
				BsmLogger.logger.error("Error while calculating remaining holiday",e );
	
			} 
		}
	}

	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}

	/**
	 * Acts only at step 1 and does nothing at any other step. It persists the offer link so that
	 * later steps can unpersist it, marks the offer APPLIED_FOR, and refreshes rights on the offer
	 * and its lines. DataNotFoundException, DatastoreException and ApplicationException become
	 * WorkflowExceptions. An AccessException is ignored, which leaves the rest of the step undone.
	 */
	public void initActions(ContextData contextData, int step)
		throws WorkflowException {
		if(step == 1){	
			contextData.persistVar(OFFER_LINK_VAR);
			// Initialise Offer with APPLIED FOR status
			DocumentLink offerLink = (DocumentLink) contextData.getTransientVars().get(OFFER_LINK_VAR);
			try{
					offerLink.setAccessControl(false);
					Document offerDocument = contextData.getApplication().getDocument(offerLink);
					offerDocument.setValue("OfferStatus",OfferStatus.APPLIED_FOR.getName());
					// The status is saved before rightsChanged is called on the offer and then on
					// each line.
					offerDocument.save(true);
					offerDocument.rightsChanged();
					Application application = offerDocument.getApplication();
					ValueList vl = offerDocument.collectionValue("OfferLines");
					// Each line has its own try block, so a line that cannot be loaded is logged
					// or skipped and the remaining lines are still processed.
					for (int i = 0; i < vl.size(); i++) {
						try{
							DocumentLink offerLine = vl.get(i).documentLinkValue();
							offerLine.setAccessControl(false);
							Document offerLineDoc = application.getDocument(offerLine);
							if(offerLineDoc!=null){
								offerLineDoc.rightsChanged();
							}
						}catch (DatastoreException e) {
							application.log(e);
						} catch (AccessException e) {
							// no access, ignore
						}
					}

					// Closes any open view of the offer and shows it again, so the user sees the
					// saved APPLIED_FOR state.
					View currentView = application.getViewManager().getViewForDocument(new DocumentLink(offerDocument));
					application.close(currentView);
					application.show(offerDocument);
			} catch (DataNotFoundException e) {
				throw new WorkflowException("Cannot load offer '"+offerLink + "'",e);
			} catch (AccessException e) {
				//ignore
			} catch (DatastoreException e) {
				throw new WorkflowException("Error setting offer state to APPLIED FOR '"+offerLink + "'",e);
			} catch (ApplicationException e) {
				throw new WorkflowException("Error setting offer state to APPLIED FOR '"+offerLink + "'",e);
			}
		}			
	}

	/**
	 * Does nothing when no offer link was persisted. Otherwise it sets APPROVED, saves, and mails
	 * the manager. Any exception, including one from informBDM after the save, becomes a
	 * WorkflowException with the localized "Cannot approve" caption.
	 */
	public void approvalActions(ContextData contextData)
		throws WorkflowException {
		Application application = contextData.getApplication();
		String errorMessage = application.getCaption("Workflow","Cannot approve offer document");
		try{
			Value offerValue = contextData.unpersist(OFFER_LINK_VAR);
			if (offerValue != null && offerValue.documentLinkValue() != null) {
				DocumentLink offerLink = offerValue.documentLinkValue();
				offerLink.setAccessControl(false);
				Document offerDocument = application.getDocument(offerLink);
				offerDocument.setValue("OfferStatus",OfferStatus.APPROVED.getName());
				offerDocument.save(true);
				informBDM(offerDocument,true);
			}
		}
		catch(Exception e){
			throw new WorkflowException(errorMessage,e);
		}
	}

	/**
	 * Mirrors approvalActions with REJECTED and approved=false, so the manager mail says
	 * "Rejected".
	 */
	public void rejectionActions(ContextData contextData)
		throws WorkflowException {
		Application application = contextData.getApplication();
		String errorMessage = application.getCaption("Workflow","Cannot reject offer document");
		try{
			Value offerValue = contextData.unpersist(OFFER_LINK_VAR);
			if (offerValue != null && offerValue.documentLinkValue() != null) {
				DocumentLink offerLink = offerValue.documentLinkValue();
				offerLink.setAccessControl(false);
				Document offerDocument = application.getDocument(offerLink);
				offerDocument.setValue("OfferStatus",OfferStatus.REJECTED.getName());
				offerDocument.save(true);
				informBDM(offerDocument,false);
			}
		}
		catch(Exception e){
			throw new WorkflowException(errorMessage,e);
		}
	}

	/**
	 * Returns true only when the offer's status parses to APPLIED_FOR. A null status counts as
	 * NO_OFFER, which gives false. An unknown status name gives false, and any other exception,
	 * such as a missing link, is logged and also gives false.
	 */
	public boolean hasStarted(Application application, Map argsMap) {
		try{
			DocumentLink offerLink = (DocumentLink) argsMap.get(OFFER_LINK_VAR);
			offerLink.setAccessControl(false);
			Document offerDocument = application.getDocument(offerLink);
			try{
				OfferStatus status = OfferStatus.NO_OFFER;
				if (!offerDocument.getValue("OfferStatus").isNull()){
					status = OfferStatus.forName(offerDocument.stringValue("OfferStatus"));
				}
				return status == OfferStatus.APPLIED_FOR;
			} catch (ClassNotFoundException e) {
				return false;
			} 	
		} catch (Exception e) {
			application.log(e);
			return false;
		}
	}

	@Override
	protected String getRelatedDocumentFieldName() {
		return OFFER_LINK_VAR;
	}


	/**
	 * An APPROVED offer counts as uncritical at once. Otherwise all three limits must hold. For
	 * example, an amount of 20000, profitability of 50 and a risk sum of 10 give true, while an
	 * amount of 30000 gives false. When no project can be read, profitability stays 0, so an offer
	 * that is not approved is critical.
	 */
	public static boolean offerUncritical(Document offerDocument){
		OfferStatus status = OfferStatus.NO_OFFER;
		if (!offerDocument.getValue("OfferStatus").isNull()){
			try {
				status = OfferStatus.forName(offerDocument.stringValue("OfferStatus"));
			} catch (ClassNotFoundException e) {
				// unknown status name, treat as no offer
			}
		}
		if(status == OfferStatus.APPROVED){
			return true;
		}
		double offerAmount = offerDocument.doubleValue("Amount");
		double riskSum = 0.0;
		double profitability = 0.0;
		Application application = offerDocument.getApplication();
		try {
			Document projectDocument = offerDocument.followLink("Project", false);
			if(projectDocument != null){
				if(projectDocument.hasValue("Profitability")){
					profitability = projectDocument.doubleValue("Profitability"); 
				}
				if(projectDocument.hasValue("RiskTotalSum")){
					riskSum = projectDocument.doubleValue("RiskTotalSum");
				}
			}
		} catch (DatastoreException e) {
			application.log(e);
		} catch (AccessException e) {
			// access error, ignore
		}
		if(offerAmount < 25000.0 && profitability >= 45.0 && riskSum < 50.0){
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when the Mailer module is absent or the project cannot be loaded. Otherwise it
	 * sends an internal mail to the project's BusinessDevelopmentManager with a reference to the
	 * offer. Send errors collected in the memory log are written to the application log and are
	 * not thrown.
	 */
	public static void informBDM(Document offerDocument,boolean approved){
		Mailer mailer = (Mailer) Server.getServer().getModule("Mailer");
		if(mailer != null){
			Application application = offerDocument.getApplication();
			PersistentMail mail = PersistentMail.createNew(application,(byte) 1,"DRAFTS",mailer.getAttachmentManager());
			Document projectDocument = null;
			try {
				projectDocument = offerDocument.followLink("Project", false);
			} catch (DatastoreException e) {
				application.log(e);
			} catch (AccessException e) {
				// access error, ignore
			}
			if(projectDocument!=null){
				DirectoryService ds = (DirectoryService)application.getComponentOfType(DirectoryService.class);
				mail.addRecipient(new EntityBasedInternalRecipient(application.getClientId(),ds,application.getAccessManager(),projectDocument.documentLinkValue("BusinessDevelopmentManager")));
				mail.addReference(new DocumentLink(offerDocument));
				// Chooses the caption key "Approved" or "Rejected". The subject and the body below
				// are built from identical text.
				String verfahren = "Approved";
				if(!approved){
					verfahren = "Rejected";
				}
				String subject = application.getCaption("Workflow",verfahren)  + " " + application.getCaption("Event","Offer confirmation") + "\n " +
				application.getCaption("Application","For") +" " + offerDocument.getDisplayName();
				String body = application.getCaption("Workflow",verfahren)  + " " + application.getCaption("Event","Offer confirmation") + "\n " +
				application.getCaption("Application","For") +" " + offerDocument.getDisplayName();
				mail.setSubject(subject);
				mail.setText(body);
				SimpleMemoryLog log = new SimpleMemoryLog(application);
				InternalMailServer ims = (InternalMailServer)application.getComponentOfType(InternalMailServer.class);
				ims.send(mail, log);
				if(log.hasErrors()){
					application.log(log.toString(application));
				}
			}
		}
	}

}
