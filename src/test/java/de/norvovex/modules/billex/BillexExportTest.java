package de.norvovex.modules.billex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.Outbox;
import de.norvovex.RunningProgram;

/**
 * Billex export from its view (opened by the configuration with its stage): the billed invoices
 * it finds are moved right and exported. The stage Default writes their billing records (the
 * invoice, its lines grouped by description) as CSV files into the export folder; the stage
 * Opentrans mails each invoice as an openTRANS document. Exported (and cancelled) invoices are
 * marked.
 */
public class BillexExportTest {

  private static RunningProgram program;
  private static File folder;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    folder = new File( program.folder, "billex" );
    // the shipped export folder billex, in the application folder
    program.perform( "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.06.2024 ProjectEndDatePlanning=30.06.2024",
      "new InvoiceHeader Invoice=R-1 Description=\"Website June\" Project=Project/WEB InvoiceDate=28.06.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Design Hours=10 AmountExternal=1000",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Build Hours=5 AmountExternal=500",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Design Hours=2 AmountExternal=200",
      "set InvoiceHeader/R-1 InvoiceStatus=Billed",
      "new EdifactArticle SupplierAID=WEB-DEV BuyerAID=4711 AirbusOrderId=PO-99 OrderUnit=HUR PriceQuantity=1",
      "new InvoiceHeader Invoice=R-2 Description=\"Website July\" Project=Project/WEB InvoiceDate=31.07.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-2 Description=Build Hours=8 UnitPrice=100 AmountExternal=800 EdifactArticle=EdifactArticle/WEB-DEV",
      "set InvoiceHeader/R-2 InvoiceStatus=Billed",
      "new InvoiceHeader Invoice=R-3 Description=\"Website August\" Project=Project/WEB InvoiceDate=30.08.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-3 Description=Support Hours=2 AmountExternal=200",
      "set InvoiceHeader/R-3 InvoiceStatus=Billed" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** Opens the view of the stage from the menu Module, finds the invoices, moves the invoice right and exports it; what the view showed then. */
  private static String export( String stage, String invoice ) throws Exception {
    program.perform( stage.equals( "Default" ) ? "action billex" : "action billexopentrans", "press Find" );
    return program.perform( "select AvailableForExport [InvoiceHeader/" + invoice + "]", "press ExportRight", "press Export", "view" );
  }

  /** The contents of the export's files of the record type (one a file) that start with the text. */
  private static List<String> written( String type, String start ) throws Exception {
    List<String> found = new ArrayList<String>();
    for( File file : folder.listFiles() ) {
      String text = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
      if( file.getName().matches( type + "\\d{5}\\.csv" ) && text.startsWith( start ) ) {
        found.add( text );
      }
    }
    return found;
  }

  @Test
  public void billedInvoicesAreWrittenAsBillingRecordsIntoCsvFiles() throws Exception {
    String printed = export( "Default", "R-1" );

    assertTrue( printed, printed.matches( "(?s).*field Exported = \\[[^\\]]*InvoiceHeader/R-1\\b.*" ) );
    assertEquals( 1, written( "BillexInvoice", "R-1;Website June;2024-06-28 00:00:00;" ).size() );
    // the lines grouped by their description, hours and amounts summed; numbered from 0
    assertEquals( Arrays.asList( "R-1;0;Build;5;500\nR-1;1;Design;12;1200\n" ), written( "BillexLine", "R-1;" ) );
    assertTrue( program.perform( "list InvoiceHeader" ).matches( "(?s).*InvoiceHeader/R-1 [^\\n]*BillexExportDate=\\d.*" ) );
  }

  /** A stage without grouping writes each line as it is; with XLS on, its records fill an Excel workbook too. */
  @Test
  public void withoutGroupingEachLineIsWrittenAndTheXlsWorkbookIsFilled() throws Exception {
    program.perform( "new InvoiceHeader Invoice=R-6 Description=\"Website November\" Project=Project/WEB InvoiceDate=29.11.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-6 Description=Design Hours=3 AmountExternal=300",
      "new InvoiceLine Invoice=InvoiceHeader/R-6 Description=Design Hours=1 AmountExternal=100",
      "set InvoiceHeader/R-6 InvoiceStatus=Billed", "set //.:Config/Billex/Default Grouping=[] ExportXls=true" );
    try {
      export( "Default", "R-6" );
    }
    finally {
      program.perform( "set //.:Config/Billex/Default Grouping=[InvoiceLine=Description] ExportXls=false" );
    }

    assertEquals( Arrays.asList( "R-6;0;Design;3;300\nR-6;1;Design;1;100\n" ), written( "BillexLine", "R-6;" ) );
    File[] workbooks = folder.listFiles( ( directory, name ) -> name.matches( "BillexInvoice\\d{5}\\.xls" ) );
    assertEquals( 1, workbooks.length );
    assertTrue( workbooks[0].length() > 0 );
    assertTrue( program.perform( "list InvoiceHeader" ).matches( "(?s).*InvoiceHeader/R-6 [^\\n]*BillexExportDate=\\d.*" ) );
  }

  @Test
  public void aBilledInvoiceIsMailedAsAnOpentransDocument() throws Exception {
    Outbox.take( program );

    String printed = export( "Opentrans", "R-2" );

    List<String> mails = Outbox.take( program );
    assertEquals( printed, 1, mails.size() );
    String mail = mails.get( 0 );
    assertTrue( mail, mail.startsWith( "openTRANS invoice-R-2 | [invoices@customer.example] | [invoice.xml] " ) );
    assertTrue( mail, mail.contains( "<INVOICE_ID>Website July</INVOICE_ID>" ) );
    assertTrue( mail, mail.contains( "<INVOICE_DATE>2024-07-31T00:00:00</INVOICE_DATE>" ) );
    assertTrue( mail, mail.contains( "<SUPPLIER_AID>WEB-DEV</SUPPLIER_AID>" ) );
    assertTrue( mail, mail.contains( "<QUANTITY>8</QUANTITY>" ) );
    // 800.00 at the invoice's 19 percent tax
    assertTrue( mail, mail.contains( "<TAX_AMOUNT>152.00</TAX_AMOUNT>" ) );
    assertTrue( mail, mail.contains( "<TOTAL_AMOUNT>800.00</TOTAL_AMOUNT>" ) );
    assertTrue( printed, printed.matches( "(?s).*field Exported = \\[[^\\]]*InvoiceHeader/R-2\\b.*" ) );
  }

  /** An exported invoice that is cancelled is offered for cancelling; its cancellation is written as its records again and marked. */
  @Test
  public void aCancelledInvoiceIsExportedAsCancelled() throws Exception {
    program.perform( "new InvoiceHeader Invoice=R-4 Description=\"Website September\" Project=Project/WEB InvoiceDate=30.09.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-4 Description=Hosting Hours=1 AmountExternal=50",
      "set InvoiceHeader/R-4 InvoiceStatus=Billed" );
    export( "Default", "R-4" );
    program.perform( "set InvoiceHeader/R-4 InvoiceStatus=Cancelled", "press Find" );
    String printed = program.perform( "select AvailableForCancel [InvoiceHeader/R-4]", "press CancelRight", "press Export", "view" );

    assertTrue( printed, printed.matches( "(?s).*field Cancelled = \\[[^\\]]*InvoiceHeader/R-4\\b.*" ) );
    assertTrue( program.perform( "list InvoiceHeader" ).matches( "(?s).*InvoiceHeader/R-4 [^\\n]*BillexCancelDate=\\d.*" ) );
    // the export's records and the cancellation's, each in a file of its own
    assertEquals( 2, written( "BillexInvoice", "R-4;Website September;" ).size() );
  }

  /**
   * An invoice whose line names no article cannot be an openTRANS document: it is named, not sent,
   * not marked; a second export in the same view names its own failed invoice.
   */
  @Test
  public void anInvoiceWithoutArticlesIsNamedAsFailed() throws Exception {
    program.perform( "new InvoiceHeader Invoice=R-5 Description=\"Website October\" Project=Project/WEB InvoiceDate=31.10.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-5 Description=Support Hours=1 AmountExternal=100",
      "set InvoiceHeader/R-5 InvoiceStatus=Billed" );
    Outbox.take( program );

    String printed = export( "Opentrans", "R-3" );

    assertEquals( 0, Outbox.take( program ).size() );
    assertTrue( printed, printed.contains( "label Website August (Reason: unable to export invoice due to missing field: " ) );
    assertTrue( printed, printed.matches( "(?s).*field AvailableForExport = \\[[^\\]]*InvoiceHeader/R-3\\b.*" ) );

    printed = program.perform( "select AvailableForExport [InvoiceHeader/R-5]", "press ExportRight", "press Export", "view" );
    assertTrue( printed, printed.contains( "label Website October (Reason: unable to export invoice due to missing field: " ) );
  }

  @Test
  public void aStageWithoutCancellingOffersTheExportOnly() throws Exception {
    program.perform( "set //.:Config/Billex/Default ShowStorno=false" );
    try {
      program.session.showView( new BillexView( program.session, "Default" ) );
      String printed = program.perform( "view" );
      assertTrue( printed, printed.contains( "button Export \"Export\" -> actionEvent:Export" ) );
      assertFalse( printed, printed.contains( "CancelRight" ) );
    }
    finally {
      program.perform( "set //.:Config/Billex/Default ShowStorno=true" );
    }
  }

}
