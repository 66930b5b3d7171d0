/*
 * Fixed colours for the chart's planned and tracked bars and symbols; planned milestones share the
 * grey of planned projects.
 */
package de.norvovex.gantt;

import java.awt.Color;

public interface GanttColors {

  public static final Color PLANNED_PROJECT = new Color( 128, 128, 128 );
  
  public static final Color PLANNED_JOB = new Color( 128, 128, 255 );
  
  public static final Color PLANNED_MILESTONE = PLANNED_PROJECT;
  
  
  
  public static final Color TRACKED_PROJECT = Color.black;
  
  public static final Color TRACKED_JOB = Color.black;
  
  public static final Color TRACKED_MILESTONE = new Color( 132, 130, 132 );
  
}
