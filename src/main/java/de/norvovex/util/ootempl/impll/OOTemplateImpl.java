package de.norvovex.util.ootempl.impll;

import com.infodesire.v20.document.Value;
import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableRows;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;

import de.norvovex.util.ootempl.ContextData;
import de.norvovex.util.ootempl.OOHelper;
import de.norvovex.util.ootempl.OOTemplate;
import de.norvovex.util.ootempl.ValueFormatter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the Writer document in the target file, which holds the template, and stores it back.
 * Placeholders are "$name" or "$name:format". A table named like a table of the context has a
 * header row and a template row (row 1) of placeholders: one row is added per context row and the
 * template row is removed. Placeholders in the text take the context's fields; unknown ones stay.
 */
public class OOTemplateImpl implements OOTemplate {

	private static final String PLACEHOLDER = "\\$[A-Za-z0-9_]+(:[^\\s$]+)?";

	public void replace( ContextData context, File targetFile, ValueFormatter formatter ) throws Exception {
		OOHelper ooHelper = new OOHelper( targetFile );
		XComponent xComponent = ooHelper.getOOComponent( ooHelper.getDesktop() );
		XTextDocument xTextDocument = ooHelper.getTextDocument( xComponent );
		try {
			fillTables( xTextDocument, context, formatter );
			fillFields( xTextDocument, context, formatter );
			XStorable xStorable = UnoRuntime.queryInterface( XStorable.class, xTextDocument );
			PropertyValue filter = new PropertyValue();
			filter.Name = "FilterName";
			filter.Value = "writer8";
			xStorable.storeToURL( OOHelper.getURL( targetFile ), new PropertyValue[] { filter } );
		}
		finally {
			xComponent.dispose();
		}
	}

	private void fillTables( XTextDocument xTextDocument, ContextData context, ValueFormatter formatter ) throws Exception {
		XTextTablesSupplier xTablesSupplier = UnoRuntime.queryInterface( XTextTablesSupplier.class, xTextDocument );
		XNameAccess xNameAccess = xTablesSupplier.getTextTables();
		for ( Iterator<String> i = context.getTableNames().iterator(); i.hasNext(); ) {
			String tableName = i.next();
			if ( !xNameAccess.hasByName( tableName ) ) {
				continue;
			}
			XTextTable xTextTable = UnoRuntime.queryInterface( XTextTable.class, xNameAccess.getByName( tableName ) );
			XCellRange xCellRange = UnoRuntime.queryInterface( XCellRange.class, xTextTable );
			XTableRows xTableRows = xTextTable.getRows();
			int columns = xTextTable.getColumns().getCount();
			List<ContextData> rows = context.getTableRows( tableName );
			// Rows go in above the template row, which moves down and is removed at the end.
			for ( int r = 0; r < rows.size(); r++ ) {
				xTableRows.insertByIndex( 1 + r, 1 );
				for ( int column = 0; column < columns; column++ ) {
					String placeholder = cellText( xCellRange, column, 2 + r ).getString();
					cellText( xCellRange, column, 1 + r ).setString( fill( placeholder, rows.get( r ), formatter ) );
				}
			}
			xTableRows.removeByIndex( 1 + rows.size(), 1 );
		}
	}

	private XText cellText( XCellRange xCellRange, int column, int row ) throws Exception {
		return UnoRuntime.queryInterface( XText.class, xCellRange.getCellByPosition( column, row ) );
	}

	private void fillFields( XTextDocument xTextDocument, ContextData context, ValueFormatter formatter ) throws Exception {
		XReplaceable xReplaceable = UnoRuntime.queryInterface( XReplaceable.class, xTextDocument );
		XReplaceDescriptor descriptor = xReplaceable.createReplaceDescriptor();
		descriptor.setSearchString( PLACEHOLDER );
		descriptor.setPropertyValue( "SearchRegularExpression", Boolean.TRUE );
		XIndexAccess found = xReplaceable.findAll( descriptor );
		for ( int i = 0; i < found.getCount(); i++ ) {
			XTextRange range = UnoRuntime.queryInterface( XTextRange.class, found.getByIndex( i ) );
			String placeholder = range.getString();
			if ( context.getValue( name( placeholder ) ) != null ) {
				range.setString( fill( placeholder, context, formatter ) );
			}
		}
	}

	/** The text for a cell or field holding "$name:format"; other text is kept as it is. */
	private String fill( String placeholder, ContextData data, ValueFormatter formatter ) {
		if ( !placeholder.matches( PLACEHOLDER ) ) {
			return placeholder;
		}
		Value value = data.getValue( name( placeholder ) );
		int colon = placeholder.indexOf( ':' );
		String format = colon < 0 ? null : placeholder.substring( colon + 1 );
		return formatter.format( value == null || value.isNull() ? null : value.stringValue(), format );
	}

	private String name( String placeholder ) {
		int colon = placeholder.indexOf( ':' );
		return placeholder.substring( 1, colon < 0 ? placeholder.length() : colon );
	}

}
