// Stand-in for the host framework's DocumentValidator: checks a document's fields against their
// properties: a field with property Null "0"/false must hold a value (level 2).
package com.infodesire.v20.document;

public class DocumentValidator {

  public DocumentValidator() {
  }

  /** The validity of the fields; null if all are valid. */
  public DocumentValidity validate( Document document ) {
    DocumentValidity validity = null;
    int n = document instanceof DocumentImpl ? ( (DocumentImpl)document ).fieldCount() : document.size();
    for( int i = 0; i < n; i++ ) {
      Value nullable = document.getProperty( i, "Null" );
      if( nullable == null || nullable.isNull() || nullable.booleanValue() ) {
        continue;
      }
      Value v = document.getValue( i );
      boolean empty = v == null || v.isNull()
          || ( v.getType() == Value.STRING && v.stringValue().trim().length() == 0 )
          || ( v.getType() == Value.COLLECTION && v.collectionValue().size() == 0 );
      if( empty ) {
        if( validity == null ) {
          validity = new DocumentValidity( document, (byte)0, null );
        }
        validity.invalidateField( document.getName( i ), (byte)2, "Value required" );
      }
    }
    return validity;
  }

}
