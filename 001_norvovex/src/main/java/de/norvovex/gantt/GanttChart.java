package de.norvovex.gantt;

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
  
  public Image draw( Date startDate, Date endDate, int w, int textHeight,
                     ImageMap imageMap );
  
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
