// Stand-in for the host framework's AbstractSnapshotEntity: base of in-memory entity copies. Their
// entity plumbing is inert: no type or realm, nothing is saved, removed or reloaded.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.gui.View;

public abstract class AbstractSnapshotEntity implements Entity {

  private IndividualAccessRights rights;
  private boolean rightsChanged;

  public String getId() {
    return null;
  }

  public void setId( String id ) {
  }

  public EntityType getEntityType() {
    return null;
  }

  public EntityRealm getRealm() {
    return null;
  }

  public boolean has( String field ) {
    return false;
  }

  public DocumentValidity checkValid() {
    return null;
  }

  public void save() {
  }

  public void save( UpdateHints updateHints ) {
  }

  public void remove() {
  }

  public void reload() {
  }

  public boolean getReadAllowed() {
    return true;
  }

  public boolean getUpdateAllowed() {
    return true;
  }

  public boolean getRemoveAllowed() {
    return false;
  }

  public String getCaption( boolean includeType ) {
    return null;
  }

  public boolean equals( Entity entity ) {
    return false;
  }

  public boolean isPersistent() {
    return false;
  }

  public View createView( Application application ) {
    return null;
  }

  public IndividualAccessRights getIndividualAccessRights() {
    return rights;
  }

  public void setIndividualAccessRights( IndividualAccessRights rights ) {
    this.rights = rights;
    rightsChanged = true;
  }

  public boolean rightsHaveChanged() {
    return rightsChanged;
  }

}
