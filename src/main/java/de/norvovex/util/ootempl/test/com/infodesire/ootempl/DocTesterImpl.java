/*
 * Reads the text of one cell from a named table in an OpenOffice text document through the UNO
 * API. Each call to getTableValue builds a fresh OOHelper for the stored file and gets the desktop
 * and a component from it. It then goes from the text document to its tables, picks the table by
 * name, views it as a cell range and returns the cell's string. Once the component has been
 * obtained, the finally block disposes it whether the lookup succeeds or throws.
 */
package de.norvovex.util.ootempl.test.com.infodesire.ootempl;

import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;

import de.norvovex.util.ootempl.DocTester;
import de.norvovex.util.ootempl.OOHelper;

import java.io.File;

public class DocTesterImpl implements DocTester {

    private File ooFile;

    /**
     * Only stores the file; nothing is opened until getTableValue runs.
     */
    public DocTesterImpl( File ooFile1 ) {

        ooFile = ooFile1;

    }

    public String getTableValue( String tablename, int row, int column )
            throws Exception {

        OOHelper ooh = new OOHelper( ooFile );

        XDesktop xDesktop = ooh.getDesktop();
        XComponent xComponent = ooh.getOOComponent( xDesktop );
        try {
        XTextDocument xTextDocument = ooh.getTextDocument( xComponent );

        // das Dokument nach den Tabellen durchsuchen

        XTextTablesSupplier xTablesSupplier
                = UnoRuntime.queryInterface(
                        XTextTablesSupplier.class, xTextDocument );

        XNameAccess xNameAccess = xTablesSupplier.getTextTables();

        // XNameAccess.getByName throws NoSuchElementException when no table has this name, and the
        // finally block still disposes the component.
        Object table1 = xNameAccess.getByName( tablename );

        XTextTable xTextTable = UnoRuntime.queryInterface(
                XTextTable.class, table1 );

        // die Tabelle als Zellbereich holen:

        XCellRange xCellRange = UnoRuntime.queryInterface(
                XCellRange.class, xTextTable );

        // Die Zelle in der angegebenen Spalte und Zeile:

        XCell xCell = xCellRange.getCellByPosition( column, row );

        // Die XText Schnittstelle der Zelle holen

        XText xCellText = UnoRuntime.queryInterface( XText.class, xCell );

        // The cell was fetched with column before row, which is the order getCellByPosition takes,
        // and both positions are zero-based; position (0, 0) is the top-left cell.
        return xCellText.getString();
        } finally {
            // This runs after the string has been read, so the returned value is unaffected by
            // closing the component.
            xComponent.dispose();
        }

    }

}
