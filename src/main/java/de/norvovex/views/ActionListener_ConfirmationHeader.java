/*
 * Handles the action commands sent from a confirmation header view, choosing a branch by the
 * command string. The Include commands build a selection list of project jobs, budgets or all
 * items, store the view under CurrentConfirmation and pass the list to SelectAndIncludeUtil.
 * Include and cancel set ConfirmationStatus and save the header, then call updateBudget and
 * updateOrderData, and inclusion also mails the project's managers. Deletion shows a yes/no dialog
 * first, and the separate DeleteConfirmationYes branch removes the lines and the header.
 * NewFromCancelledConfirmation copies a cancelled header and its lines into new documents and
 * opens the copy.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.editlist.EditListView;
import com.infodesire.v20.gui.view.ParentComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.persistency.PersistentMail;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.project.Project_PrintConfirmation;

import java.awt.event.ActionEvent;

/**
 * Holds no fields, so each call reads the view, application and header again from the event and
 * nothing carries over between calls.
 */
public class ActionListener_ConfirmationHeader implements
		ExtendedActionListener {

	/**
	 * A command that matches no branch does nothing. The Include, Cancel and Delete branches stop
	 * with the save-first dialog when the header state is 0. NewFromCancelledConfirmation shows
	 * that dialog for any state other than 1. The print, RemoveLinkToOriginalOffer,
	 * DeleteConfirmationYes and PrintGroupingDialog branches do not check the state.
	 */
	public void actionPerformed(java.awt.event.ActionEvent e)
			throws java.lang.Exception {
		// The event source must be a View, or the cast throws ClassCastException before any branch
		// runs.
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Document confirmationHeader = view.getDocument();
		String actionCommand = e.getActionCommand();
		if (actionCommand.equals("BeforeViewCreation")
				|| actionCommand.equals("AfterToolbarAction")) {
			view.redisplay();
		} else if (actionCommand.equals("IncludeJobs")) {
			// State 0 gets the save-first message dialog, and the branch returns before it reads
			// or changes anything.
			if (confirmationHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1, application
						.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}

			Document project = null;
			if (!confirmationHeader.getValue("Project").isNull()) {
				DocumentLink projectLink = confirmationHeader
						.documentLinkValue("Project");
				// Access control is switched off on the link before loading. An AccessException is
				// still swallowed, which leaves project null, and then no selection is shown.
				projectLink.setAccessControl(false);
				try {
					project = application.getDocument(projectLink);
				} catch (AccessException exc) {
				} // not available or does not exist anymore

				catch (DatastoreException exc) {
					application.log(exc);
				}
			}
			if (project != null) {
				Project projectUtil = new Project(project);
				CollectionDocument jobs = projectUtil.getJobs(true, true);
				// Each job link gets its display caption and is copied into a fresh collection.
				// That collection is sorted and replaces the one returned by getJobs.
				CollectionDocument tempJobs = new CollectionDocumentImpl(
						application, "");
				for (int i = 0; i < jobs.getDocumentCount(); i++) {
					DocumentLink jobLink = jobs.getDocumentLink(i);
					String caption = application.getCaption(jobLink, false);
					jobLink.setCaption(caption);
					tempJobs.addDocumentLink(jobLink);
				}
				jobs = tempJobs;

				jobs.getCollection().sort(application);

				// collect data for the jobs
				CollectionDocument selection = new CollectionDocumentImpl(
						application, application.getCaption("Document",
								"AddConfirmationJobs"));
				// Builds the caption from the link caption, the job employee's Employee string and
				// the estimated time, for example "Design E1 12 h". An empty EstimatedTime shows
				// the "n/a" caption instead. A link that resolves to no document is left out of
				// the selection.
				for (int i = 0; i < jobs.getDocumentCount(); i++) {
					DocumentLink jobLink = jobs.getDocumentLink(i);
					String caption = application.getCaption(jobLink, false);
					Document job = null;
					job = jobLink.getDocument();
					if (job != null) {
						Job jobUtil = new Job(job);
						String estimatedTime = application.getCaption("System",
								"n/a");
						if (!job.getValue("EstimatedTime").isNull()) {
							estimatedTime = job.stringValue("EstimatedTime")
									+ " h";
						}
						caption = caption + " "
								+ jobUtil.getEmployee().stringValue("Employee")
								+ " " + estimatedTime;
						jobLink.setCaption(caption);
						selection.addDocumentLink(jobLink);
					}
				}
				// Each Include branch stores the view under the CurrentConfirmation key before it
				// opens its selection.
				application.putData("CurrentConfirmation", view);
				selection.setType("AddConfirmation");
				// The selection is opened with the action event string that matches this branch's
				// command.
				SelectAndIncludeUtil.show(application, "actionEvent:IncludeJobs",
						selection, null);
			}
		} else if (actionCommand.equals("IncludeBudgets")) {
			if (confirmationHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1, application
						.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}
			Document project = null;
			if (!confirmationHeader.getValue("Project").isNull()) {
				DocumentLink projectLink = confirmationHeader
						.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				try {
					project = application.getDocument(projectLink);
				} catch (AccessException exc) {
				} // not available or does not exist anymore

				catch (DatastoreException exc) {
					application.log(exc);
				}
			}
			if (project != null) {
				Project projectUtil = new Project(project);
				CollectionDocument budgets = projectUtil
						.getActualBudgets(true);
				// sort them by project
				Sorting s = new Sorting(application);
				s.sort("Project", true);
				s.sort("Budget", true);
				budgets.sort(s);

				// collect data for the budgets
				CollectionDocument selection = new CollectionDocumentImpl(
						application, application.getCaption("Document",
								"AddConfirmationBudgets"));
				for (int i = 0; i < budgets.getDocumentCount(); i++) {
					DocumentLink budgetLink = budgets.getDocumentLink(i);
					String caption = application.getCaption(budgetLink, false);
					budgetLink.setCaption(caption);
					selection.addDocumentLink(budgetLink);
				}
				selection.setType("AddConfirmation");
				application.putData("CurrentConfirmation", view);
				SelectAndIncludeUtil.show(application,
						"actionEvent:IncludeBudgets", selection, null);
			}
		} else if (actionCommand.equals("IncludeItems")) {
			if (confirmationHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1, application
						.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}
			// The query has no conditions, so every Item document returned is offered and then
			// sorted with the application's descriptive sorting.
			Query query = new Query();
			query.setDocumentType("Item");
			// collect data for the items
			CollectionDocument selection = new CollectionDocumentImpl(application,
					application.getCaption("Document", "AddConfirmationItems"));
			selection.add(application.performQuery(query), false);
			selection.sort(application.getDescriptiveSorting());
			selection.setType("AddConfirmation");
			application.putData("CurrentConfirmation", view);
			SelectAndIncludeUtil.show(application, "actionEvent:IncludeItems",
					selection, null);
		} else if (e.getActionCommand().equals("IncludeConfirmation")) {
			if (confirmationHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1, application
						.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}
			// only allow inclusion if both responsible employees have been set
			if (confirmationHeader.hasValue("ResponsibleEmployee1")
					&& confirmationHeader.hasValue("ResponsibleEmployee2")) {
				if (confirmationHeader.getValue("ResponsibleEmployee1")
						.isNull()
						|| confirmationHeader.getValue("ResponsibleEmployee2")
								.isNull()) {
					view.showDialog(new ViewDialog((byte) 1,
							application
									.getCaption("System",
											"Both responsible employees have to be set"),
							null));
					return;
				}
			}

			// A null status counts as NO_CONFIRMATION. BILLED and CANCELLED stop with a warning.
			// Any other value, NO_CONFIRMATION included, is switched to BILLED. If the header has
			// no status field, no status change is made and the budget and order updates are
			// skipped, but the mails below are still sent.
			String status = "";
			if (confirmationHeader.hasValue("ConfirmationStatus")) {
				status = ConfirmationStatus.NO_CONFIRMATION.toString();
				if (!confirmationHeader.getValue("ConfirmationStatus").isNull()) {
					status = confirmationHeader.stringValue("ConfirmationStatus");
				}
				if (status.equals(ConfirmationStatus.BILLED.toString())) {
					String message = application.getCaption("Warning",
							"The confirmation header has already been included");
					view.showDialog(new ViewDialog((byte) 1,
							message, null));
					return;
				} else if (status.equals(ConfirmationStatus.CANCELLED
						.toString())) {
					String message = application.getCaption("Warning",
							"The confirmation header has already been cancelled");
					view.showDialog(new ViewDialog((byte) 1,
							message, null));
					return;
				} else {
					// include the document
					try {
						// A DatastoreException here is logged, and the action stops without
						// the line refresh, the budget and order updates or the mails.
						confirmationHeader.setValue("ConfirmationStatus",
								new Value(ConfirmationStatus.BILLED.toString()));
						confirmationHeader.save(true);
						confirmationHeader.rightsChanged();
					} catch (DatastoreException exc) {
						application.log(exc);
						return;
					}
					// also include the confirmation positions
					boolean skipPositions = false;
					if (view != null) {
						ViewComponent c = view.get("ConfirmationLines");
						if (c == null) {
							skipPositions = true;
						} else {
							if (!(c instanceof ParentComponent)) {
								skipPositions = true;
							} else {
								View subView = ((ParentComponent) c)
										.getSubView();
								if (!(subView instanceof EditListView)) {
									skipPositions = true;
								} else {
									EditListView listView = (EditListView) subView;
									if (listView.size() < 1) {
										skipPositions = true;
									}
									if (!skipPositions) {
										for (int i = 0; i < listView.size(); i++) {
											try {
												Document line = ((EditListView) subView)
														.getDocument(i);
												line.rightsChanged();
											} catch (DatastoreException exc) {
												application.log(exc);
											} catch (AccessException exc) {
												application.log(exc);
											}
										}
									}
								}
							}
						}
					}
				}
				// These updates run only after inclusion. Whenever the
				// header has a status field, the project budget is recomputed from the headers
				// that are currently BILLED.
				updateBudget(confirmationHeader);
				// With cancel set to false, updateOrderData only copies order number and date that
				// are present and non-null. It never clears them.
				updateOrderData(confirmationHeader, false);
			}

			// send a message to the project managers, notifying them that the
			// project may now be (de)activated
			if (!confirmationHeader.getValue("Project").isNull()) {
				try {
					Document projectDoc = confirmationHeader.followLink(
							"Project", false);
					if (projectDoc != null) {
						// Mails go out only when the project has both manager fields and the
						// Mailer module is available.
						if (projectDoc.hasValue("BusinessDevelopmentManager")
								&& projectDoc.hasValue("ContentManager")) {
							Mailer mailer = (Mailer) Server.getServer()
									.getModule("Mailer");
							if (mailer != null) {
								// Starts with the ProjectManagers list and adds each of the two
								// managers when set. Duplicates are not removed, so someone named
								// in two places gets two mails.
								ValueList recipients = projectDoc
										.collectionValue("ProjectManagers");
								if (!projectDoc.getValue(
										"BusinessDevelopmentManager").isNull()) {
									recipients.add(projectDoc
											.getValue("BusinessDevelopmentManager"),
											(byte) 1);
								}
								if (!projectDoc.getValue("ContentManager")
										.isNull()) {
									recipients.add(projectDoc
											.getValue("ContentManager"),
											(byte) 1);
								}
								String subject = application.getCaption(
										"Application",
										"Confirmation has been included");
								String text = "";
								// The placeholders $0 and $1 take the display names of the header
								// and the project.
								LocalizedString message = new LocalizedString(
										"Application",
										"Following confirmation has been included: $0. "
												+ "It references the project $1 which may now be activated.",
										confirmationHeader.getDisplayName(),
										projectDoc.getDisplayName());
								text = message.toString(application);
								DirectoryService directoryService = (DirectoryService) application
										.getComponentOfType(DirectoryService.class);
								DocumentLink link = confirmationHeader
										.createDocumentLink();
								// Sends one mail per recipient. Each mail is created in DRAFTS,
								// scheduled for now, and references both the header and the
								// project. Send errors are collected in a memory log and written
								// to the application log, and the loop still goes on to the next
								// recipient.
								for (int i = 0; i < recipients.size(); i++) {
									DocumentLink manager = recipients.get(i)
											.documentLinkValue();
									PersistentMail mail = PersistentMail
											.createNew(application,
													(byte) 1,
													"DRAFTS",
													mailer.getAttachmentManager());
									mail.setScheduled(application.getLocalTime()
											.now());
									MailRecipient recipient = new EntityBasedInternalRecipient(
											application.getClientId(),
											directoryService,
											application.getAccessManager(), manager);
									mail.addRecipient(recipient);
									mail.addReference(link);
									mail.addReference(
											projectDoc.createDocumentLink());
									mail.setSubject(subject);
									mail.setText(text);
									SimpleMemoryLog log = new SimpleMemoryLog(
											application);
									mailer.send(mail, log);
									if (log.hasErrors()) {
										application.log(log.toString(application));
									}
								}
							}
						}
					}
				} catch (DatastoreException exc) {
					application.log(exc);
				}
			}
		} else if (e.getActionCommand().equals("CancelConfirmation")) {
			if (confirmationHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1, application
						.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}
			// Only a status other than NO_CONFIRMATION and CANCELLED may be cancelled. In practice
			// that means BILLED, since a null value counts as NO_CONFIRMATION.
			String status = "";
			if (confirmationHeader.hasValue("ConfirmationStatus")) {
				status = ConfirmationStatus.NO_CONFIRMATION.toString();
				if (!confirmationHeader.getValue("ConfirmationStatus").isNull())
					status = confirmationHeader.stringValue("ConfirmationStatus");
				if (status.equals(ConfirmationStatus.NO_CONFIRMATION.toString())) {
					String message = application.getCaption("Warning",
							"Only included confirmation headers may be cancelled");
					view.showDialog(new ViewDialog((byte) 1,
							message, null));
					return;
				} else if (status.equals(ConfirmationStatus.CANCELLED.toString())) {
					String message = application.getCaption("Warning",
							"The confirmation header has already been cancelled");
					view.showDialog(new ViewDialog((byte) 1,
							message, null));
					return;
				} else {
					// cancelling
					try {
						confirmationHeader
								.setValue("ConfirmationStatus", new Value(
										ConfirmationStatus.CANCELLED.toString()));
						confirmationHeader.save(true);
						confirmationHeader.rightsChanged();
					} catch (DatastoreException exc) {
						// A failed save is only logged, and updateBudget still runs afterwards.
						application.log(exc);
					}
				}
				// The header is no longer BILLED, so its Amount drops out of the sum. For example,
				// billed headers of 1000 and 500 give a budget of 1000 once the 500 header is
				// cancelled.
				updateBudget(confirmationHeader);
			}
			// This runs outside the status check, so it also runs when the status field is
			// absent. When the settings enable order updates, it clears the project's order
			// number and date in that case too.
			updateOrderData(confirmationHeader, true);
		} else if (e.getActionCommand().equals("DeleteConfirmation")) {
			if (confirmationHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1, application
						.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}
			// If the header has no status field, neither dialog is shown and nothing happens.
			// BILLED gets the combined warning. Every other status, including null, gets the
			// yes/no question, which is tied to the DeleteConfirmation action event.
			String status = "";
			if (confirmationHeader.hasValue("ConfirmationStatus")) {
				status = ConfirmationStatus.NO_CONFIRMATION.toString();
				if (!confirmationHeader.getValue("ConfirmationStatus").isNull()) {
					status = confirmationHeader.stringValue("ConfirmationStatus");
				}
				if (status.equals(ConfirmationStatus.BILLED.toString())) {
					String message = application.getCaption(
							"Warning",
							"Only cancelled confirmation headers may be deleted");
					message = message
							+ " "
							+ application.getCaption("Warning",
									"Cancel this confirmation header first");
					view.showDialog(new ViewDialog((byte) 1,
							message, null));
				} else {
					view.showDialog(new ViewDialog(
							(byte) 4, application
									.getCaption("Application",
											"Really delete the confirmation header"),
							"actionEvent:DeleteConfirmation", ViewDialog
									.yesNoOptions(), ViewDialog
									.yesNoCaptions(application)));
				}
			}
		} else if (e.getActionCommand().equals("DeleteConfirmationYes")) {
			// Has no state check. It sets the status to NO_CONFIRMATION and saves before deleting
			// the lines and the header. A line that fails to delete is logged on a
			// DatastoreException or skipped without a log on an AccessException, and the loop goes
			// on. The view closes only if the header delete succeeds.
			try {
				confirmationHeader.setValue("ConfirmationStatus", new Value(
						ConfirmationStatus.NO_CONFIRMATION.toString()));
				confirmationHeader.save(true);
				confirmationHeader.rightsChanged();
				// delete the confirmation lines
				ValueList lines = confirmationHeader
						.collectionValue("ConfirmationLines");
				for (int i = 0; i < lines.size(); i++) {
					DocumentLink link = lines.get(i).documentLinkValue();
					link.setAccessControl(false);
					try {
						Document lineDoc = application.getDocument(link);
						lineDoc.delete(true, true,
								ArchiveManagerContainer.DEFAULT);
					} catch (DatastoreException exc) {
						application.log(exc);
					} catch (AccessException exc) {
					}
				}
				confirmationHeader.delete(true, true,
						ArchiveManagerContainer.DEFAULT);
				application.close(view);
			} catch (DatastoreException exc) {
				application.log(exc);
			} catch (AccessException exc) {
			}
		} else if (e.getActionCommand().equals("PrintConfirmation")) {
			// The two print commands differ only in the boolean they pass: false here, true for
			// PrintConfirmationSum. Both use "No grouping".
			Project_PrintConfirmation.printConfirmation(confirmationHeader,
					false, "No grouping");
		} else if (e.getActionCommand().equals("PrintConfirmationSum")) {
			Project_PrintConfirmation.printConfirmation(confirmationHeader,
					true, "No grouping");
		} else if (e.getActionCommand().equals("PrintOrderSheet")) {
			Project_PrintConfirmation.printOrderSheet(confirmationHeader);
		} else if (actionCommand.equals("RemoveLinkToOriginalOffer")) {
			// Replaces OriginalOffer with a Value built from byte 8 and saves. Nothing happens if
			// the header has no such field.
			if (confirmationHeader.hasValue("OriginalOffer")) {
				confirmationHeader.setValue("OriginalOffer", new Value(
						(byte) 8));
				confirmationHeader.save(true);
			}
		} else if (actionCommand.equals("NewFromCancelledConfirmation")) {
			// Status defaults to NO_CONFIRMATION when the field is missing or null, so only an
			// explicit CANCELLED value gets past the check.
			if (confirmationHeader.getState() == 1) {
				String status = "";
				status = ConfirmationStatus.NO_CONFIRMATION.toString();
				if (confirmationHeader.hasValue("ConfirmationStatus")
						&& !confirmationHeader.getValue("ConfirmationStatus")
								.isNull()) {
					status = confirmationHeader.stringValue("ConfirmationStatus");
				}
				if (!status.equals(ConfirmationStatus.CANCELLED.toString())) {
					String message = application.getCaption("Warning",
							"Action may only be performed for cancelled confirmations");
					view.showDialog(new ViewDialog((byte) 1,
							message, null));
					return;
				} else {
					// Fields are copied one by one, and Link only when the field exists.
					// ConfirmationStatus is not copied, so the new header starts with its default.
					// A failed save is reported, and no lines are created.
					Document newConfirmation = application
							.createDocument("ConfirmationHeader");
					try {
						newConfirmation.setValue("Description",
								confirmationHeader.get("Description"));
						newConfirmation.setValue("Project",
								confirmationHeader.get("Project"));
						newConfirmation.setValue("Amount",
								confirmationHeader.get("Amount"));
						newConfirmation.setValue("ValueAddedTax",
								confirmationHeader.get("ValueAddedTax"));
						newConfirmation.setValue("ConfirmationTotal",
								confirmationHeader.get("ConfirmationTotal"));
						newConfirmation.setValue("Employee",
								confirmationHeader.get("Employee"));
						newConfirmation.setValue("ResponsibleEmployee1",
								confirmationHeader.get("ResponsibleEmployee1"));
						newConfirmation.setValue("ResponsibleEmployee2",
								confirmationHeader.get("ResponsibleEmployee2"));
						newConfirmation.setValue("ConfirmationDate",
								confirmationHeader.get("ConfirmationDate"));
						newConfirmation.setValue("Rate",
								confirmationHeader.get("Rate"));
						if (confirmationHeader.hasValue("Link")) {
							newConfirmation.setValue("Link",
									confirmationHeader.get("Link"));
						}
						newConfirmation.setValue("Note",
								confirmationHeader.get("Note"));

						// When the field exists, OriginalConfirmation on the copy links back to
						// the cancelled header.
						if (confirmationHeader.hasValue("OriginalConfirmation")) {
							newConfirmation.setValue("OriginalConfirmation",
									new Value(new DocumentLink(
											confirmationHeader)));
						}

						newConfirmation.save(true);
					} catch (DataNotFoundException exc) {
						application.handleException(exc);
						return;
					} catch (DatastoreException exc) {
						application.handleException(exc);
						return;
					}

					// Each old line is loaded with access control off. If loading fails, the
					// failure is handled and that line is skipped. The copy links to the new
					// header. Source is copied only when it holds a document link. A
					// DataNotFoundException on save is ignored, and other datastore errors are
					// handled so the loop continues.
					ValueList confirmationLines = confirmationHeader
							.collectionValue("ConfirmationLines");
					for (int i = 0; i < confirmationLines.size(); i++) {
						Document newConfirmationLine = application
								.createDocument("ConfirmationLine");
						Value oldLineKey = new Value(confirmationLines.get(i)
								.documentLinkValue());
						DocumentLink link = oldLineKey.documentLinkValue();
						link.setAccessControl(false);
						Document oldLineDoc = null;
						try {
							oldLineDoc = application.getDocument(link);
						} catch (DatastoreException exc) {
							application.handleException(exc);
						} catch (AccessException exc) {
							application.handleException(exc);
						}
						if (oldLineDoc != null) {
							newConfirmationLine.setValue("Confirmation",
									new Value(new DocumentLink(newConfirmation)));
							newConfirmationLine.setValue("Description",
									new Value(oldLineDoc.get("Description")));
							newConfirmationLine.setValue("AmountExternal",
									new Value(oldLineDoc.get("AmountExternal")));
							newConfirmationLine.setValue("Hours", new Value(
									oldLineDoc.get("Hours")));
							newConfirmationLine.setValue("AmountInternal",
									new Value(oldLineDoc.get("AmountInternal")));
							newConfirmationLine.setValue("Cost", new Value(
									oldLineDoc.get("Cost")));
							newConfirmationLine.setValue("Note", new Value(
									oldLineDoc.get("Note")));
							if (oldLineDoc.get("Source").documentLinkValue() != null) {
								newConfirmationLine.setValue("Source",
										new Value(oldLineDoc.get("Source")));
							}
							try {
								newConfirmationLine.save(true);
							} catch (DataNotFoundException exc) {

							} catch (DatastoreException exc) {
								application.handleException(exc);
							}
						}
					}
					// The new header is reloaded after every line save has been attempted, and
					// then it is opened.
					newConfirmation.reload();
					application.showDocument(newConfirmation);
				}
			} else {
				view.showDialog(new ViewDialog(
						(byte) 1,
						application.getCaption("System",
								"Please save the Document before "
										+ "performing Actions with it"), null));
				return;
			}
		} else if (actionCommand.equals("PrintGroupingDialog")) {
		    // Opens the grouping selection for this header and view with the flag false.
		    PrintOutUtils.showGroupingSelection(confirmationHeader, view, false);
		}
	}

	/**
	 * Updates the project budget
	 **/
	private void updateBudget(Document confirmationHeader) {
		Application application = confirmationHeader.getApplication();
		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ConfirmationHeader");
		q.add("Project", "=", confirmationHeader.getValue("Project"));
		q.add("ConfirmationStatus", "=", new Value(
				ConfirmationStatus.BILLED.toString()));
		CollectionDocument result = application.performQuery(q);
		// sum up the confirmations
		double sum = 0;
		for (int i = 0; i < result.getDocumentCount(); i++) {
			Document confDoc = result.getDocument(i);
			sum = sum + confDoc.doubleValue("Amount");
		}

		// set the budget
		try {
			Document projectDoc = confirmationHeader.followLink("Project",
					false);
			if (projectDoc != null) {
				projectDoc.setValue("Budget", sum);
				projectDoc.save(true);
			}
		} catch (AccessException exc) {
		} catch (ApplicationException exc) {
			application.log(exc);
		} catch (DatastoreException exc) {
			application.log(exc);
		}
	}

	/**
	 * Updates the order data in the project header if indicated in settings
	 **/
	private void updateOrderData(Document confirmationHeader, boolean cancel) {
		Application application = confirmationHeader.getApplication();
		// Runs only when the settings enable updating order data into the project.
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);
		// look for information in settings if 'order date, order number'
		// information is to be set into project
		boolean updateOrderData = projectile.getSettings()
				.getUpdateOrderDataIntoProject();
		if (updateOrderData) {
			// if it is to be set, it will be set from order document or 'empty'
			// data
			try {
				Document projectDoc = confirmationHeader.followLink("Project",
						false);
				if (projectDoc != null) {
					boolean changed = false;
					// When including, OrderNumber and OrderDate are each copied only when the
					// header has the field with a non-null value. When cancelling, both are
					// replaced with fresh values built from byte 0 and byte 4.
					if (!cancel) {
						// order data will not be removed
						if (confirmationHeader.hasValue("OrderNumber")
								&& !confirmationHeader.getValue("OrderNumber")
										.isNull()) {
							projectDoc.setValue("OrderNumber",
									confirmationHeader
											.getValue("OrderNumber"));
							changed = true;
						}
						if (confirmationHeader.hasValue("OrderDate")
								&& !confirmationHeader.getValue("OrderDate")
										.isNull()) {
							projectDoc.setValue("OrderDate",
									confirmationHeader.getValue("OrderDate"));
							changed = true;
						}
					} else {
						projectDoc.setValue("OrderNumber", new Value(
								(byte) 0));
						projectDoc.setValue("OrderDate", new Value(
								(byte) 4));
						changed = true;
					}
					// Saves only when something changed. Datastore actions are switched off for
					// the save and switched back on in finally, even if the save throws.
					if (changed) {
						// temporarily deactivate actions while the project
						// is stored
						projectDoc.getDatastore().activateActions(false);
						try {
							projectDoc.save(true);
						} finally {
							projectDoc.getDatastore().activateActions(true);
						}
					}
				}
			} catch (AccessException exc) {
			} catch (ApplicationException exc) {
				application.log(exc);
			} catch (DatastoreException exc) {
				application.log(exc);
			}
		}
	}
}
