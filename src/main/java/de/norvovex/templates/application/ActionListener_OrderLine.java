/*
 * Handles lifecycle events of an order line. AfterCreate links a default value-added-tax document
 * for the configured country. A change of item or quantity fills the description and the internal
 * amount from the item's purchase price. ValidityChecking keeps the internal (net) and external
 * (gross) amounts consistent with the tax rate, judging what changed against the stored version.
 * AfterUpdate and AfterDelete save the linked Order document again.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 *
 * The listener for all events
 *
 */

public class ActionListener_OrderLine implements ExtendedActionListener {

	/**
	 * Invoked when an action occurs.
	 */

	public void actionPerformed(ActionEvent e) throws Exception {

		Document dc = (Document) e.getSource();

		// ---------------------------------------- AfterCreate

		if (e.getActionCommand().equals("AfterCreate")) {

			Application application = dc.getApplication();
			Projectile projectile = (Projectile) application.getData("Projectile");

			// default valueaddedtax

			Document configDoc = projectile.getConfig();
			// The tax default needs a config document, its Country value and a tax document that
			// getTax returns for that country and the current date. If any of these is missing,
			// ValueAddedTax stays empty.
			if (configDoc != null) {

				Value countryVal = configDoc.getValue("Country");
				configDoc.getValue("Currency");

				if (countryVal != null) {

					Document taxDoc = projectile.getTax(countryVal.stringValue(), new DateTime());
					if (taxDoc != null) {
						dc.setValue("ValueAddedTax", new DocumentLink(taxDoc));
					}
				}

			}
			// ---------------------------------------- OnChange Item
		}

		else if (e.getActionCommand().equals("OnChange_Item") ||
				 e.getActionCommand().equals("OnChange_NumberItem") ) {

			Application application = dc.getApplication();
			Document item = null;
			// The quantity defaults to 1 and is written back to NumberItem when that field is
			// empty.
			int numberItem = 1;

			
			// numberItem
			if (dc.getValue("NumberItem").isNull()) {
				dc.setValue("NumberItem", new Value(numberItem));
			} else {
				numberItem = dc.intValue("NumberItem");
			}
			
		
			// price and description of item
			
			if (!dc.getValue("Item").isNull()) {
				DocumentLink link= dc.documentLinkValue("Item");
				link.setAccessControl(false);
			
				try {
					item = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			
					
				// The internal amount is the quantity times the item's purchase price, for example
				// 3 × 12.50 = 37.50. The item's description replaces the line's description.
				dc.setValue("AmountInternal", numberItem * item.doubleValue("PurchasePrice"));
				dc.setValue("Description", item.stringValue("Description"));

			}

		}

		// ---------------------------------------- ValidityChecking

		else if (e.getActionCommand().equals("ValidityChecking")) {

			valid(dc);

		}

		// ---------------------------------------- AcceptChange

		else if (e.getActionCommand().equals("AcceptChange")) {

			acceptChange(dc);

		}

		// --------------------------------------- AfterInsert

		else if (e.getActionCommand().equals("AfterInsert")) {

		}

		// --------------------------------------- AfterUpdate

		else if (e.getActionCommand().equals("AfterUpdate")) {
			
			Application application = dc.getApplication();
			
			// The order is re-saved only when the line links to one, so changes to this line can
			// reach the order document.
			if (dc.getValue("Order").documentLinkValue() != null) {
				try {
					Document doc = application
							.getDocument(dc.getValue("Order").documentLinkValue(), true);
					doc.save(true);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}

		}

		// ---------------------------------------- BeforeDelete

		else if (e.getActionCommand().equals("BeforeDelete")) {

		}	
		
		// ---------------------------------------- AfterDelete
		
		else if (e.getActionCommand().equals("AfterDelete")) {
			
			Application application = dc.getApplication();
			
    		// A DataNotFoundException for the order is ignored. Other datastore and access errors
    		// go to handleException.
    		try {	
    			
    			DocumentLink link = dc.getValue("Order")
				.documentLinkValue();
    			
    			link.setDocument(null);
	    		
    			Document doc = application.getDocument(link);
    			
	    		// force to load document

				doc.reload();

				doc.save(true);
    			
    		} catch (DataNotFoundException ex) {

				// nothing to do here
    		
    		} catch (DatastoreException ex) {
    			application.handleException(ex);
    		} catch (AccessException ex) {
    			application.handleException(ex);
    		}
    		
    				

		}

	}

	// ------------------------------------ validity

	protected boolean valid(Document dc) {

		// Application etc.

		Application application = dc.getApplication();

		// get the validator

		DocumentValidator validator = new DocumentValidator();
		// Validation starts with the framework validator, and the amount fields are recalculated
		// before its result is merged with the document's validity.
		DocumentValidity validity = validator.validate(dc);

		// ---------------

		// Value amounts

		double amountInternal = dc.doubleValue("AmountInternal");
		double amountExternal = dc.doubleValue("AmountExternal");
		double tax = 0;
		Value valueValuadAddedTax = dc.getValue("ValueAddedTax");

		// Both tax values start as the current link. The original one is replaced by the stored
		// value only for a saved document, so on a new line taxChanged starts out false.
		Value valueValuadAddedTaxOrig = dc.getValue("ValueAddedTax");

		// TaxAmount is used as a percentage. Any failure to load the tax document is handled and
		// leaves tax at 0, which makes gross equal net.
		try {

			// get Tax document

			Document taxDoc = application
					.getDocument(dc.documentLinkValue("ValueAddedTax"));
			if (taxDoc != null) {
				tax = taxDoc.doubleValue("TaxAmount");
			}

		} catch (Exception ex) {
			application.handleException(ex);
		}

		double amountInternalOriginal = amountInternal;
		double amountExternalOriginal = amountExternal;

		try {

			// compare with the stored state unless the document is new
			if (dc.getState() != 0) {
				// For a saved document, a clone is reloaded to read the stored amounts and tax
				// link for comparison. For a new one the originals are 0, so any non-zero amount
				// counts as changed.
				Document originalDc = new DocumentImpl(dc);
				originalDc.cloneFrom(dc, true, false);
				originalDc.reload();
				amountInternalOriginal = originalDc.doubleValue("AmountInternal");
				amountExternalOriginal = originalDc.doubleValue("AmountExternal");
				valueValuadAddedTaxOrig = originalDc.getValue("ValueAddedTax");
			} else {
				amountExternalOriginal = 0.0;
				amountInternalOriginal = 0.0;
			}

		} catch (DatastoreException ex2) {
			ExceptionHandler.handle(ex2);
		}

		boolean internalChanged = (amountInternal != amountInternalOriginal);
		boolean externalChanged = (amountExternal != amountExternalOriginal);
		// taxChanged is true when compareTo reports the stored and current tax values as not
		// matching.
		boolean taxChanged = !(valueValuadAddedTaxOrig.compareTo((byte) 0, valueValuadAddedTax));

		Value value;

		// The net amount wins when it or the tax changed and it is positive, for example 200 at 19
		// gives 238. Otherwise a changed gross or tax gives the net, for example 238 at 19 gives
		// 200. A net changed to 0 with nothing else changed recalculates nothing.
		if ((internalChanged || taxChanged) && amountInternal > 0) { // Recalculate Total
			value = new Value(amountInternal * (100.0 + tax) / 100.0);
			// Rounding to six decimals keeps values like 200 × 1.19 from carrying floating-point
			// noise into the stored amount.
			value.round(6);
			dc.setValue("AmountExternal", value);
		} else if (externalChanged || taxChanged) {
			value = new Value(amountExternal * 100.0 / (100.0 + tax));
			value.round(6);
			dc.setValue("AmountInternal", value);
		}

		// ---------------

		acceptChange(dc);

		if (validity == null) {
			validity = dc.getValidity();
		} else {
			validity.add(dc.getValidity());
		}

		// Any non-null validity, including one carried over from the document, makes the check
		// fail.
		if (validity != null) {
			dc.setValidity(validity);
			return false;
		}

		return true;

	}

	// ------------------------------------ accepting values

	protected boolean acceptChange(Document dc) {

		// The local validity is always null, so this method always returns true.
		DocumentValidity validity = null;
		if (validity != null) {
			dc.setValidity(validity);
			return false;
		}
		return true;
	}

}
