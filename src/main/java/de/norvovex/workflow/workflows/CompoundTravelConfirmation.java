package de.norvovex.workflow.workflows;

import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.Travel;
import de.norvovex.workflow.util.Voters;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Workflow to confirm all travels of an employee in a period at once. The starter sets the chosen
 * travels to CHECKING and passes "employee", "startDate" and "endDate". On approval the employee's
 * travels in CHECKING that overlap the period are set to CHECKED_AND_CONFIRMED, on rejection to
 * CHECKED_BUT_REJECTED.
 */
public class CompoundTravelConfirmation extends AbstractWorkflowClass
    implements ProjectileWorkflowStandards
{
  /** Variable name for the employee */
  public static final String EMPLOYEE_VAR = "employee";

  // --------------- Constructor --------------------------------------------

  public CompoundTravelConfirmation( Application application )
  {
    super( (Voters) application.getComponentOfType( Voters.class ) );

    SimpleDocumentField field;
    SimpleWorkflowField workflowField;

    // employee whose travels are to be confirmed
    field = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "Employee" ) );
    field.getPropertiesMap().put( "Enabled", new Value( false ) );
    workflowField = new SimpleWorkflowField( EMPLOYEE_VAR, field );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );
    workflowProperties.addField( workflowField );

    // period of the travels
    field = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "BeginDatePlanning" ) );
    field.getPropertiesMap().put( "Enabled", new Value( false ) );
    field.setCaption( new LocalizedString( "Document", "Start" ) );
    workflowField = new SimpleWorkflowField( START_DATE_VAR, field );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );
    workflowProperties.addField( workflowField );

    field = new SimpleDocumentField( application.getTemplate( "Default", "Job" ).getField( "EndDatePlanning" ) );
    field.getPropertiesMap().put( "Enabled", new Value( false ) );
    field.setCaption( new LocalizedString( "Document", "End" ) );
    workflowField = new SimpleWorkflowField( END_DATE_VAR, field );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );
    workflowProperties.addField( workflowField );

    setMessagePattern(
        application.getCaption( "Application", "For" ) + " $" + EMPLOYEE_VAR
        + " " + application.getCaption( "Application", "From" ) + " $" + START_DATE_VAR
        + " " + application.getCaption( "Application", "To" ) + " $" + END_DATE_VAR );
  }

  // --------------- Static/Instance access ---------------------------------

  public List getActions()
  {
    return extraActions;
  }

  /**
   * This workflow registers no extra actions, so there is nothing to perform.
   */
  public void performExtraAction( Action action, Ballot ballot, ContextData contextData )
  {
  }

  public WorkflowProperties getWorkflowProperties()
  {
    return workflowProperties;
  }

  // --------------- Workflow actions ---------------------------------------

  /**
   * Keeps employee and period for the approval and rejection.
   */
  public void initActions( ContextData contextData, int runlevel )
      throws WorkflowException
  {
    if( runlevel == 1 )
    {
      Map vars = contextData.getTransientVars();
      contextData.persistVar( EMPLOYEE_VAR );
      contextData.persist( START_DATE_VAR, new Value( new DateTime( (Date) vars.get( START_DATE_VAR ) ), (byte) 4 ) );
      contextData.persist( END_DATE_VAR, new Value( new DateTime( (Date) vars.get( END_DATE_VAR ) ), (byte) 4 ) );
    }
  }

  public void approvalActions( ContextData contextData )
      throws WorkflowException
  {
    Application application = contextData.getApplication();
    setTravelStatus( contextData, TravelStatus.CHECKED_AND_CONFIRMED,
                     application.getCaption( "Workflow", "Cannot approve travel document" ) );
  }

  public void rejectionActions( ContextData contextData )
      throws WorkflowException
  {
    Application application = contextData.getApplication();
    setTravelStatus( contextData, TravelStatus.CHECKED_BUT_REJECTED,
                     application.getCaption( "Workflow", "Cannot reject travel document" ) );
  }

  // --------------- Helpers ------------------------------------------------

  /**
   * Sets the state of the employee's travels in CHECKING that overlap the period.
   */
  private static void setTravelStatus( ContextData contextData, TravelStatus status, String exceptionMessage )
      throws WorkflowException
  {
    Application application = contextData.getApplication();
    try
    {
      Value employee = contextData.unpersist( EMPLOYEE_VAR );
      Value start = contextData.unpersist( START_DATE_VAR );
      Value end = contextData.unpersist( END_DATE_VAR );
      if( employee == null || employee.documentLinkValue() == null )
        return;

      Query query = new Query();
      query.setDocumentType( "Travel" );
      query.setAccessControl( false );
      query.add( Query.exp( "Employee", "=", new Value( employee.documentLinkValue() ) ) );
      query.add( Query.exp( "TravelChecked", "=", new Value( TravelStatus.CHECKING.getName() ) ) );
      QueryExpression interval = Travel.getTravelIntervalQuery(
          start == null ? null : start.dateTimeValue(), end == null ? null : end.dateTimeValue() );
      if( interval != null )
        query.add( interval );

      CollectionDocument travels = application.performQuery( query );
      for( int i = 0; i < travels.getDocumentCount(); i++ )
      {
        Document travel = travels.getDocument( i );
        travel.setValue( "TravelChecked", status.getName() );
        travel.save( true );
      }
    }
    catch( Exception ex )
    {
      throw new WorkflowException( exceptionMessage, ex );
    }
  }

  /**
   * Reports the workflow as started from the employee's travels in the period, as a travel
   * confirmation reads its travel: once they are all CHECKED_AND_CONFIRMED. CHECKING does not
   * count here, as the starter sets the chosen travels to CHECKING before it starts the workflow.
   * No travel, or an error, returns false.
   */
  public boolean hasStarted( Application application, Map argsMap )
  {
    try
    {
      Query query = new Query();
      query.setDocumentType( "Travel" );
      query.setAccessControl( false );
      query.add( Query.exp( "Employee", "=", new Value( (DocumentLink) argsMap.get( EMPLOYEE_VAR ) ) ) );
      QueryExpression interval = Travel.getTravelIntervalQuery(
          new DateTime( (Date) argsMap.get( START_DATE_VAR ) ), new DateTime( (Date) argsMap.get( END_DATE_VAR ) ) );
      if( interval != null )
        query.add( interval );
      CollectionDocument travels = application.performQuery( query );
      for( int i = 0; i < travels.getDocumentCount(); i++ )
      {
        if( TravelStatus.forName( travels.getDocument( i ).stringValue( "TravelChecked" ) ) != TravelStatus.CHECKED_AND_CONFIRMED )
          return false;
      }
      return travels.getDocumentCount() > 0;
    }
    catch( Exception ex )
    {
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
    return EMPLOYEE_VAR;
  }
}
