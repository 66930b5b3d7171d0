// Stand-in for the host framework's TimedActionManager2: written from the callers in both parts.
package com.infodesire.v20.timedaction;

public class TimedActionManager2 {

}
