/*
 * Fills a text template for one invoice document, writing header placeholders through
 * template.replace and table rows through template.replacePosition in the "Positionen" group. It
 * first resolves the project's currency to pick the printed currency string and the decimal
 * precision. It then writes either one summary row or one row per invoice line, followed by the
 * net, tax and total figures, the billing period, and the project, customer and invoice numbers.
 * Lookup failures go to application.handleException, are logged or are ignored rather than thrown,
 * so the affected fields keep their empty or zero defaults.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.util.Vector;

public class PrintInvoice_Sigma {

  /**
   * printAllLines chooses one row per invoice line over a single summary row. printDelivery adds
   * job hours, ordered and remaining quantities, and changes the printed invoice key.
   * recalculateCache is only handed to Job.getHourlyPriceExternal.
   */
  public static void writeData (TemplateReplacer template,
                                Document            document,
                                boolean             printAllLines,
                                boolean             printDelivery,
                                ComputationCache    recalculateCache,
                                boolean             isClosingInvoice ) {


    Vector alwaysReportJobs = new Vector();

    
    Application application = document.getApplication ();
    InvoiceHeader invoiceHeader = new InvoiceHeader (
                                      document );
    CollectionDocument invoiceLines = invoiceHeader.getLines ();
    int invoiceLineCount = invoiceLines.getDocumentCount ();
    
    // Digit count for the printed position numbers, not for money amounts.
    int precision = 2;
    
    Projectile projectile =
               (Projectile)application.getData ("Projectile");
      
    /**
     * detect whether project has foreign currency
     */ 
    Document foreignCurrency = null;
    Document project = null;
    boolean hasForeignCurrency = false;
    // Never reassigned in this method, so every multiplication by it below leaves the stored
    // amount unchanged.
    double foreignCurrencyRate = 1.0;

    // The currency document is only loaded when the invoice has a project and that project has a
    // non-null Currency value. On an access or datastore failure foreignCurrency stays null, and
    // the default currency is used.
    if (!document.getValue ("Project").isNull ()) {
      try {
        DocumentLink projectDocumentLink =
                     document.documentLinkValue ("Project");
        projectDocumentLink.setAccessControl (false);
        project = application.getDocument (projectDocumentLink);
        if (
            (project!=null)&&
             project.hasValue ("Currency")&&
            !project.getValue ("Currency").isNull ()
           ) {
          foreignCurrency =
                       application.getDocument (
                       project.documentLinkValue ("Currency"));
        }
      }
      catch (AccessException ae) {
        application.handleException (ae);
      }
      catch (DatastoreException de) {
        application.handleException (de);
      }
    }
    // A project currency counts as foreign only when its Currency code differs from the default
    // currency's code. If the project names a currency whose code equals the default one, the
    // default branch below supplies precision and print constant.
    if ((foreignCurrency != null)&&
         !foreignCurrency.stringValue ("Currency").equals (
              projectile.getDefaultCurrency (
                                 ).stringValue ("Currency"))
       )
      hasForeignCurrency = true;

    int currencyPrecision = 2;
    String currencyString = "";
    String printCurrencyString = "";
    // currencyPrecision drives the rounding and formatting of every money amount printed later;
    // quantities always use two decimals.
    if (!hasForeignCurrency) {
      currencyPrecision =
               projectile.getDefaultCurrency(
                                ).intValue ("CurrencyPrecision");
      currencyString =
               projectile.getDefaultCurrency().stringValue("PrintConstant");
      printCurrencyString = currencyString;
    }
    else {
      currencyPrecision =
               foreignCurrency.intValue ("CurrencyPrecision");
      currencyString = foreignCurrency.stringValue ("PrintConstant");
      printCurrencyString = currencyString;
    }
    /**
     * Hole eine evtl. vorhandene Nummer des AuftragsGebers
     */
    String orderNumber = "";
    // The same Description field is printed again later as RechnungsNummer.
    if (!document.getValue ("Description").isNull ()) {
      orderNumber = document.stringValue ("Description");
    }
    template.replace ("ObjektNummer", orderNumber);
    
    /****************************************************
     * Bestimme Waehrungs Symbol fuer WaehrungsString
     */
    boolean printEuro = false;
    Document customizing =
             projectile.getCustomization ("Projectile");
    if (customizing != null) {
      // All three conditions must hold: the customization exists, its PrintEuroSymbol flag is set,
      // and the print constant is exactly "EUR". Otherwise the plain print constant is printed.
      if (
           customizing.hasValue ("PrintEuroSymbol")&&
           customizing.booleanValue ("PrintEuroSymbol")&&
           currencyString.equals("EUR")
         )
        printEuro = true;
    }
    // Only the printed string is swapped for the escape sequence; currencyString keeps the print
    // constant.
    if (printEuro)
      printCurrencyString = "\\'80";
    DateTime invoiceDate = new DateTime ();
    if (!document.getValue ("InvoiceDate").isNull ())
      invoiceDate = document.dateValue ("InvoiceDate");

    double invoice_discount_double = 0;
    double invoice_amount_double =
               document.doubleValue ("InvoiceAmount");

    double invoice_total_double =
               document.doubleValue ("InvoiceTotal");

    template.replace ("Waehrung",
                      printCurrencyString);

    String positionsGroup = "Positionen";
    String positionGroup = "Position";
    String lineDelimiter = "\\line";
    
    // Summary mode writes exactly one row numbered "01" that carries the whole net amount.
    if (printAllLines == false) {
      template.replacePosition (
        positionsGroup,
        positionGroup,
        "01"
        );
      template.replacePosition (
        positionsGroup,
        "Bezeichnung",
        "Summe der Leistungen" );
      template.replacePosition (
        positionsGroup,
        "Gesamt-Betrag",
        StringUtils.printPrecision(invoice_amount_double,
                                   currencyPrecision) );

      double hoursInLines = 0.0;
      // Without printDelivery the loop is skipped, and Anzahl prints 0.00.
      if (printDelivery) {
        for (int i=0; i < invoiceLines.getDocumentCount (); i++) {
          Document invoiceLine = invoiceLines.getDocument (i);
          Document invoiceLineSourceDocument = null;
  	      // A failed lookup leaves the source null, so that line adds no hours.
  	      try {
            DocumentLink lineSourceDocumentKey =
                         invoiceLine.getValue (
                                   "Source").documentLinkValue ();
	        invoiceLineSourceDocument =
	                 application.getDocument (lineSourceDocumentKey);
          }
          catch (DatastoreException de) {
            application.log (de);
          }
          catch (AccessException ae) {
            application.handleException (ae);
          }
          // Only lines whose source loads as a Job and whose Hours is non-null are counted.
          // Example: Job lines with 6 and 2.5 hours plus a non-job line with 1 hour give Anzahl
          // 8.50.
          if ((invoiceLineSourceDocument != null)&&
               invoiceLineSourceDocument.getType ().equals("Job")
             )
            if (!invoiceLine.getValue ("Hours").isNull ())
              hoursInLines += invoiceLine.doubleValue ("Hours");
        }
      }
      template.replacePosition (
        positionsGroup,
        "Anzahl",
        StringUtils.printPrecision (hoursInLines,
                                    2)
        );
    }
    else {
      for (int i=0; i < invoiceLines.getDocumentCount (); i++) {
        // Each iteration writes the position number first, then the row's other fields. The number
        // uses two digits, matching the fixed "01" of the summary row.
        template.replacePosition (
          positionsGroup,
          positionGroup,
          StringUtils.writeDigits (i+1, precision) );

        Document invoiceLine = invoiceLines.getDocument (i);
        Document invoiceLineSourceDocument = null;
  	    // On either exception the source stays null, so the line is treated as having no source:
  	    // plain description, no job price and no delivery figures.
  	    try {
          DocumentLink lineSourceDocumentKey =
                       invoiceLine.getValue (
                                   "Source").documentLinkValue ();
	      invoiceLineSourceDocument =
	               application.getDocument (lineSourceDocumentKey);
        }
        catch (DatastoreException de) {
          application.log (de);
        }
        catch (AccessException ae) {
          application.handleException (ae);
        }

          // The unit price is derived from the line itself. Example: AmountExternal 450 over 6
          // Hours gives 75. With 0 hours, double division yields Infinity or NaN without throwing,
          // which the next check resets to 0.
          double baseCurrencyHourPriceExternal =
                 invoiceLine.doubleValue (
                             "AmountExternal")/
                             invoiceLine.doubleValue (
                                         "Hours");
          if (invoiceLine.doubleValue ("Hours") == 0)
            baseCurrencyHourPriceExternal = 0;
          // For a Job line with zero or negative hours, the job's own external hourly price
          // replaces the derived one. If reading it throws, the price stays 0.
          if ((invoiceLineSourceDocument != null)&&
              (invoiceLineSourceDocument.getType ().equals("Job")) &&
              (invoiceLine.doubleValue ("Hours") <= 0.0)
             ){
            Job invoiceLineJob =
                new Job (invoiceLineSourceDocument);
            // price stays 0 if the job's hourly price cannot be read
            baseCurrencyHourPriceExternal = 0.0;
            try {
              baseCurrencyHourPriceExternal = 
                invoiceLineJob.getHourlyPriceExternal (
                                       recalculateCache );
            }
            catch (DatastoreException de) {
              application.handleException (de);
            }
          }
        
        double vectorAmount = 0.0;
        vectorAmount = invoiceLine.doubleValue ("AmountExternal");
          
        double calculatedPrice =  baseCurrencyHourPriceExternal;
        // Rounded before printing. Example: 100 over 3 hours gives 33.33 at precision 2.
        calculatedPrice = Value.round (calculatedPrice, currencyPrecision);
        double amount = invoiceLine.doubleValue ("Hours");
        template.replacePosition (
          positionsGroup,
          "Anzahl",
          StringUtils.printPrecision (amount,
                                      2)
          );
        // Job lines get the "Stundensatz " prefix, but only when a description exists, so a Job
        // line without one prints empty. Other lines and lines without a loaded source print the
        // description as stored.
        String description = "";
        if (invoiceLineSourceDocument != null) {
          if (invoiceLineSourceDocument.getType ().equals(
              "Job")) {
            if (!invoiceLine.getValue ("Description").isNull ()) {
              description = "Stundensatz " +
                           invoiceLine.stringValue (
                                       "Description");
            }
          }
          else {
            if (!invoiceLine.getValue ("Description").isNull ())
              description = invoiceLine.stringValue ("Description");
          }
        }
        else {
          if (!invoiceLine.getValue ("Description").isNull ())
              description = invoiceLine.stringValue ("Description");
        }

        double orderLotSize = 0.0;
        double deliveredSoFar = 0.0;
        // Ordered and delivered quantities are only read for Job sources that have an Occupation
        // and only when printDelivery is set. Otherwise both stay 0, and BestellMenge and
        // RestMenge print 0.00.
        if ((invoiceLineSourceDocument != null)&&
            (invoiceLineSourceDocument.getType ().equals("Job"))&&
            !invoiceLineSourceDocument.getValue (
                                       "Occupation").isNull ()&&
              printDelivery
           ){
          if (!invoiceLineSourceDocument.getValue (
               "EstimatedTime").isNull ())
            orderLotSize =
               invoiceLineSourceDocument.doubleValue (
                                         "EstimatedTime");
          if (!invoiceLineSourceDocument.getValue (
               "BilledTime").isNull ())
            deliveredSoFar =
               invoiceLineSourceDocument.doubleValue (
                                         "BilledTime");
          // For an invoice still marked "No Invoice", this line's hours are not yet part of
          // BilledTime, so they are added here.
          if (document.stringValue ("InvoiceStatus").equals (
              "No Invoice")) {
            // Stunden dieser Rechnung sind noch nicht verbucht
            deliveredSoFar += amount;
          }
        }

        template.replacePosition (
          positionsGroup,
          "Bezeichnung",
          description );

        template.replacePosition (
          positionsGroup,
          "Preis/Einheit",
          StringUtils.printPrecision (
            calculatedPrice *
            foreignCurrencyRate,
            currencyPrecision)
          );

        // The row total comes straight from AmountExternal rather than price times hours, so
        // rounding of the unit price never changes it.
        template.replacePosition (
          positionsGroup,
          "Gesamt-Betrag",
          StringUtils.printPrecision (
               vectorAmount *
               foreignCurrencyRate,
               currencyPrecision) );

        template.replacePosition (
          positionsGroup,
          "BestellMenge",
          StringUtils.printPrecision (orderLotSize,
                                      2) );

        // Example: EstimatedTime 40, BilledTime 30 and 6 hours on a "No Invoice" invoice print
        // 4.00; on any other status they print 10.00.
        template.replacePosition (
          positionsGroup,
          "RestMenge",
          StringUtils.printPrecision (orderLotSize - deliveredSoFar,
                                      2) );

      }
    }

    /***********************************************************
     * Summen
     */
      DocumentLink taxDocumentLink =
                      document.documentLinkValue (
                               "ValueAddedTax");
      // The null check keeps a missing tax link from failing here; taxDocument then stays null.
      if (taxDocumentLink != null) taxDocumentLink.setAccessControl (false);
      Document taxDocument =
               null;

      // Only access and not-found errors are caught here, and both leave taxDocument null.
      try {
        taxDocument =
          taxDocumentLink == null ? null : application.getDocument (taxDocumentLink);
      }
      catch (AccessException ae) {
        application.handleException (ae);
      }
      catch (DataNotFoundException dnfe) {
        application.handleException (dnfe);
      }

    double taxAmount = 0.0;
    // MwSt prints the tax document's TaxAmount as a plain Value string without currency precision,
    // or 0 when there is no tax document.
    if (taxDocument != null)
      taxAmount = taxDocument.doubleValue ("TaxAmount");
    template.replace ("MwSt",
                      new Value (taxAmount).stringValue ());

       // The variable is reused: the printed surcharge is the difference of the rounded totals,
       // not the tax document's value. Example: total 119.004 and net 100.004 at precision 2 give
       // 119.00 - 100.00 = 19.00.
       taxAmount =
          (Value.round (invoice_total_double,
                        currencyPrecision) -
          Value.round (invoice_amount_double,
                       currencyPrecision)
          );
    /**
     * Invoice Eigene Netto Betrags-Felder
     */
      template.replace ("Mehrwertsteueraufschlag",
      StringUtils.printPrecision (
          taxAmount *
          foreignCurrencyRate,
          currencyPrecision) );

      // Net and gross come from the invoice fields rather than from summing the rows above.
      template.replace ("Nettobetrag",
        StringUtils.printPrecision (invoice_amount_double *
                                    foreignCurrencyRate,
                                    currencyPrecision) );
      template.replace ("Gesamtbetrag",
                        StringUtils.printPrecision (invoice_total_double *
                                                    foreignCurrencyRate,
                                                    currencyPrecision) );

    /**
     * Datumsfelder
     */
    DateTime dateBegin = null;
    DateTime dateEnd = null;

    if (!document.getValue ("DateBegin").isNull ())
      dateBegin = document.dateValue ("DateBegin");
    if (!document.getValue ("DateEnd").isNull ())
      dateEnd = document.dateValue ("DateEnd");
    // The " - " suffix lets begin and end read as a range. A null date leaves its placeholder
    // unreplaced.
    if (dateBegin != null) {
      template.replace ("RechnungsBeginn",
                        dateBegin.getDateString() + " - ");
    }
    if (dateEnd != null) {
      template.replace ("RechnungsEnde",
                        dateEnd.getDateString());
    }

    String projectNumber = "";
    String projectDescription = "";
    String customerNumber = "";
    String orderReference = "";
      // The project is loaded a second time here. Access and not-found errors are ignored without
      // handling, so the project, customer and order fields stay empty.
      if (!document.getValue ("Project").isNull ()) {
        Document projectDocument =
                 null;
        try {
          DocumentLink projectDocumentLink =
                       document.documentLinkValue ("Project");
          projectDocumentLink.setAccessControl (false);
          projectDocument =
            application.getDocument (projectDocumentLink);
          if (projectDocument != null) {
            projectNumber = projectDocument.stringValue ("Project");
            projectDescription =
              projectDocument.stringValue ("Description");
            if (
                 projectDocument.hasValue (
                     "OrderNumber")&&
                 !projectDocument.getValue (
                    "OrderNumber").isNull ()
               )
              orderReference =
                projectDocument.stringValue ("OrderNumber");
            // evtl. Customer aus Projekt:
            if (!projectDocument.getValue ("Customer").isNull ()){
              DocumentLink customerDocumentLink =
                           projectDocument.documentLinkValue ("Customer");
              // The customer number is the first key of the project's Customer link; the customer
              // document itself is not loaded.
              customerNumber = customerDocumentLink.getKey (0);
            }
          }
        }
        catch (AccessException ae) {
          // ignoriert
        }
        catch (DataNotFoundException dnfe) {
        }
      }

    String invoiceNumber = "";
    invoiceNumber = document.stringValue ("Description");

    String invoiceKey = "";
    invoiceKey = document.stringValue ("Invoice");
    // For delivery notes, "RG" in the invoice key is changed to "LS".
    if (printDelivery)
      invoiceKey = StringUtils.change ("RG", "LS", invoiceKey);

    template.replace ("ProjektNummer" ,
                       projectNumber );
    template.replace ("ProjektBezeichnung" ,
                       projectDescription );
    template.replace ("RechnungsNummer" ,
                       invoiceNumber);

      template.replace ("RechnungsSchluessel" ,
                        invoiceKey
                        );

      template.replace ("KundenNummer",
                        customerNumber);

      template.replace ("BestellNummer",
                        orderReference);
  }
}
