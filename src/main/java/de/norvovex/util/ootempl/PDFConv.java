/*
 * Connects to an office process over a UNO socket and fills the tables of a Writer document from
 * maps of values, then stores the result. Callers run getDesktop, getTextDocument, useWriter and
 * saveDocument in that order, each using what the step before returned. In each table, row 1 is a
 * template row: every cell holds one leading character followed by a key. Each map that contains
 * the first cell's key gets a new row, and the template row is dropped at the end.
 */
package de.norvovex.util.ootempl;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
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

public class PDFConv {

    /**
     * A local bootstrap context serves only to create the UnoUrlResolver. The resolver turns the
     * socket URL into the remote service manager, and that manager's DefaultContext creates the
     * Desktop. For localhost and 2002 the URL is
     * uno:socket,host=localhost,port=2002;urp;StarOffice.ServiceManager.
     */
    public XDesktop getDesktop(String host, String port) throws Exception {

        XComponentContext xRemoteContext = null;
        XMultiComponentFactory xRemoteServiceManager = null;
        
        String unoUrl = "uno:socket,host=" + host + ",port=" + port+";urp;StarOffice.ServiceManager";

        XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);

        XMultiComponentFactory xLocalServiceManager = xLocalContext.getServiceManager();

        Object urlResolver  = xLocalServiceManager.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", xLocalContext );

        XUnoUrlResolver xUnoUrlResolver = UnoRuntime.queryInterface( XUnoUrlResolver.class, urlResolver );

        Object initialObject = xUnoUrlResolver.resolve(unoUrl);

        XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, initialObject);

        Object context = xPropertySet.getPropertyValue("DefaultContext");

        xRemoteContext = UnoRuntime.queryInterface(XComponentContext.class, context);

        xRemoteServiceManager = xRemoteContext.getServiceManager();

        Object desktop = xRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", xRemoteContext);

        return UnoRuntime.queryInterface(XDesktop.class, desktop);

    }

    /**
     * Opens loadUrl in a new frame ("_blank"); loadUrl must be a URL, as main builds it from a
     * file path.
     */
    public XTextDocument getTextDocument(XDesktop xDesktop, String loadUrl ) throws Exception {

        XComponentLoader xCompLoader = UnoRuntime.queryInterface( XComponentLoader.class, xDesktop);

        PropertyValue[] loadProps = new PropertyValue[2];

        XComponent newDocComponent = xCompLoader.loadComponentFromURL(loadUrl,"_blank", 0, loadProps);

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

        	// Index of the template row; it moves down by one with each row inserted above it.
        	int numberOfLines = 1;
			
			XCellRange xCellRange = UnoRuntime.queryInterface(XCellRange.class, xTextTable);
			
			// Row 1 sits under a header row, so each table needs at least two rows, and this first
			// template cell must be non-empty for the substring below.
			XCell xCell = xCellRange.getCellByPosition(0, 1);
			
			XText xCellText = UnoRuntime.queryInterface(XText.class, xCell);
			
			String firstVariable = xCellText.getString();
			
			XTableRows xTableRows = xTextTable.getRows();
	
			for(int dataSet = 0;dataSet<maps.length;dataSet++) {
				
				// A map is used only if it contains the first cell's key; for example, $var1 gives
				// var1, which map1 and map2 hold but map3 and map4 do not.
				if(maps[dataSet].containsKey(firstVariable.substring(1,firstVariable.length()))){
					
					numberOfLines++;
					// Rows always go in at index 1, so maps come out reversed. After map1 and then
					// map2, row 1 holds map2, row 2 holds map1, and the template sits at row 3.
					xTableRows.insertByIndex(1, 1);

					// One cell is written per map entry, so the template row needs at least as
					// many columns as the map has entries.
					for(int column = 0;column<maps[dataSet].size();column++) {
					
						xCellText = UnoRuntime.queryInterface(XText.class, xCellRange.getCellByPosition(column, 1));

						XText xCellText2 = UnoRuntime.queryInterface(XText.class, xCellRange.getCellByPosition(column, numberOfLines));

						xCellText.setString((String)maps[dataSet].get(xCellText2.getString().substring(1, xCellText2.getString().length())));
						
					}
				}
			}
			
			// remove the template row, which has moved below the inserted rows
			xTableRows.removeByIndex(numberOfLines, 1);
        }
    }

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
     * The two pairs of maps use different key sets, so each table's first placeholder decides
     * which pair fills it.
     */
    public static void main (String args[]) throws Exception {
    	
    	HashMap<String,String> map1 = new HashMap<String,String>();
    	
        map1.put("var1", "111");
        map1.put("var2", "222");
        map1.put("var3", "333");
        
    	HashMap<String,String> map2 = new HashMap<String,String>();
    	
        map2.put("var1", "444");
        map2.put("var2", "555");
        map2.put("var3", "666");
        
    	HashMap<String,String> map3 = new HashMap<String,String>();
    	
        map3.put("var7", "aaa");
        map3.put("var6", "sss");
        map3.put("var5", "ddd");
        map3.put("var4", "fff");
        
    	HashMap<String,String> map4 = new HashMap<String,String>();
    	
        map4.put("var7", "ggg");
        map4.put("var6", "hhh");
        map4.put("var5", "jjj");
        map4.put("var4", "kkk");

        HashMap[] maps = {map1,map2,map3,map4};
        
        PDFConv pDFKonv = new PDFConv();

        XDesktop xDesktop = pDFKonv.getDesktop("localhost","2002");

        // The document to fill is the first argument, e.g. Test2.odt; the filled copy is written as PDF.
        XTextDocument xTextDocument = pDFKonv.getTextDocument(xDesktop,new java.io.File(args[0]).getAbsoluteFile().toURI().toString());

        // The document is disposed even if filling or export throws.
        try {
            pDFKonv.useWriter(xTextDocument,maps);

            pDFKonv.saveDocument(xTextDocument,"PDF");
        } finally {
            UnoRuntime.queryInterface(XComponent.class, xTextDocument).dispose();
        }
        // The UNO bridge keeps the JVM alive, so the run ends here.
        System.exit(0);

    }

}
