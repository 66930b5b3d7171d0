/*
 * Splits a payment on a foreign invoice into the part that belongs to one project. getCosts loads
 * the linked invoice and its lines with access control switched off. It sums the internal and
 * external amounts of the lines linked to the given project and turns those sums into percentages
 * of the payment's InvoiceTotals. It then applies the percentages to the payment's Receipt.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

public class ForeignPayment {
	
	
	/**
	 * The wrapped payment document; every read and the application lookup go through it.
	 */
	protected Document foreignPayment = null;
	
	
	public ForeignPayment( Document foreignPayment ) {
		this.foreignPayment = foreignPayment;
	}
	
	
	public Document getInvoice() {
		Value value = foreignPayment.getValue( "Invoice" );
		
		if( value == null || value.isNull() ) {
			return null;
		}
		
		DocumentLink documentLink = value.documentLinkValue();
		Document document = null;
		Application application = foreignPayment.getApplication();
		
		try {
			document = application.getDocument( documentLink );
		} catch( AccessException ex ) {
			application.handleException( ex );
		} catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}
		
		return document;
	}
	
	
	public de.norvovex.projectile.Cost getCosts( DocumentLink project ) {
		de.norvovex.projectile.Cost cost = null;
		Application application = foreignPayment.getApplication();
		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );
		Document foreignInvoice = null;
		
		DocumentLink foreignInvoiceLink = foreignPayment.documentLinkValue( "Invoice" );
		// The invoice is loaded with access control off on its link, and any access or datastore
		// failure is rethrown as IllegalStateException.
		foreignInvoiceLink.setAccessControl( false );
		
		try {
			foreignInvoice = application.getDocument( foreignInvoiceLink );
		} catch( AccessException ex ) {           
			throw new IllegalStateException( "Cannot read invoice " + foreignInvoiceLink, ex );
		} catch( DatastoreException ex ) {
			throw new IllegalStateException( "Cannot read invoice " + foreignInvoiceLink, ex );
		}
		
		Collection foreignInvoiceLines = foreignInvoice.collectionValue( "ForeignInvoiceLines" );
		foreignInvoice.doubleValue( "InvoiceAmount" );
		double foreignInvoiceBrutto = foreignPayment.doubleValue( "InvoiceTotals" );
		double projectPartInt = 0.0;
		double projectPartExt = 0.0;
		double percentInt = 0.0;
		double percentExt = 0.0;
		
		// Lines that cannot be read are skipped, so they add nothing to either project sum; only
		// lines whose Project link equals the given project contribute.
		for( int i = 0; i < foreignInvoiceLines.size(); i++ ) {
			
			DocumentLink lineLink = foreignInvoiceLines.get( i ).documentLinkValue();
			Document line = null;
			lineLink.setAccessControl( false );
			
			try {
				line = application.getDocument( lineLink );
			} catch( AccessException ex ) {
				continue;
			} catch( DatastoreException ex ) {
				continue;
			}
			
			if( line.documentLinkValue( "Project" ).equals( project ) ) {
				projectPartInt += line.doubleValue( "AmountInternal" );
				projectPartExt += line.doubleValue( "AmountExternal" );
			}
		}
		
		double nettoExternal = 0.0; // Net //
		double bruttoExternal = 0.0; //Brutto//
		
		// The base is the payment's InvoiceTotals, not an invoice field. For example, totals 1000,
		// project internal 250, project external 300 and receipt 800 give 25% and 30%, so netto
		// 200 and brutto 240. A zero base yields Infinity or NaN.
		percentInt = ( projectPartInt * 100 ) / foreignInvoiceBrutto;
		percentExt = ( projectPartExt * 100 ) / foreignInvoiceBrutto;
		
		nettoExternal = ( foreignPayment.doubleValue( "Receipt" ) * percentInt ) / 100;
		bruttoExternal = ( foreignPayment.doubleValue( "Receipt" ) * percentExt ) / 100;
		
		Value value = new Value( 0.0 );
		// Only the brutto and netto external slots carry computed values; the other slots share
		// one zero Value.
		cost = new de.norvovex.projectile.Cost( value, value, value, new Value( bruttoExternal ), value, new Value( nettoExternal ), projectile );
		
		return cost;
		
	}
	
	
}
