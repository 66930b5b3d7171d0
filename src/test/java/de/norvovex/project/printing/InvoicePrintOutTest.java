package de.norvovex.project.printing;

import static org.junit.Assert.assertTrue;

import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.RunningProgram;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InvoicePrintOutTest {

  private static RunningProgram program;
  private static File invoices;
  private static String invoice;

  @BeforeClass
  public static void start() throws Exception {
    program = new RunningProgram();
    invoices = new File( program.folder, "invoices" );
    Projectile projectile = program.session.getComponentOfType( Projectile.class );
    projectile.getSystemDocument().setValue( "InvoicePath", invoices.getPath() );

    program.perform( "new Customer Customer1=\"Acme Ltd\" City=Berlin Address=\"Main Street 1\" PostalCode=10115" );
    program.perform( "new Project Description=Website Customer=Customer/1 External=true ProjectBeginDatePlanning=2024-01-01 ProjectEndDatePlanning=2024-12-31" );
    invoice = RunningProgram.created( program.perform( "new InvoiceHeader Invoice=R-200 Description=\"Website relaunch\" Project=Project/1" ) );
    Collection lines = new Collection( program.session );
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new InvoiceLine Invoice=" + invoice + " Description=Design Hours=10 AmountExternal=1000" ) ) ) ) );
    lines.add( new Value( new DocumentLink( RunningProgram.created( program.perform(
        "new InvoiceLine Invoice=" + invoice + " Description=Programming Hours=20 AmountExternal=2500" ) ) ) ) );
    Document header = program.session.getDocument( new DocumentLink( invoice ) );
    header.setValue( "InvoiceLines", new Value( lines ) );
    header.save( true );
  }

  @AfterClass
  public static void stop() {
    program.stop();
  }

  private static String print( String command ) throws Exception {
    File[] old = invoices.listFiles();
    for ( int i = 0; old != null && i < old.length; i++ ) {
      old[i].delete();
    }
    String printed = program.perform( "show " + invoice, "press " + command );
    File[] written = invoices.listFiles();
    assertTrue( printed, written != null && written.length == 1 );
    return new String( Files.readAllBytes( written[0].toPath() ), StandardCharsets.ISO_8859_1 );
  }

  private static String readAction( String command ) throws Exception {
    File[] old = invoices.listFiles();
    for ( int i = 0; old != null && i < old.length; i++ ) {
      old[i].delete();
    }
    program.perform( "show " + invoice );
    com.infodesire.v20.gui.View view = program.session.getCurrentView();
    InvoicePrintOut.readAction( view, view.getDocument(), new java.awt.event.ActionEvent( view, 0, command ) );
    String printed = program.perform( "view" );
    File[] written = invoices.listFiles();
    assertTrue( printed, written != null && written.length == 1 );
    return new String( Files.readAllBytes( written[0].toPath() ), StandardCharsets.ISO_8859_1 );
  }

  @Test
  public void dump2() throws Exception {
    for ( String c : new String[] {"Print","PrintAerotec","PrintAtelier","PrintAtelierAuftrag","PrintBinz","PrintBinzDeliveryYes","PrintBinzEmployee","PrintBinzEmployeeNoLogo","PrintBinzNoLogo","PrintCredit","PrintCreditJCatalog","PrintCreditMettenmeier","PrintCyperfectionEng","PrintDeliveryNote","PrintEfiport","PrintHOB","PrintInvoiceCancel","PrintInvoiceCancelNoLogo","PrintInvoiceInternational","PrintJCatalog","PrintJCatalogGrouped","PrintJCatalogGroupedPd","PrintJCatalogPd","PrintKaemmerer","PrintLauer","PrintLauerDeliveryNote","PrintMettenmeier","PrintMorelogs","PrintNetCologne","PrintOEW","PrintPhilotech","PrintPrevent","PrintQMC","PrintSeitenbau","PrintSeitenbau_TimeSheet","PrintSicnum_CombinedYes","PrintSigma","PrintSigmaDeliveryNote","PrintSigmaSum","PrintSigmaSumDeliveryNote","PrintTelcoMedia","PrintTelcoMedia_Expense_Days","PrintWPM","Print_NoLogo" } ) {
      try {
        String rtf = readAction( c );
        Files.write( new File( "/tmp/inv2_" + c + ".rtf" ).toPath(), rtf.getBytes( StandardCharsets.ISO_8859_1 ) );
        System.out.println( "OK " + c );
      } catch ( Throwable t ) {
        String m = String.valueOf( t.getMessage() );
        System.out.println( "FAIL " + c + ": " + m.substring( Math.max( 0, m.indexOf( "field Rate" ) ) ) );
        StackTraceElement[] st = t.getStackTrace(); System.out.println( "   " + t + " at " + ( st.length > 0 ? st[0] : "" ) );
      }
    }
  }

  @Test
  public void dump() throws Exception {
    for ( String c : new String[] { "Print", "PrintMorelogs", "PrintQMC", "PrintHOB", "PrintLauer", "PrintLauerDeliveryNote", "PrintBinz", "PrintBinzNoLogo", "PrintBinzDelivery", "PrintBinzDeliveryYes", "PrintCyperfectionEng", "PrintEfiport", "PrintOEW", "PrintAtelier", "PrintAtelierAuftrag", "PrintKaemmerer", "PrintSigma", "PrintSigmaSum", "PrintSigmaDeliveryNote", "PrintSigmaSumDeliveryNote", "PrintCredit", "PrintDeliveryNote", "PrintNetCologne", "PrintTelcoMedia", "PrintTelcoMedia_Expense_Days", "PrintSicnum_Combined", "PrintSeitenbau", "PrintSeitenbau_TimeSheet", "PrintAerotec" } ) {
      try {
        String rtf = print( c );
        Files.write( new File( "/tmp/inv_" + c + ".rtf" ).toPath(), rtf.getBytes( StandardCharsets.ISO_8859_1 ) );
        System.out.println( "OK " + c );
      } catch ( Throwable t ) {
        String m = String.valueOf( t.getMessage() );
        System.out.println( "FAIL " + c + ": " + m.substring( Math.max( 0, m.indexOf( "field Rate" ) ) ) );
      }
    }
  }

}
