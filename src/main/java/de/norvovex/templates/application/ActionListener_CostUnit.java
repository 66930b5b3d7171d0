/*
 * Event handlers for cost unit documents. On creation they stamp the creation time and make the
 * current Projectile user responsible. The validity check merges the standard validator's result
 * with acceptChange's, and it rejects the document only when the merged validity has a nonzero
 * level.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CostUnit extends DefaultActionListener {
	
	public void afterCreate(ActionEvent actionEvent, Document document) throws Exception {
		
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

		// Set without a hasValue check, so the cost unit document type must define DateCreation.
		document.setValue("DateCreation", application.now() );
		Document user =  projectile.getUser();
		// When Projectile reports no current user, Responsible is left empty.
		if(user !=null){
			document.setValue("Responsible", user.createDocumentLink());
		}
	}
	
	public boolean validityChecking( ActionEvent actionEvent, Document document ) {
		Application application = document.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
	    
	    DocumentValidator validator = new DocumentValidator();
	    DocumentValidity validity = validator.validate( document );
	    
	    // the acceptChange code is executed here and its validity (if any)
	    // can be merged with the validity of the standard validator
	    acceptChange( actionEvent, document );
	    
	    if ( validity == null ) {
	    	
	        validity = document.getValidity();
	    
	    } else {
	    
	        validity.add( document.getValidity());
	    
	    }
	    
	    // A validity is stored on the document even at level 0, but only a nonzero level makes the
	    // check fail. A level-0 result returns true.
	    if ( validity != null ) {
	    
	        document.setValidity( validity );
	    
	        if ( validity.getValidity() == 0 ) {
	        
	            return true;
	        
	        } else {
	        
	            return false;
	        
	        }
	    
	    } else {
	    
	        return true;
	    
	    }
		
	}

	/**
	 * Placeholder: validity stays null, so this always returns true and changes nothing.
	 */
	@Override
	public boolean acceptChange( ActionEvent actionEvent, Document document ) {
			    
	    DocumentValidity validity = null;
	    
	    // write your code to change the document after it has been validated.
	    
	    if ( validity != null ) {
	    
	        document.setValidity( validity );
	        
	        return false;
	    
	    }
	    
	    return true;
	
	}

}
