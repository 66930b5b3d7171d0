package de.norvovex.util.ootempl;

import com.infodesire.v20.document.Value;

import java.util.List;
import java.util.Set;

/**
 * Holds named field values and named tables; each table row is itself a ContextData carrying that
 * row's fields.
 */
public interface ContextData {
	/**
	 * Sets a value. The resulting value representation depends on whether the
	 * template parameter includes a format section or not.
	 * 
	 * @param valueTag what tag in the template?
	 * @param value the content
	 */
	public void setValue( String valueTag, Value value );

	/**
	 * Returns the names of all fields, set with
	 * {@link #setValue(String, Value)}.
	 * 
	 * @return a set of names
	 */
	public Set<String> getFieldNames();

	/**
	 * Gets a value which was previously set by
	 * {@link #setValue(String, Value)}.
	 * 
	 * @param valueTag the field name
	 * @return the value or null if there is no such field
	 */
	public Value getValue(String valueTag);

	/**
	 * Appends one row to the named table; the row's fields come from templateContext.
	 */
	public void addTableRow( String tableName, ContextData templateContext );
	public Set<String> getTableNames();
	public List<ContextData> getTableRows( String tableName );
}
