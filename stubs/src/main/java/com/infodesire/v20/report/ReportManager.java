// Stand-in for the host framework's ReportManager: written from the callers in both parts.
package com.infodesire.v20.report;

public class ReportManager {

}
