/*
 * Creates one CustomerwiseResourceItem document for each selected row in the view document's
 * Entries and opens each in its own view. The customer link comes from the CurrentCustomer key
 * that ActionListener_Customer sets before showing the resource item list.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_CustomerwiseResourceItemGenerator implements ExtendedActionListener {
    public void actionPerformed( ActionEvent e ) throws Exception {
        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document generator = view.getDocument();

        Collection resourceItems = generator.collectionValue( "Entries" );
        // Read once before the loop; the cast fails if another type sits under this key.
        DocumentLink customer = (DocumentLink) application.getData( "CurrentCustomer" );
        for ( int i = 0; i < resourceItems.size(); i++ ) {
            if ( resourceItems.isSelected( i ) ) {
                Document customerwise = application.createDocument( "CustomerwiseResourceItem" );
                customerwise.setValue( "Customer", new Value( customer ) );
                customerwise.setValue( "ResourceItem", new Value( resourceItems.get( i ).documentLinkValue() ) );
                Document resourceItem = resourceItems.get( i ).documentLinkValue().getDocument();
                // Unlike the other two generators, the view opens even when the resource item
                // cannot be loaded. The record then has only its Customer and ResourceItem links,
                // with no prices, note or description.
                if ( resourceItem != null ) {
                customerwise.setValue( "PriceExternal", new Value( resourceItem.doubleValue( "PriceExternal" ) ) );
                customerwise.setValue( "PriceInternal", new Value( resourceItem.doubleValue( "PriceInternal" ) ) );
                customerwise.setValue( "Note", resourceItem.getValue( "Note" ) );
                customerwise.setValue( "Description", resourceItem.getValue( "Description" ) );
                }
                // One view per selected row, so selecting three items opens three views.
                View temp = application.getViewManager().createView();
                temp.setDocument( customerwise );
                temp.install( (byte) 0, true );
                application.showView( temp );
            }

        }
    }
}
