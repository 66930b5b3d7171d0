// Stand-in for the host framework's GUI history: which views are open (see ViewManager).
package com.infodesire.v20.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GuiHistoryManager {

  /** The most recently shown open view of that class, or null. */
  public View getView( Class<?> viewClass ) {
    List<View> shown = ViewManager.getShownViews();
    for( int i = shown.size() - 1; i >= 0; i-- ) {
      if( viewClass.isInstance( shown.get( i ) ) ) {
        return shown.get( i );
      }
    }
    return null;
  }

  /** The open views of that class (or implementing that interface), most recently shown first. */
  public Collection<View> getViewsImplementing( Class<?> viewClass ) {
    List<View> found = new ArrayList<View>();
    List<View> shown = ViewManager.getShownViews();
    for( int i = shown.size() - 1; i >= 0; i-- ) {
      if( viewClass.isInstance( shown.get( i ) ) ) {
        found.add( shown.get( i ) );
      }
    }
    return found;
  }
}
