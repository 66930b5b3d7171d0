// Stand-in for the host framework's SimpleDatedValue: a value together with the date it holds for.
package com.infodesire.v20.document.base;

import com.infodesire.v20.document.Value;

import java.util.Date;

public class SimpleDatedValue implements java.io.Serializable {

  private final Value value;
  private final Date date;

  public SimpleDatedValue( Value value, Date date ) {
    this.value = value;
    this.date = date;
  }

  public Value getValue() {
    return value;
  }

  public Date getDate() {
    return date;
  }

  public String toString() {
    return value + " (" + date + ")";
  }

}
