/*
 * Handles events of a period cost position. AfterCreate sets the same country-based tax default as
 * order lines. ValidityChecking keeps AmountPart (net) and AmountPartTotal (gross) consistent with
 * the tax rate, comparing them against the stored version. AfterUpdate and BeforeDelete save the
 * linked PeriodCost document again whenever the position links to one.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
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

public class ActionListener_PeriodCostPosition implements ExtendedActionListener {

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
			// The tax default needs a config document, its Country value and a tax document for
			// that country and today. Otherwise ValueAddedTax stays empty.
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

			// nothing to do here

		}

		// --------------------------------------- AfterUpdate

		else if (e.getActionCommand().equals("AfterUpdate")) {
			
			Application application = dc.getApplication();
			
			// After an update, the linked PeriodCost is loaded and saved again.
			if (dc.getValue("PeriodCost").documentLinkValue() != null) {
				try {
					Document doc = application
							.getDocument(dc.getValue("PeriodCost").documentLinkValue(), true);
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

			Application application = dc.getApplication();
			
			// On delete, the PeriodCost is saved again while this position still exists.
			if (dc.getValue("PeriodCost").documentLinkValue() != null) {
				try {
					Document doc = application
							.getDocument(dc.getValue("PeriodCost").documentLinkValue(), true);
					doc.save(true);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
			}

		}

	}

	// ------------------------------------ validity

	protected boolean valid(Document dc) {

		// Application etc.

		Application application = dc.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");

		// get the validator

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(dc);

		// ---------------

		double amountPart = dc.doubleValue("AmountPart");
		double amountPartTotal = dc.doubleValue("AmountPartTotal");
		double tax = 0;
		Value valuetax = dc.getValue("ValueAddedTax");
		// taxOrig starts equal to the current link and is replaced by the stored value only for
		// saved documents, so on a new position taxChanged starts out false.
		Value taxOrig = dc.getValue("ValueAddedTax");
		// Any exception while reading the tax document is handled and leaves tax at 0, making net
		// and gross equal.
		try {

			// get Tax document
			Document taxDoc = application.getDocument(dc.documentLinkValue("ValueAddedTax"));
			if (taxDoc != null) {
				tax = taxDoc.doubleValue("TaxAmount");
			}

		} catch (Exception ex) {
			application.handleException(ex);
		}

		double amountPartOrig = amountPart;
		double amountPartTotalOrig = amountPartTotal;

		try {

			// compare with the stored state unless the document is new
			if (dc.getState() != 0) {
				// For a saved document, a reloaded clone supplies the stored values. For a new one
				// the originals are 0, so any non-zero amount counts as changed.
				Document originalDc = new DocumentImpl(dc);
				originalDc.cloneFrom(dc, true, false);
				originalDc.reload();
				amountPartOrig = originalDc.doubleValue("AmountPart");
				amountPartTotalOrig = originalDc.doubleValue("AmountPartTotal");
				taxOrig = originalDc.getValue("ValueAddedTax");
			} else {
				amountPartTotalOrig = 0.0;
				amountPartOrig = 0.0;
			}

		} catch (DatastoreException ex2) {
			ExceptionHandler.handle(ex2);
		}

		boolean netChanged = (amountPart != amountPartOrig);
		boolean totalChanged = (amountPartTotal != amountPartTotalOrig);
		// taxChanged is true when compareTo reports the stored and current tax values as not
		// matching.
		boolean taxChanged = !(taxOrig.compareTo((byte) 0, valuetax));

		Value value;

		// AmountPart (net) takes precedence. If it changed, or the tax changed, and it is
		// positive, or if it changed while the total did not, the total is derived from it:
		// 200 at 7% → 214. Otherwise a changed total yields the net: 214 at 7% → 200.
		if (((netChanged || taxChanged) && amountPart > 0) || (netChanged && !totalChanged)) { // Recalculate Total
			// The second clause also catches a net amount changed to zero or below while the total
			// stayed the same, for example net set to 0 also sets the total to 0.
			value = new Value(amountPart * (100.0 + tax) / 100.0);
			// Both directions round to six decimals before writing.
			value.round(6);
			dc.setValue("AmountPartTotal", value);
		} else if (totalChanged || taxChanged) {
			value = new Value(amountPartTotal * 100.0 / (100.0 + tax));
			value.round(6);
			dc.setValue("AmountPart", value);
		}

		// ---------------

		acceptChange(dc);

		if (validity == null) {
			validity = dc.getValidity();
		} else {
			validity.add(dc.getValidity());
		}

		// Any non-null validity, including the document's own, makes the check fail.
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
