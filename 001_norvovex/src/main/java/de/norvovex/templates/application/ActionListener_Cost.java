/*
 * Reacts to lifecycle commands on a cost document, each carrying the document as the event source.
 * After creation it links the value added tax that the shared Projectile object finds for the
 * configured country at the current time. Validity checking runs the generic validator, then
 * acceptChange, merges both results into the document's validity and stores it. Before deletion
 * the cost named "Projektkosten" is refused with a localized error.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Cost implements ExtendedActionListener {

public void actionPerformed(
    final ActionEvent e
) throws Exception {

    // Every branch below works on this cast source, so the event must be raised by a document.
    final Document document = (Document)e.getSource();

    if( e.getActionCommand().equals( "AfterCreate" ) ) {
        final Application application = document.getApplication();
        // The shared Projectile object is kept in the application data under "Projectile" and
        // supplies the configuration and the tax lookup.
        final Projectile projectile = (Projectile)application.getData( "Projectile" );
        final Document config = projectile.getConfig();

        if (config != null) {
            final Value country = config.getValue("Country");
            final Value currency = config.getValue("Currency");

            if (null != country) {
                // The tax is chosen by country string and current time; with no config, no country
                // or no tax found, ValueAddedTax keeps its created value.
                final Document tax = projectile.getTax( country.stringValue(), application.now() );
                if (null != tax)
                    document.setValue( "ValueAddedTax", new DocumentLink( tax ) );
            }
        }
    } else if( e.getActionCommand().equals( "ValidityChecking" ) )
        valid( document );
    else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
        // Only a cost whose Cost value equals "Projektkosten" is refused; any other cost passes
        // BeforeDelete without action.
        if( document.stringValue( "Cost" ).equals("Projektkosten") ) {
            final Application application = document.getApplication();
            throw new ApplicationException( new LocalizedString( "Error", "This cost type is vital for the function of projectile and must not be deleted" ) );
        }
    }

} /* actionPerformed */



/**
 * Returns false and stores the merged validity when either the generic validator or the document's
 * own validity reports something, otherwise true.
 */
protected boolean valid(
final Document document
) {

    DocumentValidator       documentvalidator;
    DocumentValidity        documentvalidity;

    final Application application = document.getApplication();

        // Perform the generic sanity checks
        documentvalidator = new DocumentValidator();
        documentvalidity = documentvalidator.validate( document );


    // Perform individual sanity test
    acceptChange( document );

    // They were successful
    if( documentvalidity == null )
        documentvalidity = document.getValidity();
    else
        documentvalidity.add( document.getValidity() );

    // Report validity errors to the application
    if( documentvalidity != null ) {
        document.setValidity( documentvalidity );
        return false;
    }

   return true;

}  /* valid */



/**
 * holdvalidity is only ever null here, so nothing is set and true is returned; valid reads any
 * result through the document's validity.
 */
protected boolean acceptChange(
    final Document document
) {

    DocumentValidity                        holdvalidity;

   holdvalidity = null;

    // Report validity errors to the application
    if( holdvalidity != null ) {
        document.setValidity( holdvalidity );
        return false;
    }

    return true;

} /* acceptChange */



}  /* ActionListener_Cost */
