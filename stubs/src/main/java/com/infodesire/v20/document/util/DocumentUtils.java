// Stand-in for the host framework's DocumentUtils: written from the callers in both parts.
package com.infodesire.v20.document.util;

public class DocumentUtils {

}
