package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.ForeignInvoice;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * An event listener for document of type ForeignInvoiceLine
 * 
 */
public class ActionListener_ForeignInvoiceLine implements
      ExtendedActionListener
{

   /**
    * Dispatches on the action command. The event source is always the line document, and commands
    * not listed here have no effect.
    */
   public void actionPerformed( ActionEvent e ) throws Exception
   {
      Document foreignInvoiceLine = (Document)e.getSource();
      
      if (e.getActionCommand().equals("AfterCreate"))
      {
         Application application = foreignInvoiceLine
               .getApplication();
         Projectile projectile = (Projectile)application
               .getComponentOfType( Projectile.class );
         Document config = projectile.getConfig();
         // The default tax is applied only when a config exists and names a country. Otherwise
         // ValueAddedTax stays as created.
         if (config != null)
         {
            Value country = config.getValue("Country");
            if (country != null)
            {
               // The tax is looked up for the config country and today's date. A null result
               // leaves the field untouched.
               Document tax = projectile.getTax(country.stringValue(), new DateTime(), foreignInvoiceLine);
               if (tax!=null)
                  foreignInvoiceLine.setValue("ValueAddedTax", new DocumentLink(tax));
            }
            
         }
         // Each default is written only if the document has that field, so a missing field is
         // skipped instead of set.
         if (foreignInvoiceLine.hasValue("CashUp"))
         {
            foreignInvoiceLine.setValue("CashUp", new Value(false));
         }
         
         DateTime today = new DateTime();
         if (foreignInvoiceLine.hasValue("ReceiptDate"))
         {
            foreignInvoiceLine.setValue("ReceiptDate", new Value(today, (byte) 4)); 
         }
         if (foreignInvoiceLine.hasValue("Status"))
         {            
            foreignInvoiceLine.setValue("Status", new Value("Nicht übernommen")); 
         }
      }
      else if (e.getActionCommand().equals("ValidityChecking"))
      {
         valid(foreignInvoiceLine);
      }
      else if (e.getActionCommand().equals("AcceptChange"))
      {
         acceptChange(foreignInvoiceLine);
      }      
      else if (e.getActionCommand().equals("AfterUpdate"))
      {
         Application application = foreignInvoiceLine.getApplication();
         // The header is saved only when the line links to an invoice. Lines without one skip this
         // step.
         if (foreignInvoiceLine.getValue("Invoice").documentLinkValue() !=null)
         {
            try
            {
               // Make sure that the invoice document is saved, so summation
               // functions are going to be update.
               Document foreignInvoiceHeader = application.getDocument(
                     foreignInvoiceLine.getValue("Invoice").documentLinkValue(),
                     true );
               foreignInvoiceHeader.save(true);
            }
            catch( DatastoreException ex )
            {
               // Datastore and access failures go to the application handler instead of being
               // rethrown, so the line's own update stands.
               application.handleException( ex );
            }
            catch( AccessException ex )
            {
               application.handleException( ex	 );
            }
         }
      }
      else if (e.getActionCommand().equals("BeforeDelete"))
      {
      }
      else if (e.getActionCommand().equals("AfterDelete"))
      {
         // Reload and save the parent invoice after the line was deleted.
         Application application = foreignInvoiceLine.getApplication();
         try
         {
            DocumentLink link = foreignInvoiceLine.getValue("Invoice").documentLinkValue();
            if( link == null ) return;  // there's no link. do nothing
            // Clearing the link's document and reloading the header make the save below start from
            // stored data, not from a copy that may still count the deleted line.
            link.setDocument( null );
            Document foreignInvoice = application.getDocument( link );
            foreignInvoice.reload();
            // Make sure that the invoice document does not recalculate the
            // deleted position.
            foreignInvoice.save(true);
         }
         catch( DataNotFoundException ex )
         {
            // This may occure, if the parent document has been deleted earlier.
         }
         catch( DatastoreException ex )
         {
            application.handleException( ex );
         }
         catch( AccessException ex )
         {
            application.handleException( ex	 );
         }      
      }
      else if (e.getActionCommand().equals("OnChange_Item" ) 
            || e.getActionCommand().equals("OnChange_NumberItem" ))
      {
         // Recalculation needs an item and a positive quantity. A quantity of zero or less leaves
         // amount and description unchanged.
         Application application = foreignInvoiceLine.getApplication();
         // Update description and price
         if (!foreignInvoiceLine.getValue("Item").isNull()
               && foreignInvoiceLine.doubleValue("NumberItem") > 0)
         {
            double number = foreignInvoiceLine.doubleValue("NumberItem");
            DocumentLink itemLink = foreignInvoiceLine.documentLinkValue( "Item" );
            Document itemDoc = null;
            try
            {
               // Update price
               itemLink.setAccessControl( false );
               itemDoc = application.getDocument( itemLink);
               // Example: NumberItem 3 and PurchasePrice 12.5 give AmountInternal 37.5.
               foreignInvoiceLine.setValue( "AmountInternal", number*itemDoc.doubleValue( "PurchasePrice") );
               // Update description
               foreignInvoiceLine.setValue( "Description", itemDoc.stringValue( "Description" ) );               
            }
            catch( AccessException ex )
            {
               // This should not happen
            }
            catch( DatastoreException ex )
            {
               // Datastore errors are only logged. The line keeps its previous amount and
               // description.
               application.log( ex );
            }
            
         }
      }
      
   }

   /**
    * Checks data validity
    * @param foreignInvoiceLine The document to be checked
    * @return Returns true if the document data is valid
    */
   protected boolean valid(Document foreignInvoiceLine)
   {
      Application application = foreignInvoiceLine.getApplication();
      
      // Do the automatic validity checking
      DocumentValidator validator = new DocumentValidator();
      // The validator result is merged later with the line's own validity and the budget checks.
      // Any non-null result marks the line invalid.
      DocumentValidity validity = validator.validate(foreignInvoiceLine);
      
      
      // store amount internal in new
      double amountNew = foreignInvoiceLine.doubleValue( "AmountInternal" );
      // store amount external in new
      double amountExternalNew = foreignInvoiceLine.doubleValue( "AmountExternal" );
      // store current vat in taxNew
      double taxNew = 0.0;
      
      Value value = foreignInvoiceLine.getValue("ValueAddedTax");
      // value and vat both start as the current tax. For a stored line, value is later replaced by
      // the stored tax, so the comparison in step four can see a changed tax.
      Value vat = foreignInvoiceLine.getValue("ValueAddedTax");
      Document tax;
      try
      {
         // If the tax cannot be loaded, the error is reported and taxNew stays 0.0. The
         // conversions below then apply no tax.
         tax = application.getDocument( foreignInvoiceLine.documentLinkValue( "ValueAddedTax" ));
         if (tax != null)
            taxNew = tax.doubleValue("TaxAmount" );
      }
      catch( Exception e )
      {
         application.handleException( e );
      }

      
      
      
      // step one: initialize variables with non-changed price data.
      double amount = amountNew;
      double amountExternal = amountExternalNew;
      double amountExternalOld = amountExternal;
      double amountOld = amount;
      // step two: set up a document of previous state
      try
      {
         // A non-zero state has a stored version to compare against. State 0 takes the
         // new-document branch.
         if (foreignInvoiceLine.getState() != 0)
         {
            // The copy is reloaded so that old holds the stored values while foreignInvoiceLine
            // keeps the edits.
            Document old = new DocumentImpl(foreignInvoiceLine, true, false);            
            // load old version of values
            old.reload();
            // calculate price from hours
            calculatePrice(foreignInvoiceLine, old);
            // redo assignments.
            amount = foreignInvoiceLine.doubleValue("AmountInternal");
            // amount is read again because calculatePrice may have overwritten AmountInternal from
            // hours and rate.
            amountOld = old.doubleValue("AmountInternal");
            amountExternalOld = old.doubleValue("AmountExternal");
            value = old.getValue("ValueAddedTax");
            
         }
         else
         {
            // Step three: new document, calculate the price and set
            // old price values of zero
            // calculate price from hours
            calculatePrice(foreignInvoiceLine, null);
            // redo assignments.
            amount = foreignInvoiceLine.doubleValue("AmountInternal");
            // With old amounts of zero, any non-zero amount on a new line counts as changed.
            amountOld = 0.0;
            amountExternalOld= 0.0;
         }
      }
      catch( DatastoreException ex )
      {
         // After a datastore error the variables keep their step-one values, so neither amount
         // counts as changed.
         application.log( ex );
      }
      
      
      // step four: find out who changed the values. Set boolean for all variables
      boolean amountChanged      = amount != amountOld;

      // amountExternal is never read again, so this compares the entered gross with the stored
      // gross.
      boolean amountExternalChanged = amountExternal != amountExternalOld;      


      boolean vatChanged = !value.compareTo((byte) 0, vat);
      
      // Step five: calculate amountExternal or amountInternal and compensate for VAT
      if (amountChanged || vatChanged)
      {
         // Gross price is modfied according to tax changes
         Value grossValue = new Value(amount * (100.0 + taxNew)/100.0);
            // Net wins when both net and gross changed. Example: net 100 with tax 19 gives gross
            // 100 * 119 / 100 = 119.0, rounded to 6 places.
            grossValue.round( 6 );
            foreignInvoiceLine.setValue("AmountExternal",  grossValue);
      }
      else if (amountExternalChanged || vatChanged)
      {
         // Netto price is recalculated from Gross price
         Value netValue = new Value(amountExternal * 100.0/(100.0 + taxNew) );
         // Example: gross 119 with tax 19 gives net 119 * 100 / 119 = 100.0, rounded to 6 places.
         netValue.round( 6 );
         foreignInvoiceLine.setValue("AmountInternal",netValue);
      }

      acceptChange(foreignInvoiceLine);
      if (validity == null)
      {
         validity = foreignInvoiceLine.getValidity();
      }
      else
      {
         validity.add(foreignInvoiceLine.getValidity());
      }

      // Each failed budget check puts its message on AmountInternal. The text is looked up with
      // getCaption under Validity.
      boolean supplierLimitOK = ForeignInvoice.checkSupplierBudgets(foreignInvoiceLine);
      if (!supplierLimitOK)
      {
         String message = application.getCaption("Validity",
               "The sum of the amounts of all positions exceeds the limit as set in budget for supplier and project");
         if (validity == null)
         {
            validity = new DocumentValidity(foreignInvoiceLine,
                  (byte) 1, null);
         }
         else
         {
            validity.add(foreignInvoiceLine.getValidity());
         }
         // Declare this field as invalid
         validity.invalidateField("AmountInternal", (byte) 1,
               message);
      }
      
      boolean externalEmployeeLimitOK = ForeignInvoice.checkExternalEmployeeBudgets(foreignInvoiceLine);
      if (!externalEmployeeLimitOK)
      {
         String message = application.getCaption("Validity",
               "The sum of the amounts of all positions exceeds the limit as set in budget for external employee and project");
         if (validity == null)
         {
            validity = new DocumentValidity(foreignInvoiceLine,
                  (byte) 1, null);
         }
         else
         {
            validity.add(foreignInvoiceLine.getValidity());
         }
         // Declare this field as invalid
         validity.invalidateField("AmountInternal", (byte) 1,
               message);
      }
      
      
      
      // Any collected validity is stored on the document, and the line is reported as invalid.
      if (validity != null)
      {         
         foreignInvoiceLine.setValidity(validity);
         return false;
      }
      return true;      
   }

   /**
    * validity is always null here, so this always returns true and never sets a validity.
    */
   protected boolean acceptChange(Document foreignInvoiceLine)
   {
      // Is someone trying to change the foreignInvoiceLine in any illegal away?
      DocumentValidity validity = null;
      
      if (validity != null)
      {
         foreignInvoiceLine.setValidity(validity);
         return false;
      }
      return true;      
   }

   /**
    * Calculates price from hours and hourly rate
    * @param document The document whose price is calculated
    * @param oldDocument The previous state of the document, or null for a new one
    */
   protected void calculatePrice( Document document, Document oldDocument )
   {
      // Only documents with hours and hourly rate are calculated.
      if (! (document.hasValue("NumberHours")
         && document.hasValue("HourlyRate")) )
             return;
      
      
      // For a stored line, recalculation runs only when AmountInternal was left unchanged and
      // hours or rate changed. A manually entered amount is therefore kept.
      boolean calculate = false;
      if (oldDocument == null)
      {
         calculate = true;
      }
      else if (document.doubleValue("AmountInternal") == oldDocument.doubleValue("AmountInternal"))
      {
         // User modified any value wich influences the price. Which field?
         if ((document.doubleValue("NumberHours") != oldDocument.doubleValue("NumberHours"))
               || (document.doubleValue("HourlyRate") != oldDocument.doubleValue("HourlyRate")))
         {
            calculate=true;
         }
         
      
      }
      
      
      // Example: 7.5 hours at a rate of 80.0 give AmountInternal 600.0. A null hours or rate value
      // leaves the amount as it is.
      if ( calculate
            && !document.getValue("NumberHours").isNull() 
            && !document.getValue("HourlyRate").isNull() )
      {
         
         double price = document.doubleValue("NumberHours") * document.doubleValue("HourlyRate" );
         document.setValue("AmountInternal", price );
      }
   }
   
}
