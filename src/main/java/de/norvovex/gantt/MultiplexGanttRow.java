package de.norvovex.gantt;

import java.util.Iterator;

/**
 * A row made of sub-rows drawn side by side on one line, each with its own period and color.
 */
public interface MultiplexGanttRow extends GanttRow {

	/**
	 * The sub-rows (GanttRow).
	 */
	Iterator iterator();

}
