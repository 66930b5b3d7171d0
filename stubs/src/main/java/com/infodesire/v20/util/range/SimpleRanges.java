// Stand-in for the host framework's SimpleRanges: written from the callers in both parts.
package com.infodesire.v20.util.range;

public class SimpleRanges<T> {

}
