/*
 * Collects the printable fields of one invoice document and either writes them into an RTF-style
 * TemplateReplacer or, when no template is passed, puts them into a map. The steps run in order.
 * It resolves the linked project and its currency, which choose the money precision and currency
 * symbol. It then outputs tax rate, VAT surcharge, net and gross amounts, and the project and
 * invoice identifiers. Finally it walks the positions grouped by project, producing one numbered
 * chapter per project: a bold head row, then one row per position. The project and currency
 * lookups disable access control on their links.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Generates a Invoice-page for a given InvoiceDocument.
 */
public class PrintInvoice_OEW {

    /**
   * For a given invoice-document it fills the given TemplateReplacer with
   * data out of the InvoiceDocument, or, if no template is given, collects
   * the data in a map.
   * 
   * @param template
   *      the template to fill, may be null
   * @param doc
   *      Document
   * @return
   *      the collected invoice fields
   */
  @SuppressWarnings("unchecked")
  public static Map writeData(TemplateReplacer template, Document doc) {

    // Receives the scalar fields only in map mode, but "Kapitel" is added in both modes, so a
    // template caller still gets a map back.
    Map invoiceFieldMap = new HashMap();
    
    
    Application app = doc.getApplication();
    InvoiceHeader invUtil = new InvoiceHeader(doc);

    invUtil.getLines();

    int precision = 2;

    // Supplies the default currency and the "Projectile" customization used below; both lookups
    // assume the component exists.
    Projectile projectile = (Projectile) app
        .getComponentOfType(Projectile.class);
    Document invoiceProject = null;
    Document projectCurrency = null;
    boolean setProjectCurrency = false;
    double projectCurrencyRate = 1D;

    // Project currency

    if (!doc.getValue("Project").isNull()) {
      // Any access or datastore failure goes to app.handleException and leaves projectCurrency
      // null, which selects the default currency below.
      try {
        DocumentLink projectLink = doc.documentLinkValue("Project");
        projectLink.setAccessControl(false);
        invoiceProject = app.getDocument(projectLink);

        // The currency link is only followed when the project has a non-null Currency field.
        if (invoiceProject != null && invoiceProject.hasValue("Currency")
            && !invoiceProject.getValue("Currency").isNull()) {

          projectCurrency = app.getDocument(invoiceProject
              .documentLinkValue("Currency"));
        }
      } catch (AccessException ex) {
        app.handleException(ex);
      } catch (DatastoreException ex) {
        app.handleException(ex);
      }
    }

    // Configuration for display conversion to some other currency here

    if (projectCurrency == null
        || projectCurrency.stringValue("Currency").equals(
            projectile.getDefaultCurrency().stringValue("Currency")))
      setProjectCurrency = false;
    else
      setProjectCurrency = true;

    // Get value for printing precision

    PrintingSettings settings = (PrintingSettings) app
        .getComponentOfType(PrintingSettings.class);
    // Used only for the hour quantities of position rows.
    int printPrecisionTime = settings.getPrintingPrecisionTime();
    int printPrecisionMoney = 2;

    // Get the other values ...

    String printConstant = "";
    String symbol = "";

    // setProjectCurrency is true only when a project currency was resolved and its Currency code
    // differs from the default's. For example, a USD project with a EUR default takes USD's
    // precision and print constant, while an EUR project uses the default currency.
    if (!setProjectCurrency) {
      printPrecisionMoney = projectile.getDefaultCurrency().intValue(
          "CurrencyPrecision");
      printConstant = projectile.getDefaultCurrency().stringValue(
          "PrintConstant");
      symbol = printConstant;
    } else {
      printPrecisionMoney = projectCurrency.intValue("CurrencyPrecision");
      printConstant = projectCurrency.stringValue("PrintConstant");
      symbol = printConstant;
    }

    // If \u20AC should be printed instead of EUR

    Document config = projectile.getCustomization("Projectile");
    // The euro sign replaces the text only when the customization flag is set and the print
    // constant is exactly "EUR"; any other code prints unchanged.
    if (config != null && config.hasValue("PrintEuroSymbol")
        && config.booleanValue("PrintEuroSymbol")) {
      if (printConstant.equals("EUR"))
        symbol = "\u20AC";
    }

    // Falls back to the current DateTime when the invoice has no InvoiceDate.
    DateTime date = new DateTime();
    if (!doc.getValue("InvoiceDate").isNull()) {
      date = doc.dateValue("InvoiceDate");
    }

    // gets some data out of the document

    double zwischensumme = 0D;
    // Raw net and gross amounts of the invoice; they are rounded or formatted only when written
    // out.
    double netto = doc.doubleValue("InvoiceAmount");
    double gesamt = doc.doubleValue("InvoiceTotal");
    
     // Every field follows this pattern: template placeholder replacement in template mode,
     // otherwise a map entry under the same key.
     if (template != null){
         template.replace("Waehrung", symbol);
     }
     else{
         invoiceFieldMap.put("Waehrung", symbol);
     }
    

    
    String nl = "\\line";
    
    //Mehrwertsteuersatz aus dem Steuerdokument
    DocumentLink dokMwSt = doc.documentLinkValue("ValueAddedTax");
    // A null link skips the lookup, so taxDocument stays null and the rate is written as 0.
    if (dokMwSt != null) dokMwSt.setAccessControl(false);
    Document taxDocument = null;
    try
    {
        // Access or not-found failures are passed to handleException and also leave the rate at 0.
        taxDocument = dokMwSt == null ? null : app.getDocument(dokMwSt);
    } catch (AccessException ex)
    {
        app.handleException(ex);
    } catch (DataNotFoundException ex)
    {
        app.handleException(ex);
    }
        
    double douMwSt=0D;
    if(taxDocument != null)
    {
        douMwSt = taxDocument.doubleValue("TaxAmount");
    }
    if (template != null)
    {
        // The template receives the Value's string form, while the map keeps the number as a
        // Double.
        template.replace("MwSt", new Value(douMwSt).stringValue());
    }
    else
    {
        invoiceFieldMap.put("MwSt", new Double(douMwSt));
    }
    
    //Mehrwertsteuer insgesamt

    zwischensumme = (Value.round(gesamt, printPrecisionMoney) - (Value.round(
        netto, printPrecisionMoney)));
    // The surcharge is gross minus net after each is rounded to the money precision. For example,
    // gross 119.004 and net 100.001 at precision 2 give 119.00 − 100.00 = 19.00.
    // projectCurrencyRate is never changed from 1, so the products equal the raw amounts.
    if (template != null){
        template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(
            zwischensumme * projectCurrencyRate, printPrecisionMoney));
    }
    else{
        invoiceFieldMap.put("Mehrwertsteueraufschlag", new Double(zwischensumme * projectCurrencyRate));
    }
    
    // The template gets strings formatted to the money precision, while the map keeps unformatted
    // Doubles.
    if (template != null){
        template.replace("Nettobetrag", StringUtils.printPrecision(netto
                * projectCurrencyRate, printPrecisionMoney));
    }
    else{
        invoiceFieldMap.put("Nettobetrag", new Double(netto
                * projectCurrencyRate));
    }
    
    if (template != null){
        template.replace("Gesamtbetrag", StringUtils.printPrecision(gesamt
                * projectCurrencyRate, printPrecisionMoney));
    }
    else{
        invoiceFieldMap.put("Gesamtbetrag", new Double(gesamt
                * projectCurrencyRate));
    }
    
    
    // Name des Projektes evtl. vorher locken ...
    String projektNummer = "";
    String projektBezeichnung = "";
    Value temp = null;

    if (doc.hasValue("Project"))
      temp = doc.getValue("Project");

    
      // The project is looked up again here; access or not-found failures are ignored and leave
      // both strings empty.
      if (!doc.getValue("Project").isNull()) {
          try {
            DocumentLink projectLink = doc.documentLinkValue("Project");
            projectLink.setAccessControl(false);
            Document project = null;
            project = app.getDocument(projectLink);
            if (project != null){
                // The project number comes from the project document's "Project" field.
                projektNummer = project.stringValue("Project");
                projektBezeichnung = project.stringValue("Description");
            }
        }catch (AccessException ex){
        }catch(DataNotFoundException ex){
        }
    
    }
      
      //Attribute der Rechnung
      String rechnungsNummer = "";
      // The invoice number printed is the invoice's Description field, and the key is its Invoice
      // field.
      rechnungsNummer = doc.stringValue("Description");
      String rechnungsSchluessel = "";
      rechnungsSchluessel = doc.stringValue("Invoice");
    
      //allg. Replacements der Felder
      if (template != null){
          template.replace("ProjektNummer", projektNummer);
          template.replace("ProjektBezeichnung", projektBezeichnung);
          template.replace("RechnungsNummer", rechnungsNummer);
          template.replace("RechnungsSchluessel", rechnungsSchluessel);
      }
      else{
          invoiceFieldMap.put("ProjektNummer", projektNummer);
          invoiceFieldMap.put("ProjektBezeichnung", projektBezeichnung);
          invoiceFieldMap.put("RechnungsNummer", rechnungsNummer);
          invoiceFieldMap.put("RechnungsSchluessel", rechnungsSchluessel);
      }
    
      //Positionen der Rechnung nach Projekten gruppiert
      TreeMap[] result = InvoiceHeader.groupPositionByProjects(doc, app);
      TreeMap projectNames = result[0];
      TreeMap projectPrices = result[1];
      TreeMap projectPositions = result[2];
      
      // projectNumber counts chapters from 1, and positionNumber restarts each chapter, with 0 for
      // the head row. For example, a second project with two positions yields IDs 2.0, 2.1 and
      // 2.2.
      int projectNumber = 1;
      int positionNumber = 0;
      List pageList = new ArrayList();
      for(Iterator iteratorProject = projectNames.keySet().iterator(); iteratorProject.hasNext(); ) 
      {
          Map chapterMap = new HashMap();
          Map tableHead = new HashMap();
          
          String projectLink = (String) iteratorProject.next();
          String projectName = "";
          String projectPrice = "";
          projectName = (String)projectNames.get(projectLink);
          double price = 0D;
          Value value = (Value)projectPrices.get(projectLink);
          // A project without a price Value counts as 0.
          if(value != null){
              price = value.doubleValue();
          }
          // The project subtotal is printed with printPrecisionMoney like the position amounts,
          // but without the currency rate.
          projectPrice = StringUtils.printPrecision(price, printPrecisionMoney);
          
          //die Kopfzeile der Tabelle
          positionNumber = 0;
          String projectID = new Value(projectNumber).stringValue()+"."+new Value(positionNumber).stringValue();
          positionNumber++;
          if (template != null){
              // The "\\b " prefix is the RTF bold control word, so head cells print bold in the
              // template.
              template.replacePosition("Positionen", "Position", "\\b "+projectID);
          }
          else{
              tableHead.put("Position", projectID);
          }
          if (template != null){
              template.replacePosition("Positionen", "Bezeichnung", "\\b "+projectName);
          }
          else{
              tableHead.put("Bezeichnung", projectName);
          }
          if (template != null){
              // Quantity and unit price cells of the head row are blanked in the template; the map
              // head has no such keys.
              template.replacePosition("Positionen", "Anzahl", " ");
          }
          if (template != null){
              template.replacePosition("Positionen", "Preis/Einheit", " ");
          }
          double sumPrice = 0D;
          Value sp = (Value)projectPrices.get(projectLink);
          if(sp != null){
              sumPrice = sp.doubleValue();
          }
          // The project subtotal is formatted without the currency rate.
          if (template != null){
              template.replacePosition("Positionen", "Gesamt-Betrag", "\\b "+StringUtils.printPrecision(sumPrice, printPrecisionMoney));
          }
          else{
              tableHead.put("Gesamt-Betrag", new Double(sumPrice));
          }
          

          // Positions are keyed by their description string and sorted by it; each value is the
          // position Document.
          TreeMap positions = (TreeMap)projectPositions.get(projectLink);
          List positionsList = new ArrayList();
          for(Iterator iteratorPos = positions.keySet().iterator(); iteratorPos.hasNext(); ) 
          {
              Map positionMap = new HashMap();
              String positionKey = (String)iteratorPos.next();
              Document positionDoc = (Document) positions.get(positionKey);
              
              //die laufenden Positionen der Tabelle
              String positionID = new Value(projectNumber).stringValue()+"."+new Value(positionNumber).stringValue();
              if (template != null){
                  template.replacePosition("Positionen", "Position", positionID);
              }
              else{
                  // Map rows carry an extra "Space" entry that the template rows do not have.
                  positionMap.put("Space", " ");
                  positionMap.put("Position", positionID);
              }
              positionNumber++;
              if (template != null){
                  template.replacePosition("Positionen", "Bezeichnung", positionKey);
              }
              else{
                  positionMap.put("Bezeichnung", positionKey);
              }

              // Dividing by zero hours yields Infinity or NaN for doubles instead of throwing, so
              // the check below resets the price to 0.
              double singlePrice = positionDoc.doubleValue( "AmountExternal" )
                  / positionDoc.doubleValue( "Hours" );
              if (positionDoc.doubleValue("Hours")==0D){
                  singlePrice = 0D;
              }
              Value.round(singlePrice, printPrecisionMoney);
              // The quantity defaults to 1 when Hours is absent or null.
              double quant = 1;
              if (positionDoc.hasValue("Hours") &&
                      !positionDoc.getValue("Hours").isNull()) {
                  quant = positionDoc.doubleValue("Hours");
              }
              if (template != null){
                  template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(quant, printPrecisionTime) );
              }
              else{
                  positionMap.put("Anzahl", new Double(quant));
              }
              if (template != null){
                  // In template mode the unit price is multiplied by the rate and formatted to the
                  // money precision.
                  template.replacePosition(
                      "Positionen",
                      "Preis/Einheit",
                      StringUtils.printPrecision(singlePrice
                          * projectCurrencyRate, printPrecisionMoney) );
              }
              else{
                  double convPrice = singlePrice * projectCurrencyRate;
                  positionMap.put("Preis/Einheit", new Double(convPrice));
              }
              if (template != null){
                  // The row total is taken from AmountExternal directly, not from unit price times
                  // quantity, so unit-price formatting cannot shift it.
                  template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(
                    positionDoc.doubleValue("AmountExternal") * projectCurrencyRate,
                    printPrecisionMoney));
              }
              else{
                  double sumConvPrice = positionDoc.doubleValue("AmountExternal") * projectCurrencyRate;
                  positionMap.put("Gesamt-Betrag", new Double(sumConvPrice));
              }
              
              positionsList.add(positionMap);
              
          }//iteratorPos
          
          //die Positionen markieren
          chapterMap.put("Kopf", tableHead);
          // Each chapter holds its head row under "Kopf" and its rows under "Positionen". In
          // template mode these are an empty map and a list of empty maps, one per position.
          chapterMap.put("Positionen", positionsList);
          pageList.add(chapterMap);
          projectNumber++;
          
      }//iteratorProject
      
      // The chapter list is added in both modes, one entry per project in key order.
      invoiceFieldMap.put("Kapitel", pageList);
      
      return(invoiceFieldMap);
  }
}
