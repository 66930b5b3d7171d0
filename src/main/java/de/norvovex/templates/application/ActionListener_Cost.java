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
	
    public void actionPerformed( ActionEvent e ) throws Exception {
    
        // get the document that is affected by the action
        Document cost = ( Document )e.getSource();
    
        // Only creation, validity checking and deletion are handled; other commands are ignored.
        if ( e.getActionCommand().equals( "AfterCreate" )) {
        	
        	// VAT aus der Konfiguration holen
        	Application application = cost.getApplication();
        	Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
        	Document config = projectile.getConfig();
        	if(config != null){
        		Value country = config.getValue("Country");
        		config.getValue("Currency");
        		if(country != null){
        			// The default VAT is the configured country's tax rate at the current
        			// application time. Without a config or a matching tax, the field is left as
        			// is.
        			Document tax = projectile.getTax(country.stringValue(), application.now(), cost);
        			if(tax!=null){
        				cost.setValue("ValueAddedTax", new DocumentLink(tax));
        			}
        		}

        	}
        } else if ( e.getActionCommand().equals( "ValidityChecking" )) {

            // called after all the values have been set
            // use this to check the whole document for validity
            // check of pure field values can be done here or using
            // check entries in the document xml.
            valid( cost );
        
        } 
        
        else if ( e.getActionCommand().equals( "BeforeDelete" )) {
        
        	 // special handling for Kostenart.Projektkosten
        	
        	String kostenart = cost.stringValue("Cost");
        	// Throwing here aborts the deletion of the cost type "Projektkosten". The match is
        	// exact and case-sensitive, so other spellings can be deleted.
        	if(kostenart.equals("Projektkosten")){
        		Application application = cost.getApplication();
        		String errorText = "This cost type is vital for the function of projectile and must not be deleted";
        		throw new ApplicationException(new LocalizedString("Error", errorText));
        	}
            // called after action checking but before physical removal
            // from the datastore
         
        } 
        
    }

    /**
     * Merges the validator result with any validity acceptChange set. Any non-null result is
     * stored and makes this return false.
     */
    protected boolean valid( Document document ) {
    	Application application = document.getApplication();
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );
    
        // the acceptChange code is executed here and its validity (if any)
        // can be merged with the validity of the standard validator
        acceptChange( document );
    
        if ( validity == null ) {
        	
            validity = document.getValidity();
        
        } else {
        
            validity.add( document.getValidity());
        
        }
    
        if ( validity != null ) {
        
            document.setValidity( validity );
        
            return false;
        
        }
        
        return true;
    
    }

    /**
     * The validity here is never assigned, so this always returns true.
     */
    protected boolean acceptChange( Document document ) {

        DocumentValidity validity = null;
        
        // write your code to change the document after it has been validated.

        if ( validity != null ) {

            document.setValidity( validity );
            
            return false;

        }
        
        return true;

    }

}
