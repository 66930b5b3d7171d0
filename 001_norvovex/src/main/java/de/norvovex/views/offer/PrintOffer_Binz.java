/*
 * Fills an RTF-style offer template from an offer document with the currency symbol, the net, VAT
 * and gross totals, the project, offer and manager fields, and a price table. Currency settings
 * come from the project's currency when its code differs from the default currency, and from the
 * default currency otherwise. One pass over the offer lines sorts them into three groups:
 * Job-backed lines are split into per-occupation and per-resource hours and amounts, and all other
 * lines are collected by description. The groups are then written to the Preise block in that
 * order, with a blank entry between groups. Failed lookups leave the affected fields at their
 * empty or zero defaults.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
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

import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stateless holder of one static writer; nothing is kept between calls.
 */
public class PrintOffer_Binz {


  /**
   * Reads the offer and writes only through the template's replace and replacePosition calls. The
   * application data must hold a Projectile under "Projectile", or the cast below fails.
   */
  public static void writeData( TemplateReplacer template, Document offer ) {

    Application app = offer.getApplication();
    // The Projectile supplies the recalculation cache, the customization, the default currency and
    // the project wrapper used throughout.
    Projectile pm = (Projectile) app.getData( "Projectile" );
    RecalculateCache recalculateCache = pm.getRecalculateCache();
    Document customization = pm.getCustomization( "Projectile" );

    OfferHeader offerHeader = new OfferHeader( offer );
    CollectionDocument positions = offerHeader.getLines();
    int pos = positions.getDocumentCount();
    int precision = 2;
    Document systemDocument = pm.getSystemDocument();

    // RTF paragraph control word, used to turn line breaks in the offer description into
    // paragraphs.
    String newLine = "\\par";

    Document project = null;
    Document projectCurrency = null;

    if( ! offer.getValue( "Project" ).isNull() ) {
      try {
        // The project is loaded here only to find its currency; the project fields are read again
        // further down.
        project = app.getDocument( offer.documentLinkValue( "Project" ) );

        if( project != null  &&  project.hasValue( "Currency" )  &&  ! project.getValue( "Currency" ).isNull() ){

          projectCurrency = app.getDocument( project.documentLinkValue( "Currency" ) );
        }

      } catch( AccessException ex ) {
        app.handleException( ex );
      } catch( DatastoreException ex ) {
        app.handleException( ex );
      }
    }

    // The rate stays at 1.00, so every printed amount is the stored value, unconverted.
    double projectCurrencyRate = 1.00;

    boolean setProjectCurrency = false;
    // The project currency only counts when its code differs from the default currency's code, so
    // a project in the default currency prints exactly like one with no currency.
    if( projectCurrency != null  &&  ! projectCurrency.stringValue( "Currency" ).equals( pm.getDefaultCurrency().stringValue( "Currency" ) ) ) {
      setProjectCurrency = true;
    }

    double dAmount = offer.doubleValue( "Amount" );
    double dAmountVAT = offer.doubleValue( "OfferTotal" );

    int offerCurrencyPrecision = 2;
    String offerPrintConstant = "";
    String offerCurrencySymbol = "";

    // Precision and PrintConstant come from whichever currency was chosen. The precision governs
    // the three totals, while the table entries always use 2 decimals.
    if( ! setProjectCurrency ) {

      offerCurrencyPrecision = pm.getDefaultCurrency().intValue( "CurrencyPrecision" );
      offerCurrencySymbol = pm.getDefaultCurrency().stringValue( "PrintConstant" );

      offerPrintConstant = offerCurrencySymbol;
      offerCurrencySymbol = offerPrintConstant;

    } else {

      offerCurrencyPrecision = projectCurrency.intValue( "CurrencyPrecision" );
      offerCurrencySymbol = projectCurrency.stringValue( "PrintConstant" );
      offerPrintConstant = offerCurrencySymbol;

      offerCurrencySymbol = offerPrintConstant;

    }

    offerCurrencySymbol = offerPrintConstant;
    // The RTF escape replaces the text constant only when PrintEuroSymbol is enabled in the
    // customization and the constant is exactly "EUR"; any other constant prints as it is.
    if( customization != null  &&  customization.hasValue( "PrintEuroSymbol" )  &&  customization.booleanValue( "PrintEuroSymbol" )  &&  offerPrintConstant.equals( "EUR" ) ) {
      offerCurrencySymbol = "\\'80";
    }

    template.replace( "Waehrung", offerCurrencySymbol );
    template.replace( "Nettobetrag", StringUtils.printPrecision( dAmount * projectCurrencyRate, offerCurrencyPrecision ) );

    DocumentLink dockMehrwertsteuer = offer.documentLinkValue("ValueAddedTax");
    Document ma = null;

    try {
      // If the tax document cannot be found or read, ma stays null and MwSt prints as zero.
      ma = app.getDocument(dockMehrwertsteuer);
    } catch (AccessException ex) {
      app.handleException(ex);
    } catch (DataNotFoundException ex) {
      app.handleException(ex);
    }

    double mwSteuer = 0.00;
    if (ma !=null) {
      mwSteuer = ma.doubleValue("TaxAmount");
    }

    Value value = new Value(mwSteuer);

    // MwSt receives the tax document's TaxAmount, while the VAT figure below is derived from the
    // two totals instead.
    template.replace("MwSt", value.stringValue());


    // Each total is rounded first, so the printed VAT matches the printed totals: a net of 100.004
    // and a gross of 119.004 at precision 2 give 119.00 - 100.00 = 19.00.
    mwSteuer = Value.round( dAmountVAT, offerCurrencyPrecision ) - Value.round( dAmount, offerCurrencyPrecision );

    template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( mwSteuer * projectCurrencyRate, offerCurrencyPrecision ) );
    template.replace( "Gesamtbetrag", StringUtils.printPrecision( dAmountVAT * projectCurrencyRate, offerCurrencyPrecision ) );

    DateTime datDatum = new DateTime();

    if( ! offer.getValue( "OfferDate" ).isNull() )
      datDatum = offer.dateValue( "OfferDate" );

    String projektNummer = "";
    String projektBezeichnung = "";
    String angebotsNummer = "";
    String angebotsDescription = "";
    String kundenNummer = "";
    String managerName = "";

    angebotsNummer = offer.stringValue( "Offer" );
    // Each CRLF is reduced to LF first so that it yields one paragraph mark, not two; "a\r\nb"
    // becomes "a\par b".
    if( ! offer.getValue( "Description" ).isNull() )
      angebotsDescription = offer.stringValue( "Description" ).replace( "\r\n", "\n" ).replace( "\n", newLine + " " );

    if( !offer.getValue("Project").isNull() ){
      try{

        Document p = app.getDocument(offer.documentLinkValue("Project"));
        if( p != null ){

          if( !p.getValue("Customer").isNull() ){

            Document customer = app.getDocument( p.documentLinkValue( "Customer" ) );

            if( !customer.getValue( "ContactNumber" ).isNull() )
              kundenNummer = customer.stringValue( "ContactNumber" );

          }

          projektNummer = p.stringValue( "Project" );
          projektBezeichnung = p.stringValue( "Description" );

          Project project2 = pm.createProject( p );
          Collection projectManagers = project2.getProjectManagers();

          // Only the first project manager is printed, and a project without managers leaves
          // ManagerName empty.
          if( projectManagers.size() > 0 ){

            DocumentLink managerLink = projectManagers.get( 0 ).documentLinkValue();

            Document manager = null;
            managerLink.setAccessControl( false );
            try {
              manager = app.getDocument( managerLink );
            } catch( AccessException se ) {
            } catch( DatastoreException se ) {
              app.handleException( se );
            }

            if( manager != null ){

              // First name and name are joined with a space, so a manager with only a name yields
              // a leading space, as in " N".
              if( manager.hasValue( "FirstName" ) && ! manager.getValue( "FirstName" ).isNull() )
                managerName = managerName + manager.stringValue( "FirstName" );

              if( manager.hasValue( "Name" ) && ! manager.getValue( "Name" ).isNull() )
                managerName = managerName + " " + manager.stringValue( "Name" );

            }
          }
        }
      } catch( AccessException e ){
      } catch( DataNotFoundException de ){
      }
    }

    template.replace( "ProjektNummer", projektNummer );
    template.replace( "ProjektBezeichnung", projektBezeichnung );
    template.replace( "AngebotsNummer", angebotsNummer );
    template.replace( "AngebotsDescription", angebotsDescription );

    template.replace( "ManagerName", managerName );

    double hoursTotal = 0.00;
    Hashtable hours = new Hashtable();
    Hashtable jobs = new Hashtable();

    // Both maps hold a double[2] per link, with summed hours at index 0 and summed amount at index
    // 1. Misc is a TreeMap, so the misc entries print sorted by description.
    Hashtable occupations = new Hashtable();
    Hashtable resources = new Hashtable();
    TreeMap misc = new TreeMap();

    // Each offer line lands in one group. Job-sourced lines feed occupations and resources, and
    // every other line goes to misc, including lines whose Source cannot be found.
    for (int index = 0; index < positions.getDocumentCount(); index++) {

      Document line = positions.getDocument(index);
      Document jobSource = null;

      try {

        jobSource = app.getDocument(line.getValue("Source").documentLinkValue());

      } catch (DataNotFoundException ex) {
      } catch (DatastoreException ex) {
        app.handleException(ex);
      } catch (AccessException ex) {
        app.handleException(ex);
      }

      if ((jobSource != null) && jobSource.getType().equals("Job")) {

    	  double iHours = line.doubleValue("Hours");
        // Hours are added before the price lookup, so a line whose lookup throws still counts
        // toward AlleStunden but adds no occupation or resource entry.
        hoursTotal += iHours;
        Job j = new Job(jobSource);

        try {

        	double dHourlyPrice = j.getHourlyPriceExternal( recalculateCache );

        	StringUtils.printPrecision(dHourlyPrice, 2);
          double amountExternal = line.doubleValue("AmountExternal");

          //Positionen

          Collection resourceItems = jobSource.collectionValue( "ResourceItems" );

          // Each resource item is charged at the line's full hours times its PriceExternal. For
          // example, 10 hours at 20 gives 200 for the resource.
          for( int j2 = 0; j2 < resourceItems.size(); j2++ ){
            DocumentLink resourceItemLink = resourceItems.get( j2 ).documentLinkValue();
            if( resourceItemLink != null ){
              Document resourceItem = null;
              resourceItemLink.setAccessControl( false );
              try {
                resourceItem = app.getDocument( resourceItemLink );
              } catch( DataNotFoundException ex ) {
              } catch( DatastoreException ex ) {
                app.handleException( ex );
              } catch( AccessException ex ) {
                app.handleException( ex );
              }

              if( resourceItem != null ){

                double externalPrice = 0.00;
                if( resourceItem.hasValue( "PriceExternal" )  &&  ! resourceItem.getValue( "PriceExternal" ).isNull() )
                  externalPrice = resourceItem.doubleValue( "PriceExternal" );

                // resource costs are listed separately, so they are taken out of the occupation amount
                double amount = iHours * externalPrice;
                amountExternal -= amount;

                // An existing entry's array is updated in place, so only a new key actually needs
                // the put.
                if( ! resources.containsKey( resourceItemLink ) ){
                  double[] value = new double[2];
                  value[0] = iHours;
                  value[1] = amount;
                  resources.put( resourceItemLink, value );
                }
                else{
                  double[] value = (double[])resources.get( resourceItemLink );
                  value[0] += iHours;
                  value[1] += amount;
                  resources.put( resourceItemLink, value );
                }
              }
            }
          }

          // The occupation receives what remains of AmountExternal: with 1000 external and one
          // resource at 200, it gets 10 hours and 800.
          DocumentLink occupation = jobSource.documentLinkValue("Occupation");
          if( ! occupations.containsKey( occupation ) ){
            double[] value = new double[2];
            value[0] = iHours;
            value[1] = amountExternal;
            occupations.put( occupation, value );
          } else {
            double[] value = (double[])occupations.get( occupation );
            value[0] += iHours;
            value[1] += amountExternal;
            occupations.put( occupation, value );
          }

        } catch (DatastoreException ex) {
          app.handleException(ex);
        }

      } else {

        // Keyed by description; lines with the same description are kept as separate rows.
        // Amounts always use 2 decimals, whatever the currency precision.
        ArrayList prices = (ArrayList)misc.get( line.stringValue( "Description" ) );
        if( prices == null ){
          prices = new ArrayList();
          misc.put( line.stringValue( "Description" ), prices );
        }
        prices.add( StringUtils.printPrecision( line.doubleValue( "AmountExternal" ), 2 ) );
      }
    }

    String totalHours = StringUtils.formatDuration(hoursTotal, 2, StringUtils.HOUR_MINUTE);
    template.replace("AlleStunden", totalHours);

    // Hashtable enumeration order is unspecified, so occupation and resource entries print in no
    // set order, unlike the sorted misc entries.
    Enumeration e = occupations.keys();
    while( e.hasMoreElements() ){

      DocumentLink key = (DocumentLink)e.nextElement();
      double[] value = (double[])occupations.get( key );

      double dHours = value[0];
      double dAmountSum = value[1];
      double dHourlyPrice = 0.00;

      // The hourly price is derived back from the sums, so 10 hours and 800 give 80.00. Zero hours
      // prints 0.00 instead of dividing.
      if( dHours > 0.00 )
        dHourlyPrice = dAmountSum / dHours;

      // The four fields are filled together for each entry, which keeps Bezeichnung, Stunden,
      // StundenPreis and Betrag aligned entry by entry.
      template.replacePosition("Preise", "Bezeichnung", app.getCaption( key, false ));
      template.replacePosition("Preise", "Stunden",StringUtils.formatDuration( dHours, 2, StringUtils.HOUR_MINUTE ) + " Std. \\'e0 ");
      template.replacePosition("Preise", "StundenPreis", StringUtils.printPrecision( dHourlyPrice, 2 ) + " " + offerCurrencySymbol);
      template.replacePosition("Preise", "Betrag", StringUtils.printPrecision( dAmountSum, 2 ) + " " + offerCurrencySymbol);
    }

    // A blank entry separates occupations from resources, and it is written only when resource
    // entries follow.
    if( resources.size() > 0 ){
      template.replacePosition("Preise", "Bezeichnung", " ");
      template.replacePosition("Preise", "Stunden", " ");
      template.replacePosition("Preise", "StundenPreis", " ");
      template.replacePosition("Preise", "Betrag", " ");
    }

    e = resources.keys();
    while( e.hasMoreElements() ){

      DocumentLink key = (DocumentLink)e.nextElement();
      double[] value = (double[])resources.get( key );

      double dHours = value[0];
      double dAmountSum = value[1];
      double dHourlyPrice = 0.00;

      if( dHours > 0.00 )
        dHourlyPrice = dAmountSum / dHours;

      // Resource entries use the same layout as occupation entries. One item on two lines of 10
      // and 5 hours at 20 shows 15 hours, 300 and 20.00 per hour.
      template.replacePosition("Preise", "Bezeichnung", app.getCaption( key, false ));
      template.replacePosition("Preise", "Stunden", StringUtils.formatDuration( dHours, 2, StringUtils.HOUR_MINUTE ) + " Std. \\'e0 ");
      template.replacePosition("Preise", "StundenPreis", StringUtils.printPrecision( dHourlyPrice, 2 ) + " " + offerCurrencySymbol);
      template.replacePosition("Preise", "Betrag", StringUtils.printPrecision( dAmountSum, 2 ) + " " + offerCurrencySymbol);
    }

    // A second separator comes before the misc entries and is written only if there are any.
    if( misc.size() > 0 ){
      template.replacePosition("Preise", "Bezeichnung", " ");
      template.replacePosition("Preise", "Stunden", " ");
      template.replacePosition("Preise", "StundenPreis", " ");
      template.replacePosition("Preise", "Betrag", " ");
    }

    Iterator it = misc.keySet().iterator();

    while( it.hasNext() ){
      String key = (String)it.next();
      ArrayList prices = (ArrayList)misc.get( key );

      // Each stored price becomes its own entry, with the description in the Stunden field and
      // Bezeichnung blank, so two lines both described D print as two D entries.
      for( int k = 0; k < prices.size(); k++ ){
        String price = (String)prices.get( k );

        template.replacePosition("Preise", "Bezeichnung", " ");
        template.replacePosition("Preise", "Stunden", key);
        template.replacePosition("Preise", "StundenPreis", " ");
        template.replacePosition("Preise", "Betrag", price + " " + offerCurrencySymbol);
      }
    }

  }

}
