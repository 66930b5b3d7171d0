// Stand-in for the host framework's StandardReport: written from the callers in both parts.
package com.infodesire.v20.report.definition;

public class StandardReport {

}
