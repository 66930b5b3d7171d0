/*
 * Handles lifecycle events for foreign invoice documents. On creation it links the current user as
 * Employee, stamps InvoiceDate with the current time, and sets InvoiceStatus to "No Invoice".
 * Before insert or update, and only while the status is still "No Invoice", it sums AmountInternal
 * and AmountExternal over the linked ForeignInvoiceLines into InvoiceAmount and InvoiceTotal.
 * Deletion is refused for any other status. valid warns when a billed invoice's total differs from
 * its first foreign payment, and flags an error when only one of DateBegin and DateEnd is set.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ForeignInvoice implements ExtendedActionListener {


    public void actionPerformed( ActionEvent e ) throws Exception {

        Document document = (Document)e.getSource();

        if (e.getActionCommand().equals("AfterCreate")) {

            Application application = document.getApplication();

            // Setting employee
            Projectile projectile = (Projectile)application.getData("Projectile");
            Document user = projectile.getUser();
            if (user != null) {
                Value userEmployee = user.getValue("Employee");
                document.setValue("Employee", new DocumentLink(user));
            }

            // Setting invoice date
            DateTime today = new DateTime();
            document.setValue("InvoiceDate", new Value(today, (byte) 4));
            // BookingDate is overwritten only when hasValue reports the field for this document.
            if (document.hasValue("BookingDate"))
            document.setValue("BookingDate", new Value(today, (byte) 4));

            document.setValue("InvoiceStatus", new Value("No Invoice"));
        }

        // This is a separate if rather than an else-if, so after AfterCreate the chain below is
        // still evaluated, although none of its commands match "AfterCreate".
        if (e.getActionCommand().equals("BeforeInsert") || e.getActionCommand().equals("BeforeUpdate")) {

            String invoiceStatus;
            invoiceStatus = document.stringValue("InvoiceStatus");

            // Any status other than "No Invoice" leaves InvoiceAmount and InvoiceTotal unchanged,
            // however the lines were edited.
            if (invoiceStatus.equals("No Invoice")) {

                Application application = document.getApplication();

                double invoiceLineIntSum = 0.0;
                double invoiceLineExtSum = 0.0;
                Document invoiceLineDoc = null;
                DocumentLink link = null;
                double amountInt = 0.0, amountExt = 0.0;
                Collection invoiceLines = document.collectionValue("ForeignInvoiceLines");
                for (int i = 0; i < invoiceLines.size() ; i++) {
                    Value lineKey = new Value(invoiceLines.get(i).documentLinkValue());

                    link = lineKey.documentLinkValue();
                    invoiceLineDoc = null;

                    try {
                        // If handleException returns, invoiceLineDoc stays null and this line is
                        // skipped, adding nothing to either sum.
                        invoiceLineDoc = application.getDocument( link );
                    } catch (DatastoreException ex) {
                        application.handleException( ex );
                    } catch (AccessException ex) {
                        application.handleException( ex );
                    }

                    if (invoiceLineDoc != null) {
                        amountInt = invoiceLineDoc.getValue("AmountInternal").doubleValue();
                        invoiceLineIntSum += amountInt;
                        amountExt = invoiceLineDoc.getValue("AmountExternal").doubleValue();
                        invoiceLineExtSum += amountExt;
                    }
                }

                // Two lines with AmountInternal 100 and 50 and AmountExternal 120 and 60 give
                // InvoiceAmount 150 and InvoiceTotal 180. The values are set on the existing Value
                // objects rather than replaced.
                Value v = new Value(invoiceLineIntSum);
                v.round(6);
                document.getValue("InvoiceAmount").setValue(v.doubleValue());

                v = new Value(invoiceLineExtSum);
                v.round(6);
                document.getValue("InvoiceTotal").setValue(v.doubleValue());
            }
        } else if (e.getActionCommand().equals("BeforeDelete")) {
            String invoiceStatus = "No Invoice";

            // A missing or null status counts as "No Invoice", so such a document may be deleted.
            if (document.getValue("InvoiceStatus") != null && !document.getValue("InvoiceStatus").isNull()) {
                invoiceStatus = document.stringValue("InvoiceStatus");
            }
            if (!invoiceStatus.equals("No Invoice")) {
                // For BeforeDelete the exception propagates out of actionPerformed, carrying a
                // localized message with the document's display name.
                throw new ApplicationException( new LocalizedString("Error", "This foreign invoice has already been billed or cancelled and may not be deleted: '$0'", document.getDisplayName() ) );
            }
        } else if (e.getActionCommand().equals("ValidityChecking")) {

            // The boolean result is dropped; the outcome lives in the validity that valid sets on
            // the document.
            valid(document);

        } else if (e.getActionCommand().equals("AcceptChange")) {

            acceptChange(document);
        } else if (e.getActionCommand().equals("AfterInsert")) {
        } else if (e.getActionCommand().equals("BeforeDelete")) {
        }
    }


     protected boolean valid( Document document ) {

        Application application = document.getApplication();
        Projectile projectile = (Projectile)application.getData("Projectile");

        // Creating validator
        DocumentValidator validator = new DocumentValidator();

        // Validating document
        DocumentValidity validity = validator.validate( document );

        // Inspecting and accepting any changes made on the document
        acceptChange( document );

        // Merging validity
        if (validity == null) {
            // Using document's validity only
            validity = document.getValidity();
        } else {
            // Adding document's validity
            validity.add( document.getValidity() );
        }


        // Checking if the invoice total still matches the total of the first foreign payment

        if (document.stringValue("InvoiceStatus").equals("Billed")) {
            // Only the first entry of ForeignPayments is consulted, and its InvoiceTotals value is
            // compared exactly as a double against InvoiceTotal.
            double extAmountNow = document.doubleValue("InvoiceTotal");
            Document forPaymentDoc = null;
            double extAmountThen = 0.0;
            DocumentLink link = null;
            Collection foreignPayments = document.collectionValue("ForeignPayments");
            if (foreignPayments.size() > 0) {
                Value forPaymentKey = new Value(foreignPayments.get(0).documentLinkValue());
                link = forPaymentKey.documentLinkValue();
                try {
                    forPaymentDoc = application.getDocument( link );
                } catch (DatastoreException ex) {
                    application.handleException( ex );
                } catch (AccessException ex) {
                    application.handleException( ex );
                }
                // If there are no payments or loading fails, extAmountThen stays 0, so any
                // non-zero InvoiceTotal triggers the warning. For example, a total of 150.0 with a
                // payment showing 149.99 is flagged too.
                if (forPaymentDoc != null) {
                    extAmountThen = forPaymentDoc.doubleValue("InvoiceTotals");
                }
            }
            if (extAmountNow != extAmountThen) {
                // The same severity code is passed both when creating the validity and when
                // invalidating the field; the date check below uses a different code together with
                // an "Error" caption.
                if (validity == null)
                    validity = new DocumentValidity( application, (byte) 1, null );

                validity.invalidateField( "InvoiceTotal", (byte) 1, application.getCaption("Warning", "The total amounts of foreign invoice and foreign payment differ. This can be corrected by including foreign invoice again") );
            }
        }

        // Checking that begin and end date are either both set or both unset

        if (document.getValue("DateBegin") != null && document.getValue("DateEnd") != null ) {
            DateTime beginDate = null;
            DateTime endDate = null;
            beginDate = document.dateValue("DateBegin");
            endDate = document.dateValue("DateEnd");

            // Both getValue results must be non-null to reach this check. A DateBegin that is set
            // with an empty DateEnd, or the reverse, marks DateBegin invalid.
            if (beginDate != null && endDate == null || beginDate == null && endDate != null) {
                if (validity == null)
                    validity = new DocumentValidity( application, (byte) 2, null );

                validity.invalidateField( "DateBegin", (byte) 2, application.getCaption("Error", "If the begin of the foreign invoice is set, so has to be the end and vice versa") );
            }
        }


        // Setting document's validity
        if (validity != null) {
            // Returns false whenever any validity object exists, including one taken over from the
            // validator or the document.
            document.setValidity( validity );
            return false;
        }
        return true;
    }


    protected boolean acceptChange( Document document ) {
        // validity is never assigned, so the method leaves the document unchanged and returns
        // true.
        DocumentValidity validity = null;
        // Setting document's validity
        if (validity != null) {
            document.setValidity( validity );
            return false;
        }
        // Change accepted
        return true;
    }
}
