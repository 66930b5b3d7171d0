// Stand-in for the host framework's BsmActionContext: the osworkflow context of an action (transient
// variable "context"): the application, the calling user and the user manager.
package com.infodesire.v20.workflow.osworkflow;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.workflow.ActionContext;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.user.BsmUserManager;
import com.opensymphony.workflow.WorkflowContext;

public class BsmActionContext implements WorkflowContext, ActionContext {

  private final Application application;
  private final WorkflowUser callingUser;
  private final BsmUserManager userManager;
  private boolean rollbackOnly;

  public BsmActionContext( Application application, WorkflowUser callingUser, BsmUserManager userManager ) {
    this.application = application;
    this.callingUser = callingUser;
    this.userManager = userManager;
  }

  public Application getApplication() {
    return application;
  }

  public WorkflowUser getCallingUser() {
    return callingUser;
  }

  public BsmUserManager getUserManager() {
    return userManager;
  }

  public String getCaller() {
    return callingUser == null ? null : callingUser.getId();
  }

  public void setRollbackOnly() {
    rollbackOnly = true;
  }

  public boolean isRollbackOnly() {
    return rollbackOnly;
  }

}
