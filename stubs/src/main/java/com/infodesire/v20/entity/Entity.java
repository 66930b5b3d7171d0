// Stand-in for the host framework's Entity: a typed business object of a realm, addressed by its
// type and id, with its access rights and persistence.
package com.infodesire.v20.entity;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.gui.View;

public interface Entity {

  String getId();

  void setId( String id );

  EntityType getEntityType();

  EntityRealm getRealm();

  /** Whether the field exists in the entity's data. */
  boolean has( String field );

  DocumentValidity checkValid();

  void save();

  void save( UpdateHints updateHints );

  void remove();

  void reload();

  boolean getReadAllowed();

  boolean getUpdateAllowed();

  boolean getRemoveAllowed();

  String getCaption( boolean includeType );

  boolean equals( Entity entity );

  boolean isPersistent();

  View createView( Application application );

  IndividualAccessRights getIndividualAccessRights();

  void setIndividualAccessRights( IndividualAccessRights rights );

  boolean rightsHaveChanged();

}
