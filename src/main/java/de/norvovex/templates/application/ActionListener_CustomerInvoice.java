/*
 * Sets defaults and merges validation results for invoice documents through hook methods of
 * DefaultActionListener. afterCreate stamps InvoiceDate with the application's local time and,
 * when a user is logged in, links that user as Employee. validityChecking merges DocumentValidator
 * output with the document's existing validity and stores the result on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CustomerInvoice extends DefaultActionListener {
    
    public void afterCreate( ActionEvent e, Document document ) throws Exception {
        Application application = document.getApplication();
            
        Projectile projectile
                = ( Projectile )application.getComponentOfType( Projectile.class );
                
              document.setValue("InvoiceDate",application.getLocalTime().now());
              Document employee = projectile.getUser();
              // Employee is set only when Projectile reports a current user. Otherwise the field
              // keeps whatever value the new document already had.
              if(employee!=null){
                    document.setValue("Employee",employee.createDocumentLink());                  
              }

    }
        public boolean validityChecking( ActionEvent e, Document document ) {
       Application application = document.getApplication();
            
        Projectile projectile
                = ( Projectile )application.getComponentOfType( Projectile.class );
   
   
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity
                = validator.validate( document );

        acceptChange( e, document );

        // When the validator returns null, the document's own validity is used. Otherwise the
        // document's validity is added into the validator's result.
        if ( validity == null ) {
            validity = document.getValidity();
        }
        else {
            validity.add( document.getValidity() );
        }
        
        if(validity!=null){
            document.setValidity(validity);
    
            // Unlike the other listeners, a stored validity does not mean failure on its own. The
            // method returns true when the merged getValidity() level is 0 and false for any other
            // level.
            if(validity.getValidity()==0){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return true;
        }
   }
        @Override
    public boolean acceptChange( ActionEvent e, Document document ) {
        DocumentValidity validity = null;
        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }
        else {
            return true;
        }
    } 
}
