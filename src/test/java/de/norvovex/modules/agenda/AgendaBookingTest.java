/*
 * These tests check the CSV booking export of receipts and foreign invoices. start() points the
 * System document's InvoicePath at an invoices folder under the program's folder and creates the
 * full tax rate (19) and the cost 4940. The tests create documents by command or through the
 * document API, press the view buttons that book them, and read the file back with bookings().
 * That method derives the file name from the current month, so every booking of the run lands in
 * the same file. The foreign invoice test points InvoicePath elsewhere and restores it in finally.
 */
package de.norvovex.modules.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

/**
 * Agenda booking CSV: a receipt booked in its view (BookReceipt) is written as a booking line into
 * the month's file Buchung_MMYY.csv in the System's InvoicePath and marked booked; cancelling
 * (CancelReceipt) writes the counter booking.
 */
public class AgendaBookingTest {

  private static RunningProgram program;
  /**
   * This folder is where bookings() looks for the month's file, so it must match the InvoicePath
   * set in start().
   */
  private static File invoices;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    invoices = new File( program.folder, "invoices" );
    Projectile projectile = program.session.getComponentOfType( Projectile.class );
    // The path is set on the System document so the booking code writes under the test folder.
    projectile.getSystemDocument().setValue( "InvoicePath", invoices.getPath() );
    // At 19 percent a net amount of 50 gives the receipt total of 59.5 used below, and 4940 later
    // appears as the cost account in the booking line.
    program.perform( "new ValueAddedTax ValueAddedTax=Full Country=DE TaxAmount=19 Date=2000-01-01", "new Cost Cost=4940" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  private static List<String> bookings() throws Exception {
    DateTime now = new DateTime();
    // Calendar.MONTH counts from 0, hence the + 1, and the year keeps two digits. July 2024, for
    // example, gives "0724" and the file Buchung_0724.csv.
    String month = String.format( "%02d%02d", now.get( java.util.Calendar.MONTH ) + 1, now.get( java.util.Calendar.YEAR ) % 100 );
    return Files.readAllLines( new File( invoices, "Buchung_" + month + ".csv" ).toPath(), StandardCharsets.ISO_8859_1 );
  }

  @Test
  public void aBookedReceiptIsALineOfTheMonthsBookingFileAndACancelledOneItsCounterLine() throws Exception {
    // The link returned here is the target of the show command that opens the receipt's view.
    String receipt = RunningProgram.created( program.perform( "new Receipt Receipt=R-17 Description=\"Taxi to the airport\" Cost=Cost/4940 "
      + "Amount=50 AmountTotal=59.5 ValueAddedTax=ValueAddedTax/Full" ) );

    String printed = program.perform( "show " + receipt, "press BookReceipt", "list Receipt" );

    List<String> lines = bookings();
    // The file's first line is the column header, so one booking gives two lines.
    assertEquals( lines.toString(), 2, lines.size() );
    assertTrue( lines.get( 0 ), lines.get( 0 ).startsWith( "\"UMSATZ IN DM\";\"SU-GKTO\";\"BELEG1\"" ) );
    // amount, revenue account, receipt, cost as the account, the text, the tax key of a full tax
    assertTrue( lines.get( 1 ), lines.get( 1 ).startsWith( "\"+59.50\";\"8400\";\"R-17\";\"0\";\"" ) );
    // The line ends with the cost 4940 as the account, the description and tax key 3.
    assertTrue( lines.get( 1 ), lines.get( 1 ).endsWith( "\";\"4940\";\"\";\"\";\"0,00\";\"Taxi to the airport\";\"3\";\"\"" ) );
    assertTrue( printed, printed.contains( "Booked=true" ) );

    // Pressing BookReceipt again on a booked receipt only shows a dialog; no line is added, as the
    // count of 3 after cancelling shows.
    printed = program.perform( "press BookReceipt", "view" );

    assertTrue( printed, printed.contains( "dialog: The receipt has already been booked" ) );
    // OK closes the dialog before CancelReceipt can be pressed. Cancelling writes the same booking
    // with the opposite sign as a third line and clears Booked.
    printed = program.perform( "press OK", "press CancelReceipt", "list Receipt" );
    lines = bookings();
    assertEquals( lines.toString(), 3, lines.size() );
    assertTrue( lines.get( 2 ), lines.get( 2 ).startsWith( "\"-59.50\";\"8400\";\"R-17\"" ) );
    assertTrue( printed, printed.contains( "Booked=false" ) );

    // a refund (a negative total) is booked with one minus sign, a quote in its text doubled within the field
    String refund = RunningProgram.created( program.perform( "new Receipt Receipt=R-18 Description=Refund Cost=Cost/4940 "
      + "Amount=-20 AmountTotal=-23.8 ValueAddedTax=ValueAddedTax/Full" ) );
    // The description is set through the document API and saved, so the stored text holds literal
    // quote characters.
    Document refundDoc = program.session.getDocument( new DocumentLink( refund ) );
    refundDoc.setValue( "Description", "Refund \"Hotel\"" );
    refundDoc.save( true );
    program.perform( "show " + refund, "press BookReceipt" );
    lines = bookings();
    // A total of -23.8 is written as -23.80, with one minus sign and no added plus.
    assertTrue( lines.get( 3 ), lines.get( 3 ).startsWith( "\"-23.80\";\"8400\";\"R-18\"" ) );
    // Each quote inside the field is doubled, so Refund "Hotel" becomes "Refund ""Hotel""".
    assertTrue( lines.get( 3 ), lines.get( 3 ).contains( "\";\"Refund \"\"Hotel\"\"\";\"3\";" ) );
  }

  /** A billed foreign invoice books its line with the line's cost type as the offsetting account, a quote in it doubled within the field. */
  @Test
  public void aForeignInvoiceLineIsBookedWithItsCostTypeWholeInItsField() throws Exception {
    Projectile projectile = program.session.getComponentOfType( Projectile.class );
    File foreign = new File( program.folder, "foreign" );
    // A separate empty folder makes the listFiles check below see only this invoice's booking
    // file.
    projectile.getSystemDocument().setValue( "InvoicePath", foreign.getPath() );
    try {
      // The cost's key contains quotes, so the booking line shows how the cost type is quoted when
      // it is used as the account field.
      Document cost = program.session.createDocument( "Cost" );
      cost.setValue( "Cost", "Hotel \"Adler\"" );
      cost.setValue( "DatevCostAccount", "4941" );
      cost.save( true );
      // The supplier's number 70001 is what the booking line shows among its trailing fields.
      String supplier = RunningProgram.created( program.perform( "new Customer Customer1=Adler Category=Supplier ContactNumber=70001 CustomerNumber=70001" ) );
      String invoice = RunningProgram.created( program.perform( "new ForeignInvoice Description=Stay Supplier=" + supplier + " InvoiceDate=2026-01-10 InvoiceStatus=\"No Invoice\"" ) );
      Document line = program.session.getDocument( new DocumentLink( RunningProgram.created( program.perform( "new ForeignInvoiceLine Invoice=" + invoice
        + " Description=Night AmountInternal=100 AmountExternal=119 ValueAddedTax=ValueAddedTax/Full" ) ) ) );
      // The cost is linked through the document API after the line exists, then saved so the
      // booking sees it.
      line.setValue( "Cost", new Value( new DocumentLink( cost ) ) );
      line.save( true );

      // Including the invoice is the step that writes its booking line.
      program.perform( "show " + invoice, "press IncludeForeignInvoice" );

      File[] files = foreign.listFiles();
      assertEquals( 1, files.length );
      List<String> lines = Files.readAllLines( files[0].toPath(), StandardCharsets.ISO_8859_1 );
      assertEquals( lines.toString(), 2, lines.size() );
      // The amount is the line's AmountExternal of 119, and the cost type Hotel "Adler" is kept
      // whole in one field with its quotes doubled.
      assertTrue( lines.get( 1 ), lines.get( 1 ).startsWith( "\"+119.00\";\"Hotel \"\"Adler\"\"\";\"" ) );
      assertTrue( lines.get( 1 ), lines.get( 1 ).endsWith( "\";\"70001\";\"\";\"\";\"0,00\";\"Night\";\"9\";\"\"" ) );
    }
    finally {
      // Restoring the path keeps any later test of the class writing into the invoices folder that
      // bookings() reads.
      projectile.getSystemDocument().setValue( "InvoicePath", invoices.getPath() );
    }
  }

}
