/*
 * Produces a printed invoice from a stored invoice header by filling a spreadsheet-style template
 * and running it through the report engine. createLetterSourceCSV records the requested action,
 * the header and the calling view, then shows a configuration view. saveLetterData reads the
 * chosen sorting, grouping and cost options into fields, refuses unsaved headers and credits for
 * billed invoices, prepares the invoice directory and calls print. print fills the template
 * placeholders through writeAddress, writeInfoLine and writeData, turns the position rows into
 * letter data, applies grouping prices, sorting and renumbering, and then builds a report
 * definition that decides how each column is summed or grouped. createLetterSourceCSV must run
 * before saveLetterData, because saveLetterData uses the choice, invoiceHeader and view fields it
 * sets.
 */
package de.norvovex.modules.mailmerge;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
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
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Carries the mail-merge options as instance state between the configuration step and the print
 * step, so one instance serves one invoice run.
 */
public class MailMerge_Invoice implements MailMerge {


  /**
   * Holds null when no sorting is wanted. print matches it against "Project", "Occupation" or
   * "Employee". Any other non-null value still reaches data.sort, but with no sort key added.
   */
  protected String sortingClause;


  /**
   * Holds the captions of position columns, not the raw configuration keys. print groups by the
   * first element and gives every listed column the grouping flag in the report. Nothing in this
   * class clears it, so each call to saveLetterData on the same instance appends again.
   */
  protected Vector groupingVector;

  /**
   * Passed inverted to setSumsOnly in print. saveLetterData changes it only when at least one
   * grouping was configured.
   */
  protected boolean showSinglePositions;


  /**
   * When false, cost and foreign-invoice lines are labelled with their project caption. When true,
   * they get their own captions in the project and occupation columns.
   */
  protected boolean separateJobsAndCosts;


  /**
   * Read only when separateJobsAndCosts is true. It then replaces per-document captions with one
   * fixed caption per cost type, so cost lines of one kind fall into a single group.
   */
  protected boolean groupCostDocuments;

  /**
   * Fetched once in the constructor from the application data entry "Projectile". print and
   * writeAddress fetch the same entry again through the document's application.
   */
  protected Projectile projectile;

  protected Application application;


   /**
    * Set by createLetterSourceCSV. saveLetterData compares it with "PrintCredit", so it must be
    * non-null by then.
    */
   protected String choice;


   /**
    * Set by createLetterSourceCSV. saveLetterData reads its status, state and Invoice value before
    * printing.
    */
   protected Document invoiceHeader;


   /**
    * Set by createLetterSourceCSV. saveLetterData prints view.getDocument(), not the invoiceHeader
    * field.
    */
   protected View view;


  /**
   * Sets the defaults that saveLetterData keeps for every option missing from the configuration:
   * no sorting, no grouping, single positions shown, jobs and costs mixed, and cost documents not
   * grouped.
   */
  public MailMerge_Invoice(Application application) {
    this.application = application;
    projectile = (Projectile) application.getData("Projectile");
    sortingClause = null;
    groupingVector = new Vector();
    showSinglePositions = true;
    separateJobsAndCosts = false;
    groupCostDocuments = false;
  }



  /**
   * Stores the three arguments for the later saveLetterData call, then shows a MailMerge_View
   * built from the header and this instance. A failure while showing is passed to
   * application.handleException instead of being thrown to the caller.
   */
  public void createLetterSourceCSV( String choice, Document invoiceHeader, View view ) {
    this.choice = choice;
    this.invoiceHeader = invoiceHeader;
    this.view = view;
    MailMerge_View mailMergeView = new MailMerge_View( invoiceHeader, this );

    try {

        application.show( mailMergeView );
    }
    catch ( ApplicationException ex ) {
        application.handleException( ex );
    }
  }



  /**
   * Returns a caption text when printing is refused and "" otherwise. "" is also returned for
   * non-servlet applications, before any directory is created or any printing happens. A null
   * configuration skips option parsing and leaves the current field values in place.
   */
  public String saveLetterData( Document mailMergeConfig ) {

    if ( mailMergeConfig != null ) {
        // Each option below is overwritten only when its configuration value is non-null, so
        // absent values keep the constructor defaults or the values from an earlier call.
        if ( !mailMergeConfig.getValue( "InvoicePositionSorting" ).isNull() ) {
            sortingClause = mailMergeConfig.stringValue( "InvoicePositionSorting" );
        }
        if ( !mailMergeConfig.getValue( "InvoicePositionGrouping" ).isNull() ) {
            // The grouping collection is walked in order, so the first recognised entry becomes
            // the grouping column that print uses for price averaging.
            Collection groupings = mailMergeConfig.collectionValue( "InvoicePositionGrouping" );
            for ( int i = 0; i < groupings.size(); i++ ) {
                // Configuration keys are mapped to the same captions that writeData uses as
                // position placeholder names. Unrecognised strings are skipped without error.
                String string = groupings.get( i ).stringValue();
                if ( string.equals( "Project" ) ) {
                    groupingVector.addElement( application.getCaption( "MailMerge", "ProjectPosition" ) );
                }
                if ( string.equals( "Occupation" ) ) {
                    groupingVector.addElement( application.getCaption( "MailMerge", "OccupationPosition" ) );
                }
                if ( string.equals( "Employee" ) ) {
                    groupingVector.addElement( application.getCaption( "MailMerge", "EmployeePosition" ) );
                }
            }
            // ShowSinglePositions only counts when groupings were configured. Without grouping,
            // single positions always stay visible.
            if ( ( groupings.size() > 0 ) && ( !mailMergeConfig.getValue( "ShowSinglePositions" ).isNull() ) ) {
                showSinglePositions = mailMergeConfig.booleanValue( "ShowSinglePositions" );
            }
        }
        if ( !mailMergeConfig.getValue( "SeparateJobsAndCosts" ).isNull() ) {
            separateJobsAndCosts = mailMergeConfig.booleanValue( "SeparateJobsAndCosts" );
        }

        if ( !mailMergeConfig.getValue( "GroupCostDocuments" ).isNull() ) {
            groupCostDocuments = mailMergeConfig.booleanValue( "GroupCostDocuments" );
        }
    }


      String invoiceStatus = "";

      // A null InvoiceStatus becomes "No Invoice", which never equals "Billed", so credits are
      // allowed for headers without a status.
      invoiceStatus = invoiceHeader.stringValue( "InvoiceStatus" );
      if ( invoiceStatus == null ) {
        invoiceStatus = "No Invoice";
      }
      new InvoiceHeader( invoiceHeader );

      // When getState() returns 0, the method stops and returns the caption asking the user to
      // save first. Nothing is printed in that case.
      if ( invoiceHeader.getState() == 0 ) {
        return application.getCaption( "System", "Please save the Document before performing Actions with it" );
      }

      // A credit requested for an invoice whose status is "Billed" is refused with a caption
      // message. Any other status goes on to printing.
      if ( choice.equals( "PrintCredit" ) && invoiceStatus.equals( "Billed" ) ) {
        return application.getCaption( "System", "Credits can only be created for invoice which have not been billed or have been cancelled" );
      }


      // Printing needs the servlet URL and URL rewriting, both taken from a ServletApplication.
      // Any other application type gets "" back with nothing printed.
      if ( !( application instanceof ServletApplication ) ) {

        return "";

      }

      String name = "";

      name = invoiceHeader.stringValue( "Invoice" );
      name = StringUtils.purifyFileName( name );
      ( (Projectile) application.getData( "Projectile" ) ).getSystemDocument();
      String printFileName = "";


      // The target directory comes from the InvoicePath value of the system document. mkdirs
      // creates it together with any missing parent directories before the file name is added.
      printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );

      String fileServlet = ((ServletApplication)application).getServletURL() + "File";

      File pathFile = new File( printFileName );
      pathFile.mkdirs();

      // printFileName becomes the directory joined with "invoice.xls" through the platform
      // separator, and is passed to print as the file argument.
      printFileName += File.separator + "invoice.xls";

      String raw =
        fileServlet + "?f=" + "$invoices/invoice.xls";

      raw = ((URLRewriter)application).rewrite( raw );

      // Printing runs against the document of the view given to createLetterSourceCSV. The link
      // passed here has no file extension, unlike the raw URL built above.
      print( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/invoice" );

      return "";
  }



  /**
   * Builds the whole invoice. The template is filled first by the three write methods; their order
   * matters only in that all of them must finish before buildLetterData reads the "Positionen"
   * rows. The letter data is then post-processed by grouping, sorting and renumbering, a column
   * layout is derived from the first row, and the report is produced and shown. Errors from the
   * report engine are handled by the application and do not reach the caller.
   */
  protected void print( String file, Document document, String link ) {
    Application application = document.getApplication();
    Projectile projectile = ( Projectile ) application.getData( "Projectile" );
    InvoiceHeader invUtil = new InvoiceHeader( document );
    // The project document found through the invoice header feeds createProject. writeAddress
    // later uses that project's customer and contact as its defaults.
    Document project = invUtil.getProjectDocument();
    Project projectUtil = projectile.createProject( project );

    String invoiceTemplate = "";

    // The template path is the ApplicationPath system property, the platform separator character,
    // and the InvoiceTemplate system property, joined in that order.
    invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + 
    application.getSystemProperty( "InvoiceTemplate" ).stringValue();

    projectile.getCustomization( "Projectile" );

    TemplateReplacer template = new TemplateReplacer( invoiceTemplate );

    // All placeholder replacement happens before buildLetterData. Values written after that call
    // would not reach the position documents.
    writeAddress( document, template, projectUtil, application );
    writeInfoLine( template, document );

    writeData( template, document );

    String documentType = "InvoicePositions";
    // buildLetterData turns the filled "Positionen" section into a collection of documents of type
    // InvoicePositions. Their field names are the captions that writeData used as placeholders.
    CollectionDocument data =
      template.buildLetterData( application, "Positionen", documentType );

    // Grouping runs only when at least one grouping column was configured. It computes one shared
    // hourly price per distinct value of the first grouping column.
    if ( groupingVector.size() > 0 ) {
        Hashtable groupDocumentHT = new Hashtable();

        String groupingField = ( String ) groupingVector.elementAt( 0 );

        for ( int i = 0; i < data.getDocumentCount(); i++ ) {
            Document doc = data.getDocument( i );
            // Rows without the grouping field belong to no group. They keep the GroupedHourlyPrice
            // of 0.0 that writeData wrote.
            if ( doc.hasValue( groupingField ) ) {
                String groupingExpression = doc.stringValue( groupingField );
                // The first row with a new value starts a list of its own. Later rows with the
                // same value are appended to that list, so each list keeps the rows in data order.
                if ( !groupDocumentHT.containsKey( groupingExpression ) ) {
                    Vector v = new Vector();
                    v.addElement( doc );
                    groupDocumentHT.put( groupingExpression, v );
                }
                else {
                    Vector v = ( Vector ) groupDocumentHT.get( groupingExpression );
                    v.addElement( doc );
                    groupDocumentHT.put( groupingExpression, v );
                }
            }
        }

        Enumeration keys = groupDocumentHT.keys();

        // Walks the groups in the Hashtable's key order. The order does not matter here, because
        // each group only writes its own rows.
        while ( keys.hasMoreElements() ) {
            String key = ( String ) keys.nextElement();
            Vector v = ( Vector ) groupDocumentHT.get( key );
            double sumTotal = 0.0;
            double sumHours = 0.0;
            for ( int i = 0; i < v.size(); i++ ) {
                Document doc = ( Document ) v.elementAt( i );
                sumTotal += doc.doubleValue( application.getCaption( "MailMerge", "TotalAmountPosition" ) );
                sumHours += doc.doubleValue( application.getCaption( "MailMerge", "NumberPosition" ) );
            }
            // The group price is the summed total amount divided by the summed count. For example,
            // totals of 300 and 100 with hours of 3 and 2 give 400 / 5 = 80.0. A group whose hours
            // add up to 0 gets 0.0 rather than dividing by zero.
            double price = sumHours == 0.0 ? 0.0 : sumTotal / sumHours;

            Value value = new Value( price );
            // Rounds through a Value to 2 decimals. The rounded value is read back so every row of
            // the group gets the same figure.
            value.round( 2 );

            price = value.doubleValue();
            for ( int i = 0; i < v.size(); i++ ) {
                Document doc = ( Document ) v.elementAt( i );
                // Every row of the group gets the same price under the GroupedHourlyPrice caption.
                doc.setValue( application.getCaption( "MailMerge", "GroupedHourlyPrice" ), new Value( price ) );
            }
        }
    }

    // Sorting runs after grouping, so the group prices are already set on the rows being
    // reordered. Each clause maps to the caption of the matching position column, sorted with the
    // flag true.
    if ( sortingClause != null ) {
      Sorting s = new Sorting( application );
      if ( sortingClause.equals( "Project" ) ) {
        s.sort( application.getCaption( "MailMerge", "ProjectPosition" ), true );
      }
      if ( sortingClause.equals( "Occupation" ) ) {
        s.sort( application.getCaption( "MailMerge", "OccupationPosition" ), true );
      }
      if ( sortingClause.equals( "Employee" ) ) {
        s.sort( application.getCaption( "MailMerge", "EmployeePosition" ), true );
      }
      // Rows without a value in the sort column go to the end.
      s.setNullsFirst( false );
      data.sort( s );
    }


   // Renumbers after sorting, so Position runs 1, 2, 3 in the printed order. Rows without a
   // Position field keep no number but still use up their index.
   for ( int i=0; i< data.getDocumentCount(); i++ ){
        Document doc = data.getDocument( i );
        if( doc.hasValue("Position") ){
            doc.setValue("Position", new Value( i+1 ) );
        }
   }

   // The report has no page counter, no page line limit, no authoring information and no overall
   // totals. Its document type matches the letter data built above.
   ReportDefinition invoiceReportDefinition = new ReportDefinition( "Invoice" );
   invoiceReportDefinition.setPageCounter( false );
   invoiceReportDefinition.setLinesPerPage( 0 );
   invoiceReportDefinition.setShowAutoringInformation( false );
   invoiceReportDefinition.setShowTotals( false );
   invoiceReportDefinition.setDocumentType( documentType );
   // With single positions hidden, only sums are printed. That is effective only when grouping
   // made saveLetterData read the option.
   invoiceReportDefinition.setSumsOnly( !showSinglePositions );

    // The first row serves as the report template. An empty collection gets no template and,
    // below, no columns.
    if( data.getDocumentCount() > 0 ){
        Document example = data.getDocument( 0 );
        invoiceReportDefinition.setTemplate( example );
    }

   // The column list comes only from the first row's fields, in that row's field order.
   if ( data.getDocumentCount() > 0 ) {
       Document doc = data.getDocument( 0 );
       for ( int i = 0; i < doc.size(); i++ ) {
           String fieldName = doc.getName( i );
           // The LineType column gets the same flags as ordinary columns in the ungrouped case.
           if ( fieldName.equals( application.getCaption( "MailMerge", "LineType" ) ) ) {
               invoiceReportDefinition.add(
                   fieldName,
                   true,
                   (byte) 0,
                   false,
                   null,
                   fieldName,
                   -1,
                   -1,
                   -1,
                   -1,
                   false );
           }
           else if ( groupingVector.contains( fieldName ) ) {
               // Every configured grouping column gets the byte 2 flag together with the fourth
               // argument set to true. Only grouping columns receive that combination.
               invoiceReportDefinition.add(
                   fieldName,
                   true,
                   (byte) 2,
                   true,
                   null,
                   fieldName,
                   -1,
                   -1,
                   -1,
                   -1,
                   false );
           }
           else if ( groupingVector.size() > 0 ) {
               if ( fieldName.equals( application.getCaption( "MailMerge", "TotalAmountPosition" ) ) ||
                    fieldName.equals( application.getCaption( "MailMerge", "NumberPosition" ) ) ) {
                   invoiceReportDefinition.add(
                       fieldName,
                       true,
                       (byte) 1,
                       false,
                       null,
                       fieldName,
                       -1,
                       -1,
                       -1,
                       -1,
                       false );
               }
               else if ( fieldName.equals( application.getCaption( "MailMerge", "Price/UnitPosition" ) ) ||
                    fieldName.equals( application.getCaption( "MailMerge", "Position" ) ) ||
                    fieldName.equals( application.getCaption( "MailMerge", "DescriptionPosition" ) ) ) {
                   invoiceReportDefinition.add(
                       fieldName,
                       true,
                       (byte) 0,
                       false,
                       null,
                       fieldName,
                       -1,
                       -1,
                       -1,
                       -1,
                       false );
               }
               else {
                   invoiceReportDefinition.add(
                       fieldName,
                       true,
                       (byte) 2,
                       false,
                       null,
                       fieldName,
                       -1,
                       -1,
                       -1,
                       -1,
                       false );
               }

           }
           else {
               // Without grouping, every column other than LineType gets the plain flags.
               invoiceReportDefinition.add(
                   fieldName,
                   true,
                   (byte) 0,
                   false, null,
                   fieldName,-1,-1,-1,-1,false);
           }
       }
   }

    // The returned pair holds the output directory at index 0 and the download directory at index
    // 1, for the "./invoices" path and the "$invoices" alias.
    String[] fileNames = application.getDownloadableDirectories( "./invoices", "$invoices", true );
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    try {
          // Produces the report in the output format selected by byte 7 and shows the resulting
          // view. Each of the three caught exception types is passed to
          // application.handleException.
          View view = Report.perform( invoiceReportDefinition, data, (byte) 7, outputDirectory, downloadDirectory );
          application.showView( view );
    }
    catch ( ParseException ex ) {
        application.handleException( ex );
    }
    catch ( ApplicationException ex ) {
        application.handleException( ex );
    }
    catch ( IOException ex ) {
        application.handleException( ex );
    }

    // Runs after the try block, so the template is finalized even when one of the three caught
    // exceptions occurred.
    template.finalize();
  }


  /**
   * Works out the recipient customer and contact in three layers, each overriding the one before:
   * the project's defaults, then the contract behind the first invoice line for "Service"
   * invoices, then an InvoiceRecipient matching the header's project and customer. It then fills
   * the address, name, customer numbers and split percentage placeholders. Missing text values end
   * up as " " so the template never receives null strings.
   */
  protected void writeAddress( Document document, TemplateReplacer template, Project projectUtil, Application application ) {
    Document customer = projectUtil.getCustomer();
    Document contact = projectUtil.getContact();
    Document address = null;
    Document invoiceRecipient = null;
    // Only "Service" invoices look at the contract. The contract is found through the Source of
    // the first invoice line, so every other line is ignored for address purposes.
    if ( document.hasValue( "BillingPeriod" ) &&
         !document.getValue( "BillingPeriod" ).isNull() &&
          document.stringValue( "BillingPeriod" ).equals( "Service" ) ) {

        Collection invoiceLines = document.collectionValue( "InvoiceLines" );
        if ( invoiceLines.size() > 0 ) {
            // The first line's link is wrapped in a new Value and read back as a DocumentLink
            // before it is loaded.
            Value lineKey = new Value( invoiceLines.get( 0 ).documentLinkValue() );
            DocumentLink link = lineKey.documentLinkValue();
            Document invoiceLineDoc = null;
            try {
                // If loading fails, the error is reported and invoiceLineDoc stays null, which
                // skips the whole contract lookup.
                invoiceLineDoc = application.getDocument( link );
            }
            catch ( DatastoreException ex ) {
                  application.handleException( ex );
            }
            catch ( AccessException ex ) {
                  application.handleException( ex );
            }
            if ( invoiceLineDoc != null ) {
                Document sourceDoc = null;
                try {
                    // A source that no longer exists raises DataNotFoundException. That is ignored
                    // silently and treated like a line without a source.
                    sourceDoc = application.getDocument( invoiceLineDoc.getValue( "Source" ).documentLinkValue() );
                }
                catch ( DataNotFoundException ex ) {
                }
                catch ( DatastoreException ex ) {
                      application.handleException( ex );
                }
                catch ( AccessException ex ) {
                      application.handleException( ex );
                }

                if ( sourceDoc != null ) {
                    // A "Contract" source supplies its own Customer and Contact. A
                    // "ContractPosition" source goes one step further, to its Contract. Other
                    // source types keep the project defaults.
                    if ( sourceDoc.getType().equals( "Contract" ) ) {

                        Value customerValue = sourceDoc.getValue( "Customer" );
                        if ( customerValue != null && !customerValue.isNull() ) {
                            DocumentLink customerLink = customerValue.documentLinkValue();
                            // Access control is switched off on the link before loading, and the
                            // same is done for every other link below. A load failure is reported
                            // and keeps the previous customer.
                            customerLink.setAccessControl( false );
                            try {
                                customer = application.getDocument( customerLink );

                            }
                            catch ( AccessException ex ) {
                                application.handleException( ex );
                            }
                            catch ( DataNotFoundException ex ) {
                                application.handleException( ex );
                            }
                        }

                        Value contactValue = sourceDoc.getValue( "Contact" );
                        if ( contactValue != null && !contactValue.isNull() ) {
                            DocumentLink contactLink = contactValue.documentLinkValue();
                            contactLink.setAccessControl( false );
                            try {
                                contact = application.getDocument( contactLink );
                            }
                            catch ( AccessException ex ) {
                                application.handleException( ex );
                            }
                            catch ( DataNotFoundException ex ) {
                                application.handleException( ex );
                            }
                        }
                    }
                    else if ( sourceDoc.getType().equals( "ContractPosition" ) ) {
                        // contract stays null when the position has no Contract link or the
                        // contract fails to load. The customer and contact then keep their project
                        // defaults.
                        Document contract = null;
                        Value contractValue = sourceDoc.getValue( "Contract" );
                        if ( contractValue != null && !contractValue.isNull() ) {
                            DocumentLink contractLink = contractValue.documentLinkValue();
                            contractLink.setAccessControl( false );
                            try {
                                contract = application.getDocument( contractLink );
                            }
                            catch ( AccessException ex ) {
                                application.handleException( ex );
                            }
                            catch ( DataNotFoundException ex ) {
                                application.handleException( ex );
                            }
                        }

                        if ( contract != null ) {
                            Value customerValue = contract.getValue( "Customer" );
                            if ( customerValue != null && !customerValue.isNull() ) {
                                DocumentLink customerLink = customerValue.documentLinkValue();
                                customerLink.setAccessControl( false );
                                try {
                                    customer = application.getDocument( customerLink );
                                }
                                catch ( AccessException ex ) {
                                    application.handleException( ex );
                                }
                                catch ( DataNotFoundException ex ) {
                                    application.handleException( ex );
                                }
                            }
                            Value contactValue = contract.getValue( "Contact" );
                            if ( contactValue != null && !contactValue.isNull() ) {
                                DocumentLink contactLink = contactValue.documentLinkValue();
                                contactLink.setAccessControl( false );
                                try {
                                    contact = application.getDocument( contactLink );
                                }
                                catch ( AccessException ex ) {
                                    application.handleException( ex );
                                }
                                catch ( DataNotFoundException ex ) {
                                    application.handleException( ex );
                                }
                            }

                        }

                    }
                }
            }
        }
    }

    // The recipient lookup runs for any header with a customer, whatever its BillingPeriod. It
    // queries InvoiceRecipient documents whose Project and Customer equal the header's, with
    // access control off.
    if ( document.hasValue( "Customer") && !document.getValue( "Customer" ).isNull() ) {
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "InvoiceRecipient" );
        query.addQueryExpression( new QueryExpression( "Project", (byte) 0, document.getValue( "Project" ) ) );
        query.addQueryExpression( new QueryExpression( "Customer", (byte) 0, document.getValue( "Customer" ) ) );
        CollectionDocument result = application.performQuery( query );
        if ( result.getDocumentCount() > 0 ) {
            // Only the first hit counts. It is kept as invoiceRecipient for the percentage even
            // when its own Customer is empty.
            Document recipient = result.getDocument( 0 );
            invoiceRecipient = recipient;
            if ( recipient.hasValue( "Customer" ) && !recipient.getValue( "Customer" ).isNull() ) {
                Document custDoc = null;
                try {
                    DocumentLink custLink = recipient.documentLinkValue( "Customer" );
                    custLink.setAccessControl( false );
                    custDoc = application.getDocument( custLink );
                    // The recipient's contact replaces the current one only after the recipient's
                    // customer loaded, so customer and contact stay a matching pair.
                    if ( custDoc != null ) {
                        customer = custDoc;
                        if ( recipient.hasValue( "Contact" ) && !recipient.getValue( "Contact" ).isNull() ) {
                            Document contDoc = null;
                            DocumentLink contLink = recipient.documentLinkValue( "Contact" );
                            contLink.setAccessControl( false );
                            contDoc = application.getDocument( contLink );
                            if ( contDoc != null ) {
                                contact = contDoc;
                            }

                        }
                    }
                }
                catch ( DatastoreException ex ) {
                    application.handleException( ex );
                    customer = projectUtil.getCustomer();
                    contact = projectUtil.getContact();
                }
                catch ( AccessException ex ) {
                    application.handleException( ex );
                    customer = projectUtil.getCustomer();
                    contact = projectUtil.getContact();
                }
            }
        }
    }


    String firmLine = null;
    String nameLine = null;
    String streetLine = null;
    String cityLine = null;
    String postalLine = null;
    // zusatzHerr starts as " " and becomes "r" only for a male contact. abteilung starts as " ",
    // so the template never receives an empty department.
    String zusatzHerr = " ";
    String land = "";
    String abteilung = " ";
    String unsereLieferantenNummer;

    Projectile projectile = ( Projectile ) application.getData( "Projectile" );
    projectile.getCustomization( "Projectile" );

    String newLine = "";
    String kundenZusatzNummer = "";
    unsereLieferantenNummer = "";
    // Defaults to 100 percent, which leaves the complete amount equal to the net amount unless a
    // recipient supplies a percentage.
    double invoiceSplitPercentage = 100.0;

    // Every address linked to the customer is loaded, and each one with AddressType
    // "Fakturaanschrift" overwrites address. The last match in the collection wins.
    if ( customer != null ) {
      if ( customer.hasValue( "Addresses" ) &&
           !customer.getValue( "Addresses" ).isNull() ) {
          Collection addresses = customer.collectionValue( "Addresses" );
          for ( int addressIndex = 0; addressIndex < addresses.size(); addressIndex++ ) {
              Value addressValue = addresses.get( addressIndex );
              DocumentLink link = addressValue.documentLinkValue();
              link.setAccessControl( false );

              Document currentAddressDoc = null;
              try {
                currentAddressDoc = application.getDocument( link );
              }
              catch ( DatastoreException ex ) {
                application.handleException( ex );
              }
              catch ( AccessException ex ) {
                application.handleException( ex );
              }

              if ( currentAddressDoc != null && currentAddressDoc.hasValue( "AddressType" ) &&
                  !currentAddressDoc.getValue( "AddressType" ).isNull() &&
                  currentAddressDoc.stringValue( "AddressType" ).equals( "Fakturaanschrift" ) ) {

                  address = currentAddressDoc;

              }


          }
      }
    }

    if ( address != null ) {
      Value temp = null;
      // The null checks keep the order of precedence: fields taken from the address here are not
      // overwritten by the customer's fallback fields further down.
      if ( streetLine == null ) {
        temp = address.hasValue( "Street" ) ? address.getValue( "Street" ) : null;
        if ( temp != null && !temp.isNull() ) {
          streetLine = temp.stringValue();
        }
      }
      if ( postalLine == null ) {
        temp = address.hasValue( "PostalCode" ) ? address.getValue( "PostalCode" ) : null;
        if ( temp != null && !temp.isNull() ) {
          // Postal codes are trimmed. Street and city are taken as stored.
          postalLine = temp.stringValue().trim();
        }
      }
      if ( cityLine == null ) {
        temp = address.hasValue( "City" ) ? address.getValue( "City" ) : null;
        if ( temp != null && !temp.isNull() )
        cityLine =  temp.stringValue();
        else
        cityLine = null;
      }

      // The country code is replaced by its caption from the "Value.Country" caption group.
      temp = address.hasValue( "Country" ) ? address.getValue( "Country" ) : null;
      if (temp != null && !temp.isNull()) {
        land =  temp.stringValue();
        land = application.getCaption("Value.Country",land);
      }


    }

    if ( contact != null ) {
      // nameLine starts as the caption of the contact's Title and gets a space and ContactName
      // appended. A contact without a title still gets the space before the name.
      nameLine = application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
      // A set Gender decides alone, and only "Male" gives "r". When no gender is stored, a Title
      // starting with "Mister" gives "r" instead.
      if ( contact.hasValue( "Gender" ) && !contact.getValue( "Gender" ).isNull() ) {
          if ( contact.stringValue( "Gender" ).equals( "Male" ) ) {
              zusatzHerr = "r";
          }
      }
      else {
          if ( ( contact.hasValue( "Title" ) ) && ( !contact.getValue( "Title" ).isNull() ) ) {
              if ( contact.stringValue( "Title" ).startsWith( "Mister" ) ) {
                  zusatzHerr = "r";
              }
          }
      }
      if ( contact.hasValue( "Department" ) &&
           !contact.getValue( "Department" ).isNull() ) {
        abteilung = contact.stringValue( "Department" );
      }
      Value temp = contact.hasValue( "ContactFirstName" ) ?
                     contact.getValue( "ContactFirstName" ) : null;
      nameLine = nameLine + " " + contact.stringValue( "ContactName" );
    }

    projectile.getSystemDocument();

    newLine = "\n";
    if ( customer != null ) {
      // The company line is built from Customer1. Customer2 and Customer3 are appended on new
      // lines only when Customer1 holds a value, and blank parts are skipped.
      Value temp = customer.hasValue( "Customer1" ) ? customer.getValue( "Customer1" ) : null;
      if ( temp != null && !temp.isNull() ) {
          if ( !temp.stringValue().trim().equals( "" ) ) {
              firmLine = temp.stringValue();
          }

          temp = customer.hasValue( "Customer2" ) ? customer.getValue( "Customer2" ) : null;
          if ( temp != null && !temp.isNull() ) {
             if ( !temp.stringValue().trim().equals( "" ) ) {
                 firmLine = firmLine + newLine + temp.stringValue();
             }
          }
          temp = customer.hasValue( "Customer3" ) ? customer.getValue( "Customer3" ) : null;
          if ( temp != null && !temp.isNull() ) {
             if ( !temp.stringValue().trim().equals( "" ) ) {
                 firmLine = firmLine + newLine + temp.stringValue();
             }
          }
      }

      // The customer's own address fields fill only the gaps that the billing address left.
      if (streetLine == null) {
        temp = customer.hasValue("Address") ? customer.getValue("Address") : null;
        if (temp != null && !temp.isNull()) {
          streetLine = temp.stringValue();

        }
      }
      if (postalLine == null) {
        temp = customer.hasValue("PostalCode") ? customer.getValue("PostalCode") : null;
        if (temp != null && !temp.isNull()) {
          postalLine = temp.stringValue().trim();
        }
      }
      if (cityLine == null) {
        temp = customer.hasValue("City") ? customer.getValue("City") : null;
        if (temp != null && !temp.isNull())
          cityLine =  temp.stringValue();
        else
          cityLine = null;
      }
      // This runs whenever the customer has a country, so the customer's country replaces one
      // taken from the billing address.
      temp = customer.hasValue( "Country" ) ? customer.getValue( "Country" ) : null;
      if (temp != null && !temp.isNull()) {
        land =  temp.stringValue();
        land = application.getCaption("Value.Country",land);
      }

    }

    // Both numbers stay "" when the customer is missing or the fields are empty, so those
    // placeholders are cleared rather than left in the template.
    if ( customer != null ) {
      if ( customer.hasValue( "OwnSupplierNumber" ) &&
           !customer.getValue( "OwnSupplierNumber" ).isNull() ) {
          unsereLieferantenNummer =  customer.stringValue( "OwnSupplierNumber" );
      }

      if ( customer.hasValue( "CustomerNumber" ) &&
           !customer.getValue( "CustomerNumber" ).isNull() ) {
          kundenZusatzNummer =  customer.stringValue( "CustomerNumber" );
      }
    }


    // Remaining null text lines become a single space before replacement.
    if ( firmLine == null ) {
      firmLine = " ";
    }
    if ( nameLine == null ) {
      nameLine = " ";
    }
    if ( streetLine == null ) {
      streetLine = " ";
    }
    if ( cityLine == null ) {
      cityLine = " ";
    }
    if ( postalLine == null ) {
      postalLine = " ";
    }

    // A recipient with a null Percentage keeps the 100 percent default.
    if ( invoiceRecipient != null ) {
        if ( !invoiceRecipient.getValue( "Percentage" ).isNull() ) {
            invoiceSplitPercentage = invoiceRecipient.doubleValue( "Percentage" );

        }
    }

    template.replace( application.getCaption( "MailMerge", "Customer" ), new Value( firmLine ) );
    template.replace( application.getCaption( "MailMerge", "Name" ), new Value( nameLine ) );
    template.replace( application.getCaption( "MailMerge", "Street" ), new Value( streetLine ) );
    template.replace( application.getCaption( "MailMerge", "PostalCode" ), new Value( postalLine ) );
    template.replace( application.getCaption( "MailMerge", "City" ), new Value( cityLine ) );
    template.replace( application.getCaption( "MailMerge", "Country" ), new Value( land ) );
    template.replace( application.getCaption( "MailMerge", "TitleSupplement" ), new Value( zusatzHerr ) );
    template.replace( application.getCaption( "MailMerge", "CustomerNumber" ), new Value( kundenZusatzNummer ) );
    template.replace( application.getCaption( "MailMerge", "OwnSupplierNumber" ), new Value( unsereLieferantenNummer ) );
    template.replace( application.getCaption( "MailMerge", "Department" ), new Value( abteilung ) );
    double net = document.doubleValue( "InvoiceAmount" );
    double completeAmount = net;
    // The complete amount is scaled back up from this recipient's share. For example, a net amount
    // of 500 at 50 percent gives 500 * 100 / 50 = 1000. A percentage of 0 or less leaves the net
    // amount unchanged and avoids dividing by zero.
    if ( invoiceSplitPercentage > 0.0 ) {
        completeAmount = ( net * 100.0 ) / invoiceSplitPercentage;
    }
    template.replace( application.getCaption( "MailMerge", "Percentage" ), new Value( invoiceSplitPercentage ) );
    template.replace( application.getCaption( "MailMerge", "CompleteAmount" ), new Value( completeAmount ) );
    // Writes "normal" into the LineType placeholder. print checks the LineType caption when it
    // lays out the columns.
    template.replace( application.getCaption( "MailMerge", "LineType" ), new Value( "normal" ) );
  }



  /**
   * Fills the employee contact details from the header's employee, the name of the current user,
   * and three dates: the invoice date, today and the current year. Without an employee, the
   * employee placeholders are left as they are.
   */
  protected void writeInfoLine( TemplateReplacer template, Document document ) {
    Application application = document.getApplication();
    InvoiceHeader invUtil = new InvoiceHeader( document );
    Document employee = invUtil.getEmployee();

    if ( employee != null ) {
      String name = "";
      if ( !employee.getValue( "FirstName" ).isNull() ) {
        name = employee.stringValue( "FirstName" );
      }
      // The first name and surname are joined with a space only when a first name exists. For
      // example, "Ann" and "Lee" give "Ann Lee", while a missing first name gives just "Lee".
      name += ( name.length() > 0 ? " " : "" ) + employee.stringValue( "Name" );
      template.replace( application.getCaption( "MailMerge", "Employee" ), new Value( name ) );

      String telefon = "";
      if ( !employee.getValue( "WorkPhone" ).isNull() ) {
        telefon = employee.stringValue( "WorkPhone" );
      }
      template.replace( application.getCaption( "MailMerge", "Phone" ), new Value( telefon ) );

      String email = "";
      if ( !employee.getValue( "Email" ).isNull() ) {
        email = employee.stringValue( "Email" );
      }
      template.replace( application.getCaption( "MailMerge", "Email" ), new Value( email ) );

      String mitarbeiterKuerzel = "";
      // The short-sign placeholder is replaced only when the employee document has that field at
      // all. A null value writes "".
      if ( employee.hasValue( "ShortSign" ) ) {
        if ( !employee.getValue( "ShortSign" ).isNull() ) {
          mitarbeiterKuerzel = employee.stringValue( "ShortSign" );
        }
        template.replace( application.getCaption( "MailMerge", "EmployeeShortSign" ), new Value( mitarbeiterKuerzel ) );
      }

    }

    Projectile projectile = (Projectile) application.getData( "Projectile" );


    Document user = projectile.getUser();
    String userName = "";

    // userName stays "" when there is no user or the user has no Employee value.
    if ( user != null &&
         user.hasValue( "Employee" ) &&
         !user.getValue( "Employee" ).isNull() ) {

        userName = user.stringValue( "Employee" );
    }
    template.replace( application.getCaption( "MailMerge", "CurrentUser" ), new Value( userName ) );

    // InvoiceDescription gets the header's Description Value here. writeData later writes the same
    // field again as a string.
    template.replace( application.getCaption( "MailMerge", "InvoiceDescription" ), document.getValue( "Description" ) );

    Value invoiceDate = document.hasValue( "InvoiceDate" ) ? document.getValue( "InvoiceDate" ) : null;
    if ( invoiceDate != null && !invoiceDate.isNull() ) {
      // A stored invoice date is written as its string. Without one, today's date is written as a
      // DateTime Value in format byte 4.
      template.replace( application.getCaption( "MailMerge", "DateInvoice" ), new Value( invoiceDate.stringValue() ) );
    } else {
      template.replace( application.getCaption( "MailMerge", "DateInvoice" ), new Value( new DateTime(), (byte) 4 ) );
    }

    template.replace( application.getCaption( "MailMerge", "DateToday" ), new Value( new DateTime().getDateString() ) );
    // The year is taken from today's DateTime as an int, then wrapped in a Value only to turn it
    // into a string.
    template.replace( application.getCaption( "MailMerge", "YearToday" ), new Value ( new Value( new DateTime().get( Calendar.YEAR ) ) .stringValue() ) );



  }


  /**
   * Fills the currency-dependent amounts and one placeholder row per invoice line. The primary
   * currency is the project currency when the project has a distinct one with a known rate, and
   * the default currency otherwise; the alternative currency is the one not used as primary. A
   * first pass over the lines collects, for each occupation, the employees that worked on it, and
   * a second pass writes every position. The header totals and project, order and offer details
   * are filled last, with load failures reducing them to "" rather than stopping the method.
   */
  protected void writeData( TemplateReplacer template, Document document ) {
    Application application = document.getApplication();
    InvoiceHeader invUtil = new InvoiceHeader( document );
    CollectionDocument allLines = invUtil.getLines();

    allLines.getDocumentCount();
    int precision = 2;
    projectile.getCustomization( "Projectile" );

    Document invoiceProject = null;
    Document projectCurrency = null;
    boolean setProjectCurrency = false;
    double projectCurrencyRate = 1.0;

    // A failure loading the project or its currency is reported and leaves projectCurrency null,
    // which falls back to the default currency.
    if ( document.hasValue( "Project" ) && !document.getValue( "Project" ).isNull() ) {
        try {

            invoiceProject = application.getDocument( document.documentLinkValue( "Project" ) );
            if ( invoiceProject != null && invoiceProject.hasValue( "Currency" ) && !invoiceProject.getValue( "Currency" ).isNull() ) {
                projectCurrency = application.getDocument( invoiceProject.documentLinkValue( "Currency" ) );
            }

        }
        catch ( AccessException ex ) {
              application.handleException( ex );
        }
        catch ( DatastoreException ex ) {
              application.handleException( ex );
        }
    }

    // The project currency counts as distinct only when its Currency code differs from the default
    // currency's code. An identical code takes the same path as no project currency.
    if ( projectCurrency != null ) {
        if ( !projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency().stringValue( "Currency" ) ) ) {
            setProjectCurrency = true;
        }
        else {
            setProjectCurrency = false;
        }
    }

    int printPrecision = 2;
    String printConstant = "";
    String symbol1 = "";
    // Without a distinct project currency, the primary currency is the default one and the
    // alternative is the secondary one. With a distinct project currency, the project currency
    // becomes primary (if it has a rate, see below) and the default currency becomes the alternative.
    if ( !setProjectCurrency ) {
        printPrecision =
          projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
        printConstant =
          projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        symbol1 = printConstant;
    }
    else {
        printPrecision =
          projectCurrency.intValue( "CurrencyPrecision" );
        printConstant =
          projectCurrency.stringValue( "PrintConstant" );
        symbol1 = printConstant;
    }

    int printPrecision2 = 2;
    String printConstant2 = "";
    String symbol2 = "";
    // The exchange service is fetched from application data. It is used for the project rate,
    // per-line conversions and total conversions.
    MoneyExchange moneyExchange = ( MoneyExchange ) application.getData( "MoneyExchange" );
    if ( !setProjectCurrency ) {
        printPrecision2 =
          projectile.getSecondaryCurrency().intValue( "CurrencyPrecision" );
        printConstant2 =
          projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
        symbol2 = printConstant2;
    }
    else {
        printPrecision2 =
          projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
        printConstant2 =
          projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        symbol2 = printConstant2;
        // The project currency rate uses today's date, while the per-line and total conversions
        // below use the invoice date. If no rate exists, it stays 1.0 and amounts are printed
        // unconverted in the default currency.
        try {
            // The rate converts 1.0 from the default constant to the project constant, and every
            // amount below is multiplied by it. For example, a rate of 1.1 turns an AmountExternal
            // of 100 into 110.00 in the primary column.
            projectCurrencyRate =
              moneyExchange.convert(
                1.0,
                printConstant2,
                printConstant,
                new DateTime() );
        }
        catch ( NoExchangeRateException ex ) {
              application.log( ex );
              // When no rate exists, the primary precision, constant and symbol are reset to the
              // default currency's, so the labels match the unconverted amounts.
              printPrecision = printPrecision2;
              printConstant = printConstant2;
              symbol1 = symbol2;
        }
    }

    DateTime date = null;
    // Conversions for lines and totals use the invoice date, or today when the header has none.
    Value temp = document.hasValue( "InvoiceDate" ) ? document.getValue( "InvoiceDate" ) : null;
    if ( temp != null && !temp.isNull() ) {
        date = temp.dateTimeValue();
    }
    else {
        date = new DateTime();
    }

    // rate stays 0 if the final conversion of 1.0 fails.
    double rate = 0;
    double betrag1 = document.doubleValue( "InvoiceAmount" );
    double totalAmount = document.doubleValue( "InvoiceTotal" );

    template.replace(
      application.getCaption( "MailMerge", "Currency" ),
      new Value( symbol1 ) );

    // Notes and additional texts use "\r" as their line separator, unlike the "\n" used for
    // address lines.
    String newLine = "\r";

    // Maps each occupation caption to a comma-separated list of employee captions. The second pass
    // reads it to fill the Names column.
    Hashtable occupationEmployees = new Hashtable();

    for ( int i = 0; i < allLines.getDocumentCount(); i++ )
    {
         Document line = allLines.getDocument( i );
         Document sourceDoc = null;
         try {

            // A source that no longer exists is ignored silently. Other load errors are reported,
            // and the line is skipped for the employee collection.
            sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );

        }

        catch ( DataNotFoundException ex ) {
        }
        catch ( DatastoreException ex ) {
              application.handleException( ex );
        }
        catch ( AccessException ex ) {
              application.handleException( ex );
        }

       if( sourceDoc != null ){

            if( sourceDoc.getType().equals( "Job" ) ){
                String occupationName = null;
                if( !sourceDoc.getValue( "Occupation" ).isNull()  ){
                    occupationName = application.getCaption( sourceDoc.documentLinkValue( "Occupation" ), false );
                }
                String employeeName = null;
                if( !sourceDoc.getValue( "Employee" ).isNull() ){
                    employeeName = application.getCaption( sourceDoc.documentLinkValue( "Employee" ), false );
                }
                // Hashtable accepts neither null keys nor null values
                if( occupationName != null && employeeName != null ){
                    if( !occupationEmployees.containsKey( occupationName ) ){
                        occupationEmployees.put( occupationName, employeeName );
                    } else{
                       String names = ( String ) occupationEmployees.get( occupationName );
                       // A name already contained in the list, even as part of a longer name, is
                       // not appended again. For example, "A" followed by "B" gives "A, B", and a
                       // second "A" leaves it unchanged.
                       if( names.indexOf( employeeName ) < 0 ){
                        names += ", " + employeeName;
                       }
                       occupationEmployees.put( occupationName, names );

                    }
                }
           }
        }

    }


    // An invoice without lines still needs its placeholder row cleared. Every position placeholder
    // gets a blank or zero, the same set the loop below writes.
    if( allLines.getDocumentCount() < 1 ){

             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Position" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "DescriptionPosition" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "NumberPosition" ), new Value( 0 ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Price/UnitPosition" ), new Value( 0.0 ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "TotalAmountPosition" ), new Value( 0.0 ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "NotePosition" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "AdditionalTextPosition" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "AC-Price/UnitPosition" ), new Value( 0.0 ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "AC-TotalAmountPosition" ), new Value( 0.0 ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Unit" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "HourStatement" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "ProjectPosition" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "OccupationPosition" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "OccupationPrice" ), new Value( 0.0) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "EmployeePosition" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "EmployeeNumber" ), new Value( " " ) );
             template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Names" ), new Value( " " ) );

    }


    // Each line writes its placeholders in the same "Positionen" row. The replacements below must
    // all run for every line, including blank defaults, so no row keeps an unfilled placeholder.
    for ( int i = 0; i < allLines.getDocumentCount(); i++ )
    {
      String positionNumber = "";
      // The position label is built from the one-based index and the precision of 2.
      positionNumber = StringUtils.writeDigits( i + 1, precision );

      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Position" ), new Value( positionNumber ) );

      Document line = allLines.getDocument( i );
      Document sourceDoc = null;
      try {

            // The source is loaded again in this pass. A missing source only leaves the
            // source-dependent columns at their defaults.
            sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );

       }

       catch ( DataNotFoundException ex ) {
       }
       catch ( DatastoreException ex ) {
            application.handleException( ex );
       }
       catch ( AccessException ex ) {
            application.handleException( ex );
       }

      // The division happens first. When Hours is 0.0, the result, which is infinity or NaN in
      // Java double arithmetic, is replaced by 0.0. For example, 250 external over 2.5 hours gives
      // 100.0 per unit.
      double singlePrice = line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" );
      if( line.doubleValue( "Hours") == 0.0 ){
        singlePrice = 0.0;
      }

      Value.round( singlePrice, printPrecision );

      double quant = 1.0;
      // A line without Hours counts as quantity 1.0, while its unit price above is worked out from
      // the raw Hours value.
      if ( line.hasValue( "Hours" ) && !line.getValue( "Hours" ).isNull() ) {
        quant = line.doubleValue( "Hours" );
      }
      String bezeichnung = "";
      if ( line.hasValue( "Description" ) && !(line.getValue( "Description" ).isNull()) ) {
        bezeichnung =  line.stringValue( "Description" );
        // Line breaks are removed from the description so it stays on one cell line.
        bezeichnung = StringUtils.change( "\n", "", bezeichnung );
      }

      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "DescriptionPosition" ), new Value( bezeichnung ) );
      quant = Value.round( quant, printPrecision );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "NumberPosition" ), new Value( quant ) );
      // The unit price and the line total are both scaled by the project rate and rounded to the
      // primary precision. With a rate of 1.1, a unit price of 100 prints as 110.0.
      double priceUnit = Value.round( singlePrice * projectCurrencyRate, printPrecision );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Price/UnitPosition" ), new Value( priceUnit ) );


      double amountTotalPosition = Value.round( line.doubleValue( "AmountExternal" ) * projectCurrencyRate, printPrecision );
      template.replacePosition("Positionen", application.getCaption("MailMerge", "TotalAmountPosition"), new Value(amountTotalPosition));

      String bemerk = "";
      if ( line.hasValue( "Note" ) && !(line.getValue( "Note" ).isNull()) ) {
        bemerk =  line.stringValue( "Note" );
        // Note line breaks become the "\r" separator instead of being removed.
        bemerk = StringUtils.change( "\n", newLine, bemerk );

      }

      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "NotePosition" ), new Value( bemerk ) );

      Document detail = line.getAdditionalInformation( false );

      String additionalText = "";

      // The texts Text01 to Text09 and then Text10 are appended in order, each followed by a space
      // and the "\r" separator. Empty or missing slots are skipped.
      if ( detail != null ) {
          for ( int addIndex = 1; addIndex < 10; addIndex++ ) {
              if ( detail.hasValue( "Text0" + new Value( addIndex ).stringValue() ) &&
                   !(detail.getValue( "Text0" + new Value( addIndex ).stringValue() ).isNull() )) {

                  additionalText += detail.getValue( "Text0" + new Value( addIndex ).stringValue() ).stringValue() + " " + newLine;
              }
          }
          if ( detail.hasValue( "Text10" ) &&
               !(detail.getValue( "Text10" ).isNull()) ) {

              additionalText += detail.getValue( "Text10" ).stringValue() + " "+ newLine;

          }
      }


      template.replacePosition( "Positionen",application.getCaption( "MailMerge","AdditionalTextPosition" ),new Value( additionalText ) );

      double singlePriceConv = 0.0;
      double totalPriceConv = 0;
      // The alternative-currency values are converted from the single price and AmountExternal,
      // scaled to the primary currency, on the invoice date. If no rate exists, both stay 0.0,
      // and the single price keeps its converted value when only the total fails.
      try {

        singlePriceConv =
          moneyExchange.convert(
            singlePrice * projectCurrencyRate,
            printConstant,
            printConstant2,
            date );

        totalPriceConv =
          moneyExchange.convert(
            line.doubleValue( "AmountExternal" ) * projectCurrencyRate,
            printConstant,
            printConstant2,
            date );

      }
      catch ( NoExchangeRateException ex ) {
        ;
      }

      singlePriceConv = Value.round( singlePriceConv, printPrecision2 );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "AC-Price/UnitPosition" ), new Value( singlePriceConv ) );

      totalPriceConv = Value.round( totalPriceConv, printPrecision2 );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "AC-TotalAmountPosition" ), new Value( totalPriceConv ) );

      // These defaults apply to lines whose source is missing or of an unlisted type: unit "St.",
      // no hour statement, blank project and occupation, the "No employee assigned" caption, and
      // the line's external amount as occupation price.
      String hoursType = "St.";
      String stundenAngabe = "";
      String projectPosition = " ";
      String occupationPosition = " ";
      String employeePosition = application.getCaption( "MailMerge", "No employee assigned");
      String names = "";
      double occupationPrice = line.doubleValue( "AmountExternal" );
      DocumentLink employeeLink = null;


      if( sourceDoc != null ){
        if( sourceDoc.getType().equals( "Job" ) ){
                // Job lines state the hours, the literal " Stunden à ", the unit price printed
                // with the primary precision, and the primary currency constant. The unit becomes
                // "h".
                stundenAngabe = line.stringValue( "Hours" )+ " Stunden à " + StringUtils.printPrecision( singlePrice, printPrecision ) + " " + printConstant;
                hoursType = "h";

                if ( !sourceDoc.getValue( "Project" ).isNull() ) {
                    projectPosition = application.getCaption( sourceDoc.documentLinkValue( "Project" ), false );

                }
                if ( !sourceDoc.getValue( "Occupation" ).isNull() ) {
                    occupationPosition = application.getCaption( sourceDoc.documentLinkValue( "Occupation" ), false );
                    String namesOfOccupationEmployees = null;
                    // The occupation caption computed here matches the key of the first pass, so
                    // Names lists every employee seen on jobs of this occupation across the
                    // invoice.
                    namesOfOccupationEmployees = ( String ) occupationEmployees.get( occupationPosition );
                    if( namesOfOccupationEmployees != null ){
                        names = namesOfOccupationEmployees;
                    }

                    Document occupationDoc = null;
                    try {

                        occupationDoc = application.getDocument(  sourceDoc.getValue( "Occupation" ).documentLinkValue() );

                    }
                    catch ( DataNotFoundException ex ) {
                    }
                    catch ( DatastoreException ex ) {
                        application.handleException( ex );
                    }
                    catch ( AccessException ex ) {
                        application.handleException( ex );
                    }

                    if( occupationDoc != null ){
                        if( !occupationDoc.getValue( "HourlyPrice" ).isNull() ){
                         // An occupation with an hourly price replaces the line amount in the
                         // OccupationPrice column. A missing occupation document keeps the amount.
                         occupationPrice = occupationDoc.doubleValue( "HourlyPrice" );
                        }
                    }

                }
                if ( !sourceDoc.getValue( "Employee" ).isNull() ) {
                   employeePosition = application.getCaption( sourceDoc.documentLinkValue( "Employee" ), false );
                   employeeLink = sourceDoc.documentLinkValue( "Employee" );

                }

            } else if( sourceDoc.getType().equals( "ItemSheet" ) || sourceDoc.getType().equals( "Drive" ) || sourceDoc.getType().equals( "Receipt" ) || sourceDoc.getType().equals( "Travel" ) ){


                // Without job/cost separation, a cost line sits under its project, with the cost
                // document's own caption as occupation. When its Project is empty, both columns
                // stay blank.
                if( !separateJobsAndCosts ){
                   if ( !sourceDoc.getValue( "Project" ).isNull() ) {
                        projectPosition = application.getCaption( sourceDoc.documentLinkValue( "Project" ), false );
                        occupationPosition = application.getCaption( new DocumentLink( sourceDoc ) );
                   }

                } else{
                    // With separation but without cost grouping, the cost document's caption fills
                    // both columns, so each cost document forms its own group.
                    if( !groupCostDocuments ){

                        projectPosition = application.getCaption( new DocumentLink( sourceDoc ) );
                        occupationPosition = application.getCaption( new DocumentLink( sourceDoc ) );

                    } else{

                        // With cost grouping, each cost type gets one fixed caption in both
                        // columns, so all costs of one type land in one group.
                        if( sourceDoc.getType().equals( "ItemSheet" ) ){
                            projectPosition = application.getCaption( "MailMerge", "Item costs" );
                            occupationPosition = application.getCaption( "MailMerge", "Item costs" );
                        }
                        if( sourceDoc.getType().equals( "Drive" ) ){
                            projectPosition = application.getCaption( "MailMerge", "Drive costs" );
                            occupationPosition = application.getCaption( "MailMerge","Drive costs" );
                        }
                        if( sourceDoc.getType().equals( "Receipt" ) ){
                            projectPosition = application.getCaption( "MailMerge", "Receipt costs" );
                            occupationPosition = application.getCaption( "MailMerge", "Receipt costs" );
                        }
                        if( sourceDoc.getType().equals( "Travel" ) ){
                            projectPosition = application.getCaption( "MailMerge", "Travel costs" );
                            occupationPosition = application.getCaption( "MailMerge","Travel costs" );
                        }

                    }
                }

                // Cost lines record their employee the same way job lines do, which enables the
                // employee number lookup below.
                if ( !sourceDoc.getValue( "Employee" ).isNull() ) {

                          employeePosition = application.getCaption( sourceDoc.documentLinkValue( "Employee" ), false );
                          employeeLink = sourceDoc.documentLinkValue( "Employee" );

                }


            } else if( sourceDoc.getType().equals( "ForeignInvoiceLine" ) ){

                // Foreign invoice lines follow the same three cases as other cost lines, with one
                // shared caption when costs are grouped. They never set an employee.
                if( !separateJobsAndCosts ){

                    if ( !sourceDoc.getValue( "Project" ).isNull() ) {

                        projectPosition = application.getCaption( sourceDoc.documentLinkValue( "Project" ), false );
                        occupationPosition = application.getCaption( new DocumentLink( sourceDoc ) );

                    }

                } else{
                    if( !groupCostDocuments ){

                        projectPosition = application.getCaption( new DocumentLink( sourceDoc ) );
                        occupationPosition = application.getCaption( new DocumentLink( sourceDoc ) );

                    } else{
                            projectPosition = application.getCaption( "MailMerge", "ForeignInvoice costs" );
                            occupationPosition = application.getCaption( "MailMerge", "ForeignInvoice costs" );
                    }
                }
            }
      }

      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Unit" ), new Value( hoursType ) );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "HourStatement" ), new Value( stundenAngabe ) );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "ProjectPosition" ), new Value( projectPosition ) );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "OccupationPosition" ), new Value( occupationPosition ) );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "OccupationPrice" ), new Value( occupationPrice ) );
      template.replacePosition( "Positionen", application.getCaption( "MailMerge", "EmployeePosition" ), new Value( employeePosition ) );

      String employeeNumber = " ";
      Document customer = null;
      // The customer-specific employee number is looked up only when the line has an employee and
      // the invoice resolves to a customer. Otherwise " " is written.
      if( employeeLink != null ){
          customer = invUtil.getCustomer();
          if( customer != null ){
            employeeNumber = Employee.getCustomerEmployeeNumber( application, employeeLink, new DocumentLink( customer ) );
          }
      }

       template.replacePosition( "Positionen", application.getCaption( "MailMerge", "EmployeeNumber" ), new Value( employeeNumber ) );
       template.replacePosition( "Positionen", application.getCaption( "MailMerge", "Names" ), new Value( names ) );
    }

    // The net amount is scaled by the project rate and rounded to the primary precision.
    betrag1 = Value.round( betrag1 * projectCurrencyRate, printPrecision );
    template.replace( application.getCaption( "MailMerge", "NetAmount" ),new Value( betrag1 ) );

    DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
    Document taxDocument = null;
    try {
        // A tax document that cannot be loaded is reported, and the VAT percentage prints as 0.0.
        taxDocument = application.getDocument( taxLink );
    }
    catch ( AccessException ex ) {
      application.handleException( ex );
    }
    catch ( DataNotFoundException ex ) {
      application.handleException( ex );
    }
    double tax = 0.0;
    if ( taxDocument != null ) {
      tax = taxDocument.doubleValue( "TaxAmount" );
    }

    template.replace( application.getCaption( "MailMerge", "VatPercent" ), new Value( tax ) );

    // The VAT surcharge is the rounded gross minus the rounded net, so it adds up with the printed
    // amounts. For example, a total of 119.00 and a net of 100.00 at rate 1.0 give 19.00.
    double vatSurcharge = Value.round( totalAmount * projectCurrencyRate, printPrecision ) - Value.round( betrag1, printPrecision );
    vatSurcharge = Value.round( vatSurcharge, printPrecision );

    template.replace( application.getCaption( "MailMerge", "VatSurcharge" ),new Value( vatSurcharge ) );

    totalAmount = Value.round( totalAmount * projectCurrencyRate, printPrecision );
    template.replace( application.getCaption( "MailMerge", "TotalAmount" ),new Value( totalAmount ) );



    try {

        // The three totals are converted in order, then the rate. A failure part way leaves the
        // earlier values converted and the later ones in the primary currency, with rate at 0.
        betrag1 = moneyExchange.convert( betrag1, printConstant, printConstant2, date );
        vatSurcharge = moneyExchange.convert( vatSurcharge, printConstant, printConstant2, date );
        totalAmount = moneyExchange.convert( totalAmount, printConstant, printConstant2, date );
        rate = moneyExchange.convert( 1.0, printConstant2, printConstant, date );

    }
    catch ( NoExchangeRateException ex ) {

        // When a rate is missing, the alternative-currency placeholders get "n/a". The
        // replacements after the try block then run in either case.
        template.replace( application.getCaption( "MailMerge","AlternativeCurrency" ), new Value( symbol2 ) );
        template.replace( application.getCaption( "MailMerge","Rate" ), new Value( "n/a" ) );
        template.replace( application.getCaption( "MailMerge","AC-NetAmount" ), new Value( "n/a" ) );
        template.replace( application.getCaption( "MailMerge","AC-VatSurcharge" ), new Value( "n/a" ) );
        template.replace( application.getCaption( "MailMerge", "AC-TotalAmount" ), new Value( "n/a" ) );
    }

    // The displayed rate is rounded to 6 decimals, keeping small exchange rates readable.
    Value v = new Value(rate);
    v.round(6);

    template.replace( application.getCaption( "MailMerge", "AlternativeCurrency" ), new Value( symbol2 ) );
    template.replace( application.getCaption( "MailMerge","Rate" ), new Value( v ) );



    // The alternative amounts are rounded to the alternative currency's precision, not the primary
    // one.
    betrag1 = Value.round( betrag1, printPrecision2 );
    template.replace( application.getCaption( "MailMerge", "AC-NetAmount" ), new Value( betrag1 ) );

    vatSurcharge = Value.round( vatSurcharge, printPrecision2 );
    template.replace( application.getCaption( "MailMerge","AC-VatSurcharge" ),new Value( vatSurcharge ) );

    totalAmount = Value.round( totalAmount, printPrecision2 );
    template.replace( application.getCaption( "MailMerge","AC-TotalAmount" ),new Value( totalAmount ) );




    String projektNummer = "";
    String projektBezeichnung = "";
    String kundenNummer = "";
    String kostenstelle = "";
    String projektBeginn = "";
    String projektEnde = "";
    String costCenter = "";
    String kundenNummerEigen = "";
    String vertragsNummer = "";
    String startDatum = "";
    String endDatum = "";
    String bestellNummer = "";
    String besteller = "";
    String auftragsNummer = "";
    String auftragsDatum = "";
    String managerName = "";

    // The configured payment period is the default. A customer's own PaymentPeriod replaces it
    // only when it is greater than 0.
    int zahlungsziel = projectile.getConfig().intValue( "PaymentPeriod" );
    temp =
    document.hasValue( "Project" ) ? document.getValue( "Project" ) : null;
    if ( temp != null && !temp.isNull() ) {
        try {
            DocumentLink projectLink = temp.documentLinkValue();
            projectLink.setAccessControl( false );
            Document project = application.getDocument( projectLink );

            temp =
            project.hasValue( "Customer" ) ? project.getValue( "Customer" ) : null;
            // The header's Customer takes precedence over the project's customer for payment
            // period and customer numbers.
            if ( document.hasValue( "Customer" ) && !document.getValue( "Customer" ).isNull() ) {
                temp = document.getValue( "Customer" );
            }
            if ( temp != null && !temp.isNull() ) {
                DocumentLink customerLink = temp.documentLinkValue();
                customerLink.setAccessControl( false );
                // Loaded with access control off. A missing customer ends the whole try block,
                // leaving the later project fields at "".
                Document customer = application.getDocument( customerLink );

                temp =
                  customer.hasValue( "PaymentPeriod" ) ? customer.getValue( "PaymentPeriod" ) : null;
                if ( temp != null && !temp.isNull() && ( temp.intValue() > 0 ) ) {
                    zahlungsziel = temp.intValue();
                }

                temp =
                  customer.hasValue( "ContactNumber" ) ? customer.getValue( "ContactNumber" ) : null;
                if ( temp != null && !temp.isNull() ) {
                    kundenNummer = temp.stringValue();
                }
                temp =
                  customer.hasValue( "CustomerNumber" ) ? customer.getValue( "CustomerNumber" ) : null;
                if ( temp != null && !temp.isNull() ) {
                    kundenNummerEigen = temp.stringValue();
                }

            }

            projektNummer = project.stringValue( "Project" );
            projektBezeichnung = project.stringValue( "Description" );
            kostenstelle = project.stringValue( "CostUnit" );
            costCenter = project.stringValue( "CostCenter" );
            projektBeginn = project.stringValue( "ProjectBeginDatePlanning" );
            projektEnde = project.stringValue( "ProjectEndDatePlanning" );

            if ( document.hasValue( "BillingPeriod" ) && !document.getValue( "BillingPeriod" ).isNull() ) {

                if ( document.stringValue( "BillingPeriod" ).equals( "Service" ) ) {

                    // The contract number is looked up only for "Service" invoices. The begin and
                    // end dates are read for any invoice with a BillingPeriod.
                    vertragsNummer = getContractNumber( document, application );

                }
                if ( document.hasValue( "DateBegin" ) && !document.getValue( "DateBegin" ).isNull() ) {
                    startDatum = document.dateValue( "DateBegin" ).getDateString();

                }
                if ( document.hasValue( "DateEnd" ) && !document.getValue( "DateEnd" ).isNull() ) {
                    endDatum = document.dateValue( "DateEnd" ).getDateString();
                }

            }

            if ( project.hasValue( "OrderNumber" ) &&
                 project.hasValue( "OrderNumber" ) &&
                 !project.getValue( "OrderNumber" ).isNull() ) {
                bestellNummer = project.stringValue( "OrderNumber" );
            }
            if ( project.hasValue( "OrderContact" ) &&
                 !project.getValue( "OrderContact" ).isNull() ) {

                DocumentLink link = project.documentLinkValue( "OrderContact" );
                link.setAccessControl( false );

                Document contactDoc = null;
                try {
                    contactDoc = application.getDocument( link );
                }
                catch ( DatastoreException ex ) {
                    application.handleException( ex );
                }
                catch ( AccessException ex ) {
                    application.handleException( ex );
                }

                if ( contactDoc != null ) {
                    if ( !contactDoc.getValue( "ContactFirstName" ).isNull() ) {
                            besteller = contactDoc.stringValue( "ContactFirstName" );
                    }

                    // The orderer's name is the optional first name, a space, and ContactName.
                    besteller += " " + contactDoc.stringValue( "ContactName" );
                }
            }

            if ( project.hasValue( "CommissionNumber" ) &&
                 !project.getValue( "CommissionNumber" ).isNull() ) {
                auftragsNummer = project.stringValue( "CommissionNumber" );
            }
            if ( project.hasValue( "CommissionDate" ) &&
                 !project.getValue( "CommissionDate" ).isNull() ) {
                auftragsDatum = project.stringValue( "CommissionDate" );
            }


            Project projectUtil = projectile.createProject( project );

            // Only the first project manager is named. An AccessException while loading it is
            // ignored and leaves managerName as "".
            Collection managers = projectUtil.getProjectManagers();

            if ( managers.size() > 0 ) {

                DocumentLink managerLink = managers.get( 0 ).documentLinkValue();
                Document manager = null;
                managerLink.setAccessControl( false );
                try {
                    manager = application.getDocument( managerLink );
                }
                catch ( AccessException ex ) {
                  ;
                }

                catch ( DatastoreException ex ) {
                  application.handleException( ex );
                }

                if( manager != null ){

                    if ( manager.hasValue( "FirstName" ) &&
                        !manager.getValue( "FirstName" ).isNull() ) {

                        managerName += manager.stringValue( "FirstName" );
                    }

                    if ( manager.hasValue( "Name" ) &&
                         !manager.getValue( "Name" ).isNull() ) {

                        managerName += " " + manager.stringValue( "Name" );
                    }
                }
            }
        }
        catch ( AccessException ex1 ) {
            ;
        }
        catch ( DataNotFoundException ex1 ) {
            ;
        }
    }

    template.replace( application.getCaption( "MailMerge", "ContractNumber" ), new Value( vertragsNummer ) );
    template.replace( application.getCaption( "MailMerge", "InvoiceBegin" ), new Value( startDatum ) );
    template.replace( application.getCaption( "MailMerge", "InvoiceEnd" ), new Value( endDatum ) );
    template.replace( application.getCaption( "MailMerge", "PurchaseNumber" ), new Value( bestellNummer ) );
    template.replace( application.getCaption( "MailMerge", "OrderContact" ), new Value( besteller ) );
    template.replace( application.getCaption( "MailMerge", "CommissionNumber" ), new Value( auftragsNummer ) );
    template.replace( application.getCaption( "MailMerge", "CommissionDate" ), new Value( auftragsDatum ) );
    template.replace( application.getCaption( "MailMerge", "ManagerName" ), new Value( managerName ) );


    String rechnungsNummer = "";
    rechnungsNummer = document.stringValue( "Description" );


    String rechnungsSchluessel = "";
    rechnungsSchluessel = document.stringValue( "Invoice" );


    template.replace( application.getCaption( "MailMerge", "PaymentPeriod" ), new Value( zahlungsziel ) );

    template.replace( application.getCaption( "MailMerge", "ProjectNumber" ), new Value( projektNummer ) );
    template.replace( application.getCaption( "MailMerge", "ProjectDescription" ), new Value( projektBezeichnung ) );
    // InvoiceDescription is written again from the header's Description, as a string this time.
    template.replace( application.getCaption( "MailMerge", "InvoiceDescription" ), new Value( rechnungsNummer ) );
    template.replace( application.getCaption( "MailMerge", "InvoiceNumber" ), new Value( rechnungsSchluessel ) );
    template.replace( application.getCaption( "MailMerge", "ContactNumber" ), new Value( kundenNummer ) );
    template.replace( application.getCaption( "MailMerge", "OwnCustomerNumber" ), new Value( kundenNummerEigen ) );
    template.replace( application.getCaption( "MailMerge", "CostCentre" ), new Value( costCenter ) );
    template.replace( application.getCaption( "MailMerge", "CostUnit" ), new Value( kostenstelle ) );
    template.replace( application.getCaption( "MailMerge", "ProjectBegin" ), new Value( projektBeginn ) );
    template.replace( application.getCaption( "MailMerge", "ProjectEnd" ), new Value( projektEnde ) );

    String angebotsNummer = "";
    temp =
      document.hasValue( "Offer" ) ? document.getValue( "Offer" ) : null;
    if ( temp != null && !temp.isNull() ) {
        try

        {
            // The offer number is taken from the linked offer's Offer field. Access or not-found
            // failures leave it "".
            Document offer = application.getDocument( temp.documentLinkValue() );

            temp = offer.hasValue( "Offer" ) ? offer.getValue( "Offer" ) : null;
            if ( temp != null && !temp.isNull() ) {
                angebotsNummer = temp.stringValue();
            }
        }
        catch ( AccessException ex ) {
          ;
        }
        catch ( DataNotFoundException ex ) {
          ;
        }
    }
    template.replace( application.getCaption( "MailMerge", "OfferNumber" ), new Value( angebotsNummer ) );
    // Writes 0.0 as the grouped price. print overwrites it afterwards on every row that belongs to
    // a group.
    template.replace( application.getCaption( "MailMerge", "GroupedHourlyPrice" ), new Value( 0.0 ) );
  }


  /**
   * Returns "" unless the first invoice line's Source resolves. A "ContractPosition" source yields
   * the first key of its Contract link; a "Contract" source yields its own Contract value. Load
   * failures are reported and also give "".
   */
  public String getContractNumber( Document invoiceHeader, Application application ) {

    String contractNumber = "";

    Collection invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );

    if ( invoiceLines.size() > 0 ) {
        Value lineValue = invoiceLines.get( 0 );
        DocumentLink link = lineValue.documentLinkValue();
        link.setAccessControl( false );
        Document invoiceLineDoc = null;
        try {
            invoiceLineDoc = application.getDocument( link );
        }
        catch ( DatastoreException ex ) {
              application.handleException( ex );
        }
        catch ( AccessException ex ) {
              application.handleException( ex );
        }


        if ( invoiceLineDoc != null && invoiceLineDoc.hasValue( "Source" ) && !invoiceLineDoc.getValue( "Source" ).isNull() ) {

            DocumentLink sourceLink = invoiceLineDoc.documentLinkValue( "Source" );
            sourceLink.setAccessControl( false );
            Document sourceDoc = null;
            try {
                sourceDoc = application.getDocument( sourceLink );
            }
            catch ( DatastoreException ex ) {
                application.handleException( ex );
            }
            catch ( AccessException ex ) {
                application.handleException( ex );
            }

            if ( sourceDoc != null ) {
                if ( sourceDoc.getType().equals( "ContractPosition" ) ) {

                    if ( sourceDoc.hasValue( "Contract" ) && !sourceDoc.getValue( "Contract" ).isNull() ) {
                        DocumentLink contractLink = sourceDoc.documentLinkValue( "Contract" );
                        contractLink.setAccessControl( false );
                        // The number is read from the link's first key without loading the
                        // contract document.
                        contractNumber = contractLink.getKey( 0 );
                    }
                }
                else if ( sourceDoc.getType().equals( "Contract" ) ) {
                    if ( sourceDoc.hasValue( "Contract" ) && !sourceDoc.getValue( "Contract" ).isNull() ) {
                        contractNumber = sourceDoc.stringValue( "Contract" );
                    }

                }
            }

        }
    }


    return contractNumber;
  }
}
