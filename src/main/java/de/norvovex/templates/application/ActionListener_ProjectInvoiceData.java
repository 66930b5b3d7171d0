/*
 * Validates a single invoice position document whenever the platform fires "ValidityChecking", and
 * collects every finding into one DocumentValidity that is stored back on the document. valid
 * first merges the generic DocumentValidator result with the document's current validity. It then
 * applies field rules chosen by PositionType and loads the linked "Document" to compare this
 * position with the other positions in that document's "ProjectInvoiceData" collection. Last, it
 * checks the position type against the linked document's BillingPeriod. Each check creates the
 * DocumentValidity on its first finding, so val stays null until some source supplies one.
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

/**
 * The event source must be a Document, because actionPerformed casts it without a check; any other
 * source throws ClassCastException.
 */
public class ActionListener_ProjectInvoiceData implements ExtendedActionListener {
	public void actionPerformed(ActionEvent e) throws Exception {
		Document d = (Document)e.getSource();

		// Only "ValidityChecking" does any work: "BeforeDelete" has an empty body and any other
		// command is ignored. The boolean from valid is dropped, so the result reaches the caller
		// only through the validity set on the document.
		if (e.getActionCommand().equals("ValidityChecking"))
			valid(d);
		else if (e.getActionCommand().equals("BeforeDelete"))
		{
			
		}
	}

	/**
	 * Returns true only when no DocumentValidity object exists at the end, whether it came from
	 * the generic validator, from the document's own validity or from the checks below; otherwise
	 * it stores that object on doc and returns false.
	 */
	protected boolean valid(Document doc) {
		
		Application ac = doc.getApplication();
		DocumentValidator docval = new DocumentValidator();
		DocumentValidity val = null;
		val = docval.validate(doc);
		
		// acceptChange assigns nothing and always returns true, and its result is ignored here.
		acceptChange(doc);
		
		// Adds the document's existing validity to the validator's result, or adopts it directly
		// when the validator returned null.
		if (val == null)
			val = doc.getValidity();
		else
			val.add(doc.getValidity());
		
		// A null PositionType skips every rule below, including the BillingPeriod check, so such a
		// document is judged only by the generic validation.
		if (doc.stringValue("PositionType")!=null) {
			// Fixed positions require Amount, Hours and Cost. Type, Percent and DocumentType, when
			// set, get level 1 entries with the "will be ignored" caption rather than the level 2
			// entries used for required fields and conflicts.
			if (doc.stringValue("PositionType").equals("Fixed")) {
				if (doc.getValue("Amount").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Amount", (byte) 2, ac.getCaption("Validity", "Feld muß gefüllt werden!"));
				}
				if (doc.getValue("Hours").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Hours", (byte) 2, ac.getCaption("Validity", "Feld muß gefüllt werden!"));
				}
				if (doc.getValue("Cost").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Cost", (byte) 2, ac.getCaption("Validity", "Feld muß gefüllt werden!"));
				}
				if (!doc.getValue("Type").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
					val.invalidateField("Type", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
				}
				if (!doc.getValue("Percent").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
					val.invalidateField("Percent", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
				}
				// DocumentType is a collection, so it counts as set when it holds at least one
				// entry instead of being tested with isNull.
				if (doc.collectionValue("DocumentType").size()>0) {
					if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
					val.invalidateField("DocumentType", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
				}
			} else if (doc.stringValue("PositionType").equals("Expense")) {
				// For Expense positions, Cost and Percent are ignored and DocumentType must hold
				// at least one entry. Amount is required when Type is set and ignored when Type is
				// empty; for example, Type set with Amount empty yields a level 2 entry on Amount.
				if (!doc.getValue("Cost").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
					val.invalidateField("Cost", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
				}
				if (!doc.getValue("Percent").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
					val.invalidateField("Percent", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
				}
				if (!doc.getValue("Type").isNull()) {
					if (doc.getValue("Amount").isNull()) {
						if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("Amount", (byte) 2, ac.getCaption("Validity", "Feld muß gefüllt werden!"));
					}
				} else
					if (!doc.getValue("Amount").isNull()) {
						if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
						val.invalidateField("Amount", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
					}
				if (doc.collectionValue("DocumentType").size()==0) {
					if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("DocumentType", (byte) 2, ac.getCaption("Validity", "Feld muß gefüllt werden!"));
				}
				// The linked "Document" is resolved here, again in the sibling check and once more
				// after the branch. Each lookup has its own try, so a failed load only adds a
				// "Could not load Document!" entry and validation goes on.
				DocumentLink link = doc.documentLinkValue("Document");
				link.setAccessControl(false);
				try {
					Document invoice = ac.getDocument(link);
					// When the target is a "Project", expense positions are blocked only if
					// BillingOnPeriodBegin is true. Any other target needs AccountingEnd set and a
					// CreateInvoiceDate not earlier than it, so a creation date equal to the
					// period end passes.
					if (invoice.getType().equals("Project"))
					{
						if (invoice.hasValue("BillingOnPeriodBegin") && invoice.booleanValue("BillingOnPeriodBegin"))
						{
							if (val == null)
								val = new DocumentValidity(ac, (byte) 2, null);
							val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Invoices with expense-positions cannot be created before accountingperiod end"));
						}
						
					} else {
						
						
					if (invoice.getValue("AccountingEnd").isNull()) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Invoices with expense-positions require accountingperiod end to be set"));
					} else if (invoice.dateValue("CreateInvoiceDate").compare(invoice.dateValue("AccountingEnd")) < 0) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Invoices with expense-positions cannot be created before accountingperiod end"));
					}
					}
				} catch (Exception ex) {
					// Catches a failed lookup as well as any exception thrown while reading the
					// loaded document's fields in the branch above.
					ac.log(ex);
					if (val == null)
						val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
				}
				
				// Rejects a second expense position on the same linked document when the two
				// DocumentType collections share any entry; siblings of other position types are
				// not compared.
				try {
					Document invoice = ac.getDocument(link);
					Collection positions = invoice.collectionValue("ProjectInvoiceData");
					
					for (int i = 0; i < positions.size(); i++) {
						DocumentLink positionLink = positions.get(i).documentLinkValue();
						// compare against every other position; an unsaved document is not listed yet
						if (doc.getState() == 0 || !positionLink.equals(new DocumentLink(doc))) {
							positionLink.setAccessControl(false);
							try {
								Document position = ac.getDocument(positionLink);
								if (position.stringValue("PositionType").equals("Expense")) {
									if (doc.collectionValue("DocumentType").containsAny(position.collectionValue("DocumentType"))) {
										if (val == null)
											val = new DocumentValidity(ac, (byte) 2, null);
										val.invalidateField("DocumentType", (byte) 2, ac.getCaption("Validity", "For this DocumentType already exists an expense-position"));
									}
								}
							} catch (Exception ex) {
								// A sibling that cannot be loaded is logged and reported on
								// "Document", and the loop moves on to the next sibling.
								ac.log(ex);
								if (val == null)
									val = new DocumentValidity(ac, (byte) 2, null);
								val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
							}
						}
					}
				} catch (Exception ex) {
					ac.log(ex);
					if (val == null)
						val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
				}
					
			} else if (doc.stringValue("PositionType").equals("Partial")) {
				// Partial positions require Percent, and the linked document may hold no other
				// Partial or Closing position.
				if (doc.getValue("Percent").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Percent", (byte) 2, ac.getCaption("Validity", "Feld muß gefüllt werden!"));
				}
				DocumentLink link = doc.documentLinkValue("Document");
				link.setAccessControl(false);
				try {
					Document invoice = ac.getDocument(link);
					Collection positions = invoice.collectionValue("ProjectInvoiceData");
					
					for (int i = 0; i < positions.size(); i++) {
						DocumentLink positionLink = positions.get(i).documentLinkValue();
						// Same rule as for Expense: this document is not compared with itself.
						if (doc.getState() == 0 || !positionLink.equals(new DocumentLink(doc))) {
							positionLink.setAccessControl(false);
							try {
								Document position = ac.getDocument(positionLink);
								// invalidateField is called once for each conflicting sibling, so
								// two existing Partial positions lead to two calls on
								// PositionType.
								if (position.stringValue("PositionType").equals("Partial")) {
									if (val == null)
										val = new DocumentValidity(ac, (byte) 2, null);
									val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "For this Invoice already exists a partial-position"));
								} else if (position.stringValue("PositionType").equals("Closing")) {
									if (val == null)
										val = new DocumentValidity(ac, (byte) 2, null);
									val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "For this Invoice already exists a closing-position"));
								}
							} catch (Exception ex) {
								ac.log(ex);
								if (val == null)
									val = new DocumentValidity(ac, (byte) 2, null);
								val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
							}
						}
					}
				} catch (Exception ex) {
					ac.log(ex);
					if (val == null)
						val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
				}
			} else if (doc.stringValue("PositionType").equals("Closing")) {
				// Closing positions ignore Percent and use the same sibling rule as Partial
				// positions. Together the two branches let at most one Partial or Closing position
				// per linked document pass without a conflict entry.
				if (!doc.getValue("Percent").isNull()) {
					if (val == null) val = new DocumentValidity(ac, (byte) 1, null);
					val.invalidateField("Percent", (byte) 1, ac.getCaption("Validity", "Field will be ignored"));
				}
				DocumentLink link = doc.documentLinkValue("Document");
				link.setAccessControl(false);
				try {
					Document invoice = ac.getDocument(link);
					Collection positions = invoice.collectionValue("ProjectInvoiceData");
					
					for (int i = 0; i < positions.size(); i++) {
						DocumentLink positionLink = positions.get(i).documentLinkValue();
						if (doc.getState() == 0 || !positionLink.equals(new DocumentLink(doc))) {
							positionLink.setAccessControl(false);
							try {
								Document position = ac.getDocument(positionLink);
								if (position.stringValue("PositionType").equals("Partial")) {
									if (val == null)
										val = new DocumentValidity(ac, (byte) 2, null);
									val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "For this Invoice already exists a partial-position"));
								} else if (position.stringValue("PositionType").equals("Closing")) {
									if (val == null)
										val = new DocumentValidity(ac, (byte) 2, null);
									val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "For this Invoice already exists a closing-position"));
								}
							} catch (Exception ex) {
								ac.log(ex);
								if (val == null)
									val = new DocumentValidity(ac, (byte) 2, null);
								val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
							}
						}
					}
				} catch (Exception ex) {
					ac.log(ex);
					if (val == null)
						val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
				}
			} else {
					// Any other non-null PositionType is rejected on PositionType, but it still
					// goes through the BillingPeriod check below, where it matches none of the
					// forbidden types.
					if (val == null) val = new DocumentValidity(ac, (byte) 2, null);
					val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Option not implemented yet"));
			}

			// Allowed position types depend on the linked document's BillingPeriod. Expense allows
			// all of them, Closing allows all but Expense, Partial allows Fixed and Partial, and
			// Fixed allows only Fixed; a BillingPeriod not listed adds nothing. Example: a Closing
			// position on a Partial invoice reaches the second test under Partial and gets a level
			// 2 entry on PositionType.
			DocumentLink link = doc.documentLinkValue("Document");
			link.setAccessControl(false);
			try {
				Document Invoice = ac.getDocument(link);
				String InvoiceType = Invoice.stringValue("BillingPeriod");
				String PositionType = doc.stringValue("PositionType");
				if (InvoiceType.equals("Expense")) {
					// expense invoices accept every position type
				} else if (InvoiceType.equals("Closing")) {
					if (PositionType.equals("Expense")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Expense positions are only allowed on Invoices of type \"Expense\""));
					}
				} else if (InvoiceType.equals("Partial")) {
					if (PositionType.equals("Expense")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Expense positions are only allowed on Invoices of type \"Expense\""));
					} else if (PositionType.equals("Closing")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Closing positions are only allowed on Invoices of types \"Expense\" and \"Closing\""));
					}
				} else if (InvoiceType.equals("Fixed")) {
					if (PositionType.equals("Expense")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Expense positions are only allowed on Invoices of type \"Expense\""));
					} else if (PositionType.equals("Closing")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Closing positions are only allowed on Invoices of types \"Expense\" and \"Closing\""));
					} else if (PositionType.equals("Partial")) {
						if (val == null)
							val = new DocumentValidity(ac, (byte) 2, null);
						val.invalidateField("PositionType", (byte) 2, ac.getCaption("Validity", "Partial positions are only allowed on Invoices of types \"Expense\", \"Closing\" and \"Partial\""));
					}
				}
			} catch (Exception ex) {
				// Reached when loading the document or reading its fields throws; the entry goes
				// on "Document", not on PositionType.
				ac.log(ex);
				if (val == null)
					val = new DocumentValidity(ac, (byte) 2, null);
				val.invalidateField("Document", (byte) 2, ac.getCaption("Validity", "Could not load Document!"));
			}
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
