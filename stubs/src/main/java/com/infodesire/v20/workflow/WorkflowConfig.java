// Stand-in for the host framework's WorkflowConfig: a "WorkflowConfig" document of the "WorkflowConfig"
// datastore: the workflow's name, its ballot stages ("Ballots1".."Ballots3", links to "BallotConfig"
// documents whose "Voters" link workflow groups), notifications and logging.
package com.infodesire.v20.workflow;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkflowConfig {

  private final Document document;
  private final WorkflowConfigRealm realm;

  public WorkflowConfig( Document document, WorkflowConfigRealm realm ) {
    this.document = document;
    this.realm = realm;
  }

  public Document getDocument() {
    return document;
  }

  /** The workflow this configures, named like its workflow class. */
  public String getWorkflowName() {
    return document.stringValue( "Name" );
  }

  /** The workflow groups that vote in the stage (1 to 3). */
  public List<WorkflowGroup> getBallots( int stage ) {
    List<WorkflowGroup> result = new ArrayList<WorkflowGroup>();
    for ( Iterator i = links( document, "Ballots" + stage ).iterator(); i.hasNext(); ) {
      Document ballotConfig = realm.load( (DocumentLink) i.next() );
      if ( ballotConfig != null )
        result.addAll( groups( ballotConfig, "Voters" ) );
    }
    return result;
  }

  public List<WorkflowGroup> getNotificationsOnInit() {
    return groups( document, "NotificationsOnInit" );
  }

  public List<WorkflowGroup> getNotificationsOnApproval() {
    return groups( document, "NotificationsOnApproval" );
  }

  public List<WorkflowGroup> getNotificationsOnRejection() {
    return groups( document, "NotificationsOnRejection" );
  }

  public boolean getLogOnApproval() {
    return flag( "LogOnApproval" );
  }

  public boolean getLogOnRejection() {
    return flag( "LogOnRejection" );
  }

  private boolean flag( String field ) {
    return document.hasValue( field ) && document.booleanValue( field );
  }

  private List<WorkflowGroup> groups( Document source, String field ) {
    List<WorkflowGroup> result = new ArrayList<WorkflowGroup>();
    for ( Iterator i = links( source, field ).iterator(); i.hasNext(); ) {
      WorkflowGroup group = (WorkflowGroup) realm.find( WorkflowConfigRealmType.WORKFLOW_GROUP,
          ( (DocumentLink) i.next() ).getKey( 0 ) );
      if ( group != null )
        result.add( group );
    }
    return result;
  }

  private static List<DocumentLink> links( Document source, String field ) {
    List<DocumentLink> result = new ArrayList<DocumentLink>();
    if ( source.hasValue( field ) ) {
      for ( Iterator i = source.collectionValue( field ).iterator(); i.hasNext(); ) {
        DocumentLink link = ( (Value) i.next() ).documentLinkValue();
        if ( link != null )
          result.add( link );
      }
    }
    return result;
  }

  public String toString() {
    return "WorkflowConfig " + getWorkflowName();
  }

}
