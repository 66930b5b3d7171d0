package de.norvovex.modules.KHK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

/**
 * The link to the KHK accounting (customization KHK, its tables in the SQL datastore "KHK"): the
 * timed actions import the KHK accounts and addresses as customers with their contact persons, and
 * the bookings on a project's cost unit as direct costs; the export files are listed for download
 * and cleared.
 */
public class KHKTest {

  private static RunningProgram program;
  private static Application session;
  private static File invoices;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    invoices = new File( program.folder, "invoices" );
    session.getComponentOfType( Projectile.class ).getSystemDocument().setValue( "InvoicePath", invoices.getPath() );
    // the one top project the licence allows, billed by one test, booked on by another
    String customer = RunningProgram.created( program.perform( "new Customer Customer1=\"Kanzlei Roth\" CustomerNumber=10007 Product=K10007" ) );
    String account = RunningProgram.created( program.perform( "new Account Account=8300 Description=Erloese" ) );
    program.perform( "new Project Project=KHKB Description=Messebau Customer=" + customer + " CostUnit=R4711 EarningsAccount=" + account
      + " ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024 Active=Active" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** A row of a KHK table: pairs of field name and value. */
  private static void khk( String table, Object... fields ) {
    Document row = session.createDocument( "KHK", table );
    for( int i = 0; i < fields.length; i += 2 ) {
      if( fields[i + 1] instanceof Integer ) {
        row.setValue( (String)fields[i], ( (Integer)fields[i + 1] ).intValue() );
      }
      else {
        row.setValue( (String)fields[i], (String)fields[i + 1] );
      }
    }
    row.save( true );
  }

  @Test
  public void theTimedActionImportsTheKhkAddressesAsCustomersWithTheirContacts() throws Exception {
    khk( "KHKKontoKorrent", "Kto", "D10001", "KtoArt", "D", "Adresse", 501, "Mandant", 1, "WKz", "EUR" );
    khk( "KHKKontoKorrent", "Kto", "K70001", "KtoArt", "K", "Adresse", 501, "Mandant", 1, "WKz", "EUR" );
    khk( "KHKKontoKorrent", "Kto", "K70002", "KtoArt", "K", "Adresse", 502, "Mandant", 1, "WKz", "EUR" );
    khk( "KHKAdressen", "Adresse", 501, "Mandant", 1, "Name1", "Rheinwerk AG", "LieferOrt", "Bonn", "LieferLand", "D" );
    khk( "KHKAdressen", "Adresse", 502, "Mandant", 1, "Name1", "Papier Schulz", "LieferOrt", "Essen", "LieferLand", "D" );
    khk( "KHKAnsprechpartner", "Adresse", "501", "Nummer", "1", "Ansprechpartner", "Frau Berg", "Vorname", "Ute", "Nachname", "Berg" );

    program.perform( "new TimedAction Name=KHKAdresses Option=\"Import KHK Adresses\" Recipient=[Employee/admin] Period=Daily" );
    assertEquals( "timed action KHKAdresses done\n", program.perform( "timed KHKAdresses" ) );

    String customers = program.perform( "list Customer" );
    assertTrue( customers, customers.matches( "(?s).*Customer1=Rheinwerk AG.*ContactNumber=501.*" ) );
    assertTrue( customers, customers.matches( "(?s).*Category=Partner.*City=Bonn.*Country=Germany.*" ) );
    assertTrue( customers, customers.matches( "(?s).*Customer1=Papier Schulz.*Category=Supplier.*" ) );
    String contacts = program.perform( "list Contact" );
    assertTrue( contacts, contacts.matches( "(?s).*ContactName=Berg.*" ) );
  }

  @Test
  public void theTimedActionImportsTheKhkBookingsOnAProjectsCostUnitAsDirectCosts() throws Exception {
    Document booking = session.createDocument( "KHK", "KHKBuchungserfassung" );
    booking.setValue( "Tan", "9001" );
    booking.setValue( "KtoHaben", "R4711" );
    booking.setValue( "Buchungsdatum", new com.infodesire.v20.util.DateTime( "05.03.2024" ) );
    booking.setValue( "Buchungstext", "Standmiete" );
    booking.setValue( "Buchungswaehrung", "EUR" );
    booking.setValue( "Buchungsbetrag", 1190.0 );
    booking.setValue( "Steuersatz", 19.0 );
    booking.save( true );
    khk( "KHKBuchungserfassung", "Tan", "9002", "KtoHaben", "R0815", "Buchungstext", "no project" );

    program.perform( "new TimedAction Name=KHKBookings Option=\"Import KHK Buchungen\" Recipient=[Employee/admin] Period=Daily",
      "timed KHKBookings" );

    // only the booking on the project's cost unit; the net amount from the gross and the tax rate
    com.infodesire.v20.document.CollectionDocument costs = session.performQuery( com.infodesire.v20.datastore.Query.create( false, "DirectCost" ) );
    assertEquals( 1, costs.getDocumentCount() );
    Document cost = costs.getDocument( 0 );
    assertEquals( "9001", cost.stringValue( "DirectCost" ) );
    assertEquals( "Project", cost.documentLinkValue( "Project" ).getDocumentType() );
    assertEquals( "KHKB", cost.documentLinkValue( "Project" ).getKey( 0 ) );
    assertEquals( "Standmiete", cost.stringValue( "Description" ) );
    assertEquals( 1190.0, cost.doubleValue( "AmountTotal" ), 1e-9 );
    assertEquals( 1000.0, cost.doubleValue( "Amount" ), 1e-9 );
  }

  @Test
  public void theExportFilesAreShownForDownloadAndClearedOnConfirmation() throws Exception {
    File exports = new File( program.folder, "data" );
    Files.write( new File( exports, "Invoice_7_Audit.txt" ).toPath(), "\"0700\";\"S84000\";1190,00".getBytes( "UTF-8" ) );
    Files.write( new File( exports, "Buchungsimport.csv" ).toPath(), "Buchungsdatum;Belegdatum".getBytes( "UTF-8" ) );

    Files.write( new File( exports, "notes.txt" ).toPath(), "other".getBytes( "UTF-8" ) );

    String shown = program.perform( "action de.norvovex.modules.KHK.DownloadExportFile" );
    assertTrue( shown, shown.contains( "data/Invoice_7_Audit.txt\n" ) && shown.contains( "data/Buchungsimport.csv\n" ) );
    assertFalse( shown, shown.contains( "notes.txt" ) );
    String asked = program.perform( "action de.norvovex.modules.KHK.ClearExportFile" );
    assertTrue( asked, asked.contains( "Delete files:\n" ) && asked.contains( "Invoice_7_Audit.txt" ) );
    program.perform( "press OK" );
    assertFalse( new File( exports, "Invoice_7_Audit.txt" ).exists() );
    assertFalse( new File( exports, "Buchungsimport.csv" ).exists() );
    assertTrue( new File( exports, "notes.txt" ).exists() );
  }

  /** Billing passes the Datev booking of the shipped customization Datev, then KHK writes the invoice. */
  @Test
  public void billingAnInvoiceThroughItsViewWritesTheKhkInvoiceFile() throws Exception {
    program.perform( "new ValueAddedTax ValueAddedTax=Reduced Country=DE TaxAmount=7 Date=2000-01-01",
      "new Occupation Occupation=Design HourlyPrice=100 HourlyPriceInternal=40" );
    String job = RunningProgram.created( program.perform( "new Job Project=Project/KHKB Occupation=Occupation/Design Description=Layout EstimatedTime=4.8" ) );
    String invoice = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-31 Description=Website Project=Project/KHKB InvoiceDate=28.06.2024 ValueAddedTax=ValueAddedTax/Reduced DateBegin=01.06.2024 DateEnd=30.06.2024" ) );
    program.perform( "show " + invoice, "press IncludeJobsPlan", "fill Entries=[Job/" + job.substring( job.lastIndexOf( '/' ) + 1 ) + "]", "press IncludeJobsPlan" );

    String printed = program.perform( "show " + invoice, "press IncludeInvoice", "list InvoiceHeader" );

    File file = new File( program.folder, "data/Invoice_R-31_Website.txt" );
    assertTrue( printed, file.exists() );
    assertTrue( printed, printed.contains( "InvoiceStatus=Billed" ) );
    // into the folder the shipped Lexware prefix of invoices names
    assertTrue( new File( program.folder, "datev/Rechnungen/DE001" ).exists() );
    // the booking: the KHK number, the revenue and the customer's account, the total of the line
    // (4.8 h at 100) with 7 % tax, to the cent, due 30 days later, the cost unit, the tax code of 7 %
    String[] line = new String( Files.readAllBytes( file.toPath() ), "UTF-8" ).trim().split( ";" );
    assertEquals( "\"240001\"", line[2] );
    assertEquals( "\"S84000\"", line[4] );
    assertEquals( "\"K10007\"", line[5] );
    assertEquals( "513,60", line[6] );
    assertEquals( "28.07.2024", line[7] );
    assertEquals( "\"R4711\"", line[8] );
    assertEquals( "2", line[11] );
    // the shipped customization Agenda books the billed invoice too, into the month's file of the InvoicePath
    File[] bookings = invoices.listFiles( ( dir, name ) -> name.startsWith( "Buchung_" ) );
    assertEquals( 1, bookings.length );
    assertTrue( new String( Files.readAllBytes( bookings[0].toPath() ), "ISO-8859-1" ).contains( "\"R-31\"" ) );
  }

}
