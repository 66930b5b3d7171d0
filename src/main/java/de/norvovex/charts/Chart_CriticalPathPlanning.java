/*
 * Builds a critical path table for project trees. evaluate resolves each chosen project to its
 * root project, or queries for projects when none resolve. evaluateProject then loads each tree's
 * sub projects, jobs and ProjectTiming documents and hands them to Project.forwardCalculation and
 * Project.backwardCalculation. The two Hashtables they return, keyed by job link and holding
 * begin/end DateTime pairs, feed addProjectData, which walks the tree and writes one spreadsheet
 * row per job through addJobData. Each row holds planned, earliest, latest and actual dates plus
 * total and free buffers in days, and format later renders the title, the table and the parameter
 * summary.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CircleException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Rows are always appended below spreadSheet.getMaxY, so the table's row order follows the order
 * in which jobs and error rows are written.
 */
public class Chart_CriticalPathPlanning extends AbstractProjectileChart {

   public Chart_CriticalPathPlanning() {
   }
 
   /**
    * Passes the chart name to the base class along with the application, which supplies documents,
    * queries and captions.
    */
   public Chart_CriticalPathPlanning( Application application ) {
      super( application, "Chart_CriticalPathPlanning" );
   }
    
   public void addColumns() {
      // x numbers the columns in declaration order, so Job is column 0 and Total Buffer[d] is
      // column 11; cells are later addressed by these names through setFieldValue.
      int x = 0;
      addColumn( "default", x++, "Job", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "EarliestBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "EarliestEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "LatestBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "LatestEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "PlanBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "PlanEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "ActualBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "ActualEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "Free Buffer[d]", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "Total Buffer[d]", new TemplateBasedValueFormat() );
   }

   public boolean evaluate( Document parameters, ChartResult result ) {
      // Columns must exist before headers are generated and before any setFieldValue call names
      // them.
      addColumns();
      generateColumnHeaders();
      
      // (1) Load projects
      Collection inputData = parameters.collectionValue( "Inputdata" );
      Collection projects = new Collection( application );
      for( int i = 0; i < inputData.size(); i++ ) {
         DocumentLink link = inputData.get( i ).documentLinkValue();
         // Only links of type Project are used, and each is replaced by its topmost ancestor so
         // the whole tree is evaluated; a DatastoreException is reported, while an AccessException
         // drops the entry without notice.
         if( link.getType().equals( "Project" ) ) {
            try {
               projects.add( new Value( getTopProject( link ) ), (byte)1 );
            } catch( DatastoreException ex ) {
               application.handleException( ex );
            } catch( AccessException ex ) {}
         }
      }
      // Fallback when nothing resolved: query the Project documents that match this ParentProject
      // expression, with the SQL_LoadAll special property set.
      if( projects.size() == 0 ) {
         Query q = new Query();
         q.setDocumentType( "Project" );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q.add( Query.exp( "ParentProject", "=", new Value( (byte)8 ) ) );
         projects = application.performQuery( q ).getCollection();
      }
      
      // (2) Evaluate the projects
      boolean includeEmployeeData = false;
      // Without a UseEmployeeData parameter the calculations run with employee data turned off.
      if( parameters.hasValue( "UseEmployeeData" ) ) {
         includeEmployeeData = parameters.booleanValue( "UseEmployeeData" );
      }
      // A failure in one project is caught per iteration, so the remaining projects are still
      // evaluated.
      for( int i = 0; i < projects.size(); i++ ) {
         try {
            evaluateProject( projects.get( i ).documentLinkValue().getDocument(), includeEmployeeData );
         } catch( Exception ex ) {
            // Error row: the project's name goes two rows below the last used row, leaving one
            // blank row, and the message goes into the Project column of the row getMaxY reports
            // after that write.
            setFieldValue( "Job", spreadSheet.getMaxY() + 2, projects.get( i ).documentLinkValue().getDocument().getDisplayName() );
            setFieldValue( "Project", spreadSheet.getMaxY(), ex.getMessage() );
            application.handleException( ex );
         }
      }
              
      // (3) everything ok
      return true;      
   }
   
   private void evaluateProject( Document topProject, boolean includeEmployeeData ) 
           throws DatastoreException, AccessException, ApplicationException, CircleException {

      // Collects, per top project, every ProjectTiming whose JobA is a job anywhere in the tree;
      // loadTimings fills it, and both calculations and the buffer lookups read from it.
      CollectionDocument projectTimings = new CollectionDocumentImpl( application, "" );

      // (1) load sub projects and jobs
      loadSubProjectsAndJobs( topProject );

      // (2) load ProjectTimings (= all timings links)
      loadTimings( topProject, projectTimings );

      // (3) Forward calculation of earliest start/end, backward calculation of latest start/end
      Hashtable earliestTimes = Project.forwardCalculation( topProject, projectTimings, includeEmployeeData );
      // Both tables map a job link to a two-element DateTime array, where index 0 is the begin and
      // index 1 is the end, as addJobData reads them.
      Hashtable latestTimes = Project.backwardCalculation( topProject, projectTimings, includeEmployeeData );

      // (4) Now add all jobs from all sub projects
      addProjectData( topProject, projectTimings, earliestTimes, latestTimes, includeEmployeeData );
   }
   
   private void addProjectData( Document project, CollectionDocument projectTimings, 
                                Hashtable earliestTimes, Hashtable latestTimes,
                                boolean includeEmployeeData ) {
      
      // Sub project trees are written before the project's own jobs, so a project's jobs follow
      // all rows of its descendants.
      Collection subProjects = project.collectionValue( "Subprojects" );
      for( int i = 0; i < subProjects.size(); i++ ) {
         Document subProject = subProjects.get( i ).documentLinkValue().getDocument();
         addProjectData( subProject, projectTimings, earliestTimes, latestTimes, includeEmployeeData );
      }
      Collection jobs = project.collectionValue( "Jobs" );
      for( int i = 0; i < jobs.size(); i++ ) {
         Document job = jobs.get( i ).documentLinkValue().getDocument();
         addJobData( job, projectTimings, earliestTimes, latestTimes, includeEmployeeData );
      }
   }

   private void addJobData( Document job, CollectionDocument projectTimings, Hashtable earliestTimes, Hashtable latestTimes, boolean includeEmployeeData ) {
      
      // Each call adds one new row directly below the last used one.
      int row = spreadSheet.getMaxY() + 1;
      setFieldValue( "Job", row, job.getDisplayName( false ) );
      setFieldValue( "Project", row, application.getCaption( job.documentLinkValue( "Project" ), false ) );
      setFieldValue( "PlanBegin", row, job.dateTimeValue( "BeginDatePlanning" ).getDateString() );
      setFieldValue( "PlanEnd", row, job.dateTimeValue( "EndDatePlanning" ).getDateString() );
      
      // The lookup uses a fresh DocumentLink, so it depends on DocumentLink equality rather than
      // on identity.
      DateTime[] earliest = (DateTime[])earliestTimes.get( new DocumentLink( job ) );
      setFieldValue( "EarliestBegin", row, earliest[ 0 ].getDateString() );
      setFieldValue( "EarliestEnd", row, earliest[ 1 ].getDateString() );

      DateTime[] latest = (DateTime[])latestTimes.get( new DocumentLink( job ) );
      setFieldValue( "LatestBegin", row, latest[ 0 ].getDateString() );
      setFieldValue( "LatestEnd", row, latest[ 1 ].getDateString() );

      if( job.hasValue( "ActualTime" ) && job.doubleValue( "ActualTime" ) > 0 ) {
         setFieldValue( "ActualBegin", row, latest[ 0 ].getDateString() );
      }

      // ActualEnd stays empty for jobs without a Closed date.
      if( job.dateTimeValue( "Closed" ) != null ) {
         setFieldValue( "ActualEnd", row, job.dateTimeValue( "Closed" ).getDateString() );
      }
      
      // With timingsBefore false these hold the timings in which this job is JobA, that is, the
      // jobs that follow it as JobB, with one collection per ProjectOrder kind.
      CollectionDocument afterStartStart = getTimings( projectTimings, new DocumentLink( job ), false, "StartStart" );
      CollectionDocument afterStartEnd = getTimings( projectTimings, new DocumentLink( job ), false, "StartEnd" );
      CollectionDocument afterEndStart = getTimings( projectTimings, new DocumentLink( job ), false, "EndStart" );
      CollectionDocument afterEndEnd = getTimings( projectTimings, new DocumentLink( job ), false, "EndEnd" );

      // Determine total buffer
      long totalBuffer = earliest[ 0 ].daysTill( latest[ 0 ] );
      // The total buffer is the smaller of begin slack and end slack. Example: earliest begin day
      // 1 and latest begin day 4 give 3, earliest end day 5 and latest end day 6 give 1, so the
      // total buffer is 1.
      if( earliest[ 1 ].daysTill( latest[ 1 ] ) < totalBuffer ) totalBuffer = earliest[ 1 ].daysTill( latest[ 1 ] );
      setFieldValue( "Total Buffer[d]", row, totalBuffer );

      // Red background for empty buffer, greenish otherwise
      if( totalBuffer <= 0 && job.dateTimeValue( "Closed" ) == null ) {
         // Only the Job cell is coloured, and only when that column exists; closed jobs take the
         // second colour even when no buffer is left.
         int jobID = getColumn( "Job" ) == null ? -1 : getColumn( "Job" ).index;
         if( jobID != -1 ) {
            spreadSheet.get( jobID, row ).setProperty( "BGCOLOR", "#FF3232" );
         }
      } else {
         int jobID = getColumn( "Job" ) == null ? -1 : getColumn( "Job" ).index;
         if( jobID != -1 ) {
            spreadSheet.get( jobID, row ).setProperty( "BGCOLOR", "#8bc5c5" );
         }
      }

      // Determine free buffer
      DateTime firstStart;
      DateTime firstEnd;
      // Null until a successor timing is seen, and it stays null, leaving the cell blank, for jobs
      // without successors; every loop below keeps the minimum found so far.
      Integer freeBuffer = null;
      for( int i = 0; i < afterStartStart.getDocumentCount(); i++ ) {
         Document timing = afterStartStart.getDocument( i );
         DocumentLink otherJob = timing.documentLinkValue( "JobB" );
         // StartStart: the successor's earliest begin, shifted by passTime using the timing's
         // MinTime and DaysPerWeek, is measured from this job's earliest begin.
         firstStart = ( ( DateTime[] ) earliestTimes.get( otherJob ) )[ 0 ];
         firstStart = Project.passTime( firstStart, timing.getValue( "MinTime" ), timing.getValue( "DaysPerWeek" ), true, includeEmployeeData );
         long free = earliest[ 0 ].daysTill( firstStart );
         if( freeBuffer == null || freeBuffer.intValue() > free ) {
            freeBuffer = new Integer( (int)free );
         }
      }
      for( int i = 0; i < afterEndStart.getDocumentCount(); i++ ) {
         Document timing = afterEndStart.getDocument( i );
         DocumentLink otherJob = timing.documentLinkValue( "JobB" );
         firstStart = ( ( DateTime[] ) earliestTimes.get( otherJob ) )[ 0 ];
         firstStart = Project.passTime( firstStart, timing.getValue( "MinTime" ), timing.getValue( "DaysPerWeek" ), true, includeEmployeeData );
         // EndStart counts from the day after this job's earliest end, using a new DateTime built
         // from that end. Example: an earliest end of day 5 gives day 6, so a shifted successor
         // begin of day 8 yields 2 free days.
         DateTime earliestEnd = new DateTime( earliest[ 1 ] );
         earliestEnd.add( Calendar.DAY_OF_YEAR, 1 );
         long free = earliestEnd.daysTill( firstStart );
         if( freeBuffer == null || freeBuffer.intValue() > free ) {
            freeBuffer = new Integer( (int)free );
         }
      }
      for( int i = 0; i < afterStartEnd.getDocumentCount(); i++ ) {
         Document timing = afterStartEnd.getDocument( i );
         DocumentLink otherJob = timing.documentLinkValue( "JobB" );
         // StartEnd and EndEnd compare against the successor's shifted earliest end instead of its
         // begin.
         firstEnd = ( ( DateTime[] ) earliestTimes.get( otherJob ) )[ 1 ];
         firstEnd = Project.passTime( firstEnd, timing.getValue( "MinTime" ), timing.getValue( "DaysPerWeek" ), true, includeEmployeeData );
         long free = earliest[ 0 ].daysTill( firstEnd );
         if( freeBuffer == null || freeBuffer.intValue() > free ) {
            freeBuffer = new Integer( (int)free );
         }
      }
      for( int i = 0; i < afterEndEnd.getDocumentCount(); i++ ) {
         Document timing = afterEndEnd.getDocument( i );
         DocumentLink otherJob = timing.documentLinkValue( "JobB" );
         firstEnd = ( ( DateTime[] ) earliestTimes.get( otherJob ) )[ 1 ];
         firstEnd = Project.passTime( firstEnd, timing.getValue( "MinTime" ), timing.getValue( "DaysPerWeek" ), true, includeEmployeeData );
         // As for EndStart, the gap is measured from the day after this job's earliest end.
         DateTime earliestEnd = new DateTime( earliest[ 1 ] );
         earliestEnd.add( Calendar.DAY_OF_YEAR, 1 );
         long free = earliestEnd.daysTill( firstEnd );
         if( freeBuffer == null || freeBuffer.intValue() > free ) {
            freeBuffer = new Integer( (int)free );
         }
      }
      if( freeBuffer != null ) {
         setFieldValue( "Free Buffer[d]", row, freeBuffer.intValue() );
      }
   }

   /**
    * Follows ParentProject links upward until a project has none and returns a link to that
    * project, so a project without a parent yields a link to itself.
    */
   private DocumentLink getTopProject( DocumentLink projectLink ) throws DatastoreException, AccessException {
      DocumentLink parentLink = new DocumentLink( projectLink );
      Document project = null;
      do {
         project = application.getDocument( parentLink );
         parentLink = project.documentLinkValue( "ParentProject" );
      } while( parentLink != null );
      
      return new DocumentLink( project );
   }

   /**
    * Renders what evaluate wrote into spreadSheet, so it has to run after evaluate.
    */
   public void format( DocumentWriter output ) {
      // (1) Print general chart informations
      Text title = new Text( application.getCaption( "Chart", "Chart_CriticalPathPlanning" ) );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space() );

      // (2) Now print data displayed in a tabular form
      spreadSheet.selectWorksheet( "default" );
      spreadSheet.setWorksheetProperty( "BORDER", "1" );
      // Row 0 lies above every data row appended in evaluate and is formatted on its own before
      // the sheet is added.
      format( spreadSheet.selectRow( 0 ), (byte)1 );
      output.add( spreadSheet );
      output.add( new DocumentWriter.Space() );

      // (3) Finally print parameters used for that chart
      ChartUtils.addDefaultParameterInfo( this, output );        
   }
   
   /**
    * Replaces each link in the Subprojects and Jobs collections with a link built from the loaded
    * document, recursing into sub projects, so that the later getDocument calls in loadTimings and
    * addProjectData reach loaded documents. Access control is switched off on each link before
    * loading; an AccessException leaves that entry unchanged and, for a sub project, skips its
    * subtree.
    */
   private void loadSubProjectsAndJobs( Document project ) throws DatastoreException {
      // (1) Load sub projects into the 'Subprojects' collection of that project
      //     Problem: the collection contains document links only
      Collection subProjects = project.collectionValue( "Subprojects" );
      for( int i = 0; i < subProjects.size(); i++ ) {
         DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
         subProjectLink.setAccessControl( false );
         try {
            Document subProject = application.getDocument( subProjectLink );
            subProjects.get( i ).setValue( new DocumentLink( subProject ) );
            loadSubProjectsAndJobs( subProject );
         } catch( AccessException ex ) {}
      }
      
      // (2) Load jobs into the 'Jobs' collection of that project
      //     Problem: the collection contains document links only
      Collection jobs = project.collectionValue( "Jobs" );
      for( int i = 0; i < jobs.size(); i++ ) {
         DocumentLink jobLink = jobs.get( i ).documentLinkValue();
         jobLink.setAccessControl( false );
         try {
            Document job = application.getDocument( jobLink );
            jobs.get( i ).setValue( new DocumentLink( job ) );
         } catch( AccessException ex ) {}
      }
   }

   private void loadTimings( Document project, CollectionDocument projectTimings ) {
      // (1) Load ProjectTimings
      Collection jobs = project.collectionValue( "Jobs" );
      // A project without jobs issues no query but still recurses into its sub projects below.
      if( jobs.size() > 0 ) {
         Query q = new Query();
         q.setAccessControl( false );
         q.setDocumentType( "ProjectTiming" );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         // A single job uses a plain JobA equality; several jobs are wrapped in one
         // QueryExpression built with false over one JobA test per job.
         if( jobs.size() == 1 ) {
            q.add( Query.exp( "JobA", "=", jobs.get( 0 ) ) );
         } else {
            QueryExpression[] jobExpressions = new QueryExpression[ jobs.size() ];
            for( int i = 0; i < jobs.size(); i++ ) {
               jobExpressions[ i ] = Query.exp( "JobA", "=", jobs.get( i ) );
            }
            q.add( new QueryExpression( false, jobExpressions ) );
         }
         // The query runs without access control, and every result is added to the shared
         // collection.
         CollectionDocument localTimings = application.performQuery( q );
         for( int i = 0; i < localTimings.getDocumentCount(); i++ ) {
            Document projectTiming = localTimings.getDocument( i );
            projectTimings.addDocument( projectTiming, (byte)1 );
         }
      }
      
      // (2) Recursively all timings from sub projects
      Collection subProjects = project.collectionValue( "Subprojects" );
      for( int i = 0; i < subProjects.size(); i++ ) {
         loadTimings( subProjects.get( i ).documentLinkValue().getDocument(), projectTimings );
      }
   }

   /* The level represents the sequence number for a job within the project graph. */
   protected int getLevel( DocumentLink job, CollectionDocument projectTimings ) {
      // Starts the recursion with an empty visited set.
      return getLevel( job, new HashSet(), projectTimings );
   }

   /**
    * The level is the longest chain of predecessors reached through JobB timings: an EndStart
    * predecessor adds one to its own level, a StartStart predecessor passes its level on
    * unchanged, and the maximum wins. Example: A EndStart B and B EndStart C give C level 2; with
    * StartStart between B and C the level is 1. The visited set stops cycles, and each branch gets
    * its own clone, so a job shared by two branches is counted in both.
    */
   private int getLevel( DocumentLink job, HashSet performed, CollectionDocument projectTimings ) {
      int level = 0;
      
      if( performed.contains( job ) ) return level;
      performed.add( job );
      
      Query q = new Query();
      q.add( Query.exp( "JobB", "=", new Value( job ) ) );
      q.add( Query.exp( "ProjectOrder", "=", new Value( "EndStart" ) ) );
      CollectionDocument jobs = projectTimings.filterDocuments( q );
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
         HashSet subPerformed = (HashSet)performed.clone();
         int subLevel = getLevel( jobs.getDocument( i ).documentLinkValue( "JobA" ), subPerformed, projectTimings );
         // The pre-increment compares the predecessor's level plus one.
         if( ++subLevel > level ) level = subLevel;
      }

      q = new Query();
      q.add( Query.exp( "JobB", "=", new Value( job ) ) );
      q.add( Query.exp( "ProjectOrder", "=", new Value( "StartStart" ) ) );
      jobs = projectTimings.filterDocuments( q );
      for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
         HashSet subPerformed = (HashSet)performed.clone();
         int subLevel = getLevel( jobs.getDocument( i ).documentLinkValue( "JobA" ), subPerformed, projectTimings );
         if( subLevel > level ) level = subLevel;
      }

      return level;
   }

   /**
    * timingsBefore true selects the timings where the job is JobB, false those where it is JobA;
    * the filter runs over the collection passed in rather than a new application query.
    */
   private CollectionDocument getTimings( CollectionDocument projectTimings, DocumentLink job, boolean timingsBefore, String order ) {
      Query q = new Query();
      if( timingsBefore ) {
         q.add( Query.exp( "JobB", "=", new Value( job ) ) );
      } else {
         q.add( Query.exp( "JobA", "=", new Value( job ) ) );
      }
      q.add( Query.exp( "ProjectOrder", "=", new Value( order ) ) );
      return projectTimings.filterDocuments( q );
   }

   /**
    * Register this chart in the chart registry.
    */
   public void registerChart() {
      ChartRegistry.registerChart( "???", "???", this.getClass() );
   }
}
