/*
 * Declares the steps for building a document: adding text, creating a named table, filling cells
 * by row and column, starting rows, and saving.
 */
package de.norvovex.util.ootempl;

public interface DocCreator {

	public void createTable( int rows, String tableName ) throws com.sun.star.uno.Exception;
	public void setTableValue( int row, int col, String text ) throws com.sun.star.uno.Exception;
	public void closeTable() throws com.sun.star.uno.Exception;
	public void addText( String text ) throws com.sun.star.uno.Exception;
	public void save() throws com.sun.star.uno.Exception;
	public void newRow();
}
