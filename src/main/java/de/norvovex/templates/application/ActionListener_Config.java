/*
 * Hands each inserted or updated configuration document to the Projectile object stored in the
 * application data under "Projectile" via setConfig. Validity checking only merges the generic
 * validator result with the document's own validity; creation and deletion do nothing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Config implements ExtendedActionListener {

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
              // Insert and update make the same call, so Projectile receives the configuration
              // after either kind of save.
              Application application = document.getApplication();
              Projectile projectile = ( Projectile ) application.getData( "Projectile" );
              projectile.setConfig(document);
            }
            else if ( e.getActionCommand().equals( "AfterUpdate" ) ) {
              Application application = document.getApplication();
              Projectile projectile = ( Projectile ) application.getData( "Projectile" );
              projectile.setConfig(document);
            }
            else if ( e.getActionCommand().equals( "BeforeDelete" ) ) {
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
