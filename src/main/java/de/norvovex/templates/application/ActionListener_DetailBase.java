/*
 * On AfterUpLink, moves the Document link one level up, to the link held by the linked document,
 * then copies the AccessRights property from the document it now points to.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import java.awt.event.ActionEvent;

public class ActionListener_DetailBase implements ExtendedActionListener {

   public void actionPerformed(ActionEvent e) throws Exception {
      Document document = (Document)e.getSource();
      if(e.getActionCommand().equals("AfterUpLink")) {
         
         DocumentLink detail = document.documentLinkValue("Document");
         if(detail != null)
            document.setValue("Document", detail.getDocument().documentLinkValue("Document"));
         
         // take over the access rights of the containing document
         DocumentLink container = document.documentLinkValue("Document");
         if(container != null)
            document.setProperty("AccessRights", container.getDocument().getProperty("AccessRights"));
      }
   }
}
