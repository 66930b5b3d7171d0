/*
 * A row that holds a fixed start, end and color set at construction. It answers the rest of
 * GanttRow with empty values: no caption, state, breaks, secondary line or markers.
 */
package de.norvovex.gantt.row;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.range.SimpleRanges;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttRow;

import java.awt.Color;
import java.util.List;

/**
 * A plain period in one color, e.g. a sub-row of a multiplex row.
 */
public class SimpleGanttSubRow implements GanttRow {

	private final PersonDayTime start;
	private final PersonDayTime end;
	private final Color color;

	public SimpleGanttSubRow( PersonDayTime start, PersonDayTime end, Color color ) {
		this.start = start;
		this.end = end;
		this.color = color;
	}

	/**
	 * The period: unique among the sub-rows of a row unless two periods are the same.
	 */
	public String getId() {
		// Joins the toString of both ends with a hyphen. By Java string concatenation, a null
		// start or end appears as the text null.
		return start + "-" + end;
	}

	public String getCaption( boolean includeType ) {
		return null;
	}

	public boolean getBold() {
		return false;
	}

	public PersonDayTime getStart() {
		return start;
	}

	public PersonDayTime getEnd() {
		return end;
	}

	public Color getColor() {
		return color;
	}

	public LocalizedString getState() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	public Ranges<PersonDayTime> getBreaks() {
		// A fresh empty range set rather than null, unlike getExtraMarkers below.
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
		// Returns null, not an empty list. getShowExtraMarkers is false for this row.
		return null;
	}

	public Color getExtraMarkerColor() {
		return null;
	}

}
