// Stand-in for the host framework's consolidation Manager: performs consolidation requests. This
// host runs a request at once in the caller's thread, so the result is there before any timeout.
package com.infodesire.v20.consolidator;

import com.infodesire.v20.consolidator.base.AbstractResult;
import com.infodesire.v20.consolidator.base.SimpleRequest;

public class Manager {

  /** The result of the request; priority and timeout (ms) do not matter when it runs at once. */
  public AbstractResult waitForResult( SimpleRequest request, long priority, long timeout ) {
    return request.getConsolidator().consolidate( request.getOptimization() );
  }

}
