// Stand-in for the host framework's LocalizedSorting: orders values by their captions in a caption
// category (e.g. "Action"), so a list reads alphabetically in the user's language.
package com.infodesire.v20.locale;

import java.util.Comparator;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;

public class LocalizedSorting extends Sorting {

  private static final long serialVersionUID = 1L;

  private final String category;

  public LocalizedSorting( Application application, String category ) {
    super( application );
    this.category = category;
  }

  public Comparator<Value> valueComparator() {
    return new Comparator<Value>() {
      public int compare( Value a, Value b ) {
        return caption( a ).compareToIgnoreCase( caption( b ) );
      }
    };
  }

  private String caption( Value v ) {
    if( v == null || v.isNull() ) {
      return "";
    }
    String key = v.stringValue();
    String c = getApplication() == null ? null : getApplication().getCaption( category, key );
    return c == null ? key : c;
  }

}
