/*
 * Handles lifecycle events for an exchange-rate document, choosing its work by the action command
 * string. On creation it stamps the current date. On validity checking it runs the generic
 * validator, then rejects a rate whose two currencies are equal or are both flagged as Euro
 * currencies. After insert it passes the stored document to the Projectile component's
 * setExchangeRate. Commands without a branch, and BeforeDelete, do nothing.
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
    public void actionPerformed( ActionEvent evt ) throws Exception {
        Document document = (Document)evt.getSource();

        if ( evt.getActionCommand().equals( "AfterCreate" ) ) {
            Application application = document.getApplication();

            // The date comes from the application clock via now(), not from a freshly built
            // DateTime.
            DateTime today = application.now();

            document.setValue( "Date", new Value( today, (byte) 4 ) );

        } else if ( evt.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if ( evt.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if ( evt.getActionCommand().equals( "AfterInsert" ) ) {
            Application application = document.getApplication();

            Projectile projectile = 
                (Projectile)application.getComponentOfType( Projectile.class );
                    
            // This runs only after the insert, so the component receives an exchange rate that has
            // already been stored.
            projectile.setExchangeRate( document );

        } else if ( evt.getActionCommand().equals( "BeforeDelete" ) ) {

        }
    }


    /**
     * Returns false when any check fails, after storing the collected validity on the document;
     * returns true otherwise.
     */
    protected boolean valid( Document document ) {
        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        Application application = document.getApplication();

        acceptChange( document );

        // Merges the validator's result with any validity the document already holds. Either may
        // be null, and a null result at the end means the document is valid.
        if ( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }

        Value source = document.getValue( "FromCurrency" );
        Value dest = document.getValue( "ToCurrency" );

        Document fromCurrency = null;
        Document toCurrency = null;


        // Both currency links must be set; if either is empty, neither currency rule is checked.
        if ( source != null && ! source.isNull() &&
             dest != null && ! dest.isNull() ) {

            // If loading a currency document fails, the exception is handed to the handler and
            // that document stays null, which skips the Euro rule below.
            try {
                fromCurrency = application.getDocument( 
                    source.documentLinkValue() );
                toCurrency = application.getDocument( 
                    dest.documentLinkValue() );

            } catch ( DatastoreException ex ) {
                ExceptionHandler.handle( ex );

            } catch ( AccessException ex ) {
                application.handleException( ex );
            }

            // Each currency rule reports only when nothing else has failed, so at most one of them
            // is added. For example, equal currencies create the validity, and the Euro check then
            // finds it non-null and is skipped.
            if ( source.equals( dest ) && validity == null ) {
                validity = new DocumentValidity( document, 
                                                 (byte) 2, 
                                                 null );
                validity.invalidateField(
                    "ToCurrency", 
                    (byte) 2,
                    "Exchange rates only possible between different currencies" );
            }
            
            
            // Reads the Euro flag on both loaded currency documents; when both are set, the rate
            // is rejected on the ToCurrency field.
            if ( fromCurrency != null && toCurrency != null &&
                 fromCurrency.getValue( "Euro" ).booleanValue() &&
                 toCurrency.getValue( "Euro" ).booleanValue() &&
                 validity == null) {

                validity = new DocumentValidity( document, 
                                                 (byte) 2, 
                                                 null );
                validity.invalidateField(
                    "ToCurrency", 
                    (byte) 2,
                    "No exchange rates allowed between two currencies both" +
                    " belonging to the Euro exchange system" );
                
            }
        }


        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


    protected boolean acceptChange( Document document ) {

        DocumentValidity validity = null;

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


} // class ActionListener_ExchangeRate
