// Stand-in for the host framework's SimpleDocumentField: a document field description held in
// itself (name, type, properties, caption), made empty or as a copy of another field.
package com.infodesire.v20.document.template.impl;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentField;
import com.infodesire.v20.locale.LocalizedString;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleDocumentField implements DocumentField {

  private String name;
  private byte type;
  private final Map<String, Value> properties = new LinkedHashMap<String, Value>();
  private LocalizedString caption;
  private String captionsCategory;

  public SimpleDocumentField() {
  }

  public SimpleDocumentField( DocumentField field ) {
    if( field == null ) return;
    this.name = field.getName();
    this.type = field.getType();
    this.properties.putAll( field.getPropertiesMap() );
    if( field instanceof SimpleDocumentField ) {
      this.caption = ( (SimpleDocumentField) field ).caption;
      this.captionsCategory = ( (SimpleDocumentField) field ).captionsCategory;
    }
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public byte getType() {
    return type;
  }

  public void setType( byte type ) {
    this.type = type;
  }

  public Value getProperty( String name ) {
    return properties.get( name );
  }

  public Map<String, Value> getPropertiesMap() {
    return properties;
  }

  public LocalizedString getCaption() {
    return caption;
  }

  public void setCaption( LocalizedString caption ) {
    this.caption = caption;
  }

  public String getCaptionsCategory() {
    return captionsCategory;
  }

  public void setCaptionsCategory( String captionsCategory ) {
    this.captionsCategory = captionsCategory;
  }

  public int getSize() {
    Value size = properties.get( "Size" );
    return size == null || size.isNull() ? Integer.MAX_VALUE : size.intValue();
  }

  public boolean isDescriptive() {
    return flag( "Descriptive", false );
  }

  public boolean isVisible() {
    return flag( "Visible", true );
  }

  /**
   * The values of the collection the field's "Collection" property names, else the links of the
   * documents that the query its "Query" property names finds (a stored query by its name), or null.
   */
  public ValueList getAvailableValues( Application application ) {
    Value collection = properties.get( "Collection" );
    Value query = properties.get( "Query" );
    if( application == null ) return null;
    if( collection != null && !collection.isNull() )
      return application.getCollectionManager().getCollection( collection.stringValue() );
    if( query == null || query.isNull() ) return null;
    return application.getQueryManager().getQueryResult( application, query.stringValue(), true ).getCollection();
  }

  public String formatAndLocalize( Application application, Value value ) {
    if( value == null || value.isNull() ) return "";
    if( type == Value.STRING && application != null && properties.get( "Collection" ) != null )
      return application.getCaption( captionsCategory != null ? captionsCategory : "Document", value.stringValue() );
    return value.toString();
  }

  private boolean flag( String property, boolean otherwise ) {
    Value v = properties.get( property );
    return v == null || v.isNull() ? otherwise : v.booleanValue();
  }

}
