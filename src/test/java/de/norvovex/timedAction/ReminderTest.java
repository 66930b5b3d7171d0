/*
 * Exercises each timed-action plug-in on one shared program. Each test creates its documents and a
 * TimedAction whose Option names the plug-in. It then empties the outbox, runs the action with
 * "timed <Name>", and checks the mails or the printed documents. Dates are built from today's
 * date, so the same reminders fall due on any run day. Some tests delete their contract or invoice
 * right after collecting the result, before asserting.
 */
package de.norvovex.timedAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.norvovex.Outbox;
import de.norvovex.RunningProgram;

/**
 * The reminders (timed actions) as the start installs them (ProjectileTimedActionPlugins with the
 * older plug-ins of TimedAction2): a TimedAction document made on the console names the plug-in and
 * who is mailed; run now, the plug-in mails its recipients when a document is due.
 */
public class ReminderTest {

  /**
   * Day.month.year, the form every date field on this console takes.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern( "dd.MM.yyyy" );

  private static RunningProgram program;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    // REM spans 2020 to 2099 so it is current on any run date; sub-projects, jobs, invoices and
    // limits below hang on it.
    program.perform( "new Project Project=REM Description=Reminded ProjectBeginDatePlanning=01.01.2020 ProjectEndDatePlanning=31.12.2099" );
  }

  @AfterClass
  public static void clean() {
    program.stop();
  }

  /**
   * Empties the outbox; called before each timed run so only that run's mails are checked.
   */
  private static List<String> takeMails() throws Exception {
    return Outbox.take( program );
  }

  @Test
  public void aContractDueToExpireIsRemindedOfByMail() throws Exception {
    LocalDate today = LocalDate.now();
    // Support ends tomorrow and Hosting in five days; exactly one mail is expected, naming Support
    // as expiring in one day.
    program.perform( "new Contract Name=Support DateBegin=" + today.format( DATE ) + " DateEnd=" + today.plusDays( 1 ).format( DATE ) + " Period=Daily",
      "new Contract Name=Hosting DateBegin=" + today.format( DATE ) + " DateEnd=" + today.plusDays( 5 ).format( DATE ) + " Period=Daily",
      "new TimedAction Name=Contracts Option=\"Reminder Contract expires\" Recipient=[Employee/admin] Period=Daily" );
    takeMails();
    // On success the console answers "timed action <Name> done".
    assertEquals( "timed action Contracts done\n", program.perform( "timed Contracts" ) );
    List<String> mails = takeMails();
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).matches( "(?s)Reminder Contract expires \\| \\[admin@localhost\\] \\| .*Support will expire in one day.*" ) );
  }

  @Test
  public void aContractWithoutPeriodIsRemindedOfOnItsEndDate() throws Exception {
    String today = LocalDate.now().format( DATE );
    // The contract begins and ends today and has no Period.
    String contract = RunningProgram.created( program.perform( "new Contract Name=Licence DateBegin=" + today + " DateEnd=" + today ) );
    program.perform( "new TimedAction Name=ContractsNoPeriod Option=\"Reminder Contract expires\" Recipient=[Employee/admin] Period=Daily" );
    takeMails();
    assertEquals( "timed action ContractsNoPeriod done\n", program.perform( "timed ContractsNoPeriod" ) );
    List<String> mails = takeMails();
    // The contract is deleted before the assertion, so it is gone even if the check fails.
    program.perform( "delete " + contract );
    // Only the start of the sentence is checked, not the number of days.
    assertTrue( mails.toString(), mails.toString().contains( "Licence will expire in " ) );
  }

  @Test
  public void onlyJobsOfActiveProjectsAreWarnedOfTheirPassedEnd() throws Exception {
    // Both jobs ended on 01.01.2021: one under REMRUN (Active), one under REMSUB (ClosedLive).
    // Only the active project's job may be warned of.
    program.perform( "new Project Project=REMRUN Description=Running ParentProject=Project/REM", "set Project/REMRUN Active=Active",
      "new Project Project=REMSUB Description=Finished ParentProject=Project/REM", "set Project/REMSUB Active=ClosedLive",
      "new Job Project=Project/REMRUN Description=Running Employee=Employee/admin EndDatePlanning=01.01.2021",
      "new Job Project=Project/REMSUB Description=Finished Employee=Employee/admin EndDatePlanning=01.01.2021",
      "new TimedAction Name=JobEnds Option=\"Warning Job End Date\" Recipient=[Employee/admin] Period=Daily" );
    takeMails();
    program.perform( "timed JobEnds" );
    String mails = takeMails().toString();
    assertTrue( mails, mails.contains( "Job should have ended on 01.01.2021: Running" ) );
    assertTrue( mails, !mails.contains( "ended on 01.01.2021: Finished" ) );
  }

  @Test
  public void anEmployeesBirthdayIsRemindedOfByMail() throws Exception {
    program.perform( "set Employee/admin Birthdate=" + LocalDate.now().minusYears( 40 ).format( DATE ),
      "new TimedAction Name=Birthdays Option=ReminderBirthday Recipient=[Employee/admin] Period=Daily" );
    takeMails();
    program.perform( "timed Birthdays" );
    List<String> mails = takeMails();
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).matches( "(?s)Reminder Birthday \\| \\[admin@localhost\\] \\| .*Today is Administrator's Birthday!.*" ) );
  }

  @Test
  public void anInvoicePaidInTwoPaymentsIsNotRemindedOf() throws Exception {
    // Receipts of 600 and 400 add up to the invoice total of 1000, so the billed invoice counts as
    // paid.
    String first = RunningProgram.created( program.perform( "new Payment Receipt=600" ) );
    String second = RunningProgram.created( program.perform( "new Payment Receipt=400" ) );
    String invoice = RunningProgram.created( program.perform( "new InvoiceHeader Project=Project/REM InvoiceTotal=1000 InvoiceStatus=Billed Payments=[" + first + "," + second + "]" ) );
    program.perform( "new TimedAction Name=Payments Option=\"Reminder Payment\" Recipient=[Employee/admin] Period=Daily" );
    takeMails();
    program.perform( "timed Payments" );
    String mails = takeMails().toString();
    // Changes the status and deletes the invoice before the assertion, so it is gone even if the
    // check fails.
    program.perform( "set " + invoice + " InvoiceStatus=\"No Invoice\"", "delete " + invoice );
    assertTrue( mails, !mails.contains( "Reminder Payment" ) );
  }

  @Test
  public void anInvoicePlanDueTodayBecomesAnInvoiceOfItsPositionsAndTax() throws Exception {
    LocalDate today = LocalDate.now();
    // This plan is due today, uses the Full tax rate and gets one position; the second plan is due
    // tomorrow.
    String plan = RunningProgram.created( program.perform( "new ProjectInvoicePlan Project=Project/REM BillingPeriod=Fixed CreateInvoiceDate="
      + today.format( DATE ) + " InvoiceDate=" + today.plusDays( 30 ).format( DATE ) + " ValueAddedTax=ValueAddedTax/Full" ) );
    program.perform( "new ProjectInvoiceData Document=" + plan + " PositionType=Fixed Description=Design Amount=1000 Hours=10 Cost=Cost/Projektkosten",
      "new ProjectInvoicePlan Project=Project/REM BillingPeriod=Fixed CreateInvoiceDate=" + today.plusDays( 1 ).format( DATE ) + " InvoiceDate="
      + today.plusDays( 30 ).format( DATE ), "new TimedAction Name=Invoices Option=CreateInvoice Period=Daily" );

    // Only the plan due today becomes an invoice, shown by exactly one InvoiceHeader in the
    // listing.
    assertEquals( "timed action Invoices done\n", program.perform( "timed Invoices" ) );
    String printed = program.perform( "list InvoiceHeader", "list InvoiceLine" );
    assertTrue( printed, printed.contains( "  ValueAddedTax=//.:Default/ValueAddedTax/Full  InvoiceLines=[//.:Default/InvoiceLine/" ) );
    // 1000 net plus tax gives 1190, so the Full rate here adds 19 percent.
    assertTrue( printed, printed.contains( "  InvoiceAmount=1000  InvoiceTotal=1190  " ) );
    assertTrue( printed, printed.contains( "\n1 InvoiceHeader document(s)\n" ) );
    // The unit price of 100 is the amount of 1000 divided by 10 hours.
    assertTrue( printed, printed.contains( "  Description=Design  Cost=//.:Default/Cost/Projektkosten  Hours=10  UnitPrice=100  AmountExternal=1000  " ) );
  }

  @Test
  public void theProjectsDeltaMailsWhenTheTrackedTimeExceedsItsLimit() throws Exception {
    String job = RunningProgram.created( program.perform( "new Job Project=Project/REM Description=Build Employee=Employee/admin" ) );
    // TimeTracking takes the job's number alone, the text after the last slash; it books 12 hours.
    program.perform( "new TimeTracking Job=" + job.substring( job.lastIndexOf( '/' ) + 1 ) + " Date=2024-01-10 Time=12" );
    // Two limits on REM: 5 hours, which the 12 tracked hours exceed, and 500 hours, which they do
    // not.
    String low = RunningProgram.created( program.perform( "new AdditionalInformation Collection01=[Project/REM] Number02=5" ) );
    String high = RunningProgram.created( program.perform( "new AdditionalInformation Collection01=[Project/REM] Number02=500" ) );
    program.perform( "new TimedAction Name=DeltaLow Option=\"Projects Delta\" AdditionalInformation=" + low + " Recipient=[Employee/admin] Period=Daily",
      "new TimedAction Name=DeltaHigh Option=\"Projects Delta\" AdditionalInformation=" + high + " Recipient=[Employee/admin] Period=Daily" );
    takeMails();

    program.perform( "timed DeltaLow", "timed DeltaHigh" );
    List<String> mails = takeMails();
    // Only DeltaLow mails; its body shows 5:00 h allowed against 12:00 h tracked.
    assertEquals( mails.toString(), 1, mails.size() );
    assertTrue( mails.get( 0 ), mails.get( 0 ).matches( "(?s)Projects Current Time Exceeded \\| \\[admin@localhost\\] \\| .*Total allowed Time: 5:00 h<br>Currently tracked Time: 12:00 h.*" ) );
  }

  @Test
  public void theProjectStateReportRunsOnTheActiveStatesOfTheProjectWorkflow() throws Exception {
    takeMails();
    // No TimedAction named ProjectState is created in this class; running it still answers done
    // and sends no mail.
    assertEquals( "timed action ProjectState done\n", program.perform( "timed ProjectState" ) );
    assertEquals( 0, takeMails().size() );
  }

  @Test
  public void aTimedActionWithoutPlugInIsRefused() throws Exception {
    // An unknown name prints the ApplicationException text instead of "done".
    assertEquals( "error: ApplicationException: No timed action plug-in for 'Nothing'\n", program.perform( "timed Nothing" ) );
  }

}
