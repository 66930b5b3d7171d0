// Stand-in for the host framework's OptimizedIterator: limits a consolidation run to documents whose
// field values lie in the given ranges.
package com.infodesire.v20.consolidator.optimizer;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.Ranges;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptimizedIterator {

  private final Map<String, Ranges<Value>> ranges = new LinkedHashMap<String, Ranges<Value>>();

  public void addRanges( String field, Ranges<Value> fieldRanges ) {
    ranges.put( field, fieldRanges );
  }

  public Map<String, Ranges<Value>> getRanges() {
    return ranges;
  }

  /** Whether the document's value of every field with ranges lies in one of them. */
  public boolean accepts( Document document ) {
    for( Map.Entry<String, Ranges<Value>> entry : ranges.entrySet() ) {
      Value value = document.hasValue( entry.getKey() ) ? document.getValue( entry.getKey() ) : null;
      boolean inside = false;
      for( Range<Value> range : entry.getValue() ) {
        if( value != null && range.contains( value ) ) {
          inside = true;
          break;
        }
      }
      if( !inside ) {
        return false;
      }
    }
    return true;
  }

}
