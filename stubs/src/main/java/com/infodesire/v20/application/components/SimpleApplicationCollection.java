// Stand-in for the host framework's SimpleApplicationCollection: a value list a session holds
// under a name in its collection manager.
package com.infodesire.v20.application.components;

import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.datastore.CollectionManager;

public class SimpleApplicationCollection extends ReloadableCollection {

  protected final CollectionManager collectionManager;

  public SimpleApplicationCollection( CollectionManager collectionManager, String name ) {
    super( name );
    this.collectionManager = collectionManager;
    collectionManager.setCollection( name, this );
  }

}
