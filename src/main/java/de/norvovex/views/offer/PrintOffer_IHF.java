/*
 * Fills RTF templates for an offer. writeData replaces the placeholders of a TemplateReplacer
 * passed in by the caller with the offer's totals, VAT rate, project dates and a table of
 * positions. printFAX loads the fax template named by the system properties, fills it with
 * project, customer, contact and employee data, writes it as an RTF file and shows a download view
 * for it. Both start from the offer Document and reach the Projectile object through the
 * application data key "Projectile". When the project has a currency other than the default,
 * writeData multiplies every printed amount by one exchange rate taken at call time.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Customer;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds only static methods, and no state is shared between the two calls.
 */
public class PrintOffer_IHF {

	
	/**
	 * Replaces placeholders and fills the repeated Taetigkeiten rows in the given template but
	 * does not print it, so writing the result is up to the caller. recalculateCache is handed on
	 * to the Job, Project and Customer helpers when prices and resource items are looked up.
	 */
	public static void writeData( TemplateReplacer template, Document document,
			ComputationCache recalculateCache ) {
    
			//-- application
    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    // config may be null, and both PrintEuroSymbol checks below test for that before reading it.
    Document config = projectile.getCustomization("Projectile");
    //-- get the information of the offer
    OfferHeader invUtil = new OfferHeader( document );
    CollectionDocument allLines = invUtil.getLines();
    int numberLines = allLines.getDocumentCount();
    int precision = 2;
    Document systemDoc = projectile.getSystemDocument();
    
    //-- RTF features
    String newLine = "\\par ";
    
    //-- check for project currency
    Document documentProject = null;
    Document currencyProject = null;
    boolean setProjectCurrency = false;
    double projectCurrencyRate = 1.0d;
    // The project's currency is read only when the offer links to a project. If a lookup fails,
    // currencyProject stays null and the default currency is used.
    if ( document.hasValue( "Project" ) && !document.getValue( "Project" ).isNull() ) {
    	try {
    		documentProject = application.getDocument( document.documentLinkValue("Project"));
    		if (documentProject != null ) {
    			// get the currency
    			if (documentProject.hasValue("Currency") && !documentProject.getValue("Currency").isNull())
    				currencyProject = application.getDocument(documentProject.documentLinkValue("Currency"));
    		}
    	} catch ( AccessException ex ) {
    		application.handleException( ex );
    	} catch ( DatastoreException ex ) {
    		application.handleException( ex );
    	}
    
    }
    // Conversion is switched on only when the project currency code differs from the default code,
    // so a project in the default currency keeps the rate of 1.0.
    if (currencyProject != null && !currencyProject.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))
   	setProjectCurrency = true;
    // Amount and OfferTotal are multiplied by projectCurrencyRate only where they are printed,
    // never stored back.
    double amount         = document.doubleValue("Amount");
    double amountplustax  = document.doubleValue("OfferTotal" );
    int currencyPrecision = 2;
    String printConstant  = "";
    String symbol1=  "";
    // The primary slot holds the default currency normally and the project currency when
    // converting. symbol1 is set again after the exchange rate is known.
    if (!setProjectCurrency) {
	    //-- currency
	    currencyPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
	    printConstant     = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
	    symbol1=printConstant;
    } else {
        //-- currency
	    currencyPrecision = currencyProject.intValue( "CurrencyPrecision" );
	    printConstant     = currencyProject.stringValue( "PrintConstant" );
	    symbol1=printConstant;
    	
    }
    int currencyPrecision2 = 2;
    String printConstant2 = "";
    String symbol2= "";
    MoneyExchange moneyExchange = 
	     (MoneyExchange) application.getData( "MoneyExchange" );    
    // The second slot holds the secondary currency normally, but holds the default currency when
    // converting, because printConstant2 then names the source currency of the rate lookup.
    if (!setProjectCurrency) {
	    currencyPrecision2 = projectile.getSecondaryCurrency().intValue( "CurrencyPrecision" );
	    printConstant2 = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
	    symbol2 =printConstant2;
    } else {
    	currencyPrecision2 = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
    	printConstant2     = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
    	symbol2=printConstant2;
    	try {
    		// This is the rate from the default into the project currency. If no rate exists, the
    		// rate stays 1.0, and amounts are printed in the default currency under its symbol.
    		projectCurrencyRate = moneyExchange.convert(1.0d, printConstant2, printConstant, new DateTime());
    	} catch (NoExchangeRateException e) {
    		// Without a rate, the primary precision and code fall back to the default currency's,
    		// so the PrintEuroSymbol check and all amount formatting follow the currency that is
    		// actually printed.
    		application.handleException( e );
    		currencyPrecision = currencyPrecision2;
    		printConstant = printConstant2;
    	}
    	
    }
    
    // Set again because the catch above may have changed printConstant. The RTF escape replaces
    // the code only when PrintEuroSymbol is true and the code is EUR.
    symbol1=printConstant;
    if (config != null)
    if (config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR"))
	    	symbol1 = "\\'80";
    // Waehrung gets the primary symbol. The next placeholder, Nettobetrag, is the net amount times
    // the rate: 1000 at a rate of 1.1 and precision 2 prints as 1100.00.
    template.replace( "Waehrung", symbol1 );
    //--Nettobetrag
    template.replace( "Nettobetrag", 
    		      StringUtils.printPrecision( amount*projectCurrencyRate, currencyPrecision ) );
    //--MwSt
    DocumentLink linkVAT = document.documentLinkValue( "ValueAddedTax" );
    Document documentVAT = null;
    try {
        documentVAT = application.getDocument( linkVAT );
    } catch ( AccessException ex ) {
        application.handleException( ex );
    } catch ( DataNotFoundException ex ) {
        application.handleException( ex );    }
    // The VAT rate stays 0 when no VAT document can be read. It is printed through Value, not with
    // the currency precision.
    double vat = 0.0d;
    if ( documentVAT != null ) {
        vat = documentVAT.doubleValue("TaxAmount");
    }
    template.replace( "MwSt", new Value(vat).stringValue( ) );
    
    //--Mehrwertsteueraufschlag
    double tax = Value.round( amountplustax, currencyPrecision ) 
    		- Value.round( amount, currencyPrecision );
    // The surcharge is the difference of the two totals after each is rounded with Value.round to
    // the currency precision. OfferTotal 119.004 and Amount 100.004 at precision 2 give 119.00
    // minus 100.00 = 19.00, which is then converted like the other amounts.
    template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( tax*projectCurrencyRate, currencyPrecision ) );
    
    //--Gesamtbetrag
    template.replace( "Gesamtbetrag", 
    		          StringUtils.printPrecision( amountplustax*projectCurrencyRate, currencyPrecision ) );

    if (config != null)
    if (config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant2.equals("EUR"))
	    	symbol2 = "\\'80";
    //-- Project, which should be added to the offer
    String projectNumber = "";
    String projectDescription = "";
    String projectBeginnDate  = "";
    String projectEndDate = "";

    String projectDurationDays = "";
    String projectBeginnWeek  = "";

    //-- offer data
    String offerNumber = "";
    String offerDescription = "";
    
    //-- read values 
    offerNumber = document.stringValue( "Offer" );
    // Description is optional, and a missing or null value leaves AngebotsDescription empty.
    if ( document.hasValue( "Description" ) &&
     ! document.getValue( "Description" ).isNull() ) {
        offerDescription = document.stringValue( "Description" );
    }
 
    //-- get the project
    Project projectUtil = null;
    Customer customerUtil = null;
    Value temp = 
    	document.hasValue( "Project" ) ? document.getValue( "Project" ) : null;
    // Every project field below stays an empty string when the offer has no project or the project
    // cannot be read, because both exceptions are caught without touching them.
    if ( temp != null && ! temp.isNull() ) {
      try {
        Document project = application.getDocument( temp.documentLinkValue() );
        if ( project != null ) {
          // projectUtil and customerUtil are kept for the resource price lookups in the line loop.
          // They stay null when there is no project or no customer.
          projectUtil = new Project( project );
          
          // get customer
          temp = project.hasValue( "Customer" ) ? project.getValue( "Customer" ) : null;
          if ( temp != null && ! temp.isNull() ) {
            try {
              Document customer = application.getDocument( temp.documentLinkValue());
              customerUtil = new Customer (customer);
              temp = customer.hasValue("ContactNumber")?customer.getValue("ContactNumber") : null;
            } catch ( AccessException ex ) {
              application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
              application.handleException( ex );
            }
          }
          
          // get project
          projectNumber = project.stringValue( "Project" );
          // The Number field, when set, takes precedence over the Project key as the printed
          // project number.
          if (!project.getValue("Number").isNull()  )
              projectNumber = project.stringValue( "Number" );
          if (!project.getValue("Description").isNull()) 
              projectDescription = project.stringValue("Description");
          projectBeginnDate = project.dateValue( "ProjectBeginDatePlanning" ).getDateString();
          projectEndDate = project.dateValue( "ProjectEndDatePlanning" ).getDateString();
          DateTime beginPro = project.dateValue( "ProjectBeginDatePlanning" );
          DateTime endPro   = project.dateValue( "ProjectEndDatePlanning" );
          // calculate the difference in days
          Document user = projectile.getUser();
          // The duration in working days and the starting calendar week are computed only when
          // projectile has a current user, because the calendar comes from that user's Filiale.
          // Otherwise both placeholders get empty strings.
          if (user != null) {
        	  Calendar calendar = projectile.getCalendar(user.stringValue("Filiale"));
              DateTime endCalculation = new DateTime(endPro);
              // add one day to the end for the algo
              endCalculation.add(java.util.Calendar.DAY_OF_MONTH, 1);
              double planDays = calendar.getWorkingDays(beginPro,endCalculation);
              projectDurationDays =  new Value(planDays).stringValue(); 
              // KWStart is the WEEK_OF_YEAR field of the planned begin date.
              projectBeginnWeek =  ""+beginPro.get(java.util.Calendar.WEEK_OF_YEAR);
          }
        }
      } catch ( AccessException ex ) {
      } catch ( DataNotFoundException ex ) { }
    }
    
    template.replace( "ProjekteNummer",            projectNumber );
    template.replace( "ProjektBezeichnung",        projectDescription );
    template.replace( "ProjektBeginn",             projectBeginnDate );
    template.replace( "ProjektEnde",               projectEndDate );
    template.replace( "DauerTage",                 projectDurationDays ); 
    template.replace( "KWStart",                   projectBeginnWeek); 

    template.replace( "AngebotsNummer",                offerNumber );
    template.replace( "AngebotsDescription",           offerDescription );
    
    
    //Map to store all Taetigkeiten
    TreeMap offerOccupations = new TreeMap();   //double[0] = external hourly price, double[1] = sum of hours
    // resources maps a resource item caption to {external price per hour, summed hours}. misc
    // collects offer lines whose source is missing or is not a Job. The TreeMaps make their rows
    // come out in key order.
    TreeMap resources = new TreeMap();   
    Vector misc = new Vector(); 	
    // get the number of working hours for a working day
    Document user = projectile.getUser();
    // Hours per working day turn hourly rates and hour sums into day rates and day counts further
    // down. The value 8 is kept when there is no user or the calendar reports zero or less, so the
    // later divisions never divide by zero.
    double workingHoursDay = 8d;
    if (user != null) {
      	Calendar calendar = projectile.getCalendar(user.stringValue("Filiale"));
      	workingHoursDay = calendar.getWorkingHoursDay();
      	if (workingHoursDay <= 0d)
      		workingHoursDay = 8d;
    }
   	   
    // Puts each offer line into one of three groups according to its Source document.
    for ( int pos = 0; pos < allLines.getDocumentCount(); pos++ ) {
        Document tabDoc = allLines.getDocument(pos);
        Value temp2 = tabDoc.getValue( "Source" );
        Document source = null;
        //-- get from database
        try {
        	source = 
                 application.getDocument( temp2.documentLinkValue() );
        } catch ( DataNotFoundException ex ) { } 
        catch (DatastoreException ex) {
            application.handleException(ex);		
	    } catch ( AccessException ex ) {
            application.handleException( ex );
        }
        // A line whose source cannot be read or is not a Job becomes a plain amount row. A Job
        // line whose Occupation is null is dropped and adds to no row at all.
        if (source == null || !source.getType().equals("Job")) {
        	misc.addElement(tabDoc);
        } else {
        if (!source.getValue("Occupation").isNull()) {
            // The occupation row is keyed by the first key of the Occupation link, not by a
            // caption.
            String taetigkeit = source.documentLinkValue("Occupation").getKey(0);
            Job jobUtil = new Job(source);
            double amountres = 0.0d;
            try {
        	   // amountres starts as the job's external hourly price and stays 0 if that lookup
        	   // fails. Each resource item's external price is then subtracted, so the occupation
        	   // row keeps only the remainder.
        	   amountres = jobUtil.getHourlyPriceExternal(recalculateCache);
            } catch (DatastoreException ex) {
    		   application.handleException(ex);		
    		}
	        double amount2 = 0.0d;
	        if (!tabDoc.getValue("Hours").isNull()) 
	    	 amount2 = tabDoc.doubleValue("Hours");

	        // get the assigned ressources
	        Collection assignedRes = source.collectionValue("ResourceItems");
	        // Worked example: a job priced at 100 per hour, with resource items at 30 and 20 and 8
	        // hours, gives rows at 50, 30 and 20 per hour, each with 8 hours. The rows then sum to
	        // 800 = 100 × 8.
	        for (int n=0; n < assignedRes.size(); n++) {
	      	  DocumentLink documentRes = assignedRes.get(n).documentLinkValue();
	    	      if (documentRes != null) {
			      	Document resourceSoll = null;
					// read ResourceItem without access control
					documentRes.setAccessControl( false );
					try {
					  resourceSoll = 
			                 application.getDocument( documentRes );
					} catch ( DataNotFoundException ex ) {
					} catch (DatastoreException ex) {
						application.handleException(ex);		
					} catch ( AccessException ex ) {
					    application.handleException( ex );
					}
					if (resourceSoll != null) {
	                    Document r1 = null; 
	                    Document r2= null;
	                    // The external price comes from the first item present: the project-wise
	                    // item, else the customer-wise item, else the resource item itself. An
	                    // item that is present but has a null price gives 0 rather than falling
	                    // through to the next source.
	                    if (projectUtil != null)
	                        r1 = projectUtil.getProjectWiseResourceItem(resourceSoll.stringValue("Resource"), recalculateCache );
	                    if (customerUtil != null)
	                        r2 = customerUtil.getCustomerWiseResourceItem(resourceSoll.stringValue("Resource"), recalculateCache);
						double preisExternal =0.0d;
						if (r1 != null) {
							if (r1.hasValue("PriceExternal"))
								if (!r1.getValue("PriceExternal").isNull()) 
									preisExternal = r1.doubleValue("PriceExternal"); 
						} else if (r2 != null) {
							if (r2.hasValue("PriceExternal"))
								if (!r2.getValue("PriceExternal").isNull()) 
								  preisExternal = r2.doubleValue("PriceExternal"); 
						} else {
						  if (resourceSoll.hasValue("PriceExternal"))
							if (!resourceSoll.getValue("PriceExternal").isNull()) 
								preisExternal = resourceSoll.doubleValue("PriceExternal"); 
						}
						amountres-=preisExternal;
					    String taetigkeitres = application.getCaption(documentRes, false);
					    // For a caption already seen, the hours are added, but the price is
					    // overwritten by the latest item's. All lines for that resource are then
					    // priced at the last price found.
					    if (!resources.containsKey(taetigkeitres)) {
					      resources.put(taetigkeitres, new double[] {preisExternal, amount2});
					    } else {
						  double[] temp3 = (double[])resources.get(taetigkeitres);
						  temp3[0]= preisExternal;
						  temp3[1]= temp3[1] + amount2;
						  resources.put(taetigkeitres, temp3);
	    	    		}
					} // if resource item found
	    	     } // if Resource is set
	   		} // for ressources
	        double[] temp3 = new double[] {amountres, amount2};
	        // For a repeated occupation key only the hours are added, and the remainder rate of
	        // the first job with that key is kept.
	        if (!offerOccupations.containsKey(taetigkeit)) {
		    offerOccupations.put(taetigkeit, temp3);
		    
		} else {
		    double[] temp4 = (double[])offerOccupations.get(taetigkeit);
		    temp4[1]= temp4[1] + amount2;
		    offerOccupations.put(taetigkeit, temp4);
	    }
	}
    }
  }
    
    // st is appended to every hours figure of the occupation and resource rows, while misc rows
    // leave Stunden empty.
    String st = " Tage \\'e0 \\'80";
    //Taetigkeiten
    int poszaehler = 1;
    double summetat = 0.0d;
    // Occupation rows come first, then resource rows, then misc rows, each map in key order,
    // numbered consecutively from 1 by poszaehler.
    Iterator pos2 = offerOccupations.keySet().iterator();
    while (pos2.hasNext()) {
      String key = (String)pos2.next();
      // det1 is the day rate and det2 the number of days. At 50 per hour, 8 hours per day and rate
      // 1, the day rate is 400, and 16 hours give 2 days and a price of 800. Days use the currency
      // precision, so 12 hours show as 1.50.
      double[] temp3 = (double[])offerOccupations.get(key);
      // convert to per working day
      double det1 = temp3[0]*workingHoursDay*projectCurrencyRate;
	  double det2 = temp3[1]/workingHoursDay;
	  // The row amounts and their sum are multiplied by projectCurrencyRate, like the header
	  // amounts above.
	  summetat += det2*det1;
      template.replacePosition( "Taetigkeiten", "Position",        ""+poszaehler );
      template.replacePosition( "Taetigkeiten", "Taetigkeit",       key);
      template.replacePosition( "Taetigkeiten", "Stunden",          StringUtils.printPrecision( det2, currencyPrecision ) + st );
      template.replacePosition( "Taetigkeiten", "Satz",             StringUtils.printPrecision( det1, currencyPrecision ) );
      template.replacePosition( "Taetigkeiten", "Preis",            StringUtils.printPrecision( det2*det1, currencyPrecision ) );
      poszaehler++;
  }
  // Resource rows use the same day conversion, and their numbering continues from the occupation
  // rows.
  Iterator pos3 = resources.keySet().iterator();
  while (pos3.hasNext()) {
    String key = (String)pos3.next();
    double[] temp3 = (double[])resources.get(key);
    // convert to per working day
    double det1 = temp3[0]*workingHoursDay*projectCurrencyRate;
	double det2 = temp3[1]/workingHoursDay;
	summetat += det2*det1;
    template.replacePosition( "Taetigkeiten", "Position",        ""+poszaehler );
    template.replacePosition( "Taetigkeiten", "Taetigkeit",       key);
    template.replacePosition( "Taetigkeiten", "Stunden",          StringUtils.printPrecision( det2, currencyPrecision ) +st);
    template.replacePosition( "Taetigkeiten", "Satz",             StringUtils.printPrecision( det1, currencyPrecision ) );
    template.replacePosition( "Taetigkeiten", "Preis",            StringUtils.printPrecision( det2*det1, currencyPrecision ) );
     poszaehler++;
  }
 // Misc rows show no hours. Satz puts the primary symbol in front of the converted AmountExternal,
 // and Preis holds the same amount without it.
 for (int i=0; i<misc.size(); i++) {
  Document offerline = (Document)misc.elementAt(i);
  double det2 = offerline.doubleValue("AmountExternal")*projectCurrencyRate;	
  summetat += det2;
  template.replacePosition( "Taetigkeiten", "Position",        ""+poszaehler );
  template.replacePosition( "Taetigkeiten", "Taetigkeit",       offerline.stringValue("Description"));
  template.replacePosition( "Taetigkeiten", "Stunden",          "");
  template.replacePosition( "Taetigkeiten", "Satz",             symbol1+" "+StringUtils.printPrecision(det2, currencyPrecision ) );
  template.replacePosition( "Taetigkeiten", "Preis",            StringUtils.printPrecision(det2 , currencyPrecision ) );
  poszaehler++;
 }
 
 // The sum covers all three groups and is formatted to the currency precision only here.
 template.replace( "TaetigkeitenSumme",     StringUtils.printPrecision(summetat , currencyPrecision ) );


}
 

  /**
   * Builds the fax from the FaxTemplate system property under ApplicationPath and writes it into
   * the InvoicePath folder as Fax_ plus the offer number plus .rtf. It then shows a view offering
   * that file, and a failure to show the view goes to handleException.
   */
  public static void printFAX(Document document) {
	    
	    Application application = document.getApplication();
	    Projectile projectile = (Projectile)application.getData( "Projectile" );
	    
	    //-- get information from the document
	    
	    //-- set template
	    String letterTemplate = 
	        application.getSystemProperty( "ApplicationPath" ).stringValue() +
	        File.separatorChar  +
	        application.getSystemProperty( "FaxTemplate" ).stringValue();
	    TemplateReplacer template = new TemplateReplacer( letterTemplate );

	    
	    //-- fill template
	    String number = document.stringValue( "Offer" );
	    String offerDescription = "";
	    // The offer date defaults to the current date when OfferDate is null, while DatumHeute is
	    // always today.
	    DateTime offerDate = new DateTime();
	    if (!document.getValue("Description").isNull())
	    	offerDescription = document.stringValue("Description");
	    if (!document.getValue("OfferDate").isNull())
	        offerDate = new DateTime(document.dateValue("OfferDate"));
	    Document systemDoc = 
		          ((Projectile)application.getData( "Projectile" )).getSystemDocument();
	    
	    String filename = projectile.getSystemDocument().stringValue("InvoicePath");
	    String cgiPath = 
	        ((ServletApplication) application).getServletURL()
	        + "File";
	    
	    //-- store the fax as rtf on the harddisk
	    File dir = new File( filename );
	    // filename holds only the folder until after mkdirs, and only then is it extended to the
	    // full file path.
	    dir.mkdirs();
	    filename = filename + File.separator +  "Fax_" + number + ".rtf";
	    
	    // -- make document project wise
	    String firma ="";
	    String name = "";
	    String name2 = "";
	    String funktion = "";
	    String abteilung = "";
	    String zusatzHerr = "";
	    String zusatzHerr2 = "";
	    String plz = "";
	    String ort = "";
	    String telefon = "";
	    String fax = "";
	    String projektnummer = "";
	    String projektbez = "";
	    
	    String mittitle = "";
        String mitarbeiter = "";
        // The employee phone keeps this preset text unless the employee's WorkPhone is set.
        String mittelefon = "01234 / 56789 -";
        String mitfunktion = "";
        
	   	Document project = null;
	   	Document customer= null;
	   	Document contact = null;
	   	
	    // get project nummer and bezeichnung
	    
	    if (!document.getValue("Project").isNull()) {
	    	DocumentLink docProj = document.documentLinkValue("Project");
	    	docProj.setAccessControl(false);
	    	try {
				project = application.getDocument(docProj);
			} catch ( AccessException ex ) {
			    application.handleException( ex );
			    
			} catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			    
	    }
	    if (project != null) {
	        projektnummer = project.stringValue("Project");
	        if (!project.getValue("Description").isNull())
	          projektbez = project.stringValue("Description");
	    	// get the customer and contact
	    	Project projectUtil = new Project(project);
	    	customer = projectUtil.getCustomer();
	    	contact = projectUtil.getContact();
	    } 
	    }
    
	    // Customer values are set first, and ShortDescription replaces Customer1 as the company
	    // name when set. The contact's city, postal code, phone and fax below override the
	    // customer's values.
	    if (customer != null) {
	        if (!customer.getValue("Customer1").isNull())
	        	firma = customer.stringValue("Customer1");
	        if (customer.hasValue("ShortDescription") && !customer.getValue("ShortDescription").isNull())
	        	firma = customer.stringValue("ShortDescription");
	        if (!customer.getValue("City").isNull())
	        	ort = customer.stringValue("City");
	        if (!customer.getValue("PostalCode").isNull())
				plz = customer.stringValue("PostalCode");
	        if (!customer.getValue("PhoneNumber").isNull())
				telefon = customer.stringValue("PhoneNumber");
			if (!customer.getValue("FaxNumber").isNull())
				fax = customer.stringValue("FaxNumber");
	    }
	    if (contact != null) {
	    	// set caption
	    	if (!contact.getValue("Gender").isNull()) {
	    		name = application.getCaption("Value.Gender", contact.stringValue("Gender"))+" ";
	    		name2 = application.getCaption("Value.Gender", contact.stringValue("Gender"));
	    	}
	    	// zusatzHerr and zusatzHerr2 become "r" and "n" when Gender is Male or starts with
	    	// Herr. A Title starting with Mister has the same effect only when Gender is missing
	    	// or null.
	    	if (contact.hasValue("Gender") && !contact.getValue("Gender").isNull()) {
				if (contact.stringValue("Gender").equals("Male")) {zusatzHerr="r";zusatzHerr2="n";}
				if (contact.stringValue("Gender").startsWith("Herr")) {zusatzHerr="r";zusatzHerr2="n";}
			} else {if (contact.hasValue("Title") && !contact.getValue("Title").isNull())
				if (contact.stringValue("Title").startsWith("Mister")) {zusatzHerr="r";zusatzHerr2="n";}}
	    	name2+=zusatzHerr2+" ";	      
	    	if (!contact.getValue("ContactFirstName").isNull()) {
	    		name += contact.stringValue("ContactFirstName") +" ";
	    		name2 += contact.stringValue("ContactFirstName") +" ";
	    	}
	    	if (!contact.getValue("ContactName").isNull()) {
	    		name += contact.stringValue("ContactName");
	    		name2 += contact.stringValue("ContactName") + " ";
	    	}
	    	if (!contact.getValue("City").isNull())
	    		ort = contact.stringValue("City");
	    	if (!contact.getValue("PostalCode").isNull())
				plz = contact.stringValue("PostalCode");
	        if (!contact.getValue("PhoneNumber").isNull())
				telefon = contact.stringValue("PhoneNumber");
			if (!contact.getValue("FaxNumber").isNull())
				fax = contact.stringValue("FaxNumber");
			if (!contact.getValue("Function").isNull())
				funktion = contact.stringValue("Function");
			if (!contact.getValue("Department").isNull())
				abteilung = contact.stringValue("Department");
	   }
	    
	    // The employee is read with access control switched off on its link. Every employee field
	    // keeps its default when the link is null or the read fails.
	    if (!document.getValue("Employee").isNull()) {
	       	DocumentLink emp = document.documentLinkValue("Employee");
	       	emp.setAccessControl(false);
	       	Document me = null;
	       	try {
				me = application.getDocument(emp);
			} catch ( AccessException ex ) {
			    application.handleException( ex );
			    
			} catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			    
	    }
	       if (me != null) {
	           if (!me.getValue("Gender").isNull()) {
	        	   mittitle = application.getCaption("Value.Gender", me.stringValue("Gender"));
	           		// The suffix n is appended to the title caption for a Gender of Male or one
	           		// starting with Herr.
	           		if (me.stringValue("Gender").equals("Male")) mittitle += "n";
	           		if (me.stringValue("Gender").startsWith("Herr")) mittitle += "n";  
	           }
			   if (me.hasValue("Title") && !me.getValue("Title").isNull())
			       mitarbeiter += application.getCaption("Value.Title", me.stringValue("Title")) +" ";
			   if (!me.getValue("FirstName").isNull())
			      mitarbeiter += me.stringValue("FirstName") +" ";
				if (!me.getValue("Name").isNull())
				      mitarbeiter += me.stringValue("Name");
		      if (!me.getValue("WorkPhone").isNull())
		    	  mittelefon = me.stringValue("WorkPhone");
		      if (!me.getValue("Function").isNull())
			      mitfunktion = me.stringValue("Function");
	       }
	    }
	    

	    
	    template.replace("ProjektNummer", projektnummer);
	    template.replace("ProjektBezeichnung", projektbez);
	    template.replace("AngebotsNummer", number);
	    template.replace("AngebotsBezeichnung", offerDescription);
	    template.replace("Kunde", firma);	    
	    template.replace("Name", name);
	    template.replace("Name2", name2);

	    template.replace("Funktion", funktion);
	    template.replace("Abteilung", abteilung);
	    template.replace("ZusatzHerr", zusatzHerr);
	    
	    template.replace("Telefon", telefon);
	    template.replace("Fax", fax);
	    
	    template.replace("Ort", ort);
	    template.replace("PLZ", plz);
	    template.replace("DatumHeute", new DateTime().getDateString());
	    template.replace("Datum", offerDate.getDateString());
	    
	    // fuer Fuss und Briefbalken
	    
	    template.replace("AnredeMitarbeiter", mittitle);
	    template.replace("Mitarbeiter", mitarbeiter);
	    template.replace("TelefonMitarbeiter", mittelefon);	    
	    template.replace("MitarbeiterFunktion", mitfunktion);	    

	    //-- create the rtf file
	    String link = cgiPath + "?f=" + "$invoices/" + "Fax_";
	    // The file is written to the full filename path, and link is passed along with it. link is
	    // built from the servlet URL, File and the $invoices/Fax_ prefix. finalize is called right
	    // after printing.
	    template.print( filename, link );
	    template.finalize( );
	    
	    //-- display the link to the file, if the user wants to download the fax
	    DownloadableFileset fs = new DownloadableFileset( "$invoices/",
	      (ServletApplication) application, false );
	    // The name added matches the file written above, Fax_ plus the offer number plus .rtf.
	    fs.add( "Fax_" + number + ".rtf" );
	    FilesetView fv = new FilesetView( (ServletApplication) application, 
        application.getCaption("Application","Fax"), 
        fs, "_new" );
	    
	    try {
			application.show( fv );
	    } catch  ( ApplicationException ex ) {
				application.handleException( ex );
			}    
	}
}
