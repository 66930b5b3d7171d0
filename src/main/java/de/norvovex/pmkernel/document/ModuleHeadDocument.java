/*
 * Backs a module head entity with a datastore document. Plain attributes such as name, type and
 * the current version number are read from and written to named fields directly. Relation lists
 * and the single parent and supplier links are cached in the inherited model and filled by load
 * methods that resolve stored links through DocumentEntityFactory. Most list loaders share one
 * pattern, resolving each link in a named collection and logging and skipping broken ones;
 * versions are collected into a sorted set instead. The parent and supplier setters keep cache and
 * stored link in step, and reload refreshes the document and clears every cached relation.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ModuleHeadModel;

import java.util.SortedSet;
import java.util.TreeSet;

public class ModuleHeadDocument extends ModuleHeadModel
    implements DocumentBasedEntity {

    /**
     * The wrapped record; it stays null for an instance built from a datastore only, and every
     * field accessor below dereferences it.
     */
    private Document document;
    private Application application;
    private Datastore datastore;


    /**
     * Keeps only the datastore and its application, which find needs; the document stays null, so
     * field and relation methods cannot be used on such an instance.
     */
    public ModuleHeadDocument( Datastore datastore ) {

        this.datastore = datastore;
        this.application = datastore.getApplication();
    }


    /**
     * Wraps an existing document and takes the application and datastore from it, so all three
     * fields are set.
     */
    public ModuleHeadDocument( Document document ) {

        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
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


    public String getType() {

        return document.stringValue( "Type" );
    }


    public void setType( String type ) {

        document.setValue( "Type", type );
    }


    @Override
    protected void loadKeywords() {

        // Each link in the Keywords collection is resolved in order and added to a list bound to
        // this entity; with four links of which one is broken, the model receives three keywords.
        EntityListImpl keywords = new EntityListImpl( this );
        Collection c = document.collectionValue( "Keywords" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                keywords.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                // A broken link is logged and skipped so the remaining links still load; this is
                // the same handling used by every list loader here.
                application.log( ex );
            }
        }

        // The model gets the list only after the loop, so it never sees a partly filled relation.
        setKeywords( keywords );
    }


    @Override
    public void setParent( ModuleHead entity ) {

        // Cache first, then stored link; a non-null parent must be a ModuleHeadDocument or the
        // cast throws ClassCastException.
        super.setParent( entity );

        // Null clears the relation by storing the Value built from byte 8 in place of a link.
        if( entity == null )
            document.setValue( "Parent", new Value( (byte) 8 ) );
        else
            document.setValue( "Parent", ((ModuleHeadDocument)entity).
                getDocument().createDocumentLink() );
    }


    @Override
    protected void loadParent() {

        try {
            // The loaded parent goes through the overriding setParent, which writes a link to it
            // back into the Parent field.
            setParent( (ModuleHead) DocumentEntityFactory.load(
                document.documentLinkValue( "Parent" ),
                application  ) );
        }
        catch( BrokenLinkException ex ) {
            // On a broken link setParent is never called and the cached parent is left as it was.
            application.log( ex );
        }
    }


    @Override
    protected void loadSubModules() {

        EntityListImpl subModules = new EntityListImpl( this );
        // Reads the SubModules collection, which is stored separately from the single Parent link
        // of each module.
        Collection c = document.collectionValue( "SubModules" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                // Sub-modules keep the collection's order, minus any broken links.
                subModules.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setSubModules( subModules );
    }


    @Override
    protected void loadInformed() {

        EntityListImpl informed = new EntityListImpl( this );
        Collection c = document.collectionValue( "Informed" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                // Whatever DocumentEntityFactory returns for a link is added as it is; this loop
                // checks neither the type nor null of the loaded entity.
                informed.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setInformed( informed );
    }


    @Override
    protected void loadDevelopers() {

        EntityListImpl developers = new EntityListImpl( this );
        // An empty Developers collection yields an empty list rather than null.
        Collection c = document.collectionValue( "Developers" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                // Each element is read with documentLinkValue, so the Developers collection is
                // expected to hold links only.
                developers.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setDevelopers( developers );
    }


    @Override
    protected void loadTesters() {

        EntityListImpl testers = new EntityListImpl( this );
        Collection c = document.collectionValue( "Testers" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                // Testers load the same way as developers, from their own Testers collection.
                testers.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setTesters( testers );
    }


    @Override
    protected void loadApprovers() {

        EntityListImpl approvers = new EntityListImpl( this );
        Collection c = document.collectionValue( "Approvers" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                // This loop does not filter duplicate links; a link listed twice is loaded twice.
                approvers.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setApprovers( approvers );
    }


    @Override
    protected void loadProjects() {

        EntityListImpl projects = new EntityListImpl( this );
        Collection c = document.collectionValue( "Projects" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                projects.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        // The cached list replaces any earlier one in a single setProjects call after all links
        // are resolved.
        setProjects( projects );
    }


    @Override
    protected void loadDependentModuleHeads() {

        EntityListImpl dependentModuleHeads = new EntityListImpl( this );
        // The two dependency directions live in separate collections, DependentModuleHeads and
        // DependsOnModuleHeads, and each is loaded on its own.
        Collection c = document.collectionValue( "DependentModuleHeads" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                dependentModuleHeads.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setDependentModuleHeads( dependentModuleHeads );
    }


    @Override
    protected void loadDependsOnModuleHeads() {

        EntityListImpl dependsOnModuleHeads = new EntityListImpl( this );
        // Read independently of loadDependentModuleHeads, so the two lists are not cross-checked
        // against each other.
        Collection c = document.collectionValue( "DependsOnModuleHeads" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                dependsOnModuleHeads.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setDependsOnModuleHeads( dependsOnModuleHeads );
    }


    @Override
    protected void loadJobs() {

        EntityListImpl jobs = new EntityListImpl( this );
        // Jobs are loaded link by link from the Jobs collection with the shared
        // skip-on-broken-link handling.
        Collection c = document.collectionValue( "Jobs" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                jobs.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setJobs( jobs );
    }


    @Override
    protected void loadTickets() {

        EntityListImpl tickets = new EntityListImpl( this );
        // Tickets follow the same pattern from the Tickets collection.
        Collection c = document.collectionValue( "Tickets" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                tickets.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        setTickets( tickets );
    }


    public String getObtainingMode() {

        return document.stringValue( "ObtainingMode" );
    }


    public void setObtainingMode( String obtainingMode ) {

        document.setValue( "ObtainingMode", obtainingMode );
    }


    @Override
    public void setSupplier( Customer entity ) {

        // Cache first, then stored link; a non-null supplier must be a CustomerDocument or the
        // cast throws ClassCastException.
        super.setSupplier( entity );

        if( entity == null )
            document.setValue( "Supplier", new Value( (byte) 8 ) );
        else
            document.setValue( "Supplier", ((CustomerDocument)entity).
                getDocument().createDocumentLink() );
    }


    @Override
    protected void loadSupplier() {

        try {
            // The loaded supplier goes through the overriding setSupplier, which writes a link to
            // it back into the Supplier field.
            setSupplier( (Customer) DocumentEntityFactory.load(
                document.documentLinkValue( "Supplier" ),
                application  ) );
        }
        catch( BrokenLinkException ex ) {
            // On a broken link the cached supplier is left unchanged.
            application.log( ex );
        }
    }


    public int getCurrentVersionNumber() {

        return document.intValue( "CurrentVersionNumber" );
    }


    public void setCurrentVersionNumber( int currentVersionNumber ) {

        document.setValue( "CurrentVersionNumber", currentVersionNumber );
    }


    @Override
    protected void loadVersions() {

        // versions are kept sorted by their version date
        SortedSet versions = new TreeSet();
        // A TreeSet orders by the elements' natural ordering, so every loaded entity must be
        // comparable with the others or add throws ClassCastException; entities that compare as
        // equal keep only the first one added.
        Collection c = document.collectionValue( "Versions" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                versions.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        // Unlike the other loaders, the model receives a SortedSet rather than an EntityListImpl.
        setVersions( versions );
    }


    @Override
    public String getId() {

        // The identifier comes from the Id field, not from Name.
        return document.stringValue( "Id" );
    }


    @Override
    public String getCaption( boolean includeType ) {

        return document.getDisplayName( includeType );
    }


    @Override
    public Entity find( String id ) {

        // Builds a link to the ModuleHead document keyed by id in this entity's datastore, with
        // access control switched off on the link.
        DocumentLink link = new DocumentLink(
            ".",
            datastore.getName(),
            "ModuleHead",
            Value.create( id ) );
        link.setAccessControl( false );

        // A denied read and a missing document both yield null rather than an exception.
        try {
            Document document = application.getDocument( link );
            return new ModuleHeadDocument( document );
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

        // Errors from save propagate to the caller. remove logs AccessException before rethrowing it.
        document.save( true );
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException {

        try {
            document.delete( true, true );
        }
        catch( AccessException ex ) {
            // A denied delete is logged and passed on to the caller.
            document.getApplication().log( ex );
            throw ex;
        }
    }


    @Override
    public void reload() throws DatastoreException {

        // The document is refreshed first, and only then are the cached relations dropped.
        document.reload();

        // All fourteen relations that have a load method here are cleared through the super
        // setters, so setParent and setSupplier do not write the byte-8 Value over the links just
        // reloaded.
        super.setApprovers( null );
        super.setDependentModuleHeads( null );
        super.setDependsOnModuleHeads( null );
        super.setDevelopers( null );
        super.setInformed( null );
        super.setJobs( null );
        super.setKeywords( null );
        super.setParent( null );
        super.setProjects( null );
        super.setSubModules( null );
        super.setSupplier( null );
        super.setTesters( null );
        super.setTickets( null );
        super.setVersions( null );
    }


    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

}
