/*
 * Runs a ballot that confirms an employee's time tracking up to the end of a requested period. At
 * runlevel 1, initActions resolves the calling user's employee. It persists a link to that
 * employee as employeeLink and the period end as end, then restricts the employee's time tracking
 * to that end. These two persisted values feed the ballot fields built in the constructor, the
 * chart extra action and hasStarted. On approval the initiator's ConfirmationDate is stamped; on
 * rejection the restriction is lifted again. performExtraAction lets a voter open a daily tracked
 * time chart for the initiator, preset to the month of the end date.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.BsmLogger;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.charts.employeeCharts.Report_DailyTrackedTime;
import de.norvovex.pmkernel.Employee;
import de.norvovex.workflow.osworkflow.function.AbstractProjectileFunction;
import de.norvovex.workflow.util.Voters;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Workflow to confirm time trackings. When the workflow is started, time tracking
 * of the employee is restricted until the end of the requested period. On rejection
 * the restriction is removed again, on approval the confirmation date of the
 * employee is set.
 */
public class TimetrackingConfirmation extends AbstractWorkflowClass
    implements ProjectileWorkflowStandards
{
  /** Variable name for the employee */
  public static final String EMPLOYEE_VAR = "employee";
  /** Variable that contains the employee name */
  static final String EMPLOYEE_NAME_VAR = "employee_name";
  /** Variable that contains the tracking restriction, if any */
  public static final String END_VAR = "end";
  /** Period to restrict */
  public static final String RESTRICT_PERIOD = "RestrictPeriod";

  /** Action that shows the employee document on which approval is requested */
  static final String SHOW_EMPLOYEE = "ShowEmployee";

  /**
   * Name of the extra action that opens the daily tracked time chart. performExtraAction compares
   * the action caption against it, and the chart dialog's listener only runs the chart for the
   * command StartChart_ followed by this name.
   */
  static final String TIME_CHART = "PerformReport_DailyTrackedTime";

  /** Ballot message for unit manager */
  final static
  LocalizedString UNIT_MANAGER_BALLOT_MESSAGE =
      new LocalizedString( "Workflow", "Unit manager ballot" );
  /** Ballot message for project manager */
  final static
  LocalizedString PROJECT_MANAGER_BALLOT_MESSAGE =
      new LocalizedString( "Workflow", "Project manager ballot" );

  // --------------- Constructor --------------------------------------------

  public TimetrackingConfirmation( Application application )
  {
    // The base class receives the Voters component registered in the application.
    super( (Voters) application.getComponentOfType( Voters.class ) );

    // extra actions
    Action action;
    // The action's localized caption uses TIME_CHART as its key, which is the text
    // performExtraAction later matches to pick the chart branch.
    action = new Action( TIME_CHART,
                         new LocalizedString( "Action", TIME_CHART ),
                         null, true, true, null, null, null, null, null, null,
                         (byte) 5 );
    // getActions hands out this list, which is how the chart action reaches the voters.
    extraActions.add( action );

    // employee the confirmation is requested for
    SimpleDocumentField field;
    SimpleWorkflowField workflowField;
    // The employee ballot field reuses the definition of the Job template's Employee field, with
    // its Enabled property switched off.
    field = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
    field.getPropertiesMap().put( "Enabled", new Value( false ) );
    // The name employeeLink must stay identical to the variable persisted in initActions, the key
    // read in hasStarted and the value of getRelatedDocumentFieldName; renaming only one breaks
    // the lookups.
    workflowField = new SimpleWorkflowField( "employeeLink", field );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );
    workflowProperties.addField( workflowField );

    // date until employee time is restricted to
    field = new SimpleDocumentField( application.getTemplate( "Default", "Employee" ).getField( "TrackingRestriction" ) );
    field.getPropertiesMap().put( "Enabled", new Value( false ) );
    // Bound to END_VAR so it shows the end persisted in initActions, rendered with the Employee
    // template's TrackingRestriction field definition.
    workflowField = new SimpleWorkflowField( END_VAR, field );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );
    workflowProperties.addField( workflowField );

    // default message pattern
    setMessagePattern(
        application.getCaption( "Application", "For" ) + " $" + "employeeLink"
        + " " + application.getCaption( "Application", "To" ) +
        " $" + END_VAR );
  }

  // --------------- Static/Instance access ---------------------------------

  public List getActions()
  {
    return extraActions;
  }

  /**
   * Handles a voter's extra action. Every failure, including a null employee document when the
   * chart is requested, ends in the catch at the bottom and is only logged, so this method never
   * throws.
   */
  public void performExtraAction( Action action, Ballot ballot, ContextData contextData )
  {
    try
    {
      Application application = contextData.getApplication();

      // get data from workflow
      DirectoryService directoryService = contextData.getDirectoryService();
      // The employee is resolved from the workflow initiator, not from the voter who clicks, so
      // the chart covers the employee whose tracking is being confirmed.
      Document employeeDocument =
          directoryService.remapUser( (User) contextData.getInitiator().getRealUser() );

      // get start/end date to use
      DateTime begin = null;
      // The persisted end is preferred; the employee's current TrackingRestriction is used only
      // when no end was persisted.
      DateTime end = contextData.unpersist( END_VAR ).dateValue();

      if( employeeDocument != null )
      {
        if( end == null )
          end = employeeDocument.dateValue( "TrackingRestriction" );
      }
      // With no end from either source, begin and end both stay null and the chart's date fields
      // start empty.
      if( end != null )
      {
        // begin at the first day of the month of the end date
        begin = new DateTime( end );
        // Only the day of month changes, so an end on the 20th of a month gives a begin on the 1st
        // of that same month and year.
        begin.set( Calendar.DAY_OF_MONTH, 1 );
      }

      if( action.getCaption().toString().equals( SHOW_EMPLOYEE ) )
      {
        if( employeeDocument != null )
          application.show( employeeDocument );
      }

      if( action.getCaption().toString().equals( TIME_CHART ) )
      {
        // A new EmployeeChart document holds the chart parameters: the computed period and, as an
        // input entry, a link to the initiator's employee document.
        Document d = application.create( "EmployeeChart" );

        d.setValue( "Start", begin );
        d.setValue( "End", end );
        d.getValue( "Inputdata" ).collectionValue().add( new Value( employeeDocument.createDocumentLink() ) );

        // The action name is kept to build the OK button's command below.
        String name = action.getName();
        d.setValue( "ChartAction", "dummy" );

        // show parameter input dialog
        View v = application.getViewManager().createView();
        v.setComponentSpacing( 3 );
        v.setDocument( d );
        v.setCaption( application.getCaption( "Input" ) );
        int row = 1;

        // period selection
        ViewComponent c = v.createViewComponent( (byte) 1, "Label_ChartPeriod", 1, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Document", "ChartPeriod" ) );
        v.install( c );
        c = v.createViewComponent( (byte) 3, "ChartPeriod", 3, row, 1, 1 );
        v.install( c );
        row++;

        // start/end of period
        c = v.createViewComponent( (byte) 1, "Label_Start", 1, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Start" ) );
        v.install( c );
        c = v.createViewComponent( (byte) 3, "Start", 3, row, 1, 1 );
        v.install( c );
        row++;
        c = v.createViewComponent( (byte) 1, "Label_End", 1, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "End" ) );
        v.install( c );
        c = v.createViewComponent( (byte) 3, "End", 3, row, 1, 1 );
        v.install( c );
        row++;

        c = v.createViewComponent( (byte) 1, "Label_Display", 1, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Display" ) );
        v.install( c );
        c = v.createViewComponent( (byte) 3, "Display", 3, row, 1, 1 );
        v.install( c );
        // Advancing two rows leaves an empty line between the inputs and the OK button.
        row += 2;

        // ok button
        c = v.createViewComponent( (byte) 2, "Button_OK", 3, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "OK" ) );
        ( (ButtonComponent) c ).setOnAction( "actionEvent:StartChart_" + name );
        v.install( c );

        v.setActionListener(
            new ExtendedActionListener()
            {
              // Handles the dialog's events. Picking a period fills in Start and End, and the OK
              // command runs the chart, but only after both dates were found set.
              public void actionPerformed( ActionEvent e )
                  throws Exception
              {

                // find out parameters
                Document parameterData = ( (View) e.getSource() ).getDocument();
                View dateView = (View) e.getSource();
                Application application = parameterData.getApplication();

                // Each missing date shows its own message, so with both empty the user gets two
                // dialogs before the handler returns.
                boolean datesOK = true;
                if( parameterData.getValue( "Start" ).isNull() )
                {
                  String message =
                      application.getCaption( "Chart", "Start and End must be set" );

                  dateView.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
                  datesOK = false;
                }
                if( parameterData.getValue( "End" ).isNull() )
                {
                  String message =
                      application.getCaption( "Chart", "Start and End must be set" );

                  dateView.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
                  datesOK = false;
                }

                // has user selected a period ?
                if( e.getActionCommand().equals( "OnConfirm_ChartPeriod" ) )
                {
                  // datesOK was computed before this step. Choosing a period while a date is still
                  // empty therefore fills the dates, redisplays the view, and still returns
                  // without a chart.
                  String periodName = parameterData.stringValue( "ChartPeriod" );
                  if( periodName != null )
                  {
                    // The selected period name is turned into a start and end pair. With no
                    // selection the dates stay as they are, but the view is redisplayed anyway.
                    TimePeriod period = DateUtils.createPeriod( periodName );

                    parameterData.setValue( "Start", period.getStart() );
                    parameterData.setValue( "End", period.getEnd() );

                    // For UntilNow, the computed start is overwritten with a fixed Start value
                    // instead of the period's start.
                    if( periodName.equals( "UntilNow" ) )
                      parameterData.setValue( "Start", new Value( (byte) 4 ) );
                  }

                  dateView.redisplay();
                }
                if( !datesOK )
                  return;

                ChartResult result = null;
                if( e.getActionCommand().equals( "StartChart_" + TIME_CHART ) )
                {
                  // The chart works directly on the parameter document and the dialog view.
                  Report_DailyTrackedTime chart = new Report_DailyTrackedTime( application );
                  chart.doChart( parameterData, dateView );
                }

                // display chart
                if( result != null )
                {
                  // show chart to user
                  if( result.getValid() )
                    application.show( result.getView() );
                  else
                  {
                    View messageView = application.getViewManager().createView();
                    messageView.showError( result.getErrorMessage() );
                  }
                }

                // we have a problem with the input, show the problems in a log
                else if( parameterData.getValidity() != null )
                {
                  // Validity problems of the parameter document are shown as a log; if building or
                  // showing that log fails, the error is only logged.
                  try
                  {
                    View messageView = application.getViewManager().createView();
                    messageView.showLog( parameterData.getValidity().createLog( parameterData ) );
                  }
                  catch( Exception ex )
                  {
                    application.log( ex );
                  }
                }
              }
            }
        );

        try
        {
          // An ApplicationException from opening the dialog goes to the application's handler; any
          // other failure reaches the outer catch and is logged.
          application.showView( v );
        }
        catch( ApplicationException ex )
        {
          application.handleException( ex );
        }
      }
    }
    catch( Exception ex )
    {
      BsmLogger.logger.error( "Error while performing extra action", ex );
    }
  }

  public WorkflowProperties getWorkflowProperties()
  {
    return workflowProperties;
  }

  // --------------- Workflow actions ---------------------------------------

  /**
   * For the first runlevel, we retrieve the employee uppon who time tracking
   * confirmation is requested and restrict time tracking until the end of the
   * requested period. This means that action is only performed once, uppon the
   * first time the workflow is in running state.
   */
  public void initActions( ContextData contextData, int runlevel )
      throws WorkflowException
  {
    // restrict time only once
    if( runlevel == 1 )
    {
      try
      {
        // get data from workflow
        Application application = contextData.getApplication();
        // Here the employee comes from the calling user, whereas approvalActions and
        // rejectionActions work on the initiator.
        WorkflowUser user = contextData.getContext().getCallingUser();
        Employee employee = AbstractProjectileFunction.getEmployee( user, contextData );

        // forward values to final approvers
        contextData.persist( "employeeLink",
                             new Value( new DocumentLink( ".", "Default", "Employee", new Value( employee.getId() ) ) )
        );

        // attempt to restrict employee
        String periodName = (String) contextData.getTransientVars().get( RESTRICT_PERIOD );
        // The period named by the RestrictPeriod transient variable is computed relative to the
        // application's local time now. Its end becomes both the persisted end and the new
        // tracking limit; the employee link was persisted just before for the ballot and the final
        // approvers.
        DateTime now = application.getLocalTime().now();
        TimePeriod period = DateUtils.createPeriod( periodName, now );
        Date end = period.getEnd().getTime();
        // This persisted value is what the end ballot field, hasStarted and the chart action read
        // back later.
        contextData.persist( END_VAR, new Value( new DateTime( end ), (byte) 4 ) );
        employee.restrictTimeTracking( end );

        // store data
        employee.save();
      }
      catch( Exception ex )
      {
        // Any failure in the lookup, the restriction or the save is wrapped, so starting the
        // workflow fails as a whole.
        throw new WorkflowException( "Error restricting time trackings", ex );
      }
    }
  }

  /**
   * Approval sets the confirmation date of the initiating employee
   */
  public void approvalActions( ContextData contextData )
      throws WorkflowException
  {
    Application application = contextData.getApplication();
    DirectoryService directoryService =
        (DirectoryService) application.getComponentOfType( DirectoryService.class );

    try
    {
      WorkflowUser user = contextData.getInitiator();
      // Save failures inside the helper are only logged there. Anything else, such as a null
      // employee document, surfaces here as a WorkflowException.
      setConfirmationDateDate( application, user, directoryService );
      return;
    }
    catch( Exception ex )
    {
      throw new WorkflowException( "Cannot load workflow user", ex );
    }
  }

  public void rejectionActions( ContextData contextData )
      throws WorkflowException
  {
    WorkflowUser user = contextData.getInitiator();
    // Looked up before the try, so only failures while lifting the restriction or saving get the
    // message below.
    Employee employee = AbstractProjectileFunction.getEmployee( user, contextData );
    try
    {
      // Lifting the restriction undoes the limit set by initActions at runlevel 1.
      employee.unrestrictTimeTracking();
      employee.save();
    }
    catch( ApplicationException ex )
    {
      throw new WorkflowException( "Cannot unrestrict time tracking", ex );
    }
    catch( DatastoreException ex )
    {
      throw new WorkflowException( "Cannot unrestrict time tracking", ex );
    }
  }

  // --------------- Helpers ------------------------------------------------

  /**
   * Sets confirmation date to "now" for employee of given workflow initiator.
   */
  private static void setConfirmationDateDate( Application application, WorkflowUser user, DirectoryService directoryService )
  {
    // The initiator's real user is cast to User and mapped by the directory service to its
    // employee document; a null document throws, which approvalActions wraps.
    User u = (User) user.getRealUser();
    Document employeeDocument = directoryService.remapUser( u );

    // When hasValue reports false for ConfirmationDate, nothing is written or saved.
    if( employeeDocument.hasValue( "ConfirmationDate" ) )
    {
      employeeDocument.setValue(
          "ConfirmationDate",
          application.getLocalTime().now() );

      // Save failures are only logged, so approval still completes without the date being stored.
      try
      {
        employeeDocument.save( true );
      }
      catch( DatastoreException ex )
      {
        application.log( ex );
      }
      catch( ApplicationException ex )
      {
        application.log( ex );
      }
    }
  }

  /**
   * Returns true only when the employee document behind employeeLink exists, has a
   * TrackingRestriction, and the end does not compare greater than it. For example, an end equal
   * to the restriction gives 0 and counts as started; a later end does not.
   */
  public boolean hasStarted( Application application, Map argsMap )
  {
    try
    {
      DateTime end = (DateTime) argsMap.get( END_VAR );
      DocumentLink link = (DocumentLink) argsMap.get( "employeeLink" );

      link.setAccessControl( false );
      Document document = application.getDocument( link );
      if( document == null )
        return false;

      DateTime restrictionDate = null;
      if( document.getValue( "TrackingRestriction" ).isNull() )
        return false;

      restrictionDate = document.dateValue( "TrackingRestriction" );
      if( end.compare( restrictionDate ) > 0 )
        return false;

      return true;
    }
    catch( Exception ex )
    {
      // Any exception, such as a missing or differently typed entry in argsMap, is logged and
      // treated as not started.
      application.log( ex );
      return false;
    }
  }

  /**
   * The name of the field containing the related document, i.e. the document
   * the workflow is initiated on
   */
  @Override
  protected String getRelatedDocumentFieldName()
  {
    // Same key as the persisted employee link and the employee ballot field.
    return "employeeLink";
  }
}
