/*
 * Fills an offer print template from an offer document. It first settles the print currency,
 * exchange rate and precision and writes the net, tax and gross amounts. It then loads the
 * project, contact, customer and project managers into header and address placeholders. Last, it
 * sorts the offer lines into three groups and writes them as repeated rows of the Taetigkeiten
 * block with a running total: job hours by occupation, resource items by caption, and all other
 * lines as whole documents. The offer date, compared with a configured check date, decides whether
 * resource items stand as their own lines or are split out of each job's hourly rate. Most lookup
 * failures are logged or handed to the application's exception handler, and the affected
 * placeholders keep their default values.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Customer;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds a single static entry point; all working state lives in the locals of writeData, so calls
 * share nothing.
 */
public class PrintOffer_Lauer {


  /**
   * Write the data into the formatted document.
   */
  public static void writeData(TemplateReplacer template, Document document, ComputationCache recalculateCache) {


    // The application serves every document lookup, caption, log entry and exception report used
    // below.
    Application application = document.getApplication();
    // The Projectile object stored under this key supplies the default and secondary currencies,
    // the customization document and the project helper used further down.
    Projectile projectile = (Projectile) application.getData("Projectile");
    // config may be null; each later option check tests for that first, and a missing
    // customization leaves every option off.
    Document config = projectile.getCustomization("Projectile");

    // OfferHeader wraps the offer to expose its line collection, which is walked at the end to
    // build the activity rows.
    OfferHeader invUtil = new OfferHeader(document);
    CollectionDocument allLines = invUtil.getLines();
    allLines.getDocumentCount();

    int precision = 2;

    // system doc
    projectile.getSystemDocument();

    // line break
    String newLine = "\\par ";

    // project
    Document projectDoc = null;
    // Set only when the project names a currency, and it stays null if that lookup fails.
    Document projectCurrencyDocument = null;
    // Becomes true only when the project currency's code differs from the default one; it then
    // makes the project currency primary and the default currency secondary.
    boolean setProjectCurrency = false;
    // Set from the offer date further down; false keeps the old grouping, where resource prices
    // are split out of the job rate.
    boolean useNewJobResources = false;


    // Multiplier for the net, tax surcharge and gross amounts; it stays 1.0 unless a differing
    // project currency exists and an exchange rate is found.
    double projectCurrencyRate = 1.0;
    // The link is checked for presence and for a null value, because hasValue alone does not rule
    // out an empty link.
    if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
      try {
        projectDoc = application.getDocument(document.documentLinkValue("Project"));

        // currency
        if (projectDoc != null
                && projectDoc.hasValue("Currency")
                && !projectDoc.getValue("Currency").isNull()) {
          projectCurrencyDocument = application.getDocument(projectDoc.documentLinkValue("Currency"));
        }
      } catch (AccessException ex) {
        // A failed lookup leaves projectDoc or the currency document null, so printing falls back
        // to the default currency.
        application.handleException(ex);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
    }
    // Currencies are compared by their code string; an equal code means no conversion and
    // default-currency printing.
    if (projectCurrencyDocument != null
            && !projectCurrencyDocument.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency"))) {
      setProjectCurrency = true;
    }

    // ----------------------
    // Total Amount

    // the net amount
    double sum = document.doubleValue("Amount");

    // the total amount
    double total = document.doubleValue("OfferTotal");

    // precision of the print currency
    int printPrecision = 2;

    // the print currency constant
    String printConstant = "";

    // the print symbol, which will be used for printing. Mostly it will be the constant, but for Euro we want '€' using.
    String symbol1 = "";

    // Primary figures take the precision and print constant of the default currency, or of the
    // project currency when it differs.
    if (setProjectCurrency == false) {
      printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

      symbol1 = printConstant;

    } else {
      // projectCurrencyDocument is non-null here, because setProjectCurrency is only set when it
      // is.
      printPrecision = projectCurrencyDocument.intValue("CurrencyPrecision");
      printConstant = projectCurrencyDocument.stringValue("PrintConstant");

      symbol1 = printConstant;
    }


    // ----------------------
    // Total Amount in alternate currency

    // precision of the print currency
    int printPrecision2 = 2;

    // the print currency constant
    String printConstant2 = "";

    // the print symbol, which will be used for printing. Mostly it will be the constant, but for Euro we want '€' using.
    String symbol2 = "";

    // The exchange service is only called in the project-currency branch below.
    MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");

    // Without a project currency the secondary figures use the system's secondary currency; with
    // one they use the default currency, and the rate to the project currency is looked up.
    if (setProjectCurrency == false) {
      printPrecision2 = projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
      printConstant2 = projectile.getSecondaryCurrency().stringValue("PrintConstant");

      symbol2 = printConstant2;


    } else {
      printPrecision2 = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      printConstant2 = projectile.getDefaultCurrency().stringValue("PrintConstant");

      symbol2 = printConstant2;

      // getting the exchange rate
      try {
        // The rate is the amount of project currency per one unit of the default currency on
        // today's date. If no rate exists it stays 1.0 and amounts print in the default currency.
        // For example, a rate of 1.1 prints a net of 1000 as 1100.00.
        projectCurrencyRate = moneyExchange.convert(
                1.0,
                printConstant2,
                printConstant,
                new DateTime());

      } catch (NoExchangeRateException ex) {
        // keep the rate of 1.0 and print in the default currency
        printPrecision = printPrecision2;
        // Together with the line above, this resets precision and constant to the default
        // currency, so the labels match the unconverted amounts.
        printConstant = printConstant2;
      }
    }

    // Recomputed from printConstant so that the symbol also follows the fallback made in the catch
    // block above.
    symbol1 = printConstant;
    if (config != null) {
      // Only when the option exists and is true, and the primary code is EUR, does the euro escape
      // replace the plain code.
      if (config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol")) {
        if (printConstant.equals("EUR")) {
          symbol1 = "\\'80";
        }
      }
    }

    // resources are taken from the jobs the new way if the offer date is on or after the check date from the customization

    DateTime offerDate = null;
    // Defaults to the current date and time when the customization has no usable check date.
    DateTime checkDate = new DateTime();
    if (config != null && config.hasValue("InvoiceOfferCheckDate")) {
      if (!config.getValue("InvoiceOfferCheckDate").isNull()) {
        checkDate = config.dateTimeValue("InvoiceOfferCheckDate");
      }
    }
    // A null offer date leaves useNewJobResources false, so such offers use the old grouping.
    if (!document.getValue("OfferDate").isNull()) {
      offerDate = document.dateValue("OfferDate");
      if (offerDate != null) {
        // An offer dated on or after the check date switches to the new grouping; an earlier one
        // keeps the old one.
        if (offerDate.compare(checkDate) >= 0) {
          useNewJobResources = true;
        }
      }
    }

    // Waehrung gets the symbol, which may be the euro escape rather than the currency code.
    template.replace("Waehrung", symbol1);
    // The net amount is converted into the print currency and rounded to printPrecision; with a
    // rate of 1.0 it prints as stored.
    template.replace("Nettobetrag", StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));

    // get the value added tax
    DocumentLink taxLt = document.documentLinkValue("ValueAddedTax");

    Document taxDoc = null;
    try {
      // A missing tax document is reported and taxDoc stays null, so MwSt prints 0.
      taxDoc = application.getDocument(taxLt);

    } catch (AccessException ex) {
      application.handleException(ex);

    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }

    double valueAddedTax = 0;
    if (taxDoc != null) {
      // get the tax computed
      valueAddedTax = taxDoc.doubleValue("TaxAmount");
    }
    // MwSt takes the tax document's TaxAmount without conversion; the variable is then reused for
    // the computed surcharge.
    template.replace("MwSt", new Value(valueAddedTax).stringValue());


    // The surcharge comes from the rounded totals, not from the tax document, so it always equals
    // gross minus net as printed: gross 1190.004 and net 1000.001 at precision 2 give 1190.00 -
    // 1000.00 = 190.00.
    valueAddedTax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
    template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(valueAddedTax * projectCurrencyRate, printPrecision));

    // Gross amount, converted and rounded the same way as the net amount.
    template.replace("Gesamtbetrag", StringUtils.printPrecision(total * projectCurrencyRate, printPrecision));


    // print the alternate currency with '€' symbol for EUR
    if (config != null) {
      // The same euro substitution as for symbol1, applied to the secondary currency code.
      if (config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol")) {
        if (printConstant2.equals("EUR")) {
          symbol2 = "\\'80";
        }
      }
    }


    // project data

    String projektNummer = "";
    // Each header field starts empty, so its placeholder is cleared when the project or customer
    // data is missing.
    String projektNummer2 = "";
    String projektBezeichnung = "";
    String projektBeginn = "";
    String projektEnde = "";
    String projektDauerWochen = "";
    String angebotsNummer = "";
    String angebotsDescription = "";
    String kundenNummer = "";
    String managerName = "";
    String managerName2 = "";
    String einkaufNummer = "";
    String bestellNummer = "";
    // Defaults to the current date, so BestellDatum prints today when the project has no order
    // date.
    DateTime bestellDatum = new DateTime();
    // Offer number, read from the offer itself whether or not a project exists.
    angebotsNummer = document.stringValue("Offer");

    // customer and contact data
    String firmLine = null;
    String firmDescription = null;
    String customer1 = null;
    String nameLine = "";
    String title = "";
    String academicGrade = "";
    String surName = "";

    // streetLine starts as null rather than empty: null later means no address was taken from the
    // contact, which lets the customer's address fill it.
    String streetLine = null;

    String cityLine = null;

    String postalLine = null;
    String postBox = "";
    String zusatzHerr = "";
    String abteilung = "";
    String kundenZusatzNummer = "";

    String unsereLieferantenNummer = "";
    // Default payment terms, replaced by the customer's PaymentTerms when that value is set.
    String zahlungsModalitaeten = "innerhalb 30 Tagen netto";
    String land = "";
    String landGross = "";


    if (document.hasValue("Description") && !document.getValue("Description").isNull()) {

      angebotsDescription = document.stringValue("Description");


    }


    // Objects needed later
    Project projectToUse = null;
    // projectToUse and customer are set only when the project loads; the line grouping uses them
    // for project-wise and customer-wise resource prices and skips those lookups while they are
    // null.
    Customer customer = null;

    Value temp = null;

    // Customer or contact ?

    temp = (document.hasValue("Project") ? document.getValue("Project") : null);
    // The project is fetched a second time here; everything inside depends on it, and an access or
    // not-found failure silently leaves all project fields at their defaults.
    if (temp != null && !temp.isNull()) {
      try {

        Document project = application.getDocument(temp.documentLinkValue());
        if (project != null) {

          if (!project.getValue("Contact").isNull()) {

            DocumentLink contactDocLt = project.documentLinkValue("Contact");
            // The link's access control flag is switched off before the lookup; the customer,
            // manager and resource links below get the same treatment.
            contactDocLt.setAccessControl(false);
            Document contact = null;
            try {
              contact = application.getDocument(contactDocLt);
            } catch (com.infodesire.v20.access.AccessException e) {
              // Lookup errors are only logged; a null contact skips every contact field.
              application.log(e);
            } catch (com.infodesire.v20.datastore.DatastoreException e) {
              application.log(e);
            }
            if (contact != null) {

              if (!contact.getValue("Gender").isNull()) {

                // With a gender set, nameLine and title both start with its caption; the academic
                // title is appended only when PrintAcademicTitle is on.
                nameLine = application.getCaption("Value.Gender", contact.stringValue("Gender"));
                title = application.getCaption("Value.Gender", contact.stringValue("Gender"));

                if (config != null) {
                  if (config.hasValue("PrintAcademicTitle") && config.booleanValue("PrintAcademicTitle")) {
                    if (!contact.getValue("Title").isNull()) {
                      nameLine += " " + application.getCaption("Value.Title", contact.stringValue("Title"));
                      academicGrade = (" " + application.getCaption("Value.Title", contact.stringValue("Title")));
                    }
                  }
                }

              } else {
                if (!contact.getValue("Title").isNull()) {
                  // Without a gender, nameLine is still empty at this point, so the else branch is
                  // always taken and nameLine becomes just the title caption.
                  if (nameLine.length() > 1) {
                    nameLine += " ";
                  } else {
                    nameLine = "";
                  }
                  nameLine += application.getCaption("Value.Title", contact.stringValue("Title"));
                }
              }

              // Only a male gender, or a title starting with Mister when no gender is set, puts
              // "r" into ZusatzHerr; otherwise it stays empty.
              if (contact.hasValue("Gender") && !contact.getValue("Gender").isNull()) {
                if (contact.stringValue("Gender").equals("Male")) {
                  zusatzHerr = "r";
                }

              } else if (contact.hasValue("Title") && !contact.getValue("Title").isNull()) {
                if (contact.stringValue("Title").startsWith("Mister")) {
                  zusatzHerr = "r";
                }

              }


              // department
              if (contact.hasValue("Department") && !contact.getValue("Department").isNull()) {
                abteilung = contact.stringValue("Department");
              }

              Value conTemp = contact.hasValue("ContactFirstName") ? contact.getValue("ContactFirstName") : null;
              // A blank first name is skipped so nameLine gets no double space, and Vorname is
              // only written when a non-blank first name exists.
              if (conTemp != null && !conTemp.isNull() && !conTemp.stringValue().trim().equals("")) {
                nameLine += " " + conTemp.stringValue();

                String vorname = conTemp.stringValue();
                template.replace("Vorname", vorname);
              }
              // ContactName is always appended: with gender caption A, first name B and surname C,
              // nameLine becomes "A B C".
              nameLine += " " + contact.stringValue("ContactName");
              surName = contact.stringValue("ContactName");


              // replace address data with contact data
              if (config != null) {
                // The contact's address is used only when the customization exists, defines
                // OnlyCustomerAddress and sets it false; otherwise the customer's address is used
                // further down.
                if (config.hasValue("OnlyCustomerAddress") && !config.booleanValue("OnlyCustomerAddress")) {

                  conTemp = contact.hasValue("Address") ? contact.getValue("Address") : null;
                  // The postal code is read only after a non-blank street, and the city only after
                  // a postal code; a postal code with a null city leaves cityLine null.
                  if (conTemp != null && !conTemp.isNull() && !conTemp.stringValue().trim().equals("")) {
                    streetLine = conTemp.stringValue();

                    conTemp = contact.hasValue("PostalCode") ? contact.getValue("PostalCode") : null;
                    if (conTemp != null && !conTemp.isNull()) {
                      postalLine = conTemp.stringValue();

                      conTemp = contact.hasValue("City") ? contact.getValue("City") : null;
                      if (conTemp != null && !conTemp.isNull()) {
                        cityLine = conTemp.stringValue();

                      } else {
                        cityLine = null;
                      }
                    }
                  }

                  // foreign country
                  if (!contact.getValue("Country").isNull()) {
                    String country = contact.stringValue("Country");
                    // A country other than Germany is kept in upper case in landGross, which later
                    // also puts the city in upper case.
                    if (!country.equals("Germany")) {

                      landGross = country.toUpperCase();
                    }
                  }
                }
              }

              // A post box replaces the street: streetLine becomes empty rather than null, which
              // also keeps the customer's address from being used below.
              if (contact.hasValue("PostBox") && !contact.getValue("PostBox").isNull()) {
                postBox = contact.stringValue("PostBox");
                streetLine = "";
              }
            }
          }


          // customer

          if (!project.getValue("Customer").isNull()) {


            DocumentLink customerDocLt = project.documentLinkValue("Customer");
            // Same access flag handling as for the contact link.
            customerDocLt.setAccessControl(false);
            Document customerDoc = null;
            try {
              customerDoc = application.getDocument(customerDocLt);
            } catch (com.infodesire.v20.access.AccessException e) {
              application.log(e);
            } catch (com.infodesire.v20.datastore.DatastoreException e) {
              // Errors are only logged; a null customer document leaves the company, address and
              // payment fields at their defaults.
              application.log(e);
            }

            if (customerDoc != null) {

              Value tempCustomer = null;
              // Customer1 drives the company lines; Customer2 and Customer3 are looked at only
              // when Customer1 is present and not null.
              tempCustomer = customerDoc.hasValue("Customer1") ? customerDoc.getValue("Customer1") : null;
              if (tempCustomer != null && !tempCustomer.isNull()) {

                // company
                if (!tempCustomer.stringValue().trim().equals("")) {
                  firmLine = tempCustomer.stringValue();
                  firmDescription = tempCustomer.stringValue();
                  customer1 = tempCustomer.stringValue();
                }

                tempCustomer = customerDoc.hasValue("Customer2") ? customerDoc.getValue("Customer2") : null;
                if (tempCustomer != null && !tempCustomer.isNull()) {
                  if (!tempCustomer.stringValue().trim().equals("")) {
                    // firmLine stacks the parts with the paragraph mark, while firmDescription
                    // joins them with spaces for a one-line label: parts A and B give "A\par B"
                    // and "A B".
                    firmLine += newLine + tempCustomer.stringValue();
                    firmDescription += " " + tempCustomer.stringValue();
                  }
                }

                // customer 3
                if (config == null || !config.hasValue("IgnoreCustomer2Offer") || !config.booleanValue("IgnoreCustomer2Offer")) {

                  tempCustomer = customerDoc.hasValue("Customer3") ? customerDoc.getValue("Customer3") : null;
                  if (tempCustomer != null && !tempCustomer.isNull()) {
                    if (!tempCustomer.stringValue().trim().equals("")) {
                      firmLine += newLine + tempCustomer.stringValue();
                      firmDescription += " " + tempCustomer.stringValue();
                    }
                  }
                }

                // A set short description replaces the joined company description entirely.
                if (customerDoc.hasValue("ShortDescription") && !customerDoc.getValue("ShortDescription").isNull()) {
                  firmDescription = customerDoc.stringValue("ShortDescription");
                }
              }
              // Only when no contact address was taken, with streetLine still null, does the
              // customer's address fill street, postal code and city, with the same chained checks
              // as for the contact.
              if (streetLine == null) {

                tempCustomer = customerDoc.hasValue("Address") ? customerDoc.getValue("Address") : null;
                if (tempCustomer != null && !tempCustomer.isNull()) {
                  streetLine = tempCustomer.stringValue();

                  tempCustomer = customerDoc.hasValue("PostalCode") ? customerDoc.getValue("PostalCode") : null;
                  if (tempCustomer != null && !tempCustomer.isNull()) {
                    postalLine = tempCustomer.stringValue();

                    tempCustomer = customerDoc.hasValue("City") ? customerDoc.getValue("City") : null;
                    if (tempCustomer != null && !tempCustomer.isNull()) {
                      cityLine = tempCustomer.stringValue();
                    } else {
                      cityLine = null;
                    }
                  }
                }
              }


              // Checked after the contact's country, so a foreign customer country overwrites
              // landGross, while a German customer keeps any value taken from the contact.
              if (!customerDoc.getValue("Country").isNull()) {
                String country = customerDoc.stringValue("Country");

                if (!country.equals("Germany")) {
                  landGross = country.toUpperCase();
                }
              }

              if (customerDoc.hasValue("OwnSupplierNumber") && !customerDoc.getValue("OwnSupplierNumber").isNull()) {
                unsereLieferantenNummer = customerDoc.stringValue("OwnSupplierNumber");
              }

              if (customerDoc.hasValue("CustomerNumber") && !customerDoc.getValue("CustomerNumber").isNull()) {
                kundenZusatzNummer = customerDoc.stringValue("CustomerNumber");
              }

              if (customerDoc.hasValue("PaymentTerms") && !customerDoc.getValue("PaymentTerms").isNull()) {
                // Replaces the default payment text only when the customer has its own terms.
                zahlungsModalitaeten = customerDoc.stringValue("PaymentTerms");
              }
            }
          }

          // project data

          temp = (project.hasValue("Customer") ? project.getValue("Customer") : null);
          if (temp != null && !temp.isNull()) {
            // The customer is loaded again, this time without changing the access flag; a failure
            // here goes to the outer handlers and skips the rest of the project data.
            Document customerDoc = application.getDocument(temp.documentLinkValue());

            // customer helper for the customer wise resource items
            customer = new Customer(customerDoc);

            // ContactNumber fills KundenNummer, while CustomerNumber above fills
            // KundenZusatzNummer.
            temp = (customerDoc.hasValue("ContactNumber") ? customerDoc.getValue("ContactNumber") : null);
            if (temp != null && !temp.isNull()) {
              kundenNummer = temp.stringValue();
            }

            if (customerDoc.hasValue("PurchaseNumber") && !customerDoc.getValue("PurchaseNumber").isNull()) {
              einkaufNummer = customerDoc.stringValue("PurchaseNumber");
            }
          }

          // ProjektNummer
          projektNummer = project.stringValue("Project");

          // ProjektBezeichnung
          projektBezeichnung = project.stringValue("Description");


          // ProjektBeginn
          projektBeginn = project.dateValue("ProjectBeginDatePlanning").getDateString();

          // ProjektEnde
          projektEnde = project.dateValue("ProjectEndDatePlanning").getDateString();

          if (project.hasValue("OrderNumber") && project.hasValue("OrderNumber") && !project.getValue("OrderNumber").isNull()) {
            bestellNummer = project.stringValue("OrderNumber");
          }

          // A missing order date keeps the default of today.
          if (project.hasValue("OrderDate") && !project.getValue("OrderDate").isNull()) {
            bestellDatum = project.dateValue("OrderDate");
          }

          if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
            projektNummer2 = project.stringValue("Number");
          }

          // ProjektDauer in weeks, at least one
          DateTime beginPro = project.dateValue("ProjectBeginDatePlanning");
          DateTime endPro = project.dateValue("ProjectEndDatePlanning");
          long msecs = endPro.getTime().getTime() - beginPro.getTime().getTime();
          // Planned duration in whole weeks, cut down to an integer: 20 days are 1728000000 ms /
          // 604800000 = 2 weeks, and 3 days give 0, which is raised to 1.
          int dauerWeeks = (int) (msecs / (1000L * 60 * 60 * 24 * 7));
          if (dauerWeeks < 1) {
            dauerWeeks = 1;
          }
          projektDauerWochen = new Value(dauerWeeks).stringValue();

          // The project helper supplies the managers and, later, the project-wise resource item
          // lookup.
          projectToUse = projectile.createProject(project);
          Collection projectManagers = projectToUse.getProjectManagers();

          // first manager
          if (projectManagers.size() > 0) {
            // Only the first two managers are printed; each name is built as first name plus a
            // space and the surname, so a missing first name leaves a leading space.
            DocumentLink sachbearbeiterLink = projectManagers.get(0).documentLinkValue();

            Document sbDoc = null;
            sachbearbeiterLink.setAccessControl(false);
            try {
              // An access failure is ignored silently and leaves the manager name empty.
              sbDoc = application.getDocument(sachbearbeiterLink);
            } catch (com.infodesire.v20.access.AccessException ex) {

            } catch (com.infodesire.v20.datastore.DatastoreException ex) {
              application.handleException(ex);
            }

            if (sbDoc != null) {
              if (sbDoc.hasValue("FirstName") && !sbDoc.getValue("FirstName").isNull()) {
                managerName += sbDoc.stringValue("FirstName");
              }

              if (sbDoc.hasValue("Name") && !sbDoc.getValue("Name").isNull()) {
                managerName += " " + sbDoc.stringValue("Name");
              }
            }

          }

          // second manager
          if (projectManagers.size() > 1) {
            // The second manager is handled exactly like the first and fills ManagerName2.
            DocumentLink sachbearbeiterLink = projectManagers.get(1).documentLinkValue();

            Document sbDoc = null;
            sachbearbeiterLink.setAccessControl(false);
            try {
              sbDoc = application.getDocument(sachbearbeiterLink);
            } catch (com.infodesire.v20.access.AccessException ex) {

            } catch (com.infodesire.v20.datastore.DatastoreException ex) {
              application.handleException(ex);
            }

            if (sbDoc != null) {
              if (sbDoc.hasValue("FirstName") && !sbDoc.getValue("FirstName").isNull()) {
                managerName2 += sbDoc.stringValue("FirstName");
              }

              if (sbDoc.hasValue("Name") && !sbDoc.getValue("Name").isNull()) {
                managerName2 += " " + sbDoc.stringValue("Name");
              }
            }
          }


        }
      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }

    // Header placeholders are written even when no project was loaded, so the template gets either
    // data or the defaults set above.
    template.replace("ProjektNummer", projektNummer);

    template.replace("ProjektNummer2", projektNummer2);

    template.replace("ProjektBezeichnung", projektBezeichnung);

    template.replace("ProjektBeginn", projektBeginn);

    template.replace("ProjektEnde", projektEnde);

    template.replace("DauerWochen", projektDauerWochen);

    template.replace("AngebotsNummer", angebotsNummer);
    template.replace("AngebotsDescription", angebotsDescription);

    template.replace("KundenNummer", kundenNummer);

    template.replace("EinkaufNummer", einkaufNummer);

    template.replace("BestellNummer", bestellNummer);
    template.replace("BestellDatum", bestellDatum.getDateString());

    template.replace("ManagerName", managerName);

    template.replace("ManagerName2", managerName2);


    // the Kunde text must not end with a newline if nameLine and streetLine are empty
    if (firmLine != null) {
      if (!firmLine.equals("")) {
        // When a name or street follows, the company text ends with a paragraph mark so the next
        // line starts fresh; a company alone gives just its text.
        if ((!nameLine.equals("")) || (streetLine != null && !streetLine.equals(""))) {
          template.replace("Kunde", firmLine + " \\par ");
        } else {
          template.replace("Kunde", firmLine);
        }
      } else {
        template.replace("Kunde", "");
      }
    } else {
      template.replace("Kunde", "");
    }

    // firmDescription and customer1 are still null here when no usable Customer1 was found.
    template.replace("KundenBezeichnung", firmDescription);

    template.replace("Kunde1", customer1);
    // Kunde2 gets the stacked company lines without the trailing paragraph mark added for Kunde.
    template.replace("Kunde2", firmLine);

    // the name text must not end with a newline if department, post box and streetLine are empty
    if (!nameLine.equals("")) {
      if (abteilung.equals("") && postBox.equals("") && (streetLine == null || streetLine.equals(""))) {
        template.replace("Name", nameLine);
      } else {
        template.replace("Name", nameLine + " \\par ");
      }
    } else {
      template.replace("Name", "");
    }

    // The department likewise ends with a paragraph mark only when a post box or a street follows
    // it.
    if (!abteilung.equals("")) {

      if (postBox.equals("") && (streetLine == null || streetLine.equals(""))) {
        template.replace("Abteilung", abteilung);
      } else {
        template.replace("Abteilung", abteilung + " \\par ");
      }
    } else {
      template.replace("Abteilung", "");
    }

    template.replace("Titel", title);
    template.replace("AkademischGrad", academicGrade);
    template.replace("Nachname", surName);

    // streetLine, postalLine and cityLine may be null when neither the contact nor the customer
    // supplied them.
    template.replace("Strasse", streetLine);

    template.replace("Hauspostcode", postBox);

    template.replace("PLZ", postalLine);
    template.replace("Land", land);
    template.replace("LandGross", landGross);

    // foreign addresses get the city in upper case
    if (!landGross.equals("") && cityLine != null) {
      cityLine = cityLine.toUpperCase();
    }

    template.replace("Ort", cityLine);
    template.replace("ZusatzHerr", zusatzHerr);
    template.replace("KundenZusatzNummer", kundenZusatzNummer);
    template.replace("UnsereLieferantenNummer", unsereLieferantenNummer);
    template.replace("ZahlungsModalitaeten", zahlungsModalitaeten);


    // ---------
    // print lines: occupation and resource name -> { price, hours }, other lines as documents

    TreeMap printLinesOccupation = new TreeMap();
    TreeMap printLinesResource = new TreeMap();
    Vector printLinesMisc = new Vector();


    // The new grouping keeps resource item lines as their own rows; the old one below derives
    // resource rows from each job's resource items.
    if (useNewJobResources) {

      // new version
      for (int i = 0; i < allLines.getDocumentCount(); i++) {

        Document tempDoc = allLines.getDocument(i);
        // --------------------------------------------
        // check doc

        double lineHours = 0;
        // Hours are read for every line in this branch, before its type is known; null hours count
        // as 0.
        if (!tempDoc.getValue("Hours").isNull()) {
          lineHours = tempDoc.doubleValue("Hours");
        }

        Document element = null;

        try {
          // Each line's Source link decides its group; an unreadable source leaves element null,
          // so the line drops into the misc group.
          element = application.getDocument(tempDoc.getValue("Source").documentLinkValue());
        } catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
        } catch (com.infodesire.v20.datastore.DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }

        if (element != null && element.getType().equals("Job")) {


          if (!element.getValue("Occupation").isNull()) {

            // Jobs are keyed by the first key of their occupation link, so jobs sharing an
            // occupation merge into one row; a job without an occupation adds no row in this
            // branch.
            String occupationName = element.documentLinkValue("Occupation").getKey(0);

            Job jobUtil = new Job(element);

            double pr = 0;
            try {
              // This call passes an extra true flag, unlike the old branch; on a datastore error
              // the rate stays 0.
              pr = jobUtil.getHourlyPriceExternal(recalculateCache, true);

            } catch (DatastoreException ex) {
              application.handleException(ex);
            }

            double[] tempArray = new double[2];

            tempArray[0] = pr;
            tempArray[1] = lineHours;

            // The first job of an occupation fixes the rate and later ones only add hours: 10 h at
            // 80 followed by 5 h at 90 give {80, 15}.
            if (!printLinesOccupation.containsKey(occupationName)) {
              printLinesOccupation.put(occupationName, tempArray);

            } else {
              double[] thisArray = (double[]) printLinesOccupation.get(occupationName);

              thisArray[1] += lineHours;

              printLinesOccupation.put(occupationName, thisArray);
            }

          }
        } else if (element != null && element.getType().equals("ResourceItem")) {

          // fixed resource price

          double pr = 0;

          Document projectResourceItem = null;

          Document customerResourceItem = null;

          if (projectToUse != null) {
            // Price order: a project-wise resource item comes first, then a customer-wise one,
            // then the item's own PriceExternal; a chosen item without a price gives 0 rather than
            // falling through.
            projectResourceItem = projectToUse.getProjectWiseResourceItem(element.stringValue("Resource"), recalculateCache);
          }

          if (customer != null) {
            customerResourceItem = customer.getCustomerWiseResourceItem(element.stringValue("Resource"), recalculateCache);
          }


          if (projectResourceItem != null) {
            if (projectResourceItem.hasValue("PriceExternal")) {
              if (!projectResourceItem.getValue("PriceExternal").isNull()) {
                pr = projectResourceItem.doubleValue("PriceExternal");
              }
            }
          } else if (customerResourceItem != null) {
            if (customerResourceItem.hasValue("PriceExternal")) {
              if (!customerResourceItem.getValue("PriceExternal").isNull()) {

                pr = customerResourceItem.doubleValue("PriceExternal");
              }
            }
          } else {
            if (element.hasValue("PriceExternal")) {
              if (!element.getValue("PriceExternal").isNull()) {

                pr = element.doubleValue("PriceExternal");
              }
            }
          }

          double prExterne = pr;

          // Resources are keyed by their caption; a repeated name takes the latest price while the
          // hours add up.
          String thisName = application.getCaption(new DocumentLink(element), false);

          if (!printLinesResource.containsKey(thisName)) {
            double[] tempArray = new double[2];

            tempArray[0] = prExterne;
            tempArray[1] = lineHours;

            printLinesResource.put(thisName, tempArray);

          } else {
            double[] tempArray = (double[]) printLinesResource.get(thisName);

            tempArray[0] = prExterne;
            tempArray[1] += lineHours;

            printLinesResource.put(thisName, tempArray);
          }

        } else {
          // Lines that are neither jobs nor resource items, including those whose source could not
          // be read, print later from their own AmountExternal.
          printLinesMisc.addElement(tempDoc);
        }
      }
    } else {

      //old version 
      for (int i = 0; i < allLines.getDocumentCount(); i++) {

        Document tempDoc = allLines.getDocument(i);


        // --------------------------------------------
        // check doc

        Document element = null;

        try {
          // As in the new branch, a missing source silently puts the line into the misc group.
          element = application.getDocument(tempDoc.getValue("Source").documentLinkValue());
        } catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
        } catch (com.infodesire.v20.datastore.DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }

        if (element != null && element.getType().equals("Job")) {


          if (!element.getValue("Occupation").isNull()) {

            String occupationName = element.documentLinkValue("Occupation").getKey(0);

            Job jobUtil = new Job(element);

            double pr = 0;
            try {
              // Old-style hourly rate of the job, lowered below by the price of each attached
              // resource item.
              pr = jobUtil.getHourlyPriceExternal(recalculateCache);

            } catch (DatastoreException ex) {
              application.handleException(ex);
            }

            double lineHours = 0;
            if (!tempDoc.getValue("Hours").isNull()) {
              // Hours are read only for job lines here; misc lines carry their own amount.
              lineHours = tempDoc.doubleValue("Hours");
            }

            /*
             * 	the prices of the job's resource items are subtracted from the hourly price
             * 	of the job and collected as separate resource lines
             */

            Collection resourceItems = element.collectionValue("ResourceItems");
            // Each resource item of the job becomes its own resource row with the job line's
            // hours, and its price is taken off the job rate: a rate of 100 with one resource at
            // 30 gives an occupation rate of 70 and a resource row at 30, so the hourly total
            // stays 100.
            for (int k = 0; k < resourceItems.size(); k++) {

              DocumentLink docLt = resourceItems.get(k).documentLinkValue();
              /*
               * 	prices for ressources
               */
              if (docLt != null) {
                Document resourceElement = null;

                // Same access flag handling as for the other links; an unreadable resource item
                // adds no row and takes nothing off the rate.
                docLt.setAccessControl(false);
                try {
                  resourceElement = application.getDocument(docLt);
                } catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
                } catch (com.infodesire.v20.datastore.DatastoreException ex) {
                  application.handleException(ex);
                } catch (AccessException ex) {
                  application.handleException(ex);
                }

                if (resourceElement != null) {
                  Document projectResourceItem = null;
                  Document customerResourceItem = null;

                  if (projectToUse != null) {
                    projectResourceItem = projectToUse.getProjectWiseResourceItem(resourceElement.stringValue("Resource"), recalculateCache);
                  }

                  if (customer != null) {
                    customerResourceItem = customer.getCustomerWiseResourceItem(resourceElement.stringValue("Resource"), recalculateCache);
                  }

                  double prExterne = 0;
                  // Same price order as in the new branch: project-wise first, then customer-wise,
                  // then the item's own price.
                  if (projectResourceItem != null) {
                    if (projectResourceItem.hasValue("PriceExternal")) {
                      if (!projectResourceItem.getValue("PriceExternal").isNull()) {
                        prExterne = projectResourceItem.doubleValue("PriceExternal");
                      }
                    }
                  } else if (customerResourceItem != null) {
                    if (customerResourceItem.hasValue("PriceExternal")) {
                      if (!customerResourceItem.getValue("PriceExternal").isNull()) {

                        prExterne = customerResourceItem.doubleValue("PriceExternal");
                      }
                    }
                  } else {
                    if (resourceElement.hasValue("PriceExternal")) {
                      if (!resourceElement.getValue("PriceExternal").isNull()) {

                        prExterne = resourceElement.doubleValue("PriceExternal");
                      }
                    }
                  }

                  // pr collects the reductions over all resource items of this job before it is
                  // stored.
                  pr -= prExterne;

                  /*
                   * elements for printing
                   */
                  String thisName = application.getCaption(docLt, false);

                  // The same caption-keyed merge as in the new branch: the last price wins and the
                  // hours add up.
                  if (!printLinesResource.containsKey(thisName)) {
                    double[] tempArray = new double[2];

                    tempArray[0] = prExterne;
                    tempArray[1] = lineHours;

                    printLinesResource.put(thisName, tempArray);

                  } else {
                    double[] tempArray = (double[]) printLinesResource.get(thisName);

                    tempArray[0] = prExterne;
                    tempArray[1] += lineHours;

                    printLinesResource.put(thisName, tempArray);
                  }

                }
              }
            }

            // Stored after the resource loop, so the occupation rate is the reduced one; as
            // before, only the first job of an occupation sets it.
            double[] tempArray = new double[2];

            tempArray[0] = pr;
            tempArray[1] = lineHours;

            if (!printLinesOccupation.containsKey(occupationName)) {
              printLinesOccupation.put(occupationName, tempArray);

            } else {
              double[] thisArray = (double[]) printLinesOccupation.get(occupationName);

              thisArray[1] += lineHours;

              printLinesOccupation.put(occupationName, thisArray);
            }

          }
        }
        else {
          // In this branch resource item lines are not recognised on their own and land here with
          // all other non-job lines.
          printLinesMisc.addElement(tempDoc);
        }
      }
    }

    // print options header
    String euroStatement = " Stunden \\'e0 " + symbol1;

    // Running total over all rows in the three groups, written once at the end.
    double occupationSum = 0;


    // Each occupation adds one row of hours, rate and their product: {80, 15} prints hours 15.00,
    // rate 80.00 and price 1200.00 at precision 2.
    for (Iterator it = printLinesOccupation.keySet().iterator(); it.hasNext();) {

      Object key = it.next();

      double[] tempArray = (double[]) (printLinesOccupation.get(key));

      double currentValue = tempArray[0];
      double currentHours = tempArray[1];

      double summand = currentValue * currentHours;

      occupationSum += summand;

      template.replacePosition("Taetigkeiten", "Taetigkeit", (String) key);
      // The hours text is followed by euroStatement, which ends with symbol1.
      template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision(currentHours, printPrecision) + euroStatement);
      template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision(currentValue, printPrecision));
      template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision(summand, printPrecision));
    }

    // Resource rows follow all occupation rows in the same block and add to the same total; their
    // activity text is the fixed label rather than the map key.
    for (Iterator it = printLinesResource.keySet().iterator(); it.hasNext();) {

      Object key = it.next();

      double[] tempArray = (double[]) (printLinesResource.get(key));

      double currentValue = tempArray[0];
      double currentHours = tempArray[1];

      double summand = currentValue * currentHours;

      occupationSum += summand;

      template.replacePosition("Taetigkeiten", "Taetigkeit", "CAE-System");
      template.replacePosition("Taetigkeiten", "Stunden", StringUtils.printPrecision(currentHours, printPrecision) + euroStatement);
      template.replacePosition("Taetigkeiten", "Satz", StringUtils.printPrecision(currentValue, printPrecision));
      template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision(summand, printPrecision));



    }

    // Misc rows have no hours; their AmountExternal appears as the rate, after the currency
    // symbol, and again as the price.
    for (int i = 0; i < printLinesMisc.size(); i++) {

      Document tempDoc = (Document) printLinesMisc.elementAt(i);

      double amount = tempDoc.doubleValue("AmountExternal");

      occupationSum += amount;

      template.replacePosition("Taetigkeiten", "Taetigkeit", tempDoc.stringValue("Description"));


      template.replacePosition("Taetigkeiten", "Stunden", "");

      template.replacePosition("Taetigkeiten", "Satz", symbol1 + " " + StringUtils.printPrecision(amount, printPrecision));

      template.replacePosition("Taetigkeiten", "Preis", StringUtils.printPrecision(amount, printPrecision));
    }


    // Written once after all rows, as the sum of the occupation, resource and misc amounts.
    template.replace("TaetigkeitenSumme", StringUtils.printPrecision(occupationSum, printPrecision));

  }
}
