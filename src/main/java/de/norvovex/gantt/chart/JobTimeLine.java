/*
 * Job bar that passes a null process to its superclass and overrides getBgColor, so day colors
 * come from this job's employee alone.
 */
package de.norvovex.gantt.chart;

import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Job;

import java.awt.Color;
import java.awt.Paint;

/**
 *	A time line representing a job.
 */
public class JobTimeLine
extends ProcessTimeLine
{


	public JobTimeLine (
		GanttCache cache,
		Job job,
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
		// The null process is never read, because getBgColor, its only reader, is overridden here.
		super ( cache, null, clickable, line, start, end, color, typ,
			stripedPaint, startDatum, endDatum, reference );
		this.job = job;
	}


	@Override
	public Color getBgColor ( DateTime key )
	{
		return getJobColor ( job, key );
	}


	private Job job;


}
