// Stand-in for the host framework's FigureParam: what a figure is computed for (a document and a
// period, or its total, possibly accumulated over the previous periods).
package com.infodesire.v20.figures;

import com.infodesire.v20.document.Document;

import java.util.Date;

public interface FigureParam {

  /** Identifies the document and period. */
  String getId();

  Document getDocument();

  Date getDate1();

  Date getDate2();

  /** True for the figure over all time (no period). */
  boolean isTotal();

  /** True if the figure includes the periods before date1. */
  boolean isAccumulated();

}
