// Stand-in for the host framework's Duration: written from the callers in both parts.
package com.infodesire.v20.util;

public class Duration {

}
