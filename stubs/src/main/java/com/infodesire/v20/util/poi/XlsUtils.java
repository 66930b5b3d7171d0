// Stand-in for the host framework's XlsUtils: written from the callers in both parts.
package com.infodesire.v20.util.poi;

public class XlsUtils {

}
