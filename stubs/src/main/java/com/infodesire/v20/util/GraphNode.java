// Stand-in for the host framework's GraphNode: a node of a directed graph, walked by GraphUtils.
package com.infodesire.v20.util;

import java.util.Collection;

public interface GraphNode {

  /** The outgoing edges. */
  Collection getEdges();

  /** The node an edge leads to. */
  GraphNode followEdge( Object edge );

}
