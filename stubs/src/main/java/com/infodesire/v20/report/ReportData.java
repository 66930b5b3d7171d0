// Part of the report stand-in: reads the rows (documents) of a report.
package com.infodesire.v20.report;

import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

import java.util.ArrayList;
import java.util.List;

final class ReportData {

  private ReportData() {
  }

  /** The document type, null for no document. */
  static String type( Document document ) {
    return null;
  }

  /** A template as a document. */
  static Document document( com.infodesire.v20.document.template.DocumentTemplate template ) {
    return null;
  }

  /** The field names of a document, in order. */
  static List<String> fieldNames( Document document ) {
    return new ArrayList<String>();
  }

  /** The rows of the collection. */
  static List<Document> rows( CollectionDocument data ) {
    return new ArrayList<Document>();
  }

  /** The value of a row's field: a Double for numbers, else its text ("" when empty). */
  static Object value( Document row, String field ) {
    return "";
  }

}
