// Stand-in for the host framework's MultiCache: written from the callers in both parts.
package com.infodesire.v20.util;

public class MultiCache {

}
