// Stand-in for the host framework's Address: written from the callers in both parts.
package com.infodesire.v20.chart;

public class Address {

}
