// Stand-in for the host framework's ConditionResult: written from the callers in both parts.
package com.infodesire.v20.condition.constants;

public class ConditionResult {

}
