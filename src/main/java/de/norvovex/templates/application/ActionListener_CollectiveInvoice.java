/*
 * Before a collective invoice is deleted, each invoice linked in its Invoices collection gets
 * CollectiveInvoice set to byte 8 and is saved while actions on the default datastore are switched
 * off. Validity checking only combines the generic validator result with the document's own
 * validity; creation and insertion do nothing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_CollectiveInvoice implements ExtendedActionListener {

        public void actionPerformed( ActionEvent e ) throws Exception {

            Document document = ( Document ) e.getSource();

            if ( e.getActionCommand().equals( "AfterCreate" ) ) {

            }
            else if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
              valid(document);
            }
            else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
              acceptChange(document);
            }
            else if ( e.getActionCommand().equals( "AfterInsert" ) ) {
            }
            else if ( e.getActionCommand().equals( "BeforeDelete" ) ) {

              Application application = document.getApplication();

              Collection invoices = null;

              // Guards against both a missing value and an empty one before reading the
              // collection.
              if( document.getValue("Invoices")!=null && !document.getValue("Invoices").isNull() ) {
                invoices = document.collectionValue("Invoices");
              }

              if( invoices!=null && invoices.size()>0 ) {
                for( int i=0; i<invoices.size(); i++ ) {
                  Value invoice = invoices.get(i);
                  // Each entry is read as a document link, and access control is switched off on
                  // it before the invoice is loaded.
                  DocumentLink link = invoice.documentLinkValue();
                  link.setAccessControl(false);
                  Document instance = null;
                  try {
                    instance = application.getDocument( link, true );
                    // Invoices that lack a CollectiveInvoice field are skipped without saving.
                    if( instance!=null && instance.hasValue("CollectiveInvoice") ) {
                      instance.setValue("CollectiveInvoice", new Value((byte) 8));

                      // Actions are switched off on the default datastore and on the datastore
                      // behind its template datastore, so this save runs without their actions.
                      application.getDatastore("Default").activateActions(false);
                      application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(false);
                      try {
                        instance.save(true);
                      } finally {
                        application.getDatastore("Default").activateActions(true);
                        application.getDatastore("Default").getTemplateDatastore().getDatastore().activateActions(true);
                      }

                    }
                  } catch (DatastoreException ex) {
                    // A failure on one invoice is handled and the loop moves on to the next one.
                    application.handleException(ex);
                  } catch (AccessException ex) {
                    application.handleException(ex);
                  }
                }
              }
            }
        }

        /**
         * Returns false after storing the combined validity when the validator or the document
         * reports anything, true otherwise.
         */
        protected boolean valid(Document document) {
          DocumentValidator validator = new DocumentValidator();
          DocumentValidity validity = validator.validate( document );
          acceptChange(document);
          if ( validity == null ) validity = document.getValidity();
          else validity.add(document.getValidity());
          if (validity != null) {
            document.setValidity( validity );
            return false;
          }
          else return true;
        }

        protected boolean acceptChange(Document document) {
          DocumentValidity validity = null;
          if (validity != null) {
            document.setValidity( validity );
            return false;
          }
          else return true;
        }

}
