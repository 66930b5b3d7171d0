// Stand-in for the host framework's DocumentImpl: written from the callers in both parts.
package com.infodesire.v20.document;

public class DocumentImpl {

}
