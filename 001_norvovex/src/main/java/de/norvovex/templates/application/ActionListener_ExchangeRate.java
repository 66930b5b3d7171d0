/*
 * Handles the lifecycle commands for an exchange-rate document. After creation it stamps the
 * current date, and after insert it passes the document to the shared Projectile object via
 * setExchangeRate. Validation merges the standard validator's result with the validity already on
 * the document, then loads both currency documents. It rejects a rate whose two currencies are
 * equal, and one between two currencies that are both flagged Euro. A failure leaves a validity on
 * the document and makes valid return false.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ExchangeRate implements ExtendedActionListener {

    @Override
	public void actionPerformed(ActionEvent e) throws Exception {

        Document document = (Document) e.getSource();

        if (e.getActionCommand().equals("AfterCreate")) {
            Application application = document.getApplication();
            DateTime today = application.now();
            // The date is wrapped in a Value with an explicit type byte.
            document.setValue("Date", new Value(today, (byte) 4));
        } else if (e.getActionCommand().equals("ValidityChecking"))
            valid(document);
        else if (e.getActionCommand().equals("AcceptChange"))
            acceptChange(document);

        else if (e.getActionCommand().equals("AfterInsert")) {
            Application application = document.getApplication();
            Projectile projectile = (Projectile) application.getData("Projectile");
            // Projectile is read from application data under "Projectile" and receives the new
            // rate only after a successful insert.
            projectile.setExchangeRate(document);               
        }
        
        else if (e.getActionCommand().equals("BeforeDelete")) {

        }

    }

    /**
     * The result combines the validator's findings with whatever validity the document already
     * carries.
     */
    protected boolean valid(Document document) {

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate(document);
        Application application = document.getApplication();
        acceptChange(document);

        // If the validator found nothing, the document's existing validity is used as it stands;
        // otherwise the existing one is added to the validator's result.
        if (validity == null)
            validity = document.getValidity();
        else
            validity.add(document.getValidity());

        Value source = document.getValue("FromCurrency");
        Value dest = document.getValue("ToCurrency");

        Document fromCurrency = null;
        Document toCurrency = null;

        // The currency checks run only when both currency fields hold a non-null value.
        if (((source != null) && !source.isNull())
                && ((dest != null) && !dest.isNull())) {
            try {

                // If loading fails, the exception is reported and the affected currency document
                // stays null.
                fromCurrency = application.getDocument(source.documentLinkValue());
                toCurrency = application.getDocument(dest.documentLinkValue());
            } catch (DatastoreException ex) {
               ExceptionHandler.handle(ex);
            } 
              catch (AccessException ex) {
                application.handleException(ex);
            };

            // The two currencies are compared by their Value objects.
            if (source.equals(dest))
                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                    validity.invalidateField("ToCurrency", (byte) 2, "Exchange rates only possible between different currencies");
                }
            // the currencies stay null if loading them failed above
            if (fromCurrency != null && toCurrency != null
                    && fromCurrency.getValue("Euro").booleanValue() && toCurrency.getValue("Euro").booleanValue())
                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                    // Both documents must have their Euro flag true for this rule to apply.
                    validity.invalidateField("ToCurrency", (byte) 2, "No exchange rates allowed between two currencies both belonging to the Euro exchange system");
                }

        }
        
        // The document's validity is replaced only when some problem was recorded.
        if (validity != null) {
            document.setValidity(validity);
            return false;
        } else
            return true;
    }

    protected boolean acceptChange(Document document) {
        DocumentValidity validity = null;

        if (validity != null) {
            document.setValidity(validity);
            return false;
        } else
            return true;
    }

}
