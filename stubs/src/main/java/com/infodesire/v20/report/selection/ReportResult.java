// Stand-in for the host framework's ReportResult: written from the callers in both parts.
package com.infodesire.v20.report.selection;

public class ReportResult {

}
