/*
 * Records, for each name, which tables are allowed and which are denied, with "*" as an allow
 * entry that applies to every name. getTables merges the name's own allowed tables with the
 * wildcard ones and then removes the name's denied tables.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.util.StringList;

import java.util.Hashtable;
import java.util.Vector;

class TypeDefinitionStruct
{
	/**
	 * Both maps go from name to a Vector of table names; each list keeps insertion order and holds
	 * each table once.
	 */
	private Hashtable allow;
	private Hashtable deny;

	public TypeDefinitionStruct()
	{
		allow = new Hashtable();
		deny = new Hashtable();
	}


	/**
	 * A repeated pair is ignored. Allowing under "*" makes the table count for every name.
	 */
	public void allow(String table, String name)
	{
		Vector tables = (Vector) allow.get(name);

		if(tables == null)
		{
			tables = new Vector();
			allow.put(name, tables);
		}

		if(!tables.contains(table))
		{
			tables.addElement(table);
		}
	}


	/**
	 * getTables reads only the name's own deny list; a deny entry under "*" is applied only when
	 * "*" itself is queried.
	 */
	public void deny(String table, String name)
	{
		Vector tables = (Vector) deny.get(name);

		if(tables == null)
		{
			tables = new Vector();
			deny.put(name, tables);
		}

		if(!tables.contains(table))
		{
			tables.addElement(table);
		}
	}


	/**
	 * The result is a new Vector, empty when nothing matches, and the stored lists are not
	 * changed. Example: allow("B","x"), allow("A","*"), deny("A","x") gives getTables("x") = [B]:
	 * the name's own tables come first, then the wildcard tables not already listed, and denied
	 * ones are dropped.
	 */
	public Vector getTables(String name)
	{
		Vector allAllowed = (Vector) allow.get("*");
		Vector allowed = (Vector) allow.get(name);
		Vector denied = (Vector) deny.get(name);

		if(allAllowed == null)
			allAllowed = new Vector();
		// The additions below go into a copy, so the stored list of name stays as allowed.
		if(allowed == null)
			allowed = new Vector();
		else
			allowed = new Vector(allowed);
		if(denied == null)
			denied = new Vector();

		// Alles, was mit * erlaubt ist, ergänzen.
		for(int i=0; i < allAllowed.size(); i++)
		{
			String table = (String) allAllowed.elementAt(i);
			boolean ok = true;

			// if allowed contains table then set ok to false
			for(int j=0; j < allowed.size(); j++)
			{
				String allowTable = (String) allowed.elementAt(j);
				if(allowTable.equals(table))
				{
					ok = false;
					break;
				}
			}

			if(ok)
				allowed.addElement(table);
		}

		// Alles, was explizit verboten ist, abziehen.
		Vector result = new Vector();

		for(int i=0; i < allowed.size(); i++)
		{
			String table = (String) allowed.elementAt(i);
			boolean ok = true;

			// if denied contains table then set ok to false
			for(int j=0; j < denied.size(); j++)
			{
				String denyTable = (String) denied.elementAt(j);
				if(denyTable.equals(table))
				{
					ok = false;
					break;
				}
			}

			if(ok)
				result.addElement(table);
		}
		return result;
	}

	/**
	 * A multi-line text for logging that shows both maps.
	 */
	public String toString()
	{
		StringList lines = new StringList("\n");

		lines.add("");
		lines.add("---------------------------------------------------");
		lines.add("TypeDefinitionStruct:");
		lines.add("");
		lines.add("allow = " + allow);
		lines.add("");
		lines.add("deny = " + deny);
		lines.add("---------------------------------------------------");

		return lines.toString();
	}
}
