/*
 * Backs a release-version entity with a stored document. Each scalar getter and setter reads or
 * writes one named field of that document directly. Linked entities are resolved through
 * DocumentEntityFactory and handed to the inherited model setters. The load methods fill the
 * model-side references from the document's link fields, and reload refreshes the document and
 * then drops those cached references again. Saving, deleting, state display and figure
 * recalculation go straight to the document. find builds a lookup link from the datastore name and
 * an id, and wraps the fetched document in a new instance.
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
import de.norvovex.pmkernel.model.ReleaseVersionModel;

import java.awt.Color;

public class ReleaseVersionDocument extends ReleaseVersionModel implements DocumentBasedEntity {


    /**
     * Source of every field value; only the Document constructor sets it.
     */
    private Document document;
    private Application application;
    /**
     * Its name is the datastore part of the link that find builds.
     */
    private Datastore datastore;


    /**
     * Leaves document unset, so only methods that need just datastore and application, such as
     * find, can work on an instance built this way.
     */
    public ReleaseVersionDocument( Datastore datastore ) {
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }


    public ReleaseVersionDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }


    /**
     * Updates the model reference first, then mirrors it into the document. A null entity stores a
     * Value built from byte 8 instead of a link. Any other entity must be a ReleaseHeadDocument,
     * because its document supplies the stored link; another ReleaseHead implementation fails the
     * cast after the model has already changed.
     */
    @Override
    public void setReleaseHead( de.norvovex.pmkernel.ReleaseHead entity ) {
        super.setReleaseHead( entity );
        if ( entity == null ) {
            document.setValue( "ReleaseHead", new Value( (byte) 8 ) );
        } else {
            document.setValue( "ReleaseHead", ((ReleaseHeadDocument) entity).getDocument().createDocumentLink() );
        }
    }


    /**
     * Resolves the single ReleaseHead link. On a broken link the error is logged and the setter is
     * not called, so the previous reference stays. Because the overriding setter runs, a
     * successful load also writes the link back into the document.
     */
    protected void loadReleaseHead() {
        try {
            setReleaseHead( (de.norvovex.pmkernel.ReleaseHead) DocumentEntityFactory.load( document, "ReleaseHead" ) );
        } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public String getName() {
        return document.stringValue( "Name" );
    }


    public void setName( String name ) {
        document.setValue( "Name", name );
    }


    public String getDescription() {
        return document.stringValue( "Description" );
    }


    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }


    public String getVersionNumber() {
        return document.stringValue( "VersionNumber" );
    }


    public void setVersionNumber( String versionNumber ) {
        document.setValue( "VersionNumber", versionNumber );
    }


    /**
     * Turns the stored DateTime back into a java.util.Date. The other date getters below work the
     * same way, and the date setters wrap the given Date in a DateTime.
     */
    public java.util.Date getVersionDate() {
        return (java.util.Date) document.dateTimeValue( "VersionDate" ).getTime();
    }


    public void setVersionDate( java.util.Date versionDate ) {
        document.setValue( "VersionDate", new com.infodesire.v20.util.DateTime( versionDate ) );
    }


    public java.util.Date getValidFrom() {
        return (java.util.Date) document.dateTimeValue( "ValidFrom" ).getTime();
    }


    public void setValidFrom( java.util.Date validFrom ) {
        document.setValue( "ValidFrom", new com.infodesire.v20.util.DateTime( validFrom ) );
    }


    public java.util.Date getValidTo() {
        return (java.util.Date) document.dateTimeValue( "ValidTo" ).getTime();
    }


    public void setValidTo( java.util.Date validTo ) {
        document.setValue( "ValidTo", new com.infodesire.v20.util.DateTime( validTo ) );
    }


    public java.util.Date getInstallationDate() {
        return (java.util.Date) document.dateTimeValue( "InstallationDate" ).getTime();
    }


    public void setInstallationDate( java.util.Date installationDate ) {
        document.setValue( "InstallationDate", new com.infodesire.v20.util.DateTime( installationDate ) );
    }


    /**
     * Builds the list by loading each collection index through DocumentEntityFactory. A broken
     * link is logged and skipped, so the list can be shorter than the collection: three entries
     * with the second one broken give a list holding entries 0 and 2. Projects, Jobs, Include,
     * Exclude and ModuleVersions below are filled the same way.
     */
    protected void loadInstallationBy() {
        EntityListImpl installationBy = new EntityListImpl();
        Collection collection = document.collectionValue( "InstallationBy" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                installationBy.add( DocumentEntityFactory.load( document, "InstallationBy", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setInstallationBy( installationBy );
    }


    public String getInstallationType() {
        return document.stringValue( "InstallationType" );
    }


    public void setInstallationType( String installationType ) {
        document.setValue( "InstallationType", installationType );
    }


    /**
     * Stored and returned as an int field.
     */
    public int getLicenceAmount() {
        return document.intValue( "LicenceAmount" );
    }


    public void setLicenceAmount( int licenceAmount ) {
        document.setValue( "LicenceAmount", licenceAmount );
    }


    public java.util.Date getLicenceBegin() {
        return (java.util.Date) document.dateTimeValue( "LicenceBegin" ).getTime();
    }


    public void setLicenceBegin( java.util.Date licenceBegin ) {
        document.setValue( "LicenceBegin", new com.infodesire.v20.util.DateTime( licenceBegin ) );
    }


    public java.util.Date getLicenceEnd() {
        return (java.util.Date) document.dateTimeValue( "LicenceEnd" ).getTime();
    }


    public void setLicenceEnd( java.util.Date licenceEnd ) {
        document.setValue( "LicenceEnd", new com.infodesire.v20.util.DateTime( licenceEnd ) );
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


    protected void loadProjects() {
        EntityListImpl projects = new EntityListImpl();
        Collection collection = document.collectionValue( "Projects" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                projects.add( DocumentEntityFactory.load( document, "Projects", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setProjects( projects );
    }


    protected void loadJobs() {
        EntityListImpl jobs = new EntityListImpl();
        Collection collection = document.collectionValue( "Jobs" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                jobs.add( DocumentEntityFactory.load( document, "Jobs", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setJobs( jobs );
    }


    protected void loadInclude() {
        EntityListImpl include = new EntityListImpl();
        Collection collection = document.collectionValue( "Include" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                include.add( DocumentEntityFactory.load( document, "Include", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setInclude( include );
    }


    protected void loadExclude() {
        EntityListImpl exclude = new EntityListImpl();
        Collection collection = document.collectionValue( "Exclude" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                exclude.add( DocumentEntityFactory.load( document, "Exclude", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setExclude( exclude );
    }


    protected void loadModuleVersions() {
        EntityListImpl moduleVersions = new EntityListImpl();
        Collection collection = document.collectionValue( "ModuleVersions" );

        for ( int i=0; i<collection.size(); i++ ) {
            Value value = collection.get( i );
            DocumentLink link =  value.documentLinkValue();

            try {
                moduleVersions.add( DocumentEntityFactory.load( document, "ModuleVersions", i ) );
            } catch ( de.norvovex.pmkernel.exceptions.BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setModuleVersions( moduleVersions );
    }


    /**
     * The identifier comes from the document's Id field.
     */
    public String getId() {
        return document.stringValue( "Id" );
    }


    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }


    /**
     * Does not use this instance's document. It addresses a ReleaseVersion in the same datastore
     * by id, with access control turned off. It returns null when the fetch fails with
     * AccessException or DataNotFoundException. The local document shadows the field.
     */
    public de.norvovex.pmkernel.Entity find( String id ) {
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "ReleaseVersion", Value.create( id ) );
        link.setAccessControl( false );

        try {
            Document document = application.getDocument( link );
            return new ReleaseVersionDocument( document );
        } catch ( AccessException ex ) {
            return null;
        } catch ( DataNotFoundException ex ) {
            return null;
        }
    }


    public Document getDocument() { return document; }


    /**
     * ApplicationException and DatastoreException raised while saving reach the caller unchanged.
     */
    public void save()
        throws ApplicationException, DatastoreException {

        document.save( true );
    }


    /**
     * An AccessException during deletion is logged rather than thrown; ApplicationException and
     * DatastoreException still propagate.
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
     * Refreshes the document first, then clears every cached linked-entity reference in the model,
     * so entities resolved before the refresh are not kept.
     */
    public void reload()
        throws DatastoreException {

        document.reload();
        super.setExclude( null );
        super.setInclude( null );
        super.setInstallationBy( null );
        super.setJobs( null );
        super.setModuleVersions( null );
        super.setProjects( null );
        // super is called so the null is not mirrored into the freshly reloaded document, which
        // the overridden setReleaseHead would do by writing the byte 8 value.
        super.setReleaseHead( null );
    }


    public LocalizedString getStateValue() {
        return document.getStateValue();
    }


    public Color getStateColor() {
        return document.getStateColor();
    }


    /**
     * Passes all three arguments through unchanged and returns the document's result as is.
     */
    public boolean recalculateFigures(
        FigureAgeDefinition age,
        boolean onlyVisible,
        boolean recalculateOutdated
    ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }



}
