// Stand-in for the host framework's DocumentValidator: written from the callers in both parts.
package com.infodesire.v20.document;

public class DocumentValidator {

}
