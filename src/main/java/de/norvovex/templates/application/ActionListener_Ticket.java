/*
 * Responds to the lifecycle events the platform raises on a ticket document by branching on the
 * action command inside actionPerformed. On creation it fills in finder, reporter, their dates and
 * an initial status, and on insert and update it runs the product access check. Status commands
 * store the new status, record the current user as developer or tester, save the ticket and then
 * mail recipients chosen either by fixed rules or by the ProductManagement module's state lists.
 * valid runs the plausibility checks, while getInfo and getApprovers collect recipient lists that
 * sendMail turns into a single mail per call.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.productManagement.DocumentBasedProductManagementConfig;
import de.norvovex.modules.productManagement.ProductAccessManagement;
import de.norvovex.modules.productManagement.ProductManagementConstants;
import de.norvovex.modules.productManagement.ProductManagementModule;
import de.norvovex.modules.productManagement.ProductUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Ticket ActionListener.
 */
public class ActionListener_Ticket implements ExtendedActionListener, ProductManagementConstants {
	
	/**
	 * Set from the application at the start of every actionPerformed call and read by valid to
	 * decide whether the released-version check runs. It is null when the module is absent, and
	 * also when valid runs on an instance that has not yet handled an event.
	 */
	ProductManagementModule productManagementModule;
	
	/**
	 * Implements the actions:
	 * 
	 * <ul>
	 * <li> AfterCreate
	 *      <ul>
	 *      <li> Default-Werte setzen
	 *      </ul>
	 * </li>
	 * <li> BeforeInsert
	 *      <ul>
	 *      <li> Zugriffsrechte prüfen und ggfs. Änderungen verhindern
	 *      </ul>
	 * </li>
	 * <li> BeforeUpdate
	 *      <ul>
	 *      <li> Zugriffsrechte prüfen und ggfs. Änderungen verhindern
	 *      </ul>
	 * </li>
	 * <li> ValidityChecking
	 *      <ul>
	 *      <li> Plausibilitätsprüfungen durchführen
	 *      </ul>
	 * </li>
	 * <li> AcceptChange
	 *      <ul>
	 *      <li> Ggfs. Dokument ändern (z.B. abgeleitete Werte)
	 *      </ul>
	 * </li>
	 * <li> SetState_*
	 *      <ul>
	 *      <li> Status auf * setzen
	 *      </ul>
	 * </li>
	 * <li> AfterInsert
	 *      <ul>
	 *      <li> Interessierte Benutzer per E-Mail benachrichtigen
	 *      </ul>
	 * </li>
	 * </ul>
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		Document ticket = (Document) e.getSource();
		Application application = ticket.getApplication();
		// The Projectile component supplies the current user, who becomes finder and reporter on
		// creation and developer or tester on some status changes.
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);


		// Module configuration lesen
		productManagementModule = (ProductManagementModule) application.getModule("ProductManagement");
		
		// Each branch handles exactly one command, and a command that matches no branch is ignored
		// without error.
		if (e.getActionCommand().equals("AfterCreate")) {
			// Default-Werte setzen

			// FoundBy ist der aktuelle Benutzer
			ticket.setValue("FoundBy", new DocumentLink(projectile.getUser()));
			
			// FoundDate ist heute
			ticket.setValue("FoundDate", Server.getServer().now());

			// ReportedBy ist der aktuelle Benutzer
			ticket.setValue("ReportedBy", new DocumentLink(projectile.getUser()));

			// ReportedDate ist heute
			ticket.setValue("ReportedDate", Server.getServer().now());
			
			// Status (neu) = 00
			ticket.setValue("Status", "00");
			// The fixed "00" is only a fallback; when the ProductManagement module is present, its
			// configured preset overwrites it.
			if (application.getModule("ProductManagement") != null){
				ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
				ticket.setValue("Status", module.getStatePreset());
			}
		} else if (e.getActionCommand().equals("OnChange_ModuleHead")) {
			if (ticket.getState() == 0) { // only while creating
				// On a ticket in any state other than 0, changing the module head does not call
				// initializeTicket.
				ProductUtils.initializeTicket(ticket);
			}
		} else if (e.getActionCommand().equals("BeforeInsert")) {
			ProductAccessManagement productAccessManagement = (ProductAccessManagement) application.getComponentOfType(ProductAccessManagement.class);
			// An exception thrown by checkAccess here leaves actionPerformed before the insert
			// continues.
			productAccessManagement.checkAccess(ticket, false);
			if (application.getModule("ProductManagement") != null) {
				ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
				if (module.getInitAsTracked()) {
					// With InitAsTracked, the ticket is moved to status 01 before insertion by
					// requesting the SetState_01 document action. When that action reaches this
					// listener, the SetState_ branch sets the status, saves the ticket and may
					// send mail.
					application.performDocumentAction(ticket, "actionEvent:SetState_01");
				}
			}
		} else if (e.getActionCommand().equals("BeforeUpdate")) {
			// Customer aus erstem Projekt setzen, wenn Customer fehlt, nicht gesetzt ist,
			// und Projects vorhanden ist
			if (
					ticket.hasValue("Customer") && 
					ticket.hasValue("Contact") &&
					ticket.getValue("Customer").isNull() && 
					ticket.collectionValue("Projects").size() > 0) {
				
				// Only the first linked project is consulted, and its access control is switched
				// off so the project can be read even when the current user has no rights to it.
				ValueList projects = ticket.collectionValue("Projects");
				DocumentLink projectLink = projects.get(0).documentLinkValue();
				projectLink.setAccessControl(false);
				Document project = null;
					
				// On an access or datastore failure the exception goes to handleException and
				// project stays null, so Customer stays empty and the update carries on.
				try {
					project = application.getDocument(projectLink);
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				}
					
				// A project with no customer leaves the ticket's Customer null.
				if (project != null && !project.getValue("Customer").isNull()) {
					ticket.setValue("Customer", project.getValue("Customer"));
				}
			}

			// The access check runs after the customer has been derived, so it sees the copied
			// Customer value.
			ProductAccessManagement productAccessManagement = (ProductAccessManagement) application.getComponentOfType(ProductAccessManagement.class);
			productAccessManagement.checkAccess(ticket, false);
		} else if (e.getActionCommand().equals("ValidityChecking")) {
			valid(ticket);
		} else if (e.getActionCommand().equals("AcceptChange")) {
			acceptChange(ticket);
		} else if (e.getActionCommand().startsWith("SetState_")) {
			// The status code is whatever follows the prefix, e.g. "SetState_03" gives "03", and
			// it is stored as given.
			String newState = e.getActionCommand().substring("SetState_".length());

			ticket.setValue("Status", newState);

			// Benutzer automatisch verlinken
			boolean sendMailOnStatusChange = true;
			// Without the module these defaults apply: mail goes out on every status change under
			// the fixed rules, and the module's state lists are never used.
			boolean useModuleMailConfig = false;
			ProductManagementModule module = null;
			if (application.getModule("ProductManagement") != null) {
				module = (ProductManagementModule) application.getModule("ProductManagement");
				sendMailOnStatusChange = module.sendMailOnStatusChange();
				useModuleMailConfig = module.useMailConfig();
			}

			// States 02 and 03 record the current user as Developer, and 04 and 05 record them as
			// Tester; other states leave both fields unchanged.
			if (newState.equals("02") || newState.equals("03")) {
				ticket.setValue("Developer", new DocumentLink(projectile.getUser()));
			} else if (newState.equals("04") || newState.equals("05")) {
				ticket.setValue("Tester", new DocumentLink(projectile.getUser()));
			}

			// The ticket is saved before any mail is sent, so the mails and the new-version action
			// follow the stored status.
			ticket.save(true);
			
			// Benutzer darüber informieren, dass das Ticket jetzt zu bearbeiten ist
			if (sendMailOnStatusChange && !useModuleMailConfig) {
				// Under the fixed rules, 01 notifies the Developers and 03 the Testers, and every
				// change also goes to the getInfo list. Moving to 03 therefore sends two mails.
				if (newState.equals("01")) {
					sendMail(
						ticket,
						ticket.collectionValue("Developers"),
						new LocalizedString(
							"BugBook",
							"Sie wurden zur Bearbeitung eines Änderungsantrag zugeteilt: $0", 
							ticket.stringValue("NameLong")));
				} else if (newState.equals("03")) {
					sendMail(
						ticket,
						ticket.collectionValue("Testers"),
						new LocalizedString(
							"BugBook",
							"Ein Änderungsantrag ist zum Testen bereit: $0", 
							ticket.stringValue("NameLong")));
				}

				sendMail(
					ticket,
					getInfo(ticket),
					new LocalizedString(
						"BugBook",
						"Ein Änderungsantrag hat den Status geändert zu \"$1\": $0", 
						ticket.stringValue("NameLong"),
						application.getCaption("Value.Status", newState)));
			}

			// Module mode checks each of the four configured state lists separately, so one status
			// can trigger several mails, and a person on several lists receives several.
			if (useModuleMailConfig && module != null) {
				ValueList mailToTestersStates = module.getMailToTestersStates();
				ValueList mailToDevelopersStates = module.getMailToDevelopersStates();
				ValueList mailToInformedStates = module.getMailToInformedsStates();
				ValueList mailToApproversStates = module.getMailToApproversStates();

				if (mailToTestersStates.contains(new Value(newState))) {
					sendMail(
						ticket,
						ticket.collectionValue("Testers"),
						new LocalizedString(
							"BugBook",
							"A ticket has been created for you to test: $0", 
							ticket.stringValue("NameLong")));
				}

				if (mailToDevelopersStates.contains(new Value(newState))) {
					sendMail(
						ticket,
						ticket.collectionValue("Developers"),
						new LocalizedString(
							"BugBook",
							"A ticket has been created for you to perform: $0", 
							ticket.stringValue("NameLong")));
				}

				if (mailToInformedStates.contains(new Value(newState))) {
					sendMail(
						ticket,
						getInfo(ticket),
						new LocalizedString(
							"BugBook",
							"The state of a ticket has been altered: $1: $0", 
							ticket.stringValue("NameLong"),
							application.getCaption("Value.Status", newState)));
				}

				// Approvers come only from the module head, so for a ticket without ModuleHead the
				// list is empty and sendMail sends nothing.
				if (mailToApproversStates.contains(new Value(newState))) {
					sendMail(
						ticket,
						getApprovers(ticket),
						new LocalizedString(
							"BugBook",
							"The state of a ticket has been altered: $1: $0", 
							ticket.stringValue("NameLong"),
							application.getCaption("Value.Status", newState)));
				}
			}

			// automatic versioning on ticket approval
			if (newState.equals("06") && application.getModule("ProductManagement") != null) {
				// The NewVersion action is sent to the view currently showing this ticket; when no
				// view is open for it, no version is created.
				if (((ProductManagementModule) application.getModule("ProductManagement")).newVersionOnTicketApproval()) {
					View view = application.getViewManager().getViewForDocument(new DocumentLink(ticket));
					if (view != null) {
						application.performViewAction(view, "actionEvent:NewVersion");
					}
				}
			}
		} else if (e.getActionCommand().equals("AfterInsert")) {
			// Eingetragene Benutzer per Mail informieren
			ValueList notifyEmployees = getInfo(ticket);
			if (notifyEmployees != null) {
				// sendMail sends nothing for an empty list, so a ticket with nobody informed
				// produces no mail.
				sendMail(
					ticket,
					notifyEmployees,
					new LocalizedString(
						"BugBook",
						"Ein Änderungsantrag wurde angelegt: $0", 
						ticket.stringValue("NameLong")));
			}
		} else if (e.getActionCommand().equals("BeforeDelete")) {
			ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
			// config is null when the module is missing, and that switches the deletion guard off.
			Document config = module == null ? null : ((DocumentBasedProductManagementConfig) module.getConfig()).getDocument();

			// Löschschutz für alle Status außer 01
			if (config != null && config.hasValue("Successors01")) {
				// The guard applies only when the module configuration document has a Successors01
				// field. For example, a ticket in status 03 then raises an ApplicationException
				// naming the caption of 03, and the exception leaves actionPerformed.
				String status = ticket.stringValue("Status");
				if (!status.equals("01")) {
					String statusCaption = application.getCaption("Value.Status", status);
					throw new ApplicationException(
						new LocalizedString(
							"Error",
							"Tickets of status $0 may not be deleted", statusCaption));
				}
			}
		}
	}
	
	
	/**
	 * Validates the Ticket Document.
	 * @param document The Ticket Document to validate.
	 * @return true if the Document is valid, false otherwise.
	 */
	protected boolean valid(Document document) {
		Application application = document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		// The generic field validation comes first, and a null result is treated as no field
		// having failed.
		DocumentValidity validity = validator.validate(document);
		
		// acceptChange may store its own validity on the document; the document's current validity
		// is then merged in, so the result combines both sources.
		acceptChange(document);
		
		if (validity == null)
			validity = document.getValidity();
		else
			validity.add(document.getValidity());
		
		// Both roles are required unless the ProductManagement module says otherwise.
		boolean testerRequired = true;
		boolean developerRequired = true;
		
		if (application.getModule("ProductManagement") != null) {
			ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
			
			developerRequired = module.isDeveloperRequired();
			testerRequired = module.isTesterRequired();
		}
		
		// Each check creates the validity lazily at level 0 the first time it is needed and adds
		// its field error at level 2. All checks run, so several fields can be flagged at once.
		if (developerRequired && document.collectionValue("Developers").size() == 0) {
			if (validity == null) {
				validity = new DocumentValidity(document, (byte) 0, null);
			}
			
			validity.invalidateField("Developers", (byte) 2, "At least one developer required");
		}
		
		if (testerRequired && document.collectionValue("Testers").size() == 0) {
			if (validity == null) {
				validity = new DocumentValidity(document, (byte) 0, null);
			}
			
			validity.invalidateField("Testers", (byte) 2, "At least one tester required");
		}
		
		
		
		// The standard-feature rule applies only when the field exists and is visible; in that
		// case a ticket not marked as standard must name a customer.
		boolean isStandardFeatureVisible = 
			document.hasValue("IsStandardFeature") && 
			document.isVisible(document.getIndex("IsStandardFeature"));
			
		if (isStandardFeatureVisible && !document.booleanValue("IsStandardFeature")) {
			if (document.getValue("Customer").isNull()) {
				if (validity == null) {
					validity = new DocumentValidity(document, (byte) 0, null);
				}
				validity.invalidateField(
					"IsStandardFeature", 
					(byte) 2,
					"You must either set as default version or select a customer or both");
			}
		}
		
		
		
		
		// The release check runs whenever a fixed version is set, unless the module disables
		// module version control; when the field holds no module, it always runs.
		if (!document.getValue("FixedVersion").isNull() && (productManagementModule == null || !productManagementModule.getDisableModuleVersionControl())) {
			try {
				DocumentLink link = document.documentLinkValue("FixedVersion");
				// The version document is loaded with access control off. A version that is
				// missing or inaccessible is skipped by the empty catch blocks, and the ticket
				// passes this check.
				link.setAccessControl(false);
				Document targetVersion = application.getDocument(link);
				
				if (targetVersion != null) {
					if (targetVersion.hasValue("ReleaseDate") && !targetVersion.getValue("ReleaseDate").isNull()) {
						
						// compare returning -1 means the release date lies before now, so a
						// version released yesterday flags FixedVersion at level 1 with a
						// localized caption, while a future release passes.
						if (targetVersion.dateTimeValue("ReleaseDate").compare(new DateTime()) == -1) {
							if (validity == null) {
								validity = new DocumentValidity(document, (byte) 0, null);
							}
							validity.invalidateField(
								"FixedVersion", 
								(byte) 1,
								application.getCaption("Validity", "You are about to change a ticket which belongs to a Version already released"));
						}						
					}
				}
			} catch (DataNotFoundException e) {
				
			} catch (AccessException e) {
				
			}
		}		

		
		
		
		
		
		
		
		// Any recorded problem is stored on the document; actionPerformed ignores the boolean, so
		// the stored validity is what reports the result.
		if (validity != null) {
			document.setValidity(validity);
			
			// Ungültig
			return false;
		} else {
			// Gültig
			return true;
		}
	}

	
	
	/**
	 * Checks the document before saving; currently every change is accepted.
	 * @param document The document to check.
	 * @return true if the change is accepted, false otherwise.
	 */
	protected boolean acceptChange(Document document) {
		DocumentValidity validity = null;
		
		if (validity != null) {
			document.setValidity(validity);
			
			// Ungültig
			return false;
		} else {
			// Gültig
			return true;
		}
	}
	
	
	
	/**
	 * Liefert die Liste der Benutzer, die über den Antrag wissen wollen
	 * @param document Das Dokument, für das die Informed-Liste ermittelt werden soll.
	 * @return Die Liste der Informed-Benutzer.
	 */
	private ValueList getInfo(Document document) throws DatastoreException {
		Application application = document.getApplication();
		ValueList users = new ValueListImpl(application);
		
		// Informed(s) des Tickets eintragen
		
		if (document.hasValue("Informed")) {
			// The ticket's own Informed entries are added first, provided the field exists.
			users.add(document.collectionValue("Informed"), true, (byte) 1);
		}
		
		// Falls ein ModuleHead gesetzt ist, dessen Informed(s) eintragen,
		// sonst die Informed(s) der Modulkonfiguration verwenden
		
		if (!document.getValue("ModuleHead").isNull()) {
			try {
				DocumentLink moduleLink = document.documentLinkValue("ModuleHead");
				moduleLink.setAccessControl(false);
				// The module head is read with access control off. An AccessException returns an
				// empty list, which drops the ticket's entries as well, while a DatastoreException
				// propagates to the caller.
				Document module = application.getDocument(moduleLink);
				
				users.add(module.collectionValue("Informed"), true, (byte) 1);
			} catch (AccessException ex) {
				return new ValueListImpl(application);
			}
		} else {
			// Without a ModuleHead, the result is the configuration's Informed list, which
			// replaces the ticket's entries collected above (an empty list without that module).
			ProductManagementModule pm = (ProductManagementModule) application.getModule("ProductManagement");
			if (pm == null) return new ValueListImpl(application);
			Document config = ((DocumentBasedProductManagementConfig) pm.getConfig()).getDocument();
			
			users = config.getValue("Informed").collectionValue();
		}

		return users;
	}
	
	/**
	 * Liefert die Liste der Approver des ModuleHead des Antrags
	 * @param document Das Dokument, für das die Approver-Liste ermittelt werden soll.
	 * @return Die Liste der Approver.
	 */
	private ValueList getApprovers(Document document) throws DatastoreException {
		Application application = document.getApplication();
		ValueList users = new ValueListImpl(application);
		
		// Falls ein ModuleHead gesetzt ist, dessen Approver eintragen
		
		if (!document.getValue("ModuleHead").isNull()) {
			try {
				users = new ValueListImpl(application);
				DocumentLink moduleLink = document.documentLinkValue("ModuleHead");
				moduleLink.setAccessControl(false);
				Document module = application.getDocument(moduleLink);
				
				// Only the module head's Approvers are returned. The list is empty without a
				// ModuleHead and after an access failure.
				users.add(module.collectionValue("Approvers"), true, (byte) 1);
			} catch (AccessException ex) {
				return new ValueListImpl(application);
			}
		}

		return users;
	}
	
	
	
	/**
	 * Sendet eine Nachricht an eine Benutzerliste.
	 */
	private void sendMail(
		Document document, 
		ValueList users,
		LocalizedString message) {
		
		Application application = document.getApplication();
		// Nothing happens when there is no Mailer module or when the recipient list is empty.
		Mailer mailer = (Mailer) Server.getServer().getModule("Mailer");
		DirectoryService directoryService = (DirectoryService) application.getComponentOfType(DirectoryService.class);
		
		if (mailer != null) {
			// One mail gathers all recipients, so each call sends at most one message.
			PersistentMail mail = PersistentMail.createNew(application, (byte) 1, "DRAFTS", mailer.getAttachmentManager());
			
			if (users.size() > 0) {
				ProductManagementModule module = (ProductManagementModule) application.getModule("ProductManagement");
				// url stays empty unless at least one external recipient is added, and it is
				// appended to the text once.
				String url = "";
				for (int i = 0; i < users.size(); i++) {
					// External addresses are considered only when the module exists and
					// SendExternalMails is on; otherwise every user becomes an internal recipient.
					if (module != null && module.getSendExternalMails()) {
						Document employeeDoc = null;
						DocumentLink employeeLink = users.get(i).documentLinkValue();
						employeeLink.setAccessControl(false);
						
						try {
							// An access failure is ignored and a datastore failure is logged;
							// either way employeeDoc stays null, which falls back to an internal
							// recipient.
							employeeDoc = application.getDocument(employeeLink);
						} catch (AccessException ex) {
							
						} catch (DatastoreException ex) {					
							application.log(ex);
						}
						
						if (employeeDoc != null) {
							// Employees whose Status is "Fixed", or who have no Email, stay
							// internal; only the others become external recipients and add the
							// document link.
							if (employeeDoc.stringValue("Status").equals("Fixed")) {
								mail.addRecipient(
									new EntityBasedInternalRecipient(
										application.getClientId(),
										directoryService,
										application.getAccessManager(),
										users.get(i).documentLinkValue()));
							} else if (employeeDoc.getValue("Email").isNull()) {
								mail.addRecipient(
									new EntityBasedInternalRecipient(
										application.getClientId(),
										directoryService,
										application.getAccessManager(),
										users.get(i).documentLinkValue()));
							} else {
								mail.addRecipient(
									new EntityBasedExternalRecipient(
										directoryService,
										application.getClientId(), 
										users.get(i).documentLinkValue()));
								String documentUrl = Server.getServer().createExternalDocumentURL(
										document.getClientId(),
										document.createDocumentLink());
								// Every external recipient rebuilds the same link to this ticket:
								// a line break, the plain URL and then an anchor labelled with the
								// localized Link caption.
								url = "<br>" + documentUrl + "<a href=\"" + documentUrl + "\">" + application.getCaption("System", "Link") + "</a>";
							}
						} else {
							mail.addRecipient(
								new EntityBasedInternalRecipient(
									application.getClientId(),
									directoryService,
									application.getAccessManager(),
									users.get(i).documentLinkValue()));
						}
					} else {
						mail.addRecipient(
							new EntityBasedInternalRecipient(
								application.getClientId(),
								directoryService,
								application.getAccessManager(),
								users.get(i).documentLinkValue()));
					}
				}
				
				mail.addReference(new DocumentLink(document));
				mail.setSubject(document.getDisplayName());
				mail.setText(message.toString(application) + url);
				
				// Send now...
				
				SimpleMemoryLog log = new SimpleMemoryLog(application);
				mailer.send(
					mail,
					log);
				
				// Send errors are only logged, never thrown, so a failed mail does not abort the
				// status change or the insert.
				if (log.hasErrors()) {
					application.log(log.toString(application));
				}
			}
		}
	}
	
}
