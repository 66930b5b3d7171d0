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

/**
 * Wraps a project Document. The static methods schedule every job in a project tree and store the
 * results as DocumentLink to DateTime[2] {begin, end}.
 */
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
  }}
