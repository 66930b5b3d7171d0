/*
 * Keeps the board's Contact field in step by reloading the contact hierarchy after view creation,
 * toolbar actions, tab changes and a confirmed Customer. Confirming a SalesPipeline copies that
 * pipeline's Customer onto the board.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

public class ActionListener_DecisionBoard extends com.infodesire.v20.action.listener.DefaultViewActionListener {
	
	public void afterViewCreation( ActionEvent e, View view ) throws Exception {
		Customer.loadContactsHierarchy( view, "Contact" );
	}
	
	public void afterToolbarAction( ActionEvent e, View view ) throws Exception {
		Customer.loadContactsHierarchy( view, "Contact" );
	}
	
	public void afterTabChange( ActionEvent e, View view ) throws Exception {
		Customer.loadContactsHierarchy( view, "Contact" );
	}

	public void onConfirm_Customer( ActionEvent e, View view ) throws Exception {
		Customer.loadContactsHierarchy( view, "Contact" );
	}

	public void onConfirm_SalesPipeline( ActionEvent e, View view ) throws Exception {
		
		Application app = view.getApplication();
		Document doc = view.getDocument();
		
		try {
			// If the link yields no document or the pipeline has no Customer, the board's Customer
			// stays as it was; a DatastoreException is only logged.
			Document pipeline = doc.followLink( "SalesPipeline", false );
			if ( pipeline != null && pipeline.hasValue( "Customer" ) ) {
				doc.setValue( "Customer", pipeline.getValue( "Customer" ) );
			}
		} catch ( DatastoreException ex ) {
			app.log( ex );
		}
		
	}

}
