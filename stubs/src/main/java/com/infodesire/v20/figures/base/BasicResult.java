// Stand-in for the host framework's BasicResult: a figure result holding its value.
package com.infodesire.v20.figures.base;

import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.SimpleDatedValue;
import com.infodesire.v20.figures.Result;
import com.infodesire.v20.figures.ResultId;

import java.util.Date;

public class BasicResult implements Result {

  private final ResultId resultId;
  private SimpleDatedValue value;

  public BasicResult( ResultId resultId, SimpleDatedValue value ) {
    this.resultId = resultId;
    this.value = value;
  }

  public ResultId getResultId() {
    return resultId;
  }

  public SimpleDatedValue getValue() {
    return value;
  }

  /**
   * Adds the other result's number to this one's (a result without value counts as 0); the sum is
   * dated at the older of the two computations.
   */
  public void add( Result other ) {
    SimpleDatedValue otherValue = other == null ? null : other.getValue();
    if( otherValue == null || otherValue.getValue() == null || otherValue.getValue().isNull() ) {
      return;
    }
    double sum = otherValue.getValue().doubleValue();
    Date date = otherValue.getDate();
    if( value != null && value.getValue() != null && !value.getValue().isNull() ) {
      sum += value.getValue().doubleValue();
      if( value.getDate() != null && ( date == null || value.getDate().before( date ) ) ) {
        date = value.getDate();
      }
    }
    value = new SimpleDatedValue( new Value( sum ), date );
  }

}
