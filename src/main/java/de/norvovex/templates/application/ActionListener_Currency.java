/*
 * Keeps the Projectile component's currency registry in step with Currency documents. An inserted
 * currency is registered through setCurrency. A deletion is refused for the primary or the
 * secondary currency, and otherwise the currency is removed by its Currency code. Validity
 * checking merges the validator's result with acceptChange() and the document's own validity.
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

/**
 * This class is the default action listener for the template Currency.
 *
 * Warning: Edit the method valid() only when you know what you do.
 */
public class ActionListener_Currency implements ExtendedActionListener {

    public ActionListener_Currency() {}

    /**
     * This method is an ExtendedActionListener. It is always called if a
     * special action occurs.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        Document document = (Document) e.getSource();
        if( e.getActionCommand().equals( "AfterCreate" ) ) {

        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
        	valid( document );
        } else if( e.getActionCommand().equals( "AcceptChange" ) ){
        	acceptChange( document );
        } else if( e.getActionCommand().equals( "AfterInsert" ) ){
        	Application application = document.getApplication();
        	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        	// Registration happens after insert, so the stored document is passed on.
        	projectile.setCurrency( document );
        } else if( e.getActionCommand().equals( "BeforeDelete" ) ){
        	Application application = document.getApplication();
        	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        	// Check if the primary currency should be deleted.
        	if( new DocumentLink( projectile.getDefaultCurrency() ).equals( new DocumentLink( document ) ) ){
        		throw new ApplicationException( new LocalizedString( "Error", "Disallowed Deleting Primary Currency" ) );
        	}
    		// Check if the secondary currency should be deleted.
        	if( new DocumentLink( projectile.getSecondaryCurrency() ).equals( new DocumentLink( document ) ) ){
        		throw new ApplicationException( new LocalizedString( "Error", "Disallowed Deleting Secondary Currency" ) );
        	}    	
        	// Removal is keyed by the Currency field's string, not by the document link.
        	projectile.removeCurrency( document.getValue( "Currency" ).stringValue() );        	
        	
        } 
    }
    
    protected boolean valid( Document document ){
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );
        acceptChange( document );
        
        if( validity == null )
        	validity = document.getValidity();
        else
        	validity.add( document.getValidity() );
        // Any validity from the validator or the document is stored and makes the method return
        // false; only when both are null does it return true.
        if( validity != null ){
        	document.setValidity( validity );
        	return false;
        }
        return true;
    }
    
    protected boolean acceptChange( Document document ){
        // validity is never assigned here, so the method returns true and leaves the document's
        // validity unchanged.
        DocumentValidity validity = null;
    	
        if( validity != null ){
        	document.setValidity( validity );
        	return false;
        }
        return true;
    }
}
