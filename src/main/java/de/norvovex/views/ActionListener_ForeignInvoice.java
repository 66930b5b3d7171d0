/*
 * Handles the action commands fired by a foreign-invoice view and moves the invoice between the
 * statuses No Invoice, Billed and Cancelled. actionPerformed reads the status once and then tests
 * the command against a chain of independent if blocks, so one event can pass through several of
 * them. Billing and cancelling can post grouped lines through DatevExport when a Datev
 * customization exists, update each line's Status, create or delete a ForeignPayment, and call
 * ForeignInvoiceUtil.bookInvoice when an Agenda customization exists. groupedPositions merges
 * lines that share a cost account and tax code into unsaved line documents. The booking-date
 * dialog keeps the invoice in the field original so that the later OK command, fired from the
 * dialog view, can write the chosen date back.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.agenda.ForeignInvoiceUtil;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves both the invoice view and the booking-date dialog, because AlterBookingDate
 * registers this listener on the dialog; the original field only works because the same object
 * receives both events.
 */
public class ActionListener_ForeignInvoice implements ExtendedActionListener{
	/**
	 * Set by AlterBookingDate and read by the later OK event from the dialog view. While it is
	 * null, OK only closes the dialog.
	 */
	Document original=null;

	/**
	 * The event source must be a View. Its document is the foreign invoice, except for OK, where
	 * it is the dialog's one-field helper document. Exceptions that are not caught locally leave
	 * through throws Exception.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Document foreignInvoice = view.getDocument();
		// The status is captured before any block runs, so a status set by one block (for example
		// Billed) does not let a later block in the same call match. A missing status is treated
		// as No Invoice, which keeps every equals test below on a non-null string.
		String invoiceStatus = "";
		invoiceStatus = foreignInvoice.stringValue("InvoiceStatus");
		if (invoiceStatus == null) invoiceStatus = "No Invoice";

		// Runs before the view is built and after every toolbar action. Billed or cancelled
		// invoices get a static access right of 2, and any other status has that property removed
		// again. rightsChanged is called after each change.
		if ((e.getActionCommand().equals("BeforeViewCreation") || (e.getActionCommand().equals("AfterToolbarAction")))) {
			if((foreignInvoice.stringValue("InvoiceStatus")!= null) &&
					(foreignInvoice.stringValue("InvoiceStatus").equals("Billed")||foreignInvoice.stringValue("InvoiceStatus").equals("Cancelled"))) {
				// Only users above level 2 are capped. A user with access 3 gets StaticAccessRight
				// 2, while a user already at 2 or below gets no property at all.
				if (application.getAccessManager().getAccess(foreignInvoice) > 2) {
					foreignInvoice.setProperty("StaticAccessRight", new Value(2));
					foreignInvoice.rightsChanged();
				}
			} else {
				foreignInvoice.removeProperty("StaticAccessRight");
				foreignInvoice.rightsChanged();
			}
		}

		// Billing was requested for an invoice that already has a status. An unsaved document
		// (state 0) gets the save prompt and the method stops. Otherwise a warning is shown and
		// control falls through; no later block matches IncludeForeignInvoice with this status.
		if (e.getActionCommand().equals("IncludeForeignInvoice") && !invoiceStatus.equals("No Invoice")) {
			if (foreignInvoice.getState() == 0) {
				String text = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text, null));
				return;
			} else {
				String text = application.getCaption("Warning",
						"Billed or cancelled foreign invoices may not be modified");
				view.showDialog(new ViewDialog((byte) 1, text, null));
			}
		}
		if (e.getActionCommand().equals("IncludeForeignInvoice") && invoiceStatus.equals("No Invoice")) {
				// Here any state other than 1 counts as unsaved, which is stricter than the state
				// 0 test used in the warning branches.
				if (foreignInvoice.getState() != 1) {
					String text = application.getCaption("System",
							"Please save the Document before performing Actions with it");
					view.showDialog(new ViewDialog((byte) 1, text, null));
					return;
				} else {
					Projectile projectile = (Projectile)application.getData("Projectile");
					// The amount check, the DATEV booking and the line status update happen only
					// when a Datev customization document exists. Without one, billing goes
					// straight to setting the status and creating the payment.
					Document datevConfig = projectile.getCustomization("Datev");
					if(datevConfig!=null) {
						// A null or non-positive total stops billing before any booking, status or
						// payment change. A total of 0.0 or -12.50 shows the error and returns.
						if(foreignInvoice.getValue("InvoiceTotal").isNull()||foreignInvoice.doubleValue("InvoiceTotal")<=0) {
							String text = application.getCaption("Error",
									"Export of foreign invoices without any amount not possible");
							view.showDialog(new ViewDialog((byte) 2, text, null));
							return;
						}
						Collection invoicePositions=foreignInvoice.collectionValue("ForeignInvoiceLines");
						String exportError="";
						// Lines are merged per cost account and tax code before booking. Three
						// lines that fall into two account/tax pairs produce two calls to
						// dokumentBuchen, each with the summed external amount.
						Vector groupedForeignInvoicePositions = groupedPositions(application, foreignInvoice);
						for(int i=0;i<groupedForeignInvoicePositions.size();i++) {
							Document doc = (Document)groupedForeignInvoicePositions.elementAt(i);
							// Each grouped line is booked separately. A failed booking throws
							// DatevException before any line status changes.
							DatevExport.dokumentBuchen(doc,false,true);
						}
						if(!exportError.equals("")) {
							if(!exportError.equals("")) {
								String text = application.getCaption("Error",exportError);
								view.showDialog(new ViewDialog((byte) 2, text, null));
								return;
							}
						}else {
							// Only after booking is each original line, not a grouped copy, loaded
							// through its link with access control switched off. If the line has a
							// Status value it is marked Included and saved. A line that fails to
							// load is reported through handleException and skipped.
							for(int i=0;i<invoicePositions.size();i++) {
								DocumentLink key = invoicePositions.get(i).documentLinkValue();
								key.setAccessControl(false);
								Document invoicePosition = null;
								try {
									invoicePosition = application.getDocument(key);
								} catch (DatastoreException e1) {
									application.handleException(e1);
								} catch (AccessException e1) {
									application.handleException(e1);
								}
								if(invoicePosition!=null) {
									if(invoicePosition.hasValue("Status")) {
										invoicePosition.setValue("Status", new Value("Included"));
										invoicePosition.save(true);
									}
								}
							}
						}
					}
					application.getAccessManager();
					// The status is set here and again just before the save below. The payment is
					// created while the invoice already reads Billed.
					foreignInvoice.setValue("InvoiceStatus", new Value("Billed"));
					Document projectileCustomization = projectile.getCustomization("Projectile");
					if(projectileCustomization!=null) {
						// A payment is generated unless the Projectile customization has
						// NoGenerationOfPayments set to true, and a missing value counts as false.
						// If there is no Projectile customization at all, no payment is created.
						if(!projectileCustomization.hasValue("NoGenerationOfPayments")||
								!projectileCustomization.booleanValue("NoGenerationOfPayments")) {
							try {
								// The payment links back to the invoice, copies its description
								// and total into InvoiceTotals, and starts with a receipt of 0.0.
								// The cancel path deletes such a payment without asking. A
								// DataNotFoundException here is swallowed, so billing continues
								// without a payment.
								Document payment=application.createDocument("ForeignPayment");	
								payment.setValue("Invoice",new Value(new DocumentLink(foreignInvoice)));
								Value description=foreignInvoice.getValue("Description");
								Value total=foreignInvoice.getValue("InvoiceTotal");
								payment.setValue("Description",description);
								payment.setValue("InvoiceTotals", total);
								payment.setValue("Receipt",new Value(0.0d));
								payment.save(true);
							} catch (DataNotFoundException e1) {
							} catch (DatastoreException e1) {
								application.handleException(e1);
							}
						}
					}
					// A failed save is reported, not rethrown, so the Agenda booking below still
					// runs on the in-memory Billed invoice.
					try {

						foreignInvoice.setValue("InvoiceStatus", new Value("Billed"));

						foreignInvoice.save(true);
					} catch (DatastoreException e1) {
						application.handleException(e1);
					}
					Document agendaConfig = projectile.getCustomization("Agenda");
					// The Agenda booking comes last in billing, after the DATEV booking and the
					// save.
					if (agendaConfig != null) ForeignInvoiceUtil.bookInvoice(foreignInvoice);
				}
		}
		// Cancelling was requested for an invoice that is not Billed. An unsaved document gets the
		// save prompt and the method stops; any other gets a warning and falls through.
		if (e.getActionCommand().equals("CancelForeignInvoice") && !invoiceStatus.equals("Billed")) {
			if (foreignInvoice.getState() == 0) {
				String text = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text, null));
				return;
			} else {
				String text = application.getCaption("Warning",
						"Only billed foreign invoices may be cancelled");
				view.showDialog(new ViewDialog((byte) 1, text, null));
			}
		}
		if (e.getActionCommand().equals("CancelForeignInvoice") && invoiceStatus.equals("Billed")) {
			if (foreignInvoice.getState() != 1) {
				String text = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text, null));
				return;
			} else {
				// The status is set to Cancelled before the payment is examined, and again before
				// the save further down.
				foreignInvoice.setValue("InvoiceStatus",new Value("Cancelled"));
				// Only the first linked payment is looked at; any further entries in
				// ForeignPayments are left as they are.
				Collection payments=foreignInvoice.collectionValue("ForeignPayments");
				Document payment=null;
				Value temp=null;
				if(payments.size()>0) {
					temp=new Value(payments.get(0).documentLinkValue());
					DocumentLink key = temp.documentLinkValue();
					try {
						payment = application.getDocument(key);
					} catch (DatastoreException e1) {
						application.handleException(e1);
					} catch (AccessException e1) {
						application.handleException(e1);
					}
				}
				// If there is no linked payment, or the first one could not be loaded,
				// cancellation goes on without touching payments. A payment with a Date but
				// Receipt 0.0 still counts as removable, while Receipt 150.0 leads to the yes/no
				// question.
				if(payment!=null) {
					// Payments without date and receipt, or with a zero receipt, are removed silently
					if(((payment.getValue("Date")==null||payment.getValue("Date").isNull())&&
							(payment.getValue("Receipt")==null||payment.getValue("Receipt").isNull()))||payment.doubleValue("Receipt")==0.0d) {
						// The link is removed from the invoice's collection before the payment
						// document is deleted. Both use index 0, which matches the payment loaded
						// above.
						foreignInvoice.getValue("ForeignPayments").collectionValue().remove(0);
						try {
							payment.delete();
						} catch (DatastoreException e1) {
							application.handleException(e1);
						} catch (AccessException e1) {
							application.handleException(e1);
						}
					}else {
						// The question does not block this call, so the invoice is still saved as
						// Cancelled right below. The payment is removed only if a later
						// DeleteForeignPaymentYes event arrives.
						view.showDialog(new ViewDialog((byte) 4, application.getCaption("Question",
						"Delete the foreign payment belonging to this foreign invoice"),
						"actionEvent:DeleteForeignPayment", ViewDialog.yesNoOptions(),
						ViewDialog.yesNoCaptions(application)));
					}
				}
				// The invoice is saved before the Agenda and DATEV steps. A save failure is
				// reported and the following bookings still run.
				foreignInvoice.setValue("InvoiceStatus", new Value("Cancelled"));
				try {
					foreignInvoice.save(true);
				} catch (DatastoreException e1) {
					application.handleException(e1);
				}				
				Projectile projectile = (Projectile)application.getData("Projectile");
				projectile.getCustomization("Projectile");			
				// When cancelling, the Agenda booking runs before the DATEV step, whereas billing
				// runs it after.
				Document agendaConfig = projectile.getCustomization("Agenda");
				if (agendaConfig != null) ForeignInvoiceUtil.bookInvoice(foreignInvoice);
				Document datevConfig = projectile.getCustomization("Datev");
				// The grouping is built exactly as in billing, but dokumentBuchen gets true as its
				// first flag where billing passed false. There is no total check on this path.
				// Each original line with a Status value is then loaded and saved as Cancelled.
				if(datevConfig!=null) {
					Collection invoicePositions=foreignInvoice.collectionValue("ForeignInvoiceLines");
							Vector groupedForeignInvoicePositions = groupedPositions(application, foreignInvoice);
							for(int i=0;i<groupedForeignInvoicePositions.size();i++) {
								Document doc = (Document)groupedForeignInvoicePositions.elementAt(i);
								DatevExport.dokumentBuchen(doc,true,true);
							}
							for(int i=0;i<invoicePositions.size();i++) {
							DocumentLink key = invoicePositions.get(i).documentLinkValue();
							key.setAccessControl(false);
							Document invoicePosition = null;
							try {
								invoicePosition = application.getDocument(key);
							} catch (DatastoreException e1) {
								application.handleException(e1);
							} catch (AccessException e1) {
								application.handleException(e1);
							}
							if(invoicePosition!=null) {
								if(invoicePosition.hasValue("Status")) {
									invoicePosition.setValue("Status", new Value("Cancelled"));
									invoicePosition.save(true);
								}
							}
						}
					}
				
			}
		}
		
		// Follows a confirmed payment-deletion question. It re-reads the first payment link,
		// removes it from the collection, deletes the payment and saves the invoice as Cancelled
		// again. It expects at least one linked payment that loads, which the question path
		// guarantees when it is asked.
		if (e.getActionCommand().equals("DeleteForeignPaymentYes")) {
			Collection payments=foreignInvoice.collectionValue("ForeignPayments");
			Document payment=null;
			Value temp=null;
			if(payments.size()>0) {
				temp=new Value(payments.get(0).documentLinkValue());
				DocumentLink key = temp.documentLinkValue();
				try {
					payment = application.getDocument(key);
				} catch (DatastoreException e1) {
					application.handleException(e1);
				} catch (AccessException e1) {
					application.handleException(e1);
				}
			}
			foreignInvoice.getValue("ForeignPayments").collectionValue().remove(0);
			try {
				payment.delete();
			} catch (DatastoreException e1) {
				application.handleException(e1);
			} catch (AccessException e1) {
				application.handleException(e1);
			}

			foreignInvoice.setValue("InvoiceStatus", new Value("Cancelled"));
			try {
				foreignInvoice.save(true);
			} catch (DatastoreException e1) {
				application.handleException(e1);
			}

		}
		// Copies a cancelled, saved invoice into a new one that links back through
		// OriginalInvoice. Any other status does nothing for this command.
		if ((e.getActionCommand().equals("NewFromCancelledForeignInvoice"))&&invoiceStatus.equals("Cancelled")) {
			if (foreignInvoice.getState() != 1) {
				String text = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text, null));
				return;
			} else {
				// Header fields are copied and the new invoice is saved first, so it exists before
				// the copied lines link to it. A DataNotFoundException from the save is ignored,
				// and the line copying still runs.
				Document newForeignInvoice = application.createDocument("ForeignInvoice");
				try {
					newForeignInvoice.setValue("Description", foreignInvoice.getValue("Description"));
					newForeignInvoice.setValue("Supplier", foreignInvoice.getValue("Supplier"));
					newForeignInvoice.setValue("DateBegin",foreignInvoice.getValue("DateBegin"));
					newForeignInvoice.setValue("DateEnd", foreignInvoice.getValue("DateEnd"));
					newForeignInvoice.setValue("InvoiceAmount", foreignInvoice.getValue("InvoiceAmount"));
					newForeignInvoice.setValue("InvoiceTotal", foreignInvoice.getValue("InvoiceTotal"));
					newForeignInvoice.setValue("Employee", foreignInvoice.getValue("Employee"));
					newForeignInvoice.setValue("InvoiceDate", foreignInvoice.getValue("InvoiceDate"));
					newForeignInvoice.setValue("Note", foreignInvoice.getValue("Note"));
					newForeignInvoice.setValue("OriginalInvoice", new Value(new DocumentLink(foreignInvoice)));
					newForeignInvoice.save(true);
				} catch (DataNotFoundException e2) {
				} catch (DatastoreException e2) {
					application.handleException(e2);
				}
				Collection positions=foreignInvoice.collectionValue("ForeignInvoiceLines");

				// Each original line becomes a new ForeignInvoiceLine pointing at the new invoice,
				// and lines that fail to load are skipped. CostCenter is copied only when the new
				// line document has that value, so line types without it do not fail.
				for(int i=0;i<positions.size();i++) {
					Document newPosition=application.createDocument("ForeignInvoiceLine");
					Value temp=new Value(positions.get(i).documentLinkValue());
					DocumentLink key = temp.documentLinkValue();
					Document position=null;
					try {
						position = application.getDocument(key);
					} catch (DatastoreException e1) {
						application.handleException(e1);
					} catch (AccessException e1) {
						application.handleException(e1);
					}
					if(position!=null) {
						// The new invoice is reloaded on every pass before the line is linked to
						// it.
						newForeignInvoice.reload();
						newPosition.setValue("Invoice", new Value(new DocumentLink(newForeignInvoice)));
						newPosition.setValue("Description", new Value(position.getValue("Description")));
						newPosition.setValue("Project", new Value(position.getValue("Project")));
						newPosition.setValue("AmountExternal", new Value(position.getValue("AmountExternal")));
						newPosition.setValue("ValueAddedTax", new Value(position.getValue("ValueAddedTax")));
						newPosition.setValue("AmountInternal", new Value(position.getValue("AmountInternal")));
						newPosition.setValue("Cost", new Value(position.getValue("Cost")));
						newPosition.setValue("Note", new Value(position.getValue("Note")));
						if(newPosition.hasValue("CostCenter"))newPosition.setValue("CostCenter",position.getValue("CostCenter"));
						try {
							newPosition.save(true);
						} catch (DataNotFoundException e1) {
						} catch (DatastoreException e1) {
							application.handleException(e1);
						}
					}
				}
				// A final reload and save run after all lines are written. DataNotFoundException
				// is ignored and other datastore errors are reported, and the new invoice is shown
				// in every case.
				try {
					newForeignInvoice.reload();
					newForeignInvoice.save(true);
				} catch (DataNotFoundException e1) {
				} catch (DatastoreException e1) {
					application.handleException(e1);
				}
				application.showDocument(newForeignInvoice);
			}
		}
		// Makes the same copy as above, but for any status and without setting OriginalInvoice.
		if ((e.getActionCommand().equals("NewFromForeignInvoice"))) {
				if (foreignInvoice.getState() != 1) {
					String text = application.getCaption("System",
							"Please save the Document before performing Actions with it");
					view.showDialog(new ViewDialog((byte) 1, text, null));
					return;
				} else {
					Document newForeignInvoice = application.createDocument("ForeignInvoice");
					try {
						newForeignInvoice.setValue("Description", foreignInvoice.getValue("Description"));
						newForeignInvoice.setValue("Supplier", foreignInvoice.getValue("Supplier"));
						newForeignInvoice.setValue("DateBegin",foreignInvoice.getValue("DateBegin"));
						newForeignInvoice.setValue("DateEnd", foreignInvoice.getValue("DateEnd"));
						newForeignInvoice.setValue("InvoiceAmount", foreignInvoice.getValue("InvoiceAmount"));
						newForeignInvoice.setValue("InvoiceTotal", foreignInvoice.getValue("InvoiceTotal"));
						newForeignInvoice.setValue("Employee", foreignInvoice.getValue("Employee"));
						newForeignInvoice.setValue("InvoiceDate", foreignInvoice.getValue("InvoiceDate"));
						newForeignInvoice.setValue("Note", foreignInvoice.getValue("Note"));
						newForeignInvoice.save(true);
					} catch (DataNotFoundException e2) {
					} catch (DatastoreException e2) {
						application.handleException(e2);
					}
					Collection positions=foreignInvoice.collectionValue("ForeignInvoiceLines");

					for(int i=0;i<positions.size();i++) {
						Document newPosition=application.createDocument("ForeignInvoiceLine");
						Value temp=new Value(positions.get(i).documentLinkValue());
						DocumentLink key = temp.documentLinkValue();
						Document position=null;
						try {
							position = application.getDocument(key);
						} catch (DatastoreException e1) {
							application.handleException(e1);
						} catch (AccessException e1) {
							application.handleException(e1);
						}
						if(position!=null) {
							newForeignInvoice.reload();
							newPosition.setValue("Invoice", new Value(new DocumentLink(newForeignInvoice)));
							newPosition.setValue("Description", new Value(position.getValue("Description")));
							newPosition.setValue("Project", new Value(position.getValue("Project")));
							newPosition.setValue("AmountExternal", new Value(position.getValue("AmountExternal")));
							newPosition.setValue("ValueAddedTax", new Value(position.getValue("ValueAddedTax")));
							newPosition.setValue("AmountInternal", new Value(position.getValue("AmountInternal")));
							newPosition.setValue("Cost", new Value(position.getValue("Cost")));
							newPosition.setValue("Note", new Value(position.getValue("Note")));
							if(newPosition.hasValue("CostCenter"))newPosition.setValue("CostCenter",position.getValue("CostCenter"));
							try {
								newPosition.save(true);
							} catch (DataNotFoundException e1) {
							} catch (DatastoreException e1) {
								application.handleException(e1);
							}
						}
					}
					try {
						newForeignInvoice.reload();
						newForeignInvoice.save(true);
					} catch (DataNotFoundException e1) {
					} catch (DatastoreException e1) {
						application.handleException(e1);
					}
					application.showDocument(newForeignInvoice);
				}
		}

		// A billed invoice cannot be deleted. The warning joins two captions with a space, and an
		// unsaved document gets the save prompt instead.
		if (e.getActionCommand().equals("DeleteForeignInvoice") && invoiceStatus.equals("Billed")) {
			String text = application.getCaption("Warning", "Only cancelled foreign invoices may be deleted");
			text = text + " " + application.getCaption("Warning", "Cancel this foreign invoice first");
			if (foreignInvoice.getState() == 0) {
				String text2 = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text2, null));
				return;
			} else {
				view.showDialog(new ViewDialog((byte) 1, text, null));
			}
		}
		// Cancelled or unbilled saved invoices get a yes/no question. The first option fires
		// DeleteInvoiceYes, and the empty second option gives No no action.
		if (e.getActionCommand().equals("DeleteForeignInvoice") && (invoiceStatus.equals("Cancelled") || invoiceStatus.equals("No Invoice"))) {
			if (foreignInvoice.getState() == 0) {
				String text = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text, null));
				return;
			}
			String captions[] = { "actionEvent:DeleteInvoiceYes", "" };
			view.showDialog(new ViewDialog((byte) 4,
					application.getCaption("Really delete the foreign invoice"), null, captions,
					ViewDialog.yesNoCaptions(application)));
		}

		// The static right is removed before deleting, so the level-2 cap set on cancelled
		// invoices no longer applies to the document when delete is called. The view closes only
		// if the delete succeeds, because close sits inside the try.
		if (e.getActionCommand().equals("DeleteInvoiceYes")) {
			if (foreignInvoice.getState() == 0) {
				String text = application.getCaption("System",
						"Please save the Document before performing Actions with it");
				view.showDialog(new ViewDialog((byte) 1, text, null));
				return;
			}

			foreignInvoice.removeProperty("StaticAccessRight");
			foreignInvoice.rightsChanged();
			try {
				foreignInvoice.setValue("InvoiceStatus",new Value("No Invoice"));
				foreignInvoice.delete();
				application.close(view);
			} catch (DatastoreException e1) {
				application.handleException(e1);
			} catch (AccessException e1) {
				application.handleException(e1);
			}
		}

		// Opens a small dialog over a detached DocumentImpl that holds one Date value. The date is
		// prefilled with the invoice's BookingDate, or with a new DateTime() when that value is
		// null or empty.
		if (e.getActionCommand().equals("AlterBookingDate")) {
			// Remembered for the OK event, whose source is the dialog view rather than the invoice
			// view.
			original=foreignInvoice;
			DateTime startDate = new DateTime();
			if (foreignInvoice.getValue("BookingDate") != null
					&& !foreignInvoice.getValue("BookingDate").isNull())
				startDate = foreignInvoice.dateValue("BookingDate");
			Document newVacation = new DocumentImpl(application);
			try {
				// The field has to be added to the detached document before it can be set; a
				// DuplicateValueException is ignored.
				newVacation.addValue("Date", new Value((byte) 4), false);
				newVacation.setValue("Date", new Value(startDate));
			} catch (DuplicateValueException e1) {
			}
			View loginView = application.getViewManager().createView();
			loginView.setDocument(newVacation);
			loginView.setProperty("Caption", new Value(application.getCaption("Alter Date")));
			// A label, the date field and an OK button are placed on the dialog. The button fires
			// actionEvent:OK, which reaches this same listener through setActionListener(this).
			ViewComponent vc = new ViewComponent(view, (byte) 1, "Label_Date", 0, 1, 1, 1);
			vc.setCaption(application.getCaption("Document", "BookingDate"));
			loginView.install(vc);
			vc = new ViewComponent(view, (byte) 3, "Date", 1, 1, 1, 1);
			loginView.install(vc);
			vc = new ViewComponent(view, (byte) 2, "OK", 1, 3, 1, 1);
			vc.setCaption("OK");
			vc.setOnAction("actionEvent:OK");
			loginView.install(vc);
			loginView.setActionListener(this);
			application.showView(loginView);
		}
		// Reads the date from the dialog's own document. The invoice is updated only when a date
		// is present, AlterBookingDate has set original, and the invoice has a BookingDate value;
		// the dialog closes in every case.
		if (e.getActionCommand().equals("OK")) {
			Document vacation = view.getDocument();
			View dialogView = (View) e.getSource();
			vacation = dialogView.getDocument();
			DateTime startDate = null;
			startDate = vacation.dateValue("Date");
			if (startDate != null && original != null && (original.hasValue("BookingDate"))) {
				original.setValue("BookingDate", new Value(startDate));
				try {
					original.save(true);
				} catch (DatastoreException e1) {
					application.handleException(e1);
				} catch (ApplicationException e1) {
					application.handleException(e1);
				}
			}
			application.close(dialogView);
		}
		// Overwrites OriginalInvoice with a new Value((byte) 8), saves and redisplays the view.
		// Nothing happens when the invoice has no OriginalInvoice value.
		if (e.getActionCommand().equals("RemoveLinkToOriginalForeignInvoice")) {
			if(foreignInvoice.hasValue("OriginalInvoice")) {
				foreignInvoice.setValue("OriginalInvoice", new Value((byte) 8));
				foreignInvoice.save(true);
				view.redisplay();
			}
		}
	}
	
	/**
	 * Groups the invoice lines by DATEV cost account and tax code, summing up the external amounts.
	 */
	protected Vector groupedPositions(Application application, Document foreignInvoice) {
		// Maps the key "account-taxcode" to the grouped line document. An account of 100 with tax
		// code 7 gives the key 100-7, and a line with neither value lands under "-".
		Hashtable potentiallyGroupedFinalInvoice= new Hashtable();
		Vector groupedFinalInvoice = new Vector();
		Collection invoicePositions = foreignInvoice.collectionValue("ForeignInvoiceLines");
		for (int j = 0; j < invoicePositions.size(); j++) {
			Value temp=null;
			DocumentLink key=null;
			// Each line is fetched through its link with access control left as it is; a line that
			// fails to load is reported and skipped.
			temp = new Value(invoicePositions.get(j).documentLinkValue());
			key = temp.documentLinkValue();
			Document invoicePosition = null;
			try {
				invoicePosition = application.getDocument(key);
			} catch (DatastoreException e1) {
				application.handleException(e1);
			} catch (AccessException e1) {
				application.handleException(e1);
			}
			if (invoicePosition != null) {
				// Stays empty when the line has no Cost, the cost document cannot be loaded, or it
				// has no DatevCostAccount, and such lines group together under that empty part.
				String datevID="";
				if (!invoicePosition.getValue("Cost").isNull()) {
					DocumentLink costLink = invoicePosition.documentLinkValue("Cost");
					// The Cost and ValueAddedTax documents are read with access control switched
					// off on their links.
					costLink.setAccessControl(false);
					Document cost = null;
					try {
						cost = application.getDocument(costLink);
					} catch (DataNotFoundException e1) {
						application.handleException(e1);
					} catch (AccessException e1) {
						application.handleException(e1);
					}
					if (cost != null) {
						if (!cost.getValue("DatevCostAccount").isNull()) {
							datevID=cost.stringValue("DatevCostAccount");
						}
					}
				}
				// Filled from the PreTax value of the linked ValueAddedTax document, or left empty
				// under the same conditions as the account.
				String datevSteuercode="";
				if (!invoicePosition.getValue("ValueAddedTax").isNull()) {
					DocumentLink vatLink = invoicePosition.documentLinkValue("ValueAddedTax");
					vatLink.setAccessControl(false);
					Document vat = null;
					try {
						vat = application.getDocument(vatLink);
					} catch (DataNotFoundException e1) {
						application.handleException(e1);
					} catch (AccessException e1) {
						application.handleException(e1);
					}
					if (vat != null) {
						if (!vat.getValue("PreTax").isNull()) {
							datevSteuercode = vat.stringValue("PreTax");
						}
					}
				}
				if(datevID!=null&&datevSteuercode!=null) {
				if(!potentiallyGroupedFinalInvoice.containsKey(datevID+"-"+datevSteuercode)){
						// The first line of a group becomes a new ForeignInvoiceLine that copies
						// its fields and link to the invoice, with notification switched off. This
						// method never saves it.
						Document newInvoicePosition= application.createDocument("ForeignInvoiceLine");
						newInvoicePosition.setValue("Invoice", invoicePosition.getValue("Invoice"));
						newInvoicePosition.setNotifyOn(false);
						newInvoicePosition.setValue("Description", new Value(invoicePosition.getValue("Description")));
						newInvoicePosition.setValue("Project", new Value(invoicePosition.getValue("Project")));
						newInvoicePosition.setValue("ReceiptDate", new Value(invoicePosition.getValue("ReceiptDate")));
						newInvoicePosition.setValue("ValueAddedTax", new Value(invoicePosition.getValue("ValueAddedTax")));
						newInvoicePosition.setValue("AmountExternal", new Value(invoicePosition.getValue("AmountExternal")));
						newInvoicePosition.setValue("Cost", new Value(invoicePosition.getValue("Cost")));
						newInvoicePosition.setValue("CostCenter", new Value(invoicePosition.getValue("CostCenter")));
						newInvoicePosition.setValue("Note", new Value(invoicePosition.getValue("Note")));
						potentiallyGroupedFinalInvoice.put(datevID+"-"+datevSteuercode, newInvoicePosition);
				} else{
					// Later lines in a group only add their AmountExternal. For example, 40.0 and
					// then 60.0 under key 100-7 give one grouped line of 100.0, which keeps the
					// description, project and cost center of the first line.
					Document potentiallyGrouped = (Document)potentiallyGroupedFinalInvoice.get(datevID+"-"+datevSteuercode);
					double amount=potentiallyGrouped.doubleValue("AmountExternal");
					amount+=invoicePosition.doubleValue("AmountExternal");
					potentiallyGrouped.setValue("AmountExternal", new Value(amount));
				}
				}
			}


		}
		// The result order follows the Hashtable key enumeration, not the order of the lines, so
		// bookings may be issued in any order.
		Enumeration keys = potentiallyGroupedFinalInvoice.keys();

		while (keys.hasMoreElements()) {
			String akt = (String) keys.nextElement();
			if (potentiallyGroupedFinalInvoice.containsKey(akt)) {
				Document doc = (Document)potentiallyGroupedFinalInvoice.get(akt);
				groupedFinalInvoice.addElement(doc);
			}
		}
		return groupedFinalInvoice;
	}


}
