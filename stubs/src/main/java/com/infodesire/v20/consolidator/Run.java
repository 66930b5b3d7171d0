// Stand-in for the host framework's consolidator Run: which documents a consolidation walks (their
// type and order in a datastore) and which fields it loads.
package com.infodesire.v20.consolidator;

import com.infodesire.v20.consolidator.optimizer.OptimizedIterator;
import com.infodesire.v20.document.Document;

import java.util.Iterator;
import java.util.Set;

public interface Run {

  void setLoadedFields( Set fields );

  /** The documents to walk, limited by the optimization if one is given. */
  Iterator<Document> documents( OptimizedIterator optimization );

}
