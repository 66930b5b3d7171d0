// Stand-in for the host framework's EntityAddress: an entity's type and id.
package com.infodesire.v20.entity;

public class EntityAddress {

  private final EntityType type;
  private final String id;

  public EntityAddress( EntityType type, String id ) {
    this.type = type;
    this.id = id;
  }

  public EntityAddress( Entity entity ) {
    this( entity.getEntityType(), entity.getId() );
  }

  public EntityType getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public boolean equals( Object other ) {
    if( !( other instanceof EntityAddress ) ) {
      return false;
    }
    EntityAddress address = (EntityAddress) other;
    return String.valueOf( type ).equals( String.valueOf( address.type ) ) && String.valueOf( id ).equals( String.valueOf( address.id ) );
  }

  public int hashCode() {
    return String.valueOf( type ).hashCode() * 31 + String.valueOf( id ).hashCode();
  }

  public String toString() {
    return type + "/" + id;
  }

}
