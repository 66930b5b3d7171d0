/*
 * Validates a business document and turns it into DATEV booking records, either written into a KNE
 * data file set or saved through DatevBewegungsdatenDatei_OBE. dokumentBuchen first loads the
 * linked project, VAT, customer, supplier, cost and period cost documents, turning off access
 * control on each link. It throws DatevException at the first missing account or broken rule, and
 * all of these checks run before any record is built. It then builds one record per invoice line
 * or one for the whole document, and returns the last one built. versionsKennung separately builds
 * a comma-separated version identifier from the Datev customization.
 */
package de.norvovex.modules.datev;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.text.TextFormatException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.thirdparty.datev.DatevManager;
import com.infodesire.v20.thirdparty.datev.kne.KneDataFile;
import com.infodesire.v20.thirdparty.datev.kne.KneSet;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Has only static members and keeps no state; each call reads its configuration components from
 * the document's own application.
 */
public class DatevExport {

  /**
   * Passes a null export amount, so the amount is left to betragBestimmen and
   * bewegungsdatenSichern.
   */
  public static DatevExportRecord dokumentBuchen(
    Document document, boolean cancel, boolean bewegungsDatenExport)
    throws DatevException {
    return dokumentBuchen(document, null, cancel, bewegungsDatenExport);
  }

  /**
   * Returns null when bewegungsDatenExport is false, because every check and every export step
   * sits inside that branch. Otherwise it returns the record from the last bewegungsdatenSichern
   * call. For an invoice exported line by line, that record describes only the final line. If the
   * invoice has no lines, the result stays null.
   */
  public static DatevExportRecord dokumentBuchen(
    Document document,
    Double exportAmount,
    boolean cancel,
    boolean bewegungsDatenExport)
    throws DatevException {

    DatevExportRecord datevExportRecord = null;

    Application application = document.getApplication();
    DatevConfig datevConfig =
      (DatevConfig) application.getComponentOfType(DatevConfig.class);
    Projectile projectile =
      (Projectile) application.getComponentOfType(Projectile.class);

    // The print constant comes from the default currency and is handed unchanged to every
    // bewegungsdatenSichern call below.
    String printConstant =
      projectile.getDefaultCurrency().stringValue("PrintConstant");

    // If the project is missing or cannot be accessed, the lookup reports this through
    // handleException and leaves project null. Only the invoice branch later depends on this
    // value.
    Document project = null;
    if (document.hasValue("Project") &&
      !document.getValue("Project").isNull()) {

      try {
        DocumentLink projectLink = document.documentLinkValue("Project");
        projectLink.setAccessControl(false);
        project = application.getDocument(projectLink);
      }
      catch(DataNotFoundException ex) {
        application.handleException(ex);
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }
    }

    if (bewegungsDatenExport) {

      // The amount depends on the cancel flag and the optional override. An amount of exactly zero
      // stops the export before any type-specific check runs.
      double amount =
        DatevBewegungsdatenDatei_OBE.betragBestimmen(document, cancel, exportAmount);

      if (amount == 0) {
        String message = "Export of documents without any amount not possible";
        throw new DatevException(message); // NOI18N
      }

      if (document.getType().equals("InvoiceHeader")) { // NOI18N

        // A document without a BillingPeriod field is compared as an empty Value, so it passes
        // only if the configured billing periods contain that empty value.
        ValueList configBillingPeriods = datevConfig.getBillingPeriods();
        Value invoiceBillingPeriod = new Value("");
        if (document.hasValue("BillingPeriod")) {
          invoiceBillingPeriod = document.getValue("BillingPeriod");
        }

        if (!(configBillingPeriods.contains(invoiceBillingPeriod))) {
          String message =
            "Invoice of this billing period may not be booked to Datev"; // NOI18N
          throw new DatevException(message);
        }

        // When the project template has EarningsAccount, that account must be filled and the VAT
        // account check below is skipped; otherwise the VAT document's AutomaticAccount is checked
        // instead.
        boolean takeProjectEarningsAccount = false;
        if (project == null) {
          String message = "Invoice has no project"; // NOI18N
          throw new DatevException(message);
        }

        if (project.hasValue("EarningsAccount")) {
          takeProjectEarningsAccount = true;
          if (project.getValue("EarningsAccount").isNull()) {
            String message =
              "Project of invoice lacks an earnings account"; // NOI18N
            throw new DatevException(message);
          }
        }

        if (!takeProjectEarningsAccount) {
          if (document.hasValue("ValueAddedTax") &&
            !document.getValue("ValueAddedTax").isNull()) {

            DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");
            vatLink.setAccessControl(false);

            Document vatDoc = null;
            // If the VAT document cannot be loaded, vatDoc stays null and the account check below
            // is passed over rather than raising an exception.
            try {
              vatDoc = application.getDocument(vatLink);
            }
            catch(DataNotFoundException ex) {
              application.handleException(ex);
            }
            catch (AccessException ex) {
              application.handleException(ex);
            }

            if ((vatDoc != null) &&
              vatDoc.hasValue("AutomaticAccount") &&
              vatDoc.getValue("AutomaticAccount").isNull()) { // NOI18N

              String message =
                "Account in value added tax document missing"; // NOI18N
              throw new DatevException(message);
            }
          }
        }

        // The customer is resolved through the InvoiceHeader helper, not through the project
        // loaded above.
        InvoiceHeader invUtil = new InvoiceHeader(document);

        Document customer = invUtil.getCustomer();
        if (customer == null) {
          String message =
            "Customer to invoice cannot be found"; // NOI18N
          throw new DatevException(message);
        }

        // Debtor is checked only when the customer template has that field, while CustomerNumber
        // must be filled in every case.
        if (customer.hasValue("Debtor") && // NOI18N
          customer.getValue("Debtor").isNull()) { // NOI18N
          String message = "Customer does not have Datev debtor account number"; // NOI18N
          throw new DatevException(message);
        }

        if (customer.getValue("CustomerNumber").isNull()) {
          String message =
            "Customer does not have Datev debitor/creditor account number"; // NOI18N
          throw new DatevException(message);
        }
      }

      // Credits repeat the VAT account check without the earnings-account exception, then reach
      // the customer through the credit's own project link.
      if (document.getType().equals("Credit")) {
        if (document.hasValue("ValueAddedTax") &&
          !document.getValue("ValueAddedTax").isNull()) {

          DocumentLink vatLink = document.documentLinkValue("ValueAddedTax");

          vatLink.setAccessControl(false);

          Document vatDoc = null;
          try {
            vatDoc = application.getDocument(vatLink);
          }
          catch(DataNotFoundException ex) {
            application.handleException(ex);
          }
          catch (AccessException ex) {
            application.handleException(ex);
          }

          if ((vatDoc != null) &&
            vatDoc.hasValue("AutomaticAccount") &&
            vatDoc.getValue("AutomaticAccount").isNull()) { // NOI18N

            String message = "Account in value added tax document missing"; // NOI18N
            throw new DatevException(message);
          }
        }

        // A credit without a project skips all customer checks. A failed project or customer
        // lookup ends in the "cannot be found" exception below.
        if (!document.getValue("Project").isNull()) {

          DocumentLink projectLink = document.documentLinkValue("Project");
          projectLink.setAccessControl(false);

          Document projectDoc = null;
          try {
            projectDoc = application.getDocument(projectLink);
          }
          catch(DataNotFoundException ex) {
            application.handleException(ex);
          }
          catch (AccessException ex) {
            application.handleException(ex);
          }

          Document customer = null;

          if ((projectDoc != null) && !projectDoc.getValue("Customer").isNull()) {

            DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
            customerLink.setAccessControl(false);

            try {
              customer = application.getDocument(customerLink);
            }
            catch(DataNotFoundException ex) {
              application.handleException(ex);
            }
            catch (AccessException ex) {
              application.handleException(ex);
            }
          }

          if (customer == null) {
            String message = "Customer to credit cannot be found"; // NOI18N
            throw new DatevException(message);
          }

          if (customer.hasValue("Creditor") && // NOI18N
            customer.getValue("Creditor").isNull()) { // NOI18N

            String message =
              "Customer does not have Datev creditor account number"; // NOI18N
            throw new DatevException(message);
          }

          if (customer.getValue("CustomerNumber").isNull()) {
            String message =
              "Customer does not have Datev debitor/creditor account number"; // NOI18N
            throw new DatevException(message);
          }
        }
      }

      // The supplier of a foreign invoice line sits two links away, from line to invoice to
      // supplier. One try covers both lookups, so a failure or an empty link at either step leaves
      // supplier null and raises the exception below.
      if (document.getType().equals("ForeignInvoiceLine")) {

        Document supplier = null;
        try {

          if (!document.getValue("Invoice").isNull()) {

            Document foreignInvoice = null;
            DocumentLink forLink = document.documentLinkValue("Invoice");
            forLink.setAccessControl(false);
            foreignInvoice = application.getDocument(forLink);

            if ((foreignInvoice != null) &&
              !foreignInvoice.getValue("Supplier").isNull()) {

              DocumentLink supplierLink =
                foreignInvoice.documentLinkValue("Supplier");
              supplierLink.setAccessControl(false);

              supplier = application.getDocument(supplierLink);
            }
          }
        }
        catch (AccessException ex) {
          application.handleException(ex);
        }
        catch(DataNotFoundException ex) {
          application.handleException(ex);
        }

        if (supplier == null) {
          String message =
            "Supplier to foreign invoice cannot be found"; // NOI18N
          throw new DatevException(message);
        }

        if (supplier.hasValue("Creditor") && // NOI18N
          supplier.getValue("Creditor").isNull()) { // NOI18N
          String message =
            "Supplier does not have Datev creditor account number"; // NOI18N
          throw new DatevException(message);
        }

        if (supplier.getValue("CustomerNumber").isNull()) {
          String message =
            "Supplier does not have Datev debitor/creditor account number"; // NOI18N
          throw new DatevException(message);
        }
      }

      // ForeignInvoiceLine appears here too, so it must pass both the supplier checks above and
      // the cost account checks below.
      if (document.getType().equals("Receipt") || // NOI18N
        document.getType().equals("Drive") || // NOI18N
        document.getType().equals("Travel") || // NOI18N
        document.getType().equals("ItemSheet") || // NOI18N
        document.getType().equals("PeriodCosts") || // NOI18N
        document.getType().equals("PeriodCostPosition") || // NOI18N
        document.getType().equals("ForeignInvoiceLine")) { // NOI18N

        if (document.hasValue("Cost") && !document.getValue("Cost").isNull()) {

          DocumentLink costLink = document.documentLinkValue("Cost");
          costLink.setAccessControl(false);

          Document costDoc = null;
          try {
            costDoc = application.getDocument(costLink);
          }
          catch(DataNotFoundException ex) {
            application.handleException(ex);
          }
          catch (AccessException ex) {
            application.handleException(ex);
          }

          // The cost account is checked only when the cost template has DatevCostAccount. It must
          // be filled and must not be in the configured not-accountable list; an account found
          // there stops the whole export.
          if ((costDoc != null) && costDoc.hasValue("DatevCostAccount")) { // NOI18N

            if (costDoc.getValue("DatevCostAccount").isNull()) { // NOI18N
              String message = "Account in cost document missing"; // NOI18N
              throw new DatevException(message);
            }

            String datevCostAccount = costDoc.stringValue("DatevCostAccount"); // NOI18N
            ValueList notAccountable = datevConfig.getNotAccountables();
            if (notAccountable.contains(new Value(datevCostAccount))) {
              String message =
                "Account of invoice must be used for transactions"; // NOI18N
              throw new DatevException(message);
            }
          }
        }

        // Drives are restricted only when a private vehicle is configured and the drive names a
        // car. In that case the first key of the car link must equal the configured vehicle name
        // exactly.
        if (document.getType().equals("Drive")) {
          LexwareConfig lexwareConfig =
            (LexwareConfig) application.getComponentOfType(LexwareConfig.class);
          String type = document.getType();
          String vehicle = lexwareConfig.getPrivateVehicle();
          if (vehicle != null && vehicle.trim().length() > 0) {
            if (!document.getValue("CarCharacteristic").isNull()) { // NOI18N
              DocumentLink carLink =
                document.documentLinkValue("CarCharacteristic"); // NOI18N
              carLink.setAccessControl(false);
              String carName = carLink.getKey(0);
              if (!(carName.equals(vehicle))) {
                String message =
                  "Only drives for privately owned cars may be exported to Datev"; // NOI18N
                throw new DatevException(message);
              }
            }
          }
        }


        if (document.getType().equals("PeriodCosts") || // NOI18N
          document.getType().equals("PeriodCostPosition")) { // NOI18N

          // A PeriodCosts document serves as its own period cost, while a position loads its
          // parent. If that lookup throws, periodCost still refers to the position, so the null
          // check below catches only a lookup that returns null.
          Document periodCost = document;
          if (document.getType().equals("PeriodCostPosition") && // NOI18N
            !document.getValue("PeriodCost").isNull()) { // NOI18N

            DocumentLink periodCostLink =
              document.documentLinkValue("PeriodCost"); // NOI18N
            periodCostLink.setAccessControl(false);

            try {
              periodCost = application.getDocument(periodCostLink);
            }
            catch(DataNotFoundException ex) {
              application.handleException(ex);
            }
            catch (AccessException ex) {
              application.handleException(ex);
            }
          }

          Document supplier = null;
          if (periodCost == null) {
            String message =
              "Period cost document to position could not be found"; // NOI18N
            throw new DatevException(message);
          }

          if (!periodCost.getValue("Supplier").isNull()) { // NOI18N

            DocumentLink supplierLink =
              periodCost.documentLinkValue("Supplier"); // NOI18N
            supplierLink.setAccessControl(false);

            try {

              supplier = application.getDocument(supplierLink);

            } catch(DataNotFoundException ex) {

              application.handleException(ex);

            } catch (AccessException ex) {

              application.handleException(ex);
            }
          }

          // Unlike foreign invoice lines, a period cost without a supplier passes; the creditor
          // and customer number checks run only when a supplier was found.
          if (supplier != null) {
            if (supplier.hasValue("Creditor") && // NOI18N
              supplier.getValue("Creditor").isNull()) { // NOI18N

              String message =
                "Supplier does not have Datev creditor account number"; // NOI18N
              throw new DatevException(message);
            }

            if (supplier.getValue("CustomerNumber").isNull()) {
              String message =
                "Supplier does not have Datev debitor/creditor account number"; // NOI18N
              throw new DatevException(message);
            }
          }
        }
      }

      // In KNE mode each record is written straight into the KNE data file set in the configured
      // export directory.
      if (datevConfig.getModus().equals("KNE")) {
        // KNE
        CollectionDocument exportDocuments =
          new CollectionDocumentImpl(application);

        // With line export enabled, an invoice adds one export document per line to the
        // collection; otherwise the document itself is the only entry.
        if (document.getType().equals("InvoiceHeader") && // NOI18N
          datevConfig.getExportInvoiceLines()) { // NOI18N

          InvoiceHeader invUtil = new InvoiceHeader(document);
          CollectionDocument lines = invUtil.getLines();

          for (int i = 0; i < lines.getDocumentCount(); i++) {
            Document lineDoc = lines.getDocument(i);
            exportDocuments.addDocument(lineDoc);
          }
        }
        else {

          exportDocuments.addDocument(document);
        }

        for (int e = 0; e < exportDocuments.getDocumentCount(); e++) {

          Document exportDocument = exportDocuments.getDocument(e);

          // Each record is built and written to the KNE set before the next export document is
          // handled, so an error on a later line leaves earlier lines already written.
          datevExportRecord =
            DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(application,
            exportDocument, exportAmount,
            printConstant, cancel, false);


          try {
            // The export path is taken from the original document even when its lines are
            // exported, and a new DatevManager is created for every export document.
            File exportDirectory = new File(application.fullname(datevConfig.getExportPath(document)));
            DatevManager datevManager =
              new DatevManager(
              exportDirectory,
              datevConfig.getConsultantNumber(),
              datevConfig.getConsultantName());

            KneSet kneSet = datevManager.getKneSet();

            // determine valid KneDataFile
            KneDataFile kneDataFile = null;

            List kneDataFiles = kneSet.getDataFiles();
            // In append mode the newest existing data file is reused. Otherwise the file index
            // stored earlier in the current transaction for this thread is reused, so documents
            // booked together share one new file. A stored index that is not below the file count,
            // e.g. 3 with only 3 files, leads to a new file.
            if (datevConfig.getAppendTransactions() && kneDataFiles.size() > 0) {
              // last dataFile
              kneDataFile = (KneDataFile) kneDataFiles.get(kneDataFiles.size() - 1);
            }
            else {
              // create a new dataFile, but only once per thread
              Integer currentFileIndex =
                (Integer) application.currentTransaction().get(Thread.currentThread(), KneDataFile.class);
              List dataFiles = kneSet.getDataFiles();
              if (currentFileIndex != null && currentFileIndex.intValue() < dataFiles.size()) {
                kneDataFile = (KneDataFile) dataFiles.get(currentFileIndex);
              }
              // The index stored for later calls is the file count after adding, minus one.
              if (kneDataFile == null) {
                kneDataFile = DatevUtils.addDataFile(kneSet, datevConfig);
                // store current file index
                application.currentTransaction().put(Thread.currentThread(), KneDataFile.class, kneSet.getDataFiles().size() - 1);
              }
            }

            DatevUtils.addTransaction(projectile, kneDataFile, datevExportRecord);
            // The set is saved after every single transaction rather than once after the loop.
            kneSet.save();
          }
          catch (IOException ex) {
            // I/O and format errors from the KNE set are both wrapped in DatevException, which
            // ends the loop at the current document.
            throw new DatevException(ex);
          }
          catch (TextFormatException ex) {
            throw new DatevException(ex);
          }
        }
      }
      else {
        // Line-by-line export in this mode needs both the configuration flag and an
        // EarningsAccount field on the InvoiceLine template. Otherwise the invoice is booked as a
        // single record.
        DocumentTemplate invoiceLineTemplate = application.getTemplate("InvoiceLine");
        if (document.getType().equals("InvoiceHeader") && // NOI18N
          invoiceLineTemplate.hasValue("EarningsAccount")) {
          // Export each invoice positions
          if (datevConfig.getExportInvoiceLines()) {
            InvoiceHeader invUtil = new InvoiceHeader(document);
            CollectionDocument lines = invUtil.getLines();

            // Every line is validated before any is saved. So one line with an empty earnings
            // account, or with an external amount of exactly zero, stops the invoice before
            // anything is written.
            for(int i=0; i <lines.getDocumentCount(); i++) {

              Document lineDoc = lines.getDocument(i);
              if (lineDoc.getValue("EarningsAccount").isNull()) {
                String message =
                  "Invoice line does not have an earnings account"; // NOI18N
                throw new DatevException(message);
              }

              if (lineDoc.doubleValue("AmountExternal") == 0) {
                String message =
                  "Invoice line does not have an external amount"; // NOI18N
                throw new DatevException(message);
              }
            }

            for(int i=0; i <lines.getDocumentCount(); i++) {

              Document lineDoc = lines.getDocument(i);

              datevExportRecord =
                DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(application,
                lineDoc, exportAmount,
                printConstant, cancel, true);

            }
          }
          else {

            datevExportRecord =
              DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(application,
              document, exportAmount,
              printConstant, cancel, true);
          }
        }
        else {

          datevExportRecord =
            DatevBewegungsdatenDatei_OBE.bewegungsdatenSichern(application,
            document, exportAmount,
            printConstant, cancel, true);
        }
      }
    }

    return datevExportRecord;
  }

  /**
   * Joins four parts with commas: the version number 1, the account length, the master data
   * account length and a product code. Without the Datev customization the result is 1,8,8,SELF.
   * When a length field exists, its block always ends by setting that part to 4, giving for
   * example 1,4,4 followed by the code.
   */
  public static String versionsKennung(Application application) {

    Projectile projectile =
      (Projectile) application.getComponentOfType(Projectile.class);

    Document datevConfig = projectile.getCustomization("Datev"); // NOI18N

    String versionsNr = "1";
    String trennzeichen = ",";
    String laengeSachkonto = "8";
  
    if ((datevConfig != null) && datevConfig.hasValue("Kontenlaenge")) { // NOI18N
      
      // The configured length is cut to its first character and then clamped to the range 4 to 8:
      // 9 becomes 8, 2 becomes 4, and a blank value falls back to 8.
      laengeSachkonto = datevConfig.stringValue("Kontenlaenge"); // NOI18N
      laengeSachkonto = laengeSachkonto + DatevUtils.returnFills(2);
      laengeSachkonto = laengeSachkonto.substring(0, 1);
      
      if (laengeSachkonto.trim().equals("")) {
        laengeSachkonto = "8";
      }
      else {
        int laenge = (new Value(laengeSachkonto)).intValue();
        if (laenge < 4) {
          laengeSachkonto = "4";
        }
        else if (laenge > 8) {
          laengeSachkonto = "8";
        }
      }
      
      laengeSachkonto = "4"; // generell 4!!!
    }

    String laengeSachkontoStamm = "8";
    if ((datevConfig != null) && datevConfig.hasValue("KontenlaengeStammdaten")) { // NOI18N

      laengeSachkontoStamm = datevConfig.stringValue("KontenlaengeStammdaten"); // NOI18N
      laengeSachkontoStamm = laengeSachkontoStamm + DatevUtils.returnFills(2);
      laengeSachkontoStamm = laengeSachkontoStamm.substring(0, 1);

      if (laengeSachkontoStamm.trim().equals("")) {
        laengeSachkontoStamm = "8";
      }
      else {
        int laenge = (new Value(laengeSachkontoStamm)).intValue();
        if (laenge < 4) {
          laengeSachkontoStamm = "4";
        }
        else if (laenge > 8) {
          laengeSachkontoStamm = "8";
        }
      }

      laengeSachkontoStamm = "4"; // generell 4!!!
    }

    String produktKuerzel = "SELF";

    if ((datevConfig != null) && datevConfig.hasValue("ProduktKuerzel")) { // NOI18N

      // Padding is added before the value is cut to four characters, so ABCDEF yields ABCD.
      produktKuerzel = datevConfig.stringValue("ProduktKuerzel"); // NOI18N
      produktKuerzel = produktKuerzel + DatevUtils.returnFills(5);
      produktKuerzel = produktKuerzel.substring(0, 4);
    }

    String result =
      versionsNr + trennzeichen + laengeSachkonto + trennzeichen + laengeSachkontoStamm + trennzeichen + produktKuerzel;

    return result;
  }

}
