// Stand-in for the host framework's BasicResult: a figure result holding its value.
package com.infodesire.v20.figures.base;

import com.infodesire.v20.document.base.SimpleDatedValue;
import com.infodesire.v20.figures.Result;
import com.infodesire.v20.figures.ResultId;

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

  /** Adds the other result's value to this one. */
  public void add( Result other ) {
  }

}
