// Stand-in for the host framework's DocumentField: the description of one field of a document
// template (name, value type, properties such as Caption, Collection, Descriptive, Visible).
package com.infodesire.v20.document.template;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import java.util.Map;

public interface DocumentField {

  String getName();

  /** The value type (Value.STRING, Value.DOUBLE, ...). */
  byte getType();

  /** A property of the field, or null. */
  Value getProperty( String name );

  Map<String, Value> getPropertiesMap();

  /** The field's size (its "Size" property, the longest text it takes); Integer.MAX_VALUE if it has none. */
  int getSize();

  boolean isDescriptive();

  boolean isVisible();

  /** The values the field may take (its collection), or null. */
  ValueList getAvailableValues( Application application );

  /** A value of the field as it is shown. */
  String formatAndLocalize( Application application, Value value );

}
