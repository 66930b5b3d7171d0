// Stand-in for the host framework's SimpleServerCollection: a value list the server holds under a
// name for all sessions.
package com.infodesire.v20.application.components;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.impl.ReloadableCollection;

public class SimpleServerCollection extends ReloadableCollection {

  protected final ServerCollectionManager manager;

  public SimpleServerCollection( ServerCollectionManager manager, String name ) {
    super( name );
    this.manager = manager;
    manager.setCollection( name, this );
  }

}
