// Stand-in for the host framework's SimpleSelectorView: a view that lists the entries of a value list for
// the user to select some; its OK and Cancel buttons send their commands ("OK"/"Cancel" unless named
// otherwise) to the listener, which reads the selection from getCollection().getSelected().
package com.infodesire.v20.gui;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.ValueList;

public class SimpleSelectorView extends View {

  private final Collection collection;

  public SimpleSelectorView( Application application, ValueList list, String caption,
      ExtendedActionListener listener ) {
    this( application, list, caption, listener, "OK", "Cancel", null );
  }

  public SimpleSelectorView( Application application, ValueList list, String caption,
      ExtendedActionListener listener, String okCommand, String cancelCommand, String extraCommand ) {
    super( application );
    this.collection = list instanceof Collection ? (Collection) list : new Collection( list );
    for( int i = 0; i < collection.size(); i++ ) {
      ViewComponent entry = createViewComponent( ViewComponent.LABEL, "Entry_" + i, 0, i + 2, 2, 1 );
      entry.setCaption( String.valueOf( collection.get( i ) ) );
      install( entry );
    }
    setCaption( caption );
    setActionListener( listener );
    ViewComponent ok = createViewComponent( ViewComponent.BUTTON, okCommand, 0, 1, 1, 1 );
    ok.setCaption( "OK" );
    ok.setOnAction( ACTION_PREFIX + okCommand );
    install( ok );
    ViewComponent cancel = createViewComponent( ViewComponent.BUTTON, cancelCommand, 1, 1, 1, 1 );
    cancel.setCaption( "Cancel" );
    cancel.setOnAction( ACTION_PREFIX + cancelCommand );
    install( cancel );
  }

  /** The entries offered, with the user's selection. */
  public Collection getCollection() {
    return collection;
  }

  /** Selects (or unselects) the entry with that number. */
  public void select( int index, boolean selected ) {
    collection.setSelected( index, selected );
  }
}
