package de.norvovex.gantt;

import com.infodesire.v20.application.LocalTime;
import com.infodesire.v20.util.ImageMap;

import java.awt.Image;
import java.util.Date;

/**
 * A Gantt that renders itself to an image and can fill an image map for click handling.
 */
public interface GanttChart
  extends Gantt {

// ----------------------------------------------------------------------------
//
// I M A G E
//
// ----------------------------------------------------------------------------
  
  /**
   * now: the current time, marked in the chart.
   */
  public Image draw( Date startDate, Date endDate, int w, int textHeight,
                     ImageMap imageMap, LocalTime now );
  
  /**
   * Drawn with the server's own time as now.
   */
  public default Image draw( Date startDate, Date endDate, int w, int textHeight,
                             ImageMap imageMap ) {
    return draw( startDate, endDate, w, textHeight, imageMap, new LocalTime( 0 ) );
  }
  
  /**
   * The row drawn on the line by the last draw, or null.
   */
  public GanttRow getRow( int line );
  
// ----------------------------------------------------------------------------
//
// R E N D E R I N G
//
// ----------------------------------------------------------------------------
  
  public boolean getShowInteractiveHandles();
  
  /**
   * With handles on, image map rows cover only the legend column instead of the full width.
   */
  public void setShowInteractiveHandles( boolean b );
  
}
