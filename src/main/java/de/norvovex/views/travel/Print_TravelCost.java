/*
 * Builds a printable travel-expense statement for one travel document by filling a template's
 * placeholders and writing the result as an RTF or HTML file under the application's charts
 * folder. The single large writeData method reads the travel, follows its links to employee, bank,
 * project, drive, receipt, flat-rate and food documents, and keeps a running overallSum as it
 * goes. Each section writes its values into one shared TemplateReplacer right after computing
 * them, and repeating receipt rows are filled with replacePosition in list order. Small static
 * helpers split amounts into a whole part and two cent digits, and fetch a receipt's VAT label.
 * The generated file path is returned, and the file is shown to the user only for single-page
 * prints.
 */
package de.norvovex.views.travel;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.cgi.FileServlet;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.modules.consulting.DocumentBasedConsultingConfig;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.DailyAllowances;
import de.norvovex.project.Drive;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * Prints the real travel expenses for a travel request
 */
public class Print_TravelCost {
  //
  // Static attributes and methods
  //

  /**
   * Entry point for internal travels
   */
  public static String writeData(Document travel, Application application) {
    // Internal variant: single-page layout, distance cost taken from each drive's stored Amount,
    // hotel breakfasts counted and the overnight flat rate allowed.
    return writeData(travel, application, true, false);
  }

  /**
   * Entry point for external travels
   */
  public static String writeDataExternal(Document travel, Application application) {
    // External variant: single-page layout with the external template, per-kilometre pricing from
    // vehicles, no overnight flat rate and no hotel-breakfast count.
    return writeData(travel, application, true, true);
  }

  /**
   * Prints the real travel expenses for a travel request
   */
  public static String writeData(Document travel, Application application,
      boolean printSinglePage, boolean external) {

    // The settings control optional output: the travel number, and receipt numbers when the
    // Consulting module is present.
    PrintingSettings settings = (PrintingSettings) application.getComponentOfType(PrintingSettings.class);
    boolean useRTF = false;

    // The output format (RTF or HTML) is derived from this property's name, also when the external
    // or multiple template below is the one loaded.
    String templateName = application.getSystemProperty("TravelCostTemplate").stringValue();

    // The template
    String travelCostTemplate =
      application.getSystemProperty("ApplicationPath").stringValue()
        + File.separatorChar
        + application.getSystemProperty("TravelCostTemplate").stringValue();

    // The multiple template wins over the external one because its assignment comes last; both
    // public entry points pass printSinglePage as true.
    if (external) {
      travelCostTemplate =
        application.getSystemProperty("ApplicationPath").stringValue()
          + File.separatorChar
          + application.getSystemProperty("TravelCostExternalTemplate").stringValue();
    }

    if (!printSinglePage) {
      travelCostTemplate =
        application.getSystemProperty("ApplicationPath").stringValue()
          + File.separatorChar
          + application.getSystemProperty("TravelCostMultipleTemplate").stringValue();
    }

    // Rumbasteln um die Endung (also den Dokumenttypen zu bekommen)
    String literal = "TravelCost.";
    // Everything after "TravelCost." counts as the extension, compared case-insensitively:
    // "TravelCost.rtf" gives "rtf" and switches to RTF, while a name without that literal stays
    // HTML.
    if (templateName.indexOf(literal) > -1) {
      String extension = templateName.substring(templateName.indexOf(literal) + literal.length());
      if (extension.toUpperCase().equals("RTF")) {
        useRTF = true;
      }
    }

    // Every placeholder below is written into this one replacer; it is printed to disk only near
    // the end of the method.
    TemplateReplacer travelTemplate = new TemplateReplacer(travelCostTemplate);
    // A null module means Consulting is not installed; the cost center, payment-method and
    // receipt-number branches below depend on it.
    ConsultingModule consultingModule = (ConsultingModule) application.getModule("Consulting");

    // Text fields start empty so a missing employee or project leaves the matching placeholders
    // blank.
    String name = "";
    String firstName = "";
    String surName = "";
    String travelID = "";
    String projectID = "";
    String costCenter = "";
    String destination = "";
    String purpose = "";
    String employeeBank = "";
    String personellNumber = "";
    // Bank Data
    String bankName = "";
    String account = "";
    String blz = "";

    // Dates
    DateTime travelBeginDate = null;
    DateTime travelEndDate = null;
    String travelBegin = "";
    String travelEnd = "";
    String travelBeginHour = "";
    String travelEndHour  = "";

    // Times
    int hoursFirstDay = 0;
    int hoursLastDay  = 0;

    // Allowances
    int travelling24Hours = 0;
    int travelling14Hours = 0;
    int travelling08Hours = 0;

    // Running total of everything reimbursable; later sections add to it and all final totals are
    // derived from it.
    double overallSum     = 0.0d;
    double allowanceSum   = 0.0d;

    // Get the TravelID
    travelID = travel.stringValue("Travel");

    // Get and write the affected employee and his bank data
    DocumentLink employeeLink = null;
    Document employeeDoc = null;
    // Access control is turned off on the link before loading; an AccessException is ignored and a
    // datastore error logged, leaving employeeDoc null and all employee fields blank.
    if (!travel.getValue("Employee").isNull()) {
      employeeLink = travel.documentLinkValue("Employee");
      employeeLink.setAccessControl(false);
      try {
        employeeDoc = application.getDocument(employeeLink);
      } catch (AccessException ae) {
      } catch (DatastoreException dse) {
        application.log(dse);
      }
      if (employeeDoc != null) {
        // First Name
        if (!employeeDoc.getValue("FirstName").isNull()) {
          name = employeeDoc.stringValue("FirstName") + " ";
          firstName = employeeDoc.stringValue("FirstName");
        }
        // Last Name
        if (!employeeDoc.getValue("Name").isNull()) {
          name += employeeDoc.stringValue("Name");
          surName = employeeDoc.stringValue("Name");
        }
        // Bank
        if (employeeDoc.getValue("Bank").getType() == 7 &&
            employeeDoc.collectionValue("Bank").size() > 0) {
          // Only the first linked bank document is read; if it cannot be loaded the bank fields
          // stay empty.
          Document bankDoc = null;
          DocumentLink bankLink = employeeDoc.collectionValue("Bank").get(0).documentLinkValue();
          bankLink.setAccessControl(false);
          try {
            bankDoc = application.getDocument(bankLink);
          }
          catch (DatastoreException dse) {
            application.log(dse);
          }
          catch (AccessException ae) {
          }
          if (bankDoc != null) {
            // Bank Name
            if (!bankDoc.getValue("BankName").isNull()) {
              bankName = bankDoc.stringValue("BankName");
            }
            // Bankleitzahl
            blz = bankDoc.stringValue("BankNumber");
            // Bank Account
            account = bankDoc.stringValue("Number");
            // Combined account line: bank "X", BLZ "100" and account "42" give "X BLZ: 100
            // Kto.Nr.: 42".
            employeeBank = bankName + " BLZ: " + blz + " Kto.Nr.: " + account;
          }
        }
        // Old fields in Employee doc
        else {
          // Fallback for employee documents that carry bank fields directly; the variant with a
          // Number field is read first.
          if (employeeDoc.hasValue("Number") && employeeDoc.hasValue("BankNumber") && employeeDoc.hasValue("BankName")) {
            // Get old bank fields
            blz = "";
            account = "";
            if (!employeeDoc.getValue("BankName").isNull()) {bankName = employeeDoc.stringValue("BankName");}
            if (!employeeDoc.getValue("BankNumber").isNull()) {blz = employeeDoc.stringValue("BankNumber");}
            if (!employeeDoc.getValue("Number").isNull()) {account = employeeDoc.stringValue("Number");}

            employeeBank = bankName + " BLZ: " + blz + " Kto.Nr.: " + account;
          }

          // When BankAccount also exists this block runs after the previous one and overwrites its
          // values, so BankAccount takes precedence over Number.
          if (employeeDoc.hasValue("BankAccount") && employeeDoc.hasValue("BankNumber") && employeeDoc.hasValue("BankName")) {
            blz = "";
            account = "";
            if (!employeeDoc.getValue("BankName").isNull()) {bankName = employeeDoc.stringValue("BankName");}
            if (!employeeDoc.getValue("BankNumber").isNull()) {blz = employeeDoc.stringValue("BankNumber");}
            if (!employeeDoc.getValue("BankAccount").isNull()) {account = employeeDoc.stringValue("BankAccount");}

            employeeBank = bankName + " BLZ: " + blz + " Kto.Nr.: " + account;

          }
        }
        //PersonalNR
        if (!employeeDoc.getValue("PersonalNumber").isNull()) {
          personellNumber = employeeDoc.stringValue("PersonalNumber");
        }
      }
    }

    // Get and write the project data
    DocumentLink projectLink = null;
    Document projectDoc = null;
    if (!travel.getValue("Project").isNull()) {
      projectLink = travel.documentLinkValue("Project");
      projectLink.setAccessControl(false);
      try {
        projectDoc = application.getDocument(projectLink);
      } catch (AccessException ae) {
      } catch (DatastoreException dse) {
        application.log(dse);
      }

      // The caption comes from the link even if loading the project failed, so the project label
      // can still print without a cost center.
      projectID = application.getCaption(projectLink, false);
      if (projectDoc != null) {
        // A localized cost center is preferred; the raw value is used only when no localized one
        // exists.
        costCenter = projectDoc.getLocalizedValue("CostCenter");
        if (costCenter == null) {
          costCenter = projectDoc.stringValue("CostCenter");
        }
      }
    }

    // With Consulting installed the project's cost center is dropped and the employee's own cost
    // center is used, or empty when there is none.
    if (consultingModule != null) {
      costCenter = "";
      if (employeeDoc != null) {
        if (!employeeDoc.getValue("CostCenter").isNull()) {
          costCenter = employeeDoc.stringValue("CostCenter");
        }
      }
    }

    // Go for projects from parts
    ValueList parts = new ValueListImpl(application);
    if (travel.hasValue("TravelProjectParts")) {
      // A line break (the control word \line in RTF, <br> in HTML), so each project part lands on
      // its own line.
      String newLine = useRTF ? "\\line " : "<br>";
      // Project parts replace the single project label: each caption gets a "%" suffix and all but
      // the last are followed by a comma and a line break, so parts A and B give "A%, <br>B%" in
      // HTML.
      parts = travel.collectionValue("TravelProjectParts");
      if (parts.size()>0) {
        projectID = "";
      }
      for (int i=0; i<parts.size(); i++) {
        projectID += application.getCaption(parts.get(i).documentLinkValue(), false) + "%";
        if (i < parts.size() - 1) {
          projectID += ", " + newLine;
        }
      }
    }

    // The 45-character cut applies only to a single-project label; a list of parts is never
    // shortened.
    if (parts.size() < 1 && projectID.length() > 45) {
      projectID = projectID.substring(0, 45) + "...";
    }

    // Get and write the traveling destination
    destination = travel.stringValue("Destination");
    // Destination and purpose are cut to their first 45 characters plus "..." so they fit the
    // form; a 50-character value keeps characters 1 to 45.
    if (destination != null) {
      if (destination.length() > 45) {
        destination = destination.substring(0, 45) + "...";
      }
    }

    // Get and write the purpose of travel
    purpose = travel.stringValue("Purpose");
    if (purpose != null) {
      if (purpose.length() > 45) {
        purpose = purpose.substring(0, 45) + "...";
      }
    }

    // Get and write the beginning date/time of travel
    travelBeginDate = travel.dateTimeValue("TimeBegin");
    travelEndDate  = travel.dateTimeValue("TimeEnd");
    double nights=0;
    // Kept as a double because it later multiplies the overnight flat rate.
    nights = travel.intValue("NumberOvernightStay");

    long msecs=0;

    // First-day hours run from the start to the next midnight, or to the end when the trip ends
    // that same day. Example trip used below: start 09:30 on day 1, end 17:00 on day 3.
    if (travelBeginDate != null) {
      Value hours = new Value(travelBeginDate.get(Calendar.HOUR_OF_DAY));
      Value minutes = new Value(travelBeginDate.get(Calendar.MINUTE));
      travelBegin = travelBeginDate.getDateString();
      // Hour and minute are divided by 100 only so formatFraction pads them to two digits, so 9:05
      // prints as 09:05.
      travelBeginHour = formatFraction((double)hours.doubleValue() / 100) + ":"
                      + formatFraction((double)minutes.doubleValue() / 100);

      // Copy of the start moved to the following 00:00, the end of the first day; in the example,
      // day 2 00:00.
      DateTime midnight = new DateTime(travelBeginDate.getTime().getTime());
      midnight.set(Calendar.HOUR_OF_DAY, 0);
      midnight.set(Calendar.MINUTE, 0);
      midnight.set(Calendar.SECOND, 0);
      midnight.set(Calendar.MILLISECOND, 0);
      midnight.add(Calendar.DAY_OF_YEAR, 1);

      // A missing end or one after that midnight caps the first day at midnight; otherwise the
      // whole trip lies within the first day.
      if (travelEndDate == null || travelEndDate.compare(midnight) > 0) {
        msecs = (midnight.getTime().getTime() - travelBeginDate.getTime().getTime());
      }
      else {
        msecs = (travelEndDate.getTime().getTime() - travelBeginDate.getTime().getTime());
      }
      // The long division truncates to whole hours before widening to double, so the example's 14
      // h 30 min counts as 14.
      double hoursDbl1 = (msecs / (1000 * 60 * 60));
      // Bands are [14, 24) and [8, 14); under 8 hours adds no day, so the example adds one 14-hour
      // day.
      if (hoursDbl1 >= 14 && hoursDbl1 < 24) {travelling14Hours += 1;}
      else if (hoursDbl1 >= 8 && hoursDbl1 < 14) {travelling08Hours += 1;}
      // Starting two midnights after the start, each midnight up to and including the end adds one
      // full day; in the example day 3 00:00 counts once and day 4 00:00 ends the loop.
      DateTime pointer = new DateTime(midnight.getTime().getTime());
      pointer.add(Calendar.DAY_OF_YEAR, 1);
      while (travelEndDate != null && pointer.compare(travelEndDate) <= 0) {
        travelling24Hours += 1;
        pointer.add(Calendar.DAY_OF_YEAR, 1);
      }
      // Only a start exactly at midnight reaches 24 hours here; then the first day counts as a
      // full day and hoursFirstDay stays 0.
      if (hoursDbl1 < 24) {hoursFirstDay = (new Value(hoursDbl1)).intValue();}
      else {travelling24Hours += 1;}
    }

    // Get and write the end date/time of travel
    if (travelEndDate != null) {
      Value hours = new Value(travelEndDate.get(Calendar.HOUR_OF_DAY));
      Value minutes = new Value(travelEndDate.get(Calendar.MINUTE));
      travelEnd = travelEndDate.getDateString();
      travelEndHour = formatFraction((double)hours.doubleValue() / 100) + ":"
                    + formatFraction((double)minutes.doubleValue() / 100);

      // If the travel didn't finish at midnight, take as last day hours
      DateTime midnight = new DateTime((travelBeginDate != null ? travelBeginDate : travelEndDate).getTime().getTime());
      // Builds 00:00 of the day after the start, or after the end when there is no start, by
      // zeroing the time fields and adding 24 hours.
      midnight.set(Calendar.MINUTE, 0);
      midnight.set(Calendar.SECOND, 0);
      midnight.set(Calendar.HOUR_OF_DAY, 0);
      midnight.set(Calendar.MILLISECOND, 0);
      midnight.add(Calendar.HOUR_OF_DAY, 24);
      double hoursDbl1 = 0.0d;

      // Only a trip that runs past that midnight has a separate last day, measured from 00:00 of
      // the end day; in the example 17:00 gives 17 hours and a second 14-hour day. A same-day trip
      // leaves hoursLastDay at 0.
      if (travelEndDate.compare(midnight) > 0) {
        midnight = new DateTime(travelEndDate.getTime().getTime());
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        msecs = (travelEndDate.getTime().getTime() - midnight.getTime().getTime());
        hoursDbl1 = (msecs / (1000 * 60 * 60));

        if (hoursDbl1 >= 14 && hoursDbl1 < 24) {travelling14Hours += 1;}
        else if (hoursDbl1 >= 8 && hoursDbl1 < 14) {travelling08Hours += 1;}
      }
      hoursLastDay = (new Value(hoursDbl1)).intValue();
    }

    // Write all Data to the template
    if (settings.getShowTravelNumberInTravelCost()) {
      travelTemplate.replace("ReiseID", travelID);
    }
    travelTemplate.replace("Name", name);

    travelTemplate.replace("PersonalNummer", personellNumber);

    travelTemplate.replace("Vorname", firstName);
    travelTemplate.replace("Nachname", surName);
    travelTemplate.replace("Projekt", projectID);
    travelTemplate.replace("Kostenstelle", costCenter);
    travelTemplate.replace("Reiseziel", destination);
    travelTemplate.replace("Reiseanlass", purpose);
    travelTemplate.replace("ReisebeginnDatum", travelBegin);
    travelTemplate.replace("ReisebeginnUhrzeit", travelBeginHour);
    travelTemplate.replace("ReiseendeDatum", travelEnd);
    travelTemplate.replace("ReiseendeUhrzeit", travelEndHour);
    travelTemplate.replace("StundenErsterTag", (new Value(hoursFirstDay)).stringValue());
    travelTemplate.replace("StundenLetzterTag", (new Value(hoursLastDay)).stringValue());
    travelTemplate.replace("AnzahlGanzeTage", toString(travelling24Hours));
    travelTemplate.replace("MAKonto", employeeBank);

    travelTemplate.replace("BankName", bankName);
    travelTemplate.replace("KontoNummer", account);
    travelTemplate.replace("BLZ", blz);

    // Abrechnungsart
    String notInvoicedDestinations = "";
    String billingTypeProject = "";
    String billingTypeTravel = "";
    // Billing-type and not-invoiced fields are written only for projects that carry a
    // NotInvoicedDestinations field; otherwise these placeholders are not replaced.
    if (projectDoc != null) {
      if (projectDoc.hasValue("NotInvoicedDestinations")) {
        Project projectUtil = new Project(projectDoc);
        Document topProjectDoc = null;
        topProjectDoc = projectUtil.getTopProject();

        if (travel.hasValue("BillingType")) {
          if (!travel.getValue("BillingType").isNull()) {
            billingTypeTravel = application.getCaption("Value.BillingType", travel.stringValue("BillingType"));

          }

        }

        if (projectDoc.hasValue("BillingType")) {
          if (!projectDoc.getValue("BillingType").isNull()) {
            billingTypeProject = application.getCaption("Value.BillingType", projectDoc.stringValue("BillingType"));

          }

        }

        // The top project's not-invoiced destinations take precedence; the project's own value is
        // used only when no top project is found.
        if (topProjectDoc != null) {
          if (!topProjectDoc.getValue("NotInvoicedDestinations").isNull()) {
            notInvoicedDestinations = topProjectDoc.stringValue("NotInvoicedDestinations");
          }
        } else {
          if (!projectDoc.getValue("NotInvoicedDestinations").isNull()) {
            notInvoicedDestinations = projectDoc.stringValue("NotInvoicedDestinations");
          }
        }

        travelTemplate.replace("AbrechnungsartReise", billingTypeTravel);
        travelTemplate.replace("AbrechnungsartProjekt", billingTypeProject);
        travelTemplate.replace("NichtReisezieleProjekt", notInvoicedDestinations);
      }
    }

    //
    // Calculate all distances and their respective flat rates
    //
    // Values for FlatRate Distance drives
    String distance = ""; // Distance in kilometers
    double distanceDbl = 0.0d;
    String distanceFlatRate = ""; // Distance flat rate
    Vector driveReceipts = new Vector();
    Vector travelReceipts = new Vector();
    Vector miscReceipts = new Vector();

    // Substitute variables
    String driveFlatRateDM = "";
    String driveFlatRatePF = "";
    String driveReceiptDM = "";
    String driveReceiptPF = "";
    String travelReceiptDM = "";
    String travelReceiptPF = "";

    // The global configuration supplies the passenger flat rate, the default per-kilometre rate
    // and the meal rates; without it all of these stay 0.
    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
    Document config = projectile.getConfig();
    double passengerFlatRate = 0.0d;

    if (config != null) {
      passengerFlatRate = config.doubleValue("DistanceFlatRatePassenger");
    }

    // Process all drives (FlatRate Distance)
    ValueList drives = travel.collectionValue("Drives");
    Value driveKey;
    DocumentLink link = null;
    Document driveDoc = null;

    double distancePrice = 0.0d;
    double rate = 0.0d;
    double rateExt = 0.0d;

    // rateExt starts as the configured per-kilometre rate and is used only for external travels.
    if (config != null && !config.getValue("DistanceFlatRate").isNull()) {
      rateExt = config.doubleValue("DistanceFlatRate");
    }

    double dist;
    int passengerNumber = 0;
    String passengers = "";

    // Each drive adds its distance and passenger count; a failed lookup is passed to
    // handleException and that drive is skipped.
    for (int i=0; i<drives.size(); i++) {
      driveKey = new Value(drives.get(i).documentLinkValue());
      link = driveKey.documentLinkValue();
      driveDoc = null;
      try {
        driveDoc = application.getDocument(link);
      } catch (DatastoreException dse) {
        application.handleException(dse);
      } catch (AccessException ae) {
        application.handleException(ae);
      }
      if (driveDoc != null) {
        dist = driveDoc.doubleValue("Distance");
        distanceDbl += dist;
        passengerNumber += driveDoc.intValue("PassengerNumber");
        if (!driveDoc.getValue("PassengerName").isNull()) {
          passengers +=driveDoc.stringValue("PassengerName");
          // Names are joined with ", " except after the last drive in the list.
          if (i<(drives.size()-1)) {
            passengers += ", ";
          }
        }
        // External: distance times a per-kilometre rate. A vehicle with PriceExternal replaces
        // rateExt, and that rate stays in effect for the following drives. Example: 120 km at 0.30
        // add 36.00.
        if (external) {
           Drive driveUtil = new Drive(driveDoc);
           Document vehicleDoc = driveUtil.getVehicle();
           if (vehicleDoc != null && vehicleDoc.hasValue("PriceExternal")
               && !vehicleDoc.getValue("PriceExternal").isNull()) {
             rateExt = vehicleDoc.doubleValue("PriceExternal");
           }
           distancePrice += dist * rateExt;
         } else {
           // Internal: the drive's stored Amount less the passenger share, passengerFlatRate times
           // distance times passengers; a passenger amount is added to overallSum separately
           // further down.
           distancePrice += driveDoc.doubleValue("Amount");
           distancePrice -= passengerFlatRate * dist * driveDoc.intValue("PassengerNumber");
         }

      }

    }

    // Average rate per kilometre over all drives, so 60.00 over 200 km gives 0.30; with no
    // distance it stays 0 and no division happens.
    if (distanceDbl > 0) {rate = distancePrice / distanceDbl;}

    overallSum += distancePrice;
    // The DM and PF strings split an amount into the whole part from toInt and the two cent digits
    // from formatFraction.
    driveFlatRateDM = toString(toInt(distancePrice));
    driveFlatRatePF = formatFraction(distancePrice);

    // Process all receipts
    double driveReceiptsSum = 0.0d;
    double travelReceiptsSum = 0.0d;
    double miscReceiptsSum = 0.0d;

    // Values for not reimbursed values
    double amountsNotReimbursed = 0.0d;
    // amountsNotReimbursed collects receipts paid by a payment method other than the configured
    // advance method; amountPaidByEmployee collects the rest.
    double amountPaidByEmployee = 0.0d;

    ValueList receipts = travel.collectionValue("Receipts");
    Value receiptKey;
    int i = 0;
    String cost;

    for (i=0; i<receipts.size(); i++) {
      receiptKey = new Value(receipts.get(i).documentLinkValue());
      link = receiptKey.documentLinkValue();
      Document receiptDoc = null;
      try {
        receiptDoc = application.getDocument(link);
      } catch (DatastoreException dse) {
        application.handleException(dse);
      } catch (AccessException ae) {
        application.handleException(ae);
      }
      if (receiptDoc != null) {
        // Receipts are sorted by their cost-type caption: one containing "Fahrtkosten" goes to
        // drive receipts, then "Reisekosten" to overnight receipts, anything else to
        // miscellaneous; the first match wins.
        cost = application.getCaption(receiptDoc.documentLinkValue("Cost"), false);
        String receiptAmount = null;

        if (cost.indexOf("Fahrtkosten") > -1) {
          // Each amount is added as its two-decimal printed value read back, so the sums match the
          // rounded figures on the form.
          receiptAmount = StringUtils.printPrecision(receiptDoc.doubleValue("AmountTotal"), 2);
          driveReceipts.addElement(receiptDoc);
          driveReceiptsSum += toDouble(receiptAmount);
        }
        else if (cost.indexOf("Reisekosten") > -1) {
          receiptAmount = StringUtils.printPrecision(receiptDoc.doubleValue("AmountTotal"), 2);
          travelReceipts.addElement(receiptDoc);
          travelReceiptsSum += toDouble(receiptAmount);
        }
        else {
          receiptAmount = StringUtils.printPrecision(receiptDoc.doubleValue("AmountTotal"), 2);
          miscReceipts.addElement(receiptDoc);
          miscReceiptsSum += toDouble(receiptAmount);
        }

        // A receipt counts as paid by the employee unless Consulting is installed, an
        // AdvancePaymentMethod is configured and the receipt names a different method. Either way
        // its amount stays in the category sums above.
        boolean paidByEmployee = true;
        if (consultingModule != null) {
          Document consultingConfig = ((DocumentBasedConsultingConfig) consultingModule.getConfig()).getDocument();
          if (consultingConfig.hasValue("AdvancePaymentMethod") && !consultingConfig.getValue("AdvancePaymentMethod").isNull()) {
            String paymentMethod = consultingConfig.stringValue("AdvancePaymentMethod");

            if (receiptDoc.hasValue("PaymentMethod") && !receiptDoc.getValue("PaymentMethod").isNull()) {
              if (!receiptDoc.stringValue("PaymentMethod").equals(paymentMethod)) {
                amountsNotReimbursed += receiptDoc.doubleValue("AmountTotal");
                paidByEmployee = false;
              }
            }
          }
        }
        if (paidByEmployee) {
          amountPaidByEmployee += receiptDoc.doubleValue("AmountTotal");
        }

      }
    }

    overallSum += driveReceiptsSum;
    overallSum += travelReceiptsSum;
    overallSum += miscReceiptsSum;
    // The passenger amount uses total distance times total passengers over all drives: rate 0.02,
    // 150 km and 1 passenger add 3.00.
    overallSum += (passengerFlatRate * distanceDbl * passengerNumber);
    travelTemplate.replace("MitfahrerBetrag", StringUtils.printPrecision((passengerFlatRate * distanceDbl * passengerNumber), 2));
    travelTemplate.replace("MitfahrerBetragDM", toString(toInt(passengerFlatRate * distanceDbl * passengerNumber)));
    travelTemplate.replace("MitfahrerBetragPF", formatFraction(passengerFlatRate * distanceDbl * passengerNumber));
    travelTemplate.replace("Mitfahrer", passengers);
    travelTemplate.replace("MitfahrerAnzahl", "" + passengerNumber);


    // KilometerBetrag is distance times the average rate and so reproduces distancePrice up to
    // rounding.
    travelTemplate.replace("PauschalBetrag", StringUtils.printPrecision(distancePrice, 2));
    travelTemplate.replace("PauschalBetragMark", driveFlatRateDM);
    travelTemplate.replace("PauschalBetragPfennig", driveFlatRatePF);
    travelTemplate.replace("Kilometer", StringUtils.printPrecision(distanceDbl, 2));
    travelTemplate.replace("KilometerPauschale", StringUtils.printPrecision(rate, 2));
    travelTemplate.replace("KilometerBetrag", StringUtils.printPrecision((distanceDbl*rate), 2));

    driveReceiptDM = toString(toInt(driveReceiptsSum));
    driveReceiptPF = formatFraction(driveReceiptsSum);

    // Write all drive receipts
    travelTemplate.replace("BelegeBetrag", StringUtils.printPrecision(driveReceiptsSum, 2));
    travelTemplate.replace("BelegeBetragMark", driveReceiptDM);
    travelTemplate.replace("BelegeBetragPfennig", driveReceiptPF);

    Document receiptDoc;
    String receiptDescription;
    double receiptAmount;

    String vat;
    // One replacePosition set per drive receipt fills the Fahrtkosten rows in list order; only the
    // first row gets the "1.2 nach Belegen" title, later rows a blank.
    for (int drIndex = 0; drIndex < driveReceipts.size(); drIndex++) {
      receiptDoc = (Document) driveReceipts.elementAt(drIndex);
      receiptDescription = "";
      receiptAmount = 0.0d;

      // Receipt numbers always show without Consulting; with it only when the settings ask for
      // them.
      if (consultingModule == null || settings.getShowReceiptNumbersInTravelCost()) {
        receiptDescription =  receiptDoc.stringValue("Receipt") + " ";
      }

      if (!receiptDoc.getValue("Description").isNull()) {
        receiptDescription +=  receiptDoc.stringValue("Description");
      }

      if (!receiptDoc.getValue("AmountTotal").isNull()) {
        receiptAmount = receiptDoc.doubleValue("AmountTotal");
      }

      if (drIndex < 1) {
        travelTemplate.replacePosition("Fahrtkosten", "Titel", "1.2 nach Belegen: ");

      } else {
        travelTemplate.replacePosition("Fahrtkosten", "Titel", " ");

      }

      vat = getVAT(receiptDoc);

      travelTemplate.replacePosition("Fahrtkosten", "Beleg", receiptDescription);
      travelTemplate.replacePosition("Fahrtkosten", "Betrag", StringUtils.printPrecision(receiptAmount, 2));
      travelTemplate.replacePosition("Fahrtkosten", "MwSt", vat);

    }


    // Without drive receipts one row is still filled with the title and blanks, so the block's
    // placeholders are replaced.
    if (driveReceipts.size() < 1) {
      travelTemplate.replacePosition("Fahrtkosten", "Titel", "1.2 nach Belegen: ");
      travelTemplate.replacePosition("Fahrtkosten", "Beleg", " ");
      travelTemplate.replacePosition("Fahrtkosten", "Betrag", " ");
      travelTemplate.replacePosition("Fahrtkosten", "MwSt", " ");
    }

    travelReceiptDM = toString(toInt(travelReceiptsSum));
    travelReceiptPF = formatFraction(travelReceiptsSum);

    // Write all overnight stay receipts
    travelTemplate.replace("UebernachtungBelege", StringUtils.printPrecision(travelReceiptsSum, 2));
    travelTemplate.replace("UebernachtungBelegeMark", travelReceiptDM);
    travelTemplate.replace("UebernachtungBelegePfennig", travelReceiptPF);

    // Process the flat rate
    Document ovRateDoc;
    String overNightDM = "";
    String overNightPF = "";
    double travelFlatRate = 0.0d;

    boolean travelAbroad = false;

    // Limit meal cost
    boolean limitMealCost   = false;
    double limitMealsBilleable     = 0.0;
    double limitMealsNotBilleable  = 0.0;

    // The flat-rate document gives the internal overnight rate, whether the trip is abroad, and
    // optional meal limits; a failed lookup leaves rate 0, not abroad and no limit.
    if (travel.getValue("FlatRate").documentLinkValue() != null) {
      try {
        ovRateDoc = application.getDocument(travel.getValue("FlatRate").documentLinkValue());
        travelFlatRate = ovRateDoc.getValue("OvernightStayInternal").doubleValue();
        travelAbroad = Travel.travelAbroad(ovRateDoc);

        // The meal limit applies only when both limit fields exist and neither is null.
        if (ovRateDoc.hasValue("LimitMealCostBilleable") && ovRateDoc.hasValue("LimitMealCostNotBilleable")) {
          if (!ovRateDoc.getValue("LimitMealCostBilleable").isNull() && !ovRateDoc.getValue("LimitMealCostNotBilleable").isNull()) {
            limitMealCost = true;
            limitMealsBilleable = ovRateDoc.doubleValue("LimitMealCostBilleable");
            limitMealsNotBilleable = ovRateDoc.doubleValue("LimitMealCostNotBilleable");
          }
        }


      } catch (DatastoreException dse) {
        application.handleException(dse);
      } catch (AccessException ae) {
        application.handleException(ae);
      }
    }

    double flatRateNights = 0;

    // Only internal travels with the FlatRateOvernightStay flag get the overnight flat rate;
    // otherwise flatRateNights and the flat amount stay 0.
    if(!external){
      boolean flatRateOvernightStay = travel.booleanValue("FlatRateOvernightStay");
      if (flatRateOvernightStay) {
        flatRateNights = nights;
      }
    }



    // Three nights at 20.00 add 60.00.
    overallSum += (travelFlatRate * flatRateNights);

    travelTemplate.replace("UebernachtungPauschal", toString(flatRateNights));
    travelTemplate.replace("NaechtePauschal", StringUtils.printPrecision(travelFlatRate, 2));
    overNightDM = toString(toInt(travelFlatRate * flatRateNights));
    overNightPF = formatFraction(travelFlatRate * flatRateNights);

    travelTemplate.replace("UebernachtungBetrag", StringUtils.printPrecision(travelFlatRate * flatRateNights, 2));
    travelTemplate.replace("UebernachtungBetragMark", overNightDM);
    travelTemplate.replace("UebernachtungBetragPfennig", overNightPF);

    for (i=0; i<travelReceipts.size(); i++) {
      receiptDoc = (Document) travelReceipts.elementAt(i);
      receiptDescription = "";
      receiptAmount = 0.0d;

      if (consultingModule == null || settings.getShowReceiptNumbersInTravelCost()) {
        receiptDescription =  receiptDoc.stringValue("Receipt") + " ";
      }

      if (!receiptDoc.getValue("Description").isNull()) {
        receiptDescription+=  receiptDoc.stringValue("Description");
      }

      if (!receiptDoc.getValue("AmountTotal").isNull()) {
        receiptAmount = receiptDoc.doubleValue("AmountTotal");
      }

      // Title numbering differs by form: "2.2" on internal and "2.1" on external statements; only
      // the first row carries it.
      if (i < 1) {
        if (!external) {
          travelTemplate.replacePosition("Reisekosten", "Titel", "2.2 nach Belegen: Nr:");
        } else {
          travelTemplate.replacePosition("Reisekosten", "Titel", "2.1 nach Belegen: Nr:");
        }

      } else {
        travelTemplate.replacePosition("Reisekosten", "Titel", " ");

      }

      vat = getVAT(receiptDoc);

      travelTemplate.replacePosition("Reisekosten", "Beleg", receiptDescription);
      travelTemplate.replacePosition("Reisekosten", "Betrag", StringUtils.printPrecision(receiptAmount, 2));
      travelTemplate.replacePosition("Reisekosten", "MwSt", vat);

    }

    // Write the travel sum

    if (travelReceipts.size() < 1) {
      if (!external){
        travelTemplate.replacePosition("Reisekosten", "Titel", "2.2 nach Belegen: Nr:");
      } else {
        travelTemplate.replacePosition("Reisekosten", "Titel", "2.1 nach Belegen: Nr:");
      }
      travelTemplate.replacePosition("Reisekosten", "Beleg", " ");
      travelTemplate.replacePosition("Reisekosten", "Betrag", " ");
      travelTemplate.replacePosition("Reisekosten", "MwSt", " ");
    }
    // Overnight total is the receipt sum plus the flat amount, for example 45.00 + 60.00 = 105.00.
    travelTemplate.replace("UebernachtungenSumme", StringUtils.printPrecision(travelReceiptsSum + (travelFlatRate * flatRateNights), 2));


    // Get allowance fields
    DailyAllowances das = new DailyAllowances(travel);

    // Process allowances
    overallSum += das.getAllowanceFullDays()
                + das.getAllowanceHoursFirstDay()
                + das.getAllowanceHoursLastDay();
    // Absence hours are first-day plus last-day hours plus 24 per full day; the example trip gives
    // 14 + 17 + 24 = 55h.
    travelTemplate.replace("StundenAbwesenheit", toString(hoursFirstDay + hoursLastDay + travelling24Hours * 24) + "h");
    // The band rates come from DailyAllowances and are multiplied by this method's own day counts;
    // a null rate prints 0.00 for both rate and total.
    Double allowance08 = das.getAllowances08Hours();
    if (allowance08 != null) {
      travelTemplate.replace("8StundenPauschale", StringUtils.printPrecision(allowance08.doubleValue(), 2));
      travelTemplate.replace("Verpflegung8Stunden", StringUtils.printPrecision(allowance08.doubleValue() * travelling08Hours, 2));
    }
    else {
      travelTemplate.replace("8StundenPauschale", StringUtils.printPrecision(0.0d, 2));
      travelTemplate.replace("Verpflegung8Stunden", StringUtils.printPrecision(0.0d, 2));
    }
    Double allowance14 = das.getAllowances14Hours();
    if (allowance14 != null) {
      travelTemplate.replace("14StundenPauschale", StringUtils.printPrecision(allowance14.doubleValue(), 2));
      travelTemplate.replace("Verpflegung14Stunden", StringUtils.printPrecision(allowance14.doubleValue() * travelling14Hours, 2));
    }
    else {
      travelTemplate.replace("14StundenPauschale", StringUtils.printPrecision(0.0d, 2));
      travelTemplate.replace("Verpflegung14Stunden", StringUtils.printPrecision(0.0d, 2));
    }
    Double allowance24 = das.getAllowances24Hours();
    if (allowance24 != null) {
      travelTemplate.replace("24StundenPauschale", StringUtils.printPrecision(allowance24.doubleValue(), 2));
      travelTemplate.replace("Verpflegung24Stunden", StringUtils.printPrecision(allowance24.doubleValue() * travelling24Hours, 2));
    }
    else {
      travelTemplate.replace("24StundenPauschale", StringUtils.printPrecision(0.0d, 2));
      travelTemplate.replace("Verpflegung24Stunden", StringUtils.printPrecision(0.0d, 2));
    }
    // Same three-part allowance sum that was added to overallSum; it is taken out again for
    // ZwischenSumme.
    allowanceSum = das.getAllowanceFullDays()
                 + das.getAllowanceHoursFirstDay()
                 + das.getAllowanceHoursLastDay();
    travelTemplate.replace("VerpflegungStunden",        StringUtils.printPrecision(allowanceSum, 2));

     // Write the miscellaneous receipts
    for (i=0; i<miscReceipts.size(); i++) {
      receiptDoc = (Document) miscReceipts.elementAt(i);

      // Only the first miscellaneous row gets the "Belege:" label.
      if (i == 0) {
        travelTemplate.replacePosition("BelegeSonst", "TextBeleg", "Belege:");
      }

      else {
        travelTemplate.replacePosition("BelegeSonst", "TextBeleg", " ");
      }

      receiptDescription = "";
      receiptAmount = 0.0d;

      if (consultingModule == null || settings.getShowReceiptNumbersInTravelCost()) {
        receiptDescription =  receiptDoc.stringValue("Receipt") + " ";
      }

      if (!receiptDoc.getValue("Description").isNull()) {
        receiptDescription +=  receiptDoc.stringValue("Description");
      }

      if (!receiptDoc.getValue("AmountTotal").isNull()) {
        receiptAmount = receiptDoc.doubleValue("AmountTotal");
      }

      vat = getVAT(receiptDoc);

      travelTemplate.replacePosition("BelegeSonst", "Sonstkosten", receiptDescription);
      travelTemplate.replacePosition("BelegeSonst", "MedSum", StringUtils.printPrecision(receiptAmount, 2));
      travelTemplate.replacePosition("BelegeSonst", "MwSt", vat);

    }

    // Write placeholders if there are no miscellaneous receipts
    if (miscReceipts.size() < 1) {
      // With no miscellaneous receipts one row still shows "Belege:" and a zero amount.
      travelTemplate.replacePosition("BelegeSonst", "TextBeleg", "Belege:");
      travelTemplate.replacePosition("BelegeSonst", "Sonstkosten", " ");
      travelTemplate.replacePosition("BelegeSonst", "MedSum", "0,00");
      travelTemplate.replacePosition("BelegeSonst", "MwSt", " ");
    }

    //
    // Process foods
    //
    int breakfastNumber = 0; // Frühstück
    int breakfastHotelNumber = 0; // Hotel Frühstück
    int lunchNumber = 0; // Mittag
    int dinnerNumber = 0; // Abendessen
    double breakfastRate = 0.0d; // Frühstückssatz
    double breakfastHotelRate = 0.0d; // Hotel Frühstückssatz
    double lunchRate = 0.0d; // Mittagssatz
    double dinnerRate = 0.0d; // Abendessen

    // Meal rates are rounded to two decimals; the hotel-breakfast rate stays 0 when the
    // configuration lacks that field.
    if (config != null) {
      breakfastRate = Value.round(config.doubleValue("Breakfast"), 2);
      if (config.hasValue("BreakfastHotel")) {
        breakfastHotelRate = Value.round(config.doubleValue("BreakfastHotel"), 2);
      }

      lunchRate = Value.round(config.doubleValue("Lunch"), 2);
      dinnerRate = Value.round(config.doubleValue("Dinner"), 2);
    }

    double breakfastSum = 0.0d;
    double breakfastHotelSum = 0.0d;
    double lunchSum = 0.0d;
    double dinnerSum = 0.0d;
    double mealSum = 0.0d;
    Value foodCost;
    Value foodKey;

    // Meal counts are gathered only for trips not abroad; abroad they all stay 0.
    if (!travelAbroad) {
      ValueList foods = travel.collectionValue("Foods");
      for (i=0; i<foods.size(); i++) {

        foodKey = new Value(foods.get(i).documentLinkValue());
        link = foodKey.documentLinkValue();
        Document foodDoc = null;
        try {
          foodDoc = application.getDocument(link);
        } catch (DatastoreException dse) {
          application.handleException(dse);
        } catch (AccessException ae) {
          application.handleException(ae);
        }
        if (foodDoc != null) {
          foodCost = foodDoc.getValue("FoodCost");
          int number = foodDoc.intValue("Number");
          // Each food document adds its Number to the count of the meal type its FoodCost matches;
          // hotel breakfasts count only on internal travels, and other types are ignored.
          if (foodCost.compareTo((byte)0, new Value ("Breakfast"))) {breakfastNumber += number;}
          else if (foodCost.compareTo((byte)0, new Value ("BreakfastHotel"))) {
            if (!external) {
              breakfastHotelNumber += number;
            }
          }
          else if (foodCost.compareTo((byte)0, new Value ("Lunch"))) {lunchNumber += number;}
          else if (foodCost.compareTo((byte)0, new Value ("Dinner"))) {dinnerNumber += number;}
        }
      }
    }

    // Counts times rates, so 2 lunches at 8.40 give a lunchSum of 16.80.
    breakfastSum = breakfastRate * breakfastNumber;
    breakfastHotelSum = breakfastHotelRate * breakfastHotelNumber;
    lunchSum = lunchRate * lunchNumber;
    dinnerSum = dinnerRate * dinnerNumber;
    mealSum = breakfastSum + lunchSum + dinnerSum + breakfastHotelSum;

    //limit meal cost
    if (limitMealCost) {
      // With limits, mealSum is capped by the limit for the travel's billing type (BILLING_NONE
      // uses the not-billable limit, any other or missing type the billable one) and then negated:
      // meals of 30.00 with a 20.00 limit give -20.00.
      String billingType = TravelUtils.BILLING_ACCORDING_EFFORT;
      if (!travel.getValue("BillingType").isNull()) {
        billingType = travel.stringValue("BillingType");
      }

      if (billingType.equals(TravelUtils.BILLING_NONE)) {
        if (mealSum > limitMealsNotBilleable) {
          mealSum = limitMealsNotBilleable;
        }
      } else {
        if (mealSum > limitMealsBilleable) {
          mealSum = limitMealsBilleable;
        }
      }
      mealSum = 0 - mealSum;
    }

    travelTemplate.replace("FruehstueckAnzahl",     toString(breakfastNumber));
    travelTemplate.replace("FruehstueckSumme",      toString(breakfastSum, 2));
    travelTemplate.replace("Fruehstueck",           StringUtils.printPrecision(breakfastSum, 2));
    travelTemplate.replace("FruehstueckDM",         toString(toInt(breakfastSum)));
    travelTemplate.replace("FruehstueckPF",         formatFraction(breakfastSum));
    // hourFlatSum repeats the allowance sum; the combined meal row is filled only when it exceeds
    // the hotel-breakfast total.
    double hourFlatSum = das.getAllowanceFullDays()
                       + das.getAllowanceHoursFirstDay()
                       + das.getAllowanceHoursLastDay();
    if(   hourFlatSum > breakfastHotelSum) {
      travelTemplate.replace("FruehstHotelAnzahl",  toString(breakfastHotelNumber + breakfastNumber + lunchNumber + dinnerNumber));
      travelTemplate.replace("FruehstHotelSumme",    toString(mealSum,2));
      travelTemplate.replace("FruehstHotel",    StringUtils.printPrecision(0 - mealSum,2));
      // With a capped, negated mealSum of -20.00 this raises overallSum by 20.00; an uncapped
      // 30.00 lowers it by 30.00.
      overallSum -= mealSum;
    } else {
      travelTemplate.replace("FruehstHotelAnzahl", toString(0));
      travelTemplate.replace("FruehstHotelSumme",    toString(0.0,2));
      travelTemplate.replace("FruehstHotel",    StringUtils.printPrecision(0.0d,2));
    }
    travelTemplate.replace("MittagAnzahl",          toString(lunchNumber));
    travelTemplate.replace("MittagSumme",           toString(lunchSum, 2));
    travelTemplate.replace("Mittag",                StringUtils.printPrecision(lunchSum, 2));
    travelTemplate.replace("MittagDM",              toString(toInt(lunchSum)));
    travelTemplate.replace("MittagPF",              formatFraction(lunchSum));
    travelTemplate.replace("AbendessenAnzahl",      toString(dinnerNumber));
    travelTemplate.replace("AbendessenSumme",       toString(dinnerSum, 2));
    travelTemplate.replace("Abendessen",            StringUtils.printPrecision(dinnerSum, 2));
    travelTemplate.replace("AbendessenDM",          toString(toInt(dinnerSum)));
    travelTemplate.replace("AbendessenPF",          formatFraction(dinnerSum));
    travelTemplate.replace("FruehstueckSB",         toString(breakfastRate, 2));
    travelTemplate.replace("MittagSB",              toString(lunchRate, 2));
    travelTemplate.replace("AbendessenSB",          toString(dinnerRate, 2));
    travelTemplate.replace("GesamtAnzahl",          toString(breakfastNumber + lunchNumber + dinnerNumber));
    travelTemplate.replace("SummeMahlzeit",         StringUtils.printPrecision(mealSum, 2));
    travelTemplate.replace("SummeMahlzeitDM",       toString(toInt(mealSum)));
    travelTemplate.replace("SummeMahlzeitPF",       formatFraction(mealSum));

    // The currency label comes from the default currency's PrintConstant field.
    String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

    // Write the currency and the overall sums
    travelTemplate.replace("Waehrung", printConstant);
    String overallSumDM = toString(toInt(overallSum));
    String overallSumPF = formatFraction(overallSum);

    travelTemplate.replace("SummeReisekosten",     StringUtils.printPrecision(overallSum, 2));
    travelTemplate.replace("SummeReisekostenMark",     overallSumDM);
    travelTemplate.replace("SummeReisekostenPfennig",  overallSumPF);

    // ZwischenSumme is overallSum without allowances; SummeZurueck is overallSum less the amounts
    // paid by another payment method.
    travelTemplate.replace("ZwischenSumme",        StringUtils.printPrecision(overallSum - allowanceSum, 2));
    travelTemplate.replace("SummeBezahlt",         StringUtils.printPrecision(amountsNotReimbursed, 2));
    travelTemplate.replace("SummeAusgelegt",       StringUtils.printPrecision(amountPaidByEmployee, 2));
    travelTemplate.replace("SummeZurueck",         StringUtils.printPrecision(overallSum - amountsNotReimbursed, 2));

    String checked = "";
    if (travel.hasValue("TravelChecked")) {
      if (!travel.getValue("TravelChecked").isNull()) {
        // "ja" only for travels marked CHECKED_AND_CONFIRMED; otherwise the field prints empty.
        if (travel.stringValue("TravelChecked").equals(TravelStatus.CHECKED_AND_CONFIRMED)) {
          checked = "ja";
        }
      }
    }
    travelTemplate.replace("Geprueft", checked);

    if (travel.hasValue("TravelAdvanceAmount")) {

      // Payout is overallSum minus the advance, so 250.00 with a 100.00 advance gives 150.00.
      double advanceAmount = travel.doubleValue("TravelAdvanceAmount");
      travel.doubleValue("ReimbursementAmount");

      travelTemplate.replace("Vorschuss", StringUtils.printPrecision(advanceAmount, 2));
      travelTemplate.replace("Auszahlung", StringUtils.printPrecision(overallSum - advanceAmount, 2));
    }

    // When both advance fields exist, this block runs after the TravelAdvanceAmount one.
    if (travel.hasValue("Advance")) {
      double advanceAmount = travel.doubleValue("Advance");
      travelTemplate.replace("Vorschuss", StringUtils.printPrecision(advanceAmount, 2));
      travelTemplate.replace("Auszahlung", StringUtils.printPrecision(overallSum - advanceAmount, 2));
    }

    // Insert actual date
    travelTemplate.replace("Heute",                (new DateTime()).getDateString());

    // Print the page
    String userName = ((Projectile)application.getComponentOfType(Projectile.class)).getUser().stringValue("Employee");
    // The user's employee label becomes a folder name: spaces turn into underscores, then
    // purifyFileName cleans it.
    if (userName.indexOf(" ") > -1) {
      userName = userName.replace(' ', '_');
    }
    userName = StringUtils.purifyFileName(userName);

    // The per-user charts folder is created first because the file is written into it.
    String pathName = application.getSystemProperty("ApplicationPath").stringValue()
                    + File.separatorChar
                    + "charts"
                    + File.separatorChar
                    + userName;
    (new File(pathName)).mkdirs();

    String printName = travel.stringValue("Travel");
    printName = StringUtils.purifyFileName(printName);

    String printFileName = "";
    String filename = "";
    // The extension follows the format chosen from the template name, giving
    // TravelCost_<travel>.rtf or TravelCost_<travel>.html in that folder.
    if (useRTF) {
      printFileName  = application.getSystemProperty("ApplicationPath").stringValue()
                        + "/charts/"
                        + userName
                        + "/TravelCost_"
                        + printName
                        + ".rtf";
      filename = "TravelCost_" + printName + ".rtf";
    } else {
      printFileName  = application.getSystemProperty("ApplicationPath").stringValue()
                        + "/charts/"
                        + userName
                        + "/TravelCost_"
                        + printName
                        + ".html";
      filename = "TravelCost_" + printName + ".html";
    }

    // The download path passed to print is computed from the servlet application and the bare file
    // name.
    String path = FileServlet.getChartDownloadPath((ServletApplication) application, filename);

    travelTemplate.print(printFileName, path);
    travelTemplate.finalize();

    // The file is offered through a downloadable fileset for the user's charts folder in a new
    // window, but only for single-page prints; the caller gets the absolute path either way.
    DownloadableFileset fileset = new DownloadableFileset("$charts/" + userName, (ServletApplication) application, false);
    fileset.add(filename);
    FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption("Application", "TravelExpenses"), fileset, "_new");

    // Show the page
    if (printSinglePage) {
	    try {
	      application.show(filesetView);
	    } catch (ApplicationException ae) {
	      application.handleException(ae);
	    }
    }

    return printFileName;
  }

  /**
   * Formats fraction of a number
   */
  protected static String formatFraction(double figure) {
    String string;
    Value value;
    // Returns the two cent digits of a figure: round to 4 places, remove the whole part from
    // toInt, round the rest to 2 places and scale by 100. A result of "0" becomes "00" and a
    // single digit gets a leading zero.
    int number = toInt(Value.round(figure, 4));
    double fraction = Value.round(figure, 4) - number;
    fraction = Value.round(fraction, 2);

    value = new Value(fraction * 100);
    string = value.stringValue();
    if (string.equals("0")) {
      string = "00";
    }
    else if (string.length() < 2) {
      string = "0" + string;
    }
    return string;
  }

  /**
   * Converts a string into a number
   */
  protected static int toInt(String string) {
    // Parsing is left to Value, which decides how the text is read.
    int result = 0;
    Value value = new Value(string);
    result = value.intValue();

    return result;
  }

  /**
   * Converts a number into an integer
   */
  protected static int toInt (double dbl) {
    int result = 0;
    // Rounding to 4 places first removes floating-point noise before Value converts to an int.
    Value value = new Value(Value.round(dbl, 4));
    result = value.intValue();
    return result;
  }

  /**
   * Converts a string into a number
   */
  protected static double toDouble(String string) {
    double result = 0;
    // Reads back the two-decimal strings from printPrecision in the receipt sums.
    Value value = new Value(string);
    result = value.doubleValue();

    return result;
  }

  /**
   * Converts an integer into a string
   */
  protected static String toString(int intgr) {
    String result = "";
    // Uses Value's string form, so counts print the same way as the other Value-based fields.
    Value value = new Value(intgr);
    result = value.stringValue();

    return result;
  }

  /**
   * Converts a double into a string
   */
  protected static String toString(double dbl) {
    String result = "";
    Value value = new Value(dbl);
    result = value.stringValue();

    return result;
  }

  /**
   * Converts a double into a string with a given number of digits after the comma
   */
  protected static String toString (double dbl, int precision) {
    // Used for the meal sums and rates, such as FruehstueckSumme and MittagSB.
    String result = StringUtils.printPrecision(dbl, precision);
    return result;
  }

  /**
   * Returns the VAT from a given receipt document
   * as string, empty if not found
   */
  protected static String getVAT (Document document) {
    // Returns " (rate%)" from the linked tax document, so a TaxAmount of 7 gives " (7%)"; a null
    // document, missing field or failed lookup returns an empty string.
    String vat = "";
    DocumentLink vatLink = null;
    Document vatDoc = null;
    Application application = null;

    if (document != null) {
      application = document.getApplication();

      if (document.hasValue("ValueAddedTax")) {
        if (!document.getValue("ValueAddedTax").isNull()) {
          vatLink = document.documentLinkValue("ValueAddedTax");
          // Access control is turned off so the rate loads for any viewer; an AccessException is
          // ignored and a datastore error logged.
          vatLink.setAccessControl(false);
          try {
            vatDoc = application.getDocument(vatLink);
          } catch (AccessException e) {
          } catch (DatastoreException e) {
            application.log(e);
          }

          if (vatDoc != null) {
            if (!vatDoc.getValue("TaxAmount").isNull()) {
              vat = " (" + vatDoc.stringValue("TaxAmount") + "%)";
            }
          }
        }
      }
    }
    return vat;
  }

}
