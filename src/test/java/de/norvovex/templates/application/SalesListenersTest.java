/*
 * Drives one shared RunningProgram through console lines and checks the sales documents'
 * listeners: their sums, defaults, dialogs and refusals. start() creates the customer Acme and the
 * top project SALES once; tests then make headers, lines and payments on SALES or on subprojects
 * of it, and read the results from printed fields or "list" rows. create() makes one document and
 * fails the test at once if nothing was created, so later links are never empty. Documents stay
 * between tests, so rows are found by full link or by a regex tied to one row.
 */
package de.norvovex.templates.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infodesire.v20.document.Document;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

/**
 * Offers, confirmations, invoices, payments, credit notes and foreign invoices made and changed on
 * the console: each reaches the listener of its type and gets the sums it computes (the lines' net
 * amounts, with the Config's country's tax of 19 percent) or is refused with the program's message.
 * All belong to the one top project SALES of the customer Acme.
 */
public class SalesListenersTest {

  /**
   * Shared by all tests; documents made by one test remain for the following ones.
   */
  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    // Acme is the first customer made, and later tests refer to it as Customer/1.
    program = new RunningProgram();
    program.perform( "new Customer Customer1=Acme Category=Customer",
                     "new Project Project=SALES Description=Sales ProjectBeginDatePlanning=01.01.2024 ProjectEndDatePlanning=31.12.2024" );
  }

  @AfterClass
  public static void stop() {
    // Runs once after all tests of the class.
    program.stop();
  }

  /**
   * Passes any number of console lines and returns what they printed.
   */
  private static String perform( String... lines ) throws Exception {
    return program.perform( lines );
  }

  /**
   * Runs a single line; the assertion makes a refused creation fail with its output before
   * created() is asked for a link.
   */
  private static String create( String line ) throws Exception {
    String printed = perform( line );
    assertTrue( printed, printed.contains( "created " ) );
    return RunningProgram.created( printed );
  }

  @Test
  public void anOfferSumsItsLinesAndTheProjectViewMakesOffersOfExternalProjectsOnly() throws Exception {
    // The header is created without lines; its lines are made next and set on it together.
    String offer = create( "new OfferHeader Project=Project/SALES Description=Shop" );
    String design = create( "new OfferLine Offer=" + offer + " Description=Design Hours=10 AmountExternal=1000" );
    // 500.554 has more digits than the currency keeps, which shows the rounding in the sum.
    String build = create( "new OfferLine Offer=" + offer + " Description=Build Hours=5 AmountExternal=500.554" );

    // Setting the comma-separated links as OfferLines makes the listener compute the sums.
    String printed = perform( "set " + offer + " OfferLines=" + design + "," + build );
    // AfterCreate: the user's offer, not yet made, with the tax of the Config's country
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n" ) );
    assertTrue( printed, printed.contains( "  OfferStatus: No Offer\n  ValueAddedTax: //.:Default/ValueAddedTax/Full\n" ) );
    // each line rounded to the currency's precision
    assertTrue( printed, printed.contains( "  Amount: 1500.55\n  OfferTotal: 1785.6545\n" ) );

    // a changed line saves its offer again
    perform( "set " + design + " AmountExternal=1200" );
    // With Design at 1200 the sum is 1200 + 500.55 = 1700.55, and with tax 2023.6545.
    assertTrue( perform( "list OfferHeader" ).contains( "Amount=1700.55  OfferTotal=2023.6545" ) );

    // SALES is not external yet, so NewOffer shows a dialog instead of a view.
    printed = perform( "show Project/SALES", "press NewOffer", "view" );
    assertTrue( printed, printed.contains( "dialog: Offers may only be created for external projects" ) );
    // An earnings account, needed together with a customer and a payment period when the project
    // becomes external.
    String account = RunningProgram.created( perform( "new Account Account=8400 Description=Erloese" ) );
    // Now external, SALES opens the offer view on NewOffer.
    printed = perform( "set Project/SALES External=true Customer=Customer/1 PaymentPeriod=30 EarningsAccount=" + account, "show Project/SALES", "press NewOffer" );
    assertTrue( printed, printed.contains( "view OfferHeader\n" ) );
    // The new offer's Project is preset to SALES.
    assertTrue( printed, printed.contains( "  field Project = //.:Default/Project/SALES\n" ) );
  }

  @Test
  public void anOfferTakesItsSurchargeAsALineAndTheCopyOfTheCancelledOfferLinksBackToIt() throws Exception {
    String account = create( "new Account Account=8410 Description=Erloese" );
    // SHOP is external from the start, so offers on it can be included and cancelled.
    perform( "new Project Project=SHOP Description=Shop ParentProject=Project/SALES External=true Customer=Customer/1 PaymentPeriod=30 EarningsAccount=" + account );
    String offer = create( "new OfferHeader Project=Project/SHOP ResponsibleEmployee1=Employee/admin ResponsibleEmployee2=Employee/admin" );
    perform( "new OfferLine Offer=" + offer + " Description=Design Hours=10 AmountExternal=1000" );

    // A 10 percent surcharge is saved on the offer and then added as a line through
    // AddOfferSurchargePosition.
    String printed = perform( "show " + offer, "fill SumProjectSurcharges=10", "press Save", "press AddOfferSurchargePosition", "press OK", "list OfferLine" );
    // After the line is added, the surcharge field is empty again.
    assertTrue( printed, printed.contains( "  field SumProjectSurcharges = \n" ) );
    // 10 percent of the 1000 line is 100, stored as a line sourced from the customer.
    assertTrue( printed, printed.contains( "Offer=" + offer + "  Description=10.00 % surcharge  Source=//.:Default/Customer/1  AmountInternal=100  AmountExternal=100" ) );

    // The offer is included, then cancelled; declining with No is followed by
    // NewFromCancelledOffer, which opens a copy.
    printed = perform( "show " + offer, "press IncludeOffer", "press CancelOffer", "press No", "press NewFromCancelledOffer" );
    // The copy's OriginalOffer links the cancelled offer.
    assertTrue( printed, printed.contains( "  field OriginalOffer = " + offer + "\n" ) );
    printed = perform( "press RemoveLinkToOriginalOffer", "view" );
    // RemoveLinkToOriginalOffer empties that field.
    assertTrue( printed, printed.contains( "  field OriginalOffer = \n" ) );
  }

  @Test
  public void includingAnOfferCancelsTheOtherIncludedOffersOnlyAndKeepsADraft() throws Exception {
    perform( "new Project Project=OFFERS Description=Offers ParentProject=Project/SALES" );
    // Both responsible employees are given to each offer, which lets IncludeOffer proceed.
    String both = " Project=Project/OFFERS ResponsibleEmployee1=Employee/admin ResponsibleEmployee2=Employee/admin";
    // O-1 is included first, O-2 is never included, O-3 is included second.
    String first = create( "new OfferHeader Offer=O-1" + both );
    String draft = create( "new OfferHeader Offer=O-2" + both );
    String second = create( "new OfferHeader Offer=O-3" + both );

    // Including O-3 while O-1 is included asks for confirmation, and Yes cancels O-1.
    String printed = perform( "show " + first, "press IncludeOffer", "close", "show " + second, "press IncludeOffer", "press Yes", "close" );
    assertTrue( printed, printed.contains( "dialog: Really cancel other included offers to this project" ) );
    printed = perform( "show " + first, "close" );
    // The earlier included offer is cancelled.
    assertTrue( printed, printed.contains( "  field OfferStatus = Offer Cancelled\n" ) );
    // the draft was never included: it stays as it was
    printed = perform( "show " + draft, "close" );
    // The draft keeps No Offer.
    assertTrue( printed, printed.contains( "  field OfferStatus = No Offer\n" ) );
  }

  @Test
  public void aNewLineJoinsItsHeadersListAndItsTotals() throws Exception {
    String offer = create( "new OfferHeader Project=Project/SALES Description=Lines" );
    String invoice = create( "new InvoiceHeader Project=Project/SALES Description=Lines" );
    // The lines are created with their header link only, without setting the headers' line lists.
    perform( "new OfferLine Offer=" + offer + " Hours=10 AmountExternal=1000", "new OfferLine Offer=" + offer + " Hours=5 AmountExternal=500",
             "new InvoiceLine Invoice=" + invoice + " Hours=8 AmountExternal=960", "new InvoiceLine Invoice=" + invoice + " Hours=1 AmountExternal=40" );

    String printed = perform( "list OfferHeader", "list InvoiceHeader" );
    // 1000 + 500 is 1500; with 19 percent tax, 1785.
    assertTrue( printed, printed.contains( "Amount=1500  OfferTotal=1785" ) );
    // 960 + 40 is 1000; with tax, 1190.
    assertTrue( printed, printed.contains( "InvoiceAmount=1000  InvoiceTotal=1190" ) );
  }

  @Test
  public void anInvoiceWithoutTaxTotalsItsLinesWithoutTax() throws Exception {
    String invoice = create( "new InvoiceHeader Project=Project/SALES Description=Untaxed" );
    // One line of 300 without tax yet applied by the header's setting.
    perform( "new InvoiceLine Invoice=" + invoice + " Hours=1 AmountExternal=300" );

    // The header's ValueAddedTax is cleared.
    String printed = perform( "set " + invoice + " ValueAddedTax=\"\"" );

    assertFalse( printed, printed.contains( "error" ) );
    // Without a tax, total equals amount: 300 and 300.
    assertTrue( printed, printed.contains( "  InvoiceAmount: 300\n  InvoiceTotal: 300\n" ) );
  }

  @Test
  public void aConfirmationSumsItsLines() throws Exception {
    String confirmation = create( "new ConfirmationHeader Project=Project/SALES Description=Order" );
    // The line is made first, then set on the header so the header sums it.
    String line = create( "new ConfirmationLine Confirmation=" + confirmation + " AmountExternal=2000" );
    perform( "set " + confirmation + " ConfirmationLines=" + line );

    // Changing the line alone saves its header again with new sums.
    String printed = perform( "set " + line + " AmountExternal=2500", "list ConfirmationHeader" );

    // 2500 with 19 percent tax gives 2975.
    assertTrue( printed, printed.contains( "Amount=2500  ConfirmationTotal=2975" ) );
  }

  @Test
  public void anInvoiceSumsItsPositionsIsDatedWhenBilledAndThenKept() throws Exception {
    String invoice = create( "new InvoiceHeader Project=Project/SALES Description=January" );
    String position = create( "new InvoiceLine Invoice=" + invoice + " Description=Work Hours=10 AmountExternal=1000" );

    // The position's row is listed, the header gets its line, and a partial invoice without a
    // Percent is tried.
    String printed = perform( "list InvoiceLine", "set " + invoice + " InvoiceLines=" + position,
                              "new InvoiceHeader Project=Project/SALES Description=February BillingPeriod=Partial" );
    // BeforeInsert of the position: the unit price
    assertTrue( printed, printed.contains( "Hours=10  UnitPrice=100  AmountExternal=1000" ) );
    // A header made without BillingPeriod gets Expense and is not yet invoiced.
    assertTrue( printed, printed.contains( "  BillingPeriod: Expense\n  InvoiceStatus: No Invoice\n" ) );
    // 1000 with tax gives 1190.
    assertTrue( printed, printed.contains( "  InvoiceAmount: 1000\n  InvoiceTotal: 1190\n" ) );
    // The partial invoice has Percent zero and is refused on that field.
    assertTrue( printed, printed.contains( "Percent (2): In case of a partial invoice the percent field must not be zero" ) );

    // Billing the invoice dates it; the delete that follows is then refused.
    printed = perform( "set " + invoice + " InvoiceStatus=Billed", "delete " + invoice );
    assertTrue( printed, printed.contains( "  DateBilled: " ) );
    // The refusal names the invoice by its Description.
    assertTrue( printed, printed.contains( "error: ApplicationException: This invoice has already been billed and may not be deleted: 'January'" ) );
  }

  /** Where the customization asks for an order number, an invoice whose project is gone is still changed. */
  @Test
  public void anInvoiceOfADeletedProjectIsChangedWhereAnOrderNumberIsAskedFor() throws Exception {
    perform( "new Project Project=GONE Description=Gone ParentProject=Project/SALES" );
    String invoice = create( "new InvoiceHeader Project=Project/GONE Description=Orphan" );
    // After this the invoice links a project that no longer exists.
    perform( "delete Project/GONE" );
    // The flag is set on the session's Projectile customization, read while the invoice is
    // changed.
    Document customization = program.session.getComponentOfType( Projectile.class ).getCustomization( "Projectile" );
    customization.setValue( "CheckInvoiceOrderNumber", true );
    try {
      String printed = perform( "set " + invoice + " Description=Orphaned" );
      assertTrue( printed, printed.contains( "changed " + invoice + "\n" ) );
    }
    finally {
      customization.setValue( "CheckInvoiceOrderNumber", false );
    }
  }

  @Test
  public void anInvoiceOfAProjectWhoseCurrencyHasNoRateGetsNoRateOfZeroAndShowsWhy() throws Exception {
    // Dollar gets no exchange rate in this test.
    perform( "new Currency Currency=Dollar PrintConstant=USD CurrencyPrecision=2",
             "new Project Project=DOLLARS Description=Dollars ParentProject=Project/SALES Currency=Currency/Dollar" );

    // The invoice of a Dollar project looks for a rate that does not exist.
    String printed = perform( "new InvoiceHeader Project=Project/DOLLARS Description=Dollars" );

    // The invoice is still created, but no Rate field is printed for it.
    assertTrue( printed, printed.contains( "created " ) && !printed.contains( "  Rate: " ) );
    // The missing rate is reported as a NoExchangeRateException.
    assertTrue( printed, printed.contains( "error: NoExchangeRateException: " ) );
  }

  @Test
  public void anOrdersBudgetChangesItsProjectsBudgetOnlyAsTheOrderIsStored() throws Exception {
    perform( "new Project Project=ORDERS Description=Orders ParentProject=Project/SALES Budget=1000" );
    // The order's 500 comes on top of the project's 1000.
    String order = create( "new Order Project=//.:Default/Project/ORDERS Budget=500" );

    // A new order with 300 is closed unsaved; the stored order is changed to 800, then 900, and
    // only then saved.
    perform( "open Order Project=//.:Default/Project/ORDERS", "fill Budget=300", "close",
             "show " + order, "fill Budget=800", "fill Budget=900", "press Save", "close" );

    String printed = perform( "list Project" );
    // 1900 is the project's 1000 plus the stored order's final 900; the unsaved 300 and the
    // intermediate 800 leave no trace.
    assertTrue( printed, printed.matches( "(?s).*Project/ORDERS  [^\\n]*Budget=1900  .*" ) );
  }

  @Test
  public void aPaymentTakesTheInvoicesTotalLessTheCashDiscountAndACreditNoteLowersIt() throws Exception {
    // A 2 percent cash discount on an invoice of one 1000 line.
    String invoice = create( "new InvoiceHeader Project=Project/SALES Description=March CashDiscount=2" );
    String position = create( "new InvoiceLine Invoice=" + invoice + " Description=Work Hours=10 AmountExternal=1000" );
    perform( "set " + invoice + " InvoiceLines=" + position );

    String printed = perform( "new Payment Invoice=" + invoice + " Receipt=1000" );
    String payment = RunningProgram.created( printed );
    // 1000 with tax is 1190; less 2 percent it is 1190 × 0.98 = 1166.2; a receipt of 1000 leaves
    // 166.2 open.
    assertTrue( printed, printed.contains( "  Description: March\n  Project: //.:Default/Project/SALES\n  InvoiceTotals: 1190\n  CashDiscount: 2\n"
      + "  Sum: 1166.2\n  Receipt: 1000\n  Difference: 166.2" ) );

    // The invoice is billed and lists the payment, so the credit note below can change what the
    // payment expects.
    perform( "set " + invoice + " InvoiceStatus=Billed Payments=" + payment );
    // the credit note takes the invoice's tax; a new line sums into it
    String creditNote = create( "new CreditNote Invoice=" + invoice );
    // The first credit note line, 100, is accepted without an error.
    printed = perform( "new CreditNoteLine CreditNote=" + creditNote + " AmountExternal=100" );
    assertFalse( printed, printed.contains( "error" ) );
    // The line is raised to 200, which its credit note sums again.
    perform( "set " + RunningProgram.created( printed ) + " AmountExternal=200" );

    printed = perform( "list CreditNote", "list InvoiceHeader", "list Payment" );
    assertTrue( printed, printed.contains( "CreditNoteStatus=Not Included" ) );
    // 200 net with the invoice's 19 percent tax is 238.
    assertTrue( printed, printed.contains( "AmountNet=200  Amount=238" ) );
    // The invoice lists the credit note.
    assertTrue( printed, printed.contains( "CreditNotes=[" + creditNote + "]" ) );
    // the payment expects the invoice's total less the credit
    assertTrue( printed, printed.contains( "InvoiceTotals=952" ) );
  }

  @Test
  public void aForeignInvoiceIsDueAfterTheSuppliersPeriodAndSumsItsPositions() throws Exception {
    // A supplier with a payment period of 30 days.
    String supplier = create( "new Customer Customer1=Vandelay Category=Supplier PaymentPeriod=30" );
    String printed = perform( "new ForeignInvoice Supplier=" + supplier + " InvoiceDate=01.03.2024 Project=Project/SALES" );
    String invoice = RunningProgram.created( printed );
    assertTrue( printed, printed.contains( "  InvoiceDate: 01.03.2024\n" ) );
    // 30 days after 01.03.2024 is 31.03.2024.
    assertTrue( printed, printed.contains( "  DateDue: 31.03.2024\n  InvoiceStatus: No Invoice\n" ) );

    // 10 hours at 80 is 800.
    printed = perform( "new ForeignInvoiceLine Invoice=" + invoice + " Project=Project/SALES NumberHours=10 HourlyRate=80" );
    String line = RunningProgram.created( printed );
    // 800 is internal, and 800 with 19 percent tax, 952, is external.
    assertTrue( printed, printed.contains( "  AmountInternal: 800\n  AmountExternal: 952\n  ValueAddedTax: //.:Default/ValueAddedTax/Full\n" ) );

    // The invoice takes its line, is billed, and is then refused for deleting.
    printed = perform( "set " + invoice + " ForeignInvoiceLines=" + line, "set " + invoice + " InvoiceStatus=Billed", "delete " + invoice );
    assertTrue( printed, printed.contains( "  InvoiceAmount: 800\n  InvoiceTotal: 952\n" ) );
    // A billed foreign invoice cannot be deleted.
    assertTrue( printed, printed.contains( "error: ApplicationException: This foreign invoice has already been billed or cancelled and may not be deleted" ) );
    // No "deleted" line is printed for it.
    assertFalse( printed, printed.contains( "deleted " + invoice ) );
  }

  @Test
  public void aForeignInvoiceSumsTheLinesMadeForItAndOnceIncludedItsLinesAreTakenIntoAnInvoice() throws Exception {
    // PARTS is open and a cost Material with its account exists for the line.
    perform( "new Project Project=PARTS Description=Parts ParentProject=Project/SALES Active=Open", "new Cost Cost=Material DatevCostAccount=3400" );
    String supplier = create( "new Customer Customer1=Pendant Category=Supplier CustomerNumber=70001" );
    String invoice = create( "new ForeignInvoice Supplier=" + supplier + " InvoiceDate=01.05.2024 Project=Project/PARTS" );
    String line = create( "new ForeignInvoiceLine Invoice=" + invoice + " Project=Project/PARTS Description=Cables NumberHours=10 HourlyRate=80 Cost=Cost/Material" );

    // IncludeForeignInvoice bills the invoice and gives it a payment.
    String printed = perform( "show " + invoice, "press IncludeForeignInvoice", "list ForeignInvoice" );
    // Brackets are escaped for the regex; [^]]+ requires at least one payment link; 10 × 80 = 800
    // with tax 952.
    assertTrue( printed, printed.matches( "(?s).*InvoiceStatus=Billed  ForeignInvoiceLines=\\[" + line + "\\]  ForeignPayments=\\[[^]]+\\]  InvoiceAmount=800  InvoiceTotal=952.*" ) );

    String header = create( "new InvoiceHeader Project=Project/PARTS Description=May" );
    // IncludeForeignInvoices is pressed once to select the line, and again to take it into the
    // invoice.
    printed = perform( "show " + header, "press IncludeForeignInvoices", "fill Entries=[" + line + "]", "press IncludeForeignInvoices", "list InvoiceLine" );
    // The invoice line takes the foreign line's description and cost as one hour at its 800.
    assertTrue( printed, printed.contains( "Invoice=" + header + "  Description=Cables  Source=" + line + "  Cost=//.:Default/Cost/Material  Hours=1  UnitPrice=800" ) );
  }

  @Test
  public void anInvoiceAllocatedAsAdvanceIsADownPaymentAndAForeignInvoiceLineIsPricedByItsItem() throws Exception {
    String invoice = create( "new InvoiceHeader Project=Project/SALES Description=Advance" );
    // Allocation UA is typed into the view without saving.
    String printed = perform( "show " + invoice, "fill InvoiceAllocation=UA", "view" );
    // The allocation sets the billing period to DownPayment.
    assertTrue( printed, printed.contains( "  field BillingPeriod = DownPayment\n  field InvoiceAllocation = UA\n" ) );

    String item = create( "new Item Description=Cable PurchasePrice=12.5 SellingPrice=20" );
    String foreignInvoice = create( "new ForeignInvoice Supplier=" + create( "new Customer Customer1=Cablecorp Category=Supplier" ) );
    // No hours or rate: the line is priced by its item and NumberItem.
    printed = perform( "new ForeignInvoiceLine Invoice=" + foreignInvoice + " Item=" + item + " NumberItem=4" );
    // 4 × 12.5 purchase price is 50 internal; external is 50 with tax, 59.5, not the selling
    // price.
    assertTrue( printed, printed.contains( "  Description: Cable\n  AmountInternal: 50\n  AmountExternal: 59.5\n" ) );
  }

  @Test
  public void aCreditTakesTheCountrysTaxAndGetsItsGrossFromTheNetAmountAndTheOtherWayRound() throws Exception {
    String printed = perform( "new Credit Project=//.:Default/Project/SALES CreditAmount=100" );
    String credit = RunningProgram.created( printed );
    assertTrue( printed, printed.contains( "  ValueAddedTax: //.:Default/ValueAddedTax/Full\n" ) );
    // 100 net with 19 percent tax is 119.
    assertTrue( printed, printed.contains( "  CreditAmount: 100\n  AmountTotal: 119\n" ) );

    // Only the gross is changed.
    perform( "set " + credit + " AmountTotal=238" );
    printed = perform( "list Credit" );
    // The net follows backwards: 238 / 1.19 = 200.
    assertTrue( printed, printed.contains( "CreditAmount=200  AmountTotal=238" ) );
  }

  @Test
  public void aForeignPaymentTakesTheForeignInvoicesTotalAndKeepsTheDifference() throws Exception {
    String supplier = create( "new Customer Customer1=Kramerica Category=Supplier PaymentPeriod=30" );
    String invoice = create( "new ForeignInvoice Supplier=" + supplier + " InvoiceDate=01.04.2024 Project=Project/SALES Description=Parts" );
    // 10 hours at 80, so the invoice total is 952 with tax.
    String line = create( "new ForeignInvoiceLine Invoice=" + invoice + " Project=Project/SALES NumberHours=10 HourlyRate=80" );
    perform( "set " + invoice + " ForeignInvoiceLines=" + line );

    String printed = perform( "new ForeignPayment Invoice=" + invoice + " Receipt=900" );
    assertTrue( printed, printed.contains( "  Description: Parts\n" ) );
    // The payment takes the foreign invoice's total.
    assertTrue( printed, printed.contains( "  InvoiceTotals: 952\n" ) );
    // 952 less the receipt of 900 leaves 52.
    assertTrue( printed, printed.contains( "  Difference: 52\n" ) );
  }

  @Test
  public void aCancelledForeignInvoiceDeletesItsPaymentAndAnotherKeepsItsOwn() throws Exception {
    String supplier = create( "new Customer Customer1=Sitwell Category=Supplier CustomerNumber=70002" );
    String first = create( "new ForeignInvoice Supplier=" + supplier + " InvoiceDate=01.06.2024 Project=Project/SALES" );
    String second = create( "new ForeignInvoice Supplier=" + supplier + " InvoiceDate=02.06.2024 Project=Project/SALES" );
    // Each invoice gets one line and is included, so each gets a payment.
    String printed = perform( "new ForeignInvoiceLine Invoice=" + first + " Project=Project/SALES NumberHours=1 HourlyRate=100",
                              "new ForeignInvoiceLine Invoice=" + second + " Project=Project/SALES NumberHours=1 HourlyRate=200",
                              "show " + first, "press IncludeForeignInvoice", "close", "show " + second, "press IncludeForeignInvoice", "close", "list ForeignPayment" );
    // Both payments exist before the cancel.
    assertTrue( printed, printed.contains( "Invoice=" + first + "  " ) && printed.contains( "Invoice=" + second + "  " ) );

    // Only the first invoice is cancelled.
    printed = perform( "show " + first, "press CancelForeignInvoice", "close", "list ForeignPayment" );
    // Its payment is gone.
    assertFalse( printed, printed.contains( "Invoice=" + first + "  " ) );
    // The second invoice's payment stays.
    assertTrue( printed, printed.contains( "Invoice=" + second + "  " ) );
  }

  @Test
  public void anInvoiceInformationIsTheUsersAndDatedToday() throws Exception {
    String printed = perform( "new InvoiceInformation Project=//.:Default/Project/SALES Text=Monthly" );

    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    // Dated today and signed by the user.
    assertTrue( printed, printed.contains( "  InvoiceDate: " + today + "\n  Employee: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void anInvoicePlanIsCreatedBeforeItsDateAndTakesOnlyPositionsOfItsKind() throws Exception {
    // The first plan is created on 01.07, after its 30.06 invoice date, and is refused.
    String printed = perform( "new ProjectInvoicePlan Project=Project/SALES BillingPeriod=Fixed CreateInvoiceDate=01.07.2024 InvoiceDate=30.06.2024",
                              "new ProjectInvoicePlan Project=Project/SALES BillingPeriod=Fixed CreateInvoiceDate=01.06.2024 InvoiceDate=30.06.2024" );
    assertTrue( printed, printed.contains( "CreateInvoiceDate (2): Invoice creation after invoice date is not allowed" ) );
    // Only the second plan was created, so created() yields its link.
    String plan = RunningProgram.created( printed );

    // Fixed with only an Amount, Fixed with Hours and Cost, and Partial on a Fixed plan.
    printed = perform( "new ProjectInvoiceData Document=" + plan + " PositionType=Fixed Amount=1000",
                       "new ProjectInvoiceData Document=" + plan + " PositionType=Fixed Amount=1000 Hours=10 Cost=Cost/Projektkosten",
                       "new ProjectInvoiceData Document=" + plan + " PositionType=Partial Percent=30" );
    // The first position lacks Hours and Cost, and each is reported as a required field.
    assertTrue( printed, printed.contains( "Hours (2): Feld mu\u00df gef\u00fcllt werden!; Cost (2): Feld mu\u00df gef\u00fcllt werden!" ) );
    // The second position is stored as Fixed.
    assertTrue( printed, printed.contains( "  PositionType: Fixed\n" ) );
    // A partial position is refused on a plan of type Fixed.
    assertTrue( printed, printed.contains( "PositionType (2): Partial positions are only allowed on Invoices of types \"Expense\", \"Closing\" and \"Partial\"" ) );
  }

  @Test
  public void aNewPartialPositionIsRefusedWhereItsInvoicePlanHasOne() throws Exception {
    // A plan of type Partial, which accepts one partial position.
    String plan = create( "new ProjectInvoicePlan Project=Project/SALES BillingPeriod=Partial CreateInvoiceDate=01.06.2024 InvoiceDate=30.06.2024" );
    String printed = perform( "new ProjectInvoiceData Document=" + plan + " PositionType=Partial Percent=30",
                              "new ProjectInvoiceData Document=" + plan + " PositionType=Partial Percent=20" );

    // The second partial position on the same plan is refused.
    assertTrue( printed, printed.contains( "PositionType (2): For this Invoice already exists a partial-position" ) );
  }

  @Test
  public void aContractPositionIsPricedByItsItem() throws Exception {
    String item = create( "new Item Description=Hosting PurchasePrice=50 SellingPrice=80" );
    String printed = perform( "new ContractPosition Item=" + item + " Amount=3" );

    // 3 × 80 is 240 external and 3 × 50 is 150 internal.
    assertTrue( printed, printed.contains( "  AmountExternal: 240\n  AmountInternal: 150\n  Description: Hosting\n" ) );
    // a contract takes the country's tax
    printed = perform( "new Contract Name=Hosting" );
    // A contract takes the tax without an error.
    assertTrue( printed, printed.contains( "ValueAddedTax: //.:Default/ValueAddedTax/Full" ) && !printed.contains( "error" ) );
  }

  @Test
  public void aMonthlyContractGetsAnInvoiceAMonthAndOnlyAContractWithoutOneForTodayIsRemindedOf() throws Exception {
    java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern( "dd.MM.yyyy" );
    // The first of the month two months back: on 15.05.2024 this is 01.03.2024.
    java.time.LocalDate first = java.time.LocalDate.now().withDayOfMonth( 1 ).minusMonths( 2 );
    // Six months from that first, ending the day before: 01.03.2024 to 31.08.2024.
    String dates = " DateBegin=" + first.format( format ) + " DateEnd=" + first.plusMonths( 6 ).minusDays( 1 ).format( format );
    // Only Maintenance is invoiced; Backup stays without invoices for the reminder.
    String contract = create( "new Contract Name=Maintenance Project=Project/SALES Period=Monthly Amount=1000" + dates );
    perform( "new Contract Name=Backup Project=Project/SALES Period=Monthly Amount=200" + dates );

    String printed = perform( "show " + contract, "press CreateNextInvoice", "list InvoiceHeader" );
    // The first invoice covers the first month: 1000, 1190 with tax, from 01.03 to 31.03 in the
    // example.
    assertTrue( printed, printed.contains( "InvoiceAmount=1000  InvoiceTotal=1190  DateBegin=" + first.format( format ) + "  DateEnd="
      + first.plusMonths( 1 ).minusDays( 1 ).format( format ) ) );
    // the other five months, one invoice each
    printed = perform( "press CreateAllInvoices", "list Contract" );
    // Six links, each optionally followed by ", ", one per month.
    assertTrue( printed, printed.matches( "(?s).*Name=Maintenance  [^\\n]*Invoices=\\[(//.:Default/InvoiceHeader/\\d+(, )?){6}\\].*" ) );

    de.norvovex.Outbox.take( program );
    // A daily timed action with the reminder option is run at once.
    perform( "new TimedAction Name=ContractInvoices Option=\"Reminder new invoice for contract\" Recipient=[Employee/admin] Period=Daily", "timed ContractInvoices" );
    java.util.List<String> mails = de.norvovex.Outbox.take( program );
    // Maintenance has an invoice for today's month, so the one mail names Backup only.
    assertTrue( mails.toString(), mails.size() == 1 && mails.get( 0 ).startsWith( "Reminder new invoice for contract | [admin@localhost] | Backup" ) );
  }

  @Test
  public void aContractWithoutAPeriodGetsNoInvoice() throws Exception {
    // Begin and end are the same day, so no month fits.
    String contract = create( "new Contract Name=OneDay Project=Project/SALES Period=Monthly Amount=100 DateBegin=01.03.2024 DateEnd=01.03.2024" );

    String printed = perform( "show " + contract, "press CreateNextInvoice", "list Contract" );
    // The contract's row exists, and it carries no Invoices field.
    assertTrue( printed, printed.matches( "(?s).*Name=OneDay  [^\\n]*\\n.*" ) && !printed.matches( "(?s).*Name=OneDay  [^\\n]*Invoices=.*" ) );
  }

  @Test
  public void aCustomerInvoiceIsTheUsersAndDatedToday() throws Exception {
    String printed = perform( "new CustomerInvoice Text=Batch" );

    String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
    // Dated today.
    assertTrue( printed, printed.contains( "  InvoiceDate: " + today ) );
    // Signed by the user.
    assertTrue( printed, printed.contains( "  Employee: //.:Default/Employee/admin\n" ) );
  }

  @Test
  public void theInvoiceRecipientsOfAProjectShareAtMostHundredPercent() throws Exception {
    String first = create( "new Customer Customer1=Initrode Category=Customer" );
    String second = create( "new Customer Customer1=Hooli Category=Customer" );
    // 70 percent for the first, then 40 and 30 for the second.
    String printed = perform( "new InvoiceRecipient Project=//.:Default/Project/SALES Customer=" + first + " Percentage=70",
                              "new InvoiceRecipient Project=//.:Default/Project/SALES Customer=" + second + " Percentage=40",
                              "new InvoiceRecipient Project=//.:Default/Project/SALES Customer=" + second + " Percentage=30" );

    // 70 + 40 is 110, above 100, and is refused.
    assertTrue( printed, printed.contains( "Percentage (2): The sum of percentages for the recipients of invoices for this project may not exceed 100%" ) );
    // 70 + 30 is exactly 100 and is stored.
    assertTrue( printed, printed.contains( "  Customer: " + second + "\n  Percentage: 30\n" ) );
  }

}
