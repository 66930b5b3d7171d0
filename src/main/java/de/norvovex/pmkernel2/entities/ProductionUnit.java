/*
 * Declares an entity with an identifier, a name, a description and a collection of requirements.
 * Each is exposed through a DEFAULT_ constant, a getter, a setter and a getNull_/setNull_ pair,
 * and none of the getters declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;

public interface ProductionUnit extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Id = null;

  String getId();
  void setId( String s );
  boolean getNull_Id();
  void setNull_Id();

  String DEFAULT_Name = null;

  String getName();
  void setName( String s );
  boolean getNull_Name();
  void setNull_Name();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String s );
  boolean getNull_Description();
  void setNull_Description();

  Collection DEFAULT_Requirements = null;

  Collection getRequirements();
  void setRequirements( Collection c );
  boolean getNull_Requirements();
  void setNull_Requirements();

}
