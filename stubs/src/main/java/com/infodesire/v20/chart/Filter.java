// Stand-in for the host framework's chart Filter: the conditions (FilterElements) by which a
// chart selects the documents of each type from its parameters; subclasses add them.
package com.infodesire.v20.chart;

import com.infodesire.v20.application.Application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Filter {

  protected Application application;
  private final Map<String, List<FilterElement>> elements = new LinkedHashMap<String, List<FilterElement>>();

  public Filter( Application application ) {
    this.application = application;
  }

  /** Adds a condition for the documents of the type. */
  public void addFilter( String documentType, FilterElement element ) {
    List<FilterElement> list = elements.get( documentType );
    if( list == null ) {
      list = new ArrayList<FilterElement>();
      elements.put( documentType, list );
    }
    list.add( element );
  }

  /** The conditions, by document type. */
  public Map<String, List<FilterElement>> getFilters() {
    return elements;
  }

}
