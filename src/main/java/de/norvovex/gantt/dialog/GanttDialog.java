/*
 * What a controller needs from the dialog: its image, closing, and log display.
 */
package de.norvovex.gantt.dialog;

public interface GanttDialog {

	GanttImage getGanttImage();

	void close();

	void showLog();

}
