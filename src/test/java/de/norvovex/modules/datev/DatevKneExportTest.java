package de.norvovex.modules.datev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.thirdparty.datev.DatevManager;
import com.infodesire.v20.thirdparty.datev.kne.KneDataFile;

import de.norvovex.RunningProgram;

/**
 * DATEV export in the KNE mode, through the newer callers that catch the export's DatevException
 * (the ItemSheet view's BookToDatev): the booking is a transaction of a KNE data file, in the
 * subdirectory the Lexware prefix of the document type names; the set is read back.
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
    List dataFiles = new DatevManager( directory, 12345, "Berater" ).getKneSet().getDataFiles();
    assertEquals( 1, dataFiles.size() );
    KneDataFile dataFile = (KneDataFile) dataFiles.get( 0 );
    assertEquals( 12345, dataFile.getHeaderData().get( "ConsultantNumber" ).intValue() );
    assertEquals( 100, dataFile.getHeaderData().get( "ClientNumber" ).intValue() );
    assertEquals( 1, dataFile.getTransactions().size() );
    DataItem transaction = dataFile.getTransactions().get( 0 );
    // 4 x 12.50 from the counter account 1000 to the cost account 4670
    assertEquals( 50.0, transaction.get( "Amount" ).doubleValue(), 0.001 );
    assertEquals( 1000, transaction.get( "CounterAccount" ).intValue() );
    assertEquals( 4670, transaction.get( "Account" ).intValue() );
    assertEquals( "004711", transaction.get( "InvoiceNumber" ).stringValue() );
    assertEquals( "Printer paper", transaction.get( "TransactionText" ).stringValue() );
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
