// Stand-in for the host framework's Ranges: written from the callers in both parts.
package com.infodesire.v20.util.range;

public class Ranges<T> {

}
