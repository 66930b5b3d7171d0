package de.norvovex.util.ootempl.impll;

import com.infodesire.v20.document.Value;

import de.norvovex.util.ootempl.ContextData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContextData kept in memory: fields and tables in the order they were first set.
 */
public class SimpleContextData implements ContextData {

	private Map<String, Value> values = new LinkedHashMap<String, Value>();

	private Map<String, List<ContextData>> tables = new LinkedHashMap<String, List<ContextData>>();

	public void setValue( String valueTag, Value value ) {
		values.put( valueTag, value );
	}

	public Set<String> getFieldNames() {
		return values.keySet();
	}

	public Value getValue( String valueTag ) {
		return values.get( valueTag );
	}

	public void addTableRow( String tableName, ContextData templateContext ) {
		List<ContextData> rows = tables.get( tableName );
		if ( rows == null ) {
			rows = new ArrayList<ContextData>();
			tables.put( tableName, rows );
		}
		rows.add( templateContext );
	}

	public Set<String> getTableNames() {
		return tables.keySet();
	}

	/** The rows of the table, empty if there is no such table. */
	public List<ContextData> getTableRows( String tableName ) {
		List<ContextData> rows = tables.get( tableName );
		return rows != null ? rows : new ArrayList<ContextData>();
	}

}
