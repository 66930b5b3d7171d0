package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.exchange.ExchangeDaemon;
import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Contact implements ExtendedActionListener {
	
    public void actionPerformed( ActionEvent e ) throws Exception {
    
        // get the document that is affected by the action
        Document contact = ( Document )e.getSource();
    
        // Each command string is matched exactly; a command with no branch here is ignored.
        if ( e.getActionCommand().equals( "AfterCreate" )) {

            // execute code that is to be run after a document is created
            // these can be set-to-defaults etc.

            if ( contact.hasValue( "DateCreation")) {

                contact.setValue( "DateCreation", new DateTime() );

            }
        
        }
        
        else if (e.getActionCommand().equals("OnChange_Customer")) {
        	
        	// setze die Daten des Kunden fuer den Kontakt, wenn ein Kontakt neu erzeugt wird
			if(contact.getState() == 0){
			if(contact.documentLinkValue("Customer") != null){
				Application application = contact.getApplication();
				// The customer link is used only if it is set; every inherit call below copies a
				// field only when the contact's field is still empty.
				Document customer = application.getDocument(contact.documentLinkValue("Customer"));
				
				inherit(customer, contact, "FaxNumber");
				inherit(customer, contact, "Address");
				inherit(customer, contact, "PostalCode");
				inherit(customer, contact, "City");
				inherit(customer, contact, "Country");
				// the target field of the customer's phone number depends on the caption of the PhonePrivate field
				if(!customer.getValue("PhoneNumber").isNull()){
					// If the contact's PhonePrivate field has the caption "PhoneFoyer", the
					// customer's number goes to PhoneNumber2 and overwrites whatever is there.
					// Otherwise it fills PhoneNumber only if that field is empty.
					if(contact.getProperty("PhonePrivate", "Caption")!=null){
						if(contact.getProperty("PhonePrivate", "Caption").stringValue().equals("PhoneFoyer")){
							contact.setValue("PhoneNumber2", customer.getValue("PhoneNumber"));
						}
						else{
							inherit(customer, contact, "PhoneNumber");
						}
					}
					else{
							inherit(customer, contact, "PhoneNumber");
					}
				}
			
				// Reference and Category exist only on some contact layouts, so they are inherited
				// only where the field is present.
				if(contact.hasValue("Reference")){
					inherit(customer, contact, "Reference");
				
				}
			
				if(contact.hasValue("Category")){
					inherit(customer, contact, "Category");
				}
				// set correct POBox
				if(contact.hasValue("POBox") 
						&& contact.getValue("POBox").isNull()
						&& contact.hasValue("Customer") 
							&& !contact.getValue("Customer").isNull()){			
						//get Customer
						Document customerDoc = null;
						customerDoc = application.getDocument(contact.documentLinkValue("Customer"));
						contact.setValue("POBox", customerDoc.getValue("POBox"));			
				}
			}
			}
			
        	
	    } 
        
        else if ( e.getActionCommand().equals( "ValidityChecking" )) {

            // called after all the values have been set
            // use this to check the whole document for validity
            // check of pure field values can be done here or using
            // check entries in the document xml.
            valid( contact );
        
        } 
        
        else if ( e.getActionCommand().equals( "AcceptChange" )) {

            // called after all the values have been set
            // use this to check the whole document for validity
            // check of pure field values can be done here or using
            // check entries in the document xml.
            acceptChange( contact );
        
        }
        
        else if ( e.getActionCommand().equals( "AfterInsert" )) {

            ExchangeDaemon.queue( contact, false );
        	
            // called after the document as been inserted into the datastore
             // use this to modify entries into other documents
            
            // use this for lotus notes export
            
            Application application = contact.getApplication();
            // Export event code 1 is used for inserts, 0 for updates and 2 for deletes.
            Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
            if(projectile.getSettings().getUseNotesExport()){
            	DocumentLink customerLink = contact.documentLinkValue("Customer");
            	if (customerLink != null) {
	            	// Access control is switched off on the link before loading, so the export
	            	// reads the customer independently of the link's access check.
	            	customerLink.setAccessControl(false);
		            Document customer = application.getDocument(customerLink);
		            NotesExport.appendContactEvents(1, contact, customer);
            	}
            }
        } 
        
        else if ( e.getActionCommand().equals( "AfterUpdate" )) {

            ExchangeDaemon.queue( contact, false );
        	
            // called after the document as been updated
            // use this to modify entries in other documents
            
            // use this for lotus notes export
            
            Application application = contact.getApplication();
            Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
            if(projectile.getSettings().getUseNotesExport()){
            	DocumentLink customerLink = contact.documentLinkValue("Customer");
            	if (customerLink != null) {
	            	customerLink.setAccessControl(false);	            	
		            Document customer = application.getDocument(customerLink);
		            NotesExport.appendContactEvents(0, contact, customer);
            	}
            }
        } 
        
        else if ( e.getActionCommand().equals( "AfterDelete" )) {

            ExchangeDaemon.queue( contact, true );
        	
             // called after the document as been deleted from the datastore
            // use this to modify entries in other documents
            
            // use this for lotus notes export
            
            Application application = contact.getApplication();
            Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
            if(projectile.getSettings().getUseNotesExport()){
	            // After deletion no customer is looked up, so the export gets null for it.
	            NotesExport.appendContactEvents(2, contact, null);
            }
        } 
        
        else if ( e.getActionCommand().equals( "BeforeDelete" )) {
        

            // called after action checking but before physical removal
            // from the datastore
         
        } 
        
        else if ( e.getActionCommand().equals( "BeforeUpdate" )) {

            // called before the document is complete and any action has
            // changed document fields
        	
        	Application application = contact.getApplication();
        	
        	// do nothing when the document has neither been modified nor created
            if(contact.hasValue("DateCreation")){
            	
            	boolean fieldModified= false;
            	// A new document (state 0) has no stored copy to compare against, so it is
            	// skipped.
            	if(contact.getState()!=0){
            		Document original =  null;
            		original = new DocumentImpl(contact);
	                    
	               try {
	            	 		
	            	 	// reload the stored state of the document for comparison
	            	 	original.cloneFrom(contact, true, false);
			            original.reload();
	
		               String fieldName ="";
		               Value contactValue = null, originalValue = null; 
		               
		               // Every field of the stored copy is compared. A single field reported by
		               // compareTo marks the whole contact as modified, and DateCreation is then
		               // reset to now.
		               for(int fieldIndex= 0; fieldIndex< original.size(); fieldIndex++ ){
		            	   fieldName = original.getName(fieldIndex);
		            	   originalValue =original.getValue(fieldName);
		            	   contactValue = contact.getValue(fieldName);
		            	   if(originalValue.compareTo((byte) 1, contactValue)){
		            		   fieldModified = true;
		            	   }
		               }
	
		               if(fieldModified){
		              		contact.setValue("DateCreation", new DateTime());
		              	}
	
	               } catch (DatastoreException e1) {
					application.handleException( e1 );
	
	               }
	          }
	            	
	          
	          }
        }
                
    }

    /**
     * Merges the standard validator result with any validity that acceptChange set on the
     * document. Any non-null result, whatever its level, is stored on the document and makes this
     * return false.
     */
    protected boolean valid( Document contact ) {
    
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( contact );
    
        // the acceptChange code is executed here and its validity (if any)
        // can be merged with the validity of the standard validator
        acceptChange( contact );
    
        if ( validity == null ) {

            validity = contact.getValidity();
        
        } else {
        
            validity.add( contact.getValidity());
        
        }
    
        if ( validity != null ) {
        
            contact.setValidity( validity );
        
            return false;
        
        }
        
        return true;
    
    }

    /**
     * The validity here is never assigned, so this always returns true and leaves the document's
     * validity untouched.
     */
    protected boolean acceptChange( Document contact ) {

        DocumentValidity validity = null;
        
        // write your code to change the document after it has been validated.

        if ( validity != null ) {

            contact.setValidity( validity );
            
            return false;

        }
        
        return true;

    }
    /**
     * Copies a field from ancestor to child only when the ancestor has a value and the child's is
     * empty; a value already set on the child is never overwritten.
     */
    private void inherit(Document ancestor, Document child, String field){
		if(ancestor.getValue(field).isNull()){
			return;
		}
		if(!child.getValue(field).isNull())
			return;
		else
			child.setValue(field, ancestor.getValue(field));
	
	}
    
}
