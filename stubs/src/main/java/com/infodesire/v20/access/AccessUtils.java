// Stand-in for the host framework's AccessUtils: written from the callers in both parts.
package com.infodesire.v20.access;

public class AccessUtils {

}
