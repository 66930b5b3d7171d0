/*
 * Fills an offer printout template with currency, net, tax and total amounts, project and offer
 * identifiers, the first project manager's name, and a price table. Currency precision and symbol
 * come from the linked project's currency when it differs from the default currency, and otherwise
 * from the default currency. The price table is built in one pass over the offer lines: job lines
 * are grouped by occupation and by resource, and other lines are kept as side calculations by
 * description. Repeated Preise rows are then written in the order occupations, resources, side
 * calculations, with a blank row between groups. Load failures are either passed to
 * handleException or ignored, which leaves the affected text empty.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DurationDisplayStyle;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class PrintOffer_Binz {

  public static void writeData(
    TemplateReplacer template,
    Document document ) {

    var application = document.getApplication();
    var projectile = (Projectile)application.getComponentOfType( Projectile.class );
    var config = projectile.getCustomization( "Projectile" );
    var offerUtil = new OfferHeader( document );
    var allLines = offerUtil.getLines();

    Document offerProject = null;
    Document projectCurrency = null;
    boolean setProjectCurrency = false;
    double projectCurrencyRate = 1.0;

    if( !document.getValue( "Project" ).isNull() ) {
      try {
        offerProject = application.getDocument( document.documentLinkValue( "Project" ) );
        if( offerProject != null ) {
          if( offerProject.hasValue( "Currency" ) && !offerProject.getValue( "Currency" ).isNull() ) {
            projectCurrency = application.getDocument( offerProject.documentLinkValue( "Currency" ) );
          }
        }
      } catch( AccessException ex ) {
        application.handleException( ex );
      } catch( DatastoreException ex ) {
        application.handleException( ex );
      }
    }

    // The project currency is used only when its Currency code differs from the default currency's
    // code; an equal code keeps the default branch below.
    if( projectCurrency != null && !projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency().stringValue( "Currency"  )   )) {
       setProjectCurrency = true;
    }

    double netto = document.doubleValue( "Amount" );
    double summe = document.doubleValue( "OfferTotal" );

    int decimals = 2;
    String currencySymbol = "";
    String currencySymbol2 = "";

    if( setProjectCurrency == false ) {
      decimals = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
      currencySymbol = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
      currencySymbol2 = currencySymbol;
    } else {
      decimals = projectCurrency.intValue( "CurrencyPrecision" );
      currencySymbol = projectCurrency.stringValue( "PrintConstant" );
      currencySymbol2 = currencySymbol;
    }
    currencySymbol2 = currencySymbol;

    if( config != null ) {
      // The euro sign replaces the symbol only in currencySymbol2, which feeds the Waehrung text
      // and the price rows. currencySymbol keeps the print constant and serves this comparison
      // only.
      if( config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && currencySymbol.equals( "EUR" )) {
        currencySymbol2 = "\u20AC";
      }
    }
    template.replace( "Waehrung", currencySymbol2 );

    template.replace( "Nettobetrag", StringUtils.printPrecision( netto * projectCurrencyRate, decimals ) );

    var mwstLink = document.documentLinkValue( "ValueAddedTax" );
    Document mwstDoc = null;
		try {
		  mwstDoc = application.getDocument( mwstLink );
    } catch( AccessException ex ) {
      application.handleException( ex );
    } catch( DataNotFoundException ex ) {
      application.handleException( ex );
    }

    double taxAmount = 0.0;
    if( mwstDoc != null ) {
      taxAmount = mwstDoc.doubleValue( "TaxAmount" );
    }
    // MwSt prints the tax document's TaxAmount through Value formatting, and falls back to 0.0
    // when the tax document cannot be loaded.
    template.replace( "MwSt", new Value( taxAmount ).stringValue() );

    // netto is reused here as the tax markup. Both totals are rounded to the currency precision
    // first, so the printed net plus markup matches the printed total. For example, a total of
    // 119.00 and a net of 100.00 give a markup of 19.00.
    netto = Value.round( summe, decimals ) - Value.round( netto, decimals );
    template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( netto * projectCurrencyRate, decimals ) );

    template.replace( "Gesamtbetrag", StringUtils.printPrecision( summe * projectCurrencyRate, decimals ) );

    //		Angebotsbeschreibung
    String strProject = "";
    String strProject2 = "";
    String strOffer = "";
    String strOfferDesc = "";
    String strManager = "";

    strOffer = document.stringValue( "Offer" );
    if( !document.getValue( "Description" ).isNull() ) {
      strOfferDesc = document.stringValue( "Description" );
    }

    // The project is loaded a second time for the descriptive fields. Its Number, when set,
    // replaces the Project name as the printed project number.
    if( !document.getValue( "Project" ).isNull() ) {
      try {
        Document projectDoc = application.getDocument( document.documentLinkValue( "Project" ) );
        if( projectDoc != null ) {
          if( !projectDoc.getValue( "Customer" ).isNull() ) {
          }
          strProject = projectDoc.stringValue( "Project" );
          if( !projectDoc.getValue( "Number" ).isNull() ) {
            strProject = projectDoc.stringValue( "Number" );
          }
          strProject2 = projectDoc.stringValue( "Description" );

          Project project = new Project( projectDoc );
          // Ansprechpartner
          ValueList managers = project.getProjectManagers();
          // Only the first entry of the project managers list is printed. First name and surname
          // are joined with a space, so a missing first name leaves a leading space.
          if( managers.size() > 0 ) {  // nur der erste Projektleiter
            DocumentLink mitarbeiterLink = managers.get(0).documentLinkValue();
            Document mitarbeiterDoc = null;
            mitarbeiterLink.setAccessControl( false );
            // An AccessException here is ignored without handling, which leaves ManagerName empty;
            // other datastore errors go to handleException.
            try{
              mitarbeiterDoc = application.getDocument( mitarbeiterLink );
            } catch( AccessException ex ) {
            } catch( DatastoreException ex ) {
              application.handleException( ex );
            }
            if( mitarbeiterDoc != null ) {
              if( mitarbeiterDoc.hasValue( "FirstName" ) && !mitarbeiterDoc.getValue( "FirstName" ).isNull() ) {
                strManager = strManager + mitarbeiterDoc.stringValue( "FirstName" );
              }
              if( mitarbeiterDoc.hasValue( "Name" ) && !mitarbeiterDoc.getValue( "Name" ).isNull() ) {
                strManager = strManager + " " + mitarbeiterDoc.stringValue( "Name" );
              }
            }
          }

        }
      } catch( AccessException ex ) {
      } catch( DataNotFoundException ex ) {
      }
    }

    template.replace( "ProjektNummer2", strProject );
    template.replace( "ProjektBezeichnung", strProject2 );
    template.replace( "AngebotsNummer", strOffer );
    template.replace( "AngebotsDescription", strOfferDesc );
    template.replace( "ManagerName", strManager );

    // Posten durchgehen
    double totalHours = 0.0;
    Hashtable pricesOccupation = new Hashtable();
    Hashtable pricesResource = new Hashtable();
    // pricesOccupation and pricesResource map a DocumentLink to a two-element array of summed
    // hours and summed amount. specialLines maps a line description to its formatted amount and is
    // sorted by description; a later line with the same description replaces the earlier one.
    TreeMap specialLines = new TreeMap();
    for( int e=0; e<allLines.getDocumentCount(); e++ ) {
      Document line = allLines.getDocument( e );
      Document source = null;
      try {
        source = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
      } catch( DataNotFoundException ex ) {
      } catch( AccessException ex ) {
        application.handleException( ex );
      }

      // Only lines whose source loads and is of type Job are priced by hours. Every other line,
      // including one whose source cannot be loaded, goes to the side calculations.
      if( source != null && source.getType().equals( "Job" ) ) {

        double hours = line.doubleValue( "Hours" );
        totalHours += hours;
        double lineTotal = line.doubleValue( "AmountExternal" );

        // Resourcen berücksichtigen und rausrechnen
        ValueList resourceItems = source.collectionValue( "ResourceItems" );
        for( int i=0; i<resourceItems.size(); i++ ) {
          DocumentLink resourceLink = resourceItems.get( i ).documentLinkValue();
          if( resourceLink != null ) {
            Document resourceDoc = null;
            resourceLink.setAccessControl( false );
            try {
              resourceDoc = application.getDocument( resourceLink );
            } catch( DataNotFoundException ex ) {
            } catch( AccessException ex ) {
              application.handleException( ex );
            }
            if( resourceDoc != null ) {
              double priceExternal = 0.0;
              if( resourceDoc.hasValue( "PriceExternal" ) && !resourceDoc.getValue( "PriceExternal" ).isNull() ) {
                priceExternal = resourceDoc.doubleValue( "PriceExternal" );
              }
              // Each resource on the job is charged for the full line hours at its PriceExternal,
              // and that sum is taken out of the line total, so the occupation row shows only the
              // remaining labour. Example: 10 hours, AmountExternal 1000 and a resource at 20 give
              // a resource row of 10 hours and 200, and leave 800 for the occupation.
              double resourceSum = hours * priceExternal;
              lineTotal -= resourceSum;
              if( !pricesResource.containsKey( resourceLink ) ) {
                double a[] = new double[2];
                a[0] = hours;
                a[1] = resourceSum;
                pricesResource.put( resourceLink, a );
              } else {
                double a[] = (double[])pricesResource.get( resourceLink );
                a[0] = a[0] + hours;
                a[1] = a[1] + resourceSum;
                pricesResource.put( resourceLink, a );
              }
            }
          }
        }

        // Stunden zu Tätigkeit zuschreiben und Summen bilden
        DocumentLink occupationLink = source.documentLinkValue( "Occupation" );

        // Hours and amount accumulate per occupation across all job lines. The array is updated in
        // place, and the put call stores the same array again.
        if( !pricesOccupation.containsKey( occupationLink ) ) {
          double a[] = new double[2];
          a[0] = hours;
          a[1] = lineTotal;
          pricesOccupation.put( occupationLink, a );
        } else {
          double a[] = (double[])pricesOccupation.get( occupationLink );
          a[0] = a[0] + hours;
          a[1] = a[1] + lineTotal;
          pricesOccupation.put( occupationLink, a );
        }

      } else {

        String description = line.stringValue( "Description" );
        // Side amounts are printed with two decimals, independent of the currency precision used
        // for the totals.
        String amount = StringUtils.printPrecision( line.doubleValue( "AmountExternal" ), 2 );
        specialLines.put( description, amount );

      }
    }
    // Preise schreiben

    // Alle Stunden
    String allHours = StringUtils.formatDuration( totalHours, 2, DurationDisplayStyle.CLASSIC );
    template.replace( "AlleStunden", allHours );

    // Stunden zu Tätigkeiten
    Enumeration enu = pricesOccupation.keys();
    // Hashtable enumeration order is unspecified, so occupation rows follow no defined order. The
    // price per hour is the summed amount divided by the summed hours, e.g. 800 over 10 hours
    // gives 80.00. It stays 0.0 for zero hours, which avoids a division by zero.
    while( enu.hasMoreElements() ) {
      DocumentLink dl = (DocumentLink)enu.nextElement();
      double[] a = (double[])pricesOccupation.get( dl );
      double hours = a[0];
      double amount = a[1];
      double amountPerHour = 0.0;
      if( hours > 0.0 ) {
        amountPerHour = amount / hours;
      }

      // The four replacePosition calls on Preise together make one table row, with amounts at a
      // fixed two decimals followed by the printed currency symbol.
      template.replacePosition( "Preise", "Bezeichnung", application.getCaption( dl, false ) );
      template.replacePosition( "Preise", "Stunden", StringUtils.formatDuration( hours, 2, DurationDisplayStyle.CLASSIC ) + " Std. à " );
      template.replacePosition( "Preise", "StundenPreis", StringUtils.printPrecision( amountPerHour, 2 ) + " " + currencySymbol2 );
      template.replacePosition( "Preise", "Betrag", StringUtils.printPrecision( amount, 2 ) + " " + currencySymbol2 );

    }

    // Trennzeile
    if( pricesResource.size() > 0 ) {
      // A row of blank cells separates occupations from resources, and it is written only when
      // resource rows follow.
      template.replacePosition( "Preise", "Bezeichnung", " " );
      template.replacePosition( "Preise", "Stunden", " " );
      template.replacePosition( "Preise", "StundenPreis", " " );
      template.replacePosition( "Preise", "Betrag", " " );
    }

    // Resourcen (externe Kosten)
    enu = pricesResource.keys();
    while( enu.hasMoreElements() ) {
      DocumentLink dl = (DocumentLink)enu.nextElement();
      double[] a = (double[])pricesResource.get( dl );
      double hours = a[0];
      double amount = a[1];
      double amountPerHour = 0.0;
      if( hours > 0.0 ) {
        amountPerHour = amount / hours;
      }

      template.replacePosition( "Preise", "Bezeichnung", application.getCaption( dl, false ) );
      template.replacePosition( "Preise", "Stunden", StringUtils.formatDuration( hours, 2, DurationDisplayStyle.CLASSIC ) + " Std. à " );
      template.replacePosition( "Preise", "StundenPreis", StringUtils.printPrecision( amountPerHour, 2 ) + " " + currencySymbol2 );
      template.replacePosition( "Preise", "Betrag", StringUtils.printPrecision( amount, 2 ) + " " + currencySymbol2 );

    }

    // Trennzeile
    if( specialLines.size() > 0 ) {
      // The same blank separator row is written only when side calculations follow.
      template.replacePosition( "Preise", "Bezeichnung", " " );
      template.replacePosition( "Preise", "Stunden", " " );
      template.replacePosition( "Preise", "StundenPreis", " " );
      template.replacePosition( "Preise", "Betrag", " " );
    }

    // Nebenrechnungen
    Iterator iter = specialLines.keySet().iterator();
    while( iter.hasNext() ) {
      String text = (String)iter.next();
      String amount = (String)specialLines.get( text );

      // Side calculation rows put the description in the Stunden column and leave the name and
      // hourly price cells blank.
      template.replacePosition( "Preise", "Bezeichnung", " " );
      template.replacePosition( "Preise", "Stunden", text );
      template.replacePosition( "Preise", "StundenPreis", " " );
      template.replacePosition( "Preise", "Betrag", amount + " " + currencySymbol2 );

    }

  }

}
