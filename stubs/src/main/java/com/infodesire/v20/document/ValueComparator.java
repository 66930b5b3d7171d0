// Stand-in for the host framework's ValueComparator: written from the callers in both parts.
package com.infodesire.v20.document;

public class ValueComparator {

}
