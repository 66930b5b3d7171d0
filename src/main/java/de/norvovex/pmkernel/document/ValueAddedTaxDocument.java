/*
 * Wraps a platform Document as a value-added-tax entity: each property maps one-to-one onto a
 * document field of the same name, so reads return whatever the document currently holds. The
 * "ValueAddedTax" field serves as both the tax value and the entity id, so setValueAddedTax also
 * changes what getId returns and what find matches against. The Datastore constructor leaves the
 * document null, so such an instance is only usable for find; the Document constructor takes the
 * application and datastore from the document.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.ValueAddedTaxModel;

import java.awt.Color;
import java.util.Date;

public class ValueAddedTaxDocument extends ValueAddedTaxModel implements DocumentBasedEntity {
	
	/**
	 * Null when built from a Datastore; all property, persistence and state methods dereference
	 * it.
	 */
	private Document document;
	private Application application;
	private Datastore datastore;
    
    
    public ValueAddedTaxDocument( Datastore datastore ) {
        this.datastore = datastore;
        application = datastore.getApplication();
    }
    
    public ValueAddedTaxDocument( Document document ) {
        this.document = document;
        application = document.getApplication();
        datastore = document.getDatastore();
    }
    
    @Override
	public String getValueAddedTax() {
		return document.stringValue("ValueAddedTax");
	}
    
    @Override
	public void setValueAddedTax(String valueAddedTax) {
    	document.setValue("ValueAddedTax", valueAddedTax);
    	
	}
    
    @Override
	public Date getDate() {
		// Unwraps the platform DateTime stored by setDate back into a java.util.Date.
		return document.dateTimeValue("Date").getTime();
	}
    
    @Override
	public void setDate(Date date) {
    	document.setValue("Date", new DateTime(date));
	}
    
    @Override
	public String getDescription() {
		return document.stringValue("Description");
	}
    
    @Override
	public void setDescription(String description) {
    	document.setValue("Description", description);
	}
    
    @Override
	public String getCountry() {
		return document.stringValue("Country");
	}
    
    @Override
	public void setCountry(String country) {
    	document.setValue("Country", country);
	}
    
    @Override
	public double getTaxAmount() {
    	// Stored as a plain double with no range check here.
    	return document.doubleValue("TaxAmount");
	}
    
    @Override
	public void setTaxAmount(double taxAmount) {
    	document.setValue("TaxAmount", taxAmount);
	}
    
    @Override
	public String getBillexTaxCode() {
		return document.stringValue("BillexTaxCode");
	}
    
    @Override
	public void setBillexTaxCode(String billex) {
    	document.setValue("BillexTaxCode", billex);
	}
   
    @Override
	public String getId() {
		// Reads the same field as getValueAddedTax; there is no separate id field and no matching
		// setId.
		return document.stringValue("ValueAddedTax");
	}
    
    @Override
	public String getCaption(final boolean includeTypeCaption) {
		return document.getDisplayName(includeTypeCaption);
	}
	
	/**
	 * Resolves a link to the ValueAddedTax document keyed by id in this datastore, with access
	 * control turned off on the link. It returns a fresh wrapper, or null when access is refused
	 * or the document does not exist. It needs only application and datastore, so a
	 * Datastore-built instance can call it.
	 */
	public Entity find(String id) {
        DocumentLink link = new DocumentLink( 
            ".", 
            datastore.getName(),
            "ValueAddedTax",
            Value.create( id ) );
        link.setAccessControl( false );
        
        try {
            Document document = application.getDocument( link );
            return new ValueAddedTaxDocument(document);
        } catch( AccessException ex ) {
            return null;
        } catch( DataNotFoundException ex ) {
            return null;
        }
	}
	
	public Document getDocument() {
		return document;
	}
	
	public void save() throws ApplicationException, DatastoreException {
		document.save(true, false);
	}
	
	public void remove() throws ApplicationException, DatastoreException {
        // An AccessException on delete is logged and swallowed, so the method returns normally
        // without deleting; other exceptions propagate.
        try {
            document.delete( 
                true, true, ArchiveManagerContainer.DEFAULT );
        } catch( AccessException ex ) {
            document.getApplication().log( ex );
        }
	}
	
	public void reload() throws DatastoreException {
        document.reload();
	}
	
	public LocalizedString getStateValue() {
		return document.getStateValue();
	}
	
	public Color getStateColor() {
		return document.getStateColor();
	}
	
	public boolean recalculateFigures( 
			final FigureAgeDefinition age, 
			final boolean onlyVisible, 
			final boolean recalculateOutdated) {
		// The flags and the returned boolean are passed through to the document unchanged.
		return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
	}

}
