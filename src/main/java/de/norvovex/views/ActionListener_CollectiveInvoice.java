/*
 * For the IncludeAllInvoices command, walks the invoice links stored in the collective invoice's
 * Invoices field. Each invoice is loaded with access control off, shown in its own view, and then
 * gets the IncludeInvoice action as if a user had clicked it. Its view is then closed. A failure
 * on one invoice goes to the application's handler, and the loop moves on to the next.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * An action listener for collective invoice documents.
 */
public class ActionListener_CollectiveInvoice
      implements ExtendedActionListener
  {

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
          throws Exception
      {
        // extract dialog
        View view = (View)e.getSource();

        // extract application
        Application application = view.getApplication();

        // get document
        Document document = view.getDocument();

        // include all sub invoices
        if (e.getActionCommand().equals("IncludeAllInvoices"))
          {
            // Stays null when the field is missing or holds a null value, which skips the loop.
            com.infodesire.v20.document.Collection invoices = null;

            // in case the collective invoice already carries invoices
            if (document.getValue("Invoices") != null && !document.getValue("Invoices").isNull())
                invoices = document.collectionValue("Invoices");

            if (invoices != null && invoices.size() > 0)
              {
                // Each pass has its own try, so one invoice that fails to load does not stop the
                // others.
                for (int i = 0; i < invoices.size(); i++)
                  {
                    // get item
                    Value v = invoices.get(i);
                    // get its documentlink
                    DocumentLink link = v.documentLinkValue();
                    link.setAccessControl(false);
                    Document invoiceDocument = null;

                    // get document
                    try
                      {
                        // The invoice is read from the link whose access control was turned off
                        // just above.
                        invoiceDocument = application.getDocument(link);

                        if (invoiceDocument != null)
                          {
                            // create view for that one
                            application.showDocument(invoiceDocument);
                            // The view is found by a link to the invoice that showDocument has
                            // just opened, so the show must come first.
                            View invoiceView =
                              application.getViewManager().getViewForDocument(new DocumentLink(invoiceDocument));
                            // and emulate click on include button (close old one)
                            application.performViewAction(invoiceView, "actionEvent:IncludeInvoice");
                            // The view is closed right after the action, so each invoice's view is
                            // only open while its action runs.
                            application.close(invoiceView);
                          }
                      }
                    catch (DatastoreException ex)
                      {
                        // Errors are reported per invoice and are not passed on.
                        application.handleException(ex);
                      }
                    catch (AccessException ex)
                      {
                        application.handleException(ex);
                      }
                  }
              }
          }
      }
  }
