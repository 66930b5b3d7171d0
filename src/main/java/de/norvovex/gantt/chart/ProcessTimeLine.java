/*
 * Process bar whose day backgrounds reflect holidays and absences of the employees on its jobs.
 * getBgColor asks each job in turn through getJobColor. getJobColor first consults the shared
 * GanttCache, then the employee calendar, then the employee's cached absences, and stores whatever
 * it found, null included.
 */
package de.norvovex.gantt.chart;

import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;

import java.awt.Color;
import java.awt.Paint;

/**
 *	A time line representing a process.
 */
public class ProcessTimeLine
extends TimeLines.Line
{


	public ProcessTimeLine (
		GanttCache cache,
		Process process,
		String clickable,
		int line,
		DateTime start,
		DateTime end,
		Color color,
		int typ,
		Paint stripedPaint,
		DateTime startDatum,
		DateTime endDatum,
		Object reference )
	{
		super ( clickable, line, start, end, color, typ, stripedPaint, reference );
		this.cache = cache;
		this.process = process;
	}


	/**
	 *	@return	background color of the first job with a holiday or
	 *	absence on the given day, or null.
	 */
	public Color getBgColor ( DateTime key )
	{
		// Jobs are checked in list order, and the first non-null color wins. A process without
		// jobs, or whose employees have no holiday or absence that day, gets null.
		for ( Job job : process.getJobs () )
		{
			Color c = getJobColor ( job, key );
			if ( c != null )
				return c;
		}
		return null;
	}


	protected Color getJobColor (
		Job job,
		DateTime key )
	{
		Color ret = null;

		Employee employee = job.getEmployee ();
		// Uses hasColor rather than a null check, because null is cached too, for days without
		// holiday or absence.
		if ( cache.hasColor ( employee, key ) )
			ret = cache.getColor ( employee, key );
		else 
		{
			Calendar calendar = employee.getCalendar ();
			// Holidays from the employee calendar take precedence; absences are only read on other
			// days.
			DayMode mode = calendar.getDayMode ( key.getTime () );
			if ( mode == DayMode.FULL_HOLIDAY )
			{
				ret = HOLIDAY_COLOR;
			}
			else if ( mode == DayMode.HALF_HOLIDAY )
			{
				ret = HALF_HOLIDAY_COLOR;
			}
			else
			{
				DateList absences = cache.getAbsences ( employee );
				// The absence list is fetched once per employee for the displayed range and looked
				// up by the day's time.
				WorkingTime time = (WorkingTime) absences
					.get ( key.getTime () );
				if ( time != null )
				{
					WorkingTimeMode absenceMode = time.getMode ();
					// Any absence mode other than a full day gives the partial color.
					if ( absenceMode == WorkingTimeMode.FULL_DAY )
					{
						ret = ABSENCE_COLOR;
					}
					else
					{
						ret = PARTIAL_ABSENCE_COLOR;
					}
				}
			}
			
			// The result, null included, is cached per employee and day, so jobs of the same
			// employee share it.
			cache.setColor ( employee, key, ret );
		}
		return ret;		
	}


	/**
	 * Day background colors, tested in getJobColor in this order: full holiday, half holiday,
	 * full-day absence, partial absence.
	 */
	public static final Color HOLIDAY_COLOR
		= new Color ( 113, 220, 91 );
	public static final Color HALF_HOLIDAY_COLOR
		= new Color ( 204, 241, 197 );
	public static final Color ABSENCE_COLOR
		= new Color ( 255, 198, 0 );
	public static final Color PARTIAL_ABSENCE_COLOR
		= new Color ( 255, 238, 179 );


	private Process process;


	private GanttCache cache;


}
