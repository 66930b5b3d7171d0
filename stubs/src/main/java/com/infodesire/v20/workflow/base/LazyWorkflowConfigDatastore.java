// Stand-in for the host framework's LazyWorkflowConfigDatastore: the application's "WorkflowConfig"
// datastore, looked up when first needed.
package com.infodesire.v20.workflow.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;

public class LazyWorkflowConfigDatastore {

  public static final String DATASTORE_NAME = "WorkflowConfig";

  private final Application application;
  private Datastore datastore;

  public LazyWorkflowConfigDatastore( Application application ) {
    this.application = application;
  }

  public synchronized Datastore getDatastore() {
    if ( datastore == null )
      datastore = application.getDatastore( DATASTORE_NAME );
    return datastore;
  }

}
