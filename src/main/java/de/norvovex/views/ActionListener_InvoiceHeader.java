/*
 * Handles the action commands raised on an invoice header view. It caps access on billed or
 * cancelled headers, builds pick lists of jobs, resources, costs, budgets and other sources, and
 * generates automatic positions for offer-based, partial, fixed, closing and down-payment billing.
 * It books an invoice as billed or cancelled, with the side effects on jobs, resource usages,
 * costs, payments, exports and project totals, and renders invoice documents from templates.
 * actionPerformed reads the command and status, runs a few independent checks, then one long
 * else-if chain. print and writeData fill a template, and the helpers read the fields that
 * actionPerformed sets first.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;
import com.infodesire.v20.util.poi.XlsTemplate;

import de.norvovex.charts.InvoiceQMC_TimeSheet;
import de.norvovex.charts.Invoice_TimeSheet;
import de.norvovex.charts.invoice.InvoiceMZ_TimeSheet;
import de.norvovex.charts.invoice.InvoiceSeitenbau_TimeSheet;
import de.norvovex.charts.invoice.InvoiceSicnum_CostSheet;
import de.norvovex.charts.invoice.InvoiceSicnum_TimeSheet;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.modules.agenda.InvoiceHeaderUtil;
import de.norvovex.modules.datev.CostCenterException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.modules.mailmerge.MailMerge_Invoice;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Cost;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.EnterEmployeeShares_Dialog;
import de.norvovex.views.invoice.PrintInvoice_Address;
import de.norvovex.views.invoice.PrintInvoice_Aerotec;
import de.norvovex.views.invoice.PrintInvoice_Binz;
import de.norvovex.views.invoice.PrintInvoice_HOB;
import de.norvovex.views.invoice.PrintInvoice_Lauer;
import de.norvovex.views.invoice.PrintInvoice_Morelogs;
import de.norvovex.views.invoice.PrintInvoice_NetCologne;
import de.norvovex.views.invoice.PrintInvoice_OEW;
import de.norvovex.views.invoice.PrintInvoice_QMC;
import de.norvovex.views.invoice.PrintInvoice_Seitenbau;
import de.norvovex.views.invoice.PrintInvoice_Sicnum;
import de.norvovex.views.invoice.PrintInvoice_Sigma;
import de.norvovex.views.invoice.PrintInvoice_TelcoMedia;
import de.norvovex.views.invoice.Print_FundingCharts;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This is the action handler of the invoice header view.
 */
public class ActionListener_InvoiceHeader implements ExtendedActionListener {

    /**
     * Output types handed to print. print and writeData compare outputType with literal numbers
     * equal to these values rather than with the names, so changing a value here also means
     * changing those literal comparisons. No constant has the value 8, so the sequence jumps from
     * 7 to 9.
     */
    public final static byte PRINT_INVOICE = 0;
    public final static byte PRINT_MORELOGS = 1;
    public final static byte PRINT_DELIVERY = 2;
    public final static byte PRINT_CREDIT = 3;
    public final static byte PRINT_EFIPORT = 4;
    public final static byte PRINT_OEW = 5;
    public final static byte PRINT_OEW_XLS = 6;
    public final static byte PRINT_KAEMMERER = 7;
    public final static byte PRINT_ATELIER = 9;
    public final static byte PRINT_ATELIER_AUFTRAG = 10;
    public final static byte PRINT_QMC = 11;
    public final static byte PRINT_BINZ = 12;
    public final static byte PRINT_BINZ_NOLOGO = 13;
    public final static byte PRINT_BINZ_DELIVERY = 14;
    public final static byte PRINT_HOB = 15;
    public final static byte PRINT_LAUER = 16;
    public final static byte PRINT_LAUER_DELIVERY = 17;
    public final static byte PRINT_SIGMA = 18;
    public final static byte PRINT_SIGMA_SUM = 19;
    public final static byte PRINT_SIGMA_DELIVERY = 20;
    public final static byte PRINT_SIGMA_DELIVERY_SUM = 21;
    public final static byte PRINT_CYPERFECTION_ENG = 22;
    public final static byte PRINT_NETCOLOGNE = 23;
    public final static byte PRINT_TELCOMEDIA = 24;
    public final static byte PRINT_TELCOMEDIA_EXPENSE_DAYS = 25;
    public final static byte PRINT_SICNUM_COMBINED = 26;
    public final static byte PRINT_SEITENBAU = 27;
    public final static byte PRINT_SEITENBAU_TIMESHEET = 28;
    public final static byte PRINT_AEROTEC = 29;

    /**
     * Refreshed from the application data entry "Projectile" at the start of every actionPerformed
     * call. The command branches use it for customizations, the recalculation cache, project
     * wrappers and the system document.
     */
    private Projectile projectile;

    /**
     * Assigned from the view at the start of actionPerformed. createFinalAccountOnOffer and
     * jobPositionAltered read this field instead of taking the application as a parameter, so they
     * only work once an event has set it.
     */
    private Application application;

    /**
     * Largest absolute gap that jobPositionAltered accepts between a job line's stored external
     * amount and its hours times the job's external hourly price. It starts at 0.02 and is
     * overwritten whenever the RoundingTolerance customization holds a value; the overwritten
     * value then stays for later events on the same listener.
     */
    public double checkDiff = 0.02;

    /**
     * Dispatches one view event by its action command. The first blocks run for several commands
     * and do not return. After them exactly one branch of the long else-if chain runs, and many
     * branches also test the invoice status or document state. A command that fails a branch's
     * status test therefore falls through to later branches, and finally to the large negated
     * print-command branch.
     */
    public void actionPerformed (ActionEvent e) throws Exception {

        View view = (View) e.getSource();
        application = view.getApplication ();
        projectile = (Projectile) application.getData ("Projectile");

        // The rounding tolerance is applied only when the customization exists and its
        // RoundingTolerance value is present and not null; otherwise checkDiff keeps its previous
        // value.
        Document config = projectile.getCustomization ("Projectile");

        if (config != null && 
            config.hasValue ("RoundingTolerance") &&
            !config.getValue ("RoundingTolerance").isNull ())
            checkDiff = config.doubleValue ("RoundingTolerance");

        Document invoiceHeader = view.getDocument ();
        // The wrapper is used further down for project lookups (getProjectDocument, getProject) in
        // the pick-list and booking branches.
        InvoiceHeader invUtil = new InvoiceHeader (invoiceHeader);

        String invoiceStatus = "";

        // A header whose InvoiceStatus is null is treated as "No Invoice". Together with
        // "DeliveryNote", that status counts as editable in every branch below.
        invoiceStatus = invoiceHeader.stringValue ("InvoiceStatus");

        if (invoiceStatus == null)
            invoiceStatus = "No Invoice";

        // On view creation and after each toolbar action the static access right is recomputed.
        // Billed or cancelled headers get the StaticAccessRight property, and every other header
        // has it removed. rightsChanged follows each change so the new rights take effect on the
        // document.
        if (e.getActionCommand ().equals ("BeforeViewCreation") ||
            e.getActionCommand ().equals ("AfterToolbarAction")) {

            if (invoiceHeader.stringValue ("InvoiceStatus") != null &&
                (invoiceHeader.stringValue ("InvoiceStatus").equals ("Billed") ||
                 invoiceHeader.stringValue ("InvoiceStatus").equals ("Cancelled"))) {

                // The property only ever lowers access. A user whose level is above 2 is capped at
                // 2, for example 3 becomes 2, while a user at 2 or below gets no property at all.
                if (application.getAccessManager ().getAccess (invoiceHeader)>2) {
                    invoiceHeader.setProperty ("StaticAccessRight", new Value (2));
                    invoiceHeader.rightsChanged ();
                }

            } else {

                invoiceHeader.removeProperty ("StaticAccessRight");
                invoiceHeader.rightsChanged ();

            }


        }

        // Employee shares can only be edited on billed invoices whose BillingPeriod is set and is
        // neither "Expense" nor "Service". The two refusals show different warnings: one for the
        // wrong billing period, one for the wrong status.
        if (e.getActionCommand ().equals ("ModifyEmployeeShare")) {
            if (invoiceHeader.stringValue ("InvoiceStatus") != null &&
                invoiceHeader.stringValue ("InvoiceStatus").equals ("Billed")) {

                if (!invoiceHeader.getValue ("BillingPeriod").isNull () &&
                    !invoiceHeader.stringValue ("BillingPeriod").equals
                    ("Expense") &&
                    !invoiceHeader.stringValue ("BillingPeriod").equals
                    ("Service")) {

                    try {
                        // The dialog gets the live header document. A failure to show it goes to
                        // the global exception handler instead of the application's handler.
                        application.showView
                            (new EnterEmployeeShares_Dialog (application,
                                                             invoiceHeader));

                    } catch (ApplicationException ex) {
                        ExceptionHandler.handle (ex);
                    }
                    
                } else {
                    String message = application.getCaption
                        ("Warning",
                         "Only billed invoices which are not Expense or Service may be modified");
                    view.showDialog (new ViewDialog ((byte) 1,
                                                     message,
                                                     null));

                }

            } else {
                String message = application.getCaption
                    ("Warning",
                     "Employee shares may only be defined for billed invoices");
                view.showDialog (new ViewDialog ((byte) 1,
                                                 message,
                                                 null));
                
            }
            
        }

        

        // Refreshes the Offer and Order choice lists when the view opens or when an offer or
        // project is confirmed. loadOrders only runs when the header has an Order field, so header
        // types without orders are left alone.
        if (e.getActionCommand ().equals ("AfterViewCreation") ||
            e.getActionCommand ().equals ("OnConfirm_Offer") ||
            e.getActionCommand ().equals ("OnConfirm_Project")) {

            loadOffers (view);

            if (invoiceHeader.hasValue ("Order"))
                loadOrders (view);

            if (e.getActionCommand ().equals ("OnConfirm_Project")) {

                // The overlap check only warns. The project confirmation itself is not undone, and
                // the header keeps whatever time span the user entered.
                Document overlapInvoice =
                    de.norvovex.templates.application.ActionListener_InvoiceHeader.checkForInvoiceOverlap (invoiceHeader);

                if (overlapInvoice != null) {

                    LocalizedString message =
                        new LocalizedString ("Error",
                                             "The time span of this invoice overlaps with another invoice previously created: '$0'",
                                             overlapInvoice.getDisplayName ());

                    view.showDialog (new ViewDialog ((byte) 1,
                                                     message.toString (application),
                                                     null));
                }

            }

            // The redisplay makes the collections that loadOffers and loadOrders just registered
            // visible in the view.
            view.redisplay ();

        }

        // Position generation after a toolbar action on a header whose state is not 0. oldHeader
        // is a separate copy reloaded from the store, so its InvoiceStatus reflects the saved
        // value and not the one being edited. That lets canCreatePosition tell a stored status
        // apart from an unsaved change.
        if (e.getActionCommand ().equals ("AfterToolbarAction") &&
            invoiceHeader.getState () != 0) {

            Document document = invoiceHeader;
            DocumentImpl oldHeader = new DocumentImpl (invoiceHeader, 
                                                       true, 
                                                       false);

            oldHeader.setNotifyOn (false);
            oldHeader.reload ();

            boolean canCreatePosition = true;
            Value billingPeriod = document.getValue ("BillingPeriod");
            Document offer = null;


            // The offer is loaded without access control. Load failures are reported and leave
            // offer null, which skips both offer-based billing branches below.
            if (!document.getValue ("Offer").isNull ()) {
                try {

                    DocumentLink link = document.documentLinkValue
                        ("Offer");

                    link.setAccessControl (false);
                    offer = application.getDocument (link);

                } catch (DatastoreException ex) {
                    application.handleException (ex);

                } catch (AccessException ex) {
                    application.handleException (ex);
                }
            }

            	
            // For "Fixed Price based on Offer", each offer line is copied into a new invoice line,
            // but only while the invoice has no lines yet. That keeps repeated toolbar actions
            // from duplicating positions. Description, external and internal amounts, hours, cost,
            // note and source are copied one to one.
            if (offer != null && 
                billingPeriod.stringValue ().equals ("Fixed Price based on Offer")) {

                Collection invoiceLines = document.collectionValue ("InvoiceLines");

                if (invoiceLines.size () == 0) {
                    Collection offerLines = offer.collectionValue ("OfferLines");

                    for (int i = 0; i < offerLines.size (); i++) {

                        Document newInvoiceLine = application.createDocument ("InvoiceLine");

                        Value oldLineKey = new Value (offerLines.get (i).documentLinkValue ());
                        DocumentLink link = oldLineKey.documentLinkValue ();
                        Document oldLineDoc = null;

                        // An offer line that cannot be loaded is reported and skipped by the null
                        // check below, so the remaining lines are still copied.
                        try {
                            oldLineDoc = application.getDocument (link);
                    
                        } catch (DatastoreException ex) {
                            application.handleException (ex);
                            
                        } catch (AccessException ex) {
                            application.handleException (ex);

                        }
                
                        if (oldLineDoc != null) {
                            DocumentLink sourceLink = null;
                            Document sourceDoc = null;
           
                            // A Source that is set but cannot be loaded skips the whole line
                            // through continue. The loaded source document is not used otherwise,
                            // so the load only acts as an existence check.
                            if (!oldLineDoc.getValue ("Source").isNull ()) {
                                sourceLink = oldLineDoc.documentLinkValue ("Source");
                
                                try {
                                    sourceDoc = application.getDocument (sourceLink);
                        
                                } catch (AccessException ex) {
                                    application.handleException (ex);
                                    continue;
                        
                                } catch (DataNotFoundException ex) {
                                    application.handleException (ex);
                                    continue;
                                }
                            }
                
                            newInvoiceLine.setValue ("Invoice", new Value (new DocumentLink (document)));
                            newInvoiceLine.setValue ("Description", new Value (oldLineDoc.getValue ("Description")));
                            newInvoiceLine.setValue ("AmountExternal", new Value (oldLineDoc.getValue ("AmountExternal")));
                            newInvoiceLine.setValue ("Hours", new Value (oldLineDoc.getValue ("Hours")));
                            newInvoiceLine.setValue ("AmountInternal", new Value (oldLineDoc.getValue ("AmountInternal")));
                            newInvoiceLine.setValue ("Cost", new Value (oldLineDoc.getValue ("Cost")));
                            newInvoiceLine.setValue ("Note", new Value (oldLineDoc.getValue ("Note")));
                
                            if (!oldLineDoc.getValue ("Source").isNull ())
                                newInvoiceLine.setValue ("Source", new Value (oldLineDoc.getValue ("Source")));
                
                            try {
                                // A DataNotFoundException on save is dropped silently; other
                                // datastore failures are reported and the loop goes on with the
                                // next offer line.
                                newInvoiceLine.save (true);

                            } catch (DataNotFoundException ex) {

                            } catch (DatastoreException ex) {
                                application.handleException (ex);
                            }
                        }
                    }
                }
            }


            // For "Final Account based on Offer", createFinalAccountOnOffer writes the remaining
            // positions. A non-empty message means some earlier billed invoice of the project was
            // not billed as Expense. In that case the error is shown, the header is switched to
            // "Expense" and saved, and the method returns before any further generation.
            if (offer != null && 
                billingPeriod.stringValue ().equals ("Final Account based on Offer")) {
                
                ComputationCache recalculateCache = projectile.getRecalculateCache ();
                String message = createFinalAccountOnOffer 
                    (document, recalculateCache);
		
                if (!message.equals ("")){
                    view.showDialog (new ViewDialog ((byte) 2, 
                                                application.getCaption ("Error", message), 
                                                null));
                    invoiceHeader.setValue ("BillingPeriod", new Value ("Expense"));
                    invoiceHeader.save (true);
                    return;
                }
            }
            

            // Automatic positions are only created while the header is unbilled. The stored copy
            // must have a status, and the current status must still be "No Invoice"; any other
            // combination, such as a saved "Billed" or "DeliveryNote", stops generation here.
            if (oldHeader.stringValue ("InvoiceStatus") != null &&
                !invoiceHeader.stringValue ("InvoiceStatus").equals ("No Invoice"))

                canCreatePosition = false;


            if (canCreatePosition) {

                // The VAT rate is read from the linked ValueAddedTax document without access
                // control. A missing link or a failed load leaves the rate at 0. Only the Closing
                // branch uses it, to move between gross and net amounts.
                DocumentLink vatLink =
                    document.documentLinkValue ("ValueAddedTax");

                if (vatLink != null) vatLink.setAccessControl (false);
    
                Document vat = null;

                try {

                    vat = vatLink == null ? null : application.getDocument (vatLink);

                } catch (DatastoreException ex) {
                    application.handleException (ex);

                } catch (AccessException ex) {
                    application.handleException (ex);
                }

                double taxAmountDouble = 0;

                if (vat != null) {

                    Value taxAmount = vat.getValue ("TaxAmount");
                    taxAmountDouble = taxAmount.doubleValue ();

                }

                // The budget comes from a static helper of another class. All three billing kinds
                // below derive their amounts from it.
                double projectBudget = de.norvovex.templates.application.ActionListener_InvoiceHeader.getProjectBudget (document);
                
                // Partial and Fixed billing create one position worth a share of the budget.
                // partPercent starts as the header's Percent and is scaled by the customer's
                // recipient share. Example: budget 20000, Percent 30, recipient share 50 gives
                // partPercent 15 and an external amount of 3000.
                if (billingPeriod.compareTo ((byte) 0, new Value ("Partial")) ||
                    billingPeriod.compareTo ((byte) 0, new Value ("Fixed")) ) {

                    Projectile projectile = (Projectile) application.getData ("Projectile");

                    double partPercent = 0;
                    partPercent = document.getValue ("Percent").doubleValue ();

                    double recipientPercent = 100;

                    // The recipient share comes from the first InvoiceRecipient matching this
                    // project and customer, loaded without access control. Without a Customer
                    // value, or without a match, recipientPercent stays at 100.
                    if (document.hasValue ("Customer")) {

                        Query query = new Query ();

                        query.setAccessControl (false);
                        query.setDocumentType ("InvoiceRecipient");

                        query.addQueryExpression (new QueryExpression ("Project", (byte) 0, document.getValue ("Project")));
                        query.addQueryExpression (new QueryExpression ("Customer", (byte) 0, document.getValue ("Customer")));

                        CollectionDocument result = (CollectionDocument) application.performQuery (query);

                        if (result.getDocumentCount () > 0) {

                            Document recipient = result.getDocument (0);

                            if (recipient.hasValue ("Percentage") &&
                                !recipient.getValue ("Percentage").isNull ()) {

                                // A stored percentage of 0 or below leaves partPercent unscaled,
                                // but recipientPercent still takes that value. The position's
                                // Hours, which is derived from recipientPercent, then becomes 0 or
                                // negative.
                                recipientPercent = 0;
                                recipientPercent = recipient.doubleValue ("Percentage");

                                if (recipientPercent>0)
                                    partPercent = partPercent *
                                        (recipientPercent/100);

                            }

                        }

                    }

                    double nettoAmount = 0;

                    // A partPercent of 0 or below leaves the amount at 0, so the position is still
                    // created, with a zero external amount.
                    if (partPercent>0) {
                        nettoAmount = projectBudget *
                            (partPercent / 100);

                    }

                    Document fixedPricePosition = null;

                    // An existing position is recognised as a line of this invoice whose Source is
                    // the project. If one is found, nothing is created or changed. Unlike Closing,
                    // this branch never updates an existing amount.
                    Query query = new Query ();
                    query.setAccessControl (false);
                    query.setDocumentType ("InvoiceLine");

                    query.addQueryExpression (new QueryExpression ("Invoice", (byte) 0, new Value (new DocumentLink (document))));
                    query.addQueryExpression (new QueryExpression ("Source", (byte) 0, document.getValue ("Project")));

                    CollectionDocument result =
                        (CollectionDocument) application.performQuery (query);
    
                    if (result.getDocumentCount () > 0)
                        fixedPricePosition = result.getDocument (0);
                    
                    try {

                        if (fixedPricePosition == null)  {

                            Document invoiceLine = application.createDocument ("InvoiceLine");
                            new InvoiceHeader (document);

                            invoiceLine.setValue ("Invoice", new Value (new DocumentLink (document)));

                            // Hours carries the recipient share as a fraction, for example 0.5 for
                            // a 50 percent recipient, and 1 when there is no recipient record.
                            invoiceLine.setValue ("Hours", new Value (1 * (recipientPercent/100)));

                            invoiceLine.setValue ("AmountInternal", 0);

                            invoiceLine.setValue ("AmountExternal", nettoAmount);

                            // The description is the localized BillingPeriod text, and the cost is
                            // the document stored under the "ProjectCost" application data entry.
                            invoiceLine.setValue ("Description", document.getLocalizedValue ("BillingPeriod"));

                            invoiceLine.getValue ("Cost").setValue (new DocumentLink ((Document) application.getData ("ProjectCost")));

                            // Source is set to the project only when the header has one. That
                            // project Source is exactly what the existing-position lookup searches
                            // for on the next toolbar action.
                            if (document.hasValue ("Project") && !document.getValue ("Project").isNull ())
                                invoiceLine.getValue ("Source").setValue (document.getValue ("Project"));

                            invoiceLine.save (true);

                        } 

                    } catch (DataNotFoundException ex) {

                    } catch (DatastoreException ex) {

                        application.handleException (ex);
                    }
                    
                   

                } else if (billingPeriod.compareTo ((byte) 0, new Value ("Closing"))) {

                    // The Closing position is skipped when the SkipClosingPosition customization
                    // is true. It is computed when the customization is missing, lacks the value,
                    // or holds false.
                    Document projectileConfig = projectile.getCustomization ("Projectile");
                    if ((projectileConfig == null) ||
                        (!projectileConfig.hasValue ("SkipClosingPosition")) ||
                        ((projectileConfig.hasValue ("SkipClosingPosition")) && (!projectileConfig.booleanValue ("SkipClosingPosition")))) {
                        Projectile projectile = (Projectile) application.getData ("Projectile");

                    double invoicesMaxAmount = 0;
                    double previousInvoicesSum = 0;
                    double nettoAmount = 0;

                    // partPercent starts at 100 here and is scaled by the recipient share in the
                    // same way as for Partial and Fixed. For example, a 40 percent recipient gives
                    // 40.
                    double partPercent = 100;

                    if (document.hasValue ("Customer")) {

                        Query query = new Query ();

                        query.setAccessControl (false);
                        query.setDocumentType ("InvoiceRecipient");

                        query.addQueryExpression (new QueryExpression ("Project", (byte) 0, document.getValue ("Project")));
                        query.addQueryExpression (new QueryExpression ("Customer", (byte) 0, document.getValue ("Customer")));

                        CollectionDocument result = (CollectionDocument) application.performQuery (query);

                        if (result.getDocumentCount () > 0) {

                            Document recipient = result.getDocument (0);

                            if (recipient.hasValue ("Percentage") &&
                                !recipient.getValue ("Percentage").isNull ()) {

                                double recipientPercent = 0;
                                recipientPercent = recipient.doubleValue ("Percentage");

                                if (recipientPercent>0)
                                    partPercent = partPercent *
                                        (recipientPercent/100);

                            }

                        }

                    }

                    Document fixedPricePosition = null;

                    // As with Partial and Fixed, an existing closing position is a line of this
                    // invoice whose Source is the project. Here, though, it may be updated below
                    // when the amount has changed.
                    Query query = new Query ();
                    query.setAccessControl (false);
                    query.setDocumentType ("InvoiceLine");

                    query.addQueryExpression (new QueryExpression ("Invoice", (byte) 0, new Value (new DocumentLink (document))));
                    query.addQueryExpression (new QueryExpression ("Source", (byte) 0, document.getValue ("Project")));

                    CollectionDocument result =
                        (CollectionDocument) application.performQuery (query);
    
                    if (result.getDocumentCount () > 0)
                        fixedPricePosition = result.getDocument (0);
    
                    
                    CollectionDocument previousInvoices = null;

                    // The closing amount is only computed when the header has a project; without
                    // one no position is created or updated.
                    if (!document.getValue ("Project").isNull ()) {

                        Document project = null;

                        try {
                            DocumentLink link = document.getValue ("Project").documentLinkValue ();
                            link.setAccessControl (false);
                            project = application.getDocument (link);

                        } catch (DataNotFoundException ex) {

                        } catch (DatastoreException ex) {
                            application.handleException (ex);

                        } catch (AccessException ex) {
                            application.handleException (ex);
                        }
                        
                        // The budget is treated as a net maximum for the whole project, and the
                        // earlier billed invoices are deducted from it.
                        invoicesMaxAmount = projectBudget;

                        // The query collects the project's billed invoice headers, with further
                        // conditions comparing Invoice with this header's key and InvoiceStatus
                        // with "Cancelled". The InvoiceTotal of each result is summed into
                        // previousInvoicesSum.
                        query = new Query ();
                        query.setDocumentType ("InvoiceHeader");
                        query.addQueryExpression (new QueryExpression ("Project", (byte) 0, new Value (new DocumentLink (project))));
                        query.addQueryExpression (new QueryExpression ("Invoice", (byte) 1, document.getValue ("Invoice")));
                        query.addQueryExpression (new QueryExpression ("InvoiceStatus", (byte) 1, new Value ("Cancelled")));
                        query.addQueryExpression (new QueryExpression ("InvoiceStatus", (byte) 0, new Value ("Billed")));
                    
                        previousInvoices = (CollectionDocument) application.performQuery (query);


                        for (int i=0; i<previousInvoices.getCollection ().size (); i++) {
                            Document prevInvoice = (Document) previousInvoices.getDocument (i);
                            previousInvoicesSum += prevInvoice.doubleValue ("InvoiceTotal");
                        }


                        // Earlier totals are gross, so the budget is grossed up, reduced, then
                        // netted back and scaled by the share. Example: budget 10000 at 19 percent
                        // tax gives 11900; less 5950 already billed leaves 5950; netted that is
                        // 5000; with partPercent 50 the position gets 2500.
                        nettoAmount = invoicesMaxAmount * ((taxAmountDouble+100) / 100);

                        nettoAmount -= previousInvoicesSum;

                        nettoAmount = nettoAmount * (100/(taxAmountDouble+100));

                        if (partPercent>0)
                            nettoAmount = nettoAmount * (partPercent/100);

                        // A missing closing position is created. An existing one is only rewritten
                        // when its AmountExternal is set and differs from the new amount, so an
                        // unchanged amount causes no save.
                        if (fixedPricePosition == null)  {

                            Document invoiceLine = application.createDocument ("InvoiceLine");
                            new InvoiceHeader (document);

                            invoiceLine.setValue ("Invoice", new Value (new DocumentLink (document)));

                            // Hours is the share as a fraction, for example 0.5 for a 50 percent
                            // recipient.
                            invoiceLine.setValue ("Hours", new Value (1 * (partPercent/100)));

                            invoiceLine.setValue ("AmountInternal", 0);

                            invoiceLine.setValue ("AmountExternal", nettoAmount);

                            invoiceLine.setValue ("Description", document.getLocalizedValue ("BillingPeriod"));

                            invoiceLine.getValue ("Cost").setValue (new DocumentLink
                                                                    ((Document) application.getData ("ProjectCost")));
                            
                            if (document.hasValue ("Project") && !document.getValue ("Project").isNull ())
                                invoiceLine.getValue ("Source").setValue (document.getValue ("Project"));

                            invoiceLine.save (true);

                        } else if (fixedPricePosition.hasValue ("AmountExternal") && 
                                   !fixedPricePosition.getValue ("AmountExternal").isNull () &&
                                   !fixedPricePosition.getValue ("AmountExternal").compareTo ((byte) 0, new Value (nettoAmount))) {

                            // Only the amount is refreshed; hours, description and cost of the
                            // existing position stay as they were.
                            fixedPricePosition.setValue ("AmountExternal", nettoAmount);
                            fixedPricePosition.save (true);

                        }
                    } }
                    
                
                } else if (billingPeriod.compareTo ((byte) 0, new Value ("DownPayment"))) {

                    // A down payment gets a single placeholder line with 1 hour and zero amounts,
                    // created only while the invoice has no lines at all. The user fills in the
                    // amount afterwards.
                    if (document.collectionValue ("InvoiceLines").size () < 1) {

                            Document invoiceLine = application.createDocument ("InvoiceLine");
                            new InvoiceHeader (document);

                            invoiceLine.setValue ("Invoice", new Value (new DocumentLink (document)));

                            invoiceLine.setValue ("Hours", 1.0);

                            invoiceLine.setValue ("AmountInternal", 0.0);

                            invoiceLine.setValue ("AmountExternal", 0.0);

                            invoiceLine.setValue ("Description", document.getLocalizedValue ("BillingPeriod"));

                            invoiceLine.getValue ("Cost").setValue (new DocumentLink
                                                                    ((Document) application.getData ("ProjectCost")));
                            
                            invoiceLine.save (true);



                    } 
                }
            }


        } else if (e.getActionCommand ().equals ("OnConfirm_Project")) {

            // Reached for OnConfirm_Project because the first branch of the chain requires
            // AfterToolbarAction. Its body only runs when the Projectile customization exists,
            // AutoNumber is absent or false, and InvoiceHeaderWithDate is true; the project is
            // then loaded without access control.
            Document projectileConfig = projectile.getCustomization ("Projectile");

            if ((projectileConfig == null ||
                    (!projectileConfig.hasValue ("AutoNumber") ||
                     (projectileConfig.hasValue ("AutoNumber") &&
                      !projectileConfig.booleanValue ("AutoNumber")))) && 
                 projectileConfig != null && 
                 projectileConfig.hasValue ("InvoiceHeaderWithDate") &&
                 projectileConfig.booleanValue ("InvoiceHeaderWithDate")) {


                if (invoiceHeader.getValue ("Project").documentLinkValue () != null) {

                    Document project = null;

                    try {
                        DocumentLink projectLink = invoiceHeader.getValue ("Project").documentLinkValue ();

                        projectLink.setAccessControl (false);
                                        
                        project = application.getDocument (projectLink);

                    } catch (DatastoreException ex) {
                        application.handleException (ex);

                    } catch (AccessException ex) {
                        application.handleException (ex);
                    }

                    

                }
            }
                        
        } else if (e.getActionCommand ().equals ("OnConfirm_InvoiceAllocation")) {
            
            // An InvoiceAllocation of "UA" or "MA" forces BillingPeriod to "DownPayment". The
            // header is not saved here, so the change only persists once the user saves.
            if (invoiceHeader.hasValue ("InvoiceAllocation") && 
                (invoiceHeader.stringValue ("InvoiceAllocation").equals ("UA") || 
                invoiceHeader.stringValue ("InvoiceAllocation").equals ("MA"))) {

                invoiceHeader.setValue ("BillingPeriod", "DownPayment");
                
            }

        } else if (e.getActionCommand ().equals ("RemoveLinkToOriginalInvoice")) {
            // The OriginalInvoice link is overwritten, saved at once and redisplayed, but only on
            // header types that carry the field.
            if (invoiceHeader.hasValue ("OriginalInvoice")) {

                invoiceHeader.setValue ("OriginalInvoice", new Value ((byte) 8));
                invoiceHeader.save (true);
                view.redisplay ();
            }
            

        } else if ((e.getActionCommand ().equals ("IncludeJobs") ||
            e.getActionCommand ().equals ("IncludeReceipts") ||
            e.getActionCommand ().equals ("IncludeDrives") ||
            e.getActionCommand ().equals ("IncludeDirectCosts") ||
            e.getActionCommand ().equals ("IncludeItems") ||
            e.getActionCommand ().equals ("IncludeItemSheets") ||
            e.getActionCommand ().equals ("IncludeTravels") ||
            e.getActionCommand ().equals ("IncludeForeignInvoices") ||
            e.getActionCommand ().equals ("IncludeBudgets") ||
            e.getActionCommand ().equals ("IncludeResourceUsagesIntoInvoice") ||
            e.getActionCommand ().equals ("IncludeJobsPlan") ||
            e.getActionCommand ().equals ("IncludeInvoice")) && 

            (!invoiceStatus.equals ("No Invoice") && !invoiceStatus.equals ("DeliveryNote"))) {

            // Any listed include command on a header that is neither "No Invoice" nor
            // "DeliveryNote" is refused. An unsaved header (state other than 1) first gets the
            // save prompt; otherwise a "may not be modified" warning follows. Both paths return
            // before anything else runs.
            if (invoiceHeader.getState () != 1) {

                view.showDialog (new ViewDialog ((byte) 1,
                                                 application.getCaption ("System",
                                                                         "Please save the Document before performing Actions with it"),
                                                 null));
                return;

            }

            String message = application.getCaption
                ("Warning",
                 "Billed or cancelled invoices may not be modified");

            view.showDialog (new ViewDialog ((byte) 1,
                                             message,
                                             null));
            return;

        } else if ((e.getActionCommand ().equals ("IncludeJobs") ||
                    e.getActionCommand ().equals ("IncludeAllJobs") ||
                    e.getActionCommand ().equals ("IncludeJustJobsWithTime")) && 

                   (invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

            // Builds the job pick list for IncludeJobs, IncludeAllJobs and IncludeJustJobsWithTime
            // on an editable header. The header must be in state 1, otherwise the user is asked to
            // save and nothing is listed.
            if (invoiceHeader.getState () != 1) {

                view.showDialog (new ViewDialog ((byte) 1,
                                                 application.getCaption ("System",
                                                                         "Please save the Document before performing Actions with it"),
                                                 null));
                return;
            }
            

            Document project = invUtil.getProjectDocument ();
            Project projectUtil = projectile.createProject (project);

            Vector queryProjectExpressions = new Vector ();
            // The Active expression against "Passive" is passed as a project-level filter to
            // getActualOfType, which collects the project's Job documents.
            QueryExpression queryExpression = new QueryExpression ("Active", (byte) 1, new Value ("Passive"));
            queryProjectExpressions.addElement (queryExpression);


            CollectionDocument jobs =
                projectUtil.getActualOfType (true, true, "Job", queryProjectExpressions, null);

            // Captions are set first so that the jobs can be sorted by them
            CollectionDocument tempJobs = new CollectionDocumentImpl (application, "");

            for (int i = 0; i < jobs.getDocumentCount (); i++) {
                DocumentLink jobLink = jobs.getDocumentLink (i);
                String caption = application.getCaption (jobLink, false);
                jobLink.setCaption (caption);
                tempJobs.addDocumentLink (jobLink);
            }

            jobs = tempJobs;

            Document projectileConfig = projectile.getCustomization ("Projectile");

            // With SortIncludeJobs_ProcessNumber set, the jobs are sorted by ProcessNumber;
            // otherwise the collection's default sort by the application runs, using the captions
            // set just above.
            if (projectileConfig != null &&
                projectileConfig.hasValue ("SortIncludeJobs_ProcessNumber") &&
                projectileConfig.booleanValue ("SortIncludeJobs_ProcessNumber")) {

                Sorting sorting = new Sorting (application);
                sorting.sort ("ProcessNumber", true);
                jobs.getCollection ().sort (sorting);

            } else {
                jobs.getCollection ().sort (application);
            }

            CollectionDocument showJobs = new CollectionDocumentImpl (application, 
                                                                      application.getCaption ("Document", "AddInvoiceJobs"));

            // Each job's caption is rebuilt to show employee, chargeable hours, estimated time and
            // billed hours. Jobs can be hidden as unchargeable before they are added.
            for (int i = 0; i < jobs.getDocumentCount (); i++) {

                boolean ignoreUnchargeableJob = false;
                DocumentLink jobLink = jobs.getDocumentLink (i);

                String caption = application.getCaption (jobLink, false);
                jobLink.setAccessControl (false);

                Document job = jobLink.getDocument ();
                Job jobUtil = new Job (job);

                String estimatedTime = application.getCaption ("System", "n/a");

                Value estTimeValue = jobLink.getDocument ().getValue ("EstimatedTime");

                // A copy of the estimated time is rounded to 2 places, so the job's own value is
                // untouched; without an estimate the caption shows the localized "n/a".
                if (estTimeValue != null && !estTimeValue.isNull ()) {
                    Value temp = new Value (estTimeValue);
                    temp.round (2);
                    estimatedTime = temp.stringValue () + " h";
                }

                Value v = null;
                DateTime start =null;
                DateTime end = null;

                // The invoice's DateBegin and DateEnd bound the chargeable time. A missing bound
                // is passed as null to getAssessableTime.
                if (invoiceHeader.hasValue ("DateBegin") && !invoiceHeader.getValue ("DateBegin").isNull ()) {
                    start = invoiceHeader.dateValue ("DateBegin"); 
                }

                if (invoiceHeader.hasValue ("DateEnd") && !invoiceHeader.getValue ("DateEnd").isNull ()) {
                    end = invoiceHeader.dateValue ("DateEnd"); 
                }


                double assessableTime = jobUtil.getAssessableTime (start, end);

                double billedTime = 0.0;

                // JobBilledTime wins over BilledTime when both are set, because it is read second
                // and overwrites the first value.
                if (job.hasValue ("BilledTime") && !job.getValue ("BilledTime").isNull ()) {            
                    billedTime = job.doubleValue ("BilledTime");
                }

                if (job.hasValue ("JobBilledTime") && !job.getValue ("JobBilledTime").isNull ()) {            
                    billedTime = job.doubleValue ("JobBilledTime");
                }

                // allAssessableTime is the job's chargeable time without date bounds. It equals
                // assessableTime when the invoice has no range, and otherwise takes a second call.
                double allAssessableTime = 0.0;

                if (start == null && end == null) {
                    allAssessableTime = assessableTime;
                } else {
                    allAssessableTime = jobUtil.getAssessableTime (null, null);
                }

                // Remaining billable time is everything chargeable minus what was billed. Example:
                // 12 h chargeable and 5 h billed leaves 7 h.
                double maxTimeToBill = allAssessableTime-billedTime;

                // The cap only applies when the invoice has no date range, so with a range the
                // shown hours may exceed what remains. Negative results from either path are then
                // clamped to 0.
                if (start == null && end == null && assessableTime > maxTimeToBill) {
                    assessableTime = maxTimeToBill;
                }

                if (assessableTime < 0)
                    assessableTime = 0;

                v = new Value (assessableTime);
                v.round (2);

                // With ShowChargeableJobsOnly, jobs at or below 0.05 h are hidden; IncludeAllJobs
                // always lists them.
                if (!e.getActionCommand ().equals ("IncludeAllJobs") &&
                    projectileConfig != null && 
                    projectileConfig.hasValue ("ShowChargeableJobsOnly") && 
                    projectileConfig.booleanValue ("ShowChargeableJobsOnly") && assessableTime <= 0.05)
                    ignoreUnchargeableJob = true;


                // Caption format: original caption, employee, chargeable hours, estimated time,
                // billed hours. Example: "Design Jane 7.00 h | 12.5 h | 5.00 h".
                caption = caption + " " + jobUtil.getEmployee ().getDisplayName (false) + " " + v.stringValue ()
                    + " h | " + estimatedTime + " | " + StringUtils.printPrecision (billedTime, 2) + " h";


                jobLink.setCaption (caption);

                if (!ignoreUnchargeableJob) 
                    showJobs.addDocumentLink (jobLink);

            }

            // The Entries property names the action the pick view fires when the user confirms,
            // and this view is stored under "CurrentInvoice" in application data before the pick
            // view opens.
            showJobs.setProperty ("Entries", "Action_IncludeJobs", new Value ("actionEvent:IncludeJobs"));
            showJobs.setType ("AddInvoice");
            application.putData ("CurrentInvoice", view);

            // A fresh view from the view manager shows the pick collection; the other pick-list
            // branches below end the same way.
            View temp = application.getViewManager ().createView ();
            temp.setDocument (showJobs);
            temp.install ((byte) 0, true);
            application.showView (temp);

        } else if ((e.getActionCommand ().equals ("IncludeResources")) &&
                   (invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

            // Resource pick list: jobs with a ResourceItem are grouped by that resource. For each
            // resource the marked tracked time and the estimated time are shown. As with jobs, the
            // header must be in state 1.
            if (invoiceHeader.getState () != 1) {

                view.showDialog (new ViewDialog ((byte) 1,
                                                 application.getCaption 
                                                 ("System",
                                                  "Please save the Document before performing Actions with it"),
                                                 null));
                return;
                       
            }

            Document project = invUtil.getProjectDocument ();
            Project projectUtil = new Project (project);

            Vector queryProjectExpressions = new Vector ();
            QueryExpression queryExpression = new QueryExpression ("Active", (byte) 1, new Value ("Passive"));
            queryProjectExpressions.addElement (queryExpression);

            CollectionDocument jobs =
                projectUtil.getActualOfType (true, true, "Job", queryProjectExpressions, null);

            CollectionDocument showResources = new CollectionDocumentImpl (application, application.getCaption ("Document", "AddInvoiceResources"));

            Map resourceMap = new HashMap ();

            for (int i = 0; i < jobs.getDocumentCount (); i++) {

                DocumentLink jobLink = jobs.getDocumentLink (i);
                jobLink.setAccessControl (false);
                Document job = jobLink.getDocument ();
                Job jobUtil = new Job (job);

                // Jobs without a ResourceItem contribute nothing, so a project with none shows an
                // empty list.
                if (job.hasValue ("ResourceItem") && !job.getValue ("ResourceItem").isNull ()) {
                
                    DocumentLink resourceLink = job.documentLinkValue ("ResourceItem");
                    double estimatedTime = job.doubleValue ("EstimatedTime");

                    DateTime start = null;
                    DateTime end = null;
                    
                    if (!invoiceHeader.getValue ("DateBegin").isNull ()) {
                        start = invoiceHeader.dateValue ("DateBegin");
                    }

                    if (!invoiceHeader.getValue ("DateEnd").isNull ()) {
                        end = invoiceHeader.dateValue ("DateEnd");
                    }
                    
                    double assessableTime = 0.0;

                    // Time trackings of the job are loaded with all periods ("SQL_LoadAll") within
                    // the invoice range and filtered on InternalNote "1". Each period is checked
                    // again, so only periods marked "1" add their chargeable time.
                    Query ttQuery = new Query ();
                    ttQuery.setAccessControl (false);
                    ttQuery.setDocumentType ("TimeTracking");
                    ttQuery.setSpecialProperty ("SQL_LoadAll",new Value (true));
                    ttQuery.add (Query.exp ("Job", "=", job.getValue ("Job")));
                    
                    if (start != null)
                        ttQuery.add (Query.exp ("Date", ">=", new Value (start)));

                    if (end != null)
                        ttQuery.add (Query.exp ("Date", "<=", new Value (end)));

                    ttQuery.add (Query.exp ("InternalNote","~", new Value ("1")));

                    CollectionDocument ttResourceQuery = (CollectionDocument)
                        application.performQuery (ttQuery);
                    
                    for (int t = 0; t < ttResourceQuery.getDocumentCount (); t++) {
                        Document ttDoc = ttResourceQuery.getDocument (t);
                        TimeTracking ttUtil = new TimeTracking (ttDoc);

                        for (int period = 0; period < ttUtil.getPeriodCount (); period++) {
                            if (ttUtil.getInternalNote (period)!= null &&
                                ttUtil.getInternalNote (period).equals ("1"))
                                assessableTime += ttUtil.getAssessableTime (period);    
                            
                        }
                    }


                    // Per resource the array holds chargeable hours at index 0 and estimated hours
                    // at index 1, summed over jobs. Example: two jobs with 3 h and 2 h tracked and
                    // 5 h and 4 h estimated give 5 h and 9 h.
                    double[] array = new double[2];

                    if (resourceMap.containsKey (resourceLink)) {
                        array = (double[]) resourceMap.get (resourceLink);
                    }

                    array[0] = array[0] + assessableTime;
                    array[1] = array[1] + estimatedTime;

                    resourceMap.put (resourceLink, array);             
                }

                
            } 

            Iterator iterator = resourceMap.keySet ().iterator ();

            while (iterator.hasNext ()) {
                DocumentLink resourceLink = (DocumentLink) iterator.next ();
                resourceLink.setAccessControl (false);
                Document resourceDoc = null;

                // Resources that cannot be read because of access rights are skipped silently;
                // datastore errors are only logged, and that resource is left out too.
                try {
                    resourceDoc = application.getDocument (resourceLink);

                } catch (AccessException ex) {
                    
                } catch (DatastoreException ex) {
                    application.log (ex);
                    
                }

                if (resourceDoc != null) {

                    double[] array = (double[]) resourceMap.get (resourceLink);

                    DocumentLink resLink = new DocumentLink (resourceDoc);

                    String caption = 
                        application.getCaption (resLink, false);

                    // Caption format: resource caption, chargeable hours, estimated hours, for
                    // example "Crane 5.00 h | 9.00 h".
                    caption = caption + " " + StringUtils.printPrecision 
                        (array[0], 2) + " h | " + StringUtils.printPrecision
                        (array[1], 2) + " h";
                
                    resLink.setCaption (caption);

                    showResources.addDocumentLink (resLink);
                }
            }
        
            // The resource links come from a HashMap in no fixed order, so the collection is
            // sorted before it is shown.
            showResources.getCollection ().sort (application);
            
            
            showResources.setProperty ("Entries", "Action_IncludeResources", new Value ("actionEvent:IncludeResources"));
            showResources.setType ("AddInvoice");
            application.putData ("CurrentInvoice", view);

            View temp = application.getViewManager ().createView ();
            temp.setDocument (showResources);
            temp.install ((byte) 0, true);
            application.showView (temp);


        } else if (e.getActionCommand ().equals ("IncludeJobsPlan") && (invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

            // The plan variant lists every active job with the employee's "Employee" value and the
            // raw estimated time. It shows no chargeable or billed figures and hides no job.
            if (invoiceHeader.getState () != 1) {

	       view.showDialog (new ViewDialog ((byte) 1,
		        	                     application.getCaption ("System",
			                   		                     "Please save the Document before performing Actions with it"),
                	                     null));
               return;
            }


	
	        Document project = invUtil.getProjectDocument ();
            Project projectUtil = projectile.createProject (project);
            Vector queryProjectExpressions = new Vector ();
            QueryExpression queryExpression = new QueryExpression ("Active", (byte) 1, new Value ("Passive"));
            queryProjectExpressions.addElement (queryExpression);

            CollectionDocument jobs = projectUtil.getActualOfType (true, true, "Job", queryProjectExpressions, null);

		    CollectionDocument showJobs = new CollectionDocumentImpl (application, application.getCaption ("Document", "AddInvoiceJobs"));

		    for (int i = 0; i < jobs.getDocumentCount (); i++) {

		    	DocumentLink jobLink = jobs.getDocumentLink (i);

		        String caption = application.getCaption (jobLink, false);
				jobLink.setAccessControl (false);
                
                Document job = jobLink.getDocument ();
                Job jobUtil = new Job (job);

                String estimatedTime = application.getCaption ("System", "n/a");

                Value estTimeValue = jobLink.getDocument ().getValue ("EstimatedTime");

                if (estTimeValue != null && !estTimeValue.isNull ()) {
                   estimatedTime = estTimeValue.stringValue () + " h";
				}

				caption = caption + " " + jobUtil.getEmployee ().stringValue ("Employee") + " " + estimatedTime;
                
                jobLink.setCaption (caption);

				showJobs.addDocumentLink (jobLink);
			}

			showJobs.setProperty ("Entries", "Action_IncludeJobsPlan", new Value ("actionEvent:IncludeJobsPlan"));
			showJobs.setType ("AddInvoice");
			application.putData ("CurrentInvoice", view);

			View temp = application.getViewManager ().createView ();
			temp.setDocument (showJobs);
			temp.install ((byte) 0, true);
			application.showView (temp);

		}  else if (e.getActionCommand ().equals ("IncludeReceipts") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	// For receipts, direct costs and drives the whole pick collection, including its
	    	// entries, comes from static InvoiceHeader helpers; here it is only placed in a new
	    	// view.
	    	if (invoiceHeader.getState () != 1) {
	            view.showDialog (new ViewDialog ((byte) 1,
        	                             application.getCaption ("System",
	                            "Please save the Document before performing Actions with it"),
	             null));
	       		return;
	        	}

			CollectionDocument showReceipts = InvoiceHeader.showInvoiceableReceipts (invoiceHeader);

        	application.putData ("CurrentInvoice", view);
		
        	View temp = application.getViewManager ().createView ();
        	temp.setDocument (showReceipts);
        	temp.install ((byte) 0, true);
		    application.showView (temp);


	    } else if (e.getActionCommand ().equals ("IncludeDirectCosts") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	if (invoiceHeader.getState () != 1) {
	            view.showDialog (new ViewDialog ((byte) 1,
        	                             application.getCaption ("System",
	                            "Please save the Document before performing Actions with it"),
	             null));
	       		return;
	        	}

			CollectionDocument showDirCosts = InvoiceHeader.showInvoiceableDirectCosts (invoiceHeader);

    	    application.putData ("CurrentInvoice", view);
		
	        View temp = application.getViewManager ().createView ();
    	    temp.setDocument (showDirCosts);
        	temp.install ((byte) 0, true);
	        application.showView (temp);


  	    } else if (e.getActionCommand ().equals ("IncludeDrives") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	if (invoiceHeader.getState () != 1) {
	            view.showDialog (new ViewDialog ((byte) 1,
        	                             application.getCaption ("System",
	                            "Please save the Document before performing Actions with it"),
	             null));
	       		return;
	        	}

			CollectionDocument showDrives = InvoiceHeader.showInvoiceableDrives (invoiceHeader);

        	application.putData ("CurrentInvoice", view);
		
        	View temp = application.getViewManager ().createView ();
        	temp.setDocument (showDrives);
        	temp.install ((byte) 0, true);
	        application.showView (temp);


	    } else if (e.getActionCommand ().equals ("IncludeTravels") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	// From here on several branches refuse only state 0, unlike the branches above that
	    	// require state 1. CurrentInvoice is stored twice, before and after the collection is
	    	// built.
	    	if (invoiceHeader.getState () == 0) {
            	view.showDialog (new ViewDialog ((byte) 1,
                                	             application.getCaption ("System",
                                    	                                 "Please save the Document before performing Actions with it"),
                                        	     null));
				return;
			}

            application.putData ("CurrentInvoice", view);

            CollectionDocument showTravels = InvoiceHeader.showInvoiceableTravels (invoiceHeader);

            application.putData ("CurrentInvoice", view);

            View temp = application.getViewManager ().createView ();
            temp.setDocument (showTravels);
            temp.install ((byte) 0, true);
            application.showView (temp);


	} else if (e.getActionCommand ().equals ("IncludeItems")) {

       	    	// Items are offered without a status condition, so this branch also runs on billed
       	    	// or cancelled headers. The query has no filter and lists every Item document the
       	    	// user may read.
       	    	if (invoiceHeader.getState () == 0) {
            	view.showDialog (new ViewDialog ((byte) 1,
                                    	         application.getCaption ("System",
                                    	                                 "Please save the Document before performing Actions with it"),
                                        	     null));
				return;
			}


		invUtil.getProject ();
		Query query = new Query ();

		query.setDocumentType ("Item");
        	CollectionDocument items = new CollectionDocumentImpl (application, application.getCaption ("Document", "AddInvoiceItems"));
		items.add (application.performQuery (query), false);
		items.setProperty ("Entries", "Action_IncludeItems", new Value ("actionEvent:IncludeItems"));
		items.setType ("AddInvoice");
		application.putData ("CurrentInvoice", view); 

        	View temp = application.getViewManager ().createView ();
        	temp.setDocument (items);
        	temp.install ((byte) 0, true);
        	application.showView (temp);

	} else if (e.getActionCommand ().equals ("IncludeItemSheets") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	// Item sheets, foreign invoice lines and budgets follow the same pattern: refuse state
	    	// 0, build the collection, store the view under "CurrentInvoice", show it.
	    	if (invoiceHeader.getState () == 0) {
            	view.showDialog (new ViewDialog ((byte) 1,
                                    	         application.getCaption ("System",
                                        	                             "Please save the Document before performing Actions with it"),
                                            	 null));
				return;
			}

            CollectionDocument showItemSheets = InvoiceHeader.showInvoiceableItemSheets (invoiceHeader);
	    application.putData ("CurrentInvoice", view); 

    	    View temp = application.getViewManager ().createView ();
        	temp.setDocument (showItemSheets);
        	temp.install ((byte) 0, true);
        	application.showView (temp);


	} else if (e.getActionCommand ().equals ("IncludeForeignInvoices") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	if (invoiceHeader.getState () == 0) {
        	    view.showDialog (new ViewDialog ((byte) 1,
                                    	         application.getCaption ("System",
                                        	                             "Please save the Document before performing Actions with it"),
                                            	 null));
			return;
		}

            CollectionDocument showForeingInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines (invoiceHeader);

	    application.putData ("CurrentInvoice", view);

    	    View temp = application.getViewManager ().createView ();
        	temp.setDocument (showForeingInvoiceLines);
        	temp.install ((byte) 0, true);
        	application.showView (temp);


	} else if (e.getActionCommand ().equals ("IncludeBudgetsIntoInvoice") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	// Budget pick list for the invoice period. The dates bound which budgets of the
	    	// project are listed, and each caption gets the budget's BudgetExtern value.
	    	if (invoiceHeader.getState () == 0) {

            	view.showDialog (new ViewDialog ((byte) 1,
                                    	         application.getCaption ("System",
                                        	                             "Please save the Document before performing Actions with it"),
                                            	 null));
				return;
			}


			Document project = invUtil.getProjectDocument ();
			Project projectUtil = projectile.createProject (project);
			DateTime start = null;
			DateTime end = null;

			if (invoiceHeader.hasValue ("DateBegin") && !invoiceHeader.getValue ("DateBegin").isNull ()) {
				start = invoiceHeader.dateValue ("DateBegin"); 
			}

			// The end date is moved to 23:59:59.999 of its day so budgets starting on the last
			// invoice day still compare as inside the period.
			if (invoiceHeader.hasValue ("DateEnd") && !invoiceHeader.getValue ("DateEnd").isNull ()) {
				end = new DateTime (invoiceHeader.dateValue ("DateEnd")); 
				end.set (Calendar.HOUR_OF_DAY, 23);
				end.set (Calendar.MINUTE, 59);
				end.set (Calendar.SECOND, 59);
				end.set (Calendar.MILLISECOND, 999);
			}

			Vector queryExpressions = new Vector ();


			// The date filter is only built when both bounds are set. It consists of three pairs
			// of comparisons of a budget's DateBegin and DateEnd with the invoice start and end,
			// grouped under one compound expression; with an open range every budget is listed.
			if (start != null && end != null) {
				QueryExpression qes1[] = new QueryExpression[2]; 
				QueryExpression qes2[] = new QueryExpression[2]; 
				QueryExpression qes3[] = new QueryExpression[2]; 
				QueryExpression qesCompound[] = new QueryExpression[3];

				qes1[0] = new QueryExpression ("DateEnd", (byte) 5, new Value (start));
				qes1[1] = new QueryExpression ("DateBegin", (byte) 3, new Value (start));
				qesCompound[0] = new QueryExpression (true, qes1); 

				qes2[0] = new QueryExpression ("DateEnd", (byte) 5, new Value (end));
				qes2[1] = new QueryExpression ("DateBegin", (byte) 3, new Value (end));
				qesCompound[1] = new QueryExpression (true, qes2); 

				qes3[0] = new QueryExpression ("DateEnd", (byte) 3, new Value (end));
				qes3[1] = new QueryExpression ("DateBegin", (byte) 5, new Value (start));
				qesCompound[2] = new QueryExpression (true, qes3); 

				queryExpressions.addElement (new QueryExpression (false, qesCompound));
			}

			Vector queryProjectExpressions = new Vector ();
			QueryExpression queryExpression = new QueryExpression ("Active", (byte) 1, new Value ("Passive"));
			queryProjectExpressions.addElement (queryExpression);

			// The Active filter applies to the project structure, and the date expressions apply
			// to the budgets themselves.
			CollectionDocument budgets = projectUtil.getActualOfType (true, true, "Budget", queryProjectExpressions, queryExpressions);

			Sorting s = new Sorting (application);

			// Sorting is by Project first, then by Budget, so a project's budgets stay together.
			s.sort ("Project", true);
			s.sort ("Budget", true);

			budgets.sort (s);


            CollectionDocument showBudgets = new CollectionDocumentImpl (application, application.getCaption ("Document", "AddInvoiceBudgets"));

			for (int i = 0; i < budgets.getDocumentCount (); i++) {
				DocumentLink budgetLink = budgets.getDocumentLink (i);
				budgetLink.setAccessControl (false);

				String caption = application.getCaption (budgetLink, false) + " " + budgetLink.getDocument ().stringValue ("BudgetExtern");

				budgetLink.setCaption (caption);
				showBudgets.addDocumentLink (budgetLink);
			}

			showBudgets.setProperty ("Entries", "Action_IncludeBudgets", new Value ("actionEvent:IncludeBudgets"));
			showBudgets.setType ("AddInvoice");
			application.putData ("CurrentInvoice", view);

			View temp = application.getViewManager ().createView ();
			temp.setDocument (showBudgets);
			temp.install ((byte) 0, true);
			application.showView (temp);

	} else if (e.getActionCommand ().equals ("IncludeResourceUsagesIntoInvoice") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    	if (invoiceHeader.getState () == 0) {
			view.showDialog (new ViewDialog ((byte) 1,
                        	                         application.getCaption ("System",
						            	                     "Please save the Document before performing Actions with it"),
							         null));
				return;
			}

			// Resource usage pick list: the project's usages are filtered on ActualTime and on the
			// invoice period, comparing DateStart and DateEnd in the same three-pair pattern as
			// the budget filter.
			Document project = invUtil.getProjectDocument ();
			Project projectUtil = projectile.createProject (project);
			DateTime start = null;
			DateTime end = null;

			if (invoiceHeader.hasValue ("DateBegin") && !invoiceHeader.getValue ("DateBegin").isNull ()) {
				start = invoiceHeader.dateValue ("DateBegin"); 
			}

			if (invoiceHeader.hasValue ("DateEnd") && !invoiceHeader.getValue ("DateEnd").isNull ()) {
				end = new DateTime (invoiceHeader.dateValue ("DateEnd")); 
				end.set (Calendar.HOUR_OF_DAY, 23);
				end.set (Calendar.MINUTE, 59);
				end.set (Calendar.SECOND, 59);
				end.set (Calendar.MILLISECOND, 999);
			}

			CollectionDocument resourceUsages = new CollectionDocumentImpl (application, 
                                                                            application.getCaption ("Document", "AddInvoiceResourceUsages"));

			resourceUsages =  projectUtil.getActualResourceUsages (true);

			Query query = new Query ();
			query.addQueryExpression (new QueryExpression ("ActualTime", (byte) 4, new Value ("0")));

			if (start != null && end != null) {
				QueryExpression qes1[] = new QueryExpression[2]; 
				QueryExpression qes2[] = new QueryExpression[2]; 
				QueryExpression qes3[] = new QueryExpression[2]; 
				QueryExpression qesCompound[] = new QueryExpression[3];

				qes1[0] = new QueryExpression ("DateEnd", (byte) 5, new Value (start));
				qes1[1] = new QueryExpression ("DateStart", (byte) 3, new Value (start));
				qesCompound[0] = new QueryExpression (true, qes1); 

				qes2[0] = new QueryExpression ("DateEnd", (byte) 5, new Value (end));
				qes2[1] = new QueryExpression ("DateStart", (byte) 3, new Value (end));
				qesCompound[1] = new QueryExpression (true, qes2); 

				qes3[0] = new QueryExpression ("DateEnd", (byte) 3, new Value (end));
				qes3[1] = new QueryExpression ("DateStart", (byte) 5, new Value (start));
				qesCompound[2] = new QueryExpression (true, qes3); 

				query.addQueryExpression (new QueryExpression (false, qesCompound));
			}

			// filterDocuments applies the ActualTime condition and, when both dates are set, the
			// period condition to the loaded usages.
			resourceUsages = (CollectionDocument) resourceUsages.filterDocuments (query);

            resourceUsages.setValue ("Name", application.getCaption ("Document", "AddInvoiceResourceUsages"));
            

			application.putData ("CurrentInvoice", view);

            CollectionDocument showResourceUsages = new CollectionDocumentImpl (application,
                                                                                application.getCaption ("Document", "AddInvoiceResourceUsages"));

			for (int i = 0; i < resourceUsages.getDocumentCount (); i++) {

				DocumentLink link = resourceUsages.getDocumentLink (i);
				link.setAccessControl (false);

				String caption = application.getCaption (link, false);

				Document resourceUsage = link.getDocument ();

				double estimatedTime = 0.0;
				double actualTime = 0.0;
				double billedTime = 0.0;

				// Missing DurationOfUse, ActualTime or BilledTime values count as 0 in the
				// caption.
				if (resourceUsage.hasValue ("DurationOfUse") && !resourceUsage.getValue ("DurationOfUse").isNull ()) {            
					estimatedTime = resourceUsage.doubleValue ("DurationOfUse");
				}

				if (resourceUsage.hasValue ("ActualTime") && !resourceUsage.getValue ("ActualTime").isNull ()) {            
					actualTime = resourceUsage.doubleValue ("ActualTime");
				}

				if (resourceUsage.hasValue ("BilledTime") && !resourceUsage.getValue ("BilledTime").isNull ()) {            
					billedTime = resourceUsage.doubleValue ("BilledTime");
				}

				// Caption format: planned duration, an empty column, unbilled time (actual minus
				// billed), billed time. Example: 10, 8 and 3 h give "10.00 h |  | 5.00 h | 3.00
				// h".
				caption = caption + " " + StringUtils.printPrecision (estimatedTime, 2) + " h" + " | " + " | "
                    + StringUtils.printPrecision (actualTime-billedTime, 2) + " h" + " | "
                    + StringUtils.printPrecision (billedTime, 2) + " h";

				link.setCaption (caption);
				showResourceUsages.addDocumentLink (link);
			}

			// Unlike the other pick-list branches, this one stores "CurrentInvoice" before the
			// caption loop, not right before the view is shown.
			showResourceUsages.setProperty ("Entries", "Action_IncludeResourceUsagesIntoInvoice", new Value ("actionEvent:IncludeResourceUsagesIntoInvoice"));
			showResourceUsages.setType ("AddInvoice");

			View temp = application.getViewManager ().createView ();
			temp.setDocument (showResourceUsages);
			temp.install ((byte) 0, true);
			application.showView (temp);

	} else if (e.getActionCommand ().equals ("IncludeAllCosts") &&
			(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    // One combined pick list of receipts, direct costs, drives, travels, item sheets and
	    // foreign invoice lines. Each group is sorted on its own and appended in that order with
	    // its amount in the caption, so the groups never interleave.
	    if (invoiceHeader.getState () == 0) {
	        view.showDialog (new ViewDialog ((byte) 1,
        	                                 application.getCaption ("System",
	                                                                    "Please save the Document before performing Actions with it"),
	             null));
	        return;
        }

        CollectionDocument showCosts = new CollectionDocumentImpl (application, application.getCaption ("Document", "AddInvoiceAllCosts"));

        CollectionDocument receipts = InvoiceHeader.showInvoiceableReceipts (invoiceHeader);
        
        receipts.getCollection ().sort (application);

        for (int i = 0; i < receipts.getDocumentCount (); i++) {
            DocumentLink receiptLink = receipts.getDocumentLink (i);
            receiptLink.setAccessControl (false);
			// Receipts, direct costs and drives show their Amount with 2 decimals; item sheets use
			// AmountTotal and foreign invoice lines AmountInternal.
			String caption = application.getCaption (receiptLink, true) + " " + StringUtils.printPrecision (receiptLink.getDocument ().doubleValue ("Amount"), 2);
			receiptLink.setCaption (caption);
			showCosts.addDocumentLink (receiptLink);
        }

        CollectionDocument dirCosts = InvoiceHeader.showInvoiceableDirectCosts (invoiceHeader);

        dirCosts.getCollection ().sort (application);

		for (int i = 0; i < dirCosts.getDocumentCount (); i++) {
		    DocumentLink dirLink = dirCosts.getDocumentLink (i);
	        dirLink.setAccessControl (false);
			String caption = application.getCaption (dirLink, true) + " " + StringUtils.printPrecision (dirLink.getDocument ().doubleValue ("Amount"), 2);
    		dirLink.setCaption (caption);
			showCosts.addDocumentLink (dirLink);
        }

        CollectionDocument drives = InvoiceHeader.showInvoiceableDrives (invoiceHeader);

        drives.getCollection ().sort (application);

        for (int i = 0; i < drives.getDocumentCount (); i++) {
            DocumentLink driveLink = drives.getDocumentLink (i);
	        driveLink.setAccessControl (false);
			String caption = application.getCaption (driveLink, true) + " " + StringUtils.printPrecision (driveLink.getDocument ().doubleValue ("Amount"), 2);
	        driveLink.setCaption (caption);
			showCosts.addDocumentLink (driveLink);
        }

        CollectionDocument travels = InvoiceHeader.showInvoiceableTravels (invoiceHeader);

        travels.getCollection ().sort (application);

        for (int i = 0; i < travels.getDocumentCount (); i++) {
    	    DocumentLink travelLink = travels.getDocumentLink (i);
            // Travels get only their caption, with no amount, and their links keep access control
            // on.
            String caption = application.getCaption (travelLink, true);
	        travelLink.setCaption (caption);
			showCosts.addDocumentLink (travelLink);
        }

        CollectionDocument itemSheets = InvoiceHeader.showInvoiceableItemSheets (invoiceHeader);

        itemSheets.getCollection ().sort (application);

		for (int i = 0; i < itemSheets.getDocumentCount (); i++) {
            DocumentLink itemLink = itemSheets.getDocumentLink (i);
	        itemLink.setAccessControl (false);
    	    String caption  = application.getCaption (itemLink, true) + " " + StringUtils.printPrecision (itemLink.getDocument ().doubleValue ("AmountTotal"), 2);
	        itemLink.setCaption (caption);
			showCosts.addDocumentLink (itemLink);
		}

        CollectionDocument foreignInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines (invoiceHeader);

        foreignInvoiceLines.getCollection ().sort (application);

        for (int i = 0; i < foreignInvoiceLines.getDocumentCount (); i++) {
            DocumentLink filLink = foreignInvoiceLines.getDocumentLink (i);
            filLink.setAccessControl (false);
	        String caption = application.getCaption (filLink, true) + " " +  StringUtils.printPrecision (filLink.getDocument ().doubleValue ("AmountInternal"), 2);
	        filLink.setCaption (caption);
			showCosts.addDocumentLink (filLink);
        }
        
        showCosts.setProperty ("Entries", "Action_IncludeAllCosts", new Value ("actionEvent:IncludeAllCosts"));
        showCosts.setType ("AddInvoice");
		application.putData ("CurrentInvoice", view);

		View temp = application.getViewManager ().createView ();
	    temp.setDocument (showCosts);
	    temp.install ((byte) 0, true);
	    application.showView (temp);



	} else if (e.getActionCommand ().equals ("TimeSheet")) {

		// Each time sheet and cost sheet command hands the header, the Projectile object and the
		// application to its report class and does nothing else here.
		Invoice_TimeSheet ts = new Invoice_TimeSheet (application);
		ts.timeSheet (invoiceHeader, projectile ,application);

    } else if (e.getActionCommand ().equals ("TimeSheetQMC")) {


        InvoiceQMC_TimeSheet ts = new InvoiceQMC_TimeSheet (application);
        ts.timeSheet (invoiceHeader, projectile ,application);

	} else if (e.getActionCommand ().equals ("TimeSheetSicnum")) {

		// Before this time sheet, the job positions are checked for hand-edited amounts. If any is
		// off by more than checkDiff, a yes/no question is shown with the action
		// "TimeSheetSicnum", and the TimeSheetSicnumYes branch runs the sheet without the check.
		ComputationCache recalculateCache = projectile.getRecalculateCache ();
		boolean jobPositionAltered = jobPositionAltered
		(invoiceHeader, recalculateCache);

		if (jobPositionAltered) {
			String message = application.getCaption 
			("Warning", 
				"The external amount of one ore several invoice positions based on jobs has been altered, perform action anyway?");

			view.showDialog (new ViewDialog 
		        ((byte) 4, message,
		         "actionEvent:TimeSheetSicnum",
		         ViewDialog.yesNoOptions (), 
		         ViewDialog.yesNoCaptions (application)));
		} else {
			InvoiceSicnum_TimeSheet ts = new InvoiceSicnum_TimeSheet (application);
		    ts.timeSheet (invoiceHeader, projectile ,application);
		}

	} else if (e.getActionCommand ().equals ("TimeSheetSicnumYes")) {

			InvoiceSicnum_TimeSheet ts = new InvoiceSicnum_TimeSheet (application);
			ts.timeSheet (invoiceHeader, projectile ,application);

    } else if (e.getActionCommand ().equals ("TimeSheetMZ")) {

            InvoiceMZ_TimeSheet ts = new InvoiceMZ_TimeSheet (application);
            ts.timeSheet (invoiceHeader, projectile ,application);

	} else if (e.getActionCommand ().equals ("CostSheetSicnum")) {

		InvoiceSicnum_CostSheet ts = new InvoiceSicnum_CostSheet (application);
		ts.costSheet (invoiceHeader, projectile ,application);

	} else if (e.getActionCommand ().equals ("PrintCSV")) {

		// The CSV letter source is only built when the invoice has at least one line; otherwise an
		// error dialog is shown.
		if (invoiceHeader.collectionValue("InvoiceLines").size () < 1) {
			String message = "Invoice contains no positions";
			view.showDialog (new ViewDialog ((byte) 2, application.getCaption ("Error", message), null));
		} else {

			MailMerge_Invoice mailMerge = new MailMerge_Invoice (application);
			mailMerge.createLetterSourceCSV ("PrintCSV", invoiceHeader, view);
        }
		
	} else if (java.util.Arrays.asList ("PrintBinzEmployee", "PrintBinzEmployeeNoLogo", "PrintCreditJCatalog", "PrintCreditMettenmeier",
			"PrintInvoiceCancel", "PrintInvoiceCancelNoLogo", "PrintInvoiceInternational", "PrintJCatalog", "PrintJCatalogGrouped",
			"PrintJCatalogGroupedPd", "PrintJCatalogPd", "PrintMettenmeier", "PrintPhilotech", "PrintPhilotech2", "PrintPhilotech3", "PrintPrevent", "PrintWPM",
			"Print_NoLogo").contains (e.getActionCommand ())) {

		// The newer release's print commands: its print-out handles them.
		de.norvovex.project.printing.InvoicePrintOut.readAction (view, invoiceHeader, e);

	} else if (!e.getActionCommand ().equals ("Print") && 
		   !e.getActionCommand ().equals ("PrintMorelogs") && 
			!e.getActionCommand ().equals ("PrintQMC") &&
			!e.getActionCommand ().equals ("PrintHOB") &&
			!(e.getActionCommand ().startsWith ("PrintLauer")) &&
			!(e.getActionCommand ().startsWith ("PrintBinz")) &&
			!e.getActionCommand ().equals ("PrintCyperfectionEng") &&
			!e.getActionCommand ().equals ("PrintEfiport") &&
			!e.getActionCommand ().equals ("PrintOEW") &&
			!e.getActionCommand ().equals ("PrintAtelier") &&
			!e.getActionCommand ().equals ("PrintAtelierAuftrag") &&
			!e.getActionCommand ().equals ("PrintKaemmerer") &&
			!e.getActionCommand ().equals ("PrintSigma") &&
			!e.getActionCommand ().equals ("PrintSigmaSum") &&
			!e.getActionCommand ().equals ("PrintSigmaDeliveryNote") &&
			!e.getActionCommand ().equals ("PrintSigmaSumDeliveryNote") &&
			!e.getActionCommand ().equals ("PrintCredit") &&
			!e.getActionCommand ().equals ("PrintCreditCancel") &&
			!e.getActionCommand ().equals ("PrintDeliveryNote") &&
			!e.getActionCommand ().equals ("PrintNetCologne") &&
			!e.getActionCommand ().equals ("PrintTelcoMedia") &&
			!e.getActionCommand ().equals ("PrintTelcoMedia_Expense_Days") &&
			!e.getActionCommand ().equals ("PrintSicnum_Combined") &&
			!e.getActionCommand ().equals ("PrintSicnum_CombinedYes") &&
			!e.getActionCommand ().equals ("PrintSeitenbau") &&
			!e.getActionCommand ().equals ("PrintSeitenbau_TimeSheet") &&
			!e.getActionCommand ().equals ("PrintAerotec")) {

	    // XLS output

	    if (e.getActionCommand ().equals ("PrintOEW_XLS")) {

           	    	// Everything not matched so far and not in the print-command list lands in
           	    	// this branch's inner chain. The spreadsheet export needs a stored header, so
           	    	// state 0 is refused first.
           	    	if (invoiceHeader.getState () == 0) {
	                	view.showDialog (new ViewDialog ((byte) 1,
        	                                    	         application.getCaption ("System",
                	                                    	                             "Please save the Document before performing Actions with it"),
                        	                                        	     null));
				return;
			}

		    // The export writes a file offered through the servlet, so it silently does nothing
		    // outside a ServletApplication.
		    if (!(application instanceof ServletApplication))
			return;

	    	// These locals shadow the fields for the rest of the export. The values come from the
	    	// header's own application.
	    	Application application = invoiceHeader.getApplication ();
	    	Projectile projectile = (Projectile) application.getData ("Projectile");

			Document project = invUtil.getProjectDocument ();
			Project projectUtil = projectile.createProject (project);

			String name = invoiceHeader.stringValue ("Invoice");

		    // The invoice key is purified before it becomes part of a file name. The file goes to
		    // InvoicePath as "Invoice_" + name + ".xls", creating missing directories first.
		    name = StringUtils.purifyFileName (name);

		    Document system = ((Projectile) application.getData ("Projectile")).getSystemDocument ();

		    String printFileName = projectile.getSystemDocument ().stringValue ("InvoicePath");
		    String fileServlet = ((ServletApplication) application).getServletURL () + "File";
	
			
			new File (printFileName).mkdirs ();

			printFileName = printFileName + File.separator +
				"Invoice_" + name + ".xls";
			
			String filesetName = "Invoice_" + name + ".xls";

            // The spreadsheet template path is ApplicationPath, a separator, then the
            // InvoiceTemplateXLS system property.
            String invoiceTemplate
                = application.getSystemProperty ("ApplicationPath").stringValue () +
                File.separatorChar + application.getSystemProperty
                ("InvoiceTemplateXLS").stringValue ();


	    XlsTemplate template = XlsTemplate.load (new FileInputStream (invoiceTemplate));

        Map context = new HashMap ();

        // The address writer gets the spreadsheet output type so it can adapt its fields to that
        // target.
        byte outputType = PRINT_OEW_XLS;


        // Address
        Map addressFieldMap = PrintInvoice_Address.writeAddress (invoiceHeader,
                                                                 projectUtil,
                                                                 application,
                                                                 outputType);

	    Iterator addressFieldIterator = addressFieldMap.keySet ().iterator ();
        while (addressFieldIterator.hasNext ()) {

            String addressFieldKey = (String) addressFieldIterator.next ();
            String addressField = (String) addressFieldMap.get (addressFieldKey);

            if (addressField instanceof String){

                String fieldString = addressField;

                // RTF paragraph marks "\par " in address fields are turned into spaces before
                // going into spreadsheet cells.
                fieldString = StringUtils.change ("\\par ", " ", fieldString);

                context.put (addressFieldKey, fieldString);
            } else {
                context.put (addressFieldKey, addressField);
            }
        }
        // INFO_LINES:
        Map infosMap = PrintInvoice_Address.writeInfoLine (invoiceHeader);
        
        Iterator infoFieldIterator = infosMap.keySet ().iterator ();

        while (infoFieldIterator.hasNext ()) {
            String infoFieldKey = (String) infoFieldIterator.next ();
            String infoField = (String) infosMap.get (infoFieldKey);

	context.put (infoFieldKey, infoField);
        }


        // DATA:
        Map dataMap = PrintInvoice_OEW.writeData (null, invoiceHeader);
        // Data fields are produced without a text template (null) and copied into the merge
        // context as objects, so they keep their types.
        Iterator dataIterator = dataMap.keySet ().iterator ();

        while (dataIterator.hasNext ()) {
            String key = (String) dataIterator.next ();
            Object field = dataMap.get (key);

	        context.put (key, field);
        }


	// The merged workbook is written to the InvoicePath file, then offered for download from
	// "$invoices/" in a new window under the "Invoice" caption.
	FileOutputStream outFile = new FileOutputStream (printFileName);

	template.merge (context, outFile);
	outFile.close ();

	String purpose = "Invoice";

	/* Offer the written file for download from $invoices/. */

	DownloadableFileset fileset = new DownloadableFileset ("$invoices/", (ServletApplication) application, false);
	fileset.add (filesetName);

	FilesetView filesetView = new FilesetView ((ServletApplication) application,
		application.getCaption ("Application",purpose), fileset, "_new");

	try {
		application.show (filesetView); 
	} catch (ApplicationException ex) {
		application.handleException (ex);
	}
	
	} else if (e.getActionCommand ().equals ("IncludeInvoice") &&
	(invoiceStatus.equals ("No Invoice") || invoiceStatus.equals ("DeliveryNote"))) {

	    // Books the invoice. It requires a stored header (state 1) and an editable status. It
	    // exports to accounting when that customization exists, marks the status "Billed" and
	    // updates every line's source document. It then may create a payment, writes the external
	    // export, saves the header, books the agenda entry and refreshes the project's
	    // BilledAmounts.
	    if (invoiceHeader.getState () != 1) {
	        view.showDialog (new ViewDialog ((byte) 1,
	                                         application.getCaption ("System",
                                                                     "Please save the Document before performing Actions with it"),
                        	                 null));
	        return;
        }

	    Document datevConfig = projectile.getCustomization ("Datev");

	    if (datevConfig != null) {
	        // With the accounting customization present, an invoice whose InvoiceTotal is null,
	        // zero or negative is refused before anything is changed.
	        if (invoiceHeader.getValue ("InvoiceTotal").isNull () ||
	            invoiceHeader.doubleValue ("InvoiceTotal")<=0) {
	         	view.showDialog (new ViewDialog ((byte) 2,
		                                         application.getCaption ("Error",
		                                                                 "Export of invoices without any amount not possible"),
		                         null));
		 	return;
		}


		String message = "";

		// With KostenstellenSplit, the invoice is split into one document per cost center and each
		// part is booked separately. A cost-center failure becomes an ApplicationException that
		// ends the whole booking before the status changes.
		if (datevConfig.hasValue ("KostenstellenSplit") &&
	            datevConfig.booleanValue ("KostenstellenSplit")) {


			try {

				Vector parts = InvoiceHeader.splitInvoiceForDatev (invoiceHeader);
	    		for (int i = 0; i < parts.size (); i++) {

					Document partDoc = (Document) parts.elementAt (i);
	    	        DatevExport.dokumentBuchen (partDoc, false, true);
				}
	    	} catch (CostCenterException ex) {
	        	throw new ApplicationException (ex.getMessageObject ());
			}
	    } else {
	    	DatevExport.dokumentBuchen (invoiceHeader, false, true);
	    }
	    if (!message.equals ("")) {
	        view.showDialog (new ViewDialog ((byte) 2,
		                                         application.getCaption ("Error", message),
		                                         null));
	        return;
	    }


	}

	// The status is set in memory first and only saved later, after lines, payment and export id
	// are handled. It is set once more right before that save.
	invoiceHeader.setValue ("InvoiceStatus", new Value ("Billed"));

	projectile.getRecalculateCache ();


    Collection invoiceLines = invoiceHeader.collectionValue ("InvoiceLines");

	// Each invoice line's Source decides what is updated. Jobs and resource usages get their
	// billed time raised by the line's Hours, and documents with a CashUp field are marked as
	// cashed up.
	for (int i = 0; i < invoiceLines.size (); i++) {

	    Value lineKey = new Value (invoiceLines.get (i).documentLinkValue ());
            DocumentLink link = lineKey.documentLinkValue ();
        	link.setAccessControl (false);
            Document invoiceLineDoc = null;


        try {
                invoiceLineDoc = application.getDocument (link);
        } catch (DatastoreException ex) {
                application.handleException (ex);
        } catch (AccessException ex) {
                application.handleException (ex);
        }

        if (invoiceLineDoc != null) {

            Document sourceDoc = null;

            try {
                DocumentLink sourceLink = invoiceLineDoc.getValue ("Source").documentLinkValue ();

                if (sourceLink != null) {

                    sourceLink.setAccessControl (false);
		    sourceDoc = application.getDocument (sourceLink, true);
                }

            } catch (DataNotFoundException ex) {

            } catch (DatastoreException ex) {
                application.handleException (ex);

            } catch (AccessException ex) {
                application.handleException (ex);
            }

            	
            if (sourceDoc != null) {
                if (sourceDoc.getType ().equals ("Job")) {
        
                    // For a job, BilledTime always grows by the line's Hours. JobBilledTime only
                    // changes when the line has InitialHours and the job has JobBilledTime.
                    Value billed = sourceDoc.getValue ("BilledTime");
                    Value billNow = invoiceLineDoc.getValue ("Hours");
                    Value initialBilled = null;
                    Value jobRealBilled = null;

                    if (invoiceLineDoc.hasValue ("InitialHours") && 
                        sourceDoc.hasValue ("JobBilledTime")) {
                        initialBilled = invoiceLineDoc.getValue ("InitialHours");
                        jobRealBilled = sourceDoc.getValue ("JobBilledTime");
                    }


                    // BilledTimes Documenteneditor aktualisieren:
            		double billedHours = billed.doubleValue ();
		            double addHours = billNow.doubleValue ();
           			sourceDoc.setValue ("BilledTime", new Value
                        (billedHours + addHours));

                    
                    if (initialBilled != null && jobRealBilled != null) {
                        double initialBilledHours = initialBilled.doubleValue ();
                        double jobRealBilledHours = jobRealBilled.doubleValue ();

                        // JobBilledTime grows by the smaller of Hours and InitialHours. Example:
                        // 10 h billed against 8 initial hours adds 8, while 6 h adds 6.
                        if (addHours<initialBilledHours) {
                            sourceDoc.setValue ("JobBilledTime", new Value
                        (jobRealBilledHours + addHours));

                        } else {
                            sourceDoc.setValue ("JobBilledTime", new Value
                                (jobRealBilledHours + initialBilledHours));
                                
                        }
                            
                    }

		            

           			// The workflow information is refreshed only after the job saved. A
           			// DatastoreException at this point is reported, and the loop goes on with the
           			// next line.
           			try {
                	    sourceDoc.save (true);
						
						Job.updateWorkflowInformation (sourceDoc);

                        
                    } catch (DatastoreException ex) {
                        application.handleException (ex);

		            }
                    
                } else if (sourceDoc.getType ().equals ("ResourceUsage")) {

		            // Resource usages only track BilledTime, raised by the line's Hours; the
		            // workflow refresh used for jobs is not called here.
		            Value billed = sourceDoc.getValue ("BilledTime");
		            Value billNow = invoiceLineDoc.getValue ("Hours");
           			double billedHours = billed.doubleValue ();
		            double addHours = billNow.doubleValue ();

           			sourceDoc.setValue ("BilledTime", new Value
                        (billedHours + addHours));

           			try {
                	    sourceDoc.save (true);
                    } catch (DatastoreException ex) {
                        application.handleException (ex);
		            }
                            
				} else if (sourceDoc.hasValue ("CashUp")) {

					// A non-travel source with a CashUp field, such as a receipt or drive, is
					// simply marked as cashed up. Its save errors are dropped without a report.
					if (!sourceDoc.getType ().equals ("Travel")) {
				        sourceDoc.setValue ("CashUp", new Value (true));
                        try {
                            sourceDoc.save (true);
                        } catch (DatastoreException ex) {

		                }

                    } else {

						// A travel split into project parts only has the part for this invoice's
						// project marked. Otherwise the travel itself and each of its drives and
						// receipts are marked one by one.
						if (sourceDoc.hasValue ("TravelProjectParts") && 
							 sourceDoc.collectionValue ("TravelProjectParts").size () >= 1) {

	                         Query query = new Query ();
                    	     query.setAccessControl (false);
        	                 query.setDocumentType ("TravelProjectPart");
    	                     query.add (Query.exp ("Travel","=", new Value (new
        	                                                                    DocumentLink (sourceDoc))));
		                     query.add (Query.exp ("Project","=", invoiceHeader.getValue ("Project")));

		                     CollectionDocument result =
        	                    (CollectionDocument) application.performQuery (query);

	    	                 if (result.getDocumentCount ()>0) {
    	                        Document partDoc = (Document) result.getDocument (0);

				                partDoc.setValue ("CashUp", new Value (true));
                                try {
                                    partDoc.save (true);
                                } catch (DatastoreException ex) {

		                       }
                            }

                         } else {
                             
                             sourceDoc.setValue ("CashUp", new Value (true));
                            try {
                                sourceDoc.save (true);
                            } catch (DatastoreException ex) {

	                       }

                             Collection receipts = sourceDoc.collectionValue 
                                 ("Receipts");

        	                 Collection drives = sourceDoc.collectionValue
            	                ("Drives");

                    	     // Drives and receipts that fail to load are reported and skipped;
                    	     // save failures of the marked document are dropped silently.
                    	     for (int j = 0; j < drives.size (); j++) {

	                    	     Value driveKey = new Value
                                     (drives.get (j).documentLinkValue ());

                                 DocumentLink driveLink = driveKey.documentLinkValue ();
	        	                 driveLink.setAccessControl (false);
                    	         Document driveDoc = null;

            	        	     try {
            					     driveDoc = application.getDocument (driveLink, true);
							
								     
							     }
								 catch (DatastoreException ex) {
	        					     application.handleException (ex);
            				     }
								 catch (AccessException ex) {
            					     application.handleException (ex);
            				     }

							     if (driveDoc != null) {
							         driveDoc.setValue ("CashUp", new Value (true));
                                     try {
                                         driveDoc.save (true);
                                     } catch (DatastoreException ex) {

	                                }
                                 }
						}
							
						for (int k = 0; k < receipts.size (); k++) {

		        	            Value  receiptKey = new Value (receipts.get (k).documentLinkValue ());

                    	        DocumentLink receiptLink = receiptKey.documentLinkValue ();
        		                receiptLink.setAccessControl (false);
                	           	Document receiptDoc = null;

                    		   	try {
	            			        receiptDoc = application.getDocument (receiptLink, true);
							       
							   
							     }
							     catch (DatastoreException ex) {
	                                application.handleException (ex);
                                 }
								 catch (AccessException ex) {
                                    application.handleException (ex);
                                 }
						

		                    	if (receiptDoc != null) {
			    			       receiptDoc.setValue ("CashUp", new Value (true));
                                   try {
			     			           receiptDoc.save (true);
							       }
							       catch (DatastoreException ex) {
								       
							       }
                               }
                            }

                         }
                    }
                }
            }
	    }


	}

        // Payment:

        Document projectileConfig = projectile.getCustomization ("Projectile");

        // A payment is generated unless the Projectile customization sets NoGenerationOfPayments.
        // When the customization is missing entirely, no payment is created.
        if (projectileConfig != null) {

            if (!projectileConfig.hasValue ("NoGenerationOfPayments") ||
                !projectileConfig.booleanValue ("NoGenerationOfPayments")) {


                try {
                    Document payment = application.createDocument ("Payment");

                    payment.setValue ("Invoice", new Value (new DocumentLink (invoiceHeader)));
           
                    Value desc = invoiceHeader.getValue ("Description");


                    Value amount = invoiceHeader.getValue ("InvoiceTotal");
                    Value skonto = invoiceHeader.getValue ("CashDiscount");
                    Value project = invoiceHeader.getValue ("Project");

                    double amountTotal = 0;
                    double cashDiscount = 0;
                    double sum = 0;

                    amountTotal = amount.doubleValue ();
                    cashDiscount = skonto.doubleValue ();

                    // The payment sum is the invoice total less the cash discount percentage.
                    // Example: 1190 at 2 percent gives 1166.2.
                    sum = (amountTotal * (100 - cashDiscount))/100;

                    payment.setValue ("Description", desc);
                    payment.setValue ("InvoiceTotals", amount);
                    payment.setValue ("CashDiscount", skonto);
                    payment.setValue ("Sum", sum);
                    payment.setValue ("Project", project);
       
                    // For a "Final" invoice the Receipt values of all down payments are summed
                    // into the new payment's Receipt. Each down payment gets PaymentClosed set
                    // when it has that field, and is saved.
                    if (invoiceHeader.stringValue ("BillingPeriod").equals ("Final")) {
            
                         List downPayments = Payment.getDownPayments (invoiceHeader);
                         double downPaymentSum = 0;

                         for (int p=0; p<downPayments.size (); p++) {
                             Document downPaymentDoc = (Document) downPayments.get (p);
                             downPaymentSum+=downPaymentDoc.doubleValue ("Receipt");

                             if (downPaymentDoc.hasValue ("PaymentClosed"))
                                 downPaymentDoc.setValue ("PaymentClosed", true);

                              downPaymentDoc.save (true);
                         }

                         payment.setValue ("Receipt", downPaymentSum);
                     }

                     payment.save (true);

                 } catch (DataNotFoundException ex) {

                 } catch (DatastoreException ex) {
                    application.handleException (ex);
                 }

            }

        }

        // The external export object comes from application data and may be absent. The invoice id
        // it supplies is stored only on headers that already carry a KHKInvoiceId field.
        KHK khk = (KHK) application.getData ("KHK");

        if (khk != null) {
            if (khk.allowExportInvoices ()) {
                String khkId = khk.getKHKInvoiceId (invoiceHeader);
                
                if (invoiceHeader.hasValue ("KHKInvoiceId")) {
                    
                    invoiceHeader.setValue ("KHKInvoiceId", khkId);
                }

            }
        }

        try {

	        invoiceHeader.setValue ("InvoiceStatus", new Value ("Billed"));
            // The header save makes the billed status persistent. The external export runs after
            // it, with false as the second argument, so it sees the saved state.
            invoiceHeader.save (true);

        } catch (DatastoreException ex) {
            application.handleException (ex);
        }

        if (khk != null) {
            if (khk.allowExportInvoices ()) {
                
                try {
                    khk.writeInvoiceData (invoiceHeader, false);
                } catch (DatastoreException ex) {
                    application.handleException (ex);
                } catch (IOException ex) {
                    application.handleException (ex);
                }
            }

        }

        Document agendaConfig = projectile.getCustomization ("Agenda");

        if (agendaConfig != null) {
            
            // The agenda booking only runs when an "Agenda" customization exists.
            InvoiceHeaderUtil.bookInvoice (invoiceHeader);
        }
            

        Document project = invUtil.getProjectDocument ();
        
        // The project's BilledAmounts is recomputed from scratch as the sum of InvoiceAmount over
        // all billed invoice headers of the project. Because this header was just saved as billed,
        // it is included.
        if (project != null && project.hasValue ("BilledAmounts")) {
            double billedAmounts = 0;
            
			Vector queryProjectExpressions = new Vector ();
			QueryExpression queryExpression = new QueryExpression ("InvoiceStatus", (byte) 0, new Value ("Billed"));
			queryProjectExpressions.addElement (queryExpression);

			Project projectUtil = new Project (project);

			CollectionDocument billedInvoices = projectUtil.getActualOfType (false, false, "InvoiceHeader", queryProjectExpressions, null);
            
            for (int ii=0; ii<billedInvoices.getDocumentCount (); ii++) {
                billedAmounts += billedInvoices.getDocument (ii).doubleValue ("InvoiceAmount");
                
            }

            project.setValue ("BilledAmounts", new Value (billedAmounts));
            
            try {

                // Datastore actions on the default store and its template store are switched off
                // for the project save and switched back on in finally, so a failing save cannot
                // leave them disabled.
                application.getDatastore ("Default").activateActions (false);
		        application.getDatastore ("Default").getTemplateDatastore ().getDatastore()
           		 .activateActions (false);

                try {
                    project.save (true);
                } finally {
                    application.getDatastore ("Default").activateActions (true);
		            application.getDatastore ("Default").
        		    getTemplateDatastore ().getDatastore ().activateActions (true);
                }


            } catch (DatastoreException ex) {
                application.handleException (ex);
            }
            
        }

    } else if (e.getActionCommand ().equals ("CancelInvoice") &&
	   !invoiceStatus.equals ("Billed")) {


    // Cancelling anything but a billed invoice is refused: first with the save prompt when the
    // state is 0, otherwise with a warning.
    if (invoiceHeader.getState () == 0) {

	    view.showDialog (new ViewDialog ((byte) 1,
                        	            application.getCaption ("System",
	                                    "Please save the Document before performing Actions with it"),
                        	            null));
		return;
	    }

	String message = application.getCaption ("Warning", "Only billed invoices may be cancelled");
	view.showDialog (new ViewDialog ((byte) 1, message, null));
		


    } else if (e.getActionCommand ().equals ("CancelInvoice") &&
	   invoiceStatus.equals ("Billed")) {

        // Cancellation reverses the booking. Line sources get their billed times reduced and
        // CashUp cleared, the header is saved as "Cancelled", and both exports run in cancel mode.
        // The payment and any credit notes are then removed or offered for removal, and the
        // project's BilledAmounts is recomputed.
        projectile.getRecalculateCache ();


        invoiceHeader.setValue ("InvoiceStatus", new Value ("Cancelled"));

        Collection invoiceLines = invoiceHeader.collectionValue ("InvoiceLines");

	    for (int i = 0; i < invoiceLines.size (); i++) {

	        Value lineKey = new Value (invoiceLines.get (i).documentLinkValue ());
            DocumentLink link = lineKey.documentLinkValue ();
            link.setAccessControl (false);
            Document invoiceLineDoc = null;


            try {
                invoiceLineDoc = application.getDocument (link);
            } catch (DatastoreException ex) {
                application.handleException (ex);
            } catch (AccessException ex) {
                application.handleException (ex);
            }

            if (invoiceLineDoc != null) {

                Document sourceDoc = null;


                try {
                    DocumentLink sourceLink = invoiceLineDoc.getValue 
                        ("Source").documentLinkValue ();

                        if (sourceLink != null) {
                            sourceLink.setAccessControl (false);
                            sourceDoc = application.getDocument (sourceLink, true);
                        }

                } catch (DataNotFoundException ex) {

                } catch (DatastoreException ex) {
                    application.handleException (ex);

                } catch (AccessException ex) {
                    application.handleException (ex);
                }

            	
                if (sourceDoc != null) {
                    if (sourceDoc.getType ().equals ("Job")) {
        
                        // The reversal mirrors billing. BilledTime drops by the line's Hours, and
                        // JobBilledTime drops by the smaller of Hours and InitialHours. Example:
                        // 10 h against 8 initial hours removes 8.
                        Value billed = sourceDoc.getValue ("BilledTime");
						Value billNow = invoiceLineDoc.getValue ("Hours");

                        Value initialBilled = null;
                        Value jobRealBilled = null;

                        if (invoiceLineDoc.hasValue ("InitialHours") && 
                            sourceDoc.hasValue ("JobBilledTime")) {
                            initialBilled = invoiceLineDoc.getValue ("InitialHours");
                            jobRealBilled = sourceDoc.getValue ("JobBilledTime");
                        }

                        // BilledTimes Documenteneditor aktualisieren:
            	        double billedHours = billed.doubleValue ();
		                double addHours = billNow.doubleValue ();
           			    sourceDoc.setValue ("BilledTime", new Value
                            (billedHours - addHours));

                        
                        if (initialBilled != null && jobRealBilled != null) {
                            double initialBilledHours = initialBilled.doubleValue ();
                            double jobRealBilledHours = jobRealBilled.doubleValue ();
                            double externalPrice = 0.0;
                            
                            if (!sourceDoc.getValue ("ExternalPrice").isNull ()) {
                                externalPrice = sourceDoc.doubleValue ("ExternalPrice");
                            }

                            if (addHours<initialBilledHours) {

                                sourceDoc.setValue ("JobBilledTime", new Value
                                                    (jobRealBilledHours - addHours));

                            } else {
                                sourceDoc.setValue ("JobBilledTime", new Value
                                                    (jobRealBilledHours - initialBilledHours));

                            }

                        }

           				// Here save and workflow-refresh errors are dropped without a report,
           				// whereas the billing path reports them.
           				try {
                	        sourceDoc.save (true);
							Job.updateWorkflowInformation (sourceDoc);

						

                		} catch (DatastoreException ex) {

                		}

                
					
                    } else if(sourceDoc.getType ().equals ("ResourceUsage")) {

                        Value billed = sourceDoc.getValue ("BilledTime");
						Value billNow = invoiceLineDoc.getValue ("Hours");

                        // BilledTimes Documenteneditor aktualisieren:
            	        double billedHours = billed.doubleValue ();
		                double addHours = billNow.doubleValue ();

           			    sourceDoc.setValue ("BilledTime", new Value
                            (billedHours - addHours));

           				try {
                	        sourceDoc.save (true);

						

                		} catch (DatastoreException ex) {

		                }

					} else if (sourceDoc.hasValue ("CashUp")) {

   		        			// CashUp is cleared the same way it was set while billing: non-travel
   		        			// sources directly, and split travels only for this project's part.
   		        			if (!sourceDoc.getType ().equals ("Travel"))  {
			    				sourceDoc.setValue ("CashUp", new Value (false));
                                try {
                                    sourceDoc.save (true);
                                } catch (DatastoreException ex) {

		                        }

		            		} else {

					    		if (sourceDoc.hasValue ("TravelProjectParts") && 
									 sourceDoc.collectionValue ("TravelProjectParts").size () >= 1) {

    		                    	Query query = new Query ();
                    		    	query.setAccessControl (false);
        		                	query.setDocumentType ("TravelProjectPart");
		                		    query.add (Query.exp ("Travel","=", new Value (new DocumentLink (sourceDoc))));
		                    		query.add (Query.exp ("Project","=", invoiceHeader.getValue ("Project")));
	
		                    		CollectionDocument result = (CollectionDocument) application.performQuery (query);
	
		                    		if (result.getDocumentCount ()>0) {
				    					Document partDoc = (Document) result.getDocument (0);
					    				partDoc.setValue ("CashUp", new Value (false));
                                        try {
                                            partDoc.save (true);
                                        } catch (DatastoreException ex) {

		                                }
				    				}

                         		} else {

								    sourceDoc.setValue ("CashUp", new Value (false));
                                    try {
                                        sourceDoc.save (true);
                                    } catch (DatastoreException ex) {

		                            }

								// For an unsplit travel, drives and receipts come from the Travel
								// helper. Each is loaded, cleared and saved in one try block, so a
								// failure is reported and the loop continues with the next one.
								Travel travelUtil = new Travel (sourceDoc);

								ValueList receipts = travelUtil.getReceipts ();
								ValueList drives = travelUtil.getDrives ();

								for (int d = 0; d < drives.size (); d++) {

									Value driveKey = new Value (drives.get (d).documentLinkValue ());
		            				DocumentLink driveLink = driveKey.documentLinkValue ();
									driveLink.setAccessControl (false);
    								Document driveDoc = null;


									try {
								        driveDoc = application.getDocument (driveLink, true);
                                        driveDoc.setValue ("CashUp", new Value (false));
                                        driveDoc.save (true);
									} catch (DatastoreException ex) {
                                        application.handleException (ex);
									} catch (AccessException ex) {
                                        application.handleException (ex);
                                    }

								}

								for (int r = 0; r < receipts.size (); r++) {
			        	            Value  receiptKey = new Value (receipts.get (r).documentLinkValue ());
		            				DocumentLink receiptLink = receiptKey.documentLinkValue ();
									receiptLink.setAccessControl (false);
    								Document receiptDoc = null;
									try {
								        receiptDoc = application.getDocument (receiptLink, true);
                                        receiptDoc.setValue ("CashUp", new Value (false));
                                        receiptDoc.save (true);
									} catch (DatastoreException ex) {
                                        application.handleException (ex);
									} catch (AccessException ex) {
                                        application.handleException (ex);
                                    }
								}


                            }

                        }


                    }
	            }

            }

        }


    // The cancelled status is set again right before saving, then the external export runs with
    // true as its second argument, where billing passed false.
    invoiceHeader.setValue ("InvoiceStatus", new Value ("Cancelled"));
    
        try {
        invoiceHeader.save (true);
            

        } catch (DatastoreException ex) {
            application.handleException (ex);
        }

    KHK khk = (KHK) application.getData ("KHK");

    if (khk != null) {
        if (khk.allowExportInvoices ()) {
                
            try {
                khk.writeInvoiceData (invoiceHeader, true);
            } catch (DatastoreException ex) {
                application.handleException (ex);
            } catch (IOException ex) {
                application.handleException (ex);
            }
        }

    }


    projectile.getCustomization ("Projectile");

	Document agendaConfig = projectile.getCustomization ("Agenda");
    
	if (agendaConfig != null) {
        InvoiceHeaderUtil.bookInvoice (invoiceHeader);
    }

    // The accounting export is called with true as its first argument, where billing passed false.
    // With KostenstellenSplit each cost-center part is exported separately, and here a
    // CostCenterException is not caught.
    Document datevConfig = projectile.getCustomization ("Datev");

    if (datevConfig != null) {
        if (datevConfig.hasValue ("KostenstellenSplit") &&
            datevConfig.booleanValue ("KostenstellenSplit")) {

            Vector parts = InvoiceHeader.splitInvoiceForDatev (invoiceHeader);
        
            for (int i = 0; i < parts.size (); i++) {

                Document partDoc = (Document) parts.elementAt (i);
                DatevExport.dokumentBuchen (partDoc, true, true);
                }
        } else {
            DatevExport.dokumentBuchen (invoiceHeader, true, true);
        }

    }

    Document project = invUtil.getProjectDocument ();

    boolean showDeletePaymentDialogue = false;

    // Only the first payment of the invoice is considered.
    Collection payments = invoiceHeader.collectionValue ("Payments");
    Document paymentDoc = null;
    Value paymentKey = null;

    if (payments.size () > 0) {
        paymentKey = new Value (payments.get (0).documentLinkValue ());
        DocumentLink link = paymentKey.documentLinkValue ();
        link.setAccessControl (false);

        try {
            paymentDoc = application.getDocument (link);
        } catch (DatastoreException ex) {
            application.handleException (ex);
        } catch (AccessException ex) {
            application.handleException (ex);
        }
    }

    if (paymentDoc != null) {

        // A payment without any receipt is removed silently, otherwise the user is asked
        if (!paymentDoc.hasValue ("Date") && paymentDoc.getValue ("Date").isNull () &&
            !paymentDoc.hasValue ("Receipt") && paymentDoc.getValue ("Receipt").isNull () ||
            paymentDoc.doubleValue ("Receipt") == 0.0) {

            // Because && binds tighter than ||, a payment whose Receipt is exactly 0.0 is always
            // removed silently, whatever its Date. Otherwise the whole Date and Receipt
            // conjunction must hold. Removal drops the first entry from the header's list and
            // deletes the payment document.
            invoiceHeader.getValue ("Payments").collectionValue ().remove (0);

            try {
                paymentDoc.delete ();
            } catch (DatastoreException ex) {
                application.handleException (ex);
            } catch (AccessException ex) {
                application.handleException (ex);
            }

        } else {
            // A payment with a receipt is kept for now. The user is asked, and the
            // DeletePaymentYes branch performs the deletion.
            showDeletePaymentDialogue = true;
            view.showDialog (new ViewDialog ((byte) 4, application.getCaption ("Question", "Delete the payment belonging to this invoice"),
                "actionEvent:DeletePayment", ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions (application)));
        }
    }

    // The credit-note question is only shown when no payment question is pending; the
    // DeletePaymentYes branch asks it afterwards instead.
    if (!showDeletePaymentDialogue) {

        Collection creditNotes = new Collection (application);

        if (invoiceHeader.hasValue ("CreditNotes")) {

            creditNotes = invoiceHeader.collectionValue ("CreditNotes");
            if (creditNotes.size () > 0)
                view.showDialog (new ViewDialog ((byte) 4, application.getCaption ("Question", "Delete the credit notes belonging to this invoice"),
                    "actionEvent:DeleteCreditNotes", ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions (application)));
        }
    }

    // BilledAmounts is recomputed as in billing. Since this header was saved as "Cancelled", its
    // amount no longer counts.
    if (project != null && project.hasValue ("BilledAmounts")) {
        double billedAmounts = 0;

        Vector queryProjectExpressions = new Vector ();
        QueryExpression queryExpression = new QueryExpression ("InvoiceStatus", (byte) 0, new Value ("Billed"));
        queryProjectExpressions.addElement (queryExpression);

        Project projectUtil = new Project (project);

        CollectionDocument billedInvoices = projectUtil.getActualOfType (false, false, "InvoiceHeader", queryProjectExpressions, null);

        for (int ii=0; ii<billedInvoices.getDocumentCount (); ii++) {
            billedAmounts += billedInvoices.getDocument (ii).doubleValue ("InvoiceAmount");
        }

        project.setValue ("BilledAmounts", new Value (billedAmounts));

        try {

            application.getDatastore ("Default").activateActions (false);
            application.getDatastore ("Default").getTemplateDatastore ().getDatastore ()
                .activateActions (false);

            try {
                project.save (true);
            } finally {
                application.getDatastore ("Default").activateActions (true);
                application.getDatastore ("Default").
                    getTemplateDatastore ().getDatastore ().activateActions (true);
            }

        } catch (DatastoreException ex) {
            application.handleException (ex);
        }

    }

	} else if (e.getActionCommand ().equals ("DeletePaymentYes")) {
	    // Runs after the user confirms deleting the payment. It removes the first payment entry
	    // and document, saves the header as "Cancelled" again, then asks about credit notes.
	    Collection payments = invoiceHeader.collectionValue ("Payments");
            Document paymentDoc = null;
	    Value paymentKey = null;


		if (payments.size () > 0) {
		    paymentKey = new Value (payments.get (0).documentLinkValue ());
	            DocumentLink link = paymentKey.documentLinkValue ();
                link.setAccessControl (false);
	
		    try {
			paymentDoc = application.getDocument (link);
		    } catch (DatastoreException ex) {
			application.handleException (ex);
		    } catch (AccessException ex) {
			application.handleException (ex);
		    }
		}

		invoiceHeader.getValue ("Payments").collectionValue ().remove (0);

	    try {	    
	        paymentDoc.delete ();

	    } catch (DatastoreException ex) {
			application.handleException (ex);
	    } catch (AccessException ex) {
		application.handleException (ex);
	    }

		invoiceHeader.setValue ("InvoiceStatus", new Value ("Cancelled"));
	
	    try {	    
		    invoiceHeader.save (true);

		} catch (DatastoreException ex) {
			application.handleException (ex);
    	}

		Collection creditNotes = new Collection (application);

		if (invoiceHeader.hasValue ("CreditNotes")) {

			creditNotes = invoiceHeader.collectionValue ("CreditNotes");
			if(creditNotes.size () > 0) 
	            view.showDialog (new ViewDialog ((byte) 4, application.getCaption ("Question", "Delete the credit notes belonging to this invoice"), 
                "actionEvent:DeleteCreditNotes", ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions (application)));
		}

	    
	} else if (e.getActionCommand ().equals ("DeleteCreditNotesYes")) {

			// Every credit note of the invoice is loaded without access control and deleted. A
			// failure is reported and the loop continues. The header is then saved as "Cancelled".
			Collection creditNotes = invoiceHeader.collectionValue ("CreditNotes");

			Document creditNoteDoc = null;

			for (int i=0;i<creditNotes.size ();i++) {

				DocumentLink link = creditNotes.get (i).documentLinkValue ();
				link.setAccessControl (false);

				try {
					creditNoteDoc = application.getDocument (link); 
					creditNoteDoc.delete ();
					
				} catch (DatastoreException ex) {
					application.handleException (ex);

				} catch (AccessException ex) {
					application.handleException (ex);
				}
			}

		invoiceHeader.setValue ("InvoiceStatus", new Value ("Cancelled"));
	
		try {	    
		    invoiceHeader.save (true);

		} catch (DatastoreException ex) {
			application.handleException (ex);
    	}


    } else if (e.getActionCommand ().equals ("NewFromCancelledInvoice") &&
	   invoiceStatus.equals ("Cancelled")) {


        // Creates a fresh unbilled invoice from a cancelled one. The stored header (state 1) must
        // be cancelled. Header fields are copied, the new header links back through
        // OriginalInvoice, and every line is copied onto the new header.
        if (invoiceHeader.getState () != 1) {
            view.showDialog (new ViewDialog ((byte) 1,
		                             application.getCaption ("System",
                                    	                     "Please save the Document before performing Actions with it"),
                        	         null));
			return;
	    }

	// The new header is saved before the lines are created so they can link to a stored invoice.
	Document newInvoice = application.createDocument ("InvoiceHeader");

	try {
	    newInvoice.setValue ("Description", invoiceHeader.getValue ("Description"));
	    newInvoice.setValue ("Project", invoiceHeader.getValue ("Project"));
	    newInvoice.setValue ("DateBegin", invoiceHeader.getValue ("DateBegin"));
	    newInvoice.setValue ("DateEnd", invoiceHeader.getValue ("DateEnd"));
	    newInvoice.setValue ("InvoiceAmount", invoiceHeader.getValue ("InvoiceAmount"));
	    newInvoice.setValue ("ValueAddedTax", invoiceHeader.getValue ("ValueAddedTax"));
	    newInvoice.setValue ("InvoiceTotal", invoiceHeader.getValue ("InvoiceTotal"));
	    newInvoice.setValue ("CashDiscount", invoiceHeader.getValue ("CashDiscount"));
	    newInvoice.setValue ("BillingPeriod", invoiceHeader.getValue ("BillingPeriod"));
	    newInvoice.setValue ("Percent", invoiceHeader.getValue ("Percent"));
	    newInvoice.setValue ("Offer", invoiceHeader.getValue ("Offer"));
	    newInvoice.setValue ("Employee", invoiceHeader.getValue ("Employee"));
	    newInvoice.setValue ("InvoiceDate", invoiceHeader.getValue ("InvoiceDate"));
	    newInvoice.setValue ("Rate", invoiceHeader.getValue ("Rate"));
	    newInvoice.setValue ("Note", invoiceHeader.getValue ("Note"));
        // The link back to the cancelled invoice lets the new header refer to its origin.
        newInvoice.setValue ("OriginalInvoice", new Value (new DocumentLink (invoiceHeader)));
        newInvoice.save (true);
    } catch (DataNotFoundException ex) {

    } catch (DatastoreException ex) {
	application.handleException (ex);
    }

    Collection invoiceLines = invoiceHeader.collectionValue ("InvoiceLines");

    double invoiceLineSum = 0.0;

    // Each old line becomes a new line on the new invoice, with Invoice pointing there and
    // InitialHours carried over when present. Unreadable old lines are reported and skipped.
    for (int i = 0; i < invoiceLines.size (); i++) {

    	Document newInvoiceLine = application.createDocument ("InvoiceLine");
        Value oldLineKey = new Value (invoiceLines.get (i).documentLinkValue ());
        DocumentLink link = oldLineKey.documentLinkValue ();
        link.setAccessControl (false);
        Document oldLineDoc = null;

	try {
	    oldLineDoc = application.getDocument (link);
        } catch (DatastoreException ex) {
	    application.handleException (ex);
        } catch (AccessException ex) {
	    application.handleException (ex);
        }

        if (oldLineDoc != null) {
            newInvoiceLine.setValue ("Invoice", new Value (new DocumentLink (newInvoice)));
            newInvoiceLine.setValue ("Description", new Value (oldLineDoc.getValue ("Description")));
            newInvoiceLine.setValue ("AmountExternal", new Value (oldLineDoc.getValue ("AmountExternal")));
            newInvoiceLine.setValue ("Hours", new Value (oldLineDoc.getValue ("Hours")));
            newInvoiceLine.setValue ("AmountInternal", new Value (oldLineDoc.getValue ("AmountInternal")));
            newInvoiceLine.setValue ("Cost", new Value (oldLineDoc.getValue ("Cost")));
            newInvoiceLine.setValue ("Note", new Value (oldLineDoc.getValue ("Note")));
            

            if (oldLineDoc.hasValue ("InitialHours"))
                newInvoiceLine.setValue ("InitialHours", new Value (oldLineDoc.getValue ("InitialHours")));

            // InvoiceAmount is rebuilt as the sum of line amounts each rounded to 2 places.
            // Example: 100.004 and 50.006 add up to 100.00 plus 50.01, which is 150.01.
            double amount = oldLineDoc.doubleValue ("AmountExternal");

            Value amountRounded = new Value (amount);
            amountRounded.round (2);

            invoiceLineSum = invoiceLineSum + amountRounded.doubleValue ();

            if (oldLineDoc.getValue ("Source").documentLinkValue () != null)
                newInvoiceLine.setValue ("Source", new Value (oldLineDoc.getValue ("Source")));

            try {
	            newInvoiceLine.save (true);

                // The new line is added to the new header's InvoiceLines only after its save
                // succeeded, so failed lines do not appear there.
                newInvoice.collectionValue ("InvoiceLines").add (new Value
                                                                 (new DocumentLink (newInvoiceLine)));

            } catch (DataNotFoundException ex) {

            } catch (DatastoreException ex) {
                application.handleException (ex);
            }

        }
    }

    try {
	    // The summed amount replaces the value copied from the old header, and the new header is
	    // saved a second time and opened for the user.
	    newInvoice.setValue ("InvoiceAmount", invoiceLineSum);
        newInvoice.save (true);
    } catch (DataNotFoundException ex) {

    } catch (DatastoreException ex) {
        application.handleException (ex);
    }

    application.showDocument (newInvoice);

	} else if (e.getActionCommand ().equals ("DeleteInvoice") &&
	   invoiceStatus.equals ("Billed")) {

	// A billed invoice cannot be deleted. The warning tells the user to cancel it first; an
	// unsaved header gets the save prompt instead.
	String message = application.getCaption ("Warning", "Only cancelled invoices may be deleted");
	message = message + ". " + application.getCaption ("Warning", "Cancel this invoice first");

        if (invoiceHeader.getState () == 0) {
            view.showDialog (new ViewDialog 
                ((byte) 1,
                 application.getCaption ("System",
                                         "Please save the Document before performing Actions with it"),
                 null));
            return;
        }

	view.showDialog (new ViewDialog ((byte) 1, message, null));

	} else if (e.getActionCommand ().equals ("DeleteInvoice") &&
		   (invoiceStatus.equals ("Cancelled") ||
		    invoiceStatus.equals ("No Invoice") || 
		    invoiceStatus.equals ("DeliveryNote"))) {

		// Cancelled, unbilled and delivery-note invoices are only deleted after a yes/no question
		// whose answer comes back as DeleteInvoiceYes.
		if (invoiceHeader.getState () == 0) {
		    view.showDialog (new ViewDialog ((byte) 1,
						     application.getCaption 
						     ("System",
						      "Please save the Document before performing Actions with it"),
						     null));
		    return;
		}

		view.showDialog (new ViewDialog ((byte) 4, application.getCaption ("Application", "Really delete the invoice"), "actionEvent:DeleteInvoice", ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions (application)));


	} else if (e.getActionCommand ().equals ("DeleteInvoiceYes")) {

            if (invoiceHeader.getState () == 0) {

                view.showDialog (new ViewDialog ((byte) 1,
						 application.getCaption ("System",
									 "Please save the Document before performing Actions with it"),
						 null));
                return;
            } 

            // The access cap is removed first so the delete is not blocked by it. The status is
            // reset to "No Invoice", then the header is deleted and the view closed.
            invoiceHeader.removeProperty ("StaticAccessRight");
            invoiceHeader.rightsChanged ();

            try {
                invoiceHeader.setValue ("InvoiceStatus", new Value ("No Invoice"));
                invoiceHeader.delete ();
                application.close (view);
            } catch (DatastoreException ex) {
                application.handleException (ex);
            } catch (AccessException ex) {
                application.handleException (ex);
            }

	} else if (e.getActionCommand ().equals ("SplitInvoice")) {

            // Splitting is delegated to InvoiceHeader.splitInvoice. A non-empty message is its
            // error text, shown as an error dialog.
            if (invoiceHeader.getState () != 1) {

                view.showDialog (new ViewDialog ((byte) 1,
                                                 application.getCaption ("System",
                                                                         "Please save the Document before performing Actions with it"),
                                                 null));
                return;
                       
            }
      
            String message = InvoiceHeader.splitInvoice (invoiceHeader, application);

            if (!message.equals ("")) {
                view.showDialog (new ViewDialog ((byte) 2,
                                                 application.getCaption ("Error", message),
                                                 null));
                return;
            		
            }

	} else if (e.getActionCommand ().equals ("PrintRequirement")) {
            Print_FundingCharts.printReimbursement (view, invoiceHeader);

        } else if (e.getActionCommand ().equals ("PrintProofOfUsage")) {
            Print_FundingCharts.printProof (view, invoiceHeader);

	} else if (e.getActionCommand ().equals ("SetDeliveryState")) {
            // A saved header becomes a delivery note only from "No Invoice". Billed, cancelled or
            // existing delivery notes get warnings instead, and the status change is saved
            // immediately.
            if (invoiceHeader.getState () != 1) {
            	view.showDialog (new ViewDialog ((byte) 1, application.getCaption ("System", "Please save the Document before performing Actions with it"), null));
            	return;
            }

	    if (invoiceStatus.equals ("Billed") || invoiceStatus.equals ("Cancelled")) {

		String message = application.getCaption ("Warning", "Billed or cancelled invoices may not be modified");
		view.showDialog (new ViewDialog ((byte) 1, message, null));

	    } else if (invoiceStatus.equals ("DeliveryNote")) {

		String message = application.getCaption ("Warning", "State delivery note has already been set");
		view.showDialog (new ViewDialog ((byte) 1, message, null));

	    } else {

		invoiceHeader.setValue ("InvoiceStatus", new Value ("DeliveryNote"));
        invoiceHeader.save (true);
	    }


	} else if (e.getActionCommand ().equals ("AddCreditNote")) {

            // Credit notes are only created for billed invoices. The new credit note links to the
            // invoice, copies its VAT setting, and is opened unsaved.
            if (invoiceHeader.getState () != 1) {
                view.showDialog (new ViewDialog ((byte) 1,
						 application.getCaption ("System",	
									 "Please save the Document before performing Actions with it"),
						 null));
                return;
            }
            
	    if (!invoiceStatus.equals ("Billed")) {

				String message = application.getCaption ("Warning", "Credit notes may only be created for billed invoices");
                view.showDialog (new ViewDialog ((byte) 1,
                message,
                null));
		        return;
		    }

		    Document creditNote = application.createDocument ("CreditNote");

	        creditNote.setValue ("Invoice", new Value (new DocumentLink (invoiceHeader)));
	        creditNote.setValue ("ValueAddedTax", invoiceHeader.getValue ("ValueAddedTax"));

		    application.showDocument (creditNote);

	}
        } else {
            // Every command in the print list reaches this branch. The stored header is required,
            // then a credit print needs a cancelled invoice, and one print variant first checks
            // for altered job positions.
            if (invoiceHeader.getState () == 0) {
                view.showDialog (new ViewDialog ((byte) 1,
                application.getCaption ("System",	
                "Please save the Document before performing Actions with it"),
                null));
                return;
            }
            
            if (e.getActionCommand ().equals ("PrintCredit")) {

            }

        // A credit print for an invoice that is not cancelled is refused before any file is
        // written.
        if (e.getActionCommand ().equals ("PrintCreditCancel") &&
             !invoiceStatus.equals ("Cancelled") ) {

             view.showDialog (new ViewDialog ((byte) 1,
                                              application.getCaption ("System",
                                                                      "Credits can only be created for invoices which have been cancelled"),
                              null));
             return;
            }

        // If job position amounts differ from their computed prices by more than checkDiff, the
        // user is asked. The answer comes back as PrintSicnum_CombinedYes, which prints without
        // this check.
        if (e.getActionCommand ().equals ("PrintSicnum_Combined")) {
            ComputationCache recalculateCache = projectile.getRecalculateCache ();
            boolean jobPositionAltered = jobPositionAltered
                (invoiceHeader, recalculateCache);

            if (jobPositionAltered) {
                String message = application.getCaption 
                    ("Warning", 
                     "The external amount of one ore several invoice positions based on jobs has been altered, perform action anyway?");

                view.showDialog (new ViewDialog 
                                 ((byte) 4, message,
                                  "actionEvent:PrintSicnum_Combined",
                                  ViewDialog.yesNoOptions (), 
                                  ViewDialog.yesNoCaptions (application)));
                        
                return;
            }
        }

            // Printing produces a downloadable file, so outside a ServletApplication the command
            // ends here without output.
            if (!(application instanceof ServletApplication))
                return;

            String name = invoiceHeader.stringValue ("Invoice");

            name = StringUtils.purifyFileName (name);

            // RTF:
            Document system = ((Projectile) application.getData ("Projectile")).getSystemDocument ();
            // Output goes to the system document's InvoicePath directory, created if missing.
            // printFileName becomes a full path, while filesetName is the bare name used for the
            // download list.
            String printFileName = projectile.getSystemDocument ().stringValue ("InvoicePath");
            String filesetName = "";
            String fileServlet = ((ServletApplication) application).getServletURL () + "File";

            new File (printFileName).mkdirs ();

            // File names depend on the command. Commands ending in DeliveryNote give
            // "DeliveryNote_", credits "Credit_", the order confirmation "Confirm_", and
            // everything else "Invoice_". RTF is used when DisplayOption is "RTF", otherwise HTML.
            // Example: key R12 printed as RTF becomes "Invoice_R12.rtf".
            if (e.getActionCommand ().endsWith ("DeliveryNote")) {
                printFileName = printFileName + File.separator +
                    "DeliveryNote_" + name + ".rtf";
                
                filesetName = filesetName + "DeliveryNote_" + name + ".rtf";

            } else if (e.getActionCommand ().equals ("PrintCredit") ||
                e.getActionCommand ().equals ("PrintCreditCancel")) {

                printFileName = printFileName + File.separator +
                    "Credit_" + name + ".rtf";
                filesetName = filesetName + "Credit_" + name + ".rtf";

            } else if (e.getActionCommand ().equals ("PrintAtelierAuftrag")) {
                printFileName = printFileName + File.separator +
                    "Confirm_" + name + ".rtf";
                filesetName = filesetName + "Confirm_" + name + ".rtf";

        } else {
	    
	    	if (system.stringValue ("DisplayOption").equals ("RTF")) {
                if (e.getActionCommand ().equals ("PrintHOB")) {

                    printFileName = printFileName + File.separator +
                        name + "_Rechnung.rtf";
                    filesetName = filesetName + name + "_Rechnung.rtf"; 

                } else {
                    printFileName = printFileName + File.separator +
                        "Invoice_" + name + ".rtf";
                    filesetName = filesetName + "Invoice_" + name + ".rtf";     

                }

            } else {
		    	printFileName = printFileName + File.separator +
                    "Invoice_" + name + ".html";
                filesetName = filesetName + "Invoice_" + name + ".html";
                
            }
        }

        // Each command maps to one output type. The link passed to print points at the file
        // servlet with "$invoices/" plus the prefix and purified name, without an extension.
        if (e.getActionCommand ().equals ("PrintDeliveryNote")) {

            print (printFileName, view.getDocument (),
               fileServlet + "?f=" + "$invoices/DeliveryNote_" + name, PRINT_DELIVERY);

        } else if (e.getActionCommand ().equals ("PrintCredit") ||
         e.getActionCommand ().equals ("PrintCreditCancel")) {
            print (printFileName, view.getDocument (),
	           fileServlet + "?f=" + "$invoices/Credit_" + name, PRINT_CREDIT);
        } else if (e.getActionCommand ().equals ("Print")) {
            print (printFileName, view.getDocument (),
	           fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_INVOICE);
        } else if (e.getActionCommand ().equals ("PrintMorelogs")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_MORELOGS);
        } else if (e.getActionCommand ().equals ("PrintQMC")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_QMC);
        } else if (e.getActionCommand ().equals ("PrintBinz")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_BINZ);

        } else if (e.getActionCommand ().equals ("PrintCyperfectionEng")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_CYPERFECTION_ENG);

        } else if (e.getActionCommand ().equals ("PrintBinzNoLogo")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_BINZ_NOLOGO);

        } else if (e.getActionCommand ().startsWith ("PrintBinzDelivery")) {


            // The delivery variant prints only on headers with a DeliveryNoteDate field. The "Yes"
            // form reprints unconditionally. A first print on a "No Invoice" header also sets
            // status "DeliveryNote" and today's date and saves. Once a date exists, the user is
            // asked before reprinting.
            if (invoiceHeader.hasValue ("DeliveryNoteDate")) {

                if (e.getActionCommand ().equals ("PrintBinzDeliveryYes")) {

                    print (printFileName, view.getDocument (),
                       fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_BINZ_DELIVERY);
		        } else {

                    if (invoiceHeader.getValue ("DeliveryNoteDate").isNull ()) {

                        print (printFileName, view.getDocument (),
                            fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_BINZ_DELIVERY);

		                if (invoiceStatus.equals ("No Invoice")) {

	        		        invoiceHeader.setValue ("InvoiceStatus", new Value ("DeliveryNote"));
                        	invoiceHeader.setValue ("DeliveryNoteDate", new Value (new DateTime ()));
	                    	invoiceHeader.save (true);
		                }


		            } else {
                        view.showDialog (new ViewDialog ((byte) 4, application.getCaption ("Warning", "Delivery note has already been printed, do you want to print it out again?"), "actionEvent:PrintBinzDelivery",
                        ViewDialog.yesNoOptions (), ViewDialog.yesNoCaptions (application)));
                        return;
                    }
                }
            }

        } else if (e.getActionCommand ().equals ("PrintLauer")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_LAUER);

        } else if (e.getActionCommand ().equals ("PrintLauerDeliveryNote")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_LAUER_DELIVERY);
        } else if (e.getActionCommand ().equals ("PrintEfiport")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_EFIPORT);
        } else if (e.getActionCommand ().equals ("PrintOEW")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_OEW);
        } else if (e.getActionCommand ().equals ("PrintAtelier")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_ATELIER);
        } else if (e.getActionCommand ().equals ("PrintAtelierAuftrag")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_ATELIER_AUFTRAG);
        } else if (e.getActionCommand ().equals ("PrintKaemmerer")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_KAEMMERER);
        } else if (e.getActionCommand ().equals ("PrintHOB")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_HOB);
        } else if (e.getActionCommand ().equals ("PrintSigma")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SIGMA);
        } else if (e.getActionCommand ().equals ("PrintSigmaSum")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SIGMA_SUM);
        } else if (e.getActionCommand ().equals ("PrintSigmaDeliveryNote")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SIGMA_DELIVERY);
        } else if (e.getActionCommand ().equals ("PrintSigmaSumDeliveryNote")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SIGMA_DELIVERY_SUM);
        } else if (e.getActionCommand ().equals ("PrintNetCologne")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_NETCOLOGNE);
        } else if (e.getActionCommand ().equals ("PrintTelcoMedia")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_TELCOMEDIA);
        } else if (e.getActionCommand ().equals ("PrintTelcoMedia_Expense_Days")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_TELCOMEDIA_EXPENSE_DAYS);
        } else if (e.getActionCommand ().equals ("PrintSicnum_Combined") ||
                   e.getActionCommand ().equals ("PrintSicnum_CombinedYes")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SICNUM_COMBINED);
        } else if (e.getActionCommand ().equals ("PrintSeitenbau")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SEITENBAU);
        } else if (e.getActionCommand ().equals ("PrintSeitenbau_TimeSheet")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_SEITENBAU_TIMESHEET);
        } else if (e.getActionCommand ().equals ("PrintAerotec")) {
            print (printFileName, view.getDocument (),
                   fileServlet + "?f=" + "$invoices/Invoice_" + name, PRINT_AEROTEC);
        }
        
        // The download window's caption: "Delivery Note" for commands ending in DeliveryNote,
        // "Credit" for those starting with PrintCredit, and "Invoice" for the rest.
        String purpose = "Invoice";
	    
        if (e.getActionCommand ().endsWith ("DeliveryNote"))
            purpose = "Delivery Note";
        else if (e.getActionCommand ().startsWith ("PrintCredit"))
            purpose = "Credit";

        /* Offer the written file for download from $invoices/. */

        DownloadableFileset fileset = new DownloadableFileset ("$invoices/", (ServletApplication) application, false);
            
        // Only the bare file name is added to the fileset, which resolves it under "$invoices/"
        // and opens the download view in a new window.
        fileset.add (filesetName);

        FilesetView filesetView = new FilesetView ((ServletApplication) application,
            application.getCaption ("Application", purpose), fileset, "_new");

        try {
            application.show (filesetView);

        } catch (ApplicationException ex) {
            application.handleException (ex);
        }
    }



    }


    /**
     * Writes the invoice or any other sales document into a file and prints it directly.
     *
     * @param file The filename of the file to store the data to.
     * @param document Document that stores the document header.
     * @param link Link handed to the template when printing.
     * @param outputType What kind of report should be printed.
     */
    protected void print( String file, Document document, String link, byte outputType ) {

        Application application = document.getApplication();
        
        Projectile projectile
            = (Projectile) application.getData( "Projectile" );

        // The project wrapper is needed both for template selection (customer language and
        // internal flag) and for the address block.
        InvoiceHeader invUtil = new InvoiceHeader( document );

        Document project = invUtil.getProjectDocument();
        Project projectUtil = projectile.createProject( project );

        //
        // Select template
        //

        // The standard template
        String invoiceTemplate = "";
        // Every template path is ApplicationPath, a separator, then a named system property.
        // InvoiceTemplate is the default, and the steps below may replace it.
        invoiceTemplate = new StringBuffer()
                .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                .append( File.separatorChar )
                .append( application.getSystemProperty( "InvoiceTemplate" ).stringValue() )
                .toString();

        // Service contract and foreign language templates
        Document config = projectile.getCustomization( "Projectile" );

        // With PrintICD, service invoices switch to InvoiceContractTemplate. A customer whose
        // Language is set and is not "German" then switches to EnglishInvoiceTemplate, which
        // overrides the contract template.
        if ( config != null
                && config.hasValue( "PrintICD" )
                && config.booleanValue( "PrintICD" ) ) {

            if ( document.hasValue( "BillingPeriod" )
                    && !document.getValue( "BillingPeriod" ).isNull()
                    && document.stringValue( "BillingPeriod" ).equals( "Service" ) ) {

                invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceContractTemplate" ).stringValue() )
                        .toString();
            }

            if ( project != null ) {

                Document customer = projectUtil.getCustomer();

                if ( customer != null
                        && customer.hasValue( "Language" )
                        && ! customer.getValue( "Language" ).isNull() ) {

                    String language = customer.stringValue( "Language" );

                    if ( !language.equals( "German" ) ) {

                        invoiceTemplate = new StringBuffer()
                                .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                                .append( File.separatorChar )
                                .append( application.getSystemProperty( "EnglishInvoiceTemplate" ).stringValue() )
                                .toString();
                    }
                }
            }
        }

        // The output type overrides any earlier choice. Types 2, 20 and 17 use
        // DeliveryNoteTemplate, 3 CreditTemplate, 10 CommissionTemplate, 13 the no-logo template,
        // 14 DeliveryTemplate, 22 English, 19 InvoiceSumTemplate and 21 DeliveryNoteSumTemplate.
        if ( outputType == 2
                || outputType == 20
                || outputType == 17 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "DeliveryNoteTemplate" ).stringValue() )
                    .toString();

        } else if ( outputType == 3 ) {
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "CreditTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 10 ) {
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "CommissionTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 13 ) {
            
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "InvoiceTemplateNoLogo" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 14 ) {
            
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "DeliveryTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 22 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "EnglishInvoiceTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 19 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "InvoiceSumTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 21 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "DeliveryNoteSumTemplate" ).stringValue() )
                    .toString();

        } else if ( outputType == 0 ) {

            if ( project != null ) {

                // For plain invoices (type 0), a customer flagged Internal gets
                // InvoiceTemplate_Internal; otherwise the earlier choice stays.
                Document customer = projectUtil.getCustomer();

                if ( customer != null
                        && customer.hasValue( "Internal" )
                        && customer.booleanValue( "Internal" ) ) {

                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_Internal" ).stringValue() )
                        .toString();
                }
            }

        } else if ( outputType == 15 ) {

            // Closing invoice
            if ( ! document.getValue( "BillingPeriod" ).isNull() ) {

                // Type 15 switches to InvoiceTemplate_Closing only when BillingPeriod is
                // "Closing"; other billing periods keep the template chosen above.
                String billing = document.stringValue( "BillingPeriod" );

                if ( billing.equals( "Closing" ) ) {

                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_Closing" ).stringValue() )
                        .toString();
                }
            }

        } else if ( outputType == 24
                || outputType == 25 ) {

            // Partial and fixed invoice
            if ( ! document.getValue( "BillingPeriod" ).isNull() ) {

                // Types 24 and 25 pick InvoiceTemplate_PartialFixed for Partial or Fixed billing
                // and InvoiceTemplate_Expense for every other set billing period. A null billing
                // period keeps the earlier template.
                String billing = document.stringValue( "BillingPeriod" );

                if ( billing.equals( "Partial" ) || billing.equals( "Fixed" ) ) {
                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_PartialFixed" ).stringValue() )
                        .toString();

                } else {
                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_Expense" ).stringValue() )
                        .toString();
                }
            }

        } else if ( outputType == 28 ) {
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "TimeSheetTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 29 ) {

            if ( project != null ) {

                // Type 29 repeats the customer-language check without needing PrintICD, so a
                // non-German customer gets the English template.
                Document customer = projectUtil.getCustomer();

                if ( customer != null
                        && customer.hasValue( "Language" )
                        && ! customer.getValue( "Language" ).isNull() ) {

                    String language = customer.stringValue( "Language" );

                    if ( !language.equals( "German" ) ) {

                        invoiceTemplate = new StringBuffer()
                                .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                                .append( File.separatorChar )
                                .append( application.getSystemProperty( "EnglishInvoiceTemplate" ).stringValue() )
                                .toString();
                    }
                }
            }
        }

        //
        // Print
        //
        TemplateReplacer template = new TemplateReplacer( invoiceTemplate );


        // Fill addressblock
        Map addressFieldMap = PrintInvoice_Address.writeAddress( document, projectUtil, application, outputType );

        // Address fields and info-line fields are replaced by key in the template. Their values
        // are built by PrintInvoice_Address for the given output type.
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();

        while ( addressFieldIterator.hasNext() ) {

            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get( addressFieldKey );

            template.replace( addressFieldKey, addressField );
        }


        // Fill Info-Line
        Map infosMap = PrintInvoice_Address.writeInfoLine( document );

        Iterator infoFieldIterator = infosMap.keySet().iterator();

        while ( infoFieldIterator.hasNext() ) {

            String infoFieldKey = (String) infoFieldIterator.next();
            String infoField = (String) infosMap.get( infoFieldKey );

            template.replace( infoFieldKey, infoField );
        }

        // Fill document depending on invoice type
        if ( outputType == 1 ) {

            PrintInvoice_Morelogs.writeData( template, document );
            
        } else if ( outputType == 11 ) {

            PrintInvoice_QMC.writeData( template, document );
            
        } else if ( outputType == 15 ) {

            PrintInvoice_HOB.writeData( template, document );
            
        } else if ( outputType == 12 || outputType == 13 || outputType == 14 ) {

            // Types 12, 13 and 14 all pass the constant 12 to the writer, not outputType, so their
            // line layout is the same and only the template differs.
            PrintInvoice_Binz.writeData( template, document, PRINT_BINZ );
            
        } else if ( outputType == 16 || outputType == 17 ) {

            // The writers for types 16–21 get the recalculation cache. The four 18–21 calls differ
            // only in their first two flags, which pair up as 18 true/false, 20 true/true, 19
            // false/false and 21 false/true.
            PrintInvoice_Lauer.writeData( template, document, projectile.getRecalculateCache() );

        } else if ( outputType == 5 ) {

            PrintInvoice_OEW.writeData( template, document );

        } else if ( outputType == 18 ) {

            PrintInvoice_Sigma.writeData( template, document, true, false, projectile.getRecalculateCache(), false );
            
        } else if ( outputType == 20 ) {

            PrintInvoice_Sigma.writeData( template, document, true, true, projectile.getRecalculateCache(), false );

        } else if ( outputType == 19 ) {

            PrintInvoice_Sigma.writeData( template, document, false, false, projectile.getRecalculateCache(), false );
            
        } else if ( outputType == 21 ) {

            PrintInvoice_Sigma.writeData( template, document, false, true, projectile.getRecalculateCache(), false );

        } else if ( outputType == 23 ) {

            PrintInvoice_NetCologne.writeData( template, document );

        } else if ( outputType == 24 ) {

            PrintInvoice_TelcoMedia.writeData( template, document, false );

        } else if ( outputType == 25 ) {

            PrintInvoice_TelcoMedia.writeData( template, document, true );

        } else if ( outputType == 26 ) {

            PrintInvoice_Sicnum.writeData( template, document );

        } else if ( outputType == 27 ) {

            PrintInvoice_Seitenbau.writeData( template, document );

        } else if ( outputType == 28 ) {
            
            InvoiceSeitenbau_TimeSheet.writeData( template, document );

        } else if ( outputType == 29 ) {

            PrintInvoice_Aerotec.writeData( template, document );

        }  else {

            // Any type without a dedicated writer falls back to writeData. That covers types 0, 2,
            // 3, 4, 6, 7, 9, 10 and 22, of which writeData lays out lines for 0, 2, 3, 4, 7, 9, 10
            // and 22.
            writeData( template, document, outputType );
        }

        // Print
        template.print( file, link );
        template.finalize();
    }

  /**
   * Fills the generic template: currency symbols, one position per line or grouped positions
   * depending on outputType, then net, tax and gross sums in both currencies, followed by project,
   * customer, period, payment and offer placeholders. If no exchange rate exists for the sums, it
   * returns after the currency placeholders, and the later placeholders are left unreplaced.
   */
  protected void writeData(TemplateReplacer template, Document document, byte outputType) {
    Application application = document.getApplication();
    InvoiceHeader invUtil = new InvoiceHeader(document);
    CollectionDocument allLines = invUtil.getLines();
    int numberOfLines = allLines.getDocumentCount();
    int precision = 2;  // digits for position numbers
    Projectile projectile = (Projectile) application.getData("Projectile");

    // Project for invoice header
    Document invoiceProject = null;
    // Currency of that project
    Document projectCurrency = null;

    // setProjectCurrency turns true when the project's currency differs from the default one. In
    // that case the project currency prints as the primary currency and the default currency
    // becomes the secondary one.
    boolean setProjectCurrency = false;

    double projectCurrencyRate = 1;

    // get values

    if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
      try {
        DocumentLink projectLink = document.documentLinkValue("Project");
        projectLink.setAccessControl(false);
        invoiceProject = application.getDocument(projectLink);
        if (invoiceProject != null && invoiceProject.hasValue("Currency") && !invoiceProject.getValue("Currency").isNull()) {
          DocumentLink currencyLink = invoiceProject.documentLinkValue("Currency");
          currencyLink.setAccessControl(false);
          projectCurrency = application.getDocument(currencyLink);

        }
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
    }

    // The currencies are compared by their "Currency" values, not by document identity.
    if (projectCurrency != null && (!projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))) {
      setProjectCurrency = true;
    }


    // (internal) currency
    int printPrecision = 2;
    String printConstant = "";
    String symbol1 = "";
    // Precision and print constant of the primary currency come from the default currency, or from
    // the project currency when it differs.
    if (!setProjectCurrency) {
      printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
      symbol1 = printConstant;
    } else {
      printPrecision = projectCurrency.intValue("CurrencyPrecision");
      printConstant = projectCurrency.stringValue("PrintConstant");
      symbol1 = printConstant;
    }
    // Customization
    Document config = projectile.getCustomization("Projectile");
    // With PrintEuroSymbol, a primary "EUR" prints as the RTF escape "\'80" instead of the code.
    if (config != null && config.hasValue("PrintEuroSymbol") && (config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR"))) {
      symbol1 = "\\'80";
    }


    // date of conversion
    DateTime date = null;
    // Conversion uses the invoice date when set, otherwise the current time, so reprinting an
    // undated invoice can give different converted amounts.
    Value temp = document.hasValue("InvoiceDate") ? document.getValue("InvoiceDate") : null;
    if (temp != null && !temp.isNull()) {
      date = temp.dateTimeValue();
    } else {
      date = new DateTime();
    }

    // secondary Currency
    int printPrecision2 = 2;
    String printConstant2 = "";
    String symbol2 = "";
    MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");

    // Normally the secondary currency is the configured secondary one. With a foreign project
    // currency it is the default currency, and the project rate is fetched.
    if (!setProjectCurrency) {
      printPrecision2 = projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
      printConstant2 = projectile.getSecondaryCurrency().stringValue("PrintConstant");
      symbol2 = printConstant2;
    } else {
      printPrecision2 = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      printConstant2 = projectile.getDefaultCurrency().stringValue("PrintConstant");
      symbol2 = printConstant2;
      try {
        // This is the number of project-currency units per one default-currency unit, taken at
        // the date of conversion. Line amounts and sums are multiplied by it, e.g. 100 at a rate of 1.1
        // prints as 110. Without a rate it stays 1, and amounts print unconverted under the
        // default currency's code.
        projectCurrencyRate = moneyExchange.convert(1, printConstant2, printConstant, date);
      } catch (NoExchangeRateException ex) {
        application.log(ex);
        // Without a rate the primary currency falls back to the default currency's precision, code
        // and symbol, while projectCurrencyRate stays 1, so amounts print unconverted.
        printPrecision = printPrecision2;
        printConstant = printConstant2;
        symbol1 = printConstant2;
      }
    }

    // Customization
    if (config != null && config.hasValue("PrintEuroSymbol") && (config.booleanValue("PrintEuroSymbol") && printConstant2.equals("EUR"))) {
      symbol2 = "\\'80";
    }

    // The amounts are in the default currency, which the project currency prints as the secondary one.
    String amountConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

    // rate is only set in the sum conversion further down, where it is printed as the exchange
    // rate. sum and total are the stored net and gross invoice amounts.
    double rate = 0;
    double sum = document.doubleValue("InvoiceAmount");
    double total = document.doubleValue("InvoiceTotal");
    template.replace("Waehrung", symbol1);

    // calculate currency and write position lines
    // RTF encoding

    String newLine = "";
    Document system = projectile.getSystemDocument();
    // Line breaks in descriptions and notes become "\line " for RTF output and "<br>" otherwise.
    if (system.stringValue("DisplayOption").equals("RTF")) {
      newLine = "\\line ";
    } else {
      newLine = "<br>";
    }


    // one template position per invoice line
    if (outputType == 0
            || outputType == 7
            || outputType == 2
            || outputType == 22
            || outputType == 3) {
      // Types 0, 7, 2, 22 and 3 write one template position per invoice line, numbered from 1 with
      // writeDigits at the precision of 2.
      template.replace("BelegArt", "DR");
      for (int i = 0; i < allLines.getDocumentCount(); i++) {
        template.replacePosition("Positionen", "Position", StringUtils.writeDigits(i + 1, precision));
        Document line = allLines.getDocument(i);
        Document sourceDoc = null;
        try {
          DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
          if (sourceLink != null) {
            sourceLink.setAccessControl(false);
            sourceDoc = application.getDocument(sourceLink);
          }
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }
        // The unit price is external amount over hours, set to 0 when Hours is 0. Java double
        // division by zero yields Infinity or NaN without an exception, and the check replaces
        // that. Example: 750 over 7.5 h gives 100.
        double singlePrice = line.doubleValue("AmountExternal") / line.doubleValue("Hours");
        if (line.doubleValue("Hours") == 0) {
          singlePrice = 0;
        }
        Value.round(singlePrice, printPrecision);

        // quantity
        double quant = 1;
        // Quantity defaults to 1 when Hours is missing or null.
        if (line.hasValue("Hours") && !line.getValue("Hours").isNull()) {
          quant = line.doubleValue("Hours");
        }


        // description
        String bezeichnung = "";
        if (line.hasValue("Description") && !line.getValue("Description").isNull()) {
          bezeichnung = line.stringValue("Description");
        }


        // Project Begin/End, Project Description
        if (outputType == 7 || outputType == 3) {
          String projectBegin = "";
          String projectEnd = "";
          if (sourceDoc != null) {
            Document project = null;
            if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
              // A source that is itself a project is used directly; any other source is followed
              // through its Project link without access control.
              if (sourceDoc.getType().equals("Project")) {
                // Position is referring directly to the project
                project = sourceDoc;
              } else {
                try {
                  DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();
                  projectLink.setAccessControl(false);
                  project = application.getDocument(projectLink);
                } catch (DataNotFoundException ex) {
                } catch (DatastoreException ex) {
                  application.handleException(ex);
                } catch (AccessException ex) {
                  application.handleException(ex);
                }
              }
              if (project != null) {
                // Enter Project description, if specified
                if (outputType != 3 && project.hasValue("Description") && !project.getValue("Description").isNull()) {
                  bezeichnung = project.stringValue("Description");
                }
                if (project.hasValue("ProjectBeginDatePlanning") && !project.getValue("ProjectBeginDatePlanning").isNull()) {
                  projectBegin = project.stringValue("ProjectBeginDatePlanning");
                }
                if (project.hasValue("ProjectEndDatePlanning") && !project.getValue("ProjectEndDatePlanning").isNull()) {
                  projectEnd = project.stringValue("ProjectEndDatePlanning");
                }
              }
            }
          }
          template.replacePosition("Positionen", "ProjektBeginn", projectBegin);
          template.replacePosition("Positionen", "ProjektEnde", projectEnd);
        }

        // Newlines become the output's line break, and the character 0x80 in the description is
        // replaced with the RTF escape "\'80".
        bezeichnung = StringUtils.change("\n", newLine, bezeichnung);
        // Correcting German "Euro"- Symbol
        String euroCode = null;
        int index = bezeichnung.indexOf((char) 0x80);
        if (index >= 0) {
          euroCode = bezeichnung.substring(index, index + 1);
          bezeichnung = StringUtils.change(euroCode, "\\'80", bezeichnung);
        }
        template.replacePosition("Positionen", "Bezeichnung", bezeichnung);

        // quantity
        template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(quant, printPrecision));
        template.replacePosition("Positionen", "AnzahlInt", StringUtils.printPrecision(quant, 0));
        if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
          template.replacePosition("Positionen", "AnzahlInt", StringUtils.printPrecision(quant, printPrecision));
        }
        // price per unit
        template.replacePosition("Positionen", "Preis/Einheit", StringUtils.printPrecision(singlePrice * projectCurrencyRate, printPrecision));
        // Gesamt-Betrag (inkl. Anzahl)
        template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(line.doubleValue("AmountExternal") * projectCurrencyRate, printPrecision));

        String PositionsName = "";
        // Without a note the Bemerkung field is empty, or with PrintICD it shows the position
        // number again.
        if (line.hasValue("Note") && !line.getValue("Note").isNull()) {
          String bemerk = line.stringValue("Note");
          bemerk = StringUtils.change("\n", newLine, bemerk);
          template.replacePosition("Positionen", "Bemerkung", bemerk);
        } else {
          if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
            template.replacePosition("Positionen", "Bemerkung", StringUtils.writeDigits(i + 1, precision));
          } else {
            template.replacePosition("Positionen", "Bemerkung", "");
          }
        }
        // insert additionalText in template
        Document detail = line.getAdditionalInformation(false);
        String additionalText = "";
        if (detail != null) {
          // bis maximal 9 additionaltext sollten reichen
          for (int addIndex = 1; addIndex < 10; addIndex++) {
            if (detail.hasValue("Text0" + (new Value(addIndex).stringValue())) && !detail.getValue("Text0" + (new Value(addIndex).stringValue())).isNull()) {
              additionalText = additionalText + (detail.getValue("Text0" + (new Value(addIndex).stringValue())).stringValue()) + " \\par ";
            }
          }
          // additionaltext10 zuletzt anhängen
          if (detail.hasValue("Text10") && !detail.getValue("Text10").isNull()) {
            additionalText = additionalText + (detail.getValue("Text10").stringValue()) + " \\par ";
          }
        }
        template.replacePosition("Positionen", "AdditionalText", additionalText);

        // Total-Amount in secondary Currency
        try {
          // A missing rate leaves ZweitGesamtbetrag unreplaced for that position, while the two ZW
          // fields below print 0.
          double totalConv = moneyExchange.convert(line.doubleValue("AmountExternal"), amountConstant, printConstant2, date);
          template.replacePosition("Positionen", "ZweitGesamtbetrag", StringUtils.printPrecision(totalConv, printPrecision2));
        } catch (NoExchangeRateException ex) {
        }

        double singlePriceConv = 0;
        double totalPriceConv = 0;
        try {
          singlePriceConv = moneyExchange.convert(singlePrice, amountConstant, printConstant2, date);
          totalPriceConv = moneyExchange.convert(line.doubleValue("AmountExternal"), amountConstant, printConstant2, date);
        } catch (NoExchangeRateException ex) {
        }

        // Einzelpreis in secondary Currency
        template.replacePosition("Positionen", "ZWPreis/Einheit", StringUtils.printPrecision(singlePriceConv, printPrecision2));
        // Gesamt-Betrag in secondary Currency
        template.replacePosition("Positionen", "ZWGesamt-Betrag", StringUtils.printPrecision(totalPriceConv, printPrecision2));


        String hoursType = "St.";
        // hours type and hours text for jobs
        String stundenAngabe = "";

        // Job-based lines use unit "h" and get an hours text such as "7.5 Stunden à 100.00 EUR";
        // all other lines use "St." and no hours text.
        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("Job")) {
            hoursType = "h";
            stundenAngabe = (line.stringValue("Hours")) + " Stunden à " + (StringUtils.printPrecision(singlePrice, printPrecision)) + " " + printConstant;
          } else {
            hoursType = "St.";
          }
        }

        // quantity unit
        template.replacePosition("Positionen", "Einheit", hoursType);
        // RTF specials
        template.replacePosition("Positionen", "StundenAngabe", stundenAngabe);

      }
    } else if (outputType == 4) {

      // only one line per project

      TreeMap[] result = InvoiceHeader.groupPositionByProjects(document, application);
      // result has two entries
      TreeMap projectNames = result[0];
      TreeMap projectPrices = result[1];

      // Type 4 writes one position per project. Names and price values come from two TreeMaps
      // keyed by project link, so positions follow the key order; a missing price prints as 0.00.
      int line = 0;
      Iterator iterator = projectNames.keySet().iterator();
      while (iterator.hasNext()) {
        String projectLink = (String) iterator.next();
        String projectName = "";
        String projectPrice = "";

        projectName = (String) projectNames.get(projectLink);

        double price = 0;

        Value value = (Value) projectPrices.get(projectLink);

        if (value != null) {
          price = value.doubleValue();
        }

        projectPrice = StringUtils.printPrecision(price, 2);

        template.replacePosition("Positionen", "Position", StringUtils.writeDigits(line + 1, precision));
        template.replacePosition("Positionen", "Bezeichnung", projectName);
        template.replacePosition("Positionen", "Gesamt-Betrag", projectPrice);

        line++;

      }
    } else if (outputType == 9 || outputType == 10) {

      // Projects and Jobs first, in order to create just one position per project
      TreeMap jobs = new TreeMap();
      // Types 9 and 10 group job-based lines by their project's description into one position
      // each. Every other line goes to a miscellaneous group listed after the jobs, and each group
      // gets a heading and a subtotal.
      TreeMap jobTexts = new TreeMap();
      // Just Miscellaneous
      Vector misc = new Vector();

      // Total amounts
      double sumJobs = 0;
      double sumMisc = 0;

      for (int i = 0; i < allLines.getDocumentCount(); i++) {
        Document line = allLines.getDocument(i);
        String additionalTextProject = "";


        // we have to check whether this position is a job or belongs to a project

        // Project for invoice position, for additionalText
        Document textDocument = line;
        // Source document
        Document sourceDoc = null;

        try {
          DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
          if (sourceLink != null) {
            sourceLink.setAccessControl(false);
            // May throw an exception if link is broken
            sourceDoc = application.getDocument(sourceLink);
          }
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }

        // A job whose project is set but cannot be loaded falls back to the job description. A job
        // without a project uses its own description, and its additional information supplies the
        // extra text.
        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("Job")) {
            // Job present
            String projectDescription = "";
            if (!sourceDoc.getValue("Project").isNull()) {
              // Project must be present
              Document projectDoc = null;

              try {
                DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                // May throw an exception if link is broken
                projectDoc = application.getDocument(projectLink);

              } catch (DataNotFoundException ex) {
                application.handleException(ex);
              } catch (AccessException ex) {
                application.handleException(ex);
              }

              if (projectDoc != null) {
                projectDescription = projectDoc.stringValue("Description");
                textDocument = projectDoc;

              } else {
                // Falls das Projekt fehlt, Job-Beschreibung statt Projekt-Beschreibung nehmen
                projectDescription = sourceDoc.stringValue("Description");
                textDocument = sourceDoc;

              }
            } else {
              // Use Job description if no Project is set
              projectDescription = sourceDoc.stringValue("Description");
              textDocument = sourceDoc;
            }

            // Zusatzinfos zu diesem Dokument holen:
            Document detail = textDocument.getAdditionalInformation(false);

            // AdditionalText holen, um ihn an den Text der Projektzeile anzuhängen
            if (detail != null) {
              // bis maximal 9 additionaltext sollten reichen
              for (int addIndex = 1; addIndex < 10; addIndex++) {
                if (detail.hasValue("Text0" + (new Value(addIndex).stringValue())) && !detail.getValue("Text0" + (new Value(addIndex).stringValue())).isNull()) {
                  additionalTextProject = additionalTextProject + (detail.getValue("Text0" + (new Value(addIndex).stringValue())).stringValue()) + " \\par ";
                }
              }
              // additionaltext10 zuletzt anhängen
              if (detail.hasValue("Text10") && !detail.getValue("Text10").isNull()) {
                additionalTextProject = additionalTextProject + (detail.getValue("Text10").stringValue()) + " \\par ";
              }
            }

            // The first line of a project creates the entry with its amount and additional text;
            // later lines only add their amounts. Example: lines of 300 and 200 for the same
            // project give one 500 position.
            if (!jobs.containsKey(projectDescription)) {
              jobs.put(projectDescription, new Value(line.getValue("AmountExternal")));
              jobTexts.put(projectDescription, additionalTextProject);
            } else {
              // sum price for that project
              double projectSum = ((Value) jobs.get(projectDescription)).doubleValue();
              projectSum = projectSum + line.doubleValue("AmountExternal");
              jobs.put(projectDescription, new Value(projectSum));
            }


          } else {
            // Positions not based on a job go to the second group: Miscellaneous
            misc.add(line);
          }
        } else {
          // Positions not based on a job go to the second group: Miscellaneous
          misc.add(line);
        }
      }

      // Now write the positions, first projects, then Miscellaneous

      int loop = 0;


      // The jobs block is headed "HONORAR" in bold, and each position is lettered A, B, C through
      // letterForNumber.
      if (jobs.size() > 0) {
        // Jobs block
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "\\b HONORAR");
        template.replacePosition("Positionen", "Preis", " ");
      }

      Iterator iterator = jobs.keySet().iterator();
      while (iterator.hasNext()) {
        String projectName = (String) iterator.next();
        // Nettobetrag der Position (Summe nach Projekt)
        Value priceValue = (Value) jobs.get(projectName);

        String addText = (String) jobTexts.get(projectName);

        String text = projectName;

        if (addText != null) {
          // Text zusammenbauen
          text = text + " " + addText;
        }


        text = StringUtils.change("\n", newLine, text);
        String euroCode = null;
        int index = text.indexOf((char) 0x80);
        if (index >= 0) {
          euroCode = text.substring(index, index + 1);
          text = StringUtils.change(euroCode, "\\'80", text);
        }

        // Aufsummieren
        double price = priceValue.doubleValue();
        sumJobs += price;

        // Hier wird geschrieben
        template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
        template.replacePosition("Positionen", "Text", text);
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(price, 2) + " " + symbol1);

        loop++;

      }

      // After the job positions come a blank line and the "Honorar gesamt" subtotal. Two more
      // blank lines separate it from a following miscellaneous block.
      if (jobs.size() > 0) {
        // Summierung
        // Leere Zeile
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", " ");
        template.replacePosition("Positionen", "Preis", " ");

        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "Honorar gesamt ");
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(sumJobs, 2) + " " + symbol1);

      }

      if (misc.size() > 0 && jobs.size() > 0) {
        // Leere Zeilen
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "  ");
        template.replacePosition("Positionen", "Preis", " ");

        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", " ");
        template.replacePosition("Positionen", "Preis", " ");


      }

      if (misc.size() > 0) {
        // Miscellaneous block
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "\\b PRODUKTIONSKOSTEN");
        template.replacePosition("Positionen", "Preis", " ");
      }

      // Miscellaneous lettering continues from the job block, so with three projects the first
      // miscellaneous position gets "D.".
      for (int m = 0; m < misc.size(); m++) {
        Document line = (Document) misc.elementAt(m);

        String text = line.stringValue("Description");
        text = StringUtils.change("\n", newLine, text);
        String euroCode = null;
        int index = text.indexOf((char) 0x80);
        if (index >= 0) {
          euroCode = text.substring(index, index + 1);
          text = StringUtils.change(euroCode, "\\'80", text);
        }

        // Aufsummieren
        double price = line.doubleValue("AmountExternal");
        sumMisc += price;

        // Hier wird geschrieben
        template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
        template.replacePosition("Positionen", "Text", text);
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(price, 2) + " " + symbol1);

        loop++;
      }

      if (misc.size() > 0) {
        // Leere Zeile
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", " ");
        template.replacePosition("Positionen", "Preis", " ");

        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "Produktionskosten gesamt ");
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(sumMisc, 2) + " " + symbol1);
      }
    }

    // net amount
    template.replace("Nettobetrag", StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));

    // tax rate
    DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
    // The VAT document is loaded without access control. Its TaxAmount fills the MwSt rate
    // placeholder, and a missing link or document gives 0.
    if (taxLink != null) taxLink.setAccessControl(false);
    Document taxDocument = null;
    try {
      taxDocument = taxLink == null ? null : application.getDocument(taxLink);
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }
    double tax = 0;
    if (taxDocument != null) {
      tax = taxDocument.doubleValue("TaxAmount");
    }
    template.replace("MwSt", (new Value(tax)).stringValue());
    // The tax amount is rounded gross minus rounded net, not rate times net. Example: total
    // 1190.004 and sum 1000.001 at 2 places give 190.00.
    tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
    template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax * projectCurrencyRate, printPrecision));

    // gross amount
    template.replace("Gesamtbetrag", StringUtils.printPrecision(total * projectCurrencyRate, printPrecision));

    // convert sums
    try {
      // All sums are converted to the secondary currency. If any conversion lacks a rate, the
      // secondary placeholders get "n/a" and the method returns here, leaving project, customer,
      // period and offer placeholders unreplaced.
      sum = moneyExchange.convert(sum, amountConstant, printConstant2, date);
      tax = moneyExchange.convert(tax, amountConstant, printConstant2, date);
      total = moneyExchange.convert(total, amountConstant, printConstant2, date);
      rate = moneyExchange.convert(1, printConstant2, printConstant, date);
    } catch (NoExchangeRateException ex) {
      // No exchange rate for convert
      template.replace("Zweitwaehrung", symbol2);
      template.replace("Umrechnungskurs", "n/a");
      template.replace("ZW-Nettobetrag", "n/a");
      template.replace("ZW-Mehrwertsteueraufschlag", "n/a");
      template.replace("ZW-Gesamtbetrag", "n/a");
      return;
    }
    // The printed exchange rate is rounded to 6 decimals.
    Value v = new Value(rate);
    v.round(6);

    template.replace("Zweitwaehrung", symbol2);
    template.replace("Umrechnungskurs", v.stringValue());
    template.replace("ZW-Nettobetrag", StringUtils.printPrecision(sum, printPrecision2));
    template.replace("ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision(tax, printPrecision2));
    template.replace("ZW-Gesamtbetrag", StringUtils.printPrecision(total, printPrecision2));


    String projektNummer = "";
    String projektNummer2 = "";
    String projektBezeichnung = "";
    String kundenNummer = "";
    String kostenstelle = "";
    String projektBeginn = "";
    String projektEnde = "";
    String costCenter = "";
    String kundenNummerEigen = "";
    String vertragsNummer = "";
    String startDatum = "";
    String endDatum = "";
    String serviceStart = "";
    String serviceEnd = "";
    String serviceTimeSpan = "";
    String bestellNummer = "";
    String bestellDatum = "";
    String managerName = "";
    String auftragsDatum = "";
    String zahlungsModalitaeten = "";
    String zahlungBis = "";
    String zahlungsArt = "";
    // Zahlungsperiode in Tagen
    int time = projectile.getConfig().intValue("PaymentPeriod");
    // time is the payment period used for the due date: the configured PaymentPeriod, replaced by
    // the customer's if positive. projektZahlungsPeriode starts from the same configured value but
    // is only replaced by the project's own PaymentPeriod.
    int projektZahlungsPeriode = time;


    // Kunden daten und Projekt Daten

    temp = document.hasValue("Project") ? document.getValue("Project") : null;
    if (temp != null && !temp.isNull()) {
      // Customer and project data are read without access control. An access or not-found failure
      // ends this block silently, leaving the remaining fields empty.
      try {
        DocumentLink projectLink = temp.documentLinkValue();
        projectLink.setAccessControl(false);
        Document project = application.getDocument(projectLink);

        // Zahlungsperiode vom Kunden holen
        temp = project.hasValue("Customer") ? project.getValue("Customer") : null;
        // Customer eventuell im Dokument schon hinterlegt
        if (document.hasValue("Customer") && !document.getValue("Customer").isNull()) {
          // A Customer set on the invoice itself wins over the project's customer.
          temp = document.getValue("Customer");
        }
        if (temp != null && !temp.isNull()) {
          DocumentLink customerLink = temp.documentLinkValue();
          customerLink.setAccessControl(false);
          Document customer = application.getDocument(customerLink);
          if (customer != null) {
            temp = customer.hasValue("PaymentPeriod") ?
                    customer.getValue("PaymentPeriod") : null;
            // Falls angegeben, nehmen wir sie
            if (temp != null && !temp.isNull() && temp.intValue() > 0) {
              // Only a positive customer value replaces the configured payment period; 0 or
              // negative keeps the configured one.
              time = temp.intValue();
            }
            // Customer number
            temp = customer.hasValue("ContactNumber") ?
                    customer.getValue("ContactNumber") : null;
            if (temp != null && !temp.isNull()) {
              kundenNummer = temp.stringValue();
            }
            temp = customer.hasValue("CustomerNumber") ?
                    customer.getValue("CustomerNumber") : null;
            if (temp != null && !temp.isNull()) {
              kundenNummerEigen = temp.stringValue();
            }
            if (customer.hasValue("PaymentTerms")) {
              zahlungsModalitaeten = customer.stringValue("PaymentTerms");
              if (projektBeginn.equals(projektEnde)) {
                projektEnde = "";
              }
            }
          }
        }
        // ProjektNummer is always the project key; ProjektNummer2 uses the project's Number
        // instead when one is set.
        projektNummer = project.stringValue("Project");
        projektNummer2 = project.stringValue("Project");
        if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
          projektNummer2 = project.stringValue("Number");
        }
        if (project.hasValue("PaymentModus") && !project.getValue("PaymentModus").isNull()) {
          zahlungsArt = project.stringValue("PaymentModus");
        }
        if (project.hasValue("PaymentPeriod") && !project.getValue("PaymentPeriod").isNull()) {
          projektZahlungsPeriode = project.intValue("PaymentPeriod");
        }
        template.replace("ProjektZahlungsPeriode", new Value(projektZahlungsPeriode).stringValue());

        projektBezeichnung = project.stringValue("Description");
        kostenstelle = project.stringValue("CostUnit");
        costCenter = project.stringValue("CostCenter");
        projektBeginn = InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
        projektEnde = InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);
        if (project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull()) {
          auftragsDatum = project.dateValue("CommissionDate").getDateString();
        }
        // Equal planned begin and end dates print once; otherwise the begin gets a trailing " -"
        // so the two fields read as a span.
        if (projektBeginn.equals(projektEnde)) {
          projektEnde = "";
        } else {
          projektBeginn = projektBeginn + " -";
        }

        if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
          // contract number only for service billing
          if (document.hasValue("BillingPeriod") && !document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Service")) {
            // A contract number is only printed with PrintICD and Service billing, and comes from
            // the first invoice line's source.
            vertragsNummer = getContractNumber(document, application);
          }
        }
        // start of service period
        if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull()) {
          startDatum = document.dateValue("DateBegin").getDateString();
        }
        // end of service period
        if (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()) {
          endDatum = " - " + (document.dateValue("DateEnd").getDateString());
        }

        // The service span is the invoice's DateBegin–DateEnd when both are set, otherwise the
        // project's planned begin and end.
        if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull() && document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()) {
          serviceStart = document.dateValue("DateBegin").getDateString();
          serviceEnd = document.dateValue("DateEnd").getDateString();
          serviceTimeSpan = serviceStart + " - " + serviceEnd;
        } else {
          serviceStart = project.dateValue("ProjectBeginDatePlanning").getDateString();
          serviceEnd = project.dateValue("ProjectEndDatePlanning").getDateString();
          serviceTimeSpan = serviceStart + " - " + serviceEnd;

        }
        if (project.hasValue("OrderNumber") && project.hasValue("OrderNumber") && (!project.getValue("OrderNumber").isNull())) {
          bestellNummer = project.stringValue("OrderNumber");

        }
        if (project.hasValue("OrderDate") && project.hasValue("OrderDate") && (!project.getValue("OrderDate").isNull())) {
          bestellDatum = project.stringValue("OrderDate");

        }
        // Only the first project manager is printed, as first name plus " " plus last name; the
        // manager document is read without access control.
        Project projectUtil = projectile.createProject(project);

        ValueList managers = projectUtil.getProjectManagers();

        if (managers.size() > 0) {
          DocumentLink managerLink = ((Value) managers.get(0)).documentLinkValue();
          Document manager = null;
          managerLink.setAccessControl(false);
          try {
            manager = application.getDocument(managerLink);
          } catch (AccessException e) {

          } catch (DatastoreException e) {
            application.handleException(e);
          }

          if (manager != null) {
            if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
              managerName = managerName + manager.stringValue("FirstName");
            }
            if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
              managerName = managerName + " " + manager.stringValue("Name");

            }

          }
        }

      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }

    template.replace("VertragsNummer", vertragsNummer);
    template.replace("RechnungsStart", startDatum);
    template.replace("RechnungsEnde", endDatum);
    template.replace("RechnungsStartOhne", serviceStart);
    template.replace("RechnungsEndeOhne", serviceEnd);
    template.replace("BestellNummer", bestellNummer);
    template.replace("BestellDatum", bestellDatum);
    template.replace("AuftragsNummer", bestellNummer);
    template.replace("ManagerName", managerName);
    template.replace("AuftragsDatum", auftragsDatum);
    template.replace("LeistungsZeitraum", serviceTimeSpan);
    template.replace("ZahlungsArt", zahlungsArt);

    String rechnungsNummer = "";
    // Nummer ist gespeichert in der Description.
    rechnungsNummer = document.stringValue("Description");

    String gutschriftsNummer = "";

    // A credit note number is derived from a description starting with "R" by swapping that letter
    // for "G". Example: "R123" becomes "G123"; any other description leaves it empty.
    if (rechnungsNummer.startsWith("R")) {
      gutschriftsNummer = "G" + rechnungsNummer.substring(1, rechnungsNummer.length());

    }
    String rechnungsSchluessel = "";
    rechnungsSchluessel = document.stringValue("Invoice");

    template.replace("Zahlungsperiode", new Value(time).stringValue());

    // today + time in days
    DateTime payUntilDate = new DateTime();
    // The due date is today plus the payment period in days, for example 30 days from the print
    // date, regardless of the invoice date.
    payUntilDate.add(Calendar.DATE, time);

    template.replace("ZahlungBis", payUntilDate.getDateString());
    template.replace("ProjektNummer", projektNummer);
    template.replace("ProjektNummer2", projektNummer2);
    template.replace("ProjektBezeichnung", projektBezeichnung);
    template.replace("RechnungsNummer", rechnungsNummer);
    template.replace("RechnungsSchluessel", rechnungsSchluessel);
    template.replace("KundenNummer", kundenNummer);
    template.replace("KundenNummerEigen", kundenNummerEigen);
    template.replace("Kostenstelle", kostenstelle);
    template.replace("CostCenter", costCenter);
    template.replace("GutschriftsNummer", gutschriftsNummer);
    template.replace("ProjektBeginn", projektBeginn);
    template.replace("ProjektEnde", projektEnde);
    template.replace("ZahlungsModalitaeten", zahlungsModalitaeten);


    String angebotsNummer = "";
    String angebotsBezeichnung = "";
    String angebotsDatum = "";
    // Angebots Nummer und Bezeichnung einfügen

    temp = document.hasValue("Offer") ? document.getValue("Offer") : null;
    // Offer number, description and date come from the linked offer. A missing offer or failed
    // read leaves them empty.
    if (temp != null && !temp.isNull()) {
      try {
        Document offer;
        offer = application.getDocument(temp.documentLinkValue());
        temp = offer.hasValue("Offer") ? offer.getValue("Offer") : null;
        if (temp != null && !temp.isNull()) {
          angebotsNummer = temp.stringValue();
        }
        temp = offer.hasValue("Description") ? offer.getValue("Description") : null;
        if (temp != null && !temp.isNull()) {
          angebotsBezeichnung = temp.stringValue();
        }
        if (!offer.getValue("OfferDate").isNull()) {
          angebotsDatum = offer.stringValue("OfferDate");
        }

      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }

    template.replace("AngebotsNummer", angebotsNummer);
    template.replace("AngebotsBezeichnung", angebotsBezeichnung);
    template.replace("AngebotsDatum", angebotsDatum);


  }

  /**
   * Points the header's Offer choice list at a collection of included offers from the project's
   * top-level project. The collection is registered under a name built from the project. The
   * current Offer is reset when it is not in that list, and also when no project is set.
   */
  private static void loadOffers(View view) {
    Application application = view.getApplication();
    Document document = view.getDocument();

    Document project = null;

    try {
      DocumentLink projectLink = document.getValue("Project").documentLinkValue();
      if (projectLink != null) {
        projectLink.setAccessControl(false);
        project = application.getDocument(projectLink);
      }
    } catch (DatastoreException ex) {
      ExceptionHandler.handle(ex);
    }
    catch ( AccessException ex ) {
      // simply not possible
    }
    // Without a project, the choice list points at "EmptyOffers" and the Offer value is reset.
    if (project == null) {
      document.setProperty("Offer", "Collection", new Value("EmptyOffers"));
      document.setValue("Offer", new Value((byte) 8));
    } else {
      String collectionName = "Offers_Of_" + project;
      document.setProperty("Offer", "Collection", new Value(collectionName));

      Projectile projectile = (Projectile) application.getData("Projectile");
      Project projectUtil = projectile.createProject(project);
      // Offers are searched from the top project downward, restricted to those with OfferStatus
      // "Offer Included".
      Document topProject = projectUtil.getTopProject();
      Project topProjectUtil = projectile.createProject(topProject);

      Vector queryExpressions = new Vector();
      QueryExpression queryExpression1 =
          new QueryExpression("OfferStatus", (byte) 0, new Value("Offer Included"));
      queryExpressions.addElement(queryExpression1);
      Vector queryProjectExpressions = new Vector();
      CollectionDocument offerCollection =
          topProjectUtil.getActualOfType(true, true, "OfferHeader", queryProjectExpressions, queryExpressions);
      Collection collection = offerCollection.getCollection();
      application.getCollectionManager().setCollection(collectionName, collection);
      // An Offer no longer among the listed offers is reset, so a project change cannot leave a
      // foreign offer selected.
      if (!collection.contains(document.getValue("Offer"))) {
        document.setValue("Offer", new Value((byte) 8));
      }
    }
  }

  /**
   * Does the same for Order as loadOffers does for Offer, using the project's own Orders
   * collection. When the project has no Orders field, the collection name is set but no collection
   * is registered and the Order value is kept.
   */
  private static void loadOrders(View view) {
    Application application = view.getApplication();
    Document document = view.getDocument();

    Document project = null;

    try {
      DocumentLink projectLink = document.getValue("Project").documentLinkValue();
      if (projectLink != null) {
        projectLink.setAccessControl(false);
        project = application.getDocument(projectLink);
      }
    } catch (DatastoreException ex) {
      ExceptionHandler.handle(ex);
    }
    catch ( AccessException ex ) {
      // simply not possible
    }
    if (project == null) {
      document.setProperty("Order", "Collection", new Value("EmptyOrders"));
      document.setValue("Order", new Value((byte) 8));
    } else {
      String collectionName = "Orders_Of_" + project;
      document.setProperty("Order", "Collection", new Value(collectionName));
      if (project.hasValue("Orders")) {
        Collection collection = project.collectionValue("Orders");
        application.getCollectionManager().setCollection(collectionName, collection);
        if (!collection.contains(document.getValue("Order"))) {
          document.setValue("Order", new Value((byte) 8));
        }
      }
    }
  }

  /**
   * Finds the invoice of the project with the earliest InvoiceDate before now and returns its
   * Invoice key. If none is earlier than now, the given invoice's own key is returned. On equal
   * dates the first one met in the sorted result wins.
   */
  protected String thereArePreceedingInvoices(Application application, Document invoice, Document project) {
    String earliestInvoice = invoice.stringValue("Invoice");
    DateTime earliestDate = new DateTime();

    Sorting sorting = new Sorting(application);
    sorting.sort("InvoiceDate", true);

    Query q = new Query();
    q.setDocumentType("InvoiceHeader");
    q.addQueryExpression(
        new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project)))
    );
    q.setSorting(sorting);

    CollectionDocument result = application.performQuery(q);
    for (int i = 0; i < result.getDocumentCount(); i++) {
      Document currentInvoice = result.getDocument(i);
      DateTime loopDate = null;
      if (currentInvoice.hasValue("InvoiceDate") && !currentInvoice.getValue("InvoiceDate").isNull()) {
        loopDate = new DateTime(currentInvoice.dateValue("InvoiceDate"));
        if (earliestDate.compare(loopDate) > 0) {
          earliestDate = new DateTime(loopDate);
          earliestInvoice = currentInvoice.stringValue("Invoice");
        }
      }
    }

    return earliestInvoice;
  }

  /**
   * Reads the contract number from the first invoice line's source. A ContractPosition yields the
   * first key of its Contract link, a Contract yields its own Contract value, and anything else
   * gives an empty string.
   */
  public String getContractNumber(Document invoiceHeader, Application application) {
    String contractNumber = "";

    Collection invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
    if (invoiceLines.size() > 0) {
      Value lineValue = invoiceLines.get(0);
      DocumentLink link = lineValue.documentLinkValue();
      link.setAccessControl(false);
      Document invoiceLineDoc = null;
      try {
        invoiceLineDoc = application.getDocument(link);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch ( AccessException ex ) {
        application.handleException(ex);
      }
      if (invoiceLineDoc != null && invoiceLineDoc.hasValue("Source") &&
          !invoiceLineDoc.getValue("Source").isNull()) {
        DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
        if (sourceLink != null) {
          sourceLink.setAccessControl(false);
        }
        Document sourceDoc = null;
        try {
          sourceDoc = application.getDocument(sourceLink);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( AccessException ex ) {
          application.handleException(ex);
        }
        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("ContractPosition")) {
            if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull()) {
              DocumentLink contractLink = sourceDoc.documentLinkValue("Contract");
              contractLink.setAccessControl(false);
              contractNumber = contractLink.getKey(0);
            }
          } else if (sourceDoc.getType().equals("Contract")) {
            if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull()) {
              contractNumber = sourceDoc.stringValue("Contract");
            }
          }
        }
      }
    }

    return contractNumber;
  }

  /**
   * Maps a position index to a capital letter and wraps after Z. Example: 0 gives "A", 25 "Z", 26
   * "A" again.
   */
  protected String letterForNumber(int i) {
    String letter = "";

    int j = i % 26 + 65;

    char c[] = new char[1];
    c[0] = (char)j;
    letter = new String(c);

    return letter;
  }

  /**
   * Creates the remaining positions of an offer-based final account on an invoice with no lines.
   * Earlier billed invoices of the project must all be Expense, otherwise their error text is
   * returned. Job-based offer lines are billed for their remaining hours, and other lines are
   * grouped by cost, with sub-costs rolled into their parents and the remaining amount billed.
   * Uses the application field set by actionPerformed.
   */
  protected String createFinalAccountOnOffer(Document document, ComputationCache recalculateCache) {
    String message = "";



    Document offer = null;
    if (!document.getValue("Offer").isNull()) {
      try {
        DocumentLink link = document.documentLinkValue("Offer");
        link.setAccessControl(false);
        offer = application.getDocument(link);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch ( AccessException ex ) {
        application.handleException(ex);
      }
    }

    Collection invoiceLines = document.collectionValue("InvoiceLines");

    // Nothing is generated when the invoice already has lines, and the empty message is returned.
    if (invoiceLines.size() == 0) {

      Collection allBilledInvoiceLines = new Collection(application);
      Hashtable billedHoursForJob = new Hashtable();
      Hashtable billedAmountsForCost = new Hashtable();
      Hashtable offerAmountsForCost = new Hashtable();

      Query query = new Query();
      query.setDocumentType("InvoiceHeader");
      query.setAccessControl(false);
      query.addQueryExpression(
          new QueryExpression("Project", (byte) 0, document.getValue("Project")));
      query.addQueryExpression(
          new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));


      CollectionDocument result = application.performQuery(query);
      for (int invoiceIndex = 0; invoiceIndex < result.getDocumentCount(); invoiceIndex++) {
        Document currentInvoice = result.getDocument(invoiceIndex);

	// The first billed invoice that is not Expense stops the whole method before any line is
	// created.
	if (!currentInvoice.stringValue("BillingPeriod").equals("Expense")) {
	  message = "Final Account based on offer can only be created if previous invoices were based on expenses";
	  return message; 
	}

        Collection lines = currentInvoice.collectionValue("InvoiceLines");

        allBilledInvoiceLines.add(lines, false);
      }

      // Billed hours are summed per job link and billed external amounts per cost link, over all
      // lines of all billed invoices. Lines with a job source count only as hours.
      for (int lineIndex = 0; lineIndex < allBilledInvoiceLines.size(); lineIndex++) {
        DocumentLink link = allBilledInvoiceLines.get(lineIndex).documentLinkValue();
        Document lineDoc = null;
        try {
          lineDoc = application.getDocument(link);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( AccessException ex ) {
          application.handleException(ex);
        }

        DocumentLink sourceLink = lineDoc.documentLinkValue("Source");

        if (!lineDoc.getValue("Source").isNull() && sourceLink.getType().equals("Job")) {
          sourceLink.setAccessControl(false);
          if (!billedHoursForJob.containsKey(sourceLink)) {
            billedHoursForJob.put(sourceLink, lineDoc.getValue("Hours"));
          } else {
            Value v = (Value)billedHoursForJob.get(sourceLink);
            double sum = v.doubleValue();
            sum += lineDoc.doubleValue("Hours");
            billedHoursForJob.put(sourceLink, new Value(sum));
          }
        }
        else {
          if (!lineDoc.getValue("Cost").isNull()) {
            DocumentLink costLink = lineDoc.documentLinkValue("Cost");
            costLink.setAccessControl(false);

            if (costLink != null) {
              if (!billedAmountsForCost.containsKey(costLink)) {
                billedAmountsForCost.put(costLink, lineDoc.getValue("AmountExternal"));
              } else {
                Value v = (Value) billedAmountsForCost.get(costLink);
                double sum = v.doubleValue();
                sum += lineDoc.doubleValue("AmountExternal");
                billedAmountsForCost.put(costLink, new Value(sum));
              }
            }

          }
        }
      }

      // Each offer line with a job source becomes one invoice line for the hours not yet billed.
      // Lines without one only add their amount to the cost totals.
      Collection offerLines = offer.collectionValue("OfferLines");


      for (int i = 0; i < offerLines.size(); i++) {

        Document newInvoiceLine = application.createDocument("InvoiceLine");

        Value oldLineKey = new Value(offerLines.get(i).documentLinkValue());
        DocumentLink link = oldLineKey.documentLinkValue();
        Document oldLineDoc = null;
        try {
          oldLineDoc = application.getDocument(link);
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( AccessException ex ) {
          application.handleException(ex);
        }
        if (oldLineDoc != null) {

          DocumentLink sourceLink = null;
          Document sourceDoc = null;
          if (!oldLineDoc.getValue("Source").isNull()) {
            sourceLink = oldLineDoc.documentLinkValue("Source");
          }

          if (sourceLink != null && sourceLink.getType().equals("Job")) {

            newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(document)));
            newInvoiceLine.setValue("Description", new Value(oldLineDoc.getValue("Description")));
            newInvoiceLine.setValue("Cost", new Value(oldLineDoc.getValue("Cost")));
            newInvoiceLine.setValue("Note", new Value(oldLineDoc.getValue("Note")));

	    // berechne Rest-Stunden
            double offerHours = oldLineDoc.doubleValue("Hours");

            double invoicedHours = 0.0;
            Document job = null;
            sourceLink.setAccessControl(false);
            if (billedHoursForJob.containsKey(sourceLink)) {
              invoicedHours = ((Value) billedHoursForJob.get(sourceLink)).doubleValue();
            }
            try {
              job = application.getDocument(sourceLink);
            } catch (DatastoreException ex) {
              application.handleException(ex);
            }
            catch ( AccessException ex ) {
              application.handleException(ex);
            }

            // Remaining hours are offered minus billed, floored at 0. Example: 40 offered and 25
            // billed leave 15; 30 billed gives 0.
            double diff = offerHours - invoicedHours;
	    if (diff < 0.0)
	      diff = 0.0;

            newInvoiceLine.setValue("Hours", new Value(diff));

            if (job != null) {
              Job jobUtil = new Job(job);

              Projectile projectile = (Projectile) application.getData("Projectile");
              projectile.getCustomization("Projectile");

              try {

                // Prices are the job's internal hourly price at the invoice date and its external
                // hourly price. Example: 15 h at 100 external gives 1500.
                DateTime date = document.dateValue("InvoiceDate");
                Value hourlyPriceInternal = jobUtil.getPricingInformationInternal(recalculateCache).getHourlyPriceInternalPartial(date, recalculateCache);
                double hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);

                double internalCost = diff * hourlyPriceInternal.doubleValue();
                double externalCost = diff * hourlyPriceExternal;

                newInvoiceLine.getValue("AmountInternal").setValue(internalCost);
                newInvoiceLine.getValue("AmountExternal").setValue(externalCost);



              } catch (DatastoreException ex) {
                application.handleException(ex);
              }

            }

            if (! oldLineDoc.getValue("Source").isNull())
              newInvoiceLine.setValue("Source", new Value(oldLineDoc.getValue("Source")));

            try {
              newInvoiceLine.save(true);
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
              application.handleException(ex);
            }
            catch ( ApplicationException ex ) {
               application.handleException(ex);
             }

          }
          else {
            if (!oldLineDoc.getValue("Cost").isNull()) {
              DocumentLink costLink = oldLineDoc.documentLinkValue("Cost");
              costLink.setAccessControl(false);
              if (costLink != null) {
                if (!offerAmountsForCost.containsKey(costLink)) {
                  offerAmountsForCost.put(costLink, oldLineDoc.getValue("AmountExternal"));
                } else {
                  Value v = (Value) offerAmountsForCost.get(costLink);
                  double sum = v.doubleValue();
                  sum += oldLineDoc.doubleValue("AmountExternal");
                  offerAmountsForCost.put(costLink, new Value(sum));
                }
              }

            }
          }
        }
      }

      // Sub-cost amounts are folded into the first parent cost met during the enumeration and
      // removed as separate entries. Example: a parent at 1000 with a sub-cost at 200 ends as one
      // 1200 entry.
      Enumeration costKeys = offerAmountsForCost.keys();
      while (costKeys.hasMoreElements()) {
        DocumentLink costLink = (DocumentLink) costKeys.nextElement();
        double costAmount = 0.0;
        if (offerAmountsForCost.containsKey(costLink)) {
          costAmount = ((Value) offerAmountsForCost.get(costLink)).doubleValue();
        }
        costLink.setAccessControl(false);
        Document cost = null;
        try {
          cost = application.getDocument(costLink);
        } catch (DataNotFoundException ex) {
        }
        catch (AccessException ex) {
        }
        if (cost != null) {
          Cost costUtil = new Cost(cost);
          Collection subCosts = costUtil.getSubcosts(false, true);
          for (int costIndex = 0; costIndex < subCosts.size(); costIndex++) {
            DocumentLink subCostLink = subCosts.get(costIndex).documentLinkValue();
            if (offerAmountsForCost.containsKey(subCostLink)) {
              costAmount += ((Value) offerAmountsForCost.get(subCostLink)).doubleValue();
              offerAmountsForCost.remove(subCostLink);
            }
          }
        }
        offerAmountsForCost.put(costLink, new Value(costAmount));
      }

      // Billed amounts of each remaining cost and its sub-costs are summed and compared with the
      // offered amount; the difference, floored at 0, becomes one line with 1 hour.
      Enumeration costKeys2 = offerAmountsForCost.keys();
      while (costKeys2.hasMoreElements()) {
        DocumentLink costLink = (DocumentLink) costKeys2.nextElement();
        double billedAmounts = 0.0;
        if (billedAmountsForCost.containsKey(costLink)) {
          billedAmounts = ((Value) billedAmountsForCost.get(costLink)).doubleValue();
        }
        costLink.setAccessControl(false);
        Document cost = null;
        try {
          cost = application.getDocument(costLink);
        } catch (DataNotFoundException ex) {
        }
        catch (AccessException ex) {
        }
        if (cost != null) {
          Cost costUtil = new Cost(cost);
          Collection subCosts = costUtil.getSubcosts(false, true);
          for (int costIndex = 0; costIndex < subCosts.size(); costIndex++) {
            DocumentLink subCostLink = subCosts.get(costIndex).documentLinkValue();
            if (billedAmountsForCost.containsKey(subCostLink)) {
              billedAmounts += ((Value) billedAmountsForCost.get(subCostLink)).doubleValue();
            }
          }
        }

        double offerAmounts = 0.0;
        if (offerAmountsForCost.containsKey(costLink)) {
          offerAmounts = ((Value) offerAmountsForCost.get(costLink)).doubleValue();
        }
        double diff = offerAmounts - billedAmounts;
	if (diff < 0.0)
	  diff = 0.0;

        Document newInvoiceLine = application.createDocument("InvoiceLine");
        newInvoiceLine.setValue("Invoice", new Value(new DocumentLink(document)));
        // The remainder line's description is "Restbetrag für" plus the cost caption, and it
        // carries the cost link.
        newInvoiceLine.setValue("Description", new Value("Restbetrag f\u00fcr " + application.getCaption(costLink)));
        newInvoiceLine.setValue("Cost", new Value(costLink));
        newInvoiceLine.setValue("Hours", new Value(1));
        newInvoiceLine.setValue("AmountExternal", new Value(diff));

        try {
          newInvoiceLine.save(true);
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch ( ApplicationException ex ) {
          application.handleException(ex);
        }

      }

    }
    return message;
  }

  /**
   * Reports whether any job-based line's external amount differs from hours times the job's
   * external hourly price by more than checkDiff. Lines with 0 hours are skipped. Uses the
   * application field set by actionPerformed.
   */
  protected boolean jobPositionAltered(Document invoice, ComputationCache recalculateCache) {
    boolean positionAltered = false;

    Collection invoiceLines = invoice.collectionValue("InvoiceLines");

    for (int i = 0; i < invoiceLines.size(); i++) {
      Value lineKey = new Value(invoiceLines.get(i).documentLinkValue());
      DocumentLink link = lineKey.documentLinkValue();
      link.setAccessControl(false);
      Document invoiceLineDoc = null;
      try {
        invoiceLineDoc = application.getDocument(link);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch ( AccessException ex ) {
        application.handleException(ex);
      }
      if (invoiceLineDoc != null && !invoiceLineDoc.getValue("Source").isNull()) {
        DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
        sourceLink.setAccessControl(false);

        if (sourceLink.getType().equals("Job")) {
          Document jobDoc = null;
          try {
            jobDoc = application.getDocument(sourceLink);
          } catch (DatastoreException ex) {
            application.handleException(ex);
          }
          catch ( AccessException ex ) {
            application.handleException(ex);
          }

          if (jobDoc != null) {

            double hours = invoiceLineDoc.doubleValue("Hours");
            if (hours > 0.0) {

              Job jobUtil = new Job(jobDoc);

              double hourlyPriceExternal = 0.0;
              try {
                // If the hourly price cannot be computed, the error is only logged and the price
                // stays 0, so any positive line amount above checkDiff counts as altered.
                hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
              } catch (DatastoreException ex) {
                application.log(ex);
              }

              double amountExternal = invoiceLineDoc.doubleValue("AmountExternal");

              // Example: 8 h at 95 gives 760; a stored 760.05 differs by 0.05, which exceeds the
              // default 0.02.
              double checkAmount = hourlyPriceExternal * hours;
              double diff = Math.abs(checkAmount - amountExternal);

              if (diff > checkDiff) {
                positionAltered = true;
              }

            }
          }
        }
      }
    }

    return positionAltered;
  }
}
