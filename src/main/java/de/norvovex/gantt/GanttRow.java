package de.norvovex.gantt;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.range.Ranges;
import com.infodesire.v20.util.time.PersonDayTime;

import java.awt.Color;
import java.util.List;

/**
 * One line of a gantt chart: its legend (caption, state) and what is drawn on it. The primary bar
 * runs from start to end; a secondary line (e.g. the tracked period) and extra markers (e.g.
 * deadlines) are drawn when the chart shows tracked entries.
 */
public interface GanttRow {

	/**
	 * Identifies the row's bar in the chart (links refer to it).
	 */
	String getId();

	String getCaption( boolean includeType );

	boolean getBold();

	/**
	 * Start and end of the bar; null when the row has none.
	 */
	PersonDayTime getStart();

	PersonDayTime getEnd();

	Color getColor();

	/**
	 * State shown in the state legend, and its color; null for none.
	 */
	LocalizedString getState();

	Color getStateColor();

	/**
	 * Periods in which the bar is interrupted.
	 */
	Ranges<PersonDayTime> getBreaks();

	boolean getShowSecondaryLine();

	PersonDayTime getStartSecondary();

	PersonDayTime getEndSecondary();

	Color getSecondaryColor();

	boolean getShowExtraMarkers();

	/**
	 * Marker times (PersonDayTime); the last one gets its own symbol.
	 */
	List getExtraMarkers();

	Color getExtraMarkerColor();

}
