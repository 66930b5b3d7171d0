// Stand-in for the host framework's consolidation result: gets every document of the run, then
// finish.
package com.infodesire.v20.consolidator.base;

import com.infodesire.v20.document.Document;

public abstract class AbstractResult {

  public abstract void iterate( Document document );

  /** Called after the last document; nothing to do unless a subclass says so. */
  public void finish() {
  }

}
