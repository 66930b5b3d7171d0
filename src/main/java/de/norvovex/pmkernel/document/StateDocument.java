/*
 * Wraps one datastore document as a pmkernel state entity, with each getter and setter reading or
 * writing one named field of that document. The Project and Employee setters first update the
 * cache in StateModel and then write a document link into the matching field. loadProject and
 * loadEmployee resolve the stored links through DocumentEntityFactory and pass the result back
 * through those setters. find looks up another State document by id in the same datastore, and
 * save, remove and reload delegate to the wrapped document.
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

import de.norvovex.pmkernel.model.StateModel;

import java.awt.Color;

/**
 * Entity view over one datastore document; Project and Employee links are cached in the model
 * superclass.
 */
public class StateDocument extends StateModel implements DocumentBasedEntity {


    /**
     * Every accessor except find dereferences this field, so it is set only by the Document
     * constructor.
     */
    private Document document;
    /**
     * Used to log broken links and to fetch documents in find.
     */
    private Application application;
    /**
     * Supplies the datastore name for the links that find builds.
     */
    private Datastore datastore;


    /**
     * Leaves document null; only find works on such an instance.
     */
    public StateDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }


    /**
     * Application and datastore come from the document itself, so find on this instance searches
     * the document's own datastore.
     */
    public StateDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }


    public String getNumber() {
        return document.stringValue( "Number" );
    }


    public void setNumber( String number ) {
        document.setValue( "Number", number );
    }


    /**
     * Caches the link, then writes it to the document. Null writes the byte 8 marker; a non-null
     * entity must be a ProjectDocument.
     */
    public void setProject( de.norvovex.pmkernel.Project entity ) {
        super.setProject( entity );
        if ( entity == null ) {
            document.setValue( "Project", new Value( (byte) 8 ) );
        } else {
            // Any other Project implementation fails this cast with a ClassCastException; the
            // stored link is created from the target's wrapped document.
            document.setValue( "Project", ((ProjectDocument) entity).getDocument().createDocumentLink() );
        }
    }


    /**
     * Going through setProject both caches the resolved entity and writes its link back into the
     * Project field.
     */
    protected void loadProject() {
        try {
            setProject( (de.norvovex.pmkernel.Project) DocumentEntityFactory.load( document, "Project" ) );
        } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
            // On a broken link the exception is only logged and setProject is not called.
            application.log( ex );
        }
    }


    public java.util.Date getReportDate() {
        return (java.util.Date) document.dateTimeValue( "ReportDate" ).getTime();
    }


    public void setReportDate( java.util.Date reportDate ) {
        document.setValue( "ReportDate", new com.infodesire.v20.util.DateTime( reportDate ) );
    }


    public double getState() {
        return document.doubleValue( "State" );
    }


    public void setState( double state ) {
        document.setValue( "State", state );
    }


    /**
     * Same pattern; a non-null entity must be an EmployeeDocument.
     */
    public void setEmployee( de.norvovex.pmkernel.Employee entity ) {
        super.setEmployee( entity );
        if ( entity == null ) {
            document.setValue( "Employee", new Value( (byte) 8 ) );
        } else {
            document.setValue( "Employee", ((EmployeeDocument) entity).getDocument().createDocumentLink() );
        }
    }


    protected void loadEmployee() {
        try {
            // Same flow as loadProject: caches the entity and rewrites the Employee field, or only
            // logs a broken link.
            setEmployee( (de.norvovex.pmkernel.Employee) DocumentEntityFactory.load( document, "Employee" ) );
        } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public String getNote() {
        return document.stringValue( "Note" );
    }


    public void setNote( String note ) {
        document.setValue( "Note", note );
    }


    public String getExplanation() {
        return document.stringValue( "Explanation" );
    }


    public void setExplanation( String explanation ) {
        document.setValue( "Explanation", explanation );
    }


    public String getID() {
        return document.stringValue( "ID" );
    }


    public void setID( String iD ) {
        document.setValue( "ID", iD );
    }


    /**
     * Reads the key field "ID", the same field getID reads.
     */
    public String getId() {
        return document.stringValue( "ID" );
    }


    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }


    /**
     * Access control is off for the lookup; a denied or missing document returns null.
     */
    public de.norvovex.pmkernel.Entity find( String id ) {
        // Targets table "State" in this instance's datastore, keyed by the id wrapped with
        // Value.create.
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "State", Value.create( id ) );
        link.setAccessControl( false );

        try {
            Document document = application.getDocument( link );
            // Each hit yields a new wrapper bound to the fetched document; nothing from this
            // instance is shared.
            return new StateDocument( document );
        } catch ( AccessException ex ) {
            // Both AccessException and DataNotFoundException map to null, so callers cannot tell a
            // denied lookup from a missing one.
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }


    public Document getDocument() { return document; }


    public void save()
        throws ApplicationException, DatastoreException {

        // The two flags are passed through unchanged to the document's save.
        document.save( true, false );
    }


    public void remove()
        throws ApplicationException, DatastoreException {

        try {
            // Only AccessException is logged before it is rethrown; other exceptions propagate
            // without a log entry.
            document.delete( true, true, ArchiveManagerContainer.DEFAULT );
        } catch ( AccessException ex ) {
            document.getApplication().log( ex );
            throw ex;
        }
    }


    /**
     * Super setters bypass the overrides, which would otherwise write null markers into the
     * reloaded document.
     */
    public void reload()
        throws DatastoreException {

        // The document is reloaded before the caches are cleared, so no stale Project or Employee
        // entity from before the reload stays cached.
        document.reload();
        super.setEmployee( null );
        super.setProject( null );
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
        boolean recalculateOutdated
    ) {
        // The result comes straight from the document, with the same three arguments passed
        // through.
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }



}
