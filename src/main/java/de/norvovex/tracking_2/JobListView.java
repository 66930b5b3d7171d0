/*
 * Shows a table of the model's jobs that the current user may access, with columns taken from a
 * configured field order, and turns clicks in it into model actions. load() builds one in-memory
 * row document per job and sorts the rows into `jobs`. install() clears the view and its form
 * document and rebuilds header buttons, cells, per-cell buttons and editable State and
 * TimeToCompletion fields from those rows. The action listener handles sort, start, stop and
 * two-step close commands, writes edited State and TimeToCompletion values back to the model, and
 * then notifies the surrounding time tracker view. Row positions in `jobs` are part of field names
 * and Close commands, so `jobs` must keep the order it had at the last install() until those names
 * are read back.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.impl.SimpleDocumentLinkTag;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.projectile.TimeTracker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import lombok.SneakyThrows;

public class JobListView
   extends BasicView
      implements TimeTrackerConstants {
   
   
   /**
    * Only swaps the model reference; the rows in `jobs` and the installed components stay as they
    * are until reloadJobListView() runs load() and install() again.
    */
   public void setModel(final TimeTrackerBase model_) {
      model = model_;
   }
   
   
   
   //--- members ------------------------------------------------------------
   
   private TimeTrackerBase model;
   /**
    * Links to the row documents built by load(), in display order. Row position i is used in form
    * field names such as "JobList_State_Job_i" and in "Close_i" commands, so the listener finds
    * rows by the same position install() used.
    */
   private ValueList jobs;
   /**
    * True when the model is not limited to active jobs; only then do rows get an Active value and
    * the Active column gets a header and cells.
    */
   private boolean active;
   /**
    * Column specs as Values. A spec may carry "_"-separated button names after the field, e.g.
    * "JobName_StopWatch_Close" shows the job name with a stopwatch button and a close button in
    * the same cell.
    */
   private Collection<Value> fieldOrder;
   /**
    * Field name of the configured default sort, re-applied by every load().
    */
   private String sorting;
   /**
    * Direction of the configured default sort; false only when the config suffix after "_" is
    * "DESC" in any letter case.
    */
   private boolean sortAscending;
   /**
    * Active sort order. makeTitleButton reads its first field to mark the sorted column, and the
    * listener replaces it when a header is clicked.
    */
   private Sorting currentSorting;
   /**
    * Background for header cells, read once from the "ListHeader" system property.
    */
   private Value headerColor;
   
   /**
    * Set by makeStateField; the listener uses it as one condition when it decides whether a State
    * value was cleared.
    */
   private boolean hasStateField = false;
   
   
   
   //--- constructor --------------------------------------------------------
   
   @SneakyThrows
   public JobListView( TimeTrackerBase newModel ) {
      // The base view is bound to the model's application, which later code reaches through the
      // inherited `application` field.
      super(newModel.getApplication());
      
      model = newModel;
      // The flag is the inverse of activeOnly(), so the Active column appears only when inactive
      // jobs can also be listed.
      active = !newModel.activeOnly();
      
      headerColor = application.getSystemProperty("ListHeader");
      
      TimeTracker ttConfig = model.getConfig();
      
      fieldOrder = ttConfig.getJobListOrder();
      
      // Parses the configured default sort, e.g. "DueTime_DESC" gives sorting "DueTime" descending
      // and "Priority" gives "Priority" ascending. The split is at the first "_", so
      // "Due_Time_DESC" would give field "Due" with suffix "Time_DESC", which is not "DESC" and so
      // sorts ascending.
      if (ttConfig.getNull_DefaultSortingJobListView() == false)
      {
        String defaultSorting    = ttConfig.getDefaultSortingJobListView();
        sortAscending = true;
        if (defaultSorting.indexOf("_") != -1)
        {
          String asc = defaultSorting.substring(defaultSorting.indexOf("_")+1);
          if (asc.toUpperCase().equals("DESC"))
            sortAscending = false;
        
          sorting       = defaultSorting.substring(0,defaultSorting.indexOf("_"));
        }
        else
          sorting       = defaultSorting;
      }
      else
      {
        // With no configured default the list sorts by Job, ascending.
        sorting       = "Job";
        sortAscending = true;
      }
      
      // Fallback column order when the config gives none. These specs have no "_" suffixes, so no
      // stopwatch, close or resource buttons appear in this layout.
      if ( fieldOrder == null ) {
         fieldOrder = new ArrayList<Value>();
         fieldOrder.add( new Value("Job") );
         fieldOrder.add( new Value("JobName") );
         fieldOrder.add( new Value("Project") );
         fieldOrder.add( new Value("Active") );
         fieldOrder.add( new Value("ProjectName") );
         fieldOrder.add( new Value("Priority") );
         fieldOrder.add( new Value("Customer") );
         fieldOrder.add( new Value("DueTime") );
         fieldOrder.add( new Value("Time") );
         fieldOrder.add( new Value("TotalTime") );
         fieldOrder.add( new Value("State") );
         fieldOrder.add(new Value("TimeToCompletion"));
      }
      
      // Sets the spacing between the view's components to 1.
      setComponentSpacing(1);
      
      
      // load() has to run before install(), because install() reads `jobs` and makeTitleButton
      // reads `currentSorting`, which load() sets up.
      load();
      
      // Every command first goes through checkDayChange; when it reports true or throws, the
      // handler stops and none of the write-back below runs.
      setActionListener( new ExtendedActionListener() {
         public void actionPerformed( ActionEvent e ) throws Exception {
            try {
               if ( model.checkDayChange( e, true ) ) return;
            }
            catch (Exception ex) {
               application.log(ex);
               showWarning(ex.getMessage());
               return;
            }
            
            boolean sendCommand = false;
            boolean resort = false;
            // Sort commands come from makeTitleButton as "ASC_Sort_<field>" or
            // "DESC_Sort_<field>". Any command that does not start with "ASC_" sorts descending.
            if ( e.getActionCommand().indexOf("Sort_") != -1 ) {
               sendCommand = true;
               
               boolean ascending = e.getActionCommand().startsWith("ASC_");
               
               // A fresh Sorting replaces the one load() built from the configured default.
               currentSorting = new Sorting(application);
               
               // Each suffix test includes "Sort_", so it matches only a whole field name:
               // "ASC_Sort_TopProject" does not end with "Sort_Project", and "DESC_Sort_TotalTime"
               // does not end with "Sort_Time".
               if ( e.getActionCommand().endsWith("Sort_Job") ) {
                  currentSorting.sort("Job",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_JobName") ) {
                  currentSorting.sort("JobName",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_Project") ){
                  currentSorting.sort("Project",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_Active") ){
                  currentSorting.sort("Active",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_ProjectName") ){
                  currentSorting.sort("ProjectName",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_Priority") ){
                  currentSorting.sort("Priority",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_ProjectPriority") ){
                  currentSorting.sort("ProjectPriority",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_Customer") ) {
                  currentSorting.sort("Customer",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_DueTime") ) {
                  currentSorting.sort("DueTime",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_Time") ) {
                  currentSorting.sort("Time",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_TotalTime") ) {
                  currentSorting.sort("TotalTime",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_TopProject") ) {
                  currentSorting.sort("TopProject",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_TopProjectName") ) {
                  currentSorting.sort("TopProjectName",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_State") ) {
                  currentSorting.sort("State",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_JobNumber") ) {
                  currentSorting.sort("JobNumber",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_ProjectNumber") ) {
                  currentSorting.sort("ProjectNumber",ascending);
               } else if (e.getActionCommand().endsWith("Sort_ProcessNumber")) {
                   currentSorting.sort("ProcessNumber",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_EstimatedTimeTwo") ) {
                  currentSorting.sort("EstimatedTimeTwo",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_TimeToCompletion") ) {
                  currentSorting.sort("TimeToCompletion",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_LastState") ) {
                  currentSorting.sort("LastState",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_AssessableTime") ) {
                  currentSorting.sort("AssessableTime",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_ProcessEstimatedTime") ) {
                  currentSorting.sort("ProcessEstimatedTime",ascending);
               } else if ( e.getActionCommand().endsWith("Sort_ProcessCurrentTime") ) {
                  currentSorting.sort("ProcessCurrentTime",ascending);
               } else {
                  // An unknown sort field is logged as an exception and the handler returns, so no
                  // form values are written back and the parent view is not notified.
                  application.log( new NullPointerException( "No Known Sorting: '" + e.getActionCommand() + "'" ) );
                  return;
               }
               
               // The new sorting replaces the configured default until the next load(), which
               // re-applies the default. The rows are sorted after the form edits are written back.
               resort = true;
            }
            else if ( e.getActionCommand().startsWith("Start_") ) {
               sendCommand = true;
               
               String jobToStart = e.getActionCommand().substring( "Start_".length() );
               
               DateTime now = application.now();
               
               // Counts the job periods already booked on the model's current day; the start-time
               // offset below applies only when there are none yet.
               TimePeriods tp = model.getPeriods( model.getCurrentDay(), TTType.JOB);
               int tts = tp.size();
               
               TimeTracker ttConfig = model.getConfig();
               int addMinutes = ttConfig.getAddMinutesToStopWatch();
               String stopWatchGroup = ttConfig.getAddMinutesToStopWatchGroup();

               // When a group and a non-zero minute count are configured, and the employee's
               // DefaultRole equals that group, the first start of the day is moved back. E.g.
               // addMinutes 5 at 08:00 records a start of 07:55.
               if ((stopWatchGroup != null) && (addMinutes != 0)) {
                   if (tts < 1) {
                       Document employee = model.getEmployee();
                       if (!employee.getValue("DefaultRole").isNull()) {
                           if (employee.stringValue("DefaultRole").equals(stopWatchGroup)) {
                               now.add(Calendar.MINUTE,-addMinutes);
                           }
                       }
                   }
              }

               // Starts tracking at the time worked out above.
               model.start( TTType.JOB, jobToStart, now );
            }
            else if ( e.getActionCommand().startsWith("Stop_") ) {
               sendCommand = true;
               
               // The text after "Stop_" is the job id; stopping uses the current time with no
               // offset.
               String jobToStop = e.getActionCommand().substring( "Stop_".length() );
               
               model.stop( TTType.JOB, jobToStop, application.now() );
            }
            else if ( e.getActionCommand().startsWith("Close_") ) {
                sendCommand = true;
                
                int jobIndex = (new Value(e.getActionCommand().substring( "Close_".length() ))).intValue();
                 
                Document jobToClose = jobs.get(jobIndex).documentLinkValue().checkDocument();
                
                // Looks, without access control, for TimeTracking documents of this job dated
                // after the model's current day. If any exist the close is refused with an error
                // naming that day.
                Query allowCloseQuery = new Query();
                allowCloseQuery.setAccessControl(false);
                allowCloseQuery.setDocumentType("TimeTracking");
                allowCloseQuery.add(Query.exp("Job","=",jobToClose.getValue("Job")));
                allowCloseQuery.add(Query.exp("Date",">",
                        new Value(model.getDate(model.getCurrentDay()))));
                
                if (application.perform(allowCloseQuery).getDocumentCount()>0) {
                    showError(application.getCaption("Unable to close job: found TimeTrackings after")+" "+
                            model.getDate(model.getCurrentDay()).getDateString());
                    return;
                }
                
                // The first option fires "CloseYes_" with the same row position; the second is
                // empty. The prompt names the job through the caption of its JobDocument link.
                String[] options = new String[2];
                options[0] = "actionEvent:CloseYes_" + jobIndex;
                options[1] = "";
                showDialog( new ViewDialog( (byte) 4, application.getCaption("Really close the job")+" "+
                        application.getCaption(jobToClose.documentLinkValue("JobDocument"),false), null, options, ViewDialog.yesNoCaptions(application) ) );
            }
            else if ( e.getActionCommand().startsWith("CloseYes_") ) {
                sendCommand = true;
                
                int jobIndex = (new Value(e.getActionCommand().substring( "CloseYes_".length() ))).intValue();
                 
                Document jobToClose = jobs.get(jobIndex).documentLinkValue().checkDocument();
                
                Document jobDocument = jobToClose.getValue("JobDocument").documentLinkValue().checkDocument();
                jobDocument.setValue("Closed",new Value(model.getDate(model.getCurrentDay())));
                if (jobDocument.hasValue("State"))
                    jobDocument.setValue("State",new Value((double)100));
                model.setJobState(model.getJobIndex(jobToClose.getValue("Job").stringValue()),new Value((double)100),false);
                
                if (document.hasValue("JobList_State_Job_"+jobIndex))
                    document.setValue("JobList_State_Job_"+jobIndex,100.0);
                // Saving comes after the model and the form were already set to 100; on a
                // DatastoreException only a log entry and an error message follow, and the model
                // is not reloaded.
                try {
                    jobDocument.save(true);
                    model.reload(false,true);
                }
                catch (DatastoreException ex) {
                    application.log(ex);
                    showError("Error","DATASTORE_ERROR");
                }
           }
            
            // ergebnisse ggf. zurückspeichern
            //a) prüfen, ob sich was geändert hat
            Document document = new DocumentImpl(getDocument(), true, false );
            
            // Reads the form for every row position and compares it with the model. The rows are
            // re-sorted only after this loop, because the field names still carry the positions
            // from the last install().
            for ( int i = 0; i < jobs.size(); i++ ) {
                Value state = document.getValue("JobList_State_Job_"+i);
                // The entered state is rounded to two decimals in place before it is compared with
                // the model's value.
                if (state != null)
                    state.round(2);
                // Rows are matched to the model by job id through getJobIndex, because load()
                // skips jobs without enough access, so a row position need not equal a model
                // index.
                Document job = jobs.get( i ).documentLinkValue().checkDocument();
                String jobId = job.getValue("Job").stringValue();
                int jobIndex = model.getJobIndex(jobId);
                // A job id the model no longer knows gives -1, and that row is skipped.
                if (jobIndex != -1) {
                    Value stateBefore = model.getJobState(jobIndex);
                    boolean stateChanged = false;
                    // Because && binds tighter than ||, hasStateField is part of only the first
                    // case, a value that was cleared. A value newly entered, or one that differs
                    // from the model's, counts as a change whatever that flag is.
                    if ((hasStateField) && 
                            ((state == null) || (state.isNull())) && 
                            (stateBefore != null) && (!stateBefore.isNull())     ||
                            ((stateBefore == null) || (stateBefore.isNull())) && 
                            (state != null) && (!state.isNull()) ||
                            (stateBefore != null) && (state != null) && (!stateBefore.equals(state))) {
                        stateChanged = true;
                        // After the new state is stored, the model's time to completion is read,
                        // rounded to two decimals and stored again. The refreshed value is then
                        // pushed into the TimeToCompletion field so that field shows the value
                        // matching the new state.
                        model.setJobState(jobIndex, state, true);
                        
                        Value completion = model.getJobTimeToCompletion(jobIndex);
                        completion.round(2);
                        model.setJobTimeToCompletion(jobIndex, completion, false);
                        Value timeToCompletion = model.getJobTimeToCompletion(jobIndex);
                        timeToCompletion.round(2);
                        if (document.hasValue("JobList_TimeToCompletion_Job_" + i))
                            document.setValue("JobList_TimeToCompletion_Job_" + i, timeToCompletion);
                    }
                    // An edited time to completion is looked at only when the state did not change
                    // in this pass, so a state edit takes precedence over a completion edit in the
                    // same submit.
                    if (document.hasValue("JobList_TimeToCompletion_Job_" + i) && (!stateChanged)) {
                        Value completionBefore = model.getJobTimeToCompletion(jobIndex);
                        Value completion = document.getValue("JobList_TimeToCompletion_Job_" + i);
                        // Negative entries are clamped, e.g. -3 becomes 0 before the comparison.
                        if ((completion != null) && (completion.doubleValue()<0))
                          completion = new Value((double) 0);
                      
                        if (((completion == null) && (completionBefore != null) && (!completionBefore.isNull())) ||
                                ((completionBefore == null) && (completion != null) && (!completion.isNull())) ||
                                   ((completion != null) && (!completionBefore.equals(completion)))) {
                            // The edited completion is stored, then the model's state is read
                            // back, rounded and stored again. It is also copied into the State
                            // field when that field exists, so the form shows the value that
                            // matches the new completion.
                            model.setJobTimeToCompletion(jobIndex, completion, true);
                            state = model.getJobState(jobIndex);
                            state.round(2);
                            model.setJobState(jobIndex, state, false);
                            if (document.hasValue("JobList_State_Job_" + i)) {
                                state = model.getJobState(jobIndex);
                                state.round(2);
                                document.setValue("JobList_State_Job_" + i, state);
                            }
                        }
                    }
                }
            }
            
            // After a header sort the rows are re-ordered and the whole view is rebuilt, so field
            // names and Close positions follow the new order.
            if ( resort ) {
               jobs.sort( currentSorting );
               install();
            }
            
            // Any handled sort, start, stop or close command tells the time tracker view about the
            // change with "SubEvent_JobListView". A submit without a recognized command only
            // writes values back.
            if ( sendCommand  ) {
               application.performViewAction( model.getTimeTrackerView(), "actionEvent:SubEvent_JobListView" );
            }			
         }
         
      } );
      
      
      // First render, after load() has filled `jobs` and `currentSorting`.
      install();
   }
   
   
   
   //--- methods ------------------------------------------------------------
   
   private void load()
   {
      // Template holding every field a row can carry, each with its own value type. Each row
      // copies this template so every row has the same fields even when its job lacks some source
      // values. A DuplicateValueException from adding them is ignored.
      Document job = new DocumentImpl( application );
      try
      {
         job.addValue( "Job"			, new Value( (byte) 0 ), true  );
         job.addValue( "JobName"		, new Value( (byte) 0 ), false );
         job.addValue( "Project"		, new Value( (byte) 0 ), false );
         if ( active ) job.addValue( "Active"		, new Value( (byte) 0 ), false );;
         job.addValue( "ProjectName"		, new Value( (byte) 0 ), false );
         job.addValue( "ProjectNumber", new Value((byte) 0), false);
         job.addValue( "Priority"		, new Value( (byte) 0 ), false );
         job.addValue( "Customer"		, new Value( (byte) 0 ), false );
         job.addValue( "DueTime"		, new Value( (byte) 4 ), false );
         job.addValue( "Time"			, new Value( (byte) 2 ), false );
         job.addValue( "TotalTime"   , new Value( (byte) 2 ), false );
         job.addValue("AssessableTime", new Value((byte) 2), false);
         job.addValue( "State"			, new Value( (byte) 2 ), false );
         job.addValue("LastState", new Value((byte) 2), false);
         job.addValue("JobDocument", new Value((byte) 8), false);
         job.addValue("TopProject", new Value((byte) 0), false);
         job.addValue("TopProjectName", new Value((byte) 0), false);
         job.addValue("ProjectPriority", new Value((byte) 0), false);
         job.addValue("JobNumber", new Value((byte) 0), false);
         job.addValue("ProcessNumber", new Value((byte) 0), false);
         job.addValue("ProcessEstimatedTime", new Value( (byte) 2 ), false );
         job.addValue("EstimatedTimeTwo", new Value((byte) 2), false);
         job.addValue("TimeToCompletion", new Value((byte) 2), false);
         job.addValue("ProcessCurrentTime", new Value((byte) 2), false);
      } catch ( DuplicateValueException ex ){}
      
      // Rows are rebuilt from scratch on each load, replacing the previous list.
      jobs = new ValueListImpl(application);
      for ( int j = 0; j < model.jobCount(); j++ ) {
         Document jobDocument = model.getJob( j );
         
         // Only jobs whose access value from getJobAccess is at least 8 become rows.
         if ( model.getJobAccess(jobDocument.stringValue("Job")) >= 8 ) {
            
            Document thisJob = new DocumentImpl(job);
            // JobName comes from Description, DueTime from EndDatePlanning and Time from
            // EstimatedTime. TotalTime is the model's booked working time for the job.
            thisJob.setValue("Job"			, jobDocument.getValue("Job")			);
            thisJob.setValue("JobName"		, jobDocument.getValue("Description")			);
            thisJob.setValue("Priority"		, jobDocument.getValue("Priority")		);
            thisJob.setValue("DueTime"		, jobDocument.getValue("EndDatePlanning")	);
            // State and TimeToCompletion come from the model at index j, not from the job
            // document. The document's own State is kept as LastState below.
            thisJob.getValue("State").setValue(model.getJobState(j));
            thisJob.setValue("TimeToCompletion", model.getJobTimeToCompletion(j));
            // The row keeps a link to the real job document, which later code follows for link
            // cells, close handling and resource counts.
            thisJob.setValue("ProcessCurrentTime", new Value(model.getProcessCurrentTime(jobDocument.stringValue("Job"))));
            thisJob.setValue("JobDocument", new Value(new DocumentLink(jobDocument)));
            thisJob.setValue("TotalTime"   , new Value(model.getWorkingTimeJob(jobDocument.stringValue("Job"))));
            thisJob.setValue("Time", jobDocument.getValue("EstimatedTime"));
            if (jobDocument.hasValue("Number"))
               thisJob.setValue( "JobNumber"		, jobDocument.getValue("Number"));
            if (jobDocument.hasValue("ProcessNumber"))
               thisJob.setValue( "ProcessNumber"		, jobDocument.getValue("ProcessNumber"));
            // ProcessEstimatedTime falls back to EstimatedTime when the job has no such field or
            // the field is null.
            if (jobDocument.hasValue("ProcessEstimatedTime")) {
            	if (jobDocument.getValue("ProcessEstimatedTime").isNull())
             		thisJob.setValue("ProcessEstimatedTime",jobDocument.getValue("EstimatedTime"));
            	else
            		thisJob.setValue("ProcessEstimatedTime",jobDocument.getValue("ProcessEstimatedTime"));
            } else
            	thisJob.setValue("ProcessEstimatedTime",jobDocument.getValue("EstimatedTime"));
            if (jobDocument.hasValue("AssessableTime")) {
                thisJob.setValue("AssessableTime", jobDocument.getValue("AssessableTime"));
            }
            if (jobDocument.hasValue("State"))
                thisJob.setValue("LastState", jobDocument.getValue("State"));
            
            if (jobDocument.hasValue("EstimatedTimeTwo"))
                thisJob.setValue("EstimatedTimeTwo", jobDocument.getValue("EstimatedTimeTwo"));
            
            
            // With no top project, TopProjectName and TopProject are set to empty strings, so
            // sorting and display get a value on every row.
            Document top = model.getTopProject(jobDocument.stringValue("Job"));
            String value = "";
            if (top != null)
              value = top.stringValue("Description");
            thisJob.setValue("TopProjectName",value);
            value = "";
            if (top != null)
              value = top.stringValue("Project");
            thisJob.setValue("TopProject",value);
            
            
            // The project is loaded from the job's Project link. On a datastore or access failure,
            // Project and ProjectName show an "Error" or "AccessDenied" caption, and `project`
            // stays null when getDocument threw, so the customer lookup is skipped.
            Document project = null;
            try {
                if (jobDocument.getValue("Project") != null && 
                        jobDocument.getValue("Project").documentLinkValue() != null) {
                    project = application.getDocument(jobDocument.getValue("Project").documentLinkValue());
                    
                    thisJob.setValue("Project"		, project.getValue("Project"	)	);
                    thisJob.setValue("ProjectName"		, project.getValue("Description"	)	);
                    thisJob.setValue("ProjectNumber", project.getValue("Number"));
                    if (active)
                        thisJob.setValue("Active"		, project.getValue("Active"	)	);
                    thisJob.setValue("ProjectPriority", project.getValue("Priority")	);
                }
            } catch ( DatastoreException ex ) {
                thisJob.setValue("Project"		, application.getCaption("Error")	);
                thisJob.setValue("ProjectName"		, application.getCaption("Error")	);
            } catch ( AccessException ex ) {
                thisJob.setValue("Project"		, application.getCaption("AccessDenied")	);
                thisJob.setValue("ProjectName"		, application.getCaption("AccessDenied")	);
            }
            
            // The customer is reached through the project's Customer link, and the row shows its
            // Customer1 value. Failures are shown as captions in the Customer column, as for the
            // project.
            Document customer = null;
            try {
                if (project != null && 
                        project.getValue("Customer") != null && 
                        project.getValue("Customer").documentLinkValue() != null) {
                    customer = application.getDocument(project.getValue("Customer").documentLinkValue());
                    
                    thisJob.setValue("Customer"		, customer.getValue("Customer1")	);
                    
                }
            } catch ( DatastoreException ex ) {
                thisJob.setValue("Customer", application.getCaption("Error")	);
            } catch ( AccessException ex ) {
                thisJob.setValue("Customer", application.getCaption("AccessDenied")	);
            }
            
            
            // The row is added as a link to the in-memory document, which later code reads back
            // with checkDocument().
            jobs.add( new Value( new DocumentLink(thisJob) ) );
            
            
         }
      }
      
      // Each load re-applies the configured default sort, discarding any order chosen through a
      // header button.
      currentSorting = new Sorting(application);
      currentSorting.sort(sorting,sortAscending);
      jobs.sort( currentSorting );
   }
   
   
   private void install() {
      // Duration cells use the configured format and the calendar's working hours per day, which
      // Duration is given alongside each hours value.
      byte durationFormat = (byte)model.getConfig().getDurationFormat();
      double workingHoursDay = model.getCalendar().getWorkingHoursDay();
      // Today's date as a DateTime, compared with the model's current day when stopwatch buttons
      // are built.
      DateTime today = new Value( new DateTime(), (byte) 4 ).dateTimeValue();
      
      // Clearing both the components and the form document lets the make* methods add fields such
      // as "JobList_State_Job_i" again without clashing with the last render.
      clear();
      getDocument( true ).clear();
      
      int x = 0;
      int y = 0;
      
      // Rows alternate between the "Shaded1" property color for even positions and white for odd
      // ones; a running job's row takes the "Selected" color instead.
      Value color1 = application.getSystemProperty( "Shaded1" );
      Value color2 = new Value( Color.white ); 
      Value colorRunning = application.getSystemProperty( "Selected" );
      
      
      
      // table header
      Iterator fieldIterator = fieldOrder.iterator();
      
      // The header loop uses the same rules as the row loop below: button suffixes are cut at the
      // first "_", and unknown names still advance x. An Active spec advances x only when `active`
      // is set, in both loops, so header and cells stay in the same columns.
      while (fieldIterator.hasNext()) {
          String field = ((Value)fieldIterator.next()).stringValue();
          if (field.indexOf("_")!=-1) 
              field = field.substring(0,field.indexOf("_"));
          
          // "WithLink" variants share the plain field's header, and the name passed becomes the
          // sort command, e.g. "Time" gives "ASC_Sort_Time" with the caption "EstimatedTime".
          if ( field.equals("Job") || field.equals("JobWithLink") ) 
            makeTitleButton(x++, y, "Job"			, "No."						, true);
          else if ( field.equals("JobName") || field.equals("JobNameWithLink") )
            makeTitleButton(x++, y, "JobName"		, "Job"						, true);
          else if ( field.equals("JobLink") )
            makeTitleButton(x++, y, "JobLink"		, "Link"				, false);
          else if ( field.equals("Project") || field.equals("ProjectWithLink") )
            makeTitleButton(x++, y, "Project"		, "No."						, true);
          else if ( field.equals("Active") ) { 
            if ( active )
              makeTitleButton(x++, y, "Active"			, "Active"					, true);
          } else if ( field.equals("ProjectName") || field.equals("ProjectNameWithLink") )
            makeTitleButton(x++, y, "ProjectName"	, "Project"							, true);
          else if ( field.equals("TopProject") || field.equals("TopProjectWithLink") )
            makeTitleButton(x++, y, "TopProject"	, "TopProject"							, true);
          else if ( field.equals("TopProjectName")  || field.equals("TopProjectNameWithLink"))
            makeTitleButton(x++, y, "TopProjectName"			, "TopProjectName"					, true);
          else if ( field.equals("Priority") ) 
            makeTitleButton(x++, y, "Priority"		, "Priority"				, true);
          else if ( field.equals("ProjectPriority") ) 
            makeTitleButton(x++, y, "ProjectPriority"		, "ProjectPriority"				, true);
          else if ( field.equals("Customer") )
            makeTitleButton(x++, y, "Customer"		, "Customer"						, true);
          
          else if ( field.equals("DueTime") ) 
            makeTitleButton(x++, y, "DueTime"		, "DueTime"					, true);
          else if ( field.equals("AssessableTime"))
            makeTitleButton(x++, y, "AssessableTime", "AssessableTime", true);
          else if ( field.equals("Time") ) 
            makeTitleButton(x++, y, "Time"			, "EstimatedTime"					, true);
          else if ( field.equals("ProcessNumberWithLink") )
            makeTitleButton(x++,y,"ProcessNumber","ProcessNumber",true);
          else if ( field.equals("ProcessNumber") )
            makeTitleButton(x++,y,"ProcessNumber","ProcessNumber",true);
          else if ( field.equals("JobNumberWithLink") )
            makeTitleButton(x++,y,"JobNumber","JobNumber",true);
          else if ( field.equals("JobNumber") )
            makeTitleButton(x++,y,"JobNumber","JobNumber",true);
          else if ( field.equals("TotalTime") ) 
            makeTitleButton(x++, y, "TotalTime"		, "ActualTime"					, true);
          else if ( field.equals("State") ) 
            makeTitleButton(x++, y, "State"			, "State"					, true);
          else if (field.equals("LastState")) {
              makeTitleButton(x++, y, "LastState", "LastState", true);
          }
          else if ( field.equals("TimeToCompletion")) 
            makeTitleButton(x++,y,"TimeToCompletion", "TimeToCompletion", true);
          else if (field.equals("ProjectNumber")) {
              makeTitleButton(x++, y, "ProjectNumber", "ProjectNumber", true);
          } else if (field.equals("ProcessEstimatedTime")) {
                makeTitleButton(x++, y, "ProcessEstimatedTime", "ProcessEstimatedTime", true);
          } else if (field.equals("ProcessCurrentTime")) {
               makeTitleButton(x++, y, "ProcessCurrentTime", "ProcessCurrentTime", true);
          } else if (field.equals("EstimatedTimeTwo")) {
               makeTitleButton(x++, y, "EstimatedTimeTwo", "EstimatedTimeTwo", true);
          } else
            x++;
      }
      
      
      // One grid row per job, starting at y = 1 under the header.
      for ( int j = 0; j < jobs.size(); j++ ) {
         Value color = new Value( ( j % 2 ) == 0 ? color1 : color2 );
         Document job = jobs.get( j ).documentLinkValue().checkDocument();
         x = 0;
         y++;
         
         if ( model.isRunning( TTType.JOB , job.getValue( "Job" ).stringValue() ) )
            color.setValue( colorRunning );
         
         fieldIterator = fieldOrder.iterator();
         while (fieldIterator.hasNext()) { 
            // Each cell gets its own button list, built from the spec's suffix tokens.
            Vector<Button> buttons = new Vector<Button>();
            String field = ((Value)fieldIterator.next()).stringValue();
            //nun ggf. bilder für Start/Stop-Buttons hinzufügen
            if (field.indexOf("_")!=-1) {
                // The tokens include the field name itself, which matches no button name. For
                // "JobName_StopWatch_Close" the tokens "StopWatch" and "Close" add a stopwatch
                // button and then a close button, and the field becomes "JobName". The getters may
                // return null, and makeField shows null as an empty placeholder.
                StringTokenizer tokenizer = new StringTokenizer(field,"_",false);
                while (tokenizer.hasMoreTokens()) {
                    String buttonName = tokenizer.nextToken();
                    if (buttonName.equals("StopWatch")) {
                        buttons.addElement(getJobStopwatchButton(job,today));
                    } else if (buttonName.equals("Close")) {
                        buttons.addElement(getJobCloseButton(job,j));
                    } else if (buttonName.equals("Resources")) {
                        buttons.addElement(getResourceIcon(job));
                    }
                }
                field = field.substring(0,field.indexOf("_"));
            }
            
            // Plain fields are shown as text. The "WithLink" variants pass the job document, or
            // the project or top project, as the link target.
            if (field.equals("Job"))
              makeField( x++, y, job.stringValue( "Job" ), color, null, buttons );
            else if (field.equals("JobName"))
              makeField( x++, y, job.stringValue( "JobName" ), color, null, buttons );
            else if (field.equals("JobWithLink"))
              makeField( x++, y, job.stringValue( "Job" ), color, job.documentLinkValue("JobDocument").checkDocument(), buttons );
            else if (field.equals("JobNameWithLink"))
              makeField( x++, y, job.stringValue( "JobName" ), color, job.documentLinkValue("JobDocument").checkDocument(), buttons );
            else if (field.equals("JobLink"))
              makeJobLinkField( x++, y, job, color, j);
            else if ( field.equals("Project") ) 
              makeField( x++, y, job.stringValue( "Project" ), color, null, buttons );
            else if ( field.equals("ProjectWithLink") ) {
                // The project is loaded from the job document's link with access control turned
                // off. A failure is logged and the cell falls back to plain text because `project`
                // stays null.
                DocumentLink projectLink = job.documentLinkValue("JobDocument").checkDocument().documentLinkValue("Project");
                Document project = null;
                if (projectLink != null) {
                    projectLink.setAccessControl(false);
                    try {
                        project = application.getDocument(projectLink);
                    }
                    catch (Exception ex) {
                        application.log(ex);
                    }
                }
                makeField( x++, y, job.stringValue( "Project" ), color, project,buttons );
                
           } else if ( field.equals("ProcessNumberWithLink") )
               makeField(x++,y, job.stringValue("ProcessNumber"),color, job.documentLinkValue("JobDocument").checkDocument(),buttons);
           else if ( field.equals("ProcessNumber") )
               makeField(x++,y, job.stringValue("ProcessNumber"),color, null,buttons);
           else if ( field.equals("JobNumberWithLink") )
               makeField(x++,y, job.stringValue("JobNumber"),color, job.documentLinkValue("JobDocument").checkDocument(),buttons);
           else if ( field.equals("JobNumber") )
               makeField(x++,y, job.stringValue("JobNumber"),color, null,buttons);
            else if (field.equals("Active") ) {
               if ( active ) { 
                  // The Active value is shown through the "Value.Active" caption table instead of
                  // its raw value.
                  makeField( x++, y, application.getCaption( "Value.Active", job.stringValue( "Active" ) ), color, null, buttons );
            }
            } else if ( field.equals("ProjectName") )
              makeField( x++, y, job.stringValue( "ProjectName" ), color, null, buttons );
            else if ( field.equals("ProjectNameWithLink") ) {
                DocumentLink projectLink = job.documentLinkValue("JobDocument").checkDocument().documentLinkValue("Project");
                Document project = null;
                if (projectLink != null) {
                    projectLink.setAccessControl(false);
                    try {
                        project = application.getDocument(projectLink);
                    }
                    catch (Exception ex) {
                        application.log(ex);
                    }
                }
                makeField( x++, y, job.stringValue( "ProjectName" ), color, project, buttons );
            } else if (field.equals("ProjectNumber")) {
              makeField(x++,y, job.stringValue("ProjectNumber"), color, null, buttons);
            }
            else if (field.equals("TopProject"))
                makeField( x++, y, job.stringValue( "TopProject" ), color, null, buttons );
            else if (field.equals("ProcessEstimatedTime"))
                makeField(x++,y,new Duration( workingHoursDay, job.doubleValue( "ProcessEstimatedTime" ) ).format(durationFormat).toString( application ),color,null,buttons);
            else if (field.equals("ProcessCurrentTime"))
                makeField(x++,y, new Duration(workingHoursDay, model.getProcessCurrentTime(job.stringValue("Job"))).format(durationFormat).toString(application), color, null,buttons);
            else if (field.equals("TopProjectWithLink"))
                makeField( x++, y, job.stringValue( "TopProject" ), color, model.getTopProject(job.stringValue("Job")), buttons );            
            else if (field.equals("TopProjectName"))
                makeField( x++, y, job.stringValue( "TopProjectName" ), color, null, buttons );
            else if (field.equals("TopProjectNameWithLink"))
                makeField( x++, y, job.stringValue( "TopProjectName" ), color, model.getTopProject(job.stringValue("Job")), buttons );
            else if ( field.equals("Priority") ) 
              makeField( x++, y, application.getCaption( "Value.Priority", job.stringValue( "Priority" ) ), color, null, buttons  );
            else if (field.equals("ProjectPriority")) { 
                // Project priority is read from a freshly loaded project and shown through the
                // "Value.Priority" captions; the cell is empty when the project cannot be loaded.
                DocumentLink projectLink = job.documentLinkValue("JobDocument").checkDocument().documentLinkValue("Project");
                Document project = null;
                if (projectLink != null) {
                    projectLink.setAccessControl(false);
                    try {
                        project = application.getDocument(projectLink);
                    }
                    catch (Exception ex) {
                        application.log(ex);
                    }
                }
                makeField( x++, y, project != null ? application.getCaption( "Value.Priority", project.stringValue( "Priority" ) ) : "", color, null, buttons  );
            }
            else if ( field.equals("Customer") )
              makeField( x++, y, job.stringValue( "Customer" ), color, null, buttons );
            else if ( field.equals("DueTime") )
              makeField( x++, y, new Value( job.getValue( "DueTime" ), (byte) 4 ).stringValue(), color, null, buttons );
            else if ( field.equals("Time") )
              makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "Time" ) ).format(durationFormat).toString( application ), color, null, buttons );
            else if (field.equals("TotalTime"))
                makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "TotalTime" ) ).format(durationFormat).toString( application ), color, null, buttons );
            else if (field.equals("AssessableTime"))
                makeField( x++, y, new Duration( workingHoursDay, job.doubleValue( "AssessableTime" ) ).format(durationFormat).toString( application ), color, null, buttons );
            else if (field.equals("State")) {
                // This cell becomes an editable form field for open jobs the user may edit, so its
                // value can flow back through the listener.
                makeStateField(x++,y,job,color,j);
            } else if (field.equals("LastState")) {
                // LastState is printed to two decimals with a "%" sign and a leading space.
                makeField(x++, y, " " + StringUtils.printPrecision(job.doubleValue("LastState"),2)+"%", color, null, buttons);
            }
            else if (field.equals("TimeToCompletion")) {
                // Like State, this cell is a form field whose edits the listener reads back.
                makeTimeToCompletionField(x++,y,job,color,j);
            } else if (field.equals("EstimatedTimeTwo")) {
                makeField(x++,y, new Duration(workingHoursDay, job.doubleValue("EstimatedTimeTwo")).format(durationFormat).toString( application ), color, null, buttons);
            }
            else
              x++;
         }
      }
      
      // Components only take effect once redisplay() runs after the rebuild.
      redisplay();
   }
   
   private void makeStateField(int x, int y, Document job, Value color, int j) {
       // The name is keyed by row position j, the same pattern the listener reads and writes.
       String fieldname = "JobList_State_Job_"+j;
       ViewComponent viewComponent;
       // The field can be edited only when the job is not closed and its access value is exactly
       // 9. Otherwise it is a label: an open job shows the row's State, and a closed job shows
       // "100%".
       if ((!model.isJobClosed(job.stringValue("Job"))) && 
               (model.getJobAccess(job.stringValue("Job")) == 9))
       {
           viewComponent = createViewComponent((byte) 3, fieldname, x, y, 1, 1);
           ((FieldComponent)viewComponent).setTextColumns(5);
       }
       else {
           viewComponent = createViewComponent((byte) 1, fieldname, x, y, 1, 1);
           if ((!model.isJobClosed(job.stringValue("Job"))) &&
                   (model.getJobAccess(job.stringValue("Job")) != 9)) {
                ((LabelComponent)viewComponent).setCaption(job.stringValue("State"));
           } else {
               ((LabelComponent)viewComponent).setCaption("100%");
           }
       }
       
       viewComponent.setBackgroundColor(color);
       
       try {
           // The form value comes from the model's current state, found through the job id, with
           // an empty typed value when the model has none. The unit "%" is set on the field. A
           // name already present is ignored.
           Value state = model.getJobState(model.getJobIndex(job.getValue("Job").stringValue()));
           if (state == null)
              state = new Value((byte) 2);
           getDocument( true ).addValue( fieldname, new Value(state), false );
           getDocument( true ).setProperty( fieldname, "Unit", new Value("%") );
       } catch (DuplicateValueException ex) {}
       
       install( viewComponent );
       
       hasStateField = true;
   }
   
   private void makeJobLinkField(int x, int y, Document job, Value color, int j) {
      // A field holding the job document link, named by row position and given an empty temporary
      // caption.
      String fieldname = "JobList_Link_Job_"+j;
      ViewComponent viewComponent = createViewComponent((byte) 3, fieldname, x, y, 1, 1);
      viewComponent.setBackgroundColor(color);
       
      try {
          DocumentLink jobLink = job.documentLinkValue("JobDocument");
          jobLink.setTempCaption("");
          Value link = new Value(jobLink);
          Document document = getDocument( true );
          document.addValue( fieldname, link, false );
          // Setting "Enabled" to false shows the link without allowing it to be edited.
          document.setProperty( fieldname, "Enabled", new Value(false));          
      } catch (DuplicateValueException ex) {}
      install( viewComponent );
   }
   
   
   private void makeTimeToCompletionField(int x, int y, Document job, Value color, int j) {
       // Follows the same editing rule as makeStateField. A read-only open job shows the model's
       // value only when it is non-null, and a closed job shows "0h".
       String fieldname = "JobList_TimeToCompletion_Job_"+j;
      ViewComponent viewComponent;
      if ((!model.isJobClosed(job.stringValue("Job"))) && 
               (model.getJobAccess(job.stringValue("Job")) == 9))
       {
           viewComponent = createViewComponent((byte) 3, fieldname, x, y, 1, 1);
           ((FieldComponent)viewComponent).setTextColumns(5);
       }
       else {
            viewComponent = createViewComponent((byte) 1, fieldname, x, y, 1, 1);
            if ((!model.isJobClosed(job.stringValue("Job"))) &&
                   (model.getJobAccess(job.stringValue("Job")) != 9)) {
               Value timeToCompletion = model.getJobTimeToCompletion(model.getJobIndex(job.getValue("Job").stringValue()));
               if ((timeToCompletion != null) && (!timeToCompletion.isNull()))
               ((LabelComponent)viewComponent).setCaption(timeToCompletion.stringValue());
            } else {
                ((LabelComponent)viewComponent).setCaption("0h");
            }
            
           
       }
      
      viewComponent.setBackgroundColor(color);
      
      try {
          // The form value is the model's time to completion, or an empty typed value when the
          // model has none.
          Value timeToCompletion = model.getJobTimeToCompletion(model.getJobIndex(job.getValue("Job").stringValue()));
          if (timeToCompletion == null)
              timeToCompletion = new Value((byte) 2);
          Document document = getDocument(true);
          document.addValue(fieldname, new Value(timeToCompletion), false);
          // Format code 0 shows plain hours with two decimals and unit "h". Other codes switch to
          // a duration field: hours for 1 or 3, days for 2 or 3, so code 3 shows both.
          if (model.getConfig().getDurationFormatTimeToCompletion() == 0) {
				document.setProperty( fieldname, "Precision", Value.create(2) );
				document.setProperty( fieldname, "Unit", new Value("h"));
				document.setProperty( fieldname, "TextColumns", Value.create(5) );

          } else {
              document.setProperty(fieldname, "SubType",Value.create("DURATION"));
              document.setProperty(fieldname, "ShowUnit",Value.create(true));
              document.setProperty(fieldname, "ShowHours",Value.create((model.getConfig().getDurationFormatTimeToCompletion() == 1) || 
                                                (model.getConfig().getDurationFormatTimeToCompletion() == 3)));
              document.setProperty(fieldname, "ShowDays",Value.create((model.getConfig().getDurationFormatTimeToCompletion() == 2) || 
                                                (model.getConfig().getDurationFormatTimeToCompletion() == 3)));
          }
      }
      catch (DuplicateValueException ex) {}
      install(viewComponent);
   }
   
   
   /**
    * Header cells are named by grid position. Sortable ones are buttons that emit sort commands,
    * and the rest are labels; both get the translated caption.
    */
   private void makeTitleButton( int x, int y, String name, String caption, boolean sortable )  {
      ViewComponent viewComponent = null;
      if ( sortable ) {
         viewComponent = createViewComponent((byte) 2,"JobList_"+x+":"+y, x, y, 1, 1 );
         // Only the current sort's first field is compared. The sorted column shows its direction
         // and offers the opposite one, e.g. an ascending sort gives
         // "actionEvent:DESC_Sort_<name>". Unsorted columns offer ascending.
         if ( ((Object)currentSorting.getField(0)).equals( name ) ) {
            if ( currentSorting.isAscending(0) ) {
               ((ButtonComponent)viewComponent).setImage( "sort_asc_b1_lightgray_16.gif" );
               ((ButtonComponent)viewComponent).setOnAction("actionEvent:DESC_"+"Sort_"+name);
               ((LabelComponent)viewComponent).setToolTip( application.getCaption("TimeTracker","Sort descending by")+" "+
                                       application.getCaption(caption) );
            } else {
               ((ButtonComponent)viewComponent).setImage( "sort_desc_b1_lightgray_16.gif" );
               ((ButtonComponent)viewComponent).setOnAction("actionEvent:ASC_"+"Sort_"+name);
               ((LabelComponent)viewComponent).setToolTip( application.getCaption("TimeTracker","Sort ascending by")+" "+
                                       application.getCaption(caption) );
            }
         }else{
            ((ButtonComponent)viewComponent).setImage( "sort_unsorted_b1_lightgray_16.gif" );
            ((ButtonComponent)viewComponent).setOnAction("actionEvent:ASC_"+"Sort_"+name);
            ((LabelComponent)viewComponent).setToolTip(application.getCaption("TimeTracker","Sort ascending by")+" "+
                                       application.getCaption(caption) );
         }
      } else 
         viewComponent = createViewComponent((byte) 1,"JobList_"+x+":"+y, x, y, 1, 1 );
      
      ((LabelComponent)viewComponent).setCaption( application.getCaption( caption ) );
      
      viewComponent.setBackgroundColor( headerColor );
      
      install( viewComponent );
   }
   
   
   /**
    * Returns null when the job document has no ResourceItems or they are empty. With one item the
    * icon has no text, and with more the text is the count, e.g. "3". The action is null, so
    * makeField shows it as a label with icon and tooltip.
    */
   private Button getResourceIcon(Document job) {
       String iconResource = "group_i1_22.gif";
       String toolTip = application.getCaption("TimeTracker","Resources");
       Button button = new Button(null, iconResource, toolTip, null,30);
       if (job.documentLinkValue("JobDocument").checkDocument().hasValue("ResourceItems")) {
           int resourceCounter = job.documentLinkValue("JobDocument").checkDocument().collectionValue("ResourceItems").size();
           if (resourceCounter == 1)
               return button;
           else if (resourceCounter > 1)
               button.text = ""+resourceCounter;
           else 
               return null;
       }
       else {
           return null;
       }
       return button;
   }
   
   
   /**
    * Plain holder for one cell button. A null action makes makeField show a label; otherwise it
    * shows a clickable button, or a text label when there is no icon. The width is used as the
    * element width.
    */
   protected class Button {
   
     protected String text;
     protected String icon;
     protected String tooltip;
     protected String action;
     protected int width;
     
   
   
     protected Button( String text_, String icon_, String tooltip_, String action_, int width_ ) {
        text = text_;
        icon = icon_;
        tooltip = tooltip_;
        action = action_;
        width = width_;
     }
   }
   
   
   private Button getJobStopwatchButton(Document job, DateTime today) {
      String iconEnabled  = "timer_on_b1_lightgray_22.gif";
      String iconDisabled = "timer_off_b1_lightgray_22.gif";
      String jobId = job.stringValue("Job");
      // The tooltip names the job by ProcessNumber when the layout has a
      // "ProcessNumberWithLink_StopWatch" column, otherwise by JobNumber, and by the job id when
      // that number is null.
      if (fieldOrder.contains(new Value("ProcessNumberWithLink_StopWatch"))) {
          if (!job.getValue("ProcessNumber").isNull())
             jobId = job.stringValue("ProcessNumber"); 
      } else {
          if (!job.getValue("JobNumber").isNull())
            jobId = job.stringValue("JobNumber");
      }
      
      
      String toolTipEnabled  = application.getCaption("TimeTracker","Stop Tracking on") +" "+jobId;
      String toolTipDisabled = application.getCaption("TimeTracker","Start Tracking on")+" "+jobId;
      // The commands carry the job id, which the listener reads after "Start_" or "Stop_".
      String eventEnabled    = "actionEvent:"+"Stop_"+job.getValue("Job");
      String eventDisabled   = "actionEvent:"+"Start_"+job.getValue("Job");
      
      // The button starts out as a stop button.
      Button button = new Button(null, iconEnabled, toolTipEnabled, eventEnabled,25);
      // No icon, tooltip or action is left when any of these holds: the access value is not 9, the
      // model's current day is not today, isAddAble rejects a probe period for this job on that
      // day, or the job is closed. makeField then shows an empty label in its place.
      if ( ( ( model.getJobAccess( ( job.stringValue( "Job" ) ) ) != 9 )  ) ||
           ( model.getDate ( model.getCurrentDay() ).compare ( today) != 0 ) || 
           ( model.isAddAble ( new DependentTimePeriod ( model.getDate ( model.getCurrentDay() ),
                               new DateTime(), new DateTime(), null, TTType.JOB, job.stringValue("Job"),
                               null, null, null, null, null, null, null, null, null, (byte) 0, null ) ) != 0 ) ||
           (model.isJobClosed(job.stringValue("Job"))) ) {
         button.icon = null;
         button.tooltip = null;
         button.action = null;
      }
      
      else {
         // A job that may be tracked but is not running gets the start icon, tooltip and command
         // in place of the stop ones.
         if ( model.getDate ( model.getCurrentDay() ).compare( today ) == 0 ) {
            if ( model.getJobAccess( ( job.stringValue( "Job" ) ) ) == 9 )
               if ( !model.isRunning(  TTType.JOB, job.getValue( "Job" ).stringValue() ) ) {
                  button.tooltip = toolTipDisabled;
                  button.icon = iconDisabled;
                  button.action = eventDisabled;
               }
         }
         else {
            return null;
         }
      }
      
      return button;
   }
   
   
   private Button getJobCloseButton(Document job, int jobIndex) {
      String iconEnabled  = "ok_b1_lightgray_22.gif";
      String iconDisabled = "cancel_i1_22.gif";
      String jobId = job.stringValue("Job");
      
      // The job label follows the same ProcessNumber or JobNumber choice as the stopwatch tooltip.
      if (fieldOrder.contains(new Value("ProcessNumberWithLink_StopWatch"))) {
          if (!job.getValue("ProcessNumber").isNull())
             jobId = job.stringValue("ProcessNumber"); 
      } else {
          if (!job.getValue("JobNumber").isNull())
            jobId = job.stringValue("JobNumber");
      }
      
      String toolTip = application.getCaption("TimeTracker","Close Job") +" "+jobId;
      // The command carries the row position instead of the job id; the listener looks the row up
      // in `jobs` with it.
      String event    = "actionEvent:"+"Close_"+jobIndex;
      
      Button button = new Button(null, iconEnabled, toolTip, event,25);
      // For an open job, the action is removed when the access value is not 9 or jobExists reports
      // the job document cannot be loaded. That leaves an inert icon with its tooltip. A closed
      // job shows the cancel icon with no action.
      if (!model.isJobClosed(job.stringValue("Job"))) {
          if ( model.getJobAccess(job.stringValue("Job")) != 9 ||
                  !model.jobExists(job.stringValue("Job"),"Cannot add close button for $0: could not load job-document")) {
              button.action = null;              
          }
      } else {
          button.icon = iconDisabled;
          button.action = null;
      }
      return button;
   }
   
   
   /**
    * Each cell is a one-row nested table named by grid position. Buttons fill its columns from 0
    * to the left of the caption, which takes the next free column.
    */
   private void makeField( int x, int y, String value, Value color, Document linkedDocument, Vector imageButtons ) {
      String tableName = "JobTable_"+x+":"+y;
      ViewComponent viewComponent = addTable( tableName, new Geometry( 1, 1, x, y ), null );
      viewComponent.setBackgroundColor( color );
      viewComponent.setWidth( "100%" );
      viewComponent.setHeight( "100%" );
      
      int elementCounter = 0;
      
      if (imageButtons!=null) {
          for (int buttonID = 0; buttonID<imageButtons.size();buttonID++) {
              Button button = (Button)imageButtons.elementAt(buttonID);
              ViewComponent element = null;
              if (button != null) {
                  // Buttons without an action become labels that keep their icon and tooltip, such
                  // as disabled stopwatch, close and resource buttons.
                  if ( button.action == null ) {
                      element = addLabel( new Geometry( 1, 1, elementCounter++, 0 ), button.text, button.icon, tableName );
                      ((LabelComponent)element).setToolTip( button.tooltip );
                  } else {
                      if ( button.icon == null ) {
                          element = addLabel( new Geometry( 1, 1, elementCounter++, 0 ), button.text, tableName );
                      }
                      else {
                          element = addButton( new Geometry( 1, 1, elementCounter++, 0 ), button.text, button.icon, button.tooltip, button.action, tableName );
                      }
                  }
                  element.setWidth( ""+(button.width) );
              }
              else {
                  // A null button still takes one column as an empty label, so captions in one
                  // column line up across rows.
                  element = addLabel( new Geometry( 1, 1, elementCounter++, 0 ), null, "", tableName );
              }
              element.setBackgroundColor( color );
          }
      }
      
      Object o = null;
      Geometry captionGeometry = new Geometry( 1, 1, elementCounter++, 0 );
      // A link is shown only when the user's access to the target is above 1 and the document can
      // be fetched with access control off. Any failure leaves `o` null, and the cell falls back
      // to a plain label.
      if ( linkedDocument != null && application.getAccessManager().getAccess( linkedDocument ) > 1 ) {
         DocumentLink link = new DocumentLink( linkedDocument );
         link.setAccessControl(false);
         try {
            if (application.getDocument( link ) != null) {
               // The link shows the cell's value instead of the document's own caption, and the
               // type and icon are hidden.
               link.setTempCaption( value );
               SimpleDocumentLinkTag linkTag = new SimpleDocumentLinkTag( (ServletApplication)application, link );
               linkTag.setShowDocumentType( false );
               linkTag.setShowIcon( false );
               o = addContainer( captionGeometry, linkTag, tableName );
            }
         } catch ( Exception ex ) {}
         // linked document not available: show plain text instead
         if (o == null)
            o = addLabel( captionGeometry, value, null, tableName );
      } else {
         o = addLabel( captionGeometry, value, null, tableName );
      }
      ((ViewComponent)o).setBackgroundColor( color );
   }
   
   /**
    * Rebuilds the rows from the model, then redraws. This also resets the order to the configured
    * default sort.
    */
   public void reloadJobListView()
   {
       load();
       install();
   }
   
}
