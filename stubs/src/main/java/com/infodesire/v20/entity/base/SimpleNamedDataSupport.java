// Stand-in for the host framework's SimpleNamedDataSupport: entity data held in memory, field by
// field; a field exists once it was set.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleNamedDataSupport implements NamedDataSupport {

  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  public synchronized boolean has( String field ) {
    return values.containsKey( field );
  }

  public synchronized boolean getNull( String field ) {
    return values.get( field ) == null;
  }

  public synchronized void setNull( String field ) {
    values.put( field, null );
  }

  public synchronized void setValue( String field, Object value ) {
    values.put( field, value );
  }

  private synchronized Object get( String field ) {
    return values.get( field );
  }

  public String stringValue( String field ) {
    Object value = get( field );
    return value == null ? null : value.toString();
  }

  public double doubleValue( String field ) {
    Object value = get( field );
    return value == null ? 0 : ( (Number) value ).doubleValue();
  }

  public int intValue( String field ) {
    Object value = get( field );
    return value == null ? 0 : ( (Number) value ).intValue();
  }

  public boolean booleanValue( String field ) {
    Object value = get( field );
    return value != null && ( (Boolean) value ).booleanValue();
  }

  public Date dateValue( String field ) {
    return (Date) get( field );
  }

  public Date dateTimeValue( String field ) {
    return (Date) get( field );
  }

  public Collection collectionValue( String field ) {
    return (Collection) get( field );
  }

  public Entity entityValue( String field ) {
    return (Entity) get( field );
  }

}
