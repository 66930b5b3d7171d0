/*
 * Creates a project, a planned job and an invoice for it, marks the invoice billed and runs the
 * KHK export for a period beginning 01.01.2024. It then reads the Transfer and TransferPos
 * documents back from the KHK datastore and checks that the invoice carries the transfer stamp and
 * the transfer's id.
 */
package de.norvovex.modules.khk_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;

/**
 * The transfer to the KHK accounting (the menu action ExportDialog): the billed invoices of the
 * period become Transfer documents with one TransferPos a line in the datastore "KHK", and the
 * invoice is stamped as transferred.
 */
public class ExportDialogTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /**
   * Queries the KHK datastore instead of the session's own, returning every document of the given
   * type.
   */
  private static CollectionDocument khk( String type ) {
    return session.getDatastore( "KHK" ).query( Query.create( false, type ) );
  }

  @Test
  public void aBilledInvoiceOfThePeriodIsTransferredWithItsLines() throws Exception {
    // Ten estimated hours at an hourly price of 100 give the 1000 expected as the transfer's gross
    // amount and the line's total. CostUnit 4711 reappears as the line's Kostentraeger.
    program.perform( "new Occupation Occupation=Consulting HourlyPrice=100 HourlyPriceInternal=40",
      "new Project Project=AUDIT Description=Audit CostUnit=4711 CostCenter=K20 ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024 Active=Active",
      "new Job Project=Project/AUDIT Occupation=Occupation/Consulting Description=Audit EstimatedTime=10" );
    String invoice = RunningProgram.created( program.perform( "new InvoiceHeader Project=Project/AUDIT DateBegin=03.06.2024 DateEnd=28.06.2024" ) );
    program.perform( "show " + invoice, "press IncludeJobsPlan", "fill Entries=[Job/1]", "press IncludeJobsPlan" );
    // Only a billed invoice is due for transfer, so the status is set before the export runs.
    program.perform( "set " + invoice + " InvoiceStatus=Billed" );

    // The period begins before the invoice's June 2024 dates, so the billed invoice falls inside
    // it.
    program.perform( "action de.norvovex.modules.khk_access.ExportDialog", "fill DateBegin=01.01.2024", "press Export" );

    CollectionDocument transfers = khk( "Transfer" );
    assertEquals( 1, transfers.getDocumentCount() );
    Document transfer = transfers.getDocument( 0 );
    assertEquals( "V0", transfer.stringValue( "Belegart" ) );
    assertEquals( 1000.0, transfer.doubleValue( "Bruttobetrag" ), 1e-9 );
    CollectionDocument positions = khk( "TransferPos" );
    assertEquals( 1, positions.getDocumentCount() );
    assertEquals( 1000.0, positions.getDocument( 0 ).doubleValue( "GesamtpreisIntern" ), 1e-9 );
    assertEquals( "4711", positions.getDocument( 0 ).stringValue( "Kostentraeger" ) );
    Document header = session.getDocument( new DocumentLink( invoice ) );
    assertNotNull( header.dateTimeValue( "DateBilledKhk" ) );
    // The invoice keeps the BelID of its transfer, which ties the two records together.
    assertEquals( transfer.intValue( "BelID" ), header.intValue( "KhkIdBilled" ) );
  }

}
