/*
 * Fills a text template with the data of one invoice header document: currency label, net, tax and
 * total amounts, project and order fields, then one position row per group of invoice lines.
 * writeData first finds the invoice's project and, when that project's currency code differs from
 * the default currency, an exchange rate from the default currency into it, and multiplies each
 * printed amount by that rate. groupPositionByProjects loads each invoice line and its source
 * document and returns four maps sharing one group key. writeData walks those maps in key order to
 * emit the rows. Most load errors go to the application's exception handler and the affected line
 * or value is skipped; the project-fields block drops them silently.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Holds only static methods and keeps no state of its own, so every value is passed in or looked
 * up per call.
 */
public class PrintInvoice_Seitenbau {
		
	/**
	 * Works on the template in a fixed order: header placeholders first, then one Positionen row
	 * per group from groupPositionByProjects. InvoiceAmount and InvoiceTotal are treated as
	 * default-currency amounts and converted only when printed.
	 */
	public static void writeData( TemplateReplacer template, Document document ) {
		
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader( document );
		invUtil.getLines();		
	
				int precision = 2;
		
		
		// Shared application object supplying the default currency document and the Projectile
		// customization used below.
		Projectile projectile = (Projectile) application.getData("Projectile");
		Document invoiceProject = null;
		Document projectCurrency = null;
		// Becomes true only when a project currency was loaded and its code differs from the
		// default; it selects the branch below.
		boolean setProjectCurrency = false;
		

			/*
			 * Das Projekt und dessen Waehrung fuer die Rechnung herausfinden.
			 */
		double projectCurrencyRate = 1.0;
			
		// The project currency is loaded only when the invoice has a Project link and that project
		// has a Currency link; otherwise projectCurrency stays null and the default currency is
		// used.
		if ( !document.getValue("Project").isNull() ) {
			try {
				DocumentLink projectLink = (DocumentLink) document.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				invoiceProject = application.getDocument( projectLink );
				if ( invoiceProject != null ){
					if ( !invoiceProject.getValue("Currency").isNull() ) {
						projectCurrency = application.getDocument( (DocumentLink) invoiceProject.documentLinkValue("Currency" ) );
					}
				}
			} catch (AccessException ex) {application.handleException(ex);
			} catch (DatastoreException ex) {application.handleException(ex);
			}
		}
			
		// Nur wenn es sich um eine andere Projektwaehrung handelt muss ausgerechnet werden
		if ( projectCurrency != null ){
			// Compares Currency codes, not documents: a project currency with the same code as the
			// default counts as default, so the rate stays 1.0.
			if( !projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency") ) ){
				setProjectCurrency = true;
			}
		}
			
		// Variablen auf Default setzen	
		int printPrecision = 2 ; 
		String printConstant = ""; 
		// Keeps the default currency code as the source code for the conversion; printConstant
		// then holds the target code that is printed.
		String printConstant2 = "";
		String symbol = "";
			MoneyExchange moneyExchange = (MoneyExchange)application.getData("MoneyExchange");
			
			if ( !setProjectCurrency ){
				// Keine abweichende Projektwaehrung: Standardwaehrung verwenden
	    		printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
	    		printConstant  = projectile.getDefaultCurrency().stringValue("PrintConstant");
	    		symbol=printConstant;
		    }else{
		    	printPrecision     = projectCurrency.intValue("CurrencyPrecision");
		    	printConstant      = projectCurrency.stringValue("PrintConstant");
		    	printConstant2	   = projectile.getDefaultCurrency().stringValue("PrintConstant");
				symbol=printConstant;
		    	
		    	try {
		    		// This is the rate for one unit of the default currency in the project
		    		// currency, taken at the invoice date (today if none is set). If no rate
		    		// exists the error is reported and the default currency is printed.
		    		DateTime rateDate = document.getValue("InvoiceDate").isNull() ? new DateTime() : document.dateValue("InvoiceDate");
		    		// Example: if one default unit equals 1.1 project units, a net amount of
		    		// 100.00 later prints as 110.00.
		    		projectCurrencyRate = moneyExchange.convert(1.0, printConstant2, printConstant, rateDate );
		    	} catch ( NoExchangeRateException ex ) {
		    		// On failure, the label and precision fall back to the default currency.
		    		// projectCurrencyRate was never assigned, so it keeps 1.0 and amounts print
		    		// unconverted, matching that label.
		    		application.handleException(ex);
		    		printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
		    		printConstant  = printConstant2;
		    		symbol = printConstant;
		    	}
		    }
			
			
			// Wenn in der Customization "PrintEuroSymbol=true" gesetzt ist, dann kommt statt des Codes "EUR" das Symbol
    		Document temp = projectile.getCustomization("Projectile");
    		// Only the Waehrung label changes here, and only when the customization document
    		// exists, PrintEuroSymbol is true and the chosen code is exactly EUR; otherwise the
    		// code itself is the label.
    		if ( temp!=null ) {
    			if(temp.hasValue("PrintEuroSymbol") ){
    				if(temp.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")){
    					symbol = "\\'80";
    				}
    			}    			
    		}  	   		

    		
    		DateTime datum = new DateTime();   		
    		if( !document.getValue("InvoiceDate").isNull() ) {
                datum = document.dateValue( "InvoiceDate" );

    		}
    		double fn1 = 0.0;
    		double fn2 = 0.0;

    		

			// fn1 feeds Nettobetrag and fn2 Gesamtbetrag; both stay in the default currency until
			// multiplied by the rate at print time.
			fn1 = document.doubleValue("InvoiceAmount");
    		fn2 = document.doubleValue("InvoiceTotal");
    		
    		template.replace("Waehrung", symbol);
    		 
    		
    		String vst = "\\line";
    	

    		// A missing ValueAddedTax link or a failed load leaves vstDocument null and taxAmount
    		// at 0.0, so MwSt prints as zero.
    		DocumentLink vstLink = (DocumentLink) document.documentLinkValue( "ValueAddedTax" );
			if( vstLink != null ) vstLink.setAccessControl( false );
			Document vstDocument = null;
			try {
				vstDocument = vstLink == null ? null : application.getDocument(vstLink);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException( ex );
			}
			double taxAmount = 0.0;
			if( vstDocument != null ) {
				taxAmount = vstDocument.doubleValue("TaxAmount");
			}		
		
			// Printed through Value's own formatting, without printPrecision and without the
			// exchange rate.
			template.replace("MwSt", new Value(taxAmount).stringValue() );

			// Steueraufschlag aus den gerundeten Betraegen
			double taxAmountRounded = Value.round(fn2, printPrecision) - Value.round(fn1, printPrecision);		
			// Rounding both amounts before subtracting keeps the surcharge equal to the printed
			// total minus the printed net when the rate is 1.0. With precision 2, 119.006 and
			// 100.004 give 119.01 - 100.00 = 19.01.
			template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(taxAmountRounded * projectCurrencyRate, printPrecision) );

			template.replace("Nettobetrag", StringUtils.printPrecision( fn1 * projectCurrencyRate, printPrecision ) );
			template.replace("Gesamtbetrag", StringUtils.printPrecision( fn2 * projectCurrencyRate, printPrecision ) );

		
			String projektNummer = "";
			String projektNummer2 = "";
			String fb1 = "";
			String fb2 = "";
            Value v = document.hasValue("Project") ?
            		document.getValue("Project") : null;
            
            // Project fields default to empty strings; a failed project load is caught without
            // reporting and leaves them empty.
            if( !document.getValue("Project").isNull() ){
            	try {
            		DocumentLink projectLink = (DocumentLink) document.documentLinkValue( "Project" );
            		projectLink.setAccessControl(false);
					Document projectDocument = null;					
					projectDocument = application.getDocument(projectLink);
                 	if (projectDocument != null){
                 		// ProjektNummer2 starts as the project's Project value and is replaced by
                 		// Number only when that field exists and is non-null.
                 		projektNummer  = projectDocument.stringValue("Project");
                 		projektNummer2 = projectDocument.stringValue("Project");
                 		fb1 = projectDocument.stringValue("Description");
                 		if (!projectDocument.getValue("OrderNumber").isNull()) {
                 			fb2 = projectDocument.stringValue("OrderNumber");
						}
                 		if (projectDocument.hasValue("Number")) {
                 			if (!projectDocument.getValue("Number").isNull()) {
                 				projektNummer2 = projectDocument.stringValue("Number");
							}
						}
                 	}
            	} catch (AccessException ex) {
            	} catch( DataNotFoundException ex) {
                } 
				
            }
         
            String rechnungsNummer = "";
			// RechnungsNummer comes from the invoice's Description and RechnungsSchluessel from
			// its Invoice field.
			rechnungsNummer = document.stringValue("Description");
			
            String rechnungsSchluessel = "";
			rechnungsSchluessel = document.stringValue("Invoice");
			
			template.replace("ProjektNummer",projektNummer);
			template.replace("ProjektNummer2",projektNummer2);
			template.replace("ProjektBezeichnung",fb1);
			template.replace("RechnungsNummer",rechnungsNummer);
			template.replace("RechnungsSchluessel",rechnungsSchluessel);
			template.replace("BestellNummer",fb2);

		/*
		 * Die Rechnungsdokumente nach erzeugtem Projekt gruppieren
		 */
		Object[] temp2 = groupPositionByProjects(document,application);
		// The casts rely on the fixed result order names, prices, positions, units. All four maps
		// share the same keys, and projectNames drives the loop.
		TreeMap projectNames = (TreeMap)temp2[0];
		TreeMap projectPrices = (TreeMap)temp2[1];
		TreeMap projectPositions = (TreeMap)temp2[2];
		TreeMap projectUnits = (TreeMap)temp2[3];

		String link;
		int number = 1;  // Projektnummerzaehler
		
		double sumPrice = 0.0; // Wird fuer jeden Abschnitt neu gesetzt

		ArrayList<Document> CorrectedPositions = new ArrayList<Document>();
		// TreeMap keys iterate in ascending string order, so rows follow the group keys rather
		// than the order of the invoice lines. Job groups therefore sort by their project's
		// Project value.
		Iterator pni = projectNames.keySet().iterator();
			
			while ( pni.hasNext() ){
			
				link = (String)pni.next();
				
				
				String name = "";
			    String price = "";
				name = (String) projectNames.get(link);
				Value v2;
				
				double amount = 0.0;
				v2 = (Value)projectPrices.get(link);
				if ( v2 != null ){
					amount = v2.doubleValue();
				}		

				price = StringUtils.printPrecision(amount, 2);
				
				// Only Job groups (h) and per-line groups of other sources with a Project field
				// (St.) store a unit; every other group falls back to St. here.
				String unit = "St.";
				if ( projectUnits.containsKey(link) ){
					unit = (String) projectUnits.get(link);
				}

				/*
				 * Nun muss bestimmt werden wieviele Stunden insgesamt zusammengekommen sind
				 */

				double h = 0.0;
				double price_hour = 0.0;
				TreeMap positions = (TreeMap)projectPositions.get(link);
				
				double rabattValue;
			    double rabattvalue2 = 0;
				
				Iterator pi = positions.keySet().iterator();
				while ( pi.hasNext() ){
					String key = (String)pi.next();
					Document position = (Document)positions.get(key);
					
					rabattValue = position.doubleValue("AmountExternal");
					rabattvalue2 = position.doubleValue("Hours");
					price_hour=rabattValue/rabattvalue2;
				if(position.doubleValue("Hours")==0.0){
					price_hour=0.0;
				}
				price_hour = Value.round(price_hour,printPrecision);
				
				// Each position adds its Hours to h, or 1.0 when Hours is null, so positions of
				// 2.5, null and 4 hours give h = 7.5.
				double h2=1.0;
				if ( !position.getValue("Hours").isNull() ){
					 h2=position.doubleValue("Hours");
				}
				h=h+h2;
				}
				
				// These five replacePosition calls fill the cells of one Positionen row for the
				// current group, in this order.
				template.replacePosition("Positionen","Bezeichnung",name);
				
				template.replacePosition("Positionen","Anzahl",StringUtils.printPrecision(h, 2));
					
				// Reset per group so a group without a price entry prints 0 instead of the
				// previous group's sum.
				sumPrice = 0;
				Value help = (Value)projectPrices.get(link);
				if (help != null) {
					sumPrice = help.doubleValue();			
				}
				double preis = sumPrice;
				
				
			
				// Unit price is the group sum over the total quantity: 750.00 over 7.5 gives
				// 100.00. When h is 0, which needs every Hours to be 0, the whole sum is shown as
				// the unit price.
				if ( h > 0 ) {
					preis = sumPrice / h;					
				}

				template.replacePosition("Positionen","Einheit",unit);

				// Row amounts are converted with the rate but printed with 2 decimals, not with
				// printPrecision.
				template.replacePosition("Positionen","Preis/Einheit", StringUtils.printPrecision(preis * projectCurrencyRate, 2));
               
           
				
				template.replacePosition("Positionen","Gesamt-Betrag", StringUtils.printPrecision(sumPrice * projectCurrencyRate, 2));
										
				number++;
			}
											
	
	}

	/**
	 * @param invoiceHeader the invoice header document
	 * @param application the application used to load the documents
	 * @return an array [names, prices, positions, units], each keyed by group
	 */
	 protected static TreeMap[] groupPositionByProjects( 
	  Document invoiceHeader, Application application )
	  {
	  // The four maps are filled in step. When a key is first seen, name, price and positions are
	  // put together; a unit is put only in the two branches for sources with a Project field.
	  TreeMap projectNames = new TreeMap();
	  TreeMap projectPrices = new TreeMap();
	  TreeMap projectPositions = new TreeMap();
	  TreeMap projectUnits = new TreeMap();
	  TreeMap[] result = new TreeMap[4];
	  Collection invoiceLines = (Collection) 
	   invoiceHeader.collectionValue( "InvoiceLines" );
	  for( int i=0; i<invoiceLines.size(); i++ )
	   {
	   Value lineKey = new Value( (DocumentLink) 
	    invoiceLines.get(i).documentLinkValue() );
	   DocumentLink link = (DocumentLink) lineKey.documentLinkValue();
	   link.setAccessControl( false );
	   Document lineDoc = null;
	   try {
	    lineDoc =application.getDocument( link );
	   } catch ( DatastoreException ex ) {
	    application.handleException( ex );
	   } catch ( AccessException ex ) {
	    application.handleException( ex );
	   }
	   // A line that fails to load is reported and skipped. A failed source or project load is
	   // reported and continue moves to the next line, so that line joins no group.
	   if( lineDoc != null )
	    {
	    Document sourceDoc = null;
	    if( !lineDoc.getValue( "Source" ).isNull() )
	     {
	     DocumentLink sourceLink = (DocumentLink) 
	      lineDoc.documentLinkValue( "Source" );
	     try {
	      sourceDoc = application.getDocument( sourceLink );
	     } catch ( AccessException ex ) { 
	      application.handleException(ex);
	      continue;
	     } catch (DataNotFoundException ex) {
	      application.handleException( ex );
	      continue;
	     }
	    }
	      
	    String description;
	    // Names the line inside its group's positions map: its Description when set, else its
	    // display name. Where no link suffix is added, lines with equal keys in one group
	    // overwrite each other.
	    String positionKey = lineDoc.getDisplayName( false );
	    if( !lineDoc.getValue( "Description" ).isNull() )
	     {
	     positionKey = lineDoc.stringValue( "Description" );
	     }

	    if( sourceDoc != null )
	     {
	     // Four cases pick the group key. A Job source groups by its project. Another source with
	     // a Project field gives each line its own group. A Contract, or a source without that
	     // field, groups all lines of that source. A line without a source is its own group.
	     if( sourceDoc.hasValue( "Project" ) &&
	      !sourceDoc.getType().equals( "Contract" ) )
	      {
	      if( sourceDoc.getType().equals( "Job" ) )
	       {
	       Document projectDoc = null;
	       if( sourceDoc.getType().equals( "Project" ) )
	        projectDoc = sourceDoc;
	       else
	        {
	        if( sourceDoc.hasValue( "Project" )  && 
	         !sourceDoc.getValue("Project").isNull() )
	         {
	          DocumentLink projectLink  = 
	           (DocumentLink)
	           sourceDoc.documentLinkValue(
	           "Project" );
	         projectLink.setAccessControl( 
	          false );
	         try {
	          projectDoc = application.getDocument(
	                                   projectLink );
	         } catch ( AccessException ex ) {
	          application.handleException( ex );
	          continue;
	         } catch ( DataNotFoundException ex ) {
	          application.handleException( ex );
	          continue;
	         }				
	         }
	        }
	       // A Job whose Project value is null leaves projectDoc null, so its line is added to no
	       // group.
	       if( projectDoc != null )
	        {
	        description = "";
	        Value price = new Value( 0.0 );
	        description = projectDoc.getDisplayName(
	         false );
	        if( !lineDoc.getValue(
	         "AmountExternal" ).isNull() ) 
	         {
	         price = (Value) lineDoc.getValue(
	          "AmountExternal" );	
	         }
	        // Prefixing the project's Project value to its link string makes groups sort by that
	        // value. Two projects with equal Project values still stay apart.
	        String key = ( new StringBuffer() ).append(
	         projectDoc.stringValue("Project") )
	         .append(" ").append( 
	          new Value( new DocumentLink(
	          projectDoc ) ).stringValue()).
	          toString();
	        if( !projectNames.containsKey( key ) )
	         {
	         projectNames.put( key, description );
	         projectPrices.put( key, price );
	         TreeMap positions = new TreeMap();
	         positions.put( positionKey, lineDoc );
	         projectPositions.put( key, positions );
	         projectUnits.put( key, "h" );
	         } else
	         {
	         Value priceValue = (Value) 
	          projectPrices.get(key);
	         // For a repeated key, the stored price Value is replaced by a new Value of the
	         // running sum: 300.0 then 450.0 give 750.0.
	         double sum = priceValue.doubleValue();
	         projectPrices.remove( key);
	         sum += price.doubleValue();
	         projectPrices.put( key, new Value(sum) );
	         TreeMap positions = (TreeMap) 
	          projectPositions.get( key );
	         // Further positions are keyed by positionKey plus the line's link, so lines with the
	         // same description are all kept and their hours counted.
	         positions.put(positionKey + " " + new Value( new DocumentLink( lineDoc ) ).stringValue(),lineDoc);
	         projectPositions.put( key, positions );
	         }
	        }
	       } else
	       {
	       description = "";
	       Value price = new Value( 0.0 );
	       if( !lineDoc.getValue( "Description" 
	        ).isNull() )
	        {
	        description = lineDoc.stringValue( 
	         "Description" );
	        }
	       if( !lineDoc.getValue( "AmountExternal" 
	        ).isNull() ) 
	        {
	        price = (Value) lineDoc.getValue( 
	         "AmountExternal" );	
	        }
	       // Keyed by the line's own link, so each such line forms its own St. group; the else
	       // branch runs only if the same line link appears twice.
	       String key = ( new Value( 
	        new DocumentLink( lineDoc ) ) ).stringValue();
	       if( !projectNames.containsKey( key ) )
	        {
	        projectNames.put( key, description );
	        projectPrices.put( key, price );
	        TreeMap positions = new TreeMap();
	        positions.put( positionKey, lineDoc );
	        projectPositions.put( key, positions );
	        projectUnits.put( key, "St." );
	        } else
	        {
	        Value priceValue = (Value) projectPrices.get( 
	         key );
	        double sum = priceValue.doubleValue();
	        projectPrices.remove( key);
	        sum += price.doubleValue();
	        projectPrices.put( key, new 
	         Value(sum) );
	        TreeMap positions = (TreeMap) 
	         projectPositions.get(key);
	        positions.put( positionKey, lineDoc );
	        projectPositions.put(key,positions);
	        }
	       }
	      } else
	      {
	      description = "";
	      Value price = new Value(0.0);
	      // Contract and ContractPosition sources take the line's Description; any other source
	      // here supplies its own Description when set.
	      if( sourceDoc.getType().equals( 
	           "ContractPosition" ) || 
	       sourceDoc.getType().equals( 
	        "Contract" ) )
	       {
	       if( !lineDoc.getValue( "Description" 
	        ).isNull() )
	        description = lineDoc.stringValue("Description");
	       } else
	       {
	       if( sourceDoc.hasValue( "Description" ) && 
	        !sourceDoc.getValue("Description").isNull() )
	        description = sourceDoc.stringValue("Description");
	       }
	      if( !lineDoc.getValue( "AmountExternal" ).isNull() ) 
	       price = (Value) lineDoc.getValue( "AmountExternal" );
	      // Keyed by the source's link, so all lines from one source merge into one row priced at
	      // the sum of their AmountExternal values.
	      String key = ( new Value( 
	       new DocumentLink( sourceDoc ) ) ).stringValue();
	      if( !projectNames.containsKey( key ) )
	       {
	       projectNames.put( key, description );
	       projectPrices.put( key, price );
	       TreeMap positions = new TreeMap();
	       positions.put( positionKey, lineDoc );
	       projectPositions.put( key, positions );
	       } else
	       {
	       Value priceValue = (Value) projectPrices.get( key );
	       double sum = priceValue.doubleValue();
	       projectPrices.remove( key);
	       sum += price.doubleValue();
	       projectPrices.put( key, new Value( sum ) );
	       TreeMap positions = (TreeMap) projectPositions.get( key );
	       positions.put( positionKey + " " + new Value( new DocumentLink( lineDoc ) ).stringValue(), lineDoc );
	       projectPositions.put( key, positions );
	       }
	      }
	     } else
	     {
	     description = "";
	     Value price = new Value(0.0);
	     if( !lineDoc.getValue( "Description" ).isNull() )
	      {
	      description = lineDoc.stringValue( "Description" );
	      }
	     if( !lineDoc.getValue( "AmountExternal" ).isNull() ) 
	      {
	      price = (Value) lineDoc.getValue( "AmountExternal" );
	      }
	     // A line without a source is keyed by its own link and gets no unit entry, so writeData
	     // prints St. for it.
	     String key = ( new Value( 
	      new DocumentLink( lineDoc ) ) ).stringValue();
	     if( !projectNames.containsKey( key ) )
	      {
	      projectNames.put( key, description );
	      projectPrices.put( key, price );
	      TreeMap positions = new TreeMap();
	      positions.put( positionKey, lineDoc );
	      projectPositions.put( key, positions );
	      } else
	      {
	      Value priceValue = (Value) projectPrices.get( key );
	      double sum = priceValue.doubleValue();
	      projectPrices.remove( key);
	      sum += price.doubleValue();
	      projectPrices.put( key, new Value(sum) );
	      TreeMap positions = (TreeMap) projectPositions.get( key );
	      positions.put( positionKey, lineDoc );
	      projectPositions.put( key, positions );
	      }
	     }
	    }
	   }
	  // Slot order must match the casts in writeData.
	  result[0] = projectNames;
	  result[1] = projectPrices;
	  result[2] = projectPositions;
	  result[3] = projectUnits;
	  return result;
	  }

}
