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
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.projectile.Projectile;
import java.util.Hashtable;
import java.util.Vector;

public class ActionListener_OfferHeader implements ExtendedActionListener {

  /**
   * Fills the offer template's placeholders: currency label, project containers, position list,
   * net, VAT and gross amounts, and project, offer and customer data.
   */
  protected void writeDataMorelogs(TemplateReplacer tr, Document document) {
    Application app = document.getApplication();
    Projectile projectile = (Projectile) app.getData("Projectile");
    Document config = projectile.getCustomization("Projectile");
    OfferHeader invUtil = new OfferHeader(document);

    CollectionDocument allLines = invUtil.getLines();
    int nrOfLines = allLines.getDocumentCount();

    int precision = 2;
    String value;

    Document offerProject = null;

    Document offerProjectCurrency = null;
    boolean setOfferProjectCurrency = false;
    double offerProjectCurrencyRate = 1.;

    // On failure offerProject stays null, and the default currency and an empty project container
    // list are used.
    if (document.hasValue("Project") && (!document.get("Project").isNull()))
      try {
        offerProject = app.getDocument(document.documentLinkValue("Project"));
        if (offerProject != null && (offerProject.hasValue("Currency"))
            && (!offerProject.get("Currency").isNull()))
          offerProjectCurrency = app.getDocument(offerProject
              .documentLinkValue("Currency"));
      } catch (AccessException x) {
        app.handleException(x);
      } catch (DatastoreException dbe) {
        app.handleException(dbe);
      }

    // Switches to project-currency printing only when the project's currency code differs from the
    // default one. In that case the default currency becomes the secondary currency.
    if ((offerProjectCurrency != null)
        && (!offerProjectCurrency.stringValue("Currency").equals(projectile
            .getDefaultCurrency().stringValue("Currency"))))
      setOfferProjectCurrency = true;

    double equalsNum = document.doubleValue("Amount");
    double offerTotal = document.doubleValue("OfferTotal");

    value = "";
    int bet_precision = 2;
    String bet_waehrung = "";
    String waehrung = "";
    if (setOfferProjectCurrency == false) {
      bet_precision = projectile.getDefaultCurrency().intValue(
          "CurrencyPrecision");
      bet_waehrung = projectile.getDefaultCurrency().stringValue(
          "PrintConstant");
      waehrung = bet_waehrung;
    } else {
      bet_precision = offerProjectCurrency.intValue("CurrencyPrecision");
      bet_waehrung = offerProjectCurrency.stringValue("PrintConstant");
      waehrung = bet_waehrung;
    }

    int bet_precision2 = 2;
    String bet_waehrung2 = "";
    String waehrung2 = "";
    MoneyExchange meb = (MoneyExchange) app.getData("MoneyExchange");
    if (setOfferProjectCurrency == false) {

      bet_precision2 = projectile.getSecondaryCurrency().intValue(
          "CurrencyPrecision");
      bet_waehrung2 = projectile.getSecondaryCurrency().stringValue(
          "PrintConstant");
      waehrung2 = bet_waehrung2;
    } else {

      bet_precision2 = projectile.getDefaultCurrency().intValue(
          "CurrencyPrecision");
      bet_waehrung2 = projectile.getDefaultCurrency().stringValue(
          "PrintConstant");
      waehrung2 = bet_waehrung2;
      try {
        // Returns how many units of the project currency one unit of the default currency is
        // worth. If no rate exists, the rate stays 1 and amounts print unconverted under the
        // project currency label.
        offerProjectCurrencyRate = meb.convert(1, bet_waehrung2, bet_waehrung,
            new DateTime());
      } catch (NoExchangeRateException nere) {
      }

    }

    waehrung = bet_waehrung;

    // Only the printed label is swapped for the RTF escape; bet_waehrung keeps the plain code,
    // which the conversion above relies on.
    if ((config != null) && (config.hasValue("PrintEuroSymbol"))
        && (config.booleanValue("PrintEuroSymbol"))) {
      if (bet_waehrung.equals("EUR"))
        waehrung = "\\'80";
    }

    tr.replace("Waehrung", waehrung);

    Hashtable projectContainers = new Hashtable();
    Hashtable projectJobs = new Hashtable();
    Hashtable relevantProjects = new Hashtable();

    Value tempOfferProjectRef = null;

    Document offerProject2 = null;

    tempOfferProjectRef = document.hasValue("Project") ? document
        .get("Project") : null;

    if ((tempOfferProjectRef != null) && (!tempOfferProjectRef.isNull()))
      try {
        offerProject2 = app.getDocument(tempOfferProjectRef
            .documentLinkValue());
      } catch (com.infodesire.v20.access.AccessException a) {
      } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
      }

    Document lineProject;
    if (offerProject != null)
      putProjectContainers(offerProject, projectContainers);

    // Groups offer lines by the project of their Job source, keeping offer order within each
    // project. Lines whose Source cannot be loaded are skipped. Lines with a non-Job source or a
    // Job without a project are left out of projectJobs.
    for (int i = 0; i < nrOfLines; i++) {
      Document offerLine;
      offerLine = allLines.getDocument(i);

      Document sourceDocument = null;

      if (offerLine.hasValue("Source")
          && (!offerLine.get("Source").isNull()))
        try {
          DocumentLink dlSource = offerLine
              .documentLinkValue("Source");
          sourceDocument = app.getDocument(dlSource);
        } catch (com.infodesire.v20.access.AccessException x) {
          app.handleException(x);
          continue;
        } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
          app.handleException(x);
          continue;
        }

      if (sourceDocument != null) {
        if (sourceDocument.getType().equals("Job")) {

          lineProject = null;
          if (sourceDocument.hasValue("Project")
              && (!sourceDocument.get("Project").isNull())) {
            Job jex = new Job(sourceDocument);
            lineProject = jex.getProject(false);
          }

          if (lineProject != null) {
            // Keyed by a link to the project, so every line of the same project lands in one
            // Vector.
            if (!projectJobs.containsKey(new DocumentLink(lineProject))) {
              Vector projectPositions = new Vector();
              projectPositions.addElement(offerLine);
              projectJobs.put(new DocumentLink(lineProject),
                  projectPositions);
            } else {
              Vector projectPositions = (Vector) projectJobs
                  .get(new DocumentLink(lineProject));
              projectPositions.addElement(offerLine);
            }
          }
        }
      }

    }

    assessProjects(projectJobs, relevantProjects, app);

    String list = "";
    list = getContainerList(offerProject, projectContainers, projectJobs,
        relevantProjects, "", "", waehrung);
    tr.replace("Container", list);

    list = getPositionsList(allLines, app, waehrung);

    tr.replace("Positions", list);

    // Offer amounts are held in the default currency and scaled to the printed currency here, e.g.
    // Amount 1000 at rate 1.1 prints as 1100 with bet_precision decimals.
    value = StringUtils.printPrecision(equalsNum * offerProjectCurrencyRate,
        bet_precision);
    tr.replace("Nettobetrag", value);

    // If the tax document cannot be loaded, the MwSt placeholder shows a rate of 0 while the
    // surcharge still comes from the totals.
    DocumentLink dlVateSource = document
        .documentLinkValue("ValueAddedTax");
    Document dVATSource = null;
    try {
      dVATSource = app.getDocument(dlVateSource);
    } catch (com.infodesire.v20.access.AccessException x) {
      app.handleException(x);
    } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
      app.handleException(x);
    }
    double mw_source = 0.;

    if (dVATSource != null)
      mw_source = dVATSource.doubleValue("TaxAmount");

    Value mw_value = new Value(mw_source);
    tr.replace("MwSt", mw_value.stringValue());

    // The surcharge is gross minus net, not net times rate; e.g. OfferTotal 1190 and Amount 1000
    // give 190 before conversion.
    mw_source = offerTotal - equalsNum;
    value = StringUtils.printPrecision(mw_source * offerProjectCurrencyRate,
        bet_precision);
    tr.replace("Mehrwertsteueraufschlag", value);

    value = StringUtils.printPrecision(offerTotal * offerProjectCurrencyRate,
        bet_precision);

    tr.replace("Gesamtbetrag", value);

    if ((config != null) && (config.hasValue("PrintEuroSymbol"))
        && (config.booleanValue("PrintEuroSymbol"))) {
      if (bet_waehrung2.equals("EUR"))
        waehrung2 = "\\'80";
    }

    String projektNummer = "";
    String projektBezeichnung = "";
    String projektBeginn = "";
    String projektEnde = "";
    String kostenstelle = "";

    String angebotsNummer = "";
    String angebotsDescription = "";
    String kundenNummer = "";

    angebotsNummer = document.stringValue("Offer");

    if (document.hasValue("Description")
        && (!document.get("Description").isNull()))
      angebotsDescription = document.stringValue("Description");

    Value offerCustomerRef = null;

    Value temp = null;
    temp = document.hasValue("Project") ? document.get("Project") : null;

    // Any lookup failure in this block is swallowed. Fields already read keep their values and the
    // rest stay empty, so a missing customer also leaves the project number, dates and cost unit
    // empty.
    if (temp != null && !temp.isNull())
      try {
        Document docProject = app.getDocument(temp
            .documentLinkValue());

        Value temp2 = null;
        temp2 = docProject.hasValue("Customer") ? docProject.get("Customer")
            : null;

        if (temp2 != null && !temp2.isNull()) {
          offerCustomerRef = temp2;
          Document docCustomer = app
              .getDocument(offerCustomerRef.documentLinkValue());
          temp2 = docCustomer.hasValue("ContactNumber") ? docCustomer
              .get("ContactNumber") : null;

          if (temp2 != null && !temp2.isNull()) {

            kundenNummer = temp2.stringValue();

          }

        }

        projektNummer = docProject.stringValue("Project");
        projektBezeichnung = docProject.stringValue("Description");
        projektBeginn = docProject.dateValue("ProjectBeginDatePlanning")
            .getDateString();
        projektEnde = docProject.dateValue("ProjectEndDatePlanning")
            .getDateString();
        kostenstelle = docProject.stringValue("CostUnit");

        projectile.createProject(docProject);

      } catch (com.infodesire.v20.access.AccessException a) {
      } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
      }

    tr.replace("ProjektNummer", projektNummer);
    tr.replace("ProjektBezeichnung", projektBezeichnung);
    tr.replace("ProjektBeginn", projektBeginn);
    tr.replace("ProjektEnde", projektEnde);

    tr.replace("AngebotsNummer", angebotsNummer);
    tr.replace("AngebotsDescription", angebotsDescription);
    tr.replace("KundenNummer", kundenNummer);
    tr.replace("Kostenstelle", kostenstelle);

  }

  /**
   * Builds one RTF table row of four cells. The leading "}" closes the caller's open group and the
   * trailing "{" reopens it, so the result must be spliced into an open group. Arguments are
   * inserted verbatim, so braces or backslashes in them change the RTF.
   */
  public String fillTable(String containerDescription, String positionDescription, String value, String totalvalue) {
    String result = "";
    // Without a total, the description and position texts fill the first two cells, the value is
    // right-aligned and the last cell is left empty. With a total, the position and total cells
    // are right-aligned.
    if (totalvalue == null) {
      result = new StringBuffer().append(result)
          .append("}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\cellx7088\\clvertalt\\cltxlrtb \\cellx8080\\pard \\nowidctlpar\\widctlpar\\intbl")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\adjustright {\\f16\\fs20 ").append(containerDescription)
          .append("\\cell ").append(positionDescription).append("\\cell }\\pard ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(value).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\cell }\\pard \\nowidctlpar")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {")
          .toString();
    } else {
      result = new StringBuffer().append(result)
          .append("}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb \\cellx4111\\clvertalt\\cltxlrtb ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb \\cellx7088\\pard ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(containerDescription).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(positionDescription).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(value).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(totalvalue).append("\\cell }\\pard ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright { ").toString();
      result = new StringBuffer().append(result)
          .append("\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {")
          .toString();
    }
    return result;
  }

  /**
   * Collects the sources of the offer's lines that have the given type. Items are taken
   * unconditionally. Other types are taken only when their project's "Project" number equals the
   * destination's, and with withOfferLines each source is followed by its offer line.
   */
  protected CollectionDocument getPositionDocuments(Application application,
      Document offer, Document destination, String type,
      boolean withOfferLines) {
    CollectionDocument result = new CollectionDocumentImpl(application, " ");
    Collection offerLines = offer.collectionValue("OfferLines");
    for (int i = 0; i < offerLines.size(); i++) {
      Value temp = new Value(offerLines.get(i).documentLinkValue());
      DocumentLink lineLink = temp.documentLinkValue();
      Document currentLine = null;
      try {
        currentLine = application.getDocument(lineLink);
      } catch (DatastoreException e) {
        application.handleException(e);
      } catch (AccessException e) {
        application.handleException(e);
      }
      if (currentLine != null) {
        if (currentLine.hasValue("Source")
            && (!currentLine.get("Source").isNull())) {
          Document currentLineSource = null;
          try {
            currentLineSource = application.getDocument(currentLine.get(
                "Source").documentLinkValue());
          } catch (DataNotFoundException e1) {
          } catch (DatastoreException e) {
            application.handleException(e);
          } catch (AccessException e) {
            application.handleException(e);
          }
          if (currentLineSource != null) {
            if (currentLineSource.getType().equals(type)) {
              if (type.equals("Item")) {
                result.addDocument(currentLineSource);
              } else {
                if (currentLineSource.hasValue("Project")
                    && (!currentLineSource.get("Project").isNull())) {
                  Document proj = null;
                  try {
                    proj = application.getDocument(currentLineSource.get(
                        "Project").documentLinkValue());
                  } catch (DataNotFoundException e2) {
                  } catch (DatastoreException e) {
                    application.handleException(e);
                  } catch (AccessException e) {
                    application.handleException(e);
                  }
                  if (proj != null) {
                    if (destination.stringValue("Project").equals(
                        proj.stringValue("Project"))) {
                      result.addDocument(currentLineSource);
                      if (withOfferLines)
                        result.addDocument(currentLine);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns {Hours, AmountExternal} of the offer line whose Job or Item source matches
   * currentDocument by its "Job" or "Item" key. Values are overwritten, not summed, so the last
   * matching line wins. With no match, or for any other type, it returns {0, 0}.
   */
  protected double[] getPrice(Application application, Document offer,
      Document currentDocument) {
    double[] result = new double[2];
    result[0] = 0.;
    result[1] = 0.;
    Collection offerLines = offer.collectionValue("OfferLines");
    for (int i = 0; i < offerLines.size(); i++) {
      Value temp = new Value(offerLines.get(i).documentLinkValue());
      DocumentLink lineLink = temp.documentLinkValue();
      Document currentLine = null;
      try {
        currentLine = application.getDocument(lineLink);
      } catch (DatastoreException e) {
        application.handleException(e);
      } catch (AccessException e) {
        application.handleException(e);
      }
      if (currentLine != null) {
        if (currentLine.hasValue("Source")
            && (!currentLine.get("Source").isNull())) {
          Document currentLineSource = null;
          try {
            currentLineSource = application.getDocument(currentLine.get(
                "Source").documentLinkValue());
          } catch (DataNotFoundException e1) {
          } catch (DatastoreException e) {
            application.handleException(e);
          } catch (AccessException e) {
            application.handleException(e);
          }
          if (currentLineSource != null) {
            // Job-Document
            if (currentDocument.getType().equals("Job")
                && currentLineSource.getType().equals("Job")) {
              if (currentDocument.stringValue("Job").equals(
                  currentLineSource.stringValue("Job"))) {
                result[0] = currentLine.doubleValue("Hours");
                result[1] = currentLine.doubleValue("AmountExternal");
              }
            } else if (currentLineSource != null
                && currentDocument.getType().equals("Item")
                && currentLineSource.getType().equals("Item")) {
              if (currentDocument.stringValue("Item").equals(
                  currentLineSource.stringValue("Item"))) {
                result[0] = currentLine.doubleValue("Hours");
                result[1] = currentLine.doubleValue("AmountExternal");
              }
            }
          }
        }
      }
    }
    return result;
  }

}
