// Stand-in for the host framework's EntityUtils: the id of an entity whose key is made of several
// parts (entities by their id, dates as yyyyMMdd, the rest as text), joined by commas.
package com.infodesire.v20.entity.util;

import com.infodesire.v20.entity.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EntityUtils {

  public static String getId( Object... parts ) {
    StringBuilder id = new StringBuilder();
    for( int i = 0; i < parts.length; i++ ) {
      if( i > 0 ) {
        id.append( ',' );
      }
      Object part = parts[i];
      if( part instanceof Entity ) {
        id.append( ( (Entity) part ).getId() );
      }
      else if( part instanceof Date ) {
        id.append( new SimpleDateFormat( "yyyyMMdd" ).format( (Date) part ) );
      }
      else {
        id.append( part );
      }
    }
    return id.toString();
  }

}
