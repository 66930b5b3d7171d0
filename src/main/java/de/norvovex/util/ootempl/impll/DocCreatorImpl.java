package de.norvovex.util.ootempl.impll;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XNamed;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.table.XCellRange;
import com.sun.star.text.ControlCharacter;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.UnoRuntime;

import de.norvovex.util.ootempl.DocCreator;
import de.norvovex.util.ootempl.OOHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new Writer document, e.g. a template for OOTemplate, in a local office: paragraphs of
 * text and named tables, stored to the file on save (as PDF if the file name ends in .pdf, else
 * as OpenDocument text). A table is collected until the next text, table or save, since Writer
 * needs its size when inserting it.
 */
public class DocCreatorImpl implements DocCreator {

	private File file;

	private XComponent xComponent;

	private XTextDocument xTextDocument;

	private String tableName;

	/** Cells of the open table by row; null while no table is open. */
	private List<List<String>> rows;

	private int currentRow;

	public DocCreatorImpl( File file ) throws Exception {
		this.file = file;
		XComponentLoader xCompLoader = UnoRuntime.queryInterface( XComponentLoader.class, new OOHelper( file ).getDesktop() );
		PropertyValue hidden = new PropertyValue();
		hidden.Name = "Hidden";
		hidden.Value = Boolean.TRUE;
		xComponent = xCompLoader.loadComponentFromURL( "private:factory/swriter", "_blank", 0, new PropertyValue[] { hidden } );
		xTextDocument = UnoRuntime.queryInterface( XTextDocument.class, xComponent );
	}

	public void createTable( int rows, String tableName ) throws com.sun.star.uno.Exception {
		closeTable();
		this.tableName = tableName;
		this.rows = new ArrayList<List<String>>();
		currentRow = 0;
		growTo( rows );
	}

	public void setTableValue( int row, int col, String text ) throws com.sun.star.uno.Exception {
		growTo( row + 1 );
		List<String> cells = rows.get( row );
		while ( cells.size() <= col ) {
			cells.add( "" );
		}
		cells.set( col, text );
	}

	/** Moves on to the next row of the open table, adding it if the table is that short. */
	public void newRow() {
		if ( rows != null ) {
			currentRow++;
			growTo( currentRow + 1 );
		}
	}

	/** Inserts the open table at the end of the document; nothing if no table is open. */
	public void closeTable() throws com.sun.star.uno.Exception {
		if ( rows == null ) {
			return;
		}
		int columns = 1;
		for ( int r = 0; r < rows.size(); r++ ) {
			columns = Math.max( columns, rows.get( r ).size() );
		}
		XMultiServiceFactory factory = UnoRuntime.queryInterface( XMultiServiceFactory.class, xTextDocument );
		XTextTable xTextTable = UnoRuntime.queryInterface( XTextTable.class,
				factory.createInstance( "com.sun.star.text.TextTable" ) );
		xTextTable.initialize( Math.max( 1, rows.size() ), columns );
		UnoRuntime.queryInterface( XNamed.class, xTextTable ).setName( tableName );
		XText xText = xTextDocument.getText();
		xText.insertTextContent( xText.getEnd(), xTextTable, false );
		XCellRange xCellRange = UnoRuntime.queryInterface( XCellRange.class, xTextTable );
		for ( int r = 0; r < rows.size(); r++ ) {
			for ( int c = 0; c < rows.get( r ).size(); c++ ) {
				UnoRuntime.queryInterface( XText.class, xCellRange.getCellByPosition( c, r ) ).setString( rows.get( r ).get( c ) );
			}
		}
		rows = null;
	}

	/** Appends the text as a paragraph at the end of the document. */
	public void addText( String text ) throws com.sun.star.uno.Exception {
		closeTable();
		XText xText = xTextDocument.getText();
		xText.insertString( xText.getEnd(), text, false );
		xText.insertControlCharacter( xText.getEnd(), ControlCharacter.PARAGRAPH_BREAK, false );
	}

	/** Stores the document to the file and closes it. */
	public void save() throws com.sun.star.uno.Exception {
		try {
			closeTable();
			PropertyValue filter = new PropertyValue();
			filter.Name = "FilterName";
			filter.Value = file.getName().toLowerCase().endsWith( ".pdf" ) ? "writer_pdf_Export" : "writer8";
			UnoRuntime.queryInterface( XStorable.class, xTextDocument ).storeToURL( OOHelper.getURL( file ), new PropertyValue[] { filter } );
		} finally {
			xComponent.dispose();
		}
	}

	private void growTo( int size ) {
		while ( rows.size() < size ) {
			rows.add( new ArrayList<String>() );
		}
	}

}
