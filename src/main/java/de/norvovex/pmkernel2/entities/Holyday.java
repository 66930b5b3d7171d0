/*
 * Declares the accessor contract of a Holyday entry: a DateBegin and DateEnd range, a Filiale
 * string, a Description, a HalfDay flag and a Note, each with getX/setX and a getNull_/setNull_
 * pair.
 */
package de.norvovex.pmkernel2.entities;

/**
 * Every property follows one pattern: a DEFAULT_ constant, a getter, a setter, and
 * getNull_/setNull_ to read and set the unset state.
 */
public interface Holyday extends com.infodesire.v20.entity.Entity {

  java.util.Date DEFAULT_DateBegin = null;

  java.util.Date getDateBegin();
  void setDateBegin( java.util.Date value );
  boolean getNull_DateBegin();
  void setNull_DateBegin();

  String DEFAULT_Filiale = null;

  String getFiliale();
  void setFiliale( java.lang.String value );
  boolean getNull_Filiale();
  void setNull_Filiale();

  String DEFAULT_Description = null;

  String getDescription();
  void setDescription( java.lang.String value );
  boolean getNull_Description();
  void setNull_Description();

  /**
   * DateEnd is declared apart from DateBegin, and no order between them is enforced here.
   */
  java.util.Date DEFAULT_DateEnd = null;

  java.util.Date getDateEnd();
  void setDateEnd( java.util.Date value );
  boolean getNull_DateEnd();
  void setNull_DateEnd();

  /**
   * HalfDay defaults to false, so getNull_HalfDay is needed to tell an unset flag from false.
   */
  boolean DEFAULT_HalfDay = false;

  boolean getHalfDay();
  void setHalfDay( boolean value );
  boolean getNull_HalfDay();
  void setNull_HalfDay();

  String DEFAULT_Note = null;

  String getNote();
  void setNote( java.lang.String value );
  boolean getNull_Note();
  void setNull_Note();
  String getId();
  void setId( String id );

}
