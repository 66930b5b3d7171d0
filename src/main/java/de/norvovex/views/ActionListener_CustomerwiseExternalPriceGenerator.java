/*
 * Creates one CustomerwiseExternalPrice document for each selected row in the view document's
 * Entries and opens each in its own view. The customer link comes from the CurrentCustomer key
 * that ActionListener_Customer sets before showing the employee list.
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

public class ActionListener_CustomerwiseExternalPriceGenerator implements ExtendedActionListener {
    public void actionPerformed( ActionEvent e ) throws Exception {
        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document generator = view.getDocument();

        Collection employees = generator.collectionValue( "Entries" );
        // This is read once before the loop; the cast fails if something other than a DocumentLink
        // sits under this key.
        DocumentLink customer = (DocumentLink) application.getData( "CurrentCustomer" );
        for ( int i = 0; i < employees.size(); i++ ) {
            if ( employees.isSelected( i ) ) {
                Document customerwise = application.createDocument( "CustomerwiseExternalPrice" );
                customerwise.setValue( "Customer", new Value( customer ) );
                customerwise.setValue( "Employee", new Value( employees.get( i ).documentLinkValue() ) );
                Document employeeDoc = employees.get( i ).documentLinkValue().getDocument();
                // When the employee document cannot be loaded, the record is created but never
                // shown. Otherwise the employee's ExternalPrice becomes the HourlyPrice, and its
                // Function is copied.
                if ( employeeDoc != null ) {


                    customerwise.setValue( "HourlyPrice", new Value( employeeDoc.doubleValue( "ExternalPrice" ) ) );
                    customerwise.setValue( "Function", employeeDoc.getValue( "Function" ) );
                    View temp = application.getViewManager().createView();
                    temp.setDocument( customerwise );
                    temp.install( (byte) 0, true );
                    application.showView( temp );
                }

            }

        }
    }
}
