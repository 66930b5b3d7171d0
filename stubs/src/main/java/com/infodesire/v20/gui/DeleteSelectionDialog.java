// Stand-in for the host framework's DeleteSelectionDialog: a view that asks to delete the documents whose
// links it lists. On "OK" it deletes them (getDeleted() then holds their links), closes and tells the listener;
// "Cancel" closes and tells the listener.
package com.infodesire.v20.gui;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

public class DeleteSelectionDialog extends View {

  private final ValueList entries;
  private final ArchiveManagerContainer archives;
  private Collection deleted;

  public DeleteSelectionDialog( Application application, ExtendedActionListener listener, ValueList entries ) {
    this( application, listener, entries, null );
  }

  public DeleteSelectionDialog( Application application, ExtendedActionListener listener, ValueList entries,
      ArchiveManagerContainer archives ) {
    super( application );
    this.entries = entries;
    this.archives = archives;
    setActionListener( listener );
    setCaption( "Delete" );
    ViewComponent ok = createViewComponent( ViewComponent.BUTTON, "OK", 0, 1, 1, 1 );
    ok.setCaption( "OK" );
    ok.setOnAction( ACTION_PREFIX + "OK" );
    install( ok );
    ViewComponent cancel = createViewComponent( ViewComponent.BUTTON, "Cancel", 1, 1, 1, 1 );
    cancel.setCaption( "Cancel" );
    cancel.setOnAction( ACTION_PREFIX + "Cancel" );
    install( cancel );
  }

  /** "OK" first deletes the listed documents; "OK" and "Cancel" close the dialog; then the listener is told. */
  public void performAction( String action ) throws Exception {
    String command = action != null && action.startsWith( ACTION_PREFIX ) ? action.substring( ACTION_PREFIX.length() ) : action;
    if( "OK".equals( command ) ) {
      Collection done = new Collection( application );
      for( int i = 0; i < entries.size(); i++ ) {
        Value entry = entries.get( i );
        Document document = entry.documentLinkValue().getDocument();
        if( document != null ) {
          document.delete();
          done.add( entry );
        }
      }
      deleted = done;
    }
    // the dialog is closed when the listener hears its answer (the view below is on top again)
    if( "OK".equals( command ) || "Cancel".equals( command ) ) {
      exit();
    }
    super.performAction( action );
  }

  public ValueList getEntries() {
    return entries;
  }

  /** The links of the documents deleted on "OK" (null before). */
  public Collection getDeleted() {
    return deleted;
  }
}
