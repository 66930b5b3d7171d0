/*
 * Backs a module version entity with a datastore document. Version attributes, dates and the file
 * count are read from and written to named fields directly, with dates stored as DateTime and
 * turned into Date on read. The single link to the owning module head is cached in the inherited
 * model, resolved on request and written back by its setter. find, save, remove and reload follow
 * the same document lifecycle as the other document-backed entities, except that remove logs a
 * denied delete without rethrowing it.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.ModuleVersionModel;

import java.util.Date;

public class ModuleVersionDocument extends ModuleVersionModel
    implements DocumentBasedEntity {

    /**
     * The wrapped record; it stays null for an instance built from a datastore only, and every
     * field accessor below dereferences it.
     */
    private Document document;
    private Application application;
    private Datastore datastore;


    /**
     * Keeps only the datastore and its application, which find needs; field and relation methods
     * cannot be used on an instance built this way.
     */
    public ModuleVersionDocument( Datastore datastore ) {

        this.datastore = datastore;
        this.application = datastore.getApplication();
    }


    /**
     * Wraps an existing document and takes the application and datastore from it, so all three
     * fields are set.
     */
    public ModuleVersionDocument( Document document ) {

        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }


    @Override
    public void setModuleHead( ModuleHead entity ) {

        // Cache first, then stored link; a non-null module head must be a ModuleHeadDocument or
        // the cast throws ClassCastException.
        super.setModuleHead( entity );

        // Null clears the relation by storing the Value built from byte 8 in place of a link.
        if( entity == null )
            document.setValue( "ModuleHead", new Value( (byte) 8 ) );
        else
            document.setValue( "ModuleHead", ((ModuleHeadDocument)entity).
                getDocument().createDocumentLink() );
    }


    @Override
    protected void loadModuleHead() {

        try {
            // The loaded module head goes through the overriding setModuleHead, which writes a
            // link to it back into the ModuleHead field.
            setModuleHead( (ModuleHead) DocumentEntityFactory.load(
                document.documentLinkValue( "ModuleHead" ),
                application  ) );
        }
        catch( BrokenLinkException ex ) {
            // On a broken link setModuleHead is never called, so the cached module head is left as
            // it was.
            application.log( ex );
        }
    }


    public String getName() {

        return document.stringValue( "Name" );
    }


    public void setName( String name ) {

        document.setValue( "Name", name );
    }


    public String getVersionNumber() {

        return document.stringValue( "VersionNumber" );
    }


    public void setVersionNumber( String versionNumber ) {

        document.setValue( "VersionNumber", versionNumber );
    }


    public String getDescription() {

        return document.stringValue( "Description" );
    }


    public void setDescription( String description ) {

        document.setValue( "Description", description );
    }


    public Date getVersionDate() {

        return document.dateTimeValue( "VersionDate" ).getTime();
    }


    public void setVersionDate( Date versionDate ) {

        // The Date is wrapped in a DateTime before it is stored; the getters convert it back with
        // getTime.
        document.setValue( "VersionDate", new DateTime( versionDate ) );
    }


    public String getVersionState() {

        return document.stringValue( "VersionState" );
    }


    public void setVersionState( String versionState ) {

        document.setValue( "VersionState", versionState );
    }


    public Date getValidFrom() {

        return document.dateTimeValue( "ValidFrom" ).getTime();
    }


    public void setValidFrom( Date validFrom ) {

        document.setValue( "ValidFrom", new DateTime( validFrom ) );
    }


    /**
     * A version counts as released from the day it is valid; null while ValidFrom is empty.
     */
    public Date getReleaseDate() {

        // Reads ValidFrom, the same field getValidFrom converts.
        DateTime validFrom = document.dateTimeValue( "ValidFrom" );
        return validFrom == null ? null : validFrom.getTime();
    }


    public Date getValidTo() {

        return document.dateTimeValue( "ValidTo" ).getTime();
    }


    public void setValidTo( Date validTo ) {

        document.setValue( "ValidTo", new DateTime( validTo ) );
    }


    public String getReleaseIndex() {

        return document.stringValue( "ReleaseIndex" );
    }


    public void setReleaseIndex( String releaseIndex ) {

        document.setValue( "ReleaseIndex", releaseIndex );
    }


    public String getPatch() {

        return document.stringValue( "Patch" );
    }


    public void setPatch( String patch ) {

        document.setValue( "Patch", patch );
    }


    public String getRules() {

        return document.stringValue( "Rules" );
    }


    public void setRules( String rules ) {

        document.setValue( "Rules", rules );
    }


    public int getNumberOfFiles() {

        return document.intValue( "NumberOfFiles" );
    }


    public void setNumberOfFiles( int numberOfFiles ) {

        document.setValue( "NumberOfFiles", numberOfFiles );
    }


    public String getNote() {

        return document.stringValue( "Note" );
    }


    public void setNote( String note ) {

        document.setValue( "Note", note );
    }


    @Override
    public String getId() {

        // The identifier comes from the Id field, not from Name or VersionNumber.
        return document.stringValue( "Id" );
    }


    @Override
    public String getCaption( boolean includeType ) {

        return document.getDisplayName( includeType );
    }


    @Override
    public Entity find( String id ) {

        // Builds a link to the ModuleVersion document keyed by id in this entity's datastore, with
        // access control switched off on the link.
        DocumentLink link = new DocumentLink(
            ".",
            datastore.getName(),
            "ModuleVersion",
            Value.create( id ) );
        link.setAccessControl( false );

        // A denied read and a missing document both yield null rather than an exception.
        try {
            Document document = application.getDocument( link );
            return new ModuleVersionDocument( document );
        }
        catch( AccessException ex ) {
            return null;
        }
        catch( DataNotFoundException ex ) {
            return null;
        }
    }


    @Override
    public Document getDocument() {

        return document;
    }


    @Override
    public void save() throws ApplicationException, DatastoreException {

        document.save( true );
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException {

        try {
            document.delete( true, true );
        }
        catch( AccessException ex ) {
            // A denied delete is only logged here; remove then returns normally and the caller
            // receives no exception for it.
            document.getApplication().log( ex );
        }
    }


    @Override
    public void reload() throws DatastoreException {

        document.reload();

        // The super setter clears only the model cache; the overriding setModuleHead would also
        // write the byte-8 Value over the link just reloaded.
        super.setModuleHead( null );
    }


    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

}
