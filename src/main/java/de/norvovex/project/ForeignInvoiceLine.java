/*
 * Wraps one foreign invoice line document and reads its amounts, cash-up flag and linked cost,
 * invoice and project documents, resolving each link through the owning application. getCosts
 * packs the stored amounts into a projectile Cost. getSurchargeForWorkCost looks for a surcharge
 * on the linked project and falls back to that project's customer. The line's header is the linked
 * invoice wrapped as a ForeignInvoice. adoptHeaderRights passes this object to HeaderUtils, which
 * calls getDocument and getHeader back to copy the invoice's rights onto the line.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

public class ForeignInvoiceLine extends ProjectDependantImpl implements HeaderDependant {
	
	
	public ForeignInvoiceLine( Document bobData ) {
		super( bobData );
	}
	
	
	public double getAmountInternal() {
		return bobData.doubleValue( "AmountInternal" );
	}
	
	
	/**
	 * An absent CashUp value counts as false; a present value supplies its boolean.
	 */
	public boolean isCashUp() {
		boolean cashUp = false;
		Value cashUpSet = bobData.getValue( "CashUp" );
		
		if( cashUpSet != null ) {
			cashUp = cashUpSet.booleanValue();
		}
		
		return cashUp;
	}
	
	
	public Document getCost() {
		Value value = bobData.getValue( "Cost" );
		
		if( value == null || value.isNull() ) {
			return null;
		}
		
		DocumentLink documentLink = value.documentLinkValue();
		Document document = null;
		Application application = bobData.getApplication();
		
		// Access and not-found failures go to the application's handler; if that returns, document
		// stays null and null is returned, the same as for an empty link.
		try {
			document = application.getDocument( documentLink );
		} catch( AccessException ex ) {
			application.handleException( ex );
		} catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}
		
		return document;
	}
	
	
	public Header getHeader() {
		Document foreignInvoice = getInvoice();
		
		// With no resolvable invoice there is no header, so HeaderUtils.adoptHeaderRights leaves
		// the line's rights unchanged.
		if( foreignInvoice == null ) {
			return null;
		} else {
			return new ForeignInvoice( foreignInvoice );
		}
	}
	
	
	public Document getInvoice() {
		Value value = bobData.getValue( "Invoice" );
		
		if( value == null || value.isNull() ) {
			return null;
		}
		
		DocumentLink documentLink = value.documentLinkValue();
		Document document = null;
		Application application = bobData.getApplication();
		
		try {
			document = application.getDocument( documentLink );
		} catch( AccessException ex ) {
			application.handleException( ex );
		} catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}
		
		return document;
	}
	
	
	public Document getDocument(){
		return bobData;
	}
	
	
	public Project getProject() {
		// An AccessException falls through to return null, while a DataNotFoundException on the
		// link is rethrown unchecked.
		try{
		return new Project( bobData.followLinks("Project",false,false,true,false) );
        }catch(AccessException ex ){
        } catch( DataNotFoundException ex ) {
		throw new RuntimeException( "Broken link from '"+bobData+"' via"+" Project" );
	    }
        return null;
	}
	
	
	public de.norvovex.projectile.Cost getCosts() {
		de.norvovex.projectile.Cost cost = null;
		double internal = 0.0;
		double nettoExternal = 0.0;
		double bruttoExternal = 0.0;
		Application application = bobData.getApplication();
		Projectile projectile = ( Projectile )application.getComponentOfType( Projectile.class );
		// One zero Value instance fills every Cost slot that this line does not supply.
		Value value = new Value( 0.0 );
		
		internal = bobData.doubleValue("AmountInternal" ) ;
		// The netto external slot is filled from AmountInternal, so AmountInternal 40 and
		// AmountExternal 47.6 give the Cost the values 40, 47.6 and 40.
		nettoExternal = bobData.doubleValue("AmountInternal" ) ;
		bruttoExternal = bobData.doubleValue("AmountExternal" ) ;
		cost = new de.norvovex.projectile.Cost( value, new Value( internal ), value, new Value( bruttoExternal ), value, new Value( nettoExternal ), projectile );
		
		return cost;
	}
	
	/**
	 * The project's own SurchargeForWorkCost wins if it is set. Otherwise the customer's is used,
	 * when the project has that field but it is null. Otherwise the result is 0.0. For example, a
	 * null project value and a customer value of 3.5 give 3.5.
	 */
	public double getSurchargeForWorkCost(){
		double surcharge = 0.0;

		Document line = getDocument();

		if(line != null){
			Application application = line.getApplication();
			if(line.getValue("Project").isNull())
				return surcharge;
			Document projectDoc = null;
			// An AccessException is ignored and other datastore failures are logged; either way
			// projectDoc stays null and 0.0 is returned.
			try{
				projectDoc = line.followLink("Project",false);
			}catch(AccessException exc){
				//Nothing to do for access exceptions. But other exceptions warrant logging.
			}catch(DatastoreException exc){
				application.log(exc);
			}

			if(projectDoc == null)
				return surcharge;

			if(projectDoc.hasValue("SurchargeForWorkCost")){
				if(!projectDoc.getValue("SurchargeForWorkCost").isNull())
					return projectDoc.doubleValue("SurchargeForWorkCost");
				if(!projectDoc.getValue("Customer").isNull()){
					Document customerDoc = null;
					try{
						customerDoc = projectDoc.followLink("Customer",false);
					}catch(AccessException exc){
						//Nothing to do for access exceptions. But other exceptions warrant logging.
					}catch(DatastoreException exc){
						application.log(exc);
					}
					if(customerDoc != null && customerDoc.hasValue("SurchargeForWorkCost") && !customerDoc.getValue("SurchargeForWorkCost").isNull())
						return customerDoc.doubleValue("SurchargeForWorkCost");
				}
			}
		}
		return surcharge;
	}
	

	public void adoptHeaderRights( boolean save ) throws DatastoreException, ApplicationException {
		HeaderUtils.adoptHeaderRights( this, save );
	}
	
	
}
