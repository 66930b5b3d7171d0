// Stand-in for the host framework's WorkflowProperties: the fields a workflow shows on ballots and in messages.
package com.infodesire.v20.workflow;

import com.infodesire.v20.workflow.base.SimpleWorkflowField;

import java.util.ArrayList;
import java.util.List;

public class WorkflowProperties {

  private final List<SimpleWorkflowField> fields = new ArrayList<SimpleWorkflowField>();

  public void addField( SimpleWorkflowField field ) {
    fields.add( field );
  }

  public List<SimpleWorkflowField> getFields() {
    return fields;
  }

  public SimpleWorkflowField getField( String name ) {
    for ( SimpleWorkflowField field : fields ) {
      if ( field.getName().equals( name ) )
        return field;
    }
    return null;
  }

}
