/*
 * Handles events of a payment document. When the linked invoice changes on a payment that has not
 * been saved yet, it copies the invoice's description, total, cash discount and project, and
 * computes the discounted sum. ValidityChecking recomputes Sum and Difference from the payment's
 * own fields before running the framework validator and merging its result with the document's
 * validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * 
 * The listener for all events
 * 
 */

public class ActionListener_Payment implements ExtendedActionListener {

	/**
	 * Invoked when an action occurs.
	 */

	public void actionPerformed(ActionEvent e) throws Exception {

		Document dc = (Document) e.getSource();

		// ---------------------------------------- AfterCreate

		if (e.getActionCommand().equals("AfterCreate")) {

			dc.getApplication();

		}
		// ---------------------------------------- OnChange Invoice
		
		else if (e.getActionCommand().equals("OnChange_Invoice")) {
			
			Application application = dc.getApplication();
			
			
			// only for new payments
			if (dc.getValue("Invoice").documentLinkValue() != null && dc.getState() == 0) {

		        Document document_invoice = null;

				try {
					document_invoice = application.getDocument(dc
							.getValue("Invoice").documentLinkValue());
					
					Value description = document_invoice.getValue("Description");
					Value amount = document_invoice.getValue("InvoiceTotal");
					Value skonto = document_invoice.getValue("CashDiscount");
					Value project = document_invoice.getValue("Project");
					
					double invoicetotal = 0.0;
					double cashdiscount = 0.0;
					double sum = 0.0;
					invoicetotal = amount.doubleValue();
					cashdiscount = skonto.doubleValue();
                    
					// CashDiscount is a percentage taken off the total, for example 1000 at 2
					// gives 980.
					sum = invoicetotal * (100 - cashdiscount) / 100;
					
					dc.setValue("Description", description);
		    		// The invoice's InvoiceTotal lands in the payment's InvoiceTotals field, which
		    		// valid later reads back.
		    		dc.setValue("InvoiceTotals", amount);
					dc.setValue("CashDiscount",  skonto);
					dc.setValue("Sum", sum);
					dc.setValue("Project",  project);					

		        } catch (DataNotFoundException ex) {

					// nothing to do here
		        
		        } catch (DatastoreException ex) {
		        	application.handleException(ex);
		        } catch (AccessException ex) {
		        	application.handleException(ex);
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

		}
		// ---------------------------------------- BeforeDelete

		else if (e.getActionCommand().equals("BeforeDelete")) {

		}

	}

	// ------------------------------------ validity

	protected boolean valid(Document dc) {

		// Application etc.

		Application application = dc.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");

		// ---------------

		double invoicetotal = 0.0;
		double receipt = 0.0;
		double cashdiscount = 0.0;
		double sum = 0.0;
		  
		// The payment's own fields are read, so values edited after copying from the invoice are
		// the ones used.
		invoicetotal = dc.getValue("InvoiceTotals").doubleValue();
        receipt = dc.getValue("Receipt").doubleValue();
		cashdiscount = dc.getValue("CashDiscount").doubleValue();
		
		// For example, total 1000, discount 2 and receipt 950 give Sum 980 and Difference 30.
		// Difference is positive when less than the sum was received.
		sum = invoicetotal * (100 - cashdiscount) / 100;
		
		dc.setValue("Sum", new Value(sum));
		dc.setValue("Difference", new Value(sum - receipt));
		// get the validator

		DocumentValidator validator = new DocumentValidator();
		// The validator runs after Sum and Difference have been written, so it sees the recomputed
		// values.
		DocumentValidity validity = validator.validate(dc);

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
