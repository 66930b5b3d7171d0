/*
 * Handles events on a department document. A new department gets its Record value set to "States"
 * with code 0, and ValidityChecking merges the framework validator's result with the document's
 * own validity. The other listed commands are matched without effect.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import java.awt.event.ActionEvent;

public class ActionListener_Department implements ExtendedActionListener {

   public void actionPerformed(ActionEvent e) throws Exception {
      
      Document document = (Document)e.getSource();

      if(e.getActionCommand().equals("AfterCreate")) {
         document.setValue("Record", new Value("States", (byte)0));
      } else if(e.getActionCommand().equals("ValidityChecking")) {
         valid(document);
         
      } else if(e.getActionCommand().equals("AcceptChange")) {
         acceptChange(document);
         
      } else if(e.getActionCommand().equals("AfterInsert")) {
      
      } else if(e.getActionCommand().equals("BeforeDelete")) {
      
      }
   }
   
   /**
    * Returns false and writes the merged validity back when the validator or the document reported
    * a problem. A null validator result means the document's own validity is taken unchanged.
    */
   protected boolean valid(Document document) {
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
