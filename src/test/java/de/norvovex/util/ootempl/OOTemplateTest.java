/*
 * Writes a template table into a temporary ODT file, fills a context with one table row per data
 * row under that table's name, runs the replacement on the file in place, and reads the table back
 * to check the header row and the formatted data rows. The static flag is set once the office is
 * about to be used, so the class teardown ends the office only after a run that reached it.
 */
package de.norvovex.util.ootempl;

import static org.junit.Assert.assertEquals;

import com.infodesire.v20.document.Value;

import de.norvovex.util.ootempl.impll.DocCreatorImpl;
import de.norvovex.util.ootempl.impll.OOTemplateImpl;
import de.norvovex.util.ootempl.impll.SimpleContextData;
import de.norvovex.util.ootempl.impll.ValueFormatterImpl;
import de.norvovex.util.ootempl.test.com.infodesire.ootempl.DocTesterImpl;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Office templating against a local LibreOffice: a template table made with DocCreator is filled
 * from a context, one row per context row. Runs only with LibreOffice's program folder on the
 * class path (where Bootstrap finds soffice).
 */
public class OOTemplateTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Static because the class teardown is static; it stays false when every test was skipped, so no
   * office is contacted at the end.
   */
  private static boolean officeStarted;

  @Test
  public void fillsTheTemplateRowOncePerContextRow() throws Exception {
    // A failed assumption marks the test skipped rather than failed, and it comes before the flag
    // is set.
    Assume.assumeNotNull( OOTemplateTest.class.getClassLoader().getResource( "soffice" ) );
    // Set before any office call, so the office is ended even when a later step or assertion
    // fails.
    officeStarted = true;
    File file = folder.newFile( "salaries.odt" );
    DocCreator creator = new DocCreatorImpl( file );
    creator.createTable( 2, "Salaries" );
    creator.setTableValue( 0, 0, "Name" );
    creator.setTableValue( 0, 1, "Gross" );
    creator.setTableValue( 1, 0, "$Name" );
    // The part after the colon is a number pattern for the Gross value; the expected results show
    // dot grouping and comma decimals.
    creator.setTableValue( 1, 1, "$Gross:#,##0.00" );
    creator.save();

    // Holds no plain values, only the rows added under "Salaries", the same name the template
    // table was created with.
    ContextData context = new SimpleContextData();
    String[][] rows = { { "Max Beispiel", "10000" }, { "Erika Muster", "1000.5" } };
    for ( int i = 0; i < rows.length; i++ ) {
      ContextData row = new SimpleContextData();
      row.setValue( "Name", new Value( rows[i][0] ) );
      row.setValue( "Gross", new Value( rows[i][1] ) );
      context.addTableRow( "Salaries", row );
    }
    new OOTemplateImpl().replace( context, file, new ValueFormatterImpl() );

    DocTester tester = new DocTesterImpl( file );
    assertEquals( "Name", tester.getTableValue( "Salaries", 0, 0 ) );
    assertEquals( "Max Beispiel", tester.getTableValue( "Salaries", 1, 0 ) );
    // Traced: "10000" through the pattern #,##0.00 gives 10.000,00; the next row's "1000.5" gives
    // 1.000,50.
    assertEquals( "10.000,00", tester.getTableValue( "Salaries", 1, 1 ) );
    assertEquals( "1.000,50", tester.getTableValue( "Salaries", 2, 1 ) );
  }

  @AfterClass
  public static void closeOffice() throws Exception {
    if ( officeStarted ) {
      // Ends the office process the templating used, so it does not outlive the test run.
      new OOHelper( null ).getDesktop().terminate();
    }
  }

}
