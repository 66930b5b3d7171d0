/*
 * Reacts to the lifecycle commands for an employee time-account change. After creation it sets the
 * Date field to the current time, and validation runs the standard validator. After an update or
 * delete it loads the linked employee without an access check and has Employee recalculate that
 * employee's times, so stored balances follow the change.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_EmployeeTimeAccountChange implements ExtendedActionListener {
    

  	/**
  	 * Dispatches on the command string; commands not handled here have no effect.
  	 */
  	public void actionPerformed(ActionEvent e) throws Exception {
    
        Document employeeTimeAccountChange = (Document)e.getSource();
        Application app = employeeTimeAccountChange.getApplication();
        Projectile projectile = (Projectile) app.getData("Projectile");
        
        if (e.getActionCommand().equals("ValidityChecking"))
            valid(employeeTimeAccountChange);
        
        else if (e.getActionCommand().equals("AcceptChange"))
           acceptChange(employeeTimeAccountChange);
        else if (e.getActionCommand().equals("AfterCreate")) {
            // app.now() supplies the default date.
            employeeTimeAccountChange.setValue("Date",app.now());
        }
        else if (e.getActionCommand().equals("AfterUpdate")
             ||e.getActionCommand().equals("AfterDelete")) {
            DocumentLink employeeLink = employeeTimeAccountChange.documentLinkValue("Employee");
            // Access control is disabled on the link so that loading the employee does not depend
            // on the link's access check.
            employeeLink.setAccessControl(false);
            Document employee = app.getDocument(employeeLink);
            // A fresh Employee wrapper around the loaded document performs the recalculation.
            new Employee(employee).recalculateTimes();    
        }
    }

    /**
     * Only the framework's standard validation is applied. Any resulting validity is stored on the
     * account, and false is returned.
     */
    protected boolean valid(Document account) {
        account.getApplication();
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity =  validator.validate(account);    
        acceptChange(account);
        
        if (validity != null) {
            account.setValidity(validity);
            return false;
        }
        else 
            return true;
    }
    
    protected boolean acceptChange(Document state) {
        DocumentValidity validity = null;
          
   
        if (validity != null) {
            state.setValidity(validity);
            return false;
        }
        else 
            return true;
    }

}
