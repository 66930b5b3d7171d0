package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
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
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class ActionListener_InvoiceHeader implements ExtendedActionListener {


  /**
   * Fills the invoice template from the invoice header document. The outputType chooses the
   * layout: 0, 7, 2, 22 and 3 give one row per invoice line, 4 gives one row per project, and 9
   * and 10 give a fee block followed by a production-cost block. Any other value writes no rows
   * but still fills the totals.
   */
  protected void writeData(TemplateReplacer template, Document document, byte outputType) {
    Application application = document.getApplication();
    InvoiceHeader invUtil = new InvoiceHeader(document);
    CollectionDocument allLines = invUtil.getLines();
    int numberOfLines = allLines.getDocumentCount();
    int precision = 2;  // digits for position numbers
    Projectile projectile = (Projectile) application.getData("Projectile");

    // Project for invoice header
    Document invoiceProject = null;
    // Currency of that project
    Document projectCurrency = null;

    // This is true only when the project currency differs from the default currency.
    boolean setProjectCurrency = false;

    double projectCurrencyRate = 1;

    // get values

    if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
      try {
        DocumentLink projectLink = document.documentLinkValue("Project");
        projectLink.setAccessControl(false);
        invoiceProject = application.getDocument(projectLink);
        if (invoiceProject != null && invoiceProject.hasValue("Currency") && !invoiceProject.getValue("Currency").isNull()) {
          DocumentLink currencyLink = invoiceProject.documentLinkValue("Currency");
          currencyLink.setAccessControl(false);
          projectCurrency = application.getDocument(currencyLink);

        }
      } catch (AccessException ex) {
        application.handleException(ex);
      } catch (DatastoreException ex) {
        application.handleException(ex);
      }
    }

    // The project currency is only used as the primary currency when it differs from the default
    // one. In that case the default currency becomes the secondary currency, instead of the
    // configured secondary currency.
    if (projectCurrency != null && (!projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))) {
      setProjectCurrency = true;
    }


    // (internal) currency
    int printPrecision = 2;
    String printConstant = "";
    String symbol1 = "";
    if (!setProjectCurrency) {
      printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
      symbol1 = printConstant;
    } else {
      printPrecision = projectCurrency.intValue("CurrencyPrecision");
      printConstant = projectCurrency.stringValue("PrintConstant");
      symbol1 = printConstant;
    }
    // Customization
    Document config = projectile.getCustomization("Projectile");
    if (config != null && config.hasValue("PrintEuroSymbol") && (config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR"))) {
      // This is the RTF hex escape \'80, put in place of the code EUR when the PrintEuroSymbol
      // option is on.
      symbol1 = "\\'80";
    }


    // secondary Currency
    int printPrecision2 = 2;
    String printConstant2 = "";
    String symbol2 = "";
    MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");

    if (!setProjectCurrency) {
      printPrecision2 = projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
      printConstant2 = projectile.getSecondaryCurrency().stringValue("PrintConstant");
      symbol2 = printConstant2;
    } else {
      printPrecision2 = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
      printConstant2 = projectile.getDefaultCurrency().stringValue("PrintConstant");
      symbol2 = printConstant2;
      try {
        // This is the number of project-currency units per one default-currency unit, taken at
        // today's date. Line amounts and sums are multiplied by it, e.g. 100 at a rate of 1.1
        // prints as 110. Without a rate it stays 1, and amounts print unconverted.
        projectCurrencyRate = moneyExchange.convert(1, printConstant2, printConstant, new DateTime());
      } catch (NoExchangeRateException ex) {
      }
    }

    // Customization
    if (config != null && config.hasValue("PrintEuroSymbol") && (config.booleanValue("PrintEuroSymbol") && printConstant2.equals("EUR"))) {
      symbol2 = "\\'80";
    }

    // date of conversion
    DateTime date = null;
    // Secondary-currency amounts are converted at the invoice date, or at today's date if none is
    // set.
    Value temp = document.hasValue("InvoiceDate") ? document.getValue("InvoiceDate") : null;
    if (temp != null && !temp.isNull()) {
      date = temp.dateTimeValue();
    } else {
      date = new DateTime();
    }

    double rate = 0;
    double sum = document.doubleValue("InvoiceAmount");
    double total = document.doubleValue("InvoiceTotal");
    template.replace("Waehrung", symbol1);

    // calculate currency and write position lines
    // RTF encoding

    String newLine = "";
    Document system = projectile.getSystemDocument();
    // The line break is RTF "\line " only when DisplayOption is exactly "RTF", and HTML "<br>" for
    // anything else.
    if (system.stringValue("DisplayOption").equals("RTF")) {
      newLine = "\\line ";
    } else {
      newLine = "<br>";
    }


    // one template position per invoice line
    if (outputType == 0
            || outputType == 7
            || outputType == 2
            || outputType == 22
            || outputType == 3) {
      template.replace("BelegArt", "DR");
      for (int i = 0; i < allLines.getDocumentCount(); i++) {
        template.replacePosition("Positionen", "Position", StringUtils.writeDigits(i + 1, precision));
        Document line = allLines.getDocument(i);
        Document sourceDoc = null;
        try {
          DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
          if (sourceLink != null) {
            sourceLink.setAccessControl(false);
            sourceDoc = application.getDocument(sourceLink);
          }
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }
        // With Hours at zero, double division gives Infinity or NaN instead of throwing, and the
        // next check resets the price to 0.
        double singlePrice = line.doubleValue("AmountExternal") / line.doubleValue("Hours");
        if (line.doubleValue("Hours") == 0) {
          singlePrice = 0;
        }
        Value.round(singlePrice, printPrecision);

        // quantity
        double quant = 1;
        if (line.hasValue("Hours") && !line.getValue("Hours").isNull()) {
          quant = line.doubleValue("Hours");
        }


        // description
        String bezeichnung = "";
        if (line.hasValue("Description") && !line.getValue("Description").isNull()) {
          bezeichnung = line.stringValue("Description");
        }


        // Project Begin/End, Project Description
        if (outputType == 7 || outputType == 3) {
          String projectBegin = "";
          String projectEnd = "";
          if (sourceDoc != null) {
            Document project = null;
            if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
              // A line whose source is itself a Project uses that document directly, without
              // following a link.
              if (sourceDoc.getType().equals("Project")) {
                // Position is referring directly to the project
                project = sourceDoc;
              } else {
                try {
                  DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();
                  projectLink.setAccessControl(false);
                  project = application.getDocument(projectLink);
                } catch (DataNotFoundException ex) {
                } catch (DatastoreException ex) {
                  application.handleException(ex);
                } catch (AccessException ex) {
                  application.handleException(ex);
                }
              }
              if (project != null) {
                // Enter Project description, if specified
                if (outputType != 3 && project.hasValue("Description") && !project.getValue("Description").isNull()) {
                  bezeichnung = project.stringValue("Description");
                }
                if (project.hasValue("ProjectBeginDatePlanning") && !project.getValue("ProjectBeginDatePlanning").isNull()) {
                  projectBegin = project.stringValue("ProjectBeginDatePlanning");
                }
                if (project.hasValue("ProjectEndDatePlanning") && !project.getValue("ProjectEndDatePlanning").isNull()) {
                  projectEnd = project.stringValue("ProjectEndDatePlanning");
                }
              }
            }
          }
          template.replacePosition("Positionen", "ProjektBeginn", projectBegin);
          template.replacePosition("Positionen", "ProjektEnde", projectEnd);
        }

        // Newlines in the description must become the output format's own line break, or they
        // would be lost in the rendered document.
        bezeichnung = StringUtils.change("\n", newLine, bezeichnung);
        // Correcting German "Euro"- Symbol
        String euroCode = null;
        int index = bezeichnung.indexOf((char) 0x80);
        if (index > 0) {
          euroCode = bezeichnung.substring(index, index + 1);
          bezeichnung = StringUtils.change(euroCode, "\\'80", bezeichnung);
        }
        template.replacePosition("Positionen", "Bezeichnung", bezeichnung);

        // quantity
        template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(quant, printPrecision));
        template.replacePosition("Positionen", "AnzahlInt", StringUtils.printPrecision(quant, 0));
        // Job lines write AnzahlInt a second time, with the currency precision instead of zero
        // decimals.
        if (sourceDoc != null && sourceDoc.getType().equals("Job")) {
          template.replacePosition("Positionen", "AnzahlInt", StringUtils.printPrecision(quant, printPrecision));
        }
        // price per unit
        template.replacePosition("Positionen", "Preis/Einheit", StringUtils.printPrecision(singlePrice * projectCurrencyRate, printPrecision));
        // Gesamt-Betrag (inkl. Anzahl)
        template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(line.doubleValue("AmountExternal") * projectCurrencyRate, printPrecision));

        String PositionsName = "";
        if (line.hasValue("Note") && !line.getValue("Note").isNull()) {
          String bemerk = line.stringValue("Note");
          bemerk = StringUtils.change("\n", newLine, bemerk);
          template.replacePosition("Positionen", "Bemerkung", bemerk);
        } else {
          // When the line has no note and PrintICD is on, the position number stands in as the
          // note.
          if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
            template.replacePosition("Positionen", "Bemerkung", StringUtils.writeDigits(i + 1, precision));
          } else {
            template.replacePosition("Positionen", "Bemerkung", "");
          }
        }
        // insert additionalText in template
        Document detail = line.getAdditionalInformation(false);
        String additionalText = "";
        if (detail != null) {
          // bis maximal 9 additionaltext sollten reichen
          for (int addIndex = 1; addIndex < 10; addIndex++) {
            if (detail.hasValue("Text0" + (new Value(addIndex).stringValue())) && !detail.getValue("Text0" + (new Value(addIndex).stringValue())).isNull()) {
              additionalText = additionalText + (detail.getValue("Text0" + (new Value(addIndex).stringValue())).stringValue()) + " \\par ";
            }
          }
          // additionaltext10 zuletzt anhängen
          if (detail.hasValue("Text10") && !detail.getValue("Text10").isNull()) {
            additionalText = additionalText + (detail.getValue("Text10").stringValue()) + " \\par ";
          }
        }
        template.replacePosition("Positionen", "AdditionalText", additionalText);

        // Total-Amount in secondary Currency
        try {
          // With no exchange rate this row's ZweitGesamtbetrag is left unwritten, while the ZW
          // fields below fall back to 0.
          double totalConv = moneyExchange.convert(line.doubleValue("AmountExternal"), printConstant, printConstant2, date);
          template.replacePosition("Positionen", "ZweitGesamtbetrag", StringUtils.printPrecision(totalConv, printPrecision));
        } catch (NoExchangeRateException ex) {
        }

        double singlePriceConv = 0;
        double totalPriceConv = 0;
        try {
          singlePriceConv = moneyExchange.convert(singlePrice, printConstant, printConstant2, date);
          totalPriceConv = moneyExchange.convert(line.doubleValue("AmountExternal"), printConstant, printConstant2, date);
        } catch (NoExchangeRateException ex) {
        }

        // Einzelpreis in secondary Currency
        template.replacePosition("Positionen", "ZWPreis/Einheit", StringUtils.printPrecision(singlePriceConv, printPrecision));
        // Gesamt-Betrag in secondary Currency
        template.replacePosition("Positionen", "ZWGesamt-Betrag", StringUtils.printPrecision(totalPriceConv, printPrecision));


        String hoursType = "St.";
        // hours type and hours text for jobs
        String stundenAngabe = "";

        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("Job")) {
            // Job lines are counted in hours. They also get a text of the form "hours Stunden à
            // price currency", with the price unconverted.
            hoursType = "h";
            stundenAngabe = (line.stringValue("Hours")) + " Stunden à " + (StringUtils.printPrecision(singlePrice, printPrecision)) + " " + printConstant;
          } else {
            hoursType = "St.";
          }
        }

        // quantity unit
        template.replacePosition("Positionen", "Einheit", hoursType);
        // RTF specials
        template.replacePosition("Positionen", "StundenAngabe", stundenAngabe);

      }
    } else if (outputType == 4) {

      // only one line per project

      TreeMap[] result = InvoiceHeader.groupPositionByProjects(document, application);
      // result has two entries
      TreeMap projectNames = result[0];
      TreeMap projectPrices = result[1];

      int line = 0;
      // TreeMap keys are project link strings, so rows follow link order, not name order. Prices
      // here print with two decimals and without projectCurrencyRate.
      Iterator iterator = projectNames.keySet().iterator();
      while (iterator.hasNext()) {
        String projectLink = (String) iterator.next();
        String projectName = "";
        String projectPrice = "";

        projectName = (String) projectNames.get(projectLink);

        double price = 0;

        Value value = (Value) projectPrices.get(projectLink);

        if (value != null) {
          price = value.doubleValue();
        }

        projectPrice = StringUtils.printPrecision(price, 2);

        template.replacePosition("Positionen", "Position", StringUtils.writeDigits(line + 1, precision));
        template.replacePosition("Positionen", "Bezeichnung", projectName);
        template.replacePosition("Positionen", "Gesamt-Betrag", projectPrice);

        line++;

      }
    } else if (outputType == 9 || outputType == 10) {

      // Projects and Jobs first, in order to create just one position per project
      TreeMap jobs = new TreeMap();
      TreeMap jobTexts = new TreeMap();
      // Just Miscellaneous
      Vector misc = new Vector();

      // Total amounts
      double sumJobs = 0;
      double sumMisc = 0;

      // Lines whose source is missing, fails to load or is not a Job go to the miscellaneous list.
      for (int i = 0; i < allLines.getDocumentCount(); i++) {
        Document line = allLines.getDocument(i);
        String additionalTextProject = "";


        // we have to check whether this position is a job or belongs to a project

        // Project for invoice position, for additionalText
        Document textDocument = line;
        // Source document
        Document sourceDoc = null;

        try {
          DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
          if (sourceLink != null) {
            sourceLink.setAccessControl(false);
            // May throw an exception if link is broken
            sourceDoc = application.getDocument(sourceLink);
          }
        } catch (DataNotFoundException ex) {
        } catch (DatastoreException ex) {
          application.handleException(ex);
        } catch (AccessException ex) {
          application.handleException(ex);
        }

        if (sourceDoc != null) {
          if (sourceDoc.getType().equals("Job")) {
            // Job present
            String projectDescription = "";
            if (!sourceDoc.getValue("Project").isNull()) {
              // Project must be present
              Document projectDoc = null;

              try {
                DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
                projectLink.setAccessControl(false);
                // May throw an exception if link is broken
                projectDoc = application.getDocument(projectLink);

              } catch (DataNotFoundException ex) {
                // If the job's project cannot be loaded, the job description and the job's own
                // additional information are used instead.
                application.handleException(ex);
              } catch (AccessException ex) {
                application.handleException(ex);
              }

              if (projectDoc != null) {
                projectDescription = projectDoc.stringValue("Description");
                textDocument = projectDoc;

              } else {
                // Falls das Projekt fehlt, Job-Beschreibung statt Projekt-Beschreibung nehmen
                projectDescription = sourceDoc.stringValue("Description");
                textDocument = sourceDoc;

              }
            } else {
              // Use Job description if no Project is set
              projectDescription = sourceDoc.stringValue("Description");
              textDocument = sourceDoc;
            }

            // Zusatzinfos zu diesem Dokument holen:
            Document detail = textDocument.getAdditionalInformation(false);

            // AdditionalText holen, um ihn an den Text der Projektzeile anzuhängen
            if (detail != null) {
              // bis maximal 9 additionaltext sollten reichen
              for (int addIndex = 1; addIndex < 10; addIndex++) {
                if (detail.hasValue("Text0" + (new Value(addIndex).stringValue())) && !detail.getValue("Text0" + (new Value(addIndex).stringValue())).isNull()) {
                  additionalTextProject = additionalTextProject + (detail.getValue("Text0" + (new Value(addIndex).stringValue())).stringValue()) + " \\par ";
                }
              }
              // additionaltext10 zuletzt anhängen
              if (detail.hasValue("Text10") && !detail.getValue("Text10").isNull()) {
                additionalTextProject = additionalTextProject + (detail.getValue("Text10").stringValue()) + " \\par ";
              }
            }

            // Jobs are grouped by their project's description, not by the project link. Two
            // projects with the same description therefore merge into one row. The additional text
            // is kept from the first line of each group only.
            if (!jobs.containsKey(projectDescription)) {
              jobs.put(projectDescription, new Value(line.getValue("AmountExternal")));
              jobTexts.put(projectDescription, additionalTextProject);
            } else {
              // sum price for that project
              double projectSum = ((Value) jobs.get(projectDescription)).doubleValue();
              projectSum = projectSum + line.doubleValue("AmountExternal");
              jobs.put(projectDescription, new Value(projectSum));
            }


          } else {
            // Positions not based on a job go to the second group: Miscellaneous
            misc.add(line);
          }
        } else {
          // Positions not based on a job go to the second group: Miscellaneous
          misc.add(line);
        }
      }

      // Now write the positions, first projects, then Miscellaneous

      int loop = 0;


      // The bold heading row is written only when the block has rows. The same holds for the sum
      // rows below.
      if (jobs.size() > 0) {
        // Jobs block
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "\\b HONORAR");
        template.replacePosition("Positionen", "Preis", " ");
      }

      // TreeMap iterates in key order, so the fee rows come out sorted by description, not in
      // invoice order.
      Iterator iterator = jobs.keySet().iterator();
      while (iterator.hasNext()) {
        String projectName = (String) iterator.next();
        // Nettobetrag der Position (Summe nach Projekt)
        Value priceValue = (Value) jobs.get(projectName);

        String addText = (String) jobTexts.get(projectName);

        String text = projectName;

        if (addText != null) {
          // Text zusammenbauen
          text = text + " " + addText;
        }


        text = StringUtils.change("\n", newLine, text);
        String euroCode = null;
        int index = text.indexOf((char) 0x80);
        if (index > 0) {
          euroCode = text.substring(index, index + 1);
          text = StringUtils.change(euroCode, "\\'80", text);
        }

        // Aufsummieren
        double price = priceValue.doubleValue();
        sumJobs += price;

        // Hier wird geschrieben
        template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
        template.replacePosition("Positionen", "Text", text);
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(price, 2) + " " + symbol1);

        loop++;

      }

      if (jobs.size() > 0) {
        // Summierung
        // Leere Zeile
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", " ");
        template.replacePosition("Positionen", "Preis", " ");

        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "Honorar gesamt ");
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(sumJobs, 2) + " " + symbol1);

      }

      // The two blank separator rows appear only when both blocks are present.
      if (misc.size() > 0 && jobs.size() > 0) {
        // Leere Zeilen
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "  ");
        template.replacePosition("Positionen", "Preis", " ");

        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", " ");
        template.replacePosition("Positionen", "Preis", " ");


      }

      if (misc.size() > 0) {
        // Miscellaneous block
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "\\b PRODUKTIONSKOSTEN");
        template.replacePosition("Positionen", "Preis", " ");
      }

      // Miscellaneous lines keep invoice order and print their own description and amount.
      for (int m = 0; m < misc.size(); m++) {
        Document line = (Document) misc.elementAt(m);

        String text = line.stringValue("Description");
        text = StringUtils.change("\n", newLine, text);
        String euroCode = null;
        int index = text.indexOf((char) 0x80);
        if (index > 0) {
          euroCode = text.substring(index, index + 1);
          text = StringUtils.change(euroCode, "\\'80", text);
        }

        // Aufsummieren
        double price = line.doubleValue("AmountExternal");
        sumMisc += price;

        // Hier wird geschrieben
        template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
        template.replacePosition("Positionen", "Text", text);
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(price, 2) + " " + symbol1);

        loop++;
      }

      if (misc.size() > 0) {
        // Leere Zeile
        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", " ");
        template.replacePosition("Positionen", "Preis", " ");

        template.replacePosition("Positionen", "Nummer", " ");
        template.replacePosition("Positionen", "Text", "Produktionskosten gesamt ");
        template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(sumMisc, 2) + " " + symbol1);
      }
    }

    // net amount
    template.replace("Nettobetrag", StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));

    // tax rate
    DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
    taxLink.setAccessControl(false);
    Document taxDocument = null;
    try {
      taxDocument = application.getDocument(taxLink);
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }
    double tax = 0;
    if (taxDocument != null) {
      tax = taxDocument.doubleValue("TaxAmount");
    }
    template.replace("MwSt", (new Value(tax)).stringValue());
    // The VAT placeholder MwSt was already filled from the tax document, so this variable can be
    // reused for the amount. The amount is the rounded gross minus the rounded net, e.g. 119.004
    // and 100.004 at precision 2 give 119.00 - 100.00 = 19.00.
    tax = Value.round(total, printPrecision) - Value.round(sum, printPrecision);
    template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax * projectCurrencyRate, printPrecision));

    // gross amount
    template.replace("Gesamtbetrag", StringUtils.printPrecision(total * projectCurrencyRate, printPrecision));

    // convert sums
    try {
      // All four conversions share one try. If any rate is missing, every ZW field becomes "n/a"
      // and the method returns, so none of the project, customer and offer placeholders below are
      // filled.
      sum = moneyExchange.convert(sum, printConstant, printConstant2, date);
      tax = moneyExchange.convert(tax, printConstant, printConstant2, date);
      total = moneyExchange.convert(total, printConstant, printConstant2, date);
      rate = moneyExchange.convert(1, printConstant2, printConstant, date);
    } catch (NoExchangeRateException ex) {
      // No exchange rate for convert
      template.replace("Zweitwaehrung", symbol2);
      template.replace("Umrechnungskurs", "n/a");
      template.replace("ZW-Nettobetrag", "n/a");
      template.replace("ZW-Mehrwertsteueraufschlag", "n/a");
      template.replace("ZW-Gesamtbetrag", "n/a");
      return;
    }
    Value v = new Value(rate);
    // The printed conversion rate is secondary to primary, rounded to six decimal places.
    v.round(6);

    template.replace("Zweitwaehrung", symbol2);
    template.replace("Umrechnungskurs", v.stringValue());
    template.replace("ZW-Nettobetrag", StringUtils.printPrecision(sum, printPrecision2));
    template.replace("ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision(tax, printPrecision2));
    template.replace("ZW-Gesamtbetrag", StringUtils.printPrecision(total, printPrecision2));


    String projektNummer = "";
    String projektNummer2 = "";
    String projektBezeichnung = "";
    String kundenNummer = "";
    String kostenstelle = "";
    String projektBeginn = "";
    String projektEnde = "";
    String costCenter = "";
    String kundenNummerEigen = "";
    String vertragsNummer = "";
    String startDatum = "";
    String endDatum = "";
    String serviceStart = "";
    String serviceEnd = "";
    String serviceTimeSpan = "";
    String bestellNummer = "";
    String bestellDatum = "";
    String managerName = "";
    String auftragsDatum = "";
    String zahlungsModalitaeten = "";
    String zahlungBis = "";
    String zahlungsArt = "";
    // Zahlungsperiode in Tagen
    int time = projectile.getConfig().intValue("PaymentPeriod");
    int projektZahlungsPeriode = time;


    // Kunden daten und Projekt Daten

    temp = document.hasValue("Project") ? document.getValue("Project") : null;
    if (temp != null && !temp.isNull()) {
      try {
        DocumentLink projectLink = temp.documentLinkValue();
        projectLink.setAccessControl(false);
        Document project = application.getDocument(projectLink);

        // Zahlungsperiode vom Kunden holen
        temp = project.hasValue("Customer") ? project.getValue("Customer") : null;
        // Customer eventuell im Dokument schon hinterlegt
        if (document.hasValue("Customer") && !document.getValue("Customer").isNull()) {
          temp = document.getValue("Customer");
        }
        if (temp != null && !temp.isNull()) {
          DocumentLink customerLink = temp.documentLinkValue();
          customerLink.setAccessControl(false);
          Document customer = application.getDocument(customerLink);
          if (customer != null) {
            temp = customer.hasValue("PaymentPeriod") ?
                    customer.getValue("PaymentPeriod") : null;
            // Falls angegeben, nehmen wir sie
            if (temp != null && !temp.isNull() && temp.intValue() > 0) {
              time = temp.intValue();
            }
            // Customer number
            temp = customer.hasValue("ContactNumber") ?
                    customer.getValue("ContactNumber") : null;
            if (temp != null && !temp.isNull()) {
              kundenNummer = temp.stringValue();
            }
            temp = customer.hasValue("CustomerNumber") ?
                    customer.getValue("CustomerNumber") : null;
            if (temp != null && !temp.isNull()) {
              kundenNummerEigen = temp.stringValue();
            }
            if (customer.hasValue("PaymentTerms")) {
              zahlungsModalitaeten = customer.stringValue("PaymentTerms");
              if (projektBeginn.equals(projektEnde)) {
                projektEnde = "";
              }
            }
          }
        }
        projektNummer = project.stringValue("Project");
        projektNummer2 = project.stringValue("Project");
        if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
          projektNummer2 = project.stringValue("Number");
        }
        if (project.hasValue("PaymentModus") && !project.getValue("PaymentModus").isNull()) {
          zahlungsArt = project.stringValue("PaymentModus");
        }
        if (project.hasValue("PaymentPeriod") && !project.getValue("PaymentPeriod").isNull()) {
          projektZahlungsPeriode = project.intValue("PaymentPeriod");
        }
        // This placeholder is only filled when a project is set and loads without an exception.
        template.replace("ProjektZahlungsPeriode", new Value(projektZahlungsPeriode).stringValue());

        projektBezeichnung = project.stringValue("Description");
        kostenstelle = project.stringValue("CostUnit");
        costCenter = project.stringValue("CostCenter");
        projektBeginn = InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
        projektEnde = InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);
        if (project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull()) {
          auftragsDatum = project.dateValue("CommissionDate").getDateString();
        }
        // When begin and end are equal, only one date prints. Otherwise begin gets a trailing " -"
        // so the template reads as a range.
        if (projektBeginn.equals(projektEnde)) {
          projektEnde = "";
        } else {
          projektBeginn = projektBeginn + " -";
        }

        // The contract number is fetched only when PrintICD is on and the billing period is
        // "Service".
        if (config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
          // contract number only for service billing
          if (document.hasValue("BillingPeriod") && !document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Service")) {
            vertragsNummer = getContractNumber(document, application);
          }
        }
        // start of service period
        if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull()) {
          startDatum = document.dateValue("DateBegin").getDateString();
        }
        // end of service period
        if (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()) {
          endDatum = " - " + (document.dateValue("DateEnd").getDateString());
        }

        // The invoice's own dates are used only when both are set. Otherwise the service period
        // falls back to the project's planning dates.
        if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull() && document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()) {
          serviceStart = document.dateValue("DateBegin").getDateString();
          serviceEnd = document.dateValue("DateEnd").getDateString();
          serviceTimeSpan = serviceStart + " - " + serviceEnd;
        } else {
          serviceStart = project.dateValue("ProjectBeginDatePlanning").getDateString();
          serviceEnd = project.dateValue("ProjectEndDatePlanning").getDateString();
          serviceTimeSpan = serviceStart + " - " + serviceEnd;

        }
        if (project.hasValue("OrderNumber") && project.hasValue("OrderNumber") && (!project.getValue("OrderNumber").isNull())) {
          bestellNummer = project.stringValue("OrderNumber");

        }
        if (project.hasValue("OrderDate") && project.hasValue("OrderDate") && (!project.getValue("OrderDate").isNull())) {
          bestellDatum = project.stringValue("OrderDate");

        }
        Project projectUtil = projectile.createProject(project);

        Collection managers = projectUtil.getProjectManagers();

        // Only the first project manager is printed. With no FirstName the name starts with a
        // space.
        if (managers.size() > 0) {
          DocumentLink managerLink = ((Value) managers.get(0)).documentLinkValue();
          Document manager = null;
          managerLink.setAccessControl(false);
          try {
            manager = application.getDocument(managerLink);
          } catch (AccessException e) {

          } catch (DatastoreException e) {
            application.handleException(e);
          }

          if (manager != null) {
            if (manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
              managerName = managerName + manager.stringValue("FirstName");
            }
            if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
              managerName = managerName + " " + manager.stringValue("Name");

            }

          }
        }

      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }

    template.replace("VertragsNummer", vertragsNummer);
    template.replace("RechnungsStart", startDatum);
    template.replace("RechnungsEnde", endDatum);
    template.replace("RechnungsStartOhne", serviceStart);
    template.replace("RechnungsEndeOhne", serviceEnd);
    template.replace("BestellNummer", bestellNummer);
    template.replace("BestellDatum", bestellDatum);
    // The order number fills both the BestellNummer and the AuftragsNummer placeholders.
    template.replace("AuftragsNummer", bestellNummer);
    template.replace("ManagerName", managerName);
    template.replace("AuftragsDatum", auftragsDatum);
    template.replace("LeistungsZeitraum", serviceTimeSpan);
    template.replace("ZahlungsArt", zahlungsArt);

    String rechnungsNummer = "";
    // Nummer ist gespeichert in der Description.
    rechnungsNummer = document.stringValue("Description");

    String gutschriftsNummer = "";

    // A number starting with "R" gives the matching credit-note number, e.g. "R1234" becomes
    // "G1234". Any other number leaves it empty.
    if (rechnungsNummer.startsWith("R")) {
      gutschriftsNummer = "G" + rechnungsNummer.substring(1, rechnungsNummer.length());

    }
    String rechnungsSchluessel = "";
    rechnungsSchluessel = document.stringValue("Invoice");

    template.replace("Zahlungsperiode", new Value(time).stringValue());

    // today + time in days
    DateTime payUntilDate = new DateTime();
    payUntilDate.add(5, time);

    template.replace("ZahlungBis", payUntilDate.getDateString());
    template.replace("ProjektNummer", projektNummer);
    template.replace("ProjektNummer2", projektNummer2);
    template.replace("ProjektBezeichnung", projektBezeichnung);
    template.replace("RechnungsNummer", rechnungsNummer);
    template.replace("RechnungsSchluessel", rechnungsSchluessel);
    template.replace("KundenNummer", kundenNummer);
    template.replace("KundenNummerEigen", kundenNummerEigen);
    template.replace("Kostenstelle", kostenstelle);
    template.replace("CostCenter", costCenter);
    template.replace("GutschriftsNummer", gutschriftsNummer);
    template.replace("ProjektBeginn", projektBeginn);
    template.replace("ProjektEnde", projektEnde);
    template.replace("ZahlungsModalitaeten", zahlungsModalitaeten);


    String angebotsNummer = "";
    String angebotsBezeichnung = "";
    String angebotsDatum = "";
    // Angebots Nummer und Bezeichnung einfügen

    temp = document.hasValue("Offer") ? document.getValue("Offer") : null;
    if (temp != null && !temp.isNull()) {
      try {
        Document offer;
        offer = application.getDocument(temp.documentLinkValue());
        temp = offer.hasValue("Offer") ? offer.getValue("Offer") : null;
        if (temp != null && !temp.isNull()) {
          angebotsNummer = temp.stringValue();
        }
        temp = offer.hasValue("Description") ? offer.getValue("Description") : null;
        if (temp != null && !temp.isNull()) {
          angebotsBezeichnung = temp.stringValue();
        }
        // Here OfferDate is read without a hasValue check, unlike the other offer fields.
        if (!offer.getValue("OfferDate").isNull()) {
          angebotsDatum = offer.stringValue("OfferDate");
        }

      } catch (AccessException ex) {
      } catch (DataNotFoundException ex) {
      }
    }

    template.replace("AngebotsNummer", angebotsNummer);
    template.replace("AngebotsBezeichnung", angebotsBezeichnung);
    template.replace("AngebotsDatum", angebotsDatum);


  }
}
