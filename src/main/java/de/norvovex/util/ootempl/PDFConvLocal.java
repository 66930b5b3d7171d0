/*
 * Fills the tables of a Writer document from maps of values and exports it, using an office that
 * getDesktop bootstraps locally instead of reaching it over a socket. Placeholders may carry a
 * format after a colon, as in $Name:format. Only the part before the first colon becomes the map
 * key, and the format is not applied here.
 */
package de.norvovex.util.ootempl;

import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableRows;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.util.HashMap;

public class PDFConvLocal {
	
    /**
     * Needs no host or port; the returned Desktop loads documents and is terminated by main at the
     * end.
     */
    public XDesktop getDesktop() throws Exception {
    	
        XComponentContext xContext = null;

        // Bootstrap the UNO component context of a local office
        xContext = Bootstrap.bootstrap();

        // Get the service manager from the component context
        XMultiComponentFactory xRSManager = xContext.getServiceManager();

        // Create an instance of the desktop
        Object desktop = xRSManager.createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
        
        return UnoRuntime.queryInterface(XDesktop.class, desktop);
    }
    
    public XTextDocument getTextDocument(XDesktop xDesktop, String loadUrl ) throws Exception {

        XComponentLoader xCompLoader = UnoRuntime.queryInterface( XComponentLoader.class, xDesktop);

        // An empty property array loads the document with default settings.
        XComponent newDocComponent = xCompLoader.loadComponentFromURL(loadUrl,"_blank", 0, new PropertyValue[0]);

        return UnoRuntime.queryInterface(XTextDocument.class,newDocComponent);

    }

    public void useWriter(XTextDocument xTextDocument,HashMap[] maps) throws Exception {

        XTextTablesSupplier xTablesSupplier = UnoRuntime.queryInterface(
        		
            XTextTablesSupplier.class,
            
            xTextDocument
        );

        XNameAccess xNameAccess = xTablesSupplier.getTextTables();

        XIndexAccess xIndexAccess = UnoRuntime.queryInterface(XIndexAccess.class,xNameAccess);
        
        for(int i = 0; i<xIndexAccess.getCount(); i++) {
        
        	Object table = xIndexAccess.getByIndex(i);

        	XTextTable xTextTable = UnoRuntime.queryInterface(XTextTable.class, table );

        	// Tracks the template row, which starts at row 1 under a header and moves down with
        	// each insert.
        	int numberOfLines = 1;
			
			XCellRange xCellRange = UnoRuntime.queryInterface(XCellRange.class, xTextTable);
			
			XCell xCell = xCellRange.getCellByPosition(0, 1);
			
			XText xCellText = UnoRuntime.queryInterface(XText.class, xCell);
			
			String firstVariable = xCellText.getString();
			
			XTableRows xTableRows = xTextTable.getRows();
	
			for(int dataSet = 0;dataSet<maps.length;dataSet++) {
				
				// The key is the first cell's text minus its leading character, cut at the first
				// colon, so $Name:format gives Name; every map holding that key gets a row.
				if(maps[dataSet].containsKey(firstVariable.substring(1,firstVariable.length()).split(":")[0])){
					
					numberOfLines++;
					// Inserting at index 1 reverses the order. main passes map2 (Paul) and then
					// map1 (Alex), so Alex ends up in row 1, Paul in row 2, and the template in
					// row 3.
					xTableRows.insertByIndex(1, 1);

					// Writes one cell per map entry, taking each column's key from the template
					// row, so the template needs at least as many columns as the map has entries.
					for(int column = 0;column<maps[dataSet].size();column++) {
					
						xCellText = UnoRuntime.queryInterface(XText.class, xCellRange.getCellByPosition(column, 1));

						XText xCellText2 = UnoRuntime.queryInterface(XText.class, xCellRange.getCellByPosition(column, numberOfLines));

						String[] valueformat = xCellText2.getString().substring(1, xCellText2.getString().length()).split(":");
						// Prints each looked-up key to standard output.
						System.out.println(valueformat[0]);
						xCellText.setString((String)maps[dataSet].get(valueformat[0]));
						
					}
				}
			}
			
			// remove the template row, which has moved below the inserted rows
			xTableRows.removeByIndex(numberOfLines, 1);
        }
    }

    /**
     * storeToURL leaves the source file unchanged. The regex strips only an extension after the
     * last slash, so a name without one simply gets .pdf appended. Other formats overwrite the
     * source through store().
     */
    public void saveDocument(XTextDocument xTextDocument, String format) throws Exception {

        XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xTextDocument);

        if(format.equals("PDF")) {
        	
            PropertyValue[] storeProp= new PropertyValue[1];
            storeProp[0] = new PropertyValue();
            storeProp[0].Name = "FilterName";
            storeProp[0].Value = "writer_pdf_Export";
            
            // The PDF goes beside the document, with the extension .pdf.
            xStorable.storeToURL(xStorable.getLocation().replaceFirst("\\.[^./]*$", "") + ".pdf", storeProp);

        } else {

            xStorable.store();

        }
    }

    /**
     * Both maps hold Name and Alter, matching a template row such as $Name:format and
     * $Alter:format.
     */
    public static void main (String args[]) throws Exception {
        
    	HashMap<String,String> map1 = new HashMap<String,String>();
    	map1.put("Name", "Alex");
    	map1.put("Alter", "23");
        
    	HashMap<String,String> map2 = new HashMap<String,String>();
    	map2.put("Name", "Paul");
    	map2.put("Alter", "35");

        HashMap[] maps = {map2,map1};
                
        PDFConvLocal pDFKonv = new PDFConvLocal();

        XDesktop xDesktop = pDFKonv.getDesktop();

        // The document to fill is the first argument, e.g. 111.odt; the filled copy is written as PDF.
        XTextDocument xTextDocument = pDFKonv.getTextDocument(xDesktop,new java.io.File(args[0]).getAbsoluteFile().toURI().toString());

        pDFKonv.useWriter(xTextDocument,maps);

        pDFKonv.saveDocument(xTextDocument,"PDF");
        // The office this run started is closed again; the UNO bridge keeps the JVM alive, so the
        // run ends here.
        xDesktop.terminate();
        System.exit(0);

    }

}
