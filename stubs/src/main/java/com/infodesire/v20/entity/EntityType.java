// Stand-in for the host framework's EntityType: a kind of entity (its name and the class that
// implements it).
package com.infodesire.v20.entity;

public interface EntityType {

  String getName();

  Class getDefaultImplementation();

}
