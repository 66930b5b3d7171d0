/*
 * Fills a text template with the data of one offer document: currency settings, line items, tax
 * figures, and the recipient's name and address. The single static method first resolves the
 * offer's project and its currency to choose precision and print constant. It then writes either
 * every offer line or one summary line, followed by the tax, net and gross totals. Next it walks
 * the project, contact and customer documents, collecting identification and address strings in
 * local variables, and writes them all into the template at the end. Failed lookups leave the
 * affected fields at their defaults.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.OfferHeader;
import de.norvovex.projectile.Projectile;

import java.util.Vector;

/**
 * Holder for the offer print routine; it has no fields, and only the static method carries
 * behaviour.
 */
public class PrintOffer_Sigma {

  

  /**
   * Expects an offer document with a ValueAddedTax link, which is dereferenced without a null
   * check. printAllLines chooses between one template position per offer line and a single summary
   * position. Placeholders are replaced by name, so the order of the later replace calls does not
   * matter, except where a value is built up before it is written.
   */
  public static void writeData(TemplateReplacer template, Document document, boolean printAllLines) {

    Vector<Document> lines = new Vector<Document>();

    Application application = document.getApplication();

    // If the offer is not yet assigned to a project or the customer of the
    // project is still undefined, no values from contacts and/or customers
    // can be used. So don't print some values instead of printing wrong ones

    CollectionDocument linesDoc = null;
    OfferHeader offer = new OfferHeader(document);
    linesDoc = offer.getLines();
    int lineCount = linesDoc.getDocumentCount();
    // Digit count passed to writeDigits for the position numbers; the summary branch writes the
    // literal 01 instead.
    int roundIndex = 2;
    // Application-wide data object that supplies the default currency document and the
    // customization settings read below.
    Projectile projectile = (Projectile) application.getData("Projectile");

    // Copy currency specific data from the project or, if the currency or the
    // project cannot be assigned, use the default settings instead
    Document DocumentProject = null;
    Document projectCurrency = null;
    boolean setProjectCurrency = false;
    // Every printed line amount and total is multiplied by this factor. Nothing in this method
    // changes it from 1.0, so amounts print as stored.
    double currencyRate = 1.00;
    // The project is read here only to find its currency; it is read again further down for the
    // address data.
    if (!document.getValue("Project").isNull()) {
      try {
        DocumentLink projectSource = document.documentLinkValue("Project");
        projectSource.setAccessControl(false);
        DocumentProject = application.getDocument(projectSource);
        if (DocumentProject != null) {
          // Fetch the defined currency of the project
          if (!DocumentProject.getValue("Currency").isNull()) {
            projectCurrency = application.getDocument(DocumentProject.documentLinkValue("Currency"));
          }
        }
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
    }
    // The project currency counts only when its Currency code differs from the default's. If both
    // are the same code, for example both EUR, the default document's precision and print constant
    // are used.
    if (projectCurrency != null) {
      if (!projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency"))) {
        setProjectCurrency = true;
      }
    }
    int precision = 2;
    String currency = "";
    String symbol = "";
    // symbol starts out equal to the print constant and is changed only by the PrintEuroSymbol
    // option below.
    if (!setProjectCurrency) {
      precision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      currency = projectile.getDefaultCurrency().stringValue("PrintConstant");
      symbol = currency;
    }
    else {
      precision = projectCurrency.intValue("CurrencyPrecision");
      currency = projectCurrency.stringValue("PrintConstant");
      symbol = currency;
    }

    Document configDoc = projectile.getCustomization("Projectile");

    // The symbol is swapped for the escape sequence only when the flag exists, is true, and the
    // print constant is exactly EUR; otherwise the print constant itself is printed.
    if (configDoc != null) {
      if (configDoc.hasValue("PrintEuroSymbol")) {
        if (configDoc.booleanValue("PrintEuroSymbol")) {
          if (currency.equals("EUR")) {
            symbol = "\\'80";
          }
        }
      }
    }

    DateTime offerDate = new DateTime();

    if (!document.getValue("OfferDate").isNull()) {
      offerDate = document.dateValue("OfferDate");
    }

    double totalSum = 0.0;

    // Amount serves as the net total and OfferTotal as the gross total. The tax amount printed
    // later is their difference, not a value computed from the tax rate.
    double totalAmountWithoutTax = document.doubleValue("Amount");
    double totalSumWithTax = document.doubleValue("OfferTotal");

    // Here replacing the section "Waehrung".
    template.replace("Waehrung", symbol);

    // Separator used when joining customer name lines in firmLine and when converting newlines in
    // the customer Phrase.
    String newLine = "\\line";
    // In summary mode a single position carries the net Amount. It is printed with two decimals
    // whatever the currency precision, and without currencyRate.
    if (!printAllLines) {
      template.replacePosition("Positionen", "Position", "01");
      template.replacePosition("Positionen", "Bezeichnung", "Summe der Leistungen");
      template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(totalAmountWithoutTax, 2));
    }
    else {

      // Lines are written in collection order, and each loop pass fills the Position, Anzahl,
      // Bezeichnung, Preis/Einheit and Gesamt-Betrag columns for one line.
      for (int lineNr = 0; lineNr < linesDoc.getDocumentCount(); lineNr++) {

        // Numbering starts at 1 because lineNr is zero-based.
        template.replacePosition("Positionen", "Position", StringUtils.writeDigits(lineNr + 1, roundIndex));
        Document jobDoc = linesDoc.getDocument(lineNr);

        Document sourceDoc = null;
        try {
          // A datastore error here is only logged and an access error is handled; in both cases
          // sourceDoc stays null, and the description falls through to the plain branch.
          sourceDoc = application.getDocument(((jobDoc.getValue("Source")).documentLinkValue()));
        } catch (DatastoreException ex) {
          application.log(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }
        // The division runs before the zero check, so Hours of 0 gives infinity or NaN, which is
        // then replaced by 0. Example: AmountExternal 500 over Hours 4 gives 125 per unit.
        double amountPerUnit = jobDoc.doubleValue("AmountExternal") / jobDoc.doubleValue("Hours");
        if (jobDoc.doubleValue("Hours") == 0) {
        	amountPerUnit = 0;
        }
        Value.round(amountPerUnit, precision);
        // Quantities always print with two decimals, independent of the currency precision.
        template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(jobDoc.doubleValue("Hours"), 2));
        String bezeichnung = "";
        // Lines whose source is a Job get the prefix "Stundensatz " before their Description.
        // Other sources, or a missing source, print the Description as is. A null Description
        // leaves the text empty in every case.
        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("Job")) {
            if (!jobDoc.getValue("Description").isNull()) {
              bezeichnung = "Stundensatz " + jobDoc.stringValue("Description");
            }
          }
          else if (!jobDoc.getValue("Description").isNull()) {
            bezeichnung = jobDoc.stringValue("Description");
          }
        }
        else {
          if (!jobDoc.getValue("Description").isNull()) {
            bezeichnung = jobDoc.stringValue("Description");
          }
        }
        template.replacePosition("Positionen", "Bezeichnung", bezeichnung);
        template.replacePosition("Positionen", "Preis/Einheit", StringUtils.printPrecision(amountPerUnit * currencyRate, precision));
        // The line total is the stored AmountExternal, not unit price times hours, so rounding of
        // the unit price does not carry over. Example: 100 over 3 hours prints 33.33 per unit but
        // a total of 100.00.
        template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(jobDoc.doubleValue("AmountExternal") * currencyRate, precision));
      }
    }
    // Look up the value added tax rate
    DocumentLink taxSource = document.documentLinkValue("ValueAddedTax");
    taxSource.setAccessControl(false);
    Document taxDoc = null;
    try {
      taxDoc = application.getDocument(taxSource);
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }
    
    // The rate stays 0.0 when the tax document could not be read. MwSt receives the Value's plain
    // string form, not one formatted with the currency precision.
    double rate = 0.0;
    if(taxDoc != null) {
    	rate = taxDoc.doubleValue("TaxAmount");
    }
    template.replace("MwSt", new Value(rate).stringValue());
    
    // rate is reused here for the tax amount, rounded gross minus rounded net. Example at
    // precision 2: 119.004 and 100.001 give 119.00 - 100.00 = 19.00.
    rate = Value.round(totalSumWithTax, precision) - Value.round(totalAmountWithoutTax, precision);
    template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(rate * currencyRate, precision));
    template.replace("Nettobetrag", StringUtils.printPrecision(totalAmountWithoutTax * currencyRate, precision));
    // rate is reused again, this time for the unrounded gross total.
    rate = totalSumWithTax;
    template.replace("Gesamtbetrag", StringUtils.printPrecision(rate * currencyRate, precision));

    String firmLine = null;
    String firmDescription = null;
    String customer1 = null;
    String nameLine = "";
    String title = "";
    String academicGrade = "";
    String surName = "";
    // null and empty mean different things here. streetLine left null lets the customer address
    // fill in later, while an empty string set for a post box blocks that fallback.
    String streetLine = null;
    String cityLine = null;
    String postalLine = null;
    String postBox = "";
    String zusatzHerr = "";
    String department = "";
    String customerNumber = "";
    String supplierNumber = "";
    // Default payment text, kept unless the customer document has PaymentTerms.
    String paymentModalities = "innerhalb 30 Tagen netto";
    String country = "";
    String countryLogistical = "";

    DateTime startDate = null;
    DateTime endDate = null;
    String projectNumber = "";
    String projectDescription = "";
    String customerId = "";
    String OfferGroup = "";
    String customerOrderId = "";

    // Make sure, there is a project available
    if (!document.getValue("Project").isNull()) {
      // Fetch the data of the project
      Document projectDoc = null;
      // The catches at the end of this try are empty. An access or not-found failure anywhere
      // inside ends the collection silently, and the placeholders receive whatever was gathered up
      // to that point.
      try {
        DocumentLink projectSource = document.documentLinkValue("Project");
        projectSource.setAccessControl(false);
        projectDoc = application.getDocument(projectSource);
        if (projectDoc != null) {
          projectNumber = projectDoc.stringValue("Project");
          projectDescription = projectDoc.stringValue("Description");
          // Fetch the customer data using the contact of the project
          if (!projectDoc.getValue("Contact").isNull()) {
            DocumentLink contactSource = projectDoc.documentLinkValue("Contact");
            contactSource.setAccessControl(false);
            Document contactDoc = null;
            try {
              contactDoc = application.getDocument(contactSource);
            } catch (AccessException ex) {
              application.log(ex);
            } catch (DatastoreException ex) {
              application.log(ex);
            }
            if (contactDoc != null) {
              if (!contactDoc.getValue("Gender").isNull()) {
                // The gender caption starts both the name line and the Titel value.
                nameLine = application.getCaption("Value.Gender", contactDoc.stringValue("Gender"));
                title = application.getCaption("Value.Gender", contactDoc.stringValue("Gender"));

                // The academic title is added only when a gender is set and the PrintAcademicTitle
                // flag exists and is true. academicGrade keeps a leading space for placement after
                // Titel.
                if (configDoc != null) {
                  if (configDoc.hasValue("PrintAcademicTitle")) {
                    if (configDoc.booleanValue("PrintAcademicTitle")) {
                      if (!contactDoc.getValue("Title").isNull()) {
                        nameLine = nameLine + " " + application.getCaption("Value.Title", contactDoc.stringValue("Title"));
                        academicGrade = " " + application.getCaption("Value.Title", contactDoc.stringValue("Title"));
                      }
                    }
                  }
                }
              }
              else {
                // Without a gender, the title caption alone opens the name line. Unlike the
                // gendered branch, this does not depend on PrintAcademicTitle.
                if (!contactDoc.getValue("Title").isNull()) {
                  if (nameLine.length() > 1) {
                    nameLine = nameLine + " ";
                  }
                  else {
                    nameLine = "";
                  }
                  nameLine = nameLine + application.getCaption("Value.Title", contactDoc.stringValue("Title"));
                }
              }
              // ZusatzHerr becomes "r" for Male gender. Only when no gender is set does a Title
              // starting with Mister give the same result.
              if (contactDoc.hasValue("Gender") && (!contactDoc.getValue("Gender").isNull())) {
                if (contactDoc.stringValue("Gender").equals("Male")) {
                  zusatzHerr = "r";
                }
              }
              else {
                if (contactDoc.hasValue("Title") && (!contactDoc.getValue("Title").isNull())) {
                  if (contactDoc.stringValue("Title").startsWith("Mister")) {
                    zusatzHerr = "r";
                  }
                }
              }

              if (contactDoc.hasValue("Department") && (!contactDoc.getValue("Department").isNull())) {
                department = contactDoc.stringValue("Department");
              }

              // The first name is appended only when it is non-blank. Vorname is replaced only in
              // that case, so otherwise its placeholder is left untouched.
              Value contactValue = contactDoc.hasValue("ContactFirstName") ? contactDoc.getValue("ContactFirstName") : null;
              if (contactValue != null) {
                if (!contactValue.isNull()) {
                  if (!contactValue.stringValue().trim().equals("")) {
                    nameLine = nameLine + " " + contactValue.stringValue();

                    String vorname = contactValue.stringValue();
                    template.replace("Vorname", vorname);
                  }
                }
              }

              // The surname is appended unconditionally. The name line becomes gender caption,
              // optional title, optional first name and surname, joined by single spaces.
              nameLine = nameLine + " " + contactDoc.stringValue("ContactName");
              surName = contactDoc.stringValue("ContactName");
              // The contact's own address is used only when OnlyCustomerAddress exists and is
              // false; if the flag is absent, the contact address and country are skipped.
              if (configDoc != null) {
                if (configDoc.hasValue("OnlyCustomerAddress")) {
                  if (!configDoc.booleanValue("OnlyCustomerAddress")) {
                    // Each field depends on the one before: PostalCode is read only after a
                    // non-blank Address, and City only after a non-null PostalCode. A break in the
                    // chain leaves the later fields null.
                    contactValue = contactDoc.hasValue("Address") ? contactDoc.getValue("Address") : null;
                    if (contactValue != null) {
                      if (!contactValue.isNull()) {
                        if (!contactValue.stringValue().trim().equals("")) {
                          streetLine = contactValue.stringValue();
                          contactValue = contactDoc.hasValue("PostalCode") ? contactDoc.getValue("PostalCode") : null;
                          if (contactValue != null) {
                            if (!contactValue.isNull()) {
                              postalLine = contactValue.stringValue();
                              contactValue = contactDoc.hasValue("City") ? contactDoc.getValue("City") : null;
                              if (contactValue != null) {
                                if (!contactValue.isNull()) {
                                  cityLine = contactValue.stringValue();
                                }
                                else {
                                  cityLine = null;
                                }
                              }
                              else {
                                cityLine = null;
                              }
                            }
                          }
                        }
                      }
                    }
                    // Germany and Deutschland are never printed. Any other country prints as its
                    // Value.Country caption, and upper-cased for LandGross.
                    if (!contactDoc.getValue("Country").isNull()) {
                      String myCountry = contactDoc.stringValue("Country");
                      if (!myCountry.equals("Germany") && !myCountry.equals("Deutschland")) {
                        country = myCountry;
                        country = application.getCaption("Value.Country", myCountry);
                        countryLogistical = country.toUpperCase();

                      }
                    }
                  }
                }
              }
              // A post box empties the street line. The customer fallback below checks only for
              // null, so it is skipped as well.
              if (contactDoc.hasValue("PostBox") && (!contactDoc.getValue("PostBox").isNull())) {
                postBox = contactDoc.stringValue("PostBox");
                streetLine = "";	  
               
              }
            }
          }
          if (!projectDoc.getValue("Customer").isNull()) {
            DocumentLink customerSource = projectDoc.documentLinkValue("Customer");
            // The customer number is taken from the link's first key before the lookup, so it
            // prints even if the customer document cannot be read.
            customerId = customerSource.getKey(0);
            customerSource.setAccessControl(false);
            Document customerDoc = null;
            try {
              customerDoc = application.getDocument(customerSource);
            } catch (AccessException ex) {
              application.log(ex);
            } catch (DatastoreException ex) {
              application.log(ex);
            }
            if (customerDoc != null) {
              Value custValue = customerDoc.hasValue("Customer1") ? customerDoc.getValue("Customer1") : null;
              if (custValue != null) {
                // Customer2 and Customer3 are considered only when the Customer1 value is
                // non-null.
                if (!custValue.isNull()) {
                  if (!custValue.stringValue().trim().equals("")) {
                    firmLine = custValue.stringValue();
                    firmDescription = custValue.stringValue();
                    customer1 = custValue.stringValue();
                  }
                  custValue = customerDoc.hasValue("Customer2") ? customerDoc.getValue("Customer2") : null;
                  if (custValue != null) {
                    if (!custValue.isNull()) {
                      if (!custValue.stringValue().trim().equals("")) {
                        // Extra name parts join firmLine with the newLine separator but join
                        // firmDescription with spaces.
                        firmLine = firmLine + newLine + custValue.stringValue();
                        firmDescription = firmDescription + " " + custValue.stringValue();
                      }
                    }
                  }
                  // Customer3 is skipped only when IgnoreCustomer2Offer exists and is true.
                  if (configDoc == null || !configDoc.hasValue("IgnoreCustomer2Offer")
                      || !configDoc.booleanValue("IgnoreCustomer2Offer")) {
                    custValue = customerDoc.hasValue("Customer3") ? customerDoc.getValue("Customer3") : null;
                    if (custValue != null) {
                      if (!custValue.isNull()) {
                        if (!custValue.stringValue().trim().equals("")) {
                          firmLine = firmLine + newLine + custValue.stringValue();
                          firmDescription = firmDescription + " " + custValue.stringValue();
                        }
                      }
                    }
                  }
                  // A ShortDescription replaces the whole joined firmDescription.
                  if (customerDoc.hasValue("ShortDescription")) {
                    if (!customerDoc.getValue("ShortDescription").isNull()) {
                      firmDescription = customerDoc.stringValue("ShortDescription");
                    }
                  }
                }
              }

              // The customer address is used only when no street line was set from the contact.
              if (streetLine == null) {
                Value posValue = customerDoc.hasValue("Address") ? customerDoc.getValue("Address") : null;
                if (posValue != null) {
                  if (!posValue.isNull()) {
                    streetLine = posValue.stringValue();
                    posValue = customerDoc.hasValue("PostalCode") ? customerDoc.getValue("PostalCode") : null;
                    if (posValue != null) {
                      if (!posValue.isNull()) {
                        postalLine = posValue.stringValue();
                        posValue = customerDoc.hasValue("City") ? customerDoc.getValue("City") : null;
                        if (posValue != null) {
                          if (!posValue.isNull()) {
                            cityLine = posValue.stringValue();
                          }
                          else {
                            cityLine = null;
                          }
                        }
                        else {
                          cityLine = null;
                        }
                      }
                    }
                  }
                }
              }
              // A non-German customer country overrides the contact's country. A German customer
              // country leaves any contact country in place.
              if (!customerDoc.getValue("Country").isNull()) {
                String myCountry = customerDoc.stringValue("Country");
                if (!myCountry.equals("Germany") && !myCountry.equals("Deutschland")) {
                  country = myCountry;
                  country = application.getCaption("Value.Country", myCountry);
                  countryLogistical = country.toUpperCase();
                }
              }
              if (customerDoc.hasValue("OwnSupplierNumber") && (!customerDoc.getValue("OwnSupplierNumber").isNull())) {
                supplierNumber = customerDoc.stringValue("OwnSupplierNumber");
              }

              if (customerDoc.hasValue("CustomerNumber") && (!customerDoc.getValue("CustomerNumber").isNull())) {
                customerNumber = customerDoc.stringValue("CustomerNumber");
              }
              if (customerDoc.hasValue("PaymentTerms") && (!customerDoc.getValue("PaymentTerms").isNull())) {
                paymentModalities = customerDoc.stringValue("PaymentTerms");
              }
              if (customerDoc.hasValue("Phrase") && (!customerDoc.getValue("Phrase").isNull())) {
                OfferGroup = customerDoc.stringValue("Phrase");
                // Newlines in the customer Phrase are replaced by the newLine separator so the
                // phrase keeps its line breaks in the template.
                OfferGroup = StringUtils.change("\n", newLine, OfferGroup);
              }

            }
          }

          if (projectDoc.hasValue("OrderNumber") && (!projectDoc.getValue("OrderNumber").isNull())) {
            customerOrderId = projectDoc.stringValue("OrderNumber");
          }
        }
      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }

    // Fetch offer data for the final replacements

    String OfferNumber = "";
    // The offer's Description fills RechnungsNummer, and its Offer key fills RechnungsSchluessel.
    OfferNumber = document.stringValue("Description");
    String offerKey = "";
    offerKey = document.stringValue("Offer");

    // Write the captured info to the replacement variables
    template.replace("ProjektNummer", projectNumber);
    template.replace("ProjektBezeichnung", projectDescription);
    template.replace("RechnungsNummer", OfferNumber);
    template.replace("RechnungsSchluessel", offerKey);
    template.replace("KundenNummer", customerId);
    template.replace("Phrase", OfferGroup);
    template.replace("BestellNummer", customerOrderId);
    // The firm block gets a trailing paragraph break only when a name line or a non-empty street
    // follows it. It prints bare otherwise, and a null or empty firm line prints as empty.
    if (firmLine != null) {
      if (!firmLine.equals("")) {
        if (nameLine.equals("") && (streetLine == null || streetLine.equals(""))) {
          template.replace("Kunde", firmLine);
        }
        else {
          template.replace("Kunde", firmLine + " " + "\\par ");
        }
      }
      else {
        template.replace("Kunde", "");
      }
    }
    else {
      template.replace("Kunde", "");
    }
    template.replace("KundenBezeichnung", firmDescription);
    template.replace("Kunde1", customer1);
    // Einfügen der Abteilung in nameLine
    if (!nameLine.equals("")) {
      if (!department.equals("")) {
        template.replace("Name", nameLine + " " + "\\par ");
      }
      else {
        template.replace("Name", nameLine);
      }
    }
    else {
      template.replace("Name", "");
    }
    template.replace("Titel", title);
    template.replace("AkademischGrad", academicGrade);
    template.replace("Nachname", surName);
    // streetLine, postalLine and cityLine can still be null here when no address was found.
    template.replace("Strasse", streetLine);
    template.replace("Hauspostcode", postBox);
    template.replace("PLZ", postalLine);
    // Land and LandGross always begin with a paragraph break, even when the country is empty, as
    // it is for Germany.
    template.replace("Land", "\\par " + country);
    template.replace("LandGross", "\\par " + countryLogistical);
    template.replace("Ort", cityLine);
    template.replace("ZusatzHerr", zusatzHerr);
    template.replace("Abteilung", department);
    template.replace("KundenZusatzNummer", customerNumber);
    template.replace("UnsereLieferantenNummer", supplierNumber);
    template.replace("ZahlungsModalitaeten", paymentModalities);

  }
}
