package de.norvovex.modules.datev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.Document;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

/**
 * DATEV export in the OBE mode of the shipped customization Datev, through the older callers that
 * take a message back (the Receipt view's BookToDatev): the booking goes into the data file DE001
 * of the export directory, the control file DV01 counts it, and the receipt is Included.
 */
public class DatevExportTest {

  private static RunningProgram program;
  private static File datev;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    datev = new File( program.folder, "datev" );
    program.perform( "new ValueAddedTax ValueAddedTax=Full Country=DE TaxAmount=19 Date=2000-01-01",
      "new Cost Cost=4940 DatevCostAccount=4670", "new Cost Cost=4941", "set Cost/Reisekosten DatevCostAccount=4660" );
    // the administrator's Lexware settings, before the first export: item sheets and travels into folders of their own
    program.perform( "set //.:Config/Lexware/Default PrefixItemSheet=Material PrefixTravel=Reisen" );
    // and the Datev accounts of a travel's split parts: its drives and its catering
    program.perform( "set //.:Config/Datev/Default KilometerErstattung=4673 Verpflegungsmehraufwand=4674" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  private static String file( String name ) throws Exception {
    return new String( Files.readAllBytes( new File( datev, name ).toPath() ), StandardCharsets.ISO_8859_1 );
  }

  @Test
  public void aReceiptBookedToDatevIsARecordOfTheOBEDataFile() throws Exception {
    String receipt = RunningProgram.created( program.perform( "new Receipt Receipt=R-17 Description=\"Taxi to the airport\" Cost=Cost/4940 "
      + "Amount=50 AmountTotal=59.5 ValueAddedTax=ValueAddedTax/Full CounterAccount=Account/1000" ) );

    String printed = program.perform( "show " + receipt, "press BookToDatev", "list Receipt" );

    String data = file( "DE001" );
    assertEquals( 0, data.length() % 256 );
    // the header: the consultant 12345, client 100, the name's short form
    assertTrue( data, data.contains( "PR12345  100  " ) );
    // the booking: gross amount 59,50, counter account 1000, receipt number 17, cost account 4670, the text, the client's sum
    assertTrue( data, data.contains( "y+5950a1000" ) );
    assertTrue( data, data.contains( "b0017d" ) );
    assertTrue( data, data.contains( "e00004670" ) );
    assertTrue( data, data.contains( "\u001eTaxi to the airport\u001c" ) );
    assertTrue( data, data.contains( "yx000000005950yz" ) );
    assertTrue( file( "DV01" ), file( "DV01" ).startsWith( "001   12345  Berater" ) );
    assertTrue( printed, printed.contains( "Status=Included" ) );
  }

  /** With internal booking on, the cancel of a booked item sheet books its amount back onto the counter account. */
  @Test
  public void theCancelOfABookingReversesItsInternalTransaction() throws Exception {
    program.perform( "new Account Account=1000", "new Item Item=Ink SellingPrice=5 Cost=Cost/4940",
                     "set //.:Config/Datev/Default InternesBuchen=true" );
    try {
      String sheet = RunningProgram.created( program.perform( "new ItemSheet Item=Item/Ink Description=Ink Number=2 CounterAccount=Account/1000" ) );
      program.perform( "show " + sheet, "press BookToDatev", "press CancelToDatev", "close" );
    }
    finally {
      program.perform( "set //.:Config/Datev/Default InternesBuchen=false" );
    }
    String positions = program.perform( "list TransactionPosition" );
    assertTrue( positions, positions.contains( "Account=//.:Default/Account/1000  Currency=//.:Default/Currency/Euro  Amount=-10  " ) );
    assertTrue( positions, positions.contains( "Account=//.:Default/Account/1000  Currency=//.:Default/Currency/Euro  Amount=10  " ) );
  }

  @Test
  public void anItemSheetIsNumberedAndOnlyItsIncludedBookingIsCancelled() throws Exception {
    program.perform( "new Item Item=Paper SellingPrice=12.5 Cost=Cost/4940" );
    String printed = program.perform( "new ItemSheet Item=Item/Paper Description=Paper Number=3 CounterAccount=Account/1000" );
    String sheet = RunningProgram.created( printed );
    Matcher number = Pattern.compile( "\n  ItemNumber: (\\d+)\n" ).matcher( printed );
    assertTrue( printed, number.find() );

    printed = program.perform( "show " + sheet, "press CancelToDatev", "close", "show " + sheet, "press BookToDatev", "press CancelToDatev", "close",
                               "list ItemSheet" );
    assertTrue( printed, printed.contains( "dialog: Only Included documents may be cancelled" ) );
    assertTrue( printed, printed.contains( "Status=Cancelled" ) );
    // the cancellation: 37,50 back, the item number as the receipt number
    assertTrue( file( "Material/DE001" ), file( "Material/DE001" ).matches( "(?s).*-3750a\\d+b" + number.group( 1 ) + "d.*" ) );
  }

  /** The next booking added to the data file leaves an earlier booking's text as it was, even one holding the letters "yw". */
  @Test
  public void anEarlierBookingsTextStaysWhenTheNextBookingIsAdded() throws Exception {
    program.perform( "new Item Item=Rope SellingPrice=4 Cost=Cost/4940" );
    for( String text : new String[] { "Skyway rope", "Rope" } ) {
      String sheet = RunningProgram.created( program.perform( "new ItemSheet Item=Item/Rope Description=\"" + text + "\" Number=1 CounterAccount=Account/1000" ) );
      program.perform( "show " + sheet, "press BookToDatev", "close" );
    }
    assertTrue( file( "Material/DE001" ), file( "Material/DE001" ).contains( "\u001eSkyway rope\u001c" ) );
  }

  @Test
  public void aTravelWithAnAmountIsBookedAndCancelledByItsState() throws Exception {
    String empty = RunningProgram.created( program.perform( "new Travel Destination=Kiel TimeBegin=\"02.09.2024 08:00\" TimeEnd=\"02.09.2024 10:00\"" ) );
    String travel = RunningProgram.created( program.perform( "new Travel Destination=Bremen TimeBegin=\"03.09.2024 08:00\" TimeEnd=\"03.09.2024 18:00\"" ) );
    program.perform( "new Drive Travel=" + travel + " LevelOld=1000 LevelNew=1100" );

    String printed = program.perform( "show " + empty, "press BookToDatev", "press OK", "close",
                                      "show " + travel, "press BookToDatev", "press CancelToDatev", "close", "list Travel" );
    assertTrue( printed, printed.contains( "dialog: Export of travels without any amount not possible" ) );
    assertTrue( printed, printed.matches( "(?s).*Travel/" + empty.substring( empty.lastIndexOf( '/' ) + 1 ) + " [^\\n]*Status=Not Included.*" ) );
    assertTrue( printed, printed.matches( "(?s).*Travel/" + travel.substring( travel.lastIndexOf( '/' ) + 1 ) + " [^\\n]*Status=Cancelled.*" ) );
    // the catering of 6,00 booked and cancelled
    assertTrue( file( "Reisen/DE001" ), file( "Reisen/DE001" ).contains( "+600a" ) && file( "Reisen/DE001" ).contains( "-600a" ) );
  }

  @Test
  public void aTravelSplitBookedWritesEachPartAndItsCancelNegatesItOnce() throws Exception {
    String travel = RunningProgram.created( program.perform( "new Travel Destination=Hamburg TimeBegin=\"04.09.2024 00:00\" TimeEnd=\"05.09.2024 00:00\"" ) );
    program.perform( "new Drive Travel=" + travel + " LevelOld=2000 LevelNew=2300" );

    String printed = program.perform( "show " + travel, "press BookToDatevSplit", "press CancelToDatevSplit", "close" );
    assertTrue( printed, !printed.contains( "error:" ) );
    // the drive's 90,00 and the catering's 24,00 booked, then each cancelled
    String data = file( "DE001" );
    assertTrue( data, data.contains( "+9000a" ) && data.contains( "+2400a" ) && data.contains( "-9000a" ) && data.contains( "-2400a" ) );
  }

  @Test
  public void aTravelsCounterAccountIsBookedWithItsAccountWholeAndSplit() throws Exception {
    String whole = RunningProgram.created( program.perform( "new Travel Destination=Kassel TimeBegin=\"06.09.2024 08:00\" TimeEnd=\"06.09.2024 18:00\" "
      + "CounterAccount=Account/1500" ) );
    String split = RunningProgram.created( program.perform( "new Travel Destination=Fulda TimeBegin=\"07.09.2024 08:00\" TimeEnd=\"07.09.2024 18:00\" "
      + "CounterAccount=Account/1500" ) );

    program.perform( "show " + whole, "press BookToDatev", "close", "show " + split, "press BookToDatevSplit", "close" );
    // the counter account 1500 (after the tax key) with the travel cost's account 4660, and with the catering's 4674
    assertTrue( file( "Reisen/DE001" ), file( "Reisen/DE001" ).matches( "(?s).*\\+600a\\d00001500b\\d+d\\d+e00004660.*" ) );
    assertTrue( file( "DE001" ), file( "DE001" ).matches( "(?s).*\\+600a\\d00001500b\\d+d\\d+e00004674.*" ) );
  }

  @Test
  public void aCostTypeWithoutItsDatevAccountStopsTheBookingWithItsReason() throws Exception {
    String receipt = RunningProgram.created( program.perform( "new Receipt Receipt=R-18 Description=Hotel Cost=Cost/4941 "
      + "Amount=100 AmountTotal=119 ValueAddedTax=ValueAddedTax/Full CounterAccount=Account/1000" ) );
    program.perform( "set Cost/4941 DatevCostAccount=" );

    String printed = program.perform( "show " + receipt, "press BookToDatev", "show " + receipt );

    assertTrue( printed, printed.contains( "error: DatevException: Account in cost document missing" ) );
    assertTrue( printed, printed.contains( "field Status = Not Included" ) );
  }

  @Test
  public void theExportViewOfTheMenuBooksTheReceiptsOfItsPeriod() throws Exception {
    program.perform( "new Receipt Receipt=R-19 Description=Taxi Cost=Cost/4940 Amount=10 AmountTotal=11.9 "
      + "ValueAddedTax=ValueAddedTax/Full CounterAccount=Account/1000 ReceiptDate=10.01.2025" );

    String printed = program.perform( "action datevexport", "fill Start=01.01.2025 End=31.01.2025 DocumentType=Receipt", "view" );
    assertTrue( printed, printed.contains( "field Selection = [//.:Default/Receipt/R-19]\n" ) );
    // the layout installed again (on the type's confirm) replaces its components: the action's view and the last one
    assertEquals( printed, 3, printed.split( "button Export " ).length );
    printed = program.perform( "press Export", "list Receipt" );
    assertTrue( printed, printed.matches( "(?s).*Receipt/R-19 [^\\n]*Status=Included.*" ) );
  }

  /** The type confirmed again finds the receipts again: each is listed (and booked) once. */
  @Test
  public void theExportViewFindingAgainListsEachReceiptOnce() throws Exception {
    program.perform( "new Receipt Receipt=R-20 Description=Taxi Cost=Cost/4940 Amount=10 AmountTotal=11.9 "
      + "ValueAddedTax=ValueAddedTax/Full CounterAccount=Account/1000 ReceiptDate=10.02.2025" );

    String printed = program.perform( "action datevexport", "fill Start=01.02.2025 End=28.02.2025 DocumentType=Receipt",
                                      "fill DocumentType=Receipt", "view", "press Cancel" );
    assertTrue( printed, printed.contains( "field Selection = [//.:Default/Receipt/R-20]\n" ) );
  }

  /** The control file EV01 keeping a movement and a master record declares both data files when the movement record is renewed. */
  @Test
  public void theControlFileDeclaresBothDataFilesWhenItsMovementRecordIsRenewed() throws Exception {
    File folder = new File( program.folder, "ev" );
    folder.mkdirs();
    // the session's customization Datev, which the control file's writer reads
    Document customization = ( (Projectile) program.session.getData( "Projectile" ) ).getCustomization( "Datev" );
    customization.setValue( "ExportDirectory", folder.getPath() );
    try {
      DatevVerwaltungsDatei.folgeSatz( program.session, true, "000024", "010124", "310124", 2 );
      DatevVerwaltungsDatei.folgeSatz( program.session, false, "000024", "", "", 1 );
      DatevVerwaltungsDatei.folgeSatz( program.session, true, "000024", "010124", "310124", 3 );
    }
    finally {
      customization.setValue( "ExportDirectory", "datev" );
    }
    String control = new String( Files.readAllBytes( new File( folder, "EV01" ).toPath() ), StandardCharsets.ISO_8859_1 );
    assertEquals( control, 3 * 128, control.length() );
    // the header: two data files, the last one number 2
    assertTrue( control, control.startsWith( "001   12345  Berater   0000200002" ) );
  }

}
