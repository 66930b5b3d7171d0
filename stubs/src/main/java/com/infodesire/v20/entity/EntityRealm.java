// Stand-in for the host framework's EntityRealm: a set of entities over one datastore, found by
// address and made from documents.
package com.infodesire.v20.entity;

import com.infodesire.v20.document.Document;

import java.util.Collection;

public interface EntityRealm {

  EntityTypes getEntityTypes();

  /** The entity of the document, as the default implementation of its type. */
  Entity create( Document document );

  /** The entity at the address, or null. */
  Entity find( EntityAddress address );

  Entity find( EntityType type, String id );

  Collection findAll( EntityType type );

}
