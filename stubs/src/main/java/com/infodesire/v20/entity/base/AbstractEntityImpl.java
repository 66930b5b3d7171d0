// Stand-in for the host framework's AbstractEntityImpl: base of the generated entity classes. The
// fields live in a NamedDataSupport (a document, memory, or a master entity overlaid by a child);
// the id is the value of one field.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.UpdateHints;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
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

  /** The document the entity lives in, or null if its data is not a document's. */
  public Document getDocument() {
    return data instanceof DocumentNamedDataSupport ? ( (DocumentNamedDataSupport) data ).getDocument() : null;
  }

  private int access() {
    Document document = getDocument();
    return document == null ? 5 : document.getAccess();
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

  /** What is wrong with the entity's document (null if nothing, or if it has no document). */
  public DocumentValidity checkValid() {
    Document document = getDocument();
    return document == null ? null : new DocumentValidator().validate( document );
  }

  public void save() {
    save( null );
  }

  /** Saves the entity's document (nothing to save for data in memory). */
  public void save( UpdateHints updateHints ) {
    Document document = getDocument();
    if( document != null ) {
      document.save( true );
    }
  }

  public void remove() {
    Document document = getDocument();
    if( document != null ) {
      document.delete();
    }
  }

  public void reload() {
    Document document = getDocument();
    if( document != null ) {
      document.reload();
    }
  }

  /** Reading needs access 2, changing 3, removing 4 (data in memory allows everything). */
  public boolean getReadAllowed() {
    return access() >= 2;
  }

  public boolean getUpdateAllowed() {
    return access() >= 3;
  }

  public boolean getRemoveAllowed() {
    return access() >= 4;
  }

  public String getCaption( boolean includeType ) {
    Document document = getDocument();
    if( document != null ) {
      return document.getDisplayName( includeType );
    }
    String id = getId();
    return includeType && entityType != null ? entityType.getName() + " " + id : id;
  }

  public boolean equals( Entity entity ) {
    return entity != null && entity.getEntityType() != null && entityType != null
      && entity.getEntityType().getName().equals( entityType.getName() ) && String.valueOf( entity.getId() ).equals( String.valueOf( getId() ) );
  }

  /** Whether the entity's document is stored (a new document is not). */
  public boolean isPersistent() {
    Document document = getDocument();
    return document != null && document.getState() != 0;
  }

  /** A view showing the entity's document (null without one). */
  public View createView( Application application ) {
    Document document = getDocument();
    return document == null ? null : application.getViewManager().newView( document.getType(), document );
  }

  /** The rights of the entity's document, or the ones set on the entity. */
  public IndividualAccessRights getIndividualAccessRights() {
    Document document = getDocument();
    return rights == null && document != null ? AccessManager.getRights( document, true ) : rights;
  }

  public void setIndividualAccessRights( IndividualAccessRights rights ) {
    this.rights = rights;
    rightsChanged = true;
    Document document = getDocument();
    if( document != null ) {
      document.setAccessRights( null );
      document.setProperty( "AccessRights", Value.create( rights.toString() ) );
    }
  }

  public boolean rightsHaveChanged() {
    return rightsChanged;
  }

  public String toString() {
    return getCaption( true );
  }

}
