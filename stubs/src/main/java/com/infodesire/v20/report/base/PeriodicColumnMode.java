// Stand-in for the host framework's PeriodicColumnMode: written from the callers in both parts.
package com.infodesire.v20.report.base;

public class PeriodicColumnMode {

}
