// Stand-in for the host framework's WorkflowConfigRealmType: the kinds of workflow configuration entities.
package com.infodesire.v20.workflow;

public class WorkflowConfigRealmType {

  public static final WorkflowConfigRealmType WORKFLOW_CONFIG = new WorkflowConfigRealmType( "WorkflowConfig" );
  public static final WorkflowConfigRealmType WORKFLOW_GROUP = new WorkflowConfigRealmType( "WorkflowGroup" );

  private final String documentType;

  private WorkflowConfigRealmType( String documentType ) {
    this.documentType = documentType;
  }

  /** Document type of the entities of this kind in the "WorkflowConfig" datastore. */
  public String getDocumentType() {
    return documentType;
  }

  public String toString() {
    return documentType;
  }

}
