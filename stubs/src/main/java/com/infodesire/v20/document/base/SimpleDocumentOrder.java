// Stand-in for the host framework's SimpleDocumentOrder: a Sorting built field by field.
package com.infodesire.v20.document.base;

import com.infodesire.v20.document.Sorting;

public class SimpleDocumentOrder extends Sorting {

  public SimpleDocumentOrder() {
    super( null );
  }

  public void addField( String field, boolean ascending, boolean nullsFirst ) {
    sort( field, ascending );
    setNullsFirst( nullsFirst );
  }

}
