// Stand-in for the host framework's ReportAccessManager: written from the callers in both parts.
package com.infodesire.v20.report.access;

public class ReportAccessManager {

}
