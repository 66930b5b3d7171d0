package de.norvovex.modules.billex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import de.norvovex.Outbox;
import de.norvovex.RunningProgram;

/**
 * Billex export from its view (opened by the configuration with its stage): the billed invoices
 * it finds are moved right and exported. The stage Default writes their billing records (the
 * invoice, its lines grouped by description) as CSV files into the export folder; the stage
 * Opentrans mails each invoice as an openTRANS document. Exported invoices are marked.
 */
public class BillexExportTest {

  private static RunningProgram program;
  private static File folder;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    folder = new File( program.folder, "billex" );
    // the administrator's export folder (the module takes the path as it is given)
    program.perform( "set //.:Config/Billex/Default ExportDir=" + folder.getPath(),
      "set //.:Config/Billex/Opentrans_Default ExportDir=" + folder.getPath(),
      "new Project Project=WEB Description=Website ProjectBeginDatePlanning=01.06.2024 ProjectEndDatePlanning=30.06.2024",
      "new InvoiceHeader Invoice=R-1 Description=\"Website June\" Project=Project/WEB InvoiceDate=28.06.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Design Hours=10 AmountExternal=1000",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Build Hours=5 AmountExternal=500",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Design Hours=2 AmountExternal=200",
      "set InvoiceHeader/R-1 InvoiceStatus=Billed",
      "new EdifactArticle SupplierAID=WEB-DEV BuyerAID=4711 AirbusOrderId=PO-99 OrderUnit=HUR PriceQuantity=1",
      "new InvoiceHeader Invoice=R-2 Description=\"Website July\" Project=Project/WEB InvoiceDate=31.07.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-2 Description=Build Hours=8 UnitPrice=100 AmountExternal=800 EdifactArticle=EdifactArticle/WEB-DEV",
      "set InvoiceHeader/R-2 InvoiceStatus=Billed" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** Opens the view of the stage, finds the invoices, moves the invoice right and exports it; what the view showed then. */
  private static String export( String stage, String invoice ) throws Exception {
    program.session.showView( new BillexView( program.session, stage ) );
    program.perform( "press Find" );
    ValueList available = program.session.getCurrentView().getDocument().collectionValue( "AvailableForExport" );
    available.setSelected( available.indexOf( new Value( new DocumentLink( "//.:Default/InvoiceHeader/" + invoice ) ) ), true );
    return program.perform( "press ExportRight", "press Export", "view" );
  }

  private static String file( String name ) throws Exception {
    return new String( Files.readAllBytes( new File( folder, name ).toPath() ), StandardCharsets.UTF_8 );
  }

  @Test
  public void billedInvoicesAreWrittenAsBillingRecordsIntoCsvFiles() throws Exception {
    String printed = export( "Default", "R-1" );

    assertTrue( printed, printed.matches( "(?s).*field Exported = \\[[^\\]]*InvoiceHeader/R-1\\b.*" ) );
    assertTrue( file( "BillexInvoice00001.csv" ), file( "BillexInvoice00001.csv" ).startsWith( "R-1;Website June;2024-06-28 00:00:00;" ) );
    // the lines grouped by their description, hours and amounts summed; numbered from 0
    assertEquals( "R-1;0;Build;5;500\nR-1;1;Design;12;1200\n", file( "BillexLine00001.csv" ) );
    assertTrue( program.perform( "list InvoiceHeader" ).matches( "(?s).*InvoiceHeader/R-1 [^\\n]*BillexExportDate=\\d.*" ) );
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

}
