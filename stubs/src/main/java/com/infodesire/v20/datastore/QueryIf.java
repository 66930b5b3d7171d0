// Stand-in for the host framework's QueryIf: the query interface; Query implements it.
package com.infodesire.v20.datastore;

import com.infodesire.v20.document.Value;

public interface QueryIf {

  void setDocumentType( String type );

  String getDocumentType();

  void setType( String type );

  void addType( String type );

  void setFreetext( String freetext );

  void add( QueryExpression expression );

  void setAccessControl( boolean accessControl );

  void setSpecialProperty( String name, Value value );

}
