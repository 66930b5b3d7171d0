/*
 * Handles events on an invoice information document. On creation it sets InvoiceDate from the
 * application's clock and links the current user as Employee. After an insert, update or delete it
 * has the assessment data recomputed for the linked Project. Validity checking merges the generic
 * validator's result with the validity stored on the document and reports failure through
 * setValidity.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * An event listener for document of type Rechnungsinformation
 * 
 */
public class ActionListener_InvoiceInformation implements
      ExtendedActionListener
{

   public void actionPerformed( ActionEvent e ) throws Exception
   {
      Document document = (Document)e.getSource();
      
      if (e.getActionCommand().equals("AfterCreate"))
      {
         Application application = document.getApplication();
         Projectile projectile = (Projectile)application
               .getComponentOfType( Projectile.class );
         DateTime today = application.now();
         // The date comes from application.now() and is wrapped with code 4, the same code the
         // foreign invoice line listener uses for ReceiptDate.
         document.setValue("InvoiceDate", new Value(today, (byte) 4)); 
         // Set value of current employee
         Document user = projectile.getUser();
         // Without a current user the Employee field keeps its previous value; otherwise it links
         // the document returned by getUser.
         if (user != null)
         {
            Value employee = user.getValue("Employee");
            document.setValue("Employee", new DocumentLink(user));
         }
      }
      else if (e.getActionCommand().equals("AfterInsert")
            || e.getActionCommand().equals("AfterUpdate")
            || e.getActionCommand().equals("AfterDelete"))
      {
         Application application = document.getApplication();
         // Runs on all three write events so the project's assessment data follows information
         // that is added, changed or removed; the Project link is taken from the document as it is
         // at that event.
         Project.updateAssessmentData( document.documentLinkValue( "Project" ), application );
      }
      else if (e.getActionCommand().equals("ValidityChecking"))
      {
         valid(document);
      }
      else if (e.getActionCommand().equals("AcceptChange"))
      {
         acceptChange(document);
      }      
   }

   /**
    * Checks data validity
    * @param document The document to be checked
    * @return Returns true if the document data is valid
    */
   protected boolean valid(Document document)
   {
      Application application = document.getApplication();
      Projectile projectile = (Projectile)application
            .getComponentOfType( Projectile.class );
      
      
      
      // Do the automatic validity checking
      DocumentValidator validator = new DocumentValidator();
      DocumentValidity validity = validator.validate(document);
      
      acceptChange(document);
      // A null validator result is replaced by the document's stored validity; otherwise the
      // stored validity is added to the validator's findings.
      if (validity == null)
      {
         validity = document.getValidity();
      }
      else
      {
         validity.add(document.getValidity());
      }
      
      
      
      
      // actionPerformed discards this boolean, so only the validity set on the document tells the
      // caller that the check failed.
      if (validity != null)
      {         
         document.setValidity(validity);
         return false;
      }
      return true;      
   }

   protected boolean acceptChange(Document document)
   {
      // Is someone trying to change the document in any illegal away?
      DocumentValidity validity = null;
      
      if (validity != null)
      {
         document.setValidity(validity);
         return false;
      }
      return true;      
   }
   
}
