/*
 * Adapts a platform Document to the unit entity model: each getter and setter reads or writes one
 * named field of the wrapped document, and persistence, validation, state and figure calls are
 * passed straight to it. The Document constructor takes the application and datastore from the
 * document itself. The Datastore constructor leaves the document unset, so field and persistence
 * methods must only be used on instances built from a Document or returned by find.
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
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.model.UnitModel;

import java.awt.Color;

public class UnitDocument extends UnitModel implements DocumentBasedEntity {
    
    
    /**
     * Null for instances built from a Datastore, and every field accessor and persistence method
     * dereferences it.
     */
    private Document document;
    private Application application;
    private Datastore datastore;
    
    
    public UnitDocument( Datastore datastore ) {
        this.datastore = datastore;
        application = datastore.getApplication();
    }
    
    
    public UnitDocument( Document document ) {
        this.document = document;
        application = document.getApplication();
        datastore = document.getDatastore();
    }
    
    
    
    /*
     * Unit (Entity)
    */
    
    
    @Override public String getId() {
        return document.stringValue( "Unit" );
    }
    
    
    @Override public void setId( String id ) {
        document.setValue( "Unit", id );
    }
    
    
    @Override public String getDescription() {
        return document.stringValue( "Description" );
    }
    

    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }
    
    
    
    /*
     * Convenience
     */
    
    
    @Override public String getCaption( boolean includeTypeCaption ) {
        return document.getDisplayName( includeTypeCaption );
    }
    
    
    /**
     * Looks up the unit whose "Unit" key equals id in this instance's datastore, with access
     * control switched off on the link. It returns a new wrapper around the found document, or
     * null when access is refused or no such document exists. It uses only application and
     * datastore, so it also works on a Datastore-built instance.
     */
    public Entity find( String id ) {
        DocumentLink link = new DocumentLink( 
            ".",
            datastore.getName(),
            "Unit",
            Value.create( id ) );
        link.setAccessControl( false );
        
        try {
            Document document = application.getDocument( link );
            return new UnitDocument( document );
        } catch( AccessException ex ) {
            return null;
        } catch( DataNotFoundException ex ) {
            return null;
        }
    }
    

    
    /*
     * DocumentBasedEntity
     */
    
    
    public Document getDocument() {
        return document;
    }
    
    
    public void save() throws ApplicationException, DatastoreException {
        document.save( true, false );
    }
    
    
    public void remove() 
    throws 
        ApplicationException, 
        DatastoreException 
    {
        // An AccessException from delete is logged and swallowed, so the caller sees a normal
        // return even when nothing was deleted; other failures propagate as declared.
        try {
            document.delete( 
                true, true, ArchiveManagerContainer.DEFAULT );
        } catch( AccessException ex ) {
            document.getApplication().log( ex );
        }
    }
    
    
    @Override public DocumentValidity checkValid() {
        // validate must run before getValidity so the returned validity reflects the current field
        // values.
        document.validate();
        return document.getValidity();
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
        FigureAgeDefinition age, 
        boolean onlyVisible, 
        boolean recalculateOutdated )
    {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

}
