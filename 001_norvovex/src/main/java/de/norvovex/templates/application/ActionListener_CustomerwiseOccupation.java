/*
 * Handles events on a customerwise occupation document. Only ValidityChecking and AcceptChange do
 * any work, and the other listed commands are matched without effect. Validation merges the
 * framework validator's result with the document's own validity and stores it on failure, adding
 * no rules of its own.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CustomerwiseOccupation implements ExtendedActionListener {

   public void actionPerformed(ActionEvent e) throws Exception {
      
      Document document = (Document)e.getSource();
      
      if(e.getActionCommand().equals("ValidityChecking")) {
         valid(document);
         
      } else if(e.getActionCommand().equals("AcceptChange")) {
         acceptChange(document);
         
      } else if(e.getActionCommand().equals("AfterInsert")) {
      
      } else if(e.getActionCommand().equals("BeforeDelete")) {
      
      } else if(e.getActionCommand().equals("BeforeInsert")) {
      
      }
   }
   
   /**
    * Returns false when either the validator or the document reported a problem, and writes the
    * merged validity back to the document. When the validator returns null, the document's
    * validity is used as it is; otherwise it is appended with add.
    */
   protected boolean valid(Document document) {

      Application application = document.getApplication();
      Projectile projectile = (Projectile)application.getData("Projectile");
      DocumentValidator validator = new DocumentValidator();
      DocumentValidity validity = validator.validate(document);
      
      acceptChange(document);
      if(validity == null)
         validity = document.getValidity();
      else
         validity.add(document.getValidity());
      
      if(validity != null) {
         document.setValidity(validity);  
         return false;
      }
      
      return true;
   }
   
   protected boolean acceptChange(Document document) {
      DocumentValidity validity = null;
      
      if(validity != null) {
         document.setValidity(validity);  
         return false;
      }
      
      return true;
   }

}
