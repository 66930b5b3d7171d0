// Part of the report stand-in: reads the rows (documents) of a report.
package com.infodesire.v20.report;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

final class ReportData {

  private ReportData() {
  }

  /** The rows of the collection. */
  static List<Document> rows( CollectionDocument data ) {
    List<Document> rows = new ArrayList<Document>();
    if( data == null ) return rows;
    for( int i = 0; i < data.getDocumentCount(); i++ ) rows.add( data.getDocument( i ) );
    return rows;
  }

  /** The value of a row's field: a Double for numbers, else its text as shown ("" when empty). */
  static Object value( Document row, String field ) {
    Value v = row.getValue( field );
    if( v == null || v.isNull() ) return "";
    if( v.getType() == Value.INTEGER || v.getType() == Value.DOUBLE ) return Double.valueOf( v.doubleValue() );
    String shown = row.getLocalizedValue( field );
    return shown != null ? shown : v.toString();
  }

}
