// Stand-in for the host framework's chart FilterElement: one condition of a chart's data filter,
// a document field compared with a parameter of the chart (or with a fixed value), possibly
// combined with a further element or a group of elements.
//   operator: 3 "<=", 4 ">", 5 ">=", 9 "is one of" (the parameter may be a collection), -1 a
//             group; others "="
//   combine:  0 and, 1 or (with the next element or within the group)
package com.infodesire.v20.chart;

import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FilterElement {

  private final String field;
  private final String parameter;
  private final Value value;
  private final byte operator;
  private final byte combine;
  private final boolean includeSubDocuments;
  private final FilterElement next;
  private final List<FilterElement> group = new ArrayList<FilterElement>();

  public FilterElement( String field, String parameter, byte operator ) {
    this( field, parameter, null, operator, (byte) 0, false, null );
  }

  /** includeSubDocuments: documents below the chosen ones (e.g. subunits) count as chosen too. */
  public FilterElement( String field, String parameter, byte operator, boolean includeSubDocuments ) {
    this( field, parameter, null, operator, (byte) 0, includeSubDocuments, null );
  }

  public FilterElement( String field, String parameter, byte operator, byte combine, FilterElement next ) {
    this( field, parameter, null, operator, combine, false, next );
  }

  /** A condition against a fixed value. */
  public FilterElement( String field, Value value, byte operator, byte combine ) {
    this( field, null, value, operator, combine, false, null );
  }

  /** A group of elements, combined by combine. */
  public FilterElement( String field, Value value, byte operator, byte combine, Vector elements ) {
    this( field, null, value, operator, combine, false, null );
    if( elements != null ) {
      for( Object e : elements ) group.add( (FilterElement) e );
    }
  }

  private FilterElement( String field, String parameter, Value value, byte operator, byte combine,
                         boolean includeSubDocuments, FilterElement next ) {
    this.field = field;
    this.parameter = parameter;
    this.value = value;
    this.operator = operator;
    this.combine = combine;
    this.includeSubDocuments = includeSubDocuments;
    this.next = next;
  }

  public String getField() {
    return field;
  }

  public String getParameter() {
    return parameter;
  }

  public Value getValue() {
    return value;
  }

  public byte getOperator() {
    return operator;
  }

  public byte getCombine() {
    return combine;
  }

  public boolean getIncludeSubDocuments() {
    return includeSubDocuments;
  }

  public FilterElement getNext() {
    return next;
  }

  public List<FilterElement> getGroup() {
    return group;
  }

}
