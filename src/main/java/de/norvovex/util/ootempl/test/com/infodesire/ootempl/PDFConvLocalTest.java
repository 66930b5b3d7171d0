/*
 * A JUnit 3 test that builds nested context data and hands it, with a value formatter, to the
 * template engine's replace call, which writes into a temporary .odt file. The context holds two
 * top-level title values and two row lists, AlterMitarbeiter and GehaltMitarbeiter, with two rows
 * each. The test asserts nothing, so it passes whenever replace returns without throwing.
 */
package de.norvovex.util.ootempl.test.com.infodesire.ootempl;

import com.infodesire.v20.document.Value;

import de.norvovex.util.ootempl.ContextData;
import de.norvovex.util.ootempl.OOTemplate;
import de.norvovex.util.ootempl.ValueFormatter;
import de.norvovex.util.ootempl.impll.OOTemplateImpl;
import de.norvovex.util.ootempl.impll.SimpleContextData;
import de.norvovex.util.ootempl.impll.ValueFormatterImpl;

import java.io.File;

import junit.framework.TestCase;

public class PDFConvLocalTest extends TestCase {

    public PDFConvLocalTest( String arg0 ) {

        super( arg0 );

    }

    /*
    * @see TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {

        super.setUp();

    }

    /*
    * @see TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {

        super.tearDown();

    }

    public void testTemplating() throws Exception {

        File templateFile = File.createTempFile( "testTemplate", ".odt" );
        templateFile.deleteOnExit();

        // The output file; deleteOnExit removes it only when the JVM exits, so it can be inspected
        // while the test process is still running.
        File createdFile = File.createTempFile( "testCreated", ".odt" );
        createdFile.deleteOnExit();

        // Top-level context; single values and named row lists are both attached to it.
        ContextData context = new SimpleContextData();

        // die Werte:

        //Ebene: Haupttabelle
        context.setValue( "Titelzeile1", new Value( "ALTER" ) );
        context.setValue( "Titelzeile2", new Value( "GEHALT" ) );

        // Ebene: Liste von Mitarbeiter ueber 2 Tabellen verteilt

        ContextData row;

        //Ebene AlterMitarbeiter
        row = new SimpleContextData();
        // Each row gets its own new object, so setValue calls for a later row cannot touch a row
        // that was already added.
        row = new SimpleContextData();
        row.setValue( "Name1", new Value( "Max Beispiel" ) );
        row.setValue( "Alter", new Value( "23" ) );
        row.setValue( "Langname", new Value( "Maxxxxxxxxxxx" ) );
        // Both employee rows go under the same table name, Max first and then Erika.
        context.addTableRow( "AlterMitarbeiter", row );

        row = new SimpleContextData();
        row.setValue( "Name1", new Value( "Erika Muster" ) );
        row.setValue( "Alter", new Value( "35" ) );
        row.setValue( "Langname", new Value( "Erikaaaaaaaaaa" ) );
        context.addTableRow( "AlterMitarbeiter", row );

        //Ebene GehaltMitarbeiter
        row = new SimpleContextData();
        // This row list uses a different set of keys than AlterMitarbeiter, so the two lists
        // describe the same people with separate fields.
        row.setValue( "Vorname", new Value( "Max" ) );
        row.setValue( "Nachname", new Value( "Beispiel" ) );
        row.setValue( "Brutto", new Value( "10000000" ) );
        row.setValue( "Netto", new Value( "10000" ) );
        row.setValue( "waerung", new Value( "Euro" ) );
        context.addTableRow( "GehaltMitarbeiter", row );

        row = new SimpleContextData();
        row.setValue("Vorname", new Value("Erika"));
        row.setValue("Nachname", new Value("Muster"));
        // Same keys as the first salary row, only set in another order, with Netto before Brutto.
        row.setValue("Netto", new Value("10"));
        row.setValue("Brutto", new Value("1000"));
        row.setValue("waerung", new Value("Euro"));
        context.addTableRow("GehaltMitarbeiter", row);

        ValueFormatter formatter = new ValueFormatterImpl();

        OOTemplate ooTemplate = new OOTemplateImpl();
        // replace receives the filled context, the target file and the formatter.
        ooTemplate.replace( context, createdFile, formatter );

    }

}
