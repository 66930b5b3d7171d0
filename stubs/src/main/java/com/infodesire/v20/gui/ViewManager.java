// Stand-in for the host framework's view manager: makes views, knows which view shows which document,
// and keeps the stack of shown views (the last one shown is on top; the start's console prints it).
package com.infodesire.v20.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;

public class ViewManager {

  private static final List<View> SHOWN = new ArrayList<View>();

  private final Application application;
  private static final List<DocumentLink> LINKS = new ArrayList<DocumentLink>();
  private static final List<View> LINKED_VIEWS = new ArrayList<View>();

  public ViewManager( Application application ) {
    this.application = application;
  }

  public View createView() {
    return new View( application );
  }

  public View getViewForDocument( DocumentLink link ) {
    synchronized( SHOWN ) {
      int i = LINKS.indexOf( link );
      return i < 0 ? null : LINKED_VIEWS.get( i );
    }
  }

  public void registerViewForDocument( View view, DocumentLink link ) {
    synchronized( SHOWN ) {
      unregisterViewForDocument( null, link );
      LINKS.add( link );
      LINKED_VIEWS.add( view );
    }
  }

  /** Forgets which view shows the document (view null: whichever view). */
  public void unregisterViewForDocument( View view, DocumentLink link ) {
    synchronized( SHOWN ) {
      for( int i = LINKS.size() - 1; i >= 0; i-- ) {
        if( LINKS.get( i ).equals( link ) && ( view == null || LINKED_VIEWS.get( i ) == view ) ) {
          LINKS.remove( i );
          LINKED_VIEWS.remove( i );
        }
      }
    }
  }

  // ---- the stack of shown views

  /** Puts the view on top (moving it there if it is already shown). */
  public static void show( View view ) {
    synchronized( SHOWN ) {
      SHOWN.remove( view );
      SHOWN.add( view );
    }
  }

  /** Takes the view off the stack and forgets the document it showed. */
  public static void close( View view ) {
    synchronized( SHOWN ) {
      SHOWN.remove( view );
      for( int i = LINKED_VIEWS.size() - 1; i >= 0; i-- ) {
        if( LINKED_VIEWS.get( i ) == view ) {
          LINKS.remove( i );
          LINKED_VIEWS.remove( i );
        }
      }
    }
  }

  /** The view on top, or null. */
  public static View getCurrentView() {
    synchronized( SHOWN ) {
      return SHOWN.isEmpty() ? null : SHOWN.get( SHOWN.size() - 1 );
    }
  }

  public static List<View> getShownViews() {
    synchronized( SHOWN ) {
      return Collections.unmodifiableList( new ArrayList<View>( SHOWN ) );
    }
  }
}
