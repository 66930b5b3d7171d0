/*
 * Fills a customer-specific RTF invoice template for one invoice document: service period,
 * currency, net, tax, gross, a positions table, a table by kind of service, recipient shares and a
 * signature footer. writeData loads the invoice's project and lines and sorts each line either
 * into two sorted aggregation maps or into a list of other lines. It then writes the maps and that
 * list into the repeating "Positionen" and "Leistungen" sections. The recipient section and its
 * totals are written only when the invoice has a project that can be loaded. getFooter is called
 * last, with the recipient count, to repeat a signature block once per recipient.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Customer-specific invoice print
 */
public class PrintInvoice_NetCologne{

/**
 * This method takes a TemplateReplacer and a Document of type
 * "Invoice". It will prepare the template for printing the
 * "Leistungsnachweis" for the given invoice.
 */
public static void writeData(TemplateReplacer template, Document document){
    // Shared loop index, reused by the line, budget and recipient loops.
    int i;

    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getData("Projectile");
    
    // The customization document is read only for the PrintEuroSymbol switch further down, and may
    // be null.
    final Document config = projectile.getCustomization("Projectile");

    // First, create InvoiceUtil
    InvoiceHeader invoiceUtil = new InvoiceHeader(document);

    // get CollectionDocument with all lines (InvoiceLine)
    CollectionDocument lines = invoiceUtil.getLines();
    // The number of invoice lines bounds the aggregation loop below; with zero lines both maps and
    // the budget list stay empty.
    int count = lines.getDocumentCount();

    int precision = 2;

    projectile.getSystemDocument();

    String daynewline = "\\par";

    String serviceTimeBegin = "";
    String serviceTimeEnd = "";
    String serviceTimeSpan = "";
    
    Document projectDoc = null;

    // check whether or not to use project currency
    Document currencyDoc = null;
    boolean useProjectCurrency = false;
    // Stays 1 throughout this method, so every multiplication by it leaves the amounts unchanged.
    double currencyFactor = 1;     
    
    // try to get start/end dates from invoice
    if (!document.getValue("Project").isNull())
    {
    	try {
			// The project is loaded here for its currency and planning dates; it is loaded again
			// further down for number and description, and a third time for recipients.
			projectDoc = application.getDocument(document.documentLinkValue("Project"));
			
			if (projectDoc != null)
			{
				
		    	if (projectDoc.hasValue("Currency") && !projectDoc.getValue("Currency").isNull())
		    		currencyDoc = application.getDocument(projectDoc.documentLinkValue("Currency"));
			
		    // The invoice's own period is used only when both DateBegin and DateEnd are set; if
		    // either is missing, both ends come from the project's planning dates.
		    if( !document.getValue("DateBegin").isNull() && !document.getValue("DateEnd").isNull()){
		    	serviceTimeBegin= document.dateValue("DateBegin").getDateString();
		    	serviceTimeEnd= document.dateValue("DateEnd").getDateString();
		    	serviceTimeSpan = serviceTimeBegin + " - " + serviceTimeEnd;
		    }else{
		    	serviceTimeBegin = projectDoc.dateValue("ProjectBeginDatePlanning").getDateString();
		    	serviceTimeEnd = projectDoc.dateValue("ProjectEndDatePlanning").getDateString();
		    	serviceTimeSpan = serviceTimeBegin + " - " + serviceTimeEnd;
		    }

		}
    	}
    	catch (AccessException | DatastoreException ex) {
			// On a failed lookup the service period stays empty and the default currency is used.
			application.handleException(ex);
		}
    }
    
    // Replaced with an empty string when the invoice has no project or the project could not be
    // loaded.
    template.replace("LeistungsZeitraum", serviceTimeSpan);
    
    // The project currency is used only when the project has one whose Currency code differs from
    // the default currency's code; otherwise the default currency's precision and print constant
    // apply.
    if (currencyDoc != null && !currencyDoc.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))
		useProjectCurrency = true;

    // replace NettoBetrag
    double nettoBetrag = 0, bruttoBetrag = 0;
    
    nettoBetrag = document.doubleValue("InvoiceAmount");
    bruttoBetrag = document.doubleValue("InvoiceTotal");

    // Initial value only: both branches below overwrite it with the chosen currency's
    // CurrencyPrecision.
    int printPrecision = 2;
    String waehrungssymbol = "";    
    String printWaehrungsSymbol = "";
    if (!useProjectCurrency)
    {
        printPrecision = projectile.getDefaultCurrency().intValue(
                "CurrencyPrecision");
        printWaehrungsSymbol = projectile.getDefaultCurrency()
                .stringValue("PrintConstant");
        
        waehrungssymbol = printWaehrungsSymbol;
    }
    else
    {
        // currencyDoc cannot be null here, because useProjectCurrency is set only after a non-null
        // check.
        printPrecision = currencyDoc.intValue("CurrencyPrecision");
        printWaehrungsSymbol = currencyDoc.stringValue("PrintConstant");
        
        waehrungssymbol = printWaehrungsSymbol;
    }
    
    waehrungssymbol = printWaehrungsSymbol;
    
    // Swaps the printed symbol for an RTF hex escape only when the customization exists, defines
    // PrintEuroSymbol as true, and the chosen print constant is exactly "EUR".
    if( config != null && config.hasValue("PrintEuroSymbol") && 
    		config.booleanValue("PrintEuroSymbol") && 
    		printWaehrungsSymbol.equals("EUR") ) 
    {
        waehrungssymbol = "\\'80";
    }
    
    template.replace("Waehrung", waehrungssymbol);
    
    template.replace("Nettobetrag",
            StringUtils.printPrecision(nettoBetrag*currencyFactor,printPrecision));

    // replace MwSt
    DocumentLink taxLink = document.documentLinkValue("ValueAddedTax");
    Document taxDoc = null;
	try {
		// A missing tax document leaves taxDoc null, and the rate printed below falls back to 0.
		taxDoc = application.getDocument(taxLink);
	} catch (AccessException e) {
		application.handleException(e);
	} catch (DataNotFoundException dnfe) {
		application.handleException(dnfe);
	}
    double mwst = 0;
    
    if (taxDoc != null){
    	mwst=taxDoc.doubleValue("TaxAmount");    	
    }
    
    // Prints the tax rate document's TaxAmount, not a money amount, via Value's string form.
    template.replace("MwSt", new Value(mwst).stringValue());

    // replace PreisMwSt
    mwst = Value.round(bruttoBetrag,printPrecision) - Value.round(nettoBetrag,printPrecision) ;
    
    template.replace("Mehrwertsteueraufschlag",
            StringUtils.printPrecision(mwst*currencyFactor,printPrecision));

    // replace GesamtBetrag
    template.replace("Gesamtbetrag",
            StringUtils.printPrecision(bruttoBetrag*currencyFactor,printPrecision));

    // replace Project Number and Description from invoice
    String projectName = "";
    String projectNumber = "";
    String projectDesc = "";
    String invoiceDesc = "";

    // The invoice number printed as RechnungsNummer is the invoice's "Invoice" field.
    invoiceDesc = document.stringValue("Invoice");

    if (!document.getValue("Description").isNull())
    {
        projectDesc = document.stringValue("Description");
    }

    if (!document.getValue("Project").isNull())
    {
    	try {
			Document p = application.getDocument(document.documentLinkValue("Project"));

			if (p != null)
			{
			    // The project's Number field goes into projectName and its Description into
			    // projectNumber, and these feed ProjektNummer and ProjektBezeichnung below.
			    projectName = p.stringValue("Number");
			    projectNumber = p.stringValue("Description");
			}
		} catch (AccessException e) {
		} catch (DataNotFoundException e) {
		}
    }
    
    template.replace("ProjektNummer", projectName); 
    template.replace("ProjektBezeichnung", projectNumber);
    template.replace("RechnungsNummer", invoiceDesc);
    template.replace("RechungsDescription", projectDesc);
  
    
    
    // replace leistungspositionen (unit)
    // skip positions of type "Budget"
    TreeMap unitMap = new TreeMap();
    
    // replace leistungspositionen (leistungsarten)
    TreeMap serviceVoucherMap = new TreeMap();
    
    // Collects every line that is not aggregated: its source is missing or is not a Job, or its
    // Job's employee or project cannot be loaded.
    Vector budgets = new Vector();
    
    double gesamtAufwand = 0;   
    
    for (i = 0; i < count; i++){
    
        Document line = lines.getDocument(i);
        Document sourceDoc = null;
		try {
			// A DataNotFoundException is ignored and leaves sourceDoc null, which routes the line
			// to budgets.
			sourceDoc = application.getDocument(line.getValue("Source")
			        .documentLinkValue());
		} catch (DataNotFoundException e) {
		} catch (DatastoreException e) {
			application.handleException(e);
		} catch (AccessException e) {
			application.handleException(e);
		}

        DocumentLink employeeUnitLink = null;
        Document employeeDoc = null;
        Collection otherEmployeeUnits = null;
        String unitName = "";
        String projectNameKey = "";

        String serviceVoucher = "";
        String costCenter = "";
        String customer = "";

        if (sourceDoc != null && sourceDoc.getType().equals("Job")){

            // get hours per day of this person from employee calendar
            // if none use default of 8
            try {
				employeeUnitLink = sourceDoc
				        .documentLinkValue("Employee");
				employeeDoc = application.getDocument(employeeUnitLink);				
			} catch (DataNotFoundException e) {
			} catch (AccessException e) {
				application.handleException(e);
			}
            if (employeeDoc == null)
            {
                budgets.addElement(line);
                continue;
            }
            Employee employeeUtil = new Employee(employeeDoc);            
            // The employee calendar's working hours per day turn hours into days; a zero or
            // negative value falls back to 8, so 12 hours become 1.5 days.
            double hoursPerDay = employeeUtil.getCalendar().getWorkingHoursDay();
            if (hoursPerDay <= 0)
            {
                hoursPerDay = 8;
            }

            DocumentLink projectDocLink = null;
            
            projectDocLink = sourceDoc.documentLinkValue("Project");

            Document aProjectDoc = null;
			try {
				aProjectDoc = application.getDocument(projectDocLink);
			} catch (DataNotFoundException e) {
			} catch (AccessException e) {
				application.handleException(e);
			}					
			
            if (aProjectDoc == null)
            {
                budgets.addElement(line);
                continue;
            }
            if (employeeDoc.collectionValue("Unit").size() > 0)
            {
                otherEmployeeUnits = employeeDoc.collectionValue("Unit");
                // Only the caption of the employee's first Unit is used as the position text, with
                // "Keine Unit" when the employee has none.
                unitName = application.getCaption(otherEmployeeUnits.get(0).documentLinkValue());
            }
            else
            {
                unitName = "Keine Unit";
            }

            // The project's "Project" value is both the first sort key and, later, the value from
            // which a link back to the project is rebuilt.
            projectNameKey = aProjectDoc.stringValue("Project");
            
            // Lines with the same project and unit share one map entry, so their days and external
            // amounts add up into one printed position.
            SimpleCompoundComparable keyArray = new SimpleCompoundComparable(
                    projectNameKey, unitName);
            double[] unitAmounts = new double[2];
            // Days are rounded to three places per line before summing; e.g. 10 hours at 7.5 hours
            // per day give 1.3333, stored as 1.333.
            unitAmounts[0] = Value.round(line.doubleValue("Hours") / hoursPerDay,3);
            unitAmounts[1] = line.doubleValue("AmountExternal");

            if (!unitMap.containsKey(keyArray))
            {
                unitMap.put(keyArray, unitAmounts);
            }
            else
            {
                // double hours + amount
                double[] doubleUnitAmounts = (double[]) unitMap.get(keyArray);
                doubleUnitAmounts[0]+=Value.round(line.doubleValue("Hours") / hoursPerDay,3);
                doubleUnitAmounts[1]+=line.doubleValue("AmountExternal");
                unitMap.put(keyArray, doubleUnitAmounts);
            }

            // ************** Leistungsarten Zeug
            if (!sourceDoc.getValue("KindOfService").isNull())
            {
                serviceVoucher = sourceDoc.stringValue("KindOfService");
            }
            else
            {
                serviceVoucher = "Keine Leistungsart";
            }

            if (!employeeDoc.getValue("CostCenter").isNull())
            {
                costCenter = employeeDoc.stringValue("CostCenter");
            }
            else
            {
                costCenter = "Keine Kostenstelle";
            }

            if (!employeeDoc.getValue("Department").isNull())
            {
                customer = employeeDoc.stringValue("Department");
            }
            else
            {
                customer = "Keine Abteilung";
            }

            // The second map groups by kind of service, the employee's cost center and the
            // employee's department, each falling back to a fixed German placeholder when null.
            SimpleCompoundComparable serviceVoucherKeyArray = new SimpleCompoundComparable(
                    serviceVoucher, costCenter, customer);
            double[] serviceVoucherAmounts = new double[2];
            serviceVoucherAmounts[0] = Value.round(line.doubleValue("Hours") / hoursPerDay,3);
            serviceVoucherAmounts[1] = line.doubleValue("AmountExternal");

            if (!serviceVoucherMap.containsKey(serviceVoucherKeyArray))
            {
            	serviceVoucherMap.put(serviceVoucherKeyArray, serviceVoucherAmounts);
            }
            else
            {
                // double menge + amount
                double[] doubleVoucherAmounts = (double[]) serviceVoucherMap
                        .get(serviceVoucherKeyArray);
                doubleVoucherAmounts[0]+=Value.round(line.doubleValue("Hours") / hoursPerDay,3);
                doubleVoucherAmounts[1]+=line.doubleValue("AmountExternal");
                serviceVoucherMap.put(serviceVoucherKeyArray, doubleVoucherAmounts);
            }
            // Unlike the map entries, this total adds unrounded days, so SummeStunden can differ
            // slightly from AufwandSumme, which sums the rounded values.
            gesamtAufwand+=(line.doubleValue("Hours") / hoursPerDay);
        }
        else
        {
        	budgets.addElement(line);
        }
    } // for i lines

    // fill template
    int position = 1;
    String lastProject = "";
    // The TreeMap yields keys in their sorted order, which fixes the order of the printed
    // positions.
    for (Iterator iter = unitMap.keySet().iterator(); iter.hasNext();){
        SimpleCompoundComparable currentKey = (SimpleCompoundComparable) iter.next();
        double[] currentValues = (double[]) unitMap.get(currentKey);
        String currProjectName = (String) currentKey.getComparable(0);
        String positionsBezeichnung = (String) currentKey.getComparable(1);

        // Reloads the project by its "Project" value through a link built on the Default
        // datastore, for the heading's description.
        DocumentLink projectDocLink = new DocumentLink(".", "Default",
                "Project", new Value(currProjectName));

        Document aProjectDoc = null;
		try {
			aProjectDoc = application.getDocument(projectDocLink);
		} catch (DataNotFoundException e) {
		} catch (AccessException e) {
			application.handleException(e);
		}		
		
        // A bold heading row with the project's description is written whenever the project
        // differs from the previous entry's; both branches then write the same position row.
        if (!currProjectName.equals(lastProject))
        {
            // write projekt line
            template.replacePosition("Positionen", "Position", "");
            template.replacePosition("Positionen", "Bezeichnung", "\\b "+ aProjectDoc.stringValue("Description"));
            template.replacePosition("Positionen", "Anzahl", "");
            template.replacePosition("Positionen", "Gesamt-Betrag", "");

            // write position line
            template.replacePosition("Positionen", "Position", StringUtils.writeDigits(position++,precision));
            template.replacePosition("Positionen", "Bezeichnung",
                    positionsBezeichnung);
            template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(currentValues[0]*currencyFactor,printPrecision));
            
            template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(currentValues[1]*currencyFactor,printPrecision));
            
        }
        else
        {
            template.replacePosition("Positionen", "Position",
            		StringUtils.writeDigits(position++,precision));
            template.replacePosition("Positionen", "Bezeichnung",
                    positionsBezeichnung);
            
            template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(currentValues[0]*currencyFactor,printPrecision));
            
            template.replacePosition("Positionen", "Gesamt-Betrag",StringUtils.printPrecision(currentValues[1]*currencyFactor,printPrecision));
            
        }

        // Remembered so the next key from the same project gets no second heading.
        lastProject = currProjectName;
    }
    
    // ********** Budgets ***********************
    for(i=0;i<budgets.size();i++){
    
    	Document line = (Document)budgets.elementAt(i);
    	String bezeichnung= line.stringValue("Description");
        // Budget amounts are rounded to two places here, whatever the currency precision, and then
        // printed at printPrecision.
        double betrag = Value.round(line.doubleValue("AmountExternal"),2);
        
        // The "Sonstige Positionen" heading row is written only before the first non-aggregated
        // line, and not at all when there are none.
        if(i==0){
            template.replacePosition("Positionen", "Position", "");
            template.replacePosition("Positionen", "Bezeichnung", "\\b Sonstige Positionen");
            template.replacePosition("Positionen", "Anzahl", "");
            template.replacePosition("Positionen", "Gesamt-Betrag", "");
        }

    	template.replacePosition("Positionen", "Position",
                StringUtils.writeDigits(position++,precision));
    	template.replacePosition("Positionen", "Bezeichnung", bezeichnung);
    	// These rows carry no quantity, only a description and an amount.
    	template.replacePosition("Positionen", "Anzahl", "");
    	template.replacePosition("Positionen", "Gesamt-Betrag",
    	    StringUtils.printPrecision(betrag*currencyFactor,printPrecision));
    }
    // ******************************************
        
    // Placeholder total effort
    template.replace("SummeStunden", StringUtils.printPrecision(gesamtAufwand,2));

    // replace leistungen
    String leistungsart= " ";
    String kostenstelle= " ";
    String bereich= " ";

    String hours="";
    String preis="";

    double dHours=0;
    double dPreis=0;

    for (Iterator iter = serviceVoucherMap.keySet().iterator(); iter.hasNext();){
        SimpleCompoundComparable currentKey = (SimpleCompoundComparable) iter.next();
        double[] currentValues = (double[]) serviceVoucherMap.get(currentKey);
        leistungsart = (String) currentKey.getComparable(0);
        kostenstelle = (String) currentKey.getComparable(1);
        bereich = (String) currentKey.getComparable(2);
        // Effort and price in this table are printed with two decimals, independent of the
        // currency's precision and of currencyFactor.
        hours=StringUtils.printPrecision(currentValues[0],2);
        preis=StringUtils.printPrecision(currentValues[1],2);
        
        template.replacePosition("Leistungen", "Kostenstelle",
                kostenstelle);
    
        template.replacePosition("Leistungen", "Abteilung",
                bereich);
        
        template.replacePosition("Leistungen", "Leistungsart",
                leistungsart);
        
        
        template.replacePosition("Leistungen", "Aufwand",hours);
        template.replacePosition("Leistungen", "Preis",preis);
    
        // Running totals for AufwandSumme and PreisSumme; the price total also receives the budget
        // amounts below.
        dHours+=currentValues[0];
        dPreis+=currentValues[1];
    } //for
    // *** Budget ***
    for(i=0;i<budgets.size();i++){
    	Document line = (Document)budgets.elementAt(i);
        String bezeichnung = line.stringValue("Description");
        kostenstelle="";
        double betrag = Value.round(line.doubleValue("AmountExternal"),2);
        Document sourceDoc = null;
		try {
			// Each non-aggregated line's source is loaded again to tell real Budget sources from
			// the rest.
			sourceDoc = application.getDocument(line.getValue("Source")
			        .documentLinkValue());
		} catch (DataNotFoundException e) {
		} catch (DatastoreException e) {
			application.handleException(e);
		} catch (AccessException e) {
			application.handleException(e);
		}

		// Budget ausgeben. Strukturell drunter wie die anderen Posten
        if( sourceDoc != null && sourceDoc.getType().equals("Budget") ){

            if (!sourceDoc.getValue("CostCenter").isNull())
            {
                kostenstelle= sourceDoc.stringValue("CostCenter");
            }
            else
            {
            	kostenstelle= "Keine Kostenstelle";
            }
            template.replacePosition("Leistungen", "Kostenstelle", kostenstelle);
        	// For budget rows the Abteilung column holds the line's description, and kind of
        	// service and effort stay blank.
        	template.replacePosition("Leistungen", "Abteilung", bezeichnung);
        	template.replacePosition("Leistungen", "Leistungsart", "");
        	template.replacePosition("Leistungen", "Aufwand", "");
        	template.replacePosition("Leistungen", "Preis",
                    StringUtils.printPrecision(betrag*currencyFactor,printPrecision));
            // Adds the two-place rounded amount, unmultiplied, while the row prints it multiplied
            // by currencyFactor.
            dPreis+=betrag;
        }
    }
    
    // Sum effort
    template.replace("AufwandSumme", StringUtils.printPrecision(dHours,2));
    
    // Summe Preis
    template.replace("PreisSumme", StringUtils.printPrecision(dPreis,2));
    
    double dRecipientsTotalPercentage=0;
    double dRecipientsTotalPrice=0;
    int recipientAnz = 0;

    
    // The recipient rows, their totals and the footer are written only inside this branch, so
    // without a project those placeholders are left unreplaced.
    if (!document.getValue("Project").isNull()){
        Document aProjectDoc = null;

        String leistungsEmpfaengerKostenStelle=" ";
        String leistungsEmpfaengerBereich=" ";
        String leistungsEmpfaengerPercentage=" ";
        String leistungsEmpfaengerPrice=" ";
        String leistungsEmpfaengerRecpientTotalPercentageText=" ";
        String leistungsEmpfaengerRecipientTotalPriceText=" ";
        double recipientPrice=0;
        double recipientPercentage=0;
        
        /* replace leistungseempfangg */
		try {
			// AccessException and DataNotFoundException from this block are caught at its end
			// without handling, which skips every replacement still pending, including Footer.
			aProjectDoc = application.getDocument(document.documentLinkValue("Project"));
			if (aProjectDoc != null)
			{
			    // no collection InvoiceRecipient, use customer anyway with 100%
			    if ( aProjectDoc.collectionValue("InvoiceRecipients").size() < 1 ){
			    	
			    	recipientPrice=document.doubleValue("InvoiceAmount");
			        recipientPercentage=(double) 100;

			        dRecipientsTotalPercentage+=recipientPercentage;
				    dRecipientsTotalPrice+=recipientPrice;
				    	        
			        if (!aProjectDoc.getValue("Customer").isNull()){
			        	Document customerDoc = null;
			        	customerDoc= application.getDocument(aProjectDoc.documentLinkValue("Customer"));
		    		
			        	// The cost center is taken only when it is both non-null and present on
			        	// the customer; otherwise a single space is printed.
			        	if (!customerDoc.getValue("CostCenter").isNull() && 
		    				customerDoc.hasValue("CostCenter") )
			        		leistungsEmpfaengerKostenStelle= customerDoc.stringValue("CostCenter");
		    		else
		    			leistungsEmpfaengerKostenStelle= " ";
		    		
			        	if (!customerDoc.getValue("Customer1").isNull())
			        		leistungsEmpfaengerBereich= customerDoc.stringValue("Customer1");
		    		else
		    			leistungsEmpfaengerBereich= " ";
		    		
			        	if (!document.getValue("InvoiceAmount").isNull())
		    		{
		    			recipientPrice=document.doubleValue("InvoiceAmount");
		    			leistungsEmpfaengerPrice=StringUtils.printPrecision(recipientPrice, 2);
		    		}else
		    			leistungsEmpfaengerPrice="0.00";			        
		        	 
			        	template.replacePosition("LeistungEmpfaenger", "Kostenstelle", leistungsEmpfaengerKostenStelle);
			        	template.replacePosition("LeistungEmpfaenger", "Bereich", leistungsEmpfaengerBereich);
			        	template.replacePosition("LeistungEmpfaenger", "ProzentTeil", "100.00");
			    		template.replacePosition("LeistungEmpfaenger", "Preis",leistungsEmpfaengerPrice);
			    		// Set to 1 only when the project has a customer, so without one no
			    		// recipient row and no footer block are written.
			    		recipientAnz = 1;
		        
		       }
			   	
			        
			    }
			    else
			    {
			        // loop collection with given percentage and price
			        Collection invoiceRecipients = aProjectDoc.collectionValue("InvoiceRecipients");
			        // The footer count equals the collection size, even for recipients whose
			        // document or customer could not be loaded and who therefore get no row.
			        recipientAnz=invoiceRecipients.size();
			        for (i = 0; i < invoiceRecipients.size(); i++)
			        {
			            // Percentage, price and percentage text are reset for each recipient, so
			            // values from an earlier recipient never leak into a later one.
			            recipientPercentage=0;
			            recipientPrice=0;
			            leistungsEmpfaengerPercentage=" ";
			            DocumentLink recipientDocLink = invoiceRecipients.get(i).documentLinkValue();
			            Document recipientDoc = null;
						try {
							recipientDoc = application.getDocument(recipientDocLink);						
						} catch (DataNotFoundException e) {
						} catch (DatastoreException e) {
							application.handleException(e);
						} catch (AccessException e) {
							application.handleException(e);
						}
						
			            if(recipientDoc!=null){
			            	
			            	//Percentage
			            	if(!recipientDoc.getValue("Percentage").isNull()){
			            		recipientPercentage=recipientDoc.doubleValue("Percentage");
			            		leistungsEmpfaengerPercentage=StringUtils.printPrecision(recipientPercentage, 2);
			            	}
			            
			            	// Customer
			            	if(!recipientDoc.getValue("Customer").isNull()){
								Document customerDoc = null;
								try {
									customerDoc= application.getDocument(recipientDoc.documentLinkValue("Customer"));
								} catch (DataNotFoundException e) {
								} catch (AccessException e) {
									application.handleException(e);
								}
								if (customerDoc != null) {
				    		
								if ( !customerDoc.getValue("CostCenter").isNull() && 
										customerDoc.hasValue("CostCenter") )
								{
				    					leistungsEmpfaengerKostenStelle= customerDoc.stringValue("CostCenter");
								}else{
				    					leistungsEmpfaengerKostenStelle= " ";
								}
				    		
								if (!customerDoc.getValue("Customer1").isNull())
								{
				    					leistungsEmpfaengerBereich= customerDoc.stringValue("Customer1");
								}
								else
								{
				    					leistungsEmpfaengerBereich= " ";
								}
				    		
								if (!document.getValue("InvoiceAmount").isNull())
								{
				    					recipientPrice=document.doubleValue("InvoiceAmount");
				    					// Each recipient's price is its percentage of the net
				    					// amount; e.g. 2000.00 at 25 percent gives 2000.00 * 25 /
				    					// 100 = 500.00.
				    					recipientPrice = (recipientPrice * recipientPercentage) / 100;
				    					
				    					leistungsEmpfaengerPrice=StringUtils.printPrecision(recipientPrice, 2);
								}
								else
				    			{
				    				leistungsEmpfaengerPrice="0.00";	
				    			}
				        	
				        
				        	// A row is written only when both the recipient and its customer were
				        	// loaded.
				        	template.replacePosition("LeistungEmpfaenger", "Kostenstelle", leistungsEmpfaengerKostenStelle);
				        	template.replacePosition("LeistungEmpfaenger", "Bereich", leistungsEmpfaengerBereich);
				        	template.replacePosition("LeistungEmpfaenger", "ProzentTeil", leistungsEmpfaengerPercentage);
				    		template.replacePosition("LeistungEmpfaenger", "Preis",leistungsEmpfaengerPrice);
								}
			            } // Recipient Customer != null
			            
			            
			            }
			            // Added for every recipient, including those without a printed row, so the
			            // printed totals can exceed the sum of the visible rows; a loaded
			            // recipient without a customer adds its percentage but a price of 0.
			            dRecipientsTotalPercentage+=recipientPercentage;
			            dRecipientsTotalPrice+= recipientPrice;
			            
			        }
			        
			        //recipient End
			    }//else
			    
			    leistungsEmpfaengerRecpientTotalPercentageText=
			    	StringUtils.printPrecision(dRecipientsTotalPercentage,2);
			    leistungsEmpfaengerRecipientTotalPriceText=
			    	StringUtils.printPrecision(dRecipientsTotalPrice,2);

			    template.replace("EmpfaengerProzentSumme", 
			    		leistungsEmpfaengerRecpientTotalPercentageText);
			    template.replace("EmpfaengerPreisSumme", 
			    		leistungsEmpfaengerRecipientTotalPriceText);
			    
			    // The footer holds one signature block per counted recipient and is empty when the
			    // count is 0.
			    String footerText=getFooter(recipientAnz);
			    
			    template.replace("Footer", footerText);
			}
		} catch (AccessException e) {
		} catch (DataNotFoundException e) {
		}
    
    }
  }
  
  
  
  /**
   * Builds one RTF signature block with two signature lines, one for the service provider and one
   * for the recipient, each with date and signer labels and blank paragraphs after it; the block
   * is then repeated recipientCount times. Its fragments close and reopen RTF groups with "}{", so
   * they have to be inserted inside an open group of the template.
   */
  protected static String getFooter(int recipientCount)
  {
      String footer = "";
      String tmpLn="";
      
      tmpLn+="\\par "; //Leerzeile, Beginn Unterschrift Linie Leistungsgeber
      tmpLn+="\\par \\tab \\tab \\tab \\tab \\tab }{\\ul \\tab \\tab \\tab \\tab \\tab \\tab ";
      tmpLn+="\\par }{\\f1 \\tab \\tab \\tab \\tab \\tab \\tab     Datum\\tab        Vertreter(in) ";
      tmpLn+="\\par \\tab \\tab \\tab \\tab \\tab \\tab \\tab                   Leistungsgeber ";//Ende Unterschrift Linie  Leistungsgeber
      tmpLn+="\\par "; //Leerzeile
      tmpLn+="\\par "; //Leerzeile
      
      tmpLn+="\\par \\tab \\tab \\tab \\tab \\tab }{\\f1\\ul \\tab \\tab \\tab \\tab \\tab \\tab ";
      tmpLn+="\\par }{\\f1 \\tab \\tab \\tab \\tab \\tab \\tab     Datum\\tab  Leistungsempf\\'e4nger ";
      tmpLn+="\\par "; //Leerzeile
      tmpLn+="\\par "; //Leerzeile
      tmpLn+="\\par "; //Leerzeile
      
      // A count of 0 or less skips the loop and returns an empty string; a count of 2 returns two
      // identical blocks one after the other.
      for(int i=0;i<recipientCount;i++)
    	  footer+=tmpLn;
      
      
      
      return footer;
  }

}
