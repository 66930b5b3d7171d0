// Stand-in for the host framework's Reporting: marks a listener whose documents can be reported.
package com.infodesire.v20.report;

public interface Reporting {

}
