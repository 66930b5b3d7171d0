/*
 * Handles events of an order confirmation header. On creation it presets employee, confirmation
 * date, tax and valid-until date. Before insert it puts a relatives access ID from the linked
 * project into the header's access rights, and on a project change it takes the tax rate from the
 * project's customer. After insert, update or delete it calls Project.updateAssessmentData for the
 * linked project. The valid method merges validation results and then recomputes Amount and
 * ConfirmationTotal from the confirmation lines; checkForOtherConfirmations counts headers on the
 * same project.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ActionListener_ConfirmationHeader implements ExtendedActionListener {

  public void actionPerformed(ActionEvent e)
  throws Exception {

        Document document = (Document) e.getSource();

        if (e.getActionCommand().equals("AfterCreate")) {

          //
          // Application
          //
          Application application = document.getApplication();
          Projectile projectile = (Projectile) application.getData("Projectile");

          // bei Neuanlage wird der angemeldete User automatisch als Ersteller festgelegt
          Document user = projectile.getUser();
          // The Employee link points to the document returned by projectile.getUser(); without one
          // the field stays empty.
          if (user != null) {
            user.getValue("Employee");
            document.setValue("Employee", new DocumentLink(user));
           }

           // der Auftragseingangsdatum wird auf das aktuelle Datum gestellt
           DateTime today = new DateTime();
           document.setValue("ConfirmationDate", new Value(today, (byte) 5));

           // Mehrwertsteuer Stammdaten
           //
           Document config = projectile.getConfig();
           if (config != null) {
             Value country = config.getValue("Country");
             config.getValue("Currency");

             if (country != null) {
               // The tax for the configured country at the current date becomes the default rate;
               // if the configuration or the tax is missing, ValueAddedTax stays unset.
               Document tax = projectile.getTax(country.stringValue(), new DateTime());
               if (tax != null) {
                 document.setValue("ValueAddedTax", new DocumentLink(tax));
               }
             }
           }

           // Berechnung des Fälligkeitsdatums
           //
           Document projectileConfig = projectile.getCustomization("Projectile");
           if (projectileConfig != null) {
              // Example: OfferValidityInDays 30 sets ValidUntilDate to 30 days after now; 0, a
              // negative value or a missing setting leaves the date alone, as does a header type
              // without ValidUntilDate.
              if (projectileConfig.hasValue("OfferValidityInDays") && projectileConfig.intValue("OfferValidityInDays") > 0) {
                DateTime now = new DateTime();
                int addDays = projectileConfig.intValue("OfferValidityInDays");
                now.add(Calendar.DAY_OF_YEAR, addDays);
                if (document.hasValue("ValidUntilDate")) {
                  document.setValue("ValidUntilDate", now);
                }
              }
           }

         } else if (e.getActionCommand().equals("BeforeInsert")) {
            Application application = document.getApplication();

            // The project is loaded through its link as it is, with access control unchanged; a
            // missing project is ignored silently, other errors are reported, and the access
            // rights then stay as they were.
            if (document.getValue("Project").documentLinkValue() != null) {

              try {
                Document project = application.getDocument(document.getValue("Project").documentLinkValue());


                Projectile projectile = (Projectile) document.getApplication().getData("Projectile");
                AccessManager accessManager = application.getAccessManager();
                // The rights are taken from the header itself; only the relatives field is
                // replaced by the first access ID of the project before the rights are written
                // back ahead of the insert.
                AccessFormat accessFormat = accessManager.getRights(document, true);
                Integer[] access = projectile.getAccessIDs(project);
                accessFormat.relatives = access[0];
                document.setAccess(accessFormat);

              } catch (DataNotFoundException ex1) {
                ;
              } catch (DatastoreException ex) {
                application.handleException(ex);
              } catch (AccessException ex) {
                application.handleException(ex);
              }
            }
         }
         else if( e.getActionCommand().equals( "OnChange_Project" ) ) {


        Value vat = null;

        // Application und Projectile
        //
        Application application = document.getApplication();
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        // Each failed load, of either the project or its customer, is reported and leaves vat
        // null, so the header keeps its previous tax.
        if (document.getValue( "Project" ).documentLinkValue() != null) {

          Document project = null;
          try {
          DocumentLink projectLink = document.getValue( "Project" ).documentLinkValue();
          projectLink.setAccessControl(false); // !! Hier Lesen ohne AccessControl.!!!
          project = application.getDocument( projectLink );
          } catch (DatastoreException ex) {
             application.handleException(ex);
          } catch (AccessException ex) {
                application.handleException(ex);
          }


          if ((project != null) &&
          (project.getValue( "Customer" ) != null) && (!project.getValue( "Customer" ).isNull()) ) {

            Document customer = null;
            try {
            DocumentLink customerLink = project.getValue( "Customer" ).documentLinkValue();
            customerLink.setAccessControl(false); // !! Hier Lesen ohne AccessControl.!!!
            customer = application.getDocument( customerLink );
            } catch (DatastoreException ex) {
               application.handleException(ex);
            } catch (AccessException ex) {
                application.handleException(ex);
            }


            // The customer's tax is applied only when it is set; a customer without one leaves the
            // header's rate unchanged.
            if ((customer != null) &&
              (customer.hasValue( "ValueAddedTax" )) && (!customer.getValue( "ValueAddedTax" ).isNull()) )
              {

              vat = customer.getValue( "ValueAddedTax" );
              document.setValue("ValueAddedTax", vat);

            }
          }
        }

       if (vat != null)
       {
         document.setValue("ValueAddedTax", vat);}

    }
    else if (e.getActionCommand().equals("BeforeDelete"))
    {
    } else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);
    } else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
    } else if (e.getActionCommand().equals("BeforeDelete")) {
            // die Bewertungsdaten werden erst nach dem Löschen aktualisiert
    } else if ( e.getActionCommand(). equals( "AfterInsert" ) || e.getActionCommand().equals("AfterUpdate")
    || e.getActionCommand().equals("AfterDelete") )
    {

      // Called with the header's project link after each insert, update and delete of a header.
      Project.updateAssessmentData( document.documentLinkValue( "Project" ), document.getApplication() );


    }
    
  }


  /**
   * Dokument validieren
   * @param document ein Dokument
   * @return true = Dokument ist gueltig
   */
  protected boolean valid (Document document) {

    Application application = document.getApplication();
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);

    acceptChange(document);

    // Validation is merged before the totals are computed, so the totals below are written to the
    // document even when it is invalid and false is returned.
    if (validity == null)
      validity = document.getValidity();
    else
      validity.add(document.getValidity());

    //
    // Berechnung der Gesamtbeträge
    // ======================================================================================

    Value v = null;

    double nettoAmount = 0;
    double taxAmountDouble = 0;


    // hole den Projektile Conficuration Document um z.B. die Anzahl der Nachkommastellen
    // fuer Cent abzufragen
    //
    Projectile projectile = (Projectile) application.getData("Projectile");
    // The default currency's CurrencyPrecision sets how many decimals each line amount is rounded
    // to before summing.
    int currencyPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");

    // alle einzelne Positionen der Tabelle
    //
    Collection lines = document.collectionValue("ConfirmationLines");


    // Summation aller Netto Ursprungsbeträge der Positionen.
    //
    for (int i = 0; i < lines.size(); i++)
    {

      // Position holen
      //
			Value lineKey = new Value(lines.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();

			link.setAccessControl( false );  // !! Hier Lesen ohne AccessControl.!!!

			// A line the user may not read is skipped silently; other datastore errors are
			// reported and that line is skipped as well.
			Document line = null;
			try {
			line = application.getDocument(link);
			} catch (AccessException ex) {
				;
			}
			catch (DatastoreException ex) {
				application.handleException(ex);
			}

      if (line != null)
      {
        // Rounding each line before adding makes the net the sum of the rounded line amounts; e.g.
        // with precision 2, each line contributes its amount in whole cents.
        double amount = line.getValue("AmountExternal").doubleValue();
        Value amountRounded = new Value(amount);
        amountRounded.round(currencyPrecision);

        nettoAmount = nettoAmount + amountRounded.doubleValue();
      }
    }

    // Rundungsfehler beseitigen
    //
    v = new Value(nettoAmount);
    v.round(6);
    document.getValue("Amount").setValue(v.doubleValue());

    DocumentLink link = document.documentLinkValue("ValueAddedTax");
    Document vat = null;
    try {
      // Without a readable tax document the rate stays 0, so ConfirmationTotal equals the net
      // amount.
      vat = application.getDocument(link);
    } catch (DatastoreException ex) {
        application.handleException(ex);
    } catch (AccessException ex) {
        application.handleException(ex);
    }

    if (vat != null)
    {
      Value taxAmount = vat.getValue("TaxAmount");
      taxAmountDouble = taxAmount.doubleValue();
    }

    // Example: net 1000 with TaxAmount 19 gives 1000 * 119 / 100 = 1190.
    double totalDouble = (nettoAmount * (100 + taxAmountDouble) / 100);
    v = new Value(totalDouble);
    v.round(6);
    document.getValue("ConfirmationTotal").setValue(v.doubleValue());



    if (validity != null) {
      document.setValidity(validity);
      return false;
    }


    return true;

  }

  /**
   * Änderungen übernehmen
   * @param document ein Dokument
   * @return true = schreiben war erfolgreich
   */
  protected boolean acceptChange (Document document) {


       // Nothing assigns validity, so acceptChange always returns true and leaves the document
       // unchanged.
       DocumentValidity validity = null;


       if (validity != null) {
         document.setValidity(validity);
         return false;
       }
       return true;
  }

    /**
     * Whether the project of the document (e.g. an offer) already has a confirmation; used where
     * only one confirmation per project is allowed. False without a project.
     */
    public static boolean checkForOtherConfirmations( Document document ) {
        DocumentLink projectLink = document.documentLinkValue( "Project" );
        if( projectLink == null ) {
            return false;
        }
        // With access control off, confirmations the current user cannot see are counted too; a
        // header matches when its Project field compares to the given link under operator 0.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "ConfirmationHeader" );
        query.addQueryExpression( new QueryExpression( "Project", (byte)0, new Value( projectLink ) ) );
        return document.getApplication().performQuery( query ).getDocumentCount() > 0;
    }

}
