package de.norvovex.modules.datev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * DATEV export in the KNE mode, through the newer callers that catch the export's DatevException
 * (the ItemSheet view's BookToDatev): the booking is a transaction of a KNE data file, in the
 * subdirectory the Lexware prefix of the document type names; the written data file is read.
 */
public class DatevKneExportTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // the administrator's settings, before the first export: KNE, and Lexware's folder for item sheets
    program.perform( "set //.:Config/Datev/Default Modus=KNE", "set //.:Config/Lexware/Default PrefixItemSheet=Material" );
    program.perform( "new Cost Cost=4940 DatevCostAccount=4670", "new Cost Cost=4941",
      "new Item Item=Paper SellingPrice=12.5 Cost=Cost/4940", "new Item Item=Toner SellingPrice=80 Cost=Cost/4941" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  @Test
  public void anItemSheetBookedToDatevIsATransactionOfTheKneSet() throws Exception {
    String sheet = RunningProgram.created( program.perform(
      "new ItemSheet ItemNumber=IS-4711 Item=Item/Paper Description=\"Printer paper\" Number=4 CounterAccount=Account/1000" ) );

    String printed = program.perform( "show " + sheet, "press BookToDatev", "list ItemSheet" );

    File directory = new File( program.folder, "datev/Material" );
    assertTrue( new File( directory, "DV01" ).isFile() );
    assertFalse( new File( directory, "ED00002" ).exists() );
    String data = new String( Files.readAllBytes( new File( directory, "ED00001" ).toPath() ), StandardCharsets.ISO_8859_1 ).replace( "\0", "" );
    // the header: the consultant number 12345 (7 digits), the client number 100 (5 digits)
    assertTrue( data, data.contains( "001234500100" ) );
    // one booking after the version record, then the sum: 4 x 12.50 from the counter account 1000 to
    // the cost account 4670, the invoice number and the text (fields ended by 0x1C)
    assertTrue( data, data.matches( "(?s).*,SELF\u001Cy\\+5000(l\\d\\d)?a1000\u00BD004711\u001C.*\u001EPrinter paper\u001Cd\\d{4}e4670[^y]*yx\\+00000000005000yz" ) );
    assertTrue( printed, printed.contains( "Status=Included" ) );
  }

  @Test
  public void aCostTypeWithoutItsDatevAccountIsShownAndTheSheetStaysNotIncluded() throws Exception {
    String sheet = RunningProgram.created( program.perform(
      "new ItemSheet ItemNumber=IS-4712 Item=Item/Toner Description=Toner Number=1 CounterAccount=Account/1000" ) );
    program.perform( "set Cost/4941 DatevCostAccount=" );

    String printed = program.perform( "show " + sheet, "press BookToDatev", "view" );

    assertTrue( printed, printed.contains( "dialog: Account in cost document missing" ) );
    assertTrue( printed, printed.contains( "field Status = Not Included" ) );
  }

}
