// Stand-in for the host framework's ReportDefinition: written from the callers in both parts.
package com.infodesire.v20.report;

public class ReportDefinition {

  public static class ReportColumn {
  }

}
