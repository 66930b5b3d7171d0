/*
 * Handles document events for a project-wise occupation document. On "ValidityChecking" it runs
 * the standard validator and stores any problems it finds on the document. On "BeforeInsert" it
 * gives the new document the access groups of its linked project. The other commands, including
 * "AcceptChange", leave the document as it is.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectwiseOccupation implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {

    Document document = (Document)e.getSource();

    if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      // declare document's validity OK
      acceptChange(document);
    } else if (e.getActionCommand().equals("AfterInsert")) {
    } else if (e.getActionCommand().equals("BeforeDelete")) {
    } else if (e.getActionCommand().equals("BeforeInsert")) {
      Application app = document.getApplication();
      Projectile projectile = (Projectile)app.getData("Projectile");
      // Only a linked project supplies access groups; without one the rights stay as the access
      // manager reports them for the document.
      if (document.getValue("Project").documentLinkValue() != null) {
        try {
          // A project link that no longer resolves raises DataNotFoundException, which is ignored,
          // so the insert goes on with unchanged rights; store and access failures go to the
          // application's handler instead.
          Document projectDoc = app.getDocument(document.getValue("Project").documentLinkValue());
          AccessManager manager = app.getAccessManager();
          // Starts from the document's current rights and replaces only the relatives and friends
          // entries, taken from index 0 and 1 of the project's access IDs, so every other part of
          // the rights is kept.
          AccessFormat ac = manager.getRights(document, true);
          Integer[] access = projectile.getAccessIDs(projectDoc);
          ac.relatives = access[0];
          ac.friends = access[1];
          document.setAccess(ac);
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          app.handleException(ex);
        } catch (AccessException ex) {
          app.handleException(ex);
        }
      }
    }
  }

  /**
   * Merges the validator's findings with the validity the document already holds; a non-null
   * result is written back to the document and makes the method return false, while true means
   * neither source reported anything.
   */
  protected boolean valid(Document document) {
      
    Application app = document.getApplication();
    Projectile projectile = (Projectile)app.getData("Projectile");

    DocumentValidator val = new DocumentValidator();
    DocumentValidity validity = val.validate(document);

    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }
    if (validity != null) {
      document.setValidity(validity);
      return false;
    }
    return true;
  }

  /**
   * Called when document's changes are accepted.
   * @param document The document.
   * @return Change accepted.
   */
  protected boolean acceptChange(Document document) {
    DocumentValidity validity = null;

    if (validity != null) {
      document.setValidity(validity);
      return false;
    }
    return true;
  }
  
}
