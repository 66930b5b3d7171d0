/*
 * Extends the chart configuration with the dialog's view state: visible date range, image width,
 * line height, the resize factor, handle display, and rows edited through the chart, plus save.
 * The constants are the fallbacks implementations return when nothing is stored.
 */
package de.norvovex.gantt.dialog;

import com.infodesire.v20.util.BaseException;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;

import java.util.Date;
import java.util.Set;

public interface GanttDialogModel extends GanttConfiguration {

	boolean DEFAULT_SHOW_INTERACTIVE_HANDLES = false;
	int DEFAULT_WIDTH = 800;
	int DEFAULT_LINE_HEIGHT = 12;
	double DEFAULT_ENLARGE = 1.2;

	boolean getShowInteractiveHandles();
	void setShowInteractiveHandles( boolean showInteractiveHandles );

	Date getStart();
	void setStart( Date date );
	
	Date getEnd();
	void setEnd( Date date );
	
	int getWidth();
	void setWidth( int width );

	int getLineHeight();
	void setLineHeight( int lineHeight );

	void commitViewData();

	double getEnlarge();

	Date getMaxEnd();

	Date getMinStart();

	void markChanged( GanttRow ganttRow );

	Set<GanttRow> getChangedRows();

	void save() throws BaseException;

}
