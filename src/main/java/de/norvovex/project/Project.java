/*
 * Computes, aggregates and maintains everything attached to a project document: job schedules,
 * cost and time totals, access groups, activation and closing state, and deep copies of a project
 * structure. Scheduling starts at the static forwardCalculation or backwardCalculation. These
 * first collect every job of the structure and then recurse job by job through ProjectTiming
 * dependencies, filling one shared table of begin/end pairs keyed by job link. The instance
 * methods wrap one project document and walk the hierarchy through its Subprojects, Jobs and
 * ParentProject fields, mostly loading linked documents with access control switched off. Cost and
 * total methods build on shared collectors such as getJobs, getSubprojects and getActualOfType.
 * Saves that must not fire datastore actions switch them off around the write, and totals travel
 * upward by re-running the update on each parent in turn.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import java.util.Hashtable;
import com.infodesire.v20.datastore.QueryResultIterator;
import de.norvovex.modules.consulting.ConsultingModule;
import java.util.Vector;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import de.norvovex.pmkernel.StandbyMode;
import de.norvovex.pmkernel.util.TravelUtils;
import java.util.ArrayList;
import java.util.List;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.util.BaseException;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.timedAction.event.ProjectClosedEvent;
import java.util.Iterator;
import de.norvovex.project.pricing.JobPricing;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;
import de.norvovex.modules.KHK.KHK;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import de.norvovex.pmkernel.OfferStatus;
import java.util.Map;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import de.norvovex.calendar.Calendar;
import java.util.HashMap;

/**
 * Convenience class for working with documents of type "Project".
 *
 */
public class Project extends BusinessObjectImpl {


    /**
     * Deletes the manager and team access groups named after the given project, through the
     * Projectile component. The project is wrapped twice, once for the flat-access test and once
     * for the group names; both wrappers read the same document.
     */
    public static void removeRightsGroups( final Document project )
        throws DatastoreException {

        Application application = project.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

        // Under flat project access a subproject's group names resolve to its top project's
        // groups, so for a subproject in that mode the call returns without removing anything.
        // Removing here would hit the groups the whole structure shares.
        if( new Project( project ).getFlatProjectAccess() && !project.getValue( "ParentProject" ).isNull() ) {

            return;

        }

        Project projectUtil = new Project( project );
        projectile.removeGroup( projectUtil.getProjectManagerGroupName() );
        projectile.removeGroup( projectUtil.getProjectTeamGroupName() );

    }


  /**
   * Plans every job under topProject as early as its dependencies allow, starting at the project's
   * ProjectBeginDatePlanning. The result maps each job's DocumentLink to a two-element DateTime
   * array holding begin and end. projectTimings supplies the ProjectTiming dependencies.
   * includeEmployeeData also counts each employee's vacations and other jobs against the hours
   * free on every day. A dependency loop raises CircleException with the caption of the job that
   * closed it.
   */
  public static Hashtable forwardCalculation( Document topProject,
                                               CollectionDocument projectTimings,
                                               boolean includeEmployeeData )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Hashtable calculatedTimes = new Hashtable();
                Hashtable allJobs = new Hashtable();

           // No job is planned to start before this date; dependencies can only push begins and
           // ends later than it.
           DateTime firstBegin = topProject.dateTimeValue( "ProjectBeginDatePlanning" );
                    new Value( new DateTime() ).dateValue();

                                         // allJobs must be complete before any job is planned,
                                         // because predecessor documents are fetched from it by
                                         // link. That includes predecessors in subprojects the
                                         // walk has not reached yet.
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
   * Plans every job under topProject as late as its successors allow, ending at the project's
   * ProjectEndDatePlanning, and returns the same kind of table as forwardCalculation. Each job's
   * pair holds the latest begin and end that still leave room for all jobs that depend on it.
   * Bookings and closing dates override the plan as in the forward direction.
   */
  public static Hashtable backwardCalculation( Document topProject,
                                               CollectionDocument projectTimings,
                                               boolean includeEmployeeData )
         throws CircleException, DatastoreException, AccessException, ApplicationException {

                Hashtable calculatedTimes = new Hashtable();
                Hashtable allJobs = new Hashtable();

           // No job is planned to end after this date; dependencies can only pull begins and ends
           // earlier.
           DateTime latestEnd = topProject.dateTimeValue( "ProjectEndDatePlanning" );
                      new Value( new DateTime() ).dateValue();

                                         // Filled before the walk for the same reason as in
                                         // forwardCalculation: successors are fetched from this
                                         // table by link.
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
   * Fills allJobs with every job of the project and of all subprojects below it, depth first,
   * subprojects before the local Jobs collection. The key is the job's DocumentLink and the value
   * the loaded Document, so a job listed twice is kept once.
   */
  private static void getAllJobs( Document project, Hashtable allJobs )
         throws DatastoreException, AccessException {

                Application application = project.getApplication();

                Collection subProjects = (com.infodesire.v20.document.Collection)
                                         project.collectionValue( "Subprojects" );

                // The recursion follows the Subprojects collection, so the depth of the tree alone
                // bounds it.
                for( int i = 0; i < subProjects.size(); i++ )
                  getAllJobs( application.getDocument( subProjects.get( i ).documentLinkValue() ),
                              allJobs );

                com.infodesire.v20.document.Collection jobs
                = (com.infodesire.v20.document.Collection)project.collectionValue( "Jobs" );

                // Each job is loaded here; later steps read the predecessor or successor documents
                // from this table instead of loading them again.
                for( int i = 0; i < jobs.size(); i++ )
                  allJobs.put( jobs.get( i ).documentLinkValue(),
                               application.getDocument( jobs.get( i ).documentLinkValue() ) );
  }

  /**
   * Walks the structure depth first, subprojects before local jobs and both in collection order,
   * and plans each job. A job already placed by an earlier dependency recursion returns at once,
   * so every job is planned once. With employee data the visiting order decides which jobs are
   * already planned, and so which loads count, when the next job is placed.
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

                // The same projectTimings, calculatedTimes and allJobs are handed down, so all
                // levels write into one result table.
                for( int i = 0; i < subProjects.size(); i++ )
                  forwardCalculateInternal( application.getDocument( subProjects.get( i ).documentLinkValue() ),
                                                                     projectTimings,
                                                                     calculatedTimes,
                                                                     firstBegin,
                                                                     allJobs,
                                                                     includeEmployeeData );

                com.infodesire.v20.document.Collection jobs
                = (com.infodesire.v20.document.Collection)project.collectionValue( "Jobs" );

                // Each top-level call starts with an empty path set; the set only tracks the
                // dependency chain currently followed from this job, never jobs planned earlier.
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

  /**
   * Mirror of forwardCalculateInternal for late planning. Subprojects and jobs are visited from
   * last to first; as in the forward direction every job is stored once in calculatedTimes.
   */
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

                // Reverse order over the subprojects, matching the backward direction of the walk.
                for( int i = subProjects.size() - 1; i >= 0; i-- )
                  backwardCalculateInternal( application.getDocument( subProjects.get( i ).documentLinkValue() ),
                                                                     projectTimings,
                                                                     calculatedTimes,
                                                                     latestEnd,
                                                                     allJobs,
                                                                     includeEmployeeData );

                com.infodesire.v20.document.Collection jobs
                = (com.infodesire.v20.document.Collection)project.collectionValue( "Jobs" );

                // Local jobs are also visited from last to first, each with a fresh path set.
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
   * Plans one job as early as possible and stores its begin/end pair in calculatedTimes under its
   * link. stackTrace holds the jobs on the dependency chain that led here. calculateProcessGroup
   * is true while the members of a process group are planned one by one. Predecessors are planned
   * first by recursion. The begin is then bounded by their dates, and the job's EstimatedTime is
   * consumed day by day from that begin to find the end.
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
              // A job already on the current chain means its predecessors lead back to itself,
              // which no order of planning can satisfy.
              if( stackTrace.contains( jobLink ) )
                throw new CircleException( application.getCaption( "Error", "Circular reference!" ) + " " + job.getDisplayName() );

                // A stored pair means the job is planned; later callers, such as a second
                // successor of the same predecessor, read it instead of planning again.
                if( calculatedTimes.get( jobLink ) != null )
                  return;

              // A job flagged ProcessGroup is planned together with every job sharing its
              // ProcessNumber. Members are planned with calculateProcessGroup true, so each is
              // handled as an ordinary job and does not start the group again.
              if( !calculateProcessGroup && job.hasValue( "ProcessGroup" ) && job.booleanValue( "ProcessGroup" ) ) {
                Query q = new Query();
                q.setAccessControl( false );
                q.setType( "Job" );
                q.add( Query.exp( "ProcessNumber", "=", job.getValue( "ProcessNumber" ) ) );

                // The member query runs without access control and matches jobs of any project
                // that carry the same ProcessNumber, not only jobs in allJobs.
                CollectionDocument jobGroup = (CollectionDocument)application.perform( q );

                // Members share the caller's stackTrace unchanged, so a loop through a member is
                // still detected.
                for( int i=0; i<jobGroup.getDocumentCount(); i++ )
                  forwardCalculateInternalJob( jobGroup.getDocument( i ),              
                                               projectTimings,
                                               calculatedTimes,
                                               firstBegin,
                                               allJobs,
                                               stackTrace,
                                               includeEmployeeData,
                                               true );

                  // group[0] collects the earliest begin and group[1] the latest end over all
                  // members; null marks that no member was read yet. Example: members planned day
                  // 3 to day 5 and day 4 to day 9 give day 3 to day 9.
                  DateTime[] group = new DateTime[2];

                  // collect earliest begin and latest end of the group
                  for( int i=0; i<jobGroup.getDocumentCount(); i++ ) {
                    // Every member was stored by the loop above, so each lookup finds a pair.
                    DateTime[] jobData = (DateTime[])calculatedTimes.get( jobGroup.getDocumentLink( i ) );

                    if( group[0] == null || jobData[0].compare( group[0] ) < 0 )
                      group[0] = new DateTime( jobData[0] );

                    if( group[1] == null || jobData[1].compare( group[1] ) > 0 )
                      group[1] = new DateTime( jobData[1] );
                  }

                  // give every job of the group the same span
                  for( int i=0; i<jobGroup.getDocumentCount(); i++ ) {
                    DateTime[] jobData = new DateTime[2];
                               jobData[0] = new DateTime( group[0] );
                               jobData[1] = new DateTime( group[1] );
                    calculatedTimes.put( jobGroup.getDocumentLink( i ), jobData );
                  }

                  // The calling job is one of the members, so its pair is already stored and
                  // nothing else remains to plan.
                  return;
              }

                // actualBegin becomes the date of the earliest TimeTracking booked on this job,
                // since the query sorts by Date ascending and takes the first row. It stays null
                // when nothing was booked.
                DateTime actualBegin = null;
                  Query beginQuery = new Query();
                        beginQuery.setAccessControl( false );
                        beginQuery.setDocumentType( "TimeTracking" );
                            // Bookings are matched on the job's Job key value, not on its document
                            // link, and access control is off so all bookings count.
                            beginQuery.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );                        
                            Sorting sorting = new Sorting( application );
                                    sorting.sort( "Date", true );
                          beginQuery.setSorting( sorting );

                CollectionDocument timeTrackingsOfJob = application.performQuery( beginQuery );

                if( timeTrackingsOfJob.getDocumentCount() > 0 ) {
                  actualBegin = timeTrackingsOfJob.getDocument( 0 ).dateTimeValue( "Date" );
                }
                
                // A closed job keeps its real span, first booking to closing date, and no
                // dependency or workload is looked at.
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
                q.add( Query.exp( "JobB", "=", new Value( jobLink ) ) );
                // Only the timings present in the caller's projectTimings collection are
                // considered, so a dependency left out of that collection has no effect here.
                CollectionDocument dependencies = projectTimings.filterDocuments( q );

                // first recursively calculate the jobs before
                for( int i = 0; i < dependencies.getDocumentCount(); i++ ) {
                  // The path set is copied per predecessor, so sibling branches do not see each
                  // other's entries. A job reached twice through different branches is not a loop;
                  // only one reached again along the same chain is.
                  HashSet subStackTrace = (HashSet)stackTrace.clone();
                          subStackTrace.add( jobLink );
                          // Predecessors come from allJobs, so every JobA of a relevant timing is
                          // expected to belong to the structure collected by getAllJobs.
                          forwardCalculateInternalJob( (Document)allJobs.get( dependencies.getDocument( i ).documentLinkValue( "JobA" ) ),
                                                       projectTimings,
                                                       calculatedTimes,
                                                       firstBegin,
                                                       allJobs,
                                                       subStackTrace,
                                                       includeEmployeeData,
                                                       false );
                }
                                       
                // Both bounds start at the project begin and each dependency can only raise them.
                // earliestBegin limits when work may start; earliestEnd is a floor for the end
                // that holds however little work the job has.
                DateTime earliestBegin = new DateTime( firstBegin );
                DateTime earliestEnd = new DateTime( firstBegin );

                for( int i = 0; i < dependencies.getDocumentCount(); i++ ) {
                  Document projectTiming = dependencies.getDocument( i );

                  DocumentLink dependenceLink = projectTiming.documentLinkValue( "JobA" );
                  // ProjectOrder decides which ends of the two jobs are tied. A value other than
                  // the four handled below adds no bound at all.
                  String type = projectTiming.stringValue( "ProjectOrder" );

                  // The recursion above stored every predecessor, including whole process groups
                  // and closed jobs, so this lookup always finds a pair.
                  DateTime[] dependenceTimes = (DateTime[])calculatedTimes.get( dependenceLink );

                  // StartStart: this job may start MinTime days after its predecessor starts,
                  // counted by passTime under the DaysPerWeek limit. Example: the predecessor
                  // starts on day 10 with MinTime 2 and seven-day weeks, so the bound is day 12.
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
                    // StartEnd: this job may not end before its predecessor's start plus MinTime;
                    // the bound goes to earliestEnd, not to the begin.
                    DateTime dependenceStart = dependenceTimes[0];
                             dependenceStart = passTime( dependenceStart,
                                                         projectTiming.getValue( "MinTime" ),
                                                         projectTiming.getValue( "DaysPerWeek" ),
                                                         false,
                                                         includeEmployeeData );                    
                    
                    if( earliestEnd.compare( dependenceStart ) < 0 )
                      earliestEnd = dependenceStart;
                  } else if( type.equals( "EndStart" ) ) {
                    // EndStart: the bound is the predecessor's end plus MinTime, plus the one
                    // extra day added below. With MinTime 0 the job starts on the day after its
                    // predecessor ends.
                    DateTime dependenceEnd = dependenceTimes[1];
                             dependenceEnd = passTime( dependenceEnd,
                                                         projectTiming.getValue( "MinTime" ),
                                                         projectTiming.getValue( "DaysPerWeek" ),
                                                         false,
                                                         includeEmployeeData );
                    
                             // start on the day after
                             dependenceEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
                             
                    if( earliestBegin.compare( dependenceEnd ) < 0 )
                      earliestBegin = dependenceEnd;
                  } else if( type.equals( "EndEnd" ) ) {
                    // EndEnd: this job may not end before its predecessor's end plus MinTime; like
                    // StartEnd this raises only the end floor.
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

                // jobs stays null unless includeEmployeeData is set; then neither vacations nor
                // other jobs are loaded, and only the calendar counts.
                CollectionDocument jobs = null;
                Map vacations = new HashMap();
                // The employee's calendar drives both branches of the daily walk below, so every
                // planned job needs a loadable Employee link.
                Employee employee = new Employee( application.getDocument( job.documentLinkValue( "Employee" ) ) );

                if( includeEmployeeData ) {
                  // load employee vacations
                  q = new Query();
                  q.setDocumentType( "WorkingTime" );
                  q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                  // Only WorkingTime entries with Presence "Holyday" from the earliest begin
                  // onward count, since the forward walk never visits earlier days.
                  q.add( Query.exp( "Presence", "=", new Value( "Holyday" ) ) );
                  q.add( Query.exp( "Date", ">=", new Value( earliestBegin ) ) );
                  q.add( Query.exp( "Employee", "=", job.getValue( "Employee" ) ) );
                  CollectionDocument holidays = application.performQuery( q );
                  // The map is keyed by each entry's date so getTimeOnDay can look up a day
                  // directly and read its Duration.
                  for( int i = 0; i < holidays.getDocumentCount(); i++ ) {
                    Document holiday = holidays.getDocument( i );
                             if( !vacations.containsKey( holiday ) )
                               vacations.put( holiday.dateValue( "Date" ), holiday );
                  }

                  // load the employee's jobs
                  q = new Query();
                  q.setDocumentType( "Job" );
                  q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                  // All jobs of the same employee are loaded without regard to project; the filter
                  // below decides which of them load the days.
                  q.add( Query.exp( "Employee", "=", new Value( job.documentLinkValue( "Employee" ) ) ) );

                  // keep jobs outside this project and already calculated jobs of this project
                  CollectionDocument allJobsForEmployee = application.performQuery( q );
                  
                jobs 
                = new CollectionDocumentImpl( application, "" );
                // Of the employee's jobs, those outside this structure always count, at their
                // stored planning dates. Those inside count only once planned in this run. The job
                // being planned is inside and not yet stored, so it never counts against itself.
                for( int i = 0; i < allJobsForEmployee.getDocumentCount(); i++ ) {
                  DocumentLink link = allJobsForEmployee.getDocumentLink( i );
                  if( allJobs.get( link ) != null ) {
                    if( calculatedTimes.get( link ) != null )
                      jobs.addDocumentLink( link );
                  } else {
                    jobs.addDocumentLink( link );
                  }
                }
                }

                // One calendar serves both the share calculation and the daily walk, so both
                // measure working days the same way.
                Calendar calendar = employee.getCalendar();

                // For every loading job, the share of a working day it takes: its EstimatedTime
                // spread evenly over the working hours of its span. Example: 16 h over a span the
                // calendar counts as 5 working days of 8 h gives 16 / 40 = 0.4.
                Hashtable jobTimePerDay = new Hashtable();
                if( jobs != null )
                for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                  Document localJob = jobs.getDocument( i );

                  // Jobs planned in this run use their calculated span; all others use their
                  // stored BeginDatePlanning and EndDatePlanning.
                  if( calculatedTimes.get( new DocumentLink( localJob ) ) != null ) {
                    // already calculated
                    DateTime[] times = (DateTime[])calculatedTimes.get( new DocumentLink( localJob ) );

                    DateTime start = new DateTime( times[0] );
                    DateTime end = new DateTime( times[1] );
                    // The end day is pushed one day later before getWorkingDays in both branches,
                    // so planned and stored spans are measured the same way.
                    end.add( java.util.Calendar.DAY_OF_YEAR, 1 );

                    double maxTime = calendar.getWorkingDays( start , end ) * calendar.getWorkingHoursDay();
                    jobTimePerDay.put( new DocumentLink( localJob ), new Double( localJob.doubleValue( "EstimatedTime" ) / maxTime ) );
                  } else {
                    DateTime start = localJob.dateTimeValue( "BeginDatePlanning" );
                    DateTime end = localJob.dateTimeValue( "EndDatePlanning" );
                    end.add( java.util.Calendar.DAY_OF_YEAR, 1 );

                    double maxTime = calendar.getWorkingDays( start , end ) * calendar.getWorkingHoursDay();
                    jobTimePerDay.put( new DocumentLink( localJob ), new Double( localJob.doubleValue( "EstimatedTime" ) / maxTime ) );
                  }
                }

                // The walk starts on the begin bound and consumes the job's EstimatedTime day by
                // day; calculatedEnd stops on the day the remainder reaches zero or less. A job
                // with an estimate of 0 or less never enters the loop, so its end is its begin
                // bound.
                DateTime calculatedEnd = new DateTime( earliestBegin );
                double timeToPerform = job.doubleValue( "EstimatedTime" );

               new Value( new DateTime() ).dateValue();
                boolean hadTimeForJob = false;

                // Example without employee data: 20 h with 8 h days, starting on a Friday, with a
                // calendar that marks the weekend as non-working. Friday leaves 12, Saturday and
                // Sunday give 0, Monday leaves 4, Tuesday leaves -4 and ends the walk, so the end
                // is Tuesday.
                while( timeToPerform > 0 ) {

                  if( includeEmployeeData ) {
                    // getTimeOnDay gives the hours left after vacations and the shares of other
                    // jobs running that day; the final argument marks the forward direction.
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
                      hadTimeForJob = true;
                      earliestBegin = new DateTime( calculatedEnd );
                    }

                    timeToPerform -= time;
                  } else {
                    double time = 0;
                    
                    Calendar employeeCalendar = employee.getCalendar();
                    // Without employee data only the calendar counts: a full working day on a work
                    // day that is not a holiday, nothing otherwise.
                    if( employeeCalendar.isWorkDay( calculatedEnd )
                        && employeeCalendar.isHoliday( calculatedEnd ) == Calendar.NO_HOLIDAY ) {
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
                    // calculatedEnd advances only while work remains, so it stays on the last day
                    // used instead of the day after.
                    calculatedEnd.add( java.util.Calendar.DAY_OF_YEAR, 1 );
                  }
                }

                // The end is the later of the work-based end and the end floor set by StartEnd and
                // EndEnd dependencies.
                if( calculatedEnd.compare( earliestEnd ) > 0 )
                  earliestEnd = calculatedEnd;

                // Booked work fixes the begin at the first booking, even when that lies before the
                // dependency bound or after the planned start.
                if( actualBegin != null )
                  earliestBegin = actualBegin;

                DateTime[] times = new DateTime[2];
                times[0] = new DateTime( earliestBegin );
                times[1] = new DateTime( earliestEnd );
                // Storing the pair marks the job as planned for the memo check above and for every
                // successor that reads its dates.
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

		// Plans one job as late as its successors allow and stores the pair in calculatedTimes.
		// Only successors that appear as JobB of a timing where this job is JobA are considered.
		// The rest mirrors forwardCalculateInternalJob, walking the estimate backwards from the
		// end bound.
		Application application = job.getApplication();

		DocumentLink jobLink = new DocumentLink(job);

		Query q = null;

		CollectionDocument jobGroup = null;
		// Wenn der Job in Process-Group von anderen Jobs da ist
		// und derjenige derjenige ist, der noch nicht berechnet wurde
		// dann alle anderen Jobs fuer die Process-Group gleich mit berechnen
		// und der Rest entfaellt fuer diesen Job
		if (stackTrace.contains(jobLink)) {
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
				// Members get the caller's stackTrace unchanged and calculateProcessGroup true, so
				// none of them starts the group again and loops through members are still
				// detected.
				backwardCalculateInternalJob(jobGroup.getDocument(i), projectTimings, calculatedTimes, latestEnd, allJobs, stackTrace, includeEmployeeData, true);
			}

			// Find best values to put into group
			DateTime[] group = new DateTime[2];

			// Union of the members' spans: earliest begin and latest end. Example: members at day
			// 4 to day 6 and day 5 to day 9 all receive day 4 to day 9.
			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {

				DateTime[] jobData = (DateTime[])(calculatedTimes.get(jobGroup.getDocumentLink(i)));

				if ((group[0] == null) || (jobData[0].compare(group[0]) < 0))
					group[0] = new DateTime(jobData[0]);

				if ((group[1] == null) || (jobData[1].compare(group[1]) > 0))
					group[1] = new DateTime(jobData[1]);

			}

			// Overwrite values with new ones
			for (int i = 0; i < jobGroup.getDocumentCount(); i++) {

				DateTime[] jobData = new DateTime[2];
				jobData[0] = new DateTime(group[0]);
				jobData[1] = new DateTime(group[1]);
				calculatedTimes.put(jobGroup.getDocumentLink(i), jobData);

			}

			// The caller is a member, so its pair is now stored and the simple-job planning below
			// is not needed.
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
		// Same first-booking lookup as in the forward direction; the date found here replaces the
		// planned begin at the end of the method.
		CollectionDocument timeTrackingsOfJob = application.performQuery(q);
		if (timeTrackingsOfJob.getDocumentCount() > 0) {
			actualBegin = timeTrackingsOfJob.getDocument(0).dateTimeValue("Date");
		}

		// Add current end date, if job is marked as closed

		if (job.dateTimeValue("Closed") != null) {

			DateTime actualEnd = job.dateTimeValue("Closed");

			DateTime[] times = new DateTime[2];
			times[0] = new DateTime(actualBegin);
			times[1] = new DateTime(actualEnd);
			// A closed job is stored with its booked begin and closing date; its successors then
			// read these real dates.
			calculatedTimes.put(jobLink, times);

			return;
		}


		// Now perform planning on the given job

		// Building a query
		Query dependenceQuery = new Query();
		// Here this job is JobA, so each match names a successor JobB whose dates bound this job
		// from above.
		dependenceQuery.add(Query.exp("JobA", "=", new Value(jobLink)));

		// All dependencies for the given job
		CollectionDocument dependencies = projectTimings.filterDocuments(dependenceQuery);

		// Calculate all dependencies first and use the stack trace
		// to get an error when trying to run in circles

		for (int i = 0; i < dependencies.getDocumentCount(); i++) {

			// A fresh copy of the path per successor keeps sibling branches apart, exactly as in
			// the forward direction.
			HashSet subStackTrace = (HashSet)(stackTrace.clone());
			subStackTrace.add(jobLink);

			// Successors are fetched from allJobs, so each JobB of a relevant timing must belong
			// to the structure collected by getAllJobs.
			backwardCalculateInternalJob((Document)(allJobs.get(dependencies.getDocument(i).documentLinkValue("JobB"))), projectTimings, calculatedTimes, latestEnd, allJobs, subStackTrace, includeEmployeeData, false);
		}

		// Dependencies are calculated now.
		// Take latest end date to start from
		DateTime latestBeginLocal = new DateTime(latestEnd);
		// Both local bounds start at the project end and can only move earlier as successors are
		// read.
		DateTime latestEndLocal = new DateTime(latestEnd);

		for (int i = 0; i < dependencies.getDocumentCount(); i++) {

			Document projectTiming = dependencies.getDocument(i);

			DocumentLink dependenceLink = projectTiming.documentLinkValue("JobB");
			String type = projectTiming.stringValue("ProjectOrder");
			// Every successor was stored by the recursion above, so the pair is present.
			DateTime[] dependenceTimes = (DateTime[])(calculatedTimes.get(dependenceLink));

			// StartStart: this job begins no later than its successor's start moved back MinTime
			// days by passTime. Example: successor starts on day 20 with MinTime 3 and seven-day
			// weeks, so this job begins by day 17.
			if (type.equals("StartStart")) {

				DateTime dependenceStart = dependenceTimes[0];

				dependenceStart = Project.passTime(dependenceStart, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestBeginLocal.compare(dependenceStart) > 0) // depB before latestBegin
					latestBeginLocal = dependenceStart;

			} else if (type.equals("StartEnd")) {

				// StartEnd mirrored: the successor's end, moved back MinTime days, bounds this
				// job's begin.
				DateTime dependenceEnd = dependenceTimes[1];

				dependenceEnd = Project.passTime(dependenceEnd, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				if (latestBeginLocal.compare(dependenceEnd) > 0) // depB before latestBegin
					latestBeginLocal = dependenceEnd;

			} else if (type.equals("EndStart")) {

				// EndStart: this job ends no later than its successor's start moved back MinTime
				// days and one more day below. With MinTime 0 it ends on the day before its
				// successor starts.
				DateTime dependenceStart = dependenceTimes[0];

				dependenceStart = Project.passTime(dependenceStart, projectTiming.getValue("MinTime"), projectTiming.getValue("DaysPerWeek"), true, includeEmployeeData);

				// The extra day keeps the two jobs from sharing a day, matching the forward
				// EndStart rule.
				dependenceStart.add(java.util.Calendar.DAY_OF_YEAR, -1);

				if (latestEndLocal.compare(dependenceStart) > 0) // depB before latestEnd
					latestEndLocal = dependenceStart;

			} else if (type.equals("EndEnd")) {

				// EndEnd: this job ends no later than its successor's end moved back MinTime days.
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

		// The employee's calendar is needed in both walking branches, so every job must link a
		// loadable Employee.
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

			// Vacations are read only up to the end bound, since the backward walk never passes
			// it.
			CollectionDocument holidays = application.performQuery(q);

			for (int i = 0; i < holidays.getDocumentCount(); i++) {

				Document holiday = holidays.getDocument(i);

				// Keyed by date for the daily lookup in getTimeOnDay.
				if (!(vacations.containsKey(holiday)))
					vacations.put(holiday.dateValue("Date"), holiday);

			}

			// Get all relevant jobs of same employee

			q = new Query();
			q.setDocumentType("Job");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));

			q.add(Query.exp("Employee", "=", new Value(job.documentLinkValue("Employee"))));

			// Every job of the employee, of any project, is loaded here; the merge below chooses
			// which ones load days.
			CollectionDocument allJobsForEmployee = application.performQuery(q);

			// Merge already calculated and other jobs of same employee
			// to see, how much would be free for this task

			jobs = new CollectionDocumentImpl(application, "");

			// Same rule as the forward direction: jobs outside the structure always count; jobs
			// inside count only once planned in this run, so the job being planned never loads
			// itself.
			for (int i = 0; i < allJobsForEmployee.getDocumentCount(); i++) {

				DocumentLink link = allJobsForEmployee.getDocumentLink(i);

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

				// Jobs planned in this run use their calculated span, all others their stored
				// planning dates, and both ends are pushed one day before counting working days.
				if (calculatedTimes.get(new DocumentLink(localJob)) != null) {
					DateTime[] times = (DateTime[])(calculatedTimes.get(new DocumentLink(localJob)));
					DateTime start = new DateTime(times[0]);
					DateTime end = new DateTime(times[1]);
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

		// The backward walk starts on the end bound and moves back one day while work remains;
		// calculatedBegin stops on the earliest day used.
		DateTime calculatedBegin = new DateTime(latestEndLocal);

		// Calculate backwards from EndDate

		double timeToPerform = job.doubleValue("EstimatedTime");

		// Example without employee data: 20 h with 8 h days ending on a Tuesday, with a calendar
		// that marks the weekend as non-working. Tuesday leaves 12, Monday leaves 4, the weekend
		// gives 0, Friday leaves -4, so the begin is Friday.
		while (timeToPerform > 0) {

			// Unlike the forward walk, the end is not moved to the last day that has hours; only
			// the begin results from the work.
			if (includeEmployeeData) {
				double time = getTimeOnDay(calculatedBegin, vacations, jobs, employee, jobTimePerDay, calculatedTimes, job, false);

				timeToPerform -= time;
			} else {
				Calendar employeeCalendar = employee.getCalendar();

				// Without employee data only the calendar counts: full working hours on work days
				// that are not holidays.
				if (employeeCalendar.isWorkDay(calculatedBegin) && (employeeCalendar.isHoliday(calculatedBegin) == Calendar.NO_HOLIDAY))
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
			// A job with bookings keeps its first booking date as begin whatever the plan says;
			// the planned end stays.
			latestBeginLocal = actualBegin;
		}

		DateTime[] times = new DateTime[2];
		times[0] = new DateTime(latestBeginLocal);
		times[1] = new DateTime(latestEndLocal);
		// The stored pair is what the memo check and the predecessors of this job read.
		calculatedTimes.put(jobLink, times);



	}

		/**
		 * Gives the hours the employee can still spend on a job on day. It starts from the
		 * estimated working time, subtracts that day's vacation Duration and clamps at zero. It
		 * then subtracts each loading job's share of the full working time for every job whose
		 * span covers the day. Spans come from alreadyCalculatedJobs when the job was planned in
		 * this run, otherwise from its planning dates. The clamp comes before the job shares, so a
		 * day booked beyond capacity returns a negative value.
		 */
		private static double getTimeOnDay(DateTime day, Map vacations, CollectionDocument jobs, Employee employee, Hashtable jobTimePerDay, Hashtable alreadyCalculatedJobs, Document jobDocument, boolean checkForward) throws DatastoreException, ApplicationException {

		// Holiday?
		if (employee.getCalendar().isWorkingDay(day) == 2) {
			return 0;
		}

		// Get basic worktime
		double time = employee.getEstimatedWorkingTime(day);
		// The full working time is kept apart because job shares are fractions of the whole day,
		// not of what vacations leave.
		double workTimeOnDay = time;

		// Get vacation, 0 when no Vacation for this employee on the given day
		if (time > 0) {

			// The vacation map is keyed by date, so at most one entry is subtracted per day.
			Document holiday = (Document)(vacations.get(day));
			if (holiday != null) {
				time -= holiday.doubleValue("Duration");

			}
		}

		// Vacations alone never drive the value below zero.
		if (time < 0)
			time = 0;

		// Now try to find out if there are any jobs on this day

		if (workTimeOnDay != 0) {

			// jobs must be non-null whenever the day has working time; both callers pass it only
			// when employee data is included.
			for (int i = 0; i < jobs.getDocumentCount(); i++) {

				Document job = jobs.getDocument(i);

				DateTime start = job.dateTimeValue("BeginDatePlanning");
				DateTime end = job.dateTimeValue("EndDatePlanning");

				// A job planned in this run uses its fresh span, which may differ from its stored
				// planning dates.
				if (alreadyCalculatedJobs.get(new DocumentLink(job)) != null) {

					DateTime[] times = (DateTime[])(alreadyCalculatedJobs.get(new DocumentLink(job)));
					start = new DateTime(times[0]);
					end = new DateTime(times[1]);

				}

				// Both span ends count as covered days, so a job's first and last planned days are
				// loaded.
				if ((day.compare(start) >= 0) && (day.compare(end) <= 0)) {

					// Example: an 8 h day with a 4 h vacation and one covering job of share 0.4
					// gives 8 - 4 = 4, then 4 - 8 × 0.4 = 0.8 h left.
					time -= workTimeOnDay * ((Double)(jobTimePerDay.get(new DocumentLink(job)))).doubleValue();

				}
			}

		}

		return time;


	}


    /**
     * Moves startDay by dayAmount counted days, forwards or backwards. A week offers only
     * daysPerWeek counting days starting from Monday, and the other days are passed without
     * counting. A null or empty dayAmount returns the start date; a missing daysPerWeek means 7,
     * and any limit outside 1 to 6 counts every day.
     */
    public static DateTime passTime(
            DateTime startDay,
            Value dayAmount,
            Value daysPerWeek,
            boolean calculateBackwards,
            boolean includeEmployeeData ) {

        if( dayAmount == null || dayAmount.isNull() ) {

            return new DateTime( startDay );

        }

        // A zero or negative amount skips the loop and returns the start date.
        int days = dayAmount.intValue();
        int weeklyLimit = 7;

        // The limit is the number of counting days per week, starting from Monday: 5 skips
        // Saturday and Sunday, 1 skips everything from Tuesday on.
        if( daysPerWeek != null && !daysPerWeek.isNull() ) {

            weeklyLimit = daysPerWeek.intValue();

        }

        DateTime day = new DateTime( startDay );
        int daysPassed = 0;

        // Example forward with limit 5, one day from a Saturday: Saturday jumps two days to Monday
        // without counting, Monday counts, and the result is Tuesday. Backward from a Sunday:
        // Sunday and Saturday each step back uncounted, Friday counts, giving Thursday.
        while( daysPassed < days ) {

            int weekDay = day.get( java.util.Calendar.DAY_OF_WEEK );
            boolean addDay = true;

            // cases fall through: every day beyond the weekly limit is skipped
            // (forward: jump to the next Monday)
            switch( weeklyLimit ) {
                case 1: {

                    // Forward jumps land on the following Monday: +6 from Tuesday down to +1 from
                    // Sunday. Backward, each skipped day steps back one day and is checked again
                    // on the next pass.
                    if( weekDay == java.util.Calendar.TUESDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 6 );

                        }

                        addDay = false;

                    }
                }
                case 2: {

                    if( weekDay == java.util.Calendar.WEDNESDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 5 );

                        }

                        addDay = false;

                    }
                }
                case 3: {

                    if( weekDay == java.util.Calendar.THURSDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 4 );

                        }

                        addDay = false;

                    }
                }
                case 4: {

                    if( weekDay == java.util.Calendar.FRIDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 3 );

                        }

                        addDay = false;

                    }
                }
                case 5: {

                    if( weekDay == java.util.Calendar.SATURDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 2 );

                        }

                        addDay = false;

                    }
                }
                case 6: {

                    if( weekDay == java.util.Calendar.SUNDAY ) {

                        if( calculateBackwards ) {

                            day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                        } else {

                            day.add( java.util.Calendar.DAY_OF_WEEK, 1 );

                        }

                        addDay = false;

                    }
                }
            }

            // Only a day inside the weekly limit moves the date one step and counts; a skipped day
            // was already moved in the switch.
            if( addDay ) {

                if( calculateBackwards ) {

                    day.add( java.util.Calendar.DAY_OF_WEEK, -1 );

                } else {

                    day.add( java.util.Calendar.DAY_OF_WEEK, 1 );

                }

                daysPassed++;

            }

        }

        // The loop ends right after the last counted step, so the returned day is the one reached
        // by that step.
        return new DateTime( day );

    }


    /**
     * Loads the project behind projectLink and updates its assessment totals through the document
     * overload. A null link, a missing document or an AccessException end the call quietly. A
     * DatastoreException is logged, and the still-null document then ends the call in the
     * overload.
     */
    public static void updateAssessmentData(
            DocumentLink projectLink,
            Application application )
            throws DatastoreException,
            ApplicationException {

        if( projectLink == null ) {

            return;

        }

        // Access control is off for the load, so the update also runs on projects the current user
        // cannot open.
        projectLink.setAccessControl( false );
        Document project = null;

        try {

            project = application.getDocument( projectLink );

            if( project == null ) {

                return; // not loadable

            }

        } catch( AccessException ex ) {

            return; // silently ignored

        } catch( DatastoreException ex ) {

            application.log( ex );

        }

        updateAssessmentData( project, application );

    }


    /**
     * Recomputes the billed invoice, foreign invoice, included offer and invoice information
     * totals of the project. Each group is computed only when the project has at least one of its
     * target fields. The project is saved without datastore actions when something was set, then
     * the update repeats on the parent. All sums cover the project and its whole subproject tree
     * and ignore access control.
     */
    public static void updateAssessmentData(
            Document project,
            Application application )
            throws DatastoreException,
            ApplicationException {

        if( project == null ) {

            return;

        }

        Project projectUtil = new Project( project );
        boolean save = false;

        if( project.hasValue( "CurrentInvoiceAmountBrutto" ) ||
                project.hasValue( "CurrentInvoiceAmountNetto" ) ) {

            CollectionDocument allInvoices;
            java.util.Vector invoices = new java.util.Vector();
            // An InvoiceStatus expression against BILLED restricts the invoice headers that count.
            invoices.addElement( new QueryExpression( "InvoiceStatus",
                                                      (byte) 0,
                                                      new Value( InvoiceStatus.BILLED.toString() ) ) );

            // Deep and without access control, so invoices of every subproject are included in
            // this project's figures.
            allInvoices = projectUtil.getActualOfType( true, false,
                                                        "InvoiceHeader",
                                                        new java.util.Vector(),
                                                        invoices );
            double currentInvoiceBrutto = 0;
            double currentInvoiceNetto = 0;

            for( int i = 0; i < allInvoices.getDocumentCount(); i++ ) {

                Document invoiceHeader = allInvoices.getDocument( i );
                currentInvoiceBrutto += invoiceHeader.doubleValue( "InvoiceTotal" );
                currentInvoiceNetto += invoiceHeader.doubleValue( "InvoiceAmount" );

                // Credit notes reduce both sums of the invoice they belong to.
                if( invoiceHeader.hasValue( "CreditNotes" ) ) {

                    // has credit notes.
                    double vatAmount = InvoiceHeader.getVatAmount( invoiceHeader );
                    ValueList creditNotes = invoiceHeader.collectionValue( "CreditNotes" );

                    for( int creditIndex = 0; creditIndex < creditNotes.size(); creditIndex++ ) {

                        DocumentLink creditNote = creditNotes.get( creditIndex ).documentLinkValue();
                        creditNote.setAccessControl( false );
                        Document creditNoteDoc = null;

                        // A credit note that cannot be loaded is logged and left out of the sums.
                        try {

                            creditNoteDoc = application.getDocument( creditNote );

                        } catch( DataNotFoundException ex ) {

                            application.log( ex );

                        } catch( AccessException ex ) {

                            application.log( ex );

                        }

                        if( creditNoteDoc != null ) {

                            double creditNetto = 0.0;
                            double creditBrutto = 0.0;

                            if( !creditNoteDoc.getValue( "Amount" ).isNull() ) {

                                creditBrutto = creditNoteDoc.doubleValue( "Amount" );
                                // Each credit note's Amount is taken as gross, and its net part
                                // removes the invoice's VAT rate. Example: Amount 119 at 19 gives
                                // net 119 / 1.19 = 100, so gross drops by 119 and net by 100.
                                creditNetto = creditBrutto / ( ( 100.0 + vatAmount) / 100.0 );
                                currentInvoiceBrutto -= creditBrutto;
                                currentInvoiceNetto -= creditNetto;

                            }

                        }

                    }

                }

            }

            if( project.hasValue( "CurrentInvoiceAmountBrutto" ) ) {

                project.setValue( "CurrentInvoiceAmountBrutto", currentInvoiceBrutto );

            }

            if( project.hasValue( "CurrentInvoiceAmountNetto" ) ) {

                project.setValue( "CurrentInvoiceAmountNetto", currentInvoiceNetto );

            }

            save = true;

        }

        if( project.hasValue( "CurrentForeignInvoiceAmountBrutto" ) ||
                project.hasValue( "CurrentForeignInvoiceAmountNetto" ) ) {

            CollectionDocument allInvoiceLines;
            java.util.Vector expressions = new java.util.Vector();
            // Lines are joined to their ForeignInvoice so only lines of BILLED invoices count;
            // AmountInternal feeds the net sum and AmountExternal the gross sum.
            expressions.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
            expressions.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

            allInvoiceLines = projectUtil.getActualOfType( true, false,
                                                           "ForeignInvoiceLine",
                                                           new java.util.Vector(),
                                                           expressions );
            double currentInvoiceBrutto = 0;
            double currentInvoiceNetto = 0;

            for( int i = 0; i < allInvoiceLines.getDocumentCount(); i++ ) {

                Document foreignInvoiceLine = allInvoiceLines.getDocument( i );
                currentInvoiceNetto += foreignInvoiceLine.doubleValue( "AmountInternal" );
                currentInvoiceBrutto += foreignInvoiceLine.doubleValue( "AmountExternal" );

            }

            if( project.hasValue( "CurrentForeignInvoiceAmountBrutto" ) ) {

                project.setValue( "CurrentForeignInvoiceAmountBrutto", currentInvoiceBrutto );

            }

            if( project.hasValue( "CurrentForeignInvoiceAmountNetto" ) ) {

                project.setValue( "CurrentForeignInvoiceAmountNetto", currentInvoiceNetto );

            }

            save = true;

        }

        if( project.hasValue( "CurrentOfferAmountBrutto" ) ||
                project.hasValue( "CurrentOfferAmountNetto" ) ) {

            CollectionDocument allOffers;
            java.util.Vector offers = new java.util.Vector();
            // An OfferStatus expression against "Offer Included" restricts the offers; OfferTotal
            // feeds the gross sum and Amount the net sum.
            offers.addElement( new QueryExpression( "OfferStatus",
                                                    (byte) 0,
                                                    new Value( "Offer Included" ) ) );

            allOffers = projectUtil.getActualOfType( true, false, "OfferHeader",
                                                     new java.util.Vector(), offers );
            double currentOfferBrutto = 0;
            double currentOfferNetto = 0;

            for( int i = 0; i < allOffers.getDocumentCount(); i++ ) {

                Document offerHeader = allOffers.getDocument( i );
                currentOfferBrutto += offerHeader.doubleValue( "OfferTotal" );
                currentOfferNetto += offerHeader.doubleValue( "Amount" );

            }

            if( project.hasValue( "CurrentOfferAmountBrutto" ) ) {

                project.setValue( "CurrentOfferAmountBrutto", currentOfferBrutto );

            }

            if( project.hasValue( "CurrentOfferAmountNetto" ) ) {

                project.setValue( "CurrentOfferAmountNetto", currentOfferNetto );

            }

            save = true;

        }

        // Only InvoiceInformationAmount is checked, yet InvoiceInformationHours is written too, so
        // the template is expected to have both fields.
        if( project.hasValue( "InvoiceInformationAmount" ) ) {

            CollectionDocument allInvoiceInformations = projectUtil.getActualOfType(
                                                                        true, false,
                                                                        "InvoiceInformation",
                                                                        new java.util.Vector(),
                                                                        new java.util.Vector() );

            double invoiceInformationAmount = 0.0;
            double invoiceInformationHours = 0.0;

            // Every InvoiceInformation document of the tree counts, with no status filter.
            for( int i = 0; i < allInvoiceInformations.getDocumentCount(); i++ ) {

                Document invoiceInformation = allInvoiceInformations.getDocument( i );
                invoiceInformationAmount += invoiceInformation.doubleValue( "InvoiceAmount" );
                invoiceInformationHours += invoiceInformation.doubleValue( "BilledTime" );

            }

            project.setValue( "InvoiceInformationAmount", invoiceInformationAmount );
            project.setValue( "InvoiceInformationHours", invoiceInformationHours );
            save = true;

        }

        if( save ) {

            // Actions are off only around this save, so writing the totals does not fire datastore
            // actions.
            application.getDatastore( "Default" ).activateActions( false );
            project.save( true );
            application.getDatastore( "Default" ).activateActions( true );

        }

        // The parent is loaded without access control; the link overload climbs on until a project
        // has no parent.
        Document parentProject = projectUtil.getParent( false );

        if( parentProject != null ) {

            updateAssessmentData( new DocumentLink( parentProject ), application );

        }

    }  // updateAssessmentData(...)


    /**
     * Loads every ProjectTiming whose JobA is a job of the project or any of its subprojects,
     * without access control. getJobs(true, false) gives the deep job list. projectile splits the
     * JobA conditions into query packages and bulkLoad merges the results into one collection.
     */
    private static CollectionDocument loadTimings( Document project ) {

        Application application = project.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

        CollectionDocument projectTimings = new CollectionDocumentImpl( application );
        CollectionDocument jobs = new Project( project ).getJobs( true, false );

        java.util.Vector jobVector = new java.util.Vector();

        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

            jobVector.addElement( jobs.getDocumentLink( i ) );

        }

        Query q = new Query();
        q.setAccessControl( false );
        q.setDocumentType( "ProjectTiming" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        projectTimings = projectile.bulkLoad( q,
                                              projectile.getQueryPackages( "JobA",
                                                                           "=", jobVector ) );

        return projectTimings;

    }  // loadTimings()


    /**
     * Values compared with projectile.unitManagersProjectAccess() in generateAccessGroups. With
     * TEAMACCESS the unit managers of team members join the team group; with MANAGERACCESS those
     * of the project managers join the manager group; with NOACCESS neither is added.
     */
    public static final int UNITMANAGERS_NOACCESS = 0;
    public static final int UNITMANAGERS_TEAMACCESS = 1;
    public static final int UNITMANAGERS_MANAGERACCESS = 2;
    /**
     * The wrapped project; every instance method reads and writes through it, and the static
     * methods wrap documents in new instances.
     */
    protected Document document;
    /**
     * Cached result of getFlatProjectAccess, filled on first use and never reset, so a changed
     * setting is seen only by a new Project instance.
     */
    private Boolean flatProjectAccess;


    public Project( Document document ) {

        super( document );
        this.document = document;

    }

    /**
     * Groups the trackings in allTT by their Job string into timetrackings, creating an empty
     * collection the first time a job appears. getTime can then fetch one job's bookings with a
     * single lookup.
     */
    private void addTimeTrackingsToTable( Hashtable timetrackings, CollectionDocument allTT ) {

        Application application = document.getApplication();

        for( int i = 0; i < allTT.getDocumentCount(); i++ ) {

            Document tt = allTT.getDocument( i );
            CollectionDocument ttsForJob = (CollectionDocument)timetrackings.get( tt.stringValue( "Job" ) );

            if( ttsForJob == null ) {

                ttsForJob = new CollectionDocumentImpl( application, "" );
                timetrackings.put( tt.stringValue( "Job" ), ttsForJob );

            }

            ttsForJob.addDocument( tt );

        }

    }

    /**
     * Variant of getTime without an observation period.
     */
    public Status getTime( boolean deep, boolean useAccessControl,
                           Hashtable timetrackings, boolean noEntryIsZero ) {

        return this.getTime( deep, useAccessControl, timetrackings, noEntryIsZero,
                             null, null );

    }


    /**
     * Sums tracked time and estimated time over the project's jobs and computes a completion state
     * weighted by estimate. The result is a Status with the error comments collected on the way;
     * deep includes subprojects and standby jobs are left out. timetrackings is the caller's table
     * keyed by job string. When it is empty and noEntryIsZero is false, it is filled here, so
     * passing the same table again avoids reloading.
     */
    public Status getTime( boolean deep, boolean useAccessControl,
                           Hashtable timetrackings, boolean noEntryIsZero,
                           DateTime begin, DateTime end ) {

        Value time = new Value( 0.0 );
        Value estimated = new Value( 0.0 );
        Value state = new Value( 0.0 );
        java.util.Vector comment = new java.util.Vector();
        java.util.Vector allStates = new java.util.Vector();

        if( document == null ) {

            return null;

        }

        Application application = document.getApplication();

        // Jobs carry a stored ActualTime when the Job template has that field; then only jobs
        // without a stored value need their bookings loaded.
        boolean useActualTime = application.getTemplate( "Job" ).hasValue( "ActualTime" );
        if( begin != null || end != null ) {
            useActualTime = false; //don't use actual time if observation period is used!
        }

        // Jobs are gathered without access rights, with collections, leaving standby jobs out.
        CollectionDocument jobs = getJobs( deep, false, true, true );

        if( !noEntryIsZero && timetrackings.size() == 0 ) {

            if( useActualTime ) {

                java.util.Vector jobsWoActual = new java.util.Vector();

                for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

                    Document job = jobs.getDocument( i );

                    if( job.getValue( "ActualTime" ).isNull() ) {

                        jobsWoActual.addElement( job );

                    }

                }

                // ...create from these jobs query packages
                Projectile projectile = (Projectile)document.getApplication()
                        .getComponentOfType( Projectile.class );
                // The package size limits how many Job conditions go into one query.
                int maxPackageSize = projectile.getMaxQueryExpressions();

                // queryPackages holds one combined expression per query; actualQueryPackage
                // collects the conditions of the package being filled.
                java.util.Vector queryPackages = new java.util.Vector();
                java.util.Vector actualQueryPackage = new java.util.Vector();

                // Example with a package size of 100 and 230 jobs: two full packages of 100 are
                // closed in this loop, and the last 30 conditions are wrapped after it.
                for( int jobID = 0; jobID < jobsWoActual.size(); jobID++ ) {

                    Document job = (Document)jobsWoActual.elementAt( jobID );
                    actualQueryPackage.addElement(
                            Query.exp( "Job", "=",
                                       job.getValue( "Job" ) ) );

                    if( actualQueryPackage.size() == maxPackageSize ) {

                        // ...package is full
                        QueryExpression[] expressions = new QueryExpression[maxPackageSize];

                        for( int i = 0; i < maxPackageSize; i++ ) {

                            expressions[i] = (QueryExpression)actualQueryPackage.elementAt( i );

                        }

                        queryPackages.addElement( new QueryExpression( false, expressions ) );
                        actualQueryPackage = new java.util.Vector();

                    }

                }

                // ...still some elements in the last query package ?
                if( actualQueryPackage.size() != 0 ) {

                    // ...yes: check size

                    if( actualQueryPackage.size() == 1 ) {

                        // ...only one element
                        queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );

                    } else {

                        // create query package
                        QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

                        for( int i = 0; i < actualQueryPackage.size(); i++ ) {

                            expressions[i] = (QueryExpression)actualQueryPackage.elementAt( i );

                        }

                        queryPackages.addElement( new QueryExpression( false, expressions ) );

                    }

                }

                // run one query per package
                for( int i = 0; i < queryPackages.size(); i++ ) {

                    // One TimeTracking query per package, without access control; each result is
                    // grouped into the caller's table.
                    Query q = new Query();
                    q.setDocumentType( "TimeTracking" );
                    q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
                    q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
                    q.add( (QueryExpression)queryPackages.elementAt( i ) );
                    q.setAccessControl( false );

                    CollectionDocument timeTrackingsCollection = application.performQuery( q );
                    addTimeTrackingsToTable( timetrackings, timeTrackingsCollection );

                }

            } else {

                Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

                // Without stored actual times every job's bookings are loaded in one bulk call,
                // limited to the period when begin or end is given.
                Query q = new Query();
                q.setAccessControl( false );

                java.util.Vector jobStrings = new java.util.Vector();

                for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

                    jobStrings.add( jobs.getDocument( i ).stringValue( "Job" ) );

                }

                q.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
                q.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
                q.setDocumentType( "TimeTracking" );

                if(begin != null) {
                    q.add( Query.exp( "Date", ">=", new Value( begin ) ) );
                }

                if(end != null) {
                    q.add( Query.exp( "Date", "<=", new Value( end ) ) );
                }

                q.setAccessControl( false );
                CollectionDocument allTT = projectile.bulkLoad( q, projectile.getQueryPackagesString( "Job", "=", jobStrings ) );

                addTimeTrackingsToTable( timetrackings, allTT );

            }

        }

        // Each job is reloaded without access control. A job that cannot be loaded adds a comment
        // naming it and is left out of all sums and of the state weighting.
        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {

            DocumentLink jobLink = jobs.getDocumentLink( i );
            Document job = null;
            jobLink.setAccessControl( false );

            try {

                job = application.getDocument( jobLink );

            } catch( AccessException ex ) {

                application.log( ex );
                comment.addElement( application.getCaption( jobLink ) + ":" + application.getCaption( "AccessException" ) );
                continue;

            } catch( DataNotFoundException ex ) {

                application.log( ex );
                comment.addElement( application.getCaption( jobLink ) + ":"
                                    + application.getCaption( "DataNotFoundException" ) );
                continue;

            }

            Job jobUtil = new Job( job );
            Status jobState = null;

            // A job without an entry had no bookings in the loaded range.
            CollectionDocument ttForJob = (CollectionDocument)timetrackings.get( job.stringValue( "Job" ) );

            if( ttForJob == null ) {

                if( noEntryIsZero ) { // use time 0

                    // With noEntryIsZero a job without bookings counts as zero time, zero state
                    // and zero estimate.
                    jobState = new Status( new Value( 0.0 ), new Value( 0.0 ), new java.util.Vector(), new Value( 0.0 ) );

                } else if( useActualTime && !job.getValue( "ActualTime" ).isNull() ) {
                    // Use Actual Time

                    jobState = jobUtil.getActualTime( false );

                } else {
                    // get "empty" actual time

                    jobState = jobUtil.getActualTime( new CollectionDocumentImpl( application, "" ) );

                    // With a period, the estimate becomes the estimated working time inside it; an
                    // open bound is taken from the job's own planning date.
                    if(begin != null || end != null) {
                        //only use estimated data for the period
                       DateTime jobBegin = begin;
                       if(jobBegin == null) {
                           jobBegin = job.dateTimeValue("BeginDatePlanning");
                       }

                       DateTime jobEnd = end;
                       if(jobEnd == null) {
                           jobEnd = job.dateTimeValue("EndDatePlanning");
                       }

                       double estimatedTime = 0.0;

                        try {
                            estimatedTime = jobUtil.getEstimatedWorkingTime(jobBegin, jobEnd, false, false, null,null);
                        }
                        catch (DatastoreException ex) {
                            application.log( ex );
                        }

                        jobState = new Status( jobState.getTime(), jobState.getState(), jobState.getComment(), new Value(estimatedTime) );
                    }

                }

            } else {

                // getActualTime also accepts an empty collection, which gives the job's time and
                // state for no bookings.
                jobState = jobUtil.getActualTime( ttForJob ); // also use empty jobs

                if(begin != null || end != null) {
                    //only use estimated data for the period
                   DateTime jobBegin = begin;
                   if(jobBegin == null) {
                       jobBegin = job.dateTimeValue("BeginDatePlanning");
                   }

                   DateTime jobEnd = end;
                   if(jobEnd == null) {
                       jobEnd = job.dateTimeValue("EndDatePlanning");
                   }

                   double estimatedTime = 0.0;

                    try {
                        estimatedTime = jobUtil.getEstimatedWorkingTime(jobBegin, jobEnd, false, false, null, null);
                    }
                    catch (DatastoreException ex) {
                        application.log( ex );
                    }

                    jobState = new Status( jobState.getTime(), jobState.getState(), jobState.getComment(), new Value(estimatedTime) );
                }
            }

            // Change project state, if neccessary
            allStates.addElement( jobState );

            // Once any job lacks a time, the total turns null and stays null; that job's comments
            // are still collected for the report.
            if( jobState.getTime() == null || jobState.getTime().isNull() ) {

                if( !time.isNull() ) { // only until we have al least one failure

                    time = new Value( (String)null );

                }

                StringList commentString = new StringList( "\t" );
                java.util.Vector comments = jobState.getComment();

                for( int j = 0; j < comments.size(); j++ ) {

                    commentString.add( (String)comments.elementAt( j ) );

                }

                comment.addElement( job.getDisplayName() + ":" + commentString.toString() );

            } else if( !time.isNull() ) {

                time.setValue( time.doubleValue() + jobState.getTime().doubleValue() );

            }

            // estimated time
            if( jobState.getEstimatedTime() == null || jobState.getEstimatedTime().isNull() ) {

                // The estimate total follows the same rule: one missing estimate makes the whole
                // total unknown.
                if( !estimated.isNull() ) { // only until we have al least one failure

                    estimated = new Value( (String)null );

                }

                StringList commentString = new StringList( "\t" );
                java.util.Vector comments = jobState.getComment();

                for( int j = 0; j < comments.size(); j++ ) {

                    commentString.add( (String)comments.elementAt( j ) );

                }

                comment.addElement( job.getDisplayName() + ":" + commentString.toString() );

            } else if( !estimated.isNull() ) {

                estimated.setValue( estimated.doubleValue() + jobState.getEstimatedTime().doubleValue() );

            }

        } // for all jobs

        // if no time could be calculated, report it as a caption
        if( time.isNull() ) {

            // A total that could not be computed is reported as a caption in the time slot.
            time = new Value( application.getCaption( "UnableToCalculateProjectTime" ) );

        }
        if( estimated.isNull() ) {

            // Without a valid total estimate no weighting is possible, so the state and estimate
            // slots carry the caption text.
            return new Status( time, new Value( application.getCaption( "UnableToCalculateEstimatedProjectTime" ) ), comment,
                               new Value( application.getCaption( "UnableToCalculateEstimatedProjectTime" ) ) );

        } else if( estimated.doubleValue() == 0.0 ) {

            // A zero total estimate would divide by zero below, so the state is reported as 0.
            return new Status( time, new Value( 0.0 ), comment, estimated );

        }

        // evaluation state
        for( int i = 0; i < allStates.size(); i++ ) {

            Status jobState = (Status)allStates.elementAt( i );

            // Relevance
            double relevance = 0.0;

            if( jobState.getEstimatedTime() != null && !jobState.getEstimatedTime().isNull() ) {

                // Each job weighs by its share of the total estimate. Example: jobs of 30 h at
                // state 50 and 10 h at state 100 give 0.75 × 50 + 0.25 × 100 = 62.5.
                relevance = jobState.getEstimatedTime().doubleValue() / estimated.doubleValue();

            }

            if( jobState.getState() != null && !jobState.getState().isNull() ) {

                state.setValue( state.doubleValue() + relevance * jobState.getState().doubleValue() );

            }

        }

        return new Status( time, state, comment, estimated );

    }  // getTime( boolean, boolean, Hashtable, boolean, DateTime, DateTime )
    
    
    /**
     * Whole-period estimate without access control.
     */
    public de.norvovex.projectile.Cost getEstimatedCost( boolean deep, ComputationCache recalculateCache )
        throws DatastoreException {
            
        return getEstimatedCost( deep, false, null, null, recalculateCache );
        
    }


    /**
     * The estimated cost within the optional period from start to end, without access control.
     */
    public de.norvovex.projectile.Cost getEstimatedCost( boolean deep, DateTime start, DateTime end,
                                                         ComputationCache recalculateCache )
        throws DatastoreException {

        return getEstimatedCost( deep, false, start, end, recalculateCache );

    }

  /**
   * Computes and returns the estimated cost of this project.
   * 
   * @param deep If deep, all subprojects are also included
   * @param recalculateCache Cache for recalculating the exchange rate
   * @return The estimated cost for this project
   */

  public de.norvovex.projectile.Cost getEstimatedCost(boolean deep, boolean useAccess,
      com.infodesire.v20.util.DateTime begin, com.infodesire.v20.util.DateTime end,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache) throws DatastoreException {
    // this is quite hard, we must pull all different cost types together..
    // and the subprojects, of course.

    if (document == null)
      return null;

    Application application = document.getApplication();

    // Projectile is handed to the Cost result.
    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
    // sum up for this project..
    Value actualCost = new Value(0.0);

    // The internal estimate is the jobs' internal cost plus the budgets' internal amounts; the
    // external estimate uses the external figures, and both are limited to the period when begin
    // or end is given.
    actualCost.setValue(getJobCost(true, begin, end, recalculateCache) + getBudgetCost(true, begin, end));
    Value externalCost = new Value(0.0);
    externalCost.setValue(getJobCost(false, begin, end, recalculateCache) + getBudgetCost(false, begin, end));

    if (deep) {
      // add all costs for subprojects
      CollectionDocument allSubs = getSubprojects(false, useAccess);

      // Only direct subprojects are read, and each adds its own deep estimate, so every level of
      // the tree is counted once.
      for (int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);
        de.norvovex.projectile.Cost subProjectEstimate =
            new Project(subProject).getEstimatedCost(true, useAccess, begin, end, recalculateCache);

        Value subCost = subProjectEstimate.getInternalEstimated();

        // add to all costs
        actualCost.setValue(actualCost.doubleValue() + subCost.doubleValue());

        externalCost.setValue(externalCost.doubleValue() + subProjectEstimate.getExternalEstimatedNetto().doubleValue());
      }
    }

    // The Cost constructor takes the internal estimate first and the external estimate fifth, as
    // getCost shows; the actual slots stay null.
    return new de.norvovex.projectile.Cost(actualCost, null, null, null, externalCost, null, projectile);
  }

  /** Gets the total budget cost. */
  public double getBudgetCost(boolean internal, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end) {
    // Only this project's own budgets count, read without access control.
    CollectionDocument allBudgets = getActualBudgets(false, false);
    double budgetTotal = 0;

    for (int i = 0; i < allBudgets.getDocumentCount(); i++) {
      Document budget = allBudgets.getDocument(i);
      // Each budget is weighted by its overlap with the period. Example: an overlap factor of 0.5
      // on a BudgetIntern of 1000 adds 500.
      double factor = Budget.getOverlap(budget, begin, end);

      if (internal)
        budgetTotal += factor * budget.doubleValue("BudgetIntern");
      else
        budgetTotal += factor * budget.doubleValue("BudgetExtern");
    }

    return budgetTotal;
  }

  /** gets the cost of all jobs */
  public double getJobCost(boolean internal, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end, de.norvovex.pmkernel.cache.ComputationCache recalculateCache)
      throws DatastoreException {

    Application application = document.getApplication();

    // Direct jobs only, with access rights applied and standby jobs left out. Each job is then
    // reloaded without access control, and one that fails with an AccessException is logged and
    // skipped.
    CollectionDocument allJobs = getJobs(false, true, true, true);
    double cost = 0;

    for (int i = 0; i < allJobs.getDocumentCount(); i++) {
      DocumentLink jobLink = allJobs.getDocumentLink(i);
      jobLink.setAccessControl(false);

      Document job = null;
      try {
        job = application.getDocument(jobLink);
      }
      catch (AccessException ex) {
        application.log(ex);
        continue;
      }

      Job jobUtil = new Job(job);
      // The job helper prices its own time for the period, internally or externally.
      cost += jobUtil.getCostDouble(internal, begin, end, recalculateCache);
    }
    return cost;
  }

  /** Gets the total cost of all periodic costs */
  protected double getPeriodCost() {
    // Sums SumTotal of every PeriodCosts document linked to this project, regardless of dates.
    double cost = 0;

    Application application = document.getApplication();
    Query q = new Query();
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setDocumentType("PeriodCosts");
    q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));

    CollectionDocument allPeriodic = application.performQuery(q);

    for (int i = 0; i < allPeriodic.getDocumentCount(); i++) {
      Document periodicCost = allPeriodic.getDocument(i);
      cost += periodicCost.doubleValue("SumTotal");
    }
    return cost;
  }

  /**
   * Computes and returns the actual cost of this project so far.
   * 
   * @param deep If deep, all subprojects are also included
   * @param recalculateCache Cache for recalculating the exchange rate
   * @param jobTimes Hashtable with booked job times
   * @return The cost for this project
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache, Hashtable jobTimes)
          throws DatastoreException {
    // Whole-period variant that takes partial internal costs.
    return getTrackedCost(deep, true, null, null, recalculateCache, jobTimes);
  }

  public de.norvovex.projectile.Cost getTrackedCost(boolean deep, boolean partial,
      com.infodesire.v20.util.DateTime begin, com.infodesire.v20.util.DateTime end,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache, Hashtable jobTimes)
          throws DatastoreException {
    if (document == null)
      return null;

    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    // the jobs
    CollectionDocument allJobs = getJobs(deep, false, true, true);

    // The deep job list is loaded once and handed to getActualJobCost, which then skips loading
    // its own.
    Value actualCost = new Value(0.0);

    // jobs
    double[] jobCost = getActualJobCost(partial, begin, end, recalculateCache, jobTimes, allJobs, deep);

    // receipts
    double[] receiptCost = getActualReceiptCost(begin, end, deep);

    // drive
    double[] driveCost = getActualDriveCost(begin, end, deep);

    // travels
    double[] travelCost = getActualTravelCost(begin, end, deep);

    // item sheets
    double[] itemCost = getActualItemCost(begin, end, deep);

    // foreign invoices
    double[] foreignInvoiceCost = getActualForeignInvoiceCost(begin, end, deep);

    // direct costs
    double[] directCost = getActualDirectCost(begin, end, deep);

    // sum
    actualCost.setValue(jobCost[0] + receiptCost[0] + driveCost[0] + travelCost[0] + itemCost[0]
        + foreignInvoiceCost[0] + directCost[0]);
    Value externalCost = new Value(0.0);
    externalCost.setValue(jobCost[1] + receiptCost[1] + driveCost[1] + travelCost[1] + itemCost[1]
        + foreignInvoiceCost[1] + directCost[1]);
    // Actual figures go to the second and sixth constructor slots; the estimate slots stay null.
    return new de.norvovex.projectile.Cost(null, actualCost, null, null, null, externalCost, projectile);
  }

  /** Gets the whole cost including estimated and actual */
  public de.norvovex.projectile.Cost getCost(boolean deep,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache, Hashtable jobTimes)
          throws DatastoreException {
    // The tracked part takes partial internal costs; the estimate is read without access control.
    de.norvovex.projectile.Cost tracked = getTrackedCost(deep, recalculateCache, jobTimes);
    de.norvovex.projectile.Cost estimated = getEstimatedCost(deep, recalculateCache);

    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    // Estimates and actuals from the two results are put into one Cost in the same slot order used
    // above.
    return new de.norvovex.projectile.Cost(estimated.getInternalEstimated(), tracked.getInternalActual(), null,
        null, estimated.getExternalEstimatedNetto(), tracked.getExternalActualNetto(), projectile);
  }

  /**
   * Returns the cost of jobs only (job time * hourly rate). Optionally, the job cost of all subprojects is
   * also added. This method differs from getActualJobCost in the fact that it might be used for estimated
   * cost, too.
   */
  public de.norvovex.projectile.Cost getTotalJobCost(boolean deep, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end, de.norvovex.pmkernel.cache.ComputationCache recalculateCache,
      Hashtable jobTimes) throws DatastoreException {

    // Direct jobs with access rights; the actual part is computed for these only, and the project
    // filter of the fallback query stays on.
    CollectionDocument allJobs = getJobs(false, true);

    double estimatedInternal = getJobCost(true, begin, end, recalculateCache);
    double estimatedExternal = getJobCost(false, begin, end, recalculateCache);

    double[] actual = getActualJobCost(true, begin, end, recalculateCache, jobTimes, allJobs, false);
    double actualInternal = actual[0];
    double actualExternal = actual[1];

    // deep adds each direct subproject's own recursive result, so every level of the tree is
    // counted once.
    if (deep) {
      CollectionDocument subProjects = getSubprojects(false);

      for (int i = 0; i < subProjects.getDocumentCount(); i++) {
        Document sub = subProjects.getDocument(i);
        Project subUtil = new Project(sub);

        de.norvovex.projectile.Cost subCost =
            subUtil.getTotalJobCost(true, begin, end, recalculateCache, jobTimes);

        estimatedInternal += subCost.getInternalEstimated().doubleValue();
        estimatedExternal += subCost.getExternalEstimatedNetto().doubleValue();
        actualInternal += subCost.getInternalActual().doubleValue();
        actualExternal += subCost.getExternalActualNetto().doubleValue();
      }
    }
    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    return new de.norvovex.projectile.Cost(new Value(estimatedInternal), new Value(actualInternal), null,
        null, new Value(estimatedExternal), new Value(actualExternal), projectile);
  }

  /** Get time recording sheets cost */
  public double[] getActualJobCost(boolean partial, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end, de.norvovex.pmkernel.cache.ComputationCache recalculateCache,
      Hashtable jobTimes, CollectionDocument allJobs, boolean deep) throws DatastoreException {

    Projectile projectile = (Projectile) document.getApplication().getComponentOfType(Projectile.class);

    // Without a job list the direct jobs are used and deep is forced off, which keeps the fallback
    // booking query limited to this project.
    if (allJobs == null) {
      allJobs = getJobs(false, true);
      deep = false;
    }

    // With the consulting module's setting, AssessableTime replaces ActualTime both as stored
    // field and for bookings.
    ConsultingModule consultingModule = (ConsultingModule) application.getModule("Consulting");
    boolean takeAssessableTime = false;
    if (consultingModule != null) {
      takeAssessableTime = consultingModule.getConsultingConfig().getUseAssessableTime();
    }

    double[] cost = new double[2];
    cost[0] = 0;
    cost[1] = 0;
    String timeField = "ActualTime";
    if (takeAssessableTime)
      timeField = "AssessableTime";

    // Stored job times are used only without a period and only when the Job template has the
    // field.
    boolean useActualTime =
        (begin == null && end == null && application.getTemplate("Job").hasValue(timeField));

    // Hashtable that maps a job id to its associated external pay level

    Hashtable jobPricesExternal = new Hashtable();

    // Jobs whose time is neither stored nor cached in jobTimes are collected in jobPricesExternal,
    // keyed by Job string with their external hourly price. One booking query after the loop then
    // prices them all.
    for (int i = 0; i < allJobs.getDocumentCount(); i++) {
      Document job = allJobs.getDocument(i);
      Job jobUtil = new Job(job);

      double external;

      // One external hourly price per job serves stored, cached and booked time alike.
      external = jobUtil.getHourlyPriceExternal(recalculateCache, true);

      if (useActualTime) {
        if (!job.getValue(timeField).isNull()) {
          double jobTime = job.doubleValue(timeField);
          cost[1] += jobTime * external;
        }
        else {

          // projectile.getJobTime reads the cache for this job and period; null means it has not
          // been computed yet.
          Double jobTime = projectile.getJobTime(jobTimes, new DocumentLink(job), begin, end);
          if (jobTime == null) {
            jobPricesExternal.put(job.stringValue("Job"), new Double(external));
          }
          else
            cost[1] += jobTime.doubleValue() * external;
        }
      }
      else {
        Double jobTime = projectile.getJobTime(jobTimes, new DocumentLink(job), begin, end);
        if (jobTime == null) {
          jobPricesExternal.put(job.stringValue("Job"), new Double(external));
        }
        else
          cost[1] += jobTime.doubleValue() * external;
      }

      // Internal pay level
      boolean takeSalary = jobUtil.compareProjectEmployeeSociety(recalculateCache);
      
      // partial and a positive compareProjectEmployeeSociety take the salary; every other job
      // takes the full cost for the period.
      if( partial && takeSalary )
        cost[0] += jobUtil.getJobPricing(recalculateCache).getSalary(begin, end, null, recalculateCache);
      else
        cost[0] += jobUtil.getJobPricing(recalculateCache).getFullCost(begin, end, null, recalculateCache);      
      // Tracked resource time is charged at the resource price and counts only toward the external
      // cost.
      double resourceTime = Job.getTrackedResourceTime(job, begin, end);
      double resourcePrice = Job.getResourcePrice(job, recalculateCache);
      cost[1] += resourceTime * resourcePrice;

    }

    // The booking query runs only when some job's time had to come from bookings.
    if (jobPricesExternal.size() != 0) {
      Query q = new Query();
      q.setAccessControl(false);
      q.setDocumentType("TimeTracking");
      q.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
      q.setSpecialProperty("SQL_FieldRequired_2", new Value("Time"));

      q.setAccessControl(false);

      // Joins each TimeTracking to its Job record so Job fields can be used in filters.
      q.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));

      if (useActualTime)
        q.add(Query.exp("Job.ActualTime", "=", new Value((byte) 2)));
      if (begin != null)
        q.add(Query.exp("TimeTracking.Date", ">=", new Value(begin)));
      if (end != null)
        q.add(Query.exp("TimeTracking.Date", "<=", new Value(end)));
      // With deep the project filter is left out and bookings of any project come back;
      // iterateImpl ignores every job not in jobPricesExternal.
      if (!deep) {
        q.add("Job.Project", "=", new Value(document.createDocumentLink()));
      }

      // Streams the query result row by row. Each booking's price × time is added to cost[1],
      // which is the same array this method returns. The booked time is also recorded in jobTimes,
      // so later calls can read it from the cache.
      class IterateTimetrackings extends QueryResultIterator {

        private Hashtable jobPricesExternal;
        private boolean takeAssessableTime;
        private double cost[];
        private DateTime begin;
        private DateTime end;
        private Hashtable jobTimes;

        public IterateTimetrackings(Application application, Hashtable jobPricesExternal,
            boolean takeAssessableTime, double[] cost, DateTime begin, DateTime end, Hashtable jobTimes) {
          super(application, false);
          this.jobPricesExternal = jobPricesExternal;
          this.takeAssessableTime = takeAssessableTime;
          this.cost = cost;
          this.begin = begin;
          this.end = end;
          this.jobTimes = jobTimes;
        }

        public boolean iterateImpl(Document tt) {
          String job = tt.stringValue("Job");
          Double prices = (Double) jobPricesExternal.get(job);
          if (prices != null) {
            double time = 0;
            // Assessable time comes from the TimeTracking helper rather than a stored field.
            if (!takeAssessableTime)
              time = tt.doubleValue("Time");
            else {
              TimeTracking ttUtil = new TimeTracking(tt);
              time = ttUtil.getAssessableTime();
            }
            cost[1] += prices.doubleValue() * time;
            // add the job time to jobTimes of projectile
            addJobTime(jobTimes, tt.stringValue("Job"), begin, end, time);
          }
          return true;
        }
      }

      QueryResultIterator iterateTimeTrackings =
          new IterateTimetrackings(application, jobPricesExternal, takeAssessableTime, cost, begin, end, jobTimes);
      // The query runs on the default datastore, and the iterator receives each row as it comes.
      application.getDefaultDatastore().query(q, iterateTimeTrackings);

      // now we have jobTimes. Apply these to cost
      projectile.applyJobTimes(jobTimes, begin, end);
    }
    return cost;
  }

  /** Gets the total cost of all periodic costs, but only those that occured so far */
  protected double getActualPeriodCost() {
    // Charges every PeriodCosts entry once per period begun up to now, stopping after DateEnd.
    double cost = 0;

    Application application = document.getApplication();
    Query q = new Query();
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setDocumentType("PeriodCosts");
    q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(
        document))));

    CollectionDocument allPeriodic = application.performQuery(q);
    for (int i = 0; i < allPeriodic.getDocumentCount(); i++) {
      Document periodicCost = allPeriodic.getDocument(i);
      int periods = 0;
      DateTime now = new DateTime();

      DateTime begin = periodicCost.dateTimeValue("DateBegin");
      DateTime end = periodicCost.dateTimeValue("DateEnd");

      DateTime actual = new DateTime(begin);

      // period field codes passed to DateTime.add
      int periodType = -1;
      int periodMultiplier = 1; // normally, one period per period

      // Period names map to field codes for DateTime.add; Quartal reuses the monthly code with
      // three steps. Any other name leaves periodType at -1 and charges nothing.
      String periodTypeString = periodicCost.stringValue("Period");
      if (periodTypeString.equals("Daily"))
        periodType = 6;
      if (periodTypeString.equals("Weekly"))
        periodType = 3;
      if (periodTypeString.equals("Monthly"))
        periodType = 2;
      if (periodTypeString.equals("Quartal")) {
        periodType = 2;
        periodMultiplier = 3;
      }
      if (periodTypeString.equals("Yearly"))
        periodType = 1;

      // The period starting at DateBegin counts as soon as it begins. Example: monthly from day 15
      // of a month, with now on day 20 two months later: the start, one month on and two months on
      // are each not after now, so 3 periods are charged.
      while (periodType != -1 && actual.compare(now) != 1) {
        if (actual.compare(end) == 1)
          break;
        actual.add(periodType, periodMultiplier);
        periods++;
      }

      cost += periodicCost.doubleValue("AmountTotal") * periods;
    }

    return cost;
  }
  
  /** Gets the total cost made for all receipts */
  public double[] getActualReceiptCost() {
    // Whole-period, project-only variant.
    return getActualReceiptCost(null, null, false);
  }
  
  /** Gets the total cost made for all receipts */
  public double[] getActualReceiptCost(DateTime begin, DateTime end, boolean deep) {
    // Sums receipts matched by the Travel expression and the optional Date bounds; Amount gives
    // index 0, internal, and AmountTotal gives index 1, external.
    double[] cost = new double[2];
    cost[0] = 0;
    cost[1] = 0;

    Vector queryExpressions = new Vector();
    
    QueryExpression expression1 =
      new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);

    if( begin != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));      
    }
    if( end != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));      
    }
    
    Vector queryProjectExpressions = new Vector();    
    // No project restriction is passed, so the project and, with deep, every subproject
    // contribute.
    CollectionDocument allReceipt = getActualOfType(deep, false, "Receipt", queryProjectExpressions, queryExpressions);

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      cost[0] += receipt.doubleValue("Amount");
      cost[1] += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  /** Gets the total cost made for all receipts */
  public double getActualReceiptCost(boolean internal) {
    // Single-figure variant over this project's receipts, with access control on and no period.
    double cost = 0;

    Vector queryExpressions = new Vector();
    QueryExpression expression1 =
        new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);

    Vector queryProjectExpressions = new Vector();
    CollectionDocument allReceipt =
        getActualOfType(false, true, "Receipt", queryProjectExpressions, queryExpressions);

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      if (internal)
        cost += receipt.doubleValue("Amount");
      else
        cost += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  /** Gets the total cost made for all direct cost items */
  public double[] getActualDirectCost() {
    // Whole-period, project-only variant.
    return getActualDirectCost(null, null, false);
  }
  
  /** Gets the total cost made for all direct cost items */
  public double[] getActualDirectCost(DateTime begin, DateTime end, boolean deep) {
    // Sums DirectCost documents within the optional Date bounds; Amount gives the internal and
    // AmountTotal the external figure.
    double[] cost = new double[2];
    cost[0] = 0;
    cost[1] = 0;

    Vector queryExpressions = new Vector();
    if( begin != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));      
    }
    if( end != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));      
    }
    
    CollectionDocument allReceipt = getActualOfType(deep, false, "DirectCost", null, queryExpressions);

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      cost[0] += receipt.doubleValue("Amount");
      cost[1] += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  
  /** Gets the total cost made for all direct cost items */
  public double getActualDirectCost(boolean internal) {
    double cost = 0;

    // No Date bounds, access control on, this project only.
    CollectionDocument allReceipt = getActualOfType(false, true, "DirectCost");

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      if (internal)
        cost += receipt.doubleValue("Amount");
      else
        cost += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  /** Gets the total cost made for all driving related documents */
  public double[] getActualDriveCost(DateTime begin, DateTime end, boolean deep) {

    Vector queryExpressions = new Vector();
    QueryExpression expression1 =
        new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);
    
    // Travel.getIntervalQuery builds the period condition on DriveBegin and DriveEnd; null means
    // no condition is added.
    QueryExpression timeFrameExpression = Travel.getIntervalQuery(begin, end, "DriveBegin", "DriveEnd");
    if( timeFrameExpression != null ) {
      queryExpressions.add(timeFrameExpression);
    }

    Vector queryProjectExpressions = new Vector();
    CollectionDocument allDocuments =
        getActualOfType(deep, false, "Drive", queryProjectExpressions, queryExpressions);

    double[] sum = new double[2];
    sum[0] = 0;
    sum[1] = 0;
    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Drive documentUtil = new Drive(document);

      // driveCost of the drive's alternative returns internal at index 0 and external at index 1;
      // it is computed once per index.
      sum[0] += documentUtil.driveCost(documentUtil.getAlternative())[0];
      sum[1] += documentUtil.driveCost(documentUtil.getAlternative())[1];
    }

    return sum;
  }

  /** Gets the total cost made for all driving related documents */
  public double getActualDriveCost(boolean internal) {

    // Single-figure variant: this project only, access control on, no period.
    Vector queryExpressions = new Vector();
    QueryExpression expression1 =
        new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);

    Vector queryProjectExpressions = new Vector();
    CollectionDocument allDocuments =
        getActualOfType(false, true, "Drive", queryProjectExpressions, queryExpressions);

    double sum = 0;
    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Drive documentUtil = new Drive(document);

      if (internal)
        sum += documentUtil.driveCost(documentUtil.getAlternative())[0];
      else
        sum += documentUtil.driveCost(documentUtil.getAlternative())[1];
    }

    return sum;
  }
  
  /** Gets the total cost made for all travelings */
  public double[] getActualTravelCost() {
    // Whole-period, project-only variant.
    return getActualTravelCost(null, null);
  }
  
  /** Gets the total cost made for all travelings */
  public double[] getActualTravelCost(DateTime begin, DateTime end) {
    return getActualTravelCost(begin, end, false);
  }

  /** Gets the total cost made for all travelings */
  public double[] getActualTravelCost(DateTime begin, DateTime end, boolean deep) {

    // Travels use TimeBegin and TimeEnd for the period and leave out excluded clearance states;
    // see getActualTravels.
    CollectionDocument allDocuments = getActualTravels(deep, false, begin, end);
    double[] sum = new double[2];
    sum[0] = 0;
    sum[1] = 0;

    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Travel documentUtil = new Travel(document);
      // travelCost returns internal at index 0 and external at index 1.
      sum[0] += documentUtil.travelCost()[0];
      sum[1] += documentUtil.travelCost()[1];
    }

    return sum;
  }

  /** Gets the total cost made for all travelings */
  public double getActualTravelCost(boolean internal) {

    // Single-figure variant: this project only, no access control, no period.
    CollectionDocument allDocuments = getActualTravels(false, false);
    double sum = 0;

    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Travel documentUtil = new Travel(document);

      if (internal)
        sum += documentUtil.travelCost()[0];
      else
        sum += documentUtil.travelCost()[1];
    }

    return sum;
  }

  /** Gets the total cost made for all item sheets */
  public double[] getActualItemCost() {
    // Whole-period, project-only variant.
    return getActualItemCost(null, null, false);
  }

  /** Gets the total cost made for all item sheets */
  public double[] getActualItemCost(DateTime begin, DateTime end, boolean deep) {
    Application application = document.getApplication();

    // Item sheets within the optional Date bounds, without access control.
    CollectionDocument allDocuments = getActualItemSheets(deep, false, begin, end);
    double[] sum = new double[2];
    sum[0] = 0;
    sum[1] = 0;

    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      ItemSheet itemUtil = new ItemSheet(document);

      // A sheet whose price lookup fails is logged and skipped. If the external price fails after
      // the internal one, only the internal part is added.
      try {
        sum[0] += itemUtil.getPriceInternal();
        sum[1] += itemUtil.getPriceExternal();
      }
      catch (DatastoreException ex) {
        application.log(ex);
      }
      catch (AccessException ex) {
        application.log(ex);
      }
    }

    return sum;
  }

	// ===================================================================================================
	/* methods */


	/**
	 * 
	 * @param internal
	 *            Interne oder externe Preise?
	 */
	public double getActualItemCost(boolean internal) {
		// Same sum over this project's own item sheets, without access control and without a
		// period, choosing one side.
		Application application = document.getApplication();

		// Get all item sheets of this project
		CollectionDocument itemsheets = getActualItemSheets(false, false);

		double sum = 0.0;

		// Sum up the prices of all item sheets
		for (int i = 0; i < itemsheets.getDocumentCount(); i++) {
			Document doc = itemsheets.getDocument(i);
			ItemSheet itemUtil = new ItemSheet(doc);
			try {
				if (internal)
					sum += itemUtil.getPriceInternal();
				else
					sum += itemUtil.getPriceExternal();
			} catch (DatastoreException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}
		}
		return sum;
	}



    /**
     * Returns the internal (index 0) and external (index 1) foreign invoice cost of this project.
     */
    public double[] getActualForeignInvoiceCost () {
        // Whole-period, project-only variant.
        return getActualForeignInvoiceCost(null, null, false);
    }


    /**
     * Sums the lines of BILLED foreign invoices, optionally bounded by invoice date;
     * AmountInternal fills index 0 and AmountExternal index 1.
     */
    public double[] getActualForeignInvoiceCost(DateTime begin, DateTime end, boolean deep) {
        // Get all foreignInvoiceLines of this project
        CollectionDocument foreignInvoiceLines = getActualForeignInvoiceLines(deep, false, begin, end);

        double[] sum = new double[2];
        sum[0] = 0.0;
        sum[1] = 0.0;

        // Sum up the amounts of all foreignInvoiceLines
        for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++) {
            Document doc = foreignInvoiceLines.getDocument(i);
            sum[0] += doc.doubleValue("AmountInternal");
            sum[1] += doc.doubleValue("AmountExternal");
        }
        return sum;
    }

    /**
     * Single-figure variant: this project only, no access control, no period.
     */
    public double getActualForeignInvoiceCost(boolean internal) {
		// Get all foreignInvoiceLines of this project
		CollectionDocument foreignInvoiceLines = getActualForeignInvoiceLines(false, false);

		double sum = 0.0;

		// Sum up the amounts of all foreignInvoiceLines
		for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++) {
			Document doc = foreignInvoiceLines.getDocument(i);
			if (internal)
				sum += doc.doubleValue("AmountInternal");
			else
				sum += doc.doubleValue("AmountExternal");
		}
		return sum;
	}


	/**
	 * Unbilled receipts for an invoice, as selected by getPositionsForInvoice with travel checking
	 * on.
	 */
	public CollectionDocument getReceiptsForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true, "Receipt" ); }
	
	
	public CollectionDocument getDrivesForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true, "Drive" ); }


	public CollectionDocument getItemSheetsForInvoice( boolean deep )
	{ 
        return getPositionsForInvoice( deep, true, "ItemSheet" );
    }


	public CollectionDocument getForeignInvoiceLinesForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true, "ForeignInvoiceLine" ); }


	public CollectionDocument getTravelsForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true , "Travel" ); }
	
	
	public CollectionDocument getJobsForInvoice( boolean deep )
	{ return getPositionsForInvoice( deep, true , "Job" ); }


	/**
	 * Gets the positions of the specified type which are unbilled.
	 * 
	 * @param	deep							Also gather positions from subprojects?
	 * @param	checkTravels                   Cashup only when no travel selected to prevent double invoicing (only relevant for receipts and drives)
	 * @param	type							Specifies the position type to address (corresponds to querried documenttype).
	 *
     * Call hierarchy looks like this:
     *  getPositionsForInvoice(boolean, boolean, String)
     *      returns getActualOfType(boolean, boolean, String)
     *          returns getActualOfType(boolean, boolean, String, List, List)
	 *
     * @return	The subordinate documents (what type ever is previously defined
     *           with the parameter type)
     */
	public CollectionDocument getPositionsForInvoice( boolean deep,
                                                      boolean checkTravels,
                                                      String type ) {
		// Get all positions of specified type
		CollectionDocument positions = getActualOfType( deep, true, type );
		// Removal happens on a second list so the loop over the original keeps stable indexes;
		// that second list replaces Entries at the end.
		ValueList collOld = positions.collectionValue( "Entries" );
		ValueList collNew = new ValueListImpl(positions.collectionValue( "Entries" ));
		
		// Do full load of all positions
		for( int i = 0; i < collOld.size(); i++ ) {
			Value positionKey = new Value( collOld.get( i ).documentLinkValue() );
			DocumentLink link = positionKey.documentLinkValue();
			Document positionDoc = null;
			try {
				// A position that cannot be loaded is logged and stays in the result.
				positionDoc = application.getDocument( link );
			} catch( DatastoreException de ) {
				application.log( de );
			} catch( AccessException ae ) {
				application.log( ae );
			}
			if( positionDoc != null ) {
				boolean cashUp = false;
				boolean hasTravel = false;
				// Determine cash-up and travel state depending on the position type
				if( type.equals( "Receipt" ) ) {
					Receipt receiptUtil = new Receipt( positionDoc );
					cashUp = receiptUtil.isCashUp();
					hasTravel = checkTravels && receiptUtil.getTravel() != null;
				} else if( type.equals( "Drive" ) ) {
					Drive driveUtil = new Drive( positionDoc );
					cashUp = driveUtil.isCashUp();
					hasTravel = checkTravels && driveUtil.getTravel() != null;
				} else if( type.equals( "Travel" ) ) {
					Travel travelUtil = new Travel( positionDoc );
					cashUp = travelUtil.isCashUp();
					hasTravel = false;
				} else if( type.equals( "ItemSheet" ) ) {
					ItemSheet itemSheetUtil = new ItemSheet( positionDoc );
					cashUp = itemSheetUtil.isCashUp();
					hasTravel = false;
				} else if( type.equals( "ForeignInvoiceLine" ) ) {
					ForeignInvoiceLine foreignInvoiceLineUtil = new ForeignInvoiceLine( positionDoc );
					cashUp = foreignInvoiceLineUtil.isCashUp();
					hasTravel = false;
				} else if( type.equals( "Job" ) ) {
					cashUp = false;
					hasTravel = false;
				}
				
				if( hasTravel || cashUp ) {
					// ... then remove position
					int found = collNew.find( positionKey );
					if( found > -1 )
						collNew.remove( found );
				}
			}
		}
		
		// Return
		positions.setValue( "Entries", collNew );
		return positions;
	}
	
	
	/**
	 * Gets all receipts related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualReceipts( boolean deep )
	{ return getActualOfType( deep, true, "Receipt" ); }


	/**
	 * Gets all drives related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualDrives( boolean deep )
	{ return getActualOfType( deep, true, "Drive" ); }


	/**
	 * Gets all travels related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualTravels( boolean deep )
	{ return getActualOfType( deep, true, "Travel" ); }


	/**
	 * Gets all budgets related to this project (and, if deep, its subprojects).
	 */
	public CollectionDocument getActualBudgets( boolean deep )
	{ return getActualOfType( deep, true, "Budget" ) ;}
    
    
    /**
     * Gets all resourceusages related to this project (and, if deep, its subprojects).
     */
    public CollectionDocument getActualResourceUsages( boolean deep )
    { return getActualOfType( deep, true, "ResourceUsage" ) ;}



    /**
     * Gets all foreignInvoiceLines related to this project (and, if deep, its subprojects).
     */
    public CollectionDocument getActualForeignInvoiceLines( boolean deep )
    { return getActualOfType( deep, true, "ForeignInvoiceLine" ) ; }

    public CollectionDocument getActualItemSheets( boolean deep )
    { return getActualOfType( deep, true, "ItemSheet" ) ;}


	/**
	 * Variants taking an explicit access-control flag.
	 */
	public CollectionDocument getActualReceipts( boolean deep, boolean useAccesSControl )
	{ return getActualOfType( deep, useAccesSControl, "Receipt" ); }

	public CollectionDocument getActualDrives( boolean deep, boolean useAccesSControl )
	{ return getActualOfType( deep, useAccesSControl, "Drive" ); }

    public CollectionDocument getActualTravels( boolean deep, boolean useAccesSControl )
    { return getActualTravels( deep, useAccesSControl, null, null ); }

    /**
     * The travel period condition uses TimeBegin and TimeEnd. The clearance-state exclusion from
     * TravelUtils is always added, with or without a period.
     */
    public CollectionDocument getActualTravels( boolean deep, boolean useAccesSControl, DateTime begin, DateTime end ) {
        Vector queryExpressions = new Vector();
        QueryExpression timeFrameExpression = Travel.getIntervalQuery(begin, end, "TimeBegin", "TimeEnd");
        if (timeFrameExpression != null) {
            queryExpressions.add(timeFrameExpression);
        }
        queryExpressions.add(TravelUtils.getExcludeClearanceStates());
        return getActualOfType(deep, useAccesSControl, "Travel", null, queryExpressions);
    }

	public CollectionDocument getActualBudgets( boolean deep, boolean useAccesSControl )
	{ return getActualOfType( deep, useAccesSControl, "Budget" ); }

    public CollectionDocument getActualForeignInvoiceLines( boolean deep, boolean useAccesSControl )
    { return getActualForeignInvoiceLines( deep, useAccesSControl, null, null ); }

	/**
	 * Gets the billed foreignInvoiceLines, restricted to the invoice date range if begin or end is given.
	 */
	public CollectionDocument getActualForeignInvoiceLines( boolean deep,
                                                            boolean useAccesSControl,
                                                            DateTime begin,
                                                            DateTime end  ) {
		Vector queryExpressions = new Vector();
        // Both branches keep only lines whose ForeignInvoice is BILLED. Once either begin or end
        // is given, the else branch adds the InvoiceDate bound of each one given.
        if (begin == null && end == null) {
            queryExpressions.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
            queryExpressions.addElement(Query.exp("ForeignInvoice.InvoiceStatus", "=",
                                                  new Value(InvoiceStatus.BILLED.toString())));
        } else {
            queryExpressions.addElement( Query.exp("Invoice", "->", "ForeignInvoice" ) );
            if (begin != null)
                queryExpressions.addElement( Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(begin)) );
            if (end != null)
                queryExpressions.addElement( Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)) );
            queryExpressions.addElement( Query.exp("ForeignInvoice.InvoiceStatus", "=",
                                                   new Value(InvoiceStatus.BILLED.toString())) );
        }
        return getActualOfType(deep, useAccesSControl, "ForeignInvoiceLine", null, queryExpressions);
    }

	public CollectionDocument getActualItemSheets(boolean deep, boolean useAccesSControl) {
		return getActualItemSheets(deep, useAccesSControl, null, null);
	}

	/**
	 * Gets the item sheets, restricted by their date to begin and end where given.
	 */
	public CollectionDocument getActualItemSheets(boolean deep,
												  boolean useAccesSControl,
												  DateTime begin,
												  DateTime end) {
		Vector queryExpressions = new Vector();
		if (begin != null) {
			queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));
		}
		if (end  != null) {
			queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));
		}
		return getActualOfType(deep, useAccesSControl, "ItemSheet", null, queryExpressions);
	}
	
	/**
	 * No restriction on projects or targets.
	 */
	protected CollectionDocument getActualOfType( boolean deep,
                                                  boolean useAccesSControl,
                                                  String type ) {
		return getActualOfType( deep, useAccesSControl, type, null, null);
	}


    /**
     * Gathers the documents of the given type belonging to this project (and, if deep, its subprojects).
     *
     * @param deep                      Also relevant data of subprojects wanted?
     * @param useAccesSControl          Use the access control features of the datastore?
     * @param type                      Navigates to the well defined document type to query.
     * @param querySubProjects          Query expressions restricting the projects taken into account.
     * @param queryTarget               Query expressions restricting the target collection query.
     * @return non-null collection of covered documents
     */
    public CollectionDocument getActualOfType(boolean deep,
                                              boolean useAccesSControl,
                                              String type,
                                              List<QueryExpression> querySubProjects,
                                              List<QueryExpression> queryTarget) {
		 // subQ is never run as a query. evaluateDocument tests each project document against the
		 // querySubProjects conditions, so only projects that pass contribute their documents.
		 Projectile projectile =
				(Projectile)application.getComponentOfType( Projectile.class );
		// Create query for subprojects if needed
		Query subQ = new Query();
		subQ.setSpecialProperty("SQL_LoadAll", new Value(true));
		if( querySubProjects != null ) {
			for( int i = 0; i < querySubProjects.size(); i++ )
				subQ.addQueryExpression( querySubProjects.get( i ) );
		}
		
		List<DocumentLink> allProjects = new ArrayList<DocumentLink>();
		// The project itself goes through the same test, so a restrictive condition can exclude it
		// too.
		if( subQ.evaluateDocument( document ) )
			allProjects.add( new DocumentLink( document ) );
		// Check deep projects
		if( deep ) {
			// Subprojects are gathered with collections and with the caller's access setting.
			CollectionDocument subProjects = getSubprojects( true, useAccesSControl );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				Document subProject = subProjects.getDocument( i );
				// check subproject
				if( subQ.evaluateDocument( subProject ) )
					allProjects.add( new DocumentLink( subProject ) );
			}
		}
		
		// One Project = link condition per project, split into packages that bulkLoad runs and
		// merges into one result.
		Vector queryPackages = projectile.getQueryPackages( "Project", "=", allProjects );
		Query q = new Query();
		q.setAccessControl( useAccesSControl );
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		q.setDocumentType( type );
		// Restrict the target documents
		if( queryTarget != null ) {
			for( int i = 0; i < queryTarget.size(); i++ )
				q.addQueryExpression( queryTarget.get( i ) );
		}
		// Do bulk load
		CollectionDocument data = projectile.bulkLoad( q, queryPackages );
		
		return data;
	}



	// # ============================================================================================== #
	//                  S U B P R O J E C T S
	// # ============================================================================================== # 
	


	
	public CollectionDocument getSubprojects( boolean deep )
    { return getSubprojects( deep, true ); }
	

    /**
     * Gathers recursively the subprojects of a project.
     *
     * @param deep                 Navigate down the hierarchy to any level.
     * @param useAccessRights      Use the access control features of the datastore?
     * @return                     a collection of project documents
     *                             of one or more levels.
     */
	public CollectionDocument getSubprojects( boolean deep, boolean useAccessRights ) {
		return getSubprojects( deep, useAccessRights, true );
	}


    /**
     * Please note that there is a deep and a flat part of this method!
     *
     * @param loadCollections          Load all collections of the found projects?
     */
	public CollectionDocument getSubprojects( boolean deep,
                                              boolean useAccessRights,
                                              boolean loadCollections ) {
		// A missing document, or one the application is deleting, yields an empty collection
		// instead of reading its links.
		if( document == null || application.isDeleting( document ) )
			// test added as project may be in process of deletion
			return new CollectionDocumentImpl( application );
		else {
			Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
			
			// Deep subprojects get the hard way... ;-)
			if( deep ) {
				// Get "flat" subprojects and add
				CollectionDocument subProjects = getSubprojects( false, useAccessRights );
				// Get the subProjects doclinks
				ValueList directSubs = document.collectionValue( "Subprojects" );
				// Breadth-first walk: currentSubs holds one level's links, and each round loads
				// the projects whose ParentProject is among them, which become the next level. The
				// first level came from the flat call above, so queries start with grandchildren.
				// The loop ends on the first round that finds none.
				Vector currentSubs = new Vector();
				for( int i = 0; i < directSubs.size(); i++ )
					currentSubs.add( directSubs.get( i ).documentLinkValue() );
				
				Query q = new Query();
				q.setAccessControl( useAccessRights );
				q.setType( "Project" );
				// Run query deep with mapping document
				if( loadCollections )
					q.setSpecialProperty("SQL_LoadAll", new Value(true));
				else {
					// Without collections, each key field of this project's document is named in a
					// SQL_FieldRequired_<index> property instead of SQL_LoadAll.
					for( int i = 0; i < this.document.size(); i++ )
						// In case of non-collection loading, add required fields
						if( this.document.isKey( i ) )
							q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(this.document.getName( i )));
				}
				
				while( currentSubs.size() > 0 ) {
					Vector queryPackages = projectile.getQueryPackages( "ParentProject", "=", currentSubs );
					CollectionDocument deepSubs = projectile.bulkLoad( q, queryPackages );
					// Add subprojects
					subProjects.add( deepSubs, false );
					// Set new subs
					currentSubs = new Vector();
					for( int i = 0; i < deepSubs.getDocumentCount(); i++ )
						currentSubs.add( deepSubs.getDocumentLink( i ) );
				}
				return subProjects;
			} else {
				// get doclinks
				ValueList localSubCollA = document.collectionValue( "Subprojects" );
				// No link means no load at all.
				if( localSubCollA.size() == 0 )
					return new CollectionDocumentImpl( application );

				CollectionDocument localSubA = new CollectionDocumentImpl( application );
				for( int i = 0; i < localSubCollA.size(); i++ ) {
					DocumentLink subLink = localSubCollA.get( i ).documentLinkValue();

					Document subProjectDoc = null;
					try {
						// On this level links are loaded without access control whatever
						// useAccessRights says, and loadCollections plays no part. Subprojects
						// that fail to load are logged and left out.
						subLink.setAccessControl( false );
						subProjectDoc = application.getDocument( subLink );
						localSubA.addDocument( subProjectDoc, (byte) 1 );
					} catch( AccessException ex ) {
						application.log( ex );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
				return localSubA;
			}
		}
	}
	
	
	/**
	 * Gathers all jobs belonging to this project and its subprojects
     *
     * @param deep                 If yes, deep query with all substructures of the current project,
     *                             otherwise just the first level of subordinates belonging to the current.
	 */
	/**
	 * Loads and returns a collection of all local jobs of this project and its
	 * sub-projects.
	 */
	public CollectionDocument getJobs( boolean deep )
	{ return getJobs( deep, true ); }


	public CollectionDocument getJobs( boolean deep, boolean useAccessRights )
	{ return getJobs( deep, useAccessRights, true, false ); }


	public CollectionDocument getJobs( boolean deep, boolean useAccessRights,
									   boolean loadCollections, boolean ignoreStandbyJobs ) {
		// abort irregular scenarios
		if( document == null )
			return null;

		// Without a StandbyMode field in the Job template there is nothing to filter on, so the
		// standby flag is dropped.
		DocumentTemplate jobTemplate = this.application.getTemplate( "Job" );
		if (!jobTemplate.hasValue("StandbyMode"))
			ignoreStandbyJobs = false;
		
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );

		// create result collection
		CollectionDocument jobs = new CollectionDocumentImpl( application );

		// next run in two variants: deep or flat
		if( deep ) {
			// All subprojects are fetched without access control and without collections; only
			// their links are needed for the Job query.
			CollectionDocument subProjectsPlusCurr = this.getSubprojects( true, false, false );
			
			// Get all projects as vector of documentLinks
			Vector subProjects = new Vector();
			for( int i = 0; i < subProjectsPlusCurr.getDocumentCount(); i++ )
				subProjects.add( subProjectsPlusCurr.getDocumentLink( i ) );
			// The current project joins the list so its own jobs come back in the same bulk query.
			subProjects.add( new DocumentLink( document ) );// add current project
			
			// Run sub queries
			Query q = new Query();
			q.setType( "Job" );
			q.setAccessControl( useAccessRights );
			// Job.getStandbyExpression keeps standby jobs out of the query result.
			if( ignoreStandbyJobs ) {
				q.add (Job.getStandbyExpression());
			}
			if( loadCollections )
				q.setSpecialProperty("SQL_LoadAll", new Value(true));
			else {
				for( int i = 0; i < this.document.size(); i++ )
					// In case of non-collection loading, add required fields
					if( this.document.isKey( i ) )
						q.setSpecialProperty("SQL_FieldRequired_" + i, new Value(this.document.getName( i )));
			}
			// Jobs of every project in the list, with the caller's access setting, merged into the
			// result.
			jobs.add( projectile.bulkLoad( q, projectile.getQueryPackages( "Project", "=", subProjects ) ), false );
			return jobs;
		} else { // not deep
			ValueList localJobs = document.collectionValue( "Jobs" );
			if( localJobs.size() == 0 )
				return jobs;

			for( int i = 0; i < localJobs.size(); i++ ) {
				DocumentLink jobLink = localJobs.get( i ).documentLinkValue();
				// In the flat branch jobs are loaded without access control whatever
				// useAccessRights says; links that fail to load are skipped without logging.
				if(jobLink != null) {
					jobLink.setAccessControl(false);// don't use access control now

					// get document - skip it if rights not given,
					// add doc to resultset if successfully loadable
					Document job = null;
					try {
						job = application.getDocument(jobLink);
					} catch (AccessException ex) {
						continue;
					} catch (DataNotFoundException ex) {
						continue;
					}
					// A job is kept unless standby filtering is on and its StandbyMode matches the
					// STANDBY value.
					if (!ignoreStandbyJobs || !job.getValue( "StandbyMode" ).compareTo((byte) 6, new Value( StandbyMode.STANDBY.toString() ))) {
						jobs.addDocument(job);
					}
				}
			}
			return jobs;
		}
	}
	
	
	/**
	 * Gathers all milestones belonging to this project and its subprojects
	 */
	public CollectionDocument getMilestones( boolean deep )
	{ return getMilestones( deep, true ); }
	
	
	/**
	 * Deep gathers the whole subproject tree first and adds each one's local milestones, then this
	 * project's own. Each subproject is asked only for its flat list, so nothing is counted twice;
	 * that inner call always uses access control. Milestones that fail to load with the given
	 * access setting are skipped.
	 */
	public CollectionDocument getMilestones( boolean deep, boolean useAccessRights ) {
		if( document == null )
			return null;
		
		// Get title from current doc
		CollectionDocument milestones = new CollectionDocumentImpl( application,
                                                                    document.getDisplayName() + " milestones" );
		// Check subprojects
		if( deep ) {
			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );
				// fullload
				Document subProject = null;
				try {
					subProject = application.getDocument(projectLink);
				} catch (AccessException ex) {
					continue;
				} catch (DataNotFoundException ex) {
					continue;
				}
				Project subProjectUtil = new Project(subProject);
				milestones.add(subProjectUtil.getMilestones(false), false);
			}
		}

		// Get local milestones
		ValueList localMs = document.collectionValue( "Milestones" );
		if( localMs.size() == 0 )
			return milestones;

		for( int i = 0; i < localMs.size(); i++ ) {
			DocumentLink msLink = localMs.get( i ).documentLinkValue();
			msLink.setAccessControl( useAccessRights );
			// fullload
			Document milestone = null;
			try {milestone = application.getDocument( msLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
			milestones.addDocument(milestone);
		}
		return milestones;
	}
	
	
	/**
	 * Gathers all budgets belonging to this project and its subprojects
	 */
	public CollectionDocument getBudgets( boolean deep )
	{ return getBudgets( deep, true ); }
	

	/**
	 * Same pattern as getMilestones for budgets: the whole tree's local budgets, then this
	 * project's. Here the access setting is also passed to each subproject's flat call.
	 */
	public CollectionDocument getBudgets( boolean deep, boolean useAccessRights ) {
		if( document == null ) {
			return null;
		}
		// create result-template
		Application application = document.getApplication();
		CollectionDocument budgets =
				new CollectionDocumentImpl( application,
                                            document.getDisplayName() + " budgets" );
		
		// Check subprojects
		if( deep ) {
			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );
				// fullload
				Document subProject = null;
				try {subProject = application.getDocument( projectLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
				Project subProjectUtil = new Project( subProject );
				budgets.add( subProjectUtil.getBudgets( false, useAccessRights ), false );
			}
		}

		// Get local budgets
		ValueList localBudgets = document.collectionValue( "Budgets" );
		if( localBudgets.size() == 0 ) {
			return budgets;
		}

		for( int i = 0; i < localBudgets.size(); i++ ) {
			DocumentLink budgetLink = localBudgets.get( i ).documentLinkValue();
			budgetLink.setAccessControl( useAccessRights );
			// fullload
			Document budget = null;
			try {budget = application.getDocument( budgetLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
			budgets.addDocument( budget );
		}
		return budgets;
	}


	/**
	 * Gathers all resourceusages belonging to this project and its subprojects
	 */
	public CollectionDocument getResourceUsages( boolean deep )
	{ return getResourceUsages( deep, true ); }


	/**
	 * Same pattern for resource usages, read from the Resources collection of each project.
	 */
	public CollectionDocument getResourceUsages( boolean deep, boolean useAccessRights ) {
		if( document == null )
			return null;

		// create result-template
		CollectionDocument resourceUsages =
				new CollectionDocumentImpl( application,
                                            document.getDisplayName() + " resource-usages" );
		
		// Check subprojects
		if( deep ) {
			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );
				// fullload
				Document subProject = null;
				try { subProject = application.getDocument( projectLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
				Project subProjectUtil = new Project( subProject );
				resourceUsages.add( subProjectUtil.getResourceUsages( false, useAccessRights ), false );
			}
		}

		// Get local resourceUsages
		ValueList localResourceUsages = document.collectionValue( "Resources" );
		if( localResourceUsages.size() == 0 )
			return resourceUsages;

		for( int i = 0; i < localResourceUsages.size(); i++ ) {
			DocumentLink ruLink = localResourceUsages.get( i ).documentLinkValue();
			ruLink.setAccessControl( useAccessRights );
			// fullload
			Document resourceUsage = null;
			try { resourceUsage = application.getDocument( ruLink );} catch (AccessException ex) {continue;} catch (DataNotFoundException ex) {continue;}
			resourceUsages.addDocument( resourceUsage );
		}
		return resourceUsages;
	}

	
	/**
	 * Gets parent doc, if available. By default access control is used.
	 */
	public Document getParent()
	{ return getParent( true ); }


	/**
	 * A parent that cannot be loaded is logged and null is returned, so callers see the same
	 * result as for a project without a parent.
	 */
	public Document getParent( boolean useAccessControl ) {
		if( document != null ) {
			Value temp = document.getValue( "ParentProject" );
			if( temp == null || temp.isNull() )
				return null;
			else {
				// Load parent with or without access control
				Application application = document.getApplication();
				DocumentLink parentLink = temp.documentLinkValue();
				parentLink.setAccessControl( useAccessControl );
				Document parent = null;
				try { parent = application.getDocument( parentLink );} catch (AccessException ex) {application.log( ex );} catch (DataNotFoundException ex) {application.log( ex );}

				return parent;
			}
		}
		
		return null;
	}


	public Document getTopProject()
	{ return getTopProject( true ); }

	/**
	 * Walks up the parent hierarchy of this project and returns the topmost project.
	 */
	public Document getTopProject( boolean useAccessControl ) {
		// Climbs ParentProject links until one is empty or cannot be loaded; the last project
		// reached is returned as the top.
		Document parent = document;
		Project parentUtil = new Project( parent );
		// Go up the hierarchy to get more general project
		while( parentUtil.getParent( useAccessControl ) != null ) {
			parent = parentUtil.getParent( useAccessControl );
			parentUtil = new Project( parent );
		}
		return parent;
	}


	/**
	 * Gets the level of the project within the hierarchy. The root project has level 1 (one!)
	 */
	public int getProjectLevel() {
		document.getApplication();
		// The root has level 1, and each ancestor adds one. Example: a project under a subproject
		// of a root project has two ancestors and level 3.
		int level = 1;
		
		Document parent = document;
		Project parentUtil = new Project( parent );
		// Go up the hierarchy to get more general project
		while( parentUtil.getParent( false ) != null ) {
			parent = parentUtil.getParent( false );
			parentUtil = new Project( parent );
			level++;
		}
		
		return level;
	}

	/**
	 * 
	 * Copies a projectpriority to all sub-projects
	 * 
	 */
	public boolean setPriority() {

		// Only a top project pushes its values down; a subproject, or a call without a document,
		// returns false.
		if ( document == null ) {

			return false;

		}


		Application application = document.getApplication();

		Value parentValue = document.getValue( "ParentProject" );
		if ( parentValue != null && !parentValue.isNull() ) {

			return false;

		}

		Value priority = document.getValue( "Priority" );
		Value costUnit = document.getValue( "CostUnit" );

		// The whole tree is updated, without access control.
		CollectionDocument allSubs = getSubprojects( true, false );
		if ( allSubs == null ) {

			return true;

		}

		for ( int i = 0; i < allSubs.getDocumentCount(); i++ ) {

			Document sub = allSubs.getDocument( i );
			sub.getValue( "Priority" ).setValue( priority );

			DocumentTemplate template = application.getTemplate( "Project" );
			// CostUnit is copied only when the template does not declare it as a collection field.
			if ( template.getField( "CostUnit" ).getProperty( "Collection" ) == null ) {

				sub.getValue( "CostUnit" ).setValue( costUnit );

			}

			try {

				// Each subproject is saved on its own; a failing save is logged and the others
				// still go on.
				sub.save( true );

			}
			catch ( DatastoreException ex ) {

				application.log( ex );

			}
			catch ( ApplicationException ex ) {

				application.log( ex );

			}

		}

		return true;

	}
	
	
	/**
	 * Get this projects budget in money units
	 */
	public double getBudget() {
		return document.doubleValue( "Budget" );
	}
	
	
	/**
	 * Calculates the budget
	 * 
	 * @param deep include sub-projects
	 * @param useAccessRights access rights
	 */
	public double getBudget( boolean deep, boolean useAccessRights ) {

		// Adds the Budget field of every project in the tree. Subprojects that cannot be loaded
		// with the access setting are silently left out, and a missing document gives 0.
		double budget = 0;

		if ( document == null ) {
			return 0.0;
		}
		budget = document.doubleValue( "Budget" );
		

		Application application = document.getApplication();

		if ( deep ) {

			CollectionDocument subProjects = getSubprojects( true, useAccessRights );
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {

				DocumentLink projectLink = subProjects.getDocumentLink( i );
				projectLink.setAccessControl( useAccessRights );

				Document subProject = null;
				try {

					subProject = application.getDocument( projectLink );
					budget += subProject.doubleValue( "Budget" );

				}
				catch ( AccessException ex ) {
				}
				catch ( DataNotFoundException ex ) {
				}

			}

		}

		return budget;

	}
	

	
	/**
	 * Get this projects customer document.
	 */
	public Document getCustomer() {
		return getCustomer( true );
	}
	
	
	/**
	 * Get this projects customer document.
	 */
	public Document getCustomer( boolean useAccessControl ) {

		if ( document == null ) {

			return null;

		}

		// The linked customer is loaded with the given access setting; failures are logged and
		// give null.
		Value temp = document.getValue( "Customer" );
		if ( temp == null || temp.isNull() ) {

			return null;

		}

		Application application = document.getApplication();

		DocumentLink parentLink = temp.documentLinkValue();
		parentLink.setAccessControl( useAccessControl );

		Document parent = null;
		try {

			parent = application.getDocument( parentLink );

		}
		catch ( AccessException ex ) {

			application.log( ex );

		}
		catch ( DataNotFoundException ex ) {

			application.log( ex );

		}

		return parent;

	}
	
	/**
	 * Get this projects contact document.
	 */
	public Document getContact() {
		return getContact( true );
	}
	
	
	
	
	/**
	 * Get this projects contact document.
	 */
	public Document getContact( boolean useAccessControl ) {

		if ( document == null ) {

			return null;

		}

		// The linked contact is loaded with the given access setting; failures are logged and give
		// null.
		Value temp = document.getValue( "Contact" );
		if ( temp == null || temp.isNull() ) {

			return null;

		}

		Application application = document.getApplication();

		DocumentLink parentLink = temp.documentLinkValue();
		parentLink.setAccessControl( useAccessControl );

		Document parent = null;
		try {

			parent = application.getDocument( parentLink );

		}
		catch ( AccessException ex ) {

			application.log( ex );

		}
		catch ( DataNotFoundException ex ) {

			application.log( ex );

		}

		return parent;

	}
	

	/**
	 * 
	 * Activates a project. If there are parent projects, they are also activated.
	 * Sub-projects of a project are not activated.
	 */
	public boolean activate( boolean force ) throws DatastoreException, ApplicationException {

		// Unless forced, this project and every ancestor must pass checkActivateUp before anything
		// changes.
		if ( !force ) {

			if ( !checkActivateUp() ) {

				// Rollen nicht vorhanden
				return false;

			}

		}

		// Das "normale" Projekt aktivieren
		if ( activateThis() ) {

			return true;

		}

		// M\u00FCssen Mutterprojekt auch aktivieren
		Document parent = getParent( false );
		// activateThis returns false, so control always goes on to the parent, which is activated
		// the same way up to the top. The result is true once the check has passed.
		if ( parent != null ) {

			Project parentUtil = new Project( parent );
			if ( parentUtil.activate( force ) ) {

				return true;

			}

		}

		return true;

	}


	/**
	 * 
	 * Interne Aktivierungsmethode
	 * Pr\u00FCft nicht mehr nach Rollen und aktiviert alle gleich!
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	protected void activateAllSubsInternal() throws DatastoreException, ApplicationException {

		// Depth first over direct subprojects. Each is marked ACTIVE in memory so
		// ProjectUtils.stateChange sees the old and new state, then its own subtree is handled.
		// Its final activateThis reloads, marks and saves it.
		CollectionDocument sub = getSubprojects( false, false );
		for ( int i = 0; i < sub.getDocumentCount(); i++ ) {

			Document subProject = sub.getDocument( i );

			subProject.setValue( "Active", ProjectActivity.ACTIVE.toString() );

			// A second document object for the same subproject, reloaded with notifications off,
			// stands for the stored state before the change.
			Document oldProject = new DocumentImpl( subProject, true, false );
			oldProject.setNotifyOn( false );
			try {

				oldProject.reload();

			}
			catch ( DatastoreException ex ) {

				application.log( ex );
				// A failed reload stops the whole pass, so later subprojects and this project stay
				// as they were.
				return;

			}

			ProjectUtils.stateChange( oldProject, subProject, null );

			Project handler = new Project( subProject );
			handler.activateAllSubsInternal();

		}

		// Zum Schluss erst mich selbst aktivieren
		activateThis();

	}


	/**
	 * 
	 * Reloads this project, sets it active and saves it.
	 * 
	 * @return always false
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	protected boolean activateThis() throws DatastoreException, ApplicationException {

		// Achtung, reload!
		document.reload();
		// Set after the reload, so the save writes the stored values plus the new state.
		document.setValue( "Active", ProjectActivity.ACTIVE.toString() );

		if ( document.hasValue( "Probability" ) ) {

			// Probability goes to 100 on activation wherever the field exists.
			document.setValue( "Probability", 100 );

		}

		document.save( true );


		return false;

	}


	/**
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public boolean activateAllSubs() throws DatastoreException, ApplicationException {

		// Needs enough access on the ancestors and on the whole subtree; the subprojects are
		// activated before this project and its ancestors.
		if ( !checkActivate() ) {

			return false;

		}

		// Zuerst alle untergeordneten Projekte
		activateAllSubsInternal();

		// Danach mich selbst aktivieren
		activate( true );

		return true;

	}


	protected boolean checkActivate() {

		if ( checkActivateUp() && checkActivateSubs() ) {

			return true;

		}

		return false;

	}



	protected boolean checkActivateUp() {

		// An access level below 3 refuses, and each ancestor is checked the same way.
		int access = document.getAccess();
		if ( access < 3 ) {

			return false;

		}

		Document parent = getParent( false );
		if ( parent != null ) {

			Project handler = new Project( parent );
			if ( !handler.checkActivateUp() ) {

				//  Rollen nicht vorhanden
				return false;

			}

		}

		return true;

	}


	protected boolean checkActivateSubs() {

		// This project and its whole subtree must reach the same access level.
		int access = document.getAccess();
		if ( access < 3 ) {

			return false;

		}

		CollectionDocument sub = getSubprojects( false, false );
		for ( int i = 0; i < sub.getDocumentCount(); i++ ) {

			Project handler = new Project( sub.getDocument( i ) );
			if ( !handler.checkActivateSubs() ) {

				return false;

			}

		}

		return true;

	}


	// Rekursiver aufruf, damit werden auch meine Unterprojekte \u00FCber den Workflow geschlossen, nicht nur direkt!
	protected void closeAllSubsInternal() throws DatastoreException, ApplicationException {

		// Mirror of activateAllSubsInternal: each subproject is marked CLOSED_LIVE for
		// stateChange, its subtree is closed, and its own closeThis saves it.
		CollectionDocument sub = getSubprojects( false, false );
		for ( int i = 0; i < sub.getDocumentCount(); i++ ) {

			Document subProject = sub.getDocument( i );

			subProject.setValue( "Active", ProjectActivity.CLOSED_LIVE.toString() );

			Document oldProject = new DocumentImpl( subProject, true, false );
			oldProject.setNotifyOn( false );
			try {

				oldProject.reload();

			}
			catch ( DatastoreException ex ) {

				application.log( ex );
				return;

			}

			ProjectUtils.stateChange( oldProject, subProject, null );

			Project handler = new Project( subProject );
			handler.closeAllSubsInternal();

		}

		// Erst zum Schluss mich selber schlie\u00DFen!!!
		closeThis();

	}


	protected void closeThis() throws DatastoreException, ApplicationException {

		// Aktionsstatus merken, um ihn im Fehlerfall wiederherzustellen
		boolean actionsActivated = document.getDatastore().actionsActivated();

		try {

			// Zu erledigende Jobs schlie\u00DFen
			CollectionDocument jobs = getJobs( false, false );
			for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

				Document job = jobs.getDocument( i );
				job.reload();

				Job handler = new Job( job );
				handler.close();

				job.save( true );

			}

			// Zu erledigende Meilensteine schlie\u00DFen
			CollectionDocument milestones = getMilestones( false, false );
			Iterator i = milestones.toList().iterator();

			while ( i.hasNext() ) {

				Document ms = (Document) i.next();
				ms.reload();

				Milestone handler = new Milestone( ms );
				handler.close();

				ms.save( true );

			}


			// Mich selber schlie\u00DFen
			document.setValue( "Active", ProjectActivity.CLOSED_LIVE.toString() );
			// A closed project has no remaining time.
			document.setValue( "TimeToCompletion", 0.0 );
			document.save( true );


		}
		catch ( DatastoreException ex ) {

			// On failure the remembered action state is restored and the error passes on; other
			// exceptions are wrapped in ApplicationException.
			document.getDatastore().activateActions( actionsActivated );
			throw ex;

		}
		catch ( ApplicationException ex ) {

			document.getDatastore().activateActions( actionsActivated );
			throw ex;

		}
		catch ( Exception ex ) {

			document.getDatastore().activateActions( actionsActivated );
			throw new ApplicationException( ex );

		}

		ComputationCache recalculateCache = ComputationCache.getInstance( application );
		// After a successful close only times are recalculated, and the parent is notified.
		hasChanged( false, true, recalculateCache, false, true );

	}


	public boolean closeAllSubs() throws DatastoreException, ApplicationException {

		// Needs access on the whole subtree; afterwards a ProjectClosedEvent is fired for this
		// project through the timed action manager.
		if ( !checkActivateSubs() ) {

			return false;

		}

		// Zuerst alle untergeordneten Projekte
		closeAllSubsInternal();

		// Ereignis "Projekt geschlossen" ausl\u00F6sen
		Server.getServer().getTimedActionManager().performEvent( document, new ProjectClosedEvent() );

		return true;

	}

	
	/**
	 * Get this projects managers.
	 * 
	 * @return List of managers.
	 */
	public Collection getProjectManagers() {
    
		Application application = document.getApplication();
		
	// Builds the displayed manager list: unit managers first, then the project's own
	// ProjectManagers. Each link is captioned with the employee and the caption of their Function.
	Value projectManagerValue = document.getValue("ProjectManagers");
    // Create ProjectManagers structure, if it does not yet exist.
    if (projectManagerValue == null) {
      projectManagerValue = new Value((byte) 7);
    }
    
    // Are there already managers on the project?
    if (projectManagerValue.isNull()) {
      // No, create new empty list.
      projectManagerValue.setValue(new ValueListImpl(document.getApplication()));
    }

    // Copy list of project managers.
    ValueList projectTeam = new ValueListImpl(projectManagerValue.collectionValue());

    // Create a temporary list.
    ValueList temp = new ValueListImpl(projectTeam);
    // Clear result list.
    projectTeam.clear();

    // Add managers from organization units to list.
    projectTeam.add(projectManagersFromUnit(), false, (byte) 1);
    // Add manually added project managers to list.
    projectTeam.add(temp, false, (byte) 1);

    // Read documents from DocumentLinks for every list entry
    for (int i =0 ; i < projectTeam.size(); i++) {
      // Get current list entry
      DocumentLink employeeLink = projectTeam.get(i).documentLinkValue();
      // An employee that cannot be loaded stays in the list with its previous caption.
      Document employee = null;
      employeeLink.setAccessControl(false);
        // Read document from document link
        try {
        	employee = application.getDocument(employeeLink);
        }
        catch (AccessException e) {
          application.log(e);
          continue;
        }
        catch (DatastoreException e) {
          application.log(e);
          continue;
        }
      // Change caption of document link to "<Name> (<Role>)"
      employeeLink.setCaption(employee.stringValue("Employee") + " (" + application.getCaption("Value.Function", employee.stringValue("Function")) + ")");
      // Re-set document link.
      projectTeam.get(i).setValue((DocumentLink)null);
      projectTeam.get(i).setValue(employeeLink);
    }

    // Return resulting list
    return (Collection) projectTeam;
  }

  
  
  

  /**
   * Retrieve managers from this projects business unit.
   * 
   * @return List of managers.
   */
  protected ValueList projectManagersFromUnit() {
    
    // Collects the UnitManager of the project's unit and of every unit above it, returned
    // top-down. Example: department, division, company are collected in that order and returned as
    // company, division, department.
    Application application = document.getApplication();
    
    // Create list of projects managers (resulting list).
    ValueList team = new ValueListImpl(application);
    // Create temporary list in which manager links are collected.
    Vector tempTeam = new Vector();
    
    // Iterate over all parent organization units.
    Unit unitUtil;
    // unitUtil is set inside the body, so each step reads the parent of the unit just handled.
    for (Document unit = getUnit(); unit != null; unit = unitUtil.getParent()) {
      // Create Org unit instance; 
      unitUtil = new Unit(unit);

      if (unit.hasValue("UnitManager")) {
        // Add current project manager to list.
        tempTeam.addElement(new Value(unit.documentLinkValue("UnitManager")));
      }

    }
    // 'Twist' temporary list, add values to final list.
    for (int i = tempTeam.size(); i > 0; i--) {
      team.add( (Value) tempTeam.elementAt(i - 1), (byte) 1);
    }
    
    return team;
  }
  
  
  public Document getUnit() {
	if ( this.document == null ) {
	    return null;
	}

	Value value = this.document.getValue("Unit");
	if (value == null || value.isNull()) {
	    return null;
	}

	DocumentLink documentLink = value.documentLinkValue();
	if (documentLink == null) {
	    return null;
	}
	
	// The unit is loaded without access control; failures are logged and give null.
	documentLink.setAccessControl(false);
	
	Document document = null;
	
	Application application = this.document.getApplication();
	try {
	    document = application.getDocument(documentLink);
	}
	catch (AccessException ex) {
	    application.log(ex);
	}
	catch (DataNotFoundException ex) {
	    application.log(ex);
	}

	return document;
	
	}
	
	
	
  /**
   * Add a team member to the project.
   * 
   * @param employee Employee to add.
   * @param save Save project.
   */
  public void addTeamMember(DocumentLink employee, boolean save) throws DatastoreException, ApplicationException {
    // Adds the employee to ProjectTeam unless present and refreshes the groups, optionally saving.
    // The member is then added to the parent with a save, so the employee ends up on every
    // ancestor's team.
    if (document == null)
      return;
    ValueList team = document.collectionValue("ProjectTeam");
    
    // Only add if not already in list
    if (team.contains(new Value(employee)))
      return;
    
    team.add(new Value(employee), (byte) 1);
    
    // Retrieve parent link
    DocumentLink parentLink = document.documentLinkValue("ParentProject");
    
    // Update access groups.
    generateAccessGroups(parentLink, parentLink, false);


    // generateAccessGroups got the same link as old and new parent, so no group was moved between
    // parents. The save runs with actions and notifications off.
    if (save) {

    	document.getDatastore().activateActions( false );
    	document.setNotifyOn( false );

    	document.save( true );

    	document.getDatastore().activateActions( true );
    	document.setNotifyOn( true );
    }
    
    // The parent is loaded without access control, and an AccessException stops the climb quietly.
    if (parentLink != null) {
        parentLink.setAccessControl(false);
        try {
            
            Document parent = this.application.getDocument(parentLink);
            Project parentUtil = new Project(parent);
            parentUtil.addTeamMember(employee, true);
        }
        catch (AccessException ex) {
            
            // User has no access to parent project.
        }
      }
    }


	/**
	 * 
	 * Makes sure the access groups related to this project exist and updates them.
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public void createRights() throws DatastoreException, ApplicationException {

		// Makes sure the groups that this project's groups link to exist. Under flat access a
		// subproject's own groups are removed. Membership is then rebuilt through
		// generateAccessGroups.
		AccessManager accessManager = application.getAccessManager();
		DocumentLink link2document = new DocumentLink( document );
		String clientId = application.getClientAccess().getClientId();

		// A top project is one without a ParentProject link.
		boolean isTopProject = document.documentLinkValue( "ParentProject" ) == null;

		// Gruppen des Mutterprojekts sicherstellen
		if ( ( !getFlatProjectAccess() || getFlatProjectAccess() && isTopProject ) && !isTopProject ) {

			// The condition above reduces to: not flat access and not a top project. Then the
			// parent's manager and team groups must exist.
			Project parentProject = new Project( getParent( false ) );
			AccessUtils.assureGroup( accessManager, clientId, parentProject.getProjectManagerGroupName() );
			AccessUtils.assureGroup( accessManager, clientId, parentProject.getProjectTeamGroupName() );

		}

		// Without flat access, the groups of direct subprojects and of the project's unit must
		// exist as well.
		if ( !getFlatProjectAccess() ) {

			// Gruppen der Unterprojekte sicherstellen
			ValueList subProjects = document.collectionValue( "Subprojects" );
			for ( int i = 0; i < subProjects.size(); i++ ) {

				DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
				subProjectLink.setAccessControl( false );
				try {

					Project subProject = new Project( application.getDocument( subProjectLink ) );
					AccessUtils.assureGroup( accessManager, clientId, subProject.getProjectManagerGroupName() );
					AccessUtils.assureGroup( accessManager, clientId, subProject.getProjectTeamGroupName() );

				}
				catch ( BaseException ex ) {

					application.log( ex );

				}

			}

			if ( document.documentLinkValue( "Unit" ) != null ) {

				AccessUtils.assureGroup( accessManager, clientId,
						Unit.getManagerGroupName( document.documentLinkValue( "Unit" ) ) );
				AccessUtils.assureGroup( accessManager, clientId,
						Unit.getMemberGroupName( document.documentLinkValue( "Unit" ) ) );

			}

		}

		// Bei flachem Projektzugriff haben Unterprojekte keine eigenen Gruppen
		if ( getFlatProjectAccess() && !isTopProject ) {

			// Under flat access a subproject uses its top project's groups, so groups named after
			// its own key are deleted.
			String groupName = link2document.getKey( 0 ) + "_ProjectManagers";
			if ( accessManager.getGroupByName( clientId, groupName ) != null ) {

				accessManager.deleteGroup( clientId, groupName );

			}

			groupName = link2document.getKey( 0 ) + "_ProjectTeam";
			if ( accessManager.getGroupByName( clientId, groupName ) != null ) {

				accessManager.deleteGroup( clientId, groupName );

			}

		}

		// null as old parent: the project is treated as newly attached to its current parent.
		generateAccessGroups( null, document.documentLinkValue( "ParentProject" ), false );

	}


	/**
	 * 
	 * Updates the manager and team access groups of this project and its access rights.
	 * 
	 * @param oldParent previous parent project
	 * @param newParent new parent project
	 * @param deep passed on to the dependent documents
	 * 
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public void generateAccessGroups( DocumentLink oldParent, DocumentLink newParent, boolean deep )
			throws DatastoreException, ApplicationException {

		// Rebuilds the manager and team groups of this project, or of its top project under flat
		// access. It sets the project's access IDs and saves. The manager group is then moved
		// between the old and new parent's team groups, and under flat access dependent documents
		// get new groups when the manager group may have changed.
		if ( document == null ) {

			return;

		}

		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		// A flat-access project newly attached to a parent goes through removeRightsGroups.
		if ( getFlatProjectAccess() && oldParent == null && newParent != null ) {

			removeRightsGroups( document );

		}

		DocumentLink parentLink = document.documentLinkValue( "ParentProject" );
		Document parent = getParent( false );

		ValueList managers = new ValueListImpl( application );
		ValueList team = new ValueListImpl( application );
		ValueList includeManagerGroups = new ValueListImpl( application );
		ValueList includeTeamGroups = new ValueListImpl( application );

		Project topProject = null;

		// Under flat access the top project's groups hold the managers and team members of every
		// project in the structure.
		if ( getFlatProjectAccess() ) {

			// Manager und Team aller Projekte der Struktur sammeln
			topProject = new Project( getTopProject( false ) );
			List flatList = topProject.getFlatProjectList();
			for ( int i = 0; i < flatList.size(); i++ ) {

				Document iProject = (Document) flatList.get( i );

				ValueList collection = iProject.collectionValue( "ProjectManagers" );
				for ( int j = 0; j < collection.size(); j++ ) {

					DocumentLink link = collection.get( j ).documentLinkValue();
					if ( link != null ) {

						// Only the first key of each employee link is stored as a member value.
						managers.add( Value.create( link.getKey( 0 ) ) );

					}

				}

				collection = iProject.collectionValue( "ProjectTeam" );
				for ( int j = 0; j < collection.size(); j++ ) {

					DocumentLink link = collection.get( j ).documentLinkValue();
					if ( link != null ) {

						team.add( Value.create( link.getKey( 0 ) ) );

					}

				}

			}

		}
		else {

			ValueList projectManagers = document.collectionValue( "ProjectManagers" );
			for ( int i = 0; i < projectManagers.size(); i++ ) {

				DocumentLink link = projectManagers.get( i ).documentLinkValue();
				if ( link != null ) {

					managers.add( new Value( link.getKey( 0 ) ) );

				}

			}

			// BusinessDevelopmentManager and ContentManager also join the manager group when they
			// are set.
			if ( document.hasValue( "BusinessDevelopmentManager" )
					&& !document.getValue( "BusinessDevelopmentManager" ).isNull() ) {

				managers.add( new Value( document.documentLinkValue( "BusinessDevelopmentManager" ).getKey( 0 ) ) );

			}

			if ( document.hasValue( "ContentManager" ) && !document.getValue( "ContentManager" ).isNull() ) {

				managers.add( new Value( document.documentLinkValue( "ContentManager" ).getKey( 0 ) ) );

			}

			ValueList projectTeam = document.collectionValue( "ProjectTeam" );
			for ( int i = 0; i < projectTeam.size(); i++ ) {

				DocumentLink link = projectTeam.get( i ).documentLinkValue();
				if ( link != null ) {

					team.add( new Value( link.getKey( 0 ) ) );

				}

			}

		}

		// Without flat access the parent's manager group is included in this project's manager
		// group.
		if ( !getFlatProjectAccess() && parentLink != null ) {

			Project parentProject = new Project( parent );
			includeManagerGroups.add( new Value( parentProject.getProjectManagerGroupName() ) );

		}

		// The unit's manager group is included in the manager group whenever a unit is linked.
		if ( document.hasValue( "Unit" ) && document.documentLinkValue( "Unit" ) != null ) {

			includeManagerGroups.add( new Value( Unit.getManagerGroupName( document.documentLinkValue( "Unit" ) ) ) );

		}

		// This project's manager group is part of its own team group.
		includeTeamGroups.add( new Value( getProjectManagerGroupName() ) );

		if ( !getFlatProjectAccess() ) {

			// Without flat access the manager groups of direct subprojects are included in this
			// team group too.
			ValueList subProjects = document.collectionValue( "Subprojects" );
			for ( int i = 0; i < subProjects.size(); i++ ) {

				DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
				subProjectLink.setAccessControl( false );
				try {

					Project subProject = new Project( application.getDocument( subProjectLink ) );
					includeTeamGroups.add( new Value( subProject.getProjectManagerGroupName() ) );

				}
				catch ( BaseException ex ) {

					application.log( ex );

				}

			}

		}

		// The three UNITMANAGERS constants select which unit-manager groups join.
		if ( projectile.unitManagersProjectAccess() == UNITMANAGERS_TEAMACCESS ) {

			ValueList projectTeam = document.collectionValue( "ProjectTeam" );
			for ( int i = 0; i < projectTeam.size(); i++ ) {

				DocumentLink employeeLink = projectTeam.get( i ).documentLinkValue();
				includeTeamGroups.add( new Value( Employee.getUnitManagersGroupName( employeeLink ) ) );

			}

		}

		if ( projectile.unitManagersProjectAccess() == UNITMANAGERS_MANAGERACCESS ) {

			ValueList projectManagers = document.collectionValue( "ProjectManagers" );
			for ( int i = 0; i < projectManagers.size(); i++ ) {

				DocumentLink employeeLink = projectManagers.get( i ).documentLinkValue();
				includeManagerGroups.add( new Value( Employee.getUnitManagersGroupName( employeeLink ) ) );

			}

		}

		// Under flat access both groups written are the top project's.
		if ( getFlatProjectAccess() ) {

			projectile.updateAccessGroup( topProject.getProjectManagerGroupName(), managers, includeManagerGroups );
			projectile.updateAccessGroup( topProject.getProjectTeamGroupName(), team, includeTeamGroups );

		}
		else {

			projectile.updateAccessGroup( getProjectManagerGroupName(), managers, includeManagerGroups );
			projectile.updateAccessGroup( getProjectTeamGroupName(), team, includeTeamGroups );

		}

		// projectile returns the IDs used as relatives and friends in the project's individual
		// access rights.
		Integer[] access = projectile.getAccessIDs( document );
		IndividualAccessRights accessRights = AccessManagerImpl.getRights( document, true );
		accessRights.setRelatives( access[0] );
		accessRights.setFriends( access[1] );

		// Neue Projekte uebernehmen die Zugriffsrechte des Mutterprojekts
		if ( document.getState() == 0 && parent != null ) {

			// Owner, relatives, friends and others access levels are all taken from the parent.
			IndividualAccessRights parentAccess = new IndividualAccessRights( parent.getAccessRights() );
			accessRights.setOwnerAccess( parentAccess.getOwnerAccess() );
			accessRights.setRelativesAccess( parentAccess.getRelativesAccess() );
			accessRights.setFriendsAccess( parentAccess.getFriendsAccess() );
			accessRights.setOthersAccess( parentAccess.getOthersAccess() );

		}

		try {

			// Saved without datastore actions; an ApplicationException is logged and the group
			// moves below still run.
			document.getDatastore().activateActions( false );
			document.save( true );
			document.getDatastore().activateActions( true );

		}
		catch ( ApplicationException ex ) {

			application.log( ex );

		}

		Project oldParentUtil = null;
		if ( oldParent != null ) {

			try {

				oldParent.setAccessControl( false );
				oldParentUtil = new Project( application.getDocument( oldParent ) );

			}
			catch ( BaseException ex ) {

				application.handle( ex );

			}

		}

		// Leaving an old parent takes this manager group out of the old parent's team group.
		if ( oldParent != null && !oldParent.equals( newParent ) ) {

			try {

				projectile.removeGroupFromGroup( getProjectManagerGroupName(), oldParentUtil.getProjectTeamGroupName() );

			}
			catch ( BaseException ex ) {

				application.handle( ex );

			}

		}

		Project newParentUtil = null;
		if ( newParent != null ) {

			try {

				newParent.setAccessControl( false );
				newParentUtil = new Project( application.getDocument( newParent ) );

			}
			catch ( BaseException ex ) {

				application.handle( ex );

			}

		}

		// Without flat access, moving to a new parent makes sure its team group exists and adds
		// this manager group to it.
		if ( !getFlatProjectAccess() && newParent != null && !newParent.equals( oldParent ) ) {

			try {

				AccessManager accessManager = application.getAccessManager();
				String clientId = application.getClientId();
				AccessUtils.assureGroup( accessManager, clientId, newParentUtil.getProjectTeamGroupName() );

			}
			catch ( ApplicationException ex ) {

				application.log( ex );

			}

			projectile.addGroupToGroup( getProjectManagerGroupName(), newParentUtil.getProjectTeamGroupName() );

		}

		// Under flat access dependent documents are regrouped only when the manager group can have
		// changed: on attaching, on detaching, or on moving between structures with different
		// manager groups.
		if ( getFlatProjectAccess() ) {

			// Abhaengige Dokumente nur aktualisieren, wenn sich die Managergruppe geaendert haben kann
			boolean setDepenendAccess = false;
			if ( oldParent == null ) {

				if ( newParent != null ) {

					setDepenendAccess = true;

				}

			}
			else if ( newParent == null ) {

				setDepenendAccess = true;

			}
			else if ( !oldParentUtil.getProjectManagerGroupName().equals( newParentUtil.getProjectManagerGroupName() ) ) {

				setDepenendAccess = true;

			}

			if ( setDepenendAccess ) {

				try {

					setDependendAccess( getProjectManagerGroupName(), getProjectTeamGroupName(), deep );

				}
				catch ( ApplicationException ex ) {

					application.log( ex );

				}

			}

		}

	}

	/**
	 * Puts the given manager and team groups on every document attached to this project. These are
	 * the direct jobs and their bookings, budgets, states, timings, invoice recipients, milestones
	 * with their deadlines, and budget limits where that template exists. With deep, each direct
	 * subproject and then its subtree gets the same groups. Every lookup ignores access control.
	 */
	private void setDependendAccess(String managerGroup, String teamGroup,
			boolean deep) throws ApplicationException, DatastoreException {
		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		CollectionDocument jobs = getJobs(false, false);
		DocumentLink link2document = new DocumentLink(document);

		// Setting group access for the jobs and their time trackings.
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);
			projectile.setGroups(job, managerGroup, teamGroup);

			Query q;

			q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("TimeTracking");
			// Bookings are matched through the job's Job key value.
			q.add(Query.exp("Job", "=", job.getValue("Job")));
			q.setSpecialProperty("SQL_LoadAll", Value.create(true));

			CollectionDocument tts = application.performQuery(q);
			for (int j = 0; j < tts.getDocumentCount(); j++) {
				projectile.setGroups(tts.getDocument(j), managerGroup, teamGroup);
			}
		}

		Query q;

		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("Budget");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument budgets = application.performQuery(q);
		for (int j = 0; j < budgets.getDocumentCount(); j++) {
			projectile.setGroups(budgets.getDocument(j), managerGroup, teamGroup);
		}


		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("State");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument states = application.performQuery(q);
		for (int j = 0; j < states.getDocumentCount(); j++) {
			projectile.setGroups(states.getDocument(j), managerGroup, teamGroup);
		}


		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("ProjectTiming");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument timings = application.performQuery(q);
		for (int j = 0; j < timings.getDocumentCount(); j++) {
			projectile.setGroups(timings.getDocument(j), managerGroup, teamGroup);
		}

		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("InvoiceRecipient");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument invoiceRecipients = application.performQuery(q);
		for (int j = 0; j < invoiceRecipients.getDocumentCount(); j++) {
			projectile.setGroups(invoiceRecipients.getDocument(j), managerGroup,
					teamGroup);
		}
		
		q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("Milestone");
		q.add(Query.exp("Project", "=", new Value(link2document)));
		q.setSpecialProperty("SQL_LoadAll", Value.create(true));
		CollectionDocument milestones = application.performQuery(q);
		for (int j = 0; j < milestones.getDocumentCount(); j++) {
			projectile.setGroups(milestones.getDocument(j), managerGroup,
					teamGroup);

			q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("Deadline");
			q.add(Query.exp("Milestone", "=", new Value(milestones
					.getDocumentLink(j))));
			q.setSpecialProperty("SQL_LoadAll", Value.create(true));
			CollectionDocument deadlines = application.performQuery(q);
			for (int k = 0; k < deadlines.getDocumentCount(); k++) {
				projectile.setGroups(deadlines.getDocument(k), managerGroup,
						teamGroup);
			}
		}
		
		// Budget limits are handled only where the application defines that template.
		if( application.hasTemplate( "BudgetLimit")) {
			q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("BudgetLimit");
			q.add(Query.exp("Project", "=", new Value(link2document)));
			q.setSpecialProperty("SQL_LoadAll", Value.create(true));
			CollectionDocument limits = application.performQuery(q);
			for (int j = 0; j < limits.getDocumentCount(); j++) {
				 projectile.setGroups(limits.getDocument(j), managerGroup, teamGroup);
			}
		}

		// The subproject document itself is regrouped before its own attached documents.
		if (deep == true) {
			CollectionDocument subProjects = getSubprojects(false, false);
			for (int i = 0; i < subProjects.getDocumentCount(); i++) {
				projectile.setGroups(subProjects.getDocument(i), managerGroup,
						teamGroup);
				(new Project(subProjects.getDocument(i)))
						.setDependendAccess(managerGroup, teamGroup, deep);
			}
		}

	}

	/**
	 * returns the name of the manager group
	 */
	public String getProjectManagerGroupName() {
		// Example: a Project value of P1 gives "P1_ProjectManagers"; a flat-access subproject
		// returns its top project's name instead.
		String result = document.stringValue("Project") + "_ProjectManagers";

		if ((getFlatProjectAccess() == true)
				&& (!document.getValue("ParentProject").isNull())) {
			result = (new Project(getTopProject(false)))
					.getProjectManagerGroupName();
		}
		return result;
	}

	/**
	 * returns the name of the team group
	 */

	public String getProjectTeamGroupName() {
		// Same naming with the "_ProjectTeam" suffix, and the same flat-access rule.
		String result = document.stringValue("Project") + "_ProjectTeam";
		if ((getFlatProjectAccess() == true)
				&& (!document.getValue("ParentProject").isNull())) {
			result = (new Project(getTopProject(false)))
					.getProjectTeamGroupName();
		}
		return result;
	}

	/**
	 * Recalculates the project and notifies its parent.
	 * 
	 * @param recalculateSubProjectsAlso
	 * @param recalculateCache
	 * @throws DatastoreException
	 */
	public void hasChanged(boolean recalculateSubProjectsAlso,
			ComputationCache recalculateCache, boolean setCosts,
			boolean setTimes) throws DatastoreException {
		// Variant that always notifies the parent.
		hasChanged(recalculateSubProjectsAlso, true, recalculateCache,
				setCosts, setTimes);
	}

	public void hasChanged(boolean recalculateSubProjectsAlso,
			boolean notifyParent, ComputationCache recalculateCache,
			boolean setCosts, boolean setTimes) throws DatastoreException {
		if (document == null)
			return;

		// While the cache is buffering, the request is stored in it instead of recalculating now.
		if (recalculateCache.getProjectHasChangedIsBuffered())
			recalculateCache.bufferProjectHasChanged(this.document,
					recalculateSubProjectsAlso, notifyParent, setCosts,
					setTimes);
		else
			hasChangedImpl(recalculateSubProjectsAlso, notifyParent,
					recalculateCache, setCosts, setTimes);
	}

	public void hasChangedImpl(boolean recalculateSubProjectsAlso,
			boolean notifyParent, ComputationCache recalculateCache,
			boolean setCosts, boolean setTimes) throws DatastoreException {

		// Recomputes this project's totals from its direct jobs and the stored totals of its
		// direct subprojects, saves, and optionally climbs upward. setCosts refreshes budgets,
		// costs, planned time and target time. setTimes refreshes actual, billed and the
		// plan/actual fields. TimeToCompletion is always refreshed.
		CollectionDocument jobs = getJobs(false, false);
		CollectionDocument subProjects = getSubprojects(false, false);

		Projectile projectile = (Projectile) application
				.getComponentOfType(Projectile.class);

		double projectBudget = 0, projectWorkCost = 0, projectMiscCost = 0, projectCostPlanning = 0, projectTimePlanning = 0, targetTimeSum = 0, actualTimeSum = 0, billedTimeSum = 0, timeToCompletionSum = 0,
				estimatedCostSum = 0, estimatedTimeRestSum = 0, estimatedCostRestSum = 0, actualCostSum = 0, actualTimeRestSum = 0, 
				actualCostRestSum = 0, diffPlanActualTimeSum = 0, diffPlanActualCostSum = 0, diffPlanActualTimeRestSum = 0, diffPlanActualCostRestSum = 0, 
				modifiedTimeSum = 0, modifiedCostSum = 0, assessableTimeSum = 0, assessableCostSum = 0;

		// Budgets add BudgetExtern to the budget and BudgetIntern to miscellaneous costs; resource
		// usage prices add their index 0 and index 1 the same way.
		if (setCosts) {
			CollectionDocument budgets = getActualBudgets(false, false);
			CollectionDocument resourceUsages = getResourceUsages(false, false);

			// Set costs according to Project-Costs
			for (int i = 0; i < budgets.getDocumentCount(); i++) {
				projectBudget += budgets.getDocument(i).doubleValue(
						"BudgetExtern");
				projectMiscCost += budgets.getDocument(i).doubleValue(
						"BudgetIntern");
			}

			/**
			 * adds the resource usage prices to the project budget and misc costs
			 */
			for (int i = 0; i < resourceUsages.getDocumentCount(); i++) {
				Document resourceUsage = null;
				resourceUsage = resourceUsages.getDocument(i);

				if (resourceUsage != null) {
					ResourceUsage resUtil = new ResourceUsage(resourceUsage);
					double prices[] = resUtil.getPrices(true);
					projectBudget += prices[0];
					projectMiscCost += prices[1];
				}
			}

		}

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);
			Job jobUtil = new Job(job);

			if (setCosts) {

				/**
				 * Get the Costs from the Jobs
				 */
				double estimatedTime = job.doubleValue("EstimatedTime");
				// Only jobs with a positive estimate add budget, work cost and planned time.
				// Example: 10 h at an external rate of 100 adds 1000 to the budget.
				if (estimatedTime > 0) {
					projectBudget += jobUtil.getHourlyPriceExternal(recalculateCache) * estimatedTime;
					
					// Work cost takes the estimated salary where compareProjectEmployeeSociety
					// allows it, otherwise the estimated full cost.
					boolean takeSalary = jobUtil.compareProjectEmployeeSociety( recalculateCache);
					
					if( takeSalary) {
						projectWorkCost += ( new JobPricing( job, recalculateCache, false, null, null)).getEstimatedSalary();
					} else {
						projectWorkCost += ( new JobPricing( job, recalculateCache, false, null, null)).getEstimatedFullCost();
					}

						 // Jobs with ResourceItems also add their resource price for the estimated
						 // hours.
						 if(job.hasValue("ResourceItems")) {
						 double resourcePrice = Job.getResourcePrice(job, recalculateCache, false);
						                                                                  
						 projectWorkCost += estimatedTime * resourcePrice;
						 }
					projectTimePlanning += estimatedTime;

				}

				if (!job.getValue("TargetTime").isNull())
					targetTimeSum += job.doubleValue("TargetTime");
			}

			if (setTimes) {
				if (!job.getValue("ActualTime").isNull())
					actualTimeSum += job.doubleValue("ActualTime");

				if (!job.getValue("BilledTime").isNull())
					billedTimeSum += job.doubleValue("BilledTime");

				// The twelve fields are read only when the job has all of them.
				if (	(job.hasValue("EstimatedCost")) &&
						(job.hasValue("EstimatedTimeRest")) &&
						(job.hasValue("EstimatedCostRest")) &&
						(job.hasValue("ActualCost")) &&
						(job.hasValue("ActualTimeRest")) &&
						(job.hasValue("ActualCostRest")) &&
						(job.hasValue("DiffPlanActualTime")) &&
						(job.hasValue("DiffPlanActualCost")) &&
						(job.hasValue("DiffPlanActualTimeRest")) &&
						(job.hasValue("DiffPlanActualCostRest")) &&
						(job.hasValue("ModifiedTime")) &&
						(job.hasValue("ModifiedCost"))
					){
				
					if (!job.getValue("EstimatedCost").isNull())
						estimatedCostSum += job.doubleValue("EstimatedCost");

					if (!job.getValue("EstimatedTimeRest").isNull())
						estimatedTimeRestSum += job.doubleValue("EstimatedTimeRest");
					
					if (!job.getValue("EstimatedCostRest").isNull())
						estimatedCostRestSum += job.doubleValue("EstimatedCostRest");
	
					if (!job.getValue("ActualCost").isNull())
						actualCostSum += job.doubleValue("ActualCost");
	
					if (!job.getValue("ActualTimeRest").isNull())
						actualTimeRestSum += job.doubleValue("ActualTimeRest");
					
					if (!job.getValue("ActualCostRest").isNull())
						actualCostRestSum += job.doubleValue("ActualCostRest");
	
	
					if (!job.getValue("DiffPlanActualTime").isNull())
						diffPlanActualTimeSum += job.doubleValue("DiffPlanActualTime");
					
					if (!job.getValue("DiffPlanActualCost").isNull())
						diffPlanActualCostSum += job.doubleValue("DiffPlanActualCost");
	
					if (!job.getValue("DiffPlanActualTimeRest").isNull())
						diffPlanActualTimeRestSum += job.doubleValue("DiffPlanActualTimeRest");
					
					if (!job.getValue("DiffPlanActualCostRest").isNull())
						diffPlanActualCostRestSum += job.doubleValue("DiffPlanActualCostRest");
	
	
					if (!job.getValue("ModifiedTime").isNull())
						modifiedTimeSum += job.doubleValue("ModifiedTime");
					
					if (!job.getValue("ModifiedCost").isNull())
						modifiedCostSum += job.doubleValue("ModifiedCost");
					
					if (!job.getValue("AssessableTime").isNull())
						assessableTimeSum += job.doubleValue("AssessableTime");
	
					if (!job.getValue("AssessableCost").isNull())
						assessableCostSum += job.doubleValue("AssessableCost");
				}
			}

			// With the negative setting each job adds estimate minus actual time, which can go
			// below zero; otherwise its stored TimeToCompletion.
			if (projectile.getSettings().getProjectTimeToCompletionNegative()) {
				// Time to completion negative
				timeToCompletionSum += job.doubleValue("EstimatedTime")
						- job.doubleValue("ActualTime");
			} else {
				// Time to Completion positive
				if (!job.getValue("TimeToCompletion").isNull())
					timeToCompletionSum += job.doubleValue("TimeToCompletion");
			}

		}

		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			Document subProject = subProjects.getDocument(i);
			// Subprojects are recalculated first, without notifying their parent, so the values
			// read next are fresh; the recalculation writes to the same document objects read
			// below.
			if (recalculateSubProjectsAlso == true) {
				Project subUtil = new Project(subProject);
				subUtil.hasChangedImpl(true, false, recalculateCache, setCosts,
						setTimes);
			}

			if (setCosts) {
				if (!subProject.getValue("ProjectBudget").isNull())
					projectBudget += subProject.doubleValue("ProjectBudget");

				if (!subProject.getValue("ProjectWorkCost").isNull())
					projectWorkCost += subProject
							.doubleValue("ProjectWorkCost");

				if (!subProject.getValue("ProjectMiscCost").isNull())
					projectMiscCost += subProject
							.doubleValue("ProjectMiscCost");

				if (!subProject.getValue("ProjectTimePlanning").isNull())
					projectTimePlanning += subProject
							.doubleValue("ProjectTimePlanning");

				if (!subProject.getValue("TargetTime").isNull())
					targetTimeSum += subProject.doubleValue("TargetTime");
			}

			if (setTimes) {
				if (!subProject.getValue("ActualTime").isNull())
					actualTimeSum += subProject.doubleValue("ActualTime");

				if (!subProject.getValue("BilledTime").isNull())
					billedTimeSum += subProject.doubleValue("BilledTime");

				if (	(subProject.hasValue("EstimatedCost")) &&
						(subProject.hasValue("EstimatedTimeRest")) &&
						(subProject.hasValue("EstimatedCostRest")) &&
						(subProject.hasValue("ActualCost")) &&
						(subProject.hasValue("ActualTimeRest")) &&
						(subProject.hasValue("ActualCostRest")) &&
						(subProject.hasValue("DiffPlanActualTime")) &&
						(subProject.hasValue("DiffPlanActualCost")) &&
						(subProject.hasValue("DiffPlanActualTimeRest")) &&
						(subProject.hasValue("DiffPlanActualCostRest")) &&
						(subProject.hasValue("ModifiedTime")) &&
						(subProject.hasValue("ModifiedCost"))
					){
					if (!subProject.getValue("EstimatedCost").isNull())
						estimatedCostSum += subProject.doubleValue("EstimatedCost");
	
					if (!subProject.getValue("EstimatedTimeRest").isNull())
						estimatedTimeRestSum += subProject.doubleValue("EstimatedTimeRest");
					
					if (!subProject.getValue("EstimatedCostRest").isNull())
						estimatedCostRestSum += subProject.doubleValue("EstimatedCostRest");
	
					if (!subProject.getValue("ActualCost").isNull())
						actualCostSum += subProject.doubleValue("ActualCost");
	
					if (!subProject.getValue("ActualTimeRest").isNull())
						actualTimeRestSum += subProject.doubleValue("ActualTimeRest");
					
					if (!subProject.getValue("ActualCostRest").isNull())
						actualCostRestSum += subProject.doubleValue("ActualCostRest");

					
					if (!subProject.getValue("DiffPlanActualTime").isNull())
						diffPlanActualTimeSum += subProject.doubleValue("DiffPlanActualTime");
					
					if (!subProject.getValue("DiffPlanActualCost").isNull())
						diffPlanActualCostSum += subProject.doubleValue("DiffPlanActualCost");
	
					if (!subProject.getValue("DiffPlanActualTimeRest").isNull())
						diffPlanActualTimeRestSum += subProject.doubleValue("DiffPlanActualTimeRest");
					
					if (!subProject.getValue("DiffPlanActualCostRest").isNull())
						diffPlanActualCostRestSum += subProject.doubleValue("DiffPlanActualCostRest");
					
					
					if (!subProject.getValue("ModifiedTime").isNull())
						modifiedTimeSum += subProject.doubleValue("ModifiedTime");
					
					if (!subProject.getValue("ModifiedCost").isNull())
						modifiedCostSum += subProject.doubleValue("ModifiedCost");
	
	
					if (!subProject.getValue("AssessableTime").isNull())
						assessableTimeSum += subProject.doubleValue("AssessableTime");
	
					if (!subProject.getValue("AssessableCost").isNull())
						assessableCostSum += subProject.doubleValue("AssessableCost");
				}
			}

			// Subprojects always add their stored TimeToCompletion, whichever setting applies to
			// jobs.
			if (!subProject.getValue("TimeToCompletion").isNull()) {
				timeToCompletionSum += subProject
						.doubleValue("TimeToCompletion");
			}
		}

		// Planned cost is work cost plus miscellaneous cost.
		projectCostPlanning = projectWorkCost + projectMiscCost;

		/** Setting the new values */
		

		if (setCosts) {
			document.getValue("ProjectBudget").setValue(projectBudget);
			document.getValue("ProjectWorkCost").setValue(projectWorkCost);
			document.getValue("ProjectMiscCost").setValue(projectMiscCost);
			document.getValue("ProjectCostPlanning").setValue(
					projectCostPlanning);
			document.getValue("ProjectTimePlanning")
					.setValue(projectTimePlanning);

			// Calculate profitability over all jobs, sub projects included
			double extPrice = 0;
			double intPrice = 0;
			

			// Profitability covers every job of the whole tree: external price minus estimated
			// salary, as a percentage of external price. Example: external 10000 and internal 6000
			// give 40.
			CollectionDocument allJobs = getJobs(true, false);
			for( int aji = 0; aji < allJobs.getDocumentCount(); aji++) {
				Document jobDoc = allJobs.getDocument( aji);
				double estTime = jobDoc.doubleValue( "EstimatedTime");
				Job jobUtil = new Job( jobDoc);
				DateTime jobBegin = jobDoc.dateValue("BeginDatePlanning");
					
				extPrice += estTime * jobUtil.getHourlyPriceExternal(recalculateCache);
					
				intPrice += estTime * JobPricing.getHourlySalary( application, jobDoc, jobBegin, recalculateCache, true)
						.doubleValue();
			}
			// A zero external price would divide by zero, so a special value is stored instead of
			// a percentage.
			if( extPrice != 0) {
				double profitability = ((extPrice - intPrice) / extPrice) * 100;
				if( document.hasValue( "Profitability")) {
					document.setValue( "Profitability", profitability);
				}
			} else {
				document.setValue( "Profitability", new Value((byte)2));
			}
			
			
			document.setValue("TargetTime", new Value(targetTimeSum));
		}

		if (setTimes) {
			document.setValue("ActualTime", new Value(actualTimeSum));
			document.setValue("BilledTime", new Value(billedTimeSum));
			
			if (	(document.hasValue("EstimatedCost")) &&
					(document.hasValue("EstimatedTimeRest")) &&
					(document.hasValue("EstimatedCostRest")) &&
					(document.hasValue("ActualCost")) &&
					(document.hasValue("ActualTimeRest")) &&
					(document.hasValue("ActualCostRest")) &&
					(document.hasValue("DiffPlanActualTime")) &&
					(document.hasValue("DiffPlanActualCost")) &&
					(document.hasValue("DiffPlanActualTimeRest")) &&
					(document.hasValue("DiffPlanActualCostRest")) &&
					(document.hasValue("ModifiedTime")) &&
					(document.hasValue("ModifiedCost"))
				){
				document.setValue("EstimatedCost", new Value(estimatedCostSum));
				document.setValue("EstimatedTimeRest", new Value(estimatedTimeRestSum));
				document.setValue("EstimatedCostRest", new Value(estimatedCostRestSum));
	
				document.setValue("ActualCost", new Value(actualCostSum));
				document.setValue("ActualTimeRest", new Value(actualTimeRestSum));
				document.setValue("ActualCostRest", new Value(actualCostRestSum));
	
				document.setValue("DiffPlanActualTime", new Value(diffPlanActualTimeSum));
				document.setValue("DiffPlanActualCost", new Value(diffPlanActualCostSum));
				document.setValue("DiffPlanActualTimeRest", new Value(diffPlanActualTimeRestSum));
				document.setValue("DiffPlanActualCostRest", new Value(diffPlanActualCostRestSum));				
	
				document.setValue("ModifiedTime", new Value(modifiedTimeSum));
				document.setValue("ModifiedCost", new Value(modifiedCostSum));
	
				document.setValue("AssessableTime", new Value(assessableTimeSum));
				document.setValue("AssessableCost", new Value(assessableCostSum));
			
			}
		}

		document.setValue("TimeToCompletion", new Value(timeToCompletionSum));

		try {
			// Actions and change notification are switched off only for this save and switched on
			// again right after it, whether or not it succeeds.
			document.getDatastore().activateActions(false);
			document.setNotifyOn(false);
			document.save(true);
		} catch (DatastoreException e) {
			application.log(e);
		} catch (ApplicationException e) {
			application.log(e);
		} finally {
			document.getDatastore().activateActions(true);
			document.setNotifyOn(true);
		}

		// The parent only re-aggregates its direct children's stored values, then notifies its own
		// parent, up to the top.
		Document parent = getParent(false);
		if (notifyParent == true && parent != null) {
			Project parentUtil = new Project(parent);
			parentUtil.hasChangedImpl(false, notifyParent, recalculateCache,
					setCosts, setTimes);
		}
	}

	/**
	 * Changes the structure of a subproject
	 * 
	 * @param project
	 *            The project to change the hierarchy of
	 */
	public void changeHierarchy(Document project) {
		
		
		// Brings a project moved in the hierarchy up to date. TopProject and ProjectLevel of
		// project are set, using this object's top project and project's own level. The project,
		// its jobs, milestones, budgets and states are renumbered, then its subprojects in turn.
		// Afterwards an open view of this project's parent is reloaded.
		Document topProject = getTopProject();

		// Temporarily switch off all changed notifications!
		document.getDatastore().activateActions(false);

		Project projectUtil = new Project(project);

		if (topProject != null) {
			project.setValue("TopProject", new Value(new DocumentLink(topProject)));
			if (project.hasValue("ProjectLevel")) { // only Projects have such an level attribute
				int level = projectUtil.getProjectLevel();
				project.setValue("ProjectLevel", level);
			}
		}

		// Project
		try {
			// Each renumbering failure is logged and the remaining documents are still handled.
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

		// Jobs
		ValueList jobs = project.collectionValue("Jobs");

		for (int i = 0; i < jobs.size(); i++) {
			DocumentLink jobLink = jobs.get(i).documentLinkValue();
			jobLink.setAccessControl(false);
			Document jobDoc = null;

			// An AccessException leaves jobDoc null, so the job is skipped by the null check; a
			// missing document skips it directly.
			try {
				jobDoc = application.getDocument(jobLink);
			} catch (AccessException ex) {

			} catch (DataNotFoundException ex) {
				continue;
			}

			if (jobDoc != null) {
				try {
					// Jobs get both a new ProcessNumber and a new Number.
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

		// Milestones
		ValueList milestones = project.collectionValue("Milestones");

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

		// Budgets
		ValueList budgets = project.collectionValue("Budgets");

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

		// States
		ValueList states = project.collectionValue("States");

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

		// Subprojects
		CollectionDocument localSubs = projectUtil.getSubprojects(false, false);

		for (int i = 0; i < localSubs.getDocumentCount(); i++) {
			Document subProject = localSubs.getDocument(i);
			// The recursion runs on this object, so subprojects also get this object's top
			// project.
			changeHierarchy(subProject);
		}

		document.getDatastore().activateActions(true);
		
		Document parentProject = null;
		parentProject = getParent(false);

		if (parentProject != null) {
			// Only an already open view of the parent is reloaded.
			View parentProjectView = application.getViewManager().getViewForDocument(new DocumentLink(parentProject));

			if (parentProjectView != null) {
				// view exists
				try {
					application.performViewAction(parentProjectView, "actionEvent:ForceReload");
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
	}

	/**
	 * Sets a new CostUnit for the given Project, if there isn't already one
	 * 
	 * @throws Exception
	 *             When there is an error
	 */
	public void setNewCostUnit() throws Exception {

		// check if we even need to set a new one
		if (!document.getValue("CostUnit").isNull() && !document.stringValue("CostUnit").equals(""))
			throw new DuplicateValueException("Document has already a CostUnit");

		// check if there is a KHK module and if it allows "Kostenstelle" creation
		Projectile projectile = (Projectile) document.getApplication().getComponentOfType(Projectile.class);
		// The cost unit must be creatable through the module from projectile.getKHK(); otherwise
		// an exception names the reason.
		KHK khk = projectile.getKHK();
		if (khk == null)
			throw new Exception("Cannot create new CostUnit: no KHK version!");
		if (!khk.createCostUnit())
			throw new Exception("Cannot create new CostUnit: not allowed in KHK settings!");

		String costUnit = null;
		DocumentLink projectLeader = null;

		// check for ProjectLeader
		ValueList projectLeaders = document.collectionValue("ProjectManagers");
		// The first entry of ProjectManagers supplies the name, work phone and e-mail passed along
		// with the new cost unit.
		if (projectLeaders.size() < 1)
			throw new Exception("Document Invalid: no Project Manager!");
		else {
			// ProjectManager is the first Employee in PMList
			projectLeader = projectLeaders.get(0).documentLinkValue();
			projectLeader.setAccessControl(false);

			Document leader = null;

			leader = application.getDocument(projectLeader);

			if (leader == null)
				throw new Exception("Document Invalid: Project Manager not in database!");
			else {
				String leaderName = leader.stringValue("Name");
				String leaderPhone = leader.stringValue("WorkPhone");
				String leaderMail = leader.stringValue("Email");

				// check that KHK works
				if (!khk.testKHKConnection())
					return;

				// try get a unique AutoNumber and check against KHK
				try {
					// A failing connection test above returns with no error and no number. Inside
					// the loop a number is drawn, forced to a new one once the field holds a
					// value, and offered to the module. A duplicate key draws the next number; a
					// refusal throws.
					while (true) {
						costUnit = document.stringValue("CostUnit");
						if (costUnit == null) {
							// AutoNumber if not already Set
							document.autoNumber("CostUnit");
						} else {
							document.autoNumber("CostUnit", true);
						}
						costUnit = document.stringValue("CostUnit");

						if (costUnit == null)
							throw new NullPointerException("AutoNumber not configured for CostUnit");

						// try to create CostUnit
						try {
							if (!khk.createNewCostUnit(costUnit, "R", document.getDisplayName(),
									document.stringValue("Note"), leaderName, leaderPhone, leaderMail))
								throw new DatastoreException(new LocalizedString("Error", "Unable to save CostUnit"));
						} catch (DuplicateKeyException ex) {
							continue;
						}
						break;
					}
				} catch (Exception ex) {
					throw ex;
				}

				// save to document and check for other problems
				try {
					// Only a number the module accepted is stored and saved.
					document.setValue("CostUnit", costUnit);
					document.save(true);
				} catch (Exception ex) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Returns the earliest actual begin and the latest actual end date.
	 * 
	 * @return DateTime - Date with actual begin and actual end date
	 */
	public DateTime[] getActualStartAndEnd() {
		// Earliest actual start and latest actual end over all jobs of the tree that are visible
		// with access rights. Both entries stay null when no job has an actual start, and jobs
		// without a start are ignored for both ends.
		DateTime[] result = new DateTime[2];
		result[0] = null;
		result[1] = null;

		CollectionDocument jobs = getJobs(true, true);

		DocumentLink jobLink;
		Document job = null;

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			jobLink = jobs.getDocumentLink(i);
			try {
				job = application.getDocument(jobLink);
			} catch (AccessException ex) {
				application.log(ex);
				continue;
			} catch (DataNotFoundException ex) {
				application.log(ex);
				continue;
			}
			Job jobUtil = new Job(job);
			DateTime[] jobStartAndEnd = jobUtil.getActualStartAndEnd();

			if (jobStartAndEnd[0] != null) {

				if (result[0] == null) {
					// first Job containing this info
					result[0] = new DateTime(jobStartAndEnd[0]);
				} else {
					// check for even earlier begin
					if (result[0].compare(jobStartAndEnd[0]) > 0)
						result[0] = new DateTime(jobStartAndEnd[0]);
				}

				if (result[1] == null) {
					// first Job containing this info
					result[1] = new DateTime(jobStartAndEnd[1]);
				} else {
					// check for even later end
					if (result[1].compare(jobStartAndEnd[1]) < 0)
						result[1] = new DateTime(jobStartAndEnd[1]);
				}
			}
		}
		return result;
	}

	/**
	 * Checks the budget of the document
	 * 
	 * @return true, if budget is okay, also true, when no budget is set, false, if
	 *         too high
	 */
	public boolean checkBudget() {
		// A project without a Budget always passes.
		if (document.getValue("Budget").isNull())
			return true;

		// Example: Budget 100000 with direct subproject budgets of 60000 and 50000 gives 110000
		// and fails the check.
		double subBudget = getSubProjectBudget();
		if (subBudget <= document.doubleValue("Budget"))
			return true;
		else
			return false;
	}

	/**
	 * Gets the Sum of the budgets of the subprojects
	 * 
	 * @return Sum of Budget of subProjects
	 */
	public double getSubProjectBudget() {
		double subBudget = 0;
		// Only direct subprojects count, loaded without access control; a subproject without
		// Budget adds its doubleValue.
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			subBudget += subProjects.getDocument(i).doubleValue("Budget");
		}
		return subBudget;
	}

	/**
	 * Moves the structure of a project according to the new begin and end date
	 * 
	 * @param type
	 *            the DateTime field by which to move
	 * @param amount
	 *            how much time has to be moved
	 * @param moveBeginOnly
	 *            whether only the begin date should be moved
	 * @param moveEndOnly
	 *            whether only the end date should be moved
	 * @param topLevel
	 *            whether the method was called from outside (true) or from
	 *            recursion (false)
	 * @param recalculateCache
	 *            a ComputationCache used for the recalculation
	 * @throws DatastoreException
	 *             when there is an error in the datastore
	 * @throws ApplicationException
	 *             when an exception occurs in the application
	 * 
	 * @see com.infodesire.v20.util.DateTime
	 */
	public void moveStructure(int type, int amount, boolean moveBeginOnly, boolean moveEndOnly, boolean topLevel,
			ComputationCache recalculateCache) throws DatastoreException, ApplicationException {

		// Move the actual project
		DateTime begin = document.dateTimeValue("ProjectBeginDatePlanning");
		// Shifts by type and amount through DateTime.add; the begin is left alone when only the
		// end moves, and the end when only the begin moves.
		if (!moveEndOnly) {
			begin.add(type, amount);
			document.setValue("ProjectBeginDatePlanning", begin);
		}
		DateTime end = document.dateTimeValue("ProjectEndDatePlanning");
		if (!moveBeginOnly) {
			end.add(type, amount);
			document.setValue("ProjectEndDatePlanning", end);
		}
		// save without triggering actions
		try {
			// Saved without actions; the finally block switches them on again even when the save
			// fails.
			document.getDatastore().activateActions(false);
			document.save(true);
		} finally {
			document.getDatastore().activateActions(true);
		}

		// move the subprojects
		CollectionDocument subProjects = getSubprojects(false, false);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			Project subProject = new Project(subProjects.getDocument(i));
			// Recursive calls pass topLevel false, so only the outermost call recalculates.
			subProject.moveStructure(type, amount, moveBeginOnly, moveEndOnly, false, recalculateCache);
		}

		// move the jobs
		CollectionDocument jobs = getJobs(false, false);
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Job job = new Job(jobs.getDocument(i));
			job.move(type, amount, moveBeginOnly, moveEndOnly);
		}

		// Milestones and budgets move only when the whole span moves.
		if (!moveBeginOnly && !moveEndOnly) {
			// move the milestones
			CollectionDocument milestones = getMilestones(false, false);
			for (int i = 0; i < milestones.getDocumentCount(); i++) {
				Milestone milestone = new Milestone(milestones.getDocument(i));
				milestone.move(type, amount);
			}

			// move the budgets
			CollectionDocument budgets = getBudgets(false, false);
			for (int i = 0; i < budgets.getDocumentCount(); i++) {
				Budget budget = new Budget(budgets.getDocument(i));
				budget.move(type, amount);
			}
		}

		if (topLevel) {
			// One recalculation of costs for the whole tree, with the parent notified.
			hasChanged(true, true, recalculateCache, true, false);
		}

	}

	/**
	 * Returns the last stored completion, regardless of the time when it was booked
	 * 
	 * @return double - the completion
	 */
	public double getCompletion() {
		return getCompletion(null);
	}

	/**
	 * Returns the last stored completion (for a given date)
	 * 
	 * @param date
	 *            - Date or null for last stored completion
	 * @return double - the completion
	 */
	public double getCompletion(DateTime date) {
		// Takes the latest State document by ReportDate, optionally not after date. On equal dates
		// the later entry in States wins because of >=. Returns 0 when none qualifies; states that
		// cannot be loaded are skipped.
		ValueList states = document.collectionValue("States");

		double completion = 0;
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
					// only states reported up to the given date
					if (currentDate.compare(date) <= 0) {
						// highest yet found?
						if (highestDate == null || currentDate.compare(highestDate) >= 0) {
							highestDate = new DateTime(currentDate);
							completion = state.floatValue("State");
						}
					}
				}
			} catch (AccessException ex) {

			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}

		return completion;
	}

	/**
	 * Recursively gathers the vector containing all sorted subprojects
	 * 
	 * @param sorted
	 *            - vector with sorted projects
	 * @return Vector - vector with sorted subprojects
	 */
	public Vector getProjectsSortedByStructure(Vector sorted) {
		// Preorder: this project, then each direct subproject's subtree in collection order, all
		// appended to the one vector passed along.
		if (sorted == null) {
			sorted = new Vector<Document>();
		}

		sorted.addElement(document);
		CollectionDocument subproject = getSubprojects(false, false);
		for (int i = 0; i < subproject.getDocumentCount(); i++) {
			new Project(subproject.getDocument(i)).getProjectsSortedByStructure(sorted);
		}
		return sorted;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Returns the date when tracking was started for the first time (related to the
	 * time bookings)
	 * 
	 * @param deep
	 *            - true if sub projects should be considered
	 * @return Date variable of the begin date tracking
	 */
	public DateTime getBeginDateTracking(boolean deep) {

		// First booking date of the project's jobs, or of the whole tree with deep; null when
		// nothing was booked.
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		if (deep) {
			// form a Query for the jobs of this structure
			CollectionDocument jobs = getJobs(true, false, false, false);

			Vector jobStrings = new Vector<String>();

			for (int i = 0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			// MaxResultSize 1 with ascending Date asks for the first booking only. In the deep
			// branch each bulk package can return its own first booking, so the merged result is
			// sorted again and index 0 is the earliest.
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			q.setSorting(sorting);
			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));
			// sort the loaded result as well
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");

		} else {
			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			q.setSpecialProperty("MaxResultSize", new Value(1));
			// The non-deep branch joins each booking to its Job and keeps only jobs of this
			// project.
			q.add(Query.exp("Job", "=", "Job.Job"));
			q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", true);
			q.setSorting(sorting);
			CollectionDocument tts = application.perform(q);
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
		}
		// no time bookings found
		return null;
	}

	// can return null!
	/**
	 * Returns the date when tracking was stopped for the last time (related to the
	 * time bookings)
	 * 
	 * @param deep
	 *            - true if sub projects should be considered
	 * @return Date variable of the end date tracking - Null if there are no time
	 *         bookings
	 */
	public DateTime getEndDateTracking(boolean deep) {

		// Mirror of getBeginDateTracking with descending sorting, giving the last booking date.
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		if (deep) {
			// form a Query for the jobs of this structure
			CollectionDocument jobs = getJobs(true, false, false, false);

			Vector jobStrings = new Vector<String>();

			for (int i = 0; i < jobs.getDocumentCount(); i++)
				jobStrings.add(jobs.getDocument(i).stringValue("Job"));

			Query q = new Query();
			q.setAccessControl(false);
			q.setType("TimeTracking");
			q.setSpecialProperty("MaxResultSize", new Value(1));
			Sorting sorting = new Sorting(application);
			sorting.sort("Date", false);
			q.setSorting(sorting);
			CollectionDocument tts = projectile.bulkLoad(q, projectile.getQueryPackagesString("Job", "=", jobStrings));
			// sort the loaded result as well
			tts.sort(sorting);

			if (tts.getDocumentCount() > 0)
				return tts.getDocument(0).dateValue("Date");
		} else {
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
		}
		return null;
	}

	/**
	 * Sorts the Jobs of this project alphabetically by Caption
	 * 
	 * @throws DatastoreException
	 *             when there is an error in the datastore
	 * @throws ApplicationException
	 *             when there is an error in the application
	 */
	public void sortJobsByCaption() throws DatastoreException, ApplicationException {
		// Captions are set on the links so the collection sort orders them by caption; the sorted
		// links replace Jobs and the project is saved.
		CollectionDocument jobs = getJobs(false, false);
		CollectionDocument jobsWithCaptions = new CollectionDocumentImpl(application, "");
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			DocumentLink link = jobs.getDocumentLink(i);
			link.setCaption(application.getCaption(link, false));
			jobsWithCaptions.addDocumentLink(link);
		}
		jobsWithCaptions.getCollection().sort(application);
		document.setValue("Jobs", jobsWithCaptions.getCollection());
		document.save(true);
	}

    public void duplicateProject(View view) {
        // show a dialog to select the parent of the copy
        Application application = document.getApplication();
        // Builds a dialog for choosing the parent of a copy of this project; on OK the listener
        // creates the copy and its subtree.
        Document dialogData = new DocumentImpl(application);
        try {
            // ParentProject is a link field offering the "Projects" query and the parent
            // hierarchy; Project holds the source link for the listener.
            dialogData.addValue("ParentProject", new Value((byte) 8), false);
            dialogData.setProperty("ParentProject", "Query", new Value("Projects"));
            dialogData.setProperty("ParentProject", "Hierarchy2", new Value("Project.ParentProject"));
            dialogData.addValue("Project", new Value(new DocumentLink(document)), false);
        } catch (DuplicateValueException dve) {
        }
        // create the dialog view for choosing the parent project
        View newProjectView = application.getViewManager().createView();
        newProjectView.setDocument(dialogData);
        newProjectView.setCaption(application.getCaption("Application",
                "Duplicate project hierarchy"));
        ViewComponent component = newProjectView.createViewComponent(
                (byte) 1, "Label_ParentProject", 0, 2, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "ParentProject") + ": ");
        newProjectView.install(component);
        component = newProjectView.createViewComponent(
                (byte) 3, "ParentProject", 1, 2, 1, 1);
        newProjectView.install(component);
        component = newProjectView.createViewComponent(
                (byte) 2, "OK", 1, 5, 1, 1);
        ((LabelComponent) component).setCaption("OK");
        ((ButtonComponent) component).setOnAction("actionEvent:OK");
        newProjectView.install(component);
        // The listener works only from the dialog's view and document, not from this object's
        // fields, except for copyReferencingDocuments.
        newProjectView.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {
                // Only the OK command acts; the dialog's document carries the chosen parent and
                // the source project.
                if (e.getActionCommand().equals("OK")) {
                    View dialogView = (View) e.getSource();
                    Application application = dialogView.getApplication();
                    ComputationCache computationCache = ComputationCache
                            .getInstance(application);
                    Document dialogData = dialogView.getDocument();

                    Document project = dialogData.documentLinkValue("Project")
                            .getDocument();
                    // The copy starts as a new document built from the source. Collections that
                    // belong to the source are emptied and the figures below are reset.
                    Document newProject = new DocumentImpl(project);

                    if (!dialogData.getValue("ParentProject").isNull()) {
                        newProject.setValue("ParentProject", dialogData
                                .getValue("ParentProject"));
                    } else {
                        // Without a chosen parent the copy gets an empty link and becomes a top
                        // project.
                        newProject.setValue("ParentProject", new Value(
                                new Value((byte) 8)));
                    }
                    // remove subprojects from project copy
                    newProject.collectionValue("Subprojects").clear();
                    // remove jobs from project copy
                    newProject.collectionValue("Jobs").clear();
                    // remove budgets from project copy
                    newProject.collectionValue("Budgets").clear();
                    // remove process from project copy
                    newProject.collectionValue("States").clear();
                    // remove milestones from project copy
                    newProject.collectionValue("Milestones").clear();
                    // remove invoice recipients
                    if (project.hasValue("InvoiceRecipients"))
                        newProject.collectionValue("InvoiceRecipients").clear();
                    // remove module heads
                    if (project.hasValue("ModuleHeads"))
                        newProject.collectionValue("ModuleHeads").clear();
                    // remove tickets
                    if (project.hasValue("Tickets"))
                        newProject.collectionValue("Tickets").clear();
                    // remove release heads
                    if (project.hasValue("ReleaseHeads"))
                        newProject.collectionValue("ReleaseHeads").clear();
                    if (project.hasValue("ReleaseVersions"))
                        newProject.collectionValue("ReleaseVersions").clear();
                    // remove project invoice plans
                    if (project.hasValue("ProjectInvoicePlan"))
                        newProject.collectionValue("ProjectInvoicePlan").clear();

                    // initialize other values
                    newProject.setValue("CurrentOfferAmountNetto", new Value(
                            0.0));
                    newProject.setValue("CurrentOfferAmountBrutto", new Value(
                            0.0));
                    newProject.setValue("CurrentInvoiceAmountNetto", new Value(
                            0.0));
                    newProject.setValue("CurrentInvoiceAmountBrutto",
                            new Value(0.0));
                    newProject.setValue("ActualTime", new Value(0.0));
                    newProject.setValue("BilledTime", new Value(0.0));
                    newProject.setValue("TimeToCompletion", new Value(0.0));

                    // initialize planning dates
                    newProject.setValue("ProjectBeginDatePlanning", project
                            .getValue("ProjectBeginDatePlanning"));
                    newProject.setValue("ProjectEndDatePlanning", project
                            .getValue("ProjectEndDatePlanning"));
                    // save new project hierarchy without computing fields
                    // with queries
                    application.getDatastore("Default").activateActions(false);
                    // Access groups are set up before the first save, with actions off; failures
                    // are logged and the copy goes on.
                    try {
                        new Project(newProject).generateAccessGroups(null,
                                newProject.documentLinkValue("ParentProject"),
                                false);
                        newProject.save(true);
                    } catch (DatastoreException dse) {
                        application.log(dse);
                    } catch (ApplicationException ae) {
                        application.log(ae);
                    }
                    application.getDatastore("Default").activateActions(true);

                    // determine the top project of the copy from the chosen
                    // parent project
                    DocumentLink topProjectLink = new DocumentLink(newProject);
                    Document parentDoc = null;
                    if (!dialogData.getValue("ParentProject").isNull()) {
                        DocumentLink parentDocLink = dialogData
                                .documentLinkValue("ParentProject");
                        parentDocLink.setAccessControl(false);
                        try {
                            parentDoc = application
                                    .getDocument(parentDocLink);
                        } catch (AccessException e1) {
                        } catch (DatastoreException e2) {
                            application.log(e2);
                        }
                        if (parentDoc != null) {
                            if (!parentDoc.getValue("TopProject").isNull())
                                topProjectLink = parentDoc
                                        .documentLinkValue("TopProject");
                        }
                    }
                    Hashtable oldJobNewJob = new Hashtable();
                    // Holds the Project ids of copies made in this run. A subproject whose id is
                    // in the set is skipped, which keeps a copy that already sits inside the
                    // source tree from being copied again.
                    Set newlyCreatedProjects = new HashSet();
                    newlyCreatedProjects.add(newProject.stringValue("Project"));
                    Project.this.copyReferencingDocuments(project,
                            newProject, newProject, oldJobNewJob,
                            newlyCreatedProjects, computationCache);
                    // copy project timings for the new project
                    CollectionDocument projectTimings = Project
                            .loadTimings(project);
                    // A timing is copied only when both its jobs were copied. The new timing links
                    // the new jobs, keeps ProjectOrder and belongs to topProjectLink.
                    for (int pTIndex = 0; pTIndex < projectTimings
                            .getDocumentCount(); pTIndex++) {
                        Document projectTimingDoc = projectTimings
                                .getDocument(pTIndex);
                        DocumentLink oldJobALink = null, oldJobBLink = null;
                        if (!projectTimingDoc.getValue("JobA").isNull()) {
                            oldJobALink = projectTimingDoc
                                    .documentLinkValue("JobA");
                        }
                        if (!projectTimingDoc.getValue("JobB").isNull()) {
                            oldJobBLink = projectTimingDoc
                                    .documentLinkValue("JobB");
                        }

                        Document newerJobA = null, newerJobB = null;
                        if (oldJobNewJob.containsKey(oldJobALink)) {
                            newerJobA = (Document) oldJobNewJob.get(oldJobALink);
                        }
                        if (oldJobNewJob.containsKey(oldJobBLink)) {
                            newerJobB = (Document) oldJobNewJob.get(oldJobBLink);
                        }
                        if (newerJobA != null && newerJobB != null) {
                            // a project timing has to be added to the new
                            // project
                            Document newProjectTiming = application
                                    .createDocument("ProjectTiming");
                            newProjectTiming.setValue("JobA", new Value(
                                    new DocumentLink(newerJobA)));
                            newProjectTiming.setValue("JobB", new Value(
                                    new DocumentLink(newerJobB)));
                            newProjectTiming.setValue("ProjectOrder",
                                    projectTimingDoc.getValue("ProjectOrder"));
                            newProjectTiming.setValue("Project", topProjectLink);
                            try {
                                newProjectTiming.save(true);
                            } catch (DatastoreException dse) {
                                application.log(dse);
                            } catch (ApplicationException ae) {
                                application.log(ae);
                            }
                        }
                    }

                    // has changed for changed parent projects
                    if (parentDoc != null) {
                        // The chosen parent's totals are recalculated together with its subtree
                        // and passed on upward.
                        Projectile projectile = (Projectile) (application.getComponentOfType(Projectile.class));
                        Project projectUtil = new Project(parentDoc);
                        projectUtil.hasChanged(true, computationCache, true,
                                true);
                    }
                    // The dialog closes and the new project opens.
                    application.close(dialogView);
                    application.showDocument(newProject);
                }
            }
        });
        try {
            application.showView(newProjectView);
        } catch (ApplicationException ae) {
            application.log(ae);
        }
    }

    protected void copyReferencingDocuments(Document project,
            Document topProject, Document copy, Hashtable oldJobNewJob,
            Set newlyCreatedProjects, ComputationCache computationCache) {
        // make copies of tasks
        Application application = project.getApplication();
        // Copies jobs, milestones and budgets of project into copy, then each subproject not
        // created in this run, recursing with the new subproject as copy. oldJobNewJob maps source
        // links to new documents, for jobs and milestones alike. topProject becomes the TopProject
        // of every new subproject.
        Project projectUtil = new Project(project);
        CollectionDocument jobs = projectUtil.getJobs(false, false);
        Hashtable jobsOfProcess = new Hashtable();
        for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
            Document job = jobs.getDocument(jobIndex);
            // The new job points to the copy, has zero times, no closing mark and no successors.
            Document newJob = new DocumentImpl(job);
            // set project of new job
            newJob.setValue("Project", new Value(new DocumentLink(copy)));
            // reset times of new job
            newJob.setValue("ActualTime", new Value(0.0));
            newJob.setValue("BilledTime", new Value(0.0));
            newJob.setValue("TimeToCompletion", new Value(0.0));
            // remove closing mark of new job
            newJob.setValue("Closed", new Value(""));
            // remove successors for the new task
            if (newJob.hasValue("Successors")) {
                newJob.collectionValue("Successors").clear();
            }
            // save new job and set access control groups
            application.getDatastore("Default").activateActions(false);
            try {
                // Rights are created before the save, both inside the switched-off action window.
                new Job(newJob).createRights(true);
                newJob.save(true);
            } catch (DatastoreException dse) {
                application.log(dse);
            } catch (ApplicationException ae) {
                application.log(ae);
            }
            application.getDatastore("Default").activateActions(true);
            // store the relationship
            oldJobNewJob.put(new DocumentLink(job), newJob);

            // save the process of the new job
            String processId = "";
            // Source jobs are grouped by ProcessId so the copies of jobs sharing a process share
            // one again.
            if (!job.getValue("ProcessId").isNull()) {
                processId = job.stringValue("ProcessId");
                if (!jobsOfProcess.containsKey(processId)) {
                    Vector vector = new Vector();
                    vector.addElement(job);
                    jobsOfProcess.put(processId, vector);
                } else {
                    Vector vector = (Vector) jobsOfProcess.get(processId);
                    vector.addElement(job);
                    jobsOfProcess.put(processId, vector);
                }
            }
            copy.collectionValue("Jobs").add(new Value(new DocumentLink(newJob)));
        }
        Enumeration enumeration = jobsOfProcess.keys();
        while (enumeration.hasMoreElements()) {
            String processKey = (String) enumeration.nextElement();
            Vector vector = (Vector) jobsOfProcess.get(processKey);
            // For a process with several jobs, the copies of the second and later jobs take the
            // ProcessId that the first job's copy carries after its save.
            if (vector.size() > 1) {
                // take the process id of the new job of the first job
                // in the vector
                Document oldJob = (Document) vector.elementAt(0);
                DocumentLink oldJobLink = new DocumentLink(oldJob);
                Document newerJob = null;
                if (oldJobNewJob.containsKey(oldJobLink)) {
                    newerJob = (Document) oldJobNewJob.get(oldJobLink);
                }
                String newProcessId = "";
                if (newerJob != null) {
                    if (!newerJob.getValue("ProcessId").isNull()) {
                        newProcessId = newerJob.stringValue("ProcessId");
                    }
                }
                for (int i = 1; i < vector.size(); i++) {
                    Document oldJob2 = (Document) vector.elementAt(i);
                    DocumentLink oldJobLink2 = new DocumentLink(oldJob2);
                    Document newerJob2 = null;
                    if (oldJobNewJob.containsKey(oldJobLink2)) {
                        newerJob2 = (Document) oldJobNewJob.get(oldJobLink2);
                    }
                    if (newerJob2 != null) {
                        application.getDatastore("Default").activateActions(
                                false);
                        try {
                            new Job(newerJob2).createRights(true);
                            newerJob2.setValue("ProcessId", new Value(
                                    newProcessId));
                            newerJob2.save(true);
                        } catch (DatastoreException dae) {
                            application.log(dae);
                        } catch (ApplicationException ae) {
                            application.log(ae);
                        }
                        application.getDatastore("Default").activateActions(
                                true);
                    }
                }
            }
        }
        // make copies of milestones
        CollectionDocument milestones = projectUtil.getMilestones(false, false);
        for (int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++) {
            Document milestone = milestones.getDocument(msIndex);
            // The new milestone points to the copy and has no deadlines or predecessors.
            Document newMilestone = new DocumentImpl(milestone);
            newMilestone.setValue("Project", new Value(new DocumentLink(copy)));
            // remove deadlines of new milestone
            newMilestone.collectionValue("Deadlines").clear();
            // remove predecessors of new milestone
            if (newMilestone.hasValue("Predecessors")) {
                newMilestone.collectionValue("Predecessors").clear();
            }
            // save new milestone
            try {
                newMilestone.save(true);
            } catch (DatastoreException dse) {
                application.log(dse);
            } catch (ApplicationException ae) {
                application.log(ae);
            }
            // add new milestone to the new project
            copy.collectionValue("Milestones").add(
                    new Value(new DocumentLink(newMilestone)));
            // store the relationship
            oldJobNewJob.put(new DocumentLink(milestone), newMilestone);
        }
        // make copies of budgets
        CollectionDocument budgets = projectUtil.getBudgets(false, false);
        for (int msIndex = 0; msIndex < budgets.getDocumentCount(); msIndex++) {
            Document budget = budgets.getDocument(msIndex);
            // Budgets are copied unchanged apart from their project link.
            Document newBudget = new DocumentImpl(budget);
            newBudget.setValue("Project", new Value(new DocumentLink(copy)));
            // save new budget
            try {
                newBudget.save(true);
            } catch (DatastoreException dse) {
                application.log(dse);
            } catch (ApplicationException ae) {
                application.log(ae);
            }
            // add new budget to the new project
            copy.collectionValue("Budgets").add(
                    new Value(new DocumentLink(newBudget)));
        }
        // recursively copy sub projects
        CollectionDocument subProjects = projectUtil
                .getSubprojects(false, false);
        for (int subIndex = 0; subIndex < subProjects.getDocumentCount(); subIndex++) {
            Document subProject = subProjects.getDocument(subIndex);
            // Subprojects created in this run are skipped.
            if (!newlyCreatedProjects.contains(subProject.stringValue("Project"))) {
                Document newSubProject = new DocumentImpl(subProject);
                // remove subprojects from project copy
                newSubProject.collectionValue("Subprojects").clear();
                // remove jobs from project copy
                newSubProject.collectionValue("Jobs").clear();
                // remove budgets from project copy
                newSubProject.collectionValue("Budgets").clear();
                // remove process from project copy
                newSubProject.collectionValue("States").clear();
                // remove milestones from project copy
                newSubProject.collectionValue("Milestones").clear();
                // remove invoice recipients
                if (project.hasValue("InvoiceRecipients"))
                    newSubProject.collectionValue("InvoiceRecipients").clear();
                // remove module heads
                if (project.hasValue("ModuleHeads"))
                    newSubProject.collectionValue("ModuleHeads").clear();
                // remove tickets
                if (project.hasValue("Tickets"))
                    newSubProject.collectionValue("Tickets").clear();
                // remove release heads
                if (project.hasValue("ReleaseHeads"))
                    newSubProject.collectionValue("ReleaseHeads").clear();
                if (project.hasValue("ReleaseVersions"))
                    newSubProject.collectionValue("ReleaseVersions").clear();
                // remove project invoice plans
                if (project.hasValue("ProjectInvoicePlan"))
                    newSubProject.collectionValue("ProjectInvoicePlan").clear();

                // The new subproject hangs under copy and points to the new top project.
                newSubProject.setValue("ParentProject",
                        new Value(new Value(new DocumentLink(copy))));
                // set top project
                newSubProject.setValue("TopProject", new Value(
                        new DocumentLink(topProject)));
                // set other values
                newSubProject.setValue("CurrentOfferAmountNetto", new Value(
                        0.0d));
                newSubProject.setValue("CurrentOfferAmountBrutto", new Value(
                        0.0d));
                newSubProject.setValue("CurrentInvoiceAmountNetto", new Value(
                        0.0d));
                newSubProject.setValue("CurrentInvoiceAmountBrutto", new Value(
                        0.0d));
                newSubProject.setValue("ActualTime", new Value(0.0d));
                newSubProject.setValue("BilledTime", new Value(0.0d));
                newSubProject.setValue("TimeToCompletion", new Value(0.0d));
                // initialize planning dates
                newSubProject.setValue("ProjectBeginDatePlanning", subProject
                        .getValue("ProjectBeginDatePlanning"));
                newSubProject.setValue("ProjectEndDatePlanning", subProject
                        .getValue("ProjectEndDatePlanning"));
                try {
                    application.getDatastore("Default")
                            .activateActions(false);
                    new Project(newSubProject).generateAccessGroups(null,
                            newSubProject.documentLinkValue("ParentProject"),
                            false);
                    // Only a successfully saved subproject is recorded as created.
                    newSubProject.save(true);
                    newlyCreatedProjects.add(newSubProject
                            .stringValue("Project"));
                    application.getDatastore("Default").activateActions(true);
                } catch (DatastoreException dse) {
                    application.log(dse);
                } catch (ApplicationException ae) {
                    application.log(ae);
                }
                // copy the documents of the sub project
                copyReferencingDocuments(subProject, topProject, newSubProject,
                        oldJobNewJob, newlyCreatedProjects, computationCache);
                // add sub project to the new project
                copy.collectionValue("Subprojects").add(
                        new Value(new DocumentLink(newSubProject)));
                // After each new subproject the copy is saved and recalculated with its subtree.
                try {
                    application.getDatastore("Default")
                            .activateActions(false);
                    copy.save(true);
                    Project projectUtilCopy = new Project(copy);
                    projectUtilCopy.hasChanged(true, computationCache, true,
                            true);
                    application.getDatastore("Default").activateActions(true);
                } catch (DatastoreException dse) {
                    application.log(dse);
                } catch (ApplicationException ae) {
                    application.log(ae);
                }

            }
        }
    }
    /**
     * return a flat list of this project and all its subprojects
     * @return List of project documents
     */
    public List getFlatProjectList() {
        // Preorder list of this project and every subproject, loaded without access control;
        // unloadable ones are left out together with their subtrees.
        List list = new ArrayList();
        getFlatProjectList(list);
        return list;
    }
    private void getFlatProjectList(List list) {
        list.add(document);
        ValueList subProjects = document.collectionValue("Subprojects");
        for (int i=0; i<subProjects.size(); i++) {
            DocumentLink link = subProjects.get(i).documentLinkValue();
            link.setAccessControl(false);
            try {
                Document subProject = application.getDocument(link);
                new Project(subProject).getFlatProjectList(list);
            } catch (AccessException e) {
            } catch (DataNotFoundException e) {
            }    
        }
    }
    public boolean getFlatProjectAccess() {
        // A global setting of 1 forces flat access and 0 forbids it; any other value defers to the
        // top project's FlatProjectAccess field.
        if (flatProjectAccess==null) {
            Application application = document.getApplication();
            Projectile projectile=(Projectile)application.getComponentOfType(Projectile.class);
            byte globalFlatProjectAccess=projectile.getFlatProjectAccess();
            if (globalFlatProjectAccess==1) {
                flatProjectAccess=new Boolean(true);
            } else if (globalFlatProjectAccess==0) {
                flatProjectAccess=new Boolean(false);
            } else {
                flatProjectAccess=new Boolean(getTopProject(false).booleanValue("FlatProjectAccess"));
            }
        }
        return flatProjectAccess.booleanValue();
    }
    
    /**
     * set projectwise setting for flat project
     */
    public void setFlatProjectAccess(boolean flatProjectAccess) throws ApplicationException, DatastoreException {
        // After the flag is saved, createRights runs for this project and every project below it,
        // so the groups match the new mode.
        document.setValue("FlatProjectAccess",flatProjectAccess);
        document.save(true);
        List allProjects=new ArrayList();
        getFlatProjectList(allProjects);
        Iterator i=allProjects.iterator();
        while (i.hasNext()) {
            Document project=(Document)i.next();
            new Project(project).createRights();
        }
    }
    
    /**
     * Find the projectwise occupation document for the given occupation in this project or,
     * if there is none, in its parent projects. Results are kept in the given cache.
     * @param occupationId id of the occupation
     * @param recalculateCache global recalculate cache
     * @return the projectwise occupation document or null
     */
    public Document getProjectWiseOccupation(String occupationId,ComputationCache recalculateCache) {
        Application application=document.getApplication();
        String projectId=document.stringValue("Project");
        Document result=null;
        // Results are cached per project id and occupation id, including a null result, so a miss
        // is not queried again.
        if (recalculateCache.hasProjectwiseOccupationDocument(projectId,occupationId)) {
            result=recalculateCache.getProjectwiseOccupationDocument(projectId,occupationId);
        } else {
            Query q = new Query();
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.setAccessControl(false);
            q.setDocumentType("ProjectwiseOccupation");
            q.add(Query.exp("Project", "=", new Value(
                    document.createDocumentLink())));
            // The occupation link is built from its id in the current datastore.
            q.add(Query.exp("Occupation","=", new Value(new DocumentLink(".",application.getCurrentDatastore().getName(),"Occupation",new Value(occupationId)))));
            CollectionDocument documents = application.performQuery(q);
            if (documents.getDocumentCount()>0) {
                result=documents.getDocument(0);
            }
            if (result==null) {
                // Without an own entry the parent's result is used, and each level of the climb
                // caches its answer. Example: subproject S has no entry but its parent P has; P
                // stores its document, and S stores the same document.
                Document parent=getParent(false);
                if (parent!=null) {
                    result=new Project(parent).getProjectWiseOccupation(occupationId,recalculateCache);
                }
            }
            recalculateCache.putProjectwiseOccupationDocument(projectId,occupationId,result);
        }
        return result;
    }

    /**
     * Find the projectwise external price document for the given employee in this project or,
     * if there is none, in its parent projects. Results are kept in the given cache.
     * @param employeeId id of the employee
     * @param recalculateCache global recalculate cache
     * @return the projectwise external price document or null
     */
    public Document getProjectWiseExternalPrice(String employeeId,ComputationCache recalculateCache) {
        Application application=document.getApplication();
        String projectId=document.stringValue("Project");
        Document result=null;
        // Same lookup and caching as getProjectWiseOccupation, keyed by employee id.
        if (recalculateCache.hasProjectwiseExternalPriceDocument(projectId,employeeId)) {
            result=recalculateCache.getProjectwiseExternalPriceDocument(projectId,employeeId);
        } else {
            Query q = new Query();
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.setAccessControl(false);
            q.setDocumentType("ProjectwiseExternalPrice");
            q.add(Query.exp("Project", "=", new Value(
                    document.createDocumentLink())));
            q.add(Query.exp("Employee","=", new Value(new DocumentLink(".",application.getCurrentDatastore().getName(),"Employee",new Value(employeeId)))));
            CollectionDocument documents = application.performQuery(q);
            if (documents.getDocumentCount()>0) {
                result=documents.getDocument(0);
            }
            if (result==null) {
                Document parent=getParent(false);
                if (parent!=null) {
                    result=new Project(parent).getProjectWiseExternalPrice(employeeId,recalculateCache);
                }
            }
            recalculateCache.putProjectwiseExternalPriceDocument(projectId,employeeId,result);
        }
        return result;
    }

	/**
	 * Returns the needed ProjectwiseResourceItem document, looking it up in the
	 * parent projects if this project has none
	 * 
	 * @param resourceItemId
	 * @param recalculateCache
	 * @return ProjectwiseResourceItem document
	 */
	public Document getProjectWiseResourceItem(String resourceItemId, ComputationCache recalculateCache)
	{
		Application application = document.getApplication();
		String projectId = document.stringValue("Project");
		
    	Document result = null;
    	
    	// Same lookup and caching, keyed by resource item id.
    	if(recalculateCache.hasProjectwiseResourceItemDocument(projectId, resourceItemId))
    		result = recalculateCache.getProjectwiseResourceItemDocument(projectId, resourceItemId);
    	else
    	{
	    	Query q = new Query();
	        
	        q.setSpecialProperty("SQL_LoadAll", new Value(true));
	        q.setAccessControl(false);
	        
	        q.setDocumentType( "ProjectwiseResourceItem" );
	        q.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );
	        q.add( Query.exp( "ResourceItem", "=", new Value( new DocumentLink( ".", application.getCurrentDatastore().getName(),
			                                           "ResourceItem", new Value( resourceItemId ) ) ) ) );
	        
	        CollectionDocument documents = application.performQuery(q);
	        if( documents.getDocumentCount() > 0 )
	          result = documents.getDocument( 0 );
	        
	        if(result == null)
	        {
	        	Document parent = getParent(false);
	        	if(parent != null)
	        		result = new Project(parent).getProjectWiseResourceItem(resourceItemId, recalculateCache);
	        }
	        
            recalculateCache.putProjectwiseResourceItemDocument(projectId, resourceItemId, result);
    	}
    	
		return result;
	}
	
	/**
	 * Check if a project is a subproject of another project
	 */
	public boolean isSubProjectOf( DocumentLink parent ) throws DataNotFoundException
	{
		return isSubProjectOfImpl( document, parent );
	}
	
	private boolean isSubProjectOfImpl( Document project, DocumentLink parent ) throws DataNotFoundException
	{
		// Walks ParentProject links upward, comparing each with parent. The result is true on the
		// first match, false at the top or when a parent cannot be accessed; a missing parent
		// document raises DataNotFoundException. A project is not its own subproject.
		DocumentLink parentLink = project.documentLinkValue( "ParentProject" );
		if( parentLink == null )
			return false;
		if( parentLink.equals( parent ) )
			return true;
		
		try
		{
			parentLink.setAccessControl( false );
			Document parentDocument = application.getDocument( parentLink );
			return isSubProjectOfImpl( parentDocument, parent );
		}
		catch( AccessException ex )
		{
			// parent project not accessible --> return false
			return false;
		}
	}
			
	
    /**
     * Used to initiate the initial caluculation of all costs for a project and its jobs
     * 
     * @param project
     */
    public void setActualCosts(Document project, Projectile projectile, Map projectParentMap) 
	{
    	// Recomputes the stored cost fields of each direct job, writes the sums to the project and
    	// adds them to every ancestor recorded in projectParentMap. It then recurses into the
    	// subprojects after recording this project as their parent. Started on a root with an
    	// empty map, each project's own sums end up added to all of its ancestors.
    	if( project == null )
    		return;
    	
    	Application application = project.getApplication();
    	Project projectUtil = new Project(project);
    	
    	ComputationCache recalculateCache = ComputationCache.getInstance(application);
    	
    	// determine jobSet
        CollectionDocument allJobs=projectUtil.getJobs(false, false);
		
		double actualCostSum=0.0d;
		double estimatedCostSum=0.0d;
		double diffPlanActualCostSum=0.0d;
		
		double actualCostRestSum=0.0d;
		double estimatedCostRestSum=0.0d;
		double diffPlanActualCostRestSum=0.0d;
		
		
		double modifiedCostSum=0.0d;
		
		double assessableCostSum=0.0d;
		
        // für jeden Job
        DocumentTemplate jobTemplate = application.getTemplate("Job");
        // Without all these Job template fields the loop is skipped and every sum stays 0.
        if ((jobTemplate.hasValue("ModificationDate")) 
        		&& (jobTemplate.hasValue("EstimatedCost")) 
        		&& (jobTemplate.hasValue("ActualCost")) 
        		&& (jobTemplate.hasValue("DiffPlanActualCost")) 
        		&& (jobTemplate.hasValue("EstimatedCostRest")) 
        		&& (jobTemplate.hasValue("ActualCostRest")) 
        		&& (jobTemplate.hasValue("DiffPlanActualCostRest"))
        		&& (jobTemplate.hasValue("ExternalPriceCache")))
        		
        for (int j = 0; j < allJobs.getDocumentCount(); j++) 
        {
			
			Document job = allJobs.getDocument(j);
			// Actions are off per job while its fields are written and saved, and on again after
			// it.
			job.getDatastore().activateActions( false );
			
			Job jobUtil = new Job(job);
			
			double externalPrice = 0.0d;
			double externalPriceResource = 0.0d;
			
			try 
			{
				// get cached hourly price if available
				externalPrice = jobUtil.getHourlyPriceExternal(recalculateCache, true);

				// The prices used are cached in the job's fields where they exist.
				if( job.hasValue( "ExternalPriceCache"))
					job.setValue( "ExternalPriceCache", new Value( externalPrice ) );

				externalPriceResource = Job.getResourcePrice(job, recalculateCache);
				
				if( job.hasValue( "ExternalPriceResourceCache"))
					job.setValue( "ExternalPriceResourceCache", new Value( externalPriceResource ) );
				
				double resourceTime = Job.getTrackedResourceTime(job, null, null);
				
				// caluculate sum time and costs
				double estimatedTime = job.doubleValue("EstimatedTime");
				// Example: 10 h estimated at 80 per hour with a resource price of 20 gives 10 ×
				// (80 + 20) = 1000.
				double estimatedCost = estimatedTime * (externalPrice + externalPriceResource);
				job.setValue("EstimatedCost", estimatedCost);
				estimatedCostSum += estimatedCost;
				
				double actualTime = job.doubleValue("ActualTime");
				// Actual cost charges booked hours at the hourly price and tracked resource time
				// at the resource price, separately.
				double actualCost = actualTime * externalPrice + (resourceTime * externalPriceResource);
				job.setValue("ActualCost", actualCost);
				actualCostSum += actualCost;
				
				// The differences read back the values just set on the job.
				double diffCost = job.doubleValue("EstimatedCost") - job.doubleValue("ActualCost");
				job.setValue("DiffPlanActualCost", diffCost);
				diffPlanActualCostSum += diffCost;
				
				double estimatedTimeRest = job.doubleValue("EstimatedTimeRest");
				double estimatedCostRest = estimatedTimeRest * (externalPrice + externalPriceResource);
				job.setValue("EstimatedCostRest", estimatedCostRest);
				estimatedCostRestSum += estimatedCostRest;
				
				double actualTimeRest = job.doubleValue("ActualTimeRest");
				double actualCostRest = actualTimeRest * externalPrice + (resourceTime * externalPriceResource);
				job.setValue("ActualCostRest", actualCostRest);
				actualCostRestSum += actualCostRest;
				
				double diffCostRest = job.doubleValue("EstimatedCostRest") - job.doubleValue("ActualCostRest");
				job.setValue("DiffPlanActualCostRest", diffCostRest);
				diffPlanActualCostRestSum += diffCostRest;
				
				// modified and assessable costs
				double modifiedTime = job.doubleValue("ModifiedTime");
				
				job.setValue("ModifiedCost", modifiedTime * (externalPrice + externalPriceResource));
				modifiedCostSum += modifiedTime * (externalPrice + externalPriceResource);
				
				double assessableTime = job.doubleValue("AssessableTime");
				double assCost = assessableTime * (externalPrice + externalPriceResource);
				job.setValue("AssessableCost", assCost );
				assessableCostSum += assCost;
				
				job.save( true );
				
			} 
			catch (DatastoreException ex) 
			{
				application.log(ex);
			} 
			catch (ApplicationException ex) 
			{
				application.log(ex);
			}
			job.getDatastore().activateActions( true );
		}
        
        // set results for costs
        if (project.hasValue("ModificationDate") && project.hasValue("EstimatedCost") && project.hasValue("ActualCost") && project.hasValue("DiffPlanActualCost") && project.hasValue("EstimatedCostRest") && project.hasValue("ActualCostRest") && project.hasValue("DiffPlanActualCostRest")) {
			project.setValue("EstimatedCost", estimatedCostSum);
        	project.setValue("ActualCost",  actualCostSum);
        	project.setValue("DiffPlanActualCost", diffPlanActualCostSum);
        	project.setValue("EstimatedCostRest", estimatedCostRestSum);
        	project.setValue("ActualCostRest", actualCostRestSum);
        	project.setValue("DiffPlanActualCostRest", diffPlanActualCostRestSum);
        	
        	project.setValue("ModifiedCost", modifiedCostSum);
        	project.setValue("AssessableCost", assessableCostSum);
        }

        // calculate difference between planned and actual financial costs
        project.setValue("DiffPlanActual", project.doubleValue("ProjectCostPlanning") - project.doubleValue("ActualCost"));
        DocumentLink projectLink =new DocumentLink(project);
        // take results from subprojects and add them to parent project
        while(projectParentMap.containsKey(projectLink)) 
        {
			Document parentProjectDoc = (Document) projectParentMap.get(projectLink);
			if (parentProjectDoc != null) 
			{
				projectLink = new DocumentLink(parentProjectDoc);
				if (parentProjectDoc.hasValue("ModificationDate") && parentProjectDoc.hasValue("EstimatedCost") && parentProjectDoc.hasValue("ActualCost") && parentProjectDoc.hasValue("DiffPlanActualCost") && parentProjectDoc.hasValue("EstimatedCostRest") && parentProjectDoc.hasValue("ActualCostRest") && parentProjectDoc.hasValue("DiffPlanActualCostRest")) 
				{
					double parentEstimatedCostSum = parentProjectDoc.doubleValue("EstimatedCost");
					parentProjectDoc.setValue("EstimatedCost", parentEstimatedCostSum + estimatedCostSum);
					double parentActualCostSum = parentProjectDoc.doubleValue("ActualCost");
					parentProjectDoc.setValue("ActualCost",  parentActualCostSum + actualCostSum);
					double parentDiffPlanActualCostSum = parentProjectDoc.doubleValue("DiffPlanActualCost");
					parentProjectDoc.setValue("DiffPlanActualCost", parentDiffPlanActualCostSum + diffPlanActualCostSum);
					double parentEstimatedCostRestSum = parentProjectDoc.doubleValue("EstimatedCostRest");
					parentProjectDoc.setValue("EstimatedCostRest", parentEstimatedCostRestSum + estimatedCostRestSum);
					double parentActualCostRestSum = parentProjectDoc.doubleValue("ActualCostRest");
					parentProjectDoc.setValue("ActualCostRest",  parentActualCostRestSum + actualCostRestSum);
					double parentDiffPlanActualCostRestSum = parentProjectDoc.doubleValue("DiffPlanActualCostRest");
					parentProjectDoc.setValue("DiffPlanActualCostRest", parentDiffPlanActualCostRestSum + diffPlanActualCostRestSum);	
					
					double parentModifiedCostSum = parentProjectDoc.doubleValue("ModifiedCost");
					parentProjectDoc.setValue("ModifiedCost", parentModifiedCostSum + modifiedCostSum);
					
					double parentAssessableCostSum = parentProjectDoc.doubleValue("AssessableCost");
					parentProjectDoc.setValue("AssessableCost", parentAssessableCostSum + assessableCostSum);	
				}
				// calculate difference between planned and actual financial costs
				parentProjectDoc.setValue("DiffPlanActual", parentProjectDoc.doubleValue("ProjectCostPlanning") - parentProjectDoc.doubleValue("ActualCost"));
			}
		}
        
        // recurse into the direct subprojects
		CollectionDocument subprojects = projectUtil.getSubprojects(false);
		for (int i = 0; i < subprojects.getDocumentCount(); i++) {
			Document subprojectDoc = subprojects.getDocument(i);
			// The map entry must exist before the recursion so the subproject can climb to this
			// project.
			projectParentMap.put(new DocumentLink(subprojectDoc), project);
			setActualCosts(subprojectDoc, projectile, projectParentMap);
		}			
	}

    /**
     * Return the planned turnover of the project
     * @param project
     */
	public static double getPlannedTurnOver(Document project) {
		// Budget if set; else CurrentOfferAmountNetto when positive; else ProjectBudget.
		double plannedTurnOver = 0.0;
		
		if(!project.getValue("Budget").isNull())
			plannedTurnOver = project.doubleValue("Budget");
		else if(!project.getValue("CurrentOfferAmountNetto").isNull() && project.doubleValue("CurrentOfferAmountNetto") > 0)
			plannedTurnOver = project.doubleValue("CurrentOfferAmountNetto");
		else
			plannedTurnOver = project.doubleValue("ProjectBudget");
		
		return plannedTurnOver;
	}

	/**
	 * Return the fix price of the given project
	 * 
	 * @param project
	 * @return fix price of given project
	 */
	public static double getProjectFixPrice( Document project )
	{
		Application application = project.getApplication();
        
        double projectBudget = 0.0;
        
        Query query = new Query();
        query.setDocumentType("OfferHeader");
        query.setAccessControl(false);
        query.add(Query.exp("Project", "=", new Value(project.createDocumentLink())));
        query.add(Query.exp("OfferStatus", "=", new Value(OfferStatus.INCLUDED.toString())));

		// Offers linked to the project whose OfferStatus is INCLUDED, without access control;
		// their Amounts are summed.
		CollectionDocument includedOffers = application.performQuery(query);
		
		// TODO prefer latest included offer in case there are more than one
		for(int o = 0; o < includedOffers.getDocumentCount(); o++)
		{
			Document includedOffer = includedOffers.getDocument(o);
			projectBudget += includedOffer.doubleValue("Amount");
		}

		// if no offer -> offer value 0
		// Order of search sequence: local project budget, extern  project budget
		if( projectBudget <= 0.0 )
		{
			// Example: no included offers, Budget 0 and ProjectBudget 5000 give 5000.
			double projectBudgetExtern = 0.0;
			
			// local project budget
			projectBudget = project.getValue( "Budget" ).doubleValue();
			// extern  project budget
			projectBudgetExtern  = project.getValue( "ProjectBudget" ).doubleValue();
			
			if( projectBudget <= 0.0 )
				projectBudget = projectBudgetExtern;
		}
		
		return projectBudget;

	}
	
	private void addJobTime( Hashtable jobTimes, String job, DateTime begin, DateTime end, double time )
	{
		// Records booked time in jobTimes["Calculation"][begin][end][job], adding to any earlier
		// value. A missing begin or end is keyed as DateTime(-1L). Example: bookings of 2.5 h and
		// 1.5 h for one job with no period leave 4.0 under both -1 keys. A null table records
		// nothing.
		if( jobTimes == null )
			return;

		Hashtable calculation = (Hashtable) jobTimes.get( "Calculation" );
		if( calculation == null )
		{
			calculation = new Hashtable();
			jobTimes.put( "Calculation", calculation );
		}
		
		DateTime beginKey = null;
		if( begin == null )
			beginKey = new DateTime(-1L);
		else
			beginKey = begin;
		Hashtable beginTable = (Hashtable) calculation.get( beginKey );
		if( beginTable == null )
		{
			beginTable = new Hashtable();
			calculation.put( beginKey, beginTable );
		}
		
		DateTime endKey = null;
		if( end == null )
			endKey = new DateTime(-1L);
		else
			endKey = end;
		Hashtable endTable = (Hashtable) beginTable.get( endKey );
		if( endTable == null )
		{
			endTable = new Hashtable();
			beginTable.put( endKey, endTable );
		}
		
		Double calc = (Double) endTable.get( job );
		if( calc == null )
			endTable.put( job, new Double( time ) );
		else
			endTable.put( job, new Double( time + calc.doubleValue() ) );
	}
}
