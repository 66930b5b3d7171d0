// Stand-in for the host framework's Run: written from the callers in both parts.
package com.infodesire.v20.consolidator;

public class Run {

}
