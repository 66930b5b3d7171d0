/*
 * Runs a travel clearance ballot for the travel referenced from a receipt, recording progress in
 * the travel document's TravelChecked field. At runlevel 1, initActions persists the travel link
 * and marks the travel as applied for clearance. approvalActions and rejectionActions read the
 * persisted link back and set the state to cleared or clearance denied. hasStarted counts a travel
 * as started when its state is applied or cleared.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.impl.SimpleDocumentField;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.WorkflowProperties;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

/**
 * Workflow to apply for travel clearance. A travel is linked to an expense receipt.
 * Travel state is set to APPLIED if ballot is started.
 */
public class TravelApplication extends AbstractWorkflowClass
    implements ProjectileWorkflowStandards
{
  // --------------- Constructor --------------------------------------------

  public TravelApplication( Application application )
  {
    super( (Voters) application.getComponentOfType( Voters.class ) );

    // travel receipt that contains travel information
    SimpleDocumentField field;
    SimpleWorkflowField workflowField;
    // The ballot field copies the Receipt template's Travel field with Enabled switched off. Its
    // name, travel, is also the transient and persisted variable every workflow step uses.
    field = new SimpleDocumentField( application.getTemplate( "Default", "Receipt" ).getField( "Travel" ) );
    field.getPropertiesMap().put( "Enabled", new Value( false ) );
    workflowField = new SimpleWorkflowField( "travel", field );
    workflowField.setShowInBallotView( true );
    workflowField.setShowInShortMessage( true );
    workflowField.setShowInLongMessage( true );
    workflowProperties.addField( workflowField );
  }

  // --------------- Static/Instance access ---------------------------------

  public List getActions()
  {
    return extraActions;
  }

  public void performExtraAction( Action action, Ballot ballot, ContextData contextData )
  {
  }

  public WorkflowProperties getWorkflowProperties()
  {
    return workflowProperties;
  }

  // --------------- Workflow actions ---------------------------------------

  /**
   * Sets travel state to APPLIED
   */
  public void initActions( ContextData contextData, int runlevel )
      throws WorkflowException
  {
    if( runlevel == 1 )
    {
      // Persisting travel here is what lets approvalActions and rejectionActions unpersist the
      // link later; without it they change nothing.
      contextData.persistVar( "travel" );
      DocumentLink link = (DocumentLink) contextData.getTransientVars().get( "travel" );

      try
      {
        // Access control is turned off on the link before loading, as in every later lookup of the
        // travel.
        link.setAccessControl( false );
        Document document = contextData.getApplication().getDocument( link );
        // The state is stored as the enum's name string, which hasStarted parses back with
        // forName.
        document.setValue( "TravelChecked", TravelStatus.APPLIED_FOR_CLEARANCE.getName() );
        document.save( true );
      }
      catch( DataNotFoundException ex )
      {
        // A missing travel document aborts the start. Missing access is tolerated below, while
        // store and application errors abort it as well.
        throw new WorkflowException( "Cannot load travel '" + link + "'", ex );
      }
      catch( AccessException ex )
      {
        // missing access leaves the travel state unchanged
      }
      catch( DatastoreException ex )
      {
        throw new WorkflowException( "Error setting travel state to APPLIED '" + link + "'", ex );
      }
      catch( ApplicationException ex )
      {
        throw new WorkflowException( "Error setting travel state to APPLIED '" + link + "'", ex );
      }
    }
  }


  /**
   * Approves travel
   */
  public void approvalActions( ContextData contextData )
      throws WorkflowException
  {
    Application application = contextData.getApplication();
    String exceptionMessage = application.getCaption( "Workflow", "Cannot approve travel document" );

    try
    {
      Value travelLink = contextData.unpersist( "travel" );

      // Without a persisted link, approval leaves the travel untouched and still succeeds.
      if( travelLink != null && travelLink.documentLinkValue() != null )
      {
        DocumentLink link = travelLink.documentLinkValue();
        link.setAccessControl( false );
        Document travelDoc = application.getDocument( link );
        travelDoc.setValue( "TravelChecked", TravelStatus.CLEARED.getName() );
        travelDoc.save( true );
      }
    }
    catch( Exception ex )
    {
      // Every failure, including a missing travel document, is rethrown with the localized caption
      // as message.
      throw new WorkflowException( exceptionMessage, ex );
    }
  }

  /**
   * Rejects travel
   */
  public void rejectionActions( ContextData contextData )
      throws WorkflowException
  {
    Application application = contextData.getApplication();
    String exceptionMessage = application.getCaption( "Workflow", "Cannot reject travel document" );

    try
    {
      Value travelLink = contextData.unpersist( "travel" );

      // Without a persisted link, rejection leaves the travel state unchanged.
      if( travelLink != null && travelLink.documentLinkValue() != null )
      {
        DocumentLink link = travelLink.documentLinkValue();
        link.setAccessControl( false );
        Document travelDoc = application.getDocument( link );
        travelDoc.setValue( "TravelChecked", TravelStatus.CLEARANCE_DENIED.getName() );
        travelDoc.save( true );
      }
    }
    catch( Exception ex )
    {
      throw new WorkflowException( exceptionMessage, ex );
    }
  }

  // --------------- Helpers ------------------------------------------------


  public boolean hasStarted( Application application, Map argsMap )
  {
    try
    {
      DocumentLink link = (DocumentLink) argsMap.get( "travel" );

      link.setAccessControl( false );
      Document document = application.getDocument( link );

      try
      {
        // An unknown state name makes forName throw ClassNotFoundException, which counts as not
        // started. Any state other than applied or cleared also gives false.
        TravelStatus travelStatus = TravelStatus.forName( document.stringValue( "TravelChecked" ) );
        return travelStatus == TravelStatus.APPLIED_FOR_CLEARANCE
            || travelStatus == TravelStatus.CLEARED;
      }
      catch( ClassNotFoundException ex )
      {
        return false;
      }
    }
    catch( Exception ex )
    {
      // A missing link or any failure while loading is logged and reported as not started.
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
    // Matches the travel variable and the ballot field name.
    return "travel";
  }
}
