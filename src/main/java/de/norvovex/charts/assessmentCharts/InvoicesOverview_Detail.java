/*
 * Builds a detail report of billed invoices, with one row per occupation or per non-occupation
 * invoice line. evaluate selects the projects (from the chart filter, or every project when the
 * filter gives none) and bulk-loads their billed invoices in the requested date range. It then
 * passes them to fillReportDocuments, which groups each invoice's lines by source type and turns
 * them into report documents. Occupation totals are summed inline, and each other line goes
 * through createPositionLine. createTemplate must run before any report document is created,
 * because the rows are documents of the InvoicesOverview_Detail type it defines; the constructor
 * calls it for that reason.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report chart that turns billed invoices into flat rows of project, invoice number, date,
 * occupation or line text, hours, rate, net and gross amount, account and debitor.
 */
public class InvoicesOverview_Detail
  extends AbstractReportBasedChart
{
  /**
   * Name of the document type used for the report rows; the methods below write the same name as a
   * literal instead of reading this constant.
   */
  private static final String chartDocumentType = "InvoicesOverview_Detail";

  /**
   * Creates a local object of this class.
   */
  public InvoicesOverview_Detail ()
  {
  }

  /**
   * Registers under the chart name given to the superclass and creates the row document type right
   * away, so evaluate and createReportSamples can create rows of that type.
   */
  public InvoicesOverview_Detail (Application application)
  {
    // The name passed here is the same one getReportDefinition looks up in evaluate.
    super (application, "InvoicesOverview_Detail");
    // Must follow super, which sets up the application that createTemplate uses.
    createTemplate ();
  }

  /**
   * Loads the billed invoices of the selected projects within the
   * given period and generates the detail report from them.
   */
  public boolean evaluate (Document parameters, ChartResult result)
  {
    boolean valid = true;
    // The Projectile object supplies the recalculation cache, the project query packages and the
    // bulk load used below.
    Projectile projectile = (Projectile) application.getData ("Projectile");
    ComputationCache recalculateCache = projectile.getRecalculateCache ();
    // Either date may be null; a null date leaves that side of the invoice date range open.
    DateTime begin = parameters.dateValue ("Start");
    DateTime end = parameters.dateValue ("End");
    ChartInputDataFilter filter = new ChartInputDataFilter (
        application, new Filter (application),
        application.fullname ("./config/charts/Empty.xml"));
    // Source data keyed by document type; only the "Project" entry is read here.
    java.util.Hashtable inputData = filter.getSourceData (parameters);
    CollectionDocument projects =
        (CollectionDocument) inputData.get ("Project");
    java.util.Vector relevantProjectLinks = new java.util.Vector ();
    // Without a project selection from the filter, every project is loaded, so the report then
    // covers invoices of all projects.
    if (projects == null) {
      Query projectQuery = new Query ();
      projectQuery.setDocumentType ("Project");
      projectQuery.setSpecialProperty ("SQL_LoadAll",
                                       new Value (true));
      projects = application.performQuery (projectQuery);
    }
    for (int projectIndex = 0 ;
         projectIndex < projects.getDocumentCount () ;
         projectIndex ++)
    {
      // Only links are collected; they become the Project restriction of the invoice bulk load.
      relevantProjectLinks.addElement (
          projects.getDocumentLink (projectIndex));
    }
    Query invoicesQuery = new Query ();
    invoicesQuery.setDocumentType ("InvoiceHeader");
    invoicesQuery.setSpecialProperty ("SQL_LoadAll",
                                      new Value (true));
    // Only invoices with status Billed are reported; drafts and other states never reach
    // fillReportDocuments.
    invoicesQuery.add (Query.exp ("InvoiceStatus",
                                  "=",
                                  new Value ("Billed")));
    // The range is inclusive on both ends; with both dates null, every billed invoice of the
    // selected projects is loaded.
    if (begin != null) {
      invoicesQuery.add (Query.exp ("InvoiceDate",
                                    ">=",
                                    new Value (begin)));
    }
    if (end != null) {
      invoicesQuery.add (Query.exp ("InvoiceDate",
                                    "<=",
                                    new Value (end)));
    }
    // getQueryPackages builds Project = link conditions from the collected links, and bulkLoad
    // runs the invoice query with them.
    CollectionDocument invoices =
        projectile.bulkLoad (
            invoicesQuery,
            projectile.getQueryPackages (
                "Project", "=",
                relevantProjectLinks));
    // Each invoice is expanded into one or more rows here; see fillReportDocuments for the
    // grouping and ordering.
    CollectionDocument reportData =
        fillReportDocuments (invoices, begin,
                             end, recalculateCache);
    ReportDefinition reportDefinition =
        getReportDefinition ("InvoicesOverview_Detail");
    // The first row serves as the report's field template; with no rows, the definition keeps its
    // own template.
    if (reportData.getDocumentCount () > 0) {
      Document line = reportData.getDocument (0);
      reportDefinition.setTemplate (line);
    }
    // The Display parameter picks the output format that Report.createReport renders.
    byte format = Report.outputFormat (parameters.stringValue ("Display"));
    // check for downloadable directories
    String[] fileNames = application.getDownloadableDirectories (
        "./charts", "$charts", true);
    // Index 0 is the directory the report files are written to.
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];
    String urlBase = null;
    // Links in the report are based on the servlet URL when running as a servlet, otherwise on the
    // ApplicationURL system property.
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL ();
    }
    else {
      urlBase = ""
                + application.getSystemProperty ("ApplicationURL");
    }
    try {
      Report report = Report.createReport (reportDefinition, reportData,
                                           format, urlBase);
      TokenStream parameterInfo = new TokenStream ();
      // The default parameter description of this chart is written first into the new footer
      // stream.
      ChartUtils.createDefaultParameterInfo (
          this).format (application, parameterInfo);
      Block reportFooter = report.getReportFooter ();
      if (reportFooter != null) {
        // Any footer from the definition is evaluated and appended after the parameter
        // description, so the final footer shows the parameters followed by the old footer
        // content.
        reportFooter.evaluate (null).flush (parameterInfo);
      }
      report.setReportFooter (parameterInfo);
      // The generated files are handed to the result only when every earlier step succeeded.
      result.addFiles (report.generate (outputDirectory));
    }
    catch (ParseException ex) {
      // Each handler logs the error, marks the result invalid with the exception message and makes
      // evaluate return false; no files are added in that case.
      application.log (ex);
      valid = false;
      result.setValid (false);
      result.setErrorMessage (new LocalizedString (null, ex.getMessage ()));
    }
    catch (ApplicationException ex) {
      application.log (ex);
      valid = false;
      result.setValid (false);
      result.setErrorMessage (new LocalizedString (null, ex.getMessage ()));
    }
    catch (IOException ex) {
      application.log (ex);
      valid = false;
      result.setValid (false);
      result.setErrorMessage (new LocalizedString (null, ex.getMessage ()));
    }
    catch (BaseException ex) {
      application.log (ex);
      valid = false;
      result.setValid (false);
      result.setErrorMessage (new LocalizedString (null, ex.getMessage ()));
    }
    return valid;
  }

  /**
   * Creates the template/ smaple document of the
   * InvoicesOverview_Detail document type if it does not already
   * exist.
   */
  public void createTemplate ()
  {
    // The template is created once per application; later calls find it and do nothing.
    Document template = application.getTemplate ("InvoicesOverview_Detail");
    if (template == null) {
      try {
        DocumentHelper dh = new DocumentHelper ();
        // Each put adds one field definition as space-separated key=value pairs; IsKey=0 means no
        // field is a key, so rows need no unique values.
        dh.put ("DocumentType=InvoicesOverview_Detail");
        dh.put ("FieldName=Project " +
                "IsKey=0 " +
                "Type=DOCUMENT_LINK " +
                "Descriptive=0");
        dh.put ("FieldName=InvoiceNumber " +
                "IsKey=0 " +
                "Type=STRING " +
                "Descriptive=0");
        dh.put ("FieldName=InvoiceDate " +
                "IsKey=0 " +
                "Type=DATE " +
                "Descriptive=0");
        // Time and HourlyRate are set only for occupation rows; rows from createPositionLine leave
        // them empty.
        dh.put ("FieldName=Time " +
                "IsKey=0 " +
                "Type=FLOAT " +
                "SubType=DURATION " +
                "Descriptive=0");
        dh.put ("FieldName=HourlyRate " +
                "IsKey=0 " +
                "Type=FLOAT " +
                "SubType=MONEY " +
                "Descriptive=0");
        // Occupation holds the occupation key for occupation rows and the line description for
        // other rows.
        dh.put ("FieldName=Occupation " +
                "IsKey=0 " +
                "Type=STRING " +
                "Descriptive=0");
        dh.put ("FieldName=AmountNet " +
                "IsKey=0 " +
                "Type=FLOAT " +
                "SubType=MONEY " +
                "Descriptive=0");
        // EarningsAccount receives a concatenation of two account strings; see fillReportDocuments
        // and createPositionLine.
        dh.put ("FieldName=EarningsAccount " +
                "IsKey=0 " +
                "Type=STRING " +
                "Descriptive=0");
        dh.put ("FieldName=AmountGros " +
                "IsKey=0 " +
                "Type=FLOAT " +
                "SubType=MONEY " +
                "Descriptive=0");
        dh.put ("FieldName=Debitor " +
                "IsKey=0 " +
                "Type=STRING " +
                "Descriptive=0");
        template = dh.getDocument (application);
        // The template is bound to the template datastore of the current datastore and stored
        // under the type name, where getTemplate finds it next time.
        template.setDatastore (application.getCurrentDatastore ().getTemplateDatastore ().getDatastore ());
        application.getCurrentDatastore ().getTemplateDatastore ().put ("InvoicesOverview_Detail",template);
      }
      catch (DuplicateValueException ex) {
        // Logged only; the template is then not stored and a later call will try again.
        application.log (ex);
      }
    }
  }

  /**
   * Builds the report rows for all invoices in the given order. For each invoice, the project's
   * contact supplies an earnings account, the project's customer supplies a debitor number and the
   * linked tax document supplies a multiplier. Lines whose source is a job with an occupation are
   * summed per occupation into one row each. All other lines become one row each through
   * createPositionLine. begin, end and recalculateCache are accepted but not read here.
   */
  protected CollectionDocument fillReportDocuments (
      CollectionDocument invoices,
      DateTime begin,
      DateTime end,
      ComputationCache recalculateCache)
  {
    CollectionDocument result = new CollectionDocumentImpl (application);
    for (int invoiceIndex = 0 ;
         invoiceIndex < invoices.getDocumentCount () ;
         invoiceIndex ++)
    {
      // These collections are declared inside the loop, so totals and groups start empty for each
      // invoice and never mix across invoices.
      java.util.Hashtable occupationsExpenseAccounts =
          new java.util.Hashtable ();
      // A TreeMap, so occupation rows come out sorted by occupation key rather than in line order.
      java.util.TreeMap invoiceOccupations = new java.util.TreeMap ();
      double travelAmountSum = 0.0D;
      java.util.Vector itemSheetPositions = new java.util.Vector ();
      java.util.Vector foreignInvoicePositions = new java.util.Vector ();
      java.util.Vector receiptPositions = new java.util.Vector ();
      java.util.Vector drivePositions = new java.util.Vector ();
      java.util.Vector travelPositions = new java.util.Vector ();
      java.util.Vector miscPositions = new java.util.Vector ();
      DocumentLink invoiceLink =
          invoices.getDocumentLink (invoiceIndex);
      Document invoice = invoices.getDocument (invoiceIndex);
      DocumentLink projectLink = null;
      String earningsAccount = "";
      String debitor = "";
      String invoiceKey = "";
      // invoiceKey, earningsAccount and debitor stay empty strings when the related value or
      // document is missing, so rows always get a string.
      if (!invoice.getValue ("Invoice").isNull ()) {
        invoiceKey = invoice.stringValue ("Invoice");
      }
      if (!invoice.getValue ("Project").isNull ()) {
        // get project
        projectLink = invoice.documentLinkValue ("Project");
        Document project = null;
        try {
          // Access or lookup failures are handed to handleException and leave project null, which
          // skips both the contact and the customer lookup.
          project = application.getDocument (projectLink);
        }
        catch (com.infodesire.v20.access.AccessException ex) {
          application.handleException (ex);
        }
        catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
          application.handleException (ex);
        }
        // get contact, if project has
        if (project != null && !project.getValue ("Contact").isNull ()) {
          // get contact
          DocumentLink contactLink =
              project.documentLinkValue ("Contact");
          Document contact = null;
          try {
            contact = application.getDocument (contactLink);
          }
          catch (com.infodesire.v20.access.AccessException ex) {
            application.handleException (ex);
          }
          catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
            application.handleException (ex);
          }
          // get money account from contact
          if (contact != null) {
            if (contact.hasValue ("EarningsAccount") &&
                !contact.getValue ("EarningsAccount").isNull ())
            {
              // Only the contact's account is used here; it later becomes the prefix of every
              // row's EarningsAccount for this invoice.
              earningsAccount = contact.stringValue (
                  "EarningsAccount");
            }
          }
        }
        // get customer, if project has
        if (project != null && !project.getValue ("Customer").isNull ()) {
          // got customer
          DocumentLink customerLink =
              project.documentLinkValue ("Customer");
          Document customer = null;
          try {
            customer = application.getDocument (customerLink);
          }
          catch (com.infodesire.v20.access.AccessException ex) {
            application.handleException (ex);
          }
          catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
            application.handleException (ex);
          }
          // get customer number from customer
          if (customer != null) {
            if (customer.hasValue ("CustomerNumber") &&
                !customer.getValue ("CustomerNumber").isNull ())
            {
              // The customer's CustomerNumber is written to every row of this invoice as Debitor.
              debitor = customer.stringValue (
                  "CustomerNumber");
            }
          }
        }
      }
      DateTime invoiceDate = null;
      if (!invoice.getValue ("InvoiceDate").isNull ()) {
        invoiceDate = invoice.dateTimeValue ("InvoiceDate");
      }
      // get tax amount
      DocumentLink vatLink =
          invoice.documentLinkValue ("ValueAddedTax");
      // Turns off access control on the tax link before loading, so the tax document is read
      // regardless of the access check on that link.
      vatLink.setAccessControl (false);
      Document vat = null;
      try {
        vat = application.getDocument (vatLink);
      }
      catch (com.infodesire.v20.datastore.DatastoreException ex) {
        application.handleException (ex);
      }
      catch (com.infodesire.v20.access.AccessException ex) {
        application.handleException (ex);
      }
      double taxAmount = 0.0D;
      if (vat != null) {
        Value taxAmountValue = vat.getValue ("TaxAmount");
        // TaxAmount is a percentage turned into a multiplier: 19 becomes 19 / 100 + 1 = 1.19. If
        // the tax document could not be loaded, the factor stays 0 and every gross amount of this
        // invoice is 0.
        taxAmount = (taxAmountValue.doubleValue () / 100) + 1D;
      }
      // create invoice header entity
      InvoiceHeader invUtil = new InvoiceHeader (invoice);
      // InvoiceHeader supplies the invoice's lines; each line has a Source link that decides its
      // group.
      CollectionDocument allLines = invUtil.getLines ();
      for (int i = 0 ; i < allLines.getDocumentCount () ; i ++) {
        Document line = allLines.getDocument (i);
        // get type of source document
        Document sourceDoc = null;
        try {
          // A missing source document is ignored silently and leaves sourceDoc null, which sends
          // the line to the misc group.
          sourceDoc = application.getDocument (line.getValue ("Source").documentLinkValue ());
        }
        catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
        }
        catch (com.infodesire.v20.datastore.DatastoreException ex) {
          application.handleException (ex);
        }
        catch (com.infodesire.v20.access.AccessException ex) {
          application.handleException (ex);
        }
        // is source document a job?
        if ((sourceDoc != null) && sourceDoc.getType ().equals ("Job")) {
          // set occupation
          if (!sourceDoc.getValue ("Occupation").isNull ()) {
            // The first key of the occupation link is both the map key and the text shown in the
            // Occupation column.
            String occupation = sourceDoc.documentLinkValue ("Occupation").getKey (0);
            Job job = new Job (sourceDoc);
            double hours = 0.0D;
            if (!line.getValue ("Hours").isNull ()) {
              hours = line.doubleValue ("Hours");
            }
            double amountExternal = 0.0D;
            if (!line.getValue ("AmountExternal").isNull ()) {
              amountExternal =
                  Value.round (line.doubleValue ("AmountExternal"),2);              
            }
            double[] array = new double[3];
            array[0] = hours;
            array[1] = amountExternal;
            // The first line of an occupation stores a new array. Later lines add into that same
            // array: hours in slot 0, net amount in slot 1. Two lines of 2.5 h / 150.00 and 1.5 h
            // / 90.00 give 4.0 h and 240.00.
            if (!invoiceOccupations.containsKey (occupation)) {
              invoiceOccupations.put (occupation, array);
            }
            else {
              double[] tempArray = (double[])invoiceOccupations.get (occupation);
              tempArray[0] += hours;
              tempArray[1] += amountExternal;
              invoiceOccupations.put (occupation, tempArray);
            }
            // remember expense account of occupation
            DocumentLink occupationLink =
                sourceDoc.documentLinkValue ("Occupation");
            Document occupationDoc = null;
            try {
              occupationDoc = application.getDocument (occupationLink);
            }
            catch (com.infodesire.v20.access.AccessException ex) {
              application.handleException (ex);
            }
            catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
              application.handleException (ex);
            }
            if (occupationDoc != null) {
              String expenseAccount = "";
              if (!occupationDoc.getValue ("ExpenseAccount").isNull ()) {
                expenseAccount = occupationDoc.stringValue ("ExpenseAccount");
              }
              // Only the first expense account found for an occupation is kept; later lines of the
              // same occupation do not replace it.
              if (!occupationsExpenseAccounts.containsKey (occupation)) {
                occupationsExpenseAccounts.put (occupation, expenseAccount);
              }
            }
          }
          else {
            // add line to misc positions
            miscPositions.addElement (line);
          }
        }
        else if ((sourceDoc != null) && sourceDoc.getType ().equals ("Receipt")) {
          // add line to receipt positions
          receiptPositions.addElement (line);
        }
        else if ((sourceDoc != null) && sourceDoc.getType ().equals ("Drive")) {
          // add line to drive positions
          drivePositions.addElement (line);
        }
        else if ((sourceDoc != null) && sourceDoc.getType ().equals ("Travel")) {
          // add line to travel position
          travelPositions.addElement (line);
        }
        else if ((sourceDoc != null) && sourceDoc.getType ().equals ("ItemSheet")) {
          // add line to item sheet positions
          itemSheetPositions.addElement (line);
        }
        else if ((sourceDoc != null) && sourceDoc.getType ().equals ("ForeignInvoiceLine")) {
          // add line to foreign invoice position
          foreignInvoicePositions.addElement (line);
        }
        else {
          // add line to misc positions
          miscPositions.addElement (line);
        }
      }
      // create detail lines for worksheet lines
      Iterator iteratorOccupation = invoiceOccupations.keySet ().iterator ();
      while (iteratorOccupation.hasNext ()) {
        String occupationName = (String)iteratorOccupation.next ();
        String expenseAccount = "";
        // map value
        double[] array = (double[])invoiceOccupations.get (occupationName);
        // value: hours
        double hours = array [0];
        // value: amount net
        double amountNet = array [1];
        // value: amount gros
        double amountGros = Value.round (amountNet*taxAmount, 2);
        // get desired occupation expense account
        if (occupationsExpenseAccounts.containsKey (occupationName)) {
          // Occupations whose document could not be loaded have no entry and keep an empty expense
          // account.
          expenseAccount = (String)occupationsExpenseAccounts.get (occupationName);
        }
        // add to result
        Document lineDocument = application.create ("InvoicesOverview_Detail");
        lineDocument.setValue ("Project", projectLink);
        lineDocument.setValue ("InvoiceNumber", invoiceKey);
        lineDocument.setValue ("InvoiceDate", invoiceDate);
        lineDocument.setValue ("Time", hours);
        // Without hours there is no rate and HourlyRate stays unset, which avoids dividing by
        // zero. With 240.00 over 4.0 h the rate is 60.00.
        if (hours != 0.0D) {
          lineDocument.setValue ("HourlyRate", amountNet / hours);
        }
        lineDocument.setValue ("Occupation", occupationName);
        lineDocument.setValue ("AmountNet", amountNet);
        // The two account strings are joined without a separator: contact account "A" and expense
        // account "B" give "AB".
        lineDocument.setValue ("EarningsAccount", earningsAccount + expenseAccount);
        lineDocument.setValue ("AmountGros", amountGros);
        lineDocument.setValue ("Debitor", debitor);
        result.addDocument (lineDocument);
        lineDocument = application.create ("InvoicesOverview_Detail");
      }
      // create detail lines for all receipts
      for (int receiptIndex = 0 ; receiptIndex < receiptPositions.size () ; receiptIndex ++) {
        // get single line
        Document line = (Document)receiptPositions.elementAt (receiptIndex);
        // The same invoice values are passed for every group, so all rows of one invoice share
        // project, number, date, debitor and account prefix.
        createPositionLine (line,
                            result,
                            projectLink,
                            invoiceKey,
                            invoiceDate,
                            debitor,
                            earningsAccount,
                            taxAmount);
      }
      // create detail lines for all drive journals
      for (int driveIndex = 0 ; driveIndex < drivePositions.size () ; driveIndex ++) {
        // get single line
        Document line = (Document)drivePositions.elementAt (driveIndex);
        createPositionLine (line,
                            result,
                            projectLink,
                            invoiceKey,
                            invoiceDate,
                            debitor,
                            earningsAccount,
                            taxAmount);
      }
      // create detail lines for all travels
      for (int travelIndex = 0 ; travelIndex < travelPositions.size () ; travelIndex ++) {
        // get single line
        Document line = (Document)travelPositions.elementAt (travelIndex);
        createPositionLine (line,
                            result,
                            projectLink,
                            invoiceKey,
                            invoiceDate,
                            debitor,
                            earningsAccount,
                            taxAmount);
      }
      // create detail lines for all item sheet positions
      for (int itemIndex = 0 ; itemIndex < itemSheetPositions.size () ; itemIndex ++) {
        // get single line
        Document line = (Document)itemSheetPositions.elementAt (itemIndex);
        createPositionLine (line,
                            result,
                            projectLink,
                            invoiceKey,
                            invoiceDate,
                            debitor,
                            earningsAccount,
                            taxAmount);
      }
      // create detail lines for all foreign invoice positions
      for (int foreignIndex = 0 ; foreignIndex < foreignInvoicePositions.size () ; foreignIndex ++) {
        // get single line
        Document line = (Document)foreignInvoicePositions.elementAt (foreignIndex);
        createPositionLine (line,
                            result,
                            projectLink,
                            invoiceKey,
                            invoiceDate,
                            debitor,
                            earningsAccount,
                            taxAmount);
      }
      // create detail lines for all misc positions
      for (int miscIndex = 0 ; miscIndex < miscPositions.size () ; miscIndex ++) {
        // get single line
        Document line = (Document)miscPositions.elementAt (miscIndex);
        createPositionLine (line,
                            result,
                            projectLink,
                            invoiceKey,
                            invoiceDate,
                            debitor,
                            earningsAccount,
                            taxAmount);
      }
    }
    return result;
  }

  /**
   * Adds one row for a single invoice line. The line's AmountExternal, rounded to two decimals, is
   * the net amount, and gross is that net amount times taxAmount, rounded. The line's own source
   * document is loaded again to read its EarningsAccount, which is appended to the invoice's
   * account prefix. The line's Description goes into the Occupation column, and Time and
   * HourlyRate are left unset.
   */
  protected void createPositionLine (Document line,
                                     CollectionDocument result,
                                     DocumentLink projectLink,
                                     String invoiceKey,
                                     DateTime invoiceDate,
                                     String debitor,
                                     String earningsAccount,
                                     double taxAmount)
  {
    // value: amount
    double lineAmount = Value.round (line.doubleValue ("AmountExternal"),2);
    // value: amount gros
    double lineAmountGros = Value.round (lineAmount*taxAmount,2);
    // get source document
    Document lineDoc = null;
    try {
      // Same lookup as in fillReportDocuments. A missing source document is silently skipped, so
      // the row gets only the invoice's account prefix.
      lineDoc = application.getDocument (line.getValue ("Source").documentLinkValue ());
    }
    catch (com.infodesire.v20.datastore.DataNotFoundException ex) {
    }
    catch (com.infodesire.v20.datastore.DatastoreException ex) {
      application.handleException (ex);
    }
    catch (com.infodesire.v20.access.AccessException ex) {
      application.handleException (ex);
    }
    String lineName = line.stringValue ("Description");
    String earningsAccountLine = "";
    if (lineDoc != null) {
      if (!lineDoc.getValue ("EarningsAccount").isNull ()) {
        earningsAccountLine = lineDoc.stringValue ("EarningsAccount");
      }
    }
    // add to result
    Document lineDocument = application.create ("InvoicesOverview_Detail");
    lineDocument.setValue ("Project", projectLink);
    lineDocument.setValue ("InvoiceNumber", invoiceKey);
    lineDocument.setValue ("InvoiceDate", invoiceDate);
    lineDocument.setValue ("Occupation", lineName);
    lineDocument.setValue ("AmountNet", lineAmount);
    // Joined without a separator, like the occupation rows: prefix "A" plus line account "C" gives
    // "AC"; with no line account, only "A".
    lineDocument.setValue ("EarningsAccount", earningsAccount + earningsAccountLine);
    lineDocument.setValue ("AmountGros", lineAmountGros);
    lineDocument.setValue ("Debitor", debitor);
    result.addDocument (lineDocument);
    lineDocument = application.create ("InvoicesOverview_Detail");
  }

  /**
   * Registers this report definition with the AssessmentChart
   * chart.
   */
  public void registerChart ()
  {
    // Passes the runtime class, so a subclass calling this registers itself under the same chart
    // and entry names.
    ChartRegistry.registerChart ("AssessmentChart",
                                 "PerformInvoicesOverview_Detail",
                                 getClass ());
  }

  /**
   * Returns the type of this chart.
   */
  public byte getType ()
  {
    return 2;
  }

  public Document[] createReportSamples ()
  {
    // A single empty row of the report type, which exists only after createTemplate has run.
    Document[] samples = new Document[1];
    samples[0] = application.create ("InvoicesOverview_Detail");
    return samples;
  }

}
