/*
 * Caches, for one drawing, each employee's absences over the displayed range and the day colors
 * computed per employee and day. Process and job lines share one instance.
 */
package de.norvovex.gantt.chart;

import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.Employee;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 *	Caches absences and day colors for employees.
 *	Absences are looked up once per employee for the whole displayed range.
 */
public class GanttCache
{

	public GanttCache (
		DateTime displayStart,
		DateTime displayEnd )
	{
		this.displayStart = displayStart;
		this.displayEnd = displayEnd;
	}
	

	public DateList getAbsences (
		Employee employee )
	{
		// The first call per employee asks the employee for absences between the start and end
		// given to the constructor. Later calls reuse that list.
		DateList ret = (DateList) absencesByEmployee
			.get ( employee );
		if ( ret == null )
		{
			ret = employee.findAbsences ( 
				displayStart.getTime (), 
				displayEnd  .getTime () );
			absencesByEmployee.put ( employee,
				ret );
		}
		return ret;
	}


	/**
	 * Needed because setColor may store null for a day with no color, and containsKey tells such a
	 * cached null apart from a day not yet computed.
	 */
	public boolean hasColor (
		Employee employee,
		DateTime key )
	{
		return colors.containsKey ( key ( 
			employee, key ) );
	}


	public Color getColor (
		Employee employee,
		DateTime key )
	{
		return (Color) colors.get ( key ( 
			employee, key ) );
	}


	public void setColor (
		Employee employee,
		DateTime key,
		Color c )
	{
		colors.put ( key ( 
			employee, key ), c );
	}


	private SimpleCompoundKey key (
		Employee employee,
		DateTime key )
	{
		// Colors are keyed by the pair of employee and day.
		return new SimpleCompoundKey ( employee, key );
	}


	private DateTime displayStart;
	private DateTime displayEnd;

	private Map/*SimpleCompoundKey, Color*/ colors
		= new HashMap ();

	private Map/*<Employee, DateList>*/ absencesByEmployee
		= new HashMap ();


}
