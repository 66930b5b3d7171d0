// Stand-in for the host framework's WorkflowGroup: a "WorkflowGroup" document of the "WorkflowConfig"
// datastore, naming who votes or is notified (a meta group and its options).
package com.infodesire.v20.workflow;

import com.infodesire.v20.document.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WorkflowGroup {

  private final Document document;

  public WorkflowGroup( Document document ) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  /** Name of the meta group (e.g. project managers, a named group, self). */
  public String getMembers() {
    return document.stringValue( "Members" );
  }

  /** Project states (values) a project must be in to count; null for all. */
  public Collection getRelevantProjectStates() {
    Collection states = values( "RelevantProjectStates" );
    return states.isEmpty() ? null : states;
  }

  public boolean getResolveDeep() {
    return document.hasValue( "ResolveDeep" ) && document.booleanValue( "ResolveDeep" );
  }

  /** Links (values) to the access groups of a named group. */
  public Collection getNamedGroups() {
    return values( "NamedGroups" );
  }

  private Collection values( String field ) {
    Collection result = new ArrayList();
    if ( document.hasValue( field ) ) {
      for ( Iterator i = document.collectionValue( field ).iterator(); i.hasNext(); )
        result.add( i.next() );
    }
    return result;
  }

  /** Field of the context item that holds the users. */
  public String getContextField() {
    return document.stringValue( "ContextField" );
  }

  public boolean getExcludeInitiator() {
    return document.hasValue( "ExcludeInitiator" ) && document.booleanValue( "ExcludeInitiator" );
  }

  public String toString() {
    return "WorkflowGroup " + document;
  }

}
