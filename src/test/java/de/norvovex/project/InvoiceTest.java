package de.norvovex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.util.DateTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;
import de.norvovex.project.pricing.Turnover;

/**
 * Invoice and position amounts as the invoice's view builds them: the planned jobs of the project
 * taken into the invoice (IncludeJobsPlan), each line its hours at the job's hourly price, the
 * invoice the sum of its lines and the total with the value added tax of the Config's country
 * (the shipped rate: 19 %); a job's resource with the hours tracked for it (IncludeResources); once billed, the project's
 * billed amount and its turnover.
 */
public class InvoiceTest {

  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    session = program.session;
    program.perform( "new Occupation Occupation=Development HourlyPrice=100 HourlyPriceInternal=40",
                     "new Project Project=SHOP Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024 Active=Active",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Design EstimatedTime=16",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Build EstimatedTime=8" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static Document document( String link ) {
    return session.getDocument( new DocumentLink( "//.:Default/" + link ) );
  }

  /** A new invoice of the project for June with the planned jobs taken in through its view; its link. */
  private static String invoice() throws Exception {
    String invoice = RunningProgram.created( program.perform(
        "new InvoiceHeader Project=Project/SHOP DateBegin=03.06.2024 DateEnd=28.06.2024" ) );
    String printed = program.perform( "show " + invoice, "press IncludeJobsPlan", "fill Entries=[Job/1,Job/2]", "press IncludeJobsPlan" );
    assertTrue( printed, printed.contains( "view InvoiceHeader of " + invoice ) );
    return invoice;
  }

  /** The invoice's line for the job. */
  private static Document line( String invoice, String job ) throws Exception {
    for( com.infodesire.v20.document.Value line : session.getDocument( new DocumentLink( invoice ) ).collectionValue( "InvoiceLines" ) ) {
      Document document = session.getDocument( line.documentLinkValue() );
      if( document.documentLinkValue( "Source" ).equals( new DocumentLink( "//.:Default/" + job ) ) ) {
        return document;
      }
    }
    throw new AssertionError( "no line for " + job );
  }

  @Test
  public void theInvoiceTakesThePlannedJobsAsLinesAndSumsThem() throws Exception {
    String invoice = invoice();

    // each line: the job's estimated hours at its hourly price (the occupation's 100), the salary internally
    Document design = line( invoice, "Job/1" );
    assertEquals( 16.0, design.doubleValue( "Hours" ), 1e-9 );
    assertEquals( 1600.0, design.doubleValue( "AmountExternal" ), 1e-9 );
    assertEquals( 640.0, design.doubleValue( "AmountInternal" ), 1e-9 );
    assertEquals( 800.0, line( invoice, "Job/2" ).doubleValue( "AmountExternal" ), 1e-9 );
    // the invoice: the sum of the lines, and with the value added tax of the country (19 %)
    Document header = session.getDocument( new DocumentLink( invoice ) );
    assertEquals( 2400.0, header.doubleValue( "InvoiceAmount" ), 1e-9 );
    assertEquals( 2856.0, header.doubleValue( "InvoiceTotal" ), 1e-9 );
  }

  @Test
  public void changingTheHoursOfALineRecalculatesItAndTheInvoice() throws Exception {
    String invoice = invoice();
    String design = new DocumentLink( line( invoice, "Job/1" ) ).toString();

    program.perform( "set " + design + " Hours=10" );

    assertEquals( 1000.0, line( invoice, "Job/1" ).doubleValue( "AmountExternal" ), 1e-9 );
    Document header = session.getDocument( new DocumentLink( invoice ) );
    assertEquals( 1800.0, header.doubleValue( "InvoiceAmount" ), 1e-9 );
    assertEquals( 2142.0, header.doubleValue( "InvoiceTotal" ), 1e-9 );
  }

  @Test
  public void aJobsResourceIsListedAndTakenInWithTheHoursTrackedForIt() throws Exception {
    program.perform( "new ResourceItem Resource=Beamer PriceExternal=50" );
    String job = RunningProgram.created( program.perform( "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Talk EstimatedTime=6 ResourceItem=ResourceItem/Beamer" ) );
    // hours count for the resource with the internal note 1
    program.perform( "new TimeTracking Job=" + job.substring( job.lastIndexOf( '/' ) + 1 ) + " Date=05.06.2024 Time=4 InternalNote=1" );
    String invoice = RunningProgram.created( program.perform(
      "new InvoiceHeader Project=Project/SHOP DateBegin=03.06.2024 DateEnd=28.06.2024" ) );

    String listed = program.perform( "show " + invoice, "press IncludeResources" );
    assertTrue( listed, listed.contains( "view AddInvoice\n  //.:Default/ResourceItem/Beamer" ) );
    program.perform( "fill Entries=[ResourceItem/Beamer]", "press IncludeResources" );

    Document beamer = line( invoice, "ResourceItem/Beamer" );
    assertEquals( 4.0, beamer.doubleValue( "Hours" ), 1e-9 );
    assertEquals( 200.0, beamer.doubleValue( "AmountExternal" ), 1e-9 );
  }

  @Test
  public void aBilledInvoiceIsTheProjectsTurnoverAndCannotBeDeleted() throws Exception {
    String invoice = invoice();
    // another invoice, not billed, does not count
    invoice();

    program.perform( "set " + invoice + " InvoiceStatus=Billed" );

    Document project = document( "Project/SHOP" );
    assertEquals( 2400.0, project.doubleValue( "CurrentInvoiceAmountNetto" ), 1e-9 );
    assertEquals( 2856.0, project.doubleValue( "CurrentInvoiceAmountBrutto" ), 1e-9 );
    assertEquals( 2400.0, Turnover.getBilledAmountsProject( session, project, null, null, true, true ), 1e-9 );
    // 3 to 14 June are 12 of the invoice's 26 days
    assertEquals( 2400.0 * 12 / 26, Turnover.getBilledAmountsProject( session, project, new DateTime( "03.06.2024" ), new DateTime( "14.06.2024" ), true, true ), 1e-6 );

    String printed = program.perform( "delete " + invoice );
    assertTrue( printed, printed.contains( "error: ApplicationException: This invoice has already been billed and may not be deleted" ) );
  }

}
