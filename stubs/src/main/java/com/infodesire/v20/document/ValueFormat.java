// Stand-in for the host framework's ValueFormat: written from the callers in both parts.
package com.infodesire.v20.document;

public class ValueFormat {

}
