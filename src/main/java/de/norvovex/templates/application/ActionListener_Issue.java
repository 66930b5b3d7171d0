/*
 * Fills defaults on new issues and keeps call state in step with them. A created issue gets the
 * current time as Deadline and, when a user is known, that user as Responsible. After each insert,
 * update and delete, CallCenterUtilities recomputes the call state from the issue.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.modules.callCenter.CallCenterUtilities;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Issue extends DefaultActionListener
{
	
	
	
	public void afterCreate (
			
			ActionEvent				actionEvent, 
			Document        		document
	) throws Exception {
		
		Application			application	= document.getApplication();
		
		document.setValue("Deadline",application.now());
		
		Projectile			projectile		= (Projectile) application.getComponentOfType( Projectile.class );
		Document			employee		= projectile.getUser();
		
		// With no current user, Responsible is left unset.
		if(employee != null) {
			document.setValue("Responsible",employee.createDocumentLink());
		}
	}
	
	
	
    public void afterInsert(
    		
    		ActionEvent 		actionEvent, 
    		Document 			document
    
    ) throws Exception {
    	
        CallCenterUtilities.updateCallStateOfIssue(document);
    }
	

	
	public void afterUpdate(
			
			ActionEvent 		actionEvent, 
			Document 			document
			
	) throws Exception {
		
		CallCenterUtilities.updateCallStateOfIssue(document);
	}
	
	
	
	public void afterDelete(
			
			ActionEvent 		actionEvent, 
			Document 			document
			
	) throws Exception {
		
		CallCenterUtilities.updateCallStateOfIssue(document);
	}
	

    
}
