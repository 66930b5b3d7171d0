/*
 * Handles events of a contract document. On creation it presets value added tax and currency from
 * the Projectile configuration, then lets the linked customer's own tax override that default. On
 * a project change it copies customer, contact and order number from the project. The valid
 * method, run on ValidityChecking, keeps Amount and AmountTotal consistent: with positions the net
 * is the sum of their external amounts, and without positions whichever of net, gross or tax rate
 * changed drives the other amount. Validator and document validity are then merged and stored.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Contract implements ExtendedActionListener {
  
  /**
   * Actionlistener
   */
  public void actionPerformed( ActionEvent e )
  throws Exception {
    Document document = (Document) e.getSource();

    if( e.getActionCommand().equals( "AfterCreate" ) ) {

      // Application
      //
      Application application = document.getApplication();

      // Hole die Stammdaten des Projektiles
      //
      Projectile projectile = (Projectile) application.getData( "Projectile" );

      // Mehrwertsteuer Stammdaten
      //
      Document  config = projectile.getConfig();
      if (config != null) {
        Value country = config.getValue("Country");
        Value currency = config.getValue("Currency");

        if (country != null) {
          // The tax is looked up for the configured country at the current date; when no tax
          // document is found, ValueAddedTax is left as it was.
          Document tax = projectile.getTax(country.stringValue(), new DateTime());
          if (tax != null) {
            document.setValue("ValueAddedTax", new DocumentLink(tax));
          }
        }

        DocumentLink link = config.documentLinkValue("Currency");
        if (link != null)
        {
          document.setValue("Currency", link);
        }

      }

      // Mehrwertsteuer Kunden abhängig setzen
      Document customer = null;
      // The customer's ValueAddedTax is applied after the configured one, so a customer-specific
      // rate wins over the country default.
      if (document.getValue("Customer") != null) {
        if (!document.getValue("Customer").isNull()) {

          try {
            DocumentLink customerLink = document.getValue( "Customer" ).documentLinkValue();
            customerLink.setAccessControl(false); // !! Hier Lesen ohne AccessControl.!!!
            customer = application.getDocument( customerLink );

          } catch (DatastoreException ex) {
             // On a datastore or access error the problem is reported and customer stays null, so
             // the configured tax remains.
             application.handleException(ex);
          } catch (AccessException ex) {
            application.handleException(ex);
          }

          if (customer != null) {
            if (customer.hasValue("ValueAddedTax") ) {
              if (!customer.getValue("ValueAddedTax").isNull()) {
                Value vat = customer.getValue("ValueAddedTax");
                document.setValue("ValueAddedTax", vat);
              }
            }
          }
        }
      }
      
    } else if( e.getActionCommand().equals( "OnChange_Project" ) ) {

      // Application
      //
      Application application = document.getApplication();

      if (document.getValue( "Project" ) != null) {
        if (!document.getValue( "Project" ).isNull()) {
          Document project = null;
          DocumentLink projectLink = document.getValue( "Project" ).documentLinkValue();
          projectLink.setAccessControl(false); // !! Hier Lesen ohne AccessControl.!!!
          try {
            // A project that no longer exists is ignored without a report and leaves project null,
            // so no copying and no tax update take place.
            project = application.getDocument( projectLink );
          } catch (DataNotFoundException ex1) { ; }
          catch (DatastoreException ex) {
            application.handleException(ex);
          } catch (AccessException ex) {
              application.handleException(ex);
          }

          // Customer, Contact and OrderNumber are copied only while the contract is in state 0;
          // the tax update below runs in any state.
          if ( (document.getState() == 0)
          && (project != null) ) {
            Value customer = project.getValue( "Customer" );
            Value contact = project.getValue( "Contact" );
            Value orderNumber = null;
            if (project.hasValue( "OrderNumber" ))
            {
              orderNumber = project.getValue( "OrderNumber" );
            }

            document.setValue("Customer", customer);
            document.setValue("Contact", contact);
            // OrderNumber is copied only when both the project and the contract types have that
            // field.
            if (orderNumber != null && document.hasValue( "OrderNumber" ))
            {
              document.setValue("OrderNumber", orderNumber);
            }

          }



           // Mehrwertsteuer Kunden abhängig setzen
          if( (project != null) &&
          (project.getValue( "Customer" ) != null) && (!project.getValue( "Customer" ).isNull()) ) {

            // The tax follows the project's customer with the same customer-over-default rule as
            // on creation; a customer without a tax leaves the contract's rate unchanged.
            Document customerDoc = null;

            try {
            DocumentLink customerLink = project.getValue( "Customer" ).documentLinkValue();
            customerLink.setAccessControl(false);
            customerDoc = application.getDocument( customerLink );
            } catch (DatastoreException ex) {
               application.handleException(ex);
            } catch (AccessException ex) {
        application.handleException(ex);
            }


            if( (customerDoc != null) && (customerDoc.hasValue( "ValueAddedTax" )) &&
            (!customerDoc.getValue( "ValueAddedTax" ).isNull()) ) {
              Value vat = customerDoc.getValue( "ValueAddedTax" );
              document.setValue( "ValueAddedTax",
                                vat );
            }
          }

        }
      }



    } else if (e.getActionCommand().equals( "ValidityChecking" ))
    {

    valid(document);

    } else if (e.getActionCommand().equals("AcceptChange"))
    {
      acceptChange(document);
    }
    else if (e.getActionCommand().equals("AfterInsert"))
    {
      // void

    } else if (e.getActionCommand().equals("BeforeDelete")) {
      // void
    }


  } // !actionPerformed

  /**
   * Dokument validieren
   * @param document ein Dokument
   * @return true = Dokument ist gueltig
   */
  protected boolean valid (Document document) {

    Application application = document.getApplication();
    Projectile projectile = (Projectile) application.getData("Projectile");
    DocumentValidator validator = new DocumentValidator();

    DocumentValidity validity = validator.validate(document);

    // Example: positions with external amounts 120 and 80 give Amount 200; with a TaxAmount of 19,
    // AmountTotal becomes 200 * 119 / 100 = 238.
    if( (document.hasValue(  "Positions" )) && (document.collectionValue( "Positions" ).size() != 0) ) {


      double amount = 0;
      // Summe der Positionen
      Collection positions = document.collectionValue( "Positions" );

      for (int i = 0; i < positions.size(); i++) {
         DocumentLink position = positions.get( i ).documentLinkValue();
         position.setAccessControl(false); // !! Hier Lesen ohne AccessControl.!!!
         // A position the user may not read is skipped without a report and adds nothing; other
         // datastore errors go to ExceptionHandler and the summing continues.
         try {
           Document positionDoc = application.getDocument(position);
           amount = amount + positionDoc.doubleValue("AmountExternal");
       } catch (AccessException ex) { ; }
         catch (DatastoreException ex) {
           ExceptionHandler.handle(ex);
         }

       }

       document.setValue( "Amount",
                          amount);
       double taxAmountDouble = 0;

     DocumentLink link = document.documentLinkValue("ValueAddedTax");

     Document vat = null;
     try {
       if (link != null) {
         vat = application.getDocument(link);
       }
       // Without a tax document AmountTotal is not recomputed and keeps its previous value.
       if (vat != null) {
         Value taxAmount = vat.getValue("TaxAmount");
         taxAmountDouble = taxAmount.doubleValue();
         document.setValue("AmountTotal", (amount * ((100+taxAmountDouble) / 100)) );
       }
     } catch (DatastoreException ex) {
         application.handleException(ex);
     } catch (AccessException ex) {
         application.handleException(ex);
     }

  } else {
    // Berechnung der Preise Netto Gros (Betrag/Preis intern Netto)
    //
      double net = document.doubleValue( "Amount" );
      double gros = document.doubleValue( "AmountTotal" );
      double vat = 0;

      Value vatNow = document.getValue( "ValueAddedTax" ) ;
      // vatOriginal starts as the current value and is replaced by the stored one only for a saved
      // document.
      Value vatOriginal = document.getValue( "ValueAddedTax" ) ;

      try {
        // A missing or unreadable tax link is reported and leaves vat at 0, so the conversions
        // below then treat net and gross as equal.
        Document vatDocument = application.getDocument(  document.documentLinkValue(  "ValueAddedTax" ) );
        if( vatDocument != null ) {
          vat = vatDocument.doubleValue(  "TaxAmount" );
        }

      } catch( Exception ex ) {
        application.handleException( ex );
      }

      double netOld = net;
      double grosOld = gros;

      try {

         // For a stored document the reloaded copy supplies the previous net, gross and tax; for a
         // new one the previous amounts count as 0, so any nonzero amount counts as changed.
         if( document.getState() != 0 ) {
           Document olddocument = new DocumentImpl( document );
           olddocument.cloneFrom( document,
                                  true,
                                  false );

           olddocument.reload();


           netOld = olddocument.doubleValue( "Amount" );
           grosOld = olddocument.doubleValue( "AmountTotal" );
             vatOriginal = olddocument.getValue("ValueAddedTax");

         } else {
           netOld = 0d;
           grosOld = 0d;
         }
      } catch( DatastoreException ex ) {
        ExceptionHandler.handle( ex );
      }

      boolean netChanged = (net != netOld);
      boolean grosChanged = (gros != grosOld);
      boolean vatChanged = !vatOriginal.compareTo(  (byte) 0, vatNow );

       // Net takes priority when both changed: a changed net or rate with a positive net
       // recomputes the gross, e.g. net 100 at 19 gives 119; otherwise a changed gross or rate
       // recomputes the net, e.g. gross 119 at 19 gives 100. Both results are rounded to 6
       // decimals.
       if( (netChanged || vatChanged) && (net > 0) ) {
        Value value = new Value( net * (100 + vat) / 100 );
        value.round(6);
        document.setValue( "AmountTotal",value);
       } else if(( grosChanged || vatChanged) ) {
        Value value = new Value( gros * 100 / (100+vat ) );
        value.round(6);
        document.setValue( "Amount", value);
       }
  }



    // The validator ran before the amounts were recalculated, so its result reflects the values as
    // entered; the document's validity is merged in afterwards.
    acceptChange( document );

    if( validity == null ) {
      validity = document.getValidity();
    } else {
      validity.add( document.getValidity() );
    }

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }


    return true;

  }

  /**
   * Änderungen übernehmen
   * @param document ein Dokument
   * @return true = schreiben war erfolgreich
   */
  protected boolean acceptChange( Document document ) {

    // Nothing assigns validity, so this always returns true and leaves the document unchanged.
    DocumentValidity validity = null;

    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }

    return true;
  }

}
