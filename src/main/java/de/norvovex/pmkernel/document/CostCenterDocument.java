/*
 * Exposes a cost center record stored as a datastore Document through the CostCenterModel API.
 * Each getter and setter reads or writes one named field of the wrapped Document, and the validity
 * dates are converted between DateTime and Date. An instance built from a Datastore holds no
 * Document and is used to look records up with find, which returns a new instance around the found
 * Document. save, remove, reload and the state and figure methods then act on that Document.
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
import de.norvovex.pmkernel.model.CostCenterModel;

import java.awt.Color;
import java.util.Date;

public class CostCenterDocument 
        extends CostCenterModel
        implements DocumentBasedEntity {

    /**
     * Null when the Datastore constructor was used; every accessor below dereferences it, so
     * accessors only work on instances from the Document constructor or from find.
     */
    private Document document;
    private Application application;
    private Datastore datastore;

    
    /**
     * Takes application from the datastore and leaves document unset, giving an instance that is
     * only good for find.
     */
    public CostCenterDocument( Datastore datastore ) {
        this.datastore   = datastore;
        this.application = datastore.getApplication();
    }
    
    
    
    /**
     * Both application and datastore come from the Document, so they always belong to the record
     * being wrapped.
     */
    public CostCenterDocument( Document document ) {
        this.document    = document;
        this.application = document.getApplication();
        this.datastore   = document.getDatastore();
    }

    
    
    @Override
    public String getId() {
        // The id is the value of the "CostCenter" field, the same type name find uses in its link.
        return document.stringValue( "CostCenter" );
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
    public String getBookingID() {
        return document.stringValue( "BookingID" );
    }
    

    @Override
    public void setBookingID(String bookingID) {
        document.setValue( "BookingID", bookingID );
    }
    
    
    @Override
    public Date getValidBeginDate() {
        DateTime date = document.dateTimeValue( "ValidBeginDate" );
        // An unset field comes back as null instead of a DateTime and is passed on as a null Date.
        if( date == null ) return null;
        return date.getTime();
    }
    
    
    @Override
    public void setValidBeginDate( Date validBeginDate ) {
        document.setValue( "ValidBeginDate", new DateTime( validBeginDate ) );
    }

    
    @Override
    public Date getValidEndDate() {
        DateTime date = document.dateTimeValue( "ValidEndDate" );
        if( date == null ) return null;
        return date.getTime();
    }

    
    @Override
    public void setValidEndDate( Date validEndDate ) {
        document.setValue( "ValidEndDate", new DateTime( validEndDate ) );
    }

    
    /**
     * @return A short text explaining the CostCenter.
     */
    @Override
    public String getShortText() {
        return document.stringValue( "ShortText" );
    }

    
    /**
     * @param shortText A short text explaining the CostCenter.
     */
    @Override
    public void setShortText( String shortText ) {
        document.setValue( "ShortText", shortText );
    }
    
    
    /**
     * @return An optional note on this CostCenter.
     */
    @Override
    public String getNote() {
        return document.stringValue( "Note" );
    }
    
    
    /**
     * @param note An optional note on this CostCenter.
     */
    @Override
    public void setNote( String note ) {
        document.setValue( "Note", note );
    }
    
    
    @Override
    public String getCaption(boolean includeType) {
        return document.getDisplayName( includeType );
    }

    
    /**
     * Note that creating empty CostCenterDocument objects is not supported. A record 
     * must be found in datastore.
     */
    public Entity find(String id) {
    
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "CostCenter", Value.create( id ) );
        link.setAccessControl(false );
        
        // A denied lookup and a missing record both yield null, so callers cannot tell them apart;
        // no other exception is caught here.
        try {
            
            Document document = application.getDocument( link );
            // Returns a fresh wrapper, while this finder instance keeps no document of its own.
            return new CostCenterDocument( document );
            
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
        // The setters above only call setValue on the Document; this is the call that asks the
        // Document to persist those changes.
        document.save( true, false );
    }


    /**
     * Existing entity in datastore will be deleted.
     */
    public void remove() throws ApplicationException, DatastoreException {

        // If access is denied, the AccessException is logged through the Application and
        // swallowed, so the caller sees a normal return and the record may still exist.
        // ApplicationException and DatastoreException still propagate.
        try {
            document.delete(true, true, ArchiveManagerContainer.DEFAULT );
        } catch (AccessException ex) {
            document.getApplication().log(ex);
        }

    }
    
    
    public void reload() throws DatastoreException {
        // Refreshes the wrapped Document from the datastore; this class caches nothing else, so no
        // further state needs resetting.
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

    
    /**
     * Passes all three arguments straight to the Document and returns its boolean result
     * unchanged.
     */
    public boolean recalculateFigures(FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated) {
        return document.recalculateFigures(age, onlyVisible, recalculateOutdated);
    }
    
    
}
