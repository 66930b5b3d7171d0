/*
 * Keeps credit notes linked to their invoice through the lifecycle commands. Creation fills the
 * date, the user link and the status. Insert and delete add or remove the credit note in the
 * invoice's CreditNotes list, correct the payment and save the invoice. After any save the
 * project's assessment data is refreshed, along with the rights of the credit note and, after an
 * update, of its lines. Invoices are found through CreditNote.getInvoice, and each invoice branch
 * does nothing when none is found.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.CreditNoteStatus;
import de.norvovex.project.CreditNote;
import de.norvovex.project.CreditNoteLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This class is the default action listener for the template CreditNote.
 *
 * Warning: Edit the method valid() only when you know what you do.
 */
public class ActionListener_CreditNote implements ExtendedActionListener {

    public ActionListener_CreditNote() {
    }

    /**
     * This method is an ExtendedActionListener. It is always called if a
     * special action occurs.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        Document document = (Document) e.getSource();
        if( e.getActionCommand().equals( "AfterCreate" ) ) {
        	Application application = document.getApplication();
        	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
    		DateTime today = application.now();
    		document.setValue( "Date", new Value( today, (byte) 4 ) );
    		
    		//Get default user for employee name
    		Document user = projectile.getUser();
    		if (user != null) {
    			Value employee = user.getValue("Employee");
    			// The Employee field gets a link to the user document itself.
    			document.setValue("Employee", new DocumentLink(user));
    		}
    		
    		if( document.hasValue( "CreditNoteStatus" ) ){
    			// The status is written as the enum's text, and only when hasValue reports the
    			// field.
    			document.setValue( "CreditNoteStatus", CreditNoteStatus.NOT_INCLUDED.toString() );
    		}
        } else if( e.getActionCommand().equals( "BeforeInsert" ) ) {
        	Application application = document.getApplication();
    		Document invoice = CreditNote.getInvoice( document );
    		if( invoice != null ){    		
    			// An existing tax is kept; only an empty one is filled from the invoice.
    			if( document.getValue( "ValueAddedTax" ).isNull() ){
    				// the invoice's tax, as the invoice's AddCreditNote gives it
    				document.setValue( "ValueAddedTax", invoice.getValue( "ValueAddedTax" ) );
    			}
    			if( invoice.hasValue( "CreditNotes" ) ){
    				// The link is added before the invoice is saved below, so that save stores the
    				// updated list.
    				invoice.collectionValue( "CreditNotes" ).add( new Value( document.createDocumentLink() ) );
    			}
    			//Prevent the calling of this actionListener by the correction of the payment
    			application.getDatastore( "Default" ).activateActions( false );
    			try {
    				CreditNote.alterPayment( document );
    				invoice.save( true );
    			} finally {
    				application.getDatastore( "Default" ).activateActions( true );
    			}
    		}    		
        } else if( e.getActionCommand().equals( "BeforeUpdate" ) ){
        	
        } else if( e.getActionCommand().equals( "BeforeDelete" ) ){
        	Application application = document.getApplication();
    		Document invoice = CreditNote.getInvoice( document );
    		if( invoice != null ){    		
    			if( invoice.hasValue( "CreditNotes" ) ){
    				// Removal uses an equal link built from this document, so it matches the entry
    				// added on insert.
    				invoice.collectionValue( "CreditNotes" ).remove( new Value( document.createDocumentLink() ) );
    			}
    			//Prevent the calling of this actionListener by the correction of the payment
    			application.getDatastore( "Default" ).activateActions( false );
    			try {
    				CreditNote.alterPayment( document );
    				invoice.save( true );
    			} finally {
    				application.getDatastore( "Default" ).activateActions( true );
    			}
    		}
        } else if( e.getActionCommand().equals( "AfterInsert" )|| 
                        e.getActionCommand().equals( "AfterUpdate" ) ||
                        e.getActionCommand().equals( "AfterDelete" ) ){
        	Application application = document.getApplication();
    		Document invoice = CreditNote.getInvoice( document );
    		if( invoice != null ){
    			// The assessment data is refreshed for the invoice's project on each of the three
    			// after-commands.
    			Project.updateAssessmentData( invoice.documentLinkValue("Project"), document.getApplication() );
    	    	if (invoice.get( "Project" ).documentLinkValue() != null) {
    				try{
    				    CreditNote credUtil = new CreditNote(document);
    				    credUtil.createRights(false);
    				} catch (DataNotFoundException ex) {
    				} catch (DatastoreException ex) {
    				    application.log(ex);
    				}
		    	}

    	    	// Set the rights of the credit note lines
    	    	if( e.getActionCommand().equals( "AfterUpdate" ) ){
	    		    CreditNote credUtil = new CreditNote(document);
    	    		CollectionDocument lines = credUtil.getLines();
    	    		for( int i=0;i < lines.getDocumentCount();i++ ){
    	    			( new CreditNoteLine( lines.getDocument( i ) ) ).adoptHeaderRights( true );
    	    			( new CreditNoteLine( lines.getDocument( i ) ) ).createRights( true );
    	    		}
    	    	}
    		}
        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
        	valid( document );
        } else if( e.getActionCommand().equals( "AcceptChange" ) ){
        	acceptChange( document );
        }
    }
    
    protected boolean valid( Document document ){
    	Application application = document.getApplication();
    	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );
        // acceptChange runs after the validator, and the document's own validity is merged in; any
        // validity makes the method return false.
        acceptChange( document );
        
        if( validity == null )
        	validity = document.getValidity();
        else
        	validity.add( document.getValidity() );
        if( validity != null ){
        	document.setValidity( validity );
        	return false;
        }
        return true;
    }
    
    protected boolean acceptChange( Document document ){
        DocumentValidity validity = null;
    	
        if( validity != null ){
        	document.setValidity( validity );
        	return false;
        }
        return true;
    }
}
