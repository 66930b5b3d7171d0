// Stand-in for the host framework's ValueFormatContainer: written from the callers in both parts.
package com.infodesire.v20.document.format;

public class ValueFormatContainer {

}
