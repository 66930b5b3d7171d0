package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Validation for Resources: no overlapping between resources allowed
 */
public class ActionListener_Resource implements ExtendedActionListener {

  /**
   * Only ValidityChecking does any work in this listener.
   */
  public void actionPerformed(ActionEvent e) throws Exception {

    Document document = (Document)e.getSource();

    if (e.getActionCommand().equals("AfterCreate")) {
    } else if (e.getActionCommand().equals("ValidityChecking")) {
      // validate Document
      valid(document);
    }
  }

  /**
   * The validity service verifies "manually" the validity of a document. It will inform
   * the client, that the normal change acceptance is not OK, and it may enhance the
   * validity information.<br>
   * validation: resources have to be unique, so a resource may not
   * be booked with overlapping time over multiple projects<br>
   * @param document The document.
   * @return <code>true</code> Change may be accepted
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
    // 1.) validate start and end date
    DateTime dateStart = new DateTime(document.getValue("DateStart").dateTimeValue());    
    DateTime dateEnd = new DateTime(document.getValue("DateEnd").dateTimeValue());
    // Equal start and end pass. Only a start after the end is an error, and it is reported on
    // DateEnd.
    if  (dateStart.compare(dateEnd)>0) {
      if (validity == null) {
        validity = new DocumentValidity(app, (byte) 2, null);
      }  
      validity.invalidateField("DateEnd", (byte) 2, app.getCaption("Error","Dates of start and end of resource in wrong order")); 
    }

    // 2.) validate resource - raise Error if resource is already booked
    Document config = projectile.getCustomization("Projectile");
    // The overlap check runs only when DisallowOverlappingResources is true in the Projectile
    // customization.
    if ((config != null) && (config.hasValue("DisallowOverlappingResources")) && 
      (config.booleanValue("DisallowOverlappingResources")==true)) {
      // fill query with needed query expressions
      Query q = new Query();
      // Access control is off so that bookings the user cannot see still block the period.
      q.setAccessControl(false);
      q.setDocumentType("Resource");
      // Same Type, with the other start compared against this end and the other end against this
      // start, so the query finds periods overlapping this one.
      q.addQueryExpression(new QueryExpression("Type", (byte) 0, document.getValue("Type")));
      q.addQueryExpression(new QueryExpression("DateStart", (byte) 2, document.getValue("DateEnd")));
      q.addQueryExpression(new QueryExpression("DateEnd", (byte) 4, document.getValue("DateStart")));

      CollectionDocument oldResources = app.performQuery(q);      
      if  (oldResources.getDocumentCount()!=0) {
        // An edited resource may find itself. Only a result with a different link is an error, and
        // the first such result is enough.
        if (document.getState() != 0) {
          // getState = 0 means state = new
          // state!=new -> edit document -> the document itself may be among the results
          DocumentLink dl = new DocumentLink(document);         
          for (int i=0; i<oldResources.getDocumentCount(); i++) {
            if (!dl.equals(oldResources.getDocumentLink(i))) {
              // different links -> they are different documents (ids are different)
              if (validity == null) {
                validity = new DocumentValidity(app, (byte) 2, null);      
              }
              validity.invalidateField("Type", (byte) 2, app.getCaption("Error","This resource is allready in usage for this period")); 
              break;          
            }
          }
        } else {
          // state = new - results different than zero means the resource object is already assigned
          // so this message will be displayed since this is a new document
          if (validity == null) {
            validity = new DocumentValidity(app, (byte) 2, null);      
          }
          validity.invalidateField("Type", (byte) 2, app.getCaption("Error","This resource is allready in usage for this period")); 
        }
      }      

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
