// Stand-in for the host framework's Filter: written from the callers in both parts.
package com.infodesire.v20.chart;

public class Filter {

}
