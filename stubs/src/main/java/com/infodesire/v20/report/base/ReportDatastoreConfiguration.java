// Stand-in for the host framework's ReportDatastoreConfiguration: written from the callers in both parts.
package com.infodesire.v20.report.base;

public class ReportDatastoreConfiguration {

}
