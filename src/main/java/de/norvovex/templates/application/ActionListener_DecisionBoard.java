/*
 * Keeps a decision board's Customer in step with its linked sales pipeline and validates the
 * board. actionPerformed only delegates to DefaultTemplateActionListener. onChange_SalesPipeline
 * follows the SalesPipeline link and copies that document's Customer value when the field exists.
 * validityChecking merges DocumentValidator output with the document's existing validity and
 * reports failure for any non-null result.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.action.listener.DefaultTemplateActionListener;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_DecisionBoard extends DefaultTemplateActionListener {       

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
                  
        super.actionPerformed( e );
    }
    


    public void onChange_SalesPipeline(ActionEvent e, Document document ) throws Exception {
        Application application = document.getApplication();

        try{
            // If the link yields no document, or the pipeline has no Customer field, the board's
            // Customer stays as it was. Datastore errors are only logged.
            Document salesPipeline = document.followLink("SalesPipeline",false);
                if(salesPipeline!=null){
                    if(salesPipeline.hasValue("Customer")){
                        document.setValue("Customer",salesPipeline.getValue("Customer"));
                    }
                }
        }catch(DatastoreException dse){
            application.log( dse );
        }
    }
    
    private boolean acceptChange( Document document ) {
        DocumentValidity validity = null;
        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }
        else {
            return true;
        }
    }
    
    public boolean validityChecking( ActionEvent e, Document document ) {

        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );

        acceptChange( document );

        // A null result from the validator falls back to the document's own validity. Otherwise
        // the two are merged into the validator's result.
        if ( validity == null ) {
            validity = document.getValidity();
        } 
        else {
            validity.add( document.getValidity() );
        }
          
        // A non-null merged validity is stored on the document and false is returned, whatever its
        // level.
        if ( validity != null ) {
            document.setValidity(validity);
            return false;
        }
        else {
            return true;
        }
    }
        



}
