package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CostCenter implements ExtendedActionListener {
	
    /**
     * Only ValidityChecking does any work; the other commands fall into empty branches.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
    
        // get the document that is affected by the action
        Document document = ( Document )e.getSource();
        
        // get the application instance
        Application application = document.getApplication();
    
        if ( e.getActionCommand().equals( "AfterCreate" )) {

            // execute code that is to be run after a document is created
            // these can be set-to-defaults etc.
        
        } else if ( e.getActionCommand().equals( "ValidityChecking" )) {

            // called after all the values have been set
            // use this to check the whole document for validity
            // check of pure field values can be done here or using
            // check entries in the document xml.
            valid( document );
        
        } else if ( e.getActionCommand().equals( "AcceptChange" )) {

            // called after all the values have been set
            // use this to check the whole document for validity
            // check of pure field values can be done here or using
            // check entries in the document xml.
            acceptChange( document );
        
        } else if ( e.getActionCommand().equals( "AfterInsert" )) {
        
            // called after the document as been inserted into the datastore
            // use this to modify entries into other documents
        
        } else if ( e.getActionCommand().equals( "BeforeDelete" )) {
        
            // called after action checking but before physical removal
            // from the datastore
         
        } 
        
    }

    /**
     * Besides the standard validation, the end date must not lie before the begin date. Any
     * validity found is stored and makes this return false.
     */
    protected boolean valid( Document document ) {
        Application application = document.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
    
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
        
        //Kontrolle, ob Beginn- und Enddatum der Kostenstellen in richtiger Reihenfolge
        if(!document.getValue("ValidBeginDate").isNull() && 
        		! document.getValue("ValidEndDate").isNull()){
        	// The check runs only when both dates are set. Equal dates pass, because only compare
        	// > 0 is rejected.
        	DateTime begin = new DateTime(document.getValue("ValidBeginDate").dateValue());
        	DateTime end = new DateTime(document.getValue("ValidEndDate").dateValue());
        	if(begin.compare(end)>0){
        		// If no validity exists yet, one with level 2 is created so that the date error
        		// can be attached to it.
        		if(validity==null) validity = new DocumentValidity(document, (byte) 2, null);
        		validity.invalidateField("ValidEndDate", (byte) 2, "Dates of begin and end of cost center in wrong order");
        	}
        }
    
        if ( validity != null ) {
        
            document.setValidity( validity );
        
            return false;
        }
        
        return true;
    
    }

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
