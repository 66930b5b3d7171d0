// Stand-in for the host framework's Reporting: written from the callers in both parts.
package com.infodesire.v20.report;

public interface Reporting {

}
