// Stand-in for the host framework's SimpleRange: written from the callers in both parts.
package com.infodesire.v20.util.range;

public class SimpleRange<T> {

}
