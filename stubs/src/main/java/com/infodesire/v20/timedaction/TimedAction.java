// Stand-in for the host framework's TimedAction: written from the callers in both parts.
package com.infodesire.v20.timedaction;

public class TimedAction {

}
