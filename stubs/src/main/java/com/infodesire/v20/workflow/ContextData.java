// Stand-in for the host framework's ContextData: what a workflow function or workflow class sees of a
// running workflow (application, transient and persisted variables, initiator, configuration).
package com.infodesire.v20.workflow;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.workflow.osworkflow.BsmActionContext;
import com.infodesire.v20.workflow.osworkflow.WorkflowRegistry;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public class ContextData implements ExecutionContext {

  private final Map transientVars;
  private final Map args;
  private final PropertySet propertySet;

  public ContextData( Map transientVars, Map args, PropertySet propertySet ) {
    this.transientVars = transientVars;
    this.args = args;
    this.propertySet = propertySet;
  }

  public BsmActionContext getContext() {
    return (BsmActionContext) transientVars.get( "context" );
  }

  public Application getApplication() {
    return getContext().getApplication();
  }

  public DirectoryService getDirectoryService() {
    return getApplication().getComponentOfType( DirectoryService.class );
  }

  public Map getTransientVars() {
    return transientVars;
  }

  public Map getArgs() {
    return args;
  }

  public PropertySet getPropertySet() {
    return propertySet;
  }

  /** The running workflow this data belongs to. */
  public WorkflowRegistry.Instance getInstance() {
    return (WorkflowRegistry.Instance) transientVars.get( WorkflowRegistry.INSTANCE_VAR );
  }

  public WorkflowUser getInitiator() {
    return getInstance().getInitiator();
  }

  public WorkflowConfig getWorkflowConfig() {
    return getInstance().getConfig();
  }

  public void setStandardApprovalRejectionNotifications( boolean send ) {
    getInstance().setStandardApprovalRejectionNotifications( send );
  }

  public void persist( String key, Value value ) {
    propertySet.setObject( key, value );
  }

  /** Persists the transient variable of that name as a value. */
  public void persistVar( String name ) {
    persist( name, WorkflowRegistry.toValue( transientVars.get( name ) ) );
  }

  public Value unpersist( String key ) {
    return propertySet.exists( key ) ? (Value) propertySet.getObject( key ) : null;
  }

  public DataItem getContextItem() {
    return getInstance().getContextItem();
  }

}
