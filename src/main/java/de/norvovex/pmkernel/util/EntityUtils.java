/*
 * find returns the index of the first entity whose EntityAddress equals address, or -1 if none
 * does. getApplication takes the application from a document-based entity's document or from a
 * simple entity, and returns null for other entities or a missing document.
 */
package de.norvovex.pmkernel.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.simple.SimpleEntity;

import java.util.List;

public class EntityUtils {

  public static int find( List entities, EntityAddress address ) {
    for ( int i = 0; i < entities.size(); i++ ) {
      if ( new EntityAddress( (Entity) entities.get( i ) ).equals( address ) )
        return i;
    }
    return -1;
  }

  public static Application getApplication( Entity entity ) {
    if ( entity instanceof DocumentBasedEntity ) {
      Document document = ( (DocumentBasedEntity) entity ).getDocument();
      if ( document != null )
        return document.getApplication();
    }
    else if ( entity instanceof SimpleEntity ) {
      return ( (SimpleEntity) entity ).getApplication();
    }
    return null;
  }

}
