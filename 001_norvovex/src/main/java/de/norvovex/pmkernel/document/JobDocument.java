/*
 * Backs a job entity with a datastore Document. Plain fields are read from and written to named
 * document values. Linked project, employee, occupation and resource items are resolved through
 * DocumentEntityFactory into the superclass's references. Each setter for a linked entity updates
 * both the superclass reference and the link value in the document. TimeTracking documents are
 * queried by the job's id, and saveProgress/removeProgress write one tracking keyed by date and
 * job id, then copy the latest estimation back into the job's State and TimeToCompletion with
 * datastore actions switched off during the save.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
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
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.ResourceItem;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.JobModel;

import java.util.Date;

public class JobDocument extends JobModel implements DocumentBasedEntity {


    // Attributes
    // ---------------------------------------------------------------------------------------------------------------

    private Document document;
    /**
     * Taken from the document or datastore given to the constructor; used for lookups, queries,
     * creating TimeTracking documents and logging.
     */
    private Application application;
    private Datastore datastore;


    // Constructors
    // ---------------------------------------------------------------------------------------------------------------

    public JobDocument( Datastore datastore ) {
        // The document stays unset here; find uses only datastore and application, so it can be
        // called on an instance built this way.
        this.datastore = datastore;
        this.application = datastore.getApplication();
    }

    public JobDocument( Document document ) {
        this.document = document;
        this.application = document.getApplication();
        this.datastore = document.getDatastore();
    }


    // Accessors / Mutators
    // ---------------------------------------------------------------------------------------------------------------

    public String getId() {
        // The job's key is stored in the field named "Job", which is the same field TimeTracking
        // queries compare against.
        return document.stringValue( "Job" );
    }


    public String getCaption( boolean includeType ) {
        return document.getDisplayName( includeType );
    }


    public Entity find( String id ) {
        // Builds a link to a Job document in this datastore, keyed by the given id, with access
        // control turned off for the lookup; both a denied access and a missing document yield
        // null rather than an exception.
        DocumentLink link = new DocumentLink( ".", datastore.getName(), "Job", Value.create( id ) );
        link.setAccessControl( false );
        try {
            Document document = application.getDocument( link );
            return new JobDocument( document );
        }
        catch ( AccessException ex ) {
            return null;
        }
        catch ( DataNotFoundException ex ) {
            return null;
        }
    }


    public void setProject( Project entity ) {
        // Keeps the superclass reference and the document link in step; a non-null entity must be
        // a ProjectDocument, because the cast takes its underlying document to create the link.
        super.setProject( entity );
        // A null entity writes a Value built from a byte code into the link field instead of a
        // document link.
        if ( entity == null ) document.setValue( "Project", new Value( ( byte ) 8 ) );
        else document.setValue( "Project",
                ( ( ProjectDocument ) entity ).getDocument().createDocumentLink() );
    }


    protected void loadProject() {
        Application application = document.getApplication();
        // Notification is switched off while the loaded project is written back through
        // setProject, then restored to its previous setting, also when a broken link was only
        // logged.
        boolean notify = document.isNotifyOn();
        document.setNotifyOn( false );
        try {
            // A broken Project link is logged and leaves the project unset instead of failing the
            // load.
            setProject( ( Project ) DocumentEntityFactory.load( document.documentLinkValue( "Project" ),
                    application ) );
        }
        catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
        document.setNotifyOn( notify );
    }


    public void setEmployee( Employee entity ) {
        // As with setProject, a non-null entity must be an EmployeeDocument for the cast to
        // succeed.
        super.setEmployee( entity );
        if ( entity == null ) document.setValue( "Employee", new Value( ( byte ) 8 ) );
        else document.setValue( "Employee",
                ( ( EmployeeDocument ) entity ).getDocument().createDocumentLink() );
    }


    public void setOccupation( Occupation entity ) {
        // A non-null entity must be an OccupationDocument; null writes the same byte-coded Value
        // as the other link setters.
        super.setOccupation( entity );
        if ( entity == null ) document.setValue( "Occupation", new Value( ( byte ) 8 ) );
        else document.setValue( "Occupation",
                ( ( OccupationDocument ) entity ).getDocument().createDocumentLink() );
    }


    protected void loadEmployee() {
        Application application = document.getApplication();
        try {
            // Resolves the Employee link; a BrokenLinkException is logged and the employee stays
            // unset.
            setEmployee( ( Employee ) DocumentEntityFactory.load(
                    document.documentLinkValue( "Employee" ), application ) );
        }
        catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public void setProcess( de.norvovex.pmkernel.Process process ) {
        super.setProcess( process );
        // Only the process id is persisted, so process must not be null here.
        document.setValue( "ProcessId", process.getId() );
    }


    protected void loadProcess() {

        // Rebuilds the process from the stored ProcessId within the scope of this job's current
        // project, then routes it through setProcess, which writes the same id back.
        ProcessDocument process = new ProcessDocument( datastore, getProject() );
        process.setId( document.stringValue( "ProcessId" ) );
        setProcess( process );

    }


    public boolean getHasSapCommissionNumber() {
        // Tells callers whether the optional SAP commission number field holds a value before
        // reading it.
        return document.hasValue( "SAP_CommissionNumber" );
    }


    public String getSapCommissionNumber() {
        return document.stringValue( "SAP_CommissionNumber" );
    }


    public void setSapCommissionNumber( String sapCommissionNumber ) {
        document.setValue( "SAP_CommissionNumber", sapCommissionNumber );
    }


    public String getDescription() {
        return document.stringValue( "Description" );
    }


    public void setDescription( String description ) {
        document.setValue( "Description", description );
    }


    public void save() throws ApplicationException, DatastoreException {
        // The job document is saved before its project plannings, so the plannings are written
        // after the job they belong to.
        document.save( true, false );
        getProjectPlannings().save();
    }


    public void remove() throws ApplicationException, DatastoreException {
        try {
            // An AccessException during delete is logged and not rethrown, so a caller receives no
            // exception when deletion is refused.
            document.delete( true, true );
        }
        catch ( AccessException ex ) {
            document.getApplication().log( ex );
        }
    }


    public Document getDocument() {
        return document;
    }


    public double getEstimatedTime() {
        // EstimatedTime is the job's own estimate, separate from ProcessEstimatedTime and from the
        // TimeToCompletion kept by saveProgress.
        return document.doubleValue( "EstimatedTime" );
    }


    public void setEstimatedTime( double estimatedTime ) {
        document.setValue( "EstimatedTime", estimatedTime );
    }


    protected void loadOccupation() {
        Application application = document.getApplication();
        try {
            // Resolves the Occupation link; a broken link is logged and the occupation stays
            // unset.
            setOccupation( ( Occupation ) DocumentEntityFactory.load(
                    document.documentLinkValue( "Occupation" ), application ) );
        }
        catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public double getActualTime() {
        return document.doubleValue( "ActualTime" );
    }


    public void setActualTime( double actualTime ) {
        document.setValue( "ActualTime", actualTime );
    }


    public Date getClosed() {
        // A missing Closed value maps to null; otherwise the stored DateTime is converted to a
        // java.util.Date.
        DateTime closed = document.dateTimeValue( "Closed" );
        if ( closed == null ) return null;
        else return closed.getTime();
    }


    public void setClosed( Date closed ) {
        // Clearing the closed date writes a Value built from a byte code rather than a date.
        if ( closed == null ) document.setValue( "Closed", new Value( ( byte ) 4 ) );
        else document.setValue( "Closed", new Value( new DateTime( closed ) ) );
    }


    public boolean getHasResourceItems() {
        // Lets callers check for the ResourceItems collection before loadResourceItems reads it.
        return document.hasValue( "ResourceItems" );
    }


    protected void loadResourceItems() {
        EntityListImpl jobs = new EntityListImpl( this );
        Application application = document.getApplication();
        // Each entry of the ResourceItems collection is read as a document link and loaded in
        // order.
        Collection collection = document.collectionValue( "ResourceItems" );

        for ( int i = 0; i < collection.size(); i++ ) {
            DocumentLink link = collection.get( i ).documentLinkValue();

            try {
                // A broken link is logged and skipped, so the resulting list can be shorter than
                // the collection.
                jobs.add( DocumentEntityFactory.load( link, application ) );
            }
            catch ( BrokenLinkException ex ) {
                application.log( ex );
            }
        }


        // The list is built with this job as owner and handed to the superclass in one step after
        // all entries are processed.
        setResourceItems( jobs );
    }


    protected void loadResourceItem() {
        DocumentLink resourceLink = document.documentLinkValue( "ResourceItem" );

        try {
            // The loaded entity is cast to ResourceItemDocument; a broken link is logged and the
            // resource item stays unset.
            setResourceItem(
                    ( ResourceItemDocument ) DocumentEntityFactory.load( resourceLink, application ) );
        }
        catch ( BrokenLinkException ex ) {
            application.log( ex );
        }
    }


    public void setResourceItem( ResourceItem entity ) {
        super.setResourceItem( entity );

        // Same pattern as the other link setters: null writes the byte-coded Value, otherwise the
        // entity's document supplies the link.
        if ( entity == null ) document.setValue( "ResourceItem", new Value( ( byte ) 8 ) );
        else document.setValue( "ResourceItem",
                ( ( ResourceItemDocument ) entity ).getDocument().createDocumentLink() );
    }


    public Date getBeginDatePlanning() {
        // A missing planning date maps to null instead of a Date.
        DateTime date = document.dateTimeValue( "BeginDatePlanning" );
        if ( date == null ) return null;
        else return date.getTime();
    }


    public void setBeginDatePlanning( Date beginDatePlanning ) {
        // Stores the planning begin date as a DateTime value.
        document.setValue( "BeginDatePlanning", new DateTime( beginDatePlanning ) );
    }


    public Date getEndDatePlanning() {
        DateTime date = document.dateTimeValue( "EndDatePlanning" );
        if ( date == null ) return null;
        else return date.getTime();
    }


    public void setEndDatePlanning( Date endDatePlanning ) {
        // Stores the planning end date as a DateTime value.
        document.setValue( "EndDatePlanning", new DateTime( endDatePlanning ) );
    }


    public boolean getHasPhase() {
        // Lets callers check whether a phase is set before reading it.
        return document.hasValue( "Phase" );
    }


    public String getPhase() {
        return document.stringValue( "Phase" );
    }


    public void setPhase( String phase ) {
        document.setValue( "Phase", phase );
    }


    public String getNumber() {
        return document.stringValue( "Number" );
    }


    public void setNumber( String number ) {
        if ( number != null && ( number.equals( "2.1-2-B" ) || number.equals( "2.2-2-B" ) ) ) {
            System.out.println( "number=" + number );
            Thread.dumpStack();
        }

        document.setValue( "Number", number );
    }


    public DocumentValidity checkValid() {
        // validate runs first so getValidity reports the state after this check rather than an
        // earlier one.
        document.validate();
        return document.getValidity();
    }


    public boolean getFixed() {
        return document.booleanValue( "Fixed" );
    }


    public void setFixed( boolean fixed ) {
        document.setValue( "Fixed", fixed );
    }


    public EntityList findTimeTrackings() {
        // Passing null for both bounds returns every tracking of this job.
        return findTimeTrackings( null, null );
    }


    public EntityList findTimeTrackings( Date start, Date end ) {

        // Selects TimeTracking documents of this job, ordered by Date ascending; each bound is
        // optional and inclusive, so start and end on the same day return that day's trackings.
        Query query = Query.create( false, "TimeTracking" );
        query.ascend( "Date" );
        query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );

        if ( start != null )
            query.add( Query.exp( "Date", ">=", Value.create( new DateTime( start ) ) ) );

        if ( end != null )
            query.add( Query.exp( "Date", "<=", Value.create( new DateTime( end ) ) ) );

        // Each result document is wrapped in a TimeTrackingDocument and added in query order to a
        // list owned by this job.
        CollectionDocument timeTrackingDocuments = application.perform( query, datastore );

        EntityListImpl timeTrackings = new EntityListImpl( this );
        for ( int i = 0; i < timeTrackingDocuments.getDocumentCount(); i++ ) {
            timeTrackings.add( new TimeTrackingDocument( timeTrackingDocuments.getDocument( i ) ) );
        }

        return timeTrackings;
    }


    public Date findFirstTracking() {
        Query query = Query.create( false, "TimeTracking" );
        // Limiting the result to one row with ascending Date yields the earliest tracking date; no
        // trackings gives null.
        query.setSpecialProperty( "MaxResultSize", Value.create( 1 ) );
        query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
        query.ascend( "Date" );

        CollectionDocument timeTrackingDocuments = application.perform( query, datastore );

        if ( timeTrackingDocuments.getDocumentCount() == 0 ) return null;
        else {
            return timeTrackingDocuments.getDocument( 0 ).dateValue( "Date" ).getTime();
        }
    }


    public Date findLastTracking() {
        Query query = Query.create( false, "TimeTracking" );
        // Same query as findFirstTracking but descending, so the single row is the most recent
        // tracking date.
        query.setSpecialProperty( "MaxResultSize", Value.create( 1 ) );
        query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
        query.descend( "Date" );

        CollectionDocument timeTrackingDocuments = application.perform( query, datastore );

        if ( timeTrackingDocuments.getDocumentCount() == 0 ) return null;
        else {
            return timeTrackingDocuments.getDocument( 0 ).dateValue( "Date" ).getTime();
        }
    }


    public TimeTracking findLastEstimation( Date date, TimeTrackingCache cache ) {

        // With a real cache, a cached entry for this job is returned without querying.
        if ( cache != TimeTrackingCache.NO_CACHE ) {

            if ( cache.isLastEstimationCached( this ) ) {
                return cache.getLastEstimation( this );
            }
        }

        Query query = Query.create( false, "TimeTracking" );
        // Newest first, so document 0 is the latest matching tracking.
        query.descend( "Date" );
        query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
        // Keeps trackings where State or TimeToCompletion differs from the byte-coded Value; a
        // tracking whose two fields both hold that Value, as saveProgress writes for a Progress
        // with neither set, is skipped.
        query.add( Query.or( Query.exp( "TimeToCompletion", "!=", Value.create( ( byte ) 2 ) ),
                Query.exp( "State", "!=", Value.create( ( byte ) 2 ) ) ) );

        // An optional inclusive upper bound on Date, so the result is the latest estimation on or
        // before that date.
        if ( date != null ) {
            query.add( Query.exp( "Date", "<=", Value.create( new DateTime( date ) ) ) );
        }

        CollectionDocument timeTrackingDocuments = application.perform( query, datastore );

        TimeTracking result = null;
        if ( timeTrackingDocuments.getDocumentCount() > 0 ) {
            result = new TimeTrackingDocument( timeTrackingDocuments.getDocument( 0 ) );
        }

        // The result is stored in the cache, null included, whenever a real cache is given.
        if ( cache != TimeTrackingCache.NO_CACHE ) {
            cache.putLastEstimation( this, result );
        }

        return result;
    }


    public String getPriority() {
        return document.stringValue( "Priority" );
    }


    public void setPriority( String priority ) {
        document.setValue( "Priority", priority );
    }


    protected void loadProjectPlannings() {
        ProjectPlannings projectPlannings = new ProjectPlanningsDocument( datastore );
        // The plannings object is bound to this job before it is handed to the superclass.
        projectPlannings.setJob( this );
        setProjectPlannings( projectPlannings );
    }


    public String getProcessId() {
        return document.stringValue( "ProcessId" );
    }


    public void setProcessId( String processId ) {
        document.setValue( "ProcessId", processId );
    }


    public String getProcessNumber() {
        return document.stringValue( "ProcessNumber" );
    }


    public void setProcessNumber( String processNumber ) {
        document.setValue( "ProcessNumber", processNumber );
    }


    public void reload() throws DatastoreException {
        // Reloads the stored values first, then drops the references held by the superclass.
        document.reload();
        // Uses super setters so the clearing touches only the in-memory references; this class's
        // overrides would also write byte-coded Values into the document's link fields.
        super.setEmployee( null );
        super.setOccupation( null );
        super.setProcess( null );
        super.setProject( null );

        super.setProjectPlannings( null );
        super.setResourceItems( null );
        super.setResourceItem( null );
    }


    public boolean getAutomatedReleaseForTimeTracker() {
        return document.booleanValue( "AutomatedReleaseForTimeTracker" );
    }


    public void setAutomatedReleaseForTimeTracker( boolean automatedReleaseForTimeTracker ) {
        document.setValue( "AutomatedReleaseForTimeTracker", automatedReleaseForTimeTracker );
    }


    public boolean getExternal() {
        return document.booleanValue( "External" );
    }


    public void setExternal( boolean external ) {
        document.setValue( "External", external );
    }


    public double getProcessEstimatedTime() {
        return document.doubleValue( "ProcessEstimatedTime" );
    }


    public void setProcessEstimatedTime( double processEstimatedTime ) {
        document.setValue( "ProcessEstimatedTime", processEstimatedTime );
    }


    public boolean getProcessGroup() {
        return document.booleanValue( "ProcessGroup" );
    }


    public void setProcessGroup( boolean processGroup ) {
        document.setValue( "ProcessGroup", processGroup );
    }


    public void saveProgress( Progress progress, Date date ) throws DatastoreException, ApplicationException {

        // The TimeTracking key is the pair (date, job id), so at most one tracking per job and
        // date is addressed.
        Value[] keys = new Value[2];
        keys[0] = new Value( new DateTime( date ), ( byte ) 4 );
        keys[1] = Value.create( getId() );

        DocumentLink link = new DocumentLink( ".", document.getDatastore().getName(), "TimeTracking", keys );
        link.setAccessControl( false );

        Document timeTracking = null;

        try {
            // Access control is off for the lookup; a denied or missing tracking leaves
            // timeTracking null, and a new one is created below.
            timeTracking = application.getDocument( link );
        }
        catch ( AccessException ex ) {
        }
        catch ( DataNotFoundException ex ) {
        }

        if ( timeTracking == null ) {
            // create new timetracking
            timeTracking = application.create( "TimeTracking" );
            // A new tracking receives the same key values used in the link, so a later lookup for
            // this date finds it.
            timeTracking.setValue( "Date", keys[0] );
            timeTracking.setValue( "Job", keys[1] );
        }

        // update state by progress
        if ( progress.getState() == null ) {
            // No state in the progress stores the byte-coded Value in State.
            timeTracking.setValue( "State", Value.create( ( byte ) 2 ) );
        }
        else {
            // The state is scaled by 100, so a progress state of 0.45 is stored as 45.0.
            timeTracking.setValue( "State", Value.create( progress.getState().doubleValue() * 100 ) );
        }

        // update time to completion by progress
        if ( progress.getTimeToCompletion() == null ) {
            // No time to completion stores the byte-coded Value in TimeToCompletion.
            timeTracking.setValue( "TimeToCompletion", Value.create( ( byte ) 2 ) );
        }
        else {
            timeTracking.setValue( "TimeToCompletion", Value.create( progress.getTimeToCompletion().doubleValue() ) );
        }

        try {
            // Save failures are logged and the method continues, so the job fields below are still
            // recomputed from what is stored.
            timeTracking.save( true );
        }
        catch ( ApplicationException ex ) {
            application.log( ex );
        }
        catch ( DuplicateKeyException ex ) {
            application.log( ex );
        }


        // update latest progress (state, time) of job
        TimeTracking lastProgressTT = findLastEstimation( date, TimeTrackingCache.NO_CACHE );
        // The cache is bypassed so the query sees the tracking just saved; the latest estimation
        // on or before date supplies the job's State and remaining time.
        if ( lastProgressTT != null ) {
            double latestState = lastProgressTT.getState();
            double latestRemainingTime = lastProgressTT.getEstimatedRemainingTime( TimeTrackingCache.NO_CACHE );
            document.setValue( "State", latestState );
            document.setValue( "TimeToCompletion", latestRemainingTime );

            // Actions are switched off only for this save and switched back on in finally, also
            // when the save throws.
            application.getCurrentDatastore().activateActions( false );
            try {
                document.save( true );
            }
            finally {
                application.getCurrentDatastore().activateActions( true );
            }

        }
        else {

            // no estimation yet for this job, reset state and time to completion

            document.setValue( "State", 0d );
            // Without any estimation up to date, both job fields are reset to 0.
            document.setValue( "TimeToCompletion", 0d );

            application.getCurrentDatastore().activateActions( false );
            try {
                document.save( true );
            }
            finally {
                application.getCurrentDatastore().activateActions( true );
            }
        }

    }


    public void removeProgress( Date date ) throws DatastoreException, ApplicationException {

        Value[] keys = new Value[2];
        // Builds the same (date, job id) key as saveProgress to address the tracking for that day.
        keys[0] = new Value( new DateTime( date ), ( byte ) 4 );
        keys[1] = Value.create( getId() );

        DocumentLink link = new DocumentLink( ".", document.getDatastore().getName(), "TimeTracking", keys );
        link.setAccessControl( false );

        Document timeTracking = null;

        try {
            // Denied or missing trackings are ignored; in that case nothing else happens and the
            // job's fields stay unchanged.
            timeTracking = application.getDocument( link );
        }
        catch ( AccessException ex ) {
        }
        catch ( DataNotFoundException ex ) {
        }

        if ( timeTracking != null ) {

            // A tracking with booked Time above 0 is kept, but its State and TimeToCompletion get
            // the byte-coded Value, which findLastEstimation skips, so it no longer counts as an
            // estimation.
            if ( timeTracking.doubleValue( "Time" ) > 0 ) {
                // update state and ttc
                timeTracking.setValue( "State", Value.create( ( byte ) 2 ) );
                timeTracking.setValue( "TimeToCompletion", Value.create( ( byte ) 2 ) );

                try {
                    // Save errors are logged and the job fields are still recomputed.
                    timeTracking.save( true );
                }
                catch ( ApplicationException ex ) {
                    application.log( ex );
                }
                catch ( DuplicateKeyException ex ) {
                    application.log( ex );
                }

            }
            else {
                // no duration, therefore delete tracking completely
                try {
                    // A tracking without booked time is deleted outright; a refused delete is
                    // ignored.
                    timeTracking.delete();
                }
                catch ( AccessException ex ) {
                    ;
                }

            }

            // reset latest progress (state, time) of job
            TimeTracking lastProgressTT = findLastEstimation( date, TimeTrackingCache.NO_CACHE );
            // Recomputes from the latest remaining estimation up to date, bypassing the cache so
            // the change above is reflected.
            if ( lastProgressTT != null ) {
                double latestState = lastProgressTT.getState();
                double latestRemainingTime = lastProgressTT.getEstimatedRemainingTime( TimeTrackingCache.NO_CACHE );
                document.setValue( "State", latestState );
                document.setValue( "TimeToCompletion", latestRemainingTime );

                // Actions stay off only during this save and are restored in finally.
                application.getCurrentDatastore().activateActions( false );
                try {
                    document.save( true );
                }
                finally {
                    application.getCurrentDatastore().activateActions( true );
                }

            }
            else {

                // no more progress for this job, reset state and time to completion

                document.setValue( "State", 0d );
                // No estimation left up to date resets both job fields to 0.
                document.setValue( "TimeToCompletion", 0d );

                application.getCurrentDatastore().activateActions( false );
                try {
                    // Saved with actions off, then switched back on in finally.
                    document.save( true );
                }
                finally {
                    application.getCurrentDatastore().activateActions( true );
                }
            }


        }
    }


}
