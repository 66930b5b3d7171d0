// Stand-in for the host framework's SnapshotValue: one field value of an in-memory entity snapshot.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public class SnapshotValue {

  private final Object value;

  public SnapshotValue( String value ) {
    this.value = value;
  }

  public SnapshotValue( double value ) {
    this.value = Double.valueOf( value );
  }

  public SnapshotValue( int value ) {
    this.value = Integer.valueOf( value );
  }

  public SnapshotValue( boolean value ) {
    this.value = Boolean.valueOf( value );
  }

  public SnapshotValue( Date value ) {
    this.value = value;
  }

  public SnapshotValue( Collection value ) {
    this.value = value;
  }

  public SnapshotValue( Entity value ) {
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
  }

  public String stringValue() {
    return value == null ? null : value.toString();
  }

  public double doubleValue() {
    return value == null ? 0 : ( (Number) value ).doubleValue();
  }

  public int intValue() {
    return value == null ? 0 : ( (Number) value ).intValue();
  }

  public boolean booleanValue() {
    return value != null && ( (Boolean) value ).booleanValue();
  }

  public Date dateValue() {
    return (Date) value;
  }

  public Date dateTimeValue() {
    return (Date) value;
  }

  public Collection collectionValue() {
    return (Collection) value;
  }

  public Entity entityValue() {
    return (Entity) value;
  }

}
