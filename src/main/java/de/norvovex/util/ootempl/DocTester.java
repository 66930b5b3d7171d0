package de.norvovex.util.ootempl;

/**
 * Reads cell text back from a filled document, e.g. to check results.
 */
public interface DocTester {
	
	/**
	 * Returns the current text content of a table cell.
	 * 
	 * @param tableName name of the table
	 * @param row row index, 0 based
	 * @param column column index, 0 based
	 * @return the current text content
	 * @throws Exception if anything goes wrong
	 */
	public String getTableValue( String tableName, int row, int column ) throws Exception;
}
