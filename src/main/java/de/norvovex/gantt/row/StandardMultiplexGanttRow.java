/*
 * Collects GanttRow sub-rows in insertion order and derives its bar from them. getStart and getEnd
 * scan the sub-rows on each call, so the span follows add and clear without any stored bounds. Id
 * and caption are fixed. The display period can be changed through its setters, but no method of
 * this class reads it. Color, state, breaks, secondary line and markers are empty or null.
 */
package de.norvovex.gantt.row;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRanges;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.MultiplexGanttRow;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A multiplex row with an id, a caption and the period it is displayed for (which the subclass
 * fills its sub-rows for). The row spans from the earliest start to the latest end of its
 * sub-rows; without sub-rows it has neither.
 */
public class StandardMultiplexGanttRow implements MultiplexGanttRow {

	private final String id;
	private final String caption;
	/**
	 * Not final, unlike id and caption, so the display period can be moved after construction.
	 */
	private Date displayStart;
	private Date displayEnd;
	/**
	 * A raw list of any GanttRow type; getStart and getEnd cast each element to GanttRow.
	 */
	private final List subRows = new ArrayList();

	public StandardMultiplexGanttRow( String id, String caption, Date displayStart, Date displayEnd ) {
		this.id = id;
		this.caption = caption;
		this.displayStart = displayStart;
		this.displayEnd = displayEnd;
	}

	public void add( GanttRow subRow ) {
		subRows.add( subRow );
	}

	public void clear() {
		subRows.clear();
	}

	/**
	 * Iterates the live list, so calling add or clear during the iteration can make the ArrayList
	 * iterator throw ConcurrentModificationException.
	 */
	public Iterator iterator() {
		return subRows.iterator();
	}

	public Date getDisplayStart() {
		return displayStart;
	}

	public void setDisplayStart( Date displayStart ) {
		this.displayStart = displayStart;
	}

	public Date getDisplayEnd() {
		return displayEnd;
	}

	public void setDisplayEnd( Date displayEnd ) {
		this.displayEnd = displayEnd;
	}

	public String getId() {
		return id;
	}

	public String getCaption( boolean includeType ) {
		return caption;
	}

	public boolean getBold() {
		return false;
	}

	public PersonDayTime getStart() {
		PersonDayTime result = null;
		for ( Iterator i = subRows.iterator(); i.hasNext(); ) {
			PersonDayTime start = ( (GanttRow) i.next() ).getStart();
			// Only a strictly earlier start replaces the current one, so on a tie the first
			// sub-row's value stays. For example, starts of null, Tuesday morning and Monday
			// evening give Monday evening. With no sub-rows, or only null starts, the result is
			// null.
			if ( start != null && ( result == null || start.before( result ) ) )
				result = start;
		}
		return result;
	}

	public PersonDayTime getEnd() {
		PersonDayTime result = null;
		for ( Iterator i = subRows.iterator(); i.hasNext(); ) {
			PersonDayTime end = ( (GanttRow) i.next() ).getEnd();
			// Mirrors getStart using after: the latest non-null end wins, and the result is null
			// when there is none.
			if ( end != null && ( result == null || end.after( result ) ) )
				result = end;
		}
		return result;
	}

	/**
	 * The sub-rows have their own colors.
	 */
	public Color getColor() {
		return null;
	}

	public LocalizedString getState() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	public Ranges<PersonDayTime> getBreaks() {
		return new SimpleRanges<PersonDayTime>();
	}

	public boolean getShowSecondaryLine() {
		return false;
	}

	public PersonDayTime getStartSecondary() {
		return null;
	}

	public PersonDayTime getEndSecondary() {
		return null;
	}

	public Color getSecondaryColor() {
		return null;
	}

	public boolean getShowExtraMarkers() {
		return false;
	}

	public List getExtraMarkers() {
		return null;
	}

	public Color getExtraMarkerColor() {
		return null;
	}

}
