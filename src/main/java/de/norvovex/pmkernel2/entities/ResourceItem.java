/*
 * Declares a resource record as an Entity. It holds descriptive text, an Amount and internal and
 * external prices as doubles, Start and End dates, references to an occupation and a responsible
 * party, raw Collections for units and employees, an Overlap flag and a note. The Occupation and
 * Responsible getters declare DataNotFoundException and are typed as the generic Entity.
 */
package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface ResourceItem extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Resource = null;

  String getResource();
  void setResource( String value );
  boolean getNull_Resource();
  void setNull_Resource();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  double DEFAULT_Amount = 0.0d;

  double getAmount();
  void setAmount( double value );
  boolean getNull_Amount();
  void setNull_Amount();

  /**
   * Entity here is a String property, unrelated in type to the Entity interface this record
   * extends; its accessors are getEntity and setEntity.
   */
  String DEFAULT_Entity = null;

  String getEntity();
  void setEntity( String value );
  boolean getNull_Entity();
  void setNull_Entity();

  String DEFAULT_Type = null;

  String getType();
  void setType( String value );
  boolean getNull_Type();
  void setNull_Type();

  /**
   * Occupation is typed as Entity even though an Occupation interface exists in the same package,
   * so the setter accepts any entity kind.
   */
  Entity DEFAULT_Occupation = null;

  Entity getOccupation() throws DataNotFoundException;
  void setOccupation( Entity value );
  boolean getNull_Occupation();
  void setNull_Occupation();

  double DEFAULT_PriceInternal = 0.0d;

  double getPriceInternal();
  void setPriceInternal( double value );
  boolean getNull_PriceInternal();
  void setNull_PriceInternal();

  double DEFAULT_PriceExternal = 0.0d;

  double getPriceExternal();
  void setPriceExternal( double value );
  boolean getNull_PriceExternal();
  void setNull_PriceExternal();

  Date DEFAULT_Start = null;

  Date getStart();
  void setStart( Date value );
  boolean getNull_Start();
  void setNull_Start();

  Date DEFAULT_End = null;

  Date getEnd();
  void setEnd( Date value );
  boolean getNull_End();
  void setNull_End();

  Entity DEFAULT_Responsible = null;

  Entity getResponsible() throws DataNotFoundException;
  void setResponsible( Entity value );
  boolean getNull_Responsible();
  void setNull_Responsible();

  String DEFAULT_Filiale = null;

  String getFiliale();
  void setFiliale( String value );
  boolean getNull_Filiale();
  void setNull_Filiale();

  /**
   * Unit and Employees are raw Collections, so the compiler does not check their element types.
   */
  Collection DEFAULT_Unit = null;

  Collection getUnit();
  void setUnit( Collection value );
  boolean getNull_Unit();
  void setNull_Unit();

  Collection DEFAULT_Employees = null;

  Collection getEmployees();
  void setEmployees( Collection value );
  boolean getNull_Employees();
  void setNull_Employees();

  /**
   * Overlap is a boolean defaulting to false, and getNull_Overlap is the declared way to tell
   * unset from an explicit false.
   */
  boolean DEFAULT_Overlap = false;

  boolean getOverlap();
  void setOverlap( boolean value );
  boolean getNull_Overlap();
  void setNull_Overlap();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
  /**
   * Id has a getter and setter only, with no DEFAULT_ constant or unset pair.
   */
  String getId();
  void setId( String value );

}
