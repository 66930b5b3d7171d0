/*
 * Exposes a cost record stored as a datastore Document through the CostModel API, with field
 * getters and setters delegating to named Document fields. The parent cost and subcosts become
 * entities only when the load hooks run, through DocumentEntityFactory. reload refreshes the
 * Document and clears both, so the next access loads them again. An instance built from a
 * Datastore has no Document and is used only to find records, and each hit is wrapped in a new
 * instance.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.CostModel;
import de.norvovex.pmkernel.model.EntityListImpl;

import java.awt.Color;

/**
 * Cost entity backed by a datastore Document. The parent cost and subcosts are resolved lazily
 * through the load hooks, from the "ParentCost" and "Subcosts" link fields.
 */
public class CostDocument 
    extends CostModel
    implements DocumentBasedEntity {

    /**
     * Stays null for instances made with the Datastore constructor, which can only be used for
     * find.
     */
    private Document document;
    private Application application;
    private Datastore datastore;

    
    public CostDocument( Datastore datastore ) {
        this.datastore   = datastore;
        this.application = datastore.getApplication();
    }
    
    
    public CostDocument( Document document ) {
        this.document    = document;
        this.application = document.getApplication();
        this.datastore   = document.getDatastore();
    }
    
    
    @Override
    public String getCost() {
        // Same field as getId, so setCost also changes what getId returns.
        return document.stringValue( "Cost" );
    }

    
    @Override
    public void setCost( String cost ) {
        document.setValue( "Cost", cost );
    }
    

    @Override
    public String getDescription() {
        return document.stringValue( "Description" );
    }

    
    @Override
    public void setDescription(String description) {
        document.setValue( "Description", description );
    }

    

    @Override
    protected void loadParentCost() {

        try {
            // On a broken link the exception is logged and setParentCost is not called, so the
            // parent stays as it was before this hook ran.
            setParentCost( (Cost) DocumentEntityFactory.load( document, "ParentCost" ) );
        } catch (BrokenLinkException ex) {
            application.log( ex );
        }
        
    }
    
    
    @Override
    protected void loadSubcosts() {
        
        // A new list is built on each call, so a reload never mixes old and new subcosts.
        EntityListImpl subcosts = new EntityListImpl();
        
        Collection collection = document.collectionValue( "Subcosts" );
        
        // Each index is loaded separately, and a broken link is logged and skipped. The list may
        // therefore be shorter than the collection but keeps its order: three links with the
        // second broken give a list holding the first and third.
        for( int i=0; i<collection.size(); i++ ) {
            
            collection.get(i).documentLinkValue();
            
            try {
                subcosts.add( DocumentEntityFactory.load( document, "Subcosts", i ) );
            } catch (BrokenLinkException ex) {
                application.log( ex );
            }
            
        }
        
        // An empty collection still sets an empty list, not null.
        setSubcosts( subcosts );
        
    }
    
    
    @Override
    public String getDatevCostAccount() {
        return document.stringValue( "DatevCostAccount" );
    }

    
    @Override
    public void setDatevCostAccount(String datevCostAccount) {
        document.setValue( "DatevCostAccount", datevCostAccount );
    }

    
    /**
     * @return An optional note on this Cost.
     */
    @Override
    public String getNote() {
        return document.stringValue( "Note" );
    }
    
    
    /**
     * @param note An optional note on this Cost.
     */
    @Override
    public void setNote( String note ) {
        document.setValue( "Note", note );
    }
    
    
    
    
    @Override
    public String getId() {
        // Reads the same "Cost" field as getCost.
        return document.stringValue( "Cost" );
    }

    
    
    @Override
    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }

    
    /**
     * Note that creating empty CostDocument objects is not supported. A record 
     * must be found in datastore.
     */
    public Entity find(String id) {
    
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "Cost", Value.create( id ) );
        link.setAccessControl(false );
        
        try {
            
            // AccessException and DataNotFoundException both become null; any other exception is
            // not caught here.
            Document document = application.getDocument( link );
            return new CostDocument( document );
            
        } catch (AccessException ex) {
            return null;
        } catch (DataNotFoundException ex) {
            return null;
        }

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
        // Setters only change the wrapped Document; this call asks it to persist them.
        document.save( true, false );
    }


    /**
     * Existing entity in datastore will be deleted.
     */
    public void remove() throws ApplicationException, DatastoreException {

        // A denied delete is logged and swallowed, so the caller gets a normal return;
        // ApplicationException and DatastoreException propagate.
        try {
            document.delete(true, true, ArchiveManagerContainer.DEFAULT );
        } catch (AccessException ex) {
            document.getApplication().log(ex);
        }

    }
    
    
    public void reload() throws DatastoreException {

        // Reloading first means the parent and subcosts cleared below are rebuilt from the
        // refreshed link fields.
        document.reload();
        
        // Set parentCost and subcosts to null to force re-loading from
        // datastore, when calling getParentCost() or getSubcosts().
        super.setParentCost( null );
        super.setSubcosts( null );
        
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
