/*
 * Drives one shared RunningProgram through console lines to check the listeners of travels,
 * drives, receipts, meals, project shares and per diems, as well as the printed travel sheets.
 * Before any test, start creates project TRIP and its subproject TRIP2, which most documents here
 * refer to. Helpers wrap the console: perform returns the output, create also asserts that a
 * document was created and returns its link, line picks one document's row from a list, and travel
 * makes a fresh Munich travel from 03.06.2024 08:00 to 05.06.2024 18:00. Sheets are checked by
 * finding the printed path of an .rtf file and reading it as ISO-8859-1 text.
 */
package de.norvovex.templates.application;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Travels and their parts made and changed on the console: drives (distance times the Config's
 * 0.30 per km), receipts (net and gross with 19 percent tax), meals (the Config's 11.20 a lunch) and
 * the projects' shares; each reaches the listener of its type and gets what it computes. They belong
 * to the top project TRIP and its subproject TRIP2. The travel's view prints its travel cost sheet.
 */
public class TravelListenersTest {

  /**
   * Shared by all tests; documents made in one test, such as fred or Consulting, remain for the
   * others.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // Planning dates of both projects cover all of 2024, the year the test travels use; TRIP2
    // names TRIP as its parent.
    program.perform( "new Project Project=TRIP Description=Trip ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024",
                     "new Project Project=TRIP2 Description=Trip2 ParentProject=Project/TRIP ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static String perform( String... lines ) throws Exception {
    return program.perform( lines );
  }

  /**
   * Fails right away when the output holds no "created ", so a rejected line shows its messages
   * instead of failing later on an empty link.
   */
  private static String create( String line ) throws Exception {
    String printed = perform( line );
    assertTrue( printed, printed.contains( "created " ) );
    return RunningProgram.created( printed );
  }

  /** The line "list <Type>" prints for the document. */
  private static String line( String type, String link ) throws Exception {
    String list = perform( "list " + type );
    // The link followed by two spaces marks the start of the document's row; the returned text
    // runs to that row's line end and holds entries such as "  CashUp=true".
    int at = list.indexOf( link + "  " );
    assertTrue( list, at >= 0 );
    return list.substring( at, list.indexOf( '\n', at ) );
  }

  /**
   * Each call creates a new travel, so the tests that use it share no drives, meals or project
   * parts.
   */
  private static String travel() throws Exception {
    return create( "new Travel Project=Project/TRIP Destination=Munich TimeBegin=\"03.06.2024 08:00\" TimeEnd=\"05.06.2024 18:00\"" );
  }

  @Test
  public void aTravelCountsItsNightsAndSumsItsDrivesAndReceipts() throws Exception {
    String travel = travel();
    // 1600 minus 1000 gives 600 km, at 0.30 per km the 180 TravelExpenses checked below.
    String drive = create( "new Drive Travel=" + travel + " LevelOld=1000 LevelNew=1600" );
    String receipt = create( "new Receipt Travel=" + travel + " Description=Hotel Amount=200" );

    // Links the drive and the receipt to the travel; the second line makes a travel ending in
    // 2099, which must be rejected.
    String printed = perform( "set " + travel + " Drives=" + drive + " Receipts=" + receipt,
                              "new Travel Destination=Rome TimeBegin=\"03.06.2099 08:00\" TimeEnd=\"05.06.2099 18:00\"" );

    // The travel takes the current user as employee; the totals below add catering 48, drive 180
    // and hotel 200 to 428.
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n" ) );
    // From the 3rd to the 5th of June the travel spans two nights.
    assertTrue( printed, printed.contains( "  NumberOvernightStay: 2\n" ) );
    // the shipped flat rate (Germany) as catering: 12 for the first and last day (16 and 18 hours), 24 for the day between
    assertTrue( printed, printed.contains( "  CateringExpenses: 48\n  TravelExpenses: 180\n  AccommadionExpenses: 200\n  Sum: 428\n" ) );
    assertTrue( printed, printed.contains( "TimeEnd (2): End of travel cannot be dated in the future" ) );
  }

  @Test
  public void theTravelCostSheetPrintsTheTravelsTimesOfDay() throws Exception {
    // Begin and end fall on different days, and the sheet must print each one's time of day.
    String travel = create( "new Travel Project=Project/TRIP Destination=Berlin TimeBegin=\"04.03.2024 07:00\" TimeEnd=\"05.03.2024 18:29\"" );

    // Opens the travel's view and presses TravelCost; the output names the generated .rtf after "
    // file ".
    String printed = perform( "show " + travel, "press TravelCost" );

    // Captures the path up to the line end; ISO-8859-1 maps each byte to one char, so the RTF can
    // be searched as text, where "\par" ends a paragraph.
    Matcher file = Pattern.compile( "\n  file (.*\\.rtf)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    String rtf = new String( Files.readAllBytes( Paths.get( file.group( 1 ) ) ), StandardCharsets.ISO_8859_1 );
    assertTrue( rtf, rtf.contains( "ReisebeginnUhrzeit: 07:00\\par" ) && rtf.contains( "ReiseendeUhrzeit: 18:29\\par" ) );
  }

  @Test
  public void theTravelCostSheetPrintsATravelWithoutBegin() throws Exception {
    // No TimeBegin is given; the sheet must still be produced and print the end time.
    String travel = create( "new Travel Project=Project/TRIP Destination=Hamburg TimeEnd=\"05.03.2024 18:29\"" );

    String printed = perform( "show " + travel, "press TravelCost" );

    Matcher file = Pattern.compile( "\n  file (.*\\.rtf)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    String rtf = new String( Files.readAllBytes( Paths.get( file.group( 1 ) ) ), StandardCharsets.ISO_8859_1 );
    assertTrue( rtf, rtf.contains( "ReiseendeUhrzeit: 18:29\\par" ) );
  }

  @Test
  public void aDriveTakesItsTravelAndCostsItsDistanceAndIsKeptOnceBilled() throws Exception {
    String travel = travel();

    // 1120 minus 1000 gives 120 km, at 0.30 per km an Amount of 36; project, begin, end and route
    // come from the travel.
    String printed = perform( "new Drive Travel=" + travel + " LevelOld=1000 LevelNew=1120" );
    String drive = RunningProgram.created( printed );
    // OnChange_Travel: the travel's project, times and destination; miles at the internal rate
    assertTrue( printed, printed.contains( "  Project: //.:Default/Project/TRIP\n" ) );
    assertTrue( printed, printed.contains( "  DriveBegin: 03.06.2024 08:00\n  DriveEnd: 05.06.2024 18:00\n" ) );
    assertTrue( printed, printed.contains( "  Route: Munich\n  Alternative: Miles\n" ) );
    assertTrue( printed, printed.contains( "  Distance: 120\n  Amount: 36\n" ) );

    // A drive whose new level 1100 lies below the old 1200 is rejected; the first drive is then
    // marked CashUp, after which its delete fails.
    printed = perform( "new Drive LevelOld=1200 LevelNew=1100", "set " + drive + " CashUp=true", "delete " + drive );
    assertTrue( printed, printed.contains( "LevelNew (2): Mileage at the end of drive cannot be smaller than that at begin of drive" ) );
    assertTrue( printed, printed.contains( "error: ApplicationException: This drive has already been invoiced and may not be deleted" ) );
  }

  @Test
  public void aDriveIsPaidOffInItsViewAndItsPassengerIsPrintedForTheCustomer() throws Exception {
    // BillingType=Tax must come back on the printed sheet as AbrechnungsartReise.
    String travel = create( "new Travel Project=Project/TRIP Destination=Bremen TimeBegin=\"02.09.2024 08:00\" TimeEnd=\"02.09.2024 18:00\" BillingType=Tax" );
    String drive = create( "new Drive Travel=" + travel + " LevelOld=1000 LevelNew=1120 PassengerName=\"Ann Lee\" PassengerNumber=1" );

    // Pressing NegatePaidOffState in the drive's view turns its paid-off flag on, as the Drive
    // list row then shows.
    perform( "show " + drive, "press NegatePaidOffState", "close" );
    assertTrue( line( "Drive", drive ).contains( "  PayedOffDrive=true" ) );

    // Runs the external travel print for September 2024, which covers the 02.09.2024 travel:
    // searching first, then perform, which writes the .rtf.
    String printed = perform( "action de.norvovex.util.PrintTravelsExternalViewStarter", "fill Start=01.09.2024 End=30.09.2024",
                              "press searching", "press perform" );
    Matcher file = Pattern.compile( "\n  file (.*\\.rtf)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    String rtf = new String( Files.readAllBytes( Paths.get( file.group( 1 ) ) ), StandardCharsets.ISO_8859_1 );
    assertTrue( rtf, rtf.contains( "Mitfahrer: Ann Lee\\par" ) && rtf.contains( "MitfahrerAnzahl: 1\\par" ) );
    // the billing lines are printed for a project that names no destinations left unbilled
    assertTrue( rtf, rtf.contains( "AbrechnungsartReise: Tax\\par" ) );
  }

  @Test
  public void aReceiptGetsItsGrossFromTheNetAmountAndTheOtherWayRound() throws Exception {
    // Only the net amount is given; ValueAddedTax defaults to Full, and 100 at 19 percent gives
    // 119.
    String printed = perform( "new Receipt Description=Taxi Amount=100" );
    String receipt = RunningProgram.created( printed );
    assertTrue( printed, printed.contains( "  ValueAddedTax: //.:Default/ValueAddedTax/Full\n  Amount: 100\n  AmountTotal: 119\n" ) );

    // Setting the gross instead works backwards: 238 divided by 1.19 gives a net of 200.
    printed = perform( "set " + receipt + " AmountTotal=238" );
    assertTrue( printed, printed.contains( "  Amount: 200\n  AmountTotal: 238\n" ) );
  }

  @Test
  public void aMealCostsTheConfigsRateAndTakesTheTravelsLastDay() throws Exception {
    String travel = travel();

    // Two lunches at 11.20 give 22.4; the meal's Date is the travel's end, 05.06.2024 18:00.
    String printed = perform( "new Food Travel=" + travel + " FoodCost=Lunch Number=2" );

    assertTrue( printed, printed.contains( "  Date: 05.06.2024 18:00\n  FoodCost: Lunch\n  Number: 2\n  Amount: 22.4\n" ) );
  }

  @Test
  public void mealsWorthMoreThanTheDailyRatesLeaveNoCatering() throws Exception {
    String travel = travel();

    // The two trailing spaces in the checked text make the row match only a value of exactly 0.
    perform( "new Food Travel=" + travel + " FoodCost=Lunch Number=5" );

    // five lunches (56) exceed the daily rates of 48: the rates are deducted, not nothing
    assertTrue( line( "Travel", travel ).contains( "  CateringExpenses=0  " ) );
  }

  @Test
  public void theProjectsSharesOfATravelReachAtMostHundredPercentAndBillTheTravelTogether() throws Exception {
    String travel = travel();
    String first = create( "new TravelProjectPart Travel=" + travel + " Project=Project/TRIP Percentage=60" );

    // 60 plus 50 makes 110, over 100, so this share is rejected; 60 plus 40 makes exactly 100 and
    // is accepted.
    String printed = perform( "new TravelProjectPart Travel=" + travel + " Project=Project/TRIP2 Percentage=50" );
    assertTrue( printed, printed.contains( "Percentage (2): The sum of percentages for the travel parts may not exceed 100%" ) );
    String second = create( "new TravelProjectPart Travel=" + travel + " Project=Project/TRIP2 Percentage=40" );

    // With only the first share cashed up the travel stays false; once both are, the travel
    // becomes true.
    perform( "set " + first + " CashUp=true" );
    assertTrue( line( "Travel", travel ).contains( "  CashUp=false" ) );
    perform( "set " + second + " CashUp=true" );
    assertTrue( line( "Travel", travel ).contains( "  CashUp=true" ) );
  }

  @Test
  public void aPerDiemIsTheUsersAndOnlyOnTheirOwnJob() throws Exception {
    // The first job names no Employee and counts as admin's own, since the per diem on it is
    // accepted for admin.
    perform( "new Occupation Occupation=Consulting", "new Employee Employee=fred Login=fred Name=Fred" );
    String own = create( "new Job Project=Project/TRIP Occupation=Occupation/Consulting Description=Visit EstimatedTime=8" );
    String freds = create( "new Job Project=Project/TRIP Occupation=Occupation/Consulting Description=Audit EstimatedTime=8 Employee=Employee/fred" );

    // The per diem on fred's job is rejected; the one on the own job takes admin as employee and
    // gets a date.
    String printed = perform( "new PerDiem Job=" + freds + " Amount=24", "new PerDiem Job=" + own + " Amount=24" );
    assertTrue( printed, printed.contains( "Job (2): Job is not a job of this Employee" ) );
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n  Date: " ) );
    assertTrue( printed, printed.contains( "  Job: " + own + "\n  Amount: 24\n" ) );
  }

  @Test
  public void aProjectsShareOfATravelShownTakesTheTravelsEmployee() throws Exception {
    String travel = travel();
    String part = create( "new TravelProjectPart Travel=" + travel + " Project=Project/TRIP Percentage=10" );

    // Showing the share prints its fields; Employee is filled from the travel's employee.
    String printed = perform( "show " + part, "close" );
    assertTrue( printed, printed.contains( "view TravelProjectPart of " + part + "\n  field Travel = " + travel
      + "\n  field Project = //.:Default/Project/TRIP\n  field Employee = //.:Default/Employee/admin\n" ) );

    // a share opened before it names its travel is shown too, without an employee
    printed = perform( "open TravelProjectPart Project=Project/TRIP Percentage=10", "close" );
    // Opening a share without a Travel still shows the view, with Travel and Employee left empty
    // rather than raising an error.
    assertTrue( printed, printed.contains( "view TravelProjectPart\n  field Travel = \n  field Project = //.:Default/Project/TRIP\n  field Employee = \n" ) );
  }

}
