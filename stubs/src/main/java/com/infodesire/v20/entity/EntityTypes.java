// Stand-in for the host framework's EntityTypes: the entity types of a realm.
package com.infodesire.v20.entity;

import java.util.List;

public interface EntityTypes {

  EntityType get( String name ) throws ClassNotFoundException;

  List getAll();

  boolean has( String typeName );

}
