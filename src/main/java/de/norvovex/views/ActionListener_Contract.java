/*
 * Handles the contract view. Customer selection reloads the contact choices and copies the
 * customer's VAT into the contract. Invoice commands check the saved state and the period before
 * delegating to Contract.createInvoice. Project selection, through loadProjectData, copies the
 * project's dates, order number, customer and contact, and rebuilds the contact collection the
 * Contact field picks from.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.FieldComponent;

import de.norvovex.project.Contract;
import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

/**
 * Action-Listener für das Vertrags-View
 */
public class ActionListener_Contract implements ExtendedActionListener {

	/**
	 * @see com.infodesire.v20.application.ExtendedActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {
		
		View view = (View)e.getSource();
		Application app = view.getApplication();
		Document contract = view.getDocument();

		if ( e.getActionCommand().equals( "AfterViewCreation" ) ||
				e.getActionCommand().equals( "OnConfirm_Customer" ) ||
				e.getActionCommand().equals( "AfterToolbarAction" ) ) {
			// Contacts are reloaded on every one of these three commands; the VAT copy below
			// happens only on "OnConfirm_Customer".
			Customer.loadContacts( view );

			// Automatisch die MWSt einsetzen, wenn vom benutzer ausgewählt, wenn die MWST bereits in einen Kunden angegeben wurde
			if ( e.getActionCommand().equals( "OnConfirm_Customer" ) &&
					contract.getValue( "Customer" ) != null &&
					!contract.getValue( "Customer" ).isNull() ) {
				Document customerDoc = null;
				try {
					DocumentLink customerLink = contract.getValue( "Customer" ).documentLinkValue();
					// Access control is switched off on the link so the customer's VAT can be read
					// even when the current user could not open that customer. Datastore or access
					// errors are reported and leave customerDoc null.
					customerLink.setAccessControl( false );
					customerDoc = app.getDocument( customerLink );
				}
				catch ( DatastoreException ex ) {
		
					app.handleException( ex );
				}
				catch ( com.infodesire.v20.access.AccessException ex ) {
		
					app.handleException( ex );
				}
				
				
				// The contract's VAT is overwritten only when the customer holds a non-null
				// ValueAddedTax; otherwise the contract value is kept.
				if ( customerDoc != null ) {
					// MWST setzen, wenn vorhanden
					if ( customerDoc.hasValue( "ValueAddedTax" ) && !customerDoc.getValue( "ValueAddedTax" ).isNull() ) {
						Value mwStValue = customerDoc.getValue( "ValueAddedTax" );
						contract.setValue( "ValueAddedTax", mwStValue );
					}
				}
			}
			view.redisplay();
		}
		else if ( e.getActionCommand().equals( "CreateNextInvoice" ) ) {
			// Zustand 1: Dokument gespeichert
			if ( contract.getState() != 1 ) {
				view.showDialog( 
						new ViewDialog( (byte) 1,
								app.getCaption( "System", "Please save the Document before performing Actions with it" ),
								null ) );
				return;
			}
			
			// An invoice needs a period, so an unset Period stops the action with a dialog.
			if ( contract.getValue( "Period" ).isNull() ) {
				view.showDialog( 
						new ViewDialog( (byte) 1,
								app.getCaption( "System", "Please select a period for the contract" ),
								null ) );
				return;
			}			
			
			// false creates only the next invoice; CreateAllInvoices passes true to the same
			// method.
			Contract.createInvoice( contract, false, view );
			
					
		}
		else if ( e.getActionCommand().equals( "CreateAllInvoices" ) ) {
			if ( contract.getState() != 1 ) {
				view.showDialog( 
						new ViewDialog( (byte) 1,
								app.getCaption( "System", "Please save the Document before performing Actions with it" ),
								null ) );
				return;
			}
			
			if ( contract.getValue( "Period" ).isNull() ) {
				view.showDialog( 
						new ViewDialog( (byte) 1,
								app.getCaption( "System", "Please select a period for the contract" ),
								null ) );
				return;
			}
			
			Contract.createInvoice( contract, true, view );

		}
		else if ( e.getActionCommand().equals( "OnConfirm_Project" ) ) {
			loadProjectData( view );
		}

	}

	/**
	 * Lädt entsprechends des gewählten Projektes die relevanten Daten in den View
	 * 
	 * 
	 * @param view {@link com.infodesire.v20.gui.View}: View, der neugeladene Daten gebrauchen kann
	 */
	public void loadProjectData( View view ) {
		// Either clears the contract's customer-dependent fields or fills them from the selected
		// project, and redisplays the view in both cases so the Contact field shows its new
		// collection.
		Application app        = view.getApplication();
		Document contract   = view.getDocument();
		

		// Hole das Projekt und die Dokumentnummer
		Document project = null;
		// A DatastoreException is passed to ExceptionHandler, while an AccessException is ignored;
		// either way project stays null and the contact is cleared below.
		try {
			DocumentLink projectNr = contract.getValue( "Project" ).documentLinkValue();
			if ( projectNr != null ) {
				project = app.getDocument( projectNr );
			}
		}
		catch ( DatastoreException ex ) {

			ExceptionHandler.handle( ex );
		}
		catch ( com.infodesire.v20.access.AccessException ex ) {
		}
		
		// Wert-Typ 8: leerer Wert
		if ( project == null ) {
			((FieldComponent)view.get( "Contact" )).setQuery( null );
			((FieldComponent)view.get( "Contact" )).setCollection( "Empty" );
			// Value type 8 is the empty value, so the Contact field is emptied together with its
			// choice list.
			contract.setValue( "Contact", new Value( (byte) 8 ) );
			view.redisplay();
		}
		else {
			// Übertrage Daten des Projektes in den View
			contract.setValue( "DateBegin", project.getValue( "ProjectBeginDatePlanning" ) );
			contract.setValue( "DateEnd", project.getValue( "ProjectEndDatePlanning" ) );		
			
			
			Value value = null;
			if ( project.hasValue( "OrderNumber" ) ) {
				value = project.getValue( "OrderNumber" );
			}
			
			// The order number is copied only when both documents have the field.
			if ( value != null &&
					contract.hasValue( "OrderNumber" ) ) {
				contract.setValue( "OrderNumber", value );
			}		
			
			
			// Hole den Kunden mit dessen Nummer
			// Hole die Kunden-Nr				
			Document customer = null;
			DocumentLink customerNr = project.documentLinkValue( "Customer" );
			
			if (customerNr != null) {
				try {
					customer = app.getDocument( customerNr );
				}
				catch ( DatastoreException ex ) {

					ExceptionHandler.handle( ex );
				}
				catch ( com.infodesire.v20.access.AccessException ex ) {
				}
			}

			// Without a readable customer, both Customer and Contact are emptied and the contact
			// choice list points at the "Empty" collection.
			if ( customer == null ) {
				// Kein Kunde

				contract.setValue( "Customer", new Value( (byte) 8 ) );
				((FieldComponent)view.get( "Contact" )).setQuery( null );
				((FieldComponent)view.get( "Contact" )).setCollection( "Empty" );
				contract.setValue( "Contact", new Value( (byte) 8 ) );
			}
			else {
				// Setze die Kunden-Nr in den Vertrag.
				String collectionName = "Contacts_Of_" + customer;
				((FieldComponent)view.get( "Contact" )).setQuery( null );
				((FieldComponent)view.get( "Contact" )).setCollection( collectionName );
				// The collection name is "Contacts_Of_" followed by the customer's string form. It
				// is registered with the collection manager, built from the customer's Contacts,
				// before the membership check uses it.
				contract.setValue( "Customer", new Value( customerNr ) );	
				contract.setValue( "Contact", project.getValue( "Contact" )  );

				Collection contactCollection = new ValueListImpl( customer.getValue( "Contacts" ).collectionValue() );		
				app.getCollectionManager().setCollection( collectionName, contactCollection );

				// The contact taken over from the project is kept only if it belongs to this
				// customer's contacts; otherwise it is set to the empty value.
				if ( ! contactCollection.contains( contract.getValue( "Contact" ) ) ) {
					contract.setValue( "Contact", new Value( (byte) 8 )  );
				}


			}

			// Both branches redisplay the view after updating the contract.
			view.redisplay();
		} // if
	}

	
}
