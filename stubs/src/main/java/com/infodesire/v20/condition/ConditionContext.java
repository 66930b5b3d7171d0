// Stand-in for the host framework's ConditionContext: what a condition is evaluated on (the item
// and the session).
package com.infodesire.v20.condition;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DataItem;

public interface ConditionContext {

  DataItem getItem();

  Application getApplication();

}
