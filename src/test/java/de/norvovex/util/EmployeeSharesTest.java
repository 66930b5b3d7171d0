package de.norvovex.util;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The employees' shares of a billed invoice of 1600 (16 hours at 100), entered in the dialog the
 * invoice's action ModifyEmployeeShare opens: a share given as a percentage gets its amount, one
 * given as an amount its percentage.
 */
public class EmployeeSharesTest {

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    program.perform( "new Occupation Occupation=Development HourlyPrice=100 HourlyPriceInternal=40",
                     "new Project Project=SHOP Description=Shop ProjectBeginDatePlanning=03.06.2024 ProjectEndDatePlanning=28.06.2024 Active=Active",
                     "new Job Project=Project/SHOP Occupation=Occupation/Development Description=Design EstimatedTime=16",
                     "new Employee Employee=fred Name=Fred",
                     "new InvoiceHeader Project=Project/SHOP DateBegin=03.06.2024 DateEnd=28.06.2024",
                     "show InvoiceHeader/1", "press IncludeJobsPlan", "fill Entries=[Job/1]", "press IncludeJobsPlan" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void sharesGivenAsPercentageOrAmountAreSavedWithTheOther() throws Exception {
    // only a billed invoice has shares
    String printed = program.perform( "show InvoiceHeader/1", "press ModifyEmployeeShare", "view" );
    assertTrue( printed, printed.contains( "dialog: Employee shares may only be defined for billed invoices" ) );

    program.perform( "set InvoiceHeader/1 InvoiceStatus=Billed BillingPeriod=Monthly" );
    printed = program.perform( "show InvoiceHeader/1", "press ModifyEmployeeShare" );
    assertTrue( printed, printed.contains( "view EnterEmployeeShares_Dialog" ) );
    program.perform( "fill Employee_0=Employee/admin Percentage_0=75 Employee_1=Employee/fred AmountShare_1=400", "press Confirm" );
    String shares = program.perform( "list EmployeeShare" );
    assertTrue( shares, shares.contains( "//.:Default/EmployeeShare/1/admin  Percentage=75  AmountShare=1200" ) );
    assertTrue( shares, shares.contains( "//.:Default/EmployeeShare/1/fred  Percentage=25  AmountShare=400" ) );
    String invoice = program.perform( "show InvoiceHeader/1" );
    assertTrue( invoice, invoice.contains( "field EmployeeShare = [//.:Default/EmployeeShare/1/admin, //.:Default/EmployeeShare/1/fred]" ) );
  }

}
