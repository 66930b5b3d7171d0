/*
 * Tests the accounting system against a running copy of the program. Each test creates accounts
 * and transactions through console lines, then commits them from a transaction's view or books
 * them from an account's view, and reads the balances back from the stored Account documents. All
 * tests share one program and session, started once for the class, so accounts made by one test
 * remain for the others. A test that books on the shared Bank account therefore reads its balance
 * first and checks differences rather than fixed amounts.
 */
package de.norvovex.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.RunningProgram;

/**
 * The accounting system: a planned transaction (State AVIS) between two accounts, committed from
 * its view, moves the amount from the source account's balance to the target's and records both
 * balances before and after it.
 */
public class AccountingSystemTest {

  /**
   * Shared by every test: JUnit does not fix the order of tests, so a test cannot assume what
   * earlier tests booked on an account they share.
   */
  private static RunningProgram program;
  private static Application session;

  @BeforeClass
  public static void start() throws Exception {
    // Runs on a copy of the shipped application folder in a temporary folder, which stop deletes
    // again.
    program = new RunningProgram();
    session = program.session;
    // Bank starts at 1000 and Cash at 0; only the Cash balance is untouched by the other tests.
    program.perform( "new Account Account=Bank Description=Bank Currency=Currency/Euro Amount=1000",
                     "new Account Account=Cash Description=Cash Currency=Currency/Euro Amount=0" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  /**
   * Takes a full link such as "//.:Default/Account/Bank", or a link that RunningProgram.created
   * returns, and loads the document through the session.
   */
  private static Document document( String link ) {
    return session.getDocument( new DocumentLink( link ) );
  }

  /** A planned transaction of the amount from source to target; its link. */
  private static String planned( String source, String target, String amount ) throws Exception {
    // State=AVIS makes the transaction planned, which CommitTransaction requires; the returned
    // link is what the console printed after "created ".
    return RunningProgram.created( program.perform( "new Transaction SourceAccount=Account/" + source + " TargetAccount=Account/" + target
        + " Amount=" + amount + " Purpose=Transfer State=AVIS Date=03.06.2024" ) );
  }

  /** Commits the transaction from its view; what the view showed (its dialog). */
  private static String commit( String transaction, String... answers ) throws Exception {
    // The commit's confirmation dialog only becomes visible in the view printed afterwards.
    program.perform( "show " + transaction, "press CommitTransaction" );
    String printed = program.perform( "view" );
    // Each answer is pressed in turn and the view after it appended, so the result holds the first
    // dialog and what each answer led to; with no answers it holds only the first dialog, e.g. a
    // refusal.
    for( String answer : answers ) {
      printed += program.perform( "press " + answer, "view" );
    }
    return printed;
  }

  /**
   * The balance is the Amount field of the stored Account document.
   */
  private static double balance( String account ) {
    return document( "//.:Default/Account/" + account ).doubleValue( "Amount" );
  }

  @Test
  public void aCommittedTransactionMovesTheAmountBetweenTheAccounts() throws Exception {
    String transaction = planned( "Bank", "Cash", "250" );
    // Read right before the commit, so the expectations hold whatever other tests already moved
    // from Bank.
    double bank = balance( "Bank" ), cash = balance( "Cash" );

    String printed = commit( transaction, "Yes" );

    assertTrue( printed, printed.contains( "dialog: Really commit following transaction  Transaction amount: 250.0 EUR" ) );
    assertEquals( bank - 250, balance( "Bank" ), 1e-9 );
    assertEquals( cash + 250, balance( "Cash" ), 1e-9 );
    Document booked = document( transaction );
    assertEquals( "VALID", booked.stringValue( "State" ) );
    // The transaction records the source balance before and after: with Bank at 1000, Old is 1000
    // and New is 750.
    assertEquals( bank, booked.doubleValue( "OldAmountSource" ), 1e-9 );
    assertEquals( bank - 250, booked.doubleValue( "NewAmountSource" ), 1e-9 );
    assertEquals( cash + 250, booked.doubleValue( "NewAmountTarget" ), 1e-9 );

    // only a planned transaction may be committed
    assertTrue( commit( transaction ).contains( "dialog: Only planned transactions may be commited" ) );
  }

  /** Books the amount from the source account's view (NewTransaction) to the target; what the transaction's view showed. */
  private static String book( String source, String target, String amount ) throws Exception {
    // Opens the source account, starts a NewTransaction, fills target and amount, performs it and
    // prints the view of the new transaction, whose State label shows the outcome.
    return program.perform( "show Account/" + source, "press NewTransaction", "fill TargetAccount=Account/" + target + " Amount=" + amount,
                            "press Perform", "view" );
  }

  @Test
  public void aTransactionBookedFromAnAccountsViewMovesTheAmountAndOneToTheSameAccountIsRefused() throws Exception {
    program.perform( "new Account Account=Giro Description=Giro Currency=Currency/Euro",
                     "new Account Account=Till Description=Till Currency=Currency/Euro" );
    // Giro and Till start without an Amount, and the three bookings total 150 + 50 + 20 = 220,
    // hence -220 and 220 below.
    for( String amount : new String[] { "150", "50", "20" } ) {
      assertTrue( book( "Giro", "Till", amount ).contains( "label State \"Performed\"" ) );
    }
    // each booking goes on from the account's balance after the one before
    assertEquals( -220.0, balance( "Giro" ), 1e-9 );
    assertEquals( 220.0, balance( "Till" ), 1e-9 );

    // A booking onto the source account itself is refused and leaves Giro at -220.
    String printed = book( "Giro", "Giro", "30" );
    assertTrue( printed, printed.contains( "dialog: Transaction Invalid:\nSource Account is also target account" ) );
    assertEquals( -220.0, balance( "Giro" ), 1e-9 );
    // The test expects exactly three headers, one for each booking above; the refused booking adds
    // none.
    assertTrue( program.perform( "list TransactionHeader" ).contains( "\n3 TransactionHeader document(s)" ) );
  }

  @Test
  public void aTransactionFromTheEuroIntoACurrencyOfTheEuroNeedsOnlyTheRateFromTheEuro() throws Exception {
    // Mark is flagged as a currency of the Euro and has only a rate from the Euro, 1.95583 at
    // factor 1.
    program.perform( "new Currency Currency=Mark PrintConstant=DEM Euro=true CurrencyPrecision=2",
                     "new ExchangeRate FromCurrency=Currency/Euro ToCurrency=Currency/Mark Date=01.01.2000 Rate=1.95583 Factor=1",
                     "new Account Account=Euros Description=Euros Currency=Currency/Euro",
                     "new Account Account=Marks Description=Marks Currency=Currency/Mark" );

    assertTrue( book( "Euros", "Marks", "100" ).contains( "label State \"Performed\"" ) );
    assertEquals( -100.0, balance( "Euros" ), 1e-9 );
    // 100 Euro at 1.95583 per Euro gives 195.583 Mark on the target account.
    assertEquals( 195.583, balance( "Marks" ), 1e-9 );
  }

  /** A transaction saved, saved again and performed, and one avised and performed: each is stored under one header. */
  @Test
  public void aSavedOrAvisedTransactionIsPerformedUnderItsOneHeader() throws Exception {
    // The first transaction is saved at 100, changed to 120, saved again and then performed; the
    // second is avised and then performed. Purse ends at -120 + 30 = -90 and Vault at 120 - 30 =
    // 90.
    program.perform( "new Account Account=Purse Description=Purse Currency=Currency/Euro",
                     "new Account Account=Vault Description=Vault Currency=Currency/Euro",
                     "show Account/Purse", "press NewTransaction", "fill TargetAccount=Account/Vault Amount=100 Description=Saved",
                     "press Save", "fill Amount=120", "press Save", "press Perform",
                     "show Account/Vault", "press NewTransaction", "fill TargetAccount=Account/Purse Amount=30 Description=Avised",
                     "press Avis", "press Perform" );
    String headers = program.perform( "list TransactionHeader" );
    // Splitting on the description and subtracting one counts its occurrences, so each transaction
    // must appear under exactly one header.
    assertEquals( headers, 1, headers.split( "Description=Saved" ).length - 1 );
    assertEquals( headers, 1, headers.split( "Description=Avised" ).length - 1 );
    assertEquals( -90.0, balance( "Purse" ), 1e-9 );
    assertEquals( 90.0, balance( "Vault" ), 1e-9 );
  }

  @Test
  public void aPaymentOfAnInvoiceInACurrencyWithoutARateIsRefusedAndNothingIsBooked() throws Exception {
    // Krone gets no exchange rate, so the payment's amount cannot be converted into the default
    // currency.
    program.perform( "new Currency Currency=Krone PrintConstant=XKR CurrencyPrecision=2",
                     "new Account Account=Kronor Description=Kronor Currency=Currency/Krone Amount=1000",
                     "new Account Account=Till2 Description=Till2 Currency=Currency/Krone",
                     "new InvoiceHeader Invoice=R-900 Description=Paid" );
    // The payment is linked back from the invoice's Payments field, so the transaction pays an
    // invoice that already has a payment.
    String payment = RunningProgram.created( program.perform( "new Payment Invoice=InvoiceHeader/R-900" ) );
    program.perform( "set InvoiceHeader/R-900 Payments=[" + payment + "]" );
    String transaction = RunningProgram.created( program.perform( "new Transaction SourceAccount=Account/Kronor TargetAccount=Account/Till2"
        + " Currency=Currency/Krone Amount=100 Purpose=Payment State=AVIS Date=03.06.2024 Source=InvoiceHeader/R-900" ) );

    // the payment's amount in the default currency needs a rate that is missing: said before anything is booked
    String printed = commit( transaction, "Yes" );
    // The error appears after "Yes", yet both balances stay at their opening values and the
    // transaction stays planned.
    assertTrue( printed, printed.contains( "dialog: ERROR_NO_EXCHANGE_RATE" ) );
    assertEquals( 1000.0, balance( "Kronor" ), 1e-9 );
    assertEquals( 0.0, balance( "Till2" ), 1e-9 );
    assertEquals( "AVIS", document( transaction ).stringValue( "State" ) );
  }

  @Test
  public void aPaymentOfAnInvoiceWithoutPaymentsIsBookedAndItsViewShowsItCommitted() throws Exception {
    // R-901 is given no Payments, unlike R-900 above.
    program.perform( "new Account Account=Debtor Description=Debtor Currency=Currency/Euro Amount=500",
                     "new Account Account=Receipts Description=Receipts Currency=Currency/Euro",
                     "new InvoiceHeader Invoice=R-901 Description=Unpaid" );
    String transaction = RunningProgram.created( program.perform( "new Transaction SourceAccount=Account/Debtor TargetAccount=Account/Receipts"
        + " Currency=Currency/Euro Amount=100 Purpose=Payment State=AVIS Date=03.06.2024 Source=InvoiceHeader/R-901" ) );

    String printed = commit( transaction, "Yes" );
    // The view shown after "Yes" already reports the transaction as committed (State VALID).
    assertTrue( printed, printed.contains( "  field State = VALID\n" ) );
    assertEquals( 400.0, balance( "Debtor" ), 1e-9 );
    assertEquals( 100.0, balance( "Receipts" ), 1e-9 );
  }

  @Test
  public void aTransactionFromAnAccountToItselfIsRefused() throws Exception {
    // No answers are given: the refusal is in the first dialog that the commit shows.
    assertTrue( commit( planned( "Bank", "Bank", "10" ) ).contains( "dialog: ERROR_SAME_ACCOUNT" ) );
  }

  @Test
  public void anAccountLockedByAnotherUserIsNotBookedUnlessTheLockIsOverridden() throws Exception {
    // LockedBy names a user other than the session's, which makes the commit stop and ask how to
    // go on.
    program.perform( "new Account Account=Safe Description=Safe Currency=Currency/Euro Amount=500 LockedBy=someone" );
    String transaction = planned( "Bank", "Safe", "100" );
    double bank = balance( "Bank" );

    String printed = commit( transaction, "Yes" );

    // Until the dialog is answered nothing is booked, so both balances are unchanged.
    assertTrue( printed, printed.contains( "dialog: Account locked by: someone; How to continue :   [1] Override lock  [2] Try again  [3] Cancel" ) );
    assertEquals( bank, balance( "Bank" ), 1e-9 );
    assertEquals( 500.0, balance( "Safe" ), 1e-9 );

    // Option 1, overriding the lock, asks for confirmation; only the "Yes" that follows books the
    // 100.
    printed = program.perform( "press 1", "view" );
    assertTrue( printed, printed.contains( "dialog: Overriding the lock of an account may be dangerous, proceed anyway" ) );
    program.perform( "press Yes" );
    assertEquals( bank - 100, balance( "Bank" ), 1e-9 );
    assertEquals( 600.0, balance( "Safe" ), 1e-9 );

    // a booked transaction is not deleted while an account is locked, and the view says why
    program.perform( "set Account/Safe LockedBy=someone", "show " + transaction, "press DeleteTransaction" );
    // The lock is set again first, so the confirmed deletion is refused and Safe keeps the 600
    // that was booked.
    printed = program.perform( "press Yes", "view" );
    assertTrue( printed, printed.contains( "dialog: ERROR_ACCOUNT_LOCKED" ) );
    assertEquals( 600.0, balance( "Safe" ), 1e-9 );
  }


  @Test
  public void aSubAccountTakesOverItsParentsBankProjectCurrencyAndCategoryAndIsListedByIt() throws Exception {
    // Savings sets currency, bank, project and category, which its sub account is expected to take
    // over.
    program.perform( "new Project Project=FUND Description=Fund",
                     "new Account Account=Savings Description=Savings Currency=Currency/Franc Bank=Sparkasse Project=Project/FUND AccountCategory=Sammelkonto" );

    // The printed text holds both the new Reserve account, which gives only its parent yet shows
    // the parent's currency, bank, project and category, and the view of Savings, whose SubAccount
    // field lists Reserve.
    String printed = program.perform( "new Account Account=Reserve Description=Reserve ParentAccount=Account/Savings", "show Account/Savings" );
    assertTrue( printed, printed.contains( "  Currency: //.:Default/Currency/Franc\n  ParentAccount: //.:Default/Account/Savings\n  Bank: Sparkasse\n"
      + "  Project: //.:Default/Project/FUND\n  AccountCategory: Sammelkonto\n" ) );
    assertTrue( printed, printed.contains( "  field SubAccount = [//.:Default/Account/Reserve]\n" ) );
  }
}
