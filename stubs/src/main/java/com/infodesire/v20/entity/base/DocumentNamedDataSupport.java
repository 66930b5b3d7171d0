// Stand-in for the host framework's DocumentNamedDataSupport: entity data read from and written to
// a document. A link field is an entity of the realm (the linked document), a collection field the
// list of its values (links to the realm's entity types as those entities).
package com.infodesire.v20.entity.base;

import com.infodesire.v20.datastore.Datastores;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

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

  private Value value( String field ) {
    return document.hasValue( field ) ? document.getValue( field ) : null;
  }

  public boolean has( String field ) {
    return document.hasValue( field );
  }

  public boolean getNull( String field ) {
    Value value = value( field );
    return value == null || value.isNull();
  }

  public void setNull( String field ) {
    Value value = value( field );
    if( value != null ) {
      value.setNull();
    }
  }

  /** Sets the field; an entity is stored as the link to its document, a collection as a list of values. */
  public void setValue( String field, Object value ) {
    if( value == null ) {
      setNull( field );
    }
    else if( value instanceof Entity ) {
      document.setValue( field, linkOf( (Entity) value ) );
    }
    else if( value instanceof String ) {
      document.setValue( field, (String) value );
    }
    else if( value instanceof Boolean ) {
      document.setValue( field, ( (Boolean) value ).booleanValue() );
    }
    else if( value instanceof Integer ) {
      document.setValue( field, ( (Integer) value ).intValue() );
    }
    else if( value instanceof Number ) {
      document.setValue( field, ( (Number) value ).doubleValue() );
    }
    else if( value instanceof Date ) {
      document.setValue( field, new DateTime( (Date) value ) );
    }
    else if( value instanceof ValueList ) {
      document.setValue( field, (ValueList) value );
    }
    else if( value instanceof Collection ) {
      ValueListImpl values = new ValueListImpl();
      for( Iterator i = ( (Collection) value ).iterator(); i.hasNext(); ) {
        Object element = i.next();
        values.add( element instanceof Entity ? new Value( linkOf( (Entity) element ) ) : (Value) element );
      }
      document.setValue( field, values );
    }
    else {
      document.setValue( field, String.valueOf( value ) );
    }
  }

  private DocumentLink linkOf( Entity entity ) {
    if( entity instanceof AbstractEntityImpl && ( (AbstractEntityImpl) entity ).getData() instanceof DocumentNamedDataSupport ) {
      return new DocumentLink( ( (DocumentNamedDataSupport) ( (AbstractEntityImpl) entity ).getData() ).getDocument() );
    }
    return new DocumentLink( realm.getDatastore().getName(), entity.getEntityType().getName(), Value.create( entity.getId() ) );
  }

  public String stringValue( String field ) {
    return getNull( field ) ? null : document.stringValue( field );
  }

  public double doubleValue( String field ) {
    return getNull( field ) ? 0 : document.doubleValue( field );
  }

  public int intValue( String field ) {
    return getNull( field ) ? 0 : document.intValue( field );
  }

  public boolean booleanValue( String field ) {
    return !getNull( field ) && document.booleanValue( field );
  }

  /** The field's date; a date-time field's keeps its time of day (an entity's Date is a point in time). */
  public Date dateValue( String field ) {
    Value value = getNull( field ) ? null : value( field );
    DateTime date = value == null ? null : value.getType() == Value.DATETIME ? value.dateTimeValue() : value.dateValue();
    return date == null ? null : date.getTime();
  }

  public Date dateTimeValue( String field ) {
    DateTime date = getNull( field ) ? null : value( field ).dateTimeValue();
    return date == null ? null : date.getTime();
  }

  /** The collection's values; a link to a document of one of the realm's entity types is that entity. */
  public Collection collectionValue( String field ) {
    List<Object> result = new ArrayList<Object>();
    if( !getNull( field ) ) {
      for( Value element : value( field ).collectionValue() ) {
        DocumentLink link = element.getType() == Value.DOCUMENTLINK ? element.documentLinkValue() : null;
        boolean entity = link != null && !link.isNullLink() && realm.getEntityTypes().has( link.getDocumentType() );
        result.add( entity ? realm.create( Datastores.resolve( document.getApplication(), link ) ) : element );
      }
    }
    return result;
  }

  /** The entity of the linked document (in the realm of its type), or null if the link is empty. */
  public Entity entityValue( String field ) {
    if( getNull( field ) ) {
      return null;
    }
    DocumentLink link = value( field ).documentLinkValue();
    if( link == null || link.isNullLink() ) {
      return null;
    }
    AbstractEntityRealm owner = realm;
    for( int i = 0; !owner.getEntityTypes().has( link.getDocumentType() ) && realm.world != null && i < realm.world.getRealms().size(); i++ ) {
      if( realm.world.getRealms().get( i ).getEntityTypes().has( link.getDocumentType() ) ) {
        owner = (AbstractEntityRealm) realm.world.getRealms().get( i );
      }
    }
    return owner.create( Datastores.resolve( document.getApplication(), link ) );
  }

}
