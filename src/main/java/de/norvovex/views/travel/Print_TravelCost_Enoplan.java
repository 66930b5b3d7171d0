/*
 * Builds a travel cost statement for one travel document by filling an RTF template and offering
 * the result for download. writeData loads the linked flat rate, employee and project documents.
 * It derives the catering allowance and the duration text from the hours that
 * Travel.getHoursAndFullDays reports. It then walks receipts, drives, the allowance rows, meals
 * and card deductions, writing six column values per row into the "Positionen" block while it adds
 * up gross and net sums. Header placeholders are filled after the rows, and the file is printed
 * into a per-user folder under ApplicationPath/charts, which is created first.
 */
package de.norvovex.views.travel;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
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

import de.norvovex.project.Drive;
import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.io.File;

/**
 * Offers printing of the travel cost statement using the template named by
 * the system property 'TravelCostTemplate'. The result is a downloadable
 * file.
 */
public class Print_TravelCost_Enoplan
{
    /**
     * The class has no fields, and writeData is static, so it does not need an instance.
     */
    public Print_TravelCost_Enoplan()
    {
    }
    
    /**
     * Fills and prints the statement for the given travel document. The application must also be a
     * ServletApplication and a URLRewriter, because it is cast to both near the end; otherwise a
     * ClassCastException is thrown after the file is prepared.
     */
    public static void writeData(Document travel, Application application)
    {
        // The Travel helper supplies the receipt and drive collections used further down.
        Travel travelUtil = new Travel(travel);
        
        Value template_ = application.getSystemProperty("TravelCostTemplate");
        String templateName = template_.stringValue();

        // The template path is ApplicationPath joined to the TravelCostTemplate property with the
        // platform separator; for example "/app" and "travel.rtf" give "/app/travel.rtf" on Unix.
        String templateName_ = application.getSystemProperty("ApplicationPath").
            stringValue()+ File.separatorChar + application.getSystemProperty(
                "TravelCostTemplate").stringValue();
                            
        TemplateReplacer template = new TemplateReplacer(templateName_);
            
        // This is the default topic; it becomes "Auslandsreise" only when a linked flat rate names
        // a country other than GERMANY.
        String topic = "Inlandsreise";

        String employeeName = "";
        String projectName = "";
        String weiterBerechnung = "nein";
        String costUnit = "";
        String travelPurpose = "";
        String travelRoute = "";
        String travelBegin = "";
        String travelEnd = "";
        String travelHoursDays = "";
        String travelFullDays = "";
        // nights stays 0 when NumberOvernightStay is empty, and that makes the overnight flat rate
        // 0 as well.
        double nights = 0.0;
        
        // These rates stay 0 unless the linked flat rate document supplies them, so a travel
        // without a flat rate gets no catering or overnight allowance.
        double overNightFlatRateAmount = 0;
        double all24 = 0.0;
        double all14 = 0.0;
        double all8 = 0.0;
        double catExpenses = all24; // Catering
        String travelAdvance = "";
        String travelSum = "";
        String travelSumVAT = "";
        String reimbursement = "";
        String accountHolder = "";
        String bankName = "";
        String bankCode = "";
        String accountNumber = "";
        

        // Tagessatz ermitteln
        Document flatRateDoc = null;
        // Every linked-document lookup in this method follows the same pattern: a
        // DatastoreException or AccessException goes to handleException and the document stays
        // null, so the dependent fields keep their defaults and printing goes on.
        if( !travel.getValue("FlatRate").isNull() ) 
        {
            DocumentLink flatRateLink = travel.documentLinkValue(
                "FlatRate");
            Document flatRate = null;
            if( flatRateLink != null )
            {
                try
                {
                    flatRate = application.getDocument(flatRateLink);
                }
                catch(DatastoreException ex)
                {
                    application.handleException(ex);
                }
                catch(AccessException ex)
                {
                    application.handleException(ex);
                }

                if(flatRate != null) 
                {
                    flatRateDoc = flatRate;
                }
            }

            if(flatRateDoc != null)
            {
                if(!flatRateDoc.getValue("Country").isNull())
                {
                    String country = flatRateDoc.stringValue("Country");
                    // The comparison ignores case through toUpperCase, so "Germany" and "germany"
                    // both keep the default topic; a null Country keeps it too.
                    if(!country.toUpperCase().equals("GERMANY"))
                    {
                        topic = "Auslandsreise";
                    }
                }
                // Each rate is read only when it is set; a missing rate adds 0 to the sums below.
                if(!flatRateDoc.getValue("OvernightStayInternal").isNull())
                {
                    overNightFlatRateAmount = flatRateDoc.doubleValue(
                        "OvernightStayInternal");
                }
                if(!flatRateDoc.getValue("DailyAllowance24Internal").isNull())
                {
                    all24 = flatRateDoc.doubleValue("DailyAllowance24Internal");
                }
                if(!flatRateDoc.getValue("DailyAllowance14Internal").isNull())
                {
                    all14 = flatRateDoc.doubleValue("DailyAllowance14Internal");
                }
                if(!flatRateDoc.getValue("DailyAllowance08Internal").isNull())
                {
                    all8 = flatRateDoc.doubleValue("DailyAllowance08Internal");
                }
            }   
        }
        
        // Employee name and bank account
        if(!travel.getValue("Employee").isNull())
        {
            // A missing link or a failed load leaves the employee name and all bank fields empty.
            DocumentLink empLink = travel.documentLinkValue("Employee");
            Document employeeDoc = null;
            if(empLink != null)
            {
                try
                {
                    employeeDoc = application.getDocument(empLink);
                }
                catch(DatastoreException ex)
                {
                    application.handleException(ex);
                }
                catch(AccessException ex)
                {
                    application.handleException(ex);
                }
                                 
                if(employeeDoc != null) 
                {
                    if(!employeeDoc.getValue("FirstName").isNull())
                    {
                        // The trailing space separates first and last name; without FirstName the
                        // text starts directly with Name, and with neither it stays empty.
                        employeeName = employeeDoc.stringValue("FirstName")+" ";
                    }
                    if(!employeeDoc.getValue("Name").isNull())
                    {
                        employeeName += employeeDoc.stringValue("Name");
                    }
                    // The account holder is always the employee's display name, not a separate
                    // bank field.
                    accountHolder = employeeName;
                    // hasValue is checked before getValue, so employee documents without bank
                    // fields leave the bank placeholders empty.
                    if(employeeDoc.hasValue("EmployeeBank") &&
                       !employeeDoc.getValue("EmployeeBank").isNull()) 
                    {
                        bankName = employeeDoc.stringValue("EmployeeBank");
                    }
                    if(employeeDoc.hasValue("EmployeeBankCode") &&
                       !employeeDoc.getValue("EmployeeBankCode").isNull()) 
                    {
                        bankCode = employeeDoc.stringValue("EmployeeBankCode");
                    }
                    if(employeeDoc.hasValue("EmployeeBankAccount") &&
                       !employeeDoc.getValue("EmployeeBankAccount").isNull()) 
                    {
                        accountNumber = employeeDoc.stringValue(
                            "EmployeeBankAccount");
                    }
                }
            }
        }

        if(!travel.getValue("Project").isNull()) 
        {
            // The project link is resolved in the same way; projectName and costUnit stay empty if
            // the link is missing or the load fails.
            DocumentLink projectLink = travel.documentLinkValue("Project");
            Document projectDoc = null;

            if(projectLink != null) 
            {
                try
                {
                    projectDoc = application.getDocument(projectLink);
                }
                catch(DatastoreException ex)
                {
                    application.handleException(ex);
                }
                catch(AccessException ex)
                {
                    application.handleException(ex);
                }
                    
                if(projectDoc != null) 
                {
                    // CostCenter is optional and guarded by hasValue, while the Project field is
                    // read as soon as the document is loaded.
                    projectName = projectDoc.stringValue("Project");
                    if(projectDoc.hasValue("CostCenter") && 
                       !projectDoc.getValue("CostCenter").isNull()) 
                    {
                        costUnit = projectDoc.stringValue("CostCenter");
                    }
                }
            }
        }

        // Anzahl Uebernachtungen
        if(!travel.getValue("NumberOvernightStay").isNull())
        {
            // It is stored as a double so it can be multiplied by the overnight rate directly.
            nights = (double)travel.intValue("NumberOvernightStay");
        }

        // The field must be present and true; otherwise the placeholder prints "nein".
        if(travel.hasValue("ChargeTravel") && 
           travel.booleanValue("ChargeTravel")) 
        {
            weiterBerechnung = "ja";
        }
        // Purpose and Destination fill the Anlass and Route placeholders and stay empty when
        // unset.
        if(!travel.getValue("Purpose").isNull()) 
        {
            travelPurpose = travel.stringValue("Purpose");
        }
        if(!travel.getValue("Destination").isNull()) 
        {
            travelRoute = travel.stringValue("Destination");
        }
        // A freshly built DateTime is the fallback, so an empty TimeBegin or TimeEnd still prints
        // a value instead of an empty string.
        DateTime travelBeginDate = new DateTime();
        DateTime travelEndDate = new DateTime();
        if(!travel.getValue("TimeBegin").isNull())
        {
            travelBeginDate = travel.dateTimeValue("TimeBegin");
        }
        if(!travel.getValue("TimeEnd").isNull())
        {
            travelEndDate = travel.dateTimeValue("TimeEnd");
        }

        travelBegin = travelBeginDate.toString();
        travelEnd = travelEndDate.toString();


        // Tagespauschale fuer An- und Abreisetag:
        //   24 Stunden:      all24
        //   14 - 23 Stunden: all14
        //    8 - 13 Stunden: all8
        // Dazu all24 fuer jeden vollen Tag.
        catExpenses = 0;
        // Index 0 holds the hours on the first day, index 1 the hours on the last day and index 2
        // the count of full days, as used below.
        int[] hoursAndDays = Travel.getHoursAndFullDays(travel);

        int hoursFirstDay = hoursAndDays[0];
        int hoursLastDay = hoursAndDays[1];
        int wholeDays = hoursAndDays[2];
        
        // Each end day falls into a band: exactly 24 hours adds all24, 14 to 23 adds all14, 8 to
        // 13 adds all8, and fewer than 8 adds nothing. With rates 24/12/6, 10 first-day hours, 16
        // last-day hours and 2 full days, the allowance is 6 + 12 + 2*24 = 66.
        if(hoursFirstDay == 24)
        {
            catExpenses += all24;
        }
        if(hoursFirstDay < 24 && hoursFirstDay >= 14)
        {
            catExpenses += all14;
        }
        else if(hoursFirstDay < 14 && hoursFirstDay >= 8)
        {
            catExpenses += all8;
        }

        if(hoursLastDay == 24)
        {
            catExpenses += all24;
        }
        if(hoursLastDay < 24 && hoursLastDay >= 14)
        {
            catExpenses += all14;
        }
        else if(hoursLastDay < 14 && hoursLastDay >= 8)
        {
            catExpenses += all8;
        }
        // Each full day between the two end days earns the 24-hour rate.
        catExpenses += (double)wholeDays * all24; // Catering fuer volle Tage

        // From here on the values feed only the duration text; catExpenses is already final, so
        // moving hours into days does not change the allowance.
        if(hoursFirstDay == 24) // Stundenberechnung
        {
            wholeDays++;
            hoursFirstDay = 0;
        }
        if(hoursLastDay == 24)
        {
            wholeDays++;
            hoursLastDay = 0;
        }
        // Leftover hours of both end days become one more day once they reach 24. In the example
        // above, 10 + 16 = 26 gives 3 full days, hoursFirstDay 2 and hoursLastDay 0, printed as "2
        // h" and "3" followed by the plural day caption.
        if(hoursFirstDay + hoursLastDay >= 24)
        {
            wholeDays++;
            hoursFirstDay = hoursFirstDay + hoursLastDay - 24;
            hoursLastDay = 0;
        }

        // The singular caption is used only for exactly one day; zero and several days both take
        // the plural.
        String dayUnit = application.getCaption("System", "DAYS");
        if(wholeDays == 1)
        {
            dayUnit = application.getCaption("System", "DAY");
        }

        travelHoursDays = new Value(hoursFirstDay+hoursLastDay).stringValue()+" h";
        travelFullDays = new Value(wholeDays).stringValue()+" "+dayUnit;

        //Vorschuss
        double advanceAmount = 0.0;
        // The advance is optional; without it the placeholder prints 0 with precision 2.
        if(travel.hasValue("Advance") && !travel.getValue(
            "Advance").isNull())
        {
            advanceAmount = travel.doubleValue("Advance");               
        }
        travelAdvance = StringUtils.printPrecision(advanceAmount,2);

        // Column values default to a single space, and the same space is used below for every
        // blank cell.
        String numberTable = " ";
        String dateTable = " ";
        String costTable = " ";
        String netAmountTable = " ";
        String vatTable = " ";
        String grosAmountTable = " ";

        // positionSum collects gross amounts and positionSumNet collects net amounts; both start
        // with the full catering allowance.
        double positionSum = 0.0;
        double positionSumNet = 0.0;
        positionSum += catExpenses;
        positionSumNet += catExpenses;

        // Card-paid amounts are kept apart so they can be listed as negative rows and subtracted
        // from the reimbursement.
        double detractECSum = 0.0;
        double detractCreditCardSum = 0.0;

        double detractECSumNet = 0.0;
        double detractCreditCardSumNet = 0.0;

        // Belege
        Collection receipts = travelUtil.getReceipts();
        // The column variables are reset per receipt. A null Date, Cost, Amount or AmountTotal
        // prints a single space.
        for (int i = 0; i < receipts.size(); i++) 
        {
            // Each collection entry is wrapped in a Value to get the document link that is loaded
            // next.
            Value receiptKey = new Value(receipts.get(i).
                documentLinkValue());
            DocumentLink link = receiptKey.documentLinkValue();
            Document receipt = null;
            
            try
            {
                receipt = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.handleException(ex);
            }
            catch(AccessException ex)
            {
                application.handleException(ex);
            }

            // A receipt that failed to load is skipped completely, with no row and no amounts.
            if(receipt != null) 
            {
                Receipt receiptUtil = new Receipt(receipt);
                dateTable = " ";
                costTable = " ";
                netAmountTable = " ";
                grosAmountTable = " ";
                
                // The row label is the Receipt caption followed by the receipt's own Receipt
                // field.
                numberTable = application.getCaption("Document", "Receipt")+
                    " " + receipt.stringValue("Receipt");
                if(!receipt.getValue("Date").isNull())
                {
                    dateTable = receipt.stringValue("Date");
                }
                if(!receipt.getValue("Cost").isNull()) 
                {
                    // The cost column shows the first key of the linked cost entry, not a caption.
                    costTable = receipt.documentLinkValue("Cost").getKey(0);
                }
                if(!receipt.getValue("Amount").isNull()) 
                {
                    netAmountTable = StringUtils.printPrecision(receipt.
                        doubleValue("Amount"),2);
                }
                // vatTable is not cleared with the other columns because it is always reassigned
                // here; a rate of 19 prints as "19.0%".
                double vatAmount = Receipt.getVatAmount(receipt);
                vatTable = ""+StringUtils.printPrecision(vatAmount,1)+"%";
                // Gross and net are added independently: a receipt with AmountTotal but no Amount
                // raises only positionSum, and the reverse raises only positionSumNet.
                if(!receipt.getValue("AmountTotal").isNull()) 
                {
                    double gros = receipt.doubleValue("AmountTotal");
                    grosAmountTable = StringUtils.printPrecision(gros,2);
                    positionSum += gros;

                    if(receipt.hasValue("PaymentMethod") && !receipt.
                        getValue("PaymentMethod").isNull())
                    {
                        String method = receipt.stringValue(
                            "PaymentMethod");
                        // Only the exact strings "ECCard" and "Creditcard" count as card payments;
                        // any other method stays in the reimbursement.
                        if(method.equals("ECCard")) 
                        {
                            detractECSum += gros;
                        }
                        else if(method.equals("Creditcard")) 
                        {
                            detractCreditCardSum += gros;
                        }
                    }
                }
                if(!receipt.getValue("Amount").isNull()) 
                {
                    double net = receipt.doubleValue("Amount");
                    positionSumNet += net;

                    if(receipt.hasValue("PaymentMethod") && !receipt.
                        getValue("PaymentMethod").isNull())
                    {
                        String method = receipt.stringValue(
                            "PaymentMethod");
                        if(method.equals("ECCard")) 
                        {
                            detractECSumNet += net;
                        }
                        else if(method.equals("Creditcard")) 
                        {
                            detractCreditCardSumNet += net;
                        }
                    }
                }
                
                // Each row is written as six calls in a fixed column order, and every row section
                // below repeats this order so the columns line up.
                template.replacePosition("Positionen", "BelegNummer", numberTable);
                template.replacePosition("Positionen", "BelegDatum", dateTable);
                template.replacePosition("Positionen", "BelegKostenart", costTable);
                template.replacePosition("Positionen", "BelegNetto", netAmountTable);
                template.replacePosition("Positionen", "BelegUmSt", vatTable);
                template.replacePosition("Positionen", "BelegBrutto", grosAmountTable);
            }
        }
        
        // These are cleared so drive rows print blank net and VAT columns, because the drive loop
        // never sets them.
        numberTable = " ";
        dateTable = " ";
        costTable = " ";
        netAmountTable = " ";
        vatTable = " ";
        grosAmountTable = " ";

        // Fahrten zusaetzlich
        Collection drives = new Collection(application);
        drives = travelUtil.getDrives();
        // Drives come from the Travel helper and are loaded one by one like receipts; a failed
        // load produces no row.
        for (int i = 0; i < drives.size(); i++) 
        {
            Value driveKey = new Value(drives.get(i).
                documentLinkValue());
            DocumentLink link = driveKey.documentLinkValue();
            Document drive = null;
            
            try
            {
                drive = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.handleException(ex);
            }
            catch(AccessException ex)
            {
                application.handleException(ex);
            }

            if(drive != null) 
            {
                Drive driveUtil = new Drive(drive);
                dateTable = " ";
                costTable = " ";
                grosAmountTable = " ";
                
                numberTable = application.getCaption("Document", "Drive")+
                    " " + drive.stringValue("Drive");
                if(!drive.getValue("DriveBegin").isNull())
                {
                    // Only the date part of DriveBegin is printed.
                    dateTable = drive.dateValue("DriveBegin").getDateString();
                }
                if(!drive.getValue("Cost").isNull()) 
                {
                    costTable = drive.documentLinkValue("Cost").getKey(0);
                }
                if(!drive.getValue("Amount").isNull()) 
                {
                    // A drive has a single amount, which counts as both gross and net and, when
                    // paid by card, goes into both card totals.
                    double gros = drive.doubleValue("Amount");
                    grosAmountTable = StringUtils.printPrecision(gros,2);
                    positionSum += gros;
                    positionSumNet += gros;
                    
                    if(drive.hasValue("PaymentMethod") && !drive.
                        getValue("PaymentMethod").isNull())
                    {
                        String method = drive.stringValue(
                            "PaymentMethod");
                        if(method.equals("ECCard")) 
                        {
                            detractECSum += gros;
                            detractECSumNet += gros;
                        }
                        else if(method.equals("Creditcard")) 
                        {
                            detractCreditCardSum += gros;
                            detractCreditCardSumNet += gros;
                        }
                    }
                }
                
                // Kilometer in der Kostenzeile anzeigen
                if(!drive.getValue("Distance").isNull()) 
                {
                    // The distance is added to the cost text, so cost key "X" and distance 120
                    // give "X (120 km)"; with no Cost the text begins with the default space.
                    costTable = costTable+" ("+drive.getValue("Distance").toString()+" km)";
                }
                
                template.replacePosition("Positionen", "BelegNummer", numberTable);
                template.replacePosition("Positionen", "BelegDatum", dateTable);
                template.replacePosition("Positionen", "BelegKostenart", costTable);
                template.replacePosition("Positionen", "BelegNetto", netAmountTable);
                template.replacePosition("Positionen", "BelegUmSt", vatTable);
                template.replacePosition("Positionen", "BelegBrutto", grosAmountTable);
            }
        }

        // Uebernachtungspauschale
        double overNightReimbursement = 0;
        // The overnight allowance is nights times the flat rate, for example 3 nights at 20.00
        // give 60.00. It is added to both sums only when FlatRateOvernightStay is true.
        boolean useFlatRate = travel.booleanValue("FlatRateOvernightStay");
        if(useFlatRate) 
        {
            overNightReimbursement = nights * overNightFlatRateAmount;
            positionSum += overNightReimbursement;
            positionSumNet += overNightReimbursement;
        }

        // The row is printed only for a positive amount, so zero nights, a zero rate or an unset
        // flag produce no row.
        if(overNightReimbursement > 0) 
        {
            template.replacePosition("Positionen", "BelegNummer", application.getCaption("Document", "FlatRateOvernightStay"));
            template.replacePosition("Positionen", "BelegDatum", " ");
            template.replacePosition("Positionen", "BelegKostenart", " ");
            template.replacePosition("Positionen", "BelegNetto", " ");
            template.replacePosition("Positionen", "BelegUmSt", " ");
            grosAmountTable = StringUtils.printPrecision(overNightReimbursement,2);
            template.replacePosition("Positionen", "BelegBrutto",grosAmountTable);
        }
        // The allowance row appears only when at least one band or full day produced an amount.
        if(catExpenses > 0) // Ausgabe Tagespauschalen
        {
            template.replacePosition("Positionen", "BelegNummer", application.getCaption("Document", "DailyAllowance"));
            template.replacePosition("Positionen", "BelegDatum", " ");
            template.replacePosition("Positionen", "BelegKostenart", " ");
            template.replacePosition("Positionen", "BelegNetto", " ");
            template.replacePosition("Positionen", "BelegUmSt", " ");
            grosAmountTable = StringUtils.printPrecision(catExpenses,2);
            template.replacePosition("Positionen", "BelegBrutto",grosAmountTable);
        }
        
        // Meal rows keep cost, net and VAT blank because these are cleared here and the meal loop
        // never sets them.
        numberTable = " ";
        dateTable = " ";
        costTable = " ";
        netAmountTable = " ";
        vatTable = " ";
        grosAmountTable = " ";

        // Mahlzeiten einlesen
        Collection meals = new Collection(application);
        // Meals come directly from the travel's Foods collection, not from the Travel helper.
        meals = travel.collectionValue("Foods");
        for (int i = 0; i < meals.size(); i++) 
        {
            Value mealKey = new Value(meals.get(i).
                documentLinkValue());
            DocumentLink link = mealKey.documentLinkValue();
            Document meal = null;
            
            try
            {
                meal = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.handleException(ex);
            }
            catch(AccessException ex)
            {
                application.handleException(ex);
            }

            if(meal != null) 
            {
                // The row label is the Food caption followed by the meal's Food field.
                numberTable = application.getCaption("Document", "Food")+
                    " " + meal.stringValue("Food");
                if(!meal.getValue("Date").isNull())
                {
                    // Only the date part of the meal's Date is printed.
                    dateTable = meal.dateValue("Date").getDateString();
                }
                String foodCost = "";
                if(!meal.getValue("FoodCost").isNull())
                {
                    foodCost = meal.stringValue("FoodCost");
                }
                
                if(!meal.getValue("Amount").isNull()) 
                {
                    double gros = meal.doubleValue("Amount");
                    // Meals reduce the claim: an Amount of 8.50 is printed and summed as -8.50 in
                    // both the gross and net sums.
                    gros = 0.0 - gros;
                    grosAmountTable = StringUtils.printPrecision(gros,2);
                    positionSum += gros;
                    positionSumNet += gros;
                }
                
                template.replacePosition("Positionen", "BelegNummer", numberTable);
                template.replacePosition("Positionen", "BelegDatum", dateTable);
                template.replacePosition("Positionen", "BelegKostenart", costTable);
                template.replacePosition("Positionen", "BelegNetto", netAmountTable);
                template.replacePosition("Positionen", "BelegUmSt", vatTable);
                template.replacePosition("Positionen", "BelegBrutto", grosAmountTable);
            }
        }

        // Card payments are shown as negative rows, so 50.00 paid by EC card prints -50.00;
        // positionSum itself is not reduced here.
        if(detractECSum > 0) 
        {
            template.replacePosition("Positionen", "BelegNummer", application.getCaption("Document", "AdvanceEC"));
            template.replacePosition("Positionen", "BelegDatum", " ");
            template.replacePosition("Positionen", "BelegKostenart", " ");
            template.replacePosition("Positionen", "BelegNetto", " ");
            template.replacePosition("Positionen", "BelegUmSt", " ");
            grosAmountTable = StringUtils.printPrecision((0.0-detractECSum),2);
            template.replacePosition("Positionen", "BelegBrutto",grosAmountTable);
        }
        if(detractCreditCardSum > 0) 
        {
            template.replacePosition("Positionen", "BelegNummer", application.getCaption("Document", "AdvanceCreditCard"));
            template.replacePosition("Positionen", "BelegDatum", " ");
            template.replacePosition("Positionen", "BelegKostenart", " ");
            template.replacePosition("Positionen", "BelegNetto", " ");
            template.replacePosition("Positionen", "BelegUmSt", " ");
            grosAmountTable = StringUtils.printPrecision((0.0 - detractCreditCardSum),2);
            template.replacePosition("Positionen", "BelegBrutto",grosAmountTable);
        }
        
        // Geldbetrag zum Schluss
        double total = positionSum;
        // Both printed totals drop to 0 when the gross sum is negative, for example when meal
        // deductions exceed all costs; the net total is set to 0 as well even if it is positive.
        double totalVAT = positionSumNet;
        if(total < 0.0) {
            total = 0.0;
            totalVAT = 0.0;
        }
        travelSumVAT = StringUtils.printPrecision(totalVAT,2);
        travelSum = StringUtils.printPrecision(total,2);

        // The reimbursement uses the gross sum before that clamp, minus both card totals, for
        // example 300.00 - 100.00 - 50.00 = 150.00; the advance only fills its own placeholder.
        reimbursement = StringUtils.printPrecision((positionSum-detractCreditCardSum-detractECSum),2);
        
        // Header placeholders are filled once all rows and sums are known.
        template.replace("Topic",topic);
        template.replace("MitarbeiterName",employeeName);
        template.replace("ProjektNummer", projectName);
        template.replace("WeiterBerechnung",weiterBerechnung);
        template.replace("KostenStelle", costUnit);
        template.replace("Anlass",travelPurpose);
        template.replace("Route",travelRoute);
        template.replace("ReiseBeginn",travelBegin);
        template.replace("ReiseEnde",travelEnd);
        template.replace("StundenTage",travelHoursDays);
        template.replace("Tage",travelFullDays);
        template.replace("Vorschuss",travelAdvance);
        template.replace("Summe",travelSum);
        template.replace("SummeOhneMwSt",travelSumVAT);
        template.replace("SummeOhneVorschuss",reimbursement);
        template.replace("KontoInhaber",accountHolder);
        template.replace("BankName",bankName);
        template.replace("BLZ",bankCode);
        template.replace("KontoNummer",accountNumber);

        // The current user comes from the application's shared data and is cast without a check,
        // so that entry must exist and hold the expected type.
        Document userDoc = ((Projectile) application.getData("Projectile")).
            getUser();
        
        String userName = "";
        // This uses the same name pattern as the employee above, here for the current user.
        if(!userDoc.getValue("FirstName").isNull()) 
        {
            userName = userDoc.stringValue("FirstName")+" ";
        }
        if(!userDoc.getValue("Name").isNull()) 
        {
            userName+= userDoc.stringValue("Name");
        }
        template.replace("User",userName);
        // DatumHeute receives the date string of a newly built DateTime.
        template.replace("DatumHeute", new DateTime().getDateString());

        // File name
        userName = userDoc.stringValue("Employee");
        // Spaces become underscores before the name is purified, so "ab cd" becomes "ab_cd".
        if(userName.indexOf(" ") > -1) {
            userName = userName.replace(' ','_');
        }
        userName = StringUtils.purifyFileName(userName);
        
        // mkdirs creates the user's charts folder and any missing parent folders; its result is
        // ignored, so a folder that already exists is not a problem.
        String pathName = application.getSystemProperty("ApplicationPath").
            stringValue()+File.separatorChar+"charts"+ File.separatorChar+ 
            userName;   
        
        (new File(pathName)).mkdirs();

        // Aktuellen Reisenamen holen
        String printName = travel.stringValue("Travel");
        // Dateinamen bereinigen, alle unsaubere Zeichen raus
        printName = StringUtils.purifyFileName(printName);

        String printFileName = "";
        String url = "";

        // The file path and the download URL share the
        // charts/<user>/Reisekostenabrechnung_<travel>.rtf part, so the link points at the file
        // written here.
        printFileName = application.getSystemProperty("ApplicationPath").
            stringValue()+ "/charts/"+userName+ "/Reisekostenabrechnung_"+printName+".rtf";
        url = ((ServletApplication)application).getServletURL() +
            "File?f=$charts/" + userName + "/Reisekostenabrechnung_"+printName+".rtf";
        // This cast requires the application to implement URLRewriter; the rewritten URL is what
        // print receives.
        url = ((URLRewriter)application).rewrite(url);

        template.print(printFileName, url);
        template.finalize();

        // The fileset lists only this one RTF from the user's charts folder, and the view is
        // opened with the "_new" target.
        DownloadableFileset fileset = new DownloadableFileset(
            "$charts/"+userName, (ServletApplication)application, false);
        fileset.add("Reisekostenabrechnung_"+printName+".rtf");

        FilesetView filesetView = new FilesetView((
            ServletApplication)application, 
            application.getCaption("Application", "TravelExpenses"), 
            fileset,"_new");

        try 
        { 
            // A failure to display the view goes to handleException; the printed file is not
            // removed.
            application.show(filesetView); 
        } 
        catch(ApplicationException ex) 
        {
            application.handleException(ex);
        }
    }
}
