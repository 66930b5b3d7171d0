/*
 * Reacts to events on a payment document, picking the branch by the event's action command string;
 * commands not matched have no effect. When the Invoice link changes on a document whose state is
 * 0, it copies the linked invoice's Description and InvoiceTotal into the payment. On
 * ValidityChecking it first derives Difference from InvoiceTotals minus Receipt, then merges the
 * generic validator's result with any validity already stored on the document, and stores the
 * combined result back.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * An event listener for document of type Fremdzahlung
 * 
 */
public class ActionListener_ForeignPayment implements
      ExtendedActionListener
{

   public void actionPerformed( ActionEvent e ) throws Exception
   {
      // The event source must be a Document; any other source makes this cast throw a
      // ClassCastException.
      Document document = (Document)e.getSource();
      
      if (e.getActionCommand().equals("AfterCreate"))
      {
         Application application = document.getApplication();
      }
      else if (e.getActionCommand().equals("OnChange_Invoice"))
      {
         Application application = document.getApplication();
         // Get the description value
         if (document.getValue("Invoice").documentLinkValue() !=null
               && document.getState() == 0)
         {
            // Reached only when an invoice link is set and getState() is 0, so changing the link
            // on a document in any other state leaves Description and InvoiceTotals as they were.
            try
            {
               // Get description from invoice
               Document invoice = application.getDocument( 
                        document.getValue("Invoice").documentLinkValue() );
               Value desc = invoice.getValue("Description");
               
               // Get total from invoice
               Value amount = invoice.getValue("InvoiceTotal");
               document.setValue("Description", desc);
               // The invoice's InvoiceTotal is stored under the payment field InvoiceTotals, which
               // valid reads back to compute Difference.
               document.setValue("InvoiceTotals", amount);
            }
            catch ( DataNotFoundException ex )
            {
               // Happen during deletions
            }
            catch ( DatastoreException ex )
            {
               // A missing invoice is ignored by the clause above; other datastore and access
               // failures go to the application's handler instead of leaving actionPerformed.
               application.handleException( ex );
            }
            catch ( AccessException ex )
            {
               application.handleException( ex );
            }
         }
         
         
      }
      else if (e.getActionCommand().equals("ValidityChecking"))
      {
         valid(document);
      }
      else if (e.getActionCommand().equals("AcceptChange"))
      {
         acceptChange(document);
      }      
      else if (e.getActionCommand().equals("AfterInsert"))
      {
      }
      else if (e.getActionCommand().equals("BeforeDelete"))
      {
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
      
      double invoiceTotal = 0;
      double receipt = 0;
      // Difference is recomputed on every validity check, before the validator runs, so it sees
      // the current value; e.g. InvoiceTotals 1000 and Receipt 850 give Difference 150, and a
      // receipt above the total gives a negative difference.
      invoiceTotal = document.getValue("InvoiceTotals").doubleValue();
      receipt = document.getValue("Receipt").doubleValue();
      document.setValue("Difference", new Value( invoiceTotal - receipt ));
      
      
      // Do the automatic validity checking
      DocumentValidator validator = new DocumentValidator();
      DocumentValidity validity = validator.validate(document);
      
      acceptChange(document);
      // A null validator result is replaced by whatever validity the document already carries;
      // otherwise the document's validity is added to the validator's result.
      if (validity == null)
      {
         validity = document.getValidity();
      }
      else
      {
         validity.add(document.getValidity());
      }
      
      
      
      
      // actionPerformed discards this boolean, so the outcome reaches the caller only through
      // setValidity; any non-null validity counts as invalid.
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
