/*
 * Sets up a customer and a project with one offer and one invoice of two positions each. Each test
 * opens a document, runs the mail merge and reads the offered Excel file with Apache POI. Every
 * row of the first sheet becomes a pipe-joined string, so positions are compared as text: number,
 * description, hours, price an hour and amount. The currency tests add child projects in francs
 * and pounds and check the printed amounts next to the euro ones.
 */
package de.norvovex.modules.mailmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Mail merge of an offer (the offer view's PrintCSV, then CreateSource in the mail merge dialog):
 * the offer's positions become the rows of the Excel letter source offered for download; so do an
 * invoice's from the invoice view.
 */
public class MailMergeTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The links Customer/1, OfferHeader/1 and OfferLine/1 and /2 assume numbering that starts at
    // one in a fresh program. OfferLines is set so the header links its two lines.
    program.perform( "new Customer Customer1=\"Acme Ltd\" City=Berlin Address=\"Main Street 1\" PostalCode=10115",
      "new Project Project=WEB Description=Website Customer=Customer/1 ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31",
      "new OfferHeader Offer=A-100 Description=\"Website relaunch\" Project=Project/WEB",
      "new OfferLine Offer=OfferHeader/1 Description=Design Hours=10 AmountExternal=1000",
      "new OfferLine Offer=OfferHeader/1 Description=Programming Hours=20 AmountExternal=2500",
      "set OfferHeader/1 OfferLines=[OfferLine/1,OfferLine/2]",
      "new InvoiceHeader Invoice=R-1 Description=\"Website June\" Project=Project/WEB InvoiceDate=28.06.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Design Hours=10 UnitPrice=100 AmountExternal=1000",
      "new InvoiceLine Invoice=InvoiceHeader/R-1 Description=Build Hours=5 UnitPrice=100 AmountExternal=500" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /** The rows of the sheet, each its cells' texts joined by "|". */
  private static List<String> rows( File file ) throws Exception {
    List<String> rows = new ArrayList<String>();
    // HSSFWorkbook reads the binary Excel format, and try-with-resources closes the workbook after
    // reading.
    try( HSSFWorkbook book = new HSSFWorkbook( new FileInputStream( file ) ) ) {
      // DataFormatter yields each cell's text as displayed, so a whole number compares as 10
      // rather than 10.0.
      DataFormatter format = new DataFormatter();
      for( Row row : book.getSheetAt( 0 ) ) {
        StringBuilder line = new StringBuilder();
        for( Cell cell : row ) {
          // Every cell is followed by a pipe, so empty cells show as consecutive pipes, as in the
          // currency rows.
          line.append( format.formatCellValue( cell ) ).append( '|' );
        }
        rows.add( line.toString() );
      }
    }
    return rows;
  }

  /** Opens the document, starts the mail merge and creates the source; the rows of the file offered. */
  private static List<String> mailMerge( String document ) throws Exception {
    String printed = program.perform( "show " + document, "press PrintCSV", "press CreateSource" );
    int at = printed.indexOf( "view FilesetView\n  file " );
    assertTrue( printed, at >= 0 );
    // The path runs from the end of the marker to the next line break. Searching from at+20 starts
    // past the line break inside the marker, which sits at at+16.
    return rows( new File( printed.substring( at + "view FilesetView\n  file ".length(), printed.indexOf( '\n', at + 20 ) ) ) );
  }

  @Test
  public void anOffersPositionsAreTheRowsOfTheLetterSource() throws Exception {
    List<String> rows = mailMerge( "OfferHeader/1" );
    // Row 1 is the header and rows 2 and 3 hold the two positions, four rows in all.
    assertEquals( rows.toString(), 4, rows.size() );
    assertTrue( rows.get( 1 ), rows.get( 1 ).startsWith( "Position|DescriptionPosition|NumberPosition|Price/UnitPosition|TotalAmountPosition|" ) );
    // each position: its number, description, hours, the price an hour and the amount
    assertTrue( rows.get( 2 ), rows.get( 2 ).startsWith( "1|Design|10|100|1000|" ) );
    // The price an hour is derived: 2500 for 20 hours gives 125.
    assertTrue( rows.get( 3 ), rows.get( 3 ).startsWith( "2|Programming|20|125|2500|" ) );
  }

  @Test
  public void anInvoicesLinesAreTheRowsOfTheLetterSource() throws Exception {
    List<String> rows = mailMerge( "InvoiceHeader/R-1" );

    assertEquals( rows.toString(), 4, rows.size() );
    assertTrue( rows.get( 2 ), rows.get( 2 ).startsWith( "1|Design|10|100|1000|" ) );
    // Build: 5 hours at 100 give 500.
    assertTrue( rows.get( 3 ), rows.get( 3 ).startsWith( "2|Build|5|100|500|" ) );
  }

  @Test
  public void aFrancProjectsPositionsShowTheEuroAmountsAsTheAlternativeCurrency() throws Exception {
    // the positions are printed in francs (rate 0.95), and in euros again as the alternative currency
    program.perform( "new Project Project=CH Description=Zurich ParentProject=Project/WEB Currency=Currency/Franc "
        + "ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31",
      "new OfferHeader Offer=A-200 Description=Zurich Project=Project/CH",
      "new OfferLine Offer=OfferHeader/2 Description=Design Hours=10 AmountExternal=1000",
      "set OfferHeader/2 OfferLines=[OfferLine/3]",
      "new InvoiceHeader Invoice=R-2 Description=Zurich Project=Project/CH InvoiceDate=28.06.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-2 Description=Design Hours=10 UnitPrice=100 AmountExternal=1000" );
    // The offer and the invoice of the franc project are both expected to give the same row.
    for( String document : new String[] { "OfferHeader/2", "InvoiceHeader/R-2" } ) {
      List<String> rows = mailMerge( document );
      // 1000 euros at 0.95 give 950 francs, and 100 an hour gives 95. After two empty cells come
      // the euro values 100 and 1000.
      assertTrue( rows.get( 2 ), rows.get( 2 ).startsWith( "1|Design|10|95|950|||100|1000|" ) );
    }
  }

  @Test
  public void aPoundProjectWithoutARatePrintsItsOfferAndInvoiceInEuros() throws Exception {
    // there is no rate from euros to pounds: the positions stay in euros, as does the alternative currency
    program.perform( "new Currency Currency=Pound PrintConstant=GBP CurrencyPrecision=2",
      "new Project Project=UK Description=British ParentProject=Project/WEB Currency=Currency/Pound "
        + "ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    // The offer's and line's links are taken from the creation output, because other tests may
    // already have created offers and lines.
    String offer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-300 Description=British Project=Project/UK" ) );
    String line = RunningProgram.created( program.perform( "new OfferLine Offer=" + offer + " Description=Design Hours=10 AmountExternal=1000" ) );
    program.perform( "set " + offer + " OfferLines=[" + line + "]",
      "new InvoiceHeader Invoice=R-3 Description=British Project=Project/UK InvoiceDate=28.06.2024",
      "new InvoiceLine Invoice=InvoiceHeader/R-3 Description=Design Hours=10 UnitPrice=100 AmountExternal=1000" );
    for( String document : new String[] { offer, "InvoiceHeader/R-3" } ) {
      List<String> rows = mailMerge( document );
      // Without a rate nothing is converted, so 100 and 1000 appear both in the position columns
      // and in the alternative-currency columns.
      assertTrue( rows.get( 2 ), rows.get( 2 ).startsWith( "1|Design|10|100|1000|||100|1000|" ) );
    }
  }

}
