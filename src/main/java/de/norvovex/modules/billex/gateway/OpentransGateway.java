/*
 * Turns the invoices picked in the billing GUI into openTRANS XML and mails each one. export
 * parses a template, detaches its sample item, then fills a clone per selected invoice header:
 * header data, one copied item per linked invoice line, and summary totals. sendInvoice writes the
 * result to a temporary file and mails it with sender, recipient and subject from configDocument,
 * which init stores through the base class. Only after a successful send is the header stamped via
 * markExported. Invoices that fail while being filled go into the returned map, and archive does
 * nothing.
 */
package de.norvovex.modules.billex.gateway;

import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMailEnvelope;
import com.infodesire.v20.mail.mail2.recipient.EMailRecipient;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.EMail;
import com.infodesire.v20.util.EMailException;

import de.norvovex.modules.billex.BillexConstants;
import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.billex.BillexView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class OpentransGateway 
  extends BaseBillexGateway 
  implements BillexConstants {

  /**
   * Shared formatter for all amounts: always two decimals, a dot as separator whatever the default
   * locale, and no grouping, so 1234.5 becomes "1234.50" and 3 becomes "3.00".
   */
  private static NumberFormat numberFormat;
  static {
    DecimalFormatSymbols s = new DecimalFormatSymbols();
    s.setDecimalSeparator('.');
    numberFormat = new DecimalFormat("0.00", s);
  }
  /**
   * Writes every selected invoice as an openTRANS xml-file and mails it.
   * @return map of invoices which could not be exported
   */
  public Map export(BillexGuiSelection billexGuiSelection)
    throws BillexException {
    
    //Accessing the template which is stored on the disk
    String pathInvoice = Fullname.fullname( "./config/billex/opentrans_invoice_default.xml" );
    // A parse error or a missing file ends the whole export with a BillexException before any
    // invoice is touched; other I/O or unexpected errors are only logged.
    Document opentransInvoiceTemplate = null;
    FileReader fileReader = null;
    //Parse the xml-template file
    try {
      SAXReader reader = new SAXReader();
      fileReader = new FileReader( new File( pathInvoice ) );      
      opentransInvoiceTemplate = reader.read( fileReader );
      fileReader.close();
    }
    catch( DocumentException e ) {
      throw new BillexException( "Unable to parse xml-template-file  !\n" + e );
    }
    catch( FileNotFoundException e2 ) {
      throw new BillexException( "Unable to load file opentrans_invoice_default.xml !" );
    }
    catch( IOException e3 ) {
      application.log( e3 );
    }
    catch( Throwable ex ) {
      application.log( ex );
    }
    finally {
      if( fileReader != null ) {
        try {
          fileReader.close();
        }
        catch( IOException e4 ) {
          application.log( e4 );
        }
      }
    }
    
    // Removes the first INVOICE_ITEM from the template and keeps it as a pattern, so later clones
    // start without it and each invoice line adds its own copy.
    Element itemTemplate = (Element)opentransInvoiceTemplate.getRootElement()
      .element( "INVOICE_ITEM_LIST" ).element( "INVOICE_ITEM" ).detach();
    
    // Keyed by an error message with the invoice header as value; two failures with the identical
    // message share a key, so the later one replaces the earlier.
    Map failedInvoices = new HashMap();

    //Safely retrieve info from the according invoice
    try {
      for( Iterator i = billexGuiSelection.getSelectedForExport().iterator(); i.hasNext(); ) {
        com.infodesire.v20.document.Document invoiceHeader = 
          (com.infodesire.v20.document.Document)i.next();
        
        // Each invoice is filled into its own clone, while the template and itemTemplate stay as
        // parsed for the next invoice.
        Document otInvoice = (Document)opentransInvoiceTemplate.clone(); //keep template alive

        // Tax is a percentage: 16 unless the header links a ValueAddedTax document, in which case
        // that document's TaxAmount is used.
        double tax = 16.D;
        if(!invoiceHeader.getValue("ValueAddedTax") .isNull()) {
          com.infodesire.v20.document.Document valueAddedTax = 
            application.getDocument( invoiceHeader.documentLinkValue("ValueAddedTax") );
          tax = valueAddedTax.floatValue("TaxAmount");
        }

        Element root = otInvoice.getRootElement();
        Element invoice_info = root
          .element("INVOICE_HEADER")
          .element("INVOICE_INFO");
        
        String invoiceId = "";
        String invoiceDate = "";
        
        //Set description and creation-date
        try {
          invoiceId = invoiceHeader.stringValue("Description");
  
          DateTime bsmDatetime = invoiceHeader.dateTimeValue( "InvoiceDate" );
          Date javaDate = bsmDatetime.getTime(); //as java.util.Date
          String pattern = "yyyy-MM-dd'T'HH:mm:ss";
          // Writes year-month-day, a literal T, then 24-hour time to the second, with no zone
          // suffix, using the JVM's default time zone.
          SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
          invoiceDate = formatter.format( javaDate );
        }
        catch( Exception e ) {
          // A failing read of Description or InvoiceDate puts the header into failedInvoices under
          // a "Missing field: " key and moves on to the next invoice.
          String msg = "unable to export invoice due to missing field: " + e.toString();
          application.log(2, msg);
          failedInvoices.put("Missing field: " + msg, invoiceHeader);
          continue; // skipping this invoice
        }
        invoice_info.element("INVOICE_ID") .setText(invoiceId);
        invoice_info.element("INVOICE_DATE") .setText(invoiceDate);
        
        Element item_list = root.element("INVOICE_ITEM_LIST");
        
        // Totals sum only lines that carry AmountExternal; lines without it add nothing and keep
        // empty price texts.
        double totalAmount = .0;
        double totalTaxAmount = .0;
        
        //now iterate over all invoice-lines
        Iterator invoiceLines = invoiceHeader.collectionValue("InvoiceLines").iterator();
        // Numbers items 1, 2, 3 in line order; the same number goes into the item's LINE_ITEM_ID
        // and its order reference's LINE_ITEM_ID.
        int line_item_id = 1;
        try {
          while( invoiceLines.hasNext() ) {
            Element item = itemTemplate.createCopy();
           
            // Each collection entry is a link; the line and its EdifactArticle are loaded through
            // the application, and any failure here lands in the catch below.
            DocumentLink l = ((Value)invoiceLines.next()).documentLinkValue();
            com.infodesire.v20.document.Document line = application.getDocument( l );

            String supplierAID = "";
            String buyerAID = "";
            String orderId = "";
            String orderUnit = "";
            String priceQuantity = "";
            com.infodesire.v20.document.Document edifactArticle = 
              application.getDocument( line.documentLinkValue("EdifactArticle") );
            supplierAID = edifactArticle.stringValue("SupplierAID");
            if( !edifactArticle.getValue("BuyerAID") .isNull() ) {
              buyerAID = edifactArticle.stringValue("BuyerAID");
            }
            orderId = edifactArticle.stringValue("AirbusOrderId");
            orderUnit = edifactArticle.stringValue("OrderUnit");
            priceQuantity = formatAmount( edifactArticle.floatValue("PriceQuantity") );
            
            //now read out invoice-elements            
            item.element("LINE_ITEM_ID") .setText("" + line_item_id);
            item .element("ARTICLE_ID") .element("SUPPLIER_AID") .setText(supplierAID );
            // BuyerAID is optional; an empty or blank one removes the BUYER_AID element from this
            // item instead of writing empty text.
            if(buyerAID.trim().length() > 0 ) {
              item.element("ARTICLE_ID").element("BUYER_AID").setText(buyerAID);
            }
            else {
              item.element("ARTICLE_ID").element("BUYER_AID").detach();
            }
            // Hours becomes the quantity when set; otherwise each line counts as one.
            int quantity = 1;
            if( !line.getValue("Hours").isNull() ) {
              quantity = line.intValue("Hours");
            }
            item.element("QUANTITY") .setText("" + quantity);
            item.element("ORDER_UNIT") .setText(orderUnit);
            
            Element article_price = item.element("ARTICLE_PRICE");
            
            String priceAmount = "";
            String priceLineAmount = "";
            String taxAmount = "";
            
            if(!line.getValue("AmountExternal") .isNull()) {
              double amountExternal = line.floatValue("AmountExternal");
              priceAmount = formatAmount( amountExternal );
              priceLineAmount = formatAmount(line.floatValue("UnitPrice"));
              // Per-line tax from the net amount: AmountExternal 200.0 at tax 16 gives 32.0,
              // written as "32.00" and added to totalTaxAmount.
              double t = amountExternal * tax / 100.0D;
              taxAmount = formatAmount(t);

              totalAmount += amountExternal;
              totalTaxAmount += t;
            }
            
            // PRICE_LINE_AMOUNT receives the formatted AmountExternal and PRICE_AMOUNT the
            // formatted UnitPrice, as assigned above.
            article_price.element("PRICE_LINE_AMOUNT") .setText(priceAmount);
            article_price.element("PRICE_AMOUNT") .setText(priceLineAmount);
            // TAX holds the rate as a fraction through plain double-to-string, not formatAmount,
            // so 16 prints as "0.16".
            article_price.element("TAX") .setText("" + tax/100);
            article_price.element("TAX_AMOUNT") .setText(taxAmount);
            article_price.element("PRICE_QUANTITY") .setText(priceQuantity);
            
            item.element("ORDER_REFERENCE") .element("ORDER_ID") .setText(orderId);
            item.element("ORDER_REFERENCE") .element("LINE_ITEM_ID") .setText("" + line_item_id);
            
            //append item
            item_list.add(item);
             
            //update line-number
            line_item_id++;
          }
        }
        catch(Exception e) {
          // Any exception while building items skips the whole invoice: its partly filled clone is
          // dropped and nothing is sent or marked.
          String msg = "unable to export invoice due to missing field: " + e.toString();
          application.log(e);
          failedInvoices.put("Reason: " + msg, invoiceHeader);
          continue; // skipping this invoice
        }

        //set total item number
        Element invoice_summary = root.element("INVOICE_SUMMARY");
        // This is the size of InvoiceLines, which matches the items written, because any failing
        // line skips the invoice before reaching here.
        invoice_summary.element("TOTAL_ITEM_NUM") .setText("" + invoiceHeader.collectionValue( "InvoiceLines" ).size());
        invoice_summary.element("TOTAL_AMOUNT") .setText("" + formatAmount( totalAmount ));
        invoice_summary.element("TOTAL_TAX_AMOUNT") .setText("" + formatAmount( totalTaxAmount ));
        
        //now send it
        try {
          // Marking comes after sending, so only mailed invoices get an export date. A mail error
          // is shown in the selection's view; the invoice is neither marked nor added to
          // failedInvoices, and the loop goes on.
          sendInvoice(invoiceHeader, otInvoice);
          markExported( invoiceHeader, true );
        }
        catch( EMailException ex ) {
          ((BillexView)billexGuiSelection).show( ex );
        }
      } //end process all invoices
    return failedInvoices;
    }
  
    catch( BaseException e1 ) {
      // A BaseException not caught above stops the remaining invoices and is rethrown wrapped, so
      // the collected failures are not returned.
      throw new BillexException(e1);
    }
  }
  
  private String formatAmount(double v) {
  
    return "" + numberFormat.format(v);
  }
  
  /**
   * Sends the given xml-document as attachment of a mail for the invoice.
   */
  private void sendInvoice( com.infodesire.v20.document.Document invoice, Document xmlDoc ) 
    throws EMailException {
    // The configured sender is also the reply-to address; the mail has exactly one recipient,
    // OpentransMailTo.
    String from = configDocument.stringValue( "OpentransMailFrom" );

    MailEnvelope mailEnvelope = new SimpleMailEnvelope( new EMailRecipient( from ) );
    mailEnvelope.setReplyTo( new EMailRecipient( from ) );

    String to = configDocument.stringValue( "OpentransMailTo" );
    mailEnvelope.addRecipient( new EMailRecipient( to ) );

    String subject = configDocument.stringValue( "OpentransMailSubject" );
    // When the optional flag is present and true, the value of the field named by
    // InvoiceNumberFieldName is appended after a dash: subject "Invoice" and number "R-42" give
    // "Invoice-R-42".
    if( configDocument.hasValue( "OpentransMailAddProjectileInvoiceNumber" ) &&
      configDocument.booleanValue( "OpentransMailAddProjectileInvoiceNumber" ) ) {
      subject += "-" + invoice.stringValue( configDocument.stringValue( "InvoiceNumberFieldName" ) );
    }

    EMail bsmEmail = new EMail( subject, application.getSystemConfig() );

    // Every invoice uses this one file path, so each call overwrites the previous file before
    // attaching it. A write failure is logged and rethrown as EMailException, which export handles
    // like a send error.
    File tmp = new File( Fullname.fullname( "./tmp/invoice.xml" ) );
    OutputFormat format = OutputFormat.createPrettyPrint();
    XMLWriter writer;
    FileWriter fileWriter = null;
    try {
      fileWriter = new FileWriter( tmp );
      writer = new XMLWriter( fileWriter, format );
      writer.write( xmlDoc );
      writer.close();
    }
    catch( IOException e ) {
      application.log( e );
      throw new EMailException( e );
    }
    finally {
      if( fileWriter != null ) {
        try {
          fileWriter.close();
        }
        catch( IOException e ) {
          application.log( e );
        }
      }
    }

    // The file is attached only after the writer is closed, so the mail carries the complete
    // document.
    bsmEmail.addFile( tmp );
    bsmEmail.sendTo( mailEnvelope );
  }

  /* (non-Javadoc)
   * @see de.norvovex.modules.billex.gateway.BillexGateway#archive()
   */
  public void archive()
    throws BillexException {
    
    // nothing to archive
  }
  
  /**
   * Adds nothing to the base init; it only stores the application and configuration.
   */
  public void init( BillexModule billexModule, 
    com.infodesire.v20.document.Document configDocument )
    throws BillexException {
      
    super.init( billexModule, configDocument );
  }

}
