/*
 * Drives one running program through console command lines and checks what the cost types compute
 * or refuse, as seen in the printed text: tax and gross amounts, period-cost totals and shares,
 * order sums, item-sheet prices, cost-center percentages and budget-limit checks. The program is
 * started once before all tests and stopped after them, so every test works on the same datastore
 * and sees the documents earlier tests made. Each test sends its lines through perform, takes the
 * link of a new document with RunningProgram.created, and asserts substrings of the output, which
 * is also the failure message.
 */
package de.norvovex.templates.application;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * Cost types, direct costs and period costs made and changed on the console reach the listeners of
 * their types: the tax of the Config's country (19 percent), net and gross amounts, a period cost
 * shared out to projects. The costs belong to the top project COST.
 */
public class CostListenersTest {

  /**
   * Shared by every test: set in start and stopped in stop.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // The project every cost here refers to as Project/COST; its planning period is what a new
    // budget limit is expected to copy as DateBegin and DateEnd.
    program.perform( "new Project Project=COST Description=Cost ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Sends all lines, in order, to the one program and returns everything they printed as one
   * string.
   */
  private static String perform( String... lines ) throws Exception {
    return program.perform( lines );
  }

  @Test
  public void aCostTypeTakesTheCountrysTaxAndTheProjectCostsAreKept() throws Exception {
    // All three lines run in one call, so the printed text holds the new cost type, the refused
    // delete and a list that still shows the kept cost type.
    String printed = perform( "new Cost Cost=Software", "delete Cost/Projektkosten", "list Cost" );

    assertTrue( printed, printed.contains( "created //.:Default/Cost/Software\n  Cost: Software\n  ValueAddedTax: //.:Default/ValueAddedTax/Full\n" ) );
    assertTrue( printed, printed.contains( "error: ApplicationException: This cost type is vital for the function of projectile and must not be deleted" ) );
    assertTrue( printed, printed.contains( "//.:Default/Cost/Projektkosten" ) );
  }

  @Test
  public void aDirectCostGetsItsGrossFromTheNetAmountAndTheOtherWayRoundAndIsKeptOnceBilled() throws Exception {
    String printed = perform( "new DirectCost Project=Project/COST Description=Licence Amount=100" );
    // Takes the link of the document named in the printed "created" line, for use in later
    // commands.
    String cost = RunningProgram.created( printed );
    // AfterCreate: the user's cost of today in the Config's currency, not billed
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n" ) );
    // A net amount of 100 at the 19 percent tax gives the gross 119.
    assertTrue( printed, printed.contains( "  Currency: //.:Default/Currency/Euro\n  ValueAddedTax: //.:Default/ValueAddedTax/Full\n"
      + "  Amount: 100\n  AmountTotal: 119\n  CashUp: false\n" ) );

    // Setting the gross works back to the net: 238 / 1.19 = 200. CashUp=true then marks the cost
    // as billed, which makes the following delete fail.
    printed = perform( "set " + cost + " AmountTotal=238", "set " + cost + " CashUp=true", "delete " + cost );
    assertTrue( printed, printed.contains( "  Amount: 200\n  AmountTotal: 238\n" ) );
    assertTrue( printed, printed.contains( "error: ApplicationException: This direct cost has already been invoiced and may not be deleted: 'Licence'" ) );
  }

  @Test
  public void aNewDirectCostsJobsAreThoseOfTheProjectFilledIn() throws Exception {
    // COST2 is a subproject of COST, and each project gets one job, so the offered jobs show which
    // project they were taken from.
    perform( "new Project Project=COST2 Description=Cost2 ParentProject=Project/COST ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
    String setup = RunningProgram.created( perform( "new Job Project=Project/COST Description=Setup EstimatedTime=8" ) );
    String support = RunningProgram.created( perform( "new Job Project=Project/COST2 Description=Support EstimatedTime=8" ) );

    // OnConfirm_Project: the subproject's job only, the job of the project it was opened with dropped
    String printed = perform( "open DirectCost Project=Project/COST", "fill Job=" + setup, "fill Project=Project/COST2", "choices Job", "view" );
    // The support job is the one quoted choice right before the view line, and the setup job is
    // not offered at all.
    assertTrue( printed, printed.contains( "\n  \"" + support + "\"\nview DirectCost\n" ) && !printed.contains( "\"" + setup + "\"" ) );
    // Changing the project empties the job that was filled in before.
    assertTrue( printed, printed.contains( "  field Project = //.:Default/Project/COST2\n  field Job = \n" ) );
    // With the project cleared, no job is offered.
    printed = perform( "fill Project=\"\"", "choices Job", "close" );
    assertTrue( printed, !printed.contains( "Job/" ) );
  }

  @Test
  public void aPeriodCostIsSharedOutToItsProjectsPositions() throws Exception {
    // Monthly over a whole year, so the total counts twelve periods.
    String printed = perform( "new PeriodCosts Description=Rent DateBegin=01.01.2024 DateEnd=31.12.2024 Amount=1000 Period=Monthly CounterAccount=Account/1000" );
    String periodCost = RunningProgram.created( printed );
    // gross each month, and the total over the twelve months
    assertTrue( printed, printed.contains( "  Amount: 1000\n  AmountTotal: 1190\n  Total: 14280\n" ) );

    String position = RunningProgram.created( perform( "new PeriodCostPosition PeriodCost=" + periodCost + " Project=Project/COST PercentPart=25" ) );
    // The position must be in the period cost's list for an amount change to reach it.
    perform( "set " + periodCost + " PeriodCostPositions=" + position );

    // The new amount gives 2380 gross and 2380 × 12 = 28560; the position's 25 percent is 500 net
    // and 500 × 1.19 = 595 gross.
    printed = perform( "set " + periodCost + " Amount=2000", "list PeriodCostPosition" );
    assertTrue( printed, printed.contains( "  Amount: 2000\n  AmountTotal: 2380\n  Total: 28560\n" ) );
    // OnChange_Amount: the position's part of the new amount, gross with the tax
    assertTrue( printed, printed.contains( "PercentPart=25  AmountPart=500  AmountPartTotal=595" ) );
  }

  @Test
  public void aCostUnitIsTheUsersFromItsCreation() throws Exception {
    String printed = program.perform( "new CostUnit CostUnit=K1" );

    // Uses the same dd.MM.yyyy pattern the program prints dates with.
    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    assertTrue( printed, printed.contains( "  DateCreation: " + today ) );
    assertTrue( printed, printed.contains( "  Responsible: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void anOrderLineIsPricedByItsItemAndTheOrderSumsItsLines() throws Exception {
    String item = RunningProgram.created( program.perform( "new Item Description=Server PurchasePrice=1500 SellingPrice=2000" ) );
    // The first order has a begin date without an end and is refused; only the second is created,
    // so created picks up that one.
    String printed = program.perform( "new OrderHeader Description=Servers DateBegin=01.01.2024", "new OrderHeader Description=Servers" );
    assertTrue( printed, printed.contains( "DateBegin (2): If the begin of the foreign invoice is set, so has to be the end and vice versa" ) );
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n  OrderDate: " ) );
    assertTrue( printed, printed.contains( "  OrderStatus: Open\n" ) );
    String order = RunningProgram.created( printed );

    printed = program.perform( "new OrderLine Order=" + order + " Item=" + item + " NumberItem=2" );
    String line = RunningProgram.created( printed );
    // The line is priced by the purchase price, not the selling price: 2 × 1500 = 3000.
    assertTrue( printed, printed.contains( "  Description: Server\n  AmountInternal: 3000\n" ) );
    // Once the line is in the order, changing it to 3 items makes the order sum 3 × 1500 = 4500.
    program.perform( "set " + order + " OrderLines=[" + line + "]", "set " + line + " NumberItem=3" );

    printed = program.perform( "list OrderHeader" );
    assertTrue( printed, printed.contains( "OrderAmount=4500" ) );
  }

  @Test
  public void anItemSheetCostsItsItemsSellingPriceTimesTheNumberAndIsKeptOnceInvoiced() throws Exception {
    String item = RunningProgram.created( program.perform( "new Item Description=Cable PurchasePrice=5 SellingPrice=8" ) );
    // The selling price is copied from the item and multiplied by the number: 3 × 8 = 24.
    String printed = program.perform( "new ItemSheet Project=Project/COST Item=" + item + " Number=3" );
    String sheet = RunningProgram.created( printed );
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n" ) );
    assertTrue( printed, printed.contains( "  Number: 3\n  SellingPrice: 8\n  AmountTotal: 24\n  CashUp: false\n  Status: Not Included\n" ) );

    // After CashUp=true the sheet counts as invoiced, so the change of number is refused.
    printed = program.perform( "set " + sheet + " CashUp=true", "set " + sheet + " Number=4" );
    assertTrue( printed, printed.contains( "AmountTotal (2): This item sheet has already been invoiced and may not be altered" ) );
  }

  @Test
  public void theCostCentersOfAProjectShareAtMostHundredPercent() throws Exception {
    program.perform( "new CostCenter CostCenter=61 Description=Sales", "new CostCenter CostCenter=62 Description=Dev" );
    // 60 percent is saved; adding 50 would make 110 and is refused; 40 makes exactly 100 and is
    // saved.
    String printed = program.perform( "new ProjectwiseCostCenter Project=//.:Default/Project/COST CostCenter=//.:Default/CostCenter/61 Percentage=60",
                                      "new ProjectwiseCostCenter Project=//.:Default/Project/COST CostCenter=//.:Default/CostCenter/62 Percentage=50",
                                      "new ProjectwiseCostCenter Project=//.:Default/Project/COST CostCenter=//.:Default/CostCenter/62 Percentage=40" );

    assertTrue( printed, printed.contains( "Percentage (2): The sum of percentages for the costcenters for this project may not exceed 100%" ) );
    // The third entry, with 40 percent, is the one that was created.
    assertTrue( printed, printed.contains( "  CostCenter: //.:Default/CostCenter/62\n  Percentage: 40\n" ) );
  }

  @Test
  public void aBudgetLimitTakesItsProjectsPeriodAndItsAgreementsNeedADateAndAnEmployee() throws Exception {
    // The first has a secondary value but no secondary date or employee and is refused; the second
    // is created and takes COST's period.
    String printed = program.perform( "new BudgetLimit Project=Project/COST InternalJobCostsSecondary=1000",
                                      "new BudgetLimit Project=Project/COST InternalJobCosts=1000" );

    assertTrue( printed, printed.contains( "DateSecondary (2): When one of the secondary values is set secondary date must be set as well; "
      + "EmployeeSecondary (2): When one of the secondary values is set secondary employee must be set as well" ) );
    assertTrue( printed, printed.contains( "  DateBegin: 01.01.2024\n  DateEnd: 31.12.2024\n  InternalJobCosts: 1000\n" ) );
    assertTrue( printed, printed.contains( "  EmployeePrimary: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void aNewPeriodCostCopiesItsSupplierItsNoteAndItsPositions() throws Exception {
    String supplier = RunningProgram.created( perform( "new Customer Customer1=Landlord" ) );
    // The supplier is a Customer document.
    String periodCost = RunningProgram.created( perform( "new PeriodCosts Description=Office DateBegin=01.01.2024 DateEnd=31.12.2024 "
      + "Amount=500 Period=Monthly Supplier=" + supplier + " Note=Rent" ) );
    perform( "new PeriodCostPosition PeriodCost=" + periodCost + " Project=Project/COST PercentPart=100" );

    // Shows the period cost and opens the view of its copy, which is printed last.
    String printed = perform( "show " + periodCost, "press NewPeriodCost" );
    // the copy's view is the last shown: its supplier, its note, and a copy of the position in its list
    String copy = printed.substring( printed.lastIndexOf( "view PeriodCosts of " ) ).split( "[ \n]" )[3];
    // Closes the copy's view and then the original's.
    perform( "close", "close" );
    // The copy is a new document that got the original's supplier.
    assertTrue( printed, !copy.equals( periodCost ) && printed.contains( "  field Supplier = " + supplier + "\n" ) );
    assertTrue( printed, printed.contains( "  field Note = Rent\n" ) );
    printed = perform( "list PeriodCostPosition" );
    // The copied position points to the copy and keeps its 100 percent.
    assertTrue( printed, printed.contains( "PeriodCost=" + copy + "  PercentPart=100" ) );
  }

  /** A row of the distribution left incomplete is not saved, and its percentage does not make the saved ones add up. */
  @Test
  public void aPeriodCostsIncompleteRowDoesNotCountTowardTheHundredPercent() throws Exception {
    String periodCost = RunningProgram.created( perform( "new PeriodCosts Description=Lease DateBegin=01.01.2024 DateEnd=31.12.2024 "
      + "Amount=1200 Period=Monthly CounterAccount=Account/1000" ) );
    // Makes two cost centers for the rows, then opens the distribution of the shown period cost.
    perform( "new CostCenter CostCenter=S100", "new CostCenter CostCenter=S200", "show " + periodCost, "press AutomaticDistributionPercentage" );
    // the second row has no cost type
    String printed = perform( "fill CostCenter_0=CostCenter/S100 PercentPart_0=60 Cost_0=Cost/Projektkosten CostCenter_1=CostCenter/S200 PercentPart_1=40",
                              "press Save", "close", "close" );

    // Only the complete 60 percent row is saved, so the saved positions fall short of 100 and the
    // dialog says so.
    assertTrue( printed, printed.contains( "dialog: The overall percentage of the positions does not add up to 100%" ) );
    // The saved row takes 60 percent of 1200: 720.
    assertTrue( perform( "list PeriodCostPosition" ).contains( "PeriodCost=" + periodCost + "  PercentPart=60  AmountPart=720" ) );
  }

}
