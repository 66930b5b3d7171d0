/*
 * Serves as a base listener for document events. actionPerformed hands every event to an
 * ActionListenerHelper built on this object, and the public methods named after events are hooks
 * that do nothing here. validityChecking merges the generic validator result with the document's
 * own validity. The invalidate and warn helpers let subclasses collect field problems in one
 * DocumentValidity, creating it on first use.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class DefaultActionListener implements ExtendedActionListener {

  /**
   * The helper is created with this listener, so it works with the actual instance, including
   * subclass instances.
   */
  private ActionListenerHelper actionHelper = new ActionListenerHelper(this);

  public void actionPerformed(ActionEvent actionEvent) throws Exception {
    actionHelper.handle(actionEvent);
  }

  /**
   * Returns false and stores the validity on the document when the validator or the document
   * reports one; otherwise true.
   */
  public boolean validityChecking(ActionEvent actionEvent, Document document) {

    Application application = document.getApplication();
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);
    acceptChange(actionEvent, document);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }

    if (validity != null) {
      document.setValidity(validity);

      return false;
    } else {
      return true;
    }

  }

  public boolean acceptChange(ActionEvent actionEvent, Document document) {
    DocumentValidity validity = null;
    if (validity != null) {
      document.setValidity(validity);

      return false;
    } else {
      return true;
    }
  }

  /**
   * Hooks for the document events, doing nothing here; subclasses override those they handle.
   */
  public void afterCreate(ActionEvent actionEvent, Document document) throws Exception {
  }

  public void beforeInsert(ActionEvent actionEvent, Document document) throws Exception {
  }

  public void afterInsert(ActionEvent actionEvent, Document document) throws Exception {
  }

  public void beforeUpdate(ActionEvent actionEvent, Document document) throws Exception {
  }

  public void afterUpdate(ActionEvent actionEvent, Document document) throws Exception {
  }

  public void afterDelete(ActionEvent actionEvent, Document document) throws Exception {
  }

  public void flyerFilesChanged(ActionEvent actionEvent, Document document) throws Exception {
  }

  /**
   * Creates a validity with level argument 0 when none is passed in, marks the field with level 2
   * and returns the object, so callers can chain calls as validity = invalidate(validity, ...).
   */
  protected DocumentValidity invalidate(DocumentValidity validity, Application application, String field,
                                                      LocalizedString message) {

    if (validity == null) {
      validity = new DocumentValidity(application, (byte) 0, null);
    }

    validity.invalidateField(field, (byte) 2, message);

    return validity;
  }

  /**
   * Works like invalidate but marks the field with level 1 instead of 2; both fill the same
   * validity object when the caller passes the returned value back in.
   */
  protected DocumentValidity warn(DocumentValidity validity, Application application, String field,
                                                  LocalizedString message) {

    if (validity == null) {
      validity = new DocumentValidity(application, (byte) 0, null);
    }
    validity.invalidateField(field, (byte) 1, message);

    return validity;
  }

  /** As above, with the application of the document. */
  protected DocumentValidity invalidate(Document document, DocumentValidity validity, String field,
                                                      LocalizedString message) {
    return invalidate(validity, document.getApplication(), field, message);
  }

  /**
   * Takes the application from the document, like the invalidate overload above.
   */
  protected DocumentValidity warn(Document document, DocumentValidity validity, String field,
                                                  LocalizedString message) {
    return warn(validity, document.getApplication(), field, message);
  }

}
