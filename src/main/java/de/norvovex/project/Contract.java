package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.util.Calendar;

/**
 * Wraps a contract document and bills it: a contract runs from DateBegin to DateEnd in periods
 * (Period: Daily, Weekly, Monthly, Quartal, Halfyearly, Yearly); each period gets one invoice,
 * linked in the contract's Invoices.
 */
public class Contract
{



    /**
     * The current {@link Document} object 
     */
    protected Document contract;


    public Contract ( Document contract )
    {

        this.contract = contract;

    }




    /**
     * Creates invoice headers for contract periods that are not yet invoiced (all: every
     * remaining period, otherwise only the next one). Each header gets lines copied from the
     * contract's Positions, or one pro-rated Amount line. Both DateBegin and DateEnd must be set,
     * otherwise an error dialog is shown in the view.
     */
    public static void createInvoice ( Document doc, boolean all, View view )
    {
        Application app = doc.getApplication();
        Projectile projectile = (Projectile)app.getData("Projectile");
        Document   user       = projectile.getUser();

        if ( doc.getValue("DateBegin") == null || doc.getValue("DateBegin").isNull() ) {
            String msgText = app.getCaption( "Error", "Start date of contract has to set" );
            view.showDialog( new ViewDialog( (byte) 2, msgText, null ) );
            return;
        }
        if ( doc.getValue("DateEnd") == null || doc.getValue("DateEnd").isNull() ) {
            String msgText = app.getCaption( "Error", "End date of contract has to set" );
            view.showDialog( new ViewDialog( (byte) 2, msgText, null ) );
            return;
        }

        // lauf is the number of invoices already linked, which is the zero-based index of the
        // next period to bill. Example: with 12 periods and 3 invoices, single mode bills period 3
        // only, and all mode bills periods 3 to 11, nine invoices.
        int lauf = getInvoiceCount(doc);
        int maxPeriods = 0;
        int calculatedPeriods = calculatePeriods(doc);
        if (all){
            maxPeriods = calculatedPeriods;
        } else {
            if (lauf < calculatedPeriods  ){
                maxPeriods = lauf + 1;
            }
        }

        for (int i = lauf; i< maxPeriods;i++){

            Document invoiceDocument = app.createDocument("InvoiceHeader");
            try {
                // Period dates use the live invoice count: each successful contract save below
                // adds one link, which moves the next iteration to the following period. With
                // PeriodBegin set, the invoice is dated at the period's start, otherwise at its
                // end.
                boolean periodBeginning = (! doc.booleanValue("PeriodBegin"));
                DateTime invoiceDate = calculatePeriodStart(doc, getInvoiceCount(doc), periodBeginning);
                DateTime periodBegin = calculatePeriodStart(doc, getInvoiceCount(doc), false);
                DateTime periodEnd = calculatePeriodStart(doc, getInvoiceCount(doc), true);

                invoiceDocument.setValue("Description", doc.getValue("Description"));
                invoiceDocument.setValue("Project", doc.getValue("Project"));
                invoiceDocument.setValue("ValueAddedTax", doc.getValue("ValueAddedTax"));
                invoiceDocument.setValue("BillingPeriod", new Value(InvoiceHeader.SERVICE));
                invoiceDocument.setValue("InvoiceDate",new Value(invoiceDate));
                invoiceDocument.setValue("DateBegin",new Value(periodBegin));
                invoiceDocument.setValue("DateEnd",new Value(periodEnd));

                if (user != null){
                    invoiceDocument.setValue("Employee", new DocumentLink( user ));
                }

                invoiceDocument.save(true);
                // Linking the invoice into Invoices and saving the contract is what raises
                // getInvoiceCount for the next period and for the next run.
                try {
                    Collection invoices = doc.getValue("Invoices").collectionValue();
                    invoices.add(new Value( new DocumentLink(invoiceDocument)));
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
                // Without positions, one line carries Amount scaled by the share of the period the
                // invoice covers. With positions, each position becomes its own line.
                if (! doc.hasValue("Positions") || doc.collectionValue("Positions").size() == 0){
                    try {
                        Document invoiceLine = app.createDocument("InvoiceLine");
                        invoiceLine.setValue( "Invoice", new DocumentLink(invoiceDocument) );

                        double percentage = calculatePercentage(invoiceDocument, doc);
                        double value = doc.floatValue("Amount")*percentage;

                        invoiceLine.setValue("Description", doc.getValue("Description"));
                        invoiceLine.setValue("Hours","1");
                        invoiceLine.setValue( "AmountInternal", value  );
                        invoiceLine.setValue( "AmountExternal", value  );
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
                    Collection lines = doc.collectionValue("Positions");
                    for (int j=0; j< lines.size(); j++){
                        try {
                            DocumentLink positionLink = lines.get(j).documentLinkValue();
                            // A position that cannot be found or accessed is skipped, and the
                            // others are still copied.
                            positionLink.setAccessControl(false);
                            Document position = app.getDocument( positionLink );

                            Document invoiceLine = app.createDocument("InvoiceLine");
                            invoiceLine.setValue("Invoice", new DocumentLink(invoiceDocument) );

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
                    }
                }
            }
        }
    }




    /**
     * Counts how many period steps it takes from DateBegin to reach or pass DateEnd. Example:
     * Monthly with the end a little over two months after the begin steps three times, giving 3.
     * An unknown Period value, or a begin not before the end, gives 0.
     */
    public static int calculatePeriods ( Document doc )
    {
        Value period = doc.getValue("Period");
        DateTime end = doc.dateValue("DateEnd");
        DateTime rangeDate = new DateTime(doc.dateValue("DateBegin"));

        int periodCount = 0;
        while (rangeDate.compare(end) < 0) {
            if (!addPeriods(rangeDate, period, 1)) {
                break;
            }
            periodCount++;
        }
        return periodCount;
    }




    /**
     * Returns the start of period toAdd counted from DateBegin, or with isLast the end of that
     * period (the day before the next period starts; for Daily the next day), never later than
     * DateEnd. Example: Quartal with toAdd 2 starts six months after DateBegin. An unknown Period
     * value returns DateBegin.
     */
    public static DateTime calculatePeriodStart ( Document doc, int toAdd, boolean isLast )
    {
        Value period = doc.getValue("Period");
        DateTime end = doc.dateValue("DateEnd");
        DateTime rangeDate = new DateTime(doc.dateValue("DateBegin"));

        if (isLast){
            toAdd++;
        }
        if (addPeriods(rangeDate, period, toAdd) && isLast
            && !period.compareTo((byte) 0, new Value("Daily"))) {
            rangeDate.add (Calendar.DAY_OF_YEAR,-1);
        }

        // The last period is cut off at the contract end.
        if (rangeDate.compare(end) > 0){
            rangeDate = new DateTime(end);
        }
        return rangeDate;
    }




    /**
     * Moves the date on by count periods of the given kind; false for an unknown kind (the date
     * is then unchanged).
     */
    private static boolean addPeriods ( DateTime date, Value period, int count )
    {
        if (period.compareTo((byte) 0, new Value("Daily"))) {
            date.add (Calendar.DAY_OF_YEAR, count);
        }
        else if (period.compareTo((byte) 0, new Value("Weekly"))) {
            date.add (Calendar.DAY_OF_YEAR, 7 * count);
        }
        else if (period.compareTo((byte) 0, new Value("Monthly"))) {
            date.add (Calendar.MONTH, count);
        }
        else if (period.compareTo((byte) 0, new Value("Quartal"))) {
            date.add (Calendar.MONTH, 3 * count);
        }
        else if (period.compareTo((byte) 0, new Value("Halfyearly"))) {
            date.add (Calendar.MONTH, 6 * count);
        }
        else if (period.compareTo((byte) 0, new Value("Yearly"))) {
            date.add (Calendar.YEAR, count);
        }
        else {
            return false;
        }
        return true;
    }




    /**
     * Number of invoices already linked to the contract
     */
    public static int getInvoiceCount ( Document doc )
    {
        return doc.collectionValue("Invoices").size();
    }




    /**
     * Returns the invoice period's length divided by a full period's length, both measured with
     * daysTill from the invoice's DateBegin. Example: Monthly, an invoice covering about half the
     * month gives about 0.5, and a full month gives 1.0. Daily uses 1 and Weekly uses 6 as the
     * full length.
     */
    public static double calculatePercentage ( Document invoiceDoc, Document contractDoc )
    {
        Value period = contractDoc.getValue("Period");

        DateTime billPeriodBegin = new DateTime(invoiceDoc.dateValue("DateBegin"));
        DateTime billPeriodEnd = new DateTime(invoiceDoc.dateValue("DateEnd"));

        // A DateEnd before DateBegin counts as zero length, giving a percentage of 0.
        long daysInLastPeriod = Math.max(0, billPeriodBegin.daysTill(billPeriodEnd));

        long numberOfDays = 0;
        if (period.compareTo((byte) 0, new Value("Daily"))) {
            numberOfDays = 1;
        }
        else if (period.compareTo((byte) 0, new Value("Weekly"))) {
            numberOfDays = 6;
        }
        else {
            DateTime endDate = new DateTime(billPeriodBegin);
            if (addPeriods(endDate, period, 1)) {
                endDate.add( Calendar.DAY_OF_YEAR, -1);
                numberOfDays = Math.max(0, billPeriodBegin.daysTill(endDate));
            }
        }

        // With numberOfDays at 0 (unknown period) the double division yields Infinity or NaN.
        return (double)daysInLastPeriod / (double) numberOfDays;
    }

}
