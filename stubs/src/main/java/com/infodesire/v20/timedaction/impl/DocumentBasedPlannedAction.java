// Stand-in for the host framework's DocumentBasedPlannedAction: written from the callers in both parts.
package com.infodesire.v20.timedaction.impl;

public class DocumentBasedPlannedAction {

}
