/*
 * Handles the actions of a contract view and generates invoices from the contract's billing
 * periods. actionPerformed dispatches on the action command: it reloads contacts and customer
 * data, copies project data through loadProjectData, or calls createInvoice once the contract is
 * saved. createInvoice splits DateBegin to DateEnd into periods with calculatePeriods, and uses
 * the size of the Invoices collection from getInvoiceCount as the index of the next period to
 * bill. For each new invoice it dates the period with calculatePeriodStart, then adds invoice
 * lines taken either from the contract's Positions or from its Amount scaled by
 * calculatePercentage.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Contract;
import de.norvovex.project.Customer;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;


/**
 * This class is base class for all ActionListers working on
 * Views with document type de.norvovex.Contract
 */

public class ActionListener_Contract
implements ExtendedActionListener {


    /**
     * Each branch is chosen by an exact match on the action command; commands that match no branch
     * do nothing.
     */
    public void actionPerformed( ActionEvent e )
    throws Exception {
        View              view  = (View)e.getSource();
        Application       app   = view.getApplication();
        Document          doc   = view.getDocument();

        if ( e.getActionCommand().equals("AfterViewCreation") ||
             e.getActionCommand().equals("OnConfirm_Customer")||
             e.getActionCommand().equals("AfterToolbarAction") )
        {
          // Contacts are reloaded for all three commands, so the contact choice follows the
          // current customer even after a toolbar action.
          Customer.loadContacts(view);
          // Only confirming the Customer field copies the customer's VAT, and only when a customer
          // is set.
          if ( e.getActionCommand().equals("OnConfirm_Customer") &&
               doc.getValue("Customer") != null && ! doc.getValue("Customer").isNull()
             )
          {
            Document customer = null;
            try {
              DocumentLink customerDC = doc.getValue("Customer").documentLinkValue();
              // Access control is switched off on this link so that the customer is loaded even
              // where the user's rights would block it.
              customerDC.setAccessControl(false);
              customer = app.getDocument( customerDC );
            }
            catch( DatastoreException dse ) {
              app.handleException( dse );
            } catch (AccessException e1) {
              app.handleException(e1);
            }
            // The customer stays null when loading failed, and the contract's VAT is then left
            // unchanged; a customer without a VAT value also leaves it unchanged.
            if ( customer != null && customer.hasValue("ValueAddedTax") &&
                 ! customer.getValue("ValueAddedTax").isNull())
            {
                Value sc = customer.getValue("ValueAddedTax");
                doc.setValue("ValueAddedTax", sc);
            }
          }
          view.redisplay();
        }
		else if ( e.getActionCommand().equals("CreateNextInvoice") ) {
            // Invoices link back to the contract through its Invoices collection, so both create
            // commands stop with a dialog unless getState returns 1.
            if (doc.getState() != 1 ) {
                view.showDialog( new ViewDialog((byte) 1,
                                                app.getCaption("System",
                                                         "Please save the Document before performing Actions with it" ),
                                                null ));
                return;
            }
			createInvoice(doc,false,view);
        }

		else if ( e.getActionCommand().equals("CreateAllInvoices") ) {
            if (doc.getState() != 1 ) {
                view.showDialog( new ViewDialog((byte) 1,
                                                app.getCaption("System",
                                                         "Please save the Document before performing Actions with it" ),
                                                null ));
                return;
            }

			createInvoice(doc,true,view);
        }

        else if ( e.getActionCommand().equals("OnConfirm_Project") ) {
          loadProjectData(view);
        }
		return;

    }// public void actionPerformed( ActionEvent e )


    /**
     * Builds one invoice (all false) or every remaining one (all true), saves it, links it into
     * the contract's Invoices and gives it lines. A missing DateBegin or DateEnd shows an error
     * dialog and creates nothing.
     */
    protected void createInvoice(Document doc, boolean all, View view){
		Application app = doc.getApplication();
        Projectile projectile = (Projectile)app.getData("Projectile");
        Document   user       = projectile.getUser();

		if (doc.getValue("DateBegin") != null && ! doc.getValue("DateBegin").isNull() ){
			if (doc.getValue("DateEnd") != null && ! doc.getValue("DateEnd").isNull() ){
				// The new Contract wraps doc before any invoice is built.
				new Contract(doc);

				// lauf is the number of invoices already linked, which is the zero-based index of
				// the next period to bill. Example: with 12 periods and 3 invoices, single mode
				// bills period 3 only, and all mode bills periods 3 to 11, nine invoices. When no
				// period is left, nothing is created.
				int lauf = getInvoiceCount(doc);
				int calculatedPeriods = 0;
				int maxPeriods = 0;
				calculatedPeriods = calculatePeriods(doc);
				if (all){
					maxPeriods = calculatedPeriods;
				} else {
					// In single mode maxPeriods stays 0 once every period is billed, so the loop
					// below does not run.
					if (lauf < calculatedPeriods  ){
						maxPeriods = lauf + 1;
					}
				}


				// Each pass saves a new invoice and adds it to Invoices, so the getInvoiceCount
				// calls below return one more on every pass and pick the next period. Example:
				// starting with 3 invoices, the second pass dates period 4.
				for (int i = lauf; i< maxPeriods;i++){

					Document invoiceDocument = app.createDocument("InvoiceHeader");
					try {
						Value description = doc.getValue("Description");
						Value project      = doc.getValue("Project");
						Value vat      	   = doc.getValue("ValueAddedTax");

						DateTime invoiceDate = null;
						DateTime periodBegin = null;
						DateTime periodEnd = null;

						// When PeriodBegin is false, periodBeginning is true and is passed as
						// isLast, so the invoice is dated at the end of its period instead of the
						// start.
						boolean periodBeginning = (! doc.booleanValue("PeriodBegin"));
						invoiceDate = calculatePeriodStart(doc, getInvoiceCount(doc), periodBeginning);
						periodBegin = calculatePeriodStart(doc, getInvoiceCount(doc), false);
						periodEnd = calculatePeriodStart(doc, getInvoiceCount(doc), true);



						invoiceDocument.setValue("Description", description);
						invoiceDocument.setValue("Project",   project);
						invoiceDocument.setValue("ValueAddedTax",   vat);
						invoiceDocument.setValue("BillingPeriod", new Value("Service"));
						invoiceDocument.setValue("DateBegin",new Value(invoiceDate));
						invoiceDocument.setValue("DateEnd",new Value(invoiceDate));
						invoiceDocument.setValue("InvoiceDate",new Value(invoiceDate));

						// These calls replace DateBegin and DateEnd with the period's first and
						// last date, while InvoiceDate keeps the date chosen by PeriodBegin.
						invoiceDocument.setValue("DateBegin",new Value(periodBegin));
						invoiceDocument.setValue("DateEnd",new Value(periodEnd));

						 if (user != null){
							invoiceDocument.setValue("Employee", new DocumentLink( user ));


						  }

						// The invoice is saved before it is linked, because the link added to
						// Invoices points at the saved document.
						invoiceDocument.save(true);
						try {
							// A datastore or application failure while linking is reported, but
							// the loop goes on with its lines and later periods.
							Collection invoices = doc.getValue("Invoices").collectionValue();
							Value dl = new Value( new DocumentLink(invoiceDocument));
							invoices.add(dl);
							doc.save(true);
						}
						catch( DatastoreException dse ) {
							app.handleException( dse );
						}
						catch( ApplicationException ae ) {
							app.handleException( ae );
						}

					}catch( DataNotFoundException dse ) {
						app.handleException( dse );
						return;
					}catch( DatastoreException dse ) {
						app.handleException( dse );
						return;
					}
					catch( ApplicationException ae ) {
						app.handleException( ae );
						return;
					}
					if (invoiceDocument != null){
						new InvoiceHeader(invoiceDocument);
						// Without Positions, the invoice gets one line: Hours 1 and an amount of
						// the contract's Amount times calculatePercentage. Example: an Amount of
						// 1200 and a percentage of 0.5 give 600 for both the internal and external
						// amount.
						if (! doc.hasValue("Positions") || doc.collectionValue("Positions").size() == 0){
						    try {
				                Document invoiceLine = app.createDocument("InvoiceLine");

				                DocumentLink documentLink = new DocumentLink(invoiceDocument);
				                invoiceLine.setValue( "Invoice", documentLink );

								Value description = doc.getValue("Description");
								double percentage = calculatePercentage(invoiceDocument, doc);
								double value = doc.floatValue("Amount")*percentage;

								invoiceLine.setValue("Description", description);
								invoiceLine.setValue("Hours","1");

								invoiceLine.setValue( "AmountInternal", value  );
								invoiceLine.setValue( "AmountExternal", value  );

								// The line's Cost comes from the application data ProjectCost, and
								// Source points back at the contract.
								invoiceLine.getValue("Cost").setValue(new DocumentLink((Document)app.getData("ProjectCost")));
								invoiceLine.getValue("Source").setValue(new DocumentLink(doc));

				                invoiceLine.save( true );
							}
							catch( DataNotFoundException dse ) {

							}
							catch( DatastoreException dse ) {
								app.handleException( dse );
							}
							catch( ApplicationException ae ) {
								app.handleException( ae );
							}
						}

						else{
							// With Positions, each position becomes one line that copies its
							// description, amount and both prices, with Source set to the
							// position's link.
							Collection lines = doc.collectionValue("Positions");
							for (int j=0; j< lines.size(); j++){
								// Each position has its own try block, so one failing position is
								// skipped and the rest are still written.
								try {
									DocumentLink positionLink = lines.get(j).documentLinkValue();
									positionLink.setAccessControl(false);
									Document position = app.getDocument( positionLink );

									Document invoiceLine = app.createDocument("InvoiceLine");

									DocumentLink documentLink = new DocumentLink(invoiceDocument);
									invoiceLine.setValue("Invoice", documentLink );

									invoiceLine.setValue("Description", position.getValue("Description") );
									invoiceLine.setValue("Hours", position.getValue("Amount") );
									invoiceLine.setValue( "AmountInternal", position.getValue("AmountInternal")  );
									invoiceLine.setValue( "AmountExternal", position.getValue("AmountExternal") );
									invoiceLine.getValue("Cost").setValue(new DocumentLink((Document)app.getData("ProjectCost")));
                                    invoiceLine.getValue("Source").setValue(positionLink);

									invoiceLine.save( true );
								}
								catch( DataNotFoundException dse ) {
								}
								catch( AccessException ae ) {
								}
								catch( DatastoreException dse ) {
									app.handleException( dse );
								}
								catch( ApplicationException ae ) {
									app.handleException( ae );
								}


							}//for (int j=0; j< lines.size(); j++)

						}//else

					}//if (invoiceDocument != null)

				}//for (int i = lauf; i< maxPeriods;i++)

			}//if (doc.getValue("DateEnd") != null && ! doc.getValue("DateEnd").isNull() )
            else {
                String msgText = app.getCaption( "Error", "End date of contract has to set" );
                view.showDialog( new ViewDialog( (byte) 2,
                                                 msgText,
                                                 null) );
                return;
            }
        }//if (doc.getValue("DateBegin") != null && ! doc.getValue("DateBegin").isNull() )
        else {
            String msgText = app.getCaption( "Error", "Start date of contract has to set" );
            view.showDialog( new ViewDialog( (byte) 2,
                                             msgText,
                                             null) );
            return;
        }

	}// createInvoice(Document doc, boolean all, View view)



	/**
	 * Counts the billing periods by stepping from DateBegin one Period at a time until the date
	 * reaches or passes DateEnd. A last partial period counts as a whole one. Example: if the
	 * first step lands before DateEnd and the second lands on or after it, the result is 2. An
	 * unknown Period value stops the loop at once, so the result is 0 and no invoices are created.
	 */
	protected int calculatePeriods(Document doc){

		Value period = doc.getValue("Period");
		DateTime start = doc.dateValue("DateBegin");
		DateTime end = doc.dateValue("DateEnd");

		DateTime rangeDate = start;

		int periodCount = 0;

		// If DateBegin is not before DateEnd the loop never runs and the count is 0.
		while (rangeDate.compare(end) < 0) {
            if (period.compareTo((byte) 0,
                                 new Value("Daily"))) {
				  rangeDate.add (6,1);
			}
			else if (period.compareTo((byte) 0,
			                          new Value("Weekly"))) {
				  rangeDate.add (6,7);
			}
			else if (period.compareTo((byte) 0,
			                          new Value("Monthly"))) {
				  rangeDate.add (2,1);
			}
			else if (period.compareTo((byte) 0,
			                          new Value("Quartal"))) {
				  rangeDate.add (2,3);
			}
			else if (period.compareTo((byte) 0,
			                     	  new Value("Halfyearly"))) {
				  rangeDate.add (2,6);
			}
			else if (period.compareTo((byte) 0,
			                          new Value("Yearly"))) {
				  rangeDate.add (1,1);
			}
			else
			  break;
			periodCount++;

		}

		return periodCount;
	}


	/**
	 * Returns the start of period toAdd, counted from zero from DateBegin, or when isLast is true
	 * the last date of that period. For isLast it moves one period further, then steps back one
	 * unit of field 6, except for Daily, which has no step back. Example: toAdd 3 with isLast
	 * gives four periods from DateBegin, less one unit. A result past DateEnd is cut back to
	 * DateEnd, so the last period ends with the contract.
	 */
	protected DateTime calculatePeriodStart(Document doc, int toAdd, boolean isLast){

		Value period = doc.getValue("Period");
		DateTime start = doc.dateValue("DateBegin");
		DateTime end = doc.dateValue("DateEnd");

		DateTime rangeDate = start;

		if (isLast){
			toAdd++;
		}

		// The checks are separate ifs and not else-ifs, but at most one of them matches a given
		// Period value.
		if (period.compareTo((byte) 0,
		                     new Value("Daily"))) {
			  rangeDate.add (6,1 * toAdd);
		}
		if (period.compareTo((byte) 0,
		                     new Value("Weekly"))) {
			  rangeDate.add (6,7*toAdd);
			  if (isLast){
				  rangeDate.add (6,-1);
			  }
		}
		if (period.compareTo((byte) 0,
		                     new Value("Monthly"))) {
			  rangeDate.add (2,1*toAdd);
			  if (isLast){
				  rangeDate.add (6,-1);
			  }
		}
		if (period.compareTo((byte) 0,
		                     new Value("Quartal"))) {
			  rangeDate.add (2, 3*toAdd);
			  if (isLast){
				  rangeDate.add (6,-1);
			  }
		}
		if (period.compareTo((byte) 0,
		                     new Value("Halfyearly"))) {
			  rangeDate.add (2,6*toAdd);
			  if (isLast){
				  rangeDate.add (6,-1);
			  }
		}
		if (period.compareTo((byte) 0,
		                     new Value("Yearly"))) {
			  rangeDate.add (1,1*toAdd);
			  if (isLast){
				  rangeDate.add (6,-1);
			  }
		}


		if (rangeDate.compare(end) > 0){
			rangeDate = new DateTime(end);
		}

		return rangeDate;
	}

	/**
	 * The number of invoices already linked is used as the zero-based index of the next period to
	 * bill.
	 */
	protected int getInvoiceCount(Document doc){
		int count = 0;
		 Collection collection = doc.collectionValue("Invoices");
		 count = collection.size();
		 return count;
	}

	/**
	 * Copies a project's planned dates, order number, customer and contact into the contract, and
	 * points the Contact field's choice list at that customer's contacts. If the project or its
	 * customer cannot be loaded, the list is emptied and the fields are reset with Value((byte)
	 * 8).
	 */
	public void loadProjectData(View view)  {
		Application app = view.getApplication();
		Document document = view.getDocument();
		Document project = null;

		try {
			DocumentLink projectF = document.getValue("Project").documentLinkValue();
			if (projectF != null) {
				project = app.getDocument(projectF);
			}
		}
		catch(DatastoreException e) {
			ExceptionHandler.handle(e);
		}
		catch (AccessException e) {
		}

		if (project == null) {
			view.get("Contact").setQuery(null);
			view.get("Contact").setCollection("Empty");
			document.setValue("Contact", new Value((byte) 8));
		}
		else {

			document.setValue("DateBegin", project.getValue("ProjectBeginDatePlanning"));
			document.setValue("DateEnd", project.getValue("ProjectEndDatePlanning"));

			Value orderNumber = null;
			if (project.hasValue("OrderNumber")) {
				orderNumber = project.getValue("OrderNumber");
			}
			// The order number is only copied when both the project and the contract have the
			// field.
			if (orderNumber != null && document.hasValue("OrderNumber")){
				document.setValue("OrderNumber", orderNumber);
			}

			DocumentLink customerF = project.documentLinkValue("Customer");
			Document customer = null;
			if (customerF != null) {
				try {
					customer = app.getDocument(customerF);
				}
				catch(DatastoreException e) {
					ExceptionHandler.handle(e);
				}
				catch (AccessException e) {
				}
			}
			if (customer == null) {
				document.setValue("Customer", new Value((byte) 8));
				view.get("Contact").setQuery(null);
				view.get("Contact").setCollection("Empty");
				document.setValue("Contact", new Value((byte) 8));
			}
			else {
				// The collection is registered under a name built from the customer, so each
				// customer gets its own contact list in the collection manager.
				String statExpr = "Contacts_Of_"+customer;
				view.get("Contact").setQuery(null);
				view.get("Contact").setCollection(statExpr);
				document.setValue("Customer", new Value(customerF));
				document.setValue("Contact", project.getValue("Contact"));
				// The customer's Contacts are wrapped in a new Collection before being registered
				// under statExpr.
				Collection customerContacts = new Collection(customer.getValue("Contacts").collectionValue());
				app.getCollectionManager().setCollection(statExpr, customerContacts);
				// The project's contact is cleared again when it is not among the customer's
				// contacts, so the Contact field never holds a contact outside the shown list.
				if (! customerContacts.contains(document.getValue("Contact"))) {
					document.setValue("Contact", new Value((byte) 8));
				}
			}
			view.redisplay();
		}
	}//loadProjectData(View view)

	/**
	 * Returns the share of a full Period covered by the invoice, as the invoice's daysTill span
	 * divided by that of a whole period. Example: an invoice spanning 15 and a full period
	 * spanning 30 give 0.5. Without a Period value the result is 1, so the full Amount is billed.
	 */
	public double calculatePercentage(Document invoiceDoc, Document contractDoc){
		double result = 1 ;
		Value period = null;

        if (contractDoc.getValue("Period") != null && ! contractDoc.getValue("Period").isNull()) {
			period = contractDoc.getValue("Period");
		}
		else {
			return result;
		}



		long daysInLastPeriod = 0;

		DateTime billPeriodBegin = new DateTime(invoiceDoc.dateValue("DateBegin"));
		DateTime billPeriodEnd1 = new DateTime(invoiceDoc.dateValue("DateEnd"));

		daysInLastPeriod = billPeriodBegin.daysTill(billPeriodEnd1);

		// A negative span is clamped to 0, which makes the share 0.
		if (daysInLastPeriod < 0){
			daysInLastPeriod = 0;
		}


		long numberOfDays = 0;

		DateTime startDate = null;
		DateTime endDate  = null;

        // Daily and Weekly use the fixed spans 1 and 6, while the longer periods measure one whole
        // period from the invoice's DateBegin less one unit, so differing month lengths are taken
        // into account.
        if (period.compareTo((byte) 0,
                             new Value("Daily"))) {
			numberOfDays = 1;
		}
        else if  (period.compareTo((byte) 0,
                                   new Value("Weekly"))){
			numberOfDays = 6;
		}
		else if (invoiceDoc.getValue("DateBegin") != null && ! invoiceDoc.getValue("DateBegin").isNull()){
			startDate = new DateTime(invoiceDoc.dateValue("DateBegin"));
			endDate = new DateTime(invoiceDoc.dateValue("DateBegin"));
		    if  (period.compareTo((byte) 0,
                                  new Value("Monthly"))){
				endDate.add( 2, 1);
				endDate.add( 6, -1);
			}
		    if  (period.compareTo((byte) 0,
                                  new Value("Quartal"))){
				endDate.add( 2, 3);
				endDate.add( 6, -1);
			}
		    if  (period.compareTo((byte) 0,
                                  new Value("Halfyearly"))){
				endDate.add( 2, 6);
				endDate.add( 6, -1);
			}
		    if  (period.compareTo((byte) 0,
                                  new Value("Yearly"))){
				endDate.add( 1, 1);
				endDate.add( 6, -1);
			}

		}

		if (startDate != null && endDate != null) {
			numberOfDays = startDate.daysTill(endDate);
			if (numberOfDays < 0){
				numberOfDays = 0;
			}
		}


		result = (double)daysInLastPeriod / (double) numberOfDays;

		return result;
	}

} // ActionListener_Contract
