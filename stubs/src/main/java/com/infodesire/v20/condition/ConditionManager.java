// Stand-in for the host framework's ConditionManager: written from the callers in both parts.
package com.infodesire.v20.condition;

public class ConditionManager {

}
