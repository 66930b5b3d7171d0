/*
 * Backs a project job with a datastore Document. Most getters and setters read or write one named
 * field of that document. Linked entities such as project, employee, occupation, responsible and
 * resource items are loaded through DocumentEntityFactory and written back as document links after
 * the superclass has taken the object reference. Time tracking records of the job are found with
 * queries on their Job field. saveProgress and removeProgress change the tracking record at one
 * date and then copy the latest remaining estimation into the job's State and TimeToCompletion
 * before saving the job. reload refreshes the document and drops the linked objects held by the
 * superclass.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.ResourceItem;
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.pmkernel.model.JobModel;

import java.awt.Color;
import java.util.Date;

public class JobDocument extends JobModel implements DocumentBasedEntity {
	
	/**
	 * The wrapped record. Field getters and setters go straight to it, so the only values held
	 * outside it are the linked entities passed to the superclass through super setters.
	 */
	private Document document;
	/**
	 * Used to fetch documents by link, create and run queries and log errors. It is taken from the
	 * datastore or document given to the constructor.
	 */
	private Application application;
	/**
	 * Names the datastore for the link built in find. It is passed to every query and to the
	 * ProcessDocument and ProjectPlanningsDocument this class creates.
	 */
	private Datastore datastore;
	
	/**
	 * Leaves document null, so this instance only suits methods that need just the datastore and
	 * application, such as find.
	 */
	public JobDocument( Datastore datastore ) {
		this.datastore = datastore;
		this.application = datastore.getApplication();
	}
	
	/**
	 * Application and datastore come from the document itself, so all three fields refer to the
	 * same store.
	 */
	public JobDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		datastore = document.getDatastore();
	}
	
	@Override
	public String getId() {
		// The id is the document's Job field. find and every time tracking query use this same
		// value as the key.
		return document.stringValue( "Job" );
	}
	
	// --- getCaption ---------------------------------------------------------
	
	
	/**
	 * (non-Javadoc)
	 * @see de.norvovex.pmkernel.model.EntityModel#getCaption(boolean)
	 */
	@Override
	public String getCaption( boolean includeType ) {
		// includeType is passed through unchanged and the text comes from the document's display
		// name.
		return document.getDisplayName( includeType );
	}
	
	// --- find ---------------------------------------------------------------
	
	
	/**
	 * This method returns an entity by id or null, if the entity does
	 * not exist.
	 * 
	 * (non-Javadoc)
	 * @see de.norvovex.pmkernel.model.EntityModel#find(java.lang.String)
	 */
	public Entity find( String id ) {
		// Access control is switched off on the link, so the lookup is not limited by the current
		// user's rights. A refused or a missing document both end in null rather than an
		// exception.
		DocumentLink link = 
				new DocumentLink( datastore.getName(), "Job", Value.create( id ) );
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			// The found document is wrapped in a new instance rather than stored in this one, so
			// an instance built from a Datastore can serve as a finder.
			return new JobDocument( document );
		} catch( AccessException ex ) {
			// return null ...
		} catch( DataNotFoundException ex ) {
			// return null ...
		}
		return null;
	}
	
	// --- setProject ---------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public void setProject( Project entity ) {
		// The superclass takes the object reference first. The document then gets a link to the
		// project's own document, which needs the argument to be a ProjectDocument or the cast
		// fails.
		super.setProject( entity );
		if( entity == null ) {
			// A null project is written as a Value built from a type byte instead of a link.
			// setEmployee, setOccupation, setResourceItem and setResponsible clear their fields
			// the same way.
			document.setValue( "Project", new Value( (byte) 8 ) );
		} else {
			document.setValue( "Project", ((ProjectDocument)entity).getDocument().createDocumentLink() );
		}
	}
	
	// --- loadProject --------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadProject() {
		Application application = document.getApplication();
		// Notification is switched off because setProject writes the Project field back into the
		// document. The earlier flag is restored afterwards, not simply true.
		boolean notify = document.isNotifyOn();
		document.setNotifyOn( false );
		try {
			// A broken link is logged and leaves the project unset instead of failing the caller.
			setProject( (Project)DocumentEntityFactory.load( document, "Project" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
		document.setNotifyOn( notify );
	}
	
	// --- setEmployee --------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public void setEmployee( Employee entity ) {
		super.setEmployee( entity );
		if( entity == null ) {
			document.setValue( "Employee", new Value( (byte) 8 ) );
		} else {
			document.setValue( "Employee", ((EmployeeDocument)entity).getDocument().createDocumentLink() );
		}
	}
	
	// --- setOccupation ------------------------------------------------------
	
	
	@Override
	public void setOccupation( Occupation entity ) {
		super.setOccupation( entity );
		if( entity == null ) {
			document.setValue( "Occupation", new Value( (byte) 8 ) );
		} else {
			document.setValue( "Occupation", 
				((OccupationDocument)entity).getDocument().createDocumentLink() );
		}
	}
	
	// --- loadEmployee -------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadEmployee() {
		Application application = document.getApplication();
		try {
			// Unlike loadProject, notification is left as it is while setEmployee writes the
			// Employee field back.
			setEmployee( (Employee)DocumentEntityFactory.load( document, "Employee" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}
	
	// --- setProcess ---------------------------------------------------------
	
	
	@Override
	public void setProcess( de.norvovex.pmkernel.Process process ) {
		super.setProcess( process );
		// The document keeps only the process id, in the same field that getProcessId and
		// setProcessId use.
		document.setValue( "ProcessId", process.getId() );
	}
	
	// --- loadProcess --------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadProcess() {
		// The process is built from the stored id and the job's project rather than loaded from a
		// linked document. setProcess then writes that same id back to ProcessId.
		ProcessDocument process = new ProcessDocument( datastore, getProject() );
		process.setId( document.stringValue( "ProcessId" ) );
		setProcess( process );
	}
	
	// --- hasSapCommissionNumber ---------------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getHasSapCommissionNumber() {
		return document.hasValue( "SAP_CommissionNumber" );
	}
	
	// --- getSapCommissionNumber ---------------------------------------------
	
	
	@Override
	public String getSapCommissionNumber() {
		return document.stringValue( "SAP_CommissionNumber" );
	}
	
	// --- setSapCommissionNumber ---------------------------------------------
	
	
	@Override
	public void setSapCommissionNumber( String sapCommissionNumber ) {
		document.setValue( "SAP_CommissionNumber", sapCommissionNumber );
	}
	
	// --- getDescription -----------------------------------------------------
	
	
	@Override
	public String getDescription() {
		return document.stringValue( "Description" );
	}
	
	// --- setDescription -----------------------------------------------------
	
	
	@Override
	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}
	
	// --- save ---------------------------------------------------------------
	
	
	// document specific behaviour
	public void save()
		throws ApplicationException, DatastoreException {
		
		// The job document is saved before the project plannings, so if it throws, the plannings
		// are not saved. An exception from either step reaches the caller.
		document.save( true, false );
		
		getProjectPlannings().save();
		
	}
	
	// --- remove -------------------------------------------------------------
	
	
	// document specific behaviour
	public void remove()
		throws ApplicationException, DatastoreException {
		
		try {
			// Only an AccessException is logged and swallowed. ApplicationException and
			// DatastoreException pass to the caller.
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		} catch( AccessException ex ) {
			document.getApplication().log( ex );
		}
	}
	
	// --- getDocument --------------------------------------------------------
	
	
	/**
	 * Warning: low level access to the EPL;
	 */
	
	public Document getDocument() {
		return document;
	}
	
	// --- getClearedEstimatedTime --------------------------------------------
	
	
	// document specific behaviour
	@Override
	public double getClearedEstimatedTime() {
		return document.doubleValue( "ClearedEstimatedTime" );
	}
	
	// --- setClearedEstimatedTime --------------------------------------------
	
	
	@Override
	public void setClearedEstimatedTime( double clearedEstimatedTime ) {
		document.setValue( "ClearedEstimatedTime", clearedEstimatedTime );
	}
	
	// --- getEstimatedTime ---------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public double getEstimatedTime() {
		return document.doubleValue( "EstimatedTime" );
	}
	
	
	@Override
	public double getTargetTime() {
		return document.doubleValue( "TargetTime" );
	}
	
	// --- setEstimatedTime ---------------------------------------------------
	
	
	@Override
	public void setEstimatedTime( double estimatedTime ) {
		document.setValue( "EstimatedTime", estimatedTime );
	}
	
	// --- loadOccupation -----------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadOccupation()
		throws BrokenLinkException {
		
		// Unlike the other load methods, a broken Occupation link is not logged here but thrown to
		// the caller.
		setOccupation( (Occupation)DocumentEntityFactory.load( document, "Occupation" ) );
	}
	
	// --- getActualTime ------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public double getActualTime() {
		return document.doubleValue( "ActualTime" );
	}
	
	// --- setActualTime ------------------------------------------------------
	
	
	@Override
	public void setActualTime( double actualTime ) {
		document.setValue( "ActualTime", actualTime );
	}
	
	// --- getClosed ----------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public Date getClosed() {
		// A missing date comes back as null, so callers never see the DateTime wrapper.
		DateTime closed = document.dateTimeValue( "Closed" );
		if( closed == null ) {
			return null;
		}
		return closed.getTime();
	}
	
	// --- setClosed ----------------------------------------------------------
	
	
	@Override
	public void setClosed( Date closed ) {
		if( closed == null ) {
			// Clearing writes a Value built from a type byte. The planning date setters below have
			// no null branch and always wrap their argument in a DateTime.
			document.setValue( "Closed", new Value( (byte) 4 ) );
		} else {
			document.setValue( "Closed", new Value( new DateTime( closed ) ) );
		}
	}
	
	// --- hasResourceItems ---------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getHasResourceItems() {
		return document.hasValue( "ResourceItems" );
	}
	
	// --- loadResourceItems --------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadResourceItems() {
		EntityListImpl<Job> jobs
			= new EntityListImpl<Job>();
		Application application = document.getApplication();
		ValueList collection = document.collectionValue( "ResourceItems" );
		// Each element is loaded by its index in the ResourceItems collection. A broken link is
		// logged and skipped, so three entries with one broken link yield a list of two.
		for( int i = 0; i < collection.size(); i++ ) {
			try {
				jobs.add( (Job)DocumentEntityFactory.load( document, "ResourceItems", i ) );
			} catch( BrokenLinkException ex ) {
				application.log( ex );
			}
		}
		// The list is handed to the superclass even when it is empty.
		setResourceItems( jobs );
	}
	
	// --- loadResourceItem ---------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadResourceItem() {
		try {
			// The loaded entity must be a ResourceItemDocument for the cast to work. Broken links
			// are logged through the application field.
			setResourceItem( (ResourceItemDocument)DocumentEntityFactory.load( document, "ResourceItem" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}
	
	// --- setResourceItem ----------------------------------------------------
	
	
	@Override
	public void setResourceItem( ResourceItem entity ) {
		super.setResourceItem( entity );
		if( entity == null ) {
			document.setValue( "ResourceItem", new Value( (byte) 8 ) );
		} else {
			document.setValue( "ResourceItem", 
				((ResourceItemDocument)entity).getDocument().createDocumentLink() );
		}
	}
	
	// --- getBeginDatePlanning -----------------------------------------------
	
	
	@Override
	public Date getBeginDatePlanning() {
		DateTime date = document.dateTimeValue( "BeginDatePlanning" );
		if( date == null ) {
			return null;
		}
		return date.getTime();
	}
	
	// --- setBeginDatePlanning -----------------------------------------------
	
	
	@Override
	public void setBeginDatePlanning( Date beginDatePlanning ) {
		// Setting the begin date also sets BeginTime to 0, overwriting an earlier setBeginTime.
		// Call setBeginTime afterwards to keep a different value.
		document.setValue( "BeginDatePlanning", new DateTime( beginDatePlanning ) );
		document.setValue( "BeginTime", 0 );
	}
	
	// --- getEndDatePlanning -------------------------------------------------
	
	
	@Override
	public Date getEndDatePlanning() {
		DateTime date = document.dateTimeValue( "EndDatePlanning" );
		if( date == null ) {
			return null;
		}
		return date.getTime();
	}
	
	// --- setEndDatePlanning -------------------------------------------------
	
	
	@Override
	public void setEndDatePlanning( Date endDatePlanning ) {
		// Setting the end date likewise writes 1 into EndTime, replacing whatever setEndTime
		// stored before.
		document.setValue( "EndDatePlanning", new DateTime( endDatePlanning ) );
		document.setValue( "EndTime", 1 );
	}
	
	// --- getClearedBeginDatePlanning ----------------------------------------
	
	
	@Override
	public Date getClearedBeginDatePlanning() {
		DateTime date = document.dateTimeValue( "ClearedBeginDatePlanning" );
		if( date == null ) {
			return null;
		}
		return date.getTime();
	}
	
	// --- setClearedBeginDatePlanning ----------------------------------------
	
	
	@Override
	public void setClearedBeginDatePlanning( Date clearedBeginDatePlanning ) {
		// There is no null branch here: the argument is always wrapped in a DateTime, unlike in
		// setClosed.
		document.setValue( "ClearedBeginDatePlanning", new DateTime( clearedBeginDatePlanning ) );
	}
	
	// --- getClearedEndDatePlanning ------------------------------------------
	
	
	@Override
	public Date getClearedEndDatePlanning() {
		DateTime date = document.dateTimeValue( "ClearedEndDatePlanning" );
		if( date == null ) {
			return null;
		}
		return date.getTime();
	}
	
	// --- setClearedEndDatePlanning ------------------------------------------
	
	
	@Override
	public void setClearedEndDatePlanning( Date clearedEndDatePlanning ) {
		document.setValue( "ClearedEndDatePlanning", new DateTime( clearedEndDatePlanning ) );
	}
	
	// --- hasPhase -----------------------------------------------------------
	
	
	@Override
	public boolean getHasPhase() {
		return document.hasValue( "Phase" );
	}
	
	// --- getPhase -----------------------------------------------------------
	
	
	@Override
	public String getPhase() {
		return document.stringValue( "Phase" );
	}
	
	// --- setPhase -----------------------------------------------------------
	
	
	@Override
	public void setPhase( String phase ) {
		document.setValue( "Phase", phase );
	}
	
	// --- hasProfitability ---------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getHasProfitability() {
		return document.hasValue( "Profitability" );
	}
	
	// --- getProfitability ---------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public double getProfitability() {
		return document.doubleValue( "Profitability" );
	}
	
	// --- setProfitability ---------------------------------------------------
	
	
	@Override
	public void setProfitability( double profitability ) {
		document.setValue( "Profitability", profitability );
	}
	
	// --- hasProgressCalculation ---------------------------------------------
	
	
	@Override
	public boolean getHasProgressCalculation() {
		return document.hasValue( "ProgressCalculation" );
	}
	
	// --- getProgressCalculation ---------------------------------------------
	
	
	@Override
	public String getProgressCalculation() {
		return document.stringValue( "ProgressCalculation" );
	}
	
	// --- setProgressCalculation ---------------------------------------------
	
	
	@Override
	public void setProgressCalculation( String progressCalculation ) {
		document.setValue( "ProgressCalculation", progressCalculation );
	}
	
	// --- getNumber ----------------------------------------------------------
	
	
	@Override
	public String getNumber() {
		return document.stringValue( "Number" );
	}
	
	// --- setNumber ----------------------------------------------------------
	
	
	@Override
	public void setNumber( String number ) {
		document.setValue( "Number", number );
	}
	
	// --- checkValid ---------------------------------------------------------
	
	
	@Override
	public DocumentValidity checkValid() {
		// Validation runs first, so the returned validity matches the current field values and not
		// the outcome of an earlier validation.
		document.validate();
		return document.getValidity();
	}
	
	// --- getFixed -----------------------------------------------------------
	
	
	@Override
	public boolean getFixed() {
		return document.booleanValue( "Fixed" );
	}
	
	// --- setFixed -----------------------------------------------------------
	
	
	@Override
	public void setFixed( boolean fixed ) {
		document.setValue( "Fixed", fixed );
	}
	
	// -----------------------------------------------------------------------
	
	
	/**
	 * Returns all time trackings of this job, ordered by date.
	 */
	
	public EntityList<TimeTracking> findTimeTrackings() {
		// Passing two nulls leaves out both date conditions, so every tracking of the job is
		// returned.
		return findTimeTrackings( null, null );
	}
	
	// -----------------------------------------------------------------------
	
	
	/**
	 * Returns the time trackings of this job within the given dates (each bound
	 * optional), ordered by date.
	 * 
	 * @param start 
	 * @param end
	 */
	
	public EntityList<TimeTracking> findTimeTrackings( Date start, Date end ) {
		Query query = Query.create( false, "TimeTracking" );
		query.ascend( "Date" );
		query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
		// Both bounds are inclusive (>= and <=), and a null bound adds no condition. Giving only a
		// start therefore returns the trackings from that date on.
		if( start != null ) {
			query.add( Query.exp( "Date", ">=", Value.create( new DateTime( start ) ) ) );
		}
		if( end != null ) {
			query.add( Query.exp( "Date", "<=", Value.create( new DateTime( end ) ) ) );
		}
		CollectionDocument timeTrackingDocuments = 
			(CollectionDocument)application.perform(
				query, 
				datastore );
		EntityListImpl<TimeTracking> timeTrackings 
			= new EntityListImpl<TimeTracking>();
		// Each result document is wrapped in a TimeTrackingDocument in query order, which is
		// ascending by Date.
		for( int i = 0; i < timeTrackingDocuments.getDocumentCount(); i++ ) {
			timeTrackings.add( new TimeTrackingDocument( timeTrackingDocuments.getDocument( i ) ) );
		}
		return timeTrackings;
	}
	
	// -----------------------------------------------------------------------
	
	
	/**
	 * Returns the date of the earliest time tracking with booked time, or null.
	 */
	
	public Date findFirstTracking() {
		Query query = Query.create( false, "TimeTracking" );
		// MaxResultSize 1 together with ascending Date makes the single result the earliest one.
		// The Time > 0 condition skips records that hold only progress and no booked time.
		query.setSpecialProperty( "MaxResultSize", Value.create( 1 ) );
		query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
		query.add( Query.exp( "Time", ">", Value.create( 0.0 ) ) );
		query.ascend( "Date" );
		CollectionDocument timeTrackingDocuments = 
			(CollectionDocument)application.perform(
				query, 
				datastore );
		// An empty result gives null. Otherwise the Date field is read through dateValue and
		// converted to a java.util.Date.
		if( timeTrackingDocuments.getDocumentCount() == 0 ) {
			return null;
		}
		return timeTrackingDocuments.getDocument( 0 ).dateValue( "Date" ).getTime();
	}
	
	// -----------------------------------------------------------------------
	
	
	/**
	 * Returns the date of the latest time tracking with booked time, or null.
	 */
	
	public Date findLastTracking() {
		Query query = Query.create( false, "TimeTracking" );
		query.setSpecialProperty( "MaxResultSize", Value.create( 1 ) );
		query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
		query.add( Query.exp( "Time", ">", Value.create( 0.0 ) ) );
		// Same query as findFirstTracking but sorted descending, so the one result is the latest
		// tracking with booked time.
		query.descend( "Date" );
		CollectionDocument timeTrackingDocuments = 
			(CollectionDocument)application.perform(
				query, 
				datastore );
		if( timeTrackingDocuments.getDocumentCount() == 0 ) {
			return null;
		}
		return timeTrackingDocuments.getDocument( 0 ).dateValue( "Date" ).getTime();
	}
	
	// -----------------------------------------------------------------------
	
	
	/**
	 * Returns the latest time tracking up to the given date that carries a state
	 * or a time to completion, or null.
	 */
	
	public TimeTracking findLastEstimation(
		Date date, 
		TimeTrackingCache cache ) {
		
		// A cache other than NO_CACHE is checked first. A cached entry is returned without
		// querying, and that entry may itself be null.
		if( cache != TimeTrackingCache.NO_CACHE 
			&& cache.isLastEstimationCached( this ) ) {
			return cache.getLastEstimation( this );
		}
		Query query = Query.create( false, "TimeTracking" );
		query.descend( "Date" );
		query.add( Query.exp( "Job", "=", Value.create( getId() ) ) );
		// A tracking qualifies when TimeToCompletion or State differs from the value built from
		// type byte 2. saveProgress and removeProgress write that same value when progress is
		// cleared, so cleared records are never found.
		query.add( Query.or(
			Query.exp( "TimeToCompletion", "!=", Value.create( (byte) 2 ) ),
			Query.exp( "State", "!=", Value.create( (byte) 2 ) ) ) );
		// With a date, only trackings on or before it count. Descending Date order puts the latest
		// qualifying one at index 0.
		if( date != null ) {
			query.add( Query.exp( "Date", "<=", Value.create( new DateTime( date ) ) ) );
		}
		CollectionDocument timeTrackingDocuments = 
			(CollectionDocument)application.perform(
				query, 
				datastore );
		TimeTracking result = null;
		if( timeTrackingDocuments.getDocumentCount() > 0 ) {
			result = new TimeTrackingDocument( timeTrackingDocuments.getDocument( 0 ) );
		}
		// The result is handed to the cache even when it is null.
		if( cache != TimeTrackingCache.NO_CACHE ) {
			cache.putLastEstimation( this, result );
		}
		return result;
	}
	
	// --- getPriority --------------------------------------------------------
	
	
	@Override
	public String getPriority() {
		return document.stringValue( "Priority" );
	}
	
	// --- setPriority --------------------------------------------------------
	
	
	@Override
	public void setPriority( String priority ) {
		document.setValue( "Priority", priority );
	}
	
	// --- loadProjectPlannings -----------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadProjectPlannings() {
		// The plannings get their own wrapper on the same datastore and are tied to this job
		// through setJob before the superclass keeps them.
		ProjectPlannings projectPlannings = new ProjectPlanningsDocument( datastore );
		projectPlannings.setJob( this );
		setProjectPlannings( projectPlannings );
	}
	
	// --- getProcessId -------------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public String getProcessId() {
		return document.stringValue( "ProcessId" );
	}
	
	// --- setProcessId -------------------------------------------------------
	
	
	@Override
	public void setProcessId( String processId ) {
		document.setValue( "ProcessId", processId );
	}
	
	// --- getProcessNumber ---------------------------------------------------
	
	
	@Override
	public String getProcessNumber() {
		return document.stringValue( "ProcessNumber" );
	}
	
	// --- setProcessNumber ---------------------------------------------------
	
	
	@Override
	public void setProcessNumber( String processNumber ) {
		document.setValue( "ProcessNumber", processNumber );
	}
	
	// --- reload -------------------------------------------------------------
	
	
	public void reload()
		throws DatastoreException {
		
		document.reload();
		// The document is refreshed first, then the linked objects are cleared through the super
		// setters. The overriding setters would also write an empty link into the freshly loaded
		// fields.
		super.setEmployee( null );
		super.setOccupation( null );
		super.setProcess( null );
		super.setProject( null );
		super.setProjectPlannings( null );
		super.setResourceItems( null );
		super.setResourceItem( null );
		super.setResponsible( null );
		
	}
	
	// --- getAutomatedReleaseForTimeTracker ----------------------------------
	
	
	@Override
	public boolean getAutomatedReleaseForTimeTracker() {
		return document.booleanValue( "AutomatedReleaseForTimeTracker" );
	}
	
	// --- setAutomatedReleaseForTimeTracker ----------------------------------
	
	
	@Override
	public void setAutomatedReleaseForTimeTracker( boolean automatedReleaseForTimeTracker ) {
		document.setValue( "AutomatedReleaseForTimeTracker", automatedReleaseForTimeTracker );
	}
	
	// --- externe Leistungen -------------------------------------------------
	
	
	@Override
	public boolean getExternal() {
		return document.booleanValue( "External" );
	}
	
	
	@Override
	public void setExternal( boolean external ) {
		document.setValue( "External", external );
	}
	
	
	@Override
	public double getExternalPrice() {
		return document.doubleValue( "ExternalPrice" );
	}
	
	
	@Override
	public boolean getIsNull_ExternalPrice() {
		// Lets callers tell an unset price from a stored one, since getExternalPrice returns a
		// plain double.
		return document.getValue( "ExternalPrice" ).isNull();
	}
	
	
	@Override
	public void setExternalPrice( double externalPrice ) {
		document.setValue( "ExternalPrice", externalPrice );
	}
	
	
	@Override
	public void setExternalPrice( Double externalPrice ) {
		// The boxed overload lets a price be cleared. null writes a Value built from a type byte
		// instead of a number.
		if( externalPrice == null ) {
			document.setValue( "ExternalPrice", new Value( (byte) 2 ) );
		} else {
			document.setValue( "ExternalPrice", externalPrice.doubleValue() );
		} 
	}
	
	
	@Override
	public double getProcessEstimatedTime() {
		return document.doubleValue( "ProcessEstimatedTime" );
	}
	
	
	@Override
	public void setProcessEstimatedTime( double processEstimatedTime ) {
		document.setValue( "ProcessEstimatedTime", processEstimatedTime );
	}
	
	// --- saveProgress -------------------------------------------------------
	
	
	/**
	 * Creates or updates the progress (state and time to completion) of the time
	 * tracking at the given date.
	 * 
	 * Afterwards the job takes over the latest progress up to that date. If there
	 * is none, the state is reset to 0 and the time to completion is calculated
	 * from the estimated and the actual time.
	 * 
	 * @param progress
	 * @param date
	 * 
	 * @throws DatastoreException 
	 * @throws ApplicationException 
	 */
	
	public void saveProgress( Progress progress, Date date ) 
		throws DatastoreException, ApplicationException {
		
		// time tracking
		Value[] keys = new Value[ 2 ];
		// The tracking record is addressed by a two-part key: the date, wrapped with a type byte,
		// and the job id.
		keys[ 0 ] = new Value( new DateTime( date ), (byte) 4 );
		keys[ 1 ] = Value.create( getId() );
		DocumentLink link 
			= new DocumentLink( document.getDatastore().getName(), "TimeTracking", keys );
		// Without access control the lookup ignores user rights. If it is refused or finds
		// nothing, a new TimeTracking is created and given the same key values.
		link.setAccessControl( false );
		Document timeTracking = null;
		try {
			timeTracking = application.getDocument( link );
		} catch( AccessException ex ) {
			// TimeTracking wird new erzeugt...
		} catch( DataNotFoundException ex ) {
			// TimeTracking wird new erzeugt...
		}
		if( timeTracking == null ) {
			timeTracking = application.create( "TimeTracking" );
			timeTracking.setValue( "Date", keys[ 0 ] );
			timeTracking.setValue( "Job", keys[ 1 ] );
		}
		if( progress.getState() == null ) {
			timeTracking.setValue( "State", Value.create( (byte) 2 ) );
		} else {
			// State is stored multiplied by 100, so a progress state of 0.45 becomes 45.
			timeTracking.setValue( "State", 
				Value.create( progress.getState().doubleValue() * 100 ) );
		}
		// A null time to completion gets the same byte-2 value as a null State. A progress with
		// neither part set therefore yields a record that findLastEstimation skips.
		if( progress.getTimeToCompletion() == null ) {
			timeTracking.setValue( "TimeToCompletion", Value.create( (byte) 2 ) );
		} else {
			timeTracking.setValue( "TimeToCompletion", 
				Value.create( progress.getTimeToCompletion().doubleValue() ) );
		}
		// Save failures are only logged, and the job is still updated below from whatever the
		// datastore returns.
		try {
			timeTracking.save( true );
		} catch( ApplicationException ex ) {
			application.log( ex );
		} catch( DuplicateKeyException ex ) {
			application.log( ex );
		}
		
		// The cache is bypassed, so the record saved above counts whenever it carries a State or
		// TimeToCompletion.
		TimeTracking lastProgressTT 
			= findLastEstimation( date, TimeTrackingCache.NO_CACHE );
		if( lastProgressTT != null ) {
			
			// statemtent zum spezifizierten datumm wird statement des jobs
			
			if( lastProgressTT.getHasState() ) {
				double latestState = lastProgressTT.getState();
				document.setValue( "State", latestState );
			}
			if( lastProgressTT.getHasTimeToCompletion() ) {
				double lastTimeToCompletion 
					= lastProgressTT.getTimeToCompletion();
				document.setValue( "TimeToCompletion", lastTimeToCompletion );
			}

			// The job is saved right away. On the branch below, its State is set to 0.0 before the
			// remaining time is computed.
			document.save( true );
			
		} else {
			
			// statemtent zum spezifizierten datumm war leerer, wird er auch für den job
			
			document.setValue( "State", 0.0 );
			// Remaining time is estimated minus actual time, clamped at 0. Estimated 10 and actual
			// 4 give 6; estimated 10 and actual 12 give 0 rather than -2.
			double estimatedTime = getEstimatedTime();
			double actualTime = getActualTime();
			double timeToCompletion = estimatedTime - actualTime;
			if( timeToCompletion < 0 ) {
				timeToCompletion = 0;
			}
			document.setValue( "TimeToCompletion", timeToCompletion );
			
			document.save( true );
		}
	}
	
	// --- removeProgress -----------------------------------------------------
	
	
	/**
	 * Removes a progress
	 * 
	 * @param date
	 * 
	 * @throws DatastoreException 
	 * @throws ApplicationException 
	 */
	
	public void removeProgress( Date date ) 
		throws DatastoreException, ApplicationException {
		// time tracking
		Value[] keys = new Value[ 2 ];
		// The key is built the same way as in saveProgress, so both methods address the record of
		// one date and job.
		keys[ 0 ] = new Value( new DateTime( date ), (byte) 4 );
		keys[ 1 ] = Value.create( getId() );
		DocumentLink link 
			= new DocumentLink( document.getDatastore().getName(), "TimeTracking", keys );
		link.setAccessControl( false );
		Document timeTracking = null;
		try {
			timeTracking = application.getDocument( link );
		} catch( AccessException ex ) {
			// nothing to remove
		} catch( DataNotFoundException ex ) {
			// nothing to remove
		}
		// A missing or refused record leaves the job untouched, and nothing below runs.
		if( timeTracking != null ) {
			// keep tracked time, delete pure progress entries
			if( timeTracking.doubleValue( "Time" )  > 0 ) {
				// A record with booked time is kept, but its State and TimeToCompletion get the
				// byte-2 value, which drops it from findLastEstimation's results.
				timeTracking.setValue( "State", Value.create( (byte) 2 ) );
				timeTracking.setValue( "TimeToCompletion", Value.create( (byte) 2 ) );
				try {
					timeTracking.save( true );
				} catch( ApplicationException ex ) {
					application.log( ex );
				} catch( DuplicateKeyException ex ) {
					application.log( ex );
				}
			} else {
				try {
					// A record without booked time is deleted. If access is refused it stays, but
					// the job is still updated below from the latest estimation.
					timeTracking.delete( true, true, null );
				} catch( AccessException ex ) {
					// keine rechte, dann freigabestatus bleibt erhalten
				}
			}
			// The query includes the given date, so a record that kept its booked time but lost
			// its progress no longer counts.
			TimeTracking lastProgressTT 
				= findLastEstimation( date, TimeTrackingCache.NO_CACHE );
			if( lastProgressTT != null ) {
				
				// statemtent zum spezifizierten datumm wird statement des jobs
				
				double latestState = lastProgressTT.getState();
				// Unlike in saveProgress, both values are copied without checking getHasState. The
				// remaining time comes from getEstimatedRemainingTime rather than the stored
				// TimeToCompletion.
				double latestRemainingTime = lastProgressTT.getEstimatedRemainingTime( TimeTrackingCache.NO_CACHE );
				document.setValue( "State", latestState );
				document.setValue( "TimeToCompletion", latestRemainingTime );
				document.save( true );
			} else {
				
				// statemtent zum spezifizierten datumm war leerer, wird er auch für den job
				
				document.setValue( "State", 0.0 );
				// Same fallback as in saveProgress: State becomes 0.0 and the remaining time is
				// estimated minus actual, never below 0.
				double estimatedTime = getEstimatedTime();
				double actualTime = getActualTime();
				double timeToCompletion = estimatedTime - actualTime;
				if( timeToCompletion < 0 ) {
					timeToCompletion = 0;
				}
				document.setValue( "TimeToCompletion", timeToCompletion );
				document.save( true );
			}
		}
	}
	
	// --- getStandbyMode -----------------------------------------------------
	
	
	@Override
	public StandbyMode getStandbyMode() {
		try {
			// An unknown stored name makes forName throw. The error is logged and NONE is
			// returned, so callers get no exception.
			return StandbyMode.forName( document.stringValue( "StandbyMode" ) );
		} catch( ClassNotFoundException ex ) {
			document.getApplication().log( ex, "Continuing with StandbyMode.NONE" );
			return StandbyMode.NONE;
		}
	}
	
	// --- setStanbyMode ------------------------------------------------------
	
	
	@Override
	public void setStanbyMode( StandbyMode standbyMode ) {
		// The mode is stored as its toString text, which getStandbyMode passes to forName when
		// reading it back.
		document.setValue( "StandbyMode", standbyMode.toString() );
	}
	
	// --- getHasResponsible --------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getHasResponsible() {
		// The responsible employee is kept in the JobResponsible field, which loadResponsible and
		// setResponsible also use.
		return document.hasValue( "JobResponsible" );
	}
	
	// --- loadResponsible ----------------------------------------------------
	
	
	// document specific behaviour
	@Override
	protected void loadResponsible() {
		Application application = document.getApplication();
		try {
			// A broken link is logged and leaves the responsible unset.
			setResponsible( (Employee)DocumentEntityFactory.load( document, "JobResponsible" ) );
		} catch( BrokenLinkException ex ) {
			application.log( ex );
		}
	}
	
	// --- setResponsible -----------------------------------------------------
	
	
	@Override
	public void setResponsible( Employee entity ) {
		super.setResponsible( entity );
		if( entity == null ) {
			document.setValue( "JobResponsible", new Value( (byte) 8 ) );
		} else {
			document.setValue( "JobResponsible", ((EmployeeDocument)entity).getDocument().createDocumentLink() );
		}
	}
	
	// --- getHasCustomerApproved ---------------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getHasCustomerApproved() { 
		return document.hasValue( "CustomerApproved" );
	}
	
	// --- getCustomerApproved ------------------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getCustomerApproved() { 
		return document.booleanValue( "CustomerApproved" );
	}
	
	// --- setCustomerApproved ------------------------------------------------
	
	
	@Override
	public void setCustomerApproved( boolean customerApproved ) {
		document.setValue( "CustomerApproved", customerApproved );
	}
	
	// --- getHasRelevantForUtilization ---------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getHasRelevantForUtilization() {
		return document.hasValue( "RelevantForUtilization" );
	}
	
	// --- getIsRelevantForUtilization ----------------------------------------
	
	
	// document specific behaviour
	@Override
	public boolean getIsRelevantForUtilization() {
		// A missing value yields false without reading the boolean field at all.
		if( getHasRelevantForUtilization() ) {
			return document.booleanValue( "RelevantForUtilization" );
		}
		return false;
	}
	
	// --- getBeginTime -------------------------------------------------------
	
	
	public double getBeginTime() {
		return document.doubleValue( "BeginTime" );
	}
	
	// --- setBeginTime -------------------------------------------------------
	
	
	public void setBeginTime( double beginTime ) {
		document.setValue( "BeginTime", beginTime );
	}
	
	// --- getEndTime ---------------------------------------------------------
	
	
	public double getEndTime() {
		return document.doubleValue( "EndTime" );
	}
	
	// --- setEndTime ---------------------------------------------------------
	
	
	public void setEndTime( double endTime ) {
		document.setValue( "EndTime", endTime );
	}
	
	// --- getIsNull_EndTime --------------------------------------------------
	
	
	public boolean getIsNull_EndTime() {
		// Lets callers tell an unset EndTime from a stored number. setEndDatePlanning always
		// stores 1 there.
		return document.getValue( "EndTime" ).isNull();
	}
	
	// --- getStateValue ------------------------------------------------------
	
	
	public LocalizedString getStateValue() {
		return document.getStateValue();
	}
	
	// --- getStateColor ------------------------------------------------------
	
	
	public Color getStateColor() {
		return document.getStateColor();
	}
	
	// --- recalculateFigures -------------------------------------------------
	
	
	public boolean recalculateFigures(
		FigureAgeDefinition age, 
		boolean onlyVisible, 
		boolean recalculateOutdated ) {
		
		// All three arguments are passed through unchanged, and the returned flag comes straight
		// from the document.
		return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
	}
	
}
