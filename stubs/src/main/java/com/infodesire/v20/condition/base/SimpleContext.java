// Stand-in for the host framework's SimpleContext: a condition context given by the session, the
// item and a parent context (or null).
package com.infodesire.v20.condition.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.condition.ConditionContext;
import com.infodesire.v20.document.DataItem;

public class SimpleContext implements ConditionContext {

  private final Application application;
  private final DataItem item;
  private final ConditionContext parent;

  public SimpleContext( Application application, DataItem item, ConditionContext parent ) {
    this.application = application;
    this.item = item;
    this.parent = parent;
  }

  public DataItem getItem() {
    return item;
  }

  public Application getApplication() {
    return application;
  }

  public ConditionContext getParent() {
    return parent;
  }

}
