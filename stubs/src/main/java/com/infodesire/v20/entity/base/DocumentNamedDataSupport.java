// Stand-in for the host framework's DocumentNamedDataSupport: entity data read from and written to
// a document; link fields are entities of the realm.
package com.infodesire.v20.entity.base;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public class DocumentNamedDataSupport implements NamedDataSupport {

  private final AbstractEntityRealm realm;
  private final Document document;

  public DocumentNamedDataSupport( AbstractEntityRealm realm, Document document ) {
    this.realm = realm;
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  public AbstractEntityRealm getRealm() {
    return realm;
  }

  public boolean has( String field ) {
    return false;
  }

  public boolean getNull( String field ) {
    return true;
  }

  public void setNull( String field ) {
  }

  public void setValue( String field, Object value ) {
  }

  public String stringValue( String field ) {
    return null;
  }

  public double doubleValue( String field ) {
    return 0;
  }

  public int intValue( String field ) {
    return 0;
  }

  public boolean booleanValue( String field ) {
    return false;
  }

  public Date dateValue( String field ) {
    return null;
  }

  public Date dateTimeValue( String field ) {
    return null;
  }

  public Collection collectionValue( String field ) {
    return null;
  }

  public Entity entityValue( String field ) {
    return null;
  }

}
