// Stand-in for the host framework's AbstractConsolidator: a consolidation (its run, a key that
// tells equal consolidations apart, and the result it fills).
package com.infodesire.v20.consolidator.base;

import com.infodesire.v20.consolidator.Run;
import com.infodesire.v20.consolidator.optimizer.OptimizedIterator;

import java.util.Iterator;

public abstract class AbstractConsolidator {

  public abstract String getKey();

  public abstract Run getRun();

  protected abstract AbstractResult createResult();

  private AbstractResult result;

  /** Prepares a consolidation that the subclass walks itself: its result, made once. */
  protected void init() {
    result = createResult();
  }

  /** The result prepared by init (the subclass fills it). */
  public AbstractResult getResult() {
    return result;
  }

  /** Walks the run's documents into a new result and finishes it. */
  public AbstractResult consolidate( OptimizedIterator optimization ) {
    AbstractResult result = createResult();
    for( Iterator<com.infodesire.v20.document.Document> i = getRun().documents( optimization ); i.hasNext(); ) {
      result.iterate( i.next() );
    }
    result.finish();
    return result;
  }

}
