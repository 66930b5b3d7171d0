/*
 * Creates one CustomerwiseOccupation document for each selected row in the view document's Entries
 * and opens each in its own view. The customer link comes from the CurrentCustomer key that
 * ActionListener_Customer sets before showing the occupation list.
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

public class ActionListener_CustomerwiseOccupationGenerator implements ExtendedActionListener {
    public void actionPerformed( ActionEvent e ) throws Exception {
        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document generator = view.getDocument();

        Collection occupations = generator.collectionValue( "Entries" );
        // Read once before the loop and shared by all records created in this call; the cast fails
        // if another type sits under the key.
        DocumentLink customer = (DocumentLink) application.getData( "CurrentCustomer" );
        for ( int i = 0; i < occupations.size(); i++ ) {
            if ( occupations.isSelected( i ) ) {
                Document customerwise = application.createDocument( "CustomerwiseOccupation" );
                customerwise.setValue( "Customer", new Value( customer ) );
                customerwise.setValue( "Occupation", new Value( occupations.get( i ).documentLinkValue() ) );
                Document occ = occupations.get( i ).documentLinkValue().getDocument();
                // Occupations that cannot be loaded are skipped, so their new record is never
                // shown.
                if ( occ == null ) {
                    continue;
                }
                // External and internal hourly prices, note and description are copied from the
                // occupation as defaults that can be edited in the opened view.
                customerwise.setValue( "HourlyPrice", new Value( occ.doubleValue( "HourlyPrice" ) ) );
                customerwise.setValue( "HourlyPriceInternal", new Value( occ.doubleValue( "HourlyPriceInternal" ) ) );
                customerwise.setValue( "Note", occ.getValue( "Note" ) );
                customerwise.setValue( "Description", occ.getValue( "Description" ) );
                View temp = application.getViewManager().createView();
                temp.setDocument( customerwise );
                temp.install( (byte) 0, true );
                application.showView( temp );
            }

        }
    }
}
