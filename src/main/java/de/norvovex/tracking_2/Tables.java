/*
 * Keeps a day's tables by name, so adding a table whose name already exists replaces the earlier
 * one; the day is set separately.
 */
package de.norvovex.tracking_2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Tables {
	private Map tables = new HashMap ();
	private Day day;

	public Collection getAll () {
		return tables.values ();
	}

	public Table get (String name) {
		return (Table)tables.get (name);
	}


	public void add (Table table) {
		tables.put (table.getName (), table);
	}


	public Day getDay () {
		return day;
	}


	public void setDay (Day day) {
		this.day = day;
	}
	
}
