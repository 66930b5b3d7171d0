/*
 * Holds a table template's allow and deny lists of table names, keyed by name, plus free string
 * attributes. _getTables joins the tables allowed for the name and for "*", then removes that
 * name's denied ones. Time-mode priorities are parsed from the attributes once and cached.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.document.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableTemplate implements TimeTrackerConstants {

	/**
	 * Maps a name to its list of table names; allow and deny take the table first and the name
	 * second.
	 */
	private Map allow = new HashMap ();

	private Map deny = new HashMap ();

	private Map attributes = new HashMap ();

	/**
	 * Set once the three priority fields have been parsed.
	 */
	private boolean timeModesCaches = false;

	private Integer priorityStartEnd;

	private Integer priorityStart;

	private Integer priorityEnd;

	private String name;

	public TableTemplate (String name) {
		this.name = name;
	}
	
	public void allow (String table, String name) {
		List tables = (List)allow.get (name);
		if (tables == null) {
			tables = new ArrayList ();
			allow.put (name, tables);
		}

		if (!tables.contains (table)) {
			tables.add (table);
		}
	}



	public void deny (String table, String name) {
		List tables = (List)deny.get (name);
		if (tables == null) {
			tables = new ArrayList ();
			deny.put (name, tables);
		}

		if (!tables.contains (table)) {
			tables.add (table);
		}
	}



	public List _getTables (String name) {
		List allAllowed = (List)allow.get ("*");
		// Copied so that appending the "*" tables below leaves the stored list unchanged.
		List allowed = allow.get (name) == null ? null : new ArrayList ((List)allow.get (name));
		List denied = (List)deny.get (name);

		if (allAllowed == null) {
			allAllowed = new ArrayList ();
		}
		if (allowed == null) {
			allowed = new ArrayList ();
		}
		if (denied == null) {
			denied = new ArrayList ();
		}


		// Es duerfen alle allowed werden ...
		for (int i=0; i<allAllowed.size (); i++) {
			String table = (String)allAllowed.get (i);

			boolean ok = true;
			for (int j=0; j<allowed.size (); j++) {
				String allowTable = (String)allowed.get (j);
				if (allowTable.equals (table)) {
					ok = false;
					break;
				}
			}

			if (ok) {
				allowed.add (table);
			}
		}


		// Es werden abgezogen ...

		List result = new ArrayList ();
		for (int i=0; i<allowed.size (); i++) {
			String table = (String)allowed.get (i);

			boolean ok = true;
			for (int j=0; j<denied.size (); j++) {
				String denyTable = (String)denied.get (j);
				if (denyTable.equals (table)) {
					ok = false;
					break;
				}
			}

			if (ok) {
				result.add (table);
			}
		}

		return result;
	}



	public String toString () {
		return "---------------------------------------------------" +
			"TableTemplate:\n" +
			"allow = " + allow + "\n" +
			"deny = " + deny + "\n" +
			"attributes = " + attributes + "\n" +
			"---------------------------------------------------" +
			"\n";
	}



	public String get (String name) {
		return (String)attributes.get (name);
	}



	public void set (String name, String value) {
		attributes.put (name, value);
	}



	public Integer getPriorityForTimeMode (byte timeMode) {

		// Cache
		if (!timeModesCaches) {
			String priorityString = get ("Priority");
			if (priorityString != null) {
				priorityStartEnd = new Integer (Value.toInt (priorityString));
			} else {
				priorityStartEnd = new Integer (0);
			}

			priorityString = get ("PriorityStart");
			if (priorityString != null) {
				priorityStart = new Integer (Value.toInt (priorityString));
			} else {
				priorityStart = new Integer (0);
			}

			priorityString = get ("PriorityEnd");
			if (priorityString != null) {
				priorityEnd = new Integer (Value.toInt (priorityString));
			} else {
				priorityEnd = new Integer (0);
			}

			timeModesCaches = true;
		}


		if (timeMode == BOUNDS_START_END) {
			return priorityStartEnd;
		}

		if (timeMode == BOUNDS_START_ONLY) {
			return priorityStart;
		}

		if (timeMode == BOUNDS_END_ONLY) {
			return priorityEnd;
		}

		// Any other mode gets null.
		return null;
	}

	public String getName() {
		return name;
	}
	
}
