/*
 * Handles events for transaction documents by action command. AfterCreate dates the transaction
 * with the application's current time and copies the Currency link from the Projectile
 * configuration when one exists. ValidityChecking runs generic validation and merges in the
 * document's own validity; the insert and delete commands do nothing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Transaction implements ExtendedActionListener {
	
	public void actionPerformed( ActionEvent e ) throws Exception {
	
		Document transaction = (Document) e.getSource();
		Application application = transaction.getApplication();
		// Projectile is read from application data under this key; if that entry is missing,
		// AfterCreate fails at getConfig.
		Projectile projectile = (Projectile) application.getData( "Projectile" );
        
		if( e.getActionCommand().equals( "AfterCreate" )) {
			
			DateTime today = application.now(); 
			
			transaction.setValue( "Date", new Value( today, (byte) 4 ));
			
			Document config = projectile.getConfig();
			if( config != null ) {
				config.getValue( "Currency" );
				// Currency is copied only when the configuration holds a link, otherwise the field
				// is left as it is.
				DocumentLink dl = config.documentLinkValue( "Currency" );
				if( dl != null ) {
					transaction.setValue( "Currency", dl );
				}
			}
			
		} else if(e.getActionCommand().equals( "ValidityChecking" )) {
			
			valid(transaction);
			
		} else if( e.getActionCommand().equals( "AcceptChange" )) {
		
			acceptChange(transaction);
			
		} else if( e.getActionCommand().equals( "BeforeInsert" ) ||
                   e.getActionCommand().equals( "AfterInsert" ) ||
                   e.getActionCommand().equals( "BeforeDelete" )) {
			
		}

	}
	
	/**
	 * Validates the transaction document.
	 */
	protected boolean valid(Document transaction) {
		
		transaction.getApplication();
		
		DocumentValidator docValidator = new DocumentValidator();
		// A null result means the generic validator found nothing, and the document's own validity
		// is used instead.
		DocumentValidity validity = docValidator.validate(transaction);
		
		acceptChange(transaction);
		
		/////////////////////////////////////////////
		/// Add invalidities returned by getValidity
		////////////////////////////////////////////
		if(validity == null) {
			validity = transaction.getValidity();
		} else {
			// Merges invalidities already on the document into the validator's result before
			// storing them back.
			validity.add(transaction.getValidity());
		}
		
		
		///////////////////////
		// Validitystate setzen
		///////////////////////
		if( validity != null ) {
			// Storing the validity is how the failure reaches the caller, since actionPerformed
			// ignores the return value.
			transaction.setValidity( validity );
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Checks whether the change of the document can be accepted.
	 */
	protected boolean acceptChange(Document state) {
		
		// validity is never assigned, so this method returns true and leaves the document
		// unchanged.
		DocumentValidity validity = null;
		
		/////////////////////////
		// Validitystate setzen
		////////////////////////
		if( validity != null ) {
			state.setValidity( validity );
			return false;
		}
		
		return true;
		
	}
	
}
