/*
 * Builds the main time tracking screen around one TimeTrackerBase model: a button bar, an optional
 * filter/day-selection view, and an optional job list and day list whose order can be swapped. The
 * constructor reads the tracker configuration once to decide which subviews and chart buttons
 * exist, registers a single action listener and then calls install(), which rebuilds the whole
 * layout from those fields. The listener dispatches on the action command: it forwards saving and
 * come/leave events to the subviews, opens chart and workflow dialogs, and then runs a shared save
 * step that can ask for an overwrite confirmation. dayChange swaps in a fresh model for the new
 * day and restarts running entries. A nested CloseView dialog marks one job closed after checking
 * that no later time trackings exist.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.ParentComponent;
import com.infodesire.v20.gui.view.TableComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.report.ReportManager;
import com.infodesire.v20.report.selection.ReportSelection;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.DailyTrackedTimeSettings;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.CurrentEmployeeAdapter;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;
import de.norvovex.tracking.access.TTActionKey;
import de.norvovex.tracking.holiday.application.HolidayApplicationView;
import de.norvovex.tracking_2.overwrite.Overwrites;
import de.norvovex.tracking_2.util.ActualMonth;
import de.norvovex.tracking_2.util.LastCalendarMonth;
import de.norvovex.tracking_2.util.PrintEffortSheet;
import de.norvovex.tracking_2.util.TTUtils;

import lombok.SneakyThrows;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The basic time tracker view. It contains the joblist and the daylist as
 * sub-views and also a menu with several time tracker functions.
 * 
 * Some actions in this view ( Save, Come, Leave, ComeAndGo and sub-events )
 * are handled by delegating the action event to its sub-views.
 */
public class TimeTrackerView extends BasicView {

    /**
     * The model is replaced by a new instance in dayChange(), so code that needs the current model
     * should read this field (or getBase()) each time instead of keeping an earlier reference.
     */
    protected TimeTrackerBase model;

    /**
     * The full view action string for a sub-event, made of the "actionEvent:" prefix and
     * SUB_EVENT_COMMAND.
     */
    public static final String SUB_EVENT = "actionEvent:SubEvent";

    /**
     * Any command starting with this prefix is forwarded to the subviews. The suffixes
     * "_JobListView" and "_DayListView" mark which subview raised it, so the event is not sent
     * back to that subview.
     */
    public static final String SUB_EVENT_COMMAND = "SubEvent";
    
    /**
     * User preference key behind the AutoStart checkbox. install() reads it to preset the box, and
     * the listener writes it back whenever the box value has changed.
     */
    public static final String AUTO_START_PREF =
        "projectile.autostart.timeTracker";


    // we need those two subviews
    protected DayListView dayListView;

    /**
     * Null when the configuration hides the job list. Every use checks for null first, and
     * rebuilds in the listener and in dayChange only recreate subviews that already exist.
     */
    protected JobListView jobListView;

    /**
     * Created only if the filter or the day selection is shown. Otherwise it stays null and
     * install() leaves its row empty.
     */
    protected TimeTrackerUtilView ttUtilView;


    // in case we create an dayList and a jobList we put the dayList on top
    public boolean dayListOnTop = true;

    /**
     * Taken from the system document's OptionWorkTime flag. It only decides whether a Save also
     * runs model.validate() and warns about a presence/job-period mismatch.
     */
    protected boolean useWorkTimes = true;

    /**
     * From the configuration. When true, chart() ends time account and NewOccupationChart periods
     * yesterday instead of today or month end.
     */
    protected boolean yesterdayAsEnd;
    
    // the current day
    protected DateTime today = new Value( new DateTime(), (byte) 4 )
        .dateTimeValue();

    /**
     * Each entry is a Value of the form "ChartName=image". install() turns every parseable entry
     * into a Chart_ button. The field is null when the view was built without charts, and then no
     * chart buttons appear.
     */
    protected Collection<Value> charts;


    /**
     * Fetched once in the constructor and shared by install() and the listener for the AutoStart
     * preference.
     */
    private UserPreferences userPref;


    @SneakyThrows
    public TimeTrackerView( TimeTrackerBase setupModel, boolean withChart ) {

        // The application is taken from the model, so model and view belong to the same
        // application instance.
        super( setupModel.getApplication() );

        this.model = setupModel;
        // The link back to this view is registered before any subview is created. dayChange()
        // repeats it for each new model.
        this.model.setTimeTrackerView( this );

        userPref = (UserPreferences)application.getComponentOfType(
            UserPreferences.class );

        // set the icon
        setIcon( "clock" );

        Projectile projectile = (Projectile) application
            .getComponentOfType( Projectile.class );
        // Read once at construction. Changing OptionWorkTime later has no effect on an open
        // tracker.
        useWorkTimes = projectile.getSystemDocument().booleanValue(
            "OptionWorkTime" );

        // set the title
        setCaption( application.getCaption( "Document", "TimeTracker" ) + " "
            + model.getEmployee().getDisplayName( false ) );

        // create some subviews
        // the TTUtilView is the view containing the
        // filter for the JobList and a "choose day" button
        TimeTracker config = model.getConfig();
        // The config stores "hide" flags, so they are inverted here into "show" flags that are
        // passed to TimeTrackerUtilView.
        boolean filter = !config.getHideFilter();
        boolean daySelection = !config.getHideDaySelection();
        // Example: hide filter = true and hide day selection = false gives filter = false and
        // daySelection = true, so the util view is still created, with only the day selection.
        if( filter || daySelection )
            ttUtilView = new TimeTrackerUtilView( model, filter, daySelection );

        // A hidden job list leaves jobListView null. The AllJobs and day change rebuilds then keep
        // it hidden.
        if( !config.getHideJobList() )
            jobListView = new JobListView( model );

        if( !config.getHideDayList() ) {

            // The day list gets the Shaded1 system colour as background. The same colour is set
            // again wherever the day list is rebuilt.
            dayListView = new DayListView( model );
            dayListView.setBackgroundColor( application.getSystemProperty(
                "Shaded1" ).colorValue() );
        }

        // setup charts that should be available
        charts = config.getCharts();
        // Falls back only when the configured chart list is empty. A non-blank single "Chart"
        // setting becomes one entry with the default image, and with no "Chart" key at all the
        // default OccupationChart entry is used. If "Chart" exists but is blank, charts stays the
        // empty configured collection, so no chart button appears.
        if( charts.size() == 0 ) {
            if( config.has( "Chart" ) ) {
                // single chart setting
                String chart = config.getChart();
                // Example: Chart = "NewOccupationChart" becomes the entry
                // "NewOccupationChart=chart_b1_lightgray_22.gif".
                if( chart != null && !chart.trim().equals( "" ) ) {
                    charts = new ArrayList<Value>();
                    charts.add( new Value( chart + "="
                        + "chart_b1_lightgray_22.gif" ) );
                }
            }
            // default chart
            else {
                // Default when the configuration names no chart at all.
                charts = new ArrayList<Value>();
                charts.add( new Value( "OccupationChart="
                    + "chart_b1_lightgray_22.gif" ) );
            }
        }

        // Read even when charts are disabled, because chart() is the only reader and it is only
        // reached from chart buttons.
        yesterdayAsEnd = config.getShowYesterday_ChartsEnd();

        // Setting charts to null after the defaults makes install() skip the whole chart button
        // loop.
        if( !withChart )
            charts = null;

        // One listener serves this view and every dialog that reuses it (chart input, project
        // selection, confirmations). It dispatches on the action command, and every command that
        // does not return early then falls through to the shared save step at the end.
        setActionListener( new ExtendedActionListener() {
            public void actionPerformed( ActionEvent e ) throws Exception {
               
                // The AutoStart field is added by install(), which the constructor calls before
                // any event can arrive. The preference is therefore updated on whatever action the
                // user takes next after ticking the box.
                Value autoStart = document.getValue( "AutoStart" );
                if (autoStart.hasChanged()) {
                    userPref.set( AUTO_START_PREF, autoStart );
                }

                // check if we changed the day with this event
                // if we did, skip saving
                boolean doSave = true;
                // A day change is checked before any command runs. When the model reports one, the
                // event ends here without the save step. A failure is reported to the application,
                // shown to the user and also ends the event.
                try {
                    if( model.checkDayChange( e, false ) )
                        return;
                }
                catch( Exception ex ) {
                    application.handleException( ex );
                    showDialog( new ViewDialog( (byte) 1, ex
                        .getMessage(), null ) );
                    return;
                }

                // The command has no "actionEvent:" prefix here. For example, the Save button's
                // "actionEvent:Save" arrives as "Save".
                String command = e.getActionCommand();

                // events handled by the sub-views
                if( command.equals( "Save" ) || command.equals( "ComeAndGo" )
                    || command.equals( "Come" ) || command.equals( "Leave" )
                    || command.startsWith( SUB_EVENT_COMMAND ) ) {

                    // tell the sub-components to handle the event
                    if( !command.equals( "SubEvent_JobListView" )
                        && jobListView != null ) {
                        // The job list handles the event unless it raised it. For example,
                        // "SubEvent_JobListView" is forwarded only to the day list.
                        jobListView.getActionListener().actionPerformed( e );
                    }
                    // The day list is the second receiver, so for Save it handles the event after
                    // the job list.
                    if( !command.equals( "SubEvent_DayListView" )
                        && dayListView != null ) {
                        dayListView.getActionListener().actionPerformed( e );
                    }

                    // check for invalid sums
                    if( useWorkTimes && command.equals( "Save" )
                        && !model.validate() ) {
                        // The mismatch only produces a warning dialog. The save step below still
                        // runs, so the data is saved despite the warning.
                        showDialog( new ViewDialog( (byte) 1,
                            application.getCaption( "TimeTracker",
                                "Presence Mismatch JobPeriods" ), "" ) );
                    }
                }

                else if( command.equals( "AllJobs" ) ) {
                    // Toggles between all jobs and active jobs only. The existing subviews are
                    // then rebuilt from the model so they show the new job set.
                    model.setActiveOnly( !model.activeOnly() );

                    // Only subviews that exist are rebuilt. Hidden ones stay null.
                    if( jobListView != null )
                        jobListView = new JobListView( model );
                    if( dayListView != null ) {
                        dayListView = new DayListView( model );
                        dayListView.setBackgroundColor( application
                            .getSystemProperty( "Shaded1" ).colorValue() );
                    }
                    // A full reinstall is needed because the subview objects were replaced, and
                    // install() is what attaches them to the layout.
                    install();

                }

                else if( command.equals( "Swap" ) ) {
                    // install() reads dayListOnTop to decide whether the day list goes above or
                    // below the job list.
                    dayListOnTop = !dayListOnTop;
                    install();
                }

                // display the free jobs
                else if( command.equals( "ShowFree" ) ) {
                    // The free jobs view is opened as a separate view. This view is reinstalled
                    // immediately, not when that view closes.
                    application.showView( new FreeJobsView( model ) );
                    install();
                }

                // open the input dialog for the new job
                else if( command.equals( "CreateJob" ) ) {
                    // TTUtils opens the job creation input for this employee using the tracker
                    // configuration.
                    TTUtils.createJob( application, model.getConfig(), model
                        .getEmployee() );
                    install();
                }

                // open the dialog for closing a job
                else if( command.equals( "CloseJob" ) ) {
                    // Opens the nested CloseView dialog, which works on this view's model.
                    application.showView( new CloseView( application ) );
                    install();
                }

                // show the parameter dialog for the selected chart
                else if( command.startsWith( "Chart_" ) ) {
                    // Example: "Chart_OccupationChart" gives chartName "OccupationChart". The
                    // source must be this view, because chart() casts it to TimeTrackerView.
                    String chartName = StringUtils.after( command, "Chart_" );
                    chart( (View) e.getSource(), chartName );
                }
                else if( command.startsWith( "ReportDesigner_" ) ) {
                    // Raised by the ReportDesigner button in the chart input dialog. The source is
                    // that dialog, whose document holds the chart parameters.
                    String chartName = StringUtils.after( command, "ReportDesigner_" );
                    reportDesigner( (View) e.getSource(), chartName );
                }
                else if( command.equals( "OnConfirm_ChartPeriod" ) ) {

                    // fill in start and end document values
                    // based on selected chartPeriod
                    View parameterView = (View) e.getSource();
                    // The source is the chart input dialog, so the period is written into the
                    // parameters the user is editing.
                    Document parameterData = parameterView.getDocument();

                    // The selected ChartPeriod name is turned into a TimePeriod by DateUtils, and
                    // its bounds overwrite Start and End.
                    String periodName = parameterData
                        .stringValue( "ChartPeriod" );
                    if( periodName != null ) {
                        TimePeriod period = DateUtils.createPeriod(
                            periodName );
                        parameterData.setValue( "Start", period
                            .getStart() );
                        parameterData.setValue( "End", period.getEnd() );

                        // For "UntilNow" the start just computed is replaced with a new
                        // Value((byte) 4), so only the end bound comes from the period.
                        if( periodName.equals( "UntilNow" ) ) {
                            parameterData.setValue( "Start", new Value(
                                (byte) 4 ) );
                        }
                    }
                    // Redisplay so the dialog shows the new Start and End values at once.
                    parameterView.redisplay();
                }

                // start the chart with the entered parameters
                else if( command.startsWith( "StartChart_" ) ) {
                    // Example: "StartChart_employeeCharts.EmployeeOccupation" gives
                    // "employeeCharts.EmployeeOccupation". The project selection dialog sends
                    // "StartChart_Projects…", which startChart() recognises by its "Projects"
                    // prefix.
                    String chartName = StringUtils.after( command, "StartChart_" );

                    startChart( (View) e.getSource(), chartName );
                }

                else if( command.equals( "Reload" ) ) {
                    // The model is reloaded before install(), so the rebuilt buttons and subviews
                    // reflect the fresh data.
                    model.reload( false, true );

                    install();
                }
                
                else if( command.equals( "TriggerConfirmation" ) ) {
                    // The workflow selection box fires this on confirm (see the OnConfirm property
                    // set in install()). It is re-dispatched to the same view as StartWorkflowYes,
                    // so choosing an entry runs the workflow start below.
                    application.performViewAction(
                        (View)e.getSource(), 
                        "actionEvent:" + "StartWorkflowYes" );
                }
                
                // start the selected workflow for the current employee
                else if( command.equals( "StartWorkflowYes" ) ) {
                       
                    // With no entry selected, nothing is started and the event goes on to the save
                    // step.
                    String selection = "";
                    
                    // if none is selected, nothing is started
                    if( !document.getValue( "TimeTrackerConfirmationAction" ).isNull() ) {
                        selection = document.stringValue( "TimeTrackerConfirmationAction" );

                        // asks for confirmation which disables tt for this month
                        if( selection.equals( "LastCalendarMonth" ) ||
                            selection.equals( "ActualMonth" ) ) {
                            
                            // The two month-closing workflows need an explicit yes. This listener
                            // receives the yes answer as ContinueWorkflowYes.
                            ViewDialog confirmDialog = new ViewDialog( 
                                (byte) 4,
                                application.getCaption( "TimeTracker", "Time tracking for " + 
                                    selection + " will be disabled after closing. Continue?" ),
                                    "actionEvent:" + "ContinueWorkflow",
                                    ViewDialog.yesNoOptions(),
                                    ViewDialog.yesNoCaptions( application ) );

                            showDialog( confirmDialog );
                        }
                        
                        // other actions are started as configured in the master config
                        else {
                            // Any other selection is looked up in the TimeTracker/Default master
                            // config as property "Action_<selection>". For example, selection
                            // "Holiday" reads "Action_Holiday". prepareActionCollection() fills
                            // the selection list from the same keys.
                            ConfigDatastore configDatastore = (ConfigDatastore)application.getComponentOfType(
                                ConfigDatastore.class );
                            Document masterConfig = configDatastore.getConfigDocument(
                                "TimeTracker", "Default" );
                            String action = masterConfig.getProperty( "Action_" + selection ).stringValue();
                            
                            // A configured holiday application view is replaced by an
                            // AbsenceApplicationView built for the employee whose tracker is open.
                            if( action.equals(
                                    "pico:" + HolidayApplicationView.class.getName() ) ) {

                                EmployeeDocument employee = new EmployeeDocument(
                                    model.getEmployee() );

                                CurrentEmployeeAdapter ttEmployeeAdapter =
                                    (CurrentEmployeeAdapter)application.getComponentOfType(
                                        CurrentEmployeeAdapter.class );

                                new AbsenceApplicationView(
                                    (ServletApplication)application,
                                    ttEmployeeAdapter,
                                    employee );
                            }
                            else {
                                // Any other configured value is passed to the application as a
                                // view action string.
                                application.performViewAction( action );
                            }
                        }
                    }
                }
                
                else if( command.equals( "ContinueWorkflowYes" ) ) {
                    // The selection is read again here, because the confirmation dialog only
                    // passes back the yes answer.
                    String selection = document.stringValue( "TimeTrackerConfirmationAction" );

                    // the user for the workflow; if the project employee is different
                    // from the current user ( for example if an admin performs a 
                    // workflow for another employee ), we take the current project
                    // employee as the user
                    User workflowUser = null;
                    Projectile projectile = (Projectile)application.getComponentOfType(
                        Projectile.class );
                    // workflowUser stays null when the logged-in user's employee matches the
                    // tracker's employee. Otherwise the directory user of the tracked employee is
                    // looked up, for example when another person's tracker is open.
                    if( !StringUtils.equal( projectile.getUser().stringValue( "Employee" ),
                        model.getEmployee().stringValue( "Employee" ), true, true, false ) ) {
                        DirectoryService directoryService = (DirectoryService)application.getComponentOfType(
                            DirectoryService.class );
                        workflowUser = directoryService.getUser( application.getClientId(), model.getEmployee() ); 
                    }

                    // Only these two selections reach the confirmation dialog, so only they are
                    // handled here.
                    if( selection.equals( "ActualMonth" ) ) {
                        ActualMonth actualMonth = new ActualMonth();
                        actualMonth.perform( workflowUser, (ServletApplication)application );
                    }
                    else if( selection.equals( "LastCalendarMonth" ) ) {
                        LastCalendarMonth lastCalendarMonth = new LastCalendarMonth();
                        lastCalendarMonth.perform( workflowUser, (ServletApplication)application );
                    }

                }

                else if( command.equals( "PrintEffortSheet" ) ) {
                    // from the JobList, collect all Projects
                    CollectionDocument jobs = model.getJobsForEmployee();

                    // Every non-null Project value of the employee's jobs goes into one list. The
                    // list is registered under "TTProjects_Of_<Employee>" (for example
                    // "TTProjects_Of_E42"), so the effort sheet selection dialog can offer those
                    // projects.
                    ValueList projects = new ValueListImpl( application );

                    for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                        Document jobDoc = jobs.getDocument( j );
                        if( !jobDoc.getValue( "Project" ).isNull() ) {
                            projects.add( jobDoc.getValue( "Project" ),
                                (byte) 1 );
                        }
                    }
                    String collectionName = "TTProjects_Of_"
                        + model.getEmployee().stringValue( "Employee" );
                    application.getCollectionManager().setCollection(
                        collectionName, projects );
                    PrintEffortSheet.showSelectionDialog( model.getEmployee(),
                        projects );
                }

                else if( command.equals( "ForceOverwriteNo" ) ) {
                    // When the user declines the overwrite, the edits are dropped by reloading
                    // from the datastore, and the save step below is skipped.
                    doSave = false;
                    model.reload( false , false );
                    showMessage( (byte) 0, new LocalizedString(
                        "TimeTracker", "Data was not saved" ) );
                }

                // Runs after every command that did not return early, including chart, swap and
                // reload commands, not only after Save.
                if( doSave ) {

                    // checkProjectTime() runs whatever the plausibility result is. Both checks
                    // report into the model's message log, which is read next.
                    boolean savingIsOk = model.plausibilityCheck();
                    model.checkProjectTime();

                    MemoryLog messages = model.getMessages();

                    if( savingIsOk ) {

                        // Overwrites are conflicts with data stored meanwhile. When there are any,
                        // the user must confirm unless this event already is the confirmation.
                        Overwrites overwrites = model
                            .getOverwrites( false );

                        if( overwrites != null && overwrites.size() != 0
                            && !command.equals( "ForceOverwriteYes" ) ) {

                            if( overwrites != null && overwrites.size() > 0 ) {

                                String message = application.getCaption(
                                    "TimeTracker", "Please confirm overwrite" );

                                // The yes answer comes back as ForceOverwriteYes. That bypasses
                                // this branch and saves, while ForceOverwriteNo reloads instead.
                                ViewDialog viewDialog = new ViewDialog(
                                    (byte) 4, message,
                                    "actionEvent:ForceOverwrite",
                                    ViewDialog.yesNoOptions(), ViewDialog
                                        .yesNoCaptions( application ) );

                                showDialog( viewDialog );
                                // The conflicting entries are shown as a log next to the
                                // confirmation dialog.
                                showLog( overwrites.createLog( application ),
                                    false, true );
                            }
                        }
                        else {

                            // Messages from the checks are shown even when the save goes ahead.
                            if( messages != null )
                                showLog( messages, false, true );
                            model.save( false );
                        }
                    }
                    else {
                        // A failed plausibility check still ends in model.save(true). The log
                        // tells the user the data was not saved and lists the check messages.
                        SimpleMemoryLog log = new SimpleMemoryLog( application );
                        log.log( LogLevel.WARNING, new LocalizedString(
                            "TimeTracker", "Data was not saved" ) );
                        log.logAll( messages );

                        showLog( log, false, true );
                        model.save( true );
                    }
                }
            }
        } );

        // The first layout runs only after the listener is in place, so the components created
        // here already send their events to it.
        install();
    }


    /**
     * Rebuilds the whole view from scratch: first the button bar, then the util view, then the day
     * list and job list in the order given by dayListOnTop. Values already in the view document,
     * such as the workflow selection, are kept across reinstalls.
     */
    public void install() {

        // remove all views
        clear();

        TimeTracker config = model.getConfig();

        // create all buttons first
        Value headerColor = application.getSystemProperty( "Shaded2" );

        // Row counter for the main grid. The button table is row 0, and the later y++ steps leave
        // spacer rows between blocks.
        int y = 0;

        // Makes sure a view document exists before values and properties are added to it.
        getDocument( true );
        document.setProperty( "Documentation",
            new Value( "kap2/timetracker.html" ) );

        ViewComponent component;
        // All buttons and fields of the bar go into this one table, which uses the Shaded2 header
        // colour.
        ViewComponent buttonTable = addTable( "ButtonTable", new Geometry( 1,
            1, 0, y ), null );
        buttonTable.setBackgroundColor( headerColor );
        ( (TableComponent) buttonTable ).setComponentSpacing( 2 );
        // The geometry starts one position before the first slot. Each button calls next() before
        // it is added, so buttons line up in the order they are created.
        Geometry bGeometry = new Geometry( 1, 1, -1, 0 );
        bGeometry = bGeometry.next();
        component = addButton( bGeometry, null, "save_b1_lightgray_22.gif",
            application.getCaption( "TimeTracker", "Save changes" ),
            "actionEvent:Save", "ButtonTable" );
        component.setOpaque( false );

        // Come/leave buttons exist only when the model tracks work time. Their commands are
        // forwarded to the subviews by the listener.
        if( model.trackWorktime() ) {
            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null,
                "come_and_go_b1_lightgray_22.gif", application.getCaption(
                    "TimeTracker", "Calculate Come and Leave" ),
                "actionEvent:ComeAndGo", "ButtonTable" );
            component.setOpaque( false );

            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null, "come_b1_lightgray_22.gif",
                application.getCaption( "TimeTracker", "Come Now" ),
                "actionEvent:Come", "ButtonTable" );
            component.setOpaque( false );

            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null, "leave_b1_lightgray_22.gif",
                application.getCaption( "TimeTracker", "Leave Now" ),
                "actionEvent:Leave", "ButtonTable" );
            component.setOpaque( false );
        }

        bGeometry = bGeometry.next();
        component = addButton( bGeometry, null,
            "swapvertical_b1_lightgray_22.gif", application.getCaption(
                "TimeTracker", "Swap DayListView and JobListView" ),
            "actionEvent:Swap", "ButtonTable" );
        component.setOpaque( false );

        // add a button for each configured chart ( name=image )
        if( charts != null ) {
            int chartIndex = 0;
            Iterator i = charts.iterator();
            while( i.hasNext() ) {
                // Only entries containing "=" are used, and the first "=" splits name from image.
                // Example: "OccupationChart=chart.gif" gives name "OccupationChart" and image
                // "chart.gif".
                String chartValue = ( (Value) i.next() ).stringValue();
                if( chartValue == null || chartValue.indexOf( "=" ) == -1 )
                    continue;

                String chartName = chartValue.substring( 0, chartValue
                    .indexOf( "=" ) );
                String chartImage = chartValue.substring( chartValue
                    .indexOf( "=" ) + 1 );

                // convert to _22
                if( chartImage.toLowerCase().equals( "chart.gif" ) ) {
                    chartImage = "chart_b1_lightgray_22.gif";
                }
                else if( chartImage.toLowerCase().equals( "chart1.gif" ) ) {
                    chartImage = "chart1_b1_lightgray_22.gif";
                }
                else if( chartImage.toLowerCase().equals( "chart2.gif" ) ) {
                    chartImage = "chart2_b1_lightgray_22.gif";
                }

                bGeometry = bGeometry.next();
                // The button caption is the chart name looked up in the TimeTracker caption
                // category, and the button sends "actionEvent:Chart_<name>".
                component = addButton( bGeometry, null, chartImage,
                    application.getCaption( "TimeTracker", chartName ),
                    "actionEvent:Chart_" + chartName, "ButtonTable" );
                component.setOpaque( false );
                chartIndex++;
            }
        }

        // The effort sheet button appears only when the TTEffortSheetTemplate system property
        // holds non-blank text.
        boolean showEffortSheet = false;
        Value ttEffortTemplate = application
            .getSystemProperty( "TTEffortSheetTemplate" );
        if( ttEffortTemplate != null && ttEffortTemplate.stringValue() != null
            && !ttEffortTemplate.stringValue().trim().equals( "" ) ) {
            showEffortSheet = true;
        }

        if( showEffortSheet ) {
            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null,
                "printer_b1_orange_22.gif", application.getCaption(
                    "TimeTracker", "Print effort sheet" ),
                "actionEvent:PrintEffortSheet", "ButtonTable" );
            component.setOpaque( false );
        }

        // counts the buttons that are not displayed
        int spared = 0;

        // The four optional job buttons each depend on their own config flag. A hidden button
        // increments spared.
        if( config.getButton_ShowAll() ) {
            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null, "invert_b1_lightgray_22.gif",
                application.getCaption( "TimeTracker",
                    "Show all jobs/Show available jobs" ),
                "actionEvent:AllJobs", "ButtonTable" );
            component.setOpaque( false );
        }
        else
            spared++;

        if( config.getButton_Create() ) {
            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null, "new_b1_lightgray_22.gif",
                application.getCaption( "TimeTracker", "Create new job" ),
                "actionEvent:CreateJob", "ButtonTable" );
            component.setOpaque( false );
        }
        else
            spared++;

        if( config.getButton_Close() ) {
            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null, "remove_b1_lightgray_22.gif",
                application.getCaption( "TimeTracker", "Close a job" ),
                "actionEvent:CloseJob", "ButtonTable" );
            component.setOpaque( false );
        }
        else
            spared++;

        if( config.getButton_ShowFreeJobs() ) {
            bGeometry = bGeometry.next();
            component = addButton( bGeometry, null,
                "grabjob_b1_lightgray_22.gif", application.getCaption(
                    "TimeTracker", "Show free jobs" ), "actionEvent:ShowFree",
                "ButtonTable" );
            component.setOpaque( false );
        }
        else
            spared++;       
        
        // The reload button is added whatever the configuration says.
        bGeometry = bGeometry.next();
        component = addButton( bGeometry, null, "reload_b1_lightgray_22.gif",
            application.getCaption( "Reload" ), "actionEvent:Reload",
            "ButtonTable" );
        component.setOpaque( false );
        
        ////////////////////////////////////////////////////////////
        // Add actions from TimeTrackerWorkflowAction config
        ////////////////////////////////////////////////////////////

        prepareActionCollection();

        // if there are actions, show the selection box
        if( application.getCollectionManager().getCollection(
            "AllowedConfirmationActions" ).size() > 0 ) {

            // if the dialog is re-installed, it's possible that there is
            // already a value in the field to maintain consistent application state
            if( !document.hasValue( "TimeTrackerConfirmationAction" ) ) {
                // The field is created only once. On a reinstall the user's earlier selection
                // stays in the document.
                document.addValue( "TimeTrackerConfirmationAction", 
                    new Value( (byte) 0 ), false );

                // set the properties for this field
                document.setProperty( "TimeTrackerConfirmationAction", 
                    "OnConfirm", Value.create( "actionEvent:TriggerConfirmation" ) );
                document.setProperty( "TimeTrackerConfirmationAction", 
                    "Collection", Value.create( "AllowedConfirmationActions" ) );
                document.setProperty( "TimeTrackerConfirmationAction", 
                    "CaptionsCategory", Value.create( 
                        "Value.TimeTrackerConfirmationAction" ) );
            }

            // The selection field is added only when at least one workflow action passed the ACL
            // check in prepareActionCollection().
            bGeometry = bGeometry.next();
            component = addField( bGeometry,
                "TimeTrackerConfirmationAction", "ButtonTable" );
            component.setBackgroundColor( headerColor ); // just like the buttons
            // List mode shows the field as a single selection box. Choosing an entry fires its
            // OnConfirm action.
            component.setWidth( "300" );
            // just a selection box ( with text as the value that's selected )
            component.setListMode( true );
        }

        bGeometry = bGeometry.next();
        component = addSpace( bGeometry, "ButtonTable" );
        component.setOpaque( false );
        component.setWidth( "10" );

        ////////////////////////////////////////////////////////////
        // AutoStartCheckBox
        ////////////////////////////////////////////////////////////
        Value autoStart = new Value( false );

        // Defaults to unchecked. A stored preference is converted with convertTo((byte) 3) before
        // it is put into the checkbox field.
        if( userPref.has( AUTO_START_PREF ) ) {
            autoStart = userPref.get( AUTO_START_PREF );
            autoStart.convertTo( (byte) 3 );
        }
        // setValue on reinstall and addValue the first time, so the field exists exactly once.
        if( document.has( "AutoStart" ) )
            document.setValue( "AutoStart", autoStart );
        else
            document.addValue( "AutoStart", autoStart );
        
        bGeometry = bGeometry.next();
        component = addField( bGeometry, "AutoStart", "ButtonTable" );
        component.setOpaque( false );
            
        bGeometry = bGeometry.next();
        // The nobr tags keep the caption on one line in the table cell.
        component = addLabel( bGeometry, "<nobr>" +
            application.getCaption( "TimeTracker", "Start time tracker on login" ) +
            "</nobr>", "ButtonTable" );
        component.setOpaque( false );
        
        bGeometry = bGeometry.next();
        component = addSpace( bGeometry, "ButtonTable" );
        component.setOpaque( false );
        // This last spacer takes the remaining width of the bar.
        component.setWidth( "30%" );

        ////////////////////////////////////////////////////////////
        // True title after option load
        ////////////////////////////////////////////////////////////
        setCaption( application.getCaption( "Document", "TimeTracker" ) + " "
            + model.getEmployee().getDisplayName( false ) );

        ////////////////////////////////////////////////////////////
        // UtilView
        ////////////////////////////////////////////////////////////
        y++;
        // The util view is placed at row 2. Trace of the rows: with the day list on top it sits at
        // row 4 and the job list at row 6; otherwise the job list is at row 5 and the day list at
        // row 6.
        y++;
        if( ttUtilView != null ) {
            component = createViewComponent( (byte) 4, "TTUtil",
                0/* column */, y, 0, 1 );
            ( (ParentComponent) component ).setSubView( ttUtilView );
            install( component );
        }
        // spacing for component..
        y++;

        ////////////////////////////////////////////////////////////
        // Under the TTUtilView add the DayListView if it is on top
        ////////////////////////////////////////////////////////////
        y++;

        // The day list goes into its own table with a 20% spacer column to its right. The same
        // layout is used for the job list below.
        if( dayListView != null && dayListOnTop ) {
            component = addTable( "DayListTable",
                new Geometry( 1, 1, 0, y ), null );
            // fill in the DayListView
            component = add( (byte) 4, "DayList",
                new Geometry( 1, 1, 0, 0 ), "DayListTable" );
            ( (ParentComponent) component ).setSubView( dayListView );
            // spacing DayList _ JobList
            component = addSpace( new Geometry( 1, 1, 1, 0 ),
                "DayListTable" );
            component.setWidth( "20%" );
            y++;
        }

        ////////////////////////////////////////////////////////////
        // Under the TTUtilView add the JobListView
        ////////////////////////////////////////////////////////////
        y++;
        // y++ inside the geometry places the job list table at the current row and then moves on,
        // so a day list placed below it gets the next row.
        if( jobListView != null ) {
            component = addTable( "JobListTable",
                new Geometry( 1, 1, 0, y++ ), null );
            component = add( (byte) 4, "JobList", new Geometry( 1, 1, 0, 0 ),
                "JobListTable" );
            ( (ParentComponent) component ).setSubView( jobListView );
            // spacing
            component = addSpace( new Geometry( 1, 1, 1, 0 ),
                "JobListTable" );
            component.setWidth( "20%" );
        }

        // Same day list block as above, used when the lists were swapped.
        if( dayListView != null && !dayListOnTop ) {
            component = addTable( "DayListTable",
                new Geometry( 1, 1, 0, y ), null );
            // fill in the DayListView
            component = add( (byte) 4, "DayList",
                new Geometry( 1, 1, 0, 0 ), "DayListTable" );
            ( (ParentComponent) component ).setSubView( dayListView );
            // spacing DayList _ JobList
            component = addSpace( new Geometry( 1, 1, 1, 0 ),
                "DayListTable" );
            component.setWidth( "20%" );
            y++;
        }
        // A redisplay is needed so the rebuilt components actually appear.
        redisplay();
    }


    /**
     * Read the master config to get supported workflow actions
     * and configure the tt workflow field accordingly.
     */
    private void prepareActionCollection() {
        // Recomputes the application-wide "AllowedConfirmationActions" collection on every
        // install(). The collection is cleared first, so actions the user may no longer run
        // disappear after a reload.
        CollectionManager collectionManager = application
            .getCollectionManager();
        ValueList allowedActions = collectionManager
            .getCollection( "AllowedConfirmationActions" );
        allowedActions.clear(); // in case we reload after ACL has changed

        ConfigDatastore configDatastore = (ConfigDatastore)application.getComponentOfType(
            ConfigDatastore.class );
        Document masterConfig = configDatastore.getConfigDocument(
            "TimeTracker", "Default" );
        
        // Every master config property named "Action_<name>" becomes a candidate. For example,
        // "Action_ActualMonth" gives "ActualMonth", which is added only if the ACL enables
        // TTActionKey("ActualMonth"). With a false default, a missing ACL entry keeps the action
        // out.
        Iterator i = masterConfig.getProperties().keySet().iterator();
        while( i.hasNext() ) {
            String actionName = "" + i.next();
            if( actionName.startsWith( "Action_" ) ) {
                actionName = StringUtils.after( actionName, "Action_" ); 
                if ( application.getAcl().enabledOrNull( 
                    new TTActionKey( actionName ) , false ) ) {
                    allowedActions.add( new Value( actionName ) );
                }
            }
        }

    }


    /**
     * Handles a day rollover for an incoming event. If the day is unchanged, it returns false and
     * does nothing. Otherwise the model is replaced and the same command is performed again, on
     * the job list or on this view, so it applies to the new day's data. Checked failures other
     * than ApplicationException are logged and wrapped. Afterwards the subviews are recreated and
     * the view is reinstalled, and true is returned.
     */
    protected boolean dayChange( ActionEvent e, boolean jobListViewEvent )
        throws DatastoreException, IOException, ApplicationException {

        if( !dayChange() )
            return false;

        // perform the event again on the new model
        if( jobListViewEvent ) {
            try {
                application.performViewAction( jobListView, "actionEvent:"
                    + e.getActionCommand() );
            }
            catch( ApplicationException ex ) {
                throw ex;
            }
            catch( Exception ex ) {
                application.log( ex );
                throw new ApplicationException( ex );
            }
        }
        else {
            try {
                application.performViewAction( this, "actionEvent:"
                    + e.getActionCommand() );
            }
            catch( ApplicationException ex ) {
                throw ex;
            }
            catch( Exception ex ) {
                application.log( ex );
                throw new ApplicationException( ex );
            }
        }

        // New subview objects are built from the replaced model after the replayed event.
        if( jobListView != null )
            jobListView = new JobListView( model );
        if( dayListView != null ) {
            dayListView = new DayListView( model );
            dayListView.setBackgroundColor( new Value( application
                .getSystemProperty( "Shaded1" ) ).colorValue() );
        }
        install();

        return true;

    }


    /**
     * Detects a change of calendar day by comparing today with the current time converted the same
     * way as the field. If they differ, running entries are stopped at the new day and saved. A
     * new model is then built for the same employee, start day and configuration, the subviews are
     * relinked to it, and the same entries are restarted and saved.
     */
    private boolean dayChange() throws DatastoreException, IOException,
        ApplicationException {

        // check if the day has changed
        if( today.compare( new Value( new DateTime(), (byte) 4 )
            .dateTimeValue() ) == 0 ) {
            // nothing to do
            return false;
        }

        // in case a transaction is running
        // stop the transaction
        boolean running = model.isRunning();
        Vector runningEntries = null;
        // The same converted moment serves as stop time, start time and new current day, so
        // nothing falls between the two days.
        DateTime newDay = new Value( new DateTime(), (byte) 4 )
            .dateTimeValue();
        if( running ) {
            runningEntries = model.getRunningEntries();

            // Each running entry is stopped at newDay on the old model. Their type and name are
            // kept in runningEntries to restart them later.
            for( int i = 0; i < runningEntries.size(); i++ ) {
                DependentTimePeriod period = (DependentTimePeriod) runningEntries
                    .elementAt( i );

                // stop the current active task
                model.stop( period.getType(), period.getName(), newDay );
            }
            // The stopped entries are saved before the old model is dropped.
            model.save( false );
        }

        // The new model takes over employee, start day, config, Projectile component and script
        // config from the old model, with newDay as its day.
        model = new TimeTrackerBase( application, model.getEmployee(), model
            .getStartDay(), newDay, true, model.getConfig(), model
            .getProjectile(), model.getScriptConfig() );
        // today is updated only after the new model exists, so a failure before this line leaves
        // the old day in place.
        today = new DateTime( newDay );
        // The new model needs the link back to this view, just as the constructor set it for the
        // first model.
        model.setTimeTrackerView( this );

        // reload jobListViews
        if( jobListView != null )
            jobListView.setModel( model );
        // The subviews are pointed at the new model before the current day is set on it.
        if( dayListView != null )
            dayListView.changeModel( model );

        // set current day after the jobListView has been constructed
        model.setCurrentDay( newDay );

        // The same entries are restarted on the new model at newDay and then saved, so work
        // continues across midnight as separate entries.
        if( running ) {

            for( int i = 0; i < runningEntries.size(); i++ ) {
                DependentTimePeriod period = (DependentTimePeriod) runningEntries
                    .elementAt( i );
                // start the new transactions
                model.start( period.getType(), period.getName(), newDay );
            }

            // save them
            model.save( false );
        }

        // Reinstalls the bar and subviews for the new model.
        install();

        return true;
    }


    /**
     * Dialog for closing one job of the tracked employee. It uses the outer view's model both to
     * list the jobs and to save the closed state.
     */
    protected class CloseView extends BasicView {

        public CloseView( Application application ) {

            super( application );

            getDocument( true );

            try {
                // The select field holds document links to Job documents, drawn from the
                // TimeTracker_CloseJobs collection.
                document.addValue( "CloseJob", new Value( (byte) 7 ) ,
                    false );
            }
            catch( Exception ex ) {
            }

            document
                .setProperty( "CloseJob", "Collection", new Value(
                    "TimeTracker_CloseJobs" ) );
            document.setProperty( "CloseJob", "DefaultType", new Value(
                "DOCUMENT_LINK" ) );
            document.setProperty( "CloseJob", "IsSelectBox", new Value( "1" ) );
            document.setProperty( "CloseJob", "AllowedDocumentType", new Value(
                "Job" ) );

            // the collection of selectable jobs
            ValueList jobs = application.getCollectionManager().getCollection(
                "TimeTracker_CloseJobs" );
            // The shared collection is cleared, so jobs from an earlier dialog do not remain.
            jobs.clear();

            // now put all non-closed jobs into the collection
            CollectionDocument actualJobs = model.getJobsForEmployee();
            for( int i = 0; i < actualJobs.getDocumentCount(); i++ ) {
                Document job = actualJobs.getDocument( i );

                // Jobs the model already reports as closed are not offered.
                if( model.isJobClosed( job.stringValue( "Job" ) ) )
                    continue;

                jobs.add( new Value( new DocumentLink( job ) ) );
            }

            // The components are installed before the caption and listener are set. The listener
            // reads the CloseJob value at the time an action arrives.
            install();

            setCaption( application.getCaption( "TimeTracker", "Close Job" ) );
            redisplay();

            setActionListener();
        }


        /**
         * Lays out the label and field on row 1 and the Close button on row 3 of the dialog grid.
         */
        protected void install() {

            ViewComponent component;

            component = createViewComponent( (byte) 2, "Button_Close", 0,
                3, 1, 1 );
            ( (LabelComponent) component ).setCaption( application.getCaption(
                "TimeTracker", "Close" ) );
            ( (ButtonComponent) component ).setOnAction( "actionEvent:Close" );
            install( component );

            component = createViewComponent( (byte) 3, "CloseJob", 2, 1, 1, 1 );
            install( component );

            component = createViewComponent( (byte) 1, "CloseJob_label", 0, 1, 1,
                1 );
            ( (LabelComponent) component ).setCaption( application.getCaption(
                "TimeTracker", "Job to Close" ) );
            install( component );

        }


        /**
         * The listener reacts to any action of this dialog. It closes each selected job unless a
         * time tracking of that job is dated after the current day.
         */
        protected void setActionListener() {
            setActionListener( new ExtendedActionListener() {
                public void actionPerformed( ActionEvent e ) throws Exception {
                    View view = (View) e.getSource();

                    ValueList closeJobs = document
                        .collectionValue( "CloseJob" );

                    for( int i = 0; i < closeJobs.size(); i++ ) {

                        DocumentLink link = closeJobs.get( i )
                            .documentLinkValue();

                        // An empty selection simply closes the dialog.
                        if( link == null ) {
                            application.close( view );
                            return;
                        }

                        // The job document is loaded again, so a Closed date set elsewhere is seen
                        // here.
                        Document jobDocument = link.checkDocument();

                        // job was closed in another view
                        if( jobDocument.dateTimeValue( "Closed" ) != null ) {
                            application.close( view );
                            return;
                        }

                        Query allowCloseQuery = new Query();
                        // Access control is switched off so that time trackings of all users
                        // count, not only the entries the current user may see.
                        allowCloseQuery.setAccessControl( false );
                        allowCloseQuery.setDocumentType( "TimeTracking" );
                        allowCloseQuery.add( Query.exp( "Job", "=",
                            jobDocument.getValue( "Job" ) ) );
                        // Example: with the current day on the 10th, any TimeTracking for this job
                        // dated after the 10th blocks the close.
                        allowCloseQuery.add( Query.exp( "Date", ">", new Value(
                            model.getDate( model.getCurrentDay() ) ) ) );

                        // we don't close jobs when there are TimeTrackings
                        // after closing date
                        if( application.perform( allowCloseQuery )
                            .getDocumentCount() > 0 ) {
                            view.showDialog( new ViewDialog( (byte) 2,
                                application
                                    .getCaption( "Unable to close job: found TimeTrackings after" )
                                    + " "
                                    + model.getDate( model.getCurrentDay() )
                                        .getDateString(), null ) );
                            return;
                        }
                        else {
                            // The job's row index in the model is used both for the model state
                            // and for the matching "JobList_State_Job_<index>" field in the
                            // document.
                            int jobIndex = model.getJobIndex( jobDocument
                                .stringValue( "Job" ) );

                            // State 100.0 is set in the model and, if the field exists, mirrored
                            // in the view document, so both agree before the save.
                            model.setJobState( jobIndex,
                                new Value( 100.0 ), false );

                            if( document
                                .hasValue( "JobList_State_Job_" + jobIndex ) ) {
                                document.setValue( "JobList_State_Job_"
                                    + jobIndex, 100.0 );
                            }

                            try {
                                // A failed model save is reported but does not stop the close. The
                                // Closed date is still written below.
                                model.save( false );
                            }
                            catch( DatastoreException ex ) {
                                application.handleException( ex );
                            }

                            try {
                                // The Closed date is the model's current day. The model is then
                                // reloaded so the closed job is picked up.
                                jobDocument.setValue( "Closed", new Value( model
                                    .getDate( model.getCurrentDay() ) ) );
                                jobDocument.save( true );

                                model.reload( false, true );
                            }
                            catch( DatastoreException ex ) {
                                application.log( ex );
                                showDialog( new ViewDialog(
                                        (byte) 2, application
                                            .getCaption( "Error",
                                                "DATASTORE_ERROR" ),
                                        null ) );
                                return;
                            }

                            application.close( view );
                        }
                    }
                }
            } );
        }
    }


    /**
     * Returns the current model. After a day change this is the new instance.
     */
    public TimeTrackerBase getBase() {
        return model;
    }


    /**
     * Resolves the chart class by name below de.norvovex.charts. For example,
     * employeeCharts.EmployeeOccupation becomes
     * de.norvovex.charts.employeeCharts.EmployeeOccupation. The class needs a public constructor
     * taking an Application. Only report-based charts get a report selection view, filled with
     * their sample documents; failures there are logged and shown instead of thrown.
     */
    private void reportDesigner( View source, String chartName ) throws Exception {
        Document parameterData = source.getDocument();
        Class c = null;
        try {
            c = Class.forName( "de.norvovex.charts." + chartName );
        }
        catch( ClassNotFoundException ex ) {
            throw new ApplicationException( new LocalizedString(
                "Error", "Cannot find specified Chart '$0'",
                chartName ) );
        }
        catch( NoClassDefFoundError ex ) {
            throw new ApplicationException( new LocalizedString(
                "Error", "Cannot find specified Chart '$0'",
                chartName ) );
        }
        
        Class[] constructorParameterClasses = new Class[1];
        Object[] constructorParameters = new Object[1];
        // The chart class must offer a public constructor taking an Application, and this instance
        // is passed to it.
        constructorParameterClasses[0] = Class
            .forName( "com.infodesire.v20.application.Application" );
        constructorParameters[0] = this.application;
        
        // constructor and method validation
        Constructor constructor = null;
        try {
            constructor = c.getConstructor( constructorParameterClasses );
        }
        catch( NoSuchMethodException ex ) {
            throw new ApplicationException( new LocalizedString(
                "Error",
                "Error starting chart; Please assure the correct chart is specified ( '$0' )",
                chartName ) );
        }
        AbstractChart chart = (AbstractChart) constructor
            .newInstance( constructorParameters );
        chart.setPerformingSource( "TimeTracker" );
        
        // ChartAction is overwritten with "dummy" before the chart is used.
        parameterData.setValue( "ChartAction", "dummy" );
        
        if( chart instanceof AbstractReportBasedChart ) {

            // Each sample template is created quietly and added to one collection document, which
            // serves as the sample data for the report selection view.
            DocumentTemplate[] reportSamples = ( (ReportBasedChart) chart)
                .createReportSamples();
            
            CollectionDocument data = new CollectionDocumentImpl( application );

            for( int i = 0; i < reportSamples.length; i++ ) {
                data.addDocument( reportSamples[i]
                    .createQuietly( application, null ) );
            }

            try {
                if( chart instanceof ReportBasedChart ) {
                    ReportBasedChart reportBasedChart = (ReportBasedChart) chart;
                    ReportSelection selection = reportBasedChart.getReportSelection(
                        new DocumentBasedChartParameters( parameterData ) );

                    ReportManager reportManager = (ReportManager)application
                        .getComponentOfType( ReportManager.class );
                    // The report selection view is shown by the ReportManager and gets the chart's
                    // report selection and the sample data.
                    application.show( reportManager.createReportSelectionView( 
                        selection, data ) );
                }
            }
            catch( Exception ex ) {
                application.log( ex );
                application.show( ex );
            }
        }
        
    }
    /**
     * Starts a chart from a parameter dialog. For EmployeeOccupation, if enabled in the settings,
     * it first shows a project selection dialog whose OK sends "StartChart_Projects<chartName>".
     * On that second call the "Projects" prefix is stripped, the chosen projects become the chart
     * input, and the chart runs. Example: "employeeCharts.EmployeeOccupation" leads to
     * "Projectsemployee Charts.EmployeeOccupation" without the space and back to the original
     * name.
     */
    private void startChart( View source, String chartName ) throws Exception {

        Document parameterData = source.getDocument();
        
        // make a projects selection-dialog for specific charts
        boolean showProjectSelectionView = false;
        if( chartName.startsWith( "Projects" ) ) {
            chartName = StringUtils.after( chartName, "Projects" );
            
            // move the selected collection-property of Projects
            // to the new property Inputdata so that it can be passed
            // along to the real chart
            ValueList projects = parameterData.collectionValue( "Projects" );
            // The selected projects are added to the Inputdata collection of the selection
            // dialog's document, so they travel with the other copied values.
            parameterData.collectionValue( "Inputdata" ).addAll( projects );
            
            // the variable "parameterData" is the parameters passed to
            // the chart; so all values of the project selection have
            // to be copied to an EmployeeChart
            Document temp = application.create( "EmployeeChart" );
            temp.setValue( "Start", parameterData.getValue( "Start" ) );
            temp.setValue( "End", parameterData.getValue( "End" ) );
            temp.setValue( "Display", parameterData.getValue( "Display" ) );
            temp.setValue( "Inputdata", parameterData.getValue( "Inputdata" ) );
            temp.setValue( "ReportSelection", parameterData.getValue( "ReportSelection" ) );
            
            parameterData = temp;
            
            // The project selection dialog is closed before the chart runs.
            application.close( source );
        }
        else {
            // the project selection is only offered for the employee
            // occupation chart, if enabled in the settings
            String chart = "employeeCharts.EmployeeOccupation";
            // Only this exact chart name can trigger the project selection. On the "Projects" pass
            // showProjectSelectionView stays false, so the chart runs directly.
            if( chartName.equals( chart ) ) {
                DailyTrackedTimeSettings settings = 
                    (DailyTrackedTimeSettings)application.getComponentOfType(
                        DailyTrackedTimeSettings.class );
                showProjectSelectionView = settings.getShowProjectSelectionViewInTT();
            }
        }

        if( showProjectSelectionView ) {

            // from the JobList, collect all Projects
            CollectionDocument jobs = model.getJobsForEmployee();

            // fill the collection with the projects
            ValueList projects = new ValueListImpl( application );
            // Same project collection as for the effort sheet: every non-null Project of the
            // employee's jobs, under "TTProjects_Of_<Employee>".
            for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                Document jobDoc = jobs.getDocument( j );
                if( !jobDoc.getValue( "Project" ).isNull() ) {
                    projects.add( jobDoc.getValue( "Project" ),
                        (byte) 1 );
                }
            }
            
            String collectionName = "TTProjects_Of_"
                + model.getEmployee().stringValue( "Employee" );

            
            application.getCollectionManager().setCollection( collectionName,
                projects );
            
            // parameter document for the project selection dialog
            Document temp = new DocumentImpl( application );
            // Period, display and input values are carried into the dialog document, so the second
            // pass can copy them back.
            temp.addValue( "Start", parameterData.getValue( "Start" ), false );
            temp.addValue( "End", parameterData.getValue( "End" ), false );
            temp.addValue( "Display", parameterData.getValue( "Display" ), false );
            temp.addValue( "Inputdata", parameterData.getValue( "Inputdata" ) , false );
            
            temp.addValue( "Projects", new Value( (byte) 7 ) ,
                false );

            temp.setProperty( "Projects", "Collection", new Value(
                collectionName ) );
            temp.setProperty( "Projects", "DefaultType", new Value(
                "DOCUMENT_LINK" ) );
            temp.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
            temp.setProperty( "Projects", "ShowPaste", new Value( "0" ) );
            
            View inputDialog = application.getViewManager().createView();
            inputDialog.setComponentSpacing( 3 );
            inputDialog.setDocument( temp );
            inputDialog.setCaption( application.getCaption( "Selection projects" ) );
            // The listener is taken from the source dialog, which chart() gave this view's
            // listener, so the OK command reaches this view's dispatch.
            inputDialog.setActionListener( source.getActionListener() );
            
            int row = 1;
            ViewComponent component;
            component = inputDialog.createViewComponent( (byte) 1,
                "Label_Projects", 1, row, 1, 1 );
            ( (LabelComponent) component ).setCaption( application.getCaption(
                "Document", "Projects" ) );
            inputDialog.install( component );
            component = inputDialog.createViewComponent( (byte) 3, "Projects",
                3, row, 1, 1 );
            inputDialog.install( component );
            row++;
            
            component = inputDialog.createViewComponent( (byte) 2,
                "Button_OK", 3, row, 1, 1 );
            ( (LabelComponent) component ).setCaption( application.getCaption(
                "OK" ) );
            ( (ButtonComponent) component ).setOnAction( "actionEvent:StartChart_Projects" + 
                    chartName );
            inputDialog.install( component );
            
            application.showView( inputDialog );
            
        }
        else {

            Class c = null;
            try {
                c = Class.forName( "de.norvovex.charts." + chartName );
            }
            catch( ClassNotFoundException ex ) {
                throw new ApplicationException( new LocalizedString(
                    "Error", "Cannot find specified Chart '$0'",
                    chartName ) );
            }
            catch( NoClassDefFoundError ex ) {
                throw new ApplicationException( new LocalizedString(
                    "Error", "Cannot find specified Chart '$0'",
                    chartName ) );
            }
            
            Class[] constructorParameterClasses = new Class[1];
            Object[] constructorParameters = new Object[1];
            // Same reflective lookup as in reportDesigner: a class below de.norvovex.charts with a
            // public constructor taking an Application.
            constructorParameterClasses[0] = Class
                .forName( "com.infodesire.v20.application.Application" );
            constructorParameters[0] = this.application;
            
            // constructor and method validation
            Constructor constructor = null;
            try {
                constructor = c.getConstructor( constructorParameterClasses );
            }
            catch( NoSuchMethodException ex ) {
                throw new ApplicationException( new LocalizedString(
                    "Error",
                    "Error starting chart; Please assure the correct chart is specified ( '$0' )",
                    chartName ) );
            }
            AbstractChart chart = (AbstractChart) constructor
                .newInstance( constructorParameters );
            chart.setPerformingSource( "TimeTracker" );

            ChartResult result = null;

            parameterData.setValue( "ChartAction", "dummy" );
            // Report-based charts handle their own output, with the job list view passed in, and
            // leave result null. Other charts return a ChartResult that is shown or reported
            // below.
            if( chart instanceof AbstractReportBasedChart ) {
                AbstractReportBasedChart reportChart = (AbstractReportBasedChart) chart;
                reportChart.doChart( new DocumentBasedChartParameters(
                    parameterData ), jobListView );
            }
            else {
                result = chart.execute(
                    new DocumentBasedChartParameters( parameterData ), true );
            }
            // show the result of charts that return one
            if( result != null ) {
                if( result.getValid() ) {
                    application.show( result.getView() );
                }
                else {
                    showError( result.getErrorMessage() );
                }
            }
            else if( parameterData.getValidity() != null ) {
                try {
                    source.showLog( parameterData.getValidity().createLog(
                        parameterData ) );
                }
                catch( Exception ex ) {
                    application.log( ex );
                }
            }
        }
        
        // reset the input data to the current employee
        parameterData.collectionValue( "Inputdata" ).clear(); 
        // After running, Inputdata is reset to just the tracked employee. On the "Projects" pass
        // this changes the EmployeeChart copy, not the original dialog document.
        parameterData.getValue( "Inputdata" ).collectionValue().
            add( new Value( new DocumentLink( model.getEmployee() ) ) );
    }


    /**
     * Opens the parameter dialog for a chart button. The dialog holds period, start, end and
     * display fields, an optional report designer button, and an OK button sending
     * "StartChart_<chartName>". Its document is a new EmployeeChart whose Inputdata holds a link
     * to the tracked employee.
     */
    private void chart( View source, String chartName ) throws Exception {
        // The source is cast to this class because the Chart_ buttons only exist in this view.
        TimeTrackerView thisView = (TimeTrackerView) source;

        Document parameterData = application
            .createDocument( "EmployeeChart" );
        parameterData.getValue( "Inputdata" ).collectionValue().add(
            new Value( new DocumentLink( thisView.model.getEmployee() ) ) );

        // The default period is the current month. Example: on the 14th of March, start is 1 March
        // 00:00. The end is 1 April minus one day, which gives 31 March.
        DateTime start = new DateTime();
        start.set( Calendar.DAY_OF_MONTH, 1 );
        start.set( Calendar.HOUR_OF_DAY, 0 );
        start.set( Calendar.MINUTE, 0 );
        start.set( Calendar.SECOND, 0 );
        start.set( Calendar.MILLISECOND, 0 );

        DateTime end = new DateTime( start );
        end.add( Calendar.MONTH, 1 );
        end.set( Calendar.DAY_OF_MONTH, 1 );
        end.add( Calendar.DATE, -1 );

        // time account charts end today ( or yesterday )
        if( chartName.startsWith( "EmployeeChart_TimeAccounts" ) 
            || chartName.equals( "employeeCharts.EmployeeChart_TimeAccountsReport" )) {
            // Time account charts end now. They end yesterday when yesterdayAsEnd is set, and
            // always for the TimeAccountsReport variant.
            end = new DateTime();
            if( yesterdayAsEnd ||
                chartName.equals( "employeeCharts.EmployeeChart_TimeAccountsReport" ) )
                end.add( Calendar.DATE, -1 );
        }

        // NewOccupationChart ends yesterday only when yesterdayAsEnd is set. Otherwise it keeps
        // the month end.
        if( chartName.startsWith( "NewOccupationChart" ) && yesterdayAsEnd ) {
            end = new DateTime();
            end.add( Calendar.DATE, -1 );
        }

        parameterData.setValue( "Start", new Value( start, (byte) 4 ) );
        parameterData.setValue( "End", new Value( end, (byte) 4 ) );

        View inputDialog = application.getViewManager().createView();
        inputDialog.setComponentSpacing( 3 );
        inputDialog
            .setCaption( application.getCaption( "Input" ) );
        inputDialog.setDocument( parameterData );
        // Sharing the source's listener sends ChartPeriod confirmations, ReportDesigner_ and
        // StartChart_ commands back to this view's dispatch.
        inputDialog.setActionListener( source.getActionListener() );

        int row = 1;
        ViewComponent component;
        
        component = inputDialog.createViewComponent( (byte) 1, 
            "Label_ChartPeriod", 1, row, 1, 1 );
        ((LabelComponent)component).setCaption( application.getCaption( "Document", 
            "ChartPeriod" ) );
        inputDialog.install( component );
        component = inputDialog.createViewComponent( (byte) 3, "ChartPeriod", 3, row, 1, 1 );
        inputDialog.install( component );
        row++;
        
        component = inputDialog.createViewComponent( (byte) 1, "Label_Start", 1, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( application.getCaption(
            "Start" ) );
        inputDialog.install( component );
        component = inputDialog.createViewComponent( (byte) 3, "Start", 3, row, 1, 1 );
        inputDialog.install( component );
        row++;
        
        component = inputDialog.createViewComponent( (byte) 1, "Label_End", 1, row, 1, 1 );
        ( (LabelComponent) component).setCaption( application.getCaption( "End" ) );
        inputDialog.install( component );
        component = inputDialog.createViewComponent( (byte) 3, "End", 3, row, 1, 1 );
        inputDialog.install( component );
        row++;
        
        component = inputDialog.createViewComponent( (byte) 1, "Label_Display", 1, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( application.getCaption( 
            "Display" ) );
        inputDialog.install( component );
        component = inputDialog.createViewComponent( (byte) 3, "Display", 3, row, 1, 1 );
        inputDialog.install( component );
        
        // The report designer button is added only when the ACL allows CallReportDesigner. A
        // missing ACL entry counts as allowed here.
        if( application.getAcl().enabledOrNull( 
            new TTActionKey( "CallReportDesigner" ) , true ) ) {
            component = inputDialog.createViewComponent( (byte) 2, 
                "ReportDesigner", 4, row, 1, 1 );
            ( (LabelComponent) component ).setImage( 
                "reportdesigner_b1_lightgray_22.gif" );
            ( (LabelComponent) component ).setToolTip( "ReportDesigner" );
            ( (ButtonComponent)component ).setOnAction( "actionEvent:ReportDesigner_" +
                    chartName );
            inputDialog.install( component );
        }
        // Skipping two rows leaves one empty row above the OK button.
        row += 2;
        
        component = inputDialog.createViewComponent( (byte) 2, "Button_OK", 3, row, 1, 1 );
        ( (LabelComponent) component ).setCaption( application.getCaption( 
            "OK" ) );
        ((ButtonComponent)component).setOnAction( "actionEvent:StartChart_" + 
                chartName );
        inputDialog.install( component );
        
        application.showView( inputDialog );

    }//chart()


    /**
     * Asks the existing subviews to reload themselves, each only if its flag is set. Hidden
     * subviews are skipped.
     */
    public void reloadTimeTrackerView( boolean reloadDayListView,
        boolean reloadJobListView ) {

        if( reloadDayListView ) {
            if( dayListView != null )
                dayListView.reloadDayListView();
        }
        if( reloadJobListView ) {
            if( jobListView != null )
                jobListView.reloadJobListView();
        }

    }


}//class
