/*
 * Event handlers for contract documents. On creation they fill in VAT and currency from the
 * Projectile configuration, and a customer's own VAT then replaces the configured tax. A Project
 * change copies the project's customer data into new contracts, and Amount or Period changes
 * recompute NormalizedByYear for the current calendar year. The validity check keeps Amount,
 * AmountTotal and VAT consistent, either from the positions or by comparing the stored values with
 * the edited ones.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Contract;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_Contract extends DefaultActionListener {

	public void afterCreate(ActionEvent actionEvent, Document contract) throws Exception {
		
		Application application = contract.getApplication();
    	Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
    	Document config = projectile.getConfig();
    	// Without a configuration document, no default tax or currency is set, but the customer
    	// VAT lookup below still runs.
    	if(config != null){
    		Value country = config.getValue("Country");
    		config.getValue("Currency");
    		if(country != null){
    			// The tax is looked up for the configured country as of the current moment.
    			Document tax = projectile.getTax(country.stringValue(), new DateTime(), contract);
    			if(tax!=null){
    				contract.setValue("ValueAddedTax", new DocumentLink(tax));
    			}
    		}
    		DocumentLink link = config.documentLinkValue("Currency");
    		if (link != null) {
    			contract.setValue("Currency", link);
    		}
    		
    	}

		// vat vom kunden holen
		Document customer = null;
		// Runs after the configuration defaults, so a customer's non-null ValueAddedTax overrides
		// the tax taken from the configuration.
		if(!contract.getValue("Customer").isNull()){
			try {
				DocumentLink customerLink = contract.getValue("Customer").documentLinkValue();
				customerLink.setAccessControl(false);
				
				customer = application.getDocument(customerLink);
			} catch (DatastoreException ex) {
				// A load failure is passed to the application, and customer stays null, so the VAT
				// override is skipped.
				application.handleException( ex );
			} catch (AccessException ex) {
				application.handleException( ex );
			}
			if((customer!=null)){
	    		if(customer.hasValue("ValueAddedTax") && !customer.getValue("ValueAddedTax").isNull()){
					Value vat = customer.getValue("ValueAddedTax");
					contract.setValue("ValueAddedTax", vat);
					
		    	}
    		}
		}

	}
	
	public void onChange_Project(ActionEvent actionEvent, Document contract) throws Exception {
    	
    	// define the code to be executed when the Project field is changed.
    	// always use setValue to change field values of documents.
    	
    	
    	Application application =contract.getApplication();
    	
    	// Clearing Project changes nothing; values copied earlier stay in the contract.
    	if(!contract.getValue("Project").isNull()){
    	 Document project = null;
	        DocumentLink projectLink = contract.getValue("Project").documentLinkValue();
	        projectLink.setAccessControl(false);
	        try {
				project = application.getDocument(projectLink);
			} catch (DatastoreException ex) {
				application.handleException( ex );
			} catch (AccessException ex) {
				application.handleException( ex );
			}
			// Customer, Contact and OrderNumber are copied only when the state is 0, which this
			// class treats as a contract not yet stored, since the validity check reloads stored
			// values only for a nonzero state.
			if(contract.getState() == 0 && project!=null){
	
				
				//--------------------------------------		
				// Bei Neuanlage des Vertrags, Felder neu belegen		
				
					//always fill values from project: customer, contact, orderNumber
					Value customer =  project.getValue("Customer");
					Value contact = project.getValue("Contact");
					Value orderNumber = null;
					if(project.hasValue("OrderNumber")){
						orderNumber = project.getValue("OrderNumber");
					}
					
					// These fields are overwritten with the project's values even when those
					// values are empty.
					contract.setValue("Customer", customer);
					contract.setValue("Contact", contact);
					// OrderNumber is copied only if both the project and the contract document
					// types define that field.
					if(orderNumber !=null && contract.hasValue("OrderNumber")){
						contract.setValue("OrderNumber", orderNumber);
					}
	
			 }	        
			
		        // vat vom kunden holen
				if((project!=null) && !project.getValue("Customer").isNull()){
					Document customer = null;
		    		try {
		    			// Unlike the copy above, the customer's VAT is taken on every Project
		    			// change, whether the contract is new or not.
		    			DocumentLink customerLink = project.getValue("Customer").documentLinkValue();
		    			customerLink.setAccessControl(false);
						customer = application.getDocument(customerLink);
					} catch (DatastoreException ex) {
						application.handleException( ex );
					} catch (AccessException ex) {
						application.handleException( ex );
					}
					if((customer!=null)){
			    		if(customer.hasValue("ValueAddedTax") && !customer.getValue("ValueAddedTax").isNull()){
							Value vat = customer.getValue("ValueAddedTax");
							contract.setValue("ValueAddedTax", vat);
			    		}
					}
				}
    	 }
    }
	
    public void onChange_Amount(ActionEvent actionEvent, Document contract) throws Exception {
    	
    	// define the code to be executed when the Amount field is changed.
    	// always use setValue to change field values of documents.
    	normalizeByYear(contract);
    	
    }
    
    public void onChange_Period(ActionEvent actionEvent, Document contract) throws Exception {
    	
    	// define the code to be executed when the Period field is changed.
    	// always use setValue to change field values of documents.
    	normalizeByYear(contract);
    	
    }
	
	/**
	 * With positions present, Amount is the sum of their AmountExternal and AmountTotal adds the
	 * VAT. Otherwise, whichever of net, gross or VAT changed decides which amount is recomputed.
	 * The result is then merged with the validator's and acceptChange's validity.
	 */
	public boolean validityChecking( ActionEvent actionEvent, Document document ) {
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);

		// Berechnung, falls Positionen vorhanden, über Positionen, ansonsten
		// über vorhandene Amount
		if (document.collectionValue("Positions").size() != 0) {
			// Rechnungsposten vorhanden, Berechnung über Posten
			double amount = 0; // total amount
			
			Collection positions = document
					.collectionValue("Positions");

			for (int i = 0; i < positions.size(); i++) {
				DocumentLink position = positions.get(i)
						.documentLinkValue();
				// An AccessException is caught without further handling, so that position adds
				// nothing to the sum.
				position.setAccessControl(false);
				try {
					Document positionDoc = application.getDocument(position);
					amount += positionDoc.doubleValue("AmountExternal");
				} catch (AccessException e) {
				} catch (DatastoreException e) {
					ExceptionHandler.handle( e );
				}
			}
			
			// A manually entered Amount is replaced by the positions' sum on every check.
			document.setValue("Amount",amount );
			
			double taxAmountDouble = 0;
			
			
				DocumentLink link = document.documentLinkValue("ValueAddedTax");
				Document vat = null;
				try {
					
					
					if (link != null)
						vat = application.getDocument(link);

					// AmountTotal = Amount × (100 + TaxAmount) / 100; for example, 200 with a
					// TaxAmount of 19 gives 238. Without a VAT document, AmountTotal keeps its
					// previous value.
					if (vat != null) {
					Value taxAmount = vat.getValue("TaxAmount");
					taxAmountDouble = taxAmount.doubleValue();
					document.setValue("AmountTotal",
							amount * ( (100 + taxAmountDouble) / 100));
					}

				} catch (DatastoreException e) {
					application.handleException(e);
				} catch (AccessException e) {
					application.handleException(e);
				}

		} else {
			// No positions available, calculation dependent on changes in Net
			// or Gross

			/* control Vat for consistency. Possibly old values have to be changed */
			// Get Net and Amount Total
			double net = document.doubleValue("Amount");
			double gros = document.doubleValue("AmountTotal");

			// get Vat
			double vat = 0;
			// get Old Vat
			Value vatNow = document.getValue("ValueAddedTax");
			// Starts out equal to the current VAT link, so the VAT counts as unchanged unless the
			// stored document is reloaded below.
			Value vatOriginal = document.getValue("ValueAddedTax");
			Document vatDocument;
			try {
				vatDocument = application.getDocument(document
						.documentLinkValue("ValueAddedTax"));
				if (vatDocument != null) {
					vat = vatDocument.doubleValue("TaxAmount");
				}
			} catch (Exception e) {
				application.handleException(e);
			}

			double netOld;
			double grosOld;

			netOld = net;
			grosOld = gros;// initialize
			// The old values begin equal to the current ones. If reload throws, nothing counts as
			// changed and no amount is recomputed.
			try {
				if (document.getState() != 0) {
					// Cloning and then reloading gives a copy that holds the values stored in the
					// datastore, which are then compared with the edited document.
					Document olddocument = new DocumentImpl(document);
					olddocument.cloneFrom(document, true, false);
					olddocument.reload();
	
					netOld = olddocument.doubleValue("Amount");
					grosOld = olddocument.doubleValue("AmountTotal");
					vatOriginal = olddocument.getValue("ValueAddedTax");
				} else {
					// A new contract compares against zero, so any nonzero net or gross counts as
					// changed.
					netOld = 0;
					grosOld = 0;
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			}

			boolean netChanged = (net != netOld);
			boolean grosChanged = (gros != grosOld);
			boolean vatChanged = (!vatOriginal.compareTo((byte) 0, vatNow));

			// Net takes priority: with net 100 and VAT 19, gross becomes 119. When net is 0 or
			// unchanged, a changed gross or VAT instead derives net, so 119 gives 119 × 100 / 119
			// = 100. Both results are rounded to 6 places.
			if ((netChanged || vatChanged) && (net > 0)) {
				Value value = new Value(net * (100 + vat) / 100);
				value.round(6);
				document.setValue("AmountTotal", value);
			} else {
				// modified gross or vat only
				if (grosChanged || vatChanged) {
					Value value = new Value((gros * 100) / (100 + vat));
					value.round(6);
					document.setValue("Amount", value);
				}
			}
		}

		acceptChange(actionEvent, document);

		if (validity == null) {

			validity = document.getValidity();

		} else {

			validity.add(document.getValidity());

		}

		// Any non-null validity makes this return false, whatever its level.
		if (validity != null) {

			document.setValidity(validity);

			return false;

		}

		return true;
	}

	/**
	 * As written, validity stays null, so this returns true and leaves the document unchanged.
	 */
	@Override
	public boolean acceptChange(ActionEvent actionEvent, Document document) {

		DocumentValidity validity = null;

		if (validity != null) {

			document.setValidity(validity);

			return false;

		}

		return true;

	}
	
	/**
	 * Sets NormalizedByYear to Amount times the number of Period intervals that fit between
	 * January 1 and December 31 of the current year. When Period is empty, the stored value is
	 * left untouched.
	 */
	protected void normalizeByYear(Document contract){
    	
    	Application application = contract.getApplication();
    	if(!contract.getValue("Period").isNull()){
    		
			DateTime today = application.now();	
    		today.setMidnight(false);		
			DateTime beginYear = new DateTime(today);
			// month field set to January, day of month to 1
			beginYear.set(Calendar.MONTH, Calendar.JANUARY);
			beginYear.set(Calendar.DAY_OF_MONTH, 1);
			DateTime endYear = new DateTime(today);
			// month field set to December, day of month to 31
			endYear.set(Calendar.MONTH, Calendar.DECEMBER);
			endYear.set(Calendar.DAY_OF_MONTH, 31);
			endYear.setMidnight(true);
			// Actions on the Default datastore are switched off only while the scratch contract is
			// created and filled, and are switched back on before the calculation.
			application.getDatastore("Default").activateActions(false);
			// The scratch contract carries only Period and the year's bounds, so that
			// calculatePeriods measures a full calendar year rather than the real contract's
			// dates.
			Document tempContract = application.create("Contract");
			tempContract.setValue("Period", contract.getValue("Period"));
			tempContract.setValue("DateBegin", beginYear);
			tempContract.setValue("DateEnd", endYear);
			application.getDatastore("Default").activateActions(true);
			double periods = 0;
    		
			new Contract(contract);
			// Weekly periods are counted directly from days: if daysTill returns 364, periods is
			// 364 / 7.0 = 52.0.
			if(tempContract.stringValue("Period").equals("Weekly")){
				int days = (int)beginYear.daysTill(endYear);
				periods = days/7.0;
			}
			else{
				periods = Contract.calculatePeriods(tempContract);
			}
			double amount = contract.doubleValue("Amount");
			
			// For example, an Amount of 500 with 12 periods gives 6000.
			contract.setValue("NormalizedByYear", amount * periods);
			
			}
    }

}
