// Stand-in for the host framework's SimpleRequest: a request to the consolidation manager for one
// consolidator, optionally limited by an optimization.
package com.infodesire.v20.consolidator.base;

import com.infodesire.v20.consolidator.optimizer.OptimizedIterator;

public class SimpleRequest {

  private final AbstractConsolidator consolidator;
  private OptimizedIterator optimization;

  public SimpleRequest( AbstractConsolidator consolidator ) {
    this.consolidator = consolidator;
  }

  public AbstractConsolidator getConsolidator() {
    return consolidator;
  }

  public OptimizedIterator getOptimization() {
    return optimization;
  }

  public void setOptimization( OptimizedIterator optimization ) {
    this.optimization = optimization;
  }

}
