// Stand-in for the host framework's GUI history of a servlet application: which of its views are open.
package com.infodesire.v20.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.infodesire.v20.application.Application;

public class GuiHistoryManager {

  private final Application application;

  public GuiHistoryManager( Application application ) {
    this.application = application;
  }

  /** The most recently shown open view of that class, or null. */
  public View getView( Class<?> viewClass ) {
    Collection<View> views = getViewsImplementing( viewClass );
    return views.isEmpty() ? null : views.iterator().next();
  }

  /** The open views of that class (or implementing that interface), most recently shown first. */
  public Collection<View> getViewsImplementing( Class<?> viewClass ) {
    List<View> found = new ArrayList<View>();
    List<View> shown = new ArrayList<View>( application.getViews() );
    for( int i = shown.size() - 1; i >= 0; i-- ) {
      if( viewClass.isInstance( shown.get( i ) ) ) {
        found.add( shown.get( i ) );
      }
    }
    return found;
  }
}
