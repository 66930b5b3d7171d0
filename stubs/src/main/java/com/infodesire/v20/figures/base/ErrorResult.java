// Stand-in for the host framework's ErrorResult: the result of a figure that could not be computed.
package com.infodesire.v20.figures.base;

import com.infodesire.v20.document.base.SimpleDatedValue;
import com.infodesire.v20.figures.Result;
import com.infodesire.v20.figures.ResultId;

public class ErrorResult implements Result {

  public static final ErrorResult ERROR_RESULT = new ErrorResult();

  private ErrorResult() {
  }

  public ResultId getResultId() {
    return null;
  }

  public SimpleDatedValue getValue() {
    return null;
  }

}
