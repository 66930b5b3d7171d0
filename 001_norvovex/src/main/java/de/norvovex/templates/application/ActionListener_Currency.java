/*
 * Handles lifecycle commands on a currency document and keeps the Projectile object's currency
 * list in step with it. An inserted currency is registered with Projectile. A delete is refused
 * when the currency is the default or the secondary currency. Otherwise the currency is removed
 * from Projectile by its Currency code. Validation merges the generic validator's result with the
 * document's own validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Currency implements ExtendedActionListener {

public void actionPerformed(
    final ActionEvent e
) throws Exception {

    final Document document = (Document)e.getSource();

    if( e.getActionCommand().equals( "AfterCreate" ) )
 {
    }
    else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
        valid( document );
    }
    else if( e.getActionCommand().equals( "AcceptChange" ) )
        acceptChange( document );
    else if( e.getActionCommand().equals( "AfterInsert" ) ) {
        final Application application = document.getApplication();
        final Projectile projectile = (Projectile)application.getData("Projectile");
        // Registering after the insert means Projectile only learns of currencies that were
        // stored.
        projectile.setCurrency(document);
    }
    else if( e.getActionCommand().equals( "BeforeDelete" ) ) {
        final Application application = document.getApplication();
        final Projectile projectile = (Projectile)application.getData("Projectile");
        // Both sides are wrapped in DocumentLink so the comparison is by link, not by document
        // instance.
        if (new DocumentLink(projectile.getDefaultCurrency()).equals(new DocumentLink(document)))
            throw new ApplicationException( new LocalizedString( "Error", "Disallowed Deleting Primary Currency" ) );

        // The secondary currency is protected the same way, with its own message.
        if (new DocumentLink(projectile.getSecondaryCurrency()).equals(new DocumentLink(document)))
            throw new ApplicationException( new LocalizedString( "Error", "Disallowed Deleting Secondary Currency" ) );

        // Removal runs only after both guards passed, keyed by the currency code string rather
        // than the document.
        projectile.removeCurrency(document.getValue( "Currency" ).stringValue());
    }

}  /* actionPerformed */



/**
 * Returns false and stores the merged validity when either source reports something.
 */
protected boolean valid(
final Document document
) {

    DocumentValidator documentvalidator;
    DocumentValidity documentvalidity;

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
 * holdvalidity is only ever null, so this returns true and sets nothing.
 */
protected boolean acceptChange(
final Document document
) {
    
   DocumentValidity holdvalidity;

   holdvalidity = null;

    // Report validity errors to the application
    if( holdvalidity != null ) {
        document.setValidity( holdvalidity );
        return false;
    }

    return true;

}  /* acceptChange */



}  /* ActionListener_Currency */
