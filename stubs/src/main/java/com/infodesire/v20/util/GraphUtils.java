// Stand-in for the host framework's GraphUtils: graph walks over GraphNode (nodes are told apart
// by equals/hashCode).
package com.infodesire.v20.util;

import java.util.HashSet;
import java.util.Set;

public class GraphUtils {

  /** True if a cycle can be reached from the start node. */
  public static boolean hasCircle( GraphNode start ) {
    return visit( start, new HashSet<GraphNode>(), new HashSet<GraphNode>() );
  }

  private static boolean visit( GraphNode node, Set<GraphNode> onPath, Set<GraphNode> done ) {
    if( onPath.contains( node ) ) {
      return true;
    }
    if( done.contains( node ) ) {
      return false;
    }
    onPath.add( node );
    for( Object edge : node.getEdges() ) {
      if( visit( node.followEdge( edge ), onPath, done ) ) {
        return true;
      }
    }
    onPath.remove( node );
    done.add( node );
    return false;
  }

}
