// Stand-in for the host framework's WorkflowConfigRealm: finds workflow configurations (by name or key)
// and workflow groups (by key) in the "WorkflowConfig" datastore.
package com.infodesire.v20.workflow;

import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.workflow.base.LazyWorkflowConfigDatastore;

public class WorkflowConfigRealm {

  private final LazyWorkflowConfigDatastore datastore;

  public WorkflowConfigRealm( LazyWorkflowConfigDatastore datastore ) {
    this.datastore = datastore;
  }

  /** A WorkflowConfig or WorkflowGroup, or null if there is none with that key (or name). */
  public Object find( WorkflowConfigRealmType type, Object key ) {
    Document document = find( type.getDocumentType(), key, type == WorkflowConfigRealmType.WORKFLOW_CONFIG );
    if ( document == null )
      return null;
    if ( type == WorkflowConfigRealmType.WORKFLOW_CONFIG )
      return new WorkflowConfig( document, this );
    return new WorkflowGroup( document );
  }

  /** The document the link points to in this datastore, or null. */
  public Document load( DocumentLink link ) {
    return find( link.getType(), link.getKey( 0 ), false );
  }

  private Document find( String documentType, Object key, boolean byName ) {
    Query query = new Query();
    query.setDocumentType( documentType );
    query.setAccessControl( false );
    CollectionDocument documents = datastore.getDatastore().query( query );
    String wanted = String.valueOf( key );
    Document named = null;
    for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
      if ( wanted.equals( String.valueOf( documents.getDocumentLink( i ).getKey( 0 ) ) ) )
        return documents.getDocument( i );
      if ( byName && named == null && wanted.equals( documents.getDocument( i ).stringValue( "Name" ) ) )
        named = documents.getDocument( i );
    }
    return named;
  }

}
