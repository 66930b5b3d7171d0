package de.norvovex.gantt.dialog;

import com.infodesire.v20.util.BaseIOException;
import com.infodesire.v20.util.ImageMap;

import de.norvovex.gantt.GanttChart;

import java.io.File;

/**
 * The gantt image of a dialog: drawn from the dialog's model into its file, with the image map of
 * the last draw.
 */
public interface GanttImage {

	File getFile();

	/**
	 * Reloads the rows' data before the next draw.
	 */
	void reload();

	void drawGantt() throws BaseIOException;

	ImageMap getImageMap();

	GanttChart getGanttChart();

}
