/*
 * Renders the configured Gantt rows into one image. It counts visible rows to size the image and
 * draws a caption legend, plus an optional state legend, on the left. When no start or end date is
 * given, it takes the date range from the rows. It then draws a time scale header and a TimeLines
 * area with one line per visible row, adding bars, symbols, tracked bars and dependency links.
 * Process and job bars share a GanttCache for holiday and absence colors. rowsByLine is rebuilt on
 * every draw and read by getRow, so getRow reflects the last call to draw.
 */
package de.norvovex.gantt.chart;

import com.infodesire.v20.application.LocalTime;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.ComparableUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.GraphicsUtils;
import com.infodesire.v20.util.ImageMap;
import com.infodesire.v20.util.collections.StrictHashMap;
import com.infodesire.v20.util.collections.StrictMap;
import com.infodesire.v20.util.range.Range;
import com.infodesire.v20.util.range.SimpleRange;
import com.infodesire.v20.util.time.PersonDayTime;
import com.infodesire.v20.util.time.Time;

import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.MultiplexGanttRow;
import de.norvovex.gantt.impl.AbstractGantt;
import de.norvovex.gantt.row.EntityBasedGanttRow;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *	Gantt chart drawn as an image.
 */
public class GanttChartImpl
extends AbstractGantt 
implements GanttChart
{


	/**
	 *	Creates an Image object containing a gantt chart with the specified parameters.
	 */
	public Image draw (
		final Date startDate,
		final Date endDate,
		final int w,
		final int wl,
		final ImageMap map,
		final LocalTime now )
	{ 
		// Each chart row is wl pixels high. The multiplication by 1.0 and the cast leave the value
		// unchanged.
		int h = (int) ( 1.0 * wl );

		//
		//	Prepare gantt row list (line -> row)
		//
		rowsByLine.clear ();

		//
		//	Prepare the image
		//
		String fontName = System.getProperty ( "DefaultGraphicsFont" );
		// Without the system property, the logical Dialog font is used. findFont is asked for size
		// wl.
		if ( fontName == null )
			fontName = "Dialog";
		FontMetrics fontMetrics = GraphicsUtils.findFont ( 
			fontName, wl, Font.PLAIN );

		//
		//	Count rows to be displayed
		//
		int displayRowCount = 0;
		// Only visible rows take a line, so this count sizes both the image and the legends.
		for ( GanttRow row : rows )
		{
			if ( ! isVisible ( row ) )
				continue;
			displayRowCount++;
		}

		// Height is one row per visible row, plus a 4*wl header band, plus one pixel. With 10 rows
		// and wl 12 that is 120 + 48 + 1 = 169 pixels.
		int displayHeight = displayRowCount * h + 4 * wl + 1;

		// realper heading (2 lines)
		// +
		// 1 empty line
		// +
		// 1 more line
		// +
		// gantt chart
		ImageMaker maker = new ImageMaker ();
		maker.createImage ( w, displayHeight );
		maker.setColor ( Color.black );
		// If no font was found, the image maker keeps its default font.
		if ( fontMetrics != null )
			maker.setFont ( fontMetrics.getFont () );

		//
		//	Draw legend
		//
		TimeLegend legend = new TimeLegend ( maker,
			0, 
			4 * wl, 
			displayRowCount * wl, 
			map );
		
		// Legend lines start at 1 to match the l + 1 line numbers used for the chart below. The
		// legend sits at x 0 under the header.
		int l = 1;
		for ( GanttRow row : rows )
		{
			if ( ! isVisible ( row ) )
				continue;
			legend.add ( l++,
				row.getCaption ( false ),
				-1,
				row.getBold () ? 1/*Font.BOLD*/ : 0,
				null,
				row );
		}
		// The caption legend width decides where the state legend and the chart start
		// horizontally.
		int legendWidth = legend.calculateWidth ();
		legend.draw ();

		//
		//	Draw state legend
		//
		if ( configuration.getShowStates () )
		{
			// The state legend goes right of the caption legend. A row without a state passes null
			// text but still takes its line, which keeps lines aligned with the chart.
			legend = new TimeLegend ( maker,
				legendWidth,
				4 * wl,
				displayRowCount * wl,
				map );
	
			l = 1;
			for ( GanttRow row : rows )
			{
				if ( ! isVisible ( row ) )
					continue;
				LocalizedString str = row.getState ();
				legend.add ( l++,
					str != null ? str.toString ( translator ) : null,
					-1,
					0,
					row.getStateColor (),
					row );
			}
	
			// legendWidth now covers both legends, so the time scale and chart get the remaining w
			// - legendWidth.
			legendWidth += legend.calculateWidth ();
			legend.draw ();
		}

		//
		//	Determine date range
		//
		PersonDayTime minDate = null;
		PersonDayTime maxDate = null;
		// Holds tracked periods keyed two ways: by the GanttRow for process and job rows, and by
		// Project for the union of its rows' periods. The paint loop finds the project entry
		// through a project row's entity.
		StrictMap/*<Object, Range<PersonDayTime>>*/ trackedPeriodsCache = new StrictHashMap ();
		for ( int row = 0; row < rows.size (); row++ )
		{
			GanttRow current = rows.get ( row );
			if ( ! isVisible ( current ) )
				continue;
			PersonDayTime currentStart = current.getStart ();
			PersonDayTime currentEnd = current.getEnd ();
			// Secondary dates only count when tracked times are shown and the row asks for a
			// secondary line. Otherwise they stay null for the min and max below.
			PersonDayTime currentStartSecondary = null;
			PersonDayTime currentEndSecondary = null;
			if ( configuration.getShowTracked () )
			{
				if ( current.getShowSecondaryLine () )
				{
					currentStartSecondary = current.getStartSecondary ();
					currentEndSecondary = current.getEndSecondary ();
				}
			}

			if ( current instanceof EntityBasedGanttRow )
			{
				EntityBasedGanttRow entityRow = (EntityBasedGanttRow) current;
				Entity entity = entityRow.getEntity ();
				// Only process and job rows get a tracked period here. Project rows get the widened
				// project period in the paint loop; other rows get no tracked times.
				if ( ( entity.getEntityType () == EntityType.PROCESS )
					||
					( entity.getEntityType () == EntityType.JOB ) )
				{
					if ( configuration.getShowTracked () )
					{
						if ( ( currentStartSecondary != null ) && ( currentEndSecondary != null ) )
						{
							// Both ends of the tracked range are included.
							trackedPeriodsCache.put ( current, new SimpleRange ( currentStartSecondary, true, 
								currentEndSecondary, true ) );
	
							Project project = null;
							if ( entity.getEntityType () == EntityType.PROCESS )
								project = ( (Process) entity ).getProject ();
							else
								project = ( (Job) entity ).getProject ();
	
							if ( project != null )
							{
								// Widen the tracked period of the project
								
								if ( ! trackedPeriodsCache.containsKey ( project ) )
								{
									// The first tracked row of a project sets its period, and
									// later rows can only widen it. Example: job periods 3..5 then
									// 1..4 give 3..5 first, then 1..5.
									trackedPeriodsCache.put (
										project, 
										new SimpleRange ( 
											currentStartSecondary, true,
											currentEndSecondary, true ) );
								}
								else
								{
									// Ranges are replaced, not changed, and the widened result is
									// put back under the project.
									Range period = (Range) trackedPeriodsCache.get ( project );
									if ( ( currentStartSecondary != null )
										&&
										currentStartSecondary.before ( (PersonDayTime) period.getLowValue () ) )
										period = new SimpleRange ( 
											currentStartSecondary, true, 
											(PersonDayTime) period.getHighValue (), true );
									if ( ( currentEndSecondary != null )
										&&
										( (PersonDayTime) period.getHighValue () ).before ( currentEndSecondary ) )
										period = new SimpleRange ( 
											(PersonDayTime) period.getLowValue (), true, 
											currentEndSecondary, true );
									trackedPeriodsCache.put ( project, period );
								}
							}
						}
					}
				}
			}

			// The overall range spans the primary and secondary dates of every visible row,
			// independent of the tracked cache.
			minDate = (PersonDayTime) ComparableUtils.getMin (
				minDate, currentStart, currentStartSecondary);
			maxDate = (PersonDayTime) ComparableUtils.getMax (
				maxDate, currentEnd, currentEndSecondary );
		}

		Date start = startDate;
		// A given date wins. Otherwise the range comes from the rows, or from the current time
		// when no row has dates.
		if ( startDate == null )
			start = minDate == null ? new DateTime ().getTime () : minDate.getDay ();

		Date end = endDate;
		if ( endDate == null )
			end = maxDate == null ? new DateTime ().getTime () : maxDate.getDay ();

		//
		//	Time scale header
		//
		DateTime dstart = new DateTime ( start );
		DateTime dend = new DateTime ( end );
		// Moves the upper bound one calendar day past end, so end's own day lies inside the range
		// used by the scale, the chart and the cache.
		dend.add ( Calendar.DATE, 1 );

		// One cache per draw. Absences are fetched for this displayed range, and day colors are
		// shared by all process and job lines below.
		GanttCache cache = new GanttCache (
			dstart, dend );

		// The time scale fills the 4*wl header band right of the legends and uses the same working
		// day bounds as getTime.
		new TimeScale ( translator, maker, dstart, dend, 
			legendWidth, 0, w - legendWidth, 4 * wl,
			morning, evening );

		// The chart area starts under the header and gets one line per visible row. The elements
		// added below are handed over by chart.draw at the end.
		TimeLines chart = new TimeLines ( maker, dstart, dend,
			legendWidth, 4 * wl, w - legendWidth, displayHeight - 4 * wl,
			configuration.getShowDates (), morning, evening );
		chart.setShowExtraText ( configuration.getShowEmployees () );
		chart.setShowInteractiveHandles ( showInteractiveHandles );
		chart.setDateCoordinateMode ( (byte) 1 );
		chart.setLinesCount ( displayRowCount );
		// A red marker line is placed at the current local time.
		chart.addMarkerLine ( now.now (), Color.RED );

		//
		//	Paint gantt
		//
		Set/*<ProjectTiming>*/ displayedTimings = new HashSet ();
		// displayedTimings draws each dependency once. A timing appears as outgoing at its source
		// and as incoming at its target, and only the first row met in row order adds it.
		l = 0;
		for ( int row = 0; row < rows.size (); row++ )
		{
			GanttRow current = rows.get ( row );
			// The entry is written before the visibility check, and l only advances for visible
			// rows. So a hidden row's entry is replaced by the next row at the same line. getRow
			// uses these 0-based lines, while the chart uses l + 1.
			rowsByLine.put ( new Integer ( l ), current );
			if ( ! isVisible ( current ) )
				continue;
			// The row id names the chart elements of this row and is the endpoint that links refer
			// to.
			String clickable = current.getId ();

			DateTime currentStart = getTime ( current.getStart () );
			DateTime currentEnd = getTime ( current.getEnd () );

			DateTime currentStartTrack = null;
			DateTime currentEndTrack = null;
			Range/*<PersonDayTime>*/ period 
				= (Range) trackedPeriodsCache.get ( current );
			// Process and job rows find their own period, and a project row finds the widened
			// period stored under its project entity. Other rows find none and keep null track
			// times.
			if ( ( period == null ) && ( current instanceof EntityBasedGanttRow ) )
				period = (Range) trackedPeriodsCache.get ( ( (EntityBasedGanttRow) current ).getEntity () );
			if ( period != null )
			{
				currentStartTrack = getTime ( (PersonDayTime) period.getLowValue () );
				currentEndTrack = getTime ( (PersonDayTime) period.getHighValue () );
			}
			if ( configuration.getShowPlanned () )
			{
				EntityList outgoings = null;
				EntityList incomings = null;

				if ( current instanceof EntityBasedGanttRow )
				{
					Entity entity = ((EntityBasedGanttRow) current).getEntity ();

					if ( entity.getEntityType () == EntityType.PROJECT )
					{
						// Project rows stay visible even when projects are hidden; they then keep
						// their line without a bar.
						if ( configuration.getShowProjects () )
						{
							chart.add ( new TimeLines.Line ( clickable,
								l + 1,
								currentStart,
								currentEnd,
								current.getColor (),
								3,
								current.getColor (),
								current ) );
						}
					}
					else if ( entity.getEntityType () == EntityType.PROCESS )
					{
						if ( configuration.getShowProcesses () )
						{
							// Process bars color days from their jobs' employees through the
							// shared cache. Their breaks come from the row.
							TimeLines.Line line = new ProcessTimeLine (
								cache,
								(Process) entity,
								clickable,
								l + 1,
								currentStart,
								currentEnd,
								current.getColor (),
								0,
								TimeLines.getStripedPaint ( current.getColor () ),
								dstart, dend,
								current );
							for ( Iterator i = current.getBreaks ().iterator (); i.hasNext (); )
							{
								Range range = (Range) i.next ();
								line.addBreak ( range );
							}
							// The employee names of all jobs of the process, joined with commas,
							// become the extra text.
							if ( configuration.getShowEmployees () )
							{
								List/*<String>*/ employees = new ArrayList ();
								EntityList jobs 
									= ( (Process) entity ).getJobs ();
								for ( int j = 0; j < jobs.size (); j++ )
									employees.add ( ( (Job) jobs.getEntity ( j ) ).getEmployee ().getCaption ( false ) );
								line.setExtraText ( CollectionUtils.toString ( employees, ", " ) );
							}
							chart.add ( line );
	
							if ( configuration.getShowLinks () )
							{
								incomings = ( (Process) entity ).getIncomingTimings ();
								outgoings = ( (Process) entity ).getOutgoingTimings ();
							}
						}
					}
					else if ( entity.getEntityType () == EntityType.JOB )
					{
						if ( configuration.getShowJobs () )
						{
							// Job bars take their breaks from the job itself rather than from the
							// row.
							TimeLines.Line line = new JobTimeLine (
								cache,
								(Job) entity,
								clickable,
								l + 1,
								currentStart,
								currentEnd,
								current.getColor (),
								0,
								TimeLines.getStripedPaint ( current.getColor () ),
								dstart, dend,
								current );
							for ( Iterator i = ( (Job) entity ).getBreaks ().iterator (); i.hasNext (); )
							{
								Range range = (Range) i.next ();
								line.addBreak ( range );
							}
							if ( configuration.getShowEmployees () )
							{
								line.setExtraText ( ( (Job) entity ).getEmployee ().getCaption ( false ) );
							}
							chart.add ( line );
	
							if ( configuration.getShowLinks () )
							{
								// Job rows use their process's timings. Because of
								// displayedTimings, a shared timing is drawn only at the first row
								// of that process met in row order.
								incomings = ( (Job) entity ).getProcess ().getIncomingTimings ();
								outgoings = ( (Job) entity ).getProcess ().getOutgoingTimings ();
							}
						}						
					}
					else if ( entity.getEntityType () == EntityType.MILESTONE )
					{
						if ( configuration.getShowMilestones () )
						{
							// A milestone is a single symbol at the start time; its end is not
							// used.
							TimeLines.Symbol symbol = new TimeLines.Symbol ( 
								clickable, 
								l + 1, 
								currentStart, 
								current.getColor (), 
								10, 
								current );
							if ( configuration.getShowEmployees () )
							{
								symbol.setExtraText ( ( (Milestone) entity ).getEmployee ().getCaption ( false ) );
							}
							chart.add ( symbol );

							if ( configuration.getShowLinks () )
							{
								incomings = ( (Milestone) entity ).getIncomingTimings ();
								outgoings = ( (Milestone) entity ).getOutgoingTimings ();
							}
						}
					}

					if ( configuration.getShowLinks () )
					{
						// Display dependencies
						
						for ( int e = 0; ( incomings != null ) && ( e < incomings.size () ); e++ )
						{
							ProjectTiming timing = (ProjectTiming) incomings.getEntity ( e );
							if ( displayedTimings.contains ( timing ) )
								continue;
							displayedTimings.add ( timing );
							Entity source = timing.getSource ();
							String sourceClickable = new EntityAddress ( source ).toString ();
							String order = timing.getProjectOrder ();
							if ( order.equals ( "EndStart" ) )
							{
								chart.add ( new TimeLines.Link (
									sourceClickable, // from
									clickable,
									23 ) );
							}
							else if ( order.equals ( "EndEnd" ) )
							{
								chart.add ( new TimeLines.Link (
									sourceClickable, // from
									clickable,
									24 ) );
							}
							else if ( order.equals ( "StartStart" ) )
							{
								chart.add ( new TimeLines.Link (
									sourceClickable, // from
									clickable,
									21 ) );
							}
							else if ( order.equals ( "StartEnd" ) )
							{
								chart.add ( new TimeLines.Link (
									sourceClickable, // from
									clickable,
									22 ) );
							}
							// When the source is a process and jobs are shown, the same link is
							// also drawn from each of its jobs to this row.
							if ( source.getEntityType () == EntityType.PROCESS )
							{
								if ( configuration.getShowJobs () )
								{
									EntityList jobs
										= ( (Process) source ).getJobs ();
									// Job -> job links
									for ( int j = 0; j < jobs.size (); j++ )
									{
										Job job = (Job) jobs.getEntity ( j );
										sourceClickable = new EntityAddress ( job ).toString ();
										if ( order.equals ( "EndStart" ) )
										{
											chart.add ( new TimeLines.Link (
												sourceClickable, // from
												clickable,
												23 ) );
										}
										else if ( order.equals ( "EndEnd" ) )
										{
											chart.add ( new TimeLines.Link (
												sourceClickable, // from
												clickable,
												24 ) );
										}
										else if ( order.equals ( "StartStart" ) )
										{
											chart.add ( new TimeLines.Link (
												sourceClickable, // from
												clickable,
												21 ) );
										}
										else if ( order.equals ( "StartEnd" ) )
										{
											chart.add ( new TimeLines.Link (
												sourceClickable, // from
												clickable,
												22 ) );
										}
									}
								}
							}
						}
						// Outgoing links mirror the incoming ones, running from this row to the
						// target and, for a process target with jobs shown, to each of its jobs.
						for ( int e = 0; ( outgoings != null ) && ( e < outgoings.size () ); e++ )
						{
							ProjectTiming timing = (ProjectTiming) outgoings.getEntity ( e );
							if ( displayedTimings.contains ( timing ) )
								continue;
							displayedTimings.add ( timing );
							Entity target = timing.getTarget ();
							String targetClickable = new EntityAddress ( target ).toString ();
							String order = timing.getProjectOrder ();
							if ( order.equals ( "EndStart" ) )
							{
								chart.add ( new TimeLines.Link (
									clickable, // from
									targetClickable,
									23 ) );
							}
							else if ( order.equals ( "EndEnd" ) )
							{
								chart.add ( new TimeLines.Link (
									clickable, // from
									targetClickable,
									24 ) );
							}
							else if ( order.equals ( "StartStart" ) )
							{
								chart.add ( new TimeLines.Link (
									clickable, // from
									targetClickable,
									21 ) );
							}
							else if ( order.equals ( "StartEnd" ) )
							{
								chart.add ( new TimeLines.Link (
									clickable, // from
									targetClickable,
									22 ) );
							}
							if ( target.getEntityType () == EntityType.PROCESS )
							{
								if ( configuration.getShowJobs () )
								{
									EntityList jobs
										= ( (Process) target ).getJobs ();
									// Job -> job links
									for ( int j = 0; j < jobs.size (); j++ )
									{
										Job job = (Job) jobs.getEntity ( j );
										targetClickable = new EntityAddress ( job ).toString ();
										if ( order.equals ( "EndStart" ) )
										{
											chart.add ( new TimeLines.Link (
												clickable, // from
												targetClickable,
												23 ) );
										}
										else if ( order.equals ( "EndEnd" ) )
										{
											chart.add ( new TimeLines.Link (
												clickable, // from
												targetClickable,
												24 ) );
										}
										else if ( order.equals ( "StartStart" ) )
										{
											chart.add ( new TimeLines.Link (
												clickable, // from
												targetClickable,
												21 ) );
										}
										else if ( order.equals ( "StartEnd" ) )
										{
											chart.add ( new TimeLines.Link (
												clickable, // from
												targetClickable,
												22 ) );
										}
									}
								}
							}
						}
					}
				}
				else if ( current instanceof MultiplexGanttRow )
				{
					// Each part of a multiplex row is drawn on the same line with id
					// clickable_partId, while the reference stays the multiplex row.
					for ( Iterator/*<GanttRow>*/ i 
						= ((MultiplexGanttRow) current).iterator ();
						i.hasNext (); )
					{
						GanttRow actual = (GanttRow) i.next ();
						DateTime actualStart = getTime ( actual.getStart () );
						DateTime actualEnd = getTime ( actual.getEnd () );

						chart.add ( new TimeLines.Line ( clickable + "_" + actual.getId (),
							l + 1,
							actualStart,
							actualEnd,
							actual.getColor (),
							0,
							actual.getColor (),
							current ) );

					}
				}
				else
				{
					// Any other row is a plain bar over its own start and end.
					chart.add ( new TimeLines.Line ( clickable,
						l + 1,
						currentStart,
						currentEnd,
						current.getColor (),
						0,
						current.getColor (),
						current ) );
				}
			}
			// Tracked data is drawn even when planned bars are hidden.
			if ( configuration.getShowTracked () )
			{
				if ( current.getShowSecondaryLine () )
				{
					// The secondary bar uses the tracked period, not the row's own secondary
					// dates, so for a project row it spans all its tracked process and job rows.
					chart.add ( new TimeLines.Line ( clickable,
						l + 1,
						currentStartTrack,
						currentEndTrack,
						current.getSecondaryColor (),
						1,
						current.getSecondaryColor (),
						current ) );
				}
				if ( current.getShowExtraMarkers () )
				{
					List extraTimes = current.getExtraMarkers ();

					for ( int e = 0; ( extraTimes != null ) && ( e < extraTimes.size () ); e++ )
					{
						PersonDayTime actual = (PersonDayTime) extraTimes.get ( e );
						int symbol;
						// The last marker in the list gets a different symbol from the earlier
						// ones.
						if ( e == extraTimes.size () - 1 )
							symbol = 11;
						else
							symbol = 12;
						// Markers are added with a null reference.
						chart.add ( new TimeLines.Symbol ( clickable,
							l + 1,
							getTime ( actual ),
							current.getExtraMarkerColor (),
							symbol,
							null ) );
					}
				}
			}

			// Reached only by visible rows, since hidden rows left the loop earlier through
			// continue.
			l += 1;
		}
		// All added elements are drawn together, with the image map passed along.
		chart.draw ( map );

		return maker.getImage ();
	}


	/**
	 * Converts a person-relative time to real time using the 9:00 to 17:00 working day below. Null
	 * stays null, so optional dates pass through.
	 */
	private DateTime getTime ( PersonDayTime personDayTime )
	{
		if ( personDayTime == null )
			return null;

		return new DateTime ( personDayTime.createRealTime ( morning, evening ) );
	}


	/**
	 * Working day bounds used by getTime, the time scale and the chart.
	 */
	private Time morning = new Time ( 9, 0 );
	private Time evening = new Time ( 17, 0 );


	public boolean getShowInteractiveHandles ()
	{
		return showInteractiveHandles;
	}


	public void setShowInteractiveHandles ( boolean show )
	{
		this.showInteractiveHandles = show;
	}


	/**
	 * Passed to the chart on each draw, so a change takes effect at the next draw.
	 */
	private boolean showInteractiveHandles = false;


	public GanttRow getRow ( int line )
	{
		// Returns the row at a 0-based line of the last draw, or null for a line with no entry.
		return (GanttRow) rowsByLine.get ( new Integer ( line ) );
	}


	/**
	 *	Checks if the given row should be displayed according
	 *	to current configuration.
	 */
	public boolean isVisible ( GanttRow row )
	{
		// Entity based rows disappear,
		// if their type is not displayed
		if ( row instanceof EntityBasedGanttRow )
		{
			// Only process, job and milestone rows can be hidden. Project rows and rows not based
			// on an entity are always visible.
			Entity entity = ((EntityBasedGanttRow) row).getEntity ();
			if ( ( ( entity.getEntityType () == EntityType.PROCESS )
					&&
					( ! configuration.getShowProcesses () )
				)
				||
				( ( entity.getEntityType () == EntityType.JOB )
					&&
					( ! configuration.getShowJobs () )
				)
				||
				( ( entity.getEntityType () == EntityType.MILESTONE )
					&&
					( ! configuration.getShowMilestones () )
				) )
			{
				return false;
			}
		}
		return true;
	}


	/**
	 *	Map line number -> GanttRow
	 */
	private Map/*<Integer, GanttRow>*/ rowsByLine 
		= new HashMap ();


}
