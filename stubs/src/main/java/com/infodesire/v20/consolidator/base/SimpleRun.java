// Stand-in for the host framework's SimpleRun: written from the callers in both parts.
package com.infodesire.v20.consolidator.base;

public class SimpleRun {

}
