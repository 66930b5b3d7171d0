// Stand-in helper of the host framework's entities: the data of an entity made from a master and a
// child entity. A field the child has is read from the child, any other from the master; writes
// go to the child.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

class OverlayNamedDataSupport implements NamedDataSupport {

  private final NamedDataSupport master;
  private final NamedDataSupport child;

  OverlayNamedDataSupport( NamedDataSupport master, NamedDataSupport child ) {
    this.master = master;
    this.child = child;
  }

  private NamedDataSupport from( String field ) {
    return child.has( field ) ? child : master;
  }

  public boolean has( String field ) {
    return child.has( field ) || master.has( field );
  }

  public boolean getNull( String field ) {
    return from( field ).getNull( field );
  }

  public void setNull( String field ) {
    child.setNull( field );
  }

  public void setValue( String field, Object value ) {
    child.setValue( field, value );
  }

  public String stringValue( String field ) {
    return from( field ).stringValue( field );
  }

  public double doubleValue( String field ) {
    return from( field ).doubleValue( field );
  }

  public int intValue( String field ) {
    return from( field ).intValue( field );
  }

  public boolean booleanValue( String field ) {
    return from( field ).booleanValue( field );
  }

  public Date dateValue( String field ) {
    return from( field ).dateValue( field );
  }

  public Date dateTimeValue( String field ) {
    return from( field ).dateTimeValue( field );
  }

  public Collection collectionValue( String field ) {
    return from( field ).collectionValue( field );
  }

  public Entity entityValue( String field ) {
    return from( field ).entityValue( field );
  }

}
