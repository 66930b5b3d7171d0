/*
 * Exposes a cost unit record stored as a datastore Document through the CostUnitModel API. Each
 * getter or setter maps to one named Document field, with DateBegin and DateEnd converted between
 * DateTime and Date. Instances created from a Datastore carry no Document and serve only for find,
 * which wraps a found record in a new instance. save, remove, reload and the state and figure
 * methods all delegate to the wrapped Document.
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
import de.norvovex.pmkernel.model.CostUnitModel;

import java.awt.Color;
import java.util.Date;

public class CostUnitDocument 
        extends CostUnitModel
        implements DocumentBasedEntity {

    /**
     * Null for finder instances created from a Datastore.
     */
    private Document document;
    private Application application;
    private Datastore datastore;

    
    public CostUnitDocument( Datastore datastore ) {
        this.datastore   = datastore;
        this.application = datastore.getApplication();
    }
    

    
    public CostUnitDocument( Document document ) {
        this.document    = document;
        this.application = document.getApplication();
        this.datastore   = document.getDatastore();
    }

    
    
    public String getDescription() {
        return document.stringValue( "Description" );
    }

    
    public void setDescription(String description) {
        document.setValue( "Description", description );
    }

    
    @Override
    public Date getBegin() {
        // Expects DateBegin to hold a value, since getTime is called on the result directly.
        return document.dateTimeValue( "DateBegin" ).getTime();
    }

    
    @Override
    public void setBegin(Date begin) {
        document.setValue( "DateBegin", new DateTime( begin ) );
    }

    
    @Override
    public Date getEnd() {
        // Expects DateEnd to hold a value, for the same reason.
        return document.dateTimeValue( "DateEnd" ).getTime();
    }

    
    @Override
    public void setEnd(Date end) {
        document.setValue( "DateEnd", new DateTime( end ) );
    }

    
    @Override
    public String getId() {
        // The id is the "CostUnit" field, the same type name find uses in its link.
        return document.stringValue( "CostUnit" );
    }

    
    @Override
    public String getCaption(boolean includeType) {
        // includeType is handed to the Document's display name unchanged.
        return document.getDisplayName(includeType);
    }

    
    /**
     * Note that creating empty CostUnitDocument objects is not supported. A record 
     * must be found in datastore.
     */
    public Entity find(String id) {
    
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "CostUnit", Value.create( id ) );
        link.setAccessControl(false );
        
        // Access denial and a missing record both give null; other exceptions pass through.
        try {
            
            Document document = application.getDocument( link );
            return new CostUnitDocument( document );
            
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
        // Changes made by the setters stay on the Document until this call.
        document.save( true, false );
    }


    /**
     * Existing entity in datastore will be deleted.
     */
    public void remove() throws ApplicationException, DatastoreException {

        // An AccessException is only logged, so a denied delete returns normally;
        // ApplicationException and DatastoreException propagate.
        try {
            document.delete(true, true, ArchiveManagerContainer.DEFAULT );
        } catch (AccessException ex) {
            document.getApplication().log(ex);
        }

    }
    
    
    public void reload() throws DatastoreException {
        // Only the Document is refreshed; this class holds no derived state to reset.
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
