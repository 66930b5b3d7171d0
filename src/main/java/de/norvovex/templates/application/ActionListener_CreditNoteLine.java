/*
 * Keeps a credit note's totals and rights in step with its lines through the hooks inherited from
 * DefaultActionListener. Insert and update give the line its rights from its header. After insert,
 * before update and after delete, sumLines adds up AmountExternal over every line of the parent
 * credit note, writes AmountNet and the gross Amount, saves the credit note with listeners off and
 * corrects its payment. After insert, any open views of the credit note and of its invoice are
 * reloaded so they show the new totals.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;

import de.norvovex.project.CreditNote;
import de.norvovex.project.CreditNoteLine;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This class is the default action listener for the template CreditNoteLine.
 *
 * Warning: Edit the method valid() only when you know what you do.
 */
public class ActionListener_CreditNoteLine extends DefaultActionListener {

        public void beforeInsert( ActionEvent actionEvent, Document document ) throws Exception {
            new CreditNoteLine( document ).adoptHeaderRights( false );
        }

        public void afterInsert( ActionEvent actionEvent, Document document ) throws Exception {
            Document creditNote = document.followLink( "CreditNote" );
            Application application = document.getApplication();
            if( creditNote != null ){
                // Refresh the view
                View view = application.getViewManager().getViewForDocument( creditNote.createDocumentLink() );
                if( view != null ){
                    try {
                        // A failed reload is only logged, so the totals below are still computed.
                        application.performViewAction( view, "actionEvent:ForceReload" );
                    } catch (Exception ex) {
                        application.log( ex );
                    }
                }
                // The invoice view is found through the credit note's Invoice link.
                View viewInv = application.getViewManager().getViewForDocument( creditNote.documentLinkValue( "Invoice" ) );
                if( viewInv != null ){
                    try {
                        application.performViewAction( viewInv, "actionEvent:ForceReload" );
                    } catch (Exception ex) {
                        application.log( ex );
                    }
                }
            }            
            sumLines( document );
		}
        public void beforeUpdate( ActionEvent actionEvent, Document document ) throws Exception {
        	Application application = document.getApplication();
        	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
    		// Totals are recomputed before the rights are set. Line rights are created only when
    		// the credit note links an invoice, while header rights are adopted either way; a
    		// missing document is ignored and other errors are logged.
    		sumLines( document );
            try{
                DocumentLink creditNoteLink = document.documentLinkValue( "CreditNote" );
                Document creditNote = application.getDocument( creditNoteLink );
                if( creditNote.getValue( "Invoice" ).documentLinkValue() != null ){
            	    new CreditNoteLine( document ).createRights( false );
                }
                new CreditNoteLine( document ).adoptHeaderRights( false );
            } catch (DataNotFoundException ex) {
            } catch (DatastoreException ex) {
            	application.log( ex );
            } catch (AccessException ex) {
            	application.log( ex );
            }
        }
        public void beforeDelete( ActionEvent actionEvent, Document document ) throws Exception {
		}
		public void afterDelete( ActionEvent actionEvent, Document document ) throws Exception {
    		// The totals are recomputed after a line is removed, from the credit note's remaining
    		// line list.
    		sumLines( document );
        }

    @Override
    public boolean acceptChange( ActionEvent actionEvent, Document document ){
        DocumentValidity validity = null;

        if( validity != null ){
            document.setValidity( validity );
            return false;
        }
        return true;
    }

    public boolean validityChecking( ActionEvent actionEvent, Document document ){
    	Application application = document.getApplication();
    	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );        
        // The validator's result is merged with the document's own validity; if either exists it
        // is stored and false is returned.
        acceptChange( actionEvent, document );
        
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
    
    protected void sumLines( Document document ){    	
    	Application application = document.getApplication();
    	Document creditNote = null;    	    	
		// Nothing happens when the line has no CreditNote link. The link is read without access
		// control, and an access error leaves creditNote null, so nothing is summed.
		if( !document.getValue( "CreditNote" ).isNull() ){
			DocumentLink link = document.documentLinkValue( "CreditNote" );
	    	link.setAccessControl( false );
	    	try {
	            creditNote = application.getDocument( link );
	        } catch (AccessException ex) {
	        } catch (DatastoreException ex) {
	            application.log( ex );
	        }
	        if( creditNote != null ){
	        	// Calculate the new net value
				double netSum = 0;
				ValueList lines = creditNote.collectionValue( "CreditNoteLines" );
				for( int i = 0; i < lines.size(); i++ ){
					DocumentLink lineLink = lines.get( i ).documentLinkValue();
					// The line being saved is matched by link and its in-memory amount is used, so
					// its current, possibly unsaved value counts.
					if( lineLink.equals( document.createDocumentLink() ) ){
						netSum += document.doubleValue( "AmountExternal" );
					} else {
						lineLink.setAccessControl( false );
						Document lineDoc = null;
						try {
				            lineDoc = application.getDocument( lineLink );
				        } catch (AccessException ex) {
				        } catch (DatastoreException ex) {
				            application.log( ex );
				        }
						// Lines that cannot be loaded add nothing. For example, lines of 30 and 70
						// give AmountNet 100.
						if( lineDoc != null )
							netSum += ( lineDoc.doubleValue( "AmountExternal" ) );
					}
				}
				creditNote.setValue( "AmountNet", netSum );
				setGrosAmount( creditNote );
				// Listeners are off while the credit note is saved and its payment altered; errors
				// are logged, and the finally block turns listeners back on.
				try {
					// Save without triggering the action listeners
					application.getDatastore( "Default" ).activateActions( false );
					creditNote.save( true );
					CreditNote.alterPayment( creditNote );
				}catch (ApplicationException ex) {
					application.log( ex );
				}catch (DatastoreException ex) {
					application.log( ex );
				}finally {
					application.getDatastore( "Default" ).activateActions( true );
				}
	        }
		}
    }
    
    /**
     * Derives the gross Amount from AmountNet, reading TaxAmount as a percentage: net 100 at 19
     * gives 119, rounded to 6 places. A failed tax lookup leaves vat at 0, so Amount equals
     * AmountNet.
     */
    private void setGrosAmount( Document creditNote ) {
		Application application = creditNote.getApplication();
		double net = creditNote.doubleValue( "AmountNet" );
		double vat = 0.0;
		Value vatNow = creditNote.getValue( "ValueAddedTax" );

		try {
			Document vatDocument = application.getDocument( creditNote.documentLinkValue("ValueAddedTax") );
			if (vatDocument != null)
				vat = vatDocument.doubleValue( "TaxAmount" );
		} catch (Exception ex) {
			application.handleException( ex );
		}

		Value value = new Value( net * (100 + vat) / 100 );
		value.round( 6 );
		creditNote.setValue( "Amount", value );
	}
}
