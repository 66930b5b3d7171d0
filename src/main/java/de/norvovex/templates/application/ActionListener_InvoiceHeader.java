package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.ListView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.InvoicePeriodLimitUtils;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Action listener for invoice headers: prefills new invoices, sets access rights,
 * reacts to project changes and validates amounts, percentages and dates.
 *
 */
public class ActionListener_InvoiceHeader implements ExtendedActionListener {

    /**
     * Only ever set to true in valid() and never reset, so once a customization enables it, it
     * stays on for later calls on this listener instance.
     */
    boolean checkInvoiceOrderNumber = false;
    /**
     * Dispatches the document events of an invoice header.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        Document document = (Document)e.getSource();
        Application application = document.getApplication();

        // Prefill the invoice with standard values
        if( e.getActionCommand().equals("AfterCreate") ) {

            Projectile projectile = (Projectile)application.getData( "Projectile" );
            Document user = projectile.getUser();
            if( user != null) {
                Value employee = user.getValue("Employee");
                // The link points to the user document itself.
                document.setValue("Employee", new DocumentLink(user));
            }

            DateTime today = new DateTime();
            // The invoice date defaults to now, the billing period to "Expense" and the status to
            // "No Invoice". valid() and BeforeDelete rely on that status.
            document.setValue( "InvoiceDate", new Value(today, (byte) 5));
            document.setValue( "BillingPeriod", new Value("Expense") );
            document.setValue( "InvoiceStatus", new Value("No Invoice") );

            // Show VAT value from config at the beginning.
            if( document.getValue("ValueAddedTax").isNull() ) {
                Document config = projectile.getConfig();
                if( config != null ) {
                    Value country = config.getValue("Country");
                    Value currency = config.getValue("Currency");
                    if( !country.isNull() ) {
                        Document tax = projectile.getTax(country.stringValue(),new DateTime() );
                        if( tax != null ) {
                            document.setValue( "ValueAddedTax", new DocumentLink(tax));
                        }
                    }
                }
            }

            if(document.hasValue("Project") && !document.getValue("Project").isNull()){
                // Copy detail information
                Document project = null;
                DocumentLink projectLink = document.documentLinkValue( "Project" );
                // Access control is switched off on the link before loading, so the project and
                // customer are read without the user's access checks. A failed load leaves project
                // null, and the defaults above stay.
                projectLink.setAccessControl( false );
                try {
                    project = application.getDocument(projectLink);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if( project != null ) {

                    // Take the VAT from the project's customer if it has one
                    if( project.hasValue("Customer") && !project.getValue("Customer").isNull()){
                        Document customer = null;
                        try {
                            DocumentLink customerLink = project.getValue("Customer").documentLinkValue();
                            customerLink.setAccessControl( false );
                            customer = application.getDocument(customerLink);
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        }

                        if( customer != null ) {
                            if( customer.hasValue("ValueAddedTax") && !customer.getValue("ValueAddedTax").isNull() ) {
                                Value vat = customer.getValue("ValueAddedTax");
                                document.setValue( "ValueAddedTax", vat );
                            }
                        }
                    }
                }
            }
        }

        /*
         * Before an InvoiceHeader object is inserted, set the access accordingly
         *
         */

        else if( e.getActionCommand().equals( "BeforeInsert" ) ) {
            // Adjust access rights of the invoice header upon insertion
            if ( document.getValue("Project").documentLinkValue() != null ) {
                try {
                    Document project = application.getDocument(document.getValue("Project").documentLinkValue());
                    Projectile projectile = (Projectile)document.getApplication().getData( "Projectile" );
                    AccessManager accessManager = application.getAccessManager();
                    AccessFormat accessFormat = accessManager.getRights (document, true); // Get default access
                    Integer[] access = projectile.getAccessIDs(
                            project // specify project
                    );
                    // Only the relatives entry is taken from the project. All other rights keep
                    // their defaults.
                    accessFormat.relatives = access[ 0 ]; // Relatives access taken from the project
                    document.setAccess (accessFormat);
                }
                catch ( DataNotFoundException ex) {
                }
                catch ( DatastoreException ex) {
                    application.handleException (ex);
                }
                catch ( AccessException ex) {
                    application.handleException (ex);
                }
            }
        }

        else if( e.getActionCommand().equals("OnChange_Project")){
            // User has selected a different project for an invoice header.
            Projectile projectile = (Projectile)application.getData( "Projectile" );

            if( !document.getValue("Project").isNull()){
                Document project = null;
                try {
                    DocumentLink projectLink = document.getValue("Project").documentLinkValue();
                    projectLink.setAccessControl( false );
                    project = application.getDocument(projectLink);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
                if( project != null ) {
                    Document currency = null;
                    try {
                        currency = application.getDocument(project.getValue("Currency").documentLinkValue());
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (AccessException ex) {
                        application.handleException(ex);
                    }

                    Query query = new Query(); // Look up the stored version of this invoice header
                    query.setDocumentType("InvoiceHeader");
                    query.addQueryExpression(new QueryExpression( "Invoice", (byte) 0, document.getValue("Invoice"))); // Same invoice ID

                    CollectionDocument result = application.performQuery( query );
                    Value newProject = document.getValue("Project"); // ID of the current project
                    Value oldProject = null;
                    if( result.getDocumentCount() > 0 ){
                        Document oldInvoice = result.getDocument(0);
                        oldProject = oldInvoice.getValue("Project"); // ID of the old project if possible
                    } else {
                        // With no stored header for this Invoice value, oldProject becomes a plain
                        // text value rather than a project link. The comparison below then decides
                        // whether Rate is recomputed for a header that has not been saved yet.
                        oldProject = new Value("&%$§"); // Create an invalid value.
                    }
                    // Rate is only recomputed when the project differs from the stored one. VAT
                    // and Order below are refreshed on every project change.
                    if( !oldProject.compareTo((byte) 0, newProject)){
                        // If the old value and the new value do not match

                        if( currency != null ) { // We have a currency specified.
                            double rate=0.0;
                            String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
                            String toCurrency =  currency.stringValue("PrintConstant");

                            // Calculate rate between stored base currency and the selected currency.
                            MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );
                            try {
                                // Converts one unit of the default currency into the project
                                // currency. If no rate is known, the error is shown and Rate
                                // keeps its value.
                                rate = moneyExchange.convert(1., fromCurrency, toCurrency, new DateTime() );
                                document.setValue( "Rate", rate );
                            } catch (NoExchangeRateException ex) {
                                application.handleException(ex);
                            }
                        }
                    }

                    // Take the VAT from the project's customer if it has one
                    if( project.hasValue("Customer") && !project.getValue("Customer").isNull()){
                        Document customer = null;
                        try {
                            DocumentLink customerLink = project.getValue("Customer").documentLinkValue();
                            customerLink.setAccessControl( false );
                            customer = application.getDocument(customerLink);
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        }

                        if( customer != null ) {
                            if( customer.hasValue("ValueAddedTax") && !customer.getValue("ValueAddedTax").isNull() ) {
                                Value vat = customer.getValue("ValueAddedTax");
                                document.setValue( "ValueAddedTax", vat );
                            }
                        }
                    }

                    if(project.hasValue("Orders")){

                        Collection orders = new Collection(application);

                        if( !project.getValue("Orders").isNull() ){
                            // Sorting first makes the entry taken below the last one in the
                            // collection's sort order.
                            orders = project.collectionValue("Orders"); // list of links to orders corresponding with the project
                            // The list is not necessarily sorted, so sort it first
                            orders.sort();
                        }
                        int orderSize = orders.size();
                        Document latestOrder=null;
                        // With no orders, Order keeps its current value. It is only set when the
                        // header has an Order field.
                        if( orderSize > 0 ) {
                            Value lastOrder = orders.get( orderSize-1 );
                            if( document.hasValue("Order") && lastOrder != null ){
                                document.setValue( "Order", lastOrder );
                            }
                        }
                    } // end if (project has orders)
                } // end if (project != null)
            } // end if (project set)

        } // end if OnChange_Project


        /*
         * Before an InvoiceHeader object is deleted, make sure it has not been billed yet.
         *
         */

        else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
            String invoiceStatus = "No Invoice";
            // A missing or empty status counts as "No Invoice", so only an explicit "Billed"
            // blocks deletion.
            if( document.getValue("InvoiceStatus") != null &&
                    !document.getValue("InvoiceStatus").isNull() ) {
                invoiceStatus = document.stringValue("InvoiceStatus");
            }

            if( invoiceStatus.equals("Billed") ) {
                // In case of a billed invoice, disallow deletion
                throw new ApplicationException(new LocalizedString("Error", "This invoice has already been billed and may not be deleted: '$0'", document.getDisplayName() ));
            }
        }

        /*
         * Before an InvoiceHeader object is validated, additional checks are carried out
         */

        else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);
        }

        else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
        }

        /*
         * After insert, update or delete, update the project's assessment data
         * and write the billing and cancellation dates.
         */

        else if( e.getActionCommand().equals( "BeforeInsert" ) ||
                e.getActionCommand().equals( "BeforeUpdate" )
        ) {

        } else if( e.getActionCommand().equals( "AfterInsert" ) ||
                e.getActionCommand().equals( "AfterUpdate" ) ||
                e.getActionCommand().equals( "AfterDelete" )
        ) {
            // Assessment data is refreshed only for billed or cancelled headers, on insert, update
            // and delete alike.
            if (document.stringValue("InvoiceStatus").equals("Billed") ||
                    document.stringValue("InvoiceStatus").equals("Cancelled")){
                Project.updateAssessmentData(document.documentLinkValue("Project"), application);
            }
            // Write date into fields DateBilled and DateCancelled when the status changes.
            if (e.getActionCommand().equals( "AfterUpdate" ) ) {
                // In case of an update, compare the old with the new status.
                Document oldInvoice = document.getDocumentBeforeUpdate();
                if( document.hasValue("DateBilled")	){
                    // DateBilled is set only on the change from "No Invoice" to "Billed".
                    // DateCancelled is set only on "Billed" to "Cancelled". A direct change from
                    // "No Invoice" to "Cancelled" sets neither date.
                    if( oldInvoice.stringValue("InvoiceStatus").equals("No Invoice") &&
                            document.stringValue("InvoiceStatus").equals("Billed")) {
                        // Set current time for billing.
                        document.setValue( "DateBilled", Server.getServer().now() );
                        // The date is saved immediately because this runs after the update has
                        // already been stored.
                        document.save( true );
                    }
                }
                if( document.hasValue("DateCancelled")	){
                    if( oldInvoice.stringValue("InvoiceStatus").equals("Billed") &&
                            document.stringValue("InvoiceStatus").equals("Cancelled")) {
                        // Set current time for cancellation.
                        document.setValue( "DateCancelled", Server.getServer().now() );
                        document.save( true );
                    }
                }
            }
        }
    }


    /**
     * Checks and updates an invoice header before it is stored. It writes InvoiceAmount and
     * InvoiceTotal and may force Percent to 100. Headers whose status is anything but "No Invoice"
     * skip every check and return true. If the document has no InvoiceStatus field, the checks
     * run.
     */
    protected boolean valid(Document document) {
        // Only before the invoice is billed, its content is checked
        if( document.hasValue("InvoiceStatus") &&
                !document.stringValue("InvoiceStatus").equals("No Invoice" ))
            return true;


        Application application = document.getApplication();
        Projectile projectile = (Projectile)application.getData( "Projectile" );
        // We must determine the sum of all invoice lines to compute InvoiceAmount
        // and InvoiceTotal. First obtain the VAT percentage.
        DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
        if( vatLink != null ) vatLink.setAccessControl( false );
        Document vat = null;
        try {
            vat = vatLink == null ? null : application.getDocument(vatLink);
        } catch (DatastoreException ex) {
            application.handleException(ex);
        } catch (AccessException ex) {
            application.handleException(ex);
        }
        // Without a readable VAT document the rate is 0, so InvoiceTotal equals InvoiceAmount.
        double taxAmountDouble = 0.0;

        if( vat != null ) {
            Value taxAmount = vat.getValue("TaxAmount");
            taxAmountDouble = taxAmount.doubleValue();

        }
        // Line amounts are rounded to the precision of the default currency
        int currencyPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");

        // Get invoice lines summary
        double invoiceLineSum = 0.0;

        // If the document is shown in the current view, take the line values
        // from the view, otherwise from the document's line collection.
        boolean useLinesCollection = false;
        View view = application.getViewManager().getViewForDocument(new DocumentLink(document));
        View currentView = application.getCurrentView();

        // The view's line list is used only when the header's own view is the current view. In
        // every other case the stored InvoiceLines collection is summed.
        if( view != currentView ) {
            useLinesCollection = true;
        }

        if( view==null ) {
            useLinesCollection = true;
        } else if( !useLinesCollection ) {
            // Sum the lines shown in the InvoiceLines list view
            ViewComponent c = view.get("InvoiceLines");
            if( c==null )
                useLinesCollection = true;
            else {
                View subView = c.getSubView();
                if( !(subView instanceof ListView) )
                    useLinesCollection = true;
                else {
                    ListView listView = (ListView)subView;
                    // An empty list view falls back to the stored collection. The loop below then
                    // runs zero times, so the lines are not counted twice.
                    if( listView.size() < 1 )
                        useLinesCollection = true;

                    for( int i=0; i<listView.size(); i++ ) {
                        try {
                            Document line = ((ListView)subView).getDocument( i );

                            // Each line is rounded to the default currency precision before
                            // summing. With precision 2, lines 1.234 and 1.234 give 1.23 + 1.23 =
                            // 2.46, not the 2.47 that rounding the sum 2.468 would give.
                            double amount = line.doubleValue( "AmountExternal" );
                            Value amountRounded = new Value(amount);
                            amountRounded.round(currencyPrecision);

                            invoiceLineSum += amountRounded.doubleValue();

                        } catch (DatastoreException ex) {
                            // A line that fails to load is logged and skipped, so the sum then
                            // leaves out its amount.
                            application.log(ex);
                        } catch (AccessException ex) {
                            application.log(ex);
                        }
                    }
                }
            }
        }

        if( useLinesCollection ) {
            Collection invoiceLines = document.collectionValue("InvoiceLines");

            for( int i=0; i<invoiceLines.size(); i++ ) {
                Value lineKey = invoiceLines.get(i); // unique key
                Value lineKeyConv = new Value( lineKey.documentLinkValue() ); // Convert this into a link
                DocumentLink link = lineKeyConv.documentLinkValue(); // Get the value of the link
                Document invoiceLineDoc = null;
                try {
                    invoiceLineDoc = application.getDocument(link); // Determine invoice line
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }

                if( invoiceLineDoc != null ) {
                    double amount = invoiceLineDoc.doubleValue( "AmountExternal" );
                    Value amountRounded = new Value(amount);
                    amountRounded.round(currencyPrecision);

                    invoiceLineSum += amountRounded.doubleValue();
                }
            }
        }

        Value v = new Value(invoiceLineSum);
        // Rounding to 6 places trims binary floating-point residue from the sum, e.g. 0.1 + 0.2 =
        // 0.30000000000000004 becomes 0.3.
        v.round(6);
        document.getValue("InvoiceAmount").setValue( v.doubleValue() );

        double nettoAmount = 0.0;
        nettoAmount = document.getValue("InvoiceAmount").doubleValue(); //netto

        // Gross total: a 21% tax turns a net amount of 100 into 121.
        double totalDouble = nettoAmount * (100.+taxAmountDouble)/100.;
        v = new Value(totalDouble);
        v.round(6);
        document.setValue("InvoiceTotal", v);

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate(document);

        // acceptChange runs before the document's validity is read, so anything it sets is merged
        // here.
        acceptChange(document);

        if (validity == null) {
            // With no validator result, the document's own validity is taken as the starting
            // point. It may still be null.
            validity = document.getValidity(); // We were OK thus far
        } else {
            validity.add(document.getValidity());
        }

        // If we have a fixed invoice, set Percent to 100 automatically
        Value billingPeriod = document.getValue("BillingPeriod");
        // A fixed invoice always gets Percent 100 before the Percent check below. It therefore
        // always passes that check and adds 100 to the project's percentage sum.
        if( billingPeriod.compareTo( (byte) 0, new Value("Fixed")) ) {
            document.setValue("Percent", new Value(100.));
        }

        // In case of a partial invoice, field Percent may not be zero.
        // Same is true for fixed invoices.
        if( billingPeriod.compareTo( (byte) 0, new Value("Partial")) ||
                billingPeriod.compareTo( (byte) 0, new Value("Fixed"))
        ) {
            double partPercent = 0.;
            partPercent = document.getValue("Percent").doubleValue();
            // Negative percentages are rejected as well as zero.
            if( partPercent <= 0. ) {
                if (validity == null)
                    validity = new DocumentValidity(application, (byte) 2, null);
                else
                    validity.add(document.getValidity());
                // Add field info
                validity.invalidateField("Percent", (byte) 2, "In case of a partial invoice the percent field must not be zero");
            }
        }

        // DateBegin must be earlier than DateEnd if both are set
        DateTime begin=null, end=null;
        if( !document.getValue("DateBegin").isNull() )
            begin = new DateTime(document.getValue("DateBegin").dateValue());
        if( !document.getValue("DateEnd").isNull() )
            end = new DateTime(document.getValue("DateEnd").dateValue());
        if( begin != null && end != null ) {
            // Equal begin and end dates are allowed. Only a begin after the end is an error.
            if( begin.compare(end) > 0 ) {
                if (validity == null)
                    validity = new DocumentValidity(application, (byte) 2, null);
                else
                    validity.add(document.getValidity());
                // Add field info
                validity.invalidateField("DateEnd", (byte) 2, "Dates of begin and end of invoice in wrong order");
            }
        }

        if( !document.getValue("Project").isNull() ) { // If the invoice refers to a project
			/*
			 * Check if the invoiced amount is beyond the amount allocated in the project.
			 * This only produces a warning.
			 */

            // Check configuration if the user wants an ordernumber.
            Document extraConfig = projectile.getCustomization("Projectile");
            // The customization must both have the field and hold true. A missing customization
            // leaves the flag as it was.
            if( extraConfig != null && extraConfig.hasValue("CheckInvoiceOrderNumber")) {
                if( extraConfig.booleanValue("CheckInvoiceOrderNumber") )
                    checkInvoiceOrderNumber = true;
            }

            Document project = null;

            try {
                project = application.getDocument(document.getValue("Project").documentLinkValue());
            }
            catch ( DataNotFoundException ex ) {
            }
            catch ( AccessException ex ) {
                application.handleException (ex);
            }

            Query query = new Query();
            double allInvoicesSum = 0.; // Sum (net) of amounts of all invoices
            double allPercentsSum = 0.; // Sum of percentage of all partial invoices
            query.setDocumentType("InvoiceHeader");
            // Pick out all other invoices which belong to this project
            query.addQueryExpression( new QueryExpression( "Project", (byte) 0, document.getValue("Project") ) );
            // Selects the other headers of the same project with status Billed and not Cancelled.
            // The current header is counted separately below, whatever its status, so it is never
            // counted twice.
            query.addQueryExpression( new QueryExpression( "Invoice", (byte) 1, document.getValue("Invoice")));
            // Only billed invoices
            query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 1, new Value("Cancelled")));
            query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));

            CollectionDocument allInvoices = application.performQuery( query );

            // Example: budget 1000, billed invoices 600 and 300, this one 200. That sums to 1100 >
            // 1000, so InvoiceAmount is flagged at level 1, the level these checks mark as a
            // warning.
            allInvoicesSum += document.doubleValue("InvoiceAmount");
            if( billingPeriod.compareTo( (byte) 0, new Value("Partial")) ||
                    billingPeriod.compareTo( (byte) 0, new Value("Fixed"))
            ) {
                allPercentsSum += document.doubleValue("Percent");
            }
            for( int i=0; i<allInvoices.getCollection().size(); i++ ){
                Document invoiceDoc = allInvoices.getDocument(i);
                allInvoicesSum += invoiceDoc.doubleValue("InvoiceAmount");

                Value invoiceBilling = invoiceDoc.getValue("BillingPeriod");
                if( invoiceBilling.compareTo( (byte) 0, new Value("Partial")) ||
                        invoiceBilling.compareTo( (byte) 0, new Value("Fixed"))
                ) {
                    allPercentsSum += invoiceDoc.doubleValue("Percent");
                }
            }
            // Offer Amount first, then project Budget, then ProjectBudget. If all are zero or
            // unreadable, the budget is 0 and any positive sum triggers the warning.
            double projectBudget = getProjectBudget(document);
            if( allInvoicesSum > projectBudget ) {
                // Warning
                if (validity == null)
                    validity = new DocumentValidity(application, (byte) 1, null);
                else
                    validity.add(document.getValidity());
                // Add field info
                validity.invalidateField("InvoiceAmount", (byte) 1, "Amount of sum over all invoices of the project exceeds the budget of the project");
            }
            // Example: this partial invoice at 60 % plus a billed partial invoice at 50 % gives
            // 110 > 100. A fixed invoice plus any other billed partial or fixed invoice always
            // exceeds 100.
            if( allPercentsSum > 100. ) {
                // Warning
                if (validity == null)
                    validity = new DocumentValidity(application, (byte) 1, null);
                else
                    validity.add(document.getValidity());
                // Add field info
                validity.invalidateField("Percent", (byte) 1, "Percentage of partial invoices of the project exceeds 100%");
            }

            if( checkInvoiceOrderNumber ) { // When configuration wants us to always require an ordernumber.
                if( project == null || project.getValue("OrderNumber").isNull() ) {
                    if (validity == null)
                        validity = new DocumentValidity(application, (byte) 1, null);
                    else
                        validity.add(document.getValidity());
                    // Add field info
                    validity.invalidateField("Project", (byte) 1, "There is no ordernumber for invoice");
                }
            }
        } // end if (has document project set)

		/*
		 * If begin is set, end must also be set and vv.
		 *
		 */
        DateTime beginDate=null, endDate=null;
        if( !document.getValue("DateBegin").isNull() )
            beginDate = document.dateValue("DateBegin");
        if( !document.getValue("DateEnd").isNull() )
            endDate = document.dateValue("DateEnd");

        // Exactly one of the two dates being set is an error. Both empty or both set passes.
        if( (beginDate != null && endDate == null) ||
                (beginDate == null && endDate != null))
        {
            if (validity == null)
                validity = new DocumentValidity(application, (byte) 2, null);
            else
                validity.add(document.getValidity());
            // Add field info
            validity.invalidateField("DateBegin", (byte) 2, application.getCaption("Error", "If the begin of the invoice is set, so has to be the end and vice versa"));
        }

        // Check for date overlap with another, non-cancelled invoice of the project.

        Document overlapInvoice = checkForInvoiceOverlap(document);

        // Overlap only yields a level 1 entry on DateBegin. Only the first overlapping invoice
        // found is named.
        if( overlapInvoice != null ){
            if (validity == null)
                validity = new DocumentValidity(application, (byte) 1, null);
            else
                validity.add(document.getValidity());
            // Add field info
            validity.invalidateField("DateBegin", (byte) 1, new LocalizedString("Error", "The time span of this invoice overlaps with another invoice previously created: '$0'", overlapInvoice.getDisplayName()));
        }

        // Runs only when the Description field carries a Unique property that is true. Access
        // control is switched off, so every InvoiceHeader is compared, not just those the user can
        // see.
        if( document.getProperty("Description", "Unique") != null && document.getProperty("Description", "Unique").booleanValue() ){
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType("InvoiceHeader");
            query.add(Query.exp( "Invoice", "!=", document.getValue("Invoice") ));
            query.add(Query.exp( "Description", "=", document.getValue("Description") ));

            CollectionDocument result = application.performQuery(query);
            if( result.getDocumentCount() > 0 ){
                if (validity == null)
                    validity = new DocumentValidity(application, (byte) 2, null);
                else
                    validity.add(document.getValidity());
                validity.invalidateField("Description", (byte) 1, new LocalizedString("Error", "Not unique: description of invoice is used by: $0", result.getDocument(0).stringValue("Invoice")));
            }
        }

        List invoicePeriodAmountExcesses = InvoicePeriodLimitUtils.findPeriodAmountExccesses( document );
        String totalMessage = "";
        // Messages are joined with <br>, with one leading <br> before the first. Two excesses A
        // and B give "<br>A<br>B<br>". An empty list adds no entry.
        for( int i = 0; i < invoicePeriodAmountExcesses.size(); i++ ) {
            if( i == 0 ) {
                totalMessage += "<br>";
            }
            totalMessage += ((LocalizedString)invoicePeriodAmountExcesses.get(i)).toString(application) + "<br>";
        }

        if( !totalMessage.equals("") ) {
            if (validity == null)
                validity = new DocumentValidity(application, (byte) 1, null);
            else
                validity.add(document.getValidity());

            validity.invalidateField("InvoiceAmount", (byte) 1, totalMessage );
        }

        // Any entry, including warnings only, makes the method return false after storing the
        // validity on the document.
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        return true;
    }

    /**
     * Called on AcceptChange and from valid().
     * Currently sets no validity and always returns true.
     * @param document the invoice header
     * @return true if no validity was set
     */

    protected boolean acceptChange(Document document) {
        // validity is never assigned, so this always returns true and sets nothing.
        DocumentValidity validity = null;


        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        return true;
    }

    /**
     * Takes an invoice header object and determines the budget
     * available for it: the Amount of the linked offer, or else the
     * Budget (or ProjectBudget) of the linked project.
     *
     * @param document the invoice header
     * @return the budget
     */
    public static double getProjectBudget( Document document ){
        Application application = document.getApplication();
        double projectBudget = 0.;

        if( !document.getValue("Offer").isNull() ){
            Document offer = null;
            try {
                offer = application.getDocument( document.getValue("Offer").documentLinkValue() );
                // A missing offer leaves the budget at 0, so the project budget is tried next.
                projectBudget = offer.getValue("Amount").doubleValue();
            } catch ( DataNotFoundException ex ) {
            }
            catch ( AccessException ex ) {
                application.handleException (ex);
            }
        }

        if( projectBudget <= 0. ){ // try at project position
            if( !document.getValue("Project").isNull() ){
                Document project = null;
                double projectBudgetExtern = 0.;
                try {
                    project = application.getDocument( document.getValue("Project").documentLinkValue() );
                    // Reload to get the current state of the project
                    project.reload();
                    projectBudget = project.getValue("Budget").doubleValue();
                    projectBudgetExtern = project.getValue("ProjectBudget").doubleValue();
                } catch ( DataNotFoundException ex ) {
                }
                catch ( DatastoreException ex ) {
                    application.handleException (ex);
                }
                catch ( AccessException ex ) {
                    application.handleException (ex);
                }
                // Budget wins when it is positive. Otherwise ProjectBudget is used, which may also
                // be 0.
                if( projectBudget <= 0. ) // if Budget is not defined, take ProjectBudget
                    projectBudget = projectBudgetExtern;
            }
        }

        return projectBudget;
    }

    /**
     * If the time span of the invoice header overlaps with another non-cancelled invoice
     * of the same project (outside its own collective invoice), this function returns that invoice.
     * Otherwise, null is returned.
     * @param invoiceHeader Invoice header to check for overlap
     * @return the invoice document that has a overlapping time scale, or null otherwise
     */
    public static Document checkForInvoiceOverlap( Document invoiceHeader)
    {
        Application application = invoiceHeader.getApplication();
        DateTime begin=null, end=null;
        Document overlapInvoice = null;

        if( !invoiceHeader.getValue("DateBegin").isNull() )
            begin = invoiceHeader.dateValue("DateBegin");
        if( !invoiceHeader.getValue("DateEnd").isNull() )
            end = invoiceHeader.dateValue("DateEnd");

        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType("InvoiceHeader");
        // Excludes this header itself, other projects and cancelled invoices from the overlap
        // search.
        query.addQueryExpression(new QueryExpression("Invoice", (byte) 1, invoiceHeader.getValue("Invoice")));
        query.addQueryExpression(new QueryExpression("Project", (byte) 0, invoiceHeader.getValue("Project")));
        query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 1, new Value("Cancelled")));
        // Also ignore all invoices of the same collective invoice
        if( !invoiceHeader.getValue("CollectiveInvoice").isNull() ) {
            query.add( Query.exp("CollectiveInvoice", "!=", invoiceHeader.getValue("CollectiveInvoice")));
        }

        // Neither date set means no overlap. The filters built above are not queried in that case.
        if( begin == null && end == null ) {
            // special case.. nothing to check, no overlap
            return null;
        }
        else if ( end == null ) {
            // The previous invoice may have an end date beyond "our" begin date.
            query.add( Query.exp("DateEnd", ">=", new Value(begin) ) );
        }
        else if( begin == null ) { // Just check for one criterion
            // The previous invoice may start before the end of this invoice.
            query.add( Query.exp( "DateBegin", "<=", new Value(end)));
        } else {

            // Match invoices whose time span overlaps begin..end of this invoice
            QueryExpression[] qes1 = new QueryExpression[2];
            QueryExpression[] qes2 = new QueryExpression[2];
            QueryExpression[] qes3 = new QueryExpression[2];
            QueryExpression[] qesCompound = new QueryExpression[3];

            // Each pair compares the other invoice's dates with begin, with end, or with both. The
            // three pairs are then grouped into one expression.
            qes1[0] = new QueryExpression("DateEnd", (byte) 5, new Value(begin));
            qes1[1] = new QueryExpression("DateBegin", (byte) 3, new Value(begin));
            qesCompound[0] = new QueryExpression(true, qes1);

            qes2[0] = new QueryExpression("DateEnd", (byte) 5, new Value(end));
            qes2[1] = new QueryExpression("DateBegin", (byte) 3, new Value(end));
            qesCompound[1] =  new QueryExpression(true, qes2);

            qes3[0] = new QueryExpression("DateEnd", (byte) 3, new Value(end));
            qes3[1] = new QueryExpression("DateBegin", (byte) 5, new Value(begin));
            qesCompound[2] =  new QueryExpression(true, qes3);

            // Combine all three conditions
            query.addQueryExpression( new QueryExpression(false, qesCompound) );
        }

        CollectionDocument result = application.performQuery( query );
        if( result.getDocumentCount() > 0) {
            overlapInvoice = result.getDocument(0);
        }

        return overlapInvoice;
    }
}
