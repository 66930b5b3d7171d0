// Stand-in for the host framework's DocumentActionAccessManager: written from the callers in both parts.
package com.infodesire.v20.document.access;

public class DocumentActionAccessManager {

}
