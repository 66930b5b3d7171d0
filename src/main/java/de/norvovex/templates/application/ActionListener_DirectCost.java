/*
 * Handles the lifecycle events of a direct cost document, choosing a branch by the event's action
 * command. On creation it fills defaults from the current user and the configuration. It refuses
 * deletion once the cost is cashed up. During validity checking it keeps the net amount and the
 * gross amount consistent with the linked value added tax rate. A helper merges all findings into
 * one validity object that is stored on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_DirectCost
		implements
		ExtendedActionListener
{


	public void actionPerformed(ActionEvent e) throws Exception
	{

		Document document = (Document)e.getSource();

		// Action commands other than the four tested here fall through and are ignored.
		if(e.getActionCommand().equals("AfterCreate")) {

			Application application = document.getApplication();
			Projectile projectile = (Projectile)application.getData("Projectile");

			// Set default values from the current user
			Document user = projectile.getUser();
			if(user != null) {
				Value employee = user.getValue("Employee");
				// The Employee field receives a link to the user document itself.
				document.setValue("Employee", new DocumentLink(user));
			}

			DateTime today = application.now();
			document.setValue("Date", new Value(today,(byte) 4));

			Document config = projectile.getConfig();
			if(config != null) {
				Value country = config.getValue("Country");
				Value currency = config.getValue("Currency");
				if(country != null) {
					
					// Retrieve tax for given country and date
					
					Document tax = projectile.getTax(country.stringValue(),application.now());
					// The tax lookup uses the country as a string and the current time, so the
					// linked tax is the one found for the creation moment.
					if(tax != null) {
						document.setValue("ValueAddedTax", new DocumentLink(tax));
					}
					
				}
				
				// Set the operating currency from the configuration
				
				DocumentLink currencyLink = config.documentLinkValue("Currency");
				if(currencyLink != null) {
					document.setValue("Currency", currencyLink);
				}
				
			}

			// CashUp is only written when the document type has that field, so a new copy never
			// starts out as already cashed up.
			if(document.hasValue("CashUp")) {
				// Reset value for cash up
				document.setValue("CashUp", new Value(false));
			}

		} else if(e.getActionCommand().equals("BeforeDelete")) {

			Application application = document.getApplication();
			
			// Do not allow to delete already cashed up direct costs in order to preserve
			// integrity.
			
			boolean isBilled = false;
			// A missing or null CashUp counts as not billed.
			if(document.getValue("CashUp") != null && !document.getValue("CashUp").isNull()) {
				isBilled = document.booleanValue("CashUp");
			}
			
			// If the direct cost is already cashed up it may not be deleted
			if(isBilled) {
				// The display name fills the $0 placeholder of the localized message, and throwing
				// ends the handler before any deletion work.
				throw new ApplicationException(new LocalizedString("Error","This direct cost has already been invoiced and may not be deleted: '$0'",document.getDisplayName()));
			}

		} else if(e.getActionCommand().equals("ValidityChecking")) {
			valid(document);

		} else if(e.getActionCommand().equals("AcceptChange")) {

			acceptChange(document);
		}
	}


	/**
	 * Returns false whenever any validity object remains after merging the validator's result,
	 * this method's own checks and the document's current validity. Only a null result counts as
	 * valid.
	 */
	protected boolean valid(Document document)
	{

		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);

		
		// Make sure amount and amountTotal are always correct

		// Read current values of netto amount and total amount
		double net = document.doubleValue("Amount");
		double gros = document.doubleValue("AmountTotal");

		// If no tax is linked or the lookup fails, vat stays 0 and the gross amount equals the net
		// amount.
		double vat = 0;
		
		Value vatNew = document.getValue("ValueAddedTax");
		Value vatOld = document.getValue("ValueAddedTax");

		try {
			Document vatDocument = application.getDocument(document.documentLinkValue("ValueAddedTax"));
			if(vatDocument != null) {
				vat = vatDocument.doubleValue("TaxAmount"); // VAT in %
			}
		} catch(Exception ex) {
			application.handleException(ex);
		}

		double netOld = net;
		double grosOld = gros;
		try {
			// For a stored document, a reloaded copy supplies the saved amounts and tax link. For
			// a new one the old amounts are 0, so any non-zero entry counts as changed. If the
			// reload throws, the old values keep the current ones and nothing counts as changed.
			if(document.getState() != 0) {
				Document olddocument = new DocumentImpl(document);
				olddocument.cloneFrom(document, true, false);
				olddocument.reload();
				netOld = olddocument.doubleValue("Amount");
				grosOld = olddocument.doubleValue("AmountTotal");
				vatOld = olddocument.getValue("ValueAddedTax");
			} else {
				// new document
				netOld = 0;
				grosOld = 0;
			}
		} catch(DatastoreException ex) {
			ExceptionHandler.handle(ex);
		}

		boolean netChanged = net!=netOld;
		boolean grosChanged = gros!=grosOld;
		boolean vatChanged = !vatOld.compareTo((byte) 0,vatNew);

		// The net amount wins when both were edited. For example, net 100 with vat 19 gives a
		// total of 100 × 119 / 100 = 119, rounded to 6 decimals.
		if(netChanged || vatChanged) {
			Value total = new Value(net*(100+vat)/100.0);
			total.round(6);
			document.setValue("AmountTotal",total);
		} else if(grosChanged || vatChanged) {
			Value netto = new Value(gros*100/(100+vat));
			netto.round(6);
			document.setValue("Amount",netto);
		}
		
		// check whether this direct cost was not yet billed.
		boolean isBilled = false;
		if(document.getValue("CashUp") != null && !document.getValue("CashUp").isNull()) {
			isBilled = document.booleanValue("CashUp");
		}

		// If the direct cost is already cashed up it may not be altered
		if(isBilled && (netChanged || grosChanged)) {
			String message = application.getCaption("Error", "This direct cost has already been invoiced and may not be altered");
			if(validity==null) {
				validity = new DocumentValidity(application,(byte) 2,null);
			} else {
				validity.add(document.getValidity());
			}
			validity.invalidateField("Amount",(byte) 2,message);
		}

		acceptChange(document);

		if(validity==null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}
		if(validity!=null) {
			document.setValidity(validity);
			return false;
		} else
			return true;
	}

	/**
	 * With validity fixed at null, this returns true and leaves the document's validity as it is.
	 */
	protected boolean acceptChange(Document document)
	{
		// Accept user inputs and/or compute dependant values here
		DocumentValidity validity = null; // DEFAULT

		if(validity!=null) {
			document.setValidity(validity);
			return false;
		} else
			return true;
	}
}
