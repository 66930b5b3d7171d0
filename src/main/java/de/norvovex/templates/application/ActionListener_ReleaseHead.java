/*
 * Handles release head events. Before an update it fills an empty customer from the first linked
 * project, and during validity checking it adds a uniqueness check on Name to the standard
 * validation. Validity problems are collected in a DocumentValidity that is created only when a
 * first problem appears and is stored on the document at the end.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * Action listener for release head documents.
 */
public class ActionListener_ReleaseHead implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e) throws Exception {

    Document document = (Document)e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
    } else if (e.getActionCommand().equals("BeforeUpdate")) {
      // Runs only when the document has both Customer and Contact fields, Customer is empty and at
      // least one project is linked; a Customer that is already set is kept.
      if (document.hasValue("Customer") && document.hasValue("Contact") && document.getValue("Customer").isNull()) {
        if ((document.collectionValue("Projects")).size()>0) {
          // take the customer from the first project
          Application app = document.getApplication();
          Collection projects = null;
          projects = document.collectionValue("Projects");
          DocumentLink projectLink = projects.get(0).documentLinkValue();
          Document project = null;
          try {
            // A failed project read is reported and leaves project null, so Customer stays empty.
            project = app.getDocument(projectLink);
          } catch (AccessException ex) {
            app.handleException(ex);
          } catch (DatastoreException ex) {
            app.handleException(ex);
          }
          if (project != null && !project.getValue("Customer").isNull()) {
          document.setValue("Customer",project.getValue("Customer"));
          }
        }
      }
   } else if (e.getActionCommand().equals("ValidityChecking")) {
      valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
      // declare document's validity OK
      acceptChange(document);
    }
  }

  protected boolean valid(Document document) {
    Application app = document.getApplication();


    DocumentValidator val = new DocumentValidator();
    DocumentValidity validity = val.validate(document);

    acceptChange(document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }
    // The name check runs after the merge, so its error is added to the same validity object, or
    // creates one.
    validity = validName(validity, document);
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

  /**
   * ReleaseHead Name has to be unique.
   * @param validity The validity collected so far, may be null.
   * @param releaseHead The release head document.
   * @return The validity, with an error on Name if it is not unique.
   */
  private DocumentValidity validName(DocumentValidity validity, Document releaseHead) {
    Application app = releaseHead.getApplication();

    // Access control is off, so release heads the current user cannot see also count as
    // duplicates. Excluding the document's own Id keeps an edited release head from matching
    // itself; for example, two heads both named "R1" give a count of 1 for either of them.
    Query q = new Query();
    q.setAccessControl(false);
    q.setDocumentType("ReleaseHead");
    q.add(Query.exp("Name","==",releaseHead.getValue("Name")));
    q.add(Query.exp("Id","!=",releaseHead.getValue("Id")));
    if (app.perform(q).getDocumentCount() > 0) {
      LocalizedString ls = new LocalizedString("Validity", "not Unique");
      validity = invalidate(validity, app, "Name", ls);
    }
    return validity;
  }

  private DocumentValidity invalidate(DocumentValidity validity,
    Application app, String field, LocalizedString message) {

    // A new validity is created with (byte) 0 when none exists yet; the field error itself is
    // added with (byte) 2, as the other error messages in these listeners are.
    if (validity == null) {
      validity = new DocumentValidity(app, (byte) 0, null);
    }
    validity.invalidateField(field, (byte) 2, message);
    return validity;
  }

  /**
   * Works like invalidate but passes (byte) 1 to invalidateField.
   */
  private DocumentValidity warn(DocumentValidity validity,
    Application app, String field, LocalizedString message) {

    if (validity == null) {
      validity = new DocumentValidity(app, (byte) 0, null);
    }
    validity.invalidateField(field, (byte) 1, message);
    return validity;
  }
}
