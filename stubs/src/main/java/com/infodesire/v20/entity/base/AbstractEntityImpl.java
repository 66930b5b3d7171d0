// Stand-in for the host framework's AbstractEntityImpl: base of the generated entity classes. The
// fields live in a NamedDataSupport (a document, memory, or a master entity overlaid by a child);
// the id is the value of one field.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.gui.View;

public abstract class AbstractEntityImpl implements Entity {

  protected EntityRealm realm;
  protected EntityType entityType;
  protected NamedDataSupport data;
  protected String idField;
  private IndividualAccessRights rights;
  private boolean rightsChanged;

  public AbstractEntityImpl( EntityRealm realm, EntityType entityType, NamedDataSupport data, String idField ) {
    this.realm = realm;
    this.entityType = entityType;
    this.data = data;
    this.idField = idField;
  }

  /** An entity whose fields come from the child where it has them, else from the master. */
  public AbstractEntityImpl( AbstractEntityImpl master, AbstractEntityImpl child ) {
    this( master.realm, master.entityType, new OverlayNamedDataSupport( master.data, child.data ), master.idField );
  }

  public NamedDataSupport getData() {
    return data;
  }

  public String getId() {
    return data.stringValue( idField );
  }

  public void setId( String id ) {
    data.setValue( idField, id );
  }

  public EntityType getEntityType() {
    return entityType;
  }

  public EntityRealm getRealm() {
    return realm;
  }

  public boolean has( String field ) {
    return data.has( field );
  }

  public DocumentValidity checkValid() {
    return null;
  }

  public void save() {
    save( null );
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
    return true;
  }

  public String getCaption( boolean includeType ) {
    String id = getId();
    return includeType && entityType != null ? entityType.getName() + " " + id : id;
  }

  public boolean equals( Entity entity ) {
    return entity != null && entity.getEntityType() != null && entityType != null
      && entity.getEntityType().getName().equals( entityType.getName() ) && String.valueOf( entity.getId() ).equals( String.valueOf( getId() ) );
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

  public String toString() {
    return getCaption( true );
  }

}
