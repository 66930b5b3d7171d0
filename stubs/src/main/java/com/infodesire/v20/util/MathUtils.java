// Stand-in for the host framework's MathUtils: written from the callers in both parts.
package com.infodesire.v20.util;

public class MathUtils {

}
