/*
 * Maps a release head onto one datastore document. Plain fields read and write document values
 * directly, and the customer, parent and the include, exclude, sub-release, project, job and
 * version lists are resolved from link fields through DocumentEntityFactory. The link setters
 * update the model's cached value and the document together. reload clears those cached values
 * after reloading the document. save, remove, state and figure calls go straight to the document.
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

import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.ReleaseHead;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.ReleaseHeadModel;

import java.awt.Color;

public class ReleaseHeadDocument
  extends ReleaseHeadModel
  implements DocumentBasedEntity {

  /**
   * Null when the object is built with the datastore-only constructor. In that case only find
   * works, since it uses just the datastore and the application.
   */
  private Document document;
  private Application application;
  private Datastore datastore;

  /**
   * Creates a new ReleaseHeadDocument.
   *
   * @param   datastore    Datastore which this object belongs to.
   */
  public ReleaseHeadDocument( Datastore datastore ) {

    this.datastore = datastore;
    application = datastore.getApplication();
  }

  public ReleaseHeadDocument( Document document ) {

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

  public void setCustomer( Customer entity ) {
    // super stores the entity in the model, then the Customer field gets the entity's link, or a
    // Value made from the byte 8 when entity is null. A non-null entity must be a CustomerDocument
    // because of the cast.
    super.setCustomer( entity );
    if( entity==null ) {
      document.setValue( "Customer", new Value( (byte)8 ) );
    } else {
      document.setValue( "Customer",
        ((CustomerDocument)entity).getDocument().createDocumentLink() );
    }
  }

  protected void loadCustomer() {

    try {
      // A broken Customer link is logged and the customer stays unset. On success, setCustomer
      // writes the link back into the document.
      setCustomer( (Customer)DocumentEntityFactory.load( document, "Customer" ) );
    }
    catch( BrokenLinkException ex ) {
      application.log( ex );
    }
  }

  public void setParent( ReleaseHead entity ) {
    // Follows the same pattern as setCustomer, and a non-null parent must be a
    // ReleaseHeadDocument.
    super.setParent( entity );
    if( entity==null ) {
      document.setValue( "Parent", new Value( (byte)8 ) );
    } else {
      document.setValue( "Parent",
        ((ReleaseHeadDocument)entity).getDocument().createDocumentLink() );
    }
  }

  protected void loadParent() {

    try {
      setParent( (ReleaseHead)DocumentEntityFactory.load( document, "Parent" ) );
    }
    catch( BrokenLinkException ex ) {
      application.log( ex );
    }
  }

  protected void loadInclude() {

    // Each element of the Include collection is resolved by its index. A broken link is logged and
    // skipped, so the list can be shorter than the collection: 3 links with one broken give 2
    // entities.
    EntityListImpl include = new EntityListImpl();

    Collection collection = document.collectionValue( "Include" );
    for( int i=0; i<collection.size(); i++ ) {
      collection.get( i ).documentLinkValue();
      try {
        include.add(
          DocumentEntityFactory.load( document, "Include", i ) );
      }
      catch( BrokenLinkException ex ) {
        application.log( ex );
      }
    }
    setInclude( include );
  }

  protected void loadExclude() {

    EntityListImpl exclude = new EntityListImpl();

    Collection collection = document.collectionValue( "Exclude" );
    for( int i=0; i<collection.size(); i++ ) {
      collection.get( i ).documentLinkValue();
      try {
        exclude.add(
          DocumentEntityFactory.load( document, "Exclude", i ) );
      }
      catch( BrokenLinkException ex ) {
        application.log( ex );
      }
    }
    setExclude( exclude );
  }

  protected void loadSubReleases() {

    EntityListImpl subReleases = new EntityListImpl();

    Collection collection = document.collectionValue( "SubReleases" );
    for( int i=0; i<collection.size(); i++ ) {
      collection.get( i ).documentLinkValue();
      try {
        subReleases.add(
          DocumentEntityFactory.load( document, "SubReleases", i ) );
      }
      catch( BrokenLinkException ex ) {
        application.log( ex );
      }
    }
    setSubReleases( subReleases );
  }

  public String getOperatingSystem() {

    return document.stringValue( "OperatingSystem" );
  }

  public void setOperatingSystem( String operatingSystem ) {

    document.setValue( "OperatingSystem", operatingSystem );
  }

  public String getDatabase() {

    return document.stringValue( "Database" );
  }

  public void setDatabase( String database ) {

    document.setValue( "Database", database );
  }

  /**
   * Uses the same resolve-and-skip loop as loadInclude, here over the Projects collection;
   * loadExclude, loadSubReleases, loadJobs and loadVersions follow it as well.
   */
  protected void loadProjects() {

    EntityListImpl projects = new EntityListImpl();

    Collection collection = document.collectionValue( "Projects" );
    for( int i=0; i<collection.size(); i++ ) {
      collection.get( i ).documentLinkValue();
      try {
        projects.add(
          DocumentEntityFactory.load( document, "Projects", i ) );
      }
      catch( BrokenLinkException ex ) {
        application.log( ex );
      }
    }
    setProjects( projects );
  }

  protected void loadJobs() {

    EntityListImpl jobs = new EntityListImpl();

    Collection collection = document.collectionValue( "Jobs" );
    for( int i=0; i<collection.size(); i++ ) {
      collection.get( i ).documentLinkValue();
      try {
        jobs.add(
          DocumentEntityFactory.load( document, "Jobs", i ) );
      }
      catch( BrokenLinkException ex ) {
        application.log( ex );
      }
    }
    setJobs( jobs );
  }

  protected void loadVersions() {

    EntityListImpl versions = new EntityListImpl();

    Collection collection = document.collectionValue( "Versions" );
    for( int i=0; i<collection.size(); i++ ) {
      collection.get( i ).documentLinkValue();
      try {
        versions.add(
          DocumentEntityFactory.load( document, "Versions", i ) );
      }
      catch( BrokenLinkException ex ) {
        application.log( ex );
      }
    }
    setVersions( versions );
  }

  /**
   * The document's Id field is the same value find uses as the lookup key.
   */
  public String getId() {

    return document.stringValue( "Id" );
  }

  public String getCaption( boolean includeType ) {

    return document.getDisplayName( includeType );
  }

  /**
   * Looks up a release head by its id.
   *
   * @param id   Id of the release head.
   * @return The entity found, or null if it is missing or not accessible.
   */
  public Entity find( String id ) {

    // The link addresses a ReleaseHead in this datastore by id, with access control switched off
    // for the lookup. Both AccessException and DataNotFoundException return null, so callers
    // cannot tell a hidden document from a missing one.
    DocumentLink link = new DocumentLink(
        ".", datastore.getName(),
        "ReleaseHead", Value.create( id ) );
    // look up without access control
    link.setAccessControl( false );
    try {
      Document document = application.getDocument( link );
      // Returns a new wrapper, not this instance.
      return new ReleaseHeadDocument( document );
    }
    catch( AccessException ex ) {
      return null;
    }
    catch( DataNotFoundException ex ) {
      return null;
    }
  }

  /**
   * Gets the document this object represents.
   */
  public Document getDocument() {

    return document;
  }

  public void save() throws ApplicationException, DatastoreException {

    document.save( true );
  }

  public void remove() throws ApplicationException, DatastoreException {

    try {
      // Deletes using the default archive manager. An AccessException is logged through the
      // document's application and not rethrown, so the caller sees no error.
      document.delete( true, true, ArchiveManagerContainer.DEFAULT );
    }
    catch( AccessException ex ) {
      document.getApplication().log( ex );
    }
  }

  public void reload() throws DatastoreException {

    // The document is reloaded first, then each cached model value is cleared through super. This
    // bypasses the setCustomer and setParent overrides, which would otherwise write into the
    // fields just reloaded.
    document.reload();
    super.setCustomer( null );
    super.setExclude( null );
    super.setInclude( null );
    super.setJobs( null );
    super.setParent( null );
    super.setProjects( null );
    super.setSubReleases( null );
    super.setVersions( null );
  }

  public LocalizedString getStateValue() {

    return document.getStateValue();
  }

  public Color getStateColor() {

    return document.getStateColor();
  }

  public boolean recalculateFigures(
    FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {

    return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
  }
}
