/*
 * Exposes a currency record stored as a datastore Document through the CurrencyModel API, with its
 * print constant kept in the "PrintConstant" field. Currencies can be looked up two ways: find
 * resolves a link by id, while findByPrintConstant runs a query on the PrintConstant field. Both
 * are called on an instance built from a Datastore, which has no Document of its own. Both return
 * new instances wrapping the found Document. save, remove, reload and the state and figure methods
 * delegate to that Document.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.CurrencyModel;

import java.awt.Color;

public class CurrencyDocument 
        extends CurrencyModel
        implements DocumentBasedEntity {

    /**
     * Null for finder instances made from a Datastore, while application and datastore are set by
     * both constructors.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    
    
    public CurrencyDocument( Datastore datastore ) {
        this.datastore   = datastore;
        this.application = datastore.getApplication();
    }
    

    
    public CurrencyDocument( Document document ) {
        this.document    = document;
        this.application = document.getApplication();
        this.datastore   = document.getDatastore();
    }
    

    @Override
    public String getId() {
        // The id is the "Currency" field, the same type name find uses in its link.
        return document.stringValue( "Currency" );
    }
    

    
    @Override
    public String getCaption(boolean includeType) {
        return document.getDisplayName( includeType );
    }

    
    /**
     * Note that creating empty CurrencyDocument objects is not supported. A record 
     * must be found in datastore.
     */
    public Entity find(String id) {
    
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "Currency", Value.create( id ) );
        link.setAccessControl(false );
        
        // Denied access and a missing record both return null.
        try {
            
            Document document = application.getDocument( link );
            return new CurrencyDocument( document );
            
        } catch (AccessException ex) {
            return null;
        } catch (DataNotFoundException ex) {
            return null;
        }

    }
    

    /**
     * The "printConstant" is a value used on prints to identify this currency.
     */
    @Override
    public String getPrintConstant() {
        return document.stringValue( "PrintConstant" );
    }
    
    
    /**
     * Set print constant.
     * 
     * See {@link #getPrintConstant()}
     */
    @Override
    public void setPrintConstant( String printConstant ) {
        // Like the other setters, this only changes the Document until save is called.
        this.document.setValue( "PrintConstant", printConstant );
    }
    
    
    /**
     * For internal use and persisting purpose.
     */
    public Document getDocument() {
        return document;
    }
    

    /**
     * Persists this document by using Document.save(true,false)
     */
    public void save() throws ApplicationException, DatastoreException {
        document.save( true, false );
    }


    /**
     * Existing entity in datastore will be deleted.
     */
    public void remove() throws ApplicationException, DatastoreException {
        // A denied delete is logged and swallowed; other exceptions propagate.
        try {
            document.delete(true, true, ArchiveManagerContainer.DEFAULT );
        } catch (AccessException ex) {
            document.getApplication().log(ex);
        }
    }
    
    
    /**
     * Search for currency by its "PrintConstant"
     * @param key That's the Currency.PrintConstant property
     * @return A new CurrencyDocument instance or null, if not found.
     */
    public Currency findByPrintConstant( String key ) {
        
        // Unlike find, this lookup goes through a query, and no AccessException or
        // DataNotFoundException is caught here.
        Query query = Query.create(false, "Currency" );
        
        query.add("PrintConstant", "=", Value.create( key ) );
        
        // The query runs against this instance's datastore, so the finder's datastore decides
        // where currencies are searched.
        CollectionDocument currencies = application.perform( query, datastore );
        
        // With several matches only the first document of the result is wrapped, and an empty
        // result gives null.
        if( currencies.getDocumentCount()>0 ) {
            return new CurrencyDocument( currencies.getDocument(0) );
        } else {
            return null;
        }

    }
    

    
    public void reload() throws DatastoreException {
        // Only the Document is refreshed; no other state is cached here.
        document.reload();
    }
    
    
    
    // For wrapping native Document functionality 
    // ------------------------------------------------------------------------------------------
    
    
    public LocalizedString getStateValue() {
        return document.getStateValue();
    }

    public Color getStateColor() {
        return document.getStateColor();
    }

    
    public boolean recalculateFigures(FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated) {
        // Arguments are passed through unchanged and the Document's result is returned.
        return document.recalculateFigures(age, onlyVisible, recalculateOutdated);
    }
    
    

    
}
