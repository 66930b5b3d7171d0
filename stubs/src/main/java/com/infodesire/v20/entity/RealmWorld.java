// Stand-in for the host framework's RealmWorld: the entity realms of the server, each registered by
// the realm itself.
package com.infodesire.v20.entity;

import java.util.ArrayList;
import java.util.List;

public class RealmWorld {

  private final List<EntityRealm> realms = new ArrayList<EntityRealm>();

  public synchronized void add( EntityRealm realm ) {
    realms.add( realm );
  }

  public synchronized List<EntityRealm> getRealms() {
    return new ArrayList<EntityRealm>( realms );
  }

  /** The realm whose types include that entity type, or null. */
  public synchronized EntityRealm getRealm( EntityType type ) {
    for( EntityRealm realm : realms ) {
      if( realm.getEntityTypes().has( type.getName() ) ) {
        return realm;
      }
    }
    return null;
  }

}
