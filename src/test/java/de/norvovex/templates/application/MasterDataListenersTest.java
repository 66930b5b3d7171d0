/*
 * Drives one running program through console command lines and checks what customers, contacts,
 * employees, contracts, vehicles, invoices, accounts, addresses, actions, units, messages and
 * letters compute or refuse. The program is started once for all tests and stopped after them, so
 * the tests share one datastore and see each other's documents. Most checks are substrings or
 * regular expressions over the printed text; a few tests change a customization document or an
 * account straight through the program's session, and set the customization back in a finally
 * block so later tests see it unchanged. The letter tests find the path of the written file in the
 * output and read the file itself.
 */
package de.norvovex.templates.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

/**
 * Customers, contacts, employees and their contracts made and changed on the console: each reaches
 * the listener of its type (templates.application.ActionListener_<Type>) and gets what it computes
 * or is refused with the program's message.
 */
public class MasterDataListenersTest {

  /**
   * Shared by every test: set in start and stopped in stop.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    // Unlike the cost tests, no project is made at start; the tests that need one make their own.
    program = new RunningProgram();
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
  public void aCustomerTakesTheConfigsDefaultsAndOnlyASupplierIsASubcontractor() throws Exception {
    // The first is a customer marked as subcontractor and is refused; the second is a supplier and
    // is created.
    String printed = perform( "new Customer Customer1=Initech Category=Customer Subcontractor=true",
                              "new Customer Customer1=Vandelay Category=Supplier Subcontractor=true" );

    assertTrue( printed, printed.contains( "error: DatastoreException: Document Customer is not valid: Validity 2; Subcontractor (2): "
      + "Contact which is not of the category \"Supplier\" can't have an entry in field Subcontractor" ) );
    // The refused customer is not saved, so its name is never printed as a field.
    assertFalse( printed, printed.contains( "Customer1: Initech" ) );
    // AfterCreate: the country and the currency of the Config, the date of creation
    assertTrue( printed, printed.contains( "  Customer1: Vandelay\n  Category: Supplier\n  Country: Germany\n" ) );
    assertTrue( printed, printed.contains( "  Currency: //.:Default/Currency/Euro\n" ) );
    assertTrue( printed, printed.contains( "  DateCreation: " ) );
  }

  @Test
  public void aNewContactTakesTheAddressAndNumbersOfItsCustomer() throws Exception {
    // The quotes keep the space in Main St 1 within one value.
    String customer = RunningProgram.created( perform(
      "new Customer Customer1=Acme Category=Customer Address=\"Main St 1\" PostalCode=10115 City=Berlin PhoneNumber=030123" ) );

    String printed = perform( "new Contact ContactName=Smith Customer=" + customer + " PhoneNumber=0170999" );

    // The contact takes address, postal code, city and category from the customer but keeps the
    // phone number it was given.
    assertTrue( printed, printed.contains( "  ContactName: Smith\n  Customer: " + customer + "\n  Category: Customer\n  Address: Main St 1\n"
      + "  PostalCode: 10115\n  City: Berlin\n  Country: Germany\n  PhoneNumber: 0170999\n" ) );
  }

  @Test
  public void aNewContactIsInItsCustomersContactsWhichTheCustomerPassesItsAddressTo() throws Exception {
    String customer = RunningProgram.created( perform( "new Customer Customer1=Hooli City=Berlin" ) );
    String smith = RunningProgram.created( perform( "new Contact ContactName=Smith Customer=" + customer ) );
    String jones = RunningProgram.created( perform( "new Contact ContactName=Jones Customer=" + customer ) );

    // Changes only the customer's city, then copies the customer's address to its contacts and
    // lists them, one contact per line.
    String printed = perform( "set " + customer + " City=Hamburg", "show " + customer, "press PassAddressToContact", "close", "list Contact" );

    // Both contacts are in the customer's Contacts, in the order they were made.
    assertTrue( printed, printed.contains( "  Contacts: [" + smith + ", " + jones + "]\n" ) );
    for( String contact : new String[] { smith, jones } ) {
      // Cuts out the one line that starts with this contact's link, so each city check applies to
      // that contact alone.
      String line = printed.substring( printed.indexOf( contact + "  " ), printed.indexOf( '\n', printed.indexOf( contact + "  " ) ) );
      assertTrue( line, line.contains( "  City=Hamburg" ) );
    }
  }

  @Test
  public void aCustomersContactsOfTheSameNameAreAllOffered() throws Exception {
    String customer = RunningProgram.created( perform( "new Customer Customer1=Initech" ) );
    String first = RunningProgram.created( perform( "new Contact ContactName=Miller Customer=" + customer ) );
    // A second contact with the same name, so both must be told apart in the choices.
    String second = RunningProgram.created( perform( "new Contact ContactName=Miller Customer=" + customer ) );

    // Opening a contract for the customer and asking for contacts must offer both links.
    String printed = perform( "open Contract Name=Care Customer=" + customer, "choices Contact", "close" );
    assertTrue( printed, printed.contains( "\"" + first + "\"" ) && printed.contains( "\"" + second + "\"" ) );
  }

  @Test
  public void aCustomersOccupationIsMadeFromAnActiveOccupation() throws Exception {
    // One active and one inactive occupation, so the offer shows which ones are allowed.
    perform( "new Occupation Occupation=QA HourlyPrice=90 HourlyPriceInternal=35 ActiveOccupation=true",
      "new Occupation Occupation=Retired HourlyPrice=50 ActiveOccupation=false" );
    String customer = RunningProgram.created( perform( "new Customer Customer1=Hooli" ) );

    // the start's migration made the shipped occupation active
    String printed = perform( "show " + customer, "press MakeCustomerwiseOccupation" );
    // The occupation shipped with the program is offered.
    assertTrue( printed, printed.contains( "  //.:Default/Occupation/Allgemeine T\u00e4tigkeit  " ) );
    // The inactive occupation is not offered.
    assertFalse( printed, printed.contains( "Occupation/Retired" ) );
    // Picks QA, generates, saves and closes the three views; the listed result carries QA's two
    // hourly prices, 90 and 35.
    printed = perform( "fill Entries=[Occupation/QA]", "press GenerateCustomerwiseOccupation", "press Save", "close", "close", "close",
      "list CustomerwiseOccupation" );
    assertTrue( printed, printed.contains( "  Customer=" + customer + "  Occupation=//.:Default/Occupation/QA  HourlyPrice=90  HourlyPriceInternal=35\n" ) );
  }

  @Test
  public void anEmployeeIsCheckedAgainstTheLicenceAndTheOtherEmployees() throws Exception {
    String printed = perform( "new Employee Employee=bob Login=bob FirstName=Bob Name=Builder" );
    // AfterCreate: a fixed employee from today, in the Config's country
    assertTrue( printed, printed.contains( "created //.:Default/Employee/bob\n" ) );
    assertTrue( printed, printed.contains( "  Status: Fixed\n" ) );
    assertTrue( printed, printed.contains( "  Country: Germany\n" ) );

    // one licence: the user admin is the one active employee
    printed = perform( "new Employee Employee=carl Login=carl Name=Carl Active=true" );
    // The two messages come from the same refused save and are printed together.
    assertTrue( printed, printed.contains( "error: DatastoreException: Document Employee is not valid: Validity 2; Employee (2): "
      + "The number of active users exceeds the number of user lincenses to this program" ) );

    // Dave reuses bob's login and has an email without an at sign; erin repeats bob's first and
    // last name; bob's holidays are set to 120.
    printed = perform( "new Employee Employee=dave Login=bob Name=Dave Email=dave.example.com",
                       "new Employee Employee=erin Login=erin FirstName=Bob Name=Builder",
                       "set Employee/bob Holiday=120" );
    // Both failures of one refused employee are printed in one message, joined by a semicolon.
    assertTrue( printed, printed.contains( "Login (2): The chosen login is already in use by another user; "
      + "Email (2): The email address entered is not valid" ) );
    assertTrue( printed, printed.contains( "Name (2): There already exists an employee using that name: Bob Builder" ) );
    assertTrue( printed, printed.contains( "Holiday (2): The number of holidays per year is implausible" ) );
    // no login is no login in use
    assertTrue( perform( "new Employee Employee=gus Name=Gus" ).contains( "created //.:Default/Employee/gus\n" ) );
    // None of the refused employees was saved.
    String employees = perform( "list Employee" );
    assertFalse( employees, employees.contains( "Employee/carl" ) || employees.contains( "Employee/dave" ) || employees.contains( "Employee/erin" ) );
  }

  @Test
  public void anEmployeeContractSumsTheSalaryAndMayNotOverlapAnother() throws Exception {
    // 50000 + 5000 + 1000 + 2000 + 3000 + 9000 = 70000 a year, and 70000 / 14 salaries = 5000 a
    // month.
    String printed = perform( "new Employee Employee=fred Login=fred Name=Fred",
                              "new EmployeeContract Employee=Employee/fred ContractBegin=01.01.2024 YearlyVacation=30 BaseSalary=50000 Royalty=5000 "
                                + "ExtraGrant=1000 Insurances=2000 CompanyCar=3000 SocialSecurity=9000 NumberYearlySalaries=14" );

    assertTrue( printed, printed.contains( "  YearlySalary: 70000\n  MonthlySalary: 5000\n" ) );

    // The first overlaps the open-ended 2024 contract, the second ends before it begins, and the
    // third has more than 365 vacation days.
    printed = perform( "new EmployeeContract Employee=Employee/fred ContractBegin=01.06.2024 YearlyVacation=30",
                       "new EmployeeContract Employee=Employee/fred ContractBegin=01.06.2023 ContractEnd=01.01.2023 YearlyVacation=30",
                       "new EmployeeContract Employee=Employee/fred ContractBegin=01.01.2025 YearlyVacation=400" );
    assertTrue( printed, printed.contains( "ContractBegin (2): Contract overlaps with other Contract(s) for this employee" ) );
    assertTrue( printed, printed.contains( "ContractBegin (2): Begin and End of Contract in wrong order" ) );
    assertTrue( printed, printed.contains( "YearlyVacation (2): No values greater then 365 are allowed for a year" ) );
  }

  @Test
  public void aVehicleIsTheUsersAndIsDueForInspectionThreeYearsAfterItsRegistration() throws Exception {
    // Both inspection dates are three years after the registration: 15.05.2020 becomes 15.05.2023.
    String printed = perform( "new Vehicle Kennzeichen=B-XY-1 Erstzulassung=15.05.2020" );

    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n" ) );
    assertTrue( printed, printed.contains( "  ASUDate: 15.05.2023" ) );
    assertTrue( printed, printed.contains( "  TUEVDate: 15.05.2023" ) );
  }

  @Test
  public void aCustomerInvoiceHasAnInvoiceOfTheCustomersActiveProjectAndOnceSplitItsCollectiveInvoiceIncludesTheParts() throws Exception {
    String customer = RunningProgram.created( perform( "new Customer Customer1=Globex Category=Customer CustomerNumber=10001" ) );
    String other = RunningProgram.created( perform( "new Customer Customer1=Umbrella Category=Customer CustomerNumber=10002" ) );
    String account = RunningProgram.created( perform( "new Account Account=8400 Description=Erloese" ) );
    perform( "new Project Project=GLOBEX Description=Globex ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024 Active=Active Customer="
      + customer + " EarningsAccount=" + account );
    // The customer's active project gives the first invoice, number 1 in this datastore.
    String printed = perform( "show " + customer, "press CreateCustomerInvoice" );
    assertTrue( printed, printed.matches( "(?s).*field Invoices = \\[//.:Default/InvoiceHeader/1\\]\n.*" ) );

    // Two recipients share the project 60 to 40.
    String first = RunningProgram.created( perform( "new InvoiceRecipient Project=//.:Default/Project/GLOBEX Customer=" + customer + " Percentage=60" ) );
    String second = RunningProgram.created( perform( "new InvoiceRecipient Project=//.:Default/Project/GLOBEX Customer=" + other + " Percentage=40" ) );
    // One invoice line of 1000 is added to invoice 1, which is then split between the recipients.
    perform( "set Project/GLOBEX InvoiceRecipients=[" + first + "," + second + "]", "new InvoiceLine Invoice=InvoiceHeader/1 Hours=10 AmountExternal=1000",
             "show InvoiceHeader/1", "press SplitInvoice" );
    // Including all invoices into collective invoice 1 bills both parts.
    printed = perform( "show CollectiveInvoice/1", "press IncludeAllInvoices", "list InvoiceHeader" );
    // (?s) lets .* run across lines, while [^\n]* keeps the status and the amount on the same
    // listed line: 60 percent of 1000 is 600.
    assertTrue( printed, printed.matches( "(?s).*CollectiveInvoice=//.:Default/CollectiveInvoice/1  Customer=" + customer + "  [^\\n]*InvoiceStatus=Billed  [^\\n]*InvoiceAmount=600 .*" ) );
    assertTrue( printed, printed.matches( "(?s).*CollectiveInvoice=//.:Default/CollectiveInvoice/1  Customer=" + other + "  [^\\n]*InvoiceStatus=Billed  [^\\n]*InvoiceAmount=400 .*" ) );
  }

  @Test
  public void anAddressLiesInTheConfigsCountry() throws Exception {
    String printed = perform( "new Address Street=Hauptstr.1 City=Berlin" );

    assertTrue( printed, printed.contains( "  Country: Germany\n" ) );
  }

  @Test
  public void anAccountsParentCanBeCleared() throws Exception {
    // Clearing the parent with an empty quoted value must print no error.
    String printed = perform( "open Account Account=9100", "fill ParentAccount=\"\"", "close" );

    assertFalse( printed, printed.contains( "error:" ) );
  }

  /** An account that is refused as the system account leaves the system account as it is. */
  @Test
  public void anAccountRefusedAsTheSystemAccountLeavesTheSystemAccount() throws Exception {
    // SYS1 is the system account before the refused change.
    perform( "new Account Account=SYS1 SystemAccount=true", "new Account Account=SYS2" );
    // A customization flag is switched on through the session so the account's save is checked
    // under it.
    Document customization = program.session.getComponentOfType( Projectile.class ).getCustomization( "Projectile" );
    customization.setValue( "CommerzbankRelease", true );
    try {
      // SYS2 is changed straight in the session, past the console, so save's result can be read.
      Document account = program.session.getDocument( new DocumentLink( "//.:Default/Account/SYS2" ) );
      account.setValue( "SystemAccount", true );
      account.setValue( "Currency", new DocumentLink( "//.:Default/Currency/Franc" ) );
      // save(false) returns false: the change is refused.
      assertFalse( account.save( false ) );
    }
    finally {
      customization.setValue( "CommerzbankRelease", false );
    }
    String printed = perform( "list Account" );
    // SYS1 is still listed as the system account.
    assertTrue( printed, printed.matches( "(?s).*//.:Default/Account/SYS1  [^\\n]*  SystemAccount=true\n.*" ) );
  }

  @Test
  public void aCustomerHasOneBillingAddressWhereTheCustomizationSaysSo() throws Exception {
    String customer = RunningProgram.created( perform( "new Customer Customer1=Billco" ) );
    Document customization = program.session.getComponentOfType( Projectile.class ).getCustomization( "Projectile" );
    // Allows only one billing address per customer until the finally block turns it off.
    customization.setValue( "OnlyOneAccountingAddress", true );
    try {
      // The second billing address is refused; a delivery address for the same customer is still
      // allowed.
      String printed = perform( "new Address Customer=" + customer + " AddressType=Fakturaanschrift",
                                "new Address Customer=" + customer + " AddressType=Fakturaanschrift",
                                "new Address Customer=" + customer + " AddressType=Lieferanschrift" );
      assertTrue( printed, printed.contains( "error: DatastoreException: Document Address is not valid: Validity 2; AddressType (2): "
        + "Only one document of this type is allowed for one customer" ) );
      assertTrue( printed, printed.contains( "AddressType: Lieferanschrift" ) );
    }
    finally {
      // Turned off again even when an assertion fails, so other tests keep the default.
      customization.setValue( "OnlyOneAccountingAddress", false );
    }
  }

  @Test
  public void anActionIsTheUsersAndCannotBeDoneBeforeItIsDue() throws Exception {
    // The first action is done before it is due and is refused; the second is created.
    String printed = perform( "new Action Date=10.06.2099 WhenDone=01.06.2099 Note=Call",
                              "new Action Date=10.06.2099 Note=Call" );

    assertTrue( printed, printed.contains( "WhenDone (2): Date of completion of action must be after the day when the action is due" ) );
    // The due date gets a time of 00:00, and a new action is not checked.
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n  Date: 10.06.2099 00:00\n" ) && printed.contains( "  Checked: false\n" ) );
  }

  @Test
  public void aPresentIsDatedToday() throws Exception {
    String printed = perform( "new Present Description=Wine" );

    // Uses the same dd.MM.yyyy pattern the program prints dates with.
    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    assertTrue( printed, printed.contains( "  Date: " + today + "\n" ) );
  }

  @Test
  public void aUnitNeedsAManagerAndBecomesItsEmployeesUnit() throws Exception {
    // Sales has no manager and is refused; Dev has admin as manager and is created.
    String printed = perform( "new Unit Unit=Sales", "new Unit Unit=Dev UnitManagers=[Employee/admin] UnitMembers=[]" );

    assertTrue( printed, printed.contains( "UnitManagers (2): Units require at least one UnitManager" ) );
    assertTrue( printed, printed.contains( "created //.:Default/Unit/Dev\n" ) );
    // Admin, Dev's manager, now has Dev as its unit.
    assertTrue( perform( "list Employee" ).contains( "Unit=[//.:Default/Unit/Dev]" ) );
  }

  @Test
  public void aMessageIsSentByTheUserNow() throws Exception {
    String printed = perform( "new Message Subject=Hello" );

    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    assertTrue( printed, printed.contains( "  Date: " + today ) );
    assertTrue( printed, printed.contains( "  SenderRecipient: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void aContactsLetterAddressesItByGenderAndIsNamedByItsNumber() throws Exception {
    // With gender, first name and number set, the letter's salutation and file name can both be
    // checked.
    String contact = RunningProgram.created( perform( "new Contact ContactName=Miller ContactFirstName=Ann Gender=Female Number=K-7" ) );

    // The letter is written to a file named after the contact's number, and the output prints its
    // path.
    String printed = perform( "show " + contact, "press PrintLetter", "close", "close" );
    // Group 1 holds the path from the printed file line.
    Matcher file = Pattern.compile( "\n  file (.*Letter_K-7\\.rtf)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    // Read as ISO-8859-1, one character per byte.
    String letter = new String( Files.readAllBytes( Paths.get( file.group( 1 ) ) ), StandardCharsets.ISO_8859_1 );
    // \\par is a literal RTF paragraph mark after the name line.
    assertTrue( letter, letter.contains( "Name: Female Ann Miller\\par" ) );
  }

  @Test
  public void aContactsLetterWithoutGenderOrTitleNamesItByItsNamesOnly() throws Exception {
    String contact = RunningProgram.created( perform( "new Contact ContactName=Stone ContactFirstName=Bob Number=K-8" ) );

    String printed = perform( "show " + contact, "press PrintLetter", "close", "close" );
    Matcher file = Pattern.compile( "\n  file (.*Letter_K-8\\.rtf)\n" ).matcher( printed );
    assertTrue( printed, file.find() );
    String letter = new String( Files.readAllBytes( Paths.get( file.group( 1 ) ) ), StandardCharsets.ISO_8859_1 );
    // Without gender or title the name line holds only the first and last names.
    assertTrue( letter, letter.contains( " Bob Stone\\par" ) );
    // No missing value shows up as the text null in the letter.
    assertFalse( letter, letter.contains( "null" ) );
  }

}
