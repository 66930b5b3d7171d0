/*
 * Represents one timing relation between a source and a target entity as a group of ProjectTiming
 * documents, one for each pair of jobs. A process on either side stands for all of its jobs.
 * loadDocuments builds the group from the cross product of source and target jobs, and
 * getDocuments caches it on first use. Getters read the first cached document, while setters, save
 * and remove act on every cached document. The id joins the two entity addresses, and find splits
 * it again to rebuild an instance.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.ProjectTimingModel;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProjectTimingDocument
  extends ProjectTimingModel
  implements DocumentEntity {

  private Application application;
  private Datastore datastore;

  /**
   * Cache of the pair documents. It stays null until getDocuments(boolean) fills it, and the list
   * is assigned only once.
   */
  private List documents;

  /**
   * Constructor for an empty ProjectTiming. Use save() to add it to the db.
   */
  public ProjectTimingDocument( Datastore datastore ) {

    this.datastore = datastore;
    application = datastore.getApplication();
  }

  /**
   * Source and target must be document-based entities, or processes whose jobs are, because
   * loadDocuments casts them to DocumentBasedEntity.
   */
  public ProjectTimingDocument( Linkable source,
                                Linkable target, Datastore datastore ) {

    setSource( source );
    setTarget( target );
    this.datastore = datastore;
    application = datastore.getApplication();
  }

  public void setProject( Project entity ) {
    // The model keeps the entity, and each document gets the matching value: the project's link,
    // or a Value made from the byte 8 when entity is null. If the cache is still empty, missing
    // pair documents are created first.
    super.setProject( entity );
    Value value = null;
    if( entity==null ) {
      value = new Value( (byte)8 );
    } else {
      value = Value.create( ((ProjectDocument)entity).getDocument().createDocumentLink() );
    }

    Iterator i = getDocuments( true ).iterator();
    while(i.hasNext()) {
      Document document = (Document)i.next();
      document.setValue( "Project", value );
    }
  }

  protected void loadProject() {

    try {
      // Only the first document's Project link is read. Passing it to setProject writes that link
      // to every cached document. A broken link is logged and the project stays unset.
      setProject(
          (Project)DocumentEntityFactory.load(
              (Document)getDocuments( true ).get( 0 ),
              "Project" ) );
    }
    catch( BrokenLinkException ex ) {
      application.log( ex );
    }
  }

  public String getProjectOrder() {

    // Getters pass createMissing false. If a getter fills the cache first, later setters and save
    // do not create missing pairs, because the cache is kept. With no document in the list, get(0)
    // throws IndexOutOfBoundsException.
    return ((Document)getDocuments( false ).get( 0 )).stringValue( "ProjectOrder" );
  }

  public void setProjectOrder( String projectOrder ) {

    // Setters write the same value into every pair document, so the first document, which getters
    // read, agrees with the rest.
    Iterator i = getDocuments( true ).iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.setValue( "ProjectOrder", projectOrder );
    }
  }

  public int getMinTime() {

    return ((Document)getDocuments( false ).get( 0 )).intValue( "MinTime" );
  }

  public void setMinTime( int minTime ) {

    Iterator i = getDocuments( true ).iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.setValue( "MinTime", minTime );
    }
  }

  public int getMaxTime() {

    return ((Document)getDocuments( false ).get( 0 )).intValue( "MaxTime" );
  }

  public void setMaxTime( int maxTime ) {

    Iterator i = getDocuments( true ).iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.setValue( "MaxTime", maxTime );
    }
  }

  public int getDaysPerWeek() {

    return ((Document)getDocuments( false ).get( 0 )).intValue( "DaysPerWeek" );
  }

  public void setDaysPerWeek( int daysPerWeek ) {

    Iterator i = getDocuments( true ).iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.setValue( "DaysPerWeek", daysPerWeek );
    }
  }

  public String getNote() {

    return ((Document)getDocuments( false ).get( 0 )).stringValue( "Note" );
  }

  public void setNote( String note ) {

    Iterator i = getDocuments( true ).iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.setValue( "Note", note );
    }
  }

  /* Entity Interface */
  public String getId() {

    // Concatenates the formatted source and target addresses. find parses this back with
    // parseMultiple, taking element 0 as the source and element 1 as the target.
    return new EntityAddress( getSource() ).format() +
      new EntityAddress( getTarget() ).format();
  }

  public String getCaption( boolean includeType ) {

    StringBuffer result = new StringBuffer();
    if( includeType ) {
      // With includeType, the result is the type caption, a space, the source caption, " - " and
      // the target caption. includeType is also passed on to both entity captions.
      result.append( application.getCaption( "Document", "ProjectTiming" ) );
      result.append( ' ' );
    }
    result.append( getSource().getCaption( includeType ) );
    result.append( " - " );
    result.append( getTarget().getCaption( includeType ) );

    return result.toString();
  }

  public Entity find( String id ) {

    try {
      EntityAddress[] address = EntityAddress.parseMultiple( id );
      EntityFinder finder = new DocumentEntityFactory( datastore );
      ProjectTimingDocument projectTimingDocument = new ProjectTimingDocument(
          (Linkable)finder.find( address[0] ),
          (Linkable)finder.find( address[1] ),
          datastore );

      // minimum one document is needed
      List documents = projectTimingDocument.loadDocuments( false, true );
      // With createMissing false, the list holds only stored documents that were visible, so an
      // empty list gives null. The loaded list is not put into the returned instance's cache.
      if( documents.size()==0 ) {
        return null;
      } else {
        return projectTimingDocument;
      }
    }
    catch( ParseException ex ) {
      application.log( ex );
      return null;
    }
  }

  public void save() throws ApplicationException, DatastoreException {

    // If the cache is still empty, missing pair documents are created here and saved along with
    // the others.
    Iterator i = getDocuments( true ).iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.save( true, false );
    }
  }

  public void remove() throws ApplicationException, DatastoreException {

    // An empty cache is filled without creating missing pairs. An AccessException on one document
    // is logged, and the loop moves on to the next document.
    Iterator i = getDocuments( false ).iterator();
    while( i.hasNext() ) {
      try {
        Document document = (Document)i.next();
        document.delete( true, true, null );
      }
      catch( AccessException ex ) {
        application.log( ex );
      }
    }
  }

  private List getDocuments( boolean createMissing ) {

    // The first caller decides createMissing for the whole life of the cache. Later calls return
    // the same list whatever flag they pass.
    if( documents==null ) {
      documents = loadDocuments( createMissing, false );
    }

    return documents;
  }

  public List getDocuments() {

    return documents;
  }

  /**
   * Loads the documents corresponding to the source and target of this
   * ProjectTiming. If a source or target is a process, all jobs of this
   * process are included.
   *
   * @param   createMissing       Specifies if documents not found in the
   *                              datastore are to be created.
   *
   * @return List of documents.
   */
  private List loadDocuments( boolean createMissing, boolean stopAfterFirst ) {

    List result = new ArrayList();

    // used to find first document here
    Document sampleDocument = null;

    Entity source = getSource();
    Entity target = getTarget();

    // list of created documents
    List createdDocuments = new ArrayList();

    List sources = new ArrayList();
    List targets = new ArrayList();

    // A process is replaced by its jobs. For example, a process with 3 jobs as source and one job
    // as target gives 3 × 1 = 3 lookups.
    if( source.getEntityType() == EntityType.PROCESS ) {
      EntityList jobs =
          ((de.norvovex.pmkernel.Process)source).getJobs();
      for( int i=0; i<jobs.size(); i++ ) {
        sources.add( jobs.getEntity( i ) );
      }
    } else {
      sources.add( source );
    }

    if( target.getEntityType() == EntityType.PROCESS ) {
      EntityList jobs =
          ((de.norvovex.pmkernel.Process)target).getJobs();
      for( int i=0; i<jobs.size(); i++ ) {
        targets.add( jobs.getEntity( i ) );
      }
    } else {
      targets.add( target );
    }

    // Pairs are visited source by source, so the sample is the first found pair in that order.
    // Each key is the pair of document links (source, target).
    for( int s=0; s<sources.size(); s++ ) {
      for( int t=0; t<targets.size(); t++ ) {
        Value[] keys = new Value[ 2 ];
        DocumentLink linkA = ((DocumentBasedEntity)sources.get( s )).getDocument().createDocumentLink();
        DocumentLink linkB = ((DocumentBasedEntity)targets.get( t )).getDocument().createDocumentLink();
        keys[ 0 ] = Value.create( linkA );
        keys[ 1 ] = Value.create( linkB );

        DocumentLink documentLink =
            new DocumentLink( ".", datastore.getName(), "ProjectTiming", keys );
        // look up without access control
        documentLink.setAccessControl( false );
        try {
          Document document = application.getDocument( documentLink );
          result.add( document );
          // get first document for default settings
          if( sampleDocument == null ) {
            sampleDocument = document;
          }
        }
        catch( AccessException ex ) {
          // not allowed to see it
        }
        catch( DataNotFoundException ex ) {
          // Only a pair that is not found can be created. A pair that throws AccessException is
          // left out of the result and is never created. New documents get JobA and JobB from the
          // pair's links and stay unsaved.
          if( createMissing ) {
            Document document = application.create( "ProjectTiming" );
            document.setValue( "JobA", linkA );
            document.setValue( "JobB", linkB );
            createdDocuments.add( document );
            result.add( document );
          }
        }
      }
    }

    // If no pair was found, the created documents keep the values they were created with.
    if( sampleDocument != null ) {
      // copy the values of the first found document to all created documents
      for( int i=0; i<createdDocuments.size(); i++ ) {
        Document document = (Document)createdDocuments.get( i );
        document.setValue( "Project", sampleDocument.getValue( "Project" ) );
        document.setValue( "ProjectOrder", sampleDocument.getValue( "ProjectOrder" ) );
        document.setValue( "MinTime", sampleDocument.getValue( "MinTime" ) );
        document.setValue( "MaxTime", sampleDocument.getValue( "MaxTime" ) );
        document.setValue( "DaysPerWeek", sampleDocument.getValue( "DaysPerWeek" ) );
        document.setValue( "Note", sampleDocument.getValue( "Note" ) );
      }
    }

    return result;
  }

  public void reload() throws DatastoreException {

    // Works only on an already filled cache. super.setProject(null) clears the model's project
    // without going through the override, which would write a value into every document.
    Iterator i = documents.iterator();
    while( i.hasNext() ) {
      ((Document)i.next()).reload();
    }

    super.setProject( null );
  }

  public DocumentValidity checkValid() {

    DocumentValidity validity = null;
    // Each cached document is validated, and its validity is merged into the first non-null one
    // through add. The result is null when no document reports a validity.
    Iterator i = documents.iterator();
    while( i.hasNext() ) {
      Document document = (Document)i.next();
      document.validate();
      DocumentValidity currentValidity = document.getValidity();
      if( currentValidity != null ) {
        if( validity==null ) {
          validity = currentValidity;
        } else {
          validity.add( currentValidity );
        }
      }
    }

    return validity;
  }

  public LocalizedString getStateValue() {

    return null;
  }

  public Color getStateColor() {

    return null;
  }

}
