// Stand-in for the host framework's SoftHashMap: written from the callers in both parts.
package com.infodesire.v20.util.collections;

public class SoftHashMap {

}
