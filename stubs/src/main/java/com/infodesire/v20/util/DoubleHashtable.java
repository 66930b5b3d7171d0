// Stand-in for the host framework's DoubleHashtable: written from the callers in both parts.
package com.infodesire.v20.util;

public class DoubleHashtable {

}
