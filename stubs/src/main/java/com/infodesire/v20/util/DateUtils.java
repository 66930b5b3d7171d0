// Stand-in for the host framework's DateUtils: written from the callers in both parts.
package com.infodesire.v20.util;

public class DateUtils {

}
