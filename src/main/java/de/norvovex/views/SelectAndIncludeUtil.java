package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.util.Iterator;
import java.util.Map;

/**
 * Shows a selection list of documents from which the user picks those to include into the
 * current offer, confirmation or invoice. Checking the entries fires the given action
 * ("actionEvent:Include...") at the listener of the selection's type (AddOffer, AddConfirmation,
 * AddInvoice).
 */
public class SelectAndIncludeUtil {

  /**
   * @param action the action of the entries, e.g. "actionEvent:IncludeJobs"
   * @param selection the documents to choose from; its type names the listener
   * @param listProperties further properties of the list (e.g. AllowedDocumentType,
   *   ColumnConfig), or null
   */
  public static void show( Application application, String action, CollectionDocument selection,
      Map listProperties ) {
    selection.setProperty( "Entries", "Action_" + action.substring( action.indexOf( ':' ) + 1 ),
        new Value( action ) );
    if ( listProperties != null ) {
      for ( Iterator i = listProperties.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        selection.setProperty( "Entries", (String) entry.getKey(), (Value) entry.getValue() );
      }
    }
    View temp = application.getViewManager().createView();
    temp.setDocument( selection );
    temp.install( (byte) 0, true );
    application.showView( temp );
  }

}
