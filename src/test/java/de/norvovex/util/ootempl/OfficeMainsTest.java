package de.norvovex.util.ootempl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.star.frame.XDesktop;
import com.sun.star.text.XTextDocument;

import de.norvovex.util.ootempl.test.com.infodesire.ootempl.DocTesterImpl;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The office mains against Debian's LibreOffice: DocCreatorMain writes a document with a template
 * table, PDFConvLocal (an office it starts) and PDFConv (an office listening on localhost:2002) fill
 * the table and write the PDF beside the document. Each main runs in its own JVM, as it ends the run.
 * Runs only with LibreOffice's program folder on the class path (where Bootstrap finds soffice).
 */
public class OfficeMainsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void needsTheOffice() {
    Assume.assumeNotNull( OfficeMainsTest.class.getClassLoader().getResource( "soffice" ) );
  }

  /** Runs the class's main with the arguments in a JVM of this class path; it must end well. */
  private static void runMain( Class<?> main, String... args ) throws Exception {
    String[] command = new String[4 + args.length];
    command[0] = new File( System.getProperty( "java.home" ), "bin/java" ).getPath();
    command[1] = "-cp";
    command[2] = System.getProperty( "java.class.path" );
    command[3] = main.getName();
    System.arraycopy( args, 0, command, 4, args.length );
    Process process = new ProcessBuilder( command ).inheritIO().start();
    if ( !process.waitFor( 120, TimeUnit.SECONDS ) ) {
      process.destroyForcibly();
      fail( main.getName() + " did not end" );
    }
    assertEquals( main.getName(), 0, process.exitValue() );
  }

  private static void assertPdf( File pdf ) throws Exception {
    assertTrue( pdf.getPath(), pdf.isFile() );
    byte[] head = new byte[5];
    System.arraycopy( Files.readAllBytes( pdf.toPath() ), 0, head, 0, 5 );
    assertEquals( "%PDF-", new String( head, "US-ASCII" ) );
  }

  private File copy( File document, String name ) throws Exception {
    File copy = new File( folder.getRoot(), name );
    Files.copy( document.toPath(), copy.toPath() );
    return copy;
  }

  @Test
  public void theMainsWriteATemplateTableFillItAndConvertItToPdf() throws Exception {
    File document = new File( folder.getRoot(), "staff.odt" );
    runMain( DocCreatorMain.class, document.getPath() );
    File remote = copy( document, "remote.odt" );
    File filled = copy( document, "filled.odt" );

    runMain( PDFConvLocal.class, document.getPath() );
    assertPdf( new File( folder.getRoot(), "staff.pdf" ) );

    // PDFConv: an office listening on localhost:2002, started here and ended again
    Process office = new ProcessBuilder( "soffice", "--headless", "--invisible", "--norestore",
        "-env:UserInstallation=" + folder.newFolder( "profile" ).toURI(),
        "--accept=socket,host=localhost,port=2002;urp;" ).start();
    try {
      waitForPort( 2002 );
      runMain( PDFConv.class, remote.getPath() );
      assertPdf( new File( folder.getRoot(), "remote.pdf" ) );
    }
    finally {
      office.destroy();
      office.waitFor();
    }

    // what the local conversion fills, kept as a document: the template table DocCreatorMain
    // wrote gets a row a map, the template row goes
    DocTester tester = new DocTesterImpl( filled );
    assertEquals( "Name", tester.getTableValue( "AlterMitarbeiter", 0, 0 ) );
    assertEquals( "$Name:format", tester.getTableValue( "AlterMitarbeiter", 1, 0 ) );
    PDFConvLocal conv = new PDFConvLocal();
    XDesktop desktop = conv.getDesktop();
    XTextDocument text = conv.getTextDocument( desktop, OOHelper.getURL( filled ) );
    HashMap<String, String> alex = new HashMap<String, String>();
    alex.put( "Name", "Alex" );
    alex.put( "Alter", "23" );
    HashMap<String, String> paul = new HashMap<String, String>();
    paul.put( "Name", "Paul" );
    paul.put( "Alter", "35" );
    conv.useWriter( text, new HashMap[] { paul, alex } );
    conv.saveDocument( text, "ODT" );
    text.dispose();
    tester = new DocTesterImpl( filled );
    assertEquals( "Alex", tester.getTableValue( "AlterMitarbeiter", 1, 0 ) );
    assertEquals( "23", tester.getTableValue( "AlterMitarbeiter", 1, 1 ) );
    assertEquals( "Paul", tester.getTableValue( "AlterMitarbeiter", 2, 0 ) );
    assertEquals( "35", tester.getTableValue( "AlterMitarbeiter", 2, 1 ) );
    desktop.terminate();
  }

  private static void waitForPort( int port ) throws Exception {
    for ( int i = 0; i < 600; i++ ) {
      try ( Socket socket = new Socket( "localhost", port ) ) {
        return;
      }
      catch ( java.io.IOException ex ) {
        Thread.sleep( 100 );
      }
    }
  }

}
