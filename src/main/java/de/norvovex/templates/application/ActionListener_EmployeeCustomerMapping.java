/*
 * Handles the lifecycle commands for an employee-customer mapping, of which only ValidityChecking
 * and AcceptChange lead to any action. Validation combines the standard validator's result with
 * the document's existing validity and stores it back when there is any.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import java.awt.event.ActionEvent;

public class ActionListener_EmployeeCustomerMapping implements ExtendedActionListener {
    
 
    @Override
	public void actionPerformed(ActionEvent e) throws Exception {
    
        Document document = (Document)e.getSource();
        
        if (e.getActionCommand().equals("AfterCreate")) {

        }
        else if (e.getActionCommand().equals("ValidityChecking"))
            valid(document);
        
        else if (e.getActionCommand().equals("AcceptChange"))
           acceptChange(document);
    }

    /**
     * Returns false when either the validator or the document's current validity reports
     * something.
     */
    protected boolean valid(Document document) {
        
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity =  validator.validate(document);    
        acceptChange(document);
        
        // When the validator returns null, the document's own validity is used; otherwise that
        // existing validity is added to the new one.
        if (validity == null)
            validity = document.getValidity();
        else
            validity.add(document.getValidity());
            
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        else 
            return true;
    }
    
    protected boolean acceptChange(Document document) {
        DocumentValidity validity = null;
          


   
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }
        else 
            return true;
    }

}
