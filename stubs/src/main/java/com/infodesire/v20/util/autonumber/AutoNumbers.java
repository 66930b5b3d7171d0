// Stand-in for the host framework's AutoNumbers: the application's auto numbers by name, each
// defined by the document Settings/AutoNumber of that name (a missing definition numbers plainly).
package com.infodesire.v20.util.autonumber;

import java.util.HashMap;
import java.util.Map;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.SimpleCompoundKey;

public class AutoNumbers {

  private final Application application;
  private final Map<SimpleCompoundKey, AutoNumber> numbers = new HashMap<SimpleCompoundKey, AutoNumber>();

  public AutoNumbers( Application application ) {
    this.application = application;
  }

  /** The auto number of that name for the client. */
  public synchronized AutoNumber get( String clientId, String name ) {
    SimpleCompoundKey key = new SimpleCompoundKey( clientId, name );
    AutoNumber n = numbers.get( key );
    if( n == null ) {
      Document definition = null;
      try {
        DocumentLink link = new DocumentLink( "Settings", "AutoNumber", new Value( name ) );
        link.setApplication( application );
        link.setAccessControl( false );
        definition = link.getDocument();
      }
      catch( RuntimeException ex ) {
        // no definition: plain running numbers
      }
      n = new AutoNumber( definition );
      numbers.put( key, n );
    }
    return n;
  }

}
