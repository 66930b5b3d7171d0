package de.norvovex.pmkernel2.entities;

import java.util.Collection;
import java.util.Date;

/**
 * An appointment shown to the users it lists.
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface TimeEntry extends com.infodesire.v20.entity.Entity {

  String DEFAULT_Name = null;

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  Date DEFAULT_Date = null;

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  Date DEFAULT_DateEnd = null;

  Date getDateEnd();
  void setDateEnd( Date value );
  boolean getNull_DateEnd();
  void setNull_DateEnd();

  Collection DEFAULT_Users = null;

  Collection getUsers();
  void setUsers( Collection value );
  boolean getNull_Users();
  void setNull_Users();

}
