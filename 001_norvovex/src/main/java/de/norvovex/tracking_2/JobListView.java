/*
 * Shows the time tracker's jobs as a table: one header row of sort buttons, then one row per job
 * the user may see. Clicks and edits in that table become calls on a TimeTrackerBase model. The
 * constructor reads the column order, the stopwatch flag and the default sorting from the
 * TimeTracker customization. load() then builds one row document per job, and install() lays out
 * the header and the rows as view components. The action listener handles sort, start, stop and
 * two-step close commands, then writes edited state and time-to-completion values back to the
 * model. A model event listener repeats load() and install(), and per-row input fields are named
 * by the row's position in the jobs collection, so that order must match the last install().
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.impl.SimpleDocumentLinkTag;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.Event;
import com.infodesire.v20.util.EventListener;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps the loaded rows, the column configuration and the current sorting between events; every
 * user action that changes the list, and every model event, ends by rebuilding the components
 * through install().
 */
public class JobListView extends BasicView implements TimeTrackerConstants {

    /**
     * Source of jobs, states, access levels and tracking; the listeners and helpers read this
     * field at call time, so setModel affects their later calls.
     */
    private TimeTrackerBase model;

    /** Displayed job rows.*/
    private Collection jobs;

    /** Show active flag.*/
    private boolean active;

    /** disable stopwatch flag.*/
    private boolean disableStopWatch;

    /** Field order.*/
    private Collection fieldOrder;

    /** Sorting field.*/
    private String sorting;

    /** Ascending Sort trend.*/
    private boolean sortAscending;

    /** current sorting.*/
    private Sorting currentSorting;

    /** Color used on column header.*/
    private Value headerColor;

    /** Whether a state field is shown.*/
    private boolean hasStateField = false;

    /**
     * Setting the Model.
     * @param newModel TimeTracker Base
     */
    public void setModel(TimeTrackerBase newModel) {
        // Only swaps the reference used by load(), install() and the listeners; the model-event
        // listener stays registered with the event sender of the model given to the constructor.
        model = newModel;
    }

    /**
     * Initialize Stuff.
     * @param newModel TimeTracker Base.
     */
    public JobListView(TimeTrackerBase newModel) {
        // The base view is built on the model's application, so application, the view document and
        // the component methods below all refer to it.
        super(newModel.getApplication());
        model = newModel;
        // The Active column is loaded and shown only when the model does not restrict itself to
        // active entries; with activeOnly() true, both header and rows leave it out.
        active = !newModel.activeOnly();
        disableStopWatch = false;
        // Every header cell made by makeTitleButton uses this color.
        headerColor = application.getSystemProperty("ListHeader");

        // Loading default order
        Document config = ((Projectile)application.getData("Projectile")).getCustomization("TimeTracker");
        // The customization document may be missing; then neither the column order nor the sorting
        // is read here and the default columns below are used.
        if (config != null) {
            // A configured JobListOrder replaces the default columns; each entry is a column key,
            // optionally followed by underscore-separated button names such as StopWatch, Close or
            // Resources.
            fieldOrder = config.collectionValue("JobListOrder");
            if (config.hasValue("HideStopWatch")) {
                // Without a HideStopWatch value the flag keeps the false set above.
                disableStopWatch = config.booleanValue("HideStopWatch");
            } //if

            // default sorting
            if (config.hasValue("DefaultSortingJobListView")) {
                // The setting has the form Field or Field_Direction. For example "Priority_DESC"
                // gives sorting "Priority" descending, while "Priority_asc" or plain "Customer"
                // gives ascending. Only the text after the first underscore, compared
                // case-insensitively with DESC, reverses the order.
                String defaultSorting = config.stringValue("DefaultSortingJobListView");
                if (defaultSorting != null) {
                    sortAscending = true;
                    if (defaultSorting.indexOf("_") != -1) {
                        String asc = defaultSorting.substring(defaultSorting.indexOf("_") + 1);
                        if (asc.toUpperCase().equals("DESC")) {
                            sortAscending = false;
                        }
                        // The sort field is everything before the first underscore.
                        sorting = defaultSorting.substring(0, defaultSorting.indexOf("_"));
                    } else {
                        sorting = defaultSorting;
                    }
                }
            } else {
                // When a customization exists but names no default, the list is sorted ascending
                // by job id.
                sorting = "Job";
                sortAscending = true;
            }
        }

        // Using default Fields
        if (fieldOrder == null) {
            // Twelve default columns in display order; Active is listed, but install() skips it
            // when active is false.
            fieldOrder = new Collection(application);
            fieldOrder.add(new Value("Job"));
            fieldOrder.add(new Value("JobName"));
            fieldOrder.add(new Value("Project"));

            fieldOrder.add(new Value("Active"));
            fieldOrder.add(new Value("ProjectName"));
            fieldOrder.add(new Value("Priority"));
            fieldOrder.add(new Value("Customer"));
            fieldOrder.add(new Value("DueTime"));
            fieldOrder.add(new Value("Time"));
            fieldOrder.add(new Value("TotalTime"));
            fieldOrder.add(new Value("State"));
            fieldOrder.add(new Value("TimeToCompletion"));
        } //if

        setProperty("ComponentSpacing", new Value(1));

        // load() must run before install() and before any event, because both read jobs and
        // currentSorting, which load() sets.
        load();

        // Every command from this view passes through this listener; after the command branch, the
        // edited fields of all rows are written back to the model, whatever the command was.
        setActionListener(new ExtendedActionListener() {

            public void actionPerformed(ActionEvent e) throws Exception {

                try {
                    // When the model reports a day change for this event, the event is consumed
                    // and nothing else runs; a failure in that check is logged, shown as a
                    // warning, and also ends handling.
                    if (model.checkDayChange(e, true)) {
                        return;
                    } //if
                } catch (Exception ex) {
                    application.log(ex);
                    showWarning(ex.getMessage());
                    return;
                } //catch

                // Set by each recognised command branch so that the main tracker view is notified
                // at the end; pure field edits without a command leave it false.
                boolean sendCommand = false;

                // Header buttons send ASC_Sort_<field> or DESC_Sort_<field>. The field is picked
                // by the whole suffix, so "ASC_Sort_TotalTime" matches only the TotalTime branch
                // and not Sort_Time, and "ASC_Sort_TopProject" does not match Sort_Project.
                if (e.getActionCommand().indexOf("Sort_") != -1) {
                    // sort
                    sendCommand = true;
                    // Any prefix other than ASC_, such as DESC_, sorts descending.
                    boolean ascending = e.getActionCommand().startsWith("ASC_");
                    // A fresh Sorting replaces the current one, so only one sort field is active,
                    // and makeTitleButton reads its first field to mark the header.
                    currentSorting = new Sorting(application);
                    if (e.getActionCommand().endsWith("Sort_Job")) {
                        currentSorting.sort("Job", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_JobName")) {
                        currentSorting.sort("JobName", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_Project")) {
                        currentSorting.sort("Project", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_Active")) {
                        currentSorting.sort("Active", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_ProjectName")) {
                        currentSorting.sort("ProjectName", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_Priority")) {
                        currentSorting.sort("Priority", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_ProjectPriority")) {
                        currentSorting.sort("ProjectPriority", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_Customer")) {
                        currentSorting.sort("Customer", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_DueTime")) {
                        currentSorting.sort("DueTime", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_Time")) {
                        currentSorting.sort("Time", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_TotalTime")) {
                        currentSorting.sort("TotalTime", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_TopProject")) {
                        currentSorting.sort("TopProject", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_TopProjectName")) {
                        currentSorting.sort("TopProjectName", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_State")) {
                        currentSorting.sort("State", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_JobNumber")) {
                        currentSorting.sort("JobNumber", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_ProjectNumber")) {
                        currentSorting.sort("ProjectNumber", ascending);
                    } else if (e.getActionCommand().endsWith("Sort_ProcessNumber")) {
                        currentSorting.sort("ProcessNumber", ascending);
                    } else {
                        // Header keys with no branch here, such as TimeToCompletion or LastState,
                        // reach this point; the command is logged and the event ends before the
                        // write-back loop runs.
                        application.log(new NullPointerException("No Known Sorting: '" + e.getActionCommand() + "'"));
                        return;
                    } //if

                    // Sorting reorders the rows, which changes the index behind every
                    // JobList_*_Job_<index> field; install() rebuilds those fields at once so the
                    // write-back below reads them in the new order.
                    jobs.sort(currentSorting);

                    install();
                } else if (e.getActionCommand().startsWith("Start_")) {
                    sendCommand = true;
                    // start tracking
                    String jobToStart = e.getActionCommand().substring(6);
                    model.start(TTType.JOB, jobToStart, application.now());
                } else if (e.getActionCommand().startsWith("Stop_")) {
                    sendCommand = true;
                    // stop tracking
                    String jobToStop = e.getActionCommand().substring(5);
                    model.stop(TTType.JOB, jobToStop, application.now());
                } else if (e.getActionCommand().startsWith("Close_")) {
                    sendCommand = true;
                    // close job
                    int jobIndex = new Value(e.getActionCommand().substring(6)).intValue();
                    if (jobIndex < 0 || jobIndex >= jobs.size()) {
                        return;
                    }
                    Document jobToClose = jobs.get(jobIndex).documentLinkValue().getDocument();
                    // Access and closed state are checked again when the click arrives, since the
                    // button was rendered at the last install.
                    if (!isJobClosable(jobToClose)) {
                        return;
                    }

                    // Closing is refused while the job has time trackings dated after the
                    // tracker's current day; the error message names that day.
                    if (hasLaterTimeTrackings(jobToClose)) {
                        showError(
                            application.getCaption("Unable to close job: found TimeTrackings after") + " "
                            + model.getDate(model.getCurrentDay()).getDateString());
                        return;
                    }

                    // The first option sends CloseYes_<index> back through this listener; the
                    // second carries no action string.
                    String[] options = new String[2];
                    options[0] = "actionEvent:CloseYes_" + jobIndex;
                    options[1] = "";
                    // The question names the linked job document by its caption; the close itself
                    // happens only in the CloseYes_ branch.
                    showDialog(new ViewDialog(
                                   (byte) 4,
                                   application.getCaption("Really close the job") + " "
                                   + application.getCaption(
                                       jobToClose.documentLinkValue("JobDocument"), false),
                                   null,
                                   options,
                                   ViewDialog.yesNoCaptions(application))
                              );
                } else if (e.getActionCommand().startsWith("CloseYes_")) {
                    sendCommand = true;
                    // "CloseYes_" has nine characters. The index and all close conditions are
                    // checked again, because the rows may have been reloaded while the dialog was
                    // open.
                    int jobIndex = new Value(e.getActionCommand().substring(9)).intValue();
                    if (jobIndex < 0 || jobIndex >= jobs.size()) {
                        return;
                    }
                    Document jobToClose = jobs.get(jobIndex).documentLinkValue().getDocument();
                    if (!isJobClosable(jobToClose)) {
                        return;
                    }
                    if (hasLaterTimeTrackings(jobToClose)) {
                        showError(
                            application.getCaption("Unable to close job: found TimeTrackings after") + " "
                            + model.getDate(model.getCurrentDay()).getDateString());
                        return;
                    }
                    // The row document holds only copies of values; the stored job is reached
                    // through its JobDocument link and gets the tracker's current day as its
                    // Closed date.
                    Document jobDocument = jobToClose.getValue("JobDocument").documentLinkValue().getDocument();
                    jobDocument.setValue("Closed", new Value(model.getDate(model.getCurrentDay())));
                    if (jobDocument.hasValue("State")) {
                        // State is set to 100 on the stored job only when that document already
                        // has a State value.
                        jobDocument.setValue("State", new Value(100.0));
                    }
                    // The model's state for the job is set to 100 with false as the last argument,
                    // unlike the true used for user edits below; the view's own state field is
                    // updated when this row shows one.
                    model.setJobState(model.getJobIndex(jobToClose.stringValue("Job")), new Value(100.0), false);
                    // The outer view document is named explicitly because the write-back below
                    // declares a local variable called document.
                    if (JobListView.this.document.hasValue("JobList_State_Job_" + jobIndex)) {
                        JobListView.this.document.setValue("JobList_State_Job_" + jobIndex, 100.0);
                    }
                    // The save happens before the reload so that the reloaded model sees the
                    // closed job; if the save fails, the failure is logged, shown as an error, and
                    // the model is not reloaded.
                    try {
                        jobDocument.save(true);
                        model.reload();
                    } catch (DatastoreException ex) {
                        application.log(ex);
                        showError("Error",
                                  "DATASTORE_ERROR");
                    }
                } //if

                //---------------------------------------------------------------------------------
                //    The following part writes edited state and time-to-completion fields back
                //    to the model; changing one recalculates the other.
                //---------------------------------------------------------------------------------
                Document document = new DocumentImpl(getDocument(), true, false);
                // Rows are matched to fields by loop index i, which must be the same positions
                // install() used when it named the fields.
                for (int i = 0; i < jobs.size(); i++) {
                    // A missing field gives null here, for example when the State column is not
                    // configured; a present value is rounded to two decimals before it is compared
                    // with the model.
                    Value state = document.getValue("JobList_State_Job_" + i);
                    if (state != null) {
                        state.round(2);
                    }
                    Document job = jobs.get(i).documentLinkValue().getDocument();
                    String jobId = job.getValue("Job").stringValue();
                    // Rows whose job id the model no longer knows (index -1) are skipped.
                    int jobIndex = model.getJobIndex(jobId);
                    if (jobIndex != -1) {
                        Value stateBefore = model.getJobState(jobIndex);
                        boolean stateChanged = false;
                        // A change is found in three cases. A state column was installed and the
                        // edited value is empty while the model holds one. The model holds none
                        // and a value was entered. Or both exist and differ, for example 40 in the
                        // model and 55.5 in the field.
                        if ((hasStateField)
                            && ((state == null || state.isNull())
                                && (stateBefore != null && !stateBefore.isNull()))
                            || ((stateBefore == null || stateBefore.isNull())
                                && (state != null && !state.isNull()))
                            || (stateBefore != null && state != null)
                                && !stateBefore.equals(state)) {
                            stateChanged = true;
                            // The new state goes in with true. The model's time to completion is
                            // then read back, rounded to two decimals and stored again with false.
                            // It is read once more and copied into the row's field when that
                            // column is shown.
                            model.setJobState(jobIndex, state, true);
                            Value completion = model.getJobTimeToCompletion(jobIndex);
                            completion.round(2);
                            model.setJobTimeToCompletion(jobIndex, completion, false);
                            Value timeToCompletion = model.getJobTimeToCompletion(jobIndex);
                            timeToCompletion.round(2);
                            if (document.hasValue("JobList_TimeToCompletion_Job_" + i)) {
                                document.setValue("JobList_TimeToCompletion_Job_" + i, timeToCompletion);
                            }
                        }

                        // Time to completion is compared only when its column exists and the state
                        // did not change in this pass, so one row never feeds both edits into the
                        // model at once.
                        if ((document.hasValue("JobList_TimeToCompletion_Job_" + i))
                            && (!stateChanged)) {
                            Value completionBefore = model.getJobTimeToCompletion(jobIndex);
                            Value completion = document.getValue("JobList_TimeToCompletion_Job_" + i);

                            // The same three change cases as for state, for example 12.5 hours in
                            // the model and 10 in the field.
                            if ((completion == null && (completionBefore != null && !completionBefore.isNull()))
                                || (completionBefore == null && (completion != null && !completion.isNull()))
                                || (completion != null && completionBefore != null
                                    && (!completionBefore.equals(completion)))) {

                                // The edited time goes in with true. The model's state is then
                                // read back, rounded to two decimals and stored with false. It is
                                // read again and shown in the row's state field when that column
                                // exists.
                                model.setJobTimeToCompletion(jobIndex, completion, true);

                                // changing state as well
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

                // Sending event storing changed states.
                if (sendCommand) {
                    // Only after a recognised command is the main tracker view sent
                    // SubEvent_JobListView; edits without a command are not passed on from here.
                    application.performViewAction(model.getTimeTrackerView(), "actionEvent:SubEvent_JobListView");
                }
            }
        });

        // Any model event rebuilds the rows and the layout. Because load() replaces
        // currentSorting, this also returns the list to the configured sorting.
        model.getModelEventSender().addListener(new EventListener() {
            /** handle event.*/

            public void handleEvent(Event e) {
                load();
                install();
            } //handleEvent
        });
        // The first layout; the listeners above act only on later events.
        install();

    } //JobListView

    /**
     * Checks whether the job row may be closed (open job with access level 9).
     * @param job Job row document
     * @return true if the job may be closed
     */
    private boolean isJobClosable(Document job) {
        String jobId = job.stringValue("Job");
        // Both conditions come from the model: the job must not be closed and its access level
        // must be exactly 9, so any other level makes it not closable.
        return !model.isJobClosed(jobId) && model.getJobAccess(jobId) == 9;
    }

    /**
     * Checks for time trackings of the job after the current day.
     * @param job Job row document
     * @return true if such time trackings exist
     * @throws Exception on query errors
     */
    private boolean hasLaterTimeTrackings(Document job) throws Exception {
        // The query runs with access control off, so time trackings the current user cannot see
        // still count.
        Query allowCloseQuery = new Query();
        allowCloseQuery.setAccessControl(false);
        allowCloseQuery.setDocumentType("TimeTracking");
        allowCloseQuery.add(Query.exp("Job", "=", job.getValue("Job")));
        // Only dates strictly after the current tracker day count; trackings on that day itself do
        // not block closing.
        allowCloseQuery.add(Query.exp("Date", ">", new Value(
                                model.getDate(model.getCurrentDay()))));
        // Any matching TimeTracking document decides; query failures propagate to the action
        // listener that called this.
        return application.perform(allowCloseQuery).getDocumentCount() > 0;
    }

    /** loading data.*/
    private void load() {
        // A template row that declares a typed value for every column; each job row is built from
        // it, so all rows carry the same value set for display and sorting.
        Document job = new DocumentImpl(application);
        try {
            job.addValue("Job", new Value((byte) 0), true);
            job.addValue("JobName", new Value((byte) 0), false);
            job.addValue("Project", new Value((byte) 0), false);
            // Active exists on rows only when the column is enabled; load() and install() both
            // test active before touching it.
            if (active) {
                job.addValue("Active", new Value((byte) 0), false);
            }
            job.addValue("ProjectName", new Value((byte) 0), false);
            job.addValue("ProjectNumber", new Value((byte) 0), false);
            job.addValue("Priority", new Value((byte) 0), false);
            job.addValue("Customer", new Value((byte) 0), false);
            job.addValue("DueTime", new Value((byte) 4), false);
            job.addValue("Time", new Value((byte) 2), false);
            job.addValue("TotalTime", new Value((byte) 2), false);
            job.addValue("AssessableTime", new Value((byte) 2), false);
            job.addValue("State", new Value((byte) 2), false);
            job.addValue("LastState", new Value((byte) 2), false);
            job.addValue("JobDocument", new Value((byte) 8), false);
            job.addValue("TopProject", new Value((byte) 0), false);
            job.addValue("TopProjectName", new Value((byte) 0), false);
            job.addValue("ProjectPriority", new Value((byte) 0), false);
            job.addValue("JobNumber", new Value((byte) 0), false);
            job.addValue("ProcessNumber", new Value((byte) 0), false);
            job.addValue("ProcessEstimatedTime", new Value((byte) 2), false);
            job.addValue("EstimatedTimeTwo", new Value((byte) 2), false);
        } catch (DuplicateValueException ex) {
        } //catch

        // The collection is replaced on every load, so row indexes start again at 0, and
        // previously installed fields refer to old rows until install() runs.
        jobs = new Collection(application);
        for (int j = 0; j < model.jobCount(); ++j) {
            Document jobDocument = model.getJob(j);
            // Only jobs with access level 8 or more get a row; level 9 additionally enables
            // editing, tracking and closing in this view.
            if (model.getJobAccess(jobDocument.stringValue("Job")) >= 8) {
                // Each row starts from the template, so columns not set below keep the template's
                // empty typed values.
                Document thisJob = new DocumentImpl(job);
                thisJob.setValue("Job", jobDocument.getValue("Job"));
                // The job's Description becomes the JobName column and its EndDatePlanning the
                // DueTime column.
                thisJob.setValue("JobName", jobDocument.getValue("Description"));

                // Add priority
                thisJob.setValue("Priority", jobDocument.getValue("Priority"));
                thisJob.setValue("DueTime", jobDocument.getValue("EndDatePlanning"));

                // The state comes from the model by loop index j, which is the model's job index,
                // not the row index used for field names.
                thisJob.getValue("State").setValue(model.getJobState(j));

                // The link back to the stored job is what closing, cell links and the resource
                // count follow later.
                thisJob.setValue("JobDocument", new Value(new DocumentLink(jobDocument)));

                Job jobObject = new Job(jobDocument);
                // TotalTime is the model's working time for the job id; Time shows the job's
                // EstimatedTime.
                thisJob.setValue("TotalTime", new Value(model.getWorkingTimeJob(jobDocument.stringValue("Job"))));
                thisJob.setValue("Time", jobDocument.getValue("EstimatedTime"));

                // JobNumber and ProcessNumber stay empty when the job has none; the stopwatch and
                // close tooltips then fall back to the job id.
                if (jobDocument.hasValue("Number")) {
                    thisJob.setValue("JobNumber", jobDocument.getValue("Number"));
                }

                if (jobDocument.hasValue("ProcessNumber")) {
                    thisJob.setValue("ProcessNumber", jobDocument.getValue("ProcessNumber"));
                }

                // The process estimate falls back to EstimatedTime when the job has no
                // ProcessEstimatedTime or it is empty.
                if (jobDocument.hasValue("ProcessEstimatedTime")) {
                    if (jobDocument.getValue("ProcessEstimatedTime").isNull()) {
                        thisJob.setValue("ProcessEstimatedTime", jobDocument.getValue("EstimatedTime"));
                    } else {
                        thisJob.setValue("ProcessEstimatedTime", jobDocument.getValue("ProcessEstimatedTime"));
                    }
                } else {
                    thisJob.setValue("ProcessEstimatedTime", jobDocument.getValue("EstimatedTime"));
                }

                if (jobDocument.hasValue("AssessableTime")) {
                    thisJob.setValue("AssessableTime", jobDocument.getValue("AssessableTime"));
                }

                if (jobDocument.hasValue("State")) {
                    // LastState keeps the state stored on the job document, while State holds the
                    // model's current state.
                    thisJob.setValue("LastState", jobDocument.getValue("State"));
                }

                if (jobDocument.hasValue("EstimatedTimeTwo")) {
                    thisJob.setValue("EstimatedTimeTwo", jobDocument.getValue("EstimatedTimeTwo"));
                }

                // Without a top project, TopProjectName and TopProject are both set to empty
                // strings rather than left unset.
                Document top = model.getTopProject(jobDocument.stringValue("Job"));
                String value = "";
                if (top != null) {
                    value = top.stringValue("Description");
                }
                thisJob.setValue("TopProjectName", value);
                value = "";
                if (top != null) {
                    value = top.stringValue("Project");
                }
                thisJob.setValue("TopProject", value);

                Document project = null;
                try {
                    // The project is loaded through the job's Project link; the row then takes the
                    // project's id, Description, Number and Priority, plus its Active flag when
                    // that column is enabled.
                    if ((jobDocument.getValue("Project") != null)
                            && (jobDocument.getValue("Project").documentLinkValue() != null)) {
                        project = application.getDocument(jobDocument.getValue("Project").documentLinkValue());
                        thisJob.setValue("Project", project.getValue("Project"));
                        thisJob.setValue("ProjectName", project.getValue("Description"));
                        thisJob.setValue("ProjectNumber", project.getValue("Number"));

                        if (active) {
                            thisJob.setValue("Active", project.getValue("Active"));
                        }
                        thisJob.setValue("ProjectPriority", project.getValue("Priority"));
                    } //if
                } catch (DatastoreException ex) {
                    // A datastore failure puts the Error caption into both project columns, and an
                    // access failure puts the AccessDenied caption there; the row is still added.
                    thisJob.setValue("Project", application.getCaption("Error"));
                    thisJob.setValue("ProjectName", application.getCaption("Error"));
                } catch (AccessException ex) {
                    thisJob.setValue("Project", application.getCaption("AccessDenied"));
                    thisJob.setValue("ProjectName", application.getCaption("AccessDenied"));
                } //catch

                Document customer = null;
                try {
                    // The customer lookup needs a loaded project; when the project lookup failed
                    // or there is no link, project is still null and Customer keeps its template
                    // value.
                    if ((project != null) && (project.getValue("Customer") != null)
                            && (project.getValue("Customer").documentLinkValue() != null)) {
                        customer = application.getDocument(project.getValue("Customer").documentLinkValue());
                        // The Customer column shows the customer document's Customer1 value.
                        thisJob.setValue("Customer", customer.getValue("Customer1"));
                    } //if
                } catch (DatastoreException ex) {
                    thisJob.setValue("Customer", application.getCaption("Error"));
                } catch (AccessException ex) {
                    thisJob.setValue("Customer", application.getCaption("AccessDenied"));
                } //catch

                // Rows are stored as links to the row documents; install() and the listener unwrap
                // them with documentLinkValue().getDocument().
                jobs.add(new Value(new DocumentLink(thisJob)));
            } //if
        } //for

        // The sorting is rebuilt from the configured field and direction on each load, so a sort
        // chosen through a header lasts only until the next load.
        currentSorting = new Sorting(application);
        currentSorting.sort(sorting, sortAscending);
        jobs.sort(currentSorting);
    } //load

    /** installing the displayed fields.*/
    private void install() {

        // Today's date is taken once per layout and passed to each stopwatch button, which
        // compares it with the tracker's current day.
        DateTime today = new Value(new DateTime(), (byte) 4).dateTimeValue();
        // Both the components and the view document are cleared, so every field value is added
        // again below from the model.
        clear();
        getDocument(true).clear();

        //---------------------------------------------------------------------------------------
        // first set the column-headers
        //---------------------------------------------------------------------------------------
        int x = 0;
        // Row 0 holds the headers; job rows start at y = 1.
        int y = 0;

        // Rows with even index use the Shaded1 color, odd rows white, and running jobs the
        // Selected color.
        Value color1 = application.getSystemProperty("Shaded1");
        Value color2 = new Value(Color.white);
        Value colorRunning = application.getSystemProperty("Selected");

        // This header loop mirrors the body loop column for column. Both advance x for unknown
        // keys, and both skip Active without advancing when active is false, which keeps each
        // header above its cells.
        for (int i = 0; i < fieldOrder.size(); ++i) {
            String field = fieldOrder.get(i).stringValue();

            if (field.indexOf("_") != -1) {
                // Button suffixes such as "_StopWatch_Close" do not affect the header; only the
                // column key before the first underscore does.
                field = field.substring(0, field.indexOf("_"));
            }

            if (field.equals("Job") || field.equals("JobWithLink")) {
                // The header names double as sort fields, and WithLink variants sort on the plain
                // field; JobLink is the only header without sorting.
                makeTitleButton(x++, y, "Job", "No.", true);
            } else if (field.equals("JobName") || field.equals("JobNameWithLink")) {
                makeTitleButton(x++, y, "JobName", "Job", true);
            } else if (field.equals("JobLink")) {
                makeTitleButton(x++, y, "JobLink", "Link", false);
            } else if (field.equals("Project") || field.equals("ProjectWithLink")) {
                makeTitleButton(x++, y, "Project", "No.", true);
            } else if (field.equals("Active")) {
                if (active) {
                    makeTitleButton(x++, y, "Active", "Active", true);
                }
            } else if (field.equals("ProjectName") || field.equals("ProjectNameWithLink")) {
                makeTitleButton(x++, y, "ProjectName", "Project", true);
            } else if (field.equals("TopProject") || field.equals("TopProjectWithLink")) {
                makeTitleButton(x++, y, "TopProject", "TopProject", true);
            } else if (field.equals("TopProjectName") || field.equals("TopProjectNameWithLink")) {
                makeTitleButton(x++, y, "TopProjectName", "TopProjectName", true);
            } else if (field.equals("Priority")) {
                makeTitleButton(x++, y, "Priority", "Priority", true);
            } else if (field.equals("ProjectPriority")) {
                makeTitleButton(x++, y, "ProjectPriority", "ProjectPriority", true);
            } else if (field.equals("Customer")) {
                makeTitleButton(x++, y, "Customer", "Customer", true);
            } else if (field.equals("DueTime")) {
                makeTitleButton(x++, y, "DueTime", "DueTime", true);
            } else if (field.equals("AssessableTime")) {
                makeTitleButton(x++, y, "AssessableTime", "AssessableTime", true);
            } else if (field.equals("Time")) {
                makeTitleButton(x++, y, "Time", "EstimatedTime", true);
            } else if (field.equals("ProcessNumberWithLink")) {
                makeTitleButton(x++, y, "ProcessNumber", "ProcessNumber", true);
            } else if (field.equals("ProcessNumber")) {
                makeTitleButton(x++, y, "ProcessNumber", "ProcessNumber", true);
            } else if (field.equals("JobNumberWithLink")) {
                makeTitleButton(x++, y, "JobNumber", "JobNumber", true);
            } else if (field.equals("JobNumber")) {
                makeTitleButton(x++, y, "JobNumber", "JobNumber", true);
            } else if (field.equals("TotalTime")) {
                makeTitleButton(x++, y, "TotalTime", "ActualTime", true);
            } else if (field.equals("State")) {
                makeTitleButton(x++, y, "State", "State", true);
            } else if (field.equals("LastState")) {
                makeTitleButton(x++, y, "LastState", "LastState", true);
            } else if (field.equals("TimeToCompletion")) {
                makeTitleButton(x++, y, "TimeToCompletion", "TimeToCompletion", true);
            } else if (field.equals("ProjectNumber")) {
                makeTitleButton(x++, y, "ProjectNumber", "ProjectNumber", true);
            } else if (field.equals("ProcessEstimatedTime")) {
                makeTitleButton(x++, y, "ProcessEstimatedTime", "ProcessEstimatedTime", true);
            } else if (field.equals("ProcessCurrentTime")) {
                makeTitleButton(x++, y, "ProcessCurrentTime", "ProcessCurrentTime", true);
            } else if (field.equals("EstimatedTimeTwo")) {
                makeTitleButton(x++, y, "EstimatedTimeTwo", "EstimatedTimeTwo", true);
            } else {
                // Unknown keys still take a column, leaving an empty header cell so later columns
                // stay aligned with the rows.
                ++x;
            } //if
        } //for

        //---------------------------------------------------------------------------------------
        // second set the job-fields
        //---------------------------------------------------------------------------------------
        for (int j = 0; j < jobs.size(); ++j) {
            // The modulo alternates the shading; for example rows 0, 1 and 2 get Shaded1, white
            // and Shaded1.
            Value color = new Value(j % 2 == 0 ? color1 : color2);
            Document job = jobs.get(j).documentLinkValue().getDocument();
            x = 0;
            ++y;

            // show active color
            if (model.isRunning(TTType.JOB, job.getValue("Job").stringValue())) {
                color.setValue(colorRunning);
            } //if

            for (int i = 0; i < fieldOrder.size(); ++i) {
                String field = fieldOrder.get(i).stringValue();
                // Buttons collected for this cell; makeField draws them before the value, and the
                // Vector stays empty for keys without a suffix.
                Vector buttons = new Vector();

                if (field.indexOf("_") != -1) {
                    // Every underscore-separated token is checked, including the column key
                    // itself, which matches no button name. For "JobName_StopWatch_Close" the cell
                    // gets a stopwatch button followed by a close button.
                    StringTokenizer tokenizer = new StringTokenizer(field, "_", false);
                    while (tokenizer.hasMoreTokens()) {
                        String buttonName = tokenizer.nextToken();

                        if (buttonName.equals("StopWatch")) {
                            buttons.addElement(getJobStopwatchButton(job, today));
                        } else if (buttonName.equals("Close")) {
                            // The close button gets the row index j, which the Close_ command
                            // later resolves against jobs.
                            buttons.addElement(getJobCloseButton(job, j));
                        } else if (buttonName.equals("Resources")) {
                            // A null result, for a job without resources, is still stored, and
                            // makeField turns it into an empty placeholder label.
                            buttons.addElement(getResourceIcon(job));
                        } //if
                    } //while

                    // State, TimeToCompletion and JobLink cells are built without the collected
                    // buttons; all other keys pass them to makeField.
                    field = field.substring(0, field.indexOf("_"));
                } //if

                if (field.equals("Job")) {
                    makeField(x++, y, job.stringValue("Job"), color, null, buttons);
                } else if (field.equals("JobName")) {
                    makeField(x++, y, job.stringValue("JobName"), color, null, buttons);
                } else if (field.equals("JobWithLink")) {
                    // WithLink variants pass the stored job document so makeField can turn the
                    // text into a link.
                    makeField(x++, y, job.stringValue("Job"), color,
                              job.documentLinkValue("JobDocument").getDocument(),
                              buttons);
                } else if (field.equals("JobNameWithLink")) {
                    makeField(x++, y, job.stringValue("JobName"), color,
                              job.documentLinkValue("JobDocument").getDocument(),
                              buttons);
                } else if (field.equals("JobLink")) {
                    makeJobLinkField(x++, y, job, color, j);
                } else if (field.equals("Project")) {
                    makeField(x++, y, job.stringValue("Project"), color, null, buttons);
                } else if (field.equals("ProjectWithLink")) {
                    // The project is loaded from the stored job's Project link with access control
                    // off; a failed load is logged, and the cell keeps the text without a link.
                    DocumentLink projectLink =
                        job.documentLinkValue("JobDocument").getDocument().documentLinkValue("Project");
                    Document project = null;
                    if (projectLink != null) {
                        projectLink.setAccessControl(false);
                        try {
                            project = application.getDocument(projectLink);
                        } catch (Exception ex) {
                            application.log(ex);
                        } //catch
                    }
                    makeField(x++, y, job.stringValue("Project"), color,
                              project, buttons);
                } else if (field.equals("ProcessNumberWithLink")) {
                    makeField(x++, y, job.stringValue("ProcessNumber"), color,
                              job.documentLinkValue("JobDocument").getDocument(), buttons);
                } else if (field.equals("ProcessNumber")) {
                    makeField(x++, y, job.stringValue("ProcessNumber"), color, null, buttons);
                } else if (field.equals("JobNumberWithLink")) {
                    makeField(x++, y, job.stringValue("JobNumber"), color,
                              job.documentLinkValue("JobDocument").getDocument(), buttons);
                } else if (field.equals("JobNumber")) {
                    makeField(x++, y, job.stringValue("JobNumber"), color, null, buttons);
                } else if (field.equals("Active")) {
                    if (active) {
                        makeField(x++, y, application.getCaption("Value.Active", job.stringValue("Active")), color, null, buttons);
                    }
                } else if (field.equals("ProjectName")) {
                    makeField(x++, y, job.stringValue("ProjectName"), color, null, buttons);
                } else if (field.equals("ProjectNameWithLink")) {
                    DocumentLink projectLink =
                        job.documentLinkValue("JobDocument").getDocument().documentLinkValue("Project");
                    Document project = null;
                    if (projectLink != null) {
                        projectLink.setAccessControl(false);
                        try {
                            project = application.getDocument(projectLink);
                        } catch (Exception ex) {
                            application.log(ex);
                        } //catch
                    }

                    makeField(x++, y, job.stringValue("ProjectName"), color,
                              project, buttons);
                } else if (field.equals("ProjectNumber")) {
                    makeField(x++, y, job.stringValue("ProjectNumber"), color, null, buttons);
                } else if (field.equals("TopProject")) {
                    makeField(x++, y, job.stringValue("TopProject"), color, null, buttons);
                } else if (field.equals("ProcessEstimatedTime")) {
                    makeField(x++, y, new Duration(24, job.doubleValue("ProcessEstimatedTime")).hoursString(), color, null, buttons);
                } else if (field.equals("ProcessCurrentTime")) {
                    // ProcessCurrentTime is not stored on the rows; the model is asked for it
                    // while the cell is built.
                    makeField(x++, y, new Duration(24, model.getProcessCurrentTime(job.stringValue("Job"))).hoursString(), color, null, buttons);
                } else if (field.equals("TopProjectWithLink")) {
                    // The top project is fetched from the model again here, instead of being kept
                    // on the row, so it can serve as the link target.
                    makeField(x++, y, job.stringValue("TopProject"), color,
                              model.getTopProject(job.stringValue("Job")), buttons);
                } else if (field.equals("TopProjectName")) {
                    makeField(x++, y, job.stringValue("TopProjectName"), color, null, buttons);
                } else if (field.equals("TopProjectNameWithLink")) {
                    makeField(x++, y, job.stringValue("TopProjectName"), color,
                              model.getTopProject(job.stringValue("Job")), buttons);
                } else if (field.equals("Priority")) {
                    // Priority is shown through the Value.Priority caption set rather than as the
                    // raw value.
                    makeField(x++, y, application.getCaption("Value.Priority", job.stringValue("Priority")), color, null, buttons);
                } else if (field.equals("ProjectPriority")) {
                    // Project priority is read from a fresh project load rather than the
                    // ProjectPriority stored by load(); an unreadable project gives an empty cell.
                    DocumentLink projectLink =
                        job.documentLinkValue("JobDocument").getDocument().documentLinkValue("Project");
                    Document project = null;
                    if (projectLink != null) {
                        projectLink.setAccessControl(false);
                        try {
                            project = application.getDocument(projectLink);
                        } catch (Exception ex) {
                            application.log(ex);
                        }
                    }
                    makeField(x++, y,
                              project == null ? "" : application.getCaption("Value.Priority", project.stringValue("Priority")),
                              color, null, buttons);
                } else if (field.equals("Customer")) {
                    makeField(x++, y, job.stringValue("Customer"), color, null, buttons);
                } else if (field.equals("DueTime")) {
                    // DueTime is converted with the same type code as in the template before it is
                    // turned into text.
                    makeField(x++, y,
                              new Value(job.getValue("DueTime"), (byte) 4).stringValue(), color, null, buttons);
                } else if (field.equals("Time")) {
                    makeField(x++, y,
                              new Duration(24, job.doubleValue("Time")).hoursString(), color, null, buttons);
                } else if (field.equals("TotalTime")) {
                    makeField(x++, y,
                              new Duration(24, job.doubleValue("TotalTime")).hoursString(), color, null, buttons);
                } else if (field.equals("AssessableTime")) {
                    makeField(x++, y,
                              new Duration(24, job.doubleValue("AssessableTime")).hoursString(), color, null, buttons);
                } else if (field.equals("State")) {
                    // The editable columns receive the row index j so that their field names match
                    // the write-back loop.
                    makeStateField(x++, y, job, color, j);
                } else if (field.equals("LastState")) {
                    // LastState is printed with precision 2 and followed by a percent sign.
                    makeField(x++, y, " " + StringUtils.printPrecision(job.doubleValue("LastState"), 2) + "%", color, null, buttons);
                } else if (field.equals("TimeToCompletion")) {
                    makeTimeToCompletionField(x++, y, job, color, j);
                } else if (field.equals("EstimatedTimeTwo")) {
                    makeField(x++, y,
                              new Duration(24, job.doubleValue("EstimatedTimeTwo")).hoursString(), color, null, buttons);
                } else {
                    ++x;
                } //if
            } //for
        } //for

        // The view is redrawn once, after all headers and cells are installed.
        redisplay();
    } //install

    /**
     * Generating the State Field.
     * @param x X Position.
     * @param y Y Position.
     * @param job Job Document.
     * @param color Color.
     * @param j Job ID.
     */
    private void makeStateField(int x, int y, Document job, Value color, int j) {
        // The name embeds the row index, for example row 3 gives "JobList_State_Job_3", which the
        // action listener reads back by the same index.
        String fieldname = "JobList_State_Job_" + j;
        ViewComponent viewComponent;

        // editable only for open jobs with access level 9
        if (model.isJobClosed(job.stringValue("Job"))
            || model.getJobAccess(job.stringValue("Job")) != 9) {
            // Closed jobs and jobs without access level 9 get a caption-only component; others get
            // the editable kind below.
            viewComponent =
                new ViewComponent(this, (byte) 1, fieldname, x, y, 1, 1);
            // Inside this branch the test holds only for closed jobs, since an open job here
            // cannot have access 9; closed jobs show "100%", the others their row's State value.
            if (model.isJobClosed(job.stringValue("Job"))
                || model.getJobAccess(job.stringValue("Job")) == 9) {
                viewComponent.setCaption("100%");
            } else {
                viewComponent.setCaption(job.stringValue("State"));
            }

        } else {
            viewComponent =
                new ViewComponent(this, (byte) 3, fieldname, x, y, 1, 1);
        } //if

        viewComponent.setBackgroundColor(color);
        viewComponent.setTextColumns(5);

        // The field value is added for every row, editable or not, so the write-back loop finds a
        // state for each row when this column is shown.
        try {
            Value state =
                model.getJobState(model.getJobIndex(job.getValue("Job").stringValue()));

            // A missing model state becomes an empty value of the same type code as the template's
            // State column.
            if (state == null) {
                state = new Value((byte) 2);
            } //if

            getDocument(true).addValue(fieldname, new Value(state), false);
            getDocument(true).setProperty(fieldname, "Unit", new Value("%"));
        } catch (DuplicateValueException ex) {
        } //catch

        install(viewComponent);
        // Records that a state column exists; the write-back loop uses this flag in one of its
        // change cases.
        hasStateField = true;
    } //makeStateField

    /**
     * Generating the Job-Link Field.
     * @param x X Position.
     * @param y Y Position.
     * @param job Job Document.
     * @param color Color.
     * @param j Job ID.
     */
    private void makeJobLinkField(int x, int y, Document job, Value color, int j) {
        // The name embeds the row index like the other per-row fields.
        String fieldname = "JobList_Link_Job_" + j;
        ViewComponent viewComponent;

        viewComponent =
            new ViewComponent(this, (byte) 3, fieldname, x, y, 1, 1);

        viewComponent.setBackgroundColor(color);

        try {
            // The field holds the stored job's link with an empty caption and its Enabled property
            // set to false.
            DocumentLink jobLink = job.documentLinkValue("JobDocument");
            jobLink.setCaption("");
            Value link = new Value(jobLink);
            Document document = getDocument(true);
            document.addValue(fieldname, link, false);
            document.setProperty(fieldname, "Enabled", new Value(false));
        } catch (DuplicateValueException ex) {
        } //catch

        install(viewComponent);
    } //makeJobLinkField

    /**
     * Generating the TimeToCompletion field.
     * @param x X-Position.
     * @param y Y-Position.
     * @param job Job-Document.
     * @param color Color to use.
     * @param j Job ID.
     */
    private void makeTimeToCompletionField(int x, int y, Document job, Value color, int j) {
        // Named by row index like the state field, so the write-back loop finds it as
        // JobList_TimeToCompletion_Job_<i>.
        String fieldname = "JobList_TimeToCompletion_Job_" + j;
        ViewComponent viewComponent;

        // editable only for open jobs with access level 9
        if (model.isJobClosed(job.stringValue("Job"))
            || model.getJobAccess(job.stringValue("Job")) != 9) {

            viewComponent =
                new ViewComponent(this, (byte) 1, fieldname, x, y, 1, 1);
            // As for state, only closed jobs reach the first case here and show "0h"; the others
            // show the model's value when it is not empty, and otherwise no caption.
            if (model.isJobClosed(job.stringValue("Job"))
                || model.getJobAccess(job.stringValue("Job")) == 9) {
                viewComponent.setCaption("0h");
            } else {
                Value state =
                    model.getJobTimeToCompletion(model.getJobIndex(
                                                     job.getValue("Job").stringValue()));

                if (state != null && !state.isNull()) {
                    viewComponent.setCaption(state.stringValue());
                } //if
            } //if
        } else {
            viewComponent =
                new ViewComponent(this, (byte) 3, fieldname, x, y, 1, 1);

        } //if

        viewComponent.setBackgroundColor(color);
        viewComponent.setTextColumns(5);

        try {
            // The value is added for every row; when the model has none, an empty value of the
            // same type code as the template's time columns is used.
            Value timeToCompletion =
                model.getJobTimeToCompletion(model.getJobIndex(
                                                 job.getValue("Job").stringValue()));

            if (timeToCompletion == null) {
                timeToCompletion = new Value((byte) 2);
            } //if

            Document document = getDocument(true);
            document.addValue(fieldname, new Value(timeToCompletion), false);
            // Format 0 shows a plain number with two decimals and the unit h. Other formats use
            // the duration display: 1 shows hours, 2 shows days, and 3 shows both.
            if (model.getConfig().getDurationFormatTimeToCompletion() == 0) {
                document.setProperty(fieldname, "Precision", Value.create(2));
                document.setProperty(fieldname, "Unit", new Value("h"));
                document.setProperty(fieldname, "TextColumns", Value.create(5));
            } else {
                // Duration formats 1 to 3
                document.setProperty(fieldname, "SubType",
                                     Value.create("DURATION"));
                document.setProperty(fieldname, "ShowUnit",
                                     Value.create(true));
                document.setProperty(fieldname, "ShowHours",
                                     Value.create(model.getConfig().
                                                  getDurationFormatTimeToCompletion()
                                                  == 1
                                                  || model.getConfig().
                                                  getDurationFormatTimeToCompletion()
                                                  == 3));

                document.setProperty(fieldname, "ShowDays",
                                     Value.create(model.getConfig().
                                                  getDurationFormatTimeToCompletion()
                                                  == 2
                                                  || model.getConfig().
                                                  getDurationFormatTimeToCompletion()
                                                  == 3));
            } // if duration style
        } catch (DuplicateValueException ex) {
        } //catch

        install(viewComponent);
    } //makeTimeToCompletionField

    /**
     * Create Title Button.
     * @param x X - Position
     * @param y Y - Position
     * @param name sort field name
     * @param caption caption key
     * @param sortable is sortable
     */
    private void makeTitleButton(int x, int y, String name, String caption, boolean sortable) {

        ViewComponent viewComponent = null;

        if (sortable) {
            // The component is named by grid position, for example "JobList_2:0" for the third
            // header cell.
            viewComponent = new ViewComponent(this, (byte) 2,
                                              "JobList_" + x + ":" + y, x, y, 1, 1);

            // Only the header whose sort name equals the first field of currentSorting shows a
            // direction and toggles it. For example, after an ascending sort by Priority, that
            // header offers DESC_Sort_Priority while all others offer ascending.
            if (currentSorting.getField(0).equals(name)) {
                if (currentSorting.isAscending(0)) {
                    viewComponent.setImage("sort_asc_b1_lightgray_16.gif");
                    viewComponent.setOnAction("actionEvent:DESC_Sort_" + name);
                    viewComponent.setToolTip(application.getCaption("TimeTracker", "Sort descending by")
                                             + " " + application.getCaption(caption));
                } else {
                    viewComponent.setImage("sort_desc_b1_lightgray_16.gif");
                    viewComponent.setOnAction("actionEvent:ASC_Sort_" + name);
                    viewComponent.setToolTip(application.getCaption("TimeTracker", "Sort ascending by")
                                             + " " + application.getCaption(caption));
                } //if

            } else {
                viewComponent.setImage("sort_unsorted_b1_lightgray_16.gif");
                viewComponent.setOnAction("actionEvent:ASC_Sort_" + name);
                viewComponent.setToolTip(application.getCaption("TimeTracker", "Sort ascending by")
                                         + " " + application.getCaption(caption));

            } //if

        } else {
            // Non-sortable headers get only the caption and the header color.
            viewComponent = new ViewComponent(this, (byte) 1,
                                              "JobList_" + x + ":" + y, x, y, 1, 1);
        }
        // Caption keys are looked up in the application's captions, and several columns share one
        // key, such as "No." for Job and Project.
        viewComponent.setCaption(application.getCaption(caption));
        viewComponent.setBackgroundColor(headerColor);
        install(viewComponent);
    }

    /**
     * Generating Resource Icon.
     * @param job Job-Document
     * @return [Resourceicon] or null
     */
    private Button getResourceIcon(Document job) {
        String iconResource = "group_i1_22.gif";
        String toolTip = application.getCaption("TimeTracker", "Resources");

        // Built with no action, so makeField draws it as a label showing the icon and tooltip.
        Button button = new Button(null,
                                   iconResource,
                                   toolTip,
                                   null,
                                   30);

        // Only the stored job's ResourceItems count. Without that value, or with an empty
        // collection, the result is null. One item gives the icon alone, and more give the icon
        // plus the count, for example 3 items give the text "3".
        if (job.documentLinkValue("JobDocument").getDocument().hasValue("ResourceItems")) {
            int resourceCounter =
                job.documentLinkValue("JobDocument").getDocument().collectionValue("ResourceItems").size();
            if (resourceCounter != 1) {
                if (resourceCounter > 1) {
                    // using more than one resource.
                    button.text = resourceCounter + "";
                } else {
                    // 0 Resources used.
                    return null;
                }
            } //if

            return button;
        } //if

        return null;
    } //getResourcesIcon

    /**
     * Generating Stopwatch to open job.
     * @param job Job Document
     * @param today today date time
     * @return Button
     */
    private Button getJobStopwatchButton(Document job, DateTime today) {
        String iconEnabled = "perform_b1_green_22.gif";
        String iconDisabled = "perform_b1_red_22.gif";

        // The tooltip names the job by a readable number: ProcessNumber when the column list holds
        // exactly "ProcessNumberWithLink_StopWatch" and the row has one, otherwise JobNumber when
        // present, else the job id. The commands always use the job id.
        String jobId = job.stringValue("Job");

        if (fieldOrder.contains(new Value("ProcessNumberWithLink_StopWatch"))) {
            if (!job.getValue("ProcessNumber").isNull()) {
                jobId = job.stringValue("ProcessNumber");
            }
        } else {
            if (!job.getValue("JobNumber").isNull()) {
                jobId = job.stringValue("JobNumber");
            }
        } //if

        String toolTipEnabled =
            application.getCaption("TimeTracker", "Stop Tracking on") + " "
            + jobId;
        String toolTipDisabled =
            application.getCaption("TimeTracker", "Start Tracking on") + " "
            + jobId;

        String eventEnabled = "actionEvent:Stop_" + job.getValue("Job");
        String eventDisabled = "actionEvent:Start_" + job.getValue("Job");

        // Starts in the running form: green icon, stop tooltip and Stop_ command.
        Button button = new Button(null,
                                   iconEnabled,
                                   toolTipEnabled,
                                   eventEnabled,
                                   25);

        // The stopwatch is inert when the access level is not 9, when the tracker's current day is
        // not today, when the model answers a probe period for this job on that day with anything
        // other than 0, or when the job is closed.
        if (model.getJobAccess(job.stringValue("Job")) != 9
                || model.getDate(model.getCurrentDay())
                .compare(today) != 0
                || model
                .isAddAble(new DependentTimePeriod(model.getDate(model.getCurrentDay()),
                                                   new DateTime(),
                                                   new DateTime(),
                                                   null,
                                                   TTType.JOB,
                                                   job.stringValue("Job"),
                                                   null,
                                                   null, null, null, null, null, null,
                                                   (byte) 0, null))
                != 0
                || model.isJobClosed(job.stringValue("Job"))) {
            //no Access
            button.icon = null;
            // With icon, tooltip and action all null, makeField draws an empty label in the
            // button's slot.
            button.tooltip = null;
            button.action = null;
            return button;
        } else if (model.getDate(model.getCurrentDay())
                .compare(today) == 0) {
            // On today with access 9, a job that is not running gets the red icon, the start
            // tooltip and a Start_ command; a running job keeps the green stop form.
            if (model.getJobAccess(job.stringValue("Job")) == 9
                    && !model.isRunning(TTType.JOB, job.getValue("Job").stringValue())) {
                // stopped
                button.tooltip = toolTipDisabled;
                button.icon = iconDisabled;
                button.action = eventDisabled;
            } //if

            return button;
        } //if

        return null;
    } // getJobStopWatchButton

    /**
     * Generating Close Job Button.
     * @param job Job Document
     * @param jobIndex job index
     * @return Button
     */
    private Button getJobCloseButton(Document job, int jobIndex) {
        String iconEnabled = "ok_b1_lightgray_22.gif";
        String iconDisabled = "cancel_i1_22.gif";

        // Same choice of readable number as in the stopwatch tooltip.
        String jobId = job.stringValue("Job");

        if (fieldOrder.contains(new Value("ProcessNumberWithLink_StopWatch"))) {
            if (!job.getValue("ProcessNumber").isNull()) {
                jobId = job.stringValue("ProcessNumber");
            }
        } else {
            if (!job.getValue("JobNumber").isNull()) {
                jobId = job.stringValue("JobNumber");
            }
        } //if

        String toolTip =
            application.getCaption("TimeTracker", "Close Job") + " "
            + jobId;

        // The command carries the row index, which stays meaningful only while jobs keeps the
        // order of this install.
        String event = "actionEvent:Close_" + jobIndex;

        Button button = new Button(null,
                                   iconEnabled,
                                   toolTip,
                                   event,
                                   25);

        // Three outcomes. An open job with access 9 whose document exists gets a working button.
        // An open job failing either check keeps its icon and tooltip but loses the action, so it
        // is drawn as a label. A closed job gets the cancel icon and no action.
        if (!model.isJobClosed(job.stringValue("Job"))) {
            // no write access or job-document missing
            if (model.getJobAccess(job.stringValue("Job")) != 9
                    || !model.jobExists(job.stringValue("Job"), "Cannot add close button for $0: could not load job-document")) {
                button.action = null;
            }
        } else {
            // job already closed
            button.icon = iconDisabled;
            button.action = null;
        }

        return button;
    } //getJobCloseButton

    /**
     * Create Field.
     * @param x X - Position
     * @param y Y - Position
     * @param value value.
     * @param color color.
     * @param linkedDocument Linked Document
     * @param imageButtons ImageButtons
     */
    private void makeField(int x,
                           int y,
                           String value,
                           Value color,
                           Document linkedDocument,
                           Vector imageButtons) {
        // Each cell is its own table named by grid position, for example "JobTable_4:2"; buttons
        // fill its columns from 0 and the value comes last.
        String tableName = "JobTable_" + x + ":" + y;
        ViewComponent viewComponent =
            addTable(tableName,
                     new Geometry(1, 1, x, y),
                     null);
        viewComponent.setBackgroundColor(color);
        viewComponent.setWidth("100%");
        viewComponent.setHeight("100%");
        ViewComponent element = null;
        int elementCounter = 0;
        // A null Vector skips the buttons entirely; the callers in this view always pass one.
        if (imageButtons != null) {

            for (int buttonID = 0; buttonID < imageButtons.size(); buttonID++) {
                Button button = (Button)imageButtons.elementAt(buttonID);

                // A button with no action becomes a label with text and icon, and one with an
                // action but no icon becomes a text label; the rest become real buttons. A null
                // entry still takes a column as an empty label, so positions stay stable.
                if (button != null) {
                    // Button
                    if (button.action == null) {
                        // Label

                        element =
                            addLabel(new Geometry(1, 1, elementCounter++, 0),
                                    button.text,
                                    button.icon,
                                    tableName);
                        element.setToolTip(button.tooltip);
                    } else {
                        if (button.icon == null) {
                            element =
                                addLabel(new Geometry(1, 1, elementCounter++, 0),
                                         button.text,
                                         tableName);
                        } else {
                            element =
                            addButton(new Geometry(1, 1, elementCounter++, 0),
                                      button.text,
                                      button.icon,
                                      button.tooltip,
                                      button.action,
                                      tableName);
                        } //if
                    } //if

                    // Each button or label slot is sized by the Button's width, 25 or 30 in this
                    // view.
                    element.setWidth("" + button.width);
                } else {
                    element =
                        addLabel(new Geometry(1, 1, elementCounter++, 0),
                                 null,
                                 "",
                                 tableName);
                } //if

                element.setBackgroundColor(color);
            } //for
        } //if

        // The value label takes the next free column; for example, with two buttons they occupy
        // columns 0 and 1 and the value column 2.
        element =
            addLabel(new Geometry(1, 1, elementCounter++, 0),
                     value, null, tableName);

        // The value becomes a link only if the user's access to the linked document is above 1 and
        // the document loads with access control off. The label caption is then cleared so the
        // link tag shows the text instead, and any failure leaves the plain label.
        if (linkedDocument != null) {
            if (application.getAccessManager().getAccess(linkedDocument) > 1) {
                DocumentLink link = new DocumentLink(linkedDocument);
                link.setAccessControl(false);
                try {
                    if (application.getDocument(link) != null) {
                        link.setCaption(value);
                        SimpleDocumentLinkTag linkTag = new SimpleDocumentLinkTag((ServletApplication)application, link);
                        linkTag.setShowDocumentType(false);
                        linkTag.setShowIcon(false);
                        element.setData(linkTag);
                        element.setCaption("");
                    } //if
                } catch (Exception ex) {
                } //exception
            } //if
        } //if

        // The row color is applied again to the last element, the value label, in both the link
        // and the plain case.
        element.setBackgroundColor(color);
    } //makeField

    //---------------------------------------------------------------------------------------
    //  Embedded Classes
    //---------------------------------------------------------------------------------------

    /** Button Record used in Fields.*/
    protected class Button {

        /** Caption.*/
        protected String text;
        /** Image icon.*/
        protected String icon;
        /** Tooltip text.*/
        protected String tooltip;
        /** Action-Name.*/
        protected String action;
        /** Width of Button.*/
        protected int width;

        /** Constructor
         * @param text Button Text
         * @param icon Button Icon
         * @param tooltip Tooltip
         * @param action Action (Event)
         * @param width width of button
         */
        protected Button(String text, String icon, String tooltip, String action, int width) {
            // A plain holder read directly by makeField: a null action means a label is drawn, and
            // a null icon with an action gives a text label.
            this.text = text;
            this.icon = icon;
            this.tooltip = tooltip;
            this.action = action;
            this.width = width;
        }
    }
}
