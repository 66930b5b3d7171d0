// Stand-in for the host framework's TimePeriods: written from the callers in both parts.
package com.infodesire.v20.util;

public class TimePeriods {

}
