// Stand-in for the host framework's DocumentHelper: written from the callers in both parts.
package com.infodesire.v20.document;

public class DocumentHelper {

}
