/*
 * Builds a printable travel expense form from one travel document and writes it as an RTF or HTML
 * file under the application's charts folder. writeData reads the travel's linked employee,
 * project, drives, receipts, flat rate and meals. From these it derives absence hours, distance
 * cost, receipt subtotals and daily allowances, and fills each figure into a TemplateReplacer
 * loaded from the configured template. Most money values go into the template both as a
 * two-decimal string and as a whole part plus a two-digit fractional part, using the static
 * helpers at the bottom. A running overallSum collects the reimbursable amounts and drives the
 * total and payout fields. The file is offered for download only for single-page calls, and its
 * path is returned.
 */
package de.norvovex.views.travel;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.modules.consulting.DocumentBasedConsultingConfig;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * Holds only static methods and no fields, so no state is carried between calls.
 */
public class Print_TravelCost {


    /**
     * Single-page form: uses the TravelCostTemplate and opens the download view afterwards.
     */
    public static String writeData(Document travel, 
                                   Application application ) {
        return writeData( travel, application, true );
    }


    /**
     * Fills the whole form in one pass: lookups, hour counting, amounts, template filling and file
     * output; printSinglePage chooses the template and whether the result is shown.
     */
    public static String writeData(Document travel, 
                                   Application application,
                                   boolean printSinglePage
                                   ) {

        boolean useRTF = false;
        String templateName = application.getSystemProperty("TravelCostTemplate").stringValue();
        // Multiple Seiten??
        String travelCostTemplate = application.getSystemProperty("ApplicationPath").stringValue()+File.separatorChar+application.getSystemProperty("TravelCostTemplate").stringValue();
        
        // Multi-page output rebuilds the path from TravelCostMultipleTemplate under the same
        // ApplicationPath.
        if (!printSinglePage) {
            travelCostTemplate = new StringBuffer()
                .append(application.getSystemProperty("ApplicationPath").stringValue())
                .append(File.separatorChar)
                .append(application.getSystemProperty("TravelCostMultipleTemplate").stringValue())
                .toString();
        }
        
        
        // The output format is taken from the TravelCostTemplate name even when the multiple-page
        // template is used: the text after "TravelCost." must equal "RTF" ignoring case, so
        // "TravelCost.rtf" selects RTF while "TravelCost.rtf.bak" or "TravelCost.html" stays HTML.
        String literal  = "TravelCost." ;
        if( templateName.indexOf(literal) > -1 ) {
            
            String extension = templateName.substring( templateName.indexOf(literal)+literal.length() ) ;
            if( extension.toUpperCase().equals("RTF") ) {
                useRTF = true ;
            }
        }
           
        // Every later replace and replacePosition call writes into this one template, which is
        // printed and finalized near the end.
        TemplateReplacer travelTemplate = new TemplateReplacer(travelCostTemplate);
        // Mit Consulting-Modul wird das Reiseformular teilweise ausgeblendet.
        ConsultingModule consultingModule = (de.norvovex.modules.consulting.ConsultingModule) application.getModule("Consulting");
        
        
        //init
        String name="";     
        String travelID="";
        String projectID="";
        String costCenter="";
        String destination="";
        String purpose="";
        DateTime travelBeginDate=null;
        DateTime travelEndDate=null;
        String travelBegin="";
        String travelEnd="";
        String travelBeginHour="";
        String travelEndHour="";
        int hoursFirstDay=0;
        int hoursLastDay=0;
        // Day counters for full days and for partial days of at least 14 or at least 8 hours; they
        // decide the daily allowances.
        int travelling24Hours=0;
        int travelling14Hours=0;
        int travelling08Hours=0;
        // Running total of everything reimbursed; it feeds SummeReisekosten, SummeZurueck and
        // Auszahlung.
        double overallSum=0;
        
        
        //get data from document
        travelID=travel.stringValue("Travel");
        DocumentLink employeeLink=null;
        Document employeeDoc=null;
        
        // The employee is fetched with the link's access control switched off. An AccessException
        // leaves employeeDoc null silently, a DatastoreException is logged, and in both cases the
        // name stays empty.
        if (!travel.getValue("Employee").isNull())
        {
        	// get Employee information
            employeeLink=travel.documentLinkValue("Employee");
            employeeLink.setAccessControl(false);
            try
            {
                employeeDoc=application.getDocument(employeeLink);
            }
            catch(AccessException ex1) {}
            catch(DatastoreException ex2){application.log(ex2);}

            if (employeeDoc!=null)
            {
                // Name becomes "FirstName Name"; with only a first name it keeps a trailing space.
                if (!employeeDoc.getValue("FirstName").isNull()) name=employeeDoc.stringValue("FirstName")+" ";
                if (!employeeDoc.getValue("Name").isNull()) name+=employeeDoc.stringValue("Name");
            }
        }
        DocumentLink projectLink=null;
        Document projectDoc=null;
        if (!travel.getValue("Project").isNull())
        {
        	//get project information
            projectLink=travel.documentLinkValue("Project");
            projectLink.setAccessControl(false);
            try
            {
                projectDoc=application.getDocument(projectLink);
            }
            catch(AccessException ex1) {}
            catch(DatastoreException ex2){application.log(ex2);}

            // The caption comes from the link, so projectID is set even when the project document
            // could not be loaded.
            projectID=application.getCaption(projectLink,false);
            if (projectDoc!=null)
            {  
                // The localized cost center wins; the raw string is used only when no localized
                // value comes back.
                costCenter=projectDoc.getLocalizedValue("CostCenter");
                if (costCenter == null) costCenter = projectDoc.stringValue("CostCenter");
            }
        }
        // With the Consulting module the project's cost center is dropped in favour of the
        // employee's own, or left empty when the employee or its cost center is missing.
        if (consultingModule != null) {
        	costCenter = "";
        	if (employeeDoc != null && !employeeDoc.getValue("CostCenter").isNull()) costCenter = employeeDoc.stringValue("CostCenter");
        }
        
        // Starts empty so the size check below still works when the travel has no
        // TravelProjectParts.
        Collection parts = new Collection(application);
        // Parts replace the single project caption. Each part caption gets "%" appended, and parts
        // are joined by ", " plus a line break (the control word \line in RTF, <br> in HTML).
        if (travel.hasValue("TravelProjectParts")) {
        	String newLine = useRTF ? "\\line " : "<br>";
        	parts = travel.collectionValue("TravelProjectParts");
        	if (parts.size() > 0) {
        		projectID = "";
        	}
        	for (int i = 0; i < parts.size(); i++) {
        		
        		// Example: parts captioned "Alpha" and "Beta" in HTML mode give "Alpha%,
        		// <br>Beta%"; no separator follows the last part.
        		projectID = projectID + application.getCaption(parts.get(i).documentLinkValue(), false) + "%";
        		if (i < parts.size() - 1) projectID = projectID + ", " + newLine;
        	}
        }
        // Only a single project caption is shortened, to its first 45 characters plus "..."; a
        // non-empty parts list is kept whole.
        if (parts.size() < 1 && projectID.length() > 45) {
        	projectID = projectID.substring(0, 45) + "...";
        }
        
        destination=travel.stringValue("Destination"); 
        // Destination and purpose are capped the same way; a null value passes through unchanged.
        if (destination != null && destination.length() > 45) destination = destination.substring(0, 45) + "...";
        purpose=travel.stringValue("Purpose");
        if (purpose != null && purpose.length() > 45) purpose = purpose.substring(0, 45) + "...";

        //calculate Hours
        travelBeginDate=travel.dateTimeValue("TimeBegin");
        travelEndDate=travel.dateTimeValue("TimeEnd");
        double nights=0;
        // Kept as a double; it enters the total only when FlatRateOvernightStay is set.
        nights=travel.intValue("NumberOvernightStay");
        
        // First-day block: measures departure up to the next midnight, or up to the end if that
        // comes first, and sorts it into the 8 or 14 hour band; with no begin date all first-day
        // figures stay zero.
        if (travelBeginDate!=null)
        {
            long msecs=0;
            // hh:mm is built by passing hour/100 and minute/100 to formatFraction, which yields
            // two digits of the fraction, so 9:05 gives 0.09 and 0.05, printed as "09:05".
            Value hours=new Value(travelBeginDate.get(Calendar.HOUR_OF_DAY));
            Value minutes=new Value(travelBeginDate.get(Calendar.MINUTE));
            travelBegin=travelBeginDate.getDateString();
            // get time in format "hh:mm"
            travelBeginHour=formatFraction(hours.doubleValue()/100)+":"
                        +formatFraction(minutes.doubleValue()/100);

            // midnight becomes 00:00 of the day after departure.
            DateTime midnight=new DateTime(travelBeginDate.getTime().getTime());
            midnight.set(Calendar.HOUR_OF_DAY,0);
            midnight.set(Calendar.MINUTE,0);
            midnight.set(Calendar.SECOND,0);
            midnight.set(Calendar.MILLISECOND,0);
            midnight.add(Calendar.DAY_OF_YEAR, 1);

            // calc the hours for the first day
            if (travelEndDate==null || travelEndDate.compare(midnight)>0)
            msecs=midnight.getTime().getTime()-travelBeginDate.getTime().getTime();
            else msecs=travelEndDate.getTime().getTime()-travelBeginDate.getTime().getTime();

            // msecs / 3600000 is long division, so partial hours are dropped: 07:30 to midnight is
            // 16.5 h but counts as 16. A departure at exactly 00:00 yields 24, which fits neither
            // band and is counted as a full day below.
            double hoursDbl=msecs/(60*60*1000);
            if (hoursDbl>=14.0 && hoursDbl<24.0)
            travelling14Hours++;
            else if (hoursDbl>=8.0 && hoursDbl<14.0)
            travelling08Hours++;

            // count the full days in between
            DateTime pointer=new DateTime(midnight.getTime().getTime());
            // pointer starts at the midnight that closes the first day after departure; each
            // further midnight not later than the end adds a full day. Example: Mon 08:00 to Thu
            // 18:00 checks Wed 00:00 and Thu 00:00, giving two full days (Tue, Wed).
            pointer.add(Calendar.DAY_OF_YEAR, 1);
            while (travelEndDate!=null && pointer.compare(travelEndDate)<=0)
            {
                travelling24Hours++;
                pointer.add(Calendar.DAY_OF_YEAR,1);
            }
            // Only a partial first day reports its hours. Without an end date the loop never runs
            // and only first-day figures are set.
            if (hoursDbl<24.0) hoursFirstDay=new Value(hoursDbl).intValue();
            else travelling24Hours++;
        }
        // Last-day block: counts hours from the end day's midnight to arrival, but only when
        // arrival lies after the midnight closing the departure day, so a one-day trip leaves
        // hoursLastDay at 0 and keeps its hours on the first day.
        if (travelEndDate!=null)
        {
            long msecs=0;
            Value hours=new Value(travelEndDate.get(Calendar.HOUR_OF_DAY));
            Value minutes=new Value(travelEndDate.get(Calendar.MINUTE));
            travelEnd=travelEndDate.getDateString();
            travelEndHour=formatFraction(hours.doubleValue()/100)+":"
                        +formatFraction(minutes.doubleValue()/100);

            // Uses the departure day when known, otherwise the end date's own day; in that case
            // the end can never pass the next midnight and the last-day figures stay zero.
            DateTime midnight=new DateTime((travelBeginDate!=null ? travelBeginDate : travelEndDate).getTime().getTime());
            midnight.set(Calendar.MINUTE,0);
            midnight.set(Calendar.SECOND,0);
            midnight.set(Calendar.HOUR_OF_DAY,0);
            midnight.set(Calendar.MILLISECOND,0);
            midnight.add(Calendar.HOUR_OF_DAY,24);
            double hoursDbl=0;

            // check if the trip extends over midnight
            if (travelEndDate.compare(midnight)>0)
            {
                midnight=new DateTime(travelEndDate.getTime().getTime());
                midnight.set(Calendar.MINUTE,0);
                midnight.set(Calendar.SECOND,0);
                midnight.set(Calendar.HOUR_OF_DAY,0);
                midnight.set(Calendar.MILLISECOND,0);
                msecs=travelEndDate.getTime().getTime()-midnight.getTime().getTime();
                // Whole hours again: arrival at 18:45 gives 18 and a 14-hour day, arrival at 07:59
                // gives 7 and no band.
                hoursDbl=msecs/(60*60*1000);
                //check 8h and 14h trips
                if (hoursDbl>=14.0 && hoursDbl<24.0)
                travelling14Hours++;
                else if (hoursDbl>=8.0 && hoursDbl<14.0)
                travelling08Hours++;
            }
            // convert number of hours in int
            hoursLastDay=new Value(hoursDbl).intValue();
        }


        travelTemplate.replace("ReiseID",travelID);
        travelTemplate.replace("Name", name);
        travelTemplate.replace("Projekt", projectID);	 
        travelTemplate.replace("Kostenstelle", costCenter);
        travelTemplate.replace("Reiseziel", destination);
        travelTemplate.replace("Reiseanlass", purpose);
        travelTemplate.replace("ReisebeginnDatum",travelBegin);
        travelTemplate.replace("ReisebeginnUhrzeit",travelBeginHour);
        travelTemplate.replace("ReiseendeDatum",travelEnd);
        travelTemplate.replace("ReiseendeUhrzeit",travelEndHour);
        // StundenErsterTag and StundenLetzterTag carry partial-day hours; AnzahlGanzeTage the full
        // days, including a departure day of exactly 24 hours.
        travelTemplate.replace("StundenErsterTag", new Value(hoursFirstDay).stringValue());
        travelTemplate.replace("StundenLetzterTag", new Value(hoursLastDay).stringValue());
        travelTemplate.replace("AnzahlGanzeTage", toString(travelling24Hours));
        String notInvoicedDestinations = "";
        String billingTypeProject = "";
        String billingTypeTravel = "";
        
        
        // Abrechnungstext
        if( projectDoc != null && projectDoc.hasValue("NotInvoicedDestinations") ){
        	// Billing texts are filled only when the project has a NotInvoicedDestinations field.
        	// Excluded destinations come from the top project when there is one, otherwise from
        	// the project itself, while billing types come from the travel and the direct project.
        	Project projectUtil = new Project( projectDoc );
    		Document topProjectDoc = null;
        	topProjectDoc = projectUtil.getTopProject();
        	
        	// Abrechnungsart
        	if( travel.hasValue("BillingType") && !travel.getValue("BillingType").isNull() ) {
        		
        		// Billing types are printed as captions of the Value.BillingType list, not as raw
        		// keys.
        		billingTypeTravel = application.getCaption( "Value.BillingType", travel.stringValue("BillingType"));
        	}
        	if( projectDoc.hasValue("BillingType") && !projectDoc.getValue("BillingType").isNull() ) {
        		billingTypeProject = application.getCaption( "Value.BillingType", projectDoc.stringValue("BillingType"));
        	}
        	// Nichtreiseziele
        	if( topProjectDoc != null ) {
        		if( !topProjectDoc.getValue("NotInvoicedDestinations").isNull() ) {
        			notInvoicedDestinations = topProjectDoc.stringValue("NotInvoicedDestinations");
        		}
        	} else {
        		if( !projectDoc.getValue("NotInvoicedDestinations").isNull() ) {
        			notInvoicedDestinations = projectDoc.stringValue("NotInvoicedDestinations");
        		}
        	}
        	travelTemplate.replace("AbrechnungsartReise", billingTypeTravel);
        	travelTemplate.replace("AbrechnungsartProjekt", billingTypeProject);
        	travelTemplate.replace("NichtReisezieleProjekt", notInvoicedDestinations);
        }
        
        // Numbers
        String distance="";
        double distanceDbl=0;
        String distanceFlatRate="";
        
        Vector driveReceipts=new Vector();
        Vector travelReceipts=new Vector();
        Vector miscReceipts=new Vector();

        String driveFlatRateDM="";
        String driveFlatRatePF="";
        String driveReceiptDM="";
        String driveReceiptPF="";
        String travelReceiptDM="";
        String travelReceiptPF="";
        
        // Projectile supplies the config for the per-kilometre and passenger rates and the meal
        // rates, plus the current user and default currency; without a config all those rates stay
        // 0.
        Projectile projectile = (Projectile)application.getData("Projectile");
        Document config = projectile.getConfig();
        double rate = 0;
        double vehicleRate = 0;
        double passengerFlatRate = 0;
        if( config != null ) {
        	rate = config.doubleValue( "DistanceFlatRateInternal" );
        	passengerFlatRate = config.doubleValue( "DistanceFlatRatePassenger" );
        }
	    //Driverflatrate 
        Collection drives = travel.collectionValue("Drives");
        // Each linked drive adds its Distance to distanceDbl; a drive that fails to load goes to
        // handleException and is skipped.
        for( int i = 0; i < drives.size(); i++ ) {
	    	
	        // get Drives -> get CarCharacteristic
	    	Value driveKey = new Value( drives.get(i).documentLinkValue() );
			DocumentLink link = driveKey.documentLinkValue();
			
			Document driveDoc=null;
			try
			{ driveDoc=application.getDocument( link ); }
			catch(DatastoreException ex) {
				application.handleException(ex);
			}
			catch(AccessException ex) {
				application.handleException(ex);
			}
			
			if(driveDoc != null ) {
				distance = driveDoc.stringValue("Drive");
				distanceDbl=distanceDbl + driveDoc.doubleValue("Distance");
				
				// rate from the vehicle of the first drive
				if( i == 0 ) {
					// Only the vehicle of the first drive sets a rate, and only if that first
					// drive loaded; all drives are then priced at that one rate.
					Value vehicleKey = new Value( driveDoc.documentLinkValue("CarCharacteristic") );
					link = vehicleKey.documentLinkValue();
			
					Document vehicleDoc=null;
					try
					{ vehicleDoc=application.getDocument( link ); }
					catch(DatastoreException ex) {
						application.handleException(ex);
					}
					catch(AccessException ex) {
						application.handleException(ex);
					}
			
					if(vehicleDoc != null ) {
						vehicleRate = vehicleDoc.doubleValue("Price");
					}
				}
			}  
        }
        
		// A vehicle price above zero overrides the configured rate, which is then rounded to
		// cents. Example: 120 km at 0.30 gives 36.00, printed as whole part "36" and fraction
		// "00".
		if( vehicleRate > 0 ) rate = vehicleRate;
		rate = Value.round(rate, 2);
		double distancePrice = distanceDbl * rate;
		overallSum += distancePrice;
		
        // Like the other amounts, the cost is split into a whole part (toInt) and a two-digit
        // fraction (formatFraction) for the Mark and Pfennig placeholders.
        driveFlatRateDM=toString(toInt(distancePrice));
        driveFlatRatePF=formatFraction(distancePrice);
        
        double driveReceiptsSum=0.0;
        double travelReceiptsSum=0.0;
        double miscReceiptsSum=0.0;
        double amountsNotReimbursed = 0.0;
        
        // get Receipts -> get Receipt
        Collection receipts = travel.collectionValue("Receipts");
        
        // Each receipt is loaded once, sorted into the drive, travel or misc list and added to the
        // matching subtotal; the lists are reused later to print one entry per receipt.
        for( int i = 0; i < receipts.size(); i++ ) {
        	
        	Value receiptKey = new Value( receipts.get(i).documentLinkValue() );
			DocumentLink link = receiptKey.documentLinkValue();
			
			
			Document receiptDoc=null;
			try
			{ receiptDoc=application.getDocument( link ); }
			catch(DatastoreException ex) {
				application.handleException(ex);
			}
			catch(AccessException ex) {
				application.handleException(ex);
			}
			
			if( receiptDoc != null ) {
				// Sorting is by substring of the cost caption, in order: a caption containing
				// "Fahrtkosten" counts as a drive receipt even if it also contains "Reisekosten";
				// anything matching neither goes to misc.
				String cost=application.getCaption(receiptDoc.documentLinkValue("Cost"), false);
				// sort driveReceipts, receipts and misReceipts in different Vectors
				if(cost.indexOf("Fahrtkosten")>-1) {
					Value v=receiptDoc.getValue("AmountTotal");
					v.round(2);
					// The amount is rounded to two decimals, printed and read back, so subtotals
					// add cent-rounded values rather than raw AmountTotal.
					String receiptAmount=StringUtils.printPrecision(v.doubleValue(), 2);
						
					driveReceipts.addElement(receiptDoc);
					driveReceiptsSum=driveReceiptsSum+toDouble(receiptAmount);

				}
							 
				else if(cost.indexOf("Reisekosten")>-1) {
		
					Value v=receiptDoc.getValue("AmountTotal");
					v.round(2);
					   
					String receiptAmount=StringUtils.printPrecision(v.doubleValue(), 2);
					travelReceipts.addElement(receiptDoc);
					travelReceiptsSum=travelReceiptsSum+toDouble(receiptAmount);
				} 
				else {
					Value v=receiptDoc.getValue("AmountTotal");
					v.round(2);
					   
					String receiptAmount=StringUtils.printPrecision(v.doubleValue(), 2);
					miscReceipts.addElement(receiptDoc);
					miscReceiptsSum=miscReceiptsSum+toDouble(receiptAmount);
				}
				// Under the Consulting module, receipts paid by a method other than the configured
				// AdvancePaymentMethod count as not reimbursed. Receipts without a payment method,
				// or a config without that method, add nothing; the unrounded AmountTotal is used
				// here.
				if( consultingModule != null ) {
					Document consultingConfig = ((DocumentBasedConsultingConfig)consultingModule.getConfig()).getDocument();
					if( consultingConfig.hasValue("AdvancePaymentMethod") && !consultingConfig.getValue("AdvancePaymentMethod").isNull() ) {
						String paymentMethod = consultingConfig.stringValue("AdvancePaymentMethod");
						if( receiptDoc.hasValue("PaymentMethod") && !receiptDoc.getValue("PaymentMethod").isNull() && !receiptDoc.stringValue("PaymentMethod").equals( paymentMethod ) ) {
							amountsNotReimbursed += receiptDoc.doubleValue("AmountTotal");
						}
					}
				}
			}
		}

        overallSum += driveReceiptsSum;
        overallSum += travelReceiptsSum;
        overallSum += miscReceiptsSum;

        
        String passengers=travel.stringValue("PassengerName");
        int passengerNumber=travel.intValue("PassengerNumber");
        // Passenger supplement = passenger rate × total distance × passenger count, e.g. 0.02 ×
        // 120 km × 2 = 4.80; it is added to the total and printed in three forms.
        overallSum += passengerFlatRate * distanceDbl * passengerNumber;
        travelTemplate.replace("MitfahrerBetrag",StringUtils.printPrecision(passengerFlatRate*distanceDbl*passengerNumber,2));
        travelTemplate.replace("MitfahrerBetragDM",toString(toInt(passengerFlatRate*distanceDbl*passengerNumber)));
        travelTemplate.replace("MitfahrerBetragPF",formatFraction(passengerFlatRate*distanceDbl*passengerNumber));
        travelTemplate.replace("Mitfahrer", passengers);

        travelTemplate.replace("PauschalBetrag", StringUtils.printPrecision(distanceDbl*rate,2));
        travelTemplate.replace("PauschalBetragMark", driveFlatRateDM);
        travelTemplate.replace("PauschalBetragPfennig", driveFlatRatePF);
        // Kilometer and KilometerPauschale are printed through Value.stringValue, without fixed
        // decimals.
        travelTemplate.replace("Kilometer", toString(distanceDbl));
        travelTemplate.replace("KilometerPauschale",toString(rate));
        
        driveReceiptDM=toString(toInt(driveReceiptsSum));
        driveReceiptPF=formatFraction(driveReceiptsSum);
        
        travelTemplate.replace("BelegeBetrag", StringUtils.printPrecision(driveReceiptsSum,2));
        travelTemplate.replace("BelegeBetragMark", driveReceiptDM);
        travelTemplate.replace("BelegeBetragPfennig", driveReceiptPF);
        	// show receipt for "fahrtkosten"
        for (int drIndex=0;drIndex<driveReceipts.size();drIndex++)
		{
			// One set of Fahrtkosten placeholders per drive receipt; the description starts with
			// the Receipt field and a space unless the Consulting module is present.
			Document receiptDoc=(Document)driveReceipts.elementAt(drIndex);
			String receiptDescription="";
			double receiptAmount=0.0;
			
			if( consultingModule == null ) receiptDescription = receiptDoc.stringValue("Receipt") + " ";
			if (!receiptDoc.getValue("Description").isNull())
	        {
				receiptDescription=receiptDescription+receiptDoc.stringValue("Description");
	        }
			if (!receiptDoc.getValue("AmountTotal").isNull())
	        {
				receiptAmount=receiptDoc.doubleValue("AmountTotal");
	        }
			
			// Only the first entry carries the section title; later ones get a blank title.
			if (drIndex<1) travelTemplate.replacePosition("Fahrtkosten","Titel","1.2 nach Belegen: ");
			else travelTemplate.replacePosition("Fahrtkosten","Titel"," ");
			// A suffix such as " (7%)" or an empty string; see getVAT.
			String VAT = getVAT(receiptDoc);

			travelTemplate.replacePosition("Fahrtkosten","Beleg", receiptDescription);
			travelTemplate.replacePosition("Fahrtkosten","Betrag", StringUtils.printPrecision(receiptAmount,2));
			travelTemplate.replacePosition("Fahrtkosten","MwSt", VAT);
		}
			// if no deposits for "Fahrtkosten" are available
		if (driveReceipts.size()<1) {
			// Without drive receipts the title is still written once, with blank receipt, amount
			// and VAT.
			travelTemplate.replacePosition("Fahrtkosten","Titel","1.2 nach Belegen: ");
			travelTemplate.replacePosition("Fahrtkosten","Beleg"," ");
			travelTemplate.replacePosition("Fahrtkosten","Betrag"," ");
			travelTemplate.replacePosition("Fahrtkosten","MwSt", " ");
		}
        travelReceiptDM=toString(toInt(travelReceiptsSum));
        travelReceiptPF=formatFraction(travelReceiptsSum);
        
        travelTemplate.replace("UebernachtungBelege", StringUtils.printPrecision(travelReceiptsSum,2));
        travelTemplate.replace("UebernachtungBelegeMark", travelReceiptDM);
        travelTemplate.replace("UebernachtungBelegePfennig", travelReceiptPF);

        String overNightDM="";
        String overNightPF="";
        double allowance24=0.0;
        double allowance14=0.0;
        double allowance08=0.0;
        double travelFlatRate=0.0;

        // Tagespauschalen und Uebernachtungspauschale aus der verknuepften Pauschale
        if (travel.getValue("FlatRate").documentLinkValue()!=null)
        {
            Document flatRate;
            try
            {
                // Daily allowances and the overnight rate come from the linked FlatRate document;
                // a DataNotFoundException leaves all four at 0 silently, while other failures go
                // to handleException.
                flatRate=application.getDocument(travel.getValue("FlatRate").documentLinkValue());
                allowance24=flatRate.getValue("DailyAllowance24Internal").doubleValue();
                allowance14=flatRate.getValue("DailyAllowance14Internal").doubleValue();
                allowance08=flatRate.getValue("DailyAllowance08Internal").doubleValue();
                travelFlatRate=flatRate.getValue("OvernightStayInternal").doubleValue();
            }
            catch(DataNotFoundException ex) {}
            catch(DatastoreException ex1) {application.handleException(ex1);}
            catch(AccessException ex2){application.handleException(ex2);}
        }
        
        // Nights count toward the overnight flat amount only when FlatRateOvernightStay is set;
        // e.g. 3 nights at 20.00 add 60.00, otherwise nothing.
        boolean flatRateOvernightStay=travel.booleanValue("FlatRateOvernightStay");
        double flatRateNights=0.0;
        if (flatRateOvernightStay) flatRateNights=nights;
        // amount for "uebernachtung"
        overallSum += travelFlatRate * flatRateNights;

        // UebernachtungPauschal receives the night count and NaechtePauschal the per-night rate.
        travelTemplate.replace("UebernachtungPauschal", toString(flatRateNights));
        travelTemplate.replace("NaechtePauschal", StringUtils.printPrecision(travelFlatRate,2));
        overNightDM=toString(toInt(travelFlatRate*flatRateNights));
        overNightPF=formatFraction(travelFlatRate*flatRateNights);
        travelTemplate.replace("UebernachtungBetrag",StringUtils.printPrecision(travelFlatRate*flatRateNights,2));
        travelTemplate.replace("UebernachtungBetragMark",overNightDM);
        travelTemplate.replace("UebernachtungBetragPfennig",overNightPF);
        
        // Receipt for "uebernachtungen"
        for (int i=0;i<travelReceipts.size();i++)
		{
			// Same entry pattern as the drive receipts, filling the Reisekosten block with its own
			// title.
			Document receiptDoc=(Document)travelReceipts.elementAt(i);
			String receiptDescription="";
			double receiptAmount=0.0;
			//get description
			if( consultingModule == null ) receiptDescription = receiptDoc.stringValue("Receipt") + " ";
			if (!receiptDoc.getValue("Description").isNull())
	        {
				receiptDescription=receiptDescription+receiptDoc.stringValue("Description");
	        }
	
			if (!receiptDoc.getValue("AmountTotal").isNull())
	        {
				receiptAmount=receiptDoc.doubleValue("AmountTotal");
	        }
			// adjustment of the title for the deposits at the first line
			if (i<1) travelTemplate.replacePosition("Reisekosten","Titel","2.2 nach Belegen: Nr:");
			else travelTemplate.replacePosition("Reisekosten","Titel"," ");
			String VAT = getVAT(receiptDoc);
			travelTemplate.replacePosition("Reisekosten","Beleg", receiptDescription);
			travelTemplate.replacePosition("Reisekosten","Betrag", StringUtils.printPrecision(receiptAmount,2));
			travelTemplate.replacePosition("Reisekosten","MwSt", VAT);
			
			
		}
			// if no receipts are available
		if (travelReceipts.size()<1) {
			travelTemplate.replacePosition("Reisekosten","Titel","2.2 nach Belegen: Nr:");
			travelTemplate.replacePosition("Reisekosten","Beleg"," ");
			travelTemplate.replacePosition("Reisekosten","Betrag"," ");
			travelTemplate.replacePosition("Reisekosten","MwSt"," ");
		}	

        
        // Overnight total = travel receipts plus the overnight flat amount.
        travelTemplate.replace("UebernachtungenSumme", StringUtils.printPrecision(travelReceiptsSum+travelFlatRate*flatRateNights,2));

        // amount for flatratemeal
        String allowancePrice24DM="";
        String allowancePrice24PF="";
        String allowancePrice14DM="";
        String allowancePrice14PF="";
        String allowancePrice08DM="";
        String allowancePrice08PF="";
        
        // Allowance per band = rate × days in that band; e.g. 2 full days at 24.00 plus one
        // 14-hour day at 12.00 add 60.00.
        overallSum += allowance24 * travelling24Hours;
        overallSum += allowance14 * travelling14Hours;
        overallSum += allowance08 * travelling08Hours;
        
        travelTemplate.replace("24StundenAbwesenheit", toString(travelling24Hours));
        travelTemplate.replace("14StundenAbwesenheit", toString(travelling14Hours));
        travelTemplate.replace("8StundenAbwesenheit", toString(travelling08Hours));
        // Absence hours = first-day hours + last-day hours + 24 per full day; Mon 08:00 to Thu
        // 18:00 gives 16 + 18 + 48 = 82h.
        travelTemplate.replace("StundenAbwesenheit", toString(hoursFirstDay+hoursLastDay
					+travelling24Hours*24) + "h");
        travelTemplate.replace("24StundenPauschale", StringUtils.printPrecision(allowance24,2));
        travelTemplate.replace("14StundenPauschale",  StringUtils.printPrecision(allowance14,2));
        travelTemplate.replace("8StundenPauschale", StringUtils.printPrecision(allowance08,2));
        allowancePrice24DM=toString(toInt(allowance24*travelling24Hours));
        allowancePrice24PF=formatFraction(allowance24*travelling24Hours);
        allowancePrice14DM=toString(toInt(allowance14*travelling14Hours));
        allowancePrice14PF=formatFraction(allowance14*travelling14Hours);
        allowancePrice08DM=toString(toInt(allowance08*travelling08Hours));
        allowancePrice08PF=formatFraction(allowance08*travelling08Hours);
        // Same amount already added to overallSum above; here it is only printed.
        double allowanceSum= allowance24*travelling24Hours+allowance14*travelling14Hours
                            +allowance08*travelling08Hours;
        
        travelTemplate.replace("Verpflegung24Stunden", StringUtils.printPrecision(allowance24*travelling24Hours,2));
        travelTemplate.replace("Verpflegung24StundenMark", allowancePrice24DM);
        travelTemplate.replace("Verpflegung24StundenPfennig", allowancePrice24PF);
        travelTemplate.replace("Verpflegung14Stunden", StringUtils.printPrecision(allowance14*travelling14Hours,2));
        travelTemplate.replace("Verpflegung14StundenMark", allowancePrice14DM);
        travelTemplate.replace("Verpflegung14StundenPfennig", allowancePrice14PF);
        travelTemplate.replace("Verpflegung8Stunden", StringUtils.printPrecision(allowance08*travelling08Hours,2));
        travelTemplate.replace("Verpflegung8StundenMark", allowancePrice08DM);
        travelTemplate.replace("Verpflegung8StundenPfennig", allowancePrice08PF);
        travelTemplate.replace("VerpflegungStunden", StringUtils.printPrecision(allowanceSum,2));
        
        
        // miscReceipts for sonstigekosten
        for (int i=0;i<miscReceipts.size();i++)
        {
            Document receiptDoc=(Document)miscReceipts.elementAt(i);
			// Misc receipts fill the BelegeSonst block; the first entry gets the "Belege:" label,
			// later ones a blank one.
			if (i==0) travelTemplate.replacePosition("BelegeSonst","TextBeleg","Belege:");
			else travelTemplate.replacePosition("BelegeSonst","TextBeleg"," ");
			
			String receiptDescription="";
			double receiptAmount=0.0;
			if( consultingModule == null ) receiptDescription = receiptDoc.stringValue("Receipt") + " ";
			if (!receiptDoc.getValue("Description").isNull())
	        {
				receiptDescription=receiptDescription+receiptDoc.stringValue("Description");
	        }
	
			if (!receiptDoc.getValue("AmountTotal").isNull())
	        {
			receiptAmount=receiptDoc.doubleValue("AmountTotal"); 
	        }
			String VAT = getVAT(receiptDoc);
			travelTemplate.replacePosition("BelegeSonst","Sonstkosten",receiptDescription);
			travelTemplate.replacePosition("BelegeSonst","MedSum", StringUtils.printPrecision(receiptAmount,2));
			travelTemplate.replacePosition("BelegeSonst","MwSt",VAT);
		}
		if (miscReceipts.size()<1) {
			travelTemplate.replacePosition("BelegeSonst","TextBeleg","Belege:");
			travelTemplate.replacePosition("BelegeSonst","Sonstkosten"," ");
			// With no misc receipts the amount shows "0,00" rather than a blank.
			travelTemplate.replacePosition("BelegeSonst","MedSum","0,00");
			travelTemplate.replacePosition("BelegeSonst","MwSt"," ");
		}
		
        int breakfastNumber=0;
        int breakfastHotelNumber=0;
        int lunchNumber=0;
        int dinnerNumber=0;
        
        double breakfastRate=0;
        double breakfastHotelRate=0;
        double lunchRate=0;
        double dinnerRate=0;
        
        if (config!=null)
        {
            // Meal rates are cent-rounded; BreakfastHotel is optional in the config and stays 0
            // when absent.
            breakfastRate=Value.round(config.doubleValue("Breakfast"),2);
            if (config.hasValue("BreakfastHotel"))
                breakfastHotelRate=Value.round(config.doubleValue("BreakfastHotel"),2);
            lunchRate=Value.round(config.doubleValue("Lunch"),2);
            dinnerRate=Value.round(config.doubleValue("Dinner"),2);
        }

        double breakfastSum=0.0;
        double breakfastHotelSum=0.0;
        double lunchSum=0.0;
        double dinnerSum=0.0;

        double mealSum=0.0;
        	
        Collection foods = travel.collectionValue("Foods");
        for( int i = 0; i < foods.size(); i++ ) {
        	
        	Value foodKey = new Value( foods.get(i).documentLinkValue() );
			DocumentLink link = foodKey.documentLinkValue();

			Document foodDoc=null;
			try
			{ foodDoc=application.getDocument( link ); }
			catch(DatastoreException ex) {
				application.handleException(ex);
			}
			catch(AccessException ex) {
				application.handleException(ex);
			}
			
			if( foodDoc != null ) {
				
				Value foodCost = foodDoc.getValue("FoodCost");
				int number = foodDoc.intValue("Number");
				// Each food entry adds its Number to the first of Breakfast, BreakfastHotel, Lunch
				// or Dinner whose comparison with FoodCost succeeds; an entry matching none is not
				// counted.
				if (foodCost.compareTo((byte)0, new Value("Breakfast") ) )
                breakfastNumber+=number;
				else if ( foodCost.compareTo((byte)0, new Value("BreakfastHotel") ) )
                breakfastHotelNumber+=number;
				else if (foodCost.compareTo((byte) 0, new Value("Lunch")))
                lunchNumber+=number;
				else if (foodCost.compareTo((byte) 0, new Value("Dinner")))
                dinnerNumber+=number;

			}
		}
        
        // Meal sums are rate × count; they are printed, but only the hotel breakfast can change
        // overallSum.
        breakfastSum=breakfastRate*breakfastNumber;
        breakfastHotelSum=breakfastHotelRate*breakfastHotelNumber;
        lunchSum=lunchRate*lunchNumber;
        dinnerSum=dinnerRate*dinnerNumber;
        
        // mealSum and GesamtAnzahl leave out hotel breakfast.
        mealSum=breakfastSum+lunchSum+dinnerSum;

        travelTemplate.replace("FruehstueckAnzahl", toString(breakfastNumber));
        travelTemplate.replace("FruehstueckSumme", toString(breakfastSum,2));
        travelTemplate.replace("Fruehstueck", StringUtils.printPrecision(breakfastSum,2));
        travelTemplate.replace("FruehstueckDM", toString(toInt(breakfastSum)));
        travelTemplate.replace("FruehstueckPF", formatFraction(breakfastSum));
        
        double hourFlatSum=allowance24*travelling24Hours;
        hourFlatSum+=allowance14*travelling14Hours;
        hourFlatSum+=allowance08*travelling08Hours;

        // Hotel breakfasts are deducted only when the daily allowances exceed their sum, and are
        // then printed as a negative amount; e.g. allowances of 60.00 against two breakfasts at
        // 4.80 deduct 9.60. Otherwise the hotel-breakfast fields show zero.
        if (hourFlatSum>breakfastHotelSum) {
        	
        	travelTemplate.replace("FruehstHotelAnzahl", toString(breakfastHotelNumber));
        	travelTemplate.replace("FruehstHotelSumme", toString(breakfastHotelSum,2));
        	travelTemplate.replace("FruehstHotel", StringUtils.printPrecision(0 - breakfastHotelSum,2));
        	overallSum = overallSum - breakfastHotelSum;
        	
        } else {
        	
        	travelTemplate.replace("FruehstHotelAnzahl", toString(0));
            travelTemplate.replace("FruehstHotelSumme", toString(0.0,2));
            travelTemplate.replace("FruehstHotel", StringUtils.printPrecision(0.0,2));
        } 
        

        travelTemplate.replace("MittagAnzahl", toString(lunchNumber));
        travelTemplate.replace("MittagSumme", toString(lunchSum,2));
        travelTemplate.replace("Mittag", StringUtils.printPrecision(lunchSum,2));
        travelTemplate.replace("MittagDM", toString(toInt(lunchSum)));
        travelTemplate.replace("MittagPF", formatFraction(lunchSum));

        travelTemplate.replace("AbendessenAnzahl", toString(dinnerNumber));
        travelTemplate.replace("AbendessenSumme", toString(dinnerSum,2));
        travelTemplate.replace("Abendessen", StringUtils.printPrecision(dinnerSum,2));
        travelTemplate.replace("AbendessenDM", toString(toInt(dinnerSum)));
        travelTemplate.replace("AbendessenPF", formatFraction(dinnerSum));
        
        travelTemplate.replace("FruehstueckSB", toString(breakfastRate,2));
        travelTemplate.replace("FruehstHotelSB", toString(breakfastHotelRate,2));
        travelTemplate.replace("MittagSB", toString(lunchRate,2));
        travelTemplate.replace("AbendessenSB", toString(dinnerRate,2));
        
        
        travelTemplate.replace("GesamtAnzahl", toString(breakfastNumber + lunchNumber + dinnerNumber));
        travelTemplate.replace("SummeMahlzeit", StringUtils.printPrecision(mealSum,2));
        travelTemplate.replace("SummeMahlzeitDM", toString(toInt(mealSum)));
        travelTemplate.replace("SummeMahlzeitPF", formatFraction(mealSum));

        // The currency label is the default currency's PrintConstant field.
        String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
        travelTemplate.replace("Waehrung", printConstant);

        String overallSumDM=toString(toInt(overallSum));
        String overallSumPF=formatFraction(overallSum);
        
        travelTemplate.replace("SummeReisekosten", StringUtils.printPrecision(overallSum,2));
        travelTemplate.replace("SummeReisekostenMark", overallSumDM);
        travelTemplate.replace("SummeReisekostenPfennig", overallSumPF);

        // Without the Consulting module amountsNotReimbursed stays 0, so SummeBezahlt shows 0.00
        // and SummeZurueck equals the total.
        travelTemplate.replace("SummeBezahlt", StringUtils.printPrecision(amountsNotReimbursed,2));
        travelTemplate.replace("SummeZurueck", StringUtils.printPrecision( overallSum - amountsNotReimbursed,2));
        
        String checked = "";
        
        // Geprueft shows "ja" only for the exact value "checked and confirmed".
        if( travel.hasValue("TravelChecked") && !travel.getValue("TravelChecked").isNull() && travel.stringValue("TravelChecked").equals( "checked and confirmed"  ) ) {
        	
        	checked = "ja";   
        }
        travelTemplate.replace("Geprueft", checked);
        
        if( travel.hasValue("TravelAdvanceAmount") ) {
        	
        	
        	// Payout = total minus advance; e.g. 250.00 total with a 100.00 advance prints 150.00.
        	double advanceAmount = travel.doubleValue("TravelAdvanceAmount");
        	double reimbursement = travel.doubleValue("ReimbursementAmount");
        	
        	travelTemplate.replace("Vorschuss", StringUtils.printPrecision(advanceAmount,2) );
            travelTemplate.replace("Auszahlung", StringUtils.printPrecision(overallSum - advanceAmount,2) );
        }
        if( travel.hasValue("Advance") ) {
        	
        	
        	// When the travel has both TravelAdvanceAmount and Advance, this block runs second and
        	// writes the same placeholders again.
        	double advanceAmount = travel.doubleValue("Advance");
        	
        	travelTemplate.replace("Vorschuss", StringUtils.printPrecision(advanceAmount,2) );
            travelTemplate.replace("Auszahlung", StringUtils.printPrecision(overallSum - advanceAmount,2) );
        }
        
        // Per-user output folder: spaces in the employee name become underscores, the name is
        // passed through purifyFileName, and the folder under ApplicationPath/charts is created if
        // missing.
        String userName=((Projectile)application.getData("Projectile")).getUser().stringValue("Employee");
        if (userName.indexOf(" ")>-1)
        userName=userName.replace(' ','_');

        userName=StringUtils.purifyFileName(userName);


        String pathName = application.getSystemProperty("ApplicationPath").stringValue()
                        +File.separatorChar
                        +"charts"
                        +File.separatorChar
                        +userName;

        (new File(pathName)).mkdirs();

        // The file name is TravelCost_ plus the purified travel ID, ending in .rtf or .html to
        // match the template type.
        String printName=travel.stringValue("Travel");
        printName=StringUtils.purifyFileName(printName);

        String printFileName="";
        String url="";
        // The URL mirrors the file path below charts through the servlet's File handler; these
        // casts and the rewrite below require the application to be a ServletApplication and a
        // URLRewriter.
        if( useRTF ) { 
	        printFileName=application.getSystemProperty("ApplicationPath").stringValue()
	                        +"/charts/"
	                        +userName
	                        +"/TravelCost_"
	                        +printName
	                        +".rtf";
	        url=((ServletApplication)application).getServletURL()
	                            +"File?f=$charts/"
	                            +userName
	                            +"/TravelCost_"
	                            +printName
	                            +".rtf";
        } else {
        	printFileName=application.getSystemProperty("ApplicationPath").stringValue()
	                +"/charts/"
	                +userName
	                +"/TravelCost_"
	                +printName
	                +".html";
        
        	url=((ServletApplication)application).getServletURL()
	                    +"File?f=$charts/"
	                    +userName
	                    +"/TravelCost_"
	                    +printName
	                    +".html";
			
        }
 		url = ((URLRewriter)application).rewrite(url);
 		

        // print writes the filled template to printFileName along with the URL; the template is
        // finalized right after and not used again.
        travelTemplate.print(printFileName,url);
        travelTemplate.finalize();

			// zeige den Printoutput
        DownloadableFileset fileset = new DownloadableFileset("$charts/"+userName,(ServletApplication)application,false);
        // The fileset names the same folder and file just printed.
        fileset.add("TravelCost_"+printName+(useRTF ? ".rtf" : ".html"));
        
        FilesetView filesetView = new FilesetView((ServletApplication)application,
                                                application.getCaption("Application", "TravelExpenses"),
                                                fileset,
                                                "_new");
        
        // Only single-page calls open the download view; a failure to show goes to
        // handleException.
        if( printSinglePage ) {
        
	        try {
	            application.show(filesetView);
	        } catch( ApplicationException ex ) {
	            application.handleException(ex);
	        }
        }

        // Returns the file-system path of the written file, not the URL.
        return printFileName;
    }

    
    // two-digit fractional part of a figure
    protected static String formatFraction(double figure)
    {
        // Rounds to four places, splits off the integer part and keeps the cent-rounded remainder
        // times 100, padded to two characters; e.g. 36.05 gives 36 and 0.05, so 5 is padded to
        // "05", and a whole number gives "00".
        int number=toInt(Value.round(figure,4));
        double fraction=Value.round(figure,4)-number;
        fraction=Value.round(fraction,2);
        Value value=new Value(fraction*100);
        String string=value.stringValue();
        if (string.equals("0"))string="00";
        else if (string.length()<2) string="0"+string;
        return string;
    }

    protected static int toInt(String string)
    {
    int result=0;
    Value value=new Value(string);
    result=value.intValue();
    return result;
    }
    /**
     * Rounding to four places first brings residue such as 35.99999999 to 36 before the int
     * conversion.
     */
    protected static int toInt(double dbl)
    {
    int result=0;
    Value value=new Value(Value.round(dbl,4));
    result=value.intValue();
    return result;
    }
    protected static double toDouble(String string)
    {
    double result=0;
    Value value=new Value(string);
    result=value.doubleValue();
    return result;
    }
    protected static String toString(int intgr)
    {
    String result="";
    Value value=new Value(intgr);
    result=value.stringValue();
    return result;
    }
    /**
     * Prints through Value.stringValue with no fixed decimals, unlike the two-argument form.
     */
    protected static String toString(double dbl)
    {
    String result="";
    Value value=new Value(dbl);
    result=value.stringValue();
    return result;
    }
    protected static String toString(double dbl, int precision)
    {
    String result="";
    result=StringUtils.printPrecision(dbl,precision);
    return result;
    }

    /**
     * Returns a suffix like " (7%)" built from the TaxAmount of the receipt's linked ValueAddedTax
     * document, or an empty string when the receipt is null, has no VAT link, the VAT document
     * cannot be loaded or its TaxAmount is empty. The lookup runs with the link's access control
     * switched off; an AccessException is ignored and a DatastoreException logged.
     */
    protected static String getVAT(Document document)
    {
        String vat="";
        if(document!=null)
        {
            Application application=document.getApplication();
            if (!document.hasValue("ValueAddedTax") || document.getValue("ValueAddedTax").isNull())return vat;
            DocumentLink vatLink=document.documentLinkValue("ValueAddedTax");
            vatLink.setAccessControl(false);
            Document vatDoc=null;
            try
            {
                vatDoc=application.getDocument(vatLink);
            }
            catch(AccessException ex1) {}
            catch(DatastoreException ex2){application.log(ex2);}
            if (vatDoc==null||vatDoc.getValue("TaxAmount").isNull()) return vat;
            
            vat=" ("+vatDoc.stringValue("TaxAmount")+"%)";
        }
        return vat;
    }
   
}
