/*
 * Backs a resource-item entity with a stored document. Scalar getters and setters map one-to-one
 * onto named document fields, and the two single-link setters keep the inherited model reference
 * and the document link in step. Load methods resolve the Occupation and Responsible links and the
 * Unit and Employees link collections through DocumentEntityFactory into the model. reload
 * refreshes the document before dropping those cached references. find looks up another resource
 * item in the same datastore by id; save, remove, state and figure calls go straight to the
 * document.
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

import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ResourceItemModel;

import java.awt.Color;

public class ResourceItemDocument extends ResourceItemModel implements DocumentBasedEntity {


    /**
     * Holds all field values; stays unset when the instance is built from a Datastore.
     */
    private Document document;
    private Application application;
    private Datastore datastore;


    /**
     * Without a document, only find, which relies on datastore and application, can work on such
     * an instance.
     */
    public ResourceItemDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }


    public ResourceItemDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }


    public String getResource() {
        return document.stringValue( "Resource" );
    }


    public void setResource( String resource ) {
        document.setValue( "Resource", resource );
    }


    public String getDescription() {
        return document.stringValue( "Description" );
    }


    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }


    /**
     * Amount, PriceInternal and PriceExternal are all stored as double fields.
     */
    public double getAmount() {
        return document.doubleValue( "Amount" );
    }


    public void setAmount( double amount ) {
        document.setValue( "Amount", amount );
    }


    public String getEntity() {
        return document.stringValue( "Entity" );
    }


    public void setEntity( String entity ) {
        document.setValue( "Entity", entity );
    }


    public String getType() {
        return document.stringValue( "Type" );
    }


    public void setType( String type ) {
        document.setValue( "Type", type );
    }


    /**
     * Changes the model first, then the document. A null entity stores a Value built from byte 8
     * instead of a link. Otherwise the entity must be an OccupationDocument to supply the link, or
     * the cast fails after the model has already changed.
     */
    public void setOccupation( de.norvovex.pmkernel.Occupation entity ) {
        super.setOccupation( entity );
        if ( entity == null ) {
            document.setValue( "Occupation", new Value( (byte) 8 ) );
        } else {
            document.setValue( "Occupation", ((OccupationDocument) entity).getDocument().createDocumentLink() );
        }
    }


    /**
     * A broken link is logged and leaves the current Occupation as it was. A successful load also
     * rewrites the link through the overriding setter above.
     */
    protected void loadOccupation() {
        try {
            setOccupation( (de.norvovex.pmkernel.Occupation) DocumentEntityFactory.load( document, "Occupation" ) );
        } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public double getPriceInternal() {
        return document.doubleValue( "PriceInternal" );
    }


    public void setPriceInternal( double priceInternal ) {
        document.setValue( "PriceInternal", priceInternal );
    }


    public double getPriceExternal() {
        return document.doubleValue( "PriceExternal" );
    }


    public void setPriceExternal( double priceExternal ) {
        document.setValue( "PriceExternal", priceExternal );
    }


    /**
     * The stored DateTime is turned back into a java.util.Date; setStart and the End pair use the
     * same conversion in reverse.
     */
    public java.util.Date getStart() {
        return (java.util.Date) document.dateTimeValue( "Start" ).getTime();
    }


    public void setStart( java.util.Date start ) {
        document.setValue( "Start", new com.infodesire.v20.util.DateTime( start ) );
    }


    public java.util.Date getEnd() {
        return (java.util.Date) document.dateTimeValue( "End" ).getTime();
    }


    public void setEnd( java.util.Date end ) {
        document.setValue( "End", new com.infodesire.v20.util.DateTime( end ) );
    }


    /**
     * Follows the same scheme as setOccupation, but the entity must be an EmployeeDocument.
     */
    public void setResponsible( de.norvovex.pmkernel.Employee entity ) {
        super.setResponsible( entity );
        if ( entity == null ) {
            document.setValue( "Responsible", new Value( (byte) 8 ) );
        } else {
            document.setValue( "Responsible", ((EmployeeDocument) entity).getDocument().createDocumentLink() );
        }
    }


    protected void loadResponsible() {
        try {
            setResponsible( (de.norvovex.pmkernel.Employee) DocumentEntityFactory.load( document, "Responsible" ) );
        } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public String getFiliale() {
        return document.stringValue( "Filiale" );
    }


    public void setFiliale( String filiale ) {
        document.setValue( "Filiale", filiale );
    }


    /**
     * Loads each Unit entry by index. Broken links are logged and skipped, so with four entries
     * and one broken link the model receives three entities. loadEmployees repeats this for the
     * Employees collection.
     */
    protected void loadUnit() {
        EntityListImpl unit = new EntityListImpl();
        Collection collection = document.collectionValue( "Unit" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                unit.add( DocumentEntityFactory.load( document, "Unit", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setUnit( unit );
    }


    protected void loadEmployees() {
        EntityListImpl employees = new EntityListImpl();
        Collection collection = document.collectionValue( "Employees" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                employees.add( DocumentEntityFactory.load( document, "Employees", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setEmployees( employees );
    }


    public boolean getOverlap() {
        return document.booleanValue( "Overlap" );
    }


    public void setOverlap( boolean overlap ) {
        document.setValue( "Overlap", overlap );
    }


    public String getNote() {
        return document.stringValue( "Note" );
    }


    public void setNote( String note ) {
        document.setValue( "Note", note );
    }


    /**
     * The identifier is read from the field named ResourceItem, not from a field named Id.
     */
    public String getId() {
        return document.stringValue( "ResourceItem" );
    }


    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }


    /**
     * Addresses a ResourceItem in this datastore by id, with access control turned off. It returns
     * null on AccessException or DataNotFoundException. The local document shadows the field.
     */
    public de.norvovex.pmkernel.Entity find( String id ) {
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "ResourceItem", Value.create( id ) );
        link.setAccessControl( false );

        try {
            Document document = application.getDocument( link );
            return new ResourceItemDocument( document );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }


    public Document getDocument() { return document; }


    /**
     * Calls the two-argument save with true and false; its ApplicationException and
     * DatastoreException reach the caller.
     */
    public void save()
        throws ApplicationException, DatastoreException {

        document.save( true, false );
    }


    /**
     * An AccessException from the delete is logged, not thrown; the other declared exceptions
     * propagate.
     */
    public void remove()
        throws ApplicationException, DatastoreException {

        try {
            document.delete( true, true, ArchiveManagerContainer.DEFAULT );
        } catch ( AccessException ex ) {
            document.getApplication().log( ex );
        }
    }


    /**
     * After the refresh, the four cached link references are cleared through super. This keeps the
     * overriding setOccupation and setResponsible from writing the byte 8 value into the reloaded
     * document.
     */
    public void reload()
        throws DatastoreException {

        document.reload();
        super.setEmployees( null );
        super.setOccupation( null );
        super.setResponsible( null );
        super.setUnit( null );
    }


    public LocalizedString getStateValue() {
        return document.getStateValue();
    }


    public Color getStateColor() {
        return document.getStateColor();
    }


    /**
     * Delegates directly and returns whatever the document reports.
     */
    public boolean recalculateFigures(
        FigureAgeDefinition age,
        boolean onlyVisible,
        boolean recalculateOutdated
    ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }



}
