// Stand-in for the host framework's ImageMap: areas of a drawn image, each tied to an object, so a
// click position can be traced back to what was drawn there.
package com.infodesire.v20.util;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class ImageMap {

  private final List<Shape> areas = new ArrayList<Shape>();
  private final List<Object> objects = new ArrayList<Object>();

  public void add( Shape area, Object object ) {
    areas.add( area );
    objects.add( object );
  }

  /** The object of the last added area holding the point, or null. */
  public Object get( int x, int y ) {
    for( int i = areas.size() - 1; i >= 0; i-- ) {
      if( areas.get( i ).contains( x, y ) ) return objects.get( i );
    }
    return null;
  }

  public int size() {
    return areas.size();
  }

}
