/*
 * Backs a milestone entity with a datastore document. Plain attributes such as number, note and
 * dates are read from and written to named document fields directly. Relations are cached in the
 * inherited model: project, employee and deadlines are filled by load methods that resolve links
 * stored in the document. Incoming and outgoing timings are not stored on the milestone at all;
 * they are found by querying ProjectTiming documents that point at it. The project and employee
 * setters keep the model cache and the stored link in step, and reload refreshes the document and
 * then drops those cached relations.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Linkable;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.MilestoneModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MilestoneDocument extends MilestoneModel
    implements DocumentBasedEntity {

    /**
     * The wrapped record; it stays null for an instance built from a datastore only, and every
     * field accessor below dereferences it.
     */
    private Document document;
    private Application application;
    private Datastore datastore;


    /**
     * Keeps only the datastore and its application, which is all find needs; document stays null,
     * so the field and relation methods cannot be used on such an instance.
     */
    public MilestoneDocument( Datastore datastore ) {

        this.datastore = datastore;
        this.application = datastore.getApplication();
    }


    /**
     * Wraps an existing document and takes the application and datastore from it, so all three
     * fields are set.
     */
    public MilestoneDocument( Document document ) {

        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }


    public String getMilestone() {

        return document.stringValue( "Milestone" );
    }


    public void setMilestone( String milestone ) {

        document.setValue( "Milestone", milestone );
    }


    public String getNumber() {

        return document.stringValue( "Number" );
    }


    public void setNumber( String number ) {

        document.setValue( "Number", number );
    }


    public String getDescription() {

        return document.stringValue( "Description" );
    }


    public void setDescription( String description ) {

        document.setValue( "Description", description );
    }


    @Override
    public void setProject( Project entity ) {

        // The model cache is updated first, then the stored link, so both describe the same
        // project; a non-null argument must be a ProjectDocument or the cast throws
        // ClassCastException.
        super.setProject( entity );

        // Null clears the relation by storing the Value built from byte 8 in place of a link.
        if( entity == null )
            document.setValue( "Project", new Value( (byte) 8 ) );
        else
            document.setValue( "Project", ((ProjectDocument)entity).
                getDocument().createDocumentLink() );
    }


    @Override
    protected void loadProject() {

        try {
            // Resolves the stored link through DocumentEntityFactory and passes the result through
            // the overriding setProject, which writes a link to the loaded project back into the
            // Project field.
            setProject( (Project) DocumentEntityFactory.load(
                document.documentLinkValue( "Project" ),
                application  ) );
        }
        catch( BrokenLinkException ex ) {
            // A broken link is only logged; setProject is not reached, so the cached project is
            // left as it was.
            application.log( ex );
        }
    }


    public Date getDate() {

        DateTime date = document.dateValue( "Date" );
        // An empty Date field gives null rather than a Date.
        if( date != null )
            return date.getTime();
        else
            return null;
    }


    public void setDate( Date date ) {

        document.setValue( "Date", new DateTime( date ) );
    }


    @Override
    public void setEmployee( Employee entity ) {

        super.setEmployee( entity );

        if( entity == null )
            document.setValue( "Employee", new Value( (byte) 8 ) );
        else
            document.setValue( "Employee", ((EmployeeDocument)entity).
                getDocument().createDocumentLink() );
    }


    @Override
    protected void loadEmployee() {

        try {
            // Same route as loadProject: the loaded employee goes through the overriding
            // setEmployee, which rewrites the Employee link.
            setEmployee( (Employee) DocumentEntityFactory.load(
                document.documentLinkValue( "Employee" ),
                application ) );
        }
        catch( BrokenLinkException ex ) {
            // On a broken link setEmployee is skipped and the cached employee is left unchanged.
            application.log( ex );
        }
    }


    public Date getDefinitionDate() {

        return document.dateTimeValue( "DefinitionDate" ).getTime();
    }


    public void setDefinitionDate( Date definitionDate ) {

        document.setValue( "DefinitionDate", new DateTime( definitionDate ) );
    }


    public String getNote() {

        return document.stringValue( "Note" );
    }


    public void setNote( String note ) {

        document.setValue( "Note", note );
    }


    @Override
    protected void loadDeadlines() {

        // Each link in the Deadlines collection is resolved in order; with three links of which
        // one is broken, the cached list ends up holding two deadlines.
        EntityListImpl deadlines = new EntityListImpl( this );
        Collection c = document.collectionValue( "Deadlines" );

        for( int i = 0; i < c.size(); i++ ) {

            DocumentLink link = c.get( i ).documentLinkValue();

            try {
                deadlines.add( DocumentEntityFactory.load( link, application ) );
            }
            catch( BrokenLinkException ex ) {
                // A broken deadline link is logged and skipped, so one bad entry does not stop the
                // others from loading.
                application.log( ex );
            }
        }

        // The list is handed to the model only after the loop, so the cache never holds a partly
        // built list.
        setDeadlines( deadlines );
    }


    public String getMSProjectId() {

        return document.stringValue( "MSProjectId" );
    }


    public void setMSProjectId( String mSProjectId ) {

        document.setValue( "MSProjectId", mSProjectId );
    }


    public String getSortIndex() {

        return document.stringValue( "SortIndex" );
    }


    public void setSortIndex( String sortIndex ) {

        document.setValue( "SortIndex", sortIndex );
    }


    @Override
    public String getId() {

        // The identifier is the Milestone field, the same value getMilestone returns.
        return document.stringValue( "Milestone" );
    }


    @Override
    public String getCaption( boolean includeType ) {

        return document.getDisplayName( includeType );
    }


    @Override
    public Entity find( String id ) {

        // Builds a link to the Milestone document keyed by id in this entity's datastore, with
        // access control switched off on the link.
        DocumentLink link = new DocumentLink(
            ".",
            datastore.getName(),
            "Milestone",
            Value.create( id ) );
        link.setAccessControl( false );

        // Both a denied read and a missing document turn into a null result rather than an
        // exception.
        try {
            Document document = application.getDocument( link );
            return new MilestoneDocument( document );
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

        document.save( true, false );
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException {

        try {
            document.delete( true, true );
        }
        catch( AccessException ex ) {
            // A denied delete is logged and reaches the caller.
            document.getApplication().log( ex );
            throw ex;
        }
    }


    @Override
    protected void loadIncomingTimings() {

        // Incoming timings are ProjectTiming records whose JobB is this milestone; the entity on
        // the other side is read from JobA.
        setIncomingTimings( loadTimings( true ) );
    }


    @Override
    protected void loadOutgoingTimings() {

        // Outgoing timings are the reverse: JobA is this milestone and the other side comes from
        // JobB.
        setOutgoingTimings( loadTimings( false ) );
    }


    /**
     * Collects the distinct entities on the far side of matching ProjectTiming records and wraps
     * each in a new ProjectTimingDocument, with the other entity first for incoming and this
     * milestone first for outgoing.
     */
    private EntityList loadTimings( boolean incoming ) {

        // Keyed by the formatted EntityAddress, so several timings to the same entity give one
        // entry; a later timing with the same address replaces the earlier value.
        Map uniqueEntities = new HashMap();

        Query query = Query.create( false, "ProjectTiming" );
        // The filter compares against this milestone's own document link, read here before the
        // loop variable below shadows the document field.
        query.add( Query.exp(
            incoming ? "JobB" : "JobA",
            "=",
            Value.create( document.createDocumentLink() ) ) );

        CollectionDocument documents = application.perform( query, datastore );

        for( int t = 0; t < documents.getDocumentCount(); t++ ) {
            // From here on document is the timing record, not this milestone.
            Document document = documents.getDocument( t );

            try {
                Entity entity = DocumentEntityFactory.load(
                    document.documentLinkValue( incoming ? "JobA" : "JobB" ),
                        application );

                // Job ends are replaced by their process, so timings from jobs J1 and J2 of
                // process P plus one from milestone M give two entries, P and M.
                if( entity.getEntityType() == EntityType.JOB )
                    entity = ((Job)entity).getProcess();

                EntityAddress address = new EntityAddress( entity );
                uniqueEntities.put( address.format(), entity );
            }
            catch( BrokenLinkException ex ) {
                // A timing whose far-side link is broken is logged and left out of the result.
                application.log( ex );
            }
        }

        EntityList result = new EntityListImpl( this );
        // HashMap iteration has no defined order, so the order of the result does not follow the
        // order of the query results.
        Iterator i = uniqueEntities.values().iterator();
        while( i.hasNext() ) {
            if( incoming )
                result.add( new ProjectTimingDocument( (Linkable)i.next(), this, datastore ) );
            else
                result.add( new ProjectTimingDocument( this, (Linkable)i.next(), datastore ) );
        }

        return result;
    }


    @Override
    public DocumentValidity checkValid() {

        // Validation runs before the validity is read, so the returned state reflects the current
        // field values.
        document.validate();
        return document.getValidity();
    }


    public boolean getFixed() {

        return document.booleanValue( "Fixed" );
    }


    public void setFixed( boolean fixed ) {

        document.setValue( "Fixed", fixed );
    }


    @Override
    public void reload() throws DatastoreException {

        document.reload();

        // The super setters clear only the model cache; the overriding setEmployee and setProject
        // would also write the byte-8 Value over the links just reloaded.
        super.setDeadlines( null );
        super.setEmployee( null );
        super.setIncomingTimings( null );
        super.setOutgoingTimings( null );
        super.setProject( null );
    }


    public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
        return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

}
