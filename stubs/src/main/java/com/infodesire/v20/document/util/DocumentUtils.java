// Stand-in for the host framework's DocumentUtils: helpers on documents and templates.
package com.infodesire.v20.document.util;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;

import java.util.Hashtable;
import java.util.Map;

public class DocumentUtils {

  private DocumentUtils() {
  }

  /**
   * Copies the field properties of the master to the same fields of the target (fields the target
   * lacks are skipped); true if any property of the target changed.
   */
  public static boolean inheritProperties( Document master, Document target ) {
    boolean changed = false;
    int n = master instanceof DocumentImpl ? ( (DocumentImpl)master ).fieldCount() : master.size();
    for( int i = 0; i < n; i++ ) {
      String field = master.getName( i );
      if( !target.hasValue( field ) ) {
        continue;
      }
      Hashtable props = master.getProperties( i );
      for( Object o : props.entrySet() ) {
        Map.Entry e = (Map.Entry)o;
        String name = (String)e.getKey();
        Value v = (Value)e.getValue();
        Value old = target.getProperty( field, name );
        if( old == null || !old.equals( v ) ) {
          target.setProperty( field, name, v == null ? null : new Value( v ) );
          changed = true;
        }
      }
    }
    return changed;
  }

  /** The field holding the workflow state of the template's documents (State, Status or Active); null if none. */
  public static String getStateField( DocumentTemplate template ) {
    Object t = template;
    if( !( t instanceof Document ) ) {
      return null;
    }
    Document d = (Document)t;
    for( String f : new String[] { "State", "Status", "Active" } ) {
      if( d.hasValue( f ) ) {
        return f;
      }
    }
    return null;
  }

}
