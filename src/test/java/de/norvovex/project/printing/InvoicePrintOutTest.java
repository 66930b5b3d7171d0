/*
 * Prints invoices through many customer layouts and checks the written RTF files, and one
 * workbook, for each line's text, hours, unit price and amount and for the sums. The class setup
 * builds one customer and project, a two-line invoice (10 hours for 1000, 20 for 2500), and a job
 * J1 with its own one-line invoice and two tracked times. Tests that need other data create it
 * themselves in the shared program, mostly as new invoices, new projects or currencies. The print
 * helpers empty the invoice folder, press a command in the invoice's view and return the single
 * file written, so every assertion reads only that command's output.
 */
package de.norvovex.project.printing;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Invoice printing: from the invoice's view (views.ActionListener_InvoiceHeader, its Print commands)
 * and the newer print-out (InvoicePrintOut.readAction, to which the view hands its commands), each customer layout (the
 * PrintInvoice_* layouts they hand on to) fills the RTF invoice template with the invoice's own
 * lines and sums.
 */
public class InvoicePrintOutTest {

  private static RunningProgram program;
  private static File invoices;
  private static String invoice;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    invoices = new File( program.folder, "invoices" );
    Projectile projectile = program.session.getComponentOfType( Projectile.class );
    // Every print helper looks for output only in this folder, so the system's invoice path must
    // point here before the first print.
    projectile.getSystemDocument().setValue( "InvoicePath", invoices.getPath() );

    program.perform( "new Customer Customer1=\"Acme Ltd\" City=Berlin Address=\"Main Street 1\" PostalCode=10115" );
    String account = RunningProgram.created( program.perform( "new Account Account=8400 Description=Erloese" ) );
    program.perform( "new Project Project=WEB Description=Website Customer=Customer/1 External=true PaymentPeriod=30 EarningsAccount=" + account + " ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    invoice = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-200 Description=\"Website relaunch\" Project=Project/WEB" ) );
    // The invoice's lines are gathered as document links and stored on the header through the
    // document API, where later tests set InvoiceLines with a console command instead; either way
    // the header lists its lines.
    Collection lines = new Collection( program.session );
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new InvoiceLine Invoice=" + invoice + " Description=Design Hours=10 AmountExternal=1000" ) ) ) ) );
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new InvoiceLine Invoice=" + invoice + " Description=Programming Hours=20 AmountExternal=2500" ) ) ) ) );
    Document header = program.session.getDocument( new DocumentLink( invoice ) );
    header.setValue( "InvoiceLines", new Value( lines ) );
    header.save( true );

    String occupation = RunningProgram.created( program.perform( "new Occupation Occupation=Consultant HourlyPrice=120" ) );
    // J1's 16 estimated hours at 120 make the 1920 that its invoice line below carries.
    program.perform( "new Job Job=J1 Description=Analysis Project=Project/WEB Employee=Employee/admin Occupation=" + occupation + " EstimatedTime=16 ExternalPrice=120 BeginDatePlanning=2024-02-01 EndDatePlanning=2024-02-28",
        "set Project/WEB Jobs=[Job/J1]" );
    // The field is declared further down, but as a static field it can be assigned here in any
    // order.
    jobInvoice = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-201 Description=Analysis Project=Project/WEB" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + jobInvoice + " Source=Job/J1 Description=Analysis Hours=16 AmountExternal=1920" ) );
    program.perform( "set " + jobInvoice + " InvoiceLines=[" + line + "]" );
    // The two tracked times, 6 and 10 hours, add up to the 16 hours invoiced, so the time sheets
    // can list and sum them against the job's line.
    program.perform( "new TimeTracking Job=J1 Date=2024-02-05 Time=6 Times=09:00-15:00 Note=Interviews",
        "new TimeTracking Job=J1 Date=2024-02-06 Time=10 Times=08:00-18:00 Note=Requirements" );
  }

  /** An invoice of the job J1 (16 hours at 120.00, as a Consultant). */
  private static String jobInvoice;

  private static String print( String command ) throws Exception {
    // The class setup's two-line invoice is the default that most tests print.
    return print( invoice, command );
  }

  private static String print( String invoice, String command ) throws Exception {
    // Removing all earlier files is what lets the check after the press demand exactly one file,
    // the one this command wrote.
    File[] old = invoices.listFiles();
    for ( int i = 0; old != null && i < old.length; i++ ) {
      old[i].delete();
    }
    String printed = program.perform( "show " + invoice, "press " + command );
    File[] written = invoices.listFiles();
    // Every command passed here must write exactly one file into the folder, or the test fails
    // with the console output as its message.
    assertTrue( printed, written != null && written.length == 1 );
    // Decoding as ISO-8859-1 maps every byte to one character, so reading never fails on an
    // invalid byte sequence.
    return new String( Files.readAllBytes( written[0].toPath() ), StandardCharsets.ISO_8859_1 );
  }

  /** Presses the command that writes a workbook; its rows, each as its cells joined by " | ". */
  private static String printWorkbook( String command ) throws Exception {
    print( invoice, command );
    StringBuilder text = new StringBuilder();
    // This relies on print having just left exactly one file in the folder; the HSSF reader
    // accepts only the binary xls format, and the try block closes the workbook.
    try ( HSSFWorkbook book = new HSSFWorkbook( new FileInputStream( invoices.listFiles()[0] ) ) ) {
      for ( Row row : book.getSheetAt( 0 ) ) {
        for ( Cell cell : row ) {
          // DataFormatter renders each cell as it would be displayed, so whole numbers come out as
          // "10" or "3500" without decimals, as the workbook test expects.
          text.append( new DataFormatter().formatCellValue( cell ) ).append( " | " );
        }
        text.append( "\n" );
      }
    }
    return text.toString();
  }

  private static void assertHas( String text, String... parts ) {
    for ( String part : parts ) {
      assertTrue( "no " + part + " in\n" + text, text.contains( part ) );
    }
  }

  /** The sums every layout prints: net, tax rate and amount, total. */
  private static void assertSums( String rtf ) {
    // 19 % of the net 3500.00 is 665.00, and 3500 + 665 = 4165.00.
    assertHas( rtf, "Nettobetrag: 3500.00", "MwSt: 19", "Mehrwertsteueraufschlag: 665.00", "Gesamtbetrag: 4165.00" );
  }

  @Test
  public void aProjectInAnotherCurrencyPrintsTheAmountsInTheDefaultOneAsTheSecond() throws Exception {
    // The project's currency needs rates from the euro; the two rates take effect on different
    // dates, so the invoice's date decides which one applies.
    program.perform( "new Currency Currency=Dollar PrintConstant=USD CurrencyPrecision=2",
        "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Dollar Rate=1.10 Factor=1 Date=01.01.2024",
        "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Dollar Rate=1.20 Factor=1 Date=01.02.2024",
        "new Project Project=US Description=Export ParentProject=Project/WEB Currency=Currency/Dollar ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    // The invoice is dated 31.01.2024, after the 1.10 rate starts and before the 1.20 one does; 10
    // hours for 550 USD give 55.00 an hour, while the euro columns keep 50.00 an hour.
    String us = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-210 Description=Export Project=Project/US InvoiceDate=31.01.2024" ) );
    program.perform( "new InvoiceLine Invoice=" + us + " Description=Export Hours=10 AmountExternal=500", "set " + us + " Description=Export" );
    // 500 EUR: 550 USD at the rate of the invoice's date, the one printed (not today's 1.20), and in the
    // second currency (EUR) the 500 and 50 an hour themselves
    assertHas( print( us, "Print" ), "Export | 10.00 | 10 |", "| 55.00 | 550.00 |", "| 500.00 | 50.00 | 500.00 |", "ZW-Nettobetrag: 500.00",
        "Nettobetrag: 550.00", "Umrechnungskurs: 1.1" );
    // the newer release's print-out converts at the same rate, its second currency's figures from the stored EUR too
    assertHas( print( us, "Print_NoLogo" ), "| 55.00 | 550.00 |", "| 500.00 | 50.00 | 500.00 |", "ZW-Nettobetrag: 500.00",
        "Nettobetrag: 550.00", "Umrechnungskurs: 1.1" );
  }

  @Test
  public void aProjectInAnotherCurrencyWithoutARateIsPrintedInTheDefaultCurrency() throws Exception {
    // Only the currency and the project are created here; no exchange rate leads to the pound,
    // which is the case this test covers.
    program.perform( "new Currency Currency=Pound PrintConstant=GBP CurrencyPrecision=2",
        "new Project Project=UK Description=British ParentProject=Project/WEB Currency=Currency/Pound ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    String uk = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-211 Description=British Project=Project/UK InvoiceDate=31.01.2024" ) );
    program.perform( "new InvoiceLine Invoice=" + uk + " Description=British Hours=10 AmountExternal=500", "set " + uk + " Description=British" );
    // there is no rate from EUR to GBP, so the amounts stay in EUR and say so
    for ( String command : new String[] { "Print", "Print_NoLogo" } ) {
      assertHas( print( uk, command ), "Waehrung: EUR", "Nettobetrag: 500.00" );
    }
  }

  @Test
  public void theStandardLayoutsListEachLineWithHoursUnitPriceAndAmount() throws Exception {
    // Each layout must show the unit price as the amount over the hours: 1000 / 10 = 100.00 and
    // 2500 / 20 = 125.00.
    for ( String command : new String[] { "Print", "PrintKaemmerer", "PrintCyperfectionEng", "PrintDeliveryNote", "PrintCredit" } ) {
      String rtf = print( command );
      assertHas( rtf, "Design | 10.00 | 10 |", "| 100.00 | 1000.00 |", "Programming | 20.00 | 20 |", "| 125.00 | 2500.00 |" );
      assertSums( rtf );
    }
  }

  @Test
  public void efiportListsEachLineWithItsAmount() throws Exception {
    // This layout is checked only for each line's text and amount, not for the hours or unit
    // prices.
    String rtf = print( "PrintEfiport" );
    assertHas( rtf, "Design", "1000.00", "Programming", "2500.00" );
    assertSums( rtf );
  }

  @Test
  public void atelierListsFreeLinesAsProductionCostsWithTheirTotal() throws Exception {
    for ( String command : new String[] { "PrintAtelier", "PrintAtelierAuftrag" } ) {
      String rtf = print( command );
      // The free lines are lettered A. and B., and their total is 1000 + 2500 = 3500.00.
      assertHas( rtf, "A. | Design | 1000.00 EUR", "B. | Programming | 2500.00 EUR", "Produktionskosten gesamt  | 3500.00 EUR" );
      assertSums( rtf );
    }
  }

  @Test
  public void morelogsListsTheLinesInOneText() throws Exception {
    String rtf = print( "PrintMorelogs" );
    // The doubled backslash in the Java source is the RTF control word that separates the text,
    // the currency and the amount of each line.
    assertHas( rtf, "Design \\tab EUR  \\tab 1000.00", "Programming \\tab EUR  \\tab 2500.00" );
    assertSums( rtf );

    // the job J1 is the invoiced project's own: its line is summed under the project
    assertHas( print( jobInvoice, "PrintMorelogs" ), "Website \\tab EUR \\tab 1920.00 \\par" );
  }

  @Test
  public void morelogsPrintsTheLinesOfAProjectInAnotherCurrencyAtItsRateAsTheTotals() throws Exception {
    // The rate of 7.5 from 01.01.2024 applies to the invoice dated 31.01.2024 created below.
    program.perform( "new Currency Currency=Krone PrintConstant=DKK CurrencyPrecision=2",
        "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Krone Rate=7.5 Factor=1 Date=01.01.2024",
        "new Project Project=DK Description=Danish ParentProject=Project/WEB Currency=Currency/Krone ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31",
        "new Job Job=J3 Description=Porting Project=Project/DK Employee=Employee/admin Occupation=Occupation/Consultant EstimatedTime=0" );
    String dk = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-212 Description=Danish Project=Project/DK InvoiceDate=31.01.2024" ) );
    String job = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + dk + " Source=Job/J3 Description=Porting Hours=10 AmountExternal=1000" ) );
    String free = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + dk + " Description=Licence Hours=1 AmountExternal=500" ) );
    // The job's line is printed under its project: 1000 × 7.5 = 7500.00. The free line follows:
    // 500 × 7.5 = 3750.00. Together they make the net amount of 11250.00.
    program.perform( "set " + dk + " InvoiceLines=[" + job + "," + free + "]" );
    // 1000 and 500 EUR at 7.5: the job's line under its project and the free line in DKK, as the net amount
    assertHas( print( dk, "PrintMorelogs" ), "Danish \\tab DKK \\tab 7500.00 \\par", "Licence \\tab DKK  \\tab 3750.00", "Nettobetrag: 11250.00" );
  }

  @Test
  public void qmcListsTheLinesWithTheirPrices() throws Exception {
    String rtf = print( "PrintQMC" );
    // These layouts print each line's amount twice: once as its price and once as its total.
    assertHas( rtf, "Design | \\'e0 | 1000.00 EUR | 1000.00 EUR", "Programming | \\'e0 | 2500.00 EUR | 2500.00 EUR" );
    assertSums( rtf );
  }

  @Test
  public void hobListsEachLineAsAPosition() throws Exception {
    String rtf = print( "PrintHOB" );
    // Each line appears both as a bold heading with its amount and as a position marked with "::".
    assertHas( rtf, "\\b Design | \\b 1000.00", ":: Design | 1000.00", "\\b Programming | \\b 2500.00" );
    assertSums( rtf );
  }

  @Test
  public void binzListsTheLinesAlsoOnItsDeliveryNote() throws Exception {
    // The invoice and the delivery note variants must all carry the same lines and sums.
    for ( String command : new String[] { "PrintBinz", "PrintBinzNoLogo", "PrintBinzDeliveryYes" } ) {
      String rtf = print( command );
      assertHas( rtf, "Design", "1000.00 EUR", "Programming", "2500.00 EUR" );
      assertSums( rtf );
    }
  }

  @Test
  public void binzPrintsAnInvoiceWithoutValueAddedTaxWithoutTax() throws Exception {
    String untaxed = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-220 Description=Untaxed Project=Project/WEB" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + untaxed + " Description=Design Hours=10 AmountExternal=1000" ) );
    // Clearing ValueAddedTax is expected to print a tax of 0, so the total equals the net of
    // 1000.00.
    program.perform( "set " + untaxed + " InvoiceLines=[" + line + "] ValueAddedTax=\"\"" );
    assertHas( print( untaxed, "PrintBinz" ), "MwSt: 0", "Nettobetrag: 1000.00", "Gesamtbetrag: 1000.00" );
  }

  @Test
  public void theOtherLayoutsPrintAClosingInvoiceWithoutValueAddedTaxWithoutTax() throws Exception {
    // BillingPeriod=Closing marks this as a closing invoice; with its tax cleared below, every
    // listed layout must print a total equal to its net.
    String untaxed = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-223 Description=Untaxed Project=Project/WEB BillingPeriod=Closing" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + untaxed + " Description=Design Hours=10 AmountExternal=1000" ) );
    program.perform( "set " + untaxed + " InvoiceLines=[" + line + "] ValueAddedTax=\"\"" );
    for ( String command : new String[] { "PrintSeitenbau", "PrintAerotec", "PrintOEW", "PrintHOB", "PrintQMC", "PrintLauer", "PrintSigma" } ) {
      assertHas( print( untaxed, command ), "MwSt: 0", "Nettobetrag: 1000.00", "Gesamtbetrag: 1000.00" );
    }
  }

  @Test
  public void binzPrintsTheBudgetLeftAfterTheInvoiceBilledOrNot() throws Exception {
    // A budget of 10000 and one invoice line of 1500 leave 10000 − 1500 = 8500.00.
    program.perform( "new Project Project=BUD Description=Budgeted ParentProject=Project/WEB Budget=10000 ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    String budgeted = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-222 Description=Budgeted Project=Project/BUD" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + budgeted + " Description=Design Hours=15 AmountExternal=1500" ) );
    program.perform( "set " + budgeted + " InvoiceLines=[" + line + "]" );
    assertHas( print( budgeted, "PrintBinz" ), "RestKontingent: 8500.00" );
    // After the invoice is billed, the remainder must stay 8500.00, so the invoice's amount counts
    // once whether it is billed or not.
    program.perform( "set " + budgeted + " InvoiceStatus=Billed" );
    assertHas( print( budgeted, "PrintBinz" ), "RestKontingent: 8500.00" );
  }

  @Test
  public void lauerListsTheHoursAndRateOfEachLine() throws Exception {
    for ( String command : new String[] { "PrintLauer", "PrintLauerDeliveryNote" } ) {
      String rtf = print( command );
      // Each line's hours are printed as text with two decimals next to the unit price, 1000 / 10
      // = 100.00.
      assertHas( rtf, "Design | 10.00 Std. \\'e0 EUR | 100.00 | 1000.00", "Programming | 20.00 Std. \\'e0 EUR | 125.00 | 2500.00" );
      assertSums( rtf );
    }
  }

  @Test
  public void oewListsEachLineUnderItsOwnHeading() throws Exception {
    String rtf = print( "PrintOEW" );
    // The first line is printed as position 1.1 under its own bold heading.
    assertHas( rtf, "\\b Design", "1.1 |  |  |  |  | Design | 10.00 |", "Design | 10.00 |", "| 100.00 | 1000.00 |", "\\b Programming" );
    assertSums( rtf );
  }

  @Test
  public void oewListsTwoLinesOfTheSameTextUnderTheirProjectEach() throws Exception {
    String twice = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-224 Description=Twice Project=Project/WEB" ) );
    String first = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + twice + " Source=Job/J1 Description=Analysis Hours=10 AmountExternal=1200" ) );
    String second = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + twice + " Source=Job/J1 Description=Analysis Hours=5 AmountExternal=600" ) );
    program.perform( "set " + twice + " InvoiceLines=[" + first + "," + second + "]" );
    // Both lines bill J1 at 120 an hour: 10 hours make 1200 and 5 hours make 600. Their project
    // heading carries 1800.00, and the second line is numbered 1.2.
    assertHas( print( twice, "PrintOEW" ), "\\b 1800.00", "Analysis | 10.00 |", "| 120.00 | 1200.00 |", "1.2 |", "| 5.00 |", "| 120.00 | 600.00 |" );
  }

  @Test
  public void oewsWorkbookListsEachLineUnderItsOwnHeading() throws Exception {
    String xls = printWorkbook( "PrintOEW_XLS" );
    // The cells are compared as DataFormatter renders them, so the amounts carry no decimals here,
    // unlike the RTF layouts.
    assertHas( xls, "R-200 | ", "Design | 10 | 100 | 1000 | ", "Programming | 20 | 125 | 2500 | ", "Nettobetrag | 3500 | ", "Gesamtbetrag | 4165 | " );
  }

  @Test
  public void sigmaListsTheLinesAndItsSumLayoutsOneSumOfThem() throws Exception {
    for ( String command : new String[] { "PrintSigma", "PrintSigmaDeliveryNote" } ) {
      String rtf = print( command );
      assertHas( rtf, "Design | 10.00 |", "| 100.00 | 1000.00 |", "Programming | 20.00 |", "| 125.00 | 2500.00 |" );
      assertSums( rtf );
    }
    for ( String command : new String[] { "PrintSigmaSum", "PrintSigmaSumDeliveryNote" } ) {
      String rtf = print( command );
      // The sum layouts fold the lines into one service sum, which shows 3500.00.
      assertHas( rtf, "Summe der Leistungen | 0.00 |", "| 3500.00 |" );
      assertSums( rtf );
    }
  }

  @Test
  public void netCologneListsTheLinesAndTheCustomerAsTheWholeRecipient() throws Exception {
    String rtf = print( "PrintNetCologne" );
    // The customer is printed as the recipient of the whole net amount, 3500.00.
    assertHas( rtf, "Design", "1000.00", "Programming", "2500.00", "| Acme Ltd | 100.00 | 3500.00", "EmpfaengerPreisSumme: 3500.00" );
    assertSums( rtf );
  }

  @Test
  public void telcoMediaListsTheLinesAndTheirSubtotal() throws Exception {
    for ( String command : new String[] { "PrintTelcoMedia", "PrintTelcoMedia_Expense_Days" } ) {
      String rtf = print( command );
      // Both lines add to the subtotal 1000 + 2500 = 3500.00.
      assertHas( rtf, "Design", "| 100.00 | 1000.00 |", "Programming", "| 125.00 | 2500.00 |", "ZwischenSumme: 3500.00" );
      assertSums( rtf );
    }
  }

  @Test
  public void seitenbauListsTheLinesWithTheirUnits() throws Exception {
    String rtf = print( "PrintSeitenbau" );
    assertHas( rtf, "Design | 10.00 |", "| 100.00 | 1000.00 |", "Programming | 20.00 |", "| 125.00 | 2500.00 |" );
    assertSums( rtf );
  }

  @Test
  public void aerotecNumbersTheLinesWithFourDigits() throws Exception {
    String rtf = print( "PrintAerotec" );
    // The positions are numbered with four digits: 0001, 0002.
    assertHas( rtf, "0001 |", "Design | 10.00 |", "| 100.00 | 1000.00 |", "0002 |", "Programming | 20.00 |" );
    assertSums( rtf );
  }

  @Test
  public void sicnumSumsTheJobLinesNetAndGross() throws Exception {
    for ( String command : new String[] { "PrintSicnum_Combined", "PrintSicnum_CombinedYes" } ) {
      String rtf = print( jobInvoice, command );
      // J1's invoice has a net of 1920.00, and 1920 × 1.19 = 2284.80 gross.
      assertHas( rtf, "| 1920.00\\par", "\\ul Summe netto", "\\ul 1920.00", "\\b Rechnungsbetrag brutto", "\\b 2284.80" );
    }
  }

  @Test
  public void theSeitenbauTimeSheetListsTheTrackedTimesOfTheInvoicedJobs() throws Exception {
    String rtf = print( jobInvoice, "PrintSeitenbau_TimeSheet" );
    // Each tracked time is priced at J1's 120: 6 × 120 = 720.00 and 10 × 120 = 1200.00. That
    // totals 16 hours and 1920.00.
    assertHas( rtf, "05.02.2024 | Website | Analysis | Consultant | Interviews | Administrator | 6.00 | 120.00 | 720.00",
        "06.02.2024 | Website | Analysis | Consultant | Requirements | Administrator | 10.00 | 120.00 | 1200.00",
        "TTGesamtDauer: 16.00", "TTGesamtSumme: 1920.00" );
  }

  @Test
  public void theQmcAndMzTimeSheetsSumAndListTheTrackedTimesOfTheInvoicedJobs() throws Exception {
    for ( String command : new String[] { "TimeSheetQMC", "TimeSheetMZ" } ) {
      // The pattern removes each RTF control word, with its numeric parameter and the space after
      // it, as well as all other whitespace. The cell texts therefore run together, and the
      // expected strings are written without spaces.
      String rtf = print( jobInvoice, command ).replaceAll( "\\\\[a-z]+[0-9]*\\s*|\\s+", "" );
      assertHas( rtf, "Stundenprotokoll", "WebsiteJ1Analysis16.00ConsultantAdministrator", "Total16.00",
          "6.00WebsiteJ1AnalysisConsultantAdministratorInterviews", "10.00WebsiteJ1AnalysisConsultantAdministratorRequirements" );
    }
  }

  @Test
  public void theMzTimeSheetSpreadsTheHoursInvoicedBeyondTheTrackedOnesOverTheTrackedPeriods() throws Exception {
    // The line invoices 20 hours against 16 tracked ones. The extra 4 are split over the two
    // tracked periods: 6 + 2 = 8 and 10 + 2 = 12.
    String more = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-203 Description=Analysis Project=Project/WEB" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + more + " Source=Job/J1 Description=Analysis Hours=20 AmountExternal=2400" ) );
    program.perform( "set " + more + " InvoiceLines=[" + line + "]" );
    // 20 hours invoiced, 16 tracked in two periods: 2 hours more each
    String rtf = print( more, "TimeSheetMZ" ).replaceAll( "\\\\[a-z]+[0-9]*\\s*|\\s+", "" );
    assertHas( rtf, "8.00WebsiteJ1AnalysisConsultantAdministratorInterviews", "12.00WebsiteJ1AnalysisConsultantAdministratorRequirements" );
  }

  @Test
  public void theSicnumCostSheetBooksADriveByTimeAsDriveCosts() throws Exception {
    // The travel runs 07:00 to 18:00, 11 hours, and its drive 07:00 to 09:00, 2 hours, booked by
    // hours; the line's 126 is the allowance 6 plus the drive's 120.
    program.perform( "new Cost Cost=Fahrtkosten Description=Fahrt" );
    String travel = RunningProgram.created( program.perform( "new Travel Project=Project/WEB Employee=Employee/admin Destination=Hamburg TimeBegin=\"11.03.2024 07:00\" TimeEnd=\"11.03.2024 18:00\"" ) );
    program.perform( "new Drive Travel=" + travel + " Employee=Employee/admin Cost=Cost/Fahrtkosten Alternative=Hours DriveBegin=\"11.03.2024 07:00\" DriveEnd=\"11.03.2024 09:00\" Distance=100" );
    String costs = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-204 Description=Travel Project=Project/WEB DateBegin=01.03.2024 DateEnd=31.03.2024" ) );
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + costs + " Source=" + travel + " Description=Travel AmountExternal=126" ) );
    program.perform( "set " + costs + " InvoiceLines=[" + line + "]" );
    // the allowance of 6 (11 hours) as catering (0), the drive's 2 hours at 60 as drive costs (2)
    String rtf = String.join( "|", cells( print( costs, "CostSheetSicnum" ) ) );
    // The cells run through the cost categories 0 to 4, each with its number and two amounts, and
    // end with the total 126.00 twice.
    assertHas( rtf, "0|6.00|6.00|1|0.00|0.00|2|120.00|120.00|3|0.00|0.00|4|0.00|0.00|126.00|126.00|" );
  }

  /** The texts of the RTF's table cells. */
  private static List<String> cells( String rtf ) {
    List<String> cells = new ArrayList<String>();
    // A cell's text follows the font size control word and ends at the line break before the cell
    // mark. Text that contains a backslash or a line break is not captured.
    Matcher cell = Pattern.compile( "\\\\fs20 ([^\\\\\\n]*)\\n\\\\cell" ).matcher( rtf );
    while ( cell.find() ) {
      cells.add( cell.group( 1 ) );
    }
    return cells;
  }

  @Test
  public void theSicnumTimeSheetListsEachTrackedDayWithItsRateAndFee() throws Exception {
    // The man-day sum is the 16 tracked hours at 8 hours a day, 2.00 days, billed at 1920.00.
    for ( String command : new String[] { "TimeSheetSicnum", "TimeSheetSicnumYes" } ) {
      String rtf = print( jobInvoice, command ).replaceAll( "\\\\[a-z]+[0-9]*\\s*|\\s+", "" );
      // day rate: 8 hours at 120.00; the fee: the assessable hours at 120.00
      assertHas( rtf, "Mo05.02.AcmeLtd09:0015:006.006.00960.00720.00Interviews",
          "Di06.02.AcmeLtd08:0018:0010.0010.00960.001200.00Requirements", "Summe(h)16.0016.001920.00", "SummeManntage2.002.001920.00" );
    }
  }

  @Test
  public void theFundingRequirementAndProofOfUsageSumTheLinesByFundedCost() throws Exception {
    String cost = RunningProgram.created( program.perform( "new Cost Cost=F01 Description=Personnel ParentCost=Cost/Projektkosten" ) );
    String funded = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-202 Description=Funding Project=Project/WEB" ) );
    // The line is booked to a cost under the parent cost Projektkosten. Its 1000 at the federal
    // share gives the 470.00 checked below.
    String line = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + funded + " Description=Staff Hours=10 AmountExternal=1000 Cost=" + cost ) );
    program.perform( "set " + funded + " InvoiceLines=[" + line + "]" );
    // the federal share is 47 %
    assertHas( print( funded, "PrintRequirement" ), "F01 | 1000.00 | 0.00", "SummeKostenstellen: 1000.00", "SummeMinusBundesanteil: 470.00", "Summe19: 470.00" );
    // The proof of usage lists the cost with its description and the line's 1000.00, and names the
    // project's description as its topic.
    assertHas( print( funded, "PrintProofOfUsage" ), "F01 Personnel | 0.00 | 1000.00", "SummeLines: 1000.00", "Thema: Website" );
  }

  @Test
  public void aJobLineShowsItsHoursAndRate() throws Exception {
    // J1's line shows its 16 hours at 120.00, for 16 × 120 = 1920.00 net.
    String rtf = print( jobInvoice, "Print" );
    // a job line writes AnzahlInt again, with two decimals: within its row, not as a row of its own
    assertHas( rtf, "Analysis | 16.00 | 16.00 |", "| 120.00 | 1920.00 |", "16 Stunden \\'e0 120.00 EUR", "Nettobetrag: 1920.00", "Gesamtbetrag: 2284.80" );
  }

  // ---- the newer invoice print-out (InvoicePrintOut.readAction): its commands from the invoice's view

  @Test
  public void thePrintOutsStandardLayoutsListEachLineWithHoursUnitPriceAndAmount() throws Exception {
    // The newer print-out's layouts must show the same line figures and sums as the view's
    // standard layouts.
    for ( String command : new String[] { "Print_NoLogo", "PrintInvoiceInternational", "PrintJCatalog", "PrintPhilotech", "PrintPhilotech2", "PrintPhilotech3", "PrintWPM", "PrintMettenmeier", "PrintCreditMettenmeier", "PrintCreditJCatalog" } ) {
      String rtf = print( command );
      assertHas( rtf, "Design | 10.00 | 10 |", "| 100.00 | 1000.00 |", "Programming | 20.00 | 20 |", "| 125.00 | 2500.00 |" );
      assertSums( rtf );
    }
  }

  @Test
  public void binzPerEmployeeListsTheLines() throws Exception {
    for ( String command : new String[] { "PrintBinzEmployee", "PrintBinzEmployeeNoLogo" } ) {
      String rtf = print( command );
      // This layout orders the columns as amount, hours, then text.
      assertHas( rtf, "| 1000.00 | 10.00 | Design |", "| 2500.00 | 20.00 | Programming |" );
      assertSums( rtf );
    }
  }

  @Test
  public void binzPerEmployeeListsTwoLinesOfTheSameNameEach() throws Exception {
    String twice = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-221 Description=Twice Project=Project/WEB" ) );
    String first = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + twice + " Description=Design Hours=10 AmountExternal=1000" ) );
    String second = RunningProgram.created( program.perform( "new InvoiceLine Invoice=" + twice + " Description=Design Hours=5 AmountExternal=500" ) );
    program.perform( "set " + twice + " InvoiceLines=[" + first + "," + second + "]" );
    // Two lines with the same description are both printed, and the net adds them: 1000 + 500 =
    // 1500.00.
    assertHas( print( twice, "PrintBinzEmployee" ), "| 1000.00 | 10.00 | Design", "| 500.00 | 5.00 | Design", "Nettobetrag: 1500.00" );
  }

  @Test
  public void jCatalogGroupsTheLinesAndCountsPersonDays() throws Exception {
    // One variable holds each print's text in turn, so a failure message shows the print that was
    // last checked.
    String rtf = null;
    // the grouped positions keep their hours
    for ( String command : new String[] { "PrintJCatalogGrouped", "PrintJCatalogGroupedPd" } ) {
      rtf = print( command );
      assertHas( rtf, "Design | 10.00 |", "| 100.00 | 1000.00 |", "Programming | 20.00 |", "| 125.00 | 2500.00 |" );
      assertSums( rtf );
    }
    // 10 hours at 8 hours a day (the branch calendar) are 1.25 days at 800.00
    rtf = print( "PrintJCatalogPd" );
    // The second line takes 20 / 8 = 2.50 days, at 2500 / 2.5 = 1000.00 a day. The third column
    // holds the days rounded: 1.25 gives 1 and 2.50 gives 3.
    assertHas( rtf, "Design | 1.25 | 1 |", "| 800.00 | 1000.00 |", "Programming | 2.50 | 3 |", "| 1000.00 | 2500.00 |" );
    assertSums( rtf );
  }

  @Test
  public void aCancellationPrintsTheAmountsNegative() throws Exception {
    for ( String command : new String[] { "PrintInvoiceCancel", "PrintInvoiceCancelNoLogo" } ) {
      String rtf = print( command );
      // A cancellation negates every amount and sum, down to the gross −4165.00.
      assertHas( rtf, "Design | 10.00 | 10 |", "| 100.00 | -1000.00 |", "| 125.00 | -2500.00 |", "Nettobetrag: -3500.00", "Gesamtbetrag: -4165.00" );
    }
  }

  @Test
  public void preventSumsTheLinesThatAreNoJobs() throws Exception {
    String rtf = print( "PrintPrevent" );
    // Neither line of the default invoice has a Source, so both count: 1000 + 2500 = 3500.00.
    assertHas( rtf, "SonstigeSumme: 3500.00 EUR" );
    assertSums( rtf );
  }

  @Test
  public void aCreditForCancellationNeedsACancelledInvoice() throws Exception {
    program.perform( "show " + invoice );
    View view = program.session.getCurrentView();
    // The command is handed to readAction directly with the current view and its document. The
    // invoice was never cancelled, so the only result expected is the dialog.
    InvoicePrintOut.readAction( view, view.getDocument(), new ActionEvent( view, 0, "PrintCreditCancel" ) );
    assertHas( program.perform( "view" ), "dialog: Credits can only be created for invoices which have been cancelled" );
  }

  /** The file the lines' print showed (its fileset view's file). */
  private static String printedFile( String... lines ) throws Exception {
    // The print runs through the console, and its output names the written file on a line of its
    // own.
    String printed = program.perform( lines );
    int at = printed.indexOf( "\n  file " );
    assertTrue( printed, at >= 0 );
    // The offset of 8 skips the line break, two spaces, "file" and a space, so the path runs from
    // there to the next line break.
    return new String( Files.readAllBytes( new File( printed.substring( at + 8, printed.indexOf( '\n', at + 1 ) ) ).toPath() ), StandardCharsets.ISO_8859_1 );
  }

  @Test
  public void theReminderReceiptTravelDocumentationAndPlanPrintsFillTheirTemplates() throws Exception {
    // The reminder is printed from a payment on the default invoice, so it shows that invoice's
    // key, lines and total.
    String payment = RunningProgram.created( program.perform( "new Payment Invoice=" + invoice ) );
    assertHas( printedFile( "show " + payment, "press PrintReminderHob" ), "Kunde: Acme Ltd\\par", "RechnungsSchluessel: R-200\\par",
        ":: Programming |   |   | 2500.00", "Gesamtbetrag: 4165.00\\par" );
    // A receipt of 100 net shows 119.00 gross, adding 19 %.
    String receipt = RunningProgram.created( program.perform( "new Receipt Receipt=B-7 Description=Taxi Amount=100 Project=Project/WEB" ) );
    assertHas( printedFile( "show " + receipt, "press ReceiptCost_Enoplan" ), "ProjektNummer: WEB\\par", "Bezeichnung: Taxi\\par",
        "BelegNetto: 100.00\\par", "BelegBrutto: 119.00\\par" );
    // The travel runs from 07:00 on one day to 18:29 on the next; its statement must show the
    // daily allowance of 24.00.
    String travel = RunningProgram.created( program.perform( "new Travel Project=Project/WEB Destination=Berlin TimeBegin=\"04.03.2024 07:00\" TimeEnd=\"05.03.2024 18:29\"" ) );
    assertHas( printedFile( "show " + travel, "press TravelCost_Enoplan" ), "ProjektNummer: WEB\\par", "Route: Berlin\\par",
        "ReiseBeginn: 04.03.2024 07:00\\par", "DailyAllowance |   |   |   |   | 24.00\\par" );
    // This print is HTML, with line breaks as br tags; the target hours of 16.00 are J1's
    // estimate.
    assertHas( printedFile( "show Project/WEB", "press Documentation" ), "Projekt: WEB<br>", "Ort: Berlin<br>", "SollStundenGesamt: 16.00<br>" );
    // The plan lists J1 with its employee, the calendar week of its planned begin, and its planned
    // period.
    assertHas( printedFile( "show Project/WEB", "press ICDProjectPlan" ), "ProjektName: Website\\par",
        "Analysis | Administrator | KW 5 2024 | 01.02.2024 - 28.02.2024 | 2.00 |" );
  }

  @Test
  public void theTravelStatementPrintsNoRowWithTheDateOrCostOfTheRowBefore() throws Exception {
    // The travel gets a dated hotel receipt and a taxi receipt. It also gets one drive of 600 km
    // with a cost and one of 100 km without.
    String travel = RunningProgram.created( program.perform( "new Travel Project=Project/WEB Destination=Rome TimeBegin=\"04.03.2024 07:00\" TimeEnd=\"05.03.2024 18:29\"" ) );
    String hotel = RunningProgram.created( program.perform( "new Receipt Travel=" + travel + " Receipt=B-8 Description=Hotel Amount=200 Date=04.03.2024" ) );
    String taxi = RunningProgram.created( program.perform( "new Receipt Travel=" + travel + " Receipt=B-9 Description=Taxi Amount=20" ) );
    String car = RunningProgram.created( program.perform( "new Drive Travel=" + travel + " LevelOld=1000 LevelNew=1600 Cost=Cost/Reisekosten" ) );
    String bus = RunningProgram.created( program.perform( "new Drive Travel=" + travel + " LevelOld=1600 LevelNew=1700" ) );
    // The taxi's cost and date are cleared after it is created, so its row must not repeat the
    // hotel row's date or cost.
    program.perform( "set " + taxi + " Cost=\"\" Date=\"\"", "set " + travel + " Receipts=[" + hotel + "," + taxi + "] Drives=[" + car + "," + bus + "]" );
    // The taxi row's date and cost cells stay empty. The second drive's row shows its own 1700 −
    // 1600 = 100 km.
    assertHas( printedFile( "show " + travel, "press TravelCost_Enoplan" ), "Receipt B-9 |   |   | 20.00 |", " | 04.03.2024 |   (100 km) |" );
  }

  @Test
  public void theDocumentationPrintsNoShareOfCostsThatAreNone() throws Exception {
    // With no work costs the total is 0.00, and both shares must print empty rather than as a
    // percentage.
    assertHas( printedFile( "show Project/WEB", "press Documentation" ), "ArbKostenGesamt: 0.00<br>", "ArbProzent: <br>", "ProjProzent: <br>" );
  }

  @Test
  public void aCustomerInvoicePrintsItsInvoicesWithTheirSum() throws Exception {
    // The customer invoice gathers the default invoice and J1's invoice.
    String customerInvoice = RunningProgram.created( program.perform( "new CustomerInvoice CustomerInvoice=K-1 Customer=Customer/1 Invoices=[" + invoice + "," + jobInvoice + "]" ) );
    program.perform( "show " + customerInvoice, "press PrintCustomerInvoice" );
    // The file is read by its fixed name rather than through print, so the folder is not emptied
    // first. The sums are 3500 + 1920 = 5420.00 net, 19 % tax of 1029.80, and 6449.80 in total.
    String rtf = new String( Files.readAllBytes( new File( invoices, "K-1_Kunden-Sammelrechnung.rtf" ).toPath() ), StandardCharsets.ISO_8859_1 );
    assertHas( rtf, "Kunde: Acme Ltd\\par", " | Website relaunch |  |  |  | 3500.00", " | Analysis |  |  |  | 1920.00",
        "Nettobetrag: 5420.00", "Mehrwertsteueraufschlag: 1029.80", "Gesamtbetrag: 6449.80" );
  }

}
