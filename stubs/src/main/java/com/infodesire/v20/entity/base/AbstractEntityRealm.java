// Stand-in for the host framework's AbstractEntityRealm: a realm of entities over one datastore;
// an entity is the default implementation of its type, made from the document it lives in.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityAddress;
import com.infodesire.v20.entity.EntityRealm;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;
import com.infodesire.v20.entity.RealmWorld;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractEntityRealm implements EntityRealm {

  protected final Datastore datastore;
  protected final RealmWorld world;
  protected final EntityTypes entityTypes;

  public AbstractEntityRealm( Datastore datastore, RealmWorld world, EntityTypes entityTypes ) {
    this.datastore = datastore;
    this.world = world;
    this.entityTypes = entityTypes;
    if( world != null ) {
      world.add( this );
    }
  }

  public Datastore getDatastore() {
    return datastore;
  }

  public EntityTypes getEntityTypes() {
    return entityTypes;
  }

  /** The entity of that type over the document (via the type's constructor (EntityRealm, Document)). */
  public Entity create( EntityType type, Document document ) {
    Class implementation = type.getDefaultImplementation();
    if( implementation == null ) {
      throw new ApplicationException( "No implementation for entity type '" + type.getName() + "'" );
    }
    try {
      Constructor constructor = implementation.getConstructor( EntityRealm.class, Document.class );
      return (Entity) constructor.newInstance( this, document );
    }
    catch( ReflectiveOperationException ex ) {
      throw new ApplicationException( "Cannot create entity of type '" + type.getName() + "'", ex );
    }
  }

  /** The entity of the document, as the default implementation of the document's type. */
  public Entity create( Document document ) {
    try {
      return create( entityTypes.get( document.getType() ), document );
    }
    catch( ClassNotFoundException ex ) {
      throw new ApplicationException( "No entity type '" + document.getType() + "'", ex );
    }
  }

  public Entity find( EntityAddress address ) {
    return find( address.getType(), address.getId() );
  }

  /** The entity of that type and id in the realm's datastore, or null. */
  public Entity find( EntityType type, String id ) {
    if( id == null || !datastore.exists( type.getName(), id ) ) {
      return null;
    }
    return create( type, datastore.load( type.getName(), id ) );
  }

  /** All entities of the type in the realm's datastore. */
  public Collection findAll( EntityType type ) {
    List<Entity> result = new ArrayList<Entity>();
    for( Document document : datastore.query( Query.create( false, type.getName() ) ) ) {
      result.add( create( type, document ) );
    }
    return result;
  }

}
