/*
 * Handles lifecycle events of an order header, picking the branch by comparing the action command
 * string. On AfterCreate it links the logged-in user as employee, stamps the order date and sets
 * the status to Open. On BeforeInsert and BeforeUpdate it loads every linked order line and writes
 * the summed internal and external amounts into OrderAmount and OrderTotal. ValidityChecking runs
 * the framework validator plus a begin/end date pairing rule, and AcceptChange returns true
 * without touching the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * The listener for all events
 */

public class ActionListener_OrderHeader
		implements
			ExtendedActionListener {

	/**
	 * Invoked when an action occurs.
	 */

	public void actionPerformed(ActionEvent e) throws Exception {

		// The event source is cast to Document, so each event reaching this listener must carry
		// the affected document.
		Document dc = (Document) e.getSource();

		// ---------------------------------------- AfterCreate

		if (e.getActionCommand().equals("AfterCreate")) {

			Application application = dc.getApplication();
			// The shared Projectile object is stored in application data under this key. When
			// getUser returns null, Employee is left unset.
			Projectile projectile = (Projectile) application.getData("Projectile");

			// logged user as employee

			Document employeeDoc = projectile.getUser();
			if (employeeDoc != null) {
				employeeDoc.getValue("Employee");
				dc.setValue("Employee", new DocumentLink(employeeDoc));
			}

			// for accounting and statistics

			DateTime now = new DateTime();
			// The creation moment becomes the order date, and every new order starts as Open.
			dc.setValue("OrderDate", new Value(now, (byte) 4) );

			dc.setValue("OrderStatus",new Value("Open"));
            

		}

		// ---------------------------------------- BeforeInsert

		else if (e.getActionCommand().equals("BeforeInsert") || e.getActionCommand().equals("BeforeUpdate")) {

			Application application = dc.getApplication();
			// Both totals start at zero, so an order without lines saves 0 in OrderAmount and
			// OrderTotal.
			double total_order_internal = 0;
			double total_order_external = 0;

			// order lines
			Collection orderlines = dc.collectionValue("OrderLines");
			for (int i = 0; i < orderlines.size(); i++) {

				// get OrderLine Document
				Value orderlineValue = orderlines.get(i);
				DocumentLink link = orderlineValue.documentLinkValue();
				link.setAccessControl(false);

				Document orderline = null;
				// When loading a line fails, the exception goes to handleException and orderline
				// stays null, so that line adds nothing to either total.
				try {
					orderline = application.getDocument(link);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}

				// sum up AmountInternal and AmountExternal
				if (orderline != null) {
					// Empty amounts are skipped instead of being read as numbers. For example,
					// lines with internal amounts 100, 50.5 and one empty value sum to 150.5.
					if (!orderline.getValue("AmountInternal").isNull()) {
						double amount = orderline.doubleValue("AmountInternal");
						total_order_internal = total_order_internal + amount;
					}
					if (!orderline.getValue("AmountExternal").isNull()) {
						double amount = orderline.doubleValue("AmountExternal");
						total_order_external = total_order_external + amount;
					}
				}
			}

			// set Value OrderAmount in Document

			Value value = new Value(total_order_internal);
			// The sums are rounded to six decimals and written into the existing field values
			// rather than replacing them.
			value.round(6);
			dc.getValue("OrderAmount").setValue(value.doubleValue());

			// set Value OrderTotal in Document
			value = new Value(total_order_external);
			value.round(6);
			dc.getValue("OrderTotal").setValue(value.doubleValue());

		}

		// ---------------------------------------- BeforeDelete

		else if (e.getActionCommand().equals("BeforeDelete")) {

		}

		// ---------------------------------------- ValidityChecking

		else if (e.getActionCommand().equals("ValidityChecking")) {

			valid(dc);

		}

		// ---------------------------------------- AcceptChange

		else if (e.getActionCommand().equals("AcceptChange")) {

			acceptChange(dc);

		}

		// ---------------------------------------- AfterInsert

		else if (e.getActionCommand().equals("AfterInsert")) {

		}

		// ---------------------------------------- BeforeDelete

		else if (e.getActionCommand().equals("BeforeDelete")) {

		}

	}

	// ------------------------------------ validity

	protected boolean valid(Document dc) {

		// Get Application etc.

		Application application = dc.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");

		// get the validator
		DocumentValidator validator = new DocumentValidator();
		// A null result from the validator is treated as no errors. Any non-null result, together
		// with the document's own validity, decides the outcome below.
		DocumentValidity validity = validator.validate(dc);

		// ---------------

		acceptChange(dc);

		// The validator's findings are merged with whatever validity the document already holds.
		// If only one of them exists, that one is used.
		if (validity == null) {
			validity = dc.getValidity();
		} else {
			validity.add(dc.getValidity());
		}

		// ---------------

		// begin and end must be set together
		if (dc.getValue("DateBegin") != null && dc.getValue("DateEnd") != null) {
			DateTime beginDate = null;
			DateTime endDate = null;
			beginDate = dc.dateValue("DateBegin");
			endDate = dc.dateValue("DateEnd");
			if (beginDate != null && endDate == null || beginDate == null && endDate != null) {
				if (validity == null) {
					// A validity object is created only when none exists yet, so that the field
					// error can be attached to it.
					validity = new DocumentValidity(application, (byte) 2, null);
				}
				validity.invalidateField("DateBegin", (byte) 2,
						application.getCaption("Error",
						"If the begin of the foreign invoice is set, so has to be the end and vice versa"));
			}
		}

		// Any non-null validity fails the check, even one taken unchanged from the document.
		if (validity != null) {
			dc.setValidity(validity);
			return false;
		}
		return true;
	}

	// ------------------------------------ accepting values

	protected boolean acceptChange(Document dc) {

		// The local validity is always null here, so this method always returns true and never
		// changes the document.
		DocumentValidity validity = null;
		if (validity != null) {
			dc.setValidity(validity);
			return false;
		}
		return true;
	}

}
