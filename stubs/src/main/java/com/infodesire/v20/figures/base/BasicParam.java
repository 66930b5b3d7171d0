// Stand-in for the host framework's BasicParam: a figure parameter given by its parts.
package com.infodesire.v20.figures.base;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.figures.FigureParam;

import java.util.Date;

public class BasicParam implements FigureParam {

  private final Document document;
  private final String documentId;
  private final Date date1;
  private final Date date2;
  private final boolean total;
  private final boolean accumulated;

  public BasicParam( Document document, String documentId, Date date1, Date date2, boolean total, boolean accumulated ) {
    this.document = document;
    this.documentId = documentId;
    this.date1 = date1;
    this.date2 = date2;
    this.total = total;
    this.accumulated = accumulated;
  }

  /** The same kind of parameter for the period of equal length that ends where this one starts. */
  public static FigureParam previousPeriod( FigureParam param ) {
    long length = param.getDate2().getTime() - param.getDate1().getTime();
    Date end = new Date( param.getDate1().getTime() - 1 );
    Date start = new Date( end.getTime() - length );
    String id = param.getId();
    int slash = id.indexOf( '@' );
    String documentId = slash < 0 ? id : id.substring( 0, slash );
    return new BasicParam( param.getDocument(), documentId, start, end, param.isTotal(), param.isAccumulated() );
  }

  public String getId() {
    return total ? documentId + "@total" : documentId + "@" + date1.getTime() + "-" + date2.getTime() + ( accumulated ? "+" : "" );
  }

  public Document getDocument() {
    return document;
  }

  public Date getDate1() {
    return date1;
  }

  public Date getDate2() {
    return date2;
  }

  public boolean isTotal() {
    return total;
  }

  public boolean isAccumulated() {
    return accumulated;
  }

}
