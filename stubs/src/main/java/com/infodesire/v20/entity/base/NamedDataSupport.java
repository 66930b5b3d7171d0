// Stand-in for the host framework's NamedDataSupport: the named field values behind an entity
// (typed reads, writes, nulls and whether a field exists).
package com.infodesire.v20.entity.base;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface NamedDataSupport {

  boolean has( String field );

  boolean getNull( String field );

  void setNull( String field );

  /** Sets a field to a String, number, boolean, Date, Collection or Entity. */
  void setValue( String field, Object value );

  String stringValue( String field );

  double doubleValue( String field );

  int intValue( String field );

  boolean booleanValue( String field );

  Date dateValue( String field );

  Date dateTimeValue( String field );

  Collection collectionValue( String field );

  Entity entityValue( String field );

}
