// Stand-in for the host framework's ValueFormatContainer: the visual formats of template fields (by
// document type and field); a field without formats gets an empty list.
package com.infodesire.v20.document.format;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.template.DocumentTemplate;

import java.util.HashMap;
import java.util.Map;

public class ValueFormatContainer {

  private final Map<String, ValueBasedFormats> formats = new HashMap<String, ValueBasedFormats>();

  public ValueFormatContainer() {
  }

  private static String key( Object template, String field ) {
    String type = template instanceof Document ? ( (Document)template ).getType() : String.valueOf( template );
    return type + "." + field;
  }

  public synchronized ValueBasedFormats getVisualFormat( DocumentTemplate template, String field ) {
    ValueBasedFormats f = formats.get( key( template, field ) );
    if( f == null ) {
      f = new ValueBasedFormats();
      formats.put( key( template, field ), f );
    }
    return f;
  }

  public synchronized void setVisualFormat( String documentType, String field, ValueBasedFormats f ) {
    formats.put( documentType + "." + field, f );
  }

}
