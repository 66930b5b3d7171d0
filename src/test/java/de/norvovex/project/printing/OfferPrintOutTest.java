/*
 * Tests offer printing by starting one RunningProgram, creating a customer, an account, a project
 * with a phase, jobs and several offers, then pressing print commands in a document's view and
 * checking the text of the one file written into the invoices folder. print empties that folder
 * before each press, so each check reads exactly the file that press wrote, and printWorkbook
 * reads that file as an Excel workbook instead of as text. The program and the offer references
 * are static and shared, so settings and documents a test adds, such as KindOfService on Job/J1 or
 * the project team, stay for the tests run after it.
 */
package de.norvovex.project.printing;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Offer printing from the offer's view (views.ActionListener_OfferHeader, its Print commands): each
 * customer layout (OfferPrintOut and the PrintOffer_* layouts it hands on to) fills the RTF offer
 * template with the offer's own lines and sums.
 */
public class OfferPrintOutTest {

  /**
   * Started once in start and used by every test. All commands go through its perform, which
   * returns the text that is later put into assertion messages.
   */
  private static RunningProgram program;
  /**
   * The folder named as InvoicePath on the system document, so every layout writes its file here;
   * print requires exactly one file in it after a press.
   */
  private static File invoices;
  /**
   * Reference of the offer A-100 as returned by RunningProgram.created; it is used both in "show"
   * commands and as the Offer value of new lines.
   */
  private static String offer;
  /** An offer of the job J1 (16 hours at 120.00, as a Consultant). */
  private static String jobOffer;
  /** An offer of the job J2 of the project's phase PH1 (8 hours at 120.00). */
  private static String phaseOffer;

  /**
   * Builds all shared data once. The order matters: InvoicePath is set before any print, the
   * account exists before the project names it, each offer header exists before the lines that
   * name it, and a header's line list is set only after its lines are created.
   */
  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    invoices = new File( program.folder, "invoices" );
    Projectile projectile = program.session.getComponentOfType( Projectile.class );
    projectile.getSystemDocument().setValue( "InvoicePath", invoices.getPath() );

    program.perform( "new Customer Customer1=\"Acme Ltd\" City=Berlin Address=\"Main Street 1\" PostalCode=10115" );
    // The reference returned by created is passed on as the EarningsAccount of the project.
    String account = RunningProgram.created( program.perform( "new Account Account=8400 Description=Erloese" ) );
    program.perform( "new Project Project=WEB Description=Website Customer=Customer/1 External=true PaymentPeriod=30 EarningsAccount=" + account + " ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    offer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-100 Description=\"Website relaunch\" Project=Project/WEB" ) );
    // A-100's lines are gathered as DocumentLink values in a Collection and set on the header
    // document, which is then saved; the later offers use a "set ... OfferLines=[...]" command to
    // the same end.
    Collection lines = new Collection( program.session );
    // Design has 10 hours for 1000.00, so the layouts print 100.00 as its unit price; Programming,
    // 20 hours for 2500.00, gives 125.00.
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new OfferLine Offer=" + offer + " Description=Design Hours=10 AmountExternal=1000" ) ) ) ) );
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new OfferLine Offer=" + offer + " Description=Programming Hours=20 AmountExternal=2500" ) ) ) ) );
    Document header = program.session.getDocument( new DocumentLink( offer ) );
    header.setValue( "OfferLines", new Value( lines ) );
    header.save( true );

    // The occupation Consultant is the key by which the Soltrx, EMDS, NoLogo and grouping layouts
    // sum the job lines.
    String occupation = RunningProgram.created( program.perform( "new Occupation Occupation=Consultant HourlyPrice=120" ) );
    // J1 is 16 hours at 120.00, which is the 1920.00 of the job offer's line.
    program.perform( "new Job Job=J1 Description=Analysis Project=Project/WEB Employee=Employee/admin Occupation=" + occupation + " EstimatedTime=16 ExternalPrice=120 BeginDatePlanning=2024-02-01 EndDatePlanning=2024-02-28" );
    program.perform( "set Project/WEB Jobs=[Job/J1]" );
    // a phase (subproject) of the project with the job J2 (8 hours at 120.00), offered on its own
    program.perform( "new Project Project=PH1 Description=\"Phase 1\" ParentProject=Project/WEB ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-06-30",
        "new Job Job=J2 Description=Concept Project=Project/PH1 Employee=Employee/admin Occupation=" + occupation + " EstimatedTime=8 ExternalPrice=120 BeginDatePlanning=2024-03-01 EndDatePlanning=2024-03-28",
        "set Project/PH1 Jobs=[Job/J2]", "set Project/WEB Subprojects=[Project/PH1]" );
    // This offer's project is WEB, but its one line comes from J2 of the phase: 8 hours at 120.00
    // make 960.00.
    phaseOffer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-102 Description=Concept Project=Project/WEB" ) );
    String phaseLine = RunningProgram.created( program.perform( "new OfferLine Offer=" + phaseOffer + " Source=Job/J2 Description=Concept Hours=8 AmountExternal=960" ) );
    program.perform( "set " + phaseOffer + " OfferLines=[" + phaseLine + "]" );
    // Both responsible employees are set here, which PrintRealtech checks before it prints; A-100
    // has neither.
    jobOffer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-101 Description=Analysis Project=Project/WEB ResponsibleEmployee1=Employee/admin ResponsibleEmployee2=Employee/admin" ) );
    // A new Collection, so the lines of A-100 are not added to this offer.
    lines = new Collection( program.session );
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new OfferLine Offer=" + jobOffer + " Source=Job/J1 Description=Analysis Hours=16 AmountExternal=1920" ) ) ) ) );
    header = program.session.getDocument( new DocumentLink( jobOffer ) );
    header.setValue( "OfferLines", new Value( lines ) );
    header.save( true );
  }

  /** Presses the print command in the view of the offer A-100; the file it wrote. */
  private static String print( String command ) throws Exception {
    return print( offer, command );
  }

  /** Presses the print command in the offer's view, then performs the lines that follow (a dialog's); the file written. */
  private static String print( String offer, String command, String... then ) throws Exception {
    // Old files are deleted first so the single file found afterwards is the one this press wrote.
    File[] old = invoices.listFiles();
    for ( int i = 0; old != null && i < old.length; i++ ) {
      old[i].delete();
    }
    // The output of showing and pressing is kept as the message of the assertion below, so a
    // failed print shows what the program answered.
    String printed = program.perform( "show " + offer, "press " + command );
    // Dialog lines run after the press and before the folder is listed, so a file written when the
    // dialog's OK is pressed is counted.
    printed += program.perform( then );
    File[] written = invoices.listFiles();
    assertTrue( printed, written != null && written.length == 1 );
    // ISO-8859-1 turns each byte into one char, so the file's text can be searched with contains
    // without a decoding error.
    return new String( Files.readAllBytes( written[0].toPath() ), StandardCharsets.ISO_8859_1 );
  }

  /** Presses the command that writes a workbook; its rows, each as its cells joined by " | ". */
  private static String printWorkbook( String command ) throws Exception {
    // The string print returns is not needed; print has already checked that exactly one file is
    // in the folder, which is the one opened below.
    print( offer, command );
    StringBuilder text = new StringBuilder();
    try ( HSSFWorkbook book = new HSSFWorkbook( new FileInputStream( invoices.listFiles()[0] ) ) ) {
      // Each row of the first sheet becomes one line; DataFormatter gives the cell as displayed,
      // so numbers appear as 1000 rather than 1000.00. Every cell, the last included, is followed
      // by " | ", which is why expected parts end with it.
      for ( Row row : book.getSheetAt( 0 ) ) {
        for ( Cell cell : row ) {
          text.append( new DataFormatter().formatCellValue( cell ) ).append( " | " );
        }
        text.append( "\n" );
      }
    }
    return text.toString();
  }

  /**
   * Each part must occur as a substring; the message names the missing part and shows the whole
   * text.
   */
  private static void assertHas( String text, String... parts ) {
    for ( String part : parts ) {
      assertTrue( "no " + part + " in\n" + text, text.contains( part ) );
    }
  }

  /** The sums every layout prints: net, tax rate and amount, total. */
  private static void assertSums( String rtf ) {
    // For A-100: 1000.00 + 2500.00 = 3500.00 net, 19 % of that is 665.00, and 3500.00 + 665.00 =
    // 4165.00.
    assertHas( rtf, "Nettobetrag: 3500.00", "MwSt: 19", "Mehrwertsteueraufschlag: 665.00", "Gesamtbetrag: 4165.00" );
  }

  @Test
  public void theStandardLayoutsListEachLineWithHoursUnitPriceAndAmount() throws Exception {
    // Each command is printed on its own, since print clears the folder before every press.
    for ( String command : new String[] { "Print", "PrintKaemmerer", "PrintBinz", "PrintBinzNoLogo" } ) {
      String rtf = print( command );
      assertHas( rtf, "01 | 10.00 |", "Design | 100.00 | 1000.00", "02 | 20.00 |", "Programming | 125.00 | 2500.00" );
      assertSums( rtf );
    }
  }

  @Test
  public void efiportListsEachLineWithItsAmount() throws Exception {
    String rtf = print( "PrintEfiport" );
    assertHas( rtf, "Design", "1000.00", "Programming", "2500.00" );
    assertSums( rtf );
  }

  @Test
  public void atelierListsFreeLinesAsProductionCostsWithTheirTotal() throws Exception {
    String rtf = print( "PrintAtelier" );
    // The free lines are lettered in order: Design is A., Programming B.
    assertHas( rtf, "PRODUKTIONSKOSTEN", "A. | Design | 1000.00 EUR", "B. | Programming | 2500.00 EUR",
        "Produktionskosten gesamt  | 3500.00 EUR" );
    assertSums( rtf );
  }

  @Test
  public void hobListsEachLineAsAPositionWithItsDetail() throws Exception {
    String rtf = print( "PrintHOB" );
    // "\\b" in the Java string is the RTF control word \b, so the position number and heading are
    // checked as bold text.
    assertHas( rtf, "\\b 1.0 | \\b Design", "| Design | 18 | 10.0 Stk. | 100.00/Stk. | 1000.00", "\\b 2.0 | \\b Programming" );
    assertSums( rtf );
  }

  @Test
  public void hobAndPrevionListTheLinesOfAnOfferWithoutAProject() throws Exception {
    // An offer with no Project, to show that the HOB and Previon layouts still find its lines.
    String loose = RunningProgram.created( program.perform( "new OfferHeader Offer=A-104 Description=Consulting" ) );
    String line = RunningProgram.created( program.perform( "new OfferLine Offer=" + loose + " Description=Consulting Hours=4 AmountExternal=400" ) );
    program.perform( "set " + loose + " OfferLines=[" + line + "]" );
    assertHas( print( loose, "PrintHOB" ), "\\b 1.0 | \\b Consulting", "| Consulting | 18 | 4.0 Stk. | 100.00/Stk. | 400.00" );
    assertHas( print( loose, "PrintPrevion" ), "Fremdleistungen | 400.00" );
  }

  @Test
  public void previonSumsTheLinesByCost() throws Exception {
    String rtf = print( "PrintPrevion" );
    // Both lines of A-100 have no Source, and they appear as one "Fremdleistungen" sum: 1000.00 +
    // 2500.00 = 3500.00.
    assertHas( rtf, "Fremdleistungen | 3500.00" );
    assertSums( rtf );
  }

  @Test
  public void lauerAndIhfListTheLinesAsActivitiesWithTheirSum() throws Exception {
    for ( String command : new String[] { "PrintLauer", "PrintIHF" } ) {
      String rtf = print( command );
      assertHas( rtf, "Design |  | EUR 1000.00 | 1000.00", "Programming |  | EUR 2500.00 | 2500.00", "TaetigkeitenSumme: 3500.00" );
      assertSums( rtf );
    }
  }

  @Test
  public void anOfferInACurrencyWithoutARateIsPrintedInTheDefaultCurrency() throws Exception {
    // A currency is created for the sub project without any exchange rate.
    program.perform( "new Currency Currency=Dollar PrintConstant=USD CurrencyPrecision=2",
        "new Project Project=US Description=\"US rollout\" ParentProject=Project/WEB Currency=Currency/Dollar ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-06-30" );
    String dollarOffer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-105 Description=Rollout Project=Project/US" ) );
    String line = RunningProgram.created( program.perform( "new OfferLine Offer=" + dollarOffer + " Description=Rollout Hours=10 AmountExternal=1000" ) );
    program.perform( "set " + dollarOffer + " OfferLines=[" + line + "]" );
    // there is no rate from EUR to USD, so the amounts stay in EUR and say so
    for ( String command : new String[] { "Print", "PrintLauer", "PrintIHF" } ) {
      assertHas( print( dollarOffer, command ), "Waehrung: EUR", "Nettobetrag: 1000.00" );
    }
  }

  @Test
  public void oewListsEachLineUnderItsOwnHeading() throws Exception {
    String rtf = print( "PrintOEW" );
    assertHas( rtf, "\\b Design", "1.1 | 10.00", "Design | 100.00 | 1000.00", "2.1 | 20.00", "Programming | 125.00 | 2500.00" );
    assertSums( rtf );
  }

  /**
   * Two lines from the same job under one project heading: 1200.00 + 600.00 = 1800.00 as the
   * heading's sum, positions 1.1 and 1.2, and 1200.00 / 10 hours = 120.00 as unit price.
   */
  @Test
  public void oewListsTwoLinesOfTheSameTextUnderTheirProjectEach() throws Exception {
    String twice = RunningProgram.created( program.perform( "new OfferHeader Offer=A-106 Description=Twice Project=Project/WEB" ) );
    String first = RunningProgram.created( program.perform( "new OfferLine Offer=" + twice + " Source=Job/J1 Description=Analysis Hours=10 AmountExternal=1200" ) );
    String second = RunningProgram.created( program.perform( "new OfferLine Offer=" + twice + " Source=Job/J1 Description=Analysis Hours=5 AmountExternal=600" ) );
    program.perform( "set " + twice + " OfferLines=[" + first + "," + second + "]" );
    assertHas( print( twice, "PrintOEW" ), "\\b Website |   | \\b 1800.00", "1.1 | 10.00", "| 120.00 | 1200.00 |", "1.2 | 5.00", "| 120.00 | 600.00 |" );
  }

  @Test
  public void oewsWorkbookListsEachLineUnderItsOwnHeading() throws Exception {
    String xls = printWorkbook( "PrintOEW_XLS" );
    assertHas( xls, "A-100 | ", "Design | 10 | 100 | 1000 | ", "Programming | 20 | 125 | 2500 | ", "Nettobetrag | 3500 | ", "Gesamtbetrag | 4165 | " );
  }

  @Test
  public void sigmaListsTheLinesAndItsSumLayoutOneSumOfThem() throws Exception {
    String rtf = print( "PrintSigma" );
    assertHas( rtf, "Design | 100.00 | 1000.00", "Programming | 125.00 | 2500.00" );
    assertSums( rtf );
    // The second print empties the folder again, so this text is only the sum layout's.
    rtf = print( "PrintSigmaSum" );
    assertHas( rtf, "Summe der Leistungen |  | 3500.00" );
    assertSums( rtf );
  }

  @Test
  public void netCologneListsTheLinesAndTheCustomerAsTheWholeRecipient() throws Exception {
    String rtf = print( "PrintNetCologne" );
    assertHas( rtf, "Design", "1000.00", "Programming", "2500.00", "| Acme Ltd | 100.00 | 3500.00", "EmpfaengerPreisSumme: 3500.00" );
    assertSums( rtf );
  }

  @Test
  public void netCologneGroupsAJobLineByItsKindOfService() throws Exception {
    // This KindOfService stays on J1 for the tests that run later.
    program.perform( "set Job/J1 KindOfService=Beratung" );
    assertHas( print( jobOffer, "PrintNetCologne" ), "Beratung" );
  }

  @Test
  public void theProjectsSheetsFillTheirTemplates() throws Exception {
    // The team stays set for later tests; these prints are pressed in the project's view, not an
    // offer's, and write into the same folder.
    program.perform( "set Project/WEB ProjectTeam=[Employee/admin]" );
    assertHas( print( "Project/WEB", "PrintStammblatt_IHF" ), "ProjektBezeichnung: Website", "Kunde: Acme Ltd" );
    assertHas( print( "Project/WEB", "PrintMasterData_SKI" ), "ProjektSchluessel: WEB", "Manager1: Administrator" );
    assertHas( print( "Project/WEB", "PrintEffortSheet" ), "Berater: Administrator", "| Analysis | 2.00 |" );
    // DeliverySheet is checked only by the answer of the press, which names the file; print is not
    // used, so the folder is not checked.
    assertHas( program.perform( "show Project/WEB", "press DeliverySheet" ), "Bestellungen_WEB.rtf" );
  }

  @Test
  public void morelogsListsTheLinesInOneText() throws Exception {
    String rtf = print( "PrintMorelogs" );
    // "\\tab" is the RTF tab control word that separates description, currency and amount in one
    // text.
    assertHas( rtf, "Design \\tab EUR  \\tab 1000.00", "Programming \\tab EUR  \\tab 2500.00" );
    assertHas( rtf, "Nettobetrag: 3500.00", "Gesamtbetrag: 4165.00" );
  }

  @Test
  public void enoplanPrintsTheSumsOnly() throws Exception {
    String rtf = print( "PrintEnoplan" );
    // Enoplan must print no line description, only the sums.
    assertTrue( rtf, !rtf.contains( "Design" ) );
    assertSums( rtf );
  }

  @Test
  public void realtechNeedsBothResponsibleEmployeesThenListsTheJobLines() throws Exception {
    // A-100 has no responsible employees, so pressing gives the message, read through "view",
    // instead of a file.
    String printed = program.perform( "show " + offer, "press PrintRealtech", "view" );
    assertHas( printed, "Both responsible employees have to be set" );

    String rtf = print( jobOffer, "PrintRealtech" );
    // One line of 16 hours at 120.00 gives 1920.00 net; with 19 % tax that is 1920.00 × 1.19 =
    // 2284.80.
    assertHas( rtf, "01 | 16.00 |", "Analysis | 120.00 | 1920.00", "SummeStunden: 16.00", "Nettobetrag: 1920.00", "Gesamtbetrag: 2284.80" );
  }

  @Test
  public void soltrxEmdsAndNoLogoSumTheJobLinesByOccupation() throws Exception {
    for ( String command : new String[] { "PrintSoltrx", "PrintEMDS", "PrintNoLogo" } ) {
      String rtf = print( jobOffer, command );
      // 16 hours at 9 hours a day are 1.78 days at 1080.00 a day
      assertHas( rtf, "Consultant | 1080.00 | 1.78 | 1920.00", "ZSummeBetrag: 1920.00", "Nettobetrag: 1920.00", "Gesamtbetrag: 2284.80" );
    }
  }

  @Test
  public void kaemmererNamesTheJobsEmployeeForEffortProjects() throws Exception {
    // For a line that comes from a job, Kaemmerer prints the job's employee and the project
    // description where A-100's lines have none.
    String rtf = print( jobOffer, "PrintKaemmerer" );
    assertHas( rtf, "01 | 16.00 |", "| Administrator | Website | 120.00 | 1920.00" );
  }

  @Test
  public void mzListsTheProjectsJobsInTheOfferWithManDaysAndPrice() throws Exception {
    String rtf = print( jobOffer, "PrintMZ" );
    // 16 hours are 2 man days (8 hours)
    assertHas( rtf, "Analysis\\cell", "2 MT \\cell", "1920.00\\cell", "Nettobetrag: 1920.00", "Gesamtbetrag: 2284.80" );
  }

  @Test
  public void mzPrintsAnOfferWithoutAProject() throws Exception {
    String loose = RunningProgram.created( program.perform( "new OfferHeader Offer=A-107 Description=Training" ) );
    String line = RunningProgram.created( program.perform( "new OfferLine Offer=" + loose + " Description=Training Hours=4 AmountExternal=400" ) );
    program.perform( "set " + loose + " OfferLines=[" + line + "]" );
    // Only the net sum is checked; the point is that MZ prints an offer with no project.
    assertHas( print( loose, "PrintMZ" ), "Nettobetrag: 400.00" );
  }

  @Test
  public void icdListsThePhasesWithTheirJobsAndPrices() throws Exception {
    // PrintICD in the Projectile customization makes the plain Print command use the ICD layout.
    Document customization = program.session.getComponentOfType( Projectile.class ).getCustomization( "Projectile" );
    customization.setValue( "PrintICD", true );
    try {
      String rtf = print( phaseOffer, "Print" );
      assertHas( rtf, "AngebotsNummer: A-102", "1. Phase \"Phase 1\"", "Concept\\cell", "960.00}" );
    }
    finally {
      // Reset in finally so the tests that press Print after this one get the standard layout even
      // when an assertion above fails.
      customization.setValue( "PrintICD", false );
    }
  }

  @Test
  public void anOfferOfAPhaseNamesItsPartnerContactAndItsDepartmentIfAny() throws Exception {
    // The contact belongs to the customer; the first print is made before it has a department, so
    // that field is printed empty.
    String contact = RunningProgram.created( program.perform( "new Contact ContactName=Meier ContactFirstName=Ute Customer=Customer/1" ) );
    program.perform( "set Project/PH1 PartnerContact=" + contact );
    String partnerOffer = RunningProgram.created( program.perform( "new OfferHeader Offer=A-103 Description=Support Project=Project/PH1" ) );
    assertHas( print( partnerOffer, "Print" ), "LeiterAuftraggeber: Ute Meier\\par", "LeiterAuftraggeberAbteilung: \\par" );
    // After the contact gets a department, the same offer is printed again and now names it.
    program.perform( "set " + contact + " Department=Einkauf" );
    assertHas( print( partnerOffer, "Print" ), "LeiterAuftraggeberAbteilung: Einkauf\\par" );
  }

  @Test
  public void theIhfFaxAndTheRealtechLetterAndCoverNameTheOfferItsProjectAndCustomer() throws Exception {
    for ( String command : new String[] { "PrintIHF_FAX", "PrintLetterRealtech", "PrintCoverRealtech" } ) {
      String rtf = print( jobOffer, command );
      assertHas( rtf, "A-101", "Analysis", "ProjektBezeichnung: Website", "Kunde: Acme Ltd", "PLZ: 10115", "Ort: Berlin" );
    }
  }

  @Test
  public void theGroupingDialogsPrintTheLinesGroupedByOccupation() throws Exception {
    // the dialog offers the server's grouping options from the start
    String choices = program.perform( "show " + jobOffer, "press PrintGroupingDialog", "choices GroupingOption", "press Cancel" );
    // The dialog lists each option on its own line, indented by two spaces and quoted, in this
    // order; Cancel closes it before the loop below opens it again.
    assertTrue( choices, choices.contains( "  \"No grouping\"\n  \"According to employee\"\n  \"According to occupation\"\n" ) );
    for ( String command : new String[] { "PrintGroupingDialog", "PrintEffortGroupingDialog", "PrintGroupingDialogRealtech" } ) {
      // The option is filled and OK pressed as the lines after the press, so print finds the file
      // written after the dialog closes.
      String rtf = print( jobOffer, command, "fill GroupingOption=\"According to occupation\"", "press OK" );
      assertHas( rtf, "01 | 16.00 |", "| Consultant | 120.00 | 1920.00 |", "Nettobetrag: 1920.00", "Gesamtbetrag: 2284.80" );
    }
  }

}
