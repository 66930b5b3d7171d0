// Stand-in for the host framework's MappingActionExecuter: a mapping action that yields a document
// (or null when it had nothing to do).
package com.infodesire.v20.document.mapping.action;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.mapping.processor.MappingEntity;

import java.util.Map;

public abstract class MappingActionExecuter {

  public abstract Document execute();

  /** Copies the mapped fields from the custom document into the default one; true if any changed. */
  protected static boolean copyFields( MappingEntity entity, Document customDSDocument, Document defaultDSDocument ) {
    boolean changed = false;
    for ( Map.Entry<String, String> field : entity.getFields().entrySet() ) {
      Value value = customDSDocument.getValue( field.getValue() );
      if ( value == null )
        continue;
      Value old = defaultDSDocument.getValue( field.getKey() );
      if ( old == null ) {
        defaultDSDocument.addValue( field.getKey(), new Value( value ), false );
        changed = true;
      } else if ( !String.valueOf( old.stringValue() ).equals( String.valueOf( value.stringValue() ) ) ) {
        defaultDSDocument.setValue( field.getKey(), new Value( value ) );
        changed = true;
      }
    }
    return changed;
  }

}
