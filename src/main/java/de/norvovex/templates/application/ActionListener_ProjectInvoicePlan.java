/*
 * Handles events for an invoice plan document whose positions are listed in "ProjectInvoiceData".
 * On "AfterCreate" it copies the linked project's planned begin and end dates into the accounting
 * and invoice date fields. On "ValidityChecking", valid merges the generic validator result with
 * the document's validity and checks the date order. It also requires a set and reached accounting
 * period end when an expense position exists, checks each position's type against BillingPeriod,
 * and requires both period dates or neither. All findings collect in one DocumentValidity that is
 * stored on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectInvoicePlan implements ExtendedActionListener {
	public void actionPerformed(ActionEvent e) throws Exception {
		Document d = (Document)e.getSource();
		Application app = d.getApplication();

		if (e.getActionCommand().equals("ValidityChecking"))
			valid(d);
		else if (e.getActionCommand().equals("BeforeDelete")) {

		}
		else if (e.getActionCommand().equals("AfterCreate")) {
			// Runs only when a Project is linked; a failed project load is only logged, and the
			// date fields keep their previous values.
			if (d.documentLinkValue("Project")!=null) {
				DocumentLink	project;
				project = d.documentLinkValue("Project");
				project.setAccessControl(false);
				Document doc_project;
				try {
					doc_project = app.getDocument(project);
					d.setValue("AccountingBegin", doc_project.dateTimeValue("ProjectBeginDatePlanning"));
					d.setValue("AccountingEnd", doc_project.dateTimeValue("ProjectEndDatePlanning"));
					// The planned end date seeds AccountingEnd, CreateInvoiceDate and InvoiceDate
					// alike, so a new plan passes the date-order checks in valid: the creation
					// date equals the invoice date and is not before the period end.
					d.setValue("CreateInvoiceDate", doc_project.dateTimeValue("ProjectEndDatePlanning"));
					d.setValue("InvoiceDate", doc_project.dateTimeValue("ProjectEndDatePlanning"));
				} catch (Exception ex) {
					app.log(ex);
				}
			}

		}
	}

	/**
	 * Returns false and stores the validity on doc when any validity exists, and true otherwise;
	 * actionPerformed ignores the result.
	 */
	protected boolean valid(Document doc) {
		Application ac = doc.getApplication();
		DocumentValidator docval = new DocumentValidator();
		DocumentValidity val = null;
		val = docval.validate(doc);
		acceptChange(doc);
		if (val == null) {
			val = doc.getValidity();
		} else {
			val.add(doc.getValidity());
		}
		if ((!doc.getValue("CreateInvoiceDate").isNull()) && (!doc.getValue("InvoiceDate").isNull())) {
			// Equal dates pass; only a creation date later than the invoice date is reported.
			if (doc.dateValue("CreateInvoiceDate").compare(doc.dateValue("InvoiceDate")) > 0) {
				if (val == null)
					val = new DocumentValidity(ac, (byte) 2, null);
				val.invalidateField("CreateInvoiceDate", (byte) 2, ac.getCaption("Validity", "Invoice creation after invoice date is not allowed"));
			}
		}
		// The first pass stops at the first position whose PositionType is Expense. Positions with
		// an empty PositionType are skipped, and a position that fails to load adds an entry on
		// ProjectInvoiceData before the scan goes on.
		boolean ExpenseFound = false;
		Collection positions = doc.collectionValue("ProjectInvoiceData");
		for (int i = 0; i < positions.size(); i++) {
			DocumentLink positionLink = positions.get(i).documentLinkValue();
			positionLink.setAccessControl(false);
			try {
				Document position = ac.getDocument(positionLink);
				if (!position.getValue("PositionType").isNull())
					if (position.stringValue("PositionType").equals("Expense")) {
						ExpenseFound = true;
						break;
					}
			} catch (Exception ex) {
				ac.log(ex);
				if (val == null)
					val = new DocumentValidity(ac, (byte) 2, null);
				val.invalidateField("ProjectInvoiceData", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
			}
		}
		// The period-end rule applies only when an expense position exists and CreateInvoiceDate
		// is set; a CreateInvoiceDate equal to AccountingEnd passes.
		if ((ExpenseFound) && (!doc.getValue("CreateInvoiceDate").isNull())) {
			if (doc.getValue("AccountingEnd").isNull()) {
				if (val == null)
					val = new DocumentValidity(ac, (byte) 2, null);
				val.invalidateField("AccountingEnd", (byte) 2, ac.getCaption("Validity", "Invoices with expense-positions require accountingperiod end to be set"));
			} else if (doc.dateValue("CreateInvoiceDate").compare(doc.dateValue("AccountingEnd")) < 0) {
				if (val == null)
					val = new DocumentValidity(ac, (byte) 2, null);
				val.invalidateField("CreateInvoiceDate", (byte) 2, ac.getCaption("Validity", "Invoices with expense-positions cannot be created before accountingperiod end"));
			}
		}
		// The second pass loads every position again and applies the same type matrix as the
		// position listener, but it reports on BillingPeriod once for each offending position.
		for (int i = 0; i < positions.size(); i++) {
			DocumentLink positionLink = positions.get(i).documentLinkValue();
			positionLink.setAccessControl(false);
			try {
				Document position = ac.getDocument(positionLink);
				// BillingPeriod is read inside the loop, so with no positions the matrix is never
				// evaluated.
				String InvoiceType = doc.stringValue("BillingPeriod");
				// A position with an empty PositionType keeps "" here, which matches no rule
				// below.
				String PositionType = "";
				if (!position.getValue("PositionType").isNull())
					PositionType = position.stringValue("PositionType");
				if (InvoiceType.equals("Expense")) {
					// expense invoices accept every position type
				} else if (InvoiceType.equals("Closing")) {
					if (PositionType.equals("Expense")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("BillingPeriod", (byte) 2, ac.getCaption("Validity", "Expense positions are only allowed on Invoices of type \"Expense\""));
					}
				} else if (InvoiceType.equals("Partial")) {
					if (PositionType.equals("Expense")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("BillingPeriod", (byte) 2, ac.getCaption("Validity", "Expense positions are only allowed on Invoices of type \"Expense\""));
					} else if (PositionType.equals("Closing")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("BillingPeriod", (byte) 2, ac.getCaption("Validity", "Closing positions are only allowed on Invoices of types \"Expense\" and \"Closing\""));
					}
				} else if (InvoiceType.equals("Fixed")) {
					if (PositionType.equals("Expense")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("BillingPeriod", (byte) 2, ac.getCaption("Validity", "Expense positions are only allowed on Invoices of type \"Expense\""));
					} else if (PositionType.equals("Closing")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("BillingPeriod", (byte) 2, ac.getCaption("Validity", "Closing positions are only allowed on Invoices of types \"Expense\" and \"Closing\""));
					} else if (PositionType.equals("Partial")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("BillingPeriod", (byte) 2, ac.getCaption("Validity", "Partial positions are only allowed on Invoices of types \"Expense\", \"Closing\" and \"Partial\""));
					}
				}
			} catch (Exception ex) {
				ac.log(ex);
				if (val == null)
					val = new DocumentValidity(ac, (byte) 2, null);
				val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
			}
		}

		// begin and end of the accounting period must be set together
		if (doc.dateTimeValue("AccountingBegin") == null ^ doc.dateTimeValue("AccountingEnd") == null) {
			// Because == binds tighter than ^, this is reached when exactly one date is null.
			// Begin set with end empty gives false ^ true and is reported; both empty gives true ^
			// true and passes.
			if (val == null)
				val = new DocumentValidity(ac, (byte) 2, null);
			val.invalidateField("AccountingBegin", (byte) 2, ac.getCaption("Error", "If the begin of the invoice is set, so has to be the end and vice versa"));
		}

		if (val != null) {
			doc.setValidity(val);
			return false;
		}
		return true;
	}

	/**
	 * val is never assigned, so this always returns true and never changes doc.
	 */
	protected boolean acceptChange(Document doc) {
		DocumentValidity val = null;

		// no change checks defined yet
		if (val != null) {
			doc.setValidity(val);
			return false;
		}
		return true;
	}
}
