// Stand-in for the host framework's PlannedAction: written from the callers in both parts.
package com.infodesire.v20.timedaction;

public class PlannedAction {

}
