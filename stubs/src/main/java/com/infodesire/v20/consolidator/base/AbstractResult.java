// Stand-in for the host framework's consolidation result: gets every document of the run, then
// finish.
package com.infodesire.v20.consolidator.base;

import com.infodesire.v20.document.Document;

public abstract class AbstractResult {

  public abstract void iterate( Document document );

  public abstract void finish();

}
