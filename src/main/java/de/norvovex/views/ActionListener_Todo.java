/*
 * Reacts to confirming the customer field of a view by running Customer.loadContacts on that view,
 * then redisplays it so the changes appear.
 */
package de.norvovex.views;

import com.infodesire.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

public class ActionListener_Todo extends DefaultViewActionListener {
    
    
	/** Creates a new instance of ActionListener_Todo */
	public ActionListener_Todo() {
	}
	
	
	public void onConfirm_Customer( ActionEvent actionEvent, View view ) {
		
		Customer.loadContacts( view );
		view.redisplay();
	}

	
}
