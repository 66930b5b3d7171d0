/*
 * Collects the printable values of an offer document: currency label, net amount, tax rate, tax
 * surcharge, total, project and offer identifiers, and one chapter per project listing its
 * positions. When a template is given, each value is written straight into it with replace or
 * replacePosition, as RTF text with bold control words; otherwise the values go into the returned
 * map under the same field names. The currency comes from the offer's linked project when that
 * currency differs from the default one, otherwise from the default. Positions come grouped per
 * project from OfferHeader.groupPositionByProjects and are numbered chapter.position.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * print a Offer
 *
 */
public class PrintOffer_OEW {


  /**
   * With a non-null template the returned map still holds "Kapitel", but its "Kopf" and position
   * maps stay empty because every value went into the template instead.
   */
  public static Map writeData( TemplateReplacer template, Document belegDoc ) {
    Map offerFieldMap = new HashMap();
    Application application = belegDoc.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
    Document cutomizeDoc = projectile.getCustomization("Projectile");

    //Angebot Util
    OfferHeader offerUtil = new OfferHeader( belegDoc );
    CollectionDocument allLines = offerUtil.getLines();
    int anzVariantPositions  = allLines.getDocumentCount();


    int printPrecision = 2;
    
    Document sysDoc = projectile.getSystemDocument();
    
    String newLine = "\\par";

    Document offerProject = null ;
    // Every amount below is multiplied by this rate, which is never changed here, so amounts pass
    // through at 1.0.
    double projectCurrencyRate = 1.0 ;
    Document projectCurrency = null ;
    boolean setProjectCurrency = false ;
    //set the Currency from Project if exist
    if ( !belegDoc.getValue("Project").isNull() ) {
      // If the project or its currency cannot be loaded, the exception goes to the application
      // handler and projectCurrency stays null, which selects the default currency below.
      try {
        offerProject = application.getDocument( belegDoc.documentLinkValue("Project") );
	
	if ( offerProject != null && offerProject.hasValue("Currency") && !offerProject.getValue("Currency").isNull() ){
	  projectCurrency = application.getDocument( offerProject.documentLinkValue("Currency") );
	}
      } catch (AccessException e) {
        application.handleException(e);
      } catch (DatastoreException e) {
        application.handleException(e);
      }
    }

    // A project currency is used only when its code differs from the default's; for example, a
    // project in EUR with default EUR keeps the default precision and print constant.
    if ( projectCurrency != null && !projectCurrency.stringValue("Currency").equals( projectile.getDefaultCurrency().stringValue("Currency") ) ) {
      setProjectCurrency = true ;
    }



    double sum         = belegDoc.doubleValue( "Amount" ) ;
    double total       = belegDoc.doubleValue( "OfferTotal" ) ;
    int printPrecisionAll = 2;
    String currencyShortName = "";
    String waehrung = "";
    if ( !setProjectCurrency ) {
      printPrecisionAll =  projectile.getDefaultCurrency().intValue("CurrencyPrecision") ;
      currencyShortName = projectile.getDefaultCurrency().stringValue("PrintConstant");
      waehrung = currencyShortName ;
    } else {
      printPrecisionAll =  projectCurrency.intValue("CurrencyPrecision") ;
      currencyShortName = projectCurrency.stringValue("PrintConstant");
      waehrung =  currencyShortName;
    }
    // From here waehrung is the print constant, unless the EUR override below applies.
    waehrung =  currencyShortName;
    // An RTF hex escape replaces the "EUR" text, only when the customization document exists, has
    // PrintEuroSymbol and it is true.
    if ( cutomizeDoc != null && cutomizeDoc.hasValue("PrintEuroSymbol") && cutomizeDoc.booleanValue("PrintEuroSymbol")
         && currencyShortName.equals( "EUR" ) ){
      waehrung =  "\\'80";
    }

    //Currency
    if ( template != null ){
      template.replace( "Waehrung", waehrung);
    } else {
      offerFieldMap.put( "Waehrung",  waehrung);
    }
    //Nettobetrag
    if ( template != null ){
      template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecisionAll ) );
    } else {
      offerFieldMap.put( "Nettobetrag", new Double( sum * projectCurrencyRate ) );
    }

    //Get Value Added Tax
    DocumentLink taxLink = belegDoc.documentLinkValue("ValueAddedTax");

    // If the tax document cannot be loaded, taxValue stays 0 and "MwSt" is printed as 0.
    Document taxDoc = null;
    try {
      taxDoc = application.getDocument( taxLink );
    } catch (AccessException e) {
      application.handleException(e);
    } catch (DataNotFoundException e) {
      application.handleException(e);
    }
    double taxValue = 0;
    if ( taxDoc != null ) {
      taxValue = taxDoc.doubleValue("TaxAmount");
    }
    //MwSt
    if ( template != null ){
      // "MwSt" carries the TaxAmount of the tax document as an unformatted value, not the computed
      // tax sum.
      template.replace(  "MwSt", new Value( taxValue ).stringValue() );
    } else {
      offerFieldMap.put( "MwSt", new Double( taxValue ) );
    }

    // The surcharge is the difference of the rounded total and rounded net, so the printed net
    // plus surcharge equals the printed total; for example, total 119.004 and net 100.001 at
    // precision 2 give 119.00 - 100.00 = 19.00.
    taxValue =                                  Value.round( total, printPrecisionAll)
      -  Value.round(sum, printPrecisionAll);
    //Mehrwertsteueraufschlag
    if ( template != null ){
      template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( taxValue * projectCurrencyRate , printPrecisionAll ) );
    } else {
      offerFieldMap.put( "Mehrwertsteueraufschlag", new Double( taxValue * projectCurrencyRate ) );
    }
    //Gesamtbetrag
    if ( template != null ){
      template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecisionAll ) );
    } else {
      offerFieldMap.put( "Gesamtbetrag", new Double( total * projectCurrencyRate) );
    }

    DateTime printDate = new DateTime();
    if ( !belegDoc.getValue("OfferDate").isNull() ) {
      printDate = belegDoc.dateValue("OfferDate");
    }

    //write Data 
    String projektNummer = "";
    String projektBezeichnung = "";
    String angebotsNummer = "";
    String angebotsDescription = "";
    String kundenNummer = "";
    String empfaenger ="";
    angebotsNummer = belegDoc.stringValue( "Offer" );
    if ( !belegDoc.getValue("Description").isNull() ) {
      angebotsDescription = belegDoc.stringValue( "Description" );
    }
    // The project is loaded again for its identifiers; lookup failures here are swallowed, leaving
    // the project number, description and customer number as empty strings.
    if ( !belegDoc.getValue( "Project" ).isNull() ) {
      try {
        Document projectDoc = application.getDocument( belegDoc.documentLinkValue("Project") );
	if ( projectDoc != null ) {
	  if ( !projectDoc.getValue( "Customer" ).isNull() ) {
	    Document kontaktDoc = application.getDocument( projectDoc.documentLinkValue("Customer") );
	    // kontaktDoc is used without a null check, unlike projectDoc above.
	    if (!kontaktDoc.getValue("ContactNumber").isNull()){
	      kundenNummer = kontaktDoc.stringValue("ContactNumber");
	    }
	  }

	  projektNummer = projectDoc.stringValue("Project");
	  projektBezeichnung = projectDoc.stringValue("Description");
        }
      } catch (AccessException e) {
      } catch (DataNotFoundException e) {
      }
    }

    if ( template != null ){

      template.replace( "ProjektNummer", projektNummer );
      template.replace( "ProjektBezeichnung", projektBezeichnung );
      template.replace( "AngebotsNummer", angebotsNummer );
      template.replace( "AngebotsDescription", angebotsDescription );
    } else {
      offerFieldMap.put( "ProjektNummer", projektNummer );
      offerFieldMap.put( "ProjektBezeichnung", projektBezeichnung );
     
      offerFieldMap.put( "AngebotsNummer", angebotsNummer );
      offerFieldMap.put( "AngebotsDescription", angebotsDescription );
    }
    
    // project names, project prices and positions per project, keyed by project link
    TreeMap[] result =    OfferHeader.groupPositionByProjects(belegDoc, application );
    TreeMap projectNames = result[0];
    TreeMap projectPrices = result[1];
    TreeMap projectPositions = result[2];
    
    // Chapters are numbered from 1 in iteration order; positionNumber restarts at 0 for each
    // chapter.
    int projectNumber = 1 ;
    List pageList = new ArrayList( );
    for ( Iterator i = projectNames.keySet().iterator(); i.hasNext(); ){
      Map chapterMap = new HashMap();
      Map tableHead = new HashMap();
      String projectLink = (String)i.next();
      String projectName = "";
      String projectPrice = "";
      projectName = (String)projectNames.get( projectLink );
      double price = 0 ;
      Value value = (Value)projectPrices.get( projectLink );
      if ( value != null ){
        price = value.doubleValue() ;
      }
      projectPrice = StringUtils.printPrecision( price , 2 );
      //Blank
      int positionNumber = 0;
      // The chapter's header row gets ID "N.0", e.g. "2.0" for the second project; its positions
      // then become "2.1", "2.2", and so on.
      String projectID = new StringBuffer().append( new Value(projectNumber).stringValue() ).append( "." ).append( new Value(positionNumber).stringValue() ).toString();
      positionNumber++;
      //positionNumber
      if ( template != null ){
  template.replacePosition( "Positionen", "Position", new StringBuffer().append( "\\b ").append( projectID ).toString() );
      } else {
        tableHead.put( "Position", projectID );
      }
      //Name of the Position
      if ( template != null ){
  template.replacePosition( "Positionen", "Bezeichnung",  
			    new StringBuffer().append( "\\b ").append( projectName ).toString()  );
      } else {
        tableHead.put( "Bezeichnung", projectName );
      }
      if ( template != null ){
  // The header row puts a blank into the quantity and unit-price cells so it has a value in every
  // column; map mode leaves these keys out of "Kopf".
  template.replacePosition( "Positionen", "Anzahl", " " );
      }
      if ( template != null ){
  template.replacePosition( "Positionen", "Preis/Einheit", " " );
      }
      double sumPrice = 0;
      Value sp = (Value)projectPrices.get( projectLink );
      if ( sp != null ){
        sumPrice = sp.doubleValue();
      }
  
      if ( template != null ){
  // The header total is always formatted with two decimals, not with the currency precision used
  // for the position rows.
  template.replacePosition( "Positionen", "Gesamt-Betrag", 
  			    new StringBuffer().append( "\\b " ).append( StringUtils.printPrecision( sumPrice , 2 ) ).toString() );
      } else {
        tableHead.put( "Gesamt-Betrag", new Double( sumPrice ) );
      }


      //Positions
      TreeMap positions = (TreeMap)projectPositions.get( projectLink );
      List positionsList = new ArrayList();
      for ( Iterator ii = positions.keySet().iterator(); ii.hasNext(); ){
        Map positionMap = new HashMap();
        String positionKey = (String)ii.next();
        Document belegDoc2 = (Document)positions.get( positionKey );
	String positionID = new StringBuffer().append( new Value(projectNumber).stringValue() ).append( "." ).append( new Value(positionNumber).stringValue() ).toString();
	if ( template != null ){
  template.replacePosition( "Positionen", "Position", positionID );
	} else {
          positionMap.put( "Space", " " );
          positionMap.put( "Position", positionID );
	}
	positionNumber++;

        if ( template != null ){
  template.replacePosition( "Positionen", "Bezeichnung", positionKey );
	} else {
          positionMap.put( "Bezeichnung", positionKey );
	}

        // Unit price is AmountExternal divided by Hours; a zero Hours yields infinity or NaN in
        // double arithmetic, which the next check replaces with 0, e.g. 500 over 4 hours gives
        // 125.
        double singPrice =  ( (belegDoc2.doubleValue("AmountExternal")) / (belegDoc2.doubleValue("Hours")) );
	if ( belegDoc2.doubleValue("Hours") == 0 ){
	  singPrice = 0 ;
	}
	
	// Rounding the unit price to the currency precision affects only the "Preis/Einheit" cell, not
	// the row total.
	singPrice = Value.round(  singPrice, printPrecisionAll );

        // Quantity defaults to 1.0 when Hours is absent or null, while the unit price above reads
        // Hours regardless.
        double quant = 1.0 ;
        if ( belegDoc2.hasValue("Hours") && !belegDoc2.getValue("Hours").isNull() ) {
          quant = belegDoc2.doubleValue( "Hours" );
        }
        if ( template != null ){
  template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( quant, printPrecisionAll ) );
        } else {
          positionMap.put( "Anzahl", new Double( quant) );
        }
        if ( template != null ){
  template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision( singPrice * projectCurrencyRate , printPrecisionAll ) );
	} else {
          double singPriceAll = (singPrice) * projectCurrencyRate ;
          positionMap.put( "Preis/Einheit", new Double( singPriceAll ) );
        }
        if ( template != null ){
  // The row total is AmountExternal itself, not quantity times the rounded unit price, so it
  // matches the stored amount even when the unit price was rounded.
  template.replacePosition( "Positionen", "Gesamt-Betrag", 
			    StringUtils.printPrecision( (belegDoc2.doubleValue("AmountExternal")) * projectCurrencyRate , printPrecisionAll ) );
        } else {
          double singPriceAll = (belegDoc2.doubleValue("AmountExternal")) * projectCurrencyRate ;
          positionMap.put( "Gesamt-Betrag", new Double( singPriceAll ) );
        }
        // In template mode positionMap is empty, but one entry per position is still added to the
        // list.
        positionsList.add( positionMap );
      }
      chapterMap.put( "Kopf", tableHead );
      chapterMap.put( "Positionen", positionsList );
      pageList.add( chapterMap );
      projectNumber++;
    }
    // "Kapitel" is stored whether or not a template is used, holding one map per project with its
    // "Kopf" header and "Positionen" rows.
    offerFieldMap.put( "Kapitel", pageList );
    return offerFieldMap ;
  }

}
