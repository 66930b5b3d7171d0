/*
 * Reacts to the lifecycle commands sent to a Credit document. On creation it fills the tax link
 * from the configured country and sets the receipt date, plus a status when a Datev customization
 * exists. On validity checking it keeps the net and gross amounts consistent with the tax rate and
 * warns when the credit exceeds what has been billed on the project. actionPerformed dispatches on
 * the command string, and valid() ends by calling acceptChange() and merging both results into the
 * document's validity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This class is the default action listener for the template Credit.
 *
 * Warning: Edit the method valid() only when you know what you do.
 */
public class ActionListener_Credit implements ExtendedActionListener {

    public ActionListener_Credit() {}

    /**
     * This method is an ExtendedActionListener. It is always called if a
     * special action occurs.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        // The event source is the document the command concerns; a source of any other type fails
        // this cast.
        Document document = (Document) e.getSource();
        if( e.getActionCommand().equals( "AfterCreate" ) ) {
        	Application application = document.getApplication();
        	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
            Document config = projectile.getConfig();
            if( config != null ){
            	Value country = config.getValue( "Country" );
            	if( country != null ){
                    // The tax is looked up for the configured country at the current time; without
                    // a config, a Country value or a matching tax, ValueAddedTax stays unset.
                    Document tax = projectile.getTax( country.stringValue(), application.now(), document );
                    if( tax != null ){
                    	document.setValue( "ValueAddedTax", new DocumentLink( tax ) );
                    }
            	}
            }
    		DateTime today = application.now();
    		document.setValue( "ReceiptDate", new Value( today, (byte) 4 ) );
    		//Set default values for integration of Datev
    		Document datevConfig = projectile.getCustomization( "Datev" );
    		// The defaults below apply only when a Datev customization exists, and each field is
    		// written only when hasValue reports it on the document.
    		if( datevConfig != null ){
        		if( document.hasValue( "ReceiptDate" ) ){
        			document.setValue( "ReceiptDate",  new Value( today, (byte) 4 ) );
        		}
        		if( document.hasValue( "Status" ) ){
        			document.setValue( "Status", new Value( "Not Included" ) );
        		}
    		}
        } else if( e.getActionCommand().equals( "ValidityChecking" ) ) {
        	valid( document );
        } else if( e.getActionCommand().equals( "AcceptChange" ) ){
        	acceptChange( document );
        } else if( e.getActionCommand().equals( "BeforeInsert" ) ){

        } else if( e.getActionCommand().equals( "AfterInsert" ) ){

        } else if( e.getActionCommand().equals( "BeforeUpdate" ) ){

        } else if( e.getActionCommand().equals( "BeforeDelete" ) ){

        } else if( e.getActionCommand().equals( "AfterUpdate" ) ){

        } else if( e.getActionCommand().equals( "AfterDelete" ) ){

        }
    }
    
    protected boolean valid( Document document ){
    	Application application = document.getApplication();
    	Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        DocumentValidator validator = new DocumentValidator();
        // The validator's result may be null; it is extended below rather than replaced.
        DocumentValidity validity = validator.validate( document );
        
        double net = document.doubleValue( "CreditAmount" );
        double gros = document.doubleValue( "AmountTotal" );
        double vat = 0.0;
        Value vatNow = document.getValue( "ValueAddedTax" );
        // Both start as the current tax link; vatOriginal is replaced by the stored value only
        // when the stored copy is reloaded below, so for state 0 both hold the same value.
        Value vatOriginal = document.getValue( "ValueAddedTax" );

		try {
			// A failed tax lookup goes to the application's handler and leaves vat at 0, so the
			// amounts are then computed without tax.
			Document vatDocument = application.getDocument( document.documentLinkValue("ValueAddedTax") );
			if (vatDocument != null)
				vat = vatDocument.doubleValue( "TaxAmount" );
		} catch (Exception ex) {
			application.handleException( ex );
		}

        double netOld = net;
    	double grosOld = gros;

    	try{
			if (document.getState() != 0) {
				// The stored amounts are read from a reloaded copy, so the document being edited
				// keeps its unsaved values.
				Document olddocument = new DocumentImpl(document);
				olddocument.cloneFrom(document, true, false);
				olddocument.reload();
				netOld = olddocument.doubleValue("CreditAmount");
				grosOld = olddocument.doubleValue("AmountTotal");
				vatOriginal = olddocument.getValue("ValueAddedTax");
			} else {
				// With state 0 the old amounts are 0, so any non-zero amount counts as changed.
				netOld = 0.0;
				grosOld = 0.0;
			}
		} catch ( DatastoreException ex ){
			// On a datastore error the old amounts keep the current values, so neither amount
			// counts as changed.
			ExceptionHandler.handle( ex );
		}

        boolean netChanged = net != netOld;
        boolean grosChanged = gros != grosOld;
        boolean vatChanged = !vatOriginal.compareTo( (byte) 0, vatNow );

        // A changed net or tax with a positive net drives the total: net 100 at tax 19 gives 100 *
        // 119 / 100 = 119. Otherwise a changed total drives the net: total 119 at tax 19 gives 119
        // * 100 / 119 = 100. Both results are rounded to 6 places.
        if ((netChanged || vatChanged) && net > 0.0) {
        	Value value = new Value( net * (100 + vat) / 100 );
        	value.round(6);
        	document.setValue("AmountTotal", value);
		} else if (grosChanged || vatChanged) {
        	Value value = new Value( gros * 100 / (100 + vat) );
        	value.round(6);
        	document.setValue("CreditAmount", value);
		}

		// Check if total amount of the credit/correction exceeds the total amount of all billed invoices.
        double creditAmount = 0;
		double billedAmount = 0;
		// A null total counts as a credit of 0, which never exceeds the billed amount.
		if (!document.getValue("AmountTotal").isNull())
			creditAmount = document.doubleValue("AmountTotal");
		Query query = new Query();
		query.setDocumentType( "InvoiceHeader" );
		// Only invoice headers of the same project whose status text equals BILLED are summed;
		// invoices with a null InvoiceTotal add nothing.
		query.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED.toString() ) ) );
		query.addQueryExpression( new QueryExpression( "Project", (byte) 0, document.getValue( "Project" ) ) );
		CollectionDocument result = application.performQuery( query );
		for ( int i = 0; i < result.getDocumentCount(); i++) {
			Document currentInvoice = result.getDocument( i );
			if (!currentInvoice.getValue("InvoiceTotal").isNull()) {
				billedAmount += currentInvoice.doubleValue("InvoiceTotal");
			}
        }
		// This warning is added to what the validator found, or to a new validity. For example, a
		// credit of 500 against 400 billed marks AmountTotal invalid.
		if (billedAmount < creditAmount){
			if (validity == null)
				validity = new DocumentValidity( document, (byte) 1, null );
	    	validity.invalidateField("AmountTotal", (byte) 1,
	    			"The amount of the credit exceeds the total amount of all billed invoices to its project");
		}

    	// acceptChange runs after the credit checks; its validity and the document's are merged
    	// into the result, and any validity at all makes the method return false.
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
