package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.projectile.Projectile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.QueryExpression;
import java.util.Vector;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.util.ItemString;
import de.norvovex.projectile.RecalculateCache;
import de.norvovex.modules.consulting.ConsultingModule;
import com.infodesire.v20.application.DocumentPool;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.util.BaseException;
import java.util.Iterator;
import java.util.List;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;
import de.norvovex.modules.KHK.KHK;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.gui.ViewComponent;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Wraps a project Document. The static methods schedule every job in a project tree and store the
 * results as DocumentLink to DateTime[2] {begin, end}.
 */
@SuppressWarnings({"unchecked", "unused"})
public class Project extends BusinessObjectImpl {

  public static final int UNITMANAGERS_NOACCESS = 0;
  public static final int UNITMANAGERS_TEAMACCESS = 1;
  public static final int UNITMANAGERS_MANAGERACCESS = 2;

  protected Document document;
  private Boolean flatProjectAccess;

  /**
   * Deletes the project's manager and team groups from Projectile. A subproject keeps its groups
   * when flat project access is on. A top-level project, whose ParentProject is null, always loses
   * them.
   */
  public static void removeRightsGroups( Document project )
         throws DatastoreException {

                Application application = project.getApplication();
                Projectile projectile = (Projectile)application.getData( "Projectile" );

                if( new Project( project ).getFlatProjectAccess()
                    && !project.getValue( "ParentProject" ).isNull() )
                  return; // Do not remove groups that should exist

                Project projectUtil = new Project( project );
                projectile.removeGroup( projectUtil.getProjectManagerGroupName() );
                projectile.removeGroup( projectUtil.getProjectTeamGroupName() );
  }

  /**
   * Forward schedule of all jobs under topProject, including subprojects. Throws CircleException
   * when job dependencies form a loop.
   */
  public static Hashtable forwardCalculation( Document topProject,
                                               CollectionDocument projectTimings,
                                               boolean includeEmployeeData )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Hashtable calculatedTimes = new Hashtable();
                Hashtable allJobs = new Hashtable();

           // Only the top project's planned begin is used. It is the earliest possible begin for
           // every job in the tree, and the subprojects' own begin dates are not read.
           DateTime firstBegin = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
                    new Value( new DateTime() ).dateValue();

                                         // Must run before the calculation, because predecessor
                                         // links (JobA) are turned into Documents only through
                                         // this map.
                                         getAllJobs( topProject, allJobs );

                              forwardCalculateInternal( topProject,
                                                        projectTimings,
                                                        calculatedTimes,
                                                        firstBegin,
                                                        allJobs,
                                                        includeEmployeeData );

                                       return calculatedTimes;
  }

  /**
   * Mirror of forwardCalculation, anchored on the top project's planned end.
   */
  public static Hashtable backwardCalculation( Document topProject,
                                               CollectionDocument projectTimings,
                                               boolean includeEmployeeData )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Hashtable calculatedTimes = new Hashtable();
                Hashtable allJobs = new Hashtable();

           DateTime latestEnd = topProject.dateTimeValue( "ProjectEndDatePlanning" );
                      new Value( new DateTime() ).dateValue();

                                         getAllJobs( topProject, allJobs );

                            backwardCalculateInternal( topProject,
                                                        projectTimings,
                                                        calculatedTimes,
                                                        latestEnd,
                                                        allJobs,
                                                        includeEmployeeData );

                                        return calculatedTimes;
  }
  
  /**
   * Depth first: subprojects are handled before the project's own jobs. A job link met twice keeps
   * the Document loaded last.
   */
  private static void getAllJobs( Document project, Hashtable allJobs )
         throws DatastoreException, AccessException {

                Application application = project.getApplication();

                Collection subProjects = (com.infodesire.v20.document.Collection)
                                         project.collectionValue( "Subprojects" );

                for( int i = 0; i < subProjects.size(); i++ )
                  getAllJobs( application.getDocument( subProjects.get( i ).documentLinkValue() ),
                              allJobs );

                com.infodesire.v20.document.Collection jobs
                = (com.infodesire.v20.document.Collection)project.collectionValue( "Jobs" );

                for( int i = 0; i < jobs.size(); i++ )
                  allJobs.put( jobs.get( i ).documentLinkValue(),
                               application.getDocument( jobs.get( i ).documentLinkValue() ) );
  }

  /**
   * Subprojects are scheduled before the project's own jobs, each in collection order.
   * calculatedTimes is shared, so a job already placed through a dependency is not placed again.
   */
  private static void forwardCalculateInternal( Document project,
                                                CollectionDocument projectTimings,
                                                Hashtable calculatedTimes,
                                                DateTime firstBegin,
                                                Hashtable allJobs,
                                                boolean includeEmployeeData )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Application application = project.getApplication();

                Collection subProjects = (com.infodesire.v20.document.Collection)
                                         project.collectionValue( "Subprojects" );

                for( int i = 0; i < subProjects.size(); i++ )
                  forwardCalculateInternal( application.getDocument( subProjects.get( i ).documentLinkValue() ),
                                                                     projectTimings,
                                                                     calculatedTimes,
                                                                     firstBegin,
                                                                     allJobs,
                                                                     includeEmployeeData );

                com.infodesire.v20.document.Collection jobs
                = (com.infodesire.v20.document.Collection)project.collectionValue( "Jobs" );

                // Each job starts with an empty path, because cycles are tracked per dependency
                // chain and not across the whole project.
                for( int i = 0; i < jobs.size(); i++ )
                  forwardCalculateInternalJob( application.getDocument( jobs.get( i ).documentLinkValue() ),
                                               projectTimings,
                                               calculatedTimes,
                                               firstBegin,
                                               allJobs,
                                               new HashSet(),
                                               includeEmployeeData,
                                               false );
  }

  private static void backwardCalculateInternal( Document project,
                                                CollectionDocument projectTimings,
                                                Hashtable calculatedTimes,
                                                DateTime latestEnd,
                                                Hashtable allJobs,
                                                boolean includeEmployeeData )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Application application = project.getApplication();

                Collection subProjects = (com.infodesire.v20.document.Collection)
                                         project.collectionValue( "Subprojects" );

                // Walks subprojects and jobs in reverse, the opposite order to the forward pass.
                for( int i = subProjects.size() - 1; i >= 0; i-- )
                  backwardCalculateInternal( application.getDocument( subProjects.get( i ).documentLinkValue() ),
                                                                     projectTimings,
                                                                     calculatedTimes,
                                                                     latestEnd,
                                                                     allJobs,
                                                                     includeEmployeeData );

                com.infodesire.v20.document.Collection jobs
                = (com.infodesire.v20.document.Collection)project.collectionValue( "Jobs" );

                for( int i = jobs.size() - 1; i >= 0; i-- )
                  backwardCalculateInternalJob( application.getDocument( jobs.get( i ).documentLinkValue() ),
                                               projectTimings,
                                               calculatedTimes,
                                               latestEnd,
                                               allJobs,
                                               new HashSet(),
                                               includeEmployeeData,
                                               false );
  }

  /**
   * Stores {begin, end} for one job under its link. Rules: a job on the current dependency path
   * means a cycle; a job already in calculatedTimes is skipped; process groups share one span; a
   * closed job is fixed; otherwise the job starts after its predecessors and runs until its
   * EstimatedTime is used up.
   */
  private static void forwardCalculateInternalJob( Document job,
                                                   CollectionDocument projectTimings,
                                                   Hashtable calculatedTimes,
                                                   DateTime firstBegin,
                                                   Hashtable allJobs,
                                                   HashSet stackTrace,
                                                   boolean includeEmployeeData,
                                                   boolean calculateProcessGroup )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Application application = job.getApplication();

              DocumentLink jobLink = new DocumentLink( job );
              // The cycle check must come before the cached-result check. A job still on the path
              // has no entry yet, because the entry is only written at the end.
              if( stackTrace.contains( jobLink ) )
                throw new CircleException( application.getCaption( "Error", "Circular reference!" ) + " " + job.getDisplayName() );

                if( calculatedTimes.get( jobLink ) != null )
                  return;

              // calculateProcessGroup is true for group members, so they do not start the group
              // handling again. Without it the recursion would never end.
              if( !calculateProcessGroup && job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                Query q = new Query();
                // Access control is off, so the group includes jobs the current user may not see.
                q.setAccessControl( false );
                q.setType( "Job" );
                // Any Job with the same ProcessNumber joins the group, even one outside this
                // project.
                q.add( Query.exp( "ProcessNumber", "=", job.getValue( "ProcessNumber" ) ) );

                CollectionDocument jobGroup = (CollectionDocument)application.perform( q );

                for( int i=0; i<jobGroup.getDocumentCount(); i++ )
                  forwardCalculateInternalJob( jobGroup.getDocument( i ),              
                                               projectTimings,
                                               calculatedTimes,
                                               firstBegin,
                                               allJobs,
                                               stackTrace,
                                               includeEmployeeData,
                                               true );

                  // Holds the earliest begin and the latest end. Example: member A spans days 2 to
                  // 5 and B spans days 3 to 9, so both get days 2 to 9.
                  DateTime[] group = new DateTime[2];

                  // collect earliest begin and latest end of the group
                  for( int i=0; i<jobGroup.getDocumentCount(); i++ ) {
                    DateTime[] jobData = (DateTime[])calculatedTimes.get( jobGroup.getDocumentLink( i ) );

                    if( group[0] == null || jobData[0].compare( group[0] ) < 0 )
                      group[0] = new DateTime( jobData[0] );

                    if( group[1] == null || jobData[1].compare( group[1] ) > 0 )
                      group[1] = new DateTime( jobData[1] );
                  }

                  // give every job of the group the same span
                  for( int i=0; i<jobGroup.getDocumentCount(); i++ ) {
                    // Each member gets its own DateTime copies, so no two entries share a mutable
                    // instance.
                    DateTime[] jobData = new DateTime[2];
                               jobData[0] = new DateTime( group[0] );
                               jobData[1] = new DateTime( group[1] );
                    calculatedTimes.put( jobGroup.getDocumentLink( i ), jobData );
                  }

                  // The job's own entry is not written directly. This relies on the group query
                  // also returning this job.
                  return;
              }

                // Stays null when no time was booked on the job.
                DateTime actualBegin = null;
                  Query beginQuery = new Query();
                        beginQuery.setAccessControl( false );
                        beginQuery.setDocumentType( "TimeTracking" );
                            beginQuery.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );                        
                            Sorting sorting = new Sorting( application );
                                    sorting.sort( "Date", true );
                          beginQuery.setSorting( sorting );

                CollectionDocument timeTrackingsOfJob = application.performQuery( beginQuery );

                if( timeTrackingsOfJob.getDocumentCount() > 0 ) {
                  // Takes the Date of the first entry in the Date-sorted result.
                  actualBegin = timeTrackingsOfJob.getDocument( 0 ).dateTimeValue( "Date" );
                }
                
                // A closed job keeps its actual span. Dependencies and capacity are ignored for
                // it.
                if( job.dateTimeValue( "Closed" ) != null ) {
                  DateTime actualEnd = job.dateTimeValue( "Closed" );

                              DateTime[] times = new DateTime[2];
                              
                                times[0] = new DateTime( actualBegin );
                                times[1] = new DateTime( actualEnd );
                                
                                calculatedTimes.put( jobLink, times );
                                return;
                }

                // dependencies in which this job is the following one
                Query q = new Query();
                // Each projectTiming links predecessor JobA to successor JobB. This filter picks
                // the timings where this job is the successor.
                q.add( Query.exp( "JobB", "=", new Value( jobLink ) ) );
                CollectionDocument dependencies = projectTimings.filterDocuments( q );

                // first recursively calculate the jobs before
                for( int i = 0; i < dependencies.getDocumentCount(); i++ ) {
                  // Each predecessor gets its own copy of the path plus this job. A job reached
                  // through two different branches is therefore not taken as a cycle.
                  HashSet subStackTrace = (HashSet)stackTrace.clone();
                          subStackTrace.add( jobLink );
                          forwardCalculateInternalJob( (Document)allJobs.get( dependencies.getDocument( i ).documentLinkValue( "JobA" ) ),
                                                       projectTimings,
                                                       calculatedTimes,
                                                       firstBegin,
                                                       allJobs,
                                                       subStackTrace,
                                                       includeEmployeeData,
                                                       false );
                }
                                       
                // Constraints only push these later, never before the project's begin.
                DateTime earliestBegin = new DateTime( firstBegin );
                DateTime earliestEnd = new DateTime( firstBegin );

                for( int i = 0; i < dependencies.getDocumentCount(); i++ ) {
                  Document projectTiming = dependencies.getDocument( i );

                  DocumentLink dependenceLink = projectTiming.documentLinkValue( "JobA" );
                  // StartStart and EndStart limit the begin, StartEnd and EndEnd limit the end.
                  // EndStart adds one more day, so the job starts after its predecessor has ended.
                  // Other ProjectOrder values add no limit.
                  String type = projectTiming.stringValue( "ProjectOrder" );

                  // Already filled by the recursion just above.
                  DateTime[] dependenceTimes = (DateTime[])calculatedTimes.get( dependenceLink );

                  if( type.equals( "StartStart" ) ) {
                    DateTime dependenceStart = dependenceTimes[0];
                             dependenceStart = passTime( dependenceStart,
                                                         projectTiming.getValue( "MinTime" ),
                                                         projectTiming.getValue( "DaysPerWeek" ),
                                                         false,
                                                         includeEmployeeData );
                             
                    if( earliestBegin.compare( dependenceStart ) < 0 )
                      earliestBegin = dependenceStart;
                  } else if( type.equals( "StartEnd" ) ) {
                    DateTime dependenceStart = dependenceTimes[0];
                             dependenceStart = passTime( dependenceStart,
                                                         projectTiming.getValue( "MinTime" ),
                                                         projectTiming.getValue( "DaysPerWeek" ),
                                                         false,
                                                         includeEmployeeData );                    
                    
                    if( earliestEnd.compare( dependenceStart ) < 0 )
                      earliestEnd = dependenceStart;
                  } else if( type.equals( "EndStart" ) ) {
                    DateTime dependenceEnd = dependenceTimes[1];
                             dependenceEnd = passTime( dependenceEnd,
                                                         projectTiming.getValue( "MinTime" ),
                                                         projectTiming.getValue( "DaysPerWeek" ),
                                                         false,
                                                         includeEmployeeData );
                    
                             // start on the day after
                             dependenceEnd.add( 6, 1 );
                             
                    // Only a strictly later date replaces the current limit, so ties keep it.
                    if( earliestBegin.compare( dependenceEnd ) < 0 )
                      earliestBegin = dependenceEnd;
                  } else if( type.equals( "EndEnd" ) ) {
                    DateTime dependenceEnd = dependenceTimes[1];
                             dependenceEnd = passTime( dependenceEnd,
                                                         projectTiming.getValue( "MinTime" ),
                                                         projectTiming.getValue( "DaysPerWeek" ),
                                                         false,
                                                         includeEmployeeData );                    
                    
                    if( earliestEnd.compare( dependenceEnd ) < 0 )
                      earliestEnd = dependenceEnd;
                  }
                }

                // Stays null unless includeEmployeeData is set. The loop at 394 checks for that.
                CollectionDocument jobs = null;
                Map vacations = new HashMap();
                Employee employee = new Employee( application.getDocument( job.documentLinkValue( "Employee" ) ) );

                if( includeEmployeeData ) {
                  // load employee vacations
                  q = new Query();
                  q.setDocumentType( "WorkingTime" );
                  q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                  q.add( Query.exp( "Presence", "=", new Value( "Holyday" ) ) );
                  // Holidays before earliestBegin are skipped, since the day walk never goes back
                  // before it.
                  q.add( Query.exp( "Date", ">=", new Value( earliestBegin ) ) );
                  q.add( Query.exp( "Employee", "=", job.getValue( "Employee" ) ) );
                  CollectionDocument holidays = application.performQuery( q );
                  for( int i = 0; i < holidays.getDocumentCount(); i++ ) {
                    Document holiday = holidays.getDocument( i );
                             if( !vacations.containsKey( holiday ) )
                               vacations.put( holiday.dateValue( "Date" ), holiday );
                  }

                  // load the employee's jobs
                  q = new Query();
                  q.setDocumentType( "Job" );
                  q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                  q.add( Query.exp( "Employee", "=", new Value( job.documentLinkValue( "Employee" ) ) ) );

                  // keep jobs outside this project and already calculated jobs of this project
                  CollectionDocument allJobsForEmployee = application.performQuery( q );
                  
                jobs 
                = new CollectionDocumentImpl( application, "" );
                for( int i = 0; i < allJobsForEmployee.getDocumentCount(); i++ ) {
                  DocumentLink link = allJobsForEmployee.getDocumentLink( i );
                  // Jobs outside this calculation are always kept. Jobs inside it are kept only
                  // once they have times. This job is still uncalculated, so it is left out
                  // whenever it belongs to allJobs.
                  if( allJobs.get( link ) != null ) {
                    if( calculatedTimes.get( link ) != null )
                      jobs.addDocumentLink( link );
                  } else {
                    jobs.addDocumentLink( link );
                  }
                }
                }

                Calendar calendar = employee.getCalendar();

                // Share of a day's working hours each other job takes. Example: EstimatedTime 16
                // over 4 working days at 8 hours gives 16 / 32 = 0.5.
                Hashtable jobTimePerDay = new Hashtable();
                if( jobs != null )
                for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                  Document localJob = jobs.getDocument( i );

                  if( calculatedTimes.get( new DocumentLink( localJob ) ) != null ) {
                    // already calculated
                    DateTime[] times = (DateTime[])calculatedTimes.get( new DocumentLink( localJob ) );

                    // Copies keep add() from moving the end stored in calculatedTimes.
                    DateTime start = new DateTime( times[0] );
                    DateTime end = new DateTime( times[1] );
                    end.add( 6, 1 );

                    // A span with no working days makes maxTime 0, so the share turns into
                    // Infinity, or NaN when EstimatedTime is 0.
                    double maxTime = calendar.getWorkingDays( start , end ) * calendar.getWorkingHoursDay();
                    jobTimePerDay.put( new DocumentLink( localJob ), new Double( localJob.doubleValue( "EstimatedTime" ) / maxTime ) );
                  } else {
                    DateTime start = localJob.dateTimeValue( "BeginDatePlanning" );
                    DateTime end = localJob.dateTimeValue( "EndDatePlanning" );
                    end.add( 6, 1 );

                    double maxTime = calendar.getWorkingDays( start , end ) * calendar.getWorkingHoursDay();
                    jobTimePerDay.put( new DocumentLink( localJob ), new Double( localJob.doubleValue( "EstimatedTime" ) / maxTime ) );
                  }
                }

                // Walks day by day from earliestBegin, taking each day's free hours off
                // EstimatedTime. Example: 20 hours at 8 hours a day from a Monday leaves 12, then
                // 4, then -4, so the job ends on Wednesday.
                DateTime calculatedEnd = new DateTime( earliestBegin );
                // When EstimatedTime is 0 or less the loop never runs. The end is then the begin,
                // and the begin is not shifted.
                double timeToPerform = job.doubleValue( "EstimatedTime" );

               new Value( new DateTime() ).dateValue();
                boolean hadTimeForJob = false;

                while( timeToPerform > 0 ) {

                  if( includeEmployeeData ) {
                    double time = getTimeOnDay( calculatedEnd,
                                                vacations,
                                                jobs,
                                                employee,
                                                jobTimePerDay,
                                                calculatedTimes,
                                                job,
                                                true );

                    // if the first time we have time for this job
                    if( !hadTimeForJob && time > 0 ) {
                      // The begin moves to the first day with free hours, so a begin that falls on
                      // a day off is pushed forward.
                      hadTimeForJob = true;
                      earliestBegin = new DateTime( calculatedEnd );
                    }

                    timeToPerform -= time;
                  } else {
                    double time = 0;
                    
                    Calendar employeeCalendar = employee.getCalendar();
                    // Without employee data only the calendar counts: a full working day on each
                    // workday that is not a holiday, whatever else the employee has planned.
                    if( employeeCalendar.isWorkDay( calculatedEnd )
                        && employeeCalendar.isHoliday( calculatedEnd ) == 0 ) {
                      time = employeeCalendar.getWorkingHoursDay();
                    }

                    // if the first time we have time for this job
                    if( !hadTimeForJob && time > 0 ) {
                      hadTimeForJob = true;
                      earliestBegin = new DateTime( calculatedEnd );
                    }                    
                    
                    timeToPerform -= time;
                  }

                  // move to the next day no matter if we have a holiday
                  if( timeToPerform > 0 ) {
                    // The day only advances while hours remain, so calculatedEnd is the day the
                    // last hours fall on.
                    calculatedEnd.add( 6, 1 );
                  }
                }

                // The end is the later of the end set by StartEnd/EndEnd limits and the end set by
                // capacity.
                if( calculatedEnd.compare( earliestEnd ) > 0 )
                  earliestEnd = calculatedEnd;

                // Booked time wins over the planned begin, even when it is earlier than the
                // dependencies allow. The end is left as calculated.
                if( actualBegin != null )
                  earliestBegin = actualBegin;

                // Copies keep the stored pair from sharing an instance with predecessor results or
                // actualBegin.
                DateTime[] times = new DateTime[2];
                times[0] = new DateTime( earliestBegin );
                times[1] = new DateTime( earliestEnd );
                calculatedTimes.put( jobLink, times );
  }

	/**
	 * One rule to remember:
	 * This method does not set the PlanTimeEnd
	 * of the given job. The setting must be done
	 * by the calling method
	 */

	private static void backwardCalculateInternalJob(Document job, CollectionDocument projectTimings,
		Hashtable calculatedTimes, DateTime latestEnd, Hashtable allJobs, HashSet stackTrace, boolean includeEmployeeData, boolean calculateProcessGroup) throws CircleException, DatastoreException, AccessException, ApplicationException {

		// Computes a [begin, end] pair for the job and stores it in calculatedTimes under the
		// job's link. Dependencies are resolved first and push the end and begin earlier, never
		// later than latestEnd. Each job is calculated once; later calls return at once.
		Application application = job.getApplication();

		DocumentLink jobLink = new DocumentLink(job);

		Query q = null;

		CollectionDocument jobGroup = null;
		// Wenn der Job in Process-Group von anderen Jobs da ist
		// und derjenige derjenige ist, der noch nicht berechnet wurde
		// dann alle anderen Jobs fuer die Process-Group gleich mit berechnen
		// und der Rest entfaellt fuer diesen Job
		if (stackTrace.contains(jobLink)) {
			// stackTrace holds the links on the current dependency path. Meeting one again means
			// the dependencies form a cycle.
			throw new CircleException(application.getCaption("Error", "Circular reference!") + " " + job.getDisplayName());
		} else if (calculatedTimes.get(jobLink) != null) { // does not need to be calculated twice
			return;
		} else if ((!calculateProcessGroup) && (job.hasValue("ProcessGroup")) && (job.booleanValue("ProcessGroup"))) { // Work on a process group

			// Load Process Group
			q = new Query();
			q.setAccessControl(false);
			q.setType("Job");
			q.add(Query.exp("ProcessNumber", "=", job.getValue("ProcessNumber")));
			jobGroup = application.perform(q);

			// Execute calculation once for every single Job in the Job Group
			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {
				// Members are calculated with calculateProcessGroup true so they are not
				// regrouped. The query also returns this job, so its own entry gets written too.
				backwardCalculateInternalJob(jobGroup.getDocument(i), projectTimings, calculatedTimes, latestEnd, allJobs, stackTrace, includeEmployeeData, true);
			}

			// Find best values to put into group
			DateTime[] group = new DateTime[2];

			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {

				// Every member has an entry here, because it was either just calculated or had
				// been calculated before.
				DateTime[] jobData = (DateTime[])(calculatedTimes.get(jobGroup.getDocumentLink(i)));

				if ((group[0] == null) || (jobData[0].compare(group[0]) < 0))
					group[0] = new DateTime(jobData[0]);

				if ((group[1] == null) || (jobData[1].compare(group[1]) > 0))
					group[1] = new DateTime(jobData[1]);

			}

			// Overwrite values with new ones
			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {

				// Every member gets the group's earliest begin and latest end as fresh copies. For
				// example, members spanning 3-5 and 4-9 both become 3-9.
				DateTime[] jobData = new DateTime[2];
				jobData[0] = new DateTime(group[0]);
				jobData[1] = new DateTime(group[1]);
				calculatedTimes.put(jobGroup.getDocumentLink(i), jobData);

			}

			return;

		}


		//******************************************************
		// The following code works only for simple jobs
		//******************************************************

		DateTime actualBegin = null;

		// Add current start date, if any booking was done

		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("TimeTracking");
		q.add(Query.exp("Job", "=", job.getValue("Job")));
		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);
		q.setSorting(sorting);
		CollectionDocument timeTrackingsOfJob = application.performQuery(q);
		if (timeTrackingsOfJob.getDocumentCount() > 0) {
			// Bookings are sorted by Date, and the first one is taken as the day work actually
			// began.
			actualBegin = timeTrackingsOfJob.getDocument(0).dateTimeValue("Date");
		}

		// Add current end date, if job is marked as closed

		if (job.dateTimeValue("Closed") != null) {

			// A closed job is fixed to first booking and close date, and its dependencies are not
			// evaluated.
			DateTime actualEnd = job.dateTimeValue("Closed");

			DateTime[] times = new DateTime[2];
			times[0] = new DateTime(actualBegin);
			times[1] = new DateTime(actualEnd);
			calculatedTimes.put(jobLink, times);

			return;
		}


		// Now perform planning on the given job

		// Building a query
		Query dependenceQuery = new Query();
		dependenceQuery.add(Query.exp("JobA", "=", new Value(jobLink)));

		// All dependencies for the given job
		CollectionDocument dependencies = projectTimings.filterDocuments(dependenceQuery);

		// Calculate all dependencies first and use the stack trace
		// to get an error when trying to run in circles

		for (int i = 0; i < dependencies.getDocumentCount(); i++) {

			// Each dependency gets its own copy of the path. That way a job reached twice through
			// different branches, like a diamond, is not taken for a cycle.
			HashSet subStackTrace = (HashSet)(stackTrace.clone());
			subStackTrace.add(jobLink);

			backwardCalculateInternalJob((Document)(allJobs.get(dependencies.getDocument(i).documentLinkValue("JobB"))), projectTimings, calculatedTimes, latestEnd, allJobs, subStackTrace, includeEmployeeData, false);
		}

		// Dependencies are calculated now.
		// Take latest end date to start from
		DateTime latestBeginLocal = new DateTime(latestEnd);
		DateTime latestEndLocal = new DateTime(latestEnd);

		for (int i = 0; i < dependencies.getDocumentCount(); i++) {

			Document projectTiming = dependencies.getDocument(i);

			DocumentLink dependenceLink = projectTiming.documentLinkValue("JobB");
			String type = projectTiming.stringValue("ProjectOrder");
			DateTime[] dependenceTimes = (DateTime[])(calculatedTimes.get(dependenceLink));

			if (type.equals("StartStart")) {

				DateTime dependenceStart = dependenceTimes[0];

				// passTime with calculateBackwards true moves MinTime counted days earlier,
				// skipping days beyond DaysPerWeek.
				dependenceStart = Project.passTime(dependenceStart, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestBeginLocal.compare(dependenceStart) > 0) // depB before latestBegin
					latestBeginLocal = dependenceStart;

			} else if (type.equals("StartEnd")) {

				DateTime dependenceEnd = dependenceTimes[1];

				dependenceEnd = Project.passTime(dependenceEnd, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestBeginLocal.compare(dependenceEnd) > 0) // depB before latestBegin
					latestBeginLocal = dependenceEnd;

			} else if (type.equals("EndStart")) {

				DateTime dependenceStart = dependenceTimes[0];

				dependenceStart = Project.passTime(dependenceStart, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				// One more day back, so this job ends the day before the dependent job's shifted
				// start.
				dependenceStart.add(java.util.Calendar.DAY_OF_YEAR, -1);

				if (latestEndLocal.compare(dependenceStart) > 0) // depB before latestEnd
					latestEndLocal = dependenceStart;

			} else if (type.equals("EndEnd")) {

				DateTime dependenceEnd = dependenceTimes[1];

				dependenceEnd = Project.passTime(dependenceEnd, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestEndLocal.compare(dependenceEnd) > 0) // depB before latestEnd
					latestEndLocal = dependenceEnd;

			}
		}

		// Now we have the end of the task, we can go backwards and sum up the workTime

		// First check the vacation of the requested employee

		CollectionDocument jobs = null;

		// create a hashtable for all vacations
		Map vacations = new HashMap();

		Employee employee = new Employee(application.getDocument(job.documentLinkValue("Employee")));


		// Include vacations and other jobs of the employee
		if (includeEmployeeData) {

			// Working Time
			q = new Query();
			q.setDocumentType("WorkingTime");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			// Presence of Holyday
			q.add(Query.exp("Presence", "=", new Value("Holyday")));

			// Date before or equal the estimated end date
			q.add(Query.exp("Date", "<=", new Value(latestEndLocal)));

			// Query for employee
			q.add(Query.exp("Employee", "=", job.getValue("Employee")));

			CollectionDocument holidays = application.performQuery(q);

			for (int i = 0; i < holidays.getDocumentCount(); i++) {

				Document holiday = holidays.getDocument(i);

				if (!(vacations.containsKey(holiday)))
					vacations.put(holiday.dateValue("Date"), (Document)(holiday));

			}

			// Get all relevant jobs of same employee

			q = new Query();
			q.setDocumentType("Job");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			q.add(Query.exp("Employee", "=", new Value(job.documentLinkValue("Employee"))));

			CollectionDocument allJobsForEmployee = application.performQuery(q);

			// Merge already calculated and other jobs of same employee
			// to see, how much would be free for this task

			jobs = new CollectionDocumentImpl(application, "");

			for (int i = 0; i < allJobsForEmployee.getDocumentCount(); i++) {

				DocumentLink link = allJobsForEmployee.getDocumentLink(i);

				// An employee job that is part of this planning run counts only once it has been
				// calculated. Jobs outside the run always count, using their planned dates.
				if (allJobs.get(link) != null) {
					if (calculatedTimes.get(link) != null)
						jobs.addDocumentLink(link);
				} else
					jobs.addDocumentLink(link);

			}

		}


		// What calendar for what employee?
		Calendar calendar = employee.getCalendar();


		// This Hashtable holds for every job the factor of how much
		// it would take off a working day.
		// A job that would fill the whole working day
		// would be loaded with a factor of 1.0 on this day
		// A job that would fill only half of the working day,
		// would have a factor of 0.5

		Hashtable jobTimePerDay = new Hashtable(); // Key: DocumentLink, Value: Double


		if (jobs != null) {

			for (int i = 0; i < jobs.getDocumentCount(); i++) {

				Document localJob = jobs.getDocument(i);

				if (calculatedTimes.get(new DocumentLink(localJob)) != null) {
					DateTime[] times = (DateTime[])(calculatedTimes.get(new DocumentLink(localJob)));
					DateTime start = new DateTime(times[0]);
					DateTime end = new DateTime(times[1]);
					// The end is moved one day on so that the last day falls inside the range
					// given to getWorkingDays. For example, 16 estimated hours over 4 working days
					// of 8 hours gives a factor of 16 / 32 = 0.5.
					end.add(java.util.Calendar.DAY_OF_YEAR, 1);
					double maxTime = 0;

					// here: work times for single employee
					maxTime = calendar.getWorkingDays(start, end) * calendar.getWorkingHoursDay();

					jobTimePerDay.put(new DocumentLink(localJob), (new Double(localJob.doubleValue("EstimatedTime") / maxTime)));
				} else {
					DateTime start = localJob.dateTimeValue("BeginDatePlanning");
					DateTime end = localJob.dateTimeValue("EndDatePlanning");
					end.add(java.util.Calendar.DAY_OF_YEAR, 1);
					double maxTime = 0;

					// Work Time Settings for one employee
					maxTime = calendar.getWorkingDays(start, end) * calendar.getWorkingHoursDay();

					jobTimePerDay.put(new DocumentLink(localJob), (new Double(localJob.doubleValue("EstimatedTime") / maxTime)));
				}


			}

		}

		DateTime calculatedBegin = new DateTime(latestEndLocal);

		// Calculate backwards from EndDate

		double timeToPerform = job.doubleValue("EstimatedTime");

		// Counts back from latestEndLocal day by day until the estimate is used up. For example,
		// 20 hours at 8 per day gives 12, then 4, then -4, so the begin is two days before the
		// end.
		while (timeToPerform > 0) {

			if (includeEmployeeData) {
				double time = getTimeOnDay(calculatedBegin, vacations, jobs, employee, jobTimePerDay, calculatedTimes, job, false);

				timeToPerform -= time;
			} else {
				Calendar employeeCalendar = employee.getCalendar();

				// Without employee data, only work days that are not holidays count, each as a
				// full working day.
				if (employeeCalendar.isWorkDay(calculatedBegin) && (employeeCalendar.isHoliday(calculatedBegin) == 0))
					timeToPerform -= employeeCalendar.getWorkingHoursDay();
			}

			// As long as there is still task to do
			// Substract a day
			if (timeToPerform > 0)
				calculatedBegin.add(java.util.Calendar.DAY_OF_YEAR, -1);
		}

		// Set New Start, if it is earlier than the start date
		// found by backward calculation

		if (calculatedBegin.compare(latestBeginLocal) < 0)
			latestBeginLocal = calculatedBegin;

		// never plan before actual start date
		if (actualBegin != null) {
			// A booked actual begin always wins, even over an earlier calculated begin.
			latestBeginLocal = actualBegin;
		}

		// Copies are stored so that later date arithmetic on local values does not change the
		// stored times.
		DateTime[] times = new DateTime[2];
		times[0] = new DateTime(latestBeginLocal);
		times[1] = new DateTime(latestEndLocal);
		calculatedTimes.put(jobLink, times);


	}

	/**
	 * Pass a certain amount of time through a week,
	 * if the job on the given date only works on
	 * <code>daysPerWeek</code> Days
	 * This is neccessary, if the end of any job
	 * arrices in a weekend. Then it can be moved on
	 * the next Working day
	 */

	public static DateTime passTime(DateTime startDay, Value dayAmount, Value daysPerWeek, boolean calculateBackwards, boolean includeEmployeeData) {

		// A missing or null amount returns an unchanged copy; zero or a negative amount does the
		// same.
		if ((dayAmount == null) || (dayAmount.isNull()))
			return new DateTime(startDay);

		int days = dayAmount.intValue();

		int weeklyLimit = 7;

		// A limit of 7, or any value outside 1 to 6, matches no case, so every day counts.
		if ((daysPerWeek == null) || (daysPerWeek.isNull()))
			weeklyLimit = 7;
		else
			weeklyLimit = daysPerWeek.intValue();

		DateTime day = new DateTime(startDay);

		int daysPassed = 0;
		int weekDay;

		while (daysPassed < days) {

			//Day of Week
			weekDay = day.get(java.util.Calendar.DAY_OF_WEEK);

			// The cases fall through on purpose: limit 1 skips Tuesday to Sunday, and limit 5
			// skips only Saturday and Sunday. A skipped day moves the date without counting. For
			// example, with limit 5, going forwards 2 days from Friday: Saturday counts 1,
			// Saturday jumps to Monday, and Tuesday counts 2.
			boolean addDay = true;

			// Always Construct from 7 Days, then cut it down
			switch (weeklyLimit) {

				case 1: // nur Montag
					if (weekDay == java.util.Calendar.TUESDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 6); // move from tuesday to next monday

						addDay = false;

						break;

					}

				case 2: // nur Montag, Dienstag
					if (weekDay == java.util.Calendar.WEDNESDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 5); // move from wednesday to next monday
						addDay = false;

						break;
					}

				case 3: // nur Montag, Dienstag, Mittwoch
					if (weekDay == java.util.Calendar.THURSDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 4); // move from thursday to next monday
						addDay = false;

						break;
					}

				case 4: // nur Montag, Dienstag, Mittwoch, Donnerstag
					if (weekDay == java.util.Calendar.FRIDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 3); // move from friday to next monday
						addDay = false;

						break;
					}

				case 5: // nur Montag, Dienstag, Mittwoch, Donnerstag, Freitag
					if (weekDay == java.util.Calendar.SATURDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 2); // move from saturday to next monday
						addDay = false;

						break;
					}

				case 6: // nur Montag, Dienstag, Mittwoch, Donnerstag, Freitag, Samstag
					if (weekDay == java.util.Calendar.SUNDAY) {
						if (calculateBackwards) // not forwards, but backwards
							day.add(java.util.Calendar.DAY_OF_WEEK, -1);
						else
							day.add(java.util.Calendar.DAY_OF_WEEK, 1); // move from sunday to next monday
						addDay = false;

						break;
					}

			}

			if (addDay) {
				if (calculateBackwards) // not forwards, but backwards
					day.add(java.util.Calendar.DAY_OF_WEEK, -1);
				else
					day.add(java.util.Calendar.DAY_OF_WEEK, 1);

				daysPassed++;
			}

		}

		return new DateTime(day);

	}

		/**
		 * Hours the employee has free on the day: base working time minus vacation duration, minus
		 * a share for each other job running that day.
		 */
		private static double getTimeOnDay(DateTime day, Map vacations, CollectionDocument jobs, Employee employee, Hashtable jobTimePerDay, Hashtable alreadyCalculatedJobs, Document jobDocument, boolean checkForward) throws DatastoreException, ApplicationException {

		// Holiday?
		if (employee.getCalendar().isWorkingDay(day) == 2) {
			return 0;
		}

		// Get basic worktime
		double time = employee.getEstimatedWorkingTime(day);
		double workTimeOnDay = time;

		// Get vacation, 0 when no Vacation for this employee on the given day
		if (time > 0) {

			Document holiday = (Document)(vacations.get(day));
			if (holiday != null) {
				time -= holiday.doubleValue("Duration");

			}
		}

		if (time < 0)
			time = 0;

		// Now try to find out if there are any jobs on this day

		if (workTimeOnDay != 0) {

			for (int i = 0; i < jobs.getDocumentCount(); i++) {

				Document job = jobs.getDocument(i);

				DateTime start = job.dateTimeValue("BeginDatePlanning");
				DateTime end = job.dateTimeValue("EndDatePlanning");

				// Times from this calculation run take precedence over a job's stored planning
				// dates.
				if (alreadyCalculatedJobs.get(new DocumentLink(job)) != null) {

					DateTime[] times = (DateTime[])(alreadyCalculatedJobs.get(new DocumentLink(job)));
					start = new DateTime(times[0]);
					end = new DateTime(times[1]);

				}

				if ((day.compare(start) >= 0) && (day.compare(end) <= 0)) {

					// Each overlapping job takes its factor times the full working time. For
					// example, an 8-hour day with one job at 0.5 leaves 4 hours.
					time -= workTimeOnDay * ((Double)(jobTimePerDay.get(new DocumentLink(job)))).doubleValue();

				}
			}

		}

		return time;


	}

	/**
	 * Recomputes the invoice and offer totals of the project. It then recurses up through every
	 * parent, so each ancestor is refreshed in turn.
	 */
	public static void updateAssessmentData(DocumentLink projectLink, Application application) throws DatastoreException, ApplicationException {

		projectLink.setAccessControl(false);

		try {

			Document project = application.getDocument(projectLink);
			Project projectUtil = new Project(project);

			boolean save = false;

			///////////////////////////////////////////////////////////////////////////////
			// Invoices

			if ((project.hasValue("CurrentInvoiceAmountBrutto")) || (project.hasValue("CurrentInvoiceAmountNetto"))) {

				Vector invoices = new Vector();
				// Only invoices with status Billed are summed.
				invoices.addElement(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));

				CollectionDocument allInvoices = projectUtil.getActualOfType(true, false, "InvoiceHeader", new Vector(), invoices);

				double currentInvoiceBrutto = 0;
				double currentInvoiceNetto = 0;

				for (int i = 0; i < allInvoices.getDocumentCount(); i++) {

					Document invoiceHeader = allInvoices.getDocument(i);

					currentInvoiceBrutto += invoiceHeader.doubleValue("InvoiceTotal");
					currentInvoiceNetto += invoiceHeader.doubleValue("InvoiceAmount");

					///////////////////////////////////////////////////////////////////////////////
					// Gutschriften

					if (invoiceHeader.hasValue("CreditNotes")) {

						double vatAmount = InvoiceHeader.getVatAmount(invoiceHeader);

						Collection creditNotes = invoiceHeader.collectionValue("CreditNotes");

						for (int creditIndex = 0; creditIndex < creditNotes.size(); creditIndex++) {

							DocumentLink link = creditNotes.get(creditIndex).documentLinkValue();
							link.setAccessControl(false);
							Document creditNoteDoc = null;

							try {

								creditNoteDoc = application.getDocument(link);

							} catch (DataNotFoundException ex) {

								// A credit note that is missing or not accessible is logged and
								// left out of the totals.
								application.log(ex);

							} catch (AccessException ex) {

								application.log(ex);

							}

							if (creditNoteDoc != null) {

								double creditNetto = 0;
								double creditBrutto = 0;

								if (!(creditNoteDoc.getValue("Amount").isNull())) {

									creditBrutto = creditNoteDoc.doubleValue("Amount");
									// The credit amount is gross, and net is derived using the
									// invoice VAT rate. For example, 119 at 19 gives 119 / 1.19 =
									// 100.
									creditNetto = creditBrutto / ((100 + vatAmount) / 100);
									currentInvoiceBrutto -= creditBrutto;
									currentInvoiceNetto -= creditNetto;

								}

							}

						}

					}


				}

				// A field is only written if the project already has a value in it.
				if (project.hasValue("CurrentInvoiceAmountBrutto"))
					project.setValue("CurrentInvoiceAmountBrutto", currentInvoiceBrutto);

				if (project.hasValue("CurrentInvoiceAmountNetto"))
					project.setValue("CurrentInvoiceAmountNetto", currentInvoiceNetto);

				// Any invoice field that is present forces a save, even when the totals did not
				// change.
				save = true;
			}


			///////////////////////////////////////////////////////////////////////////////
			// Offers (they are not in sub-projects)

			if ((project.hasValue("CurrentOfferAmountBrutto")) || (project.hasValue("CurrentOfferAmountNetto"))) {

				Query q = new Query();
				q.setAccessControl(false);
				q.setType("OfferHeader");
				q.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));
				// Only offers linked directly to this project are counted, not those of
				// sub-projects.
				q.add(Query.exp("Project", "=", new Value(projectLink)));

				CollectionDocument allOffers = application.perform(q);

				double currentOfferBrutto = 0;
				double currentOfferNetto = 0;

				for (int i = 0; i < allOffers.getDocumentCount(); i++) {

					Document offerHeader = allOffers.getDocument(i);

					currentOfferBrutto += offerHeader.doubleValue("OfferTotal");
					currentOfferNetto += offerHeader.doubleValue("Amount");

				}

				if (project.hasValue("CurrentOfferAmountBrutto"))
					project.setValue("CurrentOfferAmountBrutto", currentOfferBrutto);

				if (project.hasValue("CurrentOfferAmountNetto"))
					project.setValue("CurrentOfferAmountNetto", currentOfferNetto);

				save = true;

			}

			// Save, if needed
			if (save) {
				project.save(true);
			}

			// Update parent project
			Document parentProject = projectUtil.getParent(false);

			// An AccessException on any level ends the walk up the parents silently.
			if (parentProject != null)
				updateAssessmentData(new DocumentLink(parentProject), application);

		} catch (AccessException ex) {

			//Der Anwender hat zu diesem Projekt keinen Zugriff, er bekommt somit
			//keine Breitstellung der Daten und untergeordneten Projekten

		}

	}


	private static CollectionDocument loadTimings(Document topProject) {

		Application application = topProject.getApplication();
		Projectile projectile = (Projectile)(application.getData("Projectile"));

		// Load timings from everywhere in the project
		CollectionDocument projectTimings = new CollectionDocumentImpl(application);

		// Collect all jobs of the project to load their timings in packages
		CollectionDocument jobs = new Project(topProject).getJobs(true, false);
		Vector jobVector = new Vector();

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			jobVector.addElement(jobs.getDocumentLink(i));
		}

		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));

		// Loads the ProjectTiming rows whose JobA is one of the project's jobs, queried in
		// packages of job links.
		projectTimings = projectile.bulkLoad(q, projectile.getQueryPackages("JobA", "=", jobVector));

		return projectTimings;

	}

	public Project(Document document) {
		super(document);
		this.document = document;
	}

  /**
   * Groups time trackings by their Job string into one collection per job. Entries already in the
   * table are added to, never replaced, so loading the same trackings twice counts them twice.
   */
  private void addTimeTrackingsToTable(Hashtable timetrackings, CollectionDocument allTT) {
    Application application = document.getApplication();
    
    // store time trackings in table
    for(int i = 0; i < allTT.getDocumentCount(); i++) {
      Document tt = allTT.getDocument(i);
      
      CollectionDocument ttsForJob = (CollectionDocument)timetrackings.get(tt.stringValue("Job"));
      if(ttsForJob == null) {
        ttsForJob = new CollectionDocumentImpl(application, "");
        timetrackings.put(tt.stringValue("Job"), ttsForJob);
      }
      ttsForJob.addDocument(tt);
      
    }
    
  }
    
  /**
   * Get total time for this project. 
   *
   * The total time is either null (unable to calculeate the worked time) or a
   * valid number. The state is a percent number or an explanatoy (multi-line)
   * text. If the state is an explanatory text, the total time is always null. The
   * estimated time may be undefined (null). If state is calulated, estimated is
   * never undefined.
   *
   * The achieved state is the state according to time plan. This means that for
   * every project-job the percent state is time plan is multiplied with the
   * estimated total job time. The sum of the calculated achieved times is then
   * divided by the estimated total project time. The result is the achieved
   * state.<p>
   * 
   * @param deep recursively add times for subprojects
   * @param useAccessControl use access control to query all sub projects
   * @param timetrackings an optional hashtable containing all optionally required
   * time trackings. If noEntryIsZero is <code>false</code> and this table is
   * empty, it is filled with required time trackings before continuing
   * @param noEntryIsZero if <code>true</code>, jobs without a mapping to their
   * tracked times will use zero as tracked times comparing timetrackings,
   * otherwise query is performed. If false and timetrackings is empty, timetrackings
   * will be filled with times using query. If timtrackings is not empty and
   * noEntryIsZero is <code>false</code>, jobs without associated times in 
   * timetrackings or with zero are checked using query. 
   */
  public Status getTime(boolean deep, boolean useAccessControl, Hashtable timetrackings, boolean noEntryIsZero) {
    return getTime(deep, useAccessControl, timetrackings, noEntryIsZero, null, null);
  }
  
  /**
   * Get total time for this project.
   *
   * The total time is either null (unable to calculate the worked time) or a
   * valid number. The state is a percent number or an explanatory (multi-line)
   * text. If the state is an explanatory text, the total time is always null. The
   * estimated time may be undefined (null). If state is calculated, estimated is
   * never undefined.
   *
   * The achieved state is the state according to time plan. This means that for
   * every project-job the percent state is time plan is multiplied with the
   * estimated total job time. The sum of the calculated achieved times is then
   * divided by the estimated total project time. The result is the achieved
   * state.
   *
   * @param deep recursively add times for subprojects
   * @param useAccessControl use access control to query all sub projects
   * @param timetrackings an optional hashtable containing all optionally required
   * time trackings. If noEntryIsZero is <code>false</code> and this table is
   * empty, it is filled with required time trackings before continuing
   * @param noEntryIsZero if <code>true</code>, jobs without a mapping to their
   * tracked times will use zero as tracked times comparing timtrackings,
   * otherwise query is performed. If false and timetrackings is empty,
   * timetrackings will be filled with times for this project using query.
   * If timtrackings is not empty and noEntryIsZero is <code>false</code>, jobs
   * without associated times in timetrackings or with zero are checked using
   * query.
   * @param start the optional start date, will only consider time trackings
   * being after
   * @param end the optional end date, will only consider time trackings
   * being before
   * @return the status
   */
  public Status getTime(boolean deep, 
                        boolean useAccessControl, 
                        Hashtable timetrackings, 
                        boolean noEntryIsZero,
                        DateTime start,
                        DateTime end) {
    
    Value time             = new Value(0.0);
    Value estimated        = new Value(0.0);
    Value state            = new Value(0.0);
    Vector comment        = new Vector();
    Vector allStates = new Vector();
    double totalTime     = 0.0;

    if(document == null) return null;
    
    Application application = document.getApplication();
    
    boolean useActualTime = application.getTemplate("Job").hasValue("ActualTime");
    // A job's stored actual time is not limited to a period, so it is only used when no start or
    // end is given. As a result, the date filters are only ever needed in the query branch below.
    if (start != null || end != null)
      useActualTime = false;
    
    CollectionDocument jobs = getJobs(deep, useAccessControl);

    // fill the table with time trackings when none are given
    if (noEntryIsZero == false && timetrackings.size() == 0)
    {
      // Only jobs without a stored actual time are queried. Jobs that have one get no table entry
      // and fall through to the stored value further down.
      if (useActualTime) {
        // only load missing actual times
        Vector jobsWoActual = new Vector();
        
        // select actual times missing
        for(int i = 0; i < jobs.getDocumentCount(); i++) {
          Document job = jobs.getDocument(i);
          
          if (job.getValue("ActualTime").isNull())
            jobsWoActual.addElement(job);
          
        }

        // query 
        Projectile projectile = (Projectile)document.getApplication().getData("Projectile");
        int maxPackageSize = projectile.getMaxQueryExpressions();
        
        Vector queryPackages = new Vector();
        
        Vector actualQueryPackage = new Vector();
        
        // Job conditions are grouped into packages of at most maxPackageSize expressions, so each
        // query stays within that limit. For example, 7 jobs with a limit of 3 give packages of 3,
        // 3 and 1. If the limit is zero, every condition ends up in the single remainder package.
        for(int jobID = 0; jobID < jobsWoActual.size(); jobID++) {
          Document job = (Document)jobsWoActual.elementAt(jobID);
          
          actualQueryPackage.addElement(Query.exp("Job", "=", job.getValue("Job")));
          
          if (actualQueryPackage.size() == maxPackageSize)
          {
            QueryExpression[] expressions = new QueryExpression[maxPackageSize];
            for(int i = 0; i < maxPackageSize; i++) { 
              expressions[i] =  (QueryExpression)actualQueryPackage.elementAt(i);
            }
            queryPackages.addElement(new QueryExpression(false, expressions));
            
            actualQueryPackage = new Vector();
          }
        }
        
        if (actualQueryPackage.size() != 0)
        {
          // A remainder of one condition is queried as it stands, without a wrapping expression.
          if (actualQueryPackage.size() == 1)
            queryPackages.addElement(actualQueryPackage.elementAt(0));
          else {
            QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
            for(int i = 0; i < actualQueryPackage.size(); i++) { 
              expressions[i] =  (QueryExpression)actualQueryPackage.elementAt(i);
            }
            queryPackages.addElement(new QueryExpression(false, expressions));
          }
        }
        
        
        for(int i = 0; i < queryPackages.size(); i++) {
          Query q = new Query();
          q.setDocumentType("TimeTracking");
          
          // Only the Time and Job fields of each time tracking are requested. These are what the
          // table grouping and the time calculation read.
          q.setSpecialProperty("SQL_FieldRequired_1", new Value("Time"));
          q.setSpecialProperty("SQL_FieldRequired_2", new Value("Job"));
           
          q.add((QueryExpression)queryPackages.elementAt(i));
          CollectionDocument timeTrackingsCollection = application.performQuery(q);
          
          addTimeTrackingsToTable(timetrackings, timeTrackingsCollection);
        }  
      } else {
        Query q = new Query();
        q.setSpecialProperty("SQL_FieldRequired_1", new Value("Time"));
        q.setSpecialProperty("SQL_FieldRequired_2", new Value("Job")); 
        
        q.setDocumentType("TimeTracking");
        
        // This joins each time tracking to its job and keeps only jobs whose Project link is this
        // project's document.
        q.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
        q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
        
        // optional query on dates
        if (start != null)
          q.add(Query.exp("Date", ">=", new Value(start)));

        if (end != null)
          q.add(Query.exp("Date", "<=", new Value(end)));
        
        CollectionDocument allTT = application.performQuery(q);
        addTimeTrackingsToTable(timetrackings, allTT);
      }
    }
    
    for(int i = 0; i < jobs.getDocumentCount(); i++) {
        
      DocumentLink jobLink = jobs.getDocumentLink(i);
      Document job  = null;
      // With access control off, the job is read even if the current user may not see it.
      if(!useAccessControl) jobLink.setAccessControl(false);

      try {
        job = application.getDocument(jobLink);
      } catch (AccessException ex) {
        ExceptionHandler.handle(ex);
        comment.addElement(application.getCaption(jobLink) + ":" + application.getCaption("AccessException"));
        continue;
      } catch (DataNotFoundException ex) {
        ExceptionHandler.handle(ex);
        comment.addElement(application.getCaption(jobLink) + ":" + application.getCaption("DataNotFoundException"));
        continue;
      }

      Job jobUtil    = new Job(job);
      Status jobState = null;

      CollectionDocument ttForJob = (CollectionDocument)timetrackings.get(job.stringValue("Job"));
      
      new Employee(jobUtil.getEmployee(false)).getCalendar();
      
      // No table entry means either that no time was loaded for this job or that its stored actual
      // time is to be used.
      if(ttForJob == null) // either compute or are zero
      {
        if(noEntryIsZero) {
          jobState = new Status(new Value(0.0), 
                                  new Value(0.0), 
                                  new Vector(), 
                                  new Value(0.0));
        }
        else {
          // either use actual times of job or compute
          if (useActualTime && !job.getValue("ActualTime").isNull())
            jobState = jobUtil.getActualTime(false);
          else {
            jobState = jobUtil.getActualTime(new CollectionDocumentImpl(application, ""));
            // With a period, the job's estimate is replaced by its estimated working time inside
            // that period. A missing bound falls back to the job's planning dates. If the estimate
            // fails, it is logged and left at 0, so the job then has no weight in the state.
            if (start != null || end != null)
            {
              DateTime realStart = start;
              if (realStart == null)
                realStart = job.dateTimeValue("BeginDatePlanning");
              DateTime realEnd = end;
              if (realEnd == null)
                realEnd = job.dateTimeValue("EndDatePlanning");
              
              double estimatedTime = 0;
              try {
                estimatedTime = 
                        jobUtil.getEstimatedWorkingTime(realStart, realEnd, false, false, null, null);
              } catch(DatastoreException ex) {
                application.log(ex);
              }
                
              // sadly the state must be modified by the estimated time
              jobState = new Status(jobState.getTime(), 
                                    jobState.getState(), 
                                    jobState.getComment(), 
                                    new Value(estimatedTime));
            }
          }
        }
      }
      else // values are given as input :-)
      {
        // Same period rule as above, applied to the times taken from the table.
        jobState = jobUtil.getActualTime(ttForJob);
        if (start != null || end != null)
        {
          DateTime realStart = start;
          if (realStart == null)
            realStart = job.dateTimeValue("BeginDatePlanning");
          DateTime realEnd = end;
          if (realEnd == null)
            realEnd = job.dateTimeValue("EndDatePlanning");

          double estimatedTime = 0;
          try {
            estimatedTime = 
                    jobUtil.getEstimatedWorkingTime(realStart, realEnd, false, false, null, null);
          } catch(DatastoreException ex) {
            application.log(ex);
          }

          // sadly the state must be modified by the estimated time
          jobState = new Status(jobState.getTime(), 
                                jobState.getState(), 
                                jobState.getComment(), 
                                new Value(estimatedTime));
        }
      }

      allStates.addElement(jobState);

      // Once one job has no time, the project time becomes null and stays null, because the sum
      // below is only updated while the total is not null. The job's comment lines are then
      // collected under its display name.
      if(jobState.getTime() == null || jobState.getTime().isNull()) {
        if(!time.isNull())
          time = new Value((String)null);
        
        // Comment lines of one job are joined with tabs into a single entry.
        ItemString commentString = new ItemString("\t");
        Vector comments = jobState.getComment();
        for(int j = 0; j < comments.size(); j++) {
          commentString.add((String)comments.elementAt(j));
        }
        comment.addElement(job.getDisplayName()+":"+commentString.toString());
      } else {
        if(!time.isNull()) {
          time.setValue(time.doubleValue() + jobState.getTime().doubleValue());
        }
      }

      // Same rule as for the time: one job without an estimate makes the project estimate null for
      // good, and its comments are collected.
      if(jobState.getEstimatedTime() == null || jobState.getEstimatedTime().isNull()) {
        if(!estimated.isNull())
          estimated = new Value((String)null);
        
        ItemString commentString = new ItemString("\t");
        Vector comments = jobState.getComment();
        for(int j = 0; j < comments.size(); j++) {
          commentString.add((String)comments.elementAt(j));
        }
        comment.addElement(job.getDisplayName()+":"+commentString.toString());
      } else {
        if(!estimated.isNull()) {
          estimated.setValue(estimated.doubleValue() + jobState.getEstimatedTime().doubleValue());
        }
      }
    
    }

    // From here on, a time that could not be calculated is carried as caption text instead of a
    // number.
    if(time.isNull())
      time = new Value(application.getCaption("UnableToCalculateProjectTime"));
    
    // Without a total estimate no state can be weighted, so the state and the estimate are both
    // returned as the caption text.
    if(estimated.isNull())
      return new Status(time,
                        new Value(application.getCaption("UnableToCalculateEstimatedProjectTime")),
                        comment,
                        new Value(application.getCaption("UnableToCalculateEstimatedProjectTime")));

    // A total estimate of zero would divide by zero when weighting, so the state is reported as
    // 100 instead.
    if(estimated.doubleValue() == 0) { // cannot determine time sheet state
      return new Status(time, new Value(100), comment, estimated);
    }
    
    // The achieved state is a weighted mean: each job's state counts by its share of the total
    // estimate. For example, jobs estimated at 30 and 10 with states 50 and 100 give 0.75 * 50 +
    // 0.25 * 100 = 62.5. A job with no estimate gets weight zero, and a job with no state adds
    // nothing.
    for(int i = 0; i < allStates.size(); i++) {
      Status jobState = (Status)allStates.elementAt(i);
      
      double relevance = 0.0;
      if(jobState.getEstimatedTime() != null && !jobState.getEstimatedTime().isNull()) {
        relevance = jobState.getEstimatedTime().doubleValue() / estimated.doubleValue();
      }
      
      if(jobState.getState() != null && !jobState.getState().isNull()) {
        state.setValue(state.doubleValue() + (relevance * jobState.getState().doubleValue()));
      }
      
    }
    return new Status(time, state, comment, estimated);
  }
  
  /**
   * Get the estimated cost for the hole project. Cost information is added
   * for subprojects, when deep is set to true.
   *
   * The estimated cost is the job cost plus the budget cost.
   * Internal values with units are costs.
   */
  public de.norvovex.projectile.Cost getEstimatedCost(boolean deep,
                               RecalculateCache recalculateCache)
                               throws DatastoreException {
    return getEstimatedCost(deep, null, null, recalculateCache);
  }
  
  /**
   * Get the estimated cost for the hole project. Cost information is added
   * for subprojects, when deep is set to true.
   *
   * The estimated cost is the job cost plus the budget cost.
   * Internal values with units are costs.
   *
   * @param start the optional start date
   * @param end the optional end date
   */
  public de.norvovex.projectile.Cost getEstimatedCost(boolean deep,
                               DateTime start,
                               DateTime end,
                               RecalculateCache recalculateCache) 
                               throws DatastoreException {
    
    if(document == null) return null;

    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
    
    Value actualCost = new Value(0.0);
    actualCost.setValue(getJobCost(true, start, end, recalculateCache) + 
                        getBudgetCost(true, start, end));
    
    Value externalCost = new Value(0.0);
    externalCost.setValue(getJobCost(false, start, end, recalculateCache) +
                          getBudgetCost(false, start, end));
                                                     
    // Each subproject is asked with deep set, so any subprojects below it are added by that call
    // and not here.
    if(deep) {
      CollectionDocument allSubs = getSubprojects(false);  

      for(int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);

        de.norvovex.projectile.Cost temp = new Project(subProject).getEstimatedCost(true, start, end, recalculateCache);
        Value subCost = temp.getInternalEstimated();

        actualCost.setValue(actualCost.doubleValue() + subCost.doubleValue());
        externalCost.setValue(externalCost.doubleValue() + 
                              temp.getExternalEstimatedNetto().doubleValue());
      }
    }

    // Cost arguments by position: internal estimated first and external estimated net fifth,
    // matching the order used in getCost.
    return new de.norvovex.projectile.Cost(actualCost, null, null, null, externalCost, null, projectile);
  }
  
  /**
   * Get the budget cost for this project. Budget costs are simple summands to
   * the estimated internal cost and the estimated extern cost.
   * With a period given, each budget is weighted by the share of its days
   * lying within the period.
   */
  protected double getBudgetCost(boolean internal, 
                                 DateTime begin,
                                 DateTime end) {
    CollectionDocument allBudgets = getActualBudgets(false, false);
    
    double budgetTotal = 0.0;
    
    for(int i = 0; i < allBudgets.getDocumentCount(); i++) {
      Document budget = allBudgets.getDocument(i);
      
      double factor = 1.0;
      
      // With a period, a budget counts only by the share of its days that lie inside that period.
      // For example, a budget running from day 0 to day 30, with a period from day 10 to day 40,
      // overlaps for 20 days and so counts 20/30 of its amount. A budget with no overlap counts
      // zero.
      if (begin != null || end != null)
      {
        DateTime latestBegin = budget.dateTimeValue("DateBegin");
        if (begin != null && latestBegin.compare(begin) < 0)
          latestBegin = begin;
        
        DateTime earliestEnd = budget.dateTimeValue("DateEnd");
        if (end != null && earliestEnd.compare(end) > 0)
          earliestEnd = end;
        
        if (latestBegin.compare(earliestEnd) > 0) 
          factor = 0.0;
        else {
          double budgetDays = budget.dateTimeValue("DateBegin").daysTill(budget.dateTimeValue("DateEnd"));
          factor = budgetDays == 0 ? 1.0 : latestBegin.daysTill(earliestEnd) / budgetDays;
        }
      }
      
      if(internal) budgetTotal+= factor * budget.doubleValue("BudgetIntern");
      else budgetTotal+= factor * budget.doubleValue("BudgetExtern");
    }
    
    return budgetTotal;
  }

  /**
   * Get job cost, including the job cost of all subprojects when deep is set.
   */
  public double getJobCost(boolean internal, boolean deep, RecalculateCache recalculateCache) throws DatastoreException {

    double jobCost = 0.0;
    
    // Each subproject adds only the jobs of its own, through the non-deep overload. Levels further
    // down are counted only if getSubprojects(true) lists them.
    if(deep) {
      CollectionDocument allSubs = getSubprojects(true);

      for(int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);
        jobCost += new Project(subProject).getJobCost(internal, recalculateCache);
      }      
    }
    jobCost += getJobCost(internal, recalculateCache);

    return jobCost;
  }
  
  public double getJobCost(boolean internal, RecalculateCache recalculateCache) throws DatastoreException {

    return getJobCost(internal, null, null, recalculateCache);
  }

  public double getJobCost(boolean internal, 
                           DateTime begin,
                           DateTime end,
                           RecalculateCache recalculateCache) throws DatastoreException {

    Application application = document.getApplication();
    CollectionDocument allJobs = getJobs(false);

    double cost = 0.0;

    for(int i = 0; i < allJobs.getDocumentCount(); i++) {
      DocumentLink jobLink = allJobs.getDocumentLink(i);

      Document job = null;
      // A job that access control denies is logged and left out of the cost.
      try {
        job = application.getDocument(jobLink);
      } catch (AccessException ex) {
        application.log(ex);
        continue;
      }

      Job jobUtil = new Job(job);
      cost += jobUtil.getCostDouble(internal, begin, end, recalculateCache);
    }


    return cost;

  }
  
  /**
   * Sums SumTotal over all PeriodCosts documents linked to this project only. Subprojects are not
   * included.
   */
  protected double getPeriodCost() {
    double cost = 0.0;
    
    Application application = document.getApplication();
    
    Query q = new Query();
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setDocumentType("PeriodCosts");
    q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
    
    CollectionDocument allPeriodic = application.performQuery(q);
    
    for(int i = 0; i < allPeriodic.getDocumentCount(); i++) {
      Document periodicCost = allPeriodic.getDocument(i);
      
      cost += periodicCost.doubleValue("SumTotal");
    }
    
    return cost;
  }
  
  /**
   * Get the tracked cost hole project. Cost information is added for
   * subprojects, when deep is set to true.
   *
   * Internal values with units are costs.
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep,
                             RecalculateCache recalculateCache,
                             Hashtable jobTimes) throws DatastoreException {
    // The short form always uses partial mode and has no period limits.
    return getTrackedCost(deep, true, null, null, recalculateCache, jobTimes);
  }
                             
  /**
   * Get the tracked cost hole project. Cost information is added for
   * subprojects, when deep is set to true.
   *
   * The tracked cost is the sum of job, receipt, drive, travel, item,
   * foreign invoice and direct costs.
   * Internal values with units are costs.
   *
   * @param begin the optional start date
   * @param end the optional end date
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep,
                             boolean partial,
                             DateTime begin,
                             DateTime end,
                             RecalculateCache recalculateCache,
                             Hashtable jobTimes) throws DatastoreException {
    
    
    if(document == null) return null;
    
    Application application  = document.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
     
    // The job list read here is handed to the job cost calculation, so the jobs are not read a
    // second time.
    CollectionDocument allJobs = getJobs(false, false);
    
    Value actualCost = new Value(0.0);

    // index 0 holds the internal, index 1 the external cost
    double[] jobCost = getActualJobCost(partial, begin, end, recalculateCache, jobTimes, allJobs);
    double[] receiptCost = getActualReceiptCost(begin, end);
    double[] driveCost = getActualDriveCost(begin, end);
    double[] travelCost = getActualTravelCost(begin, end);
    double[] itemCost = getActualItemCost(begin, end);
    double[] foreignInvoiceCost = getActualForeignInvoiceCost(begin, end);
    double[] directCost = getActualDirectCost(begin, end);
    
    actualCost.setValue(jobCost[0] + receiptCost[0] + driveCost[0] + travelCost[0] +
                        itemCost[0] + foreignInvoiceCost[0] + directCost[0]);
    
    Value externalCost = new Value(0.0);
    externalCost.setValue(jobCost[1] + receiptCost[1] + driveCost[1] + travelCost[1] +
                          itemCost[1] + foreignInvoiceCost[1] + directCost[1]);
    
    if(deep) {
      CollectionDocument allSubs = getSubprojects(false);
      
      for(int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);
        
        de.norvovex.projectile.Cost temp = new Project(subProject).getTrackedCost(true, partial, begin, end, recalculateCache, jobTimes);
        Value subCost = temp.getInternalActual();
        
        actualCost.setValue(actualCost.doubleValue() + subCost.doubleValue());
        externalCost.setValue(externalCost.doubleValue() + 
                              temp.getExternalActualNetto().doubleValue());
      }
    }
    
    // Cost arguments by position: internal actual second and external actual net sixth.
    return new de.norvovex.projectile.Cost(null, 
                     actualCost, 
                     null, 
                     null, 
                     null, 
                     externalCost, projectile);
  }
  
  /**
   * Get the cost data for the whole project. 
   * 
   * @param deep if true, recursively add data for subprojects
   * @param jobTimes table of job times
   * @return object containing all relevant cost / budget data for the hole project
   */
  public de.norvovex.projectile.Cost getCost(boolean deep,
                      RecalculateCache recalculateCache,
                      Hashtable jobTimes) throws DatastoreException {
    
    // Both parts are computed over the whole time range with the same deep setting. Only the
    // estimated values of one and the actual values of the other go into the result.
    de.norvovex.projectile.Cost tracked = getTrackedCost(deep, recalculateCache, jobTimes);
    de.norvovex.projectile.Cost estimated = getEstimatedCost(deep, recalculateCache);
    
    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
    
    return new de.norvovex.projectile.Cost(estimated.getInternalEstimated(), 
                    tracked.getInternalActual(), 
                    null, null, 
                    estimated.getExternalEstimatedNetto(), 
                    tracked.getExternalActualNetto(), projectile);
  }

	/**
	 * Cost the customer the work on this project cost. This is
	 * all job work and all job-resource work
	 */
	public de.norvovex.projectile.Cost getTotalJobCost( boolean deep, DateTime begin, DateTime end, RecalculateCache recalculateCache, Hashtable jobTimes )
	throws DatastoreException
	{
		// The job collection is loaded once and handed to getActualJobCost, so it is not fetched a
		// second time.
		CollectionDocument allJobs = getJobs( false );
		
		double estimatedInternal = getJobCost( true, begin, end, recalculateCache );
		double estimatedExternal = getJobCost( false, begin, end, recalculateCache );
		double [] actual = getActualJobCost( true, begin, end, recalculateCache, jobTimes, allJobs );
		double actualInternal = actual[0];
		double actualExternal = actual[1];
		
		if ( deep ){

			CollectionDocument subProjects = getSubprojects( false );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ){
				Document sub = subProjects.getDocument( i );
				Project subUtil = new Project( sub );
				// Subprojects are summed with deep = true, so the whole subproject tree is
				// included. They share the same recalculateCache and jobTimes table as this
				// project.
				de.norvovex.projectile.Cost subCost = subUtil.getTotalJobCost( true, begin, end, recalculateCache, jobTimes );
				estimatedInternal += subCost.getInternalEstimated().doubleValue();
				estimatedExternal += subCost.getExternalEstimatedNetto().doubleValue();
				actualInternal += subCost.getInternalActual().doubleValue();
				actualExternal += subCost.getExternalActualNetto().doubleValue();
			}
			
		}
		
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		
		return new de.norvovex.projectile.Cost(
				new Value( estimatedInternal ),
				new Value( actualInternal ),
				null,
				null,
				new Value( estimatedExternal ),
				new Value( actualExternal ),
				projectile
			);
	}
	
	
	
	/**
	 * Gets the overall cost for work on this project between begin and end.
	 */
	public double[] getActualJobCost( boolean partial, DateTime begin, DateTime end, RecalculateCache recalculateCache, Hashtable jobTimes, CollectionDocument allJobs )
	throws DatastoreException	
	{
		Projectile projectile = (Projectile) document.getApplication().getData( "Projectile" );
		
		// Callers that already hold the job collection pass it in to avoid loading it again. With
		// null, it is fetched here.
		if ( allJobs == null ){
			allJobs = getJobs( false );
		}
		
		ConsultingModule consultingModule = (ConsultingModule) application.getModule( "Consulting" );
		boolean takeAssessableTime = false;
		if ( consultingModule != null ){
			takeAssessableTime = true;
		}
		
		// Index 0 holds the internal cost and index 1 the external cost. Both start at zero, so a
		// project without jobs returns {0, 0}.
		double[] cost = new double[2];
		cost[0] = 0.0;
		cost[1] = 0.0;
		
		boolean hasSpecialTimeMode = false;
		Collection presences = application.getCollectionManager().getCollection( "Presences" );
		if ( presences.contains( new Value( "SpecialTime" ) ) ){
			hasSpecialTimeMode = true;
		}
		if ( presences.contains( new Value( "OverTime" ) ) ){
			hasSpecialTimeMode = true;
		}
		
		String timeField = "ActualTime";
		// When the Consulting module is present, assessable time is priced instead of actual time.
		// This applies both to stored totals and to single time trackings.
		if ( takeAssessableTime ){
			timeField = "AssessableTime";
		}
		
		// Special-time mode is on when the Presences collection holds "SpecialTime" or "OverTime".
		// Each job is then loaded by link, and its external cost is its external hourly price
		// times its working time for the range. Jobs that cannot be read or are not found are
		// logged and left out of both sums.
		if ( hasSpecialTimeMode ){
			
			for ( int i = 0; i < allJobs.getDocumentCount(); i++ ){
				DocumentLink jobLink = allJobs.getDocumentLink( i );
				Document job = null;
				try {
					job = application.getDocument( jobLink );
					
				} catch ( AccessException ex ) {
					application.log( ex );
					continue;
					
				} catch ( DataNotFoundException ex ) {
					application.log( ex );
					continue;
					
				}
				Job jobUtil = new Job( job );
				double time = jobUtil.getWorkingTime( begin, true, end, true, jobTimes, takeAssessableTime );
				cost[0] += jobUtil.getWorkCostDouble( true, partial, begin, end, recalculateCache, jobTimes, takeAssessableTime );
				cost[1] += (jobUtil.getHourlyPriceExternal( recalculateCache ) * time);
			}
		}
		else {

			// Stored job totals hold a job's whole time, so they are used only when no date range
			// is given and the Job template has the field. For example, a stored 10 h at an
			// external price of 90 adds 900 to the external sum.
			boolean useActualTime = begin == null && end == null &&
				application.getTemplate("Job").hasValue( timeField );
	
			// Jobs whose external cost must be summed up from their time trackings,
			// mapped to their external hourly price
			Hashtable jobPricesExternal = new Hashtable();
			
			
			for ( int i = 0; i < allJobs.getDocumentCount(); i++ ){
				Document job = allJobs.getDocument( i );
				Job jobUtil = new Job( job );
				double external = jobUtil.getHourlyPriceExternal( recalculateCache, true );
				
				if ( useActualTime && ! job.getValue( timeField).isNull() ){
					double jobTime = job.doubleValue( timeField );
					cost[1] += jobTime * external;
				}
				else {
					// Not set: Get from times...
					Double jobTime = projectile.getJobTime( jobTimes, new DocumentLink( job ), begin, end );
					
					// Wurde keine Zeit im Speicher gefunden?
					if ( jobTime == null ){
						// Jobs with neither a stored time nor a time in jobTimes are keyed by
						// their "Job" string. A single tracking query below then prices them all,
						// instead of one query per job.
						jobPricesExternal.put( job.stringValue("Job"), new Double( external ) );
					}
					else {
						cost[1] += jobTime.doubleValue() * external;
					}
				}
				
				// partial selects the partial work cost over the total work cost for the internal
				// sum. The external sum does not depend on it.
				if ( partial ){
					cost[0] += jobUtil.getPricingInformationInternal(recalculateCache).getWorkCostPartial( begin, end, null, recalculateCache );
				}
				else {
					cost[0] += jobUtil.getPricingInformationInternal(recalculateCache).getWorkCostTotal( begin, end, null, recalculateCache );
				}
				
				// Resource work is always priced into the external sum, whether or not the job's
				// own time came from stored totals.
				double resourceTime = Job.getTrackedResourceTime( job, begin, end );
				double resourcePrice = Job.getResourcePrice( job, recalculateCache );
				cost[1] += resourceTime * resourcePrice;
			}
			
			// Wenn nun Jobs ohne Zeit vorhanden sind ...
			if ( jobPricesExternal.size() != 0 ){
				
				// Suche alle TimeTrackings mit passendem Datum im Projekt ...
				Query q = new Query();
				q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
				q.setDocumentType("TimeTracking");
				q.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
				q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
				if (useActualTime){
					q.add(Query.exp("Job.ActualTime", "=", new Value((byte)2)));
				}
				if (begin != null){
					q.add(Query.exp("TimeTracking.Date", ">=", new Value(begin)));
				}
				if (end != null){
					q.add(Query.exp("TimeTracking.Date", "<=", new Value(end)));
				}
				
				CollectionDocument timeTrackings = application.performQuery(q);
				
				// Fülle die Kosten der Zeitbuchungen ein
				for (int i = 0; i < timeTrackings.getDocumentCount(); i++){
					Document tt = timeTrackings.getDocument(i);
					String job = tt.stringValue("Job");
					Double prices = (Double) jobPricesExternal.get(job);
					if (prices != null){
						double time = 0;
						if (!takeAssessableTime){
							time = tt.doubleValue("Time");
							
						}
						else {
							time = (new TimeTracking(tt)).getAssessableTime();
						}
						cost[1] += prices.doubleValue()*time;
						// The tracked time is recorded in jobTimes, so later calls that share the
						// table find it with getJobTime and need no new query. applyJobTimes runs
						// only after every tracking has been added.
						projectile.addJobTime( jobTimes, tt.stringValue("Job"), begin, end, time );
					}
				}
				
				projectile.applyJobTimes( jobTimes, begin, end );
			}
		}
		
		return cost;
	}
	
	
	
	
	/**
	 * Gibt die bis heute angefallenen periodischen Kosten des Projekts wieder.
	 * @return Die Summe der angefallenen Perioden-Beträge
	 */
	protected double getActualPeriodCost(){
		
		double cost = 0;
		Application application = document.getApplication();
		
		Query q = new Query();
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		q.setDocumentType("PeriodCosts");
		q.addQueryExpression(
			new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( this.document ) ) )
		);
		CollectionDocument allPeriodic = application.performQuery(q);
		
		// Durchlaufe alle periodischen Kosten
		for (int i = 0; i < allPeriodic.getDocumentCount(); i++){
			Document periodicCost = allPeriodic.getDocument(i);
			
			int periods = 0;
			
			DateTime now = new DateTime();
			DateTime begin = periodicCost.dateTimeValue("DateBegin");
			DateTime end = periodicCost.dateTimeValue("DateEnd");
			DateTime actual = new DateTime(begin);
			
			// Wieviele Perioden sind abgelaufen?
			int periodType = -1;
			int periodMultiplier = 1;
			String periodTypeString = periodicCost.stringValue("Period");
			if ( periodTypeString.equals("Daily") ){
				periodType = java.util.Calendar.DAY_OF_YEAR;
			}
			if ( periodTypeString.equals("Weekly") ){
				periodType = java.util.Calendar.WEEK_OF_YEAR;
			}
			if ( periodTypeString.equals("Monthly") ){
				periodType = java.util.Calendar.MONTH;
			}
			// A quarter is counted as three months.
			if ( periodTypeString.equals("Quartal") ){
				periodType = java.util.Calendar.MONTH;
				periodMultiplier = 3;
			}
			if ( periodTypeString.equals("Yearly") ){
				periodType = java.util.Calendar.YEAR;
			}
			
			// The period holding DateBegin counts at once, and counting goes on while actual is
			// not later than both now and DateEnd. For example, a monthly cost from Jan 1 checked
			// on Mar 15 counts Jan 1, Feb 1 and Mar 1: three periods, so 3 × AmountTotal. A
			// DateBegin in the future counts no period.
			while(
			    (periodType != -1) &&
			    (actual.compare(now) != 1) &&
			    (actual.compare(end) != 1)
		    ){
			    // Erhöhe um die aktuelle Periodendauer ...
			    actual.add(periodType, periodMultiplier);
			    
			    // Nächste Periode
			    periods++;
		    }
		    cost+=periodicCost.doubleValue("AmountTotal")*periods;
		}
		return cost;
	}
	
	
	public double[] getActualReceiptCost(){
		
		return getActualReceiptCost( null, null );
	}
	
	
	
	/**
	 * Kosten für abgerechnete geschäftsessen, messe, seminare ...
	 */
	protected double[] getActualReceiptCost( DateTime begin, DateTime end ){
		
		double [] cost = new double[2];
		cost[0] = 0.0;
		cost[1] = 0.0;
		
		document.getApplication();
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		if ( begin != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 5,
				new Value( begin ) ) );
		}
		if ( end != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 3,
				new Value( end ) ) );
		}
		
		Vector queryProjectExpressions = new Vector();
		// get all actual assessable instances of document type 'Receipt' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "Receipt", queryProjectExpressions, queryExpressions );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			cost[0]+=receipt.doubleValue("Amount");
			cost[1]+=receipt.doubleValue("AmountTotal");
		}
		return cost;
	}
	
	
	/**
	 * Unlike the ranged overload, this adds no date bounds. internal chooses "Amount" over
	 * "AmountTotal".
	 */
	public double getActualReceiptCost( boolean internal ){
		
		double cost = 0;
		document.getApplication();
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		
		Vector queryProjectExpressions = new Vector();
		// get all actual assessable instances of document type 'Receipt' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "Receipt", queryProjectExpressions, queryExpressions );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			if ( internal ){
				cost += receipt.doubleValue("Amount");
			}
			else {
				cost += receipt.doubleValue("AmountTotal");
			}
		}
		
		return cost;
	}
	
	
	public double[] getActualDirectCost(){
		
		return getActualDirectCost( null, null );
	}
	
	
	
	/**
	 * Kosten für abgerechnete Direktkosten ...
	 */
	protected double[] getActualDirectCost( DateTime begin, DateTime end ){
		
		double [] cost = new double[2];
		cost[0] = 0.0;
		cost[1] = 0.0;
		
		document.getApplication();
		
		Vector queryExpressions = new Vector();
		if ( begin != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 5,
				new Value( begin ) ) );
		}
		if ( end != null ){
			queryExpressions.addElement( new QueryExpression("Date", (byte) 3,
				new Value( end ) ) );
		}
		
		// get all actual assessable instances of document type 'DirectCost' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "DirectCost", null, queryExpressions );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			cost[0] +=receipt.doubleValue("Amount");
			cost[1] +=receipt.doubleValue("AmountTotal");
		}
		return cost;
	}
	
	
	public double getActualDirectCost( boolean internal ){
		
		double cost = 0;
		document.getApplication();
		
		// get all actual assessable instances of document type 'DirectCost' ...
		CollectionDocument allReceipt = getActualOfType( false, true, "DirectCost" );
		for ( int i = 0; i < allReceipt.getDocumentCount(); i++){
			Document receipt = allReceipt.getDocument(i);
			if ( internal ){
				cost+=receipt.doubleValue("Amount");
			}
			else {
				cost+=receipt.doubleValue("AmountTotal");
			}
		}
		return cost;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Fahrten ...
	 */
	protected double[] getActualDriveCost( DateTime begin, DateTime end ){
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		if ( begin != null ){
			queryExpressions.addElement( new QueryExpression("DriveBegin", (byte) 5,
				new Value( begin ) ) );
		}
		if ( end != null ){
			queryExpressions.addElement( new QueryExpression("DriveBegin", (byte) 3,
				new Value( end ) ) );
		}
		
		Vector queryProjectExpressions = new Vector();
		// Alle abgerechneten Fahrten zum Projekt laden ...
		CollectionDocument allDocuments = getActualOfType( false, true, "Drive", queryProjectExpressions, queryExpressions );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Drive documentUtil = new Drive( document );
			
			sum[0] += documentUtil.driveCost( documentUtil.getAlternative() )[0];
			sum[1] += documentUtil.driveCost( documentUtil.getAlternative() )[1];
		}
		return sum;
	}
	
	/**
	 * This has no date bounds. internal chooses index 0 of driveCost, otherwise index 1.
	 */
	public double getActualDriveCost( boolean internal ){
		
		Vector queryExpressions = new Vector();
		QueryExpression q = new QueryExpression("Travel", (byte) 0,
			new Value( (byte) 0x08 ) );
		queryExpressions.addElement( q );
		
		Vector queryProjectExpressions = new Vector();
		// Alle abgerechneten Fahrten zum Projekt laden ...
		CollectionDocument allDocuments = getActualOfType( false, true, "Drive", queryProjectExpressions, queryExpressions );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Drive documentUtil = new Drive( document );
			
			if ( internal ){
				sum += documentUtil.driveCost( documentUtil.getAlternative() )[0];
			}
			else {
				sum += documentUtil.driveCost( documentUtil.getAlternative() )[1];
			}
		}
		return sum;
	}
	
	
	public double[] getActualTravelCost(){
		
		return getActualTravelCost( null, null );
	}
	
	
	
	/**
	 * Kosten für abgerechnete Reisen ...
	 */
	protected double[] getActualTravelCost( DateTime begin, DateTime end ){
		
		CollectionDocument allDocuments = getActualTravels( false, false, begin, end );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Travel documentUtil = new Travel( document );
			
			sum[0] += documentUtil.travelCost()[0];
			sum[1] += documentUtil.travelCost()[1];
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Reisen ...
	 */
	public double getActualTravelCost( boolean internal ){
		
		CollectionDocument allDocuments = getActualTravels( false, false );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			Travel documentUtil = new Travel( document );
			
			if ( internal ){
				sum += documentUtil.travelCost()[0];
			}
			else {
				sum += documentUtil.travelCost()[1];
			}
		}
		return sum;
	}
	
	
	
	public double[] getActualItemCost(){
		
		return getActualItemCost( null, null );
	}
	
	
	/**
	 * Kosten für abgerechnete Artikel ...
	 */
	protected double[] getActualItemCost( DateTime begin, DateTime end ){
		
		Application application = this.document.getApplication();
		
		CollectionDocument allDocuments = getActualItemSheets( false, false, begin, end );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			ItemSheet itemUtil = new ItemSheet( document );
			// A job whose price cannot be read is logged and skipped. If getPriceExternal fails
			// after getPriceInternal succeeded, the internal part stays in the sum.
			try {
				sum[0] += itemUtil.getPriceInternal();
				sum[1] += itemUtil.getPriceExternal();
				
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Artikel ...
	 */
	public double getActualItemCost( boolean internal ){
		
		Application application = this.document.getApplication();
		
		CollectionDocument allDocuments = getActualItemSheets( false, false );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			ItemSheet itemUtil = new ItemSheet( document );
			try {
				if ( internal ){
					sum += itemUtil.getPriceInternal();
				}
				else {
					sum += itemUtil.getPriceExternal();
				}
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Fremdrechnungen ...
	 */
	public double[] getActualForeignInvoiceCost(){

		return getActualForeignInvoiceCost( null, null );
	}
	
	
	
	
	/**
	 * Kosten für abgerechnete Fremdrechnungen ...
	 */
	protected double[] getActualForeignInvoiceCost( DateTime begin, DateTime end ){
		
		CollectionDocument allDocuments = getActualForeignInvoiceLines( false, false, begin, end );
		
		double [] sum = new double[2];
		sum[0] = 0.0;
		sum[1] = 0.0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			sum[0] += document.doubleValue("AmountInternal");
			sum[1] += document.doubleValue("AmountExternal");
		}
		return sum;
	}
	
	
	
	/**
	 * Kosten für abgerechnete Fremdrechnungen ...
	 */
	public double getActualForeignInvoiceCost( boolean internal ){
		
		CollectionDocument allDocuments = getActualForeignInvoiceLines( false, false );
		
		double sum = 0;
		for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ){
			Document document = allDocuments.getDocument( i );
			if ( internal ){
				sum += document.doubleValue("AmountInternal");
			}
			else {
				sum += document.doubleValue("AmountExternal");
			}
		}
		return sum;
	}

	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getReceiptsForInvoice(boolean deep){
		// Each ...ForInvoice getter differs only in the document type name passed to
		// getPositionsForInvoice.
		return getPositionsForInvoice(deep,true,"Receipt");
	}
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getDrivesForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"Drive");
	}
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getItemSheetsForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"ItemSheet");
	}
	
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getForeignInvoiceLinesForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"ForeignInvoiceLine");
	}
	
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getTravelsForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"Travel");
	}
	
	
	/**
	 * Gibt die zu rechnenden Rechnungstitel dieses Objektes wieder.
	 * @param deep Objekt mit Unterobjekten?
	 * @return Die Rechnungspositionen
	 */
	public CollectionDocument getJobsForInvoice(boolean deep){
		return getPositionsForInvoice(deep,true,"Job");
	}

   	/**
	 * Loads and returns the actual positions of the given type of this project
	 * and the specified sub-projects, leaving out those that are cashed up.
	 *
	 * @param deep          false, if only the positions of this project are
	 *                      considered, otherwise the sub-projects also
	 *
	 * @param travels       true, to also leave out receipts and drives which
	 *                      belong to a travel
	 * @param type          the type for which to get the positions; use either
	 *                      "Receipt", "Drive", "Travel", "ItemSheet", "Job"
	 *                      or "ForeignInvoiceLine"
	 */
	public CollectionDocument getPositionsForInvoice(boolean deep, boolean travels,
										String type)
	{
	    // Positions are loaded with access control, whatever the caller's rights.
	    CollectionDocument positions = getActualOfType(deep, true, type);
	    
	    // Entries to drop are found in collNew by key rather than by i, so removing one never
	    // shifts the positions still to be read from collOld.
	    Collection collOld = positions.collectionValue("Entries");
	    Collection collNew = new Collection(positions.collectionValue("Entries"));
	    
	    for(int i = 0; i < collOld.size(); i++)
	    {
	        // The link is wrapped in a Value so that it can be matched with Collection.find below.
	        Value positionKey = new Value(collOld.get(i).documentLinkValue());
	        DocumentLink link = positionKey.documentLinkValue();
	        Document positionDoc = null;
	        
	        try
	        {
	            // A load failure is logged, and positionDoc stays null.
	            positionDoc = application.getDocument(link);
	        }
	        catch(DatastoreException ex)
	        {
	            application.log(ex);
	        }
	        catch(AccessException ex)
	        {
	            application.log(ex);
	        }
	        
	        // A position that failed to load is never checked, so it stays in the result.
	        if(positionDoc != null)
	        {
	            boolean cashUp = false;
	            boolean hasTravel = false;
	            
                // A type outside these branches, such as "Budget", leaves both flags false, and
                // all its positions are kept.
                if(type.equals("Receipt"))
                {
                    Receipt receiptUtil = new Receipt(positionDoc);
                    
	                cashUp = receiptUtil.isCashUp();
	                
                    // Membership in a travel only counts when the caller asked for it with
                    // travels.
                    hasTravel = travels && (receiptUtil.getTravel() != null);
                }
                else if(type.equals("Drive"))
                {
                    Drive driveUtil = new Drive(positionDoc);
                    
                    cashUp = driveUtil.isCashUp();
                    
                    hasTravel = travels && (driveUtil.getTravel() != null);
                }
                else if(type.equals("Travel"))
                {
                    Travel travelUtil = new Travel(positionDoc);
                    
                    cashUp = travelUtil.isCashUp();
                    hasTravel = false;
                }
                else if(type.equals("ItemSheet"))
                {
                    ItemSheet itemSheetUtil = new ItemSheet(positionDoc);
                    
                    cashUp = itemSheetUtil.isCashUp();
                    hasTravel = false;
                }
                else if(type.equals("ForeignInvoiceLine"))
                {
                    ForeignInvoiceLine foreignInvoiceLineUtil = new ForeignInvoiceLine(positionDoc);
                    
                    cashUp = foreignInvoiceLineUtil.isCashUp();
                    hasTravel = false;
                }
                else if(type.equals("Job"))
                {
                    // Jobs are never cashed up and never belong to a travel, so every job position
                    // is kept.
                    new Job(positionDoc);
                    
                    cashUp = false;
                    hasTravel = false;
                }
                
                if(hasTravel || cashUp)
                {
                    int found = collNew.find(positionKey);
                    
                    // find gives -1 when the key is absent. With duplicate keys, each occurrence
                    // in collOld removes one matching entry from collNew, so all copies are
                    // dropped.
                    if(found > -1)
                    {
                        collNew.remove(found);
                    }
                }
            }            
        }
        
        // The filtered entries replace the loaded ones in the same document that is returned.
        positions.setValue("Entries", collNew);
        
        return positions;
	}    
    

    
	/**
	 * Loads and returns the actual receipts of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the receipts of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualReceipts(boolean deep)
	{
		// The one-argument loaders always use access control. The two-argument forms let the
		// caller turn it off.
		return getActualOfType(deep, true, "Receipt");
	}


	/**
	 * Loads and returns the actual drives of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the drives of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualDrives(boolean deep)
	{
		return getActualOfType(deep, true, "Drive");
	}

	/**
	 * Loads and returns the actual travels of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the travels of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualTravels(boolean deep)
	{
		return getActualOfType(deep, true, "Travel");
	}


	/**
	 * Loads and returns the actual budgets of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the budgets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualBudgets(boolean deep)
	{
	    return getActualOfType(deep, true, "Budget");
	}    
	
	
	/**
	 * Loads and returns the actual resourceUsages of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the resourceUsages of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualResourceUsages(boolean deep)
	{
	    return getActualOfType(deep, true, "ResourceUsage");
	}     	
	

	/**
	 * Loads and returns the actual foreign invoice lines of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the foreign invoice lines of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualForeignInvoiceLines(boolean deep)
	{
		return getActualOfType(deep, true, "ForeignInvoiceLine");
	}    	
	

	/**
	 * Loads and returns the actual item sheets of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the item sheets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualItemSheets(boolean deep)
	{
	    return getActualOfType(deep, true, "ItemSheet");
	}    	
	

	/**
	 * Loads and returns the actual receipts of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the receipts of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualReceipts(boolean deep, boolean useAccessControl)
	{
		return getActualOfType(deep, useAccessControl, "Receipt");
	}


	/**
	 * Loads and returns the actual drives of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the drives of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualDrives(boolean deep, boolean useAccessControl)
	{
		return getActualOfType(deep, useAccessControl, "Drive");
	}


	/**
	 * Loads and returns the actual travels of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the travels of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualTravels(boolean deep, boolean useAccessControl)
	{
	    return getActualTravels(deep, useAccessControl, null, null);
	}	


	/**
	 * Loads and returns the actual travels of this project and the specified
	 * sub-projects by their begin time.
	 *
	 * @param deep          false, if only the travels of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualTravels(boolean deep, boolean useAccessControl,
													               DateTime begin, DateTime end)
	{
	    // Each bound is added only when it is given. With both null, the query matches every
	    // travel of the selected projects.
	    Vector queryExpressions = new Vector();
	    
	    if(begin != null)
	    {
	        queryExpressions.addElement(new QueryExpression("TimeBegin", (byte) 5, new Value(begin)));
	    }
	    
	    if(end != null)
	    {
	        queryExpressions.addElement(new QueryExpression("TimeBegin", (byte) 3, new Value(end)));
	    }
	    
		return getActualOfType(deep, useAccessControl, "Travel",
		                        null, queryExpressions);	    

	}


	/**
	 * Loads and returns the actual budgets of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the budgets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualBudgets(boolean deep, boolean useAccessControl)
	{
	    return getActualOfType(deep, useAccessControl, "Budget"); 
	}


	/**
	 * Loads and returns the actual foreign invoice lines of this project and the specified
	 * sub-projects.
	 *
	 * @param deep          false, if only the foreign invoice lines of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualForeignInvoiceLines(boolean deep, boolean useAccessControl)
	{
	    return getActualForeignInvoiceLines(deep, useAccessControl, null, null);	    
	}    	
    
   	
	/**
	 * Loads and returns the actual, not cancelled foreign invoice lines of this
	 * project and the specified sub-projects by their invoice date.
	 *
	 * @param deep          false, if only the foreign invoice lines of this project are
	 *                      considered, otherwise the sub-projects also
	 */
    public CollectionDocument getActualForeignInvoiceLines(boolean deep, boolean useAccessControl,
                                                                          DateTime begin, DateTime end)
	{   
	    Vector querExpressions = new Vector();
	    
	    // Both branches join to the foreign invoice and drop lines whose invoice is Cancelled. A
	    // date range is added only when a bound is given.
	    if(begin == null && end == null)
	    {
	        querExpressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
   	        querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value("Cancelled")));
	    }
	    else
	    {
		    querExpressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
		    // Both bounds are inclusive. With begin on the 1st and end on the 31st, lines invoiced
		    // on either day are included.
		    if(begin != null)
		        querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(begin)));
		    if(end != null)
		        querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)));
   	        querExpressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value("Cancelled")));	    
	    }
        
	    return getActualOfType(deep, useAccessControl, "ForeignInvoiceLine", null, querExpressions);
	}    	
	
	
	/**
	 * Loads and returns the actual item sheets of this project and the
	 * specified sub-projects.
	 *
	 * @param deep          false, if only the item sheets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualItemSheets(boolean deep, boolean useAccessControl)
	{
	    return getActualItemSheets(deep, useAccessControl, null, null);
	}
	
	
	
	/**
	 * Loads and returns the actual item sheets of this project and the
	 * specified sub-projects by their date.
	 *
	 * @param deep          false, if only the item sheets of this project are
	 *                      considered, otherwise the sub-projects also
	 */
	public CollectionDocument getActualItemSheets(boolean deep, boolean useAccessControl,
	                                               DateTime begin, DateTime end)
	{
	    // Each bound is added only when it is given. With both null, the query matches every item
	    // sheet of the selected projects.
	    Vector queryExpressions = new Vector();
	    
	    if(begin != null)
	    {
	        queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));
	    }
	    
	    if(end != null)
	    {
	        queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));
	    }
	    
		return getActualOfType(deep, useAccessControl, "ItemSheet",
		                        null, queryExpressions);	    

	}  	
	
	
	/**
	 * Loads and returns the actual documents of the given type of this project
	 * and the specified sub-projects.
	 *
	 * @param deep          false, if only the documents of this project are
	 *                      considered, otherwise the sub-projects also
	 * @param type          the document type, e.g. "Budget" or "Receipt"
	 */
	protected CollectionDocument getActualOfType(boolean deep, boolean useAccessControl,
													                     String type)
    {
        return getActualOfType(deep, useAccessControl, type, null, null);
    }


	/**
	 * Loads and returns the actual documents of the given type of this project
	 * and the specified sub-projects.
	 *
	 * @param deep          false, if only the documents of this project are
	 *                      considered, otherwise the sub-projects also
	 * @param type          the document type, e.g. "Budget" or "Receipt"
	 */
	public CollectionDocument getActualOfType(boolean deep, boolean useAccessControl,
										                            String type,
										                            Vector querySubProjects,
										                            Vector queryTarget)
	{
		Projectile projectile = (Projectile)application.getData("Projectile");
		int failed = 0;

		/*
		 * Query for sub-projects
		 */
		Query subQuery = new Query();
		// The sub-project query has no document type. It is only used to test documents already in
		// hand, through evaluateDocument.
		subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));

		if(querySubProjects != null)
		{
			for (int i = 0; i < querySubProjects.size(); i++)
		    {
			    QueryExpression exp = (QueryExpression)querySubProjects.elementAt(i);
			    subQuery.addQueryExpression(exp);		    	
		    }
		}
		
		Vector allProjects = new Vector();

		// This project is itself subject to the sub-project filter. If it fails the filter, its
		// own documents are not loaded, even when deep is false.
		if(subQuery.evaluateDocument(document))
		{
			allProjects.addElement(new DocumentLink(document));
		}

		if(deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessControl);

			for (int i = 0; i < subProjects.getDocumentCount(); i++) 
			{
				Document subProject = subProjects.getDocument(i);
				
				if(subQuery.evaluateDocument(subProject))
				{
				    allProjects.addElement(new DocumentLink(subProject));				
				}
			}
			
		}
		
        // The collected project links are handed over as Project = link conditions and combined
        // with the target query in bulkLoad.
        Vector queryPackages = projectile.getQueryPackages("Project", "=", allProjects);
        
		/*
		 * Query for target instances
		 *
		 */
		Query q = new Query();
		// Access control applies to loading the target documents. The project list was built under
		// the caller's flag through getSubprojects.
		q.setAccessControl(useAccessControl);
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType(type);
		
		if(queryTarget != null)
		{
			for (int j = 0; j < queryTarget.size(); j++)
		    {
			    QueryExpression exp = (QueryExpression)queryTarget.elementAt(j);
			    q.addQueryExpression(exp);
	
		    }
	    }  
	  	    
		CollectionDocument data = projectile.bulkLoad(q, queryPackages);
		return data;
	}


	/**
	 * Loads and returns a collection with all sub-projects of this project.
	 */
	public CollectionDocument getSubprojects(boolean deep)
	{
		return getSubprojects(deep, true);
	}
	
	
	/**
	 * Loads and returns a collection with all sub-projects of this project.
	 */
	public CollectionDocument getSubprojects(boolean deep, boolean useAccessRights)
	{
	    return getSubprojects(deep, useAccessRights, true);
	}
	
	
	/**
	 * Loads and returns a collection with all sub-projects of this project.
	 */	
	public CollectionDocument getSubprojects(boolean deep,
												   boolean useAccessRights,
												   boolean loadCollections)
	{
		// Unlike the empty collection returned for a project without sub-projects, a missing
		// document gives null.
		if (document == null)
			return null;
		
		Projectile projectile = (Projectile)application.getData("Projectile");

		if (deep)
		{
		    /*
		     * get direct subproject collection of this project
		     */
			CollectionDocument subProjects = getSubprojects(false, useAccessRights);
			
			Collection directSubs = document.collectionValue("Subprojects");
			Vector currentSubs = new Vector();
			
			for(int i = 0; i < directSubs.size(); i++)
			{
				currentSubs.add(directSubs.get(i).documentLinkValue());				
			}			

			
            /*
             * load the next level of subprojects by the parents found so far,
             * until no further level is found
             */
			Query q = new Query();
			q.setAccessControl(useAccessRights);
			q.setType("Project");
	
			if (loadCollections)
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
			else
			{
				// Without collections, only the key fields are requested. Their names are taken
				// from this project's own fields and indexed by field position.
				for (int i = 0; i < document.size(); i++) 
				{
					if (document.isKey(i))
						q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(document.getName(i)));
				}
			}
				CollectionDocument deepSubs = null;
			
			// Walks the tree one level per round. Each round loads the projects whose
			// ParentProject is in the previous level. Example: A has B, and B has C. The first
			// round finds C under B, the second finds nothing under C, and the loop ends.
			while(currentSubs.size() > 0)
			{
				deepSubs = projectile.bulkLoad(q, projectile.getQueryPackages("ParentProject", "=", currentSubs));
				subProjects.add(deepSubs, false);
				
				currentSubs = new Vector();
				
				for (int i = 0; i < deepSubs.getDocumentCount(); i++)
				{
					// The next round asks for children of exactly the projects just loaded.
					currentSubs.add(deepSubs.getDocumentLink(i));					
				} 
			}
			
			return subProjects;
		}

		// Without deep, only the links listed in this project's Subprojects collection are loaded,
		// one by one.
		Collection localSubCollection = document.collectionValue("Subprojects");

		if (localSubCollection.size() == 0)
			return new CollectionDocumentImpl(application);

		CollectionDocument localSub = new CollectionDocumentImpl(application);

		for (int i = 0; i < localSubCollection.size(); i++) 
		{
			Document subProjectDoc = null;
			DocumentLink subLink = localSubCollection.get(i).documentLinkValue();

			try
			{
				// Access control is set on each link before loading. A denied or missing
				// sub-project is logged and left out, so the result can be shorter than
				// Subprojects.
				subLink.setAccessControl(useAccessRights);
				subProjectDoc = application.getDocument(subLink);

				localSub.addDocument(subProjectDoc, (byte) 1);
			}
			catch(AccessException ex)
			{
				application.log(ex);
			}
			catch(DataNotFoundException ex)
			{
				application.log(ex);
			}
		}

		return localSub;
	}


   	/**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs(boolean deep)
	{
		return getJobs(deep, true);
	}


    /**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs(boolean deep, boolean useAccessRights)
	{
		return getJobs(deep, useAccessRights, true);
	}

	/**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs(boolean deep,
	                                       boolean useAccessRights,
	                                       boolean loadCollections)
	{
		if (document == null)
			return null;

		// Here the application is taken from the document itself.
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		CollectionDocument jobs = new CollectionDocumentImpl(application);

		if (deep)
		{
			// Only the links of the sub-projects are used, so their collections are not loaded.
			CollectionDocument subProjects = getSubprojects(true, useAccessRights, false);
			
			Vector subProjectsVector = new Vector();
			
			for(int i =0; i < subProjects.getDocumentCount(); i++)
			{
				subProjectsVector.add(subProjects.getDocumentLink(i));				
			}
			
			// This project is added as well, so the deep result also holds its own jobs.
			subProjectsVector.add(new DocumentLink(document));
			
			Query q = new Query();
			q.setType("Job");
			q.setAccessControl(useAccessRights);

			if (loadCollections)
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
			else
			{
				for (int i = 0; i < document.size(); i++)
				{
					if (document.isKey(i))
						q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(document.getName(i)));
				}
			}

			// filter
			jobs.add(projectile.bulkLoad(q, projectile.getQueryPackages("Project","=", subProjectsVector)),
			              false);
			return jobs;
		}

		// Without deep, jobs come from this project's Jobs collection. The pool check below
		// decides whether to load them one by one or by a single query.
		Collection localJobs = document.collectionValue("Jobs");

		if (localJobs.size() == 0)
			return jobs;

		DocumentPool documentPool = Server.getServer().getDocumentPool();
		boolean requireQuery = false;

		for (int i = 0; i < localJobs.size(); i++)
		{
			DocumentLink jobLink = localJobs.get(i).documentLinkValue();

			// a job missing from the pool makes a single query cheaper than loading one by one
			if (documentPool.get(application.getDatastore("Default"), jobLink, null) == null)
			{
				requireQuery = true;
				break;
			}

			jobLink.setAccessControl(useAccessRights);
			Document job = null;

			try
			{
				job = application.getDocument(jobLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			jobs.addDocument(job);
		}

		if (requireQuery)
		{
			Query q = new Query();
			q.setDocumentType("Job");
			q.setAccessControl(useAccessRights);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			// The query selects jobs by their Project field, not by this project's Jobs
			// collection, and only for this project itself.
			q.add(Query.exp("Project", "=", new Value((new DocumentLink(document)))));	// filter
			jobs = application.performQuery(q);
		}

		return jobs;
	}


	/**
	 * Loads and returns a collection document with all local and deep
	 * milestones.
	 */
	public CollectionDocument getMilestones(boolean deep)
	{
	    return getMilestones(deep, true);
	}
	
	
    /**
	 * Loads and returns a collection document with all local and deep
	 * milestones.
	 */
	public CollectionDocument getMilestones(boolean deep, boolean useAccessRights)
	{
		if (document == null)
			return null;

		CollectionDocument milestones = new CollectionDocumentImpl(
			application, document.getDisplayName() + " milestones");

		if (deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessRights);

			for (int i = 0; i < subProjects.getDocumentCount(); i++)
			{
				DocumentLink projectLink = subProjects.getDocumentLink(i);
				projectLink.setAccessControl(useAccessRights);
				Document subProject = null;

				try
				{
					subProject = application.getDocument(projectLink);
				}
				catch (AccessException ex) {continue;}
				catch (DataNotFoundException ex) {continue;}

				// getSubprojects(true, ...) already holds every level, so each sub-project adds
				// only its local milestones. A deep call here would add the deeper levels twice.
				milestones.add(new Project(subProject).getMilestones(false, useAccessRights), false);
			}
		}

		Collection localMs = document.collectionValue("Milestones");

		// Returning here still keeps what the sub-projects contributed above.
		if (localMs.size() == 0)
			return milestones;

		for (int i = 0; i < localMs.size(); i++)
		{
			DocumentLink msLink = localMs.get(i).documentLinkValue();
			msLink.setAccessControl(useAccessRights);
			Document milestone = null;

			try
			{
				milestone = application.getDocument(msLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			milestones.addDocument(milestone);
		}

		return milestones;
	}

    
	/**
	 * Loads and returns a collection document with all local and deep
	 * budgets.
	 */
	public CollectionDocument getBudgets(boolean deep)
	{
	    return getBudgets(deep, true);
	}	
	
	
	/**
	 * Loads and returns a collection document with all local and deep
	 * budgets.
	 */
	public CollectionDocument getBudgets(boolean deep, boolean useAccessRights)
	{
		if (document == null)
			return null;

		Application application = document.getApplication();

		CollectionDocument budgets = new CollectionDocumentImpl(
			application, document.getDisplayName() + " budgets");

		if (deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessRights);

			for (int i = 0; i < subProjects.getDocumentCount(); i++)
			{
				DocumentLink projectLink = subProjects.getDocumentLink(i);
				projectLink.setAccessControl(useAccessRights);
				Document subProject = null;

				try
				{
					subProject = application.getDocument(projectLink);
				}
				catch (AccessException ex) {continue;}
				catch (DataNotFoundException ex) {continue;}

				// Only local budgets per sub-project, because the list above already covers all
				// levels.
				budgets.add(new Project(subProject).getBudgets(false, useAccessRights), false);
			}
		}

		Collection localBudgets = document.collectionValue("Budgets");

		// Returning here still keeps what the sub-projects contributed above.
		if (localBudgets.size() == 0)
			return budgets;

		for (int i = 0; i < localBudgets.size(); i++)
		{
			DocumentLink budgetLink = localBudgets.get(i).documentLinkValue();
			budgetLink.setAccessControl(useAccessRights);
			Document budget = null;

			try
			{
				budget = application.getDocument(budgetLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			budgets.addDocument(budget);
		}

		return budgets;
	}

	
	/**
	 * Loads and returns a collection document with all local and deep
	 * resources.
	 */
	public CollectionDocument getResourceUsages(boolean deep)
	{
	    return getResourceUsages(deep, true);
	}
	
	
	/**
	 * Loads and returns a collection document with all local and deep
	 * resources.
	 */
	public CollectionDocument getResourceUsages(boolean deep, boolean useAccessRights)
	{
		if (document == null)
			return null;

		CollectionDocument resourceUsages = new CollectionDocumentImpl(
														              application,
														              document.getDisplayName() + " resource-usages");

		if (deep)
		{
			CollectionDocument subProjects = getSubprojects(true, useAccessRights);

			for (int i = 0; i < subProjects.getDocumentCount(); i++)
			{
				DocumentLink projectLink = subProjects.getDocumentLink(i);
				projectLink.setAccessControl(useAccessRights);
				Document subProject = null;

				try
				{
					subProject = application.getDocument(projectLink);
				}
				catch (AccessException ex) {continue;}
				catch (DataNotFoundException ex) {continue;}

				// Only local resource usages per sub-project, because the list above already
				// covers all levels.
				resourceUsages.add(new Project(subProject).getResourceUsages(false, useAccessRights), false);
			}
		}

		Collection localResourceUsages = document.collectionValue("Resources");

		// Returning here still keeps what the sub-projects contributed above.
		if (localResourceUsages.size() == 0)
			return resourceUsages;

		for (int i = 0; i < localResourceUsages.size(); i++)
		{
			DocumentLink ruLink = localResourceUsages.get(i).documentLinkValue();
			ruLink.setAccessControl(useAccessRights);
			Document resourceUsage = null;

			try
			{
				resourceUsage = application.getDocument(ruLink);
			}
			catch (AccessException ex) {continue;}
			catch (DataNotFoundException ex) {continue;}

			resourceUsages.addDocument(resourceUsage);
		}

		return resourceUsages;
	}

	
	/**
	 * Gives the parent project of this project or null	
	 */
	public Document getParent()
	{
		return getParent(true);
	}
    
    
	/**
	 * Gives the parent project of this project or null	
	 */
	public Document getParent(boolean useAccessControl)
	{
		if (document == null)
			return null;

		Value temp = document.getValue("ParentProject");

		// Both a missing value and a null value mean there is no parent.
		if ((temp != null) && (!temp.isNull()))
		{
			Application application = document.getApplication();
			DocumentLink parentLink = temp.documentLinkValue();
			parentLink.setAccessControl(useAccessControl);
			Document parent = null;

			// Denied access or a missing parent is logged, and gives null just as a project
			// without a parent does.
			try
			{
				parent = application.getDocument(parentLink);
			}
			catch (AccessException ex)
			{
				application.log(ex);
			}
			catch (DataNotFoundException ex) 
			{
				application.log(ex);
			}

			return parent;	
		}

		return null;
	}
	
	
	/**
	 * Gives the top project of this project or this project if it has no parent
	 */
	public Document getTopProject()
	{
	    return getTopProject(true);
	}	
	
	
	/**
	 * Gives the top project of this project or this project if it has no parent
	 * 
	 */
	public Document getTopProject(boolean useAccessControl)
	{
	    Application application = document.getApplication();
	    Document parent = document;
		
	    Projectile projectile = (Projectile)application.getData("Projectile");
		
		Project parentUtil = new Project(parent);
		
		// The climb stops at the first project whose parent is absent, denied or missing. The
		// result is therefore the highest ancestor reachable under the given access control.
		while(parentUtil.getParent(useAccessControl) != null)
		{
			parent = parentUtil.getParent(useAccessControl);
			parentUtil = new Project(parent);
		}
		
		return parent;		
	}	

    /** Gets the depth of this project in the project tree (top project is level 1). */
    public int getProjectLevel() {
        Application application = document.getApplication();
        // A top project is level 1. Each parent found adds 1, so a child of a child of the top is
        // level 3.
        int level = 1;
        Document parent = document;
        Projectile projectile = (Projectile) application.getData("Projectile");
        Project parentUtil = new Project(parent);
        while (parentUtil.getParent(false) != null) {
            parent = parentUtil.getParent(false);
            parentUtil = new Project(parent);
            level++;
        }
        return level;
    }

    public boolean setPriority() {
        if (document == null) {
            return false;
        }
        Application application = document.getApplication();
        Value parentValue = document.getValue("ParentProject");
        // Only a top project, one without ParentProject, pushes its Priority down. A sub-project
        // returns false and nothing changes.
        if ((parentValue == null) || parentValue.isNull()) {
            Value priority = document.getValue("Priority");
            Value costUnit = document.getValue("CostUnit");
            // Uses the same flags getBudget uses for all sub-projects, without access checks.
            // Without subprojects the method returns true having changed nothing.
            CollectionDocument allSubs = getSubprojects(true, false);
            if (allSubs == null) {
                return true;
            }
            for (int i = 0; i < allSubs.getDocumentCount(); i++) {
                Document sub = allSubs.getDocument(i);
                sub.getValue("Priority").setValue(priority);
                // Copy the cost unit only if the template's CostUnit has no collection:
                Document template = application.getTemplate("Project");
                // CostUnit is copied only when the template's CostUnit has no "Collection"
                // property. Priority is always copied.
                if (template.getProperty(template.getIndex("CostUnit"), "Collection") == null) {
                    sub.getValue("CostUnit").setValue(costUnit);
                }
                // A failed save is logged and the loop goes on, so some subprojects may be updated
                // and others not.
                try {
                    sub.save(true);
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (ApplicationException ex) {
                    application.log(ex);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Gets the budget of this project only.
     * @return the budget.
     */
    public double getBudget() {
        return document.doubleValue("Budget");
    }

    /**
     * Gets the budget (restricted or unrestricted).
     * @param deep use all sub-projects or only this one?
     * @param useAccessRights take care of access levels?
     * @return the budget of this project (and its sub-projects if user's rights suffice).
     */
    public double getBudget(boolean deep, boolean useAccessRights) {
        double budget = 0;
        // A project without a document has a budget of 0.
        if (document == null) {
            return 0d;
        }
        budget = document.doubleValue("Budget");
        Application application = document.getApplication();
        if (deep) {
            CollectionDocument subProjects = getSubprojects(true, useAccessRights);
            // Unreadable or missing subprojects are skipped silently. Example: own budget 1000,
            // readable subs 500 and 200, one unreadable sub 300 gives 1700.
            for (int i = 0; i < subProjects.getDocumentCount(); i++) {
                DocumentLink projectLink = subProjects.getDocumentLink(i);
                projectLink.setAccessControl(useAccessRights);
                Document subProject = null;
                try {
                    subProject = application.getDocument(projectLink);
                    budget += subProject.doubleValue("Budget");
                } catch (AccessException ex) {
                } catch (DataNotFoundException ex) { }
            }
        }
        return budget;
    }

    /**
     * Gets the customer of this project.
     */
    public Document getCustomer() {
        if (document == null) {
            return null;
        }
        Value temp = document.getValue("Customer");
        if ((temp != null) && (!temp.isNull())) {
            Application application = document.getApplication();
            DocumentLink parentLink = temp.documentLinkValue();
            Document parent = null;
            try {
                // If the lookup fails, the error is logged and null is returned, the same as for
                // an unset customer.
                parent = application.getDocument(parentLink);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            return parent;
        } else {
            return null;
        }
    }

    /**
     * Gets the contact for this project.
     */
    public Document getContact() {
        if (document == null) {
            return null;
        }
        Value temp = document.getValue("Contact");
        if ((temp != null) && (!temp.isNull())) {
            Application application = document.getApplication();
            DocumentLink parentLink = temp.documentLinkValue();
            Document parent = null;
            try {
                // If the lookup fails, the error is logged and null is returned, the same as for
                // an unset contact.
                parent = application.getDocument(parentLink);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            return parent;
        } else {
            return null;
        }
    }

    /**
     * Activates this project and all upper projects. Unless parameter 'force' is true,
     * permissions of this and all upper projects are checked first.
     * @return false, if permission is missing; true otherwise.
     */
    public boolean activate(boolean force) throws DatastoreException, ApplicationException {
        // Without force the whole parent chain must pass before any project is activated. Each
        // recursive parent call checks its own chain again.
        if (!force) {
            if (!checkActivateUp()) {
                return false;
            }
        }
        // Activate this one:
        if (activateThis()) {
            // activateThis always returns false, so this early return is never taken and
            // activation always continues with the parent project.
            return true;
        }
        // Go on with parent project, if any:
        Document parent = getParent(false);
        if (parent != null) {
            Project parentUtil = new Project(parent);
            if (parentUtil.activate(force)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Activate all subprojects.
     * @throws DatastoreException when touching the datastore fails.
     */
    protected void activateAllSubsInternal() throws DatastoreException, ApplicationException {
        // Depth-first: every subproject tree is activated before this project.
        CollectionDocument sub = getSubprojects(false, false);
        for (int i = 0; i < sub.getDocumentCount(); i++) {
            Project subProjectUtil = new Project((Document) sub.getDocument(i));
            subProjectUtil.activateAllSubsInternal();
        }
        activateThis();
    }

    /**
     * Really performs internal activation.
     * @return always false.
     */
    protected boolean activateThis() throws DatastoreException, ApplicationException {
        // The reload avoids saving stale values. Notifications are off only while the fields
        // change and are restored before the save.
        document.reload();
        boolean notifyState = document.isNotifyOn();
        document.setNotifyOn(false);
        document.getValue("Active").setValue("Active");
        // Probability is set to 100 only where the document has a value for it.
        if (document.hasValue("Probability")) {
            document.getValue("Probability").setValue(100);
        }
        document.setNotifyOn(notifyState);
        document.save(true);
        return false;
    }

    /**
     * Activate this and all subprojects and all upper projects.
     * If permission is missing to activate a project, no activation is performed.
     * @throws DatastoreException when touching the datastore fails.
     */
    public boolean activateAllSubs() throws DatastoreException, ApplicationException {
        // Permissions are checked up and down before anything changes, so a missing right means
        // nothing is activated.
        if (!checkActivate()) {
            return false;
        }
        activateAllSubsInternal();
        // Activate upper projects:
        activate(true);
        return true;
    }

    /**
     * Checks if permission is sufficient to activate this project and all parents and subs.
     * @return true, iff all necessary permissions are present.
     */
    protected boolean checkActivate() {
        if (checkActivateUp() && checkActivateSubs()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if permission is sufficient to activate this project and all parents.
     * @return true, iff all necessary permissions are present.
     */
    protected boolean checkActivateUp() {
        // Before activating, check permission:
        byte access = document.getAccess();
        // Access of this project and of every ancestor must be at least 3. The check stops at the
        // first project below that.
        if (access < 3) {
            return false;
        }
        Document parent = getParent(false);
        if (parent != null) {
            Project parentUtil = new Project(parent);
            if (!parentUtil.checkActivateUp()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if permission is sufficient to activate all subprojects of this project.
     * @return true, iff all necessary permissions are present.
     */
    protected boolean checkActivateSubs() {
        // Before activating, check permission:
        byte access = document.getAccess();
        // Same rule downwards: every project in the subtree needs access of at least 3.
        if (access < 3) {
            return false;
        }
        CollectionDocument sub = getSubprojects(false, false);
        for (int i = 0; i < sub.getDocumentCount(); i++) {
            Project subUtil = new Project((Document) sub.getDocument(i));
            if (!subUtil.checkActivateSubs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Really closes all sub-projects by setting their states to "closed live" (live so we can reactivate
     * them!)
     */
    protected void closeAllSubsInternal() throws DatastoreException, ApplicationException {
        // Close all sub-projects:
        CollectionDocument sub = getSubprojects(false, false);
        // Depth-first: subprojects are closed before this project. closeAllSubs therefore closes
        // this project as well.
        for (int i = 0; i < sub.getDocumentCount(); i++) {
            Project subUtil = new Project((Document) sub.getDocument(i));
            subUtil.closeAllSubsInternal();
        }
        // Close this project:
        closeThis();
    }

    /**
     * Really closes this project with its jobs and milestones by setting its state to "closed live"
     * (live so we can reactivate them!)
     */
    protected void closeThis() throws DatastoreException, ApplicationException {
        // The datastore's action state is saved here so that it can be restored on every exit
        // path, including the failure paths below.
        boolean actionsActivated = document.getDatastore().actionsActivated();
        try {
            // Stop triggering actions:
            document.getDatastore().activateActions(false);
            CollectionDocument jobs = getJobs(false, false);
            for (int i = 0; i < jobs.getDocumentCount(); i++) {
                Document job = jobs.getDocument(i);
                // Each job is reloaded before closing, so changes saved elsewhere are not
                // overwritten by a stale copy.
                job.reload();
                new Job(job).close();
                job.save(true);
            }
            CollectionDocument milestones = getMilestones(false, false);
            Iterator i = milestones.toList().iterator();
            while (i.hasNext()) {
                Document ms = (Document) i.next();
                ms.reload();
                new Milestone(ms).close();
                ms.save(true);
            }
            boolean notifyState = document.isNotifyOn();
            document.setNotifyOn(false);
            // The state is "ClosedLive", not a final state, so the project can be activated again
            // later.
            document.getValue("Active").setValue("ClosedLive");
            document.setNotifyOn(notifyState);
            document.save(true);
        } catch (DatastoreException ex) {
            // Re-activate actions:
            document.getDatastore().activateActions(actionsActivated);
            throw(ex);
        } catch (ApplicationException ex) {
            // Re-activate actions:
            document.getDatastore().activateActions(actionsActivated);
            throw(ex);
        } catch (Exception ex) {
            // Re-activate actions:
            document.getDatastore().activateActions(actionsActivated);
            // Any other exception is wrapped so that callers only see DatastoreException or
            // ApplicationException.
            throw(new ApplicationException(ex));
        }
        // Reset actions:
        document.getDatastore().activateActions(actionsActivated);
    }

    /**
     * Closes all subprojects of this project or none at all.
     * @return true, if sub-projects were closed.
     */
    public boolean closeAllSubs() throws DatastoreException, ApplicationException {
        // Permission is checked over the whole subtree first, so either all projects are closed or
        // none.
        if (checkActivateSubs()) {
            closeAllSubsInternal();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores all employees who can manage this project in a collection.
     * Sources:
     *   (1) information in the Unit of this project, and in all its parent units;
     *   (2) information contained in the project document
     * @return a collection containing all project managers.
     */
    public Collection getProjectManagers() {
        Application application = document.getApplication();
        // (2) ProjectManagers property of the project:
        Value projectManagerValue = document.getValue("ProjectManagers");
        if (projectManagerValue == null) {
            projectManagerValue = new Value((byte) 7);
        }
        // A null value is given an empty collection so that the copy below always has a collection
        // to start from.
        if (projectManagerValue.isNull()) {
            // Collection value has to be created.
            projectManagerValue.setValue(new Collection(document.getApplication()));
        }
        Collection projectTeam = new Collection(projectManagerValue.collectionValue());
        Collection temp = new Collection(projectTeam);
        // Combined value won't be written back to document.
        projectTeam.clear();
        // Unit managers come first, leading ones first, and then the project's own ProjectManagers
        // list.
        projectTeam.add(projectManagersFromUnit(), false, (byte) 1);
        // Now add ProjectManagers from Project:
        projectTeam.add(temp, false, (byte) 1);
        // Add Function of Employees:
        for (int i = 0; i < projectTeam.size(); i++) {
            DocumentLink employeeLink = projectTeam.get(i).documentLinkValue();
            Document employee = null;
            // Access control is off so every manager gets labelled, even one the current user
            // cannot read.
            employeeLink.setAccessControl(false);
            try {
                employee = application.getDocument(employeeLink);
            } catch (AccessException ex) {

            } catch (DatastoreException e) {
                // After a datastore error the entry stays in the result with its original caption.
                application.log(e);
                // We do not want those results with invalid Employee links
                continue;
            }
            // Caption example: an employee "Smith" with function "PM" shows as "Smith (" plus the
            // caption of Value.Function for "PM" plus ")".
            employeeLink.setCaption(employee.stringValue("Employee") + " (" + application.getCaption("Value.Function", employee.stringValue("Function")) + ")");
            projectTeam.get(i).setValue((DocumentLink) null);
            projectTeam.get(i).setValue(employeeLink);
        }
        return projectTeam;
    }

    /**
     * Gets all unit managers (cascade upward) for this Project's Unit.
     * @return the collection with all unit managers, leading managers first.
     */
    protected Collection projectManagersFromUnit() {
        Application application = document.getApplication();
        Collection team = new Collection(application);
        // We change the order of this team, because we want leading managers to be first:
        Vector tempTeam = new Vector();
        Unit unitUtil;
        // The walk goes from the project's unit up through its parent units. Units without a
        // UnitManager add nothing.
        for (Document unit = getUnit(); unit != null; unit = unitUtil.getParent()) {
            unitUtil = new Unit(unit);
            if (unit.hasValue("UnitManager")) {
                tempTeam.addElement(new Value(unit.documentLinkValue("UnitManager")));
            }
        }
        // Reverses the walk so the topmost unit's manager comes first. Example: unit A (M1) under
        // B (M2) under C (M3) gives M3, M2, M1.
        for (int i = tempTeam.size(); i > 0; i--) {
            team.add((Value) tempTeam.elementAt(i - 1), (byte) 1);
        }
        return team;
    }

    /**
     * Gets the unit this project is connected to. If it is not set explicitly, null is returned.
     * @return the unit.
     */
    public Document getUnit() {
        if (this.document == null) {
            return null;
        }
        Value value = this.document.getValue("Unit");
        if ((value != null) && !value.isNull()) {
            DocumentLink documentLink = value.documentLinkValue();
            if (documentLink == null) {
                return null;
            }
            // Access control is off so the unit is resolved whatever the user's rights. A failed
            // lookup is logged and null is returned.
            documentLink.setAccessControl(false);
            Document document = null;
            Application application = this.document.getApplication();
            try {
                document = application.getDocument(documentLink);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            return document;
        } else {
            return null;
        }
    }

    /**
     * Adds employee to team of this and all upper projects.
     * @param employee DocumentLink to the new Employee of the team.
     * @param save true, if new team should be stored into datastore.
     * @throws DatastoreException when the document could not be saved to database.
     */
    public void addTeamMember(DocumentLink employee, boolean save) throws DatastoreException, ApplicationException {
        if (document == null) {
            return;
        }
        Collection team = document.collectionValue("ProjectTeam");
        // If the employee is already in the team, the method returns before touching the parent
        // chain.
        if (team.contains(new Value(employee))) {
            // Bereits enthalten
            return;
        }
        team.add(new Value(employee), (byte) 1);
        DocumentLink parentLink = document.documentLinkValue("ParentProject");
        // Update access groups of this project; the parent stays the same:
        generateAccessGroups(parentLink, parentLink, false);
        if (save) {
            // Save new team to datastore:
            document.getDatastore().activateActions(false);
            document.setNotifyOn(false);
            document.save(true);
            document.getDatastore().activateActions(true);
            document.setNotifyOn(true);
        }
        // Parent in all cases, always saved
        if (parentLink != null) {
            parentLink.setAccessControl(false);
            try {
                Projectile projectile = (Projectile) application.getData("Projectile");
                Document parent = application.getDocument(parentLink);
                Project parentUtil = new Project(parent);
                parentUtil.addTeamMember(employee, true);
            } catch (AccessException ex) {}
        }
    }

    /**
     * Generates all groups, creates and updates access rights.
     * @throws DatastoreException when touching the datastore fails.
     */
    public void createRights() throws DatastoreException {
        AccessManager accessManager = application.getAccessManager();
        Projectile projectile = (Projectile) application.getData("Projectile");
        DocumentLink link2document = new DocumentLink(document);
        boolean isTopProject = (document.documentLinkValue("ParentProject") == null);

        // Create general parent project groups:
        if (((!getFlatProjectAccess()) || (getFlatProjectAccess() && isTopProject)) && (!isTopProject)) {
            Project parentProject = new Project(getParent(false));
            projectile.assureGroup(parentProject.getProjectManagerGroupName());
            projectile.assureGroup(parentProject.getProjectTeamGroupName());
        }

        if (!getFlatProjectAccess()) {
            // Create the groups of all sub-projects and of the unit:
            Collection subProjects = document.collectionValue("Subprojects");
            // Groups of direct subprojects are assured so that they exist for the includes built
            // in generateAccessGroups. Failures are logged and skipped.
            for (int i = 0; i < subProjects.size(); i++) {
                DocumentLink subProjectLink = subProjects.get(i).documentLinkValue();
                subProjectLink.setAccessControl(false);
                try {
                    Project subProject = new Project(application.getDocument(subProjectLink));
                    projectile.assureGroup(subProject.getProjectManagerGroupName());
                    projectile.assureGroup(subProject.getProjectTeamGroupName());
                } catch (BaseException ex) {
                    application.log(ex);
                }
            }

            if (document.documentLinkValue("Unit") != null) {
                projectile.assureGroup(Unit.getManagerGroupName(document.documentLinkValue("Unit")));
                projectile.assureGroup(Unit.getMemberGroupName(document.documentLinkValue("Unit")));
            }
        }

        // With flat access every project of a tree uses the top project's groups, so a
        // sub-project's own groups (named by its first key plus "_ProjectManagers" or
        // "_ProjectTeam") are deleted.
        if (getFlatProjectAccess() && (!isTopProject)) {
            // Delete this sub-project's own groups, if any:
            String groupName = link2document.getKey(0) + "_ProjectManagers";
            if (accessManager.getGroupByName(groupName) != null) {
                accessManager.deleteGroup(groupName);
            }
            groupName = link2document.getKey(0) + "_ProjectTeam";
            if (accessManager.getGroupByName(groupName) != null) {
                accessManager.deleteGroup(groupName);
            }
        }

        // Passing null as the old parent means a flat-access project with a parent first has its
        // rights groups removed and later passes its groups on to dependent documents.
        generateAccessGroups(null, document.documentLinkValue("ParentProject"), false);
    }

    /**
     * Generates all groups, overwrites old rights.
     * @param oldParent the parent the project DID have before last change.
     * @param newParent the new parent to assign.
     * @param deep true if sub-projects must be updated automatically.
     * @throws DatastoreException when touching the datastore fails.
     */
    public void generateAccessGroups(DocumentLink oldParent,
                                     DocumentLink newParent, boolean deep) throws DatastoreException {
        if (document == null) {
            return;
        }
        Projectile projectile = (Projectile) application.getData("Projectile");
        // Flat access with a new parent and no old one means the project joins a tree, so its own
        // rights groups are removed first.
        if (getFlatProjectAccess() && (oldParent == null) && (newParent != null)) {
            removeRightsGroups(document);
        }
        DocumentLink parentLink = document.documentLinkValue("ParentProject");
        Document parent = getParent(false);
        Collection managers = new Collection(application);
        Collection team = new Collection(application);
        Collection includeManagerGroups = new Collection(application);
        Collection includeTeamGroups = new Collection(application);
        Project topProject = null;

        // With flat access, the managers and team of every project in the top project's flat list
        // are merged, and written to the top project's groups below.
        if (getFlatProjectAccess()) {
            topProject = new Project(getTopProject(false));
            List flatList = topProject.getFlatProjectList();
            for (int i = 0; i < flatList.size(); i++) {
                Document iProject = (Document) flatList.get(i);
                Collection collection = iProject.collectionValue("ProjectManagers");
                for (int j = 0; j < collection.size(); j++) {
                    managers.add(Value.create(collection.get(j).documentLinkValue().getKey(0)));
                }
                collection = iProject.collectionValue("ProjectTeam");
                for (int j = 0; j < collection.size(); j++) {
                    team.add(Value.create(collection.get(j).documentLinkValue().getKey(0)));
                }
            }
        } else {
            // Add properties of project to sum up:
            Collection projectManagers = document.collectionValue("ProjectManagers");
            for (int i = 0; i < projectManagers.size(); i++) {
                managers.add(new Value(projectManagers.get(i).documentLinkValue().getKey(0)));
            }
            Collection projectTeam = document.collectionValue("ProjectTeam");
            for (int i = 0; i < projectTeam.size(); i++) {
                team.add(new Value(projectTeam.get(i).documentLinkValue().getKey(0)));
            }
        }

        // The parent's manager group is included only without flat access; with flat access the
        // parent shares the top project's groups.
        if (!getFlatProjectAccess()) {
            if (parentLink != null) {
                // Parent's managers are included in this project's managers:
                Project parentProject = new Project(parent);
                includeManagerGroups.add(new Value(parentProject.getProjectManagerGroupName()));
            }
        }

        if (document.hasValue("Unit") && (document.documentLinkValue("Unit") != null)) {
            includeManagerGroups.add(new Value(Unit.getManagerGroupName(document.documentLinkValue("Unit"))));
        }

        // Now the manager can overwrite team rights:
        includeTeamGroups.add(new Value(getProjectManagerGroupName()));

        if (!getFlatProjectAccess()) {
            // The managers of every sub-project may overwrite this project's team rights:
            Collection subProjects = document.collectionValue("Subprojects");
            for (int i = 0; i < subProjects.size(); i++) {
                DocumentLink subProjectLink = subProjects.get(i).documentLinkValue();
                subProjectLink.setAccessControl(false);
                try {
                    Project subProject = new Project(application.getDocument(subProjectLink));
                    includeTeamGroups.add(new Value(subProject.getProjectManagerGroupName()));
                } catch (BaseException ex) {
                    application.log(ex);
                }
            }
        }

        // Each branch of this setting adds a different include: mode 1 feeds the team group, mode
        // 2 the manager group, and any other value adds neither.
        if (projectile.unitManagersProjectAccess() == 1) {
            // Every units manager of an employee of the team may overwrite this project's team rights:
            Collection projectTeam = document.collectionValue("ProjectTeam");
            for (int i = 0; i < projectTeam.size(); i++) {
                DocumentLink employeeLink = projectTeam.get(i).documentLinkValue();
                includeTeamGroups.add(new Value(Employee.getUnitManagersGroupName(employeeLink)));
            }
        }
        if (projectile.unitManagersProjectAccess() == 2) {
            // Every units manager of an employee of the project managers list may overwrite this project's manager rights:
            Collection projectManagers = document.collectionValue("ProjectManagers");
            for (int i = 0; i < projectManagers.size(); i++) {
                DocumentLink employeeLink = projectManagers.get(i).documentLinkValue();
                includeManagerGroups.add(new Value(Employee.getUnitManagersGroupName(employeeLink)));
            }
        }

        // Generate all groups from sum from above:
        if (getFlatProjectAccess()) {
            projectile.updateAccessGroup(topProject.getProjectManagerGroupName(), managers, includeManagerGroups);
            projectile.updateAccessGroup(topProject.getProjectTeamGroupName(), team, includeTeamGroups);
        } else {
            projectile.updateAccessGroup(getProjectManagerGroupName(), managers, includeManagerGroups);
            projectile.updateAccessGroup(getProjectTeamGroupName(), team, includeTeamGroups);
        }

        int[] access = projectile.getAccessIDs(document);
        AccessManager accessManager = application.getAccessManager();
        AccessFormat accessFormat = accessManager.getRights(document, true);

        accessFormat.relatives = access[0];
        accessFormat.friends = access[1];

        // Owner, relatives, friends and others access is copied from the parent only for an
        // unsaved project. Relatives and friends IDs are always taken from getAccessIDs.
        if (document.getState() == 0) {
            // No saved object (i.e. it's a new one),
            // set same access rights as parent object:
            if (parent != null) {
                AccessFormat parentAccess = accessManager.getRights(parent, true);
                accessFormat.ownerAccess = parentAccess.ownerAccess;
                accessFormat.relativesAccess = parentAccess.relativesAccess;
                accessFormat.friendsAccess = parentAccess.friendsAccess;
                accessFormat.othersAccess = parentAccess.othersAccess;
            }
        }

        document.setAccess(accessFormat);
        // A failed save of the rights is only logged. A DatastoreException still propagates.
        try {
            document.save(true);
        } catch (ApplicationException ex) {
            application.log(ex);
        }

        // Remove old parent project's group rights:
        Project oldParentUtil = null;
        if (oldParent != null) {
            try {
                oldParent.setAccessControl(false);
                oldParentUtil = new Project(application.getDocument(oldParent));
            } catch (BaseException ex) {
                application.handle(ex);
            }
        }
        // The manager group is unlinked from the old parent's team group only when the parent
        // really changed. Passing the same link twice leaves the group links unchanged.
        if ((oldParent != null) && (!oldParent.equals(newParent))) {
            try {
                projectile.removeGroupFromGroup(getProjectManagerGroupName(),
                                                oldParentUtil.getProjectTeamGroupName());
            } catch (BaseException ex) {
                application.handle(ex);
            }
        }

        // Add new parent project's group rights:
        Project newParentUtil = null;
        if (newParent != null) {
            try {
                newParent.setAccessControl(false);
                newParentUtil = new Project(application.getDocument(newParent));
            } catch (BaseException ex) {
                application.handle(ex);
            }
        }
        // Without flat access, this project's managers become part of the new parent's team group.
        // The group is assured first so that it exists before linking.
        if ((!getFlatProjectAccess()) && (newParent != null) && (!newParent.equals(oldParent))) {
            projectile.assureGroup(newParentUtil.getProjectTeamGroupName());
            projectile.addGroupToGroup(getProjectManagerGroupName(),
                                       newParentUtil.getProjectTeamGroupName());
        }

        // With flat access, pass the groups on to dependent documents when the parent's groups changed:
        if (getFlatProjectAccess()) {
            // Dependent documents are updated when a parent is gained or lost, or when the two
            // parents' manager group names differ. Otherwise their groups are unchanged.
            boolean setDepenendAccess = false;
            if (oldParent == null) {
                if (newParent != null) {
                    setDepenendAccess = true;
                }
            } else if (newParent == null) {
                setDepenendAccess = true;
            } else if (!oldParentUtil.getProjectManagerGroupName().equals(
                    newParentUtil.getProjectManagerGroupName())) {
                setDepenendAccess = true;
            }
            if (setDepenendAccess) {
                try {
                    setDependendAccess(getProjectManagerGroupName(), getProjectTeamGroupName(), deep);
                } catch (ApplicationException ex) {
                    application.log(ex);
                }
            }
        }
    }

  /**
   * Gives the manager and team groups to every document that depends on this project. The project
   * document itself is not changed here. With deep set, the same is done for the whole subproject
   * tree.
   */
  private void setDependendAccess (
    String managerGroup,
    String teamGroup,
    boolean deep )
  throws
    ApplicationException,
    DatastoreException
  {
    Projectile projectile = (Projectile) application.getData ( "Projectile" );

    CollectionDocument jobs = getJobs ( false, false );
    DocumentLink link2document = new DocumentLink ( document );

    for ( int i = 0; i < jobs.getDocumentCount (); i++ ) {
      Document job = jobs.getDocument ( i );
      projectile.setGroups ( job, managerGroup, teamGroup );
      Query q = new Query ();
      // Access control is turned off so every dependent record is found, not only those the
      // current user may see.
      q.setAccessControl ( false );
      q.setDocumentType ( "TimeTracking" );
      // Time trackings are matched by the job's own "Job" value. The other document types are
      // matched by a link to this project.
      q.add ( Query.exp ( "Job", "=", job.getValue ( "Job" ) ) );
      q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );
      CollectionDocument tts= application.performQuery ( q );
      for ( int j = 0; j < tts.getDocumentCount (); j++ ) {
        projectile.setGroups ( tts.getDocument ( j ),
                             managerGroup, teamGroup );
      }
    }
    Query q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "Budget" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument budgets = application.performQuery ( q );
    for ( int j = 0; j < budgets.getDocumentCount (); j++ ) {
      projectile.setGroups ( budgets.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "State" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument states = application.performQuery ( q );
    for ( int j = 0; j < states.getDocumentCount (); j++ ) {
      projectile.setGroups ( states.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "ProjectTiming" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument timings = application.performQuery ( q );
    for ( int j = 0; j < timings.getDocumentCount (); j++ ) {
      projectile.setGroups ( timings.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "InvoiceRecipient" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument invoiceRecipients =
      application.performQuery ( q );
    for ( int j = 0; j < invoiceRecipients.getDocumentCount (); j++ ) {
      projectile.setGroups ( invoiceRecipients.getDocument ( j ),
                           managerGroup, teamGroup );
    }
    q = new Query ();
    q.setAccessControl ( false );
    q.setDocumentType ( "Milestone" );
    q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
    q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );

    CollectionDocument milestones = application.performQuery ( q );
    for ( int j = 0; j < milestones.getDocumentCount (); j++ ) {
      projectile.setGroups ( milestones.getDocument ( j ),
                           managerGroup, teamGroup );

      // Deadlines hang off milestones, not off the project, so they are looked up once for each
      // milestone.
      q = new Query ();
      q.setAccessControl ( false );
      q.setDocumentType ( "Deadline" );
      q.add ( Query.exp ( "Milestone", "=",
                            new Value ( milestones. getDocumentLink ( j ) ) ) );
      q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );
      CollectionDocument deadlines = application.performQuery ( q );
      for ( int k = 0; k < deadlines.getDocumentCount (); k++ ) {
        projectile.setGroups ( deadlines.getDocument ( k ),
                             managerGroup, teamGroup );
      }
    }
    // BudgetLimit documents are handled only when that template exists in the application.
    if ( application.hasTemplate ( "BudgetLimit" ) ) {
      q = new Query ();
      q.setAccessControl ( false );
      q.setDocumentType ( "BudgetLimit" );
      q.add ( Query.exp ( "Project", "=", new Value ( link2document ) ) );
      q.setSpecialProperty ( "SQL_LoadAll", Value.create ( true ) );
      CollectionDocument limits = application.performQuery ( q );
      for ( int j = 0; j < limits.getDocumentCount (); j++ ) {
        projectile.setGroups ( limits.getDocument ( j ),
                             managerGroup, teamGroup );
      }
    }

    if ( deep ) {
      CollectionDocument subProjects = getSubprojects ( false, false );
      for ( int i = 0; i < subProjects.getDocumentCount (); i++ ) {
        // The subproject document gets the groups itself before its dependents are updated. deep
        // is passed on, so the recursion covers every level below.
        projectile.setGroups ( subProjects.getDocument ( i ),
                             managerGroup, teamGroup );
        new Project ( subProjects.getDocument ( i ) ).setDependendAccess (
          managerGroup, teamGroup, deep );
      }
    }
  }

  public String getProjectManagerGroupName ()
  {
    String result = document.stringValue ( "Project" ) + "_ProjectManagers";
    // With flat project access, a subproject uses the group of its top project, so the whole tree
    // shares one manager group. Otherwise the name is the project's own name plus the suffix, for
    // example "Alpha" gives "Alpha_ProjectManagers".
    if ( getFlatProjectAccess () && !document.getValue ( "ParentProject" ).isNull () ) {
      result = new Project (
        getTopProject ( false ) ).getProjectManagerGroupName ();
    }
    return result;
  }

  public String getProjectTeamGroupName ()
  {
    String result = document.stringValue ( "Project" ) + "_ProjectTeam";
    // Same rule as the manager group: with flat access, a subproject shares the team group of its
    // top project.
    if ( getFlatProjectAccess () && !document.getValue ( "ParentProject" ).isNull () ) {
      result = new Project (
        getTopProject ( false ) ).getProjectTeamGroupName ();
    }
    return result;
  }

  public void hasChanged (
    boolean recalculateSubProjectsAlso,
    RecalculateCache recalculateCache,
    boolean setCosts,
    boolean setTimes )
  throws DatastoreException
  {
    // This overload always notifies the parent project.
    hasChanged (
      recalculateSubProjectsAlso, true, recalculateCache, setCosts, setTimes );
  }

  /**
   * Entry point for recalculation. A project without a document is ignored silently.
   */
  public void hasChanged (
    boolean recalculateSubProjectsAlso,
    boolean notifyParent,
    RecalculateCache recalculateCache,
    boolean setCosts,
    boolean setTimes )
  throws DatastoreException
  {
    if ( document == null ) {
      return;
    }

    // While the cache is buffering, the call and all its flags are recorded to be run later
    // instead of recalculating now.
    if ( recalculateCache.getProjectHasChangedIsBuffered () ) {
      recalculateCache.bufferProjectHasChanged (
        document, recalculateSubProjectsAlso, notifyParent, setCosts, setTimes );
    }
    else {
      hasChangedImpl (
        recalculateSubProjectsAlso,
        notifyParent, recalculateCache, setCosts, setTimes );
    }
  }

  /**
   * Recomputes this project's cost and time totals from its jobs and direct subprojects, saves the
   * document and then updates the parents. This method runs at once and does not check whether the
   * cache is buffering.
   */
  public void hasChangedImpl (
    boolean recalculateSubProjectsAlso,
    boolean notifyParent,
    RecalculateCache recalculateCache,
    boolean setCosts,
    boolean setTimes )
  throws DatastoreException
  {
    CollectionDocument jobs = getJobs ( false, false );
    CollectionDocument subProjects = getSubprojects ( false, false );
    double projectBudget = 0, projectWorkCost = 0,
      projectMiscCost = 0, projectCostPlanning = 0,
      projectTimePlanning = 0,
      actualTimeSum = 0, billedTimeSum = 0,
      timeToCompletionSum = 0,
      estimatedCostSum = 0, estimatedTimeRestSum = 0,
      estimatedCostRestSum = 0, actualCostSum = 0,
      actualTimeRestSum = 0, actualCostRestSum = 0,
      diffPlanActualTimeSum = 0, diffPlanActualCostSum = 0,
      diffPlanActualTimeRestSum = 0, diffPlanActualCostRestSum = 0,
      modifiedTimeSum = 0, modifiedCostSum = 0,
      assessableTimeSum = 0, assessableCostSum = 0;

    if ( setCosts ) {
      CollectionDocument budgets = getActualBudgets ( false, false );
      CollectionDocument resourceUsages = getResourceUsages ( false, false );

      // External and internal budget amounts from the project's budget records are added to the
      // budget and miscellaneous cost.
      for ( int i = 0; i < budgets.getDocumentCount (); i++ ) {
        projectBudget += budgets.getDocument ( i ).doubleValue (
          "BudgetExtern" );
        projectMiscCost += budgets.getDocument ( i ).doubleValue (
          "BudgetIntern" );
      }
      for ( int i = 0; i < resourceUsages.getDocumentCount (); i++ ) {
        Document resourceUsage = null;
        resourceUsage = resourceUsages.getDocument ( i );
        // Null entries are skipped instead of stopping the whole recalculation.
        if ( resourceUsage != null ) {
          ResourceUsage resUtil = new ResourceUsage ( resourceUsage );
          double[] prices = resUtil.getPrices ( true );
          // Index 0 of the prices goes to the budget and index 1 to the miscellaneous cost,
          // matching BudgetExtern and BudgetIntern above.
          projectBudget += prices[ 0 ];
          projectMiscCost += prices[ 1 ];
        }
      }
    }
    for ( int i = 0; i < jobs.getDocumentCount (); i++ ) {
      Document job = jobs.getDocument ( i );
      Job jobUtil = new Job ( job );
      if ( setCosts ) {
        double estimatedTime = job.doubleValue ( "EstimatedTime" );
        // Only jobs with a positive estimate add to budget, work cost and time planning. For
        // example, 10 hours at an external hourly price of 80 add 800 to the budget.
        if ( estimatedTime > 0.0D ) {
          projectBudget += jobUtil.getHourlyPriceExternal (
            recalculateCache ) * estimatedTime;
          projectWorkCost += new Job_PricingInformationInternal (
            job, recalculateCache, false, null, null ).getEstimatedWorkCostPartial ();
          projectTimePlanning += estimatedTime;
        }
      }

      if ( setTimes ) {
        // Null values are skipped, so a job without a value adds nothing instead of failing.
        if ( !job.getValue ( "ActualTime" ).isNull () ) {
          actualTimeSum += job.doubleValue ( "ActualTime" );
        }
        if ( !job.getValue ( "BilledTime" ).isNull () ) {
          billedTimeSum += job.doubleValue ( "BilledTime" );
        }
        // These fields are summed only when the job carries all twelve checked fields.
        // AssessableTime and AssessableCost are not among the checked fields, but they are summed
        // only inside this block.
        if (
          job.hasValue ( "EstimatedCost" ) &&
          job.hasValue ( "EstimatedTimeRest" ) &&
          job.hasValue ( "EstimatedCostRest" ) &&
          job.hasValue ( "ActualCost" ) &&
          job.hasValue ( "ActualTimeRest" ) &&
          job.hasValue ( "ActualCostRest" ) &&
          job.hasValue ( "DiffPlanActualTime" ) &&
          job.hasValue ( "DiffPlanActualCost" ) &&
          job.hasValue ( "DiffPlanActualTimeRest" ) &&
          job.hasValue ( "DiffPlanActualCostRest" ) &&
          job.hasValue ( "ModifiedTime" ) &&
          job.hasValue ( "ModifiedCost" )
        ) {
          if ( !job.getValue ( "EstimatedCost" ).isNull () ) {
            estimatedCostSum += job.doubleValue ( "EstimatedCost" );
          }
          if ( !job.getValue ( "EstimatedTimeRest" ).isNull () ) {
            estimatedTimeRestSum += job.doubleValue ( "EstimatedTimeRest" );
          }
          if ( !job.getValue ( "EstimatedCostRest" ).isNull () ) {
            estimatedCostRestSum += job.doubleValue ( "EstimatedCostRest" );
          }
          if ( !job.getValue ( "ActualCost" ).isNull () ) {
            actualCostSum += job.doubleValue ( "ActualCost" );
          }
          if ( !job.getValue ( "ActualTimeRest" ).isNull () ) {
            actualTimeRestSum += job.doubleValue ( "ActualTimeRest" );
          }
          if ( !job.getValue ( "ActualCostRest" ).isNull () ) {
            actualCostRestSum += job.doubleValue ( "ActualCostRest" );
          }
          if ( !job.getValue ( "DiffPlanActualTime" ).isNull () ) {
            diffPlanActualTimeSum += job.doubleValue ( "DiffPlanActualTime" );
          }
          if ( !job.getValue ( "DiffPlanActualCost" ).isNull () ) {
            diffPlanActualCostSum += job.doubleValue ( "DiffPlanActualCost" );
          }
          if ( !job.getValue ( "DiffPlanActualTimeRest" ).isNull () ) {
            diffPlanActualTimeRestSum +=
              job.doubleValue ( "DiffPlanActualTimeRest" );
          }
          if ( !job.getValue ( "DiffPlanActualCostRest" ).isNull () ) {
            diffPlanActualCostRestSum +=
              job.doubleValue ( "DiffPlanActualCostRest" );
          }
          if ( !job.getValue ( "ModifiedTime" ).isNull () ) {
            modifiedTimeSum += job.doubleValue ( "ModifiedTime" );
          }
          if ( !job.getValue ( "ModifiedCost" ).isNull () ) {
            modifiedCostSum += job.doubleValue ( "ModifiedCost" );
          }
          if ( !job.getValue ( "AssessableTime" ).isNull () ) {
            assessableTimeSum += job.doubleValue ( "AssessableTime" );
          }
          if ( !job.getValue ( "AssessableCost" ).isNull () ) {
            assessableCostSum += job.doubleValue ( "AssessableCost" );
          }
        }
      }
      // TimeToCompletion is summed whatever setCosts and setTimes are.
      if ( !job.getValue ( "TimeToCompletion" ).isNull () ) {
        timeToCompletionSum += job.doubleValue ( "TimeToCompletion" );
      }
    }

    for ( int i = 0; i < subProjects.getDocumentCount (); i++ ) {
      Document subProject = subProjects.getDocument ( i );
      if ( recalculateSubProjectsAlso ) {
        Project subUtil = new Project ( subProject );
        // The subproject is recalculated with notifyParent false, so it does not call back into
        // this project while this project is still summing. Its subtree is recalculated first, so
        // its totals are current when they are read below.
        subUtil.hasChangedImpl ( true, false, recalculateCache, setCosts, setTimes );
      }
      if ( setCosts ) {
        // Subproject totals are added to this project's own job sums, so each level holds the
        // total of its whole subtree.
        if ( !subProject.getValue ( "ProjectBudget" ).isNull () ) {
          projectBudget += subProject.doubleValue ( "ProjectBudget" );
        }
        if ( !subProject.getValue ( "ProjectWorkCost" ).isNull () ) {
          projectWorkCost += subProject.doubleValue ( "ProjectWorkCost" );
        }
        if ( !subProject.getValue ( "ProjectMiscCost" ).isNull () ) {
          projectMiscCost += subProject.doubleValue ( "ProjectMiscCost" );
        }
        if ( !subProject.getValue ( "ProjectTimePlanning" ).isNull () ) {
          projectTimePlanning += subProject.doubleValue ( "ProjectTimePlanning" );
        }
      }
      if ( setTimes ) {
        if ( !subProject.getValue ( "ActualTime" ).isNull () ) {
          actualTimeSum += subProject.doubleValue ( "ActualTime" );
        }
        if ( !subProject.getValue ( "BilledTime" ).isNull () ) {
          billedTimeSum += subProject.doubleValue ( "BilledTime" );
        }
        if (
          subProject.hasValue ( "EstimatedCost" ) &&
          subProject.hasValue ( "EstimatedTimeRest" ) &&
          subProject.hasValue ( "EstimatedCostRest" ) &&
          subProject.hasValue ( "ActualCost" ) &&
          subProject.hasValue ( "ActualTimeRest" ) &&
          subProject.hasValue ( "ActualCostRest" ) &&
          subProject.hasValue ( "DiffPlanActualTime" ) &&
          subProject.hasValue ( "DiffPlanActualCost" ) &&
          subProject.hasValue ( "DiffPlanActualTimeRest" ) &&
          subProject.hasValue ( "DiffPlanActualCostRest" ) &&
          subProject.hasValue ( "ModifiedTime" ) &&
          subProject.hasValue ( "ModifiedCost" )
        ) {
          if ( !subProject.getValue ( "EstimatedCost" ).isNull () ) {
            estimatedCostSum += subProject.doubleValue ( "EstimatedCost" );
          }
          if ( !subProject.getValue ( "EstimatedTimeRest" ).isNull () ) {
            estimatedTimeRestSum +=
              subProject.doubleValue ( "EstimatedTimeRest" );
          }
          if ( !subProject.getValue ( "EstimatedCostRest" ).isNull () ) {
            estimatedCostRestSum +=
              subProject.doubleValue ( "EstimatedCostRest" );
          }
          if ( !subProject.getValue ( "ActualCost" ).isNull () ) {
            actualCostSum += subProject.doubleValue ( "ActualCost" );
          }
          if ( !subProject.getValue ( "ActualTimeRest" ).isNull () ) {
            actualTimeRestSum +=
              subProject.doubleValue ( "ActualTimeRest" );
          }
          if ( !subProject.getValue ( "ActualCostRest" ).isNull () ) {
            actualCostRestSum +=
              subProject.doubleValue ( "ActualCostRest" );
          }
          if ( !subProject.getValue ( "DiffPlanActualTime" ).isNull () ) {
            diffPlanActualTimeSum +=
              subProject.doubleValue ( "DiffPlanActualTime" );
          }
          if ( !subProject.getValue ( "DiffPlanActualCost" ).isNull () ) {
            diffPlanActualCostSum +=
              subProject.doubleValue ( "DiffPlanActualCost" );
          }
          if ( !subProject.getValue ( "DiffPlanActualTimeRest" ).isNull () ) {
            diffPlanActualTimeRestSum +=
              subProject.doubleValue ( "DiffPlanActualTimeRest" );
          }
          if ( !subProject.getValue ( "DiffPlanActualCostRest" ).isNull () ) {
            diffPlanActualCostRestSum +=
              subProject.doubleValue ( "DiffPlanActualCostRest" );
          }
          if ( !subProject.getValue ( "ModifiedTime" ).isNull () ) {
            modifiedTimeSum += subProject.doubleValue ( "ModifiedTime" );
          }
          if ( !subProject.getValue ( "ModifiedCost" ).isNull () ) {
            modifiedCostSum += subProject.doubleValue ( "ModifiedCost" );
          }
          if ( !subProject.getValue ( "AssessableTime" ).isNull () ) {
            assessableTimeSum += subProject.doubleValue ( "AssessableTime" );
          }
          if ( !subProject.getValue ( "AssessableCost" ).isNull () ) {
            assessableCostSum += subProject.doubleValue ( "AssessableCost" );
          }
        }
      }
      if ( !subProject.getValue ( "TimeToCompletion" ).isNull () ) {
        timeToCompletionSum +=
          subProject.doubleValue ( "TimeToCompletion" );
      }
    }

    // Planned cost is work cost plus miscellaneous cost, for example 1200 + 300 = 1500. It is
    // stored only when setCosts is set.
    projectCostPlanning = projectWorkCost + projectMiscCost;

    if ( setCosts ) {
      document.getValue ( "ProjectBudget" ).setValue ( projectBudget );
      document.getValue ( "ProjectWorkCost" ).setValue ( projectWorkCost );
      document.getValue ( "ProjectMiscCost" ).setValue ( projectMiscCost );
      document.getValue ( "ProjectCostPlanning" ).setValue ( projectCostPlanning );
      document.getValue ( "ProjectTimePlanning" ).setValue ( projectTimePlanning );
    }
    if ( setTimes ) {
      document.setValue ( "ActualTime", new Value ( actualTimeSum ) );
      document.setValue ( "BilledTime", new Value ( billedTimeSum ) );
      // The extended totals are written only when the project document carries all twelve fields.
      // Otherwise the stored values stay as they were.
      if (
        document.hasValue ( "EstimatedCost" ) &&
        document.hasValue ( "EstimatedTimeRest" ) &&
        document.hasValue ( "EstimatedCostRest" ) &&
        document.hasValue ( "ActualCost" ) &&
        document.hasValue ( "ActualTimeRest" ) &&
        document.hasValue ( "ActualCostRest" ) &&
        document.hasValue ( "DiffPlanActualTime" ) &&
        document.hasValue ( "DiffPlanActualCost" ) &&
        document.hasValue ( "DiffPlanActualTimeRest" ) &&
        document.hasValue ( "DiffPlanActualCostRest" ) &&
        document.hasValue ( "ModifiedTime" ) &&
        document.hasValue ( "ModifiedCost" )
      ) {
        document.setValue ( "EstimatedCost", new Value ( estimatedCostSum ) );
        document.setValue ( "EstimatedTimeRest",
                            new Value ( estimatedTimeRestSum ) );
        document.setValue ( "EstimatedCostRest",
                            new Value ( estimatedCostRestSum ) );
        document.setValue ( "ActualCost", new Value ( actualCostSum ) );
        document.setValue ( "ActualTimeRest",
                            new Value ( actualTimeRestSum ) );
        document.setValue ( "ActualCostRest",
                            new Value ( actualCostRestSum ) );
        document.setValue ( "DiffPlanActualTime",
                            new Value ( diffPlanActualTimeSum ) );
        document.setValue ( "DiffPlanActualCost",
                            new Value ( diffPlanActualCostSum ) );
        document.setValue ( "DiffPlanActualTimeRest",
                            new Value ( diffPlanActualTimeRestSum ) );
        document.setValue ( "DiffPlanActualCostRest",
                            new Value ( diffPlanActualCostRestSum ) );
        document.setValue ( "ModifiedTime", new Value ( modifiedTimeSum ) );
        document.setValue ( "ModifiedCost", new Value ( modifiedCostSum ) );

        document.setValue ( "AssessableTime", new Value ( assessableTimeSum ) );
        document.setValue ( "AssessableCost", new Value ( assessableCostSum ) );
      }
    }
    // TimeToCompletion is always overwritten, with 0 when the project has no jobs and no
    // subprojects.
    document.setValue ( "TimeToCompletion", new Value ( timeToCompletionSum ) );
    // Actions and change notifications are switched off around the save so that writing these
    // totals does not set off further recalculation. They are switched back on after the save,
    // whether or not it succeeds.
    try {
      document.getDatastore ().activateActions ( false );
      document.setNotifyOn ( false );
      document.save ( true );
    }
    catch ( DatastoreException e ) { application.log ( e ); }
    catch ( ApplicationException e ) { application.log ( e ); }
    finally {
      document.getDatastore ().activateActions ( true );
      document.setNotifyOn ( true );
    }

    // The parent is fetched even when notifyParent is false. A root project has no parent, and the
    // walk up ends there.
    Document parent = getParent ( false );
    if ( notifyParent && parent != null ) {
      Project parentUtil = new Project ( parent );
      // Subprojects are not recalculated again on the way up; the parent only sums their stored
      // totals. notifyParent is passed on, so the walk continues up to the root project.
      parentUtil.hasChangedImpl ( false, notifyParent, recalculateCache, setCosts, setTimes );
    }
  }

	/**
	 *  Die Methode ändert die Hierarchie der Projekte, hat dabei aber
	 *  auch den Seiteneffekt der doppelten Projektnummere. Der AutoNumber-Wert
	 *  wird für alle betroffenen Projekte und Jobs erhöht.
	 */
	public void changeHierarchy(Document project) {
		// The top project comes from this instance, not from the argument, so every project in the
		// recursion gets the same top project.
		Document topProject = getTopProject();
		// Actions stay off while this project and its whole subtree are renumbered and saved, and
		// are switched back on at the end of each call.
		document.getDatastore().activateActions(false);
		Project projectUtil = new Project(project);

		if (topProject != null) {
			project.setValue("TopProject",
					new Value(new DocumentLink(topProject)));

			// The level is only rewritten where the project already has one; an empty level stays
			// empty.
			if (project.hasValue("ProjectLevel")) {
				int level = projectUtil.getProjectLevel();
				project.setValue("ProjectLevel", level);
			}
		}

		// Nummer anpassen
		try {
			// A failed renumber or save is logged only, and the method goes on with jobs,
			// milestones, budgets and states.
			project.autoNumber("Number");
			project.save(true);
		} catch (NumberExceededException ex) {
			application.log(ex);
		} catch (AutoNumberException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (ApplicationException ex) {
			application.log(ex);
		}
		// Jobs anpassen
		Collection jobs = project.collectionValue("Jobs");
		for (int i = 0; i < jobs.size(); i++) {
			DocumentLink jobLink = jobs.get(i).documentLinkValue();
			// Access control is switched off on the link so that linked documents load whatever
			// the current user's rights.
			jobLink.setAccessControl(false);
			Document jobDoc = null;
			try {
				// On AccessException jobDoc stays null and the null check below skips it; a
				// missing document is skipped at once.
				jobDoc = application.getDocument(jobLink);
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				continue;
			}

			if (jobDoc != null) {
				try {
					// ProcessNumber is drawn before Number, and both are saved in one save.
					jobDoc.autoNumber("ProcessNumber");
					jobDoc.autoNumber("Number");
					jobDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Meilensteine anpassen
		Collection milestones = project.collectionValue("Milestones");
		for (int i = 0; i < milestones.size(); i++) {
			DocumentLink milestoneLink = milestones.get(i).documentLinkValue();
			milestoneLink.setAccessControl(false);
			Document milestoneDoc = null;
			try {
				milestoneDoc = application.getDocument(milestoneLink);
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				continue;
			}

			if (milestoneDoc != null) {
				try {
					milestoneDoc.autoNumber("Number");
					milestoneDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Projektbudgets anpassen
		Collection budgets = project.collectionValue("Budgets");
		for (int i = 0; i < budgets.size(); i++) {
			DocumentLink budgetLink = budgets.get(i).documentLinkValue();
			budgetLink.setAccessControl(false);
			Document budgetDoc = null;
			try {
				budgetDoc = application.getDocument(budgetLink);
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				continue;
			}

			if (budgetDoc != null) {
				try {
					budgetDoc.autoNumber("Number");
					budgetDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Projektstati anpassen
		Collection states = project.collectionValue("States");
		for (int i = 0; i < states.size(); i++) {
			DocumentLink stateLink = states.get(i).documentLinkValue();
			stateLink.setAccessControl(false);
			Document stateDoc = null;
			try {
				stateDoc = application.getDocument(stateLink);
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
				continue;
			}

			if (stateDoc != null) {
				try {
					stateDoc.autoNumber("Number");
					stateDoc.save(true);
				} catch (NumberExceededException ex) {
					application.log(ex);
				} catch (AutoNumberException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				}
			}
		}

		// Für alle Unterprojekte machen (Rekursion)
		CollectionDocument localSubs = projectUtil.getSubprojects(false, false); // Hier local,
																					// das sonst
																					// komplette
																					// Hierarchie neu
																					// durchgearbeitet
																					// wird.
		for (int i = 0; i < localSubs.getDocumentCount(); i++) {
			Document subProject = localSubs.getDocument(i);
			changeHierarchy(subProject);
		}
		document.getDatastore().activateActions(true);
		Document parentProject = null;
		// The parent's open view is reloaded only after actions are back on, so it shows the new
		// numbers; a failed reload is logged only.
		parentProject = getParent(false);
		if (parentProject != null) {
			View parentProjectView = application.getViewManager().getViewForDocument(
					new DocumentLink(parentProject));
			if (parentProjectView != null) {
				try {
					application.performViewAction(parentProjectView,
							"actionEvent:ForceReload");
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
	}

	/**
	 *  Sets a new cost unit on the document.
	 *
	 *  @throws DuplicateValueException When this document has already a cost unit (not empty).
	 *  @throws Exception or inheriting object, if something unexpected happened, like
	 *     there is no Project Manager available.
	 */
	public void setNewCostUnit() throws Exception {
		// This may not be allowed, no overriding !
		// First, check if this document has already a cost unit
		if (!document.getValue("CostUnit").isNull()
				&& !document.stringValue("CostUnit").equals("")) {
			throw new DuplicateValueException("Document has already a CostUnit");
		}

		// Now check the KHK interface
		Projectile projectile = (Projectile) document.getApplication().getData("Projectile");


		KHK khk = (KHK) application.getData("KHK");
		if (khk == null) {
			throw new Exception(
					"Cannot create new CostUnit: no KHK version!");
		}
		if (khk.createCostUnit() == false) {
			throw new Exception(
					"Cannot create new CostUnit: not allowed in KHK settings!");
		}

		// Override is allowed, get the data for a new CostUnit
		// - CostUnit itself
		// - Responsibility / The PM
		// - Text (the caption of the document)
		// - LeaderMail
		// - LeaderPhone
		// - Leader
		String costUnit = null;
		DocumentLink projectLeader = null;
		Collection projectLeaders = document.collectionValue("ProjectManagers");
		if (projectLeaders.size() < 1) {
			throw new Exception(
					"Document Invalid: no Project Manager!");
		}

		// Only the first project manager supplies the leader's name, phone and mail.
		projectLeader = projectLeaders.get(0).documentLinkValue();
		projectLeader.setAccessControl(false);
		Document leader = null;
		leader = application.getDocument(projectLeader);
		if (leader == null) {
			throw new Exception(
					"Document Invalid: Project Manager not in database!");
		}

		String leaderName = leader.stringValue("Name");
		String leaderPhone = leader.stringValue("WorkPhone");
		String leaderMail = leader.stringValue("Email");

		// AutoNumber of the project needs for the cost unit
		// an additional override (to count the AutoNumber up)
		while (true) {
			costUnit = document.stringValue("CostUnit");
			if (costUnit == null) {
				// The first draw takes a normal auto number; once CostUnit has a value, including
				// an empty one, the override flag forces a new one.
				document.autoNumber("CostUnit");
			} else {
				document.autoNumber("CostUnit", true);
			}
			costUnit = document.stringValue("CostUnit");

			// Sanity check, AutoNumber not configured?
			if (costUnit == null) {
				throw new NullPointerException(
						"AutoNumber not configured for CostUnit");
			}

			// Try to write the CostUnit to the KHK interfaces
			try {
				if (khk.createNewCostUnit(costUnit, "R",
						document.getDisplayName(),
						document.stringValue("Note"), leaderName, leaderPhone,
						leaderMail) == false) {
					// A false result is raised as DatastoreException, which the catch below does
					// not handle, so it leaves the method.
					throw new DatastoreException(
							new LocalizedString("Error",
									"Unable to save CostUnit"));
				}
			} catch (DuplicateKeyException ex) {
				// Duplicate cost unit, try again with a different one
				continue;
			}


			// No exception, we have a new CostUnit
			break;
		}
		// Save CostUnit to the document (no further auto number change)
		document.setValue("CostUnit", costUnit);
		document.save(true);
	}

	/**
	 *  Die Methode sammelt alle realen Anfangs- und Endzeiten der den
	 *  Projekt zugehörigen Jobs und liefert eine Feld mit Anfangs- und
	 *  Endzeitpunkt als DateTime Objekte zurück.
	 */
	public DateTime[] getActualStartAndEnd() {
		// Frühesten Anfang und spätestes Ende aller Projekt-Jobs ermitteln
		DateTime[] result = new DateTime[2];
		result[0] = null;
		result[1] = null;
		CollectionDocument jobs = getJobs(true);

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			DocumentLink jobLink = jobs.getDocumentLink(i);
			Document job = null;

			try {
				job = application.getDocument(jobLink);
			} catch (AccessException ex) {
				application.log(ex);
				continue;
			} catch (DataNotFoundException ex) {
				application.log(ex);
				continue;
			}

			// The result holds copies of the earliest start and the latest end over all readable
			// jobs. A job without an actual start is ignored, and the result stays {null, null} if
			// none has one. Example: jobs running day 3 to 10 and day 1 to 5 give day 1 to 10.
			Job jobUtil = new Job(job);
			DateTime[] temp = jobUtil.getActualStartAndEnd();
			if (temp[0] != null) {
				if (result[0] == null) {
					result[0] = new DateTime(temp[0]);
				} else if (result[0].compare(temp[0]) > 0) {
					result[0] = new DateTime(temp[0]);
				}
				if (result[1] == null) {
					result[1] = new DateTime(temp[1]);
				} else if (result[1].compare(temp[1]) < 0) {
					result[1] = new DateTime(temp[1]);
				}
			}
		}
		return result;
	}


	/**
	 *  This function checks a budget, if the overall budget on all children
	 *  is (still) ok.
	 *
	 *  @return true, if the budget is still ok, false if not.
	 */
	public boolean checkBudget() {
		if (document.getValue("Budget").isNull())
			return true;

		double subBudget = getSubProjectBudget();
		// A project with no budget always passes. Equal sums pass: budget 100 with subprojects 60
		// and 40 is fine, but 60 and 50 is not.
		if (subBudget <= document.doubleValue("Budget"))
			return true;
		return false;
	}
	/**
	 *  Returns the current budgets on all sub projects (for one level only,
	 *  no deep search).
	 */
    public double getSubProjectBudget() {
        // Sums only direct subprojects, matching checkBudget's one-level rule.
        double subBudget = 0;
        // Look through all subprojects (for the union budget)
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			subBudget += subProjects.getDocument(i).doubleValue("Budget");
		}
		return subBudget;
    }

	/**
	 * Schiebt diese Projektstruktur um eine Anzahl type Einheiten nach vorne
	 * oder hinten.
	 * 
	 * @param type
	 *            Einheit, Kalenderkonstante
	 * @param amount
	 *            Anzahl der Einheiten, ein beliebiges int darf hier
	 *            eingegeben werden, auch negative Werte sind möglich.
	 * @param moveBeginOnly
	 *            Nur Plananfang verschieben.
	 * @param moveEndOnly
	 *            Nur Planende verschieben.
	 *            Hat das Projekt Unterprojekte, werden die auch verschoben,
	 *            wenn BEGIN oder END gewählt wird.
	 */
	public void moveStructure(int type, int amount, boolean moveBeginOnly, boolean moveEndOnly, boolean topLevel, RecalculateCache recalculateCache)
			throws DatastoreException, ApplicationException {

		// erst die Plandaten dieses Projektes verschieben
		DateTime begin = document.dateTimeValue("ProjectBeginDatePlanning");
		// If both only-flags are true, neither date moves, but the project is still saved and the
		// subtree is still visited.
		if (!moveEndOnly) {
			begin.add(type, amount);
			document.setValue("ProjectBeginDatePlanning", begin);
		}
		DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
		if (!moveBeginOnly) {
			end.add(type, amount);
			document.setValue("ProjectEndDatePlanning", end);
		}
		try {
			// Actions are off only for this save; finally switches them back on even if the save
			// throws.
			document.getDatastore().activateActions(false);
		    document.save(true);
		} finally {
    		document.getDatastore().activateActions(true);
        }

		// Änderungen in Unterprojekten und alle dazugehörigen Jobs einlesen:
		CollectionDocument subProjects = getSubprojects(false, false);

		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
		    Project subProject = new Project(subProjects.getDocument(i));
			// Subprojects get topLevel false so that the recalculation below runs once, after the
			// whole tree has moved.
			subProject.moveStructure(type, amount, moveBeginOnly, moveEndOnly, false, recalculateCache);
		}

		CollectionDocument jobs = getJobs(false, false);
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
		    Job job = new Job(jobs.getDocument(i));
			job.move(type, amount, moveBeginOnly, moveEndOnly);
		}

		// Verbuchungen von Budgets und Meilenstein
        if (!moveBeginOnly && !moveEndOnly) {
            CollectionDocument milestones = getMilestones(false, false);
            for (int i = 0; i < milestones.getDocumentCount(); i++) {
                Milestone milestone = new Milestone(milestones.getDocument(i));
                milestone.move(type, amount);
            }
            CollectionDocument budgets = getBudgets(false, false);
            for (int i = 0; i < budgets.getDocumentCount(); i++) {
                Budget budget = new Budget(budgets.getDocument(i));
                budget.move(type, amount);
            }
        }

		// Only the outermost call triggers hasChanged with the shared recalculation cache.
		if (topLevel) {
    		hasChanged(true, true, recalculateCache, true, false);
		}
	}


	/**
	 *  Gibt den aktuellen Projektfortschritt auf aktuelle Daten bezogen
	 *  zurück. Dies fragt die Projektstati ab und liefert den letzten Status.
	 */
    public double getCompletion() {
		return getCompletion(null);
	}
	/**
	 *  Gibt den Projektfortschritt auf ein bestimmtes Datum bezogen zurück.
	 *  Dies fragt die Projektstati ab und liefert den letzten Status.
	 */
    public double getCompletion(DateTime date) {
		// Returns the State of the status with the latest ReportDate. With equal dates, the later
		// entry in the collection wins. With no usable status it returns 0.0.
		Collection states = document.collectionValue("States");
		double completion = 0.0;
		DateTime highestDate = null;

		for (int i = 0; i < states.size(); i++) {
			try {
				DocumentLink link = states.get(i).documentLinkValue();
				link.setAccessControl(false);
				Document state = application.getDocument(link);
				DateTime currentDate = state.dateTimeValue("ReportDate");

				if (date == null) {
					if (highestDate == null || currentDate.compare(highestDate) >= 0) {
						highestDate = new DateTime(currentDate);
						completion = state.floatValue("State");
					}
				} else {
					// With a date, only statuses reported on or before it count. Example: 20% on
					// day 1 and 50% on day 5, asked for day 3, gives 20%.
					if (currentDate.compare(date) <= 0 && (highestDate == null || currentDate.compare(highestDate) >= 0)) {
						highestDate = new DateTime(currentDate);
						completion = state.floatValue("State");
					}
				}
			}
			catch (AccessException ex) {
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		return completion;
	}


	/**
	 *  Returns all sub-sub-projects contained in this project in a recursive way.
	 *  It will also include this project itself in the first position.
	 */
	public Vector getProjectsSortedByStructure(Vector sorted) {
		// Depth-first preorder: each project comes before its subprojects. A given vector is
		// appended to and returned; null starts a new one.
		if (sorted == null)
			sorted = new Vector();

		sorted.addElement(document);
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			new Project(subProjects.getDocument(i)).getProjectsSortedByStructure(sorted);
		}
		return sorted;
	}



	/**
	 *  @return Returns the project document that this class wraps.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 *  Ermittelt das zu dieser Project zugrundeliegende Zeiterfassungsintervall
	 *  der dieser Projekt zugewiesenen Jobs beginnend
	 *
	 *  @param deep wenn dieser Wert true ist, werden auch Zeiterfassungen in Unterprojekten
	 *        mit berücksichtigt, sonst nur die dieses Projektes
	 *  @return Zeitpunkt des ersten der Erfassung, kann auch null sein
	 */
	public DateTime getBeginDateTracking(boolean deep) {

		Projectile projectile = (Projectile)application.getData("Projectile");

		if (deep) {
			// Sortierung: erst Jobs besorgen
			CollectionDocument jobs = getJobs(true, false, false);
			Vector jobStrings = new Vector();
			for (int i=0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			// Sorted ascending by Date with one row per query, so the first row is the earliest
			// entry.
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
            sorting.sort("Date", true);
			q.setSorting(sorting);
			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));

			// Results from bulkLoad are sorted again so the earliest of all returned entries ends
			// up first.
			tts.sort(sorting);
			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
			return null;
		}
		else {
			Query q = new Query();
	   		q.setAccessControl(false);
	   		q.setType("TimeTracking");
	   		q.setSpecialProperty("MaxResultSize", new Value(1));
	   		// Joins the time entry to its job document so the job's Project can be filtered on.
	   		q.add(Query.exp("Job", "=", "Job.Job"));
	   		q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));

	   		Sorting sorting = new Sorting(application);
            sorting.sort("Date", true);
	   		q.setSorting(sorting);

	   		CollectionDocument tts = application.perform(q);

	   		tts.sort(sorting);

	   		if (tts.getDocumentCount() > 0)
	   			return tts.getDocument(0).dateValue("Date");

	   		return null;
		}
	}

	/**
	 *  Ermittelt das zu dieser Project zugrundeliegende Zeiterfassungsintervall
	 *  der dieser Projekt zugewiesenen Jobs endend
	 *
	 *  @param deep wenn dieser Wert true ist, werden auch Zeiterfassungen in Unterprojekten
	 *        mit berücksichtigt, sonst nur die dieses Projektes
	 *  @return Zeitpunkt des letzten der Erfassung, kann auch null sein
	 */
	public DateTime getEndDateTracking(boolean deep) {
		Projectile projectile = (Projectile)application.getData("Projectile");

		if (deep) {
			// Sortierung: erst Jobs besorgen
			CollectionDocument jobs = getJobs(true, false, false);
			Vector jobStrings = new Vector();
			for (int i=0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			// Same as the begin lookup, but sorted descending, so the first row is the latest
			// entry.
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
            sorting.sort("Date", false);
			q.setSorting(sorting);

			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));
			tts.sort(sorting);
			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
			return null;
		}
		else {
			Query q = new Query();
	   		q.setAccessControl(false);
	   		q.setType("TimeTracking");
	   		q.setSpecialProperty("MaxResultSize", new Value(1));
	   		q.add(Query.exp("Job", "=", "Job.Job"));
	   		q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));

	   		Sorting sorting = new Sorting(application);
            sorting.sort("Date", false);
	   		q.setSorting(sorting);

	   		CollectionDocument tts = application.perform(q);

	   		tts.sort(sorting);

	   		if (tts.getDocumentCount() > 0)
	   			return tts.getDocument(0).dateValue("Date");

	   		return null;
		}
	}

    /**
     *  Sorts all jobs of this project ascending by the display name
     *  (caption) of the jobs and saves the sorted collection to the
     *  project document.
     */
    public void sortJobsByCaption() throws DatastoreException, ApplicationException {
        // first get all Jobs, and set the caption
        CollectionDocument jobs = getJobs(false, false);
        // Copies the links with captions set so that the collection sort below orders jobs by
        // caption.
        CollectionDocument jobsWithCaptions = new CollectionDocumentImpl(application, "");
        for (int i=0; i < jobs.getDocumentCount(); i++) {
        	DocumentLink link = jobs.getDocumentLink(i);
        	link.setCaption(application.getCaption(link, false));
        	jobsWithCaptions.addDocumentLink(link);
        }

        // Now sort them
        jobsWithCaptions.getCollection().sort(application);

        // Done, write the sorted collection to the document
        document.setValue("Jobs", jobsWithCaptions.getCollection());
        // The sorted collection replaces the project's Jobs and is saved right away.
        document.save(true);
    }

    /**
     * Copies a project below a parent project chosen in a dialog.
     * All referenced jobs, milestones and subprojects of the project will be duplicated also and
     * are assigned to the new project. The relations subproject/parentProject will also
     * be retained. Project timings between copied jobs are recreated for the new top project.
     */
    public void duplicateProject(final View paView) {
        // Only builds and shows the dialog; all copying happens later in the OK handler, after
        // showView returns.
        final Application currentApplication = document.getApplication();
        Document lDoc = new DocumentImpl(currentApplication);
        try {
            // The dialog document holds the chosen parent and a link back to the source project,
            // which the OK handler reads back instead of using this object's document.
            lDoc.addValue("ParentProject", new Value((byte) 8), false);
            lDoc.setProperty("ParentProject", "Query", new Value("Projects"));
            lDoc.setProperty("ParentProject", "Hierarchy2", new Value("Project.ParentProject"));
            lDoc.addValue("Project", new Value(new DocumentLink(document)), false);
        } catch (DuplicateValueException e) {
        }
        View lView = currentApplication.getViewManager().createView();
        lView.setDocument(lDoc);
        lView.setProperty("Caption", new Value(currentApplication.getCaption("Application", "Duplicate project hierarchy")));
        ViewComponent lC = new ViewComponent(paView, (byte) 1, "Label_ParentProject", 0, 2, 1, 1);
        lC.setCaption(currentApplication.getCaption("Document", "ParentProject") + ": ");
        lView.install(lC);
        lC = new ViewComponent(paView, (byte) 3, "ParentProject", 1, 2, 1, 1);
        lView.install(lC);
        lC = new ViewComponent(paView, (byte) 2, "OK", 1, 5, 1, 1);
        lC.setCaption("OK");
        lC.setOnAction("actionEvent:OK");
        lView.install(lC);
        lView.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                if (e.getActionCommand().equals("OK")) {
                    View vw = (View) e.getSource();
                    Application app = vw.getApplication();
                    Document lDoc = vw.getDocument();
                    Document project = lDoc.documentLinkValue("Project").getDocument();
                    // The copy starts from the source project's values. Its child collections are
                    // emptied below so it holds no links to the source's children;
                    // copyReferencingDocuments adds copies of them afterwards.
                    Document topProject = new DocumentImpl(project);

                    // With no parent chosen, ParentProject is reset so the copy does not keep the
                    // source's parent.
                    if (!lDoc.getValue("ParentProject").isNull())
                        topProject.setValue("ParentProject", lDoc.getValue("ParentProject"));
                    else
                        topProject.setValue("ParentProject", new Value(new Value((byte) 8)));
                    topProject.collectionValue("Subprojects").clear();
                    topProject.collectionValue("Jobs").clear();
                    topProject.collectionValue("Budgets").clear();
                    topProject.collectionValue("States").clear();
                    topProject.collectionValue("Milestones").clear();
                    // These collections are cleared only when the source project has the field,
                    // since not every project document carries them.
                    if (project.hasValue("InvoiceRecipients"))
                        topProject.collectionValue("InvoiceRecipients").clear();
                    if (project.hasValue("ModuleHeads"))
                        topProject.collectionValue("ModuleHeads").clear();
                    if (project.hasValue("Tickets"))
                        topProject.collectionValue("Tickets").clear();
                    if (project.hasValue("ReleaseHeads"))
                        topProject.collectionValue("ReleaseHeads").clear();
                    if (project.hasValue("ReleaseVersions"))
                        topProject.collectionValue("ReleaseVersions").clear();
                    if (project.hasValue("ProjectInvoicePlan"))
                        topProject.collectionValue("ProjectInvoicePlan").clear();
                    // The copy has no bookings or invoices yet, so derived amounts and times start
                    // at 0; only the planned dates are carried over.
                    topProject.setValue("CurrentOfferAmountNetto", new Value(0.d));
                    topProject.setValue("CurrentOfferAmountBrutto", new Value(0.d));
                    topProject.setValue("CurrentInvoiceAmountNetto", new Value(0.d));
                    topProject.setValue("CurrentInvoiceAmountBrutto", new Value(0.d));
                    topProject.setValue("ActualTime", new Value(0.d));
                    topProject.setValue("BilledTime", new Value(0.d));
                    topProject.setValue("TimeToCompletion", new Value(0.d));
                    topProject.setValue("ProjectBeginDatePlanning", project.getValue("ProjectBeginDatePlanning"));
                    topProject.setValue("ProjectEndDatePlanning", project.getValue("ProjectEndDatePlanning"));
                    /* --- Access rights --- */

                    app.getDatastore("Default").activateActions(false);
                    app.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                    try {
                        Project projectUtil = new Project(topProject);
                        // Access groups are built against the new parent before the first save.
                        projectUtil.generateAccessGroups(null, topProject.documentLinkValue("ParentProject"), false);
                        // Saved before the new top link and the child copies below are built,
                        // which link to this document.
                        topProject.save(true);
                    } catch (DatastoreException dex) {
                        app.log(dex);
                    } catch (ApplicationException aex) {
                        app.log(aex);
                    }
                    app.getDatastore("Default").activateActions(true);
                    app.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
                    /* --- This points to the new top project later on --- */
                    DocumentLink lNewTopLink = new DocumentLink(topProject);
                    /* --- If a new parent was chosen, the top project of that parent
                           is used, if it has one --- */
                    if (!lDoc.getValue("ParentProject").isNull()) {
                        // Access control is off so the parent can be read without the user's
                        // rights. On AccessException parentProject stays null and timings stay on
                        // the copy.
                        DocumentLink l_Link = lDoc.documentLinkValue("ParentProject");
                        l_Link.setAccessControl(false);
                        Document parentProject = null;
                        try {
                            parentProject = app.getDocument(l_Link);
                        } catch (AccessException aex) {
                        } catch (DatastoreException dex) {
                            app.log(dex);
                        }
                        /* --- parentProject can only be null under strange conditions, but they
                               might have occured and are catched by this --- */
                        if (parentProject != null)
                            if (!parentProject.getValue("TopProject").isNull())
                                lNewTopLink = parentProject.documentLinkValue("TopProject");
                    }
                    /* --- Documents that are related to the project: ---
                           Jobs, Milestones, Subprojects, ProjectTimings ---
                         Create new documents and copy their values ---
                         The subdocuments need to be copied recursively ---
                     */
                    Hashtable lOldNewLinks = new Hashtable();
                    // Fills lOldNewLinks with old job or milestone link mapped to its new
                    // document, across all subproject levels. Timings below use this map.
                    copyReferencingDocuments(project, topProject, topProject, lOldNewLinks);
                    /* --- The project timings should now use the new project ---
                         Project timings need JobA -> newer JobA, JobB -> newer JobB ---
                     */
                    CollectionDocument timings = loadTimings(project);
                    // Timings are loaded from the source project and recreated for the copies.
                    for (int i = 0; i < timings.getDocumentCount(); i++) {
                        Document timing = timings.getDocument(i);
                        DocumentLink oldJobA = null, oldJobB = null;
                        if (!timing.getValue("JobA").isNull())
                            oldJobA = timing.documentLinkValue("JobA");
                        if (!timing.getValue("JobB").isNull())
                            oldJobB = timing.documentLinkValue("JobB");
                        Document lNewJobA = null, lNewJobB = null;
                        if (lOldNewLinks.containsKey(oldJobA))
                            lNewJobA = (Document) lOldNewLinks.get(oldJobA);
                        if (lOldNewLinks.containsKey(oldJobB))
                            lNewJobB = (Document) lOldNewLinks.get(oldJobB);
                        // A timing is recreated only when both of its jobs were copied and found
                        // in the map. Other timings are dropped.
                        if ((lNewJobA != null) && (lNewJobB != null)) {
                            Document ptiming = app.createDocument("ProjectTiming");
                            ptiming.setValue("JobA", new Value(new DocumentLink(lNewJobA)));
                            ptiming.setValue("JobB", new Value(new DocumentLink(lNewJobB)));
                            ptiming.setValue("ProjectOrder", timing.getValue("ProjectOrder"));
                            // Timings belong to the chosen parent's top project when it has one,
                            // otherwise to the copy.
                            ptiming.setValue("Project", lNewTopLink);
                            try {
                                ptiming.save(true);
                            } catch (DatastoreException dex) {
                                app.log(dex);
                            } catch (ApplicationException aex) {
                                app.log(aex);
                            }
                        }
                    } /* for */
                    /* Close view, show new document */
                    app.close(vw);
                    app.showDocument(topProject);
                } /* if */
            } /* actionPerformed */
        }); /* AL for OK button */
        try {
            currentApplication.showView(lView);
        } catch (ApplicationException ex) {
            currentApplication.log(ex);
        }
    }

    /**
     * Called within duplicateProject(...). Copies referencing jobs, milestones
     * and such of a project and sets them to the new project.
     */
    protected void copyReferencingDocuments(Document project, Document aNewTopProject, Document paTopProject, Hashtable paOldNewLinks) {
        // Recursive step. paTopProject is the copy at the current level, aNewTopProject is the
        // copy at the root, and paOldNewLinks is shared by all levels. Recursion depth equals the
        // depth of the subproject tree.
        Application currentApplication = project.getApplication();
        /* --- Work on all jobs ---
               Create a Vector of all Jobs with the same ProcessId. Use this to later
               reset the ProcessId values. */
        Project projectUtil = new Project(project);

        CollectionDocument jobs = projectUtil.getJobs(false, false);
        Hashtable processIds = new Hashtable();
        for (int i = 0; i < jobs.getDocumentCount(); i++) {
            Document job = jobs.getDocument(i);
            // Job copies belong to the copy at the current level, not to the root. Times are
            // zeroed, Closed is emptied and Successors are cleared.
            Document newJob = new DocumentImpl(job);
            newJob.setValue("Project", new Value(new DocumentLink(paTopProject)));
            newJob.setValue("ActualTime", new Value(0.d));
            newJob.setValue("BilledTime", new Value(0.d));
            newJob.setValue("TimeToCompletion", new Value(0.d));
            newJob.setValue("Closed", new Value(""));
            if (newJob.hasValue("Successors"))
                newJob.collectionValue("Successors").clear();

            /* --- Access rights --- */

            currentApplication.getDatastore("Default").activateActions(false);
            currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

            try {
                // Rights are created before the first save, with actions off as for projects.
                Job jobUtil = new Job(newJob);
                jobUtil.createRights();
                newJob.save(true);
            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }
            currentApplication.getDatastore("Default").activateActions(true);
            currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);

            // The old link is the key, so ProcessId groups and timings can find the copy of a job.
            paOldNewLinks.put(new DocumentLink(job), newJob);
            String processId = "";
            // Only jobs with a ProcessId are grouped. Each group keeps the old jobs in the order
            // they were read.
            if (!job.getValue("ProcessId").isNull()) {
                processId = job.stringValue("ProcessId");
                if (!processIds.containsKey(processId)) {
                    Vector v = new Vector();
                    v.addElement(job);
                    processIds.put(processId, v);
                } else {
                    Vector v = (Vector) processIds.get(processId);
                    v.addElement(job);
                    processIds.put(processId, v);
                }
            }
            paTopProject.collectionValue("Jobs").add(new Value(new DocumentLink(newJob)));
        } /* for */
        /* --- Process Ids --- */
        for (Enumeration e = processIds.keys(); e.hasMoreElements(); ) {
            String pid = (String) e.nextElement();
            Vector jobs4pid = (Vector) processIds.get(pid);
            // Groups of one need nothing. Otherwise the copies of the later jobs take the copy of
            // the first job's ProcessId, so copies stay grouped the way the source jobs were.
            // Example: old A, B, C share "p"; B' and C' get A''s ProcessId, or "" if A' has none.
            if (jobs4pid.size() > 1) {
                Document oldJob = (Document) jobs4pid.elementAt(0);
                DocumentLink oldJobLink = new DocumentLink(oldJob);
                Document newJob = null;
                if (paOldNewLinks.containsKey(oldJobLink))
                    newJob = (Document) paOldNewLinks.get(oldJobLink);
                String l_ProcessId = "";
                if (newJob != null)
                    if (!newJob.getValue("ProcessId").isNull())
                        l_ProcessId = newJob.stringValue("ProcessId");
                for (int i = 1; i < jobs4pid.size(); i++) {
                    oldJob = (Document) jobs4pid.elementAt(i);
                    oldJobLink = new DocumentLink(oldJob);
                    Document newJob2 = null;
                    if (paOldNewLinks.containsKey(oldJobLink))
                        newJob2 = (Document) paOldNewLinks.get(oldJobLink);
                    if (newJob2 != null) {
                        /* --- Access rights --- */
                        currentApplication.getDatastore("Default").activateActions(false);
                        currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                        try {
                            Job jobUtil = new Job(newJob2);
                            jobUtil.createRights();
                            newJob2.setValue("ProcessId", new Value(l_ProcessId));
                            newJob2.save(true);
                        } catch (DatastoreException dex) {
                            currentApplication.log(dex);
                        } catch (ApplicationException aex) {
                            currentApplication.log(aex);
                        }
                        currentApplication.getDatastore("Default").activateActions(true);
                        currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
                    }
                } /* for */
            }
        }

        /* --- Work on all milestones ---
           */
        CollectionDocument milestones = projectUtil.getMilestones(false, false);
        for (int i = 0; i < milestones.getDocumentCount(); i++) {
            Document milestone = milestones.getDocument(i);
            // Milestone copies belong to the copy at the current level. Deadlines and Predecessors
            // are cleared, and each copy is mapped only after its save.
            Document newTypeMs = new DocumentImpl(milestone);
            newTypeMs.setValue("Project", new Value(new DocumentLink(paTopProject)));
            newTypeMs.collectionValue("Deadlines").clear();
            if (newTypeMs.hasValue("Predecessors"))
                newTypeMs.collectionValue("Predecessors").clear();
            try {
                newTypeMs.save(true);
            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }
            paTopProject.collectionValue("Milestones").add(new Value(new DocumentLink(newTypeMs)));
            paOldNewLinks.put(new DocumentLink(milestone), newTypeMs);
        }

        /* --- Work on all subprojects ---
           Create new subpojects and copy their values
           The subprojects need to be copied recursively */
        CollectionDocument subprojects = projectUtil.getSubprojects(false, false);
        for (int i = 0; i < subprojects.getDocumentCount(); i++) {
            Document subproject = subprojects.getDocument(i);
            /* --- Use the simple copy mechanism here also, as with the
                   upper projects --- */
            Document lD = new DocumentImpl(subproject);
            // The subproject copy is emptied the same way as the top copy.
            lD.collectionValue("Subprojects").clear();
            lD.collectionValue("Jobs").clear();
            lD.collectionValue("Budgets").clear();
            lD.collectionValue("States").clear();
            lD.collectionValue("Milestones").clear();
            if (project.hasValue("InvoiceRecipients"))
                lD.collectionValue("InvoiceRecipients").clear();
            if (project.hasValue("ModuleHeads"))
                lD.collectionValue("ModuleHeads").clear();
            if (project.hasValue("Tickets"))
                lD.collectionValue("Tickets").clear();
            if (project.hasValue("ReleaseHeads"))
                lD.collectionValue("ReleaseHeads").clear();
            if (project.hasValue("ReleaseVersions"))
                lD.collectionValue("ReleaseVersions").clear();
            if (project.hasValue("ProjectInvoicePlan"))
                lD.collectionValue("ProjectInvoicePlan").clear();
            // ParentProject points to the copy one level up; TopProject always points to the root
            // copy.
            lD.setValue("ParentProject", new Value(new Value(new DocumentLink(paTopProject))));
            lD.setValue("TopProject", new Value(new DocumentLink(aNewTopProject)));
            lD.setValue("CurrentOfferAmountNetto", new Value(0.d));
            lD.setValue("CurrentOfferAmountBrutto", new Value(0.d));
            lD.setValue("CurrentInvoiceAmountNetto", new Value(0.d));
            lD.setValue("CurrentInvoiceAmountBrutto", new Value(0.d));
            lD.setValue("ActualTime", new Value(0.d));
            lD.setValue("BilledTime", new Value(0.d));
            lD.setValue("TimeToCompletion", new Value(0.d));
            lD.setValue("ProjectBeginDatePlanning", subproject.getValue("ProjectBeginDatePlanning"));
            lD.setValue("ProjectEndDatePlanning", subproject.getValue("ProjectEndDatePlanning"));

            /* --- Access rights --- */
            try {
                // Here actions are switched on again inside the try, right after the save.
                currentApplication.getDatastore("Default").activateActions(false);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                Project l_ProjectUtil = new Project(lD);
                l_ProjectUtil.generateAccessGroups(null, lD.documentLinkValue("ParentProject"), false);
                lD.save(true);

                currentApplication.getDatastore("Default").activateActions(true);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);

            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }

            // Recursion runs after the subproject copy is saved, so its children link to a stored
            // document.
            copyReferencingDocuments(subproject, aNewTopProject, lD, paOldNewLinks);
            // The parent copy is saved after each subproject so its Subprojects list grows step by
            // step.
            paTopProject.collectionValue("Subprojects").add(new Value(new DocumentLink(lD)));
            try {
                currentApplication.getDatastore("Default").activateActions(false);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);

                paTopProject.save(true);

                currentApplication.getDatastore("Default").activateActions(true);
                currentApplication.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
            } catch (DatastoreException dex) {
                currentApplication.log(dex);
            } catch (ApplicationException aex) {
                currentApplication.log(aex);
            }
        } /* for */
    }

    /**
     * Recursively collects this and all subprojects into a single list and
     * returns it.
     */
    public List getFlatProjectList() {
        // Pre-order: this project comes first, then each subproject's subtree in collection order.
        List l = new ArrayList();
        getFlatProjectList(l);
        return l;
    }

    private void getFlatProjectList(List list) {
        list.add(document);

        Collection subprojects = document.collectionValue("Subprojects");
        for (int i = 0; i < subprojects.size(); i++) {
            DocumentLink link = subprojects.get(i).documentLinkValue();
            // Access control is off so the list does not depend on the user's rights. A subproject
            // that raises AccessException or DataNotFoundException is skipped together with its
            // whole subtree.
            link.setAccessControl(false);

            try {
                Document d = application.getDocument(link);
                new Project(d).getFlatProjectList(list);
            } catch (AccessException ex) {
            } catch (DataNotFoundException ex) {
            }
        }
    }

    /**
     * Returns whether flat project access applies, taken from the global setting
     * or else from the top project. The result is cached.
     */
    public boolean getFlatProjectAccess() {
        if (flatProjectAccess == null) {
            Application app = document.getApplication();
            Projectile projectile = (Projectile) app.getData("Projectile");
            // 1 forces true and 0 forces false for all projects. Any other value defers to
            // FlatProjectAccess on the top project.
            byte value = projectile.getFlatProjectAccess();
            if (value == 1) {
                flatProjectAccess = new Boolean(true);
            } else if (value == 0) {
                flatProjectAccess = new Boolean(false);
            } else {
                flatProjectAccess = new Boolean(getTopProject(false).booleanValue("FlatProjectAccess"));
            }
        }
        return flatProjectAccess.booleanValue();
    }

    /**
     * Activates or deactivates flat project access and recreates the rights
     * of this project and all its subprojects.
     */
    public void setFlatProjectAccess(boolean b) throws ApplicationException, DatastoreException {
        // Saved before rights are recreated. Each project gets a fresh Project wrapper, so no flag
        // cached before the change is used.
        document.setValue("FlatProjectAccess", b);
        document.save(true);

        List allProjects = new ArrayList();
        // The list includes this project itself.
        getFlatProjectList(allProjects);
        Iterator i = allProjects.iterator();
        while (i.hasNext()) {
            Document project = (Document) i.next();
            new Project(project).createRights();
        }
    }

    /**
     * Returns the project-wise occupation document for this project and the given occupation.
     * If none is found, the parent project is asked.
     * If none exist, null is returned.
     */
    public Document getProjectWiseOccupation(String occupationId, RecalculateCache paCache) {
        Application application = document.getApplication();

        // The value of the "Project" field is the cache key, together with the occupation id.
        String projectId = document.stringValue("Project");

        Document result = null;
        if (paCache.hasProjectwiseOccupationDocument(projectId, occupationId)) {
            result = paCache.getProjectwiseOccupationDocument(projectId, occupationId);
        } else {
            Query q = new Query();
            // Loads all matches without access control. Only the first result is used if several
            // exist.
            q.setSpecialProperty("SQL_LoadAll", new Value(true));
            q.setAccessControl(false);
            q.setDocumentType("ProjectwiseOccupation");
            q.add(Query.exp("Project", "=", new Value(document.createDocumentLink())));
            q.add(Query.exp("Occupation", "=", new Value(new DocumentLink(".", application.getCurrentDatastore().getName(), "Occupation", new Value(occupationId)))));
            CollectionDocument documents = application.performQuery(q);

            if (documents.getDocumentCount() > 0)
                result = documents.getDocument(0);
            // With no match here, the parent chain is searched. Each level caches its own answer,
            // so a later lookup from a child hits the cache.
            if (result == null) {
                Document parent = getParent(false);
                if (parent != null) {
                    result = new Project(parent).getProjectWiseOccupation(occupationId, paCache);
                }
            }

            // The result is stored even when it is null. Example: if neither the subproject nor
            // its parent has a document, both cache null for that occupation. If only the parent
            // has document D, both cache D.
            paCache.putProjectwiseOccupationDocument(projectId, occupationId, result);
        }

        return result;
    }

  /**
   * Return the project-wise external price of this project, or
   * <CODE>null</CODE> if no such price can be determined. If a project-wise
   * external price is associated with this project directly, that document is
   * returned. Otherwise, if this project has a parent project, the
   * operation is delegated to that parent project.
   * <p>
   * @param   recalculateCache recalculation cache
   * @return  project-wise external price document, or <CODE>null</CODE> if
   *          no such price can be found for this project
   */
  public Document getProjectWiseExternalPrice( String employeeId,
                                               RecalculateCache recalculateCache ) {
    Application application = document.getApplication();

    // This project's id, together with the employee id, keys the cache. A cache hit skips both the
    // query and the walk up to parent projects.
    String projectId = document.stringValue( "Project" );

    Document result;
    if ( recalculateCache.
           hasProjectwiseExternalPriceDocument( projectId, employeeId ) ) {
      result = recalculateCache.
                  getProjectwiseExternalPriceDocument( projectId, employeeId );
    }
    else {
      result = null;
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      // Access control is off, so the lookup does not depend on the current user's rights on price
      // documents.
      q.setAccessControl( false );

      q.setDocumentType( "ProjectwiseExternalPrice" );
      q.add( Query.exp( "Project", "=", new Value(
             document.createDocumentLink() ) ) );
      // The employee link is built in the current datastore, so it only matches Employee links of
      // that datastore.
      q.add( Query.exp( "Employee", "=", new Value( new DocumentLink( 
             ".", application.getCurrentDatastore().getName(), "Employee", new Value( employeeId )  ) ) ) );

      CollectionDocument documents = application.performQuery( q );
      // When several documents match, only the first one returned by the query is used.
      if ( documents.getDocumentCount() > 0 ) {
        result = documents.getDocument( 0 );
      }
      // With no direct match, the parent chain is walked until a project with a match or a root
      // project. Example: C and its parent B have no price and A has price P; then C, B and A are
      // all cached with P.
      if ( result == null ) {
        Document parent = getParent( false );
        if ( parent != null ) {
          result = new Project( parent ).getProjectWiseExternalPrice(
                                            employeeId, recalculateCache );
        }
      }

      // The result is stored even when it is null, under this project's own id, so an inherited
      // price is cached for the child as well.
      recalculateCache.
          putProjectwiseExternalPriceDocument( projectId, employeeId, 
                                               result );
    }

    return result;
  }





  /**
   * Return the project-wise resource item of this project, or <CODE>null
   * </CODE> if no such resource item can be determined. If a project-wise
   * resource item is associated with this project directly, that document 
   * is returned. Otherwise, if this project has a parent project, the
   * operation is delegated to that parent project.
   * <p>
   * @param   recalculateCache
   *            recalculation cache
   * @return  project-wise resource item, or <CODE>null</CODE> if
   *          no such resource item can be found for this project
   */
  public Document getProjectWiseResourceItem( String resourceItemId,
                                               RecalculateCache recalculateCache ) {
    Application application = document.getApplication();

    String projectId = document.stringValue( "Project" );

    Document result;
    // Same cache-then-query-then-parent pattern as the external price lookup, keyed by project id
    // and resource item id.
    if ( recalculateCache.
           hasProjectwiseResourceItemDocument( projectId, resourceItemId ) ) {
      result = recalculateCache.
                  getProjectwiseResourceItemDocument( projectId, resourceItemId );
    }
    else {
      result = null;
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setAccessControl( false );

      q.setDocumentType( "ProjectwiseResourceItem" );
      q.add( Query.exp( "Project", "=", new Value(
             document.createDocumentLink() ) ) );
      // The resource item link is built in the current datastore, so it only matches links of that
      // datastore.
      q.add( Query.exp( "ResourceItem", "=", new Value( new DocumentLink( 
             ".", application.getCurrentDatastore().getName(), "ResourceItem", new Value( resourceItemId )  ) ) ) );

      CollectionDocument documents = application.performQuery( q );
      if ( documents.getDocumentCount() > 0 ) {
        result = documents.getDocument( 0 );
      }
      // Falls back to the parent project, so each level caches what it inherited.
      if ( result == null ) {
        Document parent = getParent( false );
        if ( parent != null ) {
          result = new Project( parent ).getProjectWiseResourceItem(
                                            resourceItemId, recalculateCache );
        }
      }

      recalculateCache.
          putProjectwiseResourceItemDocument( projectId, resourceItemId, 
                                               result );
    }

    return result;
  }






  /**
   * Test if this project is a subproject of the given project.
   * <p>
   * @param   parent
   *            document link of the possible parent project
   * @return  <CODE>true</CODE>, if this project is a subproject of the given
   *          project, <CODE>false</CODE> otherwise
   */
  public boolean isSubProjectOf( DocumentLink parent )
    throws DataNotFoundException {
    return isSubProjectOfImpl( document, parent );
  }




  // Follows the ParentProject links upwards until the given parent is found
  private boolean isSubProjectOfImpl( Document project, DocumentLink parent )
    throws DataNotFoundException {
    // A project without a ParentProject link is not a subproject of anything.
    DocumentLink parentLink = project.documentLinkValue( "ParentProject" );
    if ( parentLink == null ) {
      return false;
    }
    else if ( parentLink.equals( parent ) ) {
      return true;
    }
    else {
      try {
        // Access control is off, so ancestors the current user cannot read are still followed. If
        // loading still raises an AccessException, the answer is false. DataNotFoundException
        // propagates to the caller.
        parentLink.setAccessControl( false );
        Document parentDocument = application.getDocument( parentLink );
        return isSubProjectOfImpl( parentDocument, parent );
      }
      catch ( AccessException ex ) {
        return false;
      }
    }
  }



  /**
    * Add actual costs (for job) to project and parent projects.
    */

  public void setActualCosts( Document project, Projectile projectile, Map projectParentMap ) {
    // A null project is ignored, which also ends the recursion over subprojects.
    if( project == null ) return;
    Application application = project.getApplication();
    Project projectUtil = new Project( project );
    RecalculateCache recalculateCache = projectile.getRecalculateCache();
    CollectionDocument allJobs = projectUtil.getJobs( false, false );
    
    double actualCostSum = 0;
    double estimatedCostSum = 0;
    double diffPlanActualCostSum = 0;
    double actualCostRestSum = 0;
    double estimatedCostRestSum = 0;
    double diffPlanActualCostRestSum = 0;
    double modifiedCostSum = 0;
    double assessableCostSum = 0;
    
    Document jobTemplate = application.getTemplate("Job");

    // Job costs are computed only if the Job template has all these fields. Otherwise every sum
    // stays 0, and those zeros are written to the project below.
    if (   jobTemplate.hasValue("ModificationDate")
        && jobTemplate.hasValue("EstimatedCost") && jobTemplate.hasValue("ActualCost") && jobTemplate.hasValue("DiffPlanActualCost")
        && jobTemplate.hasValue("EstimatedCostRest") && jobTemplate.hasValue("ActualCostRest") && jobTemplate.hasValue("DiffPlanActualCostRest")
        && jobTemplate.hasValue("ExternalPrice")
       ){

      for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++){
        Document job = allJobs.getDocument( jobIndex );
        // Actions are off while a job is written and back on after it, also after a caught and
        // logged datastore or application error.
        job.getDatastore().activateActions( false );
        Job jobUtil = new Job( job );
        double externalPrice = 0;
        double externalPriceResource = 0;
        // If a step fails, the amounts already added to the sums for this job stay in the totals,
        // and the job is not saved.
        try{
          externalPrice =   jobUtil.getHourlyPriceExternal( recalculateCache, true );
          if(job.hasValue("ExternalPrice")){
            job.setValue( "ExternalPrice", new Value( externalPrice ) );
          }
          externalPriceResource =   Job.getResourcePrice( job, recalculateCache );
          if(job.hasValue("ExternalPriceResource")){
            job.setValue( "ExternalPriceResource", new Value( externalPriceResource ) );
          }
          double resourceTime = Job.getTrackedResourceTime( job, null, null );
          //estimatedCost
          double estimatedTime = job.doubleValue("EstimatedTime");
          // Example: EstimatedTime 10, externalPrice 80 and externalPriceResource 20 give 10 * 100
          // = 1000.
          double estimatedCost = estimatedTime * (externalPrice + externalPriceResource);
          job.setValue("EstimatedCost", estimatedCost );
          estimatedCostSum += estimatedCost;
          //actualCost
          double actualTime = job.doubleValue("ActualTime");
          // The resource share uses the tracked resource time. Example: ActualTime 8 and
          // resourceTime 5 give 8 * 80 + 5 * 20 = 740.
          double actualCost = actualTime * externalPrice + resourceTime * externalPriceResource;
          job.setValue("ActualCost", actualCost );
          actualCostSum += actualCost;
          //diffPlanActual
          double diffCost = job.doubleValue("EstimatedCost") - job.doubleValue("ActualCost");
          job.setValue("DiffPlanActualCost", diffCost);
          diffPlanActualCostSum += diffCost;
          //estimatedCostRest
          double estimatedTimeRest = job.doubleValue("EstimatedTimeRest");
          double estimatedCostRest = estimatedTimeRest * (externalPrice + externalPriceResource);
          job.setValue("EstimatedCostRest", estimatedCostRest );
          estimatedCostRestSum += estimatedCostRest;
          //actualCostRest
          double actualTimeRest = job.doubleValue("ActualTimeRest");
          double actualCostRest = actualTimeRest * externalPrice + resourceTime * externalPriceResource;
          job.setValue("ActualCostRest", actualCostRest );
          actualCostRestSum += actualCostRest;
          //diffPlanActualRest
          double diffCostRest = job.doubleValue("EstimatedCostRest") - job.doubleValue("ActualCostRest");
          job.setValue("DiffPlanActualCostRest", diffCostRest);
          diffPlanActualCostRestSum += diffCostRest;
          //modifiedCost
          double modifiedTime = job.doubleValue("ModifiedTime");
          job.setValue("ModifiedCost", modifiedTime * (externalPrice + externalPriceResource));
          modifiedCostSum += modifiedTime * (externalPrice + externalPriceResource);
          //assessableCost
          double assessableTime = job.doubleValue("AssessableTime");
          double assCost = assessableTime * (externalPrice + externalPriceResource);
          job.setValue("AssessableCost", assCost);
          assessableCostSum += assCost;
          job.save(true);
        }catch(DatastoreException ex){
          application.log( ex );
        }catch(ApplicationException ex){
          application.log( ex );
        }
        job.getDatastore().activateActions( true );
      }
    }

    // The project totals are overwritten with its own jobs' sums only. Subproject sums are added
    // later, when each subproject runs and walks up the parent map.
    if (   project.hasValue("ModificationDate")
        && project.hasValue("EstimatedCost") && project.hasValue("ActualCost") && project.hasValue("DiffPlanActualCost")
        && project.hasValue("EstimatedCostRest") && project.hasValue("ActualCostRest") && project.hasValue("DiffPlanActualCostRest")) {

      project.setValue("EstimatedCost", estimatedCostSum );
      project.setValue("ActualCost", actualCostSum );
      project.setValue("DiffPlanActualCost", diffPlanActualCostSum );
      project.setValue("EstimatedCostRest", estimatedCostRestSum );
      project.setValue("ActualCostRest", actualCostRestSum );
      project.setValue("DiffPlanActualCostRest", diffPlanActualCostRestSum );
      project.setValue("ModifiedCost", modifiedCostSum );
      project.setValue("AssessableCost", assessableCostSum );
    }
    // Recomputed on every call, even when the cost fields checked above are missing.
    project.setValue("DiffPlanActual", project.doubleValue("ProjectCostPlanning")  - project.doubleValue("ActualCost"));
    //update sums of parent projects
    DocumentLink projectLink = new DocumentLink( project );
    // Walks up all ancestors recorded in the map and adds this project's sums to each. Example:
    // A's jobs give 100, its child B 40, and B's child C 10. A is set to 100, B's run makes A 140,
    // and C's run makes B 50 and A 150.
    while( projectParentMap.containsKey( projectLink ) ) {
      Document parentProjectDoc = (Document) projectParentMap.get( projectLink );
      if( parentProjectDoc != null ) {
        projectLink = new DocumentLink( parentProjectDoc );
        if (  parentProjectDoc.hasValue("ModificationDate")
           && parentProjectDoc.hasValue("EstimatedCost") && parentProjectDoc.hasValue("ActualCost") && parentProjectDoc.hasValue("DiffPlanActualCost")
           && parentProjectDoc.hasValue("EstimatedCostRest") && parentProjectDoc.hasValue("ActualCostRest") && parentProjectDoc.hasValue("DiffPlanActualCostRest")){
          //estimated cost sum
          double parentEstimatedCostSum = parentProjectDoc.doubleValue("EstimatedCost");
          parentProjectDoc.setValue("EstimatedCost", parentEstimatedCostSum + estimatedCostSum );
          //actual cost sum
          double parentActualCostSum = parentProjectDoc.doubleValue("ActualCost");
          parentProjectDoc.setValue("ActualCost", parentActualCostSum + actualCostSum );
          //diffPlanActualCost sum
          double parentDiffPlanActualCostSum = parentProjectDoc.doubleValue("DiffPlanActualCost");
          parentProjectDoc.setValue("DiffPlanActualCost", parentDiffPlanActualCostSum + diffPlanActualCostSum );
          //estimated cost sum rest
          double parentEstimatedCostRestSum = parentProjectDoc.doubleValue("EstimatedCostRest");
          parentProjectDoc.setValue("EstimatedCostRest", parentEstimatedCostRestSum + estimatedCostRestSum );
          //actual cost sum rest
          double parentActualCostRestSum = parentProjectDoc.doubleValue("ActualCostRest");
          parentProjectDoc.setValue("ActualCostRest", parentActualCostRestSum + actualCostRestSum );
          //diffPlanActualCost sum rest
          double parentDiffPlanActualCostRestSum = parentProjectDoc.doubleValue("DiffPlanActualCostRest");
          parentProjectDoc.setValue("DiffPlanActualCostRest", parentDiffPlanActualCostRestSum + diffPlanActualCostRestSum );
          //modified cost sum
          double parentModifiedCostSum = parentProjectDoc.doubleValue("ModifiedCost");
          parentProjectDoc.setValue("ModifiedCost", parentModifiedCostSum + modifiedCostSum );
          //assessable cost sum
          double parentAssessableCostSum = parentProjectDoc.doubleValue("AssessableCost");
          parentProjectDoc.setValue("AssessableCost", parentAssessableCostSum + assessableCostSum );
        }
        parentProjectDoc.setValue("DiffPlanActual", parentProjectDoc.doubleValue("ProjectCostPlanning")  - parentProjectDoc.doubleValue("ActualCost"));
      }
    }

    //next level
    CollectionDocument subprojects = projectUtil.getSubprojects(false);
    for (int i = 0; i < subprojects.getDocumentCount(); i++) {
      Document subprojectDoc = subprojects.getDocument(i);
      // The parent must be recorded before the recursive call, or the subproject's sums would not
      // reach this project and its ancestors.
      projectParentMap.put( new DocumentLink( subprojectDoc ), project);
      setActualCosts( subprojectDoc, projectile, projectParentMap );
    }
  }
}
