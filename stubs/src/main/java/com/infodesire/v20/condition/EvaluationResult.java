// Stand-in for the host framework's EvaluationResult: the answer of a condition with an optional
// reason and detail.
package com.infodesire.v20.condition;

import com.infodesire.v20.condition.constants.ConditionResult;

public class EvaluationResult {

  private final ConditionResult result;
  private final Object reason;
  private final Object detail;

  public EvaluationResult( ConditionResult result, Object reason, Object detail ) {
    this.result = result;
    this.reason = reason;
    this.detail = detail;
  }

  public ConditionResult getResult() {
    return result;
  }

  public Object getReason() {
    return reason;
  }

  public Object getDetail() {
    return detail;
  }

}
