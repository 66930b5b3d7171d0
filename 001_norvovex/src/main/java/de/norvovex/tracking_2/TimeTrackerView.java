package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.chart.AbstractChart;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.workflow.ActionContext;
import com.infodesire.v20.workflow.ActionFactory;
import com.infodesire.v20.workflow.WorkflowContainer;
import com.infodesire.v20.workflow.WorkflowFactory;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.util.TTUtils;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Implements the TimeTracker view itself.
 */
public class TimeTrackerView extends BasicView {

	/*-----------------------------------------------------------------------*
	 * Member
	 *-----------------------------------------------------------------------*/

	/**
	 * The socalled business model. All relevant data are loaded here
	 */
	protected TimeTrackerBase model;
	/**
	 * The private prefix for any sub event of a list view
	 */
	public static final String SUB_EVENT = "actionEvent:SubEvent";
	/**
	 * The command prefix for sub event
	 */
	public static final String SUB_EVENT_COMMAND = "SubEvent";
	/**
	 * The upper panel, displaying all the day-related entries
	 */
	protected DayListView dayListView;
	/**
	 * The lower panel, the JobListView; It shows all jobs and jobperiods of the specified
	 * time period.
	 */
	protected JobListView jobListView;

	/**
	 * The view with the utility buttons
	 */
	protected TimeTrackerUtilView ttUtilView;

	/**
	 * Whether the DayListView is on top
	 */
	public boolean dayListOnTop = true;
	/**
	 * If true, we are using the worktimes table to maintain ranges of worktime per day   <br>
	 * (such as 9:00 - 13:00, 14:00 - 18:00)
	 */
	protected boolean useWorkTimes = true;
	/**
	 * TRUE if the button for closing a job is to be displayed
	 */
	protected boolean closeJobs;
	/**
	 * TRUE if the button for creating a new job shall be displayed
	 */
	protected boolean createJobs;
	/**
	 * TRUE if the button for displaying both active and inactive jobs is to be displayed
	 */
	protected boolean showAll;
	/**
	 * TRUE if the button for opening the FreeJobs view is to be displayed
	 */
	protected boolean showFreeJobs;

	/**
	 * TRUE if yesterday is used as the end date of some charts
	 */
	protected boolean yesterdayAsEnd;

	/**
	 * <code>Date</code> (without time) of the current day, used to detect a day change.
	 */
	protected DateTime today = new Value( new DateTime(), (byte) 4 ).dateTimeValue();
	/**
	 * The charts
	 */
	protected Collection charts;

	/*-----------------------------------------------------------------------*
	 * Methods
	 *-----------------------------------------------------------------------*/

	/**
	 * Creates the view
	 */
	@SneakyThrows
	public TimeTrackerView( TimeTrackerBase setupModel, boolean withChart ) {

		// Assure a valid Application
		super( setupModel.getApplication() );
		
		this.model = setupModel;
		// Tell him what displays his data
		this.model.setTimeTrackerView( this );
		// The global OptionWorkTime setting replaces the field's default, so useWorkTimes follows
		// the system document from here on.
		this.useWorkTimes = ((Projectile) this.application.getData( "Projectile" )).getSystemDocument().booleanValue( "OptionWorkTime" );

		// Set the title
		setProperty( "Caption", new Value( application.getCaption( "Document", "TimeTracker" ) + " " + model.getEmployee().getDisplayName( false ) ) );


		Projectile p = (Projectile) application.getData( "Projectile" );
		Document customization = p.getCustomization( "TimeTracker" );

		// Customization defaults: with no customization or no key, ShowAll and Create are on,
		// while Close, ShowFreeJobs and ShowYesterday_ChartsEnd are off.
		if ( customization == null || !customization.hasValue( "Button_ShowAll" ) || customization.booleanValue( "Button_ShowAll" ) )
			showAll = true;
		else
			showAll = false;

		boolean showFilter = false;
		// The filter, day selection, job list and day list are shown unless their Hide key is set
		// to true.
		if ( customization == null || !customization.hasValue( "HideFilter" ) || !customization.booleanValue( "HideFilter" ) )
			showFilter = true;
		boolean showDaySelection = false;
		if ( customization == null || !customization.hasValue( "HideDaySelection" ) || !customization.booleanValue( "HideDaySelection" ) )
			showDaySelection = true;

		// With both utility parts hidden, ttUtilView stays null and install() leaves out its row.
		if ( showFilter || showDaySelection )
			ttUtilView = new TimeTrackerUtilView( model, showFilter, showDaySelection );

		// A hidden list leaves its field null, and the listener skips forwarding to it.
		if ( customization == null || !customization.hasValue( "HideJobList" ) || !customization.booleanValue( "HideJobList" ) )
			jobListView = new JobListView( model );

		if ( customization == null || !customization.hasValue( "HideDayList" ) || !customization.booleanValue( "HideDayList" ) ) {
			this.dayListView = new DayListView( model );
			this.dayListView.setProperty( "BackgroundColor", application.getSystemProperty( "Shaded1" ) );
		}

		if ( customization == null || !customization.hasValue( "Button_Create" ) || customization.booleanValue( "Button_Create" ) )
			this.createJobs = true;
		else
			this.createJobs = false;

		if ( customization != null && customization.hasValue( "Button_Close" ) && customization.booleanValue( "Button_Close" ) )
			this.closeJobs = true;
		else
			this.closeJobs = false;

		if ( customization != null && customization.hasValue( "Button_ShowFreeJobs" ) && customization.booleanValue( "Button_ShowFreeJobs" ) )
			this.showFreeJobs = true;
		else
			this.showFreeJobs = false;

		// A Charts collection takes precedence over a single Chart name. A single name gets the
		// default button image appended. A blank Chart leaves charts null, so no chart buttons
		// appear.
		if ( customization != null && customization.hasValue( "Charts" ) )
			this.charts = customization.collectionValue( "Charts" );
		else if ( customization != null && customization.hasValue( "Chart" ) ) {
			String strCharts = customization.stringValue( "Chart" );
			if ( strCharts != null && !strCharts.trim().equals( "" ) ) {

				this.charts = new Collection( application );
				this.charts.add( new Value( strCharts + "=chart_b1_lightgray_22.gif" ) );
				}
			}
		else {
			// With no chart setting at all, only OccupationChart is offered.
			this.charts = new Collection( application );
			this.charts.add( new Value( "OccupationChart=chart_b1_lightgray_22.gif" ) );
			}

		if ( customization != null && customization.hasValue( "ShowYesterday_ChartsEnd" ) && customization.booleanValue( "ShowYesterday_ChartsEnd" ) )
			this.yesterdayAsEnd = true;
		else
			this.yesterdayAsEnd = false;

		// withChart false removes all chart buttons, whatever the customization says.
		if ( !withChart )
			this.charts = null;

		setActionListener( new com.infodesire.v20.application.ExtendedActionListener() {

			public void actionPerformed( ActionEvent e ) throws Exception {
				try {
					// When this reports true, the event counts as handled and returns at once,
					// skipping the command handling and the save block at the end.
					if ( model.checkDayChange( e, false ) )
						return;
				}
				catch ( Exception ex ) {
					// If the day check fails, the error is shown and nothing is saved for this
					// event.
					application.handleException( ex );
					showDialog( new ViewDialog( (byte) 1, ex.getMessage(), null ) );
					return;
					}

				// Save, the presence commands and every sub event are forwarded to the lists,
				// because the lists hold the edited values.
				if ( e.getActionCommand().equals( "Save" ) || e.getActionCommand().equals( "ComeAndGo" ) || e.getActionCommand().equals( "Come" ) || e.getActionCommand().equals( "Leave" ) || e.getActionCommand().startsWith( SUB_EVENT_COMMAND ) ) {

					// A sub event is not sent back to the list that raised it.
					// SubEvent_JobListView reaches only the day list, and SubEvent_DayListView
					// only the job list.
					if ( !e.getActionCommand().equals( SUB_EVENT_COMMAND + "_JobListView" ) && jobListView != null )
						jobListView.getActionListener().actionPerformed( e );
					if ( !e.getActionCommand().equals( SUB_EVENT_COMMAND + "_DayListView" ) && dayListView != null )
						dayListView.getActionListener().actionPerformed( e );
					if ( useWorkTimes ) {
						// save only if periods and times match
						if ( e.getActionCommand().equals( "Save" ) && !model.validate() ) {
							// The mismatch dialog only informs the user. The plausibility check
							// and the save below still run.
							showDialog( new ViewDialog( (byte) 1, application.getCaption( "TimeTracker", "Presence Mismatch JobPeriods" ), "" ) );
							}
						}
					}
				else if ( e.getActionCommand().equals( "AllJobs" ) ) {
					// Both lists are rebuilt because what they show depends on the active-only
					// flag.
					model.setActiveOnly( !model.activeOnly() );
					// Refresh the View
					if ( jobListView != null )
						jobListView = new JobListView( model );
					if ( dayListView != null ) {
						dayListView = new DayListView( model );
						dayListView.setProperty( "BackgroundColor", application.getSystemProperty( "Shaded1" ) );
						}
					install();
					}
				else if ( e.getActionCommand().equals( "Swap" ) ) {
					// Only the order of the lists changes, and install() applies it.
					dayListOnTop = !dayListOnTop;
					install();
					}
				else if ( e.getActionCommand().equals( "ShowFree" ) ) {
					application.showView( new de.norvovex.tracking_2.FreeJobsView( model ) );
					//Refresh the View
					install();
					}
				else if ( e.getActionCommand().equals( "CreateJob" ) ) {
					TTUtils.createJob( application, model.getConfig(), model.getEmployee() );
					//Refresh the View
					install();
					}
				else if ( e.getActionCommand().equals( "CloseJob" ) ) {
					application.showView( new CloseView( TimeTrackerView.this, application ) );

					// Refresh the View
					install();
					}
				else if ( e.getActionCommand().startsWith( "Chart_" ) ) {
					// The chart name is the text after "Chart_", e.g. "Chart_OccupationChart"
					// gives "OccupationChart". It is carried into the OK button's StartChart_
					// action.
					String chartName = e.getActionCommand().substring( "Chart_".length() );
					// Only works if the event source is a TimeTrackerView.
					TimeTrackerView thisView = (TimeTrackerView) e.getSource();

					// Create all relevant documents
					Document parameterData = application.createDocument( "EmployeeChart" );
					parameterData.getValue( "Inputdata" ).collectionValue().add( new Value( new DocumentLink( thisView.model.getEmployee() ) ) );

					// The default period is the current month. Called on 17 March, start is 1
					// March 00:00:00.000.
					DateTime start = new DateTime();
					start.set( Calendar.DAY_OF_MONTH, 1 );
					start.set( Calendar.HOUR_OF_DAY, 0 );
					start.set( Calendar.MINUTE, 0 );
					start.set( Calendar.SECOND, 0 );
					start.set( Calendar.MILLISECOND, 0 );
					// End is one month after start, set to day 1, minus one day: 1 March becomes 1
					// April, then 31 March.
					DateTime end = new DateTime( start );
					end.add( Calendar.MONTH, 1 );
					end.set( Calendar.DAY_OF_MONTH, 1 );
					end.add( Calendar.DAY_OF_MONTH, -1 );

					// Any chart whose name starts with EmployeeChart_TimeAccounts ends now, or a
					// day earlier when yesterdayAsEnd is set.
					if ( e.getActionCommand().startsWith( "Chart_EmployeeChart_TimeAccounts" ) ) {
						end = new DateTime();
						if ( yesterdayAsEnd )
							end.add( Calendar.DAY_OF_MONTH, -1 );
						}

					// NewOccupationChart keeps the month end unless yesterdayAsEnd is set.
					if ( e.getActionCommand().startsWith( "Chart_NewOccupationChart" ) && yesterdayAsEnd ) {
						end = new DateTime();
						end.add( Calendar.DAY_OF_MONTH, -1 );
						}

					parameterData.setValue( "Start", new Value( start, (byte) 4 ) );
					parameterData.setValue( "End", new Value( end, (byte) 4 ) );

					// create the current input view for the chart...
					View inputDialog = application.getViewManager().createView();
					inputDialog.setProperty( "ComponentSpacing", new Value( 3 ) );
					inputDialog.setDocument( parameterData );
					inputDialog.setProperty( "Caption", new Value( application.getCaption( "Input" ) ) );
					// The input dialog shares this listener, so its OnConfirm_ChartPeriod and
					// StartChart_ events come back into this method.
					inputDialog.setActionListener( this );

					// Labels go in column 1 and inputs in column 3. The extra row step before OK
					// leaves one empty row.
					int row = 1;

					// add elements
					// Chart period
					ViewComponent component = new ViewComponent( inputDialog, (byte) 1, "Label_ChartPeriod", 1, row, 1, 1 );
					component.setCaption( application.getCaption( "Document", "ChartPeriod" ) );
					inputDialog.install( component );

					component = new ViewComponent( inputDialog, (byte) 3, "ChartPeriod", 3, row, 1, 1 );
					inputDialog.install( component );

					row++;

					// Start
					component = new ViewComponent( inputDialog, (byte) 1, "Label_Start", 1, row, 1, 1 );
					component.setCaption( application.getCaption( "Start" ) );
					inputDialog.install( component );

					component = new ViewComponent( inputDialog, (byte) 3, "Start", 3, row, 1, 1 );
					inputDialog.install( component );
					row++;

					// End
					component = new ViewComponent( inputDialog, (byte) 1, "Label_End", 1, row, 1, 1 );
					component.setCaption( application.getCaption( "End" ) );
					inputDialog.install( component );

					component = new ViewComponent( inputDialog, (byte) 3, "End", 3, row, 1, 1 );
					inputDialog.install( component );
					row++;

					// Display
					component = new ViewComponent( inputDialog, (byte) 1, "Label_Display", 1, row, 1, 1 );
					component.setCaption( application.getCaption( "Display" ) );
					inputDialog.install( component );

					component = new ViewComponent( inputDialog, (byte) 3, "Display", 3, row, 1, 1 );
					inputDialog.install( component );

					row += 2;
					component = new ViewComponent( inputDialog, (byte) 2, "Button_OK", 3, row, 1, 1 );
					component.setCaption( application.getCaption( "OK" ) );
					component.setOnAction( "actionEvent:StartChart_" + chartName );
					inputDialog.install( component );

					application.showView( inputDialog );

					}
				else if ( e.getActionCommand().equals( "OnConfirm_ChartPeriod" ) ) {

					View parameterView = (View) e.getSource();

					Document parameterData = parameterView.getDocument();
					String periodName = parameterData.stringValue( "ChartPeriod" );

					// Picking a named period overwrites Start and End with its bounds. The
					// redisplay shows them in the open dialog.
					TimePeriod period = com.infodesire.v20.util.DateUtils.createPeriod( periodName );

					parameterData.setValue( "Start", period.getStart() );
					parameterData.setValue( "End", period.getEnd() );

					parameterView.redisplay();

					}
				else if ( e.getActionCommand().startsWith( "StartChart_" ) ) {

					// Get the selected dialog entries
					View dialog = (View) e.getSource();
					Document parameterData = dialog.getDocument();

					// Get the appropriate Chart class
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter( stringWriter );

					String chartName = e.getActionCommand().substring( "StartChart_".length() );

					Class theClass = null;
					// Create the specified Chart
					try {
						// The chart must be a class in de.norvovex.charts whose simple name
						// equals chartName. Both lookup failures raise the same localized error.
						theClass = java.lang.Class.forName( "de.norvovex.charts." + chartName );
						}
					catch (ClassNotFoundException cnfEx) {
						throw new ApplicationException( new LocalizedString( "Error", "Cannot find specified Chart '$0'", chartName ) );
						}
					catch (NoClassDefFoundError ndEx) {
						throw new ApplicationException( new LocalizedString( "Error", "Cannot find specified Chart '$0'", chartName ) );
						}

					// Create an Application class array, so we can get a constructor for a chart
					Class[] appClass = new Class[1];
					// Create an array with the application object for invoking the constructor by newInstance()
					Object[] contructorComponent = new Object[1];

					// Fill the array for the class and the value
					appClass[0] = java.lang.Class.forName( "com.infodesire.v20.application.Application" );
					contructorComponent[0] = application;

					java.lang.reflect.Constructor theConstructor = null;
					// Get the appropriate constructor
					try {
						// The chart class needs a public constructor that takes exactly one
						// Application.
						theConstructor = theClass.getConstructor( appClass );
						}
					catch (java.lang.NoSuchMethodException nsmEx) {
						throw new ApplicationException( new LocalizedString( "Error", "Error starting chart; Please assure the correct chart is specified ( '$0' )", chartName ) );
						}

					// create a chart instance
					AbstractChart chart = (AbstractChart) theConstructor.newInstance( contructorComponent );
					chart.setPerformingSource( "TimeTracker" );

	        	// Get reference to projectile object
					Projectile p = (Projectile) application.getData( "Projectile" );

					// Execute the Chart creation and display the result
					parameterData.setValue( "ChartAction", "dummy" );

					ChartResult result = null;
					// Report-based charts run through doChart and leave result null, so they also
					// reach the validity log branch below.
					if ( chart instanceof AbstractReportBasedChart ) {
						AbstractReportBasedChart abc = (AbstractReportBasedChart) chart;
						abc.doChart( abc, parameterData, jobListView );

						}
					else
						// Execute the chart
						result = chart.execute( parameterData, true );

					// when we get a chart result, create the defaultView of the data
					// which normally is displayed.
					if ( result != null ) {
						// Chart OK?
						if ( result.getValid() ) {
							application.show( result.getView() );
							}

						else {
							showError( result.getErrorMessage() );
							}
						}

					else {
						// A null result shows the parameter validity log on the dialog. A failure
						// there is only logged.
						try {
							View view = (View) e.getSource();
							view.createLogView( parameterData.getValidity().createLog( parameterData ) );
							}
						catch (Exception ex) {
							application.log( ex );
							}

						}
					}

				else if ( e.getActionCommand().equals( "Reload" ) ) {
					model.reload();
					install();
					}
				else if ( e.getActionCommand().equals( "ConfirmationWorkflow" ) ) {
					String wfName = model.getConfig().getConfirmationWorkflow();
					WorkflowContainer container = (WorkflowContainer)application.getComponentOfType( WorkflowContainer.class );
					WorkflowFactory wff = container.getWorkflowFactory(wfName);
					ActionFactory actionFactory = (ActionFactory)application.getComponentOfType( ActionFactory.class );
					ActionContext actionContext = (ActionContext)application.getComponentOfType( ActionContext.class );
					// The workflow starts with action "1"/"Init". The button for it is only
					// installed when a workflow name is configured.
					wff.createInstance().performAction( actionFactory.create("1", "Init"), actionContext, null );
					}
				// Every command that reaches this point ends here, including the chart dialog
				// commands, so each event is checked and saved. If the check fails, the messages
				// are shown and save(true) is used instead of save(false).
				boolean savingIsOk = model.plausibilityCheck();

				// Perform some distinct checks on ProjectTime
				model.checkProjectTime();

				// Get the messges from the TimeTrackerBase
				Log messages = model.getMessages();

				// ... if they are OK:  Save the TimeTrackerObject
				if ( savingIsOk ) {
					// ... and show any messages (warnings) that occured
					if ( messages != null )
						createLogView( messages, false, true );

					model.save( false );
					}
				// ...otherwise open a LogView with the messages
				else {
					Log log = new Log();
					log.log( (byte) 1, new LocalizedString( "TimeTracker", "Data was not saved" ) );
					log.logAll( messages );
					createLogView( log, false, true );
					model.save( true );
					}
				}// END actionPerformed
			} // END anonymous class definition
		); // END setActionListener

		// Draw the view
		install();
		}

	/**
	 * Sets up the View
	 */
	public void install() {

		// Clean up before new install
		clear();

		// Every header button and the filler label use this color so the header reads as one bar.
		final Value headerColor = application.getSystemProperty( "Shaded2" );

		int col, line;
		col = 0;
		line = 0;

		// Make sure a document exists
		getDocument( true );

		document.setProperty( "Documentation", new Value( "kap2/timetracker.html" ) );
		col = 0;
		ViewComponent component;
		component = new ViewComponent( this, (byte) 2, "Button_Save", col, line, 1, 1 );
		component.setImage( "save_b1_lightgray_22.gif" );
		component.setBackgroundColor( headerColor );
		component.setOnAction( "actionEvent:Save" );
		component.setToolTip( application.getCaption( "TimeTracker", "Save changes" ) );
		install( component );
		col++;

		// Only display the Come/Leave buttons, if the user tracks worktimes (not projecttimes)
		if ( model.trackWorktime() ) {
			// The presence buttons appear only when work time is tracked.
			component = new ViewComponent( this, (byte) 2, "Button_ComeAndGo", col, line, 1, 1 );
			component.setImage( "come_and_go_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:ComeAndGo" );
			component.setToolTip( application.getCaption( "TimeTracker", "Calculate Come and Leave" ) );
			install( component );
			col++;

			component = new ViewComponent( this, (byte) 2, "Button_Come", col, line, 1, 1 );
			component.setImage( "come_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:Come" );
			component.setToolTip( application.getCaption( "TimeTracker", "Come Now" ) );
			install( component );
			col++;

			component = new ViewComponent( this, (byte) 2, "Button_Leave", col, line, 1, 1 );
			component.setImage( "leave_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:Leave" );
			component.setToolTip( application.getCaption( "TimeTracker", "Leave Now" ) );
			install( component );
			col++;
			}

		// Swap the positions of day and job lists
		component = new ViewComponent( this, (byte) 2, "Button_Swap", col, line, 1, 1 );
		component.setImage( "swapvertical_b1_lightgray_22.gif" );
		component.setBackgroundColor( headerColor );
		component.setOnAction( "actionEvent:Swap" );
		component.setToolTip( application.getCaption( "TimeTracker", "Swap DayListView and JobListView" ) );
		install( component );
		col++;

		if ( charts != null ) {
			// Each entry has the form "Name=image". An entry without "=" is skipped.
			for ( int i = 0; i < charts.size(); i++ ) {
				String chart = charts.get( i ).stringValue();

				if ( chart != null && chart.indexOf( "=" ) != -1 ) {
					String chartName = chart.substring( 0, chart.indexOf( "=" ) );

					String image = chart.substring( chart.indexOf( "=" ) + 1 );
					// Short legacy image names, matched in any case, are mapped to their 22-pixel
					// variants. Any other image name is used as given.
					if ( image.toLowerCase().equals( "chart.gif" ) )
						image = "chart_b1_lightgray_22.gif";
					else if ( image.toLowerCase().equals( "chart1.gif" ) )
						image = "chart1_b1_lightgray_22.gif";
					else if ( image.toLowerCase().equals( "chart2.gif" ) )
						image = "chart2_b1_lightgray_22.gif";

					// The button name uses the index, so two entries with the same chart name do
					// not collide.
					component = new ViewComponent( this, (byte) 2, "Button_Chart_" + i, col, line, 1, 1 );
					component.setImage( image );
					component.setBackgroundColor( headerColor );
					component.setOnAction( "actionEvent:Chart_" + chartName );
					component.setToolTip( application.getCaption( "TimeTracker", chartName ) );
					install( component );
					col++;
					}
				}
			}

		// Count the omitted buttons to widen the filler label
		int notDisplayedButtons = 0;

		// Show all jobs / Show only active jobs
		if ( showAll ) {
			component = new ViewComponent( this, (byte) 2, "Button_AllJobs", col, line, 1, 1 );
			component.setImage( "invert_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:AllJobs" );
			component.setToolTip( application.getCaption( "TimeTracker", "Show all jobs/Show available jobs" ) );
			install( component );
			col++;
			}
		else
			notDisplayedButtons++;

		// Create a new job if allowed
		if ( createJobs ) {
			component = new ViewComponent( this, (byte) 2, "Button_CreateJob", col, line, 1, 1 );
			component.setImage( "new_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:CreateJob" );
			component.setToolTip( application.getCaption( "TimeTracker", "Create new job" ) );
			install( component );
			col++;
			}
		else
			notDisplayedButtons++;

		// Close a job if allowed
		if ( closeJobs ) {
			component = new ViewComponent( this, (byte) 2, "Button_CloseJob", col, line, 1, 1 );
			component.setImage( "remove_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:CloseJob" );
			component.setToolTip( application.getCaption( "TimeTracker", "Close a job" ) );
			install( component );
			col++;
			}
		else
			notDisplayedButtons++;

		// Show free jobs if allowed
		if ( showFreeJobs ) {
			component = new ViewComponent( this, (byte) 2, "Button_ShowFree", col, line, 1, 1 );
			component.setImage( "grabjob_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:ShowFree" );
			component.setToolTip( application.getCaption( "TimeTracker", "Show free jobs" ) );
			install( component );
			col++;
			}
		else
			notDisplayedButtons++;

		// reload time tracker
		addButton( new Geometry( 1, 1, col++, line ), "", "reload_b1_lightgray_22.gif", application.getCaption( "Reload" ), "actionEvent:Reload", null ).setBackgroundColor( headerColor );

		// confirmation workflow
		if ( model.getConfig().getConfirmationWorkflow() != null ) {
			component = new ViewComponent( this, (byte) 2, "Button_ConfirmationWorkflow", col, line, 1, 1 );
			component.setImage( "workflow_b1_lightgray_22.gif" );
			component.setBackgroundColor( headerColor );
			component.setOnAction( "actionEvent:ConfirmationWorkflow" );
			component.setToolTip( application.getCaption( "TimeTracker", "Finish tracking for last period and request confirmation" ) );
			install( component );
			col++;
			}

		// The filler spans 5 plus one per hidden optional button, e.g. two hidden give a span of
		// 7, which keeps the header width constant.
		component = new ViewComponent( this, (byte) 1, "Label_" + col + "_" + line, col, line, 5 + notDisplayedButtons, 1 );
		component.setCaption( " " );
		component.setBackgroundColor( headerColor );
		component.setWidth( "400" );
		install( component );
		// After this, col equals the number of header columns. The sub views below use it as their
		// span.
		col++;

		// Set the title
		setProperty( "Caption", new Value( application.getCaption( "Document", "TimeTracker" ) + " " + model.getEmployee().getDisplayName( false ) ) );
		// Skipping two lines leaves an empty row below the header.
		line += 2;

		// If there are utility elements, place them here
		if ( ttUtilView != null ) {
			component = new ViewComponent( this, (byte) 4, "TTUtil", 0, line, col, 1 );
			component.setSubView( ttUtilView );
			install( component );
			}

		line += 2;
		// Display the DayListView in the TimeTracker
		if ( dayListView != null && dayListOnTop ) {
			// The day list is placed either here or after the job list, depending on dayListOnTop.
			// Both places use the name "DayList".
			component = new ViewComponent( this, (byte) 4, "DayList", 0, line, col, 1 );
			component.setSubView( dayListView );
			install( component );
			line++;
			}

		line++;
		// Display the JobListView in the TimeTracker
		if ( jobListView != null ) {
			component = new ViewComponent( this, (byte) 4, "JobList", 0, line, col, 1 );
			component.setSubView( jobListView );
			install( component );
			line++;
			}

		// Display the DayListView in the TimeTracker
		if ( dayListView != null && dayListOnTop == false ) {
			component = new ViewComponent( this, (byte) 4, "DayList", 0, line, col, 1 );
			component.setSubView( dayListView );
			install( component );
			line++;
			}

		redisplay();
		}

	/**
	 * Based on the incoming action, check for day change and perform the appropriate action. The method returns false, if the incoming action has not been performed;
	 * in that case, the caller will have to perform the action.
	 *
	 * @param e
	 *                       The ActionEvent as created by TimeTrackerView or JobListView
	 * @param jobListViewEvent
	 *                       TRUE, if the action was generated by an view event of JobListView, FALSE if it came from TimeTrackerView
	 * @return TRUE, if a day change has occured and thus the incoming action has been performed
	 */
	protected boolean dayChange( ActionEvent e, boolean jobListViewEvent ) throws DatastoreException, java.io.IOException, com.infodesire.v20.application.ApplicationException {

		View temp = dayListView;
		// check day change first:
		if ( dayChange() == false )
			return false;

		// now do what we are supposed to do:
		if ( jobListViewEvent ) {
			try {
				// dayChange() has moved today to the new date before this replay, so the replayed
				// event passes its day check and is processed once, against the new model.
				application.performViewAction( jobListView, "actionEvent:" + e.getActionCommand() );
				}
			catch (com.infodesire.v20.application.ApplicationException aex) {
				// ApplicationException passes through unchanged. Any other exception is reported
				// and then wrapped, so callers only see ApplicationException.
				throw aex;
				}

			catch (Exception ex) {
				ExceptionHandler.handle( ex );
				throw new ApplicationException( ex );
				}
			}
		else {
			try {
				application.performViewAction( this, "actionEvent:" + e.getActionCommand() );
				}
			catch (com.infodesire.v20.application.ApplicationException aex) {
				throw aex;
				}

			catch (Exception ex) {
				ExceptionHandler.handle( ex );
				throw new ApplicationException( ex );
				}
			}

		// we have performed the side effect of a day change
		// now recreate jobListView and dayListView:
		if ( jobListView != null )
			jobListView = new JobListView( model );
		// The lists are rebuilt after the replay so they show the new day.
		if ( dayListView != null ) {
			dayListView = new DayListView( model );
			dayListView.setProperty( "BackgroundColor", application.getSystemProperty( "Shaded1" ) );
			}
		install();

		// True tells the caller the event was already performed and must not be performed again.
		return true;
		}

	/**
	 * Checks whether the day has changed since the view was set up.
	 * If so, sets up the model again for the new day.
	 *
	 * @return TRUE if a day change occured
	 *
	 */
	private boolean dayChange() throws DatastoreException, java.io.IOException, com.infodesire.v20.application.ApplicationException {

		// check day change first:
		if ( today.compare( new Value( new DateTime(), (byte) 4 ).dateTimeValue() ) == 0 )
			return false;

		// we are not in the same day anymore:

		boolean running = model.isRunning();
		// A day change splits the running entries. Each is stopped at now in the old model, which
		// is then saved, and restarted at the same now in the rebuilt model, so the split leaves
		// no gap. The list is read before model is reassigned below, because afterwards only the
		// new model is reachable.
		Vector entries = null;
		DateTime now = new Value( new DateTime(), (byte) 4 ).dateTimeValue();

		model.getDate( model.getCurrentDay() );
		// consider effect of isRunning(), stop entries if neccessary, using the current date:
		if ( running ) {
			entries = model.getRunningEntries();
			// stop them at the start of the new day
			for ( int i = 0; i < entries.size(); i++ ) {

				DependentTimePeriod dtp = (DependentTimePeriod) entries.elementAt( i );
				model.stop( dtp.getType(), dtp.getName(), now );
				}
			// save changes so far:
			model.save( false );
			}

		// refresh internal model:
		model = new TimeTrackerBase( application, model.getEmployee(), model.getStartDay(), now, true, model.getConfig() );

		// remember the new day
		today = new DateTime( now );
		// set new pointers in all views:
		model.setTimeTrackerView( this );
		// today already holds the new date here, so further checks return false until the next
		// day. Both lists are pointed at the new model because they still hold the old one.
		if ( jobListView != null )
			jobListView.setModel( model );
		if ( dayListView != null )
			dayListView.changeModel( model );
		// set currentday of new model to today:
		model.setCurrentDay( now );

		if ( running ) {
			// restart the stopped entries with the new model
			for ( int i = 0; i < entries.size(); i++ ) {

				DependentTimePeriod dtp = (DependentTimePeriod) entries.elementAt( i );
				model.start( dtp.getType(), dtp.getName(), now );
				}

			model.save( false );
			}
		// redraw:
		install();
		return true;

		}

	/**
	 * Returns the model used by this view
	 *
	 * @return the model used by this view
	 */
	public TimeTrackerBase getBase() {
		return model;
		}

	/**
	 * Inner class for closing
	 *
	 */
	protected static class CloseView extends BasicView {

		/*-----------------------------------------------------------------------*
		 * Member
		 *-----------------------------------------------------------------------*/

		final TimeTrackerView timeTrackerView;

		/*-----------------------------------------------------------------------*
		 * Methods
		 *-----------------------------------------------------------------------*/

		/**
		 * Create a new view object
		 */
		public CloseView( TimeTrackerView timeTrackerView, Application application ) {

			// Always set the application
			super( application );

			this.timeTrackerView = timeTrackerView;

			// Create document
			this.getDocument( true );

			try {
				this.document.addValue( "CloseJob", new Value( (byte) 7 ), false );
				}
			catch (Exception ex) {
				}

			// Define as Selectbox in memory
			document.setProperty( "CloseJob", "Collection", new Value( "TimeTracker_CloseJobs" ) );
			// The select box stores links to Job documents.
			document.setProperty( "CloseJob", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			document.setProperty( "CloseJob", "IsSelectBox", new Value( "1" ) );
			document.setProperty( "CloseJob", "AllowedDocumentType", new Value( "Job" ) );

			// This shared collection is emptied and refilled each time the view opens, so it lists
			// only this employee's open jobs.
			Collection jobs = application.getCollectionManager().getCollection( "TimeTracker_CloseJobs" );
			jobs.clear();

			// Get a list of all jobs operated by the current employee
			CollectionDocument allJobs = timeTrackerView.model.getJobsForEmployee();

			// put all jobs that are not closed yet into the select box
			for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
				Document job = allJobs.getDocument( i );

				// Jobs the model reports as closed are left out of the list.
				if ( !timeTrackerView.model.isJobClosed( job.stringValue( "Job" ) ) ) {

					jobs.add( new Value( new DocumentLink( job ) ) );
					}
				}

			// Creating buttons
			this.install();
			this.setProperty( "Caption", new Value( application.getCaption( "TimeTracker", "Close Job" ) ) );
			this.redisplay();
			this.setActionListener();
			}

		protected void install() {
			ViewComponent component;
			// The select box and its label are on row 1, and the Close button is on row 3.
			component = new ViewComponent( this, (byte) 2, "Button_Close", 0, 3, 1, 1 );
			component.setCaption( application.getCaption( "TimeTracker", "Close" ) );
			component.setOnAction( "actionEvent:Close" );
			this.install( component );

			component = new ViewComponent( this, (byte) 3, "CloseJob", 2, 1, 1, 1 );
			this.install( component );

			// Label for the select box
			component = new ViewComponent( this, (byte) 1, "CloseJob_label", 0, 1, 1, 1 );
			component.setCaption( application.getCaption( "TimeTracker", "Job to Close" ) );
			this.install( component );
			}

		/**
		 * Set the actionListener which handles the confirmation/cancel of the view
		 */
		protected void setActionListener() {

			setActionListener( new com.infodesire.v20.application.ExtendedActionListener() {

				public void actionPerformed( ActionEvent e ) throws Exception {
					View view = (View) e.getSource();
					Collection coll = document.collectionValue( "CloseJob" );
					for ( int i = 0; i < coll.size(); i++ ) {
						DocumentLink dl = coll.get( i ).documentLinkValue();
						// An empty selection closes the view without changes.
						if ( dl == null ) {
							application.close( view );
							return;
							}
						Document toClose = dl.getDocument();

						// check if already closed:
						if ( toClose.dateTimeValue( "Closed" ) != null ) {
							// A job that already has a Closed date is left unchanged.
							application.close( view );
							return;
							}

						// check for TimeTrackings after date of closing:
						Query q = new Query();
						// Access control is off, so TimeTrackings of any user on this job block
						// the close.
						q.setAccessControl( false );
						q.setDocumentType( "TimeTracking" );
						q.add( Query.exp( "Job", "=", toClose.getValue( "Job" ) ) );
						q.add( Query.exp( "Date", ">", new Value( timeTrackerView.model.getDate( timeTrackerView.model.getCurrentDay() ) ) ) );
						// Any TimeTracking dated after the current day keeps the job open. The
						// view stays open with an error.
						if ( application.perform( q ).getDocumentCount() > 0 ) {
							// error dialog:
							view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Unable to close job: found TimeTrackings after" ) + " " + timeTrackerView.model.getDate( timeTrackerView.model.getCurrentDay() ).getDateString(), null ) );
							return;
							}
						int index = timeTrackerView.model.getJobIndex( toClose.stringValue( "Job" ) );
						// The close date is the date of the model's current day.
						toClose.setValue( "Closed", new Value( timeTrackerView.model.getDate( timeTrackerView.model.getCurrentDay() ) ) );
						// set state to 100% (without saving the TimeTrackerBase object)
						timeTrackerView.model.setJobState( index, new Value( 100.0 ), false );
						// if this job is also visible in the JobList of TimeTracker, need to set it also at this end:
						if ( document.hasValue( "JobList_State_Job_" + index ) )
							document.setValue( "JobList_State_Job_" + index, 100.0 );
						// save all changes of TimeTrackerBase
						try {
							// A failed model save is reported, but the job is still closed below.
							timeTrackerView.model.save( false );
							}

						catch (DatastoreException de) {
							application.handleException( de );
							}

						// The model is reloaded after the job is saved, so it sees the new Closed
						// date.
						try {
							toClose.save( true );
							timeTrackerView.model.reload();
							}

						catch (DatastoreException datastoreEx) {
							ExceptionHandler.handle( datastoreEx );
							showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "DATASTORE_ERROR" ), null ) );
							// If saving the job fails, the view stays open.
							return;
							}

						application.close( view );
						}
					} // END actionPerformed
				} // END Action listener anonymous class
			);
			} // END setActionListener()
		} // END of class CloseView definition
	} // END of class definition
