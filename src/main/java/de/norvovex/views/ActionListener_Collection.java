/*
 * Handles commands from a collection view, which work on the view document's Entries collection.
 * Commands with the export prefix wrap all entries in a new, uncaptioned collection document and
 * pass it to the working-time or customer export routine. DeleteSelected takes the selected
 * entries, returns at once when there are none, and opens a deletion dialog. An inner listener
 * waits for that dialog's "OK" and then removes the entries the dialog reports as deleted from the
 * then-current view's Entries, before redisplaying it.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.gui.DeleteSelectionDialog;
import com.infodesire.v20.gui.View;

import de.norvovex.modules.skyrix.SkyrixCustomerExport;
import de.norvovex.modules.skyrix.SkyrixWorkingTimeExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Collection
      implements ExtendedActionListener
  {

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
          throws Exception
      {
        // The prefix test comes first; a command that matches neither branch does nothing.
        if (e.getActionCommand().startsWith("Skyrix_"))
          {
            // extract dialog
            View view = (View)e.getSource();

            // extract application instance
            Application application = view.getApplication();
            de.norvovex.projectile.Projectile projectile =
              (de.norvovex.projectile.Projectile)application.getData("Projectile");

            // get document
            view.getDocument();

            // All entries are read here, not just the selected ones, so both exports receive the
            // whole list.
            com.infodesire.v20.document.Collection collection =
              view.getDocument().collectionValue("Entries");

            // Two separate if statements; the command strings differ, so at most one export runs.
            if (e.getActionCommand().equals("Skyrix_WorkingTimeExport"))
              {
                CollectionDocument c =
                  new CollectionDocumentImpl(application, "", collection);
                // The export receives a new collection document built over the entries collection.
                SkyrixWorkingTimeExport.exportWorkingTimes(application, c);
              }
            if (e.getActionCommand().equals("Skyrix_CustomerExport"))
              {
                CollectionDocument c =
                  new CollectionDocumentImpl(application, "", collection);
                SkyrixCustomerExport.exportCustomers(application, c);
              }
          }
        else
        if (e.getActionCommand().equals("DeleteSelected"))
          {
            // extract dialog
            View view = (View)e.getSource();

            // extract application instance
            Application application = view.getApplication();

            // get document
            view.getDocument();

            // get collection
            com.infodesire.v20.document.Collection collection =
              view.getDocument().collectionValue("Entries");

            // get selected entries
            Collection c = collection.getSelected();

            // if there are no entries selected, do nothing
            if (c.size() == 0)
                return;

            // define post-deletion handler
            ExtendedActionListener afterDelete =
              new ExtendedActionListener()
              {
                // Called later, when the dialog closes; any command other than "OK" leaves the
                // collection untouched.
                public void actionPerformed(ActionEvent e)
                      throws Exception
                  {
                    // only act when the deletion has been confirmed
                    if (e.getActionCommand().equals("OK"))
                      {
                        // delete documents
                        try
                          {
                            // extract dialog
                            DeleteSelectionDialog dialog = (DeleteSelectionDialog)e.getSource();

                            // get application
                            Application application =
                              dialog.getApplication();

                            // get current view
                            View view = application.getCurrentView();

                            // get collection
                            com.infodesire.v20.document.Collection collection =
                              view.getDocument().collectionValue("Entries");

                            // extract instances to delete
                            Collection c = dialog.getDeleted();

                            // delete them in the collection
                            for (int i = 0; i < c.size(); i++)
                              {
                                // Entries are removed one by one, by value, from the view that is
                                // current when the dialog closes, not from the view captured
                                // above.
                                collection.remove(c.get(i));
                              }

                            // refresh view
                            view.redisplay();
                          }
                        catch (Exception ex)
                          {
                            // The exception is passed on as it is.
                            throw ex;
                          }
                      }
                  }
              };

            // display dialog
            application.show(new DeleteSelectionDialog(application, afterDelete, c));
          }
      }
  }
