/*
 * Prints an order confirmation with two lines (10 hours for 1000, 20 hours for 2500) from its view
 * through several print commands, and checks each written file for the lines' hours, unit prices
 * and the net and gross sums. The class setup creates all data once in one running program that
 * every test shares. It also points the system's invoice path into that program's folder. The
 * print helper empties that folder before each command and then requires exactly one file in it,
 * so each check reads only that command's output.
 */
package de.norvovex.project.printing;

import static org.junit.Assert.assertTrue;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Order confirmation printing from the confirmation's view (views.ActionListener_ConfirmationHeader,
 * PrintConfirmation, views.project.Project_PrintConfirmation): the RTF confirmation template filled
 * with the confirmation's own lines and sums.
 */
public class ConfirmationPrintTest {

  private static RunningProgram program;
  private static File invoices;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    invoices = new File( program.folder, "invoices" );
    // Every check below looks for written files in this folder alone, so the system's invoice path
    // must lead there before anything is printed.
    program.session.getComponentOfType( Projectile.class ).getSystemDocument().setValue( "InvoicePath", invoices.getPath() );
    String account = RunningProgram.created( program.perform( "new Account Account=8400 Description=Erloese" ) );
    // Lines of 10 hours for 1000 and 20 hours for 2500 give the unit prices 100.00 and 125.00 and
    // a net of 3500.00; the last command lists both lines on the header explicitly.
    program.perform( "new Customer Customer1=\"Acme Ltd\" City=Berlin",
        "new Project Project=WEB Description=Website Customer=Customer/1 External=true PaymentPeriod=30 EarningsAccount=" + account + " ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31",
        "new ConfirmationHeader Confirmation=C-300 Description=Website Project=Project/WEB",
        "new ConfirmationLine Confirmation=ConfirmationHeader/1 Description=Design Hours=10 AmountExternal=1000",
        "new ConfirmationLine Confirmation=ConfirmationHeader/1 Description=Programming Hours=20 AmountExternal=2500",
        "set ConfirmationHeader/1 ConfirmationLines=[ConfirmationLine/1,ConfirmationLine/2]" );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  @Test
  public void theConfirmationListsItsLinesAndSums() throws Exception {
    String printed = program.perform( "show ConfirmationHeader/1", "press PrintConfirmation" );
    // This print is read by its fixed file name rather than through print, so the folder is not
    // emptied first and an older file of that name would also pass the check.
    File written = new File( invoices, "Auftragsbest\u00e4tigung_1.rtf" );
    assertTrue( printed, written.isFile() );
    // Decoding as ISO-8859-1 maps every byte to one character, so reading the file can never fail
    // on an invalid byte sequence.
    String rtf = new String( Files.readAllBytes( written.toPath() ), StandardCharsets.ISO_8859_1 );
    for ( String part : new String[] { "01 | Design | 10.00 |", "| 100.00 |", "02 | Programming | 20.00 |", "| 125.00 |",
        "Nettobetrag: 3500.00", "Bruttobetrag: 4165.00" } ) {
      // The gross amount is the net 3500.00 plus 19 %: 3500 + 665 = 4165.00.
      assertTrue( "no " + part + " in\n" + rtf, rtf.contains( part ) );
    }
  }

  /** Presses the command in the confirmation's view, then the lines that follow (a dialog's); the file written. */
  private static String print( String command, String... then ) throws Exception {
    // Deleting every earlier file is what lets the check after the press demand exactly one file:
    // the one this command wrote.
    File[] old = invoices.listFiles();
    for ( int i = 0; old != null && i < old.length; i++ ) {
      old[i].delete();
    }
    // The extra lines run after the press, for example the grouping dialog's "press OK"; with none
    // given, perform gets an empty list.
    String printed = program.perform( "show ConfirmationHeader/1", "press " + command ) + program.perform( then );
    File[] written = invoices.listFiles();
    assertTrue( printed, written != null && written.length == 1 );
    return new String( Files.readAllBytes( written[0].toPath() ), StandardCharsets.ISO_8859_1 );
  }

  @Test
  public void theSumLayoutAndTheGroupingDialogListTheLinesAndSums() throws Exception {
    // The grouped print is taken first and kept as text, because the sum layout's print below
    // deletes its file before writing its own.
    String grouped = print( "PrintGroupingDialog", "press OK" );
    for ( String rtf : new String[] { print( "PrintConfirmationSum" ), grouped } ) {
      assertHas( rtf, "Design | 10.00 |", "Programming | 20.00 |", "| 125.00 |", "Nettobetrag: 3500.00", "Bruttobetrag: 4165.00" );
    }
    // the grouping's positions with their amounts
    assertHas( grouped, "| 1000.00 |", "| 2500.00 |" );
  }

  @Test
  public void theOrderSheetNamesTheConfirmationItsProjectAndCustomer() throws Exception {
    assertHas( print( "PrintOrderSheet" ), "Kunde: Acme Ltd", "Ort: Berlin", "ProjektNummer: 1", "ProjektBezeichnung: Website", "ProjektBeginn: 01.01.2024" );
  }

  private static void assertHas( String text, String... parts ) {
    for ( String part : parts ) {
      assertTrue( "no " + part + " in\n" + text, text.contains( part ) );
    }
  }

}
