// Stand-in for the host framework's GraphNode: written from the callers in both parts.
package com.infodesire.v20.util;

public interface GraphNode {

}
