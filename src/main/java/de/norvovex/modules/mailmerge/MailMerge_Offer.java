/*
 * Turns an offer document into a report by filling a text template with address, info-line and
 * header values plus one "Positionen" row per offer line, then grouping, sorting and numbering
 * those rows and handing them to the report engine. createLetterSourceCSV keeps the choice, offer
 * and view on the instance and shows a MailMerge_View that receives this object. saveLetterData
 * then takes a settings document, copies it into the fields and calls print. print runs
 * writeAddress, writeInfoLine and writeData against one shared TemplateReplacer and only
 * afterwards collects the rows with buildLetterData. The settings fields drive grouping, sorting,
 * column layout and the sums-only switch in print, and the cost-document captions in writeData.
 */
package de.norvovex.modules.mailmerge;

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
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Employee;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the creation of print-out documents for 'Offer' documents.
 */
public class MailMerge_Offer
    implements MailMerge {

    /**
     * The field ("Project", "Occupation" or "Employee") used for sorting
     * the positions
     */
    protected String sortingClause;
    /**
     * The captions of the position fields used for grouping the positions
     */
    protected Vector groupingVector;
    /**
     * Whether single positions should be shown in the report
     */
    protected boolean showSinglePositions;
    /**
     * Whether job positions and cost (item/budget) positions are kept apart.
     */
    protected boolean separateJobsAndCosts;
    /**
     * Whether the positions of item and budget documents should be grouped
     * together.
     */
    protected boolean groupCostDocuments;

    /**
     * The Projectile business process
     */
    protected Projectile projectile;

    /**
     * Source of captions, documents, system properties and views, and the handler for every
     * exception caught in this class.
     */
    protected Application application;

    /**
     * Selection choice handed to createLetterSourceCSV, kept on the instance alongside the offer
     * and view.
     */
    protected String choice;

    /**
     * Offer header set by createLetterSourceCSV; saveLetterData reads its state and fields, so
     * createLetterSourceCSV must run before saveLetterData or this is null.
     */
    protected Document offerHeader;
    /**
     * View set by createLetterSourceCSV; saveLetterData prints the document of this view, not
     * offerHeader directly.
     */
    protected View view;


    /**
     * Constructor
     */
    public MailMerge_Offer(Application application) {

        // All later lookups go through this application, so the instance is tied to one
        // application for its lifetime.
        this.application = application;
        // The Projectile object is stored in the application data under the key "Projectile"; the
        // cast throws ClassCastException if another type is stored there.
        this.projectile = (Projectile)application.getData("Projectile");

        // Defaults in effect until saveLetterData overwrites them: no sorting, no grouping, single
        // positions shown, jobs and costs not separated, cost documents not grouped.
        sortingClause = null;
        groupingVector = new Vector();
        showSinglePositions = true;
        separateJobsAndCosts = false;
        groupCostDocuments = false;
    }


    /**
     * Shows the mail merge parameter dialog for the given offer.
     *
     * @param choice the selection choice, stored for later use
     */
    public void createLetterSourceCSV(String choice, Document offerHeader,
        View view) {

        // These three fields are read later by saveLetterData, which has no parameters for the
        // offer or the view.
        this.choice = choice;
        this.offerHeader = offerHeader;
        this.view = view;

        // generate parameter dialog
        MailMerge_View mailMergeView = new MailMerge_View(offerHeader, this);

        // If the dialog cannot be shown, the error goes to the application handler and nothing
        // else happens; the stored fields stay set.
        try {
            application.show(mailMergeView);
        } catch (ApplicationException ex) {
            application.handleException(ex);
        }

    }


    /**
     * Gets called by the MailMerge_View to start the actual data saving.
     *
     * @param mailMergeConfig the document that contains the user's
     *                        MailMerge_View settings.
     *
     * @return an error message (empty when no errors occurred).
     */
    public String saveLetterData(Document mailMergeConfig) {

        // With a null settings document the fields keep their previous or default values, but the
        // status checks and the print below still run.
        if (mailMergeConfig != null) {
            //
            // store user settings
            //

            Value val;

            // copy sorting clause
            val = mailMergeConfig.getValue("InvoicePositionSorting");
            // A null setting leaves the current sortingClause untouched rather than clearing it.
            if (!val.isNull()) {
                sortingClause = mailMergeConfig.stringValue("InvoicePositionSorting");
            }

            // Grouping entries are translated into the MailMerge captions of the position columns,
            // the same captions writeData uses as placeholder names, so print can find them as
            // field names on the position documents.
            val = mailMergeConfig.getValue("InvoicePositionGrouping");
            if (!val.isNull()) {
                Collection col = mailMergeConfig.collectionValue(
                    "InvoicePositionGrouping");

                // Entries other than "Project", "Occupation" and "Employee" add nothing; the order
                // of the collection is kept, and print uses only the first caption to compute
                // grouped prices.
                for (int i = 0; i < col.size(); i++) {
                    String s = col.get(i).stringValue();

                    if (s.equals("Project")) {
                        groupingVector.addElement(application.getCaption(
                            "MailMerge", "ProjectPosition"));
                    }

                    if (s.equals("Occupation")) {
                        groupingVector.addElement(application.getCaption(
                            "MailMerge", "OccupationPosition"));
                    }

                    if (s.equals("Employee")) {
                        groupingVector.addElement(application.getCaption(
                            "MailMerge", "EmployeePosition"));
                    }
                }

                // copy showSinglePositions
                if (col.size() > 0) {
                    // The single-positions switch is only read when the grouping collection has at
                    // least one entry; otherwise showSinglePositions keeps its current value (true
                    // by default).
                    val = mailMergeConfig.getValue("ShowSinglePositions");
                    if (!val.isNull()) {
                    showSinglePositions =
                        mailMergeConfig.booleanValue("ShowSinglePositions");
                    }
                }
            }

            // copy separateJobsAndCosts
            val = mailMergeConfig.getValue("SeparateJobsAndCosts");
            // Read by writeData to decide how Item and Budget positions are labelled.
            if (!val.isNull()) {
                separateJobsAndCosts =
                    mailMergeConfig.booleanValue("SeparateJobsAndCosts");
            }

            // copy groupCostDocuments
            val = mailMergeConfig.getValue("GroupCostDocuments");
            // Only has an effect in writeData when separateJobsAndCosts is true.
            if (!val.isNull()) {
                groupCostDocuments =
                    mailMergeConfig.booleanValue("GroupCostDocuments");
            }

        }
        String Status = "";
        Status = offerHeader.stringValue("OfferStatus");
        if (Status == null) {
            Status = "No Offer";
        }

        OfferHeader offerUtil = new OfferHeader(offerHeader);

        // A state of 0 is taken as an unsaved document: the caption is returned as the error
        // message and nothing is printed, although the settings above have already been copied.
        if (offerHeader.getState() == 0) {
            return application.getCaption("System",
                "Please save the Document before performing Actions with it");
        }

        // this version only supports servlets
        if (!(application instanceof ServletApplication)) {
            // Any application that is not a ServletApplication gets an empty string, which reports
            // success although no report is produced.
            return ("");
        }

        // directory for the generated print files
        String srcRoot = "";

        String value = offerHeader.stringValue("Offer");
        value = StringUtils.purifyFileName(value);
        Document system = ((Projectile)application.getData("Projectile")).
            getSystemDocument();

        // Target directory for generated print files comes from the system document field
        // "InvoicePath".
        srcRoot = projectile.getSystemDocument().stringValue("InvoicePath");

        // get servlet-path
        String servletPath =
            ((ServletApplication)application).getServletURL() +
            "File";

        // store data and show report
        String fileName;
        // Creates any missing parent directories; the boolean result is ignored, so a failure here
        // is not reported.
        new File(srcRoot).mkdirs();

        // The file name is fixed, so every offer printed through this path targets the same
        // "offer.xls" file.
        fileName = srcRoot + File.separator + "offer.xls";

        String link = servletPath + "?f=" + "$invoices/" + "offer.xls";

        // Requires the application to also implement URLRewriter; otherwise this cast throws
        // ClassCastException.
        link = ((URLRewriter)application).rewrite(link);


        // Prints the view's document, and the link passed ends in "offer" rather than "offer.xls".
        print(fileName, view.getDocument(), servletPath + "?f=" + "$invoices/" + "offer");

        // Empty string tells the caller that no error occurred.
        return "";
    }


    /**
     * Creates a document-merge offer document for a single offer.
     *
     * @param fileName      the target file name
     * @param offer         the offer document to print
     * @param link          the download link of the offer
     */
    protected void print(String fileName, Document offer, String link) {

        // Template path assembled below from system properties; the application and Projectile
        // here are taken from the offer rather than the fields.
        String templateFileName;
        Application application = offer.getApplication();
        Projectile projectile = (Projectile)application.getData("Projectile");
        // Helper over the offer used to locate the project the offer belongs to.
        OfferHeader offerUtil = new OfferHeader(offer);

        // determine the project, the offer belongs to
        Document project = offerUtil.getProjectDocument();

        // projectUtil supplies the customer and contact that writeAddress uses for the address
        // block.
        Project projectUtil = projectile.createProject(project);

        // determine the template to use for creating the source file
        templateFileName = "";

        // Template path is the "ApplicationPath" property, a file separator and the
        // "OfferTemplate" property, e.g. an application path and "offer.rtf" give that directory
        // plus "/offer.rtf".
        templateFileName = application.getSystemProperty("ApplicationPath").
            stringValue() +
            File.separatorChar +
            application.getSystemProperty("OfferTemplate").stringValue();

        projectile.getCustomization("Projectile");

        // create a template replacer
        TemplateReplacer template = new TemplateReplacer(templateFileName);

        // fill header and footer of the letter
        writeAddress(offer, template, projectUtil, application);
        // Header placeholders are written in the order address, info line, header data; writeData
        // also writes one set of "Positionen" replacements per offer line.
        writeInfoLine(template, offer);
        // writeData overwrites "OfferDescription" set by writeInfoLine, so it must stay after
        // writeInfoLine.
        writeData(template, offer);

        // add positions
        String positionenName = "Positionen";
        CollectionDocument posCol;

        // Document type of the position documents; the same name is set on the report definition
        // below.
        String tableName = "OfferPositions";
        // Collects the "Positionen" rows written by writeData into position documents, so it must
        // run after writeData.
        posCol = template.buildLetterData(application, positionenName, tableName);

        // group data
        if(groupingVector.size() > 0) {

            // Maps each distinct value of the first grouping field to the list of positions
            // sharing it.
            Hashtable groupDocumentHT = new Hashtable();
            // Only the first grouping caption is used to compute grouped prices; further captions
            // only affect the column layout below.
            String groupingField = (String)groupingVector.elementAt(0);
            Document posDoc;

            for (int i = 0; i < posCol.getDocumentCount(); i++) {

                posDoc = posCol.getDocument(i);

                // Positions lacking the grouping field or holding null there belong to no group
                // and get no GroupedHourlyPrice from this step.
                if (posDoc.hasValue(groupingField) &&
                    !posDoc.getValue(groupingField).isNull()) {

                    String groupingExpression =
                        posDoc.stringValue(groupingField);


                    // First position with a value starts a new list; later ones with the same
                    // string are appended to it.
                    if (!groupDocumentHT.containsKey(groupingExpression)) {

                        Vector v = new Vector();
                        v.addElement(posDoc);
                        groupDocumentHT.put(groupingExpression, v);

                    }
                    else {

                        Vector v = (Vector)groupDocumentHT.get(groupingExpression);
                        v.addElement(posDoc);
                        groupDocumentHT.put(groupingExpression, v);

                    }

                }

            }


            // Hashtable enumeration order is unspecified, which is harmless because each group is
            // computed on its own.
            Enumeration keys = groupDocumentHT.keys();

            while (keys.hasMoreElements()) {

                String key = (String)keys.nextElement();
                Vector v = (Vector)groupDocumentHT.get(key);
                // Sums the total and the quantity column over the group; the captions name the
                // fields written by writeData.
                double sumTotal = 0;
                double sumHours = 0;

                for (int i=0; i < v.size(); i++) {

                    posDoc = (Document) v.elementAt(i);
                    sumTotal += posDoc.doubleValue(application.getCaption("MailMerge", "TotalAmountPosition"));
                    sumHours += posDoc.doubleValue(application.getCaption("MailMerge", "NumberPosition"));

                }

                // Grouped hourly price is total divided by hours, rounded to two decimals; e.g.
                // totals 800 and 400 with hours 8 and 4 give 1200 / 12 = 100.00. A group with zero
                // hours gets 0 instead of dividing.
                double price = sumHours == 0 ? 0 : sumTotal / sumHours;
                Value value = new Value(price);
                value.round(2);
                price = value.doubleValue();


                for (int i=0; i < v.size(); i++) {

                    posDoc = (Document) v.elementAt(i);
                    // Every member of the group receives the same grouped price.
                    posDoc.setValue(application.getCaption("MailMerge", "GroupedHourlyPrice"), new Value(price));

                }

            }

        }


        // sorting
        if (sortingClause != null) {

            // Sort key is the caption of the chosen column, ascending; a clause other than the
            // three known names adds no key.
            Sorting s = new Sorting(application);

            if (sortingClause.equals("Project")) {
                s.sort(application.getCaption("MailMerge", "ProjectPosition"), true);
            }
            if (sortingClause.equals("Occupation")) {
                s.sort(application.getCaption("MailMerge", "OccupationPosition"), true);
            }
            if (sortingClause.equals("Employee")) {
                s.sort(application.getCaption("MailMerge", "EmployeePosition"), true);
            }

            // Positions with a null sort value go to the end.
            s.setNullsFirst(false);

            posCol.sort(s);

        }

        // position-number
        Document posDoc;

        // Renumbers positions 1, 2, 3 in their final order after grouping and sorting, replacing
        // the strings writeData wrote; only positions that have a "Position" field are changed.
        for (int i = 0; i < posCol.getDocumentCount(); i++) {

            posDoc = posCol.getDocument(i);

            if (posDoc.hasValue("Position")) {
                posDoc.setValue("Position", new Value(i + 1));
            }

        }

        // parsing and writing the letter
        ReportDefinition rd = new ReportDefinition("Offer");

        // No page counter, no line limit, no authoring information and no totals; sums only when
        // single positions are hidden.
        rd.setPageCounter(false);

        rd.setLinesPerPage(0);
        rd.setShowAutoringInformation(false);
        rd.setShowTotals(false);
        rd.setDocumentType(tableName);
        rd.setSumsOnly(!showSinglePositions);

        // The first position serves as the template document; with no positions no template is
        // set.
        if (posCol.getDocumentCount() > 0) {

            Document example = posCol.getDocument(0);
            rd.setTemplate(example);

        }

        // Columns are taken from the field names of the first position, so every position is
        // expected to carry the same fields in the same order.
        if (posCol.getDocumentCount() > 0) {

            Document offerPosition = posCol.getDocument(0);

                for (int i = 0; i < offerPosition.size(); i++) {

                    String name = offerPosition.getName(i);

                    // The LineType column is added with byte 0 and the fourth argument false,
                    // ahead of any grouping check.
                    if (name.equals(application.getCaption("MailMerge", "LineType"))) {
                        rd.add(name, true, (byte)0, false, null, name, -1,
                               -1, -1, -1, false);
                    }
                    else if (groupingVector.contains(name)) {

                        // Grouping columns get byte 2 and are the only columns added with the
                        // fourth argument true.
                        rd.add(name, true, (byte)2, true, null, name, -1,
                                   -1, -1, -1, false);

                    }
                    else if (groupingVector.size() > 0) {

                        // With grouping active, total and quantity columns get byte 1.
                        if (name.equals(application.getCaption("MailMerge", "TotalAmountPosition")) ||
                            name.equals(application.getCaption("MailMerge", "NumberPosition"))) {

                            rd.add(name, true, (byte)1, false, null, name, -1,
                                   -1, -1, -1, false);

                        }
                        else if (name.equals(application.getCaption("MailMerge", "Price/UnitPosition")) ||
                                name.equals(application.getCaption("MailMerge", "Position")) ||
                                name.equals(application.getCaption("MailMerge", "DescriptionPosition"))) {

                                // Price per unit, position and description get byte 0 while
                                // grouping is active.
                                rd.add(name, true, (byte)0, false, null, name, -1,
                                                   -1, -1, -1, false);

                        }
                        else {

                            // All other columns get byte 2 while grouping is active.
                            rd.add(name, true, (byte)2, false, null, name, -1,
                                               -1, -1, -1, false);

                        }

                    }
                    else {

                        // Without grouping every column except the grouping ones is added with
                        // byte 0.
                        rd.add(name, true, (byte)0, false, null, name, -1,
                               -1, -1, -1, false);

                    }

               }

        }

        // The first entry is used as output directory and the second as download directory for
        // "./invoices" under the "$invoices" alias.
        String fileNames[] = application.getDownloadableDirectories(
            "./invoices", "$invoices", true);

        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        try {

            // Runs the report over the position collection with mode byte 7 and shows the
            // resulting view.
            View report = Report.perform(rd, posCol, (byte)7,
                                    outputDirectory, downloadDirectory);
            application.showView(report);

        }
        catch (ParseException ex) {
           // Each failure is passed to the handler and execution continues, so the template is
           // still finalized.
           application.handleException(ex);
       }
       catch (ApplicationException ex) {
           application.handleException(ex);
       }
       catch (IOException ex) {
           application.handleException(ex);
       }

       // Runs after the try block on every caught failure; an unchecked exception above skips it.
       template.finalize();

    }


   /**
    * Fills the address placeholders from the project's customer, its "Fakturaanschrift" address
    * and the project contact, using single spaces for values that stay missing so every
    * placeholder receives a value.
    */
   protected void writeAddress(Document offer, TemplateReplacer template,
                               Project projectUtil, Application application) {

      // Customer and contact come from the project, not from the offer.
      Document customer = projectUtil.getCustomer();
      Document addressDoc = projectUtil.getContact();
      Document address = null;
      String firma = null;
      String name = null;
      String strasse = null;
      String ort = null;
      String plz = null;
      // zusatzHerr stays a single space unless the contact is recognised as male, when it becomes
      // "r"; abteilung also defaults to a single space.
      String zusatzHerr = " ";
      String land = "";
      String abteilung = " ";
      Value value2 = null;

      Projectile projectile = (Projectile)
                              application.getData("Projectile");

      projectile.getCustomization("Projectile");
      String kundenZusatzNummer = "";
      String unsereLieferantenNummer = "";

      // look for the invoice address among the customer's addresses
      if (customer != null && customer.hasValue("Addresses") &&
         !customer.getValue("Addresses").isNull()) {
         // determine the compound address
         Collection col = customer.collectionValue("Addresses");

          // Scans all linked addresses with access control switched off; if several have type
          // "Fakturaanschrift", the last one found wins.
          for (int i = 0; i < col.size(); i++) {

             Value value = col.get(i);
             DocumentLink link = value.documentLinkValue();
             link.setAccessControl(false);
             Document addressDoc2 = null;

             // An address that fails to load is reported and skipped; the loop goes on with the
             // next link.
             try {
                addressDoc2 = application.getDocument(link);
             }
             catch (DatastoreException ex1) {
                application.handleException(ex1);
             }
             catch (AccessException ex) {
                application.handleException(ex);
             }

             if (addressDoc2 != null && addressDoc2.hasValue("AddressType")
                 && !addressDoc2.getValue("AddressType").isNull()
                 && addressDoc2.stringValue("AddressType").equals(
                    "Fakturaanschrift")) {

                 address = addressDoc2;

             }
       }

     }

      // Values from the billing address come first; the customer block below only fills fields
      // still null, except the country.
      if (address != null) {

         Value value = null;

         if (strasse == null) {

            value = address.hasValue("Street")? address.getValue(
               "Street"):null;

            if (value != null &&!value.isNull()) {

               strasse = value.stringValue();

            }

         }

         if (plz == null) {

            value = address.hasValue("PostalCode") ? address.getValue(
               "PostalCode") : null;

            if (value != null && !value.isNull()) {

               // Postal codes are trimmed, both here and in the customer fallback.
               plz = value.stringValue().trim();

            }

         }

         if (ort == null) {

            value = address.hasValue("City") ? address.getValue(
               "City") : null;

            if (value != null && !value.isNull()) {

               ort = value.stringValue();

            }
            else {

               // Leaving ort null keeps the customer fallback below open.
               ort = null;

            }

         }

        // Country codes are shown as their "Value.Country" caption; the customer block below
        // replaces land whenever the customer has a country, even if the billing address already
        // set one.
        value = address.hasValue("Country") ? address.getValue(
                    "Country") : null;
        if (value != null && !value.isNull()) {

               land = value.stringValue();
               land = application.getCaption("Value.Country", land);

            }

      }

      if (addressDoc != null) {

            // name starts as the caption of the contact's title; the contact name is appended
            // below.
            name = application.getCaption("Value.Title",
                                          addressDoc.stringValue("Title"));

            // Gender decides the suffix when set; only when gender is missing or null does a title
            // starting with "Mister" give "r".
            if (addressDoc.hasValue("Gender") &&
                !addressDoc.getValue("Gender").isNull()) {
               if (addressDoc.stringValue("Gender").
                  equals("Male")) {
                  zusatzHerr = "r";
               }
            }
            else if (addressDoc.hasValue("Title") && !addressDoc.getValue(
                                                         "Title").isNull()) {
               if (addressDoc.stringValue("Title").
                   startsWith("Mister")) {
                  zusatzHerr = "r";
               }
          }

            if (addressDoc.hasValue("Department") &&
                !addressDoc.getValue("Department").isNull()) {
                abteilung = addressDoc.stringValue("Department");
            }

         value2 = addressDoc.hasValue("ContactFirstName") ? addressDoc.getValue(
                  "ContactFirstName") : null;

         // Result is title caption, a space and ContactName; the first name is not part of it.
         name = name + " " + addressDoc.stringValue("ContactName");

      }

      Document system = projectile.getSystemDocument();
      // Company lines are joined with "\n", e.g. Customer1 "Alpha" and Customer3 "Sales" give
      // "Alpha\nSales".
      String newLine = "\n";

      if (customer != null) {

          Value value = customer.hasValue("Customer1") ? customer.getValue(
                  "Customer1") : null;

       // Customer2 and Customer3 are only looked at when Customer1 is non-null, and only appended
       // when Customer1 is not blank, so a blank first line drops the others.
       if (value != null && !value.isNull()) {

          if (! value.stringValue().trim().equals("")) {
              firma = value.stringValue();
          }

          value = customer.hasValue("Customer2") ? customer.getValue(
                  "Customer2") : null;
          if (value != null && !value.isNull()) {
            if (firma != null && ! value.stringValue().trim().equals("")) {
                firma = firma + newLine + value.stringValue();
            }
         }

          value = customer.hasValue("Customer3") ? customer.getValue(
                  "Customer3") : null;
          if (value != null && ! value.isNull()) {
            if (firma != null && ! value.stringValue().trim().equals("")) {
                firma = firma + newLine + value.stringValue();
            }
         }
       }

         // Street, postal code and city from the customer record are only used when the billing
         // address gave none.
         if (strasse == null) {

            value = customer.hasValue("Address") ? customer.getValue(
               "Address") : null;

            if (value != null && !value.isNull()) {

               strasse = value.stringValue();

            }

         }

         if (plz == null) {

            value = customer.hasValue("PostalCode") ? customer.getValue(
               "PostalCode") : null;

            if (value != null && !value.isNull()) {

               plz = value.stringValue().trim();

            }

         }

         if (ort == null) {

            value = customer.hasValue("City") ? customer.getValue(
               "City") : null;

            if (value != null && !value.isNull()) {

               ort = value.stringValue();

            }
            else {

               ort = null;

            }

         }

         // The customer's country overrides any country taken from the billing address.
         value = customer.hasValue("Country") ? customer.getValue(
                    "Country") : null;
            if (value != null && !value.isNull()) {

               land = value.stringValue();
               land = application.getCaption("Value.Country", land);

            }

      }

   // Supplier and customer numbers stay empty strings when the customer lacks them.
   if (customer != null && customer.hasValue("OwnSupplierNumber") && !customer.getValue("OwnSupplierNumber").isNull()) {

       unsereLieferantenNummer = customer.stringValue("OwnSupplierNumber");

       }

   if (customer != null && customer.hasValue("CustomerNumber") && !customer.getValue("CustomerNumber").isNull()) {

       kundenZusatzNummer = customer.stringValue("CustomerNumber");

       }

   // Missing values become a single space rather than null before being written.
   if (firma == null) {
      firma = " ";
   }

   if (name == null) {
      name = " ";
   }

   if (strasse == null) {
      strasse = " ";
   }

   if (ort == null) {
      ort = " ";
   }

   if (plz == null) {
      plz = " ";
   }

   // Placeholders are named by MailMerge captions, so their text depends on the captions
   // configured for the application.
   template.replace(application.getCaption("MailMerge", "Customer"), new Value(firma));
   template.replace(application.getCaption("MailMerge", "Name"), new Value(name));
   template.replace(application.getCaption("MailMerge", "Street"), new Value(strasse));
   template.replace(application.getCaption("MailMerge", "PostalCode"), new Value(plz));
   template.replace(application.getCaption("MailMerge", "City"), new Value(ort));
   template.replace(application.getCaption("MailMerge", "TitleSupplement"), new Value(zusatzHerr));
   template.replace(application.getCaption("MailMerge", "CustomerNumber"), new Value(kundenZusatzNummer));
   template.replace(application.getCaption("MailMerge", "OwnSupplierNumber"), new Value(unsereLieferantenNummer));
   template.replace(application.getCaption("MailMerge", "Country"), new Value(land));
   template.replace(application.getCaption("MailMerge", "Department"), new Value(abteilung));

   // Defaults for the line type and the grouped price are written here; print later sets real
   // grouped prices on grouped positions.
   template.replace(application.getCaption("MailMerge", "LineType"), new Value("normal"));
   template.replace(application.getCaption("MailMerge", "GroupedHourlyPrice"), new Value(0.0));

  }


  /**
   * Writes information that can be used in the text of the report.
   */
  protected void writeInfoLine(TemplateReplacer template, Document offer) {

     // Writes the offer employee, current user, offer description and dates into the template.
     Application application = offer.getApplication();
     OfferHeader offerUtil = new OfferHeader(offer);

     // Employee, phone, email and short sign placeholders are only written when the offer has an
     // employee.
     Document employee = offerUtil.getEmployee();

      if (employee != null) {

        String mitarbeiterName = "";

        // FirstName, WorkPhone and Email are read without a hasValue check, so the employee
        // document is expected to define these fields.
        if (!employee.getValue("FirstName").isNull()) {

            mitarbeiterName = employee.stringValue("FirstName") + " ";

        }

        // Gives "First Name" when a first name exists, otherwise just the name.
        mitarbeiterName = mitarbeiterName + employee.stringValue("Name");
        template.replace(application.getCaption("MailMerge", "Employee"), new Value(mitarbeiterName));

        String mitarbeiterTelefon = "";

        if (!employee.getValue("WorkPhone").isNull()) {

            mitarbeiterTelefon = employee.stringValue("WorkPhone");

        }

        template.replace(application.getCaption("MailMerge", "Phone"), new Value(mitarbeiterTelefon));

        String mitarbeiterEmail = "";

        if (!employee.getValue("Email").isNull()) {

            mitarbeiterEmail = employee.stringValue("Email");

        }

        template.replace(application.getCaption("MailMerge", "Email"), new Value(mitarbeiterEmail));

        String mitarbeiterKuerzel = "";

        // Without a ShortSign field the short-sign placeholder is not written at all; with a null
        // value it is written as an empty string.
        if (employee.hasValue("ShortSign")) {

            if (!employee.getValue("ShortSign").isNull()) {

                 mitarbeiterKuerzel = employee.stringValue("ShortSign");

            }

            template.replace(application.getCaption("MailMerge", "EmployeeShortSign"), new Value(mitarbeiterKuerzel));

        }

     }

     Projectile projectile = (Projectile)application.getData("Projectile");

     Document user = projectile.getUser();

     String userName = "";

     // Current user name is the user's "Employee" field as a string, empty when there is no user
     // or no value.
     if (user != null && user.hasValue("Employee")&&
         !user.getValue("Employee").isNull()) {

         userName = user.stringValue("Employee");

     }

     template.replace(application.getCaption("MailMerge", "CurrentUser"), new Value(userName));


     // Writes the raw description value; writeData writes the same placeholder again from the
     // description string.
     template.replace(application.getCaption("MailMerge", "OfferDescription"), offer.getValue("Description"));

     Value datumAngebot = offer.hasValue("OfferDate") ? offer.getValue(
                "OfferDate") : null;

     // Uses the stored offer date when present, otherwise today formatted with byte 4.
     if (datumAngebot != null && !datumAngebot.isNull()) {

     template.replace(application.getCaption("MailMerge", "DateOffer"), new Value(datumAngebot.stringValue()));

     }
     else {

     template.replace(application.getCaption("MailMerge", "DateOffer"), new Value(new DateTime(),
                                         (byte)4));

     }

     // Today's date and year are always taken from the current clock, independent of the offer
     // date.
     template.replace(application.getCaption("MailMerge", "DateToday"), new Value(new DateTime().getDateString()));
     template.replace(application.getCaption("MailMerge", "YearToday"), new Value((new Value(new DateTime().get(Calendar.YEAR)).stringValue())));

  }


  /**
   * Writes data into the output
   */
  protected void writeData(TemplateReplacer template, Document offer) {

        // Writes one set of position placeholders per offer line, the totals in two currencies and
        // the project and order details.
        Application application = offer.getApplication();
        OfferHeader offerUtil = new OfferHeader(offer);
        Document offerLine;

        // get all offerLines from the offer
        CollectionDocument offerLines = offerUtil.getLines();

        int size = offerLines.getDocumentCount();

        String positionNumber;
        // Used only as the digit count for position numbers, e.g. writeDigits(3, 2); currency
        // precision uses precision1 and precision2 instead.
        int precision = 2;

        projectile.getCustomization("Projectile");

        // obtain currency documents associated with the offer
        Document projectDoc = null;
        Document projectCurrencyDoc = null;
        boolean projectHasOwnCurrency = false;
        double projectCurrencyExchangeRate = 1.0;

         // Loads the project and its currency; load failures are reported and leave the documents
         // null, which makes the offer use the default currency.
         if (offer.hasValue("Project") &&
             !offer.getValue("Project").isNull()) {

            try {

            projectDoc = application.getDocument(offer.documentLinkValue(
                                                                "Project"));

            if (projectDoc != null && projectDoc.hasValue("Currency")
                && !projectDoc.getValue("Currency").isNull()) {

                    projectCurrencyDoc = application.getDocument(projectDoc.
                        documentLinkValue("Currency"));

            }
         } catch (AccessException ex) {
           application.handleException(ex);
         } catch (DatastoreException ex) {
           application.handleException(ex);
         }

         }

         // The project has its own currency only when its currency code differs from the default
         // currency's code.
         if (projectCurrencyDoc != null &&
             !projectCurrencyDoc.stringValue("Currency").equals(projectile.
             getDefaultCurrency().stringValue("Currency"))) {

            projectHasOwnCurrency = true;

        }

        String printConstant1 = "";
        int precision1 = 2;

        String sign1 = "";

        // Currency 1 is the one amounts are printed in: the project currency when the project has
        // its own (and a rate to it, see below), otherwise the default currency.
        if (projectHasOwnCurrency == false) {

            // Without a project currency, currency 1 is the default and currency 2 the secondary
            // currency.
            precision1 = projectile.getDefaultCurrency().intValue(
                "CurrencyPrecision");
            printConstant1 = projectile.getDefaultCurrency().stringValue(
                "PrintConstant");
            sign1 = printConstant1;

        }
        else {

            // With a project currency, currency 1 is the project currency and currency 2 the
            // default currency.
            precision1 = projectCurrencyDoc.intValue("CurrencyPrecision");
            printConstant1 = projectCurrencyDoc.stringValue("PrintConstant");
            sign1 = printConstant1;

        }

        String printConstant2 = "";
        int precision2 = 2;

        String sign2 = "";

        MoneyExchange moneyExchange = (MoneyExchange)
                                            application.getData("MoneyExchange");

        if (projectHasOwnCurrency == false) {

            precision2 = projectile.getSecondaryCurrency().intValue(
               "CurrencyPrecision");

            printConstant2 = projectile.getSecondaryCurrency().stringValue(
               "PrintConstant");

            sign2 = printConstant2;

        }
        else {

            precision2 = projectile.getDefaultCurrency().intValue(
               "CurrencyPrecision");

            printConstant2 = projectile.getDefaultCurrency().stringValue(
               "PrintConstant");

            sign2 = printConstant2;

            try {

               // This rate is only taken when the project has its own currency: the rate for 1.0
               // between the default and the project currency at today's date. Every line amount
               // and total is multiplied by it. For example, rate 1.1 turns an AmountExternal of
               // 1000 into 1100.00 at precision 2. Without a rate it stays 1.0 and amounts print
               // unconverted in the default currency.
               projectCurrencyExchangeRate = moneyExchange.convert(1.0, printConstant2,
                                                       printConstant1,
                                                       new DateTime());
            }
            catch (NoExchangeRateException ex) {
               // Without a rate, currency 1 takes the default currency's precision and print
               // constant, so amounts print unconverted in the default currency with the rate left
               // at 1.0.
               application.log(ex);
               precision1 = precision2;
               printConstant1 = printConstant2;
               sign1 = sign2;
            }

        }

        // Conversions of lines and totals use the offer date, or today when the offer has none.
        DateTime date = null;
        Value offerDate = offer.hasValue("OfferDate") ? offer.getValue(
                    "OfferDate") : null;

        if (offerDate != null && !offerDate.isNull()) {

            date = offerDate.dateTimeValue();

        }
        else {

            date = new DateTime();

        }


       // Stays 0 when the conversion of the totals fails.
       double exchangeRate = 0;
       // Net and gross totals as stored on the offer; both are multiplied by
       // projectCurrencyExchangeRate before printing.
       double sumAC = offer.doubleValue("Amount");
       double totalAC = offer.doubleValue("OfferTotal");

       template.replace(application.getCaption("MailMerge", "Currency"), new Value(sign1));

        // Line breaks in notes are written as "\r".
        String newLine = "\r";

        // hash-table for occupations and the participating employees:
        // determine the employees participating on a single
        // occupation-position in the job-documents associated
        // with the header record

        Hashtable occupationEmployees = new Hashtable();
        Document jobDocument = null;

        // loop over all offer lines
        for (int i = 0; i < offerLines.getDocumentCount(); i++) {

           offerLine = offerLines.getDocument(i);
           jobDocument = null;

           try {
              // A missing source document is skipped silently; other load errors are reported and
              // the line is skipped.
              jobDocument = application.getDocument(offerLine.getValue(
                 "Source").documentLinkValue());
           }
           catch (DataNotFoundException ex3) {
           }
           catch (DatastoreException ex1) {
              application.handleException(ex1);
           }
           catch (AccessException ex) {
              application.handleException(ex);
           }

            // determine the employee and occupation fields from the
            // detail-document
            if (jobDocument != null &&
                jobDocument.getType().equals("Job")) {

                String occupationKey = null;
                String employeeName = null;

                if (!jobDocument.getValue("Occupation").isNull()) {
                     occupationKey = application.getCaption(
                                                           jobDocument.
                                                           documentLinkValue(
                        "Occupation"), false);
                }

                if (!jobDocument.getValue("Employee").isNull()) {
                     employeeName = application.getCaption(
                                                 jobDocument.documentLinkValue(
                        "Employee"), false);
                }

                // determine the names of the employees participating
                if (occupationKey != null && employeeName != null) {
                // The first employee of an occupation is stored as is; later ones are appended.
                if (occupationEmployees.containsKey(occupationKey) ==
                    false) {

                    occupationEmployees.put(occupationKey, employeeName);

                }
                else {

                    String names = (String)occupationEmployees.get(
                        occupationKey);

                    // put the names into the hash-map
                    if (names.indexOf(employeeName) < 0) {

                        names = names + ", " + employeeName;

                    }

                    // Putting the string back is needed because strings are immutable and the map
                    // holds the old value.
                    occupationEmployees.put(occupationKey, names);

                }
                }

            }

        }

      // With no offer lines a single row of blanks and zeros is written so the "Positionen" table
      // still has every column.
      if (offerLines.getDocumentCount() < 1) {

          template.replacePosition("Positionen", application.getCaption("MailMerge", "Position"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "DescriptionPosition"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "NumberPosition"), new Value(0.0));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "Price/UnitPosition"), new Value(0.0));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(0.0));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "NotePosition"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "AdditionalTextPosition"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-Price/UnitPosition"), new Value(0.0));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-TotalAmountPosition"), new Value(0.0));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "Unit"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "ProjectPosition"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPosition"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPrice"), new Value(0.0));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeePosition"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeeNumber"), new Value(" "));
          template.replacePosition("Positionen", application.getCaption("MailMerge", "Names"), new Value(" "));

      }

        // loop over all offer lines
        for (int i = 0; i < offerLines.getDocumentCount(); i++) {

           // Position numbers are written as strings here; print later replaces them with integers
           // after sorting.
           positionNumber = "";
           positionNumber = StringUtils.writeDigits(i + 1,
              precision);

           template.replacePosition("Positionen", application.getCaption("MailMerge", "Position"), new Value(positionNumber));

           offerLine = offerLines.getDocument(i);
           jobDocument = null;

           // Reloads the source document for this line, with the same error handling as the first
           // pass.
           try {
              jobDocument = application.getDocument(offerLine.getValue(
                 "Source").documentLinkValue());
           }
           catch (DataNotFoundException ex3) {
           }
           catch (DatastoreException ex1) {
              application.handleException(ex1);
           }
           catch (AccessException ex) {
              application.handleException(ex);
           }

           Document additionalInformation;

           // unit-price
           double price = offerLine.doubleValue("AmountExternal") /
                             offerLine.doubleValue("Hours");

           if (offerLine.doubleValue("Hours") == 0) {

              price = 0;

           }

           Value.round(price, precision1);

           double hours;

              // Quantity defaults to 1 when the line has no hours value.
              hours = 1;

              if (offerLine.hasValue("Hours") &&
                 !offerLine.getValue("Hours").isNull()) {

                 hours = offerLine.doubleValue("Hours");

              }

           // Bezeichnung
           String description = "";

           if (offerLine.hasValue("Description") &&
                   !offerLine.getValue("Description").isNull()) {
                    description = offerLine.stringValue(
                 "Description");
                    // Newlines are removed from the description, so it prints on one line.
                    description = StringUtils.change("\n", "", description);
                }

            template.replacePosition("Positionen", application.getCaption("MailMerge", "DescriptionPosition"), new Value(description));


            // Hours are rounded to the precision of currency 1.
            hours = Value.round(hours, precision1);

            template.replacePosition("Positionen", application.getCaption("MailMerge", "NumberPosition"), new Value(hours));



            // Price per unit
            double priceForUnit = Value.round(price * projectCurrencyExchangeRate,
                                    precision1);

            template.replacePosition("Positionen", application.getCaption("MailMerge", "Price/UnitPosition"), new Value(priceForUnit));


            // total price
            double amountTotalPosition = Value.round(offerLine.doubleValue("AmountExternal") *
                               projectCurrencyExchangeRate, precision1);

            // Line total in currency 1, from AmountExternal times the project rate.
            template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(amountTotalPosition));

            // Note
            String bemerk = "";

            if (offerLine.hasValue("Note") &&
               !offerLine.getValue("Note").isNull()) {

               bemerk = offerLine.stringValue(
                  "Note");
               // Note newlines are turned into "\r" so line breaks survive in the output.
               bemerk = StringUtils.change("\n", newLine, bemerk);

            }

            template.replacePosition("Positionen", application.getCaption("MailMerge", "NotePosition"), new Value(bemerk));


            String additionalText = "";

            // Extra texts Text01 to Text09 and then Text10 are appended in that order, each
            // followed by " \r"; null or missing ones are skipped.
            additionalInformation = offerLine.getAdditionalInformation(false);

            // load the additional text
            if (additionalInformation != null) {

               for (int i2 = 1; i2 < 10; i2++) {

                  if (additionalInformation.hasValue("Text0" +
                        (new Value(i2)).stringValue()) &&
                     !additionalInformation.getValue("Text0" +
                           new Value(i2).stringValue()).isNull()) {
                     additionalText = additionalText +
                        additionalInformation.getValue("Text0" +
                           new Value(i2).stringValue()).stringValue() + " \r";
                  }
               }

               if (additionalInformation.hasValue("Text10") &&
                  !additionalInformation.getValue("Text10").isNull()) {
                  additionalText = additionalText +
                     additionalInformation.getValue("Text10").
                     stringValue() + " \r";
               }

            }

            template.replacePosition("Positionen", application.getCaption("MailMerge", "AdditionalTextPosition"), new Value(additionalText));


            // convert to secondary currency
            // Price per unit
            double priceAC = 0;

            // total price
            double totalPriceAC = 0;

            // Converts from currency 1 to currency 2 at the offer date; without a rate both stay
            // 0.
            try {

               priceAC = moneyExchange.convert(price * projectCurrencyExchangeRate,
                                               printConstant1,
                                               printConstant2, date);
               totalPriceAC = moneyExchange.convert(offerLine.
                                               doubleValue("AmountExternal") *
                                               projectCurrencyExchangeRate,
                                               printConstant1,
                                               printConstant2, date);
            } catch (NoExchangeRateException ex) {

            }

            // Values in currency 2 are rounded to that currency's precision.
            priceAC = Value.round(priceAC, precision2);
            template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-Price/UnitPosition"), new Value(priceAC));

            totalPriceAC = Value.round(totalPriceAC, precision2);
            template.replacePosition("Positionen", application.getCaption("MailMerge", "AC-TotalAmountPosition"), new Value(totalPriceAC));

            // Defaults for lines that are neither Job, Item nor Budget: unit "St.", empty project
            // and occupation, the "No employee assigned" caption.
            String hoursType = "St.";
            String projectPosition = "";
            String occupationPosition = "";
            String employeePosition = application.getCaption("MailMerge", "No employee assigned");
            String names = "";
            // Occupation price defaults to the line's external amount and is replaced by the
            // occupation's HourlyPrice when one is set; it is not multiplied by the project rate.
            double occupationPrice = offerLine.doubleValue("AmountExternal");

            DocumentLink employeeLink = null;

            if (jobDocument != null) {

                // Job lines get unit "h" and their project, occupation and employee captions.
                if (jobDocument.getType().equals("Job")) {

                    hoursType = "h";

                    if (!jobDocument.getValue("Project").isNull()) {

                        projectPosition = application.getCaption(
                                                   jobDocument.documentLinkValue(
                           "Project"), false);

                    }

                    if (!jobDocument.getValue("Occupation").isNull()) {

                        occupationPosition = application.getCaption(
                                                        jobDocument.
                                                        documentLinkValue(
                           "Occupation"), false);

                        // determine the names of the employees participating
                        String namesOfOccupationEmployees = null;

                        // Looks up the participating employees under the same occupation caption
                        // the first pass used as key.
                        namesOfOccupationEmployees = (String)
                            occupationEmployees.get(occupationPosition);

                        if (namesOfOccupationEmployees != null) {

                            names = namesOfOccupationEmployees;

                        }

                        // Occupation load failures other than not-found are reported; in all cases
                        // the price stays at the default.
                        Document occupationDoc = null;
                        try {
                            occupationDoc =
                                    application.getDocument(jobDocument.getValue(
                                    "Occupation").documentLinkValue());
                        } catch (DataNotFoundException ex3) {
                        } catch (DatastoreException ex1) {
                            application.handleException(ex1);
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        }

                        if (occupationDoc != null &&
                            !occupationDoc.getValue("HourlyPrice").isNull()) {

                                occupationPrice = occupationDoc.doubleValue(
                                    "HourlyPrice");
                        }

                    }

                    if (!jobDocument.getValue("Employee").isNull()) {
                        employeePosition = application.getCaption(
                                                    jobDocument.documentLinkValue(
                           "Employee"), false);

                        employeeLink =
                            jobDocument.documentLinkValue("Employee");

                    }

                }
               else if (jobDocument.getType().equals("Item") ||
                   jobDocument.getType().equals("Budget")) {

                      // Item and Budget lines are labelled in one of three ways: not separated,
                      // with their project and own caption (only when a project is set);
                      // separated, with their own caption for both; separated and grouped, with a
                      // fixed "Item costs" or "Budget costs" caption so all such lines share one
                      // group.
                      if (!separateJobsAndCosts) {

                          if (jobDocument.hasValue("Project") &&
                              !jobDocument.getValue("Project").isNull()) {
                              projectPosition = application.getCaption(
                                  jobDocument.documentLinkValue("Project"),
                                  false);

                              occupationPosition = application.getCaption(
                                  new DocumentLink(jobDocument));

                          }

                       }
                       else if (!groupCostDocuments) {

                           projectPosition = application.getCaption(
                               new DocumentLink(jobDocument));

                          occupationPosition = application.getCaption(
                              new DocumentLink(jobDocument));

                       }
                       else {

                           if (jobDocument.getType().equals("Item")) {

                               projectPosition = application.getCaption(
                                  "MailMerge", "Item costs");
                               occupationPosition = application.getCaption(
                                  "MailMerge", "Item costs");

                           }

                           if (jobDocument.getType().equals("Budget")) {

                               projectPosition = application.getCaption(
                                  "MailMerge", "Budget costs");

                               occupationPosition = application.getCaption(
                                  "MailMerge", "Budget costs");

                           }

                       }


                       // Employee for cost documents is taken only when the field exists and is
                       // set.
                       if (jobDocument.hasValue("Employee") &&
                           !jobDocument.getValue("Employee").isNull()) {

                           employeePosition = application.getCaption(
                                              jobDocument.documentLinkValue(
                              "Employee"), false);

                           employeeLink =
                               jobDocument.documentLinkValue("Employee");

                       }

                    }


            }

            template.replacePosition("Positionen", application.getCaption("MailMerge", "Unit"), new Value(hoursType));
            template.replacePosition("Positionen", application.getCaption("MailMerge", "ProjectPosition"), new Value(projectPosition));
            template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPosition"), new Value(occupationPosition));
            template.replacePosition("Positionen", application.getCaption("MailMerge", "OccupationPrice"), new Value(occupationPrice));
            template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeePosition"), new Value(employeePosition));

            String employeeNumber = " ";

              // Employee number is resolved for the offer's customer; it stays a single space
              // without an employee link or a customer.
              if (employeeLink != null) {

                  Document customer = null;

                  customer = offerUtil.getCustomer();
                    if (customer != null) {

                        employeeNumber = Employee.getCustomerEmployeeNumber(
                            application, employeeLink,
                            new DocumentLink(customer));

                    }

             }

            template.replacePosition("Positionen", application.getCaption("MailMerge", "EmployeeNumber"), new Value(employeeNumber));
            template.replacePosition("Positionen", application.getCaption("MailMerge", "Names"), new Value(names));

       }

            // Net amount in currency 1, e.g. 1000 at rate 1.1 gives 1100.00.
            sumAC = Value.round(sumAC * projectCurrencyExchangeRate, precision1);
            template.replace(application.getCaption("MailMerge", "NetAmount"), new Value(sumAC));

            // VAT percentage comes from the linked tax document's TaxAmount, or 0 when it cannot
            // be loaded.
            DocumentLink vatLink = offer.documentLinkValue("ValueAddedTax");

            Document vatDoc = null;

            try {
               vatDoc = application.getDocument(vatLink);
            }
            catch (AccessException ex) {
               application.handleException(ex);
            }
            catch (DataNotFoundException ex) {
                application.handleException(ex);
            }

            double vatUsageAmount = 0;
            if (vatDoc != null) {
                vatUsageAmount = vatDoc.doubleValue("TaxAmount");
            }

            template.replace(application.getCaption("MailMerge", "VatPercent"), new Value(vatUsageAmount));

            // VAT is the rounded gross minus the rounded net, e.g. gross 1190 and net 1000 at rate
            // 1.1 give 1309.00 - 1100.00 = 209.00.
            double vat = Value.round(totalAC * projectCurrencyExchangeRate, precision1) -
                    Value.round(sumAC, precision1);

            vat = Value.round(vat, precision1);

            template.replace(application.getCaption("MailMerge", "VatSurcharge"), new Value(vat));

            // Gross total in currency 1, rounded to its precision.
            totalAC = Value.round(totalAC * projectCurrencyExchangeRate, precision1);

            template.replace(application.getCaption("MailMerge", "TotalAmount"), new Value(totalAC));

            try {

                // Net, VAT and gross are converted from currency 1 to currency 2, and the rate
                // printed is one unit of currency 2 in currency 1, all at the offer date.
                sumAC = moneyExchange.convert(
                   sumAC, printConstant1, printConstant2, date);
                vat = moneyExchange.convert(
                   vat, printConstant1, printConstant2, date);
                totalAC = moneyExchange.convert(
                   totalAC, printConstant1, printConstant2, date);

                exchangeRate = moneyExchange.convert(1.0, printConstant2,
                   printConstant1, date);

            } catch (NoExchangeRateException ex) {

                // When no rate exists between the two currencies, the alternative-currency
                // placeholders are marked "n/a".
                template.replace(application.getCaption("MailMerge", "AlternativeCurrency"), new Value(sign2));
                template.replace(application.getCaption("MailMerge", "Rate"), new Value("n/a"));
                template.replace(application.getCaption("MailMerge", "AC-NetAmount"), new Value("n/a"));
                template.replace(application.getCaption("MailMerge", "AC-VatSurcharge"), new Value("n/a"));
                template.replace(application.getCaption("MailMerge", "AC-TotalAmount"), new Value("n/a"));

            }

    // Rate is printed with six decimals; it is 0 when the conversion failed.
    Value v = new Value(exchangeRate);
    v.round(6);

    template.replace(application.getCaption("MailMerge", "AlternativeCurrency"), new Value(sign2));
    template.replace(application.getCaption("MailMerge", "Rate"), new Value(v));

    // Totals in currency 2 are rounded to that currency's precision.
    sumAC = Value.round(sumAC, precision2);

    template.replace(application.getCaption("MailMerge", "AC-NetAmount"), new Value(sumAC));

    vat = Value.round(vat, precision2);

    template.replace(application.getCaption("MailMerge", "AC-VatSurcharge"), new Value(vat));

    totalAC = Value.round(totalAC, precision2);

    template.replace(application.getCaption("MailMerge", "AC-TotalAmount"), new Value(totalAC));

  // replace project-information
  String projektNummer = "";
  // Project fields stay empty strings when the offer has no project or loading aborts.
  String projektBezeichnung = "";
  String kundenNummer = "";
  String kostenstelle = "";
  String projektBeginn = "";
  String projektEnde = "";
  String costCenter = "";
  String kundenNummerEigen = "";
  String bestellNummer = "";
  String besteller = "";
  String auftragsNummer = "";
  String auftragsDatum = "";
  String managerName = "";

  // Reloads the project with access control switched off.
  Value value = offer.hasValue("Project") ? offer.getValue("Project"): null;

  if (value != null && !value.isNull()) {

      try {

      DocumentLink link = value.documentLinkValue();
      link.setAccessControl(false);

      projectDoc = application.getDocument(link);

      Document customerDoc = null;

      // The customer's ContactNumber and CustomerNumber fill the contact number and own customer
      // number placeholders.
      value = projectDoc.hasValue("Customer") ? projectDoc.getValue("Customer") : null;

      if (value != null && !value.isNull()) {

          link = value.documentLinkValue();
          link.setAccessControl(false);

          customerDoc = application.getDocument(link);

          value = customerDoc.hasValue("ContactNumber") ? customerDoc.getValue("ContactNumber") : null;

          if (value != null && !value.isNull()) {

              kundenNummer = value.stringValue();

          }

           value = customerDoc.hasValue("CustomerNumber") ? customerDoc.getValue("CustomerNumber") : null;

           if (value != null && !value.isNull()) {

              kundenNummerEigen = value.stringValue();

           }

      }

      // These four project fields are read without hasValue checks.
      projektNummer = projectDoc.stringValue("Project");
      projektBezeichnung = projectDoc.stringValue("Description");
      kostenstelle = projectDoc.stringValue("CostUnit");
      costCenter = projectDoc.stringValue("CostCenter");

      if (projectDoc.hasValue("OrderNumber") && projectDoc.hasValue("OrderNumber") && !projectDoc.getValue("OrderNumber").isNull()) {

          bestellNummer = projectDoc.stringValue("OrderNumber");

      }

      // Order contact becomes "First Last", or " Last" when no first name is set; load errors are
      // reported and leave it empty.
      if (projectDoc.hasValue("OrderContact") && !projectDoc.getValue("OrderContact").isNull()) {

          DocumentLink contactLink = projectDoc.documentLinkValue("OrderContact");
          contactLink.setAccessControl(false);
          Document contactDoc = null;

          try {

              contactDoc = application.getDocument(contactLink);

        } catch (DatastoreException ex1) {
           application.handleException(ex1);
        } catch (AccessException ex) {
           application.handleException(ex);
        }

        if (contactDoc != null) {

            if (!contactDoc.getValue("ContactFirstName").isNull()) {

                besteller = contactDoc.stringValue("ContactFirstName");

           }

           besteller = besteller + " " + contactDoc.stringValue("ContactName");

        }

     }

     // Commission number and date are written as strings when present.
     if (projectDoc.hasValue("CommissionNumber") && !projectDoc.getValue("CommissionNumber").isNull()) {

         auftragsNummer = projectDoc.stringValue("CommissionNumber");

     }

     if (projectDoc.hasValue("CommissionDate") && !projectDoc.getValue("CommissionDate").isNull()) {

         auftragsDatum = projectDoc.stringValue("CommissionDate");

     }

      Project projectUtil = projectile.createProject(projectDoc);

      // Only the first project manager is used; an access error while loading it is ignored and a
      // datastore error reported.
      Collection col = projectUtil.getProjectManagers();

  if(col.size() > 0) {

   DocumentLink secondLink = col.get(0).documentLinkValue();
   Document manager = null;
   secondLink.setAccessControl(false);

   try {

       manager = application.getDocument(secondLink);

    } catch (AccessException ex) {

    } catch (DatastoreException ex1) {

      application.handleException(ex1);

      }

   if (manager != null) {

       // Gives "First Last", or " Last" when the manager has no first name.
       if(manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {

           managerName = managerName + manager.stringValue("FirstName");

       }

       if (manager.hasValue("Name") && !manager.getValue("Name").isNull()) {

           managerName = managerName + " " + manager.stringValue("Name");

       }

   }

    }

}

    catch (AccessException ex) {
    }
    catch (DataNotFoundException ex) {

    }

 }

  // Written from whatever was collected, even if loading stopped early.
  template.replace(application.getCaption("MailMerge", "PurchaseNumber"), new Value(bestellNummer));
  template.replace(application.getCaption("MailMerge", "OrderContact"), new Value(besteller));
  template.replace(application.getCaption("MailMerge", "CommissionNumber"), new Value(auftragsNummer));
  template.replace(application.getCaption("MailMerge", "CommissionDate"), new Value(auftragsDatum));
  template.replace(application.getCaption("MailMerge", "ManagerName"), new Value(managerName));


  String angebotsNummer = "";
    // OfferDescription is written from the description string, again after writeInfoLine wrote it.
    angebotsNummer = offer.stringValue("Description");
  String angebotsSchluessel = "";
    // Offer number comes from the "Offer" key field.
    angebotsSchluessel = offer.stringValue("Offer");

    // ProjectBegin and ProjectEnd are written from projektBeginn and projektEnde, which are
    // initialised to empty strings.
    template.replace(application.getCaption("MailMerge", "ProjectNumber"), new Value(projektNummer));
    template.replace(application.getCaption("MailMerge", "ProjectDescription"), new Value(projektBezeichnung));
    template.replace(application.getCaption("MailMerge", "OfferDescription"), new Value(angebotsNummer));
    template.replace(application.getCaption("MailMerge", "OfferNumber"), new Value(angebotsSchluessel));
    template.replace(application.getCaption("MailMerge", "ContactNumber"), new Value(kundenNummer));
    template.replace(application.getCaption("MailMerge", "OwnCustomerNumber"), new Value(kundenNummerEigen));
    template.replace(application.getCaption("MailMerge", "CostCentre"), new Value(costCenter));
    template.replace(application.getCaption("MailMerge", "CostUnit"), new Value(kostenstelle));
    template.replace(application.getCaption("MailMerge", "ProjectBegin"), new Value(projektBeginn));
    template.replace(application.getCaption("MailMerge", "ProjectEnd"), new Value(projektEnde));

    String gueltigBis = "";

  // Valid-until date is written as a string, empty when not set.
  if (offer.hasValue("ValidUntilDate") && !offer.getValue("ValidUntilDate").isNull()) {

      gueltigBis = offer.stringValue("ValidUntilDate");

  }

    template.replace(application.getCaption("MailMerge", "ValidUntil"), new Value(gueltigBis));

}

}
