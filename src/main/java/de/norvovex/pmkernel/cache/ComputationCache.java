package de.norvovex.pmkernel.cache;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Transaction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.CompoundKey;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.collections.SoftHashMap;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.project.Project;

import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This object bufferes expensive computation results.
 */
public class ComputationCache {


	/**
	 * Calendars of working times.
	 */
	private Map<String, Calendar> calendarCache =
		new HashMap<String, Calendar>();


	/**
	 * Planned working times.
	 * <pre>
	 * <key,value> = <
	 *		"CurrentEmployee" + "Date" + "DeductAbsences",
	 *		PlannedWorkingTime>
	 * </pre>
	 */
	private Map<CompoundKey, Double> plannedWorkingTimeCache =
		new SoftHashMap();


	/**
	 * Cache map for waiting milestones.
	 */
	private Map waitingMilestonesCache =
		new HashMap();


	/**
	 * <pre>
	 * <key,value> = <
	 *		"CurrentEmployee" + "DateBegin" + "DateEnd",
	 *		WorkLoadInfo>
	 * </pre>
	 */
	private Map<CompoundKey, WorkLoadInfo> workLoadCache =
		new HashMap<CompoundKey, WorkLoadInfo>();


	/**
	 * <pre>
	 * <key,value> = <employee, dateList>
	 * </pre>
	 */
	private Map<Employee, DateList<WorkingTime>> absencesCache =
		new HashMap<Employee, DateList<WorkingTime>>();

	/**
	 * flag to decide whether currentOrder and currentCompany are equal.
	 * A compound key of order and company is used as key in this map.
	 */
	private Map<SimpleCompoundKey, Boolean> orderCompanyCache =
			new HashMap<SimpleCompoundKey, Boolean>();


	/**
	 * Use getInstance() to obtain a cache.
	 */
	private ComputationCache() {
	}


	/**
	 * Returns a ComputationCache buffer. An existing buffer
	 * (within the same transaction) is reused.
	 *
	 * @param application the Application
	 */
	public static ComputationCache getInstance( Application application ) {

		// Without an application, each call returns a new, unshared instance. The info log carries
		// an exception so the stack trace points at the caller.
		if( application == null ) {
			BsmLogger.logger.info( "Please get ComputationCache from application",
				new RuntimeException( "Please get ComputationCache from application" ) );
			return new ComputationCache();
		}
		// The instance is stored in the current transaction under "ComputationCache". Every caller
		// in that transaction shares it and its entries. The maps are plain HashMaps with no
		// locking.
		Transaction transaction = application.currentTransaction();
		ComputationCache computationCache = (ComputationCache) transaction.get( application, "ComputationCache" );
		if( computationCache == null ) {
			computationCache = new ComputationCache();
			transaction.put( application, "ComputationCache", computationCache );
		}
		return computationCache;
	}


	/**
	 * @return the cached calendar for a filiale. <c>null</c> if none available.
	 */
	public Calendar getCalendar( String filiale ) {
		return calendarCache.get( filiale );
	}


	/**
	 * Caches the calendar under its filiale.
	 */
	public void putCalendar( Calendar calendar ) {
		// One calendar per filiale; a later put for the same filiale replaces the earlier one.
		calendarCache.put( calendar.getFiliale(), calendar );
	}


	/**
	 * Get planned working time for employee, date and deductAbsences.
	 */
	public Double getPlannedWorkingTime( Employee employee, Date date, boolean considerAbsences ) {
		// The boolean is part of the key, so values with and without absences are cached
		// separately. The map is soft, so a value that was put may come back null after garbage
		// collection.
		return plannedWorkingTimeCache.get( new SimpleCompoundKey( employee, date, considerAbsences ) );
	}


	/**
	 * Save planned working time in cache.
	 */
	public void putPlannedWorkingTime( Employee employee, Date date, double time, boolean considerAbsences ) {
		plannedWorkingTimeCache.put( new SimpleCompoundKey( employee, date, considerAbsences ), new Double( time ) );
	}


	public WorkLoadInfo getWorkLoad( Employee employee, Date start, Date end ) {
		// The key needs the exact employee, start and end; an overlapping or sub-range misses.
		return workLoadCache.get( new SimpleCompoundKey( employee, start, end ) );
	}


	public void putWorkLoad( Employee employee, Date start, Date end, WorkLoadInfo workLoad ) {
		workLoadCache.put( new SimpleCompoundKey( employee, start, end ), workLoad );
	}

	/**
	 * Returns the live map; callers read and write it directly.
	 */
	public Map getWaitingMilestonesCache() {
		return waitingMilestonesCache;
	}

	public void setWaitingMilestonesCache( Map waitingMilestonesCache ) {
		this.waitingMilestonesCache = waitingMilestonesCache;
	}

	/**
	 * Null when not cached; lookup relies on Employee's own equality.
	 */
	public DateList<WorkingTime> getAbsences( Employee employee ) {
		return absencesCache.get( employee );
	}


	public void putAbsences( Employee employee, DateList<WorkingTime> absences ) {
		this.absencesCache.put( employee, absences );
	}


	/**
	 * Daily holiday values per holiday interval.
	 */
	private Map<TimePeriod, Double> holidayIntervals = new HashMap<TimePeriod, Double>();

	/**
	 * Get holiday interval for a day
	 */
	public TimePeriod getHolidayInterval( Date date ) {
		// Linear scan over all intervals. If intervals overlap, which one is returned depends on
		// HashMap iteration order. Returns null when no interval contains the date.
		DateTime dateTime = new DateTime( date );
		Iterator i = holidayIntervals.keySet().iterator();
		while( i.hasNext() ) {
			TimePeriod interval = (TimePeriod)i.next();
			if( interval.isInside( dateTime ) ) return interval;
		}
		return null;
	}


	/**
	 * Put daily holiday in global holiday map
	 */
	public void putDailyHoliday( TimePeriod interval, Double dailyHoliday ) {
		holidayIntervals.put( interval, dailyHoliday );
	}


	/**
	 * Get daily holiday
	 */
	public Double getDailyHoliday( TimePeriod interval ) {
		// Null when the interval was never put.
		return holidayIntervals.get( interval );
	}


	/**
	 * Cache for project-wise occupations
	 */
	private Map<CompoundKey, Document> projectwiseOccupationDocuments =
		new HashMap<CompoundKey, Document>();


	/**
	 * Returns whether the named occupation has a definition at the
	 * named project.
	 */
	public boolean hasProjectwiseOccupationDocument( String projectId, String occupationId ) {
		// containsKey tells apart a pair stored with a null document from a pair never looked up.
		// A put with null records "no definition" this way, and get alone cannot show the
		// difference.
		return projectwiseOccupationDocuments.containsKey( new SimpleCompoundKey( projectId, occupationId ) );
	}


	/**
	 * Get project-wise occupation
	 */
	public Document getProjectwiseOccupationDocument( String projectId, String occupationId ) {
		// Null both when nothing is stored and when null was stored; use the matching has-method
		// to tell them apart.
		return projectwiseOccupationDocuments.get( new SimpleCompoundKey( projectId, occupationId ) );
	}


	/**
	 * Put project-wise occupation
	 */
	public void putProjectwiseOccupationDocument(
			String projectId, String occupationId, Document projectwiseOccupation ) {
		projectwiseOccupationDocuments.put(
			new SimpleCompoundKey( projectId, occupationId ), projectwiseOccupation );
	}


	/**
	 * Cache for project-wise external prices
	 */
	private Map<CompoundKey, Document> projectwiseExternalPriceDocuments =
		new HashMap<CompoundKey, Document>();


	/**
	 * Returns whether the named employee has an external price definition at the
	 * named project.
	 */
	public boolean hasProjectwiseExternalPriceDocument( String projectId, String employeeId ) {
		return projectwiseExternalPriceDocuments.containsKey( new SimpleCompoundKey( projectId, employeeId ) );
	}


	/**
	 * Get project-wise external price
	 */
	public Document getProjectwiseExternalPriceDocument( String projectId, String employeeId ) {
		return projectwiseExternalPriceDocuments.get( new SimpleCompoundKey( projectId, employeeId ) );
	}


	/**
	 * Put project-wise external price
	 */
	public void putProjectwiseExternalPriceDocument(
			String projectId, String employeeId, Document projectwiseExternalPrice ) {
		projectwiseExternalPriceDocuments.put(
			new SimpleCompoundKey( projectId, employeeId ), projectwiseExternalPrice );
	}


	/**
	 * Cache for project-wise resource item
	 */
	private Map<SimpleCompoundKey, Document> projectwiseResourceItemDocuments =
		new HashMap<SimpleCompoundKey, Document>();


	/**
	 * Returns whether the named resource item has a definition at the
	 * named project.
	 */
	public boolean hasProjectwiseResourceItemDocument( String projectId, String resourceItemId ) {
		return projectwiseResourceItemDocuments.containsKey( new SimpleCompoundKey( projectId, resourceItemId ) );
	}


	/**
	 * Get project-wise resource item
	 */
	public Document getProjectwiseResourceItemDocument( String projectId, String resourceItemId ) {
		return projectwiseResourceItemDocuments.get( new SimpleCompoundKey( projectId, resourceItemId ) );
	}


	/**
	 * Put project-wise resource item
	 */
	public void putProjectwiseResourceItemDocument(
			String projectId, String resourceItemId, Document projectwiseResourceItem ) {
		projectwiseResourceItemDocuments.put(
			new SimpleCompoundKey( projectId, resourceItemId ), projectwiseResourceItem );
	}


	/**
	 * The cache map for customer-wise occupations.
	 */
	private Map<CompoundKey, Document> customerwiseOccupationDocuments =
		new HashMap<CompoundKey, Document>();


	/**
	 * Returns whether the named occupation has a definition at the
	 * named customer.
	 */
	public boolean hasCustomerwiseOccupationDocument( String customerId, String occupationId ) {
		return customerwiseOccupationDocuments.containsKey( new SimpleCompoundKey( customerId, occupationId ) );
	}


	/**
	 * Get customer-wise occupation.
	 */
	public Document getCustomerwiseOccupationDocument( String customerId, String occupationId ) {
		return customerwiseOccupationDocuments.get( new SimpleCompoundKey( customerId, occupationId ) );
	}


	/**
	 * Put customer-wise occupation.
	 */
	public void putCustomerwiseOccupationDocument(
			String customerId, String occupationId, Document customerwiseOccupation ) {
		customerwiseOccupationDocuments.put(
			new SimpleCompoundKey( customerId, occupationId ), customerwiseOccupation );
	}


	/**
	 * Cache for customer-wise external prices.
	 */
	private Map<CompoundKey, Document> customerwiseExternalPriceDocuments =
		new HashMap<CompoundKey, Document>();


	/**
	 * Returns whether the named employee has an external price definition at the
	 * named customer.
	 */
	public boolean hasCustomerwiseExternalPriceDocument( String customerId, String employeeId ) {
		return customerwiseExternalPriceDocuments.containsKey( new SimpleCompoundKey( customerId, employeeId ) );
	}


	/**
	 * Get customer-wise external price.
	 */
	public Document getCustomerwiseExternalPriceDocument( String customerId, String employeeId ) {
		return customerwiseExternalPriceDocuments.get( new SimpleCompoundKey( customerId, employeeId ) );
	}


	/**
	 * Put customer-wise external price.
	 */
	public void putCustomerwiseExternalPriceDocument(
			String customerId, String employeeId, Document customerwiseExternalPrice ) {
		customerwiseExternalPriceDocuments.put(
			new SimpleCompoundKey( customerId, employeeId ), customerwiseExternalPrice );
	}



	/**
	 * Cache for customer-wise resource item
	 */
	private Map<CompoundKey, Document> customerwiseResourceItemDocuments =
		new HashMap<CompoundKey, Document>();


	/**
	 * Returns whether the named resource item has a definition at the
	 * named customer.
	 */
	public boolean hasCustomerwiseResourceItemDocument( String customerId, String resourceItemId ) {
		return customerwiseResourceItemDocuments.containsKey( new SimpleCompoundKey( customerId, resourceItemId ) );
	}


	/**
	 * Get customer-wise resource item.
	 */
	public Document getCustomerwiseResourceItemDocument( String customerId, String resourceItemId ) {
		return customerwiseResourceItemDocuments.get( new SimpleCompoundKey( customerId, resourceItemId ) );
	}


	/**
	 * Put customer-wise resource item.
	 */
	public void putCustomerwiseResourceItemDocument(
			String customerId, String resourceItemId, Document customerwiseResourceItem ) {
		customerwiseResourceItemDocuments.put(
			new SimpleCompoundKey( customerId, resourceItemId ), customerwiseResourceItem );
	}


	/**
	 * Document cache map that is not to be cleared.
	 */
	private Map<DocumentLink, Document> documentCache =
		new HashMap<DocumentLink, Document>();


	/**
	 * Document cache map that may be cleared by the garbage
	 * collector any time.
	 */
	private Map<DocumentLink, Document> softDocumentCache =
		new SoftHashMap();


	/**
	 * As getDocument(application, link, false), held in the plain (not soft) cache.
	 */
	public Document getDocument( Application application, DocumentLink link )
			throws DatastoreException {
		return getDocument( application, link, false );
	}


	/**
	 * Returns the cached document.
	 */
	public Document getDocument( Application application, DocumentLink link, boolean soft )
			throws DatastoreException {

		// A null link returns null and touches neither map.
		if( link == null ) return null;
		Map<DocumentLink, Document> cache = soft ? softDocumentCache : documentCache; 
		// The soft and hard maps are separate, so a document cached in one is fetched again when
		// asked for through the other.
		Document result = cache.get( link );
		if( result == null ) {
			// This changes the caller's link object, and the fetch ignores the caller's access
			// rights.
			link.setAccessControl( false );
			try {
				// A DatastoreException propagates and nothing is put into the cache.
				result = application.getDocument( link );
			}
			catch( AccessException ex ) {
				// inaccessible documents are cached as null
			}
			cache.put( link, result );
		}
		return result;
	}


	/**
	 * Whether project change notifications are buffered.
	 */
	private boolean projectHasChangedIsBuffered = false;

	public boolean getProjectHasChangedIsBuffered() {
		return projectHasChangedIsBuffered;
	}

	public void setProjectHasChangedIsBuffered( boolean projectHasChangedIsBuffered ) {
		this.projectHasChangedIsBuffered = projectHasChangedIsBuffered;
	}


	/**
	 * Buffered project change notifications per project.
	 */
	private Map<String, ProjectHasChanged> projectHasChangedBuffer =
		new HashMap<String, ProjectHasChanged>();

	public void bufferProjectHasChanged(
			Document projectDocument,
			boolean recalculateSubProjectsAlso,
			boolean notifyParent,
			boolean setCosts,
			boolean setTimes ) {

		// Keyed by the project's "Project" value, so a second call for the same project replaces
		// the first one, including all four flags.
		projectHasChangedBuffer.put(
			projectDocument.stringValue( "Project" ),
			new ProjectHasChanged(
				projectDocument,
				recalculateSubProjectsAlso,
				notifyParent,
				setCosts,
				setTimes ) );
	}

	public void unbufferProjectHasChanged() {
		// Each project is reloaded so hasChangedImpl works on stored data. If the reload fails, it
		// is logged and the in-memory state is used. A failure for one project is logged and does
		// not stop the others.
		List<ProjectHasChanged> buffered = new ArrayList<ProjectHasChanged>( projectHasChangedBuffer.values() );
		projectHasChangedBuffer.clear();
		// A recalculation below that notifies another project runs at once instead of being
		// buffered and then lost.
		projectHasChangedIsBuffered = false;
		for( ProjectHasChanged buffer: buffered ) {		
			Document projectDocument = buffer.getProjectDocument();
			try {
				projectDocument.reload();
			} catch( DatastoreException ex ) {
				projectDocument.getApplication().log( ex );
			}
			Project project = new Project( projectDocument );
			Application application = buffer.getProjectDocument().getApplication();
			try {
				// Passing this cache lets the recalculation reuse the transaction's cached values.
				project.hasChangedImpl(
						buffer.getRecalculateSubProjectsAlso(),
						buffer.getNotifyParent(),
						this,
						buffer.getSetCosts(),
						buffer.getSetTimes() );
			}
			catch( BaseException ex ) {
				application.log( ex );
			}
		}
	}


	/**
	 * Buffered arguments of a project change notification.
	 */
	private class ProjectHasChanged {

		private Document projectDocument;
		private boolean recalculateSubProjectsAlso;
		private boolean notifyParent;
		private boolean setCosts;
		private boolean setTimes;

		public ProjectHasChanged(
				Document projectDocument,
				boolean recalculateSubProjectsAlso,
				boolean notifyParent,
				boolean setCosts,
				boolean setTimes ) {
			setProjectDocument( projectDocument );
			setRecalculateSubProjectsAlso( recalculateSubProjectsAlso );
			setNotifyParent( notifyParent );
			setSetCosts( setCosts );
			setSetTimes( setTimes );
		}

		public Document getProjectDocument() {
			return projectDocument;
		}

		public void setProjectDocument( Document projectDocument ) {
			this.projectDocument = projectDocument;
		}

		public boolean getRecalculateSubProjectsAlso() {
			return recalculateSubProjectsAlso;
		}

		public void setRecalculateSubProjectsAlso( boolean recalculateSubProjectsAlso ) {
			this.recalculateSubProjectsAlso = recalculateSubProjectsAlso;
		}

		public boolean getNotifyParent() {
			return notifyParent;
		}

		public void setNotifyParent( boolean notifyParent ) {
			this.notifyParent = notifyParent;
		}

		public boolean getSetCosts() {
			return setCosts;
		}

		public void setSetCosts( boolean setCosts ) {
			this.setCosts = setCosts;
		}

		public boolean getSetTimes() {
			return setTimes;
		}

		public void setSetTimes( boolean setTimes ) {
			this.setTimes = setTimes;
		}
	}


	/**
	 * Tracking periods per job ID.
	 */
	public Map<String, TimePeriod> jobTrackingPeriods =
		new HashMap<String, TimePeriod>();
	/**
	 * When true, a job missing from jobTrackingPeriods is treated as having no tracking period.
	 */
	private boolean allJobTrackingPeriodsCached = false;


	public void putTrackingPeriod( String jobId, TimePeriod trackingPeriod ) {
		jobTrackingPeriods.put( jobId, trackingPeriod );
	}


	/**
	 * Has cache allready calculated tracking period of current assignment?
	 *
	 * @param jobId
	 * 		job ID of assignment
	 */
	public boolean hasTrackingPeriod( String jobId ) {
		// After setAllJobTrackingPeriodsCached every job ID counts as known, even those not in the
		// map.
		return allJobTrackingPeriodsCached || jobTrackingPeriods.containsKey( jobId );
	}


	/*
	 * get assignment tracking period,
	 * <code>null</code> if part of no assigment tracking period sould be drawn
	 * Asserts hasTrackingPeriod
	 *
	 * @param jobId
	 * 		job ID of assignment
	 */
	public TimePeriod getTrackingPeriod( String jobId ) {
		// Null when the job has no tracking period or was never computed; check hasTrackingPeriod
		// first.
		return jobTrackingPeriods.get( jobId );
	}


	/**
	 * Returns whether all job tracking periods have already been cached.
	 */
	public boolean getAllJobTrackingPeriodsCached() {
		return allJobTrackingPeriodsCached;
	}


	/**
	 * Call this if all job tracking periods are cached.
	 */
	public void setAllJobTrackingPeriodsCached() {
		// One-way switch; nothing in this class resets it.
		allJobTrackingPeriodsCached = true;
	}


	/**
	 * Has cache allready calculated whether order and company
	 * belong to each other or not?
	 *
	 * @param sck
	 * 		compound key: OrderID, CompanyID
	 */
	public boolean hasOrderCompanayEqual( SimpleCompoundKey sck ){
		return orderCompanyCache.containsKey( sck );
	}
	
	
	/*
	 * get boolean value whether order belongs to company.
	 * Asserts hasOrderCompanyEqual
	 *
	 * @param sck
	 * 		compound key: OrderID, CompanyID
	 */
	public boolean getOrderCompanyEqual( SimpleCompoundKey sck ){
		// Unboxing throws NullPointerException for a key never put; call hasOrderCompanayEqual
		// first.
		return orderCompanyCache.get( sck ).booleanValue();
	}
	
	
	/**
	 * Cache whether order and company belong to each other
	 * @param sck
	 * 		compound key: OrderID, CompanyID
	 * @param orderCompanyEqual
	 * 		Boolean whether order and company are equal
	 */
	public void putOrderCompanyEqual( SimpleCompoundKey sck, boolean orderCompanyEqual ){
		orderCompanyCache.put( sck, new Boolean(orderCompanyEqual) );
	}
}
