// Stand-in for the host framework's ExecutionContext: values a workflow keeps and the item it runs on.
package com.infodesire.v20.workflow;

import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Value;

public interface ExecutionContext {

  /** The value persisted under the key, or null. */
  Value unpersist( String key );

  /** The document the workflow or notification is about, or null. */
  DataItem getContextItem();

}
