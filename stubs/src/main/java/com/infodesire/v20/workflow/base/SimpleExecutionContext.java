// Stand-in for the host framework's SimpleExecutionContext: an execution context outside a running
// workflow: a context item and values put in by the caller.
package com.infodesire.v20.workflow.base;

import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.workflow.ExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class SimpleExecutionContext implements ExecutionContext {

  private final Map<String, Value> values = new HashMap<String, Value>();
  private DataItem contextItem;

  public void setContextItem( Document contextItem ) {
    this.contextItem = contextItem == null ? null : new DocumentItem( contextItem );
  }

  public DataItem getContextItem() {
    return contextItem;
  }

  public void persist( String key, Value value ) {
    values.put( key, value );
  }

  public Value unpersist( String key ) {
    return values.get( key );
  }

  /** A document seen as a data item. */
  public static class DocumentItem implements DataItem {

    private final Document document;

    public DocumentItem( Document document ) {
      this.document = document;
    }

    public Document getDocument() {
      return document;
    }

    public String getType() {
      return document.getType();
    }

    public Value get( String name ) {
      return document.getValue( name );
    }

    public boolean has( String name ) {
      return document.has( name );
    }

    public void set( String name, Value value ) {
      document.setValue( name, value );
    }

  }

}
